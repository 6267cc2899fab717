/*
 * Draws the historical layer of a train graph on top of the planned content that the superclass
 * handles: delay bands, the traces actually run on each day, mean and median traces,
 * secondary-delay rectangles, and trains that have no plan. Setters store maps keyed by train and
 * passage, and disegnaElementiAggiuntivi anchors every relative time in them on the planned entry
 * and exit times of the absolute elements the caller passes in. While painting, it rebuilds
 * mapTracceCircolato and setRettangoliSecondari, and updateOggettiHover later hit-tests those, so
 * hover only reflects the most recent paint. disegnaAllaFine then places and draws the labels,
 * which persist in maps between paints and are reused. Right-click and double-click handlers act
 * on whatever the last hover update found.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.fondamentali.grafica.PannelloGrafico;
import com.cymelia.fondamentali.grafica.Utils;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.treni.Treni;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.ritardisecondari.RitardoSecondario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JPopupMenu;

public class LayerContenutoStoricoTracce extends LayerContenutoOrarioGrafico {

    /**
     * Delay bands per train, then per passage index. Each band is drawn as a filled quadrilateral
     * whose offsets are added to the planned times of the same passage.
     */
    Map<IDTreno, Map<Integer, Set<FasciaRitardo>>> fasceDaDisegnare = new HashMap<>();
    /**
     * At most one mean element per train and passage, using the same keys as the bands. Its entry
     * and exit differences are offsets from the planned times.
     */
    Map<IDTreno, Map<Integer, ElementoPercorsoArcoRelativo>> medieDaDisegnare = new HashMap<>();
    Map<IDTreno, Map<Integer, ElementoPercorsoArcoRelativo>> medianeDaDisegnare = new HashMap<>();

    /**
     * Dark grey fallback that every colour field below starts with.
     */
    private static Color COLORE_DEFAULT = new Color(40, 40, 40);

    Color coloreMedia = COLORE_DEFAULT;
    Color coloreMediana = COLORE_DEFAULT;
    Color coloreCircolatoFisso = COLORE_DEFAULT;

    /**
     * The two colours passed to each band, which derives its fill and its highlighted fill from
     * them.
     */
    Color colorePercentiliDa = COLORE_DEFAULT;
    Color colorePercentiliA = COLORE_DEFAULT;

    boolean disegnaFasceRitardi = true;
    private boolean disegnaCircolato = true;
    boolean disegnaMedie = true;
    boolean disegnaMediane = true;
    boolean disegnaTreniSenzaPianificato = false;
    private float spessoreMedie = 1.0f;
    private float spessoreMediane = 1.0f;
    private float spessoreCircolatoSenzaPianificato = 1.0f;
    /**
     * Train numbers taken from the planned elements; getNumeroTreno prefers these over the train
     * interface.
     */
    private Map<IDTreno, String> mapNumeriTreno = new HashMap<>();
    /**
     * Visibility filter checked by every drawing block. setPercorsi resets it to all trains, and
     * the show and hide methods below narrow or widen it.
     */
    private Set<IDTreno> treniDaDisegnare = new HashSet<>();

    /**
     * When true, every circulated trace uses coloreCircolatoFisso; otherwise each trace uses the
     * attenuated colour of its own train.
     */
    boolean isColoreCircolatoFisso;

    /**
     * Every train of the last setPercorsi call, whatever the visibility filter says. It stays null
     * until setPercorsi runs, so getListaNumeriTrenoTreniPresenti needs that call first.
     */
    private Set<IDTreno> setTreni;
    /**
     * Arc crossings of trains without a plan, one sorted set per Integer key. Only the first
     * element of each set is read to get the train number.
     */
    private Map<Integer, TreeSet<DatiPercorsoTrenoSenzaPianificato>> mapTreniSenzaPianificato = new HashMap<>();
    /**
     * One label per train number, so sets that share a number also share one label.
     */
    private Map<String, EtichettaTrenoOrarioGraficoSenzaPianificato> mapEtichetteTreniSenzaPianificato = new HashMap<>();
    private static Color COLORE_PREDEFINITO_CIRCOLATO_SENZA_PIANIFICATO = new Color(40, 40, 40);
    private Color coloreCircolatoSenzaPianificato = COLORE_PREDEFINITO_CIRCOLATO_SENZA_PIANIFICATO;
    private boolean mostraEtichetteTreniSenzaPianificato;
    private Font fontEtichetteCircolato = null;
    /**
     * Per train and passage, one relative element for each day (getGiornata) on which the train
     * actually ran. Painting, label placement and secondary delays all read it.
     */
    private Map<IDTreno, Map<Integer, Set<ElementoPercorsoArcoRelativo>>> circolatoDaDisegnare = new HashMap<>();
    /**
     * Segments drawn in the last paint, grouped by train and day. It is cleared and refilled on
     * every paint, and only hover detection reads it.
     */
    private Map<IDTreno, Map<Integer, Set<Line2D.Double>>> mapTracceCircolato = new HashMap<>();
    private boolean disegnaRitardiSecondari = false;
    private boolean disegnaPartePrimariaRitardiSecondari = true;
    /**
     * Secondary delays per train, then per day key. The day key is matched against getGiornata of
     * the circulated elements.
     */
    private Map<IDTreno, Map<Integer, Set<RitardoSecondario>>> mapDatiRitardiSecondari = new HashMap<>();
    /**
     * Hit areas of the secondary-delay rectangles, rebuilt on every paint. An equal element is
     * reused, so delays at the same point collect in one object.
     */
    private Set<ElementoRitardoSecondario> setRettangoliSecondari = new HashSet<>();
    /**
     * Percentage from 0 to 100. With the default 80, when some train is selected, the rectangles
     * of the other trains keep (100 - 80) / 100 = 0.2 of their opacity before the division by the
     * day count.
     */
    private int percentualeTrasparenzaRitardiSecondariNonSelezionati = 80;
    /**
     * Labels per train and day, then per day-repeat index i from the placement loop in
     * disegnaAllaFine. Kept between paints so existing label objects are reused.
     */
    private Map<TrenoGiornata, Map<Integer, EtichettaTrenoOrarioGraficoCircolato>> mapEtichetteTreniCircolato = new HashMap<>();
    private VisualizzazioneEtichettaTreno visualizzazioneEtichettaTrenoCircolato = VisualizzazioneEtichettaTreno.ONMOUSEOVER;
    /**
     * Set by updateOggettiHover when the cursor is on a circulated segment. That train-day gets
     * the hover stroke and, in ONMOUSEOVER mode, its labels.
     */
    private TrenoGiornata trenoCircolatoHover = null;
    private static final float SPESSORE_CIRCOLATO = 1f;
    private static final float SPESSORE_CIRCOLATO_HOVER = 2f;
    /**
     * Full alpha. When no secondary delay is selected it is divided by the number of days, so that
     * the overlapping days build up.
     */
    private static final float OPACITA_SELEZIONATO = 1f;
    /**
     * When non-null, only this secondary delay is drawn, at full opacity.
     */
    private RitardoSecondario ritardoSecondarioSelezionato = null;

    public LayerContenutoStoricoTracce(PannelloGrafico pannelloGrafico,
                                       LayerOrarioGrafico layerOrarioGrafico) {
        super(pannelloGrafico, layerOrarioGrafico);
    }

    /**
     * Keeps the caller's map object itself, so later changes the caller makes to it show up on the
     * next paint.
     */
    void setCircolatoDaDisegnare(Map<IDTreno, Map<Integer, Set<ElementoPercorsoArcoRelativo>>> mapCircolato) {
        this.circolatoDaDisegnare = mapCircolato;
    }

    /**
     * The map is stored as given. Its day keys must match getGiornata of circulated elements, or
     * no rectangle is drawn for that day.
     */
    void setDatiRitardiSecondari(Map<IDTreno, Map<Integer, Set<RitardoSecondario>>> mapDatiRitardiSecondari) {
        this.mapDatiRitardiSecondari = mapDatiRitardiSecondari;
    }

    public void setDisegnaTreniSenzaPianificato(boolean disegnaTreniSenzaPianificato) {
        this.disegnaTreniSenzaPianificato = disegnaTreniSenzaPianificato;
    }

    /**
     * Replaces every label of trains without a plan. Hover is cleared first because it may still
     * hold labels that are being discarded. Labels start at the origin; disegnaAllaFine gives them
     * their real position. Empty sets are skipped, and a repeated train number keeps the label
     * made for its first set.
     */
    public void setTreniSenzaPianificato(Map<Integer, TreeSet<DatiPercorsoTrenoSenzaPianificato>> mapTreniSenzaPianificato) {
        this.mapTreniSenzaPianificato = mapTreniSenzaPianificato;
        this.mapEtichetteTreniSenzaPianificato = new HashMap<>();
        clearOggettiHover();
        for (Map.Entry<Integer, TreeSet<DatiPercorsoTrenoSenzaPianificato>> e : mapTreniSenzaPianificato.entrySet()) {
            if (e.getValue().isEmpty())
                continue;
            String numeroTreno = e.getValue().iterator().next().numeroTreno;
            if (!mapEtichetteTreniSenzaPianificato.containsKey(numeroTreno)) {
                EtichettaTrenoOrarioGraficoSenzaPianificato etichetta = new EtichettaTrenoOrarioGraficoSenzaPianificato(
                        this, new Point2D.Double(), numeroTreno
                );
                mapEtichetteTreniSenzaPianificato.put(numeroTreno, etichetta);
            }
        }
    }

    @Override
    public void disegnaElementiAggiuntivi(Graphics2D g2d,
                                          Map<Integer, Double> mapYCorretteLocalita,
                                          Map<IDTreno, TreeSet<ElementoPercorsoArcoAssoluto>> ecaDisegnati) {

        // The clip is saved here and restored at the end of the method. The content rectangle is
        // shrunk so traces do not paint over its frame: for example, (0,0,100,50) becomes
        // (1,1,98,49), which moves the left, top and right edges inward and leaves the bottom edge
        // at 50.
        Shape clip = g2d.getClip();
        Rectangle2D.Double rOrig = layerOrarioGrafico.getRettangoloContenuto(g2d);
        Rectangle2D.Double r = new Rectangle2D.Double(
                rOrig.x + 1,
                rOrig.y + 1,
                rOrig.width - 2,
                rOrig.height - 1
        );
        g2d.setClip(r);

        Color c = g2d.getColor();
        // The one transform is shared by every getXSuPannello call below. It maps seconds to
        // horizontal panel coordinates.
        AffineTransform at = getTransform();

        // Trains that are hovered or selected in the planned layer. When the planned layer is
        // hidden this stays empty, so no band is highlighted and no trace is thickened for
        // selection.
        Set<IDTreno> idTrenoSelezionati = !disegnaPianificato ? new HashSet<>() :
                Stream.concat(
                                getOggettiHover().stream(),
                                getOggettiSelezionati().stream())
                        .filter(o -> o instanceof TrenoOrarioGrafico)
                        .map(o -> ((TrenoOrarioGrafico) o).idTreno)
                        .collect(Collectors.toSet());
        // A hovered secondary-delay element marks its own train and every train that caused one of
        // its secondary delays. The circulated traces of all of them are then drawn thicker.
        Set<IDTreno> idTrenoRitardiSecondariHover = new HashSet<>();
        if (disegnaPianificato) {
            for (OggettoGrafico og : getOggettiHover()) {
                if (og instanceof ElementoRitardoSecondario) {
                    idTrenoRitardiSecondariHover.add(((ElementoRitardoSecondario) og).getIdTreno());
                    for (RitardoSecondario rs : ((ElementoRitardoSecondario) og).getRettangoliRitardiSecondari().keySet()) {
                        idTrenoRitardiSecondariHover.add(rs.getIDTrenoSecondario());
                    }
                }
            }
        }

        if (disegnaFasceRitardi) {
            // The elements of all groups are merged into one TreeSet. This drops duplicates and
            // makes the drawing order follow the elements' own ordering instead of map iteration
            // order.
            TreeSet<ElementoPercorsoArcoAssoluto> ecas = new TreeSet<>();
            for (Set<ElementoPercorsoArcoAssoluto> seca : ecaDisegnati.values())
                ecas.addAll(seca);
            for (ElementoPercorsoArcoAssoluto eca : ecas) {
                if (treniDaDisegnare.contains(eca.idTreno)) {
                    if (fasceDaDisegnare.containsKey(eca.idTreno)) {
                        if (fasceDaDisegnare.get(eca.idTreno).containsKey(eca.passaggio)) {
                            Set<FasciaRitardo> sfs = fasceDaDisegnare.get(eca.idTreno).get(eca.passaggio);
                            for (FasciaRitardo fs : sfs) {
                                if (!idTrenoSelezionati.contains(eca.idTreno)) {
                                    g2d.setColor(fs.getColore(colorePercentiliDa, colorePercentiliA));
                                    GeneralPath gp = new GeneralPath();
                                    // Quadrilateral: the top edge lies at the source y from
                                    // ingressoDa to ingressoA, and the bottom edge at the
                                    // destination y from uscitaA back to uscitaDa. With
                                    // oraIngresso 3600, Da -60 and A 120, the top edge runs from
                                    // x(3540) to x(3720)+1. The +1 keeps a one-pixel sliver when
                                    // Da equals A.
                                    double y = getYCorrettoProvenienzaArco(mapYCorretteLocalita, fs.getIdArco());
                                    gp.moveTo(getXSuPannello(at, fs.getOraRelativaIngressoDa() + eca.oraIngresso), y);
                                    gp.lineTo(getXSuPannello(at, fs.getOraRelativaIngressoA() + eca.oraIngresso) + 1, y);
                                    y = getYCorrettoDestinazioneArco(mapYCorretteLocalita, fs.getIdArco());
                                    gp.lineTo(getXSuPannello(at, fs.getOraRelativaUscitaA() + eca.oraUscita) + 1, y);
                                    gp.lineTo(getXSuPannello(at, fs.getOraRelativaUscitaDa() + eca.oraUscita), y);
                                    gp.closePath();
                                    g2d.fill(gp);
                                }
                            }
                        }
                    }
                }
            }
            // Le fasce dei treni selezionati vanno disegnate sopra tutte le altre
            for (ElementoPercorsoArcoAssoluto eca : ecas) {
                if (treniDaDisegnare.contains(eca.idTreno)) {
                    if (fasceDaDisegnare.containsKey(eca.idTreno)) {
                        if (fasceDaDisegnare.get(eca.idTreno).containsKey(eca.passaggio)) {
                            Set<FasciaRitardo> sfs = fasceDaDisegnare.get(eca.idTreno).get(eca.passaggio);
                            for (FasciaRitardo fs : sfs) {
                                if (idTrenoSelezionati.contains(eca.idTreno)) {
                                    // Second pass: same shape, but with the highlighted colour,
                                    // for selected or hovered trains only.
                                    g2d.setColor(fs.getColoreEvidenziato(colorePercentiliDa, colorePercentiliA));
                                    GeneralPath gp = new GeneralPath();
                                    double y = getYCorrettoProvenienzaArco(mapYCorretteLocalita, fs.getIdArco());
                                    gp.moveTo(getXSuPannello(at, fs.getOraRelativaIngressoDa() + eca.oraIngresso), y);
                                    gp.lineTo(getXSuPannello(at, fs.getOraRelativaIngressoA() + eca.oraIngresso) + 1, y);
                                    y = getYCorrettoDestinazioneArco(mapYCorretteLocalita, fs.getIdArco());
                                    gp.lineTo(getXSuPannello(at, fs.getOraRelativaUscitaA() + eca.oraUscita) + 1, y);
                                    gp.lineTo(getXSuPannello(at, fs.getOraRelativaUscitaDa() + eca.oraUscita), y);
                                    gp.closePath();
                                    g2d.fill(gp);
                                }
                            }
                        }
                    }
                }
            }
        }

        if (disegnaCircolato) {
            // Cleared before drawing, so that hover can only hit segments this paint actually
            // drew.
            mapTracceCircolato.clear();
            Stroke defaultStroke = g2d.getStroke();
            for (Set<ElementoPercorsoArcoAssoluto> seca : ecaDisegnati.values()) {
                for (ElementoPercorsoArcoAssoluto eca : seca) {

                    if (treniDaDisegnare.contains(eca.idTreno)) {
                        if (circolatoDaDisegnare.containsKey(eca.idTreno)) {
                            if (circolatoDaDisegnare.get(eca.idTreno).containsKey(eca.passaggio)) {

                                //Traccia circolato precedente
                                Set<ElementoPercorsoArcoRelativo> secaPrec = circolatoDaDisegnare.get(eca.idTreno).get(eca.passaggio - 1);
                                Map<Integer, ElementoPercorsoArcoRelativo> mapGiornateSecaPrec = new HashMap<>();
                                if (secaPrec != null)
                                    for (ElementoPercorsoArcoRelativo epar : secaPrec)
                                        mapGiornateSecaPrec.put(epar.getGiornata(), epar);
                                // The planned element of the previous passage within the same
                                // group. If several match, the last one wins; it stays null when
                                // the previous arc is not in this group.
                                ElementoPercorsoArcoAssoluto ecaPrec = null;
                                for (ElementoPercorsoArcoAssoluto eca2 : seca)
                                    if (eca2.passaggio == eca.passaggio - 1)
                                        ecaPrec = eca2;

                                //Traccia circolato corrente
                                Set<ElementoPercorsoArcoRelativo> seca2 = circolatoDaDisegnare.get(eca.idTreno).get(eca.passaggio);
                                for (ElementoPercorsoArcoRelativo ec : seca2) {

                                    if (isColoreCircolatoFisso)
                                        g2d.setColor(coloreCircolatoFisso);
                                    else {
                                        // Without a fixed colour, each train's own colour is used,
                                        // softened by attenuaColore.
                                        Color coloreClassifica = attenuaColore(interfacciaTreni.getColoreTreno(eca.idTreno, getUsaColoriTreni()));
                                        g2d.setColor(coloreClassifica);
                                    }
                                    // The stroke is 2.5 for trains that are hovered, selected or
                                    // marked by a hovered secondary delay, and SPESSORE_CIRCOLATO
                                    // otherwise.
                                    g2d.setStroke(new BasicStroke((idTrenoRitardiSecondariHover.contains(ec.idTreno)) || idTrenoSelezionati.contains(ec.idTreno) ? 2.5f : SPESSORE_CIRCOLATO));
                                    // A day that lacks either the entry or the exit time draws
                                    // nothing on this arc and gets no connector.
                                    if (ec.differenzaIngresso == null || ec.differenzaUscita == null)
                                        continue;
                                    double ySrc = getYCorrettoProvenienzaArco(mapYCorretteLocalita, ec.idArco);
                                    double yDst = getYCorrettoDestinazioneArco(mapYCorretteLocalita, ec.idArco);
                                    // Runs from planned entry plus that day's entry difference to
                                    // planned exit plus that day's exit difference, from the
                                    // source y to the destination y of the arc.
                                    Line2D.Double newLine = new Line2D.Double(
                                            getXSuPannello(at, ec.differenzaIngresso + eca.oraIngresso),
                                            ySrc,
                                            getXSuPannello(at, ec.differenzaUscita + eca.oraUscita),
                                            yDst
                                    );
                                    g2d.draw(newLine);
                                    // Segments without a day are drawn but not recorded, so the
                                    // cursor can never hover them.
                                    if (ec.getGiornata() != null) {
                                        if (!mapTracceCircolato.containsKey(ec.idTreno))
                                            mapTracceCircolato.put(ec.idTreno, new HashMap<>());
                                        if (!mapTracceCircolato.get(ec.idTreno).containsKey(ec.getGiornata()))
                                            mapTracceCircolato.get(ec.idTreno).put(ec.getGiornata(), new HashSet<>());
                                        mapTracceCircolato.get(ec.idTreno).get(ec.getGiornata()).add(newLine);
                                    }
                                    // If the previous arc's exit time on the same day differs from
                                    // this entry time, a horizontal segment at this arc's source y
                                    // covers the gap. For example, previous exit 3600+120=3720 and
                                    // current entry 3700+60=3760 give a line from x(3720) to
                                    // x(3760).
                                    if (mapGiornateSecaPrec.containsKey(ec.getGiornata())) {
                                        ElementoPercorsoArcoRelativo eparPrec = mapGiornateSecaPrec.get(ec.getGiornata());
                                        if (eparPrec != null && ecaPrec != null &&
                                                eparPrec.differenzaUscita != null &&
                                                (eparPrec.differenzaUscita + ecaPrec.oraUscita) != (ec.differenzaIngresso + eca.oraIngresso)) {
                                            double x1 = getXSuPannello(at, eparPrec.differenzaUscita + ecaPrec.oraUscita);
                                            double x2 = getXSuPannello(at, ec.differenzaIngresso + eca.oraIngresso);
                                            double y = getYCorrettoProvenienzaArco(mapYCorretteLocalita, ec.idArco);
                                            newLine = new Line2D.Double(x1, y, x2, y);
                                            g2d.draw(newLine);

                                            if (ec.getGiornata() != null) {
                                                if (!mapTracceCircolato.containsKey(ec.idTreno))
                                                    mapTracceCircolato.put(ec.idTreno, new HashMap<>());
                                                if (!mapTracceCircolato.get(ec.idTreno).containsKey(ec.getGiornata()))
                                                    mapTracceCircolato.get(ec.idTreno).put(ec.getGiornata(), new HashSet<>());
                                                mapTracceCircolato.get(ec.idTreno).get(ec.getGiornata()).add(newLine);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Puts back the stroke in use before the circulated block, so the later blocks start
            // from it.
            g2d.setStroke(defaultStroke);
        }

        // Means are drawn with one shared stroke width. The y positions come from the arc record
        // found in the infrastructure by the element's arc id.
        if (disegnaMedie) {
            Stroke s = g2d.getStroke();
            g2d.setStroke(new BasicStroke(spessoreMedie));
            for (Set<ElementoPercorsoArcoAssoluto> seca : ecaDisegnati.values()) {
                for (ElementoPercorsoArcoAssoluto eca : seca) {
                    if (treniDaDisegnare.contains(eca.idTreno)) {
                        if (medieDaDisegnare.containsKey(eca.idTreno)) {
                            if (medieDaDisegnare.get(eca.idTreno).containsKey(eca.passaggio)) {
                                // Only one element per passage here, unlike the per-day sets of
                                // the circulated data.
                                ElementoPercorsoArcoRelativo ec = medieDaDisegnare.get(eca.idTreno).get(eca.passaggio);
                                DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(ec.idArco);
                                g2d.setColor(coloreMedia);
                                if (ec.differenzaIngresso == null || ec.differenzaUscita == null)
                                    continue;
                                double ySrc = getYCorrettoProvenienzaArco(mapYCorretteLocalita, da.idArco);
                                double yDst = getYCorrettoDestinazioneArco(mapYCorretteLocalita, da.idArco);
                                g2d.draw(new Line2D.Double(
                                        getXSuPannello(at, ec.differenzaIngresso + eca.oraIngresso),
                                        ySrc,
                                        getXSuPannello(at, ec.differenzaUscita + eca.oraUscita),
                                        yDst
                                ));
                            }
                        }
                    }
                }
            }
            g2d.setStroke(s);
        }

        // Medians follow exactly the same steps as the means, with their own colour and stroke
        // width.
        if (disegnaMediane) {
            Stroke s = g2d.getStroke();
            g2d.setStroke(new BasicStroke(spessoreMediane));
            for (Set<ElementoPercorsoArcoAssoluto> seca : ecaDisegnati.values()) {
                for (ElementoPercorsoArcoAssoluto eca : seca) {
                    if (treniDaDisegnare.contains(eca.idTreno)) {
                        if (medianeDaDisegnare.containsKey(eca.idTreno)) {
                            if (medianeDaDisegnare.get(eca.idTreno).containsKey(eca.passaggio)) {
                                ElementoPercorsoArcoRelativo ec = medianeDaDisegnare.get(eca.idTreno).get(eca.passaggio);
                                DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(ec.idArco);
                                g2d.setColor(coloreMediana);
                                if (ec.differenzaIngresso == null || ec.differenzaUscita == null)
                                    continue;
                                double ySrc = getYCorrettoProvenienzaArco(mapYCorretteLocalita, da.idArco);
                                double yDst = getYCorrettoDestinazioneArco(mapYCorretteLocalita, da.idArco);
                                g2d.draw(new Line2D.Double(
                                        getXSuPannello(at, ec.differenzaIngresso + eca.oraIngresso),
                                        ySrc,
                                        getXSuPannello(at, ec.differenzaUscita + eca.oraUscita),
                                        yDst
                                ));
                            }
                        }
                    }
                }
            }
            g2d.setStroke(s);
        }

        if (disegnaRitardiSecondari) {
            // Inclusive count of days: from day 3 to day 7 gives 5.
            int giornate = ((StoricoTracce) layerOrarioGrafico.orarioGraficoBase).getGiornoFineCircolato() -
                    ((StoricoTracce) layerOrarioGrafico.orarioGraficoBase).getGiornoInizioCircolato() + 1;
            // Green and red fills. When no delay is selected, each day's rectangle gets 1/giornate
            // of full alpha, so with 5 days each gets 0.2 and places where all days overlap reach
            // full opacity. When some train is selected, the other trains drop to 0.2/5 = 0.04 at
            // the default transparency. When a delay is selected, everything shown is opaque.
            Color colorePrimarioSelezionato = new Color(0, 1, 0, ritardoSecondarioSelezionato == null ? OPACITA_SELEZIONATO / giornate : OPACITA_SELEZIONATO);
            Color colorePrimarioNonSelezionato = new Color(0, 1, 0, ritardoSecondarioSelezionato == null ? (idTrenoSelezionati.isEmpty() ? OPACITA_SELEZIONATO : (100 - percentualeTrasparenzaRitardiSecondariNonSelezionati) / 100f) / giornate : OPACITA_SELEZIONATO);
            Color coloreSecondarioSelezionato = new Color(1, 0, 0, ritardoSecondarioSelezionato == null ? OPACITA_SELEZIONATO / giornate : OPACITA_SELEZIONATO);
            Color coloreSecondarioNonSelezionato = new Color(1, 0, 0, ritardoSecondarioSelezionato == null ? (idTrenoSelezionati.isEmpty() ? OPACITA_SELEZIONATO : (100 - percentualeTrasparenzaRitardiSecondariNonSelezionati) / 100f) / giornate : OPACITA_SELEZIONATO);
            // Rebuilt below from what this paint draws, because updateOggettiHover hit-tests these
            // areas.
            setRettangoliSecondari.clear();
            Stroke s = g2d.getStroke();
            g2d.setStroke(new BasicStroke(1f));
            for (IDTreno idt : mapDatiRitardiSecondari.keySet()) {
                if (!treniDaDisegnare.contains(idt)) continue;
                for (Integer gg : mapDatiRitardiSecondari.get(idt).keySet()) {
                    for (RitardoSecondario rs : mapDatiRitardiSecondari.get(idt).get(gg)) {
                        // When a delay is selected, every delay that does not match it on
                        // equality, train and passage is skipped.
                        if (ritardoSecondarioSelezionato != null &&
                                (!rs.equals(ritardoSecondarioSelezionato) ||
                                        !rs.getIdTreno().equals(ritardoSecondarioSelezionato.getIdTreno()) ||
                                        rs.getPassaggio() != ritardoSecondarioSelezionato.getPassaggio()))
                            continue;
                        // Only delays that are positive and whose train has circulated data at
                        // that passage are drawn.
                        if (rs.getRitardoSecondario() != null &&
                                rs.getRitardoSecondario() > 0 &&
                                circolatoDaDisegnare.containsKey(idt) &&
                                circolatoDaDisegnare.get(idt).containsKey(rs.getPassaggio())) {
                            Integer totDelay = null;
                            int giornataPianificata = ((StoricoTracce) layerOrarioGrafico.orarioGraficoBase).getGiornataPianificato();
                            // An arrival delay reads the previous passage, the arc that ends at
                            // the station, and takes its exit difference. A departure delay reads
                            // the current passage and takes its entry difference. The result is
                            // the train's total deviation at the station on day gg.
                            Set<ElementoPercorsoArcoRelativo> eparSet = circolatoDaDisegnare.get(idt).get(rs.isRitardoArrivo() ? rs.getPassaggio() - 1 : rs.getPassaggio());
                            if (eparSet != null) {
                                for (ElementoPercorsoArcoRelativo epar : eparSet) {
                                    if (gg.equals(epar.getGiornata())) {
                                        totDelay = rs.isRitardoArrivo() ? epar.differenzaUscita : epar.differenzaIngresso;
                                        break;
                                    }
                                }
                                if (totDelay != null) {
                                    // Route entry passaggio-1 is the station. Unboxing the map
                                    // value requires that station to be on the chart.
                                    DatiPercorsoLocalita dpl = interfacciaOrario.getTreni().getPercorso(idt).get(rs.getPassaggio() - 1);
                                    double y = mapYCorretteLocalita.get(dpl.idLocalita);

                                    Rectangle2D.Double rect = null;
                                    // The primary part is a green bar from the planned time to the
                                    // planned time plus the total delay, shifted by
                                    // giornataPianificata days. With planned 3600, totDelay 300
                                    // and giornataPianificata 1, it spans x(90000) to x(90300), 10
                                    // px tall and centred on the station.
                                    if (disegnaPartePrimariaRitardiSecondari) {
                                        g2d.setColor(idTrenoSelezionati.contains(idt) ? colorePrimarioSelezionato : colorePrimarioNonSelezionato);
                                        int pianificato = rs.isRitardoArrivo() ? dpl.oraArrivo : dpl.oraPartenza;
                                        double x1 = getXSuPannello(at, pianificato + giornataPianificata * 86400);
                                        double x2 = getXSuPannello(at, pianificato + totDelay + giornataPianificata * 86400);
                                        rect = new Rectangle2D.Double(x1, y - 5, x2 - x1, 10);
                                        g2d.fill(rect);
                                    }

                                    // The secondary part is a red bar that starts at the delay's
                                    // position and is as long as the secondary delay, on the same
                                    // day shift as the primary bar.
                                    g2d.setColor(idTrenoSelezionati.contains(idt) ? coloreSecondarioSelezionato : coloreSecondarioNonSelezionato);
                                    double x1 = getXSuPannello(at, rs.getPosizioneRitardo() + giornataPianificata * 86400);
                                    double x2 = getXSuPannello(at, rs.getPosizioneRitardo() + rs.getRitardoSecondario() + giornataPianificata * 86400);
                                    Rectangle2D.Double rect2 = new Rectangle2D.Double(x1, y - 5, x2 - x1, 10);
                                    g2d.fill(rect2);

                                    // The hit area is the primary bar when it was drawn, and
                                    // otherwise this secondary bar.
                                    ElementoRitardoSecondario ers = new ElementoRitardoSecondario(this,
                                            idt, rs.getPassaggio(), gg, rs.isRitardoArrivo(), rect != null ? rect : rect2);
                                    // A Set cannot return its stored member, so a linear scan
                                    // finds the equal element already stored. Each further
                                    // secondary delay is then added to that one object instead of
                                    // creating a duplicate.
                                    if (setRettangoliSecondari.contains(ers)) {
                                        for (ElementoRitardoSecondario ers2 : setRettangoliSecondari) {
                                            if (ers.equals(ers2)) {
                                                ers = ers2;
                                                break;
                                            }
                                        }
                                    } else
                                        setRettangoliSecondari.add(ers);
                                    ers.aggiungiRitardoSecondario(rs, rect2);
                                }
                            }
                        }
                    }
                }
            }
            g2d.setStroke(s);
        }

        // Puts back the colour and clip saved at the start, so other layers are unaffected.
        g2d.setColor(c);
        g2d.setClip(clip);

    }

    /**
     * Checks in priority order: labels of trains without a plan, then circulated segments, then
     * secondary-delay rectangles, and otherwise defers to the superclass. trenoCircolatoHover is
     * cleared first, so it only stays set while the cursor is on a trace.
     */
    @Override
    public Collection<OggettoGrafico> updateOggettiHover() {

        trenoCircolatoHover = null;

        Collection<OggettoGrafico> c = new HashSet<>();

        for (EtichettaTrenoOrarioGraficoSenzaPianificato value : mapEtichetteTreniSenzaPianificato.values()) {
            if (value.contienePunto(getPosizioneHoverCursore(), false)) {
                c.add(value);
                setOggettiHover(c);
                return c;
            }
        }

        Point2D.Double pos = getPosizioneHoverCursore();
        for (IDTreno idt : mapTracceCircolato.keySet()) {
            for (Integer gg : mapTracceCircolato.get(idt).keySet()) {
                for (Line2D.Double line : mapTracceCircolato.get(idt).get(gg)) {
                    // A 2×2 square around the cursor gives one pixel of tolerance on thin lines.
                    if (line.intersects(pos.x - 1, pos.y - 1, 2, 2)) {
                        TrenoGiornata tg = new TrenoGiornata(idt, gg);
                        // A segment hit counts only when that train-day already has labels;
                        // otherwise the search goes on to the next segment.
                        if (mapEtichetteTreniCircolato.containsKey(tg)) {
                            c.addAll(mapEtichetteTreniCircolato.get(tg).values());
                            trenoCircolatoHover = tg;
                            setOggettiHover(c);
                            return c;
                        }
                    }
                }
            }
        }

        // Every rectangle that contains the cursor is collected, not just the first. This lets
        // overlapping delays be opened together on double-click.
        for (ElementoRitardoSecondario ers : setRettangoliSecondari) {
            if (ers.getRettangoloRitardo().contains(pos)) {
                c.add(ers);
                setOggettiHover(c);
            }
        }

        if (!c.isEmpty())
            return c;

        // Reached only when nothing in this layer is under the cursor.
        return super.updateOggettiHover();

    }

    /**
     * Only the first hovered object is checked. When it is a label of a train without a plan and a
     * menu exists for its number, the menu is shown at the cursor and the event is consumed.
     * Otherwise the superclass handles it.
     */
    @Override
    public boolean clickDestro(MouseEvent evt) {

        if (!getOggettiHover().isEmpty()) {

            OggettoGrafico og = getOggettiHover().iterator().next();
            if (og instanceof EtichettaTrenoOrarioGraficoSenzaPianificato) {
                EtichettaTrenoOrarioGraficoSenzaPianificato etichetta =
                        (EtichettaTrenoOrarioGraficoSenzaPianificato) og;
                JPopupMenu menu = ((StoricoTracce) layerOrarioGrafico.orarioGraficoBase).getMenuTrenoSenzaPianificato(etichetta.numeroTreno);
                if (menu != null) {
                    menu.show(
                            layerOrarioGrafico.orarioGraficoBase,
                            (int) getPosizioneHoverCursore().x,
                            (int) getPosizioneHoverCursore().y
                    );
                    return true;
                }
            }
        }

        return super.clickDestro(evt);
    }

    /**
     * Groups the secondary delays of all hovered rectangles by train, passage and day, and opens
     * one analysis frame with them. The station id comes from the last rectangle processed, taken
     * from route entry passaggio-1 as in painting.
     */
    @Override
    public boolean doppioClick(MouseEvent evt) {
        Integer idLoc = null;
        Map<TrenoPassaggioGiornata, List<RitardoSecondario>> mapRitardi = new HashMap<>();
        for (OggettoGrafico og : getOggettiHover()) {
            if (og instanceof ElementoRitardoSecondario) {
                ElementoRitardoSecondario ers = (ElementoRitardoSecondario) og;
                TrenoPassaggioGiornata tpg = new TrenoPassaggioGiornata(
                        ers.getIdTreno(),
                        ers.getPassaggio(),
                        ers.getGiornata()
                );
                idLoc = interfacciaOrario.getTreni().getPercorso(ers.getIdTreno()).get(
                        ers.getPassaggio() - 1
                ).idLocalita;
                if (!mapRitardi.containsKey(tpg)) {
                    mapRitardi.put(tpg, new ArrayList<>());
                }
                List<RitardoSecondario> rsList = mapRitardi.get(tpg);
                rsList.addAll(ers.getRettangoliRitardiSecondari().keySet());
            }
        }
        if (!mapRitardi.isEmpty()) {
            AnalisiListaRitardiSecondariFrame frame = new AnalisiListaRitardiSecondariFrame(
                    this,
                    pannelloGrafico.trenoBase,
                    idLoc,
                    getTipoCodice(),
                    mapRitardi
            );
            frame.setVisible(true);
            return true;
        }
        return super.doppioClick(evt);
    }

    /**
     * Runs after the other content so labels sit on top. It does nothing when circulated labels
     * are hidden and trains without a plan are not drawn.
     */
    @Override
    public void disegnaAllaFine(Graphics2D g2d, Map<Integer, Double> mapYCorretteLocalita) {

        if (!visualizzazioneEtichettaTrenoCircolato.isVisibile() && !disegnaTreniSenzaPianificato)
            return;

        Shape clip = g2d.getClip();
        Rectangle2D.Double rOrig = layerOrarioGrafico.getRettangoloContenuto(g2d);
        Rectangle2D.Double r = new Rectangle2D.Double(
                rOrig.x + 1,
                rOrig.y + 1,
                rOrig.width - 2,
                rOrig.height - 1
        );
        g2d.setClip(r);

        Color c = g2d.getColor();
        Stroke s = g2d.getStroke();
        AffineTransform at = getTransform();

        g2d.setColor(coloreCircolatoSenzaPianificato);
        // The first hovered or selected label of a train without a plan picks out its trace. That
        // trace is drawn at full width and the others at one fifth, so a width of 1 becomes 0.2.
        String numeroTrenoSenzaPianificatoHover = Stream.concat(
                        getOggettiHover().stream(),
                        getOggettiSelezionati().stream())
                .filter(o -> o instanceof EtichettaTrenoOrarioGraficoSenzaPianificato)
                .map(o -> ((EtichettaTrenoOrarioGraficoSenzaPianificato) o).numeroTreno)
                .findFirst()
                .orElse(null);
        // Every label is hidden first, and only those whose trace reaches the label area are shown
        // again below.
        for (EtichettaTrenoOrarioGraficoSenzaPianificato etichetta : mapEtichetteTreniSenzaPianificato.values())
            etichetta.setVisibile(false);
        if (disegnaTreniSenzaPianificato) {

            // Labels are kept 25 px inside the content edges on every side.
            Rectangle2D.Double clipEtichette = new Rectangle2D.Double(rOrig.x + 25, rOrig.y + 25, rOrig.width - 50, rOrig.height - 50);
            for (Map.Entry<Integer, TreeSet<DatiPercorsoTrenoSenzaPianificato>> e : mapTreniSenzaPianificato.entrySet()) {

                TreeSet<DatiPercorsoTrenoSenzaPianificato> percorso =
                        e.getValue();

                if (percorso.isEmpty())
                    continue;

                boolean etichettaPosizionata = false;
                Point2D.Double coordinateEtichetta = null;
                Double angoloEtichetta = null;
                String numeroTreno = percorso.iterator().next().numeroTreno;
                g2d.setStroke(new BasicStroke(numeroTreno.equals(numeroTrenoSenzaPianificatoHover) ? spessoreCircolatoSenzaPianificato : spessoreCircolatoSenzaPianificato / 5f));
                for (DatiPercorsoTrenoSenzaPianificato dp : percorso) {
                    // Crossing midnight: entry 86000 and exit 400 draw two copies, 86000→86800 and
                    // -400→400, so the trace appears at both ends of the day. Such segments never
                    // carry the label.
                    if (dp.secondiIngresso > dp.secondiUscita) {
                        double xSrc = getXSuPannello(at, dp.secondiIngresso);
                        double xDst = getXSuPannello(at, dp.secondiUscita + 86400);
                        double ySrc = getYCorrettoProvenienzaArco(mapYCorretteLocalita, dp.idArco);
                        double yDst = getYCorrettoDestinazioneArco(mapYCorretteLocalita, dp.idArco);
                        g2d.drawLine((int) xSrc, (int) ySrc, (int) xDst, (int) yDst);
                        xSrc = getXSuPannello(at, dp.secondiIngresso - 86400);
                        xDst = getXSuPannello(at, dp.secondiUscita);
                        g2d.drawLine((int) xSrc, (int) ySrc, (int) xDst, (int) yDst);
                    } else {
                        double xSrc = getXSuPannello(at, dp.secondiIngresso);
                        double xDst = getXSuPannello(at, dp.secondiUscita);
                        double ySrc = getYCorrettoProvenienzaArco(mapYCorretteLocalita, dp.idArco);
                        double yDst = getYCorrettoDestinazioneArco(mapYCorretteLocalita, dp.idArco);
                        g2d.drawLine((int) xSrc, (int) ySrc, (int) xDst, (int) yDst);
                        if (!etichettaPosizionata) {
                            // The label goes at the midpoint of the first segment's part inside
                            // the label area, rotated along it. A segment outside that area
                            // returns null and the next one is tried.
                            Line2D.Double l2d = Utils.clipLinea(xSrc, ySrc, xDst, yDst, clipEtichette);
                            if (l2d != null) {
                                coordinateEtichetta = new Point2D.Double();
                                coordinateEtichetta.x = (l2d.x1 + l2d.x2) / 2;
                                coordinateEtichetta.y = (l2d.y1 + l2d.y2) / 2;
                                angoloEtichetta = Math.atan2(l2d.y2 - l2d.y1, l2d.x2 - l2d.x1);
                                etichettaPosizionata = true;
                            }
                        }
                    }
                }
                // A label that already exists for this number is reused, and a new one is made
                // otherwise. Labels stay hidden when no segment reached the label area or when the
                // flag is off.
                if (etichettaPosizionata && mostraEtichetteTreniSenzaPianificato) {
                    EtichettaTrenoOrarioGraficoSenzaPianificato etichetta = null;
                    if (mapEtichetteTreniSenzaPianificato.containsKey(numeroTreno)) {
                        etichetta = mapEtichetteTreniSenzaPianificato.get(numeroTreno);
                    } else {
                        etichetta = new EtichettaTrenoOrarioGraficoSenzaPianificato(
                                this, coordinateEtichetta, numeroTreno
                        );
                        mapEtichetteTreniSenzaPianificato.put(
                                numeroTreno, etichetta);
                    }
                    // A horizontal label position forces angle 0, whatever the slope of the
                    // segment.
                    preparaEtichettaTreno(g2d, etichetta,
                            posizioneEtichettaTreno.isOrizzontale() ? 0 : angoloEtichetta, coordinateEtichetta);
                    etichetta.setVisibile(true);
                }
            }
            // Labels are drawn in a separate pass after all traces, so no trace is drawn over a
            // label.
            for (EtichettaTrenoOrarioGraficoSenzaPianificato etichetta : mapEtichetteTreniSenzaPianificato.values())
                if (etichetta.isVisibile())
                    etichetta.disegna(g2d, Defaults.TipoRappresentazione.STANDARD);
        }


        if (disegnaCircolato && visualizzazioneEtichettaTrenoCircolato.isVisibile()) {
            // All circulated labels are hidden first; the placement loop re-shows those it
            // positions.
            for (TrenoGiornata tg : mapEtichetteTreniCircolato.keySet())
                for (Integer i : mapEtichetteTreniCircolato.get(tg).keySet())
                    mapEtichetteTreniCircolato.get(tg).get(i).setVisibile(false);
            Rectangle2D.Double clipEtichette = new Rectangle2D.Double(rOrig.x + 25, rOrig.y + 25, rOrig.width - 50, rOrig.height - 50);
            for (IDTreno idt : circolatoDaDisegnare.keySet()) {
                if (circolatoDaDisegnare.get(idt) == null) continue;
                // A TreeMap keeps days in ascending order. Each day's list holds that day's arc
                // crossings with the train number and the planned departure and arrival taken from
                // route entries passaggio-1 and passaggio.
                Map<Integer, List<DatiPercorsoTrenoCircolato>> circolatoPerGiornata = new TreeMap<>();
                for (Integer pass : circolatoDaDisegnare.get(idt).keySet()) {
                    Set<ElementoPercorsoArcoRelativo> setGiornatePassaggio = circolatoDaDisegnare.get(idt).get(pass);
                    for (ElementoPercorsoArcoRelativo epar : setGiornatePassaggio) {
                        if (epar.getGiornata() != null &&
                                epar.differenzaIngresso != null &&
                                epar.differenzaUscita != null) {
                            if (!circolatoPerGiornata.containsKey(epar.getGiornata())) {
                                circolatoPerGiornata.put(epar.getGiornata(), new ArrayList<>());
                            }
                            // Two train sources are handled. With the file interface, an exception
                            // while reading leaves that element out of the list. Any other source
                            // adds nothing.
                            if (interfacciaTreni instanceof Treni) {
                                circolatoPerGiornata.get(epar.getGiornata()).add(new DatiPercorsoTrenoCircolato(epar,
                                        interfacciaOrario.getTreni().getNumeroTreno(idt),
                                        interfacciaOrario.getTreni().getPercorso(idt).get(epar.passaggio - 1).oraPartenza,
                                        interfacciaOrario.getTreni().getPercorso(idt).get(epar.passaggio).oraArrivo,
                                        epar.getGiornata()
                                ));
                            } else if (interfacciaTreni instanceof InterfacciaFile) {
                                InterfacciaFile iFile = (InterfacciaFile) interfacciaTreni;
                                try {
                                    String numeroTreno = iFile.getNumeroTreno(idt);
                                    circolatoPerGiornata.get(epar.getGiornata()).add(new DatiPercorsoTrenoCircolato(epar,
                                            numeroTreno,
                                            iFile.getPercorso(idt).get(epar.passaggio - 1).oraPartenza,
                                            iFile.getPercorso(idt).get(epar.passaggio).oraArrivo,
                                            epar.getGiornata()
                                    ));
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
                for (Integer gg : circolatoPerGiornata.keySet()) {
                    TrenoGiornata tg = new TrenoGiornata(idt, gg);
                    List<DatiPercorsoTrenoCircolato> percorso =
                            circolatoPerGiornata.get(gg);
                    if (percorso == null || percorso.isEmpty())
                        continue;
                    boolean etichettaPosizionata = true;
                    Point2D.Double coordinateEtichetta = null;
                    Double angoloEtichetta = null;
                    g2d.setStroke(new BasicStroke(tg.equals(trenoCircolatoHover) ? SPESSORE_CIRCOLATO_HOVER : SPESSORE_CIRCOLATO));
                    // Each pass i puts the train-day on the i-th day counted from tempoInizio's
                    // day. The loop runs while the previous pass placed a label, or while i is
                    // below the number of day boundaries in the window. With tempoInizio 0 and
                    // secondiDurata 172800 the bound is 2, so passes 0, 1 and 2 always run.
                    for (int i = -1; etichettaPosizionata || i < (secondiDurata + tempoInizio) / 86400 - tempoInizio / 86400; ) {
                        i++;
                        etichettaPosizionata = false;
                        for (DatiPercorsoTrenoCircolato dp : percorso) {
                            // Only arcs shown on this chart count, and segments that cross
                            // midnight are skipped for labels.
                            if (!getArchi().contains(dp.getIdArco())) continue;
                            if (dp.getSecondiIngresso() > dp.getSecondiUscita()) continue;
                            // The offset (i + tempoInizio/86400 - entry/86400) days moves a
                            // segment from its own day to the pass's day. For example, with
                            // tempoInizio 90000 and entry 3600, pass 0 shifts by one day and
                            // places the entry at x(90000).
                            double xSrc = getXSuPannello(at, dp.getSecondiIngresso() + (i + (tempoInizio / 86400 - dp.getSecondiIngresso() / 86400)) * 86400);
                            double xDst = getXSuPannello(at, dp.getSecondiUscita() + (i + (tempoInizio / 86400 - dp.getSecondiIngresso() / 86400)) * 86400);
                            double ySrc = getYCorrettoProvenienzaArco(mapYCorretteLocalita, dp.getIdArco());
                            double yDst = getYCorrettoDestinazioneArco(mapYCorretteLocalita, dp.getIdArco());
                            if (etichettaPosizionata)
                                continue;
                            Line2D.Double l2d = Utils.clipLinea(xSrc, ySrc, xDst, yDst, clipEtichette);
                            if (l2d == null)
                                continue;
                            coordinateEtichetta = new Point2D.Double();
                            coordinateEtichetta.x = (l2d.x1 + l2d.x2) / 2;
                            coordinateEtichetta.y = (l2d.y1 + l2d.y2) / 2;
                            angoloEtichetta = Math.atan2(l2d.y2 - l2d.y1, l2d.x2 - l2d.x1);
                            etichettaPosizionata = true;
                            break;
                        }
                        // Each (train-day, i) keeps its own label, which is reused when present.
                        // The font set by setFontNumeriTreno is reapplied on every paint.
                        if (etichettaPosizionata) {
                            if (visualizzazioneEtichettaTrenoCircolato != VisualizzazioneEtichettaTreno.MAI) {
                                EtichettaTrenoOrarioGraficoCircolato etichetta = null;
                                if (mapEtichetteTreniCircolato.containsKey(tg) && mapEtichetteTreniCircolato.get(tg).containsKey(i)) {
                                    etichetta = mapEtichetteTreniCircolato.get(tg).get(i);
                                } else {
                                    etichetta = new EtichettaTrenoOrarioGraficoCircolato(
                                            this, coordinateEtichetta, tnf.getNumeroTrenoFormattato(interfacciaTreni, idt, 1, separatoreNumeroTreno)
                                    );
                                    if (!mapEtichetteTreniCircolato.containsKey(tg))
                                        mapEtichetteTreniCircolato.put(tg, new HashMap<>());
                                    mapEtichetteTreniCircolato.get(tg).put(i, etichetta);
                                }
                                etichetta.setFont(fontEtichetteCircolato);
                                preparaEtichettaTreno(g2d, etichetta,
                                        posizioneEtichettaTreno.isOrizzontale() ? 0 : angoloEtichetta, coordinateEtichetta);
                                etichetta.setVisibile(true);
                            }
                        } else {
                            // A pass that places nothing removes the labels at index i and above,
                            // dropping repetitions that are no longer in view.
                            if (mapEtichetteTreniCircolato.containsKey(tg)) {
                                Set<Integer> ecSet = new HashSet<>();
                                for (Integer j : mapEtichetteTreniCircolato.get(tg).keySet())
                                    if (j >= i)
                                        ecSet.add(j);
                                for (Integer j : ecSet)
                                    mapEtichetteTreniCircolato.get(tg).remove(j);
                            }
                        }
                    }
                }
            }
            for (TrenoGiornata tg : mapEtichetteTreniCircolato.keySet()) {
                for (EtichettaTrenoOrarioGraficoCircolato etichetta : mapEtichetteTreniCircolato.get(tg).values()) {
                    // SEMPRE draws every visible label. ONMOUSEOVER draws only the labels of the
                    // hovered train-day. MAI never creates labels, so nothing is drawn for it.
                    if ((etichetta.isVisibile() && visualizzazioneEtichettaTrenoCircolato == VisualizzazioneEtichettaTreno.SEMPRE) ||
                            (etichetta.isVisibile() && visualizzazioneEtichettaTrenoCircolato == VisualizzazioneEtichettaTreno.ONMOUSEOVER && tg.equals(trenoCircolatoHover)))
                        etichetta.disegna(g2d, Defaults.TipoRappresentazione.STANDARD);
                }
            }
        }


        g2d.setColor(c);
        g2d.setClip(clip);
        g2d.setStroke(s);
    }

    /**
     * Hiding circulated labels throws the label objects away, so they are rebuilt when labels
     * become visible again.
     */
    void setVisualizzazioneEtichettaTrenoCircolato(VisualizzazioneEtichettaTreno v) {
        visualizzazioneEtichettaTrenoCircolato = v;
        if (!v.isVisibile())
            mapEtichetteTreniCircolato.clear();
    }

    @Override
    public String getNumeroTreno(IDTreno idTreno) {
        // getOrDefault evaluates its second argument first, so the interface is queried even when
        // the planned number exists.
        return mapNumeriTreno.getOrDefault(idTreno, interfacciaTreni.getNumeroTreno(idTreno));
    }

    public void setDisegnaFasceRitardi(boolean disegnaFasceRitardi) {
        this.disegnaFasceRitardi = disegnaFasceRitardi;
    }

    public void setDisegnaCircolato(boolean disegnaCircolato) {
        this.disegnaCircolato = disegnaCircolato;
    }

    /**
     * Clearing the hit areas when secondary delays are turned off stops hover from finding
     * rectangles that are no longer drawn.
     */
    public void setDisegnaRitardiSecondari(boolean disegnaRitardiSecondari) {
        this.disegnaRitardiSecondari = disegnaRitardiSecondari;
        if (!disegnaRitardiSecondari)
            setRettangoliSecondari.clear();
    }

    public void setDisegnaPartePrimariaRitardiSecondari(boolean disegnaPartePrimariaRitardiSecondari) {
        this.disegnaPartePrimariaRitardiSecondari = disegnaPartePrimariaRitardiSecondari;
    }

    public void setDisegnaMedie(boolean disegnaMedie) {
        this.disegnaMedie = disegnaMedie;
    }

    public void setDisegnaMediane(boolean disegnaMediane) {
        this.disegnaMediane = disegnaMediane;
    }

    /**
     * The font for circulated labels is stored and applied at the next paint. Labels of trains
     * without a plan are updated at once, and the back buffer is invalidated so the change is
     * repainted.
     */
    @Override
    protected void setFontNumeriTreno(Font f) {
        fontEtichetteCircolato = f;
        for (EtichettaTrenoOrarioGraficoSenzaPianificato etog : mapEtichetteTreniSenzaPianificato.values())
            etog.setFont(f);
        super.setFontNumeriTreno(f);
        invalidaBackBuffer();
    }

    /**
     * With the planned layer hidden, selection and secondary-delay hover no longer highlight bands
     * or thicken traces.
     */
    public void setDisegnaPianificato(boolean disegnaPianificato) {
        this.disegnaPianificato = disegnaPianificato;
    }

    /**
     * A new map replaces the old one. When a train appears more than once, the number of its last
     * element wins.
     */
    void aggiornaMappaNumeriTreno(List<ElementoPercorsoArcoAssoluto> pianificato) {
        mapNumeriTreno = new HashMap<>();
        for (ElementoPercorsoArcoAssoluto epa : pianificato)
            mapNumeriTreno.put(epa.idTreno, epa.numeroTreno);
    }


    void setFasceDaDisegnare(Map<IDTreno, Map<Integer, Set<FasciaRitardo>>> fasce) {
        this.fasceDaDisegnare = fasce;
    }

    /**
     * Passing null restores the default colour.
     */
    void setColoreCircolatoSenzaPianificato(Color colore) {
        if (colore == null)
            coloreCircolatoSenzaPianificato = COLORE_PREDEFINITO_CIRCOLATO_SENZA_PIANIFICATO;
        else
            coloreCircolatoSenzaPianificato = colore;
    }

    void setMostraEtichetteTreniSenzaPianificato(boolean b) {
        mostraEtichetteTreniSenzaPianificato = b;
    }

    void setSpessoreMedia(Float spessore) {
        spessoreMedie = spessore;
    }

    void setSpessoreMediana(Float spessore) {
        spessoreMediane = spessore;
    }

    void setSpessorePianificato(Float spessore) {
        setSpessorePianificatoFisso(spessore);
    }

    void setSpessoreCircolatoSenzaPianificato(Float spessore) {
        spessoreCircolatoSenzaPianificato = spessore;
    }

    /**
     * Narrows the filter to one train. setPercorsi shows all trains again.
     */
    void mostraSoloQuestoTreno(IDTreno idTreno) {
        treniDaDisegnare.clear();
        treniDaDisegnare.add(idTreno);
    }

    void mostraAncheQuestoTreno(IDTreno idTreno) {
        treniDaDisegnare.add(idTreno);
    }

    void nonMostrareQuestoTreno(IDTreno idTreno) {
        treniDaDisegnare.remove(idTreno);
    }

    /**
     * Loading new routes makes every train in them visible again and records the full set for
     * getListaNumeriTrenoTreniPresenti.
     */
    @Override
    void setPercorsi(TreeSet<DatiPercorso> percorsi) {
        super.setPercorsi(percorsi);
        this.treniDaDisegnare = new HashSet<>();
        this.setTreni = new HashSet<>();
        for (DatiPercorso dp : percorsi) {
            this.treniDaDisegnare.add(dp.idTreno);
            this.setTreni.add(dp.idTreno);
        }
    }

    /**
     * Lists trains hidden by the filter as well, and skips trains the interface gives no number
     * for.
     */
    protected List<String> getListaNumeriTrenoTreniPresenti() {
        LinkedList<String> l = new LinkedList<>();
        for (IDTreno idTreno : setTreni) {
            String numero = interfacciaTreni.getNumeroTreno(idTreno);
            if (numero != null)
                l.add(numero);
        }

        return l;
    }

    /**
     * Expected as a percentage from 0 to 100; it is used when the rectangle colours are built on
     * the next paint.
     */
    void setTrasparenzaRitardiSecondariNonSelezionati(int trasparenza) {
        percentualeTrasparenzaRitardiSecondariNonSelezionati = trasparenza;
    }

    /**
     * Selecting a delay triggers a repaint, so that only that delay is drawn, at full opacity.
     */
    void selezionaRitardoSecondario(RitardoSecondario rs) {
        ritardoSecondarioSelezionato = rs;
        ((StoricoTracce) layerOrarioGrafico.orarioGraficoBase).repaint();
    }

    /**
     * Clears the selection and repaints, so all secondary delays return with per-day opacity.
     */
    void annullaSelezioneRitardoSecondario() {
        ritardoSecondarioSelezionato = null;
        ((StoricoTracce) layerOrarioGrafico.orarioGraficoBase).repaint();
    }
}
