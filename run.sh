#!/bin/sh
# Builds and runs the tests, or starts the app under Robolectric with a script, inside a private
# network namespace (the LAN scan then only sees this device, 10.213.0.1; see README.md).
#   sh run.sh test                     all tests
#   sh run.sh start SCRIPT [FILE]      the app as the launcher starts it (or opened with FILE)
set -eu
cd "$(dirname "$0")"
# online: dependencies, plugins and surefire's provider, R and compiled classes
{ mvn -B test -Dtest=NoSuch -Dsurefire.failIfNoSpecifiedTests=false &&
  mvn -B dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.5.2; } > /tmp/wac-build.log 2>&1 ||
  { cat /tmp/wac-build.log; exit 1; }
case "${1:-test}" in
  test) GOAL="mvn -B -o test" ;;
  start) GOAL="mvn -B -o -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.script=$(realpath "$2") -Dstart.file=${3:+$(realpath "$3")}" ;;
  *) echo "usage: sh run.sh test | start SCRIPT [FILE]"; exit 2 ;;
esac
# outgoing connections (the LAN scan's) take local ports above the fixed ones the tests and the launcher listen on
exec unshare -n sh -c "ip link set lo up; ip link add v0 type veth peer name v1; ip addr add 10.213.0.1/24 dev v0;
  ip link set v0 up; ip link set v1 up; echo 50000 60999 > /proc/sys/net/ipv4/ip_local_port_range; $GOAL"
