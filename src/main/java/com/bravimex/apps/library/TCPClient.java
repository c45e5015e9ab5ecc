/*
 * Connects once in the constructor and keeps a line reader and an auto-flushing writer on the
 * socket. A failed connect sets badSocket, which callers check before sending. Incoming lines are
 * pulled by TCPServer.SocketThreadTest through readLine and passed to lineRecieved, which splits
 * off the sender and calls the listener with tcpServerId.
 */
package com.bravimex.apps.library;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

// A client of a TCPServer: one line per message; lines from the server are "sender\tmessage".
public class TCPClient {
    private static final int CONNECT_TIMEOUT = 5000;

    private Socket socket;
    private BufferedReader reader;
    private PrintWriter writer;
    private boolean badSocket = false;
    private int tcpServerId;
    private OnMessageRecievedListener listener;

    /**
     * Blocks for up to CONNECT_TIMEOUT, so it has to run off the main thread on Android.
     */
    public TCPClient(String ip, int port) {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        } catch (IOException e) {
            badSocket = true;
        }
    }

    public boolean getBadSocket() {
        return badSocket;
    }

    public void setTcpServerId(int tcpServerId) {
        this.tcpServerId = tcpServerId;
    }

    public void setMessageRecievedListener(OnMessageRecievedListener listener) {
        this.listener = listener;
    }

    /**
     * Auto-flush sends each message at once as a single line.
     */
    public void sendMessage(String message) {
        writer.println(message);
    }

    public void disconnect() {
        try {
            // Closing the socket makes a blocked readLine fail, so the reading thread gets null
            // and stops.
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Next line from the server, or null once the connection is closed.
    String readLine() {
        try {
            return reader.readLine();
        } catch (IOException e) {
            return null;
        }
    }

    void lineRecieved(String line) {
        int tab = line.indexOf('\t');
        if (listener != null) {
            listener.messageRecieved(tcpServerId, line.substring(tab + 1), tab < 0 ? "" : line.substring(0, tab));
        }
    }

    public interface OnMessageRecievedListener {
        void messageRecieved(int serverId, String message, String from);
    }
}
