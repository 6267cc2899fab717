/*
 * Label showing a train's description 30 units above the train's reference point. update rebuilds
 * the transform from that point and the layer scale, and disegna calls update before each draw.
 * Unless the panel is exporting, drawing uses the identity transform. The caller's transform is
 * restored afterwards.
 */
package com.cymelia.graforete2;

import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.EtichettaGrafica;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public class EtichettaTrenoInfrastruttura  extends EtichettaGrafica{
    
    
    public EtichettaTrenoInfrastruttura(TrenoInfrastruttura ti){
        super(ti.li, new Point2D.Double(), ti.descrizione);
        this.ti = ti;
        
        font = new Font("Arial", Font.BOLD, font.getSize());
        
        scaledFont = getScaledFont(font);
    }
    
    TrenoInfrastruttura ti;
    
    
    public void update(){
        // With no arc set, the previous transform is kept.
        if(ti.ai == null)
            return;

        AffineTransform at = new AffineTransform();
        at.translate(ti.pRef.x, ti.pRef.y);
        // label drawn above the train
        at.translate(0, -30);

        // The label scales with the layer unless label sizes are locked.
        if(!ti.ai.layerInfrastruttura.lockDimensioniEtichette)
            at.scale(ti.ai.layerInfrastruttura.getScalaX(), ti.ai.layerInfrastruttura.getScalaY());
        setTransform(at);
    }
    
    @Override
    public void disegna(Graphics2D g2d, Defaults.TipoRappresentazione t){
        AffineTransform at = g2d.getTransform();
        
        update();
        // During export, the current graphics transform is used instead of the identity.
        if(!ti.li.pannelloGrafico.isExporting())
            g2d.setTransform(new AffineTransform());
        
        super.disegna(g2d, t);
        g2d.setTransform(at);
    }
}
