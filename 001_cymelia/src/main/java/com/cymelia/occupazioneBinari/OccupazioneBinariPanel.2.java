package com.cymelia.occupazioneBinari;
import com.cymelia.fondamentali.Exportable;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggio;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;

public class OccupazioneBinariPanel extends JPanel implements Exportable {

    private InterfacciaOrario interfacciaOrario;
    /**
     * contiene l'elenco dei TRENO_PASSAGGIO selezionati.
     */
    private Set<TrenoPassaggio> setTrenoPassaggioSelezionati = null;
    private javax.swing.JMenuItem jMenuItemAggiungiManovraC;
    private javax.swing.JMenuItem jMenuItemCollegaSuccessivo;
    private javax.swing.JMenuItem jMenuItemCollegaSuccessivoFamiglia;
    private javax.swing.JMenuItem jMenuItemCreateConnectionSelectedArea;
    private javax.swing.JMenuItem jMenuItemDuplicaTrenoC;
    private javax.swing.JMenuItem jMenuItemEditManovra;
    private javax.swing.JMenuItem jMenuItemMoveToTrack;
    private javax.swing.JCheckBoxMenuItem jMenuItemPasseggeri;
    private javax.swing.JMenuItem jMenuItemRemoveConnections;
    private javax.swing.JMenuItem jMenuItemRimuoviFamigliaDaGiro;
    private javax.swing.JMenuItem jMenuItemRimuoviManovraC;
    private javax.swing.JMenuItem jMenuItemRimuoviRostering;
    private javax.swing.JMenuItem jMenuItemRimuoviTrenoDaGiro;
    private javax.swing.JMenuItem jMenuItemSchedaTrenoC;
    private javax.swing.JMenuItem jMenuItemSchedaTrenoR;
    private javax.swing.JMenuItem jMenuItemScollegaGiroMateriale;
    private javax.swing.JMenuItem jMenuItemScollegaGiroMaterialeFamiglia;
    private javax.swing.JMenuItem jMenuItemSpostaBinarioC;
    private javax.swing.JMenuItem jMenuItemSpostaBinarioFamiglia;
    private javax.swing.JMenuItem jMenuItemTrenoC;
    private javax.swing.JMenuItem jMenuItemTrenoDestinationC;
    private javax.swing.JMenuItem jMenuItemTrenoDestinationR;
    private javax.swing.JMenuItem jMenuItemTrenoOriginC;
    private javax.swing.JMenuItem jMenuItemTrenoOriginR;
    private javax.swing.JMenuItem jMenuItemTrenoR;
    private javax.swing.JMenuItem jMenuItemTurnaroundsBlockedTracks;
    private javax.swing.JMenuItem jMenuItemTurnaroundsFreeTracks;
    private javax.swing.JPopupMenu jPopupMenuAreaSelezione;
    private javax.swing.JPopupMenu jPopupMenuComposizione;
    private javax.swing.JPopupMenu jPopupMenuManovra;
    private javax.swing.JPopupMenu jPopupMenuRotabile;
    private javax.swing.JPopupMenu.Separator jSeparator1;
    private javax.swing.JPopupMenu.Separator jSeparator2;
    private javax.swing.JPopupMenu.Separator jSeparator3;
    private javax.swing.JPopupMenu.Separator jSeparator4;

    /**
     * Builds the four context menus and the panel's mouse wiring; the menu texts here are
     * placeholders, so visible labels must be set elsewhere before the menus are shown.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents()
    {
        jPopupMenuComposizione = new javax.swing.JPopupMenu();
        jMenuItemTrenoC = new javax.swing.JMenuItem();
        jMenuItemTrenoOriginC = new javax.swing.JMenuItem();
        jMenuItemTrenoDestinationC = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        jMenuItemSchedaTrenoC = new javax.swing.JMenuItem();
        jMenuItemDuplicaTrenoC = new javax.swing.JMenuItem();
        jSeparator3 = new javax.swing.JPopupMenu.Separator();
        jMenuItemSpostaBinarioC = new javax.swing.JMenuItem();
        jMenuItemSpostaBinarioFamiglia = new javax.swing.JMenuItem();
        jMenuItemCollegaSuccessivo = new javax.swing.JMenuItem();
        jMenuItemCollegaSuccessivoFamiglia = new javax.swing.JMenuItem();
        jMenuItemScollegaGiroMateriale = new javax.swing.JMenuItem();
        jMenuItemRimuoviTrenoDaGiro = new javax.swing.JMenuItem();
        jMenuItemScollegaGiroMaterialeFamiglia = new javax.swing.JMenuItem();
        jMenuItemRimuoviFamigliaDaGiro = new javax.swing.JMenuItem();
        jMenuItemAggiungiManovraC = new javax.swing.JMenuItem();
        jMenuItemRimuoviManovraC = new javax.swing.JMenuItem();
        jSeparator4 = new javax.swing.JPopupMenu.Separator();
        jMenuItemPasseggeri = new javax.swing.JCheckBoxMenuItem();
        jPopupMenuRotabile = new javax.swing.JPopupMenu();
        jMenuItemTrenoR = new javax.swing.JMenuItem();
        jMenuItemTrenoOriginR = new javax.swing.JMenuItem();
        jMenuItemTrenoDestinationR = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JPopupMenu.Separator();
        jMenuItemSchedaTrenoR = new javax.swing.JMenuItem();
        jMenuItemRimuoviRostering = new javax.swing.JMenuItem();
        jPopupMenuManovra = new javax.swing.JPopupMenu();
        jMenuItemEditManovra = new javax.swing.JMenuItem();
        jPopupMenuAreaSelezione = new javax.swing.JPopupMenu();
        jMenuItemCreateConnectionSelectedArea = new javax.swing.JMenuItem();
        jMenuItemMoveToTrack = new javax.swing.JMenuItem();
        jMenuItemRemoveConnections = new javax.swing.JMenuItem();
        jMenuItemTurnaroundsBlockedTracks = new javax.swing.JMenuItem();
        jMenuItemTurnaroundsFreeTracks = new javax.swing.JMenuItem();

        // Order of add calls fixes the order of entries in each popup, separators included; moving
        // an add moves the entry.
        jMenuItemTrenoC.setText("jMenuItem1");
        jPopupMenuComposizione.add(jMenuItemTrenoC);

        jMenuItemTrenoOriginC.setText("jMenuItem1");
        jPopupMenuComposizione.add(jMenuItemTrenoOriginC);

        jMenuItemTrenoDestinationC.setText("jMenuItem1");
        jPopupMenuComposizione.add(jMenuItemTrenoDestinationC);
        jPopupMenuComposizione.add(jSeparator1);

        jMenuItemSchedaTrenoC.setText("jMenuItem1");
        jMenuItemSchedaTrenoC.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemSchedaTrenoCActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemSchedaTrenoC);

        jMenuItemDuplicaTrenoC.setText("jMenuItem1");
        jMenuItemDuplicaTrenoC.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemDuplicaTrenoCActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemDuplicaTrenoC);
        jPopupMenuComposizione.add(jSeparator3);

        jMenuItemSpostaBinarioC.setText("jMenuItem2");
        jMenuItemSpostaBinarioC.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemSpostaBinarioCActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemSpostaBinarioC);

        jMenuItemSpostaBinarioFamiglia.setText("jMenuItem1");
        jMenuItemSpostaBinarioFamiglia.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemSpostaBinarioFamigliaActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemSpostaBinarioFamiglia);

        jMenuItemCollegaSuccessivo.setText("jMenuItem1");
        jMenuItemCollegaSuccessivo.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemCollegaSuccessivoActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemCollegaSuccessivo);

        jMenuItemCollegaSuccessivoFamiglia.setText("jMenuItem1");
        jMenuItemCollegaSuccessivoFamiglia.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemCollegaSuccessivoFamigliaActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemCollegaSuccessivoFamiglia);

        jMenuItemScollegaGiroMateriale.setText("jMenuItem1");
        jMenuItemScollegaGiroMateriale.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemScollegaGiroMaterialeActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemScollegaGiroMateriale);

        jMenuItemRimuoviTrenoDaGiro.setText("jMenuItem1");
        jMenuItemRimuoviTrenoDaGiro.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemRimuoviTrenoDaGiroActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemRimuoviTrenoDaGiro);

        jMenuItemScollegaGiroMaterialeFamiglia.setText("jMenuItem2");
        jMenuItemScollegaGiroMaterialeFamiglia.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemScollegaGiroMaterialeFamigliaActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemScollegaGiroMaterialeFamiglia);

        jMenuItemRimuoviFamigliaDaGiro.setText("jMenuItem1");
        jMenuItemRimuoviFamigliaDaGiro.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemRimuoviFamigliaDaGiroActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemRimuoviFamigliaDaGiro);

        jMenuItemAggiungiManovraC.setText("jMenuItem1");
        jMenuItemAggiungiManovraC.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemAggiungiManovraCActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemAggiungiManovraC);

        jMenuItemRimuoviManovraC.setText("jMenuItem1");
        jMenuItemRimuoviManovraC.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemRimuoviManovraCActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemRimuoviManovraC);
        jPopupMenuComposizione.add(jSeparator4);

        // Starts checked, so passenger connection is on by default; the item reports both
        // ItemEvent and ActionEvent, meaning a user click reaches two handlers.
        jMenuItemPasseggeri.setSelected(true);
        jMenuItemPasseggeri.setText("Passengers connection");
        // Fires on every selection change, including programmatic setSelected calls, unlike the
        // action listener below, which fires only on user activation.
        jMenuItemPasseggeri.addItemListener(new java.awt.event.ItemListener()
        {
            public void itemStateChanged(java.awt.event.ItemEvent evt)
            {
                jMenuItemPasseggeriItemStateChanged(evt);
            }
        });
        jMenuItemPasseggeri.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemPasseggeriActionPerformed(evt);
            }
        });
        jPopupMenuComposizione.add(jMenuItemPasseggeri);

        jMenuItemTrenoR.setText("jMenuItem1");
        jPopupMenuRotabile.add(jMenuItemTrenoR);

        jMenuItemTrenoOriginR.setText("jMenuItem1");
        jPopupMenuRotabile.add(jMenuItemTrenoOriginR);

        jMenuItemTrenoDestinationR.setText("jMenuItem1");
        jPopupMenuRotabile.add(jMenuItemTrenoDestinationR);
        jPopupMenuRotabile.add(jSeparator2);

        jMenuItemSchedaTrenoR.setText("jMenuItem1");
        jMenuItemSchedaTrenoR.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemSchedaTrenoRActionPerformed(evt);
            }
        });
        jPopupMenuRotabile.add(jMenuItemSchedaTrenoR);

        jMenuItemRimuoviRostering.setText("jMenuItem1");
        jMenuItemRimuoviRostering.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemRimuoviRosteringActionPerformed(evt);
            }
        });
        jPopupMenuRotabile.add(jMenuItemRimuoviRostering);

        jMenuItemEditManovra.setText("jMenuItem1");
        jMenuItemEditManovra.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemEditManovraActionPerformed(evt);
            }
        });
        jPopupMenuManovra.add(jMenuItemEditManovra);

        jMenuItemCreateConnectionSelectedArea.setText("jMenuItem1");
        jMenuItemCreateConnectionSelectedArea.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemCreateConnectionSelectedAreaActionPerformed(evt);
            }
        });
        jPopupMenuAreaSelezione.add(jMenuItemCreateConnectionSelectedArea);

        jMenuItemMoveToTrack.setText("jMenuItem2");
        jMenuItemMoveToTrack.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemMoveToTrackActionPerformed(evt);
            }
        });
        jPopupMenuAreaSelezione.add(jMenuItemMoveToTrack);

        jMenuItemRemoveConnections.setText("jMenuItem1");
        jMenuItemRemoveConnections.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemRemoveConnectionsActionPerformed(evt);
            }
        });
        jPopupMenuAreaSelezione.add(jMenuItemRemoveConnections);

        jMenuItemTurnaroundsBlockedTracks.setText("jMenuItem1");
        jMenuItemTurnaroundsBlockedTracks.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemTurnaroundsBlockedTracksActionPerformed(evt);
            }
        });
        jPopupMenuAreaSelezione.add(jMenuItemTurnaroundsBlockedTracks);

        jMenuItemTurnaroundsFreeTracks.setText("jMenuItem2");
        jMenuItemTurnaroundsFreeTracks.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemTurnaroundsFreeTracksActionPerformed(evt);
            }
        });
        jPopupMenuAreaSelezione.add(jMenuItemTurnaroundsFreeTracks);

        // White background for the drawing area.
        this.setBackground(new java.awt.Color(255, 255, 255));
        // Only dragging is handled from motion events; plain mouse movement is ignored.
        this.addMouseMotionListener(new java.awt.event.MouseMotionAdapter()
        {
            public void mouseDragged(java.awt.event.MouseEvent evt)
            {
                formMouseDragged(evt);
            }
        });
        this.addMouseWheelListener(new java.awt.event.MouseWheelListener()
        {
            public void mouseWheelMoved(java.awt.event.MouseWheelEvent evt)
            {
                formMouseWheelMoved(evt);
            }
        });
        // Press, release and click all go to separate handlers; Swing sends press and release
        // before click, so click handling sees state left by the other two.
        this.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(java.awt.event.MouseEvent evt)
            {
                formMouseClicked(evt);
            }
            public void mousePressed(java.awt.event.MouseEvent evt)
            {
                formMousePressed(evt);
            }
            public void mouseReleased(java.awt.event.MouseEvent evt)
            {
                formMouseReleased(evt);
            }
        });

        // The layout has no children, only a resizable gap, so its 400 by 300 values just set the
        // panel's preferred size; the panel grows without limit.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents



    /**
     * Returns the selected passages minus those whose route stop is a TRANSITO; always a new set,
     * empty when nothing is selected, so callers may modify it freely.
     */
    private Set<TrenoPassaggio> getSetTrenoPassaggioSelezionatiSenzaTransiti() {

        // A fresh HashSet is built on each call, so later changes to the selection do not alter a
        // set already returned.
        HashSet<TrenoPassaggio> tpSet = new HashSet<TrenoPassaggio>();
        // A null selection is treated like an empty one, so callers never have to check for null.
        if (setTrenoPassaggioSelezionati!=null) {
            for (TrenoPassaggio tp : setTrenoPassaggioSelezionati) {
                // i passaggi sono numerati a partire da 1
                if (interfacciaOrario.getTreni().getPercorso(tp.getIDTreno()).get(tp.getPassaggio()-1).tipoPassaggio != TipoPassaggio.TRANSITO) tpSet.add(tp);
            }
        }
        return tpSet;
    }

    /**
     * Collects the distinct trains behind the selected passages; several passages of the same
     * train collapse into one IDTreno because the result is a set.
     */
    private Set<IDTreno> getSetTreniSelezionati() {

        HashSet<IDTreno> idtSet = new HashSet<IDTreno>();
        // A null selection yields an empty set rather than null.
        if (setTrenoPassaggioSelezionati!=null) {
            for (TrenoPassaggio tp : setTrenoPassaggioSelezionati) {
                idtSet.add(tp.getIDTreno());
            }
        }
        return idtSet;
    }

}
