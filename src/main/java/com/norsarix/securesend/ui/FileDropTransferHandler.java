/*
 * Transfer handler that accepts only file-list data and opens the first dropped file in the main
 * window.
 */
package com.norsarix.securesend.ui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.List;

import javax.swing.TransferHandler;

final class FileDropTransferHandler extends TransferHandler {
    private MainFrame window;

    FileDropTransferHandler(MainFrame w) {
        super();
        window = w;
    }

    @Override
    public final boolean canImport(TransferSupport support) {
        if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            return false;
        }
        return true;
    }

    @Override
    public final boolean importData(TransferSupport support) {
        // The check is repeated here because FileDropHandler calls importData directly without
        // asking canImport first.
        if (!canImport(support)) {
            return false;
        }
        Transferable transferable = support.getTransferable();
        try {
            List<File> files = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
            // Only the first file is opened when several are dropped; an empty list throws here
            // and is reported as a failed import, as is any other exception.
            File file = files.get(0);
            window.openFile(file);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
