/*
 * Draws and edits a network diagram of placed stations linked by arcs for the train families of
 * selected services, and handles hover, box selection, popup menus and deletion on it. Placed
 * stations live in mapLocalitaInserite and external arcs in mapFamigliaArchiEsterni, indexed by
 * family, then by run within the hour, then by a stop number. aggiungiLocalita, rimuoviLocalita,
 * aggiungiServizi, rimuoviServizi and prettify change both maps together, so that each run's chain
 * of arcs links consecutive placed stops of the family's route. Only families whose cadence
 * divides an hour or is a whole number of hours are drawn, with one chain per run per hour. Where
 * a route continues through a placed station, the incoming and outgoing arcs are joined there by
 * an internal arc that the station holds.
 */
package com.cymelia.reticolare2;

import com.cymelia.fondamentali.EditorAngolo;
import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.EditorEtichettaGrafica;
import com.cymelia.fondamentali.grafica.EtichettaGrafica;
import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.fondamentali.grafica.PannelloGrafico;
import com.cymelia.layoutStazione.LayoutStazione;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class LayerReticolare extends LayerGrafico {

	/**
	 * Stations placed on the diagram, keyed by locality id; arcs are only ever created between
	 * stops found in this map.
	 */
	Map<Integer, LocalitaReticolare> mapLocalitaInserite = new HashMap<>();
	/**
	 * External arcs: family id, then a list indexed by run within the hour (corsa), then a map
	 * keyed by the arc's passaggioPrec.
	 */
	Map<Integer, List<Map<Integer, ArcoEsternoReticolare>>> mapFamigliaArchiEsterni = new HashMap<>();

	Set<Integer> classifichePermesse = new HashSet<>();
	Set<Integer> collezioniPermesse = new HashSet<>();
	/**
	 * Ids of the services being drawn; arcs are built only for families whose first periodicity
	 * entry names one of these.
	 */
	Set<Integer> setServiziInseriti = new HashSet<>();


	protected final InterfacciaOrario interfacciaOrario;

	private IDatiTipoCodice tipoCodice;

	Map<Integer, DatiCollezione> mapCollezioni;

	private JPopupMenu jPopupMenuLocalita;
	private JMenuItem jMenuItemLocalitaRuota;
	private JMenuItem jMenuItemLocalitaApriLayout;
	/**
	 * Station whose popup menu was opened last; the station menu actions read it.
	 */
	private LocalitaReticolare localitaCliccata = null;

	/**
	 * Label whose popup menu was opened last; the label menu actions read it.
	 */
	private EtichettaGrafica etichettaCliccata = null;

	/**
	 * Optional owner that receives the loading state while a station layout is being opened.
	 */
	public Reticolare reticolare = null;

	// Risorse
	private ResourceBundle testi;

	/**
	 * Locality waiting to be placed by the next left click; while set, a square follows the mouse.
	 */
	protected Integer idLocalitaCursore;
	private JPopupMenu jPopupMenuEtichette;
	private JMenuItem jMenuItemEtichetteEdit;
	private JMenuItem jMenuItemEtichetteRuota;
	boolean disegnaDirezioniTreni;
	boolean disegnaTempiPercorrenza;
	boolean disegnaOrari;

	public LayerReticolare(PannelloGrafico pannelloGrafico, InterfacciaOrario interfacciaOrario, Map<Integer, DatiCollezione> mapCollezioni) {
		super(pannelloGrafico);

		// Legge il file dei testi
		try {
			// The process exits if the text bundle is missing or its VersioneProgramma entry
			// differs from the program version, so later getString calls run only with a matching
			// bundle.
			testi = ResourceBundle.getBundle("com.cymelia.reticolare2.testi", TrenoMain.lingua);
			if(!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
				System.exit(0);
			}
		} catch (MissingResourceException e) {
			System.exit(0);
		}

		this.interfacciaOrario = interfacciaOrario;
		this.mapCollezioni = mapCollezioni;

		// Must run after the bundle is loaded, since every menu label is read from it.
		inizializzaPopupMenu();
	}

	@Override
	public boolean isPrintable() {
		return true;
	}

	@Override
	public boolean isOggettiGraficiModificati() {
		return false;
	}

	@Override
	public void disegnaOggettiHoverOSelezionati(Graphics2D g2d) {
		super.disegnaOggettiHoverOSelezionati(g2d);

		// Evidenzia i lati delle località sotto il mouse
		for(OggettoGrafico og : getOggettiHover()) {
			if(og instanceof LocalitaReticolare.LatoLocalita ll) {
				ll.disegna(g2d, Defaults.TipoRappresentazione.EVIDENZIATO);
			}
		}

		for(OggettoGrafico og : getOggettiHover()) {
			if(og instanceof LocalitaReticolare.LatoLocalita ll) {
				ll.disegna(g2d, Defaults.TipoRappresentazione.EVIDENZIATO);
			}
		}

		// While a station waits to be placed, a 10x10 square centred on the mouse is drawn. The
		// transform is reset to identity first, so the square sits at panel pixel coordinates.
		if(idLocalitaCursore!=null) {
			g2d.setTransform(new AffineTransform());
			Point p = pannelloGrafico.getPosizioneMouse();
			if(p!=null) {
				g2d.setColor(LocalitaReticolare.COLORE_RIEMPIMENTO_STANDARD);
				g2d.fillRect(p.x-5,p.y-5,10,10);
				g2d.setColor(LocalitaReticolare.COLORE_BORDO_STANDARD);
				g2d.drawRect(p.x-5,p.y-5,10,10);
			}
		}
	}

	@Override
	public void disegna(Graphics2D g2d) {
		// The incoming transform is saved here and restored at the end, so changes made while
		// drawing arcs, stations or labels do not carry over to the caller.
		AffineTransform at = g2d.getTransform();

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		//Disegna gli archi
		initSVGGroup(g2d,"external edges");
		// Arcs are drawn first, stations over them and labels last. Each initSVGGroup is paired
		// with an endSVGGroup, so the groups nest as all edges, then one group per family run,
		// then single arcs.
		for(Map.Entry<Integer, List<Map<Integer, ArcoEsternoReticolare>>> e : mapFamigliaArchiEsterni.entrySet()) {
			int idFamiglia = e.getKey();

			for(Map<Integer, ArcoEsternoReticolare> maer : e.getValue()) {
				initSVGGroup(g2d,"train group " + interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia) + " external edges");
				for(ArcoEsternoReticolare aer : maer.values()) {
					// Arcs marked as not to be drawn get no SVG group at all.
					if(aer.isDaDisegnare()) {
						initSVGGroup(g2d,"external edge");
						aer.disegna(g2d, Defaults.TipoRappresentazione.STANDARD);
						endSVGGroup(g2d);
					}
				}
				endSVGGroup(g2d);
			}
		}
		endSVGGroup(g2d);

		initSVGGroup(g2d,"stations");
		for(LocalitaReticolare lr : mapLocalitaInserite.values()) {
			initSVGGroup(g2d,"station");
			lr.disegna(g2d, Defaults.TipoRappresentazione.STANDARD);
			endSVGGroup(g2d);
		}
		endSVGGroup(g2d);

		initSVGGroup(g2d,"station labels");
		for(LocalitaReticolare lr : mapLocalitaInserite.values()) {
			lr.disegnaEtichetta(g2d, Defaults.TipoRappresentazione.STANDARD);
		}
		endSVGGroup(g2d);

		g2d.setTransform(at);
	}

	@Override
	public void close() {
		//Do nothing
	}

	@Override
	public Collection<OggettoGrafico> updateOggettiHover() {
		// The tooltip is cleared first and set again only when an external arc or one of its
		// vertices is hit.
		pannelloGrafico.setToolTipText(null);

		Point p = pannelloGrafico.getPosizioneMouse();
		Point2D.Double p2 = new Point2D.Double(p.x, p.y);

		// Searches in a fixed priority: labels, then external arc vertices and arcs, then for each
		// station its sides and its internal arc vertices and arcs, and finally station bodies.
		// The first hit wins, and the hover set is stored before returning; an empty set is stored
		// when nothing is hit.
		Set<OggettoGrafico> s = new HashSet<>();

		// Cerca un'etichetta
		for(LocalitaReticolare lr : mapLocalitaInserite.values()) {
			if(lr.etichetta.contienePunto(p2)) {
				s.add(lr.etichetta);
				setOggettiHover(s);
				return s;
			}
		}

		// Cerca un vertice di un arco esterno o un arco esterno
		for(List<Map<Integer, ArcoEsternoReticolare>> lmaer : mapFamigliaArchiEsterni.values()) {
			for(Map<Integer, ArcoEsternoReticolare> saer : lmaer) {
				for(ArcoEsternoReticolare aer : saer.values()) {
					if(aer.isDaDisegnare()) {
						// Vertices are tested before the arc body, so a bend point lying on its
						// own arc is picked instead of the arc.
						for(VerticeArcoReticolare v : aer.vertici) {
							if(v.contienePunto(p2)) {
								s.add(v);
								setOggettiHover(s);
								pannelloGrafico.setToolTipText(MessageFormat.format(testi.getString("Reticolare.arcoFamiglia"),
										interfacciaOrario.getFamiglie().getDescrizioneFamiglia(aer.idFamiglia)));
								return s;
							}
						}

						if(aer.contienePunto(p2)) {
							s.add(aer);
							setOggettiHover(s);
							pannelloGrafico.setToolTipText(MessageFormat.format(testi.getString("Reticolare.arcoFamiglia"),
									interfacciaOrario.getFamiglie().getDescrizioneFamiglia(aer.idFamiglia)));
							return s;
						}
					}
				}
			}
		}

		// Cerca un lato di una stazione o un arco interno
		for(LocalitaReticolare lr : mapLocalitaInserite.values()) {
			// Cerca un lato di stazione
			for(LocalitaReticolare.LatoLocalita ll : lr.lati.values()) {
				// Unlike the other searches, every side of this station under the point is
				// collected, so overlapping sides at a corner are hovered together.
				if(ll.contienePunto(p2)) {
					s.add(ll);
				}
			}

			// A station's sides are returned before its internal arcs are checked, and that
			// station's internal arcs before the next station's sides.
			if(!s.isEmpty()) {
				setOggettiHover(s);
				return s;
			}

			// Cerca un vertice di un arco interno
			for(List<Map<Integer, ArcoInternoReticolare>> lm : lr.mapArchiInterniFamiglia.values()) {
				for(Map<Integer, ArcoInternoReticolare> m : lm) {
					for(ArcoInternoReticolare air : m.values()) {
						if(air.isDaDisegnare()) {
							for(VerticeArcoReticolare v : air.vertici) {
								if(v.contienePunto(p2)) {
									s.add(v);
									setOggettiHover(s);
									return s;
								}
							}

							if(air.contienePunto(p2)) {
								s.add(air);
								setOggettiHover(s);
								return s;
							}
						}
					}
				}
			}
		}

		// Cerca una stazione
		for(LocalitaReticolare lr : mapLocalitaInserite.values()) {
			// Station bodies come last, so labels, arcs and sides lying over a station take
			// precedence.
			if(lr.contienePunto(p2)) {
				s.add(lr);
				setOggettiHover(s);
				return s;
			}
		}

		setOggettiHover(s);
		return s;
	}

	@Override
	public Collection<OggettoGrafico> selezionaArea(Rectangle2D.Double rettangoloSelezione, boolean contenutoCompletamente) {
		//aggiorna le etichette
		for(LocalitaReticolare lr : mapLocalitaInserite.values()) {
			// The condition reads as (full containment required and contained) or (intersection
			// enough and intersecting), since && binds tighter than ||.
			if(contenutoCompletamente && lr.etichetta.contenutoInRettangolo(rettangoloSelezione) ||
					!contenutoCompletamente && lr.etichetta.intersecaRettangolo(rettangoloSelezione)) {
				addOggettoSelezionato(lr.etichetta);
			}

			// aggiorna le località
			if(contenutoCompletamente && lr.contenutoInRettangolo(rettangoloSelezione) ||
					!contenutoCompletamente && lr.intersecaRettangolo(rettangoloSelezione)) {
				// A selected station takes the place of its label, so a label chosen just above is
				// dropped again.
				if(getOggettiSelezionati().contains(lr.etichetta)) {
					removeOggettoSelezionato(lr.etichetta);
				}

				addOggettoSelezionato(lr);
			}

			// Invece degli oggetti proprio dentro all'area, seleziona i vertici interni
			// contenuti nell'area
			if(!getOggettiSelezionati().contains(lr)) {
				// The bend vertices of drawn internal arcs are added only for stations not
				// selected as a whole; a selected station's vertices are left out.
				Set<VerticeArcoReticolare> verticiArcoSelezionati = new HashSet<>();
				for(List<Map<Integer, ArcoInternoReticolare>> lm : lr.mapArchiInterniFamiglia.values()) {
					for(Map<Integer, ArcoInternoReticolare> m : lm) {
						for(ArcoInternoReticolare air : m.values()) {
							if(air.isDaDisegnare()) {
								for(VerticeArcoReticolare v : air.vertici) {
									if(contenutoCompletamente && v.contenutoInRettangolo(rettangoloSelezione) ||
											!contenutoCompletamente && v.intersecaRettangolo(rettangoloSelezione)) {
										verticiArcoSelezionati.add(v);
									}
								}
							}
						}
					}
				}

				for(VerticeArcoReticolare v : verticiArcoSelezionati) {
					addOggettoSelezionato(v);
				}
			}
		}

		// Se non ha ancora selezionato nulla, seleziona i vertici degli archi esterni
		Set<VerticeArcoReticolare> verticiArcoSelezionati = new HashSet<>();
		// External arc vertices are gathered in every case but added only if the whole selection
		// is still empty after the station pass. A box that catches any station, label or internal
		// vertex therefore ignores them.
		for(List<Map<Integer, ArcoEsternoReticolare>> lmaer : mapFamigliaArchiEsterni.values()) {
			for(Map<Integer, ArcoEsternoReticolare> m : lmaer) {
				for(ArcoEsternoReticolare aer : m.values()) {
					if(aer.isDaDisegnare()) {
						for(VerticeArcoReticolare v : aer.vertici) {
							if(contenutoCompletamente && v.contenutoInRettangolo(rettangoloSelezione) ||
									!contenutoCompletamente && v.intersecaRettangolo(rettangoloSelezione)) {
								verticiArcoSelezionati.add(v);
							}
						}
					}
				}
			}
		}

		if(getOggettiSelezionati().isEmpty()) {
			for(VerticeArcoReticolare v : verticiArcoSelezionati) {
				addOggettoSelezionato(v);
			}
		}

		return getOggettiSelezionati();
	}

	@Override
	public boolean clickSinistro(MouseEvent evt) {
		//Se c'è una località sul cursore, la inserisce nel disegno
		if(idLocalitaCursore!=null) {
			// A pending station is placed at the mouse position and the click is consumed;
			// otherwise the base layer handles the click.
			aggiungiLocalita(idLocalitaCursore);
			idLocalitaCursore = null;
		} else {
			return super.clickSinistro(evt);
		}
		return true;
	}

	@Override
	public boolean clickDestro(MouseEvent evt) {
		Point point = evt.getPoint();

		// The first hovered object that is a station or a label opens the matching menu and is
		// kept as the target of its actions. Other hovered kinds are skipped, and false is
		// returned if none match.
		for(OggettoGrafico og : getOggettiHover()) {
			if(og instanceof LocalitaReticolare lr) {
				jPopupMenuLocalita.show(pannelloGrafico, point.x, point.y);
				localitaCliccata = lr;
				return true;
			} else if(og instanceof EtichettaGrafica eg) {
				jPopupMenuEtichette.show(pannelloGrafico, point.x, point.y);
				etichettaCliccata = eg;
				return true;
			}
		}

		return false;
	}

	private void inizializzaPopupMenu() {
		jPopupMenuLocalita = new JPopupMenu();

		jMenuItemLocalitaApriLayout = new JMenuItem();
		jMenuItemLocalitaRuota = new JMenuItem();

		jMenuItemLocalitaApriLayout.setText(testi.getString("Reticolare.apriLayoutLocalita"));
		jPopupMenuLocalita.add(jMenuItemLocalitaApriLayout);

		jMenuItemLocalitaRuota.setText(testi.getString("Reticolare.ruotaLocalita"));
		jPopupMenuLocalita.add(jMenuItemLocalitaRuota);


		// Both menus only forward to the handler methods, which read the clicked object when they
		// run.
		jMenuItemLocalitaApriLayout.addActionListener((ActionEvent evt) -> {
			jMenuItemLocalitaApriLayoutActionPerformed(evt);
		});
		jMenuItemLocalitaRuota.addActionListener((ActionEvent evt) -> {
			jMenuItemLocalitaRuotaActionPerformed(evt);
		});

		jPopupMenuEtichette = new JPopupMenu();

		jMenuItemEtichetteEdit = new JMenuItem();
		jMenuItemEtichetteRuota = new JMenuItem();

		jMenuItemEtichetteEdit.setText(testi.getString("Reticolare.modificaEtichetta"));
		jPopupMenuEtichette.add(jMenuItemEtichetteEdit);

		jMenuItemEtichetteRuota.setText(testi.getString("Reticolare.ruotaEtichetta"));
		jPopupMenuEtichette.add(jMenuItemEtichetteRuota);

		jMenuItemEtichetteEdit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jMenuItemEtichetteEditActionPerformed(evt);
			}
		});

		jMenuItemEtichetteRuota.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jMenuItemEtichetteRuotaActionPerformed(evt);
			}
		});
	}

	private void jMenuItemLocalitaApriLayoutActionPerformed(ActionEvent evt) {
		if(localitaCliccata==null) {
			return;
		}

		// Opens the layout view for the station that was right-clicked last.
		apriLayoutLocalita(localitaCliccata.dl);
	}

	private void jMenuItemEtichetteEditActionPerformed(ActionEvent evt) {
		if(etichettaCliccata==null) {
			return;
		}

		// The editor gets the labels of every selected label and every selected station, not just
		// the clicked one; the clicked label only gates the action. If nothing is selected, the
		// set is empty.
		Set<EtichettaGrafica> s = new HashSet<>();
		for(OggettoGrafico og : getOggettiSelezionati()) {
			if(og instanceof EtichettaGrafica eg) {
				s.add(eg);
			} else if(og instanceof LocalitaReticolare lr) {
				s.add(lr.etichetta);
			}
		}

		EditorEtichettaGrafica editor = new EditorEtichettaGrafica(pannelloGrafico, true, s, false);
		editor.setVisible(true);

		// Labels may have changed, so the back buffer is invalidated before repainting.
		invalidaBackBuffer(false);
		pannelloGrafico.repaint();
	}

	private void jMenuItemEtichetteRuotaActionPerformed(ActionEvent evt) {
		if(etichettaCliccata==null) {
			return;
		}

		// The new angle is applied only when okPressed is true after setVisible returns; otherwise
		// the old angle stays.
		EditorAngolo editorAngolo = new EditorAngolo(true, etichettaCliccata.getAngolo());
		editorAngolo.setVisible(true);
		if(editorAngolo.okPressed) {
			etichettaCliccata.setAngolo(editorAngolo.angolo);
		}

		invalidaBackBuffer(false);
		pannelloGrafico.repaint();
	}

	/**
	 * Determina se un oggetto DatiLocalita rappresenta una stazione.
	 * @param dl
	 * @return
	 */
	public boolean isSTA(DatiLocalita dl) {
		return dl.getTipo().isStazione();
	}

	/***
	 * Determina se un oggetto DatiLocalita rappresenta un bivio
	 * @param dl
	 */
	public boolean isJUN(DatiLocalita dl) {
		return dl.getTipo().isBivio();
	}

	/**
	 * Determina se un oggetto DatiLocalita rappresenta una fermata
	 * @param dl
	 * @return
	 */
	public boolean isHAL(DatiLocalita dl) {
		return dl.getTipo().isFermata();
	}

	@Override
	public void escapeKeyPress() {
		// Escape also cancels a station that is waiting to be placed.
		clearOggettiSelezionati();
		idLocalitaCursore = null;
	}

	@Override
	public Collection<OggettoGrafico> deleteKeyPress() {
		// Only removed stations are returned; deleted bend vertices change their arcs but are not
		// reported.
		Set<OggettoGrafico> s = new HashSet<>();
		for(OggettoGrafico og : getOggettiSelezionati()) {
			if(og instanceof LocalitaReticolare lr) {
				rimuoviLocalita(lr.dl.idLocalita);
				s.add(lr);
			}

			// Head vertices are never deleted here. Other vertices are removed from whichever arc
			// holds them, external or internal, and that arc is invalidated.
			if(og instanceof VerticeArcoReticolare && !(og instanceof VerticeDiTestaArcoReticolare)) {
				VerticeArcoReticolare v = (VerticeArcoReticolare) og;
				if(v.arcoEsterno!=null) {
					v.arcoEsterno.vertici.remove(v);
					v.arcoEsterno.invalida();
				}
				if(v.arcoInterno!=null) {
					v.arcoInterno.vertici.remove(v);
					v.arcoInterno.invalida();
				}
			}
		}

		// Selection and hover are cleared because they may still reference the removed stations or
		// vertices.
		clearOggettiSelezionati();
		clearOggettiHover();
		return s;
	}

	private boolean apriLayoutLocalita(DatiLocalita dl) {
		// If a Reticolare is attached, it shows a loading state that the worker thread ends
		// through sblocca.
		if(reticolare!=null) {
			reticolare.setInCaricamento(testi.getString("Reticolare.aperturaLayoutStazione"));
		}

		// The layout is opened on a new thread and the method returns true without waiting.
		// Exceptions are only printed, and sblocca runs after the try block either way, so the
		// loading state ends even on failure.
		new Thread() {
			@Override
			public void run() {
				pannelloGrafico.shiftUp();
				pannelloGrafico.ctrlUp();
				try {
					// The action is looked up by class name and cast to LayoutStazione. The
					// current tipoCodice is passed with the station id; it is null if
					// setTipoCodice never received a value.
					LayoutStazione ls = (LayoutStazione) pannelloGrafico.trenoBase.eseguiAzione("com.cymelia.layoutStazione.LayoutStazione");
					ls.updateTipoCodice(tipoCodice);
					ls.setTipoCodiceELocalita(tipoCodice, dl.idLocalita);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				if(reticolare!=null) {
					reticolare.sblocca();
				}
			}
		}.start();

		return true;
	}

	private void jMenuItemLocalitaRuotaActionPerformed(ActionEvent evt) {
		if(localitaCliccata==null) {
			return;
		}

		// Same flow as label rotation, applied to the right-clicked station.
		EditorAngolo editorAngolo = new EditorAngolo(true, localitaCliccata.getAngolo());
		editorAngolo.setVisible(true);
		if(editorAngolo.okPressed) {
			localitaCliccata.setAngolo(editorAngolo.angolo);
		}

		invalidaBackBuffer(false);
		pannelloGrafico.repaint();
	}

	void rimuoviServizi(Set<Integer> setServizi) {
		for(Integer idServizio : setServizi) {
			// Each service leaves the set first, so later rebuilds by prettify or aggiungiLocalita
			// no longer include it.
			setServiziInseriti.remove(idServizio);

			// Trova le famiglie di quel servizio
			Set<IDTreno> setTreni = interfacciaOrario.getTreni().getListaIDTreni();

			// A family counts when one of its trains is not a single train, its first periodicity
			// entry names this service, and its cadence passes the hourly test. For example, 1800
			// passes because 3600 % 1800 is 0, 7200 passes because 7200 % 3600 is 0, and 2400
			// fails both tests.
			Set<Integer> setFamiglie = new HashSet<>();
			for(IDTreno idTreno : setTreni) {
				if(!idTreno.isTrenoSingolo()) {
					int idFamiglia = idTreno.getIDFamiglia();
					LinkedList<DatiPeriodicitaFamiglia> listaPeriodicita = interfacciaOrario.getFamiglie().getPeriodicitaFamiglia(idFamiglia);
					if(!listaPeriodicita.isEmpty() && idServizio.equals(listaPeriodicita.getFirst().idServizio)) {
						int cadenza = interfacciaOrario.getFamiglie().getCadenzaFamiglia(idFamiglia);

						if(cadenza % 3600 == 0 || 3600 % cadenza == 0) {
							setFamiglie.add(idFamiglia);
						}
					}
				}
			}

			// Cancella gli archi interni a localita di quelle famiglie
			for(LocalitaReticolare lr : mapLocalitaInserite.values()) {
				// Removing the family keys from each station drops all internal arcs of those
				// families at once, for every run.
				lr.mapArchiInterniFamiglia.keySet().removeAll(setFamiglie);
			}

			// Cancella gli archi esterni a localita di quelle famiglie
			for(Integer idFamiglia : setFamiglie) {
				List<Map<Integer, ArcoEsternoReticolare>> lmaer = mapFamigliaArchiEsterni.get(idFamiglia);
				if(lmaer==null) {
					continue;
				}

				for(Map<Integer, ArcoEsternoReticolare> maer : lmaer) {
					for(ArcoEsternoReticolare aer: maer.values()) {
						// Each external arc of the family is detached from both end stations
						// before the family's entry is removed. Both ends are looked up in
						// mapLocalitaInserite, where arcs are created.
						mapLocalitaInserite.get(aer.idLocalitaProvenienza).rimuoviArco(aer);
						mapLocalitaInserite.get(aer.idLocalitaDestinazione).rimuoviArco(aer);
					}
				}
			}

			mapFamigliaArchiEsterni.keySet().removeAll(setFamiglie);
		}
	}

	void rimuoviLocalita(int idLocalita) {
		// For each inserted service, the families of trains passing this station are gathered
		// again, and only those whose first periodicity entry names that service are handled in
		// that pass.
		for(Integer idServizio : setServiziInseriti) {
			// Trova le famiglie di quel servizio
			Set<IDTreno> setTreni = interfacciaOrario.getViste().leggiDatiTrenoDaLocalita(idLocalita, null);

			Set<Integer> setFamiglie = new HashSet<>();
			for(IDTreno idTreno : setTreni) {
				if(!idTreno.isTrenoSingolo()) {
					int idFamiglia = idTreno.getIDFamiglia();
					LinkedList<DatiPeriodicitaFamiglia> listaPeriodicita = interfacciaOrario.getFamiglie().getPeriodicitaFamiglia(idFamiglia);
					if(!listaPeriodicita.isEmpty() && idServizio.equals(listaPeriodicita.getFirst().idServizio)) {
						setFamiglie.add(idFamiglia);
					}
				}
			}

			// Cancella gli archi esterni a localita di quelle famiglie
			for(Integer idFamiglia : setFamiglie) {
				int cadenza = interfacciaOrario.getFamiglie().getCadenzaFamiglia(idFamiglia);

				// Families failing the hourly cadence test have no arcs, so they are skipped.
				if(!(cadenza % 3600 == 0 || 3600 % cadenza == 0)) {
					continue;
				}

				LinkedList<DatiFamigliaPercorsoLocalita> percorso = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia);
				// A route can pass the station more than once, so each of its passes is rewired
				// separately for every run.
				LinkedList<Integer> setPassaggi = getPassaggiLocalitaFamiglia(percorso, idLocalita);

				List<Map<Integer, ArcoEsternoReticolare>> lmaer = mapFamigliaArchiEsterni.get(idFamiglia);
				if(lmaer==null) {
					continue;
				}
				// Runs come from the existing list, so only runs that already have arcs are
				// touched.
				for(int corsa=0; corsa<lmaer.size(); corsa++) {
					Map<Integer, ArcoEsternoReticolare> maer = lmaer.get(corsa);
					for(int i = 0; i<setPassaggi.size(); i++) {
						int passaggio = setPassaggi.get(i);
						Integer passaggioLocalitaPrecedente = getPassaggioFamigliaLocalitaPrecedente(percorso, passaggio);
						Integer passaggioLocalitaSuccessiva = getPassaggioFamigliaLocalitaSuccessiva(percorso, passaggio);
						// With placed stops on both sides, the two arcs meeting here, keyed by the
						// previous stop's passaggio and by this passaggio, are replaced by one arc
						// from the previous to the next station. Example: with stops 3, 5 and 8
						// placed, removing the station at 5 merges the arcs under keys 3 and 5
						// into one arc from 3 to 8.
						if(passaggioLocalitaPrecedente!=null && passaggioLocalitaSuccessiva!=null) {
							// Ha due passaggi, quindi lo cancella e mette il collegamento
							int idLocalitaPrecedente = percorso.get(passaggioLocalitaPrecedente-1).idLocalita;
							int idLocalitaSuccessiva = percorso.get(passaggioLocalitaSuccessiva-1).idLocalita;

							ArcoEsternoReticolare aerVecchio1 = maer.remove(passaggioLocalitaPrecedente);
							ArcoEsternoReticolare aerVecchio2 = maer.remove(passaggio);
							VerticeDiTestaArcoReticolare vtar1 = aerVecchio1.getVerticeSrc();
							VerticeDiTestaArcoReticolare vtar2 = aerVecchio2.getVerticeDst();

							ArcoEsternoReticolare aerNuovo = inserisciArcoEsterno(idFamiglia, corsa, cadenza, idLocalitaPrecedente, idLocalitaSuccessiva, passaggioLocalitaPrecedente, passaggioLocalitaSuccessiva);
							mapLocalitaInserite.get(idLocalitaPrecedente).sostituisciArco(aerVecchio1, aerNuovo);
							mapLocalitaInserite.get(idLocalitaSuccessiva).sostituisciArco(aerVecchio2, aerNuovo);

							// The new arc's end vertices take the side and position on side of the
							// replaced arcs' far ends, so the link stays where it was drawn on
							// each neighbour.
							aerNuovo.getVerticeSrc().lato = vtar1.lato;
							aerNuovo.getVerticeSrc().setPosizioneSuLato(vtar1.getPosizioneSuLato());
							aerNuovo.getVerticeDst().lato = vtar2.lato;
							aerNuovo.getVerticeDst().setPosizioneSuLato(vtar2.getPosizioneSuLato());
						} else if(passaggioLocalitaPrecedente!=null) {
							int idLocalitaPrecedente = percorso.get(passaggioLocalitaPrecedente-1).idLocalita;
							System.out.println("idLocalitaPrecedente "+idLocalitaPrecedente);
							mapLocalitaInserite.get(idLocalitaPrecedente).mapArchiInterniFamiglia.remove(idFamiglia);

							ArcoEsternoReticolare aer = maer.remove(passaggioLocalitaPrecedente);
							mapLocalitaInserite.get(aer.idLocalitaProvenienza).rimuoviArco(aer);
							mapLocalitaInserite.get(aer.idLocalitaDestinazione).rimuoviArco(aer);
						} else if(passaggioLocalitaSuccessiva!=null) {
							int idLocalitaSuccessiva = percorso.get(passaggioLocalitaSuccessiva-1).idLocalita;
							System.out.println("idLocalitaSuccessiva "+idLocalitaSuccessiva);
							mapLocalitaInserite.get(idLocalitaSuccessiva).mapArchiInterniFamiglia.remove(idFamiglia);

							ArcoEsternoReticolare aer = maer.remove(passaggio);
							mapLocalitaInserite.get(aer.idLocalitaProvenienza).rimuoviArco(aer);
							mapLocalitaInserite.get(aer.idLocalitaDestinazione).rimuoviArco(aer);
						}
					}
				}
			}
		}

		// The station's own entry is removed only after the rewiring above, and its internal arcs
		// are cleared as well.
		LocalitaReticolare lr = mapLocalitaInserite.remove(idLocalita);
		lr.mapArchiInterniFamiglia.clear();
	}

	@Override
	public Collection<OggettoGrafico> selezionaTutto() {
		// Selects only the placed stations and replaces any earlier selection; labels and vertices
		// are not included.
		Set<OggettoGrafico> s = new HashSet<>(mapLocalitaInserite.values());
		clearOggettiSelezionati();
		for(OggettoGrafico og : s) {
			addOggettoSelezionato(og);
		}
		return s;
	}

	/**
	 * Ricostruisce tutti gli archi dei servizi inseriti e riadatta le dimensioni
	 * delle località
	 */
	void prettify() {
		// Hover and selection are cleared because every arc and vertex object is about to be
		// rebuilt.
		clearOggettiSelezionati();
		clearOggettiHover();

		// All arcs and the stations' vertex maps are discarded. Station positions and sizes
		// survive and are adjusted at the end.
		for(LocalitaReticolare lr : mapLocalitaInserite.values()) {
			lr.mapArchiInterniFamiglia.clear();
			lr.mapVerticiArchi.clear();
		}
		mapFamigliaArchiEsterni.clear();

		for(Integer idServizio : setServiziInseriti) {
			// A copy of all family ids is narrowed, through the iterator, to families of this
			// service with an hourly-compatible cadence.
			Set<Integer> setFamiglie = new HashSet<>(interfacciaOrario.getFamiglie().getListaIDFamiglie());
			Iterator<Integer> itFamiglie = setFamiglie.iterator();
			while(itFamiglie.hasNext()) {
				int idFamiglia = itFamiglie.next();
				LinkedList<DatiPeriodicitaFamiglia> listaPeriodicita = interfacciaOrario.getFamiglie().getPeriodicitaFamiglia(idFamiglia);
				if(!listaPeriodicita.isEmpty() && idServizio.equals(listaPeriodicita.getFirst().idServizio)) {
					int cadenza = interfacciaOrario.getFamiglie().getCadenzaFamiglia(idFamiglia);

					if(!(cadenza % 3600 == 0 || 3600 % cadenza == 0)) {
						itFamiglie.remove();
					}
				} else {
					itFamiglie.remove();
				}
			}

			LinkedList<Integer> listaFamiglie = new LinkedList<>(setFamiglie);
			// Families are built in ascending category order, as given by FamigliaSorter.
			listaFamiglie.sort(new FamigliaSorter());

			for(Integer idFamiglia : listaFamiglie) {
				int cadenza = interfacciaOrario.getFamiglie().getCadenzaFamiglia(idFamiglia);
				// Runs per hour: cadence 900 gives 4 runs (0 to 3) and cadence 3600 gives one.
				// Cadence 7200 gives 3600/7200 = 0, which Math.max raises to 1.
				int corsePerOra = Math.max(1, 3600/cadenza);

				for(int corsa = 0; corsa<corsePerOra; corsa++) {
					LinkedList<DatiFamigliaPercorsoLocalita> percorso = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia);
					// Stops are walked in route order. The arc ending at the previous placed stop
					// is therefore already created when the arc leaving it is made, and
					// getArcoEsterno finds it under the earlier stop's passaggio.
					for(DatiFamigliaPercorsoLocalita dpl : percorso) {
						if(!mapLocalitaInserite.containsKey(dpl.idLocalita)) {
							continue;
						}

						// Stops at unplaced stations are skipped, and the first placed stop has no
						// previous placed stop, so it creates no arc.
						Integer passaggioLocalitaPrecedente = getPassaggioFamigliaLocalitaPrecedente(percorso, dpl.passaggio);

						if(passaggioLocalitaPrecedente!=null) {
							int idLocalitaPrecedente = percorso.get(passaggioLocalitaPrecedente-1).idLocalita;

							Integer passaggioLocalitaPrecedente2 = getPassaggioFamigliaLocalitaPrecedente(percorso, passaggioLocalitaPrecedente);
							if(passaggioLocalitaPrecedente2!=null) {
								// Passa anche per la precedente!!! ->
								// -| / \ |-
								// Se esiste il collegamento tra questo e la precedente, agisce sul nodo di mezzo
								ArcoEsternoReticolare aer2 = getArcoEsterno(idFamiglia, corsa, passaggioLocalitaPrecedente2);

								ArcoEsternoReticolare aer1 = inserisciArcoEsterno(idFamiglia, corsa, cadenza, idLocalitaPrecedente, dpl.idLocalita, passaggioLocalitaPrecedente, dpl.passaggio);
								mapLocalitaInserite.get(idLocalitaPrecedente).inserisciArcoInterno(aer2, aer1);
							} else {
								// Non esiste un collegamento tra questo e la precedente
								inserisciArcoEsterno(idFamiglia, corsa, cadenza, idLocalitaPrecedente, dpl.idLocalita, passaggioLocalitaPrecedente, dpl.passaggio);
							}
						}
					}
				}
			}
		}

		// Stations narrower or lower than 50 are grown to 50 around their centre. Example:
		// deltaSinistra -10 and deltaDestra 20 give width 30 and centre 5, so the sides become -20
		// and 30.
		for(LocalitaReticolare lr : mapLocalitaInserite.values()) {
			Point2D.Double centro = new Point2D.Double((lr.deltaSinistra+lr.deltaDestra)/2, (lr.deltaSopra+lr.deltaSotto)/2);
			if(lr.deltaDestra-lr.deltaSinistra<50) {
				lr.deltaSinistra = centro.x-25;
				lr.deltaDestra = centro.x+25;
			}

			if(lr.deltaSotto-lr.deltaSopra<50) {
				lr.deltaSopra = centro.y-25;
				lr.deltaSotto = centro.y+25;
			}

			lr.aggiustaDimensioni();
			lr.aggiustaPosizioniVerticiDiTesta();
			lr.posizionaEtichetta();
		}
	}

	/**
	 * Ordina le famiglie per categoria
	 */
	private class FamigliaSorter implements Comparator<Integer> {

		@Override
		public int compare(Integer idFamiglia1, Integer idFamiglia2) {
			int idClassifica1 = interfacciaOrario.getFamiglie().getCategoriaFamiglia(idFamiglia1);
			int idClassifica2 = interfacciaOrario.getFamiglie().getCategoriaFamiglia(idFamiglia2);

			// Ascending category id; List.sort is stable, so families with equal category keep the
			// order they had in the list.
			return idClassifica1 - idClassifica2;
		}
	}


	LocalitaReticolare aggiungiLocalita(int idLocalita){
		//Posiziona la località nel punto in cui era il mouse, o al centro del pannello
		Point p = pannelloGrafico.getPosizioneMouse();
		if(p==null) {
			p = new Point(pannelloGrafico.getWidth()/2, pannelloGrafico.getHeight()/2);
		}

		Point2D.Double coordinateLocalita = antitrasformaPunto(new Point2D.Double(p.x, p.y));

		//Crea la località
		LocalitaReticolare lr = new LocalitaReticolare(this, interfacciaOrario.getInfrastruttura().mapLocalita().get(idLocalita), coordinateLocalita);
		// The station is registered before linking, so the neighbour searches below treat it as
		// placed. If a route passes here more than once, its other passes become neighbour stops.
		mapLocalitaInserite.put(idLocalita, lr);

		//Collega la località agli archi dei servizi inseriti nel reticolare
		for(Integer idServizio : setServiziInseriti) {
			// Trova le famiglie di quel servizio
			Set<IDTreno> setTreni = interfacciaOrario.getViste().leggiDatiTrenoDaLocalita(idLocalita, null);

			// Same family test as in rimuoviServizi: a family train of this service with a cadence
			// that divides or is a multiple of 3600.
			Set<Integer> setFamiglie = new HashSet<>();
			for(IDTreno idTreno : setTreni) {
				if(!idTreno.isTrenoSingolo()) {
					int idFamiglia = idTreno.getIDFamiglia();
					LinkedList<DatiPeriodicitaFamiglia> listaPeriodicita = interfacciaOrario.getFamiglie().getPeriodicitaFamiglia(idFamiglia);
					if(!listaPeriodicita.isEmpty() && idServizio.equals(listaPeriodicita.getFirst().idServizio)) {
						int cadenza = interfacciaOrario.getFamiglie().getCadenzaFamiglia(idFamiglia);

						if(cadenza % 3600 == 0 || 3600 % cadenza == 0) {
							setFamiglie.add(idFamiglia);
						}
					}
				}
			}

			for(Integer idFamiglia : setFamiglie) {
				LinkedList<DatiFamigliaPercorsoLocalita> percorso = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia);
				LinkedList<Integer> setPassaggi = getPassaggiLocalitaFamiglia(percorso, idLocalita);

				int cadenza = interfacciaOrario.getFamiglie().getCadenzaFamiglia(idFamiglia);
				int corsePerOra = Math.max(1, 3600/cadenza);

				for(int corsa = 0; corsa<corsePerOra; corsa++) {
					//Per ogni passaggio dalla stazione
					for(int i = 0; i<setPassaggi.size(); i++) {
						int passaggio = setPassaggi.get(i);
						Integer passaggioLocalitaPrecedente = getPassaggioFamigliaLocalitaPrecedente(percorso, passaggio);
						Integer passaggioLocalitaSuccessiva = getPassaggioFamigliaLocalitaSuccessiva(percorso, passaggio);
						Integer idLocalitaPrecedente = passaggioLocalitaPrecedente == null ? null : percorso.get(passaggioLocalitaPrecedente-1).idLocalita;
						Integer idLocalitaSuccessiva = passaggioLocalitaSuccessiva == null ? null : percorso.get(passaggioLocalitaSuccessiva-1).idLocalita;

						// Both neighbours placed: the existing arc between them for this run is
						// split into two arcs through the new station, which are joined here by an
						// internal arc. Each neighbour then swaps the old arc for its new half.
						if(idLocalitaPrecedente!=null && idLocalitaSuccessiva!=null) {
							// L'arco esterno va da una località già presente a un'altra località già presente
							// bisogna inserire due archi, uno prima della stazione e uno dopo
							ArcoEsternoReticolare aerPrecedente = getArcoEsterno(idFamiglia, corsa, idLocalitaPrecedente, idLocalitaSuccessiva);
							VerticeDiTestaArcoReticolare vtar1 = aerPrecedente.getVerticeSrc();
							VerticeDiTestaArcoReticolare vtar2 = aerPrecedente.getVerticeDst();

							ArcoEsternoReticolare aer1 = inserisciArcoEsterno(idFamiglia, corsa, cadenza, idLocalitaPrecedente, idLocalita, passaggioLocalitaPrecedente, passaggio);
							ArcoEsternoReticolare aer2 = inserisciArcoEsterno(idFamiglia, corsa, cadenza, idLocalita, idLocalitaSuccessiva, passaggio, passaggioLocalitaSuccessiva);
							lr.inserisciArcoInterno(aer1, aer2);

							mapLocalitaInserite.get(idLocalitaPrecedente).sostituisciArco(aerPrecedente, aer1);
							mapLocalitaInserite.get(idLocalitaSuccessiva).sostituisciArco(aerPrecedente, aer2);

							// The halves take the side and position of the old arc's end vertices,
							// so the links keep their place on the neighbours.
							aer1.getVerticeSrc().lato = vtar1.lato;
							aer1.getVerticeSrc().setPosizioneSuLato(vtar1.getPosizioneSuLato());
							aer2.getVerticeDst().lato = vtar2.lato;
							aer2.getVerticeDst().setPosizioneSuLato(vtar2.getPosizioneSuLato());
						} else if(idLocalitaPrecedente!=null) {
							Integer passaggioLocalitaPrecedente2 = getPassaggioFamigliaLocalitaPrecedente(percorso, passaggioLocalitaPrecedente);
							if(passaggioLocalitaPrecedente2!=null) {
								// Esiste un arco prima della località di provenienza
								// -| / \ |-
								ArcoEsternoReticolare aerPrecedente2 = getArcoEsterno(idFamiglia, corsa, passaggioLocalitaPrecedente2);

								ArcoEsternoReticolare aer1 = inserisciArcoEsterno(idFamiglia, corsa, cadenza, idLocalitaPrecedente, idLocalita, passaggioLocalitaPrecedente, passaggio);
								mapLocalitaInserite.get(idLocalitaPrecedente).inserisciArcoInterno(aerPrecedente2, aer1);
							} else {
								inserisciArcoEsterno(idFamiglia, corsa, cadenza, idLocalitaPrecedente, idLocalita, passaggioLocalitaPrecedente, passaggio);
							}
						} else if(idLocalitaSuccessiva!=null) {
							Integer passaggioLocalitaSuccessiva2 = getPassaggioFamigliaLocalitaSuccessiva(percorso, passaggioLocalitaSuccessiva);
							if(passaggioLocalitaSuccessiva2!=null) {
								// Esiste un arco dopo la località di destinazione
								// \ / |- -|
								ArcoEsternoReticolare aerSuccessivo2 = getArcoEsterno(idFamiglia, corsa, passaggioLocalitaSuccessiva);

								ArcoEsternoReticolare aer2 = inserisciArcoEsterno(idFamiglia, corsa, cadenza, idLocalita, idLocalitaSuccessiva, passaggio, passaggioLocalitaSuccessiva);
								mapLocalitaInserite.get(idLocalitaSuccessiva).inserisciArcoInterno(aer2, aerSuccessivo2);
							} else {
								inserisciArcoEsterno(idFamiglia, corsa, cadenza, idLocalita, idLocalitaSuccessiva, passaggio, passaggioLocalitaSuccessiva);
							}
						}
					}
				}
			}
		}

		// Only the new station is resized and gets its label placed; neighbours are left as they
		// are.
		lr.aggiustaDimensioni();
		lr.posizionaEtichetta();

		return lr;
	}

	void aggiungiServizi(Set<Integer> servizi) {
		Set<Integer> localitaToccate = new HashSet<>();

		for(Integer idServizio : servizi) {
			// Services already drawn are skipped, so adding the same id twice creates no duplicate
			// arcs.
			if(setServiziInseriti.contains(idServizio)) {
				continue;
			}

			setServiziInseriti.add(idServizio);

			// All families are scanned. A family is used when its first periodicity entry names
			// the service and its cadence passes the hourly test, so families with no periodicity
			// entry are never used.
			Set<Integer> setFamiglie = interfacciaOrario.getFamiglie().getListaIDFamiglie();
			for(Integer idFamiglia : setFamiglie) {
				LinkedList<DatiPeriodicitaFamiglia> listaPeriodicita = interfacciaOrario.getFamiglie().getPeriodicitaFamiglia(idFamiglia);
				if(!listaPeriodicita.isEmpty() && idServizio.equals(listaPeriodicita.getFirst().idServizio)) {
					int cadenza = interfacciaOrario.getFamiglie().getCadenzaFamiglia(idFamiglia);

					if(!(cadenza % 3600 == 0 || 3600 % cadenza == 0)) {
						continue;
					}

					int corsePerOra = Math.max(1, 3600/cadenza);

					LinkedList<DatiFamigliaPercorsoLocalita> percorso = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia);
					for(int corsa = 0; corsa<corsePerOra; corsa++) {
						// Same route walk as in prettify: each placed stop gets an arc from the
						// previous placed stop, joined to the arc before that one when it exists.
						for(DatiFamigliaPercorsoLocalita dpl : percorso) {
							if(!mapLocalitaInserite.containsKey(dpl.idLocalita)) {
								continue;
							}

							Integer passaggioLocalitaPrecedente = getPassaggioFamigliaLocalitaPrecedente(percorso, dpl.passaggio);

							if(passaggioLocalitaPrecedente!=null) {
								int idLocalitaPrecedente =  percorso.get(passaggioLocalitaPrecedente-1).idLocalita;

								Integer passaggioLocalitaPrecedente2 = getPassaggioFamigliaLocalitaPrecedente(percorso, passaggioLocalitaPrecedente);
								if(passaggioLocalitaPrecedente2!=null) {
									// Passa anche per la precedente!!! ->
									// -| / \ |-
									ArcoEsternoReticolare aer2 = getArcoEsterno(idFamiglia, corsa, passaggioLocalitaPrecedente2);

									ArcoEsternoReticolare aer1 = inserisciArcoEsterno(idFamiglia, corsa, cadenza, idLocalitaPrecedente, dpl.idLocalita, passaggioLocalitaPrecedente, dpl.passaggio);
									mapLocalitaInserite.get(idLocalitaPrecedente).inserisciArcoInterno(aer2, aer1);
								} else {
									inserisciArcoEsterno(idFamiglia, corsa, cadenza, idLocalitaPrecedente, dpl.idLocalita, passaggioLocalitaPrecedente, dpl.passaggio);
								}

								// Both ends of every new arc are remembered, so each touched
								// station is resized once at the end.
								localitaToccate.add(idLocalitaPrecedente);
								localitaToccate.add(dpl.idLocalita);
							}
						}
					}
				}
			}
		}

		// Only sizes are adjusted here; unlike prettify, head vertex positions and labels are not
		// recomputed.
		for(int idLocalita : localitaToccate) {
			mapLocalitaInserite.get(idLocalita).aggiustaDimensioni();
		}
	}

	/**
	 * Dato il percorso di una famiglia, restituisce la lista dei passaggi
	 * che riguardano quella Localita
	 *
	 * @param percorso
	 * @param idLocalita
	 * @return
	 */
	private LinkedList<Integer> getPassaggiLocalitaFamiglia(LinkedList<DatiFamigliaPercorsoLocalita> percorso, int idLocalita) {
		// Collects the passaggio values in route order. The list is empty if the route never stops
		// at the locality and has more than one entry if the route returns to it.
		LinkedList<Integer> l = new LinkedList<>();
		Iterator<DatiFamigliaPercorsoLocalita> it = percorso.iterator();
		while(it.hasNext()) {
			DatiFamigliaPercorsoLocalita dpl = it.next();
			if(dpl.idLocalita==idLocalita) {
				l.addLast(dpl.passaggio);
			}
		}
		return l;
	}

	private ArcoEsternoReticolare getArcoEsterno(Integer idFamiglia, int corsa, Integer passaggio) {
		// No null checks are made: the family must already have arcs and the run index must exist.
		// A key with no arc yields null.
		return mapFamigliaArchiEsterni.get(idFamiglia).get(corsa).get(passaggio);
	}

	/**
	 * Crea l'arco esterno e lo inserisce nella mappa
	 *
	 * @param idFamiglia
	 * @param corsa
	 * @param cadenza
	 * @param idLocalitaProvenienza
	 * @param idLocalitaDestinazione
	 * @param primoPassaggio
	 * @param secondoPassaggio
	 * @return
	 */
	private ArcoEsternoReticolare inserisciArcoEsterno(Integer idFamiglia, int corsa, int cadenza, Integer idLocalitaProvenienza, int idLocalitaDestinazione, int primoPassaggio, Integer secondoPassaggio) {
		ArcoEsternoReticolare aer = new ArcoEsternoReticolare(this, idFamiglia, cadenza, corsa, idLocalitaProvenienza, idLocalitaDestinazione, primoPassaggio, secondoPassaggio);

		// The run list is created on first use. Only one map is appended per call, so runs must be
		// filled from 0 upward, as the callers' loops do; an index two or more past the end would
		// throw at get.
		List<Map<Integer, ArcoEsternoReticolare>> lmaer = mapFamigliaArchiEsterni.computeIfAbsent(idFamiglia, k -> new ArrayList<>());
		if(corsa>=lmaer.size()) {
			lmaer.add(new HashMap<Integer, ArcoEsternoReticolare>());
		}
		// An arc already stored under the same key for this run is replaced.
		lmaer.get(corsa).put(aer.passaggioPrec, aer);

		return aer;
	}

	private ArcoEsternoReticolare getArcoEsterno(Integer idFamiglia, int corsa, Integer idLocalitaProvenienza, Integer idLocalitaDestinazione) {
		// Unlike the passaggio-keyed lookup, a missing family or run yields null. The run's arcs
		// are scanned in map order, and the first one with matching end stations is returned.
		if(!mapFamigliaArchiEsterni.containsKey(idFamiglia)) {
			return null;
		}

		List<Map<Integer, ArcoEsternoReticolare>> lmaer = mapFamigliaArchiEsterni.get(idFamiglia);
		if(lmaer.size()<=corsa) {
			return null;
		}

		Map<Integer, ArcoEsternoReticolare> maer = lmaer.get(corsa);
		for(ArcoEsternoReticolare aer : maer.values()) {
			if(aer.idLocalitaProvenienza == idLocalitaProvenienza && aer.idLocalitaDestinazione==idLocalitaDestinazione) {
				return aer;
			}
		}

		return null;
	}

	/**
	 * Restituisce il passaggio della località nel percorso della famiglia precedente al passaggio
	 *
	 * @param percorso
	 * @param passaggio
	 * @return
	 */
	private Integer getPassaggioFamigliaLocalitaPrecedente(LinkedList<DatiFamigliaPercorsoLocalita> percorso, Integer passaggio) {
		// passaggio is treated as a 1-based position in percorso, so the stop itself is at index
		// passaggio-1 and the scan starts one before it and moves back. Example: passaggio 5
		// checks indexes 3, 2, 1 and 0 and returns the passaggio of the first stop at a placed
		// station, or null.
		for(int i = passaggio-2; i>=0; i--) {
			DatiFamigliaPercorsoLocalita dpl = percorso.get(i);
			if(mapLocalitaInserite.containsKey(dpl.idLocalita)) {
				return dpl.passaggio;
			}
		}

		return null;
	}

	/**
	 * Restituisce il passaggio della località nel percorso della famiglia successivo al passaggio
	 *
	 * @param percorso
	 * @param passaggio
	 * @return
	 */
	private Integer getPassaggioFamigliaLocalitaSuccessiva(LinkedList<DatiFamigliaPercorsoLocalita> percorso, Integer passaggio) {
		// Index passaggio is the stop right after the one at passaggio-1, and the scan moves
		// forward to the first placed stop. Example: in a route of 6 stops, passaggio 4 checks
		// indexes 4 and 5.
		for(int i = passaggio; i<percorso.size(); i++) {
			DatiFamigliaPercorsoLocalita dpl = percorso.get(i);
			if(mapLocalitaInserite.containsKey(dpl.idLocalita)) {
				return dpl.passaggio;
			}
		}
		return null;
	}

	void setTipoCodice(IDatiTipoCodice tipoCodice) {
		// A null code type is ignored and the previous one is kept.
		if(tipoCodice==null) {
			return;
		}

		this.tipoCodice = tipoCodice;

		invalidaBackBuffer();
		pannelloGrafico.repaint();
	}

	IDatiTipoCodice getTipoCodice() {
		return tipoCodice;
	}

	void svuota() {
		// Clears stations, arcs, services, hover and selection; tipoCodice is kept.
		mapLocalitaInserite.clear();
		mapFamigliaArchiEsterni.clear();
		setServiziInseriti.clear();
		clearOggettiHover();
		clearOggettiSelezionati();

		invalidaBackBuffer();
		pannelloGrafico.deselezionaControlloRotazione();
	}
}
