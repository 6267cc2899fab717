/*
 * Swing table model that lists UIC405 layers and lets the user switch each one on or off on the
 * network graph. The rows come from layerUIC405List in insertion order. A layer counts as active
 * when it is in activeLayersSet, and that membership is what the checkbox column shows. Edits to
 * the checkbox, select/deselect-all and removals also register or unregister the layer on the
 * GrafoRete and repaint it. The column count switches between a 2-column simplified view and a
 * 9-column detailed view. getTestoDescrittore builds a one-line summary of the active layers'
 * parameters.
 */
package com.cymelia.graforete2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * Modello di tabella per i layer UIC405
 */
public class UIC405LayerTableModel extends AbstractTableModel {
    /**
     * Row order of the table: row i is layerUIC405List.get(i), and every row lookup indexes into
     * this list.
     */
    private List<LayerUIC405> layerUIC405List;
    private Set<LayerUIC405> activeLayersSet; // elementi CONTENUTI in layerUIC405List !
    private ResourceBundle testi;
    /**
     * Graph that draws the layers; every method that changes which layers are active, or how they
     * are coloured, repaints it.
     */
    private GrafoRete grafoRete;
    private boolean detailedView = false; // di default, usiamo la vista semplificata

    public UIC405LayerTableModel(ResourceBundle testi, GrafoRete grafoRete) {
        this.testi = testi;
        this.grafoRete = grafoRete;
        layerUIC405List = new ArrayList<LayerUIC405>();
        activeLayersSet = new HashSet<LayerUIC405>();
    }

    /**
     * usato per copiare i dati fra due tabelle dello stesso tipo
     */
    void updateData(UIC405LayerTableModel otherTM) {
        // The two models end up sharing the same list and set objects, so a later change made
        // through either model is seen by both.
        this.layerUIC405List = otherTM.getLayerUIC405List();
        this.activeLayersSet = otherTM.getActiveLayersSet();
        this.detailedView = !otherTM.isSimplifiedView(); // sono invertite!
        // The structure event lets JTable rebuild its columns, since the other model's view mode
        // may change the column count; the data event refreshes the rows.
        fireTableStructureChanged();
        fireTableDataChanged();
    }

    protected List<LayerUIC405> getLayerUIC405List() {
        return layerUIC405List;
    }

    protected Set<LayerUIC405> getActiveLayersSet() {
        return activeLayersSet;
    }

    void addLayer(LayerUIC405 layer) {
        // A newly added layer is active at once, so its checkbox starts ticked.
        layerUIC405List.add(layer);
        activeLayersSet.add(layer);
        grafoRete.repaint();
        fireTableDataChanged();
    }

    void deactivateLayerAtRow(int index) {
        // NON usare fireTableDataChanged!
        if (index < 0 || index >= layerUIC405List.size())
            return;

        LayerUIC405 layer = layerUIC405List.get(index);
        // Unlike setValueAt, this only changes the set and repaints; grafoRete.removeLayerUIC is
        // not called here.
        activeLayersSet.remove(layer); // valore "vero" della checkbox
        grafoRete.repaint();
    }

    void activateLayerAtRow(int index) {
        // NON usare fireTableDataChanged!
        if (index < 0 || index >= layerUIC405List.size())
            return;

        LayerUIC405 layer = layerUIC405List.get(index);
        // Only the set changes; grafoRete.addLayerUIC is not called, unlike setValueAt and
        // selectAll.
        activeLayersSet.add(layer); // valore "vero" della checkbox
        grafoRete.repaint();
    }

    @Override
    public int getRowCount() {
        return layerUIC405List.size();
    }

    @Override
    public int getColumnCount() {
        // Detailed view exposes columns 0 to 8; simplified view keeps only the checkbox (0) and
        // the name (1).
        return detailedView ? 9 : 2; // vista semplificata
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Only the checkbox column is editable, which matches setValueAt ignoring every other
        // column.
        if (columnIndex == 0)
            return true;
        else
            return false;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
        case 0:
            // Declaring Boolean makes JTable render and edit this column as a checkbox.
            return Boolean.class;
        case 1:
            return String.class;
        case 2:
        case 3:
            return Integer.class;
        case 4:
            // The peak/daily column holds localized text from the bundle, not a flag, so it is
            // declared as String.
            return String.class;
        case 5:
        case 6:
        case 7:
            return Double.class;
        case 8:
            return String.class;
        default:
            return String.class;
        }
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
        case 0:
            return testi.getString("UIC405LayerTableModel.Selected");
        case 1:
            return testi.getString("UIC405LayerTableModel.Name");
        case 2:
            return testi.getString("UIC405LayerTableModel.StartHour");
        case 3:
            return testi.getString("UIC405LayerTableModel.Duration");
        case 4:
            return testi.getString("UIC405LayerTableModel.PeakDaily");
        case 5:
            return testi.getString("UIC405LayerTableModel.SingleTrackBuffer");
        case 6:
            return testi.getString("UIC405LayerTableModel.DoubleTrackBuffer");
        case 7:
            return testi.getString("UIC405LayerTableModel.SectionMargin");
        case 8:
            return testi.getString("UIC405LayerTableModel.SchematicNetworkFileName");
        default:
            return "";
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        LayerUIC405 selLayer;
        // Returns null for an out-of-range row or a null list entry, so the renderer shows an
        // empty cell instead of throwing.
        if (rowIndex < 0 || rowIndex >= layerUIC405List.size())
            return null;

        selLayer = layerUIC405List.get(rowIndex);
        if (selLayer == null) {
            return null;
        }

        switch (columnIndex) {
        case 0:
            // The checkbox value is computed from set membership on every call; no per-row flag is
            // stored.
            return activeLayersSet.contains(selLayer);
        case 1:
            return selLayer.getLayerInfo().getName();
        case 2:
            return selLayer.getLayerInfo().getStartHour();
        case 3:
            return selLayer.getLayerInfo().getDuration();
        case 4:
            return selLayer.getLayerInfo().isPeak() ? testi.getString("UIC405LayerTableModel.Peak") : testi
                    .getString("UIC405LayerTableModel.Daily");
        case 5:
            return selLayer.getLayerInfo().getSingleTrackBuffer();
        case 6:
            return selLayer.getLayerInfo().getDoubleTrackBuffer();
        case 7:
            return selLayer.getLayerInfo().getSectionMargin();
        case 8:
            return selLayer.getLayerInfo().getSchematicNetworkFileName();
        default:
            return null;
        }
    }

    LayerUIC405 getLayerAtRow(int row) {
        if (row < 0 || row >= layerUIC405List.size())
            return null;

        return layerUIC405List.get(row);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        LayerUIC405 layer;

        // accetta modifiche solo alla checkbox "visibilita'"
        if (columnIndex != 0) {
            return;
        }
        // rowIndex is not range-checked here, unlike getValueAt, so it must be a valid row or
        // List.get throws.
        layer = layerUIC405List.get(rowIndex);

        // attiva / disattiva il layer
        /*
         * possiamo controllare il contenuto di aValue per sapere se e' stato selezionato o deselezionato, ma non serve:
         * e' proprio la stessa informazione appena modificata!
         */
        if (!activeLayersSet.contains(layer)) {
            // il layer viene solo attivato ma non viene aggiunto alla lista e alla tabella!
            activeLayersSet.add(layer);
            grafoRete.addLayerUIC(layer);
        } else {
            activeLayersSet.remove(layer);
            grafoRete.removeLayerUIC(layer);
        }
        // The legend is refreshed before the repaint so that it matches the new set of active
        // layers.
        grafoRete.aggiornaLegenda();
        grafoRete.repaint();

        fireTableDataChanged();
    }

    boolean isSimplifiedView() {
        return !detailedView;
    }

    void setChangeView() {
        // cambia la variabile di stato "vista semplificata"
        detailedView = !detailedView;
        // The column count changes between 2 and 9, so a structure event is needed for JTable to
        // rebuild its columns; a data event alone would not.
        fireTableStructureChanged();
    }

    void removeLayers(Set<LayerUIC405> layersToRemove) {
        for (LayerUIC405 layer : layersToRemove) {
            activeLayersSet.remove(layer);
            // List.remove(Object) removes only the first matching element, and the layer is also
            // unregistered from the graph whether or not it was active.
            layerUIC405List.remove(layer);
            grafoRete.removeLayerUIC(layer);
        }

        fireTableDataChanged();
    }

    void setUsaGradazioneColori() {
        // Applies to every listed layer, active or not, so layers activated later already use the
        // new colouring.
        for (LayerUIC405 layer : layerUIC405List) {
            layer.setUsaGradazioneColori();
        }
        grafoRete.repaint();
    }

    void setUsaSoglieColori(int minColorThresholds, int maxColorThresholds) {
        for (LayerUIC405 layer : layerUIC405List) {
            layer.setUsaSoglieColori(minColorThresholds, maxColorThresholds);
        }
        grafoRete.repaint();
    }

    void selectAll() {
        for (LayerUIC405 uic : layerUIC405List) {
            // Only layers that are not yet active are passed to addLayerUIC, so a layer that is
            // already active is not added to the graph a second time.
            if (!activeLayersSet.contains(uic)) {
                activeLayersSet.add(uic);
                grafoRete.addLayerUIC(uic);
            }
        }
        fireTableDataChanged();
    }

    void deselectAll() {
        for (LayerUIC405 uic : activeLayersSet) {
            grafoRete.removeLayerUIC(uic);
        }
        // The set is cleared only after the loop, so it is never modified while it is being
        // iterated.
        activeLayersSet.clear();
        fireTableDataChanged();
    }

    String getTestoDescrittore() {
        // Returns null when no layer is active.
        if (activeLayersSet.isEmpty()) {
            return null;
        }

        String layerStr = null;
        String durationStr = null;
        String stBufferStr = null;
        String dtBufferStr = null;
        String sectionMarginStr = null;

        if (activeLayersSet.size() == 1) {
            // un solo layer
            LayerUIC405 l = activeLayersSet.iterator().next();
            layerStr = l.getLayerInfo().getName();
            durationStr = "" + l.getLayerInfo().getDuration();
            stBufferStr = "" + l.getLayerInfo().getSingleTrackBuffer();
            dtBufferStr = "" + l.getLayerInfo().getDoubleTrackBuffer();
            sectionMarginStr = "" + l.getLayerInfo().getSectionMargin();
        } else {
            // piu' layers
            layerStr = activeLayersSet.size() + " layers";
            Integer duration = null;
            Double stBuffer = null;
            Double dtBuffer = null;
            Double sectionMargin = null;
            // Walks the list rather than the set, so "first" means the first active layer in row
            // order.
            for (LayerUIC405 l : layerUIC405List) {
                if (activeLayersSet.contains(l)) {
                    // The first active layer fixes the reference value; each later one is compared
                    // to it with !=.
                    if (duration == null) {
                        duration = l.getLayerInfo().getDuration();
                    }
                    if (l.getLayerInfo().getDuration() != duration) {
                        durationStr = "multiple";
                    }
                    if (stBuffer == null) {
                        stBuffer = l.getLayerInfo().getSingleTrackBuffer();
                    }
                    if (l.getLayerInfo().getSingleTrackBuffer() != stBuffer) {
                        stBufferStr = "multiple";
                    }
                    if (dtBuffer == null) {
                        dtBuffer = l.getLayerInfo().getDoubleTrackBuffer();
                    }
                    if (l.getLayerInfo().getDoubleTrackBuffer() != dtBuffer) {
                        dtBufferStr = "multiple";
                    }
                    if (sectionMargin == null) {
                        sectionMargin = l.getLayerInfo().getSectionMargin();
                    }
                    if (l.getLayerInfo().getSectionMargin() != sectionMargin) {
                        sectionMarginStr = "multiple";
                    }
                }
            }
            // valori uguali per tutti i layer attivi: mostra il valore comune
            if (durationStr == null && duration != null) {
                durationStr = "" + duration;
            }
            if (stBufferStr == null && stBuffer != null) {
                stBufferStr = "" + stBuffer;
            }
            if (dtBufferStr == null && dtBuffer != null) {
                dtBufferStr = "" + dtBuffer;
            }
            if (sectionMarginStr == null && sectionMargin != null) {
                sectionMarginStr = "" + sectionMargin;
            }
        }

        // Example result: "2 layers, duration=multiple, buffers: single=30.0 / double=multiple,
        // section margin=5.0".
        return layerStr + ", duration=" + durationStr + ", buffers: single=" + stBufferStr + " / double="
                + dtBufferStr + ", section margin=" + sectionMarginStr;
    }
}
