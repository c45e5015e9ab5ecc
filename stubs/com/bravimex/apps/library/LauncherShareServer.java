// Stand-in for the launcher on another device that shares its raw printer and scanners on the LAN.
package com.bravimex.apps.library;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LauncherShareServer {
    public static final String HOST_NAME = "Shared Launcher";
    public static final String PRINTER_NAME = "Receipt Printer";
    public static final String PRINTER_CONFIG = "width=32\ncodepage=437\n";
    // An 8x8 solid grey PNG made for this stand-in.
    public static final String SCANNED_IMAGE = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAD0lEQVR42mM4gAMwDC0JAEQQkAFCU68OAAAAAElFTkSuQmCC";

    private ServerSocket serverSocket;
    private final List<String> printedJobs = new ArrayList<>();

    public void start(int port) throws IOException {
        serverSocket = new ServerSocket(port);
        Thread thread = new Thread(this::serve);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    // The data of every PRINT request so far, decoded.
    public List<String> getPrintedJobs() {
        synchronized (printedJobs) {
            return new ArrayList<>(printedJobs);
        }
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
                String request = reader.readLine();
                if (request != null) {
                    writer.println(answer(request));
                }
            } catch (IOException | JSONException e) {
                // a scanner's probe or a closed server
            }
        }
    }

    private String answer(String request) throws JSONException {
        if (request.equals("INFO")) {
            JSONObject printer = new JSONObject()
                    .put("name", PRINTER_NAME)
                    .put("config", Base64.encodeToString(PRINTER_CONFIG.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            JSONArray scanners = new JSONArray()
                    .put(scanner("scanner-1", "Document Scanner", true, true))
                    .put(scanner("scanner-2", "Photo Scanner", true, false));
            return new JSONObject().put("name", HOST_NAME).put("printer", printer).put("scanners", scanners).toString();
        }
        if (request.startsWith("PRINT ")) {
            synchronized (printedJobs) {
                printedJobs.add(new String(Base64.decode(request.substring(6), Base64.NO_WRAP), StandardCharsets.UTF_8));
            }
            return "OK";
        }
        if (request.startsWith("SCAN ")) {
            return SCANNED_IMAGE;
        }
        return "ERROR";
    }

    private static JSONObject scanner(String id, String name, boolean flatbed, boolean feeder) throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("flatbed", flatbed).put("feeder", feeder);
    }
}
