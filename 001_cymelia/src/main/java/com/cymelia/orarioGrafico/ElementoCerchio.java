/*
 * Holds an immutable circle marker tied to two trains on one arc, at a given time and progressive
 * position, with diameter, stroke thickness and colour. It only carries values for drawing code
 * and defines no equality of its own, so instances compare by identity.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.awt.Color;

public class ElementoCerchio {

	public final IDTreno idTreno1;
    public final IDTreno idTreno2;
	public final int idArco;
    public final int giornataRef;
	public final int arcoOra;
	public final float progressiva;
	public final float diametro;
	public final float spessore;
	public final Color colore;


	/**
	 * The argument order differs from the field order, so callers must pass time, position,
	 * colour, diameter and arc before the two train ids.
	 */
	public ElementoCerchio(int arcoOra, float progressiva, Color colore, float diametro, int idArco,
                           IDTreno idTreno1, IDTreno idTreno2, int giornataRef, float spessore) {
        this.idTreno1 = idTreno1;
        this.idTreno2 = idTreno2;
		this.idArco = idArco;
        this.giornataRef = giornataRef;
        this.arcoOra = arcoOra;
		this.progressiva = progressiva;
		this.diametro = diametro;
		this.spessore = spessore;
		this.colore = colore;
	}


    public IDTreno getIdTreno1() {
        return idTreno1;
    }


    public IDTreno getIdTreno2() {
        return idTreno2;
    }


	public int getIdArco() {
		return idArco;
	}


    public int getGiornataRef() {
        return giornataRef;
    }


    public int getArcoOra() {
		return arcoOra;
	}


	public float getProgressiva() {
		return progressiva;
	}


	public float getDiametro() {
		return diametro;
	}


	public float getSpessore() {
		return spessore;
	}


	public Color getColore() {
		return colore;
	}


}
