/*
 * Public-field holder that gathers the data for building one manovra: itinerary names,
 * composition, category, localities, timing and incoming and outgoing train numbers. Lists start
 * empty, Integer fields start null and int fields start at zero.
 */
package com.cymelia.ot;

import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;

import java.util.LinkedList;
import java.util.List;

public class DatiCostruzioneManovra {

    public LinkedList<String> itinerariManovra = new LinkedList<String>();
    public boolean arrivoDaDeposito;
    public int idCorrispondenza;
    public IDatiComposizione composizione;
    public IDatiCategoriaTreno categoria;
    public DatiLocalita localita;
    public DatiLocalita deposito;
    public int oraInizioManovra;
    public Integer durataManovra;
    public Integer tdsMinimo;
    public List<String> numeriTrenoIngresso = new LinkedList<String>();
    public List<String> numeriTrenoUscita = new LinkedList<String>();
    public String numeroManovra;

    public DatiCostruzioneManovra() {
    }
}
