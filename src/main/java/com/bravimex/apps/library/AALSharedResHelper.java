/*
 * Finds launchers on the local network and uses their shared printer and scanners. The constructor
 * hands LAUNCHER_PORT and hostsFound to a LANPortScanner, and hostsFound asks each reported host
 * for INFO and stores the parsed shares in foundShares. Because that list fills in later, callers
 * poll getFoundShares rather than reading it right after construction. Discovery, printing and
 * scanning all go through request, which opens a fresh socket for each request line. Printing and
 * scanning each run on their own thread, and a scan's result reaches OnDocumentScannedListener on
 * that thread.
 */
package com.bravimex.apps.library;

import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Finds launchers on the LAN that share a raw printer or scanners, and uses them. Each connection
 * to a launcher's LAUNCHER_PORT carries one request line and one answer line:
 * "INFO" -> a JSON object {name, printer: {name, config}, scanners: [{id, name, flatbed, feeder}]};
 * "PRINT base64-of-data" -> "OK"; "SCAN source scannerId" -> the image as a data URL.
 */
public class AALSharedResHelper {
    public static final int LAUNCHER_PORT = 48989;
    private static final String TAG = "AALSharedResHelper";
    private static final int SCAN_TIMEOUT = 5000;
    /**
     * Used for every connect in request; read timeouts are passed per call instead.
     */
    private static final int CONNECT_TIMEOUT = 2000;
    /**
     * Read timeout for INFO only: a host that accepts the connection but stays silent for 5 s is
     * dropped by hostsFound.
     */
    private static final int INFO_TIMEOUT = 5000;

    /**
     * Written by hostsFound and read by getFoundShares, always under its own monitor. Nothing
     * removes entries or skips duplicates, so an address reported twice gives two shares.
     */
    private final ArrayList<LauncherSharedResource> foundShares = new ArrayList<>();

    public AALSharedResHelper() {
        // The scanner object isn't kept, so hostsFound, called with a list of address strings, is
        // the only way results come back.
        new LANPortScanner(LAUNCHER_PORT, SCAN_TIMEOUT, this::hostsFound);
    }

    private void hostsFound(ArrayList<String> ips) {
        // Iterates a copy so the caller's list can change meanwhile. Hosts are queried one at a
        // time, so a silent host holds up the rest by up to CONNECT_TIMEOUT plus INFO_TIMEOUT,
        // about 7 s.
        for (String ip : new ArrayList<>(ips)) {
            try {
                LauncherSharedResource share = new LauncherSharedResource(ip, new JSONObject(request(ip, "INFO", INFO_TIMEOUT)));
                synchronized (foundShares) {
                    foundShares.add(share);
                }
            } catch (Exception e) {
                Log.d(TAG, "no shares from " + ip + ": " + e);
            }
        }
    }

    public ArrayList<LauncherSharedResource> getFoundShares() {
        synchronized (foundShares) {
            // Returns a snapshot, so callers can iterate it while discovery keeps adding.
            return new ArrayList<>(foundShares);
        }
    }

    public void printRaw(String hostAddress, String data) {
        // Base64 with NO_WRAP keeps the payload on one line, since a line break inside data would
        // end the request line early; for example "hi" is sent as "PRINT aGk=".
        String encoded = Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        new Thread(() -> {
            try {
                // A read timeout of 0 waits indefinitely for the answer line, which is then
                // ignored; failures are only logged.
                request(hostAddress, "PRINT " + encoded, 0);
            } catch (IOException e) {
                Log.d(TAG, "print failed: " + e);
            }
        }).start();
    }

    public void scanDocument(LauncherSharedResourceScanner scanner, String source, OnDocumentScannedListener listener) {
        new Thread(() -> {
            try {
                // The listener runs on this background thread, not the UI thread, and is not
                // called at all if the request fails. Source and id are joined by spaces, so
                // neither may contain a space.
                listener.documentScanned(request(scanner.hostAddress, "SCAN " + source + " " + scanner.getScannerId(), 0));
            } catch (IOException e) {
                Log.d(TAG, "scan failed: " + e);
            }
        }).start();
    }

    private static String request(String hostAddress, String line, int readTimeout) throws IOException {
        try (Socket socket = new Socket()) {
            // The connect is bounded by CONNECT_TIMEOUT; the read timeout is set afterwards
            // because it only governs reads.
            socket.connect(new InetSocketAddress(hostAddress, LAUNCHER_PORT), CONNECT_TIMEOUT);
            socket.setSoTimeout(readTimeout);
            // Auto-flush makes println push the request out before the blocking read below.
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            writer.println(line);
            // Returns only the first reply line, or null if the launcher closes without answering;
            // try-with-resources closes the socket and with it both streams.
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    public interface OnDocumentScannedListener {
        void documentScanned(String data);
    }

    public static class LauncherSharedResource {
        private final String hostAddress;
        private final String hostName;
        private final ArrayList<LauncherSharedResourceScanner> scanners = new ArrayList<>();
        private final boolean hasRawPrinter;
        private final String rawPrinterName;
        private final String rawPrinterConfigBase64;

        /**
         * A missing name falls back to the address. Printer and scanners are optional, but a
         * present printer needs name and config, and each scanner entry needs all four keys, or
         * JSONException makes hostsFound discard the whole host.
         */
        LauncherSharedResource(String hostAddress, JSONObject info) throws JSONException {
            this.hostAddress = hostAddress;
            this.hostName = info.optString("name", hostAddress);
            JSONObject printer = info.optJSONObject("printer");
            this.hasRawPrinter = printer != null;
            this.rawPrinterName = printer != null ? printer.getString("name") : null;
            this.rawPrinterConfigBase64 = printer != null ? printer.getString("config") : null;
            JSONArray list = info.optJSONArray("scanners");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject s = list.getJSONObject(i);
                scanners.add(new LauncherSharedResourceScanner(hostAddress, s.getString("id"), s.getString("name"),
                        s.getBoolean("flatbed"), s.getBoolean("feeder")));
            }
        }

        public String getHostAddress() {
            return hostAddress;
        }

        public String getHostName() {
            return hostName;
        }

        public ArrayList<LauncherSharedResourceScanner> getScanners() {
            // Returns the live list, not a copy.
            return scanners;
        }

        public boolean getHasRawPrinter() {
            return hasRawPrinter;
        }

        public String getRawPrinterName() {
            return rawPrinterName;
        }

        public String getRawPrinterConfigBase64() {
            return rawPrinterConfigBase64;
        }
    }

    public static class LauncherSharedResourceScanner {
        /**
         * Kept so scanDocument can reach the launcher from the scanner alone; it reads this field
         * directly.
         */
        private final String hostAddress;
        private final String scannerId;
        private final String scannerName;
        private final boolean hasFlatbed;
        private final boolean hasFeeder;

        LauncherSharedResourceScanner(String hostAddress, String scannerId, String scannerName, boolean hasFlatbed, boolean hasFeeder) {
            this.hostAddress = hostAddress;
            this.scannerId = scannerId;
            this.scannerName = scannerName;
            this.hasFlatbed = hasFlatbed;
            this.hasFeeder = hasFeeder;
        }

        public String getScannerId() {
            return scannerId;
        }

        public String getScannerName() {
            return scannerName;
        }

        public boolean getHasFlatbed() {
            return hasFlatbed;
        }

        public boolean getHasFeeder() {
            return hasFeeder;
        }
    }
}
