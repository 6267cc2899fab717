package com.cymelia.orarioGrafico;

import com.cymelia.base.eventi.SelezioneArcoEvent;
import com.cymelia.base.eventi.SelezioneTrenoEvent;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiProgressivaLocalitaLinea;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JPopupMenu;

public class LayerContenutoOrarioGrafico extends LayerGrafico
        implements SelezioneTrenoEvent {

    protected LayerOrarioGrafico layerOrarioGrafico;
    private LinkedList<Integer> listaArchiDiretti;
    private LinkedList<Integer> listaArchiInversi;
    private Map<Integer, DatiArco> mapArchi;
    protected LinkedList<LocalitaOrarioGrafico> listaLocalitaOrarioGrafico;
    private LinkedList<Integer> listaKmPointsLocalita;
    private LinkedList<Integer> listaDistanzeLocalita;
    private TreeSet<DatiPercorso> percorsi;
    private int scalaYArchi = 1;
    private Map<Integer, LocalitaOrarioGrafico> mapLocalitaOrarioGrafico;
    private IDatiTipoCodice tipoCodice = null;
    protected InterfacciaOrario interfacciaOrario;
    private Map<String, EtichettaTrenoOrarioGrafico> mapDescrittoreEtichetta;
    private Rectangle2D.Double rettangoloContenuto = null;
    private boolean forzaZoomDueAssi = true;
    private ModalitaNascondiStazioni modalitaNascondiStazioni =
            ModalitaNascondiStazioni.NESSUNO;
    protected VisualizzazioneEtichettaTreno visualizzazioneEtichettaTreno =
            VisualizzazioneEtichettaTreno.ONMOUSEOVER;
    private Double larghezzaKmPoints;
    private LocalitaOrarioGrafico localitaOrarioGraficoAnimata = null;
    private LayerContenutoOrarioGrafico.Animator animator;
    private Map<IDTreno, Set<String>> mapTrenoDescrittori = new HashMap<>();
    private Map<IDTreno, TrenoOrarioGrafico> mapTrenoOrarioGrafico = new HashMap<>();
    private TreeMap<String, List<TrenoOrarioGrafico>> treniPerCollezione
            = new TreeMap<>();
    private Double larghezzaNomiLocalita = null;
    private Map<Integer, Boolean> mapLocalitaLayoutCompleto;
    private Map<Integer, Map<Integer, Integer>> mapLocalitaArchiPosizioneBinariDritte;
    protected boolean disegnaPianificato = true;
    private boolean disabilitaEventoSelezione = false;
    private Set<IDTreno> treniSelezionati = new HashSet<>();
    private GraphicalStopTimeEditor gste = null;
    private boolean mostraKmPointsComeValoriAssoluti = true;

    /**
     * A left click on the label of a station toggles its collapsed state and starts an animation
     * towards height 0 when collapsed or towards the location's maximum height when expanded.
     * Non-station labels and other objects fall through to the default handling.
     */
    @Override
    public boolean clickSinistro(MouseEvent evt) {
        for (OggettoGrafico og : getOggettiHover()) {
            if (og instanceof EtichettaLocalitaOrarioGrafico) {
                EtichettaLocalitaOrarioGrafico elog =
                        (EtichettaLocalitaOrarioGrafico) og;
                LocalitaOrarioGrafico log =
                        mapLocalitaOrarioGrafico.get(
                        elog.localita.getID());
                if (elog.localita.getTipo().isStazione()) {
                    log.setCollapsed(!log.isCollapsed());
                    localitaOrarioGraficoAnimata = log;
                    // Closes a running animator of the same location before replacing it. An
                    // animator of a different location is replaced without closing.
                    if (animator != null
                            && animator.log.localita.getID() == elog.localita.getID()) {
                        animator.close();
                    }
                    animator = new Animator(localitaOrarioGraficoAnimata);
                    animator.avvia(log.isCollapsed() ? 0 : localitaOrarioGraficoAnimata.getAltezzaMassima());
                    // Recomputes the pan limits because the collapsed or expanded height changes
                    // the content extent.
                    aggiornaTraslazioneMassimaEMinima(rettangoloContenuto);
                    return true;
                }
            }
        }
        return super.clickSinistro(evt);
    }

    /**
     * Chooses one hover object for the context menu or editor. Location and arc selectors count
     * only while Shift is held, and a location selector on an ARRIVO or PARTENZA passage is
     * skipped. The first other object is taken provisionally, then a location label replaces it,
     * and a train replaces it unless a label is already chosen.
     */
    @Override
    public boolean clickDestro(MouseEvent evt) {
        if (!getOggettiHover().isEmpty()) {
            OggettoGrafico og = null;
            for (OggettoGrafico ogTemp : getOggettiHover()) {
                if (ogTemp instanceof SelettoreLocalitaOrarioGrafico) {
                    if (!pannelloGrafico.isShiftDown()) {
                        continue;
                    }
                    SelettoreLocalitaOrarioGrafico sel =
                            (SelettoreLocalitaOrarioGrafico) ogTemp;
                    if (sel.dp.tipoPassaggio == TipoPassaggio.ARRIVO
                            || sel.dp.tipoPassaggio == TipoPassaggio.PARTENZA) {
                        continue;
                    }
                    og = ogTemp;
                } else if (ogTemp instanceof SelettoreArcoOrarioGrafico) {
                    if (!pannelloGrafico.isShiftDown()) {
                        continue;
                    }
                    og = ogTemp;
                } else if (og == null) {
                    og = ogTemp;
                    if (ogTemp instanceof SelettoreLocalitaOrarioGrafico) {
                        break;
                    }
                    continue;
                } else {
                    if (ogTemp instanceof EtichettaLocalitaOrarioGrafico) {
                        og = ogTemp;
                    } else if (ogTemp instanceof TrenoOrarioGrafico
                            && !(og instanceof EtichettaLocalitaOrarioGrafico)) {
                        og = ogTemp;
                    }
                    continue;
                }
                // Reached only after a selector has been accepted, so that selector wins over
                // anything later in the hover set.
                break;
            }
            // Clears the Shift state before acting, so the next right click does not keep the
            // selector preference.
            pannelloGrafico.shiftUp();
            if (og instanceof EtichettaLocalitaOrarioGrafico) {
                EtichettaLocalitaOrarioGrafico elog = ((EtichettaLocalitaOrarioGrafico) og);
                JPopupMenu menu =
                        layerOrarioGrafico.orarioGraficoBase.getMenuLocalita(
                        elog.localita);
                if (menu != null) {
                    menu.show(layerOrarioGrafico.orarioGraficoBase,
                            (int) getPosizioneHoverCursore().x,
                            (int) getPosizioneHoverCursore().y);
                    return true;
                }
            } else if (og instanceof TrenoOrarioGrafico) {
                TrenoOrarioGrafico tog = (TrenoOrarioGrafico) og;
                JPopupMenu menu =
                        layerOrarioGrafico.orarioGraficoBase.getMenuTreno(
                        tog.idTreno);
                if (menu != null) {
                    menu.show(layerOrarioGrafico.orarioGraficoBase,
                            (int) getPosizioneHoverCursore().x,
                            (int) getPosizioneHoverCursore().y);
                    return true;
                }
            } else if (og instanceof SelettoreLocalitaOrarioGrafico) {
                SelettoreLocalitaOrarioGrafico sel =
                        (SelettoreLocalitaOrarioGrafico) og;
                if (!sel.dp.idTreno.isTrenoSingolo()
                        && isPassaggioFamigliaNonEditabile(sel.dp.idTreno.getIDFamiglia(),
                        sel.dp.passaggio)) {
                    return false;
                }
                // Passages are numbered from 1 while the route list is indexed from 0, hence
                // passaggio - 1. An interpolated time needs confirmation first. The dialog result
                // must be 11 to continue, and any other answer aborts the edit.
                if (((DatiPercorsoLocalita) interfacciaOrario.getTreni().
                        getPercorso(sel.dp.idTreno).
                        get(sel.dp.passaggio - 1)).orarioInterpolato) {
                    if (TrenoOptionPane.showConfirmDialog(pannelloGrafico,
                            layerOrarioGrafico.orarioGraficoBase.testi.
                            getString("LayerContenutoOrarioGrafico.togliereInterpolazione"),
                            layerOrarioGrafico.orarioGraficoBase.testi.
                            getString("LayerContenutoOrarioGrafico.warningInterpolato"),
                            10) != 11) {
                        return false;
                    }
                }
                GraphicalStopTimeEditor gste =
                        new GraphicalStopTimeEditor(
                        pannelloGrafico.trenoBase, sel.dp.idTreno,
                        sel.dp.passaggio, tipoCodice);
                gste.setVisible(true);

                return true;
            } else if (og instanceof SelettoreArcoOrarioGrafico) {
                SelettoreArcoOrarioGrafico sel =
                        (SelettoreArcoOrarioGrafico) og;
                // Both endpoints of the arc are checked, because the running time changes the
                // previous and the following passage.
                if (!sel.dpPrec.idTreno.isTrenoSingolo()
                        && (isPassaggioFamigliaNonEditabile(sel.dpPrec.idTreno.getIDFamiglia(),
                        sel.dpPrec.passaggio)
                        || isPassaggioFamigliaNonEditabile(sel.dpSucc.idTreno.getIDFamiglia(),
                                sel.dpSucc.passaggio))) {
                    return false;
                }
                GraphicalRunningTimeEditor grte =
                        new GraphicalRunningTimeEditor(
                        pannelloGrafico.trenoBase, sel.dpPrec.idTreno,
                        sel.dpPrec.passaggio, tipoCodice);
                grte.setVisible(true);
                return true;
            }
        }
        return super.clickDestro(evt);
    }

    /**
     * Returns true when the family's symmetry progressives lie both strictly before and strictly
     * after the passage, and in that case it has already shown the locked-timetable error dialog.
     * A progressive equal to the passage counts on neither side. An empty set always means
     * editable.
     */
    private boolean isPassaggioFamigliaNonEditabile(int idFamiglia, int passaggio) {
        Set<Integer> progressiveSimmetria
                = interfacciaOrario.getFamiglie().getProgressiveSimmetria(idFamiglia);
        if (!progressiveSimmetria.isEmpty()) {
            boolean before = false;
            boolean after = false;
            for (int progressiva : progressiveSimmetria) {
                if (progressiva < passaggio) {
                    before = true;
                } else if (progressiva > passaggio) {
                    after = true;
                }
            }
            if (before && after) {
                TrenoOptionPane.showMessageDialog(pannelloGrafico,
                        layerOrarioGrafico.orarioGraficoBase.testi.
                        getString("LayerContenutoOrarioGrafico.lockedTimetable"),
                        layerOrarioGrafico.orarioGraficoBase.testi.
                        getString("LayerContenutoOrarioGrafico.error"),
                        2);
                return true;
            }
        }
        return false;
    }

    /**
     * Draws hovered objects, then selected ones, in the initial panel transform so that selection
     * is drawn on top of hover. The transform and clip are restored at the end, and the clip after
     * each train so that labels outside the content area stay visible.
     */
    @Override
    public void disegnaOggettiHoverOSelezionati(Graphics2D g2d) {
        Shape clip = g2d.getClip();
        Rectangle2D.Double rettangoloContenutoOriginale = rettangoloContenuto;
        // Shrinks the content rectangle by 1 on each side, so highlighted train lines do not
        // overwrite its border. For example, a 100x50 rectangle at (10,10) becomes 98x48 at
        // (11,11). This needs rettangoloContenuto to be set already.
        Rectangle2D.Double rettangoloContenutoRidimensionato =
                new Rectangle2D.Double(
                rettangoloContenutoOriginale.x + 1,
                rettangoloContenutoOriginale.y + 1,
                rettangoloContenutoOriginale.width - 2,
                rettangoloContenutoOriginale.height - 2);
        AffineTransform at = g2d.getTransform();
        AffineTransform trasformataIniziale = pannelloGrafico.getTrasformataIniziale();
        g2d.setTransform(trasformataIniziale);
        for (OggettoGrafico og : getOggettiHover()) {
            if (og instanceof TrenoOrarioGrafico) {
                // When planned trains are not drawn, their hover and selection highlight is
                // skipped too.
                if (!disegnaPianificato) {
                    continue;
                }
                g2d.setClip(rettangoloContenutoRidimensionato);
            }
            if (!(og instanceof EtichettaTrenoOrarioGraficoCircolato)) {
                og.disegna(g2d, Defaults.TipoRappresentazione.EVIDENZIATO);
            }
            if (og instanceof TrenoOrarioGrafico) {
                g2d.setClip(clip);
                TrenoOrarioGrafico tog = (TrenoOrarioGrafico) og;
                if (mapTrenoDescrittori.containsKey(tog.idTreno)) {
                    for (String descrittore : mapTrenoDescrittori.get(tog.idTreno)) {
                        EtichettaTrenoOrarioGrafico etog = mapDescrittoreEtichetta.get(descrittore);
                        if (visualizzazioneEtichettaTreno.isOnMouseOver() && etog != null && etog.isVisibile()) {
                            etog.disegna(g2d, Defaults.TipoRappresentazione.EVIDENZIATO_INDIRETTAMENTE);
                        }
                    }
                } else {
                    System.out.println("mapTrenoDescrittori non contiene il treno in hover!");
                }
            }
        }
        for (OggettoGrafico og : getOggettiSelezionati()) {
            if (og instanceof TrenoOrarioGrafico) {
                if (!disegnaPianificato) {
                    continue;
                }
                g2d.setClip(rettangoloContenutoRidimensionato);
            }
            if (!(og instanceof EtichettaTrenoOrarioGraficoCircolato)) {
                og.disegna(g2d, Defaults.TipoRappresentazione.SELEZIONATO);
            }
            if (og instanceof TrenoOrarioGrafico) {
                g2d.setClip(clip);
                TrenoOrarioGrafico tog = (TrenoOrarioGrafico) og;
                if (visualizzazioneEtichettaTreno.isOnMouseOver()) {
                    Set<String> ss = mapTrenoDescrittori.get(tog.idTreno);
                    if (ss != null) {
                        for (String descrittore : ss) {
                            EtichettaTrenoOrarioGrafico etog = mapDescrittoreEtichetta.get(descrittore);
                            if (etog != null && etog.isVisibile()) {
                                etog.disegna(g2d, Defaults.TipoRappresentazione.SELEZIONATO_INDIRETTAMENTE);
                            }
                        }
                    }
                }
            }
        }
        g2d.setTransform(at);
        g2d.setClip(clip);
    }

    /**
     * Hit-test priority is location labels, then train labels (reported as their train), then
     * trains inside the content area. The first match returns at once, so a label always shadows a
     * train beneath it.
     */
    @Override
    public Collection<OggettoGrafico> updateOggettiHover() {
        Collection<OggettoGrafico> c = new HashSet<OggettoGrafico>();
        for (LocalitaOrarioGrafico log : mapLocalitaOrarioGrafico.values()) {
            if (!modalitaNascondiStazioni.isNascondiEtichette()) {
                if (getVisualizzazioneTipoDiLocalita(log.localita.getTipo()) != null
                        && log.etichettaLocalitaOrarioGrafico.contienePunto(
                        getPosizioneHoverCursore(), false)) {
                    c.add(log.etichettaLocalitaOrarioGrafico);
                    setOggettiHover(c);
                    return c;
                }
            }
        }
        if (visualizzazioneEtichettaTreno.isOnMouseOver()) {
            for (EtichettaTrenoOrarioGrafico etog : mapDescrittoreEtichetta.values()) {
                if (etog.contienePunto(getPosizioneHoverCursore(), false)) {
                    c.add(mapTrenoOrarioGrafico.get(etog.idTreno));
                    setOggettiHover(c);
                    return c;
                }
            }
        }
        if (rettangoloContenuto != null && rettangoloContenuto.contains(getPosizioneHoverCursore())) {
            for (List<TrenoOrarioGrafico> treni : treniPerCollezione.values()) {
                for (TrenoOrarioGrafico tog : treni) {
                    // Selectors are collected together with their train without returning, so one
                    // train can contribute several selectors. The search stops at the first train
                    // whose line itself is hit.
                    for (SelettoreLocalitaOrarioGrafico s : tog.selettoriLocalita.values()) {
                        if (s.contienePunto(getPosizioneHoverCursore(), false)) {
                            c.add(s);
                            c.add(tog);
                        }
                    }
                    for (SelettoreArcoOrarioGrafico s : tog.selettoriArchi.values()) {
                        if (s.contienePunto(getPosizioneHoverCursore(), false)) {
                            c.add(s);
                            c.add(tog);
                        }
                    }
                    if (tog.contienePunto(getPosizioneHoverCursore(), false)) {
                        c.add(tog);
                        setOggettiHover(c);
                        return c;
                    }
                }
            }
        }
        setOggettiHover(c);
        return c;
    }

    /**
     * Selection events are suppressed while trains are added one by one, so a single
     * SelezioneTrenoEvent is sent for the whole area. The arc selection is then derived from the
     * resulting trains.
     */
    @Override
    public Collection<OggettoGrafico> selezionaArea(
            Rectangle2D.Double rettangoloSelezione, boolean contenutoCompletamente) {
        disabilitaEventoSelezione = true;
        for (TrenoOrarioGrafico value : mapTrenoOrarioGrafico.values()) {
            if (value.intersecaRettangolo(rettangoloSelezione)) {
                addOggettoSelezionato(value);
            }
        }
        pannelloGrafico.trenoBase.trenoMain.callEvent(
                SelezioneTrenoEvent.class, treniSelezionati);
        disabilitaEventoSelezione = false;
        definisciArchiSelezionati();
        return getOggettiSelezionati();
    }

    /**
     * The selected arcs are the outgoing arcs of every route step of the selected trains. Steps
     * without an outgoing arc, such as the last one, are skipped.
     */
    private void definisciArchiSelezionati() {
        Set<Integer> archiSelezionati = new HashSet<>();
        for (IDTreno idTreno : treniSelezionati) {
            for (DatiPercorso datiPercorso : percorsi) {
                if (datiPercorso.idTreno.equals(idTreno)
                        && datiPercorso.idArcoUscente != null) {
                    archiSelezionati.add(datiPercorso.idArcoUscente);
                }
            }
        }
        pannelloGrafico.trenoBase.trenoMain.callEvent(
                SelezioneArcoEvent.class, archiSelezionati);
    }

    public void setForzaZoomDueAssi(boolean forzaZoomDueAssi) {
        this.forzaZoomDueAssi = forzaZoomDueAssi;
    }

    /**
     * The derived lists are rebuilt in dependency order: locations first, then the per-arc map,
     * kilometre points, distances and arc types. The cached layout maps are cleared so they are
     * recomputed for the new arcs.
     */
    void setListaArchiDirettiEInversi(
            LinkedList<Integer> listaArchiDiretti,
            LinkedList<Integer> listaArchiInversi) {
        this.listaArchiDiretti = listaArchiDiretti;
        this.listaArchiInversi = listaArchiInversi;
        synchronized (listaArchiDiretti) {
            aggiornaListaLocalitaDaArchi();
            ricalcolaMapLocalitaArco();
            aggiornaListaKMPoints();
            aggiornaListaDistanze();
            aggiornaListaTipiArchiDiretti();
            mapLocalitaArchiPosizioneBinariDritte = null;
            mapLocalitaLayoutCompleto = null;
        }
    }

    /**
     * Builds one location per node of the direct arc chain: the origin of the first arc, then the
     * destination of every arc. N arcs therefore give N+1 locations, in the same order as
     * listaDistanzeLocalita. An empty chain leaves both collections empty.
     */
    protected void aggiornaListaLocalitaDaArchi() {
        listaLocalitaOrarioGrafico = new LinkedList<>();
        mapLocalitaOrarioGrafico = new HashMap<>();
        if (listaArchiDiretti.isEmpty()) {
            return;
        }
        Map<Integer, DatiLocalita> mapLocalita =
                interfacciaOrario.getInfrastruttura().mapLocalita();
        listaLocalitaOrarioGrafico.addLast(
                new LocalitaOrarioGrafico(this,
                mapLocalita.get(
                mapArchi.get(
                listaArchiDiretti.getFirst()).idLocalitaProvenienza)));
        mapLocalitaOrarioGrafico.put(
                listaLocalitaOrarioGrafico.getLast().localita.getID(),
                listaLocalitaOrarioGrafico.getLast());
        for (int idA : listaArchiDiretti) {
            listaLocalitaOrarioGrafico.addLast(
                    new LocalitaOrarioGrafico(this,
                    mapLocalita.get(
                    mapArchi.get(idA).idLocalitaDestinazione)));
            mapLocalitaOrarioGrafico.put(
                    listaLocalitaOrarioGrafico.getLast().localita.getID(),
                    listaLocalitaOrarioGrafico.getLast());
        }
        // Cached widths depend on the location names, so they are reset for recomputation.
        larghezzaKmPoints = null;
        larghezzaNomiLocalita = null;
    }

    /**
     * Produces one kilometre point per location, aligned with listaLocalitaOrarioGrafico. In
     * absolute mode the values are the line progressives, with null for an arc without a line.
     * Otherwise they are cumulative arc lengths starting at 0.
     */
    private void aggiornaListaKMPoints() {
        listaKmPointsLocalita = new LinkedList<>();
        if (listaArchiDiretti.isEmpty()) {
            return;
        }
        if (mostraKmPointsComeValoriAssoluti) {
            Map<Integer, List<DatiProgressivaLocalitaLinea>> mapProgressiveLinee =
                    new HashMap<>();
            for (int idA : listaArchiDiretti) {
                DatiArco da =
                        (DatiArco) interfacciaOrario.getInfrastruttura().mapArchi().get(idA);
                if (da.idLinea == null) {
                    listaKmPointsLocalita.add(null);
                    continue;
                }
                // Progressives are fetched once per line and reused by every arc of that line.
                if (!mapProgressiveLinee.containsKey(da.idLinea)) {
                    mapProgressiveLinee.put(da.idLinea,
                            interfacciaOrario.getInfrastruttura().getProgressiveLocalitaLinea(da.idLinea));
                }
                // DC and DN arcs run in line direction: they start at the departure progressive of
                // the previous line segment and end at the arrival progressive of this one. Other
                // arcs run the line backwards, so arrival and departure are swapped. The start
                // value is added only for the first arc.
                if (da.usoArco == IDatiArco.UsoArco.DC || da.usoArco == IDatiArco.UsoArco.DN) {
                    if (listaKmPointsLocalita.isEmpty()) {
                        listaKmPointsLocalita.add(
                                mapProgressiveLinee.get(da.idLinea).get(
                                da.progressivo - 1).getProgressivaPartenza());
                    }
                    listaKmPointsLocalita.add(
                            mapProgressiveLinee.get(da.idLinea).get(
                            da.progressivo).getProgressivaArrivo());
                } else {
                    if (listaKmPointsLocalita.isEmpty()) {
                        listaKmPointsLocalita.add(
                                mapProgressiveLinee.get(da.idLinea).get(
                                da.progressivo).getProgressivaArrivo());
                    }
                    listaKmPointsLocalita.add(
                            mapProgressiveLinee.get(da.idLinea).get(
                            da.progressivo - 1).getProgressivaPartenza());
                }
            }
        } else {
            int kmPoint = 0;
            listaKmPointsLocalita.addLast(kmPoint);
            for (int idA : listaArchiDiretti) {
                kmPoint += mapArchi.get(idA).lunghezza;
                listaKmPointsLocalita.addLast(kmPoint);
            }
        }
    }

    /**
     * Cumulative lengths from 0, one per location. For example, arcs of length 3 and 5 give 0, 3,
     * 8.
     */
    private void aggiornaListaDistanze() {
        listaDistanzeLocalita = new LinkedList<>();
        if (listaArchiDiretti.isEmpty()) {
            return;
        }
        int kmPoint = 0;
        listaDistanzeLocalita.addLast(kmPoint);
        for (int idA : listaArchiDiretti) {
            kmPoint += mapArchi.get(idA).lunghezza;
            listaDistanzeLocalita.addLast(kmPoint);
        }
    }

    /**
     * The y of each location is the scaled cumulative distance from the first location. With
     * distances 0, 3, 8 and scale 1 this gives y = 0, 3, 8. This needs at least one location; an
     * empty list makes getFirst throw.
     */
    protected Map<Integer, Double> getMapYLocalita() {
        Map<Integer, Double> m = new HashMap<>();
        double y = 0;
        int kmPointPrecedente = 0;
        m.put(listaLocalitaOrarioGrafico.getFirst().localita.getID(), y);
        for (int i = 1; i < listaLocalitaOrarioGrafico.size(); i++) {
            int kmPoint = listaDistanzeLocalita.get(i);
            y += scalaYArchi * Math.abs(kmPoint - kmPointPrecedente);
            m.put(listaLocalitaOrarioGrafico.get(i).localita.getID(), y);
            kmPointPrecedente = kmPoint;
        }
        return m;
    }

}
