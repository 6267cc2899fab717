/*
 * Dialog that lets the user pick one location from a combo box to add to the line diagram. The
 * constructor filters the given locations and keys them by their description for the requested
 * code type in a case-insensitive TreeMap. It wraps in red HTML the locations whose layout is
 * incomplete, and compare strips that wrapper so both forms sort together. The add button or Enter
 * calls aggiungi, which refuses red entries and otherwise records the chosen id and sets
 * premutoOk. Every exit goes through close, which saves the window position before disposing.
 */
package com.cymelia.schemaLinee;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.strutture.DatiLocalita;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class AggiungiLocalita extends JDialog implements AcceleratedWindow, Comparator<String> {
    
	/**
	 * Set to true only by aggiungi after an acceptable choice; it stays false when the dialog is
	 * cancelled, closed from the frame or closed with nothing selected.
	 */
	protected boolean premutoOk = false;
	/**
	 * Set when no location passes the constructor's filters; the constructor still goes on to
	 * build the dialog.
	 */
	protected boolean nonVisualizzare = false;
	/**
	 * Keys are the displayed combo strings, red-wrapped for incomplete layouts and ordered by
	 * compare, so a lookup by either the plain or the wrapped text finds the same entry.
	 */
	protected TreeMap<String, DatiLocalita> mapDescrizioneLocalita;
	protected int idLocalitaSelezionata;
	protected SchemaLinee rm;
	protected Set<String> setLocalitaSenzaLayout;
	/**
	 * Maps each red-wrapped display string back to its plain description; only locations with an
	 * incomplete layout get an entry.
	 */
	protected Map<String, String> mapStringheTrasformate;
	
	public AggiungiLocalita(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
	}
	
	public AggiungiLocalita(SchemaLinee rm, boolean modal, ResourceBundle testi, Collection<Integer> idLocalitaInserite, Collection<DatiLocalita> collectionLocalita, int idTipoCodice) {
		super(rm, modal);
		this.rm = rm;
		initComponents();
        Map<String, Object> valoriSalvati = rm.trenoBase.getValoriSalvati("SchemaLineeAggiungiLocalita");		
        if(valoriSalvati.get("posX") != null && valoriSalvati.get("posY") != null){
        	Point p = new Point();
        	p.x = Integer.parseInt(valoriSalvati.get("posX").toString());
        	p.y = Integer.parseInt(valoriSalvati.get("posY").toString());
        	// A saved position outside the default screen's bounds is replaced by an offset from
        	// the parent, as a missing one is: a parent at (200,100) gives (250,200).
        	if(!rm.getGraphicsConfiguration().getDevice().getDefaultConfiguration().getBounds().contains(p)){
        		valoriSalvati.put("posX", rm.getLocation().x + 50);
        		valoriSalvati.put("posY", rm.getLocation().y + 100);
        	}
        }else{
    		valoriSalvati.put("posX", rm.getLocation().x + 50);
    		valoriSalvati.put("posY", rm.getLocation().y + 100);
        	
        }
		SalvataggiFrame.carica(this, valoriSalvati);    
		mapDescrizioneLocalita = new TreeMap<>(this);
		for(DatiLocalita dl: collectionLocalita) {
			// Keeps only locations that have a description for idTipoCodice, are not already
			// inserted and pass rm.prm.isSTAJUN. Descriptions equal ignoring case collide, and the
			// later location replaces the earlier value.
			if(dl.mappaDescrizioni.containsKey(idTipoCodice) && !idLocalitaInserite.contains(dl.idLocalita) && rm.prm.isSTAJUN(dl)) {
				mapDescrizioneLocalita.put(dl.mappaDescrizioni.get(idTipoCodice), dl);
			}
		}
		if(mapDescrizioneLocalita.isEmpty()) {
			TrenoOptionPane.showMessageDialog(rm, 
					testi.getString("SchemaLinee.nessunaLocalitaInseribile"), 
					testi.getString("SchemaLinee.nessunaLocalitaInseribileTitolo"), 
					JOptionPane.WARNING_MESSAGE);
			nonVisualizzare = true;
		}		
		jComboBoxLocalita.removeAllItems();		
		setLocalitaSenzaLayout = calcolaSetLocalitaSenzaLayout(mapDescrizioneLocalita.keySet());	
		mapStringheTrasformate = new HashMap<>();
		for(String s: setLocalitaSenzaLayout){
			DatiLocalita dl = mapDescrizioneLocalita.get(s);		
			// The removal must come first: compare treats the wrapped and plain strings as equal,
			// so a put alone would keep the old plain key and only swap the value.
			mapDescrizioneLocalita.remove(s);
			// un html semplicemente in colore rosso
			mapDescrizioneLocalita.put("<html><font color=red>"+s+"</font></html>",dl);
			mapStringheTrasformate.put("<html><font color=red>"+s+"</font></html>", s);			
		}
		// Items enter the combo in TreeMap order, so they are alphabetical ignoring case and
		// ignoring the red wrapper.
		for(String s: mapDescrizioneLocalita.keySet()){
			jComboBoxLocalita.addItem(s);
		}
		setTitle(testi.getString("SchemaLinee.aggiungiLocalitaTitolo"));
		jButtonAggiungi.setText(testi.getString("SchemaLinee.aggiungi"));
		jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
		jLabelLocalita.setText(testi.getString("SchemaLinee.localita"));
	}

	/**
	 * Strips the red wrapper before comparing case-insensitively; its opening tag is 22 characters
	 * long and its closing tags 14. So "<html><font color=red>Roma</font></html>" compares as
	 * "Roma" and sorts between "pisa" and "Siena".
	 */
	public int compare(String s1, String s2) {
		if(s1.startsWith("<html><font color=red>")){
			s1 = s1.substring(22,s1.length()-14);
		}
		if(s2.startsWith("<html><font color=red>")){
			s2 = s2.substring(22,s2.length()-14);
		}
		return s1.toLowerCase().compareTo(s2.toLowerCase());
	}
    
    /**
     * Creates the widgets with placeholder texts; the full constructor replaces them from the
     * resource bundle, while the two-argument constructor keeps them.
     */
    private void initComponents() {
        jButtonAggiungi = new javax.swing.JButton();
        jButtonAnnulla = new javax.swing.JButton();
        jLabelLocalita = new javax.swing.JLabel();
        jComboBoxLocalita = new javax.swing.JComboBox<>();
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        // Closing from the window frame also goes through close, so the position is saved on that
        // path too.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });
        jButtonAggiungi.setText("jButton1");
        jButtonAggiungi.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAggiungiActionPerformed(evt);
            }
        });
        jButtonAnnulla.setText("jButton2");
        jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });
        jLabelLocalita.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelLocalita.setText("jLabel1");
        // Enter released in the combo box triggers the same add as the button.
        jComboBoxLocalita.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jComboBoxLocalitaKeyReleased(evt);
            }
        });
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(
                layout.createSequentialGroup().addContainerGap()
                    .addGroup(
                        layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelLocalita, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
                                Short.MAX_VALUE)
                            .addGroup(
                                layout.createSequentialGroup().addComponent(jButtonAggiungi)
                                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 234, Short.MAX_VALUE).addComponent(
                                        jButtonAnnulla)).addComponent(jComboBoxLocalita, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addContainerGap()));
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(
                javax.swing.GroupLayout.Alignment.TRAILING,
                layout.createSequentialGroup().addContainerGap().addComponent(jLabelLocalita)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(jComboBoxLocalita,
                        javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(
                        layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(jButtonAggiungi)
                            .addComponent(jButtonAnnulla)).addContainerGap()));
        pack();
    }
    
    private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {
    	close();
    }
    
    private void formWindowClosing(java.awt.event.WindowEvent evt) {
    	close();
    }
    
    private void jButtonAggiungiActionPerformed(java.awt.event.ActionEvent evt) {
    	aggiungi();    	
    }
    
    private void jComboBoxLocalitaKeyReleased(java.awt.event.KeyEvent evt) {
        if(evt.getKeyCode() == KeyEvent.VK_ENTER){
        	aggiungi();
        }
    }
    
	@Override
	public void close() {
        // Saves under the same key the constructor reads, so the next dialog opens where this one
        // was left.
        Map<String, Object> valoriSalvati = rm.trenoBase.getValoriSalvati("SchemaLineeAggiungiLocalita");
        SalvataggiFrame.salva(this, valoriSalvati);		
		dispose();
	}
	
	@Override
	public void print() {
		
	}
	
	@Override
	public void save() {
		
	}
	
	/**
	 * With nothing selected it only closes, leaving premutoOk false.
	 */
	private void aggiungi(){
    	if(jComboBoxLocalita.getSelectedItem() != null){
    		String s = jComboBoxLocalita.getSelectedItem().toString();
    		// Every red entry is in mapStringheTrasformate and maps into setLocalitaSenzaLayout,
    		// so choosing one shows the warning and keeps the dialog open for another choice.
    		if(mapStringheTrasformate.containsKey(s) && setLocalitaSenzaLayout.contains(mapStringheTrasformate.get(s))){
    			TrenoOptionPane.showMessageDialog(this, 
        				MessageFormat.format(rm.testi.getString("SchemaLinee.localitaNonInseribile"), mapStringheTrasformate.get(s)), 
        				rm.testi.getString("SchemaLinee.localitaNonInseribileTitolo"), 
        				JOptionPane.WARNING_MESSAGE);
    			return;
        	}
    		premutoOk = true;
    		// The lookup uses the displayed string, red or plain, which the TreeMap resolves
    		// through compare.
    		idLocalitaSelezionata = mapDescrizioneLocalita.get(jComboBoxLocalita.getSelectedItem().toString()).idLocalita;
    	}
    	close();
	}
	
	/**
	 * Collects the keys whose location rm.prm.isLayoutIncompleto flags. It reads
	 * mapDescrizioneLocalita, so it must run after that map is filled and before its keys are
	 * wrapped.
	 */
	private Set<String> calcolaSetLocalitaSenzaLayout(Set<String> s){
		Set<String> res = new HashSet<>();
		for(String str: s){
			if(rm.prm.isLayoutIncompleto(mapDescrizioneLocalita.get(str))){
				res.add(str);
			}
		}
		return res;
	}

	/**
	 * Renderer that colours a value red when it is in the given set and black otherwise, and
	 * returns the label itself as the cell component.
	 */
	class ComboBoxRenderer extends JPanel implements ListCellRenderer {
		
  	  	private static final long serialVersionUID = -1L;
        JPanel textPanel;
        JLabel text;
        Set<String> s;

        public ComboBoxRenderer(JComboBox combo, Set<String> s) {
        	this.s = s;
            textPanel = new JPanel();
            textPanel.add(this);
            text = new JLabel();
            text.setOpaque(true);
            text.setFont(combo.getFont());
            textPanel.add(text);
        }

        public Component getListCellRendererComponent(
            JList list,
            Object v,
            int index,
            boolean isSelected,
            boolean cellHasFocus) {
            text.setText(v.toString());
            if(s.contains(v.toString())){
            	text.setForeground(Color.RED);
            }else{
            	text.setForeground(Color.BLACK);
            }
            return text;
        }
	}

    private javax.swing.JButton jButtonAggiungi;
    private javax.swing.JButton jButtonAnnulla;
    private javax.swing.JComboBox<String> jComboBoxLocalita;
    private javax.swing.JLabel jLabelLocalita;
}
