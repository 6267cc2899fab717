/*
 * Parses fixed-width text lines into plain holder objects, one nested class per record kind, each
 * constructor cutting the line at fixed character columns and mostly trimming the pieces. Every
 * layout starts reading at index 2, so the first two characters of a line are never stored. The
 * three stop layouts share the RecordL base so they can sit in one list. Their time columns go
 * through two helpers that turn HHMM text, with an optional H, into HH:MM:SS strings or null.
 * DatiPercorsoCIF groups a header, BS and BX records with lists of CR and stop records. No
 * constructor checks line length, so a line shorter than its layout's last column makes substring
 * throw StringIndexOutOfBoundsException.
 */
package com.cymelia.importazioni.NetworkRail.CIF;

import java.util.ArrayList;

public class CIFRecords
{
	/**
	 * Nine trimmed columns, the last ending at index 72, so the line needs at least 72 characters.
	 */
	static protected class RecordTI
	{
		protected String tiploc;
		protected String capitalsIdentification;
		protected String nalco;
		protected String nlcCheckCharacter;
		protected String tpsDescription;
		protected String stanox;
		protected String poMcpCode;
		protected String crsCode;
		protected String description;
		
		protected RecordTI(String record)
		{
			tiploc = record.substring(2, 9).trim();
			capitalsIdentification = record.substring(9, 11).trim();
			nalco = record.substring(11, 17).trim();
			nlcCheckCharacter = record.substring(17, 18).trim();
			tpsDescription = record.substring(18, 44).trim();
			stanox = record.substring(44, 49).trim();
			poMcpCode = record.substring(49, 53).trim();
			crsCode = record.substring(53, 56).trim();
			description = record.substring(56, 72).trim();
		}
	}

	/**
	 * The RecordZZ constructor reads nothing from the line, so any string is accepted here.
	 */
	static private RecordZZ leggiRecordZZ(String record)
	{
		return new RecordZZ(record);
	}
	
	static protected class RecordBS
	{
		protected String transactionType;
		protected String trainUID;
		protected String dateRunsFrom;
		protected String dateRunsTo;
		protected String daysRun;
		protected String bankHolidayRunning;
		protected String trainStatus;
		protected String trainCategory;
		protected String trainIdentity;
		protected String headcode;
		protected String courseIndicator;
		protected String trainServiceCode;
		protected String portionId;
		protected String powerType;
		protected String timingLoad;
		protected String speed;
		protected String opCharacteristics;
		protected String trainClass;
		protected String sleepers;
		protected String reservations;
		protected String connectionIndicator;
		protected String cateringCode;
		protected String serviceBranding;
		protected String stpIndicator;

		protected RecordBS(String record)
		{
			transactionType = record.substring(2, 3).trim();
			trainUID = record.substring(3, 9).trim();
			dateRunsFrom = record.substring(9, 15).trim();
			dateRunsTo = record.substring(15, 21).trim();
			daysRun = record.substring(21, 28).trim();
			bankHolidayRunning = record.substring(28, 29).trim();
			trainStatus = record.substring(29, 30).trim();
			trainCategory = record.substring(30, 32).trim();
			trainIdentity = record.substring(32, 36).trim();
			headcode = record.substring(36, 40).trim();
			
			courseIndicator = record.substring(40, 41).trim();
			trainServiceCode = record.substring(41, 49).trim();
			portionId = record.substring(49, 50).trim();
			powerType = record.substring(50, 53).trim();
			timingLoad = record.substring(53, 57).trim();
			
			speed = record.substring(57, 60).trim();
			opCharacteristics = record.substring(60, 66).trim();
			trainClass = record.substring(66, 67).trim();
			sleepers = record.substring(67, 68).trim();
			reservations = record.substring(68, 69).trim();
			
			connectionIndicator = record.substring(69, 70).trim();
			cateringCode = record.substring(70, 74).trim();
			serviceBranding = record.substring(74, 78).trim();

			// Everything from index 79 to the end is taken and trimmed, so the line needs at least
			// 79 characters. A blank value falls back to P, so the key built by toString never has
			// an empty middle part.
			stpIndicator = record.substring(79).trim();
			if (stpIndicator.isEmpty())
			{
				stpIndicator = "P";
			}
		}
		
		@Override
		public String toString()
		{
			return trainUID + "_" + stpIndicator + "_" + dateRunsFrom;
		}
	}
	
	/**
	 * Six trimmed columns from index 2 to 23.
	 */
	static protected class RecordBX
	{
		protected String tractClass;
		protected String uicCode;
		protected String atocCode;
		protected String appTTCode;
		protected String rsid;
		protected String dataSource;

		protected RecordBX(String record)
		{
			tractClass = record.substring(2, 6).trim();
			uicCode = record.substring(6, 11).trim();
			atocCode = record.substring(11, 13).trim();
			appTTCode = record.substring(13, 14).trim();
			rsid = record.substring(14, 22).trim();
			dataSource = record.substring(22, 23).trim();
		}
	}

	/**
	 * The train attribute columns match RecordBS shifted 20 places left, after a tiploc and
	 * suffix; for example trainCategory is 10–12 here against 30–32 there. Traction, UIC and rsid
	 * follow up to index 75.
	 */
	static protected class RecordCR
	{
		protected String tiploc;
		protected String suffix;
		protected String trainCategory;
		protected String trainIdentity;
		protected String headcode;
		protected String courseIndicator;
		protected String trainServiceCode;
		protected String portionId;
		protected String powerType;
		protected String timingLoad;
		protected String speed;
		protected String opCharacteristics;
		protected String trainClass;
		protected String sleepers;
		protected String reservations;
		protected String connectionIndicator;
		protected String cateringCode;
		protected String serviceBranding;
		protected String tractionClass;
		protected String uicCode;
		protected String rsid;

		protected RecordCR(String record)
		{
			tiploc = record.substring(2, 9).trim();
			suffix = record.substring(9, 10).trim();
			trainCategory = record.substring(10, 12).trim();
			trainIdentity = record.substring(12, 16).trim();
			headcode = record.substring(16, 20).trim();
			
			courseIndicator = record.substring(20, 21).trim();
			trainServiceCode = record.substring(21, 29).trim();
			portionId = record.substring(29, 30).trim();
			powerType = record.substring(30, 33).trim();
			timingLoad = record.substring(33, 37).trim();
			
			speed = record.substring(37, 40).trim();
			opCharacteristics = record.substring(40, 46).trim();
			trainClass = record.substring(46, 47).trim();
			sleepers = record.substring(47, 48).trim();
			reservations = record.substring(48, 49).trim();
			
			connectionIndicator = record.substring(49, 50).trim();
			cateringCode = record.substring(50, 54).trim();
			serviceBranding = record.substring(54, 58).trim();

			tractionClass = record.substring(58, 62).trim();
			uicCode = record.substring(62, 67).trim();
			rsid = record.substring(67, 75).trim();
		}
	}
	
	/**
	 * Every field starts null and each subclass fills only the columns its layout has, so code
	 * reading a list of stops must expect null in the rest.
	 */
	static abstract protected class RecordL
	{
		protected String tiploc = null;
		protected String suffix = null;
		protected String schedArr = null;
		protected String schedDep = null;
		protected String schedPass = null;
		protected String pubArr = null;
		protected String pubDep = null;
		protected String platform = null;
		protected String line = null;
		protected String path = null;
		protected String activity = null;
		protected String engAllowance = null;
		protected String pathAllowance = null;
		protected String perfAllowance = null;
	}

	/**
	 * Only departure times are read in this layout; schedArr, schedPass, pubArr and path stay
	 * null.
	 */
	static protected class RecordLO extends RecordL
	{
		protected RecordLO(String record)
		{
			tiploc = record.substring(2, 9).trim();
			suffix = record.substring(9, 10).trim();
			schedDep = normalizzaTempo(record.substring(10, 15));
			pubDep = normalizzaTempoPub(record.substring(15, 19));
			platform = record.substring(19, 22).trim();
			line = record.substring(22, 25).trim();
			engAllowance = record.substring(25, 27).trim();
			pathAllowance = record.substring(27, 29).trim();
			// Activity is the only column left untrimmed, so it always keeps its twelve characters
			// and the position of each code within them.
			activity = record.substring(29, 41);
			perfAllowance = record.substring(41, 43).trim();
		}
	}
	
	static protected class RecordLI extends RecordL
	{
		protected RecordLI(String record)
		{
			tiploc = record.substring(2, 9).trim();
			suffix = record.substring(9, 10).trim();
			schedArr = normalizzaTempo(record.substring(10, 15));
			schedDep = normalizzaTempo(record.substring(15, 20));
			schedPass = normalizzaTempo(record.substring(20, 25));
			// A non-blank pass time means the public columns are skipped, leaving pubArr and
			// pubDep null even if those columns hold digits.
			if (schedPass == null)
			{
				pubArr = normalizzaTempoPub(record.substring(25, 29));
				pubDep = normalizzaTempoPub(record.substring(29, 33));
			}
			platform = record.substring(33, 36).trim();
			line = record.substring(36, 39).trim();
			path = record.substring(39, 42).trim();
			activity = record.substring(42, 54);
			engAllowance = record.substring(54, 56).trim();
			pathAllowance = record.substring(56, 58).trim();
			perfAllowance = record.substring(58, 60).trim();
		}
	}
	
	/**
	 * Only arrival times are read here; schedDep, schedPass, pubDep and line stay null.
	 */
	static protected class RecordLT extends RecordL
	{
		protected RecordLT(String record)
		{
			tiploc = record.substring(2, 9).trim();
			suffix = record.substring(9, 10).trim();
			schedArr = normalizzaTempo(record.substring(10, 15));
			pubArr = normalizzaTempoPub(record.substring(15, 19));
			platform = record.substring(19, 22).trim();
			path = record.substring(22, 25).trim();
			activity = record.substring(25, 37);
			
			// The allowances get empty strings rather than staying null, matching what the other
			// layouts give when their trimmed columns are blank.
			engAllowance = "";
			pathAllowance = "";
			perfAllowance = "";
		}
	}
	
	static protected class RecordHD
	{
		protected String mainframeIdentity;
		protected String userIdentity;
		@SuppressWarnings("unused")
		protected String relatedExtractDate;
		protected String dateOfExtract;
		protected String timeOfExtract;
		protected String currentFileRef;
		protected String currentFileVersion;
		protected String lastFileRef;
		protected String lastFileVersion;
		protected String bleedOffUpdateInd;
		protected String version;
		protected String userExtractStartDate;
		protected String userExtractEndDate;

		/**
		 * Reads columns up to index 60, so the line needs at least 60 characters.
		 */
		protected RecordHD(String record)
		{
			mainframeIdentity = record.substring(2, 22).trim();
			userIdentity = record.substring(7, 13).trim();
			relatedExtractDate = record.substring(16, 22).trim();
			dateOfExtract = record.substring(22, 28).trim();
			timeOfExtract = record.substring(28, 32).trim();
			currentFileRef = record.substring(32, 39).trim();
			currentFileVersion = record.substring(38, 39).trim();
			lastFileRef = record.substring(39, 46).trim();
			lastFileVersion = record.substring(45, 46).trim();
			bleedOffUpdateInd = record.substring(46, 47).trim();
			version = record.substring(47, 48).trim();
			userExtractStartDate = record.substring(48, 54).trim();
			userExtractEndDate = record.substring(54, 60).trim();
		}
	}
	
	static protected class RecordAA
	{
		protected String transactionType;
		protected String mainTrainUID;
		protected String associatedTrainUID;
		protected String dateRunsFrom;
		protected String dateRunsTo;
		protected String daysRun;
		protected String category;
		protected String dateInd;
		protected String location;
		protected String type;
		protected String stpIndicator;
		
		protected RecordAA(String record)
		{
			transactionType = record.substring(2, 3).trim();
			mainTrainUID = record.substring(3, 9).trim();
			associatedTrainUID = record.substring(9, 15).trim();
			dateRunsFrom = record.substring(15, 21).trim();
			dateRunsTo = record.substring(21, 27).trim();
			
			daysRun = record.substring(27, 34).trim();
			category = record.substring(34, 36).trim();
			dateInd = record.substring(36, 37).trim();
			location = record.substring(37, 44).trim();
			type = record.substring(47, 48).trim();
			
			// Unlike RecordBS, a blank value stays an empty string with no P default. The read
			// from index 79 means the line needs at least 79 characters.
			stpIndicator = record.substring(79).trim();
		}
	}
	
	/**
	 * Holds no data; the line passed in is ignored.
	 */
	static protected class RecordZZ
	{
		protected RecordZZ(String record)
		{
			//Do nothing
		}
	}

	/**
	 * The BS, BX and header slots stay null until assigned. The two lists start empty and keep
	 * their records in the order added. The fields are package-private, so only classes in this
	 * package can fill them.
	 */
	static protected class DatiPercorsoCIF
	{
		RecordHD hd = null;
		RecordBS bs = null;
		RecordBX bx = null;
		ArrayList<RecordCR> lcr = new ArrayList<RecordCR>();
		ArrayList<RecordL> ll = new ArrayList<RecordL>();
	}

	/**
	 * Turns a four-character HHMM field into HH:MM:SS; for example 0915 gives 09:15:00. A blank
	 * field and 0000 both give null, so a zero public time reads as no public time.
	 */
	private static String normalizzaTempoPub(String tempo)
	{
		if (tempo.trim().isEmpty()) return null;
		if (tempo.equals("0000")) return null;

		return tempo.substring(0, 2) + ":" + tempo.substring(2, 4)
				+ ":" + (tempo.contains("H") ? "30" : "00");
	}

	/**
	 * Same conversion for five-character fields, where an H anywhere adds 30 seconds: 1422H gives
	 * 14:22:30, and 1422 followed by a space gives 14:22:00. Only a blank field gives null, so
	 * 0000 here becomes 00:00:00.
	 */
	private static String normalizzaTempo(String tempo)
	{
		if (tempo.trim().isEmpty()) return null;
		
		return tempo.substring(0, 2) + ":" + tempo.substring(2, 4)
				+ ":" + (tempo.contains("H") ? "30" : "00");
	}
}
