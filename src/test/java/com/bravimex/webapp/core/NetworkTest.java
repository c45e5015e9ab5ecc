/*
 * Exercises the page's native TCP sockets, LAN port scan and HTTP GET against real local sockets
 * and a local HttpServer. Results arrive asynchronously as JavaScript calls, so each step waits
 * with awaitCall or waitFor before the next. Socket ids are given out in creation order starting
 * at 1. stop closes ids 1 to 3 and the helper servers after every test, so the fixed ports are
 * free again.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

public class NetworkTest extends AppHarness {
    private ServerSocket open;
    private HttpServer http;

    @After
    public void stop() throws Exception {
        // Ids 1 to 3 cover every socket that any test here opens.
        if (android != null) for (int id = 1; id <= 3; id++) android.closeTcpSocket(id);
        if (open != null) open.close();
        if (http != null) http.stop(0);
    }

    @Test
    public void tcpMessagesPassBothWaysUntilClosed() throws Exception {
        start(launcherIntent());
        assertEquals("10.213.0.1", android.getLocalIp());
        // The server on 47001 takes id 1 and the client that connects to it takes id 2. The third
        // connect argument, 9, comes back in wacTcpSocketConnected.
        android.createTcpSocket(47001);
        awaitCall("wacTcpSocketCreated(1);");
        android.connectToTcpServer(android.getLocalIp(), 47001, 9);
        awaitCall("wacTcpSocketConnected(2,9);");
        android.sendTcpSocketMessage(2, "it's me", null);
        // Messages are embedded in single-quoted JS strings, so a quote becomes \' and a backslash
        // is doubled: "C:\temp" arrives as 'C:\\temp'. With no sender name, the sender is reported
        // by its IP.
        awaitCall("wacRecieveSocketMessage(1,'it\\'s me','10.213.0.1');");
        android.sendTcpSocketMessage(2, "C:\\temp", null);
        awaitCall("wacRecieveSocketMessage(1,'C:\\\\temp','10.213.0.1');");
        android.sendTcpSocketMessage(1, "hello", "host");
        awaitCall("wacRecieveSocketMessage(2,'hello','host');");
        // A given sender name replaces the IP and is escaped the same way as the message.
        android.sendTcpSocketMessage(1, "C:\\temp", "Ann's tablet");
        awaitCall("wacRecieveSocketMessage(2,'C:\\\\temp','Ann\\'s tablet');");
        android.closeTcpSocket(2);
        android.closeTcpSocket(1);
        // Nothing listens on port 1, so this GET fails and reports an empty string. It also shows
        // the page still receives calls after both sockets close.
        android.nativeGet("after", "http://127.0.0.1:1/");
        awaitCall("wacNativeGetBack('after','');");
    }

    @Test
    public void refusedSocketsAreNotReportedAndTakeNoId() throws Exception {
        // Only 47003 has a listener. Connecting to 47004 is refused and binding 47003 fails, so
        // the one success, the server on 47005, gets id 1.
        open = new ServerSocket(47003);
        start(launcherIntent());
        android.connectToTcpServer("127.0.0.1", 47004, 1);
        android.createTcpSocket(47003);
        android.createTcpSocket(47005);
        awaitCall("wacTcpSocketCreated(1);");
        assertFalse(called("wacTcpSocketConnected") || called("wacTcpSocketCreated(2"));
    }

    @Test
    public void lanScanListsOnlyTheHostWithThePortOpen() throws Exception {
        // The listener is bound only to the local address, so the scan should find exactly that
        // host.
        open = new ServerSocket(47002, 50, InetAddress.getByName("10.213.0.1"));
        start(launcherIntent());
        android.scanLanForPorts(47002);
        // waitFor polls until the scan-done call has been recorded.
        waitFor("scan done", () -> called("wacAllPortsScanDone();"));
        assertEquals("[\"10.213.0.1\"]", android.returnAllPorts());
    }

    @Test
    public void nativeGetHandsOnTheFirstLine() throws Exception {
        startHttp();
        android.nativeGet("a", url("/a"));
        awaitCall("wacNativeGetBack('a','first line');");
        android.nativeGet("q", url("/quote"));
        // The percent sign arrives as %25, alongside the quote and backslash escapes.
        awaitCall("wacNativeGetBack('q','it\\'s 100%25 C:\\\\temp');");
        android.nativeGet("b", "http://127.0.0.1:1/");
        awaitCall("wacNativeGetBack('b','');");
    }

    @Test
    public void nativeGetGivesNothingForBlankOrEmptyAnswers() throws Exception {
        startHttp();
        android.nativeGet("blank", url("/blank"));
        android.nativeGet("empty", url("/empty"));
        awaitCall("wacNativeGetBack('blank','');");
        awaitCall("wacNativeGetBack('empty','');");
    }

    private void startHttp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            // "/a" returns two lines, and only the first is passed on. "/blank" starts with a
            // whitespace-only line, and every other path returns an empty body.
            byte[] b = (path.equals("/a") ? "first line\nsecond" : path.equals("/quote") ? "it's 100% C:\\temp"
                    : path.equals("/blank") ? "  \nnext" : "").getBytes();
            // For HttpServer, -1 means no response body, which covers the empty case.
            x.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        http.start();
        start(launcherIntent());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }
}
