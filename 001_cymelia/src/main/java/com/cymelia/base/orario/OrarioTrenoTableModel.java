/*
 * Presents one train's timetable as a 23-column Swing table model, one row per passage of the
 * train's path, and turns cell edits back into calls on the timetable engine. refresh pulls the
 * path and the train-number changes from InterfacciaOrario and recomputes the journey statistics
 * shown in the editor's text fields; updateMaps caches the locality, arc and line maps that names
 * and suggestions are built from. getValueAt formats each column and, as a side effect, hands the
 * auto-combo-box editor the list of choices for the cell being read. setValueAt checks
 * isCellEditable, parses the text and calls the matching engine setter; a permission or
 * timetable-constraint exception is shown in a dialog and followed by refresh. Default track
 * placements are cached per row and dropped on every edit that passes the guards, while the colour
 * methods flag negative allowances and RTC state.
 */
package com.cymelia.base.orario;

import com.cymelia.base.oraParser.OraParser;
import com.cymelia.base.oraParser.StandardOraParser;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.AutoComboBoxCellEditor;
import com.cymelia.fondamentali.tabelle.ToolTipTableModel;
import com.cymelia.micro.RTCState;
import com.cymelia.micro.TrilogyManager;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.PiazzamentoException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.motoreOrario.treni.IllegalTrainNumberException;
import com.cymelia.motoreOrario.treni.NoTrainSetDefinedException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiItinerarioDrittaBivio;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggio;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

/**
 * Besides the plain table contract, the model answers which rows hold interpolated times and which
 * cells need custom colours, so the table can render them differently.
 */
public class OrarioTrenoTableModel extends AbstractTableModel implements ToolTipTableModel,
        TableModelRigheInterpolate, TableModelCelleColorate
{
    
    /**
     * Localized labels shared with the editor; the pass-type labels in it are both displayed in
     * column 4 and matched back in setValueAt, so the same keys must be used in both places.
     */
    private ResourceBundle testi;
    protected IDTreno idTreno;
    protected InterfacciaOrario interfacciaOrario;
    /**
     * Locality id to locality data, taken from the infrastructure in updateMaps and used to turn
     * path ids into display names.
     */
    protected Map<Integer, DatiLocalita> mapLocalita;
    /**
     * Locality display name to id for the current code type; setValueAt column 2 resolves typed
     * names through it, so a name not present here is ignored.
     */
    protected Map<String, Integer> mappaNomiLocalita;
    protected Map<Integer, DatiArco> mapArchi;
    /**
     * Arcs grouped by the locality they start from, built in updateMaps; a locality with no
     * outgoing arc has no entry, so get returns null for it.
     */
    protected HashMap<Integer, LinkedList<DatiArco>> mappaArchiUscenti;
    private Map<Integer, DatiLinea> mapLinee;
    /**
     * The train's path, one element per table row in the same order; replaced by refresh, so row
     * indexes are only valid until the next refresh.
     */
    protected LinkedList<DatiPercorsoLocalita> percorso;
    /**
     * Train-number changes of the train; column 1 reads them in list order to find the number in
     * force at each row.
     */
    protected LinkedList<DatiCambioNumero> cambiNumero;
    /**
     * One default track id per path row, index equal to the row; set to null in setValueAt so
     * binarioStazione recomputes it on the next read.
     */
    private LinkedList<Integer> listaPiazzamentiDefault; //null se non aggiornata
    /**
     * Cell editor that receives per-cell suggestion lists while cells are read; stays null until
     * modelli is called, and most readers check for null before using it.
     */
    private AutoComboBoxCellEditor acbce;
    private OraParser oraParser = new StandardOraParser();
    /**
     * Passed unchanged to the stop-time and run-time setters of the engine, which decide how the
     * change spreads along the path.
     */
    protected boolean direzioneModificaGiu;
    /**
     * Forwarded to the pass-type and time setters; while it is true, edits to columns 12 to 18 are
     * ignored by setValueAt.
     */
    protected boolean editaOre = false;
    protected IDatiTipoCodice tipoCodice;
    private EditorOrarioTreno editorOrario;
    
    /**
     * indica se la tabella è editabile o no
     */
    protected boolean editabile;
    
    /**
     * True se le colonne con larghezza variabile con i nomi degli archi
     * sono visualizzate. False se visualizzate le linee.
     */
    protected boolean mostraArchi;
    /**
     * When true, columns 13 to 16 show for each non-interpolated row the sum of its value and
     * those of the interpolated rows that follow it.
     */
    protected boolean visualizzaTotali = true;
    
    /**
     * Formats column 22 with at least one integer digit and exactly two decimals, for example 72.5
     * becomes 72.50.
     */
    private final NumberFormat dFormat = new DecimalFormat("#0.00");
    
    
    
    /**
     * Builds the model for an existing train, or for a newly created one when idT is null.
     */
    public OrarioTrenoTableModel(EditorOrarioTreno eo, InterfacciaOrario interfacciaOrario, IDTreno idT, IDatiTipoCodice tipoCodice)
    {
        this.interfacciaOrario = interfacciaOrario;
        testi = eo.testi;
        this.editorOrario = eo;
        this.tipoCodice = tipoCodice;
        // Maps are loaded before refresh because ricalcolaStatistiche reads mapArchi to add up arc
        // lengths.
        updateMaps();
        
        if (idT == null)
        {
            try
            {
                // A null id asks the engine to create a fresh train, which this model then edits.
                this.idTreno = interfacciaOrario.getTreni().creaNuovoTreno();
            }
            catch (NoTrainSetDefinedException ex)
            {
                // When no train set is defined the message is shown and idTreno keeps its null
                // value.
                TrenoOptionPane.showMessageDialog(null,
                        ex.getMessage(),
                        "", 2);
            }
        }
        else
        {
            this.idTreno = idT;
        }
        
        UIDefaults defaults = UIManager.getDefaults();
        defaults.getColor("Table.foreground");
        
        // Runs last, since it needs both idTreno and the maps loaded above.
        refresh();
    }
    
    /**
     * Reloads the infrastructure snapshots; call again when the infrastructure changes, because
     * the maps are not refreshed on their own.
     */
    void updateMaps()
    {
        mapLocalita = interfacciaOrario.getInfrastruttura().mapLocalita();
        mappaNomiLocalita = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID());
        
        mappaArchiUscenti = new HashMap<Integer, LinkedList<DatiArco>>();
        mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
        // Groups arcs by origin: arcs A to B and A to C end up in one list under A, and B gets no
        // entry unless some arc starts there.
        for (DatiArco da : mapArchi.values())
        {
            LinkedList<DatiArco> lda = mappaArchiUscenti.get(da.idLocalitaProvenienza);
            if (lda == null)
            {
                lda = new LinkedList<DatiArco>();
                mappaArchiUscenti.put(da.idLocalitaProvenienza, lda);
            }
            lda.add(da);
        }
            
        mapLinee = interfacciaOrario.getInfrastruttura().mapLinee();
    }
    
    /**
     * Gives other classes in the package the cached line map loaded by updateMaps.
     */
    Map<Integer, DatiLinea> getMapLinee()
    {
        return mapLinee;
    }
    
    /**
     * Reloads the path and number changes for idTreno from the engine, then refreshes the
     * statistics fields; being final, subclasses cannot change this order.
     */
    final protected void refresh()
    {
        percorso = interfacciaOrario.getTreni().getPercorsoTrenoSingolo(idTreno);
        cambiNumero = interfacciaOrario.getTreni().getCambiNumero(idTreno);
        ricalcolaStatistiche();
    }
    
    @Override
    public int getRowCount()
    {
        // One row per path element, so an empty path shows an empty table.
        return percorso.size();
    }
    
    @Override
    public int getColumnCount()
    {
        // Fixed at 23 columns, indexes 0 to 22; getColumnName, getColumnToolTip, getValueAt,
        // isCellEditable and setValueAt all switch on the same indexes and must stay in step with
        // this count.
        return 23;
    }
    
    /**
     * Returns the display value of one cell; for columns 0, 2, 3, 4 and 7 it also pushes the list
     * of valid choices to the combo editor, so reading a cell prepares its editor.
     */
    @Override
    public Object getValueAt(int row, int col)
    {
        try
        {
            DatiPercorsoLocalita datiPercorso = percorso.get(row);
            if (col == 0)
            {
                // The two choices let the user toggle interpolation: the passage number with a
                // trailing star marks the row as interpolated, the bare number clears it.
                LinkedList<String> l = new LinkedList<String>();
                l.add(datiPercorso.passaggio + " *");
                l.add(Integer.toString(datiPercorso.passaggio));
                if (acbce != null)
                {
                    acbce.setAutoComboBox(row, col, l);
                }
                // Interpolated rows show the starred text; other rows return the passage number
                // itself, not a string.
                if (datiPercorso.orarioInterpolato)
                {
                    return datiPercorso.passaggio  + " *";
                }
                else
                {
                    return datiPercorso.passaggio;
                }
            }
            else if (col == 1)
            {
                // Walks the number changes in list order and keeps the last one whose start
                // passage is not after this row; with changes 100 from passage 1 and 200 from
                // passage 5, passage 3 shows 100 and passage 6 shows 200. Rows before the first
                // change show an empty string.
                String numeroPrecedente = "";
                for (DatiCambioNumero dcn : cambiNumero)
                {
                    if (dcn.daPassaggio > datiPercorso.passaggio)
                    {
                        // The early return skips formatta, which returns its text unchanged
                        // anyway.
                        return numeroPrecedente;
                    }
                    numeroPrecedente = dcn.numero;
                }
                return formatta(numeroPrecedente, datiPercorso.orarioInterpolato);
            }
            
            else if (col == 2)
            {
                return formatta(nomeLocalita(row, col, datiPercorso), datiPercorso.orarioInterpolato);
            }
            
            else if (col == 3)
            {
                return formatta(arcoLinea(row, col, datiPercorso), datiPercorso.orarioInterpolato);
            }
            
            else if (col == 4)
            {
                String value = tipoPassaggio(row, col, datiPercorso);
                
                return formatta(value, datiPercorso.orarioInterpolato);
            }
            else if (col == 5)
            {
                // A missing arrival, as at a departure row, shows the parser's empty marker.
                if (datiPercorso.oraArrivo == null)
                {
                    return oraParser.empty();
                }
                else
                {
                    String value = oraParser.format(datiPercorso.oraArrivo);
                    
                    return formatta(value, datiPercorso.orarioInterpolato);
                }
            }
            
            else if (col == 6)
            {
                if (datiPercorso.oraPartenza == null)
                {
                    return oraParser.empty();
                }
                else
                {
                    String value = oraParser.format(datiPercorso.oraPartenza);
                    
                    return formatta(value, datiPercorso.orarioInterpolato);
                }
            }
            
            else if (col == 7)
            {
                return formatta(binarioStazione(row, col, datiPercorso), datiPercorso.orarioInterpolato);
            }
            
            else if (col == 8)
            {
                return formatta(calcolaSosta(row), datiPercorso.orarioInterpolato);
            }
            
            else if (col == 9)
            {
                // Stop-time columns 9 to 11 only apply to stops; non-stop rows show #, and a stop
                // with no value shows an empty string.
                if (datiPercorso.tipoPassaggio.isFermata())
                {
                    if (datiPercorso.tempoDiSostaMinimo != null)
                    {
                        // The stored Integer is returned as is, without formatting.
                        return datiPercorso.tempoDiSostaMinimo;
                    }
                    return formatta("", datiPercorso.orarioInterpolato);
                }
                else
                {
                    return formatta("#", datiPercorso.orarioInterpolato);
                }
            }
            
            else if (col == 10)
            {
                if (datiPercorso.tipoPassaggio.isFermata())
                {
                    if (datiPercorso.tempoDiSostaAddizionale != null)
                    {
                        return datiPercorso.tempoDiSostaAddizionale;
                    }
                    return formatta("", datiPercorso.orarioInterpolato);
                }
                else
                {
                    return formatta("#", datiPercorso.orarioInterpolato);
                }
            }
            
            else if (col == 11)
            {
                if (datiPercorso.tipoPassaggio.isFermata())
                {
                    if (datiPercorso.tempoDiSostaSupplementare != null)
                    {
                        return datiPercorso.tempoDiSostaSupplementare;
                    }
                    return formatta("", datiPercorso.orarioInterpolato);
                }
                else
                {
                    return formatta("#", datiPercorso.orarioInterpolato);
                }
            }
            
            else if (col == 12) //tempo di tratta / percorrenza effettiva
            {
                
                // The last row has no leg after it, so no running time is shown.
                if (row >= percorso.size() - 1)
                {
                    return oraParser.empty();
                }
                
                return formatta(calcolaPercorrenza(row), datiPercorso.orarioInterpolato);
                
            }
            else if (col == 13) //tempo di percorrenza tecnico
            {
                
                // On the last row the technical running time is shown as #.
                if (row >= percorso.size() - 1)
                {
                    return formatta("#", datiPercorso.orarioInterpolato);
                }
                if (datiPercorso.datiPercorsoArco != null)
                {
                    if (datiPercorso.datiPercorsoArco.tempoPercorrenzaMinimo == null)
                    {
                        return formatta("", datiPercorso.orarioInterpolato);
                    }
                    else if (visualizzaTotali)
                    {
                        // Interpolated rows show # because their times are already counted in the
                        // total of the preceding non-interpolated row.
                        if (datiPercorso.orarioInterpolato)
                        {
                            return formatta("#", datiPercorso.orarioInterpolato);
                        }
                        // Sum example: this row has 120, the next two rows are interpolated with
                        // 60 and null, the row after them is not interpolated; the loop adds 60,
                        // skips null and stops, showing 180.
                        int sum = datiPercorso.datiPercorsoArco.tempoPercorrenzaMinimo;
                        
                        int r = row + 1;
                        // The walk assumes a non-interpolated row follows the interpolated ones
                        // before the path ends.
                        datiPercorso = percorso.get(r);
                        while (datiPercorso.orarioInterpolato)
                        {
                            if (datiPercorso.datiPercorsoArco.tempoPercorrenzaMinimo != null)
                            {
                                sum += datiPercorso.datiPercorsoArco.tempoPercorrenzaMinimo;
                            }
                            r++;
                            datiPercorso = percorso.get(r);
                        }
                        return formatta(Integer.toString(sum), datiPercorso.orarioInterpolato);
                    }
                    else
                    {
                        return formatta(Integer.toString(datiPercorso.datiPercorsoArco.tempoPercorrenzaMinimo), datiPercorso.orarioInterpolato);
                    }
                }
                else
                {
                    // A non-last row with no arc data shows the literal text error.
                    return "error";
                }
            }
            else if (col == 14) // tempo percorrenza addizionale
            {
                
                // Same rules as column 13 applied to the additional running time; hasCustomColor
                // parses this text, so a negative value here turns the cell red.
                if (row >= percorso.size() - 1)
                {
                    return formatta("#", datiPercorso.orarioInterpolato);
                }
                if (datiPercorso.datiPercorsoArco != null)
                {
                    if (datiPercorso.datiPercorsoArco.tempoPercorrenzaAddizionale == null)
                    {
                        return formatta("", datiPercorso.orarioInterpolato);
                    }
                    else if (visualizzaTotali)
                    {
                        if (datiPercorso.orarioInterpolato)
                        {
                            return formatta("#", datiPercorso.orarioInterpolato);
                        }
                        int sum = datiPercorso.datiPercorsoArco.tempoPercorrenzaAddizionale;
                        
                        int r = row + 1;
                        datiPercorso = percorso.get(r);
                        while (datiPercorso.orarioInterpolato)
                        {
                            if (datiPercorso.datiPercorsoArco.tempoPercorrenzaAddizionale != null)
                            {
                                sum += datiPercorso.datiPercorsoArco.tempoPercorrenzaAddizionale;
                            }
                            r++;
                            datiPercorso = percorso.get(r);
                        }
                        return formatta(Integer.toString(sum), datiPercorso.orarioInterpolato);
                    }
                    else
                    {
                        return formatta(Integer.toString(datiPercorso.datiPercorsoArco.tempoPercorrenzaAddizionale), datiPercorso.orarioInterpolato);
                    }
                }
                else
                {
                    return "error";
                }
            }
            else if (col == 15) // tempo di percorrenza supplementare
            {
                // Same rules as column 13 applied to the supplementary running time; it is also
                // colour-checked by hasCustomColor.
                if (row >= percorso.size() - 1)
                {
                    return formatta("#", datiPercorso.orarioInterpolato);
                }
                if (datiPercorso.datiPercorsoArco != null)
                {
                    if (datiPercorso.datiPercorsoArco.tempoPercorrenzaSupplementare == null)
                    {
                        return formatta("", datiPercorso.orarioInterpolato);
                    }
                    else if (visualizzaTotali)
                    {
                        if (datiPercorso.orarioInterpolato)
                        {
                            return formatta("#", datiPercorso.orarioInterpolato);
                        }
                        int sum = datiPercorso.datiPercorsoArco.tempoPercorrenzaSupplementare;
                        
                        int r = row + 1;
                        datiPercorso = percorso.get(r);
                        while (datiPercorso.orarioInterpolato)
                        {
                            if (datiPercorso.datiPercorsoArco.tempoPercorrenzaSupplementare != null)
                            {
                                sum += datiPercorso.datiPercorsoArco.tempoPercorrenzaSupplementare;
                            }
                            r++;
                            datiPercorso = percorso.get(r);
                        }
                        return formatta(Integer.toString(sum), datiPercorso.orarioInterpolato);
                    }
                    else
                    {
                        return formatta(Integer.toString(datiPercorso.datiPercorsoArco.tempoPercorrenzaSupplementare), datiPercorso.orarioInterpolato);
                    }
                }
                else
                {
                    return "error";
                }
            }
            else if (col == 16) // tempo di percorrenza ulteriore
            {
                // Same rules as column 13 applied to the further running time.
                if (row >= percorso.size() - 1)
                {
                    return formatta("#", datiPercorso.orarioInterpolato);
                }
                if (datiPercorso.datiPercorsoArco != null)
                {
                    if (datiPercorso.datiPercorsoArco.tempoPercorrenzaUlteriore == null)
                    {
                        return formatta("", datiPercorso.orarioInterpolato);
                    }
                    else if (visualizzaTotali)
                    {
                        if (datiPercorso.orarioInterpolato)
                        {
                            return formatta("#", datiPercorso.orarioInterpolato);
                        }
                        int sum = datiPercorso.datiPercorsoArco.tempoPercorrenzaUlteriore;
                        
                        int r = row + 1;
                        datiPercorso = percorso.get(r);
                        while (datiPercorso.orarioInterpolato)
                        {
                            if (datiPercorso.datiPercorsoArco.tempoPercorrenzaUlteriore != null)
                            {
                                sum += datiPercorso.datiPercorsoArco.tempoPercorrenzaUlteriore;
                            }
                            r++;
                            datiPercorso = percorso.get(r);
                        }
                        return formatta(Integer.toString(sum), datiPercorso.orarioInterpolato);
                    }
                    else
                    {
                        return formatta(Integer.toString(datiPercorso.datiPercorsoArco.tempoPercorrenzaUlteriore), datiPercorso.orarioInterpolato);
                    }
                }
                else
                {
                    return "error";
                }
            }
            else if (col == 17)
            {
                // A published arrival is formatted with the parser; without one the empty marker
                // is shown.
                if (datiPercorso.arrivoPubblicato != null)
                {
                    return oraParser.format(datiPercorso.arrivoPubblicato);
                }
                else
                {
                    return formatta(oraParser.empty(), datiPercorso.orarioInterpolato);
                }
            }
            else if (col == 18)
            {
                if (datiPercorso.partenzaPubblicata != null)
                {
                    return oraParser.format(datiPercorso.partenzaPubblicata);
                }
                else
                {
                    return formatta(oraParser.empty(), datiPercorso.orarioInterpolato);
                }
            }
            else if (col == 19) //velocità impostazione
            {
                // Setting speed: - when the row has no arc data, empty when unset, otherwise the
                // stored value.
                if (datiPercorso.datiPercorsoArco != null)
                {
                    if (datiPercorso.datiPercorsoArco.getVelocitaImpostazione() == null)
                    {
                        return "";
                    }
                    else
                    {
                        return datiPercorso.datiPercorsoArco.getVelocitaImpostazione();
                    }
                }
                else
                {
                    return "-";
                }
            }
            else if (col == 20) //velocità massima
            {
                if (datiPercorso.datiPercorsoArco != null)
                {
                    if (datiPercorso.datiPercorsoArco.getVelocitaMassima() == null)
                    {
                        return "";
                    }
                    else
                    {
                        return datiPercorso.datiPercorsoArco.getVelocitaMassima();
                    }
                } 
                else
                {
                    return "-";
                }
            }
            else if (col == 21) //service code
            {
                // The last row shows -; a non-last row without arc data falls through to the empty
                // string at the end.
                if (row >= percorso.size() - 1)
                {
                    return "-";
                }
                if (datiPercorso.datiPercorsoArco != null)
                {
                    if (datiPercorso.datiPercorsoArco.getServiceCode() == null)
                    {
                        return "";
                    }
                    else
                    {
                        return datiPercorso.datiPercorsoArco.getServiceCode();
                    }
                }
                
            }
            else if (col == 22) //Average speed
            {
                if (row >= percorso.size() - 1)
                {
                    return "-";
                }

                // Length times 3.6 over elapsed time; percorso.get(passaggio) takes the row whose
                // index equals this row's passage number. With 18000 of length and 900 of time the
                // result is 72.00.
                double avgSpeed = 3.6d * interfacciaOrario.getInfrastruttura().mapArchi().get(datiPercorso.datiPercorsoArco.idArco).lunghezza
                / (percorso.get(datiPercorso.passaggio).oraArrivo - datiPercorso.oraPartenza);
                return dFormat.format(avgSpeed);
            }
            // Reached by any column without a value of its own, such as column 21 on a row without
            // arc data.
            return "";
        }  
        catch(NullPointerException ex)
        {
            // A null anywhere in the column logic is printed and the cell shows a fixed error text
            // instead of breaking table painting.
            ex.printStackTrace();
            return "CRITICAL ERROR";
        }
    }
    
    @Override
    public boolean isCellEditable(int row, int col)
    {
        // Nothing is editable unless the editabile flag is set.
        if (!editabile)
        {
            return false;
        }
        DatiPercorsoLocalita dp = percorso.get(row);
        if (col == 0)
        {
            // The first and last rows cannot be toggled to interpolated, because there would be no
            // fixed time on one side to interpolate from.
            if (row == 0 || row >= percorso.size() - 1)
            {
                return false; //non è possibile interpolare primo e ultimo orario
            }
            return true;
        }
        else if (col == 1)
        {
            // The train number can only change at rows with their own times.
            return !dp.orarioInterpolato;
        }
        else if (col == 2 && (row == percorso.size() - 1 || row == 0))
        {
            // Only the endpoints of the path can change locality; middle localities follow from
            // the arcs.
            return true;
        }
        else if (col == 3 && row < percorso.size() - 1)
        {
            // Every row but the last has an outgoing arc or line that can be chosen.
            return true;
        }
        else if (col >= 4 && col <= 6 && !dp.orarioInterpolato)
        {
            // Pass type and the two times are editable only on rows with their own times.
            return true;
        }
        else if (col == 7)
        {
            //binario
            Map<Integer, DatiBinario> mid = interfacciaOrario.getInfrastruttura().getBinariStazione(dp.idLocalita);
            // The track is editable only where the station has at least one track defined.
            if (mid != null && !mid.isEmpty())
            {
                return true;
            }
        }
        else if (col >= 8 && col <= 11 && dp.tipoPassaggio.isFermata())
        {
            //tempi di sosta
            return true;
        }
        else if (col == 13)
        {
            //TPT
            return !dp.orarioInterpolato;
        }
        else if (col >= 12 && col <= 16 && percorso.size() > row + 1)
        {
            // Column 13 has its own branch above, so this covers 12, 14, 15 and 16 on rows that
            // have a following row and are not interpolated.
            return (!dp.orarioInterpolato);
        }
        else if (col >= 17 && col <= 18)
        {
            // Published times are editable at any stop, and at a transit only when one of them is
            // already set.
            return !dp.tipoPassaggio.isTransito() || (dp.arrivoPubblicato != null || dp.partenzaPubblicata != null);
        }
        else if (col == 19)
        {
            // Setting speed needs a following leg, so the last row is excluded.
            if (percorso.size() <= row + 1)
            {
                return false;
            }
            return (!dp.orarioInterpolato);
        }

        else if (col == 20)
        {
            // Maximum speed and service code are editable on every row except the last; column 22
            // is computed and never editable.
            if (row < percorso.size() - 1)
            {
                return true; 
            }     
        }
        else if (col == 21)
        {
            if (row < percorso.size() - 1)
            {
                return true; 
            }   
        }
        else if(col == 22)
        {
            return false;
        }
        
        return false;
    }
    
    /**
     * Returns the locality name of a row and, for the first and last rows, also fills the combo
     * editor with names that fit the path.
     */
    private String nomeLocalita(int row, int col, DatiPercorsoLocalita datiPercorso)
    {
        String nomeLocalitaSuggerita = null;
        // Suggestions for the last row: localities reachable from the previous row, or every known
        // name when the path has only one row.
        if (row == percorso.size() - 1)
        {
            LinkedList<String> l = new LinkedList<String>();
            if (row == 0)
            {
                ArrayList<String> listaNomiLoc = new ArrayList<>();
                Iterator<String> iS = mappaNomiLocalita.keySet().iterator();
                while(iS.hasNext())
                {
                    String s = iS.next();
                    if(s != null){
                        listaNomiLoc.add(s);
                    }
                }
                // All names are sorted case-insensitively; null keys are dropped and a name
                // already in the list is not added twice.
                Collections.sort(listaNomiLoc, String.CASE_INSENSITIVE_ORDER);
                Iterator<String> iLoc = listaNomiLoc.iterator();
                while(iLoc.hasNext())
                {
                    nomeLocalitaSuggerita = iLoc.next();
                    if(! l.contains(nomeLocalitaSuggerita))
                    {
                        l.add(nomeLocalitaSuggerita);
                    }
                }
            }
            else 
            {
                Iterator<DatiArco> iArco = mapArchi.values().iterator();
                // Only arcs leaving the previous row's locality are used, so the last stop can
                // only be moved to a direct neighbour.
                int localitaPartenza = percorso.get(row - 1).idLocalita;
                while (iArco.hasNext())
                {
                    DatiArco r = iArco.next();

                    if (r.idLocalitaProvenienza == localitaPartenza)
                    {
                        nomeLocalitaSuggerita = mapLocalita.get(r.idLocalitaDestinazione).getDescrizione(tipoCodice);
                        if (!l.contains(nomeLocalitaSuggerita) )
                        {
                            l.add(nomeLocalitaSuggerita);
                        }
                    }
                }
            }
            if (acbce != null)
            {
                acbce.setAutoComboBox(row, col, l);
            }
        }
        else if (row == 0)
        {
            LinkedList<String> l = new LinkedList<String>();
            // For the first row, suggestions are the origins of arcs that arrive at the second
            // row's locality.
            int localitaDestinazione = percorso.get(1).idLocalita;
            for (DatiArco da : mapArchi.values())
            {
                if (da.idLocalitaDestinazione == localitaDestinazione)
                {
                    nomeLocalitaSuggerita = mapLocalita.get(da.idLocalitaProvenienza).getDescrizione(tipoCodice);
                    if (!l.contains(nomeLocalitaSuggerita))
                    {
                        l.add(nomeLocalitaSuggerita);
                    }
                }
            }
            if (acbce != null)
            {
                acbce.setAutoComboBox(row, col, l);
            }
        }
        // If the row's locality is unknown, the last suggestion computed above is shown instead;
        // otherwise the locality's name for the current code type, or an empty string.
        if (mapLocalita.get(datiPercorso.idLocalita) == null)
        {
            if (nomeLocalitaSuggerita != null)
            {
                return nomeLocalitaSuggerita;
            }
        }
        if (mapLocalita.get(datiPercorso.idLocalita) != null)
        {
            return mapLocalita.get(datiPercorso.idLocalita).getDescrizione(tipoCodice);
        }
        return "";
    }
    
    /**
     * Fills the combo editor with the arcs, or the lines, joining this row's locality to the next
     * one and returns the one in use; the last row shows #.
     */
    private String arcoLinea(int row, int col, DatiPercorsoLocalita datiPercorso)
    {
        if (percorso.size() <= row + 1)
        {
            return "#";
        }
        DatiPercorsoLocalita dplNext = percorso.get(row + 1);
        
        // Arc mode lists every arc between the two localities that has a description for the code
        // type.
        if (mostraArchi)
        {
            String nomeArcoSuggerito = "";
            LinkedList<String> l = new LinkedList<String>();
            int idLocalitaPartenza = datiPercorso.idLocalita;
            int idLocalitaDestinazione = dplNext.idLocalita;
            for (DatiArco da : mappaArchiUscenti.get(idLocalitaPartenza))
            {
                if (da.idLocalitaProvenienza == idLocalitaPartenza && da.idLocalitaDestinazione == idLocalitaDestinazione)
                {
                    String nomeArco = da.mappaDescrizioni.get(tipoCodice.getID());                    
                    if (nomeArco != null)
                    {
                        l.add(nomeArco);
                        // The arc used by the row becomes the shown value; if it has no
                        // description the cell shows an empty string.
                        if (da.idArco == datiPercorso.datiPercorsoArco.idArco)
                        {
                            nomeArcoSuggerito = nomeArco;
                        }
                    }
                }
            }
            acbce.setAutoComboBox(row, col, l);
            return nomeArcoSuggerito;
        }
        else
        {
            // Line mode collects the lines of all arcs between the two localities into a set, so
            // parallel arcs on one line give one entry; the set's order is not defined.
            String nomeLineaSuggerito = "";
            LinkedList<String> l = new LinkedList<String>();
            int idLocalitaPartenza = datiPercorso.idLocalita;
            int idLocalitaDestinazione = dplNext.idLocalita;
            HashSet<Integer> setLinee = new HashSet<Integer>();
            LinkedList<DatiArco> daList = mappaArchiUscenti.get(idLocalitaPartenza);
            if (daList != null)
            {
                for (DatiArco da : daList)
                {
                if (da.idLocalitaProvenienza == idLocalitaPartenza && da.idLocalitaDestinazione == idLocalitaDestinazione)
                {
                    if (da.idLinea != null)
                    {
                        setLinee.add(da.idLinea);
                    }

                }
            }
            }
            // The line in use is the line of the row's current arc, looked up in the cached arc
            // map.
            Integer idLineaSelezionata = mapArchi.get(datiPercorso.datiPercorsoArco.idArco).idLinea;

            for(int idLinea : setLinee)
            {
                DatiLinea dl = mapLinee.get(idLinea);
                if (dl != null)
                {
                    String nome = dl.getDescrizione(tipoCodice);
                    if (nome != null)
                    {
                        l.add(nome);
                        if(idLineaSelezionata != null)
                        {
                            if(dl.getID() == idLineaSelezionata)
                            {
                                nomeLineaSuggerito = nome;
                            }
                        }
                    }
                }
            }
            acbce.setAutoComboBox(row, col, l);
            return nomeLineaSuggerito;
        }
    }
    
    /**
     * Fills the combo editor with the station's tracks and returns the track shown for the row:
     * the explicit placement if set, otherwise the default wrapped in #, or - when there is no
     * default.
     */
    private String binarioStazione(int row, int col, DatiPercorsoLocalita dp)
    {
        // The default list is rebuilt lazily, after setValueAt clears it or when the path has
        // grown past it.
        if (listaPiazzamentiDefault == null || listaPiazzamentiDefault.size() <= row)
        {
            calcolaPiazzamentiDefault();
        }
        
        Map<Integer, DatiBinario> mid = interfacciaOrario.getInfrastruttura().getBinariStazione(dp.idLocalita);
        if (mid != null && !mid.isEmpty())
        {
            Integer idPiazzamentoDef = listaPiazzamentiDefault.get(row);
            String piazzamentoDef = null;
            // Finds the name of the default track; a track without a description for the code type
            // cannot be the default shown.
            for(DatiBinario db : mid.values())
            {
                String s = db.getDescrizione(tipoCodice);
                if (s != null)
                {
                    if(idPiazzamentoDef != null){
                        if (db.idBinario == idPiazzamentoDef)
                        piazzamentoDef = s;
                    }
                }
            }
            
            LinkedList<String> l = new LinkedList<String>();
            
            // Tracks are ordered by their posizione value; two tracks with the same posizione keep
            // only the one read last.
            TreeMap<Integer, String> mapBinariPosizioni = new TreeMap<Integer, String>();
            
            // The first choice stands for no explicit placement; setValueAt treats both - and any
            // text between # marks as a request to clear the placement.
            if (piazzamentoDef == null)
            {
                l.add("-");
            }
            else
            {
                l.add("#" + piazzamentoDef + "#");
            }
            
            Iterator<DatiBinario> iDB = mid.values().iterator();
            while (iDB.hasNext())
            {
                DatiBinario db = iDB.next();
                String s = db.getDescrizione(tipoCodice);
                if (s != null)
                {
                    mapBinariPosizioni.put(db.posizione, s);
                }
            }
            l.addAll(mapBinariPosizioni.values());
            if (acbce != null)
            {
                acbce.setAutoComboBox(row, col, l);
            }
            // An explicit placement with a description wins over the default.
            DatiBinario dbs = mid.get(dp.idBinarioPiazzamento);
            if (dbs != null)
            {
                String s = dbs.getDescrizione(tipoCodice);
                if (s != null)
                {
                    return s;
                }
            }
            if (piazzamentoDef == null)
            {
                return formatta("-", dp.orarioInterpolato);
            }
            else
            {
                return formatta("#" + piazzamentoDef + "#", dp.orarioInterpolato);
            }
        }
        else
        {
            return "#";
        }
    }

    /**
     * Calcola i binari di default per tutto il treno
     */
    void calcolaPiazzamentiDefault()
    {
        // Computes one default track per row in path order, using each row's incoming and outgoing
        // arc; a null entry means no default is known.
        listaPiazzamentiDefault = new LinkedList<Integer>();
        
        // Holds the arc of the previous row, which is the arc entering the current row; null at
        // the first row.
        Integer idArcoPrec = null;
        for(DatiPercorsoLocalita dpl : percorso)
        {
            Integer idArco = null;
            if (dpl.datiPercorsoArco != null)
            {
                idArco = dpl.datiPercorsoArco.idArco;
            }
            
            Integer idBinario = null;
            MatriciStazione ms = interfacciaOrario.getInfrastruttura().getMatriciStazione(dpl.idLocalita);
            if (ms != null)
            {
                // The station matrices choose a default track from the entry arc, the exit arc and
                // the pass type.
                idBinario = ms.leggiSceltaDefaultBinario(idArcoPrec, idArco, dpl.tipoPassaggio, false);
            }
            if (idBinario == null)
            {
                // With both arcs known, a matching straight or branch itinerary gives 0; without
                // one the entry stays null.
                if (idArcoPrec != null && idArco != null)
                {
                    //devo verificare se per caso c'è un itinerario bivio/dritta
                    for(DatiItinerarioDrittaBivio didb : interfacciaOrario.getInfrastruttura().getItinerariDrittaBivio(dpl.idLocalita))
                    {
                        if(didb.idArcoIngresso == idArcoPrec)
                        {
                            if(didb.idArcoUscita == idArco)
                            {
                                idBinario = 0;
                            }
                        }
                    }
                } else
                {
                    // At an endpoint, where one arc is missing, the entry is 0.
                    idBinario = 0;
                }
            }
            // Null entries are added too, so the list index keeps matching the row index.
            listaPiazzamentiDefault.addLast(idBinario);
            
            idArcoPrec = idArco;
        }
    }
    
    /**
     * Tells whether a passage must stay a stop, which hides the transit choice in tipoPassaggio.
     */
    private boolean isStopObbligatorio(DatiPercorsoLocalita dpl)
    {
        // A train connection at this passage forces a stop.
        if (interfacciaOrario.getManovre().getGiroTreni(dpl.idTreno, dpl.passaggio) != null)
        {
            return true;
        }
        
        List<IDatiCambioComposizioneTreno> listCambiComp = interfacciaOrario.getTreni().getComposizioneTreno(idTreno, false);
        
        for (IDatiCambioComposizioneTreno dcct : listCambiComp)
        {
            if (dcct.getDaPassaggio() == dpl.passaggio)
            {
                // A composition change starting at passage 1 is where the train begins, so it does
                // not force a stop; a change at any later passage does.
                if (dcct.getDaPassaggio() == 1)
                {
                    continue;
                }
                return true;
            }
        }
        
        return false;
    }

    private boolean isCapolineaNonDiConfine(DatiPercorsoLocalita dpl)
    {
        // True for the first or last passage when its locality is not marked as a border station.
        if((dpl.passaggio == 1 || dpl.passaggio == percorso.size()) && 
                (!(interfacciaOrario.getInfrastruttura().mapLocalita().get(dpl.idLocalita).stazioneDiConfine))){return true;}
        return false;
    }
    
    /**
     * Builds the pass-type choices for the row and returns the label of the current type.
     */
    private String tipoPassaggio(int row, int col, DatiPercorsoLocalita datiPercorso)
    {
        LinkedList<String> l = new LinkedList<String>();
        
        // A terminus that is not a border station gets only its departure or arrival choice; other
        // rows get the stop kinds, plus transit when no stop is forced.
        if(!isCapolineaNonDiConfine(datiPercorso))
        {
            if (!isStopObbligatorio(datiPercorso))
            {
                l.add(testi.getString("OrarioTrenoTableModel.transito"));
            }
            l.add(testi.getString("OrarioTrenoTableModel.fermata"));
            l.add(testi.getString("OrarioTrenoTableModel.fermataServizio"));
            l.add(testi.getString("OrarioTrenoTableModel.fermataSalita"));
            l.add(testi.getString("OrarioTrenoTableModel.fermataDiscesa"));
            l.add(testi.getString("OrarioTrenoTableModel.fermataSenzaOrario"));
        }
        // Departure is offered only on passage 1 and arrival only on the last passage.
        if (datiPercorso.passaggio == 1)
        {
            l.add(testi.getString("OrarioTrenoTableModel.partenza"));
        }
        if (datiPercorso.passaggio == percorso.size())
        {
            l.add(testi.getString("OrarioTrenoTableModel.arrivo"));
        }
        if (acbce != null)
        {
            acbce.setAutoComboBox(row, col, l);
        }
        
        // The current type is shown with the same localized label that setValueAt matches back to
        // the enum.
        if (datiPercorso.tipoPassaggio != null)
        {
            switch(datiPercorso.tipoPassaggio)
            {
                case PARTENZA:
                    return testi.getString("OrarioTrenoTableModel.partenza");
                case TRANSITO:
                    return testi.getString("OrarioTrenoTableModel.transito");
                case ARRIVO:
                    return testi.getString("OrarioTrenoTableModel.arrivo");
                case FERMATA:
                    return testi.getString("OrarioTrenoTableModel.fermata");
                case FERMATA_SERVIZIO:
                    return testi.getString("OrarioTrenoTableModel.fermataServizio");
                case FERMATA_SALITA:
                    return testi.getString("OrarioTrenoTableModel.fermataSalita");
                case FERMATA_DISCESA:
                    return testi.getString("OrarioTrenoTableModel.fermataDiscesa");
                case FERMATA_SENZA_ORARIO:
                    return testi.getString("OrarioTrenoTableModel.fermataSenzaOrario");
            }
        }
        // A row with no pass type shows error.
        return "error";
    }
    
    @Override
    public String getColumnName(int column)
    {
        switch(column)
        {
            case 0:
                return testi.getString("EditorOrario.posizioneC");
            case 1:
                return testi.getString("EditorOrario.numeroTrenoC");
            case 2:
                return testi.getString("EditorOrario.localitaC");
            // The header of column 3 follows mostraArchi, like its cell values.
            case 3:
                if (mostraArchi)
                {
                    return testi.getString("EditorOrario.arcoC");
                } 
                else
                {
                    return testi.getString("EditorOrario.lineaC");
                }
            case 4:
                return testi.getString("EditorOrario.tipoPassaggioC");
            case 5:
                return testi.getString("EditorOrario.oraArrivoC");
            case 6:
                return testi.getString("EditorOrario.oraPartenzaC");
            case 7:
                return testi.getString("EditorOrario.piazzamentoC");
            case 8:
                return testi.getString("EditorOrario.TDSC");
            case 9:
                return testi.getString("EditorOrario.TFminC");
            case 10:
                return testi.getString("EditorOrario.TFaddC");
            case 11:
                return testi.getString("EditorOrario.TFsuppC");
            case 12:
                return testi.getString("EditorOrario.TDPC");
            case 13:
                return testi.getString("EditorOrario.TPtecC");
            case 14:
                return testi.getString("EditorOrario.TPaddC");
            case 15:
                return testi.getString("EditorOrario.TPsuppC");
            case 16:
                return testi.getString("EditorOrario.TPultC");
            case 17:
                return testi.getString("EditorOrario.arrivoPubblicatoC");
            case 18:
                return testi.getString("EditorOrario.partenzaPubblicataC");
            case 19:
                return testi.getString("EditorOrario.velocitaImpostazioneC");
            case 20:
                return testi.getString("EditorOrario.velocitaMassimaC");
            case 21:
                return testi.getString("EditorOrario.serviceCodeC");
                
            case 22:
                return testi.getString("EditorOrario.velocitaMedia");

        }
        return "";
    }
    
    /**
     * Tooltips use the same column order as getColumnName, with keys ending in L instead of C.
     */
    @Override
    public String getColumnToolTip(int column)
    {
        switch(column)
        {
            case 0:
                return testi.getString("EditorOrario.posizioneL");
            case 1:
                return testi.getString("EditorOrario.numeroTrenoL");
            case 2:
                return testi.getString("EditorOrario.localitaL");
            case 3:
                if (mostraArchi)
                {
                    return testi.getString("EditorOrario.arcoL");
                } 
                else
                {
                    return testi.getString("EditorOrario.lineaL");
                }
            case 4:
                return testi.getString("EditorOrario.tipoPassaggioL");
            case 5:
                return testi.getString("EditorOrario.oraArrivoL");
            case 6:
                return testi.getString("EditorOrario.oraPartenzaL");
            case 7:
                return testi.getString("EditorOrario.piazzamentoL");
            case 8:
                return testi.getString("EditorOrario.TDSL");
            case 9:
                return testi.getString("EditorOrario.TFminL");
            case 10:
                return testi.getString("EditorOrario.TFaddL");
            case 11:
                return testi.getString("EditorOrario.TFsuppL");
            case 12:
                return testi.getString("EditorOrario.TDPL");
            case 13:
                return testi.getString("EditorOrario.TPtecL");
            case 14:
                return testi.getString("EditorOrario.TPaddL");
            case 15:
                return testi.getString("EditorOrario.TPsuppL");
            case 16:
                return testi.getString("EditorOrario.TPultL");
            case 17:
                return testi.getString("EditorOrario.arrivoPubblicatoL");
            case 18:
                return testi.getString("EditorOrario.partenzaPubblicataL");
            case 19:
                return testi.getString("EditorOrario.velocitaImpostazioneL");
            case 20:
                return testi.getString("EditorOrario.velocitaMassimaL");
            case 21:
                return testi.getString("EditorOrario.serviceCodeL");
            case 22:
                return testi.getString("EditorOrario.velocitaMediaL");
                
        }
        return "";
    }
    
    /**
     * Applies an edited value: each column parses the text and calls one engine setter for the
     * row's passage.
     */
    @Override
    public void setValueAt(Object o, int row, int col)
    {
        // Edits are dropped silently when the model is read-only, the row no longer exists, the
        // cell is not editable or the value is null.
        if (!editabile) 
        {
            return;
        }
        if (row >= percorso.size())
        {
            return; 
        }
        
        if (!isCellEditable(row, col))
        {
            return;
        }
        
        if (o == null)
        {             
            return;
        }
        
        // Any accepted edit can change arcs, pass types or localities, so the cached default
        // tracks are dropped.
        listaPiazzamentiDefault = null;
        
        try
        {
            if (col == 0)
            {
                DatiPercorsoLocalita dpl = percorso.get(row);
                String s = o.toString().trim();
                // A trailing star sets the row as interpolated; any other text clears it.
                if (s.endsWith("*"))
                {
                    interfacciaOrario.getTreni().setOrarioInterpolato(idTreno, dpl.passaggio, true);
                }
                else
                {
                    interfacciaOrario.getTreni().setOrarioInterpolato(idTreno, dpl.passaggio, false);

                }
            }
            if (col == 1)
            {
                DatiPercorsoLocalita dpl = percorso.get(row);
                String s = o.toString().trim();
                try
                {
                    // An empty number removes the number change at this passage; otherwise the
                    // number is checked for invalid characters and for use by another train before
                    // it is set.
                    if (s.isEmpty())
                    {
                        interfacciaOrario.getTreni().eliminaCambioNumero(idTreno, dpl.passaggio);
                    }
                    else
                    {
                        try
                        {
                            interfacciaOrario.getNumeriTrenoHelper().checkInvalidCharsInTrainNumber(s);
                            interfacciaOrario.getNumeriTrenoHelper().checkTrainNumberAlreadyInUse(idTreno, s);       
                            interfacciaOrario.getTreni().setCambioNumero(idTreno, dpl.passaggio, s);                            
                        } catch (IllegalTrainNumberException | NumeroTrenoDuplicatoException ex)
                    {
                        // A rejected number is reported and nothing is changed.
                        TrenoOptionPane.showMessageDialog(editorOrario, ex.getMessage(), 2);
                        return;
                    }

                    }
                }
                catch (IllegalArgumentException iae)
                {
                    TrenoOptionPane.showMessageDialog(editorOrario, iae.getMessage(), 2);
                    return;
                }
            }
            if (col == 2)
            {
                String nome = o.toString();
                // A name not in the name map is ignored.
                Integer idLocalita = mappaNomiLocalita.get(nome);
                if (idLocalita != null)
                {
                    DatiPercorsoLocalita dpl = percorso.get(row);
                    interfacciaOrario.getTreni().modificaLocalitaPassaggio(idTreno, dpl.passaggio, idLocalita);
                    return;
                }
            }
            if (col == 3)
            {
                String s = o.toString();
                DatiPercorsoLocalita dpl = percorso.get(row);
                // Column 3 is only editable on non-last rows, so the next row exists here.
                DatiPercorsoLocalita dplNext = percorso.get(row + 1);
                if(mostraArchi)
                {
                    // Picks the first outgoing arc whose description equals the chosen text and
                    // which ends at the next row's locality.
                    for (DatiArco da : mappaArchiUscenti.get(dpl.idLocalita))
                    {
                        String nomeArco = da.getDescrizione(tipoCodice);
                        if (nomeArco != null && nomeArco.equals(s))
                        {
                            if (da.idLocalitaProvenienza == dpl.idLocalita && da.idLocalitaDestinazione == dplNext.idLocalita)
                            {
                                interfacciaOrario.getTreni().modificaArcoPassaggio(idTreno, dpl.passaggio, da.idArco);
                                return;
                            }
                        }
                    }
                }
                else
                {
                    // Picks the first arc to the next locality whose line name equals the chosen
                    // text.
                    for (DatiArco da : mappaArchiUscenti.get(dpl.idLocalita))
                    {
                        if(da.idLinea != null)
                        {
                            DatiLinea dl = mapLinee.get(da.idLinea);
                            if (dl != null)
                            {
                                String nome = dl.getDescrizione(tipoCodice);
                                if (nome != null && nome.equals(s))
                                {
                                    if (da.idLocalitaProvenienza == dpl.idLocalita && da.idLocalitaDestinazione == dplNext.idLocalita)
                                    {
                                        interfacciaOrario.getTreni().modificaArcoPassaggio(idTreno, dpl.passaggio, da.idArco);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (col == 4)
            {
                // The text is compared with each localized pass-type label; text matching none of
                // them is ignored.
                String s = o.toString();
                TipoPassaggio tipoPassaggio = null;
                if (s.equals(testi.getString("OrarioTrenoTableModel.partenza")))
                {
                    tipoPassaggio = TipoPassaggio.PARTENZA;
                }
                if (s.equals(testi.getString("OrarioTrenoTableModel.transito")))
                {
                    tipoPassaggio = TipoPassaggio.TRANSITO;
                }
                if (s.equals(testi.getString("OrarioTrenoTableModel.fermata")))
                {
                    tipoPassaggio = TipoPassaggio.FERMATA;
                }
                if (s.equals(testi.getString("OrarioTrenoTableModel.fermataServizio")))
                {
                    tipoPassaggio = TipoPassaggio.FERMATA_SERVIZIO;
                }
                if (s.equals(testi.getString("OrarioTrenoTableModel.fermataSalita")))
                {
                    tipoPassaggio = TipoPassaggio.FERMATA_SALITA;
                }
                if (s.equals(testi.getString("OrarioTrenoTableModel.fermataDiscesa")))
                {
                    tipoPassaggio = TipoPassaggio.FERMATA_DISCESA;
                }
                if (s.equals(testi.getString("OrarioTrenoTableModel.fermataSenzaOrario")))
                {
                    tipoPassaggio = TipoPassaggio.FERMATA_SENZA_ORARIO;
                }
                if (s.equals(testi.getString("OrarioTrenoTableModel.arrivo")))
                {
                    tipoPassaggio = TipoPassaggio.ARRIVO;
                }
                DatiPercorsoLocalita dpl = percorso.get(row);
                if (tipoPassaggio != null)
                {
                    interfacciaOrario.getTreni().setTipoPassaggio(idTreno, dpl.passaggio, tipoPassaggio,  editaOre);
                }
                return;
            }
            if (col == 5)
            {
                String s = o.toString();
                DatiPercorsoLocalita dp = percorso.get(row);
                // A departure row has no arrival, so its arrival cannot be set.
                if (dp.tipoPassaggio.isPartenza())
                {
                    return;
                }
                Integer time = oraParser.parsaOra(s);
                // Only a parsed, non-negative time is sent to the engine; anything else is
                // ignored.
                if (time != null && time >= 0)
                {
                    interfacciaOrario.getTreni().setOraArrivo(idTreno, dp.passaggio, editaOre, time);
                }
            }
            if (col == 6)
            {
                String s = o.toString();
                DatiPercorsoLocalita dp = percorso.get(row);
                // An arrival row has no departure, so its departure cannot be set.
                if (dp.tipoPassaggio.isArrivo())
                {
                    return;
                }
                Integer time = oraParser.parsaOra(s);
                if (time != null && time >= 0)
                {
                    interfacciaOrario.getTreni().setOraPartenza(idTreno, dp.passaggio, editaOre, time);
                }
            }
            if (col == 7)
            {
                DatiPercorsoLocalita dp = percorso.get(row);
                Map<Integer, DatiBinario> mid = interfacciaOrario.getInfrastruttura().getBinariStazione(dp.idLocalita);
                // A station without tracks has nothing to choose.
                if (mid == null || mid.isEmpty())
                {
                    return;
                }
                String s = o.toString();
                
                // Both the - choice and the #default# choice clear the explicit placement.
                if (s.equals("-") || (s.startsWith("#") && s.endsWith("#")))
                {
                    //metti il piazzamento a null
                    //mentre per tutti i treni nel giro, settali a null e conferma che siano null
                    if (interfacciaOrario.getManovre().getGiroTreni(idTreno, dp.passaggio) != null)
                    {
                        // When the passage belongs to a train connection, the user is asked to
                        // confirm before the placement is cleared.
                        int res = TrenoOptionPane.showConfirmDialog(editorOrario, testi.getString("EditorOrario.piazzamentoNonDefinitoPerTrenoConConnection"),
                                "", 7);
                        // Only when the dialog returns 11 is the connection removed and the
                        // placement cleared for every train and passage it joined.
                        if (res == 11)
                        {
                            // Removing the connection and clearing each placement are bracketed as
                            // one group of actions.
                            interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
                            DatiTrenoCorrispondente dtc = interfacciaOrario.getManovre().getGiroTreni(idTreno, dp.passaggio);
                            Set<TrenoPassaggio> setTreniPassaggi = dtc.getTreniPassaggi();
                            interfacciaOrario.getManovre().eliminaGiroTreni(dtc.getIDCorrispondenza());
                            for (TrenoPassaggio tp : setTreniPassaggi)
                            {
                                try
                                {
                                    interfacciaOrario.getTreni().setPiazzamento(tp.getIDTreno(), tp.getPassaggio(), null);
                                }
                                catch (PiazzamentoException e)
                                {
                                }
                            }
                            interfacciaOrario.getAzioniManager().commitGruppoAzioni();
                        }
                        
                        // If the dialog returns anything else nothing changes.
                        return;
                    }
                    try
                    {
                        // A PiazzamentoException leaves the placement as it was, with no message.
                        interfacciaOrario.getTreni().setPiazzamento(idTreno, dp.passaggio, null);
                    }
                    catch (PiazzamentoException e)
                    {
                    }
                    return;
                }
                else
                {
                    // Any other text is matched to a track description; text that matches no track
                    // is ignored.
                    Iterator<DatiBinario> iDB = mid.values().iterator();
                    while (iDB.hasNext())
                    {
                        DatiBinario db = iDB.next();
                        String nome = db.getDescrizione(tipoCodice);
                        if (nome != null && nome.equals(s))
                        {
                            try
                            {
                                interfacciaOrario.getTreni().setPiazzamento(idTreno, dp.passaggio, db.idBinario);
                            }
                            catch (PiazzamentoException e)
                            {
                            }
                            return;
                        }
                    }
                }
            }
            
            if (col == 8)
            {
                DatiPercorsoLocalita dp = percorso.get(row);
                // The stop time is set only on stops with their own times, using the same time
                // parser as the clock columns.
                if (!dp.tipoPassaggio.isFermata())
                {
                    return;
                }
                if (dp.orarioInterpolato)
                {
                    return;
                }
                Integer newTDS = oraParser.parsaOra(o.toString());
                if (newTDS != null && newTDS >= 0)
                {
                    interfacciaOrario.getTreni().setTempoDiSosta(idTreno, dp.passaggio, newTDS, direzioneModificaGiu);
                }
            }
            if (col == 9)
            {
                DatiPercorsoLocalita dpl = percorso.get(row);
                String s = o.toString();
                // Columns 9 to 11 take whole numbers through Integer.parseInt; empty text clears
                // the value, and text that is not a number is ignored.
                if (dpl.tipoPassaggio.isFermata())
                {
                    if (s.isEmpty())
                    {
                        interfacciaOrario.getTreni().setTDSMinimo(idTreno, dpl.passaggio, null, direzioneModificaGiu);
                    }
                    else
                    {
                        try
                        {
                            interfacciaOrario.getTreni().setTDSMinimo(idTreno,  dpl.passaggio, Integer.parseInt(s), direzioneModificaGiu);
                        }
                        catch (NumberFormatException e)
                        {
                        }
                    }
                }
            }
            if (col == 10)
            {
                DatiPercorsoLocalita dpl = percorso.get(row);
                String s = o.toString();
                if (dpl.tipoPassaggio.isFermata())
                {
                    if (s.isEmpty())
                    {
                        interfacciaOrario.getTreni().setTDSAdd(idTreno, dpl.passaggio, null, direzioneModificaGiu);
                    }
                    else
                    {
                        try
                        {
                            interfacciaOrario.getTreni().setTDSAdd(idTreno, dpl.passaggio, Integer.parseInt(s), direzioneModificaGiu);
                        }
                        catch (NumberFormatException e)
                        {
                        }
                    }
                }
            }
            if (col == 11)
            {
                DatiPercorsoLocalita dpl = percorso.get(row);
                String s = o.toString();
                if (dpl.tipoPassaggio.isFermata())
                {
                    if (s.isEmpty())
                    {
                        interfacciaOrario.getTreni().setTDSSupp(idTreno, dpl.passaggio, null, direzioneModificaGiu);
                    }
                    else
                    {
                        try
                        {
                            interfacciaOrario.getTreni().setTDSSupp(idTreno, dpl.passaggio, Integer.parseInt(s), direzioneModificaGiu);
                        }
                        catch (NumberFormatException e)
                        {
                        }
                    }
                }
            }
            if (col == 12)
            {
                // Running-time columns ignore edits while editaOre is set.
                if (editaOre)
                {
                    return;
                }
                Integer newTDP = oraParser.parsaOra(o.toString());
                // The running time must be strictly positive, unlike the arrival and departure
                // times, which also accept zero.
                if (newTDP != null && newTDP > 0)
                {
                    DatiPercorsoLocalita dpl = percorso.get(row);
                    interfacciaOrario.getTreni().setTempoPercorrenza(idTreno, dpl.passaggio, newTDP, direzioneModificaGiu);
                }
            }
            if (col == 13)
            {
                if (editaOre)
                {
                    return;
                }
                DatiPercorsoLocalita dpl = percorso.get(row);
                String s = o.toString().trim();       
                // Columns 13 to 16 also refuse the last row, which has no leg, and take whole
                // numbers, with empty text clearing the value.
                if (percorso.size() <= row + 1)
                {
                    return;
                }
                
                try
                {
                    if (s.isEmpty())
                    {
                        interfacciaOrario.getTreni().setTDPMinimo(idTreno, dpl.passaggio, null, direzioneModificaGiu);
                    }
                    else
                    {
                        interfacciaOrario.getTreni().setTDPMinimo(idTreno, dpl.passaggio, Integer.parseInt(s), direzioneModificaGiu);
                    }
                }
                catch (NumberFormatException e)
                {
                }
            }
            if (col == 14)
            {
                if (editaOre)
                {
                    return;
                }
                DatiPercorsoLocalita dpl = percorso.get(row);
                String s = o.toString().trim();
                if (percorso.size() <= row + 1)
                {
                    return;
                }
                
                try
                {
                    if (s.isEmpty())
                    {
                        interfacciaOrario.getTreni().setTDPAdd(idTreno, dpl.passaggio, null, direzioneModificaGiu);
                    }
                    else
                    {
                        interfacciaOrario.getTreni().setTDPAdd(idTreno, dpl.passaggio, Integer.parseInt(s), direzioneModificaGiu);
                    }
                }
                catch (NumberFormatException e)
                {
                }
            }
            if (col == 15)
            {
                if (editaOre)
                {
                    return;
                }
                DatiPercorsoLocalita dpl = percorso.get(row);
                String s = o.toString().trim();
                if (percorso.size() <= row + 1)
                {
                    return;
                }
                
                try
                {
                    if (s.isEmpty())
                    {
                        interfacciaOrario.getTreni().setTDPSupp(idTreno, dpl.passaggio, null, direzioneModificaGiu);
                    }
                    else
                    {
                        interfacciaOrario.getTreni().setTDPSupp(idTreno, dpl.passaggio, Integer.parseInt(s), direzioneModificaGiu);
                    }
                }
                catch (NumberFormatException e)
                {
                }
            }
            if (col == 16)
            {
                if (editaOre)
                {
                    return;
                }
                DatiPercorsoLocalita dpl = percorso.get(row);
                String s = o.toString().trim();
                if (percorso.size() <= row + 1)
                {
                    return;
                }
                
                try
                {
                    if (s.isEmpty())
                    {
                        interfacciaOrario.getTreni().setTDPUlt(idTreno, dpl.passaggio, null, direzioneModificaGiu);
                    }
                    else
                    {
                        interfacciaOrario.getTreni().setTDPUlt(idTreno, dpl.passaggio, Integer.parseInt(s), direzioneModificaGiu);
                    }
                }
                catch (NumberFormatException e)
                {
                }
            }
            if (col == 17)
            {
                if (editaOre)
                {
                    return;
                }
                DatiPercorsoLocalita dpl = percorso.get(row);
                String s = o.toString().trim();
                // Empty text clears the published time; text the parser rejects is ignored.
                if (s.equals(""))
                {
                    interfacciaOrario.getTreni().setArrivoPubblicato(idTreno, dpl.passaggio, null);
                }
                else
                {
                    Integer i = oraParser.parsaOra(s);
                    if (i != null)
                    {
                        interfacciaOrario.getTreni().setArrivoPubblicato(idTreno, dpl.passaggio, i);
                    }
                }
            }
            if (col == 18)
            {
                if (editaOre)
                {
                    return;
                }
                DatiPercorsoLocalita dpl = percorso.get(row);
                String s = o.toString().trim();
                if (s.equals(""))
                {
                    interfacciaOrario.getTreni().setPartenzaPubblicata(idTreno, dpl.passaggio, null);
                }
                else
                {
                    Integer i = oraParser.parsaOra(s);
                    if (i != null)
                    {
                        interfacciaOrario.getTreni().setPartenzaPubblicata(idTreno, dpl.passaggio, i);
                    }
                }
            }
            // Speeds are whole numbers; empty text clears the value, and text that is not a number
            // is ignored.
            if (col == 19)
            {
                DatiPercorsoLocalita dpl = percorso.get(row);
                String s = o.toString().trim();
                if (s.equals(""))
                {
                    interfacciaOrario.getTreni().setVelocitaImpostazione(idTreno, dpl.passaggio, null);
                }
                else
                {
                    try
                    {
                        interfacciaOrario.getTreni().setVelocitaImpostazione(idTreno, dpl.passaggio, Integer.parseInt(s));
                    }
                    catch (NumberFormatException e)
                    {
                    }
                }
            }
            if (col == 20)
            {
                DatiPercorsoLocalita dpl = percorso.get(row);
                String s = o.toString().trim();
                if (s.equals(""))
                {
                    interfacciaOrario.getTreni().setVelocitaMassima(idTreno, dpl.passaggio, null);
                }
                else
                {
                    try
                    {
                        interfacciaOrario.getTreni().setVelocitaMassima(idTreno, dpl.passaggio, Integer.parseInt(s));
                    }
                    catch (NumberFormatException e)
                    {
                    }
                }
            }
            if (col == 21)
            {
                DatiPercorsoLocalita dpl = percorso.get(row);
                String s = o.toString().trim();
                // Empty text clears the service code; any other text is stored after trimming.
                interfacciaOrario.getTreni().setServiceCode(idTreno, dpl.passaggio, s.equals("") ? null : s);
            }
        }
        catch (PermessiException | VincoloOrarioException ex)
        {
            // An edit refused for permissions or a timetable constraint is reported and the model
            // reloads from the engine.
            TrenoOptionPane.showMessageDialog(editorOrario, ex.getMessage(), "", 2);
            refresh();
        }
    }
    
    /**
     * Registers the combo editor that getValueAt fills with suggestions.
     */
    public void modelli(AutoComboBoxCellEditor acbce)
    {
        this.acbce = acbce;
    }
    
    /**
     * Dwell time of a stop: departure minus arrival, for example 3660 minus 3600 gives 60,
     * formatted by the parser.
     */
    private String calcolaSosta(int row)
    {
        DatiPercorsoLocalita dp = percorso.get(row);
        if (!dp.tipoPassaggio.isFermata())
        {
            // Non-stops show the not-editable marker and interpolated rows the empty marker, both
            // taken from the editor's parser.
            return  editorOrario.oraParser.notEditable();
        }
        if (dp.orarioInterpolato)
        {
            return editorOrario.oraParser.empty();
        }
        if (dp.oraPartenza != null && dp.oraArrivo != null)
        {
            return oraParser.format(dp.oraPartenza - dp.oraArrivo);
        }
        else
        {
            return editorOrario.oraParser.empty();
        }
    }
    
    private String calcolaPercorrenza(int row)
    {
        DatiPercorsoLocalita dp1 = percorso.get(row);
        // An interpolated row has no running time of its own and shows #.
        if (dp1.orarioInterpolato)
        {
            return "#";
        }
        int r = row + 1;
        DatiPercorsoLocalita dp2 = percorso.get(r);
        // Skips the interpolated rows so the time runs to the next row with its own times; for
        // example, a departure at 3600 and the next real arrival at 4500 give 900.
        while (dp2.orarioInterpolato)
        {
            r++;
            dp2 = percorso.get(r);
        }
        if (dp2.oraArrivo != null && dp1.oraPartenza != null)
        {
            return oraParser.format(dp2.oraArrivo - dp1.oraPartenza);
        }
        else
        {
            // When either time is missing the cell shows NP.
            return "NP";
        }
    }
    
    /**
     * Returns the text unchanged; the interpolation flag does not alter the result.
     */
    private String formatta(String s, boolean interpolato)
    {
        return s;
    }
    
    /**
     * Adds up lengths and times over the whole path and writes the totals, commercial speed and
     * allowance percentages into the editor's fields.
     */
    protected void ricalcolaStatistiche()
    {
        try
        {
            // Before the first refresh there is no path, and the fields are left untouched.
            if (percorso == null)
            {
                return;
            }
            int distanzaTotale = 0;
            int tdpMinimo = 0;
            int tdsMinimo = 0;
            int tdpTotale = 0;
            int tdsTotale = 0;
            int totaleAllungamentiS = 0;
            int totaleAllungamentiP = 0;
            DatiPercorsoLocalita dplePrec = null;
            Iterator<DatiPercorsoLocalita> iDPLE = percorso.iterator();
            while (iDPLE.hasNext())
            {
                DatiPercorsoLocalita dple = iDPLE.next();
                if (dple.datiPercorsoArco != null)
                {
                    DatiArco da = mapArchi.get(dple.datiPercorsoArco.idArco);
                    // An arc id missing from the map is reported on standard output and adds no
                    // length.
                    if (da == null)
                    {
                        System.out.println("Arco " + dple.datiPercorsoArco.idArco + " inesistente?");
                    }
                    else
                    {
                        distanzaTotale += da.lunghezza;
                    }
                }
                if (dplePrec != null)
                {
                    // Adding a day and taking the remainder keeps runs across midnight positive: a
                    // departure at 85800 and the next arrival at 600 give 1200. A null time here
                    // unboxes to an exception, which clears all fields in the catch below.
                    tdpTotale += (dple.oraArrivo - dplePrec.oraPartenza + 24 * 3600) % (24 * 3600);
                }
                
                if (dple.oraPartenza != null && dple.oraArrivo != null)
                {
                    // Dwell time uses the same wrap-around across midnight as running time.
                    tdsTotale += (dple.oraPartenza - dple.oraArrivo + 24 * 3600) % (24 * 3600);
                }
                if (dple.tempoDiSostaMinimo != null)
                {
                    tdsMinimo += dple.tempoDiSostaMinimo;
                }
                if (dple.tempoDiSostaAddizionale != null)
                {
                    totaleAllungamentiS += dple.tempoDiSostaAddizionale;
                }
                if (dple.tempoDiSostaSupplementare != null)
                {
                    totaleAllungamentiS += dple.tempoDiSostaSupplementare;
                }
                if (dple.datiPercorsoArco != null)
                {
                    if (dple.datiPercorsoArco.tempoPercorrenzaAddizionale != null)
                    {
                        totaleAllungamentiP += dple.datiPercorsoArco.tempoPercorrenzaAddizionale;
                    }
                    if (dple.datiPercorsoArco.tempoPercorrenzaSupplementare != null)
                    {
                        totaleAllungamentiP += dple.datiPercorsoArco.tempoPercorrenzaSupplementare;
                    }
                    if (dple.datiPercorsoArco.tempoPercorrenzaUlteriore != null)
                    {
                        totaleAllungamentiP += dple.datiPercorsoArco.tempoPercorrenzaUlteriore;
                    }
                    if (dple.datiPercorsoArco.tempoPercorrenzaMinimo != null)
                    {
                        tdpMinimo += dple.datiPercorsoArco.tempoPercorrenzaMinimo;
                    }
                }
                dplePrec = dple;
            }
            
            // The first field shows the whole journey, running plus dwell time; the next two show
            // the sums of minimum running and minimum stop times.
            editorOrario.jTextTDPTotale.setText(oraParser.format(tdpTotale + tdsTotale));
            editorOrario.jTextFieldMRT.setText(oraParser.format(tdpMinimo));
            editorOrario.jTextFieldMST.setText(oraParser.format(tdsMinimo));
            editorOrario.jTextTotaleAllungamenti.setText(oraParser.format(totaleAllungamentiS + totaleAllungamentiP));
            editorOrario.jTextTotaleAllungamentiP.setText(oraParser.format(totaleAllungamentiP));
            editorOrario.jTextTotaleAllungamentiS.setText(oraParser.format(totaleAllungamentiS));
            DecimalFormat df = new DecimalFormat("#.##"); 
            // Total length over total time, scaled by 3.6; 36000 over 1800 gives 20, shown as 72.
            // The pattern drops trailing zeros.
            editorOrario.jTextVCommerciale.setText(df.format(((double) distanzaTotale) / (tdpTotale + tdsTotale) * 3.6));

            //dati allungamenti
            if (editorOrario.jRadioButtonAllungamentoSuTotale.isSelected())
            {
                // With the total base, allowances are a share of the actual total time: 300 over
                // 6000 shows 5.
                editorOrario.jTextAllungamentoPercentuale.setText(df.format(100d * (totaleAllungamentiS + totaleAllungamentiP) / (tdpTotale + tdsTotale)));
                
                if (tdsTotale != 0)
                {
                    editorOrario.jTextAllungamentoPercentualeS.setText(df.format(100d * totaleAllungamentiS / tdsTotale));
                }
                else
                {
                    editorOrario.jTextAllungamentoPercentualeS.setText("0");
                }
                
                editorOrario.jTextAllungamentoPercentualeP.setText(df.format(100d * totaleAllungamentiP / tdpTotale));
            }
            else
            {
                // With the other base, allowances are a share of the summed minimum times instead
                // of the actual ones.
                editorOrario.jTextAllungamentoPercentuale.setText(df.format(100d * (totaleAllungamentiS + totaleAllungamentiP) / (tdpMinimo + tdsMinimo)));
                
                if (tdsTotale != 0)
                {
                    editorOrario.jTextAllungamentoPercentualeS.setText(df.format(100d * totaleAllungamentiS / tdsMinimo));
                }
                else
                {
                    editorOrario.jTextAllungamentoPercentualeS.setText("0");
                }
                
                editorOrario.jTextAllungamentoPercentualeP.setText(df.format(100d * totaleAllungamentiP / tdpMinimo));
            }
        }
        catch (Exception ex)
        {
            // Any failure while computing clears every statistics field rather than leaving stale
            // values.
            editorOrario.jTextVCommerciale.setText("");
            editorOrario.jTextFieldMRT.setText("");
            editorOrario.jTextFieldMST.setText("");
            editorOrario.jTextTDPTotale.setText("");
            editorOrario.jTextTotaleAllungamenti.setText("");
            editorOrario.jTextTotaleAllungamentiP.setText("");
            editorOrario.jTextTotaleAllungamentiS.setText("");
            
            editorOrario.jTextAllungamentoPercentuale.setText("");
            editorOrario.jTextAllungamentoPercentualeP.setText("");
            editorOrario.jTextAllungamentoPercentualeS.setText("");
        }
    }
    
    @Override
    public boolean isRigaValoreInterpolato(int row)
    {
        // Rows outside the path, or a model with no path yet, count as not interpolated.
        if (row < 0 || percorso == null || row >= percorso.size())
        {
            return false;
        }
        DatiPercorsoLocalita dpl = percorso.get(row);
        return dpl.orarioInterpolato;
    }
    
    /**
     * True only for columns 14 and 15 when the shown text parses as a negative whole number; # or
     * empty text is never coloured.
     */
    private boolean hasCustomColor(int row, int col) {
        if(col == 14 || col == 15)
        {
            String str = (String) getValueAt(row, col);
            Integer val = null;
            try {
                val = Integer.parseInt(str);
            } catch (Exception e) {
            }
            if(val == null)
            {
                return false;
            }
            else if(val < 0)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public Color getCustomBackgroundColor(int row, int col)
    {
        // The technical running-time cell of each non-last row is coloured from the RTC state of
        // the stations around the leg.
        if (col == 13 && row < percorso.size() - 1)
        {
            Set<String> stationUUID = new HashSet<>();
            // The path is fetched again with getPercorso, and this local list hides the field
            // inside the method.
            List<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
            // The set holds the locality uuids of the previous row, if any, of this row and of the
            // next row.
            if (row > 0)
            {
                stationUUID.add(interfacciaOrario.getInfrastruttura().mapLocalita().get(percorso.get(row - 1).idLocalita).uuid);
            }
            stationUUID.add(interfacciaOrario.getInfrastruttura().mapLocalita().get(percorso.get(row).idLocalita).uuid);
            stationUUID.add(interfacciaOrario.getInfrastruttura().mapLocalita().get(percorso.get(row + 1).idLocalita).uuid);
            RTCState state = TrilogyManager.getRTCState(stationUUID,
                    interfacciaOrario.getTreni().getRTCTime(idTreno),
                    interfacciaOrario.getTreni().getRTCFolder(idTreno));
            if (state == RTCState.OUTDATED)
            {
                // Orange marks an outdated state and darker yellow an uncalculated one; any other
                // state falls through to the negative-value check.
                return new Color(255, 102, 0);
            }
            else if (state == RTCState.UNCALCULATED)
            {
                return Color.YELLOW.darker();
            }
        }

        // Otherwise negative allowances get a red background, and every other cell keeps the
        // default.
        return hasCustomColor(row, col) ? Color.RED : null;
    }

    @Override
    public Color getCustomForegroundColor(int row, int col)
    {
        // White text goes with the red background that getCustomBackgroundColor gives negative
        // allowances.
        return hasCustomColor(row, col) ? Color.WHITE : null;
    }
    
    
}
