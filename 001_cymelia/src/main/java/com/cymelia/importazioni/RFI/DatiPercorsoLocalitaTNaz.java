/*
 * Holds one stop of a train as read from TNaz data and turns it into a DatiPercorsoLocalita. It
 * also picks the arc toward the next stop and derives the running times on that arc. It returns
 * null when no arc joins the two stops, or when several do and none has the given name in the TNaz
 * code type. A null successor means the last stop, which gets no arc data.
 */
package com.cymelia.importazioni.RFI;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.TipoPassaggio;

import java.util.HashSet;
import java.util.Map;

public class DatiPercorsoLocalitaTNaz {
    
    public IDTreno idTreno;
    public int idLocalita;
    public TipoPassaggio tipoPassaggio;
    public Integer oraArrivo;
    public Integer oraPartenza;
    public Integer allungamento;
    public String arco;
    
    DatiPercorsoLocalita toDatiPercorsoLocalita(DatiPercorsoLocalitaTNaz successivo,
            Map<Integer, DatiArco> mapArchi, int idTipoCodiceTNaz) {
        DatiPercorsoLocalita ret = new DatiPercorsoLocalita();
        ret.idTreno = idTreno;
        ret.idLocalita = idLocalita;
        ret.oraArrivo = oraArrivo;
        ret.oraPartenza = oraPartenza;
        ret.orarioInterpolato = false;
        ret.tipoPassaggio = tipoPassaggio;
        if (successivo != null) {
            ret.datiPercorsoArco = new DatiPercorsoArco();
            ret.datiPercorsoArco.idTreno = idTreno;
            HashSet<DatiArco> archiCandidati = new HashSet<DatiArco>();
            // Candidates are every arc from this stop's locality to the next stop's locality.
            for (DatiArco da : mapArchi.values()) {
                if (da.idLocalitaProvenienza == idLocalita && da.idLocalitaDestinazione == successivo.idLocalita) {
                    archiCandidati.add(da);
                }
            }
            if (archiCandidati.isEmpty()) {
                return null;
            }
            else {
                if (archiCandidati.size() > 1) {
                    //più di un arco fa al caso
                    for (DatiArco da : archiCandidati) {
                        String nome = da.mappaDescrizioni.get(idTipoCodiceTNaz);
                        if (nome != null) {
                            if (nome.equals(arco)) {
                                ret.datiPercorsoArco.idArco = da.idArco;
                            }
                        }
                    }
                    // An idArco that is still not positive means no candidate had the stored name.
                    if (ret.datiPercorsoArco.idArco <= 0) {
                        return null;
                    }
                }
                else {
                    ret.datiPercorsoArco.idArco = archiCandidati.iterator().next().idArco;
                }
            }
            //a questo punto dovrebbe essere individuato l'arco di spostamento
            if (successivo.allungamento != null) {
                // The next stop's allungamento is the extra running time on this arc; without it
                // no running times are set.
                ret.datiPercorsoArco.tempoPercorrenzaSupplementare = successivo.allungamento;

                //si calcola un orario di arrivo provvisorio
                Integer oraArrivoSuccessivo = null;
                if (successivo.oraArrivo != null) {
                    oraArrivoSuccessivo = successivo.oraArrivo;
                }
                else {
                    if (successivo.oraPartenza != null) {
                        oraArrivoSuccessivo = successivo.oraPartenza;
                    }
                }
                if (oraArrivoSuccessivo != null && ret.oraPartenza != null) {
                    // Adding a day before the modulo keeps a midnight crossing positive. For
                    // example, leaving at 23:50 (85800) and arriving at 00:10 (600) gives (600 -
                    // 85800 + 86400) % 86400 = 1200 s; with allungamento 120 the minimum running
                    // time is 1080.
                    int tdp = (oraArrivoSuccessivo - ret.oraPartenza + 24 * 3600) % (24 * 3600);
                    ret.datiPercorsoArco.tempoPercorrenzaMinimo = tdp - successivo.allungamento.intValue();
                    ret.datiPercorsoArco.tempoPercorrenzaAddizionale = 0;
                }
            }
        }
        return ret;
    }
    
}
