/*
 * Assigns every occupation on a track a stacking level and a conflict flag. It sorts the records,
 * turns each one with a track into a time interval from arrival to departure, and groups the
 * intervals by track. It then sweeps each track's time points in ascending order, keeping a deque
 * of trains present: arrivals on side S enter at the front and others at the back. A newcomer's
 * level is set from its neighbour in the deque. Where more than one train overlapped on a track
 * whose DatiBinario lacks ingressoSuOccupato, every occupation left at a nonzero assigned level is
 * flagged.
 */
package com.cymelia.occupazioneBinari;

import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CercaConflitti {

    /**
     * When conOccupazioni is true, a non-null deltaOccupazione widens the interval: departures add
     * it and arrivals subtract it.
     */
    protected static void rilevaConflitti(List<DatiOccupazioneBinario> listaOccupazioniBinario, Map<Integer, DatiBinario> mapDatiBinario, boolean conOccupazioni) {
        try {
            Collections.sort(listaOccupazioniBinario);

            HashMap<Integer, LinkedList<TuplaOccupazione>> tupleOccupazione = new HashMap<>();
            for (DatiOccupazioneBinario dob : listaOccupazioniBinario) {
                // Levels and flags are reset on every call, so results from an earlier run never
                // survive; records with a null track stay at level 0 with no conflict.
                dob.livello = 0;
                dob.conflitto = false;
                if (dob.idBinarioPiazzamento!=null) {
                    int oraP = Integer.MIN_VALUE;
                    int oraA = Integer.MAX_VALUE;
                    //stabilisco gli orari
                    if (!dob.descrittoreArrivo.isEmpty() && dob.descrittoreArrivo.size()==1 && !dob.descrittorePartenza.isEmpty() && dob.descrittorePartenza.size()==1 && dob.descrittoreArrivo.get(0).ora==dob.descrittorePartenza.get(0).ora) {  //treno di passaggio
                        oraA = dob.descrittoreArrivo.get(0).ora-1;
                        oraP = oraA+2;
                    } else {
                        // With arrivals only, the interval ends one unit after the latest arrival:
                        // arrivals at 600 and 610 give oraP 611. If both lists are empty, oraA
                        // stays MAX_VALUE and oraP stays MIN_VALUE.
                        if (dob.descrittorePartenza.isEmpty()) {
                            for (DescrittoreTreno dt : dob.descrittoreArrivo) {
                                oraP = Math.max(oraP, dt.ora + 1);
                            }
                        } else {
                            for (DescrittoreTreno dt : dob.descrittorePartenza) {
                                oraP = Math.max(oraP, dt.deltaOccupazione != null && conOccupazioni ? dt.ora + dt.deltaOccupazione : dt.ora);
                            }
                        }
                        // With departures only, the interval starts one unit before the earliest
                        // departure: departures at 600 and 610 give oraA 599.
                        if (dob.descrittoreArrivo.isEmpty()) {
                            for (DescrittoreTreno dt : dob.descrittorePartenza) {
                                oraA = Math.min(oraA, dt.ora - 1);
                            }
                        } else {
                            for (DescrittoreTreno dt : dob.descrittoreArrivo) {
                                // Example: an arrival at 600 with deltaOccupazione 5 and
                                // conOccupazioni true starts the interval at 595.
                                oraA = Math.min(oraA, dt.deltaOccupazione != null && conOccupazioni ? dt.ora - dt.deltaOccupazione : dt.ora);
                            }
                        }
                    }
                    LinkedList<TuplaOccupazione> tupleBin = tupleOccupazione.get(dob.idBinarioPiazzamento);

                    if (tupleBin == null) {
                        tupleBin = new LinkedList<>();
                        tupleOccupazione.put(dob.idBinarioPiazzamento, tupleBin);
                    }

                    TuplaOccupazione to = new TuplaOccupazione();
                    to.oraA = oraA;
                    to.oraP = oraP;
                    to.dob = dob;
                    tupleBin.add(to);
                }
            }
            //calcolo livelli scorrendo l'asse del tempo
            for (int idBinario : tupleOccupazione.keySet()) {
                LinkedList<TuplaOccupazione> lto = tupleOccupazione.get(idBinario);

                int maxAltezzaPila = 0;
                int altezzaPilaGruppo = 0;

                Collections.sort(lto);

                //metto in una struttura (mapTempi) le occupazioni (codificate come tuple) A e P
                HashMap<Integer, LinkedList<TuplaOccupazione>> mapTempi = new HashMap<>();
                for (TuplaOccupazione to : lto) {
                    LinkedList<TuplaOccupazione> hto = mapTempi.get(to.oraA);
                    if (hto == null) {
                        hto = new LinkedList<>();
                        mapTempi.put(to.oraA, hto);
                    }
                    hto.add(to);
                    hto = mapTempi.get(to.oraP);
                    if (hto == null) {
                        hto = new LinkedList<>();
                        mapTempi.put(to.oraP, hto);
                    }
                    hto.add(to);
                }

                //analizzo i tempi
                LinkedList<Integer> listaTempi = new LinkedList<>(mapTempi.keySet());
                Collections.sort(listaTempi);
                int numeroTreniPresenti = 0;
                LinkedList<TuplaOccupazione> treniPresenti = new LinkedList<>();
                for (int tempo : listaTempi) {
                    LinkedList<TuplaOccupazione> hto = mapTempi.get(tempo);
                    // Tuples that share a time point are handled in the reverse of
                    // TuplaOccupazione's own order.
                    if (hto.size() > 1) {
                        Collections.sort(hto);
                        Collections.reverse(hto);
                    }
                    for (TuplaOccupazione to : hto) {
                        if (tempo == to.oraA) {
                            // -11000 marks a train that has entered but has no level yet; any
                            // value below -10000 counts as unassigned, and the final flagging loop
                            // skips such records.
                            to.dob.livello = -11000;
                            numeroTreniPresenti++;
                            if (!to.dob.descrittoreArrivo.isEmpty() && to.dob.descrittoreArrivo.getFirst().lato == DatiArcoLocalita.LatoStazione.S) {
                                treniPresenti.addFirst(to);
                            } else {
                                treniPresenti.addLast(to);
                            }
                        }
                        TuplaOccupazione toOld;
                        if (tempo == to.oraP) {
                            numeroTreniPresenti--;
                            if (!treniPresenti.isEmpty()) {
                                // A departure on side S is matched against the front of the deque,
                                // any other against the back.
                                if (!to.dob.descrittorePartenza.isEmpty() && to.dob.descrittorePartenza.getLast().lato == DatiArcoLocalita.LatoStazione.S) {
                                    toOld = treniPresenti.getFirst();
                                } else {
                                    toOld = treniPresenti.getLast();
                                }
                                // If that end holds a record with equal arrival and departure
                                // lists, equality going by trenoPassaggio, the end is dropped.
                                // Otherwise the leaving record itself is removed, and it is
                                // flagged first when its level is positive.
                                if (!toOld.dob.descrittoreArrivo.isEmpty() && toOld.dob.descrittoreArrivo.equals(to.dob.descrittoreArrivo) &&
                                        !toOld.dob.descrittorePartenza.isEmpty() && toOld.dob.descrittorePartenza.equals(to.dob.descrittorePartenza)) {
                                    if (to.dob.descrittorePartenza.getLast().lato == DatiArcoLocalita.LatoStazione.S) {
                                        treniPresenti.removeFirst();
                                    } else {
                                        treniPresenti.removeLast();
                                    }
                                } else {
                                    if (to.dob.livello > 0) {
                                        to.dob.conflitto = true;
                                    }
                                    treniPresenti.remove(to);
                                }
                            }
                        }
                        // Only the two ends of the deque get levels. A lone train gets 0, a new
                        // front gets the second entry plus 1, and a new back gets the
                        // second-to-last minus 1. Example: with A at 0, B arriving on side S
                        // becomes [B,A] and gets 1; C arriving on another side becomes [B,A,C] and
                        // gets -1.
                        if (!treniPresenti.isEmpty()) {
                            if (treniPresenti.size() == 1) {
                                DatiOccupazioneBinario dob1 = treniPresenti.getFirst().dob;
                                if (dob1.livello < -10000) {
                                    dob1.livello = 0;
                                }
                            } else {
                                if (treniPresenti.getFirst().dob.livello < -10000) {
                                    treniPresenti.getFirst().dob.livello = treniPresenti.get(1).dob.livello + 1;
                                }
                                if (treniPresenti.getLast().dob.livello < -10000) {
                                    treniPresenti.getLast().dob.livello = treniPresenti.get(treniPresenti.size() - 2).dob.livello - 1;
                                }
                            }
                        }
                        // Tracks the peak count of trains present, checked after every tuple
                        // event.
                        maxAltezzaPila = Math.max(maxAltezzaPila, numeroTreniPresenti);
                    }
                }

                if (maxAltezzaPila>1) {
                    // Every track id that has an occupation must be in mapDatiBinario; a missing
                    // one throws, which ends processing of all remaining tracks through the outer
                    // catch.
                    DatiBinario db=mapDatiBinario.get(idBinario);
                    if (!db.ingressoSuOccupato) {
                        for (TuplaOccupazione to : lto) {
                            if (to.dob.livello!=0 && to.dob.livello>=-10000) to.dob.conflitto=true;  //<-10000 è la pila
                        }
                    }
                }

            }
        } catch (Exception ex) {
            // Any failure is logged at SEVERE, and levels already written for earlier tracks are
            // kept.
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
    }

}
