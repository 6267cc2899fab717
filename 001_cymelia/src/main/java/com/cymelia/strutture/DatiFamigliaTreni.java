/*
 * Keeps one train family's data in public fields, plus an ordered list of composition changes.
 * Each change starts at a passage number and is linked to the change after it. A lookup walks the
 * list from the head and returns the last change whose start is not past the requested passage.
 * The per-passage setters edit only the change that starts exactly at the given passage.
 * Insertion, removal and compaction also rewire the successor links so they follow list order.
 */
package com.cymelia.strutture;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class DatiFamigliaTreni implements Serializable, IDatiFamigliaTreni {

	public int idFamiglia;
	public int idVersione;
	public int cadenza;
	public int idCategoria;
	public Integer idGestore;
	public int idCollezione;
	public String descrizione;
	public byte[] commento;
	public String datiCalcoloTDP;

	public int partenzaPrimoTreno;
	public int numeroCorse;

	public int partenzaPrimoTrenoSimmetrico;
	public int numeroCorseSimmetrico;
	public Set<Integer> progressiveSimmetria = new HashSet<>();

	public Integer bufferPrima;

	public boolean allungamentiObbigatori;
	public boolean allungamentiCalcolati;
	public boolean allungamentiPercentualiAdd;
	public boolean allungamentiPercentualiSupp;

	public Integer numeroPrimoTreno;
	public Integer shiftSimmetrico;
	public Integer stepSomma;

	public String utenteBlocco;

	/**
	 * Lookup and insertion rely on the entries being in ascending start-passage order. The
	 * mutators in this class keep each entry's successor pointing at the next list element.
	 */
	private final LinkedList<DatiCambioComposizioneFamiglia> cambiComposizione;

	private Color color							= null;

	private Long rtcCalculationTime;

	private String rtcCalculationFolder;

	private boolean nuovo;

	public DatiFamigliaTreni(IDatiComposizione composizioneDefault, boolean nuovo) {
		cambiComposizione		= new LinkedList<>();
		DatiCambioComposizioneFamiglia dcc = new DatiCambioComposizioneFamiglia(1, null, composizioneDefault);
		cambiComposizione.add(dcc);
		this.nuovo				= nuovo;
	}

	/**
	 * Copies the references into a list of its own, so later adds or removes on the caller's list
	 * do not affect this family; the change objects themselves are shared. Null throws
	 * NullPointerException and an empty list throws IllegalArgumentException.
	 */
	public DatiFamigliaTreni(List<DatiCambioComposizioneFamiglia> cambiComposizione, boolean nuovo) {
		Objects.requireNonNull(cambiComposizione);
		if (cambiComposizione.isEmpty()) {
			throw new IllegalArgumentException("Cambi composizione non può essere vuoto");
		}
		this.cambiComposizione	= new LinkedList<>(cambiComposizione);
		this.nuovo				= nuovo;
	}

	/**
	 * Every field is copied by hand here, so a field added to the class must also be added here.
	 * progressiveSimmetria and each composition change are duplicated, while commento, color and
	 * the other references are shared with the source.
	 */
	public DatiFamigliaTreni(DatiFamigliaTreni dft) {
		if (dft.cambiComposizione.isEmpty()) {
			throw new IllegalArgumentException("Cambi composizione can not be empty");
		}
		idFamiglia					= dft.idFamiglia;
		idVersione					= dft.idVersione;
		cadenza						= dft.cadenza;
		idCategoria					= dft.idCategoria;
		idGestore					= dft.idGestore;
		idCollezione				= dft.idCollezione;
		descrizione					= dft.descrizione;
		commento					= dft.commento;
		datiCalcoloTDP				= dft.datiCalcoloTDP;
		partenzaPrimoTreno			= dft.partenzaPrimoTreno;
		numeroCorse					= dft.numeroCorse;
		partenzaPrimoTrenoSimmetrico	= dft.partenzaPrimoTrenoSimmetrico;
		numeroCorseSimmetrico		= dft.numeroCorseSimmetrico;
		progressiveSimmetria		= new HashSet<>(dft.progressiveSimmetria);
		bufferPrima					= dft.bufferPrima;
		allungamentiObbigatori		= dft.allungamentiObbigatori;
		allungamentiCalcolati		= dft.allungamentiCalcolati;
		allungamentiPercentualiAdd	= dft.allungamentiPercentualiAdd;
		allungamentiPercentualiSupp	= dft.allungamentiPercentualiSupp;
		numeroPrimoTreno			= dft.numeroPrimoTreno;
		shiftSimmetrico				= dft.shiftSimmetrico;
		stepSomma					= dft.stepSomma;
		utenteBlocco				= dft.utenteBlocco;
		color						= dft.color;
		rtcCalculationTime			= dft.rtcCalculationTime;
		rtcCalculationFolder		= dft.rtcCalculationFolder;
		cambiComposizione			= new LinkedList<>();
		nuovo						= dft.nuovo;
		for (IDatiCambioComposizioneFamiglia dccf : dft.cambiComposizione) {
			cambiComposizione.add(new DatiCambioComposizioneFamiglia((DatiCambioComposizioneFamiglia) dccf));
		}
	}

	@Override
	public List<IDatiCambioComposizioneFamiglia> getCambiComposizione() {
		// Read-only view backed by the live list: later changes made through this class show
		// through it, but callers cannot add or remove entries.
		return Collections.unmodifiableList(cambiComposizione);
	}

	/**
	 * @return il cambio composizione in vigore al passaggio indicato
	 */
	@Override
	public IDatiCambioComposizioneFamiglia getCambiComposizione(int passaggio) {
		// Example with changes starting at 1, 5 and 9: passage 7 sets dcc to 1, then 5, and
		// returns 5 on meeting 9. Passage 12 returns 9, and passage 0 returns null, as does an
		// empty list.
		IDatiCambioComposizioneFamiglia dcc = null;
		for (IDatiCambioComposizioneFamiglia dcc2 : cambiComposizione) {
			if (dcc2.getDaPassaggio() > passaggio) {
				return dcc;
			}
			dcc = dcc2;
		}
		return dcc;
	}

	/**
	 * Clears every change first, so passing null leaves the list empty and
	 * getCambiComposizione(int) then returns null for any passage.
	 */
	public void setComposizione(IDatiComposizione composizione) {
		cambiComposizione.clear();
		if (composizione != null) {
			final DatiCambioComposizioneFamiglia dcc = new DatiCambioComposizioneFamiglia(1, null, composizione);
			cambiComposizione.add(dcc);
		}
	}

	public void setComposizione(IDatiComposizione composizione, int daPassaggio) {
		DatiCambioComposizioneFamiglia dcc = null;
		// The loop does not stop at the first match, so every entry starting at daPassaggio
		// receives the composition.
		for (DatiCambioComposizioneFamiglia dccC : cambiComposizione) {
			if (dccC.getDaPassaggio() == daPassaggio) {
				dcc = dccC;
				dcc.setComposizione(composizione);
			}
		}
		if (dcc == null) {
			if (cambiComposizione.isEmpty()) {
				cambiComposizione.add(new DatiCambioComposizioneFamiglia(1, null, composizione));
			} else {
				for (int x = 0; x < cambiComposizione.size(); ++x) {
					DatiCambioComposizioneFamiglia dccC = cambiComposizione.get(x);
					// A change is inserted only inside an existing change whose range strictly
					// contains daPassaggio. If no change does, nothing is added and control falls
					// through to the head check below.
					if (dccC.getDaPassaggio() < daPassaggio && dccC.getAPassaggio() > daPassaggio) {
						DatiCambioComposizioneFamiglia dccNext = null;
						if (x < cambiComposizione.size() - 1) {
							dccNext = cambiComposizione.get(x + 1);
						}
						// The new change takes over the old successor and becomes the successor of
						// the change it splits, keeping links and list order aligned; returning
						// skips the head check.
						dcc = new DatiCambioComposizioneFamiglia(daPassaggio, dccNext, composizione);
						dccC.setSuccessivo(dcc);
						cambiComposizione.add(x + 1, dcc);
						return;
					}
				}
			}
		}

		// Reached only with a non-empty list, so getFirst cannot fail. Forcing the head to start
		// at passage 1 lets every passage from 1 up find a change.
		if (cambiComposizione.getFirst().getDaPassaggio() != 1) {
			cambiComposizione.getFirst().setDaPassaggio(1);
		}
	}

	/**
	 * Updates every change starting exactly at daPassaggio; with no such change nothing happens
	 * and no change is created. The other per-passage setters below follow the same rule.
	 */
	public void setRango(IDatiRango rango, int daPassaggio) {
		for (DatiCambioComposizioneFamiglia dcc : cambiComposizione) {
			if (dcc.getDaPassaggio() == daPassaggio) {
				dcc.setRango(rango);
			}
		}
	}

	public void setLunghezzaTrailer(Double lunghezza, int daPassaggio) {
		for (DatiCambioComposizioneFamiglia dcc : cambiComposizione) {
			if (dcc.getDaPassaggio() == daPassaggio) {
				dcc.setLunghezzaTrailer(lunghezza);
			}
		}
	}

	public void setPesoTrailer(Double peso, int daPassaggio) {
		for (DatiCambioComposizioneFamiglia dcc : cambiComposizione) {
			if (dcc.getDaPassaggio() == daPassaggio) {
				dcc.setPesoTrailer(peso);
			}
		}
	}

	public void setLunghezzaTotale(Double lunghezza, int daPassaggio) {
		for (DatiCambioComposizioneFamiglia dcc : cambiComposizione) {
			if (dcc.getDaPassaggio() == daPassaggio) {
				dcc.setLunghezzaTotale(lunghezza);
			}
		}
	}

	public void setPesoTotale(Double peso, int daPassaggio) {
		for (DatiCambioComposizioneFamiglia dcc : cambiComposizione) {
			if (dcc.getDaPassaggio() == daPassaggio) {
				dcc.setPesoTotale(peso);
			}
		}
	}

	public void setVelocitaMassima(Double vMax, int daPassaggio) {
		for (DatiCambioComposizioneFamiglia dcc : cambiComposizione) {
			if (dcc.getDaPassaggio() == daPassaggio) {
				dcc.setVelocitaMassima(vMax);
			}
		}
	}

	public void rimuoviComposizione(int daPassaggio) {
		if (daPassaggio == 1) {
			return;
		}

		// Starting at index 1 keeps the head, even when its start is not 1; only the first
		// matching change is removed.
		for (int x = 1; x < cambiComposizione.size(); ++x) {
			final DatiCambioComposizioneFamiglia dcc = cambiComposizione.get(x);
			if (dcc.getDaPassaggio() == daPassaggio) {
				final DatiCambioComposizioneFamiglia dccPrec = cambiComposizione.get(x - 1);
				// Example with changes 1, 5 and 9: removing 5 links 1 to 9; removing 9, the last,
				// leaves 5 with no successor.
				if (x == cambiComposizione.size() - 1) {
					dccPrec.setSuccessivo(null);
				} else {
					final DatiCambioComposizioneFamiglia dccSucc = cambiComposizione.get(x + 1);
					dccPrec.setSuccessivo(dccSucc);
				}
				cambiComposizione.remove(x);
				return;
			}
		}
	}

	public void compattaCambiComposizione() {
		final Set<DatiCambioComposizioneFamiglia> dcctDaRimuovere = new HashSet<>();
		for (int i = 1; i < cambiComposizione.size(); ++i) {

			final DatiCambioComposizioneFamiglia dcc = cambiComposizione.get(i);
			final DatiCambioComposizioneFamiglia dccPrec = cambiComposizione.get(i - 1);

			// Each change is compared with the one just before it in the original list, so with
			// identical changes at 1, 5 and 9 both 5 and 9 are collected and only 1 remains. The
			// composition is compared with equals, so it must be non-null on each change after the
			// head.
			if (
				dcc.getComposizione().equals(dccPrec.getComposizione())
				&& Objects.equals(dcc.getRango(), dccPrec.getRango())
				&& Objects.equals(dcc.getLunghezzaTotale(), dccPrec.getLunghezzaTotale())
				&& Objects.equals(dcc.getLunghezzaTrailer(), dccPrec.getLunghezzaTrailer())
				&& Objects.equals(dcc.getPesoTotale(), dccPrec.getPesoTotale())
				&& Objects.equals(dcc.getPesoTrailer(), dccPrec.getPesoTrailer())
				&& Objects.equals(dcc.getVelocitaMassima(), dccPrec.getVelocitaMassima())
			) {
				dcctDaRimuovere.add(cambiComposizione.get(i));
			}
		}
		// Removes the collected changes after the loop, so the indexes do not shift while
		// scanning; successor links are then rebuilt in list order.
		cambiComposizione.removeAll(dcctDaRimuovere);
		for (int i = 0; i < cambiComposizione.size(); ++i) {
			cambiComposizione.get(i).setSuccessivo(i < cambiComposizione.size() - 1 ? cambiComposizione.get(i + 1) : null);
		}
	}

	@Override
	public int getID() {
		return idFamiglia;
	}


	/**
	 * @return nuovo
	 */
	public boolean isNuovo() {
		return nuovo;
	}


	public void setNonNuovo() {
		nuovo = false;
	}

	@Override
	public Color getColor() {
		return color;
	}

	@Override
	public void setColor(Color color) {
		this.color = color;
	}

	@Override
	public boolean isAllungamentiCalcolati() {
		return allungamentiCalcolati;
	}

	@Override
	public Long getRTCCalculationTime() {
		return rtcCalculationTime;
	}

	@Override
	public String getRTCCalculationFolder() {
		return rtcCalculationFolder;
	}

	@Override
	public void setRTCCalculationTimeAndFolder(long time, String folder) {
		rtcCalculationTime = time;
		rtcCalculationFolder = folder;
	}

	@Override
	public void resetRTCCalculationTimeAndFolder() {
		// A time that was never set stays null; a recorded one becomes 0 with an empty folder, so
		// a reset can be told apart from no calculation at all.
		if (rtcCalculationTime != null) {
			rtcCalculationTime = 0L;
			rtcCalculationFolder = "";
		}
	}
	
}
