package com.cymelia.strutture;

import com.cymelia.motoreOrario.ISegnalazioneModifiche;
import com.cymelia.motoreOrario.datiComuni.datamodel.DescrizioniTipiCodice;
import com.cymelia.motoreOrario.datiComuni.datamodel.NomeUnivocoTipiCodiceEnforcer;

import java.awt.Color;
import java.util.Map;

/**
 * Dati di un tipo di arco: colore di visualizzazione, tipologia e descrizioni per tipo codice.
 * <p>
 * L'ID identifica univocamente il tipo di arco.
 */
public class DatiTipoDiArco extends DescrizioniTipiCodice implements IDatiTipoDiArco {

    /**
     * Tipologia dell'arco, salvata sul database con il suo nome.
     */
    public enum TipoDiArco {
        /** Binario semplice, percorribile nei due sensi. */
        FSB("Single track"),
        /** Doppio binario con marcia a destra. */
        FDD("Double track, right-hand running"),
        /** Doppio binario con marcia a sinistra. */
        FDS("Double track, left-hand running"),
        /** Doppio binario banalizzato (percorribile nei due sensi), marcia normale a destra. */
        FBD("Double track, both directions, right-hand running"),
        /** Doppio binario banalizzato (percorribile nei due sensi), marcia normale a sinistra. */
        FBS("Double track, both directions, left-hand running");

        private final String descrizioneExport;

        TipoDiArco(String descrizioneExport) {
            this.descrizioneExport = descrizioneExport;
        }

        /**
         * FSB is neither isDestra nor isSinistra; every other type answers true to exactly one of
         * the two.
         */
        public boolean isSemplice() {
            return this == FSB;
        }

        public boolean isDestra() {
            return this == FDD || this == FBD;
        }

        public boolean isSinistra() {
            return this == FDS || this == FBS;
        }

        /**
         * @return la descrizione della tipologia nei file esportati
         */
        public String getDescrizioneExport() {
            return descrizioneExport;
        }
    }

    public int idTipo;
    public Color colore;
    public TipoDiArco tipo;
    private boolean nuovo;
    public boolean modificato = false;

    /**
     * May be null; modificato() then only sets the flag.
     */
    private final ISegnalazioneModifiche segnalazioneModifiche;

    /**
     * Crea un tipo di arco letto dal database.
     *
     * @param idTipo ID del tipo di arco
     * @param coloreRGB il colore nel formato "r, g, b"
     * @param tipo il nome della tipologia, oppure null
     * @param mappaDescrizioni descrizioni per tipo codice
     * @param segnalazioneModifiche il listener per le modifiche oppure null
     * @param nuovo true se il tipo di arco è nuovo
     */
    public DatiTipoDiArco(
            int idTipo,
            String coloreRGB,
            String tipo,
            Map<IDatiTipoCodice, String> mappaDescrizioni,
            ISegnalazioneModifiche segnalazioneModifiche,
            boolean nuovo) {
        super();
        this.idTipo = idTipo;
        // Null when coloreRGB is null or not a valid "r, g, b" string.
        this.colore = daStringaAColore(coloreRGB);
        // valueOf throws IllegalArgumentException for a name that is not a TipoDiArco constant.
        // trim lets surrounding spaces through.
        this.tipo = tipo == null ? null : TipoDiArco.valueOf(tipo.trim());
        // The entries are copied into this object's own map, so mappaDescrizioni must not be null.
        this.mappaDescrizioniPriv.putAll(mappaDescrizioni);
        this.segnalazioneModifiche = segnalazioneModifiche;
        this.nuovo = nuovo;
    }

    /**
     * Crea una copia di un tipo di arco da usare in locale, mantenendo l'ID.
     */
    private DatiTipoDiArco(DatiTipoDiArco dtda, ISegnalazioneModifiche segnalazioneModifiche) {
        super();
        // The copy gets its own listener: its edits are reported there, not to the original's
        // listener.
        this.segnalazioneModifiche = segnalazioneModifiche;
        this.idTipo = dtda.idTipo;
        this.colore = dtda.colore;
        this.tipo = dtda.tipo;
        this.mappaDescrizioniPriv.putAll(dtda.mappaDescrizioniPriv);
        this.nuovo = dtda.nuovo;
    }

    /**
     * Crea un nuovo tipo di arco a binario semplice, nero, con una descrizione per un tipo codice.
     *
     * @return null se non supera l'enforcement, il tipo di arco altrimenti
     */
    public static final DatiTipoDiArco creaNuovo(IDatiTipoCodice tipoCodice, String descrizione, int id,
            NomeUnivocoTipiCodiceEnforcer enforcer,
            ISegnalazioneModifiche segnalazioneModifiche) {
        // Checked before Map.of, which would in any case throw NullPointerException on a null
        // descrizione or tipoCodice.
        if (descrizione == null) {
            throw new IllegalArgumentException("Descrizione non pu\u00f2 essere null");
        }
        if (descrizione.isEmpty()) {
            throw new IllegalArgumentException("Descrizione non pu\u00f2 essere vuoto");
        }
        // Built with id 0. The requested id is assigned only after the enforcer accepts, so a
        // rejected type never carries it.
        DatiTipoDiArco nuovo = new DatiTipoDiArco(0, null, TipoDiArco.FSB.name(), Map.of(tipoCodice, descrizione), segnalazioneModifiche, true);
        // Assigned directly rather than through setColore, so no change is signalled before
        // enforcement.
        nuovo.colore = Color.BLACK;
        if (enforcer != null && !enforcer.checkEnforcement(nuovo)) {
            return null;
        }
        nuovo.idTipo = id;
        nuovo.setEnforcer(enforcer);
        // Set directly: a new type must be saved even though no setter ran, and no listener is
        // notified at creation.
        nuovo.modificato = true;
        return nuovo;
    }

    /**
     * Crea una copia di questi dati da usare in locale.
     *
     * @return null se l'enforcement fallisce, altrimenti la copia
     */
    public final DatiTipoDiArco copia(
            NomeUnivocoTipiCodiceEnforcer enforcer,
            ISegnalazioneModifiche segnalazioneModifiche) {
        DatiTipoDiArco nuovo = new DatiTipoDiArco(this, segnalazioneModifiche);
        // A copy rejected by the enforcer is dropped and null is returned.
        if (enforcer != null && !enforcer.checkEnforcement(nuovo)) {
            return null;
        }
        return nuovo;
    }

    @Override
    public int getID() {
        return idTipo;
    }

    @Override
    public Color getColore() {
        return colore;
    }

    @Override
    public void setColore(Color colore) {
        // Null-aware: a change is signalled only for a different colour, including a change to or
        // from null. The same colour leaves modificato untouched.
        if (colore == null ? this.colore != null : !colore.equals(this.colore)) {
            this.colore = colore;
            modificato();
        }
    }

    @Override
    public TipoDiArco getTipo() {
        return tipo;
    }

    @Override
    public void setTipo(TipoDiArco tipo) {
        // Enum constants are singletons, so reference inequality means a different tipo.
        if (this.tipo != tipo) {
            this.tipo = tipo;
            modificato();
        }
    }

    @Override
    public boolean isFSB() {
        return tipo == TipoDiArco.FSB;
    }

    @Override
    protected void modificato() {
        this.modificato = true;
        if (segnalazioneModifiche != null) {
            segnalazioneModifiche.datiComuniModificati(false);
        }
    }

    @Override
    public boolean isModificato() {
        return modificato;
    }

    public boolean isNuovo() {
        return nuovo;
    }

    public void setNonNuovo() {
        this.nuovo = false;
    }

    @Override
    public int compareTo(IDatiTipoDiArco o) {
        // Orders by ID, consistent with equals, which also uses only the ID.
        return Integer.compare(this.idTipo, o.getID());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // Equality uses only the id, so the copies handed out by TipiDiArco equal the live object.
        return this.idTipo == ((DatiTipoDiArco) obj).idTipo;
    }

    @Override
    public int hashCode() {
        // Depends only on idTipo, as equals does. For example, id 5 gives 124.
        return 17 * 7 + this.idTipo;
    }

    /**
     * @return il colore nel formato "r, g, b"; stringa vuota se null
     */
    public static String daColoreAStringa(Color c) {
        return DatiCategoriaTreno.daColoreAStringa(c);
    }

    /**
     * @return il colore letto dal formato "r, g, b"; null se la stringa non è valida
     */
    public static Color daStringaAColore(String s) {
        return DatiCategoriaTreno.daStringaAColore(s);
    }
}
