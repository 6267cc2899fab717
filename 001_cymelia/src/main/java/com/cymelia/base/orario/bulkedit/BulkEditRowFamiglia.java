/*
 * Models one row of the family bulk-edit table for a single route position. Each editable column
 * holds an optional user edit plus a summary of what the families passed in already have there.
 * The columns are stop type, stop times and allowances, running time and margins, and set and
 * maximum speeds in both directions. updateExistingData folds the per-family point views into
 * range accumulators and hands the summaries to the values. The string setters parse edits, except
 * on arrival rows, where they do nothing. hasEdits tells whether any column was edited, and rows
 * order by position.
 */
package com.cymelia.base.orario.bulkedit;

import java.util.Collection;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

public class BulkEditRowFamiglia implements Comparable<BulkEditRowFamiglia>
{

    /**
     * Position of this row along the route; it is the only key compareTo uses.
     */
    private final int posizione;
    /**
     * Ids of the families whose time at this position is interpolated, rebuilt on each data
     * update.
     */
    private final Set<Integer> interpolatedGroups;
    private final BulkEditStopTypeValue stopType;
    /**
     * Each value below pairs a possible user edit with the range of existing values for one
     * column, fed by the matching getter of BulkDatiFamigliaPercorsoLocalita.
     */
    private final BulkEditIntValue stopTime;
    private final BulkEditIntValue minST;
    private final BulkEditIntValue recST;
    private final BulkEditIntValue suppST;
    private final BulkEditIntValue rt;
    private final BulkEditIntValue mrt;
    private final BulkEditIntValue rm;
    private final BulkEditIntValue sm;
    private final BulkEditIntValue pm;
    private final BulkEditIntValue velocitaImpostazione;
    private final BulkEditIntValue velocitaImpostazioneInversa;
    private final BulkEditIntValue velocitaMassima;
    private final BulkEditIntValue velocitaMassimaInversa;
    /**
     * Arrival rows are read-only, and every setter below does nothing when this is true.
     */
    private final boolean isArrival;

    /**
     * All values start unchanged, and testi goes only to the stop type value; updateExistingData
     * then fills in the existing ranges from dfplColl.
     */
    BulkEditRowFamiglia(ResourceBundle testi, int posizione, Collection<BulkDatiFamigliaPercorsoLocalita> dfplColl, boolean isArrival)
    {
        this.posizione = posizione;
        interpolatedGroups = new HashSet<>();

        stopType = new BulkEditStopTypeValue(testi);
        stopTime = new BulkEditIntValue();
        minST = new BulkEditIntValue();
        recST = new BulkEditIntValue();
        suppST = new BulkEditIntValue();
        rt = new BulkEditIntValue();
        mrt = new BulkEditIntValue();
        rm = new BulkEditIntValue();
        sm = new BulkEditIntValue();
        pm = new BulkEditIntValue();
        velocitaImpostazione = new BulkEditIntValue();
        velocitaImpostazioneInversa = new BulkEditIntValue();
        velocitaMassima = new BulkEditIntValue();
        velocitaMassimaInversa = new BulkEditIntValue();

        this.isArrival = isArrival;

        // The method is final, so no subclass override can be reached from this constructor call
        // before the subclass is initialised.
        updateExistingData(dfplColl);
    }

    final void updateExistingData(Collection<BulkDatiFamigliaPercorsoLocalita> dfplColl)
    {
        // A null collection leaves the current ranges and interpolated groups as they were.
        if (dfplColl == null)
            return;

        // Cleared before the loop so that families no longer interpolated drop out.
        interpolatedGroups.clear();

        // Fresh accumulators on each call mean the ranges reflect only the collection passed now,
        // not earlier ones.
        ExistingStopTypeTrainDataRange stopTypeRange = new ExistingStopTypeTrainDataRange();
        ExistingIntegerTrainDataRange stopTimeRange = new ExistingIntegerTrainDataRange();
        ExistingIntegerTrainDataRange minSTRange = new ExistingIntegerTrainDataRange();
        ExistingIntegerTrainDataRange recSTRange = new ExistingIntegerTrainDataRange();
        ExistingIntegerTrainDataRange suppSTRange = new ExistingIntegerTrainDataRange();
        ExistingIntegerTrainDataRange rtRange = new ExistingIntegerTrainDataRange();
        ExistingIntegerTrainDataRange mrtRange = new ExistingIntegerTrainDataRange();
        ExistingIntegerTrainDataRange rmRange = new ExistingIntegerTrainDataRange();
        ExistingIntegerTrainDataRange smRange = new ExistingIntegerTrainDataRange();
        ExistingIntegerTrainDataRange pmRange = new ExistingIntegerTrainDataRange();
        ExistingIntegerTrainDataRange velocitaImpostazioneRange = new ExistingIntegerTrainDataRange();
        ExistingIntegerTrainDataRange velocitaImpostazioneInversaRange = new ExistingIntegerTrainDataRange();
        ExistingIntegerTrainDataRange velocitaMassimaRange = new ExistingIntegerTrainDataRange();
        ExistingIntegerTrainDataRange velocitaMassimaInversaRange = new ExistingIntegerTrainDataRange();

        for (BulkDatiFamigliaPercorsoLocalita b : dfplColl)
        {
            // A family counts once even if several of its items are interpolated, since this is a
            // set.
            if (b.isInterpolated())
                interpolatedGroups.add(b.getIDFamiglia());

            // Nulls are passed on too, so the accumulators also see items that lack a value.
            stopTypeRange.addStopType(b.getTipoPassaggio());
            stopTimeRange.addValue(b.getStopTime());
            minSTRange.addValue(b.getMinStopTime());
            recSTRange.addValue(b.getRecStopTime());
            suppSTRange.addValue(b.getSuppStopTime());
            rtRange.addValue(b.getRunningTime());
            mrtRange.addValue(b.getMinRunningTime());
            rmRange.addValue(b.getRunningMargin());
            smRange.addValue(b.getSupplementaryMargin());
            pmRange.addValue(b.getPerformanceMargin());
            velocitaImpostazioneRange.addValue(b.getVelocitaImpostazione());
            velocitaImpostazioneInversaRange.addValue(b.getVelocitaImpostazioneInversa());
            velocitaMassimaRange.addValue(b.getVelocitaMassima());
            velocitaMassimaInversaRange.addValue(b.getVelocitaMassimaInversa());
        }

        // Ranges reach the values only after every item has been seen; integer values keep any
        // edit already made, because their setExistingData replaces only the existing-data
        // summary.
        stopType.setExistingData(stopTypeRange);
        stopTime.setExistingData(stopTimeRange);
        minST.setExistingData(minSTRange);
        recST.setExistingData(recSTRange);
        suppST.setExistingData(suppSTRange);
        rt.setExistingData(rtRange);
        mrt.setExistingData(mrtRange);
        rm.setExistingData(rmRange);
        sm.setExistingData(smRange);
        pm.setExistingData(pmRange);
        velocitaImpostazione.setExistingData(velocitaImpostazioneRange);
        velocitaImpostazioneInversa.setExistingData(velocitaImpostazioneInversaRange);
        velocitaMassima.setExistingData(velocitaMassimaRange);
        velocitaMassimaInversa.setExistingData(velocitaMassimaInversaRange);
    }

    /**
     * Returns the live set, which the next updateExistingData clears and refills.
     */
    Collection<? extends Integer> getInterpolatedGroups()
    {
        return interpolatedGroups;
    }

    BulkEditStopTypeValue getStopType()
    {
        return stopType;
    }

    /**
     * val is handed to the stop type value's setValue, and on arrival rows the call is silently
     * ignored.
     */
    void setStopType(BulkEditStopTypeValue val) throws IllegalArgumentException
    {
        if (!isArrival)
            stopType.setValue(val);
    }

    int getPosizione()
    {
        return posizione;
    }

    /**
     * Like the other string setters: x resets to unchanged, blank sets empty, digits set a number
     * and other text throws; arrival rows ignore the call and never throw.
     */
    void setStopTime(String str) throws IllegalArgumentException
    {
        if (!isArrival)
            stopTime.setStringValue(str);
    }

    BulkEditIntValue getStopTime()
    {
        return stopTime;
    }

    void setMinST(String str) throws IllegalArgumentException
    {
        if (!isArrival)
            minST.setStringValue(str);
    }

    BulkEditIntValue getMinST()
    {
        return minST;
    }

    void setRecST(String str) throws IllegalArgumentException
    {
        if (!isArrival)
            recST.setStringValue(str);
    }

    BulkEditIntValue getRecST()
    {
        return recST;
    }

    void setSuppST(String str) throws IllegalArgumentException
    {
        if (!isArrival)
            suppST.setStringValue(str);
    }

    BulkEditIntValue getSuppST()
    {
        return suppST;
    }

    void setRT(String str) throws IllegalArgumentException
    {
        if (!isArrival)
            rt.setStringValue(str);
    }

    BulkEditIntValue getRT()
    {
        return rt;
    }

    void setMRT(String str) throws IllegalArgumentException
    {
        if (!isArrival)
            mrt.setStringValue(str);
    }

    BulkEditIntValue getMRT()
    {
        return mrt;
    }

    void setRM(String str) throws IllegalArgumentException
    {
        if (!isArrival)
            rm.setStringValue(str);
    }

    BulkEditIntValue getRM()
    {
        return rm;
    }

    void setSM(String str) throws IllegalArgumentException
    {
        if (!isArrival)
            sm.setStringValue(str);
    }

    BulkEditIntValue getSM()
    {
        return sm;
    }

    void setPM(String str) throws IllegalArgumentException
    {
        if (!isArrival)
            pm.setStringValue(str);
    }

    BulkEditIntValue getPM()
    {
        return pm;
    }

    void setVelocitaImpostazione(String str) throws IllegalArgumentException
    {
        if (!isArrival)
            velocitaImpostazione.setStringValue(str);
    }

    BulkEditIntValue getVelocitaImpostazione()
    {
        return velocitaImpostazione;
    }

    void setVelocitaImpostazioneInversa(String str) throws IllegalArgumentException
    {
        if (!isArrival)
            velocitaImpostazioneInversa.setStringValue(str);
    }

    BulkEditIntValue getVelocitaImpostazioneInversa()
    {
        return velocitaImpostazioneInversa;
    }

    void setVelocitaMassima(String str) throws IllegalArgumentException
    {
        if (!isArrival)
            velocitaMassima.setStringValue(str);
    }

    BulkEditIntValue getVelocitaMassima()
    {
        return velocitaMassima;
    }

    void setVelocitaMassimaInversa(String str) throws IllegalArgumentException
    {
        if (!isArrival)
            velocitaMassimaInversa.setStringValue(str);
    }

    BulkEditIntValue getVelocitaMassimaInversa()
    {
        return velocitaMassimaInversa;
    }

    /**
     * True if at least one of the fourteen columns holds an edit; the stop type uses its own
     * isUnchanged.
     */
    boolean hasEdits()
    {
        return !stopType.isUnchanged() || !stopTime.isUnchanged() || !minST.isUnchanged() || !recST.isUnchanged() || !suppST.isUnchanged() || !rt.isUnchanged() || !mrt.isUnchanged() || !rm.isUnchanged() || !sm.isUnchanged() || !pm.isUnchanged() || !velocitaImpostazione.isUnchanged() || !velocitaImpostazioneInversa.isUnchanged() || !velocitaMassima.isUnchanged() || !velocitaMassimaInversa.isUnchanged();
    }

    @Override
    public int compareTo(BulkEditRowFamiglia o)
    {
        // Ascending by position, e.g. rows at 3 and 7 give -4, so the row at 3 sorts first.
        return posizione - o.posizione;
    }

}
