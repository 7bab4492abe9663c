// Stand-in for the macOS open-files handler type (not the host's own class).
package com.apple.eawt;

public interface OpenFilesHandler {
    void openFiles(AppEvent.OpenFilesEvent event);
}
