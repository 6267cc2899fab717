/*
 * A Swing window whose ten stacked buttons launch internal tools for the shared TrenoBase passed
 * to the constructor. Nine buttons each open a new tool frame built with that TrenoBase, such as
 * Diagram, AggiustaCorrispondenze or RailMLImportFR. The tenth, labelled "test treno option pane
 * dialog", runs a TrenoOptionPane input-dialog loop. Only the one-argument constructor builds the
 * buttons and layout; the no-argument one leaves the frame empty.
 */
package com.cymelia.funzioniInterne;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.funzioniInterne.aggiustaCorrispondenze.AggiustaCorrispondenze;
import com.cymelia.funzioniInterne.diagram.Diagram;
import com.cymelia.funzioniInterne.railmlFR.RailMLImportFR;
import com.cymelia.funzioniInterne.traslaCircolato.TraslaCircolato;

import java.awt.event.ActionEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.LayoutStyle;

public class FunzioniInterne extends TrenoFrame {
	/**
	 * Handed unchanged to every tool window the buttons open; read only when a button is clicked,
	 * and null if the no-argument constructor was used.
	 */
	private TrenoBase tb;

    /**
     * Builds no components and leaves tb null, so a frame made this way shows nothing.
     */
    public FunzioniInterne() {
    	
    }
    
    public FunzioniInterne(TrenoBase tb) {
    	this.tb = tb;
    	
        // The only place the buttons, their listeners and the layout are created. Handlers read tb
        // at click time, so tb is always set before any handler runs.
        initComponents();
    }

    private void initComponents() {

        // All ten buttons must exist before the listener and layout code below refer to them;
        // GroupLayout would reject a null component.
        jButtonDiagram = new JButton();
        jButtonControllaCorrispondenze = new JButton();
        jButton5 = new JButton();
        jButton6 = new JButton();
        jButtonRimuoviProgressiveIntermedieDaLinee = new JButton();
        jButton4 = new JButton();
        jButton7 = new JButton();
        jButtonImportRailMLFR = new JButton();
        jButtonCreaFamiglieLinea = new JButton();
        jButtonVisualizzatoreFileSimulazioni = new JButton();

        // Closing disposes only this frame instead of exiting the application.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        jButtonDiagram.setText("diagram");
        // Every button follows the same pattern: an anonymous listener that forwards the event to
        // a private handler method further down.
        jButtonDiagram.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonDiagramActionPerformed(evt);
            }
        });

        jButtonControllaCorrispondenze.setText("controlla corrispondenze multiple");
        jButtonControllaCorrispondenze.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonControllaCorrispondenzeActionPerformed(evt);
            }
        });

        jButton5.setText("aggiusta corrispondenze");
        jButton5.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton5ActionPerformed(evt);
            }
        });

        jButton6.setText("linee da archi singoli");
        jButton6.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton6ActionPerformed(evt);
            }
        });

        jButtonRimuoviProgressiveIntermedieDaLinee.setText("rimozione progressive intermedie da linee");
        jButtonRimuoviProgressiveIntermedieDaLinee.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonRimuoviProgressiveIntermedieDaLineeActionPerformed(evt);
            }
        });

        jButton4.setText("test treno option pane dialog");
        jButton4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });

        jButton7.setText("Trasla circolato");
        jButton7.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton7ActionPerformed(evt);
            }
        });

        jButtonImportRailMLFR.setText("ImportRailMLFR Paris-est");
        jButtonImportRailMLFR.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonImportRailMLFRActionPerformed(evt);
            }
        });

        jButtonCreaFamiglieLinea.setText("crea famiglie per linea");
        jButtonCreaFamiglieLinea.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCreaFamiglieLineaActionPerformed(evt);
            }
        });

        jButtonVisualizzatoreFileSimulazioni.setText("what stay in the sim");
        jButtonVisualizzatoreFileSimulazioni.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonVisualizzatoreFileSimulazioniActionPerformed(evt);
            }
        });

        // In the horizontal group all buttons share one leading-aligned column, and
        // Short.MAX_VALUE lets each stretch to the full width. The rimozione progressive button's
        // preferred width of 380 is the largest declared, so it sets the column's preferred width.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jButtonDiagram, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonControllaCorrispondenze, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButton5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButton6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonRimuoviProgressiveIntermedieDaLinee, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .addComponent(jButton4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButton7, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonImportRailMLFR, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonCreaFamiglieLinea, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonVisualizzatoreFileSimulazioni, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Stacks the buttons top to bottom in the same order with related-size gaps. The last
        // container gap can grow to Short.MAX_VALUE, so extra height ends up below the last button
        // rather than between buttons.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jButtonDiagram)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonControllaCorrispondenze)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButton5)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButton6)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonRimuoviProgressiveIntermedieDaLinee)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButton4)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButton7)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonImportRailMLFR)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonCreaFamiglieLinea)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonVisualizzatoreFileSimulazioni)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the frame to the layout's preferred size, so it opens at least 380 pixels wide
        // plus the container gaps.
        pack();
    }
         
    /**
     * Each click creates a new Diagram and keeps no reference to it, so repeated clicks open
     * several independent windows.
     */
    private void jButtonDiagramActionPerformed(java.awt.event.ActionEvent evt) {
    	
    	Diagram diagramFrame = new Diagram(tb);
   		diagramFrame.setVisible(true);
    }
                                         

    /**
     * Button labelled "controlla corrispondenze multiple"; like the other launchers, it opens a
     * fresh ControlloCorrispondenze on each click.
     */
    private void jButtonControllaCorrispondenzeActionPerformed(java.awt.event.ActionEvent evt) {
    	ControlloCorrispondenze cc = new ControlloCorrispondenze(tb);
    	cc.setVisible(true);
    }                                                     
                                        
    /**
     * Handler for the button labelled "aggiusta corrispondenze".
     */
    private void jButton5ActionPerformed(java.awt.event.ActionEvent evt) {
    	AggiustaCorrispondenze ac = new AggiustaCorrispondenze(tb);
    	ac.setVisible(true);
    }                                        
   
    /**
     * Handler for the button labelled "linee da archi singoli".
     */
    private void jButton6ActionPerformed(ActionEvent evt) {
    	LineeDaArchiSingoli ldas = new LineeDaArchiSingoli(tb);
    	ldas.setVisible(true);
	}

    /**
     * Handler for the button labelled "rimozione progressive intermedie da linee", which opens a
     * CambiProgressivaInLinea window.
     */
    private void jButtonRimuoviProgressiveIntermedieDaLineeActionPerformed(java.awt.event.ActionEvent evt) {
    	CambiProgressivaInLinea cambiFrame = new CambiProgressivaInLinea(tb);
    	cambiFrame.setVisible(true);
    }                                                                          
    
    /**
     * Handler for the button labelled "test treno option pane dialog".
     */
    private void jButton4ActionPerformed(java.awt.event.ActionEvent evt) {                                         
        String str;
		// The first dialog shows a fixed test message. The loop below then passes the returned
		// string back in as the next message, so typed text such as "abc" becomes the prompt of
		// the following dialog. The loop ends only when showInputDialog returns null.
		str = (TrenoOptionPane.showInputDialog(this, "Questo è un messaggio di test", "Questo è un titolo di test", 5));
		// keeps reopening the dialog with the last input until it is cancelled
		while (str != null) str = (TrenoOptionPane.showInputDialog(this, str, "Questo è un titolo di test", 5));
    }  
    
    /**
     * Handler for the button labelled "Trasla circolato".
     */
    private void jButton7ActionPerformed(ActionEvent evt) {
    	TraslaCircolato tc = new TraslaCircolato(tb);
    	tc.setVisible(true);
	}
   
    /**
     * Handler for the button labelled "ImportRailMLFR Paris-est"; it opens a RailMLImportFR window
     * with the shared tb.
     */
    private void jButtonImportRailMLFRActionPerformed(ActionEvent evt) {
    	RailMLImportFR rmli = new RailMLImportFR(tb);
    	rmli.setVisible(true);
	}
         
    /**
     * Handler for the button labelled "crea famiglie per linea".
     */
    private void jButtonCreaFamiglieLineaActionPerformed(ActionEvent evt) {
    	CreaFamiglieLinea cfl = new CreaFamiglieLinea(tb);
    	cfl.setVisible(true);
	}  
     
    /**
     * Handler for the button labelled "what stay in the sim", which opens a
     * VisualizzatoreFileSimulazioni window.
     */
    private void jButtonVisualizzatoreFileSimulazioniActionPerformed(ActionEvent evt) {
    	VisualizzatoreFileSimulazioni vfs = new VisualizzatoreFileSimulazioni(tb);
    	vfs.setVisible(true);
	}                                                                                       
            
    // Variables declaration - do not modify                     
    private JButton jButton4;
    /**
     * These button fields are assigned only in initComponents, so they stay null after the
     * no-argument constructor. Each one is referenced in three places: creation, its listener
     * registration and both layout groups. Renaming or removing one means changing all three.
     */
    private JButton jButton5;
    private JButton jButton6;
    private JButton jButton7;
    private JButton jButtonControllaCorrispondenze;
    private JButton jButtonCreaFamiglieLinea;
    private JButton jButtonDiagram;
    private JButton jButtonImportRailMLFR;
    private JButton jButtonRimuoviProgressiveIntermedieDaLinee;
    private JButton jButtonVisualizzatoreFileSimulazioni;
    // End of variables declaration   
}
