/*
 * Holds the in-memory set of gestori for the shared timetable data and tracks what the next save
 * must write. Creation takes a fresh ID from the ID generator, flags the gestore as modified and
 * reports the change, while deletion is refused for a gestore in use and otherwise queues its ID
 * for removal. Lookups scan the set in hash order, and description lookups resolve the tipo codice
 * through the tipi codice list that InterfacciaOrario currently holds. A save reads getListaNuovi,
 * getListaModificati and getListaDaEliminare, then calls salvataggioTerminato to reset the state,
 * and verificaPreSalvataggio asks the shared enforcer beforehand.
 */
package com.cymelia.motoreOrario.datiComuni.datamodel;

import com.cymelia.motoreOrario.IGeneratoreIDs;
import com.cymelia.motoreOrario.ISegnalazioneModifiche;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatiGestoriImpl implements Serializable, IDatiGestori {

    /**
     * Live gestori. Iteration order is unspecified, so every search below returns whichever match
     * the hash order reaches first.
     */
    private final HashSet<DatiGestore> gestori = new HashSet<>();
    private final HashSet<Integer> gestoriEliminati = new HashSet<>(); //lista id gestori da eliminare
    /**
     * One enforcer is shared by every gestore in this container, so description uniqueness is
     * checked across all of them rather than per gestore.
     */
    private final NomeUnivocoTipiCodiceEnforcer enforcer;

    private final ISegnalazioneModifiche segnalazioneModifiche;
    private final IGeneratoreIDs generatoreIDs;
    /**
     * Used only by the description lookups to read the current tipi codice. It is not null-checked
     * in the constructor, so those methods need it to be set.
     */
    private InterfacciaOrario interfacciaOrario;

    public DatiGestoriImpl(Collection<DatiGestore> datiIniziali,
            TipiCodice datiTipiCodice,
            ISegnalazioneModifiche segnalazioneModifiche,
            InterfacciaOrario interfacciaOrario,
            IGeneratoreIDs generatoreIDs) {
        // Only these three arguments are checked. interfacciaOrario and generatoreIDs may be null
        // here, and any later call that uses them would then fail.
        if ((datiIniziali == null) || (datiTipiCodice == null) || (segnalazioneModifiche == null)) {
            throw new NullPointerException("Argomenti null!");
        }
        this.segnalazioneModifiche = segnalazioneModifiche;
        this.interfacciaOrario = interfacciaOrario;

        enforcer = new NomeUnivocoTipiCodiceEnforcer(datiTipiCodice);

        for (DatiGestore dg : datiIniziali) {
            dg.setEnforcer(enforcer); //registra il gestore presso l'enforcer
            gestori.add(dg);
        }

        this.generatoreIDs = generatoreIDs;
    }

    @Override
    public IDatiGestore aggiungiGestore(boolean isIM, boolean isTOC, Color colore) {
        // The ID is taken before creation is attempted, so a failed creation still uses up one ID
        // from the generator.
        int nuovoIDGestore = generatoreIDs.getNuovoIDGestore();
        DatiGestore dg = DatiGestore.creaNuovo(nuovoIDGestore, isIM, isTOC, colore, segnalazioneModifiche, interfacciaOrario, enforcer);
        if (dg == null) {
            return null;
        } else {
            // Setting the flag makes isDatiModificati report true until salvataggioTerminato
            // clears it.
            dg.modificato = true;
            gestori.add(dg);
            segnalazioneModifiche.datiComuniModificati(false);
            return dg;
        }
    }

    @Override
    public IDatiGestore aggiungiGestore(IDatiTipoCodice dtc, String descrizione, boolean isIM, boolean isTOC, Color colore) {
        int nuovoIDGestore = generatoreIDs.getNuovoIDGestore();
        DatiGestore dg = DatiGestore.creaNuovo(dtc, descrizione, nuovoIDGestore, isIM, isTOC, colore, segnalazioneModifiche, interfacciaOrario, enforcer);
        if (dg == null) {
            return null;
        } else {
            dg.modificato = true;
            gestori.add(dg);
            segnalazioneModifiche.datiComuniModificati(false);
            return dg;
        }
    }

    @Override
    public boolean eliminaGestore(IDatiGestore dg) {
        boolean cancellato;

        // A gestore still referenced elsewhere is kept and false is returned, so nothing is queued
        // for deletion.
        if (segnalazioneModifiche.isGestoreInUso(dg.getID())) {
            return false;
        }
        // se non ho già fallito ed è stato cancellato qualcosa
        cancellato = gestori.remove((DatiGestore) dg);
        if (cancellato) {
            // The ID is kept after the object is removed, because the save only needs to know
            // which IDs to delete.
            gestoriEliminati.add(dg.getID());
            segnalazioneModifiche.datiComuniModificati(false);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public List<IDatiGestore> leggiGestoriOrdinati() {
        // The copy lets the caller sort or change the list without affecting the set. Order comes
        // from IDatiGestore's compareTo.
        ArrayList<IDatiGestore> ret = new ArrayList<>(gestori.size());
        ret.addAll(gestori);
        Collections.sort(ret);
        return ret;
    }

    @Override
    public int size() {
        return gestori.size();
    }

    @Override
    public IDatiGestore getGestoreDaID(int idGestore) {
        for (DatiGestore dg : gestori) {
            if (dg.getID() == idGestore) {
                return dg;
            }
        }
        return null;
    }

    @Override
    @Deprecated
    public String leggiDescrizione(int idGestore, int idTipoCodice) {
        for (DatiGestore dg : gestori) {
            if (dg.getID() == idGestore) {
                // The numeric ID is first turned into the matching IDatiTipoCodice, because
                // descriptions are keyed by that object. The method returns null if either the
                // gestore or the tipo is not found.
                for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                    if (dtc.getID() == idTipoCodice) {
                        return dg.getDescrizione(dtc);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public boolean esisteGestore(int idGestore) {
        for (DatiGestore dg : gestori) {
            if (dg.getID() == idGestore) {
                return true;
            }
        }
        return false;
    }

    @Override
    @Deprecated
    public Map<Integer, String> leggiDatiGestore(int idGestore) {
        for (DatiGestore dg : gestori) {
            if (dg.getID() == idGestore) {
                Map<Integer, String> ret = new HashMap<>();
                for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                    // Every current tipo gets an entry, with a null value where the gestore has no
                    // description. For example, three tipi and one description give a map of three
                    // entries, two of them null.
                    ret.put(dtc.getID(), dg.getDescrizione(dtc));
                }
                return ret;
            }
        }
        return null;
    }

    @Override
    @Deprecated
    public Integer cercaIDGestore(int idTipoCodice, String descrizione) {
        for (DatiGestore dg : gestori) {
            for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                if (dtc.getID() == idTipoCodice) {
                    // A gestore with no description for the chosen tipo is skipped. The first
                    // match in set order is returned.
                    if (dg.getDescrizione(dtc) != null && dg.getDescrizione(dtc).equals(descrizione)) {
                        return dg.getID();
                    }
                }
            }
        }
        return null;
    }

    @Override
    public IDatiGestore cercaGestore(IDatiTipoCodice tipoCodice, String descrizione) {
        for (DatiGestore dg : gestori) {
            // The inner loop only checks that tipoCodice is one of the current tipi codice. If the
            // tipo is not in the list, no gestore can match.
            for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                if (dtc.equals(tipoCodice)) {
                    if (dg.getDescrizione(dtc) != null && dg.getDescrizione(dtc).equals(descrizione)) {
                        return dg;
                    }
                }
            }
        }
        return null;
    }

    @Override
    @Deprecated
    public List<String> elencaGestoriIM(int idTipoCodice) {
        List<String> ret = new LinkedList<>();
        for (DatiGestore dg : gestori) {
            if (dg.isIM()) {
                for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                    if (dtc.getID() == idTipoCodice) {
                        // A gestore with no description for this tipo adds a null element, so the
                        // list size equals the number of IM gestori.
                        ret.add(dg.getDescrizione(dtc));
                    }
                }
            }
        }
        return ret;
    }

    @Override
    @Deprecated
    public List<String> elencaGestoriTOC(int idTipoCodice) {
        List<String> ret = new LinkedList<>();
        for (DatiGestore dg : gestori) {
            if (dg.isTOC()) {
                for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                    if (dtc.getID() == idTipoCodice) {
                        ret.add(dg.getDescrizione(dtc));
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public List<String> elencaGestoriIM(IDatiTipoCodice tipoCodice) {
        List<String> ret = new LinkedList<>();
        for (DatiGestore dg : gestori) {
            if (dg.isIM()) {
                for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                    if (dtc.equals(tipoCodice)) {
                        ret.add(dg.getDescrizione(dtc));
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public List<String> elencaGestoriTOC(IDatiTipoCodice tipoCodice) {
        List<String> ret = new LinkedList<>();
        for (DatiGestore dg : gestori) {
            if (dg.isTOC()) {
                for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                    if (dtc.equals(tipoCodice)) {
                        ret.add(dg.getDescrizione(dtc));
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public List<IDatiGestore> elencaGestoriIM() {
        // Returns the gestore objects themselves, so changes made through them act on the stored
        // gestori.
        List<IDatiGestore> ret = new LinkedList<>();
        for (DatiGestore dg : gestori) {
            if (dg.isIM()) {
                ret.add(dg);
            }
        }
        return ret;
    }

    @Override
    public List<IDatiGestore> elencaGestoriTOC() {
        List<IDatiGestore> ret = new LinkedList<>();
        for (DatiGestore dg : gestori) {
            if (dg.isTOC()) {
                ret.add(dg);
            }
        }
        return ret;
    }

    @Deprecated
    public void setIM(int idGestore, boolean value) {
        // The whole set is scanned and every gestore with this ID is updated. An unknown ID is
        // silently ignored.
        for (DatiGestore dg : gestori) {
            if (dg.getID() == idGestore) {
                dg.setIM(value);
            }
        }
    }

    @Deprecated
    public void setTOC(int idGestore, boolean value) {
        for (DatiGestore dg : gestori) {
            if (dg.getID() == idGestore) {
                dg.setTOC(value);
            }
        }
    }

    public Iterable<DatiGestore> getListaNuovi() {
        HashSet<DatiGestore> ret = new HashSet<>();
        for (DatiGestore dg : gestori) {
            if (dg.isNuovo()) {
                ret.add(dg);
            }
        }
        return ret;
    }

    public Iterable<DatiGestore> getListaModificati() {
        HashSet<DatiGestore> ret = new HashSet<>();
        for (DatiGestore dg : gestori) {
            // New gestori are left out here, so the new and modified lists never overlap and each
            // gestore is written by only one of insert or update.
            if (dg.isNuovo() == false && dg.isModificato()) {
                ret.add(dg);
            }
        }
        return ret;
    }

    public Set<Integer> getListaDaEliminare() {
        // Read-only view: only eliminaGestore adds IDs and only salvataggioTerminato clears them.
        return Collections.unmodifiableSet(gestoriEliminati);
    }

    public boolean isDatiModificati() {
        for (DatiGestore dg : gestori) {
            if (dg.isModificato()) {
                return true;
            }
        }
        // Pending deletions also count as changes. After deleting one gestore and changing nothing
        // else, this still returns true because one ID is queued.
        return !gestoriEliminati.isEmpty();

    }

    /**
     * Must run only after the save has read the three lists, because it clears the new and
     * modified flags and empties the deletion queue.
     */
    public void salvataggioTerminato() {
        for (DatiGestore dg : gestori) {
            dg.setNonNuovo();
            dg.modificato = false;
        }
        gestoriEliminati.clear();
    }

    public boolean verificaPreSalvataggio() {
        // Passes the enforcer's result straight back, so the save goes ahead only when the
        // enforcer accepts the current descriptions.
        return enforcer.checkEnforcementSalvataggio();
    }
}
