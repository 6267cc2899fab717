/*
 * No-argument callback: a listener learns only that a change happened, not what changed.
 */
package com.cymelia.fondamentali.tree;

public interface CheckBoxTreeChangeListener {

  public void checkBoxTreeChangedEvent();
}
