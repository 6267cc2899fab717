/*
 * Static helpers that fill the filter and option combo boxes of the secondary-delay windows. The
 * filter builders clear the box, put the localized "none" label at index 0 and select it, then add
 * names sorted case-insensitively. Most of them return a map from shown name to id so that a
 * selection can be turned back into an id; corridors are instead looked up by name through
 * getIDCorridoioDaNome. Labels come from the testi bundle in the language held by
 * TrenoMain.lingua.
 */
package com.cymelia.ritardisecondari;

import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.swing.JComboBox;

class FunzionalitaFinestreRitardiSecondari {
    
    public static Map<String, Integer> definisciJCBFilterCategory(JComboBox jcb, InterfacciaOrario io, IDatiTipoCodice tipoCodice) {
    	ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.ritardisecondari.testi", TrenoMain.lingua);

		// The box stays disabled while its items are replaced and is enabled again only once the
		// list is complete.
		jcb.setEnabled(false);
    	jcb.removeAllItems();
    	jcb.addItem(testi.getString("RitardiSecondari.nessuno"));
        jcb.setSelectedIndex(0);
        Map<String, Integer> mapNomiCategorie = new HashMap<String, Integer>();
        for (IDatiCategoriaTreno dct : io.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
        	String desc = dct.getDescrizione(tipoCodice);
        	if (desc == null)
        		continue;
        	// Categories with the same description share one key, so the later category's id
        	// replaces the earlier one.
        	mapNomiCategorie.put(desc, dct.getID());
        }
        /*Set con ordinamento case insensitive*/
        Collection<String> nomi = new TreeSet<String> (String.CASE_INSENSITIVE_ORDER);
        // The TreeSet also merges names that differ only in case, so "IC" and "ic" give one combo
        // entry while the map keeps both keys.
        nomi.addAll(mapNomiCategorie.keySet());
        for (String nomeCategoria : nomi)
        	jcb.addItem(nomeCategoria);
        jcb.setEnabled(true);
    	return mapNomiCategorie;
    }
  
    public static void definisciJCBFilterCorridor(JComboBox jcb, Map<Integer, IDatiCorridoio> mapCorridoi) {
    	ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.ritardisecondari.testi", TrenoMain.lingua);
		jcb.setEnabled(false);
    	jcb.removeAllItems();
    	jcb.addItem(testi.getString("RitardiSecondari.nessuno"));
        jcb.setSelectedIndex(0);
        /*Set con ordinamento case insensitive*/
        Collection<String> nomi = new TreeSet<String> (String.CASE_INSENSITIVE_ORDER);
        // Corridors without a name are left out; no map is returned, so callers turn the chosen
        // name into an id with getIDCorridoioDaNome.
        for (IDatiCorridoio dc : mapCorridoi.values()){
        	  String desc = dc.getNomeCorridoio();
        	  if (desc != null)
        		  nomi.add(desc);
        }
          
        	for (String nomeCorridoio : nomi)
        		jcb.addItem(nomeCorridoio);
        jcb.setEnabled(true);
    }
    public static Map<String, Integer> definisciJCBFilterCollection(JComboBox jcb, InterfacciaOrario io) {
    	Map<Integer, DatiCollezione> mapCollezioni = io.getRotabili().mapCollezioni();
    	Map<String, Integer> mapNomiCollezioni = new HashMap<String, Integer>();
    	ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.ritardisecondari.testi", TrenoMain.lingua);
		jcb.setEnabled(false);
    	jcb.removeAllItems();
    	jcb.addItem(testi.getString("RitardiSecondari.nessuno"));
        jcb.setSelectedIndex(0);
    	
    	// A list rather than a set keeps repeated descriptions as separate entries, while the map
    	// keeps only the last id seen for each; the stable sort leaves names that are equal
    	// ignoring case in map iteration order.
    	LinkedList<String> temp = new LinkedList<String>();
    	String s;
    	for (int i : mapCollezioni.keySet()){
    		s = mapCollezioni.get(i).descrizione;
    		if (s != null){
    			temp.add(s);
    			mapNomiCollezioni.put(s, mapCollezioni.get(i).idCollezione);
    		}
    	}
    	Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
    	for (String s2 : temp)
    		jcb.addItem(s2);
        jcb.setEnabled(true);
    	return mapNomiCollezioni;
    }
    public static Map<String, Integer> definisciJCBFilterStation(JComboBox jcb, Map<Integer, DatiLocalita> mapLocalita, IDatiTipoCodice tipoCodice){
		jcb.setEnabled(false);
    	jcb.removeAllItems();
    	ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.ritardisecondari.testi", TrenoMain.lingua);
    	jcb.addItem(testi.getString("RitardiSecondari.nessuno"));
        jcb.setSelectedIndex(0);
        Map<String, Integer> mapNomiLocalita = new HashMap<String, Integer>();
        	
        	LinkedList<String> temp = new LinkedList<String>();
        	// Same pattern as for collections: stations with no description for tipoCodice are
        	// skipped, and duplicates stay in the list.
        	for (DatiLocalita dl : mapLocalita.values()){
        		String desc = dl.getDescrizione(tipoCodice);
        		if (desc != null){
        			temp.add(desc);
        			mapNomiLocalita.put(desc, dl.idLocalita);
        		}
        	}
        	Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
        	for (String s : temp)
         		jcb.addItem(s);
        jcb.setEnabled(true);
    	return mapNomiLocalita;
    }
  
    
    /**
     * Adds the numeric and alphabetical ordering labels without clearing jcb, and maps each label
     * to its code, "N" or "A"; index 0 is the numeric entry only when jcb starts empty.
     */
    public static Map<String, String> definisciJCBTrainOrdering(JComboBox jcb){
    	ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.ritardisecondari.testi", TrenoMain.lingua);
        
    	jcb.addItem(testi.getString("RitardiSecondari.ordinamentoNumerico"));
        jcb.addItem(testi.getString("RitardiSecondari.ordinamentoAlfabetico"));
        
        Map<String, String> ordinamentiTreni = new HashMap<String, String>();
        ordinamentiTreni.put(testi.getString("RitardiSecondari.ordinamentoAlfabetico"), "A");
        ordinamentiTreni.put(testi.getString("RitardiSecondari.ordinamentoNumerico"), "N");

        jcb.setSelectedIndex(0);
        
        return ordinamentiTreni;
    }
    
    /*Definisce parametri della JComboBox jcb legata al tipoCodice*/
	public static IDatiTipoCodice definisciJCBIDTipoCodice(JComboBox jcb, InterfacciaOrario io, String nomeTipoCodice){
		// Lists every code type's description and returns the one whose description equals
		// nomeTipoCodice, the last one if several match, or the default mandatory type when none
		// does; the description of the returned type is then selected.
		IDatiTipoCodice tipoCodice = null;
		jcb.removeAllItems();
        for (IDatiTipoCodice dtc : io.getDatiComuni().getDatiTipiCodice().getTipiCodice()){
            if (dtc.getDescrizione().equals(nomeTipoCodice)) tipoCodice = dtc;
            jcb.addItem(dtc.getDescrizione());
        }
        if (tipoCodice == null) tipoCodice = io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
        jcb.setSelectedItem(tipoCodice.getDescrizione());
        return tipoCodice;
	}
 
	/*Dato il nome del corridoio, ricava l'id*/
	public static Integer getIDCorridoioDaNome(Map<Integer, IDatiCorridoio> mapCorridoi, String nome){
		// Exact, case-sensitive match over all corridors; returns the first match in map iteration
		// order, or null when none matches, as for the "none" label unless a corridor has that
		// name.
		for (IDatiCorridoio dc : mapCorridoi.values())
			if (dc.getNomeCorridoio() != null && dc.getNomeCorridoio().equals(nome)) return dc.getID();
		return null;
	}
}
