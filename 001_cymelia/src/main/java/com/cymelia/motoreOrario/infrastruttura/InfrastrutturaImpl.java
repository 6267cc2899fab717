/*
 * Edits and queries the timetable engine's infrastructure: localities, arcs, depots, tracks,
 * platforms, per-locality arc sides and positions, straight-through itineraries, line progressives
 * and corridors. All of this data lives in maps owned by the shared InterfacciaOrarioImpl.
 * Mutators check their input and write into those maps. They then record the touched ids in io's
 * modified sets and finish with io.infrastrutturaModificata(). Changes that can alter running
 * times reset the RTC data of every train and family whose path crosses the locality or arc,
 * inside an action group. The ordered arc list of each locality is repaired lazily by
 * controllaCoerenzaDatiArcoLocalita and remembered in datiArcoLocalitaVerificati until an arc or
 * list change at that locality clears the entry.
 */
package com.cymelia.motoreOrario.infrastruttura;

import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;
import com.cymelia.fondamentali.Glob;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.MatriciStazioneImpl;
import com.cymelia.motoreOrario.IGeneratoreIDs;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiArcoLocalita.LatoStazione;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCorridoio;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFamigliaTreni;
import com.cymelia.strutture.DatiItinerarioDrittaBivio;
import com.cymelia.strutture.DatiItinerarioDrittaStazione;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLineaProgressive;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiManovra;
import com.cymelia.strutture.DatiMarciapiede;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiProgressivaLocalitaLinea;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.IDatiLinea;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Apart from the verification memo, every map this class reads or changes belongs to io, so a
 * change made here is visible to all other holders of the same InterfacciaOrarioImpl.
 */
public class InfrastrutturaImpl implements Infrastruttura {

    /**
     * Shared owner of all infrastructure maps, caches and modified-id sets used below; it is also
     * the source of new ids for localities, arcs, tracks and platforms.
     */
    private InterfacciaOrarioImpl io;
    /**
     * Used here only to obtain ids for new corridors.
     */
    private IGeneratoreIDs generatoreIDs;
    /**
     * Locality ids whose arc-locality list has already been checked and compacted, so
     * controllaCoerenzaDatiArcoLocalita can return at once. Any add, change or removal of an arc
     * drops both endpoints from this set, and so does a rewrite or reset of a locality's list.
     */
    private HashSet<Integer> datiArcoLocalitaVerificati = new HashSet<>();

    public InfrastrutturaImpl(InterfacciaOrarioImpl interfacciaOrario, IGeneratoreIDs generatoreIDs) {
        io = interfacciaOrario;
        this.generatoreIDs = generatoreIDs;
    }

    /**
     * Clearing the memo makes the next read of each locality's arc list run the full coherence
     * check again.
     */
    @Override
    public void resetDatiArcoLocalitaVerificati() {
        datiArcoLocalitaVerificati.clear();
    }

    /**
     * Read-only view over the live map: later changes to io.mapLocalita show through, and the
     * DatiLocalita values can still be changed through their fields.
     */
    @Override
    public Map<Integer, DatiLocalita> mapLocalita() {
        return Collections.unmodifiableMap(io.mapLocalita);
    }

    /**
     * Builds a fresh name-to-id map for one code type and skips localities with no description for
     * it. If two localities share a description, only one survives, and which one depends on
     * HashMap iteration order.
     */
    @Override
    public Map<String, Integer> getMapNomiLocalita(int idTipoCodice) {
        Map<String, Integer> ret = new HashMap<>();
        for (DatiLocalita dl : io.mapLocalita.values()) {
            String s = dl.mappaDescrizioni.get(idTipoCodice);
            if (s != null) {
                ret.put(s, dl.idLocalita);
            }
        }
        return ret;
    }

    /**
     * Same as the integer overload, but keyed by the code-type object through getDescrizione, and
     * it maps to the locality object instead of its id.
     */
    @Override
    public Map<String, IDatiLocalita> getMapNomiLocalita(IDatiTipoCodice tipoCodice) {
        Map<String, IDatiLocalita> ret = new HashMap<>();
        for (DatiLocalita dl : io.mapLocalita.values()) {
            String s = dl.getDescrizione(tipoCodice);
            if (s != null) {
                ret.put(s, dl);
            }
        }
        return ret;
    }

    /**
     * Returns null both for an unknown locality and for a locality with no description under that
     * code type.
     */
    @Override
    public String getNomeLocalita(int idLocalita, int idTipoCodice) {
        DatiLocalita dl = io.mapLocalita.get(idLocalita);
        if (dl != null) {
            return dl.mappaDescrizioni.get(idTipoCodice);
        }
        return null;
    }

    /**
     * Throws IllegalArgumentException for an unknown id, and the isBivio, isFermata, isOther and
     * isStazione predicates below inherit that behaviour.
     */
    @Override
    @Deprecated
    public IDatiTipoDiLocalita getTipoLocalita(int idLocalita) {
        DatiLocalita dl = io.mapLocalita.get(idLocalita);
        if (dl == null) {
            throw new IllegalArgumentException("ID Localita non valido");
        }
        return dl.getTipo();
    }

    @Override
    public boolean isBivio(int idLocalita) {
        IDatiTipoDiLocalita datiTipoDiLocalita = getTipoLocalita(idLocalita);
        return datiTipoDiLocalita.isBivio();
    }

    @Override
    public boolean isFermata(int idLocalita) {
        IDatiTipoDiLocalita datiTipoDiLocalita = getTipoLocalita(idLocalita);
        return datiTipoDiLocalita.isFermata();
    }

    @Override
    public boolean isOther(int idLocalita) {
        IDatiTipoDiLocalita datiTipoDiLocalita = getTipoLocalita(idLocalita);
        return datiTipoDiLocalita.isOther();
    }

    @Override
    public boolean isStazione(int idLocalita) {
        IDatiTipoDiLocalita datiTipoDiLocalita = getTipoLocalita(idLocalita);
        return datiTipoDiLocalita.isStazione();
    }

    /**
     * Rejects with ALTRO a locality with no type, with an unknown manager or with no descriptions
     * at all. It then fills in the descriptions per code type and checks that mandatory names are
     * unique. Only after that does it assign a fresh id, which overwrites whatever idLocalita the
     * caller set. The caller's description map is changed in place, even when the method then
     * returns NOME_OBBLIGATORIO_DUPLICATO.
     */
    @Override
    public ErroreCreazioneElementoInfra aggiungiLocalita(DatiLocalita dl) {
        if (dl.getTipo() == null) {
            return ErroreCreazioneElementoInfra.ALTRO;
        }
        if (!io.datiGestori.esisteGestore(dl.idGestore)) {
            return ErroreCreazioneElementoInfra.ALTRO;
        }
        if (dl.mappaDescrizioni.isEmpty()) {
            return ErroreCreazioneElementoInfra.ALTRO;
        }

        // For a mandatory code type, a missing description becomes the empty string and must
        // differ from the same code of every other locality. For an optional type, a missing value
        // or one starting with "~" is replaced by "~" plus the default mandatory description, so a
        // default of "ROMA" gives "~ROMA". An explicit value without the tilde is kept as written.
        List<IDatiTipoCodice> tipiCodice = io.getDatiComuni().getDatiTipiCodice().getTipiCodice();
        for (IDatiTipoCodice iDatiTipoCodice : tipiCodice) {
            String s1 = dl.mappaDescrizioni.get(iDatiTipoCodice.getID());
            if (iDatiTipoCodice.isObbligatorio()) {
                if (s1 == null) {
                    dl.mappaDescrizioni.put(iDatiTipoCodice.getID(), "");
                    s1 = "";
                }
                for (DatiLocalita dl2 : io.mapLocalita.values()) {
                    String s2 = dl2.mappaDescrizioni.get(iDatiTipoCodice.getID());
                    if ((dl.idLocalita != dl2.idLocalita) && s1.equals(s2)) {
                        return ErroreCreazioneElementoInfra.NOME_OBBLIGATORIO_DUPLICATO;
                    }
                }
            } else {
                if ((s1 == null) || s1.startsWith("~")) {
                    String def = dl.mappaDescrizioni.get(io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault().getID());
                    dl.mappaDescrizioni.put(iDatiTipoCodice.getID(), "~" + def);
                }
            }
        }

        // The id and uuid are set only after every check has passed; a uuid the caller supplied is
        // kept.
        dl.idLocalita = io.getNuovoIDLocalita();
        if (dl.uuid == null) {
            dl.uuid = UUID.randomUUID().toString();
        }
        io.mapLocalita.put(dl.idLocalita, dl);
        io.localitaModificate.add(dl.idLocalita);
        io.infrastrutturaModificata();
        return ErroreCreazioneElementoInfra.OK;
    }

    /**
     * Same checks and description filling as aggiungiLocalita, but the id must already be in the
     * map. The stored object is replaced by dl itself, not merged into it.
     */
    @Override
    public ErroreCreazioneElementoInfra modificaLocalita(DatiLocalita dl) {
        DatiLocalita dlOld = io.mapLocalita.get(dl.idLocalita);
        if (dlOld == null) {
            return ErroreCreazioneElementoInfra.ALTRO;
        }
        if (dl.getTipo() == null) {
            return ErroreCreazioneElementoInfra.ALTRO;
        }
        if (!io.datiGestori.esisteGestore(dl.idGestore)) {
            return ErroreCreazioneElementoInfra.ALTRO;
        }
        if (dl.mappaDescrizioni.isEmpty()) {
            return ErroreCreazioneElementoInfra.ALTRO;
        }

        List<IDatiTipoCodice> tipiCodice = io.getDatiComuni().getDatiTipiCodice().getTipiCodice();
        for (IDatiTipoCodice iDatiTipoCodice : tipiCodice) {
            String s1 = dl.mappaDescrizioni.get(iDatiTipoCodice.getID());
            if (iDatiTipoCodice.isObbligatorio()) {
                if (s1 == null) {
                    dl.mappaDescrizioni.put(iDatiTipoCodice.getID(), "");
                    s1 = "";
                }
                for (DatiLocalita dl2 : io.mapLocalita.values()) {
                    String s2 = dl2.mappaDescrizioni.get(iDatiTipoCodice.getID());
                    if ((dl.idLocalita != dl2.idLocalita) && s1.equals(s2)) {
                        return ErroreCreazioneElementoInfra.NOME_OBBLIGATORIO_DUPLICATO;
                    }
                }
            } else {
                if ((s1 == null) || s1.startsWith("~")) {
                    String def = dl.mappaDescrizioni.get(io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault().getID());
                    dl.mappaDescrizioni.put(iDatiTipoCodice.getID(), "~" + def);
                }
            }
        }

        boolean isModificaImpattanteRTC = false;

        // The uuid is taken from the stored object, so the locality keeps its identity whatever
        // uuid the caller's object carried.
        dl.uuid = dlOld.uuid;
        io.mapLocalita.put(dl.idLocalita, dl);
        io.localitaModificate.add(dl.idLocalita);

        if (isModificaImpattanteRTC) {
            resetRTCFamiglieETreniSingoliPerLocalita(dl.idLocalita);
        }
        io.infrastrutturaModificata();
        return ErroreCreazioneElementoInfra.OK;
    }

    /**
     * Returns false while any arc starts or ends at the locality, so arcs must be deleted first.
     * On success it removes the locality with its station matrices, straight itineraries and
     * arc-locality list. It does not touch mapDatiBinari, mapMarciapiedi or mapDepositi.
     */
    @Override
    public boolean eliminaLocalita(int idLocalita) {

        for (DatiArco da : io.mapArchi.values()) {
            if (da.idLocalitaProvenienza == idLocalita) {
                return false;
            } else {
                if (da.idLocalitaDestinazione == idLocalita) {
                    return false;
                }
            }
        }

        io.mapLocalita.remove(idLocalita);

        io.mapMatriciStazione.remove(idLocalita);
        io.mapDatiItinerariDrittaStazione.remove(idLocalita);
        io.mapDatiItinerariDrittaBivio.remove(idLocalita);
        io.mapDatiArcoLocalita.remove(idLocalita);
        io.localitaModificate.add(idLocalita);
        io.infrastrutturaModificata();
        return true;
    }

    /**
     * Returns the live map, so callers can change depots without the modified-set bookkeeping that
     * aggiungiDeposito does.
     */
    @Override
    public Map<Integer, Set<Integer>> mapDepositi() {
        return io.mapDepositi;
    }

    /**
     * Returns null for an unknown locality. For a station with no depots yet, it creates an empty
     * set and stores it, so the caller can add to it directly. A non-station with no entry still
     * gets null.
     */
    @Override
    public Set<Integer> getDepositiLocalita(int idLoc) {
        if (!io.mapLocalita.containsKey(idLoc)) {
            return null;
        }
        Set<Integer> ret = io.mapDepositi.get(idLoc);
        if ((ret == null) && isStazione(idLoc)) {
            ret = new HashSet<>();
            io.mapDepositi.put(idLoc, ret);
        }
        return ret;
    }

    /**
     * Does nothing if either id is unknown. The set is created on demand, and adding a depot
     * already present leaves it unchanged but still marks the locality as modified.
     */
    @Override
    public void aggiungiDeposito(int idLoc, int idDeposito) {
        if (!io.mapLocalita.containsKey(idLoc)) {
            return;
        }
        if (!io.mapLocalita.containsKey(idDeposito)) {
            return;
        }
        Set<Integer> setDepot = io.mapDepositi.get(idLoc);
        if (setDepot == null) {
            setDepot = new HashSet<>();
            io.mapDepositi.put(idLoc, setDepot);
        }
        setDepot.add(idDeposito);
        io.localitaModificate.add(idLoc);
        io.infrastrutturaModificata();
    }

    /**
     * Refuses with false while any train rotation cached for this locality has a manoeuvre that
     * uses the depot. It returns true even when the depot was not listed. When the last depot
     * goes, the whole entry is removed, so mapDepositi keeps no empty sets.
     */
    @Override
    public boolean eliminaDeposito(int idLoc, int idDeposito) {
        if (!io.mapLocalita.containsKey(idLoc)) {
            return false;
        }

        Set<Integer> giriPossibili = io.cacheMapGiriTreniLocalita.get(idLoc);
        if (giriPossibili != null) {
            for (int idGiro : giriPossibili) {
                for (DatiManovra dm : io.mapManovre.get(idGiro)) {
                    if (dm.idLocalitaDeposito == idDeposito) {
                        return false;
                    }
                }
            }
        }

        Set<Integer> setDepot = io.mapDepositi.get(idLoc);
        if (setDepot != null) {
            setDepot.remove(idDeposito);
            if (setDepot.isEmpty()) {
                io.mapDepositi.remove(idLoc);
            }
        }

        io.localitaModificate.add(idLoc);
        io.infrastrutturaModificata();
        return true;
    }

    /**
     * Live map: writing to it bypasses the checks, the memo invalidation and the modified-id
     * bookkeeping of aggiungiArco and modificaArco.
     */
    @Override
    public Map<Integer, DatiArco> mapArchi() {
        return io.mapArchi;
    }

    @Override
    public Map<String, Integer> getMapNomiArchi(int idTipoCodice) {
        Map<String, Integer> ret = new HashMap<>();
        for (DatiArco da : io.mapArchi.values()) {
            String s = da.mappaDescrizioni.get(idTipoCodice);
            if (s != null) {
                ret.put(s, da.idArco);
            }
        }
        return ret;
    }

    /**
     * Returns null for an unknown arc id.
     */
    @Override
    @Deprecated
    public IDatiTipoDiArco getTipoArco(int idArco) {
        DatiArco da = io.mapArchi.get(idArco);
        if (da != null) {
            return da.getTipo();
        }
        return null;
    }

    /**
     * Rejects with ALTRO an arc that starts and ends at the same locality, one with an unknown
     * type, manager or endpoint, and one whose line is set but unknown. Descriptions are then
     * filled and checked for uniqueness as for localities, but against other arcs. The new arc
     * does not yet appear in its endpoints' arc-locality lists.
     */
    @Override
    public ErroreCreazioneElementoInfra aggiungiArco(DatiArco da) {
        if (da.idLocalitaProvenienza == da.idLocalitaDestinazione) {
            return ErroreCreazioneElementoInfra.ALTRO;
        }
        if (!io.tipiDiArco.esisteTipoDiArco(da.getTipo())) {
            return ErroreCreazioneElementoInfra.ALTRO;
        }
        if (!io.datiGestori.esisteGestore(da.idGestore)) {
            return ErroreCreazioneElementoInfra.ALTRO;
        }
        if (!io.mapLocalita.containsKey(da.idLocalitaProvenienza)) {
            return ErroreCreazioneElementoInfra.ALTRO;
        }
        if (!io.mapLocalita.containsKey(da.idLocalitaDestinazione)) {
            return ErroreCreazioneElementoInfra.ALTRO;
        }
        if (da.idLinea != null && !io.linee.esisteLinea(da.idLinea)) {
            return ErroreCreazioneElementoInfra.ALTRO;
        }

        List<IDatiTipoCodice> tipiCodice = io.getDatiComuni().getDatiTipiCodice().getTipiCodice();
        for (IDatiTipoCodice iDatiTipoCodice : tipiCodice) {
            String s1 = da.mappaDescrizioni.get(iDatiTipoCodice.getID());
            if (iDatiTipoCodice.isObbligatorio()) {
                if (s1 == null) {
                    da.mappaDescrizioni.put(iDatiTipoCodice.getID(), "");
                    s1 = "";
                }
                for (DatiArco da2 : io.mapArchi.values()) {
                    String s2 = da2.mappaDescrizioni.get(iDatiTipoCodice.getID());
                    if ((da.idArco != da2.idArco) && s1.equals(s2)) {
                        return ErroreCreazioneElementoInfra.NOME_OBBLIGATORIO_DUPLICATO;
                    }
                }
            } else {
                if ((s1 == null) || s1.startsWith("~")) {
                    String def = da.mappaDescrizioni.get(io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault().getID());
                    da.mappaDescrizioni.put(iDatiTipoCodice.getID(), "~" + def);
                }
            }
        }

        da.idArco = io.getNuovoIDArco();
        if (da.uuid == null) {
            da.uuid = UUID.randomUUID().toString();
        }
        io.mapArchi.put(da.idArco, da);
        // Dropping both endpoints from the memo makes the next read of their arc lists run the
        // coherence check, which inserts the new arc next to a same-line, same-progressivo arc or
        // on side X.
        datiArcoLocalitaVerificati.remove(da.idLocalitaProvenienza);
        datiArcoLocalitaVerificati.remove(da.idLocalitaDestinazione);
        io.archiModificati.add(da.idArco);
        // The arc cache is rebuilt only when the arc belongs to a line.
        if (da.idLinea != null) {
            io.cache.invalidaCacheArchi();
        }
        io.infrastrutturaModificata();
        return ErroreCreazioneElementoInfra.OK;
    }

    /**
     * Same validation as aggiungiArco, plus the arc id must already exist. The stored arc is
     * replaced by da with the old uuid. Trains and families whose path uses the arc get their RTC
     * data reset. The memo is cleared only for the endpoints of the new version.
     */
    @Override
    public ErroreCreazioneElementoInfra modificaArco(DatiArco da) {
        if (da.idLocalitaProvenienza == da.idLocalitaDestinazione) {
            return ErroreCreazioneElementoInfra.ALTRO;
        }
        DatiArco daOld = io.mapArchi.get(da.idArco);
        if (daOld == null) {
            return ErroreCreazioneElementoInfra.ALTRO;
        }
        if (!io.tipiDiArco.esisteTipoDiArco(da.getTipo())) {
            return ErroreCreazioneElementoInfra.ALTRO;
        }
        if (!io.datiGestori.esisteGestore(da.idGestore)) {
            return ErroreCreazioneElementoInfra.ALTRO;
        }
        if (!io.mapLocalita.containsKey(da.idLocalitaProvenienza)) {
            return ErroreCreazioneElementoInfra.ALTRO;
        }
        if (!io.mapLocalita.containsKey(da.idLocalitaDestinazione)) {
            return ErroreCreazioneElementoInfra.ALTRO;
        }
        if (da.idLinea != null && !io.linee.esisteLinea(da.idLinea)) {
            return ErroreCreazioneElementoInfra.ALTRO;
        }

        List<IDatiTipoCodice> tipiCodice = io.getDatiComuni().getDatiTipiCodice().getTipiCodice();
        for (IDatiTipoCodice iDatiTipoCodice : tipiCodice) {
            String s1 = da.mappaDescrizioni.get(iDatiTipoCodice.getID());
            if (iDatiTipoCodice.isObbligatorio()) {
                if (s1 == null) {
                    da.mappaDescrizioni.put(iDatiTipoCodice.getID(), "");
                    s1 = "";
                }
                for (DatiArco da2 : io.mapArchi.values()) {
                    String s2 = da2.mappaDescrizioni.get(iDatiTipoCodice.getID());
                    if ((da.idArco != da2.idArco) && s1.equals(s2)) {
                        return ErroreCreazioneElementoInfra.NOME_OBBLIGATORIO_DUPLICATO;
                    }
                }
            } else {
                if ((s1 == null) || s1.startsWith("~")) {
                    String def = da.mappaDescrizioni.get(io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault().getID());
                    da.mappaDescrizioni.put(iDatiTipoCodice.getID(), "~" + def);
                }
            }
        }

        da.uuid = daOld.uuid;
        io.mapArchi.put(da.idArco, da);
        datiArcoLocalitaVerificati.remove(da.idLocalitaProvenienza);
        datiArcoLocalitaVerificati.remove(da.idLocalitaDestinazione);
        resetRTCFamiglieETreniSingoliPerArco(da.idArco);
        io.archiModificati.add(da.idArco);
        io.infrastrutturaModificata();
        return ErroreCreazioneElementoInfra.OK;
    }

    /**
     * An arc still in the path of a train or a family is kept. The lookup uses the path caches.
     * The arc cache is rebuilt, so that its line no longer lists the arc.
     */
    @Override
    public boolean eliminaArco(int idArco) {
        if (isArcoInUso(idArco)) {
            return false;
        } else {
            eliminaArcoPriv(idArco);
            io.cache.invalidaCacheArchi();
            // Runs only on the success path, after the arc and its references are gone.
            io.infrastrutturaModificata();
            return true;
        }
    }

    /**
     * Removes the arc and every reference to it held for both endpoints: station matrices,
     * arc-locality lists, station straight itineraries, junction itineraries and the two path
     * caches. It performs no usage check, so callers must check isArcoInUso first, as eliminaArco
     * does. idArco must exist, because the removed DatiArco is dereferenced at once.
     */
    public void eliminaArcoPriv(int idArco) {

        DatiArco da = io.mapArchi.remove(idArco);

        // ID LOCALITA PROVENIENZA
        MatriciStazione ms = io.mapMatriciStazione.get(da.idLocalitaProvenienza);
        if (ms != null) {
            ms.eliminaArco(idArco);
        }
        // The removal goes through the iterator, so the list can be edited while it is being
        // walked without a ConcurrentModificationException.
        LinkedList<DatiArcoLocalita> ldal = io.mapDatiArcoLocalita.get(da.idLocalitaProvenienza);
        if (ldal != null) {
            Iterator<DatiArcoLocalita> iDAL = ldal.iterator();
            while (iDAL.hasNext()) {
                DatiArcoLocalita dal = iDAL.next();
                if (dal.idArco == idArco) {
                    iDAL.remove();
                }
            }
        }

        // ID LOCALITA DESTINAZIONE
        ms = io.mapMatriciStazione.get(da.idLocalitaDestinazione);
        if (ms != null) {
            ms.eliminaArco(idArco);
        }
        ldal = io.mapDatiArcoLocalita.get(da.idLocalitaDestinazione);
        if (ldal != null) {
            Iterator<DatiArcoLocalita> iDAL = ldal.iterator();
            while (iDAL.hasNext()) {
                DatiArcoLocalita dal = iDAL.next();
                if (dal.idArco == idArco) {
                    iDAL.remove();
                }
            }
        }

        // Only station itineraries that lead from this arc are removed; the rest of the set stays.
        if (io.mapDatiItinerariDrittaStazione.get(da.idLocalitaProvenienza) != null) {
            Iterator<DatiItinerarioDrittaStazione> iDIDS = io.mapDatiItinerariDrittaStazione.get(da.idLocalitaProvenienza).iterator();
            while (iDIDS.hasNext()) {
                if (iDIDS.next().idArco == idArco) {
                    iDIDS.remove();
                }
            }
        }

        if (io.mapDatiItinerariDrittaStazione.get(da.idLocalitaDestinazione) != null) {
            Iterator<DatiItinerarioDrittaStazione> iDIDS = io.mapDatiItinerariDrittaStazione.get(da.idLocalitaDestinazione).iterator();
            while (iDIDS.hasNext()) {
                if (iDIDS.next().idArco == idArco) {
                    iDIDS.remove();
                }
            }
        }

        // A junction itinerary is dropped if the arc is either its entry or its exit.
        if (io.mapDatiItinerariDrittaBivio.get(da.idLocalitaProvenienza) != null) {
            Iterator<DatiItinerarioDrittaBivio> iDIDS = io.mapDatiItinerariDrittaBivio.get(da.idLocalitaProvenienza).iterator();
            while (iDIDS.hasNext()) {
                DatiItinerarioDrittaBivio didb = iDIDS.next();
                if ((didb.idArcoIngresso == idArco) || (didb.idArcoUscita == idArco)) {
                    iDIDS.remove();
                }
            }
        }

        if (io.mapDatiItinerariDrittaBivio.get(da.idLocalitaDestinazione) != null) {
            Iterator<DatiItinerarioDrittaBivio> iDIDS = io.mapDatiItinerariDrittaBivio.get(da.idLocalitaDestinazione).iterator();
            while (iDIDS.hasNext()) {
                DatiItinerarioDrittaBivio didb = iDIDS.next();
                if ((didb.idArcoIngresso == idArco) || (didb.idArcoUscita == idArco)) {
                    iDIDS.remove();
                }
            }
        }

        // Clearing both cache entries makes isArcoInUso report false for this id afterwards.
        io.cacheMapPercorsoArco.remove(idArco);
        io.cacheMapPercorsoFamiglie.remove(idArco);
        io.archiModificati.add(idArco);
        datiArcoLocalitaVerificati.remove(da.idLocalitaProvenienza);
        datiArcoLocalitaVerificati.remove(da.idLocalitaDestinazione);

    }

    /**
     * Answers from the path caches alone: an arc counts as in use when at least one train id or
     * family id is cached for it, and an empty cached set counts as unused. The answer is only as
     * current as those caches.
     */
    @Override
    public boolean isArcoInUso(int idArco) {
        HashSet<IDTreno> st = io.cacheMapPercorsoArco.get(idArco);
        if ((st != null) && !st.isEmpty()) {
            return true;
        }
        HashSet<Integer> sf = io.cacheMapPercorsoFamiglie.get(idArco);
        if ((sf != null) && !sf.isEmpty()) {
            return true;
        }
        return false;

    }

    /**
     * Returns the live map when the locality has tracks; otherwise a new empty map that is not
     * stored, so additions to it are lost.
     */
    @Override
    public Map<Integer, DatiBinario> getBinariStazione(int idLocalita) {
        Map<Integer, DatiBinario> ret = io.mapDatiBinari.get(idLocalita);
        if (ret == null) {
            return new HashMap<>();
        }
        return ret;
    }

    /**
     * Sums the track counts of all localities.
     */
    @Override
    public int contaBinariStazione() {
        int count = 0;
        for (Map<Integer, DatiBinario> mapBinariStaz : io.mapDatiBinari.values()) {
            count += mapBinariStaz.size();
        }
        return count;
    }

    /**
     * Returns null if the locality has no track map, the track is unknown, or it has no
     * description under that code type.
     */
    @Override
    public String getNomeBinarioStazione(int idLocalita, int idBinario, int idTipoCodice) {
        Map<Integer, DatiBinario> m = io.mapDatiBinari.get(idLocalita);
        if (m == null) {
            return null;
        }
        return m.containsKey(idBinario) ? m.get(idBinario).mappaDescrizioniBinario.get(idTipoCodice) : null;
    }

    /**
     * Throws for an unknown locality. The new track gets position 1000 so that it sorts after the
     * existing tracks and platforms. The coherence check then renumbers it to the end: with items
     * at 1, 2 and 3 it becomes 4. Only the given code type receives the name.
     */
    @Override
    public DatiBinario aggiungiBinario(int idLocalita, int idTipoCodice, String nome) {
        if (io.mapLocalita.get(idLocalita) == null) {
            throw new IllegalArgumentException("Unknown station");
        }
        DatiBinario db = new DatiBinario(true);
        db.uuid = UUID.randomUUID().toString();
        db.posizione = 1000;
        db.idBinario = io.getNuovoIDBinario();
        db.idLocalita = idLocalita;
        db.mappaDescrizioniBinario.put(idTipoCodice, nome);
        Map<Integer, DatiBinario> mapDB = io.mapDatiBinari.get(db.idLocalita);
        if (mapDB == null) {
            mapDB = new HashMap<>();
            io.mapDatiBinari.put(db.idLocalita, mapDB);
        }
        mapDB.put(db.idBinario, db);
        controllaCoerenzaBinariMarciapiedi(idLocalita);
        io.localitaModificate.add(idLocalita);
        io.binariModificati.add(db.idBinario);
        io.infrastrutturaModificata();
        return db;
    }

    @Override
    public DatiBinario aggiungiBinario(int idLocalita, String nome) {
        if (io.mapLocalita.get(idLocalita) == null) {
            throw new IllegalArgumentException("Unknown station");
        }
        DatiBinario db = new DatiBinario(true);
        db.uuid = UUID.randomUUID().toString();
        db.posizione = 1000;
        db.idBinario = io.getNuovoIDBinario();
        db.idLocalita = idLocalita;
        for (IDatiTipoCodice dtc : this.io.tipiCodice.getTipiCodice()) {
            db.mappaDescrizioniBinario.put(dtc.getID(), nome);
        }
        Map<Integer, DatiBinario> mapDB = io.mapDatiBinari.get(db.idLocalita);
        if (mapDB == null) {
            mapDB = new HashMap<>();
            io.mapDatiBinari.put(db.idLocalita, mapDB);
        }
        mapDB.put(db.idBinario, db);
        controllaCoerenzaBinariMarciapiedi(idLocalita);
        io.localitaModificate.add(idLocalita);
        io.binariModificati.add(db.idBinario);
        io.infrastrutturaModificata();
        return db;
    }

    /**
     * Creates a new track from dbOld with a fresh id; the uuid, descriptions, signals, length,
     * platform link and axis position are copied from dbOld. With aggiungiInFondo it goes to
     * position 1000 and is renumbered to the end. Otherwise it takes dbOld's position and no
     * coherence check runs, so both tracks share that position until a later check.
     */
    @Override
    public DatiBinario aggiungiBinario(DatiBinario dbOld, boolean aggiungiInFondo) {
        if (io.mapLocalita.get(dbOld.idLocalita) == null) {
            throw new IllegalArgumentException("Unknown station");
        }
        DatiBinario dbNew = new DatiBinario(true);
        dbNew.uuid = dbOld.uuid;
        dbNew.idBinario = io.getNuovoIDBinario();
        dbNew.idLocalita = dbOld.idLocalita;
        dbNew.mappaDescrizioniBinario.putAll(dbOld.mappaDescrizioniBinario);
        dbNew.mappaDescrizioniSegnaleSx.putAll(dbOld.mappaDescrizioniSegnaleSx);
        dbNew.mappaDescrizioniSegnaleDx.putAll(dbOld.mappaDescrizioniSegnaleDx);
        dbNew.lunghezza = dbOld.lunghezza;
        dbNew.idMarciapiede = dbOld.idMarciapiede;
        if (aggiungiInFondo) {
            dbNew.posizione = 1000;
        } else {
            dbNew.posizione = dbOld.posizione;
        }
        dbNew.posizioneAsseStazione = dbOld.posizioneAsseStazione;
        Map<Integer, DatiBinario> mapDB = io.mapDatiBinari.get(dbNew.idLocalita);
        if (mapDB == null) {
            mapDB = new HashMap<>();
            io.mapDatiBinari.put(dbNew.idLocalita, mapDB);
        }
        mapDB.put(dbNew.idBinario, dbNew);
        if (aggiungiInFondo) {
            controllaCoerenzaBinariMarciapiedi(dbNew.idLocalita);
        }
        io.localitaModificate.add(dbNew.idLocalita);
        io.binariModificati.add(dbNew.idBinario);
        io.infrastrutturaModificata();
        return dbNew;
    }

    /**
     * Replaces the stored track with db only if the locality's map already holds that track id for
     * the same locality; otherwise it returns false. The old uuid is kept. Positions and platform
     * links are recomputed, and RTC data of trains and families visiting the station is reset.
     */
    @Override
    public boolean modificaBinario(DatiBinario db) {
        Map<Integer, DatiBinario> mapDB = io.mapDatiBinari.get(db.idLocalita);
        if (mapDB != null) {
            DatiBinario dbOld = mapDB.get(db.idBinario);
            if ((dbOld != null) && (dbOld.idLocalita == db.idLocalita)) {
                db.uuid = dbOld.uuid;
                mapDB.put(db.idBinario, db);
                controllaCoerenzaBinariMarciapiedi(db.idLocalita);
                io.localitaModificate.add(db.idLocalita);
                io.binariModificati.add(db.idBinario);
                resetRTCFamiglieETreniSingoliPerLocalita(db.idLocalita);
                io.infrastrutturaModificata();
                return true;
            }
        }
        return false;
    }

    /**
     * Tracks and platforms of a station share one position sequence, so it is checked as a whole.
     * A renumbering runs when positions are not exactly 1..n, when two objects share a position,
     * or when a track points to a platform that no longer exists. After renumbering, each track is
     * linked to the platform just before it, or failing that to the one just after it. It does
     * nothing for a station without tracks.
     */
    private void controllaCoerenzaBinariMarciapiedi(int idLocalita) {

        Map<Integer, DatiBinario> mapDB = io.mapDatiBinari.get(idLocalita);
        Map<Integer, DatiMarciapiede> mapDM = io.mapMarciapiedi.get(idLocalita);

        if ((mapDB == null) || (mapDB.isEmpty())) {
            return;
        }

        // A station with no platforms gets a local empty map, which is not stored; it only lets
        // the loops below run.
        if (mapDM == null) {
            mapDM = new HashMap<>();
        }

        // Each key holds every track and platform at that position, mixed in one HashSet, so a set
        // of size two or more means an overlap.
        TreeMap<Integer, HashSet<Object>> mapPosizioni = new TreeMap<>();
        boolean sovrapposti = false;
        boolean marciapiedeMancante = false;

        for (DatiBinario db : mapDB.values()) {
            if ((db.idMarciapiede != null) && !mapDM.containsKey(db.idMarciapiede)) {
                marciapiedeMancante = true;
            }
            // mapDB is non-empty at this point, so mapPosizioni ends with at least one key and
            // lastKey() below cannot throw.
            HashSet<Object> so = mapPosizioni.get(db.posizione);
            if (so == null) {
                so = new HashSet<>();
                mapPosizioni.put(db.posizione, so);
            }
            so.add(db);
            if (so.size() > 1) {
                sovrapposti = true;
            }
        }

        for (DatiMarciapiede dm : mapDM.values()) {
            HashSet<Object> so = mapPosizioni.get(dm.posizione);
            if (so == null) {
                so = new HashSet<>();
                mapPosizioni.put(dm.posizione, so);
            }
            so.add(dm);
            if (so.size() > 1) {
                sovrapposti = true;
            }
        }

        // With no platforms left, no track may keep a link, whether or not a renumbering follows.
        if (mapDM.isEmpty()) {
            for (DatiBinario db : mapDB.values()) {
                db.idMarciapiede = null;
            }
        }

        // Renumbering is needed when positions are not exactly 1..n with no two objects sharing a
        // position, or when a track links to a platform that no longer exists. For example, tracks at 1, 2 and 1000 give lastKey 1000 against size 3, so the
        // items are renumbered to 1, 2, 3. Tracks at 1, 1 and 2 have lastKey 2 and size 2, but
        // they are flagged as overlapping.
        if ((mapPosizioni.lastKey() != mapPosizioni.size()) || sovrapposti || marciapiedeMancante) {

            // A single counter runs across tracks and platforms in order of old position. Objects
            // that shared a position are numbered in HashSet order, so their relative order is not
            // fixed. Only objects whose number changes are recorded as modified.
            int p = 1;

            for (Entry<Integer, HashSet<Object>> ePos : mapPosizioni.entrySet()) {
                for (Object o : ePos.getValue()) {

                    if (o instanceof DatiBinario) {
                        DatiBinario db = (DatiBinario) o;
                        int temp = p++;
                        if (temp != db.posizione) {
                            db.posizione = temp;
                            io.binariModificati.add(db.idBinario);
                        }
                    }

                    if (o instanceof DatiMarciapiede) {
                        DatiMarciapiede dm = (DatiMarciapiede) o;
                        int temp = p++;
                        if (temp != dm.posizione) {
                            dm.posizione = temp;
                            io.marciapiediModificati.add(dm.idMarciapiede);
                        }
                    }

                }
            }

            // After renumbering, positions are unique, so each key here holds one object. Every
            // track link is cleared first and then rebuilt from adjacency.
            TreeMap<Integer, Object> mapPosizioni2 = new TreeMap<>();
            for (DatiBinario db : mapDB.values()) {
                db.idMarciapiede = null;
                mapPosizioni2.put(db.posizione, db);
            }
            for (DatiMarciapiede dm : mapDM.values()) {
                mapPosizioni2.put(dm.posizione, dm);
            }
            // Walking in position order, a track right after a platform takes that platform, and a
            // track right before a platform takes it only if still unlinked. For P1 T1 P2, T1 gets
            // P1. For T1 P1 T2, both tracks get P1.
            Object oPrec = null;
            for (Entry<Integer, Object> eio : mapPosizioni2.entrySet()) {

                if ((oPrec instanceof DatiMarciapiede) && (eio.getValue() instanceof DatiBinario)) {
                    DatiBinario db = (DatiBinario) eio.getValue();
                    DatiMarciapiede dm = (DatiMarciapiede) oPrec;
                    db.idMarciapiede = dm.idMarciapiede;
                }
                if ((oPrec instanceof DatiBinario) && (eio.getValue() instanceof DatiMarciapiede)) {
                    DatiBinario db = (DatiBinario) oPrec;
                    DatiMarciapiede dm = (DatiMarciapiede) eio.getValue();
                    if (db.idMarciapiede == null) {
                        db.idMarciapiede = dm.idMarciapiede;
                    }
                }

                oPrec = eio.getValue();
            }

        }
    }

    /**
     * The locality must have a track map, because mapDB is used without a null check. It returns
     * an empty set both when the track is absent and after a successful delete. When the track is
     * in use, it returns the train ids and family ids that use it and changes nothing.
     */
    @Override
    public Set<Object> eliminaBinario(int idLocalita, int idBinario) {
        Map<Integer, DatiBinario> mapDB = io.mapDatiBinari.get(idLocalita);
        if (!mapDB.containsKey(idBinario)) {
            return Collections.EMPTY_SET;
        }
        Set<Object> ret = isBinarioInUso(idLocalita, idBinario);
        if (!ret.isEmpty()) {
            return ret;
        }
        // The track is removed from the matrices and from station straight itineraries before it
        // leaves the map. Positions and platform links are then recomputed so the remaining items
        // close the gap.
        MatriciStazione ms = io.mapMatriciStazione.get(idLocalita);
        if (ms != null) {
            ms.eliminaBinario(idBinario);
        }
        if (io.mapDatiItinerariDrittaStazione.get(idLocalita) != null) {
            Iterator<DatiItinerarioDrittaStazione> iDIDS = io.mapDatiItinerariDrittaStazione.get(idLocalita).iterator();
            while (iDIDS.hasNext()) {
                DatiItinerarioDrittaStazione dids = iDIDS.next();
                if (dids.idBinarioStazione == idBinario) {
                    iDIDS.remove();
                }
            }
        }
        mapDB.remove(idBinario);
        controllaCoerenzaBinariMarciapiedi(idLocalita);
        io.localitaModificate.add(idLocalita);
        io.binariModificati.add(idBinario);
        io.infrastrutturaModificata();
        return Collections.EMPTY_SET;
    }

    /**
     * Returns a mixed set: IDTreno values for trains and Integer ids for families. Trains are
     * taken from the cache of trains through this locality, and one is added if any stop on its
     * path is placed on this track id. Families are all scanned, and one is added when a path
     * entry at this locality names the track as first or second placement. The locality must have
     * a track map.
     */
    public Set<Object> isBinarioInUso(int idLocalita, int idBinario) {
        Map<Integer, DatiBinario> mapDB = io.mapDatiBinari.get(idLocalita);
        if (!mapDB.containsKey(idBinario)) {
            return Collections.EMPTY_SET;
        }
        Set<Object> ret = new HashSet<>();
        Set<IDTreno> setTreni = io.cacheMapPercorsoLocalita.get(idLocalita);
        if (setTreni != null) {
            for (IDTreno idT : setTreni) {
                for (DatiPercorsoLocalita dpl : io.mapTreni.get(idT).getPercorsoTreno()) {
                    if ((dpl.idBinarioPiazzamento != null
                            && (dpl.idBinarioPiazzamento == idBinario))) {
                        ret.add(idT);
                    }
                }
            }
        }
        for (DatiFamigliaTreni dft : io.mapFamiglie.values()) {
            LinkedList<DatiFamigliaPercorsoLocalita> percorsoF = io.percorsoFamiglie.get(dft.idFamiglia);
            if (dft.idFamiglia == 1705) {
                System.out.println("");
            }
            for (DatiFamigliaPercorsoLocalita dfpl : percorsoF) {

                if ((dfpl.idLocalita == idLocalita) && (Objects.equals(dfpl.getPiazzamento1(), idBinario) || Objects.equals(dfpl.getPiazzamento2(), idBinario))) {
                    ret.add(dft.idFamiglia);
                }
            }
        }
        return ret;
    }

    /**
     * Rebuilds a locality-to-arc-to-data map from the stored lists, without running the coherence
     * check. The maps are new, but the DatiArcoLocalita objects are the stored ones.
     */
    @Override
    public Map<Integer, Map<Integer, DatiArcoLocalita>> mapDatiArcoLocalita() {
        Map<Integer, Map<Integer, DatiArcoLocalita>> ret = new HashMap<>();
        for (LinkedList<DatiArcoLocalita> ldal : io.mapDatiArcoLocalita.values()) {
            for (DatiArcoLocalita dal : ldal) {
                Map<Integer, DatiArcoLocalita> mdal = ret.get(dal.idLocalita);
                if (mdal == null) {
                    mdal = new HashMap<>();
                    ret.put(dal.idLocalita, mdal);
                }
                mdal.put(dal.idArco, dal);
            }
        }
        return ret;
    }

    /**
     * Creates and stores an empty list for a locality that has none, which the coherence check
     * requires, since it throws on a missing list. It then repairs the list if needed and returns
     * the live list, never null.
     */
    public LinkedList<DatiArcoLocalita> getDatiArcoLocalitaList(int idLocalita) {
        LinkedList<DatiArcoLocalita> ldal = io.mapDatiArcoLocalita.get(idLocalita);
        if (ldal == null) {
            ldal = new LinkedList<>();
            io.mapDatiArcoLocalita.put(idLocalita, ldal);
        }
        controllaCoerenzaDatiArcoLocalita(idLocalita);
        return ldal;
    }

    /**
     * Keyed by arc id and including arcs on side X; the values are the live stored objects.
     */
    @Override
    public Map<Integer, DatiArcoLocalita> getDatiArcoLocalitaIndet(int idLocalita) {

        LinkedList<DatiArcoLocalita> ldal = getDatiArcoLocalitaList(idLocalita);
        if (ldal == null) {
            return null;
        }

        HashMap<Integer, DatiArcoLocalita> ret = new HashMap<>();
        for (DatiArcoLocalita dal : ldal) {
            ret.put(dal.idArco, dal);
        }
        return ret;

    }

    /**
     * Same as getDatiArcoLocalitaIndet with every side-X arc left out.
     */
    @Override
    public Map<Integer, DatiArcoLocalita> getDatiArcoLocalitaNoIndet(int idLocalita) {

        Map<Integer, DatiArcoLocalita> temp = getDatiArcoLocalitaIndet(idLocalita);
        if (temp == null) {
            return null;
        }

        HashMap<Integer, DatiArcoLocalita> ret = new HashMap<>();
        for (DatiArcoLocalita dal : temp.values()) {
            if (dal.lato != LatoStazione.X) {
                ret.put(dal.idArco, dal);
            }
        }
        return ret;

    }

    //NEL LEGACY L'ARCO NON DEVE MAI ESSERE INDET
    @Override
    public Map<Integer, DatiArcoLocalita> getDatiArcoLocalitaLegacy(int idLocalita) {

        //TEMP = L'ELENCO DEI DATI ARCO LOCALITA, COMPRESI GLI ARCHI INDET
        List<DatiArcoLocalita> temp = getDatiArcoLocalitaList(idLocalita);
        if (temp == null) {
            return null;
        }

        // Works on copies, so the stored list keeps its side-X arcs and its positions. Arcs on
        // side X are moved to side S with their position raised by 100. After compaction, side
        // positions start at 0, so the moved arcs land after the S arcs as long as the side holds
        // fewer than 100 of them.
        LinkedList<DatiArcoLocalita> lret = new LinkedList<>();

        //TEMP1 = COPIE DEI DATI DI TEMP, CON GLI ARCHI INDET SPOSTATI A S
        LinkedList<DatiArcoLocalita> temp1 = new LinkedList<>();

        for (DatiArcoLocalita dalc : temp) {

            if (dalc.lato != LatoStazione.X) {
                temp1.add(new DatiArcoLocalita(dalc));
            } else {
                DatiArcoLocalita dalNew = new DatiArcoLocalita(dalc);
                dalNew.lato = LatoStazione.S;
                dalNew.posizione += 100;
                temp1.add(dalNew);
            }

        }

        //SE IN LRET C'E' GIA' UN ARCO FSB CON STESSA LINEA E STESSO PROGRESSIVO, L'ARCO NE PRENDE LA POSIZIONE
        DatiArco dac;
        DatiArcoLocalita dalNew;
        // If an already collected entry belongs to an FSB arc on the same line with the same
        // progressivo, the current copy takes that entry's position; with several matches the last
        // one wins. dalNew is the same object as dalc, so either branch below adds dalc, and only
        // its position may have changed.
        for (DatiArcoLocalita dalc : temp1) {
            dac = io.mapArchi.get(dalc.idArco);
            dalNew = null;
            for (DatiArcoLocalita dal : lret) {
                DatiArco da = io.mapArchi.get(dal.idArco);

                if (dac.idLinea != null
                        && Objects.equals(dac.idLinea, da.idLinea)
                        && Objects.equals(dac.progressivo, da.progressivo)
                        && (da.getTipo().isFSB())) {
                    dalNew = dalc;
                    dalNew.posizione = dal.posizione;
                }
            }
            if (dalNew == null) {
                lret.add(dalc);
            } else {
                lret.add(dalNew);
            }
        }

        // The renumbering below walks lret in the order set by DatiArcoLocalita's compareTo and
        // starts again from 0 whenever the side changes.
        Collections.sort(lret);
        Integer posOld;
        Integer posNew = -1;
        posOld = null;
        LatoStazione lato = LatoStazione.S;
        // Equal positions within a side stay equal and distinct positions become consecutive. For
        // example, S positions 0, 2, 2, 5 become 0, 1, 1, 2, so arcs that shared a position
        // through the FSB rule still share one.
        for (DatiArcoLocalita dal : lret) {
            if (dal.lato != lato) {
                posNew = -1;
                posOld = null;
                lato = dal.lato;
            }
            if ((posOld != null) && (posOld == dal.posizione)) {
                dal.posizione = posNew;
            } else {
                posOld = dal.posizione;
                posNew++;
                dal.posizione = posNew;
            }
        }

        HashMap<Integer, DatiArcoLocalita> ret = new HashMap<>();
        for (DatiArcoLocalita dal : lret) {
            ret.put(dal.idArco, dal);
        }
        return ret;

    }

    /**
     * Reads the raw stored list without the coherence check, so a newly added arc not yet inserted
     * gives null, just as an unknown locality does.
     */
    @Override
    public LatoStazione getLatoArcoLocalita(int idLocalita, int idArco) {
        LinkedList<DatiArcoLocalita> ldal = io.mapDatiArcoLocalita.get(idLocalita);
        if (ldal == null) {
            return null;
        }
        for (DatiArcoLocalita dal : ldal) {
            if (dal.idArco == idArco) {
                return dal.lato;
            }
        }
        return null;
    }

    /**
     * Replaces the locality's arc list wholesale with a copy of the given set; a null or empty set
     * removes the list. The memo entry is dropped first so the check that follows runs, adds any
     * arc of the locality missing from the set, and drops entries for arcs that no longer exist.
     */
    @Override
    public void modificaDatiArcoLocalita(int idLocalita, Set<DatiArcoLocalita> nuoviDatiArcoLocalita) {
        datiArcoLocalitaVerificati.remove(idLocalita);
        if ((nuoviDatiArcoLocalita == null) || (nuoviDatiArcoLocalita.isEmpty())) {
            io.mapDatiArcoLocalita.remove(idLocalita);
        } else {
            io.mapDatiArcoLocalita.put(idLocalita, new LinkedList<>(nuoviDatiArcoLocalita));
            controllaCoerenzaDatiArcoLocalita(idLocalita);
        }
        io.localitaModificate.add(idLocalita);
        resetRTCFamiglieETreniSingoliPerLocalita(idLocalita);
        io.infrastrutturaModificata();
    }

    /**
     * Throws when the locality has no list and returns at once when it is memoised. Otherwise it
     * collects the arcs that touch the locality but are not listed. It drops entries whose arc is
     * gone and re-queues some side-X FSB entries. Each queued arc is placed next to a listed arc
     * with the same line and progressivo, and the rest go to side X. The list is then compacted
     * and the locality memoised.
     */
    private void controllaCoerenzaDatiArcoLocalita(int idLocalita) {

        LinkedList<DatiArcoLocalita> ldal = io.mapDatiArcoLocalita.get(idLocalita);
        if (ldal == null) {
            throw new RuntimeException("Non posso arrivare nella condizione di controllare la corerenza di DatiArcoLocalita di una località non inizializzata");
        }

        if (datiArcoLocalitaVerificati.contains(idLocalita)) {
            return;
        }

        boolean modificato = false;

        Set<DatiArco> daNonPresenti = new HashSet<>();
        for (DatiArco da : io.mapArchi.values()) {
            if ((da.idLocalitaProvenienza != idLocalita) && (da.idLocalitaDestinazione != idLocalita)) {
                continue;
            }
            boolean presente = false;
            for (DatiArcoLocalita dal : ldal) {
                if (dal.idArco == da.idArco) {
                    presente = true;
                }
            }
            if (!presente) {
                daNonPresenti.add(da);
            }
        }

        //RIMUOVO I DATI DI ARCHI CHE NON ESISTONO PIU'
        Iterator<DatiArcoLocalita> iDAL = ldal.iterator();
        while (iDAL.hasNext()) {
            DatiArcoLocalita dal = iDAL.next();
            if (!io.mapArchi.containsKey(dal.idArco)) {
                iDAL.remove();
                modificato = true;
            }
        }

        //GLI ARCHI FSB IN X CHE HANNO L'INVERSO SULLA STESSA LINEA VENGONO RICOLLOCATI
        iDAL = ldal.iterator();
        // A side-X entry is taken out and queued again when its own arc is FSB and the list holds
        // an arc for which isArcoInversoStessaLinea is true. The placement step below can then put
        // it beside a same-line, same-progressivo arc on a real side.
        while (iDAL.hasNext()) {
            DatiArcoLocalita dal = iDAL.next();
            DatiArco da = io.mapArchi.get(dal.idArco);
            if (dal.lato == LatoStazione.X) {
                boolean trovato = false;

                for (DatiArcoLocalita dal2 : ldal) {
                    DatiArco da2 = io.mapArchi.get(dal2.idArco);
                    if (da.isArcoInversoStessaLinea(da2) && da.getTipo().isFSB()) {
                        trovato = true;
                    }

                }
                if (trovato) {
                    iDAL.remove();
                    daNonPresenti.add(da);
                }
            }
        }

        // Also entered when no arc is pending but a stale entry was dropped.
        if (modificato || !daNonPresenti.isEmpty()) {
            Iterator<DatiArco> iDA = daNonPresenti.iterator();
            while (iDA.hasNext()) {
                DatiArco da1 = iDA.next();
                DatiArcoLocalita dal2 = null;
                //CERCO UN ARCO GIA' COLLOCATO CON STESSA LINEA E STESSO PROGRESSIVO
                for (DatiArcoLocalita dal2c : ldal) {
                    DatiArco da2 = io.mapArchi.get(dal2c.idArco);
                    if (da1.idLinea != null && Objects.equals(da1.idLinea, da2.idLinea) && Objects.equals(da1.progressivo, da2.progressivo)) {
                        dal2 = dal2c;
                    }
                }
                // The new entry goes right after the matching one on the same side, and later
                // entries on that side shift up by one. For example, a match at S position 3 gives
                // the new arc S 4, and the old S 4 becomes S 5. The shift runs before the add, so
                // the new entry itself is not moved. Placed arcs leave the pending set.
                if (dal2 != null) {
                    DatiArcoLocalita dal1 = new DatiArcoLocalita();
                    dal1.idArco = da1.idArco;
                    dal1.idLocalita = idLocalita;
                    dal1.lato = dal2.lato;
                    dal1.posizione = dal2.posizione + 1;
                    for (DatiArcoLocalita dal : ldal) {
                        if (dal.lato == dal1.lato) {
                            if (dal.posizione > dal2.posizione) {
                                dal.posizione++;
                            }
                        }
                    }
                    ldal.add(dal1);
                    Collections.sort(ldal);
                    iDA.remove();
                }
            }

            // Arcs with no same-line neighbour go to side X from position 1000 upwards; compaction
            // then renumbers them to 0, 1 and so on.
            int pos = 1000;
            for (DatiArco da : daNonPresenti) {
                DatiArcoLocalita dal = new DatiArcoLocalita();
                dal.idArco = da.idArco;
                dal.idLocalita = idLocalita;
                dal.lato = LatoStazione.X;
                dal.posizione = pos++;
                ldal.add(dal);
            }
        }
        compattaDatiArcoLocalita(ldal);

        datiArcoLocalitaVerificati.add(idLocalita);
    }

    /**
     * Sorts the list, then numbers positions 0, 1, 2 within each run of equal side, starting again
     * at every change of side. For example, S 3, S 7, X 1000, X 1001 become S 0, S 1, X 0, X 1.
     * Unlike the legacy view, equal positions here get distinct numbers.
     */
    private static void compattaDatiArcoLocalita(LinkedList<DatiArcoLocalita> ldal) {
        Collections.sort(ldal);
        int pos = 0;
        LatoStazione lato = LatoStazione.S;
        for (DatiArcoLocalita dal : ldal) {
            if (dal.lato != lato) {
                pos = 0;
                lato = dal.lato;
            }
            if (dal.posizione != pos) {
                dal.posizione = pos;
            }
            pos++;
        }
    }

    /**
     * Empties the arc list and both itinerary sets instead of removing them. Because the memo
     * entry is dropped, the next read of the list runs the coherence check, which puts every arc
     * touching the locality back on side X.
     */
    @Override
    public void resetDatiArcoLocalita(int idLocalita) {
        io.mapDatiArcoLocalita.put(idLocalita, new LinkedList<>());
        io.mapDatiItinerariDrittaStazione.put(idLocalita, new HashSet<>());
        io.mapDatiItinerariDrittaBivio.put(idLocalita, new HashSet<>());
        datiArcoLocalitaVerificati.remove(idLocalita);
        io.localitaModificate.add(idLocalita);
        resetRTCFamiglieETreniSingoliPerLocalita(idLocalita);
        io.infrastrutturaModificata();
    }

    /**
     * Creates and stores the matrices on first use. On each call it collects the arcs that end
     * here as incoming and those that start here as outgoing, then passes both sets to
     * riempiMatriciStazione, so the returned object reflects the current arcs.
     */
    @Override
    public MatriciStazione getMatriciStazione(int idLocalita) {
        MatriciStazioneImpl ms = io.mapMatriciStazione.get(idLocalita);
        if (ms == null) {
            ms = new MatriciStazioneImpl(idLocalita, io, io);
            io.mapMatriciStazione.put(idLocalita, ms);
        }
        HashSet<Integer> setIDArchiIngresso = new HashSet<>();
        HashSet<Integer> setIDArchiUscita = new HashSet<>();
        for (DatiArco da : io.infrastruttura.mapArchi().values()) {
            if (da.idLocalitaProvenienza == idLocalita) {
                setIDArchiUscita.add(da.idArco);
            }
            if (da.idLocalitaDestinazione == idLocalita) {
                setIDArchiIngresso.add(da.idArco);
            }
        }
        ms.riempiMatriciStazione(setIDArchiIngresso, setIDArchiUscita);
        return ms;
    }

    /**
     * Returns the live platform map, or a new unstored empty map when the locality has none.
     */
    @Override
    public Map<Integer, DatiMarciapiede> mapMarciapiedi(int idLocalita) {
        if (io.mapMarciapiedi.containsKey(idLocalita)) {
            return io.mapMarciapiedi.get(idLocalita);
        } else {
            return new HashMap<>();
        }
    }

    /**
     * Throws for an unknown locality. It stores a new platform with a fresh id and copies only the
     * length, position and axis position from dm. With aggiungiInFondo it goes to position 1000
     * and is renumbered to the end together with the tracks. Otherwise it keeps dm's position and
     * no coherence check runs.
     */
    @Override
    public DatiMarciapiede aggiungiMarciapiede(DatiMarciapiede dm, boolean aggiungiInFondo) {
        if (io.mapLocalita.get(dm.idLocalita) == null) {
            throw new IllegalArgumentException("Unknown station");
        }
        DatiMarciapiede dmNew = new DatiMarciapiede(true);
        dmNew.idMarciapiede = io.getNuovoIDMarciapiede();
        dmNew.idLocalita = dm.idLocalita;
        dmNew.lunghezza = dm.lunghezza;
        if (aggiungiInFondo) {
            dmNew.posizione = 1000;
        } else {
            dmNew.posizione = dm.posizione;
        }
        dmNew.posizioneAsseStazione = dm.posizioneAsseStazione;
        Map<Integer, DatiMarciapiede> mapDM = io.mapMarciapiedi.get(dmNew.idLocalita);
        if (mapDM == null) {
            mapDM = new HashMap<>();
            io.mapMarciapiedi.put(dmNew.idLocalita, mapDM);
        }
        mapDM.put(dmNew.idMarciapiede, dmNew);
        if (aggiungiInFondo) {
            controllaCoerenzaBinariMarciapiedi(dmNew.idLocalita);
        }
        io.marciapiediModificati.add(dmNew.idMarciapiede);
        io.localitaModificate.add(dmNew.idLocalita);
        io.infrastrutturaModificata();
        return dmNew;
    }

    /**
     * Returns false for an unknown locality or platform. It copies only the length, position and
     * axis position into the stored object, then renumbers and relinks, so a position that
     * collides with another item is resolved there.
     */
    @Override
    public boolean modificaMarciapiede(DatiMarciapiede dm) {
        if (io.mapMarciapiedi.get(dm.idLocalita) == null) {
            return false;
        }
        if (io.mapMarciapiedi.get(dm.idLocalita).get(dm.idMarciapiede) == null) {
            return false;
        }
        DatiMarciapiede dmOld = io.mapMarciapiedi.get(dm.idLocalita).get(dm.idMarciapiede);
        dmOld.lunghezza = dm.lunghezza;
        dmOld.posizione = dm.posizione;
        dmOld.posizioneAsseStazione = dm.posizioneAsseStazione;
        controllaCoerenzaBinariMarciapiedi(dm.idLocalita);
        io.marciapiediModificati.add(dm.idMarciapiede);
        io.localitaModificate.add(dm.idLocalita);
        io.infrastrutturaModificata();
        return true;
    }

    /**
     * After removal, the coherence check finds tracks pointing to the missing platform, renumbers
     * the sequence and relinks the tracks to their new neighbours. If no platform remains, every
     * track link is cleared.
     */
    @Override
    public boolean eliminaMarciapiede(int idLocalita, int idMarciapiede) {
        if (io.mapMarciapiedi.get(idLocalita) == null) {
            return false;
        }
        if (io.mapMarciapiedi.get(idLocalita).get(idMarciapiede) == null) {
            return false;
        }
        io.mapMarciapiedi.get(idLocalita).remove(idMarciapiede);

        controllaCoerenzaBinariMarciapiedi(idLocalita);
        io.marciapiediModificati.add(idMarciapiede);
        io.localitaModificate.add(idLocalita);
        io.infrastrutturaModificata();
        return true;
    }

    /**
     * Removes from the stored set any itinerary whose arc no longer exists, so the stored data is
     * changed by this read. It returns a copy, so callers cannot change the stored set through it.
     */
    @Override
    public Set<DatiItinerarioDrittaStazione> getItinerariDrittaStazione(int idLocalita) {
        Set<DatiItinerarioDrittaStazione> ret = io.mapDatiItinerariDrittaStazione.get(idLocalita);
        if (ret == null) {
            return new HashSet<>();
        }
        Iterator<DatiItinerarioDrittaStazione> iDIDS = ret.iterator();
        while (iDIDS.hasNext()) {
            DatiItinerarioDrittaStazione dids = iDIDS.next();
            if (!io.mapArchi.containsKey(dids.idArco)) {
                iDIDS.remove();
            }
        }
        return new HashSet<>(ret);
    }

    /**
     * First drops the station itineraries that use one of the given arcs, or that lead to the same
     * track from an arc on the same side as a given arc. It also drops the junction itineraries
     * that use any given arc. It then adds one entry per given arc unless that arc is on side X.
     * Every arc involved must appear in the locality's arc list, since the side lookups
     * dereference the result.
     */
    @Override
    public void aggiungiItinerarioDrittaStazione(int idLocalita, Set<Integer> setArchi, int idBinario) {

        Set<DatiItinerarioDrittaStazione> setDIDS = io.mapDatiItinerariDrittaStazione.get(idLocalita);
        if (setDIDS == null) {
            setDIDS = new HashSet<>();
            io.mapDatiItinerariDrittaStazione.put(idLocalita, setDIDS);
        }

        Map<Integer, DatiArcoLocalita> archiLoc = this.getDatiArcoLocalitaIndet(idLocalita);
        Iterator<DatiItinerarioDrittaStazione> iDIDS = setDIDS.iterator();
        while (iDIDS.hasNext()) {
            DatiItinerarioDrittaStazione dids = iDIDS.next();
            // For example, an existing entry from arc 5 on side S to track 2 is removed when arc
            // 7, also on side S, is added for track 2. The break makes sure each entry is removed
            // at most once.
            for (int idArco : setArchi) {
                if (dids.idArco == idArco) {
                    iDIDS.remove();
                    break;
                } else {
                    DatiArcoLocalita dalOld = archiLoc.get(dids.idArco);
                    DatiArcoLocalita dalNew = archiLoc.get(idArco);
                    if ((dids.idBinarioStazione == idBinario) && (dalOld.lato == dalNew.lato)) {
                        iDIDS.remove();
                        break;
                    }
                }
            }
        }

        Set<DatiItinerarioDrittaBivio> setDIDB = io.mapDatiItinerariDrittaBivio.get(idLocalita);
        if (setDIDB == null) {
            setDIDB = new HashSet<>();
            io.mapDatiItinerariDrittaBivio.put(idLocalita, setDIDB);
        }

        Iterator<DatiItinerarioDrittaBivio> iDIDB = setDIDB.iterator();
        while (iDIDB.hasNext()) {
            DatiItinerarioDrittaBivio didb = iDIDB.next();
            if (setArchi.contains(didb.idArcoIngresso) || setArchi.contains(didb.idArcoUscita)) {
                iDIDB.remove();
            }
        }

        // An arc still on side X gets no itinerary, because its side is undecided.
        for (int idArco : setArchi) {
            if (archiLoc.get(idArco).lato != LatoStazione.X) {
                DatiItinerarioDrittaStazione dids = new DatiItinerarioDrittaStazione();
                dids.idArco = idArco;
                dids.idBinarioStazione = idBinario;
                setDIDS.add(dids);
            }
        }

        io.localitaModificate.add(idLocalita);
        resetRTCFamiglieETreniSingoliPerLocalita(idLocalita);
        // The matrix rebuild runs after the sets are final and only has an effect at localities
        // that are neither stations nor junctions.
        fixMatriciStazioneHalt(idLocalita);
        io.infrastrutturaModificata();
    }

    /**
     * Removes every station itinerary that starts from one of the given arcs; a missing set is
     * created empty and stored first.
     */
    @Override
    public void rimuoviItinerarioDrittaStazione(int idLocalita, Set<Integer> archi) {
        Set<DatiItinerarioDrittaStazione> setDIDS = io.mapDatiItinerariDrittaStazione.get(idLocalita);
        if (setDIDS == null) {
            setDIDS = new HashSet<>();
            io.mapDatiItinerariDrittaStazione.put(idLocalita, setDIDS);
        }
        Iterator<DatiItinerarioDrittaStazione> iDIDS = setDIDS.iterator();
        while (iDIDS.hasNext()) {
            DatiItinerarioDrittaStazione dids = iDIDS.next();
            if (archi.contains(dids.idArco)) {
                iDIDS.remove();
            }
        }
        io.localitaModificate.add(idLocalita);
        resetRTCFamiglieETreniSingoliPerLocalita(idLocalita);
        fixMatriciStazioneHalt(idLocalita);
        io.infrastrutturaModificata();
    }

    /**
     * Prunes entries whose entry or exit arc no longer exists. Unlike the station variant, it
     * returns the live stored set.
     */
    @Override
    public Set<DatiItinerarioDrittaBivio> getItinerariDrittaBivio(int idLocalita) {
        Set<DatiItinerarioDrittaBivio> ret = io.mapDatiItinerariDrittaBivio.get(idLocalita);
        if (ret == null) {
            return new HashSet<>();
        }

        Iterator<DatiItinerarioDrittaBivio> iDIDB = ret.iterator();
        while (iDIDB.hasNext()) {
            DatiItinerarioDrittaBivio didb = iDIDB.next();
            if (!(io.mapArchi.containsKey(didb.idArcoIngresso) && io.mapArchi.containsKey(didb.idArcoUscita))) {
                iDIDB.remove();
            }
        }
        return ret;
    }

    /**
     * Returns silently, with nothing changed, if any given entry arc does not end here or any exit
     * arc does not start here. It removes station itineraries for all the arcs involved, and
     * junction itineraries whose entry is in setArcoIn or whose exit is in setArcoOut. Each
     * entry-exit pair is then added unless the exit is the same-line inverse of the entry.
     */
    @Override
    public void aggiungiItinerarioDrittaBivio(int idLocalita, Set<Integer> setArcoIn, Set<Integer> setArcoOut) {
        for (int idArco : setArcoIn) {
            if (this.mapArchi().get(idArco).idLocalitaDestinazione != idLocalita) {
                return;
            }
        }

        for (int idArco : setArcoOut) {
            if (this.mapArchi().get(idArco).idLocalitaProvenienza != idLocalita) {
                return;
            }
        }

        Set<DatiItinerarioDrittaBivio> setDIDB = io.mapDatiItinerariDrittaBivio.get(idLocalita);
        if (setDIDB == null) {
            setDIDB = new HashSet<>();
            io.mapDatiItinerariDrittaBivio.put(idLocalita, setDIDB);
        }

        Set<DatiItinerarioDrittaStazione> setDIDS = io.mapDatiItinerariDrittaStazione.get(idLocalita);
        boolean datiItinerarioDrittaStazioneRimosso = false;
        if (setDIDS != null) {
            for (int idArco : Sets.union(setArcoIn, setArcoOut)) {
                Iterator<DatiItinerarioDrittaStazione> iDIDS = setDIDS.iterator();
                while (iDIDS.hasNext()) {
                    DatiItinerarioDrittaStazione dids = iDIDS.next();
                    if (dids.idArco == idArco) {
                        iDIDS.remove();
                        datiItinerarioDrittaStazioneRimosso = true;
                    }
                }
            }
        }

        Iterator<DatiItinerarioDrittaBivio> iDIDB = setDIDB.iterator();
        while (iDIDB.hasNext()) {
            DatiItinerarioDrittaBivio didb = iDIDB.next();
            if (setArcoIn.contains(didb.idArcoIngresso) || setArcoOut.contains(didb.idArcoUscita)) {
                iDIDB.remove();
            }
        }

        for (int idArcoIn : setArcoIn) {
            DatiArco arcoIn = this.mapArchi().get(idArcoIn);
            for (int idArcoOut : setArcoOut) {
                DatiArco arcoOut = this.mapArchi().get(idArcoOut);
                if (!arcoIn.isArcoInversoStessaLinea(arcoOut)) {
                    // Only Boolean.FALSE counts: arcs on the same side (TRUE) and pairs whose
                    // sides cannot be decided (null) are skipped.
                    if (Boolean.FALSE.equals(archiDalloStessoLato(arcoIn.idArco, arcoOut.idArco, idLocalita))) {
                        DatiItinerarioDrittaBivio didb = new DatiItinerarioDrittaBivio();
                        didb.idArcoIngresso = idArcoIn;
                        didb.idArcoUscita = idArcoOut;
                        setDIDB.add(didb);
                    }
                }
            }
        }

        // getMatriciStazione also refills the matrices with the current arcs before the choices
        // for each pair are removed under the three keys.
        MatriciStazione matriciStazione = this.getMatriciStazione(idLocalita);
        for (int idArcoIn : setArcoIn) {
            for (int idArcoOut : setArcoOut) {
                matriciStazione.rimuoviSceltaBinario(idArcoIn, idArcoOut, "FN");
                matriciStazione.rimuoviSceltaBinario(idArcoIn, idArcoOut, "TN");
                matriciStazione.rimuoviSceltaBinario(idArcoIn, idArcoOut, "");
            }
        }

        io.localitaModificate.add(idLocalita);
        resetRTCFamiglieETreniSingoliPerLocalita(idLocalita);
        // The halt matrices are rebuilt only when a station itinerary was actually removed above.
        if (datiItinerarioDrittaStazioneRimosso) {
            this.fixMatriciStazioneHalt(idLocalita);
        }
        io.infrastrutturaModificata();
    }

    @Override
    public void rimuoviItinerarioDrittaBivio(int idLocalita, Set<Integer> archi) {
        // isBivio throws for an unknown locality; for any other non-junction the call does
        // nothing.
        if (!isBivio(idLocalita)) {
            return;
        }
        Set<DatiItinerarioDrittaBivio> setDIDB = io.mapDatiItinerariDrittaBivio.get(idLocalita);
        if (setDIDB == null) {
            setDIDB = new HashSet<>();
            io.mapDatiItinerariDrittaBivio.put(idLocalita, setDIDB);
        }
        Iterator<DatiItinerarioDrittaBivio> iDIDS = setDIDB.iterator();
        while (iDIDS.hasNext()) {
            DatiItinerarioDrittaBivio didb = iDIDS.next();
            if (archi.contains(didb.idArcoIngresso) || archi.contains(didb.idArcoUscita)) {
                iDIDS.remove();
            }
        }
        io.localitaModificate.add(idLocalita);
        resetRTCFamiglieETreniSingoliPerLocalita(idLocalita);
        io.infrastrutturaModificata();
    }

    /**
     * Applies only to localities that are neither stations nor junctions, and rebuilds their
     * matrices from scratch out of the station itineraries. For each incoming and outgoing
     * itinerary pair on the same track with known, opposite sides, it writes that track with value
     * 1. The entries are written for the pass-through under "", for the arrival under "AN" and for
     * the departure under "PN". The locality's arc list must exist and hold every itinerary arc.
     */
    private void fixMatriciStazioneHalt(int idLocalita) {

        if (io.mapLocalita.get(idLocalita).getTipo().isStazione() || io.mapLocalita.get(idLocalita).getTipo().isBivio()) {
            return;
        }
        MatriciStazioneImpl matriciStazione = (MatriciStazioneImpl) this.getMatriciStazione(idLocalita);
        matriciStazione.clear();

        // The getter prunes itineraries whose arc was deleted, so the arc lookups below are not
        // made for removed arcs.
        Set<DatiItinerarioDrittaStazione> sdids = this.getItinerariDrittaStazione(idLocalita);
        Map<Integer, DatiArcoLocalita> mDAL = new HashMap<>();
        for (DatiArcoLocalita dal : io.mapDatiArcoLocalita.get(idLocalita)) {
            mDAL.put(dal.idArco, dal);
        }
        for (DatiItinerarioDrittaStazione dids1 : sdids) {
            DatiArcoLocalita dal1 = mDAL.get(dids1.idArco);
            if (io.mapArchi.get(dal1.idArco).idLocalitaDestinazione == idLocalita) {
                for (DatiItinerarioDrittaStazione dids2 : sdids) {
                    DatiArcoLocalita dal2 = mDAL.get(dids2.idArco);
                    if (io.mapArchi.get(dal2.idArco).idLocalitaProvenienza == idLocalita) {
                        if ((dids1.idBinarioStazione == dids2.idBinarioStazione)
                                && (dal1.lato != LatoStazione.X) && (dal2.lato != LatoStazione.X)
                                && (dal1.lato != dal2.lato)) {
                            matriciStazione.rimuoviSceltaBinarioBatch(dal1.idArco, dal2.idArco, "");
                            matriciStazione.aggiungiSceltaBinarioBatch(dal1.idArco, dids1.idBinarioStazione, 1, dal2.idArco, "");
                            matriciStazione.rimuoviSceltaBinarioBatch(dal1.idArco, null, "AN");
                            matriciStazione.aggiungiSceltaBinarioBatch(dal1.idArco, dids1.idBinarioStazione, 1, null, "AN");
                            matriciStazione.rimuoviSceltaBinarioBatch(null, dal2.idArco, "PN");
                            matriciStazione.aggiungiSceltaBinario(null, dal2.idArco, "PN", 1, dids1.idBinarioStazione);
                        }
                    }
                }
            }
        }
    }

    @Override
    @Deprecated
    public Map<Integer, DatiLinea> mapLinee() {
        return io.linee.mapLinee();
    }

    @Override
    public IDatiLinea getLineaDaID(int idLinea) {
        return io.linee.getLineaDaID(idLinea);
    }

    @Override
    public List<IDatiLinea> getLineeOrdinatePerSeriale() {
        return io.linee.getLineeOrdinatePerSeriale();
    }

    @Override
    public IDatiLinea nuovaLinea(IDatiTipoCodice tipoCodice, String descrizione) {
        return io.linee.nuovaLinea(tipoCodice, descrizione);
    }

    /**
     * Looks the line up by id and hands the object to the line store, which gives the result.
     */
    @Override
    public boolean eliminaLinea(int idLinea) {
        return io.linee.eliminaLinea(getLineaDaID(idLinea));
    }

    /**
     * Returns the live list, or a new unstored empty list when the line has no progressive
     * changes.
     */
    @Override
    public List<DatiLineaProgressive> getProgressiveLinea(int idLinea) {
        List<DatiLineaProgressive> ret = io.mapProgressiveLinea.get(idLinea);
        if (ret == null) {
            return new LinkedList<>();
        }
        return ret;
    }

    /**
     * Orders the line's arcs by progressivo and derives the kilometre value at each locality. The
     * entry value of an arc is the previous exit value plus or minus the previous arc's length,
     * depending on the direction. The exit value is that same value, or 0 for the first arc,
     * unless a DatiLineaProgressive for this progressivo sets a new value and direction. Only one
     * arc per progressivo is kept, because a later one in the map overwrites an earlier one.
     */
    @Override
    public List<DatiProgressivaLocalitaLinea> getProgressiveLocalitaLinea(int idLinea) {

        Map<Integer, DatiArco> mapArchi = new TreeMap<>();
        for (DatiArco da : mapArchi().values()) {
            if (da.idLinea != null && da.idLinea == idLinea && da.progressivo != null) {
                mapArchi.put(da.progressivo, da);
            }
        }

        List<DatiProgressivaLocalitaLinea> listProgressive = new ArrayList<>();

        List<DatiLineaProgressive> dplList = getProgressiveLinea(idLinea);

        Integer lastProgressiva = null;
        DatiArco lastDatiArco = null;
        boolean isCrescente = true;

        for (DatiArco da : mapArchi.values()) {

            // For example, take arcs A→B (progressivo 1, length 500) and B→C (progressivo 2,
            // length 300) with no changes. This gives A (null, 0), B (500, 500) and C (800, null).
            // With a change at progressivo 2 to 10000 decreasing, it gives B (500, 10000) and C
            // (9700, null).
            Integer progressivaIn = (lastDatiArco == null || lastProgressiva == null) ? null : lastProgressiva + lastDatiArco.lunghezza * (isCrescente ? 1 : -1);
            Integer progressivaOut = (progressivaIn == null) ? 0 : progressivaIn;
            //cerco se c'è una variazione delle progressive
            for (DatiLineaProgressive dpl : dplList) {
                if (dpl.progressivaArco == da.progressivo.intValue()) {
                    progressivaOut = dpl.nuovaProgressiva;
                    isCrescente = dpl.kmCrescente;
                    break;
                }
            }

            // Each arc adds the locality it starts from; the final destination is added after the
            // loop.
            listProgressive.add(new DatiProgressivaLocalitaLinea(da.idLocalitaProvenienza, idLinea, progressivaIn, progressivaOut));

            lastProgressiva = progressivaOut;
            lastDatiArco = da;
        }

        // With no arc on the line with a progressivo, the list stays empty.
        Integer progressivaIn = (lastDatiArco == null || lastProgressiva == null) ? null : lastProgressiva + lastDatiArco.lunghezza * (isCrescente ? 1 : -1);
        if (lastDatiArco != null) {
            listProgressive.add(new DatiProgressivaLocalitaLinea(lastDatiArco.idLocalitaDestinazione, idLinea, progressivaIn, null));
        }

        return listProgressive;
    }

    /**
     * Ignores an unknown line. The caller's list is stored as is, not copied, so later changes to
     * it reach the stored data.
     */
    @Override
    public void setProgressiveLinea(int idLinea, List<DatiLineaProgressive> ldlp) {
        if (!io.linee.esisteLinea(idLinea)) {
            return;
        }
        io.mapProgressiveLinea.put(idLinea, ldlp);
        io.linee.progressiveLineaModificate(idLinea);
        io.infrastrutturaModificata();
    }

    /**
     * For each line, lists its direct-use (DN) arcs in progressivo order. Arcs without a line or
     * progressivo are skipped. If two arcs share a progressivo, only the later one in map
     * iteration order is kept.
     */
    @Override
    public Map<Integer, List<DatiArco>> mapArchiDirettiLinee() {
        Map<Integer, DatiArco> mapArchi = io.infrastruttura.mapArchi();
        Map<Integer, Map<Integer, DatiArco>> mapArchiLinee = new HashMap<>();

        for (Integer idArco : mapArchi.keySet()) {
            DatiArco da = mapArchi.get(idArco);
            if (da == null || da.idLinea == null || da.progressivo == null) {
                continue;
            }

            if (da.usoArco != IDatiArco.UsoArco.DN) { // Utilizzo solo gli archi diretti
                continue;
            }

            if (!mapArchiLinee.containsKey(da.idLinea)) {
                mapArchiLinee.put(da.idLinea, new TreeMap<>());
            }

            mapArchiLinee.get(da.idLinea).put(da.progressivo, da);
        }

        Map<Integer, List<DatiArco>> daMap = new HashMap<>();
        for (int idLinea : mapArchiLinee.keySet()) {
            daMap.put(idLinea, new ArrayList<>(mapArchiLinee.get(idLinea).values()));
        }

        return daMap;
    }

    /**
     * Snapshot ordered by id: adding or removing entries does not reach io, but the corridor
     * objects are the stored ones.
     */
    @Override
    public Map<Integer, IDatiCorridoio> mapCorridoi() {
        return new TreeMap<>(io.mapCorridoi);
    }

    /**
     * The new corridor gets a random uuid.
     */
    @Override
    public IDatiCorridoio creaNuovoCorridoio(String nomeCorridoio) {
        return creaNuovoCorridoio(nomeCorridoio, UUID.randomUUID().toString());
    }

    /**
     * Returns null for a null or empty name and for a name already used by another corridor. The
     * id comes from generatoreIDs. The corridor is added to the modified set and also reported
     * through io.corridoiModificati.
     */
    @Override
    public IDatiCorridoio creaNuovoCorridoio(String nomeCorridoio, String uuid) {
        if (nomeCorridoio == null || nomeCorridoio.isEmpty()) {
            return null;
        }

        for (DatiCorridoio dc2 : io.mapCorridoi.values()) { //Controllo nome univoco
            if (nomeCorridoio.equals(dc2.nomeCorridoio)) {
                return null;
            }
        }

        int nuovoIDCorridoio = generatoreIDs.getNuovoIDCorridoio();
        DatiCorridoio dc = new DatiCorridoio(nuovoIDCorridoio, uuid, true);
        dc.nomeCorridoio = nomeCorridoio;
        io.mapCorridoi.put(dc.getID(), dc);
        io.corridoiModificati.add(dc.getID());
        io.corridoiModificati(Collections.singleton(dc.getID()));

        return dc;
    }

    /**
     * The argument must be a DatiCorridoio, because it is cast. Returns false for an empty name,
     * an unknown corridor, or a name held by a different corridor; renaming a corridor to its own
     * name succeeds.
     */
    @Override
    public boolean setNomeCorridoio(IDatiCorridoio datiCorridoio, String nuovoNome) {
        DatiCorridoio dc = (DatiCorridoio) datiCorridoio;
        if (nuovoNome == null || nuovoNome.isEmpty()) {
            return false;
        }

        if (!io.mapCorridoi.containsKey(dc.getID())) {
            return false;
        }

        for (DatiCorridoio dc2 : io.mapCorridoi.values()) { //Controllo nome univoco
            if ((nuovoNome.equals(dc2.nomeCorridoio)) && (dc.getID() != dc2.getID())) {
                return false;
            }
        }

        dc.nomeCorridoio = nuovoNome;

        io.corridoiModificati.add(dc.getID());
        io.corridoiModificati(Collections.singleton(dc.getID()));
        return true;
    }

    /**
     * Numbers the caller's elements 1..n in list order and stores the list itself as the corridor
     * path. A null element throws IllegalArgumentException after the elements before it have
     * already been renumbered. It does not check that the corridor is in io.mapCorridoi, and
     * otherwise returns true.
     */
    @Override
    public boolean setPercorsoCorridoio(IDatiCorridoio datiCorridoio, LinkedList<DatiCorridoioArco> percorso) {
        DatiCorridoio dc = (DatiCorridoio) datiCorridoio;
        int p = 1;
        for (DatiCorridoioArco dca : percorso) {
            if (dca == null) {
                throw new IllegalArgumentException("Un elemento del percorso è null");
            }
            dca.progressivo = p;
            p++;
        }
        dc.datiCorridoioArchi = percorso;
        io.corridoiModificati.add(dc.getID());
        io.corridoiModificati(Collections.singleton(dc.getID()));
        return true;
    }

    /**
     * Returns the first corridor in map iteration order whose name equals the argument, or null if
     * none does.
     */
    @Override
    public IDatiCorridoio getCorridoioDaNome(String nomeCorridoio) {
        for (DatiCorridoio dc : io.mapCorridoi.values()) {
            if (dc.getNomeCorridoio().equals(nomeCorridoio)) {
                return dc;
            }
        }
        return null;
    }

    @Override
    @Deprecated
    public void eliminaCorridoio(int idCorridoio) {
        // An unknown id does nothing and sends no notification.
        DatiCorridoio dcOld = io.mapCorridoi.remove(idCorridoio); // Rimuovo il corridoio
        if (dcOld != null) {
            if (dcOld.isNuovo()) { // Se il corridoio è nuovo basta toglierlo dai corridoi modificati
                io.corridoiModificati.remove(idCorridoio);
            } else { // Se altrimenti il corridoio non è nuovo allora devo segnare che il corridoio deve essere eliminato
                io.corridoiModificati.add(idCorridoio);
            }
            io.corridoiModificati(Collections.singleton(idCorridoio));
        }
    }

    /**
     * Same as the deprecated id overload, reading the id from the corridor object.
     */
    @Override
    public void eliminaCorridoio(IDatiCorridoio corridoio) {
        DatiCorridoio dcOld = io.mapCorridoi.remove(corridoio.getID()); // Rimuovo il corridoio
        if (dcOld != null) {
            if (dcOld.isNuovo()) { // Se il corridoio è nuovo basta toglierlo dai corridoi modificati
                io.corridoiModificati.remove(corridoio.getID());
            } else { // Se altrimenti il corridoio non è nuovo allora devo segnare che il corridoio deve essere eliminato
                io.corridoiModificati.add(corridoio.getID());
            }
            io.corridoiModificati(Collections.singleton(corridoio.getID()));
        }
    }

    /**
     * Three-valued result: TRUE when both arcs are on the same side and FALSE when they are on
     * different sides. It is null when the locality has no list, when an entry is null, when
     * either arc is on side X or when either arc is not listed. With equal ids, only one entry
     * matches, so the result is null.
     */
    @Override
    public Boolean archiDalloStessoLato(int idArco1, int idArco2, int idLocalita) {
        LinkedList<DatiArcoLocalita> listaDatiArcoLocalita = io.mapDatiArcoLocalita.get(idLocalita);
        if (listaDatiArcoLocalita == null) {
            return null;
        }
        LatoStazione lato1 = null;
        for (DatiArcoLocalita datiArcoLocalita : listaDatiArcoLocalita) {
            if (datiArcoLocalita == null) {
                return null; // Ho un dato null nelle DatiArcoLocalita
            }
            final int idArco = datiArcoLocalita.idArco;
            final LatoStazione lato = datiArcoLocalita.lato;
            if (idArco != idArco1 && idArco != idArco2) {
                continue;
            }
            if (lato == LatoStazione.X) { // Se uno dei due ha lato X il confronto non è decidibile
                return null;
            }
            if (lato1 == null) { // Salvo il primo lato e controllo col secondo
                lato1 = lato;
            } else {
                return (lato == lato1); // Confronto con il primo lato
            }
        }
        return null; // Uno dei due archi non c'è nella lista degli archi
    }

    /**
     * First prints every locality whose arc list names an arc that neither starts nor ends there;
     * each listed arc must still exist, since it is dereferenced. Then, for each junction
     * itinerary pair that holds a default "FN" track choice, it removes the pair's choices under
     * "FN", "TN" and "", as aggiungiItinerarioDrittaBivio does, and marks the matrices modified.
     */
    public void controllaConsistenzaDatiArcoLocalita() {
        for (Map.Entry<Integer, LinkedList<DatiArcoLocalita>> eILDAL : io.mapDatiArcoLocalita.entrySet()) {
            final int idLoc = eILDAL.getKey();
            boolean contieneErrori = false;
            for (DatiArcoLocalita dal : eILDAL.getValue()) {
                final DatiArco da = io.mapArchi.get(dal.idArco);
                if (da.idLocalitaProvenienza != idLoc && da.idLocalitaDestinazione != idLoc) {
                    contieneErrori = true;
                }
            }
            if (contieneErrori) {
                System.out.println("Località " + idLoc + " con DatiArcoLocalita errati");
            }
        }

        for (Entry<Integer, Set<DatiItinerarioDrittaBivio>> entry : io.mapDatiItinerariDrittaBivio.entrySet()) {
            int idLocalita = entry.getKey();
            MatriciStazione matriciStazione = io.mapMatriciStazione.get(idLocalita);
            if (matriciStazione != null) {
                Set<DatiItinerarioDrittaBivio> itinerariDrittaBivio = entry.getValue();
                for (DatiItinerarioDrittaBivio itinerarioDrittaBivio : itinerariDrittaBivio) {
                    LinkedList<Integer> binariDefault = matriciStazione.leggiSceltaDefaultBinari(itinerarioDrittaBivio.idArcoIngresso, itinerarioDrittaBivio.idArcoUscita, "FN", false);
                    if ((binariDefault != null) && !binariDefault.isEmpty()) {
                        matriciStazione.rimuoviSceltaBinario(itinerarioDrittaBivio.idArcoIngresso, itinerarioDrittaBivio.idArcoUscita, "FN");
                        matriciStazione.rimuoviSceltaBinario(itinerarioDrittaBivio.idArcoIngresso, itinerarioDrittaBivio.idArcoUscita, "TN");
                        matriciStazione.rimuoviSceltaBinario(itinerarioDrittaBivio.idArcoIngresso, itinerarioDrittaBivio.idArcoUscita, "");
                        io.matriciStazioneModificata(idLocalita);
                    }
                }
            }
        }
    }

    /**
     * Opens an action group only if none is open and commits only a group it opened itself, so a
     * call from inside a caller's group joins it. Each family or train whose path visits the
     * locality is reset once, thanks to the break. A PermessiException for one item is ignored and
     * the scan goes on.
     */
    @Override
    public void resetRTCFamiglieETreniSingoliPerLocalita(int idLocalita) {
        boolean avviaGruppoAzioniLocale = false;

        if (!io.azioniManager.isGruppoAzioniAperto()) {
            io.azioniManager.iniziaGruppoAzioni();
            avviaGruppoAzioniLocale = true;
        }
        for (Integer idFam : io.famiglie.getListaIDFamiglie()) {
            for (DatiFamigliaPercorsoLocalita dfpl : io.famiglie.getPercorsoFamiglia(idFam)) {
                if (dfpl.idLocalita == idLocalita) {
                    try {
                        io.famiglie.resetRTCTimeAndFolder(idFam);
                    } catch (PermessiException pe) {

                    }
                    break;

                }
            }
        }
        for (IDTreno idTreno : io.treni.getListaIDTreni()) {
            for (DatiPercorsoLocalita dpl : io.treni.getPercorso(idTreno)) {
                if (dpl.idLocalita == idLocalita) {
                    try {
                        io.treni.resetRTCTimeAndFolder(idTreno);
                    } catch (PermessiException pe) {
                    }
                    break;
                }
            }
        }

        if (avviaGruppoAzioniLocale) {
            io.azioniManager.commitGruppoAzioni();
        }
    }

    /**
     * Same grouping rules as the per-locality reset. A family matches when the arc is either the
     * direct or the inverse arc of a path step; a train matches only on the direct arc.
     */
    @Override
    public void resetRTCFamiglieETreniSingoliPerArco(int idArco) {
        boolean avviaGruppoAzioniLocale = false;

        if (!io.azioniManager.isGruppoAzioniAperto()) {
            io.azioniManager.iniziaGruppoAzioni();
            avviaGruppoAzioniLocale = true;
        }
        for (Integer idFam : io.famiglie.getListaIDFamiglie()) {
            for (DatiFamigliaPercorsoLocalita dfpl : io.famiglie.getPercorsoFamiglia(idFam)) {
                if (dfpl.datiFamigliaPercorsoArco != null) {
                    if ((dfpl.datiFamigliaPercorsoArco.idArco == idArco) || (dfpl.datiFamigliaPercorsoArco.idArcoInverso == idArco)) {
                        try {
                            io.famiglie.resetRTCTimeAndFolder(idFam);
                        } catch (PermessiException pe) {
                        }
                        break;
                    }
                }
            }
        }
        for (IDTreno idTreno : io.treni.getListaIDTreni()) {
            for (DatiPercorsoLocalita dpl : io.treni.getPercorso(idTreno)) {
                if ((dpl.datiPercorsoArco != null) && (dpl.datiPercorsoArco.idArco == idArco)) {
                    try {
                        io.treni.resetRTCTimeAndFolder(idTreno);
                    } catch (PermessiException pe) {
                    }
                    break;
                }
            }
        }
        if (avviaGruppoAzioniLocale) {
            io.azioniManager.commitGruppoAzioni();
        }
    }

    /**
     * Same search with an error sink that discards the messages.
     */
    @Override
    public Collection<Integer> getIDLocalitaDaGlobMultiplo(String text, IDatiTipoCodice tipoCodice) {
        return getIDLocalitaDaGlobMultiplo(text, tipoCodice, t -> {
        });
    }

    /**
     * Blank input returns every locality id. Otherwise the text is split into terms on commas and
     * line breaks. Terms containing * or ? become patterns, and the others are looked up by exact
     * name. Each locality name counts only for the first pattern in term order that matches it.
     * Every term that matches nothing sends a message with the untrimmed term.
     */
    @Override
    public Collection<Integer> getIDLocalitaDaGlobMultiplo(String globMultiplo, IDatiTipoCodice tipoCodice, Consumer<? super String> errorSink) {
        if (globMultiplo.trim().isEmpty()) {
            return new HashSet<>(io.getInfrastruttura().mapLocalita().keySet());
        }

        final String[] globs = globMultiplo.replaceAll("[\\r\\n]+", ",").split(",");
        final Map<Integer, Pattern> patterns = new TreeMap<>();
        // TreeMultimap keeps terms by index and ids sorted within a term. The LinkedHashSet then
        // lists ids by first matching term and drops ids repeated across terms. For example, "B*,
        // ROMA" puts the B* matches in id order before the id of ROMA.
        Multimap<Integer, Integer> multimap = TreeMultimap.create();
        for (int i = 0; i < globs.length; i++) {
            String glob = globs[i].trim();
            if (glob.contains("*") || glob.contains("?")) {
                patterns.put(i, Glob.createPatternFromGlob(glob));
            } else {
                // The name map is rebuilt for each exact term and once more for the pattern pass.
                Integer idLoc = io.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID()).get(glob);
                if (idLoc != null) {
                    multimap.put(i, idLoc);
                }
            }
        }
        if (!patterns.isEmpty()) {
            for (Map.Entry<String, Integer> entryNomeLoc : io.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID()).entrySet()) {
                String nomeLoc = entryNomeLoc.getKey();
                for (Map.Entry<Integer, Pattern> entryPattern : patterns.entrySet()) {
                    int index = entryPattern.getKey();
                    Pattern pattern = entryPattern.getValue();
                    if (pattern.matcher(nomeLoc).matches()) {
                        multimap.put(index, entryNomeLoc.getValue());
                        break;
                    }
                }
            }
        }
        for (int i = 0; i < globs.length; i++) {
            if (multimap.get(i).isEmpty()) {
                errorSink.accept("No station found for " + globs[i]);
            }
        }
        return new LinkedHashSet<>(multimap.values());
    }

    /**
     * Reports whether the locality id is in io.localitaModificate, where every mutator above
     * records the localities it touches.
     */
    @Override
    public boolean isLocalitaModificata(int idLocalita) {
        return io.localitaModificate.contains(idLocalita);
    }
}
