/*
 * Checks that logAndStart results in a notification line with the message in a log file in the
 * temporary folder.
 */
package com.norsarix.securesend;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SecureSendTest {
    @Test
    void logAndStartRunsTheNotifierHelperWithTheMessage() {
        Path log = Path.of(System.getenv().getOrDefault("TMPDIR", "/tmp"), "securesend-notifications.log");
        // nanoTime makes the message unique, so an older log line cannot pass the check.
        String message = "Notified " + System.nanoTime();
        SecureSend.logAndStart(message);
        Gui.waitFor(() -> Files.exists(log) && Files.readString(log).contains("[notification] SecureSend: " + message));
    }
}
