/*
 * Saves and restores a window's position, size and maximized state through a caller-owned map, and
 * adds keyboard shortcuts to the window. The map keys are posX, posY, Width, Height and
 * Massimizzato. salva writes them when a window closes. carica reads them when a window opens,
 * adds defaults for missing keys, and moves a saved position back onto a visible screen when
 * needed. Instances of the class are AWT key listeners that pass Ctrl key releases to the static
 * trenoBase.
 */
package com.cymelia.fondamentali;

import com.cymelia.base.TrenoBase;
import com.cymelia.main.TrenoMain;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class SalvataggiFrame implements AWTEventListener {

    /**
     * Extra pixel margin added below a saved position in the on-screen check in carica.
     */
    public final static int BAR_MIN_DISTANCE = 50;
    /**
     * Shared by every listener instance registered by carica; while it is null, eventDispatched
     * ignores all keys.
     */
    public static TrenoBase trenoBase = null;

    /**
     * A null map is skipped silently. Position is always stored; size is stored for dialogs and
     * for frames that are not maximized.
     */
    public static void salva(Window w, Map<String, Object> valoriSalvati) {
        if (valoriSalvati == null) {
            return;
        }
        valoriSalvati.put("posX", w.getLocation().x);
        valoriSalvati.put("posY", w.getLocation().y);
        if (w instanceof JDialog) {
            valoriSalvati.put("Width", w.getWidth());
            valoriSalvati.put("Height", w.getHeight());
        }
        if (w instanceof JFrame) {
            // While a frame is maximized, the last normal size stays in the map, so un-maximizing
            // after a restore gives back that size.
            if ((((JFrame) w).getExtendedState() & JFrame.MAXIMIZED_BOTH) == 0) {
                valoriSalvati.put("Width", w.getWidth());
                valoriSalvati.put("Height", w.getHeight());
            }
            valoriSalvati.put("Massimizzato", (((JFrame) w).getExtendedState() & JFrame.MAXIMIZED_BOTH) != 0);
        }
    }

    /**
     * Windows that are neither JFrame nor JDialog count as resizable.
     */
    private static boolean isResizable(Window w) {
        boolean isResizable = true;
        if (w instanceof JFrame) {
            JFrame f = (JFrame) w;
            isResizable = f.isResizable();
        } else if (w instanceof JDialog) {
            JDialog d = (JDialog) w;
            isResizable = d.isResizable();
        }
        return isResizable;
    }

    public static boolean carica(Window w, Map<String, Object> valoriSalvati) {
        return carica(w, valoriSalvati, true);
    }

    /**
     * Returns true only when the map already held Width, Height, posX and posY, so the saved
     * geometry was restored as is. The Width and Height values must be Integers, because they are
     * cast directly. The map is filled in place, but a null map is replaced by a local one that
     * the caller never sees.
     */
    public static boolean carica(final Window w, Map<String, Object> valoriSalvati, boolean acceleratori) {
        boolean invoca = false;
        w.setIconImage(TrenoMain.trenoNaming.getWindowIcon());
        w.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent evt) {
                w.setCursor(Cursor.getDefaultCursor());
            }
        });
        if (acceleratori) {
            // Registers a new toolkit-wide listener on every call with acceleratori true, so
            // several instances may see the same key event.
            w.getToolkit().addAWTEventListener(new SalvataggiFrame(), AWTEvent.KEY_EVENT_MASK);
        }
        if (valoriSalvati == null) {
            valoriSalvati = new HashMap<>();
        }
        if (valoriSalvati.get("Massimizzato") == null) {
            valoriSalvati.put("Massimizzato", false);
        }
        if (valoriSalvati.get("Width") == null) {
            valoriSalvati.put("Width", w.getWidth());
            invoca = true;
        }
        if (valoriSalvati.get("Height") == null) {
            valoriSalvati.put("Height", w.getHeight());
            invoca = true;
        }
        // Packing first makes the packed size the minimum size, so a later restore cannot shrink
        // the window below its layout.
        w.pack();
        w.setMinimumSize(w.getSize());
        if (w instanceof AcceleratedWindow) {
            final AcceleratedWindow aw = (AcceleratedWindow) w;
            Action saveAction;
            saveAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    aw.save();
                }
            };
            Action printAction;
            printAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    aw.print();
                }
            };
            Action closeAction;
            closeAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    aw.close();
                }
            };
            JComponent rp = null;
            if (w instanceof JFrame) {
                final JFrame f = (JFrame) w;
                rp = f.getRootPane();
            } else if (w instanceof JDialog) {
                final JDialog d = (JDialog) w;
                rp = d.getRootPane();
            }
            if (rp != null) {
                InputMap inputMap = rp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
                ActionMap actionMap = rp.getActionMap();
                if (inputMap != null && actionMap != null) {
                    // With onKeyRelease set to false, these bindings fire on key press.
                    // WHEN_IN_FOCUSED_WINDOW makes them work whichever child has focus.
                    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK, false), "saveRelease");
                    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK, false), "printRelease");
                    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK, false), "disposeRelease");
                    actionMap.put("saveRelease", saveAction);
                    actionMap.put("printRelease", printAction);
                    actionMap.put("disposeRelease", closeAction);
                }
            }
        }
        Point p = new Point();
        if (valoriSalvati.get("posX") != null && valoriSalvati.get("posY") != null) {
            // Parsing through toString accepts values stored as Integer or as String.
            p.x = Integer.parseInt(valoriSalvati.get("posX").toString());
            p.y = Integer.parseInt(valoriSalvati.get("posY").toString());
            // Let's compute visible screen bounds first
            GeneralPath virtualBounds = new GeneralPath();
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice[] gs = ge.getScreenDevices();
            for (int j = 0; j < gs.length; j++) {
                GraphicsDevice gd = gs[j];
                GraphicsConfiguration[] gc = gd.getConfigurations();
                for (int i = 0; i < gc.length; i++) {
                    virtualBounds.append(gc[i].getBounds(), false);
                }
            }
            if (w instanceof JFrame && (((JFrame) w).getExtendedState() & JFrame.MAXIMIZED_BOTH) != 0) {
                p.x += 8;
                p.y += 8;
            }
            // Taskbar height, taken as screen height minus usable height. Example: a 1080-pixel
            // screen with 1040 usable pixels gives 40.
            int systemBarHeight = Toolkit.getDefaultToolkit().getScreenSize().height - GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().height;
            // The point checked lies below the saved top edge by the bar height plus 50. With a
            // bar of 40 and y of 1000, it checks 1090, which is outside a 1080-tall screen, so the
            // window moves to the origin of the default screen.
            if (!virtualBounds.contains(p.x, p.y + systemBarHeight + BAR_MIN_DISTANCE)) {
                // Window is out of current screen bounds, let's retrieve main screen
                // and try to locate there...
                Rectangle r = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
                p.x = r.x;
                p.y = r.y;
            }
            // On Mac OS X the top 20 pixels are kept clear, so smaller y values are raised to 20.
            if (p.y < 20 && System.getProperty("os.name").equals("Mac OS X")) {
                p.y = 20;
            }
            w.setLocation(p);
        } else {
            // No saved position, so the window is placed at the middle of the default screen. The
            // deferred block below then packs and centers it again.
            invoca = true;
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice gd = ge.getDefaultScreenDevice();
            GraphicsConfiguration[] gc = gd.getConfigurations();
            for (int i = 0; i < gc.length; i++) {
                Rectangle r = gc[0].getBounds();
                w.setLocation(r.x + r.width / 2, r.y + r.height / 2);
                break;
            }
            w.pack();
            w.setMinimumSize(w.getSize());
            // Keeps both dimensions at least 1 pixel after packing.
            w.setSize(Math.max(1, w.getWidth()), Math.max(1, w.getHeight()));
        }
        if ((Boolean) valoriSalvati.get("Massimizzato")) {
            if (w instanceof JFrame) {
                ((JFrame) w).setExtendedState(((JFrame) w).getExtendedState() | JFrame.MAXIMIZED_BOTH);
            }
        } else if (isResizable(w)) {
            // Each dimension takes the larger of the saved and the current value. Example: saved
            // 800x600 and packed 900x500 give 900x600.
            w.setSize(Math.max(((Integer) valoriSalvati.get("Width")).intValue(), w.getWidth()), Math.max(((Integer) valoriSalvati.get("Height")).intValue(), w.getHeight()));
        }
        // The pack and centering are deferred to the event queue, so they run after the caller has
        // finished building the window's content.
        if (invoca) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    w.pack();
                    w.setLocationRelativeTo(null);
                    for (Window w : Window.getWindows()) {
                        w.repaint();
                    }
                }
            });
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    for (Window w : Window.getWindows()) {
                        w.repaint();
                    }
                }
            });
        }
        return !invoca;
    }

    @Override
    public void eventDispatched(AWTEvent e) {
        if (e instanceof KeyEvent) {
            KeyEvent key = (KeyEvent) e;
            // Only unconsumed Ctrl key releases that trenoBase reports as accelerated are handled.
            // Consuming the event stops the other registered instances from running the same
            // action again.
            if (!key.isConsumed() && key.getID() == KeyEvent.KEY_RELEASED && (key.getModifiers() & InputEvent.CTRL_MASK) != 0 && trenoBase != null && trenoBase.isAccelerato(key.getKeyCode())) {
                key.consume();
                trenoBase.eseguiAzione(key.getKeyCode());
            }
        }
    }
}
