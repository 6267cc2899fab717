/*
 * Shows the line-circulation data of a graphic timetable, built on OrarioGraficoBase. Only the
 * two-argument constructor calls inizializzaLayers, which installs a LayerCircolatoLinea and its
 * content layer. The setters below reach that content through layerOrarioGrafico.layerContenuto,
 * so the layers must be built before they are used. The display toggles change a flag on the
 * content layer and then repaint. A separately set InterfacciaFile records whether the data came
 * from a file.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCircolatoLinea;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CircolatoLinea extends OrarioGraficoBase {

    private InterfacciaFile interfacciaFile;

    private IDTreno idTreno = null;

    public CircolatoLinea() {
        super();
    }

    public CircolatoLinea(final TrenoBase tb, final InterfacciaOrario interfacciaOrario) {
        // The third argument passed to the base constructor is false. The layers are built only
        // after the base part exists, because LayerCircolatoLinea receives this view.
        super(tb, interfacciaOrario, false);
        inizializzaLayers();
    }

    @Override
    void inizializzaLayers() {
        // The content layer is registered together with its parent, with arguments 2 and 1
        // respectively.
        layerOrarioGrafico = new LayerCircolatoLinea(this);
        aggiungiLayer(layerOrarioGrafico, 1);
        aggiungiLayer(layerOrarioGrafico.layerContenuto, 2);
    }

    public void setCircolatoLinea(final Map<IDTreno, Set<DatiCircolatoLinea>> circolatoLinea) {
        // Only stores the map in the content layer. Unlike the toggles below, it does not call
        // repaint.
        final LayerContenutoCircolatoLinea lcst = ((LayerContenutoCircolatoLinea)layerOrarioGrafico.layerContenuto);
        lcst.setCircolatoLinea(circolatoLinea);
    }

    void setDisegnaCircolatoLinea(final boolean selected) {
        final LayerContenutoCircolatoLinea lcst = ((LayerContenutoCircolatoLinea)layerOrarioGrafico.layerContenuto);
        lcst.setDisegnaCircolatoLinea(selected);
        // Repaints so that the changed flag takes effect on screen at once.
        repaint();
    }

    void setDisegnaPianificato(final boolean selected) {
        final LayerContenutoCircolatoLinea lcst = ((LayerContenutoCircolatoLinea)layerOrarioGrafico.layerContenuto);
        lcst.setDisegnaPianificato(selected);
        repaint();
    }

    void setInterfacciaFile(final InterfacciaFile interfacciaFile) {
        this.interfacciaFile = interfacciaFile;
    }

    /**
     * True once a non-null interface has been set. Setting null makes it false again.
     */
    boolean isCaricatoDaFile() {
        return interfacciaFile != null;
    }

    public InterfacciaFile getInterfacciaFile() {
        return interfacciaFile;
    }

    void aggiornaMappaNumeriTreno(final List<ElementoPercorsoArcoAssoluto> pianificato) {
        final LayerContenutoStoricoTracce lcst = ((LayerContenutoStoricoTracce)layerOrarioGrafico.layerContenuto);
        lcst.aggiornaMappaNumeriTreno(pianificato);
    }
}
