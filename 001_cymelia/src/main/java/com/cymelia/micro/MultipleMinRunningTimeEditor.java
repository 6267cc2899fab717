/*
 * Derives minimum running times for each segment of train families and of individual trains from
 * the passage-time lists held in MultipleRunningTimeData, and can write them into the timetable.
 * For each family or train, cumulative passage times are turned into per-segment differences.
 * Segments ending at interpolated stops are merged into the segment that begins at the last
 * non-interpolated stop. When saving, every write for one call is bracketed by an action group
 * opened and committed on the timetable interface's action manager. The update method runs the
 * family pass and then the train pass, storing both result lists back into the shared data object.
 */
package com.cymelia.micro;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.util.ArrayList;
import java.util.List;

public class MultipleMinRunningTimeEditor {
    
    private InterfacciaOrario interfacciaOrario;
    /**
     * Source of the passage-time maps and default family/train lists, and the receiver of the
     * computed results.
     */
    private MultipleRunningTimeData mrtd;

    public MultipleMinRunningTimeEditor(InterfacciaOrario interfacciaOrario, MultipleRunningTimeData mrtd) {
        this.interfacciaOrario = interfacciaOrario;
        this.mrtd = mrtd;
    }
    
    /**
     * Always processes every family and every train, because both passes receive a null list. A
     * pass that meets an entry with no maximum passage times returns null, so null can be stored
     * as a result list.
     */
    void updateMultipleRunningTimeDataWithMinimumRunningTimes(boolean save, boolean editTimetable) throws PermessiException, VincoloOrarioException {
        List<RisultatiCalcoloTPMFamiglia> listRisultati = this.getTempiDiPercorrenzaMinimi(save, editTimetable, null);
        mrtd.setListRisultati(listRisultati);
        List<RisultatiCalcoloTPMTreno> listRisultatiTreni = this.getTempiDiPercorrenzaMinimiTreni(save, editTimetable, null);
        mrtd.setListRisultatiTreni(listRisultatiTreni);
    }

    /**
     * Returns one result per processed train, mapping a segment index to its minimum running time,
     * or null if any processed train has no maximum passage times.
     */
    List<RisultatiCalcoloTPMTreno> getTempiDiPercorrenzaMinimiTreni(boolean save, boolean editTimetable, Iterable<IDTreno> listaTreni) throws PermessiException, VincoloOrarioException {
        List<RisultatiCalcoloTPMTreno> listRisultati = new ArrayList<>();
        // The writes made below are grouped into one action group, which is committed before every
        // return.
        if (save) {
            interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
        }
        if (listaTreni == null) {
            listaTreni = mrtd.getListTreni();
        }
        for (IDTreno idTreno : listaTreni) {
            // Trains with neither passage-time list are skipped silently and get no result entry.
            if (mrtd.getMapTempiPassaggiNormaleTreni().containsKey(idTreno) || mrtd.getMapTempiPassaggiNormaleMaxTreni().containsKey(idTreno)) {
                RisultatiCalcoloTPMTreno ris = new RisultatiCalcoloTPMTreno(idTreno);
                List<Integer> tempiPassaggiNormale = mrtd.getMapTempiPassaggiNormaleTreni().get(idTreno);
                List<Integer> tempiPassaggiNormaleMax = mrtd.getMapTempiPassaggiNormaleMaxTreni().get(idTreno);
                // A single train lacking maximum times aborts the whole pass; results for earlier
                // trains are dropped, but the group is still committed.
                if (tempiPassaggiNormaleMax == null) {
                    if (save) {
                        interfacciaOrario.getAzioniManager().commitGruppoAzioni();
                    }
                    return null;
                }
                // Without separate normal times, the normal running time equals the minimum, so
                // any computed lengthening is zero.
                if (tempiPassaggiNormale == null) {
                    tempiPassaggiNormale = tempiPassaggiNormaleMax;
                }
                List<Integer> tempiPassaggiMax = new ArrayList<>();
                List<Integer> tempiPassaggi = new ArrayList<>();
                //Parto da i tempi più lunghi
                int tdpMaxN0;
                int tdpN0;
                // Converts cumulative passage times into per-segment times, with index 0 fixed at
                // 0. For example, maximums [0,120,300] become [0,120,180]. The normal list is read
                // at the same indices, so it must be at least as long as the maximum list.
                tdpMaxN0 = tempiPassaggiNormaleMax.get(0);
                tdpN0 = 0;
                tempiPassaggiMax.add(0);
                tdpN0 = tempiPassaggiNormale.get(0);
                tempiPassaggi.add(0);
                for (int x = 1; x < tempiPassaggiNormaleMax.size(); x++) {
                    int tdpMaxN = tempiPassaggiNormaleMax.get(x);
                    tempiPassaggiMax.add(tdpMaxN - tdpMaxN0);
                    tdpMaxN0 = tdpMaxN;
                    int tdpN = tempiPassaggiNormale.get(x);
                    tempiPassaggi.add(tdpN - tdpN0);
                    tdpN0 = tdpN;
                }
                if (!tempiPassaggiMax.isEmpty()) {
                    List<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
                    int soste = 0;
                    List<Integer> tdpS = new ArrayList<>();
                    for (DatiPercorsoLocalita dfpl : percorso) {
                        if (dfpl.oraArrivo != null) {
                            tdpS.add(dfpl.oraArrivo - soste);
                        } else {
                            tdpS.add(dfpl.oraPartenza - soste);
                        }
                        if (dfpl.oraArrivo != null && dfpl.oraPartenza != null) {
                            soste += dfpl.oraPartenza - dfpl.oraArrivo;
                        }
                    }
                    // Index passaggio is the segment that ends at stop passaggio of the route, so
                    // route stops must line up one-to-one with the passage-time indices.
                    for (int passaggio = 1; passaggio < tempiPassaggiMax.size(); passaggio++) {
                        // A segment that starts at an interpolated stop has already been absorbed
                        // into an earlier segment, so it is skipped.
                        if (!percorso.get(passaggio - 1).orarioInterpolato) {
                            int tdpMin = tempiPassaggiMax.get(passaggio);
                            int tdpNormale = tempiPassaggi.get(passaggio);
                            int oraPPrec = percorso.get(passaggio - 1).oraPartenza;
                            int oraA = percorso.get(passaggio).oraArrivo;
                            // Walks forward through consecutive interpolated stops, adding their
                            // segment times. For example, with stop 2 interpolated, segments 2 and
                            // 3 (say 60+90) are summed into 150 under index 2, and oraA becomes
                            // the arrival at stop 3.
                            for (int p = passaggio; percorso.get(p).orarioInterpolato;) {
                                p++;
                                tdpMin += tempiPassaggiMax.get(p);
                                tdpNormale += tempiPassaggi.get(p);
                                oraA = percorso.get(p).oraArrivo;
                            }
                            // A merged minimum running time is never allowed below 1.
                            tdpMin = Math.max(tdpMin, 1);
                            if (save) {
                                interfacciaOrario.getTreni().setTDPMinimo(idTreno, passaggio, tdpMin, true);
                                if (interfacciaOrario.getTreni().isAllungamentiCalcolati(idTreno)) {
                                    // The lengthening is the normal time minus the clamped
                                    // minimum, so it can be negative if the normal data is shorter
                                    // than the maximum data.
                                    int tdpAdd = tdpNormale - tdpMin;
                                    interfacciaOrario.getTreni().setTDPAdd(idTreno, passaggio, tdpAdd, true);
                                }
                                // When the timetable is not being edited, the running time is
                                // reset to the scheduled departure-to-arrival interval across the
                                // whole merged segment.
                                if (!editTimetable) {
                                    interfacciaOrario.getTreni().setTempoPercorrenza(idTreno, passaggio, oraA - oraPPrec, true);
                                }
                                // Records the last build timestamp and the loaded folder path
                                // alongside the train.
                                interfacciaOrario.getTreni().setRTCTimeAndFolder(idTreno, TrilogyManager.getLastBuildTimestamp(), TrilogyManager.getLoadedMicroFolder().getAbsolutePath());
                            }
                            // The result is recorded even when nothing is saved, so a call with
                            // save false only previews the values.
                            ris.getMapTempiPercorrenzaMinimi().put(passaggio, tdpMin);
                        }
                    }
                    listRisultati.add(ris);
                }
            }
        }
        if (save) {
            interfacciaOrario.getAzioniManager().commitGruppoAzioni();
        }
        return listRisultati;
    }
    
    /**
     * Works like the train pass, but for families. It can combine the outbound (normal) direction
     * with the return (inverse) direction, and it measures running times on a timeline with dwell
     * time removed.
     */
    List<RisultatiCalcoloTPMFamiglia> getTempiDiPercorrenzaMinimi(boolean save, boolean editTimetable, Iterable<Integer> listaFamiglie) throws PermessiException {
        List<RisultatiCalcoloTPMFamiglia> listRisultati = new ArrayList<>();
        if (save) {
            interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
        }
        if (listaFamiglie == null) {
            listaFamiglie = mrtd.getListFamiglie();
        }
        for (Integer idFamiglia : listaFamiglie) {
            // A family is processed only if it has outbound data and either has no symmetric runs
            // (count not above 0) or has inverse data.
            if ((mrtd.getMapTempiPassaggiNormale().containsKey(idFamiglia) || mrtd.getMapTempiPassaggiNormaleMax().containsKey(idFamiglia))
                    && (interfacciaOrario.getFamiglie().getNumeroCorseSimmetrico(idFamiglia) <= 0 || mrtd.getMapTempiPassaggiInverso().containsKey(idFamiglia) || mrtd.getMapTempiPassaggiInversoMax().containsKey(idFamiglia))) {
                RisultatiCalcoloTPMFamiglia ris = new RisultatiCalcoloTPMFamiglia(idFamiglia);
                List<Integer> tempiPassaggiNormale = mrtd.getMapTempiPassaggiNormale().get(idFamiglia);
                List<Integer> tempiPassaggiNormaleMax = mrtd.getMapTempiPassaggiNormaleMax().get(idFamiglia);
                List<Integer> tempiPassaggiInverso = mrtd.getMapTempiPassaggiInverso().get(idFamiglia);
                List<Integer> tempiPassaggiInversoMax = mrtd.getMapTempiPassaggiInversoMax().get(idFamiglia);
                // As in the train pass, a family without outbound maximum times aborts the whole
                // call with null after committing the group.
                if (tempiPassaggiNormaleMax == null) {
                    if (save) {
                        interfacciaOrario.getAzioniManager().commitGruppoAzioni();
                    }
                    return null;
                }
                if (tempiPassaggiNormale == null) {
                    tempiPassaggiNormale = tempiPassaggiNormaleMax;
                }
                if (tempiPassaggiInverso == null) {
                    tempiPassaggiInverso = tempiPassaggiInversoMax;
                }
                List<Integer> tempiPassaggiMax = new ArrayList<>();
                List<Integer> tempiPassaggi = new ArrayList<>();
                // Without inverse maximum times, only the outbound direction is used, even if
                // inverse normal times exist.
                if (tempiPassaggiInversoMax == null) {
                    //Parto da i tempi più lunghi
                    int tdpMaxN0;
                    int tdpN0;
                    tdpMaxN0 = tempiPassaggiNormaleMax.get(0);
                    tdpN0 = 0;
                    tempiPassaggiMax.add(0);
                    tdpN0 = tempiPassaggiNormale.get(0);
                    tempiPassaggi.add(0);
                    for (int x = 1; x < tempiPassaggiNormaleMax.size(); x++) {
                        int tdpMaxN = tempiPassaggiNormaleMax.get(x);
                        tempiPassaggiMax.add(tdpMaxN - tdpMaxN0);
                        tdpMaxN0 = tdpMaxN;
                        int tdpN = tempiPassaggiNormale.get(x);
                        tempiPassaggi.add(tdpN - tdpN0);
                        tdpN0 = tdpN;
                    }
                } else {
                    int tdpMaxN0 = tempiPassaggiNormaleMax.get(0);
                    // The inverse list runs in the opposite order, so its last element matches the
                    // first outbound stop, and index size-x-1 matches outbound index x.
                    int tdpMaxI0 = tempiPassaggiInversoMax.get(tempiPassaggiInversoMax.size() - 1);
                    tempiPassaggiMax.add(0);
                    int tdpN0;
                    int tdpI0;
                    tdpN0 = tempiPassaggiNormale.get(0);
                    tdpI0 = tempiPassaggiInverso.get(tempiPassaggiInverso.size() - 1);
                    tempiPassaggi.add(0);
                    for (int x = 1; x < tempiPassaggiNormaleMax.size(); x++) {
                        int tdpMaxN = tempiPassaggiNormaleMax.get(x);
                        int tdpMaxI = tempiPassaggiInversoMax.get(tempiPassaggiInversoMax.size() - x - 1);
                        // Each segment takes the slower of the two directions. For example,
                        // outbound [0,100,250] and inverse [0,140,260] give, at x=1, max(100,
                        // 260-140=120) = 120 and, at x=2, max(150, 140-0=140) = 150, producing
                        // [0,120,150].
                        tempiPassaggiMax.add(Math.max(tdpMaxN - tdpMaxN0, tdpMaxI0 - tdpMaxI));
                        tdpMaxN0 = tdpMaxN;
                        tdpMaxI0 = tdpMaxI;
                        int tdpN = tempiPassaggiNormale.get(x);
                        int tdpI = tempiPassaggiInverso.get(tempiPassaggiInverso.size() - x - 1);
                        tempiPassaggi.add(Math.max(tdpN - tdpN0, tdpI0 - tdpI));
                        tdpN0 = tdpN;
                        tdpI0 = tdpI;
                    }
                }
                if (!tempiPassaggiMax.isEmpty()) {
                    List<DatiFamigliaPercorsoLocalita> percorso = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia);
                    int soste = 0;
                    List<Integer> tdpS = new ArrayList<>();
                    // Builds a running-only clock for each stop: the arrival (or the departure if
                    // there is no arrival) minus all dwell accumulated at earlier stops. For
                    // example, A dep 0, B arr 10 dep 12, C arr 25 gives [0,10,23].
                    for (DatiFamigliaPercorsoLocalita dfpl : percorso) {
                        if (dfpl.oraArrivo != null) {
                            tdpS.add(dfpl.oraArrivo - soste);
                        } else {
                            tdpS.add(dfpl.oraPartenza - soste);
                        }
                        if (dfpl.oraArrivo != null && dfpl.oraPartenza != null) {
                            soste += dfpl.oraPartenza - dfpl.oraArrivo;
                        }
                    }
                    // Holds the running-only time at the end of the previous processed segment, so
                    // consecutive running times are differences on the dwell-free clock.
                    int oraAPrec = 0;
                    for (int passaggio = 1; passaggio < tempiPassaggiMax.size(); passaggio++) {
                        if (!percorso.get(passaggio - 1).orarioInterpolato) {
                            int tdpMin = tempiPassaggiMax.get(passaggio);
                            int tdpNormale = tempiPassaggi.get(passaggio);
                            int oraA = tdpS.get(passaggio);
                            // Interpolated stops are merged as in the train pass, and oraA moves
                            // to the dwell-free time of the last merged stop.
                            for (int p = passaggio; percorso.get(p).orarioInterpolato;) {
                                p++;
                                tdpMin += tempiPassaggiMax.get(p);
                                tdpNormale += tempiPassaggi.get(p);
                                oraA = tdpS.get(p);
                            }
                            tdpMin = Math.max(tdpMin, 1);
                            if (save) {
                                interfacciaOrario.getFamiglie().setTDPMinimo(idFamiglia, passaggio, tdpMin);
                                if (interfacciaOrario.getFamiglie().isAllungamentiCalcolati(idFamiglia)) {
                                    int tdpAdd = tdpNormale - tdpMin;
                                    interfacciaOrario.getFamiglie().setTDPAdd(idFamiglia, passaggio, tdpAdd);
                                }
                                if (!editTimetable) {
                                    // Because the difference is taken on the dwell-free clock, the
                                    // stored running time excludes stops inside the segment. This
                                    // differs from the train pass, which uses the raw departure
                                    // and arrival times.
                                    interfacciaOrario.getFamiglie().setTempoPercorrenza(idFamiglia, passaggio, oraA - oraAPrec);
                                }
                                interfacciaOrario.getFamiglie().setRTCTimeAndFolder(idFamiglia, TrilogyManager.getLastBuildTimestamp(), TrilogyManager.getLoadedMicroFolder().getAbsolutePath());
                            }
                            ris.getMapTempiPercorrenzaMinimi().put(passaggio, tdpMin);
                            // Updated only for processed segments, so a merged run is measured
                            // from the end of the previous non-skipped segment.
                            oraAPrec = oraA;
                        }
                    }
                    listRisultati.add(ris);
                }
            }
        }
        if (save) {
            interfacciaOrario.getAzioniManager().commitGruppoAzioni();
        }
        return listRisultati;
    }
    
}
