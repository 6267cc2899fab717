/*
 * Callback that a layer or tile source calls when its content changes.
 */
package com.cymelia.graforete.layers;

public interface LayerChangeListener {
    public void layerChanged();
}
