/*
 * Models a uniform distribution over a fixed [min, max] interval. f gives a constant density
 * inside the interval, getMedia and getVarianza give its mean and variance, and minimo reports min
 * as an included lower bound. The bounds are set only by a constructor and never change, so the
 * three parameter setters throw UnsupportedOperationException and both availability flags return
 * false. equals and hashCode both compare the bounds by their raw bit patterns, so two instances
 * with the same bounds are equal.
 */
package com.cymelia.micro.distribuzioni;

import java.util.LinkedList;
import java.util.List;

public class UniformDistribution implements InterfacciaDistribuzione{
    private final double min;
    private final double max;

    /**
     * The no-argument form gives a degenerate interval at 0, where f is 0 everywhere and mean and
     * variance are both 0.
     */
    public UniformDistribution() {
        this.min=0;
        this.max=0;
    }
    /**
     * There is no check that min <= max; with min > max, f returns 0 for every x while getVarianza
     * still returns the squared width over 12.
     */
    public UniformDistribution(double min, double max){
        this.min=min;
        this.max=max;
    }

    public String getName(){
        // Both bounds appear in their decimal form, e.g. min=0, max=10 gives "UNIFORM_0.0_10.0".
        return "UNIFORM_"+min+"_"+max;
    }
    
    public double getMin(){
        return min;
    }
    
    public double getMax(){
        return max;
    }

    @Override
    public int hashCode() {
        // Folds each bound's 64-bit pattern into an int by XORing its high and low halves,
        // matching the bit-pattern test in equals so that equal objects get equal hashes.
        int hash = 3;
        hash = 83 * hash + (int) (Double.doubleToLongBits(this.min) ^ (Double.doubleToLongBits(this.min) >>> 32));
        hash = 83 * hash + (int) (Double.doubleToLongBits(this.max) ^ (Double.doubleToLongBits(this.max) >>> 32));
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
        final UniformDistribution other = (UniformDistribution) obj;
        // Comparing bit patterns makes 0.0 and -0.0 unequal and NaN equal to itself, unlike
        // comparing with ==.
        if (Double.doubleToLongBits(this.min) != Double.doubleToLongBits(other.min)) {
            return false;
        }
        if (Double.doubleToLongBits(this.max) != Double.doubleToLongBits(other.max)) {
            return false;
        }
        return true;
    }
    
    
    @Override
    public double f(double x) {
        // Both ends are inclusive, matching minimoIncluso returning true; the returned value is
        // 1/(max-min), e.g. 0.1 for min=0, max=10, and 0 when min = max.
        if (x>=min&&x<=max&&max>min)
            return 1/(max-min);
        return 0;
    }
    
    @Override
    public List<String> getListaParametri() {
        // Builds a new list on each call, with the names in the same order the constructor takes
        // its arguments.
        LinkedList<String> params=new LinkedList<>();
        params.add("min");
        params.add("max");
        return params;
    }

    @Override
    public void setParametri(double parametro1, double parametro2, double parametro3) {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public void setMediaVarianza(double media, double varianza) {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public void setMediaVarianzaTraslazione(double media, double varianza, double traslazione) {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public double minimo() {
        return min;
    }

    @Override
    public boolean minimoIncluso() {
        return true;
    }

    @Override
    public boolean setMediaVarianzaTraslazioneDisponibile() {
        return false;
    }

    @Override
    public boolean setParametriDisponibile() {
        return false;
    }

    /**
     * Returns the midpoint of the interval: min=2, max=6 gives 4.
     */
    @Override
    public double getMedia() {
        return (max+min)/2;
    }

    @Override
    public double getVarianza() {
        // The variance is the width squared over 12: min=0, max=6 gives 36/12 = 3.
        return Math.pow(max-min,2)/12;
    }

    @Override
    public double getTraslazione() {
        return 0;
    }
    
}
