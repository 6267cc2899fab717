/*
 * Swing panel whose spinners and check boxes control the drawing settings of a
 * LayerInfrastruttura. Each control's listener writes its value into the layer and repaints the
 * layer's pannelloGrafico. Until setLayerInfrastruttura supplies a layer, every listener returns
 * at once, so controls can change before a layer exists; fireEventi later pushes the whole current
 * state in one go. caricaDati and salvaDati move the same values, plus the layer's permitted
 * locality types and lines, to and from a shared key-value map, so the key strings and value types
 * in the two methods must stay in step. Label texts come from the localized bundle loaded in the
 * constructor.
 */
package com.cymelia.graforete2;

import com.cymelia.main.TrenoMain;

import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

public class PannelloControlloLayerInfrastrutturaSmall extends javax.swing.JPanel {
    /**
     * Localized texts for labels and check boxes; stays null when the bundle lookup throws, in
     * which case caricaTesti leaves every placeholder text in place.
     */
    private ResourceBundle testi;
    /**
     * Layer being controlled; null until setLayerInfrastruttura, and every listener checks for
     * null before touching it.
     */
    private LayerInfrastruttura infrastruttura=null;

    public PannelloControlloLayerInfrastrutturaSmall() {
        try {
            // Any exception here, including the one thrown when the bundle's VersioneProgramma
            // entry differs from the running version, is caught so construction still reaches
            // initComponents.
            testi = ResourceBundle.getBundle("com.cymelia.graforete2.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
                throw new Exception();
        } catch (Exception ex) {
        }
        // Components must exist before caricaTesti writes their texts, which is why these two
        // calls stay in this order.
        initComponents();
        caricaTesti();
    }
    
    public void setLayerInfrastruttura(LayerInfrastruttura infrastruttura) {
        this.infrastruttura = infrastruttura;
        // A newly attached layer receives every control's current value at once instead of waiting
        // for the user to touch each control.
        fireEventi();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        jLabelScalaFont = new javax.swing.JLabel();
        jSpinnerDistanzaArchiDoppi = new javax.swing.JSpinner();
        jLabelDistanzaArchiDoppi = new javax.swing.JLabel();
        jLabelDistanzaArchiSemplici = new javax.swing.JLabel();
        jSpinnerDistanzaArchiSemplici = new javax.swing.JSpinner();
        jSpinnerScalaFont = new javax.swing.JSpinner();
        jCheckBoxLockDimensioniEtichette = new javax.swing.JCheckBox();
        jCheckBoxLockDimensioniArchi = new javax.swing.JCheckBox();
        jCheckBoxArchiQualitaAlta = new javax.swing.JCheckBox();

        jLabelScalaFont.setText("jLabel5");

        // Float model: default 2.0, range 1 to 5000, step 1. The listener and caricaDati both cast
        // the value to Float, so the model's number type must stay Float.
        jSpinnerDistanzaArchiDoppi.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(2.0f), Float.valueOf(1.0f), Float.valueOf(5000.0f), Float.valueOf(1.0f)));
        jSpinnerDistanzaArchiDoppi.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerDistanzaArchiDoppiStateChanged(evt);
            }
        });

        jLabelDistanzaArchiDoppi.setText("jLabel2");

        jLabelDistanzaArchiSemplici.setText("jLabel3");

        // Same Float model as the double-arc spinner, but with a default of 1.0.
        jSpinnerDistanzaArchiSemplici.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(1.0f), Float.valueOf(1.0f), Float.valueOf(5000.0f), Float.valueOf(1.0f)));
        jSpinnerDistanzaArchiSemplici.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerDistanzaArchiSempliciStateChanged(evt);
            }
        });

        // Integer model holding a percentage: default 30, range 10 to 500. The listener divides by
        // 100, so 30 gives a font scale of 0.3 and 500 gives 5.0.
        jSpinnerScalaFont.setModel(new javax.swing.SpinnerNumberModel(30, 10, 500, 1));
        jSpinnerScalaFont.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerScalaFontStateChanged(evt);
            }
        });

        // All three boxes start selected, so a fresh layer receives true for both locks and for
        // high-quality arcs when fireEventi runs.
        jCheckBoxLockDimensioniEtichette.setSelected(true);
        jCheckBoxLockDimensioniEtichette.setText("jCheckBox1");
        jCheckBoxLockDimensioniEtichette.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckBoxLockDimensioniEtichetteItemStateChanged(evt);
            }
        });

        jCheckBoxLockDimensioniArchi.setSelected(true);
        jCheckBoxLockDimensioniArchi.setText("jCheckBox1");
        jCheckBoxLockDimensioniArchi.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckBoxLockDimensioniArchiItemStateChanged(evt);
            }
        });

        jCheckBoxArchiQualitaAlta.setSelected(true);
        jCheckBoxArchiQualitaAlta.setText("jCheckBox1");
        jCheckBoxArchiQualitaAlta.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckBoxArchiQualitaAltaItemStateChanged(evt);
            }
        });

        // Horizontally, the three check boxes stack at the left edge and each spinner has a
        // preferred width of 110 with its label to the right; the two distance spinners share one
        // column. Vertically, the order is double distance, single distance, font scale, then the
        // three boxes.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jCheckBoxArchiQualitaAlta)
                    .addComponent(jCheckBoxLockDimensioniArchi)
                    .addComponent(jCheckBoxLockDimensioniEtichette)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jSpinnerScalaFont, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabelScalaFont))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                            .addComponent(jSpinnerDistanzaArchiDoppi, javax.swing.GroupLayout.DEFAULT_SIZE, 110, Short.MAX_VALUE)
                            .addComponent(jSpinnerDistanzaArchiSemplici))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelDistanzaArchiDoppi)
                            .addComponent(jLabelDistanzaArchiSemplici))))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jSpinnerDistanzaArchiDoppi, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelDistanzaArchiDoppi))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jSpinnerDistanzaArchiSemplici, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelDistanzaArchiSemplici))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jSpinnerScalaFont, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelScalaFont))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxLockDimensioniEtichette)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxLockDimensioniArchi)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxArchiQualitaAlta)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    private void jSpinnerDistanzaArchiDoppiStateChanged(javax.swing.event.ChangeEvent evt) {
        // evt is never read, which lets fireEventi call this handler and the five others with
        // null. Each of them opens with this same guard against a missing layer.
        if (infrastruttura==null) return;
        infrastruttura.setInterdistanzaArchiDoppi((Float)jSpinnerDistanzaArchiDoppi.getValue());
        infrastruttura.pannelloGrafico.repaint();
        }

    private void jSpinnerDistanzaArchiSempliciStateChanged(javax.swing.event.ChangeEvent evt) {
        if (infrastruttura==null) return;
        infrastruttura.setInterdistanzaArchiSemplici((Float)jSpinnerDistanzaArchiSemplici.getValue());
        infrastruttura.pannelloGrafico.repaint();
        }

    private void jSpinnerScalaFontStateChanged(javax.swing.event.ChangeEvent evt) {
        if (infrastruttura==null) return;
        // Converts the percentage to a factor, for example 120 becomes 1.2.
        infrastruttura.setScalaFont(0.01*((Integer)jSpinnerScalaFont.getValue()));
        infrastruttura.pannelloGrafico.repaint();
        }

    private void jCheckBoxLockDimensioniEtichetteItemStateChanged(java.awt.event.ItemEvent evt) {
        if (infrastruttura==null) return;
        infrastruttura.setLockDimensioniEtichette(jCheckBoxLockDimensioniEtichette.isSelected());
        infrastruttura.pannelloGrafico.repaint();
        }

    private void jCheckBoxLockDimensioniArchiItemStateChanged(java.awt.event.ItemEvent evt) {
        if (infrastruttura==null) return;
        infrastruttura.setLockDimensioniArchi(jCheckBoxLockDimensioniArchi.isSelected());
        infrastruttura.pannelloGrafico.repaint();
        }

    private void jCheckBoxArchiQualitaAltaItemStateChanged(java.awt.event.ItemEvent evt) {
        if (infrastruttura==null) return;
        infrastruttura.setArchiAltaQualita(jCheckBoxArchiQualitaAlta.isSelected());
        infrastruttura.pannelloGrafico.repaint();
    }

    /**
     * Carica i dati salvati.
     */
    public void caricaDati(Map<String,Object> valoriSalvati) {
        // An exception at any step, such as a ClassCastException from a stored value of the wrong
        // type, is printed. It also skips the remaining assignments, leaving those controls at
        // their current values.
        try {
            if (infrastruttura!=null) {
                // Permitted locality types are first reset to every ordered type. The saved IDs go
                // to filtraIDTipiLocalitaPermessi only when the map holds them; without that entry
                // the full set stays. Likewise, without LineeSelezionate every key of mapLinee
                // becomes a permitted line.
                infrastruttura.setTipiLocalitaPermessi(new HashSet(infrastruttura.interfacciaOrario.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati()));
                Set<Integer> setTDLP = (Set<Integer>) valoriSalvati.get("TipiLocalitaSelezionati");
                if (setTDLP!=null)
                    infrastruttura.filtraIDTipiLocalitaPermessi(setTDLP);
                // definisco le linee inizialmente permesse
                infrastruttura.setLineePermesse((Set<Integer>) valoriSalvati.getOrDefault("LineeSelezionate",new HashSet<>(infrastruttura.mapLinee.keySet())));
            }
            // Each control falls back to its own current value when its key is absent, so a
            // partial map changes only the settings it contains.
            jSpinnerDistanzaArchiDoppi.setValue((Float) valoriSalvati.getOrDefault("DistanzaArchiDoppi", jSpinnerDistanzaArchiDoppi.getValue()));
            jSpinnerDistanzaArchiSemplici.setValue((Float) valoriSalvati.getOrDefault("DistanzaArchiSemplici", jSpinnerDistanzaArchiSemplici.getValue()));
            jSpinnerScalaFont.setValue((Integer) valoriSalvati.getOrDefault("ScalaFont", jSpinnerScalaFont.getValue()));
            // The two lock keys begin with a lowercase letter, unlike the others; salvaDati writes
            // them with the same spelling, and both must change together.
            jCheckBoxArchiQualitaAlta.setSelected((Boolean) valoriSalvati.getOrDefault("ArchiAltaQualita", jCheckBoxArchiQualitaAlta.isSelected()));
            jCheckBoxLockDimensioniArchi.setSelected((Boolean) valoriSalvati.getOrDefault("lockDimensioniArchi", jCheckBoxLockDimensioniArchi.isSelected()));
            jCheckBoxLockDimensioniEtichette.setSelected((Boolean) valoriSalvati.getOrDefault("lockDimensioniEtichette", jCheckBoxLockDimensioniEtichette.isSelected()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // setValue and setSelected notify listeners only on a real change, so values equal to the
        // current ones would never be re-applied to the layer. This call pushes every value
        // regardless, and it also runs after a caught exception.
        fireEventi();
    }

    /**
     * Calls the six handlers directly with a null event, applying the check boxes first and the
     * font scale last. With a layer attached, each handler requests its own repaint, so one call
     * asks for six.
     */
    private void fireEventi() {
        jCheckBoxArchiQualitaAltaItemStateChanged(null);
        jCheckBoxLockDimensioniArchiItemStateChanged(null);
        jCheckBoxLockDimensioniEtichetteItemStateChanged(null);
        jSpinnerDistanzaArchiDoppiStateChanged(null);
        jSpinnerDistanzaArchiSempliciStateChanged(null);
        jSpinnerScalaFontStateChanged(null);
    }

    /**
     * Salva i dati salvati.
     */
    public void salvaDati(Map<String,Object> valoriSalvati) {
        // Layer-specific selections are stored only when a layer is attached; otherwise the map
        // keeps whatever those two keys held before.
        if (infrastruttura!=null) {
            valoriSalvati.put("TipiLocalitaSelezionati",infrastruttura.getIDTipiLocalitaPermessi());
            valoriSalvati.put("LineeSelezionate",infrastruttura.getLineePermesse());
        }
        // Spinner values are stored as their boxed Float and Integer objects and check box states
        // as Booleans, matching the casts caricaDati applies when reading them back.
        valoriSalvati.put("DistanzaArchiDoppi", jSpinnerDistanzaArchiDoppi.getValue());
        valoriSalvati.put("DistanzaArchiSemplici", jSpinnerDistanzaArchiSemplici.getValue());
        valoriSalvati.put("ScalaFont", jSpinnerScalaFont.getValue());
        valoriSalvati.put("ArchiAltaQualita", jCheckBoxArchiQualitaAlta.isSelected());
        valoriSalvati.put("lockDimensioniArchi", jCheckBoxLockDimensioniArchi.isSelected());
        valoriSalvati.put("lockDimensioniEtichette", jCheckBoxLockDimensioniEtichette.isSelected());
    }
    
    /**
     * Replaces the placeholder texts set in initComponents. A missing key or a null bundle throws
     * at that point, so the controls after it keep their placeholders.
     */
    private void caricaTesti() {
        try {
            jLabelDistanzaArchiDoppi.setText(testi.getString("GrafoRete.distanzaTraArchiDoppi"));
            jLabelDistanzaArchiSemplici.setText(testi.getString("GrafoRete.distanzaTraArchiSemplici"));
            jLabelScalaFont.setText(testi.getString("GrafoRete.scalaFont"));
            jCheckBoxLockDimensioniArchi.setText(testi.getString("GrafoRete.lockDimensioniArchi"));
            jCheckBoxLockDimensioniEtichette.setText(testi.getString("GrafoRete.lockDimensioniEtichette"));
            jCheckBoxArchiQualitaAlta.setText(testi.getString("GrafoRete.archiAltaQualita"));
        } catch (Exception ex) {
        }
    }
    
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JCheckBox jCheckBoxArchiQualitaAlta;
    private javax.swing.JCheckBox jCheckBoxLockDimensioniArchi;
    private javax.swing.JCheckBox jCheckBoxLockDimensioniEtichette;
    private javax.swing.JLabel jLabelDistanzaArchiDoppi;
    private javax.swing.JLabel jLabelDistanzaArchiSemplici;
    private javax.swing.JLabel jLabelScalaFont;
    private javax.swing.JSpinner jSpinnerDistanzaArchiDoppi;
    private javax.swing.JSpinner jSpinnerDistanzaArchiSemplici;
    private javax.swing.JSpinner jSpinnerScalaFont;
}
