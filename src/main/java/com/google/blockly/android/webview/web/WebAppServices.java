/*
 * Implements the page's JavaScript bridge. It serves the program XML and name given at
 * construction, saves programs and reads the language through StorageAccess, and talks to the
 * robot through a Bluetooth helper. initBluetooth must come before device or command calls,
 * because they all use the bluetooth field, which is null until then. Commands go through
 * mandarComando, which sends one line, waits on the helper's send flags, optionally polls for a
 * reply, and resets those shared flags. Robot replies reach the page through callbacks, which
 * posts javascript: calls onto the WebView's thread.
 */
package com.google.blockly.android.webview.web;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.blockly.android.webview.activities.ActivityCallbacks;
import com.google.blockly.android.webview.activities.ProgrammingActivity;
import com.google.blockly.android.webview.bluetooth.Bluetooth;
import com.google.blockly.android.webview.storage.StorageAccess;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.List;

public class WebAppServices implements WebAppInterface {

    private Context mContext;
    private Bluetooth bluetooth;
    private WebView wv;
    private String programXml;
    private String programName;
    private final String ROBOTITO_ERROR_MULTIPLES_CLIENTES = "ERR_MULTIPLE_CLIENTS";
    private final String ROBOTITO_OK = "CMD_EXECUTED";
    private String MSG_ERROR_MULTIPLES_CLIENTES;
    private String MSG_ERROR_ROBOTITO;
    private String MSG_ERROR_DESCONOCIDO;
    private String MSG_ERROR_CONEXION;
    private String SE_HA_GUARDADO_EL_PROGRAMA;
    private String MSG_ERROR_NO_DISPOSITIVOS;
    ActivityCallbacks callbacks;

    /**
     * Instantiate the interface and set the context
     */
    public WebAppServices(Context c, WebView wv, String program, String programName) {
        mContext = c;
        this.wv = wv;
        programXml = program;
        this.programName = programName;

        // Looked up by resource name when the object is built. A name with no matching string
        // resource leaves the field null.
        MSG_ERROR_MULTIPLES_CLIENTES = obtenerString("msg_error_multiples_clientes");
        MSG_ERROR_ROBOTITO = obtenerString("msg_error_robotito");
        MSG_ERROR_DESCONOCIDO = obtenerString("msg_error_desconocido");
        MSG_ERROR_CONEXION = obtenerString("msg_error_conexion");
        SE_HA_GUARDADO_EL_PROGRAMA = obtenerString("se_ha_guardado_el_programa");
        MSG_ERROR_NO_DISPOSITIVOS = obtenerString("msg_error_no_dispositivos");

        callbacks = new ActivityCallbacks() {

            // Only a disconnection is reported to the page; every other state change is ignored.
            @Override
            public void onConnectionStateChange(int newState, String error) {

                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    wv.post(new Runnable() {
                        public void run() {
                            wv.loadUrl("javascript:AndroidInterface.robotitoDesconectado()");
                        }
                    });
                }
            }

            @Override
            public void onDevicesFound(List<String> devices, String error) {}

            @Override
            public void onMessageSend(boolean msgSent, String error) {}

            // Replies use the same keyword*datum format as the UDP listener, so "ESTADO*listo"
            // reaches notificarEstado with the quoted text "listo".
            @Override
            public void onMessageReceive(String msgReceived, String error) {

                String[] mensajeSeparado = msgReceived.split("\\*");
                String mensaje = mensajeSeparado[0];

                if (mensaje.equals("ESTADO")) {
                    wv.post(new Runnable() {
                        public void run() {
                            wv.loadUrl("javascript:AndroidInterface.notificarEstado(" + JSONObject.quote(mensajeSeparado[1]) + ")");
                        }
                    });
                } else if (mensaje.equals("IDBLOQUE")) {
                    wv.post(new Runnable() {
                        public void run() {
                            wv.loadUrl("javascript:AndroidInterface.notificarResaltado(" + literalJs(mensajeSeparado[1]) + ")");
                        }
                    });
                }
            }
        };
    }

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

    /**
     * The previous helper is disposed before being replaced, so each initBluetooth starts a new
     * one wired to the same callbacks.
     */
    private void iniciarBluetooth() {
        if (bluetooth != null) {
            bluetooth.dispose();
        }
        bluetooth = new Bluetooth(mContext, callbacks);
    }

    /**
     * StorageAccess holds nothing but the context, so a new one per call is enough. The toast
     * appears only when the write succeeded.
     */
    @JavascriptInterface
    public boolean guardarPrograma(String sFileName, String sBody) {
        boolean guardadoOK;

        StorageAccess storage = new StorageAccess(mContext);
        guardadoOK = storage.writeProgram(sFileName, sBody);
        if (guardadoOK) {
            Toast.makeText(mContext, SE_HA_GUARDADO_EL_PROGRAMA, Toast.LENGTH_LONG).show();
        }

        return guardadoOK;
    }

    @JavascriptInterface
    public String obtenerLenguaje() {
        StorageAccess storage = new StorageAccess(mContext);
        return storage.readLanguage();
    }

    /**
     * getIdentifier returns 0 when there is no string resource with that name, and the page then
     * receives null.
     */
    @JavascriptInterface
    public String obtenerString(String key) {

        String stringRetornar = null;
        Resources resources = mContext.getResources();

        int resourceId = resources.getIdentifier(key, "string", mContext.getPackageName());
        if (resourceId != 0) {
            stringRetornar = resources.getString(resourceId);
        }

        return stringRetornar;
    }

    @JavascriptInterface
    public String obtenerPrograma() {
        return programXml;
    }

    @JavascriptInterface
    public String obtenerNombrePrograma() {
        return programName;
    }

    /**
     * The context must be an Activity, or this cast throws.
     */
    @JavascriptInterface
    public void finalizarActividad() {
        ((Activity) mContext).finish();
    }

    @JavascriptInterface
    public String calibrar(String color) {
        // Sends e.g. "CMD_CALIBRATE_COLOR*red" and waits for the robot's confirmation.
        return mandarComando("CMD_CALIBRATE_COLOR*" + color, true);
    }

    @JavascriptInterface
    public void initBluetooth() {
        iniciarBluetooth();
    }

    @JavascriptInterface
    public String escribirNvs(String module, String namespace, String value) {
        // Fields are joined with '*': ("m", "ns", "5") sends "CMD_WRITE_NVS*m*ns*5".
        return mandarComando("CMD_WRITE_NVS*" + module + "*" + namespace + "*" + value, true);
    }

    @JavascriptInterface
    public String ejecutar() {

        // Exceptions from mandarComando are caught here, for example when initBluetooth was never
        // called and bluetooth is null, and they give the connection error text.
        String respuesta = "";
        try {
            respuesta = mandarComando("CMD_RUN_PROGRAM", true);
        } catch (Exception e) {
            Log.e("Error Conexion", e.getMessage(), e);
            respuesta = MSG_ERROR_CONEXION;
        }

        return respuesta;
    }

    @JavascriptInterface
    public String mandarCodigo(String[] codigo) {

        // Transfer order is CMD_GET_CODE, then each code line, then CMD_END_CODE, and only the end
        // waits for the robot's reply. After the first failure, the remaining lines and the end
        // marker are skipped. An empty array sends just the start and the end.
        String resultado = mandarComando("CMD_GET_CODE", false);
        if (resultado == "") {
            for (String linea : codigo) {
                if (resultado == "")
                    resultado = mandarComando(linea, false);
            }
        }

        if (resultado == "") {
            resultado = mandarComando("CMD_END_CODE", true);
        }

        // Any error text from a step is replaced by one generic message, so the page cannot tell
        // which step failed.
        if(resultado != "") resultado = "Ha ocurrido un error al mandar codigo";

        return resultado;
    }

    /**
     * Blocks the calling thread, polling every 200 ms while permissions or device activation are
     * still missing, and stops early if the user rejects the request. It returns false only in
     * that rejected case. The context must be a ProgrammingActivity.
     */
    private boolean bluetoothHabilitado(){
        ((ProgrammingActivity)mContext).validarPermisos();

        while (((ProgrammingActivity) mContext).faltanPermisos() || ((ProgrammingActivity) mContext).faltaActivarDispositivos()){
            if(((ProgrammingActivity)mContext).usuarioRechazaSolicitud()){
                break;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return !((ProgrammingActivity) mContext).usuarioRechazaSolicitud();
    }

    @JavascriptInterface
    public String mostrarDispositivos() {
        // Scans for 4 seconds, then keeps device names containing the fixed lowercase filter in
        // any letter case. Names are joined with ';' so that A and B give "A;B". The result is ""
        // when Bluetooth is refused or the scan did not start.
        String listaDispositivos = "";
        if(bluetoothHabilitado()) {
            bluetooth.startScan();
            if (bluetooth.isScanning()) {
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                bluetooth.stopScan();
                for (int i = 0; i < bluetooth.getDevices().size(); i++) {
                    BluetoothDevice device = bluetooth.getDevices().get(i);
                    if (device.getName() != null && device.getName().toLowerCase().contains("robotito")) {
                        listaDispositivos += device.getName();
                        listaDispositivos += ";";
                    }
                }
                if (!listaDispositivos.isEmpty()) {
                    listaDispositivos = listaDispositivos.substring(0, listaDispositivos.length() - 1);
                }
            }
        }
        return listaDispositivos;
    }

    @JavascriptInterface
    public void elegirDispositivo(String name) {
        // Expects one of the names returned by mostrarDispositivos.
        bluetooth.connectDevice(name);
    }


    /**
     * Returns "" on success or an error text. Every command gets "\n" appended, and the loop after
     * sending waits until the helper marks the send as finished.
     */
    private String mandarComando(String comando, boolean esperarRespuesta) {

        String resultado = "";

        new Thread(new Runnable() {
            @Override
            public void run() {
                bluetooth.sendMessage(comando + "\n");
            }
        }).run();

        // Espera activa hasta que el envio termine
        while (!bluetooth.isEnvioFinalizado()) {
        }

        if (!bluetooth.isEnvioExitoso()) {
            resultado = "ERROR: reinicie el robot y vuelva a intentarlo";
        } else if(esperarRespuesta) {

            // Polls every 100 ms, at most 30 times (about 3 seconds), until the helper records a
            // reply.
            int cont = 0;
            while (bluetooth.getMsgRcvd() == "" && cont < 30) {
                try {
                    Thread.sleep(100);
                    cont++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The reply must be exactly "CMD_EXECUTED\n". A timeout or any other text gives the
            // error.
            if(!bluetooth.getMsgRcvd().equals(ROBOTITO_OK + "\n")){
                resultado = "ERROR: reinicie el robot y vuelva a intentarlo";
            }

        }

        // Clears the helper's shared state for the next command. Left set, the next send-wait
        // would pass at once, and the old reply could be read as the new one.
        bluetooth.setEnvioExitoso(false);
        bluetooth.setEnvioFinalizado(false);
        bluetooth.setMsgRcvd("");

        return resultado;
    }
}
