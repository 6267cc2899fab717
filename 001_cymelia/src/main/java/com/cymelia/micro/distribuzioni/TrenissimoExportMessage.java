/*
 * Builds the diagnostic messages produced while exporting train timetables. Each static factory
 * picks a TrenissimoMessageType, which fixes both a category and a text pattern, and passes the
 * train number, station, position and similar values as positional arguments. A constructor copies
 * the type's category and runs format once to fill the pattern, so each instance holds only the
 * finished text, the category and at most one of a train identifier or a family identifier.
 * Categories carry a TrenissimoMessageLevel so callers can split messages into notices, warnings
 * and errors, and describe turns a pattern into a readable template without argument indices.
 */
package com.cymelia.micro.distribuzioni;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrenissimoExportMessage {

    /**
     * Several message types share one category; for example the four missing-track types all map
     * to WARNING_MISSING_TRACK. The category's title and level are therefore what group messages
     * for display, while the detailed text comes from the type.
     */
    public enum TrenissimoMessageCategory {
		NOTICE_STEP_UP_DRIVER(TrenissimoMessageLevel.NOTICE,				"Notice: step-up driver"),
		WARNING_CONNECTION(TrenissimoMessageLevel.WARNING,					"Warning: connection"),
        WARNING_STOP_TIME(TrenissimoMessageLevel.WARNING,					"Warning: stop time"),
        WARNING_OTHER(TrenissimoMessageLevel.WARNING,						"Warning: other"),
        WARNING_LONG_TRAINSET(TrenissimoMessageLevel.WARNING,				"Warning: trainsets too long"),
	    WARNING_INCOMPLETE_STATION_LAYOUT(TrenissimoMessageLevel.WARNING,	"Warning: incomplete station layout"),
        WARNING_MISSING_TRACK(TrenissimoMessageLevel.WARNING,				"Warning: missing track (origin, destination, turnback, trainset change)"),
	    WARNING_UNFEASIBLE_PATH(TrenissimoMessageLevel.WARNING,				"Warning: train with unfeasible itinerary in the sim area"),
	    WARNING_LINE_CHANGE(TrenissimoMessageLevel.WARNING, 				"Warning: invalid line change"),
	    ERROR_INVALID_TRAIN(TrenissimoMessageLevel.ERROR, 					"Error: trains with invalid data"),
	    ERROR_INACTIVE_TRAIN(TrenissimoMessageLevel.ERROR, 					"Error: inactive train"),
	    ERROR_TURNBACK(TrenissimoMessageLevel.ERROR, 						"Error: invalid turnback"),
	    ERROR_TRAINSET_CHANGE(TrenissimoMessageLevel.ERROR, 				"Error: invalid trainset change"),
	    ERROR_MIN_STOP_TIME(TrenissimoMessageLevel.ERROR,					"Error: minimum stop time"),
	    ERROR_OTHER(TrenissimoMessageLevel.ERROR,							"Error: other");

		private final TrenissimoMessageLevel level;
		private final String title;
		
		/**
		 * The parameters are named type and message but are stored as level and title; the title
		 * is the user-facing heading, not the formatted message text.
		 */
		private TrenissimoMessageCategory(TrenissimoMessageLevel type, String message) {
			this.level = type;
			this.title = message;
		}
		
		/**
		 * Returns the title rather than the constant name, so printing or concatenating a category
		 * yields text such as "Warning: connection".
		 */
		@Override
		public String toString() {
			return title;
		}
		
		/**
		 * The three checks delegate to the level, so which category counts as an error, warning or
		 * notice depends only on the level given in the constant's declaration.
		 */
		public boolean isErrorMessage() {
			return level.isError();
		}
		public boolean isWarningMessage() {
            return level.isWarning();
        }
		public boolean isNoticeMessage() {
            return level.isNotice();
        }

	    public TrenissimoMessageLevel getLevel() {
	        return level;
	    }
	    
	    public String getTitle() {
	        return title;
	    }
	}
	
	
	/**
	 * In each pattern a placeholder <n:name> takes argument n from the constructor's varargs,
	 * numbered in the order the factory method passes them, not in the order they appear in the
	 * text. In the train-related types the train number is argument 0, the station 1 and the
	 * position 2, even where the text names the station first.
	 */
	protected enum TrenissimoMessageType {
	    /**
	     * The generic types use the whole argument 0 as the message, so the stored text is exactly
	     * the string passed in, or "null" when that string is null.
	     */
	    GENERIC_WARNING
    		(TrenissimoMessageCategory.WARNING_OTHER, "<0:message>"),
	    GENERIC_ERROR
	    	(TrenissimoMessageCategory.ERROR_OTHER, "<0:message>"),
	    GENERIC_TRAIN_ERROR
	    	(TrenissimoMessageCategory.ERROR_OTHER, "Error writing train <0:train> timetable: <1:error>"),
	    NOTICE_STEP_UP_DRIVER
    		(TrenissimoMessageCategory.NOTICE_STEP_UP_DRIVER, "Step-up driver required for train <0:train> at <1:station> (#<2:pos>)"),
	    WARNING_MIN_CONNECTION_TIME_UNDEFINED
    		(TrenissimoMessageCategory.WARNING_CONNECTION, "Trains <0:trains> have an undefined minimum connection time at <1:station>"),
        WARNING_SHORT_CONNECTION
    		(TrenissimoMessageCategory.WARNING_CONNECTION, "Planned connection time between trains <0:firstTrain> and <1:secondTrain> at station <2:station> is <3:plannedConnectionTime> seconds, that is less than the minimum connection time (<4:minimumConnectionTime> seconds)"),
	    
        
	    WARNING_SHORT_STOP
	    	(TrenissimoMessageCategory.WARNING_STOP_TIME, "Planned stop time of train <0:train> at station <1:station> (#<2:pos>) is <3:plannedStopTime> seconds, that is less than the minimum stop time (<4:minimumStopTime> seconds)"),
	    /**
	     * The text names the station (1) before the train (0). The edge is index 3 because
	     * warningStationEdgeSideUndefined passes arco last, after passaggio, even though arco
	     * comes before passaggio among its parameters.
	     */
	    WARNING_STATION_EDGE_SIDE_UNDEFINED
    		(TrenissimoMessageCategory.WARNING_INCOMPLETE_STATION_LAYOUT, "In station <1:station>, edge <3:edge> has no position set, but it is used by train <0:train> (#<2:pos>). The build of the simulation could fail if the train turns back there"),
	    WARNING_LINE_CHANGE
	    	(TrenissimoMessageCategory.WARNING_LINE_CHANGE, "Train <0:train> changes line at <1:station> (#<2:pos>), which is neither a station nor a junction"),
	    WARNING_MISSING_TRACK_AT_ORIGIN
    		(TrenissimoMessageCategory.WARNING_MISSING_TRACK, "Train <0:train> has no station track defined at origin"),
	    WARNING_MISSING_TRACK_AT_DESTINATION
	    	(TrenissimoMessageCategory.WARNING_MISSING_TRACK, "Train <0:train> has no station track defined at destination"),
	    WARNING_MISSING_TRACK_ENTERING_SIM_AREA
	    	(TrenissimoMessageCategory.WARNING_MISSING_TRACK, "Train <0:train> has no station track defined entering the simulation area at <1:station> (#<2:pos>)"),
	    WARNING_MISSING_TRACK_LEAVING_SIM_AREA
    		(TrenissimoMessageCategory.WARNING_MISSING_TRACK, "Train <0:train> has no station track defined leaving the simulation area at <1:station> (#<2:pos>)"),
	    WARNING_SINGLE_ENTRY_IN_SIM_AREA
    		(TrenissimoMessageCategory.WARNING_UNFEASIBLE_PATH, "Train <0:train> has only one entry in the simulation area, at <1:station> (#<2:pos>). It could be skipped in the simulation. Please check the simulation area"),
	    /**
	     * The placeholders use only indices 0 and 3 to 6. With the argument order of
	     * warningMultiplePathsInSimArea these are the train number, primaLocalitaUscita,
	     * primoPassaggioUscita, secondaLocalitaIngresso and secondoPassaggioIngresso.
	     */
	    WARNING_MULTIPLE_PATHS_IN_SIM_AREA
	    	(TrenissimoMessageCategory.WARNING_UNFEASIBLE_PATH, "Train <0:train> leaves the simulation area at <3:firstExitStation> (#<4:firstExitPos>) then re-enter the simulation area at <5:secondEntryStation> (#<6:secondEntryPos>). It could be simulated only partially. Please check the simulation area"),
	    ERROR_INACTIVE_TRAIN
	        (TrenissimoMessageCategory.ERROR_INACTIVE_TRAIN, "Train <0:train> is not active and will be skipped"),
	    ERROR_MISSING_OPERATING_PERIOD
	        (TrenissimoMessageCategory.ERROR_INVALID_TRAIN, "Train <0:train> is missing the operating period in its first entry"),
	    ERROR_EMPTY_PATH
	        (TrenissimoMessageCategory.ERROR_INVALID_TRAIN, "Train <0:train> has an empty path and will be skipped"),
	    ERROR_NO_VALID_PATHS
	        (TrenissimoMessageCategory.ERROR_INVALID_TRAIN, "Train <0:train> does not have any valid path and will be skipped"),
	    ERROR_TRAINSET_CHANGE_AT_PASS
	        (TrenissimoMessageCategory.ERROR_TRAINSET_CHANGE, "Invalid trainset change at <1:station> (#<2:pos>) for train <0:train>: the train does not stop"),
        ERROR_TRAINSET_CHANGE_NOT_ON_TRACK
	        (TrenissimoMessageCategory.ERROR_TRAINSET_CHANGE, "Invalid trainset change at <1:station> (#<2:pos>) for train <0:train>: the train does not stop on a station track"),
	    ERROR_TURNBACK_AT_PASS
	        (TrenissimoMessageCategory.ERROR_TURNBACK, "Invalid turnback at <1:station> (#<2:pos>) for train <0:train>: the train does not stop"),
	    ERROR_TURNBACK_NOT_ON_TRACK
	        (TrenissimoMessageCategory.ERROR_TURNBACK, "Invalid turnback at <1:station> (#<2:pos>) for train <0:train>: the train does not stop on a station track"),
	    /**
	     * This and the next type form a pair. errorUnknownStopTimeAtTurnback picks this one when a
	     * trainset name is given and fills it at index 3, and picks the next one when there is
	     * none.
	     */
	    ERROR_UNKNOWN_MIN_STOP_TIME_AT_TURNBACK
	        (TrenissimoMessageCategory.ERROR_MIN_STOP_TIME, "Train <0:train> has trainset <3:trainset> defined at <1:station> (#<2:pos>), which has no minimum turnback time defined"),
	    ERROR_UNKNOWN_MIN_STOP_TIME_AT_TURNBACK_UNKNOWN_TRAINSET
	        (TrenissimoMessageCategory.ERROR_MIN_STOP_TIME, "Train <0:train> has no trainset defined at <1:station> (#<2:pos>), unable to determine the minimum turnback time"),
	    /**
	     * The length at index 3 is a double from the factory and is printed with String.valueOf. A
	     * length of 180 therefore appears as "180.0m".
	     */
	    WARNING_ALL_STATION_TRACKS_TOO_SHORT
	    	(TrenissimoMessageCategory.WARNING_LONG_TRAINSET, "All tracks at <1:station> (#<2:pos>) are too short for train <0:train> to stop. Train will use the first of default tracks, with no alternative track available. Trainset length: <3:length>m"),
	    WARNING_ALTERNATIVE_STATION_TRACKS_TOO_SHORT
	    	(TrenissimoMessageCategory.WARNING_LONG_TRAINSET, "All alternative tracks at <1:station> (#<2:pos>) are too short for train <0:train> to stop. Train will use the first of default tracks that is long enough, with no alternative track available. Trainset length: <3:length>m"),
		WARNING_SOME_STATION_TRACKS_TOO_SHORT
    		(TrenissimoMessageCategory.WARNING_LONG_TRAINSET, "Some tracks at <1:station> (#<2:pos>) are too short for train <0:train>. Train will only be allowed to use long enough tracks. Trainset length: <3:length>m"),
	    WARNING_PLANNED_TRACK_TOO_SHORT
		    (TrenissimoMessageCategory.WARNING_LONG_TRAINSET, "The planned track <4:plannedTrack> at station <1:station> (#<2:pos>) is too short for train <0:train> to stop. Train will use the first of default tracks that is long enough, <5:chosenTrack>. Trainset length: <3:length>m");

        private final TrenissimoMessageCategory category;
        private final String pattern;
        
        private TrenissimoMessageType(TrenissimoMessageCategory category, String pattern) {
            this.category = category;
            this.pattern = pattern;
        }
        
        public TrenissimoMessageCategory getCategory() {
            return category;
        }

        public String getPattern() {
            return pattern;
        }
        
        /**
         * Strips the indices for display. For NOTICE_STEP_UP_DRIVER this gives "Step-up driver
         * required for train <train> at <station> (#<pos>)".
         */
        public String getPatternDescription() {
            return describe(pattern);
        }
	}
	
	
	
	/**
	 * Uses only the exception's message. A null message becomes the text "null", and a null
	 * exception throws NullPointerException here.
	 */
	public static TrenissimoExportMessage genericWarning(Exception ex) {
        return new TrenissimoExportMessage(TrenissimoMessageType.GENERIC_WARNING, ex.getMessage());
    }
    
    public static TrenissimoExportMessage genericError(Exception ex) {
        return new TrenissimoExportMessage(TrenissimoMessageType.GENERIC_ERROR, ex.getMessage());
    }
    
    /**
     * A single String, even a null one, is wrapped by the varargs call into a one-element array,
     * so it fills <0:message>.
     */
    public static TrenissimoExportMessage genericError(String error) {
        return new TrenissimoExportMessage(TrenissimoMessageType.GENERIC_ERROR, error);
    }
	
    /**
     * Keeps the IDTreno on the instance for lookup, while numeroTreno is the value shown in the
     * text.
     */
    public static TrenissimoExportMessage genericTrainError(IDTreno idTreno, String numeroTreno, Exception ex) {
        return new TrenissimoExportMessage(idTreno, TrenissimoMessageType.GENERIC_TRAIN_ERROR, numeroTreno, ex.getMessage());
    }
    
    public static TrenissimoExportMessage genericTrainError(IDTreno idTreno, String numeroTreno, String error) {
        return new TrenissimoExportMessage(idTreno, TrenissimoMessageType.GENERIC_TRAIN_ERROR, numeroTreno, error);
    }
    
    public static TrenissimoExportMessage errorInactiveTrain(IDTreno idTreno, String numeroTreno) {
        return new TrenissimoExportMessage(idTreno, TrenissimoMessageType.ERROR_INACTIVE_TRAIN, numeroTreno);
    }
    
    /**
     * Carries no train or family identifier. numeriTreni is inserted as one ready-made string at
     * index 0.
     */
    public static TrenissimoExportMessage warningMinConnectionTimeUndefined(String numeriTreni, String localita) {
        return new TrenissimoExportMessage(TrenissimoMessageType.WARNING_MIN_CONNECTION_TIME_UNDEFINED, numeriTreni, localita);
    }
    
    /**
     * Carries no identifier either. Both times are inserted as plain integers, and the pattern
     * labels them as seconds.
     */
    public static TrenissimoExportMessage warningShortConnection(String firstTrain, String secondtrain, String localita, int plannedConnectionTime, int minConnectionTime) {
        return new TrenissimoExportMessage(TrenissimoMessageType.WARNING_SHORT_CONNECTION, firstTrain, secondtrain, localita, plannedConnectionTime, minConnectionTime);
    }
    
	public static TrenissimoExportMessage warningShortStop(IDTreno idTreno, String numeroTreno, String localita, int passaggio, int plannedStopTime, int minStopTime) {
        return new TrenissimoExportMessage(idTreno, TrenissimoMessageType.WARNING_SHORT_STOP, numeroTreno, localita, passaggio, plannedStopTime, minStopTime);
    }

    public static TrenissimoExportMessage noticeStepUpDriver(IDTreno idTreno, String numeroTreno, String localita, int passaggio) {
        return new TrenissimoExportMessage(idTreno, TrenissimoMessageType.NOTICE_STEP_UP_DRIVER, numeroTreno, localita, passaggio);
    }

	/**
	 * Passes arco after passaggio so that it lands at index 3 in the pattern, whatever the order
	 * of this method's parameters.
	 */
	public static TrenissimoExportMessage warningStationEdgeSideUndefined(IDTreno idTreno, String numeroTreno, String localita, String arco, int passaggio) {
        return new TrenissimoExportMessage(idTreno, TrenissimoMessageType.WARNING_STATION_EDGE_SIDE_UNDEFINED, numeroTreno, localita, passaggio, arco);
    }
	
	public static TrenissimoExportMessage errorMissingOperatingPeriod(IDTreno idTreno, String numeroTreno) {
        return new TrenissimoExportMessage(idTreno, TrenissimoMessageType.ERROR_MISSING_OPERATING_PERIOD, numeroTreno);
    }
	
	public static TrenissimoExportMessage errorEmptyPath(IDTreno idTreno, String numeroTreno) {
        return new TrenissimoExportMessage(idTreno, TrenissimoMessageType.ERROR_EMPTY_PATH, numeroTreno);
    }

	public static TrenissimoExportMessage errorNoValidPaths(IDTreno idTreno, String numeroTreno) {
        return new TrenissimoExportMessage(idTreno, TrenissimoMessageType.ERROR_NO_VALID_PATHS, numeroTreno);
    }
	
	public static TrenissimoExportMessage errorTurnbackAtPass(IDTreno idTreno, String numeroTreno, String localita, int passaggio) {
        return new TrenissimoExportMessage(idTreno, TrenissimoMessageType.ERROR_TURNBACK_AT_PASS, numeroTreno, localita, passaggio);
    }
	
	/**
	 * The int is boxed to Integer and selects the family constructor, so the message gets
	 * idFamiglia and a null idTreno. The other int-based overloads below behave the same way.
	 */
	public static TrenissimoExportMessage errorTurnbackAtPass(int idFamiglia, String numeroTreno, String localita, int passaggio) {
        return new TrenissimoExportMessage(idFamiglia, TrenissimoMessageType.ERROR_TURNBACK_AT_PASS, numeroTreno, localita, passaggio);
    }
	
	public static TrenissimoExportMessage errorTurnbackNotOnTrack(IDTreno idTreno, String numeroTreno, String localita, int passaggio) {
        return new TrenissimoExportMessage(idTreno, TrenissimoMessageType.ERROR_TURNBACK_NOT_ON_TRACK, numeroTreno, localita, passaggio);
    }
	
	public static TrenissimoExportMessage errorTurnbackNotOnTrack(int idFamiglia, String numeroTreno, String localita, int passaggio) {
        return new TrenissimoExportMessage(idFamiglia, TrenissimoMessageType.ERROR_TURNBACK_NOT_ON_TRACK, numeroTreno, localita, passaggio);
    }
	
    public static TrenissimoExportMessage errorTrainsetChangeAtPass(IDTreno idTreno, String numeroTreno, String localita, int passaggio) {
        return new TrenissimoExportMessage(idTreno, TrenissimoMessageType.ERROR_TRAINSET_CHANGE_AT_PASS, numeroTreno, localita, passaggio);
    }
    
    public static TrenissimoExportMessage errorTrainsetChangeAtPass(int idFamiglia, String numeroTreno, String localita, int passaggio) {
        return new TrenissimoExportMessage(idFamiglia, TrenissimoMessageType.ERROR_TRAINSET_CHANGE_AT_PASS, numeroTreno, localita, passaggio);
    }
    
    public static TrenissimoExportMessage errorTrainsetChangeNotOnTrack(IDTreno idTreno, String numeroTreno, String localita, int passaggio) {
        return new TrenissimoExportMessage(idTreno, TrenissimoMessageType.ERROR_TRAINSET_CHANGE_NOT_ON_TRACK, numeroTreno, localita, passaggio);
    }
    
    public static TrenissimoExportMessage errorTrainsetChangeNotOnTrack(int idFamiglia, String numeroTreno, String localita, int passaggio) {
        return new TrenissimoExportMessage(idFamiglia, TrenissimoMessageType.ERROR_TRAINSET_CHANGE_NOT_ON_TRACK, numeroTreno, localita, passaggio);
    }

	public static TrenissimoExportMessage warningLineChange(IDTreno idTreno, String numeroTreno, String localita, int passaggio) {
        return new TrenissimoExportMessage(idTreno, TrenissimoMessageType.WARNING_LINE_CHANGE, numeroTreno, localita, passaggio);
    }
	
	public static TrenissimoExportMessage warningMissingTrackAtOrigin(IDTreno idTreno, String numeroTreno, String localita, int passaggio) {
        return new TrenissimoExportMessage(idTreno, TrenissimoMessageType.WARNING_MISSING_TRACK_AT_ORIGIN, numeroTreno, localita, passaggio);
    }

	public static TrenissimoExportMessage warningMissingTrackAtOrigin(int idFamiglia, String numeroTreno, String localita, int passaggio) {
        return new TrenissimoExportMessage(idFamiglia, TrenissimoMessageType.WARNING_MISSING_TRACK_AT_ORIGIN, numeroTreno, localita, passaggio);
    }
	
	public static TrenissimoExportMessage warningMissingTrackAtDestination(IDTreno idTreno, String numeroTreno, String localita, int passaggio) {
        return new TrenissimoExportMessage(idTreno, TrenissimoMessageType.WARNING_MISSING_TRACK_AT_DESTINATION, numeroTreno, localita, passaggio);
    }

	public static TrenissimoExportMessage warningMissingTrackAtDestination(int idFamiglia, String numeroTreno, String localita, int passaggio) {
        return new TrenissimoExportMessage(idFamiglia, TrenissimoMessageType.WARNING_MISSING_TRACK_AT_DESTINATION, numeroTreno, localita, passaggio);
    }
	
	public static TrenissimoExportMessage warningMissingTrackEnteringSimArea(IDTreno idTreno, String numeroTreno, String localita, int passaggio) {
        return new TrenissimoExportMessage(idTreno, TrenissimoMessageType.WARNING_MISSING_TRACK_ENTERING_SIM_AREA, numeroTreno, localita, passaggio);
    }
	
	public static TrenissimoExportMessage warningMissingTrackLeavingSimArea(IDTreno idTreno, String numeroTreno, String localita, int passaggio) {
        return new TrenissimoExportMessage(idTreno, TrenissimoMessageType.WARNING_MISSING_TRACK_LEAVING_SIM_AREA, numeroTreno, localita, passaggio);
    }
	
	public static TrenissimoExportMessage warningSingleEntryInSimArea(IDTreno idTreno, String numeroTreno, String localita, int passaggio) {
        return new TrenissimoExportMessage(idTreno, TrenissimoMessageType.WARNING_SINGLE_ENTRY_IN_SIM_AREA, numeroTreno, localita, passaggio);
    }

	/**
	 * All nine values are passed in declaration order after the train number, so their indices run
	 * from 1 to 8. The pattern picks its stations and positions from these by index.
	 */
	public static TrenissimoExportMessage warningMultiplePathsInSimArea(IDTreno idTreno, String numeroTreno, 
	        String primaLocalitaIngresso, int primoPassaggioIngresso, String primaLocalitaUscita, int primoPassaggioUscita,
	        String secondaLocalitaIngresso, int secondoPassaggioIngresso, String secondaLocalitaUscita, int secondoPassaggioUscita) 
	{
        return new TrenissimoExportMessage(idTreno, TrenissimoMessageType.WARNING_MULTIPLE_PATHS_IN_SIM_AREA, numeroTreno, 
                primaLocalitaIngresso, primoPassaggioIngresso, primaLocalitaUscita, primoPassaggioUscita, 
                secondaLocalitaIngresso, secondoPassaggioIngresso, secondaLocalitaUscita, secondoPassaggioUscita);
    }

	public static TrenissimoExportMessage errorUnknownStopTimeAtTurnback(IDTreno idTreno, String numeroTreno, String localita, int passaggio, String trainset) {
        return new TrenissimoExportMessage(idTreno, TrenissimoMessageType.ERROR_UNKNOWN_MIN_STOP_TIME_AT_TURNBACK, numeroTreno, localita, passaggio, trainset);
    }

	/**
	 * Without a trainset the ..._UNKNOWN_TRAINSET type is used. Its pattern needs only indices 0
	 * to 2.
	 */
	public static TrenissimoExportMessage errorUnknownStopTimeAtTurnback(IDTreno idTreno, String numeroTreno, String localita, int passaggio) {
        return new TrenissimoExportMessage(idTreno, TrenissimoMessageType.ERROR_UNKNOWN_MIN_STOP_TIME_AT_TURNBACK_UNKNOWN_TRAINSET, numeroTreno, localita, passaggio);
    }

	/**
	 * The three track-length factories differ only in the type chosen. Each passes lunghezza as
	 * index 3.
	 */
	public static TrenissimoExportMessage warningAllStationTracksTooShort(IDTreno idTreno, String numeroTreno, String localita, int passaggio, double lunghezza) {
        return new TrenissimoExportMessage(idTreno, TrenissimoMessageType.WARNING_ALL_STATION_TRACKS_TOO_SHORT, numeroTreno, localita, passaggio, lunghezza);
    }

	public static TrenissimoExportMessage warningAlternativeStationTracksTooShort(IDTreno idTreno, String numeroTreno, String localita, int passaggio, double lunghezza) {
        return new TrenissimoExportMessage(idTreno, TrenissimoMessageType.WARNING_ALTERNATIVE_STATION_TRACKS_TOO_SHORT, numeroTreno, localita, passaggio, lunghezza);
    }

	public static TrenissimoExportMessage warningSomeStationTracksTooShort(IDTreno idTreno, String numeroTreno, String localita, int passaggio, double lunghezza) {
        return new TrenissimoExportMessage(idTreno, TrenissimoMessageType.WARNING_SOME_STATION_TRACKS_TOO_SHORT, numeroTreno, localita, passaggio, lunghezza);
    }

    /**
	 * Replace placeholders of the format <i>&lt;n:id&gt;</i> with the corresponding value.
	 * @param pattern the message pattern, containing placeholders for the arguments.
	 * The placeholders index of the argument in the arguments list, and its name.
	 * E.g. &lt;1:myVar&gt; will be replaced by the the second present element of the arguments list.
	 * If omitted, the n is assumed to increase by one at every occurrence.
	 * E.g. &lt;myVar&gt;&lt;anotherVar&gt;&lt;0:varThree&gt; would give &lt;0: myVar&gt;&lt;1: anotherVar&gt;&lt;0:varThree&gt;. The same name can be used more than once.
	 * @param arguments the arguments to be placed in the pattern
	 * @return the string formed by the non-placeholder parts of <i>pattern</i>,
	 * with each placeholder replaced by its corresponding entry in <i>arguments</i>.
	 * Arguments are inserted in the string with <i>String.valueOf()</i>.
	 */
	static String format(String pattern, Object... arguments) {
        // substitutionPosition marks where the next run of literal text starts in pattern.
        // currentArgument counts every placeholder matched so far, whether or not it has an index.
        int substitutionPosition = 0;
        int currentArgument = 0;
        StringBuilder message = new StringBuilder();

        // The index and its colon are optional, but the name must be letters only. A placeholder
        // such as <pos2> or <my_var> does not match and is copied into the output literally.
        Matcher m = Pattern.compile("<(?:([0-9]+):)?([a-zA-Z]+)>").matcher(pattern);
        while (m.find()) {
            // Without an index, the argument is taken at the running count. For example, in
            // <a><b><0:c><d> the four placeholders take arguments 0, 1, 0 and 3. An index at or
            // past arguments.length throws ArrayIndexOutOfBoundsException, so callers must pass at
            // least the highest index plus one arguments.
            Object argument = m.group(1) == null? arguments[currentArgument] : arguments[Integer.parseInt(m.group(1))];
            // Copies the literal text before the match, then the argument via
            // StringBuilder.append(Object), which uses String.valueOf; a null argument becomes
            // "null". For example, with "Train <0:train> is not active..." and argument "123", the
            // first pass appends "Train " and "123" and moves the position to just past the
            // placeholder.
            message
                .append(pattern, substitutionPosition, m.start())
                .append(argument);
            substitutionPosition = m.end();
            currentArgument++;
        }
        // Appends whatever literal text follows the last placeholder. For a pattern with no
        // placeholders, this copies the whole pattern.
        if (substitutionPosition < pattern.length()) {
            message.append(pattern, substitutionPosition, pattern.length());
        }

        return message.toString();
    }
	
	static String describe(String pattern) {
	    int substitutionPosition = 0;
        StringBuilder message = new StringBuilder();

        // This regex requires the colon but makes the digits optional, the reverse of format's. A
        // placeholder written without a colon, such as <train>, is not matched and is copied
        // unchanged, which gives the same visible result.
        Matcher m = Pattern.compile("<([0-9]+)?:([a-zA-Z]+)>").matcher(pattern);
        while (m.find()) {
            // Only the name group is kept, so "<1:station>" is written as "<station>".
            String argument = m.group(2);
            message
                .append(pattern, substitutionPosition, m.start())
                .append("<").append(argument).append(">");
            substitutionPosition = m.end();
        }
        if (substitutionPosition < pattern.length()) {
            message.append(pattern, substitutionPosition, pattern.length());
        }

        return message.toString();
	}

	/**
	 * category comes from the message type, and message is the text already formatted at
	 * construction.
	 */
	private final TrenissimoMessageCategory category;
    private final String message;
    /**
     * Each constructor sets at least one of these two fields to null, so at most one is ever
     * non-null. Either may also be null when the factory passes null.
     */
    private final IDTreno idTreno;
    private final Integer idFamiglia;
    
    /**
     * Formats immediately, so any exception from format, such as an index out of range, is thrown
     * from the factory call that builds the message.
     */
    protected TrenissimoExportMessage(TrenissimoMessageType message, Object... messageArguments) {
        this.category = message.getCategory();
        this.message = format(message.getPattern(), messageArguments);
        this.idTreno = null;
        this.idFamiglia = null;
    }
    
    /**
     * Used for messages about a single train. idFamiglia is left null.
     */
    protected TrenissimoExportMessage(IDTreno idTreno, TrenissimoMessageType message, Object... messageArguments) {
        this.category = message.getCategory();
        this.message = format(message.getPattern(), messageArguments);
        this.idTreno = idTreno;
        this.idFamiglia = null;
    }
    
    /**
     * Used by the int-based factories for messages about a train family. idTreno is left null.
     */
    protected TrenissimoExportMessage(Integer idFamiglia, TrenissimoMessageType message, Object... messageArguments) {
        this.category = message.getCategory();
        this.message = format(message.getPattern(), messageArguments);
        this.idTreno = null;
        this.idFamiglia = idFamiglia;
    }
    
	public TrenissimoMessageCategory getCategory() {
		return category;
	}

	public String getMessage() {
		return message;
	}

	public IDTreno getIDTreno() {
	    return idTreno;
	}
	
    public Integer getIDFamiglia() {
        return idFamiglia;
    }

	/**
	 * Returns the formatted text, the same value as getMessage, not the category title.
	 */
	@Override
	public String toString() {
		return message;
	}
}
