package com.cymelia.fondamentali.grafica.test;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.grafica.PannelloGrafico;

import java.awt.BorderLayout;

import javax.swing.WindowConstants;

/**
 * Test window of the drawing module: a PannelloGrafico with the test layer, opened from the test
 * menu.
 */
public class TestPannelloGrafico extends TrenoFrame {

    public TestPannelloGrafico(TrenoBase tb) {
        setTitle("Test PannelloGrafico");
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        PannelloGrafico pannello = new PannelloGrafico(this, tb);
        pannello.aggiungiLayer(new LayerTest(pannello), 1);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(pannello, BorderLayout.CENTER);
        // Packed, the frame is displayable: TrenoBase.eseguiAzione shows only a displayable window.
        pack();
        // Set after pack, so the fixed 800 by 600 replaces the packed size.
        setSize(800, 600);
        // null centres the frame on the screen.
        setLocationRelativeTo(null);
    }
}
