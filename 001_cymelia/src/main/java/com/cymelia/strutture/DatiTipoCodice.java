package com.cymelia.strutture;

/**
 * Serializzazione dati di un tipo di codice.
 * Implementazione di {@link IDatiTipoCodice}.
 */
public class DatiTipoCodice implements IDatiTipoCodice {

    /**
     * ID del tipo di codice.
     */
    public int idTipoCodice;

    /**
     * Descrizione del tipo di codice.
     */
    public String descrizioneCodice; 

    /**
     * Flag obbligatorio o non obbligatorio.
     */
    private boolean obbligatorio;

    /**
     * Registro.
     */
    private String register;

    /**
     * Indica se il tipo di codice è nuovo.
     */
    private boolean nuovo;

    /**
     * Indica se il tipo di codice è stato modificato.
     */
    public boolean modificato;

    /**
     * Costruttore.
     *
     * @param idTipoCodice id tipo di codice
     * @param descrizione descrizione
     * @param obbligatorio <code>true</code> se obbligatorio
     * @param nuovo <code>true</code> se nuovo
     * @param register registro associato
     */
    public DatiTipoCodice(final int idTipoCodice, final String descrizione, 
            final boolean obbligatorio, final boolean nuovo, final String register) {
        this.idTipoCodice = idTipoCodice;
        this.descrizioneCodice = descrizione;
        this.obbligatorio = obbligatorio;
        this.register = register;
        this.modificato = false;
        this.nuovo = nuovo;
    }

    /**
     * Costruttore di copia.
     *
     * @param o oggetto da copiare.
     */
    @Deprecated
    public DatiTipoCodice(final DatiTipoCodice o) {
        this.idTipoCodice = o.idTipoCodice;
        this.descrizioneCodice = o.descrizioneCodice;
        this.obbligatorio = o.obbligatorio;
        this.register = o.register;
        // Unlike the other copy constructors here, this one also copies modificato.
        this.modificato = o.modificato;
        this.nuovo = o.nuovo;
    }

    @Override
    public int getID() {
        return this.idTipoCodice;
    }

    @Override
    public String getDescrizione() {
        return this.descrizioneCodice;
    }

    public boolean isModificato() {
        return this.modificato;
    }

    @Override
    public boolean isObbligatorio() {
        return this.obbligatorio;
    }

    /**
     * Flag obbligatorio / non obbligatorio.
     *
     * @param o <code>true</code> se obbligatorio, <code>false</code> altrimenti
     */
    public void setObbligatorio(final boolean o) {
        this.obbligatorio = o;
    }

    @Override
    public String getRegister() {
        return this.register;
    }

	public void setRegister(String register) {
		// A blank or whitespace-only register is stored as null; any other value is trimmed.
		if(register == null || register.trim().isEmpty())
			this.register =null;
		else 
			this.register = register.trim();
	}

    @Override
    public int compareTo(final IDatiTipoCodice o) {
        // Ordering is by description while equality is by id, so two equal codes can compare
        // nonzero; a null description throws.
        return this.descrizioneCodice.compareTo(o.getDescrizione());
    }

    /**
     * {@inheritDoc }.
     *
     * Nota: due tipi di codice sono uguali se condividono lo stesso
     * <code>idTipoCodice</code>
     *
     * @param obj oggetto da confrontare
     * @return <code>true</code> se uguali
     */
    @Override
    public boolean equals(final Object obj) {
        // Without an identity check, equality rests on the class and the id alone.
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DatiTipoCodice other = (DatiTipoCodice) obj;
        return this.idTipoCodice == other.idTipoCodice;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Example: id 5 gives 37 * 3 + 5 = 116.
        hash = 37 * hash + this.idTipoCodice;
        return hash;
    }

    @Override
    public String toString() {
        return descrizioneCodice;
    }

    public boolean isNuovo() {
		return nuovo;
	}

	public void setNonNuovo() {
		this.nuovo = false;
	}

}
