/*
 * Builds and reshapes the ordered list of locations a train family passes for automatic
 * timetabling, where each entry carries its passage type, its outgoing arcs, the composition in
 * force and a track for each running direction. Static factories turn a family route into this
 * list and resolve tracks through getIdBinarioMaterializzato, which tries a length-based choice in
 * getIdBinario before the station's default tracks. getPercorsiPerStopOpzionali derives variants
 * in which optional intermediate transits become stops. It uses the factory that works on an
 * existing list and keeps only variants that the unmodified route does not contain.
 * toListDatiFamigliaPercorsoLocalita converts the list back to plain route records with synthetic
 * times and static track placements.
 */
package com.cymelia.automaticTimetabling;

import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.TipoPassaggio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class AutoTTPercorsoFamiglia {
    private static final boolean ALLOW_STOP_TO_PASS = false;

    /**
     * Entries are in route order. getPassaggiStopOpzionali,
     * creaPercorsoDaFamigliaAutoTTSostituendoPassEStop and toListDatiFamigliaPercorsoLocalita
     * count passages from this order, so element i (0-based) is passage i + 1.
     */
    private final List<AutoTTDatiFamigliaPercorsoLocalita> percorso;

    /**
     * Stores the given list itself, not a copy, so later changes to that list show through
     * getPercorso and the comparisons; only the static factories call it.
     */
    private AutoTTPercorsoFamiglia(List<AutoTTDatiFamigliaPercorsoLocalita> percorso) {
        this.percorso = percorso;
    }

    /**
     * Converts a family route one entry per passage and resolves, for each passage, the
     * composition in force and the tracks for the normal and inverse directions. Returns null when
     * the first or last location has no normal-direction track; an empty input makes get(0) throw
     * IndexOutOfBoundsException.
     */
    static AutoTTPercorsoFamiglia creaPercorsoDaTreno(InterfacciaOrario io, List<DatiFamigliaPercorsoLocalita> percorsoFamiglia) {
        List<AutoTTDatiFamigliaPercorsoLocalita> percorso = new ArrayList<>();
        DatiFamigliaPercorsoArco dfpaPrec = null;
        for (DatiFamigliaPercorsoLocalita dfpl : percorsoFamiglia) {
            percorso.add(new AutoTTDatiFamigliaPercorsoLocalita(dfpl,
                    getIdComposizione(io, dfpl.idFamiglia, dfpl.passaggio),
                    // si usa il binario di default dell'infrastruttura se non è specificato nel treno
                    getIdBinarioMaterializzato(io, dfpl, dfpaPrec, io.getFamiglie().getComposizioneFamiglia(dfpl.idFamiglia), true),
                    getIdBinarioMaterializzato(io, dfpl, dfpaPrec, io.getFamiglie().getComposizioneFamiglia(dfpl.idFamiglia), false)));
            // The outgoing arc of this location is the incoming arc of the next one, so it must be
            // saved only after both track lookups for the current passage.
            dfpaPrec = dfpl.datiFamigliaPercorsoArco;
        }
        // il binario della prima e dell'ultima località deve essere disponibile
        if (percorso.get(0).getIdBinario1() == null || percorso.get(percorso.size() - 1).getIdBinario1() == null) {
            return null;
        }
        return new AutoTTPercorsoFamiglia(percorso);
    }

    /**
     * Returns the id of the last composition change whose starting passage is not after the given
     * one, or null if none qualifies. It stops at the first later change, so it relies on the list
     * being ordered by starting passage: with changes from passage 1 (A) and 5 (B), passage 4
     * gives A and passage 5 gives B.
     */
    private static Integer getIdComposizione(InterfacciaOrario io, int idFamiglia, int passaggio) {
        Integer id = null;
        for (IDatiCambioComposizioneFamiglia dccf : io.getFamiglie().getComposizioneFamiglia(idFamiglia)) {
            if (dccf.getDaPassaggio() > passaggio) {
                break;
            } else {
                id = dccf.getComposizione().getID();
            }
        }
        return id;
    }

    /**
     * Same conversion as creaPercorsoDaTreno, but intermediate passages listed in setPassaggiAPass
     * become transits and those in setPassaggiAStop become stops, with pass winning when a number
     * is in both. Tracks are resolved from the original passage type, before the substitution, and
     * the endpoint tracks are not checked for null here.
     */
    static AutoTTPercorsoFamiglia creaPercorsoDaFamigliaSostituendoPassEStop(InterfacciaOrario io, List<DatiFamigliaPercorsoLocalita> percorsoFamiglia, Collection<Integer> setPassaggiAPass, Collection<Integer> setPassaggiAStop) {
        List<AutoTTDatiFamigliaPercorsoLocalita> percorso = new ArrayList<>();
        DatiFamigliaPercorsoArco dfpaPrec = null;
        for (DatiFamigliaPercorsoLocalita dfpl : percorsoFamiglia) {
            Integer idArcoUscente = dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.idArco;
            Integer idArcoUscenteInverso = dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.idArcoInverso;
            Integer idBinario1 = getIdBinarioMaterializzato(io, dfpl, dfpaPrec, io.getFamiglie().getComposizioneFamiglia(dfpl.idFamiglia), true);
            Integer idBinario2 = getIdBinarioMaterializzato(io, dfpl, dfpaPrec, io.getFamiglie().getComposizioneFamiglia(dfpl.idFamiglia), false);
            // Endpoints are recognised by passage number, which assumes passages are numbered from
            // 1 to the list size; endpoints keep their original type.
            if (dfpl.passaggio != 1 && dfpl.passaggio != percorsoFamiglia.size()) {
                if (setPassaggiAPass.contains(dfpl.passaggio)) {
                    percorso.add(new AutoTTDatiFamigliaPercorsoLocalita(dfpl.idLocalita, TipoPassaggio.TRANSITO, idArcoUscente, idArcoUscenteInverso,
                            getIdComposizione(io, dfpl.idFamiglia, dfpl.passaggio), idBinario1, idBinario2));
                } else if (setPassaggiAStop.contains(dfpl.passaggio)) {
                    percorso.add(new AutoTTDatiFamigliaPercorsoLocalita(dfpl.idLocalita, TipoPassaggio.FERMATA, idArcoUscente, idArcoUscenteInverso,
                            getIdComposizione(io, dfpl.idFamiglia, dfpl.passaggio), idBinario1, idBinario2));
                } else {
                    percorso.add(new AutoTTDatiFamigliaPercorsoLocalita(dfpl, getIdComposizione(io, dfpl.idFamiglia, dfpl.passaggio), idBinario1, idBinario2));
                }
            } else {
                percorso.add(new AutoTTDatiFamigliaPercorsoLocalita(dfpl, getIdComposizione(io, dfpl.idFamiglia, dfpl.passaggio), idBinario1, idBinario2));
            }
            dfpaPrec = dfpl.datiFamigliaPercorsoArco;
        }
        return new AutoTTPercorsoFamiglia(percorso);
    }

    /**
     * Works on a list already in AutoTT form. Passage numbers come from the 1-based position p,
     * tracks are copied unchanged from each entry, and only the composition is looked up again for
     * idFamiglia.
     */
    static AutoTTPercorsoFamiglia creaPercorsoDaFamigliaAutoTTSostituendoPassEStop(InterfacciaOrario io, int idFamiglia, List<AutoTTDatiFamigliaPercorsoLocalita> percorsoFamiglia, Collection<Integer> setPassaggiAPass, Collection<Integer> setPassaggiAStop) {
        List<AutoTTDatiFamigliaPercorsoLocalita> percorso = new ArrayList<>();
        int p = 0;
        for (AutoTTDatiFamigliaPercorsoLocalita dfpl : percorsoFamiglia) {
            p++;
            if (p == 1 || p == percorsoFamiglia.size()) {
                percorso.add(new AutoTTDatiFamigliaPercorsoLocalita(dfpl, getIdComposizione(io, idFamiglia, p), dfpl.getIdBinario1(), dfpl.getIdBinario2()));
            } else {
                if (setPassaggiAPass.contains(p)) {
                    percorso.add(new AutoTTDatiFamigliaPercorsoLocalita(dfpl.getIdLocalita(), TipoPassaggio.TRANSITO, dfpl.getIdArcoUscente(), dfpl.getIdArcoUscenteInverso(),
                            getIdComposizione(io, idFamiglia, p), dfpl.getIdBinario1(), dfpl.getIdBinario2()));
                } else if (setPassaggiAStop.contains(p)) {
                    percorso.add(new AutoTTDatiFamigliaPercorsoLocalita(dfpl.getIdLocalita(), TipoPassaggio.FERMATA, dfpl.getIdArcoUscente(), dfpl.getIdArcoUscenteInverso(),
                            getIdComposizione(io, idFamiglia, p), dfpl.getIdBinario1(), dfpl.getIdBinario2()));
                } else {
                    percorso.add(new AutoTTDatiFamigliaPercorsoLocalita(dfpl, getIdComposizione(io, idFamiglia, p), dfpl.getIdBinario1(), dfpl.getIdBinario2()));
                }
            }
        }
        return new AutoTTPercorsoFamiglia(percorso);
    }

    public List<AutoTTDatiFamigliaPercorsoLocalita> getPercorso() {
        return percorso;
    }

    /**
     * True when this route appears as a contiguous run of equal entries inside altroPercorso.
     */
    public boolean isContenutoInPercorso(AutoTTPercorsoFamiglia altroPercorso) {
        return isPercorsoAContenutoInPercorsoB(this, altroPercorso);
    }

    /**
     * The reverse check: altroPercorso appears as a contiguous run inside this route.
     */
    public boolean isContenentePercorso(AutoTTPercorsoFamiglia altroPercorso) {
        return isPercorsoAContenutoInPercorsoB(altroPercorso, this);
    }

    /**
     * Slides A over every start offset in B and compares entry by entry with the equals of the
     * entry class; for sizes 2 and 4 the offsets tried are 0, 1 and 2. An empty A matches at
     * offset 0, so it counts as contained in any route, including an empty one.
     */
    private  boolean isPercorsoAContenutoInPercorsoB(AutoTTPercorsoFamiglia percorsoA, AutoTTPercorsoFamiglia percorsoB) {
        if (percorsoA.percorso.size() > percorsoB.percorso.size()) {
            return false;
        }
        for (int startP = 0; startP <= percorsoB.percorso.size() - percorsoA.percorso.size(); startP++) {
            boolean trovataDifferenza = false;
            for (int i = 0; i < percorsoA.percorso.size(); i++) {
                int p = i + startP;
                if (!percorsoA.percorso.get(i).equals(percorsoB.percorso.get(p))) {
                    trovataDifferenza = true;
                    break;
                }
            }
            if (!trovataDifferenza) {
                return true;
            }
        }
        return false;
    }

    // restituisce una map PercorsoFamiglia->Stringa che descrive il pass/stop applicato alle località opzionali
    Map<AutoTTPercorsoFamiglia, String> getPercorsiPerStopOpzionali(InterfacciaOrario io, int idFamiglia, Collection<Integer> setLocalitaStopOpzionali) {
        // Optional passages are the 1-based positions whose location is in the set and that are
        // currently transits. With none, the map holds only this route with a null label. Keys are
        // compared by identity, since this class does not override equals or hashCode.
        List<Integer> passaggiStopOpzionali = getPassaggiStopOpzionali(setLocalitaStopOpzionali);
        Map<AutoTTPercorsoFamiglia, String> mapPercorsi = new HashMap<>();
        if (passaggiStopOpzionali.isEmpty()) {
            mapPercorsi.put(this, null);
        } else {
            // Rebuilt with no substitution so that it carries freshly looked-up compositions, like
            // the variants; each variant is kept only if this rebuilt route does not contain it.
            AutoTTPercorsoFamiglia percorsoOriginale = AutoTTPercorsoFamiglia.creaPercorsoDaFamigliaAutoTTSostituendoPassEStop(io, idFamiglia, percorso, Collections.emptySet(), Collections.emptySet());
            AutoTTPercorsoFamiglia percorsoPass = AutoTTPercorsoFamiglia.creaPercorsoDaFamigliaAutoTTSostituendoPassEStop(io, idFamiglia, percorso, passaggiStopOpzionali, Collections.emptySet());
            if (!percorsoOriginale.isContenentePercorso(percorsoPass)) {
                mapPercorsi.put(percorsoPass, "pass");
            }
            // When no two optional passages are adjacent, all of them can become stops in a single
            // variant.
            if (!containsPassaggiConsecutivi(passaggiStopOpzionali)) {
                AutoTTPercorsoFamiglia percorsoStop = AutoTTPercorsoFamiglia.creaPercorsoDaFamigliaAutoTTSostituendoPassEStop(io, idFamiglia, percorso, Collections.emptySet(), passaggiStopOpzionali);
                if (!percorsoOriginale.isContenentePercorso(percorsoStop)) {
                    mapPercorsi.put(percorsoStop, "stop");
                }
            } else {
                // con passaggi consecutivi si alternano transito e fermata:
                // pari -> pass, dispari -> stop e viceversa
                List<Integer> passaggiStopOpzionaliPari = getPassaggiPari(passaggiStopOpzionali);
                // Adjacent passage numbers have opposite parity, so each of the two variants gives
                // neighbouring optional locations opposite treatments. For optional passages 3, 4
                // and 5, passPari_stopDispari makes 4 a transit and 3 and 5 stops, and
                // passDispari_stopPari does the reverse.
                List<Integer> passaggiStopOpzionaliDispari = getPassaggiDispari(passaggiStopOpzionali);
                AutoTTPercorsoFamiglia percorsoPassPari = AutoTTPercorsoFamiglia.creaPercorsoDaFamigliaAutoTTSostituendoPassEStop(io, idFamiglia, percorso, passaggiStopOpzionaliPari, passaggiStopOpzionaliDispari);
                if (!percorsoOriginale.isContenentePercorso(percorsoPassPari)) {
                    mapPercorsi.put(percorsoPassPari, "passPari_stopDispari");
                }
                AutoTTPercorsoFamiglia percorsoPassDispari = AutoTTPercorsoFamiglia.creaPercorsoDaFamigliaAutoTTSostituendoPassEStop(io, idFamiglia, percorso, passaggiStopOpzionaliDispari, passaggiStopOpzionaliPari);
                if (!percorsoOriginale.isContenentePercorso(percorsoPassDispari)) {
                    mapPercorsi.put(percorsoPassDispari, "passDispari_stopPari");
                }
            }
        }
        return mapPercorsi;
    }

    /**
     * Passage numbers are positive, so remainder 0 marks the even ones; the input order is kept.
     */
    private List<Integer> getPassaggiPari(List<Integer> listPassaggi) {
        List<Integer> passaggiPari = new ArrayList<>();
        for (int pass : listPassaggi) {
            if (pass % 2 == 0) {
                passaggiPari.add(pass);
            }
        }
        return passaggiPari;
    }

    /**
     * Remainder 1 marks the odd passage numbers, which is enough because they are positive.
     */
    private List<Integer> getPassaggiDispari(List<Integer> listPassaggi) {
        List<Integer> passaggiPari = new ArrayList<>();
        for (int pass : listPassaggi) {
            if (pass % 2 == 1) {
                passaggiPari.add(pass);
            }
        }
        return passaggiPari;
    }

    /**
     * Positions are 1-based and collected in ascending order, which containsPassaggiConsecutivi
     * relies on. Endpoints may be listed here, but the substitution factory leaves the first and
     * last positions unchanged.
     */
    private List<Integer> getPassaggiStopOpzionali(Collection<Integer> setLocalitaStopOpzionali) {
        List<Integer> listPassaggi = new ArrayList<>();
        int p = 0;
        for (AutoTTDatiFamigliaPercorsoLocalita dfpl : percorso) {
            p++;
            if (setLocalitaStopOpzionali.contains(dfpl.getIdLocalita()) && dfpl.getTipoPassaggio().isTransito()) {
                listPassaggi.add(p);
            }
        }
        return listPassaggi;
    }

    /**
     * Compares each number only with the one before it, so the input must be ascending: [2, 4, 5]
     * returns true at 5, while [5, 4] returns false.
     */
    private boolean containsPassaggiConsecutivi(List<Integer> listPassaggi) {
        Integer lastPass = null;
        for (int pass : listPassaggi) {
            if (lastPass != null && lastPass == pass - 1) {
                return true;
            }
            lastPass = pass;
        }
        return false;
    }

    /**
     * Rebuilds plain route records for idFamiglia with passages numbered from 1, arcs copied only
     * where an outgoing arc exists, and synthetic times. Tracks are resolved again with the
     * supplied composition list rather than copied, and any track found is set as a static
     * placement.
     */
    LinkedList<DatiFamigliaPercorsoLocalita> toListDatiFamigliaPercorsoLocalita(InterfacciaOrario io, int idFamiglia, List<IDatiCambioComposizioneFamiglia> composizioneFamiglia) {
        LinkedList<DatiFamigliaPercorsoLocalita> dfplList = new LinkedList<>();
        int p = 0;
        DatiFamigliaPercorsoArco dfpaPrec = null;
        for (AutoTTDatiFamigliaPercorsoLocalita autoTTDfpl : percorso) {
            p++;
            DatiFamigliaPercorsoLocalita dfpl = new DatiFamigliaPercorsoLocalita();
            dfpl.idFamiglia = idFamiglia;
            dfpl.passaggio = p;
            dfpl.idLocalita = autoTTDfpl.getIdLocalita();
            if (autoTTDfpl.getIdArcoUscente() != null) {
                dfpl.datiFamigliaPercorsoArco = new DatiFamigliaPercorsoArco();
                dfpl.datiFamigliaPercorsoArco.idArco = autoTTDfpl.getIdArcoUscente();
                dfpl.datiFamigliaPercorsoArco.idArcoInverso = autoTTDfpl.getIdArcoUscenteInverso();
            }
            dfpl.tipoPassaggio = autoTTDfpl.getTipoPassaggio();
            // The first location gets no arrival and the last no departure. With three locations
            // and a stop in the middle, the times are departure 0; arrival 60 and departure 90;
            // arrival 120. A middle transit gets arrival and departure both at 60.
            if (p > 1) {
                dfpl.oraArrivo = (p - 1) * 60;  // una località ogni 60 unità di tempo
            }
            if (p < percorso.size()) {
                dfpl.oraPartenza = (p - 1) * 60 + (dfpl.tipoPassaggio.isTransito() ? 0 : 30);  // le fermate sostano 30 unità di tempo
            }
            // The record must be fully filled before this, since the lookup reads its passage
            // number, type and outgoing arc.
            Integer idBinario1 = getIdBinarioMaterializzato(io, dfpl, dfpaPrec, composizioneFamiglia, true);
            Integer idBinario2 = getIdBinarioMaterializzato(io, dfpl, dfpaPrec, composizioneFamiglia, false);
            if (idBinario1 != null) {
                dfpl.setTipologiaPiazzamento1(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.STATICO);
                dfpl.setPiazzamento1(idBinario1);
            }
            if (idBinario2 != null) {
                dfpl.setTipologiaPiazzamento2(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.STATICO);
                dfpl.setPiazzamento2(idBinario2);
            }
            dfplList.add(dfpl);
            dfpaPrec = dfpl.datiFamigliaPercorsoArco;
        }
        return dfplList;
    }

    /**
     * A location is a terminal when its arcs touch exactly one side, S or D; arcs on both sides or
     * on neither give false through the exclusive or.
     */
    static boolean isStazioneDiTesta(InterfacciaOrario io, int idLocalita) {
        if (io.getInfrastruttura().getDatiArcoLocalitaLegacy(idLocalita) == null) {  // località senza dati degli archi
            return false;
        }
        boolean hasLeft = false, hasRight = false;
        for (DatiArcoLocalita dal : io.getInfrastruttura().getDatiArcoLocalitaLegacy(idLocalita).values()) {
            hasLeft |= dal.lato == DatiArcoLocalita.LatoStazione.S;
            hasRight |= dal.lato == DatiArcoLocalita.LatoStazione.D;
        }
        return hasLeft ^ hasRight;  // di testa se gli archi sono su un solo lato
    }
    
    /**
     * Tries the length-based choice first and otherwise falls back to the first default track from
     * the station matrices. The normal direction queries defaults from the incoming arc to the
     * outgoing one, while the inverse direction swaps them and uses the inverse arcs, as for the
     * same location passed backwards. Returns null when the location has no matrices or no
     * default.
     */
    static Integer getIdBinarioMaterializzato(InterfacciaOrario io, DatiFamigliaPercorsoLocalita dfpl, DatiFamigliaPercorsoArco dfpaPrec, List<IDatiCambioComposizioneFamiglia> composizioneFamiglia, boolean direzioneNormale) {
        Integer idBinario = getIdBinario(io, dfpl, dfpaPrec, composizioneFamiglia, direzioneNormale);
        if (idBinario != null) {
            return idBinario;
        }
        MatriciStazione ms = io.getInfrastruttura().getMatriciStazione(dfpl.idLocalita);
        if (direzioneNormale) {
            List<Integer> binariDefaultDirezioneNormale = ms == null ? null : ms.leggiSceltaDefaultBinari(dfpaPrec == null ? null : dfpaPrec.idArco, dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.idArco, dfpl.tipoPassaggio, false);
            if (binariDefaultDirezioneNormale != null && !binariDefaultDirezioneNormale.isEmpty()) {  // potrebbe non essere disponibile
                return binariDefaultDirezioneNormale.get(0);
            }
        } else {
            List<Integer> binariDefaultDirezioneInversa = ms == null ? null : ms.leggiSceltaDefaultBinari(dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.idArcoInverso, dfpaPrec == null ? null : dfpaPrec.idArcoInverso, dfpl.tipoPassaggio, false);
            if (binariDefaultDirezioneInversa != null && !binariDefaultDirezioneInversa.isEmpty()) {  // potrebbe non essere disponibile
                return binariDefaultDirezioneInversa.get(0);
            }
        }
        return null;
    }

    /**
     * Only departures and arrivals get a track here; every other passage type returns null, so the
     * caller uses the default. Null is also returned at a station that is not a terminal and has
     * defaults in both directions.
     */
    static Integer getIdBinario(InterfacciaOrario io, DatiFamigliaPercorsoLocalita dfpl, DatiFamigliaPercorsoArco dfpaPrec, List<IDatiCambioComposizioneFamiglia> composizioneFamiglia, boolean direzioneNormale) {
        if (dfpl.tipoPassaggio == TipoPassaggio.PARTENZA || dfpl.tipoPassaggio == TipoPassaggio.ARRIVO) {
            MatriciStazione ms = io.getInfrastruttura().getMatriciStazione(dfpl.idLocalita);
            List<Integer> binariDefaultDirezioneNormale = ms == null ? null : ms.leggiSceltaDefaultBinari(dfpaPrec == null ? null : dfpaPrec.idArco, dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.idArco, dfpl.tipoPassaggio, false);
            List<Integer> binariDefaultDirezioneInversa = ms == null ? null : ms.leggiSceltaDefaultBinari(dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.idArcoInverso, dfpaPrec == null ? null : dfpaPrec.idArcoInverso, dfpl.tipoPassaggio, false);
            if (!isStazioneDiTesta(io, dfpl.idLocalita) && binariDefaultDirezioneNormale != null && !binariDefaultDirezioneNormale.isEmpty() && binariDefaultDirezioneInversa != null && !binariDefaultDirezioneInversa.isEmpty()) {
                return null;
            }
            // Length of the composition in force at this passage, found the same way as in
            // getIdComposizione; without a length no choice can be made.
            Double lunghezzaTrainset = null;
            if (composizioneFamiglia != null) {
                for (IDatiCambioComposizioneFamiglia dccf : composizioneFamiglia) {
                    if (dccf.getDaPassaggio() > dfpl.passaggio) {
                        break;
                    } else {
                        lunghezzaTrainset = dccf.getComposizione().getLunghezza();
                    }
                }
            }
            // Example: with a trainset 250 long and a default track 200 long, the method returns
            // the first station track at least 250 long, in the iteration order of
            // getBinariStazione's values. With a default 300 long it reaches the final null and
            // the caller uses that default. If no track is long enough, null likewise leads the
            // caller to the short default.
            if (lunghezzaTrainset != null) {
                // se il binario default manca o è troppo corto si sceglie il primo binario di lunghezza sufficiente
                if (direzioneNormale) {
                    Integer lunghezzaBinarioDefault = null;
                    if (binariDefaultDirezioneNormale != null && !binariDefaultDirezioneNormale.isEmpty()) {
                        lunghezzaBinarioDefault = io.getInfrastruttura().getBinariStazione(dfpl.idLocalita).get(binariDefaultDirezioneNormale.get(0)).lunghezza;
                    }
                    if (lunghezzaBinarioDefault == null || lunghezzaBinarioDefault < lunghezzaTrainset) {
                        for (DatiBinario db : io.getInfrastruttura().getBinariStazione(dfpl.idLocalita).values()) {
                            if (db.lunghezza != null && db.lunghezza >= lunghezzaTrainset) {
                                return db.idBinario;
                            }
                        }
                    }
                } else {  // direzione inversa
                    Integer lunghezzaBinarioDefaultInverso = null;
                    if (binariDefaultDirezioneInversa != null && !binariDefaultDirezioneInversa.isEmpty()) {
                        lunghezzaBinarioDefaultInverso = io.getInfrastruttura().getBinariStazione(dfpl.idLocalita).get(binariDefaultDirezioneInversa.get(0)).lunghezza;
                    }
                    if (lunghezzaBinarioDefaultInverso == null || lunghezzaBinarioDefaultInverso < lunghezzaTrainset) {
                        for (DatiBinario db : io.getInfrastruttura().getBinariStazione(dfpl.idLocalita).values()) {
                            if (db.lunghezza != null && db.lunghezza >= lunghezzaTrainset) {
                                return db.idBinario;
                            }
                        }
                    }
                }
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * True as soon as one location id of the route is in the collection; an empty route gives
     * false.
     */
    boolean containsLocalita(Collection<Integer> collectionLocalita) {
        for (AutoTTDatiFamigliaPercorsoLocalita dfpl : percorso) {
            if (collectionLocalita.contains(dfpl.getIdLocalita())) {
                return true;
            }
        }
        return false;
    }
}
