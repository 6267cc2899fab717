/*
 * Turns a pair of coordinate strings typed by the user into a Coordinate, using one of four
 * indexed transformation options. A caller lists the option labels with getTransformNames and
 * getTransformOptions, passes the chosen indexes to setTransform, and then calls convert for each
 * point. setTransform sets three pieces of shared state: the projection to invert, an optional
 * Molodensky datum shift, and the parsing mode read by parseCoordinates. Until setTransform is
 * called, convert parses plain decimals and applies no transformation. The constructor loads
 * localized labels and ends the process if they cannot be used.
 */
package com.cymelia.fondamentali.conversioneCoordinate;

import com.cymelia.main.TrenoMain;

import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CoordinateDialog {
	/**
	 * Localized labels, filled by the constructor, which ends the process rather than leave this
	 * null.
	 */
	private ResourceBundle testi = null;
	/**
	 * Projection whose inverse convert applies; it is null for options 0 and 1, so convert skips
	 * that step.
	 */
	private CoordTransform coordTranform;
	/**
	 * Datum shift applied after the projection inverse; only option 3 sets it.
	 */
	private MolodenskyTransformation molodenskyTransform;
	/**
	 * Parsing mode read by parseCoordinates: 0 for plain decimal numbers, 1 for degrees and
	 * minutes with a hemisphere letter.
	 */
	private int parsing;

	public CoordinateDialog(TrenoMain trenoMain) {
		super();
		
		try{
			// The bundle is looked up for the application's language; a missing bundle or a
			// missing VersioneProgramma key both throw MissingResourceException, which ends the
			// process.
			testi = ResourceBundle.getBundle("com.cymelia.fondamentali.conversioneCoordinate.testi",TrenoMain.lingua);
			
			//Se il file testi è di una versione differente dalla versione del programma non carica il programma
			String versioneTesti = testi.getString("VersioneProgramma");
			
			// A bundle whose version string differs from the program version also ends the
			// process, with exit status 0.
			if(!versioneTesti.equals(TrenoMain.versioneProgramma))
				System.exit(0);
			
		}catch (MissingResourceException e){
			System.exit(0);
		}
		
		parsing = 0;
	}
	
	/**
	 * Richiede i nomi di tutte le tranformazioni possibili.
	 */
	public LinkedList<String> getTransformNames(){
		// The list position is the nameID that getTransformOptions and setTransform expect: 0 and
		// 1 are the two geographic formats, 2 is UTM, 3 is Gauss-Boaga.
		LinkedList<String> dist = new LinkedList<String>();
		//0
		dist.add(testi.getString("ImportaInfrastrutturaDaCSV.geografiche1"));
		//1
		dist.add(testi.getString("ImportaInfrastrutturaDaCSV.geografiche2"));
		//2
		dist.add(testi.getString("ImportaInfrastrutturaDaCSV.utm"));
		//3
		dist.add(testi.getString("ImportaInfrastrutturaDaCSV.gaussBoagaIT"));
			
		return dist;
	}
	
	/**
	 * Richiede le opzioni disponibili per una certa proiezione
	 * @param nameID che rappresenta la proiezione.
	 */
	public LinkedList<String> getTransformOptions(int nameID){
		LinkedList<String> dist = new LinkedList<String>();
		
		// Each list position is the zoneID that setTransform expects for the same nameID; an
		// unknown nameID gets an empty list.
		if(nameID == 0){
			dist.add("<none>");
			
			return dist;
		}else if(nameID == 1){
			dist.add("<none>");
			
			return dist;
		}else if(nameID == 2){		
			// Sixty southern zones counting down from 60 to 1, then sixty northern zones from 1 to
			// 60, so position 0 is south zone 60, 59 is south zone 1, 60 is north zone 1 and 119
			// is north zone 60.
			dist.add("-60(174°E - 180°E - Southern Hemisphere)");
			dist.add("-59(168°E - 174°E - Southern Hemisphere)");
			dist.add("-58(162°E - 168°E - Southern Hemisphere)");
			dist.add("-57(156°E - 162°E - Southern Hemisphere)");
			dist.add("-56(150°E - 156°E - Southern Hemisphere)");
			dist.add("-55(144°E - 150°E - Southern Hemisphere)");
			dist.add("-54(138°E - 144°E - Southern Hemisphere)");
			dist.add("-53(132°E - 138°E - Southern Hemisphere)");
			dist.add("-52(126°E - 132°E - Southern Hemisphere)");
			dist.add("-51(120°E - 126°E - Southern Hemisphere)");
			dist.add("-50(114°E - 120°E - Southern Hemisphere)");
			dist.add("-49(108°E - 114°E - Southern Hemisphere)");
			dist.add("-48(102°E - 108°E - Southern Hemisphere)");
			dist.add("-47(96°E - 102°E - Southern Hemisphere)");
			dist.add("-46(90°E - 96°E - Southern Hemisphere)");
			dist.add("-45(84°E - 90°E - Southern Hemisphere)");
			dist.add("-44(78°E - 84°E - Southern Hemisphere)");
			dist.add("-43(72°E - 78°E - Southern Hemisphere)");
			dist.add("-42(66°E - 72°E - Southern Hemisphere)");
			dist.add("-41(60°E - 66°E - Southern Hemisphere)");
			dist.add("-40(54°E - 60°E - Southern Hemisphere)");
			dist.add("-39(48°E - 54°E - Southern Hemisphere)");
			dist.add("-38(42°E - 48°E - Southern Hemisphere)");
			dist.add("-37(36°E - 42°E - Southern Hemisphere)");
			dist.add("-36(30°E - 36°E - Southern Hemisphere)");
			dist.add("-35(24°E - 30°E - Southern Hemisphere)");
			dist.add("-34(18°E - 24°E - Southern Hemisphere)");
			dist.add("-33(12°E - 18°E - Southern Hemisphere)");
			dist.add("-32(6°E - 12°E - Southern Hemisphere)");
			dist.add("-31(0°E - 6°E - Southern Hemisphere)");
			dist.add("-30(6°W - 0°W - Southern Hemisphere)");
			dist.add("-29(12°W - 6°W - Southern Hemisphere)");
			dist.add("-28(18°W - 12°W - Southern Hemisphere)");
			dist.add("-27(24°W - 18°W - Southern Hemisphere)");
			dist.add("-26(30°W - 24°W - Southern Hemisphere)");
			dist.add("-25(36°W - 30°W - Southern Hemisphere)");
			dist.add("-24(42°W - 36°W - Southern Hemisphere)");
			dist.add("-23(48°W - 42°W - Southern Hemisphere)");
			dist.add("-22(54°W - 48°W - Southern Hemisphere)");
			dist.add("-21(60°W - 54°W - Southern Hemisphere)");
			dist.add("-20(66°W - 60°W - Southern Hemisphere)");
			dist.add("-19(72°W - 66°W - Southern Hemisphere)");
			dist.add("-18(78°W - 72°W - Southern Hemisphere)");
			dist.add("-17(84°W - 78°W - Southern Hemisphere)");
			dist.add("-16(90°W - 84°W - Southern Hemisphere)");
			dist.add("-15(96°W - 90°W - Southern Hemisphere)");
			dist.add("-14(102°W - 96°W - Southern Hemisphere)");
			dist.add("-13(108°W - 102°W - Southern Hemisphere)");
			dist.add("-12(114°W - 108°W - Southern Hemisphere)");
			dist.add("-11(120°W - 114°W - Southern Hemisphere)");
			dist.add("-10(126°W - 120°W - Southern Hemisphere)");
			dist.add("-9(132°W - 126°W - Southern Hemisphere)");
			dist.add("-8(138°W - 132°W - Southern Hemisphere)");
			dist.add("-7(144°W - 138°W - Southern Hemisphere)");
			dist.add("-6(150°W - 144°W - Southern Hemisphere)");
			dist.add("-5(156°W - 150°W - Southern Hemisphere)");
			dist.add("-4(162°W - 156°W - Southern Hemisphere)");
			dist.add("-3(168°W - 162°W - Southern Hemisphere)");
			dist.add("-2(174°W - 168°W - Southern Hemisphere)");
			dist.add("-1(180°W - 174°W - Southern Hemisphere)");
			dist.add("1(180°W - 174°W - Northern Hemisphere)");
			dist.add("2(174°W - 168°W - Northern Hemisphere)");
			dist.add("3(168°W - 162°W - Northern Hemisphere)");
			dist.add("4(162°W - 156°W - Northern Hemisphere)");
			dist.add("5(156°W - 150°W - Northern Hemisphere)");
			dist.add("6(150°W - 144°W - Northern Hemisphere)");
			dist.add("7(144°W - 138°W - Northern Hemisphere)");
			dist.add("8(138°W - 132°W - Northern Hemisphere)");
			dist.add("9(132°W - 126°W - Northern Hemisphere)");
			dist.add("10(126°W - 120°W - Northern Hemisphere)");
			dist.add("11(120°W - 114°W - Northern Hemisphere)");
			dist.add("12(114°W - 108°W - Northern Hemisphere)");
			dist.add("13(108°W - 102°W - Northern Hemisphere)");
			dist.add("14(102°W - 96°W - Northern Hemisphere)");
			dist.add("15(96°W - 90°W - Northern Hemisphere)");
			dist.add("16(90°W - 84°W - Northern Hemisphere)");
			dist.add("17(84°W - 78°W - Northern Hemisphere)");
			dist.add("18(78°W - 72°W - Northern Hemisphere)");
			dist.add("19(72°W - 66°W - Northern Hemisphere)");
			dist.add("20(66°W - 60°W - Northern Hemisphere)");
			dist.add("21(60°W - 54°W - Northern Hemisphere)");
			dist.add("22(54°W - 48°W - Northern Hemisphere)");
			dist.add("23(48°W - 42°W - Northern Hemisphere)");
			dist.add("24(42°W - 36°W - Northern Hemisphere)");
			dist.add("25(36°W - 30°W - Northern Hemisphere)");
			dist.add("26(30°W - 24°W - Northern Hemisphere)");
			dist.add("27(24°W - 18°W - Northern Hemisphere)");
			dist.add("28(18°W - 12°W - Northern Hemisphere)");
			dist.add("29(12°W - 6°W - Northern Hemisphere)");
			dist.add("30(6°W - 0°W - Northern Hemisphere)");
			dist.add("31(0°E - 6°E - Northern Hemisphere)");
			dist.add("32(6°E - 12°E - Northern Hemisphere)");
			dist.add("33(12°E - 18°E - Northern Hemisphere)");
			dist.add("34(18°E - 24°E - Northern Hemisphere)");
			dist.add("35(24°E - 30°E - Northern Hemisphere)");
			dist.add("36(30°E - 36°E - Northern Hemisphere)");
			dist.add("37(36°E - 42°E - Northern Hemisphere)");
			dist.add("38(42°E - 48°E - Northern Hemisphere)");
			dist.add("39(48°E - 54°E - Northern Hemisphere)");
			dist.add("40(54°E - 60°E - Northern Hemisphere)");
			dist.add("41(60°E - 66°E - Northern Hemisphere)");
			dist.add("42(66°E - 72°E - Northern Hemisphere)");
			dist.add("43(72°E - 78°E - Northern Hemisphere)");
			dist.add("44(78°E - 84°E - Northern Hemisphere)");
			dist.add("45(84°E - 90°E - Northern Hemisphere)");
			dist.add("46(90°E - 96°E - Northern Hemisphere)");
			dist.add("47(96°E - 102°E - Northern Hemisphere)");
			dist.add("48(102°E - 108°E - Northern Hemisphere)");
			dist.add("49(108°E - 114°E - Northern Hemisphere)");
			dist.add("50(114°E - 120°E - Northern Hemisphere)");
			dist.add("51(120°E - 126°E - Northern Hemisphere)");
			dist.add("52(126°E - 132°E - Northern Hemisphere)");
			dist.add("53(132°E - 138°E - Northern Hemisphere)");
			dist.add("54(138°E - 144°E - Northern Hemisphere)");
			dist.add("55(144°E - 150°E - Northern Hemisphere)");
			dist.add("56(150°E - 156°E - Northern Hemisphere)");
			dist.add("57(156°E - 162°E - Northern Hemisphere)");
			dist.add("58(162°E - 168°E - Northern Hemisphere)");
			dist.add("59(168°E - 174°E - Northern Hemisphere)");
			dist.add("60(174°E - 180°E - Northern Hemisphere)");
			
			return dist;
		}else if(nameID == 3){
			//0
			dist.add("West - Zone 1 (6°E - 12°E)");
			
			//1
			dist.add("East - Zone 2 (12°E - 18°E)");
			
			return dist;
		}			
				
		return dist;
	}
	
	/**
	 * Imposta la transformazione geografica che si vuole utilizzare
	 * @param nameID indice della trasformazione
	 * @param zoneID indice della zona
	 * @return true se l'impostazione è andata a buon fine, false altrimenti.
	 */
	public boolean setTransform(int nameID, int zoneID){
		// Both geographic options drop any earlier projection and datum shift, so convert only
		// parses; they differ just in the parsing mode.
		if(nameID == 0){
			coordTranform = null;
			molodenskyTransform = null;
			//non servono parsing
			parsing = 0;
			
			return true;
		}else if(nameID == 1){
			coordTranform = null;
			molodenskyTransform = null;
			//parsing in gradi e primi
			parsing = 1;
			
			return true;
		}else if(nameID == 2){
			molodenskyTransform = null;
			int zone = -1;
			boolean northernEmisphere = true;
			
			// Inverts the list order of getTransformOptions: zoneID 0 gives south zone 60, 59
			// gives south zone 1, 60 gives north zone 1 and 119 gives north zone 60; 120 or more
			// returns false and coordTranform keeps its previous value.
			if(zoneID < 60){
				northernEmisphere = false;
				zone = 60 - zoneID;
			}else{
				northernEmisphere = true;
				
				if(zoneID < 120){
					zone = zoneID - 59;
				}else{
					return false;
				}
			}
			
			UTMTransform utmTransform = new UTMTransform();
			utmTransform.setNorthernHemisphere(northernEmisphere);
			utmTransform.setZone(zone);
			
			coordTranform = utmTransform;
			//niente parsing
			parsing = 0;
			
			return true;
		}else if(nameID == 3){
			// Gauss-Boaga takes list position 0 or 1 as zone 1 or 2; any other zoneID falls
			// through to return false with the earlier state unchanged.
			if(zoneID >= 0 && zoneID <= 1){
				GaussBoagaTransform gbTransform = new GaussBoagaTransform();
				gbTransform.setZone(zoneID+1);
				
				coordTranform = gbTransform;
				// The datum shift is built on the International 1924 ellipsoid with the parameters
				// shown; convert applies its inverse after the projection inverse.
				molodenskyTransform = new MolodenskyTransformation("ED50", Ellipsoid.int1924Ellipsoid(), -87.0, -98.0, -121.0, 0.0, 0.0, 0.0);
				//niente parsing
				parsing = 0;
				
				return true;
			}
		}else{
			return false;
		}
		return false;
	}
	
	/**
	 * Converte le coordinate indicate nelle coordinate da utilizzare.
	 * @param dx coordinata x
	 * @param dy coordinata y
	 */
	public Coordinate convert(String dx, String dy){
		// Parsing follows the mode set by setTransform; when a step is skipped, the same
		// Coordinate object is passed on to the next one.
		Coordinate in = parseCoordinates(dx, dy);
		
		Coordinate intermediate = in;
		
		// The steps run in a fixed order, projection inverse first and then datum shift inverse,
		// each only when it is set.
		if(coordTranform != null)
			intermediate = coordTranform.inverse(in);
		
		Coordinate out = intermediate;
		if(molodenskyTransform != null)
			out = molodenskyTransform.inverse(intermediate);
		
		// Only transformed results go through Math.toDegrees, which treats the values as radians;
		// input that was only parsed is returned as given. Example: a result x of Math.PI/4
		// becomes 45.0.
		if(coordTranform != null || molodenskyTransform != null){
			out.setX(Math.toDegrees(out.getX()));
			out.setY(Math.toDegrees(out.getY()));
		}
		
		return out;
	}

	/**
	 * Permette di effettuare il parsing delle coordinate da utilizzare.
	 * A seconda del sistema le coordinate possono essere:
	 * <ul>
	 * <li>numeri decimali</li>
	 * <li>in gradi e primi con il carattere dell'emisfero, per esempio: "45° 30.5' N"</li>
	 * </ul>
	 * Restituisce null se il tipo di parsing impostato non è riconosciuto.
	 * 
	 * @param dx coordinata x
	 * @param dy coordinata y
	 */
	private Coordinate parseCoordinates(String dx, String dy){
		Coordinate in = new Coordinate();
		
		// In mode 0 both strings must be plain decimal numbers, or Double.parseDouble throws
		// NumberFormatException.
		if(parsing == 0){
			in.setX(Double.parseDouble(dx));
			in.setY(Double.parseDouble(dy));
			
			return in;
		}else if(parsing == 1){
			int indexDegree, indexMinute;
			String gradi, primi;
			String eo, ns;
			
			// Degrees are the text before the degree sign, minutes the text between it and the
			// apostrophe, and the hemisphere letter is whatever follows; a string lacking either
			// sign makes indexOf return -1 and substring throw.
			indexDegree = dx.indexOf("°");
			gradi = dx.substring(0,indexDegree).trim();
			indexMinute = dx.indexOf("'");
			primi = dx.substring(indexDegree+1,indexMinute).trim();
			eo = dx.substring(indexMinute+1).trim();
			
			// Degrees must be an integer while minutes may be decimal: "45° 30.5' N" gives 45 +
			// 30.5/60 = 45.5083.
			double x = (double) Integer.parseInt(gradi) + ( Double.parseDouble(primi) / 60.0 );
			
			//Est positivo, Ovest negativo
			if(eo.equalsIgnoreCase("E")){
				in.setX(x);
			}else{
				// Any letter other than E, including an empty string, makes the longitude
				// negative.
				in.setX(-x);
			}
			
			indexDegree = dy.indexOf("°");
			gradi = dy.substring(0,indexDegree).trim();
			indexMinute = dy.indexOf("'");
			primi = dy.substring(indexDegree+1,indexMinute).trim();
			ns = dy.substring(indexMinute+1).trim();
			
			double y = (double) Integer.parseInt(gradi) + ( Double.parseDouble(primi) / 60.0 );

			// Likewise, any letter other than N, such as S, makes the latitude negative.
			if(ns.equalsIgnoreCase("N")){
				in.setY(y);
			}else{
				in.setY(-y);
			}
			
			return in;
		}else{
			// Reached only if parsing holds a value other than 0 or 1, which neither the
			// constructor nor setTransform ever assigns.
			return null;
		}
	}
}
