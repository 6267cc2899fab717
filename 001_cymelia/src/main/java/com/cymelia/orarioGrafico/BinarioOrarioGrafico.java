package com.cymelia.orarioGrafico;

import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.OggettoGrafico;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.Collection;

/**
 * Graphic object for a track, drawn on the layer of its location; it cannot draw itself or report
 * its shapes, both of which throw.
 */
public class BinarioOrarioGrafico extends OggettoGrafico {

    /**
     * Crea la reference grafica di un binario relativamente
     * all'orario grafico.
     * @param log reference alla rappresentazione della localita
     * sull'orario grafico.
     */
    public BinarioOrarioGrafico(LocalitaOrarioGrafico log) {
        super(log.getLayerGrafico());
    }
    
    @Override
    public void disegna(Graphics2D graphics, Defaults.TipoRappresentazione helper) {
        // Any caller that draws every object of the layer fails when it reaches one of these.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Collection<Shape> getShapeContenitrici() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
