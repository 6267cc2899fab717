/*
 * Recalculates interpolated circulated data on a SwingWorker background thread, either for a whole
 * scenario or for a single locality over a range of days. The constructor builds the planned and
 * circulated train stores. doInBackground then loads raw data for the chosen days and all trains,
 * filters it, computes the interpolations and saves them. Any exception is reported to the user in
 * a warning dialog instead of propagating.
 */
package com.cymelia.circolato;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.orari.CircolatoTreni;
import com.cymelia.fondamentali.orari.PianificatoTreni;
import com.cymelia.fondamentali.orari.Rete;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;

import java.util.HashSet;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class ThreadCalcoloInterpolazioni extends SwingWorker
{

    private final TrenoBase tb;
    private Rete rete;
    private PianificatoTreni pt;
    private CircolatoTreni ct;
    private Integer idLocalita;
    private Integer giornataInizio;
    private Integer giornataFine;
    private InterfacciaOrario io;
    private ResourceBundle testi;
    private TrenoFrame parent;
    
    /**
     * A null idLocalita means all localities. The day range is used only when both bounds are
     * non-null.
     */
    public ThreadCalcoloInterpolazioni(TrenoFrame parent, TrenoBase tb, InterfacciaOrario io, Integer idLocalita, Integer giornataInizio, Integer giornataFine)
    {
        this.parent = parent;
        this.tb = tb;
        this.io = io;
        this.idLocalita = idLocalita;
        this.giornataInizio = giornataInizio;
        this.giornataFine = giornataFine;
        // CircolatoTreni is built on top of this PianificatoTreni, so pt must be assigned before
        // ct.
        this.pt = new PianificatoTreni(io, tb);
        this.rete = pt.getRete();
        this.ct = new CircolatoTreni(io, tb, pt);
        
        try{
            // A missing text bundle, or one whose version text differs from the running program's
            // version, terminates the whole JVM.
            testi = ResourceBundle.getBundle("com.cymelia.circolato.export.testi",TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) System.exit(0);
        } catch (MissingResourceException e ) { 
            System.exit(0);
        }
    }

    public ThreadCalcoloInterpolazioni(TrenoFrame parent, TrenoBase tb, InterfacciaOrario io)
    {
        this(parent, tb, io, null, null, null);
    }
    
    private void calcolaInterpolazioni() throws Exception
    {
        /* Senza intervallo indicato si usano tutte le giornate dello scenario */
        Set<Integer> giornate = giornataInizio != null && giornataFine != null ? 
                                    getInsiemeGiornate(giornataInizio, giornataFine) :
                                    getInsiemeGiornate(0, tb.datiScenario.durata-1);
        // A null set is passed on to mean no locality filter.
        Set<Integer> setLoc = null;
        if (idLocalita != null)
        {
            setLoc = new HashSet<Integer>();
            setLoc.add(idLocalita);
        }
        
        ct.caricaDatiGrezzi(giornate, io.getTreni().getListaIDTreni(), setLoc);
        ct.filtraCircolato();
        
        /* Calcola le interpolazioni e salvale */
        ct.calcolaInterpolazioni(idLocalita);
        // Interpolated trains are deleted only on an all-locality run, never when a single
        // locality is recomputed.
        if (setLoc == null) ct.eliminaCircolatoTreniInterpolati();
        ct.salvaInterpolazioni();
    }
    
    /**
     * Collects an inclusive range of days. For example, 0 to durata-1 with durata 7 gives 0
     * through 6, and a start after the end gives an empty set.
     */
    private Set<Integer> getInsiemeGiornate(Integer giornataInizio, Integer giornataFine)
    {
        Set<Integer> giornate = new HashSet<Integer>();
        for (int gg=giornataInizio;gg<=giornataFine;gg++) giornate.add(gg);
        return giornate;
    }
    
    @Override
    protected Object doInBackground()
    {
        try
        {
            calcolaInterpolazioni();
        }
        catch (Exception e)
        {
            // The exception message is appended directly after the localized failure text.
            TrenoOptionPane.showMessageDialog(parent,testi.getString("CircolatoViewer.calcoloInterpolazioniFallito")+e.getMessage(),
                    "CircolatoViewer.errore", JOptionPane.WARNING_MESSAGE);
        }
        
        // The worker returns no result, so its only effects are the saved data or the dialog.
        return null;
    }
}
