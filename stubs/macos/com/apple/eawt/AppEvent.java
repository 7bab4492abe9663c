// Stand-in for the macOS application events (not the host's own class).
package com.apple.eawt;

import java.io.File;
import java.net.URI;
import java.util.List;

/**
 * Apple's AppEvent extends java.util.EventObject; this one does not, so its events carry no
 * source.
 */
public class AppEvent {
    public static class OpenFilesEvent extends AppEvent {
        private final List<File> files;

        OpenFilesEvent(List<File> files) {
            this.files = files;
        }

        public List<File> getFiles() {
            return files;
        }
    }

    public static class OpenURIEvent extends AppEvent {
        private final URI uri;

        OpenURIEvent(URI uri) {
            this.uri = uri;
        }

        public URI getURI() {
            return uri;
        }
    }

    public static class QuitEvent extends AppEvent {
    }
}
