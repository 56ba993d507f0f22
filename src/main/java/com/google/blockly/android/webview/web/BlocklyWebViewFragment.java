/*
 * Fragment whose entire view is a WebView built in onCreateView, with JavaScript enabled and the
 * package's WebChromeClient, loading the Blockly page from the app assets. mWebView is public but
 * null until onCreateView runs, so callers must wait for view creation before using it.
 */
package com.google.blockly.android.webview.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

/**
 * A {@link Fragment} containing a {@link WebView} that loads Blockly.
 */
public class BlocklyWebViewFragment extends Fragment {

    public WebView mWebView = null;

    public BlocklyWebViewFragment() {
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        mWebView = new WebView(inflater.getContext());
        mWebView.setWebChromeClient(new WebChromeClient(inflater.getContext()));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl("file:///android_asset/blockly/webview.html");

        return mWebView;
    }


}
