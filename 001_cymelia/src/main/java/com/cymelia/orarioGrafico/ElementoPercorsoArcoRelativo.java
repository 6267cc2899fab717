/*
 * Holds a train passage on an arc as entry and exit offsets rather than absolute times. A null
 * offset means no value: DatoStatisticaTraccia skips it when counting, and
 * DatiPercorsoTrenoCircolato adds the offsets to planned times.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.motoreOrario.strutture.IDTreno;

public class ElementoPercorsoArcoRelativo {

    public IDTreno idTreno;
    public int passaggio;
    public int idArco;
    public Integer differenzaIngresso = null;
    public Integer differenzaUscita = null;
    private Integer giornata;


    /**
     * The day may be null, as in the results DatoStatisticaTraccia builds with this constructor.
     * Train, arc and passage are left to be set through the public fields.
     */
    public ElementoPercorsoArcoRelativo(Integer giornata) {
        super();
        this.giornata = giornata;
    }


    public ElementoPercorsoArcoRelativo(IDTreno idTreno, int idArco, int passaggio,
                                        Integer giornata) {
        this.idTreno = idTreno;
        this.passaggio = passaggio;
        this.idArco = idArco;
        this.giornata = giornata;
    }

    public Integer getGiornata() {
        return giornata;
    }


    public void setGiornata(Integer giornata) {
        this.giornata = giornata;
    }


    public Integer getDifferenzaIngresso() {
        return differenzaIngresso;
    }


    public void setDifferenzaIngresso(Integer differenzaIngresso) {
        this.differenzaIngresso = differenzaIngresso;
    }


    public Integer getDifferenzaUscita() {
        return differenzaUscita;
    }


    public void setDifferenzaUscita(Integer differenzaUscita) {
        this.differenzaUscita = differenzaUscita;
    }

}
