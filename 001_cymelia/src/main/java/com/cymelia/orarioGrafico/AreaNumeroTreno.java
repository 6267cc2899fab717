/*
 * Holds a train number label together with the clickable region it covers on the graphical
 * timetable, for hit tests by point and by selection rectangle. The two constructors that take
 * corner coordinates build the region as a rectangle. The constructor that takes positions and an
 * angle leaves the region null until setArea supplies a shape, and until then every hit test
 * returns false.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.TrenoPassaggio;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

public class AreaNumeroTreno implements Serializable {

    // Attributi utilizzati per etichette su archi
    public String numeroTreno;
    public boolean arcoDritto;
    public IDTreno idTreno;
    public Integer passaggio;
    // L'area, e la eventuale etichetta, si trova tra le
    // coordinate passate come parametro al costruttore.
    private Shape area;
    public Point2D.Float posizioneDritta;
    public Point2D.Float posizioneAngolata;
    public double angolo;
    private final boolean isEtichetta;

    public AreaNumeroTreno(IDTreno idTreno, String numeroTreno, boolean isEtichetta, float coordinataXinizio, float coordinataYinizio, float coordinataXfine, float coordinataYfine) {
        this.idTreno = idTreno;
        this.numeroTreno = numeroTreno;
        this.isEtichetta = isEtichetta;
        // Width and height are end minus start: corners (10,20) and (50,30) give a 40 by 10
        // rectangle placed at (10,20).
        area = new Rectangle2D.Float(coordinataXinizio, coordinataYinizio, coordinataXfine - coordinataXinizio, coordinataYfine - coordinataYinizio);
    }

    /**
     * Stores the straight and angled positions and the angle but no shape, so area stays null.
     */
    public AreaNumeroTreno(IDTreno idTreno, String numeroTreno, boolean isEtichetta, boolean arcoDritto, Point2D.Float posizioneDritta, Point2D.Float posizioneAngolata, double angolo) {
        this.idTreno = idTreno;
        this.numeroTreno = numeroTreno;
        this.arcoDritto = arcoDritto;
        this.posizioneDritta = posizioneDritta;
        this.posizioneAngolata = posizioneAngolata;
        this.angolo = angolo;
        this.isEtichetta = isEtichetta;
    }

    /**
     * Takes the train id and the passage number from the TrenoPassaggio; with the other
     * constructors passaggio stays null.
     */
    public AreaNumeroTreno(TrenoPassaggio tp, String numeroTreno, boolean isEtichetta, float coordinataXinizio, float coordinataYinizio, float coordinataXfine, float coordinataYfine) {
        this.idTreno = tp.getIDTreno();
        this.passaggio = tp.getPassaggio();
        this.numeroTreno = numeroTreno;
        this.isEtichetta = isEtichetta;
        area = new Rectangle2D.Float(coordinataXinizio, coordinataYinizio, coordinataXfine - coordinataXinizio, coordinataYfine - coordinataYinizio);
    }

    protected void setArea(Shape area) {
        this.area = area;
    }

    /**
     * Selection test; it delegates to the final areaNumeroTreno check.
     */
    public boolean seleziona(int x, int y) {
        return areaNumeroTreno(x, y);
    }

    /**
     * Verifica se le coordinate specificate sono all'interno del rettangolo
     *
     * @param x ascissa
     * @param y ordinata
     * @return vero se è all'interno del rettangolo del numero treno
     */
    public final boolean areaNumeroTreno(int x, int y) {
        if (area == null)
            return false;
        return area.contains(x, y);
    }

    public boolean isPartOfArea(Rectangle2D selectedArea) {
        if (area == null)
            return false;
        // True when the area's integer bounding rectangle overlaps the selection, or when the
        // selection fully contains the area's bounds.
        return area.getBounds().intersects(selectedArea) || selectedArea.contains(area.getBounds2D());
    }

    public boolean isEtichetta() {
        return isEtichetta;
    }
}
