/*
 * Checks that ProgrammingActivity loads the Blockly page and hands the page the program named in
 * the Intent, or nulls when there is no name. abrir runs the activity through its whole start-up,
 * takes its only fragment and returns the shadow of that fragment's WebView. The tests read the
 * loaded URL and the installed JavaScript interface from that shadow. tearDown runs the rest of
 * the lifecycle, so onDestroy closes the UDP listener's socket before the next test starts another
 * listener.
 */
package com.google.blockly.android.webview.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.blockly.android.webview.storage.StorageAccess;
import com.google.blockly.android.webview.web.BlocklyWebViewFragment;
import com.google.blockly.android.webview.web.WebAppInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ProgrammingActivityTest {

    private ActivityController<ProgrammingActivity> screen;

    private ShadowWebView abrir(Intent intent) {
        screen = Robolectric.buildActivity(ProgrammingActivity.class, intent).setup();
        BlocklyWebViewFragment fragment =
                (BlocklyWebViewFragment) screen.get().getSupportFragmentManager().getFragments().get(0);
        return shadowOf(fragment.mWebView);
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
    }

    @Test
    public void opensOnASavedProgram() throws Exception {
        // Saved as cuadrado.txt while the extra says cuadrado, because the activity adds .txt
        // itself.
        new StorageAccess(RuntimeEnvironment.getApplication()).writeProgram("cuadrado.txt", "[\"AVANZAR*10\"]");
        ShadowWebView webView = abrir(new Intent(RuntimeEnvironment.getApplication(), ProgrammingActivity.class)
                .putExtra(ProgrammingActivity.EXTRA_NOMBRE_PROGRAMA, "cuadrado"));

        assertEquals("file:///android_asset/blockly/webview.html", webView.getLastLoadedUrl());
        // The shadow WebView only records the URL, so the asset is opened directly; a first byte
        // above zero shows that it exists and is not empty.
        try (InputStream page = RuntimeEnvironment.getApplication().getAssets().open("blockly/webview.html")) {
            assertTrue(page.read() > 0);
        }
        WebAppInterface page = (WebAppInterface) webView.getJavascriptInterface(ProgrammingActivity.NOMBRE_INTERFAZ);
        assertEquals("[\"AVANZAR*10\"]", page.obtenerPrograma());
        assertEquals("cuadrado", page.obtenerNombrePrograma());
    }

    @Test
    public void opensANewProgramWithoutName() {
        WebAppInterface page = (WebAppInterface) abrir(new Intent(RuntimeEnvironment.getApplication(),
                ProgrammingActivity.class)).getJavascriptInterface(ProgrammingActivity.NOMBRE_INTERFAZ);
        assertNull(page.obtenerPrograma());
        assertNull(page.obtenerNombrePrograma());
    }
}
