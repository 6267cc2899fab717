package com.cymelia.scenari;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLineaProgressive;
import com.cymelia.strutture.DatiLocalita;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ConfrontoReti extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

    private InterfacciaOrario interfacciaOrario;
    Map<Integer, Set<DatiArco>> mapIdLocalitaArchi=new HashMap<Integer, Set<DatiArco>>();
    DBConnector con=null;
    Integer idScenario1=null;
    Integer idScenario2=null;
    int progresso=0;
    Map<Integer,Map<Integer,DatiLocalita>> mapIdScenarioDatiLocalita=new HashMap<Integer, Map<Integer,DatiLocalita>>();
    Map<Integer,Map<Integer,DatiArco>> mapIdScenarioDatiArco=new HashMap<Integer,Map<Integer,DatiArco>>();
    Map<Integer,Map<Integer,DatiLinea>> mapIdScenarioDatiLinea=new HashMap<Integer, Map<Integer,DatiLinea>>();
    Map<Integer,LinkedList<DatiArco>> mapLineaListaArchiAndata=new HashMap<Integer, LinkedList<DatiArco>>();
    Map<Integer,LinkedList<DatiLineaProgressive>> mapLineeCambiProgressiva=new HashMap<Integer,LinkedList<DatiLineaProgressive>>();
    Map<Integer,TreeMap<Integer,DatiLineaProgressive>> mapCambiProgressivaArco=new HashMap<Integer, TreeMap<Integer,DatiLineaProgressive>>();
    TreeSet<String> output=new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    void confronta(JDialogConfrontoReti jdcs) throws Exception{
        System.out.println("confronto iniziato");

        //resetting output strutture
        svuotaMappeCorrispondenze();

        //caricamento archi e adiacenza localita
        mapIdScenarioDatiArco.clear();
        // Arcs are reloaded for both scenarios on every comparison, while localities and lines
        // below are loaded only once per scenario and then kept.
        mapIdScenarioDatiArco.put(idScenario1, con.mapArchi(idScenario1, interfacciaOrario.getDatiComuni().getTipiDiArco().getTipiDiArcoOrdinati()));
        mapIdScenarioDatiArco.put(idScenario2, con.mapArchi(idScenario2, interfacciaOrario.getDatiComuni().getTipiDiArco().getTipiDiArcoOrdinati()));
        mapIdLocalitaArchi.clear();
        // Builds an undirected adjacency: each arc is added under both its origin and destination
        // locality, merging the arcs of both scenarios into one set per locality.
        for(DatiArco da:mapIdScenarioDatiArco.get(idScenario1).values()){
            if(!mapIdLocalitaArchi.containsKey(da.idLocalitaProvenienza))
                mapIdLocalitaArchi.put(da.idLocalitaProvenienza, new HashSet<>());
            if(!mapIdLocalitaArchi.containsKey(da.idLocalitaDestinazione))
                mapIdLocalitaArchi.put(da.idLocalitaDestinazione, new HashSet<>());
            mapIdLocalitaArchi.get(da.idLocalitaProvenienza).add(da);
            mapIdLocalitaArchi.get(da.idLocalitaDestinazione).add(da);
        }
        for(DatiArco da:mapIdScenarioDatiArco.get(idScenario2).values()){
            if(!mapIdLocalitaArchi.containsKey(da.idLocalitaProvenienza))
                mapIdLocalitaArchi.put(da.idLocalitaProvenienza, new HashSet<>());
            if(!mapIdLocalitaArchi.containsKey(da.idLocalitaDestinazione))
                mapIdLocalitaArchi.put(da.idLocalitaDestinazione, new HashSet<>());
            mapIdLocalitaArchi.get(da.idLocalitaProvenienza).add(da);
            mapIdLocalitaArchi.get(da.idLocalitaDestinazione).add(da);
        }

        //caricamneto localita
        if(!mapIdScenarioDatiLocalita.containsKey(idScenario1)){
            List<DatiLocalita> ldl1=con.listaLocalita(idScenario1,
                    interfacciaOrario.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati(),
                    interfacciaOrario.getDatiComuni().getStationLoadFactor().getListaStationLoadFactor());
            Map<Integer,DatiLocalita> mapLocalita=new HashMap<>();
            for(DatiLocalita dl:ldl1)
                mapLocalita.put(dl.idLocalita, dl);
            mapIdScenarioDatiLocalita.put(idScenario1, mapLocalita);
        }
        if(!mapIdScenarioDatiLocalita.containsKey(idScenario2)){
            List<DatiLocalita> ldl1=con.listaLocalita(idScenario2,
                    interfacciaOrario.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati(),
                    interfacciaOrario.getDatiComuni().getStationLoadFactor().getListaStationLoadFactor());
            Map<Integer,DatiLocalita> mapLocalita=new HashMap<>();
            for(DatiLocalita dl:ldl1)
                mapLocalita.put(dl.idLocalita, dl);
            mapIdScenarioDatiLocalita.put(idScenario2, mapLocalita);
        }

        //caricamento linee
        if(!mapIdScenarioDatiLinea.containsKey(idScenario1)){
            mapIdScenarioDatiLinea.put(idScenario1, con.mapLinee(idScenario1, interfacciaOrario.getDatiComuni().getDatiTipiCodice()));
        }
        if(!mapIdScenarioDatiLinea.containsKey(idScenario2)){
            mapIdScenarioDatiLinea.put(idScenario2, con.mapLinee(idScenario2, interfacciaOrario.getDatiComuni().getDatiTipiCodice()));
        }

        if(!mapIdScenarioDatiLinea.containsKey(idScenario1)){
            mapIdScenarioDatiLinea.put(idScenario1, con.mapLinee(idScenario1, interfacciaOrario.getDatiComuni().getDatiTipiCodice()));
        }
        if(!mapIdScenarioDatiLinea.containsKey(idScenario2)){
            mapIdScenarioDatiLinea.put(idScenario2, con.mapLinee(idScenario2, interfacciaOrario.getDatiComuni().getDatiTipiCodice()));
        }

        //impostazioni progress bar
        jdcs.progresso.setMaximum(2*mapIdScenarioDatiLocalita.get(idScenario2).size());
        jdcs.progresso.setValue(0);
        progresso=0;

        //caricarmento depositi
        caricaDepositi();

        //caricamento linee
        caricaLinee();

        //*** identificazione archi di linea ordinati
        generaArchiLineaOrdinati();

        //creaLista punti di cambio progressiva
        creaListaCambiProgressiveSuArchi();

        //identificazione localita e relativi archi
        output.addAll(confrontaLocalita());

        //identificazione linee
        output.addAll(confrontaLinee());

        // Closing is signalled only on success; an exception thrown above propagates without
        // calling operazioneConclusa.
        jdcs.operazioneConclusa();
    }

    /**
     * Groups each line's progressive change points by the arc they fall on; it needs
     * generaArchiLineaOrdinati to have built the outbound arc lists first.
     */
    private void creaListaCambiProgressiveSuArchi() {
        for(Map.Entry<Integer,LinkedList<DatiLineaProgressive>> e: mapLineeCambiProgressiva.entrySet()){
            int idLinea=e.getKey();
            LinkedList<DatiLineaProgressive> lista=e.getValue();
            LinkedList<DatiArco> lAndata=mapLineaListaArchiAndata.get(idLinea);
            for(DatiLineaProgressive dlp:lista){
                //recupero l'arco suul quale avviene il cambio progressiva
                DatiArco da=lAndata.get(dlp.progressivaArco-1);
                if(!mapCambiProgressivaArco.containsKey(da.idArco))
                    mapCambiProgressivaArco.put(da.idArco, new TreeMap<>());
                // Entries are keyed by the change point within the arc, so the TreeMap keeps them
                // in ascending order and lastEntry gives the change point furthest along the arc;
                // a second change at the same point replaces the first.
                mapCambiProgressivaArco.get(da.idArco).put(dlp.puntoCambioProgressiva, dlp);
            }
        }
    }
    
    /**
     * Returns the km point of a locality along a line's outbound arcs, or null when the line has
     * no arcs, the locality is not on it, or the walk throws.
     */
    public Integer getKmPointSuLinea(int idLocalita, int idLinea){
        LinkedList<DatiArco> archiDiretti = mapLineaListaArchiAndata.get(idLinea);

        //prova a recuperare un km point per un arco della localita indicato in una locialita' di
        //una linea passata

        if(archiDiretti.isEmpty()) //linea senza archi
            return null;

        try {
            // When the first arc has no change points, a fresh map is used, and it is registered
            // below only if a start row has to be added.
            TreeMap<Integer, DatiLineaProgressive> mapLineaProgressive = mapCambiProgressivaArco.getOrDefault(archiDiretti.getFirst().idArco, new TreeMap<>());
            DatiLineaProgressive ultimoDlp;
            if (mapLineaProgressive.containsKey(0))
                ultimoDlp = mapLineaProgressive.get(0);
            else {
                //inserisce riga di inizio linea
                ultimoDlp = new DatiLineaProgressive();
                ultimoDlp.idLinea = idLinea;
                ultimoDlp.kmCrescente = true;
                ultimoDlp.nuovaProgressiva = 0;
                ultimoDlp.progressivaArco = 1;
                ultimoDlp.puntoCambioProgressiva = 0;
                // Without a recorded start row, the line is taken to begin at km 0, increasing, on
                // arc 1; this row is stored for good and is reused by later calls for the same
                // line.
                mapLineaProgressive.put(0, ultimoDlp);
                mapCambiProgressivaArco.put(archiDiretti.getFirst().idArco, mapLineaProgressive);
            }

            // The requested locality is the origin of the line's first arc, so its km point is the
            // start value and no arcs need to be walked.
            if (archiDiretti.getFirst().idLocalitaProvenienza == idLocalita)
                return mapCambiProgressivaArco.get(archiDiretti.getFirst().idArco).get(0).nuovaProgressiva;

            int ultimoKmPointNoto = ultimoDlp.nuovaProgressiva;
            for (DatiArco da : archiDiretti) {
                if (!mapCambiProgressivaArco.containsKey(da.idArco) || mapCambiProgressivaArco.get(da.idArco).isEmpty()) {
                    //arco senza km points
                    ultimoKmPointNoto += (ultimoDlp.kmCrescente) ? da.lunghezza : -da.lunghezza;
                } else {
                    //calcolo il km point della localita' di destinazione attraverso gli ultimi dati
                    //punto di cambio progressiva disponibili su quest'arco
                    TreeMap<Integer, DatiLineaProgressive> cambiProgressive = mapCambiProgressivaArco.get(da.idArco);
                    ultimoDlp = cambiProgressive.lastEntry().getValue();
                    // Km point at the arc's destination from the last change on the arc: with
                    // nuovaProgressiva 1000, puntoCambioProgressiva 200 and lunghezza 500,
                    // increasing gives 1000+500-200=1300 and decreasing gives 1000-500+200=700.
                    ultimoKmPointNoto = (ultimoDlp.kmCrescente) ?
                            ultimoDlp.nuovaProgressiva + da.lunghezza - ultimoDlp.puntoCambioProgressiva :
                            ultimoDlp.nuovaProgressiva - da.lunghezza + ultimoDlp.puntoCambioProgressiva;
                }
                // Only destinations are checked after the first arc, so a locality found only as
                // the origin of a later arc is never matched and the method returns null.
                if (da.idLocalitaDestinazione == idLocalita)
                    return ultimoKmPointNoto;
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

}
