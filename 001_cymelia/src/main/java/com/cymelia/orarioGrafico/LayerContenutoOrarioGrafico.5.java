package com.cymelia.orarioGrafico;
import com.cymelia.base.eventi.SelezioneTrenoEvent;
import com.cymelia.fondamentali.grafica.EtichettaGrafica;
import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.fondamentali.grafica.Utils;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.treni.Treni;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class LayerContenutoOrarioGrafico extends LayerGrafico implements SelezioneTrenoEvent {

    //////////////////////////////////////////
    // VARIABILI PRINCIPALE DEL LAYER       //
    //////////////////////////////////////////
    /** Insieme degli archi diretti. */
    private LinkedList<Integer> listaArchiDiretti;
    /** Insieme degli archi inversi. */
    private LinkedList<Integer> listaArchiInversi;
    /** Mappa degli archi. */
    private Map<Integer, DatiArco> mapArchi;
    /** Lista delle {@link LocalitaOrarioGrafico} visualizzate nel {@link OrarioGrafico}. */
    protected LinkedList<LocalitaOrarioGrafico> listaLocalitaOrarioGrafico;
    /** Lista delle distanze dei {@link DatiLocalita#getKmPoint()} delle {@link LocalitaOrarioGrafico} visualizzato nel layer. */
    private LinkedList<Integer> listaDistanzeLocalita;
    /** Tutti i {@link DatiPercorso} da visualizzare. */
    private TreeSet<DatiPercorso> percorsi;
    /** Tempo in secondi di inizio del diagramma. */
    protected int tempoInizio;
    /** Tempo in secondi di durata del diagramma, rappresenta la larghezza temporale del diagramma. */
    protected int secondiDurata;
    /** Rapporto dello zoom sull'asse y del segmento. */
    private int scalaYArchi = 1;
    /** Rapporto dello zoom sull'asse x del segmento. */
    protected int scalaX = 1;
    /** Tipo di codice utilizzato per le descrizioni delle località. */
    private IDatiTipoCodice tipoCodice = null;
    /** {@link Color} del diagramma spazio-tempo. */
    protected static Color COLORE_STRUTTURA = new Color(60, 60, 60);

    /** {@link Map} da {@link DatiCollezione#idCollezione} a {@link DatiCollezione}, serve per accedere in modo semplice i {@link DatiCollezione#archi} e le {@link DatiCollezione#localita}. */
    protected Map<Integer, DatiCollezione> mapCollezioni;
    /** {@link InterfacciaOrario}. */
    protected InterfacciaOrario interfacciaOrario;
    /** {@link InterfacciaTreni}. */
    protected InterfacciaTreni interfacciaTreni;

    /** {@link Map} dal descrittore del treno nella giornata alla relativa {@link EtichettaTrenoOrarioGrafico}. */
    private Map<String, EtichettaTrenoOrarioGrafico> mapDescrittoreEtichetta;
    private LinkedList<Boolean> listaArchiDirettiIsFSB;
    /** Segnala se il primo aggiornamento dello zoom deve ancora essere fatto. */
    private boolean primoAggiornamentoZoom = true;
    /** Rettangolo grafico che indica lo spazio effettivo utilizzato dall'OrarioGrafico. */
    private Rectangle2D.Double rettangoloContenuto = null;
    /** Se {@code true} lo zoom agisce su entrambi gli assi; altrimenti l'asse zoomato dipende dai tasti shift e ctrl. */
    private boolean forzaZoomDueAssi = true;
    /** Tipi di {@link DatiLocalita} permessi. */
    private Collection<VisualizzazioneTipoDiLocalita> tipiLocalitaPermessi = new HashSet<>();
    /** Categorie di treni permesse. */
    private Collection<Integer> categoriePermesse = new HashSet<>();
    /** Collezioni permesse. */
    private Collection<Integer> collezioniPermesse = new HashSet<>();
    /** Indica se l'etichetta del treno {@link #generaPosizioneEtichettaTrenoSeNonFatta} può assumere qualunque inclinazione oppure solo inclinazione orizzontale. */
    protected PosizioneEtichettaTreno posizioneEtichettaTreno = PosizioneEtichettaTreno.INCLINATA;
    /** {@code true}: mostra le interdistanze. */
    private boolean mostraInterdistanze = false;
    /** {@code true}: mostra i nomi dei {@link DatiLocalita#getKmPoint()} di ogni DataLocalita visualizzata nell'OrarioGrafico. */
    private boolean mostraKmPoints = false;
    /** Larghezza che devono avere i km point; viene azzerata quando va ricalcolata. */
    private Double larghezzaKmPoints;
    /** {@link Map} dal descrittore del treno nella giornata a {@link DatiTreno#idTreno} per velocizzare la generazione dei dati sul diagramma. */
    private Map<String, IDTreno> mapDescrittoreTreno = new HashMap<>();
    /** {@link Map} da {@link DatiTreno#idTreno} a {@link TrenoOrarioGrafico} per velocizzare la generazione dei dati sul diagramma. */
    private Map<IDTreno, TrenoOrarioGrafico> mapTrenoOrarioGrafico = new HashMap<>();
    /** Larghezza dei nomi delle {@link DatiLocalita#descrizioneBreve} delle {@link LocalitaOrarioGrafico}. */
    private Double larghezzaNomiLocalita = null;
    /** Attiva o disattiva la propagazione dell'evento di selezione {@link SelezioneTrenoEvent}. */
    private boolean disabilitaEventoSelezione = false;
    /** {@link DatiTreno#idTreno} selezionati. */
    private Set<IDTreno> treniSelezionati = new HashSet<>();
    private Treni.SelezioneColoreTrenoEnum usaColoriTreni = Treni.SelezioneColoreTrenoEnum.DA_TRENO;
    private boolean mostraKmPointsComeValoriAssoluti = true;

    /**
     * Walks the displayed places in order, adding for each gap the km difference times scalaYArchi
     * and, for each place, its real-time height converted back to layer units. Returns 0 for the
     * first place and null when the id is not displayed or the list is empty.
     */
    protected Double getYLocalita(int idLocalita) {
        if (listaLocalitaOrarioGrafico.isEmpty()) {
            return null;
        }

        double y = 0;
        if (listaLocalitaOrarioGrafico.getFirst().localita.getID() == idLocalita) {
            return 0d;
        }
        int kmPointPrecedente = 0;
        // Height is divided by scalaYArchi and by the current Y scale so the place band keeps a
        // constant size on screen whatever the zoom. Example: height 20, scalaYArchi 1 and scaleY
        // 2 add 10.
        y += (listaLocalitaOrarioGrafico.getFirst().getAltezzaTempoReale() / scalaYArchi) / getTransform().getScaleY();
        for (int i = 1; i < listaLocalitaOrarioGrafico.size(); i++) {
            // listaDistanzeLocalita must be aligned index by index with
            // listaLocalitaOrarioGrafico; the absolute value allows km points that decrease along
            // the line.
            int kmPoint = listaDistanzeLocalita.get(i);
            y += scalaYArchi * Math.abs(kmPoint - kmPointPrecedente);
            if (listaLocalitaOrarioGrafico.get(i).localita.getID() == idLocalita) {
                return y;
            }

            y += (listaLocalitaOrarioGrafico.get(i).getAltezzaTempoReale() / scalaYArchi) / getTransform().getScaleY();
            kmPointPrecedente = kmPoint;
        }

        return null;
    }

    protected Double getXSecondo(int secondo) {
        return scalaX * (double) (secondo - tempoInizio);
    }

    protected Color getColoreTreno(IDTreno idt) {
        return interfacciaTreni.getColoreTreno(idt, usaColoriTreni);
    }

    void setPercorsi(TreeSet<DatiPercorso> percorsi) {
        this.percorsi = percorsi;
        mapDescrittoreEtichetta = new HashMap<>();
        // Paths sharing a descriptor must be adjacent in the TreeSet ordering for this skip to
        // give one label per descriptor; otherwise a later duplicate replaces the earlier label.
        String descrittorePrecedente = null;
        for (DatiPercorso dp : percorsi) {
            String descrittore = getDescrittoreIDTrenoGiornata(dp);
            if (descrittore.equals(descrittorePrecedente)) {
                continue;
            }

            IDatiCategoriaTreno dct = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(interfacciaTreni.getCategoriaTreno(dp.idTreno));
            Color c = dct == null ? COLORE_STRUTTURA : dct.getColore();
            mapDescrittoreEtichetta.put(
                    descrittore,
                    new EtichettaTrenoOrarioGrafico(this, dp.idTreno, new Point2D.Double(), interfacciaTreni.getNumeroTreno(dp.idTreno))
            );
            mapDescrittoreEtichetta.get(descrittore).borderColor = c;

            descrittorePrecedente = descrittore;
        }

        // Selectors built for the previous set of paths are discarded so no train keeps selectors
        // of arcs it no longer runs on.
        for (TrenoOrarioGrafico tog : mapTrenoOrarioGrafico.values()) {
            tog.selettoriArchi.clear();
            tog.selettoriLocalita.clear();
        }
        invalidaBackBuffer();
    }

    /**
     * Seleziona nel diagramma i treni ricevuti con l'evento di selezione.
     *
     * @param gteClass the event class
     * @param data     the data
     */
    @Override
    public void genericTrenoEvent(Class<?> gteClass, Object data) {
        // Only a HashSet payload of SelezioneTrenoEvent is applied; any other event still triggers
        // the repaint below.
        if (gteClass.equals(SelezioneTrenoEvent.class) && data != null && data instanceof HashSet) {
            @SuppressWarnings("unchecked")
            HashSet<IDTreno> treniSelezionati = (HashSet<IDTreno>) data;

            // Suppresses re-broadcasting while the selection is rebuilt from an incoming event,
            // avoiding an event loop back to the sender.
            disabilitaEventoSelezione = true;
            clearOggettiSelezionati();
            for (IDTreno idTreno : treniSelezionati) {
                TrenoOrarioGrafico tog = mapTrenoOrarioGrafico.getOrDefault(idTreno, null);
                if (tog != null) {
                    addOggettoSelezionato(tog);
                }
            }
            disabilitaEventoSelezione = false;
        }

        invalidaBackBuffer();
        pannelloGrafico.repaint();
    }

    @Override
    public void addOggettoSelezionato(OggettoGrafico og) {
        super.addOggettoSelezionato(og);

        TrenoOrarioGrafico tog = null;
        if (og instanceof TrenoOrarioGrafico) {
            tog = (TrenoOrarioGrafico) og;
            // The id set is updated even when broadcasting is suppressed, so it always mirrors the
            // selected trains.
            treniSelezionati.add(tog.idTreno);
            if (disabilitaEventoSelezione) {
                return;
            }

            if (og instanceof TrenoOrarioGrafico) {
                pannelloGrafico.trenoBase.trenoMain.callEvent(SelezioneTrenoEvent.class, treniSelezionati);
            }

            return;
        }
    }

    @Override
    public void removeOggettoSelezionato(OggettoGrafico og) {
        super.removeOggettoSelezionato(og);
        if (og instanceof TrenoOrarioGrafico) {
            TrenoOrarioGrafico tog = (TrenoOrarioGrafico) og;
            treniSelezionati.remove(tog.idTreno);
        }
    }

    @Override
    public void setScala(double scalaX, double scalaY) {
        // Without forced two-axis zoom, shift zooms X only, ctrl zooms both, and no modifier zooms
        // Y only.
        if (forzaZoomDueAssi) {
            super.setScala(scalaX, scalaY);
        } else {
            if (pannelloGrafico.isShiftDown()) {
                super.setScala(scalaX, getScalaY());
            } else if (pannelloGrafico.isCtrlDown()) {
                super.setScala(scalaX, scalaY);
            } else {
                super.setScala(getScalaX(), scalaY);
            }
        }
    }

    /**
     * Aggiorna lo zoom massimo e minimo possibile.
     */
    protected void aggiornaZoomMassimoEMinimo(Rectangle2D.Double r2d, boolean forzaZoomSuPunto) {
        // zoom e traslazione massima
        Double maxHeight = getAltezzaMassima();
        Double maxWidth = getLarghezzaMassima();

        // Minimum scale makes the whole diagram fit the content rectangle on each axis. Example:
        // height 400 over a maximum of 2000 gives 0.2.
        double scalaY = maxHeight == null ? 1 : (r2d.height / maxHeight);
        double scalaX = maxWidth == null ? 1 : (r2d.width / maxWidth);

        setScalaMinima(new Point2D.Double(scalaX, scalaY));

        setScalaMassima(new Point2D.Double(10, 10));

        // On the first update, or when forced, the view is reset to the fit-all scale; afterwards
        // the user's zoom is kept and only re-clamped by zoomSuPunto.
        if (forzaZoomSuPunto || primoAggiornamentoZoom) {
            super.setScala(scalaX, scalaY);
            primoAggiornamentoZoom = false;
        }

        zoomSuPunto(
                new Point((int) r2d.getCenterX(), (int) r2d.getCenterY()),
                getScalaX(), getScalaY()
        );
    }

    private double getAltezzaMassima() {
        if (listaLocalitaOrarioGrafico.isEmpty()) {
            return 0;
        }

        // Unboxes the result of getYLocalita, which is non-null here because the last displayed
        // place is always found by its own id.
        double maxY = getYLocalita(listaLocalitaOrarioGrafico.getLast().localita.getID());
        return maxY;
    }

    private double getLarghezzaMassima() {
        return (double) scalaX * secondiDurata;
    }

    void aggiornaTraslazioneMassimaEMinima(Rectangle2D.Double r2d) {
        Point2D p1 = getTransform().transform(new Point2D.Double(), null);
        Point2D p2 = getTransform().transform(new Point2D.Double(getLarghezzaMassima(), getAltezzaMassima()), null);
        // delta is the on-screen size of the whole diagram at the current transform, from origin
        // to the far corner (max width, max height).
        Point2D.Double delta = new Point2D.Double(p2.getX() - p1.getX(), p2.getY() - p1.getY());

        // Translation is bounded so the diagram's top-left cannot move past the rectangle's origin
        // and its far corner cannot move inside the rectangle's far edge.
        setTraslazioneMassima(new Point2D.Double(r2d.x, r2d.y));
        setTraslazioneMinima(
                new Point2D.Double(
                        getTraslazioneMassima().x - delta.x + rettangoloContenuto.width,
                        getTraslazioneMassima().y - delta.y + rettangoloContenuto.height
                )
        );
    }

    @Override
    protected void trasla(double deltaX, double deltaY) {
        aggiornaTraslazioneMassimaEMinima(rettangoloContenuto);
        super.trasla(deltaX, deltaY);
    }

    /**
     * Imposta il tipo di codice da usare.
     *
     * @param tipoCodice the tipo codice
     */
    protected void setTipoCodice(IDatiTipoCodice tipoCodice) {
        this.tipoCodice = tipoCodice;
        for (LocalitaOrarioGrafico log : listaLocalitaOrarioGrafico) {
            log.etichettaLocalitaOrarioGrafico.setTesto(log.localita.getDescrizione(tipoCodice));
        }
        invalidaBackBuffer();
    }

    public IDatiTipoCodice getTipoCodice() {
        return tipoCodice;
    }

    protected void setFontNumeriTreno(Font f) {
        for (EtichettaTrenoOrarioGrafico etog : mapDescrittoreEtichetta.values()) {
            etog.setFont(f);
        }
        invalidaBackBuffer();
    }

    void setMapCollezioni(Map<Integer, DatiCollezione> mapCollezioni) {
        this.mapCollezioni = mapCollezioni;
    }

    LinkedList<Integer> getArchiDiretti() {
        return listaArchiDiretti;
    }

    void setArchiDiretti(LinkedList<Integer> l) {
        mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
        listaArchiDiretti = l;
    }

    LinkedList<Integer> getArchiInversi() {
        return listaArchiInversi;
    }

    void setArchiInversi(LinkedList<Integer> l) {
        mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
        listaArchiInversi = l;
    }

    private void aggiornaListaTipiArchiDiretti() {
        listaArchiDirettiIsFSB = new LinkedList<>();
        for (Integer idA : listaArchiDiretti) {
            listaArchiDirettiIsFSB.addLast(mapArchi.get(idA).getTipo().isFSB());
        }
    }

    void setRettangoloContenuto(Rectangle2D.Double rettangoloContenuto) {
        this.rettangoloContenuto = rettangoloContenuto;
    }

    @Override
    public void zoomSuPunto(Point p, double scalaX, double scalaY) {
        // Arc and place selectors are tied to screen geometry, so they are dropped from the
        // selection and from every train before the zoom changes.
        aggiornaTraslazioneMassimaEMinima(rettangoloContenuto);

        // clear dei selettori
        for (Iterator<OggettoGrafico> it = getOggettiSelezionati().iterator(); it.hasNext(); ) {
            OggettoGrafico og = it.next();
            if (og instanceof SelettoreArcoOrarioGrafico) {
                it.remove();
            }
            if (og instanceof SelettoreLocalitaOrarioGrafico) {
                it.remove();
            }
        }
        for (TrenoOrarioGrafico tog : mapTrenoOrarioGrafico.values()) {
            tog.selettoriArchi.clear();
            tog.selettoriLocalita.clear();
        }

        super.zoomSuPunto(p, scalaX, scalaY);
    }

    void setTipiLocalitaPermessi(Collection<VisualizzazioneTipoDiLocalita> tipiLocalitaPermessi) {
        this.tipiLocalitaPermessi = tipiLocalitaPermessi;
        // Cached widths are reset to null so they are measured again with the new set of place
        // types.
        larghezzaKmPoints = null;
        larghezzaNomiLocalita = null;

        invalidaBackBuffer();
    }

    void setCategoriePermesse(Collection<Integer> categoriePermesse) {
        this.categoriePermesse = categoriePermesse;
        invalidaBackBuffer();
    }

    void setCollezioniPermesse(Collection<Integer> collezioniPermesse) {
        this.collezioniPermesse = collezioniPermesse;
        invalidaBackBuffer();
    }

    Collection<Integer> getCollezioniPermesse() {
        return collezioniPermesse;
    }

    /**
     * Imposta il nuovo zoom e centra su p, un punto interno al rettangoloContenuto.
     *
     * @param nuovaScalaX the nuova scala x
     * @param nuovaScalaY the nuova scala y
     */
    private void centraSuPunto(Point p, double nuovaScalaX, double nuovaScalaY) {
        zoomSuPunto(p, nuovaScalaX, nuovaScalaY);
        trasla(rettangoloContenuto.getCenterX() - p.x, rettangoloContenuto.getCenterY() - p.y);
    }

    /**
     * Genera la posizione dell'etichetta del treno tra p1 e p2, cercando quella
     * con la minore area fuori dal rettangolo del contenuto.
     *
     * @param g2d                              the g2d
     * @param mapDescrittorePosizioni          posizioni già calcolate per descrittore
     * @param mapDescrittoreAreaFuoriContenuto area dell'etichetta fuori dal contenuto per descrittore
     * @param mapDescrittoreAngoli             angoli già calcolati per descrittore
     * @param descrittore                      descrittore del treno
     * @param p1                               the p 1
     * @param p2                               the p 2
     */
    private void generaPosizioneEtichettaTrenoSeNonFatta(Graphics2D g2d, Map<String, Point2D.Double> mapDescrittorePosizioni, Map<String, Float> mapDescrittoreAreaFuoriContenuto, Map<String, Double> mapDescrittoreAngoli, String descrittore, Point2D p1, Point2D p2) {
        EtichettaTrenoOrarioGrafico etog = mapDescrittoreEtichetta.get(descrittore);
        // Text is refreshed only the first time a descriptor is met in one pass, since later
        // segments reuse the cached position.
        if (etog != null && !mapDescrittorePosizioni.containsKey(descrittore)) {
            etog.setTesto(getNumeroTreno(mapDescrittoreTreno.get(descrittore)));
        }

        if (!mapDescrittorePosizioni.containsKey(descrittore)) {
            // The first visible segment of a train fixes a default position at the middle of its
            // clipped part; a segment fully outside hides the label.
            Line2D.Double l2d = Utils.clipLinea(p1.getX(), p1.getY(), p2.getX(), p2.getY(), rettangoloContenuto);
            if (l2d == null) {
                if (mapDescrittoreEtichetta.get(descrittore) != null) {
                    mapDescrittoreEtichetta.get(descrittore).setVisibile(false);
                } else {
                    System.out.println("DEBUG: null mapDescrittoreEtichetta.get(descrittore)");
                }
            } else {
                if (mapDescrittoreEtichetta.get(descrittore) != null) {
                    mapDescrittoreEtichetta.get(descrittore).setVisibile(true);
                } else {
                    System.out.println("DEBUG: null mapDescrittoreEtichetta.get(descrittore)");
                }

                // etichetta genericamente nel campo del treno
                Point2D.Double p = new Point2D.Double();
                p.x = (l2d.x1 + l2d.x2) / 2.0;
                p.y = (l2d.y1 + l2d.y2) / 2.0;
                mapDescrittoreAngoli.put(descrittore, Math.atan2(l2d.y2 - l2d.y1, l2d.x2 - l2d.x1));
                mapDescrittorePosizioni.put(descrittore, p);
            }
        }

        // Refinement continues only while the best placement found still spills outside the
        // content; a stored area of 0 stops further attempts.
        if (etog != null && mapDescrittorePosizioni.containsKey(descrittore) && mapDescrittoreAreaFuoriContenuto.getOrDefault(descrittore, Float.MAX_VALUE) > 0) {
            // etichetta nel campo del treno tenendoseli alla larga dai bordi
            Rectangle2D.Double rettangoloContenutoRistretto = new Rectangle2D.Double(rettangoloContenuto.x + 5, rettangoloContenuto.y + 5, rettangoloContenuto.width - 10, rettangoloContenuto.height - 10);
            Line2D.Double l2d = Utils.clipLinea(p1.getX(), p1.getY(), p2.getX(), p2.getY(), rettangoloContenutoRistretto);

            if (l2d != null) {
                // etichetta genericamente nel campo del treno
                Point2D.Double p = new Point2D.Double();
                p.x = (l2d.x1 + l2d.x2) / 2.0;
                p.y = (l2d.y1 + l2d.y2) / 2.0;

                // calcolo l'area fuori dal contenuto
                double angolo = Math.atan2(l2d.y2 - l2d.y1, l2d.x2 - l2d.x1);
                preparaEtichettaTreno(g2d, etog, posizioneEtichettaTreno.equals(PosizioneEtichettaTreno.ORIZZONTALE) ? 0d : angolo, p);
                Rectangle2D.Double textRect = etog.getRectangle();
                if (textRect != null) {
                    Area textShape = new Area(textRect);
                    textShape.transform(etog.getTransform());
                    textShape.subtract(new Area(rettangoloContenuto));

                    float area = Math.abs(getShapeArea(textShape));
                    // A placement is kept only if it strictly reduces the spill; otherwise the
                    // label is re-prepared at the stored best, because preparaEtichettaTreno
                    // already moved it.
                    if (area < mapDescrittoreAreaFuoriContenuto.getOrDefault(descrittore, Float.MAX_VALUE)) {
                        mapDescrittoreAngoli.put(descrittore, angolo);
                        mapDescrittorePosizioni.put(descrittore, p);
                        mapDescrittoreAreaFuoriContenuto.put(descrittore, area);
                    } else {
                        preparaEtichettaTreno(g2d, etog, posizioneEtichettaTreno.equals(PosizioneEtichettaTreno.ORIZZONTALE) ? 0.0 : mapDescrittoreAngoli.get(descrittore),
                                mapDescrittorePosizioni.get(descrittore));
                    }
                }
            }
        }
    }

    /**
     * Calcola l'area con segno della forma sommando i suoi segmenti lineari
     * (formula dell'area di Gauss).
     *
     * @param area the area
     * @return l'area con segno
     */
    public static float getShapeArea(Area area) {
        float sum = 0.0f;

        PathIterator pathIterator = area.getPathIterator(null);
        float[] coords = new float[6];
        float[] last = null;
        float[] first = null;

        while (!pathIterator.isDone()) {
            int currentSegment = pathIterator.currentSegment(coords);
            switch (currentSegment) {
                case PathIterator.SEG_MOVETO:
                    last = new float[]{coords[0], coords[1]};
                    if (first == null) {
                        first = new float[]{coords[0], coords[1]};
                    }
                    break;
                case PathIterator.SEG_LINETO:
                    if (last != null) {
                        sum += last[0] * coords[1] - last[1] * coords[0];
                    }
                    last = new float[]{coords[0], coords[1]};
                    break;
                default:
                    break;
            }
            pathIterator.next();
        }

        // Closes the outline from the last point back to the first point of the whole path. For an
        // area made of several subpaths only the final one is closed this way, so the result is
        // exact for one polygon. Example: the square (0,0),(10,0),(10,10),(0,10) gives 0+100+100+0
        // = 200, halved to 100.
        if (last != null && first != null) {
            sum += last[0] * first[1] - last[1] * first[0];
        }
        return sum / 2.0f;
    }

    /**
     * Restituisce la giornata in cui inizia il diagramma.
     *
     * @return the giornata
     */
    int getGiornata() {
        // Integer division by 86400 seconds; tempoInizio 90000 gives day 1.
        return tempoInizio / (24 * 60 * 60);
    }

    /**
     * Prepara l'angolo dell'etichetta del treno.
     *
     * @param g2d    the g2d
     * @param etog   the etog
     * @param angolo the angolo
     * @param p      the p
     */
    public void preparaEtichettaTreno(Graphics2D g2d, EtichettaGrafica etog, double angolo, Point2D.Double p) {
        if (etog == null) {
            return;
        }

        // Calcola l'offset rispetto alla linea su cui è etichetto.
        Point2D.Double delta = new Point2D.Double();
        Rectangle2D.Double r = null;
        // Up to ten attempts, with failures ignored, because the text rectangle is needed to
        // compute the offset; without it the label is left unchanged.
        for (int i = 0; r == null && i < 10; i++) {
            try {
                r = etog.getRectangle(g2d);
            } catch (Exception e) {
            }
        }
        if (r == null) {
            return;
        }

        // The label is offset by its own height along the normal of the line, so it sits beside
        // the train path instead of on it. Example: angle 0 and height 12 give delta (0, -12).
        delta.x = r.height * Math.sin(angolo);
        delta.y = -r.height * Math.cos(angolo);
        switch (posizioneEtichettaTreno) {
            case INCLINATA:
                etog.setOffset(p.x + delta.x, p.y + delta.y);
                break;
            case ORIZZONTALE:
                // Horizontal labels are shifted by half their width.
                etog.setOffset(p.x + r.width / 2 + delta.x, p.y + delta.y);
                break;
        }
        etog.setAngolo(angolo);
    }

    void setMostraInterdistanze(boolean b) {
        this.mostraInterdistanze = b;
        larghezzaKmPoints = null;
    }

    void setMostraKmPoints(boolean b) {
        mostraKmPoints = b;
        larghezzaKmPoints = null;
    }

    void setMostraKmPointsAssoluti(boolean b) {
        if (mostraKmPointsComeValoriAssoluti != b) {
            mostraKmPointsComeValoriAssoluti = b;
            aggiornaListaKMPoints();
        }
    }

    public boolean isMostraKmPointsComeValoriAssoluti() {
        return mostraKmPointsComeValoriAssoluti;
    }

    /**
     * Sums absolute km differences between consecutive displayed places from the first id up to
     * the second. It returns 0 if the first id is absent, and runs to the list end if the second
     * id is never reached.
     */
    private double getInterdistanza(int idLocalitaPrecedente, int idLocalitaSuccessiva) {
        int interdistanza = 0;
        boolean locPrecedenteSuperata = false;
        int kmPointPrecedente = 0;

        for (LocalitaOrarioGrafico log : listaLocalitaOrarioGrafico) {
            if (!locPrecedenteSuperata && log.localita.getID() != idLocalitaPrecedente) {
                continue;
            } else {
                if (log.localita.getID() == idLocalitaPrecedente) {
                    locPrecedenteSuperata = true;
                    kmPointPrecedente = getKmPointLocalita(log.localita.getID());
                }

                int kmPoint = getKmPointLocalita(log.localita.getID());
                interdistanza += Math.abs(kmPointPrecedente - kmPoint);
                kmPointPrecedente = kmPoint;
                if (log.localita.getID() == idLocalitaSuccessiva) {
                    break;
                }
            }
        }

        return interdistanza;
    }
}
