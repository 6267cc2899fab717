/*
 * Shows the location types of the shared timetable data in an editable, sortable table, with one
 * button that persists the shared data and timetable and one that deletes the selected types. The
 * constructor gets a timetable interface for this window, builds the table model on it, restores
 * the saved window state and column widths, and installs a row sorter. close stores that state
 * back and releases the interface. Double-clicking the font column opens a font chooser whose
 * choice is written back as text, and refresh notifications rebuild the model only when shared
 * data changed.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.FontChooser;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.AutoComboBox;
import com.cymelia.fondamentali.tabelle.AutoComboBoxCellEditor;
import com.cymelia.fondamentali.tabelle.CustomTableColumnModel;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.table.TableRowSorter;

public class FTipiDiLocalita extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

    private ResourceBundle testi;
    protected TrenoBase trenoBase;
    private InterfacciaOrario interfacciaOrario;
    private TipiDiLocalitaTableModel tableModel;
    private FontChooser fc;
    /**
     * Model row whose font is being edited through the chooser; -1 means no edit is in progress,
     * and it is set back to -1 after a chosen font is written.
     */
    private int fontChooserRow = -1;
    private DBConnector con;
    private boolean salvando;
    private CustomTableColumnModel columnModel;

    public FTipiDiLocalita(TrenoBase tb) {
        this.testi = tb.testi;
        this.trenoBase = tb;
        this.con = tb.con;
        // The interface is obtained for this window and released in close through
        // releaseInterfacciaOrario(this), so each opened frame is paired with a release when close
        // runs.
        this.interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        this.tableModel = new TipiDiLocalitaTableModel(this.trenoBase, this.interfacciaOrario);
        this.initComponents();

        this.setTitle(this.testi.getString("TipiDiLocalita.titolo"));
        
        this.aggiornaBottoneSalva(this.interfacciaOrario, this.jButtonSalva);        
        
        // Settings are kept under the key TipiDiLocalita across scenarios, and close writes into
        // the map from the same call, so what close stores is what the next construction reads.
        Map<String, Object> valoriSalvati = tb.getValoriSalvatiCrossScenario("TipiDiLocalita");
        
        SalvataggiFrame.carica(this, valoriSalvati);
        
        this.jButtonSalva.setText(this.testi.getString("Generic.salva"));
        this.jButtonElimina.setText(tb.testi.getString("Generic.cancella"));
        // Loads the model rows and installs the combo-box editor on the column after the font
        // column.
        this.refresh();
        
        this.columnModel = new CustomTableColumnModel(this.jTable);
        this.jTable.setColumnModel(this.columnModel);
        this.jTable.setModel(this.tableModel);
        
        // Both stay null when nothing was saved yet; in that case larghezzaCol.get below throws,
        // the empty catch absorbs it, and the default widths from initComponents remain.
        Map<Integer, Integer> larghezzaCol = null;
        Map<String, Integer> mapping = null;
        
        if (valoriSalvati.get("larghezzaCol") != null) {
        	
            larghezzaCol = (Map<Integer, Integer>) valoriSalvati.get("larghezzaCol");
            
            if (valoriSalvati.get("mapping") != null) {
                mapping = (Map<String, Integer>) valoriSalvati.get("mapping");
            }
            
        }        
        
        try {
        	
            this.columnModel.setMapping(mapping);
            
            // Widths are keyed by column index, counting hidden columns too
            // (getColumnCount(true)), the same way close saves them; if a code type was added
            // since, the extra index has no entry, unboxing null throws, and the remaining columns
            // keep their default width.
            for (int x = 0; x < this.columnModel.getColumnCount(true); x++) {
            	
                this.columnModel.getColumn(x, true).setPreferredWidth(larghezzaCol.get(x));
                
            }
            
        } catch (Exception e) {}
        
        // Because the sorter may reorder rows, the click and delete handlers convert view rows
        // with convertRowIndexToModel before touching the model.
        TableRowSorter<TipiDiLocalitaTableModel> trs = new TableRowSorter<TipiDiLocalitaTableModel>(tableModel);
        this.jTable.setRowSorter(trs);
        
    }

    private void initComponents() {

        this.jScrollPane1 = new JScrollPane();
        this.jTable = new RXTable();
        this.jButtonSalva = new JButton();
        this.jButtonElimina = new JButton();

        // Closing the window is routed to close rather than a plain dispose, so settings are saved
        // and the timetable interface is released; close itself then calls dispose.
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        this.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        this.jScrollPane1.setBorder(BorderFactory.createEtchedBorder());

        this.jTable.setModel(this.tableModel);
        this.jTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jTableMouseClicked(evt);
            }
        });

        this.jScrollPane1.setViewportView(jTable);

        this.jButtonSalva.setText("jButton1");
        this.jButtonSalva.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonSalvaActionPerformed(evt);
            }
        });

        this.jButtonElimina.setText("jButton1");
        this.jButtonElimina.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
            	
                jButtonEliminaActionPerformed(evt);
                
            }
            
        });

        GroupLayout layout = new GroupLayout(this.getContentPane());
        this.getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(this.jScrollPane1, GroupLayout.DEFAULT_SIZE, 748, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(this.jButtonSalva)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(this.jButtonElimina)))
                .addContainerGap()));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(this.jScrollPane1, GroupLayout.DEFAULT_SIZE, 245, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(this.jButtonSalva)
                    .addComponent(this.jButtonElimina))
                .addContainerGap()));
        
        this.pack();
        
    }

    private void jButtonSalvaActionPerformed(ActionEvent evt) {
    	
    	this.save();
    	
    }

    private void jTableMouseClicked(MouseEvent evt) {
    	
        // Only double-clicks in an editable scenario open the font chooser; any other click
        // returns without effect here.
        if (evt.getClickCount() < 2) {
            return;
        }
        if (!this.trenoBase.datiScenario.editabile) {
            return;
        }
        // col is the view column index, compared with the font column's position (number of code
        // types plus one); row is converted to a model index because the sorter may reorder rows.
        int col = this.jTable.columnAtPoint(evt.getPoint());
        int row = this.jTable.convertRowIndexToModel(this.jTable.rowAtPoint(evt.getPoint()));
        if (col == this.interfacciaOrario.getDatiComuni().getTipiCodice().size() + 1) {
            // Fallback font, used when the cell text does not parse.
            Font fnt = new Font("Tahoma", Font.BOLD, 11);
            try {
                // The cell holds text such as "Arial, ITALIC, 12", which is split into family,
                // style and size, giving new Font("Arial", Font.ITALIC, 12). A style word other
                // than the three known ones keeps PLAIN. Too few parts or a non-numeric size leave
                // the Tahoma fallback.
                String[] font = this.tableModel.getValueAt(row, col).toString().split(", ");
                int formattazione = Font.PLAIN;
                if (font[1].equals("PLAIN")) {
                    formattazione = Font.PLAIN;
                }
                if (font[1].equals("ITALIC")) {
                    formattazione = Font.ITALIC;
                }
                if (font[1].equals("BOLD")) {
                    formattazione = Font.BOLD;
                }
                fnt = new Font(font[0], formattazione, Integer.parseInt(font[2]));
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            }
            // The chooser opens on the main window with the current font preselected;
            // fontSelezionato is read right after setVisible, and a null leaves the cell
            // unchanged.
            this.fc = new FontChooser(this.trenoBase.trenoMain, fnt);
            this.fontChooserRow = row;
            this.fc.setVisible(true);
            
            Font font = this.fc.fontSelezionato;
            
            if (font == null) {
                return;
            }
            String carattere = font.getFamily() + ", ";
            // Only pure BOLD and ITALIC are named. Bold italic (style 3) falls to the default
            // branch, so Arial bold italic 14 is stored as "Arial, PLAIN, 14".
            switch (font.getStyle()) {
                case Font.BOLD:
                    carattere += "BOLD";
                    break;
                case Font.ITALIC:
                    carattere += "ITALIC";
                    break;
                default:
                    carattere += "PLAIN";
                    break;
            }
            carattere += ", " + font.getSize();
            // The value is written through the model with the model column index, so sorting or
            // column reordering in the view does not affect which cell changes.
            if (this.fontChooserRow >= 0) {
                this.tableModel.setValueAt(carattere, fontChooserRow, this.interfacciaOrario.getDatiComuni().getTipiCodice().size() + 1);
            }
            this.fontChooserRow = -1;
        }        
        
    }

    private void formWindowClosing(WindowEvent evt) {
        this.close();
    }

    private void jButtonEliminaActionPerformed(ActionEvent evt) {
    	
        // Selected view rows are converted to model rows and collected in a set, so a type that
        // appears twice is handled once; rows for which the model returns no type are skipped.
        int[] rows = this.jTable.getSelectedRows();
        HashSet<IDatiTipoDiLocalita> tipiDiLocalitaDaEliminare = new HashSet<IDatiTipoDiLocalita>();
        
        for (int x = 0; x < rows.length; x++) {
        	
            int row = this.jTable.convertRowIndexToModel(rows[x]);
            IDatiTipoDiLocalita tipoDiLocalita = this.tableModel.getTipoLocalitaDaRiga(row);
            
            if (tipoDiLocalita != null) {
            	
                tipiDiLocalitaDaEliminare.add(tipoDiLocalita);
                
            }
            
        }
        
        List<IDatiTipoDiLocalita> tlNonElimList = new ArrayList<IDatiTipoDiLocalita>();
        // IDs from the connection's cross-scenario usage query; a type whose ID is in this list is
        // kept even if no location in the current infrastructure uses it.
        List<Integer> idTipiDiLocalitaUsate = this.con.leggiIDTipiDiLocalitaUsateCrossScenario();
        
        // A type is kept when a location of the current infrastructure has it, when its ID is in
        // the usage list, or when eliminaTipoDiLocalita returns false. Because the ||
        // short-circuits, only unused types reach eliminaTipoDiLocalita.
        for (IDatiTipoDiLocalita dtdl : tipiDiLocalitaDaEliminare) {
        	
            boolean used = false;
            
            for (DatiLocalita dl : this.interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
            	
                if (Objects.equals(dl.getTipo(), dtdl)) {
                	
                    used = true;
                    break;
                    
                }
                
            }
            
            if (idTipiDiLocalitaUsate.contains(dtdl.getID())) {
            	
                used = true;
                
            }
            
            if (used || !this.interfacciaOrario.getDatiComuni().getTipiDiLocalita().eliminaTipoDiLocalita(dtdl)) {
            	
                tlNonElimList.add(dtdl);
                
            }
            
        }
        
        if (!tlNonElimList.isEmpty()) {
        	
            // Names of kept types are joined with ", ", and a line break goes before every fifth
            // following name (N = 5). Above five names a leading break is added, so seven names A
            // to G give "\nA, B, C, D, E, \nF, G".
            int nAdd = 0;
            int N = 5;
            String strTipiLocNonElim = "";
            
            if (tlNonElimList.size() > N) {
            	
                strTipiLocNonElim += "\n";
                
            }
            
            // Picks the code type used for descriptions: the first mandatory one if any, otherwise
            // the first in the list; it stays null when the list is empty.
            IDatiTipoCodice tipoCodice = null;
            
            for (IDatiTipoCodice tc : this.interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
            	
                if (tipoCodice == null || tc.isObbligatorio()) {
                	
                    tipoCodice = tc;
                    
                }
                
                if (tc.isObbligatorio()) {
                	
                    break;
                    
                }
                
            }
            
            for (IDatiTipoDiLocalita dtdl : tlNonElimList) {
            	
                if (nAdd == 0) {
                	
                    strTipiLocNonElim += dtdl.getDescrizione(tipoCodice);
                    
                } else {
                	
                    strTipiLocNonElim += ", ";
                    
                    if (nAdd % N == 0) {
                    	
                        strTipiLocNonElim += "\n";
                        
                    }
                    
                    strTipiLocNonElim += dtdl.getDescrizione(tipoCodice);
                    
                }
                
                nAdd++;
                
            }
            
            TrenoOptionPane.showMessageDialog(this, MessageFormat.format(this.testi.getString("TipiDiLocalita.tipiDiLocalitaNonEliminabili"), strTipiLocNonElim),
            		this.testi.getString("TipiDiLocalita.warning"), 4);
            
        }
        
        // Reloads the model whether or not anything was deleted, so the table shows the current
        // type list.
        this.tableModel.refresh();
        this.tableModel.fireTableDataChanged();
        
    }

    @Override
    public void print() {
    }

    @Override
    public void save() {
    	
        // Saving happens only in editable scenarios; otherwise pressing the button does nothing.
        if (this.trenoBase.datiScenario.editabile) {
            PersistenzaHelper.salvaDatiComuniEOrario(this.interfacciaOrario, this);
            
        }
        
    }

    @Override
    public void close() {
    	
    	Map<String, Object> valoriSalvati = trenoBase.getValoriSalvatiCrossScenario("TipiDiLocalita");
        
        SalvataggiFrame.salva(this, valoriSalvati);
        
        // Stores the actual widths (getWidth, not the preferred width) of every column, including
        // hidden ones, keyed by index. The constructor applies them as preferred widths on the
        // next opening.
        Map<Integer, Integer> larghezzaCol = new HashMap<Integer, Integer>();
        
        for (int x = 0; x < this.columnModel.getColumnCount(true); x++) {
            
        	larghezzaCol.put(x, this.columnModel.getColumn(x, true).getWidth());
        
        }
        
        Map<String, Integer> mapping = this.columnModel.getMapping();
        valoriSalvati.put("larghezzaCol", larghezzaCol);
        valoriSalvati.put("mapping", mapping);
        
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        this.dispose();
        
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    	
        this.aggiornaBottoneSalva(this.interfacciaOrario, this.jButtonSalva);
        // The save button state is updated on every notification, but the table is rebuilt only
        // when shared data changed, since the location types are read from the shared data.
        if (dataRefreshedList.datiComuniModificati) {
        	
            this.refresh();
            
        }
        
    }

    @Override
    public void aggiornaBottoneSalva() {
    	
        this.aggiornaBottoneSalva(this.interfacciaOrario, this.jButtonSalva);
        
    }

    private void refresh() {
    	
        this.tableModel.refresh();
        // A new combo-box editor with an empty list is created on each refresh and handed to the
        // model through modelli. It sits on the column just after the font column, at the number
        // of code types plus two.
        AutoComboBox acb = new AutoComboBox(new LinkedList<String>());
        AutoComboBoxCellEditor acbce = new AutoComboBoxCellEditor(acb);
        this.jTable.getColumnModel().getColumn(this.interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().size() + 2).setCellEditor(acbce);
        this.tableModel.modelli(acbce);
        
    }
    
    private JButton jButtonElimina;
    private JButton jButtonSalva;
    private JScrollPane jScrollPane1;
    private JTable jTable;
        
}
