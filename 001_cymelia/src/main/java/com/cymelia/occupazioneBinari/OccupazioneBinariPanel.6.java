package com.cymelia.occupazioneBinari;

import com.cymelia.fondamentali.Exportable;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.orarioGrafico.AreaNumeroTreno;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.IDatiLocalita;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.swing.JPanel;

/** Pannello che visualizza l'occupazione binari */
public class OccupazioneBinariPanel extends JPanel implements Exportable {
    
    private IDatiLocalita localita;
    private InterfacciaOrario interfacciaOrario;
    private double offsetX = 0.0;
    private float zoomX = 1.0F;
    
    protected int oraInizio;
    protected int durata;
    protected int giornata;
    
    protected boolean disegnaDefault;
    protected boolean disegnaOccupazioni;
    protected boolean nascondiWarningGiri;
    
    protected boolean mostraOrarioSopra;
    protected boolean mostraOrarioSotto;
    
    private HashSet<AreaNumeroTreno> areeNumeriTreni;
    private HashSet<AreaManovra> areeManovre;
    
    private Font plain;
    private Font italic;
    
    /** Binari da visualizzare */
    protected  Set<Integer> binariSelezionati;
    
    private Point startRettangoloSelezione = null;
    private Point endRettangoloSelezione = null;
    private boolean isSelectMode = false;
    
    

	@Override
	public void paintComponent(Graphics g, AffineTransform t, Dimension d) {
		
		Graphics2D g2d = (Graphics2D)g;
		// The caller's transform is restored after painting so exporting does not affect later
		// drawing.
		AffineTransform oldTransform = g2d.getTransform();
		if (t != null)
			g2d.setTransform(t);
		paintComponent(g);
		g2d.setTransform(oldTransform);
	}
	
    @Override
    public void paintComponent( Graphics g )
    {
        super.paintComponent( g );

        if (interfacciaOrario == null)
        	return;
        
        Map<Integer, DatiBinario> mapDatiBinario = interfacciaOrario.getInfrastruttura().getBinariStazione(localita.getID());
        if (mapDatiBinario == null)
        	return;
        
        // ordina in funzione del parametro "posizione" del binario
        TreeMap<Integer, DatiBinario> tmBinari = new TreeMap<Integer, DatiBinario>();
        for (DatiBinario db: mapDatiBinario.values()) {
        	tmBinari.put(db.posizione, db);
        }
        
        // With no selection yet, every track of the station is shown.
        if (binariSelezionati == null) {
        	binariSelezionati = new HashSet<Integer>();
        	for (DatiBinario db : tmBinari.values())
        		binariSelezionati.add(db.idBinario);
        }
        
        // An emptied selection falls back to all tracks, so the row height never divides by an
        // empty set.
        if (binariSelezionati.isEmpty())
        	binariSelezionati.addAll(mapDatiBinario.keySet());
        
        // Clickable areas are rebuilt on each paint, so they always match what was drawn last.
        areeNumeriTreni = new HashSet<AreaNumeroTreno>();
        areeManovre = new HashSet<AreaManovra>();
        
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        
        disegnaGriglieMinuti(g2d);
        
        // creo due stili  (italico, normale)
        plain = g.getFont().deriveFont(Font.PLAIN);
        italic = g.getFont().deriveFont(Font.ITALIC);
        
        disegnaTreni(g2d, tmBinari);
        
        disegnaBinari(g2d, tmBinari);
       
		// disegna la riga con l'ora in alto
		if (mostraOrarioSopra)
			disegnaGrigliaOraria(g2d, true);
		// disegna la riga con l'ora in basso
		if (mostraOrarioSotto)
			disegnaGrigliaOraria(g2d, false);
	
		disegnaTitoloCollectionEStationType(g2d);
		
		disegnaRettangoloSelezione(g2d);
    }

	private Rectangle2D getOffsetSelectionRectangle() {
    	// Selection points are moved back by offsetX so the rectangle is in the same coordinates
    	// as the drawn content.
    	Point p1 = startRettangoloSelezione == null ? null : new Point((int)(startRettangoloSelezione.x-offsetX), startRettangoloSelezione.y);
    	Point p2 = endRettangoloSelezione == null ? null : new Point((int)(endRettangoloSelezione.x-offsetX), endRettangoloSelezione.y);
    	return getRectangleFromPoints(p1, p2);
    }
    
    private void disegnaRettangoloSelezione(Graphics2D g) {
    	Rectangle2D r2d = getRectangleFromPoints(startRettangoloSelezione, endRettangoloSelezione);
    	if (r2d == null)
    		return;
    	Color c = g.getColor();
    	g.setColor(new Color(0,0,0,128));
    	g.fill(r2d);
    	g.setColor(c);
    }

	private Rectangle2D getRectangleFromPoints(Point p1, Point p2) {
		// Only returns a rectangle while selection mode is on and both corners are known.
		if (p1 == null || p2 == null || !isSelectMode)
    		return null;
	    	float x = Math.min(p1.x, p2.x);
	    	float y = Math.min(p1.y, p2.y);
	    	float w = Math.abs(p1.x - p2.x);
	    	float h = Math.abs(p1.y - p2.y);
	    	Rectangle2D r2d = new Rectangle2D.Float(x, y, w, h);
	    	return r2d;
		
	}
    
    /**
	 * disegna l'occupazione del binario
	 */
	private void disegnaRettangoloOccupazione(Graphics2D g, DatiOccupazioneBinario dob, float thickness, Map<Integer, DatiBinario> mapDatiBinario) {
		
		FontMetrics fm = g.getFontMetrics();
		
		
		if (binariSelezionati != null) {
			if (!binariSelezionati.contains(dob.idBinarioPiazzamento)) 
				return;
		}
		
		// Row height splits the band between a 50 px top margin and a 20 px bottom margin over the
		// selected tracks plus half a row, e.g. height 470 with 4 tracks gives 400 / 4.5 ≈ 88.9 px
		// per row; an empty selection would still divide by 0.5, not zero.
		float deltaH = (getHeight()-50-20) / (binariSelezionati.size()+0.5f); 
		float sommaMarginiSuperiori = 50+ deltaH/2;
		// Pixels per hour: 40 px is kept on each side and zoomX stretches the rest, e.g. width
		// 1000, durata 4, zoom 1 gives 920 / 4 = 230 px per hour; durata 0 would make this
		// infinite.
		float deltaW = zoomX * (getWidth()-40-40) / (durata*1.0f); // spazio da usare sui due lati, stiamo larghi ;-)
		
		float quota = 0;
		float d = deltaH/2;
		// The row of a track is its rank among selected tracks in this map's iteration order, so
		// that order must match the one used to draw the track rows or occupations land on the
		// wrong line.
		for (DatiBinario db : mapDatiBinario.values()) {
			if (binariSelezionati.contains(db.idBinario)) {
				if (db.idBinario == dob.idBinarioPiazzamento.intValue())
					quota = d;
				d+=deltaH;
			}
		}
		
		// Start of the occupation: the earliest departure shifted later by its deltaOccupazione,
		// or, with no departures, the earliest arrival; with both lists empty it stays at
		// Integer.MAX_VALUE.
		int oraP = Integer.MAX_VALUE;
		if (dob.descrittorePartenza.isEmpty())
			for (DescrittoreTreno dt : dob.descrittoreArrivo)
				oraP = Math.min(oraP, dt.ora);
		else
			for (DescrittoreTreno dt : dob.descrittorePartenza)
				oraP = Math.min(oraP, dt.deltaOccupazione == null ? dt.ora : (dt.ora + dt.deltaOccupazione));
		
		// End of the occupation: the latest arrival shifted earlier by its deltaOccupazione, or,
		// with no arrivals, the latest departure; with both lists empty it stays at
		// Integer.MIN_VALUE.
		int oraA = Integer.MIN_VALUE;
		if (dob.descrittoreArrivo.isEmpty())
			for (DescrittoreTreno dt : dob.descrittorePartenza)
				oraA = Math.max(oraA, dt.ora);
		else
			for (DescrittoreTreno dt : dob.descrittoreArrivo)
				oraA = Math.max(oraA, dt.deltaOccupazione == null ? dt.ora : (dt.ora - dt.deltaOccupazione));
	
		
		// hot fix
		if (dob.livello < -10000)
			dob.livello = 0;
			
		// Each level moves the bar up 10 px within the track row, so overlapping occupations on
		// one track stack instead of covering each other.
		quota -= dob.livello*10;
		
		// The midpoint between start and end splits the bar into an arrival half and a departure
		// half; times are seconds counted from the start of day zero, so the view start is
		// oraInizio hours plus giornata days, e.g. oraInizio 6, giornata 1 gives 21600 + 86400 =
		// 108000 s.
		double puntoXcentrale = 40 + deltaW * ((oraP+oraA)/2.0 - (oraInizio*3600+(giornata*24*3600))) / 3600.0; // in pixel
		float quotaYwThickness = quota + sommaMarginiSuperiori - 10 - thickness/2;
		float quotaY = quota + sommaMarginiSuperiori - 10;
		boolean qualcosaDisegnato = false;
		for (DescrittoreTreno dt : dob.descrittoreArrivo) {
			if (dt.isPiazzamentoDefault && !disegnaDefault)
				continue;
			qualcosaDisegnato = true;
			Color baseColor;
			if (dt.colore != null)
				baseColor = dt.colore;
			else 
				baseColor = Color.black;
			
			// Train passages use a solid fill; manoeuvres use a 3x3 light grey tile with a
			// diagonal in the train colour so they read as hatched.
			if (dt.trenoPassaggio != null || dt.datiManovra == null)
				g.setColor(baseColor);
			else {
	    		  BufferedImage bi = new BufferedImage(3,3, BufferedImage.TYPE_INT_RGB);
	    		  Graphics2D big = bi.createGraphics();
	    		  big.setColor(Color.lightGray);
	    		  big.fillRect(0,0,3,3);
	    		  big.setColor(baseColor);
	    		  big.drawLine(0, 0, 3, 3);
	    		  Rectangle r = new Rectangle(0, 0, 3,3);
	    		  TexturePaint tp = new TexturePaint(bi, r);       
	    		  g.setPaint(tp);
			}

		
			double puntoXinizio = 40 + deltaW * (dt.ora - oraInizio*3600 - (giornata*24*3600)) / 3600.0; // in pixel
			
			if (dt.trenoPassaggio != null) {
				// Each drawn segment is recorded as a clickable area, so areeNumeriTreni and
				// areeManovre must be rebuilt on every paint before this runs.
				AreaNumeroTreno ant = new AreaNumeroTreno(dt.trenoPassaggio.toTrenoPassaggio(), dt.numeroTreno, false, (float)puntoXinizio, quotaYwThickness, (float)(puntoXcentrale+1), quotaYwThickness+10+thickness/2 );
				areeNumeriTreni.add(ant);
			}
			else {
				AreaManovra am = new AreaManovra(dt.datiManovra, " ", (float)puntoXinizio, quotaYwThickness, (float)(puntoXcentrale+1), quotaYwThickness+10+thickness/2 );
				areeManovre.add(am);
			}
			
			Rectangle2D r2d;
			// Segments one pixel wide or less get a fixed 2 px width so very short stops stay
			// visible.
			if (Math.abs(puntoXcentrale-puntoXinizio)>1)
				r2d = new Rectangle2D.Double(puntoXinizio, (quotaYwThickness), puntoXcentrale-puntoXinizio, 10+thickness/2);
			else
				r2d = new Rectangle2D.Double(puntoXinizio, (quotaYwThickness), 2, 10+thickness/2);
			
			g.fill(r2d);
			
			if ((dt.trenoPassaggio != null ||dt.datiManovra != null) && dt.deltaOccupazione != null) {
				// When disegnaOccupazioni is off the extra occupation time is shown only as a 1 px
				// mark instead of its real length.
				float w1 = disegnaOccupazioni ? deltaW * dt.deltaOccupazione / 3600 : 1;
				r2d = new Rectangle2D.Double(puntoXinizio-w1, quotaY, w1, 9);
				g.draw(r2d);
			} 
			
			Line2D l2d = null;
			// A short diagonal shows on which side of the station the train enters: above the bar
			// for side S, below it for side D.
			if (dt.lato == DatiArcoLocalita.LatoStazione.S)	{ // Parte da S
				l2d = new Line2D.Double(puntoXinizio-10, quotaY-10, puntoXinizio, quotaY);
			}
			if (dt.lato == DatiArcoLocalita.LatoStazione.D) {// Parte da D 
				l2d = new Line2D.Double(puntoXinizio-10, quotaY+20, puntoXinizio, quotaY+10);
			}
			if (l2d != null)
				g.draw(l2d);
			
			// disegna il numero del treno
			if ((dt.numeroTreno != null)) {
				
				// Default placements use the plain font and the others italic; both fonts are set
				// in paintComponent before this method is called.
				if (dt.isPiazzamentoDefault)
					g.setFont(plain);
				else
					g.setFont(italic);
				
				Font fnt = g.getFont();
				
				if (dt.lato == DatiArcoLocalita.LatoStazione.S)	{ // Parte da S
					float coordinataX = (float) (puntoXinizio-5);
	    			float coordinataY = quotaY-10;
					g.drawString(dt.numeroTreno, coordinataX, coordinataY);
	    			// The hit area spans from the text baseline up by the font size, matching the
	    			// printed number.
	    			AreaNumeroTreno ant = new AreaNumeroTreno(dt.trenoPassaggio.toTrenoPassaggio(), dt.numeroTreno, true, coordinataX, coordinataY-fnt.getSize(),coordinataX+fm.stringWidth(dt.numeroTreno), coordinataY);
    				areeNumeriTreni.add(ant);
				}
				if (dt.lato == DatiArcoLocalita.LatoStazione.D)	{ // Parte da D
					float coordinataX = (float) (puntoXinizio-5);
	    			float coordinataY = quotaY+40-fnt.getSize();
		    		g.drawString(dt.numeroTreno, coordinataX, coordinataY);
	    			AreaNumeroTreno ant = new AreaNumeroTreno(dt.trenoPassaggio.toTrenoPassaggio(), dt.numeroTreno, true, coordinataX, coordinataY-fnt.getSize(), coordinataX+fm.stringWidth(dt.numeroTreno), coordinataY);
    				areeNumeriTreni.add(ant);
				}
			}
		}
		
		for (DescrittoreTreno dt : dob.descrittorePartenza) {
			if (dt.isPiazzamentoDefault && !disegnaDefault)
				continue;
			qualcosaDisegnato = true;
			// Without a colour, baseColor stays null here, unlike the arrival loop, which falls
			// back to black.
			Color baseColor=null ;
			if (dt.colore != null)
				baseColor = dt.colore;
			if (dt.datiManovra != null) {
	    		  BufferedImage bi = new BufferedImage(3,3, BufferedImage.TYPE_INT_RGB);
	    		  Graphics2D big = bi.createGraphics();
	    		  big.setColor(Color.lightGray);
	    		  big.fillRect(0,0,3,3);
	    		  big.setColor(baseColor);
	    		  big.drawLine(0, 0, 3, 3);
	    		  Rectangle r = new Rectangle(0, 0, 3,3);
	    		  TexturePaint tp = new TexturePaint(bi, r);       
	    		  g.setPaint(tp);
			} else
				g.setColor(baseColor);
			// Same time-to-pixel mapping as puntoXinizio, applied to the departure time.
			float puntoXfine = 40 + deltaW * (dt.ora - oraInizio*3600 - (giornata*24*3600)) / 3600;
			// Departure bars are placed from quotaY, not from the arrival value, so they line up
			// even when no arrival was drawn.
			quotaYwThickness = quotaY - thickness/2;
			if (dt.trenoPassaggio != null) { // solo per i treni
				AreaNumeroTreno ant = new AreaNumeroTreno(dt.trenoPassaggio.toTrenoPassaggio(), dt.numeroTreno, false, (float)puntoXcentrale, quotaYwThickness, puntoXfine+1, quotaYwThickness+10+thickness/2 );
				areeNumeriTreni.add(ant);
			} else {
				AreaManovra am = new AreaManovra(dt.datiManovra, " ", (float)puntoXcentrale, quotaYwThickness, puntoXfine+1, quotaYwThickness+10+thickness/2 );
				areeManovre.add(am);
			}
			
			Rectangle2D r2d;
			if (Math.abs(puntoXfine-puntoXcentrale)>1)
				r2d = new Rectangle2D.Double(puntoXcentrale, quotaYwThickness, puntoXfine-puntoXcentrale, 10+thickness/2);
			else
				r2d = new Rectangle2D.Double(puntoXcentrale, quotaYwThickness, 2, 10+thickness/2);
			
			g.fill(r2d);
			// Resets from the texture back to a plain colour so the outline and side marks are
			// solid.
			g.setColor(baseColor);
			if ((dt.trenoPassaggio != null || dt.datiManovra != null) && dt.deltaOccupazione != null) {
				float w2 = disegnaOccupazioni ? deltaW * dt.deltaOccupazione / 3600 : 1;
				r2d = new Rectangle2D.Double(puntoXfine, quotaY, w2, 9);
				g.draw(r2d);
			}
           
			Line2D l2d = null;
			if (dt.lato == DatiArcoLocalita.LatoStazione.S) // Parte da S
					l2d = new Line2D.Float(puntoXfine+1, quotaY, puntoXfine+10, quotaY-10);
			if (dt.lato == DatiArcoLocalita.LatoStazione.D)// Parte da D 
					l2d = new Line2D.Float(puntoXfine+1, quotaY+10, puntoXfine+10, quotaY+20);
			if (l2d != null)
				g.draw(l2d);
			
			// disegna il numero del treno
			if (dt.numeroTreno != null)  {
				
				if (dt.isPiazzamentoDefault)
					g.setFont(plain);
				else
					g.setFont(italic);
				
				Font fnt = g.getFont();
				if (dt.lato == DatiArcoLocalita.LatoStazione.D)	{
					// Departure numbers are right-aligned to the end of the bar, shifted 5 px to
					// the right, so they sit under or over the departing segment.
					int rientro = fm.stringWidth(dt.numeroTreno);
					float coordinataX = puntoXfine-rientro+5;
					float coordinataY = quotaY+40-fnt.getSize();
		    		g.drawString(dt.numeroTreno, coordinataX, coordinataY);
	    			AreaNumeroTreno ant = new AreaNumeroTreno(dt.trenoPassaggio.toTrenoPassaggio(), dt.numeroTreno, true, coordinataX, coordinataY-fnt.getSize(), coordinataX + fm.stringWidth(dt.numeroTreno), coordinataY);
    				areeNumeriTreni.add(ant);
				}
				if (dt.lato == DatiArcoLocalita.LatoStazione.S)	{	
						int rientro = fm.stringWidth(dt.numeroTreno);
						float coordinataX = puntoXfine-rientro+5;
						float coordinataY = quotaY-10;
			    		g.drawString(dt.numeroTreno, coordinataX, coordinataY);
		    			AreaNumeroTreno ant = new AreaNumeroTreno(dt.trenoPassaggio.toTrenoPassaggio(), dt.numeroTreno, true, coordinataX, coordinataY-fnt.getSize(), coordinataX + fm.stringWidth(dt.numeroTreno), coordinataY);
	    				areeNumeriTreni.add(ant);
				}
			}
		}
				
		// Markers are drawn only when at least one descriptor was shown, so hidden default
		// placements leave no stray warnings.
		if (qualcosaDisegnato) {
			if (dob.conflitto) {
				// A red circle centred on the midpoint flags a conflict on the track.
				Ellipse2D e2d = new Ellipse2D.Double(puntoXcentrale-10, quotaYwThickness, 20, 20);
				g.setColor(Color.RED);
				g.draw(e2d);
			}
			// An orange triangle flags a wrong composition unless nascondiWarningGiri hides it.
			if (dob.composizioneErrata && !nascondiWarningGiri) {
				GeneralPath gp = new GeneralPath();
				gp.moveTo(puntoXcentrale+8, quotaYwThickness+10);
				gp.lineTo(puntoXcentrale, quotaYwThickness-6);
				gp.lineTo(puntoXcentrale-8, quotaYwThickness+10);
				gp.closePath();
				g.setColor(Color.orange);
				g.draw(gp);
			}
		}
	}

}
