/*
 * Dialog that copies timetable objects in one of four ways, chosen by radio buttons: a train into
 * a new train with a new number and a time shift; a train into a new family whose times are
 * relative; a family into a new family, either plain or run in the opposite direction; or a family
 * into standalone trains that replace it. A public constructor taking a train id or a family id
 * decides which operations can be picked. Both public constructors rely on the private one to get
 * the timetable interface and restore saved control values. Pressing OK runs one worker method,
 * which returns true on error so the dialog stays open, and false so it closes. close() saves the
 * control values, releases the interface obtained for this window and disposes the window.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.motoreOrario.treni.IllegalTrainNumberException;
import com.cymelia.motoreOrario.treni.NoTrainSetDefinedException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCambioComposizioneFamiglia;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.TipoPassaggio;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

/**
 * Of the overrides at the end of the class, only close() has a body. All timetable reads and edits
 * go through interfacciaOrario, and the source object is identified by idTrenoOld or
 * idFamigliaOld.
 */
public class DuplicaTreni extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

    /**
     * Localized strings shared from TrenoBase. Every title, label and error message shown here is
     * read from it by key.
     */
    private ResourceBundle testi;
    /**
     * Timetable interface obtained from InterfacciaOrarioFactory with this window as owner.
     * close() hands it back through releaseInterfacciaOrario with the same window.
     */
    private InterfacciaOrario interfacciaOrario;
    /**
     * Owner application object, used to load and store this dialog's control values under the key
     * DuplicaTreni.
     */
    private TrenoBase trenoBase;
    /**
     * Source train. It is set only by the constructor taking an IDTreno and read by trenoInTreno
     * and trenoInFamiglia. It stays null when the dialog was opened for a family.
     */
    private IDTreno idTrenoOld;
    /**
     * Source family. It is set only by the constructor taking a family id and read by
     * famigliaInFamiglia, famigliaInFamigliaInversa and famigliaInTreni. It stays null when the
     * dialog was opened for a train.
     */
    private Integer idFamigliaOld;
    /**
     * Groups the four radio buttons, so at most one operation is selected at a time.
     */
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JButton jButtonAnnulla;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JCheckBox jCheckBoxInverti;
    private javax.swing.JLabel jLabelCycleTime;
    private javax.swing.JLabel jLabelNCourses;
    private javax.swing.JLabel jLabelNuovoNome1;
    private javax.swing.JLabel jLabelNuovoNome2;
    private javax.swing.JLabel jLabelNuovoNumero;
    private javax.swing.JLabel jLabelShift;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JRadioButton jRadioButtonCancellaFamigliaInTreni;
    private javax.swing.JRadioButton jRadioButtonFamigliaInFamiglia;
    private javax.swing.JRadioButton jRadioButtonTrenoInFamiglia;
    private javax.swing.JRadioButton jRadioButtonTrenoInTreno;
    private javax.swing.JSeparator jSeparator1;
    /**
     * Cycle time for the train-to-family operation. It must parse as an int, and its initial text
     * is 3600.
     */
    private javax.swing.JTextField jTextFieldCycleTime;
    /**
     * Number of courses for the train-to-family operation. It must parse as an int, and its
     * initial text is 1.
     */
    private javax.swing.JTextField jTextFieldNCourses;
    /**
     * New family name used only by the train-to-family operation in panel 2.
     */
    private javax.swing.JTextField jTextNuovoNome1;
    /**
     * New family name used by the family-to-family operations in panel 3, both plain and reversed.
     * The family constructor pre-fills it.
     */
    private javax.swing.JTextField jTextNuovoNome2;
    /**
     * New train number for the train-to-train operation. The train constructor pre-fills it with
     * the source number plus _2.
     */
    private javax.swing.JTextField jTextNuovoNumero;
    /**
     * Time shift passed to duplicaTreno. It must parse as an int, and its initial text is 0.
     */
    private javax.swing.JTextField jTextShift;

    /**
     * Creates new form DuplicaTreni
     */
    public DuplicaTreni() {
        // Builds only the widgets. testi, interfacciaOrario, trenoBase and both source ids stay
        // null; the other constructors are the ones that set them.
        initComponents();
    }

    /**
     * Shared setup for both public constructors. It does not pick a source, so each caller sets
     * idTrenoOld or idFamigliaOld and then adjusts which radio buttons are enabled.
     */
    private DuplicaTreni(TrenoBase tb) {
        this.testi = tb.testi;

        // The interface is requested before initComponents and is tied to this window. That is why
        // close() must release it with the same window reference.
        this.interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        this.trenoBase = tb;

        initComponents();

        // Restores the values stored by an earlier close() under the same key. It runs after
        // initComponents so that the widgets it fills already exist.
        Map<String, Object> valoriSalvati = tb.getValoriSalvati("DuplicaTreni");
        SalvataggiFrame.carica(this, valoriSalvati);

        // Replaces the placeholder texts set in initComponents with localized ones. Both new-name
        // labels use the same key DuplicaTreni.nuovoNome.
        setTitle(testi.getString("DuplicaTreni.titolo"));
        jRadioButtonTrenoInTreno.setText(testi.getString("DuplicaTreni.trenoInTreno"));
        jLabelNuovoNumero.setText(testi.getString("DuplicaTreni.nuovoNumero"));
        jLabelShift.setText(testi.getString("DuplicaTreni.shift"));
        jRadioButtonTrenoInFamiglia.setText(testi.getString("DuplicaTreni.trenoInFamiglia"));
        jLabelNuovoNome1.setText(testi.getString("DuplicaTreni.nuovoNome"));
        jRadioButtonFamigliaInFamiglia.setText(testi.getString("DuplicaTreni.famigliaInFamiglia"));
        jLabelNuovoNome2.setText(testi.getString("DuplicaTreni.nuovoNome"));
        jCheckBoxInverti.setText(testi.getString("DuplicaTreni.ribalta"));
        jRadioButtonCancellaFamigliaInTreni.setText(testi.getString("DuplicaTreni.famigliaInTreni"));
        jLabelCycleTime.setText(testi.getString("DuplicaTreni.cycleTime"));
        jLabelNCourses.setText(testi.getString("DuplicaTreni.nCourses"));

        jButtonOK.setText(testi.getString("Generic.OK"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));

        // Aligns field enabling with the radio button selected at this point.
        updateControlsEnabling();

        // Packed again because the localized texts replaced the shorter placeholders.
        smartPack();
    }

    /**
     * Opens the dialog for one train. Only the two train operations are enabled; train-to-train,
     * selected in initComponents, is not changed here.
     */
    public DuplicaTreni(IDTreno idTreno, TrenoBase tb) {
        this(tb);
        this.idTrenoOld = idTreno;
        // Suggests a new number by appending _2 to the source number, so 1234 becomes 1234_2.
        // trenoInTreno still rejects the suggestion if a train with that number already exists.
        this.jTextNuovoNumero.setText(interfacciaOrario.getTreni().getNumeroTreno(idTreno) + "_2");
        this.jRadioButtonFamigliaInFamiglia.setEnabled(false);
        this.jRadioButtonCancellaFamigliaInTreni.setEnabled(false);
        this.jRadioButtonTrenoInFamiglia.setEnabled(true);
        this.jRadioButtonTrenoInTreno.setEnabled(true);

        // Called again after the source-specific setup, so that the input fields follow the final
        // selection.
        updateControlsEnabling();

        smartPack();
    }

    /**
     * Opens the dialog for one family. The train operations are disabled, so family-to-family is
     * selected explicitly; otherwise the disabled train-to-train default would remain selected.
     */
    public DuplicaTreni(int idFamiglia, TrenoBase tb) {
        this(tb);
        this.idFamigliaOld = idFamiglia;
        // Suggests the family description with _2 appended, for the plain or reversed copy. The
        // train-to-family name field is left empty.
        this.jTextNuovoNome2.setText(interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia) + "_2");
        this.jRadioButtonFamigliaInFamiglia.setSelected(true);
        this.jRadioButtonCancellaFamigliaInTreni.setEnabled(true);
        this.jRadioButtonTrenoInFamiglia.setEnabled(false);
        this.jRadioButtonTrenoInTreno.setEnabled(false);

        // Needed because setSelected above does not fire the radio button's action listener.
        // Without this call, the name field and the reverse checkbox would keep the enabling left
        // by the previous selection.
        updateControlsEnabling();

        smartPack();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        // Generated form code. It creates all widgets, then their listeners and placeholder texts,
        // then one GroupLayout per bordered panel and one for the content pane.
        buttonGroup1 = new javax.swing.ButtonGroup();
        jButtonOK = new javax.swing.JButton();
        jButtonAnnulla = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        jRadioButtonTrenoInTreno = new javax.swing.JRadioButton();
        jLabelNuovoNumero = new javax.swing.JLabel();
        jTextNuovoNumero = new javax.swing.JTextField();
        jLabelShift = new javax.swing.JLabel();
        jTextShift = new javax.swing.JTextField();
        jPanel2 = new javax.swing.JPanel();
        jRadioButtonTrenoInFamiglia = new javax.swing.JRadioButton();
        jLabelNuovoNome1 = new javax.swing.JLabel();
        jTextNuovoNome1 = new javax.swing.JTextField();
        jLabelCycleTime = new javax.swing.JLabel();
        jTextFieldCycleTime = new javax.swing.JTextField();
        jLabelNCourses = new javax.swing.JLabel();
        jTextFieldNCourses = new javax.swing.JTextField();
        jSeparator1 = new javax.swing.JSeparator();
        jPanel3 = new javax.swing.JPanel();
        jRadioButtonFamigliaInFamiglia = new javax.swing.JRadioButton();
        jLabelNuovoNome2 = new javax.swing.JLabel();
        jTextNuovoNome2 = new javax.swing.JTextField();
        jCheckBoxInverti = new javax.swing.JCheckBox();
        jPanel4 = new javax.swing.JPanel();
        jRadioButtonCancellaFamigliaInTreni = new javax.swing.JRadioButton();

        // The window's close button does nothing by itself. The listener below routes it to
        // formWindowClosing, so values are saved and the interface is released exactly as with
        // Annulla.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // Placeholder texts. The private constructor replaces them from the resource bundle.
        jButtonOK.setText("jButtonOK");
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("jButtonAnnulla");
        jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        jPanel1.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        // Train-to-train starts selected, so it is the default choice until a constructor or the
        // user changes it.
        buttonGroup1.add(jRadioButtonTrenoInTreno);
        jRadioButtonTrenoInTreno.setSelected(true);
        jRadioButtonTrenoInTreno.setText("jRadioButtonNuovoTreno");
        jRadioButtonTrenoInTreno.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonTrenoInTrenoActionPerformed(evt);
            }
        });

        jLabelNuovoNumero.setText("jLabel1");

        jLabelShift.setText("jLabelShift");

        // Initial inputs are a shift of 0 here, and a cycle time of 3600 and one course in panel
        // 2. Each must parse as an int when its operation runs.
        jTextShift.setText("0");

        // Panel 1 layout: the radio button on the first row, then the new number and shift fields
        // aligned on one baseline.
        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel1Layout.createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(jRadioButtonTrenoInTreno)
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addComponent(jLabelNuovoNumero)
                                                .addPreferredGap(
                                                        javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(jTextNuovoNumero,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE, 140,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(
                                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jLabelShift)
                                                .addPreferredGap(
                                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jTextShift,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE, 69,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE)))
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jRadioButtonTrenoInTreno)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabelNuovoNumero)
                                        .addComponent(jTextNuovoNumero,
                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabelShift)
                                        .addComponent(jTextShift,
                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        jPanel2.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        buttonGroup1.add(jRadioButtonTrenoInFamiglia);
        jRadioButtonTrenoInFamiglia.setText("jRadioButtonDaTrenoAFamiglia");
        jRadioButtonTrenoInFamiglia.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonTrenoInFamigliaActionPerformed(evt);
            }
        });

        jLabelNuovoNome1.setText("jLabelNuovoNome");

        jLabelCycleTime.setText("cTime");

        jTextFieldCycleTime.setText("3600");

        jLabelNCourses.setText("nCourses");

        jTextFieldNCourses.setText("1");

        // Panel 2 layout: the radio button, then the new name, cycle time and course count fields
        // on one row.
        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel2Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel2Layout.createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(jRadioButtonTrenoInFamiglia)
                                        .addGroup(jPanel2Layout.createSequentialGroup()
                                                .addComponent(jLabelNuovoNome1)
                                                .addPreferredGap(
                                                        javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(jTextNuovoNome1,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE, 140,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(
                                                        javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(jLabelCycleTime)
                                                .addPreferredGap(
                                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jTextFieldCycleTime,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE, 60,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(
                                                        javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(jLabelNCourses)
                                                .addPreferredGap(
                                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jTextFieldNCourses,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE, 60,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE)))
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel2Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jRadioButtonTrenoInFamiglia)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel2Layout.createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanel2Layout.createParallelGroup(
                                                javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(jLabelCycleTime)
                                                .addComponent(jTextFieldCycleTime,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(jLabelNCourses)
                                                .addComponent(jTextFieldNCourses,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE))
                                        .addGroup(jPanel2Layout.createParallelGroup(
                                                javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(jLabelNuovoNome1)
                                                .addComponent(jTextNuovoNome1,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                        javax.swing.GroupLayout.PREFERRED_SIZE)))
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        jPanel3.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        buttonGroup1.add(jRadioButtonFamigliaInFamiglia);
        jRadioButtonFamigliaInFamiglia.setText("jRadioButtonNuovaFamiglia");
        jRadioButtonFamigliaInFamiglia.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonFamigliaInFamigliaActionPerformed(evt);
            }
        });

        jLabelNuovoNome2.setText("jLabelNuovoNome");

        jCheckBoxInverti.setText("jCheckBox1");

        // Panel 3 layout: the radio button, then the new name and the reverse checkbox, which
        // stretches over the remaining width.
        javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
                jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel3Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel3Layout.createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanel3Layout.createSequentialGroup()
                                                .addComponent(jRadioButtonFamigliaInFamiglia)
                                                .addGap(0, 0, Short.MAX_VALUE))
                                        .addGroup(jPanel3Layout.createSequentialGroup()
                                                        .addComponent(jLabelNuovoNome2)
                                                        .addPreferredGap(
                                                                javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                        .addComponent(jTextNuovoNome2,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                140,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addPreferredGap(
                                                                javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(jCheckBoxInverti,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                Short.MAX_VALUE)))
                                .addContainerGap()));
        jPanel3Layout.setVerticalGroup(
                jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel3Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jRadioButtonFamigliaInFamiglia)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel3Layout.createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabelNuovoNome2)
                                        .addComponent(jTextNuovoNome2,
                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jCheckBoxInverti))
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        jPanel4.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        buttonGroup1.add(jRadioButtonCancellaFamigliaInTreni);
        jRadioButtonCancellaFamigliaInTreni.setText("jRadioButtonCancellaFamigliaTieniTreni");
        jRadioButtonCancellaFamigliaInTreni.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonCancellaFamigliaInTreniActionPerformed(evt);
            }
        });

        // Panel 4 holds only its radio button, because dissolving a family into trains needs no
        // input.
        javax.swing.GroupLayout jPanel4Layout = new javax.swing.GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
                jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel4Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jRadioButtonCancellaFamigliaInTreni)
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        jPanel4Layout.setVerticalGroup(
                jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel4Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jRadioButtonCancellaFamigliaInTreni)
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        // The content pane stacks panels 1 and 2, a separator, and panels 3 and 4 vertically. OK
        // sits at the left and Annulla is pushed right by a stretchable gap.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(jPanel4, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jPanel1,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jSeparator1)
                                        .addComponent(jPanel3, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jButtonOK)
                                                .addPreferredGap(
                                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED,
                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                        Short.MAX_VALUE)
                                                .addComponent(jButtonAnnulla)))
                                .addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jPanel1,
                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jPanel2,
                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jSeparator1,
                                        javax.swing.GroupLayout.PREFERRED_SIZE, 10,
                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jPanel3,
                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jPanel4,
                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jButtonOK)
                                        .addComponent(jButtonAnnulla))
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Both Cancel and a successful OK close the dialog through this handler.
     */
    private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonAnnullaActionPerformed
        close();
    }// GEN-LAST:event_jButtonAnnullaActionPerformed

    /**
     * Runs the worker for the selected radio button. The ButtonGroup allows at most one selection,
     * so at most one worker runs and errore holds its result. If none is selected, errore stays
     * false and the dialog closes.
     */
    private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonOKActionPerformed
        boolean errore = false;
        if (jRadioButtonTrenoInTreno.isSelected()) {
            errore = trenoInTreno();
        }
        if (jRadioButtonTrenoInFamiglia.isSelected()) {
            errore = trenoInFamiglia();
        }
        if (jRadioButtonFamigliaInFamiglia.isSelected()) {
            // The reverse checkbox chooses between a plain copy and a copy that runs the family
            // route the other way.
            if (jCheckBoxInverti.isSelected())
                errore = famigliaInFamigliaInversa();
            else
                errore = famigliaInFamiglia();
        }
        if (jRadioButtonCancellaFamigliaInTreni.isSelected()) {
            errore = famigliaInTreni();
        }
        // A failed operation leaves the dialog open with its inputs intact, so the user can
        // correct them and press OK again.
        if (!errore) jButtonAnnullaActionPerformed(null);
    }// GEN-LAST:event_jButtonOKActionPerformed

    /**
     * Reached because the default close operation is DO_NOTHING_ON_CLOSE. Closing the window
     * therefore behaves like pressing Annulla.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {// GEN-FIRST:event_formWindowClosing
        jButtonAnnullaActionPerformed(null);
    }// GEN-LAST:event_formWindowClosing

    /**
     * Each radio button handler only re-aligns the input fields with the new selection.
     */
    private void jRadioButtonTrenoInTrenoActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jRadioButtonTrenoInTrenoActionPerformed
        updateControlsEnabling();
    }// GEN-LAST:event_jRadioButtonTrenoInTrenoActionPerformed

    private void jRadioButtonTrenoInFamigliaActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jRadioButtonTrenoInFamigliaActionPerformed
        updateControlsEnabling();
    }// GEN-LAST:event_jRadioButtonTrenoInFamigliaActionPerformed

    private void jRadioButtonFamigliaInFamigliaActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jRadioButtonFamigliaInFamigliaActionPerformed
        updateControlsEnabling();
    }// GEN-LAST:event_jRadioButtonFamigliaInFamigliaActionPerformed

    private void jRadioButtonCancellaFamigliaInTreniActionPerformed(
            java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jRadioButtonCancellaFamigliaInTreniActionPerformed
        updateControlsEnabling();
    }// GEN-LAST:event_jRadioButtonCancellaFamigliaInTreniActionPerformed

    /**
     * Enables each text field only while its own operation is selected. The dissolve option has no
     * fields, so choosing it disables all of them. The enabled state of the radio buttons
     * themselves is set by the constructors, not here.
     */
    private void updateControlsEnabling() {
        jTextNuovoNumero.setEnabled(jRadioButtonTrenoInTreno.isSelected());
        jTextShift.setEnabled(jRadioButtonTrenoInTreno.isSelected());
        jTextNuovoNome1.setEnabled(jRadioButtonTrenoInFamiglia.isSelected());
        jTextFieldCycleTime.setEnabled(jRadioButtonTrenoInFamiglia.isSelected());
        jTextFieldNCourses.setEnabled(jRadioButtonTrenoInFamiglia.isSelected());
        jTextNuovoNome2.setEnabled(jRadioButtonFamigliaInFamiglia.isSelected());
        jCheckBoxInverti.setEnabled(jRadioButtonFamigliaInFamiglia.isSelected());
    }

    /**
     * Duplicates idTrenoOld under a new number with a time shift. Checks run in this order: the
     * number is non-empty, it uses allowed characters, the shift is an integer, and no train has
     * the number yet. The first failing check shows a message and returns true. Returns false only
     * after duplicaTreno succeeds.
     */
    private boolean trenoInTreno() {
        String numeroTreno = jTextNuovoNumero.getText();
        if (numeroTreno.isEmpty()) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("DuplicaTreni.erroreNuovoNumeroMancante"),
                    testi.getString("Orario.nomeTrenoNonValidoTitolo"), 2);
            return true;
        }
        try {
            // An IllegalTrainNumberException from this check carries the text shown to the user.
            interfacciaOrario.getNumeriTrenoHelper().checkInvalidCharsInTrainNumber(numeroTreno);
        } catch (IllegalTrainNumberException ex) {
            TrenoOptionPane.showMessageDialog(this,
                    ex.getMessage(), testi.getString("Orario.nomeTrenoNonValidoTitolo"), 2);
            return true;
        }
        // Integer.parseInt accepts a sign, so "-60" gives -60. An empty field, a decimal or text
        // such as "5m" fails and shows erroreShiftMancante.
        int shift = 0;
        try {
            shift = Integer.parseInt(jTextShift.getText());
        } catch (NumberFormatException ex) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("DuplicaTreni.erroreShiftMancante"), "", 2);
            return true;
        }
        // A non-null id means another train already carries this number, for example the suggested
        // 1234_2 after an earlier copy.
        IDTreno idT = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno);
        if (idT != null) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("DuplicaTreni.erroreNumeroDuplicato"),
                    testi.getString("Orario.nomeTrenoNonValidoTitolo"), 2);
            return true;
        }
        try {
            // The timetable engine may still refuse the copy. Its exception message is shown as it
            // is.
            interfacciaOrario.getTreni().duplicaTreno(idTrenoOld, numeroTreno, shift);
        } catch (VincoloOrarioException | PermessiException | IllegalArgumentException | IllegalTrainNumberException | NoTrainSetDefinedException ex) {
            TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", 2);
            return true;
        }
        return false;
    }

    /**
     * Turns idTrenoOld into a new family whose route times are relative to the train's first
     * departure. Cycle time, course count and name come from the form; category, gestore,
     * collection, colour, composition and service come from the train. All inputs are checked
     * before iniziaGruppoAzioni. After that, an exception skips commitGruppoAzioni, shows its
     * message and returns true.
     */
    private boolean trenoInFamiglia() {
        int cycleTime = 0;
        int nCourses = 0;
        try {
            // Both numbers are parsed before any other check, so a bad cycle time is reported even
            // when the name is also missing.
            cycleTime = Integer.parseInt(jTextFieldCycleTime.getText());
        } catch (NumberFormatException ex) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("DuplicaTreni.erroreCycleTimeMancante"), "", 2);
            return true;
        }
        try {
            nCourses = Integer.parseInt(jTextFieldNCourses.getText());
        } catch (NumberFormatException ex) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("DuplicaTreni.erroreNCoursesMancante"), "", 2);
            return true;
        }
        String nuovoNomeFamiglia = jTextNuovoNome1.getText();
        // An empty name is rejected first; checkInvalidCharsInTrainGroupDescription then rejects
        // disallowed characters.
        if (nuovoNomeFamiglia.isEmpty()) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("Orario.descrizioneFamigliaNonValida"),
                    testi.getString("Orario.descrizioneFamigliaNonValidaTitolo"), 2);
            return true;
        }
        try {
            interfacciaOrario.getNumeriTrenoHelper().checkInvalidCharsInTrainGroupDescription(nuovoNomeFamiglia);
        } catch (IllegalTrainNumberException ex) {
            TrenoOptionPane.showMessageDialog(this, ex.getMessage(),
                    testi.getString("Orario.descrizioneFamigliaNonValidaTitolo"), 2);
            return true;
        }
        // Arc table by id, used in the loop below to find each arc's opposite-direction arc.
        Map<Integer, DatiArco> mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
        // If the train has no composition changes, the user is asked whether to go on. The family
        // then receives the default composition from getRotabili.
        List<IDatiCambioComposizioneTreno> ldcc = interfacciaOrario.getTreni().getComposizioneTreno(idTrenoOld, true);
        if (ldcc == null || ldcc.isEmpty()) {
            int opt = TrenoOptionPane.showConfirmDialog(this,
                    testi.getString("DuplicaTreni.erroreComposizioneMancante"), "", 7);
            // A dialog result of 12 abandons the operation and keeps the dialog open. Any other
            // answer continues.
            if (opt == 12) return true;
        }
        // The route must contain at least one location, because its first departure becomes the
        // zero of all family times.
        LinkedList<DatiPercorsoLocalita> ldpl = interfacciaOrario.getTreni().getPercorso(idTrenoOld);
        int oraPartenza = ldpl.getFirst().oraPartenza;
        // A non-null id means another family already uses this description. The check comes before
        // the action group opens, so a rejection leaves nothing half-created.
        Integer idF = interfacciaOrario.getFamiglie().getFamigliaDaDescrizione(nuovoNomeFamiglia);
        if (idF != null) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("DuplicaTreni.erroreNuovaFamigliaMancante"), "", 2);
            return true;
        }
        try {
            // Every edit from here to commitGruppoAzioni belongs to one action group.
            interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
            int idFamigliaNew = interfacciaOrario.getFamiglie().creaNuovaFamiglia();
            interfacciaOrario.getFamiglie().setDescrizioneFamiglia(idFamigliaNew, nuovoNomeFamiglia);
            // Here the mandatory-extension flag is always set true. famigliaInFamigliaInversa
            // instead copies it from the source family.
            interfacciaOrario.getFamiglie().setAllungamentiObbligatori(idFamigliaNew, true);
            LinkedList<DatiFamigliaPercorsoLocalita> ldfpl = new LinkedList<>();
            // Builds one family route entry per train route entry, keeping the same order.
            for (DatiPercorsoLocalita dpl : ldpl) {
                DatiFamigliaPercorsoLocalita dfpl = new DatiFamigliaPercorsoLocalita();
                dfpl.tipoPassaggio = dpl.tipoPassaggio;
                if (dpl.idBinarioPiazzamento != null) dfpl.setPiazzamento1(dpl.idBinarioPiazzamento);
                dfpl.idLocalita = dpl.idLocalita;
                // Times are shifted so that the first departure becomes 0. With a first departure
                // of 28800, an arrival of 29100 becomes 300. Null times stay null.
                if (dpl.oraArrivo == null)
                    dfpl.oraArrivo = null;
                else
                    dfpl.oraArrivo = dpl.oraArrivo - oraPartenza;
                if (dpl.oraPartenza == null)
                    dfpl.oraPartenza = null;
                else
                    dfpl.oraPartenza = dpl.oraPartenza - oraPartenza;
                dfpl.passaggio = dpl.passaggio;
                dfpl.tempoDiSostaAddizionale = dpl.tempoDiSostaAddizionale;
                dfpl.tempoDiSostaMinimo = dpl.tempoDiSostaMinimo;
                dfpl.tempoDiSostaSupplementare = dpl.tempoDiSostaSupplementare;
                // Published arrival and departure get the same shift, and also keep null when
                // absent.
                dfpl.arrivoPubblicato = dpl.arrivoPubblicato == null ? null : dpl.arrivoPubblicato - oraPartenza;
                dfpl.partenzaPubblicata = dpl.partenzaPubblicata == null ? null : dpl.partenzaPubblicata - oraPartenza;
                dfpl.orarioInterpolato = dpl.orarioInterpolato;
                // The maximum dwell is not copied; it is set to null.
                dfpl.tempoDiSostaMassimo = null;
                // Entries with arc data get a family arc. The train has a single direction, so its
                // setting speed, maximum speed and service code fill both the direct and the
                // inverse fields.
                if (dpl.datiPercorsoArco != null) {
                    DatiFamigliaPercorsoArco dfpa = new DatiFamigliaPercorsoArco();
                    dfpa.idArco = dpl.datiPercorsoArco.idArco;
                    dfpa.passaggio = dpl.datiPercorsoArco.passaggio;
                    dfpa.tempoPercorrenzaMinimo = dpl.datiPercorsoArco.tempoPercorrenzaMinimo;
                    dfpa.tempoPercorrenzaAddizionale = dpl.datiPercorsoArco.tempoPercorrenzaAddizionale;
                    dfpa.tempoPercorrenzaSupplementare = dpl.datiPercorsoArco.tempoPercorrenzaSupplementare;
                    dfpa.tempoPercorrenzaUlteriore = dpl.datiPercorsoArco.tempoPercorrenzaUlteriore;
                    dfpa.setVelocitaImpostazione(dpl.datiPercorsoArco.getVelocitaImpostazione());
                    dfpa.setVelocitaImpostazioneInversa(dpl.datiPercorsoArco.getVelocitaImpostazione());
                    dfpa.setVelocitaMassima(dpl.datiPercorsoArco.getVelocitaMassima());
                    dfpa.setVelocitaMassimaInversa(dpl.datiPercorsoArco.getVelocitaMassima());
                    dfpa.setServiceCode(dpl.datiPercorsoArco.getServiceCode());
                    dfpa.setServiceCodeInverso(dpl.datiPercorsoArco.getServiceCode());
                    // The arc id is looked up in mapArchi. The inverse arc is then searched in one
                    // of two ways, depending on whether the arc has a line.
                    Integer idLinea = mapArchi.get(dpl.datiPercorsoArco.idArco).idLinea;
                    // Arc without a line: the inverse is any arc whose origin and destination are
                    // this arc's destination and origin. The loop does not stop at a match, so
                    // with several candidates the last one in map iteration order wins.
                    if (idLinea == null) {
                        DatiArco arco1 = mapArchi.get(dpl.datiPercorsoArco.idArco);
                        for (DatiArco arco2 : mapArchi.values()) {
                            if (arco1.idLocalitaProvenienza == arco2.idLocalitaDestinazione
                                    && arco1.idLocalitaDestinazione == arco2.idLocalitaProvenienza) {
                                dfpa.idArcoInverso = arco2.idArco;
                            }
                        }
                    } else {
                        // Arc on a line: the inverse is an arc on the same line with the same
                        // progressivo and the paired usage, DN with IN and IC with DC.
                        DatiArco da = mapArchi.get(dpl.datiPercorsoArco.idArco);
                        // A null progressivo counts as 0. That skips the search below, as does any
                        // usage outside the four pairs, and idArcoInverso is then not assigned.
                        int progressivo = (da.progressivo == null) ? 0 : da.progressivo;
                        IDatiArco.UsoArco usoArco = null;
                        if (da.usoArco.equals(IDatiArco.UsoArco.DN))
                            usoArco = IDatiArco.UsoArco.IN;
                        if (da.usoArco.equals(IDatiArco.UsoArco.IN))
                            usoArco = IDatiArco.UsoArco.DN;
                        if (da.usoArco.equals(IDatiArco.UsoArco.IC))
                            usoArco = IDatiArco.UsoArco.DC;
                        if (da.usoArco.equals(IDatiArco.UsoArco.DC))
                            usoArco = IDatiArco.UsoArco.IC;
                        if (progressivo > 0 && usoArco != null) {
                            for (DatiArco da2 : mapArchi.values()) {
                                // Candidates with a null progressivo are skipped, and when several
                                // arcs match, the last one found wins.
                                if (da2.progressivo != null && da2.progressivo == progressivo
                                        && da2.usoArco.equals(usoArco)
                                        && da2.idLinea.intValue() == da.idLinea.intValue()) {
                                    dfpa.idArcoInverso = da2.idArco;
                                }
                            }
                        }
                    }
                    dfpl.datiFamigliaPercorsoArco = dfpa;
                }
                ldfpl.add(dfpl);
            }
            // The route is stored before composition and the other attributes, all of them on the
            // new family id.
            interfacciaOrario.getFamiglie().setPercorsoFamiglia(idFamigliaNew, ldfpl);
            // Each train composition change becomes a family change starting at the same
            // passaggio. The second constructor argument is passed as null.
            if (ldcc != null && !ldcc.isEmpty()) {
                List<IDatiCambioComposizioneFamiglia> ldccf = new ArrayList<>();
                for (IDatiCambioComposizioneTreno dcct : ldcc) {
                    ldccf.add(new DatiCambioComposizioneFamiglia(dcct.getDaPassaggio(), null, dcct.getComposizioneModel(),
                            dcct.getRango(), dcct.getPesoTrailer(), dcct.getLunghezzaTrailer(), dcct.getPesoTotale(),
                            dcct.getLunghezzaTotale(), dcct.getVelocitaMassima()));
                }
                interfacciaOrario.getFamiglie().setComposizioneFamiglia(idFamigliaNew, ldccf);
            } else {
                // Used both when the user confirmed going on without a composition and when the
                // list was null.
                interfacciaOrario.getFamiglie().setComposizioneFamiglia(idFamigliaNew,
                        interfacciaOrario.getRotabili().getComposizioneDefault());
            }
            // Category, gestore, collection and colour are read from the source train. Cycle time
            // and course count come from the form.
            interfacciaOrario.getFamiglie().setCategoriaFamiglia(idFamigliaNew,
                    interfacciaOrario.getTreni().getCategoriaTreno(idTrenoOld));
            interfacciaOrario.getFamiglie().setCadenzaFamiglia(idFamigliaNew, cycleTime);
            interfacciaOrario.getFamiglie().setGestoreFamiglia(idFamigliaNew,
                    interfacciaOrario.getTreni().getGestoreTreno(idTrenoOld));
            // The train's own first departure becomes the family's first-train departure. It
            // matches the zero used for the relative times above.
            interfacciaOrario.getFamiglie().setPartenzaPrimoTreno(idFamigliaNew, oraPartenza);
            interfacciaOrario.getFamiglie().setCollezioneFamiglia(idFamigliaNew,
                    interfacciaOrario.getTreni().getCollezioneTreno(idTrenoOld));
            interfacciaOrario.getFamiglie().setColoreFamiglia(idFamigliaNew,
                    interfacciaOrario.getTreni().getColoreTreno(idTrenoOld, false));
            interfacciaOrario.getFamiglie().setNumeroCorse(idFamigliaNew, nCourses);
            // Only the service of the first periodicity entry is carried over, applied from
            // passaggio 1. If the train has no periodicity entry or that service is null, the
            // family gets no periodicity.
            LinkedList<DatiPeriodicitaTreno> ldpt = interfacciaOrario.getTreni().getPeriodicitaTreno(idTrenoOld);
            if (ldpt != null && !ldpt.isEmpty()) {
                Integer idServizio = ldpt.getFirst().idServizio;
                if (idServizio != null) {
                    LinkedList<DatiPeriodicitaFamiglia> ldpf = new LinkedList<>();
                    DatiPeriodicitaFamiglia dpf = new DatiPeriodicitaFamiglia();
                    dpf.daPassaggio = 1;
                    dpf.idFamiglia = idFamigliaNew;
                    dpf.idServizio = idServizio;
                    ldpf.add(dpf);
                    interfacciaOrario.getFamiglie().setPeriodicitaFamiglia(ldpf);
                }
            }
            // Reached only when every step above succeeded.
            interfacciaOrario.getAzioniManager().commitGruppoAzioni();
        } catch (VincoloOrarioException | PermessiException | NumeroTrenoDuplicatoException | IllegalTrainNumberException ex) {
            TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", 2);
            return true;
        }
        return false;
    }

    /**
     * Copies idFamigliaOld under a new description through duplicaFamiglia. Before that it checks
     * that the name is non-empty, uses allowed characters and is not taken by another family.
     * Returns true on any failure and false once the copy succeeds.
     */
    private boolean famigliaInFamiglia() {
        String nuovoNomeFamiglia = jTextNuovoNome2.getText();
        if (nuovoNomeFamiglia.isEmpty()) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("Orario.descrizioneFamigliaNonValida"),
                    testi.getString("Orario.descrizioneFamigliaNonValidaTitolo"), 2);
            return true;
        }
        try {
            interfacciaOrario.getNumeriTrenoHelper().checkInvalidCharsInTrainGroupDescription(nuovoNomeFamiglia);
        } catch (IllegalTrainNumberException ex) {
            TrenoOptionPane.showMessageDialog(this, ex.getMessage(),
                    testi.getString("Orario.descrizioneFamigliaNonValidaTitolo"), 2);
            return true;
        }
        try {
            // A non-null id means the description is already in use, so the copy is not attempted.
            Integer idF = interfacciaOrario.getFamiglie().getFamigliaDaDescrizione(nuovoNomeFamiglia);
            if (idF != null) {
                TrenoOptionPane.showMessageDialog(this,
                        testi.getString("DuplicaTreni.erroreNuovaFamigliaMancante"), "", 2);
                return true;
            }
            // The family engine does the copy itself and decides what it includes.
            interfacciaOrario.getFamiglie().duplicaFamiglia(idFamigliaOld, nuovoNomeFamiglia);
        } catch (VincoloOrarioException | PermessiException | NumeroTrenoDuplicatoException | IllegalTrainNumberException ex) {
            TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", 2);
            return true;
        }
        return false;
    }

    /**
     * Builds a new family that runs the source family's route in the opposite direction, then
     * transfers state from the source trains to the matching new trains. Positions are mirrored
     * with n - p + 1 for a route of n locations, and times are mirrored about the last arrival.
     * Every edit after the name checks sits in one action group committed at the end.
     */
    private boolean famigliaInFamigliaInversa() {
        String nuovoNomeFamiglia = jTextNuovoNome2.getText();
        // An empty name returns true without a message, so the dialog just stays open.
        if (nuovoNomeFamiglia.isEmpty()) return true;
        try {
            interfacciaOrario.getNumeriTrenoHelper().checkInvalidCharsInTrainGroupDescription(nuovoNomeFamiglia);
        } catch (IllegalTrainNumberException ex) {
            TrenoOptionPane.showMessageDialog(this, ex.getMessage(),
                    testi.getString("Orario.descrizioneFamigliaNonValidaTitolo"), 2);
            return true;
        }
        // A non-null id means another family already has this description.
        Integer ii = interfacciaOrario.getFamiglie().getFamigliaDaDescrizione(nuovoNomeFamiglia);
        if (ii != null) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("DuplicaTreni.erroreNuovaFamigliaMancante"), "", 2);
            return true;
        }
        try {
            interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
            // The source route must be non-empty and its last entry must have an arrival time,
            // because every mirrored time is computed from that arrival.
            LinkedList<DatiFamigliaPercorsoLocalita> percorsoFam = interfacciaOrario.getFamiglie()
                    .getPercorsoFamiglia(idFamigliaOld);
            int idFamigliaNew = interfacciaOrario.getFamiglie().creaNuovaFamiglia();
            interfacciaOrario.getFamiglie().setDescrizioneFamiglia(idFamigliaNew, nuovoNomeFamiglia);
            // The four extension flags are copied unchanged from the source family.
            interfacciaOrario.getFamiglie().setAllungamentiObbligatori(idFamigliaNew,
                    interfacciaOrario.getFamiglie().isAllungamentiObbligatori(idFamigliaOld));
            interfacciaOrario.getFamiglie().setAllungamentiCalcolati(idFamigliaNew,
                    interfacciaOrario.getFamiglie().isAllungamentiCalcolati(idFamigliaOld));
            interfacciaOrario.getFamiglie().setAllungamentiPercentualiAdd(idFamigliaNew,
                    interfacciaOrario.getFamiglie().isAllungamentiPercentualiAdd(idFamigliaOld));
            interfacciaOrario.getFamiglie().setAllungamentiPercentualiSupp(idFamigliaNew,
                    interfacciaOrario.getFamiglie().isAllungamentiPercentualiSupp(idFamigliaOld));
            DatiFamigliaPercorsoLocalita lastDfpl = percorsoFam.getLast();
            LinkedList<DatiFamigliaPercorsoLocalita> percorsoFam2 = new LinkedList<>();
            DatiFamigliaPercorsoArco dfpa2Prec = null;
            // Walks the source route forward while addFirst builds the new route backward. As a
            // result, percorsoFam2 ends up ordered by the new passaggio.
            for (DatiFamigliaPercorsoLocalita dfpl : percorsoFam) {
                DatiFamigliaPercorsoLocalita dfpl2 = new DatiFamigliaPercorsoLocalita();
                dfpl2.idFamiglia = idFamigliaNew;
                dfpl2.idLocalita = dfpl.idLocalita;
                // Mirrored position: with 6 locations, passaggio 2 becomes 6 - 2 + 1 = 5.
                dfpl2.passaggio = percorsoFam.size() - dfpl.passaggio + 1;
                dfpl2.tipoPassaggio = TipoPassaggio.inverti(dfpl.tipoPassaggio);
                // Arrival and departure swap roles around the last arrival L: new arrival = L -
                // old departure, and new departure = L - old arrival. Example: A departs at 0, B
                // arrives at 30 and leaves at 32, C arrives at 60. The reversed run leaves C at 0,
                // reaches B at 28, leaves B at 30 and reaches A at 60. A missing source time
                // leaves the opposite one unset.
                if (dfpl.oraPartenza != null) dfpl2.oraArrivo = lastDfpl.oraArrivo - dfpl.oraPartenza;
                if (dfpl.oraArrivo != null) dfpl2.oraPartenza = lastDfpl.oraArrivo - dfpl.oraArrivo;
                dfpl2.tempoDiSostaMinimo = dfpl.tempoDiSostaMinimo;
                dfpl2.tempoDiSostaAddizionale = dfpl.tempoDiSostaAddizionale;
                dfpl2.tempoDiSostaSupplementare = dfpl.tempoDiSostaSupplementare;
                dfpl2.tempoDiSostaMassimo = dfpl.tempoDiSostaMassimo;
                dfpl2.orarioInterpolato = dfpl.orarioInterpolato;
                // Placements 1 and 2, and their types, swap along with the direction.
                dfpl2.setTipologiaPiazzamento1(dfpl.getTipologiaPiazzamento2());
                dfpl2.setTipologiaPiazzamento2(dfpl.getTipologiaPiazzamento1());
                dfpl2.setPiazzamento1(dfpl.getPiazzamento2());
                dfpl2.setPiazzamento2(dfpl.getPiazzamento1());
                // Arc data moves one entry along. The entry for source position k receives the
                // inverted arc built from source position k-1, renumbered to its own new
                // passaggio. The first source entry receives none.
                dfpl2.datiFamigliaPercorsoArco = dfpa2Prec;
                if (dfpa2Prec != null) {
                    dfpl2.datiFamigliaPercorsoArco.passaggio = dfpl2.passaggio;
                }
                if (dfpl.datiFamigliaPercorsoArco != null) {
                    // Inverted arc: idArco and idArcoInverso swap, as do each speed and service
                    // code with its inverse. The four travel times are copied unchanged.
                    dfpa2Prec = new DatiFamigliaPercorsoArco();
                    dfpa2Prec.idFamiglia = idFamigliaNew;
                    dfpa2Prec.idArco = dfpl.datiFamigliaPercorsoArco.idArcoInverso;
                    dfpa2Prec.idArcoInverso = dfpl.datiFamigliaPercorsoArco.idArco;
                    dfpa2Prec.tempoPercorrenzaMinimo = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo;
                    dfpa2Prec.tempoPercorrenzaAddizionale = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale;
                    dfpa2Prec.tempoPercorrenzaSupplementare = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare;
                    dfpa2Prec.tempoPercorrenzaUlteriore = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore;
                    dfpa2Prec.setVelocitaImpostazione(dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazioneInversa());
                    dfpa2Prec.setVelocitaImpostazioneInversa(dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazione());
                    dfpa2Prec.setVelocitaMassima(dfpl.datiFamigliaPercorsoArco.getVelocitaMassimaInversa());
                    dfpa2Prec.setVelocitaMassimaInversa(dfpl.datiFamigliaPercorsoArco.getVelocitaMassima());
                    dfpa2Prec.setServiceCode(dfpl.datiFamigliaPercorsoArco.getServiceCodeInverso());
                    dfpa2Prec.setServiceCodeInverso(dfpl.datiFamigliaPercorsoArco.getServiceCode());
                }
                percorsoFam2.addFirst(dfpl2);
            }
            interfacciaOrario.getFamiglie().setPercorsoFamiglia(idFamigliaNew, percorsoFam2);
            // Composition changes are mirrored by their end position. In a 5-location route, a
            // change ending at 3 now starts at 3, and one ending at 5 starts at 1. Math.max keeps
            // every start at 1 or more, and addFirst reverses their order.
            LinkedList<IDatiCambioComposizioneFamiglia> ldccf = new LinkedList<>();
            for (IDatiCambioComposizioneFamiglia dcc : interfacciaOrario.getFamiglie()
                    .getComposizioneFamiglia(idFamigliaOld)) {
                ldccf.addFirst(new DatiCambioComposizioneFamiglia(Math.max(1, percorsoFam.size() - dcc.getAPassaggio() + 1),
                        null, dcc.getComposizione(), dcc.getRango(), dcc.getPesoTrailer(), dcc.getLunghezzaTrailer(),
                        dcc.getPesoTotale(), dcc.getLunghezzaTotale(), dcc.getVelocitaMassima()));
            }
            interfacciaOrario.getFamiglie().setComposizioneFamiglia(idFamigliaNew, ldccf);
            interfacciaOrario.getFamiglie().setCategoriaFamiglia(idFamigliaNew,
                    interfacciaOrario.getFamiglie().getCategoriaFamiglia(idFamigliaOld));
            interfacciaOrario.getFamiglie().setDatiCalcoloTDP(idFamigliaNew,
                    interfacciaOrario.getFamiglie().getDatiCalcoloTDP(idFamigliaOld));
            interfacciaOrario.getFamiglie().setCadenzaFamiglia(idFamigliaNew,
                    interfacciaOrario.getFamiglie().getCadenzaFamiglia(idFamigliaOld));
            interfacciaOrario.getFamiglie().setGestoreFamiglia(idFamigliaNew,
                    interfacciaOrario.getFamiglie().getGestoreFamiglia(idFamigliaOld));
            interfacciaOrario.getFamiglie().setNumeroCorse(idFamigliaNew,
                    interfacciaOrario.getFamiglie().getNumeroCorse(idFamigliaOld));
            // Both course counts, normal and symmetric, are copied as they are.
            interfacciaOrario.getFamiglie().setNumeroCorseSimmetrico(idFamigliaNew,
                    interfacciaOrario.getFamiglie().getNumeroCorseSimmetrico(idFamigliaOld));
            // The first-train departure and its symmetric counterpart are cross-assigned, so the
            // new family's normal value is the source's symmetric one and the reverse.
            interfacciaOrario.getFamiglie().setPartenzaPrimoTrenoSimmetrico(idFamigliaNew,
                    interfacciaOrario.getFamiglie().getPartenzaPrimoTreno(idFamigliaOld));
            interfacciaOrario.getFamiglie().setPartenzaPrimoTreno(idFamigliaNew,
                    interfacciaOrario.getFamiglie().getPartenzaPrimoTrenoSimmetrico(idFamigliaOld));
            interfacciaOrario.getFamiglie().setCollezioneFamiglia(idFamigliaNew,
                    interfacciaOrario.getFamiglie().getCollezioneFamiglia(idFamigliaOld));
            interfacciaOrario.getFamiglie().setColoreFamiglia(idFamigliaNew,
                    interfacciaOrario.getFamiglie().getColoreFamiglia(idFamigliaOld));
            // Each symmetry progressive is mirrored with the same n - p + 1 rule.
            for (int progressiva : interfacciaOrario.getFamiglie().getProgressiveSimmetria(idFamigliaOld)) {
                interfacciaOrario.getFamiglie().setProgressiveSimmetria(idFamigliaNew, percorsoFam.size() - progressiva + 1);
            }
            // The source periodicity entries are re-pointed to the new family inside the list
            // returned by getPeriodicitaFamiglia, then stored for the new family.
            LinkedList<DatiPeriodicitaFamiglia> ldpf = interfacciaOrario.getFamiglie().getPeriodicitaFamiglia(idFamigliaOld);
            for (DatiPeriodicitaFamiglia dpf : ldpf) {
                dpf.idFamiglia = idFamigliaNew;
            }
            interfacciaOrario.getFamiglie().setPeriodicitaFamiglia(ldpf);
            // The new family's trains are read only after route, composition and periodicity are
            // set. Each source train is then matched to new trains through their progressive
            // numbers.
            Set<IDTreno> treniFamigliaOld = new HashSet<>(interfacciaOrario.getFamiglie().getTreniFamiglia(idFamigliaOld));
            Set<IDTreno> treniFamigliaNew = new HashSet<>(interfacciaOrario.getFamiglie().getTreniFamiglia(idFamigliaNew));
            // The source train's passaggio range is mirrored. With 5 locations, a train running
            // from 1 to 3 maps to 3 to 5 (da = 5 - 3 + 1, a = 5 - 1 + 1).
            for (IDTreno idTold : treniFamigliaOld) {
                int daPassaggio = percorsoFam.size() - interfacciaOrario.getTreni()
                        .getAPassaggioFamiglia(idTold) + 1;
                int aPassaggio = percorsoFam.size() - interfacciaOrario.getTreni()
                        .getDaPassaggioFamiglia(idTold) + 1;
                for (IDTreno idTnew : treniFamigliaNew) {
                    // A new train matches when its progressiva equals the source train's symmetric
                    // progressiva. An active source passes on the mirrored range, and an inactive
                    // source makes the new train inactive. In both cases the source's composition
                    // changes are copied with their original daPassaggio.
                    if (idTnew.getProgressivaTrenoFamiglia() != null
                        && idTold.getProgressivaTrenoFamigliaSimmetrico() != null
                        && idTnew.getProgressivaTrenoFamiglia().equals(idTold.getProgressivaTrenoFamigliaSimmetrico())) {
                        if (interfacciaOrario.getTreni().isTrenoAttivo(idTold)) {
                            interfacciaOrario.getTreni().setDaPassaggioFamiglia(idTnew, daPassaggio);
                            interfacciaOrario.getTreni().setAPassaggioFamiglia(idTnew, aPassaggio);
                        } else {
                            interfacciaOrario.getTreni().setTrenoAttivo(idTnew, false);
                        }
                        List<IDatiCambioComposizioneTreno> ldcc = interfacciaOrario.getTreni()
                                .getComposizioneTreno(idTold, false);
                        // getComposizioneTreno is called with false here. Each change is written
                        // to the new train one by one.
                        for (IDatiCambioComposizioneTreno dcc : ldcc) {
                            interfacciaOrario.getTreni().setComposizioneTreno(idTnew, dcc.getComposizioneModel(),
                                    dcc.getDaPassaggio(), dcc.getRango(), dcc.getPesoTrailer(), dcc.getLunghezzaTrailer(),
                                    dcc.getPesoTotale(), dcc.getLunghezzaTotale(), dcc.getVelocitaMassima());
                        }
                    }
                    // The same transfer for the opposite pairing, where the new train's symmetric
                    // progressiva equals the source's progressiva. If both tests hold for one
                    // pair, the transfer runs twice with the same values.
                    if (idTnew.getProgressivaTrenoFamigliaSimmetrico() != null
                        && idTold.getProgressivaTrenoFamiglia() != null
                        && idTnew.getProgressivaTrenoFamigliaSimmetrico().equals(idTold.getProgressivaTrenoFamiglia())) {
                        if (interfacciaOrario.getTreni().isTrenoAttivo(idTold)) {
                            interfacciaOrario.getTreni().setDaPassaggioFamiglia(idTnew, daPassaggio);
                            interfacciaOrario.getTreni().setAPassaggioFamiglia(idTnew, aPassaggio);
                        } else {
                            interfacciaOrario.getTreni().setTrenoAttivo(idTnew, false);
                        }
                        List<IDatiCambioComposizioneTreno> ldcc = interfacciaOrario.getTreni()
                                .getComposizioneTreno(idTold, false);
                        for (IDatiCambioComposizioneTreno dcc : ldcc) {
                            interfacciaOrario.getTreni().setComposizioneTreno(idTnew, dcc.getComposizioneModel(),
                                    dcc.getDaPassaggio(), dcc.getRango(), dcc.getPesoTrailer(), dcc.getLunghezzaTrailer(),
                                    dcc.getPesoTotale(), dcc.getLunghezzaTotale(), dcc.getVelocitaMassima());
                        }
                    }
                }
            }
            // Reached only when the whole reversal and every train transfer succeeded.
            interfacciaOrario.getAzioniManager().commitGruppoAzioni();
        } catch (VincoloOrarioException | PermessiException | NumeroTrenoDuplicatoException | IllegalTrainNumberException ex) {
            TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", 2);
            return true;
        }
        return false;
    }

    /**
     * Replaces idFamigliaOld with standalone trains. Each family train that is active and has more
     * than one route location is copied into a new train with its route, buffer, category,
     * collection, colour, composition, gestore, name and periodicity. The family is then deleted
     * and the new trains receive the old numbers. Everything runs in one action group; an
     * exception skips the commit, shows its message and returns true.
     */
    private boolean famigliaInTreni() {
        List<IDTreno> listTreni = new ArrayList<>(interfacciaOrario.getFamiglie().getTreniFamiglia(idFamigliaOld));
        // Sorting fixes the order in which the new trains are created.
        Collections.sort(listTreni);
        // Maps each new train id to the number it must finally carry. It is filled in the loop and
        // applied only after the family is deleted.
        Map<IDTreno, String> mapNumeri = new HashMap<>();
        try {
            // MD5 digests give each new train its own number while the source train still holds
            // the original one.
            MessageDigest md = MessageDigest.getInstance("MD5");
            interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
            for (IDTreno idTrenoOld : listTreni) {
                LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTrenoOld);
                // Inactive trains, and routes with zero or one location, are skipped and get no
                // standalone copy.
                if (interfacciaOrario.getTreni().isTrenoAttivo(idTrenoOld) && percorso.size() > 1) {
                    IDTreno idTrenoNew = interfacciaOrario.getTreni().creaNuovoTreno();
                    // The new train takes the very route list read from the source train.
                    interfacciaOrario.getTreni().setPercorsoTreno(idTrenoNew, percorso);
                    interfacciaOrario.getTreni().setBufferPrima(idTrenoNew,
                            interfacciaOrario.getTreni().getBufferPrima(idTrenoOld));
                    interfacciaOrario.getTreni().setCategoriaTreno(idTrenoNew,
                            interfacciaOrario.getTreni().getCategoriaTreno(idTrenoOld));
                    interfacciaOrario.getTreni().setCollezioneTreno(idTrenoNew,
                            interfacciaOrario.getTreni().getCollezioneTreno(idTrenoOld));
                    interfacciaOrario.getTreni().setColoreTreno(idTrenoNew,
                            interfacciaOrario.getTreni().getColoreTreno(idTrenoOld, true));
                    for (IDatiCambioComposizioneTreno dcc : interfacciaOrario.getTreni().getComposizioneTreno(idTrenoOld, true)) {
                        interfacciaOrario.getTreni().setComposizioneTreno(idTrenoNew, dcc.getComposizioneModel(),
                                dcc.getDaPassaggio(), dcc.getRango(), dcc.getPesoTrailer(), dcc.getLunghezzaTrailer(),
                                dcc.getPesoTotale(), dcc.getLunghezzaTotale(), dcc.getVelocitaMassima());
                    }
                    interfacciaOrario.getTreni().setGestoreTreno(idTrenoNew,
                            interfacciaOrario.getTreni().getGestoreTreno(idTrenoOld));
                    interfacciaOrario.getTreni().setNomeTreno(idTrenoNew,
                            interfacciaOrario.getTreni().getNomeTreno(idTrenoOld));
                    interfacciaOrario.getTreni().setPeriodicitaTreno(idTrenoNew,
                            interfacciaOrario.getTreni().getPeriodicitaTreno(idTrenoOld));
                    // Every copy is made active, since only active sources reach this point.
                    interfacciaOrario.getTreni().setTrenoAttivo(idTrenoNew, true);
                    // The number is the uppercase hex of MD5(old train id + "MD5" + scenario id).
                    // It is 32 characters long and differs between source trains and between
                    // scenarios. getBytes uses the platform default charset.
                    md.reset();
                    md.update((idTrenoOld.getIDTreno() + "MD5" + interfacciaOrario.getIDScenario()).getBytes());
                    byte[] digest = md.digest();
                    String myHash = DatatypeConverter.printHexBinary(digest).toUpperCase();
                    interfacciaOrario.getTreni().setNumeroTreno(idTrenoNew, myHash);
                    // Records the source number now, while the source train can still be read.
                    mapNumeri.put(idTrenoNew, interfacciaOrario.getTreni().getNumeroTreno(idTrenoOld));
                }
            }
            // The family is deleted as a one-element set. The original numbers are applied to the
            // new trains only after this deletion.
            interfacciaOrario.getFamiglie().eliminaFamiglie(new HashSet<>(Arrays.asList(new Integer[] {idFamigliaOld})));
            // Overwrites each digest number with the number of the train it was copied from.
            for (Map.Entry<IDTreno, String> eis : mapNumeri.entrySet()) {
                interfacciaOrario.getTreni().setNumeroTreno(eis.getKey(), eis.getValue());
            }
            interfacciaOrario.getAzioniManager().commitGruppoAzioni();
        } catch (VincoloOrarioException | PermessiException | IllegalTrainNumberException | NoSuchAlgorithmException | NoTrainSetDefinedException ex) {
            TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", 2);
            return true;
        }
        return false;
    }

    /**
     * Left empty: the dialog has nothing to print.
     */
    @Override
    public void print() {
    }

    /**
     * Left empty: edits are applied through interfacciaOrario when OK runs, not through a save
     * action.
     */
    @Override
    public void save() {
    }

    /**
     * Left empty, so refresh notifications do not update the number or description filled in at
     * construction.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    /**
     * Left empty: the dialog has no save button whose state needs updating.
     */
    @Override
    public void aggiornaBottoneSalva() {
    }

    /**
     * Shared exit for Annulla, window closing and a successful OK. Control values are saved under
     * DuplicaTreni while the widgets still exist. Then the interface tied to this window is
     * released, and the window is disposed.
     */
    @Override
    public void close() {
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("DuplicaTreni");
        SalvataggiFrame.salva(this, valoriSalvati);

        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);

        dispose();
    }
}
