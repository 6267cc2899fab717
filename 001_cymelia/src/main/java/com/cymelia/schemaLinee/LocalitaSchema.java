/*
 * Draws a railway locality (station or junction) in the line schema panel as a rotatable
 * rectangle, with short stubs for its arcs that are not yet in the schema, a name label and an
 * optional extra label. When built with inizializza true, setup registers the locality in the
 * panel's locality-to-arc map, renumbers arc positions on each side, sizes the rectangle from the
 * position range, gives each position and side a connection height, and creates the label. The
 * rectangle lives in local units at (0,0); it is drawn at `coordinate` and rotated about its own
 * centre by angolo, and the connection-point methods apply the same transform. Moving or rotating
 * pushes new endpoints into the first or last vertex of each inserted ArcoSchema that starts or
 * ends here. Drawing takes two passes: disegna1 draws the body and disegna2 draws the parts that
 * go above trains.
 */
package com.cymelia.schemaLinee;

import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiArco;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Sorting follows the main label text. compareTo returns 1 whenever the comparison throws, for
 * example when the other object is not a LocalitaSchema or a label is null.
 */
public class LocalitaSchema  implements ElementoMesoRotabile, Comparable{
    public DatiLocalita dl;
    public static Font FONT_PREDEFINITO = new Font("Arial", Font.PLAIN, 18);
    private Stroke STROKE_BORDO = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);
    private Stroke STROKE_ARCO_APERTO = new BasicStroke(8, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);
    protected com.cymelia.schemaLinee.PanelSchemaLinee prm;
    /**
     * It is null until inizializza runs, and intersecaRettangolo and contienePunto return false
     * while it is null. Its width is the shared larghezzaLocalita and its height comes from
     * getAltezzaInMetri.
     */
    private Rectangle2D rettangoloContenitore=null; //Coordinate in metri, relative a coordinate
    private EtichettaSchema etichetta = null; //Il riferimento è' solo qui perchè devo toccarla in trasla
    private Point2D.Double coordinate; //coordinate esterne al rettangoloContenitore
    private Double altezzaLocalita = null; //altezza relativa a stazioni e bivi (se ho più di un binario, se significa)
    private static double  larghezzaLocalita = 40; //larghezza relativa a stazioni e bivi
    /**
     * Each connection y is posizione*40+20, which centres it in its 40-unit band: position 0 gives
     * 20 and position 2 gives 100. Entries exist only for STA and JUN localities.
     */
    private TreeMap<Integer, Map<DatiArcoLocalita.LatoStazione, Double>> mapPosizioneCollegamento =
    	new TreeMap<Integer, Map<DatiArcoLocalita.LatoStazione, Double>>(); //posizione, lato, yCollegamento
    private static double METRI_INTERDISTANZA_ARCHI = 40;
    private static double DISTANZA_NOME_LOCALITA_DA_LOCALITA = 20;
    private static double LUNGHEZZA_ARCO_APERTO = 20;
    
    private static Color COLORE_SFONDO_RETTANGOLO = new Color(250,250,250);
    private static Color COLORE_BORDO_RETTANGOLO = new Color(40,40,40);
    private Color coloreLocalita=null;
  
	private static Color COLORE_SFONDO_RETTANGOLO_LOCALITA_SHIFT = new Color(220,220,220,180);
    private static Color COLORE_BORDO_RETTANGOLO_LOCALITA_SHIFT = new Color(80,80,80);
    private static Color COLORE_SFONDO_RETTANGOLO_LOCALITA_SHIFT_SELEZIONATA = new Color(150,150,255,100);
    private static Color COLORE_BORDO_RETTANGOLO_LOCALITA_SHIFT_SELEZIONATA = new Color(150,150,255);
    private static Color COLORE_SFONDO_RETTANGOLO_LOCALITA_SHIFT_ETICHETTA_SELEZIONATA = new Color(150,150,180,50);
    private static Color COLORE_BORDO_RETTANGOLO_LOCALITA_SHIFT_ETICHETTA_SELEZIONATA = new Color(150,150,180);
    private static Color COLORE_BORDO_RETTANGOLO_DESCRIZIONE_KM_POINT=new Color(240,240,240,200);
    /**
     * Holds the border outline plus the open-arc stubs, with the interior removed. A null value
     * makes disegna1 rebuild it through aggiornaShape.
     */
    private Shape shape = null;
    
    private Set<Integer> setTreni = new HashSet<Integer>();
    
    protected boolean disegnaLocalitaAttraversataDaTreno = false;
    
    /**
     * Both are filled by aggiustaDatiArcoLocalita after each side has been compacted, so they span
     * both sides.
     */
    private int posizioneMin; //indice, minimo tra i lati, delle posizioni dei collegamenti
    private int posizioneMax; //indice, massimo tra i lati, delle posizioni dei collegamenti
    
    private Font fontEtichettaAggiuntiva = new Font("Arial", Font.PLAIN, 12);
    private Shape shapeEtichettaAggiuntiva=null;
    private String etichettaAggiuntiva = null;
    
    private static double GAP_RETTANGOLO_ETICHETTA_AGGIUNTIVA = 5.0;
    
   
        
    /**
     * Expects g2d to be already translated and rotated into the local frame. The background fills
     * the inside, then the shape is filled in the custom colour or the default dark border colour,
     * and the caller's colour is restored.
     */
    private void disegnaRettangolo(Graphics2D g2d)
    {
    Color c = g2d.getColor();
    g2d.setColor(COLORE_SFONDO_RETTANGOLO);
    g2d.fill(rettangoloContenitore);
    g2d.setColor(coloreLocalita==null?COLORE_BORDO_RETTANGOLO:coloreLocalita);
    g2d.fill(shape);
    g2d.setColor(c);
    }
    
    protected void setColore(Color c)
    {
    coloreLocalita=c;
    }

    /**
     * Overlay priority: a selected locality uses blue, otherwise a selected label uses grey-blue,
     * otherwise plain translucent grey is used for the shift and hover states.
     */
    private void disegnaRettangoloLocalita(Graphics2D g2d)
    {
    Color c = g2d.getColor();
    boolean selezionato = prm.isSelezionato(this);
    boolean etichettaSelezionata = prm.isSelezionato(etichetta);
    
    if (selezionato)
            g2d.setColor(COLORE_SFONDO_RETTANGOLO_LOCALITA_SHIFT_SELEZIONATA);
    else
            g2d.setColor(etichettaSelezionata?COLORE_SFONDO_RETTANGOLO_LOCALITA_SHIFT_ETICHETTA_SELEZIONATA:COLORE_SFONDO_RETTANGOLO_LOCALITA_SHIFT);
    g2d.fill(rettangoloContenitore);

    if (selezionato)
            g2d.setColor(COLORE_BORDO_RETTANGOLO_LOCALITA_SHIFT_SELEZIONATA);
    else
            g2d.setColor(etichettaSelezionata?COLORE_BORDO_RETTANGOLO_LOCALITA_SHIFT_ETICHETTA_SELEZIONATA:COLORE_BORDO_RETTANGOLO_LOCALITA_SHIFT);
    g2d.fill(shape);

    g2d.setColor(c);
    }

    /**
     * Paints a translucent red fill and outline over the rectangle to mark a locality crossed by a
     * train.
     */
    private void disegnaRettangoloLocalitaAttraversataDaTreno(Graphics2D g2d)
    {
    Color c = g2d.getColor();
    g2d.setColor(new Color(255,0,0,100).brighter().brighter().brighter());
    g2d.fill(rettangoloContenitore);
    g2d.setColor(new Color(255,0,0,100));
    g2d.draw(rettangoloContenitore);
    g2d.setColor(c);
    }

   void rimuoviTreno(int idTreno) {
	setTreni.remove(idTreno);
    }

    
    
    /**
     * Rotation is about this same centre, so the angle does not change the result: it is simply
     * the offset plus the local centre.
     */
    @Override
    public Point2D.Double getCentro() {
        return new Point2D.Double(coordinate.x + rettangoloContenitore.getCenterX(), coordinate.y + rettangoloContenitore.getCenterY());
    }

    @Override
    public double getAngolo() {
        return angolo;
    }
    @Override
    public void setAngolo(double angolo) {
        this.angolo = angolo;
        aggiornaArchiCollegati();
    }
    
    /**
     * Scans every inserted arc. An arc leaving here gets its first vertex reset and an arc
     * arriving here gets its last vertex reset, so an arc with both ends here is updated twice.
     * Absolute connection points are used, so rotation is taken into account, unlike trasla, which
     * only adds a delta.
     */
    protected void aggiornaArchiCollegati()
    {
	for(ArcoSchema am:prm.mapArchiMesoInseriti.values())//TODO: indicizzare
	{
            if (am.arcoPartenza.idLocalitaProvenienza==dl.idLocalita)
            {
                am.vertici.getFirst().coordinate=getCoordinateCollegamento(am.arcoPartenza.idArco);
                am.aggiorna();
            }
            if (am.arcoArrivo.idLocalitaDestinazione==dl.idLocalita)
            {
                am.vertici.getLast().coordinate=getCoordinateCollegamento(am.arcoArrivo.idArco);
                am.aggiorna();
            }
	}
    }
    
    public EtichettaSchema getEtichetta()
    {
        return etichetta;
    }

        
    /**
     * Shifts the locality and its label back by half the rectangle so the construction point ends
     * up near the centre, then snaps both. Example: a 40x80 rectangle shifts everything by
     * (-20,-40). It needs inizializza to have run, because it reads rettangoloContenitore and
     * etichetta.
     */
    void traslaIniziale()
    {
    coordinate.x -= rettangoloContenitore.getWidth()/2;
    coordinate.y -= rettangoloContenitore.getHeight()/2;
    etichetta.coordinate.x -= rettangoloContenitore.getWidth()/2;
    etichetta.coordinate.y -= rettangoloContenitore.getHeight()/2; 
    coordinate = prm.snap(coordinate);
    etichetta.coordinate = prm.snap(etichetta.coordinate);

    }
    
    
    boolean etichettaContienePunto(Point2D.Double p)
    {
    return etichetta.contienePunto(p);
    }
    
    /**
     * Only stations give a nonzero value: side S returns distanzaPSSx and the other side returns
     * distanzaPSDx. idArco must be present in the panel's map for this locality, or the lookup of
     * lato fails.
     */
    int getDistanzaDaAsseStazione(int idArco) //in MT (solo per le stazioni) LATO SX E DX
    {
	DatiArcoLocalita.LatoStazione lato=prm.mapLocalitaArchiLocalita.get(dl.idLocalita).get(idArco).lato;
	if (tipo==Tipo.STA)
		return lato==DatiArcoLocalita.LatoStazione.S?dl.distanzaPSSx:dl.distanzaPSDx;
	else
		return 0;
    }
    
    /**
     * The transform applies its steps in reverse order: the local point is first moved by
     * `coordinate` into panel space, then rotated by angolo around the absolute centre.
     */
    private Point2D.Double trasformaInPuntoAssoluto(Point2D.Double c)//Relativo alla stazione
    {
        AffineTransform at = new AffineTransform();
        at.rotate(angolo, coordinate.x + rettangoloContenitore.getCenterX(), coordinate.y + rettangoloContenitore.getCenterY());
        at.translate(coordinate.x,coordinate.y);

        Point2D p = at.transform(c, null);
        return new Point2D.Double(p.getX(),p.getY());
    }
    
    /**
     * The outline is the 2-unit stroke of the rectangle. Stubs are added for the arc slots of this
     * locality that no inserted arc occupies.
     */
    protected void aggiornaShape()
    {
	Area a = new Area(STROKE_BORDO.createStrokedShape(rettangoloContenitore));
	Set<Integer> archiInUso = new HashSet<Integer>();
	
	//archi in uso: quelli già inseriti nello schema
	for(int idArco:prm.mapArchiMesoInseriti.keySet())
		archiInUso.add(idArco);
	
	HashMap<Integer, DatiArcoLocalita> m = new HashMap<Integer, DatiArcoLocalita>(prm.mapLocalitaArchiLocalita.get(dl.idLocalita));
	Set<String> archiApertiDaNonDisegnare=new HashSet<String>();
	
	// Slots are keyed by side plus position, so when an outbound arc and a return arc share a slot
	// and one of them is inserted, neither gets a stub.
	for(int idArco:prm.mapArchiMesoInseriti.keySet())
	{
		if(m.containsKey(idArco))
		{
			DatiArcoLocalita dal=m.get(idArco);
			String s=""+dal.lato+dal.posizione;
			archiApertiDaNonDisegnare.add(s);
		}
	}
	
	for(DatiArcoLocalita dal: prm.mapLocalitaArchiLocalita.get(dl.idLocalita).values())
	{
            {
		String s=""+dal.lato+dal.posizione;
		if (archiApertiDaNonDisegnare.contains(s))
			continue;
            }
            //Se finisco qui, l'arco non è in uso, allora lo disegno:
            double x1 = dal.lato==DatiArcoLocalita.LatoStazione.S?-LUNGHEZZA_ARCO_APERTO:getLarghezza();
            double x2 = dal.lato==DatiArcoLocalita.LatoStazione.S?0:getLarghezza()+LUNGHEZZA_ARCO_APERTO;
            double y1 = mapPosizioneCollegamento.get(dal.posizione).get(dal.lato);
            double y2 = y1;
            // The stub rectangle has zero height; widening it by epsilon gives it a real extent,
            // so the 8-wide stroke turns it into a solid bar.
            double epsilon = 0.0000001;
            Rectangle2D.Double r = new Rectangle2D.Double(x1 - epsilon, y1 - epsilon, x2 - x1 + 2 * epsilon, y2 - y1 + 2 * epsilon);
            a.add(new Area(STROKE_ARCO_APERTO.createStrokedShape(r)));
	}
	// Removing the interior keeps the later fill of this shape from covering the background
	// painted inside the rectangle.
	a.subtract(new Area(rettangoloContenitore));
	shape = a;
    }
    
    /**
     * Clearing the cached outline makes the next draw rebuild it for the new text.
     */
    void setEtichettaAggiuntiva(String s)
    {
        etichettaAggiuntiva=s;
        shapeEtichettaAggiuntiva=null;
    }
    
    /**
     * The glyph outline is built under an identity transform, so it is in plain font units
     * whatever the current zoom or rotation; the caller's transform is put back afterwards.
     */
    private void aggiornaShapeEtichettaAggiuntiva(Graphics2D g2d)
    {
        AffineTransform at = g2d.getTransform();
        g2d.setTransform(new AffineTransform());
        GlyphVector gv = fontEtichettaAggiuntiva.createGlyphVector(g2d.getFontRenderContext(), etichettaAggiuntiva);
        shapeEtichettaAggiuntiva = gv.getOutline();
        shapeEtichettaAggiuntiva.getBounds2D();
        g2d.setTransform(at);
    }
    
    private static enum Tipo {STA, JUN}
    private double angolo = 0; //angolo di rotazione della stazione
    /**
     * Set in the constructor. If both tests were true, JUN would win because it is assigned
     * second.
     */
    Tipo tipo = null; //Può essere STAzione o bivio (JUNzione), altrimenti null
    
    /**
     * Gives the connection point in local, unrotated units. Example: position 1 on the side that
     * is not S gives (40, 60).
     */
    Point2D.Double getCoordinateCollegamentoInLocalitaMeso(int idArco)
    {
	DatiArcoLocalita dal=prm.mapLocalitaArchiLocalita.get(dl.idLocalita).get(idArco);
	double x = dal.lato==DatiArcoLocalita.LatoStazione.S?0:getLarghezza();
	double y = mapPosizioneCollegamento.get(dal.posizione).get(dal.lato);
	return new Point2D.Double(x, y);
    }
    
    /**
     * Same transform as trasformaInPuntoAssoluto, applied to the local connection point.
     */
    public Point2D.Double getCoordinateCollegamento(int idArco)
    {
        AffineTransform at = new AffineTransform();
        at.rotate(angolo, coordinate.x + rettangoloContenitore.getCenterX(), coordinate.y +rettangoloContenitore.getCenterY());
        at.translate(coordinate.x,coordinate.y);
        Point2D p = at.transform(getCoordinateCollegamentoInLocalitaMeso(idArco), null);
        return new Point2D.Double(p.getX(),p.getY());
    }

    public void trasla(Point2D.Double delta)
    {
        trasla(delta, true);
    }
    /**
     * Only `coordinate` is snapped. The label and the arc end vertices receive the raw delta, and
     * the shift commutes with rotation about the moved centre, so no re-rotation is needed.
     */
    public void trasla(Point2D.Double delta, boolean snap)
    {
        coordinate.x += delta.x;
        coordinate.y += delta.y;   
        if (snap)
            coordinate = prm.snap(coordinate);
        etichetta.trasla(delta);	
	
	for(ArcoSchema am:prm.mapArchiMesoInseriti.values())//TODO: indicizzare
	{
            if (am.arcoPartenza.idLocalitaProvenienza==dl.idLocalita)
            {
                am.vertici.getFirst().coordinate.x+=delta.x;
                am.vertici.getFirst().coordinate.y+=delta.y;
                am.aggiorna();
            }
            if (am.arcoArrivo.idLocalitaDestinazione==dl.idLocalita)
            {
                am.vertici.getLast().coordinate.x+=delta.x;
                am.vertici.getLast().coordinate.y+=delta.y;
                am.aggiorna();

            }
	}		
    }
    
    /**
     * For localities with no type the map stays empty. It relies on positions already compacted by
     * aggiustaDatiArcoLocalita.
     */
    private void inizializzaCollegamentiArchi()
    {
        if (tipo == null)
            return;
        switch(tipo)
        {
            case STA:
            case JUN:
                
                for(DatiArcoLocalita dal: prm.mapLocalitaArchiLocalita.get(dl.idLocalita).values())
                {
                    if (!mapPosizioneCollegamento.containsKey(dal.posizione))
                        mapPosizioneCollegamento.put(dal.posizione,new HashMap<DatiArcoLocalita.LatoStazione, Double>());
                    mapPosizioneCollegamento.get(dal.posizione).put(dal.lato, (double)dal.posizione*METRI_INTERDISTANZA_ARCHI+METRI_INTERDISTANZA_ARCHI*0.5);
                }
                break;
            default:
                break;
        }
    }
    /**
     * The point is copied. Passing false defers setup, and inizializza must then run before
     * drawing or any geometry call.
     */
    public LocalitaSchema(com.cymelia.schemaLinee.PanelSchemaLinee prm, Point2D.Double p, DatiLocalita datiLocalita, boolean inizializza)
    {
        this.prm=prm;
        this.dl=datiLocalita;
        coordinate = new Point2D.Double(p.x, p.y);
        if (isSTA()) tipo = Tipo.STA;
        if (isJUN()) tipo = Tipo.JUN;
        if (inizializza)
            inizializza();
    }
    
    /**
     * Order matters: positions are compacted before the height is derived from posizioneMin and
     * posizioneMax, and before connection heights are assigned. The empty map entry keeps later
     * lookups for a locality without arcs from returning null. It always returns true.
     */
    protected boolean inizializza()
    {
        boolean res = true;
        if (!prm.mapLocalitaArchiLocalita.containsKey(dl.idLocalita))
            prm.mapLocalitaArchiLocalita.put(dl.idLocalita, new HashMap<Integer,DatiArcoLocalita>());
        aggiustaDatiArcoLocalita();
        inizializzaRettangoloContenitore();
        inizializzaCollegamentiArchi();
        inizializzaEtichetta();
        return res;
    }


    public boolean isSTA()
    {
        
        return dl.getTipo().isStazione();
    }
    public boolean isJUN()
    {
        return dl.getTipo().isBivio();
    }    
    public boolean isHAL()
    {
        return dl.getTipo().isFermata();
    } 
    public boolean isMesoscopico()
    {
        return false;    
    }
    
    /**
     * The width is a static value shared by all instances.
     */
    public Double getLarghezza(){return larghezzaLocalita;}

    public Point2D.Double getCoordinate()
    {
        return coordinate;
    }
    /**
     * Stores the given object itself. With spostaEtichetta the label keeps its offset; connected
     * arcs are not updated here.
     */
    public void setCoordinate(Point2D.Double coordinate, boolean spostaEtichetta)
    {
        if (spostaEtichetta)
        {
            double offsetX = coordinate.x-this.coordinate.x;
            double offsetY = coordinate.y-this.coordinate.y;
            etichetta.setCoordinate(new Point2D.Double(etichetta.getCoordinate().x+offsetX, etichetta.getCoordinate().y+offsetY));
        }
        this.coordinate = coordinate;
    } 
    @Override
    public void disegna(Graphics2D g2d)
    {
	disegna1(g2d);
	disegna2(g2d);
    }
    
    /**
     * Translates first, then rotates about the local centre, so the rectangle rotates in place.
     * The highlight overlay is skipped while exporting.
     */
    public void disegna1(Graphics2D g2d)
    {
	prm.initSVGGroup(g2d, "localita");
    	
        AffineTransform at = g2d.getTransform();
        g2d.translate(coordinate.x, coordinate.y);

        //disegna il rettangolo della stazione:
        g2d.rotate(angolo ,rettangoloContenitore.getCenterX(),rettangoloContenitore.getCenterY());
        
        
        if (shape == null)
            aggiornaShape();
        disegnaRettangolo(g2d);
        if ( !prm.exporting && (prm.isShiftDown || prm.isSelezionato(this) || prm.isSelezionato(etichetta) || prm.isHover(this))) 
            disegnaRettangoloLocalita(g2d);

        g2d.setTransform(at);
	prm.endSVGGroup(g2d);
    }
    /**
    * Disegna le parti che vanno sopra ai treni.
    */
    public void disegna2(Graphics2D g2d)
    {
	prm.initSVGGroup(g2d, "localita");
    	
        // This locality transform is set up and then reset, so the labels are drawn in panel space
        // with their own coordinates and angles.
        AffineTransform at = g2d.getTransform();
        g2d.translate(coordinate.x, coordinate.y);
        g2d.rotate(angolo ,rettangoloContenitore.getCenterX(),rettangoloContenitore.getCenterY());

        Stroke s = g2d.getStroke();
        g2d.setStroke(s);
        g2d.setTransform(at);
        disegnaEtichetta(g2d);
        disegnaEtichettaAggiuntiva(g2d); 

        
        // The locality transform is applied again, only for the overlay that marks a train
        // crossing.
        g2d.translate(coordinate.x, coordinate.y);
        g2d.rotate(angolo ,rettangoloContenitore.getCenterX(),rettangoloContenitore.getCenterY());
	
	if (disegnaLocalitaAttraversataDaTreno  && !prm.exporting)
	    disegnaRettangoloLocalitaAttraversataDaTreno(g2d);
	
        g2d.setTransform(at);
	
	prm.endSVGGroup(g2d);
    }
    
    /**
     * 
     * @param r
     * @param contenutoCompletamente: true se la stazione deve essere contenuta nel rettangolo
     * @return 
     */
    public boolean intersecaRettangolo(Rectangle2D.Double r, boolean contenutoCompletamente)
    {
        Rectangle2D.Double r2 = new Rectangle2D.Double(-coordinate.x + r.getX(), -coordinate.y + r.getY(), r.getWidth(), r.getHeight());
        if (rettangoloContenitore==null)
            return false;
        if (contenutoCompletamente)
            return r2.contains(rettangoloContenitore);
        else
            return r2.intersects(rettangoloContenitore) || rettangoloContenitore.contains(r2) || r2.contains(rettangoloContenitore);
    }
    
    //Contains di coordinate assoluto:
    public boolean contienePunto(Point2D.Double p)
    {
        if (rettangoloContenitore==null)
            return false;
        //Ruoto anche il punto
        Point2D.Double p2 = new Point2D.Double(p.x-coordinate.x, p.y-coordinate.y);
        AffineTransform at = new AffineTransform();
        at.rotate(-angolo ,rettangoloContenitore.getCenterX(),rettangoloContenitore.getCenterY());
        Point2D p3 = at.transform(p2, null);
       
        return rettangoloContenitore.contains(p3);
    }
    
    /**
     * Every arc whose side is not S counts as the other side. Both sides are compacted on their
     * own, so when there are arcs posizioneMin is 0 and posizioneMax is the larger side's slot
     * count minus 1. Example: slots {0,1} and {0,1,2} give max 2 and a height of 120.
     */
    private void aggiustaDatiArcoLocalita()
    {
        Map<Integer, DatiArcoLocalita> m = prm.mapLocalitaArchiLocalita.get(dl.idLocalita);
        //Separo gli archi in base al lato:
        Set<DatiArcoLocalita> sx = new HashSet<DatiArcoLocalita>();
        Set<DatiArcoLocalita> dx = new HashSet<DatiArcoLocalita>();
        for(DatiArcoLocalita dal:m.values())
            {
            if (dal.lato==DatiArcoLocalita.LatoStazione.S) sx.add(dal);
            else dx.add(dal);
            }
        aggiustaDatiArcoLocalita(sx);
        aggiustaDatiArcoLocalita(dx);
        
        posizioneMin = Integer.MAX_VALUE;
        posizioneMax = Integer.MIN_VALUE;

	for(DatiArcoLocalita dal:sx)
        {
            posizioneMin=Math.min(posizioneMin, dal.posizione);
            posizioneMax=Math.max(posizioneMax, dal.posizione);
        }
	for(DatiArcoLocalita dal:dx)
        {
            posizioneMin=Math.min(posizioneMin, dal.posizione);
            posizioneMax=Math.max(posizioneMax, dal.posizione);
	}
    }
    
    /**
     * Return arcs (IN/IC) take the slot of the outbound arc (DN/DC) of the same line, so both
     * directions share one connection. Each such return arc needs a DN/DC arc of its line in the
     * same set, or unboxing the missing position throws. This changes the shared DatiArcoLocalita
     * objects in the panel map.
     */
    private void aggiustaDatiArcoLocalita(Set<DatiArcoLocalita> setDatiArcoLocalita)
    {
        Map<Integer, Integer> mapLineaPosizione = new HashMap<Integer, Integer>();
        
        //Sistemo le posizioni delle andate e ritorni:
        for(DatiArcoLocalita dal: setDatiArcoLocalita)
        {
            DatiArco da = prm.interfacciaOrario.getInfrastruttura().mapArchi().get(dal.idArco);
            if (da.idLinea!=null && (da.usoArco.equals(IDatiArco.UsoArco.DN) || da.usoArco.equals(IDatiArco.UsoArco.DC)))
				mapLineaPosizione.put(da.idLinea, dal.posizione);    
        }
        for(DatiArcoLocalita dal: setDatiArcoLocalita)
        {
            DatiArco da = prm.interfacciaOrario.getInfrastruttura().mapArchi().get(dal.idArco);
            if (da.idLinea!=null && (da.usoArco.equals(IDatiArco.UsoArco.IN) || da.usoArco.equals(IDatiArco.UsoArco.IC)))
            dal.posizione=mapLineaPosizione.get(da.idLinea);
        }
        
        
        //Normalizzo le posizioni, ovvero compatto la posizione in modo che non ci siano buchi
        
        TreeMap<Integer, Set<DatiArcoLocalita>> mapPosizioni = new TreeMap<Integer, Set<DatiArcoLocalita>>();
        // Compaction renumbers the distinct positions in ascending order, for example {2,5,5,9}
        // becomes {0,1,1,2}.
        for(DatiArcoLocalita dal:setDatiArcoLocalita)
        {
            if (!mapPosizioni.containsKey(dal.posizione))
                mapPosizioni.put(dal.posizione, new HashSet<DatiArcoLocalita>());
            mapPosizioni.get(dal.posizione).add(dal);
        }
        int posizione = 0;
        for(java.util.Set<DatiArcoLocalita> s:mapPosizioni.values())
            {
            for(DatiArcoLocalita dal:s) dal.posizione=posizione;
            posizione++;
            }
    }
    
    /**
     * One 40-unit band per slot. With no arcs the min and max stay at their extremes, the int
     * arithmetic wraps to 2, and the height becomes 80.
     */
    private double getAltezzaInMetri()
    {
        return (posizioneMax-posizioneMin+1)*METRI_INTERDISTANZA_ARCHI;
    }

    /**
     * True when this locality is the arc's destination in the infrastructure data.
     */
    private boolean arcoEntrante(int idArco)
    {
        DatiArco da = prm.interfacciaOrario.getInfrastruttura().mapArchi().get(idArco);
        return da.idLocalitaDestinazione==dl.idLocalita;
    }
    
    private void inizializzaRettangoloContenitore()
    {
        altezzaLocalita=getAltezzaInMetri();
        rettangoloContenitore=new Rectangle2D.Double(0, 0, larghezzaLocalita, altezzaLocalita);
    }
    
    /**
     * Places the label centred over the width and 20 units above the top. It falls back to "#"
     * plus the id when there is no description for the current code type.
     */
    private void inizializzaEtichetta()
    {
        Point2D.Double p = new Point2D.Double();
        double offsetX = larghezzaLocalita/2.0;
        p.x = coordinate.x+offsetX;
        p.y = coordinate.y-DISTANZA_NOME_LOCALITA_DA_LOCALITA;
	if (dl.getDescrizione(prm.tipoCodice)!=null)
            etichetta = new EtichettaSchema(prm, p, dl.getDescrizione(prm.tipoCodice));
	else
            etichetta = new EtichettaSchema(prm, p, "#"+dl.idLocalita);//nome della stazione
		
	etichetta.idLocalita=dl.idLocalita;
    }
    private void disegnaEtichetta(Graphics2D g2d)
    {
        if (etichetta == null) return;
        AffineTransform at = g2d.getTransform();
        etichetta.disegna(g2d);    
        g2d.setTransform(at);
    }  
    
    /**
     * The extra label sits above the main label, one background height plus a gap of 5 higher. It
     * rotates with the main label's angle about that label's box centre, and the +dy term
     * compensates for the upward shift. The box is padded by 3 on each side.
     */
    private void disegnaEtichettaAggiuntiva(Graphics2D g2d)
    {
        if(!prm.mostraEtichetteAggiuntiveArchiELocalita)
            return;
        
        if(etichettaAggiuntiva==null || etichettaAggiuntiva==null || etichettaAggiuntiva.trim().isEmpty())
            return;

        if(shapeEtichettaAggiuntiva==null)
            aggiornaShapeEtichettaAggiuntiva(g2d);

        AffineTransform at = g2d.getTransform();
        Color c = g2d.getColor();

        double dy=etichetta.rettangoloSfondo.getHeight()+GAP_RETTANGOLO_ETICHETTA_AGGIUNTIVA;
        g2d.translate(etichetta.coordinate.x,etichetta.coordinate.y-dy);        
        g2d.rotate(etichetta.angolo ,etichetta.rettangoloSfondo.getCenterX(),etichetta.rettangoloSfondo.getCenterY()+dy);
        g2d.translate(-GAP_RETTANGOLO_ETICHETTA_AGGIUNTIVA,-GAP_RETTANGOLO_ETICHETTA_AGGIUNTIVA);        
        Rectangle2D b2d = shapeEtichettaAggiuntiva.getBounds2D();
        b2d.setRect(b2d.getX()-3,b2d.getY()-3,b2d.getWidth()+6,b2d.getHeight()+6);
        
        g2d.setColor(new Color(240,240,240,200));
        g2d.fill(b2d);
        g2d.setColor(coloreLocalita==null?COLORE_BORDO_RETTANGOLO:coloreLocalita);
        g2d.draw(b2d);
        g2d.fill(shapeEtichettaAggiuntiva);
        g2d.setTransform(at);
        g2d.setColor(c);
        return;
    }
    
    /**
     * Creates the label if it is missing; otherwise it only replaces the text using the panel's
     * current code type.
     */
    void aggiornaEtichetta()
    {
    if (etichetta==null)
           inizializzaEtichetta();
    else
    {
        if(dl.getDescrizione(prm.tipoCodice)!=null)
            etichetta.setTesto(dl.getDescrizione(prm.tipoCodice));
        else
            etichetta.setTesto("#"+dl.idLocalita);//nome della stazione  
    }
    }
    
    /**
     * A locality cannot be deleted while it lies between other inserted stations or junctions on
     * any inserted line.
     */
    boolean isCancellabile()
    {
	for(int idLinea:prm.setLineeMesoInserite)
		if (isIntermedio(idLinea))
			return false;
    
	return true;
    }
    
    /**
     * The first origin and last destination of the line's outbound arc list are never
     * intermediate. Otherwise the ordered locality list is scanned from both ends up to this
     * locality, looking for an inserted STA/JUN on each side. Example: in [A,B,C,D] with this
     * being B, the result is true when A and one of C or D are inserted stations or junctions.
     */
    private boolean isIntermedio(int idLinea)
    {
	LinkedList<DatiArco> lda=prm.mapLineaListaArchiAndata.get(idLinea);
	
	if (lda.getFirst().idLocalitaProvenienza==dl.idLocalita)
            return false;
	if (lda.getLast().idLocalitaDestinazione==dl.idLocalita)
            return false;

        LinkedList<Integer> listaLocalita=new LinkedList<Integer>();

        if (!lda.isEmpty())
		listaLocalita.add(lda.getFirst().idLocalitaProvenienza);
	
	for(int i=0;i<lda.size();i++)
		listaLocalita.add(lda.get(i).idLocalitaDestinazione);

	if (!listaLocalita.contains(dl.idLocalita))
            return false;

	Integer idLocalitaPrecedente = null;
	for(Iterator<Integer> it=listaLocalita.iterator();it.hasNext();)
	{
            int idLocalita=it.next();
            if (idLocalita==dl.idLocalita)
                break;
            if (prm.isSTAJUN(idLocalita) && prm.mapLocalitaSchemaInserite.containsKey(idLocalita))
                idLocalitaPrecedente=idLocalita;
	}
	
	Integer idLocalitaSuccessiva= null;
	for(Iterator<Integer> it=listaLocalita.descendingIterator();it.hasNext();)
	{
            int idLocalita=it.next();
            if (idLocalita==dl.idLocalita)
                break;
            if (prm.isSTAJUN(idLocalita) && prm.mapLocalitaSchemaInserite.containsKey(idLocalita))
                idLocalitaSuccessiva=idLocalita;
	}
	
	return (idLocalitaPrecedente!=null && idLocalitaSuccessiva!=null);
    
    }

    @Override
    public int compareTo(Object o) {
        try
        {
            LocalitaSchema ls = (LocalitaSchema)o;
            return this.getEtichetta().getTesto().compareTo(ls.getEtichetta().getTesto());
        }
        catch(Throwable t){};
        return 1;
    }
}
