package com.cymelia.occupazioneBinari;

import com.cymelia.fondamentali.Exportable;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TrenoPassaggio;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import javax.swing.JPanel;

public class OccupazioneBinariPanel extends JPanel implements Exportable {

	private IDatiLocalita localita;
	private IDatiTipoCodice tipoCodice;
	private Set<Integer> setCollezioni;
	private Collection<IDTreno> treniFiltrati;

	protected boolean visualizzaTipoLocalita;
	protected boolean visualizzaCollezioni;
	private ResourceBundle testi;

	private InterfacciaOrario interfacciaOrario;

	protected List<DatiOccupazioneBinario> listaOccupazioniBinario;

	private double offsetX = 0;
	private float zoomX = 1;

	protected int oraInizio;
	protected int durata;
	protected int giornata;

	protected int intervalloTaccheCorte;
	protected int intervalloTaccheLunghe;
	protected int intervalloTaccheGrigie;

	protected Set<Integer> binariSelezionati;

	private List<Integer> xSpacings;

	// Returns the occupations of arrival [0], departure [1] and the following one [2] for the given train
	private DatiOccupazioneBinario[] cercaDob(TrenoPassaggio tp) {
		DatiOccupazioneBinario datiOccupazioneInizio = null;
		DatiOccupazioneBinario datiOccupazioneFine = null;
		DatiOccupazioneBinario datiOccupazionePrecedente = null;
		DatiOccupazioneBinario datiOccupazioneSuccessivo = null;
		int giornataInizio = Integer.MAX_VALUE;
		int giornataFine = Integer.MAX_VALUE;
		Iterator<DatiOccupazioneBinario> iDOB = listaOccupazioniBinario.iterator();
		// The loop runs while both the arrival and the departure occupation are still null.
		while (iDOB.hasNext() && datiOccupazioneInizio == null && datiOccupazioneFine == null) {
			DatiOccupazioneBinario dob = iDOB.next();
			if (dob.idBinarioPiazzamento == null)
				continue;
			for (DescrittoreTreno dt : dob.descrittoreArrivo)
				if (dt.trenoPassaggio != null && dt.trenoPassaggio.equals(tp))
					if (dt.trenoPassaggio.giornata < giornataInizio) {
						giornataInizio = dt.trenoPassaggio.giornata;
						datiOccupazioneInizio = dob;
					}
			for (DescrittoreTreno dt : dob.descrittorePartenza)
				if (dt.trenoPassaggio != null && dt.trenoPassaggio.equals(tp))
					if (dt.trenoPassaggio.giornata < giornataFine) {
						giornataFine = dt.trenoPassaggio.giornata;
						datiOccupazioneFine = dob;
					}
			// The previous occupation is dropped when the track changes, so it only ever refers to
			// an occupation on the same track as the current one.
			if (datiOccupazionePrecedente != null && datiOccupazionePrecedente.idBinarioPiazzamento != null
					&& datiOccupazionePrecedente.idBinarioPiazzamento.intValue() != dob.idBinarioPiazzamento.intValue())
				datiOccupazionePrecedente = null;
			// The previous occupation stops advancing once a match is found. It then holds the
			// occupation just before the matched one.
			if (datiOccupazioneInizio == null && datiOccupazioneFine == null)
				datiOccupazionePrecedente = dob;
		}

		// If the previous occupation on the same track is still departing when the matched one
		// starts arriving, it counts as the following occupation.
		if (datiOccupazionePrecedente != null && datiOccupazioneInizio != null) {
			if (!datiOccupazionePrecedente.descrittorePartenza.isEmpty()) {
				int oraRef = datiOccupazionePrecedente.descrittorePartenza.getLast().ora;
				if (oraRef > datiOccupazioneInizio.descrittoreArrivo.getFirst().ora) {
					datiOccupazioneSuccessivo = datiOccupazionePrecedente;
				}
			}
		}

		// Otherwise the next entry in the list is taken. It is discarded when it starts after the
		// end of the visible window.
		if (iDOB.hasNext() && datiOccupazioneSuccessivo == null) {
			datiOccupazioneSuccessivo = iDOB.next();
			int oraRef;
			if (datiOccupazioneSuccessivo.descrittoreArrivo.isEmpty())
				oraRef = datiOccupazioneSuccessivo.descrittorePartenza.getFirst().ora;
			else
				oraRef = datiOccupazioneSuccessivo.descrittoreArrivo.getFirst().ora;

			// This is the window end in seconds. For example, giornata 1, oraInizio 6 and durata 4
			// give 86400 + 36000 = 122400.
			if (oraRef > (giornata * 24 * 3600 + (oraInizio + durata) * 3600))
				datiOccupazioneSuccessivo = null;
		}

		DatiOccupazioneBinario[] ret = new DatiOccupazioneBinario[3];
		ret[0] = datiOccupazioneInizio;
		ret[1] = datiOccupazioneFine;
		ret[2] = datiOccupazioneSuccessivo;
		return ret;
	}

	/**
	 * Returns false when either side is empty. Arrivals without a manoeuvre use the composition of
	 * the preceding passage (passaggio - 1). Departures use the composition of their own passage.
	 * Manoeuvres use their composition id in both cases.
	 */
	private boolean composizioniEquivalenti(Collection<DescrittoreTreno> descrittoreArrivo,
			Collection<DescrittoreTreno> descrittorePartenza) {
		if (descrittoreArrivo.isEmpty() || descrittorePartenza.isEmpty())
			return false;

		LinkedList<IDatiComposizione> composizioni1 = new LinkedList<>();
		LinkedList<IDatiComposizione> composizioni2 = new LinkedList<>();

		for (DescrittoreTreno dt : descrittoreArrivo)
			if (dt.datiManovra == null) {
				IDatiCambioComposizioneTreno cct = interfacciaOrario.getTreni()
						.getComposizioneTreno(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio - 1);
				IDatiComposizione composizione = cct.getComposizione();
				composizioni1.add(composizione);
			} else
				composizioni1.add(interfacciaOrario.getDatiComuni().getComposizioni().mapComposizioni()
						.get(dt.datiManovra.idComposizione));

		for (DescrittoreTreno dt : descrittorePartenza)
			if (dt.datiManovra == null) {
				IDatiCambioComposizioneTreno cct = interfacciaOrario.getTreni()
						.getComposizioneTreno(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio);
				IDatiComposizione composizione = cct.getComposizione();
				composizioni2.add(composizione);
			} else
				composizioni2.add(interfacciaOrario.getDatiComuni().getComposizioni().mapComposizioni()
						.get(dt.datiManovra.idComposizione));

		return interfacciaOrario.getRotabili().composizioniEquivalenti(composizioni1, composizioni2);
	}


	/**
	 * Draws minute ticks on every track row. Grey full-height lines are drawn only during the
	 * first row, so they are not repeated. Short and long ticks are also drawn on the top and
	 * bottom borders. The clip and transform are restored at the end.
	 */
	private void disegnaGriglieMinuti(Graphics2D g2d) {
		Shape s = g2d.getClip();
		AffineTransform at = g2d.getTransform();
		g2d.setClip(new Rectangle2D.Double(40, 50, getWidth() - 40 - 40, getHeight() - 50 - 20));
		g2d.translate(offsetX, 0.0);

		// The usable height is split into size + 0.5 slots, so the first row sits one slot below
		// the top border. For example, 500 px with 3 tracks gives about 142.9 px per row.
		float deltaH = (getHeight() - 50 - 20) / (binariSelezionati.size() + 0.5f);
		float sommaMarginiSuperiori = 50 + deltaH / 2;

		// Pixels per hour after zoom. The minute step is deltaW / 60.
		float deltaW = zoomX * (getWidth() - 40 - 40) / (durata * 1f);
		g2d.setColor(Color.black);
		float dy = deltaH / 2;
		for (int m = 0; m < binariSelezionati.size(); m++) {
			float dx = 0;
			for (int x = 0; x <= durata * 60; x++) {
				if (x % intervalloTaccheCorte == 0)
					g2d.draw(new Line2D.Float(40 + dx, dy + sommaMarginiSuperiori - 1, 40 + dx,
							dy + sommaMarginiSuperiori + 1));
				if (x % intervalloTaccheLunghe == 0)
					g2d.draw(new Line2D.Float(40 + dx, dy + sommaMarginiSuperiori - 2, 40 + dx, dy + sommaMarginiSuperiori + 2));
				if (x % intervalloTaccheGrigie == 0 && m == 0)
					g2d.draw(new Line2D.Float(40 + dx, 50, 40 + dx, getHeight() - 20));
				dx += deltaW / 60;
			}

			dy += deltaH;
		}
		float dx = 0;
		for (int x = 0; x <= durata * 60; x++) {
			if (x % intervalloTaccheCorte == 0) {
				g2d.draw(new Line2D.Float(40 + dx, 50, 40 + dx, 51));
				g2d.draw(new Line2D.Float(40 + dx, getHeight() - 20 - 1, 40 + dx, getHeight() - 20));
			}
			if (x % intervalloTaccheLunghe == 0) {
				g2d.draw(new Line2D.Float(40 + dx, 50, 40 + dx, 52));
				g2d.draw(new Line2D.Float(40 + dx, getHeight() - 20 - 2, 40 + dx, getHeight() - 20));
			}
			dx += deltaW / 60;
		}

		g2d.setTransform(at);
		g2d.setClip(s);
	}

	/**
	 * Rows follow the iteration order of the map values. Only selected tracks advance the row
	 * position, so this order must match the one used for the grid rows.
	 */
	private void disegnaBinari(Graphics2D g2d, Map<Integer, DatiBinario> mapDatiBinario) {
		if (mapDatiBinario == null)
			return;
		float deltaH = (getHeight() - 50 - 20) / (binariSelezionati.size() + 0.5f);
		float sommaMarginiSuperiori = 50 + deltaH / 2;

		Font normal = g2d.getFont();
		g2d.setColor(Color.black);
		g2d.setFont(normal);
		g2d.draw(new Line2D.Float(40, 50, getWidth() - 40, 50));
		g2d.draw(new Line2D.Float(40, getHeight() - 20, getWidth() - 40, getHeight() - 20));

		float d = deltaH / 2;
		for (DatiBinario db : mapDatiBinario.values())
			if (binariSelezionati.contains(db.idBinario)) {
				g2d.draw(new Line2D.Float(40, d + sommaMarginiSuperiori, getWidth() - 40, d + sommaMarginiSuperiori));
				String nome = db.getDescrizione(tipoCodice);
				g2d.drawString(nome == null ? "" : nome, 10, d + sommaMarginiSuperiori + 5);
				d += deltaH;
			}
	}


	private void disegnaGrigliaOraria(Graphics2D g2d, boolean top) {
		AffineTransform at = g2d.getTransform();

		g2d.draw(new Line2D.Float(40, 50, 40, getHeight() - 20));
		g2d.draw(new Line2D.Float(getWidth() - 40, 50, getWidth() - 40, getHeight() - 20));

		FontMetrics fm = g2d.getFontMetrics();
		// The labels go either above the top border or, after translating down, below the bottom
		// border. They scroll with offsetX.
		g2d.translate(offsetX, top ? 0 : getHeight() - 50 - 20 + fm.getHeight() + 5);

		// This allows one label per 36 px of zoomed width.
		float nMax = zoomX * (getWidth() - 40 - 40) / 36;
		int step = getStep(nMax, durata);
		// Pixels between consecutive labels, each label being step minutes apart.
		float deltaW = zoomX * (getWidth() - 40 - 40) / (durata * (60 / step) * 1f);
		float d = 0;
		for (int x = 0; x <= durata * 60; x += step) {
			// h and m split minutes since midnight into hour and minute.
			int h = (oraInizio * 60 + x) / 60;
			int m = x + oraInizio * 60 - h * 60;
			String s = "" + h + ":" + (m < 10 ? "0" : "") + m;
			g2d.drawString(s, 40 + d - fm.stringWidth(s) / 2, 45);
			d += deltaW;
		}


		g2d.setTransform(at);

	}

	/**
	 * Returns the first spacing from xSpacings, in list order, whose label count fits in maxSteps,
	 * or 60 if none fits. The integer division 60 / spacing is intended to produce whole label
	 * counts per hour. For example, 720 px at zoom 1 gives maxSteps 20, so with durata 4 a spacing
	 * of 15 fits (16 labels).
	 */
	private int getStep(float maxSteps, int duration) {
		for (Integer spacing : xSpacings) {
			if (60 / spacing * duration <= maxSteps)
				return spacing;
		}
		return 60;
	}

	private void disegnaTitoloCollectionEStationType(Graphics2D g2d) {
		FontMetrics fm = g2d.getFontMetrics();
		String nomeStazione = localita.getDescrizione(tipoCodice);

		g2d.setFont(new Font("Tahoma", Font.BOLD, 20));
		g2d.drawString(nomeStazione == null ? "" : nomeStazione, 10, 25);
		int titleWidth = fm.stringWidth(nomeStazione == null ? "" : nomeStazione);

		String tipoDiLocalita = null;
		if (visualizzaTipoLocalita)
			tipoDiLocalita = MessageFormat.format(testi.getString("OccupazioneBinari.tipoLocalita"), localita
					.getTipo().getDescrizione(tipoCodice));
		if (visualizzaCollezioni) {
			String nomiCollezioni = "";
			List<String> listaNomi = new ArrayList<>();
			Map<Integer, DatiCollezione> mapCollezioni = interfacciaOrario.getRotabili().mapCollezioni();
			// When every collection is selected, a single "all" text is shown instead of listing
			// names.
			if (mapCollezioni.size() == setCollezioni.size())
				nomiCollezioni = testi.getString("OccupazioneBinariPanel.allCollections");
			else {
				for (Integer idColl : setCollezioni)
					listaNomi.add(mapCollezioni.get(idColl).descrizione);
				Collections.sort(listaNomi);
				String stringLista = null;
				for (String nome : listaNomi)
					stringLista = stringLista == null ? nome : stringLista + ", " + nome;
				if (listaNomi.isEmpty())
					stringLista = testi.getString("OccupazioneBinariPanel.none");
				nomiCollezioni = MessageFormat.format(testi.getString("OccupazioneBinariPanel.collections"),
						stringLista);
			}
			String tipoDiLocalitaENomiCollezioni = nomiCollezioni;
			if (tipoDiLocalita != null)
				tipoDiLocalitaENomiCollezioni = tipoDiLocalita + " | " + nomiCollezioni;
			int fontSize = 16;
			int maxWidth = getWidth() - 40 - 40 - titleWidth;
			// The font shrinks from 16 until the text fits, stopping after size 8 is tried.
			// Because fontSize is decremented after each try, a value below 8 means even size 8
			// did not fit.
			do {
				g2d.setFont(new Font("Tahoma", Font.PLAIN, fontSize));
				fm = g2d.getFontMetrics();
				fontSize--;
			} while (fm.stringWidth(tipoDiLocalitaENomiCollezioni) > maxWidth && fontSize >= 8);
			// The text is still too wide at the smallest font, so names are dropped from the end
			// of the sorted list one at a time. An "and N more" suffix counts the dropped names.
			// At least one name is always kept.
			if (mapCollezioni.size() != setCollezioni.size() && !setCollezioni.isEmpty() && fontSize < 8) {
				int n = listaNomi.size();
				do {
					String stringLista = null;
					int i = 0;
					for (String nome : listaNomi) {
						stringLista = stringLista == null ? nome : stringLista + ", " + nome;
						if (++i == n)
							break;
					}
					if (listaNomi.isEmpty())
						stringLista = testi.getString("OccupazioneBinariPanel.none");
					nomiCollezioni = MessageFormat
							.format(testi.getString("OccupazioneBinariPanel.collections"), stringLista);
					if (n != listaNomi.size())
						nomiCollezioni = nomiCollezioni
								+ ", "
								+ MessageFormat.format(testi.getString("OccupazioneBinariPanel.andNmore"),
										listaNomi.size() - n);
					n--;
					tipoDiLocalitaENomiCollezioni = nomiCollezioni;
					if (tipoDiLocalita != null)
						tipoDiLocalitaENomiCollezioni = tipoDiLocalita + " | " + nomiCollezioni;
				} while (fm.stringWidth(tipoDiLocalitaENomiCollezioni) > maxWidth && n >= 1);

			}
			// The text is right-aligned to the right margin.
			g2d.drawString(tipoDiLocalitaENomiCollezioni, getWidth() - 40 - fm.stringWidth(tipoDiLocalitaENomiCollezioni),
					25);
		} else if (tipoDiLocalita != null) {
			g2d.setFont(new Font("Tahoma", Font.PLAIN, 16));
			fm = g2d.getFontMetrics();
			g2d.drawString(tipoDiLocalita, getWidth() - 40 - fm.stringWidth(tipoDiLocalita), 25);
		}
	}

	/**
	 * Occupations without a track are skipped. Drawing is clipped to the plot area and shifted by
	 * offsetX. The stroke, transform and clip are all restored afterwards.
	 */
	private void disegnaTreni(Graphics2D g2d, Map<Integer, DatiBinario> mapDatiBinario) {
		Shape s = g2d.getClip();
		AffineTransform at = g2d.getTransform();
		g2d.setClip(new Rectangle2D.Double(40, 50, getWidth() - 40 - 40, getHeight() - 50 - 20));
		g2d.translate(offsetX, 0.0);

		Stroke oldStroke = g2d.getStroke();
		float thickness = 2f;
		g2d.setStroke(new BasicStroke(thickness));

		if (listaOccupazioniBinario != null)
			for (DatiOccupazioneBinario dob : listaOccupazioniBinario) {
				if (dob.idBinarioPiazzamento == null)
					continue;

				disegnaRettangoloOccupazione(g2d, dob, thickness, mapDatiBinario);
			}
		g2d.setStroke(oldStroke);
		g2d.setTransform(at);
		g2d.setClip(s);
	}

	/**
	 * This keeps the scroll offset between limiteX and 0. Content width is zoomX times the usable
	 * width, so limiteX equals usable × (1 - zoomX). For example, zoom 2 over 720 px allows
	 * offsetX from -720 to 0.
	 */
	private void controllaLimitiOffset() {
		float deltaW = zoomX * (getWidth() - 40 - 40) / (durata * 1f);
		double limiteX = (getWidth() - 40 - 40 - 0) - deltaW * (durata);
		offsetX = Math.min(offsetX, Math.max(0, limiteX));
		offsetX = Math.max(offsetX, Math.min(0, limiteX));
	}

	/**
	 * Keeps the current location and train filter and only replaces the collections.
	 */
	void setCollezioni(Set<Integer> selectedCollections) {
		setIDLocalitaCollezioniTreni(localita, selectedCollections, treniFiltrati);
	}

}
