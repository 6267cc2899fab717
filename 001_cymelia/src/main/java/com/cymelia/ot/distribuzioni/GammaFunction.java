package com.cymelia.ot.distribuzioni;

/**
 * Funzione Gamma di Eulero, da commons-math.
 */
class GammaFunction {

    private GammaFunction() {
    }

    /**
     * For example gamma(5) = 24, because gamma(n) = (n-1)! for whole n.
     */
    static double gamma(double x) {
        return org.apache.commons.math3.special.Gamma.gamma(x);
    }
}
