/*
 * Holds the data of one composition: its rank, its manager, its length, maximum speed, weights,
 * seat counts and minimum inversion time, plus an ordered list of parts and descriptions per code
 * type kept in maps inherited from DescrizioniTipiCodice. Instances come from the public
 * constructor, from copia, or from the two creaNuovo factories. The factories and copia return
 * null when a non-null enforcer rejects the new object. Each value setter stores its argument and
 * then calls modificato(), which raises the modificato flag and notifies the optional
 * ISegnalazioneModifiche listener. Equality, hash and ordering depend only on the integer id.
 */
package com.cymelia.strutture;

import com.google.common.base.Preconditions;
import com.cymelia.motoreOrario.ISegnalazioneModifiche;
import com.cymelia.motoreOrario.datiComuni.datamodel.DescrizioniTipiCodice;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.datiComuni.datamodel.NomeUnivocoTipiCodiceEnforcer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DatiComposizione extends DescrizioniTipiCodice
    implements IDatiComposizione {

    private int                             idComposizione;
    private String                          uuid;

    private Integer                             tempoMinimoDiInversione;

    private IDatiRango                          rango;
    private IDatiGestore                        gestore;
    private Double                              lunghezza;
    private Double                              velocitaMassima;
    private Double                              tara;
    private Double                              pesoLordo;
    private Double                              pesoRimorchiato;
    private Double                              pesoFrenatoPercentuale;
    private Integer                             postiASedere;
    private Integer                             postiInPiedi;
    /**
     * Ordered list that may hold the same part more than once. The list object itself never
     * changes; only its contents do, through rimuoviPartiComposizione and setParteComposizione.
     */
    private final LinkedList<IDatiParteComposizione>   partiComposizione = new LinkedList<IDatiParteComposizione>();
    /**
     * True for objects built by creaNuovo. It is cleared only by setNonNuovo and is independent of
     * modificato.
     */
    private boolean                             nuovo;
    /**
     * Public flag set to true by both creaNuovo factories and by modificato(). Nothing in this
     * class sets it back to false, and objects made by copia start with it false.
     */
    public boolean                             modificato = false;

    /**
     * May be null; modificato() then only sets the flag.
     */
    private final ISegnalazioneModifiche             segnalazioneModifiche;

    /**
     * Used by the first creaNuovo. It stores the description under tipoCodice and also under
     * tipoCodice.getID() in the ID-keyed map. All value fields stay null and idComposizione stays
     * 0.
     */
    private DatiComposizione(IDatiTipoCodice tipoCodice, String descrizione, ISegnalazioneModifiche segnalazioneModifiche, boolean nuovo) {
        this.segnalazioneModifiche = segnalazioneModifiche;
        mappaDescrizioniPriv.put(tipoCodice, descrizione);
        mappaDescrizioniPrivOld.put(tipoCodice.getID(),descrizione);
        this.nuovo = nuovo;
    }

    /**
     * Used by copia. It copies every value field, the id, the UUID and nuovo, and puts the same
     * part references into this object's own list. Both description maps are copied. modificato is
     * not copied, so the copy starts with it false and reports to the listener passed in, not to
     * the source's listener.
     */
    private DatiComposizione(DatiComposizione dc, ISegnalazioneModifiche segnalazioneModifiche) {
        this.segnalazioneModifiche = segnalazioneModifiche;
        idComposizione = dc.idComposizione;
        uuid = dc.uuid;
        tempoMinimoDiInversione = dc.tempoMinimoDiInversione;
        rango = dc.rango;
        gestore = dc.gestore;
        lunghezza = dc.lunghezza;
        velocitaMassima = dc.velocitaMassima;
        tara = dc.tara;
        pesoLordo = dc.pesoLordo;
        pesoRimorchiato = dc.pesoRimorchiato;
        pesoFrenatoPercentuale = dc.pesoFrenatoPercentuale;
        postiASedere = dc.postiASedere;
        postiInPiedi = dc.postiInPiedi;
        partiComposizione.addAll(dc.partiComposizione);
        mappaDescrizioniPriv.putAll(dc.mappaDescrizioniPriv);
        mappaDescrizioniPrivOld.putAll(dc.mappaDescrizioniPrivOld);
        nuovo = dc.nuovo;
    }

    /**
     * The parts are added to this object's own list, so later changes to the argument list do not
     * reach it. modificato starts false, and no enforcer is set here.
     */
    public DatiComposizione(int idComposizione, String uuid, Integer tempoMinimoDiInversione, IDatiRango rango, IDatiGestore gestore, Double lunghezza, Integer postiASedere, Integer postiInPiedi, Double velocitaMassima, Double tara, Double pesoLordo, Double pesoRimorchiato, Double pesoFrenatoPercentuale, List<IDatiParteComposizione> partiComposizione, Map<IDatiTipoCodice,String> mappaDescrizioni, ISegnalazioneModifiche segnalazioneModifiche, boolean nuovo) {
        this.idComposizione = idComposizione;
        this.uuid = uuid;
        this.tempoMinimoDiInversione = tempoMinimoDiInversione;
        this.rango = rango;
        this.gestore = gestore;
        this.lunghezza = lunghezza;
        this.velocitaMassima = velocitaMassima;
        this.tara = tara;
        this.pesoLordo = pesoLordo;
        this.pesoRimorchiato = pesoRimorchiato;
        this.pesoFrenatoPercentuale = pesoFrenatoPercentuale;
        this.postiASedere = postiASedere;
        this.postiInPiedi = postiInPiedi;
        this.partiComposizione.addAll(partiComposizione);


        // Each entry is stored twice, once by the key object and once by key.getID(), the same way
        // the minimal constructor stores its single description.
        for (Map.Entry<IDatiTipoCodice,String> etcs : mappaDescrizioni.entrySet()) {
            mappaDescrizioniPriv.put(etcs.getKey(), etcs.getValue());
            mappaDescrizioniPrivOld.put(etcs.getKey().getID(), etcs.getValue());
        }
        this.segnalazioneModifiche = segnalazioneModifiche;
        this.nuovo = nuovo;
    }

    /**
     * The enforcer checks the fully built copy before it is attached to it. A null enforcer skips
     * the check and is stored as null.
     */
    public DatiComposizione copia(NomeUnivocoTipiCodiceEnforcer enforcer, ISegnalazioneModifiche segnalazioneModifiche) {
        DatiComposizione nuovo = new DatiComposizione(this,segnalazioneModifiche);
        if (enforcer != null && !enforcer.checkEnforcement(nuovo)) { return null; }
        nuovo.setEnforcer(enforcer);
        return nuovo;

    }

    /**
     * Only idComposizione and the exact runtime class are compared, so two objects with the same
     * id but different data are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DatiComposizione other = (DatiComposizione) obj;
        if (this.idComposizione != other.idComposizione) {
            return false;
        }
        return true;
    }

    /**
     * Derived from the id alone, consistent with equals: 73*3+id, so id 5 gives 224.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 73 * hash + this.idComposizione;
        return hash;
    }

    /**
     * For id 12 this gives "#12 " followed by the default description.
     */
    @Override
    public String toString() {
        return "#"+getID()+" "+getDescrizioneDefault();
    }

    /**
     * A null or empty description throws IllegalArgumentException before anything is built. The
     * enforcer sees an object holding only the description, with id 0 and rango and uuid null.
     * Those three fields are assigned only after the object is accepted. modificato is set
     * directly, so creation sends no notification to the listener.
     */
    public final static DatiComposizione creaNuovo(IDatiTipoCodice tipoCodice, String descrizione, IDatiRango rango, int id, NomeUnivocoTipiCodiceEnforcer enforcer, ISegnalazioneModifiche segnalazioneModifiche) {
        if (descrizione == null) {
            throw new IllegalArgumentException("Descrizione non può essere null");
        }
        if (descrizione.isEmpty()) {
            throw new IllegalArgumentException("Descrizione non può essere vuoto");
        }
        DatiComposizione nuovo = new DatiComposizione(tipoCodice,descrizione,segnalazioneModifiche,true);
        if (enforcer != null && !enforcer.checkEnforcement(nuovo)) { return null; }
        nuovo.rango = rango;
        nuovo.idComposizione = id;
        nuovo.uuid = UUID.randomUUID().toString();
        nuovo.setEnforcer(enforcer);
        nuovo.modificato = true;
        return nuovo;
    }

    /**
     * Duplicates dcOld's values, parts and descriptions under a new id and a random UUID, with
     * nuovo true. It throws IllegalArgumentException when dcOld has no descriptions. The full
     * constructor gives the result its own list of parts.
     */
    public final static DatiComposizione creaNuovo(DatiComposizione dcOld, int id, NomeUnivocoTipiCodiceEnforcer enforcer, ISegnalazioneModifiche segnalazioneModifiche) {
        if (dcOld.mappaDescrizioniPriv == null || dcOld.mappaDescrizioniPriv.isEmpty()) {
            throw new IllegalArgumentException("Descrizione non può essere null");
        }
        DatiComposizione nuovo = new DatiComposizione(id, UUID.randomUUID().toString(), dcOld.tempoMinimoDiInversione, dcOld.rango, dcOld.gestore, dcOld.lunghezza, dcOld.postiASedere, dcOld.postiInPiedi, dcOld.velocitaMassima, dcOld.tara, dcOld.pesoLordo, dcOld.pesoRimorchiato, dcOld.pesoFrenatoPercentuale, dcOld.partiComposizione, dcOld.mappaDescrizioniPriv, segnalazioneModifiche, true);
        if (enforcer != null && !enforcer.checkEnforcement(nuovo)) { return null; }
        nuovo.idComposizione = id;
        nuovo.setEnforcer(enforcer);
        nuovo.modificato = true;
        return nuovo;
    }

    @Override
    public int getID() {
        return idComposizione;
    }

    /**
     * Relies on the part's equals through List.contains.
     */
    @Override
    public boolean usaParteComposizione(IDatiParteComposizione dtc) {
        return partiComposizione.contains(dtc);
    }

    public boolean isModificato() {
        return modificato;
    }

    /**
     * Orders ascending by id. Any argument that is not a DatiComposizione, null included, makes
     * this object compare as smaller (-1).
     */
    @Override
    public int compareTo(IDatiComposizione o) {
        if (o instanceof DatiComposizione) {
            if (idComposizione<((DatiComposizione) o).idComposizione) return -1;
            if (idComposizione>((DatiComposizione) o).idComposizione) return 1;
            return 0;
        }
        return -1;
    }

    /**
     * Read-only view backed by the live list, so later changes through rimuoviPartiComposizione or
     * setParteComposizione show through it. Write attempts through the view throw
     * UnsupportedOperationException.
     */
    @Override
    public List<IDatiParteComposizione> getPartiComposizione() {
        return Collections.unmodifiableList(partiComposizione);
    }

    /**
     * Does not call modificato(), so neither the flag nor the listener is touched.
     */
    @Override
    public void rimuoviPartiComposizione() {
        partiComposizione.clear();
    }

    /**
     * Inserts at index and shifts later parts right rather than replacing one. Index must be
     * between 0 and size, otherwise IndexOutOfBoundsException is thrown. Does not call
     * modificato().
     */
    @Override
    public void setParteComposizione(int index, IDatiParteComposizione dpc) {
        partiComposizione.add(index, dpc);
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public void setUUID(String value) {
        this.uuid = value;
    }

    @Override
    public Integer getTempoMinimoDiInversione() {
        return tempoMinimoDiInversione;
    }

    @Override
    public IDatiRango getRango() {
        return rango;
    }

    @Override
    public IDatiGestore getGestore() {
        return gestore;
    }

    @Override
    public Double getLunghezza() {
        return lunghezza;
    }

    @Override
    public Double getVelocitaMassima() {
        return velocitaMassima;
    }

    @Override
    public Double getPesoFrenatoPercentuale() {
        return pesoFrenatoPercentuale;
    }

    @Override
    public Double getTara() {
        return tara;
    }

    @Override
    public Double getPesoLordo() {
        return pesoLordo;
    }

    @Override
    public Double getPesoRimorchiato() {
        return pesoRimorchiato;
    }

    @Override
    public Integer getPostiASedere() {
        return postiASedere;
    }

    @Override
    public Integer getPostiInPiedi() {
        return postiInPiedi;
    }

    /**
     * Null when either count is missing. Otherwise the sum, e.g. 300 seated plus 150 standing
     * gives 450.
     */
    @Override
    public Integer getPostiTotali() {
        if (postiASedere==null || postiInPiedi==null) return null;
        return postiASedere + postiInPiedi;
    }

    /**
     * Hook called by every setter after storing its value. It raises the flag and, if a listener
     * exists, calls datiComuniModificati(false).
     */
    @Override
    protected void modificato() {
        modificato = true;
        if (segnalazioneModifiche != null) {
            segnalazioneModifiche.datiComuniModificati(false);
        }
    }

    @Override
    public void setTempoMinimoDiInversione(Integer t) {
        this.tempoMinimoDiInversione = t;
        modificato();
    }

    @Override
    public void setRango(IDatiRango dr) {
        // Guava throws NullPointerException here, before assignment, so rango and the flag stay
        // unchanged.
        Preconditions.checkNotNull(dr);
        this.rango = dr;
        modificato();
    }

    @Override
    public void setGestore(IDatiGestore dg) {
        this.gestore = dg;
        modificato();
    }

    @Override
    public void setLunghezza(Double l) {
        this.lunghezza = l;
        modificato();
    }

    @Override
    public void setVelocitaMassima(Double v) {
        this.velocitaMassima = v;
        modificato();
    }

    @Override
    public void setPesoFrenatoPercentuale(Double bwp) {
        this.pesoFrenatoPercentuale = bwp;
        modificato();
    }

    @Override
    public void setTara(Double tara) {
        this.tara = tara;
        modificato();
    }

    @Override
    public void setPesoLordo(Double pesoLordo) {
        this.pesoLordo = pesoLordo;
        modificato();
    }

    @Override
    public void setPesoRimorchiato(Double pesoRimorchiato) {
        this.pesoRimorchiato = pesoRimorchiato;
        modificato();
    }

    @Override
    public void setPostiASedere(Integer postiASedere) {
        this.postiASedere = postiASedere;
        modificato();
    }

    @Override
    public void setPostiInPiedi(Integer postiInPiedi) {
        this.postiInPiedi = postiInPiedi;
        modificato();
    }

    public boolean isNuovo() {
        return nuovo;
    }

    /**
     * Clears only nuovo; modificato is left as it is.
     */
    public void setNonNuovo() {
        this.nuovo = false;
    }

    /**
     * Joins part descriptions with "+" and prefixes runs of equal adjacent parts with a count. For
     * parts [A, A, B], i=0 finds n=2 and emits "2x" plus A's description, then i=2 emits "+" plus
     * B's description. Non-adjacent repeats such as [A, B, A] stay separate, and an empty list
     * gives "".
     */
    @Override
    public String getDescrizionePartiComposizione(IDatiTipoCodice tc) {
        String retStr = "";
        int n=1;
        // The step i+=n uses the run length from the inner loop, so each run is emitted once.
        for (int i=0; i<partiComposizione.size(); i+=n) {
            if (!retStr.isEmpty()) retStr+="+";
            IDatiParteComposizione dpc = partiComposizione.get(i);
            // conta le parti uguali consecutive
            for (n=1; i+n<partiComposizione.size() && partiComposizione.get(i+n).equals(dpc); n++) {}
            retStr+= (n>1) ? (""+ n +"x") : "";
            retStr += dpc.getDescrizione(tc);
        }
        return retStr;
    }
}
