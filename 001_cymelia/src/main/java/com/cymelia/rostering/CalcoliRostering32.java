/*
 * Assigns individual vehicles to each train section and each shunting movement of a set of trains,
 * writing the result back through the timetable interface. calcola first builds a pool of free
 * vehicles for every part of the selected compositions. It then splits each train into time
 * windows between composition changes and collects the shunting movements of the connections where
 * those windows start. All windows are merged, sorted and processed one by one. Trains and
 * shunting movements pass vehicles to each other through two maps: vehicles waiting at a station
 * with the time they become available, and ordered queues of vehicles waiting at a connection.
 */
package com.cymelia.rostering;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.orari.PianificatoTreni;
import com.cymelia.fondamentali.orari.TipoOrario;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiManovra;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiRotabiliTreno;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiParteComposizione;
import com.cymelia.strutture.IDatiRotabile;
import com.cymelia.strutture.IDatiRotabiliTreno;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every step reads the timetable interface, the planned timetable and the log held here, so one
 * instance serves one run of calcola.
 */
public class CalcoliRostering32
{
    private final TrenoBase tb;

    private final InterfacciaOrario interfacciaOrario;

    /**
     * Code type read once at construction; it labels composition parts in console output and in
     * connection descriptions.
     */
    private final IDatiTipoCodice tipoCodiceDefault;

    /**
     * Planned timetable that supplies departure and arrival times, passage counts and station IDs
     * per passage of a train.
     */
    private final PianificatoTreni pt;

    /**
     * Event log shown to the user; calcola makes it visible and reports every unassignable train,
     * connection or shunting movement here.
     */
    private final ParserLog log;

    private final static boolean DEBUG_MODE = true;

    /**
     * Reads the default code type from the common data of interfacciaOrario, so that data must
     * already be available when the object is built; each instance gets its own new log.
     */
    protected CalcoliRostering32(TrenoBase tb, InterfacciaOrario interfacciaOrario, PianificatoTreni pt)
    {
        this.tb = tb;
        this.interfacciaOrario = interfacciaOrario;
        this.tipoCodiceDefault = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
        this.pt = pt;
        log = new ParserLog();
    }

    /**
     * Looks up the connection at the passage where the section's composition starts and wraps each
     * of its shunting movements; returns an empty set when no connection exists at that passage.
     */
    private Set<ComposizioneManovraOraria> getComposizioniManovreOrarieDaComposizioneTrenoOraria(ComposizioneTrenoOraria cto)
    {
        Set<ComposizioneManovraOraria> cmoSet = new HashSet<>();

        DatiTrenoCorrispondente dtc = interfacciaOrario.getManovre().getGiroTreni(cto.getIdTreno(), cto.getDatiCambioComposizione().getDaPassaggio());
        if (dtc != null)
        {
            for (DatiManovra dm : interfacciaOrario.getManovre().getManovre(dtc.getIDCorrispondenza()))
            {
                cmoSet.add(new ComposizioneManovraOraria(dm));
            }
        }

        return cmoSet;
    }

    /**
     * tempoGiroMateriale is the turnaround in seconds added before vehicles left at a station can
     * be reused; oraZero is the start of the rostering day in seconds, and all window times become
     * seconds after it. Returns false as soon as an assignment throws, true otherwise, even when
     * some trains were logged as unassigned.
     */
    public boolean calcola(Set<IDTreno> tSet, Set<IDatiComposizione> setComposizioniSelezionate, int tempoGiroMateriale, int giornata, int oraZero)
    {

        log.setVisible(true);
        log.addEvent("Started calculations...");

        // Vehicle data is reset before any new assignment is written.
        interfacciaOrario.getRotabili().resetRotabili();

        // CREIAMO LA LISTA COMPOSIZIONILIBERE

        //  PartiComposizioni->RotabiliDisponibili
        Map<IDatiParteComposizione, List<IDatiRotabile>> mapPartiComposizioniRotabili = new HashMap<>();

        // Parts are deduplicated by ID, so a part shared by several selected compositions gets a
        // single pool; the first part object met in serial order becomes the map key.
        Set<Integer> idPartiComposizioneSet = new HashSet<>();

        // Only compositions in setComposizioniSelezionate add parts, so vehicles of other parts
        // never enter the free pool.
        for (IDatiComposizione dc : interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale())
        {
            if (setComposizioniSelezionate.contains(dc))
            {
                for (IDatiParteComposizione dpc : dc.getPartiComposizione())
                {
                    if (!idPartiComposizioneSet.contains(dpc.getID()))
                    {
                        mapPartiComposizioniRotabili.put(dpc, new ArrayList<>());
                        idPartiComposizioneSet.add(dpc.getID());
                    }
                }
            }
        }

        // Each vehicle joins the pool of its composition part when that part is a key; the lookup
        // relies on equals and hashCode of the part objects.
        for (IDatiRotabile dr : interfacciaOrario.getRotabili().getRotabiliOrdinati())
        {
            if (mapPartiComposizioniRotabili.keySet().contains(dr.getParteComposizione()))
            {
                mapPartiComposizioniRotabili.get(dr.getParteComposizione()).add(dr);
            }
        }

        for (IDatiParteComposizione dpc : mapPartiComposizioniRotabili.keySet())
        {
            // Pools are sorted so that later get(0) calls always take the first remaining vehicle
            // in the vehicles' natural order.
            Collections.sort(mapPartiComposizioniRotabili.get(dpc));
            System.out.println("There are " + mapPartiComposizioniRotabili.get(dpc).size() + " vehicles available for trainset part " + dpc.getDescrizione(tipoCodiceDefault));
        }

        // GENERIAMO LA LISTA DEI CONTENITORI DI COMPOSIZIONE TRENO

        Set<ComposizioneTrenoOraria> ctoSet = new HashSet<>();
        // Both sets collect windows; manoeuvre windows are gathered per train section, and the set
        // removes the same manoeuvre when it is found again through another section.
        Set<ComposizioneManovraOraria> cmoSet = new HashSet<>();

        // Each composition change of a train opens a window that closes at the passage of the next
        // change; the last change gets its window after the loop.
        for (IDTreno idt : tSet)
        {
            IDatiCambioComposizioneTreno dcctPrev = null;
            for (IDatiCambioComposizioneTreno dcct : interfacciaOrario.getTreni().getComposizioneTreno(idt, true))
            {
                if (dcctPrev != null)
                {
                    // A window runs from the departure at the passage of the previous change to
                    // the arrival at the passage of the current change.
                    int inizio = pt.getOrario(idt, TipoOrario.PARTENZA, dcctPrev.getDaPassaggio());
                    int fine = pt.getOrario(idt, TipoOrario.ARRIVO, dcct.getDaPassaggio());

                    // A window starting before oraZero belongs to the next day, so both ends move
                    // forward by 86400 seconds. For example, with oraZero 14400 (4:00) and a
                    // departure at 3600 (1:00), inizio becomes 3600 + 86400 - 14400 = 75600.
                    if (inizio < oraZero) {
                        inizio += 24*60*60;
                        fine += 24*60*60;
                    }

                    inizio -= oraZero;
                    fine -= oraZero;

                    ComposizioneTrenoOraria cto = new ComposizioneTrenoOraria(idt, dcctPrev, dcct.getDaPassaggio(), inizio, fine);
                    ctoSet.add(cto);

                    cmoSet.addAll(getComposizioniManovreOrarieDaComposizioneTrenoOraria(cto));
                }
                dcctPrev = dcct;
            }

            // The last window runs from the departure at the last change to the arrival at the
            // final route entry. Route entries are indexed by passage minus one. Here the day
            // shift is decided by the arrival time rather than by the departure.
            if (dcctPrev != null)
            {
                // ULTIMA COMPOSIZIONE TRENO DA GENERARE

                List<DatiPercorsoLocalita> dptList = interfacciaOrario.getTreni().getPercorso(idt);

                // prendo l'orario di partenza da dcctPrev

                int inizio = dptList.get(dcctPrev.getDaPassaggio() -1).oraPartenza;
                int fine = dptList.get(dptList.size()-1).oraArrivo;

                if (fine < oraZero) {
                    inizio += 24*60*60;
                    fine += 24*60*60;
                }

                inizio -= oraZero;
                fine -= oraZero;

                // The window ends at the train's last passage, given by its passage count.
                ComposizioneTrenoOraria cto = new ComposizioneTrenoOraria(idt, dcctPrev, pt.getNPassaggi(idt), inizio, fine);
                ctoSet.add(cto);

                cmoSet.addAll(getComposizioniManovreOrarieDaComposizioneTrenoOraria(cto));
            }
        }

        // ORDINIAMO LA LISTA DEI CONTENITORI

        List<ComposizioneOraria> ctList = new ArrayList<>();
        // Train windows and manoeuvre windows are merged into one list and sorted by the natural
        // order of ComposizioneOraria; each step below relies on earlier windows having already
        // filled the shared maps.
        ctList.addAll(ctoSet);
        ctList.addAll(cmoSet);

        Collections.sort(ctList);

        // PROCEDIAMO A COMPILARE IL ROSTERING

        Map<Integer, List<RotabileDisponibile>> mapStazioniRotabili = new HashMap<>(); // idLocalita --> RotabileDisponibile
        // mapStazioniRotabili maps a station ID to vehicles left there with their availability
        // time; mapConnessioniRotabiliOrdinati maps a connection ID to the vehicles waiting there
        // in position order. Both are shared by every window processed below.
        Map<Integer, List<IDatiRotabiliTreno>> mapConnessioniRotabiliOrdinati = new HashMap<>(); // idCorrispondenza --> DatiRotabiliTreno ordinati

        // The first window that fails stops the loop, and the timetable is then not flagged as
        // modified.
        for (ComposizioneOraria ct : ctList)
        {

            if (ct instanceof ComposizioneTrenoOraria)
            {
                // TRAIN EXECUTED BY STOCK DEFINED BY TRANSPORT PLAN
                if (!calcolaRosteringComposizioneTreno((ComposizioneTrenoOraria) ct, tSet, tempoGiroMateriale, mapStazioniRotabili,
                        mapConnessioniRotabiliOrdinati, mapPartiComposizioniRotabili))
                {
                    return false;
                }
            }
            else
            {
                // SHUNTING MOVEMENT TO BE ASSIGNED TO A STOCK
                if (!calcolaRosteringComposizioneManovra((ComposizioneManovraOraria) ct, mapStazioniRotabili,
                        mapConnessioniRotabiliOrdinati, mapPartiComposizioniRotabili))
                {
                    return false;
                }
            }

        }

        // LA OPERAZIONE è STATA COMPLETATA

        interfacciaOrario.orarioModificatoAltroThread();

        // Reached only when every window was processed without an exception.
        log.addEvent("DONE!", true);

        return true;

    }

    /**
     * Takes vehicles for one train window from one of three sources: the queue of an incoming
     * connection, vehicles left at the departure station, or the free pool. After an assignment it
     * passes the vehicles on to the destination station or to the outgoing connection. Returns
     * false only when writing the assignment throws.
     */
    private boolean calcolaRosteringComposizioneTreno(ComposizioneTrenoOraria cto, Set<IDTreno> tSet, int tempoGiroMateriale,
            Map<Integer, List<RotabileDisponibile>> mapStazioniRotabili, Map<Integer, List<IDatiRotabiliTreno>> mapConnessioniRotabiliOrdinati,
            Map<IDatiParteComposizione, List<IDatiRotabile>> mapPartiComposizioniRotabili)
    {

        // tipoCodice and tipoCodiceLog hold the same default code type; one labels console output
        // and the other log messages.
        IDatiTipoCodice tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
        System.out.println("Train " + interfacciaOrario.getTreni().getNumeroTreno(cto.getIdTreno()) + " has trainset " + cto.getDatiCambioComposizione().getComposizione().getDescrizione(tipoCodice) +
                " between " +
                cto.getOrarioInizio() + " and " + cto.getOrarioFine());
        IDatiTipoCodice tipoCodiceLog = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();

        // Set only after vehicles have been written for the train; it controls whether they are
        // forwarded at the end.
        boolean assigned = false;

        // is there any connection?
        int idLoc = pt.getIDLocalitaDaPassaggioTreno(cto.getIdTreno(), cto.getDatiCambioComposizione().getDaPassaggio());

        // Connection at the passage where this section's composition starts; null means the train
        // does not take over vehicles from other trains here.
        DatiTrenoCorrispondente dtc = interfacciaOrario.getManovre().getGiroTreni(cto.getIdTreno(), cto.getDatiCambioComposizione().getDaPassaggio());
        boolean validConnectionFound;

        if (dtc == null)
        {
            validConnectionFound = false;
        }
        else
        {
            validConnectionFound = true;

            // C'E' UNA CORRISPONDENZA CON I TRENI INTERESSATI DALLA SIMULAZIONE?

            for (TrenoPassaggioCorrispondenza tpc : dtc.idTreniInArrivo)
            {
                // The connection counts only if every incoming train is in tSet, because only
                // trains processed in this run place vehicles in the connection queues. Each
                // missing train is logged, and the section then falls back to the station and free
                // pool path below.
                if (!tSet.contains(tpc.getIDTreno()))
                {
                    // IL TRENO IN ARRIVO NON E' TRA QUELLI DA CALCOLARE

                    validConnectionFound = false;
                    log.addEvent("Info: train not in list " + interfacciaOrario.getTreni().getNumeroTreno(tpc.getIDTreno()) + " at correspondence: " + getConnectionDescription(dtc));
                }
            }

        }

        if (validConnectionFound)
        {
            // CONNESSIONE TRENI

            // verificare che la connessione abbia rotabili

            List<IDatiRotabiliTreno> drtList = mapConnessioniRotabiliOrdinati.get(dtc.getIDCorrispondenza());

            // No queue exists until an earlier window has added vehicles to this connection. The
            // train is then left without vehicles, but the calculation continues.
            if (drtList == null)
            {
                log.addEvent("Unable to connect train " + interfacciaOrario.getTreni().getNumeroTreno(cto.getIdTreno())  + " at correspondence: " + getConnectionDescription(dtc));
                return true;
            }

            // verificare la corretta sequenza di composizioni generata

            int idLocPart = interfacciaOrario.getTreni().getPercorso(cto.getIdTreno()).get(cto.getDaPassaggio()-1).idLocalita;
            // Departure station and edge of the starting passage; the edge must be registered at
            // the station to learn from which side the train leaves.
            int idArcoPart = interfacciaOrario.getTreni().getPercorso(cto.getIdTreno()).get(cto.getDaPassaggio()-1).datiPercorsoArco.idArco;


            if (interfacciaOrario.getInfrastruttura().getDatiArcoLocalitaLegacy(idLocPart).get(idArcoPart) == null)
            {
            	log.addEvent("Edge " + interfacciaOrario.getInfrastruttura().mapArchi().get(idArcoPart).getDescrizione(tipoCodiceLog) + " not linked to station " + interfacciaOrario.getInfrastruttura().mapLocalita().get(idLocPart).getDescrizione(tipoCodiceLog) + ": unable to connect train " + interfacciaOrario.getTreni().getNumeroTreno(cto.getIdTreno())  + " at correspondence");
		         return true;
            }
            
            // The station side decides from which end of the connection queue the vehicles are
            // taken.
            DatiArcoLocalita.LatoStazione lato = interfacciaOrario.getInfrastruttura().getDatiArcoLocalitaLegacy(idLocPart).get(idArcoPart).lato;

            List<IDatiRotabiliTreno> rotabiliConn = new ArrayList<>();

            // Number of vehicles waiting in the queue, read before any removal.
            int nInStazione = mapConnessioniRotabiliOrdinati.get(dtc.getIDCorrispondenza()).size();

            // On side D vehicles are read from the tail backwards, otherwise from the head
            // forwards. With queue [A, B, C] and two parts, side D gives [C, B] and any other side
            // gives [A, B].
            if (lato == DatiArcoLocalita.LatoStazione.D)
            {


                for (int i=0; i<cto.getDatiCambioComposizione().getComposizione().getPartiComposizione().size(); i++)
                {
                	// With fewer waiting vehicles than parts the list stays short, and the size
                	// check below then rejects the connection.
                	if (nInStazione-i-1 <0) {
                		log.addEvent("Imbalanced connection " + dtc.getIDCorrispondenza());
                		break;
                	}
                    rotabiliConn.add(mapConnessioniRotabiliOrdinati.get(dtc.getIDCorrispondenza()).get(nInStazione - i - 1));
                }
            }
            else
            {
                for (int i=0; i<cto.getDatiCambioComposizione().getComposizione().getPartiComposizione().size(); i++)
                {
                	if (i >= nInStazione) {
                		log.addEvent("Imbalanced connection " + dtc.getIDCorrispondenza());
                		break;
                	}
                    rotabiliConn.add(mapConnessioniRotabiliOrdinati.get(dtc.getIDCorrispondenza()).get(i));
                }
            }

            // The vehicles are accepted only if there is one for each part and each vehicle's part
            // equals the part at the same position in the composition; otherwise nothing is
            // assigned or removed.
            boolean correctVehicles = true;

            // verificare che siano della stessa parte di composizione
            if (cto.getDatiCambioComposizione().getComposizione().getPartiComposizione().size() == rotabiliConn.size())
            {
                for (int i=0; i<cto.getDatiCambioComposizione().getComposizione().getPartiComposizione().size(); i++)
                {
                    if (!cto.getDatiCambioComposizione().getComposizione().getPartiComposizione().get(i).equals(rotabiliConn.get(i).getRotabile().getParteComposizione()))
                    {
                        correctVehicles = false;
                        break;
                    }
                }
            }
            else
            {
                correctVehicles = false;
            }

            if (correctVehicles)
            {

                List<IDatiRotabiliTreno> orderedDrtList = new ArrayList<>();

                for (int i=0; i < rotabiliConn.size(); i++)
                {
                    // Positions are renumbered from 1 in the order the vehicles were read.
                    orderedDrtList.add(new DatiRotabiliTreno(i + 1, rotabiliConn.get(i).getRotabile()));
                }

                // The vehicles are written for the train at its starting passage, the same passage
                // later read back when forwarding them.
                interfacciaOrario.getRotabili().setRotabiliPassaggioTreno(cto.getIdTreno(), cto.getDaPassaggio(), orderedDrtList);
                assigned = true;

                System.out.print("Connection " + dtc.getIDCorrispondenza() + " defined for train " + cto.getIdTreno().getIDTreno() + " using vehicles ");

                for (IDatiRotabiliTreno drt : rotabiliConn)
                {
                    System.out.print(drt.getRotabile().getDescrizione() + ", ");
                }
                System.out.println("");

                // CANCELLIAMO LA CONNESSIONE

                if (lato == DatiArcoLocalita.LatoStazione.D)
                {
                    // Taken vehicles are removed from the same end they were read from, so the
                    // queue keeps only vehicles not yet taken by a departing train.
                    for (int i=0; i < rotabiliConn.size(); i++)
                    {
                        mapConnessioniRotabiliOrdinati.get(dtc.getIDCorrispondenza()).remove(mapConnessioniRotabiliOrdinati.get(dtc.getIDCorrispondenza()).size() - 1);
                    }
                }
                else
                {
                    for (int i = 0; i < rotabiliConn.size(); i++)
                    {
                        mapConnessioniRotabiliOrdinati.get(dtc.getIDCorrispondenza()).remove(0);
                    }
                }

            }
            else
            {
                // Logged when the part sequence or the count does not match; the queue is left
                // untouched.
                log.addEvent("Unable to connect train " + interfacciaOrario.getTreni().getNumeroTreno(cto.getIdTreno()) + " at correspondence: " + getConnectionDescription(dtc));
            }


        }
        else
        {

            // IL TRENO NON ARRIVA DA ALTRI TRENI

            List<IDatiRotabile> drList = new ArrayList<>();

            // One empty slot per composition part, filled first from vehicles left at the station
            // and then from the free pool.
            for (int i = 0; i < cto.getDatiCambioComposizione().getComposizione().getPartiComposizione().size(); ++i)
            {
                    drList.add(null);
            }

            Set<IDatiRotabile> rotabiliVecchiUsati = new HashSet<>(); // li utilizzo per vedere quali rotabili vecchi devo rimuovere

            // verifico l'esistenza di vecchi rotabili

            if (mapStazioniRotabili.containsKey(idLoc))
            {
                // A sorted copy is iterated, so the station list itself changes only after the
                // pool check succeeds.
                List<RotabileDisponibile> rotabiliVecchi = new ArrayList<>(mapStazioniRotabili.get(idLoc));

                Collections.sort(rotabiliVecchi, new ComparatoreRotabiliDisponibili());

                for (RotabileDisponibile rotabileVecchio : rotabiliVecchi) {
                    // Only vehicles available by the window start are reused.
                    if (rotabileVecchio.getOraInizioDisponibilita() <= cto.getOrarioInizio()) {

                        // verifico se serve la corrispondente parte composizione

                        for (int i = 0; i < cto.getDatiCambioComposizione().getComposizione().getPartiComposizione().size(); ++i) {
                            // Each vehicle fills the first empty slot with an equal part. With
                            // parts [P1, P1, P2] and available vehicles X(P1), Y(P2), Z(P1) in
                            // that order, the slots become [X, Z, Y].
                            if (drList.get(i) == null && cto.getDatiCambioComposizione().getComposizione().getPartiComposizione().get(i).equals(rotabileVecchio.getRotabile().getParteComposizione())) {
                                drList.set(i, rotabileVecchio.getRotabile());
                                rotabiliVecchiUsati.add(rotabileVecchio.getRotabile());
                                break;
                            }
                        }
                    }
                }
            }

            // Becomes true when the free pool lacks enough vehicles of some part to fill the empty
            // slots; nothing is then taken from the pool or from the station.
            boolean tooMany = false;

            if (hasListAnyNull(drList))
            {
                // VERIFICHIAMO SE ESISTONO ROTABILI LIBERI A SUFFICIENZA
                Map<IDatiParteComposizione, Integer> partiConsumate = new HashMap<>();

                // Counts empty slots per part; two empty P1 slots need at least two vehicles in
                // the P1 pool.
                for (int i=0; i < cto.getDatiCambioComposizione().getComposizione().getPartiComposizione().size(); i++)
                {
                    if (drList.get(i) == null)
                    {
                        IDatiParteComposizione dpc = cto.getDatiCambioComposizione().getComposizione().getPartiComposizione().get(i);

                        if (!partiConsumate.containsKey(dpc))
                        {
                            partiConsumate.put(dpc, 1);
                        }
                        else
                        {
                            partiConsumate.put(dpc, partiConsumate.get(dpc) + 1);
                        }
                    }
                }

                // A part without a pool at all, because it belongs to no selected composition,
                // also counts as a shortage.
                for (IDatiParteComposizione dpc : partiConsumate.keySet())
                {
                    if (!mapPartiComposizioniRotabili.containsKey(dpc) || partiConsumate.get(dpc) > mapPartiComposizioniRotabili.get(dpc).size())
                    {
                        // significa che non esitono tanti rotabili di quella parte di composizione quanti ne servono
                        tooMany = true;
                        break;
                    }
                }
            }

            // Each empty slot takes the head of its part's pool and removes it, so no vehicle is
            // handed out twice.
            if (!tooMany)
            {
                for (int i=0; i < drList.size(); i++)
                {
                    IDatiRotabile dr = drList.get(i);

                    if (dr == null)
                    {
                        IDatiParteComposizione dpc = cto.getDatiCambioComposizione().getComposizione().getPartiComposizione().get(i);

                        drList.set(i, mapPartiComposizioniRotabili.get(dpc).get(0));
                        mapPartiComposizioniRotabili.get(dpc).remove(0);
                    }
                }

                Set<RotabileDisponibile> rotabiliNonPiuDisponibili = new HashSet<>();

                // Reused station vehicles are removed from the list of the departure station taken
                // from the route, so they cannot serve another train.
                int idLocPart = interfacciaOrario.getTreni().getPercorso(cto.getIdTreno()).get(cto.getDaPassaggio()-1).idLocalita;

                if (mapStazioniRotabili.containsKey(idLocPart))
                {
                    for (RotabileDisponibile rd : mapStazioniRotabili.get(idLocPart))
                    {
                        if (rotabiliVecchiUsati.contains(rd.getRotabile()))
                        {
                            rotabiliNonPiuDisponibili.add(rd);
                        }
                    }

                    mapStazioniRotabili.get(idLocPart).removeAll(rotabiliNonPiuDisponibili);
                }
            }

            // The slot list is empty only when the composition has no parts.
            if (drList.isEmpty())
            {
                log.addEvent("Unable to assign vehicles for train " + interfacciaOrario.getTreni().getNumeroTreno(cto.getIdTreno()));
            }
            else
            {
                // Slots remain empty only after a shortage was found above; the train is logged
                // and gets no vehicles.
                if (hasListAnyNull(drList))
                {
                    log.addEvent("Unable to assign vehicles for train " + interfacciaOrario.getTreni().getNumeroTreno(cto.getIdTreno()) + " (insufficients vehicles of type " + cto.getDatiCambioComposizione().getComposizione().getDescrizione(tipoCodiceLog) + ") ");
                }
                else
                {

                    // Any exception while writing the assignment ends the whole calculation with
                    // false.
                    try
                    {
                        List<IDatiRotabiliTreno> drtList = new ArrayList<>();

                        for (int i = 0; i < drList.size(); i++)
                        {
                            drtList.add(new DatiRotabiliTreno(i + 1, drList.get(i)));
                        }

                        interfacciaOrario.getRotabili().setRotabiliPassaggioTreno(cto.getIdTreno(), cto.getDaPassaggio(), drtList);
                        assigned = true;

                        System.out.print("Vehicles assigned to train " + cto.getIdTreno().getIDTreno() + ": ");

                        for (IDatiRotabiliTreno drt  : drtList)
                        {
                            System.out.print(drt.getRotabile().getDescrizione() + ", ");
                        }
                        System.out.println("");

                    }
                    catch (Exception e)
                    {
                        // The pending group of timetable actions is committed before the failure
                        // is reported.
                        interfacciaOrario.getAzioniManager().commitGruppoAzioni();

                        e.printStackTrace();
                        log.addEvent("An exception has occurred, unable to complete");
                        return false;
                    }
                }
            }
        }

        // Assigned vehicles move on from the train's last passage: to the destination station when
        // no connection exists there, otherwise into that connection's queue.
        if (assigned)
        {
            // abbiamo affidato i vecchi rotabili al nuovo treno, creiamo la connessione (possibilmente)
            // cto.getAPassaggio() resistuisce l'informazione del treno (ultimo passagiio) a cui verrà affidato
            DatiTrenoCorrispondente dtcArr = interfacciaOrario.getManovre().getGiroTreni(cto.getIdTreno(), cto.getAPassaggio());

            // Station of the window's final passage.
            int idLocDest = interfacciaOrario.getTreni().getPercorso(cto.getIdTreno()).get(cto.getAPassaggio()-1).idLocalita;

            // NON c'è la corrispondenza
            if (dtcArr == null)
            {
                // 1) Salvamo gli affati in mapStazioneRotabili

                if (!mapStazioniRotabili.containsKey(idLocDest))
                {
                    // creiamo una lista vuota per la località di destinazione
                    mapStazioniRotabili.put(idLocDest, new ArrayList<>());
                }

                // Vehicles are read back from the composition just written at the starting
                // passage; each becomes available at the window end plus turnaround. For example,
                // a window ending at 36000 with a turnaround of 1200 makes them available from
                // 37200.
                for (IDatiRotabiliTreno drt: interfacciaOrario.getTreni().getComposizioneTreno(cto.getIdTreno(), cto.getDaPassaggio()).getRotabili())
                {
                    mapStazioniRotabili.get(idLocDest).add(new RotabileDisponibile(drt.getRotabile(), cto.getOrarioFine() + tempoGiroMateriale));
                }
            }
            else
            {

                if (!mapConnessioniRotabiliOrdinati.containsKey(dtcArr.getIDCorrispondenza()))
                {
                    mapConnessioniRotabiliOrdinati.put(dtcArr.getIDCorrispondenza(), new ArrayList<>());
                }

                // aggiungiamo le rotabili alla connessione

                int idArcoArr = interfacciaOrario.getTreni().getPercorso(cto.getIdTreno()).get(cto.getAPassaggio()-2).datiPercorsoArco.idArco;

                // The edge recorded on the route entry before the destination must be linked to
                // the destination station, or its side is unknown and the vehicles are not queued
                // at the connection.
                if (!interfacciaOrario.getInfrastruttura().getDatiArcoLocalitaLegacy(idLocDest).containsKey(idArcoArr))
                {
                    log.addEvent("Edge " + interfacciaOrario.getInfrastruttura().mapArchi().get(idArcoArr).getDescrizione(tipoCodiceLog) + " not linked to station " + interfacciaOrario.getInfrastruttura().mapLocalita().get(idLocDest).getDescrizione(tipoCodiceLog) + ": unable to connect train " + interfacciaOrario.getTreni().getNumeroTreno(cto.getIdTreno())  + " at correspondence");
                    return true;

                }

                // The arrival side fixes where the vehicles go in the queue, mirroring how
                // departing trains read it.
                DatiArcoLocalita.LatoStazione lato = interfacciaOrario.getInfrastruttura().getDatiArcoLocalitaLegacy(idLocDest).get(idArcoArr).lato;

                // On side D the vehicles are appended in order; otherwise they are inserted
                // reversed at the head. With queue [A, B] and arriving [C, D], side D gives [A, B,
                // C, D] and any other side gives [D, C, A, B].
                if (lato == DatiArcoLocalita.LatoStazione.D)
                {
                    mapConnessioniRotabiliOrdinati.get(dtcArr.getIDCorrispondenza()).addAll(interfacciaOrario.getTreni().getComposizioneTreno(cto.getIdTreno(), cto.getDaPassaggio()).getRotabili());
                }
                else
                {
                    List<IDatiRotabiliTreno> sortedList = new ArrayList<>(interfacciaOrario.getTreni().getComposizioneTreno(cto.getIdTreno(), cto.getDaPassaggio()).getRotabili());
                    Collections.reverse(sortedList);
                    mapConnessioniRotabiliOrdinati.get(dtcArr.getIDCorrispondenza()).addAll(0, sortedList);
                }
            }

        }

        return true;

    }

    /**
     * Builds a readable text of a connection for log messages: station name, then incoming and
     * outgoing trains, each with the parts of its composition at the connection passage; a null
     * connection yields "null".
     */
    private String getConnectionDescription(DatiTrenoCorrispondente dtc)
    {
        if (dtc == null)
        {
            return "null";
        }

        IDatiTipoCodice tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();

        String desc = "station: " + interfacciaOrario.getInfrastruttura().getNomeLocalita(dtc.idLocalita, tipoCodice.getID()) + ", incoming trains: [";

        // Counter used only to put a separator before every train except the first of each list.
        int i=0;
        for (TrenoPassaggioCorrispondenza tpc : dtc.idTreniInArrivo)
        {
            desc = desc + (i>0 ? ", " : "") + interfacciaOrario.getTreni().getNumeroTreno(tpc.getIDTreno()) + " (trainset: " + interfacciaOrario.getTreni().getComposizioneTreno(tpc.getIDTreno(), tpc.getPassaggio()).getComposizione().getDescrizionePartiComposizione(tipoCodiceDefault) + ")";
            i++;
        }

        i = 0;
        desc = desc + "], outgoing trains: [";

        for (TrenoPassaggioCorrispondenza tpc : dtc.idTreniInPartenza)
        {
            desc = desc + (i>0 ? ", " : "") + interfacciaOrario.getTreni().getNumeroTreno(tpc.getIDTreno()) + " (trainset: " + interfacciaOrario.getTreni().getComposizioneTreno(tpc.getIDTreno(), tpc.getPassaggio()).getComposizione().getDescrizionePartiComposizione(tipoCodiceDefault) + ")";
            i++;
        }

        desc = desc + "]";

        return desc;
    }

    /**
     * True if any slot of the list is still null, meaning some composition part has no vehicle
     * yet.
     */
    private boolean hasListAnyNull(List<IDatiRotabile> l)
    {
        for (IDatiRotabile el : l)
        {
            if (el == null)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Handles one shunting movement. Without arrivoDaDeposito it moves vehicles from the
     * connection queue to the depot station; otherwise it brings vehicles from the depot station
     * or from the free pool into the connection queue. Returns false only when the second
     * direction throws.
     */
    private boolean calcolaRosteringComposizioneManovra(ComposizioneManovraOraria cmo,
                                                        Map<Integer, List<RotabileDisponibile>> mapStazioniRotabili,
                                                        Map<Integer, List<IDatiRotabiliTreno>> mapConnessioniRotabiliOrdinati,
                                                        Map<IDatiParteComposizione, List<IDatiRotabile>> mapPartiComposizioniRotabili) {
        // idRotabili of this DatiManovra is overwritten when vehicles are brought from the depot.
        DatiManovra dm = cmo.getDatiManovra();
        IDatiTipoCodice tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();

        System.out.println("Shunting movement for connection " + dm.idCorrispondenza + " has trainset " + interfacciaOrario.getDatiComuni().getComposizioni().mapComposizioni().get(dm.idComposizione).getDescrizione(tipoCodice) + " between " + cmo.getOrarioInizio() + " and " + cmo.getOrarioFine());

        // inviare rotabili a deposito
        if (!dm.arrivoDaDeposito) {
            // PARTENZA DALLA CORRISPONDENZA DIRETTAMENTE AL DEPOSITO

            // verifichiamo che ci siano rotabili a sufficienza

            List<IDatiRotabiliTreno> drtList = mapConnessioniRotabiliOrdinati.get(dm.idCorrispondenza);

            // A missing or empty queue means no train has left vehicles at this connection yet;
            // the movement is logged and skipped.
            if (drtList == null || drtList.isEmpty()) {
                log.addEvent("No available vehicles at station to be sent to depot station for connection " + dm.idCorrispondenza);
            } else {

                // The composition is found by ID among all compositions, not only the selected
                // ones; get() throws if none has that ID.
                IDatiComposizione dc = interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale().stream().filter(idc -> idc.getID() == dm.idComposizione).findFirst().get();

                List<IDatiParteComposizione> dpcList = dc.getPartiComposizione();

                // The queue must hold at least as many vehicles as the composition has parts.
                if (dpcList.size() > mapConnessioniRotabiliOrdinati.get(dm.idCorrispondenza).size()) {
                    log.addEvent("Not enough vehicles at station to be sent to depot station for connection " + dm.idCorrispondenza);
                } else {
                    List<IDatiRotabile> drList = new ArrayList<>();

                    // First attempt: the head of the queue must match the parts in order; any
                    // mismatch empties the list.
                    for (int i=0; i<dpcList.size(); i++)
                    {
                        IDatiRotabile dr = mapConnessioniRotabiliOrdinati.get(dm.idCorrispondenza).get(i).getRotabile();

                        if (dpcList.get(i).equals(dr.getParteComposizione()))
                        {
                            drList.add(dr);
                        } else {
                            drList.clear(); // sequenza errata
                            break;
                        }
                    }

                    // Second attempt reads from the tail backwards. With queue [A(P1), B(P2),
                    // C(P3)] and parts [P3, P2], the head fails at A while the tail gives C then
                    // B.
                    if (drList.isEmpty())
                    {
                        for (int i = 0; i < dpcList.size(); i++)
                        {
                            IDatiRotabile dr = mapConnessioniRotabiliOrdinati.get(dm.idCorrispondenza).get(mapConnessioniRotabiliOrdinati.get(dm.idCorrispondenza).size() -i -1).getRotabile();

                            if (dpcList.get(i).equals(dr.getParteComposizione()))
                            {
                                drList.add(dr);
                            }
                            else
                            {
                                drList.clear(); // sequenza errata
                                break;
                            }
                        }

                        // Reversed match: the vehicles go to the depot station, available from the
                        // end of the shunting movement, and the same number is removed from the
                        // queue tail.
                        if (!drList.isEmpty())
                        {
                            // caso 2, la sequenza è al contrario

                            if (!mapStazioniRotabili.containsKey(dm.idLocalitaDeposito)) {
                                mapStazioniRotabili.put(dm.idLocalitaDeposito, new ArrayList<>());
                            }

                            // Each step removes the current last element, so the removals mirror
                            // the reversed reading.
                            for (int i = 0; i < drList.size(); i++) {
                                mapStazioniRotabili.get(dm.idLocalitaDeposito).add(new RotabileDisponibile(drList.get(i), dm.getOraFineManovra()));
                                mapConnessioniRotabiliOrdinati.get(dm.idCorrispondenza).remove(mapConnessioniRotabiliOrdinati.get(dm.idCorrispondenza).size() - 1);
                            }
                        }
                        else
                        {
                            // anche al contrario non mi tornano
                            log.addEvent("Unable to send vehicles to depot station for connection " + dm.idCorrispondenza);
                        }
                    }
                    else
                    {
                        // sequenza corretta

                        if (!mapStazioniRotabili.containsKey(dm.idLocalitaDeposito))
                        {
                            mapStazioniRotabili.put(dm.idLocalitaDeposito, new ArrayList<>());
                        }

                        // Forward match: the vehicles go to the depot station and are removed from
                        // the queue head.
                        for (int i = 0; i < drList.size(); i++) {
                            mapStazioniRotabili.get(dm.idLocalitaDeposito).add(new RotabileDisponibile(drList.get(i), dm.getOraFineManovra()));
                            mapConnessioniRotabiliOrdinati.get(dm.idCorrispondenza).remove(0);
                        }
                    }
                }
            }
        } else {
            // ARRIVO DAL DEPOSITO ALLA CORRISPONDENZA

            // verifichiamo la disponibilità di ROTABILI DISPONIBILI

            List<IDatiRotabile> rotabiliDaDeposito = new ArrayList<>();

            // One empty slot per part of the composition brought from the depot.
            IDatiComposizione dc = interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale().stream().filter(idc -> idc.getID() == dm.idComposizione).findFirst().get();

            for (int i=0; i<dc.getPartiComposizione().size(); i++)
                {
                    rotabiliDaDeposito.add(null);
                }

                // A copy of the depot station list, so that a matched vehicle can be dropped and
                // cannot fill two slots.
                List<RotabileDisponibile> rdList = new ArrayList<>();

                if (mapStazioniRotabili.containsKey(dm.idLocalitaDeposito))
                {
                    rdList.addAll(mapStazioniRotabili.get(dm.idLocalitaDeposito));
                }

                // Each part takes the first depot vehicle with an equal part, without checking its
                // availability time.
                for (int i = 0; i < dc.getPartiComposizione().size(); i++)
                {
                    IDatiParteComposizione dpc = dc.getPartiComposizione().get(i);
                    RotabileDisponibile rotabileDisponibile = null;
                    for (RotabileDisponibile rd : rdList)
                    {
                        if (rd.getRotabile().getParteComposizione().equals(dpc))
                        {
                            rotabileDisponibile = rd;
                            break;
                        }
                    }

                    if (rotabileDisponibile != null)
                    {
                        rotabiliDaDeposito.set(i, rotabileDisponibile.getRotabile());
                        rdList.remove(rotabileDisponibile);
                    }
                }


            // Same shortage check as for trains: empty slots per part must be coverable by the
            // free pool.
            boolean tooMany = false;

            if (hasListAnyNull(rotabiliDaDeposito))
            {
                // VERIFICHIAMO SE ESISTONO ROTABILI LIBERI A SUFFICIENZA
                Map<IDatiParteComposizione, Integer> partiConsumate = new HashMap<>();

                for (int i=0; i < dc.getPartiComposizione().size(); i++)
                {
                    if (rotabiliDaDeposito.get(i) == null)
                    {
                        IDatiParteComposizione dpc = dc.getPartiComposizione().get(i);

                        if (!partiConsumate.containsKey(dpc))
                        {
                            partiConsumate.put(dpc, 1);
                        }
                        else
                        {
                            partiConsumate.put(dpc, partiConsumate.get(dpc) + 1);
                        }
                    }
                }

                control:
                for (IDatiParteComposizione dpc : partiConsumate.keySet())
                {
                    // A part with no pool counts as a shortage.
                    if (!mapPartiComposizioniRotabili.containsKey(dpc) || mapPartiComposizioniRotabili.get(dpc).size() < partiConsumate.get(dpc))
                    {
                        // significa che non esitono tanti rotabili di quella parte di composizione quanti ne servono
                        tooMany = true;
                        break control;
                    }
                }
            }

            // Missing parts are taken from the heads of the free pools, then the depot vehicles
            // used are removed from the depot station.
            if (!tooMany)
            {
                // prendiamo dai rotabili liberi le parti mancanti
                for (int i=0; i < rotabiliDaDeposito.size(); i++)
                {
                    IDatiRotabile dr = rotabiliDaDeposito.get(i);

                    if (dr == null)
                    {
                        IDatiParteComposizione dpc = dc.getPartiComposizione().get(i);

                        rotabiliDaDeposito.set(i, mapPartiComposizioniRotabili.get(dpc).get(0));
                        mapPartiComposizioniRotabili.get(dpc).remove(0);
                    }
                }

                // Depot entries whose vehicle was put in a slot are gathered first, then removed
                // together from the station list.
                Set<RotabileDisponibile> rotabiliNonPiuDisponibili = new HashSet<>();

                if (mapStazioniRotabili.containsKey(dm.idLocalitaDeposito))
                {

                    for (RotabileDisponibile rd : mapStazioniRotabili.get(dm.idLocalitaDeposito))
                    {
                        if (rotabiliDaDeposito.contains(rd.getRotabile()))
                        {
                            rotabiliNonPiuDisponibili.add(rd);
                        }
                    }

                    mapStazioniRotabili.get(dm.idLocalitaDeposito).removeAll(rotabiliNonPiuDisponibili);

                }
            }

            // Empty only when the composition has no parts; both branches log the same message and
            // assign nothing.
            if (rotabiliDaDeposito.isEmpty())
            {
                log.addEvent("Unable to assign vehicles for shunting of connection " + dm.idCorrispondenza);
            }
            else
            {
                if (hasListAnyNull(rotabiliDaDeposito))
                {
                    log.addEvent("Unable to assign vehicles for shunting of connection " + dm.idCorrispondenza);
                }
                else
                {

                    try
                    {
                        // Positions continue after the vehicles already queued: with 2 waiting and
                        // 3 arriving, the new positions are 3, 4 and 5.
                        List<IDatiRotabiliTreno> drtList = new ArrayList<>();

                        if (!mapConnessioniRotabiliOrdinati.containsKey(dm.idCorrispondenza))
                        {
                            mapConnessioniRotabiliOrdinati.put(dm.idCorrispondenza, new ArrayList<>());
                        }

                        for (int i = 0; i < rotabiliDaDeposito.size(); i++)
                        {
                            drtList.add(new DatiRotabiliTreno(mapConnessioniRotabiliOrdinati.get(dm.idCorrispondenza).size() + i + 1, rotabiliDaDeposito.get(i)));
                        }

                        // The vehicle IDs are stored on the shunting movement itself, replacing
                        // any IDs from an earlier run.
                        if (dm.idRotabili == null) {
                            dm.idRotabili = new LinkedList<>();
                        } else {
                            dm.idRotabili.clear();
                        }

                        for (IDatiRotabile idr : rotabiliDaDeposito) {
                            dm.idRotabili.add(idr.getID());
                        }

                        // Vehicles from the depot are always appended at the queue tail, whatever
                        // the station side.
                        mapConnessioniRotabiliOrdinati.get(dm.idCorrispondenza).addAll(drtList);

                        System.out.print("Vehicles assigned to shunting of connection " + dm.idCorrispondenza);

                        for (IDatiRotabiliTreno drt  : drtList)
                        {
                            System.out.print(drt.getRotabile().getDescrizione() + ", ");
                        }
                        System.out.println("");

                    }
                    catch (Exception e)
                    {
                        // An exception commits the pending action group and ends the calculation
                        // with false.
                        interfacciaOrario.getAzioniManager().commitGruppoAzioni();

                        e.printStackTrace();
                        log.addEvent("An exception has occurred, unable to complete");
                        return false;
                    }
                }
            }
        }

        return true;
    }

}
