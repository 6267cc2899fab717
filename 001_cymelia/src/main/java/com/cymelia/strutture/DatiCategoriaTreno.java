/*
 * Holds one train category: id, colour, freight and empty flags, plus per-code-type descriptions
 * kept in two inherited maps, one keyed by the type object and one by its id. Instances come from
 * creaNuovo, from the public constructor or from copia, and creaNuovo and copia return null when a
 * name-uniqueness enforcer rejects them. Setters act only on a real change, then raise the
 * modified flag and notify the shared listener; direct writes to the public fields skip that step.
 * Static helpers convert colours to and from decimal and hex text.
 */
package com.cymelia.strutture;

import com.cymelia.motoreOrario.ISegnalazioneModifiche;
import com.cymelia.motoreOrario.datiComuni.datamodel.DescrizioniTipiCodice;
import com.cymelia.motoreOrario.datiComuni.datamodel.NomeUnivocoTipiCodiceEnforcer;

import java.awt.Color;
import java.util.Map;
import java.util.Objects;

public class DatiCategoriaTreno extends DescrizioniTipiCodice implements IDatiCategoriaTreno
{

    public int idCategoriaTreno;
    public Color colore;
    public boolean isMerci;
    public boolean isVuoto;
    /**
     * Set by creaNuovo and by modificato(); the constructors and copia leave it false, so a copy
     * starts out unmodified.
     */
    public boolean modificato = false;
    private boolean nuovo;
    private final ISegnalazioneModifiche segnalazioneModifiche;

    /**
     * Used by creaNuovo: seeds both description maps with the single given description, keyed by
     * the type object and by its getID(); idCategoriaTreno stays 0 until the caller sets it.
     */
    private DatiCategoriaTreno(IDatiTipoCodice tipoCodice, String descrizione, ISegnalazioneModifiche segnalazioneModifiche, boolean nuovo)
    {
        this.segnalazioneModifiche = segnalazioneModifiche;

        colore = Color.white;
        isMerci = false;
        isVuoto = false;

        mappaDescrizioniPriv.put(tipoCodice, descrizione);
        mappaDescrizioniPrivOld.put(tipoCodice.getID(), descrizione);

        this.nuovo = nuovo;
    }

    /**
     * Copy used by copia: description entries are added with putAll into the maps of the new
     * instance, and the modified flag is not carried over.
     */
    private DatiCategoriaTreno(DatiCategoriaTreno dct, ISegnalazioneModifiche segnalazioneModifiche)
    {
        this.segnalazioneModifiche = segnalazioneModifiche;

        idCategoriaTreno = dct.idCategoriaTreno;
        colore = dct.colore;
        isMerci = dct.isMerci;
        isVuoto = dct.isVuoto;
        mappaDescrizioniPriv.putAll(dct.mappaDescrizioniPriv);
        mappaDescrizioniPrivOld.putAll(dct.mappaDescrizioniPrivOld);
        this.nuovo = dct.nuovo;
    }

    public DatiCategoriaTreno(int idCategoriaTreno, String colore, boolean isMerci, boolean isVuoto,
            Map<IDatiTipoCodice, String> mappaDescrizioni, ISegnalazioneModifiche segnalazioneModifiche, boolean nuovo)
    {
        this.idCategoriaTreno = idCategoriaTreno;
        // daStringaAColore returns null for text it cannot parse, so colore can be null here.
        this.colore = daStringaAColore(colore);
        this.isMerci = isMerci;
        this.isVuoto = isVuoto;

        for (Map.Entry<IDatiTipoCodice, String> etcs : mappaDescrizioni.entrySet())
        {
            mappaDescrizioniPriv.put(etcs.getKey(), etcs.getValue());
            mappaDescrizioniPrivOld.put(etcs.getKey().getID(), etcs.getValue());
        }

        this.segnalazioneModifiche = segnalazioneModifiche;

        this.nuovo = nuovo;
    }

    /**
     * Rejects a null or empty description, then builds the object and runs the enforcer check
     * before the id is assigned; on rejection it returns null instead of throwing. A null enforcer
     * skips the check. The result is flagged both new and modified.
     */
    public static final DatiCategoriaTreno creaNuovo(IDatiTipoCodice tipoCodice, String descrizione, int id, NomeUnivocoTipiCodiceEnforcer enforcer, ISegnalazioneModifiche segnalazioneModifiche)
    {
        if (descrizione == null)
        {
            throw new IllegalArgumentException("Descrizione non può essere null");
        }
        if (descrizione.isEmpty())
        {
            throw new IllegalArgumentException("Descrizione non può essere vuoto");
        }

        DatiCategoriaTreno nuovo = new DatiCategoriaTreno(tipoCodice, descrizione, segnalazioneModifiche, true);
        if (enforcer != null)
        {
            if (!enforcer.checkEnforcement(nuovo))
            {
                return null;
            }
        }
        nuovo.idCategoriaTreno = id;
        nuovo.setEnforcer(enforcer);
        nuovo.modificato = true;
        return nuovo;
    }

    /**
     * The enforcer is attached only when it is non-null and accepts the copy; with a null enforcer
     * the copy is returned without any check.
     */
    @Override
    public final DatiCategoriaTreno copia(NomeUnivocoTipiCodiceEnforcer enforcer, ISegnalazioneModifiche segnalazioneModifiche)
    {
        DatiCategoriaTreno nuovo = new DatiCategoriaTreno(this, segnalazioneModifiche);
        if (enforcer != null)
        {
            if (!enforcer.checkEnforcement(nuovo))
            {
                return null;
            }
            nuovo.setEnforcer(enforcer);
        }
        return nuovo;
    }

    @Override
    public int getID()
    {
        return idCategoriaTreno;
    }

    public void setID(int id)
    {
        this.idCategoriaTreno = id;
    }

    @Override
    public Color getColore()
    {
        return colore;
    }

    @Override
    public void setColore(Color color)
    {
        // Objects.equals accepts null on either side, so setting the same colour, or null twice,
        // sends no notification.
        if (!Objects.equals(color, colore))
        {
            colore = color;
            modificato();
        }
    }

    @Override
    public boolean isMerci()
    {
        return isMerci;
    }

    @Override
    public boolean isVuoto()
    {
        return isVuoto;
    }

    @Override
    public void setMerci(boolean b)
    {
        if (b != isMerci)
        {
            isMerci = b;
            modificato();
        }
    }

    @Override
    public void setVuoto(boolean b)
    {
        if (b != isVuoto)
        {
            isVuoto = b;
            modificato();
        }
    }

    /**
     * Writes the decimal components separated by a comma and a space, e.g. Color(255, 0, 128)
     * gives "255, 0, 128"; null gives an empty string.
     */
    public static String daColoreAStringa(Color c)
    {
        if (c == null) return "";
        return c.getRed() + ", " + c.getGreen() + ", " + c.getBlue();
    }

    /**
     * Splits on commas and trims each part, so "255,0,128" and "255, 0, 128" both parse and any
     * parts after the third are ignored; null input, fewer than three parts, non-numbers or
     * components outside 0–255 all land in the catch and return null.
     */
    public static Color daStringaAColore(String s)
    {
        try
        {
            String[] rgb = s.split(",");

            int r = Integer.parseInt(rgb[0].trim());
            int g = Integer.parseInt(rgb[1].trim());
            int b = Integer.parseInt(rgb[2].trim());

            return new Color(r, g, b);
        } catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Two uppercase hex digits per component, e.g. Color(255, 0, 128) gives "FF0080"; null gives
     * null.
     */
    public static String daColoreAStringaHex(Color c)
    {
        if (c == null) return null;
        return String.format("%02X", c.getRed()) + String.format("%02X", c.getGreen()) + String.format("%02X", c.getBlue());
    }

    /**
     * Reads characters 0–2, 2–4 and 4–6 as hex; lower-case digits also parse, anything after the
     * sixth character is ignored, and a shorter or non-hex string returns null.
     */
    public static Color daStringaHexAColore(String s)
    {
        if (s == null) return null;

        try
        {
            int r = Integer.parseInt(s.substring(0, 2), 16);
            int g = Integer.parseInt(s.substring(2, 4), 16);
            int b = Integer.parseInt(s.substring(4, 6), 16);

            return new Color(r, g, b);
        } catch (Exception ex)
        {
            return null;
        }
    }

    @Override
    protected void modificato()
    {
        modificato = true;

        if (segnalazioneModifiche != null)
        {
            segnalazioneModifiche.datiComuniModificati(false);
        }
    }

    @Override
    public boolean isModificato()
    {
        return modificato;
    }

    /**
     * Orders by id; an argument of any other IDatiCategoriaTreno class always compares as greater
     * than this one.
     */
    @Override
    public int compareTo(IDatiCategoriaTreno o)
    {
        if (o instanceof DatiCategoriaTreno)
        {
            if (idCategoriaTreno < ((DatiCategoriaTreno) o).idCategoriaTreno)
            {
                return -1;
            } else if (idCategoriaTreno > ((DatiCategoriaTreno) o).idCategoriaTreno)
            {
                return 1;
            } else
            {
                return 0;
            }
        }

        return -1;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final DatiCategoriaTreno other = (DatiCategoriaTreno) obj;
        return this.idCategoriaTreno == other.idCategoriaTreno;
    }

    @Override
    public int hashCode()
    {
        // Depends on the id alone, matching equals: id 5 gives 43 * 7 + 5 = 306.
        int hash = 7;
        hash = 43 * hash + this.idCategoriaTreno;
        return hash;
    }

    public boolean isNuovo()
    {
        return nuovo;
    }

    public void setNonNuovo()
    {
        nuovo = false;
    }

}
