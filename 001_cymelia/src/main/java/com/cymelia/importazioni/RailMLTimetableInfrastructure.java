package com.cymelia.importazioni;

import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.infrastruttura.Infrastruttura.ErroreCreazioneElementoInfra;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds the infrastructure that a RailML timetable implies: every operation control point that a
 * train part passes becomes a station (named after the ocp's name, or its id, in the chosen code
 * type) unless one with that name exists, and every pair of consecutive stations of a train part
 * becomes an arc unless one joins them already. A pair run in both directions gets two arcs of
 * the double type, one run one way only gets an arc of the single type. The scenario is then saved.
 */
public class RailMLTimetableInfrastructure implements TimetableRefreshable {

    private final int idScenario;
    private final int idTipoCodice;
    private final IDatiTipoDiArco tipoArcoSemplice;
    private final IDatiTipoDiArco tipoArcoDoppio;
    private final IDatiTipoDiLocalita tipoLocalita;
    private final IDatiStationLoadFactor stationLoadFactor;
    private final int lunghezzaArco;
    private final int idGestore;
    private ParserLog log;

    /**
     * @param lunghezzaArco the length given to new arcs, in metres
     */
    public RailMLTimetableInfrastructure(DBConnector con, ResourceBundle testi, int idScenario, int idTipoCodice,
            IDatiTipoDiArco tipoArcoSemplice, IDatiTipoDiArco tipoArcoDoppio, IDatiTipoDiLocalita tipoLocalita,
            IDatiStationLoadFactor stationLoadFactor, int lunghezzaArco, int idGestore) {
        this.idScenario = idScenario;
        this.idTipoCodice = idTipoCodice;
        this.tipoArcoSemplice = tipoArcoSemplice;
        this.tipoArcoDoppio = tipoArcoDoppio;
        this.tipoLocalita = tipoLocalita;
        this.stationLoadFactor = stationLoadFactor;
        this.lunghezzaArco = lunghezzaArco;
        this.idGestore = idGestore;
    }

    /** Parses the file on its own thread, writing the outcome to a log window. */
    public void threadParse(String fileName) {
        log = new ParserLog();
        log.setVisible(true);
        new Thread("RailML infrastructure") {
            @Override
            public void run() {
                // The interface is taken for this object and released in the finally block
                // whatever happens.
                InterfacciaOrario io = InterfacciaOrarioFactory.getInterfacciaOrario(SalvataggiFrame.trenoBase, RailMLTimetableInfrastructure.this);
                try {
                    parse(new File(fileName), io);
                    // Reached only when parse ends normally, so a failed parse saves nothing.
                    PersistenzaHelper.salvaDatiComuniEOrario(io, null);
                } catch (Exception ex) {
                    // Any failure is reported in the log window, not thrown on.
                    log.addEvent("Error: " + ex.getMessage());
                } finally {
                    InterfacciaOrarioFactory.releaseInterfacciaOrario(RailMLTimetableInfrastructure.this);
                    log.finish();
                }
            }
        }.start();
    }

    /**
     * Adds to the infrastructure of the scenario the stations and arcs the file implies; the caller
     * saves it.
     */
    void parse(File file, InterfacciaOrario io) throws Exception {
        // The open scenario must be the one this object was built for.
        if (io.getDatiScenario().idScenario != idScenario) {
            throw new IllegalStateException("scenario " + idScenario + " is not open");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // RailML elements are matched by local name, whatever the version's namespace.
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(file);
        Map<String, String> nomiOcp = new HashMap<>();
        NodeList ocps = doc.getElementsByTagNameNS("*", "ocp");
        for (int i = 0; i < ocps.getLength(); i++) {
            Element ocp = (Element) ocps.item(i);
            // An ocp without a name attribute is named after its id.
            nomiOcp.put(ocp.getAttribute("id"), ocp.getAttribute("name").isEmpty() ? ocp.getAttribute("id") : ocp.getAttribute("name"));
        }
        // The directed pairs of consecutive stations, in the order the trains run them.
        Set<List<String>> coppie = new LinkedHashSet<>();
        NodeList percorsi = doc.getElementsByTagNameNS("*", "ocpsTT");
        for (int i = 0; i < percorsi.getLength(); i++) {
            NodeList fermate = ((Element) percorsi.item(i)).getElementsByTagNameNS("*", "ocpTT");
            String precedente = null;
            for (int j = 0; j < fermate.getLength(); j++) {
                String ref = ((Element) fermate.item(j)).getAttribute("ocpRef");
                // A reference to no ocp of the file is used as the name itself.
                String nome = nomiOcp.getOrDefault(ref, ref);
                // Consecutive entries of the same name give no pair: A, A, B gives only A-B.
                if (precedente != null && !precedente.equals(nome)) {
                    // The set drops repeated pairs and keeps first-seen order, which decides the
                    // normal direction below.
                    coppie.add(List.of(precedente, nome));
                }
                precedente = nome;
            }
        }
        // Copied, so new stations can be added to it as they are created.
        Map<String, Integer> mapLocalita = new HashMap<>(io.getInfrastruttura().getMapNomiLocalita(idTipoCodice));
        int nuoveLocalita = 0;
        for (List<String> coppia : coppie) {
            for (String nome : coppia) {
                if (!mapLocalita.containsKey(nome)) {
                    DatiLocalita dl = new DatiLocalita(true);
                    dl.idGestore = idGestore;
                    dl.mappaDescrizioni.put(idTipoCodice, nome);
                    dl.setTipo(tipoLocalita);
                    dl.setStationLoadFactor(stationLoadFactor);
                    // A station that cannot be created stops the whole parse.
                    if (io.getInfrastruttura().aggiungiLocalita(dl) != ErroreCreazioneElementoInfra.OK) {
                        throw new Exception("station " + nome + " not created");
                    }
                    mapLocalita.put(nome, dl.idLocalita);
                    nuoveLocalita++;
                }
            }
        }
        // Existing arcs keyed by their directed pair of station ids.
        Set<List<Integer>> archiEsistenti = new LinkedHashSet<>();
        for (DatiArco da : io.getInfrastruttura().mapArchi().values()) {
            archiEsistenti.add(List.of(da.idLocalitaProvenienza, da.idLocalitaDestinazione));
        }
        List<DatiArco> nuoviArchi = new ArrayList<>();
        for (List<String> coppia : coppie) {
            int da = mapLocalita.get(coppia.get(0));
            int a = mapLocalita.get(coppia.get(1));
            // An arc already joining the pair in this direction, of any type, is kept and none is
            // added.
            if (archiEsistenti.contains(List.of(da, a))) {
                continue;
            }
            // Both A-B and B-A run in the file: two arcs of the double type; only A-B: one arc of
            // the single type.
            boolean doppio = coppie.contains(List.of(coppia.get(1), coppia.get(0)));
            DatiArco arco = new DatiArco(true);
            arco.idLocalitaProvenienza = da;
            arco.idLocalitaDestinazione = a;
            arco.setTipo(doppio ? tipoArcoDoppio : tipoArcoSemplice);
            arco.idGestore = idGestore;
            arco.lunghezza = lunghezzaArco;
            // The first direction met is the normal one, its opposite the inverse.
            arco.usoArco = archiEsistenti.contains(List.of(a, da)) ? IDatiArco.UsoArco.IN : IDatiArco.UsoArco.DN;
            arco.mappaDescrizioni.put(idTipoCodice, coppia.get(0) + "-" + coppia.get(1));
            if (io.getInfrastruttura().aggiungiArco(arco) != ErroreCreazioneElementoInfra.OK) {
                throw new Exception("arc " + coppia.get(0) + "-" + coppia.get(1) + " not created");
            }
            // Recorded so that the opposite pair, met later, becomes the inverse: A-B gets DN,
            // then B-A gets IN.
            archiEsistenti.add(List.of(da, a));
            nuoviArchi.add(arco);
        }
        // The log exists only when the parse was started by threadParse.
        if (log != null) {
            log.addEvent("Stations created: " + nuoveLocalita + ", arcs created: " + nuoviArchi.size());
        }
    }

    /**
     * Nothing here depends on refreshed timetable data.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    @Override
    public void aggiornaBottoneSalva() {
    }
}
