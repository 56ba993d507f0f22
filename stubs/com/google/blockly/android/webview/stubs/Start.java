/*
 * Runs the app on Robolectric with a fixed user answer in place of the system's dialogs. runUntil
 * grants or denies each permission request at once, and it switches the shadow Bluetooth adapter
 * on or leaves it off, where on a device a person answers and the platform turns the radio on.
 * onBridge runs each page call on a new thread named JavaBridge that has its own looper.
 */
package com.google.blockly.android.webview.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.blockly.android.webview.activities.ProgrammingActivity;
import com.google.blockly.android.webview.storage.StorageAccess;
import com.google.blockly.android.webview.web.BlocklyWebViewFragment;
import com.google.blockly.android.webview.web.WebAppInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * The start, run as Android runs the app, with Robolectric as the Android host. It saves the
 * program file given in -Dprogram in the app's storage, launches ProgrammingActivity with an Intent
 * naming it, and prints what the screen shows. Two robot stand-ins (stubs/Robot) advertise, and
 * each page call in -Dcalls runs on a bridge thread as the page's JavaScript would; the host keeps
 * the main thread running, and the user accepts what the app asks.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static ShadowActivity.PermissionsRequest answered;

    @Test
    public void start() throws Exception {
        File saved = new File(System.getProperty("program", "examples/cuadrado.txt"));
        String name = saved.getName().replace(".txt", "");
        new StorageAccess(RuntimeEnvironment.getApplication()).writeProgram(saved.getName(),
                new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        Robot robot = new Robot("robotito-1", "00:11:22:33:44:55");
        Robot other = new Robot("otro-robot", "00:11:22:33:44:66");
        ActivityController<ProgrammingActivity> screen = Robolectric.buildActivity(ProgrammingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProgrammingActivity.class)
                        .putExtra(ProgrammingActivity.EXTRA_NOMBRE_PROGRAMA, name)).setup();
        ShadowWebView webView = shadowOf(webView(screen.get()));
        WebAppInterface page = (WebAppInterface) webView.getJavascriptInterface(ProgrammingActivity.NOMBRE_INTERFAZ);
        System.out.println("page: " + webView.getLastLoadedUrl());
        System.out.println("interface: " + ProgrammingActivity.NOMBRE_INTERFAZ);
        System.out.println("obtenerNombrePrograma -> " + onBridge(screen.get(), page::obtenerNombrePrograma, true));
        System.out.println("obtenerPrograma -> " + onBridge(screen.get(), page::obtenerPrograma, true));
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] words = call.trim().split(" +");
            String[] args = Arrays.copyOfRange(words, 1, words.length);
            String shown = webView.getLastLoadedUrl();
            if (words[0].isEmpty()) {
                continue;
            } else if (words[0].equals("robot")) {
                if (args[0].equals("drop")) robot.drop(); else robot.send(args[0]);
                runUntil(screen.get(), true, () -> !webView.getLastLoadedUrl().equals(shown));
            } else {
                Method method = Arrays.stream(WebAppInterface.class.getMethods())
                        .filter(m -> m.getName().equals(words[0])).findFirst().get();
                Object result = onBridge(screen.get(), () -> method.invoke(page,
                        method.getParameterCount() == 1 && method.getParameterTypes()[0] == String[].class ? new Object[]{args} : args), true);
                System.out.println(call.trim() + " -> " + result);
            }
            if (!webView.getLastLoadedUrl().equals(shown)) {
                System.out.println("page loads " + webView.getLastLoadedUrl());
            }
        }
        System.out.println("robot received " + robot.lines());
        System.out.println("otro-robot received " + other.lines());
        screen.pause().stop().destroy();
        robot.off();
        other.off();
    }

    public static android.webkit.WebView webView(ProgrammingActivity activity) {
        return ((BlocklyWebViewFragment) activity.getSupportFragmentManager().getFragments().get(0)).mWebView;
    }

    /**
     * Runs a page call on a bridge thread with a looper, as the WebView does, and returns what it
     * returns.
     */
    public static <T> T onBridge(Activity activity, Callable<T> call, boolean userAccepts) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(() -> {
            Looper.prepare();
            task.run();
        }, "JavaBridge").start();
        runUntil(activity, userAccepts, task::isDone);
        return task.get();
    }

    /**
     * Runs the main looper, answering the permission and Bluetooth requests as the user, until the
     * condition holds or 10 s have passed; returns the condition.
     */
    public static boolean runUntil(Activity activity, boolean userAccepts, BooleanSupplier condition)
            throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity screen = shadowOf(activity);
            ShadowActivity.PermissionsRequest asked = screen.getLastRequestedPermission();
            if (asked != null && asked != answered) {
                answered = asked;
                int[] results = new int[asked.requestedPermissions.length];
                Arrays.fill(results, userAccepts ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (userAccepts) shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            }
            ShadowActivity.IntentForResult started = screen.getNextStartedActivityForResult();
            if (started != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.intent.getAction())) {
                if (userAccepts) {
                    shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
                }
                screen.receiveResult(started.intent, userAccepts ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            }
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
