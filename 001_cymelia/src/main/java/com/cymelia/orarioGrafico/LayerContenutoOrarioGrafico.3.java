package com.cymelia.orarioGrafico;

import com.cymelia.base.eventi.SelezioneTrenoEvent;
import com.cymelia.base.orario.EditorOrarioFamiglia;
import com.cymelia.base.orario.EditorOrarioTreno;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiTipoDiLocalita;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import javax.swing.JFrame;

public class LayerContenutoOrarioGrafico extends LayerGrafico implements SelezioneTrenoEvent {

    protected LayerOrarioGrafico layerOrarioGrafico;
    private LinkedList<Integer> listaArchiDiretti;
    private LinkedList<Integer> listaArchiInversi;
    private Map<Integer, DatiArco> mapArchi;
    private Map<Integer, LocalitaOrarioGrafico> mapLocalitaOrarioGrafico;

    protected InterfacciaOrario interfacciaOrario;
    protected InterfacciaTreni interfacciaTreni;
    protected PosizioneEtichettaTreno posizioneEtichettaTreno = PosizioneEtichettaTreno.INCLINATA;
    protected VisualizzazioneEtichettaTreno visualizzazioneEtichettaTreno = VisualizzazioneEtichettaTreno.ONMOUSEOVER;
    private Animator animator;
    private int shift;
    
    private Map<Integer, Map<Integer, DatiArcoLocalita>> mapLocalitaArchiLocalita;
    private Map<Integer, MatriciStazione> mapMatriciStazione;

    private MatriciStazione getMatriciStazione(int idLocalita) {
        if (!mapMatriciStazione.containsKey(idLocalita)) {
            mapMatriciStazione.put(idLocalita, interfacciaOrario.getInfrastruttura().getMatriciStazione(idLocalita));
        }
        return mapMatriciStazione.get(idLocalita);
    }
    private boolean disabilitaEventoSelezione = false;
    private Set<IDTreno> treniSelezionati = new HashSet<>();

    private String getNomeCollezioneTreno(IDTreno idTreno) {
        Integer idCollezioneTreno = interfacciaTreni.getCollezioneTreno(idTreno);
        DatiCollezione datiCollezione = interfacciaOrario.getRotabili().mapCollezioni().get(idCollezioneTreno);
        if (datiCollezione != null) {
            return datiCollezione.descrizione;
        }
        return "";
    }

    private Point2D.Double calculatePosizioneSelettoreLocalita(DatiPercorso dp, Integer idBinario, Double xArrivo, Double yArrivo, Double xPartenza, Double yPartenza, Map<Integer, Double> mapYCorretteLocalita, Point2D pCorrettoArrivo, Point2D pCorrettoPartenza) {
        // Falls back to the midpoint of the corrected arrival and departure points whenever the
        // station row has no real height (1 or less), the track is missing or not permitted, or
        // any raw coordinate is null; only then is the track position needed.
        if (!(mapLocalitaOrarioGrafico.get(dp.idLocalita).getAltezzaTempoReale() > 1) || idBinario == null || !isBinarioPermesso(idBinario) || xArrivo == null || yArrivo == null || xPartenza == null || yPartenza == null) {
            return new Point2D.Double((pCorrettoArrivo.getX() + pCorrettoPartenza.getX()) / 2, (pCorrettoArrivo.getY() + pCorrettoPartenza.getY()) / 2);
        } else {
            double yCorrettaLocalita = mapYCorretteLocalita.get(dp.idLocalita);
            double altezzaTempoReale = mapLocalitaOrarioGrafico.get(dp.idLocalita).getAltezzaTempoReale();
            // The Y is clamped to the bottom edge of the station row, so a track placed below the
            // row cannot push the selector outside it. Example: row top 100, height 40, track Y
            // 155 gives 140.
            return new Point2D.Double((pCorrettoArrivo.getX() + pCorrettoPartenza.getX()) / 2, Math.min(getYCorrettoBinario(mapYCorretteLocalita, dp.idLocalita, idBinario), yCorrettaLocalita + altezzaTempoReale));
        }
    }

    /**
     * formato a 2 cifre per i minuti
     */
    private DecimalFormat df = new DecimalFormat("00");

    public PosizioneEtichettaTreno getPosizioneEtichettaTreno() {
        return posizioneEtichettaTreno;
    }

    public void setPosizioneEtichettaTreno(PosizioneEtichettaTreno posizioneEtichettaTreno) {
        this.posizioneEtichettaTreno = posizioneEtichettaTreno;
    }

    public VisualizzazioneEtichettaTreno getVisualizzazioneEtichettaTreno() {
        return visualizzazioneEtichettaTreno;
    }

    public void setVisualizzazioneEtichettaTreno(VisualizzazioneEtichettaTreno visualizzazioneEtichettaTreno) {
        this.visualizzazioneEtichettaTreno = visualizzazioneEtichettaTreno;
    }

    private String formatOra(int secondi) {
        // Wraps the time to a single day before extracting minutes, so 90061 seconds (one day plus
        // 1 hour 1 minute 1 second) becomes 3661 and formats as "01".
        secondi = secondi % 86400;
        // Only the minutes part is formatted, always as two digits; the hour is dropped.
        return df.format((secondi % 3600) / 60);
    }

    private Color getColoreDatiPercorso(DatiPercorso dp) {
        // The colour is random on every call and does not depend on dp, so the same path gets a
        // different colour each time it is asked for.
        return new Color((int) (256 * Math.random()), (int) (256 * Math.random()), (int) (256 * Math.random()));
    }

    @Override
    public void traslaOggettiADestra() {
        // Single trains and families are shifted through different interfaces, so the selection is
        // split into two sets; a family appears once even if several of its trains are selected.
        Set<IDTreno> treni = new HashSet<>();
        Set<Integer> famiglie = new HashSet<>();
        for (OggettoGrafico og : getOggettiSelezionati()) {
            if (og instanceof TrenoOrarioGrafico) {
                TrenoOrarioGrafico tog = (TrenoOrarioGrafico) og;
                if (tog.idTreno.isTrenoSingolo()) {
                    treni.add(tog.idTreno);
                } else {
                    famiglie.add(tog.idTreno.getIDFamiglia());
                }
            }
        }
        // Each group is shifted in its own try block, so a constraint or permission failure on
        // trains still lets the families be attempted, and the other way round.
        if (!treni.isEmpty()) {
            try {
                interfacciaOrario.getTreni().traslaOrari(treni, shift);
                for (OggettoGrafico og : getOggettiSelezionati()) {
                    if (og instanceof TrenoOrarioGrafico) {
                        TrenoOrarioGrafico tog = (TrenoOrarioGrafico) og;
                        // Selectors hold positions computed from the old times; clearing them
                        // after a successful shift forces them to be rebuilt. On failure they are
                        // left as they were.
                        tog.selettoriArchi.clear();
                        tog.selettoriLocalita.clear();
                    }
                }
            } catch (VincoloOrarioException | PermessiException ex) {
                // The error is shown to the user instead of propagating, so the shift simply does
                // not happen.
                TrenoOptionPane.showMessageDialog(pannelloGrafico, ex.getMessage(), "", 2);
            }
        }
        if (!famiglie.isEmpty()) {
            try {
                interfacciaOrario.getFamiglie().traslaOrari(famiglie, shift);
                for (OggettoGrafico og : getOggettiSelezionati()) {
                    if (og instanceof TrenoOrarioGrafico) {
                        TrenoOrarioGrafico tog = (TrenoOrarioGrafico) og;
                        tog.selettoriArchi.clear();
                        tog.selettoriLocalita.clear();
                    }
                }
            } catch (VincoloOrarioException | PermessiException ex) {
                TrenoOptionPane.showMessageDialog(pannelloGrafico, ex.getMessage(), "", 2);
            }
        }
    }

    @Override
    public void traslaOggettiASinistra() {
        Set<IDTreno> treni = new HashSet<>();
        Set<Integer> famiglie = new HashSet<>();
        for (OggettoGrafico og : getOggettiSelezionati()) {
            if (og instanceof TrenoOrarioGrafico) {
                TrenoOrarioGrafico tog = (TrenoOrarioGrafico) og;
                if (tog.idTreno.isTrenoSingolo()) {
                    treni.add(tog.idTreno);
                } else {
                    famiglie.add(tog.idTreno.getIDFamiglia());
                }
            }
        }
        if (!treni.isEmpty()) {
            try {
                // Same as the shift to the right with the sign of shift reversed.
                interfacciaOrario.getTreni().traslaOrari(treni, -shift);
                for (OggettoGrafico og : getOggettiSelezionati()) {
                    if (og instanceof TrenoOrarioGrafico) {
                        TrenoOrarioGrafico tog = (TrenoOrarioGrafico) og;
                        tog.selettoriArchi.clear();
                        tog.selettoriLocalita.clear();
                    }
                }
            } catch (VincoloOrarioException | PermessiException ex) {
                TrenoOptionPane.showMessageDialog(pannelloGrafico, ex.getMessage(), "", 2);
            }
        }
        if (!famiglie.isEmpty()) {
            try {
                interfacciaOrario.getFamiglie().traslaOrari(famiglie, -shift);
                for (OggettoGrafico og : getOggettiSelezionati()) {
                    if (og instanceof TrenoOrarioGrafico) {
                        TrenoOrarioGrafico tog = (TrenoOrarioGrafico) og;
                        tog.selettoriArchi.clear();
                        tog.selettoriLocalita.clear();
                    }
                }
            } catch (VincoloOrarioException | PermessiException ex) {
                TrenoOptionPane.showMessageDialog(pannelloGrafico, ex.getMessage(), "", 2);
            }
        }

    }

    protected String getDescrittoreIDTrenoGiornata(DatiPercorso dp) {
        // The starting day is appended because the same train can run on several days and each run
        // needs its own descriptor.
        return dp.idTreno.toString() + ":" + dp.giornataInizio;
    }

    /**
     * True when the incoming edge reaches the station row from the top. Corridor edges decide
     * directly (direct edges from the top, inverse ones from the bottom); otherwise the answer is
     * derived from the outgoing edge, which must then belong to the corridor.
     */
    private boolean isArcoEntranteSopra(DatiPercorso dp) {
        if (listaArchiDiretti.contains(dp.idArcoEntrante)) {
            return true;
        } else {
            if (listaArchiInversi.contains(dp.idArcoEntrante)) {
                return false;
            } else {

                // The per-station edge map is built lazily on the first edge that is not in the
                // corridor.
                if (mapLocalitaArchiLocalita == null) {
                    ricalcolaMapLayoutCompleti();
                }
                // With an incoming edge outside the corridor there is nothing to derive from if
                // there is no outgoing edge.
                if (dp.idArcoUscente == null) {
                    throw new IllegalArgumentException("caso non contemplato: arco entrante non appartenente al corridoio e arco uscente nullo");
                } else {
                    if (listaArchiInversi.contains(dp.idArcoUscente) || listaArchiDiretti.contains(dp.idArcoUscente)) {//arco uscente di corridoio
                        //calcolo se l'arco uscente è sotto o sopra e ne deduco la posizione dell'entrante
                        DatiLocalita dl = interfacciaOrario.getInfrastruttura().mapLocalita().get(dp.idLocalita);
                        IDatiTipoDiLocalita tipo = dl.getTipo();
                        if (tipo.isStazione()) {
                            // A station absent from the map is treated as having no edges, which
                            // leads to the fallback branch below.
                            Map<Integer, DatiArcoLocalita> archiLocalita = mapLocalitaArchiLocalita.getOrDefault(dp.idLocalita, new HashMap<>());
                            if (archiLocalita.containsKey(dp.idArcoEntrante) && archiLocalita.containsKey(dp.idArcoUscente)) {
                                DatiArcoLocalita.LatoStazione latoEntrante = archiLocalita.get(dp.idArcoEntrante).lato;
                                DatiArcoLocalita.LatoStazione latoUscente = archiLocalita.get(dp.idArcoUscente).lato;
                                if (latoEntrante == latoUscente) {//se arrivo e partenza sono dallo stesso lato, anche la linea dovrà essere dallo stesso lato
                                    return isArcoUscenteSopra(dp);
                                } else {
                                    // Opposite sides of the station mean the line crosses the row,
                                    // so the incoming edge is on the opposite edge of the row from
                                    // the outgoing one.
                                    return !isArcoUscenteSopra(dp);
                                }
                            } else {//in teoria non dovrebbe mai succedere
                                // The fallback uses the same rule as the opposite-side case.
                                return !isArcoUscenteSopra(dp);
                            }
                        } else {//non è stazione, non valgono regole speciali
                            return !isArcoUscenteSopra(dp);
                        }

                    } else {//nemmeno l'arco uscente appartiene al corridoio
                        throw new IllegalArgumentException("caso non contemplato: arco entrante e arco uscente non appartenenti al corridoio");
                    }
                }
            }
        }
    }

    /**
     * Direct edges leave from the bottom of the origin station row (top plus real-time height);
     * inverse edges leave from its top.
     */
    protected Double getYCorrettoProvenienzaArco(Map<Integer, Double> mapYCorretteLocalita, int idArco) {
        DatiArco da = mapArchi.get(idArco);
        if (listaArchiDiretti.contains(idArco)) {
            return mapYCorretteLocalita.get(da.idLocalitaProvenienza) + mapLocalitaOrarioGrafico.get(da.idLocalitaProvenienza).getAltezzaTempoReale();
        } else {
            return mapYCorretteLocalita.get(da.idLocalitaProvenienza);
        }
    }

    /**
     * Returns null instead of throwing when the edge, or its destination station, is not in the
     * layout, so callers can skip lines that leave the drawing. Direct edges arrive at the top of
     * the destination row and inverse edges at the bottom.
     */
    protected Double getYCorrettoDestinazioneArco(Map<Integer, Double> mapYCorretteLocalita, int idArco) {
        if (!mapArchi.containsKey(idArco)) {
            return null;
        }
        DatiArco da = mapArchi.get(idArco);
        if (!mapYCorretteLocalita.containsKey(da.idLocalitaDestinazione) || !mapLocalitaOrarioGrafico.containsKey(da.idLocalitaDestinazione)) {
            return null;
        }
        if (listaArchiDiretti.contains(idArco)) {
            return mapYCorretteLocalita.get(da.idLocalitaDestinazione);
        } else {
            return mapYCorretteLocalita.get(da.idLocalitaDestinazione) + mapLocalitaOrarioGrafico.get(da.idLocalitaDestinazione).getAltezzaTempoReale();
        }
    }

    /**
     * The mirror image of isArcoEntranteSopra: inverse edges leave from the top and direct ones
     * from the bottom. These two methods call each other only through the branch where the other
     * edge is in the corridor, so the recursion stops after one step.
     */
    private boolean isArcoUscenteSopra(DatiPercorso dp) {
        if (listaArchiInversi.contains(dp.idArcoUscente)) {
            return true;
        } else {
            if (listaArchiDiretti.contains(dp.idArcoUscente)) {
                return false;
            } else {
                //l'arco uscente non appartiene al corridoio
                if (mapLocalitaArchiLocalita == null) {
                    ricalcolaMapLayoutCompleti();
                }
                // An outgoing edge outside the corridor with no incoming edge cannot be placed.
                if (dp.idArcoEntrante == null) {
                    throw new IllegalArgumentException("caso non contemplato: arco uscente non appartenente al corridoio e arco entrante nullo");
                } else {
                    if (listaArchiInversi.contains(dp.idArcoEntrante) || listaArchiDiretti.contains(dp.idArcoEntrante)) {
                        //calcolo se l'arco entrante è sotto o sopra e ne deduco la posizione dell'uscente
                        DatiLocalita dl = interfacciaOrario.getInfrastruttura().mapLocalita().get(dp.idLocalita);
                        IDatiTipoDiLocalita tipo = dl.getTipo();
                        if (tipo.isStazione()) {
                            Map<Integer, DatiArcoLocalita> archiLocalita = mapLocalitaArchiLocalita.getOrDefault(dp.idLocalita, new HashMap<>());
                            if (archiLocalita.containsKey(dp.idArcoEntrante) && archiLocalita.containsKey(dp.idArcoUscente)) {
                                DatiArcoLocalita.LatoStazione latoEntrante = archiLocalita.get(dp.idArcoEntrante).lato;
                                DatiArcoLocalita.LatoStazione latoUscente = archiLocalita.get(dp.idArcoUscente).lato;
                                if (latoEntrante == latoUscente) {//se arrivo e partenza sono dallo stesso lato, anche la linea dovrà essere dallo stesso lato
                                    return isArcoEntranteSopra(dp);
                                } else {
                                    return !isArcoEntranteSopra(dp);
                                }
                            } else {//in teoria non dovrebbe mai succedere
                                return !isArcoEntranteSopra(dp);
                            }
                        } else {//non è stazione, non valgono regole speciali
                            return !isArcoEntranteSopra(dp);
                        }

                    } else {//nemmeno l'arco entrante appartiene al corridoio
                        throw new IllegalArgumentException("caso non contemplato: arco entrante e arco uscente non appartenenti al corridoio");
                    }
                }
            }
        }
    }

    private Double getYCorrettoPartenzaLocalita(Map<Integer, Double> mapYCorretteLocalita, DatiPercorso dp) {
        // Null when the train does not depart from this station, for example at the end of its
        // run. Otherwise this is the top of the row, or the bottom when the outgoing edge is
        // below.
        return dp.idArcoUscente != null ? mapYCorretteLocalita.get(dp.idLocalita) + (isArcoUscenteSopra(dp) ? 0 : mapLocalitaOrarioGrafico.get(dp.idLocalita).getAltezzaTempoReale()) : null;
    }

    private Double getYCorrettoArrivoLocalita(Map<Integer, Double> mapYCorretteLocalita, DatiPercorso dp) {
        // Null when the train does not arrive at this station, for example at the start of its
        // run.
        return dp.idArcoEntrante != null ? mapYCorretteLocalita.get(dp.idLocalita) + (isArcoEntranteSopra(dp) ? 0 : mapLocalitaOrarioGrafico.get(dp.idLocalita).getAltezzaTempoReale()) : null;
    }

    private Double getXPartenzaLocalita(DatiPercorso dp) {
        return dp.oraPartenza != null ? getXSecondo(dp.oraPartenza) : null;
    }

    private Double getXArrivoLocalita(DatiPercorso dp) {
        return dp.oraArrivo != null ? getXSecondo(dp.oraArrivo) : null;
    }

    @Override
    public void close() {
        // The animator may never have been created.
        if (animator != null) {
            animator.close();
        }
        // The layer unregisters itself so that it no longer receives train selection events after
        // it is closed.
        pannelloGrafico.trenoBase.trenoMain.rimuoviEvento(this);
    }

    @Override
    public void clearOggettiSelezionati() {
        super.clearOggettiSelezionati();
        // If no trains were selected, no event is fired, which avoids notifying listeners when
        // nothing changed.
        if (treniSelezionati.isEmpty()) {
            return;
        }
        // A new set is assigned instead of clearing the old one, so listeners that received the
        // previous set keep their own instance.
        treniSelezionati = new HashSet<>();
        // The flag lets selection be changed from code without echoing an event back to the
        // listeners.
        if (!disabilitaEventoSelezione) {
            pannelloGrafico.trenoBase.trenoMain.callEvent(SelezioneTrenoEvent.class, treniSelezionati);
        }
    }

    private IDTreno getIDTrenoNonDaFile(IDTreno idTreno) {
        return interfacciaTreni.getIDTrenoDB(idTreno);
    }

    @Override
    public boolean doppioClick(MouseEvent evt) {
        // Hovered objects are scanned twice: location labels and selectors take priority over the
        // train line beneath them, and the train line is handled only if none of those matched.
        if (!getOggettiHover().isEmpty()) {
            for (OggettoGrafico og : getOggettiHover()) {
                if (og instanceof EtichettaLocalitaOrarioGrafico) {
                    EtichettaLocalitaOrarioGrafico elog = (EtichettaLocalitaOrarioGrafico) og;
                    IDatiTipoDiLocalita tipo = elog.localita.getTipo();
                    // Only stations open the placements view; the label of any other location type
                    // falls through to the checks that follow.
                    if (tipo.isStazione()) {
                        layerOrarioGrafico.orarioGraficoBase.apriPiazzamenti(elog.localita);
                        return true;
                    }
                }
                if (og instanceof SelettoreArcoOrarioGrafico) {
                    SelettoreArcoOrarioGrafico s = (SelettoreArcoOrarioGrafico) og;
                    IDTreno idTreno = getIDTrenoNonDaFile(s.dpPrec.idTreno);
                    // A train that cannot be mapped to a database ID has no editor, so the double
                    // click is not handled at all, and not even the parent class gets it.
                    if (idTreno == null) {
                        return false;
                    }
                    if (idTreno.isTrenoSingolo()) {
                        int passaggio = s.dpPrec.passaggio;
                        EditorOrarioTreno eo = pannelloGrafico.trenoBase.getFinestraOrarioTreno(idTreno);
                        // Reuses the editor window already open for this train and creates and
                        // registers one only if none exists, so each train has at most one window.
                        if (eo == null) {
                            eo = new EditorOrarioTreno(idTreno, pannelloGrafico.trenoBase, layerOrarioGrafico.layerContenuto.getTipoCodice());
                            pannelloGrafico.trenoBase.aggiungiFinestraOrarioTreno(idTreno, eo);
                        }
                        eo.selectPassaggio(passaggio);
                        eo.setVisible(true);
                        eo.toFront();
                        // Restores the window if it was minimized; toFront alone does not do this.
                        eo.setState(JFrame.NORMAL);
                    } else {
                        // For a family train without a progressive number, the selector's
                        // following passage is used instead of the preceding one.
                        int passaggio = idTreno.getProgressivaTrenoFamiglia() == null ? s.dpSucc.passaggio : s.dpPrec.passaggio;
                        //ora converto:
                        passaggio = interfacciaOrario.getTreni().getPassaggioFamigliaDaPassaggioTreno(idTreno, passaggio);
                        EditorOrarioFamiglia eo = pannelloGrafico.trenoBase.getFinestraOrarioFamiglia(idTreno.getIDFamiglia());
                        if (eo == null) {
                            eo = new EditorOrarioFamiglia(idTreno.getIDFamiglia(), null, pannelloGrafico.trenoBase, layerOrarioGrafico.layerContenuto.getTipoCodice());
                            pannelloGrafico.trenoBase.aggiungiFinestraOrarioFamiglia(idTreno.getIDFamiglia(), eo);
                        }
                        // The specific train must be shown before the passage is selected, since
                        // the passage index refers to the family view of that train.
                        eo.setTrenoVisualizzato(idTreno);
                        eo.selectPassaggio(passaggio);
                        eo.setVisible(true);
                        eo.toFront();
                        eo.setState(JFrame.NORMAL);
                    }
                    return true;
                } else if (og instanceof SelettoreLocalitaOrarioGrafico) {
                    SelettoreLocalitaOrarioGrafico sel = (SelettoreLocalitaOrarioGrafico) og;
                    IDTreno idTreno = getIDTrenoNonDaFile(sel.dp.idTreno);
                    if (idTreno == null) {
                        return false;
                    }
                    if (idTreno.isTrenoSingolo()) {
                        int passaggio = sel.dp.passaggio;
                        EditorOrarioTreno eo = pannelloGrafico.trenoBase.getFinestraOrarioTreno(idTreno);
                        if (eo == null) {
                            eo = new EditorOrarioTreno(idTreno, pannelloGrafico.trenoBase, layerOrarioGrafico.layerContenuto.getTipoCodice());
                            pannelloGrafico.trenoBase.aggiungiFinestraOrarioTreno(idTreno, eo);
                        }
                        eo.selectPassaggio(passaggio);
                        eo.setVisible(true);
                        eo.toFront();
                        eo.setState(JFrame.NORMAL);
                    } else {
                        int passaggio = sel.dp.passaggio;
                        //ora converto:
                        passaggio = interfacciaOrario.getTreni().getPassaggioFamigliaDaPassaggioTreno(idTreno, passaggio);
                        EditorOrarioFamiglia eo = pannelloGrafico.trenoBase.getFinestraOrarioFamiglia(idTreno.getIDFamiglia());
                        if (eo == null) {
                            eo = new EditorOrarioFamiglia(idTreno.getIDFamiglia(), null, pannelloGrafico.trenoBase, layerOrarioGrafico.layerContenuto.getTipoCodice());
                            pannelloGrafico.trenoBase.aggiungiFinestraOrarioFamiglia(idTreno.getIDFamiglia(), eo);
                        }
                        eo.setTrenoVisualizzato(idTreno);
                        eo.selectPassaggio(passaggio);
                        eo.setVisible(true);
                        eo.toFront();
                        eo.setState(JFrame.NORMAL);
                    }
                    return true;
                }
            }
            // A plain train line opens its editor without selecting any passage.
            for (OggettoGrafico og : getOggettiHover()) {
                if (og instanceof TrenoOrarioGrafico) {
                    TrenoOrarioGrafico t = (TrenoOrarioGrafico) og;
                    IDTreno idTreno = getIDTrenoNonDaFile(t.idTreno);
                    if (idTreno == null) {
                        return false;
                    }
                    if (idTreno.isTrenoSingolo()) {
                        EditorOrarioTreno eo = pannelloGrafico.trenoBase.getFinestraOrarioTreno(idTreno);
                        if (eo == null) {
                            eo = new EditorOrarioTreno(idTreno, pannelloGrafico.trenoBase, layerOrarioGrafico.layerContenuto.getTipoCodice());
                            pannelloGrafico.trenoBase.aggiungiFinestraOrarioTreno(idTreno, eo);
                        }
                        eo.setVisible(true);
                        eo.toFront();
                        eo.setState(JFrame.NORMAL);
                    } else {
                        EditorOrarioFamiglia eo = pannelloGrafico.trenoBase.getFinestraOrarioFamiglia(idTreno.getIDFamiglia());
                        if (eo == null) {
                            eo = new EditorOrarioFamiglia(idTreno.getIDFamiglia(), null, pannelloGrafico.trenoBase, layerOrarioGrafico.layerContenuto.getTipoCodice());
                            pannelloGrafico.trenoBase.aggiungiFinestraOrarioFamiglia(idTreno.getIDFamiglia(), eo);
                        }
                        eo.setTrenoVisualizzato(idTreno);
                        eo.setVisible(true);
                        eo.toFront();
                        eo.setState(JFrame.NORMAL);
                    }
                    return true;
                }
            }
        }
        // Reached when nothing is hovered or when no hovered object is handled here.
        return super.doppioClick(evt);
    }

}
