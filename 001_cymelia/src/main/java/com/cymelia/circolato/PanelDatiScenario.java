/*
 * Builds the Swing form that holds one scenario's settings for a scenario comparison: the
 * circulated period, a start time and duration, the weekdays, a label, a queue-cut value, a colour
 * and a list of train numbers. The period is entered in one of two modes, chosen by the use-file
 * checkbox. One mode uses two date pickers limited by a veto policy built from the scenario's
 * start and end dates. The other uses two integer fields plus a file chooser, and checkUsaFile
 * swaps which widgets are visible and enabled. The picker and field handlers keep the start of the
 * period no later than its end, and getGiornoCircolatoDa and getGiornoCircolatoA read whichever
 * pair the checkbox currently selects. The train list text becomes train numbers either by
 * splitting it directly or by matching it against an InterfacciaFile or the timetable's trains,
 * which needs the references set by the full constructor.
 */
package com.cymelia.circolato;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.michaelbaranov.microba.calendar.VetoPolicy;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.CustomVetoPolicy;
import com.cymelia.fondamentali.PannelloColore;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.filechooser.FileFilter;

/**
 * Fixed-width JPanel whose children are all created in initComponents and only given their
 * localised texts and date settings afterwards by the full constructor.
 */
public class PanelDatiScenario extends JPanel {

    /**
     * Localised strings for every label, checkbox text, dialog title and error message; it must
     * hold each PanelDatiScenario key used below, or ResourceBundle.getString throws
     * MissingResourceException.
     */
    private ResourceBundle testi;
    /**
     * Owning comparison window; it supplies the timetable interface and is the parent of the
     * number-format warning dialog.
     */
    private ConfrontoScenari confrontoScenari;
    /**
     * Supplies the scenario's start and end dates, which build the pickers' veto policy and act as
     * the origin for turning a picked date into a day index.
     */
    private TrenoBase trenoBase;
    /**
     * Timetable used to resolve the train list when the panel is not in file mode.
     */
    private InterfacciaOrario interfacciaOrario;
    
    /**
     * Last integers accepted from the two file-mode text fields, changed on focus loss or by
     * setGiornateCircolato and written back into a field whose text fails to parse. The getters
     * return them only while the use-file box is ticked. Both start at 0, matching the "0" the
     * constructor writes into the fields, so file mode begins with the range 0 to 0.
     */
    private int giornoDaFromFile = 0, giornoAFromFile = 0;

    /**
     * Public, like the weekday boxes, label field and queue-cut field, so code outside this class
     * can read them directly; inside this class they are only laid out, labelled, and enabled or
     * disabled.
     */
    public PannelloColore coloreScenario;
    private DatePicker datePickerCircolatoA;
    private DatePicker datePickerCircolatoDa;
    /**
     * The open button and file name field are enabled only in file mode by checkUsaFile; the name
     * field receives the path picked in the file dialog, and no method of this class reads it
     * back.
     */
    protected JButton jButtonApriCircolato;
    public JCheckBox jCheckDomenica;
    public JCheckBox jCheckGiovedi;
    public JCheckBox jCheckLunedi;
    public JCheckBox jCheckMartedi;
    public JCheckBox jCheckMercoledi;
    public JCheckBox jCheckSabato;
    private JCheckBox jCheckUsaFile;
    public JCheckBox jCheckVenerdi;
    private JLabel jLabelCircolato1;
    private JLabel jLabelCircolatoA1;
    private JLabel jLabelCircolatoDa1;
    private JLabel jLabelColore;
    private JLabel jLabelDurata;
    private JLabel jLabelEtichetta;
    private JLabel jLabelFasciaOraria;
    private JLabel jLabelGiorni;
    private JLabel jLabelOraInizio;
    private JLabel jLabelTaglioCode;
    private JLabel jLabelTreni;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanel7;
    private JScrollPane jScrollPane2;
    protected JTextField jTextDurata;
    public JTextField jTextEtichetta;
    private JTextField jTextFieldCircolatoA;
    private JTextField jTextFieldCircolatoDa;
    private JTextArea jTextListaTreni;
    protected PlaceHolderTextField jTextNomeFile;
    protected JTextField jTextOraInizio;
    public JTextField jTextTaglioCode;

    /**
     * Builds the widgets only: testi, trenoBase, confrontoScenari and interfacciaOrario stay null,
     * so opening the file dialog, showing the number warning, reading a date-mode day index or
     * resolving trains in timetable mode would throw NullPointerException. checkUsaFile is not
     * called here, so the date pickers and the number fields are both visible.
     */
    public PanelDatiScenario() {
        initComponents();
    }

    /**
     * The references are stored before initComponents and before the pickers are configured,
     * because the veto policy and the initial dates below read trenoBase.datiScenario.
     */
    public PanelDatiScenario(ResourceBundle testi, TrenoBase tb, ConfrontoScenari confrontoScenari, IDatiTipoCodice tipoCodice) {

        // Taken from the comparison first, so a null confrontoScenari fails here with
        // NullPointerException before any widget exists.
        interfacciaOrario = confrontoScenari.interfacciaOrario;
        this.testi = testi;
        this.trenoBase = tb;
        this.confrontoScenari = confrontoScenari;
        initComponents();

        // Both pickers show and parse dates as day/month/four-digit year. Hiding the none button
        // removes the picker's own way of clearing its date, which the ordering handlers and the
        // day-index getters call methods on.
        datePickerCircolatoDa.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        datePickerCircolatoDa.setShowNoneButton(false);
        datePickerCircolatoA.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        datePickerCircolatoA.setShowNoneButton(false);

        // One veto policy instance, built from the scenario's first and last dates, is shared by
        // both pickers; from then on setDate may throw PropertyVetoException, handled by the
        // blocks below and by setGiornateCircolato.
        VetoPolicy vp = new CustomVetoPolicy(trenoBase.datiScenario.dataInizio, trenoBase.datiScenario.dataFine);
        datePickerCircolatoDa.setVetoPolicy(vp);
        datePickerCircolatoA.setVetoPolicy(vp);

        // The start picker opens on the scenario's first date. The field gets "0" only if that
        // setDate is not vetoed; a veto is swallowed and leaves both the picker and the field as
        // initComponents left them.
        try {
            datePickerCircolatoDa.setDate(trenoBase.datiScenario.dataInizio);
            jTextFieldCircolatoDa.setText("0");
        } catch (PropertyVetoException e) {
        }
        // Same for the end: the picker opens on the scenario's last date, and its field shows "0"
        // like the stored giornoAFromFile, not the length of the scenario.
        try {
            datePickerCircolatoA.setDate(trenoBase.datiScenario.dataFine);
            jTextFieldCircolatoA.setText("0");
        } catch (PropertyVetoException e) {
        }

        // Replaces the placeholder texts written by initComponents with localised ones, widget by
        // widget.
        jCheckUsaFile.setText(testi.getString("PanelDatiScenario.daFile"));
        jButtonApriCircolato.setText(testi.getString("PanelDatiScenario.apri"));
        jTextNomeFile.setPlaceholder(testi.getString("PanelDatiScenario.file"));
        jLabelCircolato1.setText(testi.getString("PanelDatiScenario.periodoCircolato"));
        jLabelCircolatoDa1.setText(testi.getString("PanelDatiScenario.circolatoDa"));
        jLabelCircolatoA1.setText(testi.getString("PanelDatiScenario.circolatoA"));
        jLabelTaglioCode.setText(testi.getString("PanelDatiScenario.taglioCode"));
        jLabelEtichetta.setText(testi.getString("PanelDatiScenario.etichetta"));
        jTextEtichetta.setText("");
        jLabelFasciaOraria.setText(testi.getString("PanelDatiScenario.fasciaOraria"));
        jLabelOraInizio.setText(testi.getString("PanelDatiScenario.oraInizio"));
        jLabelDurata.setText(testi.getString("PanelDatiScenario.durata"));
        jCheckLunedi.setText(testi.getString("PanelDatiScenario.lunedi"));
        jCheckMartedi.setText(testi.getString("PanelDatiScenario.martedi"));
        jCheckMercoledi.setText(testi.getString("PanelDatiScenario.mercoledi"));
        jCheckGiovedi.setText(testi.getString("PanelDatiScenario.giovedi"));
        jCheckVenerdi.setText(testi.getString("PanelDatiScenario.venerdi"));
        jCheckSabato.setText(testi.getString("PanelDatiScenario.sabato"));
        jCheckDomenica.setText(testi.getString("PanelDatiScenario.domenica"));
        jLabelGiorni.setText(testi.getString("PanelDatiScenario.giorni"));

        jLabelTreni.setText(testi.getString("PanelDatiScenario.treni"));
        jLabelColore.setText(testi.getString("PanelDatiScenario.colore"));

        // Applies the initial unticked state: number fields hidden, date pickers shown, file
        // controls disabled and weekday boxes enabled. Without this call both period widgets would
        // show at once.
        checkUsaFile();
    }

    /**
     * Replaces the whole train list text, with the same effect as setNumeriTreno.
     */
    void updateTrainsList(String trainsList) {
        jTextListaTreni.setText(trainsList);
    }

    /**
     * While the box is ticked, returns the stored file-mode integer. Otherwise it passes the
     * scenario start and the picked date to CalcoliDate.differenzaDate and narrows the result with
     * intValue. A number typed in the field is stored only when the field loses focus, so a read
     * while the caret is still in it returns the previous value.
     */
    int getGiornoCircolatoDa() {
        return jCheckUsaFile.isSelected() ? giornoDaFromFile : CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, datePickerCircolatoDa.getDate()).intValue();
    }

    /**
     * Same rule for the end of the period; both conversions use the scenario start as origin, and
     * the picker handlers keep the start date no later than the end date.
     */
    int getGiornoCircolatoA() {
        return jCheckUsaFile.isSelected() ? giornoAFromFile : CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, datePickerCircolatoA.getDate()).intValue();
    }

    /**
     * Imposta le giornate di circolato
     *
     * @param giornataDa
     * @param giornataA
     * @param usaFile
     * @throws IllegalArgumentException
     */
    void setGiornateCircolato(int giornataDa, int giornataA, boolean usaFile) throws IllegalArgumentException {
        // Rejects a reversed range before touching any widget: 5 and 3 throws, while 3 and 3 is
        // accepted. Ticking the box with setSelected does not fire its ActionListener, so
        // visibility is not switched here; checkUsaFile has to be called afterwards for the
        // display to match the new mode.
        if (giornataDa > giornataA) {
            throw new IllegalArgumentException("Invalid dates selection");
        }
        jCheckUsaFile.setSelected(usaFile);
        // In file mode only the stored integers and their text fields change, and the pickers keep
        // their dates; in date mode the stored integers are left as they were.
        if (usaFile) {
            giornoDaFromFile = giornataDa;
            giornoAFromFile = giornataA;
            jTextFieldCircolatoDa.setText("" + giornataDa);
            jTextFieldCircolatoA.setText("" + giornataA);
        } else {
            try {
                // Each index is turned back into a date through the scenario data. The start
                // picker is set first, so if only the end date is vetoed, the start has already
                // moved when the exception leaves.
                datePickerCircolatoDa.setDate(trenoBase.datiScenario.dataDaGiornata(giornataDa));
                datePickerCircolatoA.setDate(trenoBase.datiScenario.dataDaGiornata(giornataA));
            } catch (PropertyVetoException pve) {
                // A vetoed date reaches the caller as IllegalArgumentException with the veto
                // message, the same exception type used for a reversed range.
                throw new IllegalArgumentException(pve.getMessage());
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Creates every child widget. The constructor sets the formats, veto policy and texts only
        // after this returns, so nothing here may use testi or trenoBase.
        jPanel1 = new JPanel();
        jButtonApriCircolato = new JButton();
        jCheckUsaFile = new JCheckBox();
        jTextNomeFile = new PlaceHolderTextField();
        jPanel2 = new JPanel();
        jLabelFasciaOraria = new JLabel();
        jLabelOraInizio = new JLabel();
        jTextOraInizio = new JTextField();
        jLabelDurata = new JLabel();
        jTextDurata = new JTextField();
        jLabelCircolato1 = new JLabel();
        jLabelCircolatoDa1 = new JLabel();
        jLabelCircolatoA1 = new JLabel();
        jPanel6 = new JPanel();
        datePickerCircolatoDa = new DatePicker();
        jTextFieldCircolatoDa = new JTextField();
        jPanel7 = new JPanel();
        jTextFieldCircolatoA = new JTextField();
        datePickerCircolatoA = new DatePicker();
        jPanel4 = new JPanel();
        jLabelTreni = new JLabel();
        jScrollPane2 = new JScrollPane();
        jTextListaTreni = new JTextArea();
        jTextEtichetta = new JTextField();
        jLabelEtichetta = new JLabel();
        jPanel3 = new JPanel();
        jLabelTaglioCode = new JLabel();
        jTextTaglioCode = new JTextField();
        coloreScenario = new PannelloColore();
        jLabelColore = new JLabel();
        jPanel5 = new JPanel();
        jCheckSabato = new JCheckBox();
        jCheckLunedi = new JCheckBox();
        jCheckDomenica = new JCheckBox();
        jCheckVenerdi = new JCheckBox();
        jCheckGiovedi = new JCheckBox();
        jCheckMercoledi = new JCheckBox();
        jCheckMartedi = new JCheckBox();
        jLabelGiorni = new JLabel();

        // Equal minimum, preferred and maximum widths fix the width at 431. The height ranges from
        // 300 to 550, and the train list panel is the only part laid out to stretch or shrink
        // vertically.
        setMaximumSize(new Dimension(431, 550));
        setMinimumSize(new Dimension(431, 300));
        setPreferredSize(new Dimension(431, 550));
        setRequestFocusEnabled(false);

        jPanel1.setBorder(BorderFactory.createEtchedBorder());

        // Placeholder texts here and on the labels below are overwritten by the full constructor.
        jButtonApriCircolato.setText("jButton1");
        // Starts disabled; checkUsaFile enables it only when file mode is ticked.
        jButtonApriCircolato.setEnabled(false);
        jButtonApriCircolato.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonApriCircolatoActionPerformed(evt);
            }
        });

        jCheckUsaFile.setText("jCheckBox1");
        jCheckUsaFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckUsaFileActionPerformed(evt);
            }
        });

        jTextNomeFile.setEnabled(false);

        // File-mode block: the checkbox on top, then the file name field stretching beside the
        // open button.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jCheckUsaFile)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jTextNomeFile, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonApriCircolato)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jCheckUsaFile)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonApriCircolato)
                    .addComponent(jTextNomeFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel2.setBorder(BorderFactory.createEtchedBorder());

        jLabelFasciaOraria.setText("jLabel1");

        jLabelOraInizio.setText("jLabel1");

        // Pressing Tab in the start time field moves focus to the duration field.
        jTextOraInizio.setNextFocusableComponent(jTextDurata);

        jLabelDurata.setText("jLabel2");

        jLabelCircolato1.setText("jLabel1");

        jLabelCircolatoDa1.setText("jLabel2");

        jLabelCircolatoA1.setText("jLabel1");

        // The picker action listeners and field focus listeners below keep the start of the period
        // no later than its end, one pair per mode.
        datePickerCircolatoDa.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                datePickerCircolatoDaActionPerformed(evt);
            }
        });
        jTextFieldCircolatoDa.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                jTextFieldCircolatoDaFocusLost(evt);
            }
        });

        // The start picker and its number field share one row, 140 and 60 pixels wide;
        // checkUsaFile shows only one of them at a time.
        GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
            jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addComponent(datePickerCircolatoDa, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTextFieldCircolatoDa, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE))
        );
        jPanel6Layout.setVerticalGroup(
            jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(datePickerCircolatoDa, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jTextFieldCircolatoDa))
                .addGap(0, 0, 0))
        );

        jTextFieldCircolatoA.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                jTextFieldCircolatoAFocusLost(evt);
            }
        });

        datePickerCircolatoA.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                datePickerCircolatoAActionPerformed(evt);
            }
        });

        // Matching row for the end of the period, with the same widths as the start row.
        GroupLayout jPanel7Layout = new GroupLayout(jPanel7);
        jPanel7.setLayout(jPanel7Layout);
        jPanel7Layout.setHorizontalGroup(
            jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(datePickerCircolatoA, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTextFieldCircolatoA, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );
        jPanel7Layout.setVerticalGroup(
            jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(datePickerCircolatoA, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jTextFieldCircolatoA)
        );

        // Left column: period title and the start and end rows with their labels. Right column:
        // time band title with the start time and duration fields, each 80 pixels wide.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabelCircolatoA1)
                            .addComponent(jLabelCircolatoDa1))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jPanel6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jPanel7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                    .addComponent(jLabelCircolato1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 33, Short.MAX_VALUE)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jLabelFasciaOraria)
                        .addGroup(jPanel2Layout.createSequentialGroup()
                            .addComponent(jLabelOraInizio)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                            .addComponent(jTextOraInizio, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)))
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                        .addComponent(jLabelDurata)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jTextDurata, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelCircolato1)
                    .addComponent(jLabelFasciaOraria))
                .addGap(9, 9, 9)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jPanel6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabelOraInizio)
                        .addComponent(jTextOraInizio, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jLabelCircolatoDa1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel7, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabelCircolatoA1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabelDurata)
                            .addComponent(jTextDurata, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                .addContainerGap())
        );

        jLabelTreni.setText("jLabel1");

        // Train list area, 20 columns by 5 rows, inside a scroll pane with a preferred height of
        // 187 that may grow without limit.
        jTextListaTreni.setColumns(20);
        jTextListaTreni.setRows(5);
        jScrollPane2.setViewportView(jTextListaTreni);

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane2)
                    .addGroup(GroupLayout.Alignment.LEADING, jPanel4Layout.createSequentialGroup()
                        .addComponent(jLabelTreni)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelTreni)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 187, Short.MAX_VALUE)
                .addContainerGap())
        );

        jLabelEtichetta.setText("jLabel1");

        jLabelTaglioCode.setText("jLabel1");

        jLabelColore.setText("Colore");
        jLabelColore.setToolTipText("");

        // Queue-cut field, 80 pixels wide, followed by the colour panel, 125 pixels wide, on one
        // line.
        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelTaglioCode)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTextTaglioCode, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                .addGap(55, 55, 55)
                .addComponent(jLabelColore)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(coloreScenario, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(82, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(coloreScenario, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jTextTaglioCode, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(jLabelTaglioCode)
                .addComponent(jLabelColore))
        );

        // All seven weekday boxes start ticked; their short Italian names are replaced from the
        // bundle by the full constructor.
        jCheckSabato.setSelected(true);
        jCheckSabato.setText("sab");

        jCheckLunedi.setSelected(true);
        jCheckLunedi.setText("lun");

        jCheckDomenica.setSelected(true);
        jCheckDomenica.setText("dom");

        jCheckVenerdi.setSelected(true);
        jCheckVenerdi.setText("ven");

        jCheckGiovedi.setSelected(true);
        jCheckGiovedi.setText("gio");

        jCheckMercoledi.setSelected(true);
        jCheckMercoledi.setText("mer");

        jCheckMartedi.setSelected(true);
        jCheckMartedi.setText("mar");

        jLabelGiorni.setText("jLabel1");

        // Weekdays are laid out in two rows: Monday to Thursday, then Friday to Sunday.
        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelGiorni)
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jCheckLunedi)
                            .addComponent(jCheckVenerdi))
                        .addGap(18, 18, 18)
                        .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jCheckMartedi)
                            .addComponent(jCheckSabato))
                        .addGap(18, 18, 18)
                        .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel5Layout.createSequentialGroup()
                                .addComponent(jCheckMercoledi)
                                .addGap(18, 18, 18)
                                .addComponent(jCheckGiovedi))
                            .addComponent(jCheckDomenica))))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jLabelGiorni)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckLunedi)
                    .addComponent(jCheckMartedi)
                    .addComponent(jCheckMercoledi)
                    .addComponent(jCheckGiovedi))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckVenerdi)
                    .addComponent(jCheckSabato)
                    .addComponent(jCheckDomenica))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Top to bottom: label row, file block, period and time block, weekdays, queue cut and
        // colour, and the train list, which alone takes any extra height.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelEtichetta)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTextEtichetta)
                .addContainerGap())
            .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel5, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextEtichetta, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelEtichetta))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );
    }

    private void jButtonApriCircolatoActionPerformed(ActionEvent evt) {
        // The button is disabled outside file mode, so this check repeats the guard already set by
        // checkUsaFile.
        if (jButtonApriCircolato.isEnabled()) {
            // Apro il file
            JFileChooser jfc = new JFileChooser();
            jfc.setAcceptAllFileFilterUsed(true);
            jfc.setDialogTitle(testi.getString("PanelDatiScenario.apriFileCircolato"));
            jfc.setMultiSelectionEnabled(false);
            jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            // Prepara i filtri per il tipo di file da aprire
            FileFilter filter = new SimpleFilter(".circolato", ".stoch.gz", ".det.gz", ".bin.gz");
            jfc.setFileFilter(filter);
            // Blocks until the dialog closes; cancelling leaves the file name field unchanged.
            // Only the path is stored, and this class does not open the file.
            int response = jfc.showOpenDialog(this);
            if (response == JFileChooser.APPROVE_OPTION) {
                File f = jfc.getSelectedFile();
                jTextNomeFile.setText(f.getPath());
            }
        }
    }

    private void jCheckUsaFileActionPerformed(ActionEvent evt) {
        // Runs on user clicks; programmatic setSelected calls do not fire ActionEvent and so do
        // not reach this handler.
        checkUsaFile();
    }

    private void datePickerCircolatoDaActionPerformed(ActionEvent evt) {
        // Moving the start after the end drags the end forward: with the end on the 5th and the
        // start moved to the 10th, the end becomes the 10th. A veto on that change is swallowed.
        if (datePickerCircolatoA.getDate().before(datePickerCircolatoDa.getDate())) {
            try {
                datePickerCircolatoA.setDate(datePickerCircolatoDa.getDate());
            } catch (PropertyVetoException e) {
            }
        }
    }

    private void datePickerCircolatoAActionPerformed(ActionEvent evt) {
        // Mirror rule: moving the end before the start pulls the start back to the same date, so
        // an edit to either picker keeps the start no later than the end.
        if (datePickerCircolatoA.getDate().before(datePickerCircolatoDa.getDate())) {
            try {
                datePickerCircolatoDa.setDate(datePickerCircolatoA.getDate());
            } catch (PropertyVetoException e) {
            }
        }
    }

    private void jTextFieldCircolatoDaFocusLost(FocusEvent evt) {
        try {
            // Integer.parseInt accepts a leading minus sign but not surrounding spaces, so " 5"
            // takes the warning path. If the new start passes the stored end, the end follows:
            // start 7 with end 3 makes both 7, and the end field is rewritten.
            giornoDaFromFile = Integer.parseInt(jTextFieldCircolatoDa.getText());
            if (giornoAFromFile < giornoDaFromFile) {
                giornoAFromFile = giornoDaFromFile;
                jTextFieldCircolatoA.setText("" + giornoAFromFile);
            }
        } catch (NumberFormatException nfe) {
            // Bad text shows a warning over the comparison window and the field is reset to the
            // last accepted start, so the stored integer is only ever a parsed value.
            TrenoOptionPane.showMessageDialog(confrontoScenari, testi.getString("PanelDatiScenario.errore"), testi.getString("PanelDatiScenario.formatoNumericoErrato"), JOptionPane.WARNING_MESSAGE);
            jTextFieldCircolatoDa.setText("" + giornoDaFromFile);
        }
    }

    private void jTextFieldCircolatoAFocusLost(FocusEvent evt) {
        try {
            // Mirror of the start field: an end below the stored start pulls the start down, so
            // end 2 with start 4 sets both to 2.
            giornoAFromFile = Integer.parseInt(jTextFieldCircolatoA.getText());
            if (giornoAFromFile < giornoDaFromFile) {
                giornoDaFromFile = giornoAFromFile;
                jTextFieldCircolatoDa.setText("" + giornoDaFromFile);
            }
        } catch (NumberFormatException nfe) {
            TrenoOptionPane.showMessageDialog(confrontoScenari, testi.getString("PanelDatiScenario.errore"), testi.getString("PanelDatiScenario.formatoNumericoErrato"), JOptionPane.WARNING_MESSAGE);
            jTextFieldCircolatoA.setText("" + giornoAFromFile);
        }
    }

    /**
     * Switches modes by visibility and enabled state only; no stored integer or date changes, so
     * the hidden mode's values come back when the box is toggled again. File mode disables the
     * weekday boxes and their label and enables the file name field and open button; date mode
     * does the reverse.
     */
    protected void checkUsaFile() {
        if (jCheckUsaFile.isSelected()) {
            jTextFieldCircolatoDa.setVisible(true);
            jTextFieldCircolatoA.setVisible(true);
            datePickerCircolatoDa.setVisible(false);
            datePickerCircolatoA.setVisible(false);
            jLabelGiorni.setEnabled(false);
            jButtonApriCircolato.setEnabled(true);
            jTextNomeFile.setEnabled(true);
            jCheckLunedi.setEnabled(false);
            jCheckMartedi.setEnabled(false);
            jCheckMercoledi.setEnabled(false);
            jCheckGiovedi.setEnabled(false);
            jCheckVenerdi.setEnabled(false);
            jCheckSabato.setEnabled(false);
            jCheckDomenica.setEnabled(false);
        } else {
            jTextFieldCircolatoDa.setVisible(false);
            jTextFieldCircolatoA.setVisible(false);
            datePickerCircolatoDa.setVisible(true);
            datePickerCircolatoA.setVisible(true);
            jLabelGiorni.setEnabled(true);
            jButtonApriCircolato.setEnabled(false);
            jTextNomeFile.setEnabled(false);
            jCheckLunedi.setEnabled(true);
            jCheckMartedi.setEnabled(true);
            jCheckMercoledi.setEnabled(true);
            jCheckGiovedi.setEnabled(true);
            jCheckVenerdi.setEnabled(true);
            jCheckSabato.setEnabled(true);
            jCheckDomenica.setEnabled(true);
        }
    }

    public boolean isUsaFile() {
        // Tells which pair of values getGiornoCircolatoDa and getGiornoCircolatoA will return.
        return jCheckUsaFile.isSelected();
    }
    
    public void setUsaFile(boolean usaFile) {
        // Sets the box without firing its ActionListener, so checkUsaFile must be called for the
        // widgets to follow the new state.
        jCheckUsaFile.setSelected(usaFile);
    }

    /**
     * Ritorna la lista dei numeri di treno specificati presso il pannello per
     * il dato scenario
     *
     * @param fileMode in modalità file
     * @param iFile interfaccia file
     * @return
     */
    List<String> getNumeriTrenoSelezionatiAsList(boolean fileMode, InterfacciaFile iFile) {
        // Three sources, chosen by fileMode and by whether iFile is null.
        List<String> numeriTreno = new ArrayList<>();
        if (fileMode) {
            if (iFile == null) {
                // Ho caricato i numeri treno direttamente dal file
                String lista[] = jTextListaTreni.getText().replaceAll("\n", ",").split(",");
                for (String n : lista) {
                    numeriTreno.add(n.trim());
                }
            } else {
                // Ho caricato il file di stocastici
                for (IDTreno idt : iFile.getIDTrenoDaNumeroGlobMultiplo(jTextListaTreni.getText())) {
                    numeriTreno.add(iFile.getNumeroTreno(idt));
                }
            }
        } else {
            // Outside file mode the same lookup runs on the timetable's trains, which needs the
            // interfacciaOrario set by the full constructor.
            for (IDTreno idt : interfacciaOrario.getTreni().getIDTrenoDaNumeroGlobMultiplo(jTextListaTreni.getText())) {
                numeriTreno.add(interfacciaOrario.getTreni().getNumeroTreno(idt));
            }
        }
        return numeriTreno;
    }

    String getNumeriTrenoSelezionatiAsString(boolean fileMode, InterfacciaFile iFile) {
        // Joins the list with ", " between items, so 101 and 102 become "101, 102", and an empty
        // list gives an empty string.
        String str = "";
        for (String nt : getNumeriTrenoSelezionatiAsList(fileMode, iFile)) {
            if (!str.isEmpty()) {
                str += ", ";
            }
            str += nt;
        }
        return str;
    }

    void setNumeriTreno(String str) {
        // Replaces the text area content; the numbers are resolved only when one of the getters
        // above is called.
        jTextListaTreni.setText(str);
    }

    String getNumeriTrenoInTextArea() {
        // Returns the text exactly as typed, with no splitting or lookup.
        return jTextListaTreni.getText();
    }
}
