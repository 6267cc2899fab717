/*
 * Equality and hash code both use numeroTreno and daPassaggio, so equal pairs hash alike.
 */
package com.cymelia.importazioni.RFI;

/**
 * Coppia numero treno e passaggio iniziale, confrontabile per l'uso in
 * insiemi hash.
 */
class EffSopp {

    public String numeroTreno;
    public int daPassaggio;

    @Override
    public boolean equals(Object o) {
        if (o instanceof EffSopp) {
            if (((EffSopp) o).daPassaggio == daPassaggio && ((EffSopp) o).numeroTreno.equals(numeroTreno)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // For example, a null number with daPassaggio 2 hashes to 53 * 265 + 2 = 14047.
        int hash = 5;
        hash = 53 * hash + (this.numeroTreno != null ? this.numeroTreno.hashCode() : 0);
        hash = 53 * hash + this.daPassaggio;
        return hash;
    }
}
