/*
 * Modal dialog for editing HTML text. It opens from a byte array, returns the edited content
 * through getBytes, and offers an Edit menu of clipboard and bold, italic and underline actions.
 * Its geometry is kept in the shared salvataggi map under the key "SimpleRTFEdit":
 * SalvataggiFrame.carica restores it on construction and SalvataggiFrame.salva stores it on close.
 * Because the dialog implements AcceleratedWindow, carica also binds Ctrl+S, Ctrl+P and Ctrl+W to
 * its save, print and close methods. Menu titles come from the localized text bundle, and the
 * program exits if that bundle is missing or its version differs.
 */
package com.cymelia.fondamentali;

import com.cymelia.main.TrenoMain;

import java.awt.Insets;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.StyledEditorKit;

public final class SimpleHTMLEdit extends javax.swing.JDialog implements AcceleratedWindow {

    private ResourceBundle testi;
    private JEditorPane editPane;

    /**
     * Creates new form SimpleHTMLEdit
     */
    public SimpleHTMLEdit(java.awt.Frame parent, byte[] text) {
        // The true flag makes the dialog modal, so it blocks input to its parent until it is
        // disposed.
        super(parent, true);
        initComponents();
		// ***************************
        // VERIFICARE LA VERSIONE!!!!!
        // ***************************
        try {
            testi = ResourceBundle.getBundle("com.cymelia.fondamentali.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (java.util.MissingResourceException e) {
            System.exit(0);
        }

        // Creates the entry on first use so that formWindowClosing always finds a map to write
        // into.
        if (TrenoMain.defaultData.salvataggi.get("SimpleRTFEdit") == null) {
            TrenoMain.defaultData.salvataggi.put("SimpleRTFEdit", new HashMap<String, Object>());
        }
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("SimpleRTFEdit");
        // Runs while the content pane is still the 400x300 placeholder from initComponents, so the
        // packed minimum size comes from that layout, not from the editor.
        SalvataggiFrame.carica(this, valoriSalvati);

        setTitle(testi.getString("SimpleRTFEdit.titolo"));
        editPane = new JEditorPane("text/html", "");
        editPane.setMargin(new Insets(3, 5, 0, 0));
        JScrollPane scroller = new JScrollPane(editPane);
        setContentPane(scroller);
        // Replaces DO_NOTHING_ON_CLOSE from initComponents. The window listener added there still
        // runs on closing, so geometry is saved before the dialog is disposed.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setJMenuBar(makeMenus());
        // A null array leaves the pane empty. Read failures are ignored, which also leaves the
        // pane with its empty initial document.
        if (text != null) {
            try {
                ByteArrayInputStream is = new ByteArrayInputStream(text);
                // Reads into a new HTMLDocument, which is then installed as the document, so
                // anything already in the pane is replaced rather than added to.
                javax.swing.text.Document doc = new javax.swing.text.html.HTMLDocument();
                editPane.getEditorKit().read(is, doc, 0);
                is.close();
                editPane.setDocument(doc);
            } catch (IOException | javax.swing.text.BadLocationException e) {
            }
        }
    }

    /**
     * Builds keystrokes such as "ctrl X" from a letter, using the KeyStroke text syntax.
     */
    private static KeyStroke makeAccelerator(String description) {
        return KeyStroke.getKeyStroke("ctrl " + description);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
        );

        pack();
    }

/**
 * Writes the current geometry into the "SimpleRTFEdit" map and then disposes the dialog. It is
 * reached from the window-closing listener and from close.
 */
private void formWindowClosing(java.awt.event.WindowEvent evt) {
    Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("SimpleRTFEdit");
    SalvataggiFrame.salva(this, valoriSalvati);
    dispose();
}

    private JMenuBar makeMenus() {
        JMenuBar bar = new JMenuBar();

        JMenu editMenu = new JMenu(testi.getString("SimpleRTFEdit.modifica"));

        // get the "cut" action from the DefaultEditorKit
        // we can just add it directly to the menu
        Action cutAction = new DefaultEditorKit.CutAction();
        cutAction.putValue(Action.NAME, testi.getString("SimpleRTFEdit.taglia"));
        cutAction.putValue(Action.ACCELERATOR_KEY, makeAccelerator("X"));
        editMenu.add(cutAction);

        // same thing for copy
        Action copyAction = new DefaultEditorKit.CopyAction();
        copyAction.putValue(Action.NAME, testi.getString("SimpleRTFEdit.copia"));
        copyAction.putValue(Action.ACCELERATOR_KEY, makeAccelerator("C"));
        editMenu.add(copyAction);

        // same thing for paste
        Action pasteAction = new DefaultEditorKit.PasteAction();
        pasteAction.putValue(Action.NAME, testi.getString("SimpleRTFEdit.incolla"));
        pasteAction.putValue(Action.ACCELERATOR_KEY, makeAccelerator("V"));

        editMenu.add(pasteAction);

        editMenu.addSeparator();

        // for bold, italic, underlined, we need to get
        // the actions from the StyledEditorKit
        Action boldAction = new StyledEditorKit.BoldAction();
        boldAction.putValue(Action.NAME, testi.getString("SimpleRTFEdit.grossetto"));
        boldAction.putValue(Action.ACCELERATOR_KEY, makeAccelerator("B"));
        editMenu.add(boldAction);

        Action italicAction = new StyledEditorKit.ItalicAction();
        italicAction.putValue(Action.NAME, testi.getString("SimpleRTFEdit.corsivo"));
        italicAction.putValue(Action.ACCELERATOR_KEY, makeAccelerator("I"));
        editMenu.add(italicAction);

        Action underlineAction = new StyledEditorKit.UnderlineAction();
        underlineAction.putValue(Action.NAME, testi.getString("SimpleRTFEdit.sottolineato"));
        underlineAction.putValue(Action.ACCELERATOR_KEY, makeAccelerator("U"));
        editMenu.add(underlineAction);

        bar.add(editMenu);
        return bar;
    }

    /**
     * Returns null, not an empty array, when the document has no characters. Otherwise it
     * serializes the whole document as HTML through the pane's editor kit. A write error is
     * ignored, and whatever bytes were written by then are returned.
     */
    public byte[] getBytes() {
        javax.swing.text.Document doc = editPane.getDocument();
        if (doc.getLength() == 0) {
            return null;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            editPane.getEditorKit().write(os, doc, 0, doc.getLength());
            os.close();
        } catch (IOException | javax.swing.text.BadLocationException e) {
        }
        return os.toByteArray();
    }

    @Override
    public void print() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void save() {
    }

    @Override
    public void close() {
        // Saves the geometry through the same path as closing the window.
        formWindowClosing(null);
        dispose();
    }
}
