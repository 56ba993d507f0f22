/*
 * Listens on a fixed UDP port and forwards two kinds of robot message to the JavaScript in a
 * WebView. run is meant to run on its own thread: it opens the socket, then loops receiving
 * datagrams, splits each at '*' into a keyword and a datum, and posts a javascript: call to the
 * WebView for "ESTADO" (datum as a quoted string) or "IDBLOQUE" (datum through literalJs).
 * closeSocket, called from another thread, ends the loop by closing the socket that run created
 * and shares through dsocket.
 */
package com.google.blockly.android.webview.sockets;

import android.util.Log;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UDPClient implements Runnable {

    private static final int PORT = 2016;
    /**
     * Set by run's thread and closed from another through closeSocket; it stays null until run has
     * started.
     */
    private DatagramSocket dsocket;
    private WebView wv;

    public UDPClient(WebView wv) {
        this.wv = wv;
    }

    /**
     * Closing the socket makes a blocked receive throw; run logs it and ends, as the socket is closed.
     */
    public void closeSocket() {
        // Before run has created the socket, this call does nothing, and a later run still opens
        // one.
        if (dsocket != null)
            dsocket.close();
    }

    /**
     * Builds a JavaScript literal from a received value. Numbers, booleans and null go in bare. A
     * JSON string is requoted. Anything else, such as an object or text the tokenizer rejects, is
     * quoted whole: " 7 " gives 7, and abc gives "abc".
     */
    private static String literalJs(String valor) {
        String texto = valor.trim();
        try {
            Object v = new JSONTokener(texto).nextValue();
            if (v instanceof Number || v instanceof Boolean || v == JSONObject.NULL) {
                return String.valueOf(v);
            }
            if (v instanceof String) {
                return JSONObject.quote((String) v);
            }
        } catch (JSONException e) {
            // se envia como texto
        }
        return JSONObject.quote(texto);
    }

    @Override
    public void run() {
        try {
            dsocket = new DatagramSocket(PORT);
            dsocket.setBroadcast(true);
            while (!dsocket.isClosed()) {
                byte[] buffer = new byte[2048];
                DatagramPacket incoming = new DatagramPacket(buffer, buffer.length);
                try {
                    dsocket.receive(incoming);
                    // Only the received length is decoded, with the platform default charset.
                    // Datagrams longer than the 2048-byte buffer arrive truncated.
                    String msg = new String(buffer, 0, incoming.getLength());
                    // The split pattern is an escaped literal '*', so "ESTADO*ok" gives ["ESTADO",
                    // "ok"]. With no '*', reading index 1 throws, and the catch below logs it.
                    String[] mensajeSeparado = msg.split("\\*");
                    String mensaje = mensajeSeparado[0];
                    String dato = mensajeSeparado[1];

                    if (mensaje.equals("ESTADO")) {
                        // WebView calls must run on the thread that owns the view, so the load is
                        // posted rather than made from this receiving thread.
                        wv.post(new Runnable() {
                            public void run() {
                                wv.loadUrl("javascript:AndroidInterface.notificarEstado(" + JSONObject.quote(dato) + ")");
                            }
                        });
                    } else if (mensaje.equals("IDBLOQUE")) {
                        wv.post(new Runnable() {
                            public void run() {
                                wv.loadUrl("javascript:AndroidInterface.notificarResaltado(" + literalJs(dato) + ")");
                            }
                        });
                    }

                    incoming.setLength(buffer.length);

                } catch (Exception ex) {
                    // A failed packet only ends this iteration. After closeSocket, receive throws
                    // here, and isClosed then stops the loop.
                    Log.e("Error UDPClient", ex.getMessage(), ex);
                }
            }

        } catch (Exception e) {
            // Reached when the socket cannot be opened, for example if the port is taken. run then
            // returns without receiving anything.
            System.err.println(e);
            Log.e("Error UDPClient", e.getMessage(), e);
        }
    }
}
