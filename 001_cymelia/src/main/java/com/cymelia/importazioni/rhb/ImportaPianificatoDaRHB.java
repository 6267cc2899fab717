/*
 * Imports a planned train timetable from an Excel workbook into the scenario's timetable, behind a
 * Swing window where the user picks the file, a code type, a train category and an optional log
 * file. Import runs carica on a ThreadImportazione: each sheet's dated rows become Riga objects,
 * are sorted and split into one group per date and train number, and each group goes through
 * parseTreno and parsePercorso, which map stop keys to locations, build a route and create or
 * reuse the train. Days run are gathered in mapOccorrenzeTreni and written back once by
 * aggiornaOccorrenze after every sheet is read. Messages go through addEvent to a file or a
 * ParserLog window, so inizializzaLog must run before any parsing. Per-run state is reset at the
 * start of carica, and tipoCodice must be set before ricavaLocalita first builds its lookup map.
 */
package com.cymelia.importazioni.rhb;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.helper.UtilitaModificaPercorsoTreno;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.treni.IllegalTrainNumberException;
import com.cymelia.motoreOrario.treni.NoTrainSetDefinedException;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Window and import engine in one class; the timetable interface is obtained in the constructor
 * and released in close, and settings persist in TrenoMain.defaultData.salvataggi under
 * nomeModulo.
 */
public class ImportaPianificatoDaRHB extends TrenoFrame implements TimetableRefreshable, AcceleratedWindow {

	/**
	 * Key of this window's entry in TrenoMain.defaultData.salvataggi, holding "Directory",
	 * "logDir", "TipoCodice", "Categoria" and whatever SalvataggiFrame stores.
	 */
	private static String nomeModulo = "ImportaPianificatoDaRHB";
	
	private InterfacciaOrario interfacciaOrario;
	private TrenoBase trenoBase;
	private DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
	private DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	private ResourceBundle testi;
	/**
	 * Non-null while an import runs; jButtonImportaActionPerformed ignores clicks while it is set,
	 * and the finally block of carica clears it.
	 */
	private ThreadImportazione threadImportazione = null;
	
	private DBConnector con;
		
	/**
	 * Category description (as given for the current tipoCodice) to category id, ordered
	 * case-insensitively; aggiornaCategorie rebuilds it and carica reads the selected entry.
	 */
	private TreeMap<String, Integer> mapDescrizioneCategoria;
	
	/**
	 * Code type whose descriptions are used for category names and for matching stop keys to
	 * locations; carica resolves it from the combo box at the start and clears it in its finally
	 * block.
	 */
	private IDatiTipoCodice tipoCodice = null;
	private Integer idCategoria = null;
		
	private int colonnaNumeroTreno = 1;
	
	/**
	 * Train numbers, not train ids, so a number imported on several days counts once; a number can
	 * land in both sets when one day succeeds and another fails.
	 */
	private Set<String> successi;
	private Set<String> skipped;
	
	/**
	 * Per train, the day-by-day occurrence array of its first periodicity; parseTreno sets one day
	 * per imported group and aggiornaOccorrenze writes all arrays back at the end.
	 */
	private Map<IDTreno, boolean[]> mapOccorrenzeTreni;
		
	/**
	 * Location description (for tipoCodice) to location id, built lazily by ricavaLocalita; carica
	 * resets it to null so each run rebuilds it with the code type then selected.
	 */
	private Map<String, Integer> mapDescrizioneLocalita = null;
	/**
	 * Train number to every existing train id carrying it, filled by carica before reading the
	 * workbook and extended by getNumeroTreno.
	 */
	private Map<String, Set<IDTreno>> mapNumeroTrenoIdTreno;
	/**
	 * Routes of existing trains already fetched by isPercorsoUguale, so each is read from the
	 * interface once per run.
	 */
	private Map<IDTreno, LinkedList<DatiPercorsoLocalita>> mapIdTrenoPercorsi;
	
	/**
	 * When non-null, addEvent writes to logWriter; when null, messages go to the ParserLog window
	 * in log.
	 */
	private File logFile = null;
	private BufferedWriter logWriter = null;
	private ParserLog log;
	/**
	 * Stop keys with no matching location, ordered case-insensitively so spellings differing only
	 * in case are reported once, after all sheets.
	 */
	private TreeSet<String> localitaSconosciute;
	
	/**
	 * Set only by close; carica checks it after every row and every sheet and stops reading when
	 * it is true.
	 */
	private boolean interrotto = false;
	
	private UtilitaModificaPercorsoTreno umpt;
	
	private javax.swing.JButton jButtonAnnulla;
	private javax.swing.JButton jButtonApri;
	private javax.swing.JButton jButtonImporta;
	private javax.swing.JButton jButtonLogFile;
	private javax.swing.JCheckBox jCheckBoxLogSuFile;
	private javax.swing.JComboBox<String> jComboBoxCategoria;
	private javax.swing.JComboBox<String> jComboBoxTipoCodice;
	private javax.swing.JLabel jLabelCategoria;
	private javax.swing.JLabel jLabelTipoCodice;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JTextArea jTextAreaDescrizione;
	private PlaceHolderTextField placeHolderLogFile;
	private PlaceHolderTextField placeHolderNomeFile;
	
	/**
	 * Creates new form ImportaPianificatoDaRHB
	 */
	public ImportaPianificatoDaRHB() {
		// Only the widgets are built here; no texts, timetable interface or saved settings are
		// loaded.
		initComponents();
	}
	
	public ImportaPianificatoDaRHB(TrenoBase tb) {
		// Order matters: texts first because caricaTesti and the exit check use them, the
		// timetable interface before anything that reads types or categories, and
		// aggiornaCategorie before caricaDati, which reads mapDescrizioneCategoria.
		trenoBase = tb;
		
		try {
			testi = ResourceBundle.getBundle("com.cymelia.importazioni.rhb.testi", TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) System.exit(0); // N.B. La versione del programma deve coincidere con la versione dei testi
		} catch (MissingResourceException ex) {
			System.exit(0); // Se non trovo i testi, esco dal programma
		}
		
		// Interface bound to this window; close hands it back with releaseInterfacciaOrario.
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		
		con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
		initComponents();
		caricaTesti();		
		aggiornaTipiCodice();
		aggiornaCategorie();		
		caricaDati();
		// Called with a null event to align the log field and button with the checkbox state
		// restored by caricaDati.
		jCheckBoxLogSuFileItemStateChanged(null);
	}
	
	/**
	 * One spreadsheet row: date in column 0, train number in column 1, stop key in column 2,
	 * scheduled arrival in column 3 and scheduled departure in column 5; column 4 is never read.
	 * Rows order by date, then train number, then departure.
	 */
	private static final class Riga implements Comparable<Riga> {
		
		/**
		 * DataFormatter gives a cell's text as the sheet displays it, so a numeric train number
		 * comes out as "1234" rather than a double.
		 */
		private static final DataFormatter formatter = new DataFormatter();
		private final Date date;
		private final String trainNumber;
		private final String stopKey;
		private final Date scheduledArrival;
		private final Date scheduledDeparture;
		

		private Riga(Date date, String trainNumber, String stopKey, Date scheduledArrival, Date scheduledDeparture) {
			this.date = date;
			this.trainNumber = trainNumber;
			this.stopKey = stopKey;
			this.scheduledArrival = scheduledArrival;
			this.scheduledDeparture = scheduledDeparture;
		}
		
		/**
		 * Precondition: column 0 holds a date-formatted numeric cell, which carica checks before
		 * calling this.
		 */
		private static Riga fromRow(Row row) {
			Date data = row.getCell(0).getDateCellValue();
			String trainNumber = formatter.formatCellValue(row.getCell(1));
			String stopKey = formatter.formatCellValue(row.getCell(2));
			Date scheduledArrival = getDateOrNull(row.getCell(3));
			Date scheduledDeparture = getDateOrNull(row.getCell(5));
			
			return new Riga(data, trainNumber, stopKey, scheduledArrival, scheduledDeparture);
		}
		
		/**
		 * Missing cells, text cells and numbers without a date format all give null, which later
		 * becomes a missing time.
		 */
		private static Date getDateOrNull(Cell cell) {
			if (cell != null && cell.getCellType() == Cell.CELL_TYPE_NUMERIC && DateUtil.isCellDateFormatted(cell)) {
				return cell.getDateCellValue();
			} else {
				return null;
			}
		}
		
		public Date getDate() {
			return date;
		}

		public String getTrainNumber() {
			return trainNumber;
		}

		public String getStopKey() {
			return stopKey;
		}

		public Date getScheduledArrival() {
			return scheduledArrival;
		}

		public Date getScheduledDeparture() {
			return scheduledDeparture;
		}
		
		@Override
		public int compareTo(Riga other) {
			int cmp = date.compareTo(other.date);
			
			if (cmp != 0) return cmp;
			
			cmp = trainNumber.compareTo(other.trainNumber);
			
			if (cmp != 0) return cmp;
			
			if (scheduledDeparture == null && other.scheduledDeparture != null) return 1;
			if (scheduledDeparture != null && other.scheduledDeparture == null) return -1;
			if (scheduledDeparture == null && other.scheduledDeparture == null) return 0;
			
			return scheduledDeparture.compareTo(other.scheduledDeparture);
		}
		
		/**
		 * Ignores stop and times; carica uses this to find where one train's run of sorted rows
		 * ends.
		 */
		public boolean isSameTrain(Riga o) {
			return Objects.equals(this.date, o.date) && Objects.equals(this.trainNumber, o.trainNumber);
		}
	}
	
	private void carica() {
		try {
			// The log must exist before anything calls addEvent.
			inizializzaLog();
			
			// Both null means inizializzaLog could not open the chosen log file and has already
			// warned the user.
			if (logWriter == null && log == null) return;
			
			setInCaricamento(testi.getString("ImportaPianificatoDaRHB.importazioneInCorso"));
			setIndeterminate(true);

			// Built per run on the current interface; parsePercorso uses it to extend routes.
			umpt = new UtilitaModificaPercorsoTreno(interfacciaOrario);
			
			if (jComboBoxTipoCodice.getSelectedItem() == null) return;
			if (jComboBoxCategoria.getSelectedItem() == null) return;
			
			// Resolved again here because the previous run's finally block set tipoCodice to null.
			tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome((String) jComboBoxTipoCodice.getSelectedItem());
			
			if (tipoCodice == null) return;
			
			idCategoria = mapDescrizioneCategoria.get((String) jComboBoxCategoria.getSelectedItem());
			
			if (idCategoria == null) return;
			
			String fileName = placeHolderNomeFile.getText().trim();
			
			if (fileName.isEmpty()) {
				TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaPianificatoDaRHB.nomeFileVuoto"), testi.getString("ImportaPianificatoDaRHB.nomeFileVuotoTitolo"), JOptionPane.WARNING_MESSAGE);
				return;
			}

			File file = new File(fileName);
			
			if (!file.exists()) {
				TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaPianificatoDaRHB.fileNonEsistente"), testi.getString("ImportaPianificatoDaRHB.fileNonEsistenteTitolo"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			// Index of existing trains by number; one number can map to several train ids.
			mapNumeroTrenoIdTreno = new HashMap<>();
			
			for (IDTreno idTreno : interfacciaOrario.getTreni().getListaIDTreni()) {
				String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
				
				if (numeroTreno != null) {
					if (!mapNumeroTrenoIdTreno.containsKey(numeroTreno))
						mapNumeroTrenoIdTreno.put(numeroTreno, new HashSet<IDTreno>());

					mapNumeroTrenoIdTreno.get(numeroTreno).add(idTreno);
				}
			}
			
			// Per-run state is reset so nothing from an earlier import leaks into counts,
			// occurrences or the location map.
			mapOccorrenzeTreni = new HashMap<>();
			mapDescrizioneLocalita = null;
			mapIdTrenoPercorsi = new HashMap<>();
			localitaSconosciute = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
			
			successi = new HashSet<>();
			skipped = new HashSet<>();
			
			// WorkbookFactory opens both xls and xlsx files, matching the filter of the open
			// dialog.
			Workbook workbook = WorkbookFactory.create(file);
			
			// Sheets are handled one at a time, so a train's group never spans two sheets.
			for (Sheet sheet : workbook) {
			
				List<Riga> righe = new ArrayList<>();
				
				for (Row row : sheet) {
					Cell dateCell = row.getCell(0);
					// Rows whose first cell is not a date, such as headers and blank rows, are
					// skipped.
					if (dateCell == null || dateCell.getCellType() != Cell.CELL_TYPE_NUMERIC || !DateUtil.isCellDateFormatted(dateCell)) {
						continue;
					}
					
					Riga riga = Riga.fromRow(row);
					
					righe.add(riga);
				}
				
				// After sorting, all rows of one date and train number sit together in departure
				// order, which the grouping loop below relies on.
				righe.sort(Comparator.naturalOrder());
				
				Deque<Riga> righeOrdinate = new LinkedList<>();
				Riga ultimaRiga = null;
			
				// A group is flushed when a row belongs to another train. Example: rows (d1, 100,
				// A), (d1, 100, B), (d1, 200, A): at the third row the group [A, B] of train 100
				// is parsed and a new group starts with train 200.
				for (Riga riga : righe) {
					
					if (ultimaRiga != null && !riga.isSameTrain(ultimaRiga)) {
						if (parseTreno(righeOrdinate)) {
							successi.add(righeOrdinate.getFirst().getTrainNumber());
						} else {
							skipped.add(righeOrdinate.getFirst().getTrainNumber());
						}

						// The singular text is used when exactly one train number has succeeded;
						// both texts receive the success and skip counts.
						setMessaggio(successi.size() == 1
								? 
									MessageFormat.format(testi.getString("ImportaPianificatoDaRHB.treniImportatiSingolo"), successi.size(), skipped.size())
								:
									MessageFormat.format(testi.getString("ImportaPianificatoDaRHB.treniImportati"), successi.size(), skipped.size())
						);
						
						righeOrdinate = new LinkedList<>();
					}
						
					righeOrdinate.add(riga);
					ultimaRiga = riga;
						
					// On close the current, unfinished group is dropped.
					if (interrotto) break;
				}
				
				if (interrotto) break;
					
				// The last group of each sheet has no following row to close it, so it is imported
				// here. On an empty sheet the group is empty and the sheet is skipped.
				if (righeOrdinate.isEmpty()) continue;
				
				if (parseTreno(righeOrdinate)) {
					successi.add(righeOrdinate.getFirst().getTrainNumber());
				} else {
					skipped.add(righeOrdinate.getFirst().getTrainNumber());
				}

				setMessaggio(successi.size() == 1
					? 
						MessageFormat.format(testi.getString("ImportaPianificatoDaRHB.treniImportatiSingolo"), successi.size(), skipped.size())
					:
						MessageFormat.format(testi.getString("ImportaPianificatoDaRHB.treniImportati"), successi.size(), skipped.size())
				);
			}
				
					
			// Occurrences are written back once, after every sheet, so a train seen on several
			// days gets all its days in one periodicity.
			aggiornaOccorrenze();
			
			for (String localita : localitaSconosciute) {
				addEvent(MessageFormat.format(testi.getString("ImportaPianificatoDaRHB.localitaSconosciuta"), localita));
			}
			
			// With file logging the unknown locations stay in the file; with window logging the
			// window is shown again.
			if (!localitaSconosciute.isEmpty() && logFile == null)	log.setVisible(true);
			
			if (!successi.isEmpty()) {
				// Nothing is saved when no train was imported.
				PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
			}
			
			// No completion message when the window was closed mid-run.
			if (!interrotto)
				TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaPianificatoDaRHB.importazioneCompletata"), testi.getString("ImportaPianificatoDaRHB.importazioneCompletataTitolo"), JOptionPane.QUESTION_MESSAGE);
			
			// Closing the writer flushes buffered messages to the file; the window log is finished
			// instead.
			if (logWriter != null) {
				try {
					logWriter.close();
				} catch (IOException ex) {
				}
			} else {
				log.finish();
			}
			
		} catch (Exception ex) {
			// Any failure, including an unreadable workbook, is only printed; the finally block
			// still unlocks the window.
			ex.printStackTrace();
		} finally {
			// Clearing threadImportazione lets Import start a new run.
			tipoCodice = null;
			
			threadImportazione = null;
			
			sblocca();
		}
		
	}
	
	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
    private void initComponents() {

        placeHolderNomeFile = new PlaceHolderTextField();
        jButtonApri = new javax.swing.JButton();
        jButtonImporta = new javax.swing.JButton();
        jButtonAnnulla = new javax.swing.JButton();
        jComboBoxTipoCodice = new javax.swing.JComboBox<>();
        jLabelTipoCodice = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextAreaDescrizione = new javax.swing.JTextArea();
        jComboBoxCategoria = new javax.swing.JComboBox<>();
        jLabelCategoria = new javax.swing.JLabel();
        jCheckBoxLogSuFile = new javax.swing.JCheckBox();
        placeHolderLogFile = new PlaceHolderTextField();
        jButtonLogFile = new javax.swing.JButton();

        // Closing is routed through formWindowClosing to close, so settings are saved and the
        // interface released.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // Placeholder captions; caricaTesti replaces them with localized texts.
        jButtonApri.setText("jButton1");
        jButtonApri.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonApriActionPerformed(evt);
            }
        });

        jButtonImporta.setText("Import");
        jButtonImporta.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonImportaActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("Cancel");
        jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        jComboBoxTipoCodice.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxTipoCodiceActionPerformed(evt);
            }
        });

        jLabelTipoCodice.setText("jLabel1");

        jTextAreaDescrizione.setEditable(false);
        jTextAreaDescrizione.setColumns(20);
        jTextAreaDescrizione.setRows(5);
        jScrollPane1.setViewportView(jTextAreaDescrizione);

        jLabelCategoria.setText("jLabel1");

        jCheckBoxLogSuFile.setText("jCheckBox1");
        jCheckBoxLogSuFile.addItemListener(new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckBoxLogSuFileItemStateChanged(evt);
            }
        });

        jButtonLogFile.setText("jButton4");
        jButtonLogFile.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonLogFileActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 540, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(placeHolderNomeFile, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonApri))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonImporta)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonAnnulla))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(jComboBoxCategoria, javax.swing.GroupLayout.PREFERRED_SIZE, 140, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jComboBoxTipoCodice, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelTipoCodice)
                            .addComponent(jLabelCategoria))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jCheckBoxLogSuFile)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(placeHolderLogFile, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonLogFile)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(placeHolderNomeFile, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonApri))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxTipoCodice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTipoCodice))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxCategoria, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelCategoria))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 219, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckBoxLogSuFile)
                    .addComponent(placeHolderLogFile, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonLogFile))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonImporta)
                    .addComponent(jButtonAnnulla))
                .addContainerGap())
        );

        pack();
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {
		close();
    }

    private void jButtonImportaActionPerformed(java.awt.event.ActionEvent evt) {
		// A second click during an import is ignored; the import runs on its own thread.
		if (threadImportazione != null) return;
        
        threadImportazione = new ThreadImportazione(this);
        threadImportazione.start();
    }

    private void jComboBoxTipoCodiceActionPerformed(java.awt.event.ActionEvent evt) {
		// Category descriptions depend on the code type, so the category list is rebuilt whenever
		// it changes.
		if (jComboBoxTipoCodice.getSelectedItem() == null) return;
        
        tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome((String) jComboBoxTipoCodice.getSelectedItem());
        
        aggiornaCategorie();
    }

    private void jButtonApriActionPerformed(java.awt.event.ActionEvent evt) {
		JFileChooser jfc = new JFileChooser();
        
        // Only xls and xlsx files can be chosen, starting in the directory remembered from the
        // last choice.
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.setDialogType(JFileChooser.OPEN_DIALOG);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        
        jfc.addChoosableFileFilter(new FileNameExtensionFilter("Excel", "xls", "xlsx"));
        
        // The per-module map is created by caricaDati, so this relies on the constructor having
        // run.
        if (TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory") != null) jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory"));
        
        int response = jfc.showOpenDialog(this);
        
        if (response == JFileChooser.APPROVE_OPTION) {
            placeHolderNomeFile.setText(jfc.getSelectedFile().getPath());
            
            // The parent directory of the chosen file is remembered for the next dialog.
            TrenoMain.defaultData.salvataggi.get(nomeModulo).put("Directory", jfc.getSelectedFile().getParentFile());
        }
    }

    private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {
        close();
    }

    private void jCheckBoxLogSuFileItemStateChanged(java.awt.event.ItemEvent evt) {
        placeHolderLogFile.setEnabled(jCheckBoxLogSuFile.isSelected());
        jButtonLogFile.setEnabled(jCheckBoxLogSuFile.isSelected());
    }

    private void jButtonLogFileActionPerformed(java.awt.event.ActionEvent evt) {
		JFileChooser chooser = new JFileChooser();
		
		// The path of the last chosen log file is stored under "logDir" and used as the starting
		// point next time.
		String logDir = (String) TrenoMain.defaultData.salvataggi.get(nomeModulo).getOrDefault("logDir", ".");
		chooser.setCurrentDirectory(new File(logDir));
		
		chooser.setDialogTitle(testi.getString("ImportaPianificatoDaRHB.logFile"));
		chooser.setAcceptAllFileFilterUsed(false);
			
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			placeHolderLogFile.setText(chooser.getSelectedFile().toString());
			
			TrenoMain.defaultData.salvataggi.get(nomeModulo).put("logDir", chooser.getSelectedFile().toString());
		}
    }
    
    @Override
	public void print() {
	}
	
	@Override
	public void save() {
	}
	
	@Override
	public void close() {
		// Set before anything else so a running import stops at its next row.
		interrotto = true;
		
		salvaDati();
		
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		
		dispose();
	}
	
	private void caricaDati() {
		// Creates the module's settings map on first use; later reads of salvataggi for nomeModulo
		// rely on it.
		if (!TrenoMain.defaultData.salvataggi.containsKey(nomeModulo)) TrenoMain.defaultData.salvataggi.put(nomeModulo, new HashMap<String, Object>());
		
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
		SalvataggiFrame.carica(this, valoriSalvati);
		
		IDatiTipoCodice dtc = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome((String) valoriSalvati.getOrDefault("TipoCodice", ""));
		
		// Falls back to the default mandatory code type when the saved one is missing or no longer
		// exists.
		if (dtc == null) dtc = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
		
		jComboBoxTipoCodice.setSelectedItem(dtc.getDescrizione());
		
		// Without a saved category the first description in case-insensitive order is selected.
		jComboBoxCategoria.setSelectedItem(valoriSalvati.getOrDefault("Categoria", mapDescrizioneCategoria.firstKey()));
	}
	
	private void salvaDati() {
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
		SalvataggiFrame.salva(this, valoriSalvati);
		
		// Only non-null selections are saved, so a saved value is not wiped by an empty combo box.
		if (null != jComboBoxTipoCodice.getSelectedItem()) valoriSalvati.put("TipoCodice", jComboBoxTipoCodice.getSelectedItem());
		if (null != jComboBoxCategoria.getSelectedItem()) valoriSalvati.put("Categoria", jComboBoxCategoria.getSelectedItem());	
	}
	
	private void caricaTesti() {
		setTitle(testi.getString("ImportaPianificatoDaRHB.titolo"));
		
		jTextAreaDescrizione.setText(testi.getString("ImportaPianificatoDaRHB.descrizione"));
		
		jButtonApri.setText(testi.getString("ImportaPianificatoDaRHB.apri"));
		jLabelTipoCodice.setText(testi.getString("ImportaPianificatoDaRHB.tipoCodice"));
		jLabelCategoria.setText(testi.getString("ImportaPianificatoDaRHB.categoria"));
		jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
		jButtonImporta.setText(testi.getString("ImportaPianificatoDaRHB.importa"));
		
		placeHolderNomeFile.setPlaceholder(testi.getString("ImportaPianificatoDaRHB.nomeFile"));
		
		jButtonLogFile.setText(testi.getString("ImportaPianificatoDaRHB.selezionaLogFile"));
		placeHolderLogFile.setPlaceholder(testi.getString("ImportaPianificatoDaRHB.logFile"));
		jCheckBoxLogSuFile.setText(testi.getString("ImportaPianificatoDaRHB.logSuFile"));
	}

	/**
	 * parsePercorso builds passages with a null train id; a new train's id must be written into
	 * each passage and its arc before the route is stored.
	 */
	private void setIDTrenoAPercorso(IDTreno idTreno, LinkedList<DatiPercorsoLocalita> p) {
		// Subentra un nuovo IDTreno
		for (DatiPercorsoLocalita dpl : p) {
			dpl.idTreno = idTreno;
			
			if (dpl.datiPercorsoArco != null) dpl.datiPercorsoArco.idTreno = idTreno;
		}
	}
	
	/**
	 * The first known stop becomes passage 1 with departure only; each later known stop is reached
	 * by extending the route through the network with the fewest arcs, and the last passage then
	 * gets that row's times. Example: A dep 08:00, B arr 08:10 dep 08:12, C arr 08:30 gives A
	 * departure 28800, B 29400/29520 as FERMATA, C arrival 30600 with no departure, also FERMATA
	 * since the two differ. Unknown stops are skipped and recorded.
	 */
	private LinkedList<DatiPercorsoLocalita> parsePercorso(Deque<Riga> righeOrdinate) {
		if (righeOrdinate.isEmpty()) return null;
		
		String numeroTreno = righeOrdinate.getFirst().getTrainNumber();
		Integer idLocalita;
		LinkedList<DatiPercorsoLocalita> percorso = null;
		
		for (Riga riga : righeOrdinate) {
			idLocalita = ricavaLocalita(riga);
			
			if (idLocalita != null) {
				// Size zero means no stop of this group has matched a location yet.
				int sizePrima = percorso == null ? 0 : percorso.size();
				
				if (sizePrima == 0) {
					// primo
					percorso = new LinkedList<>();
					DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
					dpl.idLocalita = idLocalita;
					dpl.passaggio = 1;
					dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
					dpl.idTreno = null;
					dpl.oraArrivo = null;
					dpl.oraPartenza = ricavaOraPartenzaPianificato(riga);
					percorso.add(dpl);
				} else {
					UtilitaModificaPercorsoTreno.Risultato risultato = umpt.prolungaPercorsoFinoALocalita(percorso, idLocalita, UtilitaModificaPercorsoTreno.TipoPesi.NUMERO_ARCHI_ATTRAVERSATI, null);
					
					// A stop that cannot be reached from the route so far drops the whole train.
					if (risultato != UtilitaModificaPercorsoTreno.Risultato.OK) {
						addEvent(MessageFormat.format(testi.getString("ImportaPianificatoDaRHB.erroreAggiuntaLocalitaAPercorso"), numeroTreno));
						System.out.println("errore prolungamento percorso: " + numeroTreno + ", " + idLocalita);
						return null;
					}

					DatiPercorsoLocalita lastPassaggio = percorso.getLast();

					lastPassaggio.oraArrivo = ricavaOraArrivoPianificato(riga);
					lastPassaggio.oraPartenza = ricavaOraPartenzaPianificato(riga);

					// Equal arrival and departure keep the passage type set while extending the
					// route; any difference, including one missing time, makes it a stop.
					if (!Objects.equals(lastPassaggio.oraArrivo, lastPassaggio.oraPartenza)) {
						lastPassaggio.tipoPassaggio = TipoPassaggio.FERMATA;
					}

					// Times taken from the sheet are marked as given; applicaInterpolazioniOrario
					// then fills passages added in between.
					lastPassaggio.orarioInterpolato = false;					
				}
			}
		}
		
		// Null when no stop key of the group matched a location.
		if (percorso == null) {
			addEvent(MessageFormat.format(testi.getString("ImportaPianificatoDaRHB.percorsoNonTrovato"), righeOrdinate.getFirst().getTrainNumber()));
			
			return null;
		}
		
		try {
			UtilitaInterpolazioneOrario.applicaInterpolazioniOrario(interfacciaOrario, percorso, false);
			return percorso;
		} catch (Exception ex) {
			System.out.println("errore di interpolazione: " + ex.getMessage());
			return null;
		}
	}
	
	/**
	 * Needs at least two rows and a route of at least two passages. An existing train with the
	 * same number keeps its route, and a differing route is only logged; otherwise a train is
	 * created with this route, the chosen category and the number. The group's day is then set in
	 * the train's cached occurrence array.
	 */
	private boolean parseTreno(Deque<Riga> righeOrdinate) {
		if (righeOrdinate.isEmpty()) return false;
		if (righeOrdinate.size() < 2) return false;
			
		// Every row of a group shares this date, since groups are split on date and train number.
		Date dataPrimaPartenza = righeOrdinate.getFirst().getDate();
			
		LinkedList<DatiPercorsoLocalita> percorso = parsePercorso(righeOrdinate);
			
		if (percorso == null) return false;
		
		if (percorso.size() < 2) return false;
		
		String numeroTreno = righeOrdinate.getFirst().getTrainNumber();

		try {		
			// The changes below form one action group, committed only once the day is recorded.
			interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
			
			IDTreno idTreno = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno);
			
			boolean isNuovoTreno = false;
			
			if (idTreno == null) {
				isNuovoTreno = true;
				idTreno = interfacciaOrario.getTreni().creaNuovoTreno();
				setIDTrenoAPercorso(idTreno, percorso);
				interfacciaOrario.getTreni().setPercorsoTreno(idTreno, percorso);

				interfacciaOrario.getTreni().setCategoriaTreno(idTreno, idCategoria);

				interfacciaOrario.getTreni().setNomeTreno(idTreno, numeroTreno);

				try {
					// A number rejected by fixTrainNumber leaves the train without a number
					// change; the train is still imported.
					interfacciaOrario.getTreni().setCambioNumero(idTreno, 1, interfacciaOrario.getNumeriTrenoHelper().fixTrainNumber(numeroTreno));
				} catch (IllegalTrainNumberException ex) {
				}
			} else {
				if (!isPercorsiCoincidenti(percorso, interfacciaOrario.getTreni().getPercorso(idTreno))) {
					addEvent(MessageFormat.format(testi.getString("ImportaPianificatoDaRHB.percorsoNonCoincide"), numeroTreno));
				}
			}
			
			LinkedList<DatiPeriodicitaTreno> ldpt = interfacciaOrario.getTreni().getPeriodicitaTreno(idTreno);
			
			// A train with no periodicity gets one of scenario length with no day set, so getFirst
			// below always finds one.
			if (ldpt.isEmpty()) {
				boolean[] occorrenze = new boolean[trenoBase.datiScenario.durata];
				
				DatiPeriodicitaTreno dpt = new DatiPeriodicitaTreno(idTreno, 1, occorrenze);
				
				ldpt.add(dpt);
				
				interfacciaOrario.getTreni().setPeriodicitaTreno(idTreno, ldpt);
			}
			
			// The array is cached the first time a train is seen in this run, so later days of the
			// same train are added to the same array.
			if (!mapOccorrenzeTreni.containsKey(idTreno)) mapOccorrenzeTreni.put(idTreno, interfacciaOrario.getTreni().getPeriodicitaTreno(idTreno).getFirst().occorrenze);
			
			boolean[] occorrenze = mapOccorrenzeTreni.get(idTreno);

			// The offset from the scenario start must lie in 0 to durata - 1 to index the
			// occurrence array.
			int giornata = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, dataPrimaPartenza);

			if (giornata < 0 || giornata >= trenoBase.datiScenario.durata) {
				addEvent(MessageFormat.format(testi.getString("ImportaPianificatoDaRHB.erroreGiornoFuoriScenario"), numeroTreno));
				
				if (isNuovoTreno) {
					// A train created just for this group is removed again when its day is outside
					// the scenario.
					interfacciaOrario.getTreni().eliminaTreni(new HashSet<IDTreno>(Arrays.asList(idTreno)));
				}
				
				return false;
			}

			occorrenze[giornata] = true;
			
			mapOccorrenzeTreni.put(idTreno, occorrenze);
		
			interfacciaOrario.getAzioniManager().commitGruppoAzioni();
			
			return true;
		} catch (NoTrainSetDefinedException ex) {
			TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
		} catch (PermessiException ex) {
			ex.printStackTrace();
		}
		
		return false;
	}
	
	private void aggiornaTipiCodice() {
		jComboBoxTipoCodice.removeAllItems();
		
		// One entry per code type, by description, which caricaDati and carica match back with
		// getTipoCodiceDaNome.
		for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) jComboBoxTipoCodice.addItem(dtc.getDescrizione());
	}
	
	private void aggiornaCategorie() {
		// With no code type the map stays empty and the combo box keeps its items.
		mapDescrizioneCategoria = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		
		if (tipoCodice == null) return;
		
		if (jComboBoxCategoria.getSelectedItem() != null) idCategoria = mapDescrizioneCategoria.get((String) jComboBoxCategoria.getSelectedItem());
		
		for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) mapDescrizioneCategoria.put(dct.getDescrizione(tipoCodice), dct.getID());
		
		jComboBoxCategoria.removeAllItems();
		
		for (Map.Entry<String, Integer> e : mapDescrizioneCategoria.entrySet()) {
			jComboBoxCategoria.addItem(e.getKey());
			
			// A category whose id equals idCategoria is reselected after the list is rebuilt.
			if (e.getValue().equals(idCategoria)) jComboBoxCategoria.setSelectedItem(e.getKey());
		}
	}
	
	private void aggiornaOccorrenze() {
		DatiPeriodicitaTreno dpt;
		
		// Each touched train's periodicity list is replaced by a single periodicity holding its
		// collected days; a permission error skips that train.
		for (Map.Entry<IDTreno, boolean[]> e : mapOccorrenzeTreni.entrySet()) {
			IDTreno idTreno = e.getKey();
			
			dpt = new DatiPeriodicitaTreno(idTreno, 1, e.getValue());
			
			try {
				interfacciaOrario.getTreni().setPeriodicitaTreno(idTreno, new LinkedList<>(Arrays.asList(dpt)));
			} catch (PermessiException ex) {
			}
		}
	}
	
	/**
	 * Returns an existing number that is compatible with the group's number and whose trains
	 * include one with the same route; otherwise the first free name among N, N#1, N#2 and so on,
	 * registered with idTreno. Example: with "100" and "100#1" taken and no matching route,
	 * "100#2" is returned.
	 */
	private String getNumeroTreno(LinkedList<Riga> righeOrdinate, IDTreno idTreno) {
		String numeroTrenoIniziale = righeOrdinate.getFirst().getTrainNumber();
		boolean isNumeroTrenoCompatibile;
		boolean isPercorsoUguale;
		
		for (Map.Entry<String, Set<IDTreno>> e : mapNumeroTrenoIdTreno.entrySet()) {
			String n = e.getKey();
			Set<IDTreno> idTreni = e.getValue();
			
			isNumeroTrenoCompatibile = isNumeroTrenoCompatibile(numeroTrenoIniziale, n);
			
			if (isNumeroTrenoCompatibile) {
				
				for (IDTreno idTrenoEsistente : idTreni) {
					isPercorsoUguale = isPercorsoUguale(idTreno, idTrenoEsistente);
					
					if (isPercorsoUguale) return n;
				}
			}
		}
		
		String nuovoNumeroTreno = numeroTrenoIniziale;
		
		int k = 1;
		
		while (mapNumeroTrenoIdTreno.containsKey(nuovoNumeroTreno)) nuovoNumeroTreno = numeroTrenoIniziale + "#" + (k++);
		
		mapNumeroTrenoIdTreno.put(nuovoNumeroTreno, new HashSet<IDTreno>());
		mapNumeroTrenoIdTreno.get(nuovoNumeroTreno).add(idTreno);
		
		return nuovoNumeroTreno;
	}
	
	private Integer ricavaLocalita(Riga riga) {
		
		// Built on first use with descriptions for tipoCodice; locations without a description are
		// left out, and when two share a description the one seen later wins.
		if (mapDescrizioneLocalita == null) {
			mapDescrizioneLocalita = new HashMap<>();
			
			for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
				String desc = dl.getDescrizione(tipoCodice);
				
				if (desc != null) mapDescrizioneLocalita.put(desc, dl.idLocalita);
			}
		}
		
		String stopKey = riga.getStopKey();
		// Lookup is exact and case-sensitive, while the unknown set folds case.
		Integer idLocalita = mapDescrizioneLocalita.get(stopKey);
		
		if (idLocalita == null) localitaSconosciute.add(stopKey);
		
		return idLocalita;
	}
	
	/**
	 * True when the numbers are equal or the second is the first followed by a dot and an integer.
	 * Examples: ("100", "100") and ("100", "100.2") give true; ("100", "100.x") and ("100",
	 * "1000") give false.
	 */
	private boolean isNumeroTrenoCompatibile(String n1, String n2) {
		if (n1.equals(n2)) return true;
		
		if (n2.startsWith(n1 + ".")) {
			try {
				Integer.parseInt(n2.substring(n1.length() + 1));
				
				return true;
			} catch (Exception ex) {
				return false;
			}
		}
		
		return false;
	}
	
	private LinkedList<Integer> getListaLocalitaAttraversate(LinkedList<Riga> righeOrdinate) {
		LinkedList<Integer> res = new LinkedList<>();
		
		// Unknown stops add null, so the list has one entry per row and also records unknown keys.
		for (Riga riga : righeOrdinate) res.add(ricavaLocalita(riga));
		
		return res;
	}
	
	private Integer ricavaOraArrivoPianificato(Riga riga) {
		return parseSecondi(riga.getScheduledArrival());
	}
	
	private Integer ricavaOraPartenzaPianificato(Riga riga) {
		return parseSecondi(riga.getScheduledDeparture());
	}
	
	/**
	 * Seconds after midnight from the time of day; years before 1950 give null. Example: 08:15:30
	 * gives 8*3600 + 15*60 + 30 = 29730.
	 */
	private Integer parseSecondi(Date data) {
		if (data == null) return null;
				
		Calendar c = Calendar.getInstance();
		c.setTime(data);
		
		if (c.get(Calendar.YEAR) < 1950) return null;
		
		return c.get(Calendar.HOUR_OF_DAY) * 3_600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
	}
	
	private Integer parseSecondi(String testo) {
		try {
			// SimpleDateFormat fills missing date fields with 1 January 1970, so a valid time
			// passes the year check; text that does not parse gives null.
			Date data = timeFormat.parse(testo);
			
			Calendar c = Calendar.getInstance();
			c.setTime(data);
			
			if (c.get(Calendar.YEAR) < 1950) return null;
			
			return c.get(Calendar.HOUR_OF_DAY) * 3_600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
		} catch (ParseException ex) {
			return null;
		}
	}
	
	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
	}

	@Override
	public void aggiornaBottoneSalva() {
	}

	private boolean isPercorsoUguale(IDTreno idTreno, IDTreno idTreno2) {
		LinkedList<DatiPercorsoLocalita> p1 = interfacciaOrario.getTreni().getPercorso(idTreno);
		// The first route is always read from the interface; the second comes from the per-run
		// cache and is cached when new.
		LinkedList<DatiPercorsoLocalita> p2 = mapIdTrenoPercorsi.getOrDefault(idTreno2, interfacciaOrario.getTreni().getPercorso(idTreno2));
		
		if (!mapIdTrenoPercorsi.containsKey(idTreno2)) mapIdTrenoPercorsi.put(idTreno2, p2);
		
		return isPercorsiCoincidenti(p1, p2);
	}
	
	/**
	 * True exactly when both routes have the same length and the same location at every position;
	 * the arc checks and the time checks do not change the result. Example: A-B-C against A-B-C
	 * with other times gives true, A-B against A-C gives false.
	 */
	private boolean isPercorsiCoincidenti(LinkedList<DatiPercorsoLocalita> percorso1, LinkedList<DatiPercorsoLocalita> percorso2) {
		if (percorso1.size() != percorso2.size()) return false;
		
		for (int i = 0; i < percorso1.size(); i++) {
			DatiPercorsoLocalita dpl1 = percorso1.get(i);
			DatiPercorsoLocalita dpl2 = percorso2.get(i);
			
			if (dpl1.idLocalita != dpl2.idLocalita) return false;
            
            if (dpl1.datiPercorsoArco == null && dpl2.datiPercorsoArco != null ||
                dpl1.datiPercorsoArco != null && dpl2.datiPercorsoArco == null ||
                dpl1.datiPercorsoArco == null || dpl2.datiPercorsoArco == null ||
                dpl1.datiPercorsoArco.idArco != dpl1.datiPercorsoArco.idArco) {
                // Do nothing
            }
            
            // Differing times are only printed to standard output, naming the train of the second
            // route and the passage.
            if (dpl1.oraArrivo != null && !dpl1.oraArrivo.equals(dpl2.oraArrivo)) {
                System.out.println("treno " + interfacciaOrario.getTreni().getNumeroTreno(percorso2.getFirst().idTreno) + ": ora arrivo al passaggio " + dpl1.passaggio + " non coincidente");
            }
            
            if (dpl1.oraPartenza != null && !dpl1.oraPartenza.equals(dpl2.oraPartenza)) {
                System.out.println("treno " + interfacciaOrario.getTreni().getNumeroTreno(percorso2.getFirst().idTreno) + ": ora partenza al passaggio " + dpl1.passaggio + " non coincidente");
            }
		}
		
		return true;
	}
	
	private void inizializzaLog() {
		// Both are cleared so that a failure below leaves them null, which carica treats as a
		// reason to stop.
		logWriter = null;
		log = null;
		
		if (jCheckBoxLogSuFile.isSelected()) {
			File f = new File(placeHolderLogFile.getText().trim());

			if (!f.exists()) {
				try {
					// A missing log file is created first; a file that cannot be created or
					// written to aborts with a warning.
					f.createNewFile();

					if (!f.canWrite()) {
						TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaPianificatoDaRHB.fileLogNonCorretto"), testi.getString("ImportaPianificatoDaRHB.fileLogNonCorrettoTitolo"), JOptionPane.WARNING_MESSAGE);
						return;
					}
				} catch (IOException ex) {
					TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaPianificatoDaRHB.fileLogNonCorretto"), testi.getString("ImportaPianificatoDaRHB.fileLogNonCorrettoTitolo"), JOptionPane.WARNING_MESSAGE);
					return;
				}
			}
			
			try {
				logFile = f;

				// FileWriter opened this way overwrites an existing file, so each run starts the
				// log afresh.
				FileWriter fw = new FileWriter(logFile.getAbsoluteFile());
				logWriter = new BufferedWriter(fw);
			} catch (IOException ex) {
				TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaPianificatoDaRHB.fileLogNonCorretto"), testi.getString("ImportaPianificatoDaRHB.fileLogNonCorrettoTitolo"), JOptionPane.WARNING_MESSAGE);
				return;
			}
		} else {
			logFile = null;
			// Without file logging, messages go to a new ParserLog window per run.
			log = new ParserLog();

			log.setVisible(true);
		}
	}
	
	private void addEvent(String messaggio) {
		// Relies on inizializzaLog having set either logFile with logWriter or the log window.
		if (logFile != null) {
			try {
				logWriter.write(messaggio);
				logWriter.newLine();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		} else {
			log.addEvent(messaggio);
		}
	}
	
	/**
	 * Runs carica off the event thread so the window stays responsive; carica clears the owner's
	 * threadImportazione when it ends.
	 */
	private class ThreadImportazione extends Thread {
		
		ImportaPianificatoDaRHB importaDaRHB;

		public ThreadImportazione(ImportaPianificatoDaRHB importaDaRHB) {
			this.importaDaRHB = importaDaRHB;
		}
		
		@Override
		public void run() {
			importaDaRHB.carica();
		}
	}
}
