package com.cymelia.motoreOrario;

import com.cymelia.fondamentali.DatiPerditempiStazione;
import com.cymelia.motoreOrario.datiComuni.datamodel.TipiCodice;
import com.cymelia.motoreOrario.infrastruttura.Linee;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLineaProgressive;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IntervalloTemporale;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

/** Questa classe permette di parlare con il database
 *
 */
public class DBConnector
{
    /** Connessione al database */
    private Connection con;

    /** ID dello scenario corrente */
    private int idScenario;

    /** Se è true, salva lo storico */
    private boolean salvataggioStorico;

    /** DBConnector utilizza l'oggetto segnalazioneModifiche per segnalare la manipolazione ad alto livello dei dati. */
    private ISegnalazioneModifiche segnalazioneModifiche;

    /** Permette di ottenere nuovi ID, se necessario */
    private IGeneratoreIDs generatoreIDs;

    /** Statement utilizzato per eseguire le query */
    private Statement stmt;

    /** Semaforo utilizzato per evitare esecuzioni concorrenti nella stessa transazione */
    private Semaphore semaphore = new Semaphore(1);

    public void scriviPerditempiStazione(int idFamiglia, Set<DatiPerditempiStazione> perditempiDaSalvare, int idVersione) throws SQLException
    {
        // A free permit means no transaction has been started, so writing outside one is refused;
        // the permit must already be held by whoever opened the transaction.
        if (semaphore.availablePermits()>0) {
            throw new RuntimeException("Devo prima iniziare una transazione!");
        }

        // All existing rows of the family are deleted first, so the set passed in fully replaces
        // the family's station delays. An empty set leaves the family with no rows.
        stmt.executeUpdate("DELETE FROM \"tblFamigliaPerditempiStazione\" WHERE \"IDFamiglia\"="+idFamiglia);

        // The family ID is bound once, outside the loop, because it is the same for every inserted
        // row; only parameters 2 to 6 change for each element.
        PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblFamigliaPerditempiStazione\"(\"IDFamiglia\", \"Passaggio\", \"Fermata\", \"PerditempoArrivo\", \"PerditempoPartenza\", \"IDBinarioStazione\") VALUES (?, ?, ?, ?, ?, ?);");
        pstmt.setInt(1,idFamiglia);

        for (DatiPerditempiStazione dps: perditempiDaSalvare) {
            pstmt.setInt(2, dps.passaggio);
            pstmt.setBoolean(3, dps.fermata);
            pstmt.setInt(4, dps.perditempoArrivo);
            pstmt.setInt(5, dps.perditempoPartenza);
            // A missing platform is stored as 0, not as SQL NULL, both here and in the history
            // table, so readers of these tables must treat 0 as "no platform".
            if (dps.idBinarioStazione==null) {
                pstmt.setInt(6,0);
            } else {
                pstmt.setInt(6,dps.idBinarioStazione);
            }
            pstmt.executeUpdate();

            // The family ID is written back into each object only after its row is inserted, so if
            // an insert fails, that object and the later ones keep their previous family ID.
            dps.idFamiglia = idFamiglia;
        }

        pstmt.close();

        if (salvataggioStorico) {
            // History rows that are still open (end version equal to the marker value 2147483646)
            // and began before this version are closed at idVersione-1. With idVersione 12, an
            // open row starting at 7 becomes the range 7..11, and the new rows start at 12.
            stmt.executeUpdate("UPDATE "+"\"tblFamigliaPerditempiStazione_Storico\""+" SET "+"\"IDVersioneOrarioA\""+"="+(idVersione-1)+" WHERE ("+"\"IDFamiglia\"="+idFamiglia+" AND "+"\"IDVersioneOrarioDa\"<"+idVersione+" AND "+"\"IDVersioneOrarioA\""+"="+2147483646L+")");

            PreparedStatement pstmtStorico = con.prepareStatement("INSERT INTO \"tblFamigliaPerditempiStazione_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDFamiglia\", \"Passaggio\", \"Fermata\", \"PerditempoArrivo\", \"PerditempoPartenza\", \"IDBinarioStazione\") VALUES (?, ?, ?, ?, ?, ?, ?, ?);");
            // The new history rows are opened at idVersione with the same end marker, so the next
            // save can find them and close them in the same way.
            pstmtStorico.setInt(1,idVersione);
            pstmtStorico.setLong(2,2147483646L);
            pstmtStorico.setInt(3,idFamiglia);
            for (DatiPerditempiStazione dps: perditempiDaSalvare) {
                pstmtStorico.setInt(4, dps.passaggio);
                pstmtStorico.setBoolean(5, dps.fermata);
                pstmtStorico.setInt(6, dps.perditempoArrivo);
                pstmtStorico.setInt(7, dps.perditempoPartenza);
                if (dps.idBinarioStazione==null) {
                    pstmtStorico.setInt(8,0);
                } else {
                    pstmtStorico.setInt(8,dps.idBinarioStazione);
                }
                pstmtStorico.executeUpdate();
            }
            pstmtStorico.close();
        }
    }

    /** Legge i dati delle ore di punta. Restituisce una mappa indicizzata per categoria e idArco contenente
     *  Set di IntervalloTemporale corrispondenti alle ore di punta di quell'arco per quella categoria
     *
     * @param categorie Collection di IDatiCategoriaTreno relativi alle categorie da leggere
     * @return Mappa di categorie con sotto mappa di IDArco con Set di IntervalloTemporale corrispondenti alle ore di punta di quell'arco per quella categoria
     * @throws SQLException
     */
    public Map<IDatiCategoriaTreno, Map<Integer,Set<IntervalloTemporale>>> leggiOreDiPunta(Collection<IDatiCategoriaTreno> categorie) throws SQLException
    {
        // Nota: in questo caso dobbiamo lavorare con gli IDatiCategoriaTreno, invece dell'ID

        Map<Integer,IDatiCategoriaTreno> mapCategorie = new HashMap<Integer, IDatiCategoriaTreno>();
        for (IDatiCategoriaTreno iCat : categorie) {
            mapCategorie.put(iCat.getID(), iCat);
        }

        Map<IDatiCategoriaTreno,Map<Integer,Set<IntervalloTemporale>>> ret = new HashMap<IDatiCategoriaTreno, Map<Integer,Set<IntervalloTemporale>>>();

        // The join with tblArco limits the result to arcs of the current scenario, since
        // tblOreDiPunta is filtered only through that table's IDScenario.
        String query = "SELECT \"IDCategoriaTreno\", \"tblOreDiPunta\".\"IDArco\", \"DaOra\", \"AOra\" FROM \"tblOreDiPunta\" JOIN \"tblArco\" ON (\"tblOreDiPunta\".\"IDArco\"=\"tblArco\".\"IDArco\") WHERE (\"IDScenario\"="+idScenario+");";
        ResultSet set = stmt.executeQuery(query);
        while (set.next()) {
            // A category ID that is not in the collection passed in maps to null, and its rows are
            // grouped under a null key instead of being skipped.
            final IDatiCategoriaTreno categoria = mapCategorie.get(set.getInt(1));
            final int idArco = set.getInt(2);

            final IntervalloTemporale it = new IntervalloTemporale(set.getInt(3), set.getInt(4));

            // The result is built lazily as category, then arc ID, then a set of intervals, so
            // categories or arcs with no peak hours are absent rather than mapped to empty
            // containers.
            Map<Integer,Set<IntervalloTemporale>> ret2 = ret.get(categoria);
            if (ret2==null) {
                ret2 = new HashMap<Integer, Set<IntervalloTemporale>>();
                ret.put(categoria, ret2);
            }

            Set<IntervalloTemporale> ret3 = ret2.get(idArco);
            if (ret3==null) {
                ret3 = new HashSet<IntervalloTemporale>();
                ret2.put(idArco,ret3);
            }
            ret3.add(it);
        }
        set.close();

        return ret;
    }

    /** Salva le ore di punta. */
    public void salvaOreDiPunta(Map<IDatiCategoriaTreno, Map<Integer,Set<IntervalloTemporale>>> datiOreDiPuntaAggiunte, Map<IDatiCategoriaTreno, Map<Integer,Set<IntervalloTemporale>>> datiOreDiPuntaRimosse) throws SQLException
    {
        // The delete matches category, arc and both interval bounds exactly, and the subquery
        // keeps it from touching arcs of other scenarios.
        PreparedStatement delStmt = con.prepareStatement("DELETE FROM \"tblOreDiPunta\" WHERE \"IDCategoriaTreno\" = ? AND \"IDArco\" = ? AND \"DaOra\" = ? AND \"AOra\" = ? AND \"IDArco\" IN (SELECT \"IDArco\" FROM \"tblArco\" WHERE \"IDScenario\" = "+idScenario+");");
        // Unlike the other writers, this method does not check that a transaction has been
        // started.
        for (Map.Entry<IDatiCategoriaTreno, Map<Integer, Set<IntervalloTemporale>>> e1 : datiOreDiPuntaRimosse.entrySet()) {
            delStmt.setInt(1, e1.getKey().getID());

            for (Map.Entry<Integer, Set<IntervalloTemporale>> e2 : e1.getValue().entrySet()) {
                delStmt.setInt(2, e2.getKey());

                for (IntervalloTemporale it : e2.getValue()) {
                    delStmt.setInt(3, it.inizio);
                    delStmt.setInt(4, it.fine);
                    delStmt.addBatch();
                }
            }
        }
        // Removals are executed before additions, so an interval that appears in both maps ends up
        // present.
        delStmt.executeBatch();
        delStmt.close();

        PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblOreDiPunta\" (\"IDCategoriaTreno\", \"IDArco\", \"DaOra\", \"AOra\") VALUES (?, ?, ?, ?);");
        for (Map.Entry<IDatiCategoriaTreno,Map<Integer,Set<IntervalloTemporale>>> e1 : datiOreDiPuntaAggiunte.entrySet()) {
            pstmt.setInt(1, e1.getKey().getID());

            for (Map.Entry<Integer,Set<IntervalloTemporale>> e2 : e1.getValue().entrySet()) {
                pstmt.setInt(2, e2.getKey());

                for (IntervalloTemporale it : e2.getValue()) {
                    pstmt.setInt(3, it.inizio);
                    pstmt.setInt(4, it.fine);
                    pstmt.addBatch();
                }
            }
        }
        pstmt.executeBatch();
        pstmt.close();
    }

    /**
     * Restituisce una mappa dando associando gli ID delle stazioni bloccate all'utente bloccante (null se non bloccata)
     *
     * @return Una mappa di coppie con l'ID della stazione e il suo stato di blocco (null, nome utente)
     * @throws SQLException
     */
    public Map<Integer,String> leggiPermessiStazione() throws SQLException
    {
        if (semaphore.availablePermits()>0) {
            throw new RuntimeException("Devo prima iniziare una transazione!");
        }
        Map<Integer,String> ret = new HashMap<Integer,String>();

        PreparedStatement pstmt = con.prepareStatement("SELECT \"IDLocalita\", \"UtenteBlocco\" FROM \"tblLocalita\" WHERE \"IDScenario\"=?;");
        pstmt.setInt(1, idScenario);

        ResultSet res = pstmt.executeQuery();
        while(res.next())
        {
            int idLoc = res.getInt(1);
            String utenteBlocco = res.getString(2);
            // wasNull keeps a NULL column as null in the map. Every station of the scenario is
            // returned, and an unlocked station maps to null.
            if (res.wasNull()) {
                utenteBlocco = null;
            }
            ret.put(idLoc, utenteBlocco);
        }

        res.close();
        pstmt.close();

        return ret;
    }

    /**
     * Blocca e sblocca le stazioni indicate nella mappa
     *
     * @param mapPermessi è una mappa che contiene come chiave l'ID delle stazioni da sbloccare/bloccare e come valore il nome dell'utente che blocca la stazione. Se il valore è null, la stazione viene sbloccata.
     * @throws SQLException
     */
    public void modificaPermessiStazione(Map<Integer, String> mapPermessi) throws SQLException
    {
        if (semaphore.availablePermits()>0) {
            throw new RuntimeException("Devo prima iniziare una transazione!");
        }

        PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblLocalita\" SET \"UtenteBlocco\"=? WHERE \"IDLocalita\"=?;");

        // A null value is written as SQL NULL, which unlocks the station; any other value locks it
        // for that user. Each entry is a separate update, and an ID that matches no row is
        // silently ignored.
        for (Map.Entry<Integer,String> eis : mapPermessi.entrySet()) {
            pstmt.setInt(2, eis.getKey());
            if (eis.getValue()==null) {
                pstmt.setNull(1,Types.VARCHAR);
            } else {
                pstmt.setString(1, eis.getValue());
            }
            pstmt.executeUpdate();
        }

        pstmt.close();
    }

    /** Scrive nel database i piazzamenti non di default
     *
     * @param dpl Dati di Piazzamento
     * @throws SQLException
     */
    public void scriviPiazzamentoDiverso(DatiPercorsoLocalita dpl, int idVersione) throws SQLException
    {
        if (semaphore.availablePermits()>0) {
            throw new RuntimeException("Devo prima iniziare una transazione!");
        }

        // Trains without a family keep their platform in tblPercorsoLocalita, keyed by train and
        // stop number. Family trains use tblFamigliaTrenoPiazzamento in the other branch.
        if (dpl.idTreno.getIDFamiglia()==null) {
            if (salvataggioStorico) {
                // This closes the open history row for this stop only, because the filter includes
                // Passaggio. The new row inserted below reopens it from idVersione.
                PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblPercorsoLocalita_Storico\" SET \"IDVersioneOrarioA\" = ? WHERE (\"IDTreno\"= ? AND \"Passaggio\" = ? AND \"IDVersioneOrarioDa\" < ? AND \"IDVersioneOrarioA\" = ?)");
                pstmt.setInt(1,idVersione-1);
                pstmt.setInt(2,dpl.idTreno.getIDTreno());
                pstmt.setInt(3,dpl.passaggio);
                // The strict "< idVersione" check leaves untouched any row already opened at this
                // same version.
                pstmt.setInt(4,idVersione);
                pstmt.setLong(5,2147483646L);
                pstmt.executeUpdate();
            }

            PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblPercorsoLocalita\" SET \"IDBinario\" = ? WHERE \"IDTreno\" = ? AND \"Passaggio\" = ?");
            if (dpl.idBinarioPiazzamento==null) {
                pstmt.setNull(1,Types.INTEGER);
            } else {
                pstmt.setInt(1,dpl.idBinarioPiazzamento);
            }
            pstmt.setInt(2,dpl.idTreno.getIDTreno());
            pstmt.setInt(3,dpl.passaggio);
            pstmt.executeUpdate();

            if (salvataggioStorico) {
                // Salvataggio dato singolo
                PreparedStatement pstmtLocStorico = con.prepareStatement("INSERT INTO \"tblPercorsoLocalita_Storico\"(\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"Passaggio\", \"TipoPassaggio\", \"IDLocalita\", \"IDBinario\", \"Arrivo\", \"Partenza\", \"ArrivoPubblicato\", \"PartenzaPubblicata\", \"TempoDiSostaMinimo\", \"TempoDiSostaAddizionale\", \"TempoDiSostaSupplementare\", \"OrarioInterpolato\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");

                pstmtLocStorico.setInt(1,idVersione);
                pstmtLocStorico.setLong(2,2147483646L);
                pstmtLocStorico.setInt(3,dpl.idTreno.getIDTreno());
                pstmtLocStorico.setInt(4,dpl.passaggio);
                // tipoPassaggio is stored through toString, so it must not be null; the same
                // applies to idTreno everywhere in this method.
                pstmtLocStorico.setString(5,dpl.tipoPassaggio.toString());
                pstmtLocStorico.setInt(6,dpl.idLocalita);

                if (dpl.idBinarioPiazzamento==null) {
                    pstmtLocStorico.setNull(7,Types.INTEGER);
                } else {
                    pstmtLocStorico.setInt(7,dpl.idBinarioPiazzamento);
                }

                if (dpl.oraArrivo == null) {
                    pstmtLocStorico.setNull(8,Types.INTEGER);
                } else {
                    pstmtLocStorico.setInt(8,dpl.oraArrivo.intValue());
                }
                if (dpl.oraPartenza == null) {
                    pstmtLocStorico.setNull(9,Types.INTEGER);
                } else {
                    pstmtLocStorico.setInt(9,dpl.oraPartenza.intValue());
                }

                if (dpl.arrivoPubblicato == null) {
                    pstmtLocStorico.setNull(10,Types.INTEGER);
                } else {
                    pstmtLocStorico.setInt(10,dpl.arrivoPubblicato.intValue());
                }
                if (dpl.partenzaPubblicata == null) {
                    pstmtLocStorico.setNull(11,Types.INTEGER);
                } else {
                    pstmtLocStorico.setInt(11,dpl.partenzaPubblicata.intValue());
                }

                if (dpl.tempoDiSostaMinimo==null) {
                    pstmtLocStorico.setNull(12,Types.INTEGER);
                } else {
                    pstmtLocStorico.setInt(12,dpl.tempoDiSostaMinimo.intValue());
                }
                if (dpl.tempoDiSostaAddizionale==null) {
                    pstmtLocStorico.setNull(13,Types.INTEGER);
                } else {
                    pstmtLocStorico.setInt(13,dpl.tempoDiSostaAddizionale.intValue());
                }
                if (dpl.tempoDiSostaSupplementare==null) {
                    pstmtLocStorico.setNull(14,Types.INTEGER);
                } else {
                    pstmtLocStorico.setInt(14,dpl.tempoDiSostaSupplementare.intValue());
                }

                pstmtLocStorico.setBoolean(15,dpl.orarioInterpolato);
                pstmtLocStorico.executeUpdate();
                pstmtLocStorico.close();
            }
        } else  {
            // Il treno fa parte di una famiglia. Esegui due operazioni: 1) aggiorna o inserisce nel database i dati del treno, e 2) salva lo storico

            if (salvataggioStorico) {
                // In the family branch the history filter has no Passaggio condition, so all open
                // placement rows of the train are closed, not just the one for this stop.
                PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblFamigliaTrenoPiazzamento_Storico\" SET \"IDVersioneOrarioA\" = ? WHERE (\"IDTreno\" = ? AND \"IDVersioneOrarioDa\" < ? AND \"IDVersioneOrarioA\" = ?)");
                pstmt.setInt(1,idVersione-1);
                pstmt.setInt(2,dpl.idTreno.getIDTreno());
                pstmt.setInt(3,idVersione);
                pstmt.setLong(4,2147483646L);
                pstmt.executeUpdate();
            }

            PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblFamigliaTrenoPiazzamento\" SET \"IDBinario\" = ? WHERE \"IDTreno\" = ? AND \"Passaggio\" = ?");
            if (dpl.idBinarioPiazzamento==null) {
                pstmt.setNull(1,Types.INTEGER);
            } else {
                pstmt.setInt(1,dpl.idBinarioPiazzamento);
            }
            pstmt.setInt(2,dpl.idTreno.getIDTreno());
            pstmt.setInt(3,dpl.passaggio);
            pstmt.executeUpdate();

            // If the update touched no row, the stop had no placement override yet, so the row is
            // inserted instead. Together these two steps behave as an upsert keyed on train and
            // stop number.
            int nUpdatedRows = pstmt.getUpdateCount();
            if (nUpdatedRows==0) {
                pstmt = con.prepareStatement("INSERT INTO \"tblFamigliaTrenoPiazzamento\" (\"IDTreno\", \"Passaggio\", \"IDBinario\") VALUES (?, ?, ?)");
                pstmt.setInt(1,dpl.idTreno.getIDTreno());
                pstmt.setInt(2,dpl.passaggio);
                if (dpl.idBinarioPiazzamento==null) pstmt.setNull(3,Types.INTEGER);
                else pstmt.setInt(3,dpl.idBinarioPiazzamento);
                pstmt.executeUpdate();
            }

            if (salvataggioStorico) {
                // Only the row for this stop is reopened in the history, even though the update
                // above may have closed rows for other stops of the same train.
                pstmt = con.prepareStatement("INSERT INTO \"tblFamigliaTrenoPiazzamento_Storico\" (\"IDVersioneOrarioDa\", \"IDVersioneOrarioA\", \"IDTreno\", \"Passaggio\", \"IDBinario\") VALUES (?, ?, ?, ?, ?)");
                pstmt.setInt(1,idVersione);
                pstmt.setLong(2,2147483646L);
                pstmt.setInt(3,dpl.idTreno.getIDTreno());
                pstmt.setInt(4,dpl.passaggio);

                if (dpl.idBinarioPiazzamento==null) pstmt.setNull(5,Types.INTEGER);
                else pstmt.setInt(5,dpl.idBinarioPiazzamento);

                pstmt.executeUpdate();
            }
        }
    }

    /** Legge tutte le linee dello scenario dal database
     * @return Linee lette
     * @throws SQLException
     */
    public Linee leggiLinee(TipiCodice datiTipiCodice, InterfacciaOrarioImpl io) throws SQLException
    {
        HashMap<Integer,HashMap<IDatiTipoCodice,String>> mapDescrizioni = new HashMap<Integer,HashMap<IDatiTipoCodice,String>>();

        // The LEFT JOIN also returns lines that have no codes, with a NULL IDTipoCodice. getInt
        // turns that into 0, and the descriptions for those rows are stored under whatever
        // getTipoCodiceDaID returns for 0.
        PreparedStatement pstmt = con.prepareStatement("SELECT \"tblLinea\".\"IDLinea\", \"IDTipoCodice\", \"Descrizione\" FROM \"tblLinea\" LEFT JOIN \"tblLineaCodice\" ON (\"tblLinea\".\"IDLinea\" = \"tblLineaCodice\".\"IDLinea\") WHERE \"IDScenario\"=? ORDER BY \"tblLinea\".\"IDLinea\";");
        pstmt.setInt(1,idScenario);

        ResultSet res = pstmt.executeQuery();
        while (res.next()) {
            final int idG = res.getInt("IDLinea");

            HashMap<IDatiTipoCodice,String> m = mapDescrizioni.get(idG);
            if (m==null) {
                m = new HashMap<IDatiTipoCodice,String>();
                mapDescrizioni.put(idG, m);
            }
            final IDatiTipoCodice dtc = datiTipiCodice.getTipoCodiceDaID(res.getInt("IDTipoCodice"));
            m.put(dtc, res.getString("Descrizione"));
        }

        res.close();
        pstmt.close();

        HashSet<DatiLinea> setLinee = new HashSet<DatiLinea>();
        pstmt = con.prepareStatement("SELECT \"tblLinea\".\"IDLinea\", \"UUID\" FROM \"tblLinea\" WHERE \"IDScenario\"=?");
        pstmt.setInt(1,idScenario);
        res = pstmt.executeQuery();
        while (res.next()) {
            final int idLinea = res.getInt(1);
            final String uuid = res.getString(2);

            // Every line of the scenario appears in mapDescrizioni because of the LEFT JOIN, so
            // this check only skips lines added between the two queries.
            if (mapDescrizioni.containsKey(idLinea)) {
                DatiLinea dl = new DatiLinea(idLinea, uuid, mapDescrizioni.get(idLinea), segnalazioneModifiche, false);
                setLinee.add(dl);
            }
        }

        res.close();
        pstmt.close();

        return new Linee(setLinee, datiTipiCodice, segnalazioneModifiche, io, generatoreIDs);
    }

    /**
     * Preloaded IDs are handed out in the order they came from the sequence, before any single
     * nextval call is made.
     */
    private final LinkedList<Integer> idLineePrecaricati = new LinkedList<Integer>();

    public void precaricaIDLinee(int count) throws SQLException {
        // The sequence name has to match the one used in getNuovoIDLinea, so both sources hand out
        // IDs from the same sequence.
        idLineePrecaricati.addAll(getValuesFromSequence("tblLinea_IDLinea_seq", count));
    }

    public int getNuovoIDLinea() throws SQLException {
        if (idLineePrecaricati.size()>0) {
            return idLineePrecaricati.removeFirst();
        }

        ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblLinea_IDLinea_seq\"')");
        // nextval always returns one row, so next() is not checked.
        set.next();
        int newID = set.getInt(1);
        set.close();
        return newID;
    }

    /** Aggiunge al database le linee indicate
     *
     * @param iDL Linee da aggiungere
     */
    public void aggiungiLinee(TipiCodice datiTipiCodice, Iterable<DatiLinea> iDL, Map<Integer, List<DatiLineaProgressive>> mapProgressiveLinea) throws SQLException {
        if (semaphore.availablePermits()>0) {
            throw new RuntimeException("Devo prima iniziare una transazione!");
        }

        PreparedStatement pstmt1 = con.prepareStatement("INSERT INTO \"tblLinea\"(\"IDLinea\", \"IDScenario\", \"UUID\") VALUES (?, ?, ?);");
        PreparedStatement pstmt2 = con.prepareStatement("INSERT INTO \"tblLineaCodice\"(\"IDLinea\", \"IDTipoCodice\", \"Descrizione\") VALUES (?, ?, ?);");
        PreparedStatement pstmt3 = con.prepareStatement("INSERT INTO \"tblLineaProgressive\"(\"IDLinea\", \"ProgressivaArco\", \"PuntoCambioProgressiva\", \"NuovaProgressiva\", \"Direzione\")  VALUES (?, ?, ?, ?, ?);");

        for (DatiLinea datiLinea : iDL) {
            pstmt1.setInt(1,datiLinea.getID());
            pstmt1.setInt(2,idScenario);
            pstmt1.setString(3,datiLinea.getUUID());
            // Statements are batched and executed only after the loop, in the order lines, codes,
            // progressives. That order lets rows in the child tables reference lines already
            // inserted in the same batch run.
            pstmt1.addBatch();

            pstmt2.setInt(1,datiLinea.getID());
            for (Map.Entry<IDatiTipoCodice, String> eis : datiLinea.getMappaDescrizioni().entrySet()) {
                pstmt2.setInt(2,eis.getKey().getID());
                pstmt2.setString(3, eis.getValue());
                pstmt2.addBatch();
            }

            List<DatiLineaProgressive> progressiveLinea = mapProgressiveLinea.get(datiLinea.getID());
            if (progressiveLinea!=null) {
                for (DatiLineaProgressive dlp : progressiveLinea) {
                    // Each progressive is given the line's ID before binding, so callers see it
                    // linked to the line even if its row is skipped below.
                    dlp.idLinea = datiLinea.getID();
                    pstmt3.setInt(1,dlp.idLinea);
                    pstmt3.setInt(2,dlp.progressivaArco);
                    pstmt3.setInt(3,dlp.puntoCambioProgressiva);
                    pstmt3.setInt(4,dlp.nuovaProgressiva);

                    // The direction is stored as "N" for increasing kilometres and "I" otherwise.
                    if (dlp.kmCrescente) pstmt3.setString(5,"N");
                    else pstmt3.setString(5,"I");

                    // Progressives with progressivaArco of 0 or less are not written to the
                    // database, but they still get their idLinea set above.
                    if (dlp.progressivaArco>0) {
                        pstmt3.addBatch();
                    }
                }
            }

            // Each line is marked as not new before the batches run, so if executeBatch fails,
            // these objects already claim to be stored.
            datiLinea.setNonNuovo();
        }

        pstmt1.executeBatch();
        pstmt1.close();

        pstmt2.executeBatch();
        pstmt2.close();

        pstmt3.executeBatch();
        pstmt3.close();
    }
}
