/*
 * Serializable record of one località reached by a famiglia at a given passaggio. It holds
 * nullable arrival and departure times and stop-time components, published times and asymmetry
 * values, and an optional following-arc record. Each of the two piazzamenti pairs a
 * TipologiaPiazzamento with a nullable binario id, and the setters keep the two consistent.
 * Setting an id picks DEFAULT for null and STATICO otherwise, and setting the type to DEFAULT
 * clears the id. The copy constructor copies every field and gives the copy its own arc object, so
 * editing the copy's arc leaves the original untouched.
 */
package com.cymelia.strutture;

import java.io.Serializable;

public class DatiFamigliaPercorsoLocalita implements Serializable {

    public enum TipologiaPiazzamento { DEFAULT, STATICO, PERTRENO }

    public int                             idFamiglia;
    public int                             passaggio;
    public TipoPassaggio                   tipoPassaggio;
    public int                             idLocalita;
    public Integer                         oraArrivo;
    public Integer                         oraPartenza;
    public Integer                         tempoDiSostaMinimo;
    public Integer                         tempoDiSostaAddizionale;
    public Integer                         tempoDiSostaSupplementare;
    public Integer                         tempoDiSostaMassimo;
    public boolean                         orarioInterpolato;
    /**
     * Starts as DEFAULT in both constructors, so the is... checks below can call equals on it.
     */
    private TipologiaPiazzamento            tipologiaPiazzamento1;
    private Integer                             idBinarioStazione1;
    private TipologiaPiazzamento            tipologiaPiazzamento2;
    private Integer                             idBinarioStazione2;
    public Integer                         arrivoPubblicato;
    public Integer                         partenzaPubblicata;
    public int                             assimmetriaArrivo;
    public int                             assimmetriaPartenza;

    public DatiFamigliaPercorsoArco       datiFamigliaPercorsoArco;

    /**
     * Only the two piazzamento types are initialised. Every other reference field starts null.
     */
    public DatiFamigliaPercorsoLocalita() {
       tipologiaPiazzamento1 = TipologiaPiazzamento.DEFAULT;
       tipologiaPiazzamento2 = TipologiaPiazzamento.DEFAULT;
    }

    public DatiFamigliaPercorsoLocalita(DatiFamigliaPercorsoLocalita o) {
        idFamiglia = o.idFamiglia;
        passaggio = o.passaggio;
        tipoPassaggio = o.tipoPassaggio;
        idLocalita = o.idLocalita;
        oraArrivo = o.oraArrivo;
        oraPartenza = o.oraPartenza;
        tempoDiSostaMinimo = o.tempoDiSostaMinimo;
        tempoDiSostaAddizionale = o.tempoDiSostaAddizionale;
        tempoDiSostaSupplementare = o.tempoDiSostaSupplementare;
        tempoDiSostaMassimo = o.tempoDiSostaMassimo;
        tipologiaPiazzamento1 = o.tipologiaPiazzamento1;
        idBinarioStazione1 = o.idBinarioStazione1;
        tipologiaPiazzamento2 = o.tipologiaPiazzamento2;
        idBinarioStazione2 = o.idBinarioStazione2;
        arrivoPubblicato = o.arrivoPubblicato;
        partenzaPubblicata = o.partenzaPubblicata;
        assimmetriaArrivo = o.assimmetriaArrivo;
        assimmetriaPartenza = o.assimmetriaPartenza;
        orarioInterpolato = o.orarioInterpolato;
        // The arc is duplicated through its copy constructor rather than shared. A null arc stays
        // null.
        if (o.datiFamigliaPercorsoArco != null) {
            datiFamigliaPercorsoArco = new DatiFamigliaPercorsoArco(o.datiFamigliaPercorsoArco);
        }
    }

    public int getPassaggio() {
        return passaggio;
    }

    public DatiFamigliaPercorsoArco getDatiFamigliaPercorsoArco() {
        return datiFamigliaPercorsoArco;
    }

    public int getIDLocalita() {
        return idLocalita;
    }

    public Integer getPiazzamento1() {
        return idBinarioStazione1;
    }

    public Integer getPiazzamento2() {
        return idBinarioStazione2;
    }

    /**
     * Keeps the type in step with the id. For example, setPiazzamento1(7) stores 7 with STATICO,
     * and setPiazzamento1(null) stores null with DEFAULT. PERTRENO is never chosen here.
     */
    public void setPiazzamento1(Integer idBinario) {
        idBinarioStazione1 = idBinario;
        if (idBinario==null) {
            tipologiaPiazzamento1 = TipologiaPiazzamento.DEFAULT;
        } else {
            tipologiaPiazzamento1 = TipologiaPiazzamento.STATICO;
        }
    }

    public void setPiazzamento2(Integer idBinario) {
        idBinarioStazione2 = idBinario;
        if (idBinario==null) {
            tipologiaPiazzamento2 = TipologiaPiazzamento.DEFAULT;
        } else {
            tipologiaPiazzamento2 = TipologiaPiazzamento.STATICO;
        }
    }

    public TipologiaPiazzamento getTipologiaPiazzamento1() {
        return tipologiaPiazzamento1;
    }

    public TipologiaPiazzamento getTipologiaPiazzamento2() {
        return tipologiaPiazzamento2;
    }

    /**
     * Only DEFAULT clears the id. STATICO or PERTRENO keeps the current id, so after
     * setPiazzamento1(7) and then PERTRENO the id is still 7. tp must not be null, because
     * tp.equals would throw NullPointerException.
     */
    public void setTipologiaPiazzamento1(TipologiaPiazzamento tp) {
        this.tipologiaPiazzamento1 = tp;
        if (tp.equals(TipologiaPiazzamento.DEFAULT)) idBinarioStazione1 = null;
    }

    /**
     * Same rule as setTipologiaPiazzamento1, applied to the second piazzamento.
     */
    public void setTipologiaPiazzamento2(TipologiaPiazzamento tp) {
        this.tipologiaPiazzamento2 = tp;
        if (tp.equals(TipologiaPiazzamento.DEFAULT)) idBinarioStazione2 = null;
    }

    public boolean isPiazzamentoStatico1() {
        return tipologiaPiazzamento1.equals(TipologiaPiazzamento.STATICO);
    }

    public boolean isPiazzamentoStatico2() {
        return tipologiaPiazzamento2.equals(TipologiaPiazzamento.STATICO);
    }

    public boolean isPiazzamentoDefault1() {
        return tipologiaPiazzamento1.equals(TipologiaPiazzamento.DEFAULT);
    }

    public boolean isPiazzamentoDefault2() {
        return tipologiaPiazzamento2.equals(TipologiaPiazzamento.DEFAULT);
    }

    /**
     * True only for PERTRENO.
     */
    public boolean isPiazzamentoDiverso1() {
        return tipologiaPiazzamento1.equals(TipologiaPiazzamento.PERTRENO);
    }

    public boolean isPiazzamentoDiverso2() {
        return tipologiaPiazzamento2.equals(TipologiaPiazzamento.PERTRENO);
    }

    public Integer  getOraArrivo () {
        return oraArrivo;
    }

    public Integer  getOraPartenza () {
        return oraPartenza;
    }

}
