/*
 * Shows every location known to the infrastructure map of an InterfacciaOrario as rows of a Swing
 * table, one row per integer location ID, sorted ascending and optionally narrowed by a
 * case-insensitive substring filter over the location's code descriptions. Columns are laid out as
 * icon cell, UUID, "used" flag, one column per code type in tipiCodice, then manager, type,
 * station load factor, latitude, longitude and last-modified date, so every index after the code
 * columns shifts with tipiCodice.size(). Edits build a new DatiLocalita from the stored entry,
 * change one field and hand it to modificaLocalita, and the view only allows this while
 * modificabile is true. The location's comment is stored as HTML bytes, which are parsed to
 * produce a short tooltip from paragraph text.
 */
package com.cymelia.base;

import com.cymelia.base.orario.CellaIcona;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Row order lives in listaLocalitaFiltrate, so a row index maps to a location ID only through that
 * list; the JTable never sees DatiLocalita objects directly.
 */
class LocalitaTableModel extends AbstractTableModel {

    private TrenoBase trenoBase;
    // Riferimento ai dati della localita':
    private InterfacciaOrario interfacciaOrario;
    
    /**
     * Code types in display order: column 3 + i shows tipiCodice.get(i), and its size fixes the
     * position of all columns after them.
     */
    private List<IDatiTipoCodice> tipiCodice;
    
    /**
     * Starts null and is set only by setTipoCodice; until then the manager and type cells hit the
     * NullPointerException catch in getValueAt and show that text.
     */
    private IDatiTipoCodice tipoCodice;  // il tipo di codice usato per visualizzare i codici localita'
    
    private IDatiGestori datiGestori;
    
    /**
     * Starts false, so a new model is read-only until setModificabile(true).
     */
    private boolean modificabile;
    
    // Lista delle localita' con filtri applicati
    private LinkedList<Integer> listaLocalitaFiltrate;
    
    // Lista delle localita' senza filtri
    private LinkedList<Integer> localitaVisualizzabili;
    
    // Lista che contiene le localita' non utilizzate
    private List<Integer> listLocalitaNonUtilizzate;
    
    /**
     * Null or empty means no filter; after a non-empty filter is applied it is kept in lower case.
     */
    private String filtro;
    
    /**
     * Icons are loaded once from classpath resources and reused in every icon cell.
     */
    private final Icon iconaNuovo;
    private final Icon iconaModificato;
    private final Icon iconaRemoto;
    private final Icon iconaCommento;
    
    public LocalitaTableModel(TrenoBase tb, InterfacciaOrario io,
            List<IDatiTipoCodice> tipiCodice, List<Integer> localitaNonUtilizzate) {
        trenoBase = tb;
        modificabile = false;
        this.tipiCodice = tipiCodice;
        interfacciaOrario = io;
        listLocalitaNonUtilizzate = localitaNonUtilizzate;
        iconaNuovo = new ImageIcon(getClass().getResource("/com/cymelia/fondamentali/grafica/nuovo.png"));
        iconaModificato = new ImageIcon(getClass().getResource("/com/cymelia/fondamentali/grafica/modificato.png"));
        iconaRemoto = new ImageIcon(getClass().getResource("/com/cymelia/fondamentali/grafica/remoto.png"));
        iconaCommento = new ImageIcon(getClass().getResource("/com/cymelia/fondamentali/grafica/commento.png"));
        // Builds the row lists with no filter, which also fires a table refresh.
        inizializza(null);
    }

    /**
     * Rebuilds everything from the current infrastructure: manager data is fetched again and the
     * visible IDs are the map's key set sorted ascending, so locations added or removed since the
     * last call appear or vanish.
     */
    void inizializza(String filtro) {
        datiGestori = interfacciaOrario.getDatiComuni().getGestori();
        localitaVisualizzabili = new LinkedList<>(interfacciaOrario.getInfrastruttura().mapLocalita().keySet());
        Collections.sort(localitaVisualizzabili);
        listaLocalitaFiltrate = new LinkedList<>();
        this.filtro = filtro;
        applicaFiltro();
    }

    public void aggiornaListaLocalitaNonUtilizzate(List<Integer> listaLocalita) {
        listLocalitaNonUtilizzate = listaLocalita;
    }
    
    /**
     * Any exception from the list lookup, such as a negative or too-large row, yields null.
     */
    Integer getIDLocalitaAtRow(int row) {
        try {
            return listaLocalitaFiltrate.get(row);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Object getValueAt(int row, int col) {
        if (row >= listaLocalitaFiltrate.size() || row < 0) {
            return null;
        }

        // Unboxing is fine here because listaLocalitaFiltrate holds only non-null keys taken from
        // the map.
        int idLoc = listaLocalitaFiltrate.get(row);
        try {
            DatiLocalita dl = interfacciaOrario.getInfrastruttura().mapLocalita().get(idLoc);
            if (col == 0) {
                // A missing location still gets a cell with its bare ID and no icons. Column 2
                // does not need dl, columns from 3 on return an empty string, but column 1 reads
                // dl.uuid and ends in the NullPointerException catch.
                if (dl == null) {
                    return new CellaIcona(Integer.toString(idLoc), Collections.EMPTY_LIST, null);
                }
                List<Icon> icone = new ArrayList<>();
                // "New" and "modified" are exclusive: a modified location gets the new icon if
                // isNuovo, otherwise the modified icon, followed by the comment icon when the
                // comment has at least one byte.
                if (interfacciaOrario.getInfrastruttura().isLocalitaModificata(idLoc)) {
                    if (dl.isNuovo()) {
                        icone.add(iconaNuovo);
                    } else {
                        icone.add(iconaModificato);
                    }
                }
                if (dl.getCommento() != null && dl.getCommento().length > 0) {
                    icone.add(iconaCommento);
                }
                return new CellaIcona(Integer.toString(idLoc), icone, getToolTip(dl.getCommento()));
            } else if (col == 1) {  // UUID
                return dl.uuid;
            } else if(col == 2) {
                // The flag is true when the ID is absent from the unused list; List.contains is a
                // linear scan per cell.
                return !listLocalitaNonUtilizzate.contains(idLoc);
            } else {
                if (dl == null) {
                    return "";
                } else if (col >= 3 && col <= tipiCodice.size() + 2) {
                    IDatiTipoCodice tc = tipiCodice.get(col - 3);
                    return dl.getDescrizione(tc);
                } else if (col == 3 + tipiCodice.size()) {
                    return datiGestori.leggiDescrizione(dl.idGestore, tipoCodice.getID());
                } else if (col == 4 + tipiCodice.size()) {
                    return dl.getTipo().getDescrizione(tipoCodice);
                } else if (col == 5 + tipiCodice.size()) {
                    return dl.getStationLoadFactor().getDescrizione();
                } else if (col == 6 + tipiCodice.size()) {
                    return dl.latitudine;
                } else if (col == 7 + tipiCodice.size()) {
                    return dl.longitudine;
                } else if (col == 8 + tipiCodice.size()) {
                    return dl.dataUltimaModifica;
                }
            }
        } catch (NullPointerException ex) {
            return "NullPointerException";
        }
        // Reached for column indexes beyond the date column.
        return "error";
    }

    @Override
    public int getColumnCount() {
        // Numero colonne: icone + UUID + utilizzata + un codice per ogni tipo codice +
        //                 + nome gestore + tipo + station load factor + latitudine + longitudine +
        //                 + data ultima modifica
        return 9 + tipiCodice.size();
    }

    @Override
    public int getRowCount() {
        return listaLocalitaFiltrate.size();
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        if (modificabile) {
            // Only code descriptions, latitude and longitude are editable here, so the manager,
            // type and load-factor branches of setValueAt run only when it is called directly.
            if (col >= 3 && col <= tipiCodice.size() + 2) return true;
            if (col == 6 + tipiCodice.size()) return true;
            if (col == 7 + tipiCodice.size()) return true;
            return false;
        } else {
            return false;
        }
    }

    @Override
    public void setValueAt(Object o, int row, int col) {
        String s = o == null ? null : o.toString();

        int idLoc = listaLocalitaFiltrate.get(row);
        // The new object is changed and submitted through modificaLocalita rather than edited
        // field by field on the map entry.
        DatiLocalita dl = new DatiLocalita(interfacciaOrario.getInfrastruttura().mapLocalita().get(idLoc));
        if (col >= 3 && col <= tipiCodice.size() + 2) {
            IDatiTipoCodice tc = tipiCodice.get(col - 3);
            // A cleared cell stores null, so empty text and no value are treated alike.
            if (s == null || s.isEmpty()) {
                dl.setDescrizione(tc, null);
            } else {
                dl.setDescrizione(tc, s);
            }
            interfacciaOrario.getInfrastruttura().modificaLocalita(dl);
        } else if (col == 3 + tipiCodice.size() && s != null) {
            // The typed text is looked up as a manager description in the current tipoCodice and
            // its ID is stored.
            dl.idGestore = datiGestori.cercaGestore(tipoCodice, s).getID();
            interfacciaOrario.getInfrastruttura().modificaLocalita(dl);
            fireTableDataChanged();
        }
        // Each matching type description triggers modificaLocalita; if nothing matches, the
        // location stays unchanged but the table still refreshes.
        if (col == 4 + tipiCodice.size() && s != null) {
            for (IDatiTipoDiLocalita dtdl : interfacciaOrario.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati()) {
                if (s.equals(dtdl.getDescrizione(tipoCodice))) {
                    dl.setTipo(dtdl);
                    interfacciaOrario.getInfrastruttura().modificaLocalita(dl);
                }
            }
            fireTableDataChanged();
        }
        if (col == 5 + tipiCodice.size() && s != null) {
            for (IDatiStationLoadFactor dslf : interfacciaOrario.getDatiComuni().getStationLoadFactor().getListaStationLoadFactor()) {
                if (s.equals(dslf.getDescrizione())) {
                    dl.setStationLoadFactor(dslf);
                    interfacciaOrario.getInfrastruttura().modificaLocalita(dl);
                }
            }
            fireTableDataChanged();
        }
        // Text such as "45.5" becomes 45.5, while unparsable text like "abc" clears the latitude
        // instead of keeping the old value.
        if (col == 6 + tipiCodice.size()) {
            if (s == null) {
                dl.latitudine = null;
            } else {
                try {
                    dl.latitudine = Double.parseDouble(s);
                } catch (NumberFormatException ex) {
                    dl.latitudine = null;
                }
            }
            interfacciaOrario.getInfrastruttura().modificaLocalita(dl);
        }
        if (col == 7 + tipiCodice.size()) {
            if (s == null) {
                dl.longitudine = null;
            } else {
                try {
                    dl.longitudine = Double.parseDouble(s);
                } catch (NumberFormatException ex) {
                    dl.longitudine = null;
                }
            }
            interfacciaOrario.getInfrastruttura().modificaLocalita(dl);
        }
    }

    /**
     * Header text comes from the trenoBase.testi bundle, except the code columns, which use each
     * code type's own description.
     */
    @Override
    public String getColumnName(int col) {
        if (col == 0) {
            return "#";
        } else if (col == 1) {
            return trenoBase.testi.getString("Generic.UUID");
        } else if(col == 2) {
            return trenoBase.testi.getString("Localita.utilizzata");
        } else if (col >= 3 && col <= tipiCodice.size() + 2) {
            return tipiCodice.get(col - 3).getDescrizione();
        } else if (col == 3 + tipiCodice.size()) {
            return trenoBase.testi.getString("Localita.nomeGestore");
        } else if (col == 4 + tipiCodice.size()) {
            return trenoBase.testi.getString("Localita.tipo");
        } else if (col == 5 + tipiCodice.size()) {
            return trenoBase.testi.getString("Localita.stationLoadFactor");
        } else if (col == 6 + tipiCodice.size()) {
            return trenoBase.testi.getString("Localita.latitudine");
        } else if (col == 7 + tipiCodice.size()) {
            return trenoBase.testi.getString("Localita.longitudine");
        } else if (col == 8 + tipiCodice.size()) {
            return trenoBase.testi.getString("Localita.dataUltimaModifica");
        } else {
            return "error";
        }
    }

    @Override
    public Class getColumnClass(int columnIndex) {
        if (columnIndex == 0) {
            return CellaIcona.class;
        }
        if(columnIndex == 2) {
            return Boolean.class;
        }
        // The last column is the date; with two code types the count is 11, so 10 is Date and 9
        // and 8 (longitude, latitude) are Double.
        if (columnIndex == getColumnCount() - 1) {
            return Date.class;
        }
        if (columnIndex >= getColumnCount() - 3) {
            return Double.class;
        }
        return String.class;
    }

    public void setTipoCodice(IDatiTipoCodice tipoCodice) {
        this.tipoCodice = tipoCodice;
        // Refreshes all cells because the manager and type columns are rendered in the chosen code
        // type.
        fireTableDataChanged();
    }
    
    /**
     * Dato un indice di riga di localita' visibile, ritorna l'ID della localita' corrispondente.
     * @param selectedRow indice della riga
     * @return l'ID della localita' se esiste, null se non esiste
     */
    public Integer leggiIDLocalita(int selectedRow) {
        // Same lookup as getIDLocalitaAtRow, but with an explicit bounds check in place of
        // catching the exception.
        if (selectedRow >= 0 && selectedRow < listaLocalitaFiltrate.size()) {
            return listaLocalitaFiltrate.get(selectedRow);
        } else {
            return null;
        }
    }

    
    void applicaFiltro(String filtro) {
        this.filtro = filtro;
        applicaFiltro();
    }
    
    /**
     * Refills the row list in place: without a filter every visible ID is shown, otherwise an ID
     * is kept if any of its code descriptions contains the lower-cased filter.
     */
    protected void applicaFiltro() {
        listaLocalitaFiltrate.clear();
        if (filtro == null || filtro.isEmpty()) {
            listaLocalitaFiltrate.addAll(localitaVisualizzabili);
        } else {
            // A HashSet collects the matches so that a location matching in several code types is
            // listed once, for example filter "mil" matching both a long and a short name.
            HashSet<Integer> temp = new HashSet<>();
            filtro = filtro.toLowerCase();
            for (int idLoc : localitaVisualizzabili) {
                // The lookup expects a non-null entry because the IDs come from the same map's key
                // set in inizializza.
                DatiLocalita dl = interfacciaOrario.getInfrastruttura().mapLocalita().get(idLoc);
                for (IDatiTipoCodice tc : tipiCodice) {
                    String s = dl.getDescrizione(tc);
                    if (s != null && s.toLowerCase().contains(filtro)) {
                        temp.add(dl.idLocalita);
                    }
                }
            }
            listaLocalitaFiltrate.addAll(temp);
        }
        // Sorting restores ascending ID order, which the HashSet does not keep.
        Collections.sort(listaLocalitaFiltrate);
        fireTableDataChanged();
    }

    void modificheSalvate(List<Integer> listLocalitaNonUtilizzate) {
        this.listLocalitaNonUtilizzate = listLocalitaNonUtilizzate;
        // Keeps the current filter across the rebuild so the user's view stays narrowed after
        // saving.
        inizializza(filtro);
        fireTableDataChanged();
    }

    void setModificabile(boolean modificabile) {
        this.modificabile = modificabile;
    }

    public boolean isModificabile() {
        return modificabile;
    }

    // Cerca i paragrafi del documento (anche su piu' righe) e ne raccoglie il testo
    // per il tooltip.
    private void cercaPrimoParagrafo(Element root, StringBuilder ret) {
        // Any error while walking the tree is printed and swallowed, leaving whatever text was
        // already collected.
        try {
            int count = root.getElementCount();
            for (int i = 0; i < count; i++) {
                Element child = root.getElement(i);
                if (child != null) {
                    // Every paragraph in the tree is passed on, not just the first, and nested
                    // elements are searched recursively.
                    if (child.getName().equalsIgnoreCase("p")) {
                        // child e' un paragrafo. Lo analizzo
                        cercaPrimoContent(child, ret);
                    } else {
                        cercaPrimoParagrafo(child, ret);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps the trimmed text of the first non-blank content run and marks any further non-blank
     * text with a single " [...]". For "Hello" then " world" then "again" the result is "Hello
     * [...]". A leading blank run leaves the builder empty, so the next run becomes the text.
     */
    private void cercaPrimoContent(Element root, StringBuilder ret) throws BadLocationException {
        int count = root.getElementCount();
        for (int i = 0; i < count; i++) {
            Element child = root.getElement(i);
            if (child != null) {
                if (child.getName().equalsIgnoreCase("content")) {
                    String s;
                    s = child.getDocument().getText(child.getStartOffset(), child.getEndOffset()
                            - child.getStartOffset());

                    if (ret.length() == 0) {
                        ret.append(s.trim());
                    } else if (!s.trim().isEmpty() && !ret.toString().endsWith("[...]")) {
                        ret.append(" [...]");
                    }
                } else {
                    cercaPrimoContent(child, ret);
                }
            }
        }
    }

    /**
     * A null comment gives no tooltip; otherwise the bytes are read as HTML into a new document
     * starting at offset 0.
     */
    private String getToolTip(byte[] commento) {
        if (commento == null) {
            return null;
        }
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(commento);
            HTMLDocument doc = new HTMLDocument();
            HTMLEditorKit kit = new HTMLEditorKit();
            kit.read(in, doc, 0);
            Element element = doc.getDefaultRootElement();
            StringBuilder sb = new StringBuilder();
            cercaPrimoParagrafo(element, sb);
            // If no paragraph text is found the tooltip is an empty string, not null.
            String tooltip = sb.toString();
            in.close();
            return tooltip;
        } catch (IOException | BadLocationException e) {
            // On a read or position error the stream is not closed explicitly; for a
            // ByteArrayInputStream close has no effect.
            return null;
        }
    }

}
