/*
 * Gives a JTable copy and paste through the system clipboard on Ctrl+C and Ctrl+V. Copy writes the
 * selected cells as tab-separated columns and newline-separated rows. Paste parses the clipboard
 * text the same way and tiles it over the selection, repeating it when the selection is larger and
 * extending the target area when the pasted block is larger. Each cell is written to the model as
 * a Double, or as null when its token is not a number.
 */
package com.cymelia.micro.distribuzioni;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

class DriverPerformancesCopyPasteActionListener implements ActionListener {
   
	private String rowstring;
	private String value;
	private Clipboard system;
	private StringSelection stsel;
	private JTable jTable;
	

   /**
    * Enables Copy-Paste (Ctrl+C, Ctrl+V) through the system clipboard
    * on the given JTable.
    */
   public DriverPerformancesCopyPasteActionListener(JTable jTable) {
      
	  this.jTable = jTable;
      
	  // The false argument makes the strokes fire on key press, and WHEN_FOCUSED limits them to
	  // when the table has focus.
	  KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C,InputEvent.CTRL_MASK,false);
      KeyStroke paste = KeyStroke.getKeyStroke(KeyEvent.VK_V,InputEvent.CTRL_MASK,false);
      this.jTable.registerKeyboardAction(this,"Copy",copy,JComponent.WHEN_FOCUSED);
      this.jTable.registerKeyboardAction(this,"Paste",paste,JComponent.WHEN_FOCUSED);
      
      system = Toolkit.getDefaultToolkit().getSystemClipboard();
   }

   public void actionPerformed(ActionEvent e) {
      if(e.getActionCommand().compareTo("Copy") == 0) {
         StringBuffer sbf=new StringBuffer();
         
         for (int r : jTable.getSelectedRows()) { 
            // A newline goes before every row but the first, and a tab follows every cell, so each
            // line ends with a tab: two rows by two columns give "a\tb\t\nc\td\t".
            if (sbf.length()>0) sbf.append("\n");
            for (int c : jTable.getSelectedColumns()) {
               sbf.append(jTable.getValueAt(r, c));
               sbf.append("\t");
            }
         }
          stsel  = new StringSelection(sbf.toString());
          system.setContents(stsel,stsel);
      }
      if(e.getActionCommand().compareTo("Paste") == 0){
    	  
    	  // Paste needs at least one selected row and one selected column; with an empty selection
    	  // these array reads throw.
    	  int startRow = jTable.getSelectedRows()[0];
    	  int startCol = jTable.getSelectedColumns()[0];
    	  int endRow = jTable.getSelectedRows()[jTable.getSelectedRowCount()-1];
    	  int endCol = jTable.getSelectedColumns()[jTable.getSelectedColumnCount()-1];
          
         int nPastedRows = 0, nPastedCols = 0;
         
         List<List<String>> pastedTable = new ArrayList<List<String>>(); 
         
         try {
            String trstring= (String)(system.getContents(this).getTransferData(DataFlavor.stringFlavor));
            // StringTokenizer skips empty tokens, so blank lines are dropped, and an empty cell
            // between two tabs disappears, shifting later values one column left.
            StringTokenizer st1 = new StringTokenizer(trstring,"\n");
            
            while (st1.hasMoreTokens()) {
            	rowstring = st1.nextToken();
            	StringTokenizer st2 = new StringTokenizer(rowstring, "\t");
            	
            	List<String> row = new ArrayList<String>();
            	int nCols = 0;
            	while (st2.hasMoreTokens()) {
            		row.add(st2.nextToken());
            		nCols ++;
            	}
            	// Rows may differ in length, and nPastedCols keeps the longest one.
            	if (nCols > nPastedCols) nPastedCols = nCols;
            	pastedTable.add(row);
            	nPastedRows ++;
            }
          } catch(Exception ex) {
        	  // A failure here, for example non-text clipboard content, keeps whatever rows were
        	  // already parsed; if there are none, the check below ends the paste.
        	  ex.printStackTrace();
          }
         
         // If the pasted table is empty do nothing
         if (nPastedRows == 0) return;
         
         // The target area grows to fit the pasted block: one cell selected at row 3, column 2,
         // with a 2 by 3 clipboard, gives endRow 4 and endCol 4.
         endRow = Math.max(endRow, startRow + nPastedRows - 1);
         endCol = Math.max(endCol, startCol + nPastedCols - 1);
         
         // Mapping of view row indexes to model row indexes, computed once
         Map<Integer, Integer> indexMapping = new HashMap<>();
         // The mapping is captured before any write, because each model write below fires a
         // data-changed event after which a sorted view may reorder its rows.
         for (int r = startRow; r <= endRow && r < jTable.getRowCount(); r ++)
        	 indexMapping.put(r, jTable.convertRowIndexToModel(r));
         
         for (int r = startRow; r <= endRow && r < jTable.getRowCount(); r ++) {
            for (int c = startCol; c <= endCol && c < jTable.getColumnCount(); c ++) {
               // create row and column indexes to access both 
            	// selected area and clipboard area
            	int rInd = (r - startRow) % nPastedRows;
            	// The modulo tiles the clipboard over a larger selection: with 2 pasted rows, the
            	// fourth target row (offset 3) takes pasted row 1. A shorter pasted row makes get
            	// throw below, so that cell becomes null.
            	int cInd = (c - startCol) % nPastedCols;
               	Double val = null;
            	try {
            		// Any token that does not parse as a number, and any missing cell, is written
            		// as null.
            		val = Double.parseDouble(pastedTable.get(rInd).get(cInd));
            	} catch (Exception ex) {
            		val = null;
            	}
            	// The value goes straight to the model, with the view column converted to its
            	// model column, so any checks are left to the model's setValueAt.
            	jTable.getModel().setValueAt(val, indexMapping.get(r), jTable.convertColumnIndexToModel(c)); 
            }    
         }
      }
    }
}
