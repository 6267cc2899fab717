/*
 * Describes one step in a family's composition changes. It holds the passage where the step
 * starts, the composition with its rank, trailer and total weight and length, and top speed, plus
 * a link to the next step. Steps form a chain through dccSuccessivo, and each step's end passage
 * is read from the next step's start, so the chain must be linked with setSuccessivo. Steps sort
 * by starting passage and are copied through the copy constructor.
 */
package com.cymelia.strutture;

/**
 * cambio di composizione di una famiglia a partire da un passaggio
 *
 * @see IDatiCambioComposizioneFamiglia
 */
public class DatiCambioComposizioneFamiglia implements IDatiCambioComposizioneFamiglia {

    private int daPassaggio;
    private IDatiComposizione composizione;

    private IDatiRango rango;
    private Double pesoTrailer;
    private Double lunghezzaTrailer;
    private Double pesoTotale;
    private Double lunghezzaTotale;
    private Double velocitaMassima;
    /**
     * Next change in the chain, or null for the last one; getAPassaggio uses it to bound this
     * change's range.
     */
    private DatiCambioComposizioneFamiglia dccSuccessivo;

    public DatiCambioComposizioneFamiglia(int daPassaggio, DatiCambioComposizioneFamiglia dccSuccessivo,
                                          IDatiComposizione composizione) {
        this.daPassaggio = daPassaggio;
        this.dccSuccessivo = dccSuccessivo;
        this.composizione = composizione;
    }

    /**
     * Sets every value at once; the shorter constructor leaves rank, weights, lengths and speed
     * null.
     */
    public DatiCambioComposizioneFamiglia(int daPassaggio, DatiCambioComposizioneFamiglia dccSuccessivo,
                                          IDatiComposizione composizione, IDatiRango rango, Double pesoTrailer, Double lunghezzaTrailer, Double pesoTotale, Double lunghezzaTotale, Double velocitaMassima) {
        this.daPassaggio = daPassaggio;
        this.dccSuccessivo = dccSuccessivo;
        this.composizione = composizione;
        this.rango = rango;
        this.pesoTrailer = pesoTrailer;
        this.lunghezzaTrailer = lunghezzaTrailer;
        this.pesoTotale = pesoTotale;
        this.lunghezzaTotale = lunghezzaTotale;
        this.velocitaMassima = velocitaMassima;
    }

    /**
     * costruttore per la copia
     *
     * @param dcc da copiare
     */
    public DatiCambioComposizioneFamiglia(DatiCambioComposizioneFamiglia dcc) {
        // Shallow copy: the successor, composition and rank are the same objects as in dcc, so the
        // copy points into the original chain instead of starting a new one.
        this.daPassaggio = dcc.daPassaggio;
        this.dccSuccessivo = dcc.dccSuccessivo;
        this.composizione = dcc.composizione;
        this.rango = dcc.rango;
        this.pesoTrailer = dcc.pesoTrailer;
        this.lunghezzaTrailer = dcc.lunghezzaTrailer;
        this.pesoTotale = dcc.pesoTotale;
        this.lunghezzaTotale = dcc.lunghezzaTotale;
        this.velocitaMassima = dcc.velocitaMassima;
    }

    @Override
    public int getDaPassaggio() {
        return daPassaggio;
    }

    /**
     * @return passaggio di fine, Integer.MAX_VALUE se non c'e' un cambio successivo
     */
    @Override
    public int getAPassaggio() {
        // With no successor the change runs to the end; otherwise its end is the successor's
        // start, e.g. a change from 3 followed by one from 10 returns 10.
        if (dccSuccessivo == null) {
            return Integer.MAX_VALUE;
        }

        return dccSuccessivo.daPassaggio;
    }

    /**
     * @see java.lang.Comparable
     */
    @Override
    public int compareTo(IDatiCambioComposizioneFamiglia o) {
        // Negative when this change starts earlier, e.g. from 3 against from 10 gives -7, so
        // sorting puts changes in passage order.
        return daPassaggio - o.getDaPassaggio();
    }

    @Override
    public IDatiComposizione getComposizione() {
        return composizione;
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
    public DatiCambioComposizioneFamiglia copia() {
        return new DatiCambioComposizioneFamiglia(this);
    }

    /**
     * Moving the start also moves the end of whichever change links to this one, because that end
     * is read from here.
     */
    public void setDaPassaggio(int passaggio) {
        this.daPassaggio = passaggio;
    }

    public void setSuccessivo(DatiCambioComposizioneFamiglia dccSuccessivo) {
        this.dccSuccessivo = dccSuccessivo;
    }
}
