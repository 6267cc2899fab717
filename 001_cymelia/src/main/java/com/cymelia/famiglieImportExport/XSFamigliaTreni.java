/*
 * Reads one train family from the timetable through InterfacciaOrario and turns it into a snapshot
 * that uses names instead of ids. The constructor fills everything in one pass. It first reads the
 * scalar settings, then the trainset changes, the route, the periodicities, the trains in their
 * stored order, and the station time losses. The route list is read once and reused to find the
 * locality of each time loss by its 1-based passage number. Only idFamigliaImportata can change
 * after construction.
 */
package com.cymelia.famiglieImportExport;

import com.cymelia.fondamentali.DatiPerditempiStazione;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Dati di una famiglia di treni per importazione/esportazione. Categoria, gestore, località,
 * linee, binari e composizioni sono scritti per nome nel tipo codice dell'esportazione, la
 * collezione e i servizi per descrizione: l'importazione li ritrova per nome nello scenario di
 * destinazione.
 */
public class XSFamigliaTreni {

    /**
     * The id of the family created by the import; 0 in an exported file, so the number clean-up
     * of the import only touches families it created.
     */
    private int idFamigliaImportata;
    private String descrizione;
    private String categoria;
    private String collezione;
    private String gestore;
    private int cadenza;
    private int partenzaPrimoTreno;
    private int numeroCorse;
    private int partenzaPrimoTrenoSimmetrico;
    private int numeroCorseSimmetrico;
    private Integer bufferPrima;
    private Integer numeroPrimoTreno;
    private Integer shiftSimmetrico;
    private Integer stepSomma;
    private String colore;
    private String datiCalcoloTDP;
    private boolean allungamentiObbligatori;
    private boolean allungamentiCalcolati;
    private boolean allungamentiPercentualiAdd;
    private boolean allungamentiPercentualiSupp;
    /**
     * Passages of the route where the symmetry is locked.
     */
    private Set<Integer> progressiveSimmetria;
    /**
     * Each of these five lists is created in the constructor, so it is never null afterwards,
     * though it may be empty.
     */
    private List<XSComposizioneFamiglia> listComposizioniFamiglia;
    private List<XSFamigliaPercorsoLocalita> listFamigliaPercorsoLocalita;
    private List<XSPeriodicitaFamiglia> listPeriodicitaFamiglia;
    private List<XSTrenoFamiglia> listTrenoFamiglia;
    private List<XSFamigliaPerditempiStazione> listPerditempiStazione;

    /**
     * Reads the family from the timetable. The names are taken in tipoCodice; an exception (a
     * family that does not exist, for example) stops the export.
     */
    public XSFamigliaTreni(InterfacciaOrario io, int idFamiglia, IDatiTipoCodice tipoCodice) throws Exception {
        // Each io.getFamiglie() call reads a separate attribute of the same family. An exception
        // from any of them leaves the object unbuilt.
        descrizione = io.getFamiglie().getDescrizioneFamiglia(idFamiglia);
        // The category can be null. In that case categoria is null; otherwise it is the category's
        // description in tipoCodice.
        Integer idCategoria = io.getFamiglie().getCategoriaFamiglia(idFamiglia);
        categoria = idCategoria == null ? null
                : io.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idCategoria).getDescrizione(tipoCodice);
        // The collection id is used as a key into the collection map. An id with no entry gives a
        // null dc, and so a null collezione.
        DatiCollezione dc = io.getRotabili().mapCollezioni().get(io.getFamiglie().getCollezioneFamiglia(idFamiglia));
        collezione = dc == null ? null : dc.descrizione;
        // The manager ends up null in two cases: when the family has no manager id, and when the
        // lookup for that id returns null.
        Integer idGestore = io.getFamiglie().getGestoreFamiglia(idFamiglia);
        IDatiGestore dg = idGestore == null ? null : io.getDatiComuni().getGestori().getGestoreDaID(idGestore);
        gestore = dg == null ? null : dg.getDescrizione(tipoCodice);
        cadenza = io.getFamiglie().getCadenzaFamiglia(idFamiglia);
        partenzaPrimoTreno = io.getFamiglie().getPartenzaPrimoTreno(idFamiglia);
        numeroCorse = io.getFamiglie().getNumeroCorse(idFamiglia);
        partenzaPrimoTrenoSimmetrico = io.getFamiglie().getPartenzaPrimoTrenoSimmetrico(idFamiglia);
        numeroCorseSimmetrico = io.getFamiglie().getNumeroCorseSimmetrico(idFamiglia);
        bufferPrima = io.getFamiglie().getBufferPrima(idFamiglia);
        numeroPrimoTreno = io.getFamiglie().getNumeroPrimoTreno(idFamiglia);
        shiftSimmetrico = io.getFamiglie().getShiftSimmetrico(idFamiglia);
        stepSomma = io.getFamiglie().getStepSomma(idFamiglia);
        // The colour is stored as a hex string produced by the DatiCategoriaTreno helper.
        colore = DatiCategoriaTreno.daColoreAStringaHex(io.getFamiglie().getColoreFamiglia(idFamiglia));
        datiCalcoloTDP = io.getFamiglie().getDatiCalcoloTDP(idFamiglia);
        allungamentiObbligatori = io.getFamiglie().isAllungamentiObbligatori(idFamiglia);
        allungamentiCalcolati = io.getFamiglie().isAllungamentiCalcolati(idFamiglia);
        allungamentiPercentualiAdd = io.getFamiglie().isAllungamentiPercentualiAdd(idFamiglia);
        allungamentiPercentualiSupp = io.getFamiglie().isAllungamentiPercentualiSupp(idFamiglia);
        // The symmetry passages are copied into a new HashSet, so later changes to the timetable's
        // set do not reach this snapshot. A null set stays null.
        Set<Integer> ps = io.getFamiglie().getProgressiveSimmetria(idFamiglia);
        progressiveSimmetria = ps == null ? null : new HashSet<>(ps);

        // Each trainset change becomes one entry. It records the passage it starts from and the
        // composition description, then the optional rank and the trailer and total weight, length
        // and maximum speed.
        listComposizioniFamiglia = new ArrayList<>();
        for (IDatiCambioComposizioneFamiglia dccf : io.getFamiglie().getComposizioneFamiglia(idFamiglia)) {
            XSComposizioneFamiglia xscf = new XSComposizioneFamiglia(dccf.getDaPassaggio(), dccf.getComposizione().getDescrizione(tipoCodice));
            // The rank is optional, and a change without one exports a null rank name.
            xscf.setNomeRango(dccf.getRango() == null ? null : dccf.getRango().getDescrizione(tipoCodice));
            xscf.setPesoTrailer(dccf.getPesoTrailer());
            xscf.setLunghezzaTrailer(dccf.getLunghezzaTrailer());
            xscf.setPesoTotale(dccf.getPesoTotale());
            xscf.setLunghezzaTotale(dccf.getLunghezzaTotale());
            xscf.setVelocitaMassima(dccf.getVelocitaMassima());
            listComposizioniFamiglia.add(xscf);
        }

        // The route is kept in a local variable because the time-loss loop below indexes it by
        // passage.
        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.getFamiglie().getPercorsoFamiglia(idFamiglia);
        listFamigliaPercorsoLocalita = new ArrayList<>();
        for (DatiFamigliaPercorsoLocalita dfpl : percorso)
            listFamigliaPercorsoLocalita.add(new XSFamigliaPercorsoLocalita(io, dfpl, tipoCodice));

        listPeriodicitaFamiglia = new ArrayList<>();
        // Each periodicity is stored with the description of its service, not the service id, and
        // with the passage it applies from.
        for (DatiPeriodicitaFamiglia dpf : io.getFamiglie().getPeriodicitaFamiglia(idFamiglia))
            listPeriodicitaFamiglia.add(new XSPeriodicitaFamiglia(dpf.daPassaggio,
                    io.getPeriodicita().getPeriodicitaServizio(dpf.idServizio).getDescrizione()));

        listTrenoFamiglia = new ArrayList<>();
        // The trains come from the ordered query, and listTrenoFamiglia keeps that order.
        for (IDTreno idT : io.getFamiglie().getTreniFamigliaOrdinati(idFamiglia))
            listTrenoFamiglia.add(new XSTrenoFamiglia(io, idT, tipoCodice));

        listPerditempiStazione = new ArrayList<>();
        Set<DatiPerditempiStazione> perditempi = io.getPerditempi().getPerditempiFamiglia(idFamiglia);
        // A null set of time losses leaves the list empty. Passages are 1-based: passage 3 reads
        // percorso.get(2) to find its locality. On a LinkedList each get walks the list.
        if (perditempi != null)
            for (DatiPerditempiStazione dps : perditempi)
                listPerditempiStazione.add(new XSFamigliaPerditempiStazione(io, percorso.get(dps.passaggio - 1).idLocalita, dps, tipoCodice));
    }

    public int getIdFamigliaImportata() {
        return idFamigliaImportata;
    }

    /**
     * The import sets this to the id of the family it created.
     */
    public void setIdFamigliaImportata(int idFamigliaImportata) {
        this.idFamigliaImportata = idFamigliaImportata;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public String getCategoria() {
        return categoria;
    }

    public String getCollezione() {
        return collezione;
    }

    public String getGestore() {
        return gestore;
    }

    public int getCadenza() {
        return cadenza;
    }

    public int getPartenzaPrimoTreno() {
        return partenzaPrimoTreno;
    }

    public int getNumeroCorse() {
        return numeroCorse;
    }

    public int getPartenzaPrimoTrenoSimmetrico() {
        return partenzaPrimoTrenoSimmetrico;
    }

    public int getNumeroCorseSimmetrico() {
        return numeroCorseSimmetrico;
    }

    public Integer getBufferPrima() {
        return bufferPrima;
    }

    public Integer getNumeroPrimoTreno() {
        return numeroPrimoTreno;
    }

    public Integer getShiftSimmetrico() {
        return shiftSimmetrico;
    }

    public Integer getStepSomma() {
        return stepSomma;
    }

    public String getColore() {
        return colore;
    }

    public String getDatiCalcoloTDP() {
        return datiCalcoloTDP;
    }

    public boolean isAllungamentiObbligatori() {
        return allungamentiObbligatori;
    }

    public boolean isAllungamentiCalcolati() {
        return allungamentiCalcolati;
    }

    public boolean isAllungamentiPercentualiAdd() {
        return allungamentiPercentualiAdd;
    }

    public boolean isAllungamentiPercentualiSupp() {
        return allungamentiPercentualiSupp;
    }

    public Set<Integer> getProgressiveSimmetria() {
        return progressiveSimmetria;
    }

    public List<XSComposizioneFamiglia> getListComposizioniFamiglia() {
        return listComposizioniFamiglia;
    }

    public List<XSFamigliaPercorsoLocalita> getListFamigliaPercorsoLocalita() {
        return listFamigliaPercorsoLocalita;
    }

    public List<XSPeriodicitaFamiglia> getListPeriodicitaFamiglia() {
        return listPeriodicitaFamiglia;
    }

    public List<XSTrenoFamiglia> getListTrenoFamiglia() {
        return listTrenoFamiglia;
    }
}
