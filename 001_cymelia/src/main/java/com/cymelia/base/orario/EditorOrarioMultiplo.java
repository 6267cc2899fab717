/*
 * Applies one set of edits at once to several selected trains and train families of a timetable.
 * The edits cover category, operator, name, colour, trainset, operating days, service codes,
 * interpolations, renaming and performance data. The constructor reads the timetable through an
 * InterfacciaOrario obtained for this window. It fills each combo with a leading localized "keep
 * data" entry followed by sorted choices, and hides or disables what the selection or a read-only
 * timetable cannot use. The OK handler checks the renaming first, then runs its steps in a fixed
 * order, most inside an action group. close() saves the window values, releases the interface and
 * disposes the window.
 */
package com.cymelia.base.orario;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.Pair;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.micro.DatiPrestazioneMicro;
import com.cymelia.micro.ParserPrestazioniMicro;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.motoreOrario.treni.IllegalTrainNumberException;
import com.cymelia.strutture.ComparatoreNomeUnivocoTipiCodice;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

/** Finestra di editing multiplo del treno (nome, commento ecc.) */
public class EditorOrarioMultiplo extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable
{	
	/** <p>Crea un nuovo <code>EditorOrarioMultiplo</code>.</p> */
	public EditorOrarioMultiplo()
	{
		// Builds only the widgets. testi, interfacciaOrario and the other data fields stay null
		// and no label is localized, so handlers that read those fields, such as OK and the
		// performance spinner listeners, have nothing to work on in a window made this way.
		initComponents();
	}
	
	/** <p>Crea un nuovo <code>EditorOrarioMultiplo</code>.</p>
	 * <p>È necessario indicare la lista dei treni ed il tipo di codice dell'orario.</p>
	 * @param setTreni insieme dei treni di cui editare i dati
	 * @param setFamiglie insieme delle famiglie di cui editare i dati
	 * @param visualizzatiTreni true se sono stati selezionati dei treni sulla finestra
	 *             principale e non delle famiglie
	 * @param tb istanza di TrenoBase contenente l'orario
	 * @param dtc tipo di codici da usare
	 */
	public EditorOrarioMultiplo(HashSet<IDTreno> setTreni, HashSet<Integer> setFamiglie, boolean visualizzatiTreni, TrenoBase tb, IDatiTipoCodice dtc)
	{
		super();
		// The two sets are kept by reference, not copied, and are read again when OK is pressed.
		// visualizzatiTreni decides whether colour, the single-trainset choice and renaming go to
		// the trains or to the families.
		this.setTreni = setTreni;
		this.setFamiglie = setFamiglie;
		this.visualizzatiTreni = visualizzatiTreni;
		tipoCodice = dtc;
		// The factory ties the interface to this window, and close() hands the same window to
		// InterfacciaOrarioFactory.releaseInterfacciaOrario. The window should therefore end
		// through close(), which the cancel button, a completed OK and the window-closing listener
		// all call.
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		try
		{
			// System.exit(0) ends the whole JVM, not just this window. It happens before
			// initComponents, so no widget is built on that path.
			testi = ResourceBundle.getBundle ("com.cymelia.base.orario.testi", TrenoMain.lingua);
			if(!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
				System.exit(0); //termina il programma qualora la versione sia errata
		}
		catch(MissingResourceException mre) //termina il programma se non trova il testo
			{System.exit(0);}
		// Widgets must exist before the lines below enable, fill or label them. initComponents
		// also preselects the defaults: whole name, single trainset, no colour change and no
		// interpolation change.
		initComponents();
		// The name panel is enabled only when the selection holds at least one single train,
		// because the OK handler writes names only where isTrenoSingolo() is true. A null setTreni
		// disables it.
		getComponents(jPanelTrainComment).forEach(c -> c.setEnabled(setTreni != null && setTreni.stream().filter(t -> t.isTrenoSingolo()).findAny().isPresent()));
		// With families selected, the course-count spinner starts at the largest course count
		// among them and never below 1. Families with 3 and 5 courses give 5; families with 0
		// courses give 1. The spinner model itself still accepts 0.
		if(setFamiglie != null && !setFamiglie.isEmpty())
		{
			getComponents(jPanelChangeGroupCourseNumber).forEach(c -> c.setEnabled(true));
			int max = 1;
			for(int idFam : setFamiglie)
				max = Math.max(max, interfacciaOrario.getFamiglie().getNumeroCorse(idFam));
			jSpinnerNCourses.setValue(max);
		}
		else
			getComponents(jPanelChangeGroupCourseNumber).forEach(c -> c.setEnabled(false));
		// Saved values are read under the key EditorOrarioMultiplo from the TrenoBase passed in.
		// close() later writes them back through SalvataggiFrame.salva, using the map under the
		// same key in TrenoMain.defaultData.salvataggi.
		Map<String, Object> valoriSalvati = tb.getValoriSalvati("EditorOrarioMultiplo");
		SalvataggiFrame.carica(this, valoriSalvati);
		// A prototype of 18 characters fixes the preferred width of the operating-days combo, so a
		// long service description does not widen the window.
		jComboBoxPeriodicita.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXX");
		//Riempe i campi della finestra
		setTitle(testi.getString("EditorOrarioMultiplo.titolo"));
		// Each text replaces the placeholder set in initComponents with the localized string. A
		// missing key throws MissingResourceException here, outside the earlier try block, so it
		// is not turned into an exit.
		jLabelClassifica.setText(testi.getString("EditorOrarioMultiplo.classifica"));
		jLabelTOC.setText(testi.getString("EditorOrarioMultiplo.TOC"));
		jLabelCommentoTreno.setText(testi.getString("EditorOrarioMultiplo.commentoTreno"));
		jLabelComposizione.setText(testi.getString("EditorOrarioMultiplo.composizione"));
		jRadioButtonSingleTrainset.setText(testi.getString("EditorOrarioMultiplo.composizioneSingola"));
		jRadioButtonChangeTrainset.setText(testi.getString("EditorOrarioMultiplo.composizioneSostituisci"));
		jLabelTrainsetReplacing.setText(testi.getString("EditorOrarioMultiplo.composizioneSostituta"));
		jLabelPeriodicita.setText(testi.getString("EditorOrarioMultiplo.periodicita"));
		jLabelCollezione.setText(testi.getString("EditorOrarioMultiplo.collezione"));
		jLabelMarginiObbligatori.setText(testi.getString("EditorOrarioMultiplo.marginiObbligatori"));
		jLabelAttivazioneCorseSaltate.setText(testi.getString("EditorOrarioMultiplo.attivaCorseSaltate"));
		jLabelServiceCodes.setText(testi.getString("EditorOrarioMultiplo.serviceCodes"));
		// Text fields start with the same "keep data" string used as the first combo entry.
		// isValueChanged and the service-code check in the OK handler compare against this string,
		// so a field left untouched changes nothing.
		jTextFieldServiceCodes.setText(testi.getString("EditorOrarioMultiplo.mantieniDati"));
		jRadioButtonWholeName.setText(testi.getString("EditorOrarioMultiplo.nomeIntero"));
		jRadioButtonNamePrefix.setText(testi.getString("EditorOrarioMultiplo.prefisso"));
		jRadioButtonNameSuffix.setText(testi.getString("EditorOrarioMultiplo.suffisso"));
		jLabelRename.setText(testi.getString("EditorOrarioMultiplo.rename"));
		jLabelRenameFrom.setText(testi.getString("EditorOrarioMultiplo.renameFrom"));
		jLabelRenameTo.setText(testi.getString("EditorOrarioMultiplo.renameTo"));
		jLabelColore.setText(testi.getString("EditorOrarioMultiplo.colore"));
		jRadioButtonColoriNoChange.setText(testi.getString("EditorOrarioMultiplo.coloreNoChange"));
		jRadioButtonColorNone.setText(testi.getString("EditorOrarioMultiplo.coloreNone"));
		jCheckBoxChangeGroupCourseNumber.setText(testi.getString("EditorOrarioMultiplo.changeGroupCourseNumber"));
		jCheckBoxEditPrestazioni.setText(testi.getString("EditorOrarioMultiplo.modificaPrestazioni"));
		jLabelPrestazioni.setText(testi.getString("EditorOrarioMultiplo.prestazioni"));
		jLabelPrestazioniNormali.setText(testi.getString("EditorOrarioMultiplo.prestazioniNormali"));
		jLabelPrestazioniMax.setText(testi.getString("EditorOrarioMultiplo.prestazioniMax"));
		jLabelAccelerazione.setText(testi.getString("EditorOrarioMultiplo.accelerazione"));
		jLabelRegime.setText(testi.getString("EditorOrarioMultiplo.regime"));
		jLabelVMaxConvoglio.setText(testi.getString("EditorOrarioMultiplo.vMaxConvoglio"));
		jLabelFrenatura.setText(testi.getString("EditorOrarioMultiplo.frenatura"));
		jLabelAderenza.setText(testi.getString("EditorOrarioMultiplo.aderenza"));
		jLabelMaxSpeed.setText(testi.getString("EditorOrarioMultiplo.velocitaMassima"));
		jLabelSpeedType.setText(testi.getString("EditorOrarioMultiplo.rango"));
		jLabelTrailerLength.setText(testi.getString("EditorOrarioMultiplo.lunghezzaTrailer"));
		jLabelTotalLength.setText(testi.getString("EditorOrarioMultiplo.lunghezzaTotale"));
		jLabelTrailerWeight.setText(testi.getString("EditorOrarioMultiplo.pesoTrailer"));
		jLabelTotalWeight.setText(testi.getString("EditorOrarioMultiplo.pesoTotale"));
		// Clearing one of these numeric fields makes valueOf return null, and the OK handler then
		// passes null to the matching setter for every segment. Any other text must parse as a
		// double.
		jTextFieldMaxSpeed.setText(testi.getString("EditorOrarioMultiplo.mantieniDati"));
		jTextFieldTrailerLength.setText(testi.getString("EditorOrarioMultiplo.mantieniDati"));
		jTextFieldTrailerWeight.setText(testi.getString("EditorOrarioMultiplo.mantieniDati"));
		jTextFieldTotalLength.setText(testi.getString("EditorOrarioMultiplo.mantieniDati"));
		jTextFieldTotalWeight.setText(testi.getString("EditorOrarioMultiplo.mantieniDati"));
		jLabelRecoveryMargin.setText(testi.getString("EditorOrarioMultiplo.recoveryMargin"));
		jCheckBoxEditPrestazioniSetRecoveryMarginPercentage.setText(testi.getString("EditorOrarioMultiplo.setRecoveryMarginPercentage"));
		jButtonOK.setText(testi.getString("Generic.OK"));
		jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
		// Categories list the sentinel first, then the descriptions for the current code type
		// sorted case-insensitively. A category with no description for that code type is left out
		// and cannot be chosen.
		LinkedList<String> temp  = new LinkedList<String>();
		jComboBoxCategorie.removeAllItems();
		jComboBoxCategorie.addItem(testi.getString("EditorOrarioMultiplo.mantieniDati"));
		for(IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate())
		{
			String s = dct.getDescrizione(dtc);
			if(s!=null)
				temp.add(s);
		}
		Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
		for(String s : temp)
			jComboBoxCategorie.addItem(s);
		jComboBoxTOC.removeAllItems();
		jComboBoxTOC.addItem(testi.getString("EditorOrarioMultiplo.mantieniDati"));
		temp = new LinkedList<String>();
		// Kept in a field because the OK handler turns the chosen TOC text back into an operator
		// through datiGestori.cercaGestore, using the same code type.
		datiGestori = interfacciaOrario.getDatiComuni().getGestori();
		for(Iterator<String> iGestori = datiGestori.elencaGestoriTOC(tipoCodice).iterator(); iGestori.hasNext(); )
		{
			String gestore = iGestori.next();
			temp.add(gestore);
		}
		// The operators offered are those elencaGestoriTOC returns for the current code type,
		// sorted without regard to case after the sentinel.
		Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
		for(String s : temp)
			jComboBoxTOC.addItem(s);
		//si occupa delle composizioni
		jComboBoxComposizione.removeAllItems();
		// The trainset combos are filled only for an editable timetable; otherwise the whole
		// trainset panel is hidden and the default single-trainset choice keeps only the sentinel.
		jComboBoxComposizione.addItem(testi.getString("EditorOrarioMultiplo.mantieniDati"));
		if(interfacciaOrario.isEditabile())
		{
			//riempe la comboBoxComposizione
			temp = new LinkedList<String>();
			for(IDatiComposizione dc : interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale())
			{
				String s = dc.getDescrizione(tipoCodice);
				if(s!=null)
					temp.add(s);
			}
			Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
			// Collects the descriptions of trainsets that some selected train or family currently
			// uses, so the "to replace" combo offers only trainsets that can be found. The
			// replacement combo lists every described trainset. Train segments without a
			// composition model add nothing.
			Set<String> nomiComposizioniSostituibili = new HashSet<String>();
			if(setTreni != null)
				for (IDTreno idt : setTreni)
				{
					for(IDatiCambioComposizioneTreno dcct : interfacciaOrario.getTreni().getComposizioneTreno(idt, false))
						if(dcct.getComposizioneModel() != null)
							nomiComposizioniSostituibili.add(dcct.getComposizioneModel().getDescrizione(tipoCodice));
				}
			if(setFamiglie != null)
				for (Integer idFam : setFamiglie)
				{
					for(IDatiCambioComposizioneFamiglia dccf : interfacciaOrario.getFamiglie().getComposizioneFamiglia(idFam))
							nomiComposizioniSostituibili.add(dccf.getComposizione().getDescrizione(tipoCodice));
				}
			// Walking the sorted list keeps all three combos in the same case-insensitive order. A
			// description that appears twice is added twice. Lookups by description then take the
			// first match in getComposizioneSelezionata and the last match in the single-trainset
			// step.
			for(String s : temp)
			{
				jComboBoxComposizione.addItem(s);
				if(nomiComposizioniSostituibili.contains(s))
					jComboBoxComposizioneDaSostituire.addItem(s);
				jComboBoxComposizioneSostituta.addItem(s);
			}
			// The substitution combos stay disabled from initComponents until the replace radio
			// button is chosen; only the radio buttons and the main combo are enabled here.
			jRadioButtonSingleTrainset.setEnabled(true);
			jRadioButtonChangeTrainset.setEnabled(true);
			jComboBoxComposizione.setEnabled(true);
		}
		else
			jPanelComposizione.setVisible(false);
		// The rank combo holds the sentinel, then an empty entry, then the ranks.
		// getRangoSelezionato turns the empty entry into a null rank, so choosing it clears the
		// rank of every segment.
		jComboBoxSpeedtype.removeAllItems();
		jComboBoxSpeedtype.addItem(testi.getString("EditorOrarioMultiplo.mantieniDati"));
		jComboBoxSpeedtype.addItem("");
		listaRanghiOrdinati = new ArrayList<IDatiRango>();
		for(IDatiRango dr : interfacciaOrario.getDatiComuni().getRanghi().getRanghiOrdinati())
		{
			if(dr.getDescrizione(tipoCodice) != null && !dr.getDescrizione(tipoCodice).isEmpty())
				listaRanghiOrdinati.add(dr);
		}
		// Ranks without a description are skipped, and the rest are sorted by
		// ComparatoreNomeUnivocoTipiCodice rather than by plain text. listaRanghiOrdinati keeps
		// the same objects so the selected text can be mapped back to a rank.
		Collections.sort(listaRanghiOrdinati, new ComparatoreNomeUnivocoTipiCodice(tipoCodice));
		listaRanghiOrdinati.forEach(r -> jComboBoxSpeedtype.addItem(r.getDescrizione(tipoCodice)));
		//Riempe la combobox con le periodicità di servizio
		jComboBoxPeriodicita.removeAllItems();
		// Operating days come from a map of full service description to service id. The combo
		// shows the keys sorted, and the OK handler looks the chosen text up in the same map,
		// where the sentinel has no entry and so leaves periodicity unchanged.
		jComboBoxPeriodicita.addItem(testi.getString("EditorOrarioMultiplo.mantieniDati"));
		if(interfacciaOrario.isEditabile())
		{
			jComboBoxPeriodicita.setEnabled(true);
			mapDescrizioniPeriodicitaServizio = interfacciaOrario.getPeriodicita().getNomiCompletiServizi();
			temp = new LinkedList<>(mapDescrizioniPeriodicitaServizio.keySet());
			Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
			for(String desc : temp)
				jComboBoxPeriodicita.addItem(desc);
		}
		else
		{
			// A read-only timetable also hides the performance checkbox and grid. It gets an empty
			// map, so the periodicity lookup in the OK handler returns null.
			jPanelPeriodicita.setVisible(false);
			jCheckBoxEditPrestazioni.setVisible(false);
			jPanelGridPrestazioni.setVisible(false);
			mapDescrizioniPeriodicitaServizio = new HashMap<>();
		}
		jComboBoxCollezione.removeAllItems();
		jComboBoxCollezione.addItem(testi.getString("EditorOrarioMultiplo.mantieniDati"));
		// Collection descriptions are mapped to ids for the OK handler. If two collections share a
		// description, the map keeps the one visited last and the combo shows that text twice.
		mapCollezioni = interfacciaOrario.getRotabili().mapCollezioni();
		mapDescrizioniCollezioni = new HashMap<String, Integer>();
		temp = new LinkedList<String>();
		for(DatiCollezione dc : mapCollezioni.values())
		{
			mapDescrizioniCollezioni.put(dc.descrizione, dc.idCollezione);
			temp.add(dc.descrizione);
		}
		Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
		for(String desc : temp)
			jComboBoxCollezione.addItem(desc);
		//Riempie la combobox dei margini obbligatori
		jComboBoxMarginiObbligatori.removeAllItems();
		// The yes and no entries exist only for an editable timetable. The OK handler recognizes
		// them by comparing the selected text with the same localized strings.
		jComboBoxMarginiObbligatori.addItem(testi.getString("EditorOrarioMultiplo.mantieniDati"));
		if(interfacciaOrario.isEditabile())
		{
			jComboBoxMarginiObbligatori.addItem(testi.getString("EditorOrarioMultiplo.marginiObbligatoriSi"));
			jComboBoxMarginiObbligatori.addItem(testi.getString("EditorOrarioMultiplo.marginiObbligatoriNo"));
			jComboBoxMarginiObbligatori.setEnabled(true);
		}
		else
		{
			jPanelMarginiObbligatori.setVisible(false);
			jComboBoxMarginiObbligatori.setEnabled(false);
		}
		//interpolazioni
		jLabelInterpolazioni.setText(testi.getString("EditorOrarioMultiplo.interpolazioni"));
		jRadioButtonInterpolazioniNonCambiare.setText(testi.getString("EditorOrarioMultiplo.nonCambiareInterpolazioni"));
		jRadioButtonInterpolazioniRimuovi.setText(testi.getString("EditorOrarioMultiplo.rimuoviInterpolazioni"));
		jRadioButtonInterpolaTransiti.setText(testi.getString("EditorOrarioMultiplo.interpolaTransiti"));
		// When the panel is hidden, the default "no change" button stays selected, so neither
		// interpolation step in the OK handler runs.
		if(!interfacciaOrario.isEditabile())
			jPanelInterpolazioni.setVisible(false);
		//corse saltate
		jComboBoxAttivazioneCorseSaltate.removeAllItems();
		jComboBoxAttivazioneCorseSaltate.addItem(testi.getString("EditorOrarioMultiplo.mantieniDati"));
		// Skipped courses can be activated only when families are selected on an editable
		// timetable and the selection holds nothing but courses of those families. The OK handler
		// checks the combo's isEnabled before acting.
		if(!setFamiglie.isEmpty() && interfacciaOrario.isEditabile())
		{
			//verifica che la selezione contenga solo corse delle famiglie selezionate
			HashSet<IDTreno> treniRestanti = new HashSet<IDTreno>();
			// A train is left over if it is a single train, or a course whose family is not
			// selected. Example: with families {4}, selecting only courses of family 4 leaves
			// nothing over, while adding one single train or one course of family 7 leaves one.
			for(IDTreno idT : setTreni)
			{
				if(idT.isTrenoSingolo() || !setFamiglie.contains(idT.getIDFamiglia()))
					treniRestanti.add(idT);
			}
			// When only family courses are selected, the activation entry follows the sentinel.
			// Otherwise the combo keeps just the sentinel and is disabled.
			if(treniRestanti.isEmpty())
				jComboBoxAttivazioneCorseSaltate.addItem(testi.getString("EditorOrarioMultiplo.attivaCorseSaltate"));
			else
				jComboBoxAttivazioneCorseSaltate.setEnabled(false);
		}
		else
			getComponents(jPanelCorseSaltate).forEach(c -> c.setEnabled(false));
		//Imposta i dati per il nome del treno
		jTextNomeTreno.setEnabled(!setTreni.isEmpty());
		// Performance editing is offered only with families selected, because the OK handler
		// writes the performance string and the recovery margin percentage to families only.
		if(!setFamiglie.isEmpty())
		{
			// Calling both checkbox handlers with a null event applies the current checkbox states
			// to their spinners. The performance checkbox has just been cleared, so its ten
			// spinners start disabled.
			jCheckBoxEditPrestazioni.setSelected(false);
			jCheckBoxEditPrestazioniActionPerformed(null);
			jCheckBoxEditPrestazioniSetRecoveryMarginPercentageActionPerformed(null);
			// datiPrestazione must exist before the spinners are set, because a setValue that
			// changes the value fires the spinner's change listener, which writes into this
			// object. The getters decide which number lands in which spinner.
			datiPrestazione = new DatiPrestazioneMicro(100, 100, 100, 70, 100);
			jSpinnerAccelerazione.setValue(datiPrestazione.getAccelerazione());
			jSpinnerRegime.setValue(datiPrestazione.getRegime());
			jSpinnerVMaxConvoglio.setValue(datiPrestazione.getVMaxConvoglio());
			jSpinnerFrenatura.setValue(datiPrestazione.getFrenatura());
			jSpinnerAderenza.setValue(datiPrestazione.getAderenza());
			datiPrestazioneMax = new DatiPrestazioneMicro(100, 100, 100, 70, 100);
			jSpinnerAccelerazioneMax.setValue(datiPrestazioneMax.getAccelerazione());
			jSpinnerRegimeMax.setValue(datiPrestazioneMax.getRegime());
			jSpinnerVMaxConvoglioMax.setValue(datiPrestazioneMax.getVMaxConvoglio());
			jSpinnerFrenaturaMax.setValue(datiPrestazioneMax.getFrenatura());
			jSpinnerAderenzaMax.setValue(datiPrestazioneMax.getAderenza());
		}
		else
		{
			// Without families the performance and recovery margin controls are disabled rather
			// than hidden, and datiPrestazione and datiPrestazioneMax stay null on this path.
			jCheckBoxEditPrestazioni.setEnabled(false);
			getComponents(jPanelGridPrestazioni).forEach(c -> c.setEnabled(false));
			jLabelRecoveryMargin.setEnabled(false);
			jCheckBoxEditPrestazioniSetRecoveryMarginPercentage.setEnabled(false);
			jSpinnerRMPercentage.setEnabled(false);
		}
		// On a read-only timetable the renaming panel is hidden and its search field stays empty,
		// which both the feasibility check and the renaming step treat as no renaming.
		if(!interfacciaOrario.isEditabile())
			jPanelRename.setVisible(false);
		// Trainset parameters (rank, lengths, weights, maximum speed) are written only to single
		// trains, so their panel is enabled only if the selection holds one.
		getComponents(jPanelParametriComposizione).forEach(c -> c.setEnabled(setTreni.stream().filter(t -> t.isTrenoSingolo()).findAny().isPresent()));
		//adatta le dimensioni della finestra in base ai componenti
		setMinimumSize(new Dimension(0, 0));
		// Shrinking the minimum and current size to zero lets smartPack, inherited from
		// TrenoFrame, size the window afresh after panels were hidden above.
		setSize(0, 0);
		smartPack();
	}
	
	/** Imposta il jPanel colore con il colore selezionato. Se il colore è null azzera la jPanelColore */
	private void setColore(Color c) {
		// Paints the colour swatch and its label. null restores the window background and the "set
		// colour" text; a colour fills the panel and switches to the "change colour" text.
		if(c == null) {
			jLabelChangeColor.setForeground(jLabelColore.getForeground());
			jLabelChangeColor.setText(testi.getString("EditorOrarioMultiplo.impostaColore"));
			jPanelColor.setBackground(getBackground());
		}
		else {
			jLabelChangeColor.setText(testi.getString("EditorOrarioMultiplo.cambiaColore"));
			// The label colour is chosen for contrast from the plain sum of the RGB components: a
			// sum under 384 gives white text, otherwise black. Example: (200, 100, 50) sums to 350
			// and gets white; (200, 200, 50) sums to 450 and gets black.
			jLabelChangeColor.setForeground(c.getRed()+c.getGreen()+c.getBlue()<384 ? Color.white : Color.black);
			jPanelColor.setBackground(c);
		}
	}
	
	/** Ottiene tutti i componenti figli del container passato, anche quelli indiretti */
	private List<Component> getComponents(Component container) {
		// Builds the list from the direct children, then appends the recursive result for each
		// entry while the loop bound rereads the growing size. A component that is not a Container
		// makes the cast fail and contributes an empty list. The constructor uses the result to
		// enable or disable everything inside a panel.
		try {
			List<Component> list = new ArrayList<>(Arrays.asList(((Container) container).getComponents()));
			for(int i=0;i<list.size();i++)
				list.addAll(getComponents(list.get(i)));
			return list;
		}
		catch(ClassCastException e) {
			return new ArrayList<>();
		}
	}
	
	/** This method is called from within the constructor to
	 * initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is
	 * always regenerated by the Form Editor.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
		// Generated form code. It creates the widgets and sets placeholder texts that the
		// constructor replaces with localized ones. It wires each listener to a handler method
		// below. It lays out the left column (jPanel3), a vertical separator, the right column
		// (jPanel4) and the button bar (jPanel2).
		buttonGroupNameWholePrefixSuffix = new ButtonGroup();
		buttonGroupColore = new ButtonGroup();
		buttonGroupTrainset = new ButtonGroup();
		buttonGroupInterpolazioni = new ButtonGroup();
		jSeparator1 = new JSeparator();
		jPanel2 = new JPanel();
		jButtonAnnulla = new JButton();
		jButtonOK = new JButton();
		jPanel3 = new JPanel();
		jPanelTrainComment = new JPanel();
		jPanelNomeTreno = new JPanel();
		jRadioButtonNamePrefix = new JRadioButton();
		jRadioButtonNameSuffix = new JRadioButton();
		jTextNomeTreno = new JTextField();
		jRadioButtonWholeName = new JRadioButton();
		jLabelCommentoTreno = new JLabel();
		jPanelCategorie = new JPanel();
		jComboBoxCategorie = new JComboBox<>();
		jLabelClassifica = new JLabel();
		jPanelTOC = new JPanel();
		jComboBoxTOC = new JComboBox<>();
		jLabelTOC = new JLabel();
		jPanelComposizione = new JPanel();
		jLabelComposizione = new JLabel();
		jComboBoxComposizione = new JComboBox<>();
		jComboBoxComposizioneDaSostituire = new JComboBox<>();
		jComboBoxComposizioneSostituta = new JComboBox<>();
		jRadioButtonSingleTrainset = new JRadioButton();
		jLabelTrainsetReplacing = new JLabel();
		jRadioButtonChangeTrainset = new JRadioButton();
		jPanelParametriComposizione = new JPanel();
		jPanel6 = new JPanel();
		jLabelSpeedType = new JLabel();
		jComboBoxSpeedtype = new JComboBox<>();
		jPanel7 = new JPanel();
		jLabelTrailerLength = new JLabel();
		jTextFieldTrailerLength = new JTextField();
		jPanel5 = new JPanel();
		jTextFieldMaxSpeed = new JTextField();
		jLabelMaxSpeed = new JLabel();
		jPanel8 = new JPanel();
		jLabelTotalLength = new JLabel();
		jTextFieldTotalLength = new JTextField();
		jPanel9 = new JPanel();
		jLabelTrailerWeight = new JLabel();
		jTextFieldTrailerWeight = new JTextField();
		jPanel10 = new JPanel();
		jLabelTotalWeight = new JLabel();
		jTextFieldTotalWeight = new JTextField();
		jPanelPeriodicita = new JPanel();
		jLabelPeriodicita = new JLabel();
		jComboBoxPeriodicita = new JComboBox<>();
		jPanelCollezione = new JPanel();
		jLabelCollezione = new JLabel();
		jComboBoxCollezione = new JComboBox<>();
		jPanelMarginiObbligatori = new JPanel();
		jLabelMarginiObbligatori = new JLabel();
		jComboBoxMarginiObbligatori = new JComboBox<>();
		jPanelCorseSaltate = new JPanel();
		jLabelAttivazioneCorseSaltate = new JLabel();
		jComboBoxAttivazioneCorseSaltate = new JComboBox<>();
		jPanelCorseSaltate1 = new JPanel();
		jLabelServiceCodes = new JLabel();
		jTextFieldServiceCodes = new JTextField();
		jPanel4 = new JPanel();
		jPanelInterpolazioni = new JPanel();
		jLabelInterpolazioni = new JLabel();
		jRadioButtonInterpolazioniNonCambiare = new JRadioButton();
		jRadioButtonInterpolazioniRimuovi = new JRadioButton();
		jRadioButtonInterpolaTransiti = new JRadioButton();
		jPanelChangeGroupCourseNumber = new JPanel();
		jCheckBoxChangeGroupCourseNumber = new JCheckBox();
		jSpinnerNCourses = new JSpinner();
		jPanelRename = new JPanel();
		jLabelRename = new JLabel();
		jPanel1 = new JPanel();
		jTextFieldRenameTo = new JTextField();
		jTextFieldRenameFrom = new JTextField();
		jLabelRenameFrom = new JLabel();
		jLabelRenameTo = new JLabel();
		jPanelColore = new JPanel();
		jPanelColor = new JPanel();
		jLabelChangeColor = new JLabel();
		jRadioButtonChangeColor = new JRadioButton();
		jRadioButtonColorNone = new JRadioButton();
		jLabelColore = new JLabel();
		jRadioButtonColoriNoChange = new JRadioButton();
		jPanelGridPrestazioni = new JPanel();
		jLabelPrestazioni = new JLabel();
		jLabelPrestazioniNormali = new JLabel();
		jLabelPrestazioniMax = new JLabel();
		jLabelAccelerazione = new JLabel();
		jSpinnerAccelerazione = new JSpinner();
		jSpinnerAccelerazioneMax = new JSpinner();
		jLabelFrenatura = new JLabel();
		jSpinnerFrenatura = new JSpinner();
		jSpinnerFrenaturaMax = new JSpinner();
		jLabelRegime = new JLabel();
		jSpinnerRegime = new JSpinner();
		jSpinnerRegimeMax = new JSpinner();
		jLabelAderenza = new JLabel();
		jSpinnerAderenza = new JSpinner();
		jSpinnerAderenzaMax = new JSpinner();
		jLabelVMaxConvoglio = new JLabel();
		jSpinnerVMaxConvoglio = new JSpinner();
		jSpinnerVMaxConvoglioMax = new JSpinner();
		jCheckBoxEditPrestazioni = new JCheckBox();
		jSpinnerRMPercentage = new JSpinner();
		jLabelRecoveryMargin = new JLabel();
		jLabel2 = new JLabel();
		jCheckBoxEditPrestazioniSetRecoveryMarginPercentage = new JCheckBox();

		// The window button does nothing by itself. The listener below routes it through
		// formWindowClosing to close(), so the values are saved and the timetable interface is
		// released.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setResizable(false);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		// Orientation 1 is SwingConstants.VERTICAL, which makes the divider between the two
		// columns.
		jSeparator1.setOrientation(1);

		jButtonAnnulla.setText("cancel");
		jButtonAnnulla.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonAnnullaActionPerformed(evt);
			}
		});

		jButtonOK.setText("ok");
		jButtonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonOKActionPerformed(evt);
			}
		});

		GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout.setHorizontalGroup(
			jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel2Layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jButtonOK)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(jButtonAnnulla)
				.addContainerGap())
		);
		jPanel2Layout.setVerticalGroup(
			jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel2Layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jButtonAnnulla)
					.addComponent(jButtonOK))
				.addContainerGap())
		);

		jPanel3.setPreferredSize(new Dimension(280, 437));

		buttonGroupNameWholePrefixSuffix.add(jRadioButtonNamePrefix);
		jRadioButtonNamePrefix.setText("prefix");

		buttonGroupNameWholePrefixSuffix.add(jRadioButtonNameSuffix);
		jRadioButtonNameSuffix.setText("suffix");

		// This literal, not the localized sentinel, is what the OK handler compares the name field
		// against. The constructor never replaces it.
		jTextNomeTreno.setText("<No changes>");

		buttonGroupNameWholePrefixSuffix.add(jRadioButtonWholeName);
		jRadioButtonWholeName.setSelected(true);
		jRadioButtonWholeName.setText("whole");

		jLabelCommentoTreno.setText("comment");

		GroupLayout jPanelNomeTrenoLayout = new GroupLayout(jPanelNomeTreno);
		jPanelNomeTreno.setLayout(jPanelNomeTrenoLayout);
		jPanelNomeTrenoLayout.setHorizontalGroup(
			jPanelNomeTrenoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelNomeTrenoLayout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addGroup(jPanelNomeTrenoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jTextNomeTreno)
					.addGroup(jPanelNomeTrenoLayout.createSequentialGroup()
						.addComponent(jLabelCommentoTreno)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jRadioButtonWholeName)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jRadioButtonNamePrefix)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jRadioButtonNameSuffix)
						.addGap(0, 0, Short.MAX_VALUE)))
				.addGap(0, 0, 0))
		);
		jPanelNomeTrenoLayout.setVerticalGroup(
			jPanelNomeTrenoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelNomeTrenoLayout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addGroup(jPanelNomeTrenoLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelCommentoTreno)
					.addComponent(jRadioButtonWholeName)
					.addComponent(jRadioButtonNamePrefix)
					.addComponent(jRadioButtonNameSuffix))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jTextNomeTreno, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(0, 0, 0))
		);

		GroupLayout jPanelTrainCommentLayout = new GroupLayout(jPanelTrainComment);
		jPanelTrainComment.setLayout(jPanelTrainCommentLayout);
		jPanelTrainCommentLayout.setHorizontalGroup(
			jPanelTrainCommentLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jPanelNomeTreno, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		jPanelTrainCommentLayout.setVerticalGroup(
			jPanelTrainCommentLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, jPanelTrainCommentLayout.createSequentialGroup()
				.addGap(0, 0, Short.MAX_VALUE)
				.addComponent(jPanelNomeTreno, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		);

		jLabelClassifica.setText("category");

		GroupLayout jPanelCategorieLayout = new GroupLayout(jPanelCategorie);
		jPanelCategorie.setLayout(jPanelCategorieLayout);
		jPanelCategorieLayout.setHorizontalGroup(
			jPanelCategorieLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelCategorieLayout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addGroup(jPanelCategorieLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jComboBoxCategorie, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(jPanelCategorieLayout.createSequentialGroup()
						.addComponent(jLabelClassifica)
						.addGap(0, 0, Short.MAX_VALUE)))
				.addGap(0, 0, 0))
		);
		jPanelCategorieLayout.setVerticalGroup(
			jPanelCategorieLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelCategorieLayout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addComponent(jLabelClassifica)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jComboBoxCategorie, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(0, 0, 0))
		);

		jLabelTOC.setText("toc");

		GroupLayout jPanelTOCLayout = new GroupLayout(jPanelTOC);
		jPanelTOC.setLayout(jPanelTOCLayout);
		jPanelTOCLayout.setHorizontalGroup(
			jPanelTOCLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelTOCLayout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addGroup(jPanelTOCLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jComboBoxTOC, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(jPanelTOCLayout.createSequentialGroup()
						.addComponent(jLabelTOC)
						.addGap(0, 0, Short.MAX_VALUE)))
				.addGap(0, 0, 0))
		);
		jPanelTOCLayout.setVerticalGroup(
			jPanelTOCLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelTOCLayout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addComponent(jLabelTOC)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jComboBoxTOC, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(0, 0, 0))
		);

		jLabelComposizione.setText("trainset");

		jComboBoxComposizioneDaSostituire.setEnabled(false);

		jComboBoxComposizioneSostituta.setEnabled(false);

		buttonGroupTrainset.add(jRadioButtonSingleTrainset);
		jRadioButtonSingleTrainset.setSelected(true);
		jRadioButtonSingleTrainset.setText("single");
		jRadioButtonSingleTrainset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jRadioButtonSingleTrainsetActionPerformed(evt);
			}
		});

		jLabelTrainsetReplacing.setHorizontalAlignment(SwingConstants.TRAILING);
		jLabelTrainsetReplacing.setText("with");

		buttonGroupTrainset.add(jRadioButtonChangeTrainset);
		jRadioButtonChangeTrainset.setText("replace trainset");
		jRadioButtonChangeTrainset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jRadioButtonChangeTrainsetActionPerformed(evt);
			}
		});

		// Three rows of two cells, filled in the order added below: rank and trailer length,
		// maximum speed and total length, trailer weight and total weight.
		jPanelParametriComposizione.setLayout(new GridLayout(3, 2, 2, 2));

		jLabelSpeedType.setText("speed Type");

		// Placeholder items. The constructor empties the model and refills it.
		jComboBoxSpeedtype.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		jComboBoxSpeedtype.setMaximumSize(new Dimension(50, 32767));

		GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
		jPanel6.setLayout(jPanel6Layout);
		jPanel6Layout.setHorizontalGroup(
			jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel6Layout.createSequentialGroup()
				.addComponent(jLabelSpeedType)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jComboBoxSpeedtype, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addContainerGap())
		);
		jPanel6Layout.setVerticalGroup(
			jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel6Layout.createSequentialGroup()
				.addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jLabelSpeedType, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
					.addComponent(jComboBoxSpeedtype, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGap(0, 2, Short.MAX_VALUE))
		);

		jPanelParametriComposizione.add(jPanel6);

		jLabelTrailerLength.setText("trailer Length");

		GroupLayout jPanel7Layout = new GroupLayout(jPanel7);
		jPanel7.setLayout(jPanel7Layout);
		jPanel7Layout.setHorizontalGroup(
			jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel7Layout.createSequentialGroup()
				.addComponent(jLabelTrailerLength)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jTextFieldTrailerLength)
				.addGap(0, 0, 0))
		);
		jPanel7Layout.setVerticalGroup(
			jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel7Layout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelTrailerLength, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
					.addComponent(jTextFieldTrailerLength, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGap(0, 0, 0))
		);

		jPanelParametriComposizione.add(jPanel7);

		jLabelMaxSpeed.setText("max Speed");

		GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
		jPanel5.setLayout(jPanel5Layout);
		jPanel5Layout.setHorizontalGroup(
			jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, jPanel5Layout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addComponent(jLabelMaxSpeed)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jTextFieldMaxSpeed)
				.addGap(0, 0, 0))
		);
		jPanel5Layout.setVerticalGroup(
			jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel5Layout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jTextFieldMaxSpeed, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabelMaxSpeed, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
				.addGap(0, 0, 0))
		);

		jPanelParametriComposizione.add(jPanel5);

		jLabelTotalLength.setText("total Length");

		GroupLayout jPanel8Layout = new GroupLayout(jPanel8);
		jPanel8.setLayout(jPanel8Layout);
		jPanel8Layout.setHorizontalGroup(
			jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel8Layout.createSequentialGroup()
				.addComponent(jLabelTotalLength)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jTextFieldTotalLength)
				.addGap(0, 0, 0))
		);
		jPanel8Layout.setVerticalGroup(
			jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel8Layout.createSequentialGroup()
				.addGroup(jPanel8Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelTotalLength, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
					.addComponent(jTextFieldTotalLength, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGap(0, 0, 0))
		);

		jPanelParametriComposizione.add(jPanel8);

		jLabelTrailerWeight.setText("trailer Weight");

		GroupLayout jPanel9Layout = new GroupLayout(jPanel9);
		jPanel9.setLayout(jPanel9Layout);
		jPanel9Layout.setHorizontalGroup(
			jPanel9Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel9Layout.createSequentialGroup()
				.addComponent(jLabelTrailerWeight)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jTextFieldTrailerWeight)
				.addGap(0, 0, 0))
		);
		jPanel9Layout.setVerticalGroup(
			jPanel9Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel9Layout.createSequentialGroup()
				.addGroup(jPanel9Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelTrailerWeight, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
					.addComponent(jTextFieldTrailerWeight, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGap(0, 0, 0))
		);

		jPanelParametriComposizione.add(jPanel9);

		jLabelTotalWeight.setText("total Weight");

		GroupLayout jPanel10Layout = new GroupLayout(jPanel10);
		jPanel10.setLayout(jPanel10Layout);
		jPanel10Layout.setHorizontalGroup(
			jPanel10Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel10Layout.createSequentialGroup()
				.addComponent(jLabelTotalWeight)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jTextFieldTotalWeight)
				.addGap(0, 0, 0))
		);
		jPanel10Layout.setVerticalGroup(
			jPanel10Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel10Layout.createSequentialGroup()
				.addGroup(jPanel10Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelTotalWeight, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
					.addComponent(jTextFieldTotalWeight, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGap(0, 0, 0))
		);

		jPanelParametriComposizione.add(jPanel10);

		GroupLayout jPanelComposizioneLayout = new GroupLayout(jPanelComposizione);
		jPanelComposizione.setLayout(jPanelComposizioneLayout);
		jPanelComposizioneLayout.setHorizontalGroup(
			jPanelComposizioneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, jPanelComposizioneLayout.createSequentialGroup()
				.addComponent(jPanelParametriComposizione, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addContainerGap())
			.addGroup(jPanelComposizioneLayout.createSequentialGroup()
				.addComponent(jLabelComposizione)
				.addGap(0, 0, Short.MAX_VALUE))
			.addGroup(jPanelComposizioneLayout.createSequentialGroup()
				.addGap(10, 10, 10)
				.addGroup(jPanelComposizioneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(jPanelComposizioneLayout.createSequentialGroup()
						.addComponent(jRadioButtonSingleTrainset)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jComboBoxComposizione, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
					.addGroup(jPanelComposizioneLayout.createSequentialGroup()
						.addGroup(jPanelComposizioneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(jRadioButtonChangeTrainset)
							.addComponent(jLabelTrainsetReplacing, GroupLayout.Alignment.TRAILING))
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(jPanelComposizioneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(jComboBoxComposizioneDaSostituire, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(jComboBoxComposizioneSostituta, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))))
		);
		jPanelComposizioneLayout.setVerticalGroup(
			jPanelComposizioneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelComposizioneLayout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addComponent(jLabelComposizione)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jPanelComposizioneLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jRadioButtonSingleTrainset)
					.addComponent(jComboBoxComposizione, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jPanelComposizioneLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jComboBoxComposizioneDaSostituire, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(jRadioButtonChangeTrainset))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jPanelComposizioneLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jComboBoxComposizioneSostituta, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabelTrainsetReplacing))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanelParametriComposizione, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		jLabelPeriodicita.setText("operatingDays");

		GroupLayout jPanelPeriodicitaLayout = new GroupLayout(jPanelPeriodicita);
		jPanelPeriodicita.setLayout(jPanelPeriodicitaLayout);
		jPanelPeriodicitaLayout.setHorizontalGroup(
			jPanelPeriodicitaLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelPeriodicitaLayout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addGroup(jPanelPeriodicitaLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jComboBoxPeriodicita, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(jPanelPeriodicitaLayout.createSequentialGroup()
						.addComponent(jLabelPeriodicita)
						.addGap(0, 0, Short.MAX_VALUE)))
				.addGap(0, 0, 0))
		);
		jPanelPeriodicitaLayout.setVerticalGroup(
			jPanelPeriodicitaLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelPeriodicitaLayout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addComponent(jLabelPeriodicita)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jComboBoxPeriodicita, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(0, 0, 0))
		);

		jLabelCollezione.setText("collection");

		GroupLayout jPanelCollezioneLayout = new GroupLayout(jPanelCollezione);
		jPanelCollezione.setLayout(jPanelCollezioneLayout);
		jPanelCollezioneLayout.setHorizontalGroup(
			jPanelCollezioneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelCollezioneLayout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addGroup(jPanelCollezioneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jComboBoxCollezione, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(jPanelCollezioneLayout.createSequentialGroup()
						.addComponent(jLabelCollezione)
						.addGap(0, 0, Short.MAX_VALUE)))
				.addGap(0, 0, 0))
		);
		jPanelCollezioneLayout.setVerticalGroup(
			jPanelCollezioneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelCollezioneLayout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addComponent(jLabelCollezione)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jComboBoxCollezione, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(0, 0, 0))
		);

		jLabelMarginiObbligatori.setText("mandatoryMargins");

		jComboBoxMarginiObbligatori.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

		GroupLayout jPanelMarginiObbligatoriLayout = new GroupLayout(jPanelMarginiObbligatori);
		jPanelMarginiObbligatori.setLayout(jPanelMarginiObbligatoriLayout);
		jPanelMarginiObbligatoriLayout.setHorizontalGroup(
			jPanelMarginiObbligatoriLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelMarginiObbligatoriLayout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addGroup(jPanelMarginiObbligatoriLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jComboBoxMarginiObbligatori, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(jPanelMarginiObbligatoriLayout.createSequentialGroup()
						.addComponent(jLabelMarginiObbligatori)
						.addGap(0, 0, Short.MAX_VALUE)))
				.addGap(0, 0, 0))
		);
		jPanelMarginiObbligatoriLayout.setVerticalGroup(
			jPanelMarginiObbligatoriLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelMarginiObbligatoriLayout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addComponent(jLabelMarginiObbligatori)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jComboBoxMarginiObbligatori, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(0, 0, 0))
		);

		jLabelAttivazioneCorseSaltate.setText("enableSkippedCourses");

		jComboBoxAttivazioneCorseSaltate.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

		GroupLayout jPanelCorseSaltateLayout = new GroupLayout(jPanelCorseSaltate);
		jPanelCorseSaltate.setLayout(jPanelCorseSaltateLayout);
		jPanelCorseSaltateLayout.setHorizontalGroup(
			jPanelCorseSaltateLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelCorseSaltateLayout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addGroup(jPanelCorseSaltateLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jComboBoxAttivazioneCorseSaltate, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(jPanelCorseSaltateLayout.createSequentialGroup()
						.addComponent(jLabelAttivazioneCorseSaltate)
						.addGap(0, 0, Short.MAX_VALUE)))
				.addGap(0, 0, 0))
		);
		jPanelCorseSaltateLayout.setVerticalGroup(
			jPanelCorseSaltateLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelCorseSaltateLayout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addComponent(jLabelAttivazioneCorseSaltate)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jComboBoxAttivazioneCorseSaltate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(0, 0, 0))
		);

		jLabelServiceCodes.setText("Service codes");

		jTextFieldServiceCodes.setText("<No changes>");

		GroupLayout jPanelCorseSaltate1Layout = new GroupLayout(jPanelCorseSaltate1);
		jPanelCorseSaltate1.setLayout(jPanelCorseSaltate1Layout);
		jPanelCorseSaltate1Layout.setHorizontalGroup(
			jPanelCorseSaltate1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelCorseSaltate1Layout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addGroup(jPanelCorseSaltate1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(jPanelCorseSaltate1Layout.createSequentialGroup()
						.addComponent(jLabelServiceCodes)
						.addContainerGap())
					.addComponent(jTextFieldServiceCodes))
			)
		);
		jPanelCorseSaltate1Layout.setVerticalGroup(
			jPanelCorseSaltate1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelCorseSaltate1Layout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addComponent(jLabelServiceCodes)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jTextFieldServiceCodes, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addContainerGap())
		);

		GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
		jPanel3.setLayout(jPanel3Layout);
		jPanel3Layout.setHorizontalGroup(
			jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel3Layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jPanelCategorie, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jPanelComposizione, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jPanelPeriodicita, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jPanelCollezione, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jPanelCorseSaltate, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jPanelMarginiObbligatori, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jPanelTOC, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jPanelTrainComment, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jPanelCorseSaltate1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addContainerGap())
		);
		jPanel3Layout.setVerticalGroup(
			jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel3Layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jPanelCategorie, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanelTOC, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(2, 2, 2)
				.addComponent(jPanelTrainComment, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanelComposizione, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanelPeriodicita, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanelCollezione, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanelMarginiObbligatori, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanelCorseSaltate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanelCorseSaltate1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		jLabelInterpolazioni.setText("interp");

		buttonGroupInterpolazioni.add(jRadioButtonInterpolazioniNonCambiare);
		jRadioButtonInterpolazioniNonCambiare.setSelected(true);
		jRadioButtonInterpolazioniNonCambiare.setText("no chg");

		buttonGroupInterpolazioni.add(jRadioButtonInterpolazioniRimuovi);
		jRadioButtonInterpolazioniRimuovi.setText("rim");

		buttonGroupInterpolazioni.add(jRadioButtonInterpolaTransiti);
		jRadioButtonInterpolaTransiti.setText("pass");

		GroupLayout jPanelInterpolazioniLayout = new GroupLayout(jPanelInterpolazioni);
		jPanelInterpolazioni.setLayout(jPanelInterpolazioniLayout);
		jPanelInterpolazioniLayout.setHorizontalGroup(
			jPanelInterpolazioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelInterpolazioniLayout.createSequentialGroup()
				.addComponent(jLabelInterpolazioni)
				.addGap(0, 0, Short.MAX_VALUE))
			.addGroup(jPanelInterpolazioniLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(jPanelInterpolazioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jRadioButtonInterpolazioniNonCambiare)
					.addComponent(jRadioButtonInterpolazioniRimuovi)
					.addComponent(jRadioButtonInterpolaTransiti))
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		jPanelInterpolazioniLayout.setVerticalGroup(
			jPanelInterpolazioniLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelInterpolazioniLayout.createSequentialGroup()
				.addComponent(jLabelInterpolazioni)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jRadioButtonInterpolazioniNonCambiare)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jRadioButtonInterpolazioniRimuovi)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jRadioButtonInterpolaTransiti)
				.addGap(0, 0, 0))
		);

		jCheckBoxChangeGroupCourseNumber.setText("chg");
		jCheckBoxChangeGroupCourseNumber.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				jCheckBoxChangeGroupCourseNumberMouseClicked(evt);
			}
		});

		// Course count model: starts at 1, minimum 0, no maximum, step 1. The OK handler casts its
		// value to Integer.
		jSpinnerNCourses.setModel(new SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(0), null, Integer.valueOf(1)));

		GroupLayout jPanelChangeGroupCourseNumberLayout = new GroupLayout(jPanelChangeGroupCourseNumber);
		jPanelChangeGroupCourseNumber.setLayout(jPanelChangeGroupCourseNumberLayout);
		jPanelChangeGroupCourseNumberLayout.setHorizontalGroup(
			jPanelChangeGroupCourseNumberLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelChangeGroupCourseNumberLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jCheckBoxChangeGroupCourseNumber)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(jSpinnerNCourses, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		jPanelChangeGroupCourseNumberLayout.setVerticalGroup(
			jPanelChangeGroupCourseNumberLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelChangeGroupCourseNumberLayout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addGroup(jPanelChangeGroupCourseNumberLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jCheckBoxChangeGroupCourseNumber)
					.addComponent(jSpinnerNCourses, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGap(0, 0, 0))
		);

		jLabelRename.setText("replaceInName");

		jLabelRenameFrom.setText("find");

		jLabelRenameTo.setText("with");

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jLabelRenameFrom)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(jTextFieldRenameFrom)
				.addGap(18, 18, 18)
				.addComponent(jLabelRenameTo)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(jTextFieldRenameTo)
				.addGap(0, 0, 0))
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jTextFieldRenameFrom, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(jTextFieldRenameTo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabelRenameFrom)
					.addComponent(jLabelRenameTo))
				.addGap(0, 0, 0))
		);

		GroupLayout jPanelRenameLayout = new GroupLayout(jPanelRename);
		jPanelRename.setLayout(jPanelRenameLayout);
		jPanelRenameLayout.setHorizontalGroup(
			jPanelRenameLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelRenameLayout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addGroup(jPanelRenameLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(jPanelRenameLayout.createSequentialGroup()
						.addComponent(jLabelRename)
						.addGap(0, 0, Short.MAX_VALUE)))
				.addGap(0, 0, 0))
		);
		jPanelRenameLayout.setVerticalGroup(
			jPanelRenameLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelRenameLayout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addComponent(jLabelRename)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(0, 0, 0))
		);

		jPanelColor.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
		jPanelColor.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				jPanelColorMouseClicked(evt);
			}
		});

		jLabelChangeColor.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelChangeColor.setText("choose");

		GroupLayout jPanelColorLayout = new GroupLayout(jPanelColor);
		jPanelColor.setLayout(jPanelColorLayout);
		jPanelColorLayout.setHorizontalGroup(
			jPanelColorLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jLabelChangeColor, GroupLayout.DEFAULT_SIZE, 98, Short.MAX_VALUE)
		);
		jPanelColorLayout.setVerticalGroup(
			jPanelColorLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jLabelChangeColor, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);

		buttonGroupColore.add(jRadioButtonChangeColor);

		buttonGroupColore.add(jRadioButtonColorNone);
		jRadioButtonColorNone.setText("no col");

		jLabelColore.setText("col");

		buttonGroupColore.add(jRadioButtonColoriNoChange);
		jRadioButtonColoriNoChange.setSelected(true);
		jRadioButtonColoriNoChange.setText("no chg");

		GroupLayout jPanelColoreLayout = new GroupLayout(jPanelColore);
		jPanelColore.setLayout(jPanelColoreLayout);
		jPanelColoreLayout.setHorizontalGroup(
			jPanelColoreLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelColoreLayout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addGroup(jPanelColoreLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(jPanelColoreLayout.createSequentialGroup()
						.addComponent(jRadioButtonColoriNoChange)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jRadioButtonChangeColor)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jPanelColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jRadioButtonColorNone))
					.addComponent(jLabelColore))
				.addGap(0, 43, Short.MAX_VALUE))
		);
		jPanelColoreLayout.setVerticalGroup(
			jPanelColoreLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelColoreLayout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addComponent(jLabelColore)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jPanelColoreLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(jPanelColoreLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
						.addComponent(jRadioButtonColoriNoChange, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jPanelColor, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jRadioButtonChangeColor, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
					.addComponent(jRadioButtonColorNone))
				.addGap(0, 0, 0))
		);

		// Six rows are fixed, so GridLayout derives the columns from the 18 components added
		// below: (18 + 6 - 1) / 6 = 3. The grid has a header row, then one row per parameter
		// holding the label, the normal spinner and the maximum spinner.
		jPanelGridPrestazioni.setLayout(new GridLayout(6, 2, 5, 5));

		jLabelPrestazioni.setFont(new Font("Tahoma", 1, 11));
		jLabelPrestazioni.setHorizontalAlignment(SwingConstants.LEFT);
		jLabelPrestazioni.setText("prestazioni");
		jPanelGridPrestazioni.add(jLabelPrestazioni);

		jLabelPrestazioniNormali.setFont(new Font("Tahoma", 1, 11));
		jLabelPrestazioniNormali.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelPrestazioniNormali.setText("norm");
		jPanelGridPrestazioni.add(jLabelPrestazioniNormali);

		jLabelPrestazioniMax.setFont(new Font("Tahoma", 1, 11));
		jLabelPrestazioniMax.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelPrestazioniMax.setText("max");
		jPanelGridPrestazioni.add(jLabelPrestazioniMax);

		jLabelAccelerazione.setText("accelerazione");
		jPanelGridPrestazioni.add(jLabelAccelerazione);

		// Performance spinners use double models stepping by 1, so their values are Doubles, and
		// the change handlers cast them that way.
		jSpinnerAccelerazione.setModel(new SpinnerNumberModel(100.0d, 20.0d, 100.0d, 1.0d));
		jSpinnerAccelerazione.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				jSpinnerAccelerazioneStateChanged(evt);
			}
		});
		jPanelGridPrestazioni.add(jSpinnerAccelerazione);

		jSpinnerAccelerazioneMax.setModel(new SpinnerNumberModel(100.0d, 20.0d, 100.0d, 1.0d));
		jSpinnerAccelerazioneMax.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				jSpinnerAccelerazioneMaxStateChanged(evt);
			}
		});
		jPanelGridPrestazioni.add(jSpinnerAccelerazioneMax);

		jLabelFrenatura.setText("frenatura");
		jPanelGridPrestazioni.add(jLabelFrenatura);

		jSpinnerFrenatura.setModel(new SpinnerNumberModel(70.0d, 20.0d, 100.0d, 1.0d));
		jSpinnerFrenatura.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				jSpinnerFrenaturaStateChanged(evt);
			}
		});
		jPanelGridPrestazioni.add(jSpinnerFrenatura);

		jSpinnerFrenaturaMax.setModel(new SpinnerNumberModel(70.0d, 20.0d, 100.0d, 1.0d));
		jSpinnerFrenaturaMax.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				jSpinnerFrenaturaMaxStateChanged(evt);
			}
		});
		jPanelGridPrestazioni.add(jSpinnerFrenaturaMax);

		jLabelRegime.setText("regime");
		jPanelGridPrestazioni.add(jLabelRegime);

		jSpinnerRegime.setModel(new SpinnerNumberModel(100.0d, 20.0d, 100.0d, 1.0d));
		jSpinnerRegime.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				jSpinnerRegimeStateChanged(evt);
			}
		});
		jPanelGridPrestazioni.add(jSpinnerRegime);

		jSpinnerRegimeMax.setModel(new SpinnerNumberModel(100.0d, 20.0d, 100.0d, 1.0d));
		jSpinnerRegimeMax.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				jSpinnerRegimeMaxStateChanged(evt);
			}
		});
		jPanelGridPrestazioni.add(jSpinnerRegimeMax);

		jLabelAderenza.setText("aderenza");
		jPanelGridPrestazioni.add(jLabelAderenza);

		// Adhesion spinners accept up to 200, while the other performance spinners stop at 100.
		// All of them start at no less than 20.
		jSpinnerAderenza.setModel(new SpinnerNumberModel(100.0d, 20.0d, 200.0d, 1.0d));
		jSpinnerAderenza.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				jSpinnerAderenzaStateChanged(evt);
			}
		});
		jPanelGridPrestazioni.add(jSpinnerAderenza);

		jSpinnerAderenzaMax.setModel(new SpinnerNumberModel(100.0d, 20.0d, 200.0d, 1.0d));
		jSpinnerAderenzaMax.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				jSpinnerAderenzaMaxStateChanged(evt);
			}
		});
		jPanelGridPrestazioni.add(jSpinnerAderenzaMax);

		jLabelVMaxConvoglio.setText("velocita massima");
		jPanelGridPrestazioni.add(jLabelVMaxConvoglio);

		jSpinnerVMaxConvoglio.setModel(new SpinnerNumberModel(100.0d, 20.0d, 100.0d, 1.0d));
		jSpinnerVMaxConvoglio.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				jSpinnerVMaxConvoglioStateChanged(evt);
			}
		});
		jPanelGridPrestazioni.add(jSpinnerVMaxConvoglio);

		jSpinnerVMaxConvoglioMax.setModel(new SpinnerNumberModel(100.0d, 20.0d, 100.0d, 1.0d));
		jSpinnerVMaxConvoglioMax.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				jSpinnerVMaxConvoglioMaxStateChanged(evt);
			}
		});
		jPanelGridPrestazioni.add(jSpinnerVMaxConvoglioMax);

		jCheckBoxEditPrestazioni.setText("editPerformances");
		jCheckBoxEditPrestazioni.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jCheckBoxEditPrestazioniActionPerformed(evt);
			}
		});

		// Recovery margin percentage: an int model from -99 to 99 starting at 0. The OK handler
		// casts its value to Integer.
		jSpinnerRMPercentage.setModel(new SpinnerNumberModel(0, -99, 99, 1));

		jLabelRecoveryMargin.setText("RM");

		jLabel2.setText("%");

		jCheckBoxEditPrestazioniSetRecoveryMarginPercentage.setText("change RM");
		jCheckBoxEditPrestazioniSetRecoveryMarginPercentage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jCheckBoxEditPrestazioniSetRecoveryMarginPercentageActionPerformed(evt);
			}
		});

		GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
		jPanel4.setLayout(jPanel4Layout);
		jPanel4Layout.setHorizontalGroup(
			jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jPanelColore, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addComponent(jPanelChangeGroupCourseNumber, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addComponent(jPanelInterpolazioni, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addComponent(jPanelRename, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addComponent(jPanelGridPrestazioni, GroupLayout.PREFERRED_SIZE, 280, Short.MAX_VALUE)
			.addComponent(jCheckBoxEditPrestazioni, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addGroup(jPanel4Layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jLabelRecoveryMargin)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(jSpinnerRMPercentage, GroupLayout.PREFERRED_SIZE, 107, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jLabel2)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
			.addGroup(jPanel4Layout.createSequentialGroup()
				.addComponent(jCheckBoxEditPrestazioniSetRecoveryMarginPercentage)
				.addGap(0, 0, Short.MAX_VALUE))
		);
		jPanel4Layout.setVerticalGroup(
			jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel4Layout.createSequentialGroup()
				.addComponent(jPanelInterpolazioni, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanelColore, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanelChangeGroupCourseNumber, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanelRename, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jCheckBoxEditPrestazioniSetRecoveryMarginPercentage)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jSpinnerRMPercentage, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabelRecoveryMargin)
					.addComponent(jLabel2))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jCheckBoxEditPrestazioni)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanelGridPrestazioni, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 2, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addContainerGap())
			.addComponent(jPanel2, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
					.addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, 480, Short.MAX_VALUE)
					.addComponent(jSeparator1)
					.addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		);

		// pack() gives the initial layout. The constructor resizes again after hiding panels.
		pack();
	}//GEN-END:initComponents
	
	/**
	 * Applies nothing. close() still saves the window values and releases the timetable interface.
	 */
	private void jButtonAnnullaActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonAnnullaActionPerformed
	//Chiude la finestra senza salvare
	{//GEN-HEADEREND:event_jButtonAnnullaActionPerformed
		close();
	}//GEN-LAST:event_jButtonAnnullaActionPerformed
	
	/**
	 * Checks the text replacement in the names before anything is changed. Returns the first new
	 * name that cannot be used, paired with true for a train number and false for a family
	 * description, or null when every replacement is possible (or none is requested). A new name
	 * cannot be used when it is empty, belongs to another train or family, or is given to two of
	 * the selected ones.
	 */
	private Pair<String, Boolean> verificaFattibilitaSostituzioneNome() {
		String da = jTextFieldRenameFrom.getText();
		// An empty search text means no renaming is requested, so nothing is checked. The
		// replacement text, by contrast, may be empty.
		if (da.isEmpty()) {
			return null;
		}
		String a = jTextFieldRenameTo.getText();
		Set<String> nuoviNomi = new HashSet<>();
		if (visualizzatiTreni) {
			for (IDTreno idt : setTreni) {
				// Only single trains have their number changes checked here, matching the renaming
				// step, which also skips the other entries.
				if (!idt.isTrenoSingolo()) {
					continue;
				}
				for (DatiCambioNumero dcn : interfacciaOrario.getTreni().getCambiNumero(idt)) {
					// String.replace swaps every occurrence. With the search text "123" and the
					// replacement "9", the numbers 12301 and 12302 become 901 and 902.
					String newName = dcn.numero.replace(da, a);
					// A number the search text does not touch is skipped, so it is never checked
					// against itself.
					if (newName.equals(dcn.numero)) {
						continue;
					}
					IDTreno idAltro = interfacciaOrario.getTreni().getIDTrenoDaNumero(newName);
					// nuoviNomi.add runs only for non-empty names and records each new name, so
					// two numbers mapping to the same result fail on the second. A result already
					// held by another train fails too. A number that already belongs to this same
					// train is accepted.
					if (newName.isEmpty() || !nuoviNomi.add(newName) || (idAltro != null && !idAltro.equals(idt))) {
						return new Pair<>(newName, true);
					}
				}
			}
		} else {
			for (int idFamiglia : setFamiglie) {
				String vecchio = interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia);
				// Families are checked by description. The id found for the new description is
				// compared with idFamiglia by value, because idFamiglia is an int. An existing
				// description is therefore accepted only when it belongs to this same family.
				String newName = vecchio.replace(da, a);
				if (newName.equals(vecchio)) {
					continue;
				}
				Integer idAltra = interfacciaOrario.getFamiglie().getFamigliaDaDescrizione(newName);
				if (newName.isEmpty() || !nuoviNomi.add(newName) || (idAltra != null && idAltra != idFamiglia)) {
					return new Pair<>(newName, false);
				}
			}
		}
		return null;
	}

	/**
	 * Applies the window in a fixed order: character and feasibility checks, generic data,
	 * trainset, per-segment parameters, operating days, mandatory margins, service codes,
	 * interpolations, skipped courses, renaming, course count, performance and recovery margin. A
	 * failure shows a warning and returns, leaving the window open with the earlier steps already
	 * applied. Only a full run reaches close().
	 */
	private void jButtonOKActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonOKActionPerformed
	//Modifica i dati dei treni con i valori impostati nella finestra
	{//GEN-HEADEREND:event_jButtonOKActionPerformed
		//verifica la consistenza dei caratteri
		try {
			// The replacement text is checked for characters a train number cannot hold before
			// anything is written. The check runs even when the search text is empty and no
			// renaming will happen.
			interfacciaOrario.getNumeriTrenoHelper().checkInvalidCharsInReplacement(jTextFieldRenameTo.getText());
		} catch (IllegalTrainNumberException ex) {
			TrenoOptionPane.showMessageDialog(this, ex.getMessage(), testi.getString("EditorOrarioMultiplo.error"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		//Verifica che la sostituzione del nome sia possibile
		Pair<String, Boolean> nomeNonSostituibile = verificaFattibilitaSostituzioneNome();
		if(nomeNonSostituibile != null) {
			TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString(nomeNonSostituibile.getValue() ?
				"EditorOrarioMultiplo.infeasibleReplaceTreno" : "EditorOrarioMultiplo.infeasibleReplaceFamiglia"),
				nomeNonSostituibile.getKey()), testi.getString("EditorOrarioMultiplo.error"), JOptionPane.WARNING_MESSAGE);
				return;
		}
		//Prende le stringhe inserite nei campi della finestra
		String itemClassifica = jComboBoxCategorie.getSelectedItem().toString();
		String itemTOC = jComboBoxTOC.getSelectedItem().toString();
		String itemCollezione = jComboBoxCollezione.getSelectedItem().toString();
		// Turning the sentinel into null makes the id lookup below return null, which the later
		// steps read as "keep the current collection".
		if(itemCollezione.equals(testi.getString("EditorOrarioMultiplo.mantieniDati")))
			itemCollezione = null;
		String nomeTreno = jTextNomeTreno.getText();
		// 0 replaces the name, 1 puts the text before the current name, and 2 puts it after. With
		// the name "Express" and the text "Night ", prefix gives "Night Express" and suffix gives
		// "ExpressNight ".
		int nomeModalita = jRadioButtonWholeName.isSelected() ? 0 : jRadioButtonNamePrefix.isSelected() ? 1 : 2;
		IDatiCategoriaTreno dct = null;
		// The chosen category text is mapped back by scanning all categories. If several
		// categories share that description, the last match wins.
		for(IDatiCategoriaTreno dct1 : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate())
		{
			String s = dct1.getDescrizione(tipoCodice);
			if(s!=null && s.equals(itemClassifica))
				dct = dct1;
		}
		// Resolves the operator from the code type and the displayed text. Only a found operator
		// with a positive id is written below.
		IDatiGestore gestore = datiGestori.cercaGestore(tipoCodice, itemTOC);
		Integer idCollezione = mapDescrizioniCollezioni.get(itemCollezione);
		// The group opens only if at least one of category, operator, name, collection or colour
		// is to change; otherwise no action group is started for these fields.
		if(dct != null || gestore != null || !nomeTreno.equals("<No changes>") || itemCollezione != null || !jRadioButtonColoriNoChange.isSelected())
		{
			try {
				// Changes made between iniziaGruppoAzioni and commitGruppoAzioni are grouped by
				// the action manager. On a PermessiException the group is still committed, so
				// edits made before the failure stay.
				interfacciaOrario.getAzioniManager().iniziaGruppoAzioni(); //Inizia un gruppo di azioni
				//setta i parametri
				for (IDTreno idTreno : setTreni)
				{
					//imposta le caratteristiche generiche del treno
					if(idTreno.isTrenoSingolo())
					{
						if(dct != null)
							interfacciaOrario.getTreni().setCategoriaTreno(idTreno, dct.getID());
						// Ids of zero or below are not written, so such a lookup result leaves the
						// current operator unchanged.
						if(gestore != null && gestore.getID() > 0)
							interfacciaOrario.getTreni().setGestoreTreno(idTreno, gestore.getID());
						// The field is compared with the literal set in initComponents. Any other
						// text is applied, including an empty one: clearing the field in
						// whole-name mode sets every selected single train's name to empty.
						if(!nomeTreno.equals("<No changes>"))
							switch (nomeModalita)
							{
								case 0:
									interfacciaOrario.getTreni().setNomeTreno(idTreno, nomeTreno);
									break;
								case 1:
									interfacciaOrario.getTreni().setNomeTreno(idTreno, nomeTreno + interfacciaOrario.getTreni().getNomeTreno(idTreno));
									break;
								case 2:
									interfacciaOrario.getTreni().setNomeTreno(idTreno, interfacciaOrario.getTreni().getNomeTreno(idTreno) + nomeTreno);
							}
						if(idCollezione != null)
							interfacciaOrario.getTreni().setCollezioneTreno(idTreno, idCollezione);
					}
					// Colour goes to every selected train entry when trains are shown, not only to
					// single trains. A null colore, from "no colour" or from a colour never
					// picked, is written as null.
					if(!jRadioButtonColoriNoChange.isSelected() && visualizzatiTreni) //effettua il cambio di colore
						interfacciaOrario.getTreni().setColoreTreno(idTreno, jRadioButtonColorNone.isSelected() ? null : colore);
				}
				// Families get category, operator, collection and, when families are shown,
				// colour. The name text is applied to trains only.
				for (Integer idFamiglia : setFamiglie)
				{
					if(idFamiglia != null) {
						//modifico la classifica del treno
						if(dct != null)
							interfacciaOrario.getFamiglie().setCategoriaFamiglia(idFamiglia, dct.getID());
						//modifico la TOC del treno
						if(gestore != null && gestore.getID() > 0)
							interfacciaOrario.getFamiglie().setGestoreFamiglia(idFamiglia, gestore.getID());
						//modifica la collezione del treno
						if(idCollezione != null)
							interfacciaOrario.getFamiglie().setCollezioneFamiglia(idFamiglia, idCollezione);
						//Cambia colore se necessario
						if(!jRadioButtonColoriNoChange.isSelected() && !visualizzatiTreni)
							interfacciaOrario.getFamiglie().setColoreFamiglia(idFamiglia, jRadioButtonColorNone.isSelected() ? null : colore);
					}
				}
				interfacciaOrario.getAzioniManager().commitGruppoAzioni(); //Termina il gruppo di azioni
			} catch (PermessiException ex) {
				// Closing the group here as well keeps each iniziaGruppoAzioni paired with a
				// commitGruppoAzioni before the early return.
				interfacciaOrario.getAzioniManager().commitGruppoAzioni(); //Termina il gruppo di azioni
				TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		// In single-trainset mode the chosen text is matched against every trainset description.
		// The sentinel matches none, so dc stays null and nothing is written.
		if(jRadioButtonSingleTrainset.isSelected()) //imposta un'unica composizione
		{
			Object o = jComboBoxComposizione.getSelectedItem();
			if(o!=null)
			{
				String s = o.toString().trim();
				IDatiComposizione dc = null;
				for(IDatiComposizione dc1 : interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale())
				{
					if(s.equals(dc1.getDescrizione(tipoCodice)))
						dc = dc1;
				}
				if(dc != null)
				{
					try {
						interfacciaOrario.getAzioniManager().iniziaGruppoAzioni(); //Inizia un gruppo di azioni
						//Assegna la composizione ai treni
						if(setTreni != null && visualizzatiTreni)
							for (IDTreno idTreno: setTreni)
								interfacciaOrario.getTreni().setComposizioneTreno(idTreno, dc);
						// The trainset goes to the trains when trains are shown and to the
						// families otherwise, never to both.
						if(setFamiglie != null && !visualizzatiTreni)
							for (Integer idFam : setFamiglie)
								if(idFam != null)
									interfacciaOrario.getFamiglie().setComposizioneFamiglia(idFam, dc);
						interfacciaOrario.getAzioniManager().commitGruppoAzioni(); //Termina il gruppo di azioni
					} catch (PermessiException ex) {
						interfacciaOrario.getAzioniManager().commitGruppoAzioni(); //Termina il gruppo di azioni
						TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
						return;
					}
				}
			}
		} else {
			// In replace mode both combos are mapped back to trainsets. With no selection in the
			// first combo, composizioneDaSostituire is null; Objects.equals then matches train
			// segments whose model is null.
			IDatiComposizione composizioneDaSostituire = getComposizioneSelezionata(jComboBoxComposizioneDaSostituire);
			IDatiComposizione composizioneSostituta = getComposizioneSelezionata(jComboBoxComposizioneSostituta);
			// Trains and families are each handled in their own action group whenever their set is
			// non-null, independent of visualizzatiTreni.
			if(setTreni != null) {
				interfacciaOrario.getAzioniManager().iniziaGruppoAzioni(); //Inizia un gruppo di azioni
				for(IDTreno idt : setTreni) {
					// Start passages of the matching segments are gathered first and changed
					// afterwards, so the list being read is not altered while it is walked.
					// Example: segments from passage 1 with A, 4 with B and 9 with A; replacing A
					// by C sets C at passages 1 and 9.
					List<Integer> listPassaggi = new ArrayList<>();
					for(IDatiCambioComposizioneTreno dcct : interfacciaOrario.getTreni().getComposizioneTreno(idt, false))
						if(Objects.equals(dcct.getComposizioneModel(), composizioneDaSostituire))
							listPassaggi.add(dcct.getDaPassaggio());
					for(int pass : listPassaggi) {
						try {
							interfacciaOrario.getTreni().setComposizioneTreno(idt, composizioneSostituta, pass);
						} catch (PermessiException ex) {
							interfacciaOrario.getAzioniManager().commitGruppoAzioni(); //Termina il gruppo di azioni
							TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
							return;
						}
					}
					// Compaction runs once per train, and only if at least one segment was
					// replaced.
					if(!listPassaggi.isEmpty()) {
						try {
							interfacciaOrario.getTreni().compattaComposizioneTreno(idt);
						} catch (PermessiException ex) {
							interfacciaOrario.getAzioniManager().commitGruppoAzioni(); //Termina il gruppo di azioni
							TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
							return;
						}
					}
				}
				interfacciaOrario.getAzioniManager().commitGruppoAzioni(); //Termina il gruppo di azioni
			}
			// Families are replaced with the same two-phase loop. The family check uses equals on
			// getComposizione() rather than Objects.equals.
			if(setFamiglie != null) {
				interfacciaOrario.getAzioniManager().iniziaGruppoAzioni(); //Inizia un gruppo di azioni
				for(Integer idFam : setFamiglie) {
					List<Integer> listPassaggi = new ArrayList<>();
					for(IDatiCambioComposizioneFamiglia dccf : interfacciaOrario.getFamiglie().getComposizioneFamiglia(idFam))
						if(dccf.getComposizione().equals(composizioneDaSostituire))
							listPassaggi.add(dccf.getDaPassaggio());
					for(int pass : listPassaggi) {
						try {
							interfacciaOrario.getFamiglie().setComposizioneFamiglia(idFam, composizioneSostituta, pass);
						} catch (PermessiException ex) {
							interfacciaOrario.getAzioniManager().commitGruppoAzioni(); //Termina il gruppo di azioni
							TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
							return;
						}
					}
					if(!listPassaggi.isEmpty()) {
						try {
							interfacciaOrario.getFamiglie().compattaComposizioneFamiglia(idFam);
						} catch (PermessiException ex) {
							interfacciaOrario.getAzioniManager().commitGruppoAzioni(); //Termina il gruppo di azioni
							TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
							return;
						}
					}
				}
				interfacciaOrario.getAzioniManager().commitGruppoAzioni(); //Termina il gruppo di azioni
			}
		}
		// Per-segment parameters go to single trains only, and unlike the other steps no action
		// group is opened here. Fields still holding the sentinel are skipped. The rest are
		// written at the start passage of every segment, and compaction follows each segment that
		// changed.
		if(setTreni != null) {
			for(IDTreno idTreno : setTreni) {
				//Assegna le modifiche delle composizioni ad ogni singolo treno
				if(idTreno.isTrenoSingolo()) {
					//cicla sulle composizioni del treno (la compattazione della composizione viene chiamata dopo ogni cambiamento)
					List<IDatiCambioComposizioneTreno> listaDatiCambioComposizione = interfacciaOrario.getTreni().getComposizioneTreno(idTreno, true);
					for (IDatiCambioComposizioneTreno composizione : listaDatiCambioComposizione) {
						int daPassaggio = composizione.getDaPassaggio();
						try {
							boolean valuesChanged = false;
							// Any rank entry other than the sentinel counts as a change, including
							// the empty entry, which sets a null rank.
							if (isValueChanged(jComboBoxSpeedtype)) {
								interfacciaOrario.getTreni().setRangoTreno(idTreno, getRangoSelezionato(jComboBoxSpeedtype), daPassaggio);
								valuesChanged = true;
							}
							if (isValueChanged(jTextFieldTrailerLength)) {
								// An emptied field yields null, which is passed on as is. Text
								// that is not a number throws NumberFormatException, which is
								// caught below.
								Double lunghezza = valueOf(jTextFieldTrailerLength);
								interfacciaOrario.getTreni().setLunghezzaTrailerTreno(idTreno, lunghezza, daPassaggio);
								valuesChanged = true;
							}
							if (isValueChanged(jTextFieldTrailerWeight)) {
								Double peso = valueOf(jTextFieldTrailerWeight);
								interfacciaOrario.getTreni().setPesoTrailerTreno(idTreno, peso, daPassaggio);
								valuesChanged = true;
							}
							if (isValueChanged(jTextFieldTotalLength)) {
								Double lunghezzaTotale = valueOf(jTextFieldTotalLength);
								interfacciaOrario.getTreni().setLunghezzaTotaleTreno(idTreno, lunghezzaTotale, daPassaggio);
								valuesChanged = true;
							}
							if (isValueChanged(jTextFieldTotalWeight)) {
								Double pesoTotale = valueOf(jTextFieldTotalWeight);
								interfacciaOrario.getTreni().setPesoTotaleTreno(idTreno, pesoTotale, daPassaggio);
								valuesChanged = true;
							}
							if (isValueChanged(jTextFieldMaxSpeed)) {
								Double vMax = valueOf(jTextFieldMaxSpeed);
								interfacciaOrario.getTreni().setVelocitaMassimaTreno(idTreno, vMax, daPassaggio);
								valuesChanged = true;
							}
							if (valuesChanged)
								interfacciaOrario.getTreni().compattaComposizioneTreno(idTreno);
							
						} catch (PermessiException | NumberFormatException ex) {
							// A parse or permission error stops everything here after showing its
							// message. Segments and steps already handled keep their new values.
							TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
							return;
						}
					}
				}
			}
		}
		// A chosen service replaces the periodicity with a single entry valid from passage 1, for
		// every selected family and single train.
		Object item = jComboBoxPeriodicita.getSelectedItem();
		if(item!=null)
		{
			//Periodicità di servizio
			Integer idPeriodicitaServizio = mapDescrizioniPeriodicitaServizio.get(item.toString());
			if(idPeriodicitaServizio != null)
			{
				try {
					interfacciaOrario.getAzioniManager().iniziaGruppoAzioni(); //Inizia un gruppo di azioni
					if(setFamiglie != null)
						for (int idFamiglia : setFamiglie)
						{
							// Families get the entry built field by field. Trains build it through
							// the constructor with start passage 1. In both cases a one-element
							// list is passed.
							DatiPeriodicitaFamiglia dpf = new DatiPeriodicitaFamiglia();
							dpf.idFamiglia = idFamiglia;
							dpf.idServizio = idPeriodicitaServizio;
							dpf.daPassaggio = 1;
							LinkedList<DatiPeriodicitaFamiglia> ldpf = new LinkedList<DatiPeriodicitaFamiglia>();
							ldpf.add(dpf);
							interfacciaOrario.getFamiglie().setPeriodicitaFamiglia(ldpf);
						}
					if(setTreni != null)
					{
						for (IDTreno idTreno: setTreni)
						{
							if(idTreno.isTrenoSingolo())
							{
								DatiPeriodicitaTreno dpt = new DatiPeriodicitaTreno(idTreno, 1, idPeriodicitaServizio);
								LinkedList<DatiPeriodicitaTreno> ldpt = new LinkedList<DatiPeriodicitaTreno>();
								ldpt.add(dpt);
								interfacciaOrario.getTreni().setPeriodicitaTreno(idTreno, ldpt);
							}
						}
					}
					interfacciaOrario.getAzioniManager().commitGruppoAzioni(); //Termina il gruppo di azioni
				} catch (PermessiException ex) {
					interfacciaOrario.getAzioniManager().commitGruppoAzioni(); //Termina il gruppo di azioni
					TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
					return;
				}
			}
		}
		// Mandatory margins are set on families only. Choosing yes or no with only trains selected
		// changes nothing.
		item = jComboBoxMarginiObbligatori.getSelectedItem();
		if(item != null)
		{
			//margini obbligatori sì
			if(item.toString().equals(testi.getString("EditorOrarioMultiplo.marginiObbligatoriSi")))
				try {
					interfacciaOrario.getAzioniManager().iniziaGruppoAzioni(); //Inizia un gruppo di azioni
					if(setFamiglie != null)
						for (int idFamiglia : setFamiglie)
						{
							interfacciaOrario.getFamiglie().setAllungamentiObbligatori(idFamiglia, true);
						}
					interfacciaOrario.getAzioniManager().commitGruppoAzioni(); //Termina il gruppo di azioni
				} catch (PermessiException ex) {
					interfacciaOrario.getAzioniManager().commitGruppoAzioni(); //Termina il gruppo di azioni
					TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
					return;
				}
			//Margini obbligatori no
			if(item.toString().equals(testi.getString("EditorOrarioMultiplo.marginiObbligatoriNo")))
				try {
					interfacciaOrario.getAzioniManager().iniziaGruppoAzioni(); //Inizia un gruppo di azioni
					if(setFamiglie != null)
						for (int idFamiglia : setFamiglie)
						{
							interfacciaOrario.getFamiglie().setAllungamentiObbligatori(idFamiglia, false);
						}
					interfacciaOrario.getAzioniManager().commitGruppoAzioni(); //Termina il gruppo di azioni
				} catch (PermessiException ex) {
					interfacciaOrario.getAzioniManager().commitGruppoAzioni(); //Termina il gruppo di azioni
					TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
					return;
				}
		}
		// Any text other than the sentinel, including an empty one, is written at every passage of
		// each selected train's route and each selected family's route. Trains are not filtered by
		// isTrenoSingolo in this step.
		String serviceCode = jTextFieldServiceCodes.getText();
		if(!serviceCode.equals(testi.getString("EditorOrarioMultiplo.mantieniDati")))
		{
			interfacciaOrario.getAzioniManager().iniziaGruppoAzioni(); //Inizia un gruppo di azioni
			for (IDTreno idTreno: setTreni)
				for(DatiPercorsoLocalita dpl : interfacciaOrario.getTreni().getPercorso(idTreno))
					interfacciaOrario.getTreni().setServiceCode(idTreno, dpl.passaggio, serviceCode);
			for (Integer idFamiglia : setFamiglie) {
				if(idFamiglia != null)
					for(DatiFamigliaPercorsoLocalita dpl : interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia))
						interfacciaOrario.getFamiglie().setServiceCode(idFamiglia, dpl.passaggio, serviceCode);
			}
			interfacciaOrario.getAzioniManager().commitGruppoAzioni(); //Termina il gruppo di azioni
		}
		//rimuove le interpolazioni se richiesto
		if(jRadioButtonInterpolazioniRimuovi.isSelected() && jPanelInterpolazioni.isEnabled())
		{
			// Removing interpolations calls setOrarioInterpolato only for passages whose flag is
			// set; other passages are left alone.
			try {
				interfacciaOrario.getAzioniManager().iniziaGruppoAzioni(); //Inizia un gruppo di azioni
				if(setTreni != null)
					for(IDTreno idTreno : setTreni)
					{
						if(idTreno.isTrenoSingolo())
						{
							List<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
							for(DatiPercorsoLocalita dpl : percorso)
								if(dpl.orarioInterpolato)
									interfacciaOrario.getTreni().setOrarioInterpolato(idTreno, dpl.passaggio, false);
						}
					}
				if(setFamiglie != null)
					for(int idFamiglia : setFamiglie)
					{
						List<DatiFamigliaPercorsoLocalita> percorso = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia);
						for(DatiFamigliaPercorsoLocalita dfpl : percorso)
							if(dfpl.orarioInterpolato)
								interfacciaOrario.getFamiglie().setOrarioInterpolato(idFamiglia, dfpl.passaggio, false);
					}
				interfacciaOrario.getAzioniManager().commitGruppoAzioni(); //Termina il gruppo di azioni
			} catch (PermessiException ex) {
				interfacciaOrario.getAzioniManager().commitGruppoAzioni(); //Termina il gruppo di azioni
				TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		//interpola i transiti se richiesto
		if(jRadioButtonInterpolaTransiti.isSelected() && jPanelInterpolazioni.isEnabled())
		{
			// Interpolating transits sets the flag on every passage whose
			// tipoPassaggio.isTransito() is true, for single trains and families alike; other
			// passages are left as they are.
			try {
				interfacciaOrario.getAzioniManager().iniziaGruppoAzioni(); //Inizia un gruppo di azioni
				if(setTreni != null)
					for(IDTreno idTreno : setTreni)
					{
						if(idTreno.isTrenoSingolo())
						{
							List<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
							for(DatiPercorsoLocalita dpl : percorso)
								if(dpl.tipoPassaggio.isTransito())
									interfacciaOrario.getTreni().setOrarioInterpolato(idTreno, dpl.passaggio, true);
						}
					}
				if(setFamiglie != null)
					for(int idFamiglia : setFamiglie)
					{
						List<DatiFamigliaPercorsoLocalita> percorso = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia);
						for(DatiFamigliaPercorsoLocalita dfpl : percorso)
							if(dfpl.tipoPassaggio.isTransito())
								interfacciaOrario.getFamiglie().setOrarioInterpolato(idFamiglia, dfpl.passaggio, true);
					}
				interfacciaOrario.getAzioniManager().commitGruppoAzioni(); //Termina il gruppo di azioni
			} catch (PermessiException ex) {
				interfacciaOrario.getAzioniManager().commitGruppoAzioni(); //Termina il gruppo di azioni
				TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		// isEnabled carries the constructor's check that only courses of the selected families are
		// selected. A timetable constraint violation stops the step with a warning.
		if(jComboBoxAttivazioneCorseSaltate.isEnabled())
		{
			item = jComboBoxAttivazioneCorseSaltate.getSelectedItem();
			if(Objects.equals(item, testi.getString("EditorOrarioMultiplo.attivaCorseSaltate"))) {
				try {
					interfacciaOrario.getAzioniManager().iniziaGruppoAzioni(); //Inizia un gruppo di azioni
					if(setFamiglie != null)
						for (int idFamiglia : setFamiglie) {
							// The family's own train set is used, not the selection, so courses of
							// the family that were not selected are activated too. Trains that are
							// already active are skipped.
							Set<IDTreno> idTs = interfacciaOrario.getFamiglie().getTreniFamiglia(idFamiglia);
							for(IDTreno idT : idTs)
								if(!interfacciaOrario.getTreni().isTrenoAttivo(idT))
									interfacciaOrario.getTreni().setTrenoAttivo(idT, true);
						}
					interfacciaOrario.getAzioniManager().commitGruppoAzioni(); //Termina il gruppo di azioni
				} catch (PermessiException | VincoloOrarioException ex) {
					interfacciaOrario.getAzioniManager().commitGruppoAzioni(); //Termina il gruppo di azioni
					TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
					return;
				}
			}
		}
		// Renaming repeats the replacement already validated by
		// verificaFattibilitaSostituzioneNome: number changes for trains, the description for
		// families. Duplicate and illegal numbers are still caught and reported if the timetable
		// rejects one.
		if(!jTextFieldRenameFrom.getText().isEmpty()) {
			try {
				interfacciaOrario.getAzioniManager().iniziaGruppoAzioni(); //Inizia un gruppo di azioni
				if(visualizzatiTreni) {
					for (IDTreno idt : setTreni) {
						if(idt.isTrenoSingolo()) {
							// Every number change of the train is examined, so a train with
							// several numbers along its route can have several rewritten. Example:
							// changes 2101 and 2103, with "21" replaced by "31", become 3101 and
							// 3103.
							for(DatiCambioNumero dcn : interfacciaOrario.getTreni().getCambiNumero(idt)) {
								String newName = dcn.numero.replace(jTextFieldRenameFrom.getText(), jTextFieldRenameTo.getText());
								if(!newName.equals(dcn.numero))
									interfacciaOrario.getTreni().setCambioNumero(idt, dcn.daPassaggio, newName);
							}
						}
					}
				} else {
					// Only a description that actually changes is written; untouched families
					// produce no action.
					for(int idFamiglia : setFamiglie) {
						String newName = interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia).replace(
							jTextFieldRenameFrom.getText(), jTextFieldRenameTo.getText());
						if(!newName.equals(interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia)))
							interfacciaOrario.getFamiglie().setDescrizioneFamiglia(idFamiglia, newName);
					}
				}
				interfacciaOrario.getAzioniManager().commitGruppoAzioni(); //Termina il gruppo di azioni
			} catch (PermessiException | NumeroTrenoDuplicatoException
					| IllegalTrainNumberException ex) {
				interfacciaOrario.getAzioniManager().commitGruppoAzioni(); //Termina il gruppo di azioni
				TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		// Sets the chosen number of courses on every selected family. The call can raise
		// NumeroTrenoDuplicatoException, which is shown as a warning.
		if(jCheckBoxChangeGroupCourseNumber.isSelected()) {
			try {
				interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
				// The spinner value is cast to Integer, matching its integer model.
				for(int idFam : setFamiglie) {
					interfacciaOrario.getFamiglie().setNumeroCorse(idFam, (Integer) jSpinnerNCourses.getValue());
				}
				interfacciaOrario.getAzioniManager().commitGruppoAzioni();
			} catch(PermessiException | NumeroTrenoDuplicatoException e) {
				interfacciaOrario.getAzioniManager().commitGruppoAzioni();
				TrenoOptionPane.showMessageDialog(this, e.getMessage(), "", JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		if(jCheckBoxEditPrestazioni.isSelected()) {
			try {
				// The normal and maximum performance objects, kept current by the spinner
				// listeners, are turned into one settings string. The same string is stored for
				// each family.
				String stringaSettaggi = ParserPrestazioniMicro.stringDaPrestazioniNormaliEMax(datiPrestazione, datiPrestazioneMax);
				interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
				for(int idFam : setFamiglie) {
					interfacciaOrario.getFamiglie().setDatiCalcoloTDP(idFam, stringaSettaggi);
				}
				interfacciaOrario.getAzioniManager().commitGruppoAzioni();
			} catch(PermessiException ex) {
				interfacciaOrario.getAzioniManager().commitGruppoAzioni();
				TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		if(jCheckBoxEditPrestazioniSetRecoveryMarginPercentage.isSelected()) {
			// The percentage is passed to ImpostaPercentualeRM for all selected families, with no
			// try block around the call, and the window closes afterwards.
			ImpostaPercentualeRM.instance(interfacciaOrario, this).applyRMPercentage(setFamiglie, (Integer) jSpinnerRMPercentage.getValue());
		}
		//Chiude la finestra
		close();
	}//GEN-LAST:event_jButtonOKActionPerformed
	
	/* restituisce true se il testo differisce dal testo di mantenimento dei dati */
	private boolean isValueChanged(String value) {
		// The text is trimmed before the comparison, so spaces around the sentinel still count as
		// unchanged. The comparison is case-sensitive.
		return !testi.getString("EditorOrarioMultiplo.mantieniDati").equals(value.trim());
	}
	
	/* restituisce true se il testo nella casella di testo e' diverso dal testo di mantenimento dei dati */
	private boolean isValueChanged(JTextComponent comp) {
		return isValueChanged(comp.getText());
	}
	
	/* restituisce true se il testo selezionato nella combobox e' diverso dal testo di mantenimento dei dati */
	private boolean isValueChanged(JComboBox comp) {
		// The selected item is cast to String; every combo in this window is a JComboBox<String>.
		return isValueChanged((String) comp.getSelectedItem());
	}
	
	/* restituisce il double presente nel componente (null se il componente e' vuoto) oppure lancia una NumberFormatException
	 * se il testo non è un double */
	private Double valueOf(JTextComponent comp) throws NumberFormatException {
		return valueOf(comp.getText());
	}
	
	/* restituisce il double presente nella stringa (null se la stringa e' vuota) oppure lancia una NumberFormatException
	 * se il testo non è un double */
	private Double valueOf(String number) throws NumberFormatException {
		// Text that is empty or only whitespace returns null, meaning no value.
		if(number != null && number.trim().isEmpty())
			return null;
		try {
			// Double.valueOf accepts forms such as "12.5", " 12.5 " or "1e3" but not "12,5", which
			// ends in the rethrow below.
			return Double.valueOf(number);
		}
		catch(NumberFormatException e) {
			// The new exception carries the offending text, so the warning in the OK handler shows
			// which input failed.
			throw new NumberFormatException("Could not parse the following number: \"" + number + "\"");
		}
	}
	
	/* restituisce un rango in base al testo selezionato nella combobox passata */
	private IDatiRango getRangoSelezionato(JComboBox jcb) {
		// No selection and the empty entry both give null, which clears the rank. Otherwise the
		// first rank in listaRanghiOrdinati whose description equals the selection is returned, or
		// null if none matches.
		if(jcb.getSelectedItem() == null || jcb.getSelectedItem().toString().isEmpty())
			return null;
		for(IDatiRango dr : listaRanghiOrdinati) {
			if(Objects.equals(dr.getDescrizione(tipoCodice), jComboBoxSpeedtype.getSelectedItem()))
				return dr;
		}
		return null;
	}
	
	/* restituisce una composizione in base al testo selezionato nella combobox passata */
	private IDatiComposizione getComposizioneSelezionata(JComboBox jcb) {
		// The displayed text is trimmed before matching. The first trainset in serial order with
		// exactly that description is returned; no selection or no match gives null.
		Object o = jcb.getSelectedItem();
		if(o == null)
			return null;
		String s = o.toString().trim();
		for(IDatiComposizione dc : interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale())
		{
			if(s.equals(dc.getDescrizione(tipoCodice)))
				return dc;
		}
		return null;
	}
	
	private void formWindowClosing(WindowEvent evt)//GEN-FIRST:event_formWindowClosing
	//Chiude la finestra senza salvare
	{//GEN-HEADEREND:event_formWindowClosing
		close();
	}//GEN-LAST:event_formWindowClosing
	
	private void jPanelColorMouseClicked(MouseEvent evt)//GEN-FIRST:event_jPanelColorMouseClicked
	// Apre una finestra per selezionare il colore da usare
	{//GEN-HEADEREND:event_jPanelColorMouseClicked
		// Seleziona automaticamente il radio button
		jRadioButtonChangeColor.setSelected(true);
		// The radio button is selected before the dialog opens. Cancelling therefore leaves
		// "change colour" chosen with the previous colore, and if no colour was ever picked, null
		// is written like "no colour".
		Color newColor = JColorChooser.showDialog(this, testi.getString("EditorOrario.scegliColore"), colore);
		if(newColor != null) {
			colore = newColor;
			setColore(colore);
		}
	}//GEN-LAST:event_jPanelColorMouseClicked
	
	private void jRadioButtonChangeTrainsetActionPerformed(ActionEvent evt)//GEN-FIRST:event_jRadioButtonChangeTrainsetActionPerformed
	//Abilita o disabilita le combobox di sostituzione della composizione in base al click sul radio button
	{//GEN-HEADEREND:event_jRadioButtonChangeTrainsetActionPerformed
		// Both radio handlers run the same code, because a click on either changes the selection
		// of the pair. The two substitution combos follow the replace button's state.
		jComboBoxComposizioneDaSostituire.setEnabled(jRadioButtonChangeTrainset.isSelected());
		jComboBoxComposizioneSostituta.setEnabled(jRadioButtonChangeTrainset.isSelected());
	}//GEN-LAST:event_jRadioButtonChangeTrainsetActionPerformed
	
	private void jRadioButtonSingleTrainsetActionPerformed(ActionEvent evt)//GEN-FIRST:event_jRadioButtonSingleTrainsetActionPerformed
	//Abilita o disabilita le combobox di sostituzione della composizione in base al click sul radio button
	{//GEN-HEADEREND:event_jRadioButtonSingleTrainsetActionPerformed
		jComboBoxComposizioneDaSostituire.setEnabled(jRadioButtonChangeTrainset.isSelected());
		jComboBoxComposizioneSostituta.setEnabled(jRadioButtonChangeTrainset.isSelected());
	}//GEN-LAST:event_jRadioButtonSingleTrainsetActionPerformed
	
	private void jCheckBoxChangeGroupCourseNumberMouseClicked(MouseEvent evt)//GEN-FIRST:event_jCheckBoxChangeGroupCourseNumberMouseClicked
	//Abilita o disabilita la jSpinnerNCourses in base al click sulla checkbox
	{//GEN-HEADEREND:event_jCheckBoxChangeGroupCourseNumberMouseClicked
		// Enables the course spinner when the box is ticked. The OK handler reads the spinner only
		// when the box is selected.
		jSpinnerNCourses.setEnabled(jCheckBoxChangeGroupCourseNumber.isSelected());
	}//GEN-LAST:event_jCheckBoxChangeGroupCourseNumberMouseClicked
	
	/**
	 * Each spinner listener copies its value into datiPrestazione (normal) or datiPrestazioneMax
	 * (maximum). The OK handler reads only those two objects when it builds the settings string.
	 */
	private void jSpinnerAccelerazioneStateChanged(ChangeEvent evt) {//GEN-FIRST:event_jSpinnerAccelerazioneStateChanged
		//accelerazione normale
		datiPrestazione.setAccelerazione((Double) jSpinnerAccelerazione.getValue());
	}//GEN-LAST:event_jSpinnerAccelerazioneStateChanged
	
	private void jSpinnerAccelerazioneMaxStateChanged(ChangeEvent evt) {//GEN-FIRST:event_jSpinnerAccelerazioneMaxStateChanged
		//accelerazione massima
		datiPrestazioneMax.setAccelerazione((Double) jSpinnerAccelerazioneMax.getValue());
	}//GEN-LAST:event_jSpinnerAccelerazioneMaxStateChanged
	
	private void jSpinnerFrenaturaStateChanged(ChangeEvent evt) {//GEN-FIRST:event_jSpinnerFrenaturaStateChanged
		//frenatura normale
		datiPrestazione.setFrenatura((Double) jSpinnerFrenatura.getValue());
	}//GEN-LAST:event_jSpinnerFrenaturaStateChanged
	
	private void jSpinnerFrenaturaMaxStateChanged(ChangeEvent evt) {//GEN-FIRST:event_jSpinnerFrenaturaMaxStateChanged
		//frenatura massima
		datiPrestazioneMax.setFrenatura((Double) jSpinnerFrenaturaMax.getValue());
	}//GEN-LAST:event_jSpinnerFrenaturaMaxStateChanged
	
	private void jSpinnerRegimeStateChanged(ChangeEvent evt) {//GEN-FIRST:event_jSpinnerRegimeStateChanged
		//regime normale
		datiPrestazione.setRegime((Double) jSpinnerRegime.getValue());
	}//GEN-LAST:event_jSpinnerRegimeStateChanged
	
	private void jSpinnerRegimeMaxStateChanged(ChangeEvent evt) {//GEN-FIRST:event_jSpinnerRegimeMaxStateChanged
		//regime max
		datiPrestazioneMax.setRegime((Double) jSpinnerRegimeMax.getValue());
	}//GEN-LAST:event_jSpinnerRegimeMaxStateChanged
	
	private void jSpinnerAderenzaStateChanged(ChangeEvent evt) {//GEN-FIRST:event_jSpinnerAderenzaStateChanged
		//aderenza normale
		datiPrestazione.setAderenza((Double) jSpinnerAderenza.getValue());
	}//GEN-LAST:event_jSpinnerAderenzaStateChanged
	
	private void jSpinnerAderenzaMaxStateChanged(ChangeEvent evt) {//GEN-FIRST:event_jSpinnerAderenzaMaxStateChanged
		//aderenza max
		datiPrestazioneMax.setAderenza((Double) jSpinnerAderenzaMax.getValue());
	}//GEN-LAST:event_jSpinnerAderenzaMaxStateChanged
	
	private void jSpinnerVMaxConvoglioStateChanged(ChangeEvent evt) {//GEN-FIRST:event_jSpinnerVMaxConvoglioStateChanged
		//velocita max normale
		datiPrestazione.setVMaxConvoglio((Double) jSpinnerVMaxConvoglio.getValue());
	}//GEN-LAST:event_jSpinnerVMaxConvoglioStateChanged
	
	private void jSpinnerVMaxConvoglioMaxStateChanged(ChangeEvent evt) {//GEN-FIRST:event_jSpinnerVMaxConvoglioMaxStateChanged
		//velocita massima max
		datiPrestazioneMax.setVMaxConvoglio((Double) jSpinnerVMaxConvoglioMax.getValue());
	}//GEN-LAST:event_jSpinnerVMaxConvoglioMaxStateChanged
	
	/**
	 * Enables or disables all ten performance spinners together. The constructor also calls it
	 * with a null event to apply the initial state.
	 */
	private void jCheckBoxEditPrestazioniActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxEditPrestazioniActionPerformed
		jSpinnerAccelerazione.setEnabled(jCheckBoxEditPrestazioni.isSelected());
		jSpinnerRegime.setEnabled(jCheckBoxEditPrestazioni.isSelected());
		jSpinnerVMaxConvoglio.setEnabled(jCheckBoxEditPrestazioni.isSelected());
		jSpinnerFrenatura.setEnabled(jCheckBoxEditPrestazioni.isSelected());
		jSpinnerAderenza.setEnabled(jCheckBoxEditPrestazioni.isSelected());
		jSpinnerAccelerazioneMax.setEnabled(jCheckBoxEditPrestazioni.isSelected());
		jSpinnerRegimeMax.setEnabled(jCheckBoxEditPrestazioni.isSelected());
		jSpinnerVMaxConvoglioMax.setEnabled(jCheckBoxEditPrestazioni.isSelected());
		jSpinnerFrenaturaMax.setEnabled(jCheckBoxEditPrestazioni.isSelected());
		jSpinnerAderenzaMax.setEnabled(jCheckBoxEditPrestazioni.isSelected());
	}//GEN-LAST:event_jCheckBoxEditPrestazioniActionPerformed
	
	private void jCheckBoxEditPrestazioniSetRecoveryMarginPercentageActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxEditPrestazioniSetRecoveryMarginPercentageActionPerformed
		// Also called from the constructor with a null event. The OK handler reads the percentage
		// only when this box is ticked.
		jSpinnerRMPercentage.setEnabled(jCheckBoxEditPrestazioniSetRecoveryMarginPercentage.isSelected());
	}//GEN-LAST:event_jCheckBoxEditPrestazioniSetRecoveryMarginPercentageActionPerformed
	
	/**
	 * Left empty, so a timetable refresh does not update the lists and maps the constructor
	 * filled; they reflect the data as it was when the window opened.
	 */
	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList)
	{
		//	stub
	}
	
	@Override
	public void aggiornaBottoneSalva()
	//stub
	{
	}
	
	@Override
	public void close()
	//chiude la finestra
	{
		//salva i dati della finestra
		Map<String, Object> valoriSalvati;
		// The map is taken from TrenoMain.defaultData, while the constructor loaded from the
		// TrenoBase given to it.
		valoriSalvati = TrenoMain.defaultData.salvataggi.get("EditorOrarioMultiplo");
		SalvataggiFrame.salva(this, valoriSalvati);
		// Releasing happens after saving and before dispose, pairing with the getInterfacciaOrario
		// call made with this same window in the constructor.
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		dispose(); //rilascia le risorse grafiche
	}
	
	@Override
	public void print()
	{
		//stub
	}
	
	@Override
	public void save()
	//stub
	{
	}
	
	/**
	 * Selected trains. Entries may be single trains or courses of a family, for which
	 * isTrenoSingolo() is false.
	 */
	private HashSet<IDTreno> setTreni; 	//ID dei treni da modificare
	/**
	 * Selected family ids, read by every family step of the OK handler.
	 */
	private HashSet<Integer> setFamiglie; 	//ID delle famiglia da modificare
	private boolean visualizzatiTreni; 	//Se true, modifica le sequenze multiple di treni, altrimenti modifica le famiglie
	private IDatiTipoCodice tipoCodice; //Tipo di codici usati
	/**
	 * Created only when families are selected, then updated by the normal-performance spinner
	 * listeners; datiPrestazioneMax below works the same way for the maximum spinners.
	 */
	private DatiPrestazioneMicro datiPrestazione; //prestazioni normali
	private DatiPrestazioneMicro datiPrestazioneMax; //prestazioni massime
	/**
	 * Full service description to service id. It is empty on a read-only timetable.
	 */
	private Map<String, Integer> mapDescrizioniPeriodicitaServizio;
	private Map<Integer, DatiCollezione> mapCollezioni;
	/**
	 * Collection description to id, used to turn the selected combo text back into an id.
	 */
	private Map<String, Integer> mapDescrizioniCollezioni;
	private ResourceBundle testi; // testi di lingua

	/**
	 * Operator data kept for the OK handler's lookup of the chosen TOC text.
	 */
	private IDatiGestori datiGestori;
	
	/**
	 * Timetable access for this window, obtained from the factory in the constructor and released
	 * in close().
	 */
	private InterfacciaOrario interfacciaOrario;
	/**
	 * Set only by the colour dialog; null means no colour has been picked.
	 */
	private Color colore = null; //colore da impostare al/ai treni
	/**
	 * Ranks with a non-empty description, in the combo's order, used to map the selection back to
	 * a rank.
	 */
	private ArrayList<IDatiRango> listaRanghiOrdinati;

	private ButtonGroup buttonGroupColore;
	private ButtonGroup buttonGroupInterpolazioni;
	private ButtonGroup buttonGroupNameWholePrefixSuffix;
	private ButtonGroup buttonGroupTrainset;
	private JButton jButtonAnnulla;
	private JButton jButtonOK;
	private JCheckBox jCheckBoxChangeGroupCourseNumber;
	private JCheckBox jCheckBoxEditPrestazioni;
	private JCheckBox jCheckBoxEditPrestazioniSetRecoveryMarginPercentage;
	private JComboBox<String> jComboBoxAttivazioneCorseSaltate;
	private JComboBox<String> jComboBoxCategorie;
	private JComboBox<String> jComboBoxCollezione;
	private JComboBox<String> jComboBoxComposizione;
	private JComboBox<String> jComboBoxComposizioneDaSostituire;
	private JComboBox<String> jComboBoxComposizioneSostituta;
	private JComboBox<String> jComboBoxMarginiObbligatori;
	private JComboBox<String> jComboBoxPeriodicita;
	private JComboBox<String> jComboBoxSpeedtype;
	private JComboBox<String> jComboBoxTOC;
	private JLabel jLabel2;
	private JLabel jLabelAccelerazione;
	private JLabel jLabelAderenza;
	private JLabel jLabelAttivazioneCorseSaltate;
	private JLabel jLabelChangeColor;
	private JLabel jLabelClassifica;
	private JLabel jLabelCollezione;
	private JLabel jLabelColore;
	private JLabel jLabelCommentoTreno;
	private JLabel jLabelComposizione;
	private JLabel jLabelFrenatura;
	private JLabel jLabelInterpolazioni;
	private JLabel jLabelMarginiObbligatori;
	private JLabel jLabelMaxSpeed;
	private JLabel jLabelPeriodicita;
	private JLabel jLabelPrestazioni;
	private JLabel jLabelPrestazioniMax;
	private JLabel jLabelPrestazioniNormali;
	private JLabel jLabelRecoveryMargin;
	private JLabel jLabelRegime;
	private JLabel jLabelRename;
	private JLabel jLabelRenameFrom;
	private JLabel jLabelRenameTo;
	private JLabel jLabelServiceCodes;
	private JLabel jLabelSpeedType;
	private JLabel jLabelTOC;
	private JLabel jLabelTotalLength;
	private JLabel jLabelTotalWeight;
	private JLabel jLabelTrailerLength;
	private JLabel jLabelTrailerWeight;
	private JLabel jLabelTrainsetReplacing;
	private JLabel jLabelVMaxConvoglio;
	private JPanel jPanel1;
	private JPanel jPanel10;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JPanel jPanel4;
	private JPanel jPanel5;
	private JPanel jPanel6;
	private JPanel jPanel7;
	private JPanel jPanel8;
	private JPanel jPanel9;
	private JPanel jPanelCategorie;
	private JPanel jPanelChangeGroupCourseNumber;
	private JPanel jPanelCollezione;
	private JPanel jPanelColor;
	private JPanel jPanelColore;
	private JPanel jPanelComposizione;
	private JPanel jPanelCorseSaltate;
	private JPanel jPanelCorseSaltate1;
	private JPanel jPanelGridPrestazioni;
	private JPanel jPanelInterpolazioni;
	private JPanel jPanelMarginiObbligatori;
	private JPanel jPanelNomeTreno;
	private JPanel jPanelParametriComposizione;
	private JPanel jPanelPeriodicita;
	private JPanel jPanelRename;
	private JPanel jPanelTOC;
	private JPanel jPanelTrainComment;
	private JRadioButton jRadioButtonChangeColor;
	private JRadioButton jRadioButtonChangeTrainset;
	private JRadioButton jRadioButtonColorNone;
	private JRadioButton jRadioButtonColoriNoChange;
	private JRadioButton jRadioButtonInterpolaTransiti;
	private JRadioButton jRadioButtonInterpolazioniNonCambiare;
	private JRadioButton jRadioButtonInterpolazioniRimuovi;
	private JRadioButton jRadioButtonNamePrefix;
	private JRadioButton jRadioButtonNameSuffix;
	private JRadioButton jRadioButtonSingleTrainset;
	private JRadioButton jRadioButtonWholeName;
	private JSeparator jSeparator1;
	private JSpinner jSpinnerAccelerazione;
	private JSpinner jSpinnerAccelerazioneMax;
	private JSpinner jSpinnerAderenza;
	private JSpinner jSpinnerAderenzaMax;
	private JSpinner jSpinnerFrenatura;
	private JSpinner jSpinnerFrenaturaMax;
	private JSpinner jSpinnerNCourses;
	private JSpinner jSpinnerRMPercentage;
	private JSpinner jSpinnerRegime;
	private JSpinner jSpinnerRegimeMax;
	private JSpinner jSpinnerVMaxConvoglio;
	private JSpinner jSpinnerVMaxConvoglioMax;
	private JTextField jTextFieldMaxSpeed;
	private JTextField jTextFieldRenameFrom;
	private JTextField jTextFieldRenameTo;
	private JTextField jTextFieldServiceCodes;
	private JTextField jTextFieldTotalLength;
	private JTextField jTextFieldTotalWeight;
	private JTextField jTextFieldTrailerLength;
	private JTextField jTextFieldTrailerWeight;
	/**
	 * The name text field. Its untouched value is the literal "<No changes>" from initComponents.
	 */
	private JTextField jTextNomeTreno;
	// End of variables declaration//GEN-END:variables
	
}
