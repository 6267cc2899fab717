/*
 * Table model that lists rostering rows, each a RigaTrenoRotabile holding a train, a start and end
 * passage and a rolling stock. Every cell is resolved on demand in getValueAt through
 * InterfacciaOrario, across nine columns: number, stock, composition, category, stations, times
 * and km. setValori swaps in a new list and sorts it in place by train, start passage and stock
 * description. Columns that need a description in a code type return null until tipoCodice is set.
 */
package com.cymelia.rostering;

import com.cymelia.base.oraParser.OraParser;
import com.cymelia.base.oraParser.StandardOraParser;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/**
 * Tabella con elenco percorsi dei locomotori ciclo rostering
 *
 */
class RosteringCoursesTableModel extends AbstractTableModel {

    private List<RigaTrenoRotabile> rtrList;
    private IDatiTipoCodice tipoCodice;
    private InterfacciaOrario io;
    private ResourceBundle testi;
    /**
     * Formats the second-of-day values shown in the two time columns.
     */
    private OraParser oraParser = new StandardOraParser();
    private DecimalFormat df = new DecimalFormat("###.000"); // fino al metro

    /**
     * Costruisce tabella
     * @param testi variabili di testo
     * @param io interfaccia con motore orario
     */
    RosteringCoursesTableModel(ResourceBundle testi, InterfacciaOrario io) {
        this.io = io;
        this.testi = testi;
        rtrList = new ArrayList<>();
    }

    /**
     * Setta valori
     * @param rtrList elenco percorsi
     * @param tipoCodice codice treno
     */
    void setValori(List<RigaTrenoRotabile> rtrList, IDatiTipoCodice tipoCodice) {
        this.rtrList = rtrList;
        this.tipoCodice = tipoCodice;
        // Sorts the caller's list itself, not a copy, by the RigaTrenoRotabile natural order.
        Collections.sort(rtrList);
        fireTableDataChanged();
    }

    /**
     * Setta codice treno
     * @param tipoCodice
     */
    void setTipoCodice(IDatiTipoCodice tipoCodice) {
        this.tipoCodice = tipoCodice;
        Collections.sort(rtrList);
        fireTableDataChanged();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Declaring column 8 as Double lets a JTable render and sort the km value as a number, not
        // as text.
        switch (columnIndex) {
            case 8:
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int col) {
        RigaTrenoRotabile rtr = rtrList.get(row);
        switch (col) {
            case 0:
                return io.getTreni().getNumeroTreno(rtr.getIdTreno());
            case 1:
                return rtr.getRotabile().getDescrizione();
            case 2:
                if (tipoCodice == null) {
                    return null;
                }
                // The composition is the one in effect at the row's starting passage.
                return io.getTreni().getComposizioneTreno(rtr.getIdTreno(), rtr.getPassaggioDa()).getComposizione().getDescrizione(tipoCodice);
            case 3:
                if (tipoCodice == null) {
                    return null;
                }
                // Linear search of the ordered categories for the train's category id; null if
                // none matches.
                int idCat = io.getTreni().getCategoriaTreno(rtr.getIdTreno());
                for (IDatiCategoriaTreno dct : io.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
                    if (dct.getID() == idCat) {
                        return dct.getDescrizione(tipoCodice);
                    }
                }
                return null;
            case 4:
                if (tipoCodice == null) {
                    return null;
                }
                // Passages are 1-based: passage p is element p-1 of the route list.
                int idLoc = io.getTreni().getPercorso(rtr.getIdTreno()).get(rtr.getPassaggioDa() - 1).idLocalita;
                return io.getInfrastruttura().mapLocalita().get(idLoc).getDescrizione(tipoCodice);
            case 5:
                // The modulo keeps only the time of day, so a departure at 90000 s after midnight
                // is formatted as 3600 s.
                return oraParser.format(io.getTreni().getPercorso(rtr.getIdTreno()).get(rtr.getPassaggioDa() - 1).oraPartenza % (24 * 60 * 60));
            case 6:
                if (tipoCodice == null) {
                    return null;
                }
                idLoc = io.getTreni().getPercorso(rtr.getIdTreno()).get(rtr.getPassaggioA() - 1).idLocalita;
                return io.getInfrastruttura().mapLocalita().get(idLoc).getDescrizione(tipoCodice);
            case 7:
                // Arrival time at the row's final passage, reduced to the time of day the same way
                // as column 5.
                return oraParser.format(io.getTreni().getPercorso(rtr.getIdTreno()).get(rtr.getPassaggioA() - 1).oraArrivo % (24 * 60 * 60));
            case 8:
                double km = 0;
                // Adds the arc lengths stored on passages Da through A-1, excluding the arc of the
                // final passage. For example, Da=2 and A=5 adds the arcs at list indexes 1, 2 and
                // 3.
                for (int pass = rtr.getPassaggioDa(); pass < rtr.getPassaggioA(); pass++) {
                    int idArco = io.getTreni().getPercorso(rtr.getIdTreno()).get(pass - 1).datiPercorsoArco.idArco;
                    km += io.getInfrastruttura().mapArchi().get(idArco).lunghezza / 1000d;
                }
                // arrotondamento al metro
                km *= 1000;

                // Rounds to three decimals: 12.34567 becomes 12345.67, then 12346, then 12.346.
                km = Math.round(km) ;
                km /= 1000;
                return km;
            default:
                // Reached only for a column index outside 0 to 8.
                return "error";
        }

    }

    @Override
    public int getRowCount() {
        return rtrList.size();
    }

    @Override
    public int getColumnCount() {
        //num rotabile composizione categoria stazioneP oraP stazioneA oraA KM
        return 9;
    }

    @Override
    public String getColumnName(int c) {//in ordine come in getValueAt
        switch (c) {
            case 0:
                return testi.getString("ControlloRostering.numeroTreno");
            case 1:
                return testi.getString("ControlloRostering.rotabile");
            case 2:
                return testi.getString("ControlloRostering.composizione");
            case 3:
                return testi.getString("ControlloRostering.classifica");
            case 4:
                return testi.getString("ControlloRostering.stazionePartenza");
            case 5:
                return testi.getString("ControlloRostering.oraPartenza");
            case 6:
                return testi.getString("ControlloRostering.stazioneArrivo");
            case 7:
                return testi.getString("ControlloRostering.oraArrivo");
            case 8:
                return testi.getString("ControlloRostering.km");
            default:
                return "?";
        }
    }

    /**
     * Returns null for any row outside the list, such as -1 from a JTable with no selection.
     */
    IDTreno getIDTrenoAtRow(int row) {
    	if(row >= 0 && row < rtrList.size())
    		return rtrList.get(row).getIdTreno();
    	else
    		return null;
    }
}
