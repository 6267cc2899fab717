/*
 * Adds an indeterminate flag on top of the check box's selected state; setSelected and any item
 * change drop the flag, and while it is set a bar is painted over the icon.
 */
package com.cymelia.fondamentali;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Check box with a third state, INDETERMINATE, for a "select all" box whose items are only partly
 * selected: it is drawn as selected with a bar across the box. setSelected leaves that state.
 */
public class TristateCheckBox extends JCheckBox {

    public enum State {
        SELECTED, NOT_SELECTED, INDETERMINATE
    }

    private boolean indeterminato = false;

    public TristateCheckBox(String text) {
        super(text);
    }

    public State getState() {
        if (indeterminato) {
            return State.INDETERMINATE;
        }
        return isSelected() ? State.SELECTED : State.NOT_SELECTED;
    }

    public void setState(State state) {
        // INDETERMINATE leaves the box selected underneath; the flag is set after
        // super.setSelected because the item event that call may fire clears it.
        super.setSelected(state != State.NOT_SELECTED);
        indeterminato = state == State.INDETERMINATE;
        repaint();
    }

    @Override
    public void setSelected(boolean b) {
        indeterminato = false;
        super.setSelected(b);
    }

    @Override
    protected void fireItemStateChanged(ItemEvent event) {
        // A click also passes here, so it ends the indeterminate state; as the box is selected
        // underneath, the click turns it to NOT_SELECTED.
        indeterminato = false;
        super.fireItemStateChanged(event);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (!indeterminato) {
            return;
        }
        Icon icona = getIcon() != null ? getIcon() : UIManager.getIcon("CheckBox.icon");
        if (icona == null) {
            return;
        }
        Insets i = getInsets();
        Rectangle vista = new Rectangle(i.left, i.top, getWidth() - i.left - i.right, getHeight() - i.top - i.bottom);
        Rectangle rIcona = new Rectangle();
        // Finds where the icon sits, using Swing's compound-label layout, so the bar lands on the
        // icon.
        SwingUtilities.layoutCompoundLabel(this, getFontMetrics(getFont()), getText(), icona, getVerticalAlignment(), getHorizontalAlignment(),
                getVerticalTextPosition(), getHorizontalTextPosition(), vista, rIcona, new Rectangle(), getIconTextGap());
        g.setColor(getBackground());
        // Blanks the box 2 pixels in, then draws a 2-pixel bar: a 13-pixel icon gets a 9 by 9 fill
        // and a 7-wide bar 5 pixels down.
        g.fillRect(rIcona.x + 2, rIcona.y + 2, rIcona.width - 4, rIcona.height - 4);
        g.setColor(getForeground());
        g.fillRect(rIcona.x + 3, rIcona.y + rIcona.height / 2 - 1, rIcona.width - 6, 2);
    }
}
