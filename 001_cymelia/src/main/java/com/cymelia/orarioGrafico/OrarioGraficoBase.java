/*
 * Swing panel that hosts a graphic timetable: it builds a LayerOrarioGrafico, registers it and its
 * content layer with the base graphic panel, and forwards nearly every display setting to one of
 * the two. It also builds context menus for a locality and for a train. These open other modules
 * on background threads, or open per-train and per-family editor windows, copy dialogs and
 * running-time recalculations. The corridor id, its arc list and the time interval are the only
 * view data kept on the panel itself, and inizializza sets them. Every delegating method needs
 * inizializzaLayers to have run first, because layerOrarioGrafico is null until then.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.base.DuplicaTreni;
import com.cymelia.base.TrenoBase;
import com.cymelia.base.orario.EditorOrarioFamiglia;
import com.cymelia.base.orario.EditorOrarioTreno;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.fondamentali.grafica.PannelloGrafico;
import com.cymelia.layoutStazione.LayoutStazione;
import com.cymelia.main.TrenoMain;
import com.cymelia.micro.SingleTrainGroupMicroRTCalculator;
import com.cymelia.micro.SingleTrainMicroRTCalculator;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.treni.Treni;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.occupazioneBinari.OccupazioneBinari;
import com.cymelia.occupazioneBinari.TrainNumberFormat;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiLocalita;
import com.cymelia.strutture.TimeInterval;

import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;

import javax.swing.GroupLayout;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

public class OrarioGraficoBase extends PannelloGrafico {

    /**
     * Main drawing layer. Its layerContenuto field is the second layer, and many setters below go
     * straight to it. Null until inizializzaLayers runs.
     */
    protected LayerOrarioGrafico layerOrarioGrafico;
    /**
     * Localized texts for menu entries and wait messages, loaded in the constructor for
     * TrenoMain.lingua; left null by the no-argument constructor.
     */
    protected ResourceBundle testi;
    /**
     * Source of train data: used here to turn an IDTreno into its displayed number, and passed to
     * the running-time calculators.
     */
    protected InterfacciaOrario interfacciaOrario;
    /**
     * Set only by inizializza and returned by getTimeInterval; null before the first inizializza
     * call.
     */
    private TimeInterval timeInterval;
    private int idCorridoio;
    /**
     * Arc list of the corridor. setListaDatiCorridoio replaces it without passing it on to the
     * layer.
     */
    private LinkedList<DatiCorridoioArco> listaDatiCorridoio;

    /**
     * Builds only the layout and leaves testi, interfacciaOrario and layerOrarioGrafico null, so a
     * subclass using this constructor must set them before any delegating method is called.
     */
    public OrarioGraficoBase() {
        initComponents();
    }

    /**
     * Same as the three-argument form, with the layers created at once.
     */
    public OrarioGraficoBase(TrenoBase tb, InterfacciaOrario interfacciaOrario) {
        this(tb, interfacciaOrario,true);
    }

    /**
     * With inizializzaLayer false the layers are not created here, so the caller must run
     * inizializzaLayers before any setter that delegates to them.
     */
    public OrarioGraficoBase(TrenoBase tb, InterfacciaOrario interfacciaOrario, boolean inizializzaLayer) {
        super(null, tb, true);
        this.interfacciaOrario = interfacciaOrario;

        // The texts bundle carries a VersioneProgramma entry. If the bundle cannot be found, or
        // that entry differs from TrenoMain.versioneProgramma, the process exits with status 0
        // before any component is built.
        try {
            testi = ResourceBundle.getBundle("com.cymelia.orarioGrafico.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        initComponents();

        if (inizializzaLayer) {
            inizializzaLayers();
        }

        setDisegnaNoLayer(false);
    }

    /**
     * Stores the corridor id, arc list and time interval on this panel, and hands the titles,
     * interval, direct and inverse arc lists, number format and separator to the main layer. The
     * two arc id lists are not kept here, so later changes must go through setArchiDiretti and
     * setArchiInversi.
     */
    protected void inizializza(int idCorridoio, LinkedList<DatiCorridoioArco> corridoio, String descrizioneOD, String nomeCorridoio, TimeInterval timeInterval,
                               LinkedList<Integer> listaArchiDiretti, LinkedList<Integer> listaArchiInversi,
                               TrainNumberFormat tnf, String separatoreNumeroTreno) {
        this.idCorridoio = idCorridoio;
        this.listaDatiCorridoio = corridoio;
        this.timeInterval = timeInterval;
        layerOrarioGrafico.inizializza(descrizioneOD, nomeCorridoio, timeInterval, listaArchiDiretti, listaArchiInversi, tnf, separatoreNumeroTreno);
    }

    /**
     * A single empty gap on each axis gives a preferred size of 400 by 300 that can stretch up to
     * Short.MAX_VALUE; no child components are added.
     */
    private void initComponents() {
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 300, Short.MAX_VALUE)
        );
    }

    public void setPercorsi(TreeSet<DatiPercorso> percorsi) {
        layerOrarioGrafico.setPercorsi(percorsi);
    }

    public void setIsFiltroTreniAttivo(boolean isAttivo) {
        layerOrarioGrafico.setIsFiltroTreniAttivo(isAttivo);
    }

    public void setMapCollezioni(Map<Integer, DatiCollezione> mapCollezioni) {
        layerOrarioGrafico.setMapCollezioni(mapCollezioni);
    }

    public void setArchiDiretti(LinkedList<Integer> l) {
        layerOrarioGrafico.setArchiDiretti(l);
    }

    public void setArchiInversi(LinkedList<Integer> l) {
        layerOrarioGrafico.setArchiInversi(l);
    }

    public void setTipoCodice(IDatiTipoCodice tipoCodice) {
        layerOrarioGrafico.setTipoCodice(tipoCodice);
    }

    public void setFontNumeriTreno(Font f) {
        layerOrarioGrafico.setFontNumeriTreno(f);
    }

    public void setUsaColoriTreni(Treni.SelezioneColoreTrenoEnum usaColoriTreni) {
        layerOrarioGrafico.setUsaColoriTreni(usaColoriTreni);
    }

    /**
     * Wraps each non-null element in a VisualizzazioneTipoDiLocalita before handing the set to the
     * layer. A null collection, or one holding only nulls, yields an empty set rather than null.
     */
    public void setTipiLocalitaPermessi(Collection<IDatiTipoDiLocalita> tipiLocalitaPermessi) {
        Set<VisualizzazioneTipoDiLocalita> vtdlSet = new HashSet<>();
        if (tipiLocalitaPermessi != null) {
            for (IDatiTipoDiLocalita dtdl : tipiLocalitaPermessi) {
                if (dtdl != null) {
                    vtdlSet.add(new VisualizzazioneTipoDiLocalita(dtdl));
                }
            }
        }
        layerOrarioGrafico.setTipiLocalitaPermessi(vtdlSet);
    }

    /**
     * Unlike setTipiLocalitaPermessi, the collection goes to the layer as given: nulls are not
     * filtered and no new set is built.
     */
    public void setTipiLocalitaPermessiConVisualizzazioneLinee(Collection<VisualizzazioneTipoDiLocalita> tipiLocalitaPermessi) {
        layerOrarioGrafico.setTipiLocalitaPermessi(tipiLocalitaPermessi);
    }

    public void setCategoriePermesse(Collection<Integer> categoriePermesse) {
        layerOrarioGrafico.setCategoriePermesse(categoriePermesse);
    }

    public void setCollezioniPermesse(Collection<Integer> collezioniPermesse) {
        layerOrarioGrafico.setCollezioniPermesse(collezioniPermesse);
    }

    public Collection<Integer> getCollezioniPermesse() {
        return layerOrarioGrafico.getCollezioniPermesse();
    }

    public PosizioneEtichettaTreno getPosizioneEtichettaTreno() {
        return layerOrarioGrafico.getPosizioneEtichettaTreno();
    }

    public void setPosizioneEtichettaTreno(PosizioneEtichettaTreno posizioneEtichettaTreno) {
        layerOrarioGrafico.setPosizioneEtichettaTreno(posizioneEtichettaTreno);
    }

    public VisualizzazioneEtichettaTreno getVisualizzazioneEtichettaTreno() {
        return layerOrarioGrafico.getVisualizzazioneEtichettaTreno();
    }

    public void setVisualizzazioneEtichettaTreno(VisualizzazioneEtichettaTreno visualizzazioneEtichettaTreno) {
        layerOrarioGrafico.setVisualizzazioneEtichettaTreno(visualizzazioneEtichettaTreno);
    }

    /**
     * Shows the wait state with a localized message, then returns at once. A new thread asks
     * trenoBase to run the station layout action, casts the result to LayoutStazione, gives it the
     * content layer's current code type and the locality id, and finally calls sblocca.
     */
    public void apriLayoutStazione(int idLocalita) {
        setInAttesa(true, 0.9, true, testi.getString("OrarioGraficoBase.aperturaLayoutStazione"));
        new Thread() {
            @Override
            public void run() {
                LayoutStazione ls = (LayoutStazione) trenoBase.eseguiAzione("com.cymelia.layoutStazione.LayoutStazione");
                ls.updateTipoCodice(layerOrarioGrafico.layerContenuto.getTipoCodice());
                ls.setTipoCodiceELocalita(layerOrarioGrafico.layerContenuto.getTipoCodice(), idLocalita);
                sblocca();
            }
        }.start();
    }

    /**
     * Works like apriLayoutStazione but opens track occupation. It passes the content layer's
     * current start time, duration, day and code type, so the occupation view covers the same
     * period as this chart.
     */
    public void apriPiazzamenti(IDatiLocalita localita) {
        setInAttesa(true, 0.9, true, testi.getString("OrarioGraficoBase.aperturaPiazzamenti"));
        new Thread() {
            @Override
            public void run() {
                OccupazioneBinari ob = (OccupazioneBinari) trenoBase.eseguiAzione("com.cymelia.occupazioneBinari.OccupazioneBinari");
                ob.setSelezione(localita, layerOrarioGrafico.layerContenuto.getOraInizio(), layerOrarioGrafico.layerContenuto.getOreDurata(), layerOrarioGrafico.layerContenuto.getGiornata(),
                        layerOrarioGrafico.layerContenuto.getTipoCodice());
                sblocca();
            }
        }.start();
    }

    /**
     * Both listeners capture localita. Nothing opens until an entry is chosen; then the work goes
     * through apriPiazzamenti or apriLayoutStazione.
     */
    public JPopupMenu getMenuLocalita(IDatiLocalita localita) {
        JPopupMenu menu = new JPopupMenu();

        JMenuItem vocePiazzamenti = new JMenuItem(testi.getString("OrarioGraficoBase.apriPiazzamenti"));
        JMenuItem voceLayoutStazione = new JMenuItem(testi.getString("OrarioGraficoBase.apriLayoutStazione"));

        vocePiazzamenti.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                apriPiazzamenti(localita);
            }
        });

        voceLayoutStazione.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                apriLayoutStazione(localita.getID());
            }
        });

        menu.add(vocePiazzamenti);
        menu.add(voceLayoutStazione);

        return menu;
    }

    /**
     * The menu starts with a label holding the train number, followed by an editor entry, a copy
     * entry and two recalculation entries. Each group has one variant for a single train and one
     * for the train's family, chosen by idTreno.isTrenoSingolo().
     */
    public JPopupMenu getMenuTreno(IDTreno idTreno) {
        JPopupMenu menu = new JPopupMenu();

        // This entry has no listener; it only shows which train the menu refers to.
        JMenuItem jMenuItemNomeTreno = new JMenuItem(testi.getString("OrarioGraficoBase.treno") + " " + interfacciaOrario.getTreni().getNumeroTreno(idTreno));
        menu.add(jMenuItemNomeTreno);

        JMenuItem voceSchedaTreno = new JMenuItem(testi.getString("OrarioGraficoBase.apriSchedaTreno"));

        // Reuses the editor window already registered in trenoBase for this train or family. A new
        // one is created and registered only when none exists, so repeated clicks bring up the
        // same window.
        voceSchedaTreno.addActionListener(e -> {
            if (idTreno.isTrenoSingolo()) {
                EditorOrarioTreno eo = trenoBase.getFinestraOrarioTreno(idTreno);
                if (eo == null) {
                    eo = new EditorOrarioTreno(idTreno, trenoBase, layerOrarioGrafico.layerContenuto.getTipoCodice());
                    trenoBase.aggiungiFinestraOrarioTreno(idTreno, eo);
                }
                eo.setVisible(true);
                eo.toFront();
                // Restores a minimized window so that bringing it to the front actually shows it.
                eo.setState(Frame.NORMAL);
            } else {
                EditorOrarioFamiglia eo = trenoBase.getFinestraOrarioFamiglia(idTreno.getIDFamiglia());
                if (eo == null) {
                    eo = new EditorOrarioFamiglia(idTreno.getIDFamiglia(), null, trenoBase, layerOrarioGrafico.layerContenuto.getTipoCodice());
                    trenoBase.aggiungiFinestraOrarioFamiglia(idTreno.getIDFamiglia(), eo);
                }
                // A family editor holds several trains, so the clicked train is selected in it
                // every time, whether the window is new or reused.
                eo.setTrenoVisualizzato(idTreno);
                eo.setVisible(true);
                eo.toFront();
                eo.setState(Frame.NORMAL);
            }
        });
        menu.add(voceSchedaTreno);

        //Duplica treno semplice o famiglia
        if (idTreno.isTrenoSingolo()) {
            JMenuItem duplicaTreno = new JMenuItem(testi.getString("OrarioGraficoBase.copiaTreno"));
            duplicaTreno.addActionListener(e -> {
                // DuplicaTreni gets the train id here and the family id in the other branch. The
                // dialog is shown right away and is not kept by this panel.
                DuplicaTreni duplicaTreni = new DuplicaTreni(idTreno, trenoBase);
                duplicaTreni.setVisible(true);
            });
            menu.add(duplicaTreno);
        } else {
            JMenuItem duplicaTreno = new JMenuItem(testi.getString("OrarioGraficoBase.copiaFamigliaTreno"));
            duplicaTreno.addActionListener(e -> {
                DuplicaTreni duplicaTreni = new DuplicaTreni(idTreno.getIDFamiglia(), trenoBase);
                duplicaTreni.setVisible(true);
            });
            menu.add(duplicaTreno);
        }

        //Aggiornamento MicroRT o TT
        if (idTreno.isTrenoSingolo()) {
            menu.add(new JSeparator());
            JMenuItem updateTTItem = new JMenuItem(testi.getString("OrarioGraficoBase.aggiornaTTTreno"));
            updateTTItem.addActionListener(e -> {
                // The last argument is true for the TT entry and false for the MRT entry. Apart
                // from that flag, both entries build the same calculator from this panel, the
                // content layer's code type and the train id, then call applica at once.
                SingleTrainMicroRTCalculator calc = new SingleTrainMicroRTCalculator(this, trenoBase, interfacciaOrario, layerOrarioGrafico.layerContenuto.getTipoCodice(), idTreno, true);
                calc.applica();
            });
            menu.add(updateTTItem);
            JMenuItem updateMRTItem = new JMenuItem(testi.getString("OrarioGraficoBase.aggiornaMRTTreno"));
            updateMRTItem.addActionListener(e -> {
                SingleTrainMicroRTCalculator calc = new SingleTrainMicroRTCalculator(this, trenoBase, interfacciaOrario, layerOrarioGrafico.layerContenuto.getTipoCodice(), idTreno, false);
                calc.applica();
            });
            menu.add(updateMRTItem);
        } else {
            menu.add(new JSeparator());
            JMenuItem updateTTItem = new JMenuItem(testi.getString("OrarioGraficoBase.aggiornaTTFamiglia"));
            updateTTItem.addActionListener(e -> {
                // The same TT/MRT pair for a family: the calculator receives the family id instead
                // of the train id.
                SingleTrainGroupMicroRTCalculator calc = new SingleTrainGroupMicroRTCalculator(this, trenoBase, interfacciaOrario, layerOrarioGrafico.layerContenuto.getTipoCodice(), idTreno.getIDFamiglia(), true);
                calc.applica();
            });
            menu.add(updateTTItem);
            JMenuItem updateMRTItem = new JMenuItem(testi.getString("OrarioGraficoBase.aggiornaMRTFamiglia"));
            updateMRTItem.addActionListener(e -> {
                SingleTrainGroupMicroRTCalculator calc = new SingleTrainGroupMicroRTCalculator(this, trenoBase, interfacciaOrario, layerOrarioGrafico.layerContenuto.getTipoCodice(), idTreno.getIDFamiglia(), false);
                calc.applica();
            });
            menu.add(updateMRTItem);
        }

        return menu;
    }

    /**
     * Spacing for the three kinds of time marks. Values go to the main layer unchanged, with no
     * range check here.
     */
    protected void setIntervalloTaccheGrigie(int intervalloTaccheGrigie) {
        layerOrarioGrafico.setIntervalloTaccheGrigie(intervalloTaccheGrigie);
    }

    protected void setIntervalloTaccheLunghe(int intervalloTaccheLunghe) {
        layerOrarioGrafico.setIntervalloTaccheLunghe(intervalloTaccheLunghe);
    }

    protected void setIntervalloTaccheCorte(int intervalloTaccheCorte) {
        layerOrarioGrafico.setIntervalloTaccheCorte(intervalloTaccheCorte);
    }

    protected void setMostraKmPoints(boolean b) {
        layerOrarioGrafico.setMostraKmPoints(b);
    }

    protected void setMostraKmPointsAssoluti(boolean b) {
        layerOrarioGrafico.setMostraKmPointsAssoluti(b);
    }

    protected void setMostraInterdistanze(boolean b) {
        layerOrarioGrafico.setMostraInterdistanze(b);
    }

    protected void setMostraOreSotto(boolean b) {
        layerOrarioGrafico.setMostraOreSotto(b);
    }

    protected void setMostraOreSopra(boolean b) {
        layerOrarioGrafico.setMostraOreSopra(b);
    }

    protected void setMostraTitolo(boolean mostraTitolo, boolean modalitaOD) {
        layerOrarioGrafico.setMostraTitolo(mostraTitolo, modalitaOD);
    }

    protected void setMostraData(boolean b) {
        layerOrarioGrafico.setMostraData(b);
    }

    protected void setMostraCollezioni(boolean b) {
        layerOrarioGrafico.setMostraCollezioni(b);
    }

    /**
     * The id stored by inizializza; 0 before that call.
     */
    protected int getIDCorridoio() {
        return idCorridoio;
    }

    protected void setListaDatiCorridoio(LinkedList<DatiCorridoioArco> l) {
        this.listaDatiCorridoio = l;
    }

    protected LinkedList<DatiCorridoioArco> getListaDatiCorridoio() {
        return listaDatiCorridoio;
    }

    public TimeInterval getTimeInterval() {
        return timeInterval;
    }

    /**
     * Package-private setters from here on forward straight to the layer, like the public ones.
     */
    void setShift(int shift) {
        layerOrarioGrafico.setShift(shift);
    }

    void setMostraBinariALato(boolean selected) {
        layerOrarioGrafico.setMostraBinariALato(selected);
    }

    /**
     * Only triggers recomputation in the layer; nothing is cached on this panel.
     */
    void ricalcolaMapLocalitaArco() {
        layerOrarioGrafico.ricalcolaMapLocalitaArco();
    }

    void aggiornaMatriciStazione() {
        layerOrarioGrafico.aggiornaMatriciStazione();
    }

    Set<Integer> getStazioniCorridoio() {
        return layerOrarioGrafico.getStazioniCorridoio();
    }

    protected void setBinariPermessi(Collection<Integer> setIdBinariPermessi) {
        layerOrarioGrafico.setBinariPermessi(setIdBinariPermessi);
    }

    /**
     * Creates the main layer, then registers it with the panel at level 1 and its content layer at
     * level 2.
     */
    void inizializzaLayers() {
        layerOrarioGrafico = new LayerOrarioGrafico(this);
        this.aggiungiLayer(layerOrarioGrafico, 1);
        this.aggiungiLayer(layerOrarioGrafico.layerContenuto,2);
    }

    /**
     * From here on the setters address the content layer directly rather than the main layer.
     */
    void setMostraDirezioneNormale(boolean selected) {
        layerOrarioGrafico.layerContenuto.setMostraDirezioneNormale(selected);
    }

    void setMostraDirezioneInversa(boolean selected) {
        layerOrarioGrafico.layerContenuto.setMostraDirezioneInversa(selected);
    }

    public void setMostraOreArrivoPartenza(boolean disegnaOreArrivoPartenza) {
        layerOrarioGrafico.layerContenuto.setDisegnaOreArrivoPartenza(disegnaOreArrivoPartenza);
    }

    void setMostraSelettori(boolean b) {
        layerOrarioGrafico.layerContenuto.setMostraSelettori(b);
    }

    void setMostraTempiSostaEPercorrenza(boolean selected) {
        layerOrarioGrafico.layerContenuto.setMostraTempiSostaEPercorrenza(selected);
    }

    void setModalitaNascondiStazioni(ModalitaNascondiStazioni modalitaNascondiStazioni) {
        layerOrarioGrafico.layerContenuto.setModalitaNascondiStazioni(modalitaNascondiStazioni);
    }

    Set<ElementoBlocco> getGradiniOccupazione() {
        return layerOrarioGrafico.layerContenuto.getGradiniOccupazione();
    }

    void setGradiniOccupazione(List<ElementoBlocco> gradiniOccupazione) {
        layerOrarioGrafico.layerContenuto.setGradiniOccupazione(gradiniOccupazione);
    }

    void setTraccia(List<ElementoPunto> traccia) {
        layerOrarioGrafico.layerContenuto.setTraccia(traccia);
    }

    void setConflitti(List<ElementoCerchio> conflitti) {
        layerOrarioGrafico.layerContenuto.setConflitti(conflitti);
    }

    void setUsaColoriTipoDiArcoCustom(boolean b) {
        layerOrarioGrafico.layerContenuto.setUsaColoriTipoDiArcoCustom(b);
    }

    /**
     * Ctrl+C copies the numbers of the selected trains to the system clipboard, joined by ", ".
     * Selected objects that are not TrenoOrarioGrafico are skipped. Example: two selected trains
     * numbered 101 and 2045 plus one other selected object give "101, 2045". With no train
     * selected, the joiner yields an empty string, which replaces the clipboard content.
     */
    void formKeyPressed(KeyEvent evt) {
        // The modifiers are tested for the CTRL bit only, so Ctrl+Shift+C also triggers the copy.
        if (evt.getKeyCode() == KeyEvent.VK_C && (evt.getModifiers() & KeyEvent.CTRL_MASK) != 0) {
            StringJoiner sj = new StringJoiner(", ");
            for (OggettoGrafico og : this.getOggettiSelezionati()) {
                if (og instanceof TrenoOrarioGrafico) {
                    TrenoOrarioGrafico e = (TrenoOrarioGrafico) og;
                    sj.add(interfacciaOrario.getTreni().getNumeroTreno(e.idTreno));
                }
            }
            String treniSel = sj.toString();
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(new StringSelection(treniSel == null ? "" : treniSel), null);
        }
    }

}
