/*
 * Runs a small window that locks or unlocks editing of the current scenario. The constructor
 * checks the text bundle against the program version, obtains an InterfacciaOrario registered to
 * this frame, opens a DBConnector on the main connection and restores saved window values.
 * Pressing the button first asks for confirmation if a circolato exists, then refuses while
 * timetable, infrastructure or common data have unsaved changes. It then flips the lock in the
 * database and in InterfacciaOrario, updates the main title, deletes the circolato, closes
 * dependent windows and finally closes itself. Closing saves window values and releases the
 * InterfacciaOrario before disposing.
 */
package com.cymelia.scenari;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.WindowConstants;

public class BloccaScenario extends TrenoFrame implements TimetableRefreshable {
	
	private InterfacciaOrario interfacciaOrario;
	private TrenoBase trenoBase;
	private TrenoMain trenoMain;
	private ResourceBundle testi;
	private DBConnector con;
    
	/**
	 * Builds no components and opens no connection, so the frame stays empty.
	 */
	public BloccaScenario() {
		
	}
	
	public BloccaScenario(TrenoBase tb, TrenoMain trenoMain) {
		this.trenoBase = tb;
		this.trenoMain = trenoMain;
		
		try {
			 
			// A missing bundle or key, or a VersioneProgramma that differs from
			// TrenoMain.versioneProgramma, ends the whole program through System.exit(0).
			testi = ResourceBundle.getBundle("com.cymelia.scenari.testi", TrenoMain.lingua);
			
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) System.exit(0);		
		}

		catch (MissingResourceException e) {
			
			System.exit(0);
		}
		
		// The factory ties this interface to the frame; formWindowClosing hands it back with
		// releaseInterfacciaOrario.
		interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		con = new DBConnector(tb.trenoMain.connection);
		
		// Must run before the setText calls below, which use the components it creates.
		initComponents();
		
		setTitle(testi.getString("BloccaScenario.titolo"));
		
		Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("BloccaScenario");
		// Restores the values that formWindowClosing stored under the key BloccaScenario.
		SalvataggiFrame.carica(this, valoriSalvati );		
		
		jButtonCambia.setText(testi.getString("BloccaScenario.cambia"));
		
		// The description reflects the current state: the unlocked text for an editable scenario,
		// the locked text otherwise.
		if (tb.datiScenario.editabile) jTextDescrizioneBlocco.setText(testi.getString("BloccaScenario.descrizioneSbloccato"));
		else jTextDescrizioneBlocco.setText(testi.getString("BloccaScenario.descrizioneBloccato"));
		
	}
	
	
	/** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jButtonCambia = new JButton();
        jScrollPane1 = new JScrollPane();
        jTextDescrizioneBlocco = new JTextArea();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        // Saves settings and releases the timetable interface before the frame is disposed.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // Placeholder label; the constructor replaces it with the bundle text.
        jButtonCambia.setText("jButton1");
        jButtonCambia.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCambiaActionPerformed(evt);
            }
        });

        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());

        jTextDescrizioneBlocco.setEditable(false);
        jTextDescrizioneBlocco.setColumns(20);
        jTextDescrizioneBlocco.setFont(new Font("Tahoma", 0, 11));
        jTextDescrizioneBlocco.setRows(2);
        jScrollPane1.setViewportView(jTextDescrizioneBlocco);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                        .addComponent(jScrollPane1, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 436, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(jButtonCambia)
                            .addGap(0, 0, Short.MAX_VALUE)))
                    .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 67, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jButtonCambia)
                    .addContainerGap())
        );

        pack();
    }

    /**
     * The event is never read, so jButtonCambiaActionPerformed can call this with null.
     */
    private void formWindowClosing(WindowEvent evt)
    {
    	Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("BloccaScenario");
 		SalvataggiFrame.salva(this, valoriSalvati);
 		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
 		dispose();
    }

    private void jButtonCambiaActionPerformed(ActionEvent evt)
    {
    	
    	// Checked before anything changes, because both the confirmation and the deletion at the
    	// end depend on it.
    	boolean esisteCircolato = con.verificaEsistenzaCircolato(trenoBase.datiScenario.idScenario);
    	
    	if (esisteCircolato) {

    		int i = TrenoOptionPane.showConfirmDialog(trenoBase.trenoMain, testi.getString("BloccaScenario.warningSblocco"), "", 7);

    		// only a confirmation lets the change go on
    		if (i != 11) return;
    		
    	}
    	
    	// Stops with a warning while any unsaved change exists, so the lock is never switched with
    	// pending edits.
    	if (interfacciaOrario.isDatiComuniModificati() || interfacciaOrario.isInfrastrutturaModificata() || interfacciaOrario.isOrarioModificato()) {
    		TrenoOptionPane.showMessageDialog(this, testi.getString("BloccaScenario.modifichePendenti"), testi.getString("BloccaScenario.errore"), JOptionPane.WARNING_MESSAGE);
        	return;
    	}
    	
    	// editabile is the current state and the branch inverts it: an editable scenario is locked
    	// in the database and in InterfacciaOrario and the title gets the locked suffix; a locked
    	// one is unlocked and the title loses it.
    	if (trenoBase.datiScenario.editabile) {
    		
    		con.setBloccoScenario(trenoBase.datiScenario.idScenario, true);
    		interfacciaOrario.bloccaScenario();
    		trenoMain.setTitle(true, trenoBase.datiScenario.descrizione + " " + testi.getString("BloccaScenario.bloccato"));
    	}
    	
    	else {
    		
    		con.setBloccoScenario(trenoBase.datiScenario.idScenario, false);
    		interfacciaOrario.sbloccaScenario();	
    		trenoMain.setTitle(true, trenoBase.datiScenario.descrizione);
    	}
    	
    	// The circolato is deleted only after the lock has changed, and only when it existed and
    	// the user confirmed.
    	if (esisteCircolato) con.eliminaCircolato(trenoBase.datiScenario.idScenario);
    	
    	// Asks TrenoBase to close its windows for the lock change, then closes this frame by the
    	// same path as its close button, saving values and releasing the interface.
    	trenoBase.chiudiFinestrePerCambioBloccoScenario();
    	
    	formWindowClosing(null);
        
    }
    private JButton jButtonCambia;
    private JScrollPane jScrollPane1;
    private JTextArea jTextDescrizioneBlocco;


	/**
	 * Empty: this frame has no save button to update.
	 */
	public void aggiornaBottoneSalva() {
		
	}


	/**
	 * Empty: refreshed timetable data does not change what this frame shows.
	 */
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
		
	}

}
