/*
 * A modal dialog for choosing a font family, a size from a fixed list and a plain, bold or italic
 * style, with a live preview in a text field. The (Frame, Font) constructor fills the family list
 * from the local graphics environment and preselects the family, size and style of the given font.
 * It also loads the localized texts and the values stored for the dialog. Each change to a list or
 * radio button updates selFontName or selFontSize and calls cambiaAnteprima, which rebuilds
 * fontSelezionato and applies it to the preview. OK leaves fontSelezionato as the last preview,
 * while cancelling or closing sets it to null; all three paths end in chiudi.
 */
package com.cymelia.fondamentali;

import com.cymelia.main.TrenoMain;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Finestrella per la selezione dei caratteri
 */
public class FontChooser extends JDialog {

    /** Creates new form FontChooser */
    public FontChooser(Frame parent, boolean modal) {
        // This constructor never fills the lists, so both selections are empty here: selFontName
        // becomes null and selFontSize keeps its default of 0.
        super(parent, modal);
        initComponents();
        // Read after initComponents because the lists only exist once it has run.
        selFontName = jListFontNames.getSelectedValue();
        if (jListFontSizes.getSelectedValue() != null) {
            selFontSize = Integer.parseInt(jListFontSizes.getSelectedValue());
        }
    }

    /**
     * The caller shows the dialog and reads fontSelezionato afterwards; the dialog is always
     * modal, so that read happens only once the dialog has closed.
     */
    public FontChooser(Frame frame, Font f) {
        super(frame, true);
        // Cleared before initComponents so no value is left over before the first preview.
        fontSelezionato = null;

        initComponents();


        // salvataggio e recupero dati
        if (TrenoMain.defaultData.salvataggi.get("FontChooser") == null) {
            // The map under "FontChooser" is created on first use, so that both
            // SalvataggiFrame.carica here and SalvataggiFrame.salva in chiudi receive a map
            // instead of null.
            TrenoMain.defaultData.salvataggi.put("FontChooser", new HashMap<String, Object>());
        }
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("FontChooser");
        SalvataggiFrame.carica(this, valoriSalvati);

        // lingua
        try {
            // If the text bundle is missing or its version differs from the program's, the whole
            // application exits silently with status 0.
            testi = ResourceBundle.getBundle("com.cymelia.fondamentali.testi", TrenoMain.lingua);
            // esce se la versione dei testi non coincide con quella del programma
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String fontNames[] = ge.getAvailableFontFamilyNames();
        // Sizes go up in steps of 1 up to 16, then in steps of 2 up to 30, then in steps of 4 up
        // to 50; the list holds them as strings and the listeners parse them back to int.
        String fontSizes[] = {"8", "9", "10", "11", "12", "13", "14", "15", "16", "18", "20", "22", "24", "26", "28", "30", "34", "38", "42", "46", "50"};
        jListFontNames.setListData(fontNames);
        jListFontSizes.setListData(fontSizes);

        setTitle(testi.getString("FontChooser.titolo"));
        jRadioButtonPlain.setText(testi.getString("FontChooser.normale"));
        jRadioButtonBold.setText(testi.getString("FontChooser.grassetto"));
        jRadioButtonItalic.setText(testi.getString("FontChooser.corsivo"));

        jButtonOK.setText(testi.getString("Generic.OK"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));

        // The style is matched exactly, so a font that is both bold and italic matches neither
        // test and the plain button, selected in initComponents, stays selected.
        if (f.getStyle() == Font.BOLD) {
            jRadioButtonBold.setSelected(true);
        }
        if (f.getStyle() == Font.ITALIC) {
            jRadioButtonItalic.setSelected(true);
        }
        jListFontNames.setSelectedValue(f.getFamily(), true);
        // If the font's family is not among the installed families, the code falls back to Tahoma,
        // and after that to the first entry.
        if (jListFontNames.getSelectedIndex() == -1) {
            jListFontNames.setSelectedValue("Tahoma", true);
        }
        if (jListFontNames.getSelectedIndex() == -1 && jListFontNames.getComponentCount() > 0) {
            jListFontNames.setSelectedIndex(0);
        }
        jListFontSizes.setSelectedValue("" + f.getSize(), true);


        selFontName = jListFontNames.getSelectedValue();
        selFontSize = jListFontSizes.getSelectedValue() != null
                ? Integer.parseInt(jListFontSizes.getSelectedValue()) : f.getSize();
        // Builds the first preview from the final selections, so fontSelezionato is already set if
        // OK is pressed without any change.
        cambiaAnteprima();
    }
    // dati scaricati dalle caselle
    public Font fontSelezionato;

    /**
     * Builds the widgets, connects each listener to a handler method in this class and lays
     * everything out with GroupLayout; the texts set here are placeholders that the (Frame, Font)
     * constructor replaces with localized strings.
     */
    private void initComponents() {
        buttonGroup1 = new ButtonGroup();
        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        jListFontNames = new JList<String>();
        jScrollPane2 = new JScrollPane();
        jListFontSizes = new JList<String>();
        jPanel2 = new JPanel();
        jRadioButtonPlain = new JRadioButton();
        jRadioButtonBold = new JRadioButton();
        jRadioButtonItalic = new JRadioButton();
        jLabel1 = new JLabel();
        jTextProva = new JTextField();
        jButtonOK = new JButton();
        jButtonAnnulla = new JButton();

        // The dialog is disposed on close, but windowClosing first runs formWindowClosing, so
        // closing from the frame counts as cancelling.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanel1.setBorder(BorderFactory.createEtchedBorder());

        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());

        jListFontNames.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jListFontNames.addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent evt) {
                jListFontNamesValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(jListFontNames);

        jScrollPane2.setBorder(BorderFactory.createEtchedBorder());

        jListFontSizes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jListFontSizes.addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent evt) {
                jListFontSizesValueChanged(evt);
            }
        });
        jScrollPane2.setViewportView(jListFontSizes);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The family list and the size list sit side by side, with preferred widths of 228 and 187
        // pixels and a 6-pixel gap between them.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 228, GroupLayout.PREFERRED_SIZE)
                .addGap(6, 6, 6)
                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 187, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Both lists start at 115 pixels high and may grow up to Short.MAX_VALUE when the dialog
        // is resized.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 115, Short.MAX_VALUE)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 115, Short.MAX_VALUE))
                .addContainerGap())
        );

        jPanel2.setBorder(BorderFactory.createEtchedBorder());

        // The three radio buttons share one ButtonGroup, so only one is selected at a time, and
        // cambiaAnteprima can test them one after another.
        buttonGroup1.add(jRadioButtonPlain);
        // Plain is the default, which is why the constructor only selects bold or italic
        // explicitly.
        jRadioButtonPlain.setSelected(true);
        jRadioButtonPlain.setText("jRadioButton1");
        jRadioButtonPlain.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jRadioButtonPlainActionPerformed(evt);
            }
        });

        buttonGroup1.add(jRadioButtonBold);
        jRadioButtonBold.setText("jRadioButton2");
        jRadioButtonBold.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jRadioButtonBoldActionPerformed(evt);
            }
        });

        buttonGroup1.add(jRadioButtonItalic);
        jRadioButtonItalic.setText("jRadioButton3");
        jRadioButtonItalic.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jRadioButtonItalicActionPerformed(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jRadioButtonPlain)
                .addGap(18, 18, 18)
                .addComponent(jRadioButtonBold)
                .addGap(18, 18, 18)
                .addComponent(jRadioButtonItalic)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioButtonPlain)
                    .addComponent(jRadioButtonBold)
                    .addComponent(jRadioButtonItalic))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jLabel1.setText("Preview");

        jTextProva.setHorizontalAlignment(JTextField.CENTER);
        // Preview sample text; only its font changes, through cambiaAnteprima.
        jTextProva.setText("Treno");
        jTextProva.setBorder(BorderFactory.createEtchedBorder());

        jButtonOK.setText("jButton1");
        jButtonOK.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("jButton2");
        jButtonAnnulla.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        // The content pane stacks, from top to bottom: the list panel, the style panel, the label,
        // the preview field (fixed at 38 pixels high) and a row with OK on the left and cancel on
        // the right.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel1)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonOK)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonAnnulla))
                    .addComponent(jTextProva))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTextProva, GroupLayout.PREFERRED_SIZE, 38, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonAnnulla))
                .addContainerGap())
        );

        // pack sizes the dialog from the preferred sizes above; the size of the (Frame, Font)
        // constructor's window may still change through SalvataggiFrame.carica afterwards.
        pack();
    }

    private void jListFontNamesValueChanged(ListSelectionEvent evt) {
        // Stores the family name for cambiaAnteprima, which combines it with the current size and
        // the selected style.
        selFontName = jListFontNames.getSelectedValue().toString();
        cambiaAnteprima();
    }

    private void jListFontSizesValueChanged(ListSelectionEvent evt) {
        // The list entries are decimal strings, so parsing turns "14" into 14 for the Font
        // constructor.
        selFontSize = Integer.parseInt(jListFontSizes.getSelectedValue().toString());
        cambiaAnteprima();
    }

    /**
     * The three style handlers only rebuild the preview, because cambiaAnteprima reads the style
     * straight from the radio buttons.
     */
    private void jRadioButtonPlainActionPerformed(ActionEvent evt) {
        cambiaAnteprima();
    }

    private void jRadioButtonBoldActionPerformed(ActionEvent evt) {
        cambiaAnteprima();
    }

    private void jRadioButtonItalicActionPerformed(ActionEvent evt) {
        cambiaAnteprima();
    }
    /**
     * fontSelezionato is left as the last preview built by cambiaAnteprima, and that is the value
     * the caller receives.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        // chiude assegnando i dati
        chiudi();
    }

    private void jButtonAnnullaActionPerformed(ActionEvent evt) {
        // chiude senza assegnare i dati
        fontSelezionato = null;
        chiudi();
    }
    private void formWindowClosing(WindowEvent evt) {
        // chiude senza assegnare i dati
        fontSelezionato = null;
        chiudi();
    }

    /**
     * Every way of closing passes through here, so the stored values are written back into the
     * "FontChooser" map each time the dialog closes.
     */
    private void chiudi() {
        // salvataggio e recupero dati
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("FontChooser");
        SalvataggiFrame.salva(this, valoriSalvati);

        // After hiding and disposing, a modal setVisible call in the caller returns, and the
        // caller can then read fontSelezionato.
        setVisible(false);
        dispose();
    }
    private void cambiaAnteprima() {
        // ricordare che lo usa fin dall'inizio anche se non lo definisce fin dall'inizio e quindi
        // può gestire una confusione nei dati
        try {
            // Starts from plain; bold or italic replaces it, and the radio group allows at most
            // one of them.
            int stile = Font.PLAIN;
            if (jRadioButtonBold.isSelected()) {
                stile = Font.BOLD;
            }
            if (jRadioButtonItalic.isSelected()) {
                stile = Font.ITALIC;
            }
            // Rebuilt on every change, so fontSelezionato always matches what the preview field
            // shows.
            fontSelezionato = new Font(selFontName, stile, selFontSize);
            jTextProva.setFont(fontSelezionato);
        } catch (NumberFormatException e) {
            // ignoro
        }
    }
    /**
     * Current family chosen in the name list; null until a family is selected.
     */
    private String selFontName;
    /**
     * Current point size; stays 0 until a size is parsed or taken from the initial font.
     */
    private int selFontSize;
    /**
     * Localized texts; set only by the (Frame, Font) constructor.
     */
    private ResourceBundle testi;
    // Variables declaration - do not modify
    private ButtonGroup buttonGroup1;
    private JButton jButtonAnnulla;
    public JButton jButtonOK;
    private JLabel jLabel1;
    private JList<String> jListFontNames;
    private JList<String> jListFontSizes;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JRadioButton jRadioButtonBold;
    private JRadioButton jRadioButtonItalic;
    private JRadioButton jRadioButtonPlain;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JTextField jTextProva;
    // End of variables declaration
}
