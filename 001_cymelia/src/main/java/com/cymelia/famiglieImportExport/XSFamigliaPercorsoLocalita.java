/*
 * Holds one passage of a family's route in a form that can be written out and read back by name.
 * The constructor copies the times, stop durations, asymmetries, published times and interpolation
 * flag unchanged, and turns the numeric locality and track ids into names in the export's code
 * type. It also builds the arc that leaves the passage, so the route is carried as passages that
 * each hold their outgoing arc. There are no setters, so the values are fixed once built.
 */
package com.cymelia.famiglieImportExport;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

/**
 * Dati di un passaggio del percorso di una famiglia per importazione/esportazione. Località e
 * binari sono scritti per nome nel tipo codice dell'esportazione, il tipo di passaggio e le
 * tipologie di piazzamento per nome della costante.
 */
public class XSFamigliaPercorsoLocalita {

    private int passaggio;
    private String tipoPassaggio;
    private String codiceLocalita;
    private Integer arrivo;
    private Integer partenza;
    private Integer tempoDiSostaMinimo;
    private Integer tempoDiSostaAddizionale;
    private Integer tempoDiSostaSupplementare;
    private Integer tempoDiSostaMassimo;
    private int asimmetriaArrivo;
    private int asimmetriaPartenza;
    private String binario1;
    private String tipologiaPiazzamento1;
    private String binario2;
    private String tipologiaPiazzamento2;
    private Integer arrivoPubblicato;
    private Integer partenzaPubblicata;
    private boolean orarioInterpolato;
    /**
     * The arc leaving this passage; null on the last passage.
     */
    private XSFamigliaPercorsoArco famigliaPercorsoArco;

    /**
     * All names are looked up with tipoCodice.getID(), and both tracks are resolved inside the
     * passage's own locality, dfpl.idLocalita.
     */
    public XSFamigliaPercorsoLocalita(InterfacciaOrario io, DatiFamigliaPercorsoLocalita dfpl, IDatiTipoCodice tipoCodice) {
        this.passaggio = dfpl.passaggio;
        // The passage type is kept as its enum constant's name, not as the enum itself.
        this.tipoPassaggio = dfpl.tipoPassaggio.name();
        // The locality is stored by name rather than by id, so an import can find it by name in
        // another scenario.
        this.codiceLocalita = io.getInfrastruttura().getNomeLocalita(dfpl.idLocalita, tipoCodice.getID());
        // Times and stop durations are boxed Integers, so a null in the source stays null here.
        this.arrivo = dfpl.oraArrivo;
        this.partenza = dfpl.oraPartenza;
        this.tempoDiSostaMinimo = dfpl.tempoDiSostaMinimo;
        this.tempoDiSostaAddizionale = dfpl.tempoDiSostaAddizionale;
        this.tempoDiSostaSupplementare = dfpl.tempoDiSostaSupplementare;
        this.tempoDiSostaMassimo = dfpl.tempoDiSostaMassimo;
        this.asimmetriaArrivo = dfpl.assimmetriaArrivo;
        this.asimmetriaPartenza = dfpl.assimmetriaPartenza;
        // A passage with no first track keeps null, and no name lookup is made for it.
        this.binario1 = dfpl.getPiazzamento1() == null ? null
                : io.getInfrastruttura().getNomeBinarioStazione(dfpl.idLocalita, dfpl.getPiazzamento1(), tipoCodice.getID());
        // The placement type is stored as its enum constant name, and stays null when it is
        // absent.
        this.tipologiaPiazzamento1 = dfpl.getTipologiaPiazzamento1() == null ? null : dfpl.getTipologiaPiazzamento1().name();
        this.binario2 = dfpl.getPiazzamento2() == null ? null
                : io.getInfrastruttura().getNomeBinarioStazione(dfpl.idLocalita, dfpl.getPiazzamento2(), tipoCodice.getID());
        this.tipologiaPiazzamento2 = dfpl.getTipologiaPiazzamento2() == null ? null : dfpl.getTipologiaPiazzamento2().name();
        this.arrivoPubblicato = dfpl.arrivoPubblicato;
        this.partenzaPubblicata = dfpl.partenzaPubblicata;
        this.orarioInterpolato = dfpl.orarioInterpolato;
        // The arc is built with the same io and tipoCodice, so its names are in the same code type
        // as the passage.
        this.famigliaPercorsoArco = dfpl.datiFamigliaPercorsoArco == null ? null
                : new XSFamigliaPercorsoArco(io, dfpl.datiFamigliaPercorsoArco, tipoCodice);
    }

    public int getPassaggio() {
        return passaggio;
    }

    public String getTipoPassaggio() {
        return tipoPassaggio;
    }

    public String getCodiceLocalita() {
        return codiceLocalita;
    }

    public Integer getArrivo() {
        return arrivo;
    }

    public Integer getPartenza() {
        return partenza;
    }

    public Integer getTempoDiSostaMinimo() {
        return tempoDiSostaMinimo;
    }

    public Integer getTempoDiSostaAddizionale() {
        return tempoDiSostaAddizionale;
    }

    public Integer getTempoDiSostaSupplementare() {
        return tempoDiSostaSupplementare;
    }

    public Integer getTempoDiSostaMassimo() {
        return tempoDiSostaMassimo;
    }

    public int getAsimmetriaArrivo() {
        return asimmetriaArrivo;
    }

    public int getAsimmetriaPartenza() {
        return asimmetriaPartenza;
    }

    public String getBinario1() {
        return binario1;
    }

    public String getTipologiaPiazzamento1() {
        return tipologiaPiazzamento1;
    }

    public String getBinario2() {
        return binario2;
    }

    public String getTipologiaPiazzamento2() {
        return tipologiaPiazzamento2;
    }

    public Integer getArrivoPubblicato() {
        return arrivoPubblicato;
    }

    public Integer getPartenzaPubblicata() {
        return partenzaPubblicata;
    }

    public boolean isOrarioInterpolato() {
        return orarioInterpolato;
    }

    public XSFamigliaPercorsoArco getFamigliaPercorsoArco() {
        return famigliaPercorsoArco;
    }
}
