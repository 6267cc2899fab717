package com.cymelia.strutture;

import com.cymelia.base.periodicita.IDatiPeriodicitaCodice;
import com.cymelia.base.periodicita.IDatiPeriodicitaServizio;
import com.cymelia.base.periodicita.IDatiPeriodicitaSpeciale;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.helper.CalcolatorePeriodicita;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Dati su una periodicità. Sono utilizzati per tramite dell'interfaccia IDatiPeriodicitaServizio
 * per la modifica dei dati di un servizio.
 */
public class DatiPeriodicitaServizio implements IDatiPeriodicitaServizio {

    private boolean nuovo;
    private InterfacciaOrarioImpl io;  // può essere null

    public int idServizio;
    public String nomeBreve;
    public String descrizione;
    public Integer daGiorno;
    public Integer aGiorno;
    public LinkedList<DatiPeriodicitaCodice> periodicitaCodici;
    public LinkedList<DatiPeriodicitaSpeciale> periodicitaSpeciali;
    private boolean[] bitmask = null;

    /**
     * Crea una nuova periodicitÓ.
     *
     * @param nuovo true se questa periodicitÓ non esiste giÓ, false se
     * modifica una periodicitÓ giÓ esistente
     * @param io l'interfaccia orario (può essere null)
     */
    public DatiPeriodicitaServizio(boolean nuovo, InterfacciaOrarioImpl io) {
        this.periodicitaCodici = new LinkedList<>();
        this.periodicitaSpeciali = new LinkedList<>();
        // A null io is allowed here, but setNomeBreve, setDescrizione, setDaGiorno and setAGiorno
        // dereference it without a check, so those setters need a non-null io.
        this.io = io;
        this.nuovo = nuovo;
    }

    /**
     * Crea dei dati temporanei su un servizio, prendendo i dati da quello passato.
     *
     * @param o la periodicitÓ da prendere
     * @param io l'interfaccia orario della copia (può essere null)
     */
    public DatiPeriodicitaServizio(IDatiPeriodicitaServizio o, InterfacciaOrarioImpl io) {
        // The undo snapshot passes its io, because the copy becomes the live periodicity again on
        // undo; with a null io list edits on the copy skip backup, undo grouping and change
        // tracking.
        this.io = io;
        this.idServizio = o.getId();
        this.nomeBreve = o.getNomeBreve();
        this.descrizione = o.getDescrizione();
        this.daGiorno = o.getDaGiorno();
        this.aGiorno = o.getAGiorno();
        this.periodicitaCodici = new LinkedList<>();
        // Each child is rebuilt with this object as its owner, so children of the copy point to
        // the copy, not to the source.
        for (IDatiPeriodicitaCodice dpc: o.getPeriodicitaCodici()) {
            this.periodicitaCodici.add(new DatiPeriodicitaCodice(this, dpc));
        }
        this.periodicitaSpeciali = new LinkedList<>();
        for (IDatiPeriodicitaSpeciale dps: o.getPeriodicitaSpeciale()) {
            this.periodicitaSpeciali.add(new DatiPeriodicitaSpeciale(this, dps));
        }
        // The bitmask is not copied; it is recomputed on demand, and stays null without an io.
        this.nuovo = o.isNuovo();
    }

    /**
     * @return l'ID di questa periodicitÓ
     */
    @Override
    public int getId() {
        return this.idServizio;
    }

    /**
     * @return il nome completo della periodicità: descrizione e nome breve separati da " - "
     */
    @Override
    public String getNomeCompleto() {
        return this.descrizione + " - " + this.nomeBreve;
    }

    /**
     * La lettera che identifica questa periodicitÓ.
     * @return il nome breve di questa periodicitÓ
     */
    @Override
    public String getNomeBreve() {
        return this.nomeBreve;
    }

    /**
     * Imposta la lettera che identifica la periodicità. Una lettera già adottata da un'altra
     * periodicità comporta il fallimento.
     * @param s l'identificativo della periodicità. L'operazione fallisce se null
     * o se un'altra periodicità ha come nome breve lo stesso.
     * @return true se lettera impostata, false se no
     */
    @Override
    public boolean setNomeBreve(String s) {
        if (s == null)
            return false;
        // Assumes nomeBreve is already non-null; a null current value throws NullPointerException
        // here.
        if (this.nomeBreve.equals(s))
            return true;

        // Uniqueness is checked against every other periodicity in io, skipping the one with the
        // same id, so renaming to the current name of itself never fails.
        for (DatiPeriodicitaServizio dps2: this.io.mapPeriodicitaServizi.values()) {
            if (dps2.idServizio != this.idServizio && dps2.nomeBreve.equals(s)) {
                return false;
            }
        }

        // Opens a group of actions only if none is open, so a call inside an outer group joins it
        // and leaves the commit to the caller.
        boolean azioneIniziata = this.io.azioniManager.isGruppoAzioniAperto();
        if (!azioneIniziata)
            this.io.azioniManager.iniziaGruppoAzioni();

        // The backup is taken before the field changes, so undo restores the old value.
        this.io.azioniManager.backupPeriodicita(this.idServizio);
        this.nomeBreve = s;

        this.io.periodicitaModificate.add(this.idServizio);

        if (!azioneIniziata)
            this.io.azioniManager.commitGruppoAzioni();

        return true;
    }

    /**
     * @return descrizione della periodicitÓ
     */
    @Override
    public String getDescrizione() {
        return this.descrizione;
    }

    /**
     * Imposta la descrizione della periodicità.
     * @param s la descrizione della periodicità. L'operazione fallisce se null o se già usata
     * da un'altra periodicità
     * @return se andata a buon fine
     */
    @Override
    public boolean setDescrizione(String s) {
        if (s == null)
            return false;
        if (this.descrizione.equals(s))
            return true;

        for (DatiPeriodicitaServizio dps2: this.io.mapPeriodicitaServizi.values()) {
            if (dps2.idServizio != this.idServizio && dps2.descrizione.equals(s)) {
                return false;
            }
        }

        boolean azioneIniziata = this.io.azioniManager.isGruppoAzioniAperto();
        if (!azioneIniziata)
            this.io.azioniManager.iniziaGruppoAzioni();

        this.io.azioniManager.backupPeriodicita(this.idServizio);
        this.descrizione = s;

        this.io.periodicitaModificate.add(this.idServizio);

        if (!azioneIniziata)
            this.io.azioniManager.commitGruppoAzioni();

        return true;
    }

    /**
     *
     * @return la data a cui inizia la validitÓ
     */
    @Override
    public Integer getDaGiorno() {
        return this.daGiorno;
    }

    /**
     * Imposta la data da cui la periodicità è valida
     *
     * @param giornata data da cui inizia la validità. Se null azzera sia l'inizio sia la fine;
     * se fuori dallo scenario l'operazione fallisce
     * @return se l'operazione va a buon fine
     */
    @Override
    public boolean setDaGiorno(Integer giornata) {
        if (giornata != null) {
            if (giornata < 0 || giornata >= this.io.getDatiScenario().durata)
                return false;
        }

        // Same value, including both null, succeeds without opening a group or marking the
        // periodicity modified.
        if (Objects.equals(giornata, this.daGiorno))
            return true;

        boolean azioneIniziata = this.io.azioniManager.isGruppoAzioniAperto();
        if (!azioneIniziata)
            this.io.azioniManager.iniziaGruppoAzioni();

        this.io.azioniManager.backupPeriodicita(this.idServizio);

        if (giornata == null) {
            this.daGiorno = null;
            this.aGiorno = null;
        } else {
            this.daGiorno = giornata;
            // Keeps daGiorno <= aGiorno by pulling the end forward: with aGiorno 5, setDaGiorno(8)
            // gives 8..8.
            if (this.aGiorno != null && giornata > this.aGiorno) {
                this.aGiorno = giornata;
            }
        }
        // The active days depend on the range, so the cached bitmask is dropped and recomputed on
        // the next getBitmask.
        this.bitmask = null;

        this.io.periodicitaModificate.add(this.idServizio);

        if (!azioneIniziata)
            this.io.azioniManager.commitGruppoAzioni();

        return true;
    }

    /**
     * @return la data a cui la periodicità cessa la validità, null se non impostata
     */
    @Override
    public Integer getAGiorno() {
        return this.aGiorno;
    }

    /**
     * Imposta la data a cui la periodicità termina la sua validità. Date fuori dallo scenario
     * fanno fallire l'operazione.
     *
     * @param giornata la data a cui termina la validità, estremi inclusi. Se null azzera sia
     * l'inizio sia la fine
     * @return se l'operazione è riuscita
     */
    @Override
    public boolean setAGiorno(Integer giornata) {
        if (giornata != null) {
            if (giornata < 0 || giornata >= this.io.getDatiScenario().durata)
                return false;
        }

        if (Objects.equals(giornata, this.aGiorno))
            return true;

        boolean azioneIniziata = this.io.azioniManager.isGruppoAzioniAperto();
        if (!azioneIniziata)
            this.io.azioniManager.iniziaGruppoAzioni();

        this.io.azioniManager.backupPeriodicita(this.idServizio);

        if (giornata == null) {
            this.daGiorno = null;
            this.aGiorno = null;
        } else {
            this.aGiorno = giornata;
            // Mirror of setDaGiorno: with daGiorno 5, setAGiorno(3) gives 3..3.
            if (this.daGiorno != null && giornata < this.daGiorno) {
                this.daGiorno = giornata;
            }
        }
        this.bitmask = null;

        this.io.periodicitaModificate.add(this.idServizio);

        if (!azioneIniziata)
            this.io.azioniManager.commitGruppoAzioni();

        return true;
    }

    /**
     * Confronta due periodicità tramite ID, nome breve, descrizione e periodicità codice e speciali
     *
     * @param other la periodicità con cui confrontare
     * @return true se sono uguali false se no
     */
    public boolean equals(DatiPeriodicitaServizio other) {
        if (this.idServizio != other.idServizio)
            return false;
        if (!this.nomeBreve.equals(other.nomeBreve))
            return false;
        if (!this.descrizione.equals(other.descrizione))
            return false;
        if (!this.periodicitaCodici.equals(other.periodicitaCodici))
            return false;
        if (!this.periodicitaSpeciali.equals(other.periodicitaSpeciali))
            return false;
        return true;
    }

    /**
     * @return l'elenco delle periodicitÓ in formato codice. Ť un elenco non modificabile
     */
    @Override
    public List<IDatiPeriodicitaCodice> getPeriodicitaCodici() {
        return Collections.unmodifiableList(this.periodicitaCodici);
    }

    /**
     * @return l'elenco delle periodicitÓ in formato speciale (date). Ť un elenco non modificabile.
     */
    @Override
    public List<IDatiPeriodicitaSpeciale> getPeriodicitaSpeciale() {
        return Collections.unmodifiableList(this.periodicitaSpeciali);
    }

    /**
     * Aggiunge o sostituisce una periodicità in formato codice. Due periodicità non possono
     * avere lo stesso offset. Se si prova ad inserirne una con lo stesso offset di una già presente
     * sostituisce la precedente. La prima inserita deve avere offset null.
     *
     * @param periodicitaCodice la periodicità da aggiungere o sostituire
     * @return true se l'operazione riesce, false se no
     */
    @Override
    public boolean addPeriodicitaCodici(IDatiPeriodicitaCodice periodicitaCodice) {
        // The new element's offset goes in first, so any existing element with the same offset
        // fails the add and becomes the one to replace.
        HashSet<Integer> offsets = new HashSet<>();
        offsets.add(periodicitaCodice.getOffsetPeriodicita());
        IDatiPeriodicitaCodice periodicitaCodiceDaSostituire = null;
        for (IDatiPeriodicitaCodice dpc: this.periodicitaCodici) {
            boolean inserito = offsets.add(dpc.getOffsetPeriodicita());
            if (!inserito)
                periodicitaCodiceDaSostituire = dpc;
        }

        boolean azioneIniziata = false;
        if (periodicitaCodiceDaSostituire == null) {
            // The first element of an empty list must have a null offset; otherwise nothing is
            // changed and false is returned.
            if (this.periodicitaCodici.isEmpty() && periodicitaCodice.getOffsetPeriodicita() != null)
                return false;
            if (this.io != null) {
                azioneIniziata = this.io.azioniManager.isGruppoAzioniAperto();
                if (!azioneIniziata)
                    this.io.azioniManager.iniziaGruppoAzioni();
                this.io.azioniManager.backupPeriodicita(this.idServizio);
            }
            this.periodicitaCodici.add(new DatiPeriodicitaCodice(this, periodicitaCodice));
        } else {
            if (this.io != null) {
                azioneIniziata = this.io.azioniManager.isGruppoAzioniAperto();
                if (!azioneIniziata)
                    this.io.azioniManager.iniziaGruppoAzioni();
                this.io.azioniManager.backupPeriodicita(this.idServizio);
            }
            // indexOf relies on equals of DatiPeriodicitaCodice; the element replaced is the first
            // one equal to the match found.
            int i = this.periodicitaCodici.indexOf(periodicitaCodiceDaSostituire);
            this.periodicitaCodici.set(i, new DatiPeriodicitaCodice(this, periodicitaCodice));
        }
        this.bitmask = null;

        if (this.io != null) {
            this.io.periodicitaModificate.add(this.idServizio);
            if (!azioneIniziata)
                this.io.azioniManager.commitGruppoAzioni();
        }

        return true;
    }

    /**
     * Imposta la periodicità in formato codice, senza conservare i precedenti valori. Fallisce se
     * due elementi hanno lo stesso offset, o se c'è un offset null ma non nel primo elemento.
     *
     * @param periodicitaCodici la nuova periodicità in formato codice
     * @return se l'operazione è riuscita
     */
    @Override
    public boolean setPeriodicitaCodici(List<IDatiPeriodicitaCodice> periodicitaCodici) {
        HashSet<Integer> offsets = new HashSet<>();
        for (IDatiPeriodicitaCodice dpc: periodicitaCodici) {
            // A second null offset also counts as a duplicate, because HashSet holds at most one
            // null.
            boolean inserito = offsets.add(dpc.getOffsetPeriodicita());
            if (!inserito)
                return false;
        }
        // A null offset is accepted only in the first position: [null, 1] passes, [1, null] fails.
        // An empty list passes and clears all elements.
        if (!periodicitaCodici.isEmpty() && offsets.contains(null) && periodicitaCodici.get(0).getOffsetPeriodicita() != null)
            return false;

        boolean azioneIniziata = false;
        if (this.io != null) {
            azioneIniziata = this.io.azioniManager.isGruppoAzioniAperto();
            if (!azioneIniziata)
                this.io.azioniManager.iniziaGruppoAzioni();
            this.io.azioniManager.backupPeriodicita(this.idServizio);
        }

        // Validation is done before the backup and the clear, so a failing list leaves the current
        // elements and the undo history untouched.
        this.periodicitaCodici.clear();
        for (IDatiPeriodicitaCodice dpc: periodicitaCodici) {
            this.periodicitaCodici.add(new DatiPeriodicitaCodice(this, dpc));
        }
        this.bitmask = null;

        if (this.io != null) {
            this.io.periodicitaModificate.add(this.idServizio);
            if (!azioneIniziata)
                this.io.azioniManager.commitGruppoAzioni();
        }

        return true;
    }

    /**
     * Aggiunge una periodicitÓ speciale
     *
     * @param periodicitaSpeciale la periodicitÓ speciale da aggiungere (ignorata la sequenza)
     * @return TRUE se aggiunta con successo FALSE se no
     */
    @Override
    public boolean addPeriodicitaSpeciale(IDatiPeriodicitaSpeciale periodicitaSpeciale) {
        boolean azioneIniziata = false;
        if (this.io != null) {
            azioneIniziata = this.io.azioniManager.isGruppoAzioniAperto();
            if (!azioneIniziata)
                this.io.azioniManager.iniziaGruppoAzioni();
            this.io.azioniManager.backupPeriodicita(this.idServizio);
        }

        // The sequence given by the caller is ignored; the new element gets the next position, so
        // sequences stay 0..n-1 in list order.
        int index = this.periodicitaSpeciali.size();
        this.periodicitaSpeciali.add(new DatiPeriodicitaSpeciale(this, periodicitaSpeciale, index));
        this.bitmask = null;

        if (this.io != null) {
            this.io.periodicitaModificate.add(this.idServizio);
            if (!azioneIniziata)
                this.io.azioniManager.commitGruppoAzioni();
        }

        return true;
    }

    /**
     * Imposta l'elenco delle periodicitÓ date delle periodicitÓ speciali, senza tener conto della
     * precedente impostazione.
     *
     * @param periodicitaSpeciali l'elenco delle periodicitÓ speciali, con le sequenze che verranno
     * ignorate
     * @return se l'operazione Ť andata a buon fine
     */
    @Override
    public boolean setPeriodicitaSpeciale(List<IDatiPeriodicitaSpeciale> periodicitaSpeciali) {
        boolean azioneIniziata = false;
        if (this.io != null) {
            azioneIniziata = this.io.azioniManager.isGruppoAzioniAperto();
            if (!azioneIniziata)
                this.io.azioniManager.iniziaGruppoAzioni();
            this.io.azioniManager.backupPeriodicita(this.idServizio);
        }

        this.periodicitaSpeciali.clear();
        int index = 0;
        for (IDatiPeriodicitaSpeciale dps: periodicitaSpeciali) {
            // Sequences are renumbered from 0 in the order of the given list.
            this.periodicitaSpeciali.add(new DatiPeriodicitaSpeciale(this, dps, index++));
        }
        this.bitmask = null;

        if (this.io != null) {
            this.io.periodicitaModificate.add(this.idServizio);
            // Only this setter also invalidates the periodicity cache in io, with null for both
            // arguments.
            this.io.cache.invalidaCachePeriodicita(null, null);
            if (!azioneIniziata)
                this.io.azioniManager.commitGruppoAzioni();
        }

        return true;
    }

    /**
     * Verifica se la periodicità è nuova
     *
     * @return true se la periodicità è nuova
     */
    @Override
    public boolean isNuovo() {
        return this.nuovo;
    }

    public void setNonNuovo() {
        this.nuovo = false;
    }

    /**
     * Restituisce la bitmask della periodicità, calcolandola se necessario.
     * @return l'array di booleani che dice se il servizio è attivo per ogni giornata dello scenario.
     * null se manca l'interfaccia orario
     */
    @Override
    public boolean[] getBitmask() {
        // Computed lazily and cached until a change or invalidaBitmask sets it back to null;
        // without io it stays null.
        if (bitmask == null && io != null)
            bitmask = CalcolatorePeriodicita.calcolaBitmaskDaServizioInteroPeriodo(
                    this,
                    io.getDatiScenario(),
                    io.mapFestivitaNazionali.values());
        return bitmask;
    }

    public void invalidaBitmask() {
        bitmask = null;
    }
}
