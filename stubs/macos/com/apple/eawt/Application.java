// Stand-in for the macOS application hooks (not the host's own class): it keeps the handlers that
// the program registers, and its open/quit methods deliver the host's events to them.
package com.apple.eawt;

import java.io.File;
import java.net.URI;
import java.util.List;

public class Application {
    private static final Application application = new Application();

    private OpenFilesHandler openFilesHandler;
    private QuitHandler quitHandler;
    private OpenURIHandler openURIHandler;

    public static Application getApplication() {
        return application;
    }

    public void setOpenFileHandler(OpenFilesHandler handler) {
        openFilesHandler = handler;
    }

    public void setQuitHandler(QuitHandler handler) {
        quitHandler = handler;
    }

    public void setOpenURIHandler(OpenURIHandler handler) {
        openURIHandler = handler;
    }

    /** Delivers an open-files event, as the host does when files are opened with the program. */
    public void openFiles(List<File> files) {
        openFilesHandler.openFiles(new AppEvent.OpenFilesEvent(files));
    }

    /** Delivers an open-URI event, as the host does for a link to the program's scheme. */
    public void openURI(URI uri) {
        openURIHandler.openURI(new AppEvent.OpenURIEvent(uri));
    }

    /** Delivers a quit request, as the host does from its Quit menu. */
    public void quit() {
        quitHandler.handleQuitRequestWith(new AppEvent.QuitEvent(), new QuitResponse());
    }
}
