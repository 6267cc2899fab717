/*
 * Swing panel where the user picks a map provider, a map type for that provider and a
 * zoom-approximation flag, and each choice is pushed onto every LayerGeografico of the linked
 * PannelloGrafico. The constructor loads localized texts, builds a table from provider labels to
 * their type labels and fills the provider combo from it. Choosing a provider refills the type
 * combo. Choosing a type empties each geographic layer's current downloader cache, switches the
 * layer to the downloader for that provider and sets the type. Providers and types are localized
 * labels, so they are matched against bundle texts; salvaDati and caricaDati store and restore the
 * three settings under fixed keys.
 */
package com.cymelia.fondamentali.grafica.layers.geo;

import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.PannelloGrafico;
import com.cymelia.fondamentali.grafica.layers.LayerGeografico;
import com.cymelia.main.TrenoMain;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Controllo che rappresenta grafficamente tutte le opzioni relative al LayerGeografico, compreso il layer Tile. E' possibile modificare il layer da cui i dati vengono scaricati.
 *
 */
public class ControlloLayerGeografico extends javax.swing.JPanel
{
    //pannello da cui può essere prelevato il layer.
	PannelloGrafico pannelloGrafico = null;
    /**
     * Localized texts. Null when the bundle can't be loaded or its version differs from the
     * running program. In that case the combos stay empty and the labels keep their placeholder
     * texts.
     */
    ResourceBundle testi = null;	
	
	//downloader predefinito (impostato da qua, ma utilizzato nei codici esterni!)
    public String defaultProvider = null;
    /**
     * Both defaults are read from the bundle in the constructor and are used by caricaDati as
     * fallback values when a key is absent.
     */
    public String defaultTipoMappa = null;
    /**
     * Provider used the last time the type combo was filled. It lets
     * jComboBoxProviderActionPerformed tell a real provider change from the same provider being
     * selected again.
     */
    String providerPrecedente = null;
    String tipoMappaPrecedente=null;
    /**
     * Maps each provider label to its ordered list of map-type labels. Filled once in the
     * constructor, it feeds both combos and the pair check in setProviderETipoMappa.
     */
    private final Map <String,List<String>> mapProviderTipoMappa = new HashMap <String,List<String>>();	
	
    /**
     * Returns the selected provider label, or null when the combo is empty.
     */
    public String getProvider()
    {
    	return (String)jComboBoxProvider.getSelectedItem();
    }
    public String getTipoMappa()
    {
    	return (String)jComboBoxTipoMappa.getSelectedItem();
    }
    public boolean getApprossimazioneZoom()
    {
    	return jCheckBoxApprossimazioneZoom.isSelected();
    }
    /**
     * Selecting an item fires the provider combo's action listener, which may refill the type
     * combo.
     */
    private void setProvider(String provider)
    {
    	jComboBoxProvider.setSelectedItem(provider);	
    }
    /**
     * The combo is not editable, so a label that is not in the current list is ignored and the
     * previous selection stays.
     */
    private void setTipoMappa(String tipoMappa)
    {
    	jComboBoxTipoMappa.setSelectedItem(tipoMappa);
    }
    public void setApprossimazioneZoom(boolean b)
    {
    	jCheckBoxApprossimazioneZoom.setSelected(b);
    	
    }
    /**
     * Accepts the pair only if the provider is a key of the table and the type is in that
     * provider's list. The outer loop stops at the first provider match whether or not the type
     * was found. Example: NoMap paired with a type listed only under OpenStreetMap is not found,
     * so the fallback pair is selected instead.
     */
    public void setProviderETipoMappa(String provider,String tipoMappa)
    {
        //cerca se esiste la coppia provider/tipoMappa richiesta, altrimenti utilizza Open cycle map transport (default).
        boolean found=false;
        for (String p:mapProviderTipoMappa.keySet())
        {
            if (provider.equals(p))
            {
                for (String t:mapProviderTipoMappa.get(p))
                {
                    if (tipoMappa.equals(t))
                    {
                        found=true;
                        break;
                    }
                }
                break;
            }   
        }
        // Any unmatched pair, including one whose provider has no entry, becomes OpenStreetMap
        // with the cycle transport type.
        if (!found)
        {
            //utilizza Open cycle map transport (default).
            provider=testi.getString("ControlloLayerGeografico.TipoOpenStreetMap");
            tipoMappa=testi.getString("ControlloLayerGeografico.TipoOpenStreetMap.openCycleMapTransport");
        }
        // Provider goes first because its listener refills the type combo; a type set before that
        // would be wiped by the refill.
        setProvider(provider);
        setTipoMappa(tipoMappa);
    }
    
    /**
     * Crea l'oggetto senza collegarlo a un Pannello Grafico (è necessario utilizzare setPannelloGrafico() per specificarlo in seguito!)
     */
    public ControlloLayerGeografico()
    {
        // The components must exist before anything below reads or fills them.
        initComponents();
        
        //viene utilizzato il file con la versione della lingua corretta
        try
        {
            // Picks the bundle for the program language. A missing bundle or a VersioneProgramma
            // entry that differs from the running version leaves testi null.
            testi = ResourceBundle.getBundle("com.cymelia.fondamentali.grafica.layers.geo.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
                testi=null;
        }
        catch (Exception e)
        {
            testi=null;
        }
        
        //compila la combo box
        jComboBoxProvider.removeAllItems();
        // All further setup needs the texts. With testi null, the provider combo stays empty and
        // no defaults are set.
        if (testi!=null)
        {
            //NoMap
            List<String> tipoMappaNoMap = new ArrayList<String>();
            tipoMappaNoMap.add(testi.getString("ControlloLayerGeografico.TipoNoMap.bianco"));
            tipoMappaNoMap.add(testi.getString("ControlloLayerGeografico.TipoNoMap.nero"));
            tipoMappaNoMap.add(testi.getString("ControlloLayerGeografico.TipoNoMap.griglia"));
            tipoMappaNoMap.add(testi.getString("ControlloLayerGeografico.TipoNoMap.nidoApe"));
            // Keys and values are localized labels, so the table depends on the chosen language.
            this.mapProviderTipoMappa.put(testi.getString("ControlloLayerGeografico.TipoNoMap"), tipoMappaNoMap);
            
            //OpenStreetMap
            List<String> tipoMappaStreetMap = new ArrayList<String>();
            tipoMappaStreetMap.add(testi.getString("ControlloLayerGeografico.TipoOpenStreetMap.mapnik"));
            tipoMappaStreetMap.add(testi.getString("ControlloLayerGeografico.TipoOpenStreetMap.openCycleMap"));
            tipoMappaStreetMap.add(testi.getString("ControlloLayerGeografico.TipoOpenStreetMap.openCycleMapTransport"));
            // Providers enter the combo in HashMap iteration order, not the order they were put
            // in. Adding the first item to the empty combo selects it and triggers the provider
            // listener.
            this.mapProviderTipoMappa.put(testi.getString("ControlloLayerGeografico.TipoOpenStreetMap"), tipoMappaStreetMap);
            
            //inserisco tutti i provider con le relative mappe
            for (String provider:this.mapProviderTipoMappa.keySet())
                this.jComboBoxProvider.addItem(provider);
            
            //seleziono quelli predefiniti
            defaultProvider=testi.getString("ControlloLayerGeografico.TipoGoogleMaps");
            // The defaults name Google Maps, which has no entry in the table. When caricaDati
            // falls back to them, setProviderETipoMappa replaces them with the OpenStreetMap pair.
            defaultTipoMappa=testi.getString("ControlloLayerGeografico.TipoGoogleMaps.satellite");
            
            //scrive del testo nelle label
            this.jLabel1.setText(testi.getString("ControlloLayerGeografico.provider"));
            this.jLabel2.setText(testi.getString("ControlloLayerGeografico.tipoMappa"));
            this.jCheckBoxApprossimazioneZoom.setText(testi.getString("ControlloLayerGeografico.approssimazioneZoom"));
            
            //aggiorna con la situazione appena impostata
            jComboBoxProviderActionPerformed(null);
            // Both handlers are called here with a null event, while no panel is linked yet, so no
            // layer is touched. setPannelloGrafico does not call the checkbox handler, so a newly
            // linked panel's layers get the flag only when the box changes state.
            jCheckBoxApprossimazioneZoomItemStateChanged(null);
        }
    }
    
    /**
     * Links the panel after the no-argument constructor has run, so the initial handler calls
     * inside it see no panel and leave layers alone.
     */
    public ControlloLayerGeografico(PannelloGrafico pg)
    {
        this();
        pannelloGrafico = pg;
    }
    
    /**
     * Re-runs the provider handler. With the provider unchanged, that handler reaches the type
     * handler, which applies the current provider and type to the new panel's geographic layers.
     */
    public void setPannelloGrafico(PannelloGrafico pg)
    {
        pannelloGrafico=pg;
        
        //aggiorna i dati per la nuova tileData (tipo mappa dev'essere ricaricato!)
        jComboBoxProviderActionPerformed(null);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    private void initComponents() {

        jComboBoxProvider = new javax.swing.JComboBox<String>();
        jLabel1 = new javax.swing.JLabel();
        jComboBoxTipoMappa = new javax.swing.JComboBox<String>();
        jLabel2 = new javax.swing.JLabel();
        jCheckBoxApprossimazioneZoom = new javax.swing.JCheckBox();

        // Both combos forward action events to the handlers below. The checkbox uses an item
        // listener, which fires only when its state really changes.
        jComboBoxProvider.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxProviderActionPerformed(evt);
            }
        });

        jLabel1.setText("jLabel1");

        jComboBoxTipoMappa.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxTipoMappaActionPerformed(evt);
            }
        });

        jLabel2.setText("jLabel2");

        jCheckBoxApprossimazioneZoom.setText("jCheckBox1");
        jCheckBoxApprossimazioneZoom.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckBoxApprossimazioneZoomItemStateChanged(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jCheckBoxApprossimazioneZoom)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(jComboBoxTipoMappa, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jComboBoxProvider, javax.swing.GroupLayout.PREFERRED_SIZE, 200, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel1)
                            .addComponent(jLabel2))))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxProvider, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxTipoMappa, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jCheckBoxApprossimazioneZoom)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Keeps the type combo in step with the selected provider. A repeated provider re-applies the
     * current type. A new provider refills the type list from the table.
     */
    private void jComboBoxProviderActionPerformed(ActionEvent evt)//GEN-FIRST:event_jComboBoxProviderActionPerformed
    {//GEN-HEADEREND:event_jComboBoxProviderActionPerformed
        //riscrive la combo con i tipi di mappa diversi
        
        //se è lo stesso di prima, non modifica, ma cancella le mappe dalla cache
        String downloaderSelezionato = (String)jComboBoxProvider.getSelectedItem();
        // The same provider as last time, including a programmatic reselection, keeps the type
        // list and re-applies the current type, which also empties the layers' caches.
        if ((this.providerPrecedente!=null) && (this.providerPrecedente.equals(downloaderSelezionato)))
        {
            jComboBoxTipoMappaActionPerformed(null);
            return;
        }
        else
        {
            //inserisce i tipi di mappa corretti    
            try
            {
                // Clearing and refilling the type combo fires its action listener, so the first
                // type of the new provider is applied to the layers while the combo fills.
                jComboBoxTipoMappa.removeAllItems();
                // For a provider with no table entry, get returns null. The resulting exception is
                // swallowed and the type combo stays empty.
                for (String t : this.mapProviderTipoMappa.get(downloaderSelezionato))
                {
                    jComboBoxTipoMappa.addItem(t);
                }
            }
            catch (Exception e)
            { }
            // Recorded even when the refill failed, so selecting the same provider again takes the
            // re-apply branch above.
            this.providerPrecedente = downloaderSelezionato;
        }
        
    }//GEN-LAST:event_jComboBoxProviderActionPerformed

    /**
     * Applies the selected provider and type to the geographic layers of the linked panel. It
     * returns early with no type selected or no panel.
     */
    private void jComboBoxTipoMappaActionPerformed(ActionEvent evt)//GEN-FIRST:event_jComboBoxTipoMappaActionPerformed
    {//GEN-HEADEREND:event_jComboBoxTipoMappaActionPerformed
       //modifica il tipo di mappa nel downloader selezionato ora
           
        if (jComboBoxTipoMappa.getSelectedItem()==null)
            return;
        
        if (pannelloGrafico==null)
            return;
        
        try
        {
            
            // Every geographic layer of the panel gets the same provider and type.
            for (LayerGrafico l:pannelloGrafico.getLayers())
            {
                if (l instanceof LayerGeografico)
                {                
                    LayerGeografico lg = (LayerGeografico)l;
                    
                    String downloaderSelezionato = (String)jComboBoxProvider.getSelectedItem();
                    // Empties the cache of the downloader that was active before the switch,
                    // before the new one is chosen.
                    lg.tileDownloader.svuotaCache();
                    // Provider and type are compared by their localized labels. A type label that
                    // matches no branch switches the downloader but leaves its current type as it
                    // was.
                    if (testi.getString("ControlloLayerGeografico.TipoNoMap").equals(downloaderSelezionato))
                    {
                        lg.tileDownloader=lg.noMapTileDownloader;
                            
                        if (testi.getString("ControlloLayerGeografico.TipoNoMap.bianco").equals((String)jComboBoxTipoMappa.getSelectedItem()))
                        {
                            lg.noMapTileDownloader.modificaTipoMappa(NoMapTileDownloader.TipoMappa.WHITE);
                        }
                        else if (testi.getString("ControlloLayerGeografico.TipoNoMap.nero").equals((String)jComboBoxTipoMappa.getSelectedItem()))
                        {
                            lg.noMapTileDownloader.modificaTipoMappa(NoMapTileDownloader.TipoMappa.BLACK);
                        }
                        else if (testi.getString("ControlloLayerGeografico.TipoNoMap.griglia").equals((String)jComboBoxTipoMappa.getSelectedItem()))
                        {
                            lg.noMapTileDownloader.modificaTipoMappa(NoMapTileDownloader.TipoMappa.GRID);
                        }
                        else if (testi.getString("ControlloLayerGeografico.TipoNoMap.nidoApe").equals((String)jComboBoxTipoMappa.getSelectedItem()))
                        {
                            lg.noMapTileDownloader.modificaTipoMappa(NoMapTileDownloader.TipoMappa.HONEYCOMB);
                        }
                    }
                    else if (testi.getString("ControlloLayerGeografico.TipoGoogleMaps").equals(downloaderSelezionato))
                    {
                        lg.tileDownloader=lg.googleMapsTileDownloader;
                        
                        if (testi.getString("ControlloLayerGeografico.TipoGoogleMaps.roadMap").equals((String)jComboBoxTipoMappa.getSelectedItem()))
                        {
                            lg.googleMapsTileDownloader.modificaTipoMappa(GoogleMapsTileDownloader.TipoMappa.ROAD_MAP);
                        }
                        else if (testi.getString("ControlloLayerGeografico.TipoGoogleMaps.satellite").equals((String)jComboBoxTipoMappa.getSelectedItem()))
                        {
                            lg.googleMapsTileDownloader.modificaTipoMappa(GoogleMapsTileDownloader.TipoMappa.SATELLITE);
                        }
                        else if (testi.getString("ControlloLayerGeografico.TipoGoogleMaps.hybrid").equals((String)jComboBoxTipoMappa.getSelectedItem()))
                        {
                            lg.googleMapsTileDownloader.modificaTipoMappa(GoogleMapsTileDownloader.TipoMappa.HYBRID);
                        }
                    }
                    else if (testi.getString("ControlloLayerGeografico.TipoOpenStreetMap").equals(downloaderSelezionato))
                    {
                        lg.tileDownloader=lg.openStreetMapTileDownloader;
                        
                        if (testi.getString("ControlloLayerGeografico.TipoOpenStreetMap.mapnik").equals((String)jComboBoxTipoMappa.getSelectedItem()))
                        {
                            lg.openStreetMapTileDownloader.modificaTipoMappa(OpenStreetMapTileDownloader.TipoMappa.MAPNIK);
                        }
                        else if (testi.getString("ControlloLayerGeografico.TipoOpenStreetMap.openCycleMap").equals((String)jComboBoxTipoMappa.getSelectedItem()))
                        {
                            lg.openStreetMapTileDownloader.modificaTipoMappa(OpenStreetMapTileDownloader.TipoMappa.OPEN_CYCLE_MAP);
                        }
                        else if (testi.getString("ControlloLayerGeografico.TipoOpenStreetMap.openCycleMapTransport").equals((String)jComboBoxTipoMappa.getSelectedItem()))
                        {
                            lg.openStreetMapTileDownloader.modificaTipoMappa(OpenStreetMapTileDownloader.TipoMappa.OPEN_CYCLE_MAP_TRANSPORT);
                        }
                        else if (testi.getString("ControlloLayerGeografico.TipoOpenStreetMap.openRailwayMap").equals((String)jComboBoxTipoMappa.getSelectedItem()))
                        {
                            lg.openStreetMapTileDownloader.modificaTipoMappa(OpenStreetMapTileDownloader.TipoMappa.OPEN_RAILWAY_MAP);
                        }
                    }
                }
            }
                   
            // Any exception thrown in the loop is swallowed, which also skips these repaints.
            repaint();
            pannelloGrafico.repaint();
        }
        catch (Exception e)
        { }
    }//GEN-LAST:event_jComboBoxTipoMappaActionPerformed

    /**
     * Passes the checkbox state to every geographic layer of the linked panel and repaints.
     * Nothing happens when no panel is linked.
     */
    private void jCheckBoxApprossimazioneZoomItemStateChanged(ItemEvent evt)//GEN-FIRST:event_jCheckBoxApprossimazioneZoomItemStateChanged
    {//GEN-HEADEREND:event_jCheckBoxApprossimazioneZoomItemStateChanged
        if (pannelloGrafico==null)
            return;
        
        for (LayerGrafico l:pannelloGrafico.getLayers())
        {
            if (l instanceof LayerGeografico)
            {
                LayerGeografico lg = (LayerGeografico)l;
                lg.setApprossimazioneZoom(jCheckBoxApprossimazioneZoom.isSelected());
            }
            repaint();
            pannelloGrafico.repaint();
        }
    }//GEN-LAST:event_jCheckBoxApprossimazioneZoomItemStateChanged

    
    // <editor-fold defaultstate="collapsed" desc="Declare Variables">
    private javax.swing.JCheckBox jCheckBoxApprossimazioneZoom;
    private javax.swing.JComboBox<String> jComboBoxProvider;
    private javax.swing.JComboBox<String> jComboBoxTipoMappa;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    // End of variables declaration//GEN-END:variables

    /**
     * Recupera i dati salvati a suo tempo da salvaDati().
     */
    public void caricaDati(Map<String, Object> valoriSalvati)
    {
        // getOrDefault uses the defaults only when a key is absent. A key stored with a null value
        // yields null, which makes setProviderETipoMappa throw; the exception is printed and the
        // earlier selection stays.
        try
        {
            String provider = (String)valoriSalvati.getOrDefault("Provider", defaultProvider);
            String tipoMappa = (String)valoriSalvati.getOrDefault("TipoMappa", defaultTipoMappa);
            
            setProviderETipoMappa(provider,tipoMappa);
            // The saved value must be a Boolean. Any other type throws a ClassCastException,
            // caught below after provider and type have already been set.
            setApprossimazioneZoom((Boolean)valoriSalvati.getOrDefault("ApprossimazioneZoom",false));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Salva tutti i dati.
     */
    public void salvaDati(Map<String, Object> valoriSalvati)
    {
        // Uses the same keys that caricaDati reads, so a map saved here restores the same
        // selection. An empty combo is stored as null.
        valoriSalvati.put("Provider", getProvider());
        valoriSalvati.put("TipoMappa", getTipoMappa());
        valoriSalvati.put("ApprossimazioneZoom",getApprossimazioneZoom());
    }    
}
