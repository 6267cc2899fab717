/*
 * One row of the platform assignment table: a platform, possibly null, with the passages of trains
 * arriving on it and of trains departing from it. Getters turn one of the two lists into a single
 * comma-separated cell string. For each passage they look up the train's route from the timetable
 * engine and read from it the number, times, first or last location, or occurrence count. Arrival
 * getters walk idTreniArrivo, and the Partenza and TreniCorrispondenti getters walk
 * idTreniPartenza. Times are formatted by a StandardOraParser, and location names and the platform
 * label use the code type given at construction.
 */
package com.cymelia.base;

import com.cymelia.base.oraParser.StandardOraParser;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Riga della tabella piazzamenti
 */
class RigaTabellaPiazzamenti {

    /**
     * Passages of trains arriving on this platform, filled by addTrenoArrivo and read in insertion
     * order by the arrival getters.
     */
    public LinkedList<TrenoPassaggioCorrispondenza> idTreniArrivo;
    /**
     * Passages of trains departing from this platform, filled by addTrenoPartenza and read in
     * insertion order by the departure getters.
     */
    public LinkedList<TrenoPassaggioCorrispondenza> idTreniPartenza;
    /**
     * Set from outside the constructor; while it is null the platform number is an empty string.
     */
    public DatiBinario binario;
    /**
     * Starts false and is not read by any method shown here.
     */
    public boolean isTransito;
    private InterfacciaOrario interfacciaOrario;
    private IDatiTipoCodice tipoCodice;
    /**
     * One formatter shared by every time shown in this row.
     */
    private StandardOraParser oraParser;

    public RigaTabellaPiazzamenti(InterfacciaOrario interfacciaOrario, IDatiTipoCodice tipoCodice) {
        this.idTreniArrivo = new LinkedList<>();
        this.idTreniPartenza = new LinkedList<>();
        this.isTransito = false;
        this.oraParser = new StandardOraParser();
        this.interfacciaOrario = interfacciaOrario;
        this.tipoCodice = tipoCodice;
    }

    /**
     * Controlla se la riga é valida, L'unica condizione per ritenerla non valida é che non abbia nessun treno di
     * arrivo o partenza associato
     *
     * @return true se è da eliminare
     */
    public boolean isInvalid() {
        return idTreniArrivo.isEmpty() && idTreniPartenza.isEmpty();
    }
    /**
     *
     * @return il numero del binario corrente
     */
    public String getNumeroBinario() {
        if (binario == null) {
            return "";
        }
        // Label of the platform in the code type given at construction.
        return binario.getDescrizione(tipoCodice);
    }
    /**
     * Aggiunge un treno a quelli in arrivo.
     *
     * @param tp
     */
    public void addTrenoArrivo(TrenoPassaggioCorrispondenza tp) {
        idTreniArrivo.add(tp);

    }
    /**
     * Aggiunge un treno a quelli di cui occupare il binario alla partenza.
     *
     * @param tp
     */
    public void addTrenoPartenza(TrenoPassaggioCorrispondenza tp) {
        idTreniPartenza.add(tp);
    }
    /**
     * @return i numeri dei treni in arrivo.
     */
    String getNumeriTreniArrivo() {
        StringBuilder sb = new StringBuilder();
        Iterator<TrenoPassaggioCorrispondenza> iTP = idTreniArrivo.iterator();
        while (iTP.hasNext()) {
            TrenoPassaggioCorrispondenza tp = iTP.next();
            // Asks for the number at passage minus one, while getNumeriTreniPartenza asks at the
            // passage itself.
            String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(tp.getIDTreno(), tp.getPassaggio() - 1);
            // A train with no number is skipped, so this list can hold fewer entries than
            // idTreniArrivo.
            if (numeroTreno != null) {
                sb.append(numeroTreno);
                if (iTP.hasNext()) {
                    sb.append(",");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Restituisce la stringa con i corrispettivi passaggi oltre al numero di treno in arrivo
     *
     * @return
     */
    String getPassaggiTreniArrivo() {
        LinkedList<DatiPercorsoLocalita> percorso;
        StringBuilder sb = new StringBuilder();
        Iterator<TrenoPassaggioCorrispondenza> iTP = idTreniArrivo.iterator();
        while (iTP.hasNext()) {
            TrenoPassaggioCorrispondenza tpc = iTP.next();
            // The passage number is one-based, so route entry passaggio - 1 is the stop this
            // passage refers to.
            percorso = interfacciaOrario.getTreni().getPercorso(tpc.getIDTreno());
            //si prende l'id della localita di questo passaggio
            int idLoc = percorso.get(tpc.getPassaggio() - 1).idLocalita;
            //conta quante volte compare fino a questo passaggio
            int ricorrenza = 0;
            // Example: a route A, B, A whose entries carry passaggio 1, 2, 3, with a passage of 3,
            // finds A at index 2 and counts the A entries with passaggio up to 3. That appends 2,
            // which tells a second call at A apart from the first.
            for (DatiPercorsoLocalita dpl : percorso) {
                if (dpl.idLocalita == idLoc && dpl.passaggio <= tpc.getPassaggio()) {
                    ricorrenza++;
                }
            }
            // Only the count is appended, not the train number, one count per arriving passage.
            sb.append(ricorrenza);
            if (iTP.hasNext()) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * @return i numeri dei treni in partenza.
     */
    String getNumeriTreniPartenza() {
        StringBuilder sb = new StringBuilder();
        Iterator<TrenoPassaggioCorrispondenza> iTP = idTreniPartenza.iterator();
        while (iTP.hasNext()) {
            TrenoPassaggioCorrispondenza tp = iTP.next();
            // Departures ask for the number at the passage itself, whereas arrivals use passage
            // minus one.
            String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(tp.getIDTreno(), tp.getPassaggio());
            // Null numbers are skipped here too, so entries may not line up with idTreniPartenza.
            if (numeroTreno != null) {
                sb.append(numeroTreno);
                if (iTP.hasNext()) {
                    sb.append(",");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Restituisce la stringa con i corrispettivi passaggi oltre al numero di treno in partenza
     *
     * @return
     */
    String getPassaggiTreniPartenza() {
        LinkedList<DatiPercorsoLocalita> percorso;
        StringBuilder sb = new StringBuilder();
        Iterator<TrenoPassaggioCorrispondenza> iTP = idTreniPartenza.iterator();
        while (iTP.hasNext()) {
            TrenoPassaggioCorrispondenza tpc = iTP.next();
            percorso = interfacciaOrario.getTreni().getPercorso(tpc.getIDTreno());
            //si prende l'id della localita di questo passaggio
            int idLoc = percorso.get(tpc.getPassaggio() - 1).idLocalita;
            //conta quante volte compare fino a questo passaggio
            int ricorrenza = 0;
            // Same occurrence count as getPassaggiTreniArrivo, applied to the departing passages.
            for (DatiPercorsoLocalita dpl : percorso) {
                if (dpl.idLocalita == idLoc && dpl.passaggio <= tpc.getPassaggio()) {
                    ricorrenza++;
                }
            }
            sb.append(ricorrenza);
            if (iTP.hasNext()) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Ore di arrivo dei treni in arrivo, convertite dai minuti in stringa
     *
     * @return
     */
    String getArrivi() {
        StringBuilder sb = new StringBuilder();
        Iterator<TrenoPassaggioCorrispondenza> iTP = idTreniArrivo.iterator();
        while (iTP.hasNext()) {
            TrenoPassaggioCorrispondenza tp = iTP.next();
            // Reads this passage's own route entry, so the time shown is the arrival at this
            // platform; a missing time prints "-", keeping one entry per train.
            DatiPercorsoLocalita dpl = interfacciaOrario.getTreni().getPercorso(tp.getIDTreno()).get(tp.getPassaggio()-1);
            sb.append(dpl.oraArrivo == null ? "-" : oraParser.format(dpl.oraArrivo));
            if (iTP.hasNext()) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Ore di partenza dei treni in partenza, convertite dai minuti in stringa
     *
     * @return
     */
    String getPartenze() {
        StringBuilder sb = new StringBuilder();
        Iterator<TrenoPassaggioCorrispondenza> iTP = idTreniPartenza.iterator();
        while (iTP.hasNext()) {
            TrenoPassaggioCorrispondenza tp = iTP.next();
            // Reads this passage's own route entry, so the time shown is the departure from this
            // platform; a missing time prints "-".
            DatiPercorsoLocalita dpl = interfacciaOrario.getTreni().getPercorso(tp.getIDTreno()).get(tp.getPassaggio()-1);
            sb.append(dpl.oraPartenza == null ? "-" : oraParser.format(dpl.oraPartenza));
            if (iTP.hasNext()) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     *
     * @return Descrizione localita di partenza del treno o dei treni corrispondenti di arrivo
     */
    public String getDescrLocalitaOrigine() {
        StringBuilder sb = new StringBuilder();
        Iterator<TrenoPassaggioCorrispondenza> iTP = idTreniArrivo.iterator();
        while (iTP.hasNext()) {
            TrenoPassaggioCorrispondenza tp = iTP.next();
            // The origin is the first route entry; an empty route prints "-", so each arriving
            // train still adds exactly one entry.
            LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(tp.getIDTreno());
            if (percorso.isEmpty()) {
                sb.append("-");
            } else {
                // The name is resolved from the location ID and the ID of the code type.
                sb.append(interfacciaOrario.getInfrastruttura().getNomeLocalita(percorso.getFirst().idLocalita, tipoCodice.getID()));
            }
            if (iTP.hasNext()) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Same as getDescrLocalitaOrigine but over the departing passages: the first route location of
     * each departing train, "-" for an empty route.
     */
    public String getDescrLocalitaOrigineTreniCorrispondenti() {
        StringBuilder sb = new StringBuilder();
        Iterator<TrenoPassaggioCorrispondenza> iTP = idTreniPartenza.iterator();
        while (iTP.hasNext()) {
            TrenoPassaggioCorrispondenza tp = iTP.next();
            LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(tp.getIDTreno());
            if (percorso.isEmpty()) {
                sb.append("-");
            } else {
                sb.append(interfacciaOrario.getInfrastruttura().getNomeLocalita(percorso.getFirst().idLocalita, tipoCodice.getID()));
            }
            if (iTP.hasNext()) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * @return Ore di partenza dall'origine dei treni in arrivo
     */
    public String getOrePartenza() {
        // Reads the first route entry, so the time is the departure from the origin, not from this
        // platform; "-" when the route is empty or the time is null.
        StringBuilder sb = new StringBuilder();
        Iterator<TrenoPassaggioCorrispondenza> iTP = idTreniArrivo.iterator();
        while (iTP.hasNext()) {
            TrenoPassaggioCorrispondenza tp = iTP.next();
            LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(tp.getIDTreno());
            if (percorso.isEmpty()) {
                sb.append("-");
            } else {
                sb.append(percorso.getFirst().oraPartenza == null ? "-" : oraParser.format(percorso.getFirst().oraPartenza));
            }
            if (iTP.hasNext()) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Departing-train counterpart of getOrePartenza: the origin departure time of each departing
     * train, with "-" for an empty route or a missing time.
     */
    public String getOrePartenzaTreniCorrispondenti() {
        StringBuilder sb = new StringBuilder();
        Iterator<TrenoPassaggioCorrispondenza> iTP = idTreniPartenza.iterator();
        while (iTP.hasNext()) {
            TrenoPassaggioCorrispondenza tp = iTP.next();
            LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(tp.getIDTreno());
            if (percorso.isEmpty()) {
                sb.append("-");
            } else {
                sb.append(percorso.getFirst().oraPartenza == null ? "-" : oraParser.format(percorso.getFirst().oraPartenza));
            }
            if (iTP.hasNext()) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Last route location of each arriving train, that is its destination; "-" for an empty route.
     */
    public String getDescrLocalitaDestinazione() {
        LinkedList<DatiPercorsoLocalita> percorso;
        StringBuilder sb = new StringBuilder();
        Iterator<TrenoPassaggioCorrispondenza> iTP = idTreniArrivo.iterator();
        while (iTP.hasNext()) {
            TrenoPassaggioCorrispondenza tp = iTP.next();
            percorso = interfacciaOrario.getTreni().getPercorso(tp.getIDTreno());
            if (percorso.isEmpty()) {
                sb.append("-");
            } else {
                sb.append(interfacciaOrario.getInfrastruttura().getNomeLocalita(percorso.getLast().idLocalita, tipoCodice.getID()));
            }
            if (iTP.hasNext()) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Destination of each departing train, built from the last route entry in the same way.
     */
    public String getDescrLocalitaDestinazioneTreniCorrispondenti() {
        LinkedList<DatiPercorsoLocalita> percorso;
        StringBuilder sb = new StringBuilder();
        Iterator<TrenoPassaggioCorrispondenza> iTP = idTreniPartenza.iterator();
        while (iTP.hasNext()) {
            TrenoPassaggioCorrispondenza tp = iTP.next();
            percorso = interfacciaOrario.getTreni().getPercorso(tp.getIDTreno());
            if (percorso.isEmpty()) {
                sb.append("-");
            } else {
                sb.append(interfacciaOrario.getInfrastruttura().getNomeLocalita(percorso.getLast().idLocalita, tipoCodice.getID()));
            }
            if (iTP.hasNext()) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * @return Ore di arrivo a destinazione dei treni in arrivo
     */
    public String getOreArrivo() {
        StringBuilder sb = new StringBuilder();
        Iterator<TrenoPassaggioCorrispondenza> iTP = idTreniArrivo.iterator();
        while (iTP.hasNext()) {
            TrenoPassaggioCorrispondenza tp = iTP.next();
            LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(tp.getIDTreno());
            if (percorso.isEmpty()) {
                sb.append("-");
            } else {
                // Arrival time at the last route entry, not at this platform; "-" when absent.
                sb.append(percorso.getLast().oraArrivo == null ? "-" : oraParser.format(percorso.getLast().oraArrivo));
            }
            if (iTP.hasNext()) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * @return Ore di arrivo a destinazione dei treni corrispondenti di partenza
     */
    public String getOreArrivoTreniCorrispondenti() {
        StringBuilder sb = new StringBuilder();
        Iterator<TrenoPassaggioCorrispondenza> iTP = idTreniPartenza.iterator();
        while (iTP.hasNext()) {
            TrenoPassaggioCorrispondenza tp = iTP.next();
            LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(tp.getIDTreno());
            if (percorso.isEmpty()) {
                sb.append("-");
            } else {
                // Same rule for departing trains: arrival at their final stop, or "-".
                sb.append(percorso.getLast().oraArrivo == null ? "-" : oraParser.format(percorso.getLast().oraArrivo));
            }
            if (iTP.hasNext()) {
                sb.append(",");
            }
        }
        return sb.toString();
    }
}
