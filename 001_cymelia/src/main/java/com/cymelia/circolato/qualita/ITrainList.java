package com.cymelia.circolato.qualita;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiScenario;

import java.util.Collection;
import java.util.List;

/**
 * A list of trains whose delays are analysed.
 */
public interface ITrainList {

	/** Return the list display name. */
	String getName();
	
	/** Return {@code true} if the list reports values for each train. */
	boolean isDetailed();
	
	/** Return collection of station names where the train list has trains. */
	Collection<String> getStationNames();
	
	/** Run the analysis of the train list.
	 * @param timetableInterface The timetable engine.
	 * @param scenarioData The scenario model.
	 * @param dbConnector The database connector.
	 * @param scenarios The scenarios to analyse.
	 * @param statistics The statistics to calculate.
	 * @param percentile The percentile value.
	 * @param daysCount Number of simulation days.
	 * @param errorSink Callback for errors.
	 * @param valueSink Callback for values.
	 */
	void execute(
		InterfacciaOrario timetableInterface,
		DatiScenario scenarioData,
		DBConnector dbConnector,
		List<AnalisiRitardiScenario> scenarios,
		List<AnalisiRitardiStatistic> statistics,
		Integer percentile,
		int daysCount,
		ErrorSink errorSink,
		StatisticsSink valueSink);
}
