package com.cymelia.strutture;

/**
 * Implementazione di {@link IDatiRotabile}.
 */
public class DatiRotabile implements IDatiRotabile {

    /**
     * ID del rotabile.
     */
    private int idRotabile;

    /**
     * Parte di composizione.
     */
    private IDatiParteComposizione parteComposizione;

    /**
     * Descrizione del rotabile;
     */
    private String descrizione;
    
    /**
     * Indica se il rotabile è appena stato creato.
     */
    private boolean nuovo;

    /**
     * Indica se il rotabile è stato modificato.
     */
    private boolean modificato;

    /**
     * Costruttore privato.
     *
     * @param descrizione descrizione
     * @param parteComposizione parte di composizione
     * @param nuovo <code>true</code> se nuovo, <code>false</code> altrimenti
     */
    private DatiRotabile(final String descrizione,
            final IDatiParteComposizione parteComposizione,
            final boolean nuovo) {
        modificato = false;
        this.parteComposizione = parteComposizione;
        this.descrizione = descrizione;
        this.nuovo = nuovo;
    }

    /**
     * Costruttore di copia.
     *
     * @param dr object da copiare
     */
    private DatiRotabile(final DatiRotabile dr) {
        // The copy keeps the modificato flag of the source; the part of composition is shared,
        // not duplicated.
        idRotabile = dr.idRotabile;
        modificato = dr.modificato;
        parteComposizione = dr.parteComposizione;
        descrizione = dr.descrizione;
        nuovo = dr.nuovo;
    }

    /**
     * Costruttore.
     *
     * @param idRotabile id rotabile
     * @param descrizione descrizione
     * @param parteComposizione parte di composizione
     * @param nuovo <code>true</code> se nuovo, <code>false</code> altrimenti
     */
    public DatiRotabile(final int idRotabile, final String descrizione,
            final IDatiParteComposizione parteComposizione,
            final boolean nuovo) {
        this.idRotabile = idRotabile;
        this.modificato = false;
        this.parteComposizione = parteComposizione;
        this.descrizione = descrizione;
        this.nuovo = nuovo;
    }

    /**
     * Factory creativa. Crea un oggetto <code>DatiRotabile</code> con i dati
     * aggiornati e modificato <code>true</code>.
     *
     * @param descrizione descrizione
     * @param id id del rotabile
     * @param parteComposizione IDatiParteComposizione
     * @return oggetto <code>DatiRotabile</code> con i dati aggiornati
     */
    public static final DatiRotabile creaNuovo(final String descrizione,
            final int id, final IDatiParteComposizione parteComposizione) {
        if (descrizione == null) {
            throw new IllegalArgumentException("Descrizione non può essere null");
        }
        if (descrizione.isEmpty()) {
            throw new IllegalArgumentException("Descrizione non può essere vuota");
        }
        // The private constructor leaves idRotabile at 0 until the next line assigns the given id.
        final DatiRotabile nuovo = new DatiRotabile(descrizione, parteComposizione, true);
        nuovo.idRotabile = id;
        nuovo.descrizione = descrizione;
        // A freshly created rotabile starts as both new and modified, unlike the public
        // constructor which starts unmodified.
        nuovo.modificato = true;
        return nuovo;
    }

    @Override
    public IDatiRotabile copia() {
        return new DatiRotabile(this);
    }

    @Override
    public int getID() {
        return idRotabile;
    }

    /**
     * Setta l'ID.
     *
     * @param id id del rotabile
     */
    public void setID(final int id) {
        idRotabile = id;
    }

    @Override
    public String getDescrizione() {
        return descrizione;
    }

    /**
     * Aggiorna la descrizione e segna il rotabile come modificato.
     *
     * @param descr descrizione
     */
    public void setDescrizione(final String descr) {
        descrizione = descr;
        // Any description change marks the object modified, even when the new value equals the old
        // one or is null.
        modificato = true;
    }

    @Override
    public IDatiParteComposizione getParteComposizione() {
        return parteComposizione;
    }

    /**
     * Aggiorna la parte di composizione.
     *
     * @param dpc parte di composizione.
     * @throws IllegalArgumentException se parte di composizione = <code>null
     * </code>
     */
    public void setParteComposizione(final IDatiParteComposizione dpc) {
        // A null part is rejected here, while the constructors accept null without checks.
        if (dpc == null) {
            throw new IllegalArgumentException("IDatiParteComposizione non può essere null");
        };
        this.parteComposizione = dpc;
    }

    @Override
    public boolean isModificato() {
        return modificato;
    }

    @Override
    public int compareTo(final IDatiRotabile o) {
        // Ordering is by idRotabile only among DatiRotabile instances; any other implementation
        // always sorts after this one, so the comparison is not symmetric across types.
        if (o instanceof DatiRotabile) {

            if (this.idRotabile < ((DatiRotabile) o).idRotabile) {
                return -1;
            }

            if (this.idRotabile > ((DatiRotabile) o).idRotabile) {
                return 1;
            }

            return 0;
        }

        return -1;
    }

    /**
     * {@inheritDoc }.
     *
     * Nota: due <code>DatiRotabile</code> si considerano uguali se hanno lo
     * stesso <code>idRotabile</code>
     *
     * @param obj oggetto
     * @return <code>true</code> se uguali
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DatiRotabile other = (DatiRotabile) obj;
        // Equality depends only on the id, so two objects with the same id and different
        // descriptions are equal; hashCode below uses the same field to stay consistent.
        return this.idRotabile == other.idRotabile;
    }

    /**
     * {@inheritDoc }.
     *
     * Nota: l'<code>hashCode</code> è stato generato su <code>idRotabile</code>
     *
     * @return hash code
     */
    @Override
    public int hashCode() {
        int hash = 3;
        // Example: id 10 gives 59 * 3 + 10 = 187.
        hash = 59 * hash + this.idRotabile;
        return hash;
    }

	public boolean isNuovo() {
		return nuovo;
	}

	public void setNonNuovo() {
		nuovo = false;
	}
    
    

}
