/*
 * Gives a step-up JTable keyboard copy and paste through the system clipboard as tab-separated
 * text. The constructor binds Ctrl+C and Ctrl+V to this listener, and actionPerformed dispatches
 * on the action command. Copy writes the selected cells but skips the checkbox column, so a
 * full-row copy yields station, trainset, time and threshold, the column order that paste reads
 * back. Paste parses the clipboard into rows, resolves station and trainset names through the
 * timetable interface and the current code type, and adds each resolved pair to the shared
 * StepUpTableModel without overwriting existing rows.
 */
package com.cymelia.micro.distribuzioni;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

class StepUpDriverCopyPasteActionListener implements ActionListener{
   private String rowstring;
   private Clipboard system;
   private StringSelection stsel;
   private JTable jTable;
   private final StepUpTableModel stepUpTM;
   /**
    * Code type used to resolve pasted station and trainset names; unlike the model and the
    * timetable interface it can be replaced later through aggiornaTipoCodice.
    */
   private IDatiTipoCodice tipoCodice;
   private final InterfacciaOrario io;

   public StepUpDriverCopyPasteActionListener(JTable jTable, StepUpTableModel tm, InterfacciaOrario io, IDatiTipoCodice tipoCodice){
       this.jTable = jTable;
       this.stepUpTM = tm;
       this.io = io;
       this.tipoCodice = tipoCodice;

       KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK, false);
       KeyStroke paste = KeyStroke.getKeyStroke( KeyEvent.VK_V, ActionEvent.CTRL_MASK, false);
       
       // WHEN_FOCUSED makes both shortcuts fire only while the table itself has keyboard focus.
       this.jTable.registerKeyboardAction(this, "Copy", copy, JComponent.WHEN_FOCUSED);
       this.jTable.registerKeyboardAction( this, "Paste", paste, JComponent.WHEN_FOCUSED );
       
       system = Toolkit.getDefaultToolkit().getSystemClipboard();
   }
   
   @Override
   public void actionPerformed( ActionEvent e){
      if (e.getActionCommand().compareTo( "Copy" ) == 0){
         StringBuffer sbf = new StringBuffer();
         // Rows are joined by newline and every copied cell is followed by a tab, so each row ends
         // with a trailing tab, e.g. "A\tT1\t120\t\t" for a row with no threshold, where the null
         // value becomes an empty string.
         for (int r: jTable.getSelectedRows()){
            if (sbf.length() > 0) {
                sbf.append("\n");
            }
            for (int c: jTable.getSelectedColumns()){
               // the selection checkbox column is not copied
               if (c > 0) {
                   Object val = jTable.getValueAt(r, c);
                   sbf.append(val == null ? "" : val);
                   sbf.append("\t");
               }
            }
         }
         stsel  = new StringSelection(sbf.toString());
         system.setContents( stsel, stsel );
      }
      if (e.getActionCommand().compareTo( "Paste" ) == 0){
         paste();
      }
   }

   void paste(){
      int nPastedRows = 0;
      int nPastedCols = 0;
      
      List<List<String>> pastedTable = new ArrayList<>();
      
      try {
         // Reading stringFlavor throws when the clipboard holds no text; the catch below prints
         // the trace and keeps whatever rows were parsed, so with none parsed the method returns
         // early.
         String trstring = (String)(system.getContents(this).getTransferData(DataFlavor.stringFlavor)); // Get the text string from the clipboard
         // StringTokenizer skips empty tokens, so blank lines vanish and consecutive tabs
         // collapse: an empty cell between tabs shifts the following cells one column left, while
         // a trailing empty threshold simply disappears.
         StringTokenizer st1 = new StringTokenizer(trstring,"\n");
         while(st1.hasMoreTokens()){ // For each row
             rowstring=st1.nextToken();
             StringTokenizer st2 = new StringTokenizer(rowstring,"\t");
             List<String> row = new ArrayList<>();
             int nCols = 0;
             while(st2.hasMoreTokens()){ // For each column
                 String cellString = st2.nextToken();
                 row.add(cellString);
                 nCols++;
             }
             if(nCols > nPastedCols) {
                 nPastedCols = nCols;
             }
             pastedTable.add(row);
             nPastedRows++;
         }

     } catch(Exception ex) {
        ex.printStackTrace();
     }
      
      if(nPastedRows == 0) {
          return;
      }

      // columns: station, trainset, time, optional threshold
      for(List<String> row : pastedTable) {
          // A row needs at least station, trainset and time; shorter rows are skipped.
          if(row.size() < 3) {
              continue;
          }
          int time = 0;
          try {
              // parseInt does not trim, so a time such as "x" or " 90" skips the whole row; e.g.
              // "A\tT1\t90\t5" gives time 90 and threshold 5.
              time = Integer.parseInt(row.get(2)) ;
          } catch(Exception ex) {
              continue;
          }
          Integer threshold = null;
          // A blank fourth cell means no threshold, whereas a non-numeric one drops the row
          // instead of importing it without a threshold.
          if (row.size() >= 4 && !row.get(3).trim().isEmpty()){
              try {
                  threshold = Integer.parseInt(row.get(3)) ;
              } catch(Exception ex) {
                  continue;
              }
          }
          addRow(time, threshold, row.get(0), row.get(1));
      }
    
   }
   
   /**
    * Resolves the pasted names to a station id and a trainset for the current code type and
    * silently drops the row if either is unknown. The value is added with overwrite false, so a
    * pair already in the table keeps its existing time and threshold.
    */
   private void addRow(int time, Integer threshold, String station, String trainset){
       Integer idStazione = io.getInfrastruttura().getMapNomiLocalita(
               tipoCodice.getID())
               .get(station);
       IDatiComposizione dc = io.getDatiComuni().getComposizioni().getComposizioneDaNome(trainset, tipoCodice);
       if(idStazione == null || dc == null) {
           return;
       }
       StationTrainsetPair stp = new StationTrainsetPair(idStazione, dc);
       // A null threshold selects the single-argument constructor; otherwise the threshold is
       // unboxed into the int constructor.
       StepUpValue value = (threshold == null) ? new StepUpValue(time) : new StepUpValue(time, threshold);
       
       List<StationTrainsetPair> stpList = new ArrayList<>();
       stpList.add(stp);
       stepUpTM.addValues(stpList, value, false);
   }

    /**
     * Only later pastes use this code type; the table model keeps its own, set through
     * setTipoCodice.
     */
    void aggiornaTipoCodice(IDatiTipoCodice tipoCodice) {
        this.tipoCodice = tipoCodice;
    }

}
