/*
 * Window that hosts a single PanelPuntualita filling its content pane and manages its lifetime.
 * The constructor stores its collaborators, makes sure a "GrafoPuntualitaForm" entry exists in
 * TrenoMain.defaultData.salvataggi, reads the default font family, builds the panel and then
 * restores saved window values. Closing through the window or through close() saves those values
 * back, closes the panel, and disposes the graph and then the frame. print() opens an export
 * dialog on the panel.
 */
package com.cymelia.graforete;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CustomExportDialog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;

/**
 * Il form del grafo puntualità
 * 
 */
public class GrafoPuntualitaForm
    extends TrenoFrame
    implements AcceleratedWindow
{

    /**
     * Used only by print(), to reach trenoMain as the owner of the export dialog.
     */
    private TrenoBase trenoBase;

    /**
     * io, con, testi and grafoPuntualita are handed to PanelPuntualita in initComponents;
     * grafoPuntualita is also disposed by close().
     */
    private DBConnector con;

    private ResourceBundle testi;

    private GrafoPuntualita grafoPuntualita;

    private InterfacciaOrario io;

    private Integer defaultFontScale;

    /**
     * Read from the cross-database saved values; it is null when the key is absent and is passed
     * to the panel as it is.
     */
    private String defaultFontFamily;

    protected PanelPuntualita panelPuntualita;

    public GrafoPuntualitaForm(
        InterfacciaOrario io,
        TrenoBase tb,
        DBConnector con,
        ResourceBundle testi,
        GrafoPuntualita gp )
    {
        this.trenoBase = tb;
        this.io = io;
        this.con = con;
        this.testi = testi;
        this.grafoPuntualita = gp;
        if ( TrenoMain.defaultData.salvataggi.get( "GrafoPuntualitaForm" ) == null )
        {
            TrenoMain.defaultData.salvataggi.put( "GrafoPuntualitaForm", new HashMap<>() );
        }
        // Carica i valori salvati nel defaultData
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get( "GrafoPuntualitaForm" );
        // Must run before initComponents, which passes this field to the PanelPuntualita
        // constructor.
        this.defaultFontFamily =
            (String) tb.getValoriSalvatiCrossDatabase( "crossModule" ).getOrDefault(
                "infrastrutturaDefaultFontFamily", null );

        initComponents();

        // Runs after initComponents has called pack(), so pack() cannot resize the frame after the
        // saved values are applied.
        SalvataggiFrame.carica( this, valoriSalvati );
        this.setTitle( testi.getString( "GrafoPuntualitaForm.titolo" ) );

    }

    private void initComponents()
    {

        this.panelPuntualita =
            new PanelPuntualita( this.io, this.grafoPuntualita, this.con, testi, this.defaultFontFamily );

        this.setDefaultCloseOperation( javax.swing.WindowConstants.DISPOSE_ON_CLOSE );
        addWindowListener( new WindowAdapter()
        {
            @Override
            public void windowClosing( WindowEvent evt )
            {
                formWindowClosing( evt );
            }
        } );

        GroupLayout panelPuntualitaLayout = new GroupLayout( panelPuntualita );
        this.panelPuntualita.setLayout( panelPuntualitaLayout );
        // The panel's own layout only sets a preferred size of 587 by 458 that can stretch; the
        // content pane layout then lets the panel fill the whole window.
        panelPuntualitaLayout.setHorizontalGroup( panelPuntualitaLayout.createParallelGroup(
            GroupLayout.Alignment.LEADING ).addGap( 0, 587, Short.MAX_VALUE ) );
        panelPuntualitaLayout.setVerticalGroup( panelPuntualitaLayout.createParallelGroup(
            GroupLayout.Alignment.LEADING ).addGap( 0, 458, Short.MAX_VALUE ) );

        GroupLayout layout = new GroupLayout( getContentPane() );
        getContentPane().setLayout( layout );
        layout.setHorizontalGroup( layout.createParallelGroup( GroupLayout.Alignment.LEADING ).addComponent(
            this.panelPuntualita, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
            Short.MAX_VALUE ) );
        layout.setVerticalGroup( layout.createParallelGroup( GroupLayout.Alignment.LEADING ).addComponent(
            this.panelPuntualita, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
            Short.MAX_VALUE ) );

        pack();
    }

    /**
     * Delegates to close() so the close button and the accelerator share one path.
     */
    private void formWindowClosing( WindowEvent evt )
    {
        // Chiude la finestra
        this.close();
    }

    /*
     * (non-Javadoc)
     * @see com.cymelia.fondamentali.AcceleratedWindow#print()
     */
    @Override
    public void print()
    {
        // Width and height are read when print() runs, so the export uses the panel's current
        // on-screen size.
        CustomExportDialog export =
            new CustomExportDialog( this.trenoBase.trenoMain, this.panelPuntualita, null, this.panelPuntualita
                .getWidth(), this.panelPuntualita.getHeight() );
        export.setVisible( true );
    }

    /*
     * (non-Javadoc)
     * @see com.cymelia.fondamentali.AcceleratedWindow#save()
     */
    @Override
    public void save()
    {
        // Please do nothing
    }

    /*
     * (non-Javadoc)
     * @see com.cymelia.fondamentali.AcceleratedWindow#close()
     */
    @Override
    public void close()
    {
        // Auto-salvataggio finestra
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get( "GrafoPuntualitaForm" );
        // The map exists because the constructor created it.
        SalvataggiFrame.salva( this, valoriSalvati );

        // Libera le risorse
        this.panelPuntualita.close();
        this.grafoPuntualita.dispose();
        this.dispose();
    }

}
