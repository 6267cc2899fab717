/*
 * Describes one step in a train's composition changes, with the same chain of start passages as
 * the family changes plus a sorted set of rolling stock. A null composition falls back to the
 * family change this step is tied to, while rank, weights, lengths and speed are returned as
 * stored. The package-level constructor seeds a step from a family change by copying all its
 * values. Copies made with copia get their own rolling-stock set but share the successor and the
 * other references.
 */
package com.cymelia.strutture;

import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

/**
 * la classe che si prende cura della variazione della composizione del treno
 * <p>
 * @note se la composizione del treno non e' impostata si usa quella del cambio composizione della famiglia.<br>
 * @see IDatiCambioComposizioneTreno
 */


public class DatiCambioComposizioneTreno implements IDatiCambioComposizioneTreno {

    private int daPassaggio;
    private IDatiComposizione composizione;
    /**
     * Fallback used by getComposizione when composizione is null; if both are null that call
     * throws a NullPointerException.
     */
    private IDatiCambioComposizioneFamiglia datiCambioComposizioneFamiglia;

    /**
     * A TreeSet, so rolling stock is kept in the natural order of IDatiRotabiliTreno, and an entry
     * that compares equal to one already present is not added again.
     */
    private final TreeSet<IDatiRotabiliTreno> rotabili;
    private IDatiRango rango;
    private Double pesoTrailer;
    private Double lunghezzaTrailer;
    private Double pesoTotale;
    private Double lunghezzaTotale;
    private Double velocitaMassima;
    /**
     * Next change in the chain, or null for the last one; getAPassaggio reads its start as this
     * change's end.
     */
    private DatiCambioComposizioneTreno dccSuccessivo;


    public DatiCambioComposizioneTreno(int daPassaggio, DatiCambioComposizioneTreno dccSuccessivo, IDatiComposizione composizione, IDatiCambioComposizioneFamiglia datiCambioComposizioneFamiglia) {
        this.daPassaggio = daPassaggio;
        this.dccSuccessivo = dccSuccessivo;
        this.composizione = composizione;
        this.datiCambioComposizioneFamiglia = datiCambioComposizioneFamiglia;
        this.rotabili = new TreeSet<>();
    }

    public DatiCambioComposizioneTreno(int daPassaggio, DatiCambioComposizioneTreno dccSuccessivo, IDatiComposizione composizione, IDatiCambioComposizioneFamiglia datiCambioComposizioneFamiglia, IDatiRango rango, Double pesoTrailer, Double lunghezzaTrailer, Double pesoTotale, Double lunghezzaTotale, Double velocitaMassima) {
        this.daPassaggio = daPassaggio;
        this.dccSuccessivo = dccSuccessivo;
        this.composizione = composizione;
        this.datiCambioComposizioneFamiglia = datiCambioComposizioneFamiglia;
        this.rotabili = new TreeSet<IDatiRotabiliTreno>();
        this.rango = rango;
        this.pesoTrailer = pesoTrailer;
        this.lunghezzaTrailer = lunghezzaTrailer;
        this.pesoTotale = pesoTotale;
        this.lunghezzaTotale = lunghezzaTotale;
        this.velocitaMassima = velocitaMassima;
    }

    public DatiCambioComposizioneTreno(DatiCambioComposizioneTreno dcc) {
        this.daPassaggio = dcc.daPassaggio;
        this.dccSuccessivo = dcc.dccSuccessivo;
        this.composizione = dcc.composizione;
        this.datiCambioComposizioneFamiglia = dcc.datiCambioComposizioneFamiglia;
        // A fresh set with the same entries, so adding or resetting rolling stock on the copy
        // leaves the original untouched.
        this.rotabili = new TreeSet<IDatiRotabiliTreno>(dcc.rotabili);
        this.rango = dcc.rango;
        this.pesoTrailer = dcc.pesoTrailer;
        this.lunghezzaTrailer = dcc.lunghezzaTrailer;
        this.pesoTotale = dcc.pesoTotale;
        this.lunghezzaTotale = dcc.lunghezzaTotale;
        this.velocitaMassima = dcc.velocitaMassima;
    }

    /**
     * Builds a standalone last link: no successor, no rolling stock, and every other value taken
     * from the family change, which also stays as the composition fallback.
     */
    DatiCambioComposizioneTreno(int daPassaggio, IDatiCambioComposizioneFamiglia dccf) {
        this.daPassaggio = daPassaggio;
        this.dccSuccessivo = null;
        this.composizione = dccf.getComposizione();
        this.datiCambioComposizioneFamiglia = dccf;
        this.rotabili = new TreeSet<IDatiRotabiliTreno>();
        this.rango = dccf.getRango();
        this.pesoTrailer = dccf.getPesoTrailer();
        this.lunghezzaTrailer = dccf.getLunghezzaTrailer();
        this.pesoTotale = dccf.getPesoTotale();
        this.lunghezzaTotale = dccf.getLunghezzaTotale();
        this.velocitaMassima = dccf.getVelocitaMassima();
    }

    @Override
    public int compareTo(IDatiCambioComposizioneTreno o) {
        // Subtracting starts orders changes by passage, e.g. from 5 against from 2 gives 3.
        return daPassaggio - o.getDaPassaggio();
    }

    @Override
    public int getDaPassaggio() {
        return daPassaggio;
    }

    /**
     * @return passaggio di fine
     */
    @Override
    public int getAPassaggio() {
        // A null successor means the change lasts to the end, so Integer.MAX_VALUE is returned.
        if (dccSuccessivo == null) {
            return Integer.MAX_VALUE;
        }

        return dccSuccessivo.daPassaggio;
    }

    @Override
    @Deprecated
    public int getIdComposizione() {
        // Reads only the train's own composition through getComposizioneModel, never the family
        // fallback.
        return getComposizioneModel().getID();
    }

    @Override
    public IDatiComposizione getComposizioneModel() {
        return composizione;
    }

    @Override
    public IDatiComposizione getComposizione() {
        // The train's own composition takes precedence; only a null one defers to the family
        // change's composition.
        if (composizione != null) {
            return composizione;
        }
        return datiCambioComposizioneFamiglia.getComposizione();
    }

    public void setComposizione(IDatiComposizione composizione) {
        this.composizione = composizione;
    }

    @Override
    public IDatiRango getRango() {
        return rango;
    }

    public void setRango(IDatiRango rango) {
        this.rango = rango;
    }

    @Override
    public Double getPesoTrailer() {
        return pesoTrailer;
    }

    public void setPesoTrailer(Double pesoTrailer) {
        this.pesoTrailer = pesoTrailer;
    }

    @Override
    public Double getPesoTotale() {
        return pesoTotale;
    }

    public void setPesoTotale(Double pesoTotale) {
        this.pesoTotale = pesoTotale;
    }

    @Override
    public Double getLunghezzaTrailer() {
        return lunghezzaTrailer;
    }

    public void setLunghezzaTrailer(Double lunghezzaTrailer) {
        this.lunghezzaTrailer = lunghezzaTrailer;
    }

    @Override
    public Double getLunghezzaTotale() {
        return lunghezzaTotale;
    }

    public void setLunghezzaTotale(Double lunghezzaTotale) {
        this.lunghezzaTotale = lunghezzaTotale;
    }

    @Override
    public Double getVelocitaMassima() {
        return velocitaMassima;
    }

    public void setVelocitaMassima(Double velocitaMassima) {
        this.velocitaMassima = velocitaMassima;
    }

    @Override
    public DatiCambioComposizioneTreno copia() {
        return new DatiCambioComposizioneTreno(this);
    }

    public void resetRotabili() {
        this.rotabili.clear();
    }

    @Override
    public List<IDatiRotabiliTreno> getRotabili() {
        // Returns a new list in the set's order, so edits to it do not reach the stored set;
        // setRotabile and resetRotabili change the set itself.
        return new LinkedList<IDatiRotabiliTreno>(rotabili);
    }

    /**
     * Adds to the set instead of replacing it, so repeated calls build up the rolling stock.
     */
    public void setRotabile(IDatiRotabiliTreno rotabile) {
        rotabili.add(rotabile);
    }

    public void setDaPassaggio(int passaggio) {
        this.daPassaggio = passaggio;
    }

    public void setSuccessivo(DatiCambioComposizioneTreno dccSuccessivo) {
        this.dccSuccessivo = dccSuccessivo;
    }

    @Override
    public DatiPercorsoLocalita getPercorsoLocalitaInizio() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public DatiPercorsoLocalita getPercorsoLocalitaFine() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ISezionePercorsoTreno getSezionePrecedente() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ISezionePercorsoTreno getSezioneSuccessiva() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
