/*
 * Records a train passage on an arc as absolute entry and exit times. An instance can be built
 * empty, copied with a new day, or built from two consecutive path points. Instances sort by entry
 * time, then exit time, train, passage and arc, ignoring day and train number.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.viste.DatiPercorso;

import org.apache.commons.lang3.builder.CompareToBuilder;

public class ElementoPercorsoArcoAssoluto implements Comparable<ElementoPercorsoArcoAssoluto> {

    public IDTreno idTreno;
    public int idArco;
    public int passaggio;
    public int oraIngresso;
    public int oraUscita;
    private Integer giornata;
    public String numeroTreno = null;


    public ElementoPercorsoArcoAssoluto(Integer giornata) {
        super();
        this.giornata = giornata;
        return;
    }


    public ElementoPercorsoArcoAssoluto(ElementoPercorsoArcoAssoluto epa, Integer giornata) {
        idTreno = epa.idTreno;
        idArco = epa.idArco;
        passaggio = epa.passaggio;
        oraIngresso = epa.oraIngresso;
        oraUscita = epa.oraUscita;
        numeroTreno = epa.numeroTreno;
        this.giornata = giornata;
        return;
    }


    /**
     * The arc is the one leaving dp1, entered at dp1's departure and left at dp2's arrival.
     * numeroTreno stays null here, while the copy constructor carries it over.
     */
    public ElementoPercorsoArcoAssoluto(DatiPercorso dp1, DatiPercorso dp2, Integer giornata) {
        super();
        idTreno = dp1.idTreno;
        idArco = dp1.idArcoUscente;
        passaggio = dp1.passaggio;
        oraIngresso = dp1.oraPartenza;
        oraUscita = dp2.oraArrivo;
        this.giornata = giornata;
        return;
    }


    public Integer getGiornata() {
        return giornata;
    }


    public void setGiornata(Integer giornata) {
        this.giornata = giornata;
    }


    @Override
    public int compareTo(ElementoPercorsoArcoAssoluto o) {
        CompareToBuilder ctb = new CompareToBuilder();
        ctb.append(oraIngresso, o.oraIngresso);
        ctb.append(oraUscita, o.oraUscita);
        // When both times tie, CompareToBuilder casts idTreno to Comparable to order it.
        ctb.append(idTreno, o.idTreno);
        ctb.append(passaggio, o.passaggio);
        ctb.append(idArco, o.idArco);
        return ctb.toComparison();
    }

}
