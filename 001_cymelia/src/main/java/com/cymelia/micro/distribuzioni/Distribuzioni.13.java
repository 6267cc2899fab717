package com.cymelia.micro.distribuzioni;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.OrarioCollezioniComboBoxModel;
import com.cymelia.base.TrainBundlesListListener;
import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.Pair;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.TreeParserLog2;
import com.cymelia.fondamentali.comboBoxModels.AreaSimulazione4Rendering;
import com.cymelia.fondamentali.comboBoxModels.AreaSimulazioneComboBoxModel;
import com.cymelia.fondamentali.finestre.AutoClosingOptionPane;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.TimeInterval;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class Distribuzioni extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainsListListener, TrainBundlesListListener {
	private TrenoBase trenoBase;
	private InterfacciaOrario interfacciaOrario;
	private ResourceBundle testi;
	private AreaSimulazioneComboBoxModel areaSimulazioneModel;
	private OrarioCollezioniComboBoxModel orarioCollezioniComboBoxModel;
	private TreeParserLog2 log;

	private List<TrenissimoExportMessage> errorMessages;
	private List<TrenissimoExportMessage> exportMessages;

	void temporaryDataExportCompleted(TrenissimoExportResult result) {
		switch(result) {
		case SUCCESS:
			final File logFile = new File(placeHolderLogFile.getText());
			// The log is written only when the box is ticked and there is at least one message.
			// Otherwise any log file left at the path is deleted, so no stale log from an earlier
			// export remains.
			if(jCheckBoxMakeLogFile.isSelected() && !exportMessages.isEmpty()) {
				try {
					// The append flag is false, so each export overwrites the previous log.
					try(BufferedWriter bw = new BufferedWriter(new FileWriter(logFile, false))) {
						bw.append(String.format("%s,%s,%s,%s%n", "Error", "MessageType", "TrainNumber", "Message"));

						for (TrenissimoExportMessage exportMessage : exportMessages) {
							// Quotes inside the message are doubled so the field stays one CSV
							// value. The first column is the unquoted boolean from isErrorMessage.
							bw.append(String.format("%s,\"%s\",\"%s\",\"%s\"%n", exportMessage.getCategory().isErrorMessage(), exportMessage.getCategory().name(), interfacciaOrario.getTreni().getNumeroTreno(exportMessage.getIDTreno()), exportMessage.getMessage().replace("\"", "\"\"")));
						}
					}
				} catch (IOException ex) {
					// TODO print a message?
				}
			} else {
				if(logFile.exists()) {
					logFile.delete();
				}
			}

			if(errorMessages.isEmpty()) {
				if(finalizeTemporaryData(null) == false) {
					TrenoOptionPane.showMessageDialog(this, "Error copying temp data...", 2);
				} else {
					final AutoClosingOptionPane acop = new AutoClosingOptionPane(this, testi.getString("TrenissimoExport.successo"), testi.getString("TrenissimoExport.done"));
					acop.show();
				}
			} else {
				Set<IDTreno> idtSet = new HashSet<IDTreno>();
				// Only messages with a train and an error category are counted, and the set
				// removes duplicates, so a train with several errors counts once.
				for(TrenissimoExportMessage tem: errorMessages)
					if(tem.getIDTreno() != null && tem.getCategory().isErrorMessage())
						idtSet.add(tem.getIDTreno());

				int nTreniInExport = 0;
				for(List<IDTreno> idtList: getMapTreniBundle().values()) {
					nTreniInExport += idtList.size();
				}

				// The flag passed in is true when at least one train in the bundles had no error,
				// i.e. something is still left to export.
				final TrenissimoExportConfirmationDialog d = new TrenissimoExportConfirmationDialog(this, nTreniInExport > idtSet.size());
				d.setVisible(true);

				// The log window gets focus first and the dialog after it, so the dialog ends up
				// in front.
				if(log != null && log.isVisible())
					log.requestFocus();

				d.requestFocus();
			}
			break;
		case GENERIC_ERROR:
			TrenoOptionPane.showMessageDialog(this, testi.getString("TrenissimoExport.fallimento"), testi.getString("TrenissimoExport.error"), 2);
			break;
		case EXPORT_DIRECTORY_MISSING:
			TrenoOptionPane.showMessageDialog(this, testi.getString("TrenissimoExport.directoryExportMancante"), testi.getString("TrenissimoExport.error"), 2);
			break;
		case EXPORT_DIRECTORY_ERROR:
			TrenoOptionPane.showMessageDialog(this, testi.getString("TrenissimoExport.directoryExportNonPulibile"), testi.getString("TrenissimoExport.error"), 2);
			break;
		case TRAIN_EXPORT_ERROR:
			TrenoOptionPane.showMessageDialog(this, testi.getString("TrenissimoExport.erroreExportTreno"), testi.getString("TrenissimoExport.error"), 2);
			break;
		default:
			break;
		}
	}

	private JCheckBox jCheckBoxMakeLogFile;
	private DatePicker datePickerData;
	private JComboBox<AreaSimulazione4Rendering> jComboBoxSimArea;
	private JTextArea jTextAreaTreni;
	private JTextField jTextDurata;
	private JTextField jTextOraInizio;
	private PlaceHolderTextField placeHolderLogFile;
	private TrainBundlesDefinitionPanel trainBundlesDefinitionPanel;

	@Override
	public void updateTrainsList(String trainsList) {
		jTextAreaTreni.setText(trainsList);
	}

	@Override
	public void updateTrainBundlesList(List<IDTreno> listaTreni, Map<IDTreno, Pair<String, String>> mapAssegnazioniTreni) {
		// A null set means the input was invalid and the user has already been warned, so nothing
		// is rebuilt.
		Set<IDTreno> treniFinestra = getTreniAttiviDaParametriFinestra();
		if(treniFinestra == null) {
			return; //ERRORE!
		}

		setTextAreaTreni(treniFinestra);

		List<String> listNumeriTrenoInEccesso= new ArrayList<String>();
		List<String> listNumeriTrenoMancanti = new ArrayList<String>();
		for(IDTreno idt: listaTreni) {
			// Trains in the given list that are not active under the current window parameters are
			// only reported, then dropped by retainAll below.
			if(treniFinestra.contains(idt) == false) {
				listNumeriTrenoInEccesso.add(interfacciaOrario.getTreni().getNumeroTreno(idt));
			}
		}
		// Active trains that are absent from the given list are reported and handed to createTree
		// as the missing set.
		Set<IDTreno> treniMancanti = new HashSet<IDTreno>(treniFinestra);
		treniMancanti.removeAll(listaTreni);
		for(IDTreno idt: treniMancanti) {
			listNumeriTrenoMancanti.add(interfacciaOrario.getTreni().getNumeroTreno(idt));
		}

		if(listNumeriTrenoInEccesso.isEmpty() == false) {
			TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("Distribuzioni.treniInEccessoIgnorati"), listToString(listNumeriTrenoInEccesso)), testi.getString("Distribuzioni.warning"), 4);
		}
		if(listNumeriTrenoMancanti.isEmpty() == false) {
			TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("Distribuzioni.treniMancantiAggiunti"), listToString(listNumeriTrenoMancanti)), testi.getString("Distribuzioni.warning"), 4);
		}

		List<IDTreno> trainsListToRetain = new ArrayList<IDTreno>(listaTreni);
		trainsListToRetain.retainAll(treniFinestra);

		trainBundlesDefinitionPanel.createTree(interfacciaOrario, trainsListToRetain, mapAssegnazioniTreni, treniMancanti);
		updateAssignTM();
		// Once bundles are built, the area can no longer be changed, because the trains were
		// filtered by it.
		jComboBoxSimArea.setEnabled(false);
	}

	private String listToString(List<String> strList) {
		String retStr = "";
		int i = 0;
		for(String str: strList) {
			if(retStr.isEmpty() == false) {
				retStr += ", ";
				// Every 20th item after the first starts a new line, so the joined list wraps at
				// 20 names per line; e.g. the 21st name (i = 20) is preceded by ", \n".
				if(i % 20 == 0) {
					retStr += "\n";
					// Output stops after 300 names. At i = 300 the remaining count is appended
					// through the "Distribuzioni.eAltriN" pattern; for 350 names that is 50. An
					// empty list yields "".
					if(i == 300) {
						return retStr + MessageFormat.format(testi.getString("Distribuzioni.eAltriN"), strList.size() - 300);
					}
				}
			}
			retStr += str;
			++i;
		}
		return retStr;
	}

	/**
	 * Returns null after showing a message whenever the start hour or duration is empty,
	 * non-numeric or out of range (start must be 0 to 23, duration must be positive), or when the
	 * interval cannot be built. Otherwise it returns the active trains in the interval.
	 */
	private Set<IDTreno> getTreniAttiviDaParametriFinestra() {
		if(jTextOraInizio.getText().isEmpty() == false && jTextDurata.getText().isEmpty() == false) {
			try {
				int oraInizio = Integer.parseInt(jTextOraInizio.getText());
				int durata = Integer.parseInt(jTextDurata.getText());
				if(oraInizio < 0 || oraInizio >= 24 || durata <= 0) {
					TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.erroreNumeri"), "", 2);
					return null;
				}
			} catch(NumberFormatException nfe) {
				TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.erroreNumeri"), "", 2);
				return null;
			}
			TimeInterval timeInterval;
			try {
				timeInterval = trenoBase.datiScenario.timeIntervalForDateAndHours(datePickerData.getDate(), jTextOraInizio.getText(), jTextDurata.getText());
			} catch(Exception e) {
				TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("Distribuzioni.erroreTimeIntervalGenerico"), e.getMessage()), "", 2);
				return null;
			}
			// With no area selected the place set stays empty and is passed to getTreniLoc as it
			// is.
			final HashSet<Integer> listaLocalita = new HashSet<Integer>();
			//Controllo anche se l'oggetto selezionato nel combo box è null
			if(areaSimulazioneModel.getSelectedObject() != null) {
				listaLocalita.addAll(areaSimulazioneModel.getSelectedObject().localitaComprese);
			}

			Set<IDTreno> setTreni = new HashSet<IDTreno>();
			Set<Integer> setCollezioni = orarioCollezioniComboBoxModel.getSelectedCollections();
			for(IDTreno idt: interfacciaOrario.getViste().getTreniLoc(timeInterval, listaLocalita)) {
				if(interfacciaOrario.getTreni().isTrenoAttivo(idt)) {
					Integer idCollezione = interfacciaOrario.getTreni().getCollezioneTreno(idt);
					// A null selection falls back to the collections marked active. An empty
					// selection accepts every collection.
					if(setCollezioni == null) {
						if(interfacciaOrario.getRotabili().isCollezioneAttiva(idCollezione)) {
							setTreni.add(idt);
						}
					} else {
						if(setCollezioni.isEmpty() || setCollezioni.contains(idCollezione)) {
							setTreni.add(idt);
						}
					}
				}
			}
			return setTreni;
		} else {
			TrenoOptionPane.showMessageDialog(this, testi.getString("Distribuzioni.erroreNumeri"), "", 2);
			return null;
		}
	}
}
