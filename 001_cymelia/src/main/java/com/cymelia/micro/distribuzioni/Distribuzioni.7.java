package com.cymelia.micro.distribuzioni;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.cymelia.base.TrainBundlesListListener;
import com.cymelia.base.TrainsListListener;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.TreeParserLog2;
import com.cymelia.fondamentali.comboBoxModels.AreaSimulazioneComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.micro.AntProjectChooser;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiPercorsoLocalita;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class Distribuzioni extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainsListListener,
      TrainBundlesListListener
{

   private TrenoBase trenoBase;
   private InterfacciaOrario interfacciaOrario;
   private ResourceBundle testi;

   private TipoCodiceComboBoxModel tipoCodiceModel;
   private AreaSimulazioneComboBoxModel areaSimulazioneModel;

   private DistributionsManagerTableModel managerTM;

   private double adhesion = 100;
   private int defaultTurnbackTime = 60;
   private File lastSelectedFolder = null;
   private TreeParserLog2 log;
   private List<TrenissimoExportMessage> errorMessages;
   private List<TrenissimoExportMessage> exportMessages;
   private File cartellaTimetable = null;
   private File cartellaSimulation = null;

   // cartelle temporanee
   private File cartellaTimetableTemp = null;
   private File cartellaSimulationTemp = null;

   private DatePicker datePickerData;
   private JCheckBox jCheckBoxEnableSeeding;
   private JCheckBox jCheckBoxExportRollingStock;
   private JCheckBox jCheckBoxExportSimulation;
   private JCheckBox jCheckBoxExportTimetable;
   private JCheckBox jCheckBoxRequirePlatforms;
   private JCheckBox jCheckBoxUseTimeFixes;
   private JRadioButton jRadioButtonDeterministic;
   private JRadioButton jRadioButtonStochastic;
   private JRadioButton jRadioButtonWTTDelays;
   private JTextField jTextDurata;
   private JTextField jTextFieldAdhesion;
   private JTextField jTextFieldDefaultTurnbackTime;
   private JTextField jTextOraInizio;
   private PlaceHolderTextField placeHolderCartellaRollingStock;
   private PlaceHolderTextField placeHolderCartellaSimulation;
   private PlaceHolderTextField placeHolderCartellaTimetable;
   private PlaceHolderTextField placeHolderFileFixes;
   private DeterministicSetupPanel deterministicSetupPanel;
   private TrainBundlesDefinitionPanel trainBundlesDefinitionPanel;

   private void jButtonExportToTrenissimoActionPerformed(ActionEvent evt)
   {

      // Controlla la lista di tutte le cartelle e verifica che siano valide

      cartellaTimetable = null;
      cartellaSimulation = null;

      // The folder fields are read only for the data types that are checked. An unchecked type
      // keeps a null folder, which is cleared at the start of each run so a previous run's value
      // cannot leak through.
      if (jCheckBoxExportTimetable.isSelected())
      {
         cartellaTimetable = new File(placeHolderCartellaTimetable.getText());
         if (!cartellaTimetable.exists() || !cartellaTimetable.isDirectory())
         {
            TrenoOptionPane.showMessageDialog(this,
                  testi.getString("Distribuzioni.cartellaExportTimetableNonValida"),
                  testi.getString("Distribuzioni.Errore"), JOptionPane.WARNING_MESSAGE);
            return;
         }
         else if (!creaCartellaTimetableTemp())
         {
            TrenoOptionPane.showMessageDialog(this,
                  testi.getString("Distribuzioni.creazioneCartellaTimetableTemporaneaFallita"),
                  testi.getString("Distribuzioni.Errore"), JOptionPane.WARNING_MESSAGE);
            return;
         }
      }

      if (jCheckBoxExportSimulation.isSelected())
      {
         cartellaSimulation = new File(placeHolderCartellaSimulation.getText());
         if (!cartellaSimulation.exists() || !cartellaSimulation.isDirectory())
         {
            TrenoOptionPane.showMessageDialog(this,
                  testi.getString("Distribuzioni.cartellaExportSimNonValida"),
                  testi.getString("Distribuzioni.Errore"), JOptionPane.WARNING_MESSAGE);
            return;
         }
         else if (!creaCartellaSimulationTemp())
         {
            TrenoOptionPane.showMessageDialog(this,
                  testi.getString("Distribuzioni.creazioneCartellaSimTemporaneaFallita"),
                  testi.getString("Distribuzioni.Errore"), JOptionPane.WARNING_MESSAGE);
            return;
         }
      }

      List<TrenissimoTimeFixRow> timeFixesRows;
      List<TrenissimoTrainOffRow> trainsOffRows;
      Map<DatiPercorsoLocalita, String> mapSeedStazioni;
      Map<IDTreno, String> mapSeedPerformance;

      try
      {
         // Fixes are loaded before the remaining checks. A bad fixes file can therefore stop the
         // export even when the checks below would also fail.
         TrenissimoFixes tf = getTrenissimoFixes();

         if (tf == null)
         {
            timeFixesRows = null;
            trainsOffRows = null;
            mapSeedStazioni = null;
            mapSeedPerformance = null;
         }
         else
         {
            timeFixesRows = tf.getTimeFixes();
            trainsOffRows = tf.getOffTrains();

            // Seed maps are passed on only when seeding is enabled. Otherwise they stay null even
            // if the file contains seeds, while time fixes and off trains are still used.
            if (jCheckBoxEnableSeeding.isSelected())
            {
               mapSeedStazioni = tf.getMapSeedLocalitaTreni();
               mapSeedPerformance = tf.getMapSeedPerformanceTreni();
            }
            else
            {
               mapSeedStazioni = null;
               mapSeedPerformance = null;
            }
         }
      }
      catch (IllegalArgumentException iae)
      {
         // The dialog explaining the failure was already shown inside getTrenissimoFixes, so this
         // path just stops.
         return;
      }

      if (!jCheckBoxExportTimetable.isSelected() && !jCheckBoxExportRollingStock.isSelected() && !jCheckBoxExportSimulation.isSelected())
      {
         TrenoOptionPane.showMessageDialog(this,
               testi.getString("Distribuzioni.nessunDatoDaEsportareSelezionato"),
               testi.getString("Distribuzioni.Errore"), JOptionPane.WARNING_MESSAGE);
         return;
      }

      if (trainBundlesDefinitionPanel.getNTrains() == 0)
      {
         TrenoOptionPane.showMessageDialog(this,
               testi.getString("Distribuzioni.nessunTrenoDaEsportare"),
               testi.getString("Distribuzioni.Errore"), JOptionPane.WARNING_MESSAGE);
         return;
      }

      // Every top-level bundle node needs a non-empty name. The first unnamed node stops the
      // export.
      for (Enumeration e1 = trainBundlesDefinitionPanel.getRoot().children(); e1.hasMoreElements();)
      {
         TrainBundlesTreeMutableTreeNode dmtn1 = (TrainBundlesTreeMutableTreeNode) e1.nextElement();

         if (dmtn1.getUserObject() == null || dmtn1.getUserObject().toString().isEmpty())
         {
            TrenoOptionPane.showMessageDialog(this,
                  testi.getString("Distribuzioni.erroreNomeClassifica"),
                  "",
                  JOptionPane.WARNING_MESSAGE);
            return;
         }
      }

      // Any previous log is closed and replaced, so each export starts with an empty log and empty
      // message lists. This happens only after the tree and count checks pass, so an early return
      // keeps the previous run's log.
      if (log != null)
      {
         log.close();
      }

      log = new TreeParserLog2("Simulation setup messages");
      errorMessages = new ArrayList<>();
      exportMessages = new ArrayList<>();

      if (areaSimulazioneModel.getSelectedItem() == null)
      {
         TrenoOptionPane.showMessageDialog(this,
               testi.getString("Distribuzioni.selezionareAreaSimulazione"),
               "",
               JOptionPane.WARNING_MESSAGE);
         return;
      }

      int oraInizio;
      int durata;

      try
      {
         // Start time and duration must be whole numbers. A decimal or an empty field shows the
         // numeric-parameters warning.
         oraInizio = Integer.parseInt(jTextOraInizio.getText());
         durata = Integer.parseInt(jTextDurata.getText());
      }
      catch (NumberFormatException nfe)
      {
         TrenoOptionPane.showMessageDialog(this,
               testi.getString("CostruzioneDistribuzioni.erroreLetturaParametriNumerici"),
               testi.getString("CostruzioneDistribuzioni.erroreLetturaParametriNumericiTitolo"),
               JOptionPane.WARNING_MESSAGE);
         return;
      }


      // The thread receives the temporary folders, not the target folders validated above.
      TrenissimoExportThread tet = new TrenissimoExportThread(this, this.testi,
            this.cartellaTimetableTemp, this.cartellaSimulationTemp,
            timeFixesRows, trainsOffRows,
            mapSeedStazioni, mapSeedPerformance,
            interfacciaOrario, trenoBase, tipoCodiceModel.getSelectedItem(),
            new com.cymelia.micro.DBConnector(trenoBase.trenoMain.connection, trenoBase.datiScenario.idScenario),
            jRadioButtonStochastic.isSelected(),
            datePickerData.getDate(), oraInizio, durata,
            areaSimulazioneModel.getSelectedObject(),
            getMapTreniBundle(),
            deterministicSetupPanel.getDriverPerformancesMap(),
            adhesion, defaultTurnbackTime,
            jCheckBoxRequirePlatforms.isSelected(),
            jCheckBoxEnableSeeding.isSelected(),
            getStepUpDriverMap(),
            managerTM.getDistributions(),
            getAssignmentsMap(),
            getDriverPerformances(),
            getLognormalAccelerationVariance(),
            getLognormalBrakingVariance(),
            getLognormalCruisingVariance(),
            jRadioButtonWTTDelays.isSelected(),
            getLocalitaSet(), null);

      // The export work runs on the TrenissimoExportThread. Validation up to this point happens on
      // the calling thread.
      tet.execute();
   }

   /**
    * Returns null when time fixes are disabled, and the export then runs with no fixes, no off
    * trains and no seeds. Every failure path shows its own dialog before throwing
    * IllegalArgumentException, so callers must not show a second message.
    */
   private TrenissimoFixes getTrenissimoFixes()
   {
      TrenissimoFixes ttf = null;
      if (jCheckBoxUseTimeFixes.isSelected())
      {
         File fixesFile = new File(placeHolderFileFixes.getText());
         if (!fixesFile.exists())
         {
            TrenoOptionPane.showMessageDialog(this,
                  testi.getString("Distribuzioni.fileTimeFixesNonValido"),
                  testi.getString("Distribuzioni.Errore"), JOptionPane.WARNING_MESSAGE);
            // This is thrown rather than returning null, because null already means "fixes not
            // requested" and must stay distinct from "requested but unusable".
            throw new IllegalArgumentException();
         }

         try
         {
            ttf = new TrenissimoFixes(fixesFile, interfacciaOrario,
                  tipoCodiceModel.getSelectedItem(),
                  jCheckBoxEnableSeeding.isSelected(),
                  trainBundlesDefinitionPanel.getMapTreni().keySet());

            if (!ttf.getErrorsMap().isEmpty())
            {
               String listErrori = "";
               int i = 0;
               final int LIMIT = 30;
               for (Map.Entry<String, TrenissimoTimeFixErrorType> errorEntry : ttf.getErrorsMap().entrySet())
               {
                  switch (errorEntry.getValue())
                  {
                     case PARSE:
                        listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreParse"), errorEntry.getKey());
                        break;
                     case TIPO_FIX:
                        listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreTipoFix"), errorEntry.getKey());
                        break;
                     case NUMERO_TRENO:
                        listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreNumeroTreno"), errorEntry.getKey());
                        break;
                     case TRENO_FUORI_LISTA_EXPORT:
                        listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreTrenoNonInListaExport"), errorEntry.getKey());
                        break;
                     case TRENO_NON_ATTIVO:
                        listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreTrenoNonAttivo"), errorEntry.getKey());
                        break;
                     case NOME_STAZIONE:
                        listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreNomeStazione"), errorEntry.getKey());
                        break;
                     case PARSE_TIPO:
                        listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreParseTipo"), errorEntry.getKey());
                        break;
                     case VALORE_TIPO:
                        listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreValoreTipo"), errorEntry.getKey());
                        break;
                     case PARSE_ORARIO:
                        listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreParseOrario"), errorEntry.getKey());
                        break;
                     case STAZIONE_TRENO:
                        listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreStazioneTreno"), errorEntry.getKey());
                        break;
                     case ORARI_PERCORSO:
                        // ORARI_PERCORSO keys have two shapes. A leading "#" means the rest of the
                        // key is shown as-is under the no-candidate message. Otherwise the key
                        // must hold at least four comma-separated parts, and the fourth is itself
                        // a resource key looked up in testi.
                        if (errorEntry.getKey().startsWith("#"))
                        {
                           listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreNessunCandidato"), errorEntry.getKey().substring(1));
                        }
                        else
                        {
                           String[] splitStr = errorEntry.getKey().split(",");
                           listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreValoreOrario"), splitStr[0], splitStr[1], splitStr[2],
                                 testi.getString(splitStr[3]));
                        }
                        break;
                     case PARSE_SEED:
                        listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreParseSeed"), errorEntry.getKey());
                        break;
                     case STAZIONE_TRENO_RIPETUTA:
                        listErrori += MessageFormat.format(testi.getString("Distribuzioni.erroreStazioneTrenoRipetuta"), errorEntry.getKey());
                        break;
                  }

                  i++;

                  // The summary line replaces the remaining entries only when at least two are
                  // left over, so a message never says "and 1 more". With 35 errors, 30 are listed
                  // and the suffix reports 5; with exactly 31, all 31 are listed.
                  if (i == LIMIT && ttf.getErrorsMap().size() > LIMIT + 1)
                  {
                     listErrori += MessageFormat.format(testi.getString("Distribuzioni.eAltriN"), ttf.getErrorsMap().size() - LIMIT);
                     break;
                  }
               }

               // The error list is built in the map's iteration order, so the displayed order
               // follows whatever ordering getErrorsMap provides.
               int confirmResponse = TrenoOptionPane.showConfirmDialog(this,
                     MessageFormat.format(testi.getString("Distribuzioni.erroriFileTimeFixes"), listErrori),
                     testi.getString("Distribuzioni.warning"), 10);

               // Any response other than 11 aborts the export. The caller treats the
               // IllegalArgumentException as a silent cancel, because the user has already seen
               // the error list.
               if (confirmResponse != 11)
               {
                  throw new IllegalArgumentException();
               }
            }
         }
         catch (IOException ioe)
         {
            TrenoOptionPane.showMessageDialog(this,
                  testi.getString("Distribuzioni.erroreLetturaFileTimeFixes"),
                  testi.getString("Distribuzioni.Errore"), JOptionPane.WARNING_MESSAGE);
            throw new IllegalArgumentException();
         }
      }
      return ttf;
   }

   /**
    * Messages may arrive after the log was closed or hidden, so the window is recreated or shown
    * again as needed. Every message goes to exportMessages, and only error-category messages are
    * also added to errorMessages.
    */
   void writeLog(TrenissimoExportMessage message)
   {
      if (log == null)
      {
         log = new TreeParserLog2("Simulation setup messages");
         log.setVisible(true);
         errorMessages = new ArrayList<>();
      }
      else if (!log.isVisible())
      {
         log.setVisible(true);
      }

      log.addEvent(message.getCategory().toString(), message.getMessage());

      if (message.getCategory().isErrorMessage())
      {
         errorMessages.add(message);
      }

      exportMessages.add(message);
   }

   private Map<StationTrainsetPair, StepUpValue> getStepUpDriverMap()
   {
      return deterministicSetupPanel.getStepUpDriverValuesMap();
   }

   /**
    * Adhesion accepts zero or any positive number. A negative value or text that does not parse
    * restores the last accepted value in the field, so the field and the adhesion field never
    * disagree after focus leaves.
    */
   private void jTextFieldAdhesionFocusLost(FocusEvent evt)
   {
      try
      {
         double tempAdhesion = Double.parseDouble(jTextFieldAdhesion.getText());

         if (tempAdhesion < 0)
         {
            jTextFieldAdhesion.setText(Objects.toString(adhesion, ""));
         }
         else
         {
            adhesion = Double.parseDouble(jTextFieldAdhesion.getText());
         }
      }
      catch (Exception e)
      {
         jTextFieldAdhesion.setText(Objects.toString(adhesion, ""));
      }
   }

   /**
    * The last folder picked in this window takes priority, and its parent is used. Otherwise the
    * parent of the first filled-in field that names an existing directory is used, checked in the
    * order timetable, rolling stock, then simulation. Returns null when none apply.
    */
   private File getCartellaDefault()
   {
      if (lastSelectedFolder != null)
      {
         // The parent is returned so the chooser opens beside the last project rather than inside
         // it.
         return lastSelectedFolder.getParentFile();
      }
      else
      {
         // cartella di default: cartella  genitore della prima
         // cartella inserita valida (i controlli vanno dal primo
         // all'ultimo)

         if (!placeHolderCartellaTimetable.getText().isEmpty())
         {
            File folder = new File(placeHolderCartellaTimetable.getText());

            if (folder.isDirectory())
            {
               return folder.getParentFile();
            }
         }

         if (!placeHolderCartellaRollingStock.getText().isEmpty())
         {
            File folder = new File(placeHolderCartellaRollingStock.getText());

            if (folder.isDirectory())
            {
               return folder.getParentFile();
            }
         }

         if (!placeHolderCartellaSimulation.getText().isEmpty())
         {
            File folder = new File(placeHolderCartellaSimulation.getText());

            if (folder.isDirectory())
            {
               return folder.getParentFile();
            }
         }
      }

      return null;
   }

   /**
    * The chooser shows only directories and opens in the folder already typed in the field if that
    * exists, otherwise in the default folder. Choosing a folder also ticks its export checkbox.
    */
   private void scegliCartella(PlaceHolderTextField placeHolder, JCheckBox checkBox,
         String chiaveTesti, String chiaveValoriSalvati,
         String... tipiProgetto)
   {
      JFileChooser jfc = new AntProjectChooser(tipiProgetto);
      jfc.setAcceptAllFileFilterUsed(true);
      jfc.setDialogTitle(testi.getString(chiaveTesti));
      jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

      File folder = null;

      if (!placeHolder.getText().isEmpty())
      {
         folder = new File(placeHolder.getText());

         if (folder.exists() && folder.isDirectory())
         {
            jfc.setCurrentDirectory(folder);
         }
      }

      // This is reached only when the field is empty. If the typed path exists but is not a
      // directory, folder is non-null, so no default folder is used.
      if (folder == null)
      {
         folder = getCartellaDefault();

         if (folder != null)
         {
            jfc.setCurrentDirectory(folder);
         }
      }

      int response = jfc.showOpenDialog(this);

      if (response == JFileChooser.APPROVE_OPTION)
      {
         File d = jfc.getSelectedFile();

         // Only folder picks update lastSelectedFolder; file picks do not.
         lastSelectedFolder = d;

         placeHolder.setText(d.getPath());
         checkBox.setSelected(true);
      }
   }

   /**
    * The chooser opens in the parent of an existing file named in the field, otherwise in the
    * default folder. Picking a file ticks the related checkbox.
    */
   private void scegliFile(PlaceHolderTextField placeHolder, JCheckBox checkBox,
         String chiaveTesti, String chiaveValoriSalvati)
   {
      JFileChooser jfc = new JFileChooser();
      // This filter only narrows what the chooser lists. The file is read as time fixes regardless
      // of its extension.
      jfc.setFileFilter(new SimpleFilter(".csv"));
      jfc.setDialogTitle(testi.getString(chiaveTesti));
      jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);

      File folder = null;

      if (!placeHolder.getText().isEmpty())
      {
         File f = new File(placeHolder.getText());

         if (f.exists())
         {
            folder = f.getParentFile();

            if (folder != null)
            {
               jfc.setCurrentDirectory(folder);
            }
         }
      }

      if (folder == null)
      {
         folder = getCartellaDefault();

         if (folder != null)
         {
            jfc.setCurrentDirectory(folder);
         }
      }

      int response = jfc.showOpenDialog(this);

      if (response == JFileChooser.APPROVE_OPTION)
      {
         File d = jfc.getSelectedFile();

         placeHolder.setText(d.getPath());
         checkBox.setSelected(true);
      }
   }

   private void jButtonScegliCartellaTimetableActionPerformed(ActionEvent evt)
   {
      scegliCartella(placeHolderCartellaTimetable,
            jCheckBoxExportTimetable,
            "Distribuzioni.timetableFolder",
            "TimetableDirectory",
            "com-cyrilia-trilogy-timetable-project");
   }

   private void jButtonScegliCartellaRollingStockActionPerformed(ActionEvent evt)
   {
      scegliCartella(placeHolderCartellaRollingStock,
            jCheckBoxExportRollingStock,
            "Distribuzioni.rollingStockFolder",
            "RollingStockDirectory",
            "com-cyrilia-trilogy-rollingstock-project");
   }

   private void jButtonScegliCartellaSimulationActionPerformed(ActionEvent evt)
   {
      // The deterministic and stochastic modes accept different simulation project types. Both
      // also accept scripted simulation projects.
      if (jRadioButtonDeterministic.isSelected())
      {
         scegliCartella(placeHolderCartellaSimulation,
               jCheckBoxExportSimulation,
               "Distribuzioni.deterministicSimFolder",
               "DistributionsDirectory",
               "com-cyrilia-trilogy-simulation-project",
               "com-cyrilia-trilogy-scripted-simulation-project");
      }
      else
      {
         scegliCartella(placeHolderCartellaSimulation,
               jCheckBoxExportSimulation,
               "Distribuzioni.stochSimFolder",
               "DistributionsDirectory",
               "com-cyrilia-trilogy-stochastic-simulation-project",
               "com-cyrilia-trilogy-scripted-simulation-project");
      }
   }

   /**
    * The same rule applies as for adhesion, but only integers are accepted. For example, "45" is
    * stored, while "-5" or "4.5" reverts the field to the previous value, which starts at 60.
    */
   private void jTextFieldDefaultTurnbackTimeFocusLost(FocusEvent evt)
   {
      try
      {
         double tempDefaultTurnbackTime = Integer.parseInt(jTextFieldDefaultTurnbackTime.getText());

         if (tempDefaultTurnbackTime < 0)
         {
            jTextFieldDefaultTurnbackTime.setText(Objects.toString(defaultTurnbackTime, ""));
         }
         else
         {
            defaultTurnbackTime = Integer.parseInt(jTextFieldDefaultTurnbackTime.getText());
         }
      }
      catch (Exception e)
      {
         jTextFieldDefaultTurnbackTime.setText(Objects.toString(defaultTurnbackTime, ""));
      }
   }
}
