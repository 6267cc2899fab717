/*
 * Provides a Swing window for creating and editing one railway line as a table of rows, each row a
 * location with a progressive value, an edge type and a gestore, and turns the table into
 * infrastructure changes on save. The rows live in ModelloLinea and are shown through
 * TableModelLinea, while mapSpostamenti follows every loaded row to its current position, or to
 * null once it has been deleted. The first insertion or the first allowed deletion sets
 * statoEditing to AGGIUNTA or CANCELLAZIONE, and the other kind of edit stays blocked until a save
 * resets the panel. salvaLinea validates the rows and writes locations and paired direct/inverse
 * edges. It splits, merges or renumbers edges as mapSpostamenti dictates, moves trains, train
 * groups and corridors onto the new edges, and can build a default station layout for newly
 * created locations. A scenario that is not editable, or a connection check that fails when the
 * window opens, leaves the window READONLY.
 */
package com.cymelia.editorlinee;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.DatiMatriceStazione;
import com.cymelia.fondamentali.ExcelAdapter;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.MiscUtils;
import com.cymelia.fondamentali.Pair;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SearchField;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.orari.OrarioTreno;
import com.cymelia.fondamentali.orari.PianificatoTreni;
import com.cymelia.fondamentali.tabelle.AutoComboBox;
import com.cymelia.fondamentali.tabelle.AutoComboBoxCellEditor;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.infrastruttura.Infrastruttura;
import com.cymelia.motoreOrario.manovre.ConflittoCorrispondenzeException;
import com.cymelia.motoreOrario.manovre.ConflittoCorrispondenzeNoEquivalentTrainPartException;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.RerouteException;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiItinerarioDrittaBivio;
import com.cymelia.strutture.DatiItinerarioDrittaStazione;
import com.cymelia.strutture.DatiLineaProgressive;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTipoDiArco;
import com.cymelia.strutture.DatiTipoDiLocalita;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.IDatiLinea;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Besides the frame behaviour inherited from TrenoFrame, the class receives timetable refreshes
 * through dataRefreshed and exposes print, save and close; save only forwards to salvaLinea.
 */
public class EditorLinee extends TrenoFrame implements  AcceleratedWindow,
		                                               TimetableRefreshable {
	

	TrenoBase trenoBase;
	/**
	 * Point of the last right-click on the table, stored by clickSuTabella and read by the
	 * insert-rows action to find the row; while it is null that action does nothing.
	 */
	private Point             clickPoint = null; 
	/**
	 * True while there are unsaved edits. It enables the save button and makes close ask for
	 * confirmation. salvaLinea returns at once while it is false, and dataRefreshed does not
	 * reload the lists over pending edits while it is true.
	 */
	private boolean           isModificato = false;
	/**
	 * Set only by the constructor that receives prepared rows, so that shouldGenerateStationLayout
	 * returns true whatever the checkbox says.
	 */
	private boolean           forceStationLayoutGeneration = false;
	/**
	 * null means no edit has begun on an existing line. possoAggiungere and the add-location
	 * button move it to AGGIUNTA, possoEliminare moves it to CANCELLAZIONE, and resetPanel puts it
	 * back to null after a save. CREAZIONE is set only for a new line, and READONLY blocks every
	 * change.
	 */
	private StatoEditing      statoEditing;
	ResourceBundle            testi;
	private InterfacciaOrario interfacciaOrario;
	private IDatiTipoCodice   tipoCodice;
	/**
	 * null while a new line is being created; the creation branch of salvaLinea assigns it from
	 * the line it creates.
	 */
	private Integer           idLinea;
	private IDatiLinea        datiLinea = null;
	ModelloLinea              modello;
	TableModelLinea           tableModelLinea;
	private AutoComboBoxCellEditor cellEditor;
	/**
	 * The key is a row's 1-based position when the line was loaded, and the value is where that
	 * row sits now, or null once it has been deleted. Starting from {1→1, 2→2, 3→3}, inserting two
	 * rows before row 2 gives {1→1, 2→4, 3→5}; deleting row 2 instead gives {1→1, 2→null, 3→2}.
	 * salvaLinea reads gaps and shifts in this map to decide which edges to create, split, merge
	 * or renumber.
	 */
	private Map<Integer, Integer>  mapSpostamenti;
	/**
	 * Written by possoEliminare just before it refuses a deletion, so the delete actions can name
	 * the provenance and destination locations of the blocking edge in their message.
	 */
	private DatiArco arcoNonEliminabile = null;
	/**
	 * Written by possoEliminare when a corridor blocks a deletion; its name goes into the error
	 * message, or "?" when it is null.
	 */
	private IDatiCorridoio corridoioNonEliminabile = null;
	/**
	 * One pair per model row, supplied only by the second constructor: the key tells whether the
	 * side towards the previous row is double track, and the value tells the same for the side
	 * towards the next row. When present it replaces the edge-type test in
	 * creaLayoutDefaultNuoveStazioniEBivi, which indexes it by row number, so it needs one entry
	 * for every row.
	 */
	private List<Pair<Boolean, Boolean>> listCollegamentiMicroStazioni;
	/**
	 * Runs of selected rows stored as (first row, end row) pairs, rebuilt by
	 * aggiornaItemEditTipoDiArco on each right-click; the change-edge-type action rewrites the
	 * rows from the first one up to, but not including, the end row.
	 */
	private List<Pair<Integer, Integer>> listTratteSelezionate;
	/**
	 * Used only by getStringaTreniSuArco, to list the trains running on an edge inside error
	 * messages.
	 */
	private final PianificatoTreni pt;
	
	private enum         Diff {
		RIMOSSA,
		AGGIUNTA
	}
	
	enum                 StatoEditing {
		CREAZIONE,
		CANCELLAZIONE,
		AGGIUNTA,
		READONLY
	}

    /**
     * Costruttore di editor linee
     * @param idLinea id della linea da caricare (null per una nuova)
     */
    public EditorLinee(TrenoBase tb, Integer idLinea, 
    		           IDatiTipoCodice tipoCodice) {
    	trenoBase = tb;
    	this.idLinea = idLinea;
    	this.tipoCodice = tipoCodice;
    	
		// The texts bundle must carry a VersioneProgramma entry equal to the running program
		// version; a missing bundle or a different version ends the whole process through
		// System.exit(0) before any window is built.
		try {
	        testi = ResourceBundle.getBundle("com.cymelia.editorlinee.testi", TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
				System.exit(0);
        } catch (MissingResourceException e) {
            System.exit(0);
        }
		
		// The InterfacciaOrario obtained here is tied to this window and is handed back in close()
		// through releaseInterfacciaOrario.
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		
		pt = new PianificatoTreni(interfacciaOrario, trenoBase);

    	// The model is built before the line is loaded, and tableModelLinea is built before
    	// initComponents, which installs it on jTableLinea; renderer, listeners and cell editors
    	// are attached only after initComponents because they need the table and its columns.
    	modello           = new ModelloLinea(interfacciaOrario, tipoCodice);
    	
    	//Carica la linea, se tale ID è specificato
    	if (idLinea != null)
    		datiLinea = interfacciaOrario.getInfrastruttura().mapLinee().get(idLinea);
    	// caricaLinea receives null for a new line. When loading fails an error is shown and
    	// construction stops here, so none of the components, listeners or texts below are set up.
    	if (!modello.caricaLinea(datiLinea)) {
    		TrenoOptionPane.showMessageDialog(this, testi.getString("EditorLinee.caricamentoLineaFallito"), 
    				testi.getString("EditorLinee.errore"), 
    				2);
    		return;
    	}
    	
    	//Carica la tabella spostamenti
    	mapSpostamenti = new TreeMap<>();
    	// Starts every row at its own position: a loaded line of 3 rows gives {1→1, 2→2, 3→3}, and
    	// a line with no rows gives an empty map.
    	for (int i = 1; i <= modello.getSize(); i++)
    		mapSpostamenti.put(i, i);

    	//Crea il modello di visualizzazione
    	tableModelLinea = new TableModelLinea(this);
    	
    	//Genera l'interfaccia
    	initComponents();
    	aggiornaBottoneSalva();
    	// A new line starts in CREAZIONE with an empty status label. An existing line starts free
    	// (statoEditing null) and hides the remove-empty-rows item, so in this class that item is
    	// shown only for a new line.
    	if (idLinea == null) {
    		statoEditing = StatoEditing.CREAZIONE;
    		jLabelEditStatus.setText("");
    	}
    	else {
    		statoEditing = null;
    		jLabelEditStatus.setText(testi.getString("EditorLinee.statoEditingLibero"));
    		jMenuItemRimuoviRigheVuote.setVisible(false);
    	}
    	
    	//Imposta il renderer della tabella
    	jTableLinea.setDefaultRenderer(Object.class, new CellRenderer(modello, tableModelLinea));
    	
    	// Every insertion, removal or attribute change in the search box reruns the location
    	// search, so the selection follows the text as it is typed.
    	searchField.getDocument().addDocumentListener(new DocumentListener() {
			
			@Override
			public void removeUpdate(DocumentEvent e) {
				cercaTesto();
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				cercaTesto();
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				cercaTesto();
			}
		});
    	
    	//Carica i testi dell'interfaccia
    	caricaTesti();
    	
    	//Aggiunge un ExcelAdapter (copia e incolla)
    	new ExcelAdapter(jTableLinea);
    	
    	//Aggiorna i cell editor
    	aggiornaCellEditors();
    	
    	//Carica lista combo
    	aggiornaTipoCodiceEComboLocalita();
    	
    	//Se il nome linea viene modificato, modifica lo stato modificato
    	placeHolderTextFieldNomeLinea.getDocument().addDocumentListener(new DocumentListener() {
			
			@Override
			public void removeUpdate(DocumentEvent e) {
				setModificato(true);
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				setModificato(true);
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				setModificato(true);
			}
		});
    	
    	// Sets the JTable client property that stops cell editing when the table loses focus, so a
    	// value typed into a cell is committed before, for example, the save button is pressed.
    	jTableLinea.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    	
    	// When another mandatory code type exists besides the current one, a single warning is
    	// shown on opening, listing the other types' descriptions separated by ", ". salvaLinea
    	// later checks each new location against them through
    	// getAltroTipoCodiceObbligatorioEsistenzaNome.
    	if (esisteAltroTipoCodiceObbligatorio()) {
			String descAltriTipiCodiceObbligatori = "";
			for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice())
				if (dtc.isObbligatorio() && dtc.getID() != tipoCodice.getID()) {
					if (!descAltriTipiCodiceObbligatori.isEmpty())
						descAltriTipiCodiceObbligatori += ", ";
					descAltriTipiCodiceObbligatori += dtc.getDescrizione();
				}
			TrenoOptionPane.showMessageDialog(this, 
					MessageFormat.format(testi.getString("EditorLinee.warningImpossibileSalvareLocalitaTipoCodice"), 
							tipoCodice.getDescrizione(), descAltriTipiCodiceObbligatori),
					testi.getString("EditorLinee.warning"), 4);
		}

		// Restores the checkbox from the cross-database saved values, selected when nothing was
		// stored, and restores the frame state through SalvataggiFrame; close() writes both back.
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvatiCrossDatabase("EditorLinee");
		jCheckBoxGenerateStationLayout.setSelected((Boolean) valoriSalvati.getOrDefault("jCheckBoxGenerateStationLayout", true));
		SalvataggiFrame.carica(this, valoriSalvati);
		
		// Collects every edge used by the loaded rows together with its inverse, so checkGiri
		// examines the trains on the line in both directions; rows without an edge add nothing.
		Set<Integer> archiDaVerificare = new HashSet<>();
		for (int i = 0; i < modello.righe.size(); i++) {
			RigaModello rm = modello.righe.get(i);
			DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(rm.idArco);
			DatiArco daInv = getDatiArcoInverso(rm.idArco);
			if (da != null)
				archiDaVerificare.add(da.idArco);
			if (daInv != null)
				archiDaVerificare.add(daInv.idArco);
		}
		
		// In a non-editable scenario the connection check is skipped and the editor is read-only
		// from the start.
		if (!trenoBase.datiScenario.editabile) {
			statoEditing = StatoEditing.READONLY;
			jLabelEditStatus.setText(testi.getString("EditorLinee.statoEditingSolaLettura"));
			tableModelLinea.setIsReadOnly(true);
		}
		else
			try {
				// checkGiri throws when any train on the line fails the connection check. If the
				// exception names the connections it rejects, the user may delete them, after
				// which the check runs again. The editor stays editable only when the deletion
				// succeeded and the second check passed; otherwise it drops to READONLY.
				checkGiri(archiDaVerificare);
			}
			catch (ConflittoCorrispondenzeException e) {
				
				boolean isFixed = false;
				if (!e.getCorrispondenzeErrate().isEmpty()) {
					if (TrenoOptionPane.showConfirmDialog(this, 
							MessageFormat.format(
								testi.getString("EditorLinee.conflittiGiriRisolvibili"), 
								e.getMessage()), 
							testi.getString("EditorLinee.warning"), 
							7) == 11) {
						// eliminaGiriTreniPassaggi returns false when a deletion threw; the error
						// is shown and the editor ends up read-only.
						if (!eliminaGiriTreniPassaggi(e.getCorrispondenzeErrate()))
							TrenoOptionPane.showMessageDialog(this, 
									testi.getString("EditorLinee.erroreEliminazioneGiri"), 
									testi.getString("EditorLinee.errore"), 
									2);
						else {
							isFixed = true;
							try {
								checkGiri(archiDaVerificare);
							}
							catch (ConflittoCorrispondenzeException e2) {
								TrenoOptionPane.showMessageDialog(this, 
										MessageFormat.format(
												testi.getString("EditorLinee.conflittiGiri"), 
												e2.getMessage()), 
										testi.getString("EditorLinee.warning"), 
										4);
								isFixed = false;
							}
						}
						
					}
				}
				else
					TrenoOptionPane.showMessageDialog(this, 
							MessageFormat.format(
								testi.getString("EditorLinee.conflittiGiri"), 
								e.getMessage()), 
							testi.getString("EditorLinee.warning"), 
							4);
				
				// Reached when the user declined the deletion, when no connection could be offered
				// for deletion, or when the deletion or the second check failed.
				if (!isFixed) {
					statoEditing = StatoEditing.READONLY;
					jLabelEditStatus.setText(testi.getString("EditorLinee.statoEditingSolaLettura"));
					tableModelLinea.setIsReadOnly(true);
				}
			}
		
    }
    
    /**
     * Deletes the given connections inside one action group, so they form a single unit in the
     * action manager. The try surrounds the whole loop, so the first exception skips the remaining
     * connections; the group is committed in either case and the result is false.
     */
    private boolean eliminaGiriTreniPassaggi(Set<Integer> setCorrispondenzeErrate) {
    	boolean success = true;
		interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
		
		try {
			for (int corrispondenza : setCorrispondenzeErrate)
				interfacciaOrario.getManovre().eliminaGiroTreni(corrispondenza);
		} catch (Exception e) {	success = false; e.printStackTrace();}
		
		interfacciaOrario.getAzioniManager().commitGruppoAzioni();
		
		return success;
	}

	/**
	 * Builds a line directly from prepared rows. It runs the main constructor with a null id
	 * (CREAZIONE), fills in the name and rows, forces station-layout generation and saves at once.
	 * Setting the name fires the name-field listener, which marks the editor modified; without
	 * that salvaLinea would return without saving. Afterwards the window is read-only and the
	 * editing controls are hidden.
	 */
	EditorLinee(TrenoBase tb, String nome, 
                IDatiTipoCodice tipoCodice,
                List<RigaModello> listRigheModello,
                List<Pair<Boolean, Boolean>> listCollegamentiMicroStazioni) {
		this(tb, (Integer) null, tipoCodice);
        placeHolderTextFieldNomeLinea.setText(nome);
        ModelloLinea modello = this.modello;
        // righeOriginali and righe become the same list object here, so a change made through one
        // is seen through the other.
        this.modello.righeOriginali = listRigheModello;
        modello.righe = listRigheModello;
        tableModelLinea.fireTableDataChanged();
		// Must be set before save(), which reads it when building station layouts.
		this.listCollegamentiMicroStazioni = listCollegamentiMicroStazioni;
		forceStationLayoutGeneration = true;
        save();
        statoEditing = StatoEditing.READONLY;
        jComboBoxNuovaLocalita.setVisible(false);
        jButtonNuovaLocalita.setVisible(false);
        jButtonFixSelectedStations.setVisible(false);
        jButtonSalva.setVisible(false);
        jCheckBoxGenerateStationLayout.setVisible(false);
	}
	
	/**
	 * Every change of the modified flag also refreshes the save button.
	 */
	void setModificato(boolean modificato) {
		isModificato = modificato;
		aggiornaBottoneSalva();
	}

	@Override
	public final void aggiornaBottoneSalva() {
		if (isModificato)
			jButtonSalva.setEnabled(true);
		else aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
	}
	
	/**
	 * Blank or whitespace-only text leaves the selection unchanged; otherwise the trimmed text is
	 * searched.
	 */
	private void cercaTesto() {
		if (!searchField.getText().trim().isEmpty()) {
			String s = searchField.getText().trim();
			cercaTesto(s);
		}
	}
	
	/**
	 * modello.getRigaLocalita returns the matching row or null, and a miss selects row 0. The
	 * chosen row becomes the only selection and is scrolled into view.
	 */
	private void cercaTesto(String s) {
		Integer row = modello.getRigaLocalita(s);
		if (row == null)
			row = 0;

		jTableLinea.getSelectionModel().setSelectionInterval(row, row);
		jTableLinea.scrollRectToVisible(new Rectangle(jTableLinea.getCellRect(row, 0, true)));
	}
    
    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPopupMenu = new javax.swing.JPopupMenu();
        jMenuItemInserisciRighe = new javax.swing.JMenuItem();
        jMenuItemEliminaRighe = new javax.swing.JMenuItem();
        jMenuItemShiftProgressive = new javax.swing.JMenuItem();
        jMenuItemRimuoviRigheVuote = new javax.swing.JMenuItem();
        jMenuItemCambiaTipoDiArco = new javax.swing.JMenuItem();
        jPanelEditorLinee = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTableLinea = new RXTable();
        placeHolderTextFieldNomeLinea = new PlaceHolderTextField();
        jComboBoxNuovaLocalita = new javax.swing.JComboBox<>();
        jButtonNuovaLocalita = new javax.swing.JButton();
        jButtonSalva = new javax.swing.JButton();
        jLabelTipoCodice = new javax.swing.JLabel();
        searchField = new SearchField();
        jTextFieldTipoCodice = new javax.swing.JTextField();
        jLabelSearchStation = new javax.swing.JLabel();
        jButtonFixSelectedStations = new javax.swing.JButton();
        jLabelEditStatus = new javax.swing.JLabel();
        jCheckBoxGenerateStationLayout = new JCheckBox();

        // Texts such as "jMenuItem1", "save" or "new loc" are placeholders; caricaTesti replaces
        // them from the resource bundle after initComponents.
        jMenuItemInserisciRighe.setText("jMenuItem1");
        jMenuItemInserisciRighe.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemInserisciRigheActionPerformed(evt);
            }
        });
        jPopupMenu.add(jMenuItemInserisciRighe);

        jMenuItemEliminaRighe.setText("jMenuItem1");
        jMenuItemEliminaRighe.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemEliminaRigheActionPerformed(evt);
            }
        });
        jPopupMenu.add(jMenuItemEliminaRighe);

        jMenuItemShiftProgressive.setText("jMenuItem1");
        jMenuItemShiftProgressive.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemShiftProgressiveActionPerformed(evt);
            }
        });
        jPopupMenu.add(jMenuItemShiftProgressive);

        jMenuItemRimuoviRigheVuote.setText("jMenuItem1");
        jMenuItemRimuoviRigheVuote.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemRimuoviRigheVuoteActionPerformed(evt);
            }
        });
        jPopupMenu.add(jMenuItemRimuoviRigheVuote);

        jMenuItemCambiaTipoDiArco.setText("jMenuItem1");
        jMenuItemCambiaTipoDiArco.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemCambiaTipoDiArcoActionPerformed(evt);
            }
        });
        jPopupMenu.add(jMenuItemCambiaTipoDiArco);

        // With DO_NOTHING_ON_CLOSE the window closes only through close(), which keeps it open
        // when the user does not confirm discarding edits.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jScrollPane1.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jTableLinea.setModel(tableModelLinea);
        // The mouse listener passes clicks to jTableLineaMouseClicked, which opens the popup menu
        // on right-clicks.
        jTableLinea.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTableLineaMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jTableLinea);

        placeHolderTextFieldNomeLinea.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                placeHolderTextFieldNomeLineaFocusLost(evt);
            }
        });

        jComboBoxNuovaLocalita.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jComboBoxNuovaLocalitaKeyReleased(evt);
            }
        });

        jButtonNuovaLocalita.setText("new loc");
        jButtonNuovaLocalita.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonNuovaLocalitaActionPerformed(evt);
            }
        });

        jButtonSalva.setText("save");
        jButtonSalva.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSalvaActionPerformed(evt);
            }
        });

        jLabelTipoCodice.setText("type n");

        jTextFieldTipoCodice.setEditable(false);

        jLabelSearchStation.setText("search stat");

        jButtonFixSelectedStations.setText("fix stations");
        jButtonFixSelectedStations.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonFixSelectedStationsActionPerformed(evt);
            }
        });

        jLabelEditStatus.setText("edit status");

        // This default is overwritten by the constructor from the saved values.
        jCheckBoxGenerateStationLayout.setSelected(true);
        jCheckBoxGenerateStationLayout.setText("jCheckBoxGenerateStationLayout");

        javax.swing.GroupLayout jPanelEditorLineeLayout = new javax.swing.GroupLayout(jPanelEditorLinee);
        jPanelEditorLinee.setLayout(jPanelEditorLineeLayout);
        jPanelEditorLineeLayout.setHorizontalGroup(
            jPanelEditorLineeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelEditorLineeLayout.createSequentialGroup()
                .addGap(8, 8, 8)
                .addGroup(jPanelEditorLineeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 846, Short.MAX_VALUE)
                    .addComponent(placeHolderTextFieldNomeLinea, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanelEditorLineeLayout.createSequentialGroup()
                        .addComponent(jComboBoxNuovaLocalita, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonNuovaLocalita)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jLabelEditStatus)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonFixSelectedStations))
                    .addGroup(jPanelEditorLineeLayout.createSequentialGroup()
                        .addComponent(jButtonSalva)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jLabelTipoCodice)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextFieldTipoCodice, javax.swing.GroupLayout.PREFERRED_SIZE, 100, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jCheckBoxGenerateStationLayout)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jLabelSearchStation)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(searchField, javax.swing.GroupLayout.PREFERRED_SIZE, 120, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addGap(8, 8, 8))
        );
        jPanelEditorLineeLayout.setVerticalGroup(
            jPanelEditorLineeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelEditorLineeLayout.createSequentialGroup()
                .addGap(8, 8, 8)
                .addComponent(placeHolderTextFieldNomeLinea, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 394, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelEditorLineeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelEditorLineeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jComboBoxNuovaLocalita, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(jButtonNuovaLocalita))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelEditorLineeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jButtonFixSelectedStations)
                        .addComponent(jLabelEditStatus)))
                .addGap(10, 10, 10)
                .addGroup(jPanelEditorLineeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonSalva)
                    .addComponent(jLabelTipoCodice)
                    .addComponent(searchField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jTextFieldTipoCodice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelSearchStation)
                    .addComponent(jCheckBoxGenerateStationLayout))
                .addGap(8, 8, 8))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanelEditorLinee, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanelEditorLinee, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        close();
    }//GEN-LAST:event_formWindowClosing
    
    /**
     * Read-only editors ignore the button; otherwise the click goes to save, which calls
     * salvaLinea.
     */
    private void jButtonSalvaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSalvaActionPerformed
    	if (statoEditing == StatoEditing.READONLY)
    		return;
        save();
    }//GEN-LAST:event_jButtonSalvaActionPerformed

    /**
     * Inverts mapSpostamenti into current position → original position, leaving out deleted rows.
     * For {1→1, 2→null, 3→2} it returns {1→1, 2→3}. As a TreeMap it keeps current positions in
     * ascending order, which salvaLinea relies on through firstKey and lastKey.
     */
    private TreeMap<Integer, Integer> getMapSpostamentiInversa() {
    	TreeMap<Integer, Integer> mapSpostamentiInv = new TreeMap<>();
    	
    	for (Integer i : mapSpostamenti.keySet())
    		if (mapSpostamenti.get(i) != null)
    		    mapSpostamentiInv.put(mapSpostamenti.get(i), i);
    	return mapSpostamentiInv;
    }
    
    /**
     * Moves every loaded row now at position pos or later down by n. Positions left free hold no
     * loaded row, so isNuovoPassaggio reports them as new. With {1→1, 2→2, 3→3}, pos 2 and n 2
     * give {1→1, 2→4, 3→5}.
     */
    private void spostamentiInserisci(int pos, int n) {
    	Map<Integer, Integer> mapSpostamentiInv = getMapSpostamentiInversa();
    	List<Integer> keysInv = new LinkedList<>(mapSpostamentiInv.keySet());
    	Collections.sort(keysInv, Collections.reverseOrder());
    	
    	spostamentiShifta(getSetRigheAPartireDa(pos), n);
    }
    
    /**
     * Takes 1-based current positions. Starting from the highest, each position marks its loaded
     * row as deleted and moves every row after it up by one. Going from the top down means the
     * inverse map computed once at the start stays valid for the lower positions still to do. With
     * {1→1, 2→2, 3→3, 4→4} and rows {2, 3}, row 3 goes first and gives {…, 3→null, 4→3}; then row
     * 2 gives {1→1, 2→null, 3→null, 4→2}.
     */
    private void spostamentiElimina(Set<Integer> righe) {
    	Map<Integer, Integer> mapSpostamentiInv = getMapSpostamentiInversa();
    	List<Integer> listRighe = new LinkedList<>(righe);
    	Collections.sort(listRighe, Collections.reverseOrder());
    	for (Integer r : listRighe) {
    		if (mapSpostamentiInv.containsKey(r))
    		    mapSpostamenti.put(mapSpostamentiInv.get(r), null);
    		spostamentiShifta(getSetRigheAPartireDa(r+1), -1);
    	}
    }
    
    /**
     * Returns the current positions of surviving loaded rows that are n or beyond.
     */
    private Set<Integer> getSetRigheAPartireDa(int n) {
    	Map<Integer, Integer> mapSpostamentiInv = getMapSpostamentiInversa();
    	Set<Integer> nSet = new HashSet<>();
    	for (Integer i : mapSpostamentiInv.keySet())
    		if (i >= n)
    			nSet.add(i);
    	return nSet;
    }
    
    /**
     * A positive shift adds nShift to each given position, walking from the highest down. For a
     * negative shift, positions forming an unbroken run from 1 (1, 2, 3, …) are first dropped from
     * the set, and each remaining position then decreases by exactly one; spostamentiElimina, the
     * caller that passes a negative value, passes −1.
     */
    private void spostamentiShifta(Set<Integer> righe, int nShift) {
    	Map<Integer, Integer> mapSpostamentiInv = getMapSpostamentiInversa();
    	Set<Integer> toShift = new HashSet<>(righe);
    	
    	if (nShift > 0) {
    		List<Integer> shiftDownList = new LinkedList<>(toShift);
    		Collections.sort(shiftDownList, Collections.reverseOrder());
    		
    		for (Integer r : shiftDownList)
    			if (mapSpostamentiInv.containsKey(r))
    				mapSpostamenti.put(mapSpostamentiInv.get(r), r + nShift);
    	}
    	else 
    	if (nShift < 0) {
    		int min = 1;
    		while (toShift.contains(min)) {
    			toShift.remove(min);
    			min++;
    		}
    		List<Integer> shiftUpList = new LinkedList<>();
    		
    		for (Integer i : toShift)
    			shiftUpList.add(i);
    		
    		Collections.sort(shiftUpList);
    		
    		for (Integer r : shiftUpList)
    			if (mapSpostamentiInv.containsKey(r))
    			    mapSpostamenti.put(mapSpostamentiInv.get(r), r - 1);
    	}
    }
    
    /**
     * Inserts rows at the right-clicked row. Nothing happens without a stored click point, for a
     * click outside any row, or in CANCELLAZIONE. The prompt repeats until a positive integer is
     * entered or the dialog is cancelled, and a non-number or a value of 0 or less shows an error
     * and asks again. possoAggiungere may switch the editor to AGGIUNTA, and it refuses in
     * read-only or deletion mode.
     */
    private void jMenuItemInserisciRigheActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemInserisciRigheActionPerformed
    	int rowAtPoint;
    	if (clickPoint == null)
    		return;
        if ((rowAtPoint = jTableLinea.rowAtPoint(clickPoint)) < 0)
        	return;
        if (statoEditing == StatoEditing.CANCELLAZIONE)
        	return;
        
        rowAtPoint = jTableLinea.convertRowIndexToModel(rowAtPoint);
        while (true) {
            try {
                String res =  
                		TrenoOptionPane.showInputDialog(this, 
                				testi.getString("EditorLinee.numeroRigheDaInserire"), 
                				testi.getString("EditorLinee.numeroRigheDaInserireTitolo"), 
                				5);
                if (res == null)
                    return;
                int nRighe = Integer.parseInt(res);
                if (nRighe <= 0)
                	throw new Exception();
                
                if (!possoAggiungere())
                	return;
                
                modello.inserisciRighe(rowAtPoint, nRighe);
                // The model index is 0-based and mapSpostamenti is 1-based, so the clicked row's
                // own position is rowAtPoint + 1, and that row moves down together with everything
                // after it: clicking row 0 and adding 2 rows moves loaded row 1 to position 3.
                spostamentiInserisci(rowAtPoint + 1, nRighe);
                setModificato(true);
                
                break;
            } catch (Exception ex) {
                TrenoOptionPane.showMessageDialog(this, 
                		testi.getString("EditorLinee.numeroRigheDaInserireNonValido"), 
                		testi.getString("EditorLinee.numeroRigheDaInserireNonValidoTitolo"), 
                		2);
            }
        }
        // Runs only after the loop breaks on success; a cancelled prompt or a refusal returns
        // before this line.
        tableModelLinea.fireTableDataChanged();
    }//GEN-LAST:event_jMenuItemInserisciRigheActionPerformed

    private void jMenuItemEliminaRigheActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemEliminaRigheActionPerformed
        //Ottiene la selezione delle righe
        int [] selectedRows = jTableLinea.getSelectedRows();
        int    rowCount     = jTableLinea.getRowCount();
        if (selectedRows.length == 0)
            return;
        
        //Imposta un TreeSet con le righe da eliminare
        TreeSet<Integer> rows = new TreeSet<>();
        
        //Controlla che le righe siano valide
        TreeSet<Integer> sRows = new TreeSet<>();
        // Deletion needs more than one row in the table. Each valid index goes into rows as a
        // 0-based model index and into sRows as the 1-based position that mapSpostamenti uses, so
        // row 2 becomes 3.
        if (selectedRows.length > 0 && rowCount > 1) {
            for (int row : selectedRows)
            	if (row >= 0 && row < modello.getSize()) {
            		rows.add(row);
            		sRows.add(row+1);
            	}
        }
        
        //Crea la lista dei cambi chilometrici eliminati
        List<Integer> cambiChilometricheEliminati = new ArrayList<>();
        //Controlla che ciascuna riga sia eliminabile
        for (Integer row : rows) {
            // idArcoOut is the edge stored on the row itself and idArcoIn the edge stored on the
            // previous row, with none for the first row; possoEliminare checks both edges and
            // their inverses.
            Integer idArcoOut = modello.righe.get(row).idArco;
            Integer idArcoIn  = row == 0 ? null : modello.righe.get(row-1).idArco;
            // A row whose memorized new progressive differs from its memorized progressive carries
            // a change of progressive; deleting it needs a confirmation and a new progressive for
            // the next surviving row.
            if (modello.righe.get(row).nuovaProgressivaMem != null && 
            	!Objects.equals(modello.righe.get(row).progressivaMem, modello.righe.get(row).nuovaProgressivaMem))
            	cambiChilometricheEliminati.add(row);
            RisultatoPermessoCancellazione rpc;
            // The first allowed call also switches a free editor to CANCELLAZIONE, so the state
            // can change even when a later row is refused.
            if ((rpc = possoEliminare(idArcoOut, idArcoIn)).getPermessoCancellazione() == PermessoCancellazione.CONSENTITA)
                continue;
            // arcoNonEliminabile is whatever possoEliminare last stored; when it is null the
            // location names passed to the message are null too.
            String prov = arcoNonEliminabile == null ? null : 
            	interfacciaOrario.getInfrastruttura().getNomeLocalita(arcoNonEliminabile.idLocalitaProvenienza, tipoCodice.getID());
            String dest = arcoNonEliminabile == null ? null : 
            	interfacciaOrario.getInfrastruttura().getNomeLocalita(arcoNonEliminabile.idLocalitaDestinazione, tipoCodice.getID());
            String messaggioErrore;
            switch (rpc.getPermessoCancellazione()) {
			case STATO_INCOMPATIBILE:
				messaggioErrore = testi.getString("EditorLinee.operazioneNonConsentita");
				break;
			case TRENI_RIBATTUTA:
				messaggioErrore = MessageFormat.format(testi.getString("EditorLinee.arcoNonEliminabilePerTreniInRibattuta"), prov, dest,
						interfacciaOrario.getTreni().getNumeroTreno(rpc.getIdTreno()));
				break;
			case FAMIGLIE_RIBATTUTA:
				messaggioErrore = MessageFormat.format(testi.getString("EditorLinee.arcoNonEliminabilePerFamiglieInRibattuta"), prov, dest,
						interfacciaOrario.getFamiglie().getDescrizioneFamiglia(rpc.getIdFamiglia()));
				break;
			case TRENI_ESISTENTI_PRIMO_ARCO:
				messaggioErrore = MessageFormat.format(testi.getString("EditorLinee.arcoNonEliminabilePerUtilizzoTreniPrimoArco"), prov, dest,
						interfacciaOrario.getTreni().getNumeroTreno(rpc.getIdTreno()));
				break;
			case TRENI_ESISTENTI_ULTIMO_ARCO:
				messaggioErrore = MessageFormat.format(testi.getString("EditorLinee.arcoNonEliminabilePerUtilizzoTreniUltimoArco"), prov, dest,
						interfacciaOrario.getTreni().getNumeroTreno(rpc.getIdTreno()));
				break;
			case FAMIGLIE_ESISTENTI_PRIMO_ARCO:
				messaggioErrore = MessageFormat.format(testi.getString("EditorLinee.arcoNonEliminabilePerUtilizzoFamigliePrimoArco"), prov, dest,
						interfacciaOrario.getFamiglie().getDescrizioneFamiglia(rpc.getIdFamiglia()));
				break;
			case FAMIGLIE_ESISTENTI_ULTIMO_ARCO:
				messaggioErrore = MessageFormat.format(testi.getString("EditorLinee.arcoNonEliminabilePerUtilizzoFamiglieUltimoArco"), prov, dest,
						interfacciaOrario.getFamiglie().getDescrizioneFamiglia(rpc.getIdFamiglia()));
				break;
			case CORRIDOI_ESISTENTI:
				messaggioErrore = MessageFormat.format(testi.getString("EditorLinee.localitaNonEliminabilePerUtilizzoCorridoio"), corridoioNonEliminabile == null ? "?" : corridoioNonEliminabile.getNomeCorridoio());
				break;
			default:
				// The default case shows the resource key itself as the message text.
				messaggioErrore = "EditorLinee.impossibileCompletareOperazione";
				break;
            
            }
            TrenoOptionPane.showMessageDialog(this, 
            		messaggioErrore,
                    testi.getString("EditorLinee.impossibileCompletareOperazione"), 
                    2);
            // The first refusal ends the action with no row removed.
            return;
        }
        
        if (!cambiChilometricheEliminati.isEmpty()) {
        	if (TrenoOptionPane.showConfirmDialog(this, 
        			testi.getString("EditorLinee.confermaEliminazioneCambioChilometrica"), 
        			testi.getString("EditorLinee.conferma"), 
        			10) != 11)
        		return;
        	
        	//Ricalcola le progressive delle righe successive ai cambi chilometrici eliminati
        	Map<Integer, Integer> mapSuccessiviCambiChilometricheEliminate = new LinkedHashMap<>();
        	Integer lastRow = null;
        	for (Integer cambio : cambiChilometricheEliminati) {
        		int row = cambio;
        		// For a run of consecutive deleted rows starting at row, the loop walks forward.
        		// The value for row + 1 is the previous row's effective progressive (its
        		// nuovaProgressiva when set, or 0 when there is no previous row), plus the length
        		// of the entering edge, plus the length of the outgoing edge. When row + 1 is
        		// deleted too, its value is carried on and its entry removed. With the previous
        		// row at 10 and edges of 3 and 4 around deleted row 2, row 3 gets 10 + 3 + 4 = 17.
        		// lastRow skips changes already covered by an earlier run.
        		if (lastRow == null || row > lastRow) {
        			while (true) {
        				lastRow = row;
        				int lunghezzaArcoEntrante = modello.getRiga(row-1) == null ? 0 : 
        					modello.getRiga(row-1).idArco == null ? 0 : 
        						interfacciaOrario.getInfrastruttura().mapArchi().get(modello.getRiga(row-1).idArco).lunghezza;
        				int lunghezzaArcoUscente = modello.getRiga(row).idArco == null ? 0 : 
        					interfacciaOrario.getInfrastruttura().mapArchi().get(modello.getRiga(row).idArco).lunghezza;
        				int progressivaDaImpostare = modello.getRiga(row-1) == null ? 0 : 
        					(modello.getRiga(row-1).nuovaProgressiva != null ? modello.getRiga(row-1).nuovaProgressiva : modello.getRiga(row-1).progressiva);
        				
        				mapSuccessiviCambiChilometricheEliminate.put(row + 1, 
        						(mapSuccessiviCambiChilometricheEliminate.containsKey(row) ? mapSuccessiviCambiChilometricheEliminate.get(row) : progressivaDaImpostare + lunghezzaArcoEntrante) + lunghezzaArcoUscente);
        				if (mapSuccessiviCambiChilometricheEliminate.containsKey(row))
        					mapSuccessiviCambiChilometricheEliminate.remove(row);
        				row++;
        				
        				if (!rows.contains(row))
        					break;
        			}
        		}
        	}
        	// The successor keeps its old progressive as nuovaProgressiva, unless it already had
        	// one, so the change of progressive moves onto it, while progressiva takes the
        	// computed continuation.
        	for (int successivo : mapSuccessiviCambiChilometricheEliminate.keySet()) {
        		if (modello.getRiga(successivo).nuovaProgressiva == null)
        			modello.getRiga(successivo).nuovaProgressiva = modello.getRiga(successivo).progressiva;
        		modello.getRiga(successivo).progressiva = mapSuccessiviCambiChilometricheEliminate.get(successivo);
        	}
        }
        
        //Chiama l'eliminazione delle righe
        modello.eliminaRighe(rows);
        spostamentiElimina(sRows);
        setModificato(true);
        tableModelLinea.fireTableDataChanged();
    }//GEN-LAST:event_jMenuItemEliminaRigheActionPerformed

    private void jMenuItemShiftProgressiveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemShiftProgressiveActionPerformed
        // The prompt repeats until an integer is parsed and applied or the dialog is cancelled;
        // any exception, including one from shiftProgressive, shows the error and asks again.
        while (true) {
            try {
                String res =  
                		TrenoOptionPane.showInputDialog(this, 
                				testi.getString("EditorLinee.valoreShift"), 
                				testi.getString("EditorLinee.valoreShiftTitolo"), 
                				5);
                if (res == null)
                    return;
                int shift = Integer.parseInt(res);
                shiftProgressive(shift);
                break;
            } catch (Exception ex) {
                TrenoOptionPane.showMessageDialog(this, 
                		testi.getString("EditorLinee.valoreShiftNonValido"), 
                		testi.getString("EditorLinee.valoreShiftNonValidoTitolo"), 
                		2);
            }
        }
    }//GEN-LAST:event_jMenuItemShiftProgressiveActionPerformed

    /**
     * Adds shift to the progressives of the selected rows through modello.shift. As in deletion,
     * nothing is collected when the table has a single row, and modello.shift then receives an
     * empty set.
     */
    private void shiftProgressive(int shift) {
        int [] selectedRows = jTableLinea.getSelectedRows();
        int    rowCount     = jTableLinea.getRowCount();
        
        //Imposta un TreeSet con le righe da shiftare
        TreeSet<Integer> rows = new TreeSet<>();
        
        //Controlla che le righe siano valide
        if (selectedRows.length > 0 && rowCount > 1)
            for (int row : selectedRows)
            	if (row >= 0 && row < modello.getSize())
            		rows.add(row);

        //Chiama lo shift del modello
        modello.shift(rows, shift);
        setModificato(true);
        tableModelLinea.fireTableDataChanged();
    }
    
    /**
     * Rimuove le righe completamente vuote
     * @param evt
     */
    private void jMenuItemRimuoviRigheVuoteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemRimuoviRigheVuoteActionPerformed
    	//Imposta un TreeSet con le righe da eliminare
        Set<Integer> righeDaEliminare = new TreeSet<>();
        
        // Rows are collected 1-based here, because spostamentiElimina expects that, so the
        // permission loop below subtracts 1 from them to index modello.righe.
        for (int i = 0; i < modello.getSize(); i++) {
        	RigaModello rm = modello.righe.get(i);
        	if (rm.isEmpty())
        		righeDaEliminare.add(i+1);
        }
        
        // A line without empty rows leaves everything unchanged.
        if (righeDaEliminare.isEmpty())
        	return;
        
        // Each empty row is checked like a manual deletion, and the first refusal stops the action
        // with nothing removed.
        for (int riga : righeDaEliminare) {
            Integer idArcoOut = modello.righe.get(riga-1).idArco;
            Integer idArcoIn  = riga == 1 ? null : modello.righe.get(riga-2).idArco;
            RisultatoPermessoCancellazione rpc;
            if ((rpc = possoEliminare(idArcoOut, idArcoIn)).getPermessoCancellazione() == PermessoCancellazione.CONSENTITA)
                continue;
            String prov =
            	interfacciaOrario.getInfrastruttura().getNomeLocalita(arcoNonEliminabile.idLocalitaProvenienza, tipoCodice.getID());
            String dest =
            	interfacciaOrario.getInfrastruttura().getNomeLocalita(arcoNonEliminabile.idLocalitaDestinazione, tipoCodice.getID());
            String messaggioErrore;
            switch (rpc.getPermessoCancellazione()) {
			case STATO_INCOMPATIBILE:
				messaggioErrore = testi.getString("EditorLinee.operazioneNonConsentita");
				break;
			case TRENI_RIBATTUTA:
				messaggioErrore = MessageFormat.format(testi.getString("EditorLinee.arcoNonEliminabilePerTreniInRibattuta"), prov, dest,
						interfacciaOrario.getTreni().getNumeroTreno(rpc.getIdTreno()));
				break;
			case FAMIGLIE_RIBATTUTA:
				messaggioErrore = MessageFormat.format(testi.getString("EditorLinee.arcoNonEliminabilePerFamiglieInRibattuta"), prov, dest,
						interfacciaOrario.getFamiglie().getDescrizioneFamiglia(rpc.getIdFamiglia()));
				break;
			case TRENI_ESISTENTI_PRIMO_ARCO:
				messaggioErrore = MessageFormat.format(testi.getString("EditorLinee.arcoNonEliminabilePerUtilizzoTreniPrimoArco"), prov, dest,
						interfacciaOrario.getTreni().getNumeroTreno(rpc.getIdTreno()));
				break;
			case TRENI_ESISTENTI_ULTIMO_ARCO:
				messaggioErrore = MessageFormat.format(testi.getString("EditorLinee.arcoNonEliminabilePerUtilizzoTreniUltimoArco"), prov, dest,
						interfacciaOrario.getTreni().getNumeroTreno(rpc.getIdTreno()));
				break;
			case FAMIGLIE_ESISTENTI_PRIMO_ARCO:
				messaggioErrore = MessageFormat.format(testi.getString("EditorLinee.arcoNonEliminabilePerUtilizzoFamigliePrimoArco"), prov, dest,
						interfacciaOrario.getFamiglie().getDescrizioneFamiglia(rpc.getIdFamiglia()));
				break;
			case FAMIGLIE_ESISTENTI_ULTIMO_ARCO:
				messaggioErrore = MessageFormat.format(testi.getString("EditorLinee.arcoNonEliminabilePerUtilizzoFamiglieUltimoArco"), prov, dest,
						interfacciaOrario.getFamiglie().getDescrizioneFamiglia(rpc.getIdFamiglia()));
				break;
			case CORRIDOI_ESISTENTI:
				messaggioErrore = MessageFormat.format(testi.getString("EditorLinee.localitaNonEliminabilePerUtilizzoCorridoio"), corridoioNonEliminabile == null ? "?" : corridoioNonEliminabile.getNomeCorridoio());
				break;
			default:
				messaggioErrore = "EditorLinee.impossibileCompletareOperazione";
				break;
            
            }
            TrenoOptionPane.showMessageDialog(this, 
            		messaggioErrore,
                    testi.getString("EditorLinee.impossibileCompletareOperazione"), 2);
            return;
        }
        
        // mapSpostamenti is updated before comprimiRighe changes the model, so the 1-based
        // positions collected above still point at the same rows.
        spostamentiElimina(righeDaEliminare);
        modello.comprimiRighe();
        tableModelLinea.fireTableDataChanged();
    }//GEN-LAST:event_jMenuItemRimuoviRigheVuoteActionPerformed

    
    private void jButtonNuovaLocalitaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonNuovaLocalitaActionPerformed
    	// Puts the location chosen in the combo into the table; nothing happens in deletion or
    	// read-only mode or without a chosen name.
    	if (statoEditing == StatoEditing.CANCELLAZIONE || statoEditing == StatoEditing.READONLY)
    		return;
        String descrizione = (String) jComboBoxNuovaLocalita.getSelectedItem();
        if (descrizione == null)
            return;
        // The combo is filled from existing location names in the current code type, so the name
        // resolves to an id, and that location's gestore description goes into the row.
        int idLocalita = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID()).get(descrizione);
        DatiLocalita dl = (interfacciaOrario.getInfrastruttura().mapLocalita()).get(idLocalita);
        String gestore = modello.gestori.leggiDescrizione(dl.idGestore, tipoCodice.getID());
        int[] selection = jTableLinea.getSelectedRows();
        // The target is the highest selected model row, or one past the last row when nothing is
        // selected.
        int maxIndex = 0;
        for (int i = 0; i < selection.length; i++) {
        	selection[i] = jTableLinea.convertRowIndexToModel(selection[i]);
            maxIndex = Math.max(selection[i], maxIndex);
        }
        // The action continues only when position rigaInserimento + 1 holds no loaded row, so a
        // location can be put on an inserted blank row or appended at the end but never replaces a
        // passage loaded from the line. With no selection on a 4-row line the check is on position
        // 5, and a row is appended.
        int rigaInserimento = modello.getSize();
        if (selection.length > 0)
            rigaInserimento = maxIndex;
        
        //Procede solo se la posizione di inserimento non corrisponde a un passaggio esistente
        if (!isNuovoPassaggio(rigaInserimento + 1))
        	return;
        
        //Se la riga è > dei passaggi esistenti, ne crea una nuova 
        //e vi assegna la nuova località
        if (rigaInserimento >= modello.getSize())
        	modello.inserisciRighe(rigaInserimento, 1);
        //Se la riga è negativa, inserisce un nuovo passaggio in prima posizione
        //con la nuova località
        if (rigaInserimento < 0) {
        	modello.inserisciRighe(0, 1);
        	rigaInserimento = 0;
        }
        //Imposta la località nella riga scelta
        modello.setDescrizioneLocalita(rigaInserimento, descrizione);
        modello.setGestore(rigaInserimento, gestore);
        setModificato(true);
        int selectedRow = jTableLinea.getSelectedRow();
        tableModelLinea.fireTableDataChanged();

        // Selects the row after the one selected before, capped at the last table row, so repeated
        // additions fill consecutive rows.
        int rowToSelect = Math.min(selectedRow + 1, jTableLinea.getRowCount() - 1);
        jTableLinea.getSelectionModel().setSelectionInterval(rowToSelect, rowToSelect);

        // The first addition on a free editor enters AGGIUNTA; unlike possoAggiungere, this path
        // leaves the menu items as they are.
        if (statoEditing == null) {
        	statoEditing = StatoEditing.AGGIUNTA;
        	jLabelEditStatus.setText(testi.getString("EditorLinee.statoEditingInserimento"));
        }
    }//GEN-LAST:event_jButtonNuovaLocalitaActionPerformed

    private void jComboBoxNuovaLocalitaKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jComboBoxNuovaLocalitaKeyReleased
        // Releasing Enter on the combo acts as a click on the add button; that handler does not
        // read its event, so null is passed.
        if (evt.getKeyCode() == KeyEvent.VK_ENTER)
        	jButtonNuovaLocalitaActionPerformed(null);
    }//GEN-LAST:event_jComboBoxNuovaLocalitaKeyReleased

    private void jTableLineaMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jTableLineaMouseClicked
    	// Only right-clicks (BUTTON3) open the popup, and never in read-only mode.
    	if (statoEditing == StatoEditing.READONLY)
    		return;
    	if (evt.getButton() == MouseEvent.BUTTON3)
    		clickSuTabella(evt.getPoint());
    }//GEN-LAST:event_jTableLineaMouseClicked

    private void jButtonFixSelectedStationsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonFixSelectedStationsActionPerformed
    	if (statoEditing == StatoEditing.READONLY)
    		return;
    	// Restores the memorized data of each selected row through ripristinaDatiMemorizzatiRiga,
    	// then redraws the table.
    	for (int row : jTableLinea.getSelectedRows())
    		modello.ripristinaDatiMemorizzatiRiga(row);
    	tableModelLinea.fireTableDataChanged();
    }//GEN-LAST:event_jButtonFixSelectedStationsActionPerformed

    /**
     * Cambia il tipo di arco delle tratte selezionate
     * @param evt
     */
    private void jMenuItemCambiaTipoDiArcoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemCambiaTipoDiArcoActionPerformed
    	// Offers the edge types by their description in the current code type; the map's key order
    	// sets both the list order and the preselected entry. A cancelled dialog returns, and a
    	// description without a type is only logged.
    	final Map<String, IDatiTipoDiArco> dtdaMap = new HashMap<>();
    	for (IDatiTipoDiArco dtda : interfacciaOrario.getDatiComuni().getTipiDiArco().getTipiDiArcoOrdinati())
    		dtdaMap.put(dtda.getDescrizione(tipoCodice), dtda);
    	String res = (String) TrenoOptionPane.showInputDialog(this, 
    			testi.getString("EditorLinee.selezionaNuovoTipoArco"), 
    			testi.getString("EditorLinee.nuovoTipoArcoTitolo"), 
    			5, null, 
    			dtdaMap.keySet().toArray(),
    			dtdaMap.keySet().iterator().next());
		if (res == null) return;
    	IDatiTipoDiArco dtda = dtdaMap.get(res);
    	if (dtda == null) {
    		System.err.println("dtda is null!");
    		return;
    	}
    	
    	// Each stored run covers rows from its key up to, but not including, its value, i.e. the
    	// edges between consecutive selected locations. Only rows whose type really changes mark
    	// the editor modified.
    	for (Pair<Integer, Integer> tratta : listTratteSelezionate)
    		for (int i = tratta.getKey(); i < tratta.getValue(); i++) 
    			if (!modello.righe.get(i).tipoDiArco.equals(res)) {
    				modello.righe.get(i).tipoDiArco = res; 
    				setModificato(true);
    		    }
    }//GEN-LAST:event_jMenuItemCambiaTipoDiArcoActionPerformed

    private void placeHolderTextFieldNomeLineaFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_placeHolderTextFieldNomeLineaFocusLost
    	// Leaving the name field refreshes the save button.
    	aggiornaBottoneSalva();
    }//GEN-LAST:event_placeHolderTextFieldNomeLineaFocusLost
    

    /**
     * Saves the click point for the insert action. A right-click inside the current selection
     * keeps a multi-row selection, while one outside it selects only the clicked row. The edge
     * runs are recomputed before the popup opens, so the change-edge-type item matches the
     * selection.
     */
    private void clickSuTabella(Point p) {
    	clickPoint = p;
    	
    	int rowAtPoint;
    	
    	if ((rowAtPoint = jTableLinea.rowAtPoint(p)) < 0)
    		return;
    	
		int[] selectedRows = jTableLinea.getSelectedRows();
		boolean isRowAtPointContenuto = false;
		for (int i = 0; i < selectedRows.length; i++)
			if (selectedRows[i] == rowAtPoint) {
				isRowAtPointContenuto = true;
				break;
			}
		
		if (!isRowAtPointContenuto)
			jTableLinea.setRowSelectionInterval(rowAtPoint, rowAtPoint);
   		
   		aggiornaItemEditTipoDiArco(jTableLinea);
   		jPopupMenu.show(jTableLinea, p.x, p.y);
    }
    
    /**
     * Splits the selected rows into runs of consecutive indexes. A run ending at row last is
     * stored as (start, last + 1), or (start, last) when last is the final table row, and the end
     * is always capped at rowCount − 2, so the run includes the location that closes its last
     * edge. With 10 table rows and selection 2, 3, 4, 7, the runs are (2, 5) and (7, 8).
     */
    private void aggiornaItemEditTipoDiArco(JTable table) {
    	listTratteSelezionate = new ArrayList<>();
    	Integer startSel = null, lastSel = null;
    	for (int row : table.getSelectedRows()) {
    		if (lastSel == null || lastSel + 1 != row) {
    			if (lastSel != null)
    				listTratteSelezionate.add(new Pair<>(startSel, Math.min(table.getRowCount() - 2, lastSel + (lastSel != table.getRowCount() - 1 ? 1 : 0))));
    			startSel = row;
    		}
    		lastSel = row;
    	}
    	if (lastSel != null)
			listTratteSelezionate.add(new Pair<>(startSel, Math.min(table.getRowCount() - 2, lastSel + (lastSel != table.getRowCount() - 1 ? 1 : 0))));
    	
    	// The change-edge-type item stays visible only when both ends of every run are stations or
    	// junctions or have no known type.
    	boolean visible = true;
    	for (Pair<Integer, Integer> pair : listTratteSelezionate) {
    		IDatiTipoDiLocalita dtdl = tableModelLinea.modello.getTipoDiLocalitaDaRiga(tableModelLinea.modello.getRiga(pair.getKey()));
    		if (dtdl != null && !dtdl.isStazione() && !dtdl.isBivio()) {
    			visible = false;
    			break;
    		}
    		dtdl = tableModelLinea.modello.getTipoDiLocalitaDaRiga(tableModelLinea.modello.getRiga(pair.getValue()));
    		if (dtdl != null && !dtdl.isStazione() && !dtdl.isBivio()) {
    			visible = false;
    			break;
    		}
    	}
    	
    	jMenuItemCambiaTipoDiArco.setVisible(visible);
    }

	/**
	 * Printing does nothing in this window.
	 */
	@Override
	public void print() {
	}

	@Override
	public void save() {
		salvaLinea();
	}

	@Override
	public void close() {
		// With unsaved edits the user must confirm discarding them; any answer other than the one
		// coded 11 keeps the window open.
		if (isModificato) {
			int res = 
					TrenoOptionPane.showConfirmDialog(this, 
							testi.getString("EditorLinee.annullaModifiche"), 
							testi.getString("EditorLinee.annullaModificheTitolo"), 
							7);
			if (res != 11)
				return;
		}
		isModificato = false;

		// Stores the checkbox and frame state for the next opening, then hands back the
		// InterfacciaOrario taken in the constructor before the frame is closed and disposed.
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvatiCrossDatabase("EditorLinee");
		valoriSalvati.put("jCheckBoxGenerateStationLayout", jCheckBoxGenerateStationLayout.isSelected());
		SalvataggiFrame.salva(this, valoriSalvati);
		
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		
		super.closeTrenoFrame();
		dispose();
	}
	
	private void caricaTesti() {
		// Replaces every placeholder text set by initComponents with its text from the resource
		// bundle.
		setTitle(testi.getString("EditorLinee.titolo"));
		placeHolderTextFieldNomeLinea.setPlaceholder(testi.getString("EditorLinee.nomeLinea"));
		jButtonSalva.setText(testi.getString("EditorLinee.salva"));
		jCheckBoxGenerateStationLayout.setText(testi.getString("EditorLinee.generaStationLayout"));
		jButtonNuovaLocalita.setText(testi.getString("EditorLinee.aggiungiLocalita"));
		jLabelTipoCodice.setText(testi.getString("EditorLinee.tipoCodice"));
		jLabelSearchStation.setText(testi.getString("EditorLinee.cercaStazione"));
		searchField.setPlaceholder(testi.getString("EditorLinee.trovaLocalita"));
		jButtonFixSelectedStations.setText(testi.getString("EditorLinee.fixStazioni"));
		jMenuItemInserisciRighe.setText(testi.getString("EditorLinee.inserisciRighe"));
		jMenuItemEliminaRighe.setText(testi.getString("EditorLinee.eliminaRighe"));
		jMenuItemShiftProgressive.setText(testi.getString("EditorLinee.shiftProgressive"));
		jMenuItemRimuoviRigheVuote.setText(testi.getString("EditorLinee.rimuoviRigheVuote"));
		jMenuItemCambiaTipoDiArco.setText(testi.getString("EditorLinee.cambiaTipoDiArco"));
	}
	
	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
		// The save button always follows the refresh. Lists, cell editors and the location combo
		// are reloaded only when there are no unsaved edits, so pending edits are not overwritten.
		aggiornaBottoneSalva();
		if (!isModificato) {
			modello.aggiornaListeDati();
			aggiornaCellEditors();
			aggiornaTipoCodiceEComboLocalita();
		}
	}

	private void aggiornaTipoCodiceEComboLocalita() {
		// Rereads the line name of an existing line, then refills the combo with every location
		// name in the current code type. The names are sorted case-insensitively, names equal
		// except for case appear once, and locations without a name are left out.
		jTextFieldTipoCodice.setText(tipoCodice.getDescrizione());
    	
    	if (idLinea != null) {
    		datiLinea      = interfacciaOrario.getInfrastruttura().mapLinee().get(idLinea);
    		if (datiLinea != null)
    			placeHolderTextFieldNomeLinea.setText(datiLinea.getDescrizione(tipoCodice));
    	}

		jComboBoxNuovaLocalita.removeAllItems();
		TreeSet<String> ts = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		for (Integer localita : interfacciaOrario.getInfrastruttura().mapLocalita().keySet()) {
			int idLocalita = localita;
			String descrizione = interfacciaOrario.getInfrastruttura().getNomeLocalita(idLocalita, tipoCodice.getID());
			if (descrizione != null)
				ts.add(descrizione);
		}
		for (String descrizione : ts)
			jComboBoxNuovaLocalita.addItem(descrizione);
	}
	
	private void aggiornaCellEditors() {
		// A single AutoComboBoxCellEditor, built on an empty list, is given to the table model and
		// to columns 3, 6 and 7, so all three columns share the same editor object.
		AutoComboBox acb = new AutoComboBox(new LinkedList<String>());
		cellEditor = new AutoComboBoxCellEditor(acb);
		
		tableModelLinea.setCellEditor(cellEditor);
		TableColumnModel tableColumnModelLinea = jTableLinea.getColumnModel();
		TableColumn col;
		col = tableColumnModelLinea.getColumn(3);
		col.setCellEditor(cellEditor);
		
		col = tableColumnModelLinea.getColumn(6);
		col.setCellEditor(cellEditor);
		
		col = tableColumnModelLinea.getColumn(7);
		col.setCellEditor(cellEditor);
		
		tableModelLinea.fireTableDataChanged();
	}
	
	private boolean shouldGenerateStationLayout() {
		// The constructor for prepared rows forces generation; otherwise the checkbox decides.
		// Only the creation branch of salvaLinea consults this method.
		return forceStationLayoutGeneration || jCheckBoxGenerateStationLayout.isSelected();
	}

    protected void salvaLinea() {
    	// Nothing is saved without edits. Each check from here down to the edge-type test shows an
    	// error and returns before any location or edge is written.
    	if (!isModificato)
    		return;
    	
        // A line needs at least two rows, i.e. at least one edge.
        if (modello.getSize() < 2) {
            TrenoOptionPane.showMessageDialog(this, 
            		testi.getString("EditorLinee.almenoDuePassaggiNecessari"), 
            		testi.getString("EditorLinee.impossibileCompletareOperazione"), 
            		2);
            return;
        }
        
        if (placeHolderTextFieldNomeLinea.getText().trim().isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("EditorLinee.nomeLineaVuoto"), 
            		testi.getString("EditorLinee.errore"), 
            		2);
            return;
        }
        
        // Collects every edge created during this save, so a failed creation can delete them all
        // again.
        Set<DatiArco> setArchiCreati = new HashSet<>();
        
        //Raccoglie i tipi di codice obbligatori
        List<IDatiTipoCodice> tcList = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice();
        Set<IDatiTipoCodice> dtcObbligatori = new HashSet<>();
        for (IDatiTipoCodice dtc : tcList)
        	if (dtc.isObbligatorio())
        		dtcObbligatori.add(dtc);
        
        // For an existing line the name is applied first; a false result from setDescrizione stops
        // the save with the name-unavailable message.
        if (idLinea != null)
	        if (!datiLinea.setDescrizione(tipoCodice, placeHolderTextFieldNomeLinea.getText().trim())) {
	        	TrenoOptionPane.showMessageDialog(this, 
	        			testi.getString("EditorLinee.nomeLineaNonDisponibile"), 
	        			testi.getString("EditorLinee.errore"), 
	        			2);
	        	return;
	        }
        
        //Verifica se qualche località popolata è già esistente per un altro
        //tipo di codice
        for (int r = 0; r < tableModelLinea.getRowCount() - 1; r++) {
        	if (!modello.getEsisteLocalita(r)) {
        		IDatiTipoCodice altroTipoCodice = modello.getAltroTipoCodiceObbligatorioEsistenzaNome(r);
        		if (altroTipoCodice != null) {
        			TrenoOptionPane.showMessageDialog(this, 
        					MessageFormat.format(testi.getString("EditorLinee.impossibileSalvareLocalitaTipoCodice"), modello.getDescrizioneLocalita(r), altroTipoCodice.getDescrizione()),
        					testi.getString("EditorLinee.errore"), 2);
        			return;
        		}
        	}
        }
        
        

        //Verifica che tutti i dati siano validi
        for (int r = 0; r < tableModelLinea.getRowCount() - 1; r++)
            for (int c = 0; c < tableModelLinea.getColumnCount(); c++)
                if (!tableModelLinea.isCellaValida(r, c)) {
                    TrenoOptionPane.showMessageDialog(this, 
                    		testi.getString("EditorLinee.datiNonValidi"), 
                    		testi.getString("EditorLinee.errore"), 
                    		2);
                    return;
                }

        // Both ends of the line must be a station or a junction.
        IDatiTipoDiLocalita primoDtdl = modello.getTipoDiLocalitaDaRiga(modello.getRiga(0)); 
        if (!primoDtdl.isBivio() && !primoDtdl.isStazione()) {
        	TrenoOptionPane.showMessageDialog(this, 
        			testi.getString("EditorLinee.primaLocalitaNonBivioOStazione"), 
        			testi.getString("EditorLinee.errore"), 
        			2);
    		return;
        }
        
        IDatiTipoDiLocalita ultimoDtdl = modello.getTipoDiLocalitaDaRiga(modello.getRiga(modello.getSize()-1));
        if (!ultimoDtdl.isBivio() && !ultimoDtdl.isStazione()) {
        	TrenoOptionPane.showMessageDialog(this, 
        			testi.getString("EditorLinee.ultimaLocalitaNonBivioOStazione"), 
        			testi.getString("EditorLinee.errore"), 
        			2);
        	return;
        }
        
        // Walking the edges in order, a switch between single (isSemplice) and non-single edge
        // types must happen at a JUN or STA location. Row i is where the edge of row i − 1 meets
        // the edge of row i, and the message reports it 1-based. A single edge on row 2 followed
        // by a non-single one on row 3 therefore requires row 3 to be a station or a junction.
        IDatiTipoDiArco dtdaPrev = null;
        for (int i = 0; i < modello.righe.size()-1; i++) {
        	RigaModello rm = modello.righe.get(i);
        	IDatiTipoDiArco dtda = interfacciaOrario.getDatiComuni().getTipiDiArco().getTipoDiArcoDaNome(tipoCodice, rm.tipoDiArco);

            if (dtdaPrev != null) {
            	if (dtda.getTipo().isSemplice() != dtdaPrev.getTipo().isSemplice()) {
            		DatiTipoDiLocalita.TipoDiLocalita tdl = modello.getTipoDiLocalitaDaRiga(rm).getTipo();
            		if (tdl != DatiTipoDiLocalita.TipoDiLocalita.JUN &&
            			tdl != DatiTipoDiLocalita.TipoDiLocalita.STA) {
                    	TrenoOptionPane.showMessageDialog(this, 
                    			MessageFormat.format(testi.getString("EditorLinee.erroreCambioTipoDiArcoFuoriDaStationOJunction"), i+1), 
                    			testi.getString("EditorLinee.errore"), 
                    			2);
                		return;
            		}
            	}
            }
            
            dtdaPrev = dtda;
        }

        //Salva sempre l'orario qualora sia modificato, prima di salvare le modifiche
        if (interfacciaOrario.isOrarioModificato())
        	PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
        
        //Verifica il cambio di gestore delle stazioni
        Set<Integer> setRigheGestoriModificati = new HashSet<>();
        // Rows whose gestore changed are collected first, because both the location pass and the
        // edge pass below must rewrite them.
        for (int r = 0; r < tableModelLinea.getRowCount() - 1; r++)
            if (tableModelLinea.isGestoreModificato(r))
                setRigheGestoriModificati.add(r);
        
        //Crea o modifica le stazioni nella linea
        Set<DatiLocalita> setLocalitaCreate = new HashSet<>();
        // Writes each row whose location is new, whose station values changed or whose gestore
        // changed. An existing location is copied from the infrastructure and saved with
        // modificaLocalita. A new one gets the row's code for every code type and a default
        // station load factor, and it is recorded in setLocalitaCreate for layout generation.
        // setMemStazioni then records the saved values in the model.
        for (int r = 0; r < tableModelLinea.getRowCount() - 1; r++) {
            boolean mod = tableModelLinea.isQualcheValoreStazioneModificato(r);
            //Controlla se ci sono stati effettivamente cambiamenti di gestore
            
            if (setRigheGestoriModificati.contains(r) || mod || !modello.getEsisteLocalita(r)) {
                DatiLocalita dl = null;
                if (modello.getEsisteLocalita(r)) {
                    int idLoc = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID()).get(modello.getDescrizioneLocalita(r));
                    dl = new DatiLocalita(interfacciaOrario.getInfrastruttura().mapLocalita().get(idLoc));
                }
                else {
                    dl = new DatiLocalita(true);
                    for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice())
                    dl.setDescrizione(dtc, modello.getCodiceLocalita(r, dtc.getDescrizione()));
                    dl.setStationLoadFactor(getStationLoadFactorDefaultARiga(r));
                }
                
                //Imposta il nuovo tipo di località da assegnare
                dl.setTipo(modello.getTipoDiLocalitaDaRiga(modello.righe.get(r)));
                dl.idGestore = modello.getIdGestoreDaRiga(modello.righe.get(r));
                // Both coordinates must parse; if either fails, both are cleared, so a location
                // never keeps one coordinate without the other.
                try {
                    dl.latitudine = Double.parseDouble(modello.getLatitudine(r));
                    dl.longitudine = Double.parseDouble(modello.getLongitudine(r));
                }
                catch (NumberFormatException nfe) {
                	dl.latitudine = null;
                	dl.longitudine = null;
                }
                
                if (modello.getEsisteLocalita(r))
                	interfacciaOrario.getInfrastruttura().modificaLocalita(dl);
                else
                {
                	interfacciaOrario.getInfrastruttura().aggiungiLocalita(dl);
                	setLocalitaCreate.add(dl);
                }
                modello.setMemStazioni(r);
            }
        }

        //Dati arco localita da fixare
        Set<Integer> localitaConDatiArcoLocalitaDaFixare = new HashSet<>();
        //Crea o modifica gli archi nella linea
        for (int r = 0; r < tableModelLinea.getRowCount() - 1; r++) {
            // An edge is rewritten when its row's gestore changed, when its own values changed, or
            // when the next row's edge values changed, since its length depends on the next row's
            // progressive. The direct and the inverse edge always receive the same gestore, type
            // and length.
            if (setRigheGestoriModificati.contains(r) ||
                tableModelLinea.isQualcheValoreArcoModificato(r) ||
                (r != tableModelLinea.getRowCount() - 1 && r < tableModelLinea.getRowCount() - 1 && tableModelLinea.isQualcheValoreArcoModificato(r + 1))) {
                RigaModello riga = modello.getRiga(r);
                if (riga.idArco != null) {
                    DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(riga.idArco);
                    //Ottiene il DatiArco dell'arco inverso
                    DatiArco daInv = getDatiArcoInverso(riga.idArco);
                    da.idGestore = modello.getIdGestoreDaRiga(riga);
                    daInv.idGestore = da.idGestore;
                    IDatiTipoDiArco newDTDA = getTipoDiArco(riga.tipoDiArco);
                    // When the type of either direction changes, both end locations are queued for
                    // the station-layout pass that follows this loop.
                    if (da.getTipo().getTipo() != newDTDA.getTipo() || daInv.getTipo().getTipo() != newDTDA.getTipo()) {
                    	localitaConDatiArcoLocalitaDaFixare.add(da.idLocalitaProvenienza);
                    	localitaConDatiArcoLocalitaDaFixare.add(da.idLocalitaDestinazione);
                    }
                    da.setTipo(newDTDA);
                    daInv.setTipo(newDTDA);

                    // The length is the distance between the next row's progressive and this row's
                    // effective one (its nuovaProgressiva when set). With nuovaProgressiva 0 and
                    // the next row at 5 the length is 5, whatever progressiva this row had before
                    // the change.
                    da.lunghezza = Math.abs(modello.getRiga(r + 1).progressiva - (riga.nuovaProgressiva != null ? riga.nuovaProgressiva : riga.progressiva));
                    daInv.lunghezza = da.lunghezza;
                    // Descriptions are made unique for every mandatory code type, as everywhere
                    // below where edges are changed or renumbered.
                    for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice())
                    	if (dtc.isObbligatorio()) {
                    		da.setDescrizione(dtc, getUniqueEdgeName(da, dtc));
                    		daInv.setDescrizione(dtc, getUniqueEdgeName(daInv, dtc));
                    	}
                    interfacciaOrario.getInfrastruttura().modificaArco(da);
                    interfacciaOrario.getInfrastruttura().modificaArco(daInv);
                }
            }
        }
        
        for (int idLocalita : localitaConDatiArcoLocalitaDaFixare) {
        	if (interfacciaOrario.getInfrastruttura().isBivio(idLocalita))
        		interfacciaOrario.getInfrastruttura().getItinerariDrittaBivio(idLocalita);
        	
        	// For each queued station, straight itineraries are grouped by side (S or D) and by
        	// track. The first edge met on a track and side is kept. A further edge on the same
        	// track and side is joined with it in one itinerary when its type isFSB, and otherwise
        	// its itinerary is removed.
        	if (interfacciaOrario.getInfrastruttura().isStazione(idLocalita)) {
        		Set<DatiItinerarioDrittaStazione> itinerari = interfacciaOrario.getInfrastruttura().getItinerariDrittaStazione(idLocalita);
        		Map<Integer, DatiArcoLocalita> mapDAL = interfacciaOrario.getInfrastruttura().getDatiArcoLocalitaIndet(idLocalita);
        		Map<Integer, DatiArco> lineaDaTenereSx = new HashMap<>();
        		Map<Integer, DatiArco> lineaDaTenereDx = new HashMap<>();
        		
        		for (DatiItinerarioDrittaStazione dids : itinerari) {
        			DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(dids.idArco);
        			DatiArcoLocalita.LatoStazione lato = mapDAL.get(dids.idArco).lato;
        			if (lato == DatiArcoLocalita.LatoStazione.S) {
        				if (lineaDaTenereSx.containsKey(dids.idBinarioStazione)) {
        					if (da.getTipo().isFSB()) {
	        					Set<Integer> s = new HashSet<>();
	        					DatiArco da1 = lineaDaTenereSx.get(dids.idBinarioStazione);
	        					s.add(da1.idArco);
	        					s.add(da.idArco);
	        					interfacciaOrario.getInfrastruttura().aggiungiItinerarioDrittaStazione(idLocalita, s, dids.idBinarioStazione);
        					}
        					else
        						interfacciaOrario.getInfrastruttura().rimuoviItinerarioDrittaStazione(idLocalita, Collections.singleton(da.idArco));
        				}
        				else
        					lineaDaTenereSx.put(dids.idBinarioStazione, da);
        			}
        			if (lato == DatiArcoLocalita.LatoStazione.D) {
        				if (lineaDaTenereDx.containsKey(dids.idBinarioStazione)) {
        					if (da.getTipo().isFSB()) {
	        					Set<Integer> s = new HashSet<>();
	        					DatiArco da1 = lineaDaTenereDx.get(dids.idBinarioStazione);
	        					s.add(da1.idArco);
	        					s.add(da.idArco);
	        					interfacciaOrario.getInfrastruttura().aggiungiItinerarioDrittaStazione(idLocalita, s, dids.idBinarioStazione);
        					}
        					else
        						interfacciaOrario.getInfrastruttura().rimuoviItinerarioDrittaStazione(idLocalita, Collections.singleton(da.idArco));
        				}
        				else
        					lineaDaTenereDx.put(dids.idBinarioStazione, da);
        			}
        		}
        	}
        }
        
        //Se si sta creando una nuova linea
        if (statoEditing == StatoEditing.CREAZIONE) {
        	datiLinea = interfacciaOrario.getInfrastruttura().nuovaLinea(tipoCodice, UUID.randomUUID().toString());
        	for (IDatiTipoCodice dtc : tcList)
                if (datiLinea.isNomeAutogenerato(dtc) || dtc == tipoCodice)
                    datiLinea.setDescrizione(dtc, placeHolderTextFieldNomeLinea.getText().trim());
        	
        	idLinea   = datiLinea.getID();
            
            // creaArcoPrecedenteARiga(1) returns null, so edge pairs are created for rows 2 to
            // size, one direct/inverse pair for each pair of consecutive rows. On the first
            // failure every edge created so far is deleted, and the resource key carried by the
            // exception selects the message.
            for (int i = 0; i < modello.getSize(); i++) {
                try {
                	Pair<DatiArco, DatiArco> dadaPair = creaArcoPrecedenteARiga(i+1);
                	if (dadaPair != null) {
                		if (dadaPair.getKey() != null)
                		    setArchiCreati.add(dadaPair.getKey());
                		if (dadaPair.getValue() != null)
                		    setArchiCreati.add(dadaPair.getValue());
                	}
                }
                catch (EditorLineeException e) {
                	for (DatiArco da : setArchiCreati)
                		interfacciaOrario.getInfrastruttura().eliminaArco(da.idArco);
                	TrenoOptionPane.showMessageDialog(this, 
                			testi.getString(e.getResourceKey()), 
                			testi.getString("EditorLinee.errore"), 
                			2);
                	return;
                }
            }
            
            // Progressives are written only after all edges exist.
            interfacciaOrario.getInfrastruttura().setProgressiveLinea(idLinea, getProgressiveLinea());
            
            if (shouldGenerateStationLayout())
            	creaLayoutDefaultNuoveStazioniEBivi(setLocalitaCreate, setArchiCreati);
            
            // A true result from salvaDatiComuniEOrario ends the save here with the editor still
            // marked modified; otherwise the user is told of the success and the window closes.
            if (PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this))
        		return;
            
            setModificato(false);
            
            TrenoOptionPane.showConfirmDialog(this, 
            		testi.getString("EditorLinee.lineaCreataConSuccesso"), 
            		testi.getString("EditorLinee.successo"), 
            		11);
            close();
            
            return;
        } 
        
        // Current position → original position, used by both editing branches below.
        TreeMap<Integer, Integer> mapSpostamentiInversa = getMapSpostamentiInversa(); 
        
        //Se si stanno aggiungendo o modificando archi
        if (statoEditing == StatoEditing.AGGIUNTA) {
        	//Aggiorna per primi gli archi esistenti i cui dati sono stati modificati
        	for (Integer pos : mapSpostamentiInversa.keySet()) {
        		// First pass of AGGIUNTA: for each loaded row whose edge data changed and which is
        		// not the last row, the old edge pair is found by the row's original position,
        		// which is the edges' progressivo. The pair then gets a length computed from
        		// current rows pos − 1 and pos (0-based), the row's type and unique names.
        		if (tableModelLinea.isDatiArcoModificati(pos-1) && pos < modello.getSize()) {
        			//Gli archi vanno fixati, quindi si ottengono gli archi corrispondenti alla progressiva memorizzata
        			DatiArco arco = getArcoLineaConProgressivaInDirezione(idLinea, mapSpostamentiInversa.get(pos), IDatiArco.UsoArco.DN);
        			DatiArco arcoInv = getArcoLineaConProgressivaInDirezione(idLinea, mapSpostamentiInversa.get(pos), IDatiArco.UsoArco.IN);
        			if (arco != null && arcoInv != null) {
        				//Aggiorna lunghezza, tipo e descrizioni degli archi
        				RigaModello rmCorr = modello.righe.get(pos-1);
        				RigaModello rmSucc = modello.righe.get(pos);
                        arco.lunghezza = Math.abs(rmSucc.progressiva - (rmCorr.nuovaProgressiva != null ? rmCorr.nuovaProgressiva : rmCorr.progressiva));
                        arco.setTipo(getTipoDiArco(rmCorr.tipoDiArco));
                        arcoInv.lunghezza = arco.lunghezza;
                        arcoInv.setTipo(arco.getTipo());
                        for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice())
                        	if (dtc.isObbligatorio()) {
                        		arco.setDescrizione(dtc, getUniqueEdgeName(arco, dtc));
                        		arcoInv.setDescrizione(dtc, getUniqueEdgeName(arcoInv, dtc));
                        	}
                        interfacciaOrario.getInfrastruttura().modificaArco(arco);
                        interfacciaOrario.getInfrastruttura().modificaArco(arcoInv);
	        			modello.setMemArchi(pos-1);
        			}
        		}
        	}
        	
            // Lowest current position that still holds a loaded row.
            Integer firstOld = mapSpostamentiInversa.firstKey();
            Integer succ = null;

            // Progressives are cleared while edges are renumbered; the full list is written again
            // near the end of salvaLinea.
            interfacciaOrario.getInfrastruttura().setProgressiveLinea(idLinea, new LinkedList<DatiLineaProgressive>());

            // Walks the loaded rows from the highest down, succ being the row just above prog.
            // When succ has moved and still sits right after prog, the edge between them survives,
            // and its progressivo becomes prog's new position. Going from the top down means a
            // lookup by the old number never meets an edge already moved onto that number. With
            // {1→1, 2→4, 3→5}, the edge of row 2 becomes 4, while the edge of row 1 is left alone
            // because rows 1 and 2 are no longer adjacent.
            List<Integer> keys = new LinkedList<>(mapSpostamenti.keySet());
            Collections.sort(keys, Collections.reverseOrder());
            
            for (int i = 0; i < keys.size(); i++) {
            	Integer prog = keys.get(i);
            	if (succ == null) {
            		succ = prog;
            		continue;
            	}
            		
            	if (mapSpostamenti.get(prog) == null || mapSpostamenti.get(succ) == null) {
            		succ = prog;
            		continue;
            	}
            	
            	if (!mapSpostamenti.get(succ).equals(succ) &&
            		mapSpostamenti.get(succ).equals(mapSpostamenti.get(prog) + 1)) {
            		
            		DatiArco arcoOld = getArcoLineaConProgressivaInDirezione(idLinea, prog, IDatiArco.UsoArco.DN);
            		//Sposta l'arco della vecchia progressiva alla nuova posizione
            		if (arcoOld != null) {
            			arcoOld.progressivo = mapSpostamenti.get(prog);
            			for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice())
                        	if (dtc.isObbligatorio())
                        		arcoOld.setDescrizione(dtc, getUniqueEdgeName(arcoOld, dtc));
	            		interfacciaOrario.getInfrastruttura().modificaArco(arcoOld);
            		}
            		
            		DatiArco arcoOldInv = getArcoLineaConProgressivaInDirezione(idLinea, prog, IDatiArco.UsoArco.IN);
            		if (arcoOldInv != null) {
            			arcoOldInv.progressivo = mapSpostamenti.get(prog);
            			for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice())
                        	if (dtc.isObbligatorio())
                        		arcoOldInv.setDescrizione(dtc, getUniqueEdgeName(arcoOldInv, dtc));
	            		interfacciaOrario.getInfrastruttura().modificaArco(arcoOldInv);
            		}
            	}
            	
            	succ = prog;
            	
            }
            
            //Crea tutti gli archi precedenti al primo passaggio esistente
            for (int i = 2; i <= (firstOld == null ? modello.getSize() : firstOld); i++) {
                try {
                	Pair<DatiArco, DatiArco> dadaPair = creaArcoPrecedenteARiga(i);
                	if (dadaPair != null) {
                		if (dadaPair.getKey() != null)
                		    setArchiCreati.add(dadaPair.getKey());
                		if (dadaPair.getValue() != null)
                		    setArchiCreati.add(dadaPair.getValue());
                	}
                }
                catch (EditorLineeException e) {
                	for (DatiArco da : setArchiCreati)
                		interfacciaOrario.getInfrastruttura().eliminaArco(da.idArco);
                	TrenoOptionPane.showMessageDialog(this, testi.getString(e.getResourceKey()), 
							testi.getString("EditorLinee.errore"), 2);
                	return;
                }
            } 
            
            //Verifica in tutta la linea se vi siano passaggi esistenti non più contigui
            Integer oldPosPrec = null;
            // Walks the loaded rows in original order. Where two rows that were adjacent are now
            // apart, an edge pair is created for every step from the first to the second, and the
            // old edge spanning the gap is replaced. With {1→1, 2→4}, edges into rows 2, 3 and 4
            // are created, and the edge stored on row 1 is replaced.
            for (Integer oldPos : mapSpostamenti.keySet()) {
            	if (oldPosPrec == null) {
            		oldPosPrec = oldPos;
            		continue;
            	}
            	
            	if (mapSpostamenti.get(oldPos) - mapSpostamenti.get(oldPosPrec) != 1) {
                	int indiceInizio = mapSpostamenti.get(oldPosPrec);
                	int indiceFine   = mapSpostamenti.get(oldPos); 
                	//Crea gli arhi intermedii
                	List<DatiArco> nuoviArchiDir = new LinkedList<>();
                	List<DatiArco> nuoviArchiInv = new LinkedList<>();
                	for (int i = indiceInizio + 1; i <= indiceFine; i++) {
                	    try {
                	    	Pair<DatiArco, DatiArco> nuoviArchi = creaArcoPrecedenteARiga(i);
                	    	if (nuoviArchi != null) {
                	    		if (nuoviArchi.getKey() != null) {
                	    		    nuoviArchiDir.add(nuoviArchi.getKey());
                	    		    setArchiCreati.add(nuoviArchi.getKey());
                	    		}
                	    		if (nuoviArchi.getValue() != null) {
									nuoviArchiInv.add(nuoviArchi.getValue());
                	    		    setArchiCreati.add(nuoviArchi.getValue());
								}
							}
                	    }
                	    catch (EditorLineeException e) {
                        	for (DatiArco da : setArchiCreati)
                        		interfacciaOrario.getInfrastruttura().eliminaArco(da.idArco);                	    	
                        	TrenoOptionPane.showMessageDialog(this, testi.getString(e.getResourceKey()), 
    								testi.getString("EditorLinee.errore"), 2);
                        	return;
                	    }
                	}
                	
                	//Ottiene l'arco preesistente alla modifica di progressiva
                	Integer idArcoDaElim = modello.righe.get(indiceInizio-1).idArco;
                	Map<Integer, DatiArco> mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
                	DatiArco da = mapArchi.get(idArcoDaElim);
                	DatiArco arcoInv = getDatiArcoInverso(da.idArco);
                	//Redirige i treni che passano sull'arco preesistente
                	if (idArcoDaElim != null) {
	                	// Trains, train groups and corridors move from the old edge onto the new
	                	// chain. Both lists are then reversed so the chain runs in the inverse
	                	// edge's direction while index i still pairs a direct edge with its
	                	// inverse. A refused reroute ends the save at this point.
	                	if (!redirigiTreniEFamiglie(idArcoDaElim, nuoviArchiDir, nuoviArchiInv))
	                		return;
	                	Collections.reverse(nuoviArchiInv);
	                	Collections.reverse(nuoviArchiDir);
	                	if (!redirigiTreniEFamiglie(arcoInv.idArco, nuoviArchiInv, nuoviArchiDir))
	                		return;
	            		
	                	// Station and junction data at both ends are moved onto the new edges
	                	// before the old pair is deleted.
	                	sostituisciArchiInStationLayout(da, nuoviArchiDir);
	                	sostituisciArchiInStationLayout(arcoInv, nuoviArchiInv);
	                	
	                	eliminaArco(idArcoDaElim);
	                	eliminaArco(arcoInv.idArco);
	                	
                	}
                	
            	}
            	
            	oldPosPrec = oldPos;
            }
            
            
            
            // Rows after the last loaded one get an edge into each of them; lastOld 4 on a 6-row
            // line adds the edges into rows 5 and 6.
            Integer lastOld = mapSpostamentiInversa.lastKey();
            //Crea tutti gli archi successivi all'ultimo passaggio
            if (lastOld < modello.getSize())
	            for (int i = lastOld+1; i <= modello.getSize(); i++) {
	                try {
	                	Pair<DatiArco, DatiArco> dadaPair = creaArcoPrecedenteARiga(i);
	                	if (dadaPair != null) {
	                		if (dadaPair.getKey() != null)
	                		    setArchiCreati.add(dadaPair.getKey());
	                		if (dadaPair.getValue() != null)
	                		    setArchiCreati.add(dadaPair.getValue());
	                	}
	                }
	                catch (EditorLineeException e) {
	                	for (DatiArco da : setArchiCreati)
	                		interfacciaOrario.getInfrastruttura().eliminaArco(da.idArco);                	    	
	                	TrenoOptionPane.showMessageDialog(this, testi.getString(e.getResourceKey()), 
								testi.getString("EditorLinee.errore"), 2);
	                	return;
	                }
            }
            
            // In this branch layouts for newly created stations and junctions are always
            // generated, without consulting shouldGenerateStationLayout.
            creaLayoutDefaultNuoveStazioniEBivi(setLocalitaCreate, setArchiCreati);

        }
        
        else
            //Se si stanno eliminando archi
            if (statoEditing == StatoEditing.CANCELLAZIONE) {
            	//Se non resta più di un passaggio, annulla l'operazione
            	if (mapSpostamentiInversa.size() <= 1) {
                    // At least two loaded rows must remain.
                    TrenoOptionPane.showMessageDialog(this, 
                    		testi.getString("EditorLinee.almenoDuePassaggiNecessari"), 
                    		testi.getString("EditorLinee.impossibileCompletareOperazione"), 
                    		2);
            		return;
            	}
            	
            	//Elimina il primo arco della linea, se impostato tale
            	if (mapSpostamenti.get(1) == null) {
            		// When loaded row 1 was deleted, the edges of original rows 1 to firstKept − 1
            		// are deleted with their inverses, so the line starts at the first kept row. A
            		// failed deletion reports the edge id and the trains on it, and stops the
            		// save.
            		Integer firstKept = null;
            		for (Integer key : mapSpostamenti.keySet())
            			if (mapSpostamenti.get(key) != null) {
            				firstKept = key;
            				break;
            			}
            		
            		Integer idFail = eliminaArchiTraPassaggi(1, firstKept-1);
            		if (idFail != null) {
            			String treniSuArco = getStringaTreniSuArco(idFail); 
            			if (treniSuArco != null)
            				treniSuArco = MessageFormat.format(testi.getString("EditorLinee.treniSuArco"), treniSuArco);
            			else treniSuArco = "";
                    	TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("EditorLinee.impossibileEliminareArco"), idFail, treniSuArco),
								testi.getString("EditorLinee.errore"), 2);
            			return;
            		}
            	}
            	
            	// For each current position, oldPass and oldPassNext are the loaded rows now at
            	// pass and pass + 1. A gap between them means rows were deleted there, and the
            	// edges spanning them are merged into one new pair; without a gap but with a moved
            	// row, only the progressivo is rewritten. With rows 1–5 and row 3 deleted ({1→1,
            	// 2→2, 3→4, 4→5}), pass 2 merges the edges of rows 2 and 3 into one edge from row
            	// 2's location to row 4's, numbered 2, and pass 3 renumbers the edge of original
            	// row 4 to 3.
            	for (int pass = 1; pass <= mapSpostamentiInversa.size(); pass++) {
            		Integer oldPass = mapSpostamentiInversa.get(pass);
            		Integer oldPassNext = mapSpostamentiInversa.get(pass + 1); 
            		if (oldPassNext != null && oldPass != oldPassNext - 1) {
            			//Crea il nuovo arco, partendo dalla località che precede
            			//il primo passaggio e da quella che include l'ultimo
            			//nuovo segmento
            			
            			//Ottiene i dati degli archi interessati e le progressive di rimozione
            			LinkedList<DatiArco> daElimDN = new LinkedList<>();
            			LinkedList<Integer> idElimDN = new LinkedList<>();
            			LinkedList<Integer> idElimIN = new LinkedList<>();
            			// idElimDN follows travel order, and idElimIN is built by prepending, so
            			// it lists the inverse edges in their own travel order.
            			for (int p = oldPass; p < oldPassNext; p++) {
            			    DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(modello.righeOriginali.get(p-1).idArco);
            			    daElimDN.add(da);
            			    idElimDN.add(da.idArco);
            			    DatiArco daInv = getDatiArcoInverso(da.idArco);
            			    idElimIN.add(0, daInv.idArco);
            			}
            			
            			DatiArco daFirst = daElimDN.getFirst();
            			DatiArco daLast  = daElimDN.getLast();
            			
            			// The new pair runs from the first old edge's origin to the last old
            			// edge's destination, and copies gestore, line, type and trattaDiStazione
            			// from the first old edge.
            			Pair<String, String> pairNomi = getNomiArchi(daFirst.idLocalitaProvenienza, daLast.idLocalitaDestinazione);
            			String nomeArcoDN = pairNomi.getKey();
            			String nomeArcoIN = pairNomi.getValue();
            			
            			//Crea l'arco in direzione normale
            			DatiArco daNewDN = new DatiArco(true);
            			daNewDN.idGestore = daFirst.idGestore;
            			daNewDN.idLinea   = daFirst.idLinea;
            			daNewDN.idLocalitaProvenienza = daFirst.idLocalitaProvenienza;
            			daNewDN.idLocalitaDestinazione = daLast.idLocalitaDestinazione;
            			daNewDN.setTipo(daFirst.getTipo());
            			// The length comes from current rows pass − 1 and pass (0-based), the two
            			// locations the new edge joins, using the first row's nuovaProgressiva
            			// when set.
            			int progressivaPrev = modello.righe.get(pass-1).nuovaProgressiva != null ? modello.righe.get(pass-1).nuovaProgressiva :
            				modello.righe.get(pass-1).progressiva;
            			int progressivaCurr = modello.righe.get(pass).progressiva;
            			daNewDN.lunghezza = Math.abs(progressivaCurr - progressivaPrev);
            			daNewDN.mappaDescrizioni = new HashMap<>();
            			// The same generated name goes to every code type of the new edge.
            			for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice())
            				daNewDN.mappaDescrizioni.put(dtc.getID(), nomeArcoDN);
            			daNewDN.progressivo = pass;
            			daNewDN.trattaDiStazione = daFirst.trattaDiStazione;
            			daNewDN.usoArco = IDatiArco.UsoArco.DN;
            			
            			//Crea l'arco in direzione contraria
            			DatiArco daNewIN = new DatiArco(true);
            			daNewIN.idGestore = daFirst.idGestore;
            			daNewIN.idLinea   = daFirst.idLinea;
            			daNewIN.idLocalitaProvenienza = daLast.idLocalitaDestinazione;
            			daNewIN.idLocalitaDestinazione = daFirst.idLocalitaProvenienza;
            			daNewIN.setTipo(daFirst.getTipo());
            			daNewIN.lunghezza = daNewDN.lunghezza;
            			daNewIN.mappaDescrizioni = new HashMap<>();
            			for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice())
            				daNewIN.mappaDescrizioni.put(dtc.getID(), nomeArcoIN);
            			daNewIN.progressivo = pass;
            			daNewIN.trattaDiStazione = daFirst.trattaDiStazione;
            			daNewIN.usoArco = IDatiArco.UsoArco.IN;
            			
            			//Crea i nuovi archi
            			if (interfacciaOrario.getInfrastruttura().aggiungiArco(daNewDN) !=
                    			Infrastruttura.ErroreCreazioneElementoInfra.OK) {
                        	for (DatiArco da : setArchiCreati)
                        		interfacciaOrario.getInfrastruttura().eliminaArco(da.idArco);                	    	
                        	TrenoOptionPane.showMessageDialog(this, testi.getString("EditorLinee.erroreEliminazioneArco"), 
    								testi.getString("EditorLinee.errore"), 2);
            				return;
            			}
            			setArchiCreati.add(daNewDN);
            			
            			if (interfacciaOrario.getInfrastruttura().aggiungiArco(daNewIN) !=
                    			Infrastruttura.ErroreCreazioneElementoInfra.OK) {
                        	for (DatiArco da : setArchiCreati)
                        		interfacciaOrario.getInfrastruttura().eliminaArco(da.idArco);                	    	
                        	TrenoOptionPane.showMessageDialog(this, testi.getString("EditorLinee.erroreEliminazioneArco"), 
    								testi.getString("EditorLinee.errore"), 2);
            				return;
            			}
            			setArchiCreati.add(daNewIN);
            			
            			//Fa il reroute dei treni, famiglie e corridoi sui nuovi archi
            			redirigiTreniFamiglieCorridoi(idElimDN, daNewDN, daNewIN);
            			redirigiTreniFamiglieCorridoi(idElimIN, daNewIN, daNewDN);
            			
            			Integer idFail;
            			if ((idFail = eliminaArchiTraPassaggi(oldPass, oldPassNext-1)) != null) {
        					String treniSuArco = getStringaTreniSuArco(idFail); 
        			        if (treniSuArco != null)
            				    treniSuArco = MessageFormat.format(testi.getString("EditorLinee.treniSuArco"), treniSuArco);
        			        else treniSuArco = "";
                        	TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("EditorLinee.impossibileEliminareArco"), idFail, treniSuArco),
    								testi.getString("EditorLinee.errore"), 2);
                			return;
        			    }
            		}
            		else
            			if (oldPass != pass) {
            			    //Modifica gli archi vecchi
            				DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(modello.righeOriginali.get(oldPass-1).idArco);
            				if (da != null) {
            					DatiArco daInv = getDatiArcoInverso(da.idArco);
            					DatiArco daNew = new DatiArco(da);
            					DatiArco daInvNew = new DatiArco(daInv);
            					daNew.progressivo = pass;
            					daInvNew.progressivo = pass;
            					for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice())
                                	if (dtc.isObbligatorio()) {
                                		daNew.setDescrizione(dtc, getUniqueEdgeName(daNew, dtc));
                                		daInvNew.setDescrizione(dtc, getUniqueEdgeName(daInvNew, dtc));
                                	}
            					interfacciaOrario.getInfrastruttura().modificaArco(daNew);
            					interfacciaOrario.getInfrastruttura().modificaArco(daInvNew);
            				}
            			}
            			
            		
            	}
            	
            	//Se l'ultimo passaggio non è impostato
            	Integer idFail;
            	// mapSpostamenti.size() is the number of loaded rows; when the last of them was
            	// deleted, the edges of original rows lastKept up to the end are deleted.
            	if (mapSpostamenti.get(mapSpostamenti.size()) == null) {
            		Integer lastKept = null;
            		for (Integer key : mapSpostamenti.keySet())
            			if (mapSpostamenti.get(key) != null)
            				lastKept = key;
            		
            		idFail = eliminaArchiTraPassaggi(lastKept, mapSpostamenti.size());
            		if (idFail != null) {
            			String treniSuArco = getStringaTreniSuArco(idFail); 
            			if (treniSuArco != null)
            				treniSuArco = MessageFormat.format(testi.getString("EditorLinee.treniSuArco"), treniSuArco);
            			else treniSuArco = "";
                    	TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("EditorLinee.impossibileEliminareArco"), idFail, treniSuArco),
								testi.getString("EditorLinee.errore"), 2);
            			return;
            		}
            	}

            }
        
        // Progressives are written for every state that reaches this point, including a free
        // editor where only row values changed.
        interfacciaOrario.getInfrastruttura().setProgressiveLinea(idLinea, getProgressiveLinea());
            
        //Salva tutto
        if (PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this))
    		return;
        
        tableModelLinea.fireTableDataChanged();
        resetPanel();
        setModificato(false);
    }
    
    /**
     * Starts from the edge's description and, while another edge has the same description in that
     * code type, appends "#n" to the current candidate, with n starting at 2. "A_B" becomes
     * "A_B#2", and if that is also taken it becomes "A_B#2#3". A missing description starts from
     * "" and becomes "#2". The edge itself is excluded by comparing ids.
     */
    private String getUniqueEdgeName(DatiArco da, IDatiTipoCodice tipoCodice) {
    	String S = da.getDescrizione(tipoCodice);
    	Integer n = null;
    	boolean isUnique;
    	do {
    		isUnique = true;
    		for (DatiArco da2 : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
    			String S2 = da2.getDescrizione(tipoCodice);
    			
    			if (S == null || (S.equals(S2) && da.idArco != da2.idArco)) {
    				if (n == null)
    					n = 2;
    				else n++;
    				S = (S == null ? "" : S) + "#" + n;
    				isUnique = false;
    				break;
    			}
    		}
    	} while (!isUnique);
    	return S;
    }

	/**
	 * Prefers the station load factor registered under the id of the row's location type;
	 * otherwise returns the first one in the list, creating one named "default SLF" when the list
	 * is empty.
	 */
	private IDatiStationLoadFactor getStationLoadFactorDefaultARiga(int r) {
    	IDatiTipoDiLocalita dtdl = modello.getTipoDiLocalitaDaRiga(modello.righe.get(r));
    	if (dtdl != null) {
    		IDatiStationLoadFactor dslf = interfacciaOrario.getDatiComuni().getStationLoadFactor().getStationLoadFactorDaId(dtdl.getID());
    		if (dslf != null)
    			return dslf;
    	}
    	
    	if (interfacciaOrario.getDatiComuni().getStationLoadFactor().getListaStationLoadFactor().isEmpty())
    		interfacciaOrario.getDatiComuni().getStationLoadFactor().nuovoStationLoadFactor("default SLF");
        return interfacciaOrario.getDatiComuni().getStationLoadFactor().getListaStationLoadFactor().get(0);
	}
	
    /**
     * Builds a default layout for each location created by this save that is a station or a
     * junction, linking only edges also created by this save. dlPrec is the previous row's
     * location whether or not that location was processed.
     */
    private void creaLayoutDefaultNuoveStazioniEBivi(Set<DatiLocalita> setLocalitaCreate, 
    		                                         Set<DatiArco> setArchiCreati) {
    	//Ottiene la mappa dei nomi delle localita
    	Map<String, DatiLocalita> mapLocalita = new HashMap<String, DatiLocalita>();
    	// Names are looked up in the current code type; when two locations share a name, the one
    	// met later in the map wins.
    	for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values())
			mapLocalita.put(dl.getDescrizione(tipoCodice), dl);
    	
    	//Crea le stazioni e i binari
    	DatiLocalita dlPrec = null;
    	for (int i = 0; i < modello.righe.size(); i++) {
    		RigaModello rm = modello.righe.get(i);
    		DatiLocalita dl = mapLocalita.get(rm.descrizioneLocalita);
    		DatiLocalita dlNext = i + 1 == modello.righe.size() ? null : mapLocalita.get(modello.righe.get(i+1).descrizioneLocalita);
    		if (!setLocalitaCreate.contains(dl) ||
    			!(dl.getTipo().isStazione() || dl.getTipo().isBivio())) {
    			dlPrec = dl;
    			continue;
    		}
    		
    		DatiArco daIn = null, daInInv = null;
    		DatiArco daOut = null, daOutInv = null;
    		
    		// Classifies each created edge by its endpoints: previous → this (daIn), this →
    		// previous (daInInv), this → next (daOut) and next → this (daOutInv).
    		for (DatiArco da : setArchiCreati) {
    			if (dlPrec != null && da.idLocalitaProvenienza == dlPrec.idLocalita && da.idLocalitaDestinazione == dl.idLocalita)
					daIn = da;
    			else if (dlPrec != null && da.idLocalitaProvenienza == dl.idLocalita && da.idLocalitaDestinazione == dlPrec.idLocalita)
					daInInv = da;
    			else if (dlNext != null && dl.idLocalita == da.idLocalitaProvenienza && dlNext.idLocalita == da.idLocalitaDestinazione)
					daOut = da;
    			else if (dlNext != null && dlNext.idLocalita == da.idLocalitaProvenienza && dl.idLocalita == da.idLocalitaDestinazione)
					daOutInv = da;
			}
    		
    		DatiTipoDiArco.TipoDiArco taIn = daIn == null ? null : daIn.getTipo().getTipo();
    		DatiTipoDiArco.TipoDiArco taOut = daOut == null ? null : daOut.getTipo().getTipo();
    		
    		Boolean doubleTrackIn;
    		Boolean doubleTrackOut;
    		// Double-track flags come from listCollegamentiMicroStazioni when it was given.
    		// Otherwise a side is double when its edge type is not single, and the flag is null
    		// when there is no edge on that side.
    		if (listCollegamentiMicroStazioni != null) {
				doubleTrackIn = listCollegamentiMicroStazioni.get(i).getKey();
				doubleTrackOut = listCollegamentiMicroStazioni.get(i).getValue();
			} else {
				doubleTrackIn = taIn == null ? null : !taIn.isSemplice();
    		    doubleTrackOut = taOut == null ? null : !taOut.isSemplice();
			}
    		
    		// Edges towards the previous row go on side S and edges towards the next row on side
    		// D. On each side the direct edge takes position 1 and its inverse position 0 when the
    		// type is non-single and not isSinistra; otherwise the positions are 0 and 1.
    		Set<DatiArcoLocalita> dalSet = new HashSet<>();
    		if (daIn != null) {
    			DatiArcoLocalita dal = new DatiArcoLocalita();
    			dal.idArco = daIn.idArco;
    			dal.idLocalita = dl.idLocalita;
    			dal.lato = DatiArcoLocalita.LatoStazione.S;
    			dal.posizione = (!taIn.isSemplice() && !taIn.isSinistra()) ? 1 : 0;
    			dalSet.add(dal);
    		}
    		if (daInInv != null) {
    			DatiArcoLocalita dal = new DatiArcoLocalita();
    			dal.idArco = daInInv.idArco;
    			dal.idLocalita = dl.idLocalita;
    			dal.lato = DatiArcoLocalita.LatoStazione.S;
    			dal.posizione = (!taIn.isSemplice() && !taIn.isSinistra()) ? 0 : 1;
    			dalSet.add(dal);
    		}
    		
    		if (daOut != null) {
    			DatiArcoLocalita dal = new DatiArcoLocalita();
    			dal.idArco = daOut.idArco;
    			dal.idLocalita = dl.idLocalita;
    			dal.lato = DatiArcoLocalita.LatoStazione.D;
    			dal.posizione = (!taOut.isSemplice() && !taOut.isSinistra()) ? 1 : 0;
    			dalSet.add(dal);
    		}
    		if (daOutInv != null) {
    			DatiArcoLocalita dal = new DatiArcoLocalita();
    			dal.idArco = daOutInv.idArco;
    			dal.idLocalita = dl.idLocalita;
    			dal.lato = DatiArcoLocalita.LatoStazione.D;
    			dal.posizione = (!taOut.isSemplice() && !taOut.isSinistra()) ? 0 : 1;
    			dalSet.add(dal);
    		}
    		    		
    		interfacciaOrario.getInfrastruttura().modificaDatiArcoLocalita(dl.idLocalita, dalSet);
    		
    		// Stations always get track "01" at position 1, plus track "02" at position 2 when
    		// either side is double.
    		if (dl.getTipo().isStazione()) {
	    		DatiBinario b1 = interfacciaOrario.getInfrastruttura().aggiungiBinario(dl.idLocalita, "01");
	    		b1.posizione = 1;
	    		
	    		DatiBinario b2 = null;
	    		if (Objects.equals(doubleTrackIn, true) || Objects.equals(doubleTrackOut, true)) {
		    		b2 = interfacciaOrario.getInfrastruttura().aggiungiBinario(dl.idLocalita, "02");
		    		b2.posizione = 2;
	    		}

	    		// With one track, each side whose two edges both exist gets a straight itinerary
	    		// that pairs them on "01".
	    		if (b2 == null) {
	    			if (daIn != null && daInInv != null) {
		    			Set<Integer> idArchiLatoSinistro = new HashSet<>();
		    			idArchiLatoSinistro.add(daIn.idArco);
		    			idArchiLatoSinistro.add(daInInv.idArco);
		    			interfacciaOrario.getInfrastruttura().aggiungiItinerarioDrittaStazione(dl.idLocalita, idArchiLatoSinistro, b1.idBinario);
	    			}
		    		
	    			if (daOut != null && daOutInv != null) {
		    			Set<Integer> idArchiLatoDestro = new HashSet<>();
		    			idArchiLatoDestro.add(daOut.idArco);
		    			idArchiLatoDestro.add(daOutInv.idArco);
		    			interfacciaOrario.getInfrastruttura().aggiungiItinerarioDrittaStazione(dl.idLocalita, idArchiLatoDestro, b1.idBinario);
	    			}
	    		}
	    		else {
	    			// With two tracks, a single-type side still pairs both of its edges on "01". A
	    			// non-single side splits them: the direct edge goes on "02" when the type
	    			// isDestra and on "01" otherwise, and the inverse edge takes the other track.
	    			if (taIn != null) {
		    			if (taIn.isSemplice()) {
			    			Set<Integer> idArchiLatoSinistro = new HashSet<>();
			    			idArchiLatoSinistro.add(daIn.idArco);
			    			idArchiLatoSinistro.add(daInInv.idArco);
			    			interfacciaOrario.getInfrastruttura().aggiungiItinerarioDrittaStazione(dl.idLocalita, idArchiLatoSinistro, b1.idBinario);
		    			}
		    			else {
		    				interfacciaOrario.getInfrastruttura().aggiungiItinerarioDrittaStazione(dl.idLocalita, Collections.singleton(daIn.idArco), taIn.isDestra() ? b2.idBinario : b1.idBinario);
		    				interfacciaOrario.getInfrastruttura().aggiungiItinerarioDrittaStazione(dl.idLocalita, Collections.singleton(daInInv.idArco), taIn.isDestra() ? b1.idBinario : b2.idBinario);
		    			}
	    			}
		    		
	    			if (taOut != null) {
		    			if (taOut.isSemplice()) {
			    			Set<Integer> idArchiLatoDestro = new HashSet<>();
			    			idArchiLatoDestro.add(daOut.idArco);
			    			idArchiLatoDestro.add(daOutInv.idArco);
			    			interfacciaOrario.getInfrastruttura().aggiungiItinerarioDrittaStazione(dl.idLocalita, idArchiLatoDestro, b1.idBinario);
		    			}
		    			else {
		    				interfacciaOrario.getInfrastruttura().aggiungiItinerarioDrittaStazione(dl.idLocalita, Collections.singleton(daOut.idArco), taOut.isDestra() ? b2.idBinario : b1.idBinario);
		    				interfacciaOrario.getInfrastruttura().aggiungiItinerarioDrittaStazione(dl.idLocalita, Collections.singleton(daOutInv.idArco), taOut.isDestra() ? b1.idBinario : b2.idBinario);
	    			    }
	    			}
	    		}
	
	    		//Crea, quando possibile, la matrice
	    		MatriciStazione ms = interfacciaOrario.getInfrastruttura().getMatriciStazione(dl.idLocalita);
	    		
	    		// The top track is "01"; the bottom one is "02", or "01" again when there is only
	    		// one track.
	    		int idBinarioTop    = b1.idBinario;
	    		int idBinarioBottom = b2 == null ? b1.idBinario : b2.idBinario;

	    		// The left side takes isSinistra from the in-side type when that type is
	    		// non-single, else from the out-side type when that is non-single, else true. The
	    		// right side prefers the out side in the same way. Through running prefers the in
	    		// side and falls back to the right-side value.
	    		boolean leftSideViaggiaInSinistra;
	    		if (taIn != null && !taIn.isSemplice())
	    		    leftSideViaggiaInSinistra = taIn.isSinistra();
	    		else leftSideViaggiaInSinistra = taOut != null && !taOut.isSemplice() ? taOut.isSinistra() : true;
	    		
	    		boolean rightSideViaggiaInSinistra;
				if (taOut != null && !taOut.isSemplice())
					rightSideViaggiaInSinistra = taOut.isSinistra();
				else rightSideViaggiaInSinistra = taIn != null && !taIn.isSemplice() ? taIn.isSinistra() : true;
	    		
				boolean lineViaggiaInSinistra;
				if (taIn != null && !taIn.isSemplice())
					lineViaggiaInSinistra = taIn.isSinistra();
				else 
				    lineViaggiaInSinistra = rightSideViaggiaInSinistra;

				// Movements in the direct direction use the top track when their flag is true and
				// the bottom one otherwise. "AN" and "PN" are the passage types for movements with
				// no exit edge or no entry edge. The inverse direction below uses the opposite
				// track each time, and every choice gets priority 1.
				if (daIn != null)
					sovrascriviSceltaBinario(ms, daIn.idArco, leftSideViaggiaInSinistra ? idBinarioTop : idBinarioBottom, 1, null, "AN");
				if (daOut != null)
					sovrascriviSceltaBinario(ms, null, rightSideViaggiaInSinistra ? idBinarioTop : idBinarioBottom, 1, daOut.idArco, "PN");
				if (daIn != null && daOut != null)
					sovrascriviSceltaBinario(ms, daIn.idArco, lineViaggiaInSinistra ? idBinarioTop : idBinarioBottom, 1, daOut.idArco, null);
				
				if (daOutInv != null)
					sovrascriviSceltaBinario(ms, daOutInv.idArco, rightSideViaggiaInSinistra ? idBinarioBottom : idBinarioTop, 1, null, "AN");
				if (daInInv != null)
					sovrascriviSceltaBinario(ms, null, leftSideViaggiaInSinistra ? idBinarioBottom : idBinarioTop, 1, daInInv.idArco, "PN");
				if (daOutInv != null && daInInv != null)
					sovrascriviSceltaBinario(ms, daOutInv.idArco, lineViaggiaInSinistra ? idBinarioBottom : idBinarioTop, 1, daInInv.idArco, null);
    		}
    		else {
    			// A junction gets straight itineraries only when all four edges exist and both
    			// types are known: two itineraries (in to out, and inverse-out to inverse-in) when
    			// both sides are non-single, otherwise only in to out.
    			if (daIn != null && daInInv != null && daOut != null && daOutInv != null) {
	    			Set<Integer> setArchiIn = new HashSet<>();
	    			setArchiIn.add(daIn.idArco);
	    			setArchiIn.add(daInInv.idArco);
	    			Set<Integer> setArchiOut = new HashSet<>();
	    			setArchiOut.add(daOut.idArco);
	    			setArchiOut.add(daOutInv.idArco);
	    			if (taIn != null && taOut != null) {
		    			if (!taIn.isSemplice() && !taOut.isSemplice()) {
			    			interfacciaOrario.getInfrastruttura().aggiungiItinerarioDrittaBivio(dl.idLocalita, 
			    					Collections.singleton(daIn.idArco),
			    					Collections.singleton(daOut.idArco));
			    			interfacciaOrario.getInfrastruttura().aggiungiItinerarioDrittaBivio(dl.idLocalita, 
			    					Collections.singleton(daOutInv.idArco),
			    					Collections.singleton(daInInv.idArco));
		    			}
		    			else
	    			        interfacciaOrario.getInfrastruttura().aggiungiItinerarioDrittaBivio(dl.idLocalita, 
				    					Collections.singleton(daIn.idArco),
				    					Collections.singleton(daOut.idArco));
	    			}
    			}
    		}
    		
    		dlPrec = dl;
    		
    	}
    }
	
	private void sovrascriviSceltaBinario(MatriciStazione ms,
										  Integer idArcoIngresso, int idBinario, int priorita,
			   							  Integer idArcoUscita, String tipoPassaggio) {
		// Removes the choices for this entry/exit pair that have no passage type and those that
		// have the given one, then adds the new choice.
		ms.rimuoviSceltaBinario(idArcoIngresso, idArcoUscita, null);
		ms.rimuoviSceltaBinario(idArcoIngresso, idArcoUscita, tipoPassaggio);
		ms.aggiungiSceltaBinario(idArcoIngresso, idArcoUscita, tipoPassaggio, priorita, idBinario);
	}

	/**
	 * Runs getManovre().controllaGiriTreno for every train of any category that getTreniArco finds
	 * on the given edges in the range 0–86400. Failures are collected rather than stopping at the
	 * first, and they are thrown together as one ConflittoCorrispondenzeException carrying the
	 * joined messages and the union of rejected connection ids.
	 */
	private void checkGiri(Set<Integer> setArchiIniziali) throws ConflittoCorrispondenzeException {
		Set<Integer> allCatSet = new HashSet<>();
		for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate())
			allCatSet.add(dct.getID());
		
		Set<IDTreno> setTreni = interfacciaOrario.getViste().getTreniArco(setArchiIniziali, allCatSet, 0, 86400);
		
		Set<Integer> setCorrispondenzeErrate = new HashSet<>();
		
		List<String> excMessages = new ArrayList<>();
		for (IDTreno idt : setTreni)
			try {
				interfacciaOrario.getManovre().controllaGiriTreno(idt);
			} catch (ConflittoCorrispondenzeException cce) {
				// The no-equivalent-trainset-parts case gets its own text, with the station name
				// in the current code type and the connection description.
				if (cce instanceof ConflittoCorrispondenzeNoEquivalentTrainPartException) {
					ConflittoCorrispondenzeNoEquivalentTrainPartException cce2 = (ConflittoCorrispondenzeNoEquivalentTrainPartException) cce;
					excMessages.add(MessageFormat.format("Trains within connection have no equivalent trainset parts at station {0}:\n{1}", cce2.getDatiLocalita().getDescrizione(tipoCodice), cce2.getDescrizioneCorrispondenza()));
				}
				else
					excMessages.add(cce.getMessage());
				if (cce.getCorrispondenzeErrate() != null)
					setCorrispondenzeErrate.addAll(cce.getCorrispondenzeErrate());
			}
		if (!excMessages.isEmpty()) {
			// At most NMAX messages are joined; when there are more than NMAX + 1, a final line
			// reports how many were left out. With 16 messages all 16 appear; with 17, 15 appear
			// plus a line for the other 2.
			int NMAX = 15;
			String longMsg = "";
			int i = 0;
			for (String msg : excMessages) {
				if (!longMsg.isEmpty())
					longMsg += "\n";
				longMsg += msg;
				i++;
				if (i == NMAX && excMessages.size() > NMAX + 1) {
					longMsg += "\n" + MessageFormat.format(testi.getString("EditorLinee.altriNErrori"), excMessages.size() - NMAX);
					break;
				}
			}
			
			throw new ConflittoCorrispondenzeException(longMsg, setCorrispondenzeErrate);
		}
	}
	
	/**
	 * Collects every edge description in every code type, then tries "Prov_Dest", "Prov_Dest_1",
	 * "Prov_Dest_2", … until one is free. The inverse name tries "Dest_Prov" in the same way and
	 * can never equal the direct name just chosen. If "X_Y" is taken, the direct name becomes
	 * "X_Y_1" and the inverse "Y_X".
	 */
	private Pair<String, String> getNomiArchi(int idLocalitaProvenienza, int idLocalitaDestinazione) {
		String nomeLocProv = interfacciaOrario.getInfrastruttura().getNomeLocalita(idLocalitaProvenienza, tipoCodice.getID());
		String nomeLocDest = interfacciaOrario.getInfrastruttura().getNomeLocalita(idLocalitaDestinazione, tipoCodice.getID());
		
		Set<String> nomiArchiUsati = new HashSet<>();
		for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values())
			for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice())
				if (da.mappaDescrizioni.containsKey(dtc.getID()))
				    nomiArchiUsati.add(da.mappaDescrizioni.get(dtc.getID()));
		
		String nomeArcoDN = null;
		int n = 0;
		while (nomiArchiUsati.contains(nomeArcoDN = nomeLocProv + "_" + nomeLocDest + (n == 0 ? "" : "_" + n)))
			n++;

		nomiArchiUsati.add(nomeArcoDN);
		String nomeArcoIN = null;
		n = 0;
		while (nomiArchiUsati.contains(nomeArcoIN = nomeLocDest + "_" + nomeLocProv + (n == 0 ? "" : "_" + n)))
			n++;
		nomiArchiUsati.add(nomeArcoIN);
		return new Pair<String, String>(nomeArcoDN, nomeArcoIN);
	}
	
	private boolean esisteAltroTipoCodiceObbligatorio() {
		// True when any mandatory code type has an id different from the current one.
		for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice())
			if (dtc.isObbligatorio() && dtc.getID() != tipoCodice.getID())
    			return true;
		return false;
	}
    
    //DEBUG - stampa la mappa degli archi
    private void debugMapArchi() {
    	// Prints every edge's id, endpoints, line and progressivo to standard output.
    	System.out.println("Contenuto di map archi:");
		Map<Integer, DatiArco> mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
    	for (Integer idArco : mapArchi.keySet()) {
    		DatiArco da = mapArchi.get(idArco);
    		System.out.println("IDArco = " + idArco + ", idProvenienza = " + da.idLocalitaProvenienza + 
    				", idDestinazione = " + da.idLocalitaDestinazione + ", idLinea = " + da.idLinea + 
    				", progressivo = " + da.progressivo);
    	}
    	System.out.println("");
    }
    
    //DEBUG - stampa la mappa degli spostamenti
    private void debugMapSpostamenti() {
    	// Prints each original → current position pair of mapSpostamenti.
    	System.out.println("Contenuto di map spostamenti:");
    	for (Integer i : mapSpostamenti.keySet())
    		System.out.println("" + i + " -> " + mapSpostamenti.get(i));
    	System.out.println("");
    }
    
    /**
     * Reloads the model from datiLinea after a save and resets everything that describes pending
     * edits. mapSpostamenti goes back to identity and statoEditing back to null, the insert and
     * delete items become visible and remove-empty-rows is hidden. Then the cell editors and the
     * location combo are rebuilt.
     */
    private void resetPanel() {
    	//Resetta il modello
    	modello.caricaLinea(datiLinea);
    	tableModelLinea.modello = modello;
    	
    	//Resetta la tabella spostamenti
    	mapSpostamenti = new TreeMap<>();
    	for (int i = 1; i <= modello.getSize(); i++)
    		mapSpostamenti.put(i, i);
    	
    	//Aggiorna il modello di visualizzazione
    	tableModelLinea.fireTableDataChanged();
    	
    	//Resetta lo stato dei pulsanti
        statoEditing = null;
        jLabelEditStatus.setText(testi.getString("EditorLinee.statoEditingLibero"));
		jMenuItemRimuoviRigheVuote.setVisible(false);
    	jMenuItemInserisciRighe.setVisible(true);
    	jMenuItemEliminaRighe.setVisible(true);
    	
    	//Aggiorna i cell editors
    	aggiornaCellEditors();
    	
    	aggiornaTipoCodiceEComboLocalita();
    }

	/**
	 * Elimina gli archi tra due passaggi, ANCHE IN DIREZIONE INVERSA
	 * @param passIniziale
	 * @param passFinale
	 * @return L'id dell'arco che non è stato possibile eliminare; null altrimenti
	 */
	private Integer eliminaArchiTraPassaggi(int passIniziale, int passFinale) {
		for (int i = passIniziale; i <= passFinale; i++) {
			Integer idArco    = modello.righeOriginali.get(i-1).idArco;
			Integer idArcoInv = getDatiArcoInverso(idArco) != null ? 
					getDatiArcoInverso(idArco).idArco : null;
			if (idArco != null) {
				DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco);
	            if (!interfacciaOrario.getInfrastruttura().eliminaArco(idArco)) {
	            	System.err.println("Failed deleting edge " + idArco);
	            	String treniSuArco = getStringaTreniSuArco(idArco);
	            	if (treniSuArco != null)
	            		System.err.println("Trains on edge: " + treniSuArco);
	            	else System.err.println("No trains found on edge");
	            	return idArco;
	        	}
			}
			if (idArcoInv != null) {
				DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(idArcoInv);
	            if (!interfacciaOrario.getInfrastruttura().eliminaArco(idArcoInv)) {
	            	System.err.println("Failed deleting edge " + idArcoInv);
					String treniSuArco = getStringaTreniSuArco(idArcoInv);
					if (treniSuArco != null)
	            		System.err.println("Trains on edge: " + treniSuArco);
	            	else System.err.println("No trains found on edge");
	            	return idArcoInv;
	        	}
			}
		}
		return null;
	}
	
	/**
	 * Returns the distinct numbers of the trains that PianificatoTreni finds on the edge, sorted
	 * as strings and laid out by MiscUtils.getMultipleRowFormattedString; returns null when there
	 * are none.
	 */
	private String getStringaTreniSuArco(int idArco) {
		List<OrarioTreno> listOT = pt.getTreniSuArco(idArco);
		if (listOT != null && !listOT.isEmpty()) {
			List<String> listNT = new ArrayList<>();
			for (OrarioTreno ot : listOT) {
				String nt = interfacciaOrario.getTreni().getNumeroTreno(ot.getIDTreno());
				if (!listNT.contains(nt))
					listNT.add(nt);
			}
			Collections.sort(listNT);
    		return MiscUtils.getMultipleRowFormattedString(listNT, 15, 10, testi.getString("EditorLinee.altreN"));
		}
    	return null;
	}
	
	/**
	 * Finds the inverse of an edge by scanning all edges for an IN edge on the same line, with the
	 * same progressivo and swapped endpoints. Returns null for a null id, an unknown edge or no
	 * match; otherwise the first match in the map wins.
	 */
	private DatiArco getDatiArcoInverso(Integer idArco) {
		if (idArco == null)
			return null;
		Map<Integer, DatiArco> mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
		DatiArco da = mapArchi.get(idArco);
		if (da == null)
			return null;
		for (Integer id : mapArchi.keySet()) {
    		DatiArco daInv = mapArchi.get(id);
    		if (daInv != null &&
    		    daInv.idLinea != null  && daInv.idLinea.equals(da.idLinea) &&
    		    daInv.progressivo.equals(da.progressivo) && daInv.usoArco == IDatiArco.UsoArco.IN &&
    		    daInv.idLocalitaProvenienza == da.idLocalitaDestinazione &&
    		    daInv.idLocalitaDestinazione == da.idLocalitaProvenienza)
    			return daInv;
		}
		return null;
	}
	
	/**
	 * Ids not in the edge map are ignored, and a refused deletion is only logged.
	 */
	private void eliminaArco(int idArco) {
		Map<Integer, DatiArco> mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
		DatiArco da = mapArchi.get(idArco);
		if (da == null)
			return;
		if (!interfacciaOrario.getInfrastruttura().eliminaArco(idArco))
			System.err.println("Failed deleting edge " + idArco);
	}
	
	/**
	 * Moves trains, train groups and corridors from one edge onto a chain of new edges. The chain
	 * must start at the old edge's origin and end at its destination; otherwise nothing changes
	 * and false is returned. nuoviArchiInv must hold, at each index, the inverse of the edge at
	 * the same index in nuoviArchi, because corridors pair them that way.
	 */
	private boolean redirigiTreniEFamiglie(int idArco, List<DatiArco> nuoviArchi, List<DatiArco> nuoviArchiInv) {
		DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco);
		
		if (da == null)
			return false;
		if (nuoviArchi == null || nuoviArchi.isEmpty())
			return false;
		
		DatiArco ultimoArco = null;
		for (DatiArco da2 : nuoviArchi) {
			if (ultimoArco == null)
				if (da2.idLocalitaProvenienza != da.idLocalitaProvenienza)
					return false;
			ultimoArco = da2;
		}
		if (ultimoArco == null || ultimoArco.idLocalitaDestinazione != da.idLocalitaDestinazione)
			return false;
		
		
		
		Set<Integer> setArchiIniziali = new HashSet<>();
		setArchiIniziali.add(idArco);
		Set<Integer> allCatSet = new HashSet<>();
		for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate())
			allCatSet.add(dct.getID());
		
		Set<IDTreno> setTreni = interfacciaOrario.getViste().getTreniArco(setArchiIniziali, allCatSet, 0, 86400);
		
		for (IDTreno idTreno : setTreni) {
			// Trains that belong to a group are skipped here; groups are handled in the next loop.
			if (idTreno.getIDFamiglia() != null) continue;
			List<DatiPercorsoLocalita> dplList = new LinkedList<>(interfacciaOrario.getTreni().getPercorso(idTreno));
			Integer passaggioInizio = null, passaggioFine = null;
			// In each path, a passage at the old origin opens a segment, and the next passage at
			// the old destination closes it; that segment is rerouted onto the chain. A refused
			// reroute is reported and the method returns false, leaving earlier reroutes in place.
			for (DatiPercorsoLocalita dpl : dplList) {
				if (dpl.idLocalita == da.idLocalitaProvenienza)
					passaggioInizio = dpl.passaggio;
				else
				if (passaggioInizio != null && dpl.idLocalita == da.idLocalitaDestinazione) {
					passaggioFine = dpl.passaggio;
	            	try {
						//Reroute del treno
						interfacciaOrario.getTreni().reroute(idTreno, passaggioInizio, passaggioFine, nuoviArchi);
						passaggioInizio = null;
						passaggioFine   = null;
					} catch (PermessiException | RerouteException |
							ConflittoCorrispondenzeException e) {
						System.err.println("Unable to reroute train " + 
			                    interfacciaOrario.getTreni().getNumeroTreno(idTreno) +
			                    "(#" + idTreno.getIDTreno() + ")");
	                    TrenoOptionPane.showMessageDialog(this, 
	                    		MessageFormat.format("Error rerouting train {0}:\n{1}", interfacciaOrario.getTreni().getNumeroTreno(idTreno), e.getMessage()), 
	                    		"Error", 
	                    		2);
	                    return false;
					}
				}
				
			}
		}
		
		Set<Integer> setIDFamiglie = getFamiglieArchi(setArchiIniziali, interfacciaOrario.getFamiglie().getListaIDFamiglie());
		
		for (Integer idFamiglia : setIDFamiglie) {
			List<DatiFamigliaPercorsoLocalita> dfplList = new LinkedList<>(interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia));
			Integer passaggioInizio = null, passaggioFine = null;
			// The loop walks the path as it was before any reroute, so spostamento adds the growth
			// of the path since then to later passage numbers. Replacing one edge with three adds
			// two passages, so a later passage 7 is used as 9.
			int spostamento = 0;
			for (DatiFamigliaPercorsoLocalita dfpl : dfplList) {
				if (dfpl.idLocalita == da.idLocalitaProvenienza)
					passaggioInizio = dfpl.passaggio + spostamento;
				else
				if (passaggioInizio != null && dfpl.idLocalita == da.idLocalitaDestinazione) {
					passaggioFine = dfpl.passaggio + spostamento;
	            	try {
						//Reroute della famiglia
						interfacciaOrario.getFamiglie().reroute(idFamiglia, passaggioInizio, passaggioFine, nuoviArchi);
						spostamento = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia).size() - dfplList.size();
						passaggioInizio = null;
						passaggioFine   = null;
					} catch (PermessiException | RerouteException e) {
	                    TrenoOptionPane.showMessageDialog(this, 
	                    		MessageFormat.format("Error rerouting train group {0}:\n{1}", interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia), e.getMessage()), 
	                    		"Error", 
	                    		2);
	                    return false;
					}
				}
				
			}
		}
		
		// In each corridor the old edge's entry is replaced by one entry per new edge, each with
		// its matching inverse, and entries from the replacement onward are renumbered by list
		// position. Corridors that do not use the edge are left untouched.
		for (IDatiCorridoio dc : interfacciaOrario.getInfrastruttura().mapCorridoi().values()) {
			boolean mod = false;
			LinkedList<DatiCorridoioArco> percorso = new LinkedList<>();
			for (DatiCorridoioArco dca : dc.getDatiCorridoioArchi())
				if (idArco == dca.idArco) {
					for (int i = 0; i < nuoviArchi.size(); i++) {
						DatiArco daNew = nuoviArchi.get(i);
						DatiArco daNewInv = nuoviArchiInv.get(i);
						DatiCorridoioArco dcaNew = new DatiCorridoioArco();
						dcaNew.idArco = daNew.idArco;
						dcaNew.idArcoInverso = daNewInv.idArco;
						dcaNew.progressivo = percorso.size()+1;
						percorso.add(dcaNew);
					}
					mod = true;
				}
				else {
					DatiCorridoioArco dcaNew; 
					if (mod) {
						dcaNew = new DatiCorridoioArco();
						dcaNew.idArco = dca.idArco;
						dcaNew.idArcoInverso = dca.idArcoInverso;
						dcaNew.progressivo = percorso.size() + 1;
					}
					else
						dcaNew = dca;
					percorso.add(dcaNew);
				}
			
			if (mod)
				interfacciaOrario.getInfrastruttura().setPercorsoCorridoio(dc,  percorso);
		}
		return true;
	}
	
	/**
	 * Replaces a run of old edges, given in travel order, with one new edge. For trains and groups
	 * the run goes from the passage carrying the first old edge to one past the passage carrying
	 * the last one, and it is rerouted onto the single new edge. A refused reroute is printed and
	 * that train or group is skipped. Trains that belong to a group are skipped in the train loop.
	 */
	private void redirigiTreniFamiglieCorridoi(LinkedList<Integer> archiVecchi, 
			                                   DatiArco nuovoArco, 
			                                   DatiArco nuovoArcoInv) {
		Set<Integer> allCatSet = new HashSet<>();
		for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate())
			allCatSet.add(dct.getID());
		
		Set<IDTreno> setTreni = interfacciaOrario.getViste().getTreniArco(new HashSet<>(archiVecchi), allCatSet, 0, 86400);
		
		int firstId = archiVecchi.getFirst();
		int lastId  = archiVecchi.getLast();
		for (IDTreno idTreno : setTreni) {
			if (idTreno.getIDFamiglia() != null) continue;
			List<DatiPercorsoLocalita> dplList = new LinkedList<>(interfacciaOrario.getTreni().getPercorso(idTreno));
			Integer passaggioInizio = null, passaggioFine = null;
			for (DatiPercorsoLocalita dpl : dplList) {
				if (passaggioInizio == null && dpl.datiPercorsoArco != null && dpl.datiPercorsoArco.idArco == firstId)
					passaggioInizio = dpl.passaggio;
				
				if (passaggioInizio != null && passaggioFine == null && dpl.datiPercorsoArco != null && dpl.datiPercorsoArco.idArco == lastId) {
					passaggioFine = dpl.passaggio + 1;
	            	try {
						//Reroute del treno
						interfacciaOrario.getTreni().reroute(idTreno, passaggioInizio, passaggioFine, Collections.singletonList(nuovoArco));
						passaggioInizio = null;
						passaggioFine   = null;
					} catch (PermessiException | RerouteException | ConflittoCorrispondenzeException e) {
						e.printStackTrace();
					}
				}
				
			}
		}
		
		Set<Integer> setIDFamiglie = getFamiglieArchi(new HashSet<>(archiVecchi), interfacciaOrario.getFamiglie().getListaIDFamiglie());
		
		for (Integer idFamiglia : setIDFamiglie) {
			List<DatiFamigliaPercorsoLocalita> dfplList = new LinkedList<>(interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia));
			Integer passaggioInizio = null, passaggioFine = null;
			for (DatiFamigliaPercorsoLocalita dfpl : dfplList) {
				if (passaggioInizio == null && dfpl.datiFamigliaPercorsoArco != null && dfpl.datiFamigliaPercorsoArco.idArco == firstId)
					passaggioInizio = dfpl.passaggio;
				
				if (passaggioInizio != null && passaggioFine == null && dfpl.datiFamigliaPercorsoArco != null && dfpl.datiFamigliaPercorsoArco.idArco == lastId) {
					passaggioFine = dfpl.passaggio + 1;
	            	try {
						//Reroute della famiglia
						interfacciaOrario.getFamiglie().reroute(idFamiglia, passaggioInizio, passaggioFine, Collections.singletonList(nuovoArco));
						passaggioInizio = null;
						passaggioFine   = null;
					} catch (PermessiException | RerouteException e) {
						e.printStackTrace();
					}
				}
				
			}
		}
		
		// In each corridor, the old edges' progressivo span [start, end) collapses into one entry
		// at start, and later entries move down by end − start − 1. With entries 1–5 and old edges
		// at 2 and 3 (start 2, end 4), entries 4 and 5 become 3 and 4, and the new edge takes 2.
		// Inserting at index start − 1 relies on the entries before the span being numbered 1, 2,
		// 3, … without gaps.
		for (IDatiCorridoio dc : interfacciaOrario.getInfrastruttura().mapCorridoi().values()) {
			Integer passaggioInizio = null;
			Integer passaggioFine = null;
			for (DatiCorridoioArco dca : dc.getDatiCorridoioArchi())
				if (archiVecchi.contains(dca.idArco)) {
					if (passaggioInizio == null) 
					    passaggioInizio = dca.progressivo;
					passaggioFine = dca.progressivo + 1;
				}
			
			if (passaggioInizio == null || passaggioFine == null)
				continue;
			
			LinkedList<DatiCorridoioArco> percorso = new LinkedList<>();
			for (DatiCorridoioArco dca : dc.getDatiCorridoioArchi())
				if (dca.progressivo < passaggioInizio)
					percorso.add(dca);
				else
					if (dca.progressivo >= passaggioFine) {
						DatiCorridoioArco dcaNew = new DatiCorridoioArco();
						dcaNew.idArco = dca.idArco;
						dcaNew.idArcoInverso = dca.idArcoInverso;
						dcaNew.progressivo = dca.progressivo - (passaggioFine - passaggioInizio) + 1;
						percorso.add(dcaNew);
					}

			DatiCorridoioArco dcaNew = new DatiCorridoioArco();
			dcaNew.idArco = nuovoArco.idArco;
			dcaNew.idArcoInverso = nuovoArcoInv.idArco;
			dcaNew.progressivo = passaggioInizio;
			percorso.add(passaggioInizio - 1, dcaNew);
			
			interfacciaOrario.getInfrastruttura().setPercorsoCorridoio(dc,  percorso);
			
		}
	}

	/**
	 * Returns the groups whose path uses at least one of the given edges, each group added once.
	 */
	private Set<Integer> getFamiglieArchi(Set<Integer> setArchi, Set<Integer> idFamiglie) {
		Set<Integer> setFamiglie = new HashSet<>();
		for (Integer idFamiglia : idFamiglie)
			for (DatiFamigliaPercorsoLocalita dfpl : interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia))
				if (dfpl.datiFamigliaPercorsoArco != null && setArchi.contains(dfpl.datiFamigliaPercorsoArco.idArco)) {
					setFamiglie.add(idFamiglia);
					break;
				}
		return setFamiglie;
	}

	/**
	 * Returns the first edge of the given line whose progressivo and direction (DN or IN) match,
	 * or null when none does.
	 */
	private DatiArco getArcoLineaConProgressivaInDirezione(int idLinea, int progressivaMem, IDatiArco.UsoArco usoArco) {
		Map<Integer, DatiArco> mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
		for (Integer idArco : mapArchi.keySet()) {
			DatiArco da = mapArchi.get(idArco);
			if (da.idLinea != null && da.progressivo != null && da.idLinea == idLinea &&
				da.progressivo == progressivaMem && da.usoArco == usoArco)
				return da;
		}
		return null;
	}

	/**
	 * For each end of the old edge, picks the new edge that touches that location by testing the
	 * first edge of the list and otherwise taking the last, then hands it to
	 * sostituisciArchiInStationLayoutStaz; the list may run in either direction.
	 */
	private void sostituisciArchiInStationLayout(DatiArco arcoVecchio,
												 List<DatiArco> archiNuovi) {
		
		int primaLoc = arcoVecchio.idLocalitaProvenienza;
		int arcoNuovoPrimaLoc;
		if (archiNuovi.get(0).idLocalitaProvenienza == primaLoc ||
			archiNuovi.get(0).idLocalitaDestinazione == primaLoc)
			arcoNuovoPrimaLoc = archiNuovi.get(0).idArco;
		else 
		    arcoNuovoPrimaLoc = archiNuovi.get(archiNuovi.size()-1).idArco; 
		
		// Sostituisce l'arco nelle località agli estremi dell'arco vecchio

		sostituisciArchiInStationLayoutStaz(primaLoc, arcoVecchio, arcoNuovoPrimaLoc);
		
		int ultimaLoc = arcoVecchio.idLocalitaDestinazione;
		int arcoNuovoUltimaLoc;
		if (archiNuovi.get(0).idLocalitaProvenienza == ultimaLoc ||
			archiNuovi.get(0).idLocalitaDestinazione == ultimaLoc)
			arcoNuovoUltimaLoc = archiNuovi.get(0).idArco;
		else 
		    arcoNuovoUltimaLoc = archiNuovi.get(archiNuovi.size()-1).idArco; 

		sostituisciArchiInStationLayoutStaz(ultimaLoc, arcoVecchio, arcoNuovoUltimaLoc);
	}

	private void sostituisciArchiInStationLayoutStaz(int idLoc, DatiArco arcoVecchio, int arcoNuovo) {
		// Only stations and junctions are changed. Edge-location entries on side X, and any entry
		// already on the new edge, are dropped, and the old edge's entry is renamed to the new
		// one.
		if (interfacciaOrario.getInfrastruttura().isStazione(idLoc) ||
			interfacciaOrario.getInfrastruttura().isBivio(idLoc)) {
			Map<Integer, DatiArcoLocalita> mdal = interfacciaOrario.getInfrastruttura().getDatiArcoLocalitaIndet(idLoc);
			Set<DatiArcoLocalita> sdal = new HashSet<>();
			for (DatiArcoLocalita dal : mdal.values())
				if (dal.lato != DatiArcoLocalita.LatoStazione.X && dal.idArco != arcoNuovo) {
					if (dal.idArco == arcoVecchio.idArco)
						dal.idArco = arcoNuovo;
					sdal.add(dal);
				}
			interfacciaOrario.getInfrastruttura().modificaDatiArcoLocalita(idLoc, sdal);
			
			if (interfacciaOrario.getInfrastruttura().isStazione(idLoc)) {
				// Itineraries are read before the old edge's ones are removed, so the loop can add
				// each of them back with the new edge on the same track; junction itineraries swap
				// their entry or exit in the same way below.
				Set<DatiItinerarioDrittaStazione> sdids = interfacciaOrario.getInfrastruttura().getItinerariDrittaStazione(idLoc);
				
				interfacciaOrario.getInfrastruttura().rimuoviItinerarioDrittaStazione(idLoc, Collections.singleton(arcoVecchio.idArco));
				for (DatiItinerarioDrittaStazione dids : sdids) {
					if (dids.idArco == arcoVecchio.idArco) {
						interfacciaOrario.getInfrastruttura().aggiungiItinerarioDrittaStazione(idLoc, Collections.singleton(arcoNuovo), dids.idBinarioStazione);
					}
				}
				
				// Matrix choices that use the old edge as entry or exit are copied with the new
				// edge in its place.
				MatriciStazione ms = interfacciaOrario.getInfrastruttura().getMatriciStazione(idLoc);
				for (DatiMatriceStazione dms : ms.iteratoreDati()) {
					if (Objects.equals(dms.idArcoIngresso, arcoVecchio.idArco))
						ms.aggiungiSceltaBinario(arcoNuovo, dms.idArcoUscita, dms.tipoPassaggio, dms.priorita, dms.idBinarioStazione);
					if (Objects.equals(dms.idArcoUscita, arcoVecchio.idArco))
						ms.aggiungiSceltaBinario(dms.idArcoIngresso, arcoNuovo, dms.tipoPassaggio, dms.priorita, dms.idBinarioStazione);
				}
			}
			
			if (interfacciaOrario.getInfrastruttura().isBivio(idLoc)) {
				Set<DatiItinerarioDrittaBivio> sdidb = interfacciaOrario.getInfrastruttura().getItinerariDrittaBivio(idLoc);
				
				interfacciaOrario.getInfrastruttura().rimuoviItinerarioDrittaBivio(idLoc, Collections.singleton(arcoVecchio.idArco));

				for (DatiItinerarioDrittaBivio didb : sdidb) {
					if (didb.idArcoIngresso == arcoVecchio.idArco)
						interfacciaOrario.getInfrastruttura().aggiungiItinerarioDrittaBivio(idLoc, 
							Collections.singleton(arcoNuovo),
							Collections.singleton(didb.idArcoUscita));
					if (didb.idArcoUscita == arcoVecchio.idArco)
						interfacciaOrario.getInfrastruttura().aggiungiItinerarioDrittaBivio(idLoc, 
							Collections.singleton(didb.idArcoIngresso),
							Collections.singleton(arcoNuovo));
				}
			}
		}
	}
	
	/**
	 * Builds the change points of the line's progressives. A record is made at a row with
	 * nuovaProgressiva, at the first row when its progressive is above 0, and wherever the
	 * direction of the progressives changes; the direction counts as increasing when the next
	 * row's progressive is not below this row's effective one. With progressives 0, 5, 10, 8 the
	 * records are at rows 1 (increasing, value 0) and 3 (decreasing, value 10). The last row has
	 * no direction, so a record made there is marked increasing.
	 */
	private List<DatiLineaProgressive> getProgressiveLinea() {
    	List<DatiLineaProgressive> dlpList = new LinkedList<>();
    	
    	Boolean lastKmCrescente = null;
    	for (int i = 0; i < modello.getSize(); i++) {
    		RigaModello rm = modello.righe.get(i);
    		RigaModello rmNext = i + 1 < modello.getSize() ? modello.righe.get(i+1) : null;
    		Boolean kmCrescente = null;
    		if (rmNext != null) {
    			kmCrescente = rmNext.progressiva >= (rm.nuovaProgressiva != null ? rm.nuovaProgressiva : (rm.progressiva == null ? 0 : rm.progressiva));
    		}
    		if (rm.nuovaProgressiva != null || (i == 0 && rm.progressiva > 0) || (!Objects.equals(lastKmCrescente, kmCrescente) && kmCrescente != null)) {
    			DatiLineaProgressive dlp = new DatiLineaProgressive();
    			dlp.idLinea = idLinea;
    			dlp.kmCrescente = kmCrescente == null ? true : kmCrescente;
    			dlp.progressivaArco = i+1;
    			dlp.nuovaProgressiva = rm.nuovaProgressiva != null ? rm.nuovaProgressiva : rm.progressiva;
    			dlp.puntoCambioProgressiva = 0;
				dlpList.add(dlp);
    		}
    		lastKmCrescente = kmCrescente;
    	}
    	return dlpList;
	}
	
	/**
	 * i is a 1-based row. Creates the edge pair from row i − 1's location to row i's, with
	 * progressivo i − 1. Returns null for i of 1 or less, for i beyond the rows, or when row i's
	 * name matches no location in the current code type. The length is row i's progressive minus
	 * the previous row's effective one, and creaArco drops the sign: row 3 at 12 after row 2 at 7
	 * gives length 5 and progressivo 2. Type and gestore come from the previous row.
	 */
	private Pair<DatiArco, DatiArco> creaArcoPrecedenteARiga(int i) throws EditorLineeException {
    	if (i - 1 < 0 || i > modello.getSize())
    		return null;
    	RigaModello rm = modello.righe.get(i-1);
        RigaModello rmPrec = i-2 >= 0 ? modello.righe.get(i-2) : null;
        
        if (rmPrec == null)
        	return null;
        
        Integer idLoc = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID()).get(rm.descrizioneLocalita);
        
        if (idLoc != null) {
        	Integer idLocPrec = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID()).get(rmPrec.descrizioneLocalita);

        	int lunghezza = rm.progressiva;
        	if (rmPrec.nuovaProgressiva != null)
        		lunghezza -= rmPrec.nuovaProgressiva;
        	else
        		lunghezza -= rmPrec.progressiva;
        	
        	IDatiTipoDiArco tipoArco = getTipoDiArco(rmPrec.tipoDiArco);
        	int idGestore = interfacciaOrario.getDatiComuni().getGestori().cercaIDGestore(tipoCodice.getID(), rmPrec.gestore);
            return creaArco(i-1, idLocPrec, idLoc, idLinea, lunghezza, tipoArco, idGestore);
        }
        
    	return null;
	}

	/**
	 * Matches by description in the current code type; returns null when nothing matches.
	 */
	private IDatiTipoDiArco getTipoDiArco(String desc) {
		List<IDatiTipoDiArco> listaTipiArchi = interfacciaOrario.getDatiComuni().getTipiDiArco().getTipiDiArcoOrdinati();
    	for (IDatiTipoDiArco tipo : listaTipiArchi)
    		if (tipo.getDescrizione(tipoCodice).equals(desc))
    			return tipo;
		return null;
	}

	/**
	 * Creates a DN edge and its IN counterpart with swapped endpoints. Both get the same line,
	 * progressivo, absolute length, gestore and type, and names from getNomiArchi in every code
	 * type. If the IN edge cannot be added, the DN edge is deleted again so no half pair remains;
	 * either failure throws EditorLineeException with CREAZIONE_ARCO.
	 */
	private Pair<DatiArco, DatiArco> creaArco(int progressivaLinea, int idLocProv, int idLocDest, 
			int idLinea, int lunghezza, IDatiTipoDiArco tipoArco, int idGestore) throws EditorLineeException {
		Pair<String, String> pairNomi = getNomiArchi(idLocProv, idLocDest);
		String nomeArcoDN = pairNomi.getKey();
		String nomeArcoIN = pairNomi.getValue();
		
		DatiArco daDN = new DatiArco(true);
		for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) 
			daDN.setDescrizione(dtc, nomeArcoDN);
		daDN.setDescrizione(tipoCodice, nomeArcoDN);
		daDN.progressivo = progressivaLinea;
		daDN.idLocalitaProvenienza = idLocProv;
		daDN.idLocalitaDestinazione = idLocDest;
		daDN.idLinea = idLinea;
		daDN.lunghezza = Math.abs(lunghezza);
		daDN.usoArco = IDatiArco.UsoArco.DN;
		daDN.idGestore = idGestore;
		daDN.setTipo(tipoArco);
		
		DatiArco daIN = new DatiArco(true);
		for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice())
			daIN.setDescrizione(dtc, nomeArcoIN);
		daIN.progressivo = progressivaLinea;
		daIN.idLocalitaProvenienza = idLocDest;
		daIN.idLocalitaDestinazione = idLocProv;
		daIN.idLinea = idLinea;
		daIN.lunghezza = Math.abs(lunghezza);
		daIN.usoArco = IDatiArco.UsoArco.IN;
		daIN.idGestore = idGestore;
		daIN.setTipo(tipoArco);
		
		if (interfacciaOrario.getInfrastruttura().aggiungiArco(daDN) !=
			Infrastruttura.ErroreCreazioneElementoInfra.OK)
			throw new EditorLineeException(EditorLineeErrorType.CREAZIONE_ARCO);
		
		if (interfacciaOrario.getInfrastruttura().aggiungiArco(daIN) !=
			Infrastruttura.ErroreCreazioneElementoInfra.OK) {
			interfacciaOrario.getInfrastruttura().eliminaArco(daDN.idArco);
			throw new EditorLineeException(EditorLineeErrorType.CREAZIONE_ARCO);
		}
		
		return new Pair<>(daDN, daIN);
	}

	/**
	 * On a free editor the first insertion switches to AGGIUNTA and hides the delete and
	 * remove-empty-rows items; after that, insertion is allowed only in AGGIUNTA and CREAZIONE.
	 */
	boolean possoAggiungere() {
		if (statoEditing == null) {
			statoEditing = StatoEditing.AGGIUNTA;
			jMenuItemEliminaRighe.setVisible(false);
			jMenuItemRimuoviRigheVuote.setVisible(false);
        	jLabelEditStatus.setText(testi.getString("EditorLinee.statoEditingInserimento"));
        	return true;
		}
		return statoEditing != StatoEditing.CANCELLAZIONE && statoEditing != StatoEditing.READONLY;
	}

	/**
	 * Decides whether the row whose edges are idArcoIn and idArcoOut may be deleted; a and b are
	 * those two edges, and c and d their inverses. It first checks every train, then every group,
	 * then every corridor. A path running on a or d must continue on an edge of the same line. A
	 * path running on b or c must have come from an edge of the same line. Only when all checks
	 * pass does a free editor switch to CANCELLAZIONE.
	 */
	private RisultatoPermessoCancellazione possoEliminare(Integer idArcoOut, Integer idArcoIn) {		
		//Se lo stato attuale è Aggiunta o sola lettura, non consentire la cancellazione
		if (statoEditing == StatoEditing.AGGIUNTA || statoEditing == StatoEditing.READONLY)
			return RisultatoPermessoCancellazione.newPermesso(PermessoCancellazione.STATO_INCOMPATIBILE);
		
		//Ricostruisce gli archi
		DatiArco a = interfacciaOrario.getInfrastruttura().mapArchi().get(idArcoIn);
		DatiArco b = interfacciaOrario.getInfrastruttura().mapArchi().get(idArcoOut);
		DatiArco c = getDatiArcoInverso(idArcoIn);
		DatiArco d = getDatiArcoInverso(idArcoOut);
		//Verifica se esistono ribattute o treni che utilizzano gli archi da eliminare
		for (IDTreno idTreno : interfacciaOrario.getTreni().getListaIDTreni()) {
			List<DatiPercorsoLocalita> dplList = interfacciaOrario.getTreni().getPercorso(idTreno);
			Integer idLineaPrec = null;
			boolean verificaUltimo = false;
			DatiArco daUltimo = null;
			for (DatiPercorsoLocalita dpl : dplList) {
				// A path that runs on idArcoIn and then on its inverse, or on the inverse of
				// idArcoOut and then on idArcoOut, in consecutive passages is refused. The
				// previous passage is read by list position, so passage numbers must follow list
				// order from 1.
				if (dpl.passaggio > 1 && dpl.datiPercorsoArco != null) {
					DatiPercorsoLocalita dplPrec = dplList.get(dpl.passaggio - 2);
					//Controlla se è presente una ribattuta con riferimento all'arco in questione
					DatiArco daInInv = getDatiArcoInverso(idArcoIn);
					DatiArco daOutInv = getDatiArcoInverso(idArcoOut);
					if ((idArcoIn  != null && dplPrec.datiPercorsoArco.idArco == idArcoIn && dpl.datiPercorsoArco.idArco == daInInv.idArco) ||
						(idArcoOut != null && dplPrec.datiPercorsoArco.idArco == daOutInv.idArco && dpl.datiPercorsoArco.idArco == idArcoOut)) {
						arcoNonEliminabile = daUltimo;
						return RisultatoPermessoCancellazione.newPermessoTreno(PermessoCancellazione.TRENI_RIBATTUTA, idTreno);
					}
				}
				if (dpl != null && dpl.datiPercorsoArco != null) {
				    int idArco = dpl.datiPercorsoArco.idArco;
				    Integer idLineaCorr = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco).idLinea;
				    // verificaUltimo stays set after a passage on a or d until the next edge is
				    // read. If that edge is on another line, or the path has no further edge, the
				    // result reports the train on the edge as its last one.
				    if (verificaUltimo) {
				    	if (!Objects.equals(idLineaPrec, interfacciaOrario.getInfrastruttura().mapArchi().get(idArco).idLinea)) { 
	    				    arcoNonEliminabile = daUltimo;
					    	return RisultatoPermessoCancellazione.newPermessoTreno(PermessoCancellazione.TRENI_ESISTENTI_ULTIMO_ARCO, idTreno);
				    	}
				    	else {
				    		verificaUltimo = false;
				    		daUltimo = null;
				    	}
				    }
				    
				    if (a != null && idArco == a.idArco) {
				    	verificaUltimo = true;
				    	daUltimo = a;
				    }
				    else
				    	if (d != null && idArco == d.idArco) {
				    		verificaUltimo = true;
				    		daUltimo = d;
				    	}
				    else
				    	if (b != null && idArco == b.idArco) {
				    		// A passage on b or c is refused when the path had no earlier edge, or
				    		// its earlier edge is on another line.
				    		if ((idLineaPrec == null && idLineaCorr != null) ||
				    			(idLineaPrec != null && idLineaCorr != null && !Objects.equals(idLineaPrec, idLineaCorr))) { 
				    			arcoNonEliminabile = b;
				    			return RisultatoPermessoCancellazione.newPermessoTreno(PermessoCancellazione.TRENI_ESISTENTI_PRIMO_ARCO, idTreno);
				    		}
				    	}
				    else
				    	if (c != null && idArco == c.idArco) {
				    		if ((idLineaPrec == null && idLineaCorr != null) ||
				    		    (idLineaPrec != null && idLineaCorr != null && !Objects.equals(idLineaPrec, idLineaCorr))) { 
				    			arcoNonEliminabile = c;
				    			return RisultatoPermessoCancellazione.newPermessoTreno(PermessoCancellazione.TRENI_ESISTENTI_PRIMO_ARCO, idTreno);
				    		}
				    	}
				    
				    idLineaPrec = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco).idLinea;
				}
				else {
					if (verificaUltimo) {
					    arcoNonEliminabile = daUltimo;
				    	return RisultatoPermessoCancellazione.newPermessoTreno(PermessoCancellazione.TRENI_ESISTENTI_ULTIMO_ARCO, idTreno);
					}
				}
			}
			if (verificaUltimo) {
			    arcoNonEliminabile = daUltimo;
				return RisultatoPermessoCancellazione.newPermessoTreno(PermessoCancellazione.TRENI_ESISTENTI_ULTIMO_ARCO, idTreno);
			}
		}
		//Verifica se esistono ribattute o gruppi che utilizzano gli archi da eliminare
		for (Integer idFamiglia : interfacciaOrario.getFamiglie().getListaIDFamiglie()) {
			List<DatiFamigliaPercorsoLocalita> dfplList = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia);
			Integer idLineaPrec = null;
			boolean verificaUltimo = false;
			DatiArco daUltimo = null;
			for (DatiFamigliaPercorsoLocalita dfpl : dfplList) {
				if (dfpl.passaggio > 1 && dfpl.datiFamigliaPercorsoArco != null) {
					DatiFamigliaPercorsoLocalita dfplPrec = dfplList.get(dfpl.passaggio - 2);
					//Controlla se è presente una ribattuta con riferimento all'arco in questione
					DatiArco daInInv = getDatiArcoInverso(idArcoIn);
					DatiArco daOutInv = getDatiArcoInverso(idArcoOut);
					if ((idArcoIn  != null && dfplPrec.datiFamigliaPercorsoArco.idArco == idArcoIn && dfpl.datiFamigliaPercorsoArco.idArco == daInInv.idArco) ||
						(idArcoOut != null && dfplPrec.datiFamigliaPercorsoArco.idArco == daOutInv.idArco && dfpl.datiFamigliaPercorsoArco.idArco == idArcoOut)) {
						arcoNonEliminabile = daUltimo;
						return RisultatoPermessoCancellazione.newPermessoFamiglia(PermessoCancellazione.FAMIGLIE_RIBATTUTA, idFamiglia);
					}
				}
				if (dfpl != null && dfpl.datiFamigliaPercorsoArco != null) {
				    int idArco = dfpl.datiFamigliaPercorsoArco.idArco;
				    Integer idLineaCorr = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco).idLinea;
				    if (verificaUltimo) {
				    	if (!Objects.equals(idLineaPrec, interfacciaOrario.getInfrastruttura().mapArchi().get(idArco).idLinea)) { 
	    				    arcoNonEliminabile = daUltimo;
					    	return RisultatoPermessoCancellazione.newPermessoFamiglia(PermessoCancellazione.FAMIGLIE_ESISTENTI_ULTIMO_ARCO, idFamiglia);
				    	}
				    	else {
				    		verificaUltimo = false;
				    		daUltimo = null;
				    	}
				    }
				    
				    if (a != null && idArco == a.idArco) {
				    	verificaUltimo = true;
				    	daUltimo = a;
				    }
				    else
				    	if (d != null && idArco == d.idArco) {
				    		verificaUltimo = true;
				    		daUltimo = d;
				    	}
				    else
				    	if (b != null && idArco == b.idArco) {
				    		if ((idLineaPrec == null && idLineaCorr != null) ||
				    			(idLineaPrec != null && idLineaCorr != null &&  !idLineaPrec.equals(idLineaCorr))) { 
				    			arcoNonEliminabile = b;
				    			return RisultatoPermessoCancellazione.newPermessoFamiglia(PermessoCancellazione.FAMIGLIE_ESISTENTI_PRIMO_ARCO, idFamiglia);
				    		}
				    	}
				    else
				    	if (c != null && idArco == c.idArco) {
				    		if ((idLineaPrec == null && idLineaCorr != null) ||
				    		    (idLineaPrec != null && idLineaCorr != null && !idLineaPrec.equals(idLineaCorr))) { 
				    			arcoNonEliminabile = c;
				    			return RisultatoPermessoCancellazione.newPermessoFamiglia(PermessoCancellazione.FAMIGLIE_ESISTENTI_PRIMO_ARCO, idFamiglia);
				    		}
				    	}
				    
				    idLineaPrec = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco).idLinea;
				}
				else {
					if (verificaUltimo) {
					    arcoNonEliminabile = daUltimo;
				    	return RisultatoPermessoCancellazione.newPermessoFamiglia(PermessoCancellazione.FAMIGLIE_ESISTENTI_ULTIMO_ARCO, idFamiglia);
					}
				}
			}
			if (verificaUltimo) {
			    arcoNonEliminabile = daUltimo;
				return RisultatoPermessoCancellazione.newPermessoFamiglia(PermessoCancellazione.FAMIGLIE_ESISTENTI_ULTIMO_ARCO, idFamiglia);
			}
		}
		
		// A corridor may contain none or two of the direct edges, and none or two of the inverse
		// ones; exactly one of either kind refuses the deletion.
		for (IDatiCorridoio dc : interfacciaOrario.getInfrastruttura().mapCorridoi().values()) {
			Set<Integer> idArchiDiretta = new HashSet<>();
			Set<Integer> idArchiInversa = new HashSet<>();
			for (DatiCorridoioArco dca : dc.getDatiCorridoioArchi()) {
				if ((idArcoIn  != null && idArcoIn.equals(dca.idArco)) ||
					(idArcoOut != null && idArcoOut.equals(dca.idArco)))
					idArchiDiretta.add(dca.idArco);
				if ((c != null && dca.idArco == c.idArco) ||
					(d != null && dca.idArco == d.idArco))
					idArchiInversa.add(dca.idArco);
			}
			//Verifica se l'arco diretto ha esattamente due archi associati o nessun arco associato
			if (!idArchiDiretta.isEmpty() && idArchiDiretta.size() != 2 ||
				!idArchiInversa.isEmpty() && idArchiInversa.size() != 2) {
				corridoioNonEliminabile = dc;
		    	return RisultatoPermessoCancellazione.newPermesso(PermessoCancellazione.CORRIDOI_ESISTENTI);
			}
		}

		
		// The state changes only after every check has passed.
		if (statoEditing == null) {
			statoEditing = StatoEditing.CANCELLAZIONE;
    		jMenuItemInserisciRighe.setVisible(false);
    		jLabelEditStatus.setText(testi.getString("EditorLinee.statoEditingEliminazione"));
		}
		
		return RisultatoPermessoCancellazione.newPermesso(PermessoCancellazione.CONSENTITA);
	}
    
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton jButtonFixSelectedStations;
	private javax.swing.JButton jButtonNuovaLocalita;
	private javax.swing.JButton jButtonSalva;
	private javax.swing.JCheckBox jCheckBoxGenerateStationLayout;
	private javax.swing.JComboBox<String> jComboBoxNuovaLocalita;
	private javax.swing.JLabel jLabelEditStatus;
	private javax.swing.JLabel jLabelSearchStation;
	private javax.swing.JLabel jLabelTipoCodice;
	private javax.swing.JMenuItem jMenuItemCambiaTipoDiArco;
	private javax.swing.JMenuItem jMenuItemEliminaRighe;
	private javax.swing.JMenuItem jMenuItemInserisciRighe;
	private javax.swing.JMenuItem jMenuItemRimuoviRigheVuote;
	private javax.swing.JMenuItem jMenuItemShiftProgressive;
	private javax.swing.JPanel jPanelEditorLinee;
	private javax.swing.JPopupMenu jPopupMenu;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JTable jTableLinea;
	private javax.swing.JTextField jTextFieldTipoCodice;
	private PlaceHolderTextField placeHolderTextFieldNomeLinea;
	private SearchField searchField;
	// End of variables declaration//GEN-END:variables

	StatoEditing getStatoEditing() {
		return statoEditing;
	}

	/**
	 * True when no loaded row sits at the given 1-based position now, so the position holds an
	 * inserted row or lies past the rows; on an untouched 4-row line, 5 is new and 1 to 4 are not.
	 */
	boolean isNuovoPassaggio(int pass) {
		return !getMapSpostamentiInversa().containsKey(pass);
	}
}
