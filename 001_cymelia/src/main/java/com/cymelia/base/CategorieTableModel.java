/*
 * Swing table model for train categories, read fresh from InterfacciaOrario on each call in
 * getCategorieOrdinate order, plus one trailing blank row for adding a category. The columns are
 * ID, colour, freight flag, empty flag, then one description column per code type.
 * mapColonnaTipoCodice links each description column, offset by 4, to its code type. Edits to the
 * blank row's description columns create a category; edits elsewhere update the existing one, and
 * a dialog reports a duplicate description.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.ICategorieTreni;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

class CategorieTableModel extends AbstractTableModel{
    
    private final InterfacciaOrario interfacciaOrario;
    /**
     * Key 0 corresponds to table column 4, key 1 to column 5, and so on.
     */
    private final Map<Integer,IDatiTipoCodice> mapColonnaTipoCodice=new HashMap<>();

    private final TrenoBase trenoBase;
    
    public CategorieTableModel(TrenoBase tb, InterfacciaOrario interfacciaOrario){
        this.trenoBase=tb;
        this.interfacciaOrario=interfacciaOrario;
        refresh();
    }

    public final void refresh(){
        Map<Integer,IDatiTipoCodice> mapColonnaTipoCodiceNew=new HashMap<>();
        int colonna=0;
        for(IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()){
            mapColonnaTipoCodiceNew.put(colonna, dtc);
            colonna++;
        }

        // A structure change makes the table re-read the column count and names, so it is fired
        // only when the code types differ; otherwise a data change keeps the current column
        // layout.
        if(mapColonnaTipoCodiceNew.equals(mapColonnaTipoCodice)){
            fireTableDataChanged();
        }else{
            mapColonnaTipoCodice.clear();
            mapColonnaTipoCodice.putAll(mapColonnaTipoCodiceNew);
            fireTableStructureChanged();
        }
    }
    
    @Override
    public Object getValueAt(int row, int col) {
        ICategorieTreni ct=interfacciaOrario.getDatiComuni().getCategorieTreni();
        List<IDatiCategoriaTreno> listCategorieTrenoVisualizzati=ct.getCategorieOrdinate();
        if (row<listCategorieTrenoVisualizzati.size() && row>=0){
            IDatiCategoriaTreno dct=listCategorieTrenoVisualizzati.get(row);
            if (col==0){
                return dct.getID();
            }
            if (col==1){
               return dct.getColore();
            }
            if (col==2){
               return dct.isMerci();
            }
            if(col==3){
                return dct.isVuoto();
            }
            // Example with 2 code types: columns 4 and 5 read keys 0 and 1, and column 6 falls
            // through to "".
            if(col>3 && col<=mapColonnaTipoCodice.size()+3){
                IDatiTipoCodice dtc=mapColonnaTipoCodice.get(col-4);
                return dct.getDescrizione(dtc);
            }
            return "";
        }else{
            //riga vuota per l'inserimento di una nuova categoria di treno
            if(col>=2 && col<=3){
                return false;
            }
            return "";
        }
    }

    @Override
    public int getColumnCount(){
        return mapColonnaTipoCodice.size()+4;
    }

    @Override
    public int getRowCount() {
        // One extra row is reserved for entering a new category.
        return interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate().size()+1;
    }
    
    @Override
    public boolean isCellEditable(int row, int col) {
        // Columns 0 and 1 are read-only, so ID and colour cannot be changed by editing a table
        // cell.
        if (col>1){
            return true;
        }
        return false;
    }

    @Override
    public String getColumnName(int column){
        if (column==0){
            return "#";
        }
        if (column==1){
            return trenoBase.testi.getString("ClassificaTreni.colore");
        }
        if (column==2){
            return trenoBase.testi.getString("ClassificaTreni.merci");
        }
        if (column==3){
            return trenoBase.testi.getString("ClassificaTreni.vuoto");
        }
        // Every column from 4 on is looked up in the map; a column beyond its range gets no code
        // type.
        return mapColonnaTipoCodice.get(column-4).getDescrizione();
    }
    
    @Override
    public Class getColumnClass(int col) {
        if(col==1){
            return Color.class;
        }
        if(col==2 || col==3){
            return Boolean.class;
        }
        return super.getColumnClass(col);
    }

    @Override
    public void setValueAt(Object o, int row, int col) {
        ICategorieTreni ct=interfacciaOrario.getDatiComuni().getCategorieTreni();
        List<IDatiCategoriaTreno> listCategorieTrenoVisualizzati=ct.getCategorieOrdinate();
        // Rows past the blank insertion row are ignored.
        if(row>listCategorieTrenoVisualizzati.size()){return;}
        if(row==listCategorieTrenoVisualizzati.size()){
            //aggiunta nuova categoria di treno
            if(col>3 && col<=mapColonnaTipoCodice.size()+3){
                IDatiTipoCodice dtc=mapColonnaTipoCodice.get(col-4);
                IDatiCategoriaTreno dct=ct.nuovaCategoriaTreno(dtc, o.toString());
                if(dct==null){
                    TrenoOptionPane.showMessageDialog(null, trenoBase.testi.getString("Generic.descrizioneDuplicata"), "", JOptionPane.QUESTION_MESSAGE);
                }
            }
        }else{
            IDatiCategoriaTreno dct=listCategorieTrenoVisualizzati.get(row);
            if(col>3 && col<=mapColonnaTipoCodice.size()+3){
                IDatiTipoCodice dtc=mapColonnaTipoCodice.get(col-4);
                // The value is converted with toString, so a non-null value is assumed here.
                String s=o.toString();
                boolean modificaValida;
                if(s.equals("")){
                    modificaValida=dct.setDescrizione(dtc,null);
                }else{
                    modificaValida=dct.setDescrizione(dtc, s);
                }
                // A rejected description shows the duplicate dialog and returns without applying
                // further changes.
                if(!modificaValida){
                    TrenoOptionPane.showMessageDialog(null, trenoBase.testi.getString("Generic.descrizioneDuplicata"), "", JOptionPane.QUESTION_MESSAGE);
                    return;
                }
            }
            if(col==1){
                // These casts rely on the Color and Boolean column classes declared in
                // getColumnClass, which set the kind of value the table's editors produce.
                dct.setColore((Color) o);
            }
            if(col==2){
                dct.setMerci((Boolean) o);
            }
            if(col==3){
                dct.setVuoto((Boolean) o);
            }
        }
    }
    
    /**
     * Returns null for the blank insertion row or any out-of-range row, so callers can tell that
     * no category exists there.
     */
    public IDatiCategoriaTreno getCategoriaDaRiga(int row){
        List<IDatiCategoriaTreno> ldct=interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate();
        if(row<ldct.size() && row>=0){
            return ldct.get(row);
        }
        return null;
    }
}
