package com.google.blockly.android.webview.sockets;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Line-based TCP client for one host and port; call startConnection before getMessage or
 * sendMessage, otherwise the streams are null.
 */
public class TCPClient {

    // The robot's address; the robotito.tcp.host system property points it elsewhere.
    private static final String SERVER_IP = System.getProperty("robotito.tcp.host", "192.168.4.1");
    private static final int PORT = 2018;
    private static final int timeout = 3500; //tiempo en milisegundos
    private PrintWriter out;
    private BufferedReader in;
    private Socket clientSocket;

    /**
     * Tries at most maxCount (2) times, each with a fresh Socket; only the last failure is logged
     * and rethrown, earlier ones are swallowed.
     */
    public void startConnection() throws Exception {

        //La variable 'maxCount' es la cantidad de veces que se tratara de conectar al socket
        int count = 0;
        int maxCount = 2;
        while (count < maxCount) {

            try {
                clientSocket = new Socket();
                // Read timeout in ms: a later readLine blocks at most 3500 ms and then throws
                // SocketTimeoutException.
                clientSocket.setSoTimeout(timeout); // timeout
                clientSocket.connect(new InetSocketAddress(SERVER_IP, PORT), timeout);
                // Autoflush on, so each println reaches the socket without an explicit flush.
                out = new PrintWriter(clientSocket.getOutputStream(), true);
                in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                break;
            } catch (Exception e) {
                count++;
                if (count == maxCount) {
                    Log.e("Error TCPClient", "startConnection: ", e);
                    throw (e);
                }
            }
        }
    }

    /**
     * Returns one line without its terminator, or null when the peer has closed the stream; read
     * errors are logged and rethrown.
     */
    public String getMessage() throws Exception {

        try {
            return in.readLine();

        } catch (Exception e) {
            Log.e("Error TCPClient", "getMessage: ", e);
            throw (e);
        }
    }

    /**
     * Always returns null; PrintWriter swallows write errors, so a failed send is not reported
     * here.
     */
    public String sendMessage(String msg) {
        try {
            out.println(msg);
        } catch (Exception e) {
            Log.e("Error TCPClient", "sendMessage: ", e);
        }
        return null;
    }

    /**
     * Closing order is readers, writer, then socket; a null field from a failed connect throws and
     * is only logged.
     */
    public void stopConnection() {
        try {
            in.close();
            out.close();
            clientSocket.close();
        } catch (Exception e) {
            Log.e("Error TCPClient", "stopConnection: ", e);
        }
    }
}
