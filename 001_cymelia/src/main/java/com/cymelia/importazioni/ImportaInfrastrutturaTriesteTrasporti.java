/*
 * Imports bus stops and the arcs between them from a comma-separated file into the timetable
 * infrastructure, in a Swing window where the user picks two code types, a locality type, an arc
 * type and a manager. Pressing the import button starts a background thread running importa, which
 * checks those choices, asks for a file and rebuilds name-to-id maps from the localities and arcs
 * already present. It then passes every line to processaRiga, which creates or completes one
 * locality per stop and converts its Gauss-Boaga coordinates to degrees. processaRiga also links
 * consecutive rows into arcs. The previous row's progressive number, id and code are carried in
 * fields between calls, so row order in the file decides which arcs exist. Choices are restored
 * from and saved to the shared salvataggi map under this window's module key.
 */
package com.cymelia.importazioni;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.main.TrenoMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * File in formato CSV NON zippato.
 * Coordinate Gauss-Boaga (zona 2) convertite in WGS84 tramite trasformazione di Molodensky da ED50.
 */
public class ImportaInfrastrutturaTriesteTrasporti extends com.cymelia.fondamentali.finestre.TrenoFrame implements com.cymelia.fondamentali.AcceleratedWindow, com.cymelia.motoreOrario.strutture.TimetableRefreshable {
	/**
	 * Key of this window's entry in the shared salvataggi map; caricaDati creates the entry if
	 * absent, and importa and salvaDati read it, so saved settings are found again only while this
	 * string stays the same.
	 */
	private final static String nomeModulo = "ImportaInfrastrutturaTT";

	private TrenoBase trenoBase;
	private ResourceBundle testi;
	private DBConnector con;
	/**
	 * Description in tipoCodice1 to locality id, rebuilt at each import from the existing
	 * infrastructure and extended by processaRiga, so a stop code seen again reuses its locality
	 * instead of adding a new one.
	 */
	private Map<String, Integer> mapNomiFermate;
	/**
	 * Arc description "from - to" in tipoCodice1 to arc id; a name already present here means no
	 * second arc is created for that pair.
	 */
	private Map<String, Integer> mapNomiArchi;
	/**
	 * Descriptions of localities that already carry a position, either existing ones with a
	 * latitude or ones filled from a valid row; an existing locality is completed only while its
	 * code is missing from this set.
	 */
	private HashSet<String> nomiFermateValidi;
	/**
	 * Models of the two code-type combos; tipoCodice1 names localities, arcs, types and managers,
	 * while tipoCodice2 only receives the stop's readable name.
	 */
	private TipoCodiceComboBoxModel tccbm1;
	private TipoCodiceComboBoxModel tccbm2;
	private com.cymelia.strutture.IDatiTipoCodice tipoCodice1;
	private com.cymelia.strutture.IDatiTipoCodice tipoCodice2;
	/**
	 * Carry-over from the previous row: an arc from idFermataPrecedente to the current stop is
	 * made only when the new progressive number is exactly this one plus one.
	 */
	private int progressivaPrecedente;
	private int idFermataPrecedente;
	private String nomeFermataPrecedente;
	private com.cymelia.motoreOrario.InterfacciaOrario interfacciaOrario;
	private com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori gestori;
	private Map<String,com.cymelia.strutture.IDatiTipoDiLocalita> mapNomiTipiDiLocalita;
	private Map<String, com.cymelia.strutture.IDatiTipoDiArco> mapNomiTipiDiArco;
	/**
	 * The three choices below start null and importa refuses to run while any of them is still
	 * null.
	 */
	private com.cymelia.strutture.IDatiTipoDiLocalita tipoLocalita = null;
	private Integer idGestore = null;
	private com.cymelia.strutture.IDatiTipoDiArco tipoArco = null;
	/**
	 * Non-null only while an import is running; a click on the import button is ignored until the
	 * thread's finally block clears it again.
	 */
	private Thread thread;
	
	
	/**
	 * Compilatore GUI
	 */
	public ImportaInfrastrutturaTriesteTrasporti() {
		// Builds just the form and icon, with no timetable interface, texts, connection or saved
		// settings loaded.
		initComponents();
		setIconImage(TrenoMain.trenoNaming.getWindowIcon());
	}

	
	/**
	 * Creates new form ImportaInfrastrutturaTriesteTrasporti
	 */
	public ImportaInfrastrutturaTriesteTrasporti(TrenoBase trenoBase) {
		this.trenoBase = trenoBase;
		// The interface borrowed here is given back on both exits, the locked-scenario return
		// below and close().
		interfacciaOrario = com.cymelia.motoreOrario.InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, this);
		
		try  {
			// The text bundle must match the program version; if it does not, or is missing, the
			// whole application exits.
			testi = ResourceBundle.getBundle("com.cymelia.importazioni.testi", TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) System.exit(0);
		}
		catch(MissingResourceException e) {
			System.exit(0);
		}

		// In a read-only scenario the user is warned, the interface is released and the
		// constructor returns before the form is built or any data is loaded.
		if (!trenoBase.datiScenario.editabile) {
			com.cymelia.fondamentali.finestre.TrenoOptionPane.showMessageDialog(trenoBase.trenoMain, testi.getString("Generic.importazioneInfrastrutturaSuBloccato"), "", JOptionPane.WARNING_MESSAGE);
			com.cymelia.motoreOrario.InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
			return;
		}
		
		// Both combo models must exist before initComponents, which installs them into the two
		// code-type combos.
		tccbm1 = new TipoCodiceComboBoxModel(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());
		tccbm2 = new TipoCodiceComboBoxModel(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());

		initComponents();

		jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
		
		con = new DBConnector(trenoBase.trenoMain.connection, trenoBase.datiScenario.idScenario);
		gestori = interfacciaOrario.getDatiComuni().getGestori();
		// Texts go first; caricaDati then restores the frame state and reselects the saved code
		// types, falling back to id 0 when none were saved.
		caricaTesti();
		caricaDati();
	}

	/**
	 * Form builder: placeholder texts here are replaced by caricaTesti, and every control forwards
	 * its events to the handler methods further down.
	 */
	@SuppressWarnings("unchecked")
        private void initComponents() {

                buttonGroup1 = new javax.swing.ButtonGroup();
                jButtonApri = new javax.swing.JButton();
                jLabelTipoCodice1 = new javax.swing.JLabel();
                jComboBoxTipiCodice1 = new javax.swing.JComboBox();
                jLabelTipoCodice2 = new javax.swing.JLabel();
                jComboBoxTipiCodice2 = new javax.swing.JComboBox();
                jButtonAnnulla = new javax.swing.JButton();
                jComboBoxTipoLocalita = new javax.swing.JComboBox<>();
                jComboBoxGestore = new javax.swing.JComboBox<>();
                jLabelTipoLocalita = new javax.swing.JLabel();
                jLabelGestore = new javax.swing.JLabel();
                jComboBoxTipoArco = new javax.swing.JComboBox<>();
                jLabelTipoArco = new javax.swing.JLabel();
                jCheckBoxDivisaPerLinea = new javax.swing.JCheckBox();

                // Disposal on close comes with a windowClosing listener, so closing always goes
                // through close(), which saves the settings and releases the interface.
                setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
                setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
                addWindowListener(new java.awt.event.WindowAdapter() {
                        public void windowClosing(java.awt.event.WindowEvent evt) {
                                formWindowClosing(evt);
                        }
                });

                jButtonApri.setText("jButton1");
                jButtonApri.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jButtonApriActionPerformed(evt);
                        }
                });

                jLabelTipoCodice1.setText("jLabel1");

                jComboBoxTipiCodice1.setModel(tccbm1);
                jComboBoxTipiCodice1.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jComboBoxTipiCodice1ActionPerformed(evt);
                        }
                });

                jLabelTipoCodice2.setText("jLabel2");

                jComboBoxTipiCodice2.setModel(tccbm2);
                jComboBoxTipiCodice2.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jComboBoxTipiCodice2ActionPerformed(evt);
                        }
                });

                jButtonAnnulla.setText("jButton1");
                jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jButtonAnnullaActionPerformed(evt);
                        }
                });

                jComboBoxTipoLocalita.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jComboBoxTipoLocalitaActionPerformed(evt);
                        }
                });

                jComboBoxGestore.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jComboBoxGestoreActionPerformed(evt);
                        }
                });

                jLabelTipoLocalita.setText("jLabel3");

                jLabelGestore.setText("jLabel4");

                jComboBoxTipoArco.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jComboBoxTipoArcoActionPerformed(evt);
                        }
                });

                jLabelTipoArco.setText("jLabel5");

                // Per-line division is on by default; its state is read once, when an import
                // starts.
                jCheckBoxDivisaPerLinea.setSelected(true);
                jCheckBoxDivisaPerLinea.setText("jCheckBox1");
                jCheckBoxDivisaPerLinea.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);

                // Layout: code-type rows on the left, locality type, arc type and manager on the
                // right, import and cancel buttons along the bottom.
                javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
                getContentPane().setLayout(layout);
                layout.setHorizontalGroup(
                        layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(jButtonApri)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jButtonAnnulla))
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                        .addComponent(jCheckBoxDivisaPerLinea)
                                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                                                .addGroup(layout.createSequentialGroup()
                                                .addComponent(jLabelTipoCodice1)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jComboBoxTipiCodice1, javax.swing.GroupLayout.PREFERRED_SIZE, 130, javax.swing.GroupLayout.PREFERRED_SIZE))
                                                .addGroup(layout.createSequentialGroup()
                                                .addComponent(jLabelTipoCodice2)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jComboBoxTipiCodice2, javax.swing.GroupLayout.PREFERRED_SIZE, 130, javax.swing.GroupLayout.PREFERRED_SIZE))))
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                .addComponent(jLabelTipoLocalita, javax.swing.GroupLayout.Alignment.TRAILING)
                                                .addComponent(jLabelTipoArco, javax.swing.GroupLayout.Alignment.TRAILING))
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                                                .addComponent(jComboBoxTipoLocalita, javax.swing.GroupLayout.PREFERRED_SIZE, 130, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(jComboBoxTipoArco, javax.swing.GroupLayout.PREFERRED_SIZE, 130, javax.swing.GroupLayout.PREFERRED_SIZE)))
                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addComponent(jLabelGestore)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jComboBoxGestore, javax.swing.GroupLayout.PREFERRED_SIZE, 130, javax.swing.GroupLayout.PREFERRED_SIZE)))))
                                .addContainerGap())
                );
                layout.setVerticalGroup(
                        layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabelTipoCodice1)
                                .addComponent(jComboBoxTipiCodice1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(jComboBoxTipoLocalita, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelTipoLocalita))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabelTipoCodice2)
                                .addComponent(jComboBoxTipiCodice2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(jComboBoxTipoArco, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelTipoArco))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(jComboBoxGestore, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelGestore)
                                .addComponent(jCheckBoxDivisaPerLinea))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 6, Short.MAX_VALUE)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(jButtonApri)
                                .addComponent(jButtonAnnulla))
                                .addContainerGap())
                );

                pack();
        }

	/**
	 * Runs on the background thread started by the import button; the three checks come in a fixed
	 * order and each missing choice shows its own warning and returns before any file dialog
	 * opens.
	 */
	private void importa() {
		if (tipoLocalita == null) {
			com.cymelia.fondamentali.finestre.TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaInfrastrutturaTT.tipoLocalitaMancante"), testi.getString("ImportaInfrastrutturaTT.tipoLocalitaMancanteTitolo"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (tipoArco == null) {
			com.cymelia.fondamentali.finestre.TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaInfrastrutturaTT.tipoArcoMancante"), testi.getString("ImportaInfrastrutturaTT.tipoArcoMancanteTitolo"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (idGestore == null) {
			com.cymelia.fondamentali.finestre.TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaInfrastrutturaTT.gestoreMancante"), testi.getString("ImportaInfrastrutturaTT.gestoreMancanteTitolo"), JOptionPane.WARNING_MESSAGE);
			return;
		}

		JFileChooser jfc = new JFileChooser();
		jfc.setAcceptAllFileFilterUsed(true);
		jfc.setDialogTitle(testi.getString("ImportaInfrastrutturaTT.apriTT"));
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileFilter filter = new com.cymelia.fondamentali.SimpleFilter("csv");
		jfc.setFileFilter(filter);
		// Reopens the dialog in the last used directory, relying on caricaDati having created this
		// module's entry in salvataggi.
		if (TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory") != null) jfc.setCurrentDirectory((File)TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory"));
		int response = jfc.showOpenDialog(this);

		// Cancelling the dialog leaves everything untouched; only an approved file switches the
		// frame into its busy state and is read.
		if (response == JFileChooser.APPROVE_OPTION) {
			setInCaricamento(testi.getString("ImportaInfrastrutturaTT.importazione"));
			setAnnullabile(false);
			setIndeterminate(true);
			// The chosen file's folder is stored so the next import starts there.
			TrenoMain.defaultData.salvataggi.get(nomeModulo).put("Directory", jfc.getSelectedFile().getParentFile());
			File f = jfc.getSelectedFile();
			try  {
				// InputStreamReader without a charset argument decodes the file with the platform
				// default charset.
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
				// Both maps are rebuilt from the current infrastructure at each import, so stops
				// and arcs added by an earlier run under the same tipoCodice1 description are
				// reused rather than duplicated.
				mapNomiFermate = new HashMap<>();
				nomiFermateValidi = new HashSet<>();
				for (com.cymelia.strutture.DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
					mapNomiFermate.put(dl.getDescrizione(tipoCodice1), dl.idLocalita);
					if (dl.latitudine != null) {
						nomiFermateValidi.add(dl.getDescrizione(tipoCodice1));
					}
				}
				mapNomiArchi = new HashMap<>();
				for (com.cymelia.strutture.DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
					mapNomiArchi.put(da.getDescrizione(tipoCodice1), da.idArco);
				}
				// A start value far below any row's number keeps the first row from being linked
				// to a stop left over from an earlier import.
				progressivaPrecedente = -10;
				// Read once, so toggling the checkbox during the import does not change how later
				// rows are keyed.
				boolean diviso = jCheckBoxDivisaPerLinea.isSelected();
				String line = br.readLine();
				// Every line, the first included, is handed to processaRiga as a data record.
				while (line != null) {
					processaRiga(line, diviso);
					line = br.readLine();
				}
				br.close();
			}
			catch (java.io.IOException ex) {
				Logger.getLogger("mainLogger").log( Level.SEVERE, null, ex );
			}
		}
	}
	
	private void jButtonApriActionPerformed(java.awt.event.ActionEvent evt) {
		// The finally block clears the field and calls sblocca even when importa throws, so a new
		// import can be started afterwards.
		if (thread != null) return;
		thread = new Thread() {
			public void run() {
				try {
					importa();
				}
				finally {
					thread = null;
					sblocca();
				}
			}
		};
		thread.start();
	}

	/**
	 * Runs for the window's close button and, through jButtonAnnullaActionPerformed, for the
	 * cancel button.
	 */
	private void formWindowClosing(java.awt.event.WindowEvent evt) {                                   
		// Salvataggio dati frame; the timetable interface is given back too.
		close();
	}           

	private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {
		formWindowClosing(null);
	}

	private void jComboBoxTipiCodice1ActionPerformed(java.awt.event.ActionEvent evt) {
		// Locality types, arc types and managers are all listed by their description in this code
		// type, so all three lists are rebuilt whenever it changes.
		tipoCodice1 = tccbm1.getSelectedItem();
		aggiornaTipiDiLocalita();
		aggiornaTipiDiArco();
		aggiornaGestori();
	}

	private void jComboBoxTipiCodice2ActionPerformed(java.awt.event.ActionEvent evt) {
		// Only the second description written on stops during import depends on this choice.
		tipoCodice2 = tccbm2.getSelectedItem();
	}

	private void jComboBoxTipoLocalitaActionPerformed(java.awt.event.ActionEvent evt) {
		// The combo shows descriptions; the type object is found through the map filled by
		// aggiornaTipiDiLocalita, and an empty selection clears the choice so importa refuses to
		// run.
		String sel = (String)jComboBoxTipoLocalita.getSelectedItem();
		if (sel != null) tipoLocalita = mapNomiTipiDiLocalita.get(sel);
		else tipoLocalita = null;
	}

	private void jComboBoxGestoreActionPerformed(java.awt.event.ActionEvent evt) {
		String sel = (String)jComboBoxGestore.getSelectedItem();
		// The manager is looked up by its displayed name within tipoCodice1; names appear here
		// only after aggiornaGestori ran with a non-null tipoCodice1.
		if (sel != null) idGestore = gestori.cercaIDGestore(tipoCodice1.getID(), sel);
		else idGestore = null;
	}

	private void jComboBoxTipoArcoActionPerformed(java.awt.event.ActionEvent evt) {
		// Same lookup as for locality types, through the map filled by aggiornaTipiDiArco.
		String sel = (String)jComboBoxTipoArco.getSelectedItem();
		if (sel != null) tipoArco = mapNomiTipiDiArco.get(sel);
		else tipoArco = null;
	}
	
	/**
	 * Splits on bare commas and reads columns 3, 6, 7, 8, 10 and 11, so each line needs at least
	 * twelve fields and column 6 must parse as an integer, or the exception ends the import.
	 */
	private void processaRiga(String line, boolean divisaPerLinea) {
		String[] ln = line.split(",");
		int progressiva = Integer.parseInt(ln[6]);
		String codiceFermata = ln[7];
		String nomeFermata = ln[8];
		String coordX = ln[10];
		String coordY = ln[11];
		// Processa record per ALTRA stazione o riferimento di altra stazione
		com.cymelia.strutture.DatiLocalita dl;
		String nomeLinea = ln[3];
		// With division the key joins line and stop code, e.g. line "10" and code "123" give
		// "10|123", so one stop served by two lines becomes two localities.
		if (divisaPerLinea) codiceFermata = nomeLinea+"|"+codiceFermata;
		// With per-line division, the test is run on the stop code alone, without the line
		// prefix. Without division, the stop name is
		// tested instead. A NOT_VALID stop still gets an entry in the map and can still be the end
		// of an arc; it just gets no second description and no coordinates.
		boolean nonValido = (divisaPerLinea?ln[7]:nomeFermata).equalsIgnoreCase("NOT_VALID");
		// An unknown key creates a locality whose first description is the key itself, with the
		// chosen manager and locality type.
		if (!mapNomiFermate.containsKey(codiceFermata)) {
			dl = new com.cymelia.strutture.DatiLocalita(true);
			dl.idGestore = idGestore;
			dl.setTipo(tipoLocalita);
			dl.setDescrizione(tipoCodice1, codiceFermata);
			// As every locality needs one, the first station load factor.
			dl.setStationLoadFactor(interfacciaOrario.getDatiComuni().getStationLoadFactor().getListaStationLoadFactor().get(0));
			if (!nonValido) {
				// The readable name follows the same keying: "10|Piazza" with division, plain
				// "Piazza" without.
				if (divisaPerLinea) dl.setDescrizione(tipoCodice2, nomeLinea+"|"+nomeFermata);
				else dl.setDescrizione(tipoCodice2, nomeFermata);
				// Column 10 is taken as X and column 11 as Y, both parsed as doubles before
				// conversion.
				com.cymelia.fondamentali.conversioneCoordinate.Coordinate geoCoords = new com.cymelia.fondamentali.conversioneCoordinate.Coordinate(Double.parseDouble(coordX), Double.parseDouble(coordY));
				geoCoords = converti(geoCoords);
				// The conversion returns radians, longitude as X and latitude as Y. For example,
				// π/4 rad × 180/π gives 45°.
				dl.latitudine = geoCoords.getY()/Math.PI*180d;
				dl.longitudine = geoCoords.getX()/Math.PI*180d;
			}
			interfacciaOrario.getInfrastruttura().aggiungiLocalita(dl);
			// The map stores the id that dl holds after being added, so later rows with the same
			// key find this locality.
			mapNomiFermate.put(codiceFermata, dl.idLocalita);
		}
		else if (!nomiFermateValidi.contains(codiceFermata) && !nonValido) {
			nomiFermateValidi.add(codiceFermata);
			int idLocalita = mapNomiFermate.get(codiceFermata);
			dl = interfacciaOrario.getInfrastruttura().mapLocalita().get(idLocalita);
			dl.idGestore = idGestore;
			dl.setTipo(tipoLocalita);
			// Here the name is written without the line prefix, even when rows are divided by
			// line.
			dl.setDescrizione(tipoCodice2, nomeFermata);
			com.cymelia.fondamentali.conversioneCoordinate.Coordinate geoCoords = new com.cymelia.fondamentali.conversioneCoordinate.Coordinate(Double.parseDouble(coordX), Double.parseDouble(coordY));
			geoCoords = converti(geoCoords);
			dl.latitudine = geoCoords.getY()/Math.PI*180d;
			dl.longitudine = geoCoords.getX()/Math.PI*180d;
			// Changes to an existing locality go through modificaLocalita, while new ones go
			// through aggiungiLocalita.
			interfacciaOrario.getInfrastruttura().modificaLocalita(dl);
		}
		// Always found, because the key was either in the map already or was added just above.
		int idFermata = mapNomiFermate.get(codiceFermata);
		// Links only rows whose progressive number goes up by exactly one: after 4, row 5 gets an
		// arc, while 5 again or 7 gets none and simply becomes the new previous row.
		if (progressivaPrecedente + 1 == progressiva) {
			// Arcs are directed and named by the stop keys, e.g. "10|123 - 10|124"; the reverse
			// direction has a different name and becomes its own arc.
			String nomeArco = nomeFermataPrecedente + " - " + codiceFermata;
			if (!mapNomiArchi.containsKey(nomeArco)) {
				com.cymelia.strutture.DatiArco da = new com.cymelia.strutture.DatiArco(true);
				da.idGestore = idGestore;
				da.setTipo(tipoArco);
				// Every imported arc gets the same fixed length of 1000.
				da.lunghezza = 1000;
				da.idLocalitaProvenienza = idFermataPrecedente;
				da.idLocalitaDestinazione = idFermata;
				da.setDescrizione(tipoCodice1, nomeArco);
				interfacciaOrario.getInfrastruttura().aggiungiArco(da);
				mapNomiArchi.put(nomeArco, da.idArco);
			}
		}
		// Updated on every row, linked or not, so the next row always compares against this one.
		progressivaPrecedente = progressiva;
		idFermataPrecedente = idFermata;
		nomeFermataPrecedente = codiceFermata;
	}

	/**
	 * Treats the input as Gauss-Boaga zone 2 coordinates, inverts that projection, then inverts a
	 * Molodensky transformation set up with the ED50 label, the international 1924 ellipsoid and
	 * the fixed parameters given; fresh transform objects are built on each call.
	 */
	private com.cymelia.fondamentali.conversioneCoordinate.Coordinate converti(com.cymelia.fondamentali.conversioneCoordinate.Coordinate geoCoords) {
		int zone = 2;
		com.cymelia.fondamentali.conversioneCoordinate.GaussBoagaTransform gbTransform = new com.cymelia.fondamentali.conversioneCoordinate.GaussBoagaTransform();
		gbTransform.setZone(zone);
		com.cymelia.fondamentali.conversioneCoordinate.Coordinate gbCoords = gbTransform.inverse(geoCoords);
		com.cymelia.fondamentali.conversioneCoordinate.MolodenskyTransformation molodensky = new com.cymelia.fondamentali.conversioneCoordinate.MolodenskyTransformation("ED50", com.cymelia.fondamentali.conversioneCoordinate.Ellipsoid.int1924Ellipsoid(), -87d, -98d, -121d, 0d, 0d, 0d);
		return molodensky.inverse(gbCoords);
	}


	/**
	 * Printing and saving do nothing here; imported data goes straight into the infrastructure
	 * through aggiungiLocalita, modificaLocalita and aggiungiArco.
	 */
	@Override
	public void print() {}

	@Override
	public void save() {}	

	
  	/**
  	 * Timetable refresh notices are ignored, so maps built at the start of an import are not
  	 * updated by changes made elsewhere.
  	 */
  	@Override
	public void dataRefreshed(com.cymelia.motoreOrario.strutture.DataRefreshedList dataRefreshedList) {}

	@Override
	public void aggiornaBottoneSalva() {}
	


	/**
	 * Salva i dati sulla mappa *salvataggi*
	 */

	private void salvaDati() {
		// Stores the frame state through SalvataggiFrame plus the ids of both code types, which
		// requires both combos to hold a selection.
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
		com.cymelia.fondamentali.SalvataggiFrame.salva(this, valoriSalvati);
		valoriSalvati.put("TipoCodice1", tccbm1.getSelectedItem().getID());
		valoriSalvati.put("TipoCodice2", tccbm2.getSelectedItem().getID());
	}

	/**
	 * Carica i dati salvati dalla mappa *salvataggi*
	 */
	private void caricaDati() {
		// Creates this module's entry on first use, so importa and salvaDati can read it without
		// checking for null.
		if (!TrenoMain.defaultData.salvataggi.containsKey(nomeModulo)) TrenoMain.defaultData.salvataggi.put(nomeModulo, new HashMap<>());
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
		com.cymelia.fondamentali.SalvataggiFrame.carica(this, valoriSalvati);
		// Saved ids must be Integer values; id 0 is used when nothing was saved yet.
		int idTipoCodice1 = (Integer)valoriSalvati.getOrDefault("TipoCodice1", 0);
		tccbm1.setSelectedItemId(idTipoCodice1);
		tipoCodice1 = tccbm1.getSelectedItem();
		int idTipoCodice2 = (Integer)valoriSalvati.getOrDefault("TipoCodice2", 0);
		tccbm2.setSelectedItemId(idTipoCodice2);
		tipoCodice2 = tccbm2.getSelectedItem();
	}

	@Override
	public void close() {
		// Order: the base frame closes, settings are saved while the combos still exist, the
		// interface is given back, then the window is disposed.
		super.closeTrenoFrame();
		salvaDati();
		com.cymelia.motoreOrario.InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		this.dispose();
	}

	private void caricaTesti() {
		// Replaces every placeholder text set by initComponents, the cancel button's text
		// included.
		this.setTitle(testi.getString("ImportaInfrastrutturaTT.titolo"));
		jLabelTipoCodice1.setText(testi.getString("ImportaInfrastrutturaTT.tipoCodice1"));
		jLabelTipoCodice2.setText(testi.getString("ImportaInfrastrutturaTT.tipoCodice2"));
		jLabelTipoLocalita.setText(testi.getString("ImportaInfrastrutturaTT.tipoLocalita"));
		jLabelGestore.setText(testi.getString("ImportaInfrastrutturaTT.gestore"));
		jLabelTipoArco.setText(testi.getString("ImportaInfrastrutturaTT.tipoArco"));
		jButtonAnnulla.setText(testi.getString("ImportaInfrastrutturaTT.annulla"));
		jButtonApri.setText(testi.getString("ImportaInfrastrutturaTT.importa"));
		jCheckBoxDivisaPerLinea.setText(testi.getString("ImportaInfrastrutturaTT.divisiPerLinea"));
	}
	
	private void aggiornaGestori() {
		// Managers come from elencaGestoriIM for tipoCodice1 and are sorted ignoring case; names
		// that differ only in case, such as "ABC" and "abc", collapse into the first one added.
		jComboBoxGestore.removeAllItems();
		if (tipoCodice1 != null) {
			TreeSet<String> ts = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
			for (String s : gestori.elencaGestoriIM(tipoCodice1.getID())) ts.add(s);
			for (String s : ts) jComboBoxGestore.addItem(s);
		}
	}
	
	private void aggiornaTipiDiLocalita() {
		// The map is keyed by exact description while the combo is sorted ignoring case; two types
		// with the same description leave the map holding the last one.
		mapNomiTipiDiLocalita = new HashMap<>();
		jComboBoxTipoLocalita.removeAllItems();
		if (tipoCodice1 != null) {
			TreeSet<String> ts = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
			for (com.cymelia.strutture.IDatiTipoDiLocalita dtdl : interfacciaOrario.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati()) {
				String s = dtdl.getDescrizione(tipoCodice1);
				mapNomiTipiDiLocalita.put(s, dtdl);
				ts.add(s);
			}
			for (String s : ts) jComboBoxTipoLocalita.addItem(s);
		}
	}

	private void aggiornaTipiDiArco() {
		// Built the same way as the locality types, so the same collapsing and last-wins rules
		// apply to arc type names.
		mapNomiTipiDiArco = new HashMap<>();
		jComboBoxTipoArco.removeAllItems();
		if (tipoCodice1 != null) {
			TreeSet<String> ts = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
			for (com.cymelia.strutture.IDatiTipoDiArco dtda : interfacciaOrario.getDatiComuni().getTipiDiArco().getTipiDiArcoOrdinati()) {
				String s = dtda.getDescrizione(tipoCodice1);
				mapNomiTipiDiArco.put(s, dtda);
				ts.add(s);
			}
			for (String s : ts) jComboBoxTipoArco.addItem(s);
		}
	}
	
	
	// Variables declaration - do not modify
	private javax.swing.ButtonGroup buttonGroup1;
	/**
	 * Controls created by initComponents; caricaTesti and the event handlers use them by these
	 * names.
	 */
	private javax.swing.JButton jButtonAnnulla;
	private javax.swing.JButton jButtonApri;
	private javax.swing.JCheckBox jCheckBoxDivisaPerLinea;
	private javax.swing.JComboBox<String> jComboBoxGestore;
	private javax.swing.JComboBox jComboBoxTipiCodice1;
	private javax.swing.JComboBox jComboBoxTipiCodice2;
	private javax.swing.JComboBox<String> jComboBoxTipoArco;
	private javax.swing.JComboBox<String> jComboBoxTipoLocalita;
	private javax.swing.JLabel jLabelGestore;
	private javax.swing.JLabel jLabelTipoArco;
	private javax.swing.JLabel jLabelTipoCodice1;
	private javax.swing.JLabel jLabelTipoCodice2;
	private javax.swing.JLabel jLabelTipoLocalita;
	// End of variables declaration

}
