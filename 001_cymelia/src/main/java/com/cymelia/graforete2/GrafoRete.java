/*
 * Shows a railway network as a stack of graphic layers on one PannelloGrafico: geography, a
 * coloured layer, the infrastructure, any number of UIC 405 capacity layers, a legend and a title.
 * A control panel exists twice. It can float over the network inside a draggable container, or sit
 * beside it in a split pane, and the two copies are kept in step by copying values whenever the
 * view or the data changes. Timetable refresh notifications rebuild the infrastructure layer once
 * per burst, keeping its filters. Window settings and the last used file are loaded at
 * construction and written back when the window is closed.
 */
package com.cymelia.graforete2;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.eventi.SelezioneArcoEvent;
import com.cymelia.base.eventi.SelezioneTrenoEvent;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CustomExportDialog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.PannelloGrafico;
import com.cymelia.fondamentali.grafica.layers.LayerGeografico;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class GrafoRete extends TrenoFrame implements AcceleratedWindow, SelezioneArcoEvent, SelezioneTrenoEvent, TimetableRefreshable {
    
    /** Referenza alla trenobase **/
    TrenoBase trenoBase;
    
    /** ResourceBundle generato a partire dal file .properties **/
    ResourceBundle testi;

    /** DBConnector **/
    DBConnector con;

    /** Layer per la gestione del titolo **/
    private LayerTitolo layerTitolo;

    /** Layer per la gestione dei dati geografici **/
    private LayerGeografico geografico;

    /** Layer per la gestione dell'infrastruttura **/
    private LayerInfrastruttura infrastruttura;

    /** Layer per la gestione della legenda **/
    private LayerLegenda layerLegenda;

    private LayerColorato layerColorato;

    /** Mappa i layer per l'UIC 405 (LayerUIC405) in base al loro indice nel pannello **/
    Map<Integer,LayerUIC405> mapLayerUIC405;
   
    /**
     * Maps each code type by its description, ignoring case, so a lookup by "abc" and by "ABC"
     * finds the same entry; filled once from the common timetable data in the constructor.
     */
    TreeMap<String, DatiTipoCodice> mapTipiCodice = new TreeMap<String, DatiTipoCodice>( String.CASE_INSENSITIVE_ORDER );
    
    private Map<Integer, LinkedList<DatiPercorsoLocalita>> mapTrenoPercorsoLocalitaEsteso = new HashMap<Integer, LinkedList<DatiPercorsoLocalita>>();
        
    private Map<Component, Color> mapComponentiSfondi = new HashMap<Component, Color>();
    
    /**
     * Both drag points are in pannelloRete coordinates; startPoint is set on mouse press and then
     * moved forward on every drag event.
     */
    private Point endPoint;
    private Point startPoint;
    /**
     * Margin, in pixels, that the floating control panel must keep from each edge of pannelloRete,
     * enforced by controllaPosizionePannelloControllo.
     */
    private Insets insetsDragPanel = new Insets(10,10,10,10);
    
    InterfacciaOrario interfacciaOrario;
    
    /**
     * Split pane divider position saved when switching to the overlay view, so the side-by-side
     * view can restore it; null until the first switch.
     */
    private Integer dividerLocation = null;

    /**
     * Fixed indices for the system layers; addLayerUIC leaves out the three highest so new UIC 405
     * layers never reuse them.
     */
    private static final int INDICE_LAYER_TITOLO = Integer.MAX_VALUE;
    private static final int INDICE_LAYER_LEGENDA = 2147483646;
    private static final int INDICE_LAYER_INFRASTRUTTURA = 2147483645;
    private static final int INDICE_LAYER_GEOGRAFICO = 1;
    private static final int INDICE_LAYER_COLORATO = 2;

    
    /**
     * Last legend parameters passed to aggiornaLegenda; they stay null until the first call, and
     * the no-argument aggiornaLegenda passes them on unchanged, nulls included.
     */
    private Float minSpessoreLinea = null;
    private Float maxSpessoreLinea = null;
    private Boolean coloriProgressivi = null;
    private Integer minThreshold = null;
    private Integer maxThreshold = null;
    
    /**
     * True from the moment a rebuild is scheduled until it starts, so a burst of notifications
     * produces a single call to ricarica.
     */
    private boolean bloccoRefresh=false;

    
    /** Costruttore **/
    public GrafoRete() {
        // Without a TrenoBase the panel gets no layers, and initComponents builds both control
        // panels with a null TrenoBase.
        pannelloRete = new PannelloGrafico(this, null);
        initComponents();
    }
    
    /** Costruttore
     * @param tb trenoBase di riferimento
     */
    public GrafoRete(TrenoBase tb) {        
        // The steps run in a set order: the panel and its layers must exist before initComponents
        // adds pannelloRete to the split pane, and the controls must exist before caricaDati, the
        // listener and caricaUltimoFileUsato use them.
        trenoBase = tb;
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        
        // inizializzazione risorsa di internazionalizzazione (Bundle)
        try {
            // A missing bundle, or a bundle whose VersioneProgramma differs from the running
            // program's version, ends the whole JVM through System.exit(0), not just this window.
            testi=ResourceBundle.getBundle("com.cymelia.graforete2.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
                System.exit(0);
        }
        catch (MissingResourceException e) {
            System.exit(0);
        }

        // inizializzazione connessione database e opportuni oggetti di interrogazione
        con = new DBConnector(trenoBase.trenoMain.connection, trenoBase.datiScenario);

        // Key is the code description, so two code types with the same description (any case) keep
        // only the last one read.
        for(DatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getTipiCodice().values()) 
            mapTipiCodice.put(dtc.descrizioneCodice, dtc);
        
        pannelloRete= new PannelloGrafico(this, trenoBase);
        pannelloRete.setUsaRettangoloSelezione(true);
        pannelloRete.setDisegnaGriglia(false);
        layerColorato=new LayerColorato(pannelloRete);
        // inizializzazione ed aggiunta layer opportuni
        layerTitolo=new LayerTitolo(pannelloRete);
        geografico=new LayerGeografico(pannelloRete);        
        layerLegenda=new LayerLegenda(testi, pannelloRete, true);
        
        mapLayerUIC405 = new TreeMap<Integer, LayerUIC405>();
        
        // The infrastructure layer receives the geographic layer, and ricarica later replaces this
        // instance, which is why getLayerInfrastruttura must be called again rather than cached.
        infrastruttura=new LayerInfrastruttura(interfacciaOrario, geografico, this);
        
        pannelloRete.aggiungiLayer(geografico,INDICE_LAYER_GEOGRAFICO);
        
        pannelloRete.aggiungiLayer(layerColorato, INDICE_LAYER_COLORATO);
        
        pannelloRete.aggiungiLayer(infrastruttura, INDICE_LAYER_INFRASTRUTTURA);
        
        pannelloRete.aggiungiLayer(layerLegenda, INDICE_LAYER_LEGENDA);    
                
        pannelloRete.aggiungiLayer(layerTitolo, INDICE_LAYER_TITOLO);
        
        // The transfer handler is bound to this infrastruttura instance; ricarica installs a new
        // handler each time it swaps the layer.
        pannelloRete.setTransferHandler(new PanelTransferHandler(infrastruttura));
        
        pannelloRete.setDisegnaNoLayer(false); 

        initComponents();
        
        // This 400 pixel minimum is also the lower bound setVistaAffiancata uses when restoring
        // the divider.
        jSplitPane1.getLeftComponent().setMinimumSize(new Dimension(400, 0));

        setTitle(testi.getString("GrafoRete.titolo"));

        if (TrenoMain.isCustomLookAndFeel()) {
            jPanelControllo.setBackground(new Color(0,0,0,0));
        }
        
        caricaDati();

        // aggiunta dell'ascoltatore delle modifiche ai dati
        tb.trenoMain.aggiungiEvento(this);
        
        if(TrenoMain.isCustomLookAndFeel())
            dragBar.setBackground(UIManager.getColor("activeCaption"));

        // Sizes the floating container to the control panel plus the drag bar, and the side
        // container to the panel width, because both sit in layouts that do not resize them on
        // their own.
        pannelloControllo.aggiorna();
        jPanelControllo.setSize(jPanelControllo.getWidth(), pannelloControllo.getHeight()+dragBar.getHeight());
        jPanelAffiancato.setSize(pannelloControllo.getWidth(), jPanelAffiancato.getHeight());
        
        // Runs last, because opening a file needs the infrastructure layer and the loaded
        // settings.
        caricaUltimoFileUsato();
    }

    LayerInfrastruttura getLayerInfrastruttura() {
        return infrastruttura;
    }
    
    LayerGeografico getLayerGeografico() {
        return geografico;
    }
    
    LayerLegenda getLayerLegenda() {
        return layerLegenda;
    }
    
    /**
     * Stores the values so that the no-argument overload can redraw the legend after UIC 405
     * layers change the maximum capacity.
     */
    void aggiornaLegenda(float minSpessoreLinea, float maxSpessoreLinea, boolean coloriProgressivi, Integer minThreshold, Integer maxThreshold) {
        this.minSpessoreLinea = minSpessoreLinea;
        this.maxSpessoreLinea = maxSpessoreLinea;
        this.coloriProgressivi = coloriProgressivi;
        this.minThreshold = minThreshold;
        this.maxThreshold = maxThreshold;
        layerLegenda.aggiornaLegenda(minSpessoreLinea, maxSpessoreLinea, coloriProgressivi, minThreshold, maxThreshold, getMaxCapacitaUICCorrente());        
    }

    void aggiornaLegenda() {
        layerLegenda.aggiornaLegenda(minSpessoreLinea, maxSpessoreLinea, coloriProgressivi, minThreshold, maxThreshold, getMaxCapacitaUICCorrente());        
    }

    void aggiornaTitolo(boolean isVisible, String testo, int fontSize, Color color) {
        layerTitolo.setIsVisualizzato(isVisible);
        layerTitolo.setTesto(testo);
        layerTitolo.setFontSize(fontSize);
        layerTitolo.setForegroundColor(color);
    }

    
    /**
     * Centres the view right away and once more after the events already queued have run. The
     * second call sees any sizes set by layout work still pending when the window was shown.
     */
    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);

        if(b)
            infrastruttura.centraVistaSuLocalitaPresenti();

        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if(b)
                    infrastruttura.centraVistaSuLocalitaPresenti();
            }
        });
    
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    private void initComponents() {//GEN-BEGIN:initComponents

        // pannelloRete is not created here; both constructors build it before calling this method.
        jSplitPane1 = new JSplitPane();
        jPanelAffiancato = new JPanel();
        pannelloControllo2 = new PannelloControlloGrafoRete(trenoBase, this, false);
        // Self-assignment: the form editor would create the panel here, but the constructors have
        // already built it, with its layers, or empty with the no-argument constructor.
        pannelloRete = pannelloRete;
        jPanelControllo = new JPanel();
        dragBar = new JPanel();
        pannelloControllo = new PannelloControlloGrafoRete(trenoBase, this, true);

        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jSplitPane1.setDividerLocation(400);

        jPanelAffiancato.setMinimumSize(new Dimension(100, 0));

                GroupLayout jPanelAffiancatoLayout = new GroupLayout(jPanelAffiancato);
        jPanelAffiancato.setLayout(jPanelAffiancatoLayout);
        jPanelAffiancatoLayout.setHorizontalGroup(
                jPanelAffiancatoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(pannelloControllo2, GroupLayout.PREFERRED_SIZE, 298, Short.MAX_VALUE)
        );
        jPanelAffiancatoLayout.setVerticalGroup(
                jPanelAffiancatoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(pannelloControllo2, GroupLayout.DEFAULT_SIZE, 839, Short.MAX_VALUE)
        );

        jSplitPane1.setLeftComponent(jPanelAffiancato);

        pannelloRete.setMinimumSize(new Dimension(600, 600));
        // With a null layout the floating jPanelControllo keeps the bounds set by hand below,
        // which is what lets the drag bar and controllaPosizionePannelloControllo move it freely.
        pannelloRete.setLayout(null);

        dragBar.setBorder(BorderFactory.createEtchedBorder());
        dragBar.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent evt) {
                dragBarMouseDragged(evt);
            }
        });
        dragBar.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                dragBarMousePressed(evt);
            }
        });

                GroupLayout dragBarLayout = new GroupLayout(dragBar);
        dragBar.setLayout(dragBarLayout);
        dragBarLayout.setHorizontalGroup(
                dragBarLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        dragBarLayout.setVerticalGroup(
                dragBarLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 16, Short.MAX_VALUE)
        );

                GroupLayout jPanelControlloLayout = new GroupLayout(jPanelControllo);
        jPanelControllo.setLayout(jPanelControlloLayout);
        jPanelControlloLayout.setHorizontalGroup(
                jPanelControlloLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(dragBar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(jPanelControlloLayout.createSequentialGroup()
                .addComponent(pannelloControllo, GroupLayout.PREFERRED_SIZE, 400, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        jPanelControlloLayout.setVerticalGroup(
                jPanelControlloLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanelControlloLayout.createSequentialGroup()
                .addComponent(dragBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(pannelloControllo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pannelloRete.add(jPanelControllo);
        // Places the floating control panel at the top-left of the network panel; caricaDati then
        // moves it to the saved location.
        jPanelControllo.setBounds(0, 0, 400, 720);

        jSplitPane1.setRightComponent(pannelloRete);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 1029, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPane1)
        );

        pack();
    }//GEN-END:initComponents

    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        // ORs the modified flag of every layer, so unsaved changes in any single layer are enough
        // to ask for confirmation.
        boolean modificato=false;
        for(LayerGrafico lg : pannelloRete.getLayers())
            modificato|=lg.isOggettiGraficiModificati();
        // Closes at once when nothing changed; otherwise the window closes only when the dialog
        // returns the value tested here, and any other answer leaves it open.
        if(!modificato)
            close();
        else if(TrenoOptionPane.showConfirmDialog(GrafoRete.this, testi.getString("GrafoRete.sicuroDiVolerContinuare"), testi.getString("GrafoRete.sicuroDiVolerContinuareTitolo"), 10, 5)==11)
            close();
    }//GEN-LAST:event_formWindowClosing

    private void dragBarMouseDragged(MouseEvent evt) {//GEN-FIRST:event_dragBarMouseDragged
        // Event coordinates are relative to dragBar; adding the container position turns them into
        // pannelloRete coordinates. Example: container at (100,50), press at (5,3) gives start
        // (105,53); a drag at (15,3) gives end (115,53), so the container moves by 10 to (110,50).
        int x = evt.getX()+jPanelControllo.getLocation().x;
        int y = evt.getY()+jPanelControllo.getLocation().y;
        endPoint = new Point(x,y);
        jPanelControllo.setLocation(jPanelControllo.getLocation().x+endPoint.x-startPoint.x, jPanelControllo.getLocation().y+endPoint.y-startPoint.y);
        // The end point becomes the next start, so each event moves the panel only by the distance
        // since the previous event.
        startPoint = endPoint;
        controllaPosizionePannelloControllo();
    }//GEN-LAST:event_dragBarMouseDragged

    private void dragBarMousePressed(MouseEvent evt) {//GEN-FIRST:event_dragBarMousePressed
        int x = evt.getX()+jPanelControllo.getLocation().x;
        int y = evt.getY()+jPanelControllo.getLocation().y;
        startPoint = new Point(x,y);
    }//GEN-LAST:event_dragBarMousePressed
    
    
    protected JPanel dragBar;
    protected JPanel jPanelAffiancato;
    protected JPanel jPanelControllo;
    private JSplitPane jSplitPane1;
    // Variables declaration - do not modify//GEN-BEGIN:variables
    protected PannelloControlloGrafoRete pannelloControllo;
    protected PannelloControlloGrafoRete pannelloControllo2;
    protected PannelloGrafico pannelloRete;
    // End of variables declaration//GEN-END:variables
    
    void aggiornaLocalitaSenzaCoordinate() {
        pannelloControllo.aggiornaLocalitaSenzaCoordinate();
    }
    
    /** Imposta la vista con il pannello di controllo sovrapposto alla rete
     */
    void setVistaSovrapposta() {
        // Copies the side panel's values into the floating panel before hiding the side panel, so
        // no setting is lost in the switch.
        pannelloControllo.copiaValori(pannelloControllo2);
        jPanelAffiancato.setVisible(false);
        jPanelControllo.setVisible(true);
        // Remembers the divider only while it is not already collapsed; otherwise a second call
        // would store 0 and the side view could not restore it.
        if(jSplitPane1.getDividerLocation()!=0)
            dividerLocation=jSplitPane1.getDividerLocation();
        jSplitPane1.setDividerLocation(0);
        jSplitPane1.setDividerSize(0);
        repaint();
    }

    /** Imposta la vista con il pannello di controllo affiancato alla rete
     */
    void setVistaAffiancata() {
        pannelloControllo2.copiaValori(pannelloControllo);
        jPanelAffiancato.setVisible(true);
        jPanelControllo.setVisible(false);
        jSplitPane1.setDividerSize(5);
        // The restored position never falls below the left minimum width. Example: saved 250 with
        // a minimum of 400 gives 400, saved 600 gives 600, and null gives 400.
        jSplitPane1.setDividerLocation(dividerLocation!=null?Math.max(jSplitPane1.getLeftComponent().getMinimumSize().width, dividerLocation):jSplitPane1.getLeftComponent().getMinimumSize().width);
        jSplitPane1.repaint();
        repaint();
    }
    
    boolean isVistaSovrapposta() {
        return pannelloControllo.jRadioButtonSovrapposto.isSelected();
    }
        
    /** Apre l'ultimo file usato, se presente nei valori salvati. **/
    private void caricaUltimoFileUsato() {
        // Creates the entry on first use, so the get below never returns null.
        if (TrenoMain.defaultData.salvataggi.get("GrafoRete2")==null) {
            TrenoMain.defaultData.salvataggi.put("GrafoRete2", new HashMap<String, Object>());
        }

        Map<String, Object> valoriSalvati=TrenoMain.defaultData.salvataggi.get("GrafoRete2");
        String ultimoFileUsato=(String) valoriSalvati.getOrDefault("UltimoFile", null);

        if(ultimoFileUsato!=null)
            try {
                // Any failure to open the saved file is dropped on purpose, and the window opens
                // empty instead of failing to build.
                infrastruttura.apriFile(ultimoFileUsato);
            }catch(Exception e){
            }
    }
    
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {

        // Saving from either control panel fires its own refresh notifications, which must not
        // rebuild the layer the panel is saving.
        if(pannelloControllo.isSaving() || pannelloControllo2.isSaving())
            return; // ignora le notifiche generate dal salvataggio dei pannelli di controllo
        
        // Only changes to common data or to the infrastructure call for a rebuild; other
        // notifications are ignored.
        if(pannelloControllo==null || pannelloControllo2==null || (!dataRefreshedList.datiComuniModificati && !dataRefreshedList.infrastrutturaModificata))
            return;
        
        if(bloccoRefresh)
            return; // se sto ricaricando l'infrastruttura, non faccio un altro refresh
        bloccoRefresh=true;

        // The rebuild runs on the Swing event thread. The flag is cleared just before ricarica, so
        // notifications arriving after that schedule a new rebuild.
        SwingUtilities.invokeLater(new Runnable() {
            
            @Override
            public void run() {
                bloccoRefresh=false;
                ricarica();
            }
        });
    }

    private void ricarica() {
        // Copies values from whichever control panel is showing into the hidden one, so both hold
        // the same settings before the rebuild.
        if(pannelloControllo.isVisible())
            pannelloControllo2.copiaValori(pannelloControllo);
        else
            pannelloControllo.copiaValori(pannelloControllo2);
        
        // Copies the current filters into new sets before the old layer is dropped, so the new
        // layer starts with the same allowed location types and lines.
        Set<IDatiTipoDiLocalita> tipiLocPermessi = new HashSet<IDatiTipoDiLocalita>(infrastruttura.getTipiLocalitaPermessi());
        Set<Integer> lineePermesse = new HashSet<Integer>(infrastruttura.getLineePermesse());
        
        // The new layer goes back in at the same fixed index, keeping its place among the other
        // layers; the transfer handler is rebound to it after that.
        this.pannelloRete.rimuoviLayer(INDICE_LAYER_INFRASTRUTTURA);
        this.infrastruttura = new LayerInfrastruttura(interfacciaOrario, geografico, this);
        infrastruttura.setTipiLocalitaPermessi(tipiLocPermessi);
        infrastruttura.setLineePermesse(lineePermesse);
        // Called before the layer is added to the panel, so the new layer already has the control
        // panel's current settings when it is first drawn.
        pannelloControllo.fireAllUpdates();
        this.pannelloRete.aggiungiLayer(infrastruttura, INDICE_LAYER_INFRASTRUTTURA);
        this.pannelloRete.setTransferHandler(new PanelTransferHandler(infrastruttura));
    }
    
    @Override
    public void aggiornaBottoneSalva() {
    }

    /**
     * Finds the layer's index with equals. If the removed layer held the highest capacity (or tied
     * it), every remaining layer is set to the new maximum. Example: capacities 80 and 120,
     * removing 120 sets the other layer to 80; removing 80 changes nothing.
     */
    void removeLayerUIC(LayerUIC405 layer) {
        Float maxCapLayer=null;
        Integer iToRemove=null;
        // The loop stops at the first match, so only one index is removed even if equal layers
        // appeared under two keys.
        for(Integer index : mapLayerUIC405.keySet()) {
            if(mapLayerUIC405.get(index).equals(layer)) {
                maxCapLayer=mapLayerUIC405.get(index).getCapacitaMax();
                iToRemove=index;
                break;
            }
        }
        if(iToRemove!=null) {
            pannelloRete.rimuoviLayer(iToRemove);
            mapLayerUIC405.remove(iToRemove);
        }
        
        Float maxCap=getMaxCapacitaUICCorrente();

        if(maxCap!=null && maxCapLayer!=null && maxCapLayer>=maxCap) {
            for(LayerUIC405 l : mapLayerUIC405.values())
                l.setCapacitaMax(getMaxCapacitaUICCorrente());
        }
        repaint();
    }
    
    LayerColorato getLayerColorato() {
        return layerColorato;
    }
    
    /**
     * Timer task that moves train id back and forth along arc idArco. Starting at 0, progr grows
     * by 10 every 5 ms until it passes 3600 (at 3610), then falls back to 0 and turns round again.
     */
    class TrenoAnimationDebug extends TimerTask {
        /******* sistema generico *******/
        Toolkit toolkit;
        /******* arco informazioni *******/
        double progr=0;
        boolean inv=false;
        int idArco;
        Timer timer;
        int id;

        TrenoAnimationDebug(int id, int idArco) {
            this.id=id;
            this.idArco=idArco;
            toolkit = Toolkit.getDefaultToolkit();
            timer = new Timer();
            // The task schedules itself as soon as it is built, with no delay and a 5 ms period,
            // on its own Timer.
            timer.schedule(this, 0, 5);
        }

        @Override
        public void run() {
            progr+=inv?-10:10;
            if(progr>3600)
                inv=true;
            if(progr<=0)
                inv=false;
            infrastruttura.posizionaTrenoSuArco(id, idArco, (int) progr);
            pannelloRete.repaint();
        }
    }
       
    /**
     * Apre la finestra di esportazione del pannello della rete.
     */
    @Override
    public void print() {
        // Exports the network panel at its current on-screen width and height.
        CustomExportDialog export=new CustomExportDialog(trenoBase.trenoMain, pannelloRete, null, pannelloRete.getWidth(), pannelloRete.getHeight());
        export.setVisible(true);
    }

    /** Salva i dati dell'infrastruttura.
     */
    @Override
    public void save() {
        infrastruttura.salva(false);
    }
    
    /**
     * Chiude la finestra.
     */
    @Override
    public void close() {
        // Settings are saved first, while the controls still exist. The listener is removed next
        // so no refresh reaches a disposed window, and only then are the panel and the timetable
        // interface released.
        salvaDati();
        trenoBase.trenoMain.rimuoviEvento(this);
        pannelloRete.close();
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }
    
    /** Carica i valori salvati della finestra
     */
    private void caricaDati() {        
        // Settings come from the "GrafoRete2" map shared across databases, and salvaDati writes
        // back to that same map.
        Map<String, Object> valoriSalvati=trenoBase.getValoriSalvatiCrossDatabase("GrafoRete2");

        SalvataggiFrame.carica(this, valoriSalvati);
        
        pannelloControllo.caricaDati(trenoBase, "GrafoRete2");
        pannelloControllo2.caricaDati(trenoBase, "GrafoRete2");

        pannelloControllo.jRadioButtonSovrapposto.setSelected((Boolean) valoriSalvati.getOrDefault("Sovrapposto", true));

        // With no saved value the floating view is the default. Both copies of the panel get the
        // same radio selection, and the matching layout is applied.
        if((Boolean) valoriSalvati.getOrDefault("Sovrapposto", true)) {
            pannelloControllo.jRadioButtonSovrapposto.setSelected(true);
            pannelloControllo2.jRadioButtonSovrapposto.setSelected(true);
            setVistaSovrapposta();
        } else {
            pannelloControllo.jRadioButtonAffiancato.setSelected(true);
            pannelloControllo2.jRadioButtonAffiancato.setSelected(true);
            setVistaAffiancata();
        }
        
        try {
            // With no saved location the panel starts at (0,0) and is then clamped to (10,10) by
            // the insets; a saved value of another type fails the cast and is only printed.
            jPanelControllo.setLocation((Point) valoriSalvati.getOrDefault("LocationPannelloControllo", new Point()));
            controllaPosizionePannelloControllo();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        
    }
    
    private void salvaDati() {
        Map<String, Object> valoriSalvati=trenoBase.getValoriSalvatiCrossDatabase("GrafoRete2");

        SalvataggiFrame.salva(this, valoriSalvati);
        
        // Only the settings of the copy matching the current view are saved, and both copies read
        // them back from the same key.
        if(pannelloControllo.jRadioButtonSovrapposto.isSelected()) {
            valoriSalvati.put("Sovrapposto", true);
            pannelloControllo.salvaDati(trenoBase, "GrafoRete2");
        } else {
            valoriSalvati.put("Sovrapposto", false);
            pannelloControllo2.salvaDati(trenoBase, "GrafoRete2");
        }
        
        valoriSalvati.put("LocationPannelloControllo", jPanelControllo.getLocation());
    }
        
    /**
     * Keeps the floating panel inside pannelloRete minus the insets. Example: area width 1000,
     * panel width 400, x 700 gives 1100 >= 990, so x becomes 590. The left and top checks run
     * last, so a panel larger than the area sticks to the top-left.
     */
    private void controllaPosizionePannelloControllo() {
        if(jPanelControllo.getLocation().x+jPanelControllo.getWidth()>=pannelloRete.getWidth()-insetsDragPanel.right)
            jPanelControllo.setLocation(pannelloRete.getWidth()-jPanelControllo.getWidth()-insetsDragPanel.right, jPanelControllo.getLocation().y);
        if(jPanelControllo.getLocation().y+jPanelControllo.getHeight()>=pannelloRete.getHeight()-insetsDragPanel.bottom)
            jPanelControllo.setLocation(jPanelControllo.getLocation().x, pannelloRete.getHeight()-jPanelControllo.getHeight()-insetsDragPanel.bottom);
        if(jPanelControllo.getLocation().x<insetsDragPanel.left)
            jPanelControllo.setLocation(insetsDragPanel.left,jPanelControllo.getLocation().y);
        if(jPanelControllo.getLocation().y<insetsDragPanel.top)
            jPanelControllo.setLocation(jPanelControllo.getLocation().x,insetsDragPanel.top);
    }
    
    @Override
    public void genericTrenoEvent(Class<?> gteClass, Object data) {
        // Acts only on arc selections whose payload is a HashSet of arc ids; other event classes
        // and payloads are ignored.
        if (gteClass.equals(SelezioneArcoEvent.class)) {
            if(data!=null && data instanceof HashSet) {
                Set<Integer> setArchi = (HashSet<Integer>) data;
                Set<Integer> setLocalita = new HashSet<Integer>();
                // Collects both end locations of every selected arc, so the stations at either end
                // of each arc are coloured along with the arcs.
                for(int idArco : setArchi) {
                    DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco);
                    setLocalita.add(da.idLocalitaProvenienza);
                    setLocalita.add(da.idLocalitaDestinazione);
                }
                infrastruttura.coloraArchiAttraversatiDaTreni(setArchi);
                infrastruttura.coloraLocalitaAttraversateDaTreni(setLocalita);
                // The back buffer is invalidated after colouring, so the next paint redraws with
                // the new colours instead of the cached image.
                infrastruttura.invalidaBackBuffer();
            } 
        }
    }
    
    /**
     * Builds a capacity layer from the given maps and adds it. Returns null when an equal layer is
     * already shown.
     */
    LayerUIC405 addLayerUIC(LayerUIC405Info info, Map<Integer /*IdLocalita*/, Float> mapCapacita, Map<Integer /*IdLocalita*/, Integer> mapContaTreni, Set<Integer> setLocalitaPrincipali, boolean useThresholds, int minYellowThreshold, int maxYellowThreshold) {
        //prima di aggiungere il layer per la visualizzazione dell'UIC 405, controllo se esiste già un layer uguale
        
        double maxLineWidth=12.0;
        // Uses 12 and 1 as line widths when a spinner value is missing or is not a Float.
        try {
            maxLineWidth=new Double((Float) pannelloControllo.jSpinnerUICMaxLineWidth.getValue());
        } catch(Exception ex){}

        double minLineWidth=1.0;
        try {
            minLineWidth=new Double((Float) pannelloControllo.jSpinnerUICMinLineWidth.getValue());
        } catch(Exception ex){}

        // Read before the new layer exists, so it is the maximum of the layers already shown, or
        // null when there are none.
        Float maxCap = getMaxCapacitaUICCorrente();
        
        LayerUIC405 lu405= new LayerUIC405(interfacciaOrario, info, mapCapacita, mapContaTreni, setLocalitaPrincipali, interfacciaOrario, geografico, minLineWidth, maxLineWidth, useThresholds, minYellowThreshold, maxYellowThreshold, maxCap, this);

        // aggiornamento capacita' massima degli altri layer
        if(lu405.getCapacitaMax()!=null && maxCap!=null && maxCap<lu405.getCapacitaMax()) {
            for(LayerUIC405 l : mapLayerUIC405.values()) {
                l.setCapacitaMax(lu405.getCapacitaMax());
            }
        }
        
        if(addLayerUIC(lu405))
            return lu405;
        else
            return null;
    }

    /** Restituisce la capacita' massima attualmente usata dai layer UIC 405
     * @return la capacita' massima, o null se nessun layer la definisce
     */
    Float getMaxCapacitaUICCorrente() {
        Float maxCap=null;
        for(LayerUIC405 l : mapLayerUIC405.values()) {
            if(l.getCapacitaMax()!=null && (maxCap==null || maxCap<l.getCapacitaMax()))
                maxCap=l.getCapacitaMax();
        }
        return maxCap;
    }

    /**
     * Refuses a layer already shown (by equals). Otherwise the new layer takes one index above the
     * highest non-system index: with only the geographic (1) and coloured (2) layers present the
     * first UIC layer gets 3, and 10 is used only when no other index remains.
     */
    boolean addLayerUIC(LayerUIC405 lu405) {
        if(mapLayerUIC405.containsValue(lu405))
            return false;
        
        Set<Integer> listIndiciLayer= new HashSet<Integer>(pannelloRete.getIndiciLayer());
        // non voglio che i miei indici possano entrare in conflitto con gli indici dei layer di sistema
        listIndiciLayer.remove(INDICE_LAYER_LEGENDA);
        listIndiciLayer.remove(INDICE_LAYER_INFRASTRUTTURA);
        listIndiciLayer.remove(Integer.MAX_VALUE);

        int layerIndex=listIndiciLayer.isEmpty()?10:Collections.max(listIndiciLayer)+1;
        
        pannelloRete.aggiungiLayer(lu405, layerIndex);
        mapLayerUIC405.put(layerIndex,lu405);
        // Once the layer is in the map, every UIC 405 layer is set to the shared maximum, the new
        // one included.
        Float maxCap=getMaxCapacitaUICCorrente();
        if(maxCap!=null)
            for(LayerUIC405 l : mapLayerUIC405.values())
                l.setCapacitaMax(getMaxCapacitaUICCorrente());
        
        repaint();
        return true;
    }

    /**
     * Applies the new minimum line width to every UIC 405 layer at once; the legend is updated
     * separately through aggiornaLegenda.
     */
    void updateMinSpessoreLinee(float minSpessore) {
        for(LayerUIC405 lu : mapLayerUIC405.values())
            lu.aggiornaSpessoreMinimo(minSpessore);
    }

    /**
     * Applies the new maximum line width to every UIC 405 layer, matching updateMinSpessoreLinee.
     */
    void updateMaxSpessoreLinee(float maxSpessore) {
        for(LayerUIC405 lu : mapLayerUIC405.values())
            lu.aggiornaSpessoreMassimo(maxSpessore);
    }
}
