/*
 * Checks that a made-up key is refused: the check runs on its own thread, because its prompts
 * block, while this thread answers them.
 */
package com.norsarix.securesend.job;

import static com.norsarix.securesend.Gui.answer;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;

class LicenseCheckTest {
    @Test
    void anInventedKeyIsNotLicensed() throws Exception {
        // Stored credentials are cleared before and, through finally, after, so the result neither
        // depends on nor leaves a stored licence.
        CredentialStore.clearAllStored();
        FutureTask<Boolean> check = new FutureTask<>(() -> {
            new LicenseCheck();
            return LicenseCheck.isLicensed();
        });
        new Thread(check).start();
        answer("user@example.com", "Continue");
        answer("Q7RT-ZZ91-KX3M-4410", "Continue");
        try {
            assertFalse(check.get());
        } finally {
            CredentialStore.clearAllStored();
        }
    }
}
