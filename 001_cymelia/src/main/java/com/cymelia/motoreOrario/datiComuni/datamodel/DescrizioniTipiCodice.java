package com.cymelia.motoreOrario.datiComuni.datamodel;

import com.impossibl.postgres.utils.guava.Preconditions;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one description for each tipo codice, with uniqueness delegated to an optional enforcer.
 * Until setEnforcer is called, descriptions are only stored.
 */
public abstract class DescrizioniTipiCodice implements INomeUnivocoTipiCodiceEnforcement {

    // mappe descrizioni per IDatiTipoCodice e per ID tipocodice
    protected final Map<IDatiTipoCodice, String> mappaDescrizioniPriv = new HashMap<>();
    /**
     * A copy keyed by tipo codice ID that backs the deprecated read-only view. It must be rebuilt
     * after every change to mappaDescrizioniPriv.
     */
    protected final Map<Integer, String> mappaDescrizioniPrivOld = new HashMap<>();

    @Deprecated
    public final Map<Integer, String> mappaDescrizioni = Collections.unmodifiableMap(mappaDescrizioniPrivOld);
    // questa può essere standard oppure generata a forza per enforcement constraints

    private NomeUnivocoTipiCodiceEnforcer enforcer;

    /**
     * Passing null detaches the enforcer but leaves the ID map as it is.
     */
    public final void setEnforcer(NomeUnivocoTipiCodiceEnforcer enforcer) {
        this.enforcer = enforcer;
        if (enforcer != null) {
            enforcer.addDatoEnforcement(this);
            mappaDescrizioniPrivOld.clear();
            mappaDescrizioniPrivOld.putAll(enforcer.getDescrizioniOld(mappaDescrizioniPriv));
        }
    }

    /**
     * Restituisce la descrizione de IDatiTipoCodice fornito.
     *
     * Se l'enforcement è abilitato, la descrizione viene fornita dall'enforcer.
     *
     * @param tipoCodice
     * @return null se non c'è una descrizione associata a quel IDatiTipoCodice;
     * la descrizione altrimenti.
     */
    @Override
    public String getDescrizione(IDatiTipoCodice tipoCodice) {
        // With an enforcer attached, the returned value may be a description the enforcer
        // generated rather than the stored one.
        Preconditions.checkNotNull(tipoCodice);
        if (enforcer == null) {
            return mappaDescrizioniPriv.get(tipoCodice);
        } else {
            return enforcer.getDescrizione(mappaDescrizioniPriv, tipoCodice);
        }
    }

    @Override
    public boolean isNomeAutogenerato(IDatiTipoCodice dtc) {
        // True whenever no explicit entry exists, even if getDescrizione returns a value supplied
        // by the enforcer.
        return (!mappaDescrizioniPriv.containsKey(dtc));
    }

    @Override
    public String getDescrizioneDefault() {
        if (enforcer == null) {
            return null;
        } else {
            // Only an explicitly stored description is returned here, never a generated one.
            return mappaDescrizioniPriv.get(enforcer.getTipoCodiceDefault());
        }
    }

    /**
     * Inserisce una nuova (o pre-esistente) descrizione per il tipocodice
     * indicato
     *
     * @param dtc tipocodice
     * @param descrizione nuova descrizione
     * @return true se non ci sono problemi; false se il nome risulta già in uso
     */
    public boolean setDescrizione(IDatiTipoCodice dtc, String descrizione) {
        String oldDescrizione;

        Preconditions.checkNotNull(dtc);

        // The value is normalized before comparing. A result of null means deletion.
        descrizione = NomeUnivocoTipiCodiceEnforcer.fixString(descrizione);

        if (descrizione == null) {
            // cancellazione
            oldDescrizione = mappaDescrizioniPriv.remove(dtc);
            // se la descrizione era già vuota, non devo fare nulla
            if (oldDescrizione == null) {
                // Deleting something that was already absent is a no-op: no enforcer check and no
                // change notification.
                return true;
            }
        } else {
            oldDescrizione = mappaDescrizioniPriv.put(dtc, descrizione);
            // notifico modifica solo se descrizione cambiata
            if (descrizione.equals(oldDescrizione)) {
                // Setting the same value again is a no-op and does not call modificato().
                return true;
            }
        }

        // notifico modifica e controllo coerenza
        // SE ho impostato l'enforcer
        if (enforcer != null && !enforcer.checkEnforcement(this)) {
            // nome in uso; reimposto il valore
            if (oldDescrizione == null) {
                // Rollback restores the previous state exactly: an entry that did not exist before
                // is removed, not stored as null.
                mappaDescrizioniPriv.remove(dtc);
            } else {
                mappaDescrizioniPriv.put(dtc, oldDescrizione);
            }
            return false;
        } else {
            // posso segnalare l'avvenuta modifica
            // ricostruisco la mappa old
            mappaDescrizioniPrivOld.clear();
            // With no enforcer, the ID map is a plain copy keyed by tipo codice ID.
            if (enforcer == null) { // senza enforcer; simple copy
                for (Map.Entry<IDatiTipoCodice, String> eidtcs : mappaDescrizioniPriv.entrySet()) {
                    mappaDescrizioniPrivOld.put(eidtcs.getKey().getID(), eidtcs.getValue());
                }
            } else {
                // modalità con enforcer esistente
                mappaDescrizioniPrivOld.putAll(enforcer.getDescrizioniOld(mappaDescrizioniPriv));
            }
            // Notification happens only after the change has been accepted and the ID map rebuilt.
            modificato();
            return true;
        }
    }

    /**
     * Imposta una nuova (o pre-esistente) descrizione; questo setter è pensato
     * per essere usato unicamente dall'enforcer.
     *
     * Ad esempio, una volta terminata la fase di enforcement della coerenza dei
     * nomi, avvisiamo l'enforcer di impostare questi nomi.
     *
     * NON chiamare setDescrizione; questo aggiornerebbe nuovi dato enforceable,
     * con possibilità di errore di consistenza.
     *
     * @param dtc
     * @param descrizione
     */
    @Override
    public void setDescrizioneEnforcer(IDatiTipoCodice dtc, String descrizione) {
        // No uniqueness check runs here and modificato() is not called. It requires a non-null
        // enforcer.
        Preconditions.checkNotNull(dtc);
        descrizione = NomeUnivocoTipiCodiceEnforcer.fixString(descrizione);
        if (descrizione == null) { // cancellazione
            mappaDescrizioniPriv.remove(dtc);
        } else {
            mappaDescrizioniPriv.put(dtc, descrizione);
        }
        // ricarico la mappa "old"
        mappaDescrizioniPrivOld.clear();
        // Throws a NullPointerException if setEnforcer was never called with a non-null enforcer.
        mappaDescrizioniPrivOld.putAll(enforcer.getDescrizioniOld(mappaDescrizioniPriv));
    }

    public Map<IDatiTipoCodice, String> getMappaDescrizioni() {
        // A read-only live view of the explicit descriptions only.
        return Collections.unmodifiableMap(mappaDescrizioniPriv);
    }

    /**
     * Subclasses record the change here. It is called only after an accepted setDescrizione.
     */
    protected abstract void modificato();
}
