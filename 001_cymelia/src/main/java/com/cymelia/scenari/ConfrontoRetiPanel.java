/*
 * Draws a pannable map comparing two network scenarios, with a background GeoLayer under a
 * ConfrontoScenariLayer that share one Mercator projection. The scale stays null until the first
 * paint, which fits it to the comparison layer's bounding box and centres every layer there.
 * Dragging then moves the shared centre. Releasing the mouse or resizing marks the layers for
 * update and repaints, and a layer change repaints unless a drag is running. Hovering asks the
 * comparison layer which locality or arc group lies under the pointer and shows its difference
 * comments from maps held by ConfrontoRetiGrafico. The export variant applies an affine transform
 * and reuses the normal painting.
 */
package com.cymelia.scenari;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.Exportable;
import com.cymelia.fondamentali.conversioneCoordinate.CoordTransform;
import com.cymelia.fondamentali.conversioneCoordinate.MercatorEllipticTransform;
import com.cymelia.graforete.EastNorthing;
import com.cymelia.graforete.layers.BoundingBox;
import com.cymelia.graforete.layers.GeoLayer;
import com.cymelia.graforete.layers.Layer;
import com.cymelia.graforete.layers.LayerChangeListener;
import com.cymelia.graforete.layers.confrontoScenariLayer.ConfrontoScenariLayer;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiTipoCodice;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JPanel;

public class ConfrontoRetiPanel extends JPanel implements LayerChangeListener, Exportable {
    ConfrontoScenariLayer confrontoScenariLayer;
	
    Object oggettoHover;
    GeoLayer geoLayer;

    
    /**
     * Map units per pixel; null until the first paint fits it to the data, and left unchanged by
     * resizing afterwards.
     */
    Double scala;
    LinkedList <Layer> layers;
    /**
     * Shared map centre; each drag step changes it in place and passes it to every layer.
     */
    EastNorthing puntoCentrale;
    CoordTransform coordTransform;
    /**
     * Last pointer position used by a drag step; non-null only between a press and the matching
     * release or exit.
     */
    Point posizioneDrag = null;
    Point posizioneInizialeBufferedImage = null;
    Point posizioneCorrenteBufferedImage = null;
    TrenoBase trenoBase;
    /**
     * Comment sets per locality id and per arc id, shared by reference with the
     * ConfrontoRetiGrafico, that feed the hover tooltips.
     */
    Map <Integer, TreeSet <String>> mapCommentiLocalita;
    Map <Integer, TreeSet <String>> mapCommentiDatiArco;
    
    ConfrontoRetiGrafico confrontoScenariGrafico;
    
    Map <Integer, Color> mapIdLocalitaColori;
    Map <Integer, Color> mapIdArcoColori;
    
    /**
     * Re-entry guard for fireLayerUpdate.
     */
    boolean layerUpdateFired = false;
    int idTipoCodice;
    /**
     * True while a drag is in progress; layerChanged skips repaints then.
     */
    boolean dragging = false;
    
    public ConfrontoRetiPanel() {
        initComponents();
    }

    public ConfrontoRetiPanel(TrenoBase tb, ConfrontoRetiGrafico csg) {
    	
    	this.trenoBase = tb;
    	this.mapCommentiLocalita = csg.mapCommentiLocalita;
    	this.mapCommentiDatiArco = csg.mapCommentiDatiArco;
    	
    	this.mapIdLocalitaColori = csg.mapIdLocalitaColori;
    	this.mapIdArcoColori = csg.mapIdArcoColori;
    	
    	this.confrontoScenariGrafico = csg;
    	
        initComponents();
        
        // List order is paint order: the geographic background first, the comparison layer on top.
        layers = new LinkedList <Layer> ();
        
        coordTransform = new MercatorEllipticTransform();

        geoLayer = new GeoLayer(this);
        // Both layers get the same transform so their coordinates line up.
        geoLayer.setProjection(coordTransform);
        geoLayer.setFastRender(true);
        layers.add(geoLayer);
        
        confrontoScenariLayer = new ConfrontoScenariLayer(tb, csg);
        confrontoScenariLayer.setProjection(coordTransform);
        confrontoScenariLayer.setFastRender(true);
        layers.add(confrontoScenariLayer);
        
        puntoCentrale = new EastNorthing();        
        // A null scale makes the next paint compute a fit-to-data view.
        scala =  null;

    }
    
    private void initComponents()
	{
        addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent evt) {
                formMouseDragged(evt);
            }
            public void mouseMoved(MouseEvent evt) {
                formMouseMoved(evt);
            }
        });
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                formMouseClicked(evt);
            }
            public void mouseExited(MouseEvent evt) {
                formMouseExited(evt);
            }
            public void mousePressed(MouseEvent evt) {
                formMousePressed(evt);
            }
            public void mouseReleased(MouseEvent evt) {
                formMouseReleased(evt);
            }
        });
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent evt) {
                formComponentResized(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGap(0, 300, Short.MAX_VALUE)
        );
    }

    
    private void formMouseDragged(MouseEvent evt)
    {
    	dragging = true;
    	
        posizioneCorrenteBufferedImage = evt.getPoint();

        if (posizioneDrag == null)
            return;

        if (scala == null) return;

        Point p = evt.getPoint();

        // Pixel offset since the last applied step; moving x pixels shifts the centre by x times
        // scala map units.
        int x = p.x - posizioneDrag.x;
        int y = p.y - posizioneDrag.y;

        if (x == 0 && y == 0)
            return;

        // Screen y grows downward while northing grows upward, hence the opposite signs: with
        // scala 50, a drag 10 px right and 4 px down moves the centre 500 west and 200 north, so
        // the map follows the pointer.
        puntoCentrale.setX(puntoCentrale.getX() - x * scala);
        puntoCentrale.setY(puntoCentrale.getY() + y * scala);

        // A centre outside the projection's valid range stops the drag step: the centre is put
        // back and posizioneDrag is left unchanged.
        if (!coordTransform.isValid(puntoCentrale)) {
            puntoCentrale.setX(puntoCentrale.getX() + x * scala);
            puntoCentrale.setY(puntoCentrale.getY() - y * scala);
            return;
        }

        Iterator <Layer> iL = layers.iterator();

        while (iL.hasNext())
        {
            Layer l = iL.next();
            
            l.impostaCentro(puntoCentrale);

        }

        // The reference point advances only after a step has been applied.
        posizioneDrag = p;

        repaint();
        
    }
    
    
    private void formMousePressed(MouseEvent evt)
    {

        // Starts a drag; formMouseDragged moves nothing until this has set posizioneDrag.
        posizioneDrag = evt.getPoint();
        posizioneInizialeBufferedImage = evt.getPoint();
        
    }

    private void formMouseReleased(MouseEvent evt)
    {
        dragging = false;
    	
        posizioneDrag = null;
        posizioneInizialeBufferedImage = null;
        posizioneCorrenteBufferedImage = null;
        
        // Layers are marked for update only at the end of a drag, not on every step.
        fireLayerUpdate();
        repaint();
  
    }

    private void formComponentResized(ComponentEvent evt)
    {
    	if (layers == null) return;
    	
        Iterator <Layer> iL = layers.iterator();
		
        while (iL.hasNext()) {
        	Layer l = iL.next();
        	// Only the layer dimensions follow the new size; scale and centre stay as they were.
        	if (l != null) l.setDimensioni(new Dimension(getWidth(), getHeight()));
        }
        
        fireLayerUpdate();
        repaint();
    }

    private void formMouseMoved(MouseEvent evt)
    {
    	// The comparison layer decides what lies under the pointer; null clears the tooltip.
    	oggettoHover = oggettoSelezionato(evt.getPoint());
    	
    	if (oggettoHover == null) setToolTipText(null);
    	
    	else {
    		
    		String label = "<html><b>";
    		
    		if (oggettoHover instanceof DatiLocalita) {
    			
    			DatiLocalita dl = (DatiLocalita) oggettoHover;
        		
    			// A locality with no map entry gets the no-difference text at once; one with an
    			// empty set leaves the label as empty markup, which the check at the end replaces
    			// with the same text.
    			if (mapCommentiLocalita.containsKey(dl.idLocalita)) {
    				
    				if (mapCommentiLocalita.get(dl.idLocalita).size() > 0) 
    				for (String str : mapCommentiLocalita.get(dl.idLocalita)) {
    					
    					label = label + str + "<br>";

    				}

    				// drop the trailing "<br>"
    				if (!"<html><b>".equals(label)) label = label.substring(0, label.length() - 4);
    				label = label + "</b></html>";
    				
    				System.out.println("label: " + label);
    				setToolTipText(label);
    			}
    			
    			else {
    				label = "<html><b>" + confrontoScenariGrafico.cs.testi.getString("ConfrontaScenari.nessunaDifferenza") + "</b></html>";
    				setToolTipText(label);
    			}
    			
        	}
    		
    		else if (oggettoHover instanceof GruppoArchi) {
    			
    			GruppoArchi ga = (GruppoArchi) oggettoHover;
    			
    			// Merges the comments of every arc in the group; the case-insensitive set sorts
    			// them and keeps one of any comments that differ only in case.
    			TreeSet <String> commenti = new TreeSet <String> (String.CASE_INSENSITIVE_ORDER);
    			
    			for (DatiArco da : ga.datiArco) {
    				
    				if (mapCommentiDatiArco.containsKey(da.idArco)) {
    	    			
    	    			if (mapCommentiDatiArco.get(da.idArco).size() > 0)
    	    			for (String str : mapCommentiDatiArco.get(da.idArco)) {

    	    				commenti.add(str);

    	    			}

    	    		}
    			}
    			
    	    			for (String str : commenti) {

    	    				label = label + str + "<br>";

    	    			}
    			
    			if (!"<html><b>".equals(label)) label = label.substring(0, label.length() - 4);
    			label = label + "</b></html>";
    			
    			setToolTipText(label);
    			
    		}
        	        	
        	
            // Reached when no comment was collected, for example a group whose arcs have no map
            // entries.
            if (label.equals("<html><b></b></html>")) {
            	label = "<html><b>" + confrontoScenariGrafico.cs.testi.getString("ConfrontaScenari.nessunaDifferenza") + "</b></html>";
            	setToolTipText(label);
            }
            
    	}
    	
        
    }
    
    private void formMouseExited(MouseEvent evt)
    {
        // Leaving the panel mid-drag ends the drag as a release would.
        if (posizioneDrag != null)
            formMouseReleased(evt);

    }
     
    private void formMouseClicked(MouseEvent evt)
    {
    	System.out.println("clicked at " + evt.getPoint());
    }
    
    /**
     * Stores the code type and passes it on to every layer.
     */
    void setTipoCodice(int idTipoCodice) {
    	this.idTipoCodice = idTipoCodice;
    	for(Layer l : layers) l.setTipoCodice(idTipoCodice);
    }
    
    int getTipoCodice() {
    	return this.idTipoCodice;
    }
    
    public void addTipiCodice(DatiTipoCodice dtc) {
    	
    	for(Layer l : layers) l.addTipiCodice(dtc);
    	
    }
     
    void closeLayers() {
    	for (Layer l : layers) {
    		l.chiudiLayer();
    	}
    }
    
    void fireLayerUpdate() {

    	// A call made while the layer loop below is still running returns at once.
    	if (layerUpdateFired) return;
    	
        layerUpdateFired = true;

        int width = this.getWidth();
        int height = this.getHeight();

        // Skips an unsized panel; the flag is reset so a later call can proceed.
        if (width <=0 || height <= 0) {
        	layerUpdateFired = false;
        	return;
        }
        
        for (Layer l : layers)
        {
            l.marcaUpdateNecessario();
        }

        
        layerUpdateFired = false;
        
        
    }
       
    Object oggettoSelezionato(Point p) {
    	return confrontoScenariLayer.oggettoSelezionato(p);
    	
    }
    
    
    /**
     * Paints at an explicit size so the same code can draw into another target; the layers take
     * this width and height as their dimensions on every call.
     */
    void paintComponent(Graphics2D g2d, int width, int height) {
    	
    	
    	super.paintComponent(g2d);
    	
    	g2d.setColor(Color.WHITE);
    	
    	g2d.fillRect(0, 0, width, height);
		
    	    	
		// A NaN scale is recomputed the same way as an unset one.
		if (scala == null || Double.isNaN(scala)) {
		    		
	   		if (confrontoScenariLayer == null) return;

	   		Iterator<Layer> iL = layers.iterator();
	   		
	   		BoundingBox bb = confrontoScenariLayer.getBoundingBox();
	   		
			puntoCentrale = bb.posizioneCentrale();
			// Taking the larger of the two units-per-pixel ratios makes the whole box fit: a box
			// 10000 tall and 20000 wide in a 400x300 panel gives 33.3 and 50, so scala is 50 and
			// the box fills the width and 200 of the 300 pixels in height.
			double scala1 = (bb.north - bb.south) / (double) height;
			double scala2 = (bb.east - bb.west) / (double) width;
			this.scala = Math.max(scala1, scala2);
			
			while (iL.hasNext()) {
				
				Layer l = iL.next();
				
	        	if (l != null) {
	            	l.setScale(scala);
					l.impostaCentro(puntoCentrale);
					
				}
	        }
		}

    	g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    	
    	
        if (layers == null) return;
        	
        Iterator <Layer> iL = layers.iterator();
		
        while (iL.hasNext()) {
        	Layer l = iL.next();
        	if (l != null) {
            	l.setDimensioni(new Dimension(width, height));
            	l.paintLayer(g2d, false);
        	}
        }
        
        
        
        // The legend is drawn only when painting at the panel's own size.
        if (confrontoScenariLayer != null && width == getWidth() && height == getHeight()) {
        	confrontoScenariLayer.paintLegenda(g2d);
        	
        }
        
		
		
      	
    }
    
	public void setFastRender(boolean fastRender)
    {
		
		Iterator <Layer> iL = layers.iterator();
		
		while (iL.hasNext()) {
			
        	Layer l = iL.next();
        	
        	if (l != null) {
        		
            	l.setFastRender(fastRender);

        	}
				
		}
		
        
    }
    
    public void paintComponent(Graphics g) {
        // Skips painting while the panel has no area, which also keeps the scale fit from dividing
        // by zero.
        if (this.getWidth() > 0 && this.getHeight() > 0)
        	paintComponent((Graphics2D) g, this.getWidth(), this.getHeight());
   }
    
    public void layerChanged() {
    	
    	// Repaints on layer changes except during a drag, which repaints on each step itself.
    	if (!dragging) repaint();
    	
    }
    
    /**
     * This and the three switches below pass visibility choices straight to the comparison layer.
     */
    void setMostraElementiUguali(boolean mostra) {
    	confrontoScenariLayer.setMostraElementiUguali(mostra);
    }
    
    void setMostraElementiDiversi(boolean mostra) {
    	confrontoScenariLayer.setMostraElementiDiversi(mostra);
    }
    
    void setMostraElementiScenarioConfrontato(boolean mostra) {
    	confrontoScenariLayer.setMostraElementiScenarioConfrontato(mostra);
    }
    
    void setMostraElementiScenarioCorrente(boolean mostra) {
    	confrontoScenariLayer.setMostraElementiScenarioCorrente(mostra);
    }

	@Override
	public void paintComponent(Graphics g, AffineTransform at, Dimension d) {
		// The requested transform scales the panel's own view up to the export size d.
		if (at != null)
			((Graphics2D) g).transform(at);
		paintComponent(g);
		
	}
    
}
