/*
 * Checks StorageAccess's program files: the list gives names without .txt in no set order, so it
 * is compared as a set.
 */
package com.google.blockly.android.webview.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class StorageAccessTest {

    @Test
    public void listsReadsAndDeletesPrograms() {
        StorageAccess storage = new StorageAccess(RuntimeEnvironment.getApplication());
        assertEquals(Collections.emptyList(), storage.getProgramsList());
        storage.writeProgram("cuadrado.txt", "AVANZAR\nGIRAR");
        storage.writeProgram("linea.txt", "AVANZAR");

        assertEquals(new HashSet<>(Arrays.asList("cuadrado", "linea")), new HashSet<>(storage.getProgramsList()));
        // Reading drops the line breaks, and a missing file reads as an empty string.
        assertEquals("AVANZARGIRAR", storage.readProgram("cuadrado.txt"));
        assertEquals("", storage.readProgram("ninguno.txt"));
        assertTrue(storage.deleteProgram("linea.txt"));
        // Deleting gives false once the file is gone.
        assertFalse(storage.deleteProgram("linea.txt"));
        assertEquals(Collections.singletonList("cuadrado"), storage.getProgramsList());
    }
}
