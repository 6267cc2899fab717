package com.cymelia.base.orario;

import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.strutture.ComparatoreNomeUnivocoTipiCodice;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * classe che gestisce la logica della tabella riguardante i cambi di
 * composizione ad un treno.
 *
 */
class CambioComposizioneTableModel extends AbstractTableModel {

    private ResourceBundle testi;

    /**
     * oggetto centrale.
     */
    private InterfacciaOrario interfacciaOrario;

    /**
     * ID del treno oggetto di modifica
     */
    private IDTreno idTrenoCorrente;

    /**
     * mappa delle località per id
     */
    private Map< Integer, DatiLocalita > mapLocalita;

    /**
     * lista delle composizioni che hanno una descrizione per il tipo codice,
     * ordinate per nome.
     */
    private List< IDatiComposizione > listaComposizioniOrdinate;

    /**
     * lista dei ranghi che hanno una descrizione per il tipo codice,
     * ordinati per nome.
     */
    private List< IDatiRango > listaRanghiOrdinati;

    /**
     * Mappa delle località del percorso che può essere modificata. Ad ogni
     * passaggio è associata una etichetta nel caso di valori duplicati -->
     * etichetta1, etichetta 1 (2), etichetta 1(3), etc.
     */
    private TreeMap< Integer, String > mapLocalitaPercorso;

    private TableColumn modelloLocalita;

    private TableColumn modelloComposizione;

    private TableColumn modelloRanghi;

    private IDatiTipoCodice tipoCodice;

    private boolean editabile;

    public CambioComposizioneTableModel(ResourceBundle testi, InterfacciaOrario interfacciaOrario,
                                        IDTreno idTrenoCorrente, IDatiTipoCodice tipoCodice, boolean editabile) {
        this.tipoCodice = tipoCodice;
        this.testi = testi;
        this.editabile = editabile;

        this.interfacciaOrario = interfacciaOrario;
        this.idTrenoCorrente = idTrenoCorrente;

        // Every location of the train's route is looked up in this map by id, so a route location
        // missing from it fails with a null pointer in the loops below.
        mapLocalita = interfacciaOrario.getInfrastruttura().mapLocalita();

        // creo un set con i dati di composizione nominati in ordine di database.
        // e ne creo una lista.
        listaComposizioniOrdinate = new ArrayList<>();
        // Only compositions with a non-empty description for the current code type are kept; the
        // combo and setValueAt match on that description, so an unnamed composition could be
        // neither shown nor chosen.
        for (IDatiComposizione dc : interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale()) {
            if (dc.getDescrizione(tipoCodice) != null && !dc.getDescrizione(tipoCodice).isEmpty()) {
                listaComposizioniOrdinate.add(dc);
            }
        }

        // creo una lista di dati di composizione ordinati alfabeticamente
        // per tipo codice
        Collections.sort(listaComposizioniOrdinate, new ComparatoreNomeUnivocoTipiCodice(tipoCodice));

        // creo un set con i dati del rango del treno nominati in ordine di database.
        // e ne creo una lista.
        listaRanghiOrdinati = new ArrayList<>();
        // Same filter as for compositions: a rank with no description for the code type cannot be
        // shown or chosen.
        for (IDatiRango dr : interfacciaOrario.getDatiComuni().getRanghi().getRanghiOrdinati()) {
            if (dr.getDescrizione(tipoCodice) != null && !dr.getDescrizione(tipoCodice).isEmpty()) {
                listaRanghiOrdinati.add(dr);
            }
        }

        // creo una lista di dati di rango ordinati alfabeticamente
        // per tipo codice
        Collections.sort(listaRanghiOrdinati, new ComparatoreNomeUnivocoTipiCodice(tipoCodice));

        // creo la mappa delle località con le etichette da usare nella combo di selezione di stazione
        // sia per la "Da Stazione" che "A Stazione" (all'editor)
        mapLocalitaPercorso = new TreeMap<>();

        // prima conto le località che si ripetono per ogni nome
        
        Map< String, Integer> mapConteggioLocalita = new HashMap<>();
        // First pass only counts how often each name occurs on the route; the second pass needs
        // the totals to know which names get a suffix.
        for (DatiPercorsoLocalita dpl : interfacciaOrario.getTreni().getPercorso(idTrenoCorrente)) {
            int idLocP = dpl.idLocalita;
            String nomeLoc = mapLocalita.get(idLocP).getDescrizione(tipoCodice);

            if (!mapConteggioLocalita.containsKey(nomeLoc)) {
                mapConteggioLocalita.put(nomeLoc, 1);
            } else {
                mapConteggioLocalita.put(nomeLoc, mapConteggioLocalita.get(nomeLoc) + 1);
            }
        }

        // Adesso aggiungo i nomi dei passaggi delle località con nomi
        // duplicati. La condizione necessaria per la rimozione in setValueAt()
        // è che tutti i nomi passaggio siano univoci.
        Map<String, Integer> mapInserimenti = new HashMap<>();
        // Labels must be unique, because getPassaggioEtichetta turns a chosen label back into its
        // passage by searching this map. A name seen three times yields "Name (1)", "Name (2)" and
        // "Name (3)", while a name seen once stays unchanged.
        for (DatiPercorsoLocalita dpl : interfacciaOrario.getTreni().getPercorso(idTrenoCorrente)) {
            int idLocP = dpl.idLocalita;
            String nomeLoc = mapLocalita.get(idLocP).getDescrizione(tipoCodice);

            // The counter grows even for passages skipped below, so suffix numbers can have gaps
            // in the combo.
            if (mapConteggioLocalita.get(nomeLoc) > 1) {
                mapInserimenti.put(nomeLoc, mapInserimenti.containsKey(nomeLoc) ? mapInserimenti.get(nomeLoc) + 1 : 1);
                nomeLoc += " (" + mapInserimenti.get(nomeLoc) + ")";
            }

            // le località di transito senza cambio composizione sono escluse,
            // quelle di transito con un cambio sono evidenziate come non valide
            if (dpl.tipoPassaggio == TipoPassaggio.TRANSITO) {
                // Inside this branch tipoPassaggio is always TRANSITO, so the ARRIVO test is
                // always true and only the presence of a change starting here decides the skip.
                if (!isCambioComposizioneInPassaggio(dpl.passaggio) // non si è ancora effettuato un cambio composizione alla località
                        && dpl.tipoPassaggio != TipoPassaggio.ARRIVO
                        ) {
                    continue;
                }
                // A transit passage that holds a change stays selectable but is labelled in red
                // italic HTML with the localised "invalid location" text, so its label differs
                // from the plain name.
                nomeLoc = "<html><font color=#FF4040><i>" 
                 + MessageFormat.format(testi.getString("EditorCambioComposizione.localitaNonValida"), nomeLoc) 
                 + "</i></font></html>";
            }

            // Keys are passage numbers, so the TreeMap keeps route order and lastKey() is the last
            // listed passage.
            mapLocalitaPercorso.put(dpl.passaggio, nomeLoc);
        }
    }

    /**
     * True when any composition change of the current train starts at the given passage.
     */
    private boolean isCambioComposizioneInPassaggio(int passaggio) {
        for (IDatiCambioComposizioneTreno dcct : interfacciaOrario
                .getTreni().getComposizioneTreno(idTrenoCorrente, false)) {
            if (dcct.getDaPassaggio() == passaggio) {
                return true;
            }
        }
        return false;
    }

    /**
     * Columns 2, 3 and 4 also install a new combo editor on their stored column each time they are
     * read, so editor contents follow the current data.
     */
    @Override
    public Object getValueAt(int row, int col) {
        List<IDatiCambioComposizioneTreno> listaDatiCambioComposizione;
        listaDatiCambioComposizione = interfacciaOrario.getTreni().getComposizioneTreno(idTrenoCorrente, false);
        // se è richiesta una riga esistente o la colonna 3, anche su una riga vuota
        if (row < listaDatiCambioComposizione.size() && row >= 0 || (col == 3)) {
            // creazione del percorso
            LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTrenoCorrente);
            // With an empty route there are no labels to show, so every cell is blank.
            if (percorso.isEmpty()) {
                return "";
            }

            // Row numbers shown to the user start at 1.
            if (col == 0) {
                // Numero del CC
                return row + 1;
            } else if (col == 1) {
                // Stazione di partenza del cambio composizione
                int daPassaggio = listaDatiCambioComposizione.get(row).getDaPassaggio();
                return mapLocalitaPercorso.get(daPassaggio);
            } else if (col == 2) {
                JComboBox<String> jcb = new JComboBox<>();
                for (String nomeStaz : mapLocalitaPercorso.values()) {
                    jcb.addItem(nomeStaz);
                }
                if (null != modelloLocalita) {
                    modelloLocalita.setCellEditor(new DefaultCellEditor(jcb));
                }
                // The end of a change is the start of the next change, or the last route passage
                // for the final row.
                int aPassaggio = percorso.getLast().passaggio;

                if (row < listaDatiCambioComposizione.size() - 1) {
                    aPassaggio = listaDatiCambioComposizione.get(row + 1).getDaPassaggio();
                }
                // aPassaggio is used as a 1-based position in the route list. For example, passage
                // 4 reads percorso.get(3); a value beyond the route size falls back to the last
                // passage.
                int pass = percorso.size();
                // oltre la fine del percorso si usa l'ultimo passaggio
                if (aPassaggio > percorso.size()) {
                    pass = percorso.getLast().passaggio;
                } else {
                    pass = percorso.get(aPassaggio - 1).passaggio;
                }
                return mapLocalitaPercorso.get(pass);
            } else if (col == 3) {
                JComboBox<String> jcb = new JComboBox<>();
                // On a non-single train with at most one row, "-" is offered so the only
                // composition can be removed.
                if (!idTrenoCorrente.isTrenoSingolo() && getRowCount() < 2) {
                    // questo treno è doppio allora consento di rimuovere la composizione
                    // es. da una composizione si passa al trattino
                    jcb.addItem("-");
                }
                for (IDatiComposizione dc : listaComposizioniOrdinate) {
                    jcb.addItem(dc.getDescrizione(tipoCodice));
                }
                if (null != modelloComposizione) {
                    modelloComposizione.setCellEditor(new DefaultCellEditor(jcb));
                }
                // Column 3 is also read for the placeholder row of a non-single train with no
                // changes; that row shows "-".
                if (listaDatiCambioComposizione.size() <= row) {
                    return "-";
                }
                return listaDatiCambioComposizione.get(row).getComposizione().getDescrizione(tipoCodice);
            } else if (col == 4) {
                JComboBox<String> jcb = new JComboBox<>();
                // The empty entry lets the user clear the rank.
                jcb.addItem("");
                for (IDatiRango dr : listaRanghiOrdinati) {
                    jcb.addItem(dr.getDescrizione(tipoCodice));
                }
                if (null != modelloRanghi) {
                    modelloRanghi.setCellEditor(new DefaultCellEditor(jcb));
                }
                // Column 4 has no row guard of its own, so this relies on the row check above.
                IDatiRango rango = listaDatiCambioComposizione.get(row).getRango();
                if (rango == null) {
                    return "";
                }
                return rango.getDescrizione(tipoCodice);
            } else if (col == 5) {
                // Lunghezza Tail
                return listaDatiCambioComposizione.get(row).getLunghezzaTrailer();
            } else if (col == 6) {
                // Peso Tail
                return listaDatiCambioComposizione.get(row).getPesoTrailer();
            } else if (col == 7) {
                // Lunghezza totale
                return listaDatiCambioComposizione.get(row).getLunghezzaTotale();
            } else if (col == 8) {
                // Peso totale
                return listaDatiCambioComposizione.get(row).getPesoTotale();
            } else if (col == 9) {
                // V max
                return listaDatiCambioComposizione.get(row).getVelocitaMassima();
            }

            return "";
        }
        return "";
    }

    /**
     * getColumnName, getValueAt and setValueAt all branch on indices 0 to 9, so a new column must
     * be added in each of them.
     */
    @Override
    public int getColumnCount() {
        // la tabella deve avere sempre 10 colonne!
        // tenerne conto qualora aggiunte altre colonne.
        return 10;
    }

    @Override
    public int getRowCount() {
        List<IDatiCambioComposizioneTreno> listaDatiCambioComposizione;
        listaDatiCambioComposizione = interfacciaOrario.getTreni().getComposizioneTreno(idTrenoCorrente, false);
        // A single train shows exactly one row per change, possibly none.
        if (idTrenoCorrente.isTrenoSingolo()) {
            return listaDatiCambioComposizione.size();
        }
        // per un treno non singolo mostro sempre almeno una riga
        return Math.max(listaDatiCambioComposizione.size(), 1);
    }

    /**
     * Only when the model was built as editable. Columns 0 and 1 are never editable, and rows past
     * the stored changes allow only column 3.
     */
    @Override
    public boolean isCellEditable(int row, int col) {
        if (!editabile) {
            return false;
        }
        // se questo è un treno doppio allora consento di impostare il trattino
        // su una struttura vuota
        if (row >= interfacciaOrario.getTreni().getComposizioneTreno(idTrenoCorrente, false).size() && col != 3) {
            return false;
        }
        // sono editabili le colonne dalla 2 in poi
        if (col >= 2) {
            return true;
        }
        return false;
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case 0:
                return testi.getString("EditorCambioComposizione.progressivo");
            case 1:
                return testi.getString("EditorCambioComposizione.daStazione");
            case 2:
                return testi.getString("EditorCambioComposizione.aStazione");
            case 3:
                return testi.getString("EditorCambioComposizione.siglaComposizione");
            case 4:
                return testi.getString("EditorCambioComposizione.rango");
            case 5:
                return testi.getString("EditorCambioComposizione.lunghezzaTrailer");
            case 6:
                return testi.getString("EditorCambioComposizione.pesoTrailer");
            case 7:
                return testi.getString("EditorCambioComposizione.lunghezzaTotale");
            case 8:
                return testi.getString("EditorCambioComposizione.pesoTotale");
            case 9:
                return testi.getString("EditorCambioComposizione.velocitaMassima");
        }
        return "";
    }

    /**
     * Reverse lookup from a shown label to its passage; returns null when no label matches, which
     * relies on labels being unique.
     */
    private Integer getPassaggioEtichetta(String etichetta) {
        for (Integer pass : mapLocalitaPercorso.keySet()) {
            if (mapLocalitaPercorso.get(pass).equals(etichetta)) {
                return pass;
            }
        }
        return null;
    }

    @Override
    public void setValueAt(Object o, int row, int col) {
        if (!editabile) {
            return;
        }
        if (o == null) {
            return;
        }
        // Every edit is handled as trimmed text, since combos and text cells both end up here.
        String s = o.toString().trim();
        List<IDatiCambioComposizioneTreno> listaDatiCambioComposizione;
        listaDatiCambioComposizione = interfacciaOrario.getTreni().getComposizioneTreno(idTrenoCorrente, false);
        // se questo è un treno doppio allora consento di impostare il trattino su una struttura vuota
        if (listaDatiCambioComposizione.isEmpty() && row == 0 && col == 3) {
            IDatiComposizione composizione = null;
            for (IDatiComposizione dc : listaComposizioniOrdinate) {
                if (Objects.equals(dc.getDescrizione(tipoCodice), s)) {
                    composizione = dc;
                }
            }
            try {
                interfacciaOrario.getTreni().setComposizioneTreno(idTrenoCorrente, composizione, 1);
            } catch (PermessiException ex) {
                TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
            }
        }
        // Any other edit past the stored changes is ignored.
        if (row >= listaDatiCambioComposizione.size()) {
            return;
        }

        // cambio la stazione di fine cambio
        if (col == 2) {
            IDatiCambioComposizioneTreno dccOld = listaDatiCambioComposizione.get(row);
            // Unboxing to int fails with a null pointer if the text matches no label.
            int aPassaggio = getPassaggioEtichetta(s);

            // trovo il prossimo cambio
            IDatiCambioComposizioneTreno dccNextOld = null;
            // Looks for the first later change that ends after the new end passage; its data will
            // be moved to start at aPassaggio.
            for (int r = row + 1; r < listaDatiCambioComposizione.size() && (dccNextOld == null); r++) {
                dccNextOld = listaDatiCambioComposizione.get(r);
                if (dccNextOld.getAPassaggio() <= aPassaggio) {
                    dccNextOld = null;
                }
            }

            try {
                // è l'ultimo CC
                // deve essere inserito l'ultimo CC
                if ((row + 1) == listaDatiCambioComposizione.size() && aPassaggio < mapLocalitaPercorso.lastKey()) {
                    interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
                    interfacciaOrario.getTreni().setComposizioneTreno(idTrenoCorrente, dccOld.getComposizioneModel(), aPassaggio);
                    interfacciaOrario.getAzioniManager().commitGruppoAzioni();
                    return;
                } else {
                    // se la stazione di arrivo non segue quella di partenza rimuovo il cambio
                    int daPassaggio = getPassaggioEtichetta(getValueAt(row, 1).toString());

                    if (daPassaggio >= aPassaggio) {
                        // The change starting at passage 1 is never removed.
                        if (daPassaggio == 1) {
                            return;
                        }
                        // An end at or before the start removes the change.
                        interfacciaOrario.getTreni().rimuoviComposizioneTreno(idTrenoCorrente, daPassaggio);
                        return;
                    } else {
                        interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
                        // seleziono tutti i cambi che sono compresi tra quello in partenza e quello di arrivo
                        LinkedList< Integer> temp = new LinkedList<>();
                        // Collects first, then removes, so removal does not alter the list being
                        // walked. The change from passage 1 is never collected.
                        for (IDatiCambioComposizioneTreno dcc : listaDatiCambioComposizione) {
                            if (dcc.getDaPassaggio() > 1 && dcc.getDaPassaggio() > daPassaggio && dcc.getDaPassaggio() <= aPassaggio) {
                                temp.add(dcc.getDaPassaggio());
                            }
                        }
                        for (int i : temp) {
                            interfacciaOrario.getTreni().rimuoviComposizioneTreno(idTrenoCorrente, i);
                        }
                        // Recreates the next surviving change at aPassaggio with all its values,
                        // so the segment after the new end keeps its data. Everything is inside
                        // one action group.
                        if (dccNextOld != null) {
                            interfacciaOrario.getTreni().setComposizioneTreno(idTrenoCorrente, dccNextOld.getComposizioneModel(), aPassaggio);
                            interfacciaOrario.getTreni().setRangoTreno(idTrenoCorrente, dccNextOld.getRango(), aPassaggio);
                            interfacciaOrario.getTreni().setLunghezzaTrailerTreno(idTrenoCorrente, dccNextOld.getLunghezzaTrailer(), aPassaggio);
                            interfacciaOrario.getTreni().setPesoTrailerTreno(idTrenoCorrente, dccNextOld.getPesoTrailer(), aPassaggio);
                            interfacciaOrario.getTreni().setLunghezzaTotaleTreno(idTrenoCorrente, dccNextOld.getLunghezzaTotale(), aPassaggio);
                            interfacciaOrario.getTreni().setPesoTotaleTreno(idTrenoCorrente, dccNextOld.getPesoTotale(), aPassaggio);
                            interfacciaOrario.getTreni().setVelocitaMassimaTreno(idTrenoCorrente, dccNextOld.getVelocitaMassima(), aPassaggio);
                        }
                        interfacciaOrario.getAzioniManager().commitGruppoAzioni();
                    }
                }
            } catch (PermessiException ex) {
                TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
            }
        } // col numero 3 - Struttura del cambio composizione
        if (col == 3) {
            IDatiComposizione composizione = null;
            for (IDatiComposizione dc : listaComposizioniOrdinate) {
                if (Objects.equals(dc.getDescrizione(tipoCodice), s)) {
                    composizione = dc;
                }
            }

            // get(row) throws for an out-of-range row rather than returning null, so the null test
            // only covers null elements.
            IDatiCambioComposizioneTreno dccOld = listaDatiCambioComposizione.get(row);
            if (dccOld != null) {
                int daPassaggio = dccOld.getDaPassaggio();
                try {
                    // A name matching no composition, such as "-", passes null as the composition.
                    interfacciaOrario.getTreni().setComposizioneTreno(idTrenoCorrente, composizione, daPassaggio);
                } catch (PermessiException ex) {
                    TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
                }
            }
        } // col numero 4
        if (col == 4) {
            // An empty or unknown text leaves rango null, which clears the rank.
            IDatiRango rango = null;
            for (IDatiRango dr : listaRanghiOrdinati) {
                if (Objects.equals(dr.getDescrizione(tipoCodice), s)) {
                    rango = dr;
                }
            }

            IDatiCambioComposizioneTreno dccOld = listaDatiCambioComposizione.get(row);
            if (dccOld != null) {
                int daPassaggio = dccOld.getDaPassaggio();
                try {
                    interfacciaOrario.getTreni().setRangoTreno(idTrenoCorrente, rango, daPassaggio);
                } catch (PermessiException ex) {
                    TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
                }
            }
        }

        // colonna n° 5
        if (col == 5) {
            // caso in cui lo metto nullo
            IDatiCambioComposizioneTreno dccOld = listaDatiCambioComposizione.get(row);
            if (dccOld != null) {
                int daPassaggio = dccOld.getDaPassaggio();
                try {
                    // Empty text clears the value; text that is not a number is ignored and the
                    // stored value is left unchanged. Columns 6 to 9 follow the same rule.
                    if (s.isEmpty()) {
                        interfacciaOrario.getTreni().setLunghezzaTrailerTreno(idTrenoCorrente, null, daPassaggio);
                    } else {
                        // parse del campo
                        Double lunghezza = Double.parseDouble(s);
                        interfacciaOrario.getTreni().setLunghezzaTrailerTreno(idTrenoCorrente, lunghezza, daPassaggio);
                    }
                } catch (PermessiException ex) {
                    TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
                } catch (NumberFormatException e) {
                }
            }
        }
        // colonna n° 6
        if (col == 6) {
            // caso in cui lo metto nullo
            IDatiCambioComposizioneTreno dccOld = listaDatiCambioComposizione.get(row);
            if (dccOld != null) {
                int daPassaggio = dccOld.getDaPassaggio();
                try {
                    if (s.isEmpty()) {
                        interfacciaOrario.getTreni().setPesoTrailerTreno(idTrenoCorrente, null, daPassaggio);
                    } else {
                        // parse del campo
                        Double peso = Double.parseDouble(s);
                        interfacciaOrario.getTreni().setPesoTrailerTreno(idTrenoCorrente, peso, daPassaggio);
                    }
                } catch (PermessiException ex) {
                    TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
                } catch (NumberFormatException e) {
                }
            }
        }
        // colonna n° 7,8 e 9
        if (col == 7) {
            // caso in cui lo metto nullo
            IDatiCambioComposizioneTreno dccOld = listaDatiCambioComposizione.get(row);
            if (dccOld != null) {
                int daPassaggio = dccOld.getDaPassaggio();
                try {
                    if (s.isEmpty()) {
                        interfacciaOrario.getTreni().setLunghezzaTotaleTreno(idTrenoCorrente, null, daPassaggio);
                    } else {
                        // parse del campo
                        Double lunghezza = Double.parseDouble(s);
                        interfacciaOrario.getTreni().setLunghezzaTotaleTreno(idTrenoCorrente, lunghezza, daPassaggio);
                    }
                } catch (PermessiException ex) {
                    TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
                } catch (NumberFormatException e) {
                }
            }
        }
        if (col == 8) {
            // caso in cui lo metto nullo
            IDatiCambioComposizioneTreno dccOld = listaDatiCambioComposizione.get(row);
            if (dccOld != null) {
                int daPassaggio = dccOld.getDaPassaggio();
                try {
                    if (s.isEmpty()) {
                        interfacciaOrario.getTreni().setPesoTotaleTreno(idTrenoCorrente, null, daPassaggio);
                    } else {
                        // parse del campo
                        Double peso = Double.parseDouble(s);
                        interfacciaOrario.getTreni().setPesoTotaleTreno(idTrenoCorrente, peso, daPassaggio);
                    }
                } catch (PermessiException ex) {
                    TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
                } catch (NumberFormatException e) {
                }
            }
        }
        if (col == 9) {
            // caso in cui lo metto nullo
            IDatiCambioComposizioneTreno dccOld = listaDatiCambioComposizione.get(row);
            if (dccOld != null) {
                int daPassaggio = dccOld.getDaPassaggio();
                try {
                    if (s.isEmpty()) {
                        interfacciaOrario.getTreni().setVelocitaMassimaTreno(idTrenoCorrente, null, daPassaggio);
                    } else {
                        // parse del campo
                        Double vMax = Double.parseDouble(s);
                        interfacciaOrario.getTreni().setVelocitaMassimaTreno(idTrenoCorrente, vMax, daPassaggio);
                    }
                } catch (PermessiException ex) {
                    TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
                } catch (NumberFormatException e) {
                }
            }
        }
        // Always signals the whole table, because one edit can add, remove or move several
        // changes.
        fireTableDataChanged();
    }

    /**
     * The stored columns receive the combo editors built in getValueAt; until this is called no
     * editor is installed.
     */
    public void modelli(TableColumn tc1, TableColumn tc2, TableColumn tc3) {
        // memorizzo le colonne per impostare dopo gli editor a combo
        modelloLocalita = tc1;
        modelloComposizione = tc2;
        modelloRanghi = tc3;
    }
}
