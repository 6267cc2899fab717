package com.cyrilia.microaggr.tdsViewSnapshot;

import java.util.List;

/**
 * A clash between train movements on one TDS section, and the time window it covers.
 */
public interface Conflict {
    /**
     * @return tds conflicted
     */
    public String getTdsId();
    /**
     * @return trains involved in the conflict
     */
    public List<String> getTrainIds();
    /**
     * @return start time of conflict
     */
    public int getStartTime();
    /**
     * @return end time of conflict
     */
    public int getEndTime();
}
