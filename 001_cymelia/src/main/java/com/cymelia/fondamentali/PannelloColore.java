/*
 * A colour picker panel: a swatch that paints the current colour as a thick rounded line, next to
 * a button that opens a JColorChooser. A colour picked in the dialog is stored in colore, every
 * registered ColorListener is told, and the swatch is repainted. setColore only stores the value,
 * with no notification and no repaint. The dialog title comes from a localised bundle when that
 * bundle matches the program version.
 */
package com.cymelia.fondamentali;

import com.cymelia.main.TrenoMain;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PannelloColore extends JPanel {
    
    /**
     * Used only for the chooser dialog title; null when the bundle cannot be used.
     */
    ResourceBundle testi;

    public PannelloColore() {
        super();
        // Dark grey until a caller sets a colour with setColore.
        colore = new Color(20, 20, 20);
        
        initComponents();
        
        try {
            // If the bundle is missing or built for another program version, testi stays null, and
            // the chooser dialog then opens without a title.
            testi = ResourceBundle.getBundle(
                    "com.cymelia.fondamentali.testi", TrenoMain.lingua);
            
            // A bundle whose VersioneProgramma differs from the running version is dropped, just
            // like a missing one.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) 
                testi = null;
        } catch (Exception e) {
            testi = null;
        }
    }
    
    /**
     * Passes the state to the swatch as well, because its paint code reads its own isEnabled to
     * pick grey tones.
     */
    public void setEnabled(boolean b) {
        pannelloColorato.setEnabled(b);
        jButton1.setEnabled(b);
        super.setEnabled(b);
    }
    
    /**
     * Stores the colour without repainting or calling the listeners, so the caller must repaint if
     * the new colour should show at once.
     */
    public void setColore(Color colore) {
        this.colore = colore;
    }
    
    public Color getColore() {
        return colore;
    }
    
    /**
     * Reads the outer colore on each paint, so a repaint is enough to show a new colour.
     */
    private class PannelloColorato extends JPanel{
        @Override
        protected void paintComponent(Graphics g) {
            // The caller's colour is saved here and restored at the end, so the Graphics is handed
            // back unchanged.
            Color c = g.getColor();
            super.paintComponent(g);

            Graphics2D g2d = (Graphics2D) g;

            g2d.setColor(colore);

            // Below 20 px in either direction the line would not fit inside its 10 px margins, so
            // the whole area is filled instead.
            if (getHeight() >= 20 && getWidth() >= 20) {
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                BasicStroke bs = new BasicStroke(12, BasicStroke.CAP_ROUND,
                        BasicStroke.JOIN_ROUND);
                BasicStroke bs2 = new BasicStroke(14, BasicStroke.CAP_ROUND,
                        BasicStroke.JOIN_ROUND);

                // For a 100 x 31 panel, integer division gives y = 15, so the line runs from (10,
                // 15) to (90, 15); the shadow line lies 0.9 px lower.
                Line2D l2d = new Line2D.Double(10, getHeight() / 2,
                        getWidth() - 10, getHeight() / 2);
                Line2D l2d2 = new Line2D.Double(10, getHeight() / 2 + 0.9f,
                        getWidth() - 10, getHeight() / 2 + 0.9f);

                Stroke s = g2d.getStroke();

                // The shadow halves each component and then darkens: (200, 100, 50) becomes (100,
                // 50, 25), then (70, 35, 17). When disabled, both lines are drawn in fixed greys.
                g2d.setColor(isEnabled() ? new Color(colore.getRed() / 2,
                        colore.getGreen() / 2, colore.getBlue() / 2).darker()
                        : (new Color(100, 100, 100)));
                // The wider shadow is drawn first, so the 12 px colour line on top leaves a 1 px
                // dark edge around it.
                g2d.setStroke(bs2);
                g2d.draw(l2d2);

                g2d.setColor(isEnabled()? colore : (new Color(150, 150, 150)));
                g2d.setStroke(bs);
                g2d.draw(l2d);

                g2d.setStroke(s);
            } else {
                g2d.fillRect(0, 0, getWidth(), getHeight());
            }
            g2d.setColor(c);
        }
    }

    private void initComponents() {

        pannelloColorato = new PannelloColorato();
        jButton1 = new javax.swing.JButton();

        javax.swing.GroupLayout pannelloColoratoLayout = new javax.swing.GroupLayout(pannelloColorato);
        pannelloColorato.setLayout(pannelloColoratoLayout);
        pannelloColoratoLayout.setHorizontalGroup(
                pannelloColoratoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, 65, Short.MAX_VALUE)
        );
        pannelloColoratoLayout.setVerticalGroup(
                pannelloColoratoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, 0, Short.MAX_VALUE)
        );

        jButton1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/cymelia/fondamentali/grafica/colorpicker.png"))); // NOI18N
        JTextField txt = new JTextField();
        // Takes a text field's border so the button looks like an input field.
        jButton1.setBorder(txt.getBorder());
        jButton1.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The swatch takes all the spare width, while the button keeps a fixed 30 px.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addComponent(pannelloColorato, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(0, 0, 0)
                .addComponent(jButton1, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jButton1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(pannelloColorato, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
    }

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        JColorChooser jcc = new JColorChooser();

        // showDialog returns null on Cancel, and the dialog title is null when no bundle is
        // available.
        Color c = jcc.showDialog(this, testi != null
                ? testi.getString("PannelloSceltaColore.nuovoColore") : null, colore);

        if (c != null) {
            colore = c;

            // Listeners get no argument and read the new value through getColore.
            for (ColorListener cl : listeners) {
                cl.colorChanged();
            }
        }

        pannelloColorato.repaint();
    }

    public void addColorListener(ColorListener cl) {
        listeners.add(cl);
    }

    public void removeListeners() {
        listeners.clear();
    }

    private Color colore;
    /**
     * A HashSet, so registering the same listener twice adds it only once, and the notification
     * order is not defined.
     */
    private Set<ColorListener> listeners = new HashSet<>();
    private javax.swing.JButton jButton1;
    private javax.swing.JPanel pannelloColorato;
}
