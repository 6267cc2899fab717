/*
 * Mutable holder for one connection record, with public fields and three lists that start empty.
 * The protected constructor limits creation to this package and to subclasses.
 */
package com.cymelia.ot;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.LinkedList;

public class DatiConnection {

    protected DatiConnection() {
    }

    public IDTreno idTreno;
    public int passaggio;
    public String numeroTreno;
    public LinkedList<IDTreno> idTrenoInteressato = new LinkedList<IDTreno>();
    public LinkedList<String> primoNumeroTrenoInteressato = new LinkedList<String>();
    public LinkedList<String> connectionType = new LinkedList<String>();
    public Integer minConnTime;
    public Integer maxConnTime;
}
