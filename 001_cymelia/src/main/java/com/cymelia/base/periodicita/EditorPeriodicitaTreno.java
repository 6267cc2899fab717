/*
 * Swing window for editing on which days of the scenario one train runs, with the train's route
 * split into sections that each start at a passage number (daPassaggio). Each section is edited
 * either as a per-day mask (occorrenze) or as a link to a named service (idServizio). The
 * constructor loads the sections and service names through an InterfacciaOrario taken from
 * InterfacciaOrarioFactory, and close releases it. In between, every edit touches only the
 * in-memory list periodicitaTreno, which jButtonOKActionPerformed alone writes back. The section
 * combo picks periodicitaVisualizzata, the two tabs switch it between mask mode and service mode,
 * and the month buttons move a month and year shared by both calendar tables.
 */
package com.cymelia.base.periodicita;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ArrowButton;
import com.cymelia.fondamentali.CalendarTable;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.helper.CalcolatorePeriodicita;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiScenario;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class EditorPeriodicitaTreno extends TrenoFrame
		implements AcceleratedWindow, TimetableRefreshable {
	private TrenoBase trenoBase;
	protected ResourceBundle testi;
	protected DatiScenario datiScenario;
	/**
	 * Timetable access obtained in the constructor with this window passed to
	 * InterfacciaOrarioFactory; close hands this window back to releaseInterfacciaOrario.
	 */
	private InterfacciaOrario interfacciaOrario;
	/**
	 * Localities by id, used to turn a route stop's idLocalita into the text shown in the combos.
	 */
	private Map<Integer, DatiLocalita> mapLocalita;
	private IDTreno idTrenoCorrente;
	/**
	 * Key into each locality's mappaDescrizioni that picks which description text the combos show.
	 */
	private int idTipoCodice;
	/**
	 * Index in periodicitaTreno of the section picked in jComboSezione;
	 * aggiornaComboNuovoIntervallo, aggiungiIntervallo and rimuoviIntervallo all read it, so it
	 * must be a valid index when they run.
	 */
	private int sezioneSelezionata = 0;
	/**
	 * Working list of the train's sections. Each element's daPassaggio is the 1-based route
	 * passage where it starts, as the get(dp.daPassaggio-1) in aggiornaComboSezione assumes.
	 * Changes stay here until OK passes the list to setPeriodicitaTreno.
	 */
	private LinkedList<DatiPeriodicitaTreno> periodicitaTreno;
	/**
	 * Section currently shown. In mask mode occorrenze holds one flag per scenario day and
	 * idServizio is null; in service mode idServizio names the service and occorrenze is null. The
	 * tab handler and the two aggiornaTabella methods switch between these modes.
	 */
	private DatiPeriodicitaTreno periodicitaVisualizzata;
	/**
	 * Service full name mapped to service id, as returned by getNomiCompletiServizi; it fills the
	 * service combo and turns the combo's selection into an idServizio.
	 */
	private Map<String, Integer> nomiServizi;
	/**
	 * Month names for the default locale, indexed by meseCorrente to build the month labels.
	 */
	private DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
	/**
	 * Shown month, 0 to 11 as in Calendar.MONTH. Together with annoCorrente it is shared by both
	 * tabs, so moving the month on one tab also moves it on the other.
	 */
	private int meseCorrente;
	private int annoCorrente;
	/**
	 * Raised while the code itself rebuilds or reselects combos, so jComboSezioneActionPerformed
	 * and jComboBoxServiziItemStateChanged skip the events fired by removeAllItems, addItem and
	 * setSelectedItem. Each method that raises it lowers it again on every normal return.
	 */
	private boolean refreshServizi = false;
	private JTable calendarTable;
	private JTable calendarTableServizio;
	private JButton jButtonAnnulla;
	private JButton jButtonEliminaIntervallo;
	private JButton jButtonMeseAvanti;
	private JButton jButtonMeseAvantiServizio;
	private JButton jButtonMeseIndietro;
	private JButton jButtonMeseIndietroServizio;
	private JButton jButtonNuovoIntervallo;
	private JButton jButtonOK;
	private JComboBox<String> jComboBoxServizi;
	private JComboBox<String> jComboBoxStazioneIntermedia;
	private JComboBox<String> jComboSezione;
	private JLabel jLabelIntervalloPassaggi;
	private JLabel jLabelMese;
	private JLabel jLabelMeseServizio;
	private JLabel jLabelServizio;
	private JPanel jPanelBitmask;
	private JPanel jPanelServizio;
	private JScrollPane jScrollPane1;
	private JScrollPane jScrollPane2;
	private JSeparator jSeparator2;
	private JTabbedPane jTabbedPane;

	/**
	 * Creates new form EditorPeriodicitaTreno
	 */
	public EditorPeriodicitaTreno() {
	}
	
	/**
	 * Creates a new instance of EditorPeriodicitaTreno
	 */
	public EditorPeriodicitaTreno(TrenoBase tb, ResourceBundle testi, IDTreno idTreno, int idTipoCodice) {
		this.trenoBase = tb;
		this.idTrenoCorrente = idTreno;
		this.idTipoCodice = idTipoCodice;

		// The text bundle must exist and carry the same VersioneProgramma as the running program;
		// otherwise the whole program exits.
		try{
			testi = ResourceBundle.getBundle("com.cymelia.base.periodicita.testi", TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)){
				System.exit(0);
			}
		}catch(MissingResourceException e){
			System.exit(0);
		}

		datiScenario = trenoBase.datiScenario;

		initComponents();
		// Multiple-interval selection lets calendarTableMouseClicked toggle several days with one
		// double or right click.
		calendarTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		// A read-only scenario disables OK here, and that also blocks calendarTableMouseClicked,
		// which checks both editabile and whether OK is enabled.
		if (!trenoBase.datiScenario.editabile) {
			jButtonOK.setEnabled(false);
		}

		jButtonOK.setText(testi.getString("Generic.OK"));
		jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
		setTitle(testi.getString("EditorPeriodicita.titolo"));

		jLabelIntervalloPassaggi.setText(testi.getString("EditorPeriodicita.intervalloPassaggi"));
		jButtonNuovoIntervallo.setText(testi.getString("EditorPeriodicita.nuovoIntervallo"));
		jButtonEliminaIntervallo.setText(testi.getString("EditorPeriodicita.eliminaIntervallo"));

		jLabelServizio.setText(testi.getString("EditorPeriodicita.nomeServizio"));

		jTabbedPane.setTitleAt(0, testi.getString("EditorPeriodicita.bitmask"));
		jTabbedPane.setTitleAt(1, testi.getString("EditorPeriodicita.daServizio"));

		{
			// The calendar opens on the month of the scenario start date, unless the loop at the
			// end of the constructor moves it to the first running day.
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(datiScenario.dataInizio);
			meseCorrente = calendar.get(Calendar.MONTH);
			annoCorrente = calendar.get(Calendar.YEAR);
		}

		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		
		mapLocalita = interfacciaOrario.getInfrastruttura().mapLocalita();
		// Stored sections for this train, edited in place until OK.
		periodicitaTreno = interfacciaOrario.getTreni().getPeriodicitaTreno(idTreno);

		// A train with no stored sections gets one section starting at passage 1, with one false
		// entry per scenario day. This means periodicitaVisualizzata and the combos always have a
		// first element.
		if (periodicitaTreno.size() == 0) {
			DatiPeriodicitaTreno dpt = new DatiPeriodicitaTreno(idTrenoCorrente, 1, new boolean[trenoBase.datiScenario.durata]);
			periodicitaTreno.add(dpt);
		}

		periodicitaVisualizzata = periodicitaTreno.getFirst();

		// Window settings live under the EditorPeriodicita key of the shared defaults. The entry
		// is created on first use so that close can write into it.
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("EditorPeriodicita");
		if(valoriSalvati == null){
			valoriSalvati = new HashMap<String, Object>();
			TrenoMain.defaultData.salvataggi.put("EditorPeriodicita", valoriSalvati);
		}

		SalvataggiFrame.carica(this, valoriSalvati);

		// Order matters: aggiornaComboServizi fills nomiServizi, which the tab logic below and
		// aggiornaTabellaServizio read. aggiornaComboNuovoIntervallo reads sezioneSelezionata,
		// which is still 0 here.
		aggiornaComboSezione();
		aggiornaComboServizi();
		aggiornaComboNuovoIntervallo();

		// The starting tab follows the shown section's mode; selecting tab 1 can fire
		// jTabbedPaneStateChanged before aggiornaTabellaServizio runs.
		if(periodicitaVisualizzata.idServizio == null) {			
			jTabbedPane.setSelectedIndex(0);
			aggiornaTabellaBitmask();
		}
		else {
			jTabbedPane.setSelectedIndex(1);
			aggiornaTabellaServizio();
		}
		
		// Read-only scenarios also hide OK and the buttons that add and remove sections.
		if(!tb.datiScenario.editabile) {
			jButtonOK.setVisible(false);
			jButtonNuovoIntervallo.setVisible(false);
			jButtonEliminaIntervallo.setVisible(false);
		}
		
		// With no services there is nothing to link to, so the service tab is disabled.
		// aggiornaTabellaServizio takes the first service when the section has none, and the tab
		// handler does the same when the service combo is empty, so both need at least one
		// service.
		if(nomiServizi.isEmpty() == true) {
			jTabbedPane.setEnabledAt(1, false);
		}
		
		if(periodicitaVisualizzata.idServizio == null) {
			aggiornaTabellaBitmask();
		}
		
		// posiziono il calendario sul primo giorno disponibile
		for (int i=0; periodicitaVisualizzata.occorrenze != null && i<periodicitaVisualizzata.occorrenze.length; i++) {
			// Finds the first day the section runs. occorrenze is null in service mode, and the
			// loop condition then skips the search entirely.
			if (periodicitaVisualizzata.occorrenze[i] == true) {
				setGiornoCalendario(i);
				break;
			}
		}
	}
	
	/**
	 * Dato il numero della giornata, posiziona il calendario sul mese di quella giornata
	 * @param giorno Numero della giornata: 0 prima giornata del periodo, 1 secondo  giorno, e cosi via
	 */
	private void setGiornoCalendario(int giorno) {
		// The day offset is added to the start date with Calendar.DATE, so month and year roll
		// over as needed. For example, a start in late December plus 15 days lands in January of
		// the next year, which changes both meseCorrente and annoCorrente.
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(datiScenario.dataInizio);
		calendar.add(Calendar.DATE, giorno);
		meseCorrente = calendar.get(Calendar.MONTH);
		annoCorrente = calendar.get(Calendar.YEAR);

		aggiornaTabellaBitmask();
	}
	
	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents() {

		jButtonOK = new JButton();
		jButtonAnnulla = new JButton();
		jComboSezione = new JComboBox<String>();
		jLabelIntervalloPassaggi = new JLabel();
		jButtonNuovoIntervallo = new JButton();
		jButtonEliminaIntervallo = new JButton();
		jSeparator2 = new JSeparator();
		jComboBoxStazioneIntermedia = new JComboBox<String>();
		jTabbedPane = new JTabbedPane();
		jPanelBitmask = new JPanel();
		jButtonMeseIndietro = new ArrowButton(SwingConstants.WEST, 1, 5);
		jLabelMese = new JLabel();
		jButtonMeseAvanti = new ArrowButton(SwingConstants.EAST, 1, 5);
		jScrollPane1 = new JScrollPane();
		// Both calendar tables get the scenario start date. leggiGiornataCella then reports day
		// offsets, which calendarTableMouseClicked compares against the mask length.
		calendarTable = new CalendarTable(datiScenario.dataInizio);
		jPanelServizio = new JPanel();
		jLabelServizio = new JLabel();
		jComboBoxServizi = new JComboBox<String>();
		jButtonMeseIndietroServizio = new ArrowButton(SwingConstants.WEST, 1, 5);
		jLabelMeseServizio = new JLabel();
		jButtonMeseAvantiServizio = new ArrowButton(SwingConstants.EAST, 1, 5);
		jScrollPane2 = new JScrollPane();
		calendarTableServizio = new CalendarTable(datiScenario.dataInizio);

		// Closing the window goes through formWindowClosing to close, which saves the window
		// settings and releases the timetable interface.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		jButtonOK.setText("jButton1");
		jButtonOK.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jButtonOKActionPerformed(evt);
			}
		});

		jButtonAnnulla.setText("jButton1");
		jButtonAnnulla.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jButtonAnnullaActionPerformed(evt);
			}
		});

		jComboSezione.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jComboSezioneActionPerformed(evt);
			}
		});

		jLabelIntervalloPassaggi.setText("jLabel1");

		jButtonNuovoIntervallo.setText("jButton1");
		jButtonNuovoIntervallo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jButtonNuovoIntervalloActionPerformed(evt);
			}
		});

		jButtonEliminaIntervallo.setText("jButton1");
		jButtonEliminaIntervallo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jButtonEliminaIntervalloActionPerformed(evt);
			}
		});

		// Changing tabs does more than navigate: jTabbedPaneStateChanged converts the shown
		// section between mask mode and service mode.
		jTabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent evt) {
				jTabbedPaneStateChanged(evt);
			}
		});

		jButtonMeseIndietro.setText(" ");
		jButtonMeseIndietro.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jButtonMeseIndietroActionPerformed(evt);
			}
		});

		jLabelMese.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelMese.setText("jLabel1");

		jButtonMeseAvanti.setText(" ");
		jButtonMeseAvanti.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jButtonMeseAvantiActionPerformed(evt);
			}
		});

		// Clicks are filtered in calendarTableMouseClicked, where only double or right clicks
		// toggle days.
		calendarTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				calendarTableMouseClicked(evt);
			}
		});
		jScrollPane1.setViewportView(calendarTable);

		GroupLayout jPanelBitmaskLayout = new GroupLayout(jPanelBitmask);
		jPanelBitmask.setLayout(jPanelBitmaskLayout);
		jPanelBitmaskLayout.setHorizontalGroup(
				jPanelBitmaskLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 556, Short.MAX_VALUE)
				.addGroup(jPanelBitmaskLayout.createSequentialGroup()
						.addComponent(jButtonMeseIndietro, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jLabelMese, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jButtonMeseAvanti, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE))
		);
		jPanelBitmaskLayout.setVerticalGroup(
				jPanelBitmaskLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanelBitmaskLayout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanelBitmaskLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jButtonMeseIndietro)
								.addComponent(jLabelMese)
								.addComponent(jButtonMeseAvanti))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 274, Short.MAX_VALUE))
		);

		jTabbedPane.addTab("tab1", jPanelBitmask);

		jLabelServizio.setText("jLabel1");

		// Placeholder entries; aggiornaComboServizi clears them in the constructor.
		jComboBoxServizi.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		jComboBoxServizi.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent evt) {
				jComboBoxServiziItemStateChanged(evt);
			}
		});

		jButtonMeseIndietroServizio.setText(" ");
		jButtonMeseIndietroServizio.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jButtonMeseIndietroServizioActionPerformed(evt);
			}
		});

		jLabelMeseServizio.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelMeseServizio.setText("jLabel1");

		jButtonMeseAvantiServizio.setText(" ");
		jButtonMeseAvantiServizio.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jButtonMeseAvantiServizioActionPerformed(evt);
			}
		});

		// The service table gets no mouse listener, so its calendar is display only.
		jScrollPane2.setViewportView(calendarTableServizio);

		GroupLayout jPanelServizioLayout = new GroupLayout(jPanelServizio);
		jPanelServizio.setLayout(jPanelServizioLayout);
		jPanelServizioLayout.setHorizontalGroup(
				jPanelServizioLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanelServizioLayout.createSequentialGroup()
						.addComponent(jLabelServizio)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jComboBoxServizi, 0, 509, Short.MAX_VALUE))
				.addGroup(jPanelServizioLayout.createSequentialGroup()
						.addComponent(jButtonMeseIndietroServizio, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jLabelMeseServizio, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jButtonMeseAvantiServizio, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE))
				.addComponent(jScrollPane2, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 556, Short.MAX_VALUE)
		);
		jPanelServizioLayout.setVerticalGroup(
				jPanelServizioLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanelServizioLayout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanelServizioLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jLabelServizio)
								.addComponent(jComboBoxServizi, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanelServizioLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
								.addGroup(jPanelServizioLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
										.addComponent(jButtonMeseAvantiServizio)
										.addComponent(jLabelMeseServizio))
								.addComponent(jButtonMeseIndietroServizio))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 242, Short.MAX_VALUE))
		);

		jTabbedPane.addTab("tab2", jPanelServizio);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup()
										.addComponent(jButtonOK)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(jButtonAnnulla))
								.addGroup(layout.createSequentialGroup()
										.addComponent(jLabelIntervalloPassaggi)
										.addGap(0, 0, Short.MAX_VALUE))
								.addComponent(jComboSezione, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
										.addComponent(jButtonNuovoIntervallo)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jComboBoxStazioneIntermedia, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(jButtonEliminaIntervallo))
								.addComponent(jSeparator2, GroupLayout.Alignment.TRAILING)
								.addComponent(jTabbedPane))
						.addContainerGap())
		);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jLabelIntervalloPassaggi)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jComboSezione, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jButtonNuovoIntervallo)
								.addComponent(jButtonEliminaIntervallo)
								.addComponent(jComboBoxStazioneIntermedia, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jTabbedPane)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jButtonOK)
								.addComponent(jButtonAnnulla))
						.addContainerGap())
		);

		pack();
	}// </editor-fold>

	private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
		close();
	}//GEN-LAST:event_formWindowClosing

	/**
	 * Nothing is stored for a read-only scenario.
	 */
	private void jButtonOKActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
		if(!trenoBase.datiScenario.editabile) return;

		try {
			// The whole section list is written at once. On PermessiException the message is shown
			// and the window stays open with the edits intact.
			interfacciaOrario.getTreni().setPeriodicitaTreno(idTrenoCorrente, periodicitaTreno);
			close();
		} catch (PermessiException ex) {
			TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
		}
	}//GEN-LAST:event_jButtonOKActionPerformed

	private void jButtonAnnullaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaActionPerformed
		close();
	}//GEN-LAST:event_jButtonAnnullaActionPerformed

	private void jButtonMeseAvantiActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonMeseAvantiActionPerformed
		meseCorrente += 1;

		// December (11) wraps to January (0) and the year goes up by one.
		if (meseCorrente > 11) {
			meseCorrente = 0;
			annoCorrente += 1;
		}

		aggiornaTabellaBitmask();
	}//GEN-LAST:event_jButtonMeseAvantiActionPerformed

	private void jButtonMeseIndietroActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonMeseIndietroActionPerformed
		meseCorrente -= 1;

		// January (0) wraps to December (11) of the previous year.
		if (meseCorrente < 0) {
			meseCorrente = 11;
			annoCorrente -= 1;
		}

		aggiornaTabellaBitmask();
	}//GEN-LAST:event_jButtonMeseIndietroActionPerformed

	private void calendarTableMouseClicked(MouseEvent evt) {//GEN-FIRST:event_calendarTableMouseClicked
		// Toggling days needs both an editable scenario and an enabled OK button.
		if(!trenoBase.datiScenario.editabile) return;

		if (!jButtonOK.isEnabled()) return;

		// Only a double click or a right-button click edits, so a single left click just changes
		// the selection.
		if(evt.getClickCount() >= 2 || evt.getButton() == MouseEvent.BUTTON3) {
			// The loops scan the bounding box from the first selected row and column to the
			// highest ones and test isCellSelected. Each selected cell is therefore toggled once,
			// even when the selection is not contiguous.
			int rowIndexStart = calendarTable.getSelectedRow();
			int rowIndexEnd = calendarTable.getSelectionModel().getMaxSelectionIndex();
			int colIndexStart = calendarTable.getSelectedColumn();
			int colIndexEnd = calendarTable.getColumnModel().getSelectionModel().getMaxSelectionIndex();

			for (int row = rowIndexStart; row <= rowIndexEnd; row++) {
				for (int col = colIndexStart; col <= colIndexEnd; col++) {
					if (calendarTable.isCellSelected(row, col)) {
						int giornata = ((CalendarTable)calendarTable).leggiGiornataCella(row, col);
						
						if (periodicitaVisualizzata != null) {
							boolean[] occorrenze = periodicitaVisualizzata.occorrenze;

							// Any giornata outside 0 to occorrenze.length-1 is ignored. Each
							// in-range day is flipped, so a selection that mixes running and idle
							// days inverts every one of them.
							if((giornata>=0) && (giornata<occorrenze.length)) {
								occorrenze[giornata] = !occorrenze[giornata];
							}

							calendarTable.updateUI();
						}
					}
				}
			}
		}
	}//GEN-LAST:event_calendarTableMouseClicked

	private void jComboSezioneActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboSezioneActionPerformed
		// Ignores the events fired while aggiornaComboSezione rebuilds this combo.
		if (refreshServizi) return;

		sezioneSelezionata = jComboSezione.getSelectedIndex();
		
		// -1 means the combo is empty or has no selection.
		if (sezioneSelezionata < 0) return;
		
		periodicitaVisualizzata = periodicitaTreno.get(sezioneSelezionata);

		// The table for the section's mode is filled before its tab is selected. When the section
		// holds only one of idServizio and occorrenze, jTabbedPaneStateChanged then finds nothing
		// to convert.
		if (periodicitaVisualizzata.idServizio != null) {
			aggiornaTabellaServizio();
			jTabbedPane.setSelectedIndex(1);
		}
		else {
			aggiornaTabellaBitmask();
			jTabbedPane.setSelectedIndex(0);
		}

		// The choice of intermediate stops depends on where the newly shown section starts.
		aggiornaComboNuovoIntervallo();
	}//GEN-LAST:event_jComboSezioneActionPerformed

	private void jButtonEliminaIntervalloActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonEliminaIntervalloActionPerformed
		sezioneSelezionata = jComboSezione.getSelectedIndex();
		if (sezioneSelezionata < 0) return;
		// The last remaining section cannot be deleted, because rimuoviIntervallo relies on at
		// least one being left.
		if (periodicitaTreno.size() < 2) return;
		rimuoviIntervallo();
		aggiornaComboSezione();
		// Rebuilding the combo fires its events under refreshServizi, so the handler is called by
		// hand to show whatever section the rebuilt combo now selects.
		jComboSezioneActionPerformed(evt);
	}//GEN-LAST:event_jButtonEliminaIntervalloActionPerformed

	private void jButtonNuovoIntervalloActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonNuovoIntervalloActionPerformed
		sezioneSelezionata = jComboSezione.getSelectedIndex();
		if (sezioneSelezionata < 0) return;
		DatiPeriodicitaTreno dpt = periodicitaTreno.get(sezioneSelezionata);
		// When passages are numbered 1, 2, 3 in route order, as aggiornaComboSezione assumes,
		// combo index i maps to passage daPassaggio+1+i. A section from passage 3 with the second
		// entry (index 1) picked splits at 1+3+1 = 5. With nothing picked the index is -1, giving
		// daPassaggio itself, which aggiungiIntervallo rejects as a duplicate start.
		int passaggio = jComboBoxStazioneIntermedia.getSelectedIndex() + dpt.daPassaggio + 1;
		aggiungiIntervallo(passaggio);
		// Only the section combo is rebuilt; periodicitaVisualizzata stays on the section that was
		// split.
		aggiornaComboSezione();
	}//GEN-LAST:event_jButtonNuovoIntervalloActionPerformed

	private void jButtonMeseIndietroServizioActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonMeseIndietroServizioActionPerformed
		meseCorrente -= 1;
		// Same wrap as the mask tab's buttons, but the service table is refreshed instead. The
		// month is shared, so the mask tab's label moves too.
		if (meseCorrente < 0) {
			meseCorrente = 11;
			annoCorrente -= 1;
		}
		aggiornaTabellaServizio();
	}//GEN-LAST:event_jButtonMeseIndietroServizioActionPerformed

	private void jButtonMeseAvantiServizioActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonMeseAvantiServizioActionPerformed
		meseCorrente += 1;
		if (meseCorrente > 11) {
			meseCorrente = 0;
			annoCorrente += 1;
		}

		aggiornaTabellaServizio();
	}//GEN-LAST:event_jButtonMeseAvantiServizioActionPerformed

	private void jComboBoxServiziItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jComboBoxServiziItemStateChanged
		// aggiornaTabellaServizio calls setSelectedItem on this combo under refreshServizi, so
		// this guard stops it from re-entering here.
		if (refreshServizi) return;
		Object o = jComboBoxServizi.getSelectedItem();
		if (o == null) return;

		String selected = o.toString();
		// Picking a service relinks the shown section to that service.
		periodicitaVisualizzata.idServizio = nomiServizi.get(selected);
		aggiornaTabellaServizio();
	}//GEN-LAST:event_jComboBoxServiziItemStateChanged

	private void jTabbedPaneStateChanged(ChangeEvent evt) {//GEN-FIRST:event_jTabbedPaneStateChanged
		if(periodicitaVisualizzata==null)return;
		
		//If bitmap tab selected
		if(jTabbedPane.getSelectedIndex() == 0) {
			// Switching to the mask tab turns a linked service into an editable copy. The
			// service's days over the whole scenario period, computed with the national holidays,
			// become occorrenze, and the link is dropped.
			if(periodicitaVisualizzata.idServizio != null || periodicitaVisualizzata.occorrenze == null) {
				IDatiPeriodicitaServizio dps = interfacciaOrario.getPeriodicita().getPeriodicitaServizio(periodicitaVisualizzata.idServizio);
				
				periodicitaVisualizzata.occorrenze = CalcolatorePeriodicita.calcolaBitmaskDaServizioInteroPeriodo( dps, trenoBase.datiScenario, interfacciaOrario.getPeriodicita().getFestivitaNazionali());
				periodicitaVisualizzata.idServizio = null;

				aggiornaTabellaBitmask();
			}
		}
		//If service tab selected
		else {
			// Switching to the service tab discards the mask, including any per-day edits. The
			// section is then linked to the service chosen in the combo, or to the first value of
			// nomiServizi when the combo has no selection.
			if(periodicitaVisualizzata.occorrenze != null || periodicitaVisualizzata.idServizio == null) {
				periodicitaVisualizzata.occorrenze = null;
				
				Object o = jComboBoxServizi.getSelectedItem();
				if( o != null ) {
					String s = o.toString();
					periodicitaVisualizzata.idServizio = nomiServizi.get(s);
				}
				else {
					periodicitaVisualizzata.idServizio = nomiServizi.values().iterator().next();
				}
				
				aggiornaTabellaServizio();
			}
		}
	}//GEN-LAST:event_jTabbedPaneStateChanged

	/**
	 * Lists, in route order, the stops strictly after the selected section's start whose passage
	 * number is below the route length. With passages numbered from 1, the final stop is never
	 * offered. jButtonNuovoIntervalloActionPerformed turns the chosen index back into a passage
	 * number.
	 */
	private void aggiornaComboNuovoIntervallo() {
		jComboBoxStazioneIntermedia.removeAllItems();
		DatiPeriodicitaTreno dpt = periodicitaTreno.get(sezioneSelezionata);
		LinkedList<DatiPercorsoLocalita> percorsoTreno = interfacciaOrario.getTreni().getPercorso(idTrenoCorrente);
		for (DatiPercorsoLocalita dpl : percorsoTreno) {
			if ((dpl.passaggio > dpt.daPassaggio) && (dpl.passaggio < percorsoTreno.size())) {
				String loc = mapLocalita.get(dpl.idLocalita).mappaDescrizioni.get(idTipoCodice);
				jComboBoxStazioneIntermedia.addItem(loc);
			}
		}
	}

	/**
	 * A section in service mode is first converted to a mask computed from its service, as the tab
	 * handler does, so the table always has occorrenze to show.
	 */
	private void aggiornaTabellaBitmask() {
		if(periodicitaVisualizzata.occorrenze == null) {
			IDatiPeriodicitaServizio dps = interfacciaOrario.getPeriodicita().getPeriodicitaServizio(periodicitaVisualizzata.idServizio);
			
			periodicitaVisualizzata.occorrenze = CalcolatorePeriodicita.calcolaBitmaskDaServizioInteroPeriodo( dps, trenoBase.datiScenario, interfacciaOrario.getPeriodicita().getFestivitaNazionali());
			periodicitaVisualizzata.idServizio = null;
		}

		// Both month labels are set because the month is shared between the tabs.
		String stringaMese = dateFormatSymbols.getMonths()[meseCorrente] + " " + annoCorrente;

		jLabelMese.setText(stringaMese);
		jLabelMeseServizio.setText(stringaMese);

		((CalendarTable) calendarTable).setDate(meseCorrente, annoCorrente);
		((CalendarTable) calendarTable).setOccorrenze(periodicitaVisualizzata.occorrenze);
		
		calendarTable.updateUI();
	}

	private void aggiornaTabellaServizio() {
		// Falls back to the first service when the section has none, clearing its mask. This needs
		// nomiServizi to be non-empty, since iterator().next() on an empty collection throws
		// NoSuchElementException.
		if(periodicitaVisualizzata.idServizio == null) {
			periodicitaVisualizzata.occorrenze = null;
			periodicitaVisualizzata.idServizio = nomiServizi.values().iterator().next();
		}

		// The flag is held through the setSelectedItem below so jComboBoxServiziItemStateChanged
		// does not run again.
		refreshServizi = true;

		String stringaMese = dateFormatSymbols.getMonths()[meseCorrente] + " " + annoCorrente;

		jLabelMese.setText(stringaMese);
		jLabelMeseServizio.setText(stringaMese);

		((CalendarTable)calendarTableServizio).setDate(meseCorrente, annoCorrente);
		IDatiPeriodicitaServizio dps = interfacciaOrario.getPeriodicita().getPeriodicitaServizio(periodicitaVisualizzata.idServizio);

		jComboBoxServizi.setSelectedItem(dps.getNomeCompleto());
		CalendarTable tabellaServizio = ((CalendarTable)calendarTableServizio);
		// The service's days are computed for display only; the section itself keeps just
		// idServizio.
		boolean[] occorrenze = CalcolatorePeriodicita.calcolaBitmaskDaServizioInteroPeriodo( dps, trenoBase.datiScenario, interfacciaOrario.getPeriodicita().getFestivitaNazionali());
		tabellaServizio.setOccorrenze(occorrenze);
		
		calendarTableServizio.updateUI();

		refreshServizi = false;
	}

	/**
	 * Rebuilds the section combo with one entry per section, named after its starting stop. For
	 * example, daPassaggio 1 reads percorsoTreno index 0, the route's first stop.
	 */
	private void aggiornaComboSezione() {
		refreshServizi = true;

		// Keeps at least one section in the list, as the constructor does.
		if (periodicitaTreno.size() == 0) {
			DatiPeriodicitaTreno dpt = new DatiPeriodicitaTreno(idTrenoCorrente, 1, new boolean[datiScenario.durata]);
			periodicitaTreno.add(dpt);
			periodicitaVisualizzata = dpt;
		}

		jComboSezione.removeAllItems();
		LinkedList<DatiPercorsoLocalita> percorsoTreno = interfacciaOrario.getTreni().getPercorso(idTrenoCorrente);

		// With an empty route no names can be looked up. The flag is lowered before this early
		// return; otherwise every combo listener would keep ignoring events.
		if (percorsoTreno.isEmpty()) {
			refreshServizi = false;
			return;
		}

		for (DatiPeriodicitaTreno dp : periodicitaTreno) {
			int idLoc1 = percorsoTreno.get(dp.daPassaggio-1).idLocalita;
			String loc1 = mapLocalita.get(idLoc1).mappaDescrizioni.get(idTipoCodice);
			jComboSezione.addItem(loc1);
		}

		refreshServizi = false;
	}

	/**
	 * Refreshes nomiServizi and lists its names sorted without regard to case. When the timetable
	 * is not editable, only the name of the service the shown section already uses is offered, so
	 * nothing else can be picked. If no service is set in that case, the combo stays empty.
	 */
	private void aggiornaComboServizi() {
		refreshServizi = true;

		jComboBoxServizi.removeAllItems();
		
		nomiServizi = interfacciaOrario.getPeriodicita().getNomiCompletiServizi();
		
		LinkedList<String> temp = new LinkedList<String>(nomiServizi.keySet());
		Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
		
		for(String s: temp) {
			if(interfacciaOrario.isEditabile() || (periodicitaVisualizzata.idServizio!=null && interfacciaOrario.getPeriodicita().getPeriodicitaServizio(periodicitaVisualizzata.idServizio).getNomeCompleto().equals(s))) {
				jComboBoxServizi.addItem(s);
			}
		}
		
		refreshServizi = false;
	}

	/**
	 * Splits the selected section at passaggio. The request is dropped if any section already
	 * starts there or if passaggio does not lie after the selected section's start. The new
	 * section is built from the selected one with DatiPeriodicitaTreno's copy constructor, gets
	 * the new start, and is inserted right after it. For example, sections 1 and 7 with the first
	 * selected and passage 4 give 1, 4, 7.
	 */
	private void aggiungiIntervallo(int passaggio) {
		for (DatiPeriodicitaTreno dpt : periodicitaTreno) {
			if (dpt.daPassaggio == passaggio) return;
		}

		DatiPeriodicitaTreno dpt1 = periodicitaTreno.get(sezioneSelezionata);

		if (passaggio<=dpt1.daPassaggio) return;

		DatiPeriodicitaTreno dpt2 = new DatiPeriodicitaTreno(dpt1);
		dpt2.daPassaggio = passaggio;
		periodicitaTreno.add(sezioneSelezionata+1, dpt2);
	}

	/**
	 * Removes the selected section; the caller ensures there are at least two, since getFirst
	 * would fail on an empty list. If the removed section began at passage 1, the new first
	 * section is moved to start at 1 so the route's start stays covered. For example, deleting the
	 * first of 1, 4, 7 leaves 1, 7.
	 */
	private void rimuoviIntervallo() {
		DatiPeriodicitaTreno dptDaEliminare = periodicitaTreno.remove(sezioneSelezionata);
		if (dptDaEliminare.daPassaggio == 1) {
			DatiPeriodicitaTreno dpt = periodicitaTreno.getFirst();
			dpt.daPassaggio = 1;
		}
	}

	/**
	 * Called with the sets of changed services and trains. Service changes reload the service
	 * combo and leave the service tab enabled only if services remain. Changes to this train
	 * replace the working section list with the one now stored.
	 */
	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
		if (dataRefreshedList.serviziModificati != null) {
			aggiornaComboServizi();
			jTabbedPane.setEnabledAt(1, !nomiServizi.isEmpty());
		}
		if ((dataRefreshedList.treniModificati != null) && (dataRefreshedList.treniModificati.contains(idTrenoCorrente))) {
			this.periodicitaTreno = interfacciaOrario.getTreni().getPeriodicitaTreno(idTrenoCorrente);
			calendarTable.updateUI();
		}
	}

	@Override
	public void aggiornaBottoneSalva() {
	}

	/**
	 * OK after a successful save, Annulla and the window's close box all end here. Window settings
	 * are saved under the key the constructor prepared, the timetable interface is released for
	 * this window, and the frame is disposed.
	 */
	@Override
	public void close(){
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("EditorPeriodicita");
		SalvataggiFrame.salva(this, valoriSalvati);

		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		dispose();
	}

	/**
	 * Printing and saving do nothing here; sections are stored only through OK.
	 */
	@Override
	public void print() {
	}

	@Override
	public void save() {
	}
}
