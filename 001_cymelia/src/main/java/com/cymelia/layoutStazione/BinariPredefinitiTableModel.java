/*
 * Backs a table of station itineraries for one locality. Each row is a matrix position read from
 * MatriciStazione and shows the incoming arc, the outgoing arc, the default tracks and the allowed
 * activity. Labels come from the panel's current arc and track data and from the resource bundle.
 * Editing the track column parses a comma list of track names and replaces the matrix's default
 * choice for that row. Columns 4 to 6 return arc and track objects for callers that call
 * getValueAt directly, while getColumnCount exposes only 0 to 3.
 */
package com.cymelia.layoutStazione;

import com.cymelia.fondamentali.CoordinateMatrice;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiItinerarioDrittaBivio;
import com.cymelia.strutture.DatiLinea;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.table.AbstractTableModel;

public class BinariPredefinitiTableModel extends AbstractTableModel {

    /**
     * Null until updateLocalita runs, and getRowCount reports 0 meanwhile, so a table never asks
     * for cells before a locality is loaded.
     */
    private MatriciStazione matriciStazione = null;
    private Integer idLocalita = null;
    LayoutStazionePanel layoutStazionePanel = null;
    private final InterfacciaOrario interfacciaOrario;
    /**
     * Its LayoutStazione keys supply the column headers and the activity labels.
     */
    ResourceBundle testi;

    public BinariPredefinitiTableModel(InterfacciaOrario io, ResourceBundle testi) {
        this.testi = testi;
        interfacciaOrario = io;
    }

    public LayoutStazionePanel getLayoutStazionePanel() {
        return layoutStazionePanel;
    }

    public void setLayoutStazionePanel(LayoutStazionePanel layoutStazionePanel) {
        this.layoutStazionePanel = layoutStazionePanel;
    }

    @Override
    public int getRowCount() {
        if (matriciStazione == null) {
            return 0;
        } else {
            return matriciStazione.size();
        }
    }

    @Override
    public int getColumnCount() {
        return 4;
    }

    /**
     * Fires no table event itself, so the view sees the new rows only when a caller notifies it.
     */
    public void updateLocalita(int idLocalita) {
        this.idLocalita = idLocalita;
        matriciStazione = interfacciaOrario.getInfrastruttura().getMatriciStazione(idLocalita);
    }

    @Override
    public Object getValueAt(int row, int col) {
        CoordinateMatrice c = matriciStazione.leggiPosizione(row);
        switch (col) {
            case 0: // arco entrante
                if (c.getIdArcoIngresso() == null) {
                    return "";
                } else {
                    // With mostraNomiArchi on, the arc's own description from the panel's map is
                    // shown; otherwise the description of the line the arc belongs to. A null
                    // description becomes an empty string.
                    if (layoutStazionePanel.mostraNomiArchi) {
                        String testo;
                        testo = layoutStazionePanel.mapDatiArcoCorrente.get(c.getIdArcoIngresso()).getDescrizione(layoutStazionePanel.tipoCodice);
                        if (testo == null) {
                            testo = "";
                        }
                        return testo;
                    } else {
                        // An arc missing from the infrastructure map, or one with no line, shows
                        // an empty string.
                        DatiArco dal = interfacciaOrario.getInfrastruttura().mapArchi().get(c.getIdArcoIngresso());
                        String testoLinea;
                        testoLinea = (dal != null && dal.idLinea != null ? interfacciaOrario.getInfrastruttura().mapLinee().get(dal.idLinea).getDescrizione(layoutStazionePanel.tipoCodice) : null);
                        if (testoLinea == null) {
                            testoLinea = "";
                        }
                        return testoLinea;
                    }
                }
            case 1: // arco uscente
                if (c.getIdArcoUscita() == null) {
                    return ("");
                } else {
                    if (layoutStazionePanel.mostraNomiArchi) {
                        String testo;
                        testo = layoutStazionePanel.mapDatiArcoCorrente.get(c.getIdArcoUscita()).getDescrizione(layoutStazionePanel.tipoCodice);
                        if (testo == null) {
                            testo = "";
                        }
                        return testo;
                    } else {
                        DatiArco dal = interfacciaOrario.getInfrastruttura().mapArchi().get(c.getIdArcoUscita());
                        String testoLinea;
                        testoLinea = (dal != null && dal.idLinea != null ? interfacciaOrario.getInfrastruttura().mapLinee().get(dal.idLinea).getDescrizione(layoutStazionePanel.tipoCodice) : null);
                        if (testoLinea == null) {
                            testoLinea = "";
                        }
                        return testoLinea;
                    }
                }
            // A row whose arc pair matches a key of mapDatiItinerariDrittaBivioShape shows "#"
            // instead of a track list; isCellEditable makes the same test, so such rows cannot be
            // edited.
            case 2: // binari predefiniti
                if (c.getIdArcoIngresso() != null && c.getIdArcoUscita() != null) {
                    for (DatiItinerarioDrittaBivio didb : layoutStazionePanel.mapDatiItinerariDrittaBivioShape.keySet()) {
                        if (didb.idArcoIngresso == c.getIdArcoIngresso() && didb.idArcoUscita == c.getIdArcoUscita()) {
                            return "#";
                        }
                    }
                }
                List<Integer> binariDefault = matriciStazione.leggiSceltaDefaultBinari(c.getIdArcoIngresso(), c.getIdArcoUscita(), c.getTipoPassaggio(), true);
                String result = "";
                if (binariDefault == null) {
                    System.out.println("binari default riga " + row + " per passaggio di tipo " + c.getTipoPassaggio() + " null");
                    return result;
                }
                // Each id is resolved by scanning the station's current tracks, and ids with no
                // match are skipped with a console message. Names are joined as "A, B, " and the
                // last two characters are cut, so tracks 1 and 2 give "1, 2".
                for (Integer idBinario : binariDefault) {
                    DatiBinario db = null;
                    for (DatiBinario db2 : layoutStazionePanel.setDatiBinarioStazioneCorrente) {
                        if (idBinario == db2.idBinario) {
                            db = db2;
                        }
                    }
                    if (db == null) {
                        System.out.println("datibinario di leggiSceltaDefaultBinari non trovato durante il getValueAt");
                    } else {
                        result += db.getDescrizione(layoutStazionePanel.tipoCodice) + ", ";
                    }
                }

                // An empty result is returned as is, since there is no trailing separator to cut.
                if (result.trim().length() > 0) {
                    return result.substring(0, result.length() - 2);
                } else {
                    return result;
                }
            case 3: // attività ammesse
                // A blank pass type is labelled by geometry: both arcs on the same side give the
                // ribattuta label, anything else gives stop and transit. The codes FN, TN, PN and
                // AN map to their labels ignoring case, and any other code gives an empty string.
                if (c.getTipoPassaggio().trim().isEmpty()) {
                    if (c.getIdArcoIngresso() != null && c.getIdArcoUscita() != null) {
                        Boolean archiDalloStessoLato = interfacciaOrario.getInfrastruttura().archiDalloStessoLato(
                                c.getIdArcoIngresso(), c.getIdArcoUscita(), idLocalita);
                        if (Boolean.TRUE.equals(archiDalloStessoLato)) {
                            return testi.getString("LayoutStazione.ribattuta");
                        } else {
                            return testi.getString("LayoutStazione.fermataETransito");
                        }
                    } else {
                        return testi.getString("LayoutStazione.fermataETransito");
                    }
                } else if (c.getTipoPassaggio().trim().equalsIgnoreCase("FN")) {
                    return testi.getString("LayoutStazione.fermata");
                } else if (c.getTipoPassaggio().trim().equalsIgnoreCase("TN")) {
                    return testi.getString("LayoutStazione.transito");
                } else if (c.getTipoPassaggio().trim().equalsIgnoreCase("PN")) {
                    return testi.getString("LayoutStazione.partenza");
                } else if (c.getTipoPassaggio().trim().equalsIgnoreCase("AN")) {
                    return testi.getString("LayoutStazione.arrivo");
                } else {
                    System.out.println("tipo passaggio " + c.getTipoPassaggio().trim() + " non riconosciuto");
                    return "";
                }
            // colonne 4 e 5: archi di ingresso e di uscita
            case 4:
                if (c.getIdArcoIngresso() == null) {
                    return null;
                } else {
                    return layoutStazionePanel.getArcoDaIdArco(c.getIdArcoIngresso());
                }
            case 5:
                if (c.getIdArcoUscita() == null) {
                    return null;
                } else {
                    return layoutStazionePanel.getArcoDaIdArco(c.getIdArcoUscita());
                }
            // colonna 6: primo binario predefinito dell'itinerario
            case 6:
                // Returns the track object for the first default entry, or null when the list is
                // null or empty.
                List<Integer> bs = matriciStazione.leggiSceltaDefaultBinari(c.getIdArcoIngresso(), c.getIdArcoUscita(), c.getTipoPassaggio(), true);
                if (bs != null && bs.size() > 0) {
                    return layoutStazionePanel.getBinarioDaIdBinario(bs.get(0));
                } else {
                    return null;
                }
        }
        return null;
    }

    /**
     * Colours are assigned lazily: the first request asks the panel's decidiColoreArco and stores
     * the result on the Arco, so later calls and other rows sharing that arc show the same colour.
     */
    Color coloreArco(int row, int col) {
        CoordinateMatrice c = matriciStazione.leggiPosizione(row);
        switch (col) {
            case 0: // arco entrante
                if (c.getIdArcoIngresso() == null) {
                    return null;
                } else {
                    Arco amc = layoutStazionePanel.getArcoDaIdArco(c.getIdArcoIngresso());
                    if (amc.getColore() == null) {
                        amc.setColore(layoutStazionePanel.decidiColoreArco(amc));
                    }
                    return amc.getColore();
                }

            case 1: // arco uscente
                if (c.getIdArcoUscita() == null) {
                    return null;
                } else {
                    Arco amc = layoutStazionePanel.getArcoDaIdArco(c.getIdArcoUscita());
                    if (amc.getColore() == null) {
                        amc.setColore(layoutStazionePanel.decidiColoreArco(amc));
                    }
                    return amc.getColore();
                }
            default:
                return null;
        }
    }

    /**
     * Only column 2 is editable, and not on rows matching an entry of
     * mapDatiItinerariDrittaBivioShape.
     */
    @Override
    public boolean isCellEditable(int row, int col) {
        CoordinateMatrice c = matriciStazione.leggiPosizione(row);
        switch (col) {
            case 2: // binari predefiniti
                if (c.getIdArcoIngresso() != null && c.getIdArcoUscita() != null) {
                    for (DatiItinerarioDrittaBivio didb : layoutStazionePanel.mapDatiItinerariDrittaBivioShape.keySet()) {
                        if (didb.idArcoIngresso == c.getIdArcoIngresso() && didb.idArcoUscita == c.getIdArcoUscita()) {
                            return false;
                        }
                    }
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public void setValueAt(Object o, int row, int col) {
        // The panel is notified before the value is checked, so this runs even when the input is
        // null or later rejected.
        layoutStazionePanel.fireLocalitaCorrenteModificata();
        CoordinateMatrice c = matriciStazione.leggiPosizione(row);
        switch (col) {
            case 2: // binari predefiniti
                if (o == null) {
                    break;
                }
                // Example: "3, 5,3, " splits and trims to 3, 5, 3 and an empty string; removing
                // repeats leaves 3, 5 and the empty string, and removing that leaves 3, 5.
                String s[] = o.toString().split(",");
                for (int i = 0; i < s.length; i++) {
                    s[i] = s[i].trim();
                }
                // levo le eventuali ripetizioni e stringhe vuote
                List<String> sTemp = new ArrayList<String>();
                for (int i = 0; i < s.length; i++) {
                    if (!sTemp.contains(s[i])) {
                        sTemp.add(s[i]);
                    }
                }
                if (sTemp.contains("")) {
                    sTemp.remove("");
                }
                s = sTemp.toArray(new String[0]);
                // aggiornamento parziale non permesso:
                // se qualche binario indicato e' fasullo non aggiorno nulla
                for (int i = 0; i < s.length; i++) {
                    Iterator<DatiBinario> iDB = layoutStazionePanel.setDatiBinarioStazioneCorrente.iterator();
                    boolean binarioNonEsistente = true;
                    while (iDB.hasNext()) {
                        DatiBinario db = iDB.next();
                        if (s[i].equals(db.getDescrizione(layoutStazionePanel.tipoCodice))) {
                            binarioNonEsistente = false;
                        }
                    }
                    if (binarioNonEsistente) {
                        return;
                    }
                }
                // cancello vecchio
                matriciStazione.rimuoviSceltaBinario(c.getIdArcoIngresso(), c.getIdArcoUscita(), c.getTipoPassaggio());
                // aggiungo nuovo
                for (int i = 0; i < s.length; i++) {
                    Iterator<DatiBinario> iDB = layoutStazionePanel.setDatiBinarioStazioneCorrente.iterator();
                    while (iDB.hasNext()) {
                        DatiBinario db = iDB.next();
                        if (s[i].equals(db.getDescrizione(layoutStazionePanel.tipoCodice))) {
                            // Priorities are 1-based in the order the names were typed; two tracks
                            // with the same description are both added with the same priority.
                            matriciStazione.aggiungiSceltaBinario(c.getIdArcoIngresso(), c.getIdArcoUscita(), c.getTipoPassaggio(), i+1, db.idBinario);
                        }
                    }
                }
                break;
        }
        // Fires a full data change so every cell is read again after the edit.
        fireTableDataChanged();
    }

    @Override
    public String getColumnName(int col) {
        switch (col) {
            case 0:
                return testi.getString("LayoutStazione.arcoEntrante");
            case 1:
                return testi.getString("LayoutStazione.arcoUscente");
            case 2:
                return testi.getString("LayoutStazione.binariPredefiniti");
            case 3:
                return testi.getString("LayoutStazione.attivita");
        }
        // Any column past 3 gets the header "error".
        return "error";
    }

    @Override
    public Class getColumnClass(int c) {
        switch (c) {
            case 3:
                // JTable picks default renderers and editors by this class, and it has no default
                // registered for JComboBox, so lookup falls back to the Object renderer, which
                // shows the label text.
                return JComboBox.class;
            default:
                return super.getColumnClass(c);
        }
    }

}
