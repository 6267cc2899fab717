package com.cymelia.orarioGrafico;
import com.cymelia.base.eventi.SelezioneTrenoEvent;
import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.tween.Tween;
import com.cymelia.fondamentali.grafica.tween.TweenAccessor;
import com.cymelia.fondamentali.grafica.tween.TweenManager;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

public class LayerContenutoOrarioGrafico extends LayerGrafico implements
		SelezioneTrenoEvent {
	
	protected LayerOrarioGrafico layerOrarioGrafico;

	protected InterfacciaOrario interfacciaOrario;

	private Rectangle2D.Double rettangoloContenuto = null;

	private ModalitaNascondiStazioni modalitaNascondiStazioni = ModalitaNascondiStazioni.NESSUNO;

	private boolean usaColoriTipoDiArcoCustom = false;

	private Double larghezzaKmPoints;

	private TweenManager manager;
	
	private Double larghezzaNomiLocalita = null;

	private boolean disegnaOreArrivoPartenza;

	private Color COLORE_TDP_ADD = new Color(255, 225, 0, 255);
	private Color COLORE_TDP_ADD_NEGATIVE = new Color(255, 104, 0, 255);
	private Color COLORE_TDP_SUP = Color.GREEN.darker();
	private Color COLORE_TDP_SUP_NEGATIVE = Color.RED;
	private Color COLORE_TDP_ULT = Color.BLUE;
	private Color COLORE_TDP_ULT_NEGATIVE = new Color(255, 0, 170, 255);

	private Color COLORE_TDS_ADD = new Color(245, 211, 40, 255);
	private Color COLORE_TDS_SUP = new Color(46, 150, 65, 255);

	private Float spessorePianificatoFisso = null;
	
	private void disegnaTempiPercorrenza(Graphics2D g2d, Point2D p1,
			Point2D p2, DatiPercorso dp, AffineTransform at) {
		Color c = g2d.getColor();
		//Quando i dati del corrispondente DatiPercorso sono null, impediamo al
		//programma di disegnare i tempi di percorrenza.
		if (dp.oraArrivo == null) {
			return;
		}
		if (dp.passaggio == 1)
			return;
		int addRunTime = 0;
		int supRunTime = 0;
		int ultRunTime = 0;
		if (dp.idTreno.isTrenoSingolo()) {
			DatiPercorsoLocalita dpl = interfacciaOrario.getTreni()
					.getPercorso(dp.idTreno).get(dp.passaggio - 2);
			if (dpl.datiPercorsoArco == null) {
				return;
			}
			addRunTime = dpl.datiPercorsoArco.tempoPercorrenzaAddizionale == null ? 0
					: dpl.datiPercorsoArco.tempoPercorrenzaAddizionale;
			supRunTime = dpl.datiPercorsoArco.tempoPercorrenzaSupplementare == null ? 0
					: dpl.datiPercorsoArco.tempoPercorrenzaSupplementare;
			ultRunTime = dpl.datiPercorsoArco.tempoPercorrenzaUlteriore == null ? 0
					: dpl.datiPercorsoArco.tempoPercorrenzaUlteriore;
		} else {
			DatiFamigliaPercorsoLocalita dpl;
			if (dp.idTreno.getProgressivaTrenoFamiglia() != null) {
				// fermate inserite
				int passTagliati = 0;
				// The offset is taken from the first family location whose id matches this
				// passage. If none matches, it stays 0 and the passage number is used unchanged.
				for (DatiFamigliaPercorsoLocalita dfpl : interfacciaOrario
						.getFamiglie().getPercorsoFamiglia(
								dp.idTreno.getIDFamiglia())) {
					if (dfpl.idLocalita == dp.idLocalita) {
						passTagliati = dfpl.passaggio - dp.passaggio;
						break;
					}
				}
				// A start offset that would land before the first family passage means there is no
				// preceding arc, so nothing is drawn.
				if (dp.passaggio - 2 - passTagliati < 0)
					return;
				if (dp.passaggio - 2 + passTagliati < 0)
					dpl = null;
				else {
					dpl = interfacciaOrario.getFamiglie().getPercorsoFamiglia(
							dp.idTreno.getIDFamiglia())
							.get(dp.passaggio - 2 + passTagliati);
				}
			} else {
				LinkedList<DatiFamigliaPercorsoLocalita> percorsoFamiglia = interfacciaOrario
						.getFamiglie().getPercorsoFamiglia(
								dp.idTreno.getIDFamiglia());

				// fermate tagliate;
				int passTagliati = 0;
				// Walks the family route from the end backwards, so i counts positions from the
				// tail. passTagliati is the gap between that tail position and the train's own
				// passage number.
				for (int i = 1; i <= percorsoFamiglia.size(); i++) {
					final DatiFamigliaPercorsoLocalita dfpl = percorsoFamiglia
							.get(percorsoFamiglia.size() - i);
					if (dfpl.idLocalita == dp.idLocalita) {
						passTagliati = i - dp.passaggio;
						break;
					}
				}
				// Guards the computed index size - passaggio - passTagliati so that it stays
				// within [0, size). Outside that range the arc is not drawn.
				if ((percorsoFamiglia.size() - dp.passaggio - passTagliati < 0)
						|| percorsoFamiglia.size() - dp.passaggio
								- passTagliati >= percorsoFamiglia.size()) {
					return;
				}
				dpl = percorsoFamiglia
						.get(percorsoFamiglia.size() - dp.passaggio
								- passTagliati);

			}

			if ((dpl == null) || (dpl.datiFamigliaPercorsoArco == null)) {
				return;
			}
			addRunTime = dpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale == null ? 0
					: dpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale;
			
			// With percentage extensions the stored additional value is a percentage. It is
			// converted to seconds from the minimum run time and the arc length, overriding the
			// raw value read just above.
			if (interfacciaOrario.getFamiglie().isAllungamentiPercentualiAdd(dpl.idFamiglia)) {
				
				addRunTime = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(
						dpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale,
						dpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo,
						interfacciaOrario.getInfrastruttura().mapArchi().get(dpl.datiFamigliaPercorsoArco.idArco).lunghezza);
			}
			
			supRunTime = dpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare == null ? 0
					: dpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare;
			
			// The same percentage-to-seconds conversion as for the additional time, applied to the
			// supplementary time.
			if (interfacciaOrario.getFamiglie().isAllungamentiPercentualiSupp(dpl.idFamiglia)) {
				supRunTime = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(
						dpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare,
						dpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo,
						interfacciaOrario.getInfrastruttura().mapArchi().get(dpl.datiFamigliaPercorsoArco.idArco).lunghezza);
			}
			
			ultRunTime = dpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore == null ? 0
					: dpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore;
		}

		// The three points share p2's y and step back in time from the arrival: p3 = arrival -
		// ulterior, p4 = p3 - supplementary, p5 = p4 - additional. For example, arrival 3600 s
		// with ult 60, sup 30 and add 20 gives p3 at 3540, p4 at 3510 and p5 at 3490. Each band is
		// then the triangle from p1 to two adjacent points.
		Point2D p3 = at.transform(new Point2D.Double(getXSecondo(
				dp.oraArrivo - ultRunTime).doubleValue(), 0), null);
		p3.setLocation(p3.getX(), p2.getY());
		Point2D p4 = at.transform(
				new Point2D.Double(getXSecondo(
						(dp.oraArrivo - ultRunTime - supRunTime)).doubleValue(),
						0), null);
		p4.setLocation(p4.getX(), p2.getY());
		Point2D p5 = at.transform(
				new Point2D.Double(getXSecondo(
						(dp.oraArrivo - ultRunTime - supRunTime - addRunTime))
						.doubleValue(), 0), null);
		p5.setLocation(p5.getX(), p2.getY());

		 // riempimento
		if (ultRunTime != 0) {
			GeneralPath gp = new GeneralPath();
			gp.moveTo(p1.getX(), p1.getY());
			gp.lineTo(p2.getX(), p2.getY());
			gp.lineTo(p3.getX(), p3.getY());
			gp.closePath();
			//disegniamo il tempo di percorrenza ULTERIORE con colore diverso
			//in base al fatto che sia cioè positivo o negativo.
			g2d.setPaint(ultRunTime > 0 ? COLORE_TDP_ULT : COLORE_TDP_ULT_NEGATIVE);
			g2d.fill(gp);
		}
		if (supRunTime != 0) {
			GeneralPath gp = new GeneralPath();
			gp.moveTo(p1.getX(), p1.getY());
			gp.lineTo(p3.getX(), p3.getY());
			gp.lineTo(p4.getX(), p4.getY());
			gp.closePath();
			//disegniamo il tempo di percorrenza SUPPLEMENTARE con colore diverso
			//in base al fatto che sia cioè positivo o negativo.
			g2d.setPaint(supRunTime > 0 ? COLORE_TDP_SUP : COLORE_TDP_SUP_NEGATIVE);
			g2d.fill(gp);
		}
		if (addRunTime != 0) {
			GeneralPath gp = new GeneralPath();
			gp.moveTo(p1.getX(), p1.getY());
			gp.lineTo(p4.getX(), p4.getY());
			gp.lineTo(p5.getX(), p5.getY());
			gp.closePath();
			//disegniamo il tempo di percorrenza ADDIZIONALE con colore diverso
			//in base al fatto che sia cioè positivo o negativo.
			g2d.setColor(addRunTime > 0 ? COLORE_TDP_ADD : COLORE_TDP_ADD_NEGATIVE);
			g2d.fill(gp);
		}

		// Restores the colour the caller had set, since every fill above changes the paint.
		g2d.setColor(c);
	}

	private void disegnaTempiSosta(Graphics2D g2d, Point2D p1, DatiPercorso dp,
			AffineTransform at) {
		if (dp.oraPartenza == null) {
			return;
		}
		// calcolo del tempo di sosta
			
		Point2D p3=p1;
		
		// Only stopping passages get dwell bands. Transits and every other passage type draw
		// nothing.
		switch (dp.tipoPassaggio) {
		case FERMATA_SERVIZIO:
		case FERMATA_DISCESA:
		case FERMATA_SALITA:
		case FERMATA:
			int supStopTime;
			int addStopTime;
			if(dp.idTreno.isTrenoSingolo()){
				DatiPercorsoLocalita dpl = interfacciaOrario.getTreni()
						.getPercorso(dp.idTreno).get(dp.passaggio - 1);
				// Negative or missing dwell times count as 0, so only positive values produce a
				// band.
				supStopTime = (dpl.tempoDiSostaSupplementare != null)
						&& (dpl.tempoDiSostaSupplementare >= 0) ? dpl.tempoDiSostaSupplementare
						: 0;
				addStopTime = (dpl.tempoDiSostaAddizionale != null)
						&& (dpl.tempoDiSostaAddizionale >= 0) ? dpl.tempoDiSostaAddizionale
						: 0;
				
			
			}else{
				DatiFamigliaPercorsoLocalita dpl;
				if(dp.idTreno.getProgressivaTrenoFamiglia() != null){
					dpl = interfacciaOrario.getFamiglie()
							.getPercorsoFamiglia(dp.idTreno.getIDFamiglia()).get(dp.passaggio-1);
					supStopTime = (dpl.tempoDiSostaSupplementare != null)
							&& (dpl.tempoDiSostaSupplementare >= 0) ? dpl.tempoDiSostaSupplementare
							: 0;
					addStopTime = (dpl.tempoDiSostaAddizionale != null)
							&& (dpl.tempoDiSostaAddizionale >= 0) ? dpl.tempoDiSostaAddizionale
							: 0;
					
				}else{
					LinkedList<DatiFamigliaPercorsoLocalita> percorsoFamiglia = interfacciaOrario.getFamiglie()
							.getPercorsoFamiglia(dp.idTreno.getIDFamiglia());
					// For families without a progressive number the route is read from the tail,
					// the same way the run-time bands are.
					dpl = percorsoFamiglia.get(percorsoFamiglia.size()-dp.passaggio);
					supStopTime = (dpl.tempoDiSostaSupplementare != null)
							&& (dpl.tempoDiSostaSupplementare >= 0) ? dpl.tempoDiSostaSupplementare
							: 0;
					addStopTime = (dpl.tempoDiSostaAddizionale != null)
							&& (dpl.tempoDiSostaAddizionale >= 0) ? dpl.tempoDiSostaAddizionale
							: 0;
					
				}
						
				
			}

			
			// The supplementary band spans from p1 back to departure minus the supplementary time.
			// It is a fixed 18 pixels tall, drawn upward from the line.
			if (supStopTime > 0) {
				Point2D p2 = at.transform(new Point2D.Double(getXSecondo(
						dp.oraPartenza - supStopTime).doubleValue(), 0), null);
				p2.setLocation(p2.getX(), p1.getY());

				GeneralPath gp= new GeneralPath();
				gp.moveTo(p3.getX(), p3.getY());
				gp.lineTo(p2.getX(), p2.getY());
				gp.lineTo(p2.getX(), p2.getY()-18);
				gp.lineTo(p3.getX(), p3.getY()-18);
				gp.closePath();

				g2d.setColor(COLORE_TDS_SUP);
				g2d.fill(gp);
			}
			// The additional band sits just before the supplementary one, from departure - sup
			// back to departure - sup - add. This keeps the two bands adjacent without
			// overlapping.
			if (addStopTime > 0) {
				Point2D p2 = at.transform(new Point2D.Double(getXSecondo(
						dp.oraPartenza - supStopTime).doubleValue(), 0), null);
				Point2D p4 = at.transform(new Point2D.Double(getXSecondo(
						dp.oraPartenza - supStopTime - addStopTime).doubleValue(), 0), null);
				p2.setLocation(p2.getX(), p1.getY());
				p4.setLocation(p4.getX(), p1.getY());

				GeneralPath gp= new GeneralPath();
				gp.moveTo(p2.getX(), p2.getY());
				gp.lineTo(p4.getX(), p4.getY());
				gp.lineTo(p4.getX(), p4.getY()-18);
				gp.lineTo(p2.getX(), p2.getY()-18);
				gp.closePath();

				g2d.setColor(COLORE_TDS_ADD);
				g2d.fill(gp);
			}
			break;
		default:
			break;
		}
	}
	
	public void disegnaAllaFine(Graphics2D g2d, Map<Integer, Double> mapYCorretteLocalita) {
	}
	
	/**
	 * @param spessore the spessorePianificatoFisso to set
	 */
	public void setSpessorePianificatoFisso(Float spessore) {
		this.spessorePianificatoFisso = spessore;
		// Pushes the fixed thickness to every train already built, so that existing and future
		// trains match.
		for(TrenoOrarioGrafico tog : this.mapTrenoOrarioGrafico.values()){
			tog.setSpessoreFisso(spessore);
		}
	}

	private Map<IDTreno, TrenoOrarioGrafico> mapTrenoOrarioGrafico = new HashMap<IDTreno, TrenoOrarioGrafico>();
	

	void setModalitaNascondiStazioni(ModalitaNascondiStazioni cpsemNascondiStazioni) {
		this.modalitaNascondiStazioni = cpsemNascondiStazioni;
		// Hiding stations changes the layout, so the cached widths are cleared to be recomputed.
		// The back buffer is invalidated to force a redraw.
		this.larghezzaKmPoints = null;
		this.larghezzaNomiLocalita = null;
		invalidaBackBuffer();
	}

	private boolean isFiltroTreniAttivo = false;

	void setIsFiltroTreniAttivo(boolean b) {
		isFiltroTreniAttivo = b;
	}

	boolean isFiltroTreniAttivo() {
		return isFiltroTreniAttivo;
	}


	void setUsaColoriTipoDiArcoCustom(boolean b) {
		this.usaColoriTipoDiArcoCustom = b;
	}
		
	private class LocalitaAccessor implements TweenAccessor<LocalitaOrarioGrafico> {

		/**
		 * Exposes one value, the real-time height of the location. A null target reads as 0.
		 */
		public int getValues(LocalitaOrarioGrafico target, int tweenType, float[] returnValues) {
			if (target == null) {
				returnValues[0] = 0.0f;
				return 1;
			}
			returnValues[0] = (float) target.getAltezzaTempoReale();
			return 1;

		}

		public void setValues(LocalitaOrarioGrafico target, int tweenType, float[] newValues) {
			if (target == null)
				return;
			target.setAltezzaTempoReale(newValues[0]);
		}

	};

	class Animator {
		private Toolkit toolkit;
		private Timer timer;
		private boolean interrupted=false;
		private LocalitaOrarioGrafico log;

		Animator(LocalitaOrarioGrafico log) {
			this.log=log;
			toolkit = Toolkit.getDefaultToolkit();
			timer = new Timer();
		}

		/**
		 * Each start builds a new TweenManager and replaces the timer. This cancels any earlier
		 * animation, because a cancelled Timer cannot be reused.
		 */
		private void avvia(double valoreFinale) {
			
			this.interrupted=false;
			
			// setup tween
			manager = new TweenManager();
			Tween.set(log, 0);
			Tween.to(log, 0, 30).target((float) valoreFinale, (float) valoreFinale).start(manager);
			timer.cancel();
			timer = new Timer();
			// Ticks every 10 ms. Each tick advances the tween by one unit toward the target
			// height.
			timer.schedule(new CustomTimerTask(valoreFinale), 0, 10);
		}

		private void close() {
			try {
				timer.cancel();
			} catch (Exception e) {
			}
		}

		private class CustomTimerTask extends TimerTask {
			
			double valoreFinale;

			private CustomTimerTask(double valoreFinale) {
				this.valoreFinale=valoreFinale;
			}
			

			@Override
			public void run() {
				// Stops once interrupted, once the location is gone, or once the height is within
				// 1e-6 of the target.
				if(interrupted ||(log == null)
						|| !(Math.abs(log.getAltezzaTempoReale() - valoreFinale) > 0.000001)){
					timer.cancel();
					return;
				}
				manager.update(1);
				// Two-axis zoom is forced only while the limits are recomputed for the new
				// heights, then released.
				setForzaZoomDueAssi(true);
				aggiornaZoomMassimoEMinimo(rettangoloContenuto,false);
				aggiornaTraslazioneMassimaEMinima(rettangoloContenuto);
				setForzaZoomDueAssi(false);
				
				pannelloGrafico.repaint();
			}
		}
	}


	/**
	 * @return the disegnaOreArrivoPartenza
	 */
	public boolean isDisegnaOreArrivoPartenza() {
		return disegnaOreArrivoPartenza;
	}




	/**
	 * @param disegnaOreArrivoPartenza the disegnaOreArrivoPartenza to set
	 */
	public void setDisegnaOreArrivoPartenza(boolean disegnaOreArrivoPartenza) {
		this.disegnaOreArrivoPartenza = disegnaOreArrivoPartenza;
		this.layerOrarioGrafico.orarioGraficoBase.repaint();
	}


	void scriviStringa(Graphics2D g2d, String str, double x, double y) {
		scriviStringa(g2d, str, x, y, false);
	}
	
	void scriviStringa(Graphics2D g2d, String str, double x, double y, boolean rightAlign) {
		Shape s = getStringShape(g2d, str);
		if (rightAlign) {
			// For right alignment the shape's width is subtracted, so the text ends at x. The
			// translation is undone afterwards, leaving the transform as it was.
			g2d.translate(x - s.getBounds().getWidth(), y);
			g2d.fill(s);
			g2d.translate(-x + s.getBounds().getWidth(), -y);
		} else {
			g2d.translate(x, y);
			g2d.fill(s);
			g2d.translate(-x, -y);
		}
	}

	private Shape getStringShape(Graphics2D g2d, String str) {
		// The cache key joins the font description and the text, so the same string in another
		// font gets its own shape.
		String key = g2d.getFont().toString() + "+" + str;
		if (!pannelloGrafico.cacheGrafica.contieneShapeTesto(key)) {
			return pannelloGrafico.cacheGrafica.creaShapeTesto(str, key, g2d.getFont(), g2d);
		} else
			return pannelloGrafico.cacheGrafica.getShapeTesto(key);
	}
	
	private TreeSet<ElementoBlocco> gradiniOccupazione;
	private List<ElementoPunto> traccia;
	private List<ElementoCerchio> conflitti;


	/**
	 * @return the gradiniOccupazione
	 */
	Set<ElementoBlocco> getGradiniOccupazione() {
		return gradiniOccupazione;
	}


	/**
	 * @param gradiniOccupazione the gradiniOccupazione to set
	 */
	 void setGradiniOccupazione(List<ElementoBlocco> gradiniOccupazione) {
		if (gradiniOccupazione == null)
			this.gradiniOccupazione = null;
		else
			this.gradiniOccupazione = new TreeSet<ElementoBlocco>(gradiniOccupazione);
	}


	/**
	 * @param traccia the traccia to set
	 */
	 void setTraccia(List<ElementoPunto> traccia) {
		this.traccia = traccia;
	}


	/**
	 * @param conflitti the conflitti to set
	 */
	 void setConflitti(List<ElementoCerchio> conflitti) {
		this.conflitti = conflitti;
	}
	
}
