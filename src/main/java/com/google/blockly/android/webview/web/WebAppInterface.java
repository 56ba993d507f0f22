/*
 * Declares the calls the Blockly page's JavaScript can make into the app. Each method carries
 * @JavascriptInterface, which a WebView requires before exposing it to page scripts. The calls
 * cover Bluetooth setup and device choice, robot commands, program saving and loading, and string
 * resource lookup, and WebAppServices implements them.
 */
package com.google.blockly.android.webview.web;

import android.webkit.JavascriptInterface;

public interface WebAppInterface {

    @JavascriptInterface
    void initBluetooth();

    @JavascriptInterface
    void finalizarActividad();

    @JavascriptInterface
    String mostrarDispositivos();

    @JavascriptInterface
    void elegirDispositivo(String dispositivo);

    @JavascriptInterface
    String calibrar(String color);

    @JavascriptInterface
    String escribirNvs(String modulo, String id, String valor);

    @JavascriptInterface
    String obtenerPrograma();

    @JavascriptInterface
    boolean guardarPrograma(String sFileName, String sBody);

    @JavascriptInterface
    String obtenerNombrePrograma();

    @JavascriptInterface
    String ejecutar();

    @JavascriptInterface
    String mandarCodigo(String[] arrayCodigos);

    @JavascriptInterface
    String obtenerString(String nombreString);

    @JavascriptInterface
    String obtenerLenguaje();

}
