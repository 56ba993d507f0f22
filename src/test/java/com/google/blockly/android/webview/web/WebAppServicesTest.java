/*
 * Checks WebAppServices' calls that don't use Bluetooth: saving and reopening a program, the
 * stored language, string resources and leaving the screen. open destroys any earlier screen
 * before it starts a new one with the given program name, so only one activity and one UDP
 * listener live at a time. call runs a page call on a bridge thread, as the WebView would.
 */
package com.google.blockly.android.webview.web;

import static com.google.blockly.android.webview.stubs.Start.onBridge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.blockly.android.webview.activities.ProgrammingActivity;
import com.google.blockly.android.webview.stubs.Start;
import com.google.blockly.android.webview.storage.StorageAccess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class WebAppServicesTest {

    private ActivityController<ProgrammingActivity> screen;

    private WebAppInterface open(String programName) {
        if (screen != null) screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(ProgrammingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProgrammingActivity.class)
                        .putExtra(ProgrammingActivity.EXTRA_NOMBRE_PROGRAMA, programName)).setup();
        return (WebAppInterface) shadowOf(Start.webView(screen.get())).getJavascriptInterface(ProgrammingActivity.NOMBRE_INTERFAZ);
    }

    private <T> T call(Callable<T> call) throws Exception {
        return onBridge(screen.get(), call, true);
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
    }

    @Test
    public void savesAProgramThatOpensAgainFromTheStart() throws Exception {
        WebAppInterface page = open(null);

        // Saved under the file name with .txt in the folder vplPrograms, but reopened by the bare
        // name; a toast confirms the save.
        assertTrue(call(() -> page.guardarPrograma("cuadrado.txt", "[\"AVANZAR*10\"]")));
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "vplPrograms/cuadrado.txt").exists());
        assertEquals("Se ha guardado el programa", ShadowToast.getTextOfLatestToast());
        assertEquals("[\"AVANZAR*10\"]", open("cuadrado").obtenerPrograma());
    }

    @Test
    public void givesTheStoredLanguageAndTheStringResources() throws Exception {
        WebAppInterface page = open(null);
        // With no language stored, the answer is an empty string.
        assertEquals("", call(page::obtenerLenguaje));
        new StorageAccess(RuntimeEnvironment.getApplication()).writeLanguage("en");

        assertEquals("en", call(page::obtenerLenguaje));
        // Resolves a string resource by its name; an unknown name gives null instead of throwing.
        assertEquals("No se encontraron robots", call(() -> page.obtenerString("msg_error_no_dispositivos")));
        assertNull(call(() -> page.obtenerString("no_existe")));
    }

    @Test
    public void leavesTheScreen() throws Exception {
        WebAppInterface page = open(null);

        call(() -> { page.finalizarActividad(); return null; });
        assertTrue(screen.get().isFinishing());
    }
}
