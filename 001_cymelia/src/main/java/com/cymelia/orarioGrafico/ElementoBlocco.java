/*
 * Describes one block drawn for a train passage on an arc: a time interval from arcoOraDa to
 * arcoOraA and a span of progressive positions, plus day, colour and route. Equality and hashing
 * use all ten fields. The natural order sorts by train id, passage, day and the four bounds only.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.awt.Color;
import java.util.Objects;

import org.apache.commons.lang3.builder.CompareToBuilder;

public class ElementoBlocco implements Comparable<ElementoBlocco> {

	public IDTreno idTreno;
	public int passaggio;
	public int idArco;
    public int giornataRef;
    public Color colore;
    public int arcoOraDa;
    public int arcoOraA;
    public int progressivaDa;
    public int progressivaA;
	public int idRoute;


    public ElementoBlocco() {
    }


	/**
	 * A null source leaves every field at its default of zero or null.
	 */
	public ElementoBlocco(ElementoBlocco eb) {
		if (eb != null) {
			idTreno = eb.idTreno;
			passaggio = eb.passaggio;
			idArco = eb.idArco;
            giornataRef = eb.giornataRef;
            colore = eb.colore;
            arcoOraDa = eb.arcoOraDa;
			arcoOraA = eb.arcoOraA;
			progressivaDa = eb.progressivaDa;
			progressivaA = eb.progressivaA;
			idRoute = eb.idRoute;
		}
	}


	@Override
	public String toString() {
		// Day, colour and route are not printed.
		return "ElementoBlocco{" + "idTreno=" + idTreno + ", arco=" + idArco + ", passaggio=" + 
                passaggio + ", arcoOraDa=" + arcoOraDa + ", arcoOraA=" + arcoOraA + 
                ", progressivaDa=" + progressivaDa + ", progressivaA=" + progressivaA + '}';
	}


	@Override
	public int compareTo(ElementoBlocco o) {
		// idArco, colore and idRoute are not compared, so two blocks differing only in those
		// fields compare as 0 and a sorted set or map keeps just one of them. Both idTreno values
		// must be non-null.
		return new CompareToBuilder()
        .append(idTreno.getIDTreno(), o.idTreno.getIDTreno())
                .append(passaggio, o.passaggio)
                .append(giornataRef, o.giornataRef)
				.append(arcoOraDa, o.arcoOraDa)
				.append(arcoOraA, o.arcoOraA)
				.append(progressivaDa, o.progressivaDa)
				.append(progressivaA, o.progressivaA)
                .toComparison();
	}

	@Override
	public int hashCode() {
		int hash = 7;
		// Objects.hashCode yields 0 for a null train id or colour, so blocks with unset references
		// can still be hashed.
		hash = 29 * hash + Objects.hashCode(this.idTreno);
		hash = 29 * hash + this.passaggio;
		hash = 29 * hash + this.idArco;
        hash = 29 * hash + this.giornataRef;
        hash = 29 * hash + Objects.hashCode(this.colore);
        hash = 29 * hash + this.arcoOraDa;
        hash = 29 * hash + this.arcoOraA;
        hash = 29 * hash + this.progressivaDa;
        hash = 29 * hash + this.progressivaA;
		hash = 29 * hash + this.idRoute;
		return hash;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ElementoBlocco other = (ElementoBlocco) obj;
		if (this.passaggio != other.passaggio) {
			return false;
		}
		if (this.idArco != other.idArco) {
			return false;
		}
        if (this.giornataRef != other.giornataRef) {
            return false;
        }
        if (this.arcoOraDa != other.arcoOraDa) {
            return false;
        }
        if (this.arcoOraA != other.arcoOraA) {
            return false;
        }
        if (this.progressivaDa != other.progressivaDa) {
            return false;
        }
        if (this.progressivaA != other.progressivaA) {
            return false;
        }
		if (this.idRoute != other.idRoute) {
			return false;
		}
		if (!Objects.equals(this.idTreno, other.idTreno)) {
			return false;
		}
		return Objects.equals(this.colore, other.colore);
	}


}
