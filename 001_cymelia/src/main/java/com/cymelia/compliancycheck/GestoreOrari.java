package com.cymelia.compliancycheck;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Caches one Orari per station pair, built lazily on first request and reused afterwards.
 */
public class GestoreOrari {
    private List<Orari> orari;
    private Set<IDTreno> treniFiltrati;
    private InterfacciaOrario io;
    private int oraInizio;
    private CompliancyCheckEngine cce;
    private boolean orarioPubblicato;

    public GestoreOrari(CompliancyCheckEngine cce, Set<IDTreno> treniFiltrati, InterfacciaOrario io, int oraInizio, boolean orarioPubblicato) {
        orari = new LinkedList<>();
        this.cce = cce;
        this.treniFiltrati = treniFiltrati;
        this.io = io;
        this.oraInizio = oraInizio;
        this.orarioPubblicato = orarioPubblicato;
    }

    /**
     * Restituisce la lista degli orari di partenza o di arrivo nella stazione <code>stazioneRiferimento</code>, fermandosi a <code>stazioneDestinazione</code>
     * @param stazioneRiferimento stazione in cui sono valutati i passaggi
     * @param stazioneDestinazione stazione da/per cui si ragiona
     * @param idTipoCodice tipo di codice valido
     * @param partenza se restituire il riferimento di partenza
     * @return lista di orari
     */
    public List<Integer> getOrari(String stazioneRiferimento, String stazioneDestinazione, int idTipoCodice, boolean partenza) {
        // The cache match ignores idTipoCodice, so a pair first built with one code type is reused
        // for any other.
        for (Orari o: orari) {
            if (o.stazioneA.equals(stazioneRiferimento) && o.stazioneB.equals(stazioneDestinazione)) {
                if (partenza) 
                    return o.getPartenze();
                else
                    return o.getArrivi();
            }
        }
        // New entries here always use station A as reference, whatever the requested direction.
        Orari o = new Orari(cce, stazioneRiferimento, stazioneDestinazione, treniFiltrati, io, idTipoCodice, oraInizio, true, orarioPubblicato);
        orari.add(o);
        if (partenza) 
            return o.getPartenze();
        else
            return o.getArrivi();
    }

    /**
     * Restituisce il treno che parte o arriva (a seconda di <code>partenza</code>) alla stazione
     * <code>stazioneRiferimento</code> e arriva/parte in <code>stazioneDestinazione</code> all'orario <code>orario</code>
     * @param orario orario da verificare
     * @param stazioneRiferimento stazione in cui sono valutati i passaggi
     * @param stazioneDestinazione stazione da/per cui si ragiona
     * @param idTipoCodice tipo di codice valido
     * @param partenza se restituire il riferimento di partenza
     * @return IDTreno valido oppure null
     */
    public IDTreno getTrenoAdOrario(int orario, String stazioneRiferimento, String stazioneDestinazione, int idTipoCodice, boolean partenza) {
        for (Orari o: orari) {
            if (o.stazioneA.equals(stazioneRiferimento) && o.stazioneB.equals(stazioneDestinazione)) {
                IDTreno idTreno = o.getTrenoAdOrario(orario, partenza);
                if (idTreno == null) 
                    return null;
                else
                    return idTreno;
            }
        }
        Orari o = new Orari(cce, stazioneRiferimento, stazioneDestinazione, treniFiltrati, io, idTipoCodice, oraInizio, true, orarioPubblicato);
        orari.add(o);
        IDTreno idTreno = o.getTrenoAdOrario(orario, partenza);
        if (idTreno == null) {
            return null;
        } else {
            return idTreno;
        }
    }

    /**
     * Restituisce il primo o l'ultimo movimento che va o arriva dalla stazione <code>stazioneRiferimento</code> da/a <code>stazioneDestinazione</code>
     * @param stazioneRiferimento stazione in cui sono valutati i passaggi
     * @param stazioneDestinazione stazione da/per cui si ragiona
     * @param idTipoCodice tipo di codice valido
     * @param partenza se restituire il riferimento di partenza
     * @param iniziale se considerare i treni iniziali o finali
     * @return movimento valido oppure null
     */
    public Movimento getTrenoLimite(String stazioneRiferimento, String stazioneDestinazione, int idTipoCodice, boolean partenza, boolean iniziale) {
        Orari oFound = null;
        // For arrivals the pair is swapped, so the destination becomes station A.
        String stazioneA = partenza?stazioneRiferimento:stazioneDestinazione;
        String stazioneB = partenza?stazioneDestinazione:stazioneRiferimento;
        // Unlike the other lookups this keeps the last match rather than the first.
        for(Orari o: orari) {
            if (o.stazioneA.equals(stazioneA) && o.stazioneB.equals(stazioneB) && o.riferimentoA == partenza) {
                oFound = o;
            }
        }
        if (oFound == null) {
            oFound = new Orari(cce, stazioneA, stazioneB, treniFiltrati, io, idTipoCodice, oraInizio, partenza, orarioPubblicato);
            orari.add(oFound);
        }
        List<Integer> orariStazione;
        if (partenza) {
            orariStazione = oFound.getPartenze();
        } else
            orariStazione = oFound.getArrivi();
        // Sorts the returned list in place: ascending gives the first movement, descending the
        // last.
        if (iniziale) {
            Collections.sort(orariStazione);
        } else {
            Collections.sort(orariStazione, Comparator.reverseOrder());
        }
        if (orariStazione == null)
            return null;
        if (orariStazione.isEmpty())
            return null;
        // The first element after sorting is the earliest or latest time, depending on iniziale.
        return oFound.getMovimentoAdOrario(orariStazione.get(0), partenza);
    }

    /**
     * Restituisce il numero di partenze tra <code>stazioneRiferimento</code> e <code>stazioneDestinazione</code>
     * @param stazioneRiferimento stazione in cui sono valutati i passaggi
     * @param stazioneDestinazione stazione da/per cui si ragiona
     * @param idTipoCodice tipo di codice valido
     * @param orarioInizio orario iniziale in cui considerare i movimenti
     * @param orarioFine orario finale in cui considerare i movimenti 
     * @return numero di passaggi
     */
    public int getNumeroServizi(String stazioneRiferimento, String stazioneDestinazione, int idTipoCodice, int orarioInizio, int orarioFine) {
        Orari oFound = null;
        for(Orari o: orari) {
            if (o.stazioneA.equals(stazioneRiferimento) && o.stazioneB.equals(stazioneDestinazione)) {
                oFound = o;
                break;
            }
        }
        if (oFound == null) {
            oFound = new Orari(cce, stazioneRiferimento, stazioneDestinazione, treniFiltrati, io, idTipoCodice, oraInizio, true, orarioPubblicato);
            orari.add(oFound);
        }
        int conta = 0;
        // Counts departures in the half-open range [orarioInizio, orarioFine): a departure at
        // exactly orarioFine is excluded.
        for (Movimento mov: oFound.partenze) {
            if (mov.orario >= orarioInizio && mov.orario < orarioFine) 
                conta++;
        } 
        return conta;
    }

    /**
     * Restituisce il numero di passaggi tra <code>stazioneA</code> e <code>stazioneB</code> a seconda di <code>rilevamentoA</code>
     * @param stazioneA prima stazione
     * @param stazioneB seconda stazione
     * @param rilevamentoA se valutare la stazione A come riferimento
     * @param partenza se valutare partenze o arrivi
     * @param idTipoCodice tipo di codice valido
     * @param orarioInizio orario iniziale in cui considerare i movimenti
     * @param orarioFine orario finale in cui considerare i movimenti 
     * @return numero di passaggi
     */
    public int getNumeroFermate(String stazioneA, String stazioneB, boolean rilevamentoA, boolean partenza, int idTipoCodice, int orarioInizio, int orarioFine) {
        Orari oFound = null;
        for(Orari o: orari) {
            // Here the reference flag is part of the cache key, so the same pair can be cached
            // twice with opposite references.
            if (o.stazioneA.equals(stazioneA) && o.stazioneB.equals(stazioneB) && o.riferimentoA == rilevamentoA) {
                oFound = o;
                break;
            }
        }
        if (oFound == null) {
            oFound = new Orari(cce, stazioneA, stazioneB, treniFiltrati, io, idTipoCodice, oraInizio, rilevamentoA, orarioPubblicato);
            orari.add(oFound);
        }
        int conta = 0;
        for (Movimento mov: partenza?oFound.partenze:oFound.arrivi) {
            if (mov.orario >= orarioInizio && mov.orario < orarioFine) 
                conta++;
        } 
        return conta;
    }
}
