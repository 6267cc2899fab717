package com.cymelia.fondamentali.finestre;

import com.cymelia.fondamentali.TaskAnnullabile;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Base window of every screen of the program: it carries the program's icon and a loading state.
 * <p>
 * setInCaricamento covers the window with a layer that blocks mouse and keyboard and shows a
 * message, a progress bar and, while the task is cancellable, a cancel button that calls
 * annullaTask; sblocca removes it. The loading methods may be called from any thread: the work is
 * passed to the event thread.
 */
public class TrenoFrame extends JFrame implements TaskAnnullabile {

    private final PannelloCaricamento pannelloCaricamento = new PannelloCaricamento();

    public TrenoFrame() {
        super();
        // TrenoMain.trenoNaming must be set before any window is built.
        setIconImage(TrenoMain.trenoNaming.getWindowIcon());
        // As the glass pane, the loading layer covers the content and the menu bar when shown, and
        // takes their input.
        setGlassPane(pannelloCaricamento);
    }

    /**
     * Blocks the window and shows the message. The progress starts at 0 of 100, determinate and
     * cancellable; the caller changes that with the other loading methods.
     */
    public void setInCaricamento(String messaggio) {
        // All steps run in one task on the event thread, so the layer never shows with an earlier
        // message or progress.
        eseguiSuEDT(() -> {
            pannelloCaricamento.etichetta.setText(messaggio);
            pannelloCaricamento.barra.setIndeterminate(false);
            pannelloCaricamento.barra.setMaximum(100);
            pannelloCaricamento.barra.setValue(0);
            pannelloCaricamento.annulla.setVisible(true);
            pannelloCaricamento.setVisible(true);
            // Takes the focus so key presses reach the layer's empty listener and not the field
            // underneath.
            pannelloCaricamento.requestFocusInWindow();
        });
    }

    /** Removes the loading layer and gives the window back to the user. */
    public void sblocca() {
        eseguiSuEDT(() -> pannelloCaricamento.setVisible(false));
    }

    public void setMessaggio(String messaggio) {
        eseguiSuEDT(() -> pannelloCaricamento.etichetta.setText(messaggio));
    }

    public void setIndeterminate(boolean indeterminate) {
        eseguiSuEDT(() -> pannelloCaricamento.barra.setIndeterminate(indeterminate));
    }

    /** Whether the loading layer offers the cancel button. */
    public void setAnnullabile(boolean annullabile) {
        eseguiSuEDT(() -> pannelloCaricamento.annulla.setVisible(annullabile));
    }

    public void setProgresso(int progresso) {
        // The bar's model clamps values outside 0 to the maximum.
        eseguiSuEDT(() -> pannelloCaricamento.barra.setValue(progresso));
    }

    public void setProgressoMassimo(int massimo) {
        // Set the maximum before the progress: a value set first is clamped to the old maximum of
        // 100.
        eseguiSuEDT(() -> pannelloCaricamento.barra.setMaximum(massimo));
    }

    /**
     * Called by the cancel button of the loading layer. Windows whose tasks can be cancelled
     * override it; here it does nothing.
     */
    @Override
    public void annullaTask() {
    }

    /**
     * The part of closing common to every window, called by the windows' close() before they save
     * their settings and dispose: it removes the loading layer.
     */
    protected void closeTrenoFrame() {
        // Only removes the layer; saving settings and disposing are left to each window's close().
        sblocca();
    }

    /**
     * Enables the save button when the common data, the infrastructure or the timetable of the
     * timetable interface hold changes.
     */
    protected void aggiornaBottoneSalva(InterfacciaOrario interfacciaOrario, JButton bottoneSalva) {
        // With no interface or no button, the button is left as it was.
        if (interfacciaOrario == null || bottoneSalva == null) {
            return;
        }
        // Any one of the three kinds of change enables saving; the button is disabled only when
        // none is pending.
        bottoneSalva.setEnabled(interfacciaOrario.isDatiComuniModificati() || interfacciaOrario.isInfrastrutturaModificata() || interfacciaOrario.isOrarioModificato());
    }

    /**
     * Grows the window to its preferred size, without shrinking it, and keeps it within the
     * usable area of its screen.
     */
    public void smartPack() {
        Dimension preferita = getPreferredSize();
        // Never smaller than now: a 900x600 window that prefers 800x700 becomes 900x700.
        int larghezza = Math.max(getWidth(), preferita.width);
        int altezza = Math.max(getHeight(), preferita.height);
        GraphicsConfiguration gc = getGraphicsConfiguration();
        // Without a configuration, no screen limit is applied.
        if (gc != null) {
            Rectangle schermo = gc.getBounds();
            // Screen insets leave out taskbars: a 1080-pixel-high screen with a 40-pixel bar
            // allows at most 1040.
            Insets bordi = Toolkit.getDefaultToolkit().getScreenInsets(gc);
            larghezza = Math.min(larghezza, schermo.width - bordi.left - bordi.right);
            altezza = Math.min(altezza, schermo.height - bordi.top - bordi.bottom);
        }
        // Only the size changes; the window keeps its location.
        setSize(larghezza, altezza);
        validate();
    }

    private static void eseguiSuEDT(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            // Calls posted from one thread run in the order they were made, so a later sblocca
            // follows an earlier setInCaricamento.
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Glass pane shown while the window is loading: it darkens the window, swallows mouse and key
     * events and holds the message, the progress bar and the cancel button.
     */
    private class PannelloCaricamento extends JPanel {

        final JLabel etichetta = new JLabel();
        final JProgressBar barra = new JProgressBar();
        /**
         * The cancel label comes from the look and feel's own texts.
         */
        final JButton annulla = new JButton(UIManager.getString("OptionPane.cancelButtonText"));

        PannelloCaricamento() {
            super(new GridBagLayout());
            setOpaque(false);
            JPanel riquadro = new JPanel();
            riquadro.setLayout(new BoxLayout(riquadro, BoxLayout.Y_AXIS));
            riquadro.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(12, 16, 12, 16)));
            etichetta.setAlignmentX(JComponent.CENTER_ALIGNMENT);
            barra.setAlignmentX(JComponent.CENTER_ALIGNMENT);
            barra.setPreferredSize(new Dimension(260, barra.getPreferredSize().height));
            annulla.setAlignmentX(JComponent.CENTER_ALIGNMENT);
            // Runs on the event thread; if annullaTask blocks, the window stops repainting until
            // it returns.
            annulla.addActionListener(e -> annullaTask());
            riquadro.add(etichetta);
            riquadro.add(javax.swing.Box.createVerticalStrut(8));
            riquadro.add(barra);
            riquadro.add(javax.swing.Box.createVerticalStrut(8));
            riquadro.add(annulla);
            add(riquadro);
            // Empty listeners make this panel take the mouse events, so clicks and moves never
            // reach the window beneath.
            addMouseListener(new MouseAdapter() {
            });
            addMouseMotionListener(new MouseAdapter() {
            });
            // Wheel events are taken the same way, so nothing underneath scrolls.
            addMouseWheelListener(e -> {
            });
            // Keys are only held here while the panel has the focus, which setInCaricamento
            // requests.
            addKeyListener(new KeyAdapter() {
            });
            // Tab and Shift-Tab stay here instead of moving the focus to the controls underneath.
            setFocusTraversalKeysEnabled(false);
            setFocusable(true);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Alpha 90 of 255 darkens the window by about a third; setOpaque(false) lets it show
            // through.
            g.setColor(new Color(0, 0, 0, 90));
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }
}
