package com.cymelia.micro.distribuzioni;
import com.cymelia.base.TrainBundlesListListener;
import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.UtilitaArrotondamento;
import com.cymelia.fondamentali.comboBoxModels.AreaSimulazioneComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.ot.AreaSimulazione;
import com.cymelia.ot.DistribuzioniFile;
import com.cymelia.ritardisecondari.LettoreRitardiSecondari;
import com.cymelia.ritardisecondari.RitardoSecondario;
import com.cymelia.ritardisecondari.TipoCausaRitardo;
import com.cymelia.strutture.DatiPercorsoLocalita;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileFilter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;

public class Distribuzioni extends TrenoFrame implements AcceleratedWindow,
		TimetableRefreshable, TrainsListListener, TrainBundlesListListener {
	private TrenoBase trenoBase;
	private DBConnector con;
	private InterfacciaOrario interfacciaOrario;

	private ResourceBundle testi;

	private AreaSimulazioneComboBoxModel areaSimulazioneModel;
	private int giornoInizioCircolato;
	private int giornoFineCircolato;

	private DistributionsManagerTableModel managerTM;

	private Map<Integer, AssignDistributionsTableModel> assignmentTMMapDwellTime;
	private boolean editing = false;

	private Date dateFrom = null;
	private Date dateTo = null;
	private Integer headCut = null;
	private Integer tailCut = null;
	private List<Boolean> weekdays = null;
	private Integer delayThrTop = null;
	private Integer delayThrBottom = null;

	private File saveFileTreno = null;
	private File saveFileOT = null;
	private File saveFileR = null;
	private Set<Distribution> cuttingDistributions = new HashSet<>();

	private JComboBox<String> jComboBoxDistributionsConnectionDelay;
	private JComboBox<String> jComboBoxDistributionsDepartureInaccuracy;
	private JComboBox<String> jComboBoxDistributionsDwellTime;
	private JComboBox<String> jComboBoxDistributionsInitialDelay;
	private JTabbedPane jTabbedPaneDistributionsTrenissimo;
	private JTable jTableDistributionsManager;

	void esportaDistribuzioniOT(int[] rows) {
		final JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setDialogType(JFileChooser.SAVE_DIALOG);
		jfc.setMultiSelectionEnabled(false);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileFilter filter = new SimpleFilter("xml");
		jfc.setFileFilter(filter);
		if (trenoBase.getValoriSalvatiCrossDatabase(
				"TrenissimoSimSetup").containsKey("Directory")) {
			jfc.setCurrentDirectory((File) trenoBase.getValoriSalvatiCrossDatabase(
							"TrenissimoSimSetup").get("Directory"));
		}
		int response = jfc.showSaveDialog(this);
		if (response == JFileChooser.APPROVE_OPTION) {
			saveFileOT = jfc.getSelectedFile();
			// The extension is appended only when missing, so the overwrite check below looks at
			// the file that will actually be written.
			if (!saveFileOT.getAbsolutePath().endsWith(".xml") == true) {
				saveFileOT = new File(saveFileOT.getAbsolutePath() + ".xml");
			}
			if (saveFileOT.exists()) {
				int res = TrenoOptionPane.showConfirmDialog(this,
						testi.getString("ManagerDistribuzioni.ConfermaSovrascritturaFile"),
						testi.getString("ManagerDistribuzioni.Conferma"),
						7);
				// Any answer other than the confirming option cancels the whole export, including
				// the directory update below.
				if (res != 11) {
					return;
				}
			}
			// The chosen folder is remembered for the next export and is shared by all three
			// export formats.
			trenoBase.getValoriSalvatiCrossDatabase(
					"TrenissimoSimSetup").put("Directory",
							jfc.getSelectedFile().getParentFile());

			Document doc = DistribuzioniFile.creaFileDistribuzioni();
			for (int i = 0 ; i < rows.length ; ++i) {
				// Selected rows are view indices and must be converted to model indices, because
				// the table may be sorted or filtered.
				Distribution d = managerTM.getIthDistribution(jTableDistributionsManager.convertRowIndexToModel(rows[i]));
				DistribuzioniFile.aggiungiDistribuzione(doc, d.getName(), d.histogram, 1);
			}

			Transformer trans;
			try {
				TransformerFactory transfac = TransformerFactory.newInstance();
				trans = transfac.newTransformer();
				trans.setOutputProperty(OutputKeys.ENCODING, "utf-8");
				trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
				trans.setOutputProperty(OutputKeys.INDENT, "yes");
				trans.setOutputProperty(
						"{http://xml.apache.org/xslt}indent-amount", "4");

				String filename = saveFileOT.getAbsolutePath();
				if (!filename.endsWith(".xml"))
					filename = filename + ".xml";
				FileOutputStream fos = new FileOutputStream(filename);
				StreamResult result = new StreamResult(fos);
				DOMSource source = new DOMSource(doc);

				// If the transform fails, the stream is not closed and the error dialog is shown
				// instead of the confirmation.
				trans.transform(source, result);
				fos.close();
			} catch (Exception e) {
				TrenoOptionPane.showMessageDialog(this,
						testi.getString("ExportDistribuzioni.erroreExportOT"),
						"",
						2);
				return;
			}

			TrenoOptionPane.showMessageDialog(this,
					testi.getString("ExportDistribuzioni.confermaExportOT"),
					"",
					3);

		}
	}

	void esportaDistribuzioniR(int[] rows) {
		final JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setDialogType(JFileChooser.SAVE_DIALOG);
		jfc.setMultiSelectionEnabled(false);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileFilter filter = new SimpleFilter("csv");
		jfc.setFileFilter(filter);
		if (trenoBase.getValoriSalvatiCrossDatabase(
				"TrenissimoSimSetup").containsKey("Directory")) {
			jfc.setCurrentDirectory((File) trenoBase.getValoriSalvatiCrossDatabase(
							"TrenissimoSimSetup").get("Directory"));
		}
		int response = jfc.showSaveDialog(this);
		if (response == JFileChooser.APPROVE_OPTION) {
			saveFileR = jfc.getSelectedFile();
			if (!saveFileR.getAbsolutePath().endsWith(".csv") == true) {
				saveFileR = new File(saveFileR.getAbsolutePath() + ".csv");
			}
			if (saveFileR.exists()) {
				int res = TrenoOptionPane.showConfirmDialog(this,
						testi.getString("ManagerDistribuzioni.ConfermaSovrascritturaFile"),
						testi.getString("ManagerDistribuzioni.Conferma"),
						7);
				if (res != 11) {
					return;
				}
			}
			trenoBase.getValoriSalvatiCrossDatabase(
					"TrenissimoSimSetup").put("Directory",
							jfc.getSelectedFile().getParentFile());

			try {
				@SuppressWarnings("resource")
				PrintWriter pw = new PrintWriter(saveFileR, "UTF-8");
				// The header needs one key/value column pair per bin of the widest selected
				// histogram, so every row fits under it.
				int nCols = 0;
				for (int i : rows) {
					Distribution d = managerTM.getIthDistribution(
							jTableDistributionsManager.convertRowIndexToModel(i));
					if (d.histogram.size() > nCols) {
						nCols = d.histogram.size();
					}
				}

				pw.write("name");
				// Rows with fewer bins simply end early; they are not padded to nCols.
				for (int i = 0 ; i < nCols ; ++i) {
					pw.write(";k;v");
				}
				pw.write("\n");

				for (int i : rows) {
					Distribution d = managerTM.getIthDistribution(jTableDistributionsManager.convertRowIndexToModel(i));
					// Scale so each histogram value becomes a count: values are divided by 10^9 /
					// measurements. For example, with 200 measurements the divisor is 5,000,000,
					// so a stored 25,000,000 is written as 5. Without a measurement count the
					// divisor is 1 and raw values are written.
					double div = d.getNumberOfMeasurements() == null
							? 1 : Math.pow(10, 9) / d.getNumberOfMeasurements().intValue();
					pw.write(d.getName());
					for (Integer key : d.histogram.keySet()) {
						// Keys are written shifted by 0.5, as the midpoint of each integer bin.
						pw.write(";" + (key.intValue() + 0.5) + ";"
								+ (int) Math.round(d.histogram.get(key) / div));
					}
					pw.write("\n");
				}
				pw.close();
			} catch (Exception e) {
				TrenoOptionPane.showMessageDialog(this,
						testi.getString("ExportDistribuzioni.erroreExportR"),
						"",
						2);
				return;
			}

			TrenoOptionPane.showMessageDialog(this,
					testi.getString("ExportDistribuzioni.confermaExportR"),
					"",
					3);

		}
	}

	void esportaDistribuzioniTreno(int[] rows) {
		final JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setDialogType(JFileChooser.SAVE_DIALOG);
		jfc.setMultiSelectionEnabled(false);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileFilter filter = new SimpleFilter("trenodistr");
		jfc.setFileFilter(filter);
		if (trenoBase.getValoriSalvatiCrossDatabase(
				"TrenissimoSimSetup").containsKey("Directory")) {
			File f = (File) trenoBase.getValoriSalvatiCrossDatabase(
					"TrenissimoSimSetup").get("Directory");
			if (f.exists()) {
				jfc.setCurrentDirectory(f);
			}
		}
		int response = jfc.showSaveDialog(this);
		if (response == JFileChooser.APPROVE_OPTION) {
			saveFileTreno = jfc.getSelectedFile();
			if (!saveFileTreno.getAbsolutePath().endsWith(".trenodistr") == true) {
				saveFileTreno = new File(saveFileTreno.getAbsolutePath() + ".trenodistr");
			}
			if (saveFileTreno.exists()) {
				int res = TrenoOptionPane.showConfirmDialog(this,
						testi.getString("ManagerDistribuzioni.ConfermaSovrascritturaFile"),
						testi.getString("ManagerDistribuzioni.Conferma"),
						7);
				if (res != 11) {
					return;
				}
			}
			trenoBase.getValoriSalvatiCrossDatabase(
					"TrenissimoSimSetup").put("Directory",
							jfc.getSelectedFile().getParentFile());

			// The file is one record per distribution. Each record starts with a
			// "distr;parametric" or "distr;custom" line, and every following line is a key;value
			// pair.
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(saveFileTreno))) {
				for (int i : rows) {
					Distribution d = managerTM.getIthDistribution(jTableDistributionsManager.convertRowIndexToModel(i));
					bw.write("distr;");
					if (d.isParametric()) {
						bw.write("parametric");
						bw.newLine();
						bw.write("name;" + d.getName());
						bw.newLine();
						bw.write("dtype;" + d.type);
						bw.newLine();
						bw.write("ptype;" + (d.mvtParams ? "mvt" : "abc"));
						bw.newLine();
						bw.write("p1;" + d.p1);
						bw.newLine();
						bw.write("p2;" + d.p2);
						bw.newLine();
						bw.write("p3;" + d.p3);
						bw.newLine();
						// Optional cut and tail fields are written only when set, so a reader has
						// to treat missing keys as unset.
						if (d.startCut != null) {
							bw.write("startCut;" + d.startCut);
							bw.newLine();
						}
						if (d.endCut != null) {
							bw.write("endCut;" + d.endCut);
							bw.newLine();
						}
						if (d.tailStart != null) {
							bw.write("tailStart;" + d.tailStart);
							bw.newLine();
						}
						if (d.tailStartPct != null) {
							bw.write("tailStartPct;" + d.tailStartPct);
							bw.newLine();
						}
						if (d.tailEnd != null) {
							bw.write("tailEnd;" + d.tailEnd);
							bw.newLine();
						}
						// This flag is written only when true; a missing line means false.
						if (d.startCutToTail) {
							bw.write("startCutToTail;" + d.startCutToTail);
							bw.newLine();
						}
					} else {
						bw.write("custom");
						bw.newLine();
						bw.write("name;" + d.getName());
						bw.newLine();
						if (d.getNumberOfMeasurements() != null) {
							bw.write("nMeasurements;" + d.getNumberOfMeasurements());
							bw.newLine();
						}
						for (Map.Entry<Integer, Integer> e : d.histogram.entrySet()) {
							bw.write("entry;" + e.getKey() + ";" + e.getValue());
							bw.newLine();
						}
					}
				}
			} catch (Exception e) {
				TrenoOptionPane.showMessageDialog(this,
						testi.getString("ExportDistribuzioni.erroreExportTreno"),
						"",
						2);
				return;
			}

			TrenoOptionPane.showMessageDialog(this,
					testi.getString("ExportDistribuzioni.confermaExportTreno"),
					"",
					3);
		}
	}

	private void clearAssignments(boolean peak) {
		int r = TrenoOptionPane.showConfirmDialog(this,
				testi.getString("ManagerDistribuzioni.ConfermaClear"),
				testi.getString("ManagerDistribuzioni.Conferma"),
				7,
				5);
		if (r == 11) {
			// Index 0 holds the peak assignments and index 1 the off-peak ones.
			assignmentTMMapDwellTime.get(peak ? 0 : 1).clear(true);
		}
	}

	/**
	 * Returns the distribution chosen in the combo box of the active tab. It returns null when no
	 * tab maps to a combo box or nothing is selected, and the automatic distribution when the name
	 * is not among the managed distributions.
	 */
	private Distribution getSelectedDistribution() {
		JComboBox jcb = null;
		switch (jTabbedPaneDistributionsTrenissimo.getSelectedIndex()) {
			case 0:
				jcb = jComboBoxDistributionsInitialDelay;
				break;
			case 1:
				jcb = jComboBoxDistributionsDwellTime;
				break;
			case 2:
				jcb = jComboBoxDistributionsDepartureInaccuracy;
				break;
			case 3:
				jcb = jComboBoxDistributionsConnectionDelay;
				break;
			default:
				break;
		}
		if (jcb == null || jcb.getSelectedIndex() == -1) {
			return null;
		}
		Integer selIndex = managerTM.getDistributionPositionByName((String) jcb.getSelectedItem());
		if (selIndex == null) {
			return Distribution.getAutoDistribution();
		}
		return managerTM.getIthDistribution(selIndex);
	}

	public void updateDistributionView(Distribution d) {
		if (d == null) {
			return;
		}
		// While editing, the selected row's distribution is replaced and the editing state is
		// reset; otherwise the distribution is added as a new entry.
		if (editing) {
			managerTM.changeDistribution(jTableDistributionsManager.convertRowIndexToModel(jTableDistributionsManager.getSelectedRow()), d);
			editing = false;
		} else {
			managerTM.addDistribution(d, false);
		}
		redefineDistributionsComboBox();
		updateManagerHistogram();
	}

	public void updateDistributionView() {
		if (editing) {
			// Every cutting distribution is written to the same selected row, so only the last one
			// iterated remains.
			for (Distribution d : cuttingDistributions) {
				managerTM.changeDistribution(jTableDistributionsManager.convertRowIndexToModel(jTableDistributionsManager.getSelectedRow()), d);
			}
		}
		updateManagerHistogram();
	}

	private Set<Integer> giornate(boolean[] giornateOK) {
		try {
			// Day numbers are offsets from the scenario start date; any failure here, such as
			// unset filter dates, makes the method return null instead of a set.
			giornoInizioCircolato = CalcoliDate.differenzaDate(
					trenoBase.datiScenario.dataInizio, dateFrom);

			giornoFineCircolato = CalcoliDate.differenzaDate(
					trenoBase.datiScenario.dataInizio, dateTo);

			// Weekday of the scenario's first day, added to each offset so that giornateOK is
			// indexed by weekday rather than by day offset.
			int giornoSettimanaleInizioOrario = CalcoliDate
					.calcolaGiornoSettimanale(
							trenoBase.datiScenario.dataInizio, 0);

			Set<Integer> listaGiorni = new HashSet<Integer>();

			try {
				for (int giorno = giornoInizioCircolato; giorno <= giornoFineCircolato; giorno++) {
					// The modulo keeps indices below 7 only for non-negative days; a day before
					// the timetable start gives a negative index, which throws and ends the loop,
					// so days collected up to that point are kept and later ones are dropped.
					if (giornateOK[(giorno + giornoSettimanaleInizioOrario) % 7]) {
						listaGiorni.add(giorno);
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				// indice negativo per giornate anteriori all'inizio dell'orario
			}

			return listaGiorni;

		} catch (Exception e) {
			return null;
		}
	}

	private RealDistributionHistogram getDistribuzioneDwellTimeAuto(Assignment a) {
		return getDistribuzioneRitardo(a, false);
	}

	private RealDistributionHistogram getDistribuzioneInitialDelayAuto(Assignment a) {
		return getDistribuzioneRitardo(a, true);
	}

	/**
	 * Builds a histogram of primary departure delays for the trains in the assignment's bundle
	 * that have a connection at departure, split by peak and off-peak. Any missing input yields an
	 * empty histogram.
	 */
	private RealDistributionHistogram getDistribuzioneConnectionDelayAuto(Assignment a) {
		List<ColumnDescriptor> cdList = ColumnDescriptor.getListDescrittoriPeakOffPeak(testi);
		if (a.trainBundleId == null) {
			return new RealDistributionHistogram();
		}
		int idg = a.trainBundleId;
		int idtl = -1;
		for (ColumnDescriptor cd : cdList) {
			if (cd.equals(a.columnDescriptor)) {
				idtl = cd.getValue();
			}
		}
		// Bundle ids start at 1, and a column descriptor that is not in the peak/off-peak list
		// leaves idtl at -1.
		if (idg < 1 || idtl < 0) {
			return new RealDistributionHistogram();
		}

		// Without cuts the bounds are the int extremes, so every delay except exactly MIN_VALUE or
		// MAX_VALUE passes the strict comparisons below.
		int taglioTeste = Integer.MIN_VALUE;
		if (headCut != null) {
			taglioTeste = headCut;
		}
		int taglioCode = Integer.MAX_VALUE;
		if (tailCut != null) {
			taglioCode = tailCut;
		}

		HashSet<Integer> setLocalitaZone = getLocalitaSet();
		if (setLocalitaZone.isEmpty()) {
			return new RealDistributionHistogram();
		}

		boolean[] giornateOK = new boolean[7];
		for (int i = 0; i < 7; i++) {
			// Without a weekday filter all seven days are used.
			if (weekdays == null) {
				giornateOK[i] = true;
			} else {
				giornateOK[i] = weekdays.get(i);
			}
		}
		Set<Integer> selezioneGiornate = giornate(giornateOK);
		if (selezioneGiornate == null) {
			return new RealDistributionHistogram();
		}
		if (selezioneGiornate.isEmpty()) {
			return new RealDistributionHistogram();
		}

		int sogliaRitardoPerStimaTop = delayThrTop == null ? Integer.MAX_VALUE : delayThrTop;
		int sogliaRitardoPerStimaBottom = delayThrBottom == null ? Integer.MIN_VALUE : delayThrBottom;
		Set<IDTreno> treni = new HashSet<>();
		for (Map.Entry<TrainBundlesTreeMutableTreeNode, IDTreno> eDTMTNI : getMapTreniInversa().entrySet()) {
			if (eDTMTNI.getKey().getDelayGroupID() != null && eDTMTNI.getKey().getDelayGroupID() == idg) {
				IDTreno idt = eDTMTNI.getValue();
				if (isTrenoWithConnectionAtDeparture(idt)) {
					int idLocalitaPartenza = ((DatiPercorsoLocalita) interfacciaOrario.getTreni().getPercorso(idt).get(0)).idLocalita;
					AreaSimulazione areaSim = areaSimulazioneModel.getSelectedObject();
					// Trains whose first location lies outside the selected simulation area are
					// skipped; with no area selected none are skipped.
					if (areaSim != null && !areaSim.localitaComprese.contains(idLocalitaPartenza)) {
						continue;
					}
					treni.add(idt);
				}
			}
		}

		Map<Integer, Integer> datiCircolatoOnPeak = new HashMap<>();
		Map<Integer, Integer> datiCircolatoOffPeak = new HashMap<>();
		LettoreRitardiSecondari lrs = new LettoreRitardiSecondari(interfacciaOrario, trenoBase);
		Map<IDTreno, Map<Integer, Set<RitardoSecondario>>> mapRitardiSecondari = lrs.getRitardiSecondari(treni, selezioneGiornate);
		Map<Integer, Map<Integer, Integer>> mapRitardiPartenze = con.leggiDatiCircolatoPartenze(treni, selezioneGiornate, sogliaRitardoPerStimaBottom, sogliaRitardoPerStimaTop);
		for (int idTrenoInt : mapRitardiPartenze.keySet()) {
			IDTreno idt = interfacciaOrario.getTrenoEsistente(idTrenoInt);
			if (idt == null) {
				continue;
			}
			if (!isTrenoWithConnectionAtDeparture(idt)) {
				continue;
			}
			Map<Integer, Integer> mapRitardiGiornate = mapRitardiPartenze.get(idTrenoInt);
			for (int giornata : mapRitardiGiornate.keySet()) {
				// Only the connection-caused secondary delay is subtracted. If several are
				// recorded for the same day, the last one iterated wins. For example, a 7-minute
				// departure delay with 4 minutes from a connection counts as a primary delay of 3.
				int ritardoSecondario = 0;
				if (mapRitardiSecondari.containsKey(idt) && mapRitardiSecondari.get(idt).containsKey(giornata)) {
					for (RitardoSecondario rs : mapRitardiSecondari.get(idt).get(giornata)) {
						if (rs.getCausaRitardo() == TipoCausaRitardo.RITARDO_CORRISPONDENTE) {
							ritardoSecondario = rs.getRitardoSecondario();
						}
					}
				}
				int ritardoPrimario = mapRitardiGiornate.get(giornata) - ritardoSecondario;
				// Both cuts are exclusive bounds.
				if (ritardoPrimario > taglioTeste && ritardoPrimario < taglioCode) {
					DatiPercorsoLocalita dpl = (DatiPercorsoLocalita) interfacciaOrario.getTreni().getPercorso(idt).get(0);
					// Peak or off-peak is decided by train category, first arc and departure time
					// at the train's first location.
					Map<Integer, Integer> mapDatiCircolato = (interfacciaOrario.getPerditempi().isInOraDiPunta(
					        interfacciaOrario.getTreni().getCategoriaTreno(idt),
					        dpl.datiPercorsoArco.idArco,
					        dpl.oraPartenza)) ? datiCircolatoOnPeak : datiCircolatoOffPeak;
					if (!mapDatiCircolato.containsKey(ritardoPrimario)) {
						mapDatiCircolato.put(ritardoPrimario, 1);
					} else {
						mapDatiCircolato.put(ritardoPrimario, mapDatiCircolato.get(ritardoPrimario) + 1);
                    }
                }
			}
		}

		// Only the half matching the assignment's peak flag is returned, while the other half is
		// counted and then discarded.
		HashMap<Integer, Double> percentualeRitardo = a.peak ? occorrenzeAPercentuali(datiCircolatoOnPeak) : occorrenzeAPercentuali(datiCircolatoOffPeak);
		int nOccorrenze = a.peak ? RealDistributionHistogram.getNOccorrenze(datiCircolatoOnPeak) : RealDistributionHistogram.getNOccorrenze(datiCircolatoOffPeak);

		// Percentages are rounded to 7 decimal places and stored together with the number of
		// occurrences.
		return new RealDistributionHistogram(UtilitaArrotondamento.arrotonda(percentualeRitardo, 7), nOccorrenze);
	}
}
