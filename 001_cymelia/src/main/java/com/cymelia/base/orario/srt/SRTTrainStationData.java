/*
 * Holds one location of a train path as a 1-based position into the path that the timetable
 * interface returns for the train, together with an editable copy of that location's arc data
 * (minimum running time, additional and supplementary margins), material and line code. Methods
 * named Original read the path afresh on every call, while the raw and aggregated methods use the
 * edited copies, and hasChanges compares the two. Aggregated and time methods take the list of
 * entries for the whole path and assume the entry at list index position - 1 is this one, in path
 * order. Interpolated entries fold their time into the non-interpolated entry before them.
 */
package com.cymelia.base.orario.srt;

import com.google.common.base.Objects;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.TipoPassaggio;

import java.util.List;

/**
 * Models a location on a train path.
 * Stores SRT-specific information about the location as mrt, margins and
 * material type
 */
public class SRTTrainStationData {

    /**
     * The interface and train id are kept so the path entry for this position can be re-read by
     * the Original getters; only the arc values are copied at construction.
     */
    private InterfacciaOrario io;
    private IDTreno idTreno;
    /**
     * 1-based index into the train path; every path read uses position - 1, so this must match the
     * entry's place in the path.
     */
    private int position;
    private Integer idArco;
    /**
     * Edited copies of the arc values; they start equal to the path's arc data and change only
     * through the setters.
     */
    private Integer mrt;
    private Integer additionalMargin;
    private Integer supplementaryMargin;
    private SRTMaterial material;
    private String lineCode;
    private boolean interpolated;
    private boolean customized;


    public SRTTrainStationData(InterfacciaOrario io, IDTreno idTreno, int position, SRTMaterial material, String lineCode, boolean interpolated) {

        this.io = io;
        this.idTreno = idTreno;
        this.position = position;
        this.material = material;

        // Reads the path entry for this position; when it has no arc data all four arc values stay
        // null, which later makes the aggregated getters return null.
        DatiPercorsoLocalita dpl = io.getTreni().getPercorso(idTreno).get(position - 1);
        if (dpl.datiPercorsoArco == null) {
            this.idArco = null;
            this.mrt = null;
            this.additionalMargin = null;
            this.supplementaryMargin = null;
        } else {
            this.idArco = dpl.datiPercorsoArco.idArco;
            this.mrt = dpl.datiPercorsoArco.tempoPercorrenzaMinimo;
            this.additionalMargin = dpl.datiPercorsoArco.tempoPercorrenzaAddizionale;
            this.supplementaryMargin = dpl.datiPercorsoArco.tempoPercorrenzaSupplementare;
        }

        this.lineCode = lineCode;

        this.interpolated = interpolated;

        customized = false;
    }

    public SRTTrainStationData(InterfacciaOrario io, IDTreno idTreno, int position, String tractionType, Integer load, Integer speed, String gauge, String lineCode, boolean interpolated) {

        this(io, idTreno, position, new SRTMaterial(tractionType, gauge, load, speed), lineCode, interpolated);
    }

    public int getPosition() {
        return position;
    }

    public int getIdLocalita() {
        return io.getTreni().getPercorso(idTreno).get(position - 1).idLocalita;
    }

    public Integer getIdArco() {
        return idArco;
    }

    /**
     * Sums this entry's running time with the raw times of the interpolated entries directly after
     * it, stopping at the first non-interpolated one; since position is 1-based,
     * updatedData.get(position) is the next entry. For example, position 4 with mrt 60, entries 5
     * and 6 interpolated with 20 and 30, and entry 7 not interpolated gives 110. An interpolated
     * entry returns null because its time is already counted in the entry before it.
     */
    public Integer getAggregatedMrt(List<SRTTrainStationData> updatedData) {

        if(interpolated) {
            return null;
        }
        
        Integer mrt = this.mrt;

        if(mrt == null) {
            return null;
        }
        
        int aggregated = mrt;
        for (int i = position; i < updatedData.size(); i++) {
            if (!updatedData.get(i).isInterpolated()) {
                break;
            }

            // A null raw mrt on an interpolated entry counts as 0, as in the margin version.
            aggregated += updatedData.get(i).getRawMrt() == null ? 0 : updatedData.get(i).getRawMrt();
        }

        return aggregated;
    }

    /**
     * Same aggregation over the path data, using the path's own interpolation flags, so hasChanges
     * can compare it with getAggregatedMrt; a null minimum time counts as 0 here, while the edited
     * version returns null when this entry's own mrt is null.
     */
    public Integer getOriginalAggregatedMrt() {
        
        if(isOriginalInterpolated()) {
            return null;
        }

        DatiPercorsoArco dpa = io.getTreni().getPercorso(idTreno).get(position - 1).datiPercorsoArco;

        if(dpa == null) {
            return null;
        }

        int aggregated = dpa.tempoPercorrenzaMinimo == null ? 0 : dpa.tempoPercorrenzaMinimo;
        for (int i = position; i < io.getTreni().getPercorso(idTreno).size(); i++) {
            dpa = io.getTreni().getPercorso(idTreno).get(i).datiPercorsoArco;
            if (!io.getTreni().getPercorso(idTreno).get(i).orarioInterpolato) {
                break;
            }
            aggregated += dpa.tempoPercorrenzaMinimo == null ? 0 : dpa.tempoPercorrenzaMinimo;
        }

        return aggregated;
    }

    public Integer getOriginalRawMrt() {
        DatiPercorsoArco dpa = io.getTreni().getPercorso(idTreno).get(position - 1).datiPercorsoArco;
        
        return dpa == null ? null : dpa.tempoPercorrenzaMinimo;
    }

    public Integer getRawMrt() {
        return this.mrt;
    }

    public Integer getOriginalAdditionalMargin() {
        return getOriginalMargin(true);
    }

    public Integer getOriginalSupplementaryMargin() {
        return getOriginalMargin(false);
    }

    /**
     * Shared by the two original margin getters: the flag picks the additional or the
     * supplementary margin, and the sum covers this path entry and the interpolated entries after
     * it, with null margins counted as 0.
     */
    private Integer getOriginalMargin(boolean additional) {

        if(isOriginalInterpolated()) {
            return null;
        }
        
        DatiPercorsoArco dpa = io.getTreni().getPercorso(idTreno).get(position - 1).datiPercorsoArco;
        
        if(dpa == null) {
            return null;
        }
        
        Integer marginToConsider = additional ? dpa.tempoPercorrenzaAddizionale : dpa.tempoPercorrenzaSupplementare;
        int margin = marginToConsider == null ? 0 : marginToConsider;
        
        for (int i = position; i < io.getTreni().getPercorso(idTreno).size(); i++) {
            dpa = io.getTreni().getPercorso(idTreno).get(i).datiPercorsoArco;
            if (!io.getTreni().getPercorso(idTreno).get(i).orarioInterpolato) {
                break;
            }
            marginToConsider = additional ? dpa.tempoPercorrenzaAddizionale : dpa.tempoPercorrenzaSupplementare;
            margin += marginToConsider == null ? 0 : marginToConsider;
        }

        return margin;
    }
    
    public Integer getAggregatedAdditionalMargin(List<SRTTrainStationData> updatedData) {
        return getAggregatedMargin(updatedData, true);
    }

    public Integer getAggregatedSupplementaryMargin(List<SRTTrainStationData> updatedData) {
        return getAggregatedMargin(updatedData, false);
    }
    
    public Integer getRawAdditionalMargin() {
        return additionalMargin;
    }
    
    public Integer getRawSupplementaryMargin() {
        return supplementaryMargin;
    }
    
    /**
     * Edited counterpart of getOriginalMargin: returns null when this entry is interpolated or its
     * chosen margin is null, otherwise adds the chosen raw margins of the following interpolated
     * entries taken from updatedData.
     */
    private Integer getAggregatedMargin(List<SRTTrainStationData> updatedData, boolean additional) {

        if(interpolated) {
            return null;
        }
        
        Integer marginToConsider = additional ? additionalMargin : supplementaryMargin;
        
        if(marginToConsider == null) {
            return null;
        }
        
        int margin = marginToConsider;
        for (int i = position; i < updatedData.size(); i++) {
            if (!updatedData.get(i).isInterpolated()) {
                break;
            }

            marginToConsider = additional ? updatedData.get(i).getRawAdditionalMargin() : updatedData.get(i).getRawSupplementaryMargin();
            margin += marginToConsider == null ? 0 : marginToConsider;
        }

        return margin;
    }

    public SRTMaterial getMaterial() {
        return material;
    }

    public String getLineCode() {
        return lineCode;
    }

    /**
     * Changing the position moves every path read to another entry, so it has to stay equal to
     * this entry's list index plus one.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    public void setIdArco(Integer idArco) {
        this.idArco = idArco;
    }

    public void setMrt(Integer mrt) {
        this.mrt = mrt;
    }

    public void setMaterial(SRTMaterial mat) {
        this.material = mat;
    }

    public void setLineCode(String lineCode) {
        this.lineCode = lineCode;
    }


    Integer getOriginalArrival() {
        return io.getTreni().getPercorso(idTreno).get(position - 1).oraArrivo;
    }

    Integer getOriginalDeparture() {
        return io.getTreni().getPercorso(idTreno).get(position - 1).oraPartenza;
    }

    /**
     * Builds the arrival time from the path's first departure plus, for each earlier location, its
     * edited running time and both margins (nulls as 0) and its dwell from the path, departure
     * minus arrival when both are set. Example: first departure 600, entry 1 with mrt 120 and
     * additional margin 10, entry 2 with mrt 90 and a dwell of 30 give 600 + 130 + 90 + 30 = 850
     * at position 3. The first location has no arrival, and any exception during the sum, such as
     * a missing first departure, yields null.
     */
    Integer getArrival(List<SRTTrainStationData> updatedData) {

        if (position == 1) {
            return null;
        }

        try {
            int time = io.getTreni().getPercorso(idTreno).get(0).oraPartenza.intValue();
            for (int pos = 1; pos < position; pos++) {
                time +=
                        (updatedData.get(pos - 1).getRawMrt() == null ? 0 : updatedData.get(pos - 1).getRawMrt())
                        + (updatedData.get(pos - 1).getRawAdditionalMargin() == null ? 0 : updatedData.get(pos - 1).getRawAdditionalMargin())
                        + (updatedData.get(pos - 1).getRawSupplementaryMargin() == null ? 0 : updatedData.get(pos - 1).getRawSupplementaryMargin());
                time +=
                        io.getTreni().getPercorso(idTreno).get(pos - 1).oraPartenza != null && io.getTreni().getPercorso(idTreno).get(pos - 1).oraArrivo != null
                        ? io.getTreni().getPercorso(idTreno).get(pos - 1).oraPartenza - io.getTreni().getPercorso(idTreno).get(pos - 1).oraArrivo
                        : 0;
            }
            return time;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Like getArrival, but the loop also reaches this position, adding its own dwell and skipping
     * its own running time, so departure equals arrival plus dwell; the last entry of updatedData
     * has no departure.
     */
    Integer getDeparture(List<SRTTrainStationData> updatedData) {
        if (position == updatedData.size()) {
            return null;
        }

        try {
            int time = io.getTreni().getPercorso(idTreno).get(0).oraPartenza.intValue();
            for (int pos = 1; pos <= position; pos++) {
                if (pos != position) {
                    time +=
                            (updatedData.get(pos - 1).getRawMrt() == null ? 0 : updatedData.get(pos - 1).getRawMrt())
                            + (updatedData.get(pos - 1).getRawAdditionalMargin() == null ? 0 : updatedData.get(pos - 1).getRawAdditionalMargin())
                            + (updatedData.get(pos - 1).getRawSupplementaryMargin() == null ? 0 : updatedData.get(pos - 1).getRawSupplementaryMargin());
                }
                time +=
                        io.getTreni().getPercorso(idTreno).get(pos - 1).oraPartenza != null && io.getTreni().getPercorso(idTreno).get(pos - 1).oraArrivo != null
                        ? io.getTreni().getPercorso(idTreno).get(pos - 1).oraPartenza - io.getTreni().getPercorso(idTreno).get(pos - 1).oraArrivo
                        : 0;
            }
            return time;
        } catch (Exception e) {
            return null;
        }
    }

    TipoPassaggio getPassType() {
        return io.getTreni().getPercorso(idTreno).get(position - 1).tipoPassaggio;
    }

    public boolean isInterpolated() {
        return interpolated;
    }

    public void setInterpolated(boolean interpolated) {
        this.interpolated = interpolated;
    }

    public boolean isOriginalInterpolated() {
        return io.getTreni().getPercorso(idTreno).get(position - 1).orarioInterpolato;
    }

    public boolean isCustomized() {
        return customized;
    }

    public void setCustomized(boolean customized) {
        this.customized = customized;
    }

    void setAdditionalMargin(Integer additionalMargin) {
        this.additionalMargin = additionalMargin;
    }

    void setSupplementaryMargin(Integer supplementaryMargin) {
        this.supplementaryMargin = supplementaryMargin;
    }
    
    /**
     * Guava Objects.equal treats two nulls as equal, so an entry whose original and edited values
     * are both null counts as unchanged; a change of the interpolated flag alone also counts as a
     * change.
     */
    boolean hasChanges(List<SRTTrainStationData> allData) {

        return !Objects.equal(getOriginalAggregatedMrt(), getAggregatedMrt(allData))
                || !Objects.equal(getOriginalAdditionalMargin(), getAggregatedAdditionalMargin(allData))
                || !Objects.equal(getOriginalSupplementaryMargin(), getAggregatedSupplementaryMargin(allData))
                || isInterpolated() != isOriginalInterpolated();
    }
    
    /**
     * Any pass type other than TRANSITO counts as a stop.
     */
    boolean isStop() {
        return io.getTreni().getPercorso(idTreno).get(position - 1).tipoPassaggio != TipoPassaggio.TRANSITO;
    }
}
