/*
 * Shows network diagnostic results in two stacked, sortable tables, one backed by a
 * DiagnosticaReteTM built with the flag true and the other with false. The first constructor wires
 * models, sorters, renderers and ExcelAdapter instances. The second only builds the components,
 * restores saved window values and sets the title. Both make sure a "DiagnosticaReteForm" map
 * exists in TrenoMain.defaultData.salvataggi. Closing, by the window's close button or by close(),
 * passes that map to SalvataggiFrame.salva before disposing the frame.
 */
package com.cymelia.graforete;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.fondamentali.ExcelAdapter;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.main.TrenoMain;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultRowSorter;
import javax.swing.GroupLayout;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;

/**
 * Finestra che mostra i risultati della diagnostica di rete in due tabelle
 * 
 */
public class DiagnosticaReteForm
    extends TrenoFrame
    implements AcceleratedWindow
{
    /**
     * Models for the upper and lower table; the upper one gets tabella1 = true, which selects its
     * column headers and tooltips.
     */
    protected DiagnosticaReteTM drTM1;
    protected DiagnosticaReteTM drTM2;

    /**
     * Renderers for the two tables, each created with that table's row sorter and the same table
     * flag as its model.
     */
    protected DiagnosticaReteCellRenderer drcr1;
    protected DiagnosticaReteCellRenderer drcr2;
    JScrollPane jScrollPane1;
    JScrollPane jScrollPane2;
    JTable jTableRisultati1;
    JTable jTableRisultati2;

    /**
     * Order matters here. initComponents creates the tables, setModel replaces their placeholder
     * models, and only then does setAutoCreateRowSorter build a sorter for the real model, so the
     * comparators and renderers below see that sorter. abilitatiColori is passed unchanged to both
     * renderers.
     */
    public DiagnosticaReteForm( ResourceBundle testi, boolean abilitatiColori )
    {
        initComponents();
        this.setIconImage( TrenoMain.trenoNaming.getWindowIcon() ); // Setta l'icona della finestra
        setTitle( testi.getString( "DiagnosticaReteForm.titolo" ) );
        drTM1 = new DiagnosticaReteTM( testi, true );
        drTM2 = new DiagnosticaReteTM( testi, false );
        jTableRisultati1.setModel( drTM1 );
        jTableRisultati2.setModel( drTM2 );
        jTableRisultati1.setAutoCreateRowSorter( true );
        jTableRisultati2.setAutoCreateRowSorter( true );
        try
        {
            // Column 0 sorts with ComparatoreNumeroTreno and the Arco column case-insensitively;
            // the other columns keep the sorter's defaults, which follow the model's
            // getColumnClass (Integer for column 1, Double from column 5 on).
            DefaultRowSorter<DiagnosticaReteTM, Object> drs =
                (DefaultRowSorter<DiagnosticaReteTM, Object>) jTableRisultati1.getRowSorter();
            drs.setComparator( 0, new ComparatoreNumeroTreno<>() );
            drs.setComparator( 2, String.CASE_INSENSITIVE_ORDER ); // Confrontatore colonna Arco
        }
        catch ( ClassCastException e ) // se il rowSorter non è un DefaultRowSorter, non usa niente
        {
        }
        // Same comparators for the lower table, in a separate try so that a failed cast on one
        // table does not skip the other.
        try
        {
            DefaultRowSorter<DiagnosticaReteTM, Object> drs =
                (DefaultRowSorter<DiagnosticaReteTM, Object>) jTableRisultati2.getRowSorter();
            drs.setComparator( 0, new ComparatoreNumeroTreno<>() );
            drs.setComparator( 2, String.CASE_INSENSITIVE_ORDER ); // Confrontatore colonna Arco
        }
        catch ( ClassCastException e ) // se il rowSorter non è un DefaultRowSorter, non usa niente
        {
        }

        // Inizia la procedura di salvataggi della finestra
        if ( TrenoMain.defaultData.salvataggi.get( "DiagnosticaReteForm" ) == null )
        {
            // Created here so that formWindowClosing later finds a map to write into.
            TrenoMain.defaultData.salvataggi.put( "DiagnosticaReteForm", new HashMap<>() );
        }

        // Built after the sorter exists, because getRowSorter returns null until
        // setAutoCreateRowSorter(true) has created one.
        drcr1 = new DiagnosticaReteCellRenderer( jTableRisultati1.getRowSorter(), true, abilitatiColori );
        jTableRisultati1.setDefaultRenderer( Object.class, drcr1 );
        drcr2 = new DiagnosticaReteCellRenderer( jTableRisultati2.getRowSorter(), false, abilitatiColori );
        jTableRisultati2.setDefaultRenderer( Object.class, drcr2 );

        // The adapter instances are not kept; each constructor is only given its table.
        new ExcelAdapter( jTableRisultati1 );
        new ExcelAdapter( jTableRisultati2 );
    }

    // Costruttore che carica solo i valori salvati della finestra
    public DiagnosticaReteForm( DiagnosticaRete dr )
    {
        // Unlike the first constructor, this one leaves the placeholder models from initComponents
        // in place and sets no icon, sorter or renderer; it only restores saved window values and
        // takes the title from dr.testi.
        initComponents();
        if ( TrenoMain.defaultData.salvataggi.get( "DiagnosticaReteForm" ) == null )
        {
            TrenoMain.defaultData.salvataggi.put( "DiagnosticaReteForm", new HashMap<>() );
        }
        // Carica i valori salvati nel defaultData
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get( "DiagnosticaReteForm" );
        // carica applies the values stored by an earlier formWindowClosing to this frame; on first
        // use the map is the empty one just created.
        SalvataggiFrame.carica( this, valoriSalvati );
        setTitle( dr.testi.getString( "DiagnosticaReteForm.titolo" ) );
    }

    private void initComponents()
    {

        // Each table is an RXTable inside its own scroll pane; the 4x4 DefaultTableModel set below
        // is a placeholder with generic titles.
        jScrollPane1 = new javax.swing.JScrollPane();
        jTableRisultati1 = new RXTable();
        jScrollPane2 = new javax.swing.JScrollPane();
        jTableRisultati2 = new RXTable();

        // With DISPOSE_ON_CLOSE the listener still runs before disposal, so window state is saved
        // first; formWindowClosing also calls dispose itself.
        setDefaultCloseOperation( javax.swing.WindowConstants.DISPOSE_ON_CLOSE );
        addWindowListener( new WindowAdapter()
        {
            @Override
            public void windowClosing( WindowEvent evt )
            {
                formWindowClosing( evt );
            }
        } );
        jScrollPane1.setBorder( BorderFactory.createEtchedBorder() );

        jTableRisultati1.setModel( new DefaultTableModel( new Object[][]
        { { null, null, null, null }, { null, null, null, null }, { null, null, null, null },
            { null, null, null, null } }, new String[] { "Title 1", "Title 2", "Title 3", "Title 4" } ) );
        jScrollPane1.setViewportView( jTableRisultati1 );

        jScrollPane2.setBorder( BorderFactory.createEtchedBorder() );

        jTableRisultati2.setModel( new DefaultTableModel( new Object[][]
        { { null, null, null, null }, { null, null, null, null }, { null, null, null, null },
            { null, null, null, null } }, new String[] { "Title 1", "Title 2", "Title 3", "Title 4" } ) );
        jScrollPane2.setViewportView( jTableRisultati2 );

        GroupLayout layout = new GroupLayout( getContentPane() );
        getContentPane().setLayout( layout );
        // Both scroll panes share one column with a preferred width of 612 and stretch to the full
        // width. Vertically they are stacked with an equal preferred height of 242 and both grow,
        // so extra height is shared between them.
        layout.setHorizontalGroup( layout.createParallelGroup( GroupLayout.Alignment.LEADING )
            .addGroup( GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addContainerGap()
                .addGroup( layout.createParallelGroup( GroupLayout.Alignment.TRAILING )
                    .addComponent( jScrollPane2, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 612,
                        Short.MAX_VALUE )
                    .addComponent( jScrollPane1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 612,
                        Short.MAX_VALUE ) )
                .addContainerGap() ) );
        layout.setVerticalGroup( layout.createParallelGroup( GroupLayout.Alignment.LEADING )
            .addGroup( layout.createSequentialGroup().addContainerGap()
                .addComponent( jScrollPane1, GroupLayout.DEFAULT_SIZE, 242, Short.MAX_VALUE )
                .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                .addComponent( jScrollPane2, GroupLayout.DEFAULT_SIZE, 242, Short.MAX_VALUE )
                .addContainerGap() ) );

        pack();
    }

    /**
     * evt is never read, which lets close() pass null. The map looked up here exists because both
     * constructors create it.
     */
    private void formWindowClosing( WindowEvent evt )
    {
        // Salva lo stato della finestra
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get( "DiagnosticaReteForm" );
        SalvataggiFrame.salva( this, valoriSalvati );
        dispose();
    }

    /*
     * (non-Javadoc)
     * @see com.cymelia.fondamentali.AcceleratedWindow#print()
     */
    @Override
    public void print()
    {
    }

    /*
     * (non-Javadoc)
     * @see com.cymelia.fondamentali.AcceleratedWindow#save()
     */
    @Override
    public void save()
    {
    }

    /*
     * (non-Javadoc)
     * @see com.cymelia.fondamentali.AcceleratedWindow#close()
     */
    @Override
    public void close()
    {
        // Same path as the window's close button: save the window state, then dispose.
        formWindowClosing( null );
    }
}
