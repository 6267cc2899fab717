package com.cymelia.strutture;

import com.cymelia.motoreOrario.ISegnalazioneModifiche;
import com.cymelia.motoreOrario.datiComuni.datamodel.DescrizioniTipiCodice;
import com.cymelia.motoreOrario.datiComuni.datamodel.NomeUnivocoTipiCodiceEnforcer;

import java.util.Map;
import java.util.UUID;

/**
 * Dati di un rango, con le descrizioni per tipo codice.
 * <p>
 * L'ID identifica univocamente il rango.
 */
public class DatiRango extends DescrizioniTipiCodice implements IDatiRango {

    public int idRango;
    public String uuid;
    private boolean nuovo;
    public boolean modificato = false;

    /**
     * May be null; modificato() then only sets the flag.
     */
    private final ISegnalazioneModifiche segnalazioneModifiche;

    /**
     * Crea un nuovo rango da dati vari. Chiamare solo dal metodo statico creaNuovo(). Crea il rango,
     * ma con ID zero.
     *
     * @param tipoCodice il tipo di codice
     * @param descrizione la descrizione del rango sotto il tipo codice indicato
     * @param segnalazioneModifiche il listener che segnala le modifiche oppure null
     * @param nuovo true se il rango è nuovo
     */
    private DatiRango(
            IDatiTipoCodice tipoCodice,
            String descrizione,
            ISegnalazioneModifiche segnalazioneModifiche,
            boolean nuovo) {
        super();
        this.segnalazioneModifiche = segnalazioneModifiche;
        super.mappaDescrizioniPriv.put(tipoCodice, descrizione);
        this.nuovo = nuovo;
    }

    /**
     * Crea una copia di un rango da usare in locale, mantenendo l'ID
     *
     * @param dr rango da copiare
     * @param segnalazioneModifiche il listener che segnala le modifiche oppure null
     */
    private DatiRango(DatiRango dr, ISegnalazioneModifiche segnalazioneModifiche) {
        super();
        // The uuid and the modificato flag are not copied; the copy starts with a null uuid and
        // modificato false.
        this.segnalazioneModifiche = segnalazioneModifiche;
        this.idRango = dr.idRango;
        this.mappaDescrizioniPriv.putAll(dr.mappaDescrizioniPriv);
        this.nuovo = dr.nuovo;
    }

    /**
     * Crea un oggetto DatiRango a partire dal suo ID.
     *
     * @param idRango ID del rango
     * @param uuid UUID del rango
     * @param mappaDescrizioni mappa delle descrizioni
     * @param segnalazioneModifiche il listener per le modifiche
     * @param nuovo true se il rango è nuovo
     */
    public DatiRango(
            int idRango,
            String uuid,
            Map<IDatiTipoCodice, String> mappaDescrizioni,
            ISegnalazioneModifiche segnalazioneModifiche,
            boolean nuovo) {
        super();
        this.idRango = idRango;
        this.uuid = uuid;
        for (Map.Entry<IDatiTipoCodice, String> etcs : mappaDescrizioni.entrySet()) {
            this.mappaDescrizioniPriv.put(etcs.getKey(), etcs.getValue());
        }
        this.segnalazioneModifiche = segnalazioneModifiche;
        this.nuovo = nuovo;
    }

    /**
     * Crea un nuovo DatiRango a partire dal suo ID e da una descrizione per un tipo codice,
     * con un UUID generato
     *
     * @param tipoCodice tipo codice di riferimento
     * @param descrizione descrizione nel dato tipo codice
     * @param id l'identificativo
     * @param enforcer
     * @param segnalazioneModifiche listener delle modifiche oppure null
     * @return null se non supera l'enforcement, il rango altrimenti
     */
    public static final DatiRango creaNuovo(IDatiTipoCodice tipoCodice, String descrizione, int id,
            NomeUnivocoTipiCodiceEnforcer enforcer,
            ISegnalazioneModifiche segnalazioneModifiche) {
        if (descrizione == null) {
            throw new IllegalArgumentException("Descrizione non pu\u00f2 essere null");
        }
        if (descrizione.isEmpty()) {
            throw new IllegalArgumentException("Descrizione non pu\u00f2 essere vuoto");
        }

        DatiRango nuovo = new DatiRango(tipoCodice, descrizione, segnalazioneModifiche, true);
        if (enforcer != null) {
            // The check runs before the id and uuid are set, so the enforcer sees a rango with id
            // zero and null uuid.
            if (!enforcer.checkEnforcement(nuovo)) {
                return null;
            }
        }
        nuovo.idRango = id;
        nuovo.uuid = UUID.randomUUID().toString();
        // The enforcer is attached only after the check succeeds, so a rejected rango never holds
        // it.
        nuovo.setEnforcer(enforcer);
        // A newly created rango always counts as modified so it gets saved.
        nuovo.modificato = true;
        return nuovo;
    }

    /**
     * Crea una copia di questi dati da usare in locale.
     *
     * @param enforcer enforcer da usare oppure null
     * @param segnalazioneModifiche listener segnalazione modifiche oppure null
     * @return null se l'enforcement fallisce, altrimenti la copia
     */
    public final DatiRango copia(
            NomeUnivocoTipiCodiceEnforcer enforcer,
            ISegnalazioneModifiche segnalazioneModifiche) {
        // Unlike creaNuovo, the copy does not get the enforcer through setEnforcer.
        DatiRango nuovo = new DatiRango(this, segnalazioneModifiche);
        if (enforcer != null) {
            if (!enforcer.checkEnforcement(nuovo)) {
                return null;
            }
        }
        return nuovo;
    }

    /**
     * @return ID del rango
     */
    @Override
    public int getID() {
        return idRango;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    @Override
    protected void modificato() {
        this.modificato = true;

        if (segnalazioneModifiche != null) {
            // The false argument is passed on to the listener unchanged.
            segnalazioneModifiche.datiComuniModificati(false);
        }
    }

    public boolean isModificato() {
        return modificato;
    }

    @Override
    public int compareTo(IDatiRango o) {
        // Ranks any other IDatiRango implementation after this one, so the order is not symmetric
        // across types.
        if (o instanceof DatiRango) {
            if (this.idRango < ((DatiRango) o).idRango) {
                return -1;
            } else if (this.idRango > ((DatiRango) o).idRango) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return -1;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DatiRango other = (DatiRango) obj;
        // Equality and hashCode use only the id; descriptions and uuid are ignored.
        return this.idRango == other.idRango;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 17 * hash + this.idRango;
        return hash;
    }

    public boolean isNuovo() {
        return nuovo;
    }

    public void setNonNuovo() {
        this.nuovo = false;
    }

    public Map<IDatiTipoCodice, String> getDescrizioni() {
        // Returns the internal map itself, so changes through it skip modificato() and any
        // enforcement.
        return this.mappaDescrizioniPriv;
    }
}
