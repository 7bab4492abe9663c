/*
 * Drop-target listener that wraps each drop in a TransferSupport for its component and hands it to
 * the window's shared transfer handler.
 */
package com.norsarix.securesend.ui;

import java.awt.Component;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;

import javax.swing.TransferHandler;

final class FileDropHandler extends DropTargetAdapter {
    private MainFrame window;
    private Component component;

    FileDropHandler(MainFrame w, Component c) {
        super();
        window = w;
        component = c;
    }

    @Override
    public final void drop(DropTargetDropEvent e) {
        TransferHandler.TransferSupport support = new TransferHandler.TransferSupport(component, e.getTransferable());
        // The drop is accepted as a copy before importing, and dropComplete then reports whether
        // importData succeeded.
        e.acceptDrop(DnDConstants.ACTION_COPY);
        e.dropComplete(window.transferHandler.importData(support));
    }
}
