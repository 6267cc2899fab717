package com.cymelia.fondamentali;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * This class provides an adjustment listener that can be used to adjust the
 * scroll bar of a vertical scroll pane to its top or bottom on the next
 * adjustment event. After the scroll bar position is adjusted the state is
 * resetted.
 */
public class VerticalScrollAdjustmentListener implements AdjustmentListener {

    /**
     * This enum indicates the type of adjustment to be performed on scroll bar:<ul>
     * <li>TOP: means the scroll bar is moved to its minimum value</li>
     * <li>BOTTOM: means the scroll bar is moved to its maximum value</li>
     * <li>NO_ADJUST: means no adjustment is performed</li>
     * </ul>
     *  */
    public static enum State {TOP, BOTTOM, NO_ADJUST};
    
    /**
     * current state of the scroll bar.
     */
    private State state = State.NO_ADJUST;
    
    /**
     * sets the state of the adjustment listener.
     * @param s new state of the scroll bar adjustment.
     */
    public void setState(State s) {
        state = s;
    }
    
    @Override
    public void adjustmentValueChanged(AdjustmentEvent e) {
        // Acts on the first event after setState; the state is then reset so later user scrolling
        // is left alone.
        switch (state) {
            case TOP:
                e.getAdjustable().setValue(e.getAdjustable().getMinimum());
                break;
            case BOTTOM:
                // Setting the maximum is clamped by the scroll bar to maximum minus visible
                // extent, which shows the bottom.
                e.getAdjustable().setValue(e.getAdjustable().getMaximum());
                break;
        }
        state = State.NO_ADJUST;
    }
    
}
