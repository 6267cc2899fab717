package com.cymelia.motoreOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.DatiGestore;
import com.cymelia.motoreOrario.datiComuni.datamodel.DatiGestoriImpl;
import com.cymelia.motoreOrario.datiComuni.datamodel.StationLoadFactor;
import com.cymelia.motoreOrario.datiComuni.datamodel.TipiCodice;
import com.cymelia.motoreOrario.datiComuni.datamodel.TipiDiArco;
import com.cymelia.motoreOrario.datiComuni.datamodel.TipiDiLocalita;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.DatiStationLoadFactor;
import com.cymelia.strutture.DatiTipoCodice;
import com.cymelia.strutture.DatiTipoDiArco;
import com.cymelia.strutture.DatiTipoDiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import java.awt.Color;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes the timetable lookup tables through one shared connection. Each entity keeps
 * its per-code descriptions in a companion "...Codice" table keyed by the entity ID and
 * IDTipoCodice. Readers drop any entity that has no description row.
 */
public class DBConnector {

    private Connection con;
    private Statement stmt;
    private IGeneratoreIDs generatoreIDs;
    private ISegnalazioneModifiche segnalazioneModifiche;

    //region TIPI CODICE

    public void aggiungiTipoCodice(DatiTipoCodice dtc) throws SQLException {
        // A code type without a description is not inserted and stays marked as new. The caller
        // gets no error.
        if (dtc.descrizioneCodice == null) {
            return;
        }
        String s1 = "INSERT INTO \"tblTipoCodice\"(\"IDTipoCodice\", \"Descrizione\", \"Obbligatorio\", \"Register\") VALUES (?, ?, ?, ?);";
        PreparedStatement pstmt = con.prepareStatement(s1);
        pstmt.setInt(1, dtc.getID());
        pstmt.setString(2, dtc.getDescrizione());
        pstmt.setBoolean(3, dtc.isObbligatorio());
        // A null register is bound as SQL NULL with an explicit VARCHAR type, so the driver knows
        // the column type.
        if (dtc.getRegister() == null) {
            pstmt.setNull(4, Types.VARCHAR);
        } else {
            pstmt.setString(4, dtc.getRegister());
        }
        pstmt.executeUpdate();
        pstmt.close();
        // The object is marked as no longer new only after the insert succeeds. If the insert
        // throws, it stays new and can be retried.
        dtc.setNonNuovo();
    }

    /**
     * Rewrites all three columns, so the register is cleared to NULL when the object has none. If
     * no row has this ID, zero rows are updated and no error is raised.
     */
    public void modificaTipoCodice(DatiTipoCodice dtc) throws SQLException {
        String s1 = "UPDATE \"tblTipoCodice\" SET \"Descrizione\"=?, \"Obbligatorio\"=?, \"Register\"=? WHERE \"IDTipoCodice\"=?;";
        PreparedStatement pstmt = con.prepareStatement(s1);
        pstmt.setString(1, dtc.getDescrizione());
        pstmt.setBoolean(2, dtc.isObbligatorio());
        if (dtc.getRegister() == null) {
            pstmt.setNull(3, Types.VARCHAR);
        } else {
            pstmt.setString(3, dtc.getRegister());
        }
        pstmt.setInt(4, dtc.getID());
        pstmt.executeUpdate();
        pstmt.close();
    }

    public void eliminaTipoCodiceCascata(int idTC) throws SQLException {
        // Child description rows go first and the tblTipoCodice row goes last, so that any foreign
        // keys pointing at the code type are already gone. The id is an int, so concatenating it
        // into the SQL only ever produces a number.
        String s1 = "DELETE FROM \"tblArcoCodice\" WHERE \"IDTipoCodice\"=";
        stmt.executeUpdate(s1 + idTC);
        s1 = "DELETE FROM \"tblBinarioStazioneCodice\" WHERE \"IDTipoCodice\"=";
        stmt.executeUpdate(s1 + idTC);
        s1 = "DELETE FROM \"tblCategoriaTrenoCodice\" WHERE \"IDTipoCodice\"=";
        stmt.executeUpdate(s1 + idTC);
        s1 = "DELETE FROM \"tblParteComposizioneCodice\" WHERE \"IDTipoCodice\"=";
        stmt.executeUpdate(s1 + idTC);
        s1 = "DELETE FROM \"tblComposizioneCodice\" WHERE \"IDTipoCodice\"=";
        stmt.executeUpdate(s1 + idTC);
        s1 = "DELETE FROM \"tblGestoreCodice\" WHERE \"IDTipoCodice\"=";
        stmt.executeUpdate(s1 + idTC);
        s1 = "DELETE FROM \"tblLineaCodice\" WHERE \"IDTipoCodice\"=";
        stmt.executeUpdate(s1 + idTC);
        s1 = "DELETE FROM \"tblLocalitaCodice\" WHERE \"IDTipoCodice\"=";
        stmt.executeUpdate(s1 + idTC);
        s1 = "DELETE FROM \"tblRangoCodice\" WHERE \"IDTipoCodice\"=";
        stmt.executeUpdate(s1 + idTC);
        s1 = "DELETE FROM \"tblSistemaTrazioneCodice\" WHERE \"IDTipoCodice\"=";
        stmt.executeUpdate(s1 + idTC);
        s1 = "DELETE FROM \"tblTipoArcoCodice\" WHERE \"IDTipoCodice\"=";
        stmt.executeUpdate(s1 + idTC);
        s1 = "DELETE FROM \"tblTipoLocalitaCodice\" WHERE \"IDTipoCodice\"=";
        stmt.executeUpdate(s1 + idTC);
        s1 = "DELETE FROM \"tblTipoCodice\" WHERE \"IDTipoCodice\"=";
        stmt.executeUpdate(s1 + idTC);

        // Controllo se sono rimasti degli elementi che non hanno codici
        LinkedList<String> listaControlli = new LinkedList<>();
        // After the cascade, every entity table must still have at least one description in
        // another code type. Each query finds entities left with none. A single such row makes the
        // whole delete fail.
        listaControlli.add("SELECT * FROM \"tblBinarioStazione\" WHERE \"IDBinarioStazione\" NOT IN (SELECT \"IDBinarioStazione\" FROM \"tblBinarioStazioneCodice\")");
        listaControlli.add("SELECT * FROM \"tblCategoriaTreno\" WHERE \"IDCategoriaTreno\" NOT IN (SELECT \"IDCategoriaTreno\" FROM \"tblCategoriaTrenoCodice\")");
        listaControlli.add("SELECT * FROM \"tblParteComposizione\" WHERE \"IDParteComposizione\" NOT IN (SELECT \"IDParteComposizione\" FROM \"tblParteComposizioneCodice\")");
        listaControlli.add("SELECT * FROM \"tblComposizione\" WHERE \"IDComposizione\" NOT IN (SELECT \"IDComposizione\" FROM \"tblComposizioneCodice\")");
        listaControlli.add("SELECT * FROM \"tblGestore\" WHERE \"IDGestore\" NOT IN (SELECT \"IDGestore\" FROM \"tblGestoreCodice\")");
        listaControlli.add("SELECT * FROM \"tblLinea\" WHERE \"IDLinea\" NOT IN (SELECT \"IDLinea\" FROM \"tblLineaCodice\")");
        listaControlli.add("SELECT * FROM \"tblLocalita\" WHERE \"IDLocalita\" NOT IN (SELECT \"IDLocalita\" FROM \"tblLocalitaCodice\")");
        listaControlli.add("SELECT * FROM \"tblRango\" WHERE \"IDRango\" NOT IN (SELECT \"IDRango\" FROM \"tblRangoCodice\")");
        listaControlli.add("SELECT * FROM \"tblSistemaTrazione\" WHERE \"IDSistemaTrazione\" NOT IN (SELECT \"IDSistemaTrazione\" FROM \"tblSistemaTrazioneCodice\")");
        listaControlli.add("SELECT * FROM \"tblTipoArco\" WHERE \"IDTipoArco\" NOT IN (SELECT \"IDTipoArco\" FROM \"tblTipoArcoCodice\")");
        listaControlli.add("SELECT * FROM \"tblTipoLocalita\" WHERE \"IDTipoLocalita\" NOT IN (SELECT \"IDTipoLocalita\" FROM \"tblTipoLocalitaCodice\")");

        // Every query here runs on the shared stmt. Opening a new result set on it closes the
        // previous one, so each rs must be fully handled before the next query. If any row is
        // found, the method throws, but the deletes above have already run. Unless the caller
        // works inside a transaction and rolls back, the deletes are not undone.
        for (String stringaControllo : listaControlli) {
            ResultSet rs = stmt.executeQuery(stringaControllo);
            if (rs.next()) {
                // C'e' un risultato
                rs.close();
                throw new SQLException("Rimangono elementi senza descrizione");
            } else {
                // Va tutto apposto
                rs.close();
            }
        }

    }

    //endregion

    //region TIPI DI LOCALITA
    /**
     * Legge i tipi di localita' dal database
     * @param datiTipiCodice
     * @param io
     * @return the dati tipi di localita
     * @throws SQLException the sql exception
     */
    public TipiDiLocalita leggiTipiDiLocalita(TipiCodice datiTipiCodice, InterfacciaOrario io) throws SQLException {
        // Faccio una prima scrematura in cui mi costruisco una mappa di mappe di descrizioni
        HashMap<Integer, HashMap<IDatiTipoCodice, String>> mapDescrizioni = new HashMap<>();
        // First pass: group the description rows by type ID into a map keyed by code type. If the
        // same code type appears twice for one ID, the later row wins.
        ResultSet res = stmt.executeQuery("SELECT * FROM \"tblTipoLocalitaCodice\" ORDER BY \"IDTipoLocalita\";");
        while (res.next()) {
            int idG = res.getInt("IDTipoLocalita");
            HashMap<IDatiTipoCodice, String> m = mapDescrizioni.get(idG);
            if (m == null) {
                m = new HashMap<>();
                mapDescrizioni.put(idG, m);
            }
            // Code type IDs that TipiCodice does not know map to whatever getTipoCodiceDaID
            // returns. That result is used as the key unchanged.
            IDatiTipoCodice dtc = datiTipiCodice.getTipoCodiceDaID(res.getInt("IDTipoCodice"));
            m.put(dtc, res.getString("Descrizione"));
        }
        res.close();

        HashSet<DatiTipoDiLocalita> setTipiDiLocalita = new HashSet<>();
        res = stmt.executeQuery("SELECT * FROM \"tblTipoLocalita\" ORDER BY \"IDTipoLocalita\"");
        while (res.next()) {
            int idTL = res.getInt("IDTipoLocalita");
            Map<IDatiTipoCodice, String> mappaDescrizioni = mapDescrizioni.get(idTL);
            // A tipo di localita with no description rows is silently skipped. It never appears in
            // the returned collection even though it exists in the table.
            if (mappaDescrizioni != null) {
                DatiTipoDiLocalita dtdl = new DatiTipoDiLocalita(
                        idTL,
                        res.getString("Carattere"),
                        DatiTipoDiLocalita.TipoDiLocalita.valueOf(res.getString("Tipo")),
                        mappaDescrizioni,
                        io,
                        segnalazioneModifiche,
                        false
                );
                setTipiDiLocalita.add(dtdl);
            }
        }
        res.close();

        return new TipiDiLocalita(setTipiDiLocalita, datiTipiCodice, segnalazioneModifiche, io, generatoreIDs);
    }

    /**
     *
     * @return the nuovo IDTipo di localita
     * @throws SQLException the sql exception
     */
    public int getNuovoIDTipoLocalita() throws SQLException {
        // Takes the next value from the table's sequence, so IDs are assigned before the insert.
        // Values a sequence hands out are not given back, so an ID taken and never inserted leaves
        // a gap.
        ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblTipoLocalita_IDTipoLocalita_seq\"')");
        set.next();
        int newID = set.getInt(1);
        set.close();
        return newID;
    }

    /**
     *
     * @param dtdl
     * @throws SQLException the sql exception
     */
    public void aggiungiTipoDiLocalita(DatiTipoDiLocalita dtdl) throws SQLException {
        // A type with no descriptions is not written at all, which matches the reader: that reader
        // skips types without descriptions. The object then stays new.
        if (dtdl.getMappaDescrizioni().isEmpty()) {
            return;
        }

        PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblTipoLocalita\" (\"IDTipoLocalita\", \"Carattere\",\"Tipo\") VALUES (?, ?, ?);");
        pstmt.setInt(1, dtdl.idTipo);
        pstmt.setString(2, dtdl.getCarattere());
        pstmt.setString(3, dtdl.getTipo().toString());
        pstmt.executeUpdate();
        pstmt.close();

        // One prepared statement is reused for every description. Parameter 1 is bound once, and
        // only the code type and text change on each pass.
        pstmt = con.prepareStatement("INSERT INTO \"tblTipoLocalitaCodice\" (\"IDTipoLocalita\", \"IDTipoCodice\", \"Descrizione\") VALUES (?, ?, ?);");
        pstmt.setInt(1, dtdl.idTipo);
        for (Map.Entry<IDatiTipoCodice, String> eis : dtdl.getMappaDescrizioni().entrySet()) {
            pstmt.setInt(2, eis.getKey().getID());
            pstmt.setString(3, eis.getValue());
            pstmt.executeUpdate();
        }
        pstmt.close();

        dtdl.setNonNuovo();
    }

    /**
     *
     * @param dtdl
     * @throws SQLException the sql exception
     */
    public void modificaTipoDiLocalita(DatiTipoDiLocalita dtdl) throws SQLException {
        PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblTipoLocalita\" SET \"Carattere\"=?, \"Tipo\"=? WHERE \"IDTipoLocalita\"=?;");
        pstmt.setString(1, dtdl.getCarattere());
        pstmt.setString(2, dtdl.getTipo().toString());
        pstmt.setInt(3, dtdl.getID());
        pstmt.executeUpdate();
        pstmt.close();

        // Descriptions are replaced, not merged. All existing rows are deleted and the current map
        // is re-inserted, so a code type removed from the map disappears from the database.
        pstmt = con.prepareStatement("DELETE FROM \"tblTipoLocalitaCodice\" WHERE \"IDTipoLocalita\"=?");
        pstmt.setInt(1, dtdl.getID());
        pstmt.executeUpdate();
        pstmt.close();

        // Ora inserisco le descrizioni
        pstmt = con.prepareStatement("INSERT INTO \"tblTipoLocalitaCodice\"(\"IDTipoLocalita\", \"IDTipoCodice\", \"Descrizione\") VALUES (?, ?, ?);");
        pstmt.setInt(1, dtdl.getID());
        for (Map.Entry<IDatiTipoCodice, String> eis : dtdl.getMappaDescrizioni().entrySet()) {
            pstmt.setInt(2, eis.getKey().getID());
            pstmt.setString(3, eis.getValue());
            pstmt.executeUpdate();
        }
        pstmt.close();
    }

    /**
     *
     * @param idTipo
     * @throws SQLException the sql exception
     */
    public void eliminaTipoDiLocalita(int idTipo) throws SQLException {
        // Descriptions are deleted before the parent row, keeping the child rows from pointing at
        // a missing type.
        PreparedStatement pstmt = con.prepareStatement("DELETE FROM \"tblTipoLocalitaCodice\" WHERE (\"IDTipoLocalita\"=?);");
        pstmt.setInt(1, idTipo);
        pstmt.executeUpdate();
        pstmt.close();

        pstmt = con.prepareStatement("DELETE FROM \"tblTipoLocalita\" WHERE (\"IDTipoLocalita\"=?);");
        pstmt.setInt(1, idTipo);
        pstmt.executeUpdate();
        pstmt.close();
    }
    //endregion

    //region STATION LOAD FACTOR

    /**
     *
     * @param io
     * @return the station load factor
     * @throws SQLException the SQL exception
     */
    public StationLoadFactor leggiStationLoadFactor(InterfacciaOrario io) throws SQLException {
        // Station load factors have a single description and no per-code table, so one query
        // builds them.
        Set<DatiStationLoadFactor> setDati = new HashSet<>();

        ResultSet res = stmt.executeQuery("SELECT \"IDStationLoadFactor\", \"Descrizione\" FROM \"tblStationLoadFactor\" ORDER BY \"IDStationLoadFactor\";");
        while (res.next()) {
            int id = res.getInt(1);
            String desc = res.getString(2);
            // Creo l'oggetto
            DatiStationLoadFactor dslf = DatiStationLoadFactor.creaDaLetturaDb(id, desc);
            // E l'aggiungo alla collezione
            setDati.add(dslf);
        }
        res.close();

        return new StationLoadFactor(setDati, segnalazioneModifiche, generatoreIDs);
    }

    /**
     *
     * @return the nuovo IDStation load factor
     * @throws SQLException the SQL exception
     */
    int getNuovoIDStationLoadFactor() throws SQLException {
        // Delegates to the shared sequence helper, passing only the sequence name.
        return getNextvalFromSequence("tblStationLoadFactor_IDStationLoadFactor_seq");
    }

    /**
     *
     * @param dslf
     * @throws SQLException the SQL exception
     */
    public void aggiungiStationLoadFactor(DatiStationLoadFactor dslf) throws SQLException {
        // Null objects and null or empty descriptions are not inserted, and the object stays
        // unsaved.
        if (dslf == null || dslf.getDescrizione() == null || dslf.getDescrizione().isEmpty()) {
            return;
        }

        PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblStationLoadFactor\" (\"IDStationLoadFactor\", \"Descrizione\") VALUES (?, ?);");
        pstmt.setInt(1, dslf.getID());
        pstmt.setString(2, dslf.getDescrizione());
        pstmt.executeUpdate();
        pstmt.close();

        // Unlike the other types, this one is marked with setSalvato rather than setNonNuovo.
        dslf.setSalvato();
    }

    /**
     *
     * @param dslf
     * @throws SQLException the SQL exception
     */
    public void modificaStationLoadFactor(DatiStationLoadFactor dslf) throws SQLException {
        PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblStationLoadFactor\" SET \"Descrizione\"=? WHERE \"IDStationLoadFactor\"=?;");
        pstmt.setString(1, dslf.getDescrizione());
        pstmt.setInt(2, dslf.getID());
        pstmt.executeUpdate();
        pstmt.close();
    }

    /**
     *
     * @param idStationLoad
     * @throws SQLException the SQL exception
     */
    public void eliminaStationLoadFactor(int idStationLoad) throws SQLException {
        PreparedStatement pstmt = con.prepareStatement("DELETE FROM \"tblStationLoadFactor\" WHERE (\"IDStationLoadFactor\"=?);");
        pstmt.setInt(1, idStationLoad);
        pstmt.executeUpdate();
        pstmt.close();
    }

    //endregion

    //region TIPI DI ARCO

    /**
     * Legge i tipi di arco dal database
     * @param datiTipiCodice
     * @param io
     * @return the dati tipi di arco
     * @throws SQLException the sql exception
     */
    public TipiDiArco leggiTipiDiArco(
            TipiCodice datiTipiCodice,
            InterfacciaOrario io) throws SQLException {

        HashMap<Integer, HashMap<IDatiTipoCodice, String>> mapDescrizioni = new HashMap<>();
        ResultSet res = stmt.executeQuery("SELECT * FROM \"tblTipoArcoCodice\" ORDER BY \"IDTipoArco\";");
        while (res.next()) {
            int idG = res.getInt("IDTipoArco");
            HashMap<IDatiTipoCodice, String> m = mapDescrizioni.get(idG);
            if (m == null) {
                m = new HashMap<>();
                mapDescrizioni.put(idG, m);
            }
            IDatiTipoCodice dtc = datiTipiCodice.getTipoCodiceDaID(res.getInt("IDTipoCodice"));
            m.put(dtc, res.getString("Descrizione"));
        }
        res.close();

        HashSet<DatiTipoDiArco> setTipiDiArco = new HashSet<>();

        res = stmt.executeQuery("SELECT * FROM \"tblTipoArco\" ORDER BY \"IDTipoArco\"");
        while (res.next()) {
            int idTA = res.getInt("IDTipoArco");
            Map<IDatiTipoCodice, String> mappaDescrizioni = mapDescrizioni.get(idTA);
            // As with tipi di localita, a tipo di arco with no descriptions is skipped when
            // reading.
            if (mappaDescrizioni != null) {
                DatiTipoDiArco dtda = new DatiTipoDiArco(
                        idTA,
                        res.getString("ColoreRGB"),
                        res.getString("Tipo"),
                        mappaDescrizioni,
                        segnalazioneModifiche,
                        false);
                setTipiDiArco.add(dtda);
            }
        }
        res.close();

        return new TipiDiArco(setTipiDiArco, datiTipiCodice, segnalazioneModifiche, io, generatoreIDs);
    }

    /**
     *
     * @return the nuovo IDTipo di arco
     * @throws SQLException the sql exception
     */
    public int getNuovoIDTipoArco() throws SQLException {
        // The sequence name here does not follow the tblTipoArco table name. This is the sequence
        // that supplies tipo di arco IDs.
        ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblTipoRamo_IDTipoRamo_seq\"')");
        set.next();
        int newID = set.getInt(1);
        set.close();
        return newID;
    }

    /**
     * Aggiunge un tipo di arco al database
     * @param dtda
     * @throws SQLException the sql exception
     */
    public void aggiungiTipoDiArco(DatiTipoDiArco dtda) throws SQLException {
        // No empty-description check is done here. A tipo di arco saved with an empty map is
        // inserted, but the reader skips it when reading.
        PreparedStatement pstmt = con.prepareStatement("INSERT INTO \"tblTipoArco\" (\"IDTipoArco\", \"ColoreRGB\", \"Tipo\") VALUES (?, ?, ?);");
        String colore = DatiTipoDiArco.daColoreAStringa(dtda.getColore());
        pstmt.setInt(1, dtda.getID());
        pstmt.setString(2, colore);
        pstmt.setString(3, dtda.getTipo().toString());
        pstmt.executeUpdate();
        pstmt.close();

        pstmt = con.prepareStatement("INSERT INTO \"tblTipoArcoCodice\" (\"IDTipoArco\", \"IDTipoCodice\", \"Descrizione\") VALUES (?, ?, ?);");
        // Uses the idTipo field while the parent insert uses getID(). Both must refer to the same
        // ID.
        pstmt.setInt(1, dtda.idTipo);
        for (Map.Entry<IDatiTipoCodice, String> eis : dtda.getMappaDescrizioni().entrySet()) {
            pstmt.setInt(2, eis.getKey().getID());
            pstmt.setString(3, eis.getValue());
            pstmt.executeUpdate();
        }
        pstmt.close();

        dtda.setNonNuovo();
    }

    /**
     * Aggiorna la definizione di un tipo di arco sul database
     * @param dtda
     * @throws SQLException the sql exception
     */
    public void modificaTipoDiArco(DatiTipoDiArco dtda) throws SQLException {
        PreparedStatement pstmt = con.prepareStatement("UPDATE \"tblTipoArco\" SET \"ColoreRGB\" = ?, \"Tipo\"=? WHERE (\"IDTipoArco\" = ?);");
        String colore = DatiTipoDiArco.daColoreAStringa(dtda.getColore());
        pstmt.setString(1, colore);
        pstmt.setString(2, dtda.getTipo().toString());
        pstmt.setInt(3, dtda.getID());
        pstmt.executeUpdate();
        pstmt.close();

        // Descriptions are replaced wholesale, as for tipi di localita.
        pstmt = con.prepareStatement("DELETE FROM \"tblTipoArcoCodice\" WHERE \"IDTipoArco\"=?");
        pstmt.setInt(1, dtda.getID());
        pstmt.executeUpdate();
        pstmt.close();

        pstmt = con.prepareStatement("INSERT INTO \"tblTipoArcoCodice\" (\"IDTipoArco\", \"IDTipoCodice\", \"Descrizione\") VALUES (?, ?, ?);");
        pstmt.setInt(1, dtda.getID());
        for (Map.Entry<IDatiTipoCodice, String> eis : dtda.getMappaDescrizioni().entrySet()) {
            pstmt.setInt(2, eis.getKey().getID());
            pstmt.setString(3, eis.getValue());
            pstmt.executeUpdate();
        }
        pstmt.close();
    }

    /**
     * Elimina un tipo di arco dal database
     * @param id
     * @throws SQLException the sql exception
     */
    public void eliminaTipoDiArco(int id) throws SQLException {
        PreparedStatement pstmt = con.prepareStatement("DELETE FROM \"tblTipoArcoCodice\" WHERE (\"IDTipoArco\"=?);");
        pstmt.setInt(1, id);
        pstmt.executeUpdate();
        pstmt.close();
        pstmt = con.prepareStatement("DELETE FROM \"tblTipoArco\" WHERE (\"IDTipoArco\"=?);");
        pstmt.setInt(1, id);
        pstmt.executeUpdate();
        pstmt.close();
    }

    //endregion

    //region Gestori

    /**
     *
     * @param datiTipiCodice
     * @param io
     * @return i dati gestori
     * @throws SQLException the sql exception
     */
    public DatiGestoriImpl leggiGestori(TipiCodice datiTipiCodice, InterfacciaOrario io) throws SQLException {

        // Faccio una prima scrematura in cui mi costruisco una mappa di mappe di descrizioni
        HashMap<Integer, HashMap<IDatiTipoCodice, String>> mapDescrizioni = new HashMap<>();
        // Gestori keep their per-code text in the DescrizioneGestore column, not in Descrizione.
        ResultSet res = stmt.executeQuery("SELECT * FROM \"tblGestoreCodice\" ORDER BY \"IDGestore\";");
        while (res.next()) {
            int idG = res.getInt("IDGestore");
            HashMap<IDatiTipoCodice, String> m = mapDescrizioni.get(idG);
            if (m == null) {
                m = new HashMap<>();
                mapDescrizioni.put(idG, m);
            }
            IDatiTipoCodice dtc = datiTipiCodice.getTipoCodiceDaID(res.getInt("IDTipoCodice"));
            m.put(dtc, res.getString("DescrizioneGestore"));
        }
        res.close();

        // Poi leggo effettivamente la tabella dei gestori
        HashSet<DatiGestore> setGestori = new HashSet<>();
        res = stmt.executeQuery("SELECT * FROM \"tblGestore\" ORDER BY \"IDGestore\"");
        while (res.next()) {
            int idG = res.getInt("IDGestore");
            Map<IDatiTipoCodice, String> mappaDescrizioni = mapDescrizioni.get(idG);
            // Gestori with no description rows are skipped.
            if (mappaDescrizioni != null) {
                String stringaColore = res.getString("Colore");
                // The Colore string is parsed with the train-category colour parser, so gestore
                // colours must be stored in that same format.
                Color c = DatiCategoriaTreno.daStringaAColore(stringaColore);
                DatiGestore dg = new DatiGestore(
                        idG,
                        res.getBoolean("GestoreInfrastruttura"),
                        res.getBoolean("OperatoreFerroviario"),
                        c,
                        mappaDescrizioni,
                        segnalazioneModifiche,
                        io,
                        false // viene da lettura
                );
                setGestori.add(dg);
            }
        }

        // The last result set is not closed here. It is released when stmt runs its next query.
        return new DatiGestoriImpl(setGestori, datiTipiCodice, segnalazioneModifiche, io, generatoreIDs);
    }

    /**
     *
     * @return the nuovo IDGestore
     * @throws SQLException the sql exception
     */
    public int getNuovoIDGestore() throws SQLException {
        // Returns the next value of the gestore ID sequence. The ID is reserved even if the
        // gestore is never saved.
        ResultSet set = stmt.executeQuery("SELECT nextval('public.\"tblGestore_IDGestore_seq\"')");
        set.next();
        int newID = set.getInt(1);
        set.close();
        return newID;
    }

}
