/*
 * Swing panel that searches the timetable for pairs of trains in conflict on the segment between a
 * station and the first train's next station: either they cross in opposite directions on an arc
 * whose type reports isFSB(), or the second train departs after the first but reaches the next
 * station before it. findClashes collects stations, per-day trains and split paths from ttChecker
 * on the calling thread, then starts a background worker that walks stations in name order and
 * every day. Each clash found is published, appended to messages and shown at once in treePanel.
 * When the run ends, the tree is rebuilt in sorted order. SingleTrackClashKey suppresses repeats
 * across stations and days. The minimum-distance spinner value is saved in onClose and restored in
 * initialize.
 */
package com.cymelia.timetableChecker;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.OraParser;
import com.cymelia.base.oraParser.StandardOraParser;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.worker.BetterSwingWorker;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class SingleTrackClashesCheckerPanel extends CheckerPanel
{
	/**
	 * Clashes from the current run, in publish order; cleared at the start of each findClashes and
	 * re-sorted in place by updateTypeName.
	 */
	private final List<SingleTrackClash> messages=new ArrayList<>();
	/**
	 * Most recent background run, kept so onClose can cancel it.
	 */
	private BetterSwingWorker<Integer> worker;

	/**
	 * Only builds the widgets; initialize must run before any check because testi, ttChecker, io
	 * and tb come from super.initialize.
	 */
	public SingleTrackClashesCheckerPanel(){
		initComponents();
	}

	@Override
	public void initialize(InterfacciaOrario io,TrenoBase tb,ResourceBundle testi,CheckData ttChecker){
		super.initialize(io,tb,testi,ttChecker);
		treePanel.initialize(testi.getString("TimetableChecker.resultsRootSingleTrack"),
			testi.getString("TimetableChecker.resultsRootDoubleTrack"),
			this,ttChecker);
		jLabelMinimumDistance.setText(testi.getString("TrackOccupationCheckerPanel.minimumDistance"));
		jButtonRunChecks.setText(testi.getString("CheckDataPanel.runChecks"));
		((TitledBorder) jPanelResults.getBorder()).setTitle(testi.getString("TimetableChecker.resultsTab"));
		// Reads the same map that onClose writes, so the spinner keeps its value between sessions.
		final Map<String,Object> valoriSalvati=tb.getValoriSalvati("TrackOccupationCheckerPanel");
		if(valoriSalvati.containsKey("minimumDistanceSpinner")){
			// A missing or non-Integer saved value throws here and is swallowed, leaving the
			// spinner at its model default of 0.
			try{
				jSpinnerMinimumDistance.setValue((Integer) valoriSalvati.get("minimumDistanceSpinner"));
			}
			catch(final Exception ignored){
			}
		}
		// Kept hidden until a run starts; setEnabledCalculateButtons(false) shows it.
		jProgressBar.setVisible(false);
	}

	@SuppressWarnings("unchecked")
	private void initComponents(){
		//<editor-fold defaultstate="collapsed" desc="Generated Code">
        jLabelMinimumDistance=new JLabel();
        jSpinnerMinimumDistance=new JSpinner();
        jButtonRunChecks=new JButton();
        jPanelResults=new JPanel();
        treePanel=new SingleTrackClashesTreePanel();
        jPanel1=new JPanel();
        jProgressBar=new JProgressBar();

        jLabelMinimumDistance.setText("min dst");

        // Initial value 0, minimum 0, no maximum, step 1, so the margin can never be negative.
        jSpinnerMinimumDistance.setModel(
			new SpinnerNumberModel(Integer.valueOf(0),Integer.valueOf(0),null,Integer.valueOf(1)));

        jButtonRunChecks.setText("run checks");
        jButtonRunChecks.addActionListener(
			new ActionListener(){
				public void actionPerformed(final ActionEvent evt){
					jButtonRunChecksActionPerformed(evt);
				}
			});

        jPanelResults.setBorder(BorderFactory.createTitledBorder("res"));

        final javax.swing.GroupLayout jPanelResultsLayout=new javax.swing.GroupLayout(jPanelResults);
        jPanelResults.setLayout(jPanelResultsLayout);
        jPanelResultsLayout.setHorizontalGroup(
			jPanelResultsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(treePanel,GroupLayout.PREFERRED_SIZE,565,Short.MAX_VALUE)
		);
        jPanelResultsLayout.setVerticalGroup(
			jPanelResultsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(treePanel,GroupLayout.Alignment.TRAILING,-1,282,Short.MAX_VALUE)
		);

        final javax.swing.GroupLayout jPanel1Layout=new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(
					jProgressBar,javax.swing.GroupLayout.Alignment.TRAILING,-1,-1,Short.MAX_VALUE)
		);
        jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING,
					jPanel1Layout.createSequentialGroup()
						.addGap(2,2,2)
						.addComponent(
							jProgressBar,GroupLayout.PREFERRED_SIZE,23,GroupLayout.PREFERRED_SIZE)
				)
		);

        // Button, progress bar, label and spinner form one row, and the results panel below takes
        // the remaining space.
        final javax.swing.GroupLayout layout=new javax.swing.GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(
									jPanelResults,-1,-1,Short.MAX_VALUE)
								.addGroup(layout.createSequentialGroup()
										.addComponent(jButtonRunChecks)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jPanel1,-1,-1,Short.MAX_VALUE)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jLabelMinimumDistance)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jSpinnerMinimumDistance,GroupLayout.PREFERRED_SIZE,60,
											GroupLayout.PREFERRED_SIZE)
								)
						)
						.addContainerGap()
				)
		);
        layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(
							layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING,false)
								.addComponent(jButtonRunChecks,-1,-1,Short.MAX_VALUE)
								.addComponent(jPanel1,-1,-1,GroupLayout.PREFERRED_SIZE)
								.addGroup(javax.swing.GroupLayout.Alignment.TRAILING,layout
										.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(jLabelMinimumDistance)
										.addComponent(jSpinnerMinimumDistance,GroupLayout.PREFERRED_SIZE,-1,
											GroupLayout.PREFERRED_SIZE))
						)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jPanelResults,-1,-1,Short.MAX_VALUE)
						.addContainerGap()
				)
		);
        //</editor-fold>
	}

	/**
	 * User-started runs report completion and the empty-station case through dialogs.
	 */
	private void jButtonRunChecksActionPerformed(final ActionEvent evt){
		findClashes((Integer) jSpinnerMinimumDistance.getValue(),true);
	}

	public void fireRunChecks(){
		jButtonRunChecksActionPerformed(null);
	}

	/**
	 * Deferred to the event thread because findClashes reads the spinner and resets Swing
	 * components; dialogs are off, so problems appear as tree entries.
	 */
	@Override
	void runChecks(final CheckData data){
		SwingUtilities.invokeLater(
			() -> findClashes((Integer) jSpinnerMinimumDistance.getValue(),false)
		);
	}

	void findClashes(final int minimumDistance,final boolean showDialogMessages){
		// Stops without any message when ttChecker rejects its current settings.
		if (!ttChecker.controlloValori()){
			return;
		}
		// Kept because inside the anonymous worker, this refers to the worker, while dialogs need
		// the panel as parent.
		final SingleTrackClashesCheckerPanel thisComponent=this;
		treePanel.reset();
		messages.clear();
		final Set<Integer> collLocalita=ttChecker.getStations();
		if (collLocalita.isEmpty()){
			if (showDialogMessages){
				TrenoOptionPane.showMessageDialog(this,
					testi.getString("TrackOccupationCheckerPanel.noStationFoundForList"),
					testi.getString("TrackOccupationCheckerPanel.genericErrorKey"),
					2);
			} else {
				treePanel.addEvent(
					testi.getString("TrackOccupationCheckerPanel.genericErrorKey"),
					testi.getString("TrackOccupationCheckerPanel.noStationFoundForList"));
			}
			return;
		}
		// Prepared before the worker starts: day to trains, day to train to split paths, and day
		// to station ID to train to paths at that station.
		final Map<Integer,Set<IDTreno>>  collTreniGiornata=ttChecker.getTreniGiornata();
		final Map<Integer,Map<TrainWrapper,List<TrainPathWrapper>>> splitTrainPathsPerGiornata=ttChecker.getSplitTrainPaths(collTreniGiornata);
		final Map<Integer,Map<Integer,Map<TrainWrapper,List<TrainPathWrapper>>>> percorsiTreniPerLocalitaPerGiornata=ttChecker.getMapPercorsiTreniPerLocalita(splitTrainPathsPerGiornata,collLocalita);

		// Set up the constants we will use in the threaded code:
		final IDatiTipoCodice tipoCodice=ttChecker.getTipoCodice();
		// Stations are visited in case-insensitive name order, and the progress stage size equals
		// this map's size.
		final TreeMap<String,IDatiLocalita> mapLocalita=new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		mapLocalita.putAll(io.getInfrastruttura().getMapNomiLocalita(tipoCodice));

		worker=new BetterSwingWorker<Integer>(){
			@Override
			protected void onDone(final Integer clashesCount){
				parseMessages();
				((TitledBorder) jPanelResults.getBorder())
					.setTitle(MessageFormat.format(testi.getString("TimetableChecker.conflictsFoundSummary"),clashesCount));
				setEnabledCalculateButtons(true);
				if (showDialogMessages){
					TrenoOptionPane.showMessageDialog(thisComponent,
						MessageFormat.format(testi.getString("TrackOccupationCheckerPanel.operationCompleted"),clashesCount),
						3);
				}
			}

			@Override
			protected Integer doInBackground() throws Exception{
				((TitledBorder) jPanelResults.getBorder()).setTitle(testi.getString("TimetableChecker.resultsTab"));
				// One progress step per station name, added after all days for that station are
				// checked.
				this.getProgressUpdater().beginStage("Clashes on single track",mapLocalita.size());
				int clashesCount=0;

				// Shared by every station and day, so a given train pair between the same two
				// stations is reported once per run, whichever end or day finds it first.
				final Set<SingleTrackClashKey> detectedClashes=new HashSet<>();
				for (final IDatiLocalita datiLocalita : mapLocalita.values()){
					for(int giornata:percorsiTreniPerLocalitaPerGiornata.keySet()){
						final Map<Integer,Map<TrainWrapper,List<TrainPathWrapper>>>  percorsiTreniPerLocalita=percorsiTreniPerLocalitaPerGiornata.get(giornata);

						// Skips stations outside the selected set and stations with no paths on
						// this day.
						if (collLocalita.contains(datiLocalita.getID()) && percorsiTreniPerLocalita.get(datiLocalita.getID())!=null){
							final Collection<List<TrainPathWrapper>> percorsiPerLocalita=percorsiTreniPerLocalita.get(datiLocalita.getID()).values();
							clashesCount+=findAndParseClashesForStation(percorsiPerLocalita,minimumDistance,splitTrainPathsPerGiornata.get(giornata),detectedClashes);
						}
					}
					this.getProgressUpdater().incrementStageProgress();
				}
				return clashesCount;
			}

			// Compares every ordered pair of per-train path lists at one station, including a list
			// with itself, and returns how many new clashes it published.
			private int findAndParseClashesForStation(final Collection<List<TrainPathWrapper>> percorsiPerUnaLocalita,final int minimumDistance,final Map<TrainWrapper,List<TrainPathWrapper>> percorsiTreni,final Set<SingleTrackClashKey> detectedClashes){
				final IDatiTipoCodice tipoCodice=ttChecker.getTipoCodice();
				int nClashes=0;
				for (final List<TrainPathWrapper> percorsoTreno1 : percorsiPerUnaLocalita){
					for (final List<TrainPathWrapper> percorsoTreno2 : percorsiPerUnaLocalita){
						for (final TrainPathWrapper datiTreno1 : percorsoTreno1){
							final DatiPercorsoLocalita firstPath=datiTreno1.pathAbsTimes;
							// The first train must leave this station, since the clash is on the
							// segment it runs next.
							if (firstPath.oraPartenza==null){
								continue;
							}
							for (final TrainPathWrapper datiTreno2 : percorsoTreno2){
								final DatiPercorsoLocalita secondPath=datiTreno2.pathAbsTimes;
								// The second train needs both times here, and the first train's
								// departure plus the margin must come before one of them; e.g.
								// departure 1000, margin 60, second arrival 1100: 1060 < 1100, so
								// the pair goes on.
								if (secondPath.oraArrivo!=null && secondPath.oraPartenza!=null && (firstPath.oraPartenza + minimumDistance < secondPath.oraPartenza || firstPath.oraPartenza + minimumDistance < secondPath.oraArrivo)){
									if (arePathsOnSameLine(firstPath,secondPath)){
										// There is a line conflict between the two trains...
										DatiPercorsoLocalita secondTrainPathInCrossClash=null;
										DatiPercorsoLocalita secondTrainPathInOvertakeClash=null;
										// The per-train lists for this day are used to find
										// neighbouring stations.
										final List<TrainPathWrapper> firstTrainPaths=percorsiTreni.get(datiTreno1.wrappedTrain);
										final List<TrainPathWrapper> secondTrainPaths=percorsiTreni.get(datiTreno2.wrappedTrain);
										// pass is used as a one-based position in the train's
										// list: for pass 3 the next entry is index 3 and the
										// previous is index 1.
										final DatiPercorsoLocalita firstTrainNextPath=findNextPath(firstTrainPaths,datiTreno1);
										final DatiPercorsoLocalita secondTrainPrevPath=findPrevPath(secondTrainPaths,datiTreno2);
										// With no next station for the first train there is no
										// segment to check.
										if (firstTrainNextPath==null){
											continue;
										}
										// Crossing: the second train came from the station the
										// first train goes to, the first leaves before the second
										// arrives here, and the first reaches the next station
										// after the second left it. E.g. margin 10, first dep 100
										// arr 200, second dep 150 arr 250: 110 < 250 and 190 >
										// 150.
										if (secondTrainPrevPath != null
												&& firstTrainNextPath.idLocalita==secondTrainPrevPath.idLocalita
												&& firstTrainNextPath.oraArrivo != null
												&& secondTrainPrevPath.oraPartenza != null
												&& firstPath.oraPartenza + minimumDistance<secondPath.oraArrivo
												&& firstTrainNextPath.oraArrivo - minimumDistance > secondTrainPrevPath.oraPartenza
												&& io.getInfrastruttura().mapArchi().get(firstPath.datiPercorsoArco.idArco).getTipo().isFSB()){

											secondTrainPathInCrossClash=secondTrainPrevPath;
										}

										final DatiPercorsoLocalita secondTrainNextPath=findNextPath(secondTrainPaths,datiTreno2);
										// Overtake: both head to the same next station, the first
										// leaves earlier but arrives later. E.g. margin 10, first
										// dep 100 arr 300, second dep 150 arr 250: 110 < 150 and
										// 290 > 250.
										if (secondTrainNextPath != null
												&& firstTrainNextPath.idLocalita==secondTrainNextPath.idLocalita
												&& firstTrainNextPath.oraArrivo != null
												&& secondTrainNextPath.oraArrivo != null
												&& firstPath.oraPartenza + minimumDistance<secondPath.oraPartenza
												&& firstTrainNextPath.oraArrivo - minimumDistance > secondTrainNextPath.oraArrivo){
											secondTrainPathInOvertakeClash=secondTrainNextPath;
										}

										if (secondTrainPathInCrossClash==null && secondTrainPathInOvertakeClash==null){
											continue;
										}

										// The key ignores train order and station order, so the
										// reverse pairing found from the other station matches it.
										final SingleTrackClashKey clash=new SingleTrackClashKey(firstPath.idTreno.getIDTreno(),secondPath.idTreno.getIDTreno(),firstPath.idLocalita,firstTrainNextPath.idLocalita);
										if (detectedClashes.contains(clash)){
											continue;
										}

										// A negative result means the two trains do not run on the
										// same day. Otherwise the value is the day shown in the
										// result.
										final int clashDay=ttChecker.getCircolaStessoGiorno(datiTreno1.wrappedTrain.idTreno,datiTreno1.wrappedTrain.dayOffset,datiTreno2.wrappedTrain.idTreno,datiTreno2.wrappedTrain.dayOffset,datiTreno1.pathAbsTimes,datiTreno2.pathAbsTimes);
										final boolean runOnSameDay=clashDay>=0;

										// This pair is not recorded in detectedClashes here, so it
										// can still be reported from another day where it runs.
										if (!runOnSameDay){
											continue;
										}
										final List<IDTreno> trains=Arrays.asList(firstPath.idTreno,secondPath.idTreno);

										// When both kinds match, the crossing partner's path is
										// the one displayed.
										final DatiPercorsoLocalita secondTrainOtherPath=secondTrainPathInCrossClash != null ? secondTrainPathInCrossClash : secondTrainPathInOvertakeClash;
										// Negative or zero keeps this station first; positive
										// swaps the endpoints and time strings so a crossing
										// between two stations is listed in alphabetical order of
										// their names, whichever end detected it.
										int stationNameCompareResult=(io.getInfrastruttura().mapLocalita().get(firstPath.idLocalita)).getDescrizione(tipoCodice).compareTo((io.getInfrastruttura().mapLocalita().get(firstTrainNextPath.idLocalita)).getDescrizione(tipoCodice));

										boolean singleTrack=secondTrainPathInCrossClash!=null;

										// Overtakes always keep the stations in the first train's
										// direction of travel.
										if (!singleTrack){
											stationNameCompareResult=-1;
										}

										// The last argument is the first train's path at whichever
										// station is listed first, used later as the sort time.
										final SingleTrackClash error=new SingleTrackClash(io.getInfrastruttura().mapLocalita().get(firstPath.idLocalita),io.getInfrastruttura().mapLocalita().get(firstTrainNextPath.idLocalita),getPassingTimeString(firstPath,firstTrainNextPath,stationNameCompareResult),getPassingTimeString(secondPath,secondTrainOtherPath,stationNameCompareResult),trains,stationNameCompareResult,singleTrack,clashDay,stationNameCompareResult>0?firstTrainNextPath:firstPath);

										// The @OnEvent handler below receives published
										// SingleTrackClash values.
										publish(error);
										nClashes++;
										// Recorded only after publishing, so skipped or other-day
										// pairs never block a later report.
										detectedClashes.add(clash);
									}
								}
							}
						}
					}
				}
				return nClashes;
			}

			@OnEvent
			public void onEvent(final SingleTrackClash clash){
				messages.add(clash);
				parseMessage(clash,ttChecker.getTipoCodice());
			}

			@Override
			protected void onProgress(final int totalProgress){
				jProgressBar.setValue(totalProgress);
			}

			@Override
			protected void onError(final RuntimeException ex){
				TrenoOptionPane.showMessageDialog(thisComponent,ex.getMessage(),
					"Error",2);
				setEnabledCalculateButtons(true);
			}

			@Override
			protected void onCancelled(){
				setEnabledCalculateButtons(true);
			}
		};
		// Disabled before execute so a second run cannot start while this one works; this also
		// shows and zeroes the progress bar.
		setEnabledCalculateButtons(false);
		worker.execute();
	}

	/**
	 * Looks up each path's arc and compares its line ID: two arcs without a line count as the same
	 * line, and one null with one set counts as different.
	 */
	private boolean arePathsOnSameLine(final DatiPercorsoLocalita firstPath,final DatiPercorsoLocalita secondPath){
		final Integer idLineFirstPath=io.getInfrastruttura().mapArchi().get(firstPath.datiPercorsoArco.idArco).idLinea;
		final Integer idLineSecondPath=io.getInfrastruttura().mapArchi().get(secondPath.datiPercorsoArco.idArco).idLinea;
		if (idLineFirstPath==null && idLineSecondPath==null){
			return true;
		}
		if (idLineFirstPath!=null && idLineFirstPath.equals(idLineSecondPath)){
			return true;
		}
		return false;
	}

	/**
	 * Builds "<train number> (Kind@time) - (Kind@time)" for one train at two stations. When order
	 * > 0, the stations are swapped to match the display order of SingleTrackClash. Only the first
	 * half carries the train number, because the second format fills its slot with an empty
	 * string.
	 */
	private String getPassingTimeString(final DatiPercorsoLocalita datiPercorsoLocalita1,final DatiPercorsoLocalita datiPercorsoLocalita2,final int order){
		final OraParser oraParser=new StandardOraParser();
		final List<String> retStrList=new ArrayList<>();
		DatiPercorsoLocalita dpl1=datiPercorsoLocalita1;
		DatiPercorsoLocalita dpl2=datiPercorsoLocalita2;
		if (order>0){
			dpl1=datiPercorsoLocalita2;
			dpl2=datiPercorsoLocalita1;
		}
		switch (dpl1.tipoPassaggio){
			case PARTENZA:
				retStrList.add(MessageFormat.format("{0} (Dep@{1})",ttChecker.getFullTrainNumber(dpl1.idTreno),oraParser.format(dpl1.oraPartenza)));
				break;
			case ARRIVO:
				retStrList.add(MessageFormat.format("{0} (Arr@{1})",ttChecker.getFullTrainNumber(dpl1.idTreno),oraParser.format(dpl1.oraArrivo)));
				break;
			// Transits only have a single time, taken from the arrival field.
			case TRANSITO:
				retStrList.add(MessageFormat.format("{0} (Pass@{1})",ttChecker.getFullTrainNumber(dpl1.idTreno),oraParser.format(dpl1.oraArrivo)));
				break;
			// Any other passage type is treated as a stop and shows arrival then departure.
			default:
				retStrList.add(MessageFormat.format("{0} (Stop@{1}-{2})",ttChecker.getFullTrainNumber(dpl1.idTreno),oraParser.format(dpl1.oraArrivo),oraParser.format(dpl1.oraPartenza)));
		}
		switch (dpl2.tipoPassaggio){
			case PARTENZA:
				retStrList.add(MessageFormat.format("{0}(Dep@{1})","",oraParser.format(dpl2.oraPartenza)));
				break;
			case ARRIVO:
				retStrList.add(MessageFormat.format("{0}(Arr@{1})","",oraParser.format(dpl2.oraArrivo)));
				break;
			case TRANSITO:
				retStrList.add(MessageFormat.format("{0}(Pass@{1})","",oraParser.format(dpl2.oraArrivo)));
				break;
			default:
				retStrList.add(MessageFormat.format("{0}(Stop@{1}-{2})","",oraParser.format(dpl2.oraArrivo),oraParser.format(dpl2.oraPartenza)));
		}
		return retStrList.get(0) + " - " + retStrList.get(1);
	}

	/**
	 * Returns null when the current entry is the last one, i.e. pass >= size.
	 */
	private DatiPercorsoLocalita findNextPath(final List<TrainPathWrapper> trainPaths,final TrainPathWrapper path){
		if (trainPaths.size()>path.pass){
			return trainPaths.get(path.pass).pathAbsTimes;
		}
		return null;
	}

    /**
     * Returns null for the first entry (pass <= 1).
     */
    private DatiPercorsoLocalita findPrevPath(final List<TrainPathWrapper> trainPaths,final TrainPathWrapper path){
        if (path.pass > 1){
            return trainPaths.get(path.pass - 2).pathAbsTimes;
        }
        return null;
    }

	/**
	 * Disabled means a run is active: both this button and the tree panel's buttons lock and the
	 * progress bar shows.
	 */
	private void setEnabledCalculateButtons(final boolean enabled){
		treePanel.setEnabledCalculateButtons(enabled);
		jButtonRunChecks.setEnabled(enabled);

		jProgressBar.setVisible(!enabled);
		if (enabled){
			jButtonRunChecks.setText(testi.getString("CheckDataPanel.runChecks"));
		}else{
			jButtonRunChecks.setText(testi.getString("CheckDataPanel.runningChecks"));
			jProgressBar.setValue(0);
		}
	}
	
	@Override
	void onClose(){
		// A worker that cannot be cancelled is left referenced.
		if (worker!=null && worker.cancel()){
			worker=null;
		}
		final Map<String,Object>  valoriSalvati=tb.getValoriSalvati("TrackOccupationCheckerPanel");
		valoriSalvati.put("minimumDistanceSpinner",(Integer) jSpinnerMinimumDistance.getValue());
	}

	@Override
	void updateTypeName(final IDatiTipoCodice tipoCodice){
		treePanel.reset();
		Collections.sort(messages,(m1,m2) -> {
            if (m1.clashDay!=m2.clashDay){
                return m1.clashDay-m2.clashDay;
            }
            final int descriptionCompare=m1.getDescription(tipoCodice).compareTo(m2.getDescription(tipoCodice));
            if (descriptionCompare!=0){
                return descriptionCompare;
            }
            return Integer.compare(m1.getFirstTrainTime(),m2.getFirstTrainTime());
		});
		for (final SingleTrackClash message : messages){
			treePanel.addEvent(message.getKey(tipoCodice),message.getValue(tipoCodice),message.getDescription(tipoCodice),message.getTrains(), message.singleTrack);
		}
	}

	private void parseMessages(){
		updateTypeName(ttChecker.getTipoCodice());
	}
	
	/**
	 * Adds one clash to the tree as it arrives, with the same fields used by updateTypeName.
	 */
	private void parseMessage(final SingleTrackClash message,final IDatiTipoCodice tipoCodice){
		treePanel.addEvent(
				message.getKey(tipoCodice),
				message.getValue(tipoCodice),
				message.getDescription(tipoCodice),
				message.getTrains(),
				message.singleTrack);
	}
	
	// <editor-fold defaultstate="collapsed" desc="Variables declaration">
	private JButton jButtonRunChecks;
    private JLabel jLabelMinimumDistance;
    private JPanel jPanel1;
    private JPanel jPanelResults;
    private JProgressBar jProgressBar;
    private JSpinner jSpinnerMinimumDistance;
    private SingleTrackClashesTreePanel treePanel;
    // End of variables declaration
	// </editor-fold>

	class SingleTrackClash
	{
		/**
		 * Endpoints in display order, already swapped when the constructor got compareToStations >
		 * 0.
		 */
		private final IDatiLocalita keyDatiLocalitaInizio;
		private final IDatiLocalita keyDatiLocalitaFine;
		private final String passingTimeTrain1;
		private final String passingTimeTrain2;
		/**
		 * Keeps first then second train; the same train twice collapses to one entry.
		 */
		private final Set<IDTreno> trains=new LinkedHashSet<>();
		/**
		 * True for crossings, false for overtakes.
		 */
		public final boolean singleTrack;
		private final int clashDay;
		/**
		 * Only used for sorting through getFirstTrainTime.
		 */
		private final DatiPercorsoLocalita firstTrainPath;

		/**
		 * The time strings are stored unchanged because getPassingTimeString already swapped them
		 * with the same comparison result.
		 */
		public SingleTrackClash(final IDatiLocalita keyDatiLocalitaPartenza,final IDatiLocalita keyDatiLocalitaArrivo,final String passingTimeTrain1,final String passingTimeTrain2,
				                       final List<IDTreno> trains,final int compareToStations,final boolean singleTrack,final int clashDay,final DatiPercorsoLocalita firstTrainPath){
			this.trains.addAll(trains);
			if (compareToStations > 0){// invertiamo
				this.passingTimeTrain1=passingTimeTrain1;
				this.passingTimeTrain2=passingTimeTrain2;
				this.keyDatiLocalitaInizio=keyDatiLocalitaArrivo;
				this.keyDatiLocalitaFine=keyDatiLocalitaPartenza;
			}else{
				this.passingTimeTrain1=passingTimeTrain1;
				this.passingTimeTrain2=passingTimeTrain2;
				this.keyDatiLocalitaInizio=keyDatiLocalitaPartenza;
				this.keyDatiLocalitaFine=keyDatiLocalitaArrivo;
			}
			this.singleTrack=singleTrack;
			this.clashDay=clashDay;
			this.firstTrainPath=firstTrainPath;
		}

		/**
		 * Title for the tree node, filled with the start and end station names.
		 */
		public String getKey(final IDatiTipoCodice tipoCodice){
			final String pattern=testi.getString("SingleTrackClashesCheckerPanel.stationConflictKey");
			return MessageFormat.format(pattern,
					keyDatiLocalitaInizio.getDescrizione(tipoCodice),
					keyDatiLocalitaFine.getDescrizione(tipoCodice));
		}

		/**
		 * Both time strings in the conflict pattern, plus the day suffix if there is one.
		 */
		public String getValue(final IDatiTipoCodice tipoCodice){
			final String pattern=testi.getString("TrackOccupationCheckerPanel.conflictString");
			return MessageFormat.format(pattern, passingTimeTrain1,
					passingTimeTrain2) + getClashDayString(clashDay);
		}

		/**
		 * Day 0 adds nothing; later days are shown one-based, so clashDay 2 formats the pattern
		 * with 3.
		 */
		private String getClashDayString(final int clashDay){
			String clashDayPart="";
			if (clashDay>0){
				clashDayPart=" - " + MessageFormat.format(testi.getString("TimetableChecker.giorno"), clashDay + 1);
			}
			return clashDayPart;
		}

		public String getDescription(final IDatiTipoCodice tipoCodice){
			return keyDatiLocalitaInizio.getDescrizione(tipoCodice) + ", " + keyDatiLocalitaFine.getDescrizione(tipoCodice);
		}
		/**
		 * Returns the live set, not a copy.
		 */
		public Set<IDTreno> getTrains(){
			return trains;
		}

		/**
		 * Arrival when present, otherwise departure, so the first departure at the listed station
		 * is the fallback.
		 */
		private int getFirstTrainTime(){
			return firstTrainPath.oraArrivo != null ? firstTrainPath.oraArrivo : firstTrainPath.oraPartenza;
		}
	}

	class SingleTrackClashKey
	{
		/**
		 * Identifies a clash by an unordered train pair and an unordered station pair.
		 */
		private final int trainId1;
		private final int trainId2;
		private final int stationId1;
		private final int stationId2;

		public SingleTrackClashKey(final int trainId1,final int trainId2,
			                            final int stationId1,final int stationId2){
			this.trainId1=trainId1;
			this.trainId2=trainId2;
			this.stationId1=stationId1;
			this.stationId2=stationId2;
		}

		@Override
		public int hashCode(){
			int hash=3;
			hash=97*hash + trainId1 + trainId2;
			hash=97*hash + stationId1 + stationId2;
			return hash;
		}

		@Override
		public boolean equals(final Object obj){
			if (this==obj){
				return true;
			}
			if (obj==null){
				return false;
			}
			if (getClass() != obj.getClass()){
				return false;
			}
			final SingleTrackClashKey other=(SingleTrackClashKey) obj;
			if ((trainId1 != other.trainId1 || trainId2 != other.trainId2) && (trainId1 != other.trainId2 || trainId2 != other.trainId1)){
				return false;
			}
			return (stationId1 == other.stationId1 && stationId2 == other.stationId2)
					|| (stationId1 == other.stationId2 && stationId2 == other.stationId1);
		}
	}
}
