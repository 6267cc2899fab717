/*
 * An immutable key describing one use of an arco: idFamiglia, idArco, idComposizione, two
 * TipoPassaggio values and two nullable idBinario values. equals and hashCode cover all seven
 * fields, so instances that differ only in a binario id are distinct keys. getDescrizione resolves
 * the ids through InterfacciaOrario into readable text, while toString prints the raw ids.
 */
package com.cymelia.automaticTimetabling;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.util.Objects;

public class UtilizzoArco {
	private final int idFamiglia;
	private final int idArco;
	private final int idComposizione;
	private final TipoPassaggio daTipoPassaggio;
	private final TipoPassaggio aTipoPassaggio;
	
	/**
	 * These are boxed so that null can stand for no binario. equals compares them with
	 * Objects.equals and hashCode uses Objects.hashCode.
	 */
	private final Integer idBinarioProvenienza;
	private final Integer idBinarioDestinazione;

        /**
         * Looks up the DatiArco for idArco to get its two localita, then finds the composition by
         * a linear scan for a matching getID. If no composition matches, Optional.get throws
         * NoSuchElementException.
         */
        String getDescrizione(InterfacciaOrario io, IDatiTipoCodice tipoCodice) {
            DatiArco da = io.getInfrastruttura().mapArchi().get(idArco);
            return "famiglia = " + io.getFamiglie().getDescrizioneFamiglia(idFamiglia)
                    + ", idArco = " + idArco + " (from = " + io.getInfrastruttura().mapLocalita().get(da.idLocalitaProvenienza).getDescrizione(tipoCodice)
                    + " to " + io.getInfrastruttura().mapLocalita().get(da.idLocalitaDestinazione).getDescrizione(tipoCodice) + ")"
                    + ", trainset = " + io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale().stream()
                    .filter(dc -> (dc.getID() == idComposizione))
                    .findFirst()
                    .get()
                    .getDescrizione(tipoCodice)           
                    + ", daTipoPassaggio = " + daTipoPassaggio
                    + ", aTipoPassaggio = " + aTipoPassaggio
                    + ", idBinarioProvenienza = " + idBinarioProvenienza
                    + ", idBinarioDestinazione = " + idBinarioDestinazione;
        }

    public UtilizzoArco(int idFamiglia, int idArco, int idComposizione, TipoPassaggio daTipoPassaggio, TipoPassaggio aTipoPassaggio, Integer idBinarioProvenienza, Integer idBinarioDestinazione) {
        this.idFamiglia = idFamiglia;
        this.idArco = idArco;
        this.idComposizione = idComposizione;
        this.daTipoPassaggio = daTipoPassaggio;
        this.aTipoPassaggio = aTipoPassaggio;
        this.idBinarioProvenienza = idBinarioProvenienza;
        this.idBinarioDestinazione = idBinarioDestinazione;
    }

    public int getIdFamiglia() {
        return this.idFamiglia;
    }

    public int getIdArco() {
        return this.idArco;
    }

    public int getIdComposizione() {
        return this.idComposizione;
    }

    public TipoPassaggio getDaTipoPassaggio() {
        return this.daTipoPassaggio;
    }

    public TipoPassaggio getATipoPassaggio() {
        return this.aTipoPassaggio;
    }

    public Integer getIdBinarioProvenienza() {
        return this.idBinarioProvenienza;
    }

    public Integer getIdBinarioDestinazione() {
        return this.idBinarioDestinazione;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so an instance of a subclass never equals a plain UtilizzoArco.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final UtilizzoArco other = (UtilizzoArco) obj;
        if (this.idFamiglia != other.idFamiglia) {
            return false;
        }
        if (this.idArco != other.idArco) {
            return false;
        }
        if (this.idComposizione != other.idComposizione) {
            return false;
        }
        // TipoPassaggio values are compared by reference identity, not with equals.
        if (this.daTipoPassaggio != other.daTipoPassaggio) {
            return false;
        }
        if (this.aTipoPassaggio != other.aTipoPassaggio) {
            return false;
        }
        // Objects.equals treats two nulls as equal and compares boxed Integers by value; == would
        // compare references and could fail for equal values.
        if (!Objects.equals(this.idBinarioProvenienza, other.idBinarioProvenienza)) {
            return false;
        }
        if (!Objects.equals(this.idBinarioDestinazione, other.idBinarioDestinazione)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The hash starts at 3 and multiplies by 97 before each field. With idFamiglia 1 the first
        // step gives 97*3+1 = 292.
        int hash = 3;
        hash = 97 * hash + this.idFamiglia;
        hash = 97 * hash + this.idArco;
        hash = 97 * hash + this.idComposizione;
        hash = 97 * hash + Objects.hashCode(this.daTipoPassaggio);
        hash = 97 * hash + Objects.hashCode(this.aTipoPassaggio);
        hash = 97 * hash + Objects.hashCode(this.idBinarioProvenienza);
        hash = 97 * hash + Objects.hashCode(this.idBinarioDestinazione);
        return hash;
    }

    @Override
    public String toString() {
        // Prints five of the seven fields and leaves out both binario ids, so two unequal
        // instances can print the same text.
        return "UtilizzoArco(idFamiglia=" + this.getIdFamiglia() + ", idArco=" + this.getIdArco() + ", idComposizione=" + this.getIdComposizione() + ", daTipoPassaggio=" + this.getDaTipoPassaggio() + ", aTipoPassaggio=" + this.getATipoPassaggio() + ")";
    }

}
