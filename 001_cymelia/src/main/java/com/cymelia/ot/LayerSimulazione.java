/*
 * Draws and edits simulation polygons (files, drawn as zones, and areas) over a geographic map
 * layer. Each vertex is stored in East/Northing map coordinates and converted to panel pixels on
 * every paint, so the shapes follow the geographic layer's view. setMostraFile, setMostraAreaEFile
 * and setNonMostrareNiente choose what is shown and drop every cached polygon; disegna then
 * rebuilds polygons lazily from each object's lat/lon polyline and caches them by id. Only the
 * polygon whose id is in idSelezionato is editable: hover, rectangle selection, shift-click and
 * delete act on its vertices and edges. Adding, moving or deleting a vertex writes the polyline
 * and the contained localities back into the object and notifies AreeSimulazione.
 */
package com.cymelia.ot;

import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.fondamentali.grafica.Utils;
import com.cymelia.fondamentali.grafica.layers.LayerGeografico;
import com.cymelia.fondamentali.grafica.layers.geo.EastNorthing;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiLocalita;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Does not hold shapes of its own; the inner Poligono and VerticePoligono objects read this
 * layer's colors, thresholds and geographic conversions directly.
 */
public class LayerSimulazione extends LayerGrafico {
    /**
     * Supplies every conversion between panel pixels, East/Northing and latitude/longitude used
     * below.
     */
    private final LayerGeografico layerGeografico; // il layer geografico associato
    private final InterfacciaOrario interfacciaOrario;
    /**
     * Lazy cache of editable polygons keyed by file or area id. Through the three
     * setMostra/setNonMostrare methods only one of mapFile and mapAree is non-empty, so the keys
     * here come from one kind of object at a time.
     */
    private Map<Integer, Poligono> mapPoligoni = new HashMap<>(); // id, poligono
    /**
     * Separate cache for the files drawn behind areas, so their ids cannot clash with area ids in
     * mapPoligoni.
     */
    private Map<Integer, Poligono> mapPoligoniZoneDietroSet = new HashMap<>(); // id file, poligono
    private Map<Integer, FileSimulazione> mapFile = new HashMap<>();
    private Map<Integer, FileSimulazione> mapFileDietroAree = new HashMap<>();
    private Map<Integer, AreaSimulazione> mapAree = new HashMap<>();
    /**
     * Vertex circle radius in panel pixels, which gives a 14 by 14 pixel marker.
     */
    private static double RAGGIO_VERTICI = 7d;
    private Color coloreVerticePremuto = new Color(180, 124, 241);
    private Color coloreVerticeSelezionato = new Color(170, 114, 235);
    private Color coloreVerticeHover = new Color(141, 71, 235);
    /**
     * Each polygon kind has an outline color and a fill color with the same RGB; fills start at
     * alpha 128, and only the fill alpha is changed by setTrasparenzaFiles and setTrasparenzaAree.
     */
    private Color colorePoligonoZonaSelezionato = new Color(193, 43, 47);
    private Color coloreAreaPoligonoZonaSelezionato = new Color(193, 43, 47, 128);
    private Color colorePoligonoZonaNonSelezionato = new Color(52, 184, 181);
    private Color coloreAreaPoligonoZonaNonSelezionato = new Color(52, 184, 181, 128);
    private Color colorePoligonoSetSelezionato = new Color(193, 43, 47);
    private Color coloreAreaPoligonoSetSelezionato = new Color(193, 43, 47, 128);
    private Color colorePoligonoSetNonSelezionato = new Color(146, 251, 96);
    private Color coloreAreaPoligonoSetNonSelezionato = new Color(146, 251, 96, 128);
    private Color coloreOmbra = new Color(20,20,20,160);
    /**
     * Null means nothing is editable; it may hold a file id or an area id, whichever kind is
     * currently shown.
     */
    private Integer idSelezionato = null; // l'id del poligono selezionato
    /**
     * Threshold for treating the cursor as on an edge, used both for hover and for inserting a
     * vertex by dragging an edge.
     */
    private double DISTANZA_MINIMA_CLICK_DA_POLIGONO = 5; // in pixel
    /**
     * Shadow displacement in pixels: one pixel left and two down, used for both vertex and outline
     * shadows.
     */
    private Point2D.Double offsetOmbra = new Point2D.Double(-1, 2);
    private AreeSimulazione areaSimulazione;
    /**
     * When false, a plain left click no longer changes the selection; shift-click editing still
     * works.
     */
    private boolean clickSelectionEnabled = true;

    /**
     * Shares the geographic layer's panel so both layers paint into the same component.
     */
    public LayerSimulazione(InterfacciaOrario interfacciaOrario, LayerGeografico layerGeografico, AreeSimulazione areaSimulazione) {
        super(layerGeografico.pannelloGrafico);
        this.interfacciaOrario = interfacciaOrario;
        this.layerGeografico = layerGeografico;
        this.areaSimulazione = areaSimulazione;
        // The layer itself is not rotated, zoomed or translated by the panel; positions come from
        // layerGeografico.getPointOnPanel on each paint, which already applies the map view.
        setUsaBackBuffer(false);
        setRotabile(false);
        setZoomabile(false);
        setTraslabile(false);
    }

    public void setClickSelectionEnabled(boolean clickSelectionEnabled) {
        this.clickSelectionEnabled = clickSelectionEnabled;
    }

    /**
     * Sets the fill alpha of zone (file) polygons from a transparency percentage clamped to
     * 0..100; outline colors are left as they are.
     */
    public void setTrasparenzaFiles(int pct) {
        if (pct<0) pct=0;
        else if (pct>100) pct=100;
        // Inverse mapping: 0% gives alpha 255 (opaque), 100% gives 0, and 50% gives 255 - 127.5 =
        // 127.5, which rounds to 128.
        int val = (int) Math.round(255d - ((255d * pct) / 100d));
        coloreAreaPoligonoZonaSelezionato = new Color(coloreAreaPoligonoZonaSelezionato.getRed(), coloreAreaPoligonoZonaSelezionato.getGreen(), coloreAreaPoligonoZonaSelezionato.getBlue(), val);
        coloreAreaPoligonoZonaNonSelezionato = new Color(coloreAreaPoligonoZonaNonSelezionato.getRed(), coloreAreaPoligonoZonaNonSelezionato.getGreen(), coloreAreaPoligonoZonaNonSelezionato.getBlue(), val);
        updateOggettiHover();
    }

    /**
     * Same clamping and alpha mapping as setTrasparenzaFiles, applied to the area polygon fills.
     */
    public void setTrasparenzaAree(int pct) {
        if (pct<0) pct=0;
        else if (pct>100) pct=100;
        int val = (int) Math.round(255d - ((255d * pct) / 100d));
        coloreAreaPoligonoSetSelezionato = new Color(coloreAreaPoligonoSetSelezionato.getRed(), coloreAreaPoligonoSetSelezionato.getGreen(), coloreAreaPoligonoSetSelezionato.getBlue(), val);
        coloreAreaPoligonoSetNonSelezionato = new Color(coloreAreaPoligonoSetNonSelezionato.getRed(), coloreAreaPoligonoSetNonSelezionato.getGreen(), coloreAreaPoligonoSetNonSelezionato.getBlue(), val);
        updateOggettiHover();
    }

    @Override
    public boolean isPrintable() {
        return true;
    }

    @Override
    public boolean isOggettiGraficiModificati() {
        // Always false, so the panel never treats this layer's objects as changed through this
        // flag.
        return false;
    }

    /**
     * Paints in layers so the selected polygon ends on top: files behind areas first, then
     * unselected files and areas, then the selected file and finally the selected area. Missing
     * polygons are created and cached here on first paint.
     */
    @Override
    public void disegna(Graphics2D g2d) {
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Background files are only drawn, never highlighted, so they always use the standard zone
        // colors.
        for (FileSimulazione zs : mapFileDietroAree.values()) {
            if (!mapPoligoniZoneDietroSet.containsKey(zs.idFile)) mapPoligoniZoneDietroSet.put(zs.idFile, creaPoligonoZonaDietroSet(zs));
            disegnaPoligono(g2d, mapPoligoniZoneDietroSet.get(zs.idFile), false);
        }
        for (FileSimulazione zs : mapFile.values()) {
            // The selected polygon is skipped here and drawn in the last two loops so nothing
            // overlaps it.
            if (idSelezionato != null && zs.idFile == idSelezionato) continue;
            if (!mapPoligoni.containsKey(zs.idFile)) mapPoligoni.put(zs.idFile, creaPoligono(zs));
            disegnaPoligono(g2d, mapPoligoni.get(zs.idFile), false);
        }
        for (AreaSimulazione ss : mapAree.values()) {
            if (idSelezionato != null && ss.idArea == idSelezionato) continue;
            if (!mapPoligoni.containsKey(ss.idArea)) mapPoligoni.put(ss.idArea, creaPoligono(ss));
            disegnaPoligono(g2d, mapPoligoni.get(ss.idArea), false);
        }
        for (FileSimulazione zs : mapFile.values()) {
            if (idSelezionato != null && zs.idFile == idSelezionato) {
                if (!mapPoligoni.containsKey(zs.idFile)) mapPoligoni.put(zs.idFile, creaPoligono(zs));
                disegnaPoligono(g2d, mapPoligoni.get(zs.idFile), true);
            }
        }
        for (AreaSimulazione ss : mapAree.values()) {
            if (idSelezionato != null && ss.idArea == idSelezionato) {
                if (!mapPoligoni.containsKey(ss.idArea)) mapPoligoni.put(ss.idArea, creaPoligono(ss));
                disegnaPoligono(g2d, mapPoligoni.get(ss.idArea), true);
            }
        }
    }

    /**
     * Only in editable mode, and only vertices: a Poligono in the hover set is left out because
     * disegna already draws the selected polygon. A hovered vertex is drawn as pressed while the
     * mouse button is down and as highlighted otherwise.
     */
    @Override
    public void disegnaOggettiHoverOSelezionati(Graphics2D g2d) {
        if (isEditabile()) {
            boolean mousePressed = pannelloGrafico.isMousePressed();
            for (OggettoGrafico og : this.getOggettiHover()) {                              // Ottiene ogni oggetto sotto il mouse
                if (!(og instanceof Poligono)) {                                            // Se non sta a tutto il poligono, disegna l'oggetto
                    og.disegna(g2d, mousePressed ? Defaults.TipoRappresentazione.PREMUTO : Defaults.TipoRappresentazione.EVIDENZIATO);
                }
            }
        }
    }

    @Override
    public void close() {

    }

    /**
     * Computes the hover set for the selected polygon only, holding at most one object: a vertex
     * under the cursor wins over an edge, and an edge within DISTANZA_MINIMA_CLICK_DA_POLIGONO
     * pixels yields the polygon itself.
     */
    @Override
    public Collection<OggettoGrafico> updateOggettiHover() {
        Collection<OggettoGrafico> res = new HashSet<>();
        if (idSelezionato == null) {
            setOggettiHover(res);
            return res;
        }
        // The id can be selected before disegna has cached its polygon; in that case nothing is
        // hovered and the stored hover set is left as it was.
        Poligono poligono = mapPoligoni.getOrDefault(idSelezionato, null);
        if (poligono == null) {
            return res;
        }
        // Vertices are scanned from last to first because disegna paints them in list order, so
        // where markers overlap the topmost one is picked.
        Iterator<VerticePoligono> it = poligono.listaVertici.descendingIterator();
        while (it.hasNext()) { // verifica se si sta mouseovando su un punto
            VerticePoligono vp = it.next();
            if (getPosizioneHoverCursore() != null && vp.contienePunto(getPosizioneHoverCursore())) {
                res.add(vp);
                setOggettiHover(res);
                return res;
            }
        }
        // Edges are checked as consecutive pairs, then the closing edge from the last vertex back
        // to the first.
        if (!poligono.listaVertici.isEmpty()) {
            it = poligono.listaVertici.iterator();
            VerticePoligono v1 = it.next();
            while (it.hasNext()) {
                VerticePoligono v2 = it.next();
                if (getPosizioneHoverCursore()!=null && Utils.getDistanzaPuntoDaLinea(v1.getPunto(), v2.getPunto(), getPosizioneHoverCursore(), true) < DISTANZA_MINIMA_CLICK_DA_POLIGONO) {
                    res.add(poligono);
                    setOggettiHover(res);
                    return res;
                }
                v1 = v2;
            }
            VerticePoligono v2 = poligono.listaVertici.getFirst();
            if (getPosizioneHoverCursore()!=null && Utils.getDistanzaPuntoDaLinea(v1.getPunto(), v2.getPunto(), getPosizioneHoverCursore(), true) < DISTANZA_MINIMA_CLICK_DA_POLIGONO) {
                res.add(poligono);
                setOggettiHover(res);
                return res;
            }
        }
        setOggettiHover(res);
        return res;
    }

    /**
     * With shift held, the click appends a vertex to the selected polygon; without shift, it
     * selects the polygon under the cursor. Both branches report the click as handled.
     */
    @Override
    public boolean clickSinistro(MouseEvent evt) {
        if (pannelloGrafico.isShiftDown()) { // se si è in modalità di modifica tramite shift
            // Shift-click builds only the first three vertices; later vertices are added by
            // dragging an edge (Poligono.drag).
            if (idSelezionato == null || mapPoligoni.get(idSelezionato).listaVertici.size() > 2) { // esce se non c'è un poligono selezionato o se ha già almeno tre vertici
                return true;
            }
            Poligono poligono = mapPoligoni.get(idSelezionato);
            Point point = evt.getPoint();
            // The click's pixel position is stored in map units so the vertex stays on the same
            // map spot after pan or zoom.
            EastNorthing en = layerGeografico.getEastNorthingFromPointOnPanel(new Point2D.Double(point.x, point.y));
            poligono.listaVertici.addLast(new VerticePoligono(poligono, en));
            evt.consume();
            // Writes the new outline back to the file or area and tells AreeSimulazione about the
            // change.
            aggiornaListaPosizioniELocalitaContenute(poligono.id);
        } else { // se non ci si trova in modalità di modifica
            if (clickSelectionEnabled) {
                // Every polygon containing the cursor is visited, so with overlapping shapes the
                // last one in HashMap iteration order becomes selected. AreeSimulazione is told
                // which id was chosen.
                for (Poligono value : mapPoligoni.values()) {
                    if (value.contienePunto(getPosizioneHoverCursore(), false)) {
                        idSelezionato = value.id;
                        areaSimulazione.selectAreaSimulazione(value.id);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Rectangle selection only picks vertices of the selected polygon; it returns an empty set
     * when nothing is selected or its polygon is not cached yet.
     */
    @Override
    public Collection<OggettoGrafico> selezionaArea(Rectangle2D.Double rettangoloSelezione, boolean contenutoCompletamente) {
        if (idSelezionato == null) {
            return new HashSet<>();
        }
        Poligono p = mapPoligoni.getOrDefault(idSelezionato, null);
        if (p == null) {
            return new HashSet<>();
        }
        return p.getVerticiSelezionati(rettangoloSelezione, contenutoCompletamente);
    }

    /**
     * The map is kept by reference, so vertex edits later write into the caller's FileSimulazione
     * objects. Dropping the caches makes disegna rebuild every polygon from the new polylines.
     */
    protected void setMostraFile(Map<Integer, FileSimulazione> mapFile) { // Aggiunge una collezione di oggetti file alla lista, mostrando solo i file
        idSelezionato = null;
        this.mapFile = mapFile;
        mapAree = new HashMap<>();
        mapPoligoni = new HashMap<>();
        mapPoligoniZoneDietroSet = new HashMap<>();
        mapFileDietroAree = new HashMap<>();
        pannelloGrafico.repaint();
    }

    /**
     * Unlike the other two modes, this also clears the panel selection, so no vertex stays
     * selected.
     */
    protected void setNonMostrareNiente() { // Svuota il layer, non mostrando né file né aree
        idSelezionato = null;
        mapFile = new HashMap<>();
        mapAree = new HashMap<>();
        mapPoligoni = new HashMap<>();
        mapPoligoniZoneDietroSet = new HashMap<>();
        mapFileDietroAree = new HashMap<>();
        idSelezionato = null;
        // Drops any vertex still in the base class's selection set, so none is left selected once
        // all polygons are gone.
        clearOggettiSelezionati();
        pannelloGrafico.repaint();
    }

    /**
     * Areas become the editable polygons, while the files go only to mapFileDietroAree. They are
     * drawn behind the areas but never enter mapPoligoni, so they cannot be clicked or edited.
     */
    protected void setMostraAreaEFile(Map<Integer, AreaSimulazione> mapArea, Map<Integer, FileSimulazione> mapFile) { // Aggiunge una collezione di oggetti file alla lista, mostrando le aree e il file su cui è basato
        idSelezionato = null;
        this.mapFile = new HashMap<>();
        mapAree = mapArea;
        mapPoligoni = new HashMap<>();
        mapPoligoniZoneDietroSet = new HashMap<>();
        mapFileDietroAree = mapFile;
        pannelloGrafico.repaint();
    }

    /**
     * The id is not checked against the shown maps; an id with no polygon simply draws nothing as
     * selected and gets no hover.
     */
    protected void setPoligonoSelezionato(int idPoligono) {
        idSelezionato = idPoligono;
        pannelloGrafico.repaint();
    }

    private void disegnaPoligono(Graphics2D g2d, Poligono poligono, boolean isSelezionato) {
        poligono.disegna(g2d, isSelezionato ? Defaults.TipoRappresentazione.SELEZIONATO : Defaults.TipoRappresentazione.STANDARD);
    }

    /**
     * File polygons are built with isZona true, which selects the zone palette; areas use false.
     */
    private Poligono creaPoligono(FileSimulazione zs) {
        Poligono poligono = new Poligono(this, zs.idFile, true);
        for (Posizione p : zs.polilinea) {
            poligono.listaVertici.addLast(new VerticePoligono(poligono, p));
        }
        return poligono;
    }

    /**
     * Builds the same zone polygon as creaPoligono(FileSimulazione); disegna caches the result in
     * mapPoligoniZoneDietroSet, apart from the editable ones.
     */
    private Poligono creaPoligonoZonaDietroSet(FileSimulazione zs) {
        Poligono poligono = new Poligono(this, zs.idFile,true);
        for (Posizione p : zs.polilinea) {
            poligono.listaVertici.addLast(new VerticePoligono(poligono, p));
        }
        return poligono;
    }

    private Poligono creaPoligono(AreaSimulazione ss) {
        Poligono poligono = new Poligono(this, ss.idArea, false);
        for (Posizione p : ss.polilinea) {
            poligono.listaVertici.addLast(new VerticePoligono(poligono, p));
        }
        return poligono;
    }

    private LinkedList<Posizione> getListaPosizioniDaPoligono(Poligono poligono) {
        return poligono.convertiInListaPosizioni();
    }

    /**
     * Works on a copy of the selection because elimina and the removals below change the live
     * selection set while it is being walked. Objects whose elimina returns false stay selected.
     */
    @Override
    public Collection<OggettoGrafico> deleteKeyPress() {
        Set<OggettoGrafico> oggettiRimossi = new HashSet<>();
        Set<OggettoGrafico> s = new HashSet<>(this.getOggettiSelezionati());
        for (OggettoGrafico og: s) {
            if (og.elimina()) {
                oggettiRimossi.add(og);
                this.getOggettiSelezionati().remove(og);
                this.getOggettiHover().remove(og);
            }
        }
        // The back buffer is invalidated only when something was actually removed.
        if (!oggettiRimossi.isEmpty()) {
            invalidaBackBuffer(false);
        }
        return oggettiRimossi;
    }

    /**
     * Builds a throwaway polygon from the file's stored polyline, without using or filling the
     * cache, and returns the ids of the localities inside it.
     */
    public Set<Integer> getLocalitaInFileSimulazione(FileSimulazione zs) {
        return creaPoligono(zs).getLocalitaContenute();
    }

    public Set<Integer> getLocalitaInAreaSimulazione(AreaSimulazione ss) {
        return creaPoligono(ss).getLocalitaContenute();
    }

    // Aggiorna la polilinea e le località comprese dell'area o del file con l'id dato
    private void aggiornaListaPosizioniELocalitaContenute(Integer id) {
        // Assumes mapPoligoni holds the id whenever the file or area map does, which is true for
        // the edit paths that call this because they act on cached polygons. The vertices are
        // converted back to latitude/longitude before being stored.
        if (mapAree.containsKey(id)) {
            AreaSimulazione ss = mapAree.get(id);
            ss.polilinea = mapPoligoni.get(id).convertiInListaPosizioni();
                // An area with no vertices left keeps its previous localities and is not marked as
                // modified; the refresh below still runs.
                if (!ss.polilinea.isEmpty()) {
                    ss.localitaComprese = mapPoligoni.get(id).getLocalitaContenute();
                    areaSimulazione.marcaAreaModificata(id);
                }
        }
        // A file is updated and marked even when its outline is empty, in which case
        // getLocalitaContenute returns an empty set.
        if (mapFile.containsKey(id)) {
            FileSimulazione zs = mapFile.get(id);
            zs.polilinea = mapPoligoni.get(id).convertiInListaPosizioni();
            zs.localitaComprese = mapPoligoni.get(id).getLocalitaContenute();
            areaSimulazione.marcaFileModificato(id);
        }
        areaSimulazione.aggiorna();
    }

    /**
     * Normalises a file from its own polyline by a lat/lon to East/Northing and back round trip,
     * then recomputes its localities; it neither marks it modified nor refreshes AreeSimulazione.
     */
    protected void aggiornaListaPosizioniELocalitaContenute(FileSimulazione zs) {
        Poligono p = creaPoligono(zs);
        zs.polilinea = p.convertiInListaPosizioni();
        zs.localitaComprese = p.getLocalitaContenute();
    }

    /**
     * Same as the file version, except that an empty polyline leaves localitaComprese unchanged.
     */
    protected void aggiornaListaPosizioniELocalitaContenute(AreaSimulazione ss) {
        Poligono p = creaPoligono(ss);
        ss.polilinea = p.convertiInListaPosizioni();
        if (!ss.polilinea.isEmpty()) {
            ss.localitaComprese = p.getLocalitaContenute();
        }
    }

    /**
     * Vertices are kept in drawing order, and the outline always closes from the last vertex back
     * to the first.
     */
    private class Poligono extends OggettoGrafico { // Contiene tutti i metodi più generici da usarsi in un poligono
        LayerSimulazione layerSimulazione;
        LinkedList<VerticePoligono> listaVertici;
        Integer id;
        /**
         * True for file polygons, false for areas; it chooses the palette in both disegna methods.
         */
        boolean isZona;

        // viene inizializzato senza vertici
        private Poligono(LayerSimulazione l, int id, boolean isZona) {
            super(l);
            this.id = id;
            this.layerSimulazione = l;
            this.isZona = isZona;
            listaVertici = new LinkedList<>();
            // The polygon cannot be moved as a whole; dragging it instead inserts a vertex (see
            // drag).
            setIsTraslabile(false);
            setIsRotabile(false);
        }

        /**
         * Dragging on an edge splits it at the cursor. A new vertex is inserted between the edge's
         * two ends, and the drag set is switched from the polygon to that vertex so the rest of
         * the drag moves it. This method does not write back to the model; VerticePoligono.drag
         * does.
         */
        @Override
        public void drag(Point pStart, Point pEnd) {
            super.drag(pStart, pEnd);
            if (!listaVertici.isEmpty()) { // controlla se ci si trova su un segmento del poligono e, se si, inserisce un nuovo vertice su di esso
                Iterator<VerticePoligono> it = listaVertici.iterator();
                VerticePoligono v1 = it.next();
                int i = 0;
                while (it.hasNext()) {
                    i++;
                    VerticePoligono v2 = it.next();
                    // The cursor's hover position is used rather than pStart, so the new vertex
                    // appears where the pointer is now.
                    if (Utils.getDistanzaPuntoDaLinea(v1.getPunto(), v2.getPunto(), LayerSimulazione.this.getPosizioneHoverCursore(), true) < DISTANZA_MINIMA_CLICK_DA_POLIGONO) {
                        VerticePoligono v3 = new VerticePoligono(this, layerGeografico.getEastNorthingFromPointOnPanel(LayerSimulazione.this.getPosizioneHoverCursore()));
                        // i is the index of v2, so inserting there puts the vertex between v1 and
                        // v2. For vertices A, B, C with the cursor near B–C, i is 2 and the list
                        // becomes A, B, N, C.
                        listaVertici.add(i, v3);
                        Collection<OggettoGrafico> c = layerSimulazione.pannelloGrafico.getSetOggettiDrag();
                        Iterator<OggettoGrafico> itc = c.iterator();
                        while (itc.hasNext()) { // rimuove dal drag e dalla selezione gli oggetti che non sono poligoni
                            OggettoGrafico og = itc.next();
                            if (!(og instanceof Poligono)) {
                                itc.remove();
                                layerSimulazione.pannelloGrafico.getOggettiSelezionati().remove(og);
                            }
                        }
                        // Taking the polygon out and putting the vertex in makes the panel drag
                        // the new vertex, not the polygon.
                        c.remove(this);
                        c.add(v3); // trascina il nuovo vertice al posto del poligono
                        layerSimulazione.addOggettoSelezionato(v3); // imposta l'oggetto selezionato
                        return;
                    }
                    v1 = v2;
                }
                // controlla anche che non si stia cliccando sul segmento tra il primo e l'ultimo vertice
                VerticePoligono v2 = listaVertici.getFirst();
                // The closing edge runs from the last vertex to the first, so the new vertex goes
                // at index 0. For A, B, C near C–A this gives N, A, B, C, which still closes as C,
                // N, A.
                if (Utils.getDistanzaPuntoDaLinea(v1.getPunto(), v2.getPunto(), LayerSimulazione.this.getPosizioneHoverCursore(), true) < DISTANZA_MINIMA_CLICK_DA_POLIGONO) {
                    VerticePoligono v3 = new VerticePoligono(this, layerGeografico.getEastNorthingFromPointOnPanel(LayerSimulazione.this.getPosizioneHoverCursore()));
                    listaVertici.add(0, v3);
                    Collection<OggettoGrafico> c = layerSimulazione.pannelloGrafico.getSetOggettiDrag();
                    Iterator<OggettoGrafico> itc = c.iterator();
                    while (itc.hasNext()) { // rimuove dal drag e dalla selezione gli oggetti che non sono poligoni
                        OggettoGrafico og = itc.next();
                        if (!(og instanceof Poligono)) {
                            itc.remove();
                            layerSimulazione.pannelloGrafico.getOggettiSelezionati().remove(og);
                        }
                    }
                    c.remove(this);
                    c.add(v3); // trascina il nuovo vertice al posto del poligono
                    layerSimulazione.addOggettoSelezionato(v3); // imposta l'oggetto selezionato
                    return;
                }
            }
        }

        /**
         * Paint order: vertex shadows, outline shadow, translucent fill, outline, then the vertex
         * markers on top. The caller's stroke is restored at the end.
         */
        @Override
        public void disegna(Graphics2D g2d, Defaults.TipoRappresentazione tipoRappresentazione) {
            Stroke s = g2d.getStroke();
            g2d.setStroke(new BasicStroke(2));
            GeneralPath gp = costruisciPathPunti();
            for (VerticePoligono vp : listaVertici) {
                vp.disegnaOmbra(g2d, tipoRappresentazione);
            }
            // With no vertices there is no path, so only the (empty) vertex loops run.
            if (gp != null) {
                g2d.setColor(coloreOmbra);
                g2d.translate(offsetOmbra.x, offsetOmbra.y);
                g2d.draw(gp);
                g2d.translate(-offsetOmbra.x, -offsetOmbra.y);
                // Any representation other than STANDARD uses the selected palette, picked as zone
                // or area through isZona.
                Color c1 = (tipoRappresentazione == Defaults.TipoRappresentazione.STANDARD ? (isZona ? coloreAreaPoligonoZonaNonSelezionato : coloreAreaPoligonoSetNonSelezionato) : (isZona ? coloreAreaPoligonoZonaSelezionato : coloreAreaPoligonoSetSelezionato));
                g2d.setColor(c1);
                g2d.fill(gp);
                Color c2 = (tipoRappresentazione == Defaults.TipoRappresentazione.STANDARD ? (isZona ? colorePoligonoZonaNonSelezionato : colorePoligonoSetNonSelezionato) : (isZona ? colorePoligonoZonaSelezionato : colorePoligonoSetSelezionato));
                g2d.setColor(c2);
                g2d.draw(gp);
            }
            for (VerticePoligono vp : listaVertici) { // disegna i vertici
                switch (tipoRappresentazione) {
                    case STANDARD:
                        vp.disegna(g2d, tipoRappresentazione);
                        break;
                    case SELEZIONATO:
                        // Vertices the user picked individually get the vertex selection color;
                        // the others take the polygon's selected outline color.
                        if (LayerSimulazione.this.getOggettiSelezionati().contains(vp)) {
                            vp.disegna(g2d, Defaults.TipoRappresentazione.SELEZIONATO);
                        } else {
                            vp.disegna(g2d, Defaults.TipoRappresentazione.SELEZIONATO_INDIRETTAMENTE);
                        }
                        break;
                    default:
                        vp.disegna(g2d, tipoRappresentazione);
                        break;
                }
            }
            g2d.setStroke(s);
        }

        /**
         * Returns the outline in panel pixels, rebuilt on each call so hit tests follow the
         * current map view.
         */
        @Override
        public Collection<Shape> getShapeContenitrici() {
            return Collections.singleton(costruisciPathPunti());
        }

        /**
         * Tests each locality with coordinates against the outline in map units, so the result
         * does not depend on zoom or pan. Localities missing latitude or longitude are skipped,
         * and with no vertices the set is empty.
         */
        private Set<Integer> getLocalitaContenute() {
            GeneralPath gp = costruisciPathEastNorthing();
            Set<Integer> res = new HashSet<>();
            if (gp == null) {
                return res;
            }
            for (DatiLocalita dl: interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
                if (dl.latitudine!=null && dl.longitudine!=null){
                    EastNorthing en = layerGeografico.getEastNorthing(dl.latitudine, dl.longitudine);
                    Point2D.Double p = new Point2D.Double(en.getX(), en.getY());
                    // A GeneralPath built with its no-argument constructor uses the non-zero
                    // winding rule for contains.
                    if (gp.contains(p)) {
                        res.add(dl.idLocalita);
                    }
                }
            }
            return res;
        }

        /**
         * Closed path in East/Northing units; it returns null when there are no vertices.
         */
        private GeneralPath costruisciPathEastNorthing() {
            GeneralPath gp = null;
            for (VerticePoligono vp : listaVertici) {
                if (gp==null) {
                    gp = new GeneralPath();
                    gp.moveTo(vp.en.getX(), vp.en.getY());
                } else {
                    gp.lineTo(vp.en.getX(), vp.en.getY());
                }
            }
            if (gp != null) {
                gp.closePath();
            }
            return gp;
        }

        /**
         * Same closed path as costruisciPathEastNorthing, but in panel pixels from getPunto.
         */
        private GeneralPath costruisciPathPunti() {
            GeneralPath gp = null;
            for (VerticePoligono vp : listaVertici) {
                Point2D.Double p = vp.getPunto();
                if (gp==null) {
                    gp = new GeneralPath();
                    gp.moveTo(p.x, p.y);
                } else {
                    gp.lineTo(p.x, p.y);
                }
            }
            if (gp != null) {
                gp.closePath();
            }
            return gp;
        }

        /**
         * Builds a new list with one lat/lon Posizione per vertex, in the same order.
         */
        private LinkedList<Posizione> convertiInListaPosizioni() {
            LinkedList<Posizione> l = new LinkedList<>();
            for (VerticePoligono vp : listaVertici) {
                Posizione p = new Posizione();
                p.latitudine = layerGeografico.getLatitudine(vp.en);
                p.longitudine = layerGeografico.getLongitudine(vp.en);
                l.addLast(p);
            }
            return l;
        }

        /**
         * Adds matching vertices to the layer's existing selection without clearing it first, and
         * returns the layer's whole selection set. In full-containment mode a vertex's 14-pixel
         * bounding box must lie inside the rectangle.
         */
        private Collection<OggettoGrafico> getVerticiSelezionati(Rectangle2D.Double rettangoloSelezione, boolean contenutoCompletamente) {
            for (VerticePoligono vp : listaVertici) {
                if ((contenutoCompletamente && vp.contenutoInRettangolo(rettangoloSelezione)) || (!contenutoCompletamente && vp.intersecaRettangolo(rettangoloSelezione))) { // se sta dentro il rettangolo di selezione, seleziona il vertice
                    LayerSimulazione.this.addOggettoSelezionato(vp);
                }
            }
            return LayerSimulazione.this.getOggettiSelezionati();
        }
    }

    /**
     * Movable vertex marker: its position is a mutable East/Northing point, and its circle is
     * centred on that point on the panel through getTransform.
     */
    private class VerticePoligono extends OggettoGrafico {
        /**
         * Changed in place by drag; the owning polygon's list holds this same object.
         */
        EastNorthing en;
        Shape shape;
        Collection<Shape> shapes;
        Poligono poligono;

        private VerticePoligono(Poligono p, Posizione posizione) {
            this(p, p.layerSimulazione.layerGeografico.getEastNorthing(posizione.latitudine, posizione.longitudine));
        }

        private VerticePoligono(Poligono p, EastNorthing en) {
            super(p.layerSimulazione);
            poligono = p;
            this.en = en;
            // The circle is centred on the origin; getTransform moves it to the vertex's panel
            // position.
            shape = new Ellipse2D.Double(-RAGGIO_VERTICI, -RAGGIO_VERTICI, 2*RAGGIO_VERTICI, 2*RAGGIO_VERTICI);
            shapes = new HashSet<>(Arrays.asList(shape));
            setIsRotabile(false);
        }

        /**
         * Converted on every call, so the marker follows pans and zooms of the geographic layer.
         */
        private Point2D.Double getPunto() {
            return layerGeografico.getPointOnPanel(en);
        }

        @Override
        public boolean elimina() {
            // Deletion only works while the owning polygon is selected; otherwise the vertex stays
            // and deleteKeyPress keeps it selected.
            if (!poligono.id.equals(idSelezionato)) {return false;}
            poligono.listaVertici.remove(this);
            aggiornaListaPosizioniELocalitaContenute(poligono.id);
            return true;
        }

        /**
         * Moves the vertex by the drag vector measured in map units, then writes the polygon back.
         */
        @Override
        public void drag(Point pStart, Point pEnd) {
            super.drag(pStart, pEnd);
            // Both ends are converted separately and subtracted, which keeps the vertex under the
            // cursor at any zoom. For example, if pStart maps to (100, 200) and pEnd to (103,
            // 195), the vertex moves by (+3, -5).
            EastNorthing enStart = layerGeografico.getEastNorthingFromPointOnPanel(new Point2D.Double(pStart.x, pStart.y));
            EastNorthing enEnd = layerGeografico.getEastNorthingFromPointOnPanel(new Point2D.Double(pEnd.x, pEnd.y));
            en.setX(en.getX() + enEnd.getX() - enStart.getX());
            en.setY(en.getY() + enEnd.getY() - enStart.getY());
            aggiornaListaPosizioniELocalitaContenute(poligono.id);
        }

        /**
         * Fills the circle at the vertex position in the color chosen for the representation, then
         * restores the caller's color and transform. Any kind not listed keeps the current color.
         */
        @Override
        public void disegna(Graphics2D g2d, Defaults.TipoRappresentazione tipoRappresentazione) {
            AffineTransform at = g2d.getTransform();
            g2d.transform(getTransform());
            Color c = g2d.getColor();
            switch (tipoRappresentazione) {
                case STANDARD:
                    g2d.setColor(this.poligono.isZona ? colorePoligonoZonaNonSelezionato : colorePoligonoSetNonSelezionato);
                    break;
                case SELEZIONATO:
                    g2d.setColor(coloreVerticeSelezionato);
                    break;
                case EVIDENZIATO:
                    g2d.setColor(coloreVerticeHover);
                    break;
                case EVIDENZIATO_INDIRETTAMENTE:
                    g2d.setColor(coloreVerticeHover);
                    break;
                case PREMUTO:
                    g2d.setColor(coloreVerticePremuto);
                    break;
                case SELEZIONATO_INDIRETTAMENTE:
                    g2d.setColor(this.poligono.isZona ? colorePoligonoZonaSelezionato : colorePoligonoSetSelezionato);
                    break;
                default:
                    break;
            }
            g2d.fill(shape);
            g2d.setColor(c);
            g2d.setTransform(at);
        }

        /**
         * Draws the same circle shifted by offsetOmbra in the shadow color; the representation
         * argument does not change it.
         */
        public void disegnaOmbra(Graphics2D g2d, Defaults.TipoRappresentazione tipoRappresentazione) {
            AffineTransform at = g2d.getTransform();
            g2d.transform(getTransform());
            g2d.translate(offsetOmbra.x, offsetOmbra.y);
            Color c = g2d.getColor();
            g2d.setColor(coloreOmbra);
            g2d.fill(shape);
            g2d.setColor(c);
            g2d.setTransform(at);
        }

        @Override
        public Collection<Shape> getShapeContenitrici() {
            return shapes;
        }

        /**
         * A pure translation to the vertex's current panel point, with no scale or rotation, so
         * the marker keeps its pixel size at every zoom.
         */
        @Override
        public AffineTransform getTransform() {
            AffineTransform at = new AffineTransform();
            Point2D.Double pointOnPanel = getPunto();
            at.translate(pointOnPanel.x, pointOnPanel.y);
            return at;
        }

        /**
         * A vertex counts as hit when its circle intersects the rectangle, contains it, or has its
         * bounding box inside it.
         */
        @Override
        public boolean intersecaRettangolo(Rectangle2D.Double rect) {
            Collection<Shape> shapeContenitrici = getShapeContenitrici();
            if (shapeContenitrici==null || shapeContenitrici.isEmpty()) {
                return false;
            }
            AffineTransform at = getTransform();
            for (Shape shapeContenitrice : shapeContenitrici) { //per ogni shape contenitrice di questo oggetto
                Shape shapeOggettoTrasformata = at.createTransformedShape(shapeContenitrice); // crea un'immagine trasformata dell'oggetto
                if (shapeOggettoTrasformata.intersects(rect) || shapeOggettoTrasformata.contains(rect) || rect.contains(shapeOggettoTrasformata.getBounds2D())) {

                    return true;
                }
            }
            return false;
        }

        /**
         * Stricter than intersecaRettangolo: the circle's bounding box must lie wholly inside the
         * rectangle.
         */
        @Override
        public boolean contenutoInRettangolo(Rectangle2D.Double rect) {
            Collection<Shape> shapeContenitrici = getShapeContenitrici();
            if (shapeContenitrici==null || shapeContenitrici.isEmpty()) {
                return false;
            }
            AffineTransform at = getTransform();
            for (Shape shapeContenitrice : shapeContenitrici) { //per ogni shape contenitrice di questo oggetto
                Shape shapeOggettoTrasformata = at.createTransformedShape(shapeContenitrice); // crea un'immagine trasformata dell'oggetto
                if (rect.contains(shapeOggettoTrasformata.getBounds2D())) {
                    return true;
                }
            }
            return false;
        }


    }
}
