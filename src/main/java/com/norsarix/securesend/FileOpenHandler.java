/*
 * Handles the macOS open-files event by passing only the first file in the event's list to the
 * main window's openFile.
 */
package com.norsarix.securesend;

import com.apple.eawt.AppEvent;

import java.io.File;

final class FileOpenHandler implements com.apple.eawt.OpenFilesHandler {
    public final void openFiles(AppEvent.OpenFilesEvent ofe) {
        // ofe is of type AppEvent.OpenFilesEvent
        File file = (File)(ofe.getFiles().get(0));
        SecureSend.getWindow().openFile(file);
    }
}
