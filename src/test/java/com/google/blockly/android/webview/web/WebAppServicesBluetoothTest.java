/*
 * Drives the page's Bluetooth calls against robots played on Robolectric's Bluetooth shadows.
 * setUp creates three advertising devices and starts ProgrammingActivity. Each page call runs
 * through onBridge on a bridge thread while the main looper runs, and unless a test says otherwise
 * the user accepts the permission and enable requests. The checks read which address has a
 * connected GATT, the lines a robot received and the URLs the page was made to load.
 */
package com.google.blockly.android.webview.web;

import static com.google.blockly.android.webview.stubs.Start.onBridge;
import static com.google.blockly.android.webview.stubs.Start.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;

import com.google.blockly.android.webview.activities.ProgrammingActivity;
import com.google.blockly.android.webview.stubs.Robot;
import com.google.blockly.android.webview.stubs.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class WebAppServicesBluetoothTest {

    private Robot robot;
    private Robot second;
    /**
     * Advertises like the others but is expected to be left out of every scan result.
     */
    private Robot other;
    private ActivityController<ProgrammingActivity> screen;
    private WebAppInterface page;
    private ShadowWebView webView;

    @Before
    public void setUp() {
        robot = new Robot("robotito-1", "00:11:22:33:44:01");
        second = new Robot("Robotito-2", "00:11:22:33:44:02");
        other = new Robot("otro-robot", "00:11:22:33:44:03");
        screen = Robolectric.buildActivity(ProgrammingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProgrammingActivity.class)).setup();
        webView = shadowOf(Start.webView(screen.get()));
        page = (WebAppInterface) webView.getJavascriptInterface(ProgrammingActivity.NOMBRE_INTERFAZ);
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        robot.off();
        second.off();
        other.off();
    }

    private <T> T call(Callable<T> call) throws Exception {
        return onBridge(screen.get(), call, true);
    }

    private void connect(String name) throws Exception {
        // Prepares Bluetooth, scans and picks the device by its advertised name, all in one bridge
        // call.
        call(() -> { page.initBluetooth(); page.mostrarDispositivos(); page.elegirDispositivo(name); return null; });
    }

    private BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    private boolean connected(String address) {
        // A device may keep a GATT from each connection, so any connected one counts.
        return shadowOf(adapter().getRemoteDevice(address)).getBluetoothGatts().stream()
                .anyMatch(gatt -> shadowOf(gatt).isConnected());
    }

    @Test
    public void findsTheRobotsOnceTheUserGrantsPermissionsAndSwitchesBluetoothOn() throws Exception {
        String found = call(() -> { page.initBluetooth(); return page.mostrarDispositivos(); });

        // The names come back joined with ";" in no fixed order, and otro-robot's name is left
        // out; the user's acceptance leaves the adapter on.
        assertEquals(new HashSet<>(Arrays.asList("robotito-1", "Robotito-2")), new HashSet<>(Arrays.asList(found.split(";"))));
        assertTrue(adapter().isEnabled());
    }

    @Test
    public void findsNothingWithoutScanningWhenTheUserRefuses() throws Exception {
        long start = System.currentTimeMillis();
        // With false the user denies every request, so the scan gives an empty string.
        assertEquals("", onBridge(screen.get(), () -> { page.initBluetooth(); return page.mostrarDispositivos(); }, false));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Granting the permissions later still gives an empty string here; the 4 s bound shows
        // that neither call waited out a scan.
        assertEquals("", onBridge(screen.get(), page::mostrarDispositivos, false));
        assertTrue(System.currentTimeMillis() - start < 4000);
    }

    @Test
    public void connectsToTheRobotWithThatNameOnly() throws Exception {
        connect("Robotito-2");

        assertTrue(connected("00:11:22:33:44:02"));
        assertFalse(connected("00:11:22:33:44:01"));

        // Choosing another name moves the link: ejecutar reaches robotito-1 and returns the empty
        // string for success, and Robotito-2 is let go; a new initBluetooth drops the link again.
        assertEquals("", call(() -> { page.elegirDispositivo("robotito-1"); return page.ejecutar(); }));
        assertEquals(Arrays.asList("CMD_RUN_PROGRAM"), robot.lines());
        assertTrue(connected("00:11:22:33:44:01"));
        assertFalse(connected("00:11:22:33:44:02"));
        call(() -> { page.initBluetooth(); return null; });
        assertFalse(connected("00:11:22:33:44:01"));
    }

    @Test
    public void connectsToNothingForANameThatNoRobotHas() throws Exception {
        connect("robotito-9");

        assertFalse(connected("00:11:22:33:44:01") || connected("00:11:22:33:44:02"));
    }

    @Test
    public void runsNothingWithoutAConnectionToARobot() throws Exception {
        String error = "No se pudo conectar con el robot";
        assertEquals(error, call(page::ejecutar));

        // A device offering a different service, and below one whose link drops before services
        // are found, both give the same error, and nothing is written.
        robot.offer(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"));
        connect("robotito-1");
        assertEquals(error, call(page::ejecutar));
        second.offer(null);
        connect("Robotito-2");
        assertEquals(error, call(page::ejecutar));
        assertEquals(Arrays.asList(), robot.lines());
    }

    @Test
    public void sendsTheProgramLineByLineInWritesOfTwentyBytes() throws Exception {
        connect("robotito-1");
        String[] lines = {"AVANZAR*1234567890123456789012345", "GIRAR*90", "DECIR*1234567890123\u00f1and\u00fa"};

        assertEquals("", call(() -> page.mandarCodigo(lines)));
        // The program is framed by CMD_GET_CODE and CMD_END_CODE, which the robot receives as
        // lines of their own.
        assertEquals(Arrays.asList("CMD_GET_CODE", lines[0], lines[1], lines[2], "CMD_END_CODE"), robot.lines());
    }

    @Test
    public void runsCalibratesAndWritesSettings() throws Exception {
        connect("robotito-1");

        assertEquals("", call(page::ejecutar));
        assertEquals("", call(() -> page.calibrar("rojo")));
        assertEquals("", call(() -> page.escribirNvs("motor", "velocidad", "5")));
        assertEquals(Arrays.asList("CMD_RUN_PROGRAM", "CMD_CALIBRATE_COLOR*rojo", "CMD_WRITE_NVS*motor*velocidad*5"),
                robot.lines());
    }

    @Test
    public void givesTheErrorWhenTheRobotAnswersOtherwiseOrNotAtAll() throws Exception {
        connect("robotito-1");
        String error = "ERROR: reinicie el robot y vuelva a intentarlo";

        // Any answer other than CMD_EXECUTED is an error.
        robot.answer("ERR_MULTIPLE_CLIENTS\n");
        assertEquals(error, call(page::ejecutar));
        robot.answer(null);
        long start = System.currentTimeMillis();
        assertEquals(error, call(() -> page.calibrar("verde")));
        // A silent robot gives the error only after a wait of at least 3 s.
        assertTrue(System.currentTimeMillis() - start >= 3000);
        // drop makes the writes fail and disconnects, which also gives the error.
        robot.drop();
        assertEquals(error, call(page::ejecutar));
    }

    @Test
    public void passesWhatTheRobotSaysToThePage() throws Exception {
        connect("robotito-1");

        // The robot's notifications become javascript: URLs that call the page's AndroidInterface,
        // and a dropped link calls robotitoDesconectado.
        robot.send("ESTADO*listo");
        assertTrue(runUntil(screen.get(), true,
                () -> webView.getLastLoadedUrl().equals("javascript:AndroidInterface.notificarEstado(\"listo\")")));
        robot.send("IDBLOQUE*7");
        assertTrue(runUntil(screen.get(), true,
                () -> webView.getLastLoadedUrl().equals("javascript:AndroidInterface.notificarResaltado(7)")));
        robot.drop();
        assertTrue(runUntil(screen.get(), true,
                () -> webView.getLastLoadedUrl().equals("javascript:AndroidInterface.robotitoDesconectado()")));
    }
}
