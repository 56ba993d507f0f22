package com.google.blockly.android.webview.web;

import android.content.Context;

/**
 * The chrome client of the Blockly WebView; the platform's default behaviour is all the page needs.
 */
public class WebChromeClient extends android.webkit.WebChromeClient {

    public WebChromeClient(Context context) {
    }
}
