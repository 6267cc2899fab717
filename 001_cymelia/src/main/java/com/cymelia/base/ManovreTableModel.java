/*
 * Table model for the manoeuvres of one station. usaDati takes the train paths at the station, its
 * giro treni and its manoeuvres, and turns them into two parallel row lists where each index is
 * one table row. Train numbers and times are worked out per cell from each giro's train sets,
 * through interfacciaOrario and the path map. Depot names come from mapDatiLocalita in the code
 * type set by selezionaTipoCodice. Editing the TDS minimum or the duration builds a new
 * DatiManovra from the row's one and stores it through the manoeuvres interface, and the row is
 * replaced only when storing succeeds. Until usaDati is called the table has no rows.
 */
package com.cymelia.base;

import com.cymelia.base.oraParser.OraParser;
import com.cymelia.base.oraParser.StandardOraParser;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiManovra;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

/**
 * Manovre di una stazione: una riga per manovra, piu' una riga per ogni giro treni della stazione
 * che non ha manovre. Colonne: 0 treni in arrivo, 1 ora di arrivo, 2 treni in partenza, 3 ora di
 * partenza, 4 verso (dal/al deposito), 5 deposito, 6 inizio manovra, 7 TDS minimo, 8 durata.
 * Tempi e durate sono nel formato hh:mm:ss. TDS minimo e durata delle manovre esistenti si possono
 * modificare; un testo vuoto li cancella.
 */
class ManovreTableModel extends AbstractTableModel {

    private final ResourceBundle testi;
    /**
     * Every time and duration in this table is formatted and parsed through this parser, so
     * displayed and typed values share one format.
     */
    private final OraParser oraParser = new StandardOraParser();
    private IDatiTipoCodice tipoCodice;
    private InterfacciaOrario interfacciaOrario;
    private Map<Integer, DatiLocalita> mapDatiLocalita;
    /**
     * Percorso dei treni nella stazione, per treno e passaggio.
     */
    private final Map<IDTreno, Map<Integer, DatiPercorsoLocalita>> mapPercorsi = new HashMap<>();
    /**
     * Parallel to righeManovra. usaDati adds to both lists in pairs, so they always have the same
     * size and row r uses index r of each.
     */
    private final List<DatiTrenoCorrispondente> righeGiro = new ArrayList<>();
    /**
     * Manovra della riga; null per i giri senza manovre.
     */
    private final List<DatiManovra> righeManovra = new ArrayList<>();

    ManovreTableModel(ResourceBundle testi) {
        this.testi = testi;
    }

    void selezionaTipoCodice(IDatiTipoCodice tipoCodice) {
        this.tipoCodice = tipoCodice;
        // Only depot names depend on the code type, so a data event is enough.
        fireTableDataChanged();
    }

    void usaDati(Collection<DatiPercorsoLocalita> listaDatiPercorso, InterfacciaOrario interfacciaOrario,
            Map<Integer, DatiLocalita> mapDatiLocalita, Set<DatiTrenoCorrispondente> setGiroTreni, List<DatiManovra> listaDatiManovra) {
        this.interfacciaOrario = interfacciaOrario;
        this.mapDatiLocalita = mapDatiLocalita;
        mapPercorsi.clear();
        if (listaDatiPercorso != null) {
            for (DatiPercorsoLocalita dpl : listaDatiPercorso) {
                // Keyed by train and then by passage, so a train passing the station twice keeps
                // both entries.
                mapPercorsi.computeIfAbsent(dpl.idTreno, k -> new HashMap<>()).put(dpl.passaggio, dpl);
            }
        }
        righeGiro.clear();
        righeManovra.clear();
        Map<Integer, DatiTrenoCorrispondente> giri = new HashMap<>();
        if (setGiroTreni != null) {
            for (DatiTrenoCorrispondente dtc : setGiroTreni) {
                // Indexes the given giri by correspondence id so each manoeuvre can find its giro.
                // A repeated id keeps the last one.
                giri.put(dtc.getIDCorrispondenza(), dtc);
            }
        }
        List<Integer> giriConManovre = new ArrayList<>();
        if (listaDatiManovra != null) {
            for (DatiManovra dm : listaDatiManovra) {
                DatiTrenoCorrispondente dtc = giri.get(dm.idCorrispondenza);
                if (dtc == null) {
                    // A manoeuvre whose giro is not in the given set fetches it from the
                    // manoeuvres interface.
                    dtc = interfacciaOrario.getManovre().getGiroTreni(dm.idCorrispondenza);
                }
                // Manoeuvre rows come first, in the order of listaDatiManovra. Several manoeuvres
                // on the same giro give several rows.
                righeGiro.add(dtc);
                righeManovra.add(dm);
                giriConManovre.add(dm.idCorrispondenza);
            }
        }
        List<Integer> idGiri = new ArrayList<>(giri.keySet());
        Collections.sort(idGiri);
        // Then comes one row per giro without manoeuvres, in ascending id order. With giri 4, 7
        // and 9 and manoeuvres only on 7, rows for 4 and then 9 follow, each with a null
        // manoeuvre.
        for (int idGiro : idGiri) {
            if (!giriConManovre.contains(idGiro)) {
                righeGiro.add(giri.get(idGiro));
                righeManovra.add(null);
            }
        }
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return righeGiro.size();
    }

    @Override
    public int getColumnCount() {
        return 9;
    }

    @Override
    public String getColumnName(int col) {
        switch (col) {
            case 0:
                return testi.getString("Manovre.treniArrivo");
            case 1:
                return testi.getString("Manovre.oraArrivo");
            case 2:
                return testi.getString("Manovre.treniPartenza");
            case 3:
                return testi.getString("Manovre.oraPartenza");
            case 4:
                return testi.getString("Manovre.verso");
            case 5:
                return testi.getString("Manovre.deposito");
            case 6:
                return testi.getString("Manovre.inizio");
            case 7:
                return testi.getString("Manovre.tdsMinimo");
            default:
                return testi.getString("Manovre.durata");
        }
    }

    @Override
    public Object getValueAt(int row, int col) {
        DatiTrenoCorrispondente dtc = righeGiro.get(row);
        DatiManovra dm = righeManovra.get(row);
        switch (col) {
            case 0:
                return numeriTreni(dtc == null ? null : dtc.idTreniInArrivo);
            case 1:
                return ora(dtc == null ? null : dtc.idTreniInArrivo, true);
            case 2:
                return numeriTreni(dtc == null ? null : dtc.idTreniInPartenza);
            case 3:
                return ora(dtc == null ? null : dtc.idTreniInPartenza, false);
            case 4:
                if (dm == null) {
                    return "";
                }
                return testi.getString(dm.arrivoDaDeposito ? "Manovre.dalDeposito" : "Manovre.alDeposito");
            case 5:
                if (dm == null) {
                    return "";
                }
                DatiLocalita dl = mapDatiLocalita == null ? null : mapDatiLocalita.get(dm.idLocalitaDeposito);
                String nome = dl == null ? null : dl.getDescrizione(tipoCodice);
                // Falls back to the numeric depot id when the locality is unknown or has no name
                // for the current code type.
                return nome == null ? Integer.toString(dm.idLocalitaDeposito) : nome;
            case 6:
                if (dm == null) {
                    return "";
                }
                // An absolute start time takes precedence over a delta relative to the train.
                if (dm.getOraPartenza() != null) {
                    return oraParser.format(dm.getOraPartenza());
                }
                if (dm.getDeltaInizioRispettoTreno() != null) {
                    int delta = dm.getDeltaInizioRispettoTreno();
                    // The delta is shown with an explicit sign. A delta of -90 prints "-" followed
                    // by the format of 90, and 0 prints with "+".
                    return (delta < 0 ? "-" : "+") + oraParser.format(Math.abs(delta));
                }
                return "";
            case 7:
                return dm == null || dm.tdsMinimo == null ? "" : oraParser.format(dm.tdsMinimo);
            default:
                return dm == null || dm.durataManovra == null ? "" : oraParser.format(dm.durataManovra);
        }
    }

    private String numeriTreni(Set<TrenoPassaggioCorrispondenza> treni) {
        if (treni == null || interfacciaOrario == null) {
            return "";
        }
        // A case-insensitive sorted set, so a number repeated across passages appears once and the
        // output is in alphabetical order rather than set order.
        TreeSet<String> numeri = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (TrenoPassaggioCorrispondenza tpc : treni) {
            String n = interfacciaOrario.getTreni().getNumeroTreno(tpc.getIDTreno(), tpc.getPassaggio());
            if (n != null) {
                numeri.add(n);
            }
        }
        // An empty set gives an empty string.
        return String.join(", ", numeri);
    }

    /**
     * Ora di arrivo (o partenza) del primo treno del gruppo che ne ha una alla stazione.
     */
    private String ora(Set<TrenoPassaggioCorrispondenza> treni, boolean arrivo) {
        if (treni == null) {
            return "";
        }
        // Returns the first time found in the set's iteration order, so the times of the other
        // trains in the group are not shown.
        for (TrenoPassaggioCorrispondenza tpc : treni) {
            Map<Integer, DatiPercorsoLocalita> m = mapPercorsi.get(tpc.getIDTreno());
            DatiPercorsoLocalita dpl = m == null ? null : m.get(tpc.getPassaggio());
            Integer ora = dpl == null ? null : (arrivo ? dpl.oraArrivo : dpl.oraPartenza);
            if (ora != null) {
                return oraParser.format(ora);
            }
        }
        return "";
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // Only columns 7 and 8 are editable, only on rows that have a manoeuvre, and only while an
        // interface is set and allows editing.
        return (col == 7 || col == 8) && righeManovra.get(row) != null
                && interfacciaOrario != null && interfacciaOrario.isEditabile();
    }

    @Override
    public void setValueAt(Object o, int row, int col) {
        if (o == null || !isCellEditable(row, col)) {
            return;
        }
        // Text that is empty after trimming clears the value, because valore stays null.
        String s = o.toString().trim();
        Integer valore = null;
        if (!s.isEmpty()) {
            valore = oraParser.parsaOra(s);
            // Text the parser rejects leaves the cell unchanged, and no message is shown.
            if (valore == null) {
                return;
            }
        }
        // Edits a new DatiManovra built from the row's one and puts it into righeManovra only
        // after setManovra returns, so a PermessiException leaves the row as it was.
        DatiManovra dm = new DatiManovra(righeManovra.get(row));
        if (col == 7) {
            dm.tdsMinimo = valore;
        } else {
            dm.durataManovra = valore;
        }
        try {
            interfacciaOrario.getManovre().setManovra(dm);
            righeManovra.set(row, dm);
        } catch (PermessiException ex) {
            // A permission failure shows the exception message in a warning dialog, and the row
            // refresh below still fires.
            TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
        }
        fireTableRowsUpdated(row, row);
    }
}
