/*
 * Moves keyboard focus to a component when it or an ancestor is made visible, as when its dialog
 * opens; removal and move events are ignored.
 */
package com.norsarix.securesend.ui;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Gives the field the focus when its dialog shows.
 */
public final class FocusOnShowListener implements AncestorListener {
    @Override
    public final void ancestorAdded(AncestorEvent e) {
        e.getComponent().requestFocusInWindow();
    }

    @Override
    public final void ancestorRemoved(AncestorEvent e) {
    }

    @Override
    public final void ancestorMoved(AncestorEvent e) {
    }
}
