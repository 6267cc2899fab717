/*
 * Writes a scenario through DBConnector on a freshly migrated database, then reads it back with a
 * second connector on a new connection. The writing side inserts the scenario row with plain SQL,
 * reads the code types to find the mandatory default, and then runs three transactions in order.
 * These are common data (station type, load factor, manager, arc type, train category),
 * infrastructure (two stations and the arc between them), and a timetable version holding one
 * train with a two-stop path. The reading side opens common data and timetable read transactions
 * and checks descriptions, the arc's end, the path and the version's user.
 */
package com.cymelia.motoreOrario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.db.TestDatabase;
import com.cymelia.motoreOrario.datiComuni.datamodel.DatiGestore;
import com.cymelia.motoreOrario.datiComuni.datamodel.StationLoadFactor;
import com.cymelia.motoreOrario.datiComuni.datamodel.TipiCodice;
import com.cymelia.motoreOrario.datiComuni.datamodel.TipiDiArco;
import com.cymelia.motoreOrario.datiComuni.datamodel.TipiDiLocalita;
import com.cymelia.motoreOrario.strutture.DatiVersioneOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiStationLoadFactor;
import com.cymelia.strutture.DatiTipoDiArco;
import com.cymelia.strutture.DatiTipoDiLocalita;
import com.cymelia.strutture.DatiTrenoSingolo;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.Color;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The program's DBConnector on a database just built by the migrations: it writes the common data,
 * the infrastructure and a train of a scenario, each in its own transaction, and reads them back
 * with a new connector as opening the scenario does.
 */
class DBConnectorScenarioTest {

	/** A stand-in for the listeners of the data model: it answers with default values. */
	@SuppressWarnings("unchecked")
	private static <T> T nessunEffetto(Class<T> tipo) {
		// Boolean methods answer false, object and void methods get null, and methods with any
		// other primitive result throw.
		return (T) Proxy.newProxyInstance(tipo.getClassLoader(), new Class<?>[] { tipo }, (proxy, metodo, argomenti) -> {
			if (metodo.getReturnType() == boolean.class)
				return false;
			// Returning null for a primitive result would make the proxy throw a
			// NullPointerException, so the exception here names the method instead.
			if (metodo.getReturnType().isPrimitive() && metodo.getReturnType() != void.class)
				throw new UnsupportedOperationException(metodo.getName());
			return null;
		});
	}

	private static DBConnector connettore(Connection con, int idScenario) {
		// Both listener arguments are nessunEffetto proxies, so notifications have no effect and
		// any call with a non-boolean primitive result throws.
		return new DBConnector(con, idScenario, true, nessunEffetto(ISegnalazioneModifiche.class), nessunEffetto(IGeneratoreIDs.class));
	}

	/** The scenario row, as the scenario dialog (com.cymelia.base.DBConnector) writes it. */
	private static int nuovoScenario(Connection con) throws SQLException {
		// RETURNING hands back the generated IDScenario, so the insert is run with executeQuery
		// and read as a one-row result.
		try (PreparedStatement ps = con.prepareStatement("INSERT INTO \"tblScenario\" (\"Descrizione\",\"DataInizio\",\"DataFine\",\"HashCodeScenario\",\"VersioniAttivate\")"
				+ " VALUES (?,?,?,?,?) RETURNING \"IDScenario\"")) {
			ps.setString(1, "Timetable 2024");
			ps.setDate(2, Date.valueOf("2024-01-01"));
			ps.setDate(3, Date.valueOf("2024-12-31"));
			ps.setString(4, "0123456789abcdef");
			ps.setBoolean(5, true);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	private static DatiLocalita stazione(DBConnector dbc, IDatiTipoCodice nome, String descrizione, DatiTipoDiLocalita tipo,
			DatiStationLoadFactor carico, DatiGestore gestore) throws SQLException {
		// Each station takes a fresh ID from the connector and a random UUID; its description is
		// keyed by the code type's ID, not by the code type object.
		DatiLocalita dl = new DatiLocalita(true);
		dl.idLocalita = dbc.getNuovoIDLocalita();
		dl.uuid = java.util.UUID.randomUUID().toString();
		dl.idGestore = gestore.getID();
		dl.setTipo(tipo);
		dl.setStationLoadFactor(carico);
		dl.mappaDescrizioni.put(nome.getID(), descrizione);
		return dl;
	}

	@Test
	void writesAndReadsAScenario() throws SQLException {
		// The schema starts empty and is migrated; the migration must report success before
		// anything is written.
		TestDatabase.svuota();
		assertTrue(TestDatabase.flyway().migrate().success);
		int idScenario;
		int idTreno;
		int idVersione;
		DatiLocalita trieste;
		DatiLocalita monfalcone;
		DatiArco arco;
		IDatiTipoCodice nome;
		try (Connection con = TestDatabase.connetti()) {
			idScenario = nuovoScenario(con);
			DBConnector dbc = connettore(con, idScenario);

			// common data: the mandatory code type of a new database, then what a station needs
			assertTrue(dbc.iniziaTransazioneLetturaDatiComuni() > 0);
			TipiCodice tipiCodice = dbc.leggiTipiCodice(new HashMap<>(), new HashMap<>());
			assertFalse(dbc.commitLetturaDatiComuni());
			nome = tipiCodice.getTipoCodiceObbligatorioDefault();
			assertNotNull(nome);

			// This write transaction begins with 0, and its commit must give a positive value;
			// everything added between takes its ID from this connector.
			assertEquals(0, dbc.iniziaTransazioneScritturaDatiComuni());
			ISegnalazioneModifiche segnalazione = nessunEffetto(ISegnalazioneModifiche.class);
			DatiTipoDiLocalita tipoStazione = DatiTipoDiLocalita.creaNuovo(nome, "Station", dbc.getNuovoIDTipoLocalita(), null, null, segnalazione);
			dbc.aggiungiTipoDiLocalita(tipoStazione);
			DatiStationLoadFactor carico = DatiStationLoadFactor.creaNuovo(dbc.getNuovoIDStationLoadFactor(), "Normal", null);
			dbc.aggiungiStationLoadFactor(carico);
			// The manager's description is under the default code type, and the same no-effect
			// listener is shared with the other new items.
			DatiGestore gestore = new DatiGestore(dbc.getNuovoIDGestore(), true, true, Color.BLUE, Map.of(nome, "Network"), segnalazione, null, true);
			dbc.aggiungiGestore(gestore);
			DatiTipoDiArco doppioBinario = DatiTipoDiArco.creaNuovo(nome, "Double track", dbc.getNuovoIDTipoArco(), null, segnalazione);
			dbc.aggiungiTipoDiArco(doppioBinario);
			DatiCategoriaTreno regionale = DatiCategoriaTreno.creaNuovo(nome, "Regional", dbc.getNuovoIDCategoria(), null, segnalazione);
			dbc.aggiungiCategoriaTreno(regionale);
			assertTrue(dbc.commitScritturaDatiComuni() > 0);

			// infrastructure: two stations and the arc between them
			dbc.iniziaTransazioneScritturaInfrastruttura();
			trieste = stazione(dbc, nome, "Trieste", tipoStazione, carico, gestore);
			monfalcone = stazione(dbc, nome, "Monfalcone", tipoStazione, carico, gestore);
			// The stations are added before the arc, whose two ends refer to their IDs.
			dbc.aggiungiLocalita(tipiCodice, Set.of(trieste, monfalcone));
			arco = new DatiArco(true);
			arco.idArco = dbc.getNuovoIDArco();
			arco.idLocalitaProvenienza = trieste.idLocalita;
			arco.idLocalitaDestinazione = monfalcone.idLocalita;
			arco.idGestore = gestore.getID();
			arco.lunghezza = 28500;
			arco.setTipo(doppioBinario);
			arco.mappaDescrizioni.put(nome.getID(), "Trieste - Monfalcone");
			dbc.aggiungiArchi(tipiCodice, Set.of(arco));
			// The infrastructure date is updated inside the same transaction, before its commit.
			dbc.aggiornaDataInfrastruttura();
			assertFalse(dbc.commitScritturaInfrastruttura());

			// timetable: a new version with a train from Trieste to Monfalcone
			DatiVersioneOrario versione = dbc.iniziaTransazioneScritturaOrario("planner");
			idVersione = versione.idVersione;
			assertTrue(idVersione > 0);
			idTreno = dbc.getNuovoIDTreno();
			IDTreno id = new IDTreno(idTreno);
			DatiTrenoSingolo treno = new DatiTrenoSingolo();
			treno.idTreno = idTreno;
			treno.idCategoria = regionale.getID();
			treno.nome = "R 2201";
			treno.attivo = true;
			dbc.aggiungiTrenoSingolo(id, idVersione, treno);
			DatiPercorsoLocalita partenza = new DatiPercorsoLocalita();
			// passaggio numbers the stops in order: 1 departs from Trieste, 2 arrives at
			// Monfalcone.
			partenza.passaggio = 1;
			partenza.idLocalita = trieste.idLocalita;
			partenza.tipoPassaggio = TipoPassaggio.PARTENZA;
			// Times count seconds from midnight: 8 * 3600 is 08:00, and adding the arc's minimum
			// running time of 1500 seconds gives the 08:25 arrival.
			partenza.oraPartenza = 8 * 3600;
			// The arc to the next stop hangs on the departure stop; the arrival stop carries none.
			partenza.datiPercorsoArco = new DatiPercorsoArco();
			partenza.datiPercorsoArco.idArco = arco.idArco;
			partenza.datiPercorsoArco.tempoPercorrenzaMinimo = 1500;
			DatiPercorsoLocalita arrivo = new DatiPercorsoLocalita();
			arrivo.passaggio = 2;
			arrivo.idLocalita = monfalcone.idLocalita;
			arrivo.tipoPassaggio = TipoPassaggio.ARRIVO;
			arrivo.oraArrivo = 8 * 3600 + 1500;
			dbc.scriviPercorsoTreno(id, new LinkedList<>(List.of(partenza, arrivo)), idVersione);
			assertFalse(dbc.commitScritturaOrario(idVersione));
		}

		// A second connection and connector, so every value checked below comes from the database
		// and not from the first connector's objects.
		try (Connection con = TestDatabase.connetti()) {
			DBConnector dbc = connettore(con, idScenario);
			assertTrue(dbc.iniziaTransazioneLetturaDatiComuni() > 0);
			TipiCodice tipiCodice = dbc.leggiTipiCodice(new HashMap<>(), new HashMap<>());
			// The reading methods get a no-effect proxy of InterfacciaOrario.
			InterfacciaOrario io = nessunEffetto(InterfacciaOrario.class);
			TipiDiLocalita tipi = dbc.leggiTipiDiLocalita(tipiCodice, io);
			TipiDiArco tipiArco = dbc.leggiTipiDiArco(tipiCodice, io);
			StationLoadFactor carichi = dbc.leggiStationLoadFactor(io);
			assertFalse(dbc.commitLetturaDatiComuni());
			// Only one locality type was written, so the first in the ordered list must be
			// Station.
			assertEquals("Station", tipi.getTipiDiLocalitaOrdinati().get(0).getDescrizione(tipiCodice.getTipoCodiceObbligatorioDefault()));

			// The read transaction opens on the version written above, which it returns.
			assertEquals(idVersione, dbc.iniziaTransazioneLetturaOrario());
			// Localities are mapped with the types and load factors just read, so the load
			// factor's description can be checked through the station.
			Map<Integer, DatiLocalita> localita = dbc.mapLocalita(tipiCodice, tipi.getTipiDiLocalitaOrdinati(), carichi.getListaStationLoadFactor());
			assertEquals("Trieste", localita.get(trieste.idLocalita).mappaDescrizioni.get(nome.getID()));
			assertEquals("Normal", localita.get(monfalcone.idLocalita).getStationLoadFactor().getDescrizione());
			DatiArco letto = dbc.mapArchi(tipiCodice, tipiArco.getTipiDiArcoOrdinati()).get(arco.idArco);
			assertEquals(monfalcone.idLocalita, letto.idLocalitaDestinazione);
			assertEquals("Trieste - Monfalcone", letto.mappaDescrizioni.get(nome.getID()));
			// leggiPercorsoTreni takes the trains to read as map keys; an empty DatiTrenoSingolo
			// is enough as the value.
			HashMap<IDTreno, DatiTrenoSingolo> treni = new HashMap<>();
			IDTreno id = new IDTreno(idTreno);
			treni.put(id, new DatiTrenoSingolo());
			LinkedList<DatiPercorsoLocalita> percorso = dbc.leggiPercorsoTreni(treni).get(id);
			assertEquals(2, percorso.size());
			assertEquals(trieste.idLocalita, percorso.get(0).idLocalita);
			assertEquals(arco.idArco, percorso.get(0).datiPercorsoArco.idArco);
			// The arrival written above, 8 * 3600 + 1500, compared as an Integer.
			assertEquals(Integer.valueOf(8 * 3600 + 1500), percorso.get(1).oraArrivo);
			assertEquals("planner", dbc.leggiVersioniOrario().get(idVersione).utente);
			assertFalse(dbc.commitLetturaOrario(idVersione));
		}
	}
}
