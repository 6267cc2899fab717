package com.cymelia.scenari;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiMarciapiede;
import com.cymelia.strutture.IDatiArco;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

/**
 * Confronta i marciapiedi e gli archi di due scenari per le stazioni
 * corrispondenti e registra le differenze trovate.
 */
public class ConfrontoReti extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {
    public ResourceBundle testi = null;
    TreeMap<Integer,String> mapScenari = null;
    Integer idScenario1 = null;
    Integer idScenario2 = null;

    /**
     * mappa dagli id degli archi di idScenario2 agli id archi di idScenario1
     */
    Map<Integer, Integer> mapCorrispondenzeArchi = new HashMap<>();
    /**
     * Like the arc map, these map scenario 2 ids to scenario 1 ids: a line of idScenario2 maps to
     * the line of idScenario1 it matches.
     */
    Map<Integer, Integer> mapCorrispondenzeLinee = new HashMap<>();
    Map<Integer, Integer> mapCorrispondenzeMarciapiedi = new HashMap<>();

    /**
     * Arcs are keyed first by scenario id, then by arc id. Both idScenario1 and idScenario2 must
     * have an entry before arcs are compared.
     */
    Map<Integer,Map<Integer,DatiArco>> mapIdScenarioDatiArco = new HashMap<>();
    /**
     * Platforms are keyed by station id, then by platform id. Both stations passed to
     * confrontaMarciapiedi must have an entry here.
     */
    Map<Integer,Map<Integer, DatiMarciapiede>> mapIdLocalitaDatiMarciapiede = new HashMap<>();

    static int VERY_LOW_IMPACT_PRIORITY = 5;

    /**
     * Returns one full message per difference and adds a short note and a colour to the affected
     * stations. An empty list means the platforms match.
     */
    List<String> confrontaMarciapiedi(DatiLocalita dl1, DatiLocalita dl2){

        List<String> result = new ArrayList<>();

        // A different platform count is reported once, and the method returns at once. The
        // platforms are compared one by one only when the counts are equal.
        if (mapIdLocalitaDatiMarciapiede.get(dl1.idLocalita).size()!=mapIdLocalitaDatiMarciapiede.get(dl2.idLocalita).size()){
            System.out.println("il numero di marciapiedi tra due stazioni equivalenti non corrisponde");

            String messagge = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.marciapiedi.numeroNonCoincidente"), dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
            String messagge2 = testi.getString("ConfrontaScenariGrafico.errori.localita.marciapiedi.numeroNonCoincidente");
            setColoreLocalita(dl1.idLocalita,VERY_LOW_IMPACT_PRIORITY);
            setColoreLocalita(dl2.idLocalita,VERY_LOW_IMPACT_PRIORITY);
            aggiungiCommentoLocalita(dl1,messagge2);
            aggiungiCommentoLocalita(dl2,messagge2);

            result.add(messagge);

            return result;
        }

        // The loop walks the platforms of scenario 2 and finds each match in scenario 1 through
        // mapCorrispondenzeMarciapiedi. A platform with no mapping gets a null key and is then
        // reported as missing.
        for (Map.Entry<Integer, DatiMarciapiede> e2 : mapIdLocalitaDatiMarciapiede.get(dl2.idLocalita).entrySet()){
            DatiMarciapiede dm1 = mapIdLocalitaDatiMarciapiede.get(dl1.idLocalita).get(mapCorrispondenzeMarciapiedi.get(e2.getKey()));
            DatiMarciapiede dm2 = e2.getValue();
            if (dm1 != null){

                // If both positions are null, the platforms count as matching. A difference is
                // reported only when both are set and unequal, or when just one is set.
                if (dm1.posizioneAsseStazione!=null && dm2.posizioneAsseStazione!=null){
                    if (!dm1.posizioneAsseStazione.equals(dm2.posizioneAsseStazione)){
                        System.out.println("la posizione asse stazione di un marciapiede non corrisponde (1)");

                        String messagge = MessageFormat.format(testi.getString("ConfrontaScenari.errori.marciapiedi.posizioneAsseStazione.nonCoincidente"), dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2),Integer.valueOf(dm1.posizione));
                        String messagge2 = MessageFormat.format(testi.getString("ConfrontaScenariGrafico.errori.marciapiedi.posizioneAsseStazione.nonCoincidente"), Integer.valueOf(dm1.posizione));
                        setColoreLocalita(dl1.idLocalita,VERY_LOW_IMPACT_PRIORITY);
                        setColoreLocalita(dl2.idLocalita,VERY_LOW_IMPACT_PRIORITY);
                        aggiungiCommentoLocalita(dl1,messagge2);
                        aggiungiCommentoLocalita(dl2,messagge2);

                        result.add(messagge);
                    }
                } else if ((dm1.posizioneAsseStazione == null && dm2.posizioneAsseStazione != null) || (dm1.posizioneAsseStazione != null && dm2.posizioneAsseStazione == null)){
                    System.out.println("la posizione asse stazione di un marciapiede non corrisponde (2)");

                    String messagge = MessageFormat.format(testi.getString("ConfrontaScenari.errori.marciapiedi.posizioneAsseStazione.nonCoincidente"), dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2),Integer.valueOf(dm1.posizione));
                    String messagge2 = MessageFormat.format(testi.getString("ConfrontaScenariGrafico.errori.marciapiedi.posizioneAsseStazione.nonCoincidente"), Integer.valueOf(dm1.posizione));
                    setColoreLocalita(dl1.idLocalita,VERY_LOW_IMPACT_PRIORITY);
                    setColoreLocalita(dl2.idLocalita,VERY_LOW_IMPACT_PRIORITY);
                    aggiungiCommentoLocalita(dl1,messagge2);
                    aggiungiCommentoLocalita(dl2,messagge2);

                    result.add(messagge);
                }
            } else {
                System.out.println("marciapiede non presente");

                String messagge = MessageFormat.format(testi.getString("ConfrontaScenari.errori.marciapiedi.nonPresente"), dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1),Integer.valueOf(e2.getValue().posizione));
                String messagge2 = MessageFormat.format(testi.getString("ConfrontaScenariGrafico.errori.marciapiedi.nonPresente"), Integer.valueOf(e2.getValue().posizione));
                setColoreLocalita(dl1.idLocalita,VERY_LOW_IMPACT_PRIORITY);
                aggiungiCommentoLocalita(dl1,messagge2);


                result.add(messagge);
            }

        }

        return result;
    }

    /**
     * Tells whether arc idArco1 of scenario 1 and arc idArco2 of scenario 2 play the same role at
     * the two stations.
     */
    boolean archiInStazioneCorrispondenti(DatiLocalita dl1, DatiLocalita dl2, int idArco1, int idArco2){

        // A correspondence already known for idArco2 decides the match at once. If it points to
        // another arc, the full comparison below still runs.
        if ( mapCorrispondenzeArchi.containsKey(idArco2)){
            if (idArco1 == mapCorrispondenzeArchi.get(idArco2))
                return true;
        }

        DatiArco da2 = null;
        IDatiArco.UsoArco usoArco2 = null;
        Boolean entrante2 = null;
        Integer idLinea2 = null;

        //arco scenario 2
        if (mapIdScenarioDatiArco.get(idScenario2).containsKey(idArco2)){
            da2 = mapIdScenarioDatiArco.get(idScenario2).get(idArco2);
            if (da2.idLinea != null){
                usoArco2 = da2.usoArco;
                // Incoming means the arc ends at this station. For example, an arc whose
                // destination is dl2 counts as incoming for dl2.
                entrante2 = (mapIdScenarioDatiArco.get(idScenario2).get(da2.idArco).idLocalitaDestinazione == dl2.idLocalita);
                idLinea2 = da2.idLinea;
            }
        }

        DatiArco da1 = null;
        IDatiArco.UsoArco usoArco1 = null;
        Boolean entrante1 = null;
        Integer idLinea1 = null;

        //arco scenario 1
        if (mapIdScenarioDatiArco.get(idScenario1).containsKey(idArco1)){
            da1 = mapIdScenarioDatiArco.get(idScenario1).get(idArco1);
            // An arc without a line keeps usage, direction and line null, and is never matched by
            // the comparison below.
            if (da1.idLinea != null){
                usoArco1 = da1.usoArco;
                entrante1 = (mapIdScenarioDatiArco.get(idScenario1).get(da1.idArco).idLocalitaDestinazione == dl1.idLocalita);
                idLinea1 = da1.idLinea;
            }
        }

        if (da1!=null && da2!=null){
            if (idLinea1 != null){
                // The arcs match only if usage and direction agree and the line of arc 2, mapped
                // through mapCorrispondenzeLinee, is the line of arc 1. An unmapped line gives
                // null, so there is no match.
                if (usoArco1.equals(usoArco2) && entrante1.equals(entrante2) && idLinea1.equals(mapCorrispondenzeLinee.get(idLinea2)))
                    return true;
                else
                    return false;
            }
        }

        return false;
    }

}
