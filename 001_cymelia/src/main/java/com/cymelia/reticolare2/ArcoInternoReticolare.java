/*
 * Draws a polyline inside a locality that joins the vertices of two external arcs, filled in the
 * colour of its family's category, and lets the user add intermediate vertices by dragging on it.
 * The constructor puts the vertex the locality maps to each external arc at the head and tail of
 * the list. Drag inserts new vertices between them, translation and rotation move the interior
 * ones, and svuotaVertici removes them; none of these touch the two ends. The stroked shape is
 * cached and rebuilt lazily in disegna, so any change to the vertices must clear it through
 * invalida or by setting it to null.
 */
package com.cymelia.reticolare2;

import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.fondamentali.grafica.Utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * Arco interno a una {@link LocalitaReticolare} che collega due {@link ArcoEsternoReticolare}
 * attraverso una lista di vertici.
 */
public class ArcoInternoReticolare extends OggettoGrafico {
    
    int idCategoria;
    int idCollezione;

    /**
     * Taken from the second external arc's passaggioPrec, while corsa, collection, category and
     * family come from the first.
     */
    int passaggio;
    Integer idFamiglia = null;
    final int corsa;

    /**
     * Cached stroked outline of the polyline; null means it must be rebuilt from vertici before
     * the next fill.
     */
    private Shape shape;
    protected LinkedList<VerticeArcoReticolare> vertici = new LinkedList<>();
    protected LayerReticolare layerReticolare;
    
    /**
     * Used in drag as the maximum distance, in arc coordinates, at which a pointer still hits a
     * segment.
     */
    private static final float SPESSORE_PREDEFINITO = 2.0f;
    private final Stroke stroke;
    
    protected LocalitaReticolare localitaReticolare;

    

    ArcoInternoReticolare(LocalitaReticolare lr, ArcoEsternoReticolare aer1, ArcoEsternoReticolare aer2) {
        super(aer1.layerReticolare); //mettiamo come layer quello dell'arco esterno iniziale
        layerReticolare=aer1.layerReticolare;
        localitaReticolare = lr;
        idFamiglia = aer1.idFamiglia;

        passaggio = aer2.passaggioPrec;
        corsa=aer1.corsa;
        idCollezione = aer1.idCollezione;
        idCategoria = aer1.idCategoria;

        // The stroke object is shared with the first external arc, so this arc has the same
        // thickness.
        stroke = aer1.stroke;
        
        // The head and tail come from the locality's map keyed by external arc; getVerticeSrc and
        // getVerticeDst cast them back to head vertices.
        vertici.addFirst(localitaReticolare.mapVerticiArchi.get(aer1));
        vertici.addLast(localitaReticolare.mapVerticiArchi.get(aer2));
        this.setIsRotabile(false);
    }

    @Override
    public void disegna(Graphics2D g2d, Defaults.TipoRappresentazione tipoRappresentazione) {
        Color c = g2d.getColor();

        // The shape is built on first draw or after invalida.
        if (shape == null) {
            aggiornaShape();
        }
        //recupero il colore in base alla classifica associata
        
        Integer idClassifica = layerReticolare.interfacciaOrario.getFamiglie().getCategoriaFamiglia(idFamiglia);
        Color c2;
        // A family with no category is drawn in red.
        if (idClassifica == null) {
            c2 = Color.red;
        }else{
            c2 = layerReticolare.interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idClassifica).getColore();
        }
        g2d.setColor(c2);
        // The graphics stroke and colour are saved and restored so that objects drawn afterwards
        // are unaffected.
        Stroke s = g2d.getStroke();
        g2d.setStroke(stroke);
        
        // fill rather than draw, because the shape is already the stroked outline of the line.
        g2d.fill(shape);
        
        g2d.setStroke(s);
        g2d.setColor(c);
    }

    /**
     * Questo oggetto ha una sola shape.
     * @return l'insieme contenente la shape dell'arco, o null se non è ancora stata calcolata
     */
    @Override
    public Collection<Shape> getShapeContenitrici() {
        // Null until the first disegna has built the shape, and again after every invalidation.
        if (shape == null)return null;
        
        Set<Shape> res = new HashSet<>();
        res.add(shape);
        return res;
    }

    /**
     * Ricalcola la shape a partire dalla lista dei vertici
     */
    private void aggiornaShape() {
        // With fewer than two vertices there is no segment, and shape is left as it was.
        if (vertici.size() < 2) {
            return;
        }
        GeneralPath gp = new GeneralPath();
        Iterator<VerticeArcoReticolare> it = vertici.iterator();
        VerticeArcoReticolare vPrec = null;
        while (it.hasNext()) {
            VerticeArcoReticolare v = it.next();
            if (vPrec == null) {
                gp.moveTo(v.getCoordinate().x, v.getCoordinate().y);
            } else {
                gp.lineTo(v.getCoordinate().x, v.getCoordinate().y);
            }
            vPrec = v;
        }
        // Turning the line into an area gives it the stroke's thickness for both filling and hit
        // testing.
        shape = stroke.createStrokedShape(gp);
    }

    @Override
    public void drag(Point pStart, Point pEnd) {
        Integer indice = null;

        // Layer transform followed by the object's own; its inverse maps panel pixels to arc
        // coordinates.
        AffineTransform at =new AffineTransform(this.layerReticolare.getTransform());
        at.concatenate(this.getTransform());
        
        Point2D.Double p=new Point2D.Double(pEnd.x, pEnd.y);
        // With a back buffer in use, the pointer is shifted by the panel width and height before
        // inverting.
        if(this.layerReticolare.isUsaBackBuffer()){
            p.x+=this.layerReticolare.pannelloGrafico.getWidth();
            p.y+=this.layerReticolare.pannelloGrafico.getHeight();
        }
        Point2D p3;
        //trasformo il puntatore con la trasformazione di questo layer ed anche con la sua
        try {
            // If the transform cannot be inverted the drag does nothing.
            p3 = at.inverseTransform(p, null);
        } catch (NoninvertibleTransformException ex) {
            return;
        }
        Point2D.Double pEndTrasformato = new Point2D.Double(p3.getX(), p3.getY());
        
        // i is the index of the segment from vertici[i] to vertici[i+1]; e.g. with vertices A, B,
        // C and the pointer near BC, i is 1 and indice becomes 2, giving A, B, new, C.
        int i=0;
        double minDistanza=Double.MAX_VALUE;
        
        
        if (!vertici.isEmpty()) {
            Iterator<VerticeArcoReticolare> itV = vertici.iterator();
            VerticeArcoReticolare v1 = itV.next();
            while (itV.hasNext()) {
                VerticeArcoReticolare v2 = itV.next();
                Point2D.Double p1=v1.getCoordinate();
                Point2D.Double p2=v2.getCoordinate();
                double d=Utils.getDistanzaPuntoDaLinea(pEndTrasformato, new Line2D.Double(p1.x, p1.y, p2.x, p2.y));
                // Only segments closer than the default thickness count; on equal distance the
                // earlier segment wins, since the comparison is strict.
                if(d<SPESSORE_PREDEFINITO && minDistanza>d){
                    indice=i+1; //il nuovo vertice va inserito subito dopo v1
                    minDistanza=d;
                }
                v1=v2;
                i++;
            }
        }
        if (indice != null) {
            /*
             * Necessaria la trasformazione della coordinata
             */
            VerticeArcoReticolare nuovoVertice = new VerticeArcoReticolare(this, new Point2D.Double(p3.getX(), p3.getY()));
            vertici.add(indice, nuovoVertice);

            //tolgo da questa collezione tutti gli oggetti che non sono ArcoEsternoReticolare
            Collection<OggettoGrafico> c = layerReticolare.pannelloGrafico.getSetOggettiDrag();
            Iterator<OggettoGrafico> it = c.iterator();
            while (it.hasNext()) {
                OggettoGrafico og = it.next();
                if (!(og instanceof ArcoEsternoReticolare)) {
                    it.remove();
                    layerReticolare.pannelloGrafico.getOggettiSelezionati().remove(og);
                }
            }
            c.remove(this);
            c.add(nuovoVertice);
            
            layerReticolare.addOggettoSelezionato(nuovoVertice);
            
            shape = null; //obbliga all'aggiornamento della shape
        }
    }

    /**
     * Un arco è da disegnare quando la classifica e la collezione a cui
     * appartiene sono tra quelle permesse dal layer.
     */
    boolean isDaDisegnare() {
        // Both the family's category and the collection must be allowed by the layer.
        return layerReticolare.classifichePermesse.contains(layerReticolare.interfacciaOrario.getFamiglie().getCategoriaFamiglia(idFamiglia)) && layerReticolare.collezioniPermesse.contains(idCollezione);
    }

    void invalida() {
        shape = null;
    }

    /**
     * Applies the same drag to every interior vertex, skipping those already selected; with two or
     * fewer vertices there is nothing to move.
     */
    void traslaVerticiInterni(Point pStart, Point pEnd){
        if(vertici.size()<=2)return;
        Iterator<VerticeArcoReticolare> it=vertici.iterator();
        it.next(); //il primo non lo tocco mai
        while(it.hasNext()){
            VerticeArcoReticolare v=it.next();
            if(!it.hasNext())break; //l'ultimo non lo tocco mai
            if(layerReticolare.getOggettiSelezionati().contains(v))continue;
            v.drag(pStart, pEnd);
        }
    }
    /**
     * Rotates the offsets of interior vertices by d minus angolo around the locality centre mapped
     * back into layer coordinates; e.g. angolo 0.1 and d 0.3 rotate by 0.2 radians.
     */
    void ruotaVerticiInterni(double angolo,double d) {
        // The centre is computed before the size check, so it is fetched even when there are no
        // interior vertices.
        Point2D.Double centro=layerReticolare.antitrasformaPunto(localitaReticolare.getCentroSuPanel());
        if(vertici.size()<=2)return;
        Iterator<VerticeArcoReticolare> it=vertici.iterator();
        it.next(); //il primo non lo tocco mai
        while(it.hasNext()){
            VerticeArcoReticolare v=it.next(); 
            if(!it.hasNext())break; //l'ultimo non lo tocco mai
            double pt[]={v.getOffsetX(),v.getOffsetY()};
            AffineTransform.getRotateInstance(d-angolo, centro.x, centro.y).transform(pt, 0, pt, 0, 1);
            double newX=pt[0];
            double newY=pt[1];
            v.setOffset(newX, newY);
        }
    }
    /**
     * Leaves only the head and tail vertices, then clears the cached shape so the next draw is a
     * single straight segment.
     */
    void svuotaVertici() {
        Iterator<VerticeArcoReticolare> it=vertici.iterator();
        it.next(); //il primo non lo tocco mai
        while(it.hasNext()){
            it.next(); 
            if(it.hasNext()==false)break; //l'ultimo non lo tocco mai
            it.remove();
        }
        invalida();
    }
    
    /**
     * Tests only the straight segments joining head and tail of each arc; interior vertices are
     * ignored.
     */
    boolean interseca(ArcoInternoReticolare air){
        return Utils.isIntersezioneSegmenti(vertici.getFirst().getCoordinate(), vertici.getLast().getCoordinate(), air.vertici.getFirst().getCoordinate(), air.vertici.getLast().getCoordinate());
    }
    VerticeDiTestaArcoReticolare getVerticeSrc(){
        return (VerticeDiTestaArcoReticolare)vertici.getFirst();
    }
    VerticeDiTestaArcoReticolare getVerticeDst(){
        return (VerticeDiTestaArcoReticolare)vertici.getLast();
    }
}
