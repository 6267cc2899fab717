/*
 * Holds one named distribution: either a parametric family with up to three parameters or a
 * histogram given directly, plus optional start cut, end cut and tail settings. calculateHistogram
 * turns a parametric setting into a histogram of per-mille shares keyed by step-aligned values. It
 * finds where the density falls to EPSILON, integrates each bucket with the trapezoid rule, then
 * applies the start cut, the tail and the end cut in that order. It does so through taglia,
 * creaCoda and scala, which all edit the histogram field in place. Equality and hashing depend on
 * the name alone.
 */
package com.cymelia.ot.distribuzioni.ot;

import com.cymelia.fondamentali.UtilitaArrotondamento;
import com.cymelia.ot.distribuzioni.Esponenziale;
import com.cymelia.ot.distribuzioni.Gamma;
import com.cymelia.ot.distribuzioni.InterfacciaDistribuzione;
import com.cymelia.ot.distribuzioni.Loglogistica;
import com.cymelia.ot.distribuzioni.Lognormale;
import com.cymelia.ot.distribuzioni.Normale;
import com.cymelia.ot.distribuzioni.Weibull;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

public class Distribution {
    public String name;
    
    // parameters
    public boolean mvtParams;
    /**
     * Read as mean, variance and shift when mvtParams is true; otherwise in the order given by the
     * family's getListaParametri.
     */
    public double p1;
    public double p2;
    public double p3;
    public DistributionType type;
    /**
     * Optional cut and tail settings, where null means unused; in calculateHistogram a non-null
     * tailStartPct takes precedence over tailStart.
     */
    public Integer startCut;
    public Integer endCut;
    public Integer tailStart;
    public Double tailStartPct;
    public Integer tailEnd;
    public boolean startCutToTail;
    
    
    /**
     * Keys are step-aligned values; the field stays null until it is set or computed.
     */
    public Map<Integer, Integer> histogram; // the percentage is in the range [0,1000]
    
    /**
     * Copies every field, but the histogram map itself is shared, so taglia, creaCoda or scala on
     * one object also changes the other's buckets.
     */
    public Distribution(Distribution d){
        this.name = d.name;
        this.mvtParams = d.mvtParams;
        this.p1 = d.p1;
        this.p2 = d.p2;
        this.p3 = d.p3;
        this.type = d.type;
        
        this.startCut = d.startCut;
        this.endCut = d.endCut;
        this.tailStart = d.tailStart;
        this.tailStartPct = d.tailStartPct;
        this.tailEnd = d.tailEnd;
        this.startCutToTail = d.startCutToTail;
        
        this.histogram = d.histogram;
    }
    
    /**
     * Initializes the distribution as an automatic one
     * @param name 
     */
    public Distribution(String name){
        this.name = name;
        this.mvtParams = false;
        this.p1 = 0;
        this.p2 = 0;
        this.p3 = 0;
        this.type = DistributionType.AUTO;
        
        this.startCut = null;
        this.endCut = null;
        this.tailStart = null;
        this.tailStartPct = null;
        this.tailEnd = null;
        this.startCutToTail = false;
        
        this.histogram = null;
    }
    
    /**
     * endCut is not assigned here and keeps its default null.
     */
    public Distribution(String name, boolean prms, double p1, double p2, double p3, DistributionType type){
        this.name = name;
        this.mvtParams = prms;
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.type = type;
        
        this.startCut = null;
        this.tailStart = null;
        this.tailStartPct = null;
        this.tailEnd = null;
        this.startCutToTail = false;
        
        this.histogram = null;
    }
    
    public Distribution(String name, boolean prms, double p1, double p2, double p3, DistributionType type, Integer startCut, Integer endCut, Integer tailStart, Double tailStartPct, Integer tailEnd, boolean startCutToTail){
        this.name = name;
        this.mvtParams = prms;
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.type = type;
        
        this.startCut = startCut;
        this.endCut = endCut;
        this.tailStart = tailStart;
        this.tailStartPct = tailStartPct;
        this.tailEnd = tailEnd;
        this.startCutToTail = startCutToTail;
        
        this.histogram = null;
    }
    
    /**
     * Only name, histogram and type are set; the parameters stay 0, mvtParams false and every cut
     * null by Java defaults.
     */
    public Distribution(String name, Map<Integer, Integer> distribution) {
        this.name = name;
        this.histogram = distribution;
        this.type = DistributionType.CUSTOM;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getName() {
        return this.name;
    }
    
    /**
     * Replaces all parameter, cut and tail settings but leaves name and histogram untouched, so
     * the histogram matches the new settings only after calculateHistogram runs again.
     */
    public void update(boolean prms, double p1, double p2, double p3, DistributionType type, Integer startCut, Integer endCut, Integer tailStart, Double tailStartPct, Integer tailEnd, boolean startCutToTail){
        this.mvtParams = prms;
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.type = type;
        
        this.startCut = startCut;
        this.endCut = endCut;
        this.tailStart = tailStart;
        this.tailStartPct = tailStartPct;
        this.tailEnd = tailEnd;
        this.startCutToTail = startCutToTail;
    }

    /**
     * Clears every cut and tail setting along with applying the parameters.
     */
    public void applyParametersOnly(boolean mvtParams, double p1, double p2, double p3, DistributionType type) {
        this.update(mvtParams, p1, p2, p3, type, null, null, null, null, null, false);
    }

    public void applyStartCut(int startCut) {
        this.startCut = startCut;
    }
    
    public void applyEndCut(int endCut) {
        this.endCut = endCut;
    }

    public void applyTailWithStartCut(Integer tailStart, Double tailStartPct, int tailEnd, int startCut, int endCut, boolean startCutToTail) {
        this.tailStart = tailStart;
        this.tailStartPct = tailStartPct;
        this.tailEnd = tailEnd;
        this.startCut = startCut;
        this.endCut = endCut;
        this.startCutToTail = startCutToTail;
    }

    /**
     * Clears startCut but leaves endCut and startCutToTail as they were.
     */
    public void applyTailWithoutStartCut(Integer tailStart, Double tailStartPct, int tailEnd) {
        this.tailStart = tailStart;
        this.tailStartPct = tailStartPct;
        this.tailEnd = tailEnd;
        this.startCut = null;
    }

    public void setHistogram(Map<Integer, Integer> histogram) {
        this.histogram = histogram;
    }
    
    public String getTypeDescriptor(ResourceBundle bundle){
        switch (type){
            case AUTO:
                return bundle.getString("CostruzioneDistribuzioni.Auto");
            case EMPTY:
                return bundle.getString("CostruzioneDistribuzioni.Vuota");
            case CUSTOM:
                return bundle.getString("CostruzioneDistribuzioni.Custom");
            case LOADEDAUTO:
                return bundle.getString("CostruzioneDistribuzioni.AutoCaricata");
            case NORMAL:
                return bundle.getString("CostruzioneDistribuzioni.Normale");
            case LOGNORMAL:
                return bundle.getString("CostruzioneDistribuzioni.Lognormale");
            case LOGLOGISTIC:
                return bundle.getString("CostruzioneDistribuzioni.Loglogistica");
            case EXPONENTIAL:
                return bundle.getString("CostruzioneDistribuzioni.Esponenziale");
            case WEIBULL:
                return bundle.getString("CostruzioneDistribuzioni.Weibull");
            case GAMMA:
                return bundle.getString("CostruzioneDistribuzioni.Gamma");
        }
        // Reached only for a constant that has no case above.
        return "";
    }
    
    public boolean isParametric(){
        return type == DistributionType.NORMAL || type == DistributionType.LOGNORMAL || type == DistributionType.LOGLOGISTIC || type == DistributionType.EXPONENTIAL || type == DistributionType.WEIBULL || type == DistributionType.GAMMA;
    }
    
    public String getParametersDescriptor(){
        String desc = "";
        InterfacciaDistribuzione distr;
        switch (type){
            case AUTO:
                break;
            case CUSTOM:
            case LOADEDAUTO:
                // Each value is per mille, so 125 shows as 12.5%; entries follow the map's
                // iteration order.
                for (int del : histogram.keySet()) {
                    if (desc.length()>0){
                        desc += ", ";
                    }
                    desc += del + " -> " + ((double)histogram.get(del))/10 + "%";
                }
                break;
            case NORMAL:
            case LOGNORMAL:
            case LOGLOGISTIC:
            case EXPONENTIAL:
            case WEIBULL:
            case GAMMA:
            // EMPTY also falls through to here; without mvtParams the inner switch returns an
            // empty string for it.
            default:
                if (mvtParams){
                    desc += "m = " + p1 + ", v = " + p2 + ", t = " + p3;
                }
                else {
                    distr = null;
                    switch (type){
                        case NORMAL:
                            distr = new Normale();
                            break;
                        case LOGNORMAL:
                            distr = new Lognormale();
                            break;
                        case LOGLOGISTIC:
                            distr = new Loglogistica();
                            break;
                        case EXPONENTIAL:
                            distr = new Esponenziale();
                            break;
                        case WEIBULL:
                            distr = new Weibull();
                            break;
                        case GAMMA:
                            distr = new Gamma();
                            break;
                        default:
                            return "";
                    }
                    
                    if (distr == null){
                        return "";
                    }
                    List<String> descriptors = distr.getListaParametri();
                    for (int i=0; i<descriptors.size(); i++){
                        if (desc.length()>0){
                            desc += ", ";
                        }
                        // Parameter names pair with p1, p2 and p3 by position.
                        desc += descriptors.get(i) + " = ";
                        switch (i){
                            case 0:
                                desc += p1;
                                break;
                            case 1:
                                desc += p2;
                                break;
                            case 2:
                                desc += p3;
                                break;
                        }
                    }
                }
                if (this.startCut != null){
                    desc += ", start cut";
                }
                if (this.endCut != null){
                    desc += ", end cut";
                }
                if (this.tailStart != null){
                    desc += ", tail";
                }
                break;
        }
        
        return desc;
    }
    
    /**
     * Density threshold at which calculateHistogram treats the distribution as ended on either
     * side.
     */
    public static final double EPSILON = 0.00000001;

    /**
     * Returns null for an empty histogram; histogram must not be null.
     */
    public Integer getMin() {
        Integer min = null;
        for (int v : histogram.keySet()){
            if (min == null){
                min = v;
            }
            else {
                if (min > v){
                    min = v;
                }
            }
        }
        
        return min;
    }
    
    public Integer getMax() {
        Integer max = null;
        for (int v : histogram.keySet()){
            if (max == null){
                max = v;
            }
            else {
                if (max < v){
                    max = v;
                }
            }
        }
        
        return max;
    }

    /**
     * Only the six parametric types produce a histogram. The other types, and WEIBULL or GAMMA
     * given as mean, variance and shift, return before touching histogram. step must be positive,
     * since it divides refPoint.
     */
    protected void calculateHistogram(int step) {
        InterfacciaDistribuzione distr = null;
        switch (type){
            case AUTO:
                break;
            case CUSTOM:
            case LOADEDAUTO:
                break;
            case NORMAL:
                distr = new Normale();
                break;
            case LOGNORMAL:
                distr = new Lognormale();
                break;
            case LOGLOGISTIC:
                distr = new Loglogistica();
                break;
            case EXPONENTIAL:
                distr = new Esponenziale();
                break;
            case WEIBULL:
                distr = new Weibull();
                break;
            case GAMMA:
                distr = new Gamma();
                break;
        }
        
        if (distr == null){
            return;
        }
        
        if (mvtParams){
            switch (type){
                case NORMAL:
                    ((Normale)distr).setMediaVarianzaTraslazione(p1, p2, p3);
                    break;
                case LOGNORMAL:
                    ((Lognormale)distr).setMediaVarianzaTraslazione(p1, p2, p3);
                    break;
                case LOGLOGISTIC:
                    ((Loglogistica)distr).setMediaVarianzaTraslazione(p1, p2, p3);
                    break;
                case EXPONENTIAL:
                    ((Esponenziale)distr).setMediaVarianzaTraslazione(p1, p2, p3);
                    break;
                case WEIBULL:
                    return;
                case GAMMA:
                    return;
                default:
                    return;
            }
        }
        else {
            distr.setParametri(p1, p2, p3);
        }
        double fx = 1;
        // reference point of the histogram, aligned to the step
        int refPoint = Math.max((int)distr.minimo() + (!distr.minimoIncluso() ? step : 0),
                (int)Math.ceil((distr.getMedia() + distr.getTraslazione()) / step) * step);
        // Integer division rounds toward zero: a minimum of 7 with step 5 becomes 5.
        if (refPoint % step != 0){
            refPoint = Math.round(refPoint / step) * step;
        }
        int startVal = refPoint;
        // Walks down from refPoint until the density is at most EPSILON, leaving startVal on that
        // first point; a NaN density moves back up one step and stops.
        while (fx > EPSILON){
            fx = distr.f(startVal);
            if (Double.isNaN(fx)){
                startVal += step;
                break;
            }
            if ((fx > EPSILON) || distr.f(startVal) > EPSILON){
                startVal -= step;
            }
        }
        
        fx = 1;
        int stop = refPoint + step;
        // Walks up from one step past refPoint in the same way; stop is the first point with
        // density at most EPSILON, or one step back on NaN.
        while (fx > EPSILON){
            fx = distr.f(stop);
            if (Double.isNaN(fx)){
                stop -= step;
                break;
            }
            if ((fx > EPSILON)) {
                stop += step;
            }
        }
        
        if (startVal >= stop - step){ // no update needed: the distribution is empty
            return;
        }
        
        double last;
        double somme = 0;
        int divisore = 100;
        double valorePrecedente = -1;
        double ultimaAggiunta = 0;
        boolean primoMaggioreZeroTrovato = false;
        HashMap<Double, Double> percentualiRitardo = new HashMap<>();
        // x counts hundredths, so samples lie step/100 apart and each step-wide bucket gets 100
        // trapezoids; because valorePrecedente starts at -1, the first sample adds no area.
        for (int x=startVal * divisore; x<=stop * divisore; x+=step){
            last = distr.f(x*1.0/divisore);
            if (valorePrecedente >= 0){
                // At the first positive density, the left edge is re-read one hundredth earlier
                // instead of step/100 earlier.
                if (last>0 && !primoMaggioreZeroTrovato){
                    valorePrecedente = distr.f((x-1)*1.0/divisore);
                    primoMaggioreZeroTrovato = true;
                }
                ultimaAggiunta = ((valorePrecedente+last) / 2.0) * (step*1.0/divisore);
                somme += ultimaAggiunta;
            }
            valorePrecedente= last;
            // At each multiple of step, the trapezoid ending there moves to the next bucket and
            // the sum, times 100, is stored under the previous step: with step 1, key 2 collects
            // the area from 1.99 to 2.99.
            if (x%(step*divisore)==0 && x!=startVal*divisore){
                somme -= ultimaAggiunta;
                percentualiRitardo.put(x*1.0/divisore - step, somme*100);
                somme = ultimaAggiunta;
            }
        }
        
        // define roundHistogram
        histogram = UtilitaArrotondamento.arrotonda(percentualiRitardo,1);
        
        // Drops the keys below startCut - step; tagliato is the dropped share in per mille.
        if (startCut != null){
            double tagliato = tagliaFinoA(startCut-step,step);
            // When startCutToTail is false, the keys from startCut upward are scaled by
            // 1000/(1000-tagliato) to restore the total, so cutting 200 scales them by 1.25.
            if (startCutToTail){
                // move the cut part into the tail
                int inizioAssoluto;
                if (tailStartPct != null){
                      // tagliato/10 converts per mille to percent, so tailStartPct 90 with 50 cut
                      // becomes 85.
                      inizioAssoluto = getInizioCodaDaPercentuale(tailStartPct - tagliato/10);
                }
                else {
                    inizioAssoluto = tailStart;
                }
                
                // Mass above the tail start joins the cut mass, and creaCoda spreads the total
                // evenly up to tailEnd - step.
                tagliato += tagliaDa(inizioAssoluto,step);
                
                creaCoda(inizioAssoluto,tailEnd - step, tagliato, step);
            }
            else {
                // scala l'histogramma
                scala(startCut,null,(1000/(1000-tagliato)));
            }
        }
        // Skipped when the start-cut branch has already built the tail.
        if (tailEnd != null && !(startCut!=null && startCutToTail)){
            int inizioAssoluto;
            if (tailStartPct != null){
                  inizioAssoluto = getInizioCodaDaPercentuale(tailStartPct);
            }
            else {
                inizioAssoluto = tailStart;
            }
            
            double tagliato = tagliaDa(inizioAssoluto,step);
        
            creaCoda(inizioAssoluto,tailEnd - step, tagliato, step);
            
        }
        // Runs after the tail, so tail buckets above endCut are dropped too, and all remaining
        // keys are rescaled.
        if (endCut != null){
            double tagliato = tagliaDa(endCut,step);
            // scala l'histogramma
            scala(null,null,(1000/(1000-tagliato)));
            
        }
        
        // Rounding is applied once more, after the cuts and tail have changed the shares.
        histogram = UtilitaArrotondamento.arrotonda(histogram, 1);
        
    }

    private double tagliaFinoA(int taglio, int step) {
        return taglia(taglio, step, true);
    }
    private double tagliaDa(int taglio, int step) {
        return taglia(taglio, step, false);
    }
    
    /**
     * 
     * @return the amount removed from the histogram, in the range [0,1000]
     */
    private double taglia(int taglio, int step, boolean finoA){
        // Keys equal to taglio are kept in both directions.
        double tagliato = 0;
        Set<Integer> daTagliare = new HashSet<>();
        for (Integer key : histogram.keySet()){
            if ((key < taglio && finoA) || (key > taglio && !finoA)){
                daTagliare.add(key);
                tagliato += histogram.get(key);
            }
        }
        // Keys are removed in a second pass, because removing while iterating a map's keySet is
        // not allowed for maps such as HashMap.
        for (Integer key : daTagliare){
            histogram.remove(key);
        }
        return tagliato;
    }

    /**
     * Spreads percentuale evenly over buckets from inizio to fine, rounding cumulatively so the
     * rounding error does not pile up: 10 over 3 steps puts 3, 4, 3. The loop visits nSteps + 1
     * keys, each getting an equal part added to its existing share.
     */
    private void creaCoda(int inizio, int fine, double percentuale, int step) {
        // If fine is below inizio, the loop does not run and nothing is added.
        int nSteps = (fine-inizio) / step;
        double realAdded = 0;
        int added = 0;
        int toAdd;
        for (int key=inizio; key<=fine; key+=step){
            realAdded += percentuale / (nSteps + 1);
            toAdd = (int)Math.round(realAdded - added);
            added += toAdd;
            histogram.merge(key, toAdd, Integer::sum);
        }
        
    }

    private void scala(Integer primoStep, Integer ultimoStep, double scala) {
        for (Integer key : histogram.keySet()) {
            if ((primoStep == null || key >= primoStep) &&
                (ultimoStep == null || key <= ultimoStep)) {
                // Replacing the value of an existing key is not a structural change, so it is
                // allowed inside the keySet loop.
                histogram.put(key, (int) Math.round(histogram.get(key) * scala));
            }
        }
    }

    /**
     * Returns the first key, in ascending order, where the running total reaches pct percent
     * (pct*10 per mille). For {1:300, 2:500, 3:200} and pct 70, the totals are 300 then 800,
     * giving 2. Integer.MAX_VALUE means there is no histogram or the total is never reached.
     */
    private int getInizioCodaDaPercentuale(double pct) {
        if (histogram == null){
            return Integer.MAX_VALUE;
        }
        double tot = 0;
        List<Integer> xList = new LinkedList<>(histogram.keySet());
        Collections.sort(xList);
        for (int x : xList){
            tot += histogram.get(x);
            if (tot >= pct*10){
                return x;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Uses only the name, matching equals, so contains, indexOf and HashSet lookups in
     * DistributionsManagerTableModel match distributions by name.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 41 * hash + Objects.hashCode(this.name);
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
        final Distribution other = (Distribution) obj;
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        return true;
    }
    
    
}
