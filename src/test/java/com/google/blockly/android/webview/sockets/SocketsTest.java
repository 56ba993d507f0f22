/*
 * Tests both socket links with the robot over the loopback interface. The UDP test starts
 * ProgrammingActivity, whose listener turns datagrams of the form KEY*value into javascript: URLs
 * loaded in the WebView. It then checks that the listener ends once the screen is destroyed. The
 * TCP tests run a one-shot server and check TCPClient's line exchange and its failure when nothing
 * listens.
 */
package com.google.blockly.android.webview.sockets;

import static com.google.blockly.android.webview.stubs.Start.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.blockly.android.webview.activities.ProgrammingActivity;
import com.google.blockly.android.webview.stubs.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SocketsTest {

    private static void datagram(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            // Port 2016 is where the activity's UDPClient is expected to listen; each call opens
            // and closes its own sender socket.
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 2016));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void passesTheRobotsDatagramsToThePageWhileTheScreenIsUpThenStops() throws Exception {
        ActivityController<ProgrammingActivity> screen = Robolectric.buildActivity(ProgrammingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProgrammingActivity.class)).setup();
        ShadowWebView webView = shadowOf(Start.webView(screen.get()));

        // Sent until the listener, which binds on its own thread, gets one.
        assertTrue(runUntil(screen.get(), true, () -> {
            datagram("ESTADO*avanzando");
            // ESTADO values are expected to arrive quoted in the call to AndroidInterface, and
            // IDBLOQUE numbers bare.
            return "javascript:AndroidInterface.notificarEstado(\"avanzando\")".equals(webView.getLastLoadedUrl());
        }));
        // Logged as an error, yet the listener must keep going, since the IDBLOQUE datagram after
        // it still has to reach the page.
        datagram("sin separador");
        datagram("IDBLOQUE*4");
        assertTrue(runUntil(screen.get(), true,
                () -> "javascript:AndroidInterface.notificarResaltado(4)".equals(webView.getLastLoadedUrl())));
        screen.pause().stop().destroy();
        // Gives the listener thread time to see the closed socket and log before the count.
        Thread.sleep(300);
        // The datagram without "*", then the closed socket: the listener ends there.
        assertEquals(2, ShadowLog.getLogsForTag("Error UDPClient").size());
    }

    @Test
    public void talksToTheRobotOverTcpOneLineAtATime() throws Exception {
        try (ServerSocket server = new ServerSocket()) {
            // Set before bind so that the fixed port can be bound again soon after an earlier run.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 2018));
            new Thread(() -> {
                // Accepts one connection, answers its first line and closes, so the client's
                // second read gets readLine's null for end of stream.
                try (Socket peer = server.accept()) {
                    String line = new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine();
                    new PrintWriter(peer.getOutputStream(), true).println("OK " + line);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            TCPClient client = new TCPClient();

            client.startConnection();
            client.sendMessage("CMD_PING");
            assertEquals("OK CMD_PING", client.getMessage());
            assertNull(client.getMessage());
            client.stopConnection();
        }
    }

    @Test
    public void failsToConnectWhenNothingListens() {
        // Nothing is bound on 2018 here, so startConnection throws ConnectException instead of
        // returning.
        assertThrows(ConnectException.class, () -> new TCPClient().startConnection());
    }
}
