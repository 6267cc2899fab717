/*
 * Flyway Java migration that brings the per-locality arc list in tblArcoLocalita back in line with
 * the arcs in tblArco. It loads all locality-arc rows grouped by locality, all arcs, and the ids
 * of arc types whose Tipo is 'FSB'. For each locality that already has rows, it drops entries
 * whose arc no longer exists and collects connected arcs that have no entry. It also pulls out
 * X-side entries of those types that satisfy isArcoInversoStessaLinea against another entry. Each
 * collected arc is placed beside a sibling with the same line and progressiva, or else on side X,
 * before positions are renumbered and the locality's rows rewritten.
 */
package com.cymelia.db.v9;

import com.cymelia.strutture.DatiArcoLocalita;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

public class V31__FixDatiArcoLocalita extends BaseJavaMigration
{
    /**
     * Set at the start of migrate and used by the transaction helpers, so those helpers only work
     * after it is assigned.
     */
    private Connection con;
    /**
     * Auto-commit setting the connection had before the migration, restored after the commit or
     * the rollback.
     */
    private boolean wasAutoCommit;

    @Override
    public void migrate(Context context) throws Exception
    {
        try
        {
            con = context.getConnection();
            // Turning auto-commit off makes the deletes and inserts of all localities one unit:
            // either every locality is rewritten or, on a SQLException, none is.
            iniziaTransazione();
            Statement stmt = con.createStatement();

            // lettura dati esistenti
            HashMap<Integer,LinkedList<DatiArcoLocalita>> mapDatiArcoLocalita=new HashMap<>();
            // The ORDER BY makes each locality's list start out grouped by side and ascending by
            // position, since rows are appended in read order.
            ResultSet set=stmt.executeQuery("SELECT \"IDArco\", \"IDLocalita\", \"Lato\", \"Posizione\" FROM \"tblArcoLocalita\" " +
                    "ORDER BY \"IDLocalita\",\"Lato\",\"Posizione\"");
            while(set.next())
            {
                DatiArcoLocalita dal=new DatiArcoLocalita();
                dal.idArco=set.getInt("IDArco");
                dal.idLocalita=set.getInt("IDLocalita");
                dal.posizione=set.getInt("Posizione");
                try
                {
                    // An unknown side text makes valueOf throw IllegalArgumentException, and the
                    // entry is then put on side S.
                    dal.lato=DatiArcoLocalita.LatoStazione.valueOf(set.getString("Lato"));
                }
                catch(IllegalArgumentException ex)
                {
                    // gestione errore dati memorizzati
                    dal.lato=DatiArcoLocalita.LatoStazione.S; // in qualche modo bisogna rimediare...
                }

                // Groups entries by locality; a locality's list is created on its first row.
                LinkedList<DatiArcoLocalita> ldal=mapDatiArcoLocalita.get(dal.idLocalita);
                if(ldal==null)
                {
                    ldal=new LinkedList<>();
                    mapDatiArcoLocalita.put(dal.idLocalita,ldal);
                }
                ldal.add(dal);
            }
            set.close();
            HashMap<Integer,DatiArcoMigration2> mapArchi=new HashMap<>();
            set=stmt.executeQuery("SELECT * FROM \"tblArco\"");
            while(set.next())
            {
                DatiArcoMigration2 da=new DatiArcoMigration2();
                da.idArco=set.getInt("IDArco");
                da.idLocalitaProvenienza=set.getInt("IDProvenienza");
                da.idLocalitaDestinazione=set.getInt("IDDestinazione");
                da.idLinea=set.getInt("IDLinea");
                // getInt returns 0 for SQL NULL, so wasNull is checked to keep a missing line or
                // progressiva as null, which the sibling match below treats differently from 0.
                if(set.wasNull())
                    da.idLinea=null;
                da.progressiva=set.getInt("Progressiva");
                if(set.wasNull())
                    da.progressiva=null;
                // IDTipo has no wasNull check, so a NULL type reads as 0.
                da.idTipo=set.getInt("IDTipo");

                mapArchi.put(da.idArco,da);
            }
            set.close();

            HashSet<Integer> setTipiArcoSingleTrack=new HashSet<>();
            set=stmt.executeQuery("SELECT \"IDTipoArco\" FROM \"tblTipoArco\" WHERE \"Tipo\"='FSB'");
            while(set.next())
            {
                setTipiArcoSingleTrack.add(set.getInt(1));
            }
            set.close();

            // aggiornamento
            PreparedStatement pstmtDel=con.prepareStatement("DELETE FROM public.\"tblArcoLocalita\" WHERE \"IDLocalita\"=?;");
            PreparedStatement pstmtIns=con.prepareStatement("INSERT INTO public.\"tblArcoLocalita\" (\"IDArco\", \"IDLocalita\", \"Lato\", \"Posizione\") "+
                    "VALUES (?, ?, ?, ?);");

            // Only localities that already have at least one row are visited; a locality with
            // connected arcs but no rows gets nothing written.
            for(Map.Entry<Integer,LinkedList<DatiArcoLocalita>> e : mapDatiArcoLocalita.entrySet())
            {
                int idLocalita=e.getKey();
                LinkedList<DatiArcoLocalita> ldal=e.getValue();
                if(ldal==null)
                    throw new RuntimeException("Non posso arrivare nella condizione di controllare la corerenza di " +
                            "DatiArcoLocalita di una località non inizializzata");
                // controllo coerenza dati tra Localita e DatiArco

                boolean modificato=false;
                
                // controllo che ogni arco connesso alla località sia presente
                Set<DatiArcoMigration2> daNonPresenti=new HashSet<>();
                // Every arc is scanned for each locality; an arc counts as connected when the
                // locality is its origin or its destination.
                for(DatiArcoMigration2 da : mapArchi.values())
                {
                    if(da.idLocalitaProvenienza!=idLocalita && da.idLocalitaDestinazione!=idLocalita)
                        continue;

                    boolean presente=false;
                    for(DatiArcoLocalita dal : ldal)
                    {
                        if(dal.idArco==da.idArco)
                            presente=true;
                    }
                    if(!presente)
                        daNonPresenti.add(da);
                }

                // rimozione dei riferimenti ad archi inesistenti
                Iterator<DatiArcoLocalita> iDAL=ldal.iterator();
                while(iDAL.hasNext())
                {
                    DatiArcoLocalita dal=iDAL.next();
                    // Removing these first also means mapArchi.get below finds an arc for every
                    // remaining entry.
                    if(!mapArchi.containsKey(dal.idArco))
                    {
                        iDAL.remove();
                        modificato=true;
                    }
                }

                // gli archi a binario singolo su X con un arco inverso della stessa linea vanno ricollocati
                iDAL=ldal.iterator();
                while(iDAL.hasNext())
                {
                    DatiArcoLocalita dal=iDAL.next();
                    DatiArcoMigration2 da=mapArchi.get(dal.idArco);
                    if(dal.lato==DatiArcoLocalita.LatoStazione.X && setTipiArcoSingleTrack.contains(da.idTipo))
                    {
                        boolean trovato=false;
                        for(DatiArcoLocalita dal2 : ldal)
                        {
                            DatiArcoMigration2 da2=mapArchi.get(dal2.idArco);
                            if(da.isArcoInversoStessaLinea(da2))
                                trovato=true;
                        }
                        if(trovato)
                        {
                            // modificato is not set here, but adding to daNonPresenti makes it
                            // non-empty, which is enough for both rewrite conditions below.
                            iDAL.remove();
                            daNonPresenti.add(da);
                        }
                    }
                }
                
                // gli archi mancanti vengono affiancati a quelli con stessa linea e progressiva
                // correggiamo lato/posizione
                if(modificato || !daNonPresenti.isEmpty())
                {
                    // Each collected arc is matched against the last entry in the list whose arc
                    // has the same non-null line and an equal progressiva; two null progressiva
                    // values count as equal through Objects.equals.
                    Iterator<DatiArcoMigration2> iDA=daNonPresenti.iterator();
                    while(iDA.hasNext())
                    {
                        DatiArcoMigration2 da=iDA.next();
                        
                        DatiArcoLocalita dal2=null;
                        for(DatiArcoLocalita dal2c : ldal)
                        {
                            DatiArcoMigration2 da2=mapArchi.get(dal2c.idArco);
                            if(da.idLinea!=null && Objects.equals(da.idLinea, da2.idLinea) &&
                                    Objects.equals(da.progressiva, da2.progressiva))
                                dal2=dal2c;
                        }
                        // Without a sibling, or with one on side X, the arc stays in daNonPresenti
                        // and is later placed on X.
                        if(dal2==null || dal2.lato==DatiArcoLocalita.LatoStazione.X)
                            continue;

                        DatiArcoLocalita dal=new DatiArcoLocalita();
                        dal.idArco=da.idArco;
                        dal.idLocalita=idLocalita;
                        dal.lato=dal2.lato;
                        // Worked case: a sibling on side S at position 2 gives the new entry
                        // position 3, and the loop below moves S entries at 3 and 4 to 4 and 5;
                        // the new entry is not yet in the list, so it is not shifted.
                        dal.posizione=dal2.posizione+1;

                        for(DatiArcoLocalita dal3 : ldal)
                        {
                            if(dal3.lato==dal.lato && dal3.posizione>dal2.posizione)
                                dal3.posizione++;
                        }
                        ldal.add(dal);
                        // Re-sorting after each insert keeps the list in DatiArcoLocalita's
                        // natural order for the next lookup.
                        Collections.sort(ldal);
                        // Removing a placed arc leaves only the unplaced ones for the side-X step.
                        iDA.remove();
                        modificato=true;
                    }
                }

                // simulo l'aggiunta su X delle linee mancanti
                int pos=1000; // servono numeri grossi per il riordino successivo
                // daNonPresenti is a HashSet, so the order in which leftover arcs get 1000, 1001,
                // 1002 and so on follows its iteration order, not any sorted order.
                for(DatiArcoMigration2 da : daNonPresenti)
                {
                    DatiArcoLocalita dal=new DatiArcoLocalita();
                    dal.idArco=da.idArco;
                    dal.idLocalita=idLocalita;
                    dal.lato=DatiArcoLocalita.LatoStazione.X;
                    dal.posizione=pos++;
                    ldal.add(dal);
                }

                // The whole list replaces the locality's rows: one delete by locality, then one
                // insert per entry, all inside the open transaction.
                if(modificato || !daNonPresenti.isEmpty())
                {
                    // riordinamento posizioni
                    compattaDatiArcoLocalita(ldal);
                        
                    // applicazione modifiche alla tabella
                    pstmtDel.setInt(1,idLocalita);
                    pstmtDel.executeUpdate();
                    for(DatiArcoLocalita dal : ldal)
                    {
                        pstmtIns.setInt(1,dal.idArco);
                        pstmtIns.setInt(2,dal.idLocalita);
                        // The side is stored with the enum's toString, the same text valueOf reads
                        // back.
                        pstmtIns.setString(3,dal.lato.toString());
                        pstmtIns.setInt(4,dal.posizione);
                        pstmtIns.executeUpdate();
                    }
                }
            } // fine for(mapDatiArcoLocalita)
            
            pstmtDel.close();
            pstmtIns.close();

            stmt.close();
            // Commits, then restores the earlier auto-commit setting.
            terminaTransazione();
        }
        catch (SQLException ex)
        {
            // The SQLException is logged, the transaction rolled back, and a new Exception thrown
            // so Flyway records the migration as failed.
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            try
            {
                rollback();
            }
            catch (SQLException ex2)
            {
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex2);
            }
            throw new Exception("Migration failed");
            
        }
    }
    private void iniziaTransazione() throws SQLException
    {
        wasAutoCommit = con.getAutoCommit();
        con.setAutoCommit(false);
    }

    private void terminaTransazione() throws SQLException
    {
        con.commit();
        con.setAutoCommit(wasAutoCommit);
    }

    private void rollback() throws SQLException
    {
        con.rollback();
        con.setAutoCommit(wasAutoCommit);
    }

    /**
     * Sorts the list, then renumbers positions from 0 within each run of one side, resetting the
     * counter whenever the side changes. If the sort leaves two separate runs of the same side,
     * each restarts at 0. Example with sides grouped: S at 0, 2, 5 and X at 1000, 1001 become S at
     * 0, 1, 2 and X at 0, 1.
     */
    private static void compattaDatiArcoLocalita(LinkedList<DatiArcoLocalita> ldal)
    {
        // riordinamento posizioni
        Collections.sort(ldal);

        int pos=0;
        DatiArcoLocalita.LatoStazione lato=DatiArcoLocalita.LatoStazione.S;
        for(DatiArcoLocalita dal : ldal)
        {
            if(dal.lato!=lato)
            {
                pos=0;
                lato=dal.lato;
            }
            if(dal.posizione!=pos)
            {
                dal.posizione=pos;
            }
            pos++;
        }
    }
}
