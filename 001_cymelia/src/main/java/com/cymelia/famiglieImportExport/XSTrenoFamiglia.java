/*
 * Holds one train of a family as a snapshot. It records the number, the progressive numbers, the
 * range of family passages, the active flag, the train's own colour, the trainset changes stored
 * on the train, and the tracks set for this train alone. Trainsets and tracks are written as names
 * in tipoCodice. For each specific track, the family passage is turned into a train passage, and
 * the track is named within the locality that the family route has at that passage.
 */
package com.cymelia.famiglieImportExport;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.treni.Treni.SelezioneColoreTrenoEnum;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoPiazzamento;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.List;

/**
 * Dati di un treno di una famiglia per importazione/esportazione. Un treno diretto ha la
 * progressiva, un treno inverso la progressiva simmetrica.
 */
public class XSTrenoFamiglia {

    private int idTreno;
    private String numero;
    private Integer progressivaTrenoFamiglia;
    private Integer progressivaTrenoFamigliaSimmetrico;
    private int daPassaggioFamiglia;
    private int aPassaggioFamiglia;
    private boolean trenoAttivo;
    /**
     * The train's own colour as six hex digits, null when it takes the colour of its category.
     */
    private String colore;
    /**
     * The trainsets stored on the train itself, from the train passage given in each.
     */
    private List<XSComposizioneTreno> cambiComposizione;
    /**
     * Tracks set for this train alone at stations and junctions, by train passage; null when
     * there are none.
     */
    private List<XSDatiPercorsoPiazzamento> datiPercorsoPiazzamento;

    /**
     * All values are read from io for the one train idT; no state is shared with other trains.
     */
    public XSTrenoFamiglia(InterfacciaOrario io, IDTreno idT, IDatiTipoCodice tipoCodice) {
        this.idTreno = idT.getIDTreno();
        this.numero = io.getTreni().getNumeroTreno(idT);
        this.progressivaTrenoFamiglia = idT.getProgressivaTrenoFamiglia();
        this.progressivaTrenoFamigliaSimmetrico = idT.getProgressivaTrenoFamigliaSimmetrico();
        this.daPassaggioFamiglia = io.getTreni().getDaPassaggioFamiglia(idT);
        this.aPassaggioFamiglia = io.getTreni().getAPassaggioFamiglia(idT);
        this.trenoAttivo = io.getTreni().isTrenoAttivo(idT);
        // With DA_TRENO only the colour set on the train itself is asked for, before conversion to
        // hex.
        this.colore = DatiCategoriaTreno.daColoreAStringaHex(io.getTreni().getColoreTreno(idT, SelezioneColoreTrenoEnum.DA_TRENO));

        this.cambiComposizione = new ArrayList<>();
        // Each stored change gives one entry, with the same fields as the family-level trainsets
        // and an optional rank.
        for (IDatiCambioComposizioneTreno dcc : io.getTreni().getComposizioneTreno(idT, true)) {
            XSComposizioneTreno xsct = new XSComposizioneTreno(dcc.getDaPassaggio(), dcc.getComposizione().getDescrizione(tipoCodice));
            xsct.setNomeRango(dcc.getRango() == null ? null : dcc.getRango().getDescrizione(tipoCodice));
            xsct.setPesoTrailer(dcc.getPesoTrailer());
            xsct.setLunghezzaTrailer(dcc.getLunghezzaTrailer());
            xsct.setPesoTotale(dcc.getPesoTotale());
            xsct.setLunghezzaTotale(dcc.getLunghezzaTotale());
            xsct.setVelocitaMassima(dcc.getVelocitaMassima());
            this.cambiComposizione.add(xsct);
        }

        // A null map means the train has no specific tracks, and datiPercorsoPiazzamento then
        // stays null.
        if (io.getTreni().getPiazzamentiSpecificiTreno(idT) != null) {
            List<XSDatiPercorsoPiazzamento> lista = new ArrayList<>();
            for (DatiPercorsoPiazzamento dpp : io.getTreni().getPiazzamentiSpecificiTreno(idT).values()) {
                // The family route is looked up by the train's family id for each entry.
                // passaggioFamiglia is 1-based, so passage 4 reads index 3.
                int idLoc = io.getFamiglie().getPercorsoFamiglia(idT.getIDFamiglia())
                        .get(dpp.passaggioFamiglia - 1).idLocalita;
                // Entries at localities that are neither a station nor a junction are dropped.
                if (!io.getInfrastruttura().isStazione(idLoc) && !io.getInfrastruttura().isBivio(idLoc))
                    continue;
                // The passage is converted from family numbering to the train's own numbering. A
                // null track id stays a null name.
                lista.add(new XSDatiPercorsoPiazzamento(
                        io.getTreni().getPassaggioTrenoDaPassaggioFamiglia(idT, dpp.passaggioFamiglia),
                        dpp.idBinario == null ? null : io.getInfrastruttura().getNomeBinarioStazione(idLoc, dpp.idBinario, tipoCodice.getID())));
            }
            // A list left empty after filtering is stored as null, so "no tracks" has only one
            // form.
            this.datiPercorsoPiazzamento = lista.isEmpty() ? null : lista;
        }
    }

    public int getIdTreno() {
        return idTreno;
    }

    public String getNumero() {
        return numero;
    }

    public Integer getProgressivaTrenoFamiglia() {
        return progressivaTrenoFamiglia;
    }

    public Integer getProgressivaTrenoFamigliaSimmetrico() {
        return progressivaTrenoFamigliaSimmetrico;
    }

    public int getDaPassaggioFamiglia() {
        return daPassaggioFamiglia;
    }

    public int getaPassaggioFamiglia() {
        return aPassaggioFamiglia;
    }

    public boolean isTrenoAttivo() {
        return trenoAttivo;
    }

    public String getColore() {
        return colore;
    }

    public List<XSComposizioneTreno> getCambiComposizione() {
        return cambiComposizione;
    }

    public List<XSDatiPercorsoPiazzamento> getDatiPercorsoPiazzamento() {
        return datiPercorsoPiazzamento;
    }
}
