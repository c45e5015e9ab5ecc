/*
 * Opens a ServerSocket in the constructor; run then blocks, accepting connections, recording each
 * socket with a writer for it and starting one reader thread per client. Each reader passes every
 * line to the listener with the client's address, and broadcastMessage writes to every recorded
 * writer. clients and writers are parallel lists guarded by the clients monitor. disconnect
 * empties them and closes the server socket, which ends run.
 */
package com.bravimex.apps.library;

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

// Serves any number of TCPClients: each line a client sends reaches the listener with the
// client's address; broadcasts go out to every client as "sender\tmessage".
public class TCPServer {
    private ServerSocket serverSocket;
    private boolean badSocket = false;
    private int tcpServerId;
    private OnMessageRecievedListener listener;
    /**
     * Index-aligned with writers; both change only under the clients lock.
     */
    private final List<Socket> clients = new ArrayList<>();
    private final List<PrintWriter> writers = new ArrayList<>();

    public TCPServer(int port) {
        try {
            // A port already in use or not permitted ends here with badSocket set and serverSocket
            // null, so callers check getBadSocket before calling run.
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            badSocket = true;
        }
    }

    public boolean getBadSocket() {
        return badSocket;
    }

    public int getTcpServerId() {
        return tcpServerId;
    }

    public void setTcpServerId(int tcpServerId) {
        this.tcpServerId = tcpServerId;
    }

    public void setMessageRecievedListener(OnMessageRecievedListener listener) {
        this.listener = listener;
    }

    // Accepts clients until disconnect() closes the server socket.
    public void run() {
        while (true) {
            Socket client;
            try {
                // Blocks until a client connects; once disconnect closes the server socket this
                // throws, which is how the loop exits.
                client = serverSocket.accept();
                synchronized (clients) {
                    clients.add(client);
                    writers.add(new PrintWriter(new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8), true));
                }
            } catch (IOException e) {
                return;
            }
            // One thread per client, so the listener can be called from several threads at once.
            new Thread(() -> readClient(client)).start();
        }
    }

    private void readClient(Socket client) {
        // The client's IP string is what the listener receives as its second argument.
        String from = client.getInetAddress().getHostAddress();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // readLine returns null when the client closes its end; an IOException, such as after
            // disconnect closes the socket, also ends this thread.
            while ((line = reader.readLine()) != null) {
                if (listener != null) {
                    listener.messageRecieved(line, from);
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    // The type ("server" at the call site) is not sent: a client reports only the sender.
    public void broadcastMessage(String message, String type, String sender) {
        synchronized (clients) {
            for (PrintWriter writer : writers) {
                // PrintWriter reports write errors only through checkError, so a client that has
                // gone away doesn't stop the loop from reaching the others.
                writer.println(sender + "\t" + message);
            }
        }
    }

    public void disconnect() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Closing each socket also ends its reader thread; clearing the lists means a later
        // broadcast writes to no one.
        synchronized (clients) {
            for (Socket client : clients) {
                try {
                    client.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            clients.clear();
            writers.clear();
        }
    }

    public interface OnMessageRecievedListener {
        void messageRecieved(String message, String type);
    }

    // Reads what a TCPClient receives and hands each message to the client's listener.
    public static class SocketThreadTest extends Thread {
        private final TCPClient client;

        public SocketThreadTest(TCPClient client) {
            this.client = client;
        }

        @Override
        public void run() {
            String line;
            // Ends when readLine returns null, that is, when the server closes the connection or
            // it fails.
            while ((line = client.readLine()) != null) {
                client.lineRecieved(line);
            }
        }
    }
}
