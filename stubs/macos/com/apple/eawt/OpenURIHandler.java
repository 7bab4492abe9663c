// Stand-in for the macOS open-URI handler type (not the host's own class).
package com.apple.eawt;

public interface OpenURIHandler {
    void openURI(AppEvent.OpenURIEvent event);
}
