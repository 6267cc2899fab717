/*
 * Table model behind one of the two diagnostic tables, serving fifteen columns from fifteen
 * parallel lists in which index i of every list is row i. Entries are appended with aggiungiEntry
 * while getRowCount reports zero, and they become visible once setLoadingCompleted is called. The
 * tabella1 flag given at construction changes only the header texts and tooltips (TDP/Stop keys
 * versus Sosta/Start keys); values and column classes are the same for both tables. Header and
 * tooltip texts come from the ResourceBundle passed in.
 */
package com.cymelia.graforete;

import com.cymelia.fondamentali.tabelle.ToolTipTableModel;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/**
 * La relativa tableModel per la classe DiagnosticaReteForm.form
 * 
 */
public class DiagnosticaReteTM
    extends AbstractTableModel
    implements ToolTipTableModel
{
    /**
     * Parallel lists, one per column. aggiungiEntry is the only method that adds to them, and it
     * adds one element to each, so all keep the same size.
     */
    private ArrayList<String> numeriTreno;
    private ArrayList<Integer> occorrenze;
    private ArrayList<String> archi;
    private ArrayList<String> linee;
    private ArrayList<String> stazioniFineLinea;
    /**
     * Columns 5 to 14 in order: the five TDP lists, then the five Arr lists; getValueAt maps each
     * column to one of these by position.
     */
    private ArrayList<Double> liTDP, lmTDP, lmnnTDP, lfTDP, lsumTDP, liArr, lmArr, lmnnArr, lfArr, lsumArr;
    private ResourceBundle testi;
    /**
     * True for the upper table; read only by getColumnName and getColumnToolTip.
     */
    private boolean tabella1 = false; // decide quale tabella sta costruendo

    /**
     * Gates getRowCount. Nothing resets it, so rows added after it is set show at once.
     */
    private boolean isLoadingCompleted = false; // set to true when we have all the data to display them

    /**
     * All lists start empty; testi and the table flag are kept for the header and tooltip lookups.
     */
    public DiagnosticaReteTM( ResourceBundle testi, boolean tabella1 )
    {
        this.testi = testi;
        this.tabella1 = tabella1;
        numeriTreno = new ArrayList<>();
        occorrenze = new ArrayList<>();
        archi = new ArrayList<>();
        linee = new ArrayList<>();
        stazioniFineLinea = new ArrayList<>();

        liTDP = new ArrayList<>();
        lmTDP = new ArrayList<>();
        lmnnTDP = new ArrayList<>();
        lfTDP = new ArrayList<>();
        lsumTDP = new ArrayList<>();
        liArr = new ArrayList<>();
        lmArr = new ArrayList<>();
        lmnnArr = new ArrayList<>();
        lfArr = new ArrayList<>();
        lsumArr = new ArrayList<>();
    }

    /**
     * Package-private and meant to be called once data collection is done. The event makes the
     * JTable and its sorter re-read getRowCount, which now returns archi.size().
     */
    void setLoadingCompleted()
    {
        this.isLoadingCompleted = true;
        this.fireTableDataChanged();
    }

    @Override
    public int getRowCount()
    {
        // Example: after three aggiungiEntry calls this returns 0 until setLoadingCompleted, then
        // 3. archi stands for every list because all have the same size.
        return ( this.isLoadingCompleted ? archi.size() : 0 );
    }

    @Override
    public int getColumnCount()
    {
        // Fixed count matching cases 0 to 14 in getValueAt, getColumnName and getColumnToolTip.
        return 15;
    }

    @Override
    public Class<?> getColumnClass( int columnIndex )
    {
        // These classes drive default sorting and rendering: column 1 and columns 5 to 14 sort by
        // numeric value, not as text. Every index other than 0 to 4 falls to Double, including
        // out-of-range ones.
        switch ( columnIndex )
        {
            case 0: // Numero Treno
            case 2: // Arco
            case 3: // Linea
            case 4: // Stazione fine linea
                return String.class;
            case 1: // Occorrenze
                return Integer.class;
            default: // Valori numerici delle statistiche
                return Double.class;
        }
    }

    @Override
    public Object getValueAt( int row, int col )
    {
        // row is a model index and must be below the list size, otherwise the list throws
        // IndexOutOfBoundsException. Example: getValueAt(2, 9) returns the third sumTDP added.
        switch ( col )
        {
            case 0: // Numero treno
                return numeriTreno.get( row );
            case 1: // #Occorrenze
                return occorrenze.get( row );
            case 2: // Arco
                return archi.get( row );
            case 3: // Linea
                return linee.get( row );
            case 4: // Stazione Fine Linea
                return stazioniFineLinea.get( row );
            case 5: // iTDP
                return liTDP.get( row );
            case 6: // mTDP
                return lmTDP.get( row );
            case 7: // mnnTDP
                return lmnnTDP.get( row );
            case 8: // fTDP
                return lfTDP.get( row );
            case 9: // sumTDP
                return lsumTDP.get( row );
            case 10: // iStop / iStart
                return liArr.get( row );
            case 11: // mStop / mStart
                return lmArr.get( row );
            case 12: // mnnStop / mnnStart
                return lmnnArr.get( row );
            case 13: // fStop / fStart
                return lfArr.get( row );
            case 14: // sumStop / sumStart
                return lsumArr.get( row );
        }
        // Reached only for a column outside 0 to 14.
        return "err";
    }

    /**
     * Appends one row. occorrenze is boxed to Integer and the Double arguments are stored as
     * given, null included. A data change is fired on every call, but while loading is not
     * completed the table still sees zero rows.
     */
    protected void aggiungiEntry(
        String numeroTreno,
        int occorrenze,
        String arco,
        String linea,
        String stazioneFineLinea,
        Double iTDP,
        Double mTDP,
        Double mnnTDP,
        Double fTDP,
        Double sumTDP,
        Double iArr,
        Double mArr,
        Double mnnArr,
        Double fArr,
        Double sumArr )
    {
        this.numeriTreno.add( numeroTreno );
        this.occorrenze.add( occorrenze );
        this.archi.add( arco );
        this.linee.add( linea );
        this.stazioniFineLinea.add( stazioneFineLinea );

        this.liTDP.add( iTDP );
        this.lmTDP.add( mTDP );
        this.lmnnTDP.add( mnnTDP );
        this.lfTDP.add( fTDP );
        this.lsumTDP.add( sumTDP );
        this.liArr.add( iArr );
        this.lmArr.add( mArr );
        this.lmnnArr.add( mnnArr );
        this.lfArr.add( fArr );
        this.lsumArr.add( sumArr );
        this.fireTableDataChanged();
    }

    @Override
    public String getColumnName( int column )
    {
        // Columns 0 to 4 use the same keys in both branches. Only 5 to 14 differ: TDPC and StopC
        // keys for the upper table, SostaC and StartC keys for the lower one.
        if ( this.tabella1 ) // Tabella TDP / Stop
        {
            switch ( column )
            {
                case 0:
                    // ResourceBundle.getString throws MissingResourceException if a key is absent
                    // from testi.
                    return this.testi.getString( "DiagnosticaReteForm.trenoC" );
                case 1:
                    return this.testi.getString( "DiagnosticaReteForm.occorrenzeC" );
                case 2:
                    return this.testi.getString( "DiagnosticaReteForm.arcoC" );
                case 3:
                    return this.testi.getString( "DiagnosticaReteForm.lineaC" );
                case 4:
                    return this.testi.getString( "DiagnosticaReteForm.stazioneFineLinea" );
                case 5:
                    return this.testi.getString( "DiagnosticaReteForm.iTDPC" );
                case 6:
                    return this.testi.getString( "DiagnosticaReteForm.mTDPC" );
                case 7:
                    return this.testi.getString( "DiagnosticaReteForm.mnnTDPC" );
                case 8:
                    return this.testi.getString( "DiagnosticaReteForm.fTDPC" );
                case 9:
                    return this.testi.getString( "DiagnosticaReteForm.sumTDPC" );
                case 10:
                    return this.testi.getString( "DiagnosticaReteForm.iStopC" );
                case 11:
                    return this.testi.getString( "DiagnosticaReteForm.mStopC" );
                case 12:
                    return this.testi.getString( "DiagnosticaReteForm.mnnStopC" );
                case 13:
                    return this.testi.getString( "DiagnosticaReteForm.fStopC" );
                case 14:
                    return this.testi.getString( "DiagnosticaReteForm.sumStopC" );
            }
        }
        else
        {

            switch ( column )
            {
                case 0:
                    return this.testi.getString( "DiagnosticaReteForm.trenoC" );
                case 1:
                    return this.testi.getString( "DiagnosticaReteForm.occorrenzeC" );
                case 2:
                    return this.testi.getString( "DiagnosticaReteForm.arcoC" );
                case 3:
                    return this.testi.getString( "DiagnosticaReteForm.lineaC" );
                case 4:
                    return this.testi.getString( "DiagnosticaReteForm.stazioneFineLinea" );
                case 5:
                    return this.testi.getString( "DiagnosticaReteForm.iSostaC" );
                case 6:
                    return this.testi.getString( "DiagnosticaReteForm.mSostaC" );
                case 7:
                    return this.testi.getString( "DiagnosticaReteForm.mnnSostaC" );
                case 8:
                    return this.testi.getString( "DiagnosticaReteForm.fSostaC" );
                case 9:
                    return this.testi.getString( "DiagnosticaReteForm.sumSostaC" );
                case 10:
                    return this.testi.getString( "DiagnosticaReteForm.iStartC" );
                case 11:
                    return this.testi.getString( "DiagnosticaReteForm.mStartC" );
                case 12:
                    return this.testi.getString( "DiagnosticaReteForm.mnnStartC" );
                case 13:
                    return this.testi.getString( "DiagnosticaReteForm.fStartC" );
                case 14:
                    return this.testi.getString( "DiagnosticaReteForm.sumStartC" );
            }
        }
        // Empty header for a column outside 0 to 14.
        return "";
    }

    /**
     * Returns the tooltip to display for an interested column
     * 
     * @param column the column to investigate
     * @return a tooltip
     */
    @Override
    public String getColumnToolTip( int column )
    {

        // Mirrors getColumnName with the same split between the two tables, using keys ending in L
        // and stazioneFineLineaTooltip for column 4.
        if ( this.tabella1 ) // Tabella TDP / Stop
        {
            switch ( column )
            {
                case 0:
                    return this.testi.getString( "DiagnosticaReteForm.trenoL" );
                case 1:
                    return this.testi.getString( "DiagnosticaReteForm.occorrenzeL" );
                case 2:
                    return this.testi.getString( "DiagnosticaReteForm.arcoL" );
                case 3:
                    return this.testi.getString( "DiagnosticaReteForm.lineaL" );
                case 4:
                    return this.testi.getString( "DiagnosticaReteForm.stazioneFineLineaTooltip" );
                case 5:
                    return this.testi.getString( "DiagnosticaReteForm.iTDPL" );
                case 6:
                    return this.testi.getString( "DiagnosticaReteForm.mTDPL" );
                case 7:
                    return this.testi.getString( "DiagnosticaReteForm.mnnTDPL" );
                case 8:
                    return this.testi.getString( "DiagnosticaReteForm.fTDPL" );
                case 9:
                    return this.testi.getString( "DiagnosticaReteForm.sumTDPL" );
                case 10:
                    return this.testi.getString( "DiagnosticaReteForm.iStopL" );
                case 11:
                    return this.testi.getString( "DiagnosticaReteForm.mStopL" );
                case 12:
                    return this.testi.getString( "DiagnosticaReteForm.mnnStopL" );
                case 13:
                    return this.testi.getString( "DiagnosticaReteForm.fStopL" );
                case 14:
                    return this.testi.getString( "DiagnosticaReteForm.sumStopL" );
            }
        }
        else
        {
            switch ( column )
            {

                case 0:
                    return this.testi.getString( "DiagnosticaReteForm.trenoL" );
                case 1:
                    return this.testi.getString( "DiagnosticaReteForm.occorrenzeL" );
                case 2:
                    return this.testi.getString( "DiagnosticaReteForm.arcoL" );
                case 3:
                    return this.testi.getString( "DiagnosticaReteForm.lineaL" );
                case 4:
                    return this.testi.getString( "DiagnosticaReteForm.stazioneFineLineaTooltip" );
                case 5:
                    return this.testi.getString( "DiagnosticaReteForm.iSostaL" );
                case 6:
                    return this.testi.getString( "DiagnosticaReteForm.mSostaL" );
                case 7:
                    return this.testi.getString( "DiagnosticaReteForm.mnnSostaL" );
                case 8:
                    return this.testi.getString( "DiagnosticaReteForm.fSostaL" );
                case 9:
                    return this.testi.getString( "DiagnosticaReteForm.sumSostaL" );
                case 10:
                    return this.testi.getString( "DiagnosticaReteForm.iStartL" );
                case 11:
                    return this.testi.getString( "DiagnosticaReteForm.mStartL" );
                case 12:
                    return this.testi.getString( "DiagnosticaReteForm.mnnStartL" );
                case 13:
                    return this.testi.getString( "DiagnosticaReteForm.fStartL" );
                case 14:
                    return this.testi.getString( "DiagnosticaReteForm.sumStartL" );
            }
        }
        // Empty tooltip for a column outside 0 to 14.
        return "";
    }
}
