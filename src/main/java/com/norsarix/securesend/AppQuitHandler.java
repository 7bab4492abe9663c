package com.norsarix.securesend;

import com.apple.eawt.AppEvent;

final class AppQuitHandler implements com.apple.eawt.QuitHandler {
    /**
     * Ends the JVM at once with status 0; qr is not used.
     */
    public final void handleQuitRequestWith(AppEvent.QuitEvent qe, com.apple.eawt.QuitResponse qr) {
        // qe is of type AppEvent.QuitEvent
        // qr is of type com.apple.eawt.QuitResponse
        System.exit(0);
    }
}
