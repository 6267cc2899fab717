package com.cymelia.orarioGrafico;
import com.cymelia.base.eventi.SelezioneTrenoEvent;
import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiLocalita;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class LayerContenutoOrarioGrafico extends LayerGrafico implements SelezioneTrenoEvent {
	protected LayerOrarioGrafico layerOrarioGrafico;
	private LinkedList<Integer> listaArchiDiretti;
	private Map<Integer, DatiArco> mapArchi;
	protected LinkedList<LocalitaOrarioGrafico> listaLocalitaOrarioGrafico;
	private Map<Integer, LocalitaOrarioGrafico> mapLocalitaOrarioGrafico;
	private IDatiTipoCodice tipoCodice=null;
	
	private static double LARGHEZZA_BINARI_A_LATO=50;
	private DecimalFormat decimalFormatDistanze=new DecimalFormat("0.0");
	protected InterfacciaOrario interfacciaOrario;
	private ModalitaNascondiStazioni modalitaNascondiStazioni=ModalitaNascondiStazioni.NESSUNO;
	
	private boolean mostraBinariALato=false;
	private boolean mostraInterdistanze=false;
	private boolean mostraKmPoints=false;
	private Double larghezzaKmPoints, larghezzaNomiBinari;
	
	private int shift;
	private Double larghezzaBinariALato=null;
	private Double larghezzaNomiLocalita=null;


	/* KM POINT */
	private void aggiornaLarghezzaInterdistanzeOProgressiva(Graphics2D g2d) {
		larghezzaKmPoints=0d;
		// When neither column is shown, its width stays 0 and takes no horizontal space.
		if (!mostraInterdistanze&&!mostraKmPoints) return;

		// The previous località is updated only for rows that are visible, so each interdistanza
		// spans the gap between neighbours actually drawn.
		LocalitaOrarioGrafico logPrecedente=null;
		for (LocalitaOrarioGrafico log:listaLocalitaOrarioGrafico) {
			if (modalitaNascondiStazioni.isNascondiLinee()) continue;
			VisualizzazioneTipoDiLocalita visualizzazione=getVisualizzazioneTipoDiLocalita(log.localita.getTipo());
			if (visualizzazione==null) continue;
			FontMetrics fm=g2d.getFontMetrics();

			// Interdistanza
			if (logPrecedente!=null) {
				// Interdistanza is shown as an absolute value in kilometres with one decimal, so
				// 12345 m gives "12.3" whatever the direction of travel.
				String descrInterdistanza=decimalFormatDistanze.format(Math.abs(getInterdistanza(logPrecedente.localita.getID(), log.localita.getID()))/1000d);
				larghezzaKmPoints=Math.max(larghezzaKmPoints, fm.stringWidth(descrInterdistanza));
			}
			logPrecedente=log;

			// Progressiva
			int kmPoint=getKmPointLocalita(log.localita.getID());
			// Progressiva uses the same format: 4500 m gives "4.5". The column is as wide as the
			// widest of either label.
			String descrProgressiva=decimalFormatDistanze.format((double)kmPoint/1000d);
			larghezzaKmPoints=Math.max(larghezzaKmPoints, fm.stringWidth(descrProgressiva));
		}
	}


	/* NOME_BINARIO */
	private void aggiornaLarghezzaNomiBinari(Graphics2D g2d) {
		larghezzaNomiBinari=0d;
		for (LocalitaOrarioGrafico log:listaLocalitaOrarioGrafico) {
			// Only località with a positive real-time height show binari names, so only they are
			// measured.
			if (log.getAltezzaTempoReale()<=0) continue;
			if (modalitaNascondiStazioni.isNascondiEtichette()) continue;
			VisualizzazioneTipoDiLocalita visualizzazione=getVisualizzazioneTipoDiLocalita(log.localita.getTipo());
			if (visualizzazione==null) continue;

			FontMetrics fm=g2d.getFontMetrics();
			for (int idBinario:interfacciaOrario.getInfrastruttura().getBinariStazione(log.localita.getID()).keySet()) {
				// Names depend on the current tipoCodice, which must be set before this runs.
				String descr=interfacciaOrario.getInfrastruttura().getNomeBinarioStazione(log.localita.getID(), idBinario, tipoCodice.getID());
				larghezzaNomiBinari=Math.max(larghezzaNomiBinari, fm.stringWidth(descr));
			}
		}
	}



	/**
	 * Gives the screen Y of every località in list order, with the expansion of the località above
	 * it already added. The list order must match the vertical order of the graph, or the offsets
	 * pile up on the wrong rows.
	 */
	private Map<Integer, Double> getMapYCorretteLocalita(AffineTransform at) {
		Map<Integer, Double> mapYLocalita=getMapYLocalita();
		Map<Integer, Double> m=new HashMap<>();
		double offset=0;
		for (int i=0;i<listaLocalitaOrarioGrafico.size();i++) {
			LocalitaOrarioGrafico log=listaLocalitaOrarioGrafico.get(i);
			double y=mapYLocalita.get(log.localita.getID());
			// Each località is pushed down by the real-time heights of all località above it,
			// because those heights are added in screen space after the transform. With heights 0,
			// 30 and 20, the third località gets its transformed Y plus 30.
			m.put(log.localita.getID(), at.transform(new Point2D.Double(0, y), null).getY()+offset);
			// The offset grows only after this località is placed, so its own real-time height
			// shifts the ones below it, never itself.
			offset+=log.getAltezzaTempoReale();
		}
		return m;
	}

	private double getYCorrettoBinario(Map<Integer, Double> mapYCorretteLocalita, int idLocalita, int idBinario) {
		LocalitaOrarioGrafico log=mapLocalitaOrarioGrafico.get(idLocalita);
		// A binario sits at its località's corrected Y plus its own offset inside that località's
		// expanded band. Both maps must hold idLocalita, or unboxing the missing value fails.
		return mapYCorretteLocalita.get(idLocalita)+log.getAltezzaBinario(idBinario);
	}



	void setShift(int shift) {
		this.shift = shift;
	}



	void setMostraBinariALato(boolean b) {
		// The cached width is cleared so the next layout recomputes it from the new flag.
		this.larghezzaBinariALato=null;
		this.mostraBinariALato=b;
	}

	private void aggiornaLarghezzaBinariALato(Graphics2D g2d) {
		// The side-track column is either a fixed width or nothing at all; it never depends on
		// content.
		larghezzaBinariALato=mostraBinariALato?LARGHEZZA_BINARI_A_LATO:0;
	}

	private double getXCentraleBinariALato(Graphics2D g2d) {
		// The centre of the side-track column lies right of the località names and the left
		// border.
		return getLarghezzaNomiLocalita(g2d)+getLarghezzaBinariALato(g2d)+layerOrarioGrafico.bordi.left;
	}

	private void aggiornaNomiLocalita(Graphics2D g2d) {
		double l=0;
		for (LocalitaOrarioGrafico log:listaLocalitaOrarioGrafico) {
			if (modalitaNascondiStazioni.isNascondiEtichette()) continue;
			VisualizzazioneTipoDiLocalita visualizzazione=getVisualizzazioneTipoDiLocalita(log.localita.getTipo());
			if (visualizzazione==null) continue;
			l=Math.max(l, log.etichettaLocalitaOrarioGrafico.getRectangle(g2d).width);
		}
		// The widest visible label sets the column. When every label is hidden it is 0.
		larghezzaNomiLocalita=l;
	}

	

	/* BINARIO A LATO */
	private void disegnaBinariALato(Graphics2D g2d, Map<Integer, Double> mapYCorretteLocalita, double x) {
		// With no direct arcs there is nothing to draw.
		if (listaArchiDiretti.isEmpty()) return;

		for (int idArco:listaArchiDiretti) {
			DatiArco da=mapArchi.get(idArco);
			IDatiTipoDiLocalita tipoSrc=((DatiLocalita)interfacciaOrario.getInfrastruttura().mapLocalita().get(da.idLocalitaProvenienza)).getTipo();
			IDatiTipoDiLocalita tipoDst=((DatiLocalita)interfacciaOrario.getInfrastruttura().mapLocalita().get(da.idLocalitaDestinazione)).getTipo();
			boolean isLayoutSrcCompleto=isLayoutCompleto(da.idLocalitaProvenienza);
			boolean isLayoutDstCompleto=isLayoutCompleto(da.idLocalitaDestinazione);

			boolean disegnaLineaAltoSx=false, disegnaLineaAltoDx=false, disegnaLineaBassoSx=false, disegnaLineaBassoDx=false;
			boolean aumentaSpessoreLineaAltoSx=false, aumentaSpessoreLineaAltoDx=false, aumentaSpessoreLineaBassoSx=false, aumentaSpessoreLineaBassoDx=false;



			/* ARCHI_ENTRANTI */
			if ((tipoDst.isStazione()||tipoDst.isBivio())&&isLayoutDstCompleto) {
				// Counts only the other arcs entering on the same lato, never this arc. More than
				// one arc on a side gives a thicker line instead of more lines.
				int nLineePosizioneMinore=getNumeroLineeEntrantiPosizioneMinore(da.idLocalitaDestinazione, da.idArco);
				int nLineePosizioneMaggore=getNumeroLineeEntrantiPosizioneMaggiore(da.idLocalitaDestinazione, da.idArco);
				// Same-lato arcs with a lower position than this one light the upper right line on
				// side S and the upper left line otherwise. The side flips because the lato
				// mirrors the station.
				DatiArcoLocalita.LatoStazione lato=mapLocalitaArchiLocalita.get(da.idLocalitaDestinazione).get(da.idArco).lato;
				if (lato==DatiArcoLocalita.LatoStazione.S) {
					if (nLineePosizioneMinore>0) {
						disegnaLineaAltoDx=true;
						if (nLineePosizioneMinore>1) aumentaSpessoreLineaAltoDx=true;
					}
					if (nLineePosizioneMaggore>0) {
						disegnaLineaAltoSx=true;
						if (nLineePosizioneMaggore>1) aumentaSpessoreLineaAltoSx=true;
					}
				} else {
					if (nLineePosizioneMinore>0) {
						disegnaLineaAltoSx=true;
						if (nLineePosizioneMinore>1) aumentaSpessoreLineaAltoSx=true;
					}
					if (nLineePosizioneMaggore>0) {
						disegnaLineaAltoDx=true;
						if (nLineePosizioneMaggore>1) aumentaSpessoreLineaAltoDx=true;
					}
				}
			}



			/* ARCHI_USCENTI */
			if ((tipoSrc.isStazione()||tipoSrc.isBivio())&&isLayoutSrcCompleto) {
				int nLineePosizioneMinore=getNumeroLineeUscentiPosizioneMinore(da.idLocalitaProvenienza, da.idArco);
				int nLineePosizioneMaggiore=getNumeroLineeUscentiPosizioneMaggiore(da.idLocalitaProvenienza, da.idArco);
				// Outgoing arcs use the mirror of the incoming rule: lower positions go to the
				// lower left on side S and to the lower right otherwise.
				DatiArcoLocalita.LatoStazione lato=mapLocalitaArchiLocalita.get(da.idLocalitaProvenienza).get(da.idArco).lato;
				if (lato==DatiArcoLocalita.LatoStazione.S) {
					if (nLineePosizioneMinore>0) {
						disegnaLineaBassoSx=true;
						if (nLineePosizioneMinore>1) aumentaSpessoreLineaBassoSx=true;
					}
					if (nLineePosizioneMaggiore>0) {
						disegnaLineaBassoDx=true;
						if (nLineePosizioneMaggiore>1) aumentaSpessoreLineaBassoDx=true;
					}
				} else {
					if (nLineePosizioneMinore>0) {
						disegnaLineaBassoDx=true;
						if (nLineePosizioneMinore>1) aumentaSpessoreLineaBassoDx=true;
					}
					if (nLineePosizioneMaggiore>0) {
						disegnaLineaBassoSx=true;
						if (nLineePosizioneMaggiore>1) aumentaSpessoreLineaBassoSx=true;
					}
				}
			}



			/* DISEGNA_LINEE */
			if (disegnaLineaAltoSx) disegnaLinee(g2d, true, true, aumentaSpessoreLineaAltoSx, x, mapYCorretteLocalita.get(da.idLocalitaDestinazione));
			if (disegnaLineaAltoDx) disegnaLinee(g2d, false, true, aumentaSpessoreLineaAltoDx, x, mapYCorretteLocalita.get(da.idLocalitaDestinazione));
			if (disegnaLineaBassoSx) disegnaLinee(g2d, true, false, aumentaSpessoreLineaBassoSx, x, mapYCorretteLocalita.get(da.idLocalitaProvenienza));
			if (disegnaLineaBassoDx) disegnaLinee(g2d, false, false, aumentaSpessoreLineaBassoDx, x, mapYCorretteLocalita.get(da.idLocalitaProvenienza));
		}

		for (int i=0; i<listaArchiDiretti.size(); i++) {
			DatiArco da=mapArchi.get(listaArchiDiretti.get(i));
			IDatiTipoDiLocalita tipoDst=((DatiLocalita)interfacciaOrario.getInfrastruttura().mapLocalita().get(da.idLocalitaDestinazione)).getTipo();
			boolean disegnaBinarioSx=false, disegnaBinarioDx=false;
			boolean aumentaSpessoreBinarioSx=false, aumentaSpessoreBinarioDx=false;



			/* STAZIONE_DI_PARTENZA */
			if (i==0&&tipoDst.isStazione()) {
				boolean isLayoutSrcCompleto=isLayoutCompleto(da.idLocalitaProvenienza);
				Integer posizioneDritta=getPosizioneDritta(da.idLocalitaProvenienza, da.idArco);
				// A station whose layout is not complete, or with no binario aligned to this arc,
				// gets no side tracks. Counting positions against null would not work.
				if (isLayoutSrcCompleto&&posizioneDritta!=null) {
					DatiArcoLocalita.LatoStazione lato=mapLocalitaArchiLocalita.get(da.idLocalitaProvenienza).get(da.idArco).lato;
					// Binari are counted on each side of the straight binario by position. A count
					// above one only thickens the stroke, so two or ten binari on a side look the
					// same.
					int nBinariPosizioneMinore=getNumeroBinariPosizioneMinore(da.idLocalitaProvenienza, posizioneDritta);
					int nBinariPosizioneMaggiore=getNumeroBinariPosizioneMaggiore(da.idLocalitaProvenienza, posizioneDritta);
					if (lato==DatiArcoLocalita.LatoStazione.S) {
						if (nBinariPosizioneMinore>0) {
							disegnaBinarioSx=true;
							if (nBinariPosizioneMinore>1) aumentaSpessoreBinarioSx=true;
						}
						if (nBinariPosizioneMaggiore>0) {
							disegnaBinarioDx=true;
							if (nBinariPosizioneMaggiore>1) aumentaSpessoreBinarioDx=true;
						}
					} else {
						if (nBinariPosizioneMinore>0) {
							disegnaBinarioDx=true;
							if (nBinariPosizioneMinore>1) aumentaSpessoreBinarioDx=true;
						}
						if (nBinariPosizioneMaggiore>0) {
							disegnaBinarioSx=true;
							if (nBinariPosizioneMaggiore>1) aumentaSpessoreBinarioSx=true;
						}
					}

					if (disegnaBinarioSx) disegnaBinario(g2d, true, aumentaSpessoreBinarioSx, x, mapYCorretteLocalita.get(da.idLocalitaProvenienza));
					if (disegnaBinarioDx) disegnaBinario(g2d, false, aumentaSpessoreBinarioDx, x, mapYCorretteLocalita.get(da.idLocalitaProvenienza));
				}
			}



			/* STAZIONE_DI_ARRIVO */
			if (tipoDst.isStazione()) {
				boolean isLayoutDstCompleto=isLayoutCompleto(da.idLocalitaDestinazione);
				Integer posizioneDritta=getPosizioneDritta(da.idLocalitaDestinazione, da.idArco);
				if (isLayoutDstCompleto&&posizioneDritta!=null) {
					DatiArcoLocalita.LatoStazione lato=mapLocalitaArchiLocalita.get(da.idLocalitaDestinazione).get(da.idArco).lato;
					int nBinariPosizioneMinore=getNumeroBinariPosizioneMinore(da.idLocalitaDestinazione, posizioneDritta);
					int nBinariPosizioneMaggiore=getNumeroBinariPosizioneMaggiore(da.idLocalitaDestinazione, posizioneDritta);
					if (lato==DatiArcoLocalita.LatoStazione.S) {
						if (nBinariPosizioneMinore>0) {
							disegnaBinarioSx=true;
							if (nBinariPosizioneMinore>1) aumentaSpessoreBinarioSx=true;
						}
						if (nBinariPosizioneMaggiore>0) {
							disegnaBinarioDx=true;
							if (nBinariPosizioneMaggiore>1) aumentaSpessoreBinarioDx=true;
						}
					} else {
						if (nBinariPosizioneMinore>0) {
							disegnaBinarioDx=true;
							if (nBinariPosizioneMinore>1) aumentaSpessoreBinarioDx=true;
						}
						if (nBinariPosizioneMaggiore>0) {
							disegnaBinarioSx=true;
							if (nBinariPosizioneMaggiore>1) aumentaSpessoreBinarioSx=true;
						}
					}

					if (disegnaBinarioSx) disegnaBinario(g2d, true, aumentaSpessoreBinarioSx, x, mapYCorretteLocalita.get(da.idLocalitaDestinazione));
					if (disegnaBinarioDx) disegnaBinario(g2d, false, aumentaSpessoreBinarioDx, x, mapYCorretteLocalita.get(da.idLocalitaDestinazione));
				}
			}

			disegnaSfondoBinariALato(g2d, mapYCorretteLocalita, x);
		}
	}

	private int getNumeroBinariPosizioneMinore(int idLocalita, int posizione) {
		Map<Integer, DatiBinario> binariStazione=getBinariStazione(idLocalita);
		int n=0;
		for (DatiBinario db:binariStazione.values()) {
			// Strict comparison leaves out the straight binario itself, and any binario sharing
			// its position.
			if (db.posizione<posizione) n++;
		}
		return n;
	}

	private int getNumeroBinariPosizioneMaggiore(int idLocalita, int posizione) {
		Map<Integer, DatiBinario> binariStazione=getBinariStazione(idLocalita);
		int n=0;
		for (DatiBinario db:binariStazione.values()) {
			if (db.posizione>posizione) n++;
		}
		return n;
	}

	private int getNumeroLineeUscentiPosizioneMaggiore(int idLocalita, int idArco) {
		int n=0;
		Set<Integer> posizioni=getPosizioniAltreLineeUscentiStessoLato(idLocalita, idArco);
		int posizione=mapLocalitaArchiLocalita.get(idLocalita).get(idArco).posizione;
		for (int pos:posizioni) {
			if (pos>posizione) n++;
		}
		return n;
	}

	private int getNumeroLineeUscentiPosizioneMinore(int idLocalita, int idArco) {
		int n=0;
		Set<Integer> posizioni=getPosizioniAltreLineeUscentiStessoLato(idLocalita, idArco);
		int posizione=mapLocalitaArchiLocalita.get(idLocalita).get(idArco).posizione;
		for (int pos:posizioni) {
			if (pos<posizione) n++;
		}
		return n;
	}

	private int getNumeroLineeEntrantiPosizioneMaggiore(int idLocalita, int idArco) {
		int n=0;
		Set<Integer> posizioni=getPosizioniAltreLineeEntrantiStessoLato(idLocalita, idArco);
		int posizione=mapLocalitaArchiLocalita.get(idLocalita).get(idArco).posizione;
		for (int pos:posizioni) {
			if (pos>posizione) n++;
		}
		return n;
	}

	private int getNumeroLineeEntrantiPosizioneMinore(int idLocalita, int idArco) {
		int n=0;
		Set<Integer> posizioni=getPosizioniAltreLineeEntrantiStessoLato(idLocalita, idArco);
		int posizione=mapLocalitaArchiLocalita.get(idLocalita).get(idArco).posizione;
		for (int pos:posizioni) {
			if (pos<posizione) n++;
		}
		return n;
	}

	private Set<Integer> getPosizioniAltreLineeEntrantiStessoLato(int idLocalita, int idArco) {
		Set<Integer> res=new HashSet<>();
		Map<Integer, DatiArco> mArchi=mapLocalitaArchi.get(idLocalita);
		Map<Integer, DatiArcoLocalita> mArchiLocalita=mapLocalitaArchiLocalita.get(idLocalita);
		DatiArcoLocalita dal=mArchiLocalita.get(idArco);
		for (DatiArco da2:mArchi.values()) {
			if (da2.idArco==idArco) continue;
			// Only arcs whose destination is this località count as entering. An arc filed here as
			// outgoing is skipped.
			if (da2.idLocalitaDestinazione!=idLocalita) continue;
			DatiArcoLocalita dal2=mArchiLocalita.get(da2.idArco);
			// A Set is used, so other arcs sharing the same position count once.
			if (dal2.lato==dal.lato) res.add(dal2.posizione);
		}
		return res;
	}

	private Set<Integer> getPosizioniAltreLineeUscentiStessoLato(int idLocalita, int idArco) {
		Set<Integer> res=new HashSet<>();
		Map<Integer, DatiArco> mArchi=mapLocalitaArchi.get(idLocalita);
		Map<Integer, DatiArcoLocalita> mArchiLocalita=mapLocalitaArchiLocalita.get(idLocalita);
		DatiArcoLocalita dal=mArchiLocalita.get(idArco);
		for (DatiArco da2:mArchi.values()) {
			if (da2.idArco==idArco) continue;
			// Only arcs leaving this località count as outgoing.
			if (da2.idLocalitaProvenienza!=idLocalita) continue;
			DatiArcoLocalita dal2=mArchiLocalita.get(da2.idArco);
			if (dal2.lato==dal.lato) res.add(dal2.posizione);
		}
		return res;
	}

	
	
	/* MAP_LAYOUT_COMPLETI */
	private Map<Integer, Boolean> mapLocalitaLayoutCompleto;
	
	boolean isLayoutCompleto(int idLocalita) {
		// The map is built lazily on first use. Setting it to null elsewhere forces a rebuild.
		if (mapLocalitaLayoutCompleto==null) ricalcolaMapLayoutCompleti();
		// Any id outside the corridor fails loudly instead of being read as an incomplete layout.
		if (!mapLocalitaLayoutCompleto.containsKey(idLocalita)) throw new IllegalArgumentException("località "+idLocalita+" non appartenente al corridoio");
		return mapLocalitaLayoutCompleto.get(idLocalita);
	}

	
	private Map<Integer, Map<Integer, DatiArco>> mapLocalitaArchi;
	private Map<Integer, Map<Integer, DatiArcoLocalita>> mapLocalitaArchiLocalita;
	
	void ricalcolaMapLocalitaArco() {
		mapLocalitaArchi=new HashMap<>();
		// Every località in the list gets an empty map first, so a località with no arcs still has
		// an entry. Lookups on it then give an empty map, not null.
		for (LocalitaOrarioGrafico log:listaLocalitaOrarioGrafico) mapLocalitaArchi.put(log.localita.getID(), new HashMap<>());
		for (DatiArco da:mapArchi.values()) {
			// An arc is filed under both of its ends, but only under ends that belong to the
			// corridor. An arc with just one end in the list appears once.
			if (mapLocalitaArchi.containsKey(da.idLocalitaProvenienza)) mapLocalitaArchi.get(da.idLocalitaProvenienza).put(da.idArco, da);
			if (mapLocalitaArchi.containsKey(da.idLocalitaDestinazione)) mapLocalitaArchi.get(da.idLocalitaDestinazione).put(da.idArco, da);
		}
	}
	
}
