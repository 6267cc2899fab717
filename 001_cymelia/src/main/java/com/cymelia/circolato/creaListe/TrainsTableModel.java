/*
 * A read-only Swing table model that lists every train in the selected train lists, one row per
 * distinct train, with its number, first location and departure time, last location and arrival
 * time, category, and the lists holding it. aggiornaDati rebuilds the row order and the
 * train-to-lists map together from the selected entries, and every other method reads those two
 * collections. Location and time cells stay empty until setTipoCodice supplies a code type. Rows
 * whose train falls in more than one list, or in simulation-setup mode in more than one (cartella,
 * bundle) pair, are flagged as warnings.
 */
package com.cymelia.circolato.creaListe;

import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.fondamentali.Pair;
import com.cymelia.fondamentali.TableModelCelleVerificate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

public class TrainsTableModel extends AbstractTableModel implements TableModelCelleVerificate
{
    private InterfacciaOrario io;
    private ResourceBundle testi;
    /**
     * The whole list last passed to aggiornaDati, unselected entries included, so list numbers in
     * column 6 count unselected entries too: with A unselected and B selected, B shows as "2".
     */
    private List<ListaTreni> listaDatiOriginali;
    /**
     * Row order: each train appears once, at the position where it was first met in the selected
     * lists.
     */
    private List<IDTreno> listTreni;
    /**
     * Holds the same trains as listTreni, each mapped to the distinct selected lists containing
     * it, so every key has at least one list.
     */
    private Map<IDTreno, List<ListaTreni>> mapTreni;
    private IDatiTipoCodice tipoCodice;
    /**
     * Switches column 6 and the warning check from list positions to (cartella, bundle) pairs.
     */
    private boolean isSimSetup = false;
    private MyTimeFormat timeFormatter = new MyTimeFormat("HH:mm:ss");

    public TrainsTableModel(InterfacciaOrario io, ResourceBundle testi)
    {
        this.io = io;
        this.testi = testi;
        listTreni = new ArrayList<>();
        mapTreni = new HashMap<>();
    }

    public void setTipoCodice(IDatiTipoCodice tipoCodice)
    {
        this.tipoCodice = tipoCodice;
        // Location names and category descriptions depend on the code type, so every cell may
        // change.
        fireTableDataChanged();
    }

    /**
     * Aggiorna i dati del modello
     * @param ltList Nuovi dati da inserire nei treni
     * @param isSimSetup Indica se le liste provengono dal setup di simulazione
     */
    public void aggiornaDati(List<ListaTreni> ltList, boolean isSimSetup)
    {
        // Both collections are rebuilt in place, so references obtained from getListaTreni or
        // getMapAssegnazioni see the new content.
        listTreni.clear();
        mapTreni.clear();
        listaDatiOriginali = ltList;
        this.isSimSetup = isSimSetup;

        for (var lt : ltList)
        {
            if (lt.isSelected())
            {
                for (var idt : lt.getTrainsList())
                {
                    // Adding to listTreni only on the first sighting keeps rows unique and in
                    // first-seen order.
                    if (!mapTreni.containsKey(idt))
                    {
                        listTreni.add(idt);
                        mapTreni.put(idt, new ArrayList<>());
                    }

                    // Skips a list already recorded for this train, e.g. when a train occurs twice
                    // in the same list.
                    if (!mapTreni.get(idt).contains(lt))
                            mapTreni.get(idt).add(lt);
                }
            }
        }

        fireTableDataChanged();
    }

    @Override
    public int getRowCount()
    {
        // Equals listTreni.size(), since aggiornaDati adds to both together.
        return mapTreni.size();
    }

    @Override
    public int getColumnCount()
    {
        return 7;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // rowIndex must be below getRowCount(), or ArrayList.get throws.
        IDTreno idt = listTreni.get(rowIndex);

        switch(columnIndex)
        {
            case 0:
                return io.getTreni().getNumeroTreno(idt);

            case 1:
                // A train with an empty route, or no code type chosen yet, shows an empty cell.
                if (io.getTreni().getPercorso(idt).isEmpty() || tipoCodice == null) return null;
                DatiPercorsoLocalita dpl = io.getTreni().getPercorso(idt).getFirst();
                return io.getInfrastruttura().getNomeLocalita(dpl.getIdLocalita(), tipoCodice.getID());

            case 2:
                if (io.getTreni().getPercorso(idt).isEmpty() || tipoCodice == null) return null;
                dpl = io.getTreni().getPercorso(idt).getFirst();
                // Departure time at the first route point; column 4 uses the arrival time at the
                // last point.
                return timeFormatter.format(dpl.oraPartenza.intValue()); //Formato HH:mm:ss

            case 3:
                if (io.getTreni().getPercorso(idt).isEmpty() || tipoCodice == null) return null;
                dpl = io.getTreni().getPercorso(idt).getLast();
                return io.getInfrastruttura().getNomeLocalita(dpl.getIdLocalita(), tipoCodice.getID());

            case 4:
                if (io.getTreni().getPercorso(idt).isEmpty() || tipoCodice == null) return null;
                dpl = io.getTreni().getPercorso(idt).getLast();
                return timeFormatter.format(dpl.oraArrivo.intValue()); //Formato HH:mm:ss

            case 5:
                return io.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(io.getTreni().getCategoriaTreno(idt)).getDescrizione(tipoCodice);

            case 6:
                String descListe = "";

                //Per i treni nel setup di simulazione devo considerare le combinazioni di simulazione e setup, non le liste a cui appartiene il treno
                Set<Pair<String, String>> simSetupPairsSet = new HashSet<>();

                // In setup mode each pair is listed once, giving e.g. "(c1, b1), (c2, b1)";
                // otherwise the 1-based list positions, e.g. "1, 3".
                for (var lt : mapTreni.get(idt))
                {
                    if (isSimSetup)
                    {
                        Pair<String, String> bundlePair = new Pair<>(lt.getCartella(), lt.getBundle());

                        if (!simSetupPairsSet.contains(bundlePair))
                        {
                            if (!descListe.isEmpty()) descListe += ", ";
                            descListe += "(" + bundlePair.getKey() + ", " + bundlePair.getValue() + ")";
                            simSetupPairsSet.add(bundlePair);
                        }
                    }
                    else
                    {
                        if (!descListe.isEmpty()) descListe += ", ";
                        // indexOf finds the first equal entry in the full original list; +1 makes
                        // positions start at 1.
                        descListe += ""+(listaDatiOriginali.indexOf(lt)+1);
                    }
                }

                return descListe;

        }

        // Columns outside 0..6 give an empty cell.
        return null;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return false;
    }

    @Override
    public String getColumnName(int column)
    {
        // Columns outside 0..6 get an empty header.
        String columnName = "";

        switch(column)
        {
            case 0:
                columnName = testi.getString("CreaListe.numeroTreno");
                break;

            case 1:
                columnName = testi.getString("CreaListe.origine");
                break;

            case 2:
                columnName = testi.getString("CreaListe.oraPartenza");
                break;

            case 3:
                columnName = testi.getString("CreaListe.destinazione");
                break;

            case 4:
                columnName = testi.getString("CreaListe.oraArrivo");
                break;

            case 5:
                columnName = testi.getString("CreaListe.categoria");
                break;

            case 6:
                columnName = testi.getString("CreaListe.righe");
                break;
        }

        return columnName;
    }

    public List<IDTreno> getListaTreni()
    {
        // The live row list, not a copy.
        return listTreni;
    }

    /**
     * Fornisce le assegnazioni relative ai treni
     * @return Mappa di corrispondenza fra i treni e le liste a cui sono/saranno assegnati
     */
    public Map<IDTreno, List<ListaTreni>> getMapAssegnazioni()
    {
        // The live map; each list in it holds only selected entries.
        return mapTreni;
    }
    @Override
    public boolean isCellaValida(int row, int col)
    {
        return true;
    }

    @Override
    public boolean isValoreObbligatorioMancante(int row, int col)
    {
        return false;
    }

    @Override
    public boolean isCellaWarning(int row, int col)
    {
        var idt = listTreni.get(row);

        // Flags a train found in more than one selected list.
        if (!isSimSetup)
            return mapTreni.get(idt).size() != 1;
        else
        {
            // Stops as soon as a second distinct (cartella, bundle) pair appears; many lists
            // sharing one pair are not a warning.
            Set<Pair<String, String>> simSetupPairs = new HashSet<>();
            for (var lt : mapTreni.get(idt))
            {
                simSetupPairs.add(new Pair<>(lt.getCartella(), lt.getBundle()));

                if (simSetupPairs.size() > 1)
                    return true;
            }

            return false;
        }
    }
}
