/*
 * Table model of track assignments at one station, where each row pairs arriving trains, a track
 * and departing trains. usaDati picks the station, code type, day and collections, then loads the
 * trains, their route data at the station, the station's tracks and its connection groups from the
 * timetable interface and rebuilds the rows. selezionaTipoCodice sets the filter flag and rebuilds
 * from the data already loaded. refreshVectors builds one row per connection group that touches a
 * loaded train and one row per route entry of a train with no group; righe holds all rows, while
 * righeNoTransito leaves out pass-through rows. getValueAt reads one list or the other according
 * to soloAttestamenti, and one empty row always follows.
 */
package com.cymelia.base;

import com.cymelia.base.oraParser.StandardOraParser;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TrenoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.table.AbstractTableModel;

class PiazzamentiTableModel extends AbstractTableModel {
    //Righe di tutti i piazzamenti, quelli calcolati, e quelli di transito

    public final LinkedList<RigaTabellaPiazzamenti> righe;
    //Righe solo dei piazzamenti calcolati
    public final LinkedList<RigaTabellaPiazzamenti> righeNoTransito;
    //Mappa treno piazzamento associa ad un treno un indice della lista delle righe
    public Map<TrenoPassaggio, Integer> mapTrenoPiazzamento;
    /**
     * Code type handed to every row built by calcolaRiga.
     */
    private IDatiTipoCodice tipoCodice;
    /**
     * When true, the table shows righeNoTransito instead of righe.
     */
    public boolean soloAttestamenti;
    private ResourceBundle testi;
    private IDatiLocalita localita;
    /**
     * Loaded by usaDati and read by refreshVectors; selezionaTipoCodice reuses them without
     * reloading.
     */
    private Set<IDTreno> setTreni;
    private Set<DatiPercorsoLocalita> setDatiPercorsoLocalitaCorrente;
    private Map<Integer, DatiBinario> mapDatiBinariLocalitaCorrente;
    private Set<DatiTrenoCorrispondente> setCorrispondenze;
    private InterfacciaOrario interfacciaOrario;
    private StandardOraParser oraParser = new StandardOraParser();

    /**
     * The station starts null and no rows are built, so the table has just its empty trailing row
     * until usaDati runs.
     */
    public PiazzamentiTableModel(ResourceBundle testi, InterfacciaOrario interfacciaOrario) {
        righe = new LinkedList<>();
        righeNoTransito = new LinkedList<>();
        mapTrenoPiazzamento = new HashMap<>();
        this.testi = testi;
        this.interfacciaOrario = interfacciaOrario;
    }

    public void usaDati(IDatiLocalita localita,
                        IDatiTipoCodice tipoCodice, Integer giornata, Set<Integer> collezioniSelezionate) {
        this.localita = localita;
        this.tipoCodice = tipoCodice;
        // With no station to show (a scenario without stations) the table stays empty.
        if (localita == null) {
            // Unlike refreshVectors, this path also clears mapTrenoPiazzamento.
            righe.clear();
            righeNoTransito.clear();
            mapTrenoPiazzamento.clear();
            fireTableDataChanged();
            return;
        }
        // Chooses which collections to read trains from: null means every active collection, an
        // empty set means every collection, and any other set is used as given. In the first two
        // cases a null entry is added as well.
        Set<Integer> sc = new HashSet<>();
        if (collezioniSelezionate == null) {
            for (DatiCollezione dc : interfacciaOrario.getRotabili().mapCollezioni().values()) {
                if (dc.attivo) {
                    sc.add(dc.idCollezione);
                }
            }
            sc.add(null);

        } else if (collezioniSelezionate.isEmpty()) {
            sc.addAll(interfacciaOrario.getRotabili().mapCollezioni().keySet());
            sc.add(null);
        } else {
            // Uses the caller's set itself rather than a copy.
            sc = collezioniSelezionate;
        }
        setTreni = interfacciaOrario.getViste().leggiDatiTrenoDaLocalita(localita.getID(), sc);
        if (giornata != null) {
            // Keeps only the trains listed for that day; a null day keeps every train.
            setTreni.retainAll(interfacciaOrario.getViste().elencaTreniGiorno(giornata));
        }
        setDatiPercorsoLocalitaCorrente = interfacciaOrario.getViste().leggiDatiPercorsoDaLocalita(setTreni, localita.getID());
        mapDatiBinariLocalitaCorrente = interfacciaOrario.getInfrastruttura().getBinariStazione(localita.getID());
        setCorrispondenze = interfacciaOrario.getManovre().getGiroTreniLoc(localita.getID());
        // Rows are rebuilt before the change event so that listeners read the new rows.
        refreshVectors();
        fireTableDataChanged();
    }

    public void selezionaTipoCodice(IDatiTipoCodice tipoCodice, boolean soloAttestamenti) {
        this.soloAttestamenti = soloAttestamenti;
        refreshVectors();
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        // One row more than the list in use, for the trailing empty row.
        return 1 + (soloAttestamenti ? righeNoTransito.size() : righe.size());
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public Object getValueAt(int row, int col) {
        if (soloAttestamenti) {
            // Rows past the end of the list, including the trailing one, fall through to empty
            // text.
            if (col == 0 && row < righeNoTransito.size()) {
                return righeNoTransito.get(row).getNumeriTreniArrivo();
            }
            if (col == 1 && row < righeNoTransito.size()) {
                return righeNoTransito.get(row).getNumeroBinario();
            }
            if (col == 2 && row < righeNoTransito.size()) {
                return righeNoTransito.get(row).getNumeriTreniPartenza();
            }
        } else {
            if (col == 0 && row < righe.size()) {
                return righe.get(row).getNumeriTreniArrivo();
            }
            if (col == 1 && row < righe.size()) {
                return righe.get(row).getNumeroBinario();
            }
            if (col == 2 && row < righe.size()) {
                return righe.get(row).getNumeriTreniPartenza();
            }
        }
        return "";
    }

    @Override
    public String getColumnName(int column
    ) {
        switch (column) {
            case 0:
                return testi.getString("TabellaPiazzamenti.treno");
            case 1:
                return testi.getString("TabellaPiazzamenti.piazzamento");
            case 2:
                return testi.getString("TabellaPiazzamenti.trenoCorrispondente");
        }
        // Any other column gets an empty header.
        return "";
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // The table is read-only.
        return false;
    }

    private void refreshVectors() {
        righe.clear();
        righeNoTransito.clear();
        // Without a station both lists stay empty after the clear above.
        if (localita == null) {
            return;
        }
        Set<IDTreno> setTreniDP = new HashSet<>();
        Set<IDTreno> setTreniConCorrispondenza = new HashSet<>();
        Set<IDTreno> setTreniSenzaCorrispondenza = new HashSet<>();
        //Mette in ordinamento solo i treni che ho effettivamente selezionato
        Map<IDTreno, Integer> mapTreniOrdinamento = new HashMap<>();
        if (mapDatiBinariLocalitaCorrente == null) {
            mapDatiBinariLocalitaCorrente = new HashMap<>();
        }
        // Without route data no rows are built.
        if (setDatiPercorsoLocalitaCorrente == null) {
            return;
        }
        Map<IDTreno, Set<DatiTrenoCorrispondente>> corrispondenzeIngresso = new HashMap<>();
        Map<IDTreno, Set<DatiTrenoCorrispondente>> corrispondenzeUscita = new HashMap<>();
//corrispondenzeIngresso è una mappa ( idTreno , set di corrispondenze ) in cui, per ogni idTreno, abbiamo i giri i cui treni sono in arrivo. 
        for (DatiTrenoCorrispondente dtc : setCorrispondenze) {
            for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
                if (!corrispondenzeIngresso.containsKey(tp.getIDTreno())) {
                    corrispondenzeIngresso.put(tp.getIDTreno(), new HashSet<>());
                }
                corrispondenzeIngresso.get(tp.getIDTreno()).add(dtc);
            }
            for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
                if (!corrispondenzeUscita.containsKey(tp.getIDTreno())) {
                    corrispondenzeUscita.put(tp.getIDTreno(), new HashSet<>());
                }
                corrispondenzeUscita.get(tp.getIDTreno()).add(dtc);
            }
        }
        // Collects the trains that have route data here and maps each one to its getIDTreno()
        // value, which later serves as the grouping key.
        for (DatiPercorsoLocalita dp : setDatiPercorsoLocalitaCorrente) {
            setTreniDP.add(dp.idTreno);
            mapTreniOrdinamento.put(dp.idTreno, dp.idTreno.getIDTreno());
        }
        // Drops index entries for trains without route data at the station, so a group made only
        // of such trains produces no row.
        corrispondenzeIngresso.keySet().retainAll(setTreniDP);
        corrispondenzeUscita.keySet().retainAll(setTreniDP);
        setTreniConCorrispondenza.addAll(corrispondenzeIngresso.keySet());
        setTreniConCorrispondenza.addAll(corrispondenzeUscita.keySet());
        // Trains with no group are taken from all loaded trains, setTreni, and not only from those
        // with route data.
        setTreniSenzaCorrispondenza = new HashSet<>(setTreni);
        setTreniSenzaCorrispondenza.removeAll(setTreniConCorrispondenza);
        //Set delle corrispondenze senza indici ( quindi le singole corrispondenze, non più i gruppi )
        Set<DatiTrenoCorrispondente> setCorrispondenzeFiltrate = new HashSet<>();
        // Merging into one set makes each group yield a single row even when it is reached from
        // several trains. For example, a group with arrival A and departure B is indexed under A
        // and under B but becomes one row.
        for (Set<DatiTrenoCorrispondente> s : corrispondenzeIngresso.values()) {
            setCorrispondenzeFiltrate.addAll(s);
        }
        for (Set<DatiTrenoCorrispondente> s : corrispondenzeUscita.values()) {
            setCorrispondenzeFiltrate.addAll(s);
        }
        // Group rows go into both lists; they are never marked as pass-through.
        for (DatiTrenoCorrispondente dtc : setCorrispondenzeFiltrate) {
            RigaTabellaPiazzamenti riga = calcolaRiga(dtc, interfacciaOrario, tipoCodice);
            righe.add(riga);
            righeNoTransito.add(riga);
        }
        for (DatiPercorsoLocalita dp : setDatiPercorsoLocalitaCorrente) {
            // Route entries of trains already shown through a group are skipped.
            if (!setTreniSenzaCorrispondenza.contains(dp.idTreno)) {
                continue;
            }
            RigaTabellaPiazzamenti riga = calcolaRiga(dp, interfacciaOrario, tipoCodice);
            righe.add(riga);
            // Pass-through rows appear only when soloAttestamenti is false.
            if (!riga.isTransito) {
                righeNoTransito.add(riga);
            }
        }
        TreeMap<Integer, LinkedList<RigaTabellaPiazzamenti>> mapPassaggioRighe = new TreeMap<>();
        Iterator<RigaTabellaPiazzamenti> iDRTP = righe.iterator();
        while (iDRTP.hasNext()) {
            RigaTabellaPiazzamenti riga = iDRTP.next();
            // Rows with neither arriving nor departing trains are removed, from righe only.
            if (riga.idTreniArrivo.isEmpty() && riga.idTreniPartenza.isEmpty()) {
                iDRTP.remove();
                continue;
            }
            // The key train is the first arriving one, or else the first departing one.
            TrenoPassaggioCorrispondenza tp = riga.idTreniArrivo.isEmpty()
                    ? (riga.idTreniPartenza.getFirst())
                    : riga.idTreniArrivo.getFirst();
            // Rows are grouped in ascending order of that train's getIDTreno() value; rows whose
            // train has no route data are left out of the grouping.
            if (tp != null && mapTreniOrdinamento.containsKey(tp.getIDTreno())) {
                int orario = mapTreniOrdinamento.get(tp.getIDTreno());
                if (!mapPassaggioRighe.containsKey(orario)) {
                    mapPassaggioRighe.put(orario, new LinkedList<RigaTabellaPiazzamenti>());
                }
                mapPassaggioRighe.get(orario).add(riga);
            }
        }
    }

    /**
     * Builds a row for a connection group. It adds every arriving and departing train and collects
     * each one's computed track. The track is set only when exactly one distinct track remains:
     * arrival on 3 and departure on 3 gives track 3, while arrival on 3 and departure on 4 gives
     * no track.
     */
    static RigaTabellaPiazzamenti calcolaRiga(DatiTrenoCorrispondente dtc,
                                              InterfacciaOrario interfacciaOrario, IDatiTipoCodice tipoCodice) {
        RigaTabellaPiazzamenti riga = new RigaTabellaPiazzamenti(interfacciaOrario, tipoCodice);
        HashSet<Integer> binari = new HashSet<>();
        for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
            riga.addTrenoArrivo(tp);
            binari.add(interfacciaOrario.getTreni().getIdBinarioPiazzamentoCalcolato(
                    tp.getIDTreno(), tp.getPassaggio()));
        }
        for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
            riga.addTrenoPartenza(tp);
            binari.add(interfacciaOrario.getTreni().getIdBinarioPiazzamentoCalcolato(
                    tp.getIDTreno(), tp.getPassaggio()));
        }
        TrenoPassaggioCorrispondenza tp = riga.idTreniArrivo.isEmpty()
                ? (riga.idTreniPartenza.isEmpty() ? null : riga.idTreniPartenza.getFirst())
                : riga.idTreniArrivo.getFirst();
        // Trains with no computed track are ignored, so they do not stop the others from agreeing
        // on a track.
        binari.remove(null);
        if (tp != null && binari.size() == 1) {
            int idBinario = binari.iterator().next();
            // Looks the track up among the tracks of the group's own station.
            riga.binario = interfacciaOrario.getInfrastruttura().getBinariStazione(dtc.idLocalita).get(idBinario);
        } else {
            riga.binario = null;
        }
        return riga;
    }

    /**
     * Builds a row for one train's route entry. An explicitly stored track takes priority over the
     * computed one. A departure fills only the departing side and an arrival only the arriving
     * side; any other kind of passage puts the same train on both sides and marks the row as
     * pass-through.
     */
    static RigaTabellaPiazzamenti calcolaRiga(DatiPercorsoLocalita dpl,
                                              InterfacciaOrario interfacciaOrario, IDatiTipoCodice tipoCodice) {
        RigaTabellaPiazzamenti riga = new RigaTabellaPiazzamenti(interfacciaOrario, tipoCodice);
        Integer idBinario = dpl.idBinarioPiazzamento == null
                ? interfacciaOrario.getTreni().getIdBinarioPiazzamentoCalcolato(dpl.idTreno, dpl.passaggio)
                : dpl.idBinarioPiazzamento;
        // When no track is known, the row's binario is left unset.
        if (idBinario != null) {
            riga.binario = interfacciaOrario.getInfrastruttura().getBinariStazione(dpl.idLocalita).get(idBinario);
        }
        if (dpl.tipoPassaggio.isPartenza()) {
            riga.addTrenoPartenza(new TrenoPassaggioCorrispondenza(dpl.idTreno, dpl.passaggio,
                    TrenoPassaggioCorrispondenza.Stato.IN_PARTENZA, false));
        } else if (dpl.tipoPassaggio.isArrivo()) {
            riga.addTrenoArrivo(new TrenoPassaggioCorrispondenza(dpl.idTreno, dpl.passaggio,
                    TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO, false));
        } else {
            riga.addTrenoArrivo(new TrenoPassaggioCorrispondenza(dpl.idTreno, dpl.passaggio,
                    TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO, false));
            riga.addTrenoPartenza(new TrenoPassaggioCorrispondenza(dpl.idTreno, dpl.passaggio,
                    TrenoPassaggioCorrispondenza.Stato.IN_PARTENZA, false));
            riga.isTransito = true;
        }
        return riga;
    }
}
