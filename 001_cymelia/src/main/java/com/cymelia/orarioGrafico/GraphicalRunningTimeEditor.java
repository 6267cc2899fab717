/*
 * Swing dialog for editing, for one train or a whole train family, the running time between two
 * timed passages and the margins on that stretch. Each accepted value is written straight into the
 * timetable engine obtained from InterfacciaOrarioFactory. The constructor widens the clicked
 * passage to the nearest non-interpolated passages on each side, snapshots every value as init*,
 * builds the form and fills it through refreshValues. Each field's focus-lost or Enter handler
 * calls its update method, which validates the text, writes to the engine, may move the family's
 * first departure, and rereads all values. reset replays the init* values inside one engine action
 * group, close releases the engine interface and saves window settings, and dataRefreshed reacts
 * to engine changes that touch this train or family.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.strutture.IDatiTipoCodice;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Window state comes in three parts: the passage range and the init* snapshot, fixed at
 * construction; the current values rt to pm, rewritten by every refreshValues; and the Swing
 * fields. The visibility of those fields also tells reset which margin form is in use. Every
 * engine write goes through io, which this window holds from construction until close.
 */
public class GraphicalRunningTimeEditor extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

    /**
     * Gives the cross-database saved window values loaded in the constructor, and is passed to the
     * factory that hands out io.
     */
    private final TrenoBase tb;
    /**
     * Engine interface obtained with this window as owner and refreshable target; close hands it
     * back to InterfacciaOrarioFactory, so no engine call belongs after close.
     */
    private final InterfacciaOrario io;

    /**
     * Train being edited; isTrenoSingolo decides throughout whether writes go to getTreni for this
     * train or to getFamiglie for its family.
     */
    private final IDTreno idTreno;
    /**
     * 1-based passage positions in the train's route, always read as get(p - 1). The edited
     * stretch runs from the departure at passaggioInizio to the arrival at passaggioFine and
     * covers the arc data stored on passages passaggioInizio to passaggioFine - 1.
     */
    private int passaggioInizio;
    private int passaggioFine;
    
    /**
     * Start departure when the window opened; reset compares the current start departure with it
     * and shifts the train back by the difference.
     */
    private final int initOraPartenza;
    /**
     * Snapshot computed exactly as refreshValues computes rt to pm. isPendingChanges compares
     * against it and reset writes it back. For each of the additional and supplementary margins,
     * either the plain value or the split pair (percent and per-100 part) is filled, and the other
     * form stays null, depending on the family's percentage flags.
     */
    private final Integer initRT;
    private final Integer initMRT;
    private final Integer initRM;
    private final Integer initRM100;
    private final Integer initRMPct;
    private final Integer initSM;
    private final Integer initSM100;
    private final Integer initSMPct;
    private final Integer initPM;
    
    /**
     * Values as last read from the engine by refreshValues. Each update method compares the parsed
     * field against these to skip writes that change nothing, and restores the field text from
     * them when a value is rejected.
     */
    private Integer rt = null;
    private Integer mrt = null;
    private Integer rm = null;
    private Integer rm100 = null;
    private Integer rmPct = null;
    private Integer sm = null;
    private Integer sm100 = null;
    private Integer smPct = null;
    private Integer pm = null;
    
    /**
     * Set by checkTimetableEditable for families: before when some symmetry progressive is at or
     * before passaggioInizio, after when some lies beyond it.
     */
    private boolean before = false;
    private boolean after = false;
    
    /**
     * Localized labels, titles and messages; the constructor stops the application if this bundle
     * cannot be loaded or has the wrong version.
     */
    private ResourceBundle testi;
    
    /**
     * Stored window settings, applied by SalvataggiFrame.carica in the constructor and written
     * back by SalvataggiFrame.salva in close.
     */
    private Map<String, Object> valoriSalvati;
    
    /**
     * The order of steps matters. The range search runs before the snapshot, because every init*
     * value reads passaggioInizio and passaggioFine. initComponents runs before any text is set.
     * refreshValues(true) runs before SalvataggiFrame.carica and pack, so the fields exist and are
     * filled. The editability check comes last and disposes the window at once when a family's
     * symmetry progressives lie on both sides of the stretch.
     */
    public GraphicalRunningTimeEditor(TrenoBase tb, IDTreno idTreno, int pass, IDatiTipoCodice tipoCodice) {
        this.tb = tb;
        this.io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        this.idTreno = idTreno;
        
        // Walks back from pass to the nearest passage whose time is not interpolated; pass itself
        // qualifies. Example: with passages 4 and 5 interpolated and 3 not, pass 5 gives
        // passaggioInizio 3. The search expects such a passage at or before pass.
        for (int p = pass; p >= 1; p--) {
            if (!io.getTreni().getPercorso(idTreno).get(p - 1).orarioInterpolato) {
                this.passaggioInizio = p;
                break;
            }
        }
        
        // Walks forward from pass + 1 to the next non-interpolated passage, so the stretch always
        // ends strictly after pass. Example: in a route of 8 passages, with pass 5, passage 6
        // interpolated and passage 7 not, passaggioFine is 7.
        for (int p = pass + 1; p <= io.getTreni().getPercorso(idTreno).size(); p++) {
            if (!io.getTreni().getPercorso(idTreno).get(p - 1).orarioInterpolato) {
                this.passaggioFine = p;
                break;
            }
        }
        
        // Kept so that reset can move the train back to this departure after edits have shifted
        // the timetable.
        this.initOraPartenza = io.getTreni().getPercorso(idTreno).get(passaggioInizio - 1).oraPartenza;
        // Running time is the arrival at the end passage minus the departure at the start passage,
        // so it includes any dwell at the interpolated passages in between. Example: departure 600
        // and arrival 645 give 45.
        this.initRT = io.getTreni().getPercorso(idTreno).get(passaggioFine - 1).oraArrivo - io.getTreni().getPercorso(idTreno).get(passaggioInizio - 1).oraPartenza;
        this.initMRT = getTempoPercorrenzaMinimo();
        // In the family's percentage form, the summed additional value packs two numbers: its last
        // two decimal digits are a percent and the rest is a per-100 amount. Single trains always
        // take the plain form, because the condition needs a family.
        if (!idTreno.isTrenoSingolo() && io.getFamiglie().isAllungamentiPercentualiAdd(idTreno.getIDFamiglia())) {
            this.initRM = null;

            Integer tpa = getTempoPercorrenzaAddizionale();

            // Example: a sum of 325 splits into percent 25 and per-100 part 3; the update methods
            // rebuild it as 3 * 100 + 25.
            this.initRMPct = tpa == null ? null : tpa % 100;
            this.initRM100 = tpa == null ? null : tpa / 100;
        } else {
            this.initRM = getTempoPercorrenzaAddizionale();

            this.initRMPct = null;
            this.initRM100 = null;
        }

        // Same split as for the additional margin, applied to the supplementary margin when the
        // family's supplementary percentage flag is set.
        if (!idTreno.isTrenoSingolo() && io.getFamiglie().isAllungamentiPercentualiSupp(idTreno.getIDFamiglia())) {
            this.initSM = null;

            Integer tps = getTempoPercorrenzaSupplementare();

            this.initSMPct = tps == null ? null : tps % 100;
            this.initSM100 = tps == null ? null : tps / 100;
        } else {
            this.initSM = getTempoPercorrenzaSupplementare();

            this.initSMPct = null;
            this.initSM100 = null;
        }

        // The further margin has no percentage form, so it is always kept as a plain sum.
        this.initPM = getTempoPercorrenzaUlteriore();
        
        // A missing bundle terminates the whole application through System.exit(0), as does a
        // bundle whose VersioneProgramma differs from TrenoMain.versioneProgramma; no window is
        // built in either case.
        try {
            testi = ResourceBundle.getBundle("com.cymelia.orarioGrafico.testi", TrenoMain.lingua);
            // Both exits happen before initComponents, so at that point no Swing component of this
            // window has been created.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException mre) {
            System.exit(0);
        }
        
        // Creates every Swing component; all the setText calls below depend on it having run.
        initComponents();
         
        // Station names for both ends are looked up in the code type chosen by the caller and go
        // into the passage description together with the two positions.
        String nomeLocalita1 = io.getInfrastruttura().getNomeLocalita(io.getTreni().getPercorso(idTreno).get(passaggioInizio - 1).idLocalita, tipoCodice.getID());
        String nomeLocalita2 = io.getInfrastruttura().getNomeLocalita(io.getTreni().getPercorso(idTreno).get(passaggioFine - 1).idLocalita, tipoCodice.getID());
        
        setTitle(testi.getString("GraphicalRunningTimeEditor.title"));
        jLabelTrainNumber.setText(MessageFormat.format(testi.getString("GraphicalRunningTimeEditor.trainNumber"), io.getTreni().getNumeroTreno(idTreno)));
        // MessageFormat places the start position, start name, end position and end name into the
        // localized pattern in that order.
        jLabelPassDescriptor.setText(MessageFormat.format(testi.getString("GraphicalRunningTimeEditor.passDescriptor"), passaggioInizio, nomeLocalita1, passaggioFine, nomeLocalita2));
        // A single train has no family description, so its family label is hidden instead of
        // filled.
        if (idTreno.isTrenoSingolo()) {
            jLabelTrainGroup.setVisible(false);
        } else {
            jLabelTrainGroup.setText(MessageFormat.format(testi.getString("GraphicalRunningTimeEditor.trainGroup"), io.getFamiglie().getDescrizioneFamiglia(idTreno.getIDFamiglia())));
        }

        jLabelMoveTimetable.setText(testi.getString("GraphicalRunningTimeEditor.moveDirection"));
        jRadioButtonPrima.setText(testi.getString("GraphicalRunningTimeEditor.Prima"));
        jRadioButtonDopo.setText(testi.getString("GraphicalRunningTimeEditor.Dopo"));
        jButtonOK.setText(testi.getString("GraphicalRunningTimeEditor.OK"));
        jButtonCancel.setText(testi.getString("GraphicalRunningTimeEditor.Cancel"));
        jButtonReset.setText(testi.getString("GraphicalRunningTimeEditor.Reset"));
        jLabelRT.setText(testi.getString("GraphicalRunningTimeEditor.RT"));
        jLabelMRT.setText(testi.getString("GraphicalRunningTimeEditor.MRT"));
        jLabelRM.setText(testi.getString("GraphicalRunningTimeEditor.RM"));
        jLabelRM100.setText(testi.getString("GraphicalRunningTimeEditor.RM100"));
        jLabelRMPct.setText(testi.getString("GraphicalRunningTimeEditor.RMPct"));
        jLabelSM.setText(testi.getString("GraphicalRunningTimeEditor.SM"));
        jLabelSM100.setText(testi.getString("GraphicalRunningTimeEditor.SM100"));
        jLabelSMPct.setText(testi.getString("GraphicalRunningTimeEditor.SMPct"));
        jLabelPM.setText(testi.getString("GraphicalRunningTimeEditor.PM"));
        
        // The first fill passes true, so the unused plain or split margin fields are hidden or
        // disabled once; later refreshes after edits pass false and only rewrite texts.
        refreshValues(true);
        
        //carica valori finestra
        valoriSalvati = tb.getValoriSalvatiCrossDatabase("GraphicalRunningTimeEditor");
        SalvataggiFrame.carica(this, valoriSalvati);
        
        // pack runs after the texts and saved settings are applied, so the window is sized to its
        // final contents.
        pack();
        
        // Checked last because it may force and lock the direction buttons that initComponents
        // created. On a locked stretch the window is disposed directly rather than through close.
        if (!checkTimetableEditable()) {
            dispose();
        }        
    }
    
    /**
     * Sums tempoPercorrenzaAddizionale over the arcs of the stretch with sumNull, so arcs without
     * a value are skipped and the result is null only when no arc has one. Example: arcs with 10,
     * null and 5 give 15; arcs that are all null give null.
     */
    private Integer getTempoPercorrenzaAddizionale() {
        Integer t = null;
        // The loop stops before passaggioFine because the arc data sits on the passage where the
        // arc starts; a stretch from 3 to 5 reads passages 3 and 4.
        for (int p = passaggioInizio; p < passaggioFine; p++) {
            t = sumNull(t, io.getTreni().getPercorso(idTreno).get(p - 1).datiPercorsoArco.tempoPercorrenzaAddizionale);
        }
        return t;
    }
    
    /**
     * Same summation for the minimum running time. When passaggioFine equals passaggioInizio + 1,
     * it is the single arc's value.
     */
    private Integer getTempoPercorrenzaMinimo() {
        Integer t = null;
        for (int p = passaggioInizio; p < passaggioFine; p++) {
            t = sumNull(t, io.getTreni().getPercorso(idTreno).get(p - 1).datiPercorsoArco.tempoPercorrenzaMinimo);
        }
        return t;
    }
    
    /**
     * Same summation for the supplementary margin; in percentage form the packed per-arc values
     * are added as plain integers before refreshValues splits them.
     */
    private Integer getTempoPercorrenzaSupplementare() {
        Integer t = null;
        for (int p = passaggioInizio; p < passaggioFine; p++) {
            t = sumNull(t, io.getTreni().getPercorso(idTreno).get(p - 1).datiPercorsoArco.tempoPercorrenzaSupplementare);
        }
        return t;
    }
    
    /**
     * Same summation for the further margin, which updatePM and reset treat only in plain form.
     */
    private Integer getTempoPercorrenzaUlteriore() {
        Integer t = null;
        for (int p = passaggioInizio; p < passaggioFine; p++) {
            t = sumNull(t, io.getTreni().getPercorso(idTreno).get(p - 1).datiPercorsoArco.tempoPercorrenzaUlteriore);
        }
        return t;
    }
    
    /**
     * Null-aware addition for the summing loops. Null means no value rather than zero, so the
     * total stays null until a first non-null value arrives. Example: sumNull(null, 4) is 4,
     * sumNull(4, 6) is 10 and sumNull(null, null) is null.
     */
    private Integer sumNull(Integer v1, Integer v2) {
        if (v1 == null && v2 == null) {
            return null;
        } else if (v1 == null) {
            return v2;
        } else if (v2 == null) {
            return v1;
        }
        return v1 + v2;
    }
    
    /**
     * Cancel path: reset writes the init* values through io, so it has to run before close hands
     * io back to the factory.
     */
    private void resetAndClose() {
        reset();
        close();
    }
    
    /**
     * Converts a split margin into time for the stretch as the sum of a distance part and a
     * percentage part, with nulls counted as 0. The distance part adds the lengths of the
     * stretch's arcs and scales them by val100 per 100000 length units. The percentage part takes
     * pct percent of runTime. Example: length 250000, val100 3, runTime 40 and pct 25 give 7.5 +
     * 10 = 17.5, which rounds to 18.
     */
    private int getMargine(Integer runTime, Integer pct, Integer val100) {
        int metriArco = 0;
        for (int p = passaggioInizio; p < passaggioFine; p++) {
            // Each arc is looked up by idArco in the infrastructure map; the loop covers the same
            // passages as the summing helpers.
            metriArco += io.getInfrastruttura().mapArchi().get(io.getTreni().getPercorso(idTreno).get(p - 1).datiPercorsoArco.idArco).lunghezza;
        }
        double margine100 = (double) metriArco / 100000d * (val100 == null ? 0 : val100);
        // Division by 100d keeps the fraction: pct 25 on runTime 30 gives 7.5, not 0.
        double marginePct = (runTime == null ? 0 : runTime) * ((pct == null ? 0 : pct) / 100d);
        
        // Math.round rounds halves up, so 17.5 becomes 18 and 11.5 becomes 12.
        return (int) Math.round(margine100 + marginePct);
    }
    
    /**
     * Puts the stretch back to the values captured at construction. The fields are refilled first.
     * Then, in one engine action group, lowered running times are raised back, the margins are
     * restored in AumentoMargine order, the running time and minimum running time are set to their
     * initial values, and the start departure is shifted back to initOraPartenza. The
     * current-value fields take the init values only when the group finishes without an exception.
     */
    private void reset() {
        // With nothing changed since construction, neither the fields nor the engine are touched,
        // so Cancel and Reset do nothing on an unedited window.
        if (!isPendingChanges()) return;
        
        // Field texts show the initial values, with null shown as an empty field.
        jTextFieldRT.setText("" + (initRT == null ? "" : initRT));
        jTextFieldMRT.setText("" + (initMRT == null ? "" : initMRT));
        jTextFieldRM.setText("" + (initRM == null ? "" : initRM));
        jTextFieldRMPct.setText("" + (initRMPct == null ? "" : initRMPct));
        jTextFieldRM100.setText("" + (initRM100 == null ? "" : initRM100));
        jTextFieldSM.setText("" + (initSM == null ? "" : initSM));
        jTextFieldSMPct.setText("" + (initSMPct == null ? "" : initSMPct));
        jTextFieldSM100.setText("" + (initSM100 == null ? "" : initSM100));
        jTextFieldPM.setText("" + (initPM == null ? "" : initPM));
        
        // The list gets one entry for each margin form actually shown. refreshValues(true) left
        // exactly one of the plain and split forms visible for each of the additional and
        // supplementary margins, plus the further margin. Each entry holds initial minus current,
        // so for example initRM 5 against rm 8 gives -3. The list is sorted by AumentoMargine's
        // own ordering, which sets the order of the restoring writes below.
        List<AumentoMargine> aumentiMargini = new ArrayList<>();
        
        // isVisible reads the component's own visibility flag as set by refreshValues, not whether
        // the window is on screen.
        if (jTextFieldRM.isVisible()) {
            aumentiMargini.add(new AumentoMargine(sottrai(initRM, rm), "RM"));
        }
        // Split forms are compared in time through getMargine, using the minimum running time as
        // the percentage base.
        if (jTextFieldRMPct.isVisible() && jTextFieldRM100.isVisible()) {
            // Example with the same minimum running time 40 and length 250000: initial percent 25
            // and per-100 part 3 give 18; current percent 10 and part 3 give 7.5 + 4 = 11.5, which
            // rounds to 12; so the entry holds 6.
            aumentiMargini.add(new AumentoMargine(getMargine(initMRT, initRMPct, initRM100) - getMargine(mrt, rmPct, rm100), "RMPct"));
        }
        if (jTextFieldSM.isVisible()) {
            aumentiMargini.add(new AumentoMargine(sottrai(initSM, sm), "SM"));
        }
        if (jTextFieldSMPct.isVisible() && jTextFieldSM100.isVisible()) {
            aumentiMargini.add(new AumentoMargine(getMargine(initMRT, initSMPct, initSM100) - getMargine(mrt, smPct, sm100), "SMPct"));
        }
        if (jTextFieldPM.isVisible()) {
            aumentiMargini.add(new AumentoMargine(sottrai(initPM, pm), "PM"));
        }
        
        //ordina i margini da ripristinare
        Collections.sort(aumentiMargini);
        
        // Everything below runs inside one action group opened by iniziaGruppoAzioni. The catch
        // branch also calls commitGruppoAzioni, so the group is closed on both paths.
        try {
            // Grouping the writes lets the engine treat the whole reset as one action.
            io.getAzioniManager().iniziaGruppoAzioni();
            
            //prima riporto ai valori iniziali i tempi di percorrenza che sono stati diminuiti
            int aumentoRT = rt - initRT;
            // aumentoRT is current minus initial, so a negative value means the running time was
            // lowered; only then is it raised back before the margins are restored. Example:
            // initRT 45 and rt 40 give -5 and trigger this early write.
            if (aumentoRT < 0) {
                if (idTreno.isTrenoSingolo()) {
                    io.getTreni().setTempoPercorrenza(idTreno, passaggioInizio, initRT, true);
                } else {
                    io.getFamiglie().setTempoPercorrenza(idTreno.getIDFamiglia(), getPassaggioInizioFamiglia(), initRT);
                }
            }
            int aumentoMRT = sottrai(mrt, initMRT);
            // sottrai counts null as 0, so a minimum running time cleared by the user (mrt null)
            // against an initial 30 gives -30 and is restored here.
            if (aumentoMRT < 0) {
                if (idTreno.isTrenoSingolo()) {
                    io.getTreni().setTDPMinimo(idTreno, passaggioInizio, initMRT, true);
                } else {
                    io.getFamiglie().setTDPMinimo(idTreno.getIDFamiglia(), getPassaggioInizioFamiglia(), initMRT);
                }
            }
            
            //applica margini
            for (AumentoMargine am : aumentiMargini) {
                // The cases match the names given to AumentoMargine above. Each one writes the
                // initial value in the same form that the field edits use: plain values as they
                // are, and split values packed as per-100 part times 100 plus percent.
                switch (am.getNomeMargine()) {
                    case "RM":
                        if (idTreno.isTrenoSingolo()) {
                            io.getTreni().setTDPAdd(idTreno, passaggioInizio, initRM, true);
                        } else {
                            io.getFamiglie().setTDPAdd(idTreno.getIDFamiglia(), getPassaggioInizioFamiglia(), initRM);
                        }
                        break;
                    // Example: initRM100 3 and initRMPct 25 are written as 325, the same packed
                    // value the constructor split.
                    case "RMPct":
                        if (idTreno.isTrenoSingolo()) {
                            io.getTreni().setTDPAdd(idTreno, passaggioInizio, initRM100 * 100 + initRMPct, true);
                        } else {
                            io.getFamiglie().setTDPAdd(idTreno.getIDFamiglia(), getPassaggioInizioFamiglia(), initRM100 * 100 + initRMPct);
                        }
                        break;
                    case "SM":
                        if (idTreno.isTrenoSingolo()) {
                            io.getTreni().setTDPSupp(idTreno, passaggioInizio, initSM, true);
                        } else {
                            io.getFamiglie().setTDPSupp(idTreno.getIDFamiglia(), getPassaggioInizioFamiglia(), initSM);
                        }
                        break;
                    case "SMPct":
                        if (idTreno.isTrenoSingolo()) {
                            io.getTreni().setTDPSupp(idTreno, passaggioInizio, initSM100 * 100 + initSMPct, true);
                        } else {
                            io.getFamiglie().setTDPSupp(idTreno.getIDFamiglia(), getPassaggioInizioFamiglia(), initSM100 * 100 + initSMPct);
                        }
                        break;
                    case "PM":
                        if (idTreno.isTrenoSingolo()) {
                            io.getTreni().setTDPUlt(idTreno, passaggioInizio, initPM, true);
                        } else {
                            io.getFamiglie().setTDPUlt(idTreno.getIDFamiglia(), getPassaggioInizioFamiglia(), initPM);
                        }
                        break;
                }
            }
            
            //modifico i tempi di percorrenza
            if (idTreno.isTrenoSingolo()) {
                // Running time and minimum running time are written once more, unconditionally,
                // after the margins, so their final state comes from these writes whatever the
                // earlier steps did.
                io.getTreni().setTempoPercorrenza(idTreno, passaggioInizio, initRT, true);
                io.getTreni().setTDPMinimo(idTreno, passaggioInizio, initMRT, jRadioButtonPrima.isSelected());
            } else {
                io.getFamiglie().setTempoPercorrenza(idTreno.getIDFamiglia(), getPassaggioInizioFamiglia(), initRT);
                io.getFamiglie().setTDPMinimo(idTreno.getIDFamiglia(), getPassaggioInizioFamiglia(), initMRT);
            }
            
            //riporto il treno in partenza a init
            int shiftAvantiPartenza = io.getTreni().getPercorso(idTreno).get(passaggioInizio - 1).oraPartenza - initOraPartenza;
            // Difference between the start departure now and at construction; a positive value
            // means the train now leaves later. Example: initOraPartenza 480 and a current 470
            // give -10, so a single train is moved by +10 and a family's first departure is raised
            // by 10.
            if (shiftAvantiPartenza != 0) {
                if (idTreno.isTrenoSingolo()) {
                    io.getTreni().traslaOrario(idTreno, -shiftAvantiPartenza);
                } else {
                    // A family train with a progressive adjusts the family's first-train
                    // departure; otherwise the symmetric first-train departure is adjusted, as in
                    // the update methods.
                    if (idTreno.getProgressivaTrenoFamiglia() != null) {
                        io.getFamiglie().setPartenzaPrimoTreno(idTreno.getIDFamiglia(), io.getFamiglie().getPartenzaPrimoTreno(idTreno.getIDFamiglia()) - shiftAvantiPartenza);
                    } else {
                        io.getFamiglie().setPartenzaPrimoTrenoSimmetrico(idTreno.getIDFamiglia(), io.getFamiglie().getPartenzaPrimoTrenoSimmetrico(idTreno.getIDFamiglia()) - shiftAvantiPartenza);
                    }
                }
            }
            
            // Closes the action group; the engine applies nothing further here before the fields
            // are set.
            io.getAzioniManager().commitGruppoAzioni();
            
            // Current values take the init values only after a successful commit, so
            // isPendingChanges stays true when a permission or constraint error stopped a step.
            rt = initRT;
            mrt = initMRT;
            rm = initRM;
            rmPct = initRMPct;
            rm100 = initRM100;
            sm = initSM;
            smPct = initSMPct;
            sm100 = initSM100;
            pm = initPM;
            
        } catch (PermessiException | VincoloOrarioException ex) {
            // The group is committed even on failure, which keeps any writes made before the
            // exception. The error is only printed, and rt to pm keep their previous values.
            io.getAzioniManager().commitGruppoAzioni();
            ex.printStackTrace();
        }
        
    }
    
    /**
     * n1 - n2 (null vale 0)
     */
    private int sottrai(Integer n1, Integer n2) {
        // Treats each null as 0 so that nullable values can be compared as plain integers.
        // Example: sottrai(null, 7) is -7 and sottrai(12, null) is 12.
        if (n1 == null && n2 == null) return 0;
        return (n1 == null ? 0 : n1) - (n2 == null ? 0 : n2);
    }
    
    /**
     * ritorna il passaggio della famiglia corrispondente al passaggio del treno
     * @return il passaggio della famiglia corrispondente al passaggio del treno
     */
    private int getPassaggioInizioFamiglia() {
        // Family-level writes address the family's passages rather than the train's, so every
        // family call in reset translates passaggioInizio through the engine first.
        return io.getTreni().getPassaggioFamigliaDaPassaggioTreno(idTreno, passaggioInizio);
    }
    
    /**
     * This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup = new javax.swing.ButtonGroup();
        jLabelTrainNumber = new javax.swing.JLabel();
        jLabelPassDescriptor = new javax.swing.JLabel();
        jLabelTrainGroup = new javax.swing.JLabel();
        jTextFieldSM = new javax.swing.JTextField();
        jLabelPM = new javax.swing.JLabel();
        jTextFieldPM = new javax.swing.JTextField();
        jPanel2 = new javax.swing.JPanel();
        jButtonOK = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();
        jButtonReset = new javax.swing.JButton();
        jPanelDirection = new javax.swing.JPanel();
        jRadioButtonPrima = new javax.swing.JRadioButton();
        jRadioButtonDopo = new javax.swing.JRadioButton();
        jLabelMoveTimetable = new javax.swing.JLabel();
        jLabelRM = new javax.swing.JLabel();
        jTextFieldRM = new javax.swing.JTextField();
        jLabelSM = new javax.swing.JLabel();
        jTextFieldMRT = new javax.swing.JTextField();
        jLabelMRT = new javax.swing.JLabel();
        jLabelRM100 = new javax.swing.JLabel();
        jTextFieldRM100 = new javax.swing.JTextField();
        jLabelRMPct = new javax.swing.JLabel();
        jTextFieldRMPct = new javax.swing.JTextField();
        jLabelSM100 = new javax.swing.JLabel();
        jTextFieldSM100 = new javax.swing.JTextField();
        jLabelSMPct = new javax.swing.JLabel();
        jTextFieldSMPct = new javax.swing.JTextField();
        jLabelRT = new javax.swing.JLabel();
        jTextFieldRT = new javax.swing.JTextField();

        // The frame does nothing by itself when the user closes it; formWindowClosing decides
        // whether to close at once or to ask for confirmation first.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // Placeholder texts set here are replaced by the localized ones in the constructor.
        jLabelTrainNumber.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelTrainNumber.setText("tn");

        jLabelPassDescriptor.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelPassDescriptor.setText("pass");

        jLabelTrainGroup.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelTrainGroup.setText("tg");

        jTextFieldSM.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                jTextFieldSMFocusLost(evt);
            }
        });
        jTextFieldSM.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextFieldSMActionPerformed(evt);
            }
        });

        jLabelPM.setText("PM");

        jTextFieldPM.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                jTextFieldPMFocusLost(evt);
            }
        });
        jTextFieldPM.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextFieldPMActionPerformed(evt);
            }
        });

        jButtonOK.setText("OK");
        jButtonOK.setMargin(new java.awt.Insets(2, 8, 2, 8));
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("canc");
        jButtonCancel.setMargin(new java.awt.Insets(2, 8, 2, 8));
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        jButtonReset.setText("res");
        jButtonReset.setMargin(new java.awt.Insets(2, 8, 2, 8));
        jButtonReset.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonResetActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jButtonOK)
                .addGap(18, 45, Short.MAX_VALUE)
                .addComponent(jButtonReset)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonCancel)
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonCancel)
                    .addComponent(jButtonReset)))
        );

        // Both direction buttons share one ButtonGroup, so selecting one clears the other.
        // checkTimetableEditable may force either one and lock both.
        buttonGroup.add(jRadioButtonPrima);
        jRadioButtonPrima.setText("dwnw");

        buttonGroup.add(jRadioButtonDopo);
        // Dopo starts selected, and its state is the direction flag passed to single-train engine
        // writes.
        jRadioButtonDopo.setSelected(true);
        jRadioButtonDopo.setText("upw");

        jLabelMoveTimetable.setText("move");

        javax.swing.GroupLayout jPanelDirectionLayout = new javax.swing.GroupLayout(jPanelDirection);
        jPanelDirection.setLayout(jPanelDirectionLayout);
        jPanelDirectionLayout.setHorizontalGroup(
            jPanelDirectionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelDirectionLayout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabelMoveTimetable)
                .addGap(6, 6, 6)
                .addGroup(jPanelDirectionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jRadioButtonDopo)
                    .addComponent(jRadioButtonPrima))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelDirectionLayout.setVerticalGroup(
            jPanelDirectionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelDirectionLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanelDirectionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioButtonPrima)
                    .addComponent(jLabelMoveTimetable))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonDopo)
                .addGap(0, 0, 0))
        );

        jLabelRM.setText("RM");

        jTextFieldRM.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                jTextFieldRMFocusLost(evt);
            }
        });
        jTextFieldRM.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextFieldRMActionPerformed(evt);
            }
        });

        jLabelSM.setText("SM");

        jTextFieldMRT.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                jTextFieldMRTFocusLost(evt);
            }
        });
        jTextFieldMRT.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextFieldMRTActionPerformed(evt);
            }
        });

        jLabelMRT.setText("min RT");

        jLabelRM100.setText("RM100");

        jTextFieldRM100.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                jTextFieldRM100FocusLost(evt);
            }
        });
        jTextFieldRM100.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextFieldRM100ActionPerformed(evt);
            }
        });

        jLabelRMPct.setText("RMPct");

        jTextFieldRMPct.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                jTextFieldRMPctFocusLost(evt);
            }
        });
        jTextFieldRMPct.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextFieldRMPctActionPerformed(evt);
            }
        });

        jLabelSM100.setText("SM100");

        jTextFieldSM100.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                jTextFieldSM100FocusLost(evt);
            }
        });
        jTextFieldSM100.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextFieldSM100ActionPerformed(evt);
            }
        });

        jLabelSMPct.setText("SMPct");

        jTextFieldSMPct.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                jTextFieldSMPctFocusLost(evt);
            }
        });
        jTextFieldSMPct.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextFieldSMPctActionPerformed(evt);
            }
        });

        jLabelRT.setText("RT");

        jTextFieldRT.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                jTextFieldRTFocusLost(evt);
            }
        });
        jTextFieldRT.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextFieldRTActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jPanelDirection, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelMRT, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabelRM, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabelSM, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabelPM, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabelRM100, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabelRMPct, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabelSM100, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabelSMPct, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabelRT, javax.swing.GroupLayout.Alignment.TRAILING))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(jTextFieldMRT)
                            .addComponent(jTextFieldPM, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jTextFieldSM, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jTextFieldRM, javax.swing.GroupLayout.DEFAULT_SIZE, 99, Short.MAX_VALUE)
                            .addComponent(jTextFieldRM100, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jTextFieldRMPct, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jTextFieldSM100)
                            .addComponent(jTextFieldSMPct)
                            .addComponent(jTextFieldRT))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(jLabelTrainGroup, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabelPassDescriptor, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabelTrainNumber, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelTrainNumber)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabelPassDescriptor)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabelTrainGroup)
                .addGap(18, 18, 18)
                .addComponent(jPanelDirection, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelRT)
                    .addComponent(jTextFieldRT, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFieldMRT, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelMRT))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelRM)
                    .addComponent(jTextFieldRM, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelRM100)
                    .addComponent(jTextFieldRM100, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelRMPct)
                    .addComponent(jTextFieldRMPct, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelSM)
                    .addComponent(jTextFieldSM, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelSM100)
                    .addComponent(jTextFieldSM100, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelSMPct)
                    .addComponent(jTextFieldSMPct, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelPM)
                    .addComponent(jTextFieldPM, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the bare form; the constructor packs again after texts and saved settings are
        // applied.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Leaving the field commits its value. The boolean result is ignored because a rejected value
     * has already been reported and its text restored.
     */
    private void jTextFieldSMFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_jTextFieldSMFocusLost
        updateSM();
    }//GEN-LAST:event_jTextFieldSMFocusLost

    private void jTextFieldSMActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTextFieldSMActionPerformed
        // Enter in this field closes the window once the value is accepted.
        if (updateSM()) {
            // close keeps every edit already written to the engine; it only releases io, saves
            // settings and disposes.
            close();
        }
    }//GEN-LAST:event_jTextFieldSMActionPerformed

    /**
     * Commits the further margin on focus loss; updatePM reports any error itself.
     */
    private void jTextFieldPMFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_jTextFieldPMFocusLost
        updatePM();
    }//GEN-LAST:event_jTextFieldPMFocusLost

    private void jTextFieldPMActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTextFieldPMActionPerformed
        // Enter in the further margin field closes the window in the same way as the
        // supplementary field.
        if (updatePM()) {
            // A rejected value returns false, so the window stays open with the previous value
            // restored in the field.
            close();
        }
    }//GEN-LAST:event_jTextFieldPMActionPerformed

    /**
     * OK writes nothing itself; values reach the engine only through the fields' focus-lost and
     * Enter handlers.
     */
    private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        close();
    }//GEN-LAST:event_jButtonOKActionPerformed

    /**
     * Cancel undoes every edit through reset before closing.
     */
    private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
        resetAndClose();
    }//GEN-LAST:event_jButtonCancelActionPerformed

    /**
     * Reset restores the initial values and keeps the window open for further edits.
     */
    private void jButtonResetActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonResetActionPerformed
        reset();
    }//GEN-LAST:event_jButtonResetActionPerformed

    /**
     * Commits the plain additional margin when focus leaves the field.
     */
    private void jTextFieldRMFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_jTextFieldRMFocusLost
        updateRM();
    }//GEN-LAST:event_jTextFieldRMFocusLost

    private void jTextFieldRMActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTextFieldRMActionPerformed
        // Enter commits and closes only when updateRM accepted the value.
        if (updateRM()) {
            close();
        }
    }//GEN-LAST:event_jTextFieldRMActionPerformed

    /**
     * Commits the minimum running time when focus leaves the field.
     */
    private void jTextFieldMRTFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_jTextFieldMRTFocusLost
        updateMRT();
    }//GEN-LAST:event_jTextFieldMRTFocusLost

    private void jTextFieldMRTActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTextFieldMRTActionPerformed
        // Enter commits and closes only on acceptance, as in the other fields.
        if (updateMRT()) {
            close();
        }
    }//GEN-LAST:event_jTextFieldMRTActionPerformed

    /**
     * true se sono state fatte modifiche (rispetto al valore di costruzione della finestra)
     * @return true se sono state fatte modifiche (rispetto al valore di costruzione della finestra)
     */
    private boolean isPendingChanges() {
        // Each current value is compared with its snapshot through Objects.equals, so null on both
        // sides counts as unchanged and null against 0 counts as changed.
        return !Objects.equals(initMRT, mrt) ||
                !Objects.equals(initRT, rt) ||
                !Objects.equals(initPM, pm) ||
                !Objects.equals(initRM, rm) ||
                !Objects.equals(initRMPct, rmPct) ||
                !Objects.equals(initRM100, rm100) ||
                !Objects.equals(initSM, sm) ||
                !Objects.equals(initSMPct, smPct) ||
                !Objects.equals(initSM100, sm100)
                ;
    }
    
    /**
     * Decides what a window-close request does, since the frame itself does nothing on close.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        // Without edits the window closes at once and keeps the engine state as it is.
        if (!isPendingChanges()) {
            //nessuna modifica nominale
            close();
        } else {
            // Asks for confirmation with the localized message and title; the option type is
            // passed as an integer code to TrenoOptionPane.
            int opzione = TrenoOptionPane.showConfirmDialog(this, 
                    testi.getString("GraphicalRunningTimeEditor.confirmCloseMessage"),
                    testi.getString("GraphicalRunningTimeEditor.confirmCloseTitle"), 
                    10);

            // Only the answer matching this code resets and closes; any other answer leaves the
            // window open with its edits.
            if (opzione == 11) {
                resetAndClose();
            }
        }
    }//GEN-LAST:event_formWindowClosing

    /**
     * Commits the per-100 part of the split additional margin on focus loss.
     */
    private void jTextFieldRM100FocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_jTextFieldRM100FocusLost
        updateRM100();
    }//GEN-LAST:event_jTextFieldRM100FocusLost

    private void jTextFieldRM100ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTextFieldRM100ActionPerformed
        // Enter closes only when the new per-100 value was accepted.
        if (updateRM100()) {
            close();
        }
    }//GEN-LAST:event_jTextFieldRM100ActionPerformed

    /**
     * Commits the percent part of the split additional margin on focus loss.
     */
    private void jTextFieldRMPctFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_jTextFieldRMPctFocusLost
        updateRMPct();
    }//GEN-LAST:event_jTextFieldRMPctFocusLost

    private void jTextFieldRMPctActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTextFieldRMPctActionPerformed
        // Enter closes only when the percent was accepted, which requires a value from 0 to 99.
        if (updateRMPct()) {
            close();
        }
    }//GEN-LAST:event_jTextFieldRMPctActionPerformed

    /**
     * Commits the per-100 part of the split supplementary margin on focus loss.
     */
    private void jTextFieldSM100FocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_jTextFieldSM100FocusLost
        updateSM100();
    }//GEN-LAST:event_jTextFieldSM100FocusLost

    private void jTextFieldSM100ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTextFieldSM100ActionPerformed
        if (updateSM100()) {
            close();
        }
    }//GEN-LAST:event_jTextFieldSM100ActionPerformed

    /**
     * Commits the percent part of the split supplementary margin on focus loss.
     */
    private void jTextFieldSMPctFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_jTextFieldSMPctFocusLost
        updateSMPct();
    }//GEN-LAST:event_jTextFieldSMPctFocusLost

    private void jTextFieldSMPctActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTextFieldSMPctActionPerformed
        if (updateSMPct()) {
            close();
        }
    }//GEN-LAST:event_jTextFieldSMPctActionPerformed

    /**
     * Commits the running time on focus loss; blank or non-positive text is rejected there.
     */
    private void jTextFieldRTFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_jTextFieldRTFocusLost
        updateRT();
    }//GEN-LAST:event_jTextFieldRTFocusLost

    private void jTextFieldRTActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTextFieldRTActionPerformed
        // Enter closes only when the running time was accepted.
        if (updateRT()) {
            close();
        }
    }//GEN-LAST:event_jTextFieldRTActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup;
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JButton jButtonReset;
    private javax.swing.JLabel jLabelMRT;
    private javax.swing.JLabel jLabelMoveTimetable;
    private javax.swing.JLabel jLabelPM;
    private javax.swing.JLabel jLabelPassDescriptor;
    private javax.swing.JLabel jLabelRM;
    private javax.swing.JLabel jLabelRM100;
    private javax.swing.JLabel jLabelRMPct;
    private javax.swing.JLabel jLabelRT;
    private javax.swing.JLabel jLabelSM;
    private javax.swing.JLabel jLabelSM100;
    private javax.swing.JLabel jLabelSMPct;
    private javax.swing.JLabel jLabelTrainGroup;
    private javax.swing.JLabel jLabelTrainNumber;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanelDirection;
    private javax.swing.JRadioButton jRadioButtonDopo;
    private javax.swing.JRadioButton jRadioButtonPrima;
    private javax.swing.JTextField jTextFieldMRT;
    private javax.swing.JTextField jTextFieldPM;
    private javax.swing.JTextField jTextFieldRM;
    private javax.swing.JTextField jTextFieldRM100;
    private javax.swing.JTextField jTextFieldRMPct;
    private javax.swing.JTextField jTextFieldRT;
    private javax.swing.JTextField jTextFieldSM;
    private javax.swing.JTextField jTextFieldSM100;
    private javax.swing.JTextField jTextFieldSMPct;
    // End of variables declaration//GEN-END:variables

    @Override
    public void close() {
        // Hands io back to the factory; after this the window must make no engine call.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        // Writes the window settings into the same map that the constructor loaded them from.
        SalvataggiFrame.salva(this, valoriSalvati);
        dispose();
    }

    /**
     * Print is left empty: this window has nothing to print.
     */
    @Override
    public void print() {
        
    }

    /**
     * Save is left empty as well, because every edit is written to the engine as soon as it is
     * accepted.
     */
    @Override
    public void save() {
        
    }
    
    /**
     * ritorna true se la modifica dell'orario è consentita (nel caso di famiglia: vero se e solo se barriere rispettate)
     */
    private boolean checkTimetableEditable() {
        // Single trains are always editable and keep their direction buttons as they are. For
        // families, each symmetry progressive is compared with passaggioInizio, and progressives
        // on both sides make the stretch non-editable. Example: progressives {2, 8} with
        // passaggioInizio 5 set both before and after, so the result is false; {2} alone forces
        // Dopo and locks both buttons.
        if (!idTreno.isTrenoSingolo()) {
            Set<Integer> progressiveSimmetria = io.getFamiglie().getProgressiveSimmetria(idTreno.getIDFamiglia());
            // An empty set means no barrier, which falls through to re-enabling both buttons
            // below.
            if (!progressiveSimmetria.isEmpty()) {
                before = false;
                after = false;
                
                //controlla se sono contenuto nelle barriere
                for (int progressiva : progressiveSimmetria) {
                    // A progressive equal to passaggioInizio counts as before.
                    if (progressiva <= passaggioInizio) {
                        before = true;
                    } else {
                        after = true;
                    }
                }
                
                // Returning false leaves the buttons untouched; both callers then dispose or close
                // the window.
                if (before && after) {
                    return false;
                } else if (before) {
                    //barriera prima
                    jRadioButtonDopo.setSelected(true);
                    // Both buttons are disabled and given the same tooltip, so the forced
                    // direction cannot be changed.
                    jRadioButtonPrima.setEnabled(false);
                    jRadioButtonDopo.setEnabled(false);
                    jRadioButtonPrima.setToolTipText(testi.getString("GraphicalRunningTimeEditor.trainGroupWithLockedStations"));
                    jRadioButtonDopo.setToolTipText(testi.getString("GraphicalRunningTimeEditor.trainGroupWithLockedStations"));
                } else if (after) {
                    //barriera dopo
                    jRadioButtonPrima.setSelected(true);
                    // A barrier only after the stretch forces Prima, the mirror case of the branch
                    // above.
                    jRadioButtonPrima.setEnabled(false);
                    jRadioButtonDopo.setEnabled(false);
                    jRadioButtonPrima.setToolTipText(testi.getString("GraphicalRunningTimeEditor.trainGroupWithLockedStations"));
                    jRadioButtonDopo.setToolTipText(testi.getString("GraphicalRunningTimeEditor.trainGroupWithLockedStations"));
                }
            } else {
                before = false;
                after = false;
            }
            
            // With no progressive on either side, both buttons are re-enabled and their tooltips
            // cleared, which undoes an earlier lock after a refresh.
            if (!before && !after) {
                jRadioButtonPrima.setEnabled(true);
                jRadioButtonDopo.setEnabled(true);
                jRadioButtonPrima.setToolTipText(null);
                jRadioButtonDopo.setToolTipText(null);
            }
        }
        return true;
    }

    @Override
    public void aggiornaBottoneSalva() {
        //non c'è il bottone salva, niente
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        // Reacts only when the refresh lists this train (single) or its family as modified; a null
        // list counts as not modified.
        if ((idTreno.isTrenoSingolo() && dataRefreshedList.treniModificati != null && dataRefreshedList.treniModificati.contains(idTreno))
                || (!idTreno.isTrenoSingolo() && dataRefreshedList.famiglieModificate != null && dataRefreshedList.famiglieModificate.contains(idTreno.getIDFamiglia()))) {
            
            // Barriers may have changed, so editability is checked again. A stretch that is now
            // locked gets an error message and the window closes.
            if (!checkTimetableEditable()) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("GraphicalRunningTimeEditor.lockedTimetable"), testi.getString("GraphicalRunningTimeEditor.Error"), 2);
                close();
            } else {
                // Otherwise all values are reread and visibility is applied again; refreshValues
                // only hides or disables fields, so fields already hidden stay hidden.
                refreshValues(true);
            }
        }
    }
    
    /**
     * Commits the running-time field and returns whether the value was accepted, which tells the
     * Enter handlers whether to close. A single train passes Dopo's state as the engine's
     * direction flag. A family sets the running time on its matching passage and, with Prima
     * selected, moves its first departure by the change. Permission or constraint errors from the
     * engine are shown, and the field falls back to rt.
     */
    private boolean updateRT() {
        int tempoAggiuntivo;
        Integer newRT;
        try {
            // parseInt failures from non-numeric text or values beyond int range land in the catch
            // below.
            newRT = jTextFieldRT.getText().isEmpty() ? null : Integer.parseInt(jTextFieldRT.getText());
        } catch (Exception e) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("GraphicalRunningTimeEditor.InvalidValue"), testi.getString("GraphicalRunningTimeEditor.Error"), 2);
            jTextFieldRT.setText("" + (rt == null ? "" : rt));
            return false;
        }

        // A blank field gives null and is rejected here along with zero and negative values, so a
        // running time can never be cleared.
        if (newRT == null || newRT <= 0) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("GraphicalRunningTimeEditor.ValueNotPositive"), testi.getString("GraphicalStopTimeEditor.Error"), 2);
            jTextFieldRT.setText("" + (rt == null ? "" : rt));
            return false;
        }
        
        // An unchanged value returns true without any engine write.
        if (Objects.equals(newRT, rt)) return true;

        try {
            // For single trains the engine alone moves the timetable, as directed by the flag.
            if (idTreno.isTrenoSingolo()) {
                io.getTreni().setTempoPercorrenza(idTreno, passaggioInizio, newRT, jRadioButtonDopo.isSelected());
            } else {
                // Family writes address the family passage that corresponds to the train's start
                // passage.
                io.getFamiglie().setTempoPercorrenza(idTreno.getIDFamiglia(), io.getTreni().getPassaggioFamigliaDaPassaggioTreno(idTreno, passaggioInizio), newRT);

                //spostando prima, anticipo la partenza del primo treno della famiglia dell'aumento
                if (jRadioButtonPrima.isSelected()) {
                    // Example: rt 40 raised to 45 gives 5, so a first departure of 600 becomes
                    // 595; a decrease gives a negative value and moves it later.
                    tempoAggiuntivo = (newRT == null ? 0 : newRT) - (rt == null ? 0 : rt);

                    // Trains with a family progressive move the normal first-train departure; the
                    // others move the symmetric one.
                    if (idTreno.getProgressivaTrenoFamiglia() != null) {
                        io.getFamiglie().setPartenzaPrimoTreno(idTreno.getIDFamiglia(), io.getFamiglie().getPartenzaPrimoTreno(idTreno.getIDFamiglia()) - tempoAggiuntivo);
                    } else {
                        io.getFamiglie().setPartenzaPrimoTrenoSimmetrico(idTreno.getIDFamiglia(), io.getFamiglie().getPartenzaPrimoTrenoSimmetrico(idTreno.getIDFamiglia()) - tempoAggiuntivo);
                    }
                }
            }

        } catch (PermessiException | VincoloOrarioException ex) {
            // The exception text goes into the localized message, and the field falls back to the
            // last value read from the engine.
            TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("GraphicalRunningTimeEditor.ForbiddenOperation"), ex.getMessage()), testi.getString("GraphicalStopTimeEditor.Error"), 2);
            jTextFieldRT.setText("" + (rt == null ? "" : rt));
            return false;
        }
        
        // Values are reread from the engine instead of copied from newRT, so every field shows
        // what the engine actually stored.
        refreshValues(false);
        return true;
    }
    
    /**
     * Works like updateRT, except that a blank field is accepted as null and passed to the engine,
     * which clears the minimum running time.
     */
    private boolean updateMRT() {
        int tempoAggiuntivo;
        Integer newMRT;
        try {
            // Blank text becomes null here, while text that does not parse is rejected.
            newMRT = jTextFieldMRT.getText().isEmpty() ? null : Integer.parseInt(jTextFieldMRT.getText());
        } catch (Exception e) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("GraphicalRunningTimeEditor.InvalidValue"), testi.getString("GraphicalRunningTimeEditor.Error"), 2);
            jTextFieldMRT.setText("" + (mrt == null ? "" : mrt));
            return false;
        }

        // Only a present value of zero or less is rejected; null passes.
        if (newMRT != null && newMRT <= 0) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("GraphicalRunningTimeEditor.ValueNotPositive"), testi.getString("GraphicalStopTimeEditor.Error"), 2);
            jTextFieldMRT.setText("" + (mrt == null ? "" : mrt));
            return false;
        }
        
        // Unchanged values, including null against null, skip the engine write.
        if (Objects.equals(newMRT, mrt)) return true;

        try {
            if (idTreno.isTrenoSingolo()) {
                io.getTreni().setTDPMinimo(idTreno, passaggioInizio, newMRT, jRadioButtonDopo.isSelected());
            } else {
                // The shift is computed from the requested values before the write, with null
                // counting as 0. Example: mrt 30 set to 34 moves the first departure 4 earlier
                // when Prima is selected.
                tempoAggiuntivo = (newMRT == null ? 0 : newMRT) - (mrt == null ? 0 : mrt);

                // The family write happens before the departure shift, in the same order as in
                // updateRT.
                io.getFamiglie().setTDPMinimo(idTreno.getIDFamiglia(), io.getTreni().getPassaggioFamigliaDaPassaggioTreno(idTreno, passaggioInizio), newMRT);

                //spostando prima, anticipo la partenza del primo treno della famiglia dell'aumento
                if (jRadioButtonPrima.isSelected()) {
                    if (idTreno.getProgressivaTrenoFamiglia() != null) {
                        io.getFamiglie().setPartenzaPrimoTreno(idTreno.getIDFamiglia(), io.getFamiglie().getPartenzaPrimoTreno(idTreno.getIDFamiglia()) - tempoAggiuntivo);
                    } else {
                        io.getFamiglie().setPartenzaPrimoTrenoSimmetrico(idTreno.getIDFamiglia(), io.getFamiglie().getPartenzaPrimoTrenoSimmetrico(idTreno.getIDFamiglia()) - tempoAggiuntivo);
                    }
                }
            }
        } catch (PermessiException | VincoloOrarioException ex) {
            TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("GraphicalRunningTimeEditor.ForbiddenOperation"), ex.getMessage()), testi.getString("GraphicalStopTimeEditor.Error"), 2);
            jTextFieldMRT.setText("" + (mrt == null ? "" : mrt));
            return false;
        }
        
        refreshValues(false);
        return true;
    }
    
    /**
     * ritorna true se i margini sono obbligatori (sempre per le famiglie): un campo vuoto vale allora 0
     */
    private boolean isMarginiObbligatori() {
        // Families always count as mandatory, so the engine is not consulted for them. For a
        // single train, isAllungamentiObbligatori on its IDFamiglia decides.
        return !idTreno.isTrenoSingolo() || io.getFamiglie().isAllungamentiObbligatori(idTreno.getIDFamiglia());
    }
    
    /**
     * Commits the plain additional margin. No sign check is made. For a family with Prima
     * selected, the first departure moves by the measured shift of an arrival rather than by the
     * difference between the requested values.
     */
    private boolean updateRM() {
        Integer newRM;
        try {
            // A blank field means 0 when margins are mandatory and null, meaning no margin,
            // otherwise.
            newRM = jTextFieldRM.getText().isEmpty() ? isMarginiObbligatori() ? 0 : null : Integer.parseInt(jTextFieldRM.getText());
        } catch (Exception e) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("GraphicalRunningTimeEditor.InvalidValue"), testi.getString("GraphicalRunningTimeEditor.Error"), 2);
            jTextFieldRM.setText("" + (rm == null ? "" : rm));
            return false;
        }
        
        // Unchanged values, including a blank field mapping back to the same null or 0, skip the
        // engine write.
        if (Objects.equals(newRM, rm)) return true;

        try {
            if (idTreno.isTrenoSingolo()) {
                io.getTreni().setTDPAdd(idTreno, passaggioInizio, newRM, jRadioButtonDopo.isSelected());
            } else {
                // Index passaggioInizio is 0-based, so this reads the passage right after the
                // start. Its arrival is captured before and after the write, and the difference
                // drives the departure shift. Example: arrival 620 before and 623 after give 3,
                // moving the first departure 3 earlier.
                int oraArrivoPre = io.getTreni().getPercorso(idTreno).get(passaggioInizio).oraArrivo;
                io.getFamiglie().setTDPAdd(idTreno.getIDFamiglia(), io.getTreni().getPassaggioFamigliaDaPassaggioTreno(idTreno, passaggioInizio), newRM);

                //spostando prima, anticipo la partenza del primo treno della famiglia dello spostamento dell'arrivo
                if (jRadioButtonPrima.isSelected()) {
                    int tempoAggiuntivo = io.getTreni().getPercorso(idTreno).get(passaggioInizio).oraArrivo - oraArrivoPre;

                    if (idTreno.getProgressivaTrenoFamiglia() != null) {
                        io.getFamiglie().setPartenzaPrimoTreno(idTreno.getIDFamiglia(), io.getFamiglie().getPartenzaPrimoTreno(idTreno.getIDFamiglia()) - tempoAggiuntivo);
                    } else {
                        io.getFamiglie().setPartenzaPrimoTrenoSimmetrico(idTreno.getIDFamiglia(), io.getFamiglie().getPartenzaPrimoTrenoSimmetrico(idTreno.getIDFamiglia()) - tempoAggiuntivo);
                    }
                }
            }

        } catch (PermessiException | VincoloOrarioException ex) {
            TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("GraphicalRunningTimeEditor.ForbiddenOperation"), ex.getMessage()), testi.getString("GraphicalStopTimeEditor.Error"), 2);
            jTextFieldRM.setText("" + (rm == null ? "" : rm));
            return false;
        }
        
        refreshValues(false);
        return true;
    }
    
    /**
     * Commits the percent part of a split additional margin. A blank field means 0, and values
     * outside 0 to 99 are rejected because they would spill into the per-100 digits of the packed
     * value. For families with Prima selected, the arrival is measured before and after the write
     * as in updateRM.
     */
    private boolean updateRMPct() {
        Integer newRMPct;
        try {
            newRMPct = jTextFieldRMPct.getText().isEmpty() ? 0 : Integer.parseInt(jTextFieldRMPct.getText());
        } catch (Exception e) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("GraphicalRunningTimeEditor.InvalidValue"), testi.getString("GraphicalRunningTimeEditor.Error"), 2);
            jTextFieldRMPct.setText("" + (rmPct == null ? "" : rmPct));
            return false;
        }
        
        // Example: 100 is rejected because packed with a per-100 part of 3 it would read back as
        // percent 0 and part 4.
        if (newRMPct < 0 || newRMPct >= 100) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("GraphicalRunningTimeEditor.InvalidValue"), testi.getString("GraphicalRunningTimeEditor.Error"), 2);
            jTextFieldRMPct.setText("" + (rmPct == null ? "" : rmPct));
            return false;
        }
        
        // An unchanged percent skips the write even when rm100 was changed elsewhere, since that
        // change was already written.
        if (Objects.equals(newRMPct, rmPct)) return true;

        try {
            if (idTreno.isTrenoSingolo()) {
                // Packs the current per-100 part with the new percent, a null rm100 counting as 0.
                // Example: rm100 3 and a new percent 25 send 325.
                io.getTreni().setTDPAdd(idTreno, passaggioInizio, (rm100 == null ? 0 : rm100) * 100 + newRMPct, jRadioButtonDopo.isSelected());
            } else {
                // Arrival after the start passage, captured before the write so the shift can be
                // measured afterwards.
                int oraArrivoPre = io.getTreni().getPercorso(idTreno).get(passaggioInizio).oraArrivo;
                io.getFamiglie().setTDPAdd(idTreno.getIDFamiglia(), io.getTreni().getPassaggioFamigliaDaPassaggioTreno(idTreno, passaggioInizio), (rm100 == null ? 0 : rm100) * 100 + newRMPct);

                //spostando prima, anticipo la partenza del primo treno della famiglia dello spostamento dell'arrivo
                if (jRadioButtonPrima.isSelected()) {
                    int tempoAggiuntivo = io.getTreni().getPercorso(idTreno).get(passaggioInizio).oraArrivo - oraArrivoPre;

                    if (idTreno.getProgressivaTrenoFamiglia() != null) {
                        io.getFamiglie().setPartenzaPrimoTreno(idTreno.getIDFamiglia(), io.getFamiglie().getPartenzaPrimoTreno(idTreno.getIDFamiglia()) - tempoAggiuntivo);
                    } else {
                        io.getFamiglie().setPartenzaPrimoTrenoSimmetrico(idTreno.getIDFamiglia(), io.getFamiglie().getPartenzaPrimoTrenoSimmetrico(idTreno.getIDFamiglia()) - tempoAggiuntivo);
                    }
                }
            }

        } catch (PermessiException | VincoloOrarioException ex) {
            TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("GraphicalRunningTimeEditor.ForbiddenOperation"), ex.getMessage()), testi.getString("GraphicalStopTimeEditor.Error"), 2);
            jTextFieldRMPct.setText("" + (rmPct == null ? "" : rmPct));
            return false;
        }
        
        refreshValues(false);
        return true;
    }
    
    /**
     * Commits the per-100 part of a split additional margin. A blank field means 0, and there is
     * no range or sign check.
     */
    private boolean updateRM100() {
        Integer newRM100;
        try {
            // Blank text becomes 0, so clearing the field removes the distance part but keeps the
            // percent.
            newRM100 = jTextFieldRM100.getText().isEmpty() ? 0 : Integer.parseInt(jTextFieldRM100.getText());
        } catch (Exception e) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("GraphicalRunningTimeEditor.InvalidValue"), testi.getString("GraphicalRunningTimeEditor.Error"), 2);
            jTextFieldRM100.setText("" + (rm100 == null ? "" : rm100));
            return false;
        }
        
        // Unchanged values skip the write.
        if (Objects.equals(newRM100, rm100)) return true;

        try {
            if (idTreno.isTrenoSingolo()) {
                // The packed value keeps the current percent. Example: rmPct 25 and a new per-100
                // part 4 send 425.
                io.getTreni().setTDPAdd(idTreno, passaggioInizio, newRM100 * 100 + (rmPct == null ? 0 : rmPct), jRadioButtonDopo.isSelected());
            } else {
                int oraArrivoPre = io.getTreni().getPercorso(idTreno).get(passaggioInizio).oraArrivo;
                io.getFamiglie().setTDPAdd(idTreno.getIDFamiglia(), io.getTreni().getPassaggioFamigliaDaPassaggioTreno(idTreno, passaggioInizio), newRM100 * 100 + (rmPct == null ? 0 : rmPct));

                //spostando prima, anticipo la partenza del primo treno della famiglia dello spostamento dell'arrivo
                if (jRadioButtonPrima.isSelected()) {
                    int tempoAggiuntivo = io.getTreni().getPercorso(idTreno).get(passaggioInizio).oraArrivo - oraArrivoPre;

                    if (idTreno.getProgressivaTrenoFamiglia() != null) {
                        io.getFamiglie().setPartenzaPrimoTreno(idTreno.getIDFamiglia(), io.getFamiglie().getPartenzaPrimoTreno(idTreno.getIDFamiglia()) - tempoAggiuntivo);
                    } else {
                        io.getFamiglie().setPartenzaPrimoTrenoSimmetrico(idTreno.getIDFamiglia(), io.getFamiglie().getPartenzaPrimoTrenoSimmetrico(idTreno.getIDFamiglia()) - tempoAggiuntivo);
                    }
                }
            }

        } catch (PermessiException | VincoloOrarioException ex) {
            TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("GraphicalRunningTimeEditor.ForbiddenOperation"), ex.getMessage()), testi.getString("GraphicalStopTimeEditor.Error"), 2);
            jTextFieldRM100.setText("" + (rm100 == null ? "" : rm100));
            return false;
        }
        
        refreshValues(false);
        return true;
    }
    
    /**
     * Same handling as updateRM, but for the supplementary margin, written with setTDPSupp.
     */
    private boolean updateSM() {
        Integer newSM;
        try {
            // Blank gives 0 for mandatory margins and null otherwise, so families never clear the
            // supplementary margin.
            newSM = jTextFieldSM.getText().isEmpty() ? isMarginiObbligatori() ? 0 : null : Integer.parseInt(jTextFieldSM.getText());
        } catch (Exception e) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("GraphicalRunningTimeEditor.InvalidValue"), testi.getString("GraphicalRunningTimeEditor.Error"), 2);
            jTextFieldSM.setText("" + (sm == null ? "" : sm));
            return false;
        }
        
        // Unchanged values skip the write.
        if (Objects.equals(newSM, sm)) return true;

        try {
            if (idTreno.isTrenoSingolo()) {
                // For single trains the engine shifts the timetable as directed by Dopo's state.
                io.getTreni().setTDPSupp(idTreno, passaggioInizio, newSM, jRadioButtonDopo.isSelected());
            } else {
                // Arrival at the passage after the start, captured before the write to measure how
                // far it moves.
                int oraArrivoPre = io.getTreni().getPercorso(idTreno).get(passaggioInizio).oraArrivo;
                io.getFamiglie().setTDPSupp(idTreno.getIDFamiglia(), io.getTreni().getPassaggioFamigliaDaPassaggioTreno(idTreno, passaggioInizio), newSM);

                //spostando prima, anticipo la partenza del primo treno della famiglia dello spostamento dell'arrivo
                if (jRadioButtonPrima.isSelected()) {
                    int tempoAggiuntivo = io.getTreni().getPercorso(idTreno).get(passaggioInizio).oraArrivo - oraArrivoPre;

                    if (idTreno.getProgressivaTrenoFamiglia() != null) {
                        io.getFamiglie().setPartenzaPrimoTreno(idTreno.getIDFamiglia(), io.getFamiglie().getPartenzaPrimoTreno(idTreno.getIDFamiglia()) - tempoAggiuntivo);
                    } else {
                        io.getFamiglie().setPartenzaPrimoTrenoSimmetrico(idTreno.getIDFamiglia(), io.getFamiglie().getPartenzaPrimoTrenoSimmetrico(idTreno.getIDFamiglia()) - tempoAggiuntivo);
                    }
                }
            }

        } catch (PermessiException | VincoloOrarioException ex) {
            TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("GraphicalRunningTimeEditor.ForbiddenOperation"), ex.getMessage()), testi.getString("GraphicalStopTimeEditor.Error"), 2);
            jTextFieldSM.setText("" + (sm == null ? "" : sm));
            return false;
        }
        
        refreshValues(false);
        return true;
    }
    
    /**
     * Supplementary version of updateRMPct: the percent is limited to 0 to 99 and packed with
     * sm100.
     */
    private boolean updateSMPct() {
        Integer newSMPct;
        try {
            // Blank text becomes 0, so clearing the field removes the percentage part.
            newSMPct = jTextFieldSMPct.getText().isEmpty() ? 0 : Integer.parseInt(jTextFieldSMPct.getText());
        } catch (Exception e) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("GraphicalRunningTimeEditor.InvalidValue"), testi.getString("GraphicalRunningTimeEditor.Error"), 2);
            jTextFieldSMPct.setText("" + (smPct == null ? "" : smPct));
            return false;
        }
        
        // Values at 100 or above would overflow into the per-100 digits, so they are rejected.
        if (newSMPct < 0 || newSMPct >= 100) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("GraphicalRunningTimeEditor.InvalidValue"), testi.getString("GraphicalRunningTimeEditor.Error"), 2);
            jTextFieldSMPct.setText("" + (smPct == null ? "" : smPct));
            return false;
        }
        
        if (Objects.equals(newSMPct, smPct)) return true;

        try {
            if (idTreno.isTrenoSingolo()) {
                // Example: sm100 2 and a new percent 50 send 250, a null sm100 counting as 0.
                io.getTreni().setTDPSupp(idTreno, passaggioInizio, (sm100 == null ? 0 : sm100) * 100 + newSMPct, jRadioButtonDopo.isSelected());
            } else {
                int oraArrivoPre = io.getTreni().getPercorso(idTreno).get(passaggioInizio).oraArrivo;
                io.getFamiglie().setTDPSupp(idTreno.getIDFamiglia(), io.getTreni().getPassaggioFamigliaDaPassaggioTreno(idTreno, passaggioInizio), (sm100 == null ? 0 : sm100) * 100 + newSMPct);

                //spostando prima, anticipo la partenza del primo treno della famiglia dello spostamento dell'arrivo
                if (jRadioButtonPrima.isSelected()) {
                    int tempoAggiuntivo = io.getTreni().getPercorso(idTreno).get(passaggioInizio).oraArrivo - oraArrivoPre;

                    if (idTreno.getProgressivaTrenoFamiglia() != null) {
                        io.getFamiglie().setPartenzaPrimoTreno(idTreno.getIDFamiglia(), io.getFamiglie().getPartenzaPrimoTreno(idTreno.getIDFamiglia()) - tempoAggiuntivo);
                    } else {
                        io.getFamiglie().setPartenzaPrimoTrenoSimmetrico(idTreno.getIDFamiglia(), io.getFamiglie().getPartenzaPrimoTrenoSimmetrico(idTreno.getIDFamiglia()) - tempoAggiuntivo);
                    }
                }
            }

        } catch (PermessiException | VincoloOrarioException ex) {
            TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("GraphicalRunningTimeEditor.ForbiddenOperation"), ex.getMessage()), testi.getString("GraphicalStopTimeEditor.Error"), 2);
            jTextFieldSMPct.setText("" + (smPct == null ? "" : smPct));
            return false;
        }
        
        refreshValues(false);
        return true;
    }
    
    /**
     * Supplementary version of updateRM100, with a blank field as 0 and no range check.
     */
    private boolean updateSM100() {
        Integer newSM100;
        try {
            // Blank text becomes 0, leaving only the percentage part.
            newSM100 = jTextFieldSM100.getText().isEmpty() ? 0 : Integer.parseInt(jTextFieldSM100.getText());
        } catch (Exception e) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("GraphicalRunningTimeEditor.InvalidValue"), testi.getString("GraphicalRunningTimeEditor.Error"), 2);
            jTextFieldSM100.setText("" + (sm100 == null ? "" : sm100));
            return false;
        }
        
        if (Objects.equals(newSM100, sm100)) return true;

        try {
            if (idTreno.isTrenoSingolo()) {
                // The packed value keeps the current percent. Example: smPct 50 and a new per-100
                // part 1 send 150.
                io.getTreni().setTDPSupp(idTreno, passaggioInizio, newSM100 * 100 + (smPct == null ? 0 : smPct), jRadioButtonDopo.isSelected());
            } else {
                int oraArrivoPre = io.getTreni().getPercorso(idTreno).get(passaggioInizio).oraArrivo;
                io.getFamiglie().setTDPSupp(idTreno.getIDFamiglia(), io.getTreni().getPassaggioFamigliaDaPassaggioTreno(idTreno, passaggioInizio), newSM100 * 100 + (smPct == null ? 0 : smPct));

                //spostando prima, anticipo la partenza del primo treno della famiglia dello spostamento dell'arrivo
                if (jRadioButtonPrima.isSelected()) {
                    int tempoAggiuntivo = io.getTreni().getPercorso(idTreno).get(passaggioInizio).oraArrivo - oraArrivoPre;

                    if (idTreno.getProgressivaTrenoFamiglia() != null) {
                        io.getFamiglie().setPartenzaPrimoTreno(idTreno.getIDFamiglia(), io.getFamiglie().getPartenzaPrimoTreno(idTreno.getIDFamiglia()) - tempoAggiuntivo);
                    } else {
                        io.getFamiglie().setPartenzaPrimoTrenoSimmetrico(idTreno.getIDFamiglia(), io.getFamiglie().getPartenzaPrimoTrenoSimmetrico(idTreno.getIDFamiglia()) - tempoAggiuntivo);
                    }
                }
            }

        } catch (PermessiException | VincoloOrarioException ex) {
            TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("GraphicalRunningTimeEditor.ForbiddenOperation"), ex.getMessage()), testi.getString("GraphicalStopTimeEditor.Error"), 2);
            jTextFieldSM100.setText("" + (sm100 == null ? "" : sm100));
            return false;
        }
        
        refreshValues(false);
        return true;
    }
    
    /**
     * Commits the further margin with the same blank rule as the plain margins, written with
     * setTDPUlt; it has no split form.
     */
    private boolean updatePM() {
        Integer newPM;
        try {
            // Blank gives 0 for families and for mandatory margins, and null otherwise.
            newPM = jTextFieldPM.getText().isEmpty() ? isMarginiObbligatori() ? 0 : null : Integer.parseInt(jTextFieldPM.getText());
        } catch (Exception e) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("GraphicalRunningTimeEditor.InvalidValue"), testi.getString("GraphicalRunningTimeEditor.Error"), 2);
            jTextFieldPM.setText("" + (pm == null ? "" : pm));
            return false;
        }
        
        // Unchanged values skip the write.
        if (Objects.equals(newPM, pm)) return true;

        try {
            if (idTreno.isTrenoSingolo()) {
                // For single trains the engine shifts the timetable as directed by Dopo's state.
                io.getTreni().setTDPUlt(idTreno, passaggioInizio, newPM, jRadioButtonDopo.isSelected());
            } else {
                int oraArrivoPre = io.getTreni().getPercorso(idTreno).get(passaggioInizio).oraArrivo;
                io.getFamiglie().setTDPUlt(idTreno.getIDFamiglia(), io.getTreni().getPassaggioFamigliaDaPassaggioTreno(idTreno, passaggioInizio), newPM);

                //spostando prima, anticipo la partenza del primo treno della famiglia dello spostamento dell'arrivo
                if (jRadioButtonPrima.isSelected()) {
                    int tempoAggiuntivo = io.getTreni().getPercorso(idTreno).get(passaggioInizio).oraArrivo - oraArrivoPre;

                    if (idTreno.getProgressivaTrenoFamiglia() != null) {
                        io.getFamiglie().setPartenzaPrimoTreno(idTreno.getIDFamiglia(), io.getFamiglie().getPartenzaPrimoTreno(idTreno.getIDFamiglia()) - tempoAggiuntivo);
                    } else {
                        io.getFamiglie().setPartenzaPrimoTrenoSimmetrico(idTreno.getIDFamiglia(), io.getFamiglie().getPartenzaPrimoTrenoSimmetrico(idTreno.getIDFamiglia()) - tempoAggiuntivo);
                    }
                }
            }

        } catch (PermessiException | VincoloOrarioException ex) {
            TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("GraphicalRunningTimeEditor.ForbiddenOperation"), ex.getMessage()), testi.getString("GraphicalStopTimeEditor.Error"), 2);
            jTextFieldPM.setText("" + (pm == null ? "" : pm));
            return false;
        }
        
        refreshValues(false);
        return true;
    }
    
    /**
     * Rereads every current value from the engine's route for the stretch and writes them into the
     * fields. With setComponentsVisibility true it also hides the margin form the family does not
     * use, separately for the additional and supplementary margins. When the family's margins are
     * computed, it also disables the additional-margin fields.
     */
    private void refreshValues(boolean setComponentsVisibility) {
        // Same formula as the constructor's initRT, applied to the engine's current route.
        rt = io.getTreni().getPercorso(idTreno).get(passaggioFine - 1).oraArrivo - io.getTreni().getPercorso(idTreno).get(passaggioInizio - 1).oraPartenza;
        
        // May be null when no arc has a minimum running time.
        mrt = getTempoPercorrenzaMinimo();
        
        if (!idTreno.isTrenoSingolo() && io.getFamiglie().isAllungamentiPercentualiAdd(idTreno.getIDFamiglia())) {
            this.rm = null;

            Integer tpa = getTempoPercorrenzaAddizionale();

            // Split exactly as in the constructor. Example: 418 gives percent 18 and per-100 part
            // 4, matching what the update methods pack.
            this.rmPct = tpa == null ? null : tpa % 100;
            this.rm100 = tpa == null ? null : tpa / 100;
        } else {
            this.rm = getTempoPercorrenzaAddizionale();

            this.rmPct = null;
            this.rm100 = null;
        }

        // The supplementary margin is split under its own flag, so the two margins can use
        // different forms.
        if (!idTreno.isTrenoSingolo() && io.getFamiglie().isAllungamentiPercentualiSupp(idTreno.getIDFamiglia())) {
            this.sm = null;

            Integer tps = getTempoPercorrenzaSupplementare();

            this.smPct = tps == null ? null : tps % 100;
            this.sm100 = tps == null ? null : tps / 100;
        } else {
            this.sm = getTempoPercorrenzaSupplementare();

            this.smPct = null;
            this.sm100 = null;
        }

        // Plain sum of the further margin over the stretch, null when no arc has a value.
        this.pm = getTempoPercorrenzaUlteriore();
        
        
        //setta valori sui componenti
        jTextFieldRT.setText("" + rt);
        jTextFieldMRT.setText("" + mrt);
        // The percentage flags are read again on each call, so the texts follow the family's
        // current form even when visibility is not reapplied.
        if (!idTreno.isTrenoSingolo() && io.getFamiglie().isAllungamentiPercentualiAdd(idTreno.getIDFamiglia())) {

            // Visibility is changed only when requested; the update methods pass false and leave
            // it alone.
            if (setComponentsVisibility) {
                jLabelRM.setVisible(false);
                jTextFieldRM.setVisible(false);
                // With computed margins, the additional fields show the engine's value but cannot
                // be edited.
                if (!idTreno.isTrenoSingolo() && io.getFamiglie().isAllungamentiCalcolati(idTreno.getIDFamiglia())) {
                    jTextFieldRMPct.setEnabled(false);
                    jTextFieldRM100.setEnabled(false);
                }
            }

            // Null parts are shown as empty fields.
            jTextFieldRMPct.setText("" + (rmPct == null ? "" : rmPct));
            jTextFieldRM100.setText("" + (rm100 == null ? "" : rm100));

        } else {
            // Plain form: the split fields are hidden, and the plain field is disabled for
            // families with computed margins.
            if (setComponentsVisibility) {
                jLabelRM100.setVisible(false);
                jLabelRMPct.setVisible(false);
                jTextFieldRM100.setVisible(false);
                jTextFieldRMPct.setVisible(false);
                if (!idTreno.isTrenoSingolo() && io.getFamiglie().isAllungamentiCalcolati(idTreno.getIDFamiglia())) {
                    jTextFieldRM.setEnabled(false);
                }
            }

            jTextFieldRM.setText("" + (rm == null ? "" : rm));
        }

        // Supplementary fields follow their own percentage flag; no disabling applies to them.
        if (!idTreno.isTrenoSingolo() && io.getFamiglie().isAllungamentiPercentualiSupp(idTreno.getIDFamiglia())) {
            if (setComponentsVisibility) {
                jLabelSM.setVisible(false);
                jTextFieldSM.setVisible(false);
            }

            jTextFieldSMPct.setText("" + (smPct == null ? "" : smPct));
            jTextFieldSM100.setText("" + (sm100 == null ? "" : sm100));
        } else {
            // Plain supplementary form: the split supplementary fields are hidden.
            if (setComponentsVisibility) {
                jLabelSM100.setVisible(false);
                jLabelSMPct.setVisible(false);
                jTextFieldSM100.setVisible(false);
                jTextFieldSMPct.setVisible(false);
            }

            jTextFieldSM.setText("" + (sm == null ? "" : sm));

        }
        
        // The further margin field is filled in every case, and left empty when no arc has a
        // value.
        jTextFieldPM.setText("" + (pm == null ? "" : pm));
    }
}
