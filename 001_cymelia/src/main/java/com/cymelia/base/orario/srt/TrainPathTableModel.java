/*
 * Swing table model that lists the locations of a train path whose pass type is not a transit, one
 * row each, with columns for pass number, location name, localized pass type and trainset
 * description. The row list is built once in the constructor, while cell values are looked up
 * through the timetable interface on each read. getPassAtIthRow maps a selected row back to its
 * pass number.
 */
package com.cymelia.base.orario.srt;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/**
 * Table model displaying the locations of a train path where the train does
 * not pass through (position, station, pass type and trainset).
 */
public class TrainPathTableModel extends AbstractTableModel {

    private InterfacciaOrario io;
    private ResourceBundle testi;
    /**
     * Code type used both to name locations in column 1 and to describe the trainset in column 3.
     */
    private IDatiTipoCodice tipoCodice;
    private IDTreno idTreno;
    private List<DatiPercorsoLocalita> dplList;

    public TrainPathTableModel(InterfacciaOrario io, ResourceBundle testi, IDatiTipoCodice tipoCodice, IDTreno idTreno) {

        this.io = io;
        this.testi = testi;
        this.tipoCodice = tipoCodice;
        this.idTreno = idTreno;
        dplList = new ArrayList<>();

        // A null train id leaves the table empty; kept rows stay in path order.
        if (idTreno != null) {
            int p = 1;
            for (DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idTreno)) {
                if (!dpl.tipoPassaggio.isTransito()) {
                    dplList.add(dpl);
                }
                p++;
            }
        }
    }

    @Override
    public int getRowCount() {
        return dplList.size();
    }

    @Override
    public int getColumnCount() {
        return 4;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        
        DatiPercorsoLocalita dpl = dplList.get(rowIndex);
        
        switch (columnIndex) {
            case 0: {
                return dpl.passaggio;
            }
            case 1: {
                return io.getInfrastruttura().getNomeLocalita(dpl.idLocalita, tipoCodice.getID());
            }
            // Pass types map to text keys in the resource bundle; a type with no case here gives
            // an empty string.
            case 2: {
              switch(dpl.tipoPassaggio) {
                  case ARRIVO: {
                      return testi.getString("Srt.Arrival");
                  }
                  case FERMATA: {
                      return testi.getString("Srt.Stop");
                  }
                  case FERMATA_DISCESA: {
                      return testi.getString("Srt.SetDownStop");
                  }
                  case FERMATA_SALITA: {
                      return testi.getString("Srt.PickUpStop");
                  }
                  case FERMATA_SENZA_ORARIO: {
                      return testi.getString("Srt.RequestStop");
                  }
                  case FERMATA_SERVIZIO: {
                      return testi.getString("Srt.ServiceStop");
                  }
                  case PARTENZA: {
                      return testi.getString("Srt.Departure");
                  }
                  case TRANSITO: {
                      return testi.getString("Srt.Pass");
                  }
              }
              return "";
            }
            // The trainset shown is the train's composition at this row's pass number, described
            // in the model's code type.
            case 3: {
                return io.getTreni().getComposizioneTreno(idTreno, dpl.passaggio).getComposizioneModel().getDescrizione(tipoCodice);
            }

            default:

                return "";
        }
    }

    /**
     * Headers come from the same bundle as the pass-type texts; any column beyond the four gets an
     * empty header.
     */
    @Override
    public String getColumnName(int column) {
        switch (column) {
            case 0: {
                return testi.getString("Srt.Position");
            }
            case 1: {
                return testi.getString("Srt.Station");
            }
            case 2: {
                return testi.getString("Srt.PassType");
            }
            case 3: {
                return testi.getString("Srt.Trainset");
            }
        }

        return "";
    }
    
    /**
     * The row index refers to the filtered list, not the full path, so it differs from the path
     * index whenever transits were skipped.
     */
    int getPassAtIthRow(int rowIndex) {
        return dplList.get(rowIndex).passaggio;
    }
}
