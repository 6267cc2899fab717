/*
 * Holds one point of a train's run through a corridor: a train progressive, an arc progressive, a
 * passage value and an arc id, all fixed at construction. Ordering, equality and hashing look only
 * at progressivaTreno, so sorting arranges points by train progressive and a hash set keeps one
 * point per train progressive.
 */
package com.cymelia.micro;

class ProgressivaTrenoCorridoio implements Comparable<ProgressivaTrenoCorridoio> {

    @Override
    public String toString() {
        return "pTreno=" + progressivaTreno + ", pArco=" + progressivaArco + ", pass=" + passaggio
                + ", idArco=" + idArco;
    }

    private int progressivaTreno;
    private int progressivaArco;
    private int passaggio;
    private int idArco;

    public ProgressivaTrenoCorridoio(int progressivaTreno, int progressivaArco, int passaggio,
            int idArco) {
        this.progressivaTreno = progressivaTreno;
        this.progressivaArco = progressivaArco;
        this.passaggio = passaggio;
        this.idArco = idArco;
    }

    public int getProgressivaTreno() {
        return progressivaTreno;
    }

    public int getProgressivaArco() {
        return progressivaArco;
    }

    public int getIdArco() {
        return idArco;
    }

    public int getPassaggio() {
        return passaggio;
    }

    /**
     * Compares by the difference of train progressives; for example 120 against 80 gives 40, so
     * this point sorts after the other.
     */
    @Override
    public int compareTo(ProgressivaTrenoCorridoio o) {
        return this.progressivaTreno - o.progressivaTreno;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + this.progressivaTreno;
        return hash;
    }

    /**
     * Two points with the same progressivaTreno are equal even when arc, passage or arc id differ,
     * matching compareTo and hashCode.
     */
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
        final ProgressivaTrenoCorridoio other = (ProgressivaTrenoCorridoio) obj;
        if (this.progressivaTreno != other.progressivaTreno) {
            return false;
        }
        return true;
    }
}
