/*
 * A modal dialog lists the saved versions of either one train or one family and restores a chosen
 * version. Which of the two is used depends on whether idTreno is non-null, and the constructor,
 * caricaVersioni and ripristina all make that same choice. The constructor takes an
 * InterfacciaOrario from the factory with this dialog registered, builds the UI, then loads the
 * version ids into a list. The table model reads that list by row and asks the interface for each
 * version's user and timestamp. close() hands the interface back before disposing, and both the
 * window's close and the Chiudi button go through it.
 */
package com.cymelia.base.orario;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;

/**
 * Storico delle versioni salvate di un treno singolo o di una famiglia (una delle due, l'altra e'
 * null). Ogni riga e' una versione: numero, utente e data. "Ripristina" ricrea la versione scelta
 * come nuovo treno o nuova famiglia, lasciando intatto l'originale.
 */
public class VersioniOrario extends JDialog implements TimetableRefreshable {

    private final ResourceBundle testi;
    private final InterfacciaOrario interfacciaOrario;
    private final IDTreno idTreno;
    private final Integer idFamiglia;
    /**
     * These are the table rows in display order: the model's row index is an index into this list,
     * so the sort in caricaVersioni sets what the user sees.
     */
    private final List<Integer> versioni = new ArrayList<>();
    private final VersioniTableModel tableModel = new VersioniTableModel();
    private JTable jTable;

    public VersioniOrario(Window parent, TrenoBase tb, IDTreno idTreno, Integer idFamiglia) {
        super(parent, ModalityType.APPLICATION_MODAL);
        this.testi = ResourceBundle.getBundle("com.cymelia.base.orario.testi", TrenoMain.lingua);
        this.idTreno = idTreno;
        this.idFamiglia = idFamiglia;
        // The interface has to exist before initComponents, because the Ripristina button's
        // enabled state and the title both read it. Since this dialog is registered with the
        // factory, close() must release it.
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        initComponents();
        // A non-null idTreno selects the train; otherwise idFamiglia is used.
        if (idTreno != null) {
            setTitle(testi.getString("VersioniOrario.titoloTreno") + interfacciaOrario.getTreni().getNumeroTreno(idTreno));
        } else {
            setTitle(testi.getString("VersioniOrario.titoloFamiglia") + interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia));
        }
        caricaVersioni();
        setLocationRelativeTo(parent);
    }

    private void initComponents() {
        // Closing the window does nothing by default and calls close() instead, so the interface
        // is released before dispose, the same as with Chiudi.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                close();
            }
        });
        jTable = new JTable(tableModel);
        jTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane jScrollPane = new JScrollPane(jTable);
        jScrollPane.setBorder(BorderFactory.createEtchedBorder());

        JButton jButtonRipristina = new JButton(testi.getString("VersioniOrario.ripristina"));
        // Restore is offered only when the timetable is editable; Chiudi is always enabled.
        jButtonRipristina.setEnabled(interfacciaOrario.isEditabile());
        jButtonRipristina.addActionListener(e -> ripristina());
        JButton jButtonChiudi = new JButton(testi.getString("VersioniOrario.chiudi"));
        jButtonChiudi.addActionListener(e -> close());
        JPanel jPanelBottoni = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        jPanelBottoni.add(jButtonRipristina);
        jPanelBottoni.add(jButtonChiudi);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(jScrollPane, BorderLayout.CENTER);
        getContentPane().add(jPanelBottoni, BorderLayout.SOUTH);
        setSize(500, 350);
    }

    /**
     * Versioni in ordine decrescente, la piu' recente in cima.
     */
    private void caricaVersioni() {
        // Clearing first keeps a reload from duplicating rows. A null list from the interface
        // leaves the table empty.
        versioni.clear();
        List<Integer> l = idTreno != null
                ? interfacciaOrario.getVersioni().getVersioniTreno(idTreno)
                : interfacciaOrario.getVersioni().getVersioniFamiglia(idFamiglia);
        if (l != null) {
            versioni.addAll(l);
        }
        // Sorts the ids in descending order, for example [3, 7, 5] becomes [7, 5, 3].
        Collections.sort(versioni, Collections.reverseOrder());
        // Tells the JTable the rows changed, so it rereads the row count and cells.
        tableModel.fireTableDataChanged();
    }

    private void ripristina() {
        // The table has no row sorter, so the selected view row is used directly as an index into
        // versioni. The value is -1 when nothing is selected.
        int row = jTable.getSelectedRow();
        if (row < 0) {
            return;
        }
        int idVersione = versioni.get(row);
        // A train is restored by its numeric id from getIDTreno(), a family by its Integer id. A
        // null result means failure; otherwise the returned text is put into the success message.
        String nuovo = idTreno != null
                ? interfacciaOrario.getVersioni().ripristinaTreno(idTreno.getIDTreno(), idVersione)
                : interfacciaOrario.getVersioni().ripristinaFamiglia(idFamiglia, idVersione);
        if (nuovo == null) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("VersioniOrario.ripristinoFallito"), "", 2);
        } else {
            TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("VersioniOrario.ripristinato"), nuovo), "", 3);
        }
    }

    private void close() {
        // The interface is released before dispose, matching its acquisition in the constructor.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    /**
     * Refresh notifications are ignored, so the version list is loaded only once, when the dialog
     * is built.
     */
    @Override
    public void dataRefreshed(DataRefreshedList refreshedList) {
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    private class VersioniTableModel extends AbstractTableModel {

        /**
         * One formatter per model: short date and medium time in the program's language.
         */
        private final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, TrenoMain.lingua);

        @Override
        public int getRowCount() {
            return versioni.size();
        }

        @Override
        public int getColumnCount() {
            // Three columns: version id, user and date. Column 2 is reached through the default
            // branches of getColumnName and getValueAt.
            return 3;
        }

        @Override
        public String getColumnName(int col) {
            switch (col) {
                case 0:
                    return testi.getString("VersioniOrario.versione");
                case 1:
                    return testi.getString("VersioniOrario.utente");
                default:
                    return testi.getString("VersioniOrario.data");
            }
        }

        @Override
        public Object getValueAt(int row, int col) {
            // User and timestamp are looked up from the interface on every cell request rather
            // than cached. A null timestamp shows as an empty string.
            int idVersione = versioni.get(row);
            switch (col) {
                case 0:
                    return idVersione;
                case 1:
                    return interfacciaOrario.getVersioni().getUtenteVersione(idVersione);
                default:
                    Date d = interfacciaOrario.getVersioni().getTimestampVersione(idVersione);
                    return d == null ? "" : df.format(d);
            }
        }
    }
}
