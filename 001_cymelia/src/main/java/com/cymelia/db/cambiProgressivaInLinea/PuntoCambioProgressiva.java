/*
 * Immutable record of one change point of a line: the arc's Progressiva, the offset on that arc
 * where the progressive changes, the new value there, the arc length and the direction. Equality
 * and hashing use all five fields, while natural ordering uses only the offset.
 */
package com.cymelia.db.cambiProgressivaInLinea;

class PuntoCambioProgressiva implements Comparable<PuntoCambioProgressiva> {

    private final int progressiva;
    private final int puntoCambioProgressiva;
    private final int nuovaProgressiva;
    /**
     * Arc length taken from tblArco. It is -1 when the point is read from the backup table or
     * synthesized by ProgressiveLinea, where the length is not needed.
     */
    private final int lunghezzaArco;
    private final boolean isDirezioneNormale;

    public PuntoCambioProgressiva(int progressiva,
            int puntoCambioProgressiva,
            int nuovaProgressiva,
            int lunghezzaArco,
            boolean isDirezioneNormale) {

        this.progressiva = progressiva;
        this.puntoCambioProgressiva = puntoCambioProgressiva;
        this.nuovaProgressiva = nuovaProgressiva;
        this.lunghezzaArco = lunghezzaArco;
        this.isDirezioneNormale = isDirezioneNormale;
    }

    public int getProgressiva() {
        return progressiva;
    }

    public int getPuntoCambioProgressiva() {
        return puntoCambioProgressiva;
    }

    public int getNuovaProgressiva() {
        return nuovaProgressiva;
    }

    public int getLunghezzaArco() {
        return lunghezzaArco;
    }

    public boolean isDirezioneNormale() {
        return isDirezioneNormale;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Each field is folded in after the running value is multiplied by 89, so field order
        // changes the result and overflow simply wraps.
        hash = 89 * hash + this.progressiva;
        hash = 89 * hash + this.puntoCambioProgressiva;
        hash = 89 * hash + this.nuovaProgressiva;
        hash = 89 * hash + this.lunghezzaArco;
        // A true direction adds 1 and a false direction adds 0, so two points that differ only in
        // direction hash one apart.
        hash = 89 * hash + (this.isDirezioneNormale ? 1 : 0);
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
        final PuntoCambioProgressiva other = (PuntoCambioProgressiva) obj;
        // Fields are compared in declaration order, and the first mismatch returns false.
        if (this.progressiva != other.progressiva) {
            return false;
        }
        if (this.puntoCambioProgressiva != other.puntoCambioProgressiva) {
            return false;
        }
        if (this.nuovaProgressiva != other.nuovaProgressiva) {
            return false;
        }
        if (this.lunghezzaArco != other.lunghezzaArco) {
            return false;
        }
        if (this.isDirezioneNormale != other.isDirezioneNormale) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(PuntoCambioProgressiva o) {
        // Ascending by offset only, so points on different arcs with the same offset compare as 0
        // even though equals is false. A sort keeps such points together but does not order them
        // by arc.
        return puntoCambioProgressiva - o.puntoCambioProgressiva;
    }

    @Override
    public String toString() {
        return "PuntoCambioProgressiva{" + "progressiva=" + progressiva + ", puntoCambioProgressiva=" + puntoCambioProgressiva + ", nuovaProgressiva=" + nuovaProgressiva + ", lunghezzaArco=" + lunghezzaArco + ", isDirezioneNormale=" + isDirezioneNormale + '}';
    }

}
