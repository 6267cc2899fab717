/*
 * Backs a Swing table that lists and edits the composition changes of one train family along its
 * route, with one row per change. Its ten columns are: progressive number, start and end station,
 * composition, rank, trailer and total length and weight, and maximum speed. The constructor
 * snapshots the selectable compositions and ranks and builds a passage-to-label map for the route,
 * while the rows themselves are read live from the timetable interface on every call. getValueAt
 * turns passages into labels and installs fresh combo editors on the TableColumn objects handed
 * over by modelli. setValueAt maps edited labels and text back to passages and values, writes them
 * through the family API, and shows a warning dialog on PermessiException.
 */
package com.cymelia.base.orario;

import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.strutture.ComparatoreNomeUnivocoTipiCodice;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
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
 * Model della tabella delle composizioni.
 */
class CambioComposizioneFTableModel extends AbstractTableModel {

  /**
   * Localized texts used for the column headers and for the invalid-location label; getString
   * throws MissingResourceException if a key is absent.
   */
  private ResourceBundle testi;
  private InterfacciaOrario interfacciaOrario;
  /**
   * Identifies the family whose route and composition changes are read and written on every call.
   */
  private int idFamiglia;
  /**
   * La mappa delle località di tutto l'orario.
   */
  private Map<Integer, DatiLocalita> mapLocalita;
  /**
   * Holds only compositions with a non-empty description for tipoCodice, sorted by that
   * description; it fills the composition combo and resolves an edited name back to an object in
   * setValueAt.
   */
  private List<IDatiComposizione> listaComposizioniOrdinate;
  /**
   * Built like the composition list, with the same filtering and sorting, but for ranks.
   */
  private List<IDatiRango> listaRanghiOrdinati;
  /**
   * Nella tableview è presente solo la colonna iniziale e finale del cambio
   * composizione. Nel percorso la stessa località può apparire più volte, per
   * questo non salvo i nomi delle località, ma salvo questa mappa
   * "PassaggioDelPercorso -> NomeStazione". Nelle colonne di inizio e fine uso i
   * passaggi per capire di che stazione si tratta.
   */
  private TreeMap<Integer, String> mapLocalitaPercorso;
  /**
   * Questo è il modello per la colonna delle stazioni.
   */
  private TableColumn modelloLocalita;
  /**
   * Questo è il modello per la colonna delle composizioni.
   */
  private TableColumn modelloComposizione;
  /**
   * Questo è il modello per la colonna dei ranghi.
   */
  private TableColumn modelloRanghi;
  /**
   * Selects which description of each location, composition and rank is shown and matched by name.
   */
  private IDatiTipoCodice tipoCodice;
  /**
   * Se editabile è a false le celle non sono editabili.
   */
  private boolean editabile;

  /**
   * Builds every lookup once, so compositions, ranks or route edits made elsewhere after
   * construction are not reflected in labels or combo items.
   */
  public CambioComposizioneFTableModel(ResourceBundle testi, InterfacciaOrario interfacciaOrario, int idFamiglia,
          IDatiTipoCodice tipoCodice, boolean editabile) {

    this.tipoCodice = tipoCodice;
    this.testi = testi;
    this.editabile = editabile;

    this.interfacciaOrario = interfacciaOrario;
    this.idFamiglia = idFamiglia;

    // Route locations are looked up here by idLocalita; an id missing from this map makes get
    // return null and the following getDescrizione call throw.
    mapLocalita = interfacciaOrario.getInfrastruttura().mapLocalita();

    listaComposizioniOrdinate = new ArrayList<>();
    // Entries without a description in the chosen code type are dropped, since they could be
    // neither shown nor matched by name.
    for (IDatiComposizione dc : interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale()) {
      if (dc.getDescrizione(tipoCodice) != null && !dc.getDescrizione(tipoCodice).isEmpty()) {
        listaComposizioniOrdinate.add(dc);
      }
    }
    Collections.sort(listaComposizioniOrdinate, new ComparatoreNomeUnivocoTipiCodice(tipoCodice));

    listaRanghiOrdinati = new ArrayList<>();
    for (IDatiRango dr : interfacciaOrario.getDatiComuni().getRanghi().getRanghiOrdinati()) {
      if (dr.getDescrizione(tipoCodice) != null && !dr.getDescrizione(tipoCodice).isEmpty()) {
        listaRanghiOrdinati.add(dr);
      }
    }
    Collections.sort(listaRanghiOrdinati, new ComparatoreNomeUnivocoTipiCodice(tipoCodice));

    mapLocalitaPercorso = new TreeMap<>();
    // First pass counts how often each displayed name occurs along the route, so the second pass
    // knows which names need disambiguating.
    Map<String, Integer> mapConteggioLocalita = new HashMap<>();
    for (DatiFamigliaPercorsoLocalita dfpl : interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia)) {
      int idLocP = dfpl.idLocalita;
      String nomeLoc = mapLocalita.get(idLocP).getDescrizione(tipoCodice);
      if (!mapConteggioLocalita.containsKey(nomeLoc)) {
        mapConteggioLocalita.put(nomeLoc, 1);
      } else {
        mapConteggioLocalita.put(nomeLoc, mapConteggioLocalita.get(nomeLoc) + 1);
      }
    }

    // Second pass numbers repeated names by occurrence: a route A, B, A yields "A (1)", "B", "A
    // (2)", while B stays unnumbered.
    Map<String, Integer> mapInserimenti = new HashMap<>();
    for (DatiFamigliaPercorsoLocalita dfpl : interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia)) {
      int idLocP = dfpl.idLocalita;
      String nomeLoc = mapLocalita.get(idLocP).getDescrizione(tipoCodice);
      if (mapConteggioLocalita.get(nomeLoc) > 1) {
        mapInserimenti.put(nomeLoc, mapInserimenti.containsKey(nomeLoc) ? mapInserimenti.get(nomeLoc) + 1 : 1);
        nomeLoc = nomeLoc + " (" + mapInserimenti.get(nomeLoc) + ")";
      }

      // Transit passages are left out of the map, so they show neither as labels nor in the
      // end-station combo, unless a change already starts there; then they stay, with a red italic
      // HTML label built from the localized invalid-location message.
      if (dfpl.tipoPassaggio == TipoPassaggio.TRANSITO) {
        // In un punto di transito valido non deve esserci in nessun caso un cambio composizione.
        if (isCambioComposizioneInPassaggio(dfpl.passaggio) || dfpl.tipoPassaggio == TipoPassaggio.ARRIVO) {
          nomeLoc = "<html><font color=#FF4040><i>"
                  + MessageFormat.format(testi.getString("EditorCambioComposizione.localitaNonValida"), nomeLoc)
                  + "</i></font></html>";
        } else {
          continue;
        }
      }

      // Keys are passage numbers, so the TreeMap yields labels in route order for the combo, and
      // lastKey gives the last listed passage.
      mapLocalitaPercorso.put(dfpl.passaggio, nomeLoc);
    }
  }

  /**
   * Linear scan over the live change list; true as soon as any change of the family starts at the
   * given passage.
   */
  private boolean isCambioComposizioneInPassaggio(int passaggio) {
    for (IDatiCambioComposizioneFamiglia dccf : interfacciaOrario.getFamiglie().getComposizioneFamiglia(idFamiglia)) {
      if (dccf.getDaPassaggio() == passaggio) {
        return true;
      }
    }
    return false;
  }

  /**
   * Column 0 shows a 1-based progressive number, and column 1 the label of the row's start
   * passage.
   */
  @Override
  public Object getValueAt(int row, int col) {
    List<IDatiCambioComposizioneFamiglia> listaDatiCambioComposizione
            = interfacciaOrario.getFamiglie().getComposizioneFamiglia(idFamiglia);
    // Out-of-range rows yield an empty string, except in column 3, which still installs its editor
    // and then returns "-".
    if ((row >= listaDatiCambioComposizione.size() || row < 0) && col != 3) {
      return "";
    }
    // An empty route gives an empty string in every column.
    LinkedList<DatiFamigliaPercorsoLocalita> percorso = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia);
    if (percorso.isEmpty()) {
      return "";
    }

    if (col == 0) {
      return row + 1;
    }
    if (col == 1) {
      int daPassaggio = listaDatiCambioComposizione.get(row).getDaPassaggio();
      return mapLocalitaPercorso.get(daPassaggio);
    }
    if (col == 2) {
      // Combo columns 2, 3 and 4 rebuild their items and reinstall a DefaultCellEditor on each
      // read, which happens only after modelli has supplied the columns.
      JComboBox<String> jcb = new JComboBox<>();
      for (String nomeStaz : mapLocalitaPercorso.values()) {
        jcb.addItem(nomeStaz);
      }
      if (modelloLocalita != null) {
        modelloLocalita.setCellEditor(new DefaultCellEditor(jcb));
      }
      // A row ends where the following row starts; the final row ends at the last route passage.
      int aPassaggio = percorso.getLast().passaggio;
      if (row < listaDatiCambioComposizione.size() - 1) {
        aPassaggio = listaDatiCambioComposizione.get(row + 1).getDaPassaggio();
      }
      // The end passage is read through the route list, taking passage n at index n-1, and an end
      // beyond the route size falls back to the last passage. Example: on a five-passage route
      // where the next row starts at 3, percorso.get(2).passaggio gives 3, and that label is
      // shown.
      int pass;
      if (aPassaggio > percorso.size()) {
        pass = percorso.getLast().passaggio;
      } else {
        pass = percorso.get(aPassaggio - 1).passaggio;
      }
      return mapLocalitaPercorso.get(pass);
    }
    if (col == 3) {
      JComboBox<String> jcb = new JComboBox<>();
      for (IDatiComposizione dc : listaComposizioniOrdinate) {
        jcb.addItem(dc.getDescrizione(tipoCodice));
      }
      if (modelloComposizione != null) {
        modelloComposizione.setCellEditor(new DefaultCellEditor(jcb));
      }
      if (listaDatiCambioComposizione.size() <= row) {
        return "-";
      }
      return listaDatiCambioComposizione.get(row).getComposizione().getDescrizione(tipoCodice);
    }
    if (col == 4) {
      JComboBox<String> jcb = new JComboBox<>();
      // The leading empty item lets the user pick no rank; since every listed rank has a non-empty
      // description, setValueAt finds no match for it and stores null.
      jcb.addItem("");
      for (IDatiRango dr : listaRanghiOrdinati) {
        jcb.addItem(dr.getDescrizione(tipoCodice));
      }
      if (modelloRanghi != null) {
        modelloRanghi.setCellEditor(new DefaultCellEditor(jcb));
      }
      // A row without a rank shows an empty cell, matching the blank combo item.
      IDatiRango rango = listaDatiCambioComposizione.get(row).getRango();
      if (rango == null) {
        return "";
      }
      return rango.getDescrizione(tipoCodice);
    }
    // The numeric columns 5 to 9 return the stored values unchanged, which may be null.
    if (col == 5) {
      return listaDatiCambioComposizione.get(row).getLunghezzaTrailer();
    }
    if (col == 6) {
      return listaDatiCambioComposizione.get(row).getPesoTrailer();
    }
    if (col == 7) {
      return listaDatiCambioComposizione.get(row).getLunghezzaTotale();
    }
    if (col == 8) {
      return listaDatiCambioComposizione.get(row).getPesoTotale();
    }
    if (col == 9) {
      return listaDatiCambioComposizione.get(row).getVelocitaMassima();
    }
    return "";
  }

  @Override
  public int getColumnCount() {
    // Must match the indexes 0 to 9 handled in getValueAt, setValueAt and getColumnName.
    return 10;
  }

  @Override
  public int getRowCount() {
    // The count is read live, so after fireTableDataChanged the table picks up rows that
    // setValueAt added or removed.
    return interfacciaOrario.getFamiglie().getComposizioneFamiglia(idFamiglia).size();
  }

  @Override
  public boolean isCellEditable(int row, int col) {
    if (!editabile) {
      return false;
    }
    // Columns 0 and 1 are never editable; a row's start moves only when the end station of the
    // previous row is edited.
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
      default:
        return "";
    }
  }

  /**
   * Reverse lookup from label to passage: returns the first passage, in route order, whose label
   * equals the text, or null when none does.
   */
  private Integer getPassaggioEtichetta(String etichetta) {
    for (Integer pass : mapLocalitaPercorso.keySet()) {
      if (mapLocalitaPercorso.get(pass).equals(etichetta)) {
        return pass;
      }
    }
    return null;
  }

  /**
   * Writes one edited cell to the family and ignores the call when the model is not editable, the
   * value is null, or the row lies beyond the live list.
   */
  @Override
  public void setValueAt(Object o, int row, int col) {
    if (!editabile) {
      return;
    }
    if (o == null) {
      return;
    }
    List<IDatiCambioComposizioneFamiglia> listaDatiCambioComposizione
            = interfacciaOrario.getFamiglie().getComposizioneFamiglia(idFamiglia);
    if (row >= listaDatiCambioComposizione.size()) {
      return;
    }
    String s = o.toString().trim();

    if (col == 2) {
      IDatiCambioComposizioneFamiglia dccOld = listaDatiCambioComposizione.get(row);
      int aPassaggio = getPassaggioEtichetta(s);

      // Primo cambio composizione successivo che termina oltre il nuovo passaggio d'arrivo.
      IDatiCambioComposizioneFamiglia dccNextOld = null;
      // Keeps the first later row whose end passage lies beyond the new arrival. Example: if the
      // later rows end at 4, 7 and 10 and the new arrival is 8, the row ending at 10 is picked and
      // its data is later copied to the arrival passage.
      for (int r = row + 1; r < listaDatiCambioComposizione.size() && dccNextOld == null; r++) {
        dccNextOld = listaDatiCambioComposizione.get(r);
        if (dccNextOld.getAPassaggio() <= aPassaggio) {
          dccNextOld = null;
        }
      }

      try {
        // The start passage is recovered from the label shown in column 1, not read from the row
        // object.
        int daPassaggio = getPassaggioEtichetta((getValueAt(row, 1)).toString());
        // Last row with an arrival after its start and before the end of the route: a new change
        // is added at the arrival passage and takes the current composition.
        if (row + 1 == listaDatiCambioComposizione.size() && aPassaggio > daPassaggio
                && aPassaggio < mapLocalitaPercorso.lastKey()) {
          // Ultima riga: aggiungo un nuovo cambio composizione al passaggio d'arrivo.
          interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
          interfacciaOrario.getFamiglie().setComposizioneFamiglia(idFamiglia, dccOld.getComposizione(), aPassaggio);
          interfacciaOrario.getAzioniManager().commitGruppoAzioni();
          fireTableDataChanged();
          return;
        } else if (daPassaggio >= aPassaggio) {
          // Sono in un intervallo unitario, basta cancellare tutto il cambio composizione.
          if (daPassaggio == 1) {
            // Il cambio composizione dal primo passaggio non si rimuove.
            return;
          }
          // Removes the whole change that starts at daPassaggio, then refreshes and returns,
          // skipping the code after the branches.
          interfacciaOrario.getFamiglie().rimuoviComposizioneFamiglia(idFamiglia, daPassaggio);
          fireTableDataChanged();
          return;
        } else {
          // Rimuovo tutti i cambi composizione sino al primo sucessivo al passaggio d'arrivo, e riassegno la voce.
          interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
          // Start passages are collected before any removal, so the loop never walks a list that
          // the removals may change; passage 1 is always excluded.
          LinkedList<Integer> temp = new LinkedList<>();
          for (IDatiCambioComposizioneFamiglia dcc : listaDatiCambioComposizione) {
            if (dcc.getDaPassaggio() > 1 && dcc.getDaPassaggio() > daPassaggio && dcc.getDaPassaggio() <= aPassaggio) {
              temp.add(dcc.getDaPassaggio());
            }
          }
          for (int i : temp) {
            interfacciaOrario.getFamiglie().rimuoviComposizioneFamiglia(idFamiglia, i);
          }
          // When no later row ends beyond the arrival, nothing is created at aPassaggio.
          if (dccNextOld != null) {
            // The new change at the arrival passage copies all seven values of that later row, so
            // the section after the edited row keeps its composition, rank, lengths, weights and
            // speed.
            interfacciaOrario.getFamiglie().setComposizioneFamiglia(idFamiglia, dccNextOld.getComposizione(), aPassaggio);
            interfacciaOrario.getFamiglie().setRangoFamiglia(idFamiglia, dccNextOld.getRango(), aPassaggio);
            interfacciaOrario.getFamiglie().setLunghezzaTrailerFamiglia(idFamiglia, dccNextOld.getLunghezzaTrailer(), aPassaggio);
            interfacciaOrario.getFamiglie().setPesoTrailerFamiglia(idFamiglia, dccNextOld.getPesoTrailer(), aPassaggio);
            interfacciaOrario.getFamiglie().setLunghezzaTotaleFamiglia(idFamiglia, dccNextOld.getLunghezzaTotale(), aPassaggio);
            interfacciaOrario.getFamiglie().setPesoTotaleFamiglia(idFamiglia, dccNextOld.getPesoTotale(), aPassaggio);
            interfacciaOrario.getFamiglie().setVelocitaMassimaFamiglia(idFamiglia, dccNextOld.getVelocitaMassima(), aPassaggio);
          }
          // This branch fires no refresh of its own; the fireTableDataChanged at the end of the
          // method covers it.
          interfacciaOrario.getAzioniManager().commitGruppoAzioni();
        }
      } catch (PermessiException ex) {
        // A permission refusal stops the remaining calls of the branch and is reported in a
        // warning dialog with no parent window.
        TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
      }
    }
    if (col == 3) {
      // The last composition whose description equals the text wins; when none matches, null is
      // written for the row's start passage.
      IDatiComposizione composizione = null;
      for (IDatiComposizione dc : listaComposizioniOrdinate) {
        if (Objects.equals(dc.getDescrizione(tipoCodice), s)) {
          composizione = dc;
        }
      }
      IDatiCambioComposizioneFamiglia dccOld = listaDatiCambioComposizione.get(row);
      if (dccOld != null) {
        int daPassaggio = dccOld.getDaPassaggio();
        try {
          interfacciaOrario.getFamiglie().setComposizioneFamiglia(idFamiglia, composizione, daPassaggio);
        } catch (PermessiException ex) {
          TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
        }
      }
    }
    if (col == 4) {
      // Same lookup for ranks, so choosing the blank combo item matches nothing and writes null,
      // clearing the rank.
      IDatiRango rango = null;
      for (IDatiRango dr : listaRanghiOrdinati) {
        if (Objects.equals(dr.getDescrizione(tipoCodice), s)) {
          rango = dr;
        }
      }
      IDatiCambioComposizioneFamiglia dccOld = listaDatiCambioComposizione.get(row);
      if (dccOld != null) {
        int daPassaggio = dccOld.getDaPassaggio();
        try {
          interfacciaOrario.getFamiglie().setRangoFamiglia(idFamiglia, rango, daPassaggio);
        } catch (PermessiException ex) {
          TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
        }
      }
    }
    // Columns 5 to 9 share one pattern: empty text clears the value with null, parseable text is
    // stored as a Double at the row's start passage, and any other text leaves the value
    // unchanged. Example: "12.5" stores 12.5, while "abc" changes nothing.
    if (col == 5) {
      IDatiCambioComposizioneFamiglia dccOld = listaDatiCambioComposizione.get(row);
      if (dccOld != null) {
        int daPassaggio = dccOld.getDaPassaggio();
        try {
          if (s.isEmpty()) {
            interfacciaOrario.getFamiglie().setLunghezzaTrailerFamiglia(idFamiglia, null, daPassaggio);
          } else {
            // Double.parseDouble ignores the locale, so a comma decimal such as "12,5" throws
            // NumberFormatException and is ignored.
            Double lunghezza = Double.parseDouble(s);
            interfacciaOrario.getFamiglie().setLunghezzaTrailerFamiglia(idFamiglia, lunghezza, daPassaggio);
          }
        } catch (PermessiException ex) {
          TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
        } catch (NumberFormatException ex) {
          // Non è un numero, quindi semplicemente non faccio niente.
        }
      }
    }
    // Trailer weight follows the same empty, number or ignore rule as the trailer length above.
    if (col == 6) {
      IDatiCambioComposizioneFamiglia dccOld = listaDatiCambioComposizione.get(row);
      if (dccOld != null) {
        int daPassaggio = dccOld.getDaPassaggio();
        try {
          if (s.isEmpty()) {
            interfacciaOrario.getFamiglie().setPesoTrailerFamiglia(idFamiglia, null, daPassaggio);
          } else {
            Double peso = Double.parseDouble(s);
            interfacciaOrario.getFamiglie().setPesoTrailerFamiglia(idFamiglia, peso, daPassaggio);
          }
        } catch (PermessiException ex) {
          TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
        } catch (NumberFormatException ex) {
          // Non è un numero, quindi semplicemente non faccio niente.
        }
      }
    }
    // Total length follows the same rule, written at the row's start passage.
    if (col == 7) {
      IDatiCambioComposizioneFamiglia dccOld = listaDatiCambioComposizione.get(row);
      if (dccOld != null) {
        int daPassaggio = dccOld.getDaPassaggio();
        try {
          if (s.isEmpty()) {
            interfacciaOrario.getFamiglie().setLunghezzaTotaleFamiglia(idFamiglia, null, daPassaggio);
          } else {
            Double lunghezza = Double.parseDouble(s);
            interfacciaOrario.getFamiglie().setLunghezzaTotaleFamiglia(idFamiglia, lunghezza, daPassaggio);
          }
        } catch (PermessiException ex) {
          TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
        } catch (NumberFormatException ex) {
          // Non è un numero, quindi semplicemente non faccio niente.
        }
      }
    }
    // Total weight follows the same rule, written at the row's start passage.
    if (col == 8) {
      IDatiCambioComposizioneFamiglia dccOld = listaDatiCambioComposizione.get(row);
      if (dccOld != null) {
        int daPassaggio = dccOld.getDaPassaggio();
        try {
          if (s.isEmpty()) {
            interfacciaOrario.getFamiglie().setPesoTotaleFamiglia(idFamiglia, null, daPassaggio);
          } else {
            Double peso = Double.parseDouble(s);
            interfacciaOrario.getFamiglie().setPesoTotaleFamiglia(idFamiglia, peso, daPassaggio);
          }
        } catch (PermessiException ex) {
          TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
        } catch (NumberFormatException ex) {
          // Non è un numero, quindi semplicemente non faccio niente.
        }
      }
    }
    // Maximum speed follows the same rule; an empty cell clears it.
    if (col == 9) {
      IDatiCambioComposizioneFamiglia dccOld = listaDatiCambioComposizione.get(row);
      if (dccOld != null) {
        int daPassaggio = dccOld.getDaPassaggio();
        try {
          if (s.isEmpty()) {
            interfacciaOrario.getFamiglie().setVelocitaMassimaFamiglia(idFamiglia, null, daPassaggio);
          } else {
            Double vMax = Double.parseDouble(s);
            interfacciaOrario.getFamiglie().setVelocitaMassimaFamiglia(idFamiglia, vMax, daPassaggio);
          }
        } catch (PermessiException ex) {
          TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
        } catch (NumberFormatException ex) {
          // Non è un numero, quindi semplicemente non faccio niente.
        }
      }
    }
    // Refreshes the whole table after any edit, because one change can alter the row count and the
    // end stations of neighbouring rows.
    fireTableDataChanged();
  }

  /**
   * Supplies the station, composition and rank columns whose cell editors getValueAt replaces;
   * until this is called, getValueAt installs no combo editor on them.
   */
  public void modelli(TableColumn tc1, TableColumn tc2, TableColumn tc3) {
    modelloLocalita = tc1;
    modelloComposizione = tc2;
    modelloRanghi = tc3;
  }
  
}
