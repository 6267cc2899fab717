/*
 * Shows the scenario's timetable in one sortable table, with one row per train or one row per
 * train family. It filters the rows by corridor, station, collection, category, operator and day,
 * and opens editors and dialogs for the selected rows. The constructor builds the widgets,
 * restores saved filters and column layout, and wires OrarioTableModel, a CustomTableColumnModel
 * and a TableRowSorter to jTable. Row actions turn view indices into model indices through the
 * sorter before asking the model for a train or family. Data refreshes and selections from other
 * windows reload rows and restore the selection while the model's selection events are off. close
 * saves filters and layout.
 */
package com.cymelia.base;

import com.cymelia.base.eventi.SelezioneTrenoEvent;
import com.cymelia.base.orario.CellaIcona;
import com.cymelia.base.orario.CustomTableCellRenderer;
import com.cymelia.base.orario.EditorOrarioFamiglia;
import com.cymelia.base.orario.EditorOrarioMultiplo;
import com.cymelia.base.orario.EditorOrarioTreno;
import com.cymelia.base.orario.VersioniOrario;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.fondamentali.DateRenderer;
import com.cymelia.fondamentali.ExcelAdapter;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.CustomTableColumnModel;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.main.TrenoMain;
import com.cymelia.micro.MultipleMicroRTCalculatorFrame;
import com.cymelia.micro.RTCState;
import com.cymelia.micro.TrilogyManager;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.motoreOrario.treni.IllegalTrainNumberException;
import com.cymelia.motoreOrario.treni.NoTrainSetDefinedException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiGruppoCollezioni;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

public class Orario extends TrenoFrame implements TimetableRefreshable, AcceleratedWindow, SelezioneTrenoEvent, TrainsListListener, RTCStateRefreshable
{
  /**
   * Owning context. It supplies the localized texts, the scenario data (editable flag, start date,
   * duration), the saved window values and the registry of open train and family editor windows.
   */
  private TrenoBase trenoBase;
  private ResourceBundle testi;
  /**
   * Timetable access obtained from InterfacciaOrarioFactory for this frame and released in close.
   * Every read or edit of trains, families, infrastructure, rolling stock and common data goes
   * through it.
   */
  private InterfacciaOrario interfacciaOrario;
  
  /**
   * Holds the train and family rows and applies the filters. jTable's selection model also feeds
   * it through the listener added in the constructor.
   */
  private OrarioTableModel tableModel;
  private CustomTableColumnModel columnModel;
  
  /**
   * Code type chosen in jComboBoxTipiCodice. Station, category and operator names are looked up
   * under this code type, so those filter combos are rebuilt when it changes.
   */
  private TipoCodiceComboBoxModel tipoCodiceModel;
  private Map<Integer, IDatiCorridoio> mapCorridoi;
  /**
   * Compared with the combo index in jComboBoxModalitaOrdinamentoItemStateChanged, so fixRowSorter
   * only rebuilds the sorter when the mode really changes. fixRowSorter reads it to choose numeric
   * or case-insensitive comparators.
   */
  private int modalitaOrdinamento = 0; //0 --> numerico, 1 --> alfabetico
  /**
   * 0 means no corridor filter. The value comes from the saved values, is set by the corridor
   * combo handler, and is written back in close.
   */
  private int idCorridoioSelezionato;
  /**
   * 0 means no station filter. The combo handler sets it by matching the chosen name against each
   * locality's description under the current code type.
   */
  private int idLocalitaSelezionata;
  private int idCategoriaSelezionata; // 0 --> tutte
  private int idGestoreSelezionato; //0 --> nessuno
  /**
   * Operator data used to list operator names for the current code type ID and to map a chosen
   * name back to its ID.
   */
  private IDatiGestori datiGestori;
  /**
   * Collections by ID, also handed to the table model by caricaCollezioni. When the collection
   * combo has no filter, every collection whose attivo flag is set is used instead.
   */
  private Map <Integer, DatiCollezione> mapCollezioni;
  private Map <Integer, DatiGruppoCollezioni> mapGruppiCollezioni;
  private OrarioCollezioniComboBoxModel orarioCollezioniComboBoxModel;
  //opzioni di visualizzazione tabella
  private Map<Integer, Integer> larghezzaColTreni;
  /**
   * Column mapping of the CustomTableColumnModel for the train view. It is restored only when
   * larghezzaColTreni is also present.
   */
  private Map<String, Integer> mappingTreni;
  /**
   * Column widths by position for the family view, saved and restored the same way as the
   * train-view pair.
   */
  private Map<Integer, Integer> larghezzaColFamiglie;
  private Map<String, Integer> mappingFamiglie;
  
  /**
   * Last merge dialog for families. It is kept so a new merge request or close can dispose a
   * dialog that is still open.
   */
  private UnisciGruppiTreno unisciGruppiTreno = null;
  private UnisciTreni unisciTreni = null;
  
  /**
   * Parses the date filter as day/month/four-digit year. SimpleDateFormat is lenient by default,
   * so a day past the month's end rolls over instead of failing. Unparsable text clears the day
   * filter.
   */
  private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
  /**
   * The same flag keeps the tipo-codice handler from rebuilding filters while the constructor
   * selects the saved code type.
   */
  private boolean inizializzato = false; //per evitare che in fase di inizializzazione vengano gestiti eventi come selezione del TipoCodice
  /**
   * True while switching between train and family view. aggiornaNRigheVisualizzate then leaves
   * both kilometre totals at zero instead of walking the routes of rows that are being rebuilt.
   */
  private boolean isChangingState = false;
  /**
   * True while refreshSelezione adds rows one at a time. The debounced selection listener and
   * aggiornaNRigheVisualizzate ignore these partial states, and the label is refreshed once at the
   * end.
   */
  private boolean isRefreshingSelezione = false;
  /**
   * Single background thread that only waits out the selection debounce delay; the handling itself
   * runs on the Swing event thread.
   */
  private ScheduledExecutorService selectionEventDelayExecutor = null;
  /**
   * Pending debounced selection task. Each new selection change cancels it before scheduling a new
   * one.
   */
  private ScheduledFuture<?> selectionEventDelaySchedule;
  
  /**
   * Multiple-selection window opened with Ctrl+M. It is reused while still displayable and
   * recreated after it has been disposed.
   */
  private MultipleTrainSelectionFrame multipleSelFrame = null;

  /**
   * Formats kilometre totals with grouping and exactly three decimals, so 12345.5 is shown as
   * 12,345.500. Separators follow the default locale.
   */
  private final DecimalFormat kmNumberFormat = new DecimalFormat("#,###.000");
  
  /** Creates new form Orario */
  public Orario()
  {
    initComponents();
  }
  
  public Orario(TrenoBase tb)
  {
    // Until the constructor finishes, the code type handler returns at once, so selecting the
    // saved code type does not rebuild filters against a half-built frame.
    inizializzato = false;
    trenoBase = tb;
    testi = tb.testi;

    // Created before initComponents because the generated code installs it as the collection
    // combo's model.
    orarioCollezioniComboBoxModel = new OrarioCollezioniComboBoxModel();
    
    initComponents();

    setTitle(testi.getString("Orario.titolo"));
    jButtonSalva.setText(testi.getString("Generic.salva"));
    jButtonNuovo.setText(testi.getString("Orario.nuovoTreno"));
    jButtonModifica.setText(testi.getString("Orario.modifica"));
    jButtonUnisci.setText(testi.getString("Orario.unisci"));
    jButtonCopiaDaCorridoio.setText(testi.getString("Orario.nuovoDaCorridoio"));
    jButtonDuplica.setText(testi.getString("Orario.duplica"));
    jButtonVersioni.setText(testi.getString("Orario.versioni"));
    jButtonCreatePublishedTimetable.setText(testi.getString("Orario.creaPubblicato"));
    jButtonDeletePublishedTimetable.setText(testi.getString("Orario.eliminaPubblicato"));
    jButtonCalculateRTCMicro.setText(testi.getString("Orario.calcolaRTCMicro"));
    jButtonElimina.setText(testi.getString("Orario.elimina"));
    jLabelTipoCodice.setText(testi.getString("Generic.tipoCodice"));
    jLabelFiltraPerCorridoio.setText(testi.getString("Orario.filtraPerCorridoio"));
    jLabelFiltraPerStazione.setText(testi.getString("Orario.filtraPerStazione"));
    jLabelFiltraPerCollection.setText(testi.getString("Orario.filtraPerCollection"));
    jLabelFiltraPerCategoria.setText(testi.getString("Orario.filtroCategoria"));
    jLabelFiltraPerGestore.setText(testi.getString("Orario.filtroTOC"));
    jRadioButtonListaTreni.setText(testi.getString("Orario.listaTreni"));
    jRadioButtonListaFamiglie.setText(testi.getString("Orario.listaFamiglie"));
    jButtonAttiva.setText(testi.getString("Orario.attiva"));
    jComboBoxModalitaOrdinamento.removeAllItems();
    jLabelModalitaOrdinamento.setText(testi.getString("Orario.modalitaOrdinamento"));
    jComboBoxModalitaOrdinamento.addItem(testi.getString("Orario.ordinamentoNumerico"));
    jComboBoxModalitaOrdinamento.addItem(testi.getString("Orario.ordinamentoAlfabetico"));
    jLabelData.setText(testi.getString("Orario.data"));
    placeHolderTextFieldData.setPlaceholder(testi.getString("Generic.ggmmaaaa"));

    // Creating and duplicating require the timetable entitlement of the licence. The RTC button
    // also needs an editable scenario and the micro entitlement.
    jButtonNuovo.setVisible(TrenoMain.getLicenza().hasEntitlement("Orario"));
    jButtonDuplica.setVisible(TrenoMain.getLicenza().hasEntitlement("Orario"));
    jButtonCalculateRTCMicro.setVisible(trenoBase.datiScenario.editabile && TrenoMain.getLicenza().hasEntitlement("Micro") && TrenoMain.getLicenza().hasEntitlement("Orario"));
    
    jButtonPushList.setText(testi.getString("Orario.push"));
    jCheckBoxFiltraDataPerPartenza.setText(testi.getString("Orario.consideraPartenze"));
    
    // In a read-only scenario every editing button is hidden. Handlers such as the new and
    // duplicate actions also check visibility, so a hidden button does nothing.
    jButtonNuovo.setVisible(trenoBase.datiScenario.editabile);
    jButtonUnisci.setVisible(trenoBase.datiScenario.editabile);
    jButtonDuplica.setVisible(trenoBase.datiScenario.editabile);
    jButtonCopiaDaCorridoio.setVisible(trenoBase.datiScenario.editabile);
    jButtonAttiva.setVisible(trenoBase.datiScenario.editabile);
    jButtonVersioni.setVisible(trenoBase.datiScenario.editabile);
    jButtonCreatePublishedTimetable.setVisible(trenoBase.datiScenario.editabile);
    jButtonDeletePublishedTimetable.setVisible(trenoBase.datiScenario.editabile);
    jButtonElimina.setVisible(trenoBase.datiScenario.editabile);
    
    //carico le impostazioni precedentemente salvate
    Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("Orario");
    // Restores frame-level settings from the map kept under "Orario". close writes the same map
    // through SalvataggiFrame.salva.
    SalvataggiFrame.carica(this, valoriSalvati);

    //interfaccia orario e gestione dati comuni
    interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
    aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
    // The code types come from the common data. The selected one decides which descriptions the
    // table and filter combos show.
    tipoCodiceModel = new TipoCodiceComboBoxModel(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());
    jComboBoxTipiCodice.setModel(tipoCodiceModel);
    //cerco di selezionare il tipo codice salvato in precedenza
    Integer tipoCodiceSalvato = null;
    // The saved code type is stored as an ID and parsed from its text form. An unknown ID is left
    // to setSelectedItemId.
    if (valoriSalvati.get("TipoCodice") != null)
    {
      tipoCodiceSalvato = Integer.parseInt(valoriSalvati.get("TipoCodice").toString());
    }
    if (tipoCodiceSalvato != null)
    {
      tipoCodiceModel.setSelectedItemId(tipoCodiceSalvato);
    }

    //recupero i filtri salvati e preparo le mappe locali con i corridoi e le stazioni
    boolean trovatiValoriSalvati = false;
    // The four filter IDs are parsed in sequence. If any key is missing or not numeric, the
    // exception is swallowed and trovatiValoriSalvati stays false. IDs parsed before the failure
    // keep their values but are not pushed to the model at the end.
    try
    {
      idCorridoioSelezionato = Integer.parseInt(valoriSalvati.get("idCorridoioSelezionato").toString());
      idLocalitaSelezionata = Integer.parseInt(valoriSalvati.get("idLocalitaSelezionata").toString());
      idCategoriaSelezionata = Integer.parseInt(valoriSalvati.get("idClassificaSelezionata").toString());
      idGestoreSelezionato = Integer.parseInt(valoriSalvati.get("idGestoreSelezionato").toString());
      trovatiValoriSalvati = true;
    }
    catch (Exception e) { }
    // Runs before tableModel exists. caricaCorridoi checks for a null model, so a stale corridor
    // ID is reset to 0 here without calling the combo handler.
    caricaCorridoi();
    datiGestori = interfacciaOrario.getDatiComuni().getGestori();
    // Needs tipoCodiceModel, because station names are looked up under the selected code type.
    caricaLocalita();

    //tabelle
    tableModel = new OrarioTableModel(tb, testi, interfacciaOrario, tipoCodiceModel.getSelectedItem(), datiGestori, jTable); //attenzione all'ordine --> initComponents() deve essere prima, perchè all'interno viene inizializzata la jTable
    // One renderer instance is shared by the four column classes, so object, icon, color and
    // boolean cells all go through the same model-aware rendering.
    CustomTableCellRenderer customTableCellRenderer = new CustomTableCellRenderer(null, tableModel);
    jTable.setDefaultRenderer(Object.class, customTableCellRenderer);
    jTable.setDefaultRenderer(CellaIcona.class, customTableCellRenderer);
    jTable.setDefaultRenderer(Color.class, customTableCellRenderer);
    jTable.setDefaultRenderer(Boolean.class, customTableCellRenderer);

    // Every model change, including filtering and reloads, refreshes the row count and kilometre
    // label.
    tableModel.addTableModelListener(new TableModelListener()
    {
      @Override
      public void tableChanged(TableModelEvent e)
      {
        aggiornaNRigheVisualizzate();
      }
    });
    
    selectionEventDelayExecutor = Executors.newSingleThreadScheduledExecutor();
    // A burst of selection changes, such as dragging over rows, schedules a task 50 ms ahead each
    // time and cancels the previous one without interrupting it. Only the last change in the burst
    // is handled.
    jTable.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
      if( selectionEventDelaySchedule != null )
      {
        selectionEventDelaySchedule.cancel(false);
      }
      // The delay runs on the executor thread; the handling itself is passed back to the Swing
      // event thread.
      selectionEventDelaySchedule = selectionEventDelayExecutor.schedule( () -> SwingUtilities.invokeLater( () -> {
        // Checked when the delayed task runs, not when the change happened, so changes made while
        // refreshSelezione is rebuilding the selection are skipped.
        if( !isRefreshingSelezione )
        {
          if (tableModel.possoGenerareEventiDiSelezioneTreni()) //se sta generando eventi di selezione treni vuol dire che la selezione viene aggiornata da external e quindi non genero un nuovo evento da passare in generale
          {
            // In the same view mode this only lets the model react to the new selection and
            // refreshes the label. It switches views only when the radio buttons and the model
            // disagree.
            cambioSelezioneVisualizzazione();
          }
          aggiornaNRigheVisualizzate();
        }
      }), 50, TimeUnit.MILLISECONDS );
    });

    // The custom column model is installed before setModel so the columns built from the table
    // model go into it. Its getMapping and setMapping drive the saved column layouts.
    columnModel = new CustomTableColumnModel(jTable);
    jTable.setColumnModel(columnModel);
    tableModel.visualizzaTreni = true; //impostato subito a true, eventualmente sovrascritto dai valori salvati
    
    // The saved size is stored as a Dimension object and cast back directly.
    if (valoriSalvati.get("size") != null)
    {
      Dimension d = (Dimension) valoriSalvati.get("size");
      setSize(d);
    }

    // Widths and mappings are read only when a view mode was saved, since close always writes all
    // these keys together.
    if (valoriSalvati.get("ListaPerTreni") != null)
    {
      tableModel.visualizzaTreni = Boolean.parseBoolean(valoriSalvati.get("ListaPerTreni").toString());
      if (valoriSalvati.get("larghezzaColTreni") != null)
      {
        larghezzaColTreni = (Map<Integer, Integer>)valoriSalvati.get("larghezzaColTreni");
      }
      if (valoriSalvati.get("larghezzaColFamiglie") != null)
      {
        larghezzaColFamiglie = (Map<Integer, Integer>)valoriSalvati.get("larghezzaColFamiglie");
      }
      if (valoriSalvati.get("mappingTreni") != null)
      {
        mappingTreni = (Map <String, Integer>)valoriSalvati.get("mappingTreni");
      }
      if (valoriSalvati.get("mappingFamiglie") != null)
      {
        mappingFamiglie = (Map <String, Integer>)valoriSalvati.get("mappingFamiglie");
      }
      jRadioButtonListaTreni.setSelected(tableModel.visualizzaTreni);
      jRadioButtonListaFamiglie.setSelected(!tableModel.visualizzaTreni);
    }

    try
    {
      // The default is index 1, alphabetic. A stored value that is not an Integer also falls back
      // to 1. Selecting fires the sort-mode handler, which rebuilds the sorter if the index
      // differs from modalitaOrdinamento.
      jComboBoxModalitaOrdinamento.setSelectedIndex((Integer)valoriSalvati.getOrDefault("modalitaOrdinamento", 1));
    }
    catch (Exception e)
    {
      jComboBoxModalitaOrdinamento.setSelectedIndex(1);
    }
    
    // Setting the model builds the table columns into the custom column model installed above. The
    // model is then also registered as a selection listener.
    jTable.setModel(tableModel);
    jTable.getSelectionModel().addListSelectionListener(tableModel);

    // Must follow setModel, because the renderers are attached to columns that only exist once the
    // model has built them.
    updateDateCellRenderer();
    
    // Collections must reach the model before caricaOrario loads the rows. The sorter is built
    // after the rows so it covers the loaded data.
    caricaCollezioni();
    caricaClassificaTreno();
    caricaGestori();
    caricaOrario();
    fixRowSorter();
    // Without a saved choice the combo shows the "<no filter>" entry, for which
    // getSelectedCollections is expected to give null, meaning all active collections.
    if(valoriSalvati.get("collectionGroupSelezionata") == null)
    {
      orarioCollezioniComboBoxModel.setSelectedItem("<no filter>");
    }
    else
    {
      orarioCollezioniComboBoxModel.setSelectedItem(valoriSalvati.get("collectionGroupSelezionata").toString());
    }
    
    // Registers for generic train events so selections pushed from other windows reach
    // genericTrenoEvent. close removes the registration.
    tb.trenoMain.aggiungiEvento(this);
    
    new ExcelAdapter(jTable);
    
    // The saved filters go to the model only when all four IDs were parsed. The collection filter
    // is re-applied by calling its handler directly, which ignores the event argument.
    if(trovatiValoriSalvati)
    {
      tableModel.selezionaCorridoio(idCorridoioSelezionato);
      tableModel.selezionaStazione(idLocalitaSelezionata);
      tableModel.selezionaCategoria(idCategoriaSelezionata);
      tableModel.selezionaGestore(idGestoreSelezionato);
      jComboBoxCollectionItemStateChanged(null);
    }
    inizializzato = true;
  }
  
  /**
   * Updates the label under the table. With no selection it shows the visible row count and the
   * total kilometres. With a selection it shows selected count, visible count, selected kilometres
   * and total. For example, 3 of 120 rows selected gives the selected-format text with 3, 120, the
   * km of those three rows and the km of all 120.
   */
  private void aggiornaNRigheVisualizzate()
  {
    if( isRefreshingSelezione )
    {
      return;
    }
    int selectedRows = jTable.getSelectedRowCount();
    List<Integer> rowIndices = new ArrayList();
    double meters = 0;
    double totMeters = 0;
    // During a view switch the kilometre values stay 0, so the label still updates without reading
    // routes.
    if( isChangingState == false )
    {
      if( selectedRows >= 1 )
      {
        // Indices here are view indices. getTotalKm turns each into a model index itself.
        for( int row : jTable.getSelectedRows() )
        {
          rowIndices.add(row);
        }
      }
      else
      {
        for( int i = 0; i < jTable.getRowCount(); i++)
        {
          rowIndices.add(i);
        }
      }
      meters = getTotalKm(rowIndices);
      totMeters = getTotalKm(null); //null vuol dire tutti
    }
    if( selectedRows == 0 )
    {
      jLabelNTreni.setText(MessageFormat.format(jRadioButtonListaTreni.isSelected() ? testi.getString("Orario.nTreniVisualizzati") : testi.getString("Orario.nFamiglieVisualizzate"), jTable.getRowCount(), kmNumberFormat.format(totMeters)));
    }
    else
    {
      jLabelNTreni.setText(MessageFormat.format(jRadioButtonListaTreni.isSelected() ? testi.getString("Orario.nTreniSelezionati") : testi.getString("Orario.nFamiglieSelezionate"), selectedRows, jTable.getRowCount(), kmNumberFormat.format(meters), kmNumberFormat.format(totMeters)));
    }
    smartPack();
  }
  
  /**
   * Sums arc lengths in metres over the given view rows (null means every visible row) and returns
   * kilometres. A train contributes each stop's outgoing arc. A family contributes the routes of
   * all its trains. For example, a route A-B-C with arcs of 1200 m and 800 m adds 2000, giving
   * 2.0.
   */
  private double getTotalKm( List<Integer> rowIndices )
  {
    long tot = 0L;
    if( rowIndices == null )
    {
      rowIndices = new ArrayList();
      for( int i = 0; i < jTable.getRowCount(); i++)
      {
        rowIndices.add(i);
      }
    }
    for( int row : rowIndices )
    {
      if( tableModel.visualizzaTreni )
      {
        // The sorter reorders rows, so the view index must be converted before asking the model
        // for the train.
        IDTreno idt = tableModel.getTrainAt(jTable.convertRowIndexToModel(row));
        for( DatiPercorsoLocalita dpl : interfacciaOrario.getTreni().getPercorso(idt) )
        {
          // The final stop of a route has no outgoing arc and adds nothing.
          if( dpl.datiPercorsoArco == null )
          {
            // last arc
          }
          else
          {
            tot += interfacciaOrario.getInfrastruttura().mapArchi().get(dpl.datiPercorsoArco.idArco).lunghezza;
          }
        }
      }
      else
      {
        Integer idFam = tableModel.getFamilyAt(jTable.convertRowIndexToModel(row));
        // A row without a family ID, or a family whose train list is null, adds nothing to the
        // total.
        if( idFam == null || interfacciaOrario.getFamiglie().getTreniFamiglia(idFam) == null )
        {
          // no family
        }
        else
        {
          for( IDTreno idt : interfacciaOrario.getFamiglie().getTreniFamiglia(idFam) )
          {
            LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idt);
            // Starts at 1 and reads the stop before p, so each stop but the last contributes its
            // outgoing arc.
            for(int p = 1; p < percorso.size(); p++)
            {
              if( percorso.get(p-1).datiPercorsoArco == null )
              {
                // last arc
              }
              else
              {
                tot += interfacciaOrario.getInfrastruttura().mapArchi().get(percorso.get(p-1).datiPercorsoArco.idArco).lunghezza;
              }
            }
          }
        }
      }
    }
    // The long metre total is divided by 1000.0 so the result keeps fractions, for example 2500 m
    // gives 2.5 km.
    return tot / 1000.0;
  }
  
  /**
   * Installs per-column renderers by position. The column at index 16 gets DateRenderer in both
   * views. In the train view the column at index 14 gets a plain default renderer instead of the
   * custom one. It must run after every structure change, because rebuilt columns lose their
   * renderers.
   */
  private void updateDateCellRenderer()
  {
    if( tableModel.visualizzaTreni )
    {
      jTable.getColumnModel().getColumn(16).setCellRenderer(new DateRenderer());
      jTable.getColumnModel().getColumn(14).setCellRenderer(new DefaultTableCellRenderer());
    }
    else
    {
      jTable.getColumnModel().getColumn(16).setCellRenderer(new DateRenderer());
    }
  }

  /**
   * This method is called from within the constructor to initialize the form. WARNING: Do NOT
   * modify this code. The content of this method is always regenerated by the Form Editor.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents()
  {
    buttonGroup1 = new javax.swing.ButtonGroup();
    jScrollPane1 = new javax.swing.JScrollPane();
    jTable = new RXTable();
    jButtonNuovo = new javax.swing.JButton();
    jButtonModifica = new javax.swing.JButton();
    jButtonElimina = new javax.swing.JButton();
    jButtonDuplica = new javax.swing.JButton();
    jLabelTipoCodice = new javax.swing.JLabel();
    jComboBoxTipiCodice = new javax.swing.JComboBox<>();
    jButtonAttiva = new javax.swing.JButton();
    jButtonSalva = new javax.swing.JButton();
    jButtonUnisci = new javax.swing.JButton();
    jPanel4 = new javax.swing.JPanel();
    jPanel2 = new javax.swing.JPanel();
    jComboBoxStazioni = new javax.swing.JComboBox<>();
    jLabelFiltraPerCorridoio = new javax.swing.JLabel();
    jLabelFiltraPerStazione = new javax.swing.JLabel();
    jComboCorridoi = new javax.swing.JComboBox<>();
    jPanel3 = new javax.swing.JPanel();
    jComboBoxCollection = new javax.swing.JComboBox();
    jLabelFiltraPerCollection = new javax.swing.JLabel();
    jComboBoxFiltraPerCategoria = new javax.swing.JComboBox<>();
    jLabelFiltraPerCategoria = new javax.swing.JLabel();
    jPanel6 = new javax.swing.JPanel();
    jComboBoxModalitaOrdinamento = new javax.swing.JComboBox<>();
    jLabelModalitaOrdinamento = new javax.swing.JLabel();
    jComboBoxFiltraPerGestore = new javax.swing.JComboBox<>();
    jLabelFiltraPerGestore = new javax.swing.JLabel();
    jPanel1 = new javax.swing.JPanel();
    jLabelData = new javax.swing.JLabel();
    placeHolderTextFieldData = new com.cymelia.fondamentali.SearchField();
    placeHolderTextFieldCerca = new com.cymelia.fondamentali.SearchField();
    jCheckBoxFiltraDataPerPartenza = new javax.swing.JCheckBox();
    jButtonVersioni = new javax.swing.JButton();
    jButtonCopiaDaCorridoio = new javax.swing.JButton();
    jButtonCreatePublishedTimetable = new javax.swing.JButton();
    jButtonDeletePublishedTimetable = new javax.swing.JButton();
    jPanel7 = new javax.swing.JPanel();
    jRadioButtonListaFamiglie = new javax.swing.JRadioButton();
    jRadioButtonListaTreni = new javax.swing.JRadioButton();
    jLabelNTreni = new javax.swing.JLabel();
    jButtonCalculateRTCMicro = new javax.swing.JButton();
    jButtonPushList = new javax.swing.JButton();

    // Closing the window does nothing by itself. formWindowClosing calls close, which saves
    // settings and disposes the frame.
    setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
    setMinimumSize(new java.awt.Dimension(950, 500));
    addWindowListener(new java.awt.event.WindowAdapter()
    {
      public void windowClosing(java.awt.event.WindowEvent evt)
      {
        formWindowClosing(evt);
      }
    });

    jScrollPane1.setBorder(javax.swing.BorderFactory.createEtchedBorder());

    jTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_ALL_COLUMNS);
    // Multiple intervals are allowed, because edit, delete, duplicate, activate and the RTC
    // calculation all act on every selected row.
    jTable.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    jTable.addMouseListener(new java.awt.event.MouseAdapter()
    {
      public void mouseClicked(java.awt.event.MouseEvent evt)
      {
        jTableMouseClicked(evt);
      }
    });
    jTable.addKeyListener(new java.awt.event.KeyAdapter()
    {
      public void keyPressed(java.awt.event.KeyEvent evt)
      {
        jTableKeyPressed(evt);
      }
    });
    jScrollPane1.setViewportView(jTable);

    jButtonNuovo.setText("new");
    jButtonNuovo.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        jButtonNuovoActionPerformed(evt);
      }
    });

    jButtonModifica.setText("edit");
    jButtonModifica.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        jButtonModificaActionPerformed(evt);
      }
    });

    jButtonElimina.setText("del");
    jButtonElimina.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        jButtonEliminaActionPerformed(evt);
      }
    });

    jButtonDuplica.setText("dupl");
    jButtonDuplica.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        jButtonDuplicaActionPerformed(evt);
      }
    });

    jLabelTipoCodice.setText("tn");

    jComboBoxTipiCodice.addItemListener(new java.awt.event.ItemListener()
    {
      public void itemStateChanged(java.awt.event.ItemEvent evt)
      {
        jComboBoxTipiCodiceItemStateChanged(evt);
      }
    });

    jButtonAttiva.setText("act/deact");
    jButtonAttiva.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        jButtonAttivaActionPerformed(evt);
      }
    });

    jButtonSalva.setText("jButton1");
    jButtonSalva.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        jButtonSalvaActionPerformed(evt);
      }
    });

    jButtonUnisci.setText("merge");
    jButtonUnisci.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        jButtonUnisciActionPerformed(evt);
      }
    });

    // Holds the filter panels side by side in one row.
    jPanel4.setLayout(new java.awt.GridLayout(1, 5));

    jComboBoxStazioni.addItemListener(new java.awt.event.ItemListener()
    {
      public void itemStateChanged(java.awt.event.ItemEvent evt)
      {
        jComboBoxStazioniItemStateChanged(evt);
      }
    });

    jLabelFiltraPerCorridoio.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
    jLabelFiltraPerCorridoio.setText("jLabel1");

    jLabelFiltraPerStazione.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
    jLabelFiltraPerStazione.setText("jLabel1");

    jComboCorridoi.addItemListener(new java.awt.event.ItemListener()
    {
      public void itemStateChanged(java.awt.event.ItemEvent evt)
      {
        jComboCorridoiItemStateChanged(evt);
      }
    });

    javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
    jPanel2.setLayout(jPanel2Layout);
    jPanel2Layout.setHorizontalGroup(
      jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(jPanel2Layout.createSequentialGroup()
        .addGap(15, 15, 15)
        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(jLabelFiltraPerCorridoio)
          .addComponent(jLabelFiltraPerStazione))
        .addGap(10, 10, 10)
        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(jComboBoxStazioni, 0, 204, Short.MAX_VALUE)
          .addComponent(jComboCorridoi, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
    );
    jPanel2Layout.setVerticalGroup(
      jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(jComboCorridoi, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addComponent(jLabelFiltraPerCorridoio))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(jComboBoxStazioni, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addComponent(jLabelFiltraPerStazione))
        .addGap(0, 0, Short.MAX_VALUE))
    );

    jPanel4.add(jPanel2);

    // Uses the model built in the Orario(TrenoBase) constructor before initComponents runs.
    jComboBoxCollection.setModel(orarioCollezioniComboBoxModel);
    jComboBoxCollection.addItemListener(new java.awt.event.ItemListener()
    {
      public void itemStateChanged(java.awt.event.ItemEvent evt)
      {
        jComboBoxCollectionItemStateChanged(evt);
      }
    });

    jLabelFiltraPerCollection.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
    jLabelFiltraPerCollection.setText("jLabel2");

    jComboBoxFiltraPerCategoria.addItemListener(new java.awt.event.ItemListener()
    {
      public void itemStateChanged(java.awt.event.ItemEvent evt)
      {
        jComboBoxFiltraPerCategoriaItemStateChanged(evt);
      }
    });

    jLabelFiltraPerCategoria.setText("jLabel1");

    javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
    jPanel3.setLayout(jPanel3Layout);
    jPanel3Layout.setHorizontalGroup(
      jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
        .addGap(15, 15, 15)
        .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(jLabelFiltraPerCollection, javax.swing.GroupLayout.Alignment.TRAILING)
          .addComponent(jLabelFiltraPerCategoria, javax.swing.GroupLayout.Alignment.TRAILING))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
        .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
          .addComponent(jComboBoxFiltraPerCategoria, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(jComboBoxCollection, 0, 204, Short.MAX_VALUE)))
    );
    jPanel3Layout.setVerticalGroup(
      jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(jPanel3Layout.createSequentialGroup()
        .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(jComboBoxCollection, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addComponent(jLabelFiltraPerCollection))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(jComboBoxFiltraPerCategoria, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addComponent(jLabelFiltraPerCategoria))
        .addGap(0, 0, Short.MAX_VALUE))
    );

    jPanel4.add(jPanel3);

    jComboBoxModalitaOrdinamento.addItemListener(new java.awt.event.ItemListener()
    {
      public void itemStateChanged(java.awt.event.ItemEvent evt)
      {
        jComboBoxModalitaOrdinamentoItemStateChanged(evt);
      }
    });

    jLabelModalitaOrdinamento.setText("jLabel1");

    jComboBoxFiltraPerGestore.addItemListener(new java.awt.event.ItemListener()
    {
      public void itemStateChanged(java.awt.event.ItemEvent evt)
      {
        jComboBoxFiltraPerGestoreItemStateChanged(evt);
      }
    });

    jLabelFiltraPerGestore.setText("jLabel1");

    javax.swing.GroupLayout jPanel6Layout = new javax.swing.GroupLayout(jPanel6);
    jPanel6.setLayout(jPanel6Layout);
    jPanel6Layout.setHorizontalGroup(
      jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(jPanel6Layout.createSequentialGroup()
        .addGap(15, 15, 15)
        .addGroup(jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(jLabelFiltraPerGestore, javax.swing.GroupLayout.Alignment.TRAILING)
          .addComponent(jLabelModalitaOrdinamento, javax.swing.GroupLayout.Alignment.TRAILING))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
        .addGroup(jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
          .addComponent(jComboBoxModalitaOrdinamento, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(jComboBoxFiltraPerGestore, 0, 204, Short.MAX_VALUE)))
    );
    jPanel6Layout.setVerticalGroup(
      jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel6Layout.createSequentialGroup()
        .addGroup(jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(jComboBoxFiltraPerGestore, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addComponent(jLabelFiltraPerGestore))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(jComboBoxModalitaOrdinamento, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addComponent(jLabelModalitaOrdinamento))
        .addContainerGap(19, Short.MAX_VALUE))
    );

    jPanel4.add(jPanel6);

    jLabelData.setText("jLabel1");

    placeHolderTextFieldData.addFocusListener(new java.awt.event.FocusAdapter()
    {
      public void focusLost(java.awt.event.FocusEvent evt)
      {
        placeHolderTextFieldDataFocusLost(evt);
      }
    });
    placeHolderTextFieldData.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        placeHolderTextFieldDataActionPerformed(evt);
      }
    });

    placeHolderTextFieldCerca.addKeyListener(new java.awt.event.KeyAdapter()
    {
      public void keyReleased(java.awt.event.KeyEvent evt)
      {
        placeHolderTextFieldCercaKeyReleased(evt);
      }
    });

    jCheckBoxFiltraDataPerPartenza.setText("dep only");
    jCheckBoxFiltraDataPerPartenza.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        jCheckBoxFiltraDataPerPartenzaActionPerformed(evt);
      }
    });

    javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
    jPanel1.setLayout(jPanel1Layout);
    jPanel1Layout.setHorizontalGroup(
      jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(jPanel1Layout.createSequentialGroup()
        .addGap(15, 15, 15)
        .addComponent(jLabelData)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(placeHolderTextFieldCerca, javax.swing.GroupLayout.DEFAULT_SIZE, 125, Short.MAX_VALUE)
          .addComponent(placeHolderTextFieldData, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
        .addComponent(jCheckBoxFiltraDataPerPartenza)
        .addContainerGap())
    );
    jPanel1Layout.setVerticalGroup(
      jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(jPanel1Layout.createSequentialGroup()
        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(placeHolderTextFieldData, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addComponent(jLabelData)
          .addComponent(jCheckBoxFiltraDataPerPartenza))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(placeHolderTextFieldCerca, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addContainerGap(18, Short.MAX_VALUE))
    );

    jPanel4.add(jPanel1);

    jButtonVersioni.setText("vers");
    jButtonVersioni.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        jButtonVersioniActionPerformed(evt);
      }
    });

    jButtonCopiaDaCorridoio.setText("copy");
    jButtonCopiaDaCorridoio.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        jButtonCopiaDaCorridoioActionPerformed(evt);
      }
    });

    jButtonCreatePublishedTimetable.setText("create pub");
    jButtonCreatePublishedTimetable.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        jButtonCreatePublishedTimetableActionPerformed(evt);
      }
    });

    jButtonDeletePublishedTimetable.setText("del pub");
    jButtonDeletePublishedTimetable.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        jButtonDeletePublishedTimetableActionPerformed(evt);
      }
    });

    jPanel7.setPreferredSize(new java.awt.Dimension(100, 46));

    buttonGroup1.add(jRadioButtonListaFamiglie);
    jRadioButtonListaFamiglie.setText("jRadioButton1");
    jRadioButtonListaFamiglie.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
    jRadioButtonListaFamiglie.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        jRadioButtonListaFamiglieActionPerformed(evt);
      }
    });

    buttonGroup1.add(jRadioButtonListaTreni);
    // The train list is the default view. The constructor may change it from the saved
    // ListaPerTreni value.
    jRadioButtonListaTreni.setSelected(true);
    jRadioButtonListaTreni.setText("jRadioButton2");
    jRadioButtonListaTreni.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
    jRadioButtonListaTreni.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        jRadioButtonListaTreniActionPerformed(evt);
      }
    });

    javax.swing.GroupLayout jPanel7Layout = new javax.swing.GroupLayout(jPanel7);
    jPanel7.setLayout(jPanel7Layout);
    jPanel7Layout.setHorizontalGroup(
      jPanel7Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel7Layout.createSequentialGroup()
        .addContainerGap(61, Short.MAX_VALUE)
        .addGroup(jPanel7Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(jRadioButtonListaFamiglie, javax.swing.GroupLayout.Alignment.TRAILING)
          .addComponent(jRadioButtonListaTreni, javax.swing.GroupLayout.Alignment.TRAILING))
        .addContainerGap())
    );
    jPanel7Layout.setVerticalGroup(
      jPanel7Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(jPanel7Layout.createSequentialGroup()
        .addGap(4, 4, 4)
        .addComponent(jRadioButtonListaFamiglie)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jRadioButtonListaTreni)
        .addContainerGap(15, Short.MAX_VALUE))
    );

    jLabelNTreni.setText("N trains displayed");

    jButtonCalculateRTCMicro.setText("rtcMicro");
    jButtonCalculateRTCMicro.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        jButtonCalculateRTCMicroActionPerformed(evt);
      }
    });

    jButtonPushList.setText("push");
    jButtonPushList.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        jButtonPushListActionPerformed(evt);
      }
    });

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
            .addComponent(jButtonSalva)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jLabelNTreni)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jButtonPushList)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jLabelTipoCodice)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jComboBoxTipiCodice, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jButtonNuovo)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jButtonModifica)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jButtonUnisci)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jButtonDuplica)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jButtonCopiaDaCorridoio)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jButtonVersioni)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jButtonCreatePublishedTimetable)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jButtonDeletePublishedTimetable)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jButtonAttiva)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jButtonCalculateRTCMicro)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jButtonElimina))
          .addComponent(jScrollPane1)
          .addGroup(layout.createSequentialGroup()
            .addComponent(jPanel4, javax.swing.GroupLayout.DEFAULT_SIZE, 1055, Short.MAX_VALUE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(jPanel7, javax.swing.GroupLayout.PREFERRED_SIZE, 160, javax.swing.GroupLayout.PREFERRED_SIZE)))
        .addContainerGap())
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 327, Short.MAX_VALUE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
          .addComponent(jPanel4, javax.swing.GroupLayout.PREFERRED_SIZE, 65, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addComponent(jPanel7, javax.swing.GroupLayout.PREFERRED_SIZE, 65, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(jButtonElimina)
          .addComponent(jButtonAttiva)
          .addComponent(jButtonDuplica)
          .addComponent(jButtonModifica)
          .addComponent(jButtonNuovo)
          .addComponent(jComboBoxTipiCodice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addComponent(jLabelTipoCodice)
          .addComponent(jButtonSalva)
          .addComponent(jButtonUnisci)
          .addComponent(jButtonVersioni)
          .addComponent(jButtonCopiaDaCorridoio)
          .addComponent(jButtonCreatePublishedTimetable)
          .addComponent(jButtonDeletePublishedTimetable)
          .addComponent(jLabelNTreni)
          .addComponent(jButtonCalculateRTCMicro)
          .addComponent(jButtonPushList))
        .addContainerGap())
    );

    pack();
  }// </editor-fold>//GEN-END:initComponents

  /**
   * Creates a train in the train view, or a family in the family view. In the family view, a
   * selected family row is passed to the family editor as the one to inherit from. The new editor
   * is registered with trenoBase so later edit requests reuse it.
   */
  private void jButtonNuovoActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonNuovoActionPerformed
  {//GEN-HEADEREND:event_jButtonNuovoActionPerformed
    // The button is hidden in read-only scenarios, and this check stops the action when it is
    // reached while hidden.
    if( !jButtonNuovo.isVisible() )
    {
      return;
    }
    if (trenoBase.datiScenario.editabile)
    {
      // At least one train category must have a description under the current code type before
      // anything can be created.
      if (!hasCategorieETrainsetDisponibili())
      {
        TrenoOptionPane.showMessageDialog(this, testi.getString("Orario.categorieERotabiliNecessariPerEdit"), testi.getString("Orario.errore"), 2);
        return;
      }
      if (tableModel.visualizzaTreni)
      {
        try
        {
          // creaNuovoTreno throws NoTrainSetDefinedException when no train set is available, and
          // its message is shown to the user.
          IDTreno idTreno = interfacciaOrario.getTreni().creaNuovoTreno();
          EditorOrarioTreno editorOrarioTreno = new EditorOrarioTreno(idTreno, trenoBase, tipoCodiceModel.getSelectedItem());
          editorOrarioTreno.setVisible(true);
          trenoBase.aggiungiFinestraOrarioTreno(idTreno, editorOrarioTreno);
        }
        catch (NoTrainSetDefinedException ex)
        {
          TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", 2);
        }
      }
      else
      {
        Integer idFamigliaDaEreditare = null;
        if (jTable.getSelectedRow() >= 0)
        {
          // The selected view row goes through the sorter so the family read is the one the user
          // sees highlighted.
          int riga = jTable.getRowSorter().convertRowIndexToModel(jTable.getSelectedRow());
          idFamigliaDaEreditare = tableModel.getFamilyAt(riga);
        }
        EditorOrarioFamiglia editorOrarioFamiglia = new EditorOrarioFamiglia(null, idFamigliaDaEreditare, trenoBase, tipoCodiceModel.getSelectedItem());
        editorOrarioFamiglia.setVisible(true);
        // The family editor is registered under the ID it reports, so a later edit of that family
        // brings this window forward.
        trenoBase.aggiungiFinestraOrarioFamiglia(editorOrarioFamiglia.getIDFamiglia(), editorOrarioFamiglia);
      }
    }
    else
    {
      TrenoOptionPane.showMessageDialog(this, testi.getString("Orario.editingBloccato"), "", 2);
    }
  }//GEN-LAST:event_jButtonNuovoActionPerformed
  
  /**
   * Looks only at train categories. It returns true at the first category whose description under
   * the selected code type is neither null nor empty, and false when none has one.
   */
  private boolean hasCategorieETrainsetDisponibili()
  {
    boolean disp = false;
    for(IDatiCategoriaTreno dct: interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate())
    {
      if(dct.getDescrizione(tipoCodiceModel.getSelectedItem()) == null || dct.getDescrizione(tipoCodiceModel.getSelectedItem()).isEmpty())
      {
        //niente
      }
      else
      {
        disp = true;
        break;
      }
    }
    return disp;
  }

  /**
   * Opens editors for the selection. Several rows open one EditorOrarioMultiplo. A single row
   * reuses the editor already registered with trenoBase for that train or family, or creates and
   * registers one. Double-click and Enter in the search field also call this.
   */
  private void jButtonModificaActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonModificaActionPerformed
  {//GEN-HEADEREND:event_jButtonModificaActionPerformed
    if (jTable.getSelectedRow() < 0)
    {
      return;
    }
    if (!hasCategorieETrainsetDisponibili())
    {
      TrenoOptionPane.showMessageDialog(this, testi.getString("Orario.categorieERotabiliNecessariPerEdit"), testi.getString("Orario.errore"), 2);
      return;
    }
    // In the train view, family member trains add their family ID too. In the family view, every
    // train of each selected family is added by scanning all train IDs.
    if (jTable.getSelectedRowCount() > 1)
    {
      HashSet<IDTreno> setTreni = new HashSet<IDTreno>();
      HashSet<Integer> setFamiglie = new HashSet<Integer>();

      if (tableModel.visualizzaTreni)
      {
        int[] righe = jTable.getSelectedRows();
        for (int i = 0; i < righe.length; i++)
        {
          int riga = jTable.getRowSorter().convertRowIndexToModel(righe[i]);
          IDTreno idTreno = tableModel.getTrainAt(riga);
          setTreni.add(idTreno);
          if (!idTreno.isTrenoSingolo())
          {
            setFamiglie.add(idTreno.getIDFamiglia());
          }
        }
      }
      else
      {
        int[] righe = jTable.getSelectedRows();
        for (int i = 0; i < righe.length; i++)
        {
          int riga = jTable.getRowSorter().convertRowIndexToModel(righe[i]);
          Integer idFamiglia = tableModel.getFamilyAt(riga);
          if (idFamiglia != null)
          {
            Set<IDTreno> setIDTreni = interfacciaOrario.getTreni().getListaIDTreni();
            for (IDTreno idT : setIDTreni)
            {
              if (idT.getIDFamiglia() != null)
              {
                // Compared as int values, because == on two Integer objects compares references
                // and fails for equal IDs outside the small cached range.
                if (idFamiglia.intValue() == idT.getIDFamiglia().intValue())
                {
                  setTreni.add(idT);
                }
              }
            }
            setFamiglie.add(idFamiglia);
          }
        }
      }
      EditorOrarioMultiplo eom = new EditorOrarioMultiplo(setTreni, setFamiglie, tableModel.visualizzaTreni, trenoBase, tipoCodiceModel.getSelectedItem());
      eom.setVisible(true);
    }
    else
    {
      if (tableModel.visualizzaTreni)
      {
        int riga = jTable.getRowSorter().convertRowIndexToModel(jTable.getSelectedRow());
        IDTreno idTreno = tableModel.getTrainAt(riga);
        // A train that belongs to a family is edited in its family's editor, with
        // setTrenoVisualizzato pointing it at the clicked train.
        if (idTreno.isTrenoSingolo())
        {
          EditorOrarioTreno editorOrarioTreno = trenoBase.getFinestraOrarioTreno(idTreno);
          if (editorOrarioTreno == null)
          {
            editorOrarioTreno = new EditorOrarioTreno(idTreno, trenoBase, tipoCodiceModel.getSelectedItem());
            editorOrarioTreno.setVisible(true);
            trenoBase.aggiungiFinestraOrarioTreno(idTreno, editorOrarioTreno);
          }
          else
          {
            editorOrarioTreno.setVisible(true);
            editorOrarioTreno.toFront();
            // An existing editor window may be hidden or minimized, so it is shown, raised and
            // restored to the normal state.
            editorOrarioTreno.setState(NORMAL);
          }
        }
        else
        {
          EditorOrarioFamiglia editorOrarioFamiglia = trenoBase.getFinestraOrarioFamiglia(idTreno.getIDFamiglia());
          if (editorOrarioFamiglia == null)
          {
            editorOrarioFamiglia = new EditorOrarioFamiglia(idTreno.getIDFamiglia(), null, trenoBase, tipoCodiceModel.getSelectedItem());
            editorOrarioFamiglia.setTrenoVisualizzato(idTreno);
            editorOrarioFamiglia.setVisible(true);
            trenoBase.aggiungiFinestraOrarioFamiglia(idTreno.getIDFamiglia(), editorOrarioFamiglia);
          }
          else
          {
            editorOrarioFamiglia.setTrenoVisualizzato(idTreno);
            editorOrarioFamiglia.setVisible(true);
            editorOrarioFamiglia.toFront();
            editorOrarioFamiglia.setState(NORMAL);
          }
        }
      }
      else
      {
        int riga = jTable.getRowSorter().convertRowIndexToModel(jTable.getSelectedRow());
        Integer idFamiglia = tableModel.getFamilyAt(riga);
        if (idFamiglia != null)
        {
          EditorOrarioFamiglia editorOrarioFamiglia = trenoBase.getFinestraOrarioFamiglia(idFamiglia);
          if (editorOrarioFamiglia == null)
          {
            editorOrarioFamiglia = new EditorOrarioFamiglia(idFamiglia, null, trenoBase, tipoCodiceModel.getSelectedItem());
            editorOrarioFamiglia.setVisible(true);
            trenoBase.aggiungiFinestraOrarioFamiglia(idFamiglia, editorOrarioFamiglia);
          }
          else
          {
            // Opening a family from the family list clears any train focus left by an earlier open
            // from the train list.
            editorOrarioFamiglia.setTrenoVisualizzato(null);
            editorOrarioFamiglia.setVisible(true);
            editorOrarioFamiglia.toFront();
            editorOrarioFamiglia.setState(NORMAL);
          }
        }
      }
    }
  }//GEN-LAST:event_jButtonModificaActionPerformed

  /**
   * Deletes the selected single trains (train view) or families (family view) after confirmation.
   * In the train view, rows of trains belonging to a family are not collected, so only single
   * trains are removed.
   */
  private void jButtonEliminaActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonEliminaActionPerformed
  {//GEN-HEADEREND:event_jButtonEliminaActionPerformed
    if (jTable.getSelectedRow() < 0)
    {
      return;
    }	  
    if (!interfacciaOrario.isEditabile())
    {
      TrenoOptionPane.showMessageDialog(this, testi.getString("Orario.editingBloccato"), "", 2);
      return;
    }
    // Only single trains go into this set.
    HashSet<IDTreno> treniSelezionati = new HashSet<IDTreno>();
    HashSet<IDTreno> treniSelezionatiFamiglie = new HashSet<IDTreno>();
    HashSet<Integer> famiglieSelezionate = new HashSet<Integer>();
    
    if (tableModel.visualizzaTreni)
    {
      int[] righeSelezionate = jTable.getSelectedRows();
      for (int x = 0; x < righeSelezionate.length; x++)
      {
        int riga = jTable.getRowSorter().convertRowIndexToModel(righeSelezionate[x]);
        IDTreno idTreno = tableModel.getTrainAt(riga);
        if (idTreno.isTrenoSingolo())
        {
          treniSelezionati.add(idTreno);
        }
      }
      if (treniSelezionatiFamiglie.size() > 0)
      {
        if (treniSelezionati.isEmpty())
        {
          TrenoOptionPane.showMessageDialog(this, testi.getString("Orario.selezionatiSoloTreniGruppi"), testi.getString("Orario.errore"), 2);
          return;
        }
        int scelta = TrenoOptionPane.showConfirmDialog(this, MessageFormat.format(testi.getString("Orario.selezionatiTreniGruppi"), treniSelezionatiFamiglie.size(), treniSelezionati.size()), "", 7);
        if (scelta != 11)
        {
          return;
        }
      }
      // The confirmation text gets the number of single trains to delete.
      if (treniSelezionati.size() > 0 && treniSelezionatiFamiglie.isEmpty())
      {
        int scelta = TrenoOptionPane.showConfirmDialog(this, MessageFormat.format(testi.getString("Orario.confermaEliminazioneTreno"), treniSelezionati.size()), "", 7);
        if (scelta != 11)
        {
          return;
        }
      }
    }
    else
    {
      int[] righeSelezionate = jTable.getSelectedRows();
      for (int x = 0; x < righeSelezionate.length; x++)
      {
        int riga = jTable.getRowSorter().convertRowIndexToModel(righeSelezionate[x]);
        Integer idFamiglia = tableModel.getFamilyAt(riga);
        if (idFamiglia != null)
        {
          famiglieSelezionate.add(idFamiglia);
        }
      }
      if (famiglieSelezionate.size() > 0)
      {
        int scelta = TrenoOptionPane.showConfirmDialog(this, MessageFormat.format(testi.getString("Orario.confermaEliminazioneFamiglia"), famiglieSelezionate.size()), "", 7);
        // Cancelling empties the set, so the delete step below finds nothing to remove.
        if (scelta != 11)
        {
          famiglieSelezionate.clear();
        }
      }

    }
    // Both deletions run inside one action group started and committed around them. A
    // PermessiException skips the commit and shows its message.
    if (treniSelezionati.size() > 0 || famiglieSelezionate.size() > 0)
    {
      try
      {
        interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
        interfacciaOrario.getTreni().eliminaTreni(treniSelezionati);
        interfacciaOrario.getFamiglie().eliminaFamiglie(famiglieSelezionate);
        interfacciaOrario.getAzioniManager().commitGruppoAzioni();
      }
      catch (PermessiException ex)
      {
        TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", 2);
      }
    }
  }//GEN-LAST:event_jButtonEliminaActionPerformed

  /**
   * Duplicates the selection. Several single trains, or several families, go to
   * DuplicaTreniMultipli. One row goes to DuplicaTreni, and a train belonging to a family
   * duplicates its whole family.
   */
  private void jButtonDuplicaActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonDuplicaActionPerformed
  {//GEN-HEADEREND:event_jButtonDuplicaActionPerformed
    // Visibility of the new button, not of this one, decides whether duplication is allowed.
    if( !jButtonNuovo.isVisible() )
    {
      return;
    }
    if (jTable.getSelectedRow() < 0)
    {
      return;
    }
    if (!interfacciaOrario.isEditabile())
    {
      TrenoOptionPane.showMessageDialog(this, testi.getString("Orario.editingBloccato"), "", 2);
      return;
    }
    if (jTable.getSelectedRowCount() > 1)
    {
      int[] tableRows = jTable.getSelectedRows();
      Set<Integer> rows = new HashSet<>();
      for (int tableRow : tableRows)
      {
        int row = jTable.getRowSorter().convertRowIndexToModel(tableRow);
        // Negative model indices are dropped before the selected rows are read.
        if (row >= 0)
        {
          rows.add(row);
        }
      }

      if (tableModel.visualizzaTreni)
      {
        Set<IDTreno> treni = new HashSet<>();
        for (int row : rows)
        {
          IDTreno idTreno = tableModel.getTrainAt(row);
          if (idTreno.isTrenoSingolo() == false)
          {
            // Once a family member is met, the set becomes null and stays null, because later adds
            // check for null. The whole request is then refused with a message.
            treni = null;
          }
          if (treni != null)
          {
            treni.add(idTreno);
          }
        }
        if (treni != null)
        {
          DuplicaTreniMultipli duplicaTreniMultipli = new DuplicaTreniMultipli(treni, trenoBase);
          duplicaTreniMultipli.setVisible(true);
        }
        else
        {
          TrenoOptionPane.showMessageDialog(this, testi.getString("Orario.selezionatiTreniParteDiFamiglia"), "", 2);
        }
      }
      else
      {
        Set<Integer> famiglie = new HashSet<>();
        for (int row : rows)
        {
          Integer idFamiglia = tableModel.getFamilyAt(row);
          if (idFamiglia != null)
          {
            famiglie.add(idFamiglia);
          }
        }
        // In the family view rows without a family ID are skipped, and the rest are duplicated
        // together.
        DuplicaTreniMultipli duplicaTreniMultipli = new DuplicaTreniMultipli(trenoBase, famiglie);
        duplicaTreniMultipli.setVisible(true);
      }
    }
    else
    {
      int row = jTable.getRowSorter().convertRowIndexToModel(jTable.getSelectedRow());
      if (row < 0)
      {
        return;
      }
      DuplicaTreni duplicaTreni = null;
      if (tableModel.visualizzaTreni)
      {
        IDTreno idTreno = tableModel.getTrainAt(row);
        if (idTreno.isTrenoSingolo())
        {
          duplicaTreni = new DuplicaTreni(idTreno, trenoBase);
        }
        else
        {
          duplicaTreni = new DuplicaTreni(idTreno.getIDFamiglia().intValue(), trenoBase);
        }
        duplicaTreni.setVisible(true);
      }
      else
      {
        Integer idFamiglia = tableModel.getFamilyAt(row);
        if (idFamiglia != null)
        {
          duplicaTreni = new DuplicaTreni(idFamiglia.intValue(), trenoBase);
          duplicaTreni.setVisible(true);
        }
      }
    }
  }//GEN-LAST:event_jButtonDuplicaActionPerformed

  /**
   * Switching code type changes which descriptions apply. The model is updated first because the
   * train number column depends on it. The station, category and operator combos are then rebuilt
   * under the new code. Corridors are not reloaded, since their names do not depend on the code
   * type.
   */
  private void jComboBoxTipiCodiceItemStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_jComboBoxTipiCodiceItemStateChanged
  {//GEN-HEADEREND:event_jComboBoxTipiCodiceItemStateChanged
    if (!inizializzato)
    {
      return;
    }
    if (interfacciaOrario != null)
    {
      //aggiorno la tabella (questa deve essere prima perchè la colonna col numero cambia)
      tableModel.setTipoCodice(tipoCodiceModel.getSelectedItem());
      jTable.repaint();
      //aggiorno i filtri
      caricaLocalita();
      caricaClassificaTreno();
      caricaGestori();
    }
  }//GEN-LAST:event_jComboBoxTipiCodiceItemStateChanged

  private void formWindowClosing(java.awt.event.WindowEvent evt)//GEN-FIRST:event_formWindowClosing
  {//GEN-HEADEREND:event_formWindowClosing
    close();
  }//GEN-LAST:event_formWindowClosing

  /**
   * Maps the chosen corridor name back to its ID. The "none" entry matches no corridor and leaves
   * 0. With duplicate names the first map entry found wins.
   */
  private void jComboCorridoiItemStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_jComboCorridoiItemStateChanged
  {//GEN-HEADEREND:event_jComboCorridoiItemStateChanged
    // caricaCorridoi disables the combo while repopulating it, so the item events fired by
    // removeAllItems and addItem are ignored here.
    if (jComboCorridoi.isEnabled() == false)
    {
      return;
    }

    idCorridoioSelezionato = 0;
    for(int i : mapCorridoi.keySet())
    {
      String s = mapCorridoi.get(i).getNomeCorridoio();
      if (s != null)
      {
        if (s.equals(jComboCorridoi.getSelectedItem().toString()))
        {
          idCorridoioSelezionato = i;
          break;
        }
      }
    }

    tableModel.selezionaCorridoio(idCorridoioSelezionato);
  }//GEN-LAST:event_jComboCorridoiItemStateChanged

  /**
   * Toggles activation of the selected trains, or sets the run counts of the selected families to
   * 0. The rows are reloaded afterwards in both cases.
   */
  private void jButtonAttivaActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonAttivaActionPerformed
  {//GEN-HEADEREND:event_jButtonAttivaActionPerformed
    int[] rows = jTable.getSelectedRows();
    boolean attiva = true;
    if (tableModel.visualizzaTreni)
    {
      for(int i = 0; i < rows.length; i++)
      {
        int row = jTable.getRowSorter().convertRowIndexToModel(rows[i]);
        // Model indices outside the size of the train ID set are skipped.
        if( row >= 0 && row < interfacciaOrario.getTreni().getListaIDTreni().size() )
        {
          IDTreno idTreno = tableModel.getTrainAt(row);
          // attiva stays true only if every selected train is inactive. With trains A inactive and
          // B active it becomes false, and both are deactivated. With both inactive, both are
          // activated.
          attiva &= !interfacciaOrario.getTreni().isTrenoAttivo(idTreno);
        }
      }
      try
      {
        // All activation changes are grouped into one action group. A VincoloOrarioException or
        // PermessiException stops before the commit and shows its message.
        interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
        for(int i = 0; i < rows.length; i++)
        {
          int row = jTable.getRowSorter().convertRowIndexToModel(rows[i]);
          if( row >= 0 && row < interfacciaOrario.getTreni().getListaIDTreni().size() )
          {
            IDTreno idTreno = tableModel.getTrainAt(row);
            interfacciaOrario.getTreni().setTrenoAttivo(idTreno, attiva);
          }
        }
        interfacciaOrario.getAzioniManager().commitGruppoAzioni();
      }
      catch (VincoloOrarioException | PermessiException ex)
      {
        TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", 2);
      }
    }
    else
    {
      for(int i = 0; i < rows.length; i++)
      {
        int row = jTable.getRowSorter().convertRowIndexToModel(rows[i]);
        Integer idFamiglia = tableModel.getFamilyAt(row);
        if (idFamiglia != null)
        {
          boolean att = interfacciaOrario.getFamiglie().isFamigliaAttiva(idFamiglia);
          // Here attiva stays true only if every selected family is active. Only then are the run
          // count and the symmetric run count of each family set to 0. Otherwise nothing changes.
          attiva &= att;
        }
      }
      if (attiva)
      {
        try
        {
          interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
          for(int i = 0; i < rows.length; i++)
          {
            int row = jTable.getRowSorter().convertRowIndexToModel(rows[i]);
            Integer idFamiglia = tableModel.getFamilyAt(row);
            if (idFamiglia != null)
            {
              interfacciaOrario.getFamiglie().setNumeroCorse(idFamiglia, 0);
              interfacciaOrario.getFamiglie().setNumeroCorseSimmetrico(idFamiglia, 0);
            }
          }
          interfacciaOrario.getAzioniManager().commitGruppoAzioni();
        }
        catch (PermessiException | NumeroTrenoDuplicatoException ex)
        {
          TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", 2);
        }
      }
    }

    caricaOrario();
  }//GEN-LAST:event_jButtonAttivaActionPerformed

  /**
   * Maps the chosen station name back to a locality ID by comparing each locality's description
   * under the current code type. The first match wins, and the "none" entry leaves 0.
   */
  private void jComboBoxStazioniItemStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_jComboBoxStazioniItemStateChanged
  {//GEN-HEADEREND:event_jComboBoxStazioniItemStateChanged
    if (jComboBoxStazioni.isEnabled() == false)
    {
      return;
    }

    idLocalitaSelezionata = 0;
    Map<Integer, DatiLocalita> mapLocalita = interfacciaOrario.getInfrastruttura().mapLocalita();
    for (DatiLocalita dl : mapLocalita.values())
    {
      String s = dl.getDescrizione(tipoCodiceModel.getSelectedItem());
      if (s != null)
      {
        if (s.equals(jComboBoxStazioni.getSelectedItem().toString()))
        {
          idLocalitaSelezionata = dl.idLocalita;
          break;
        }
      }
    }

    tableModel.selezionaStazione(idLocalitaSelezionata);
  }//GEN-LAST:event_jComboBoxStazioniItemStateChanged

  /**
   * Also called with a null event from the constructor, so it only reads the combo model.
   */
  private void jComboBoxCollectionItemStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_jComboBoxCollectionItemStateChanged
  {//GEN-HEADEREND:event_jComboBoxCollectionItemStateChanged
    if (jComboBoxCollection.isEnabled() == false)
    {
      return;
    }
    Set<Integer> collectionsSelezionate = orarioCollezioniComboBoxModel.getSelectedCollections();
    // A null result means no filter, which is expanded into the IDs of all collections whose
    // attivo flag is set.
    if( collectionsSelezionate == null)
    {
      //nessun filtro: uso tutte le collezioni attive
      collectionsSelezionate = new HashSet<>();
      for(DatiCollezione dc : mapCollezioni.values())
      {
        if( dc.attivo )
        {
          collectionsSelezionate.add(dc.idCollezione);
        }
      }
    }
    
    tableModel.selezionaCollection(collectionsSelezionate);
  }//GEN-LAST:event_jComboBoxCollectionItemStateChanged

  private void jButtonSalvaActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonSalvaActionPerformed
  {//GEN-HEADEREND:event_jButtonSalvaActionPerformed
    save();
  }//GEN-LAST:event_jButtonSalvaActionPerformed

  /**
   * Rebuilds the sorter because the comparators of the name columns depend on the mode. Setting a
   * new TableRowSorter also drops the current sort keys.
   */
  private void jComboBoxModalitaOrdinamentoItemStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_jComboBoxModalitaOrdinamentoItemStateChanged
  {//GEN-HEADEREND:event_jComboBoxModalitaOrdinamentoItemStateChanged
    int mo = jComboBoxModalitaOrdinamento.getSelectedIndex();
    if (mo != modalitaOrdinamento)
    {
      modalitaOrdinamento = mo;
      tableModel.setPossoGenerareEventiDiSelezioneTreni(false);//per evitare spazzolonate da evento a cui ci metterebbero mano i listener
      fixRowSorter();
      tableModel.setPossoGenerareEventiDiSelezioneTreni(true);
    }
  }//GEN-LAST:event_jComboBoxModalitaOrdinamentoItemStateChanged

  private void jTableMouseClicked(java.awt.event.MouseEvent evt)//GEN-FIRST:event_jTableMouseClicked
  {//GEN-HEADEREND:event_jTableMouseClicked
    // A double left-click opens the same editors as the edit button for the current selection.
    if (evt.getClickCount() > 1)
    {
      if (evt.getButton() == MouseEvent.BUTTON1)
      {
        jButtonModificaActionPerformed(null);
      }
    }
  }//GEN-LAST:event_jTableMouseClicked

  /**
   * Checks that two families can be merged before opening UnisciGruppiTreno. Their routes must
   * touch end to start in one direction. For example, F1 from A to C and F2 from C to E pass,
   * because F2 starts where F1 ends. Their four running-time allowance flags must also be equal.
   */
  private void unisciFamiglie(Integer idFamiglia1, Integer idFamiglia2)
  {
    //cerco di capire se le due famiglie sono davvero compatibili per l'unione (consecutive e caratteristiche uguali) se è tutto ok, unisci
    LinkedList<DatiFamigliaPercorsoLocalita> percorso1 = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia1);
    LinkedList<DatiFamigliaPercorsoLocalita> percorso2 = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia2);
    // The routes are rejected only when both are non-empty and neither family starts where the
    // other ends. An empty route lets the check pass.
    if (!percorso1.isEmpty() && !percorso2.isEmpty() && percorso1.getFirst().idLocalita != percorso2.getLast().idLocalita && percorso2.getFirst().idLocalita != percorso1.getLast().idLocalita)
    {
      TrenoOptionPane.showMessageDialog(this, testi.getString("Orario.famiglieNonConsecutive"), testi.getString("Orario.erroreTitolo"), 2);
    }
    else
    {
      //controllo riguardante le caratteristiche delle famiglie da unire
      if (interfacciaOrario.getFamiglie().isAllungamentiObbligatori(idFamiglia1.intValue()) == interfacciaOrario.getFamiglie().isAllungamentiObbligatori(idFamiglia2.intValue())
              && interfacciaOrario.getFamiglie().isAllungamentiCalcolati(idFamiglia1.intValue()) == interfacciaOrario.getFamiglie().isAllungamentiCalcolati(idFamiglia2.intValue())
              && interfacciaOrario.getFamiglie().isAllungamentiPercentualiAdd(idFamiglia1.intValue()) == interfacciaOrario.getFamiglie().isAllungamentiPercentualiAdd(idFamiglia2.intValue())
              && interfacciaOrario.getFamiglie().isAllungamentiPercentualiSupp(idFamiglia1.intValue()) == interfacciaOrario.getFamiglie().isAllungamentiPercentualiSupp(idFamiglia2.intValue()))
      {
        // Kept in a field so jButtonUnisciActionPerformed and close can dispose it if it is still
        // open.
        unisciGruppiTreno = new UnisciGruppiTreno(trenoBase, this, idFamiglia1, idFamiglia2);
        unisciGruppiTreno.setVisible(true);
      }
      else
      {
        TrenoOptionPane.showMessageDialog(this, testi.getString("Orario.famiglieConMarginiMisti"), testi.getString("Orario.erroreTitolo"), 2);
      }
    }
  }

  /**
   * Same touching-routes check as for families, on train routes. On success UnisciTreni asks how
   * to merge, and it is kept in a field so it can be disposed later.
   */
  private void unisciTreni(IDTreno idTreno1, IDTreno idTreno2)
  {
    //cerco di capire se i due treni sono davvero compatibili per l'unione (consecutivi)
    LinkedList<DatiPercorsoLocalita> percorso1 = interfacciaOrario.getTreni().getPercorso(idTreno1);
    LinkedList<DatiPercorsoLocalita> percorso2 = interfacciaOrario.getTreni().getPercorso(idTreno2);
    if (!percorso1.isEmpty() && !percorso2.isEmpty() && percorso1.getFirst().idLocalita != percorso2.getLast().idLocalita && percorso2.getFirst().idLocalita != percorso1.getLast().idLocalita)
    {
      //non consecutivi
      TrenoOptionPane.showMessageDialog(this, testi.getString("Orario.treniNonConsecutivi"), testi.getString("Orario.erroreTitolo"), 2);
    }
    else
    {
      //consecutivi, apro una finestra per chiedere la modalità di merge
      unisciTreni = new UnisciTreni(trenoBase, this, idTreno1, idTreno2);
      unisciTreni.setVisible(true);
    }
  }
  
  /**
   * Merges exactly two selected rows. In the family view they are two families. In the train view
   * they are two single trains, or, when both belong to families, their two families. A mix of
   * single and family trains is refused.
   */
  private void jButtonUnisciActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonUnisciActionPerformed
  {//GEN-HEADEREND:event_jButtonUnisciActionPerformed
    // Any merge dialog still open is disposed first, so at most one merge is pending at a time.
    if (unisciGruppiTreno != null && unisciGruppiTreno.isVisible())
    {
      unisciGruppiTreno.dispose();
    }
    if (unisciTreni != null && unisciTreni.isVisible())
    {
      unisciTreni.dispose();
    }

    if (jTable.getSelectedRowCount() != 2)
    {
      TrenoOptionPane.showMessageDialog(this, testi.getString("Orario.numeroRigheSelezionateDiversoDaDue"), testi.getString("Orario.erroreTitolo"), 2);
      return;
    }
    // Rows are read in view order and converted through the sorter before the model lookup.
    int rows[] = jTable.getSelectedRows();
    //inizio a gestire l'unione della famiglie
    if (jRadioButtonListaFamiglie.isSelected() == true)
    {
      Integer idFamiglia1 = tableModel.getFamilyAt(jTable.getRowSorter().convertRowIndexToModel(rows[0]));
      Integer idFamiglia2 = tableModel.getFamilyAt(jTable.getRowSorter().convertRowIndexToModel(rows[1]));
      
      if (idFamiglia1 != null && idFamiglia2 != null)
      {
        unisciFamiglie(idFamiglia1, idFamiglia2);
      }      
    }
    //inizio a gestire l'unione dei treni
    else
    {
      IDTreno idTreno1 = tableModel.getTrainAt(jTable.getRowSorter().convertRowIndexToModel(rows[0]));
      IDTreno idTreno2 = tableModel.getTrainAt(jTable.getRowSorter().convertRowIndexToModel(rows[1]));
      if (idTreno1.isTrenoSingolo() && idTreno2.isTrenoSingolo())
      {
        unisciTreni(idTreno1, idTreno2);
      }
      else if (idTreno1.isTrenoSingolo() || idTreno2.isTrenoSingolo())
      {
        TrenoOptionPane.showMessageDialog(this, testi.getString("Orario.erroreTreniFamiglia"), testi.getString("Orario.erroreTitolo"), 2);
      }
      else
      {				
        unisciFamiglie(idTreno1.getIDFamiglia(), idTreno2.getIDFamiglia());
      }      
    }
  }//GEN-LAST:event_jButtonUnisciActionPerformed

  /**
   * On every key release, non-empty search text selects and scrolls to the model row returned by
   * getRigaCorrispondente. No match (-1) returns at once, so Enter then opens nothing. Enter with
   * empty text edits the current selection.
   */
  private void placeHolderTextFieldCercaKeyReleased(java.awt.event.KeyEvent evt)//GEN-FIRST:event_placeHolderTextFieldCercaKeyReleased
  {//GEN-HEADEREND:event_placeHolderTextFieldCercaKeyReleased
    int row = 0;

    //seleziono e rendo visibile la riga corrispondente al testo cercato
    if (!placeHolderTextFieldCerca.getText().trim().isEmpty())
    {
      String s = placeHolderTextFieldCerca.getText().trim();
      int rigaCorrispondente = tableModel.getRigaCorrispondente(s);
      if (rigaCorrispondente == -1)
      {
        return;
      }
      // The model row is turned into a view row, because selection and scrolling work on view
      // indices.
      row = jTable.convertRowIndexToView(rigaCorrispondente);
      jTable.getSelectionModel().setSelectionInterval(row, row);
      jTable.scrollRectToVisible(new Rectangle(jTable.getCellRect(row, 0, true)));
    }
    if (evt.getKeyCode() == KeyEvent.VK_ENTER)
    {
      jButtonModificaActionPerformed(null);
    }
  }//GEN-LAST:event_placeHolderTextFieldCercaKeyReleased

  /**
   * Maps the chosen category name back to its ID under the current code type. The "none" entry
   * leaves 0, meaning all categories, and the first match wins.
   */
  private void jComboBoxFiltraPerCategoriaItemStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_jComboBoxFiltraPerCategoriaItemStateChanged
  {//GEN-HEADEREND:event_jComboBoxFiltraPerCategoriaItemStateChanged
    if (jComboBoxFiltraPerCategoria.isEnabled() == false)
    {
      return;
    }

    idCategoriaSelezionata = 0;
    for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate())
    {
      String s = dct.getDescrizione(tipoCodiceModel.getSelectedItem());
      if (s != null)
      {
        if (s.equals(jComboBoxFiltraPerCategoria.getSelectedItem().toString()))
        {
          idCategoriaSelezionata = dct.getID();
          break;
        }
      }
    }

    tableModel.selezionaCategoria(idCategoriaSelezionata);
  }//GEN-LAST:event_jComboBoxFiltraPerCategoriaItemStateChanged

  private void placeHolderTextFieldDataActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_placeHolderTextFieldDataActionPerformed
  {//GEN-HEADEREND:event_placeHolderTextFieldDataActionPerformed
    filtroPerDataAggiornato();
  }//GEN-LAST:event_placeHolderTextFieldDataActionPerformed
  
  /**
   * Turns the date text into a day offset from the scenario start with CalcoliDate.differenzaDate.
   * Offsets from 0 to durata inclusive filter on that day, so with durata 30, offset 30 is
   * accepted and 31 becomes -1. Empty or unparsable text calls selezionaGiornata with null and
   * false.
   */
  private void filtroPerDataAggiornato()
  {
    String data = placeHolderTextFieldData.getText();
    try
    {
      Date d = sdf.parse(data);
      int giornata = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, d);
      if (giornata >= 0 && giornata <= trenoBase.datiScenario.durata)
      {
        // The check box value tells the model whether the day filter should consider departures
        // only.
        tableModel.selezionaGiornata(giornata, jCheckBoxFiltraDataPerPartenza.isSelected());
      }
      else
      {
        tableModel.selezionaGiornata(-1, jCheckBoxFiltraDataPerPartenza.isSelected());
      }
    }
    catch (Exception e)
    {
      tableModel.selezionaGiornata(null, false);
    }
  }

  /**
   * Opens the version window for a single train, or for the family of the selected train or family
   * row. Only the first selected row is used.
   */
  private void jButtonVersioniActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonVersioniActionPerformed
  {//GEN-HEADEREND:event_jButtonVersioniActionPerformed
    if (jTable.getSelectedRow() < 0)
    {
      return;
    }
    if (tableModel.visualizzaTreni)
    {
      int riga = jTable.getRowSorter().convertRowIndexToModel(jTable.getSelectedRow());
      IDTreno idTreno = tableModel.getTrainAt(riga);
      if (idTreno.isTrenoSingolo())
      {
        VersioniOrario vo = new VersioniOrario(this, trenoBase, idTreno, null);
        vo.setVisible(true);
      }
      else
      {
        VersioniOrario vo = new VersioniOrario(this, trenoBase, null, idTreno.getIDFamiglia());
        vo.setVisible(true);
      }
    }
    else
    {
      int riga = jTable.getRowSorter().convertRowIndexToModel(jTable.getSelectedRow());
      Integer idFamiglia = tableModel.getFamilyAt(riga);
      if (idFamiglia != null)
      {
        VersioniOrario vo = new VersioniOrario(this, trenoBase, null, idFamiglia);
        vo.setVisible(true);
      }
    }
  }//GEN-LAST:event_jButtonVersioniActionPerformed

  private void jComboBoxFiltraPerGestoreItemStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_jComboBoxFiltraPerGestoreItemStateChanged
  {//GEN-HEADEREND:event_jComboBoxFiltraPerGestoreItemStateChanged
    // Item events come in deselect and select pairs; only SELECTED is handled, and not while
    // caricaGestori has the combo disabled.
    if (evt.getStateChange() == ItemEvent.SELECTED && jComboBoxFiltraPerGestore.isEnabled())
    {
      if (jComboBoxFiltraPerGestore.getSelectedIndex() == 0)
      {
        idGestoreSelezionato = 0;
        tableModel.selezionaGestore(idGestoreSelezionato);
      }
      else
      {
        // The name is looked up under the current code type ID. A null result leaves the previous
        // operator filter in place.
        Integer i = datiGestori.cercaIDGestore(tipoCodiceModel.getSelectedItemId(), jComboBoxFiltraPerGestore.getSelectedItem().toString());
        if (i != null)
        {
          idGestoreSelezionato = i;
          tableModel.selezionaGestore(idGestoreSelezionato);
        }
      }
    }
  }//GEN-LAST:event_jComboBoxFiltraPerGestoreItemStateChanged

  /**
   * Creates a new family whose route follows a chosen corridor. Corridor names are offered sorted
   * case-insensitively. The family description is the name plus the first free suffix, so with
   * "North_1" and "North_2" taken it becomes "North_3".
   */
  private void jButtonCopiaDaCorridoioActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonCopiaDaCorridoioActionPerformed
  {//GEN-HEADEREND:event_jButtonCopiaDaCorridoioActionPerformed
    LinkedList<String> temp = new LinkedList<String>();
    for(IDatiCorridoio dc: mapCorridoi.values()) //per ogni corridoio creo un'entry
    {
      temp.add(dc.getNomeCorridoio());
    }
    Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);

    Object o = TrenoOptionPane.showInputDialog(this, testi.getString("Orario.selezionaCorridoio"), "", 5, null, temp.toArray(), temp.getFirst());
    if (o != null)
    {
      int idCorridoio = 0;
      for(IDatiCorridoio dc: mapCorridoi.values()) //cerco il corridoio scelto
      {
        // There is no break, so with duplicate corridor names the last match in map order decides
        // the ID.
        if (dc.getNomeCorridoio().equals(o.toString()))
        {
          idCorridoio = dc.getID();
        }
      }
      List<DatiCorridoioArco> ldc = mapCorridoi.get(idCorridoio).getDatiCorridoioArchi();
      //creo la famiglia
      int ii = 1;
      String descrizioneFamiglia = o.toString() + "_" + ii;
      while(interfacciaOrario.getFamiglie().getFamigliaDaDescrizione(descrizioneFamiglia) != null)
      {
        ii++;
        descrizioneFamiglia = o.toString() + "_" + ii;
      }
      try
      {
        // Creation, route and description are grouped into one action group and committed
        // together.
        interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
        Integer idF = interfacciaOrario.getFamiglie().creaNuovaFamiglia();
        LinkedList<DatiFamigliaPercorsoLocalita> percorso = new LinkedList<DatiFamigliaPercorsoLocalita>();
        //creo la lista con il percorso
        for(DatiCorridoioArco dca: ldc)
        {
          DatiFamigliaPercorsoLocalita dfpl = new DatiFamigliaPercorsoLocalita();
          // Each corridor arc gives a pass-through stop at its origin locality. Times grow by 60
          // per stop already added, so stops get 0, 60, 120 and so on.
          dfpl.idLocalita = interfacciaOrario.getInfrastruttura().mapArchi().get(dca.idArco).idLocalitaProvenienza;
          dfpl.oraArrivo = percorso.size() * 60;
          dfpl.oraPartenza = percorso.size() * 60;
          dfpl.tipoPassaggio = TipoPassaggio.TRANSITO;
          dfpl.datiFamigliaPercorsoArco = new DatiFamigliaPercorsoArco();
          dfpl.datiFamigliaPercorsoArco.idArco = dca.idArco;
          dfpl.datiFamigliaPercorsoArco.idArcoInverso = dca.idArcoInverso;
          percorso.add(dfpl);
        }
        DatiFamigliaPercorsoLocalita dfpl = new DatiFamigliaPercorsoLocalita();
        // A final arrival stop is added at the destination of the last arc. For example, three
        // arcs give pass-throughs at 0, 60 and 120 and an arrival at 180.
        dfpl.idLocalita = interfacciaOrario.getInfrastruttura().mapArchi().get(percorso.getLast().datiFamigliaPercorsoArco.idArco).idLocalitaDestinazione;
        dfpl.oraArrivo = percorso.size() * 60;
        dfpl.oraPartenza = percorso.size() * 60;
        dfpl.tipoPassaggio = TipoPassaggio.ARRIVO;
        percorso.add(dfpl);

        interfacciaOrario.getFamiglie().setPercorsoFamiglia(idF, percorso);
        try
        {
          interfacciaOrario.getFamiglie().setDescrizioneFamiglia(idF, descrizioneFamiglia);
        }
        catch (IllegalTrainNumberException e)
        {
          //non dovrebbe succedere
        }
        interfacciaOrario.getAzioniManager().commitGruppoAzioni();

      }
      catch (PermessiException | VincoloOrarioException | NumeroTrenoDuplicatoException e)
      {
      }

    }
  }//GEN-LAST:event_jButtonCopiaDaCorridoioActionPerformed

  /**
   * Returns the trains on the selected rows in the train view, and an empty set in the family
   * view. With soloTreniSingoli set, trains that belong to a family are left out.
   */
  private Set<IDTreno> getTreniSelezionati(boolean soloTreniSingoli)
  {
    Set<IDTreno> setTreni = new HashSet<IDTreno>();
    if (tableModel.visualizzaTreni)
    {
      int[] righe = jTable.getSelectedRows();
      for (int i = 0; i < righe.length; i++)
      {
        int riga = jTable.getRowSorter().convertRowIndexToModel(righe[i]);
        IDTreno idTreno = tableModel.getTrainAt(riga);
        if (idTreno.isTrenoSingolo() || soloTreniSingoli == false)
        {
          setTreni.add(idTreno);
        }
      }
    }
    return setTreni;
  }
  
  /**
   * Returns the family IDs on the selected rows in the family view, and an empty set in the train
   * view. It handles a missing row sorter by using view indices directly, and rows without a
   * family are skipped.
   */
  private Set<Integer> getFamiglieSelezionate()
  {
    Set<Integer> setFamiglie = new HashSet<Integer>();
    if (!tableModel.visualizzaTreni)
    {
      int[] righe = jTable.getSelectedRows();
      RowSorter rs = jTable.getRowSorter();
      for (int i = 0; i < righe.length; i++)
      {
        int riga;
        if (rs == null)
        {
          riga = righe[i];
        }
        else
        {
          riga = rs.convertRowIndexToModel(righe[i]);
        }
        Integer idFamiglia = tableModel.getFamilyAt(riga);
        if (idFamiglia != null)
        {
          setFamiglie.add(idFamiglia);
        }
      }
    }
    return setFamiglie;
  }

  /**
   * Opens CreaPubblicato for the selected single trains (train view) or families (family view).
   * The set for the other view is empty because of how the getters work.
   */
  private void jButtonCreatePublishedTimetableActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonCreatePublishedTimetableActionPerformed
  {//GEN-HEADEREND:event_jButtonCreatePublishedTimetableActionPerformed
    if (!interfacciaOrario.isEditabile())
    {
      TrenoOptionPane.showMessageDialog(this, testi.getString("Orario.editingBloccato"), "", 2);
      return;
    }
    Set<IDTreno> setTreni = getTreniSelezionati(true);
    Set<Integer> setFamiglie = getFamiglieSelezionate();
    if (tableModel.visualizzaTreni)
    {
      // Family member trains are not counted, so a selection of only such trains is refused.
      if (setTreni.isEmpty())
      {
        TrenoOptionPane.showMessageDialog(this, testi.getString("Orario.nessunTrenoSingoloSelezionato"), testi.getString("Orario.errore"), 2);
        return;
      }
    }
    else
    {
      if (setFamiglie.isEmpty())
      {
        TrenoOptionPane.showMessageDialog(this, testi.getString("Orario.nessunaFamigliaSelezionata"), testi.getString("Orario.errore"), 2);
        return;
      }
    }

    CreaPubblicato cp = new CreaPubblicato(interfacciaOrario, trenoBase, setTreni, setFamiglie);
    cp.setVisible(true);
  }//GEN-LAST:event_jButtonCreatePublishedTimetableActionPerformed

  /**
   * Deletes the published timetables of the selected single trains or families. The confirmation
   * comes before the selection is checked, and a success message is shown only if the deletion
   * helper returns true.
   */
  private void jButtonDeletePublishedTimetableActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonDeletePublishedTimetableActionPerformed
  {//GEN-HEADEREND:event_jButtonDeletePublishedTimetableActionPerformed
    if (!interfacciaOrario.isEditabile())
    {
      TrenoOptionPane.showMessageDialog(this, testi.getString("Orario.editingBloccato"), "", 2);
      return;
    }
    int res = TrenoOptionPane.showConfirmDialog(this, testi.getString(tableModel.visualizzaTreni ? "Orario.confermaEliminazionePubblicatiTreniSingoli" : "Orario.confermaEliminazionePubblicatiGruppiTreni"), "", 7);
    if (res != 11)
    {
      return;
    }
    if (tableModel.visualizzaTreni)
    {
      Set<IDTreno> setTreni = getTreniSelezionati(true);
      if (setTreni.isEmpty())
      {
        TrenoOptionPane.showMessageDialog(this, testi.getString("Orario.nessunTrenoSingoloSelezionato"), testi.getString("Orario.errore"), 2);
        return;
      }
      // On failure the helper has already shown the exception message, and a second, general
      // message follows here.
      if (!eliminaPubblicatoTreni(setTreni))
      {
        TrenoOptionPane.showMessageDialog(this, testi.getString("Orario.erroreEliminazionePubbliacatoTreni"), "", 2);
        return;
      }
    }
    else
    {
      Set<Integer> setFamiglie = getFamiglieSelezionate();
      if (setFamiglie.isEmpty())
      {
        TrenoOptionPane.showMessageDialog(this, testi.getString("Orario.nessunaFamigliaSelezionata"), testi.getString("Orario.errore"), 2);
        return;
      }
      if (!eliminaPubblicatoFamiglie(setFamiglie))
      {
        TrenoOptionPane.showMessageDialog(this, testi.getString("Orario.erroreEliminazionePubbliacatoFamiglie"), "", 2);
        return;
      }
    }
    TrenoOptionPane.showMessageDialog(this, testi.getString("Orario.orariPubblicatiEliminati"), "", 11);
  }//GEN-LAST:event_jButtonDeletePublishedTimetableActionPerformed

  private void jCheckBoxFiltraDataPerPartenzaActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jCheckBoxFiltraDataPerPartenzaActionPerformed
  {//GEN-HEADEREND:event_jCheckBoxFiltraDataPerPartenzaActionPerformed
    filtroPerDataAggiornato();
  }//GEN-LAST:event_jCheckBoxFiltraDataPerPartenzaActionPerformed

  /**
   * Ctrl+M opens the multiple train selection window. Ctrl+P opens an editor for each selected
   * row, reusing registered editors and asking for confirmation above ten rows.
   */
  private void jTableKeyPressed(java.awt.event.KeyEvent evt)//GEN-FIRST:event_jTableKeyPressed
  {//GEN-HEADEREND:event_jTableKeyPressed
    if (evt.getKeyCode() == KeyEvent.VK_M)
    {
      if ((evt.getModifiers() & InputEvent.CTRL_MASK) != 0) //premuto ctrl+M quindi voglio la finestra dei treni
      {
        if (multipleSelFrame != null)
        {
          // Three cases: a visible window gets focus, a hidden but still displayable one is shown
          // again, and a disposed one is dropped so a new one is created below. In each case it
          // gets the current view mode.
          if (multipleSelFrame.isVisible())
          {
            multipleSelFrame.requestFocus();
            multipleSelFrame.setSingleTrainsMode(jRadioButtonListaTreni.isSelected());
          }
          else if (multipleSelFrame.isDisplayable())
          {
            multipleSelFrame.setVisible(true);
            multipleSelFrame.setSingleTrainsMode(jRadioButtonListaTreni.isSelected());
          }
          else
          {
            multipleSelFrame = null;
          }
        }
        if (multipleSelFrame == null)
        {
          multipleSelFrame = new MultipleTrainSelectionFrame(interfacciaOrario, trenoBase, testi, this, jRadioButtonListaTreni.isSelected());
          multipleSelFrame.setVisible(true);
        }
      }
    }

    if (evt.getKeyCode() == KeyEvent.VK_P)
    {
      if ((evt.getModifiers() & InputEvent.CTRL_MASK) != 0) //premuto ctrl+P quindi voglio aprire i treni selezionati
      {
        if (jTable.getSelectedRows().length > 10) //conferma se sono più di dieci
        {
          if (11 != TrenoOptionPane.showConfirmDialog(this, MessageFormat.format(testi.getString("Orario.confermaAperturaMultiplaMessaggio"), jTable.getSelectedRows().length), testi.getString("Orario.confermaAperturaMultiplaTitolo"), 7))
          {
            return;
          }
        }
        if (tableModel.visualizzaTreni) //treni
        {
          for (int row : jTable.getSelectedRows())
          {
            IDTreno idTreno = tableModel.getTrainAt(jTable.convertRowIndexToModel(row));
            if (idTreno.isTrenoSingolo()) //treno singolo, si può aprire
            {
              EditorOrarioTreno editorOrarioTreno = trenoBase.getFinestraOrarioTreno(idTreno);
              if (editorOrarioTreno == null)
              {
                editorOrarioTreno = new EditorOrarioTreno(idTreno, trenoBase, tipoCodiceModel.getSelectedItem());
                editorOrarioTreno.setVisible(true);
                trenoBase.aggiungiFinestraOrarioTreno(idTreno, editorOrarioTreno);
              }
              else
              {
                editorOrarioTreno.setVisible(true);
                editorOrarioTreno.toFront();
                editorOrarioTreno.setState(NORMAL);
              }
            }
            else
            {
              EditorOrarioFamiglia editorOrarioFamiglia = trenoBase.getFinestraOrarioFamiglia(idTreno.getIDFamiglia());
              if (editorOrarioFamiglia == null)
              {
                editorOrarioFamiglia = new EditorOrarioFamiglia(idTreno.getIDFamiglia(), null, trenoBase, tipoCodiceModel.getSelectedItem());
                editorOrarioFamiglia.setVisible(true);
                trenoBase.aggiungiFinestraOrarioFamiglia(idTreno.getIDFamiglia(), editorOrarioFamiglia);
              }
              else
              {
                editorOrarioFamiglia.setVisible(true);
                editorOrarioFamiglia.toFront();
                editorOrarioFamiglia.setState(NORMAL);
              }
              // Set after the editor is opened or raised, so the family editor points at the train
              // of this row. With several rows of one family, the last one wins.
              editorOrarioFamiglia.setTrenoVisualizzato(idTreno);
            }
          }
        }
        else //famiglie
        {
          for (int row : jTable.getSelectedRows())
          {
            Integer idFamiglia = tableModel.getFamilyAt(jTable.convertRowIndexToModel(row));
            if (idFamiglia != null)
            {
              EditorOrarioFamiglia editorOrarioFamiglia = trenoBase.getFinestraOrarioFamiglia(idFamiglia);
              if (editorOrarioFamiglia == null)
              {
                editorOrarioFamiglia = new EditorOrarioFamiglia(idFamiglia, null, trenoBase, tipoCodiceModel.getSelectedItem());
                editorOrarioFamiglia.setVisible(true);
                trenoBase.aggiungiFinestraOrarioFamiglia(idFamiglia, editorOrarioFamiglia);
              }
              else
              {
                editorOrarioFamiglia.setVisible(true);
                editorOrarioFamiglia.toFront();
                editorOrarioFamiglia.setState(NORMAL);
              }
            }
          }
        }
      }
    }
  }//GEN-LAST:event_jTableKeyPressed

  /**
   * Forwards a pushed train list to the multiple selection window, if one has been opened.
   */
  @Override
  public void updateTrainsList(String trainsList)
  {
    if (multipleSelFrame != null)
    {
      multipleSelFrame.updateTrainsList(trainsList);
    }
  }

  private void placeHolderTextFieldDataFocusLost(java.awt.event.FocusEvent evt)//GEN-FIRST:event_placeHolderTextFieldDataFocusLost
  {//GEN-HEADEREND:event_placeHolderTextFieldDataFocusLost
    filtroPerDataAggiornato();
  }//GEN-LAST:event_placeHolderTextFieldDataFocusLost

  /**
   * Checks that every selected train or family can have its running time computed, then opens
   * MultipleMicroRTCalculatorFrame. If any entry is UNCALCULABLE, nothing is computed and the
   * message lists their descriptions joined with ", ", such as "101, 205".
   */
  private void jButtonCalculateRTCMicroActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonCalculateRTCMicroActionPerformed
  {//GEN-HEADEREND:event_jButtonCalculateRTCMicroActionPerformed
    if (!interfacciaOrario.isEditabile())
    {
      TrenoOptionPane.showMessageDialog(this, testi.getString("Orario.editingBloccato"), "", 2);
      return;
    }
    
    if (tableModel.visualizzaTreni)
    {
      // Insertion-ordered sets keep the selection order. A family whose member trains are selected
      // on several rows appears once.
      Set<IDTreno> setTreni = new LinkedHashSet<>();
      Set<Integer> setFamiglie = new LinkedHashSet<>();
      List<String> descrizioniTreniNonCalcolabili = new ArrayList<>();
      List<String> descrizioniFamiglieNonCalcolabili = new ArrayList<>();
      int[] righe = jTable.getSelectedRows();
      for(int i = 0; i < righe.length; i++)
      {
        int riga = jTable.getRowSorter().convertRowIndexToModel(righe[i]);
        IDTreno idTreno = tableModel.getTrainAt(riga);
        if(idTreno != null)
        {
          if(idTreno.isTrenoSingolo())
          {
            //controllo che il treno sia calcolabile
            if(getRTCState(idTreno) == RTCState.UNCALCULABLE)
            {
              descrizioniTreniNonCalcolabili.add(interfacciaOrario.getTreni().getNumeroTreno(idTreno));
            }
            setTreni.add(idTreno);
          }
          else
          {
            int idFamiglia = idTreno.getIDFamiglia();
            if(getRTCState(idFamiglia) == RTCState.UNCALCULABLE)
            {
              descrizioniFamiglieNonCalcolabili.add(interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia));
            }
            setFamiglie.add(idFamiglia);
          }
        }
      }
      // When both trains and families fail, one combined message lists both groups. Otherwise only
      // the failing kind is reported.
      if (!descrizioniTreniNonCalcolabili.isEmpty() && !descrizioniFamiglieNonCalcolabili.isEmpty())// treni e gruppi non calcolabili
      {
        String strDescTreni = "";
        for(String desc: descrizioniTreniNonCalcolabili)
        {
          if(!strDescTreni.isEmpty())
          {
            strDescTreni += ", ";
          }
          strDescTreni += desc;
        }
        String strDescFam = "";
        for(String desc: descrizioniFamiglieNonCalcolabili)
        {
          if(!strDescFam.isEmpty())
          {
            strDescFam += ", ";
          }
          strDescFam += desc;
        }
        TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("Orario.calcoloTreniGruppiRTCMicroNonPossibile"), strDescTreni, strDescFam), testi.getString("Orario.erroreTitolo"), 2);
        return;
      }
	        
      if (!descrizioniTreniNonCalcolabili.isEmpty())// treni non calcolabili
      {
        String strDesc = "";
        for(String desc: descrizioniTreniNonCalcolabili)
        {
          if(!strDesc.isEmpty())
          {
            strDesc += ", ";
          }
          strDesc += desc;
        }
        TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("Orario.calcoloTreniRTCMicroNonPossibile"), strDesc), testi.getString("Orario.erroreTitolo"), 2);
        return;
      }
	  
      if (!descrizioniFamiglieNonCalcolabili.isEmpty())// gruppi non calcolabili
      {
        String strDesc = "";
        for(String desc: descrizioniFamiglieNonCalcolabili)
        {
          if(!strDesc.isEmpty())
          {
            strDesc += ", ";
          }
          strDesc += desc;
        }
        TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("Orario.calcoloGruppiRTCMicroNonPossibile"), strDesc), testi.getString("Orario.erroreTitolo"), 2);
        return;
      }

      if(setFamiglie.isEmpty() && setTreni.isEmpty())
      {
        TrenoOptionPane.showMessageDialog(this, testi.getString("Orario.almenoUnTrenoPerCalcoloRTCMicro"), testi.getString("Orario.erroreTitolo"), 2);
      }
      else
      {
        List<IDTreno> listTreni = new ArrayList<>(setTreni);
        List<Integer> listFamiglie = new ArrayList<>(setFamiglie);
        MultipleMicroRTCalculatorFrame rtcMultiplo = new MultipleMicroRTCalculatorFrame(trenoBase, listTreni, listFamiglie, tipoCodiceModel.getSelectedItem());
        rtcMultiplo.setVisible(true);
      }
    }
    else//calcolo solo per gruppi
    {
      // In the family view only families are collected, and an empty train list goes to the
      // calculator.
      List<Integer> listFamiglie = new ArrayList<>();
      List<String> descrizioniFamiglieNonCalcolabili = new ArrayList<>();
      int[] righe = jTable.getSelectedRows();
      for(int i = 0; i < righe.length; i++)
      {
        int riga = jTable.getRowSorter().convertRowIndexToModel(righe[i]);
        Integer idFamiglia = tableModel.getFamilyAt(riga);
        if(idFamiglia != null)
        {
          if(getRTCState(idFamiglia.intValue()) == RTCState.UNCALCULABLE)
          {
            descrizioniFamiglieNonCalcolabili.add(interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia.intValue()));
          }
          listFamiglie.add(idFamiglia);
        }
      }
      if (!descrizioniFamiglieNonCalcolabili.isEmpty())
      {
        String strDesc = "";
        for(String desc: descrizioniFamiglieNonCalcolabili)
        {
          if(!strDesc.isEmpty())
          {
            strDesc += ", ";
          }
          strDesc += desc;
        }
        TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("Orario.calcoloGruppiRTCMicroNonPossibile"), strDesc), testi.getString("Orario.erroreTitolo"), 2);
        return;
      }
    
      if(listFamiglie.isEmpty())
      {
        TrenoOptionPane.showMessageDialog(this, testi.getString("Orario.almenoUnTrenoPerCalcoloRTCMicro"), testi.getString("Orario.erroreTitolo"), 2);
      }
      else
      {
        MultipleMicroRTCalculatorFrame rtcMultiplo = new MultipleMicroRTCalculatorFrame(trenoBase, Collections.EMPTY_LIST, listFamiglie, tipoCodiceModel.getSelectedItem());
        rtcMultiplo.setVisible(true);
      }
    }
  }//GEN-LAST:event_jButtonCalculateRTCMicroActionPerformed
  
  /**
   * Gathers the UUIDs of the localities on the family route into a set, so a station met twice
   * counts once. It passes them with the family's RTC time and folder to
   * TrilogyManager.getRTCState.
   */
  private RTCState getRTCState(int idFamiglia)
  {
    Set<String> stationsUUIDs = new HashSet<>();
    Map<Integer, DatiLocalita> mapLocalita = interfacciaOrario.getInfrastruttura().mapLocalita();
    for(DatiFamigliaPercorsoLocalita dfpl : interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia))
    {
      stationsUUIDs.add(mapLocalita.get(dfpl.idLocalita).uuid );
    }
    return TrilogyManager.getRTCState(stationsUUIDs, interfacciaOrario.getFamiglie().getRTCTime(idFamiglia), interfacciaOrario.getFamiglie().getRTCFolder(idFamiglia));
  }
  
  /**
   * Train variant of the same check, built from the train route and the train's RTC time and
   * folder.
   */
  private RTCState getRTCState(IDTreno idTreno)
  {
    Set<String> stationsUUIDs = new HashSet<>();
    Map<Integer, DatiLocalita> mapLocalita = interfacciaOrario.getInfrastruttura().mapLocalita();
    for(DatiPercorsoLocalita dpl : interfacciaOrario.getTreni().getPercorso(idTreno))
    {
      stationsUUIDs.add(mapLocalita.get(dpl.idLocalita).uuid);
    }
    return TrilogyManager.getRTCState(stationsUUIDs, interfacciaOrario.getTreni().getRTCTime(idTreno), interfacciaOrario.getTreni().getRTCFolder(idTreno));
  }
  
  /**
   * Sends the selected train numbers, or family descriptions, as one comma-separated string to
   * trenoBase. Order follows the view rows, for example "101, 103".
   */
  private void jButtonPushListActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonPushListActionPerformed
  {//GEN-HEADEREND:event_jButtonPushListActionPerformed
    String list = "";
    if (tableModel.visualizzaTreni)
    {
      for (int row : jTable.getSelectedRows())
      {
        if (!list.isEmpty())
        {
          list += ", ";
        }
        list += interfacciaOrario.getTreni().getNumeroTreno(tableModel.getTrainAt(jTable.convertRowIndexToModel(row)));
      }
      trenoBase.pushTrainsList(list);
    }
    else
    {
      for (int row : jTable.getSelectedRows())
      {
        if (!list.isEmpty())
        {
          list += ", ";
        }
        Integer idFamiglia = tableModel.getFamilyAt(jTable.convertRowIndexToModel(row));
        if( idFamiglia != null )
        {
          list += interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia.intValue());
        }
      }
      trenoBase.pushTrainGroupsList(list);
    }
  }//GEN-LAST:event_jButtonPushListActionPerformed

  private void jRadioButtonListaFamiglieActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jRadioButtonListaFamiglieActionPerformed
  {//GEN-HEADEREND:event_jRadioButtonListaFamiglieActionPerformed
    cambioSelezioneVisualizzazione();
  }//GEN-LAST:event_jRadioButtonListaFamiglieActionPerformed

  private void jRadioButtonListaTreniActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jRadioButtonListaTreniActionPerformed
  {//GEN-HEADEREND:event_jRadioButtonListaTreniActionPerformed
    cambioSelezioneVisualizzazione();
  }//GEN-LAST:event_jRadioButtonListaTreniActionPerformed
  
  /**
   * Runs for both radio buttons and for debounced selection changes. It first captures the
   * selection as trains, adding all member trains of selected families. When the view mode
   * changed, it saves the outgoing layout, rebuilds structure, renderers and sorter, and
   * reselects. For example, selecting trains 101 and 102 of one family and switching to families
   * selects that family's row.
   */
  private void cambioSelezioneVisualizzazione()
  {
    isChangingState = true;
    Set<IDTreno> setTreniSelezionati = getTreniSelezionati(false);
    Set<Integer> setFamiglieSelezionate = getFamiglieSelezionate();
    for(int idF : setFamiglieSelezionate)
    {
      if( interfacciaOrario.getFamiglie().getTreniFamiglia(idF) != null )
      {
        setTreniSelezionati.addAll(interfacciaOrario.getFamiglie().getTreniFamiglia(idF));
      }
    }
    if (tableModel.visualizzaTreni != jRadioButtonListaTreni.isSelected())
    {
      Map <String, Integer> mapping = columnModel.getMapping();
      // A layout is saved only when the column model gives a non-empty mapping. The widths are
      // stored by column position next to it.
      if (!mapping.isEmpty())
      {
        if (tableModel.visualizzaTreni)
        {
          mappingTreni = mapping;
          larghezzaColTreni = new HashMap<Integer, Integer>();
          for (int x = 0; x < columnModel.getColumnCount(true); x++)
          {
            larghezzaColTreni.put(x, columnModel.getColumn(x, true).getWidth());
          }
        }
        else
        {
          mappingFamiglie = mapping;
          larghezzaColFamiglie = new HashMap<Integer, Integer>();
          for (int x = 0; x < columnModel.getColumnCount(true); x++)
          {
            larghezzaColFamiglie.put(x, columnModel.getColumn(x, true).getWidth());
          }
        }
      }
      tableModel.visualizzaTreni = jRadioButtonListaTreni.isSelected();
      // The structure change rebuilds the columns. That is why the date renderers and the sorter,
      // which restores the incoming view's layout, are applied again after it.
      tableModel.fireTableStructureChanged();
      updateDateCellRenderer();
      fixRowSorter();
      // The flag is cleared before refreshSelezione, so its final label update includes the
      // kilometre totals.
      isChangingState = false;
      refreshSelezione(setTreniSelezionati);
    }
    else
    {
      // Same view mode: the model only reacts to the selection, and the label is refreshed.
      tableModel.valueChanged(null);
      isChangingState = false;
      aggiornaNRigheVisualizzate();
    }
  }
  
  /**
   * Installs a new TableRowSorter for the current view and sets mode-specific comparators. In
   * numeric mode the name columns use ComparatoreNumeroTreno. In alphabetic mode they compare
   * case-insensitively, with column 2 going through toString. It also restores the saved layout
   * and adjusts the new, activate and copy buttons.
   */
  private void fixRowSorter()
  {

    if (tableModel.visualizzaTreni)
    {
      jButtonNuovo.setText(testi.getString("Orario.nuovoTreno"));

      TableRowSorter<OrarioTableModel> trs = new TableRowSorter<>(tableModel);
      trs.setComparator(0, new ComparatoreNumeroTreno<>());
      if (modalitaOrdinamento == 0)
      {
        trs.setComparator(2, new ComparatoreNumeroTreno<>());
        trs.setComparator(9, new ComparatoreNumeroTreno<>());
      }
      else
      {
        trs.setComparator(2, Comparator.comparing(Object::toString, String.CASE_INSENSITIVE_ORDER));
        trs.setComparator(9, String.CASE_INSENSITIVE_ORDER);
      }
      // Natural ordering on the date column sorts by the value itself, not its displayed text.
      trs.setComparator(16, Comparator.naturalOrder()); //sort per data date
      jTable.setRowSorter(trs);

      //restablisco le preferenze sulla larghezza delle colonne e il mapping
      if (larghezzaColTreni != null && mappingTreni != null)
      {
        try
        {
          columnModel.setMapping(mappingTreni);
          for (int x = 0; x < columnModel.getColumnCount(true); x++)
          {
            // If the saved width map has fewer entries than the current columns, get returns null
            // and unboxing throws. The exception is logged, and the remaining widths keep their
            // current values.
            columnModel.getColumn(x, true).setPreferredWidth(larghezzaColTreni.get(x));
          }
        }
        catch (Exception ex)
        {
          Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
      }
      jButtonAttiva.setVisible(trenoBase.datiScenario.editabile);
      // Copying a route from a corridor creates a family, so the button appears only in the family
      // view.
      jButtonCopiaDaCorridoio.setVisible(false); //serve solo per le famiglie
    }
    else
    {
      jButtonNuovo.setText(testi.getString("Orario.nuovaFamiglia"));

      TableRowSorter<OrarioTableModel> trs = new TableRowSorter<>(tableModel);
      trs.setComparator(0, new ComparatoreNumeroTreno<>());
      if (modalitaOrdinamento == 0)
      {
        trs.setComparator(1, new ComparatoreNumeroTreno<>());
      }
      else
      {
        trs.setComparator(1, String.CASE_INSENSITIVE_ORDER);
      }
      trs.setComparator(7, new ComparatoreNumeroTreno<>());
      trs.setComparator(16, Comparator.naturalOrder()); //sort per data date
      jTable.setRowSorter(trs);


      //restablisco le preferenze sulla larghezza delle colonne e il mapping
      if (larghezzaColFamiglie != null && mappingFamiglie != null)
      {
        try
        {
          columnModel.setMapping(mappingFamiglie);
          for (int x = 0; x < columnModel.getColumnCount(true); x++)
          {
            columnModel.getColumn(x, true).setPreferredWidth(larghezzaColFamiglie.get(x));
          }
        }
        catch (Exception ex)
        {
          Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
      }
      // The activation toggle is hidden in the family view.
      jButtonAttiva.setVisible(false);
      jButtonCopiaDaCorridoio.setVisible(trenoBase.datiScenario.editabile);
    }
  }

  /**
   * Shows the exception message itself and returns false, so the caller can add its own error
   * text.
   */
  private boolean eliminaPubblicatoTreni(Set<IDTreno> setTreni)
  {
    try
    {
      interfacciaOrario.getTreni().eliminaPubblicatoTreni(setTreni);
      return true;
    }
    catch (Exception e)
    {
      TrenoOptionPane.showMessageDialog(this, e.getMessage(), "", 2);
      return false;
    }
  }

  private boolean eliminaPubblicatoFamiglie(Set<Integer> setFamiglie)
  {
    try
    {
      interfacciaOrario.getFamiglie().eliminaPubblicatoFamiglie(setFamiglie);
      return true;
    }
    catch (Exception e)
    {
      TrenoOptionPane.showMessageDialog(this, e.getMessage(), "", 2);
      return false;
    }
  }

  /**
   * Hands every train and family ID to the model. Filtering by the selected criteria happens
   * inside the model.
   */
  protected final void caricaOrario()
  {
    Set<IDTreno> listaIDTreni = interfacciaOrario.getTreni().getListaIDTreni();
    Set<Integer> listaIDFamiglie = interfacciaOrario.getFamiglie().getListaIDFamiglie();
    tableModel.setDati(listaIDTreni, listaIDFamiglie);
  }

  /**
   * Reloads the corridor map and rebuilds the combo as "none" followed by names sorted
   * case-insensitively, reselecting the current corridor. If the selected ID no longer exists, it
   * is reset to 0, and once the model exists the handler re-applies the cleared filter.
   */
  private void caricaCorridoi()
  {
    mapCorridoi = interfacciaOrario.getInfrastruttura().mapCorridoi();
    boolean refreshNecessario = false;
    if (mapCorridoi.containsKey(idCorridoioSelezionato) || idCorridoioSelezionato == 0)
    {
      //ok
    }
    else
    {
      idCorridoioSelezionato = 0;
      refreshNecessario = true;
    }

    // Disabled during the rebuild so the item events from removeAllItems and addItem do not reach
    // the filter handler.
    jComboCorridoi.setEnabled(false);

    jComboCorridoi.removeAllItems();

    jComboCorridoi.addItem(testi.getString("Orario.nessuno"));
    jComboCorridoi.setSelectedIndex(0);

    LinkedList<String> temp = new LinkedList<String>();
    String selezionato = "";
    for(int i: mapCorridoi.keySet()) //per ogni corridoio creo un'entry
    {
      String s = mapCorridoi.get(i).getNomeCorridoio();
      temp.add(s);
      if (i == idCorridoioSelezionato)
      {
        selezionato = s;
      }
    }
    Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);

    for(String s: temp)
    {
      jComboCorridoi.addItem(s);
      if (s.equals(selezionato))
      {
        // Selects each entry equal to the remembered name, so with duplicate names the last one
        // stays selected.
        jComboCorridoi.setSelectedIndex(jComboCorridoi.getItemCount() - 1);
      }
    }

    jComboCorridoi.setEnabled(true);
    if (refreshNecessario && tableModel != null)
    {
      jComboCorridoiItemStateChanged(null);
    }
  }

  /**
   * Rebuilds the station combo from locality descriptions under the current code type. Localities
   * without a description are left out. Unlike corridors, a stale station ID is not reset here.
   */
  private void caricaLocalita()
  {
    jComboBoxStazioni.setEnabled(false);

    jComboBoxStazioni.removeAllItems();

    jComboBoxStazioni.addItem(testi.getString("Orario.nessuno"));
    jComboBoxStazioni.setSelectedIndex(0);

    LinkedList<String> temp = new LinkedList<String>();
    String selezionato = "";
    Map<Integer, DatiLocalita> mapLocalita = interfacciaOrario.getInfrastruttura().mapLocalita();
    for (DatiLocalita dl : mapLocalita.values()) //per ogni località creo un'entry
    {
      String s = dl.getDescrizione(tipoCodiceModel.getSelectedItem());
      if (s != null)
      {
        temp.add(s);
        if (dl.idLocalita == idLocalitaSelezionata)
        {
          selezionato = s;
        }
      }
    }
    Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);

    for(String s: temp)
    {
      jComboBoxStazioni.addItem(s);
      if (s.equals(selezionato))
      {
        jComboBoxStazioni.setSelectedIndex(jComboBoxStazioni.getItemCount() - 1);
      }
    }

    jComboBoxStazioni.setEnabled(true);
  }
  
  /**
   * The same collection map is shared with the table model, so model filtering and this frame use
   * one lookup.
   */
  private void caricaCollezioni()
  {
    mapCollezioni = interfacciaOrario.getRotabili().mapCollezioni();
    tableModel.mapCollezioni = mapCollezioni; //copio la mappa della collezione al modello della tabella            
    mapGruppiCollezioni = interfacciaOrario.getRotabili().mapGruppiCollezioni();
    
    orarioCollezioniComboBoxModel.setDati(mapCollezioni.values(), mapGruppiCollezioni.values());
  }

  /**
   * Rebuilds the category combo. A selected category ID that no longer exists is reset to 0 and,
   * once the model exists, the filter is re-applied through the handler.
   */
  private void caricaClassificaTreno()
  {
    boolean refreshNecessario = false;
    if (interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idCategoriaSelezionata) == null && idCategoriaSelezionata != 0)
    {
      idCategoriaSelezionata = 0;
      refreshNecessario = true;
    }

    jComboBoxFiltraPerCategoria.setEnabled(false);

    jComboBoxFiltraPerCategoria.removeAllItems();

    jComboBoxFiltraPerCategoria.addItem(testi.getString("Orario.nessuno"));
    jComboBoxFiltraPerCategoria.setSelectedIndex(0);

    LinkedList<String> temp = new LinkedList<String>();
    String selezionato = "";
    for(IDatiCategoriaTreno dct: interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate())
    {
      String s = dct.getDescrizione(tipoCodiceModel.getSelectedItem());
      if (s != null)
      {
        temp.add(s);
        if (dct.getID() == idCategoriaSelezionata)
        {
          selezionato = s;
        }
      }
    }
    Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);

    for(String s: temp)
    {
      jComboBoxFiltraPerCategoria.addItem(s);
      if (s.equals(selezionato))
      {
        jComboBoxFiltraPerCategoria.setSelectedIndex(jComboBoxFiltraPerCategoria.getItemCount() - 1);
      }
    }

    jComboBoxFiltraPerCategoria.setEnabled(true);
    if (refreshNecessario && tableModel != null)
    {
      jComboBoxFiltraPerCategoriaItemStateChanged(null);
    }
  }
  
  /**
   * Rebuilds the operator combo from the names listed for the current code type, sorted
   * case-insensitively. The list returned by elencaGestoriTOC is sorted in place. Each name is
   * mapped back to its ID to reselect the current operator.
   */
  private void caricaGestori()
  {
    jComboBoxFiltraPerGestore.setEnabled(false);

    jComboBoxFiltraPerGestore.removeAllItems();

    jComboBoxFiltraPerGestore.addItem(testi.getString("Orario.nessuno"));
    jComboBoxFiltraPerGestore.setSelectedIndex(0);

    List<String> temp = datiGestori.elencaGestoriTOC(tipoCodiceModel.getSelectedItemId());
    Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);

    for(String s: temp)
    {
      jComboBoxFiltraPerGestore.addItem(s);
      Integer idGestore = datiGestori.cercaIDGestore(tipoCodiceModel.getSelectedItemId(), s);
      // Objects.equals compares the boxed ID with the int field by value.
      if (Objects.equals(idGestore, idGestoreSelezionato) && idGestore != null)
      {
        jComboBoxFiltraPerGestore.setSelectedIndex(jComboBoxFiltraPerGestore.getItemCount() - 1);
      }
    }

    jComboBoxFiltraPerGestore.setEnabled(true);
  }

  @Override
  public void print()
  {
  }

  /**
   * Salva i dati comuni e l'orario
   */
  @Override
  public void save()
  {
    PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
    // After saving, every row is redrawn so any state shown in the table reflects the saved data.
    tableModel.fireTableDataChanged();
  }

  /**
   * Chiude il frame salvando le impostazioni di visualizzazione
   */
  @Override
  public void close()
  {
    //salvo alcuni valori all'interno di HashMap
    Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("Orario");

    // The code type is saved as an ID, matching how the constructor reads it back.
    valoriSalvati.put("TipoCodice", tipoCodiceModel.getSelectedItemId());
    
    SalvataggiFrame.salva(this, valoriSalvati);
    
    //salvo su hashmap le impostazioni delle colonne
    if (tableModel.visualizzaTreni)
    {
      mappingTreni = columnModel.getMapping();
      larghezzaColTreni = new HashMap<Integer, Integer>();
      for (int x = 0; x < columnModel.getColumnCount(true); x++)
      {
        larghezzaColTreni.put(x, columnModel.getColumn(x, true).getWidth());
      }
    }
    else
    {
      mappingFamiglie = columnModel.getMapping();
      larghezzaColFamiglie = new HashMap<Integer, Integer>();
      for (int x = 0; x < columnModel.getColumnCount(true); x++)
      {
        larghezzaColFamiglie.put(x, columnModel.getColumn(x, true).getWidth());
      }
    }
    valoriSalvati.put("ListaPerTreni", tableModel.visualizzaTreni);
    valoriSalvati.put("larghezzaColTreni", larghezzaColTreni);
    valoriSalvati.put("larghezzaColFamiglie", larghezzaColFamiglie);
    valoriSalvati.put("mappingTreni", mappingTreni);
    valoriSalvati.put("mappingFamiglie", mappingFamiglie);
    valoriSalvati.put("modalitaOrdinamento", jComboBoxModalitaOrdinamento.getSelectedIndex());
    valoriSalvati.put("idCorridoioSelezionato", idCorridoioSelezionato);
    valoriSalvati.put("idLocalitaSelezionata", idLocalitaSelezionata);
    // Saved as the combo entry's text, which the constructor passes back to setSelectedItem.
    valoriSalvati.put("collectionGroupSelezionata", orarioCollezioniComboBoxModel.getSelectedItem().toString());
    valoriSalvati.put("idClassificaSelezionata", idCategoriaSelezionata);
    valoriSalvati.put("idGestoreSelezionato", idGestoreSelezionato);

    try
    {
      valoriSalvati.put("ultimoHashcodeScenarioTimetable", trenoBase.datiScenario.hashCodeScenario);
    }
    catch (Exception e)
    {
      //ignoro
    }

    // Child editor and merge windows are closed before the timetable interface is released and the
    // frame is unregistered from events.
    trenoBase.chiudiFinestreOrarioTreno();
    trenoBase.chiudiFinestreOrarioFamiglia();

    if (unisciGruppiTreno != null)
    {
      unisciGruppiTreno.dispose();
    }
    if (unisciTreni != null)
    {
      unisciTreni.dispose();
    }

    InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
    trenoBase.trenoMain.rimuoviEvento(this);
    dispose();
  }

  /**
   * Gestisce i dati refreshed
   * 
   * @param dataRefreshedList 
   */
  @Override
  public void dataRefreshed( DataRefreshedList dataRefreshedList )
  {
    // Re-reads only the parts named in the refresh list. The selection is captured as trains first
    // and restored after the rows reload.
    aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
    //voglio salvare l'elenco treni precedentemente selezionato
    Set<IDTreno> selezioneTreni;
    if(tableModel.visualizzaTreni)
    {
      selezioneTreni = getTreniSelezionati(false);
    }
    else
    {
      selezioneTreni = getTreniSelezionati(true);
    }
    Set<Integer> selezioneFamiglie = getFamiglieSelezionate();
    // In the family view the selected families add all their member trains, so refreshSelezione
    // can find each family again through its trains.
    if(selezioneFamiglie != null && !selezioneFamiglie.isEmpty() )
    {
      for(Integer idFam : selezioneFamiglie)
      {
        if( interfacciaOrario.getFamiglie().getTreniFamiglia(idFam) != null )
        {
          selezioneTreni.addAll( interfacciaOrario.getFamiglie().getTreniFamiglia(idFam) );
        }
      }
    }
    
    if( (dataRefreshedList.treniModificati != null && !dataRefreshedList.treniModificati.isEmpty())
            || ( dataRefreshedList.famiglieModificate != null && !dataRefreshedList.famiglieModificate.isEmpty() ) )
    {
      // Model selection events are off while rows reload and the selection is rebuilt, so other
      // windows do not receive these intermediate selections.
      tableModel.setPossoGenerareEventiDiSelezioneTreni(false);//per evitare spazzolonate da evento a cui ci metterebbero mano i listener
      caricaOrario();
      refreshSelezione(selezioneTreni);
      tableModel.setPossoGenerareEventiDiSelezioneTreni(true);
    }
    if( dataRefreshedList.corridoiModificati != null && !dataRefreshedList.corridoiModificati.isEmpty() )
    {
      caricaCorridoi();
    }
    if(dataRefreshedList.collezioniModificate != null && !dataRefreshedList.collezioniModificate.isEmpty())
    {
      caricaCollezioni();
    }
    // A change in common data reloads categories and operators, then the rows.
    if( dataRefreshedList.datiComuniModificati )
    {
      caricaClassificaTreno();
      caricaGestori();
      caricaOrario();
    }
    if( dataRefreshedList.serviziModificati != null && !dataRefreshedList.serviziModificati.isEmpty() )
    {
      // Reapplies the date filter, because the days a train runs on may have changed.
      placeHolderTextFieldDataActionPerformed(null);
    }
    if( dataRefreshedList.treniInModificaRemota )
    {
      tableModel.refreshTreniInModificaRemota();
    }
    if( dataRefreshedList.famiglieInModificaRemota )
    {
      tableModel.refreshFamiglieInModificaRemota();
    }
  }

  @Override
  public void aggiornaBottoneSalva()
  {
    aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
  }

  @Override
  public void genericTrenoEvent(Class<?> gteClass, Object data)
  {
    if (tableModel.possoGenerareEventiDiSelezioneTreni() == false)
    {
      return;
    }
    if (gteClass.equals(SelezioneTrenoEvent.class))
    {
      tableModel.setPossoGenerareEventiDiSelezioneTreni(false);//per evitare spazzolonate da evento a cui ci metterebbero mano i listener
      jTable.clearSelection();
      // Only a HashSet of train IDs restores a selection. Any other payload leaves the table with
      // nothing selected.
      if (data != null)
      {
        if (data instanceof HashSet)
        {
          Set<IDTreno> treniSelezionati = (Set<IDTreno>)data;
          try
          {
            refreshSelezione(treniSelezionati);
          }
          catch( Exception ex)
          {
            ex.printStackTrace();
          }
        }
      }
      tableModel.setPossoGenerareEventiDiSelezioneTreni(true);
    }
  }
  
  /**
   * Selects the rows of the given trains, adding them to any current selection. In the train view
   * each train selects its own row. In the family view each family member selects its family's
   * row, and single trains are skipped. null clears the selection.
   */
  private void refreshSelezione(Set<IDTreno> treniSelezionati)
  {
    isRefreshingSelezione = true;
    if( treniSelezionati == null )
    {
      jTable.clearSelection();
    }
    else
    {
      for (IDTreno idTreno : treniSelezionati)
      {
        if (tableModel.visualizzaTreni)
        {
          try
          {
            // convertRowIndexToView throws IndexOutOfBoundsException for an index outside the
            // model, for example when getIndiceTreno gives -1 for a train not loaded. It returns
            // -1 for a row hidden by the sorter, which is skipped.
            int indice = jTable.getRowSorter().convertRowIndexToView(tableModel.getIndiceTreno(idTreno));
            if (indice >= 0)
            {
              jTable.addRowSelectionInterval(indice, indice);
            }
          }
          catch (IndexOutOfBoundsException ex)
          {
            //treno non presente tra le righe visualizzate
          }
        }
        else //visualizzazione per famiglie attiva
        {
          if (!tableModel.visualizzaTreni && !idTreno.isTrenoSingolo())
          {
            try
            {
              int indice;
              RowSorter rs = jTable.getRowSorter();
              if (rs == null)
              {
                indice = tableModel.getIndiceFamiglia(idTreno.getIDFamiglia());
              }
              else
              {
                indice = rs.convertRowIndexToView(tableModel.getIndiceFamiglia(idTreno.getIDFamiglia()));
              }
              if (indice >= 0)
              {
                jTable.addRowSelectionInterval(indice, indice);
              }
            }
            catch (IndexOutOfBoundsException ex)
            {
              //famiglia non presente tra le righe visualizzate
            }
          }
        }
      }
    }
    // The flag is cleared before the single label update, so the label reflects the finished
    // selection.
    isRefreshingSelezione = false;
    aggiornaNRigheVisualizzate();
  }

  /*
   * RT Calculation status
   */
  @Override
  public void refreshRTCState()
  {
    tableModel.fireTableDataChanged();
  }
  
  
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.ButtonGroup buttonGroup1;
  private javax.swing.JButton jButtonAttiva;
  private javax.swing.JButton jButtonCalculateRTCMicro;
  private javax.swing.JButton jButtonCopiaDaCorridoio;
  private javax.swing.JButton jButtonCreatePublishedTimetable;
  private javax.swing.JButton jButtonDeletePublishedTimetable;
  private javax.swing.JButton jButtonDuplica;
  private javax.swing.JButton jButtonElimina;
  private javax.swing.JButton jButtonModifica;
  private javax.swing.JButton jButtonNuovo;
  private javax.swing.JButton jButtonPushList;
  private javax.swing.JButton jButtonSalva;
  private javax.swing.JButton jButtonUnisci;
  private javax.swing.JButton jButtonVersioni;
  private javax.swing.JCheckBox jCheckBoxFiltraDataPerPartenza;
  private javax.swing.JComboBox jComboBoxCollection;
  private javax.swing.JComboBox<String> jComboBoxFiltraPerCategoria;
  private javax.swing.JComboBox<String> jComboBoxFiltraPerGestore;
  private javax.swing.JComboBox<String> jComboBoxModalitaOrdinamento;
  private javax.swing.JComboBox<String> jComboBoxStazioni;
  private javax.swing.JComboBox<IDatiTipoCodice> jComboBoxTipiCodice;
  private javax.swing.JComboBox<String> jComboCorridoi;
  private javax.swing.JLabel jLabelData;
  private javax.swing.JLabel jLabelFiltraPerCategoria;
  private javax.swing.JLabel jLabelFiltraPerCollection;
  private javax.swing.JLabel jLabelFiltraPerCorridoio;
  private javax.swing.JLabel jLabelFiltraPerGestore;
  private javax.swing.JLabel jLabelFiltraPerStazione;
  private javax.swing.JLabel jLabelModalitaOrdinamento;
  private javax.swing.JLabel jLabelNTreni;
  private javax.swing.JLabel jLabelTipoCodice;
  private javax.swing.JPanel jPanel1;
  private javax.swing.JPanel jPanel2;
  private javax.swing.JPanel jPanel3;
  private javax.swing.JPanel jPanel4;
  private javax.swing.JPanel jPanel6;
  private javax.swing.JPanel jPanel7;
  private javax.swing.JRadioButton jRadioButtonListaFamiglie;
  private javax.swing.JRadioButton jRadioButtonListaTreni;
  private javax.swing.JScrollPane jScrollPane1;
  /**
   * Declared as JTable but created as RXTable in initComponents.
   */
  private javax.swing.JTable jTable;
  private com.cymelia.fondamentali.PlaceHolderTextField placeHolderTextFieldCerca;
  private com.cymelia.fondamentali.PlaceHolderTextField placeHolderTextFieldData;
  // End of variables declaration//GEN-END:variables  
  
}
