package com.cymelia.strutture;

import com.cymelia.motoreOrario.ISegnalazioneModifiche;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.DescrizioniTipiCodice;
import com.cymelia.motoreOrario.datiComuni.datamodel.NomeUnivocoTipiCodiceEnforcer;

import java.awt.Font;
import java.util.Map;

/**
 * Dati di un tipo di località: tipologia (stazione, bivio, fermata, altro), carattere con cui si
 * scrivono le località di questo tipo e descrizioni per tipo codice.
 * <p>
 * Il carattere è salvato come stringa "nome, stile, dimensione", ad esempio "Tahoma, PLAIN, 11".
 * L'ID identifica univocamente il tipo di località.
 */
public class DatiTipoDiLocalita extends DescrizioniTipiCodice implements IDatiTipoDiLocalita {

    /**
     * Tipologia della località, salvata sul database con il suo nome.
     */
    public enum TipoDiLocalita {
        /** Stazione */
        STA,
        /** Bivio */
        JUN,
        /** Fermata */
        HAL,
        /** Altro */
        OTH
    }

    public int idTipo;
    private Font font;
    private TipoDiLocalita tipo;
    private boolean nuovo;
    public boolean modificato = false;

    private final InterfacciaOrario interfacciaOrario;
    /**
     * May be null; modificato() then only sets the flag.
     */
    private final ISegnalazioneModifiche segnalazioneModifiche;

    /**
     * Crea un tipo di località letto dal database.
     *
     * @param idTipo ID del tipo di località
     * @param carattere il carattere nel formato "nome, stile, dimensione", oppure null
     * @param tipo la tipologia
     * @param mappaDescrizioni descrizioni per tipo codice
     * @param interfacciaOrario l'interfaccia orario a cui appartiene
     * @param segnalazioneModifiche il listener per le modifiche oppure null
     * @param nuovo true se il tipo di località è nuovo
     */
    public DatiTipoDiLocalita(
            int idTipo,
            String carattere,
            TipoDiLocalita tipo,
            Map<IDatiTipoCodice, String> mappaDescrizioni,
            InterfacciaOrario interfacciaOrario,
            ISegnalazioneModifiche segnalazioneModifiche,
            boolean nuovo) {
        super();
        this.idTipo = idTipo;
        // Null when carattere is null or does not parse as "nome, stile, dimensione".
        this.font = daStringaAFont(carattere);
        this.tipo = tipo;
        this.mappaDescrizioniPriv.putAll(mappaDescrizioni);
        this.interfacciaOrario = interfacciaOrario;
        this.segnalazioneModifiche = segnalazioneModifiche;
        this.nuovo = nuovo;
    }

    /**
     * Crea una copia di un tipo di località da usare in locale, mantenendo l'ID.
     */
    private DatiTipoDiLocalita(DatiTipoDiLocalita dtdl, ISegnalazioneModifiche segnalazioneModifiche) {
        super();
        this.idTipo = dtdl.idTipo;
        this.font = dtdl.font;
        this.tipo = dtdl.tipo;
        this.mappaDescrizioniPriv.putAll(dtdl.mappaDescrizioniPriv);
        this.interfacciaOrario = dtdl.interfacciaOrario;
        // The copy gets its own listener: its edits are reported there, not to the original's
        // listener.
        this.segnalazioneModifiche = segnalazioneModifiche;
        this.nuovo = dtdl.nuovo;
    }

    /**
     * Crea un nuovo tipo di località (una stazione) con una descrizione per un tipo codice.
     *
     * @return null se non supera l'enforcement, il tipo di località altrimenti
     */
    public static final DatiTipoDiLocalita creaNuovo(IDatiTipoCodice tipoCodice, String descrizione, int id,
            NomeUnivocoTipiCodiceEnforcer enforcer, InterfacciaOrario interfacciaOrario,
            ISegnalazioneModifiche segnalazioneModifiche) {
        // Checked before Map.of, which would in any case throw NullPointerException on a null
        // descrizione or tipoCodice.
        if (descrizione == null) {
            throw new IllegalArgumentException("Descrizione non pu\u00f2 essere null");
        }
        if (descrizione.isEmpty()) {
            throw new IllegalArgumentException("Descrizione non pu\u00f2 essere vuoto");
        }
        // Built with id 0 and no font. The requested id is assigned only after the enforcer
        // accepts, so a rejected type never carries it.
        DatiTipoDiLocalita nuovo = new DatiTipoDiLocalita(0, null, TipoDiLocalita.STA, Map.of(tipoCodice, descrizione),
                interfacciaOrario, segnalazioneModifiche, true);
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

    @Override
    public DatiTipoDiLocalita copia(NomeUnivocoTipiCodiceEnforcer enforcer, ISegnalazioneModifiche segnalazioneModifiche) {
        DatiTipoDiLocalita nuovo = new DatiTipoDiLocalita(this, segnalazioneModifiche);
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
    public String getCarattere() {
        // Null when no font is set.
        return daFontAStringa(font);
    }

    @Override
    public void setCarattere(String carattere) {
        // An invalid string becomes a null font. This clears the current font and signals a change
        // if one was set.
        setFont(daStringaAFont(carattere));
    }

    @Override
    public Font getFont() {
        return font;
    }

    @Override
    public void setFont(Font font) {
        // Null-aware: a change is signalled only for a different font, including a change to or
        // from null.
        if (font == null ? this.font != null : !font.equals(this.font)) {
            this.font = font;
            modificato();
        }
    }

    @Override
    public TipoDiLocalita getTipo() {
        return tipo;
    }

    @Override
    public void setTipo(TipoDiLocalita tipo) {
        // Enum constants are singletons, so reference inequality means a different tipo. The set*
        // shortcuts below signal only on a real change.
        if (this.tipo != tipo) {
            this.tipo = tipo;
            modificato();
        }
    }

    @Override
    public boolean isStazione() {
        return tipo == TipoDiLocalita.STA;
    }

    @Override
    public void setStazione() {
        setTipo(TipoDiLocalita.STA);
    }

    @Override
    public boolean isBivio() {
        return tipo == TipoDiLocalita.JUN;
    }

    @Override
    public void setBivio() {
        setTipo(TipoDiLocalita.JUN);
    }

    @Override
    public boolean isFermata() {
        return tipo == TipoDiLocalita.HAL;
    }

    @Override
    public void setHalt() {
        setTipo(TipoDiLocalita.HAL);
    }

    @Override
    public boolean isOther() {
        return tipo == TipoDiLocalita.OTH;
    }

    @Override
    public void setOther() {
        setTipo(TipoDiLocalita.OTH);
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
    public int compareTo(IDatiTipoDiLocalita o) {
        // Orders by ID, consistent with equals, which also uses only the ID.
        return Integer.compare(this.idTipo, o.getID());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // Equality uses only the id, so the copies handed out by TipiDiLocalita equal the live
        // object.
        return this.idTipo == ((DatiTipoDiLocalita) obj).idTipo;
    }

    @Override
    public int hashCode() {
        // Depends only on idTipo, as equals does. For example, id 5 gives 124.
        return 17 * 7 + this.idTipo;
    }

    /**
     * @return il carattere nel formato "nome, stile, dimensione" (stile PLAIN, BOLD, ITALIC o
     * BOLDITALIC); null se il carattere è null
     */
    public static String daFontAStringa(Font f) {
        if (f == null) {
            return null;
        }
        String stile;
        // Checked first because a bold italic font answers true to both isBold and isItalic.
        if (f.isBold() && f.isItalic()) {
            stile = "BOLDITALIC";
        } else if (f.isBold()) {
            stile = "BOLD";
        } else if (f.isItalic()) {
            stile = "ITALIC";
        } else {
            stile = "PLAIN";
        }
        // For example, Tahoma plain 11 gives "Tahoma, PLAIN, 11". A name containing a comma is
        // written as is, and daStringaAFont then rejects it.
        return f.getName() + ", " + stile + ", " + f.getSize();
    }

    /**
     * @return il carattere letto dal formato "nome, stile, dimensione"; null se la stringa è null
     * o non valida
     */
    public static Font daStringaAFont(String s) {
        if (s == null) {
            return null;
        }
        // No split limit: a name containing a comma yields more than three parts, and the string
        // is rejected.
        String[] parti = s.split(",");
        if (parti.length != 3) {
            return null;
        }
        int stile;
        // Style names must match exactly, case included, after trimming; anything else gives null.
        switch (parti[1].trim()) {
            case "PLAIN":
                stile = Font.PLAIN;
                break;
            case "BOLD":
                stile = Font.BOLD;
                break;
            case "ITALIC":
                stile = Font.ITALIC;
                break;
            case "BOLDITALIC":
                stile = Font.BOLD | Font.ITALIC;
                break;
            default:
                return null;
        }
        try {
            // A size that is not an integer, such as "11.5", makes parseInt throw, and the result
            // is null.
            return new Font(parti[0].trim(), stile, Integer.parseInt(parti[2].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
