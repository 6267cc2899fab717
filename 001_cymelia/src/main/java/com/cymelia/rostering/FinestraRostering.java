/*
 * Swing window that shows rostering data in a single PanelRostering. The constructor stores its
 * references, then builds the panel and layout. It then reads this window's saved values from the
 * shared salvataggi map under the key "FinestraRostering", installs the Shift/Ctrl bindings and
 * pushes the code type and colour flag into the panel. Setters forward each change to the panel
 * and repaint. Closing, from the window frame or through close(), writes the values back to the
 * same map, tells ControlloRostering the window closed and disposes it.
 */
package com.cymelia.rostering;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CustomExportDialog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class FinestraRostering extends TrenoFrame implements AcceleratedWindow{
	
	DatiRostering dr = null;
	ControlloRostering cr;
    private InterfacciaOrario io;
    
	/**
	 * Builds only the components; io, cr and dr stay null, so the panel is created with null
	 * orario interface and data.
	 */
	public FinestraRostering() {
		initComponents();
	}

	public FinestraRostering(
			InterfacciaOrario io,
			ControlloRostering cr,
			DatiRostering dr,
			IDatiTipoCodice tipoCodice,
			boolean usaColoriTreni) {
		this.io = io;
		this.cr = cr;
		this.dr = dr;
		
		// Must run after io and dr are assigned, because initComponents passes them to the
		// PanelRostering constructor.
		initComponents();
		setTitle(cr.testi.getString("ControlloRostering.titolo"));
		// caricamento
		if (TrenoMain.defaultData.salvataggi.get("FinestraRostering") == null) {
			// Creates the entry on first opening, so carica here and SalvataggiFrame.salva in
			// close both receive a map instead of null.
			TrenoMain.defaultData.salvataggi.put("FinestraRostering", new HashMap<>());
		}
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("FinestraRostering");
		// The same map object is handed to SalvataggiFrame.salva in close, so restore and save
		// share one per-window store.
		SalvataggiFrame.carica(this, valoriSalvati);
		aggiungiKeyBindings();
		setTipoCodice(tipoCodice);
		setUsaColoriTreni(usaColoriTreni);
	}
	
	/**
	 * Replaces the panel's data and repaints the whole frame; the dr field set in the constructor
	 * is not updated here.
	 */
	void setDatiRostering(DatiRostering dr){
		panelRostering1.setDatiRostering(dr);
		repaint();
	}
	
	void setTipoCodice(IDatiTipoCodice tipoCodice){
		panelRostering1.tipoCodice = tipoCodice;
		panelRostering1.repaint();
	}
	
	void setUsaColoriTreni(boolean usaColoriTreni){
		panelRostering1.setUsaColoriTreni(usaColoriTreni);
		panelRostering1.repaint();
	}
	
	void setRotation(double rotationDegrees){
		panelRostering1.setRotation(rotationDegrees);
		panelRostering1.repaint();
	}
	
	private void initComponents() {
        panelRostering1 = new PanelRostering(io, dr);

        //======== this ========
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        // The default close operation is DO_NOTHING_ON_CLOSE, so the window frame's close button
        // does nothing by itself; this listener sends it through close(), which saves, notifies cr
        // and disposes.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                formWindowClosing(e);
            }
        });

        //======== panelRostering1 ========
        {

            // The panel's own layout only sets its preferred size through gaps of minimum 0,
            // preferred 400x300 and maximum Short.MAX_VALUE, so it can grow without limit.
            GroupLayout panelRostering1Layout = new GroupLayout(panelRostering1);
            panelRostering1.setLayout(panelRostering1Layout);
            panelRostering1Layout.setHorizontalGroup(
                panelRostering1Layout.createParallelGroup()
                    .addGap(0, 400, Short.MAX_VALUE)
            );
            panelRostering1Layout.setVerticalGroup(
                panelRostering1Layout.createParallelGroup()
                    .addGap(0, 300, Short.MAX_VALUE)
            );
        }

        // The content pane layout stretches the panel to fill the frame in both directions.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup()
                .addComponent(panelRostering1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup()
                .addComponent(panelRostering1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Sizes the frame from the preferred sizes; SalvataggiFrame.carica runs afterwards in the
        // constructor.
        pack();
    }
	
	// SALVATAGGI
    private void formWindowClosing(WindowEvent e) {
        close();
    }

	@Override
	public void print() {
		// Exports the panel with its getLarghezzaReale and getAltezzaReale as the export size.
		CustomExportDialog export = new CustomExportDialog(cr.trenoBase.trenoMain, panelRostering1, null, panelRostering1.getLarghezzaReale(), panelRostering1.getAltezzaReale());
		export.setVisible(true);		
	}

	@Override
	public void save() {
		
	}

	@Override
	public void close() {
		// Saves first, then notifies cr, then disposes, so saved values and the controller's
		// notification both happen while the frame still exists.
		Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("FinestraRostering");
        SalvataggiFrame.salva(this, valoriSalvati);
		cr.notificaChiusuraFinestra(this);
		dispose();
	}
	
	// SHIFT E CONTROL: pressione e rilascio inoltrati al pannello
	void aggiungiKeyBindings() {
		Action shiftPressAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				panelRostering1.shiftDown();
			}
		};

		Action shiftReleaseAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				panelRostering1.shiftUp();
			}
		};
		
		Action ctrlPressAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				panelRostering1.ctrlDown();
			}
		};
		
		Action ctrlReleaseAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				panelRostering1.ctrlUp();
			}
		};


		// Bindings on the root pane with WHEN_IN_FOCUSED_WINDOW fire whichever component in this
		// window has focus.
		InputMap inputMap = this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = this.getRootPane().getActionMap();

		if ((inputMap != null) && (actionMap != null)) {

			// SHIFT
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, InputEvent.SHIFT_DOWN_MASK, false), "shiftPress");
			// A key stroke matches only its exact modifiers, and a Shift press already carries
			// SHIFT_DOWN_MASK. Pressing Shift while Ctrl is held therefore needs this second entry
			// with both masks.
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, InputEvent.SHIFT_DOWN_MASK + InputEvent.CTRL_DOWN_MASK, false), "shiftPress");
			// On release the Shift mask is already cleared, so release strokes use 0, or
			// CTRL_DOWN_MASK when Ctrl is still held.
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, 0, true), "shiftRelease");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, InputEvent.CTRL_DOWN_MASK, true), "shiftRelease");

			// CONTROL
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, InputEvent.CTRL_DOWN_MASK, false), "ctrlPress");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, InputEvent.CTRL_DOWN_MASK + InputEvent.SHIFT_DOWN_MASK, false), "ctrlPress");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, 0, true), "ctrlRelease");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_CONTROL, InputEvent.SHIFT_DOWN_MASK, true), "ctrlRelease");

			// Action names link the input map entries above to the panel callbacks.
			actionMap.put("shiftPress", shiftPressAction);
			actionMap.put("shiftRelease", shiftReleaseAction);
			actionMap.put("ctrlPress", ctrlPressAction);
			actionMap.put("ctrlRelease", ctrlReleaseAction);
		}
	}
	
	
	private PanelRostering panelRostering1;
}
