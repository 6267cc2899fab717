/*
 * Carries the data of one arc of a family's path in import/export form. The running times, speeds
 * and service codes are copied from a DatiFamigliaPercorsoArco, and the arc itself is kept only as
 * the name of its line in the chosen code type. All values are set once in the constructor and
 * afterwards only read through getters.
 */
package com.cymelia.famiglieImportExport;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.IDatiTipoCodice;

/**
 * Dati dell'arco in uscita da una località del percorso di una famiglia per
 * importazione/esportazione. L'arco è scritto per nome della sua linea: l'importazione cerca
 * nella linea l'arco che esce dalla località.
 */
public class XSFamigliaPercorsoArco {

    /**
     * Null when the arc belongs to no line, or the line has no name in the code type.
     */
    private String nomeLinea;
    /**
     * The four running times are read from public fields of the source, and the speeds and service
     * codes through its getters; all are Integer or String, so a null in the source is kept as
     * null.
     */
    private Integer tempoPercorrenzaMinimo;
    private Integer tempoPercorrenzaAddizionale;
    private Integer tempoPercorrenzaSupplementare;
    private Integer tempoPercorrenzaUlteriore;
    private Integer velocitaImpostazione;
    private Integer velocitaImpostazioneInversa;
    private Integer velocitaMassima;
    private Integer velocitaMassimaInversa;
    private String serviceCode;
    private String serviceCodeInverso;

    public XSFamigliaPercorsoArco(InterfacciaOrario io, DatiFamigliaPercorsoArco dfpa, IDatiTipoCodice tipoCodice) {
        // The arc id is resolved to its line through the infrastructure maps of the timetable
        // interface; an arc with no line gives a null idLinea, and the lookup of the line is then
        // skipped.
        Integer idLinea = io.getInfrastruttura().mapArchi().get(dfpa.idArco).idLinea;
        // A line id missing from mapLinee also ends in a null name, since a null DatiLinea is not
        // asked for a description.
        DatiLinea dl = idLinea == null ? null : io.getInfrastruttura().mapLinee().get(idLinea);
        this.nomeLinea = dl == null ? null : dl.getDescrizione(tipoCodice);
        this.tempoPercorrenzaMinimo = dfpa.tempoPercorrenzaMinimo;
        this.tempoPercorrenzaAddizionale = dfpa.tempoPercorrenzaAddizionale;
        this.tempoPercorrenzaSupplementare = dfpa.tempoPercorrenzaSupplementare;
        this.tempoPercorrenzaUlteriore = dfpa.tempoPercorrenzaUlteriore;
        this.velocitaImpostazione = dfpa.getVelocitaImpostazione();
        this.velocitaImpostazioneInversa = dfpa.getVelocitaImpostazioneInversa();
        this.velocitaMassima = dfpa.getVelocitaMassima();
        this.velocitaMassimaInversa = dfpa.getVelocitaMassimaInversa();
        this.serviceCode = dfpa.getServiceCode();
        this.serviceCodeInverso = dfpa.getServiceCodeInverso();
    }

    public String getNomeLinea() {
        return nomeLinea;
    }

    public Integer getTempoPercorrenzaMinimo() {
        return tempoPercorrenzaMinimo;
    }

    public Integer getTempoPercorrenzaAddizionale() {
        return tempoPercorrenzaAddizionale;
    }

    public Integer getTempoPercorrenzaSupplementare() {
        return tempoPercorrenzaSupplementare;
    }

    public Integer getTempoPercorrenzaUlteriore() {
        return tempoPercorrenzaUlteriore;
    }

    public Integer getVelocitaImpostazione() {
        return velocitaImpostazione;
    }

    public Integer getVelocitaImpostazioneInversa() {
        return velocitaImpostazioneInversa;
    }

    public Integer getVelocitaMassima() {
        return velocitaMassima;
    }

    public Integer getVelocitaMassimaInversa() {
        return velocitaMassimaInversa;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public String getServiceCodeInverso() {
        return serviceCodeInverso;
    }
}
