/*
 * Sends open-file and open-URI events through the application object and waits until the decrypt
 * area shows what each one carried.
 */
package com.norsarix.securesend.ui;

import com.apple.eawt.Application;
import com.norsarix.securesend.Gui;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppEventsTest {
    @TempDir
    File folder;

    @Test
    void theOpenFilesAndOpenUriEventsOfTheApplicationReachTheDecryptTab() throws Exception {
        MainFrame window = Gui.start();
        Gui.onEdt(() -> {
            // Tab 1 is selected and the input cleared first, so the area holds only what the
            // events put there.
            MainFrame.tabbedPane.setSelectedIndex(1);
            window.clearInput();
            return null;
        });
        File file = new File(folder, "letter.securesend");
        Files.write(file.toPath(), List.of("<<SECURESEND_ENCRYPTED_DATA[txt]", "c2VjcmV0", "SECURESEND_ENCRYPTED_DATA[txt]"));
        Gui.later(() -> Application.getApplication().openFiles(List.of(file)));
        // The file's body between the markers arrives with its line ending; for the URI, only the
        // part between the scheme and the final slash arrives.
        Gui.waitFor(() -> "c2VjcmV0\n".equals(MainFrameTest.decryptArea(window).getText()));

        Gui.later(() -> Application.getApplication().openURI(URI.create("securesend://Zm9vYmFy/")));
        Gui.waitFor(() -> "Zm9vYmFy".equals(MainFrameTest.decryptArea(window).getText()));
    }
}
