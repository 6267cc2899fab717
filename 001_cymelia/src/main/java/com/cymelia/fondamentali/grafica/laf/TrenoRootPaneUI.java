/*
 * Gives a decorated root pane the look and feel's frame border, both when the UI is installed and
 * whenever the window decoration style changes later, but only while the pane has no border of its
 * own.
 */
package com.cymelia.fondamentali.grafica.laf;

import java.beans.PropertyChangeEvent;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicRootPaneUI;

/**
 * Root pane UI of the program's look and feels: a window decorated by the look and feel gets the
 * "RootPane.frameBorder" border.
 */
public class TrenoRootPaneUI extends BasicRootPaneUI {

    public static ComponentUI createUI(JComponent c) {
        return new TrenoRootPaneUI();
    }

    @Override
    protected void installDefaults(JRootPane c) {
        super.installDefaults(c);
        impostaBordo(c);
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        super.propertyChange(e);
        if ("windowDecorationStyle".equals(e.getPropertyName()) && e.getSource() instanceof JRootPane) {
            impostaBordo((JRootPane) e.getSource());
        }
    }

    private static void impostaBordo(JRootPane c) {
        // A border is only ever added here, never removed, so turning decoration back to NONE
        // keeps the frame border already set.
        if (c.getWindowDecorationStyle() != JRootPane.NONE && c.getBorder() == null) {
            c.setBorder(UIManager.getBorder("RootPane.frameBorder"));
        }
    }
}
