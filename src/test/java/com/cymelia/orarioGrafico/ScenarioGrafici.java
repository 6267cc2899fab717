package com.cymelia.orarioGrafico;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.TrenoBase;
import com.cymelia.db.TestDatabase;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper.ErroreSalvataggioDatiComuniEnum;
import com.cymelia.motoreOrario.datiComuni.DatiComuni;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.infrastruttura.Infrastruttura.ErroreCreazioneElementoInfra;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiScenario;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiLocalita;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;

/**
 * The scenario that the tests of the charts open as the program does (TrenoMain, TrenoBase,
 * InterfacciaOrarioFactory) on a database migrated by the program's migrations: two stations,
 * Alfa (45.0 N, 9.0 E) and Beta (45.1 N, 9.0 E), joined by the arcs Alfa-Beta and Beta-Alfa of
 * 12 km of the line L1, the corridor "Alfa-Beta" over them and the train 2101 leaving Alfa at 08:00 and reaching
 * Beta at 08:30 of every day, all saved.
 */
public final class ScenarioGrafici
{
	public TrenoMain trenoMain;
	public TrenoBase trenoBase;
	public InterfacciaOrario io;
	public DatiLocalita alfa, beta;
	public DatiArco arcoAB, arcoBA;
	public IDatiCorridoio corridoio;
	public IDTreno treno;

	public static ScenarioGrafici apri() throws Exception
	{
		ScenarioGrafici s = new ScenarioGrafici();
		System.setProperty("treno.baseDir", Files.createTempDirectory("treno").toString() + File.separator);
		TestDatabase.svuota();
		TestDatabase.flyway().migrate();

		// 2024-01-01 is a Monday: day 0 of the scenario.
		DatiScenario ds = new DatiScenario(Date.valueOf("2024-01-01"), Date.valueOf("2024-03-31"), "Scenario grafici");
		ds.editabile = true;
		try (Connection con = TestDatabase.connetti();
				PreparedStatement ps = con.prepareStatement("INSERT INTO \"tblScenario\" (\"Descrizione\",\"DataInizio\",\"DataFine\",\"HashCodeScenario\",\"VersioniAttivate\")"
						+ " VALUES (?,?,?,?,?) RETURNING \"IDScenario\""))
		{
			ps.setString(1, ds.descrizione);
			ps.setDate(2, ds.dataInizio);
			ps.setDate(3, ds.dataFine);
			ps.setString(4, "hash-grafici");
			ps.setBoolean(5, true);
			try (ResultSet rs = ps.executeQuery())
			{
				rs.next();
				ds.idScenario = rs.getInt(1);
			}
		}
		s.trenoMain = new TrenoMain();
		s.trenoMain.connection = TestDatabase.connetti();
		s.trenoMain.listenNotifyConnection = (com.impossibl.postgres.api.jdbc.PGConnection) DriverManager.getConnection(
				"jdbc:pgsql://" + TestDatabase.host() + "/" + TestDatabase.nome(), TestDatabase.utente(), TestDatabase.password());
		s.trenoBase = new TrenoBase(s.trenoMain, new LinkedList<>());
		s.trenoBase.datiScenario = ds;
		s.io = InterfacciaOrarioFactory.getInterfacciaOrario(s.trenoBase, s.trenoBase);
		s.crea();
		return s;
	}

	private void crea() throws Exception
	{
		DatiComuni dc = io.getDatiComuni();
		IDatiGestore gestore = dc.getGestori().aggiungiGestore(dc.getDatiTipiCodice().getTipoCodiceObbligatorioDefault(), "RFI", true, true, Color.BLUE);
		IDatiStationLoadFactor slf = dc.getStationLoadFactor().nuovoStationLoadFactor("Normale");
		IDatiTipoDiLocalita stazione = dc.getTipiDiLocalita().nuovoTipoDiLocalita("Stazione");
		stazione.setCarattere("Dialog, PLAIN, 11");
		IDatiTipoDiLocalita fermata = dc.getTipiDiLocalita().nuovoTipoDiLocalita("Fermata");
		fermata.setHalt();
		fermata.setCarattere("Dialog, PLAIN, 11");
		IDatiTipoDiArco binario = dc.getTipiDiArco().nuovoTipoDiArco("Semplice");
		assertNotNull(dc.getCategorieTreni().nuovaCategoriaTreno("Regionale"));
		assertNotNull(dc.getRanghi().nuovoRango("R"));
		assertNotNull(dc.getComposizioni().nuovaComposizione("ETR"));
		assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());

		int idTipoCodice = idTipoCodice();
		alfa = localita("Alfa", 45.0, idTipoCodice, gestore, stazione, slf);
		beta = localita("Beta", 45.1, idTipoCodice, gestore, stazione, slf);
		int idLinea = io.getInfrastruttura().nuovaLinea(io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault(), "L1").getID();
		arcoAB = arco(alfa, beta, "Alfa-Beta", idTipoCodice, gestore, binario, idLinea, IDatiArco.UsoArco.DN);
		arcoBA = arco(beta, alfa, "Beta-Alfa", idTipoCodice, gestore, binario, idLinea, IDatiArco.UsoArco.IN);

		corridoio = io.getInfrastruttura().creaNuovoCorridoio("Alfa-Beta");
		LinkedList<DatiCorridoioArco> percorsoCorridoio = new LinkedList<>();
		DatiCorridoioArco dca = new DatiCorridoioArco();
		dca.idArco = arcoAB.idArco;
		dca.idArcoInverso = arcoBA.idArco;
		dca.progressivo = 1;
		percorsoCorridoio.add(dca);
		assertTrue(io.getInfrastruttura().setPercorsoCorridoio(corridoio, percorsoCorridoio));

		LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
		percorso.add(passaggio(alfa.idLocalita, null, 8 * 3600, TipoPassaggio.PARTENZA));
		percorso.getFirst().datiPercorsoArco = new DatiPercorsoArco();
		percorso.getFirst().datiPercorsoArco.idArco = arcoAB.idArco;
		percorso.add(passaggio(beta.idLocalita, 8 * 3600 + 1800, null, TipoPassaggio.ARRIVO));
		treno = io.getTreni().creaNuovoTreno("2101", percorso);
		assertNotNull(treno);
		io.getTreni().setPeriodicitaTrenoDefault(treno);
		assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());
		treno = io.getTreni().getIDTrenoDaNumero("2101");
	}

	public int idTipoCodice()
	{
		return io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault().getID();
	}

	private DatiLocalita localita(String nome, double latitudine, int idTipoCodice, IDatiGestore gestore, IDatiTipoDiLocalita tipo, IDatiStationLoadFactor slf)
	{
		DatiLocalita dl = new DatiLocalita(true);
		dl.idGestore = gestore.getID();
		dl.mappaDescrizioni.put(idTipoCodice, nome);
		dl.setTipo(tipo);
		dl.setStationLoadFactor(slf);
		dl.latitudine = latitudine;
		dl.longitudine = 9.0;
		assertEquals(ErroreCreazioneElementoInfra.OK, io.getInfrastruttura().aggiungiLocalita(dl));
		return dl;
	}

	private DatiArco arco(DatiLocalita da, DatiLocalita a, String nome, int idTipoCodice, IDatiGestore gestore, IDatiTipoDiArco tipo, int idLinea, IDatiArco.UsoArco uso)
	{
		DatiArco arco = new DatiArco(true);
		arco.idLocalitaProvenienza = da.idLocalita;
		arco.idLocalitaDestinazione = a.idLocalita;
		arco.setTipo(tipo);
		arco.idGestore = gestore.getID();
		arco.lunghezza = 12000;
		arco.usoArco = uso;
		arco.idLinea = idLinea;
		arco.progressivo = 1;
		arco.mappaDescrizioni.put(idTipoCodice, nome);
		assertEquals(ErroreCreazioneElementoInfra.OK, io.getInfrastruttura().aggiungiArco(arco));
		return arco;
	}

	private static DatiPercorsoLocalita passaggio(int idLocalita, Integer arrivo, Integer partenza, TipoPassaggio tipo)
	{
		DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
		dpl.idLocalita = idLocalita;
		dpl.oraArrivo = arrivo;
		dpl.oraPartenza = partenza;
		dpl.tipoPassaggio = tipo;
		return dpl;
	}

	/**
	 * Records the running of the train on a day: the deviations at the departure from Alfa
	 * (passage 1) and at the arrival at Beta (passage 2).
	 */
	public void registraCircolato(int giornata, int differenzaPartenzaAlfa, int differenzaArrivoBeta) throws Exception
	{
		try (PreparedStatement ps = trenoMain.connection.prepareStatement(
				"INSERT INTO \"tblCircolato\" (\"IDTreno\",\"Passaggio\",\"Giornata\",\"DifferenzaArrivo\",\"DifferenzaPartenza\",\"IDScenario\") VALUES (?,?,?,?,?,?)"))
		{
			ps.setInt(1, treno.getIDTreno());
			ps.setInt(2, 1);
			ps.setInt(3, giornata);
			ps.setNull(4, java.sql.Types.INTEGER);
			ps.setInt(5, differenzaPartenzaAlfa);
			ps.setInt(6, trenoBase.datiScenario.idScenario);
			ps.executeUpdate();
			ps.setInt(2, 2);
			ps.setInt(4, differenzaArrivoBeta);
			ps.setNull(5, java.sql.Types.INTEGER);
			ps.executeUpdate();
		}
	}

	/** Releases the timetable when nothing is left to save, and closes the connections. */
	public void chiudi() throws Exception
	{
		if (!io.isOrarioModificato() && !io.isInfrastrutturaModificata() && !io.isDatiComuniModificati())
			InterfacciaOrarioFactory.releaseInterfacciaOrario(trenoBase);
		trenoMain.connection.close();
		trenoMain.listenNotifyConnection.close();
	}
}
