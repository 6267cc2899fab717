/*
 * Binds Ctrl+C and Ctrl+V on a JTable to this listener, which moves the selected cells to and from
 * the system clipboard as tab-separated text. The constructor registers both keys with the
 * commands "Copy" and "Paste", and actionPerformed branches on that command. Copy joins cells with
 * tabs and rows with newlines. Paste splits that same format and writes it back from the top-left
 * selected cell.
 */
package com.cymelia.circolato.creaListe;

import java.awt.Event;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

class CopyPasteActionListener implements ActionListener { 
    private String rowstring; 
    private String value; 
    /**
     * Set by the first copy or paste and reused after that; paste looks the clipboard up itself
     * while this is still null.
     */
    private Clipboard system; 
    private StringSelection stsel; 

    private JTable jTable; 
        
    public CopyPasteActionListener(JTable jTable) {

        this.jTable = jTable;
        
        // The false flag fires the stroke on key press, not release; WHEN_FOCUSED makes the
        // shortcuts work only while the table itself has focus.
        KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK, false); 
        KeyStroke paste = KeyStroke.getKeyStroke(KeyEvent.VK_V, Event.CTRL_MASK, false); 
                
        this.jTable.registerKeyboardAction(this, "Copy", copy, JComponent.WHEN_FOCUSED); 
        this.jTable.registerKeyboardAction(this, "Paste", paste, JComponent.WHEN_FOCUSED); 
    } 
    public void actionPerformed(ActionEvent e) { 
        // compareTo returning 0 is plain string equality with the command names registered in the
        // constructor.
        if(e.getActionCommand().compareTo("Copy")==0) { 
            StringBuffer sbf=new StringBuffer(); 
            int[] selCols = jTable.getSelectedColumns();
            Set<Integer> selColsSet = new HashSet<>();
            for (int col : selCols) {
              selColsSet.add(col);
            }
            
			// Each selected row becomes one line: rows 0-1 and columns 1-2 holding a, b, c, d give
			// "a\tb\nc\td". A null cell is appended as the text null.
			for (int r : jTable.getSelectedRows()) {
                if (sbf.length() > 0) {
    				sbf.append("\n");
                }
                // Marks the row's first column so tabs go only between cells, never before the
                // first one.
                boolean rowStarted = true;
                for (int c : jTable.getSelectedColumns()) {
                    if (!rowStarted) {
                        sbf.append("\t");
                    }
                    rowStarted = false;
                    sbf.append(jTable.getValueAt(r, c));
                }
            }
            stsel = new  StringSelection(sbf.toString());
            system = Toolkit.getDefaultToolkit().getSystemClipboard(); 
            // The selection is also passed as its own ClipboardOwner, so no other object is told
            // when another program replaces the contents.
            system.setContents(stsel,stsel);
        } 
        if(e.getActionCommand().compareTo("Paste")==0){ 
            // getSelectedRows and getSelectedColumns return ascending indices, so element 0 is the
            // top-left selected cell and anchors the paste.
            int startRow=(jTable.getSelectedRows())[0]; 
            int startCol=(jTable.getSelectedColumns())[0];
            // Stays null until the first pasted cell is read; that one cell alone decides, for the
            // whole paste, whether the data carries the flag column.
            Boolean isSelectionIncluded = null;
            try {
                if (system == null) {
                    system = Toolkit.getDefaultToolkit().getSystemClipboard();
                }
                // Blank lines and empty cells between tabs are kept, so later values stay in
                // place; only trailing blank lines are dropped.
                String trstring= (String)(system.getContents(this).getTransferData(DataFlavor.stringFlavor));
                String[] rows=trstring.split("\n"); 
                for(int i=0;i<rows.length;i++) { 
                    rowstring=rows[i]; 
                    String[] cells=rowstring.split("\t", -1);
          
                    for(int j=0;j<cells.length;j++) {
                        value=cells[j];
                        if (isSelectionIncluded == null) {
                            isSelectionIncluded = CreaListe.parseBoolean(value) != null;
                            // Column 0 holds the selection flag: skip it when the pasted data has none
                            if (!isSelectionIncluded && startCol == 0) {
                                startCol = 1;
                            }
                          
                        }
                        // Cells past the last row or column are dropped: pasting three rows at row
                        // 8 of a 10-row table writes only rows 8 and 9.
                        if ((startRow + i < jTable.getRowCount()) && (startCol + j < jTable.getColumnCount()))
                            jTable.setValueAt(value, startRow + i, startCol + j); 
                    } 
                } 
            }
            catch(Exception ex){               
                ex.printStackTrace();}
        } 
   } 
};
