/*
 * Holds the saved settings of a working-timetable view: scenario hash, title, day, code types,
 * chosen corridors, per-station boolean filters, category, collection and train-group filters, and
 * a free settings map. The full constructor records these and also the names of the chosen
 * corridors, categories and collections, so that a later load can remap IDs by name when the data
 * has changed. Custom readObject and writeObject keep the stream format; they store code types
 * only as IDs, and the objects stay null after reading. A loaded object must go through fixData
 * before use: it resolves the code types, remaps the IDs and rebuilds the station filter lists,
 * and it returns a warning for each change.
 */
package com.cymelia.workingTimeTable;

import com.cymelia.base.TrenoBase;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class WTTSaveData implements Serializable {
    /**
     * Fixed UID, so streams written earlier still match this class when read back.
     */
    private static final long serialVersionUID = -259822675490443711L;

    public String hashScenario;
    public String headerTitle;
    public int giornata;
    /**
     * Never written directly; writeObject stores their IDs instead, and fixData turns the IDs back
     * into objects.
     */
    public transient IDatiTipoCodice datiTipoCodice, datiTipoCodiceShortName, datiTipoCodiceLineeBinari;//used in readObject
    /**
     * Holds -1 when the code type was null at write time, or when the stream lacks the field;
     * fixData then falls back to the default code type.
     */
    private int tipoCodice; //used in writeObject
    private int tipoCodiceShortName; //used in writeObject
    private int tipoCodiceLineeBinari; //used in writeObject
    /**
     * Order matters: the position of a corridor in this list is the key of its entry in
     * stationCorridorFilters.
     */
    public List<Integer> idCorridoi;
    /**
     * For each filter name, one flag per row across all chosen corridors in order, with
     * secondary-station rows mixed in at the indexes that are keys of mapStazioniSecondarie.
     */
    public Map<String, List<Boolean>> stationFilters;
    public Set<Integer> filtroCategorie;
    public Set<Integer> filtroCollezioni;
    /**
     * writeObject never puts this field, so a stream written by this class carries null and
     * fixData skips the family conversion; only a stream that holds a set goes through it.
     */
    private Set<Integer> filtroFamiglie;//unused in new versions
    public String trainGroupsFilter;
    public boolean includeSingleTrains;
    public boolean direzioneNormale;
    public boolean connessioniPax;

    /**
     * Keys are positions 0, 1, 2… in idCorridoi, and each list has one flag per main station of
     * that corridor.
     */
    public Map<Integer, Map<String, List<Boolean>>> stationCorridorFilters; //id ic --> filters
    /**
     * Keys are row indexes in the flat stationFilters lists that belong to secondary stations
     * rather than to corridor stations.
     */
    public Map<Integer, StazioneSecondaria> mapStazioniSecondarie;
    /**
     * For each filter name, the flags of the secondary rows in the order they appear in
     * stationFilters.
     */
    public Map<String, List<Boolean>> secondaryStationFilters;

    // elementi utilizzati se ci sono differenze tra i dati di InterfacciaOrario e quelli utilizzati al salvataggio
    public Map<Integer, String> nomiCorridoi;
    /**
     * Descriptions taken with datiTipoCodice, so fixData can match them only under the same code
     * type.
     */
    public Map<Integer, String> nomiCategorie;
    public Map<Integer, String> nomiCollezioni;
    public Map<Integer, String> nomiFamiglie;

    /**
     * Kept and written as given; fixData does not touch it.
     */
    public Map<String, Object> mapSettings;

    /**
     * Rebuilds a saved object from the stream through the class's own readObject, then copies each
     * non-static declared field, the private and transient ones included; any failure is swallowed
     * and leaves the fields at their Java defaults.
     */
    public WTTSaveData(ObjectInputStream in) {
        try {
            // readObject works only while the stream deserializes an object, so the saved object
            // is read whole and its fields are taken over.
            WTTSaveData letto = (WTTSaveData) in.readObject();
            // Static fields are skipped because the UID is final and shared by the class.
            for (Field f : WTTSaveData.class.getDeclaredFields())
                if (!Modifier.isStatic(f.getModifiers()))
                    f.set(this, f.get(letto));
        } catch (Exception e) {
        }
    }

    /**
     * Captures the current view state; every ID in idCorridoi must be a key of datiCorridoi, and
     * every filter list in stationFilters runs over the same flat rows.
     */
    public WTTSaveData(InterfacciaOrario io, String hashScenario, String headerTitle, int giornata,
                       IDatiTipoCodice datiTipoCodice, IDatiTipoCodice datiTipoCodiceShortName,
                       IDatiTipoCodice datiTipoCodiceLineeBinari, boolean direzioneNormale, boolean connessioniPax,
                       List<Integer> idCorridoi, Map<String, List<Boolean>> stationFilters,
                       Set<Integer> filtroCategorie, Set<Integer> filtroCollezioni,
                       String trainGroupsFilter, boolean includeSingleTrains,
                       Map<Integer, IDatiCorridoio> datiCorridoi, Map<Integer, DatiCollezione> mapCollezioni,
                       Map<Integer, StazioneSecondaria> mapStazioniSecondarie, Map<String, Object> mapSettings) {
        this.hashScenario = hashScenario;
        this.headerTitle = headerTitle;
        this.giornata = giornata;
        this.datiTipoCodice = datiTipoCodice;
        this.datiTipoCodiceShortName = datiTipoCodiceShortName;
        this.datiTipoCodiceLineeBinari = datiTipoCodiceLineeBinari;
        this.direzioneNormale = direzioneNormale;
        this.connessioniPax = connessioniPax;
        this.idCorridoi = idCorridoi;
        this.stationFilters = stationFilters;
        this.filtroCategorie = filtroCategorie;
        this.filtroCollezioni = filtroCollezioni;
        this.filtroFamiglie = null;
        this.trainGroupsFilter = trainGroupsFilter;
        this.includeSingleTrains = includeSingleTrains;

        this.mapSettings = mapSettings;

        // importo le corrette liste di filtri per le stazioni (principale e secondarie) per ogni corridoio
        this.stationCorridorFilters = new HashMap<>();
        // One empty list per filter name already in stationFilters, so the get calls in the loop
        // below always find a list.
        this.secondaryStationFilters = new HashMap<>();
        for (String filter : stationFilters.keySet()) {
            this.secondaryStationFilters.put(filter, new LinkedList<>());
        }
        // Flat row index shared by all corridors; it carries on from one corridor into the next.
        int i = 0;
        for (Integer idCorr : idCorridoi) {
            // Station count comes from the corridor's arcs: n arcs give n + 1 stations.
            List<DatiCorridoioArco> datiCorridoio = datiCorridoi.get(idCorr).getDatiCorridoioArchi();
            int nStazioni = datiCorridoio.size(); //coincide con archi + 1 (escluse le secondarie)
            // A corridor without arcs adds no rows and gets an empty filter map.
            if (nStazioni > 0) {
                nStazioni++;
            }
            Map<String, List<Boolean>> corridorFilters = new HashMap<>();
            for (int j = 0; j < nStazioni; j++) {
                // Each filter must walk the same rows, so the start index is saved and restored
                // for every filter name.
                int oldI = i;
                for (String filtro : stationFilters.keySet()) {
                    i = oldI; //riparte ad ogni filtro
                    // Secondary rows in front of a main station go to the secondary list, so for
                    // each filter the same rows are split off. Example: 2 arcs (3 stations) and a
                    // secondary at index 1 give flat rows 0..3; the corridor gets rows 0, 2 and 3,
                    // and the secondary list gets row 1.
                    while (mapStazioniSecondarie.containsKey(i)) {
                        secondaryStationFilters.get(filtro).add(stationFilters.get(filtro).get(i));
                        i++;
                    }
                    if (!corridorFilters.containsKey(filtro)) {
                        corridorFilters.put(filtro, new LinkedList<>());
                    }
                    // A flat list shorter than the expected rows just leaves the corridor list
                    // shorter; fixData later fills the missing tail with true.
                    if (stationFilters.get(filtro).size() > i) {
                        corridorFilters.get(filtro).add(stationFilters.get(filtro).get(i));
                    }
                }
                // After the filter loop i stands on the main row, which is the same for every
                // filter; this step moves past it.
                i++;
            }
            // Keying by current size gives 0, 1, 2… in idCorridoi order, which is the position
            // fixData uses.
            stationCorridorFilters.put(stationCorridorFilters.size(), corridorFilters);
        }

        // esportazione nomi corridoi, categorie, collezioni, famiglie
        nomiCorridoi = new HashMap<>();
        // Only chosen corridors keep a name; the names let fixData find the corridor again if its
        // ID has changed.
        for (Integer idCorr : datiCorridoi.keySet()) {
            if (this.idCorridoi.contains(idCorr)) {
                nomiCorridoi.put(idCorr, datiCorridoi.get(idCorr).getNomeCorridoio());
            }
        }
        nomiCategorie = new HashMap<>();
        // Only categories in the filter keep a name, and the name depends on the code type passed
        // in.
        for (IDatiCategoriaTreno dct : io.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            if (filtroCategorie.contains(dct.getID())) {
                nomiCategorie.put(dct.getID(), dct.getDescrizione(datiTipoCodice));
            }
        }
        nomiCollezioni = new HashMap<>();
        // Only collections in the filter keep their description.
        for (Integer idColl : mapCollezioni.keySet()) {
            if (filtroCollezioni.contains(idColl)) {
                nomiCollezioni.put(idColl, mapCollezioni.get(idColl).descrizione);
            }
        }
        // New saves use trainGroupsFilter instead of families, so no family names are stored.
        nomiFamiglie = null;

        // Stored by reference, as are the other passed-in collections.
        this.mapStazioniSecondarie = mapStazioniSecondarie;
    }

    /**
     * Adapts a loaded object to the current data and returns warnings. It resolves the code types,
     * remaps the corridors by name, rebuilds the flat and per-corridor station filters, then
     * remaps the category, collection and (for older saves) family IDs. It must run after
     * deserializing and before the code-type fields are used.
     */
    public List<LoadingWarning> fixData(InterfacciaOrario io, TrenoBase tb,
                                        Map<Integer, IDatiCorridoio> mapCorridoi, Map<Integer, DatiCollezione> mapCollezioni) {
        List<LoadingWarning> warnings = new ArrayList<>();
        // import dei datiTipoCodice
        for (IDatiTipoCodice dtc : io.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
            if (dtc.getID() == tipoCodice) {
                this.datiTipoCodice = dtc;
            }
            if (dtc.getID() == tipoCodiceShortName) {
                this.datiTipoCodiceShortName = dtc;
            }
            if (dtc.getID() == tipoCodiceLineeBinari) {
                this.datiTipoCodiceLineeBinari = dtc;
            }
        }
        // No stored ID matched, for example -1, so the required default code type is used; the
        // same applies to the next two.
        if (this.datiTipoCodice == null) {
            this.datiTipoCodice = io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
        }
        if (this.datiTipoCodiceShortName == null) {
            this.datiTipoCodiceShortName = io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
        }
        if (this.datiTipoCodiceLineeBinari == null) {
            this.datiTipoCodiceLineeBinari = io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
        }

        // import dei corridoi e dei filtri per le stazioni
        List<Boolean> corridoiMantenuti = new LinkedList<>();
        // New IDs of the corridors found again, in saved order; corridoiMantenuti keeps one flag
        // per saved position, so the two lists can be matched up below.
        List<Integer> fixCorridoi = new LinkedList<>();
        if (!nomiCorridoi.isEmpty()) {
            for (Integer idc : this.idCorridoi) {
                boolean trovato = false;
                Integer idCorrFix = null;
                if (nomiCorridoi.containsKey(idc)) {
                    // A corridor is matched by exact name; the first entry met while iterating
                    // mapCorridoi wins, so a duplicate name picks just one.
                    for (Integer idCorr : mapCorridoi.keySet()) {
                        if (mapCorridoi.get(idCorr).getNomeCorridoio().equals(nomiCorridoi.get(idc))) {
                            fixCorridoi.add(idCorr);
                            idCorrFix = idCorr;
                            trovato = true;
                            break;
                        }
                    }
                }
                corridoiMantenuti.add(trovato);
                // A warning is added whenever the ID changes, including a match that fails (new ID
                // null); a corridor with the same ID and name adds none.
                if (!Objects.equals(idc, idCorrFix)) {
                    warnings.add(new LoadingWarning(WarningType.CORRIDOI, nomiCorridoi.containsKey(idc) ? nomiCorridoi.get(idc) : "null", idc, idCorrFix));
                }
            }
        }
        // Dropped corridors leave no entry, so positions in the new list can be lower than the
        // saved ones.
        this.idCorridoi = fixCorridoi;

        // recupero dei filtri e della mappatura dei filtri sulle staioni secondarie (organizzati per tipo di filtro)
        List<String> filtri = Arrays.asList("row", "arr", "plat", "dep", "line", "marg", "sec", "req", "border");
        // The flat lists are rebuilt from scratch for the nine names below; any other filter name
        // in the save is dropped.
        this.stationFilters = new HashMap<>();
        for (String filtro : filtri) {
            this.stationFilters.put(filtro, new LinkedList<>());
        }
        Map<Integer, Map<String, List<Boolean>>> fixedFilters = new HashMap<>();
        // ic walks the new idCorridoi, k is the rebuilt flat row index tested against
        // mapStazioniSecondarie, j the station within the corridor, sec the index into the
        // secondary lists.
        int ic = 0, k = 0, j = 0, sec = 0;
        // i runs over saved positions, so it still indexes the saved stationCorridorFilters even
        // when corridors were dropped.
        for (int i = 0; i < corridoiMantenuti.size(); i++) {
            // Only kept corridors get entries, and fixedFilters stays keyed by the saved position,
            // so a dropped corridor leaves a gap in the keys.
            if (corridoiMantenuti.get(i)) {
                fixedFilters.put(i, new HashMap<>());

                // The station count comes from the current infrastructure for the new ID, so it
                // may differ from the count at save time.
                List<DatiCorridoioArco> datiCorridoio = io.getInfrastruttura().mapCorridoi().get(this.idCorridoi.get(ic)).getDatiCorridoioArchi();
                int nStaz = datiCorridoio.size(); //coincide con archi + 1 (escluse le secondarie)
                if (nStaz > 0) {
                    nStaz++;
                }

                // Every filter must cover the same rows, so k and sec are rewound to the
                // corridor's start for each filter after the first.
                int oldK = k, oldSec = sec;
                String primoFiltro = null;
                for (String filtro : filtri) {
                    if (primoFiltro == null) {
                        primoFiltro = filtro;
                    } else {
                        j = 0;
                        k = oldK;
                        sec = oldSec;
                    }
                    fixedFilters.get(i).put(filtro, new LinkedList<>());
                    // A filter missing from the saved corridor gets an empty list here, which the
                    // padding below fills with false.
                    if (this.stationCorridorFilters.containsKey(i) && this.stationCorridorFilters.get(i).containsKey(filtro)) {
                        int nFiltri = this.stationCorridorFilters.get(i).get(filtro).size();
                        while (j < nStaz) {
                            Boolean val = true;
                            // Secondary rows go only into the flat list; one missing from the
                            // saved secondary list defaults to true.
                            while (mapStazioniSecondarie.containsKey(k)) {
                                val = true;
                                if (this.secondaryStationFilters.containsKey(filtro) && sec < this.secondaryStationFilters.get(filtro).size()) {
                                    val = this.secondaryStationFilters.get(filtro).get(sec);
                                }
                                this.stationFilters.get(filtro).add(val);
                                sec++;
                                k++;
                            }
                            // Stations beyond the saved count default to true. Example: 3 saved
                            // flags and a corridor that now has 4 arcs give 5 rows, the last two
                            // true.
                            val = true;
                            if (j < nFiltri) {
                                val = this.stationCorridorFilters.get(i).get(filtro).get(j);
                            }
                            fixedFilters.get(i).get(filtro).add(val);
                            this.stationFilters.get(filtro).add(val);
                            j++;
                            k++;
                        }
                        j = 0;
                    }
                }
                ic++;
            }
            // mantengo la gestione di fixedFilters per ricreare stationCorridorFilters, ma controllo anche stationFilters
            int n = 0;
            // Pads each filter of the corridor with false up to the longest list, so all filters
            // have the same row count. Example: a filter absent from the save gets 5 false flags
            // next to a 5-row filter.
            if (fixedFilters.get(i) != null) {
                for (String filtro : fixedFilters.get(i).keySet()) {
                    if (fixedFilters.get(i).get(filtro).size() > n) {
                        n = fixedFilters.get(i).get(filtro).size();
                    }
                }
                for (String filtro : fixedFilters.get(i).keySet()) {
                    while (fixedFilters.get(i).get(filtro).size() < n) {
                        fixedFilters.get(i).get(filtro).add(false);
                        this.stationFilters.get(filtro).add(false);
                    }
                }
            }
        }
        // Per-corridor filters are now keyed by saved position and sized to the current station
        // counts.
        this.stationCorridorFilters = fixedFilters;

        // conversione ID filtroCategorie
        if (!nomiCategorie.isEmpty()) {
            // Only saved IDs that have a saved name are remapped, each to the first category whose
            // description under the resolved code type matches.
            Set<Integer> fixFiltroCategorie = new HashSet<>();
            Set<Integer> categorieMancanti = new HashSet<>();
            for (Integer idCat : this.filtroCategorie) {
                categorieMancanti.add(idCat);
            }
            if (!categorieMancanti.isEmpty()) {
                for (Integer cat : nomiCategorie.keySet()) {
                    if (categorieMancanti.contains(cat)) {
                        String nomeCatMancante = nomiCategorie.get(cat);
                        Integer idCatFix = null;
                        for (IDatiCategoriaTreno dct : io.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
                            if (dct.getDescrizione(datiTipoCodice).equals(nomeCatMancante)) {
                                fixFiltroCategorie.add(dct.getID());
                                idCatFix = dct.getID();
                                break;
                            }
                        }
                        if (!Objects.equals(cat, idCatFix)) {
                            warnings.add(new LoadingWarning(WarningType.CATEGORIE, nomeCatMancante, cat, idCatFix));
                        }
                    }
                }
            }
            // -1 has no name and is kept as it is.
            if (this.filtroCategorie.contains(-1)) {
                fixFiltroCategorie.add(-1);
            }
            this.filtroCategorie = fixFiltroCategorie;
        } else {
            // rimozione delle categorie non più presenti
            List<Integer> toRemove = new LinkedList<>();
            // Without saved names, IDs are only checked against the current categories; unknown
            // ones are removed with a warning, and -1 is kept.
            for (Integer idCat : this.filtroCategorie) {
                if (io.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idCat) == null && !idCat.equals(-1)) {
                    toRemove.add(idCat);
                    warnings.add(new LoadingWarning(WarningType.CATEGORIE_MANCANTI, "", idCat, null));
                }
            }
            if (!toRemove.isEmpty()) {
                this.filtroCategorie.removeAll(toRemove);
            }
        }

        // conversione ID filtroCollezioni
        if (!nomiCollezioni.isEmpty()) {
            // Same remapping as for categories, matching collection descriptions in mapCollezioni.
            Set<Integer> fixFiltroCollezioni = new HashSet<>();
            Set<Integer> collezioniMancanti = new HashSet<>();
            for (Integer idColl : filtroCollezioni) {
                collezioniMancanti.add(idColl);
            }
            if (!collezioniMancanti.isEmpty()) {
                for (Integer coll : nomiCollezioni.keySet()) {
                    if (collezioniMancanti.contains(coll)) {
                        String nomeCollMancante = nomiCollezioni.get(coll);
                        Integer idCollFix = null;
                        for (Integer idColl : mapCollezioni.keySet()) {
                            if (mapCollezioni.get(idColl).descrizione.equals(nomeCollMancante)) {
                                fixFiltroCollezioni.add(idColl);
                                idCollFix = idColl;
                                break;
                            }
                        }
                        if (!Objects.equals(coll, idCollFix)) {
                            warnings.add(new LoadingWarning(WarningType.COLLEZIONI, nomeCollMancante, coll, idCollFix));
                        }
                    }
                }
            }
            if (this.filtroCollezioni.contains(-1)) {
                fixFiltroCollezioni.add(-1);
            }
            this.filtroCollezioni = fixFiltroCollezioni;
        } else {
            // rimozione delle collezioni non più presenti
            List<Integer> toRemove = new LinkedList<>();
            // Without saved names, collections missing from mapCollezioni are removed, and -1 is
            // kept.
            for (Integer idColl : this.filtroCollezioni) {
                if (!mapCollezioni.containsKey(idColl) && !idColl.equals(-1)) {
                    toRemove.add(idColl);
                    warnings.add(new LoadingWarning(WarningType.COLLEZIONI_MANCANTI, "", idColl, null));
                }
            }
            if (!toRemove.isEmpty()) {
                this.filtroCollezioni.removeAll(toRemove);
            }
        }

        // conversione ID filtroFamiglie
        if (this.filtroFamiglie != null) {
            // Family IDs are remapped by description through io; an unmatched family is dropped
            // and gives a warning with a null new ID.
            if (!nomiFamiglie.isEmpty()) {
                Set<Integer> fixFiltroFamiglie = new HashSet<>();
                Set<Integer> famiglieMancanti = new HashSet<>();
                for (Integer idFam : this.filtroFamiglie) {
                    famiglieMancanti.add(idFam);
                }
                if (!famiglieMancanti.isEmpty()) {
                    for (Integer fam : nomiFamiglie.keySet()) {
                        if (famiglieMancanti.contains(fam)) {
                            String nomeFamMancante = nomiFamiglie.get(fam);
                            // The lookup returns the current ID or null.
                            Integer idFam = io.getFamiglie().getFamigliaDaDescrizione(nomeFamMancante);
                            if (idFam != null) {
                                fixFiltroFamiglie.add(idFam);
                            }
                            if (!Objects.equals(fam, idFam)) {
                                warnings.add(new LoadingWarning(WarningType.FAMIGLIE, nomeFamMancante, fam, idFam));
                            }
                        }
                    }
                }
                this.filtroFamiglie = fixFiltroFamiglie;
            } else {
                List<Integer> toRemove = new LinkedList<>();
                for (Integer idFam : this.filtroFamiglie) {
                    if (!io.getFamiglie().getListaIDFamiglie().contains(idFam) && !idFam.equals(-1)) {
                        toRemove.add(idFam);
                        warnings.add(new LoadingWarning(WarningType.FAMIGLIE_MANCANTI, "", idFam, null));
                    }
                }
                if (!toRemove.isEmpty()) {
                    this.filtroFamiglie.removeAll(toRemove);
                }
            }

            // converto filtroFamiglie in trainGroupsFilter
            this.includeSingleTrains = false;
            // The families become a comma-separated list of descriptions, and -1 turns on
            // includeSingleTrains. Example: {-1, 3, 5} where 3 and 5 resolve to A and B gives "A,
            // B" (order follows set iteration) with single trains included.
            this.trainGroupsFilter = "";
            // Families whose description is no longer found are left out of the text.
            for (int idFamiglia : this.filtroFamiglie) {
                if (idFamiglia == -1) {
                    this.includeSingleTrains = true;
                    continue;
                }
                String desc = io.getFamiglie().getDescrizioneFamiglia(idFamiglia);
                if (desc != null) {
                    if (!this.trainGroupsFilter.isEmpty()) {
                        this.trainGroupsFilter += ", ";
                    }
                    this.trainGroupsFilter += desc;
                    this.nomiFamiglie.put(idFamiglia, desc);
                }
            }
        }

        return warnings;
    }

    /**
     * Returns a new mutable list of the nine filter names each time; the names match those fixData
     * rebuilds, in a different order.
     */
    public static List<String> getListFiltri() {
        List<String> filters = new LinkedList<>();
        filters.add("row");
        filters.add("req");
        filters.add("sec");
        filters.add("arr");
        filters.add("dep");
        filters.add("marg");
        filters.add("line");
        filters.add("plat");
        filters.add("border");

        return filters;
    }

    /**
     * Reads each field by name with a default, so a stream without a field still loads. Example:
     * one without mapSettings gets an empty map, and one without connessioniPax gets true.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            // The stream's own fields are read, so the second argument of get applies only to
            // names the stream does not contain.
            ObjectInputStream.GetField fields = in.readFields();
            hashScenario = (String) fields.get("hashScenario", "");
            headerTitle = (String) fields.get("headerTitle", "");
            giornata = fields.get("giornata", 0);
            // These IDs are resolved to objects only later, by fixData.
            tipoCodice = fields.get("tipoCodice", -1);
            tipoCodiceShortName = fields.get("tipoCodiceShortName", -1);
            tipoCodiceLineeBinari = fields.get("tipoCodiceLineeBinari", -1);
            // Cleared so that fixData fills them from the IDs.
            datiTipoCodice = null;
            datiTipoCodiceShortName = null;
            datiTipoCodiceLineeBinari = null;
            idCorridoi = (List<Integer>) fields.get("idCorridoi", new ArrayList<Integer>());
            stationFilters = (Map<String, List<Boolean>>) fields.get("stationFilters", new HashMap<String, List<Boolean>>());
            filtroCategorie = (Set<Integer>) fields.get("filtroCategorie", new HashSet<Integer>());
            filtroCollezioni = (Set<Integer>) fields.get("filtroCollezioni", new HashSet<Integer>());
            filtroFamiglie = (Set<Integer>) fields.get("filtroFamiglie", new HashSet<Integer>());
            trainGroupsFilter = (String) fields.get("trainGroupsFilter", null);
            // Flags missing from the stream default to true, so older saves show single trains,
            // normal direction and passenger connections.
            includeSingleTrains = fields.get("includeSingleTrains", true);
            direzioneNormale = fields.get("direzioneNormale", true);
            connessioniPax = fields.get("connessioniPax", true);
            stationCorridorFilters = (Map<Integer, Map<String, List<Boolean>>>) fields.get("stationCorridorFilters", new HashMap<Integer, Map<String, List<Boolean>>>());
            secondaryStationFilters = (Map<String, List<Boolean>>) fields.get("secondaryStationFilters", new HashMap<String, List<Boolean>>());
            nomiCorridoi = (Map<Integer, String>) fields.get("nomiCorridoi", new HashMap<Integer, String>());
            nomiCategorie = (Map<Integer, String>) fields.get("nomiCategorie", new HashMap<Integer, String>());
            nomiCollezioni = (Map<Integer, String>) fields.get("nomiCollezioni", new HashMap<Integer, String>());
            nomiFamiglie = (Map<Integer, String>) fields.get("nomiFamiglie", new HashMap<Integer, String>());
            mapStazioniSecondarie = (Map<Integer, StazioneSecondaria>) fields.get("mapStazioniSecondarie", new HashMap<Integer, StazioneSecondaria>());
            mapSettings = (Map<String, Object>) fields.get("mapSettings", new HashMap<String, Object>());
        } catch (Exception e) {
            // An error is only printed: fields set before the failure keep their values and the
            // rest keep their defaults. A wrongly typed field ends up here as a ClassCastException
            // from the casts above.
            System.err.println("Error deserializing");
        }
    }

    /**
     * Writes the fields by name, putting the code types as IDs instead of objects.
     */
    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
        try {
            ObjectOutputStream.PutField pf = out.putFields();
            pf.put("hashScenario", hashScenario);
            pf.put("headerTitle", headerTitle);
            pf.put("giornata", giornata);
            // Also updates the private ID fields, so the object carries the IDs it wrote; a null
            // code type becomes -1.
            tipoCodice = datiTipoCodice == null ? -1 : datiTipoCodice.getID();
            tipoCodiceShortName = datiTipoCodiceShortName == null ? -1 : datiTipoCodiceShortName.getID();
            tipoCodiceLineeBinari = datiTipoCodiceLineeBinari == null ? -1 : datiTipoCodiceLineeBinari.getID();
            pf.put("tipoCodice", tipoCodice);
            pf.put("tipoCodiceShortName", tipoCodiceShortName);
            pf.put("tipoCodiceLineeBinari", tipoCodiceLineeBinari);
            pf.put("idCorridoi", idCorridoi);
            pf.put("stationFilters", stationFilters);
            pf.put("filtroCategorie", filtroCategorie);
            pf.put("filtroCollezioni", filtroCollezioni);
            // filtroFamiglie is never put, so it goes into the stream as null.
            pf.put("trainGroupsFilter", trainGroupsFilter);
            pf.put("includeSingleTrains", includeSingleTrains);
            pf.put("direzioneNormale", direzioneNormale);
            pf.put("connessioniPax", connessioniPax);
            pf.put("stationCorridorFilters", stationCorridorFilters);
            pf.put("secondaryStationFilters", secondaryStationFilters);
            pf.put("nomiCorridoi", nomiCorridoi);
            pf.put("nomiCategorie", nomiCategorie);
            pf.put("nomiCollezioni", nomiCollezioni);
            pf.put("nomiFamiglie", nomiFamiglie);
            pf.put("mapStazioniSecondarie", mapStazioniSecondarie);
            pf.put("mapSettings", mapSettings);
            // Nothing reaches the stream until this call; an earlier exception is only printed,
            // and the caller gets no exception.
            out.writeFields();
        } catch (Exception e) {
            System.err.println("Error serializing");
        }
    }
}
