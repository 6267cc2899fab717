package com.cymelia.strutture;

import com.cymelia.motoreOrario.ISegnalazioneModifiche;
import com.cymelia.motoreOrario.datiComuni.datamodel.DescrizioniTipiCodice;
import com.cymelia.motoreOrario.datiComuni.datamodel.NomeUnivocoTipiCodiceEnforcer;

import java.awt.Color;
import java.util.Map;
import java.util.UUID;

/**
 * Serializzazione dati sistema di trazione.
 */
public class DatiSistemaTrazione extends DescrizioniTipiCodice implements IDatiSistemaTrazione {

    /**
     * ID del sistema di trazione.
     */
    private int idSistemaTrazione;
    
    /**
     * UUID del sistema di trazione.
     */
    private String uuid;

    /**
     * Colore del sistema di trazione.
     */
    private Color colore;

    /**
     * Flag di modifica.
     */
    public boolean modificato;

    /**
     * Indica se il sistema di trazione è nuovo.
     */
    private boolean nuovo;

    /**
     * Interfaccia per le segnalazioni delle modifiche.
     */
    private final ISegnalazioneModifiche segnalazioneModifiche;

    /**
     * Costruttore privato.
     *
     * @param tipoCodice tipo codice
     * @param descrizione descrizione
     * @param segnalazioneModifiche interfaccia per le segnalazioni delle
     * modifiche
     * @param nuovo indica se nuovo
     */
    private DatiSistemaTrazione(final IDatiTipoCodice tipoCodice,
            final String descrizione,
            final ISegnalazioneModifiche segnalazioneModifiche,
            final boolean nuovo) {
        modificato = false;
        this.segnalazioneModifiche = segnalazioneModifiche;
        this.colore = Color.BLACK;
        // The description is stored under the code type object and, in the old-value map, under
        // its numeric ID.
        mappaDescrizioniPriv.put(tipoCodice, descrizione);
        mappaDescrizioniPrivOld.put(tipoCodice.getID(), descrizione);
        this.nuovo = nuovo;
    }

    /**
     * Costruttore di copia.
     *
     * @param dst sistema di trazione da copiare
     * @param segnalazioneModifiche interfaccia per le segnalazioni delle
     * modifiche
     */
    private DatiSistemaTrazione(final DatiSistemaTrazione dst,
            final ISegnalazioneModifiche segnalazioneModifiche) {
        // The modificato flag is not copied, so the copy starts unmodified; the color reference is
        // shared.
        this.idSistemaTrazione = dst.idSistemaTrazione;
        this.uuid = dst.uuid;
        this.colore = dst.colore;
        mappaDescrizioniPriv.putAll(dst.mappaDescrizioniPriv);
        mappaDescrizioniPrivOld.putAll(dst.mappaDescrizioniPrivOld);
        this.segnalazioneModifiche = segnalazioneModifiche;
        this.nuovo = dst.nuovo;
    }

    /**
     * Factory creativa. Torna <code>null</code> solo se non si riesce a
     * piazzare un enforcement per il nome univoco.
     *
     * Ritorna un oggetto <code>DatiSistemaTrazione</code> con modificato <code>
     * true</code> e <code>uuid</code> random.
     *
     * @param tipoCodice tipo codice
     * @param descrizione descrizione
     * @param id id del sistema di trazione
     * @param enforcer enforcer del nome univoco
     * @param segnalazioneModifiche interfaccia per le segnalazioni delle
     * modifiche
     * @return oggetto con i dati aggiornati
     */
    public static final DatiSistemaTrazione creaNuovo(final IDatiTipoCodice tipoCodice,
            final String descrizione, final int id,
            final NomeUnivocoTipiCodiceEnforcer enforcer,
            final ISegnalazioneModifiche segnalazioneModifiche) {
        if (descrizione == null) {
            throw new IllegalArgumentException("Descrizione non può essere null");
        }
        if (descrizione.isEmpty()) {
            throw new IllegalArgumentException("Descrizione non può essere vuoto");
        }

        final DatiSistemaTrazione nuovo = new DatiSistemaTrazione(tipoCodice, descrizione,
                segnalazioneModifiche, true);

        // A null enforcer skips the uniqueness check; if the check fails, no object is returned
        // and the id and uuid are never assigned.
        if (enforcer != null) {
            // verifica i vincoli di unicità
            if (!enforcer.checkEnforcement(nuovo)) {
                return null;
            }
        }

        // The id, uuid and modified flag are assigned only after the uniqueness check passes.
        nuovo.idSistemaTrazione = id;
        nuovo.uuid = UUID.randomUUID().toString();
        nuovo.modificato = true;
        nuovo.setEnforcer(enforcer);

        return nuovo;
    }

    /**
     * Costruttore.
     *
     * @param id id del sistema di trazione
     * @param uuid uuid del sistema di trazione
     * @param color colore in forma di stringa
     * @param mappaDescrizioni mappa delle descrizioni
     * @param segnalazioneModifiche Interfaccia
     * @param nuovo indica se nuovo
     */
    public DatiSistemaTrazione(final int id, final String uuid, final String color,
            final Map<IDatiTipoCodice, String> mappaDescrizioni,
            final ISegnalazioneModifiche segnalazioneModifiche,
            final boolean nuovo) {
        modificato = false;
        this.idSistemaTrazione = id;
        this.uuid = uuid;
        // The color string is converted with the same helper used by DatiTipoDiArco.
        this.colore = DatiTipoDiArco.daStringaAColore(color);
        for (Map.Entry<IDatiTipoCodice, String> etcs : mappaDescrizioni.entrySet()) {
            mappaDescrizioniPriv.put(etcs.getKey(), etcs.getValue());
            mappaDescrizioniPrivOld.put(etcs.getKey().getID(), etcs.getValue());
        }
        this.segnalazioneModifiche = segnalazioneModifiche;
        this.nuovo = nuovo;
    }

    @Override
    public int getID() {
        return idSistemaTrazione;
    }
    
    @Override
    public String getUUID() {
        return uuid;
    }
    
    @Override
    public void setUUID(final String uuid) {
        // Changing the UUID does not mark the object modified, unlike setColore.
        this.uuid = uuid;
    }

    @Override
    public Color getColore() {
        return colore;
    }

    @Override
    public void setColore(final Color colore) {
        this.colore = colore;
        modificato();
    }

    @Override
    public int compareTo(final IDatiSistemaTrazione o) {
        if (o instanceof DatiSistemaTrazione) {
            if (this.idSistemaTrazione < ((DatiSistemaTrazione) o).idSistemaTrazione) {
                return -1;
            }
            if (this.idSistemaTrazione > ((DatiSistemaTrazione) o).idSistemaTrazione) {
                return 1;
            }
            return 0;
        }
        return -1;
    }

    @Override
    protected void modificato() {
        modificato = true;
        // The listener is optional; when present, each change is reported with the argument false.
        if(segnalazioneModifiche !=null)
            segnalazioneModifiche.datiComuniModificati(false);
    }

    public boolean isModificato() {
        return modificato;
    }

    public boolean isNuovo() {
        return nuovo;
    }

    public void setNonNuovo() {
        nuovo = false;
    }
    
    public Map<IDatiTipoCodice,String> getDescrizioni() {
        // The internal map itself is returned, so callers' changes reach this object without
        // setting modificato.
        return mappaDescrizioniPriv;
    }

}
