/*
 * Plain data holder with package-private fields and no methods; both rank lists start empty per
 * instance and the other reference fields start null.
 */
package com.cymelia.importazioni.IVT2;

import java.util.LinkedList;

public class RigaIVT {
    int posizione;
    Integer progressiva;
    Integer nuovaProgressiva;
    LinkedList<Integer> ranghiDir = new LinkedList<>();
    LinkedList<Integer> ranghiInv = new LinkedList<>();
    Integer pendenza;
    Integer raggioCurva;
    Double tunnel;
    Integer idModelloSegnaleDIR;
    Integer idModelloSegnaleINV;
    String descrLocalita;
}
