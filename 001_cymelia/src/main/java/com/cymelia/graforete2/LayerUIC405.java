/*
 * Shows capacity and utilisation on the infrastructure map. Each link that has a capacity entry is
 * drawn with a width that grows with its capacity and a color that reflects its utilisation, which
 * is the mapContaTreni value times 100 divided by the capacity. Each station touching such a link
 * is colored by the highest utilisation among its links. The constructor builds all link and
 * station objects once, and the later setters recolor or resize those same objects and then
 * invalidate the back buffer. disegna recomputes the visible links and stations on every call
 * before drawing them. Equality and hashing depend only on layerInfo.
 */
package com.cymelia.graforete2;

import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.fondamentali.grafica.layers.LayerGeografico;
import com.cymelia.fondamentali.grafica.layers.geo.EastNorthing;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class LayerUIC405 extends LayerInfrastruttura {
    
    private InterfacciaOrario io;
    /**
     * Capacity for each link id. A link is included in the layer only if its id is a key here, and
     * a link with infinite capacity is drawn black.
     */
    private Map<Integer, Float> mapCapacita;
    private Map<Integer, Integer> mapContaTreni;
    private Set<Integer> setLocalitaPrincipali;
    private LayerUIC405Info layerInfo;
    private Map<Integer, Float> mapUtilizziLocalita;
    /**
     * Maps each drawn link to its capacity, so widths can be recomputed later without going back
     * to the id maps.
     */
    private Map<ArcoInfrastruttura, Double> aiMap;
    private List<LocalitaInfrastruttura> liList;
    private double spessoreMin;
    private double spessoreMax;
    private boolean useThresholds = true;
    private int minYellowThreshold;
    private int maxYellowThreshold;
    /**
     * Divisor used in width scaling. After construction it is never null.
     */
    private Float capacitaMax = null;
    
    public LayerUIC405(InterfacciaOrario io, LayerUIC405Info layerInfo,
            Map<Integer, Float> mapCapacita,
            Map<Integer, Integer> mapContaTreni,
            Set<Integer> setLocalitaPrincipali,
            InterfacciaOrario interfacciaOrario, LayerGeografico layerGeografico,
            double spessoreMin, double spessoreMax, boolean useThresholds,
            int minYellowThreshold, int maxYellowThreshold,
            Float maxCapacitaPregressa, Component parentComponent
            ) {
        super(interfacciaOrario, layerGeografico, parentComponent);

        this.io = io;
        this.layerInfo = layerInfo;
        this.mapCapacita = mapCapacita;
        this.mapContaTreni = mapContaTreni;
        this.setLocalitaPrincipali = setLocalitaPrincipali;
        this.useThresholds = useThresholds;
        this.minYellowThreshold = minYellowThreshold;
        this.maxYellowThreshold = maxYellowThreshold;
        this.aiMap = new HashMap<ArcoInfrastruttura, Double>();
        
        // Starts from the earlier maximum, or 0.1 when there is none, and raises it to the largest
        // finite capacity. This keeps the divisor above zero even when every capacity is zero, NaN
        // or infinite.
        capacitaMax = maxCapacitaPregressa == null ? 0.1f : maxCapacitaPregressa;
        for (Float c: mapCapacita.values()) {
            if (c != null && !c.isNaN() && !c.isInfinite()) {
                capacitaMax = Math.max(capacitaMax, c);
            }
        }
        this.spessoreMin = spessoreMin;
        this.spessoreMax = spessoreMax;
        this.mapUtilizziLocalita =
                new HashMap<Integer, Float>();
        for (DatiArco da: io.getInfrastruttura().mapArchi().values()) {
            if (mapCapacita.containsKey(da.idArco)) {
                // Utilisation in percent: a value of 30 over a capacity of 40 gives 75. The count
                // is unboxed, so every link that has a capacity must also have an entry in
                // mapContaTreni.
                float utilizzo = mapContaTreni.get(da.idArco)*100f/mapCapacita.get(da.idArco);
                Color coloreArco = mapCapacita.get(da.idArco).isInfinite() ?
                        Color.BLACK : getColoreDaUtilizzo(utilizzo);
                ArcoInfrastruttura ai = new ArcoInfrastruttura(
                        io, this, da, true, coloreArco);
                // Each endpoint keeps the highest utilisation among its links, and the keys of
                // this map decide which stations are created below.
                if (!mapUtilizziLocalita.containsKey(da.idLocalitaProvenienza) ||
                        mapUtilizziLocalita.get(da.idLocalitaProvenienza)<utilizzo) {
                    mapUtilizziLocalita.put(da.idLocalitaProvenienza, utilizzo);
                }
                if (!mapUtilizziLocalita.containsKey(da.idLocalitaDestinazione) ||
                        mapUtilizziLocalita.get(da.idLocalitaDestinazione)<utilizzo) {
                    mapUtilizziLocalita.put(da.idLocalitaDestinazione, utilizzo);
                }
                ai.inizializzaVertici();
                // Width is a linear interpolation; capacity 50 with a maximum of 100 and widths 1
                // to 5 gives 3. A NaN or infinite result falls back to min(1, spessoreMin), and a
                // finite result is floored at min(1, spessoreMax).
                Double pctCapacita = (double)mapCapacita.get(da.idArco)/capacitaMax;
                Double spessore = spessoreMin + pctCapacita*(spessoreMax-spessoreMin);
                spessore = spessore.isNaN() || spessore.isInfinite() ?
                    Math.min(1, spessoreMin) :
                    Math.max(spessore, Math.min(1, spessoreMax));
                ai.setSpessore(spessore);
                aiMap.put(ai, (double)mapCapacita.get(da.idArco));
            }
        }
        liList = new ArrayList<LocalitaInfrastruttura>();
        // Only stations touched by an included link get an object. Principal stations are flagged
        // and colored white.
        for (DatiLocalita dl: interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
            if (mapUtilizziLocalita.containsKey(dl.idLocalita)) {
                LocalitaInfrastruttura li = new LocalitaInfrastruttura(
                        this, dl, getColoreLocalita(dl.idLocalita),
                        null,
                        setLocalitaPrincipali.contains(dl.idLocalita),
                        false);
                liList.add(li);
            }
        }
    }
    
    Set<DatiArco> getDatiArcoSet() {
        Set<DatiArco> daSet = new HashSet<DatiArco>();
        for (ArcoInfrastruttura ai: aiMap.keySet()) {
            daSet.add(ai.da);
        }
        return daSet;
    }
    
    void setLocalitaMarcate(Set<Integer> idLocSet) {
        for (LocalitaInfrastruttura li: liList) {
            li.setMarcato(idLocSet.contains(li.dl.idLocalita));
        }
        invalidaBackBuffer();
    }
    
    void setMarkedSize(int size) {
        for (LocalitaInfrastruttura li: liList) {
            li.setMarkedSize(size);
        }
        invalidaBackBuffer();
    }
    
    /**
     * Recomputes the maximum from the current capacities only, without the earlier maximum or the
     * 0.1 default. It returns null when no finite capacity exists.
     */
    Float getCapacitaMax() {
        Float capacitaMax = null;
        for (Float c: mapCapacita.values()) {
            if (c != null && !c.isNaN() && !c.isInfinite()) {
                capacitaMax = capacitaMax == null ? c : Math.max(capacitaMax, c);
            }
        }
        return capacitaMax;
    }
    
    void setCapacitaMax(float capacitaMax) {
        // Returns early when the value is unchanged. Otherwise widths are recomputed with the
        // constructor's formula, and then back-buffer use is switched off.
        if (this.capacitaMax != null && this.capacitaMax == capacitaMax) return;
        this.capacitaMax = capacitaMax;
        for (ArcoInfrastruttura ai: aiMap.keySet()) {
            Double pctCapacita = (double)mapCapacita.get(ai.da.idArco)/capacitaMax;
            Double spessore = spessoreMin + pctCapacita*(spessoreMax-spessoreMin);
            spessore = spessore.isNaN() || spessore.isInfinite() ?
                Math.min(1, spessoreMin) :
                Math.max(spessore, Math.min(1, spessoreMax));
            ai.setSpessore(spessore);
        }
        setUsaBackBuffer(false);
    }
    
    /**
     * NaN or infinite utilisation, as produced by a zero capacity, gives black. With thresholds 40
     * and 70, a value of 39 is green, values from 40 up to just under 70 are yellow, and 70 or
     * more is red. Without thresholds the color comes from the gradient.
     */
    private Color getColoreDaUtilizzo(Float utilizzo) {
        if (utilizzo.isInfinite() || utilizzo.isNaN()) {
            return Color.BLACK;
        }
        if (useThresholds) {
            if (utilizzo < minYellowThreshold) {
                return Color.GREEN;
            } else if (utilizzo < maxYellowThreshold) {
                return Color.YELLOW;
            } else {
                return Color.RED;
            }
        } else {
            return gradazioneRossi(utilizzo);
        }
    }

    private Color getColoreLocalita(int idLocalita) {
        // Principal stations are white whatever their utilisation; any other station must have an
        // entry in mapUtilizziLocalita.
        return setLocalitaPrincipali.contains(idLocalita) ? Color.WHITE : getColoreDaUtilizzo(mapUtilizziLocalita.get(idLocalita));
    }
    
    /**
     * Switches to the gradient and recolors every link and station. Links with infinite or NaN
     * capacity stay black.
     */
    void setUsaGradazioneColori() {
        useThresholds = false;
        for (ArcoInfrastruttura ai: aiMap.keySet()) {
            Float cap = mapCapacita.get(ai.da.idArco);
            float utilizzo = mapContaTreni.get(ai.da.idArco)*100f/cap;
            ai.setColore(!cap.isInfinite() && !cap.isNaN() ? getColoreDaUtilizzo(utilizzo) : Color.BLACK);
        }
        for (LocalitaInfrastruttura li: liList) {
            li.setColore(getColoreLocalita(li.dl.idLocalita));
        }
        invalidaBackBuffer();    
    }
    
    void setUsaSoglieColori(int min, int max) {
        // Acts only when thresholds were off or the bounds have changed, and then recolors in the
        // same way as the gradient path.
        if (!useThresholds || minYellowThreshold != min || maxYellowThreshold != max) {
            useThresholds = true;
            minYellowThreshold = min;
            maxYellowThreshold = max;

            for (ArcoInfrastruttura ai: aiMap.keySet()) {
                Float cap = mapCapacita.get(ai.da.idArco);
                float utilizzo = mapContaTreni.get(ai.da.idArco)*100f/cap;
                ai.setColore(!cap.isInfinite() && !cap.isNaN() ? getColoreDaUtilizzo(utilizzo) : Color.BLACK);
            }
            for (LocalitaInfrastruttura li: liList) {
                li.setColore(getColoreLocalita(li.dl.idLocalita));
            }
            invalidaBackBuffer();    
        }
    }

    LayerUIC405Info getLayerInfo() {
        return layerInfo;
    }
    
    void aggiornaSpessoreMinimo(double spessoreMin) {
        if (this.spessoreMin != spessoreMin) {
            this.spessoreMin = spessoreMin;
            for (ArcoInfrastruttura ai: aiMap.keySet()) {
                // The width is recomputed from the stored capacity. A NaN or infinite capacity
                // gives min(1, spessoreMin); otherwise the linear interpolation is used, with no
                // lower floor applied.
                Double spessore = aiMap.get(ai).isNaN() || aiMap.get(ai).isInfinite() ?
                        Math.min(1, spessoreMin) :
                        spessoreMin + (aiMap.get(ai)/capacitaMax)*(spessoreMax-spessoreMin);
                ai.setSpessore(spessore);
            }
        invalidaBackBuffer();
        }
    }
            
    void aggiornaSpessoreMassimo(double spessoreMax) {
        if (this.spessoreMax != spessoreMax) {
            this.spessoreMax = spessoreMax;
            for (ArcoInfrastruttura ai: aiMap.keySet()) {
                Double spessore = aiMap.get(ai).isNaN() || aiMap.get(ai).isInfinite() ?
                        Math.min(1, spessoreMin) :
                        spessoreMin + (aiMap.get(ai)/capacitaMax)*(spessoreMax-spessoreMin);
                ai.setSpessore(spessore);
            }
        invalidaBackBuffer();
        }
    }
    
    @Override
    protected void aggiornaLocalitaVisibili() {
        EastNorthing enAltoSX = getENAltoSX();
        EastNorthing enBassoDX = getENBassoDX();
        localitaVisibili = new HashSet<LocalitaInfrastruttura>();
        for (LocalitaInfrastruttura li: liList) {
            if (li.en != null && (li.isCoordinateCalcolate() == false || mostraLocalitaSenzaCoordinate)
                    && isDentro(enAltoSX, enBassoDX, li.en)
                    && li.isCollegatoALineeVisibili()) {
                localitaVisibili.add(li);
            }
        }
    }
    
    @Override
    void aggiornaArchiVisibili() {
        Dimension dim = getDimensioniPannello();
        archiVisibili = new HashSet<ArcoInfrastruttura>();
        Rectangle2D.Double r2dVisibile = new Rectangle2D.Double(0, 0, dim.width, dim.height);
        // With the flag set, every link inside the panel rectangle is kept. Otherwise both
        // endpoints must have non-computed coordinates, and both must be present in
        // mapLocalitaInfrastruttura.
        if (mostraLocalitaSenzaCoordinate) {
            for (ArcoInfrastruttura ai: aiMap.keySet()) {
                if (ai.isVisibile(r2dVisibile))
                    archiVisibili.add(ai);
            }
        } else {
            for (ArcoInfrastruttura ai: aiMap.keySet()) {
                LocalitaInfrastruttura liProvenienza =
                        mapLocalitaInfrastruttura.get(ai.da.idLocalitaProvenienza);
                LocalitaInfrastruttura liDestinazione =
                        mapLocalitaInfrastruttura.get(ai.da.idLocalitaDestinazione);
                if (!liProvenienza.isCoordinateCalcolate() &&
                        !liDestinazione.isCoordinateCalcolate() &&
                        ai.isVisibile(r2dVisibile))
                    archiVisibili.add(ai);
            }
        }
    }
    
    @Override
    public void disegna(Graphics2D g2d) {
        AffineTransform at = g2d.getTransform();
        
        g2d.setTransform(pannelloGrafico.getTrasformataIniziale());
        // The visible sets are rebuilt on every paint so they follow the current view. Links are
        // drawn before stations, so station markers appear on top.
        aggiornaArchiVisibili();
        aggiornaLocalitaVisibili();

        for (ArcoInfrastruttura ai: archiVisibili) {
            ai.disegna(g2d, Defaults.TipoRappresentazione.STANDARD);
        }
        for (LocalitaInfrastruttura li: localitaVisibili) {
            li.disegna(g2d, Defaults.TipoRappresentazione.STANDARD);
        }
        g2d.setTransform(at);
    }
    
    @Override
    protected ArcoInfrastruttura getArcoInfrastrutturaAntiparallelo(ArcoInfrastruttura ai) {
        if (aiMap == null)
            return null;
        // Finds the reverse link by id with a linear scan of the drawn links, and returns null
        // when that link is not part of this layer.
        Integer idArcoAntiparallelo = getArcoAntiparallelo(ai.da.idArco);
        if (idArcoAntiparallelo == null)
            return null;
        for (ArcoInfrastruttura aiAnti: aiMap.keySet()) {
            if (aiAnti.da.idArco == idArcoAntiparallelo)
                return aiAnti;
        }
        return null;
    }

    @Override
    public Collection<OggettoGrafico> updateOggettiHover() {
        return new ArrayList<OggettoGrafico>();
    }

    @Override
    public void invalidaArchi() {
        for (ArcoInfrastruttura ai: aiMap.keySet()) {
            ai.invalida();
        }
    }

    private Color gradazioneRossi(float percentuale) {
        // The hue runs from 100/360 (green) at 0% down to 0 (red) at 100% or above; 50% gives a
        // hue of 50/360, an orange-yellow.
        float h = (100f-Math.min(percentuale, 100f))/360f;
        return Color.getHSBColor(h, 1, 1);
    }

    @Override
    public int hashCode() {
        // Built only from layerInfo, which keeps it consistent with equals.
        int hash = 3;
        hash = 71 * hash + Objects.hashCode(this.layerInfo);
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
        final LayerUIC405 other = (LayerUIC405) obj;
        if (!Objects.equals(this.layerInfo, other.layerInfo)) {
            return false;
        }
        return true;
    }
    
}
