/*
 * Hosts the Blockly page and joins it to the phone: it reads the saved program the Intent names,
 * and once the fragment's WebView exists it installs WebAppServices as the page's JavaScript
 * interface and starts one UDP listener thread, which onDestroy stops by closing its socket.
 * Bluetooth readiness is a chain of callbacks: validarPermisos asks for permissions, a grant leads
 * to the enable request, and a refusal at either step sets rechazoSolicitud for callers to poll
 * along with faltanPermisos and faltaActivarDispositivos.
 */
package com.google.blockly.android.webview.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.blockly.android.webview.sockets.UDPClient;
import com.google.blockly.android.webview.storage.StorageAccess;
import com.google.blockly.android.webview.web.BlocklyWebViewFragment;
import com.google.blockly.android.webview.web.WebAppServices;

/**
 * Programming screen: shows the Blockly page, gives it WebAppServices as its JavaScript interface
 * and listens for the robot over UDP while it is up.
 */
public class ProgrammingActivity extends FragmentActivity {

    // Extra with the name of the program to open; a new program has none.
    public static final String EXTRA_NOMBRE_PROGRAMA = "nombrePrograma";
    // Name of the interface in the page's JavaScript.
    public static final String NOMBRE_INTERFAZ = "Android";
    private static final int SOLICITUD_PERMISOS = 1;
    private static final int SOLICITUD_ACTIVAR_BLUETOOTH = 2;

    private UDPClient udpClient;
    /**
     * Volatile because validarPermisos may reset it on any thread, while the callbacks set it on
     * the main thread and readers poll it from other threads; it stays false while a request is
     * unanswered.
     */
    private volatile boolean rechazoSolicitud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null for a new program, and then program is null too; both reach WebAppServices as they
        // are.
        String programName = getIntent().getStringExtra(EXTRA_NOMBRE_PROGRAMA);
        // Programs are saved as "<name>.txt"; the list of programs shows them without ".txt".
        String program = programName == null ? null
                : new StorageAccess(this).readProgram(programName + ".txt");

        // Registered before the fragment is added so that its first view is seen; the cast below
        // assumes every fragment of this manager is a BlocklyWebViewFragment.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v,
                            Bundle savedInstanceState) {
                        BlocklyWebViewFragment fragment = (BlocklyWebViewFragment) f;
                        fragment.mWebView.addJavascriptInterface(new WebAppServices(
                                ProgrammingActivity.this, fragment.mWebView, program, programName),
                                NOMBRE_INTERFAZ);
                        // One listener per activity, even when the fragment's view is created
                        // again; it keeps the first WebView it was given.
                        if (udpClient == null) {
                            udpClient = new UDPClient(fragment.mWebView);
                            new Thread(udpClient).start();
                        }
                    }
                }, false);

        // After recreation the FragmentManager restores the fragment itself; adding it again would
        // stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new BlocklyWebViewFragment())
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        if (udpClient != null) {
            udpClient.closeSocket();
        }
        super.onDestroy();
    }

    private String[] permisosNecesarios() {
        // From Android 12 on, scanning and connecting need these two runtime permissions; before
        // that, BLE scanning needs fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * Asks, on the main thread, for the missing permissions and then for Bluetooth to be switched
     * on; callable from any thread.
     */
    public void validarPermisos() {
        rechazoSolicitud = false;
        // Returns before the user answers; at most one request starts here, and after a permission
        // grant the enable request comes from onRequestPermissionsResult.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (faltanPermisos()) {
                    requestPermissions(permisosNecesarios(), SOLICITUD_PERMISOS);
                } else if (faltaActivarDispositivos()) {
                    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                            SOLICITUD_ACTIVAR_BLUETOOTH);
                }
            }
        });
    }

    public boolean faltanPermisos() {
        for (String permiso : permisosNecesarios()) {
            if (checkSelfPermission(permiso) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public boolean faltaActivarDispositivos() {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        return adapter == null || !adapter.isEnabled();
    }

    public boolean usuarioRechazaSolicitud() {
        return rechazoSolicitud;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != SOLICITUD_PERMISOS) return;
        // Rechecks the grant state instead of grantResults, so granting only one of the two
        // permissions counts as a refusal.
        if (faltanPermisos()) {
            rechazoSolicitud = true;
        } else if (faltaActivarDispositivos()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    SOLICITUD_ACTIVAR_BLUETOOTH);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SOLICITUD_ACTIVAR_BLUETOOTH && resultCode != RESULT_OK) {
            rechazoSolicitud = true;
        }
    }
}
