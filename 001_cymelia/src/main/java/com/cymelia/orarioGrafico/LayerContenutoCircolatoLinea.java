/*
 * Draws the real-time line circulation as small square markers over the graphical timetable, for
 * the trains in a display filter set. setCircolatoLinea supplies the points per train, setPercorsi
 * resets the filter to the trains of the given routes, and the mostra/nonMostrare methods then
 * narrow or widen it. At paint time disegnaElementiAggiuntivi caches the screen Y of both ends of
 * every arc, then places each point by absolute time and by its progressiva along its arc.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.fondamentali.grafica.PannelloGrafico;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCircolatoLinea;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Disegna il Circolato Linea Real Time. Essa non è automaticamente connessa 
 * all'editor di orario du cui è figlia, ma deve prelevare gli opportuni dati
 * da essa.
 * 
 *  
 */
public class LayerContenutoCircolatoLinea extends
		LayerContenutoOrarioGrafico {

	/**
	 * When false, disegnaElementiAggiuntivi returns at once and nothing is drawn.
	 */
	private boolean disegnaCircolatoRealtime = true;
	private Map<IDTreno, Set<DatiCircolatoLinea>> mapCircolatoLinea = new HashMap<IDTreno, Set<DatiCircolatoLinea>>();
	/**
	 * Filter applied at paint time: trains in mapCircolatoLinea but not in this set are skipped.
	 */
	private Set<IDTreno> treniDaDisegnare = new HashSet<IDTreno>();
	private static Color COLORE_DEFAULT = new Color(40,40,40);

	/** 
	 * Costruttore.
	 * 
	 * @param pannelloGrafico Pannello grafico di riferimento
	 * @param layerOrarioGrafico Layer di sfondo
	 * 			
	 */
	public LayerContenutoCircolatoLinea(PannelloGrafico pannelloGrafico,
			LayerOrarioGrafico layerOrarioGrafico) {
		super(pannelloGrafico, layerOrarioGrafico);
	}

	public void setDisegnaCircolatoLinea(boolean disegnaCircolatoRealtime) {
		this.disegnaCircolatoRealtime = disegnaCircolatoRealtime;
			}
	
	/**
	 * Only swaps the reference. Unlike setDisegnaPianificato it requests no repaint, so the new
	 * data shows on the next paint.
	 */
	public void setCircolatoLinea(Map<IDTreno, Set<DatiCircolatoLinea>> mapCircolatoLinea) {
		this.mapCircolatoLinea = mapCircolatoLinea;
			}

	@Override
	public void disegnaElementiAggiuntivi(
			Graphics2D g2d,
			Map<Integer, Double> mapYCorretteLocalita,
			Map<IDTreno, TreeSet<ElementoPercorsoArcoAssoluto>> dpDisegnati) {	
		if(!disegnaCircolatoRealtime)
			return;

		// Saved so the caller's colour is restored after each train's points.
		Color c = g2d.getColor();
		AffineTransform at = getTransform();	
		
		// Both end Ys are computed once per arc per paint. Each dcl.idArco must be among
		// getArchi(), or the lookups below find no value.
		Map<Integer,Double> mapYProvenienzaArchi = new HashMap<Integer, Double>();
		Map<Integer,Double> mapYDestinazioneArchi = new HashMap<Integer, Double>();
		
		// calcolo delle Y sullo schermo
		for(Integer idArco : getArchi()){
			double ySrc = getYCorrettoProvenienzaArco(mapYCorretteLocalita, idArco);
			double yDst = getYCorrettoDestinazioneArco(mapYCorretteLocalita, idArco);
			mapYProvenienzaArchi.put(idArco, ySrc);
			mapYDestinazioneArchi.put(idArco, yDst);
		}

		for(Map.Entry<IDTreno, Set<DatiCircolatoLinea>> e: mapCircolatoLinea.entrySet()){

			IDTreno idTreno = e.getKey();
			
			// disegna solo i treni associati a un percorso
			if(!treniDaDisegnare.contains(idTreno))
				continue;
			
			Set<DatiCircolatoLinea> setDcl = e.getValue();
			for(DatiCircolatoLinea dcl : setDcl){
				// Day offset in seconds: giornata 1, ora 3600 gives time 90000.
				double x = getXSuPannello(at, dcl.ora + dcl.giornata * 86400);
				// The arc of dcl.idArco must exist, otherwise da.lunghezza throws.
				DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(dcl.idArco);

				
				Integer idClassifica =
					interfacciaOrario.getTreni().getCategoriaTreno(idTreno);
				
				double y;
				
				// Progressiva 0 is the source end and lunghezza-1 the destination end. Both ends
				// use the cached Y directly, without interpolating.
				if(dcl.progressiva == 0){
					y = mapYProvenienzaArchi.get(dcl.idArco).doubleValue();
				} else if(dcl.progressiva == da.lunghezza-1) {
					y = mapYDestinazioneArchi.get(dcl.idArco).doubleValue();
				} else { // punto intermedio, va scelto un punto sulla retta
						double ySrc = mapYProvenienzaArchi.get(dcl.idArco).doubleValue();
						double yDst = mapYDestinazioneArchi.get(dcl.idArco).doubleValue();
						// Interpolation divides by lunghezza-1, the last point. Example: lunghezza
						// 11, progressiva 5, ySrc 100, yDst 200 gives y = 150.
						y = ySrc + ((yDst - ySrc) * dcl.progressiva) / (da.lunghezza - 1);					
				}
				// Trains with a category get its colour brightened and then attenuated. Trains
				// without one use the dark grey default.
				if(idClassifica != null){
					Color coloreClassifica = interfacciaOrario.getDatiComuni().getCategorieTreni().
					getCategoriaTrenoDaID(idClassifica).getColore();
					g2d.setColor(attenuaColore(coloreClassifica.brighter()));
				} else {
					g2d.setColor(COLORE_DEFAULT);
				}
				// Draws a 3x3 square centred on the point, from x-1 to x+1.
				g2d.fillRect((int)x-1,(int)y-1,3,3);
				
			}
			g2d.setColor(c);
		}
	}
	
	/**
	 * Clears the filter, so only this train is drawn.
	 */
	void mostraSoloQuestoTreno(IDTreno idTreno) {
		treniDaDisegnare.clear();
		treniDaDisegnare.add(idTreno);
		
	}

	void mostraAncheQuestoTreno(IDTreno idTreno) {
		treniDaDisegnare.add(idTreno);
	}

	void nonMostrareQuestoTreno(IDTreno idTreno) {
		treniDaDisegnare.remove(idTreno);
	}


	/**
	 * Repaints at once, so the change is visible immediately.
	 */
	public void setDisegnaPianificato(boolean disegnaPianificato) {
		this.disegnaPianificato = disegnaPianificato;
		pannelloGrafico.repaint();		
	}

	/**
	 * Each call rebuilds the filter from the routes' trains, discarding earlier mostra/nonMostrare
	 * changes.
	 */
	@Override
	void setPercorsi(TreeSet<DatiPercorso> percorsi){
		super.setPercorsi(percorsi);
		treniDaDisegnare = new HashSet<IDTreno>();
		for(DatiPercorso dp : percorsi){
			treniDaDisegnare.add(dp.idTreno);
		}
	}
	
}
