/*
 * A log window that gathers text messages, can copy them to a file, and shows them in a read-only
 * text area. Producers call addEvent or clear, which work under the lock on messaggi and set the
 * changed flag. A RefreshTimer thread checks that flag every 10 ms, takes a copy of the list and
 * hands the joined text to the event thread. The frame is built hidden and becomes visible with
 * the first message or clear. close stops the timer, closes the file and saves the frame's
 * settings through SalvataggiFrame.
 */
package com.cymelia.fondamentali;

import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

public class ParserLog extends TrenoFrame implements AcceleratedWindow {

    /*
     * NOTA! è stata scelta una soluzione che permette la inizializzazione della
     * frame (fatta da esterno) quando essa è invisibile e che la rende visibile
     * quando arriva il primo messaggio. Questo perchè da inizializzatore non
     * posso sapere quanti messaggi arriveranno o se arriveranno messaggi.
     */
    private ResourceBundle testi;

    /**
     * Set by setVisible(true), so later messages do not show the frame again.
     */
    private boolean visibileGiaSettato = false;

    /**
     * Null when no file was given, when opening it failed, or after it was closed.
     */
    private PrintStream out;

    /**
     * Set by close; on its next tick the refresh task sees it and cancels its timer.
     */
    private boolean interrupted = false;

    /**
     * Shared by producer threads and the refresh thread, and always accessed while holding its own
     * lock.
     */
    private final LinkedList<String> messaggi = new LinkedList<>();
    /**
     * With a cap of 3, messages 1 to 3 are stored, the 4th adds one notice line, and from then on
     * the size is 4, so later messages are dropped until clear.
     */
    private int maxNumeroMessaggi = 10000;

    /**
     * Producers set it while holding the lock on messaggi. The timer clears it before copying the
     * list, so a message that arrives during the copy causes one more refresh.
     */
    private boolean changed = false;

    /**
     * No log file, so messages only go to the window.
     */
    public ParserLog() {
        this(null);
    }

    public ParserLog(String nomeFile) {
        initComponents();

        try {
            testi = ResourceBundle.getBundle(
                    "com.cymelia.fondamentali.testi", TrenoMain.lingua);

            // The whole program exits when the text bundle is missing or does not match the
            // running version.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        if (nomeFile != null) {
            try {
                // Autoflush is on, so each println reaches the file at once; if opening fails,
                // logging goes on in the window only.
                out = new PrintStream(new BufferedOutputStream(
                        new FileOutputStream(nomeFile)), true);
            } catch (Exception ex) {
                out = null;
            }
        }

        jButtonCopiaSuClipboard.setText(testi.getString("ParserLog.copiaSuClipboard"));

        // Saved settings are loaded before the refresh timer starts.
        caricaDati();

        new RefreshTimer().avvia();
    }

    /**
     * Applies only to later addEvent calls; if it is set below the current size, no branch adds
     * anything, so new messages are dropped.
     */
    public void setMaxNumeroMessaggi(int maxNumeroMessaggi) {
        this.maxNumeroMessaggi = maxNumeroMessaggi;
    }

    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        jTextArea1 = new JTextArea();
        jButtonCopiaSuClipboard = new JButton();

        // Closing the window goes through close, so the timer, the file and the saved settings are
        // all handled.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jTextArea1.setEditable(false);
        jTextArea1.setColumns(20);
        jTextArea1.setRows(5);
        jScrollPane1.setViewportView(jTextArea1);

        jButtonCopiaSuClipboard.setText("jButton1");
        jButtonCopiaSuClipboard.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCopiaSuClipboardActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 680, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                .addComponent(jButtonCopiaSuClipboard)
                .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );

        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 299, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonCopiaSuClipboard)
                .addContainerGap())
        );

        pack();
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        close();
    }

    private void jButtonCopiaSuClipboardActionPerformed(java.awt.event.ActionEvent evt) {
        // Locks the same monitor as the refresh task's setText, so the copied text is never a
        // half-updated area.
        synchronized (jTextArea1) {
            StringSelection stringSelection = new StringSelection(jTextArea1.getText());
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(stringSelection, null);
        }
    }

    public void print() {

    }

    public void save() {

    }

    @Override
    public void dispose() {
        // Marks the frame as closed, so addEvent and clear return without doing anything.
        chiuso = true;
        super.dispose();
    }

    /**
     * Releases the frame first, then the file, then stops the refresh timer and saves the
     * settings.
     */
    public void close() {
        super.closeTrenoFrame();

        dispose();

        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
            }
            out = null;
        }

        interrupted = true;

        salvaDati();
    }

    public void clear() {
        if (chiuso) {
            return;
        }

        // Like addEvent, this shows the still hidden frame on first use.
        if (!visibileGiaSettato) {
            setVisible(true);
        }

        synchronized (messaggi) {
            messaggi.clear();
            changed = true;
        }
    }

    public void addEvent(String text) {
        addEvent(text, false);
    }

    public void addEvent(String text, boolean scrollToEnd) {
        if (chiuso) {
            return;
        }

        if (!visibileGiaSettato) {
            setVisible(true);
        }

        // Every message is written to the file before the cap check, so the file can hold more
        // lines than the window. If printing throws, the file is closed and dropped.
        if (out != null) {
            try {
                out.println(text);
            } catch (Exception ex) {
                out.close();
                out = null;
            }
        }

        synchronized (messaggi) {
            if (messaggi.size() < maxNumeroMessaggi) {
                messaggi.addLast(text);
                changed = true;
            } else if (messaggi.size() == maxNumeroMessaggi) {
                messaggi.addLast("The maximum number of loggable messages has been reached!");
                changed = true;
            }
        }
    }

    /**
     * Adds the localised end message, then closes the file. The window stays open and still takes
     * messages.
     */
    public void finish() {
        addEvent(testi.getString("ParserLog.finito"));

        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
            }
            out = null;
        }
    }

    /**
     * Hiding the frame counts as closing it, so messages are ignored until it is shown again.
     */
    public void setVisible(boolean b) {
        if (b) {
            visibileGiaSettato = true;
            chiuso = false;
        } else {
            chiuso = true;
        }

        super.setVisible(b);
    }

    private JButton jButtonCopiaSuClipboard;
    private JScrollPane jScrollPane1;
    private JTextArea jTextArea1;

    private static final String nomeModulo = "ParserLog";

    private boolean chiuso = false;

    /**
     * Runs on its own Timer thread, separate from Swing. avvia runs it at once and then every 10
     * ms.
     */
    class RefreshTimer extends TimerTask {

        Toolkit toolkit;
        Timer timer;

        public RefreshTimer() {
            super();
            toolkit = Toolkit.getDefaultToolkit();
            timer = new Timer();
        }

        private void avvia() {
            timer.schedule(this, 0, 10);
        }

        public void run() {
            // Cancelling the timer ends its thread once close has been called.
            if (!interrupted) {
                if (!changed) {
                    return;
                }

                changed = false;

                LinkedList<String> temp;

                synchronized (messaggi) {
                    // Copying the list lets the text be built without holding the lock that
                    // producers need.
                    temp = new LinkedList<>(messaggi);
                }

                Iterator it = temp.iterator();
                StringBuilder sb = new StringBuilder();

                // Joins the messages with newlines but adds none after the last one.
                while (it.hasNext()) {
                    sb.append((String) it.next());
                    if (it.hasNext()) {
                        sb.append("\n");
                    }
                }

                // The text area is changed on the event thread, not on this timer thread.
                SwingUtilities.invokeLater(() -> {
                    synchronized (jTextArea1) {
                        // The selection is reset before replacing the text, so an old selection
                        // range cannot point past the end of the new, possibly shorter text.
                        jTextArea1.setSelectionStart(0);
                        jTextArea1.setSelectionEnd(0);
                        jTextArea1.setText(sb.toString());
                    }

                    jTextArea1.repaint();
                });
            } else {
                timer.cancel();
            }
        }
    }

    private void salvaDati() {
        // Uses the map that caricaDati created under this module's name when the frame was built.
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);

        SalvataggiFrame.salva(this, valoriSalvati);
    }

    private void caricaDati() {
        // On first use, an empty settings map is created under this module's name.
        if (TrenoMain.defaultData.salvataggi.get(nomeModulo) == null) {
            TrenoMain.defaultData.salvataggi.put(nomeModulo, new HashMap<>());
        }

        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);

        SalvataggiFrame.carica(this, valoriSalvati);
    }
}
