/*
 * Keeps one PostgreSQL connection subscribed through LISTEN/NOTIFY to six change channels and
 * passes notifications from other sessions on to static InterfacciaOrarioFactory callbacks. The
 * notifica* methods publish local changes on the same channels. The constructor subscribes and
 * records the connection's own backend pid, so the session's own notifications are filtered out. A
 * single-permit semaphore serialises each use of the shared Statement by the notification handler,
 * the publishing methods and close. With no connection, stmt stays null, and each publishing
 * method and close then return at once.
 */
package com.cymelia.motoreOrario;

import com.impossibl.postgres.api.jdbc.PGConnection;
import com.impossibl.postgres.api.jdbc.PGNotificationListener;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiFamigliaTreni;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ControlloModificheThread {

    private PGConnection con;
    private Statement stmt;
    private int idScenario;
    /**
     * Stays -1 until the pid query succeeds; backend pids are positive, so until then no
     * notification is filtered out as self-sent.
     */
    private int pidConnessione=-1;
    /**
     * A single permit means the handler, a publisher or close can use stmt, but only one at a
     * time.
     */
    private Semaphore semaphore;

    public ControlloModificheThread(PGConnection con, final int idScenario  ) {
        this.idScenario=idScenario;
        // The semaphore is created before the null check, so the object still works without a
        // connection.
        semaphore=new Semaphore(1);
        if (con == null) {
            return;
        }
        this.con = con;
        try {
            stmt = con.createStatement();
            // Subscribes on the same statement that later runs queries and NOTIFY; if one LISTEN
            // fails, the rest and the pid query are skipped and the failure is only logged.
            stmt.execute("LISTEN daticomuni");
            stmt.execute("LISTEN infrastruttura");
            stmt.execute("LISTEN corridoio");
            stmt.execute("LISTEN orario");
            stmt.execute("LISTEN treniinmodifica");
            stmt.execute("LISTEN famiglieinmodifica");
            // PostgreSQL also delivers a session's own NOTIFY to that session when it is
            // listening, so this pid lets the listener recognise its own messages.
            ResultSet set=stmt.executeQuery("SELECT pg_backend_pid()");
            if (set.next())
                pidConnessione=set.getInt(1);
            set.close();
        } catch (SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }

        con.addNotificationListener(new PGNotificationListener() {
            @Override
            public void notification(int processId, String channelName, String payload) {
                // Drops notifications whose sender pid equals this connection's, i.e. those raised
                // by this object's own notifica* methods.
                if (processId!=pidConnessione)
                    gestisciNotifica(processId, channelName, payload);           
            }
        } );
    }

    
    
    /**
     * Dispatches on the channel name, ignoring case. orario and infrastruttura carry a scenario id
     * and are ignored for other scenarios; corridoio carries one corridor id; daticomuni's payload
     * is not read; the two inmodifica channels carry comma-separated id lists.
     */
    public final void gestisciNotifica(int pidNotifica, String name, String parameter ) {
        // Waits until no publisher or close holds the statement, because the queries below reuse
        // stmt.
        semaphore.acquireUninterruptibly();
        try {
            if (name.equalsIgnoreCase("orario")) {
                // A non-numeric payload throws NumberFormatException, which the outer catch logs;
                // trim allows surrounding whitespace.
                int valoreParametro = Integer.parseInt(parameter.trim());
                if (valoreParametro == idScenario) {
                    InterfacciaOrarioFactory.notificaOrario();
                }
            }
            if (name.equalsIgnoreCase("infrastruttura")) {
                int valoreParametro = Integer.parseInt(parameter.trim());
                if (valoreParametro == idScenario) {
                    // Reads the scenario's last infrastructure edit time and passes it on as epoch
                    // milliseconds; a missing row or a null timestamp sends nothing.
                    ResultSet set = stmt.executeQuery("SELECT \"UltimoEditingInfrastrutturaBase\" FROM \"tblScenario\" WHERE \"IDScenario\"=" + idScenario);
                    Long timestampVersioneInfrastruttura = null;
                    if (set.next() && set.getTimestamp(1) != null) {
                        timestampVersioneInfrastruttura = set.getTimestamp(1).getTime();
                    }
                    set.close();
                    if (timestampVersioneInfrastruttura != null) {
                        InterfacciaOrarioFactory.notificaInfrastruttura(timestampVersioneInfrastruttura);
                    }
                }
            }
            if (name.equalsIgnoreCase("daticomuni")) {
                // The row is selected by a constant IDProgramma rather than by idScenario, and the
                // notification payload is not used.
                ResultSet set = stmt.executeQuery("SELECT \"UltimoEditingDatiComuni\" FROM \"tblVersioni\" WHERE \"IDProgramma\"=9");
                Long timestampVersioneDatiComuni = null;
                if (set.next() && set.getTimestamp(1) != null) {
                    timestampVersioneDatiComuni = set.getTimestamp(1).getTime();
                }
                set.close();
                if (timestampVersioneDatiComuni != null) {
                    InterfacciaOrarioFactory.notificaDatiComuni(timestampVersioneDatiComuni);
                }
            }
            if (name.equalsIgnoreCase("corridoio")) {
                int valoreParametro = Integer.parseInt(parameter.trim());
                // The single id is wrapped in a one-element set because the factory callback takes
                // a set.
                Set<Integer> corridoiModificati=new HashSet<>();
                corridoiModificati.add(valoreParametro);
                InterfacciaOrarioFactory.notificaCorridoi(corridoiModificati);
            }
            if (name.equalsIgnoreCase("treniinmodifica")) {
                try {
                    HashSet<Integer> si = new HashSet<>();
                    int t;
                    // A payload of "12, 7,12" gives {12, 7}: each piece is trimmed and duplicates
                    // collapse in the set; one unparsable piece drops the whole batch silently
                    // through the inner catch.
                    String[] ps= parameter.split(",");
                    for (String s: ps){
                        t= Integer.parseInt(s.trim());
                        si.add(t);
                    }
                    InterfacciaOrarioFactory.notificaTreniInModificaRemota(si);
                } catch (Exception e) {
                }
            }
            if (name.equalsIgnoreCase("famiglieinmodifica")) {
                try {
                    HashSet<Integer> si = new HashSet<>();
                    int f;
                    String[] ps= parameter.split(",");
                    for (String s: ps){
                        f= Integer.parseInt(s.trim());
                        si.add(f);
                    }
                    InterfacciaOrarioFactory.notificaFamiglieInModificaRemota(si);
                } catch (Exception e) {
                }
            }
        } catch (NumberFormatException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        } catch (SQLException ex) {
            // SQLStates 08000 and 08003 are connection errors; the permit is released first
            // because close acquires it again and the semaphore is not reentrant, so close would
            // otherwise block forever.
            if ("08000".equals(ex.getSQLState()) || "08003".equals(ex.getSQLState())) {
                Logger.getLogger("mainLogger").log(Level.SEVERE, "The connection has been closed?");
                semaphore.release();
                close();
                return;
            }
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        } catch (RuntimeException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        // Reached after every handled case and exception except the closed-connection path, which
        // has already released the permit.
        semaphore.release();
    }

    protected void close(){
        if (stmt==null)
            return;
        // Waits for any handler or publisher in progress before unsubscribing.
        semaphore.acquireUninterruptibly();
        try {
            stmt.execute("UNLISTEN daticomuni");
            stmt.execute("UNLISTEN infrastruttura");
            stmt.execute("UNLISTEN corridoio");
            stmt.execute("UNLISTEN orario");
            stmt.execute("UNLISTEN treniinmodifica");
            stmt.execute("UNLISTEN famiglieinmodifica");
            stmt.close();
            
        } catch (SQLException ex) {
            // A failed UNLISTEN skips the remaining ones and the statement close; the permit is
            // still released below.
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        semaphore.release();
    }
    
    public void notificaDatiComuni() {
        if (stmt==null)
            return;
        // With tryAcquire the notice is dropped rather than delayed when the statement is busy,
        // whereas notificaOrario waits for it.
        if (semaphore.tryAcquire()) {
            try {
                // The payload is a fixed '0'; receivers read the timestamp from the database and
                // do not use the payload.
                stmt.executeUpdate("NOTIFY daticomuni, '0'");
            } catch (SQLException e) {
            }
            semaphore.release();
        }
    }
    public void notificaInfrastruttura() {
        if (stmt==null)
            return;
        if (semaphore.tryAcquire()) {
            try {
                // The payload is this scenario's id, which is the value receivers compare with
                // their own idScenario.
                stmt.executeUpdate("NOTIFY infrastruttura, '" + idScenario  + "'");
            } catch (SQLException e) {
            }
            semaphore.release();
        }
    }

    public void notificaCorridoio(final int idCorridoio) {
        if (stmt==null)
            return;
        if (semaphore.tryAcquire()) {
            try {
                stmt.executeUpdate("NOTIFY corridoio, '" + Integer.toString(idCorridoio) + "'");
            } catch (SQLException e) {
            }
            semaphore.release();
        }
    }

    public void notificaOrario() {
        if (stmt==null)
            return;
        // A blocking acquire, so this notice is never skipped because the statement is busy.
        semaphore.acquireUninterruptibly();
        try {
            stmt.executeUpdate("NOTIFY orario, '" + idScenario + "'");
        } catch (SQLException e) {
        }
        semaphore.release();
    }

    protected void notificaTreniInModificaLocale(final Collection<IDTreno> treniDaNotificare) {
        if (stmt==null)
            return;
        semaphore.acquireUninterruptibly();
        String seg="";
        for (IDTreno idT: treniDaNotificare){
            // Trains flagged as new are left out, and only existing ids are announced.
            if (!idT.isNuovo()){
                seg+=idT.getIDTreno()+",";
                // Sends a NOTIFY each time the list passes 7000 characters, which keeps every
                // payload under PostgreSQL's default 8000-byte limit; the trailing comma is cut
                // before sending.
                if (seg.length()>7000){
                    seg=seg.substring(0, seg.length()-1);
                    try {
                        stmt.executeUpdate("NOTIFY treniinmodifica, '" + seg + "'");
                    } catch (SQLException ex) {
                        Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
                    }
                    seg="";
                }
            }
        }
        // Sends the rest; a length above 1 means at least one id and its comma were added since
        // the last send.
        if (seg.length()>1){
            seg=seg.substring(0, seg.length()-1);
            try {
                stmt.executeUpdate("NOTIFY treniinmodifica, '" + seg + "'");
            } catch (SQLException e) {
            }
        }
        semaphore.release();
    }
    
    protected void notificaFamiglieInModificaLocale( final Collection<Integer> famiglieDaNotificare, Map<Integer, DatiFamigliaTreni> mapFamiglie) {
        if (stmt==null)
            return;
        semaphore.acquireUninterruptibly();
        String seg="";
        for (int f: famiglieDaNotificare){
            // Families missing from mapFamiglie or still flagged new are skipped; containsKey
            // comes first so that get never returns null here.
            if (mapFamiglie.containsKey(f)&&!mapFamiglie.get(f).isNuovo()){
                seg+=f+",";
                if (seg.length()>7000){
                    seg=seg.substring(0, seg.length()-1);
                    try {
                        stmt.executeUpdate("NOTIFY famiglieinmodifica, '" + seg + "'");
                    } catch (SQLException ex) {
                        Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
                    }
                    seg="";
                }
            }
        }
        // Same chunking as for trains: whatever is left after the loop goes in one last NOTIFY.
        if (seg.length()>1){
            seg=seg.substring(0, seg.length()-1);
            try {
                stmt.executeUpdate("NOTIFY famiglieinmodifica, '" + seg + "'");
            } catch (SQLException e) {
            }
        }
        semaphore.release();
    }
    
}
