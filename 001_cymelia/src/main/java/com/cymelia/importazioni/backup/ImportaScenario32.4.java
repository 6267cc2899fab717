package com.cymelia.importazioni.backup;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.ot.Posizione;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiScenario;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoDiLocalita;
import java.sql.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.xml.sax.Attributes;

/**
 * Reads a scenario element from the import stream, consolidates the station load factor
 * conversions, and writes the simulation files and areas with their locations and polygons
 * to the database.
 */
public class ImportaScenario32 implements ImportaScenario{
	
	private DBConnector con;

	private InterfacciaOrario interfacciaOrario;

	private Map<Integer, IDatiTipoDiLocalita> conversioneTipiDiLocalita;
	private Map<Integer, IDatiStationLoadFactor> conversioneStationLoadFactor;
	private Map<Integer, DatiLocalita> conversioneLocalita;

	private final HashMap<Integer, String> descrizioniFileSim = new HashMap<>();
	private final HashMap<Integer, String> descrizioniAreeSim = new HashMap<>();
	private final HashMap<Integer, String> uuidAreeSim = new HashMap<>();
	private final HashMap<Integer, LinkedList<Posizione>> poligoniFileSim = new HashMap<>();
	private final HashMap<Integer, LinkedList<Posizione>> poligoniAreeSim = new HashMap<>();
	private final Map<Integer,Set<Integer>> fileSimDaScrivere = new HashMap<>();
	private final Map<Integer,Set<Integer>> areaSimDaScrivere = new HashMap<>();

	/**
	 * Fills the map only when it is null or empty, so a conversion map supplied beforehand is kept
	 * as is and repeated calls do no further lookups.
	 */
	private void consolidaConversioneStationLoadFactor(){
		if(conversioneStationLoadFactor == null){
			conversioneStationLoadFactor = new HashMap<>();
		}
		if(conversioneStationLoadFactor.isEmpty()){
			for( int id : conversioneTipiDiLocalita.keySet()){
				IDatiTipoDiLocalita dtdl = conversioneTipiDiLocalita.get(id);
				// Each location type is matched to a station load factor by its description in the
				// default mandatory code type; a missing one is created, so every type ID ends up
				// with a non-null entry.
				IDatiStationLoadFactor dslf = interfacciaOrario.getDatiComuni().getStationLoadFactor().getStationLoadFactorDaNome(dtdl.getDescrizione(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault()));
				if( dslf == null ){
					dslf = interfacciaOrario.getDatiComuni().getStationLoadFactor().nuovoStationLoadFactor(dtdl.getDescrizione( interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault()));
				}
				conversioneStationLoadFactor.put(dtdl.getID(), dslf);
			}
		}
	}

	/**
	 * Returns null for any element other than "scenario"; absent date attributes stay null rather
	 * than failing.
	 */
	public DatiScenario startElementScenario(String name, Attributes attr) {
		DatiScenario ds = null;
		if (name.equals("scenario")) {
			String descrizione = null;
			Date dataInizio = null;
			Date dataFine = null;
			for (int i = 0; i < attr.getLength(); i++) {
				if (attr.getQName(i).equals("descrizione")) {
					descrizione = attr.getValue(i);
				}
				if (attr.getQName(i).equals("datainizio")) {
					// The attribute holds epoch milliseconds, so a non-numeric value throws
					// NumberFormatException and aborts the element.
					dataInizio = new Date(Long.parseLong(attr.getValue(i)));
				}
				if (attr.getQName(i).equals("datafine")) {
					dataFine = new Date(Long.parseLong(attr.getValue(i)));
				}
			}
			ds = new DatiScenario(dataInizio, dataFine, descrizione);
		}
		return ds;
	}

	/**
	 * Old IDs from the stream are keys in every map here; they are never written to the database,
	 * which assigns new IDs.
	 */
	public void terminaSalvataggio() {
		for(Map.Entry<Integer, String> eisi : descrizioniFileSim.entrySet() ){
			int idFile = con.aggiungiFileSimulazione(eisi.getValue());
			// A non-positive ID means the file was not added, so its locations and polygon are
			// skipped.
			if( idFile > 0 ){
				Set<Integer> setLoc = fileSimDaScrivere.get(eisi.getKey());
				if( setLoc != null ){
					HashSet<Integer> setLocNew = new HashSet<>();
					// Locations with no entry in conversioneLocalita are dropped silently, so the
					// written set can be smaller than the imported one, or empty.
					for( int idLocOld : setLoc ){
						DatiLocalita dlNew = conversioneLocalita.get(idLocOld);
						if( dlNew != null ){
							setLocNew.add(dlNew.idLocalita);
						}
					}
					con.assegnaLocalitaAFileSimulazione(idFile, setLocNew);
				}
				LinkedList<Posizione> listPos = poligoniFileSim.get( eisi.getKey() );
				if( listPos != null ){
					con.salvaPoligonoFileSimulazione(idFile, listPos);
				}
			}
		}
		for(Map.Entry<Integer, String> eisi : descrizioniAreeSim.entrySet() ){
			String uuid = uuidAreeSim.get(eisi.getKey());
			// Areas read without a UUID get a fresh random one, so re-importing them creates
			// distinct identifiers.
			uuid = (uuid == null)?UUID.randomUUID().toString():uuid;
			int idArea = con.aggiungiAreaSimulazione(eisi.getValue(), uuid);
			if( idArea > 0 ){
				Set<Integer> setLoc = areaSimDaScrivere.get(eisi.getKey());
				if( setLoc != null ){
					HashSet<Integer> setLocNew = new HashSet<>();
					for( int idLocOld : setLoc ){
						DatiLocalita dlNew = conversioneLocalita.get(idLocOld);
						if( dlNew != null ){
							setLocNew.add(dlNew.idLocalita);
						}
					}
					con.assegnaLocalitaAdAreaSimulazione(idArea, setLocNew);
				}
				LinkedList<Posizione> listPos = poligoniAreeSim.get( eisi.getKey() );
				if( listPos != null ){
					con.salvaPoligonoAreaSimulazione(idArea, listPos);
				}
			}
		}
	}
}
