package com.cymelia.railml;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.railml.struttureRailML22.TimetablePeriod;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * First pass over a RailML 2.x file, before the import: it collects the names the file uses
 * (ocp names and codes, categories, tracks) and its timetable periods, and finds for each kind of
 * name the tipo codice of the scenario that recognises most of them, the way RailMLReader22
 * matches them (ignoring case).
 */
class RailMLScanner22 extends DefaultHandler {

    private String descrittoreCorrente = "";
    private final boolean importaPeriodicita;

    private final Set<String> nomiOCP = new HashSet<>();
    private final Set<String> codiciOCP = new HashSet<>();
    /**
     * For each category its name, description and id, any of which the reader may match.
     */
    private final List<String[]> categorie = new LinkedList<>();
    private final Set<String> binari = new HashSet<>();
    private final Map<String, String> mapTrackReferenceConversion = new HashMap<>();
    private final Map<String, TimetablePeriod> timetablePeriods = new HashMap<>();

    private RailMLScanner22(boolean importaPeriodicita) {
        this.importaPeriodicita = importaPeriodicita;
    }

    /**
     * Returns null when the file cannot be read or is not well-formed XML. A tipo codice that
     * recognises no name at all is left null, with a match of 0. Timetable periods are collected
     * only when the periodicity is imported, since they only serve to pick its period.
     */
    static RailMLImport.InformazioniScan22 scan(InterfacciaOrario io, File file, boolean importaPeriodicita) {
        RailMLScanner22 scanner = new RailMLScanner22(importaPeriodicita);
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser saxParser = factory.newSAXParser();
            saxParser.parse(file, scanner);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        RailMLImport.InformazioniScan22 is = new RailMLImport.InformazioniScan22();
        is.timetablePeriods.putAll(scanner.timetablePeriods);
        for (IDatiTipoCodice dtc : io.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
            Set<String> localita = new HashSet<>();
            Set<String> nomiBinari = new HashSet<>();
            for (Integer idLocalita : io.getInfrastruttura().mapLocalita().keySet()) {
                String nome = io.getInfrastruttura().getNomeLocalita(idLocalita, dtc.getID());
                if (nome != null)
                    localita.add(nome.toLowerCase());
                Map<Integer, DatiBinario> binariStazione = io.getInfrastruttura().getBinariStazione(idLocalita);
                if (binariStazione != null)
                    for (Integer idBinario : binariStazione.keySet()) {
                        String nomeBinario = io.getInfrastruttura().getNomeBinarioStazione(idLocalita, idBinario, dtc.getID());
                        if (nomeBinario != null)
                            nomiBinari.add(nomeBinario.toLowerCase());
                    }
            }
            Set<String> categorieScenario = new HashSet<>();
            for (IDatiCategoriaTreno dct : io.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
                String desc = dct.getDescrizione(dtc);
                if (desc != null)
                    categorieScenario.add(desc.toLowerCase());
            }

            float matchOCP = percentuale(contaRiconosciuti(scanner.nomiOCP, localita), scanner.nomiOCP.size());
            if (matchOCP > 0 && matchOCP > is.numeroMatchOCP22) {
                is.numeroMatchOCP22 = matchOCP;
                is.tipoCodiceOCP22 = dtc;
            }
            float matchCode = percentuale(contaRiconosciuti(scanner.codiciOCP, localita), scanner.codiciOCP.size());
            if (matchCode > 0 && matchCode > is.numeroMatchCode22) {
                is.numeroMatchCode22 = matchCode;
                is.tipoCodiceCode22 = dtc;
            }
            int categorieRiconosciute = 0;
            for (String[] categoria : scanner.categorie)
                for (String nome : categoria)
                    if (nome != null && categorieScenario.contains(nome.toLowerCase())) {
                        categorieRiconosciute++;
                        break;
                    }
            float matchCategorie = percentuale(categorieRiconosciute, scanner.categorie.size());
            if (matchCategorie > 0 && matchCategorie > is.numeroMatchCategorie22) {
                is.numeroMatchCategorie22 = matchCategorie;
                is.tipoCodiceCategorie22 = dtc;
            }
            float matchBinari = percentuale(contaRiconosciuti(scanner.binari, nomiBinari), scanner.binari.size());
            if (matchBinari > 0 && matchBinari > is.numeroMatchBinari22) {
                is.numeroMatchBinari22 = matchBinari;
                is.tipoCodiceBinari22 = dtc;
            }
        }
        return is;
    }

    /**
     * How many of the names read from the file (any case) are among the given lowercase names.
     */
    static int contaRiconosciuti(Set<String> nomiFile, Set<String> nomiScenario) {
        int n = 0;
        for (String nome : nomiFile)
            if (nomiScenario.contains(nome.toLowerCase()))
                n++;
        return n;
    }

    /**
     * The share of recognised names, in percent: 7 of 8 gives 87.5. No names gives 0.
     */
    static float percentuale(int riconosciuti, int totale) {
        return totale == 0 ? 0 : riconosciuti * 100.f / totale;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attr) {
        descrittoreCorrente = descrittoreCorrente + "." + name;
        switch (descrittoreCorrente) {
            case ".railml.infrastructure.tracks.track":
                if ("stationTrack".equals(attr.getValue("type")) && attr.getValue("id") != null && attr.getValue("name") != null)
                    mapTrackReferenceConversion.put(attr.getValue("id"), attr.getValue("name"));
                break;
            case ".railml.infrastructure.operationControlPoints.ocp": {
                if (attr.getValue("name") != null)
                    nomiOCP.add(attr.getValue("name").trim());
                String code = attr.getValue("code") == null ? attr.getValue("abbrevation") : attr.getValue("code");
                if (code != null)
                    codiciOCP.add(code.trim());
                break;
            }
            case ".railml.timetable.categories.category":
                categorie.add(new String[]{attr.getValue("name"), attr.getValue("description"), attr.getValue("id")});
                break;
            case ".railml.timetable.timetablePeriods.timetablePeriod":
                if (importaPeriodicita && attr.getValue("id") != null) {
                    TimetablePeriod t = new TimetablePeriod();
                    t.id = attr.getValue("id");
                    t.description = attr.getValue("description");
                    t.startDate = attr.getValue("startDate");
                    t.endDate = attr.getValue("endDate");
                    timetablePeriods.put(t.id.trim(), t);
                }
                break;
            case ".railml.timetable.trainParts.trainPart.ocpsTT.ocpTT": {
                String trackInfo = attr.getValue("trackInfo");
                if (attr.getValue("tps:trackPublicName") != null)
                    trackInfo = attr.getValue("tps:trackPublicName");
                if (trackInfo == null && attr.getValue("trackRef") != null)
                    trackInfo = mapTrackReferenceConversion.get(attr.getValue("trackRef"));
                if (trackInfo != null)
                    binari.add(trackInfo);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        descrittoreCorrente = descrittoreCorrente.substring(0, descrittoreCorrente.lastIndexOf('.'));
    }
}
