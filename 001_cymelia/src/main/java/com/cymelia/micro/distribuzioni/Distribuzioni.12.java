package com.cymelia.micro.distribuzioni;
import com.cymelia.base.TrainBundlesListListener;
import com.cymelia.base.TrainsListListener;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.UtilitaArrotondamento;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.AutoClosingOptionPane;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.micro.ExportUtils2;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.apache.commons.io.FileUtils;

public class Distribuzioni extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable, TrainsListListener, TrainBundlesListListener  {
   
   private InterfacciaOrario interfacciaOrario;
   private ResourceBundle testi;

   private TipoCodiceComboBoxModel tipoCodiceModel;

   private DistributionsManagerTableModel managerTM;
   private AssignDistributionsTableModel assignmentTMInitialDelay;
   private Map<Integer, AssignDistributionsTableModel> assignmentTMMapDwellTime;
   private AssignDistributionsTableModel assignmentTMDepartureInaccuracy;
   private AssignDistributionsTableModel assignmentTMConnectionDelay;
   private AssignValuesTableModel assignmentTMDriverPerformances;

   private JTable jTableAssignDistributionsDepartureInaccuracy;
   private JTable jTableAssignDistributionsOffPeakDwellTime;
   private JTable jTableAssignDistributionsOnPeakDwellTime;

   private TrainBundlesDefinitionPanel trainBundlesDefinitionPanel;
    
   private Date dateFrom = null;
   private Date dateTo = null;
   private Integer headCut = null;
   private Integer tailCut = null;
   private List<Boolean> weekdays = null;
   private Integer delayThrTop = null;
   private Integer delayThrBottom = null;
   private Boolean cutStopsMinTime = null;

   private Set<Distribution> cuttingDistributions = new HashSet<>();

   private int completeOperation;

   /**
    * Column descriptors are set before the planned-operations map so each table rebuilds against
    * the current station groups.
    */
   private void aggiornaDatiLoadFactor() {
      aggiornaListaGruppiStazioni();

      // Key 0 holds the on-peak dwell time table and key 1 the off-peak one; this matches
      // getUtilizziDwellTime(true) and getUtilizziDwellTime(false).
      assignmentTMMapDwellTime.get(0).updateDescrittoriColonne(getDescrittoriColonneSelezionate(), jTableAssignDistributionsOnPeakDwellTime);
      assignmentTMMapDwellTime.get(0).updatePlannedOperationsMap(getUtilizziDwellTime(true));

      assignmentTMMapDwellTime.get(1).updateDescrittoriColonne(getDescrittoriColonneSelezionate(), jTableAssignDistributionsOffPeakDwellTime);
      assignmentTMMapDwellTime.get(1).updatePlannedOperationsMap(getUtilizziDwellTime(false));

      assignmentTMDepartureInaccuracy.updateDescrittoriColonne(getDescrittoriColonneSelezionate(), jTableAssignDistributionsDepartureInaccuracy);
      assignmentTMDepartureInaccuracy.updatePlannedOperationsMap(getUtilizziDepartureInaccuracy());
   }

   @Override
   public void dataRefreshed(DataRefreshedList dataRefreshedList) {
      if (dataRefreshedList.treniInModificaRemota || dataRefreshedList.famiglieInModificaRemota || dataRefreshedList.infrastrutturaModificata ||
            ((dataRefreshedList.treniModificati != null) && (!dataRefreshedList.treniModificati.isEmpty())) ||
            ((dataRefreshedList.famiglieModificate != null) && (!dataRefreshedList.famiglieModificate.isEmpty()))) {

         if ((dataRefreshedList.treniModificati != null) && (!dataRefreshedList.treniModificati.isEmpty())) {
            // Trains that no longer exist in the timetable are dropped from the bundle panel
            // first, so the planned-operation maps rebuilt below never see a deleted train.
            for(IDTreno idt : dataRefreshedList.treniModificati) {//questo loop deve andare prima dei successivi
               if(interfacciaOrario.getTrenoEsistente(idt.getIDTreno()) == null){
                  trainBundlesDefinitionPanel.eliminaTreno(idt);
               }
            }
         }
            
         // Every assignment table is rebuilt when trains, bundles or infrastructure change,
         // whether the change came from local edits or remote ones.
         assignmentTMInitialDelay.updatePlannedOperationsMap(getUtilizziInitialDelay());
         assignmentTMMapDwellTime.get(0).updatePlannedOperationsMap(getUtilizziDwellTime(true));
         assignmentTMMapDwellTime.get(1).updatePlannedOperationsMap(getUtilizziDwellTime(false));
         assignmentTMDepartureInaccuracy.updatePlannedOperationsMap(getUtilizziDepartureInaccuracy());
         assignmentTMConnectionDelay.updatePlannedOperationsMap(getUtilizziConnectionDelay());
      }

      // Shared data changes only touch the station load factor columns, so just the dwell time and
      // departure inaccuracy tables are reloaded.
      if (dataRefreshedList.datiComuniModificati) {
         aggiornaDatiLoadFactor();
      }

      if (!(dataRefreshedList.infrastrutturaModificata) && (dataRefreshedList.rotabiliModificati != null) && (!dataRefreshedList.rotabiliModificati.isEmpty())) {

      }
   }

   @Override
   public void aggiornaBottoneSalva() {
   }

   void refreshAssignTMs() {
      assignmentTMInitialDelay.fireTableDataChanged();
      for(Integer i : assignmentTMMapDwellTime.keySet()) {
         assignmentTMMapDwellTime.get(i).fireTableDataChanged();
      }
      assignmentTMDepartureInaccuracy.fireTableDataChanged();
      assignmentTMConnectionDelay.fireTableDataChanged();
      assignmentTMDriverPerformances.fireTableDataChanged();
   }

   /**
    * Builds, for every assignment type and every distribution in the manager, the list of its
    * assignments, skipping duplicates already added by the other peak band.
    */
   private Map<DistributionAssignmentType, Map<Distribution, List<Assignment>>> getAssignmentsMap() {

      Map<DistributionAssignmentType, Map<Distribution, List<Assignment>>> aMap = new LinkedHashMap<>();

      // LinkedHashMap keeps the enum order of assignment types for whoever walks the result.
      for(DistributionAssignmentType dat : DistributionAssignmentType.values()) {
         aMap.put(dat, new HashMap<>());
         for(Distribution d : managerTM.getDistributions()) {
            aMap.get(dat).put(d, new LinkedList<>());
            switch(dat) {
               case INITIAL_DELAY:
                  List<Assignment> aList = assignmentTMInitialDelay.getDistributionAssignments(d, ColumnDescriptor.getDescrittoreOnPeakAsList(testi), true);
                  for(Assignment a : aList) {
                     if(!aMap.get(dat).get(d).contains(a)) {
                        aMap.get(dat).get(d).add(a);
                     }
                  }
                  List<Assignment> aList2 = assignmentTMInitialDelay.getDistributionAssignments(d, ColumnDescriptor.getDescrittoreOffPeakAsList(testi), false);
                  for(Assignment a2 : aList2) {
                     if(!aMap.get(dat).get(d).contains(a2)) {
                        aMap.get(dat).get(d).add(a2);
                     }
                  }
                  break;
               case DWELL_TIME:
                  aList = assignmentTMMapDwellTime.get(0).getDistributionAssignments(d, ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario), true);
                  for(Assignment a : aList) {
                     if(!aMap.get(dat).get(d).contains(a)) {
                        aMap.get(dat).get(d).add(a);
                     }
                  }
                  aList2 = assignmentTMMapDwellTime.get(1).getDistributionAssignments(d, ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario), false);
                  for(Assignment a2 : aList2) {
                     if(!aMap.get(dat).get(d).contains(a2)) {
                        aMap.get(dat).get(d).add(a2);
                     }
                  }
                  break;
               case DEPARTURE_INACCURACY:
                  // Departure inaccuracy has no peak split, so the peak flag passed is null.
                  aList = assignmentTMDepartureInaccuracy.getDistributionAssignments(d, ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario), null);
                  for(Assignment a : aList) {
                     if(!aMap.get(dat).get(d).contains(a)) {
                        aMap.get(dat).get(d).add(a);
                     }
                  }
                  break;
               case CONNECTION_DELAY:
                  aList = assignmentTMConnectionDelay.getDistributionAssignments(d, ColumnDescriptor.getDescrittoreOnPeakAsList(testi), true);
                  for(Assignment a : aList) {
                     if(!aMap.get(dat).get(d).contains(a)) {
                        aMap.get(dat).get(d).add(a);
                     }
                  }
                  aList2 = assignmentTMConnectionDelay.getDistributionAssignments(d, ColumnDescriptor.getDescrittoreOffPeakAsList(testi), false);
                  for(Assignment a2 : aList2) {
                     if(!aMap.get(dat).get(d).contains(a2)) {
                        aMap.get(dat).get(d).add(a2);
                     }
                  }
                  break;
               default:
                  break;
            }
         }

      }

      /*Distribuzioni automatiche, ottenute dai dati reali, per i ritardi iniziali INITIAL_DELAY
         e per i tempi di fermata DWELL_TIME.
      */

      //Ritardi iniziali
      Distribution ad = Distribution.getAutoDistribution();
      List<Assignment> autoAssignments = new LinkedList<>();
      autoAssignments.addAll(assignmentTMInitialDelay.getDistributionAssignments(ad, ColumnDescriptor.getDescrittoreOnPeakAsList(testi), true));
      autoAssignments.addAll(assignmentTMInitialDelay.getDistributionAssignments(ad, ColumnDescriptor.getDescrittoreOffPeakAsList(testi), false));
      // The initial delay assignments are grouped twice, once as DWELL_TIME and once as
      // INITIAL_DELAY, and the two groupings are merged by distribution.
      Map<Distribution, List<Assignment>> autoMap = getAutomaticAssignments(autoAssignments, DistributionAssignmentType.DWELL_TIME);
      for(Map.Entry<Distribution, List<Assignment>> entry : getAutomaticAssignments(autoAssignments, DistributionAssignmentType.INITIAL_DELAY).entrySet()) {
         if(!autoMap.containsKey(entry.getKey())) {
            autoMap.put(entry.getKey(), entry.getValue());
         } else {
            autoMap.get(entry.getKey()).addAll(entry.getValue());
         }
      }
      // Each distribution in the merged map is written into the INITIAL_DELAY entry as a copied
      // list, so later merges into autoMap do not change it.
      for(Distribution d : autoMap.keySet()) {
         aMap.get(DistributionAssignmentType.INITIAL_DELAY).put(d, new LinkedList<>(autoMap.get(d)));
      }

      //Tempi di fermata
      autoAssignments.clear();
      autoAssignments.addAll(assignmentTMMapDwellTime.get(0).getDistributionAssignments(ad, ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario), true));
      autoAssignments.addAll(assignmentTMMapDwellTime.get(1).getDistributionAssignments(ad, ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario), false));
      // The dwell time assignments are grouped with the INITIAL_DELAY histogram lookup, not the
      // DWELL_TIME one.
      for(Map.Entry<Distribution, List<Assignment>> entry : getAutomaticAssignments(autoAssignments, DistributionAssignmentType.INITIAL_DELAY).entrySet()) {
         if(!autoMap.containsKey(entry.getKey())) {
            autoMap.put(entry.getKey(), entry.getValue());
         } else {
            autoMap.get(entry.getKey()).addAll(entry.getValue());
         }
      }
      for(Distribution d : autoMap.keySet()) {
         aMap.get(DistributionAssignmentType.DWELL_TIME).put(d, new LinkedList<>(autoMap.get(d)));
      }

      return aMap;

   }

   private Map<DatiTrainBundle,Map<ColumnDescriptor,Double>> getDriverPerformances(){
      return assignmentTMDriverPerformances.getAssignedValues();
   }

   /**
    * Groups assignments by a distribution built from the real-data histogram for each one.
    * Assignments with no histogram are left out.
    */
   private Map<Distribution, List<Assignment>> getAutomaticAssignments(List<Assignment> autoAssignments,
         DistributionAssignmentType delayType) {
      Map<Distribution, List<Assignment>> autoAssignmentsMap = new HashMap<>();
      for(Assignment a : autoAssignments) {
         RealDistributionHistogram histogram = null;
         switch(delayType) {
            case INITIAL_DELAY:
               histogram = getDistribuzioneInitialDelayAuto(a);
               break;
            case DWELL_TIME:
               histogram = getDistribuzioneDwellTimeAuto(a);
               break;
            case CONNECTION_DELAY:
               histogram = getDistribuzioneConnectionDelayAuto(a);
               break;
            default:
               break;
         }
         if(histogram == null) {
            //nessun istogramma disponibile: l'assegnamento viene saltato
            continue;
         }
         DatiTrainBundle dgt = getBundleById(a.trainBundleId);
         // If no bundle has this id, the bare id is used as the group name.
         String trainGroupName = a.trainBundleId.toString();
         if(dgt != null) {
            trainGroupName = dgt.folder + " " + dgt.nome;
         }
         String dName = "";
         switch(delayType) {
            case INITIAL_DELAY:
               // The name shows the bundle, the kind of delay and the peak band, e.g. "Real Folder
               // Name <init> p".
               dName = "Real " + trainGroupName + " <init> " +  (a.peak ? "p" : "op");
               break;
            case DWELL_TIME:
               //Ex: "Real <bundle> <stazione> op" oppure "Real <bundle> <stazione> p"
               dName = "Real " + trainGroupName + " " + getStationLoadFactorNameById(a.columnDescriptor.getValue()) + " " + (a.peak ? "p" : "op");
               break;
            case CONNECTION_DELAY:
               dName = "Real " + trainGroupName + " <conn> " + (a.peak ? "p" : "op");
               break;
            default:
               break;
         }
         Distribution d;
         // An empty histogram maps to the shared empty distribution, so all such assignments end
         // up under one key.
         if(histogram.getHistogram().isEmpty()) {
            d = Distribution.getEmptyDistribution();
         } else {
            d = new Distribution(dName, histogram.getHistogram(), histogram.getNumberOfMeasurements());
         }

         // Grouping relies on Distribution equality and hashing; equal distributions share one
         // assignment list.
         if(!autoAssignmentsMap.containsKey(d)) {
            autoAssignmentsMap.put(d, new LinkedList<>());
         }
         autoAssignmentsMap.get(d).add(a);
      }
      return autoAssignmentsMap;
   }

   private String getStationLoadFactorNameById(int id) {
      for(ColumnDescriptor cd : ColumnDescriptor.getListDescrittoriStationLoadFactor(interfacciaOrario)) {
         if(cd.getValue().equals(id)) {
            return cd.getDescription(tipoCodiceModel.getSelectedItem());
         }
      }
      // Falls back to the numeric id when no station load factor column has that value.
      return Integer.toString(id);
   }

   private DatiTrainBundle getBundleById(int bundleId) {
      for(DatiTrainBundle dgt : getDatiTrainBundles()) {
         if(dgt.getBundleId() == bundleId) {
            return dgt;
         }
      }
      return null;
   }

   /**
    * Stores the filters for the real-data distributions and then runs the pending operation at
    * once.
    */
   void setRealDistributionParameters(Date dateFrom, Date dateTo, Integer headCut, Integer tailCut, List<Boolean> weekdays,
         Integer delayThrTop, Integer delayThrBottom, Boolean cutStopsMinTime) {
      this.dateFrom = dateFrom;
      this.dateTo = dateTo;
      this.headCut = headCut;
      this.tailCut = tailCut;
      this.weekdays = weekdays;
      this.delayThrTop = delayThrTop;
      this.delayThrBottom = delayThrBottom;
      this.cutStopsMinTime = cutStopsMinTime;
      completeOperation();
   }

   /**
    * Trims every distribution marked for cutting to the range from startCut to endCut. Does
    * nothing when none is marked.
    */
   void applyCut(int startCut, int endCut) {
      if(cuttingDistributions.isEmpty()) {
         return;
      }
      List<Distribution> updatedDistributions = new ArrayList<>();
      for(Distribution cuttingDistribution : cuttingDistributions) {
         if(cuttingDistribution.type == DistributionType.CUSTOM) {
            //Scala la distribuzione se è custom
            Map<Integer, Integer> cutHistogram = new HashMap<>();
            int tot = 0;
            for(Integer key : cuttingDistribution.histogram.keySet()) {
               // A bin is kept only if it lies wholly inside the range: bin k covers k to k+1, so
               // with endCut 10 the last kept bin is 9.
               if(key >= startCut && key + 1 <= endCut) {
                  tot+=cuttingDistribution.histogram.get(key);
               }
            }
            for(Integer key : cuttingDistribution.histogram.keySet()) {
               if(key >= startCut && key + 1 <= endCut) {
                  // Kept bins are rescaled so they add up to the definition again; e.g. bins 2 and
                  // 6 with definition 100 become 25 and 75. If no bin is kept, tot is 0 and the
                  // integer division throws.
                  cutHistogram.put(key,
                        (int) (cuttingDistribution.histogram.get(key) * cuttingDistribution.getDefinition() / tot));
               }
            }
            // Rounding to 7 is applied after the integer truncation above.
            cuttingDistribution.histogram = UtilitaArrotondamento.arrotonda(cutHistogram,7);
            updatedDistributions.add(cuttingDistribution);
         } else {
            //Modifica i limiti del taglio e ricalcola l'istogramma per le distribuzioni non custom
            cuttingDistribution.startCut = startCut;
            cuttingDistribution.endCut = endCut;
            cuttingDistribution.calculateHistogram(1);
            updatedDistributions.add(cuttingDistribution);
         }
      }
      // The manager gets the changed distributions and then the histogram view is refreshed, so
      // the view shows the new shapes.
      managerTM.addDistributions(updatedDistributions, true);
      updateManagerHistogram();
   }

   private File cartellaTimetable = null;
   private File cartellaSimulation = null;

   private File cartellaTimetableTemp = null;
   private File cartellaSimulationTemp = null;

   /**
    * Copies the temporary export into the real timetable and simulation folders, leaving out the
    * given files, then deletes the parent of the temp folders. Returns false only if copying
    * fails.
    */
   private boolean finalizeTemporaryData(Set<File> filesNotToExport) {
      try {
         if(cartellaTimetable != null) {
            // The old timetable and distributions are deleted before copying, so a failed copy
            // leaves the folder partly empty.
            ExportUtils2.deleteTimetable(cartellaTimetable);
            ExportUtils2.deleteDistributions(cartellaTimetable);
            if(cartellaTimetableTemp != null && cartellaTimetableTemp.exists()) {
               for(File f : cartellaTimetableTemp.listFiles()) {
                  // A null exclusion set copies every file.
                  if(filesNotToExport == null || !filesNotToExport.contains(f)) {
                     FileUtils.copyToDirectory(f, cartellaTimetable);
                  }
               }
            }
         }
         if(cartellaSimulation != null && cartellaSimulationTemp != null && cartellaSimulationTemp.exists()) {
            for(File f : cartellaSimulationTemp.listFiles()) {
               if(filesNotToExport == null || !filesNotToExport.contains(f)) {
                  FileUtils.copyToDirectory(f, cartellaSimulation);
               }
            }
         }
      }  catch(Exception e) {
         return false;
      }
      // The temp folders are taken to share one parent. That whole parent is deleted and any error
      // there is ignored.
      File tempParent = null;
      if(cartellaTimetableTemp != null) {
         tempParent = cartellaTimetableTemp.getParentFile();
      } else if(cartellaSimulationTemp != null) {
         tempParent = cartellaSimulationTemp.getParentFile();
      }
      if(tempParent != null) {
         try {
            FileUtils.deleteDirectory(tempParent);
         } catch(Exception e2) {
         }
      }
      return true;
   }

   private List<TrenissimoExportMessage> errorMessages;

   /**
    * When asked, each train with an export error is left out by matching its "<number>.train" file
    * in the temp timetable folder.
    */
   void completeExport(boolean removeTrainsWithErrors) {
      Set<File> filesNotToExport = new HashSet<>();
      if(removeTrainsWithErrors) {
         for(TrenissimoExportMessage tem : errorMessages) {
            if(tem.getIDTreno() != null) {
               // Only messages tied to a train can name a file; other errors do not stop any file
               // from being exported.
               String fileName = interfacciaOrario.getTreni().getNumeroTreno(tem.getIDTreno()) + ".train";
               File f = new File(cartellaTimetableTemp.getAbsolutePath() + File.separator + fileName);
               if(f.exists()) {
                  filesNotToExport.add(f);
               }
            }
         }
      }
      if(!finalizeTemporaryData(filesNotToExport)) {
         TrenoOptionPane.showMessageDialog(Distribuzioni.this, "Error copying temp data...",
               JOptionPane.WARNING_MESSAGE);
      } else {
         AutoClosingOptionPane acop = new AutoClosingOptionPane(this, testi.getString("TrenissimoExport.successo"), testi.getString("TrenissimoExport.done"));
         acop.show();
      }
   }

}
