/*
 * Groups the DatiArcoLocalita records drawn as one arc in the station layout, together with the
 * arc type and a display colour that callers assign lazily. Each query scans the set: the side of
 * the first record, the smallest position, the record with the lowest idArco, membership of an
 * idArco and the set of all ids.
 */
package com.cymelia.layoutStazione;

import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiTipoDiArco;

import java.awt.Color;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Classe che identifica un arco all'interno della stessa grafica. Sono i datiArcoLocalita che possono essere diversi, non gli archi.
 *
 */
public class Arco {
    public Set<DatiArcoLocalita> setDAL; 
    public DatiTipoDiArco.TipoDiArco tipo;
    public Color colore;

    /**
     * The caller's set is stored as given, so later changes to it show up here.
     */
    public Arco(Set<DatiArcoLocalita> dal, DatiTipoDiArco.TipoDiArco tipo) {
        setDAL = dal;
        this.tipo = tipo;
    }

    /**
     * Returns the side of the first record the iterator yields, or S on an empty set; if records
     * differ in side, the result depends on iteration order.
     */
    public DatiArcoLocalita.LatoStazione getLato() {
        for (Iterator<DatiArcoLocalita> iterator = setDAL.iterator(); iterator.hasNext();) {
            DatiArcoLocalita d = iterator.next();
            return d.lato;
        }
        return DatiArcoLocalita.LatoStazione.S;
    }

    /**
     * Returns Integer.MAX_VALUE when the set is empty.
     */
    public int getMinimaPosizioneDatiArcoLocalita() {
        int p = Integer.MAX_VALUE;
        for (Iterator<DatiArcoLocalita> iterator = setDAL.iterator(); iterator.hasNext();) {
            DatiArcoLocalita d = iterator.next();
            p = Math.min(p, d.posizione);
        }
        return p;
    }

    /**
     * @return the colore
     */
    public Color getColore() {
        return colore;
    }

    /**
     * @param colore the colore to set
     */
    public void setColore(Color colore) {
        this.colore = colore;
    }

    /**
     * Keeps the record with the smallest idArco, with ties going to the one met first; ids 7, 3, 5
     * give the record with 3. Returns null on an empty set.
     */
    public DatiArcoLocalita getDatiArcoLocalita() {
        DatiArcoLocalita candidate = null;
        for (DatiArcoLocalita d : setDAL) {
            if (candidate != null) {
                if (candidate.idArco <= d.idArco) {
                    continue;
                }
            }
            candidate = d;
        }
        return candidate;
    }

    public boolean contieneIdArco(int idArco) {
        for (DatiArcoLocalita d : setDAL) {
            if (d.idArco == idArco) {
                return true;
            }
        }
        return false;
    }

    public boolean isFSB() {
        return DatiTipoDiArco.TipoDiArco.FSB.equals(tipo);
    }

	Set<Integer> getArchi() {
		Set<Integer> ret = new HashSet<Integer>();
		for(DatiArcoLocalita dal : setDAL)
			ret.add(dal.idArco);
		return ret;
	}
}
