/*
 * Shows a log window that collects key/value events in a tree and can copy them to the clipboard
 * sorted by key. addEvent may be called from any thread. Under the frame's lock it queues the
 * event and adds it to a key-sorted multimap, and it can also write the event to a file. A Timer
 * task started by the constructor drains the queue into fifoTree1 every 100 ms and repaints the
 * tree. The window shows itself on the first event and ignores events once hidden or disposed;
 * close also closes the file, stops the timer and saves settings.
 */
package com.cymelia.fondamentali;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringJoiner;
import java.util.Timer;
import java.util.TimerTask;

public class TreeParserLog2 extends TrenoFrame implements AcceleratedWindow{
    
    /**
     * Key under which this window's saved settings are kept in TrenoMain.defaultData.salvataggi.
     */
    private static final String nomeModulo="ParserLog";
    
    /**
     * Set once the window has been shown, so addEvent calls setVisible(true) only for the first
     * event.
     */
    private boolean visibileGiaSettato=false;
    /**
     * Set by setVisible(false) or by dispose; from then on addEvent drops events.
     */
    private boolean chiuso=false;
    
    private ResourceBundle testi; 
    /**
     * Optional file copy of the events. It is null when no file name was given or when opening the
     * file failed.
     */
    private PrintStream out;      
    
    /**
     * One queued event, waiting for the refresh task to move it into the tree.
     */
    private class TreeEntry {
        String key;
        String value;
        private TreeEntry(String key, String value) {
            this.key = key;
            this.value = value;
        }
        
    }
    
    /**
     * Events added since the last refresh. It is written under the frame's monitor together with
     * changed.
     */
    private final LinkedList<TreeEntry> messaggi=new LinkedList<>();
    /**
     * Every event since the window opened, with keys in ascending String order and each key's
     * values in insertion order, duplicates kept. Only the clipboard copy reads it.
     */
    private final Multimap<String,String> messaggiOrdinati=(Multimap) MultimapBuilder.treeKeys().arrayListValues().build();
    /**
     * Tells the refresh task there is something to drain. The task reads it without the lock as a
     * quick exit.
     */
    private boolean changed=false;    
    private String rootName;
    /**
     * Runs RefreshTimer on its own thread. close cancels it, which also ends that thread.
     */
    private final Timer timer=new Timer();
    
    public TreeParserLog2() {
        this(null,null);
    }
    
    public TreeParserLog2(String rootName) {
        this(rootName, null);
    }
    
    /**
     * rootName must be set before initComponents, which passes it to the FifoTree it creates; a
     * null rootName takes the bundle's FifoTree.nodoRadice text. A missing bundle or a
     * VersioneProgramma mismatch ends the JVM.
     */
    public TreeParserLog2 (String rootName,String nomeFile) {
        
        try{
            testi=ResourceBundle.getBundle("com.cymelia.fondamentali.testi",TrenoMain.lingua);
            if(!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))System.exit(0);
            if(rootName!=null) this.rootName=rootName;
            else this.rootName=testi.getString("FifoTree.nodoRadice");
            initComponents();
        }
        catch(java.util.MissingResourceException mre){
            System.exit(0);
        }        

        if(nomeFile!=null) {
            try {
                // The stream is buffered and not auto-flushed, so lines reach the file when the
                // buffer fills or when close closes the stream.
                out=new PrintStream(new BufferedOutputStream(new FileOutputStream(nomeFile)));
            }
            catch(Exception ex) {
                out=null;
            }
        }

        this.setTitle("Log");
        
        jButtonCopiaSuClipboard.setText(testi.getString("ParserLog.copiaSuClipboard"));
        
        this.caricaDati();
        
        // The first run is at 0 ms and then one every 100 ms. Each run does work only when changed
        // is set.
        timer.scheduleAtFixedRate(new RefreshTimer(), 0, 100);
        
    }
    
    // <editor-fold defaultstate="collapsed" desc="Dinamicamente generato">                          
    private void initComponents() {

        jScrollPane2 = new javax.swing.JScrollPane();
        fifoTree1 = new com.cymelia.fondamentali.FifoTree(rootName);
        jButtonCopiaSuClipboard = new javax.swing.JButton();

        // Swing does not close the window itself. The listener sends the close button to close()
        // so that the file, the timer and the settings are handled as well.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jScrollPane2.setViewportView(fifoTree1);

        jButtonCopiaSuClipboard.setText("Copy to clipboard");
        jButtonCopiaSuClipboard.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCopiaSuClipboardActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 680, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonCopiaSuClipboard)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 299, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonCopiaSuClipboard)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>                        

    private void formWindowClosing(java.awt.event.WindowEvent evt) {                                   
       this.close();
    }                                  

    private void jButtonCopiaSuClipboardActionPerformed(java.awt.event.ActionEvent evt) {                                                        
        // Locks the frame so addEvent cannot change the multimap during iteration. Each event
        // becomes a "key. value" line, so events A/x, B/z, A/y are copied as "A. x", "A. y", "B.
        // z", joined by newlines.
        synchronized (this) {
            StringJoiner sj=new StringJoiner("\n");
            for (Map.Entry<String,String> entry:messaggiOrdinati.entries()) {
                sj.add(entry.getKey()+". "+entry.getValue());
            }
            StringSelection stringSelection = new StringSelection (sj.toString());
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(stringSelection, null);        
        }
    }                                                       
       
    public void print() {        
    }
    
    public void save() {        
    }
    
    /**
     * Marks the window closed before disposing it, so later addEvent calls return at once.
     */
    public void dispose() {
        this.chiuso=true;
        super.dispose();              
    }
    
    /**
     * Teardown runs in order: TrenoFrame's own close step, then dispose, closing the log file
     * (errors ignored), cancelling the refresh timer, and finally saving settings under
     * nomeModulo.
     */
    @Override
    public void close() {
        super.closeTrenoFrame();
        this.dispose();
        if (out!=null) {
            try {
                out.close();
            }
            catch (Exception e) {
            }
        }
        timer.cancel();
        this.salvaDati();
    }
    
    public void addEvent(String value) {
        this.addEvent(testi.getString("TreeParserLog.generico"), value,false);
    }
    
    public void addEvent(String key,String value) {
        this.addEvent(key,value,false);
    }
            
    /**
     * Drops the event once the window is closed. The file line has the form "key/value", and if
     * writing throws, the stream is closed and file logging stops for good.
     */
    public void addEvent(String key,String value, boolean scrollToEnd) {
        if(chiuso) return;
        if (!visibileGiaSettato) this.setVisible(true);
        if(out!=null) {
            try {
                out.println(key+"/"+value);
            }
            catch(Exception ex) {
                out.close();
                out=null;
            }
        }
        // The queue, the multimap and the flag change under one lock, so the refresh task and the
        // clipboard copy see them consistently.
        synchronized (this) {
            messaggi.addLast(new TreeEntry(key,value)); 
            messaggiOrdinati.put(key, value);
            this.changed=true;
        }
    }  
    
    /**
     * Logs the bundle's ParserLog.finito text under the generic key.
     */
    public void finish() {
        this.addEvent(testi.getString("ParserLog.finito"));
    }

    @Override
    public void setVisible(boolean b) {
        // Showing the window records that it was shown. Hiding counts as closing, so events after
        // setVisible(false) are ignored.
        if (b) this.visibileGiaSettato=true;
        else this.chiuso=true;
        super.setVisible(b);
    }
    
    private void salvaDati() {
        Map<String,Object> valoriSalvati;
        valoriSalvati=TrenoMain.defaultData.salvataggi.get(nomeModulo);
        SalvataggiFrame.salva(this, valoriSalvati);
    }
    
    private void caricaDati() {
        // Creates an empty map for this module on first use, so carica gets a map and salvaDati
        // later finds the same entry.
        if(TrenoMain.defaultData.salvataggi.get(nomeModulo)==null) {
            TrenoMain.defaultData.salvataggi.put(nomeModulo, new HashMap<>());
        }
        Map<String,Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
        SalvataggiFrame.carica(this, valoriSalvati);
    }    
    
    /**
     * Runs on the Timer's own thread, not on the Swing event thread.
     */
    class RefreshTimer extends TimerTask {
        //Ogni 100ms aggiunge all'albero tutti i nuovi elementi accumulati
        public void run() {            
            if (!changed) return;
            LinkedList<TreeEntry> temp;
            // Copies and clears the queue under the lock, then adds the nodes outside it, so
            // addEvent is not blocked while the tree is updated.
            synchronized(TreeParserLog2.this) {
                temp = new LinkedList<>(messaggi);
                messaggi.clear();
                changed=false;                
            }
            // Nodes are added in the order the events arrived.
            for (TreeEntry te:temp) {
                fifoTree1.addNode(te.key, te.value);
            }
            fifoTree1.repaint();
        }
    }

    // Variables declaration - do not modify                     
    private com.cymelia.fondamentali.FifoTree fifoTree1;
    private javax.swing.JButton jButtonCopiaSuClipboard;
    private javax.swing.JScrollPane jScrollPane2;
    // End of variables declaration                   
}
