package com.norsarix.securesend.job;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.UIManager;

/**
 * A small window that tells the user what the job is waiting for. The message given to the
 * constructor is shown by the next createWindow.
 */
final class BusyIndicator {
    private static final String[] ICONS = { "OptionPane.errorIcon", "OptionPane.informationIcon",
        "OptionPane.warningIcon", "OptionPane.questionIcon" };

    private static String message;

    BusyIndicator(String message) {
        BusyIndicator.message = message;
    }

    /**
     * type is a JOptionPane message type and picks the window's icon.
     */
    static JWindow createWindow(Integer type) {
        JWindow window = new JWindow();
        JLabel label = new JLabel(message);
        if (type != null && type.intValue() >= 0 && type.intValue() < ICONS.length) {
            label.setIcon(UIManager.getIcon(ICONS[type.intValue()]));
        }
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(label, BorderLayout.CENTER);
        window.getContentPane().add(panel);
        window.pack();
        window.setLocationRelativeTo(null);
        window.setVisible(true);
        return window;
    }

    static void closeWindow(JWindow window) {
        if (window != null) {
            window.dispose();
        }
    }
}
