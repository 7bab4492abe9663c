// Stand-in for the macOS quit handler type (not the host's own class).
package com.apple.eawt;

public interface QuitHandler {
    void handleQuitRequestWith(AppEvent.QuitEvent event, QuitResponse response);
}
