package com.cymelia.orarioGrafico;
import com.cymelia.base.eventi.SelezioneTrenoEvent;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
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
import javax.swing.UIManager;

public class LayerContenutoOrarioGrafico extends LayerGrafico implements SelezioneTrenoEvent {
    protected LayerOrarioGrafico layerOrarioGrafico;
    private LinkedList<Integer> listaArchiDiretti;
    private LinkedList<Integer> listaArchiInversi;
    private Map<Integer, DatiArco> mapArchi;
    protected LinkedList<LocalitaOrarioGrafico> listaLocalitaOrarioGrafico;
    private TreeSet<DatiPercorso> percorsi;
    protected int tempoInizio;
    protected int secondiDurata;
    private int scalaYArchi = 1;
    private Map<Integer, LocalitaOrarioGrafico> mapLocalitaOrarioGrafico;

    private static double SEMIINTERDISTANZA_ARCHI_BINARI_A_LATO = 2;

    //tacche temporali
    int intervalloTaccheCorte = INTERVALLO_TACCHE_CORTE_DEFAULT;

    int intervalloTaccheLunghe = INTERVALLO_TACCHE_LUNGHE_DEFAULT;
    int intervalloTaccheGrigie = INTERVALLO_TACCHE_GRIGIE_DEFAULT;

    // semilunghezza_tacche_corte; mezza lunghezza delle tacche corte per ogni lato del punto in cui esse vanno posizionate
    private int SEMILUNGHEZZA_TACCHE_CORTE = 2;
    private int SEMILUNGHEZZA_TACCHE_LUNGHE = 5;
    protected static Color COLORE_STRUTTURA = new Color(60, 60, 60);
    private static Color COLORE_ARCHI_SEMPLICI_NOISE = new Color(210, 210, 210, 255);
    private static Color COLORE_ARCHI_DOPPI_NOISE = new Color(240, 240, 240, 255);
    private static Color COLORE_ARCHI_SEMPLICI = new Color(210, 210, 210);
    private static Color COLORE_ARCHI_DOPPI = new Color(240, 240, 240);
    private static Color COLORE_LINEE_INTERDISTANZE = new Color(140, 140, 140);
    private Color COLORE_TACCHE_GRIGIE = new Color(160, 160, 160);
    private DecimalFormat decimalFormatOre = new DecimalFormat("00");
    private DecimalFormat decimalFormatDistanze = new DecimalFormat("0.0");
    private static int DISTANZA_ORE_DA_BORDO = 8;
    private static int DISTANZA_ORE_DA_BORDO_INFERIORE = 20;
    protected InterfacciaOrario interfacciaOrario;
    protected InterfacciaTreni interfacciaTreni;
    private Map<String, EtichettaTrenoOrarioGrafico> mapDescrittoreEtichetta;
    private LinkedList<Boolean> listaArchiDirettiIsFSB;
    private Rectangle2D.Double rettangoloContenuto = null;
    private ModalitaNascondiStazioni modalitaNascondiStazioni = ModalitaNascondiStazioni.NESSUNO;
    private Collection<Integer> categoriePermesse = new HashSet<>();
    private Collection<Integer> collezioniPermesse = new HashSet<>();
    protected PosizioneEtichettaTreno posizioneEtichettaTreno = PosizioneEtichettaTreno.INCLINATA;
    protected VisualizzazioneEtichettaTreno visualizzazioneEtichettaTreno = VisualizzazioneEtichettaTreno.ONMOUSEOVER;
    private boolean mostraBinariALato = false;
    private boolean mostraInterdistanze = false;
    private boolean mostraKmPoints = false;
    private boolean mostraOreSotto = true;
    private boolean mostraOreSopra = true;
    private boolean usaColoriTipoDiArcoCustom = false;
    private Map<String, IDTreno> mapDescrittoreTreno = new HashMap<>();
    private Map<IDTreno, Set<String>> mapTrenoDescrittori = new HashMap<>();
    private Map<IDTreno, TrenoOrarioGrafico> mapTrenoOrarioGrafico = new HashMap<>();
    private TreeMap<String, List<TrenoOrarioGrafico>> treniPerCollezione = new TreeMap<>();
    private Map<Integer, Map<Integer, DatiArcoLocalita>> mapLocalitaArchiLocalita;
    private int ALTEZZA_LOCALITA_BINARI_A_LATO = 12;
    protected boolean disegnaPianificato = true;
    private boolean mostraDirezioneNormale = true;
    private boolean mostraDirezioneInversa = true;
    private boolean disegnaOreArrivoPartenza;
    private boolean mostraTempiSostaEPercorrenza = false;
    private TreeSet<ElementoBlocco> gradiniOccupazione;
    private List<ElementoPunto> traccia;
    private List<ElementoCerchio> conflitti;

    @Override
    public void disegna(Graphics2D g2d) {
        // Every Graphics2D setting changed below (color, clip, transform, font) is restored at the
        // end from the values saved here, so callers get the context back as they passed it.
        Color c = g2d.getColor();
        Shape clip = g2d.getClip();
        g2d.setFont(TrenoMain.isCustomLookAndFeel()
            ? UIManager.getFont("verySmallDefaultFont")
            : new Font("Tahoma", Font.PLAIN, 11));
        // The layer transform is kept apart from the one installed further down: it is used only
        // to map time values to screen x, while the y values come already corrected from
        // mapYCorretteLocalita.
        AffineTransform at = getTransform();

        // calcola il rettangolo del contenuto se non ancora fatto
        if (rettangoloContenuto == null) setRettangoloContenuto(layerOrarioGrafico.getRettangoloContenuto(g2d));

        // clip normale
        Rectangle2D.Double rettangoloContenutoOriginale = rettangoloContenuto;

        //clip per le archi di collegamento, ecc
        Rectangle2D.Double rettangoloContenutoRidimensionato = new Rectangle2D.Double(rettangoloContenutoOriginale.x + 1, rettangoloContenutoOriginale.y + 1, rettangoloContenutoOriginale.width - 2, rettangoloContenutoOriginale.height - 2);

        //clip per le tacche corte, lunghe e grigie
        Rectangle2D.Double rettangoloContenutoTacche = new Rectangle2D.Double(rettangoloContenutoRidimensionato.x, rettangoloContenutoRidimensionato.y - 20, rettangoloContenutoRidimensionato.width, rettangoloContenutoRidimensionato.height + 30);

        // The hour labels sit outside the content on every side, so their clip is 20 pixels larger
        // all around.
        Rectangle2D.Double rettangoloContenutoOre = new Rectangle2D.Double(rettangoloContenutoRidimensionato.x - 20, rettangoloContenutoRidimensionato.y - 20, rettangoloContenutoRidimensionato.width + 40, rettangoloContenutoRidimensionato.height + 40);

        // The station labels are drawn to the left of the content, so their clip spans the whole
        // panel width and 15 pixels above and below.
        Rectangle2D.Double rettangoloContenutoEtichetteLocalita = new Rectangle2D.Double(0, rettangoloContenutoOriginale.y - 15, pannelloGrafico.getWidth(), rettangoloContenutoOriginale.height + 30);

        //clip per le etichette delle localita con distanza inter-localita
        Rectangle2D.Double rettangoloContenutoEtichetteDistanze = new Rectangle2D.Double(0, rettangoloContenutoOriginale.y - 1, pannelloGrafico.getWidth(), rettangoloContenutoOriginale.height + 2);

        // From here on drawing uses the panel's initial transform, and x values are mapped by hand
        // with at; mixing the two would apply the zoom twice.
        AffineTransform trasformataIniziale = pannelloGrafico.getTrasformataIniziale();
        g2d.setTransform(trasformataIniziale);

        //disegna gli archi
        g2d.setClip(rettangoloContenutoRidimensionato);

        // Map from station id to screen y after the transform; each lookup below unboxes, so every
        // station named by an arc or a route in view must have an entry.
        Map<Integer, Double> mapYCorretteLocalita = getMapYCorretteLocalita(at);

        // listaArchiDiretti and listaArchiDirettiIsFSB are read at the same index, so the two
        // lists must keep the same length and order.
        for (int i = 0; i < listaArchiDiretti.size(); i++) {
            boolean isFsb = listaArchiDirettiIsFSB.get(i);
            if (usaColoriTipoDiArcoCustom) {
                // With custom colors the arc type decides the band color; when exporting the alpha
                // is forced to 255 so the saved image has no see-through bands.
                Color coloreArco = interfacciaOrario.getInfrastruttura().mapArchi().get(listaArchiDiretti.get(i)).getTipo().getColore();
                if (pannelloGrafico.isExporting())
                    g2d.setPaint(new Color(coloreArco.getRed(), coloreArco.getGreen(), coloreArco.getBlue(), 255));
                else g2d.setPaint(coloreArco);
            } else if (pannelloGrafico.isExporting())
                g2d.setPaint(isFsb ? COLORE_ARCHI_SEMPLICI : COLORE_ARCHI_DOPPI);
            else
                g2d.setPaint(isFsb ? COLORE_ARCHI_SEMPLICI_NOISE : COLORE_ARCHI_DOPPI_NOISE
                );

            // Each arc fills a band from the y of its origin station to the y of its destination;
            // the +1 on width and height closes the one-pixel gaps between bands.
            DatiArco da = mapArchi.get(listaArchiDiretti.get(i));
            double ySrc = mapYCorretteLocalita.get(da.idLocalitaProvenienza);
            double yDst = mapYCorretteLocalita.get(da.idLocalitaDestinazione);

            g2d.fillRect((int) rettangoloContenutoRidimensionato.x, (int) ySrc, (int) rettangoloContenutoRidimensionato.width + 1, (int) (yDst - ySrc) + 1);
        }

        g2d.setClip(rettangoloContenutoEtichetteLocalita);

        //disegna i binari a lato
        if (mostraBinariALato) {
            // The layout of the side tracks is rebuilt lazily, only when they are first shown.
            if (mapLocalitaArchiLocalita == null) ricalcolaMapLayoutCompleti();
            // The transform is saved because of the translate below, and put back once the side
            // tracks are drawn.
            AffineTransform at2 = g2d.getTransform();

            g2d.setColor(COLORE_STRUTTURA);
            // The side-track column is shifted left by half its width so that it is centred on the
            // x returned by getXCentraleBinariALato.
            g2d.translate(-getLarghezzaBinariALato(g2d) / 2.0, 0);
            double x = getXCentraleBinariALato(g2d);
            disegnaBinariALato(g2d, mapYCorretteLocalita, x);

            for (int i = 0; i < listaArchiDiretti.size(); i++) {
                boolean isFSB = listaArchiDirettiIsFSB.get(i);

                DatiArco da = mapArchi.get(listaArchiDiretti.get(i));
                double ySrc = mapYCorretteLocalita.get(da.idLocalitaProvenienza);
                double yDst = mapYCorretteLocalita.get(da.idLocalitaDestinazione);

                // A single-track arc is one vertical line; any other arc is two lines spaced by
                // twice SEMIINTERDISTANZA_ARCHI_BINARI_A_LATO. Both ends are trimmed by half a
                // station height so the lines stop at the station box.
                if (isFSB)
                    g2d.drawLine((int) Math.round(x), (int) Math.round(i == 0 ? ySrc + ALTEZZA_LOCALITA_BINARI_A_LATO / 2 : ySrc + ALTEZZA_LOCALITA_BINARI_A_LATO / 2), (int) Math.round(x), (int) Math.round(i == listaArchiDiretti.size() - 1 ? yDst - ALTEZZA_LOCALITA_BINARI_A_LATO / 2 : yDst - ALTEZZA_LOCALITA_BINARI_A_LATO / 2));
                else {
                    g2d.drawLine((int) Math.round(x - SEMIINTERDISTANZA_ARCHI_BINARI_A_LATO), (int) Math.round(i == 0 ? ySrc + ALTEZZA_LOCALITA_BINARI_A_LATO / 2 : ySrc + ALTEZZA_LOCALITA_BINARI_A_LATO / 2), (int) Math.round(x - SEMIINTERDISTANZA_ARCHI_BINARI_A_LATO), (int) Math.round(i == listaArchiDiretti.size() - 1 ? yDst - ALTEZZA_LOCALITA_BINARI_A_LATO / 2 : yDst - ALTEZZA_LOCALITA_BINARI_A_LATO / 2));
                    g2d.drawLine((int) Math.round(x + SEMIINTERDISTANZA_ARCHI_BINARI_A_LATO), (int) Math.round(i == 0 ? ySrc + ALTEZZA_LOCALITA_BINARI_A_LATO / 2 : ySrc + ALTEZZA_LOCALITA_BINARI_A_LATO / 2), (int) Math.round(x + SEMIINTERDISTANZA_ARCHI_BINARI_A_LATO), (int) Math.round(i == listaArchiDiretti.size() - 1 ? yDst - ALTEZZA_LOCALITA_BINARI_A_LATO / 2 : yDst - ALTEZZA_LOCALITA_BINARI_A_LATO / 2));
                }
            }
            g2d.setTransform(at2);
        }
        // The clip is set again because drawing the side tracks may have been skipped, and the
        // labels below need this clip either way.
        g2d.setClip(rettangoloContenutoEtichetteLocalita);


        FontMetrics fmVert = g2d.getFontMetrics();
        //disegna le etichette delle localita
        for (LocalitaOrarioGrafico log : listaLocalitaOrarioGrafico) {
            VisualizzazioneTipoDiLocalita vtdl = getVisualizzazioneTipoDiLocalita(log.localita.getTipo());
            if (!modalitaNascondiStazioni.isNascondiEtichette() && vtdl != null && vtdl.isLabelVisible()) {

                // Adding a third of the ascent lowers the text so that it looks centred on the
                // station line rather than hanging under it.
                double yCorretto = mapYCorretteLocalita.get(log.localita.getID()) + fmVert.getAscent() / 3;

                // The label is put to the left of the content, past the side-track and km columns,
                // with a 5 pixel gap; its offset is the text centre, hence the half width.
                log.etichettaLocalitaOrarioGrafico.setOffset(rettangoloContenutoRidimensionato.x - getLarghezzaBinariALato(g2d) - getLarghezzaKmPoints(g2d) - log.etichettaLocalitaOrarioGrafico.getRectangleTesto(g2d).width / 2.0 - 5.0, yCorretto);
                log.etichettaLocalitaOrarioGrafico.disegna(g2d, Defaults.TipoRappresentazione.STANDARD);
            }
        }

        //disegna le tacche temporali
        if (mostraOreSopra || mostraOreSotto) {

            //y di partenza delle tacche
            int y = (int) rettangoloContenutoRidimensionato.y;

            // This variable is not read in this block; only the top and bottom blocks below place
            // text with their own distanzaDaBordo.
            int distanzaDaBordo = -DISTANZA_ORE_DA_BORDO;

            //disegna le tacche grigie
            g2d.setClip(rettangoloContenutoTacche);

            g2d.setColor(COLORE_TACCHE_GRIGIE);
            // Gray ticks and hour lines run the whole height; their first tick is at tempoInizio
            // itself, not at a rounded time. For example, tempoInizio 3900 with a 3600 step puts
            // lines at 3900, 7500 and so on.
            for (int secondoTaccheGrigie = tempoInizio; secondoTaccheGrigie <= tempoInizio + secondiDurata; secondoTaccheGrigie += intervalloTaccheGrigie) {
                double x = getXSecondo(secondoTaccheGrigie);
                double xCorretto = at.transform(new Point2D.Double(x, 0), null).getX();

                g2d.drawLine(
                    (int) xCorretto, y,
                    (int) xCorretto, (int) (y + rettangoloContenutoRidimensionato.height));
            }

            g2d.setColor(COLORE_STRUTTURA);
            //disegna le linee delle ore
            for (int secondoTaccheOre = tempoInizio; secondoTaccheOre <= tempoInizio + secondiDurata; secondoTaccheOre += 3600) {
                double x = getXSecondo(secondoTaccheOre);
                double xCorretto = at.transform(new Point2D.Double(x, 0), null).getX();

                g2d.drawLine(
                    (int) xCorretto, y,
                    (int) xCorretto, (int) (y + rettangoloContenutoRidimensionato.height));
            }
        }

        if (mostraOreSopra) {
            //y di partenza delle tacche
            int y = (int) rettangoloContenutoRidimensionato.y;

            // Negative: the top labels are written DISTANZA_ORE_DA_BORDO pixels above the top edge
            // of the content.
            int distanzaDaBordo = -DISTANZA_ORE_DA_BORDO;

            //disegna le tacche corte sopra
            for (int secondoTaccheCorte = tempoInizio; secondoTaccheCorte <= tempoInizio + secondiDurata; secondoTaccheCorte += intervalloTaccheCorte) {
                double x = getXSecondo(secondoTaccheCorte);
                double xCorretto = at.transform(new Point2D.Double(x, 0), null).getX();

                g2d.drawLine((int) xCorretto, y - SEMILUNGHEZZA_TACCHE_CORTE, (int) xCorretto, y + SEMILUNGHEZZA_TACCHE_CORTE);
                // The second line of each pair is drawn at the bottom edge as well, so ticks show
                // on both borders even if only the top labels are on.
                g2d.drawLine((int) xCorretto, (int) (y + rettangoloContenutoRidimensionato.height - SEMILUNGHEZZA_TACCHE_CORTE), (int) xCorretto, (int) (y + rettangoloContenutoRidimensionato.height + SEMILUNGHEZZA_TACCHE_CORTE));
            }

            //disegna tacche lunghe sopra
            for (int secondoTaccheLunghe = tempoInizio; secondoTaccheLunghe <= tempoInizio + secondiDurata; secondoTaccheLunghe += intervalloTaccheLunghe) {
                double x = getXSecondo(secondoTaccheLunghe);
                double xCorretto = at.transform(new Point2D.Double(x, 0), null).getX();

                g2d.drawLine((int) xCorretto, y - SEMILUNGHEZZA_TACCHE_LUNGHE, (int) xCorretto, y + SEMILUNGHEZZA_TACCHE_LUNGHE);
                g2d.drawLine((int) xCorretto, (int) (y + rettangoloContenutoRidimensionato.height - SEMILUNGHEZZA_TACCHE_LUNGHE), (int) xCorretto, (int) (y + rettangoloContenutoRidimensionato.height + SEMILUNGHEZZA_TACCHE_LUNGHE));
            }

            //disegna numeri sopra
            g2d.setClip(rettangoloContenutoOre);
            for (int secondoIndicazioneMinuti = tempoInizio; secondoIndicazioneMinuti <= tempoInizio + secondiDurata; secondoIndicazioneMinuti += intervalloTaccheLunghe) {
                double x = getXSecondo(secondoIndicazioneMinuti);
                double xCorretto = at.transform(new Point2D.Double(x, 0), null).getX();

                // Labels are built from seconds: 27000 gives secondi 1800, so the label is ".30";
                // 28800 gives secondi 0, so it is "08.00". The % 24 wraps times past midnight, so
                // 90000 seconds shows "01.00".
                int secondi = secondoIndicazioneMinuti % 3600;
                String descrMinuti = decimalFormatOre.format(secondi / 60);

                String descr;
                if (secondi == 0) {
                    int ore = (secondoIndicazioneMinuti / 3600) % 24;
                    String descrOre = decimalFormatOre.format(ore);
                    descr = descrOre + "." + descrMinuti;
                } else {
                    descr = "." + descrMinuti;
                }

                FontMetrics fm = g2d.getFontMetrics();
                int stringWidth = fm.stringWidth(descr);
                int ascent = fm.getAscent();

                // The text is centred on the tick by shifting it left by half its measured width.
                scriviStringa(g2d, descr, (float) xCorretto - stringWidth / 2, (float) y + distanzaDaBordo);
            }
        }

        if (mostraOreSotto) {
            //y di partenza delle tacche
            int y = (int) (rettangoloContenutoRidimensionato.y + rettangoloContenutoRidimensionato.height);

            int distanzaDaBordo = DISTANZA_ORE_DA_BORDO_INFERIORE;

            //disegna le tacche corte sotto

            g2d.setClip(rettangoloContenutoTacche);
            for (int secondoTaccheCorte = tempoInizio; secondoTaccheCorte <= tempoInizio + secondiDurata; secondoTaccheCorte += intervalloTaccheCorte) {
                double x = getXSecondo(secondoTaccheCorte);
                double xCorretto = at.transform(new Point2D.Double(x, 0), null).getX();

                g2d.drawLine((int) xCorretto, y - SEMILUNGHEZZA_TACCHE_CORTE, (int) xCorretto, y + SEMILUNGHEZZA_TACCHE_CORTE);
                // Here y is already the bottom edge, so adding the height again puts this second
                // line below the clip and it does not show.
                g2d.drawLine((int) xCorretto, (int) (y + rettangoloContenutoRidimensionato.height - SEMILUNGHEZZA_TACCHE_CORTE), (int) xCorretto, (int) (y + rettangoloContenutoRidimensionato.height + SEMILUNGHEZZA_TACCHE_CORTE));
            }

            // disegna tacche lunghe sotto
            for (int secondoTaccheLunghe = tempoInizio; secondoTaccheLunghe <= tempoInizio + secondiDurata; secondoTaccheLunghe += intervalloTaccheLunghe) {
                double x = getXSecondo(secondoTaccheLunghe);
                double xCorretto = at.transform(new Point2D.Double(x, 0), null).getX();


                g2d.drawLine((int) xCorretto, y - SEMILUNGHEZZA_TACCHE_LUNGHE, (int) xCorretto, y + SEMILUNGHEZZA_TACCHE_LUNGHE);
                g2d.drawLine((int) xCorretto, (int) (y + rettangoloContenutoRidimensionato.height - SEMILUNGHEZZA_TACCHE_LUNGHE), (int) xCorretto, (int) (y + rettangoloContenutoRidimensionato.height + SEMILUNGHEZZA_TACCHE_LUNGHE));
            }

            //disegna numeri sotto
            g2d.setClip(rettangoloContenutoOre);
            for (int secondoIndicazioneMinuti = tempoInizio; secondoIndicazioneMinuti <= tempoInizio + secondiDurata; secondoIndicazioneMinuti += intervalloTaccheLunghe) {
                double x = getXSecondo(secondoIndicazioneMinuti);
                double xCorretto = at.transform(new Point2D.Double(x, 0), null).getX();

                int secondi = secondoIndicazioneMinuti % 3600;
                String descrMinuti = decimalFormatOre.format(secondi / 60);
                String descr;
                if (secondi == 0) {
                    int ore = (secondoIndicazioneMinuti / 3600) % 24;
                    String descrOre = decimalFormatOre.format(ore);
                    descr = descrOre + "." + descrMinuti;
                } else {
                    descr = "." + descrMinuti;
                }
                FontMetrics fm = g2d.getFontMetrics();
                int stringWidth = fm.stringWidth(descr);
                int ascent = fm.getAscent();

                scriviStringa(g2d, descr, (float) xCorretto - stringWidth / 2, (float) y + distanzaDaBordo);
            }
        }


        //disegna i gradini di occupazione
        if (gradiniOccupazione != null) {
            // Clip and color are saved and put back so the blocks do not change the state seen by
            // the train drawing that follows.
            Shape oldClip = g2d.getClip();
            Color oldColor = g2d.getColor();
            g2d.setClip(rettangoloContenutoRidimensionato);


            // Rectangles of one train are merged into a single Area so that neighbouring blocks
            // form one outline instead of many borders on top of one another.
            Map<IDTreno, Color> colorsByIDTreno = new HashMap<>();
            Map<IDTreno, Area> areasByIDTreno = new HashMap<>();
            if (mostraDirezioneNormale || mostraDirezioneInversa) {

                for (ElementoBlocco elementoBlocco : gradiniOccupazione) {

                    //se l'arco del blocco non è visibile continua

                    if (!listaArchiDiretti.contains(elementoBlocco.idArco) && !listaArchiInversi.contains(elementoBlocco.idArco))
                        continue;

                    // passaggio counts from 1; it is used as a 1-based index into the route, so
                    // zero or less would read outside it.
                    if (elementoBlocco.passaggio <= 0) continue;
                    DatiPercorsoLocalita dpl = interfacciaOrario.getTreni().getPercorso(elementoBlocco.idTreno).get(elementoBlocco.passaggio - 1);
                    if (dpl == null || dpl.datiPercorsoArco == null) continue;
                    int idArcoTreno = dpl.datiPercorsoArco.idArco;

                    // When exactly one direction is shown, a block is dropped if the train's own
                    // arc for that passage does not belong to the shown direction, even when the
                    // block's arc is in view.
                    if ((mostraDirezioneNormale ^ mostraDirezioneInversa) && ((!listaArchiDiretti.contains(idArcoTreno) && mostraDirezioneNormale) || (!listaArchiInversi.contains(idArcoTreno) && mostraDirezioneInversa)))
                        continue;

                    boolean isArcoDiretto = listaArchiDiretti.contains(elementoBlocco.idArco);

                    if (!interfacciaOrario.isTrenoEsistente(elementoBlocco.idTreno) || !collezioniPermesse.contains(interfacciaTreni.getCollezioneTreno(elementoBlocco.idTreno)) || !categoriePermesse.contains(interfacciaTreni.getCategoriaTreno(elementoBlocco.idTreno))) {
                        continue;
                    }

                    // The last block read for a train sets the color of the whole merged area.
                    colorsByIDTreno.put(elementoBlocco.idTreno, elementoBlocco.colore);

                    Double xInizioBlocco = getXSecondo(elementoBlocco.arcoOraDa);
                    Double xFineBlocco = getXSecondo(elementoBlocco.arcoOraA);

                    double yInizioArco = getYCorrettoProvenienzaArco(mapYCorretteLocalita, elementoBlocco.idArco);

                    // On a reversed arc the progressive distance grows upward, so the sign flips
                    // and From and To swap; this keeps the rectangle height positive in both
                    // cases.
                    Double yInizioBlocco = yInizioArco + (isArcoDiretto ? elementoBlocco.progressivaDa : (-1 * elementoBlocco.progressivaA)) * scalaYArchi * getTransform().getScaleY();
                    Double yFineBlocco = yInizioArco + (isArcoDiretto ? elementoBlocco.progressivaA : (-1 * elementoBlocco.progressivaDa)) * scalaYArchi * getTransform().getScaleY();

                    Point2D ptInizioBlocco = at.transform(new Point2D.Double(xInizioBlocco, 0), null);
                    Point2D ptFineBlocco = at.transform(new Point2D.Double(xFineBlocco, 0), null);


                    Rectangle2D.Double rettangolo = new Rectangle2D.Double(ptInizioBlocco.getX(), yInizioBlocco, ptFineBlocco.getX() - ptInizioBlocco.getX(), yFineBlocco - yInizioBlocco);
                    {


                        if (areasByIDTreno.containsKey(elementoBlocco.idTreno)) {
                            areasByIDTreno.get(elementoBlocco.idTreno).add(new Area(rettangolo));
                        } else {
                            areasByIDTreno.put(elementoBlocco.idTreno, new Area(rettangolo));
                        }
                    }
                }
            }


            for (Map.Entry<IDTreno, Area> entry : areasByIDTreno.entrySet()) {
                IDTreno idTreno = entry.getKey();


                Area area = entry.getValue();
                Color coloreBordo = colorsByIDTreno.get(idTreno);
                //coloreBordo si trasparentizza
                Color coloreSondo = new Color(coloreBordo.getRed(), coloreBordo.getGreen(), coloreBordo.getBlue(), 100);
                g2d.setColor(coloreSondo);
                g2d.fill(area);
                g2d.setColor(coloreBordo);
                g2d.draw(area);
            }

            g2d.setColor(oldColor);
            g2d.setClip(oldClip);
        }

        if (traccia != null) {
            Shape oldClip = g2d.getClip();
            Color oldColor = g2d.getColor();
            g2d.setClip(rettangoloContenutoRidimensionato);

            if (mostraDirezioneNormale || mostraDirezioneInversa) {
                for (ElementoPunto elementoPunto : traccia) {
                    // Like the blocks, a point uses passaggio as a 1-based index into the train's
                    // route.
                    if (elementoPunto.passaggio <= 0) continue;
                    DatiPercorsoLocalita dpl = interfacciaOrario.getTreni().getPercorso(elementoPunto.idTreno).get(elementoPunto.passaggio - 1);

                    if (dpl == null || dpl.datiPercorsoArco == null) continue;
                    int idArcoTreno = dpl.datiPercorsoArco.idArco;

                    boolean isVisibleDiretto = mostraDirezioneNormale && listaArchiDiretti.contains(idArcoTreno);
                    boolean isVisibleInverso = mostraDirezioneInversa && listaArchiInversi.contains(idArcoTreno);

                    if (!isVisibleDiretto && !isVisibleInverso) continue;

                    boolean isArcoDiretto = listaArchiDiretti.contains(elementoPunto.idArco);

                    if (!interfacciaOrario.isTrenoEsistente(elementoPunto.idTreno) || !collezioniPermesse.contains(interfacciaTreni.getCollezioneTreno(elementoPunto.idTreno)) || !categoriePermesse.contains(interfacciaTreni.getCategoriaTreno(elementoPunto.idTreno)))
                        continue;
                    Double yInizioArco = getYCorrettoProvenienzaArco(mapYCorretteLocalita, elementoPunto.idArco);
                    Double yFineArco = getYCorrettoDestinazioneArco(mapYCorretteLocalita, elementoPunto.idArco);

                    // A point is drawn only when both ends of its arc have a y; it is placed along
                    // the arc by percentualeArco, where 0 is the origin and 1 the destination.
                    if (yInizioArco != null && yFineArco != null) {
                        Double x = getXSecondo(elementoPunto.arcoOra);
                        Point2D punto = at.transform(new Point2D.Double(x, 0), null);
                        Double y = yInizioArco + elementoPunto.percentualeArco * (yFineArco - yInizioArco);
                        g2d.setColor(elementoPunto.colore);
                        // The ellipse is anchored at its top-left corner, not at its centre, so
                        // the dot hangs to the lower right of the point.
                        g2d.fill(new Ellipse2D.Double(punto.getX(), y, elementoPunto.dimensione, elementoPunto.dimensione));
                    }
                }

                // Clip and color are restored only inside this branch, so when both directions are
                // hidden the clip set above stays in place.
                g2d.setColor(oldColor);
                g2d.setClip(oldClip);
            }
        }

        if (conflitti != null) {
            Shape oldClip = g2d.getClip();
            Color oldColor = g2d.getColor();
            Stroke oldStroke = g2d.getStroke();
            g2d.setClip(rettangoloContenutoRidimensionato);

            for (ElementoCerchio elementoCerchio : conflitti) {
                if (!listaArchiDiretti.contains(elementoCerchio.getIdArco())
                    && !listaArchiInversi.contains(elementoCerchio.getIdArco())) {
                    continue;
                }

                boolean isArcoDiretto = listaArchiDiretti.contains(elementoCerchio.getIdArco());

                // A conflict is drawn only when its arc's direction is shown and both trains pass
                // the collection and category filters.
                if (isArcoDiretto && !mostraDirezioneNormale || !isArcoDiretto && !mostraDirezioneInversa || !collezioniPermesse.contains(interfacciaTreni.getCollezioneTreno(elementoCerchio.getIdTreno1())) || !collezioniPermesse.contains(interfacciaTreni.getCollezioneTreno(elementoCerchio.getIdTreno2())) || !categoriePermesse.contains(interfacciaTreni.getCategoriaTreno(elementoCerchio.getIdTreno1())) || !categoriePermesse.contains(interfacciaTreni.getCategoriaTreno(elementoCerchio.getIdTreno2())))
                    continue;
                double yInizioArco = getYCorrettoProvenienzaArco(mapYCorretteLocalita, elementoCerchio.getIdArco());

                Double x = getXSecondo(elementoCerchio.getArcoOra());
                Point2D punto = at.transform(new Point2D.Double(x, 0), null);
                // Unlike the blocks, the conflict progressive distance is not scaled by
                // scalaYArchi.
                Double y = yInizioArco + (isArcoDiretto ? elementoCerchio.getProgressiva() : -1.0 * elementoCerchio.getProgressiva()) * getTransform().getScaleY();
                // The circle is drawn with diameter getDiametro()/2 and centred on the point, so
                // the radius is a quarter of getDiametro(); a diameter of 20 draws a circle of
                // radius 5.
                float raggio = elementoCerchio.getDiametro() / 4.0f;
                g2d.setColor(elementoCerchio.getColore());
                g2d.setStroke(new BasicStroke(elementoCerchio.getSpessore()));
                g2d.draw(new Ellipse2D.Double(punto.getX() - raggio, y - raggio, elementoCerchio.getDiametro() / 2.0f, elementoCerchio.getDiametro() / 2.0f));
            }

            g2d.setColor(oldColor);
            g2d.setClip(oldClip);
            g2d.setStroke(oldStroke);
        }

        // Collects, per train, the arc segments actually drawn, and passes them to
        // disegnaElementiAggiuntivi.
        TreeMap<IDTreno, TreeSet<ElementoPercorsoArcoAssoluto>> ecaDisegnati = new TreeMap<>();

        //disegna i treni
        //clip per i treni: uguale al rettangolo contenuto
        g2d.setClip(rettangoloContenutoRidimensionato);

        //disegna i treni Pianificati
        GeneralPath gp = null;
        MultiColorPainter gpPainter = null;
        Map<String, GeneralPath> mapDescrittoreTrenoPath = new HashMap<>();
        for (TrenoOrarioGrafico tog : mapTrenoOrarioGrafico.values()) {
            // Shapes are rebuilt on every paint; selectors are kept only for selected trains,
            // whose selectors are updated in place below.
            tog.clearShape();
            if (!getOggettiSelezionati().contains(tog)) {
                tog.selettoriArchi.clear();
                tog.selettoriLocalita.clear();
            }
        }
        // percorsi is walked in order: one path is built from consecutive entries with the same
        // descriptor, and a new path starts whenever the descriptor changes.
        String descrittorePrecedente = null;

        Map<String, Point2D.Double> mapDescrittorePosizioniEtichetteTreni = new HashMap<>();
        Map<String, Float> mapDescrittoreAreaFuoriContenuto = new HashMap<>();
        Map<String, Double> mapDescrittoreAngoliEtichetteTreni = new HashMap<>();
        // These maps are created again on every paint, so they hold only the trains that pass the
        // filters this time.
        mapDescrittoreTreno = new HashMap<>();
        mapTrenoDescrittori = new HashMap<>();
        DatiPercorso ultimoDP = null;
        for (DatiPercorso dp : percorsi) {

            Integer idBinario = dp.idBinario;
            // With no platform given, the first default platform of the station matrix for this
            // pair of arcs is used; if there is none the platform stays null.
            if (idBinario == null) {

                MatriciStazione ms = getMatriciStazione(dp.idLocalita);
                if (ms != null) {
                    LinkedList<Integer> listaBinariDefault = ms.leggiSceltaDefaultBinari(dp.idArcoEntrante, dp.idArcoUscente, dp.tipoPassaggio, false);
                    if (listaBinariDefault != null && !listaBinariDefault.isEmpty()) {
                        idBinario = listaBinariDefault.get(0);
                    }
                }
            }

            // Skips a stop when its arcs lie only in a hidden direction, when the train fails the
            // collection or category filter, or when its station is not on the chart.
            if (!mostraDirezioneNormale && (listaArchiDiretti.contains(dp.idArcoEntrante) || listaArchiDiretti.contains(dp.idArcoUscente)) && (!mostraDirezioneInversa || (!listaArchiInversi.contains(dp.idArcoEntrante) && !listaArchiInversi.contains(dp.idArcoUscente))) || (!mostraDirezioneInversa && (listaArchiInversi.contains(dp.idArcoEntrante) || listaArchiInversi.contains(dp.idArcoUscente))) || (!collezioniPermesse.contains(interfacciaTreni.getCollezioneTreno(dp.idTreno)) || (!categoriePermesse.contains(interfacciaTreni.getCategoriaTreno(dp.idTreno)))) || !mapLocalitaOrarioGrafico.containsKey(dp.idLocalita)) {
                continue;
            }

            String descrittore = getDescrittoreIDTrenoGiornata(dp);
            mapDescrittoreTreno.put(descrittore, dp.idTreno);

            if (!mapTrenoDescrittori.containsKey(dp.idTreno)) {
                mapTrenoDescrittori.put(dp.idTreno, new HashSet<>());
            }
            mapTrenoDescrittori.get(dp.idTreno).add(descrittore);

            // A new descriptor closes the previous path: it is stored, and a TrenoOrarioGrafico is
            // created on first use and added to its collection group.
            if (!getDescrittoreIDTrenoGiornata(dp).equals(descrittorePrecedente)) {
                if (gp != null) {
                    mapDescrittoreTrenoPath.put(descrittorePrecedente, gp);

                    //aggiungi path al TrenoOrarioGrafico
                    IDTreno idTreno = mapDescrittoreTreno.get(descrittorePrecedente);
                    if (!mapTrenoOrarioGrafico.containsKey(idTreno)) {
                        TrenoOrarioGrafico tog = new TrenoOrarioGrafico(this, idTreno);
                        mapTrenoOrarioGrafico.put(idTreno, tog);
                        treniPerCollezione.computeIfAbsent(getNomeCollezioneTreno(idTreno), s -> new ArrayList<>()).add(tog);
                    }
                    mapTrenoOrarioGrafico.get(idTreno).addPath(descrittorePrecedente, gp);
                    mapTrenoOrarioGrafico.get(idTreno).addMultiColorPainter(descrittorePrecedente, gpPainter);
                }

                gp = new GeneralPath();
                gpPainter = new MultiColorPainter();
                // Clearing ultimoDP keeps a selector or segment from joining the last stop of one
                // path to the first stop of the next.
                ultimoDP = null;
            }

            Double yArrivo = getYCorrettoArrivoLocalita(mapYCorretteLocalita, dp);
            Double xArrivo = getXArrivoLocalita(dp);
            Double yPartenza = getYCorrettoPartenzaLocalita(mapYCorretteLocalita, dp);
            Double xPartenza = getXPartenzaLocalita(dp);

            if (disegnaOreArrivoPartenza && disegnaPianificato) {
                if (dp.oraArrivo != null)
                    if (xArrivo != null && yArrivo != null) {
                        // On the normal direction the arrival time is written 5 pixels above the
                        // point and the departure 15 below; on the reversed direction the offsets
                        // swap so the text stays away from the line.
                        if (listaArchiDiretti.contains(dp.idArcoEntrante) || listaArchiDiretti.contains(dp.idArcoUscente)) {
                            scriviStringa(g2d, formatOra(dp.oraArrivo), (int) at.transform(new Point2D.Double(xArrivo, 0), null).getX(), yArrivo - 5, false);
                        } else {
                            scriviStringa(g2d, formatOra(dp.oraArrivo), (int) at.transform(new Point2D.Double(xArrivo, 0), null).getX(), yArrivo + 15, false);
                        }
                    }
                // The departure is not written when it equals the arrival, so a stop with no dwell
                // shows one time only.
                if (dp.oraPartenza != null && !dp.oraPartenza.equals(dp.oraArrivo))
                    if (xPartenza != null && yPartenza != null) {
                        if (listaArchiDiretti.contains(dp.idArcoUscente) || listaArchiDiretti.contains(dp.idArcoEntrante)) {
                            scriviStringa(g2d, formatOra(dp.oraPartenza), (int) at.transform(new Point2D.Double(xPartenza, 0), null).getX(), yPartenza.floatValue() + 15.0F, true);
                        } else {
                            scriviStringa(g2d, formatOra(dp.oraPartenza), (int) at.transform(new Point2D.Double(xPartenza, 0), null).getX(), yPartenza.floatValue() - 5.0F, true);
                        }
                    }
            }


            if (xArrivo != null && yArrivo != null) {
                Point2D pCorrettoArrivo = at.transform(new Point2D.Double(xArrivo, 0), null);
                pCorrettoArrivo.setLocation(pCorrettoArrivo.getX(), yArrivo);

                boolean daEntranteOk = true;
                // A stop with no incoming arc counts as reachable; otherwise its incoming arc must
                // be in view to join it to the previous point.
                if (dp.idArcoEntrante != null)
                    daEntranteOk = listaArchiDiretti.contains(dp.idArcoEntrante) || listaArchiInversi.contains(dp.idArcoEntrante);

                // The segment from the previous stop is drawn only inside the same descriptor; the
                // label position is chosen once per descriptor, from the first segment drawn.
                if (getDescrittoreIDTrenoGiornata(dp).equals(descrittorePrecedente) && daEntranteOk) {
                    generaPosizioneEtichettaTrenoSeNonFatta(g2d, mapDescrittorePosizioniEtichetteTreni, mapDescrittoreAreaFuoriContenuto, mapDescrittoreAngoliEtichetteTreni, descrittorePrecedente, gp.getCurrentPoint(), pCorrettoArrivo);

                    IDTreno idTreno = mapDescrittoreTreno.get(descrittorePrecedente);
                    TrenoOrarioGrafico tog = mapTrenoOrarioGrafico.getOrDefault(idTreno, null);
                    if (mostraSelettoriArchi(g2d)) if (tog != null) {
                        if (getOggettiSelezionati().contains(tog)) {
                            // The arc selector sits at the midpoint of the segment.
                            Point2D.Double p = new Point2D.Double((gp.getCurrentPoint().getX() + pCorrettoArrivo.getX()) / 2.0, (gp.getCurrentPoint().getY() + pCorrettoArrivo.getY()) / 2.0);
                            if (!tog.selettoriArchi.containsKey(dp)) {
                                tog.selettoriArchi.put(dp, new SelettoreArcoOrarioGrafico(this, ultimoDP, dp, p));
                            } else {
                                tog.selettoriArchi.get(dp).setCoordinate(p.x, p.y);
                            }
                        }
                    }

                    if (mostraTempiSostaEPercorrenza) disegnaTempiPercorrenza(g2d, gp.getCurrentPoint(), pCorrettoArrivo, dp, at);

                    // gp.getCurrentPoint() is read above, before this lineTo moves it.
                    gp.lineTo(pCorrettoArrivo.getX(), pCorrettoArrivo.getY());
                    if (!ecaDisegnati.containsKey(dp.idTreno)) {
                        ecaDisegnati.put(dp.idTreno, new TreeSet<>());
                    }
                    ecaDisegnati.get(dp.idTreno).add(new ElementoPercorsoArcoAssoluto(ultimoDP, dp, null));
                    gpPainter.addDivisione(pCorrettoArrivo.getX(), getColoreDatiPercorso(dp));
                } else {
                    // When the train comes from an arc outside the chart, a short stub is drawn
                    // toward the outgoing arc's direction, so the line does not seem to start out
                    // of nowhere.
                    if (dp.idArcoUscente != null && dp.idArcoEntrante != null) {
                        if (!listaArchiDiretti.contains(dp.idArcoEntrante) && !listaArchiInversi.contains(dp.idArcoEntrante)) {
                            DatiArco daUscente = mapArchi.get(dp.idArcoUscente);
                            if (listaArchiDiretti.contains(dp.idArcoUscente)) {
                                aggiungiGambettaEntranteAPath(gp, true, pCorrettoArrivo);
                            } else if (listaArchiInversi.contains(dp.idArcoUscente)) {
                                aggiungiGambettaEntranteAPath(gp, false, pCorrettoArrivo);
                            } else {
                                gp.moveTo(pCorrettoArrivo.getX(), pCorrettoArrivo.getY());
                            }
                        } else {
                            gp.moveTo(pCorrettoArrivo.getX(), pCorrettoArrivo.getY());
                        }
                    } else {
                        gp.moveTo(pCorrettoArrivo.getX(), pCorrettoArrivo.getY());
                    }
                }
            } else {
                if (xPartenza != null && yPartenza != null) {
                    Point2D pCorrettoPartenza = at.transform(new Point2D.Double(xPartenza, 0), null);
                    pCorrettoPartenza.setLocation(pCorrettoPartenza.getX(), yPartenza);
                    // With no arrival, the path moves to the departure point whatever the previous
                    // descriptor was; the only difference is that a label position may still be
                    // chosen.
                    if (getDescrittoreIDTrenoGiornata(dp).equals(descrittorePrecedente)) {
                        generaPosizioneEtichettaTrenoSeNonFatta(g2d, mapDescrittorePosizioniEtichetteTreni, mapDescrittoreAreaFuoriContenuto, mapDescrittoreAngoliEtichetteTreni, descrittorePrecedente, gp.getCurrentPoint(), pCorrettoPartenza);
                        gp.moveTo(pCorrettoPartenza.getX(), pCorrettoPartenza.getY());
                    } else {
                        gp.moveTo(pCorrettoPartenza.getX(), pCorrettoPartenza.getY());
                    }
                }
            }

            // A station of almost zero height (below 0.0001) has no room for platforms, so arrival
            // and departure are joined by a straight line.
            if (mapLocalitaOrarioGrafico.get(dp.idLocalita).getAltezzaTempoReale() < 0.0001) {
                if (xPartenza != null && yPartenza != null) {
                    Point2D pCorrettoPartenza = at.transform(new Point2D.Double(xPartenza, yPartenza), null);
                    pCorrettoPartenza.setLocation(pCorrettoPartenza.getX(), yPartenza);
                    gp.lineTo(pCorrettoPartenza.getX(), pCorrettoPartenza.getY());
                    gpPainter.addDivisione(pCorrettoPartenza.getX(), getColoreDatiPercorso(dp));
                }
            } else if (idBinario != null && isBinarioPermesso(idBinario)) {
                double yCorrettaLocalita = mapYCorretteLocalita.get(dp.idLocalita);
                double altezzaTempoReale = mapLocalitaOrarioGrafico.get(dp.idLocalita).getAltezzaTempoReale();
                if (xArrivo != null && yArrivo != null) {
                    Point2D pCorrettoArrivo = at.transform(new Point2D.Double(xArrivo, 0), null);
                    if (dp.oraArrivo != null) {
                        // The platform y is capped at the bottom of the station's real-time band,
                        // so a platform can never be drawn below its station area.
                        gp.lineTo(pCorrettoArrivo.getX(), Math.min(getYCorrettoBinario(mapYCorretteLocalita, dp.idLocalita, idBinario), (yCorrettaLocalita + altezzaTempoReale)));
                        gpPainter.addDivisione(pCorrettoArrivo.getX(), getColoreDatiPercorso(dp));
                    } else {
                        gp.moveTo(pCorrettoArrivo.getX(), Math.min(getYCorrettoBinario(mapYCorretteLocalita, dp.idLocalita, idBinario), (yCorrettaLocalita + altezzaTempoReale)));
                    }
                } else {
                    Point2D pCorrettoPartenza = at.transform(new Point2D.Double(xPartenza, yPartenza), null);
                    gp.moveTo(pCorrettoPartenza.getX(), Math.min(getYCorrettoBinario(mapYCorretteLocalita, dp.idLocalita, idBinario), (yCorrettaLocalita + altezzaTempoReale)));
                }

                if (xArrivo != null && yArrivo != null && xPartenza != null && yPartenza != null) {
                    // caso con arrivo e partenza e binario sul percorso
                    Point2D pCorrettoPartenza = at.transform(new Point2D.Double(xPartenza, yPartenza), null);
                    gp.lineTo(pCorrettoPartenza.getX(), Math.min(getYCorrettoBinario(mapYCorretteLocalita, dp.idLocalita, idBinario), (yCorrettaLocalita + altezzaTempoReale)));
                    gpPainter.addDivisione(pCorrettoPartenza.getX(), getColoreDatiPercorso(dp));
                }

                if (xPartenza != null && yPartenza != null) {
                    Point2D pCorrettoPartenza = at.transform(new Point2D.Double(xPartenza, yPartenza), null);
                    pCorrettoPartenza.setLocation(pCorrettoPartenza.getX(), yPartenza);
                    if (dp.oraPartenza != null) {
                        gp.lineTo(pCorrettoPartenza.getX(), pCorrettoPartenza.getY());
                        gpPainter.addDivisione(pCorrettoPartenza.getX(), getColoreDatiPercorso(dp));
                    }
                }
            } else {
                if (dp.oraArrivo != null && dp.oraPartenza != null) {
                    // caso con arrivo e partenza senza binario
                    if (xPartenza != null && yPartenza != null) {
                        Point2D pCorrettoPartenza = at.transform(new Point2D.Double(xPartenza, yPartenza), null);
                        pCorrettoPartenza.setLocation(pCorrettoPartenza.getX(), yPartenza);
                        gp.lineTo(pCorrettoPartenza.getX(), pCorrettoPartenza.getY());
                        gpPainter.addDivisione(pCorrettoPartenza.getX(), getColoreDatiPercorso(dp));
                    }
                }
            }

            // When the train goes on past the chart through an arc outside it, a short stub is
            // added at departure, slanted by the direction it came from.
            if (xPartenza != null && yPartenza != null) {
                if (dp.idArcoUscente != null && dp.idArcoEntrante != null) {
                    Point2D pCorrettoPartenza = at.transform(new Point2D.Double(xPartenza, 0), null);
                    pCorrettoPartenza.setLocation(pCorrettoPartenza.getX(), yPartenza);
                    if (!listaArchiDiretti.contains(dp.idArcoUscente) && !listaArchiInversi.contains(dp.idArcoUscente)) {
                        if (listaArchiDiretti.contains(dp.idArcoEntrante)) {
                            aggiungiGambettaUscenteAPath(gp, false, pCorrettoPartenza);
                        } else if (listaArchiInversi.contains(dp.idArcoEntrante)) {
                            aggiungiGambettaUscenteAPath(gp, true, pCorrettoPartenza);
                        }
                    }
                }
            }

            IDTreno idTreno = mapDescrittoreTreno.get(getDescrittoreIDTrenoGiornata(dp));
            TrenoOrarioGrafico tog = mapTrenoOrarioGrafico.getOrDefault(idTreno, null);
            if (tog != null && getOggettiSelezionati().contains(tog)) {

                // dp comes from the loop over percorsi, so this null check never fails here.
                if (dp != null) {
                    if (dp.oraArrivo != null && dp.oraPartenza != null) {
                        Point2D pCorrettoArrivo = null;

                        if (dp.oraArrivo != null && xArrivo != null && yArrivo != null) {
                            pCorrettoArrivo = at.transform(new Point2D.Double(xArrivo, yArrivo), null);
                            pCorrettoArrivo.setLocation(pCorrettoArrivo.getX(), yArrivo);
                        }

                        Point2D pCorrettoPartenza = null;
                        if (dp.oraPartenza != null) {
                            if (xPartenza != null && yPartenza != null) {
                                pCorrettoPartenza = at.transform(new Point2D.Double(xPartenza, yPartenza), null);
                                pCorrettoPartenza.setLocation(pCorrettoPartenza.getX(), yPartenza);
                            }
                        }

                        // When only one of the two times can be placed, the other point takes its
                        // value, so the selector always gets two points.
                        if (pCorrettoArrivo == null) pCorrettoArrivo = pCorrettoPartenza;
                        if (pCorrettoPartenza == null) pCorrettoPartenza = pCorrettoArrivo;

                        //genera il selettore localita
                        Point2D.Double posizioneSelettoreLocalita = calculatePosizioneSelettoreLocalita(dp, idBinario, xArrivo, yArrivo, xPartenza, yPartenza, mapYCorretteLocalita, pCorrettoArrivo, pCorrettoPartenza);

                        if (!tog.selettoriLocalita.containsKey(dp)) {
                            DatiLocalita datiLocalita = interfacciaOrario.getInfrastruttura().mapLocalita().get(dp.idLocalita);
                            // The platform is marked unknown only for a station with platforms
                            // where none was found, not even a default one.
                            boolean binarioSconosciuto = datiLocalita.getTipo().isStazione() && !interfacciaOrario.getInfrastruttura().getBinariStazione(dp.idLocalita).isEmpty() && idBinario == null;
                            tog.selettoriLocalita.put(dp, new SelettoreLocalitaOrarioGrafico(this, dp, posizioneSelettoreLocalita, binarioSconosciuto, dp.tipoPassaggio.isTransito()));
                        } else {
                            tog.selettoriLocalita.get(dp).setCoordinate(posizioneSelettoreLocalita.x, posizioneSelettoreLocalita.y);
                        }

                        if (mostraTempiSostaEPercorrenza) disegnaTempiSosta(g2d, pCorrettoPartenza, dp, at);
                    }
                }
            }
            // Descriptor and previous stop are updated last, so every check above compares against
            // the stop before this one.
            descrittorePrecedente = getDescrittoreIDTrenoGiornata(dp);
            ultimoDP = dp;
        }

        //disegna l'ultimo gp
        if (gp != null) {
            IDTreno idTreno = mapDescrittoreTreno.get(descrittorePrecedente);
            if (!mapTrenoOrarioGrafico.containsKey(idTreno)) {
                TrenoOrarioGrafico tog = new TrenoOrarioGrafico(this, idTreno);
                mapTrenoOrarioGrafico.put(idTreno, tog);
                treniPerCollezione.computeIfAbsent(getNomeCollezioneTreno(idTreno), s -> new ArrayList<>()).add(tog);
            }
            mapDescrittoreTrenoPath.put(descrittorePrecedente, gp);
            mapTrenoOrarioGrafico.get(idTreno).addPath(descrittorePrecedente, gp);
            mapTrenoOrarioGrafico.get(idTreno).addMultiColorPainter(descrittorePrecedente, gpPainter);
        }

        disegnaElementiAggiuntivi(g2d, mapYCorretteLocalita, ecaDisegnati);


        //disegna le tacche temporali sulle linee delle localita
        g2d.setColor(COLORE_STRUTTURA);
        g2d.setClip(rettangoloContenutoRidimensionato);
        for (LocalitaOrarioGrafico log : listaLocalitaOrarioGrafico) {
            VisualizzazioneTipoDiLocalita vtdl = getVisualizzazioneTipoDiLocalita(log.localita.getTipo());
            if (!modalitaNascondiStazioni.isNascondiLinee() && vtdl != null && vtdl.getTipoLinea() != TipoLineaOrarioGrafico.NONE) {
                Stroke st = g2d.getStroke();
                g2d.setStroke(vtdl.getTipoLinea().getStrokeTacche());


                double y = mapYCorretteLocalita.get(log.localita.getID());
                // Ticks along each station line use the same steps as the border ticks, with the
                // stroke of that station type.
                for (int secondoTaccheCorte = tempoInizio; secondoTaccheCorte <= tempoInizio + secondiDurata; secondoTaccheCorte += intervalloTaccheCorte) {
                    double x = getXSecondo(secondoTaccheCorte);
                    Point2D pCorretto = at.transform(new Point2D.Double(x, 0), null);
                    pCorretto.setLocation(pCorretto.getX(), y);
                    g2d.drawLine((int) pCorretto.getX(), (int) pCorretto.getY() - SEMILUNGHEZZA_TACCHE_CORTE, (int) pCorretto.getX(), (int) pCorretto.getY() + SEMILUNGHEZZA_TACCHE_CORTE);
                }

                for (int secondoTaccheLunghe = tempoInizio; secondoTaccheLunghe <= tempoInizio + secondiDurata; secondoTaccheLunghe += intervalloTaccheLunghe) {
                    double x = getXSecondo(secondoTaccheLunghe);
                    Point2D pCorretto = at.transform(new Point2D.Double(x, 0), null);
                    pCorretto.setLocation(pCorretto.getX(), y);
                    g2d.drawLine((int) pCorretto.getX(), (int) pCorretto.getY() - SEMILUNGHEZZA_TACCHE_LUNGHE, (int) pCorretto.getX(), (int) pCorretto.getY() + SEMILUNGHEZZA_TACCHE_LUNGHE);
                }
                g2d.setStroke(st);
            }
        }


        //disegna strutture
        g2d.setClip(rettangoloContenutoRidimensionato);
        g2d.setColor(COLORE_STRUTTURA);
        LocalitaOrarioGrafico logPrecedente = null;
        // With the first station as the start, the first round draws no interdistance, as log
        // equals logPrecedente.
        if (!listaLocalitaOrarioGrafico.isEmpty()) logPrecedente = listaLocalitaOrarioGrafico.getFirst();
        int verticalEnlargement = fmVert.getAscent() / 2;
        // The clip is widened by half the ascent above and a full ascent and a half below, so km
        // and distance labels at the top and bottom stations are not cut.
        Rectangle2D.Double enlargedRectangle = new Rectangle2D.Double(rettangoloContenutoEtichetteDistanze.x, rettangoloContenutoEtichetteDistanze.y - verticalEnlargement, rettangoloContenutoEtichetteDistanze.width, rettangoloContenutoEtichetteDistanze.height + 3 * verticalEnlargement);

        for (LocalitaOrarioGrafico log : listaLocalitaOrarioGrafico) {
            VisualizzazioneTipoDiLocalita vtdl = getVisualizzazioneTipoDiLocalita(log.localita.getTipo());

            if (vtdl == null || vtdl.getTipoLinea() == TipoLineaOrarioGrafico.NONE || modalitaNascondiStazioni.isNascondiLinee()) {
                continue;
            }

            //aggiusta la y
            double yCorretto = mapYCorretteLocalita.get(log.localita.getID());

            //posizione e disegna le strutture

            {
                Stroke st = g2d.getStroke();
                g2d.setStroke(vtdl.getTipoLinea().getStroke());
                g2d.drawLine((int) rettangoloContenutoRidimensionato.x, (int) yCorretto, (int) (rettangoloContenutoRidimensionato.x + rettangoloContenutoRidimensionato.width), (int) yCorretto);
                g2d.setStroke(st);
            }

            // The station is drawn in coordinates local to its line, so the translate is undone
            // right after.
            g2d.translate((int) rettangoloContenutoRidimensionato.x, yCorretto);

            log.disegna(g2d, Defaults.TipoRappresentazione.STANDARD);
            g2d.translate(-(int) rettangoloContenutoRidimensionato.x, -yCorretto);


            g2d.setClip(enlargedRectangle);
            //disegna le km
            if (mostraKmPoints) {
                int kmPoint = getKmPointLocalita(log.localita.getID());

                FontMetrics fm = g2d.getFontMetrics();
                // Km points are in metres and shown in km with one decimal: 12345 gives "12.3".
                String str = decimalFormatDistanze.format(((double) kmPoint) / 1000.0);
                int strWidth = fm.stringWidth(str);

                scriviStringa(g2d, str, (int) rettangoloContenutoRidimensionato.x - strWidth - 4, (int) yCorretto + fm.getAscent() / 2);

            } else {
                //disegna le distanze se richiesto
                if (mostraInterdistanze) {
                    //linee
                    g2d.setColor(COLORE_LINEE_INTERDISTANZE);
                    g2d.drawLine((int) rettangoloContenutoRidimensionato.x - 20, (int) Math.round(yCorretto), (int) rettangoloContenutoRidimensionato.x, (int) Math.round(yCorretto));
                    double altezzaLog = log.getAltezzaTempoReale();
                    g2d.drawLine((int) rettangoloContenutoRidimensionato.x - 20, (int) Math.round(yCorretto + altezzaLog), (int) rettangoloContenutoRidimensionato.x, (int) Math.round(yCorretto + altezzaLog));

                    //testo
                    g2d.setColor(COLORE_STRUTTURA);
                    // logPrecedente is set at the end of each round, also for stations skipped by
                    // continue? No: a skipped station leaves it unchanged, so the distance is
                    // measured from the last station drawn.
                    if (log != logPrecedente) {
                        FontMetrics fm = g2d.getFontMetrics();
                        String str = decimalFormatDistanze.format(((double) getInterdistanza(logPrecedente.localita.getID(), log.localita.getID())) / 1000.0);
                        int strWidth = fm.stringWidth(str);

                        // The distance label sits halfway between the two station lines.
                        double yInterdistanza = (mapYCorretteLocalita.get(logPrecedente.localita.getID()) + mapYCorretteLocalita.get(log.localita.getID())) / 2.0;
                        scriviStringa(g2d, str, (int) rettangoloContenutoRidimensionato.x - strWidth - 4, (int) yInterdistanza + fm.getAscent() / 2);
                    }
                }
            }
            g2d.setClip(rettangoloContenutoRidimensionato);
            logPrecedente = log;
        }

        if (disegnaPianificato) {
            // Collections are drawn in reverse key order, so the train groups first in order end
            // up on top.
            for (List<TrenoOrarioGrafico> treni : treniPerCollezione.descendingMap().values()) {
                for (TrenoOrarioGrafico tog : treni) {
                    //colore di evidenziamento
                    boolean isHover = getOggettiHover().contains(tog);
                    if (!isHover) {
                        for (OggettoGrafico og : getOggettiHover()) {
                            // A train also counts as hovered when a hovered multi-train item lists
                            // its id.
                            if (og instanceof ElementoGraficoTreniMultipli elementoGraficoTreniMultipli && elementoGraficoTreniMultipli.getSetIdTreno().contains(tog.idTreno))
                                isHover = true;
                        }
                    }

                    boolean isSelezionato = getOggettiSelezionati().contains(tog);

                    tog.disegna(g2d, isSelezionato ? Defaults.TipoRappresentazione.SELEZIONATO : (isHover ? Defaults.TipoRappresentazione.EVIDENZIATO : Defaults.TipoRappresentazione.STANDARD));
                }
            }
            g2d.setClip(clip);
            g2d.setTransform(trasformataIniziale);
        }

        // disegna le etichette treno
        Shape lastClip = g2d.getClip();
        if (disegnaPianificato) {

            g2d.setClip(rettangoloContenutoOriginale);
            g2d.setTransform(trasformataIniziale);
            // Positions for every label are prepared even when labels are only shown on hover, so
            // they are ready at the moment the mouse reaches a train.
            if (visualizzazioneEtichettaTreno.isVisibile())
                for (Map.Entry<String, Point2D.Double> e : mapDescrittorePosizioniEtichetteTreni.entrySet()) {
                    EtichettaTrenoOrarioGrafico etog = mapDescrittoreEtichetta.get(e.getKey());
                    // Horizontal labels get angle 0; otherwise the angle saved with the position
                    // is used, and the two maps always have the same keys.
                    preparaEtichettaTreno(g2d, etog, posizioneEtichettaTreno.equals(PosizioneEtichettaTreno.ORIZZONTALE) ? 0 : mapDescrittoreAngoliEtichetteTreni.get(e.getKey()), e.getValue());
                    if (etog != null && etog.isVisibile() && visualizzazioneEtichettaTreno.isSempre())
                        etog.disegna(g2d, Defaults.TipoRappresentazione.STANDARD);
                }
        }

        g2d.setClip(lastClip);
        // disegnaAllaFine runs after everything else, so what it draws lies on top of trains and
        // labels.
        disegnaAllaFine(g2d, mapYCorretteLocalita);

        g2d.setClip(clip);
        g2d.setColor(c);
        g2d.setTransform(at);
    }

}
