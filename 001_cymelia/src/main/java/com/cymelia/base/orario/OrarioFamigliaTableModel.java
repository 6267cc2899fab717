/*
 * Backs a Swing table that edits the path of one train family, one row per passage with columns
 * for locality, line or arcs, passage type, times, track placements, dwell and running times,
 * allowances, asymmetries, published times, speeds and service codes. Reads come from the cached
 * percorso list, which setPercorso reloads from getFamiglie() on every fireTableDataChanged.
 * Writes in setValueAt go straight to the families, trains and infrastructure services and are
 * seen only after that reload. Each method maps view columns onto one fixed logical layout by
 * incrementing a local column index when the line view or the single additional/supplementary
 * columns are in use. When a train is viewed, getRow reverses rows for a symmetric train and the
 * two trasla methods convert between family-relative and train times.
 */
package com.cymelia.base.orario;

import com.google.common.base.Preconditions;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.AutoComboBoxCellEditor;
import com.cymelia.fondamentali.tabelle.ToolTipTableModel;
import com.cymelia.micro.RTCState;
import com.cymelia.micro.TrilogyManager;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.PiazzamentoException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.strutture.DatiAllungamentoPercorso;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiItinerarioDrittaBivio;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoPiazzamento;
import com.cymelia.strutture.DatiTipoAllungamento;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.table.AbstractTableModel;

/**
 * Besides the Swing model contract it serves column tool tips, the interpolated-row flag and
 * per-cell colours, and each of these uses the same column-shifting scheme as getValueAt so that
 * headers, tips, values and colours stay aligned.
 */
public class OrarioFamigliaTableModel
        extends AbstractTableModel
        implements
        ToolTipTableModel,
        TableModelRigheInterpolate,
        TableModelCelleColorate {

    /**
     * Taken from the editor; column names, tool tips, passage-type labels and dialog texts all
     * come from here, and setValueAt recognises edited passage types by comparing the typed text
     * with these same labels.
     */
    private ResourceBundle testi;
    /**
     * Owning editor: it provides oraParser for formatting and parsing times, serves as parent for
     * the confirmation dialogs and receives the figures written by ricalcolaStatistiche.
     */
    private EditorOrarioFamiglia editorOrario;
    /**
     * Single access point to families, trains, infrastructure, manoeuvres and the action manager;
     * every read refresh and every write goes through it.
     */
    private InterfacciaOrario interfacciaOrario;
    /**
     * Selects which set of names is shown; its ID keys mappaDescrizioni of arcs and lines and the
     * locality name map, and it is passed to getDescrizione for localities and tracks.
     */
    protected IDatiTipoCodice tipoCodice;
    /**
     * Family whose path is shown; set once in the constructor and used in every call to
     * getFamiglie().
     */
    protected int idFamiglia;
    private Map<Integer, DatiLocalita> mapLocalita;
    /**
     * Arc id to arc, reloaded by updateMaps; used to resolve the stored arc of a passage and its
     * length.
     */
    protected Map<Integer, DatiArco> mapArchi;
    /**
     * Index from a locality id to the arcs that leave it, built in updateMaps; a locality with no
     * outgoing arc has no key, so get returns null for it.
     */
    protected Map<Integer, LinkedList<DatiArco>> mapArchiUscenti;
    /**
     * Each element adds one extra dwell-allowance column after the supplementary dwell column, and
     * every later logical column index is shifted by the size of this list.
     */
    private LinkedList<DatiTipoAllungamento> listaAllungamentiSosta;
    /**
     * Each element adds one extra running-allowance column, and the columns after them are shifted
     * by the size of this list.
     */
    private LinkedList<DatiTipoAllungamento> listaAllungamentiPercorrenza;
    /**
     * Default track per list position for the forward direction, filled lazily by
     * calcolaPiazzamentiDefault; a null list means it must be recomputed, a null entry means no
     * default, and an entry of 0 marks a straight or branch itinerary with no track.
     */
    private LinkedList<Integer> listaPiazzamentiDefault1;
    /**
     * Questi sono alla rovescia
     */
    private LinkedList<Integer> listaPiazzamentiDefault2;
    /**
     * Per list position, the allowance values keyed by idTipoAllungamento; getValueAt unboxes them
     * for the extra allowance columns.
     */
    protected LinkedList<DatiAllungamentoPercorso> listaAllungamentiPercorso;
    protected Set<Integer> progressiveSimmetria;

    /**
     * Locality name to id for the current tipoCodice; its keys supply the suggestions when the
     * path has a single row.
     */
    private Map<String, Integer> mappaDatiLocalitaInverso;
    /**
     * Cached family path in family order, so list index equals passaggio minus one; when a
     * symmetric train is shown the view row differs from this index and getRow converts between
     * them.
     */
    private LinkedList<DatiFamigliaPercorsoLocalita> percorso;
    /**
     * Null shows the family template; a non-null getProgressivaTrenoFamiglia marks a forward
     * train; a non-null getProgressivaTrenoFamigliaSimmetrico marks a symmetric train, which
     * reverses rows and swaps arrival/departure style columns.
     */
    protected IDTreno idOrarioTrenoVisualizzato;
    /**
     * True shows two arc columns (forward and inverse) at view columns 2 and 3; false shows one
     * line column at 2 and shifts every later view column down by one.
     */
    protected boolean visualizzaArchi = false;
    /**
     * When false, isCellEditable refuses every cell, and setValueAt then ignores every write.
     */
    protected boolean editabile = true;
    /**
     * Passed to setOraArrivo and setOraPartenza and used to shift the paired time of the same
     * passage; when true the day-change confirmations for a departure before the arrival are
     * skipped.
     */
    protected boolean allungaTDP = false;
    /**
     * When true the running-time columns show, on each timed row, the sum over it and the
     * interpolated rows that follow it; interpolated rows then show "#".
     */
    protected boolean visualizzaTotali = true;
    /**
     * Combo box editor whose per-cell suggestion lists are filled as a side effect of getValueAt;
     * set through modelli.
     */
    private AutoComboBoxCellEditor acbce;
    private Map<Integer, DatiLinea> datiLinee;
    /**
     * Two decimals, used only for the average speed column.
     */
    private final NumberFormat doubleFormatter = new DecimalFormat("#0.00");
    /**
     * Raised while the connection confirmation dialog of isCorsaConnessa is open so that any
     * setValueAt arriving meanwhile returns at once.
     */
    private boolean isWaitingForUserFeedback = false;

    /**
     * Fields must be assigned before updateMaps runs, because it reads interfacciaOrario,
     * tipoCodice and idFamiglia to load the maps and the path.
     */
    public OrarioFamigliaTableModel(EditorOrarioFamiglia eo, InterfacciaOrario interfacciaOrario, Integer idF, IDatiTipoCodice tipoCodice) {
        this.testi = eo.testi;
        this.editorOrario = eo;
        this.tipoCodice = tipoCodice;
        this.interfacciaOrario = interfacciaOrario;
        // Allowance lists start empty, so getColumnCount first returns only the base count plus
        // the flag-driven columns.
        this.listaAllungamentiSosta = new LinkedList<>();
        this.listaAllungamentiPercorrenza = new LinkedList<>();
        idFamiglia = idF;

        // Loads infrastructure maps and the family path; afterwards percorso is non-null, which
        // getRowCount and getValueAt require.
        updateMaps();
    }

    /**
     * Reloads every infrastructure map, rebuilds the outgoing-arc index and then the path; call it
     * after the infrastructure changes, since fireTableDataChanged refreshes only the path.
     */
    void updateMaps() {
        // Mappe relative all'infrastruttura
        datiLinee = interfacciaOrario.getInfrastruttura().mapLinee();
        mapLocalita = interfacciaOrario.getInfrastruttura().mapLocalita();
        // Name-to-id map for the current tipoCodice; a change of tipoCodice needs another
        // updateMaps call to refresh it.
        mappaDatiLocalitaInverso = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID());

        mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
        mapArchiUscenti = new HashMap<>();
        // Groups arcs by origin: arcs A (1 to 2), B (1 to 3) and C (2 to 1) give {1: [A, B], 2:
        // [C]}.
        for (DatiArco da : mapArchi.values()) {
            if (!mapArchiUscenti.containsKey(da.idLocalitaProvenienza)) {
                mapArchiUscenti.put(da.idLocalitaProvenienza, new LinkedList<DatiArco>());
            }
            mapArchiUscenti.get(da.idLocalitaProvenienza).add(da);
        }

        // setPercorso rejects a null path and drops the default-track caches only if the row count
        // changed.
        setPercorso(interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia));
    }

    /**
     * setTrenoVisualizzato relies on this override to reload the path whenever the viewed train
     * changes, so listeners always repaint from fresh data.
     */
    @Override
    public void fireTableDataChanged() {
        // Il percorso va aggiornato prima di comunicare ai listeners che la tabella è cambiata
        setPercorso(interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia));

        super.fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        // One row per passage of the family, whether or not a train is viewed; reversal only
        // changes the order.
        return percorso.size();
    }

    @Override
    public int getColumnCount() {
        int numeroColonne = 28;

        if (visualizzaArchi) {
            numeroColonne++;
        }
        if (interfacciaOrario.getFamiglie().isAllungamentiPercentualiAdd(idFamiglia)) {
            numeroColonne++;
        }
        if (interfacciaOrario.getFamiglie().isAllungamentiPercentualiSupp(idFamiglia)) {
            numeroColonne++;
        }
        return numeroColonne + listaAllungamentiSosta.size() + listaAllungamentiPercorrenza.size();
    }

    /**
     * The bound is checked on the view row and the row is then mapped, so for a symmetric train
     * row 0 returns the locality of the last passage; out-of-range rows give -1.
     */
    public int getIdLocalitaRiga(int row) {
        if (row >= 0 && row < percorso.size()) {
            return percorso.get(getRow(row)).idLocalita;
        }
        return -1;
    }

    /**
     * Dispatches on col1, a working copy of the view column raised by one at each point where the
     * view lacks a logical column, and reads the passage at list index row1. Besides returning
     * text it pushes suggestion lists into acbce for the same cell, which the combo editor then
     * offers. Any NullPointerException along the way turns the cell into "CRITICAL ERROR" instead
     * of interrupting painting.
     */
    @Override
    public Object getValueAt(int row, int col) {
        int col1 = col;
        try {
            int row1 = getRow(row);
            // True only when the viewed train is symmetric; it decides which row stores an arc and
            // swaps several column pairs below.
            boolean inversione = idOrarioTrenoVisualizzato != null && idOrarioTrenoVisualizzato.getProgressivaTrenoFamigliaSimmetrico() != null;
            DatiFamigliaPercorsoLocalita datiPercorso = percorso.get(row1);

            // Position column: the two suggestions let the user toggle interpolation, since
            // setValueAt marks a row interpolated when the chosen text ends with "*"; view row 2
            // offers "3 *" and "3".
            if (col1 == 0) {
                LinkedList<String> l = new LinkedList<>();
                l.add((row + 1) + " *");
                l.add(Integer.toString(row + 1));
                if (acbce != null) {
                    acbce.setAutoComboBox(row, col, l);
                }
                if (datiPercorso.orarioInterpolato) {
                    return (row + 1) + " *";
                } else {
                    return row + 1;
                }
            }

            // Only the first and last rows get locality suggestions, matching isCellEditable which
            // allows editing column 1 only there.
            if (col1 == 1) {
                String nomeLocalitaSuggerita = null;
                // Last row: with a one-row path every known name is offered; otherwise the
                // destinations of arcs leaving the previous entry's locality, so the path can only
                // be extended along existing arcs.
                if (row == percorso.size() - 1) {
                    LinkedList<String> l = new LinkedList<>();
                    if (row == 0) {
                        // Null names are skipped before sorting, because the case-insensitive
                        // comparator cannot handle null.
                        ArrayList<String> listaNomiLoc = new ArrayList<>();
                        Iterator<String> iS = mappaDatiLocalitaInverso.keySet().iterator();
                        while (iS.hasNext()) {
                            String s = iS.next();
                            if (s != null) {
                                listaNomiLoc.add(s);
                            }
                        }
                        // ordina la lista di stazioni in maniera case-insensitive
                        Collections.sort(listaNomiLoc, String.CASE_INSENSITIVE_ORDER);
                        Iterator<String> iLoc = listaNomiLoc.iterator();
                        while (iLoc.hasNext()) {
                            nomeLocalitaSuggerita = iLoc.next();
                            l.add(nomeLocalitaSuggerita);
                        }
                    } else {
                        // Uses the previous list entry directly; a Set removes names reached by
                        // several arcs.
                        int localitaPartenza = percorso.get(row - 1).idLocalita;
                        // uso una collezione di tipo Set per evitare nomi di località duplicati
                        HashSet<String> tempSet = new HashSet<>();
                        for (DatiArco da : mapArchi.values()) {
                            if (da.idLocalitaProvenienza == localitaPartenza) {
                                nomeLocalitaSuggerita = mapLocalita.get(da.idLocalitaDestinazione).getDescrizione(tipoCodice);
                                if (nomeLocalitaSuggerita != null) {
                                    tempSet.add(nomeLocalitaSuggerita);
                                }
                            }
                        }
                        // ordina la lista di stazioni
                        LinkedList<String> tempList = new LinkedList<>(tempSet);
                        // Natural order here, which is case-sensitive, unlike the single-row
                        // branch.
                        Collections.sort(tempList);
                        for (String s : tempList) {
                            l.add(s);
                        }

                    }

                    if (acbce != null) {
                        acbce.setAutoComboBox(row, col, l);
                    }

                } else if (row == 0) {
                    LinkedList<String> l = new LinkedList<>();
                    int localitaDestinazione = percorso.get(1).idLocalita;
                    for (DatiArco da : mapArchi.values()) {
                        if (da.idLocalitaDestinazione == localitaDestinazione) {
                            nomeLocalitaSuggerita = mapLocalita.get(da.idLocalitaProvenienza).getDescrizione(tipoCodice);
                            l.add(nomeLocalitaSuggerita);
                        }
                    }
                    if (acbce != null) {
                        acbce.setAutoComboBox(row, col, l);
                    }
                }
                // When the row's locality id is absent from mapLocalita, the last suggestion
                // examined is shown as a fallback, and an empty string if there was none.
                if (mapLocalita.get(datiPercorso.idLocalita) == null) {
                    if (nomeLocalitaSuggerita != null) {
                        return formatta(nomeLocalitaSuggerita, datiPercorso.orarioInterpolato);
                    }
                } else {
                    return formatta(mapLocalita.get(datiPercorso.idLocalita).getDescrizione(tipoCodice), datiPercorso.orarioInterpolato);
                }
                return "";
            }

            if (visualizzaArchi) {
                // Forward arc column: the last row has no following locality, so it shows "#" and
                // clears the combo suggestions.
                if (col1 == 2) {
                    if (percorso.size() <= row + 1) {
                        acbce.setAutoComboBox(row, col, null);
                        return formatta("#", datiPercorso.orarioInterpolato);
                    }
                    int rowNext = getRow(row + 1);
                    DatiFamigliaPercorsoLocalita dplNext = percorso.get(rowNext);
                    // For a symmetric train rows are reversed, so the arc travelled from this row
                    // to the next is stored on the next row, the earlier family passage, as its
                    // inverse arc; otherwise it is this row's forward arc.
                    int idA = inversione
                            ? dplNext.datiFamigliaPercorsoArco.idArcoInverso
                            : datiPercorso.datiFamigliaPercorsoArco.idArco;
                    String nomeArcoSuggerito = "";
                    LinkedList<String> l = new LinkedList<>();
                    int localitaPartenza = datiPercorso.idLocalita;
                    int localitaDestinazione = dplNext.idLocalita;
                    // Every arc between this locality and the next is offered, and the stored one
                    // is preselected; a locality absent from mapArchiUscenti makes the loop throw
                    // and the cell shows "CRITICAL ERROR".
                    for (DatiArco da : mapArchiUscenti.get(localitaPartenza)) {
                        if (da.idLocalitaDestinazione == localitaDestinazione) {
                            String nomeArco = da.mappaDescrizioni.get(tipoCodice.getID());
                            if (nomeArco != null) {
                                l.add(nomeArco);
                                if (da.idArco == idA) {
                                    nomeArcoSuggerito = nomeArco;
                                }
                            }
                        }
                    }
                    acbce.setAutoComboBox(row, col, l);
                    return formatta(nomeArcoSuggerito, datiPercorso.orarioInterpolato);
                } else if (col1 == 3) {
                    if (percorso.size() <= row + 1) {
                        acbce.setAutoComboBox(row, col, null);
                        return "#";
                    }
                    int rowNext = getRow(row + 1);
                    DatiFamigliaPercorsoLocalita dplNext = percorso.get(rowNext);
                    int idA = inversione ? dplNext.datiFamigliaPercorsoArco.idArco : datiPercorso.datiFamigliaPercorsoArco.idArcoInverso;
                    String nomeArcoSuggerito = "";
                    LinkedList<String> l = new LinkedList<>();
                    int localitaPartenza = dplNext.idLocalita;
                    int localitaDestinazione = datiPercorso.idLocalita;
                    for (DatiArco da : mapArchiUscenti.get(localitaPartenza)) {
                        if (da.idLocalitaDestinazione == localitaDestinazione) {
                            String nomeArco = da.mappaDescrizioni.get(tipoCodice.getID());
                            if (nomeArco != null) {
                                l.add(nomeArco);
                                if (da.idArco == idA) {
                                    nomeArcoSuggerito = nomeArco;
                                }
                            }
                        }
                    }
                    acbce.setAutoComboBox(row, col, l);
                    return formatta(nomeArcoSuggerito, datiPercorso.orarioInterpolato);
                }
            } else {
                // Line view column 2: the line of the stored arc is preselected among the distinct
                // lines of all arcs joining this locality to the next.
                if (col1 == 2) {
                    if (percorso.size() <= row + 1) {
                        acbce.setAutoComboBox(row, col, null);
                        return "#";
                    }
                    DatiFamigliaPercorsoLocalita dplNext = percorso.get(getRow(row + 1));
                    int idA = inversione ? dplNext.datiFamigliaPercorsoArco.idArcoInverso : datiPercorso.datiFamigliaPercorsoArco.idArco;
                    String nomeLineaSuggerita = "";
                    LinkedList<String> l = new LinkedList<>();
                    int localitaPartenza = datiPercorso.idLocalita;
                    int localitaDestinazione = dplNext.idLocalita;

                    // TODO: rivedi strategia descrizione linea
                    HashSet<Integer> lineePotenziali = new HashSet<>();
                    // The containsKey guard keeps a locality with no outgoing arcs from throwing;
                    // it then gets an empty list.
                    if (mapArchiUscenti.containsKey(localitaPartenza)) {
                        for (DatiArco da : mapArchiUscenti.get(localitaPartenza)) {
                            if (da.idLocalitaDestinazione == localitaDestinazione && da.idLinea != null) {
                                lineePotenziali.add(da.idLinea);
                            }
                        }
                    }
                    // If the stored arc id is not in mapArchi no line is preselected and the cell
                    // shows an empty name.
                    Integer idLineaUsata = mapArchi.containsKey(idA) ? mapArchi.get(idA).idLinea : null;
                    for (int idLinea : lineePotenziali) {
                        DatiLinea dl = datiLinee.get(idLinea);
                        String s = dl.mappaDescrizioni.get(tipoCodice.getID());
                        if (s != null) {
                            l.add(s);
                        }
                        if (idLineaUsata != null && dl.getID() == idLineaUsata) {
                            nomeLineaSuggerita = s;
                        }
                    }
                    acbce.setAutoComboBox(row, col, l);
                    return formatta(nomeLineaSuggerita, datiPercorso.orarioInterpolato);
                }
                // The line view has one column where the arc view has two, so from here col1 is
                // one higher than the view column: view 3, the passage type, becomes logical 4.
                col1++;
            }

            // Passage-type column: the offered types depend on the row, and the stored type is
            // shown inverted for a symmetric train.
            if (col1 == 4) {
                LinkedList<String> l = new LinkedList<>();
                // A terminal that is not a border station gets no intermediate types, only the
                // departure/arrival options added below; a passage needed by some train also loses
                // the transit option.
                if (!isCapolineaNonDiConfine(datiPercorso)) {
                    if (!isStopObbligatorio(datiPercorso)) {
                        l.add(testi.getString("OrarioTrenoTableModel.transito"));
                    }
                    l.add(testi.getString("OrarioTrenoTableModel.fermata"));
                    l.add(testi.getString("OrarioTrenoTableModel.fermataServizio"));
                    l.add(testi.getString("OrarioTrenoTableModel.fermataSalita"));
                    l.add(testi.getString("OrarioTrenoTableModel.fermataDiscesa"));
                    l.add(testi.getString("OrarioTrenoTableModel.fermataSenzaOrario"));
                }
                // Passage 1 is where the family departs, which for a symmetric train is its
                // arrival, so the label is swapped; the last passage gets the opposite label, and
                // a one-row path gets both.
                if (datiPercorso.passaggio == 1) {
                    if (inversione) {
                        l.add(testi.getString("OrarioTrenoTableModel.arrivo"));
                    } else {
                        l.add(testi.getString("OrarioTrenoTableModel.partenza"));
                    }
                }
                if (datiPercorso.passaggio == percorso.size()) {
                    if (inversione) {
                        l.add(testi.getString("OrarioTrenoTableModel.partenza"));
                    } else {
                        l.add(testi.getString("OrarioTrenoTableModel.arrivo"));
                    }
                }
                if (acbce != null) {
                    acbce.setAutoComboBox(row, col, l);
                }
                if (datiPercorso.tipoPassaggio != null) {
                    // For a symmetric train the stored type is converted with
                    // TipoPassaggio.inverti before choosing the label, so the user sees the type
                    // in the train's own direction.
                    TipoPassaggio tp = inversione ? TipoPassaggio.inverti(datiPercorso.tipoPassaggio) : datiPercorso.tipoPassaggio;
                    String ret = "error";
                    switch (tp) {
                        case PARTENZA:
                            ret = testi.getString("OrarioTrenoTableModel.partenza");
                            break;
                        case TRANSITO:
                            ret = testi.getString("OrarioTrenoTableModel.transito");
                            break;
                        case ARRIVO:
                            ret = testi.getString("OrarioTrenoTableModel.arrivo");
                            break;
                        case FERMATA:
                            ret = testi.getString("OrarioTrenoTableModel.fermata");
                            break;
                        case FERMATA_SERVIZIO:
                            ret = testi.getString("OrarioTrenoTableModel.fermataServizio");
                            break;
                        case FERMATA_SALITA:
                            ret = testi.getString("OrarioTrenoTableModel.fermataSalita");
                            break;
                        case FERMATA_DISCESA:
                            ret = testi.getString("OrarioTrenoTableModel.fermataDiscesa");
                            break;
                        case FERMATA_SENZA_ORARIO:
                            ret = testi.getString("OrarioTrenoTableModel.fermataSenzaOrario");
                            break;
                        default:
                            break;
                    }
                    return formatta(ret, datiPercorso.orarioInterpolato);
                }
            }

            // Arrival at logical 5 and departure at 6, swapped for a symmetric train: travelling
            // backwards, the family's departure time at a station is the train's arrival there.
            if (col1 == 5 + (inversione ? 1 : 0)) {
                // A departure-type passage has its arrival cleared on the cached entry itself, so
                // the cell and any later reader of that cached object see no arrival.
                if (datiPercorso.tipoPassaggio.isPartenza()) {
                    datiPercorso.oraArrivo = null;
                }
                if (datiPercorso.oraArrivo == null) {
                    return editorOrario.oraParser.empty();
                } else {
                    // Family times are relative; with a train viewed they are moved to the train's
                    // own time by traslaDaFamigliaATreno, while in the family view the value
                    // passes unchanged.
                    Integer ora = traslaDaFamigliaATreno(idOrarioTrenoVisualizzato, idFamiglia, datiPercorso.passaggio, datiPercorso.oraArrivo, false);
                    return formatta(editorOrario.oraParser.format(ora), datiPercorso.orarioInterpolato);
                }
            } else if (col1 == 6 - (inversione ? 1 : 0)) {
                if (datiPercorso.tipoPassaggio.isArrivo()) {
                    datiPercorso.oraPartenza = null;
                }
                if (datiPercorso.oraPartenza == null) {
                    return editorOrario.oraParser.empty();
                } else {
                    Integer ora = traslaDaFamigliaATreno(idOrarioTrenoVisualizzato, idFamiglia, datiPercorso.passaggio, datiPercorso.oraPartenza, true);
                    return formatta(editorOrario.oraParser.format(ora), datiPercorso.orarioInterpolato);
                }
            } else if (col1 == 7 || col1 == 8) {
                boolean isNormalDirection = col1 == 7;
                LinkedList<Integer> listaPiazzamentiDefault = isNormalDirection ? listaPiazzamentiDefault1 : listaPiazzamentiDefault2;
                if (listaPiazzamentiDefault == null || listaPiazzamentiDefault.size() <= row1) {
                    calcolaPiazzamentiDefault();
                    listaPiazzamentiDefault = isNormalDirection ? listaPiazzamentiDefault1 : listaPiazzamentiDefault2;
                }
                Map<Integer, DatiBinario> mapBinari = interfacciaOrario.getInfrastruttura().getBinariStazione(datiPercorso.idLocalita);

                // A station with no tracks shows "#" and offers no choices.
                if (mapBinari == null || mapBinari.isEmpty()) {     // stazione senza binari
                    acbce.setAutoComboBox(row, col, null);
                    return formatta("#", datiPercorso.orarioInterpolato);
                } else {
                    Integer idPiazzamentoDef = listaPiazzamentiDefault.get(row1);
                    // The 0 marker from calcolaPiazzamentiDefault denotes a straight or branch
                    // itinerary, which has no track to choose.
                    if (idPiazzamentoDef != null && idPiazzamentoDef == 0) {    // si tratta di un collegamento
                        return "#";
                    } else {                                                    // si tratta di una stazione con binari

                        // Tracks are ordered by their posizione field through the TreeMap;
                        // positions must be distinct, because Collectors.toMap rejects duplicate
                        // keys.
                        TreeMap<Integer, DatiBinario> mapBinariPosizioni = new TreeMap<>(mapBinari.values().stream()
                                .collect(Collectors.toMap(db -> db.posizione, db -> db)));

                        // Default track of this position; null when the station matrices give
                        // none.
                        DatiBinario defaultTrack = mapBinari.get(listaPiazzamentiDefault.get(row1));

                        boolean isPiazzamentoDefault = isNormalDirection ? datiPercorso.isPiazzamentoDefault1() : datiPercorso.isPiazzamentoDefault2();
                        boolean isPiazzamentoStatico = isNormalDirection ? datiPercorso.isPiazzamentoStatico1() : datiPercorso.isPiazzamentoStatico2();
                        boolean isPiazzamentoDiverso = isNormalDirection ? datiPercorso.isPiazzamentoDiverso1() : datiPercorso.isPiazzamentoDiverso2();
                        Integer piazzamento = isNormalDirection ? datiPercorso.getPiazzamento1() : datiPercorso.getPiazzamento2();

                        // Suggestion syntax parsed back by setValueAt: "#name#" is the default
                        // track, a plain name a static family track, "(name)" a family choice
                        // applied per train, "*name*" a placement for the viewed train only, and
                        // "-" no default.
                        List<String> l = new ArrayList<>();
                        // Family view: default or "-", all tracks by position, and the bracketed
                        // per-train forms only when the family already places per train.
                        if (idOrarioTrenoVisualizzato == null) {
                            if (defaultTrack == null) {
                                l.add("-");
                            } else {
                                l.add("#" + defaultTrack.getDescrizione(tipoCodice) + "#");
                            }
                            l.addAll(mapBinariPosizioni.values().stream().map(db -> db.getDescrizione(tipoCodice)).collect(Collectors.toList()));
                            if (isPiazzamentoDiverso) {
                                l.addAll(mapBinariPosizioni.values().stream().map(db -> "(" + db.getDescrizione(tipoCodice) + ")").collect(Collectors.toList()));
                            }
                        } else {
                            // Conto le corse nella direzione corrente
                            long nCorseDirezioneCorrente = interfacciaOrario.getFamiglie().getTreniFamiglia(idFamiglia).stream()
                                    .filter(idt -> (idt.getProgressivaTrenoFamiglia() != null) == isNormalDirection)
                                    .count();
                            if (defaultTrack == null) {
                                l.add("-");
                                // Without a default, plain tracks are offered only when a single
                                // train uses this direction; with several, only the starred forms
                                // added below.
                                if (nCorseDirezioneCorrente == 1) {
                                    l.addAll(mapBinariPosizioni.values().stream().map(db -> db.getDescrizione(tipoCodice)).collect(Collectors.toList()));
                                }
                            } else {
                                l.add("#" + defaultTrack.getDescrizione(tipoCodice) + "#");
                                l.addAll(mapBinariPosizioni.values().stream().map(db -> db.getDescrizione(tipoCodice)).collect(Collectors.toList()));

                                // When the family already places per train, only the current
                                // choice is offered in brackets, or the default in "(#name#)" form
                                // if none is set.
                                if (isPiazzamentoDiverso) {
                                    if (piazzamento == null) {
                                        l.add("(#" + mapBinari.get(defaultTrack.idBinario).getDescrizione(tipoCodice) + "#)");
                                    } else {
                                        l.add("(" + mapBinari.get(piazzamento).getDescrizione(tipoCodice) + ")");
                                    }
                                }
                            }
                            // Starred per-train options appear only when more than one train
                            // travels in this direction, since with one train a family choice
                            // already fixes it.
                            if (nCorseDirezioneCorrente > 1) {
                                l.addAll(mapBinariPosizioni.values().stream().map(db -> "*" + db.getDescrizione(tipoCodice) + "*").collect(Collectors.toList()));
                            }
                        }

                        if (acbce != null) {
                            acbce.setAutoComboBox(row, col, l);
                        }

                        // With a train viewed, the column of the other direction shows "#": a
                        // forward train hides logical 8 and a symmetric train hides logical 7.
                        if (idOrarioTrenoVisualizzato != null && ((idOrarioTrenoVisualizzato.getProgressivaTrenoFamiglia() == null || isNormalDirection == false) && (idOrarioTrenoVisualizzato.getProgressivaTrenoFamigliaSimmetrico() == null || isNormalDirection == true))) {
                            return formatta("#", datiPercorso.orarioInterpolato);
                        }
                        // Default mode, or static mode with no track chosen, shows the default in
                        // "#" markers or "-" when there is none.
                        if (isPiazzamentoDefault || (isPiazzamentoStatico && piazzamento == null)) {
                            if (defaultTrack == null) {
                                return formatta("-", datiPercorso.orarioInterpolato);
                            } else {
                                return formatta("#" + defaultTrack.getDescrizione(tipoCodice) + "#", datiPercorso.orarioInterpolato);
                            }
                        } else {
                            // Static with a chosen track: the plain track name, the same form that
                            // setValueAt turns into a static placement.
                            if (isPiazzamentoStatico) {
                                return mapBinari.get(piazzamento).getDescrizione(tipoCodice);
                            } else {
                                // Per-train mode: a viewed train whose own placement here differs
                                // from the family choice shows that track in "*" markers.
                                String strPiazzamento = null;
                                if (idOrarioTrenoVisualizzato != null) {
                                    Map<Integer, DatiPercorsoPiazzamento> mapPiazzamenti = interfacciaOrario.getTreni().getPiazzamentiSpecificiTreno(idOrarioTrenoVisualizzato);
                                    if (mapPiazzamenti != null && mapPiazzamenti.containsKey(datiPercorso.passaggio)) {
                                        Integer idBinarioSpecifico = mapPiazzamenti.get(datiPercorso.passaggio).idBinario;
                                        // The family's track is the explicit placement when set,
                                        // otherwise the default; a train placement equal to it is
                                        // not starred.
                                        Integer idBinarioFamiglia = piazzamento != null ? piazzamento : (defaultTrack == null ? null : defaultTrack.idBinario);
                                        if (idBinarioSpecifico != null && !idBinarioSpecifico.equals(idBinarioFamiglia)) {
                                            strPiazzamento = "*" + interfacciaOrario.getInfrastruttura().getNomeBinarioStazione(datiPercorso.idLocalita, idBinarioSpecifico, tipoCodice.getID()) + "*";
                                        }
                                    }
                                }

                                // Without a differing train placement the family choice is shown
                                // in brackets, with the default wrapped as "(#name#)" when no
                                // explicit track is set.
                                if (strPiazzamento == null) {
                                    if (piazzamento != null) {
                                        strPiazzamento = "(" + mapBinari.get(piazzamento).getDescrizione(tipoCodice) + ")";
                                    } else if (defaultTrack == null) {
                                        strPiazzamento = "-";
                                    } else {
                                        strPiazzamento = "(#" + mapBinari.get(defaultTrack.idBinario).getDescrizione(tipoCodice) + "#)";
                                    }
                                }

                                return formatta(strPiazzamento, datiPercorso.orarioInterpolato);
                            }
                        }
                    }
                }
            } else if (col1 == 9) {
                // Dwell time computed from the stored times of the list entry, with wrap past
                // midnight.
                return formatta(calcolaSosta(row1, percorso), datiPercorso.orarioInterpolato);
            } else if (col1 == 10) {
                // Minimum, additional and supplementary dwell apply only to stops; other passage
                // types show "#" and an unset value shows empty text.
                if (datiPercorso.tipoPassaggio.isFermata()) {
                    if (datiPercorso.tempoDiSostaMinimo != null) {
                        return formatta(Integer.toString(datiPercorso.tempoDiSostaMinimo), datiPercorso.orarioInterpolato);
                    } else {
                        return formatta("", datiPercorso.orarioInterpolato);
                    }
                } else {
                    return formatta("#", datiPercorso.orarioInterpolato);
                }
            } else if (col1 == 11) {
                if (datiPercorso.tipoPassaggio.isFermata()) {
                    if (datiPercorso.tempoDiSostaAddizionale == null) {
                        return formatta("", datiPercorso.orarioInterpolato);
                    } else {
                        return formatta(Integer.toString(datiPercorso.tempoDiSostaAddizionale), datiPercorso.orarioInterpolato);
                    }
                } else {
                    return formatta("#", datiPercorso.orarioInterpolato);
                }
            } else if (col1 == 12) {
                if (datiPercorso.tipoPassaggio.isFermata()) {
                    if (datiPercorso.tempoDiSostaSupplementare == null) {
                        return formatta("", datiPercorso.orarioInterpolato);
                    } else {
                        return formatta(Integer.toString(datiPercorso.tempoDiSostaSupplementare), datiPercorso.orarioInterpolato);
                    }
                } else {
                    return formatta("#", datiPercorso.orarioInterpolato);
                }
            } else if (col1 > 12 && col1 < 13 + listaAllungamentiSosta.size()) {
                if (datiPercorso.tipoPassaggio.isFermata()) {
                    DatiTipoAllungamento dta = listaAllungamentiSosta.get(col1 - 13);
                    DatiAllungamentoPercorso dap = listaAllungamentiPercorso.get(row1);
                    return formatta(Integer.toString(dap.allungamentiSosta.get(dta.idTipoAllungamento)), datiPercorso.orarioInterpolato);
                } else {
                    return formatta("#", datiPercorso.orarioInterpolato);
                }
            } else if (col1 == 13 + listaAllungamentiSosta.size()) {
                if (row < percorso.size() - 1 && !datiPercorso.orarioInterpolato) {
                    DatiFamigliaPercorsoLocalita dpNext = percorso.get(getRow(row + 1));
                    int r = row + 2;
                    while (dpNext.orarioInterpolato) {
                        dpNext = percorso.get(getRow(r));
                        r++;
                    }
                    if (inversione) {
                        return dpNext.oraPartenza != null && datiPercorso.oraArrivo != null
                                ? formatta(editorOrario.oraParser.format(datiPercorso.oraArrivo - dpNext.oraPartenza), datiPercorso.orarioInterpolato) : formatta("NP", datiPercorso.orarioInterpolato);
                    } else {
                        return dpNext.oraArrivo != null && datiPercorso.oraPartenza != null
                                ? formatta(editorOrario.oraParser.format(dpNext.oraArrivo - datiPercorso.oraPartenza), datiPercorso.orarioInterpolato) : formatta("NP", datiPercorso.orarioInterpolato);
                    }
                } else {
                    // The last row and interpolated rows show an empty time.
                    return formatta(editorOrario.oraParser.empty(), datiPercorso.orarioInterpolato);
                }
            } else if (col1 == 14 + listaAllungamentiSosta.size()) {
                if (row < percorso.size() - 1) {
                    DatiFamigliaPercorsoLocalita dp = datiPercorso;
                    if (inversione) {
                        dp = percorso.get(getRow(row + 1));
                    }
                    if (dp.datiFamigliaPercorsoArco != null) {
                        if (dp.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo == null) {
                            return formatta("", datiPercorso.orarioInterpolato);
                        }

                        // With totals on, a timed row adds the minima of the interpolated rows
                        // after it, counting an unset value as 0: 120 followed by interpolated
                        // rows with 60 and unset, then a timed row, shows 180.
                        if (visualizzaTotali) {
                            if (datiPercorso.orarioInterpolato) {
                                return formatta("#", datiPercorso.orarioInterpolato);
                            }
                            int sum = dp.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo;
                            // In the symmetric view, when the entry holding the data is passage 1
                            // there is no further row to scan, so the row's own value is shown
                            // alone.
                            if (dp.passaggio > 1 || !inversione) {
                                int r = row + 1;
                                if (inversione) {
                                    dp = percorso.get(getRow(r + 1));
                                } else {
                                    dp = percorso.get(getRow(r));
                                }
                                while (dp.orarioInterpolato) {
                                    sum += (dp.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo != null ? dp.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo : 0);
                                    r++;
                                    if (inversione) {
                                        dp = percorso.get(getRow(r + 1));
                                    } else {
                                        dp = percorso.get(getRow(r));
                                    }
                                }
                            }
                            return formatta(Integer.toString(sum), datiPercorso.orarioInterpolato);
                        } else {
                            return formatta(Integer.toString(dp.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo),
                                    datiPercorso.orarioInterpolato);
                        }
                    } else {
                        return formatta("error", datiPercorso.orarioInterpolato);
                    }
                } else {
                    return formatta("#", datiPercorso.orarioInterpolato);
                }
            } else if (interfacciaOrario.getFamiglie().isAllungamentiPercentualiAdd(idFamiglia)) {
                if (col1 == 15 + listaAllungamentiSosta.size()) {
                    if (row < percorso.size() - 1) {
                        DatiFamigliaPercorsoLocalita dp = datiPercorso;
                        if (inversione) {
                            dp = percorso.get(getRow(row + 1));
                        }
                        if (dp.datiFamigliaPercorsoArco != null) {
                            if (dp.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo == null) {
                                // Without a minimum running time the split makes no sense and "-"
                                // is shown; a zero minimum shows empty text.
                                return formatta("-", datiPercorso.orarioInterpolato);
                            } else if (dp.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale != null
                                    && dp.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo != 0) {
                                return formatta(
                                        Integer.toString(
                                                dp.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale / 100),
                                        datiPercorso.orarioInterpolato);
                            } else {
                                return formatta("", datiPercorso.orarioInterpolato);
                            }
                        } else {
                            return "error";
                        }
                    } else {
                        return formatta("#", datiPercorso.orarioInterpolato);
                    }
                } else if (col1 == 16 + listaAllungamentiSosta.size()) {
                    if (row < percorso.size() - 1) {
                        DatiFamigliaPercorsoLocalita dp = datiPercorso;
                        if (inversione) {
                            dp = percorso.get(getRow(row + 1));
                        }
                        if (dp.datiFamigliaPercorsoArco != null) {
                            if (dp.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo == null) {
                                return formatta("-", datiPercorso.orarioInterpolato);
                            } else if (dp.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale != null
                                    && dp.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo != 0) {
                                return formatta(
                                        Integer.toString(
                                                dp.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale % 100),
                                        datiPercorso.orarioInterpolato);
                            } else {
                                return formatta("", datiPercorso.orarioInterpolato);
                            }
                        } else {
                            return "error";
                        }
                    } else {
                        return formatta("#", datiPercorso.orarioInterpolato);
                    }
                }
            } else {
                if (col1 == 15 + listaAllungamentiSosta.size()) {
                    if (row < percorso.size() - 1) {
                        DatiFamigliaPercorsoLocalita dp = datiPercorso;
                        if (inversione) {
                            dp = percorso.get(getRow(row + 1));
                        }
                        if (dp.datiFamigliaPercorsoArco != null) {
                            if (dp.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale == null) {
                                return formatta("", datiPercorso.orarioInterpolato);
                            }
                            if (visualizzaTotali) {
                                if (datiPercorso.orarioInterpolato) {
                                    return formatta("#", datiPercorso.orarioInterpolato);
                                }
                                int sum = dp.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale;
                                if (dp.passaggio > 1 || !inversione) {
                                    int r = row + 1;
                                    if (inversione) {
                                        dp = percorso.get(getRow(r + 1));
                                    } else {
                                        dp = percorso.get(getRow(r));
                                    }
                                    while (dp.orarioInterpolato) {
                                        sum += (dp.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale != null ? dp.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale : 0);
                                        r++;
                                        if (inversione) {
                                            dp = percorso.get(getRow(r + 1));
                                        } else {
                                            dp = percorso.get(getRow(r));
                                        }
                                    }
                                }
                                return formatta(Integer.toString(sum), datiPercorso.orarioInterpolato);
                            } else {
                                return formatta(Integer.toString(dp.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale),
                                        datiPercorso.orarioInterpolato);
                            }
                        } else {
                            return "error";
                        }
                    } else {
                        return formatta("#", datiPercorso.orarioInterpolato);
                    }
                }
                col1++;
            }

            // Supplementary running time uses the same kilometric times 100 plus percentage
            // encoding when its percentage flag is set.
            if (interfacciaOrario.getFamiglie().isAllungamentiPercentualiSupp(idFamiglia)) {
                if (col1 == 17 + listaAllungamentiSosta.size()) {
                    if (row < percorso.size() - 1) {
                        DatiFamigliaPercorsoLocalita dp = datiPercorso;
                        if (inversione) {
                            dp = percorso.get(getRow(row + 1));
                        }
                        if (dp.datiFamigliaPercorsoArco != null) {
                            if (dp.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo == null) {
                                return formatta("-", datiPercorso.orarioInterpolato);
                            } else if (dp.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare != null
                                    && dp.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo != 0) {
                                return formatta(
                                        Integer.toString(
                                                dp.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare / 100),
                                        datiPercorso.orarioInterpolato);
                            } else {
                                return "";
                            }
                        } else {
                            return "error";
                        }
                    } else {
                        return formatta("#", datiPercorso.orarioInterpolato);
                    }
                } else if (col1 == 18 + listaAllungamentiSosta.size()) {
                    if (row < percorso.size() - 1) {
                        DatiFamigliaPercorsoLocalita dp = datiPercorso;
                        if (inversione) {
                            dp = percorso.get(getRow(row + 1));
                        }
                        if (dp.datiFamigliaPercorsoArco != null) {
                            if (dp.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo == null) {
                                return formatta("-", datiPercorso.orarioInterpolato);
                            } else if (dp.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare != null
                                    && dp.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo != 0) {
                                return formatta(
                                        Integer.toString(
                                                dp.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare % 100),
                                        datiPercorso.orarioInterpolato);
                            } else {
                                return "";
                            }
                        } else {
                            return "error";
                        }
                    } else {
                        return formatta("#", datiPercorso.orarioInterpolato);
                    }
                }
            } else {
                if (col1 == 17 + listaAllungamentiSosta.size()) {
                    if (row < percorso.size() - 1) {
                        DatiFamigliaPercorsoLocalita dp = datiPercorso;
                        if (inversione) {
                            dp = percorso.get(getRow(row + 1));
                        }
                        if (dp.datiFamigliaPercorsoArco != null) {
                            if (dp.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare == null) {
                                return "";
                            }
                            if (visualizzaTotali) {
                                if (datiPercorso.orarioInterpolato) {
                                    return formatta("#", datiPercorso.orarioInterpolato);
                                }
                                int sum = dp.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare;
                                if (dp.passaggio > 1 || !inversione) {
                                    int r = row + 1;
                                    if (inversione) {
                                        dp = percorso.get(getRow(r + 1));
                                    } else {
                                        dp = percorso.get(getRow(r));
                                    }
                                    while (dp.orarioInterpolato) {
                                        sum += dp.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare != null ? dp.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare : 0;
                                        r++;
                                        if (inversione) {
                                            dp = percorso.get(getRow(r + 1));
                                        } else {
                                            dp = percorso.get(getRow(r));
                                        }
                                    }
                                }
                                return formatta(Integer.toString(sum), datiPercorso.orarioInterpolato);
                            } else {
                                return formatta(Integer.toString(dp.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare),
                                        datiPercorso.orarioInterpolato);
                            }
                        } else {
                            return "error";
                        }
                    } else {
                        return formatta("#", datiPercorso.orarioInterpolato);
                    }
                }
                col1++;
            }

            // Extra running allowance columns: the offset past the fixed columns picks the type,
            // and the value comes from this entry's running allowance map.
            if (col1 > 19 + listaAllungamentiSosta.size()
                    && col1 < 20 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
                if (row < percorso.size() - 1) {
                    DatiTipoAllungamento dta = listaAllungamentiPercorrenza.get(col1 - 19 - listaAllungamentiSosta.size());
                    DatiAllungamentoPercorso dap = listaAllungamentiPercorso.get(row1);
                    return formatta(Integer.toString(dap.allungamentiPercorrenza.get(dta.idTipoAllungamento)), datiPercorso.orarioInterpolato);
                } else {
                    return formatta("#", datiPercorso.orarioInterpolato);
                }
            } else if (col1 == 19 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
                if (row < percorso.size() - 1) {
                    DatiFamigliaPercorsoLocalita dp = datiPercorso;
                    if (inversione) {
                        dp = percorso.get(getRow(row + 1));
                    }
                    if (dp.datiFamigliaPercorsoArco != null) {
                        if (dp.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore == null) {
                            return "";
                        }
                        if (visualizzaTotali) {
                            if (datiPercorso.orarioInterpolato) {
                                return formatta("#", datiPercorso.orarioInterpolato);
                            }
                            int sum = dp.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore;
                            if (dp.passaggio > 1 || !inversione) {
                                int r = row + 1;
                                if (inversione) {
                                    dp = percorso.get(getRow(r + 1));
                                } else {
                                    dp = percorso.get(getRow(r));
                                }
                                while (dp.orarioInterpolato) {
                                    sum += dp.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore != null ? dp.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore : 0;
                                    r++;
                                    if (inversione) {
                                        dp = percorso.get(getRow(r + 1));
                                    } else {
                                        dp = percorso.get(getRow(r));
                                    }
                                }
                            }
                            return formatta(Integer.toString(sum), datiPercorso.orarioInterpolato);
                        } else {
                            return formatta(Integer.toString(dp.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore),
                                    datiPercorso.orarioInterpolato);
                        }
                    } else {
                        return "error";
                    }
                } else {
                    return formatta("#", datiPercorso.orarioInterpolato);
                }
            } else if (col1 == 20 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size() + (inversione ? 1 : 0)) {
                return formatta(Integer.toString(datiPercorso.assimmetriaArrivo), datiPercorso.orarioInterpolato);
            } else if (col1 == 21 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size() - (inversione ? 1 : 0)) {
                return formatta(Integer.toString(datiPercorso.assimmetriaPartenza), datiPercorso.orarioInterpolato);
            } else if (col1 == 22 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size() + (inversione ? 1 : 0)) {
                if (datiPercorso.arrivoPubblicato == null) {
                    return formatta(editorOrario.oraParser.empty(), datiPercorso.orarioInterpolato);
                } else {
                    Integer ora = traslaDaFamigliaATreno(idOrarioTrenoVisualizzato, idFamiglia, datiPercorso.passaggio, datiPercorso.arrivoPubblicato, false);
                    return formatta(editorOrario.oraParser.format(ora), datiPercorso.orarioInterpolato);
                }
            } else if (col1 == 23 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size() - (inversione ? 1 : 0)) {
                if (datiPercorso.partenzaPubblicata == null) {
                    return formatta(editorOrario.oraParser.empty(), datiPercorso.orarioInterpolato);
                } else {
                    Integer ora = traslaDaFamigliaATreno(idOrarioTrenoVisualizzato, idFamiglia, datiPercorso.passaggio, datiPercorso.partenzaPubblicata, true);
                    return formatta(editorOrario.oraParser.format(ora), datiPercorso.orarioInterpolato);
                }
            } else if (col1 == 24 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
                if (idOrarioTrenoVisualizzato != null && idOrarioTrenoVisualizzato.getProgressivaTrenoFamigliaSimmetrico() != null) {
                    return "#";
                }
                if (datiPercorso.datiFamigliaPercorsoArco != null) {
                    if (datiPercorso.datiFamigliaPercorsoArco.getVelocitaImpostazione() == null) {
                        return formatta("", datiPercorso.orarioInterpolato);
                    } else {
                        return formatta(datiPercorso.datiFamigliaPercorsoArco.getVelocitaImpostazione().toString(),
                                datiPercorso.orarioInterpolato);
                    }
                } else {
                    return "-";
                }
            } else if (col1 == 25 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
                if (idOrarioTrenoVisualizzato != null && idOrarioTrenoVisualizzato.getProgressivaTrenoFamiglia() != null) {
                    return "#";
                }
                if (datiPercorso.passaggio > 1 - (inversione ? 0 : 1)) {
                    DatiFamigliaPercorsoLocalita dfpl = percorso.get(datiPercorso.passaggio - 2 + (inversione ? 0 : 1));
                    if (dfpl != null && dfpl.datiFamigliaPercorsoArco != null) {
                        if (dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazioneInversa() == null) {
                            return formatta("", dfpl.orarioInterpolato);
                        } else {
                            return formatta(dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazioneInversa().toString(),
                                    dfpl.orarioInterpolato);
                        }
                    }
                }
                return "-";
            } else if (col1 == 26 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
                if (idOrarioTrenoVisualizzato != null && idOrarioTrenoVisualizzato.getProgressivaTrenoFamigliaSimmetrico() != null) {
                    return "#";
                }
                if (datiPercorso.datiFamigliaPercorsoArco != null) {
                    if (datiPercorso.datiFamigliaPercorsoArco.getVelocitaMassima() == null) {
                        return formatta("", datiPercorso.orarioInterpolato);
                    } else {
                        return formatta(datiPercorso.datiFamigliaPercorsoArco.getVelocitaMassima().toString(),
                                datiPercorso.orarioInterpolato);
                    }
                } else {
                    return "-";
                }
            } else if (col1 == 27 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
                if (idOrarioTrenoVisualizzato != null && idOrarioTrenoVisualizzato.getProgressivaTrenoFamiglia() != null) {
                    return "#";
                }
                if (datiPercorso.passaggio > 1 - (inversione ? 0 : 1)) {
                    DatiFamigliaPercorsoLocalita dfpl = percorso.get(datiPercorso.passaggio - 2 + (inversione ? 0 : 1));
                    if (dfpl != null && dfpl.datiFamigliaPercorsoArco != null) {
                        if (dfpl.datiFamigliaPercorsoArco.getVelocitaMassimaInversa() == null) {
                            return formatta("", dfpl.orarioInterpolato);
                        } else {
                            return formatta(dfpl.datiFamigliaPercorsoArco.getVelocitaMassimaInversa().toString(), dfpl.orarioInterpolato);
                        }
                    }
                }
                return "-";
            } else if (col1 == 28 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
                if (idOrarioTrenoVisualizzato != null && idOrarioTrenoVisualizzato.getProgressivaTrenoFamigliaSimmetrico() != null) {
                    return "#";
                }
                if (datiPercorso.datiFamigliaPercorsoArco != null) {
                    return datiPercorso.datiFamigliaPercorsoArco.getServiceCode() == null ? "" : datiPercorso.datiFamigliaPercorsoArco.getServiceCode();
                } else {
                    return "-";
                }
            } else if (col1 == 29 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
                if (idOrarioTrenoVisualizzato != null && idOrarioTrenoVisualizzato.getProgressivaTrenoFamiglia() != null) {
                    return "#";
                }
                if (datiPercorso.passaggio > 1 - (inversione ? 0 : 1)) {
                    DatiFamigliaPercorsoLocalita dfpl = percorso.get(datiPercorso.passaggio - 2 + (inversione ? 0 : 1));
                    if (dfpl != null && dfpl.datiFamigliaPercorsoArco != null) {
                        return dfpl.datiFamigliaPercorsoArco.getServiceCodeInverso() == null ? "" : dfpl.datiFamigliaPercorsoArco.getServiceCodeInverso();
                    }
                }
                return "-";
            } else if (col1 == 30 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
                if (row >= percorso.size() - 1) {
                    return "-";
                }
                double avgSpeed;
                // Forward, the segment is this passage's arc and runs from its departure to the
                // next entry's arrival; in the symmetric view it is the previous passage's arc,
                // from that passage's departure to this one's arrival.
                if (!inversione) {
                    avgSpeed = 3.6 * interfacciaOrario.getInfrastruttura().mapArchi().get(datiPercorso.datiFamigliaPercorsoArco.idArco).lunghezza /
                            (percorso.get(datiPercorso.passaggio).oraArrivo - datiPercorso.oraPartenza);
                } else {
                    avgSpeed = 3.6 * interfacciaOrario.getInfrastruttura().mapArchi().get(percorso.get(datiPercorso.passaggio - 2).datiFamigliaPercorsoArco.idArco).lunghezza /
                            (percorso.get(datiPercorso.passaggio - 1).oraArrivo - percorso.get(datiPercorso.passaggio - 2).oraPartenza);
                }
                return doubleFormatter.format(avgSpeed);
            } else {
                return "";
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            return "CRITICAL ERROR";
        }
    }

    /**
     * A passage counts as needed if, for any train of the family, it has a train rotation entry
     * there, the train starts there at any passage but the first, ends there at any passage but
     * the last, or begins a composition change there; getValueAt then removes the transit option.
     */
    private boolean isStopObbligatorio(DatiFamigliaPercorsoLocalita dfpl) {
        for (IDTreno idt : interfacciaOrario.getFamiglie().getTreniFamiglia(idFamiglia)) {
            // Family passages are converted to the train's own numbering, since rotation and
            // composition data use train passages.
            int passaggioTreno = interfacciaOrario.getTreni().getPassaggioTrenoDaPassaggioFamiglia(idt, dfpl.passaggio);
            if (interfacciaOrario.getManovre().getGiroTreni(idt, passaggioTreno) != null) {
                return true;
            }
            Integer daPassaggio = interfacciaOrario.getTreni().getDaPassaggioFamiglia(idt);
            if (daPassaggio != null && daPassaggio == dfpl.passaggio && daPassaggio != 1) {
                return true;
            }
            Integer aPassaggio = interfacciaOrario.getTreni().getAPassaggioFamiglia(idt);
            if (aPassaggio != null && aPassaggio == dfpl.passaggio && aPassaggio != interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia).size()) {
                return true;
            }
            // Composition changes are checked only for trains that reach this passage, and a
            // change starting at the train's first passage does not count.
            if (interfacciaOrario.getTreni().getAPassaggioFamiglia(idt) >= dfpl.passaggio) {
                List<IDatiCambioComposizioneTreno> listCambiComp = interfacciaOrario.getTreni().getComposizioneTreno(idt, true);
                for (IDatiCambioComposizioneTreno dcct : listCambiComp) {
                    if (dcct.getDaPassaggio() == passaggioTreno && dcct.getDaPassaggio() != 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True for the first or last passage whose locality is not marked as a border station; such
     * rows may only depart or arrive.
     */
    private boolean isCapolineaNonDiConfine(DatiFamigliaPercorsoLocalita dfpl) {
        return (dfpl.passaggio == 1 || dfpl.passaggio == percorso.size()) && !interfacciaOrario.getInfrastruttura().mapLocalita().get(dfpl.idLocalita).stazioneDiConfine;
    }

    /**
     * Must agree with getValueAt and setValueAt, since setValueAt ignores any cell refused here.
     * It applies its own column shifts and checks the same rules in the same order.
     */
    @Override
    public boolean isCellEditable(int row, int col) {
        if (!editabile) {
            return false;
        }
        DatiFamigliaPercorsoLocalita dp = percorso.get(getRow(row));
        if (col == 0) {
            // The endpoints cannot be made interpolated, so their position cell is read-only.
            if (row == 0 || row >= percorso.size() - 1) {
                return false;
            } else {
                return true;
            }
        } else if (col == 1 && (row == percorso.size() - 1 || row == 0)) {
            return true;
        }
        if (visualizzaArchi) {
            // In the arc view both arc columns are editable on every row.
            if (col >= 2 && col <= 3) {
                return true;
            }
        } else {
            // The line column needs a following locality; afterwards the column is shifted like in
            // getValueAt.
            if (col == 2 && row < percorso.size() - 1) {
                return true;
            }
            col++;
        }
        // Passage type and times are locked on interpolated rows, whose values are derived.
        if (col >= 4 && col <= 6) {
            return !dp.orarioInterpolato;
        }
        // A track column is editable only at a station with tracks and not on a straight or branch
        // itinerary. With a train viewed, only the column of its direction is editable:
        // getRow(row) == row when rows are not reversed, so forward trains edit logical 7 and
        // symmetric trains logical 8.
        if (col == 7) {
            if (listaPiazzamentiDefault1 == null) {
                calcolaPiazzamentiDefault();
            }
            Integer piazzamentoDefault = listaPiazzamentiDefault1.get(row);
            if (piazzamentoDefault != null && piazzamentoDefault == 0) {
                return false;
            } else {
                Map<Integer, DatiBinario> mid = interfacciaOrario.getInfrastruttura().getBinariStazione(dp.idLocalita);
                if (mid == null || mid.isEmpty()) {
                    return false;
                } else {
                    if (idOrarioTrenoVisualizzato == null) {
                        return true;
                    } else {
                        return getRow(row) == row;
                    }
                }
            }
        } else if (col == 8) {
            if (listaPiazzamentiDefault2 == null) {
                calcolaPiazzamentiDefault();
            }
            Integer piazzamentoDefault = listaPiazzamentiDefault2.get(row);
            if (piazzamentoDefault != null && piazzamentoDefault == 0) {
                return false;
            } else {
                Map<Integer, DatiBinario> mid = interfacciaOrario.getInfrastruttura().getBinariStazione(dp.idLocalita);
                if (mid == null || mid.isEmpty()) {
                    return false;
                } else {
                    if (idOrarioTrenoVisualizzato == null) {
                        return true;
                    } else {
                        return getRow(row) != row;
                    }
                }
            }
        }
        // Interpolated rows refuse every logical column from 9 to 22.
        if (col >= 9 && col <= 22 && dp.orarioInterpolato) {
            return false;
        }
        // Dwell columns, extra dwell allowances included, accept input only on stops.
        if (col == 9 || col == 10) {
            return dp.tipoPassaggio.isFermata();
        } else if (col >= 9 && col <= 12 + listaAllungamentiSosta.size()) {
            return dp.tipoPassaggio.isFermata();
        } else if ((col == 14 + listaAllungamentiSosta.size() || col == 15 + listaAllungamentiSosta.size())
                && percorso.size() > getRow(row + 1)) {
            return !interfacciaOrario.getFamiglie().isAllungamentiCalcolati(idFamiglia);
        } else if (col >= 13 + listaAllungamentiSosta.size() && col <= 14 + listaAllungamentiSosta.size()
                && percorso.size() > getRow(row + 1)) {
            return true;
        }

        // When the additive percentage split is absent, col is raised to match the two-column
        // layout, as in getValueAt.
        if (!interfacciaOrario.getFamiglie().isAllungamentiPercentualiAdd(idFamiglia)) {
            col++;
        }
        if (col == 15 + listaAllungamentiSosta.size() + listaAllungamentiSosta.size()
                || col == 16 + listaAllungamentiSosta.size() + listaAllungamentiSosta.size()) {
            return !dp.tipoPassaggio.isArrivo();

        }

        if (!interfacciaOrario.getFamiglie().isAllungamentiPercentualiSupp(idFamiglia)) {
            col++;
        }
        if (col == 17 + listaAllungamentiSosta.size() + listaAllungamentiSosta.size()
                || col == 18 + listaAllungamentiSosta.size() + listaAllungamentiSosta.size()) {
            return !dp.tipoPassaggio.isArrivo();
        } else if (col == 19 + listaAllungamentiSosta.size() + listaAllungamentiPercorrenza.size()) {
            return !dp.tipoPassaggio.isArrivo();
        } else if (col >= 20 + listaAllungamentiSosta.size() + listaAllungamentiPercorrenza.size()
                && percorso.size() > row && col <= 21 + listaAllungamentiSosta.size() + listaAllungamentiPercorrenza.size()) {
            return true;
        } else if (col >= 22 + listaAllungamentiSosta.size() + listaAllungamentiPercorrenza.size()
                && percorso.size() > row
                && col <= 23 + listaAllungamentiSosta.size() + listaAllungamentiPercorrenza.size()) {
            return !dp.tipoPassaggio.isTransito() || (dp.arrivoPubblicato != null || dp.partenzaPubblicata != null);
        } else if (col == 24 + listaAllungamentiSosta.size() + listaAllungamentiPercorrenza.size()
                && percorso.size() > row + 1
                && (idOrarioTrenoVisualizzato == null || idOrarioTrenoVisualizzato.getProgressivaTrenoFamiglia() != null)) {
            return !dp.orarioInterpolato && !dp.tipoPassaggio.isArrivo();
        } else if (col == 25 + listaAllungamentiSosta.size() + listaAllungamentiPercorrenza.size()
                && percorso.size() > row + 1
                && (idOrarioTrenoVisualizzato == null || idOrarioTrenoVisualizzato.getProgressivaTrenoFamigliaSimmetrico() != null)) {
            return !dp.orarioInterpolato && !dp.tipoPassaggio.isArrivo();
        } else if (col == 26 + listaAllungamentiSosta.size() + listaAllungamentiPercorrenza.size()
                && percorso.size() > row + 1
                && (idOrarioTrenoVisualizzato == null || idOrarioTrenoVisualizzato.getProgressivaTrenoFamiglia() != null)) {
            return true;
        } else if (col == 27 + listaAllungamentiSosta.size() + listaAllungamentiPercorrenza.size()
                && percorso.size() > row + 1
                && (idOrarioTrenoVisualizzato == null || idOrarioTrenoVisualizzato.getProgressivaTrenoFamigliaSimmetrico() != null)) {
            return true;
        } else if (col == 28 + listaAllungamentiSosta.size() + listaAllungamentiPercorrenza.size()
                && percorso.size() > row + 1
                && (idOrarioTrenoVisualizzato == null || idOrarioTrenoVisualizzato.getProgressivaTrenoFamiglia() != null)) {
            return true;
        } else if (col == 29 + listaAllungamentiSosta.size() + listaAllungamentiPercorrenza.size()
                && percorso.size() > row + 1
                && (idOrarioTrenoVisualizzato == null || idOrarioTrenoVisualizzato.getProgressivaTrenoFamigliaSimmetrico() != null)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Write path for every column: after the guards it mirrors the column dispatch of getValueAt
     * and calls the matching setter of the families or trains service. Permission and constraint
     * errors are shown to the user; unparsable numbers are swallowed, so the stored value stays as
     * it was.
     */
    @Override
    public void setValueAt(Object o, int row0, int col) {
        // evita che altri modifiche scatenino eccezioni mentre la finestra di conferma è aperta.
        if (isWaitingForUserFeedback) {
            return;
        }
        if (row0 >= percorso.size()) {
            return;
        }
        if (o == null) {
            return;
        }
        // Rechecking editability here stops programmatic calls from writing cells that the table
        // would refuse.
        if (!isCellEditable(row0, col)) {
            return;
        }
        String s = o.toString();
        int row1 = getRow(row0);
        boolean inversione = idOrarioTrenoVisualizzato != null && idOrarioTrenoVisualizzato.getProgressivaTrenoFamigliaSimmetrico() != null;
        DatiFamigliaPercorsoLocalita datiPercorso = percorso.get(row1);
        // Both default-track caches are dropped before any write so that the next read recomputes
        // them from the edited path.
        listaPiazzamentiDefault1 = null;
        listaPiazzamentiDefault2 = null;
        try {
            if (col == 0) {
                // The "*" suffix is what getValueAt offers for the interpolated variant.
                if (s.endsWith("*")) {
                    interfacciaOrario.getFamiglie().setOrarioInterpolato(idFamiglia, datiPercorso.passaggio, true);
                } else {
                    interfacciaOrario.getFamiglie().setOrarioInterpolato(idFamiglia, datiPercorso.passaggio, false);
                }
            }
            // The typed name is looked up in a freshly fetched name map; only a known name changes
            // the locality, after which the editor refreshes its locality names.
            if (col == 1) {
                Integer idLoc;
                Map<String, Integer> mapNomiLocalita = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID());
                idLoc = mapNomiLocalita.get(s);
                if (idLoc != null) {
                    interfacciaOrario.getFamiglie().setLocalitaPassaggio(idFamiglia, datiPercorso.passaggio, idLoc);
                    editorOrario.aggiornaNomiLocalita();
                    return;
                }
            }

            if (visualizzaArchi) {
                // Arc view forward column: in the symmetric view the forward arc belongs to the
                // earlier family passage, which is the next row, so the roles of the two rows are
                // swapped before searching.
                if (col == 2) {
                    DatiFamigliaPercorsoLocalita dp = inversione ? percorso.get(getRow(row0 + 1)) : datiPercorso;
                    DatiFamigliaPercorsoLocalita dpNext = inversione ? datiPercorso : percorso.get(getRow(row0 + 1));
                    for (DatiArco da : mapArchiUscenti.get(dp.idLocalita)) {
                        String nomeArco = da.mappaDescrizioni.get(tipoCodice.getID());
                        if (nomeArco != null && nomeArco.equals(s)
                                && da.idLocalitaProvenienza == dp.idLocalita
                                && da.idLocalitaDestinazione == dpNext.idLocalita) {
                            interfacciaOrario.getFamiglie().setArcoPassaggio(idFamiglia, dp.passaggio, da.idArco);
                            return;
                        }
                    }
                } else if (col == 3) {
                    DatiFamigliaPercorsoLocalita dp = inversione ? percorso.get(getRow(row0 + 1)) : datiPercorso;
                    DatiFamigliaPercorsoLocalita dpNext = inversione ? datiPercorso : percorso.get(getRow(row0 + 1));
                    for (DatiArco da : mapArchiUscenti.get(dpNext.idLocalita)) {
                        String nomeArco = da.mappaDescrizioni.get(tipoCodice.getID());
                        if (nomeArco != null && nomeArco.equals(s)
                                && da.idLocalitaProvenienza == dpNext.idLocalita
                                && da.idLocalitaDestinazione == dp.idLocalita) {
                            interfacciaOrario.getFamiglie().setArcoInversoPassaggio(idFamiglia, dp.passaggio, da.idArco);
                            return;
                        }
                    }
                }
            } else {
                // Line view: the chosen line fixes both arcs of the segment at once, the forward
                // arc from the arcs on that line and the reverse arc from the arcs back on the
                // same line.
                if (col == 2) {
                    if (percorso.size() <= row0 + 1) {
                        return;
                    }
                    DatiFamigliaPercorsoLocalita dpNext = percorso.get(getRow(row0 + 1));
                    int localitaPartenza = datiPercorso.idLocalita;
                    int localitaDestinazione = dpNext.idLocalita;
                    // In the symmetric view the next row is the earlier family passage, so origin
                    // and destination are swapped and the writes below go to that row's passage.
                    if (inversione) {
                        localitaPartenza = dpNext.idLocalita;
                        localitaDestinazione = datiPercorso.idLocalita;
                    }
                    HashSet<DatiArco> archiPotenziali1 = new HashSet<>();
                    if (mapArchiUscenti.containsKey(localitaPartenza)) {
                        for (DatiArco da : mapArchiUscenti.get(localitaPartenza)) {
                            if (da.idLocalitaProvenienza == localitaPartenza && da.idLocalitaDestinazione == localitaDestinazione && da.idLinea != null) {
                                archiPotenziali1.add(da);
                            }
                        }
                    }
                    HashSet<DatiArco> archiPotenziali2 = new HashSet<>();
                    if (mapArchiUscenti.containsKey(localitaDestinazione)) {
                        for (DatiArco da : mapArchiUscenti.get(localitaDestinazione)) {
                            if (da.idLocalitaProvenienza == localitaDestinazione && da.idLocalitaDestinazione == localitaPartenza && da.idLinea != null) {
                                archiPotenziali2.add(da);
                            }
                        }
                    }

                    for (DatiArco da : archiPotenziali1) {
                        Integer idLinea = da.idLinea;
                        if (idLinea != null) {
                            DatiLinea dl = datiLinee.get(idLinea);
                            if (s.equals(dl.mappaDescrizioni.get(tipoCodice.getID()))) {
                                int idArco = da.idArco;
                                // Stays 0 when no reverse arc lies on the same line between the
                                // two localities.
                                int idArcoInverso = 0;
                                for (DatiArco da2 : archiPotenziali2) {
                                    if (da2.idLinea.intValue() == da.idLinea.intValue()
                                            && da2.idLocalitaDestinazione == da.idLocalitaProvenienza
                                            && da2.idLocalitaProvenienza == da.idLocalitaDestinazione) {
                                        idArcoInverso = da2.idArco;
                                    }
                                }
                                if (inversione) {
                                    interfacciaOrario.getFamiglie().setArcoPassaggio(idFamiglia, dpNext.passaggio, idArco);
                                    interfacciaOrario.getFamiglie().setArcoInversoPassaggio(idFamiglia, dpNext.passaggio, idArcoInverso);
                                } else {
                                    interfacciaOrario.getFamiglie().setArcoPassaggio(idFamiglia, datiPercorso.passaggio, idArco);
                                    interfacciaOrario.getFamiglie().setArcoInversoPassaggio(idFamiglia, datiPercorso.passaggio, idArcoInverso);
                                }
                                return;
                            }
                        }
                    }
                }
                // Shift to the arc-view layout, as in getValueAt.
                col++;
            }

            // The type is found by comparing the text with each localized label; the first label
            // that matches sets the type, and unknown text changes nothing.
            if (col == 4) {
                if (s.equals(testi.getString("OrarioTrenoTableModel.partenza"))) {
                    interfacciaOrario.getFamiglie().setTipoPassaggio(idFamiglia, datiPercorso.passaggio, TipoPassaggio.PARTENZA);
                }
                if (s.equals(testi.getString("OrarioTrenoTableModel.transito"))) {
                    interfacciaOrario.getFamiglie().setTipoPassaggio(idFamiglia, datiPercorso.passaggio, TipoPassaggio.TRANSITO);
                }
                if (s.equals(testi.getString("OrarioTrenoTableModel.fermata"))) {
                    interfacciaOrario.getFamiglie().setTipoPassaggio(idFamiglia, datiPercorso.passaggio, TipoPassaggio.FERMATA);
                }
                if (s.equals(testi.getString("OrarioTrenoTableModel.fermataServizio"))) {
                    interfacciaOrario.getFamiglie().setTipoPassaggio(idFamiglia, datiPercorso.passaggio, TipoPassaggio.FERMATA_SERVIZIO);
                }
                if (s.equals(testi.getString("OrarioTrenoTableModel.fermataSalita"))) {
                    interfacciaOrario.getFamiglie().setTipoPassaggio(idFamiglia, datiPercorso.passaggio, TipoPassaggio.FERMATA_SALITA);
                }
                if (s.equals(testi.getString("OrarioTrenoTableModel.fermataDiscesa"))) {
                    interfacciaOrario.getFamiglie().setTipoPassaggio(idFamiglia, datiPercorso.passaggio, TipoPassaggio.FERMATA_DISCESA);
                }
                if (s.equals(testi.getString("OrarioTrenoTableModel.fermataSenzaOrario"))) {
                    interfacciaOrario.getFamiglie().setTipoPassaggio(idFamiglia, datiPercorso.passaggio, TipoPassaggio.FERMATA_SENZA_ORARIO);
                }
                if (s.equals(testi.getString("OrarioTrenoTableModel.arrivo"))) {
                    interfacciaOrario.getFamiglie().setTipoPassaggio(idFamiglia, datiPercorso.passaggio, TipoPassaggio.ARRIVO);
                }
            }

            // Arrival edit, in the column swapped for a symmetric train like the display. The
            // typed time is moved back to family time, checked against the day rules and then
            // stored.
            if (col == 5 + (inversione ? 1 : 0)) {
                Integer time = editorOrario.oraParser.parsaOra(s);
                if (time != null) {
                    int oraArrivo = traslaDaTrenoAFamiglia(idOrarioTrenoVisualizzato, idFamiglia, datiPercorso.passaggio, time, false);
                    // aggiunge giorni finché l'orario non precede quello attuale di oltre 12 ore
                    Integer oraArrivoAttuale = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia).get(datiPercorso.passaggio - 1).oraArrivo;
                    // Adds whole days while the stored arrival is more than twelve hours later:
                    // stored 86000 and typed 00:10 (600) become 87000 after one day, since 86000 -
                    // 600 = 85400 exceeds 43200.
                    while (oraArrivoAttuale != null && oraArrivoAttuale - oraArrivo > 43200) {
                        oraArrivo += 24 * 60 * 60;
                    }

                    // Departure of the same passage, shifted with the arrival when allungaTDP is
                    // set, and used for the arrival-after-departure check.
                    Integer oraPartenza = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia).get(datiPercorso.passaggio - 1).oraPartenza;
                    if (oraPartenza != null) {
                        if (allungaTDP) {
                            oraPartenza += oraArrivo - datiPercorso.oraPartenza;
                        }
                    }
                    // Asks for confirmation when the new arrival is earlier than the minimum
                    // allowed, the previous timed departure plus one second per passage, by at
                    // most twelve hours; only a dialog result of 11 lets the edit go on.
                    Integer oraArrivoMinimaSenzaPassaggioGiornata = getOraArrivoAPassaggioMinimaSenzaCambioGiornata(datiPercorso.passaggio);
                    if (datiPercorso.passaggio > 1 && oraArrivoMinimaSenzaPassaggioGiornata != null && oraArrivo < oraArrivoMinimaSenzaPassaggioGiornata && oraArrivo + 24 * 60 * 60 - oraArrivoMinimaSenzaPassaggioGiornata >= 43200) {
                        if (TrenoOptionPane.showConfirmDialog(editorOrario, testi.getString("OrarioFamigliaTableModel.confermaAggiuntaGiornataPerOrarioAntecedente"),
                                testi.getString("OrarioFamigliaTableModel.confermaOperazionePericolosa"),
                                9, 4)
                                != 11) {
                            return;
                        }
                    }
                    // On inner passages an arrival later than the departure needs confirmation
                    // unless allungaTDP moves the departure along with it.
                    if (datiPercorso.passaggio > 1 && datiPercorso.passaggio < percorso.size()) {
                        if (oraPartenza != null && oraArrivo > oraPartenza && !allungaTDP) {
                            if (TrenoOptionPane.showConfirmDialog(editorOrario, testi.getString("OrarioFamigliaTableModel.confermaAggiuntaGiornataPerFermataConPartenzaAntecedenteArrivo"),
                                    testi.getString("OrarioFamigliaTableModel.confermaOperazionePericolosa"),
                                    9, 4)
                                    != 11) {
                                return;
                            }
                        }
                    }
                    // For a symmetric train the family's last passage is where the train sets off,
                    // so editing it moves the whole symmetric series: cadence 3600, symmetric
                    // progressive 2 and typed 28800 store 21600 as the first symmetric departure.
                    if (datiPercorso.passaggio == percorso.size() && !allungaTDP && idOrarioTrenoVisualizzato != null
                            && idOrarioTrenoVisualizzato.getProgressivaTrenoFamigliaSimmetrico() != null) {
                        time -= idOrarioTrenoVisualizzato.getProgressivaTrenoFamigliaSimmetrico() * interfacciaOrario.getFamiglie().getCadenzaFamiglia(idFamiglia);
                        interfacciaOrario.getFamiglie().setPartenzaPrimoTrenoSimmetrico(idFamiglia, time);
                    } else {
                        interfacciaOrario.getFamiglie().setOraArrivo(idFamiglia, datiPercorso.passaggio, oraArrivo, allungaTDP);
                    }
                }
            }

            // Departure edit, mirroring the arrival branch with the same day rules.
            if (col == 6 - (inversione ? 1 : 0)) {
                Integer time = editorOrario.oraParser.parsaOra(s);
                if (time != null) {
                    int oraPartenza = traslaDaTrenoAFamiglia(idOrarioTrenoVisualizzato, idFamiglia, datiPercorso.passaggio, time, true);
                    // aggiunge giorni finché l'orario non precede quello attuale di oltre 12 ore
                    Integer oraPartenzaAttuale = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia).get(datiPercorso.passaggio - 1).oraPartenza;
                    while (oraPartenzaAttuale != null && oraPartenzaAttuale - oraPartenza > 43200) {
                        oraPartenza += 24 * 60 * 60;
                    }

                    Integer oraArrivo = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia).get(datiPercorso.passaggio - 1).oraArrivo;
                    if (oraArrivo != null) {
                        if (allungaTDP) {
                            oraArrivo += oraPartenza - datiPercorso.oraPartenza;
                        }
                    }
                    Integer oraArrivoMinimaSenzaPassaggioGiornata = getOraArrivoAPassaggioMinimaSenzaCambioGiornata(datiPercorso.passaggio);
                    if (datiPercorso.passaggio > 1 && oraArrivoMinimaSenzaPassaggioGiornata != null && oraPartenza < oraArrivoMinimaSenzaPassaggioGiornata && oraPartenza + 24 * 60 * 60 - oraArrivoMinimaSenzaPassaggioGiornata >= 43200) {
                        if (TrenoOptionPane.showConfirmDialog(editorOrario, testi.getString("OrarioFamigliaTableModel.confermaAggiuntaGiornataPerOrarioAntecedente"),
                                testi.getString("OrarioFamigliaTableModel.conferma"),
                                10)
                                != 11) {
                            return;
                        }
                    }
                    if (datiPercorso.passaggio > 1 && datiPercorso.passaggio < percorso.size()) {
                        if (oraArrivo != null && oraArrivo > oraPartenza && !allungaTDP) {

                            if (TrenoOptionPane.showConfirmDialog(editorOrario, testi.getString("OrarioFamigliaTableModel.confermaAggiuntaGiornataPerFermataConPartenzaAntecedenteArrivo"),
                                    testi.getString("OrarioFamigliaTableModel.conferma"),
                                    10)
                                    != 11) {
                                return;
                            }
                        }
                    }
                    // For a forward train, editing the first departure moves the whole forward
                    // series: cadence 1800, progressive 3 and typed 27000 store 21600 as the first
                    // train's departure.
                    if (datiPercorso.passaggio == 1 && !allungaTDP && idOrarioTrenoVisualizzato != null
                            && idOrarioTrenoVisualizzato.getProgressivaTrenoFamiglia() != null) {
                        time -= idOrarioTrenoVisualizzato.getProgressivaTrenoFamiglia() * interfacciaOrario.getFamiglie().getCadenzaFamiglia(idFamiglia);
                        interfacciaOrario.getFamiglie().setPartenzaPrimoTreno(idFamiglia, time);
                    } else {
                        interfacciaOrario.getFamiglie().setOraPartenza(idFamiglia, datiPercorso.passaggio, oraPartenza, allungaTDP);
                    }
                }
            }
            // Compares with the current display; getValueAt takes view columns, so in the line
            // view the logical index is lowered by one. Selecting the value already shown does
            // nothing.
            if (col == 7 || col == 8) {
                if (getValueAt(row0, visualizzaArchi ? col : col - 1).equals(o)) {
                    return;
                }

                // Tells whether the choice keeps the same track and only changes the marker, in
                // which case connected trains do not block it.
                boolean isSameTrack = isSameTrack((String) getValueAt(row0, visualizzaArchi ? col : col - 1), (String) o);
                boolean isNormalDirection = col == 7;
                // Always recomputed here, since the caches were dropped at the start of the
                // method.
                List<Integer> listaPiazzamentiDefault = isNormalDirection ? listaPiazzamentiDefault1 : listaPiazzamentiDefault2;
                if (listaPiazzamentiDefault == null || listaPiazzamentiDefault.size() <= row1) {
                    calcolaPiazzamentiDefault();
                    listaPiazzamentiDefault = isNormalDirection ? listaPiazzamentiDefault1 : listaPiazzamentiDefault2;
                }
                Map<Integer, DatiBinario> mapBinari = interfacciaOrario.getInfrastruttura().getBinariStazione(datiPercorso.idLocalita);
                // A station with no tracks can only return to default placement, and only when no
                // train of the family has a connection there; the check runs silently.
                if (mapBinari == null || mapBinari.isEmpty()) {     // stazione senza binari
                    if (!isFamigliaConnessa(idFamiglia, datiPercorso.idLocalita, false)) {
                        interfacciaOrario.getFamiglie().setTipologiaPiazzamentoFamiglia(idFamiglia, datiPercorso.passaggio, DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.DEFAULT, isNormalDirection);
                    } else {
                        return;
                    }
                } else {
                    DatiBinario defaultTrack = mapBinari.get(listaPiazzamentiDefault.get(row1));
                    // Choosing the default form resets the family to default placement; a real
                    // change of track at a station where trains connect goes ahead only after the
                    // user confirms for each connected train.
                    if (defaultTrack != null && s.equals("#" + defaultTrack.getDescrizione(tipoCodice) + "#")) {
                        if (!isSameTrack && isFamigliaConnessa(idFamiglia, datiPercorso.idLocalita, true)) {
                            return;
                        }
                        interfacciaOrario.getFamiglie().setTipologiaPiazzamentoFamiglia(idFamiglia, datiPercorso.passaggio, DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.DEFAULT, isNormalDirection);
                    } else if (s.startsWith("(") && s.endsWith(")")) {
                        if (!isSameTrack && isFamigliaConnessa(idFamiglia, datiPercorso.idLocalita, true)) {
                            return;
                        }
                        String nomeBinario = s.substring(1, s.length() - 1);
                        boolean isDefaultTrack = nomeBinario.startsWith("#") && nomeBinario.endsWith("#");
                        if (isDefaultTrack) {
                            nomeBinario = s.substring(1, s.length() - 1);
                        }
                        DatiBinario db = null;
                        final String nb = nomeBinario;
                        if (!isDefaultTrack) {
                            // The text inside the brackets must match a track description exactly,
                            // as findFirst().get() needs a match.
                            db = mapBinari.values().stream().filter(d -> d.getDescrizione(tipoCodice).equals(nb)).findFirst().get();
                        }

                        // Before any write, each train in this direction is given its new track: a
                        // train whose own placement differs from the family choice keeps it,
                        // except the viewed train, and the rest take the chosen track.
                        Map<IDTreno, Integer> mapNewBinari = new HashMap<>();
                        for (IDTreno idt : interfacciaOrario.getFamiglie().getTreniFamiglia(idFamiglia)) {
                            if ((idt.getProgressivaTrenoFamiglia() != null) == isNormalDirection) {
                                Integer passaggio = interfacciaOrario.getTreni().getPassaggioTrenoDaPassaggioFamiglia(idt, datiPercorso.passaggio);
                                if (passaggio != null) {
                                    Integer idBinarioCorsaOld;
                                    try {
                                        idBinarioCorsaOld = interfacciaOrario.getTreni().getPercorso(idt).get(passaggio - 1).idBinarioPiazzamento;
                                    } catch (Exception e) {
                                        idBinarioCorsaOld = null;
                                    }
                                    if (idBinarioCorsaOld != null && !idBinarioCorsaOld.equals(isNormalDirection ? datiPercorso.getPiazzamento1() : datiPercorso.getPiazzamento2())
                                            && !idt.equals(idOrarioTrenoVisualizzato)) {
                                        mapNewBinari.put(idt, idBinarioCorsaOld);
                                    } else {
                                        mapNewBinari.put(idt, db == null ? null : db.idBinario);
                                    }
                                }
                            }
                        }

                        // Family and train writes are bracketed as one group in the action
                        // manager, opened here and committed after the train loop.
                        interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
                        if (db != null || defaultTrack != null) {
                            interfacciaOrario.getFamiglie().setPiazzamentoFamiglia(idFamiglia, datiPercorso.passaggio, db != null ? db.idBinario : defaultTrack.idBinario, isNormalDirection);
                        }
                        interfacciaOrario.getFamiglie().setTipologiaPiazzamentoFamiglia(idFamiglia, datiPercorso.passaggio, DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.PERTRENO, isNormalDirection);

                        for (IDTreno idt : interfacciaOrario.getFamiglie().getTreniFamiglia(idFamiglia)) {
                            if ((idt.getProgressivaTrenoFamiglia() != null) == isNormalDirection) {
                                Integer passaggio = interfacciaOrario.getTreni().getPassaggioTrenoDaPassaggioFamiglia(idt, datiPercorso.passaggio);
                                if (passaggio != null) {
                                    try {
                                        interfacciaOrario.getTreni().setPiazzamento(idt, passaggio, mapNewBinari.get(idt));
                                    } catch (PiazzamentoException pe) {
                                    }
                                }
                            }
                        }
                        interfacciaOrario.getAzioniManager().commitGruppoAzioni();
                    } else if (idOrarioTrenoVisualizzato != null && s.startsWith("*") && s.endsWith("*")) {
                        if (!isSameTrack && isCorsaConnessa(idOrarioTrenoVisualizzato, datiPercorso.idLocalita, true)) {
                            return;
                        }
                        // The star markers are removed before matching the track description.
                        DatiBinario db = mapBinari.values().stream().filter(d -> d.getDescrizione(tipoCodice).equals(s.substring(1, s.length() - 1))).findFirst().get();
                        Integer passaggio = interfacciaOrario.getTreni().getPassaggioTrenoDaPassaggioFamiglia(idOrarioTrenoVisualizzato, datiPercorso.passaggio);
                        if (passaggio != null) {
                            try {
                                interfacciaOrario.getTreni().setPiazzamento(idOrarioTrenoVisualizzato, passaggio, db.idBinario);
                            } catch (PiazzamentoException pe) {
                            }
                        }
                    } else {
                        if (!isSameTrack && isFamigliaConnessa(idFamiglia, datiPercorso.idLocalita, true)) {
                            return;
                        }
                        Optional<DatiBinario> db = mapBinari.values().stream().filter(d -> d.getDescrizione(tipoCodice).equals(s)).findFirst();
                        if (db.isPresent()) {
                            interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
                            interfacciaOrario.getFamiglie().setTipologiaPiazzamentoFamiglia(idFamiglia, datiPercorso.passaggio, DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.STATICO, isNormalDirection);
                            interfacciaOrario.getFamiglie().setPiazzamentoFamiglia(idFamiglia, datiPercorso.passaggio, db.get().idBinario, isNormalDirection);
                            interfacciaOrario.getAzioniManager().commitGruppoAzioni();
                        } else {
                            interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
                            interfacciaOrario.getFamiglie().setTipologiaPiazzamentoFamiglia(idFamiglia, datiPercorso.passaggio, DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.DEFAULT, isNormalDirection);
                            interfacciaOrario.getAzioniManager().commitGruppoAzioni();
                        }
                    }
                }
            } else if (col == 9) {
                if (datiPercorso.tipoPassaggio.isFermata()) {
                    try {
                        int newTDS = Integer.parseInt(s);
                        interfacciaOrario.getFamiglie().setTempoSosta(idFamiglia, datiPercorso.passaggio, newTDS);
                    } catch (NumberFormatException nfe) {
                    }
                }
            } else if (col == 10) {
                if (datiPercorso.tipoPassaggio.isFermata()) {
                    try {
                        int newTDS = Integer.parseInt(s);
                        interfacciaOrario.getFamiglie().setTDSMinimo(idFamiglia, datiPercorso.passaggio, newTDS);
                    } catch (NumberFormatException nfe) {
                    }
                }
            } else if (col == 11) {
                if (datiPercorso.tipoPassaggio.isFermata()) {
                    try {
                        int newTDS = Integer.parseInt(s);
                        interfacciaOrario.getFamiglie().setTDSAdd(idFamiglia, datiPercorso.passaggio, newTDS);
                    } catch (NumberFormatException nfe) {
                    }
                }
            } else if (col == 12) {
                if (datiPercorso.tipoPassaggio.isFermata()) {
                    try {
                        int newTDS = Integer.parseInt(s);
                        interfacciaOrario.getFamiglie().setTDSSupp(idFamiglia, datiPercorso.passaggio, newTDS);
                    } catch (NumberFormatException nfe) {
                    }
                }
            } else if (col > 12 && col < 13 + listaAllungamentiSosta.size()) {
            } else if (col == 13 + listaAllungamentiSosta.size()) {
                DatiFamigliaPercorsoLocalita dp = datiPercorso;
                if (inversione) {
                    dp = percorso.get(getRow(row0 + 1));
                }

                Integer newTDP = editorOrario.oraParser.parsaOra(s);
                if (newTDP != null && newTDP > 0) {
                    interfacciaOrario.getFamiglie().setTempoPercorrenza(idFamiglia, dp.passaggio, newTDP);
                }
            } else if (col == 14 + listaAllungamentiSosta.size()) {
                DatiFamigliaPercorsoLocalita dp = datiPercorso;
                if (inversione) {
                    dp = percorso.get(getRow(row0 + 1));
                }

                if (s.isEmpty()) {
                    interfacciaOrario.getFamiglie().setTDPMinimo(idFamiglia, dp.passaggio, null);
                } else {
                    try {
                        int newTDP = Integer.parseInt(s);
                        if (newTDP > 0) {
                            interfacciaOrario.getFamiglie().setTDPMinimo(idFamiglia, dp.passaggio, newTDP);
                        }
                    } catch (NumberFormatException nfe) {
                    }
                }
            } else if (interfacciaOrario.getFamiglie().isAllungamentiPercentualiAdd(idFamiglia)) {
                if (col == 15 + listaAllungamentiSosta.size()) {
                    DatiFamigliaPercorsoLocalita dp = datiPercorso;
                    if (inversione) {
                        dp = percorso.get(getRow(row0 + 1));
                    }
                    if (dp.datiFamigliaPercorsoArco != null
                            && dp.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo != null
                            && dp.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo != 0) {
                        try {
                            int allungamentoKilometrico = Math.round(Float.parseFloat(s));
                            int allungamentoPercentuale = dp.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale == null
                                    ? 0
                                    : dp.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale % 100;
                            interfacciaOrario.getFamiglie().setTDPAdd(idFamiglia, dp.passaggio, (allungamentoKilometrico * 100) + allungamentoPercentuale);
                        } catch (NumberFormatException nfe) {
                        }
                    }
                } else if (col == 16 + listaAllungamentiSosta.size()) {
                    DatiFamigliaPercorsoLocalita dp = datiPercorso;
                    if (inversione) {
                        dp = percorso.get(getRow(row0 + 1));
                    }
                    if (dp.datiFamigliaPercorsoArco != null
                            && dp.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo != null
                            && dp.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo != 0) {
                        try {
                            // la parte percentuale è limitata a 99
                            int allungamentoPercentuale = Math.min(Math.round(Float.parseFloat(s)), 99);
                            int allungamentoKilometrico = dp.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale == null
                                    ? 0
                                    : dp.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale / 100;
                            interfacciaOrario.getFamiglie().setTDPAdd(idFamiglia, dp.passaggio, (allungamentoKilometrico * 100) + allungamentoPercentuale);
                        } catch (NumberFormatException nfe) {
                        }
                    }
                }
            } else if (col == 15 + listaAllungamentiSosta.size()) {
                DatiFamigliaPercorsoLocalita dp = datiPercorso;
                if (inversione) {
                    dp = percorso.get(getRow(row0 + 1));
                }

                if (s.isEmpty()) {
                    interfacciaOrario.getFamiglie().setTDPAdd(idFamiglia, dp.passaggio, null);
                } else {
                    try {
                        int newTDP = Integer.parseInt(s);
                        interfacciaOrario.getFamiglie().setTDPAdd(idFamiglia, dp.passaggio, newTDP);
                    } catch (NumberFormatException nfe) {
                    }
                }
            } else {
                // Shift to the two-column layout when no additional split applies.
                col++;
            }

            // Supplementary percentage columns follow the same encoding and 99 cap as the
            // additional ones.
            if (interfacciaOrario.getFamiglie().isAllungamentiPercentualiSupp(idFamiglia)) {
                if (col == 17 + listaAllungamentiSosta.size()) {
                    DatiFamigliaPercorsoLocalita dp = datiPercorso;
                    if (inversione) {
                        dp = percorso.get(getRow(row0 + 1));
                    }
                    if (dp.datiFamigliaPercorsoArco != null
                            && dp.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo != null
                            && dp.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo != 0) {
                        try {
                            int allungamentoKilometrico = Math.round(Float.parseFloat(s));
                            int allungamentoPercentuale = dp.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare == null
                                    ? 0
                                    : dp.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare % 100;
                            interfacciaOrario.getFamiglie().setTDPSupp(idFamiglia, dp.passaggio, (allungamentoKilometrico * 100) + allungamentoPercentuale);
                        } catch (NumberFormatException nfe) {
                        }
                    }
                } else if (col == 18 + listaAllungamentiSosta.size()) {
                    DatiFamigliaPercorsoLocalita dp = datiPercorso;
                    if (inversione) {
                        dp = percorso.get(getRow(row0 + 1));
                    }
                    if (dp.datiFamigliaPercorsoArco != null
                            && dp.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo != null
                            && dp.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo != 0) {
                        try {
                            // la parte percentuale è limitata a 99
                            int allungamentoPercentuale = Math.min(Math.round(Float.parseFloat(s)), 99);
                            int allungamentoKilometrico = dp.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare == null
                                    ? 0
                                    : dp.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare / 100;
                            interfacciaOrario.getFamiglie().setTDPSupp(idFamiglia, dp.passaggio, (allungamentoKilometrico * 100) + allungamentoPercentuale);
                        } catch (NumberFormatException nfe) {
                        }
                    }
                }
            } else if (col == 17 + listaAllungamentiSosta.size()) {
                DatiFamigliaPercorsoLocalita dp = datiPercorso;
                if (inversione) {
                    dp = percorso.get(getRow(row0 + 1));
                }

                if (s.isEmpty()) {
                    interfacciaOrario.getFamiglie().setTDPSupp(idFamiglia, dp.passaggio, null);
                } else {
                    try {
                        int newTDP = Integer.parseInt(s);
                        interfacciaOrario.getFamiglie().setTDPSupp(idFamiglia, dp.passaggio, newTDP);
                    } catch (NumberFormatException nfe) {
                    }
                }
            } else {
                // Shift for the absent supplementary split.
                col++;
            }

            // Further running time: empty text clears, an integer is stored as typed, on the same
            // row choice as the other running times.
            if (col == 19 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
                DatiFamigliaPercorsoLocalita dp = datiPercorso;
                if (inversione) {
                    dp = percorso.get(getRow(row0 + 1));
                }

                if (s.isEmpty()) {
                    interfacciaOrario.getFamiglie().setTDPUlt(idFamiglia, dp.passaggio, null);
                } else {
                    try {
                        int newTDP = Integer.parseInt(s);
                        interfacciaOrario.getFamiglie().setTDPUlt(idFamiglia, dp.passaggio, newTDP);
                    } catch (NumberFormatException nfe) {
                    }
                }
            } else if (col == 20 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size() + (inversione ? 1 : 0)) {
                try {
                    int newTempo = Integer.parseInt(s);
                    interfacciaOrario.getFamiglie().setAssimmetriaArrivo(idFamiglia, datiPercorso.passaggio, newTempo);
                } catch (NumberFormatException nfe) {
                }
            } else if (col == 21 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size() - (inversione ? 1 : 0)) {
                try {
                    int newTempo = Integer.parseInt(s);
                    interfacciaOrario.getFamiglie().setAssimmetriaPartenza(idFamiglia, datiPercorso.passaggio, newTempo);
                } catch (NumberFormatException nfe) {
                }
            } else if (col == 22 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size() + (inversione ? 1 : 0)) {
                if (s.equals("")) {
                    interfacciaOrario.getFamiglie().setArrivoPubblicato(idFamiglia, datiPercorso.passaggio, null);
                } else {
                    Integer time = editorOrario.oraParser.parsaOra(s);
                    if (time != null) {
                        interfacciaOrario.getFamiglie().setArrivoPubblicato(idFamiglia, datiPercorso.passaggio, traslaDaTrenoAFamiglia(idOrarioTrenoVisualizzato, idFamiglia, datiPercorso.passaggio, time, false));
                    }
                }
            } else if (col == 23 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size() - (inversione ? 1 : 0)) {
                if (s.equals("")) {
                    interfacciaOrario.getFamiglie().setPartenzaPubblicata(idFamiglia, datiPercorso.passaggio, null);
                } else {
                    Integer time = editorOrario.oraParser.parsaOra(s);
                    if (time != null) {
                        interfacciaOrario.getFamiglie().setPartenzaPubblicata(idFamiglia, datiPercorso.passaggio, traslaDaTrenoAFamiglia(idOrarioTrenoVisualizzato, idFamiglia, datiPercorso.passaggio, time, true));
                    }
                }
            } else if (col == 24 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
                if (inversione) {
                    return;
                }
                if (s.equals("")) {
                    interfacciaOrario.getFamiglie().setVelocitaImpostazione(idFamiglia, datiPercorso.passaggio, null);
                } else {
                    try {
                        interfacciaOrario.getFamiglie().setVelocitaImpostazione(idFamiglia, datiPercorso.passaggio, Integer.parseInt(s));
                    } catch (NumberFormatException nfe) {
                    }
                }
            } else if (col == 25 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
                if (idOrarioTrenoVisualizzato != null && idOrarioTrenoVisualizzato.getProgressivaTrenoFamiglia() != null) {
                    return;
                }
                if (s.equals("")) {
                    interfacciaOrario.getFamiglie().setVelocitaImpostazioneInversa(idFamiglia, datiPercorso.passaggio - (inversione ? 1 : 0), null);
                } else {
                    try {
                        interfacciaOrario.getFamiglie().setVelocitaImpostazioneInversa(idFamiglia, datiPercorso.passaggio - (inversione ? 1 : 0), Integer.parseInt(s));
                    } catch (NumberFormatException nfe) {
                    }
                }
            } else if (col == 26 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
                if (inversione) {
                    return;
                }
                if (s.equals("")) {
                    interfacciaOrario.getFamiglie().setVelocitaMassima(idFamiglia, datiPercorso.passaggio, null);
                } else {
                    try {
                        interfacciaOrario.getFamiglie().setVelocitaMassima(idFamiglia, datiPercorso.passaggio, Integer.parseInt(s));
                    } catch (NumberFormatException nfe) {
                    }
                }
            } else if (col == 27 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
                if (idOrarioTrenoVisualizzato != null && idOrarioTrenoVisualizzato.getProgressivaTrenoFamiglia() != null) {
                    return;
                }
                if (s.equals("")) {
                    interfacciaOrario.getFamiglie().setVelocitaMassimaInversa(idFamiglia, datiPercorso.passaggio - (inversione ? 1 : 0), null);
                } else {
                    try {
                        interfacciaOrario.getFamiglie().setVelocitaMassimaInversa(idFamiglia, datiPercorso.passaggio - (inversione ? 1 : 0), Integer.parseInt(s));
                    } catch (NumberFormatException nfe) {
                    }
                }
            } else if (col == 28 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
                if (inversione) {
                    return;
                }
                interfacciaOrario.getFamiglie().setServiceCode(idFamiglia, datiPercorso.passaggio, s.isEmpty() ? null : s);
            } else if (col == 29 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
                if (idOrarioTrenoVisualizzato != null && idOrarioTrenoVisualizzato.getProgressivaTrenoFamiglia() != null) {
                    return;
                }
                interfacciaOrario.getFamiglie().setServiceCodeInverso(idFamiglia, datiPercorso.passaggio - (inversione ? 1 : 0), s.isEmpty() ? null : s);
            } else {
                return;
            }

        } catch (PermessiException | VincoloOrarioException ex) {
            TrenoOptionPane.showMessageDialog(editorOrario, ex.getMessage(), "", 2);
        }
    }

    /**
     * Earliest arrival at a passage that needs no day change: the departure of the nearest earlier
     * timed passage plus one second per passage between them. Passage 5 after a timed passage 3
     * departing 3600 gives 3602; passage 1, or a passage before which every passage is
     * interpolated, gives null.
     */
    private Integer getOraArrivoAPassaggioMinimaSenzaCambioGiornata(int passaggio) {
        if (percorso.size() < passaggio) {
            return null;
        }
        Integer passaggioPrecedenteNonInterpolato = null;
        for (int p = passaggio - 1; p >= 1; p--) {
            if (!percorso.get(p - 1).orarioInterpolato) {
                passaggioPrecedenteNonInterpolato = p;
                break;
            }
        }
        if (passaggioPrecedenteNonInterpolato != null) {
            return percorso.get(passaggioPrecedenteNonInterpolato - 1).oraPartenza + passaggio - passaggioPrecedenteNonInterpolato;
        }
        return null;
    }

    /**
     * Removes the first and last character when the text starts with "#", so "#3#" and "3" count
     * as the same track; bracketed and starred forms are compared as they are.
     */
    private boolean isSameTrack(String trackStr1, String trackStr2) {
        String track1Name = trackStr1.startsWith("#") ? trackStr1.substring(1, trackStr1.length() - 1) : trackStr1;
        String track2Name = trackStr2.startsWith("#") ? trackStr2.substring(1, trackStr2.length() - 1) : trackStr2;
        return track1Name.equals(track2Name);
    }

    /**
     * True if the train has a rotation entry at this locality. With showErrorMessage a
     * confirmation names the train and the locality, and only a result of 11 returns false so that
     * the change goes ahead.
     */
    private boolean isCorsaConnessa(IDTreno idt, int idLocalita, boolean showErrorMessage) {
        List<DatiTrenoCorrispondente> dtcList = interfacciaOrario.getManovre().getGiroTreni(idt);
        if (dtcList != null) {
            for (DatiTrenoCorrispondente dtc : dtcList) {
                if (dtc.idLocalita == idLocalita) {
                    if (showErrorMessage) {
                        isWaitingForUserFeedback = true;
                        int risposta = TrenoOptionPane.showConfirmDialog(editorOrario,
                                                      MessageFormat.format(testi.getString("OrarioFamigliaTableModel.corsaConnessa"),
                                                      interfacciaOrario.getTreni().getNumeroTreno(idt),
                                                      interfacciaOrario.getInfrastruttura().mapLocalita().get(idLocalita)),
                                                      "",
                                                      7);
                        isWaitingForUserFeedback = false;
                        return risposta != 11;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks train by train and stops at the first train still judged connected, so with messages on
     * the user may be asked once for each connected train. The parameter hides the field of the
     * same name.
     */
    private boolean isFamigliaConnessa(int idFamiglia, int idLocalita, boolean showErrorMessage) {
        for (IDTreno idt : interfacciaOrario.getFamiglie().getTreniFamiglia(idFamiglia)) {
            if (isCorsaConnessa(idt, idLocalita, showErrorMessage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Headers follow the logical layout; the same shifts as getValueAt turn the view column into
     * that layout, so the two must change together.
     */
    @Override
    public String getColumnName(int col) {
        if (col == 0) {
            return testi.getString("EditorOrario.posizioneC");
        } else if (col == 1) {
            return testi.getString("EditorOrario.localitaC");
        } else if (col == 2 && visualizzaArchi) {
            return testi.getString("EditorOrario.arcoC");
        } else if (col == 3 && visualizzaArchi) {
            return testi.getString("EditorOrario.arcoInversoC");
        } else if (col == 2 && !visualizzaArchi) {
            return testi.getString("EditorOrario.lineaC");
        }
        if (!visualizzaArchi) {
            col++;
        }

        if (col == 4) {
            return testi.getString("EditorOrario.tipoPassaggioC");
        } else if (col == 5) {
            return testi.getString("EditorOrario.oraArrivoC");
        } else if (col == 6) {
            return testi.getString("EditorOrario.oraPartenzaC");
        } else if (col == 7) {
            return testi.getString("EditorOrario.piazzamento1C");
        } else if (col == 8) {
            return testi.getString("EditorOrario.piazzamento2C");
        } else if (col == 9) {
            return testi.getString("EditorOrario.TDSC");
        } else if (col == 10) {
            return testi.getString("EditorOrario.TFminC");
        } else if (col == 11) {
            return testi.getString("EditorOrario.TFaddC");
        } else if (col == 12) {
            return testi.getString("EditorOrario.TFsuppC");
        } else if (col > 12 && col < 13 + listaAllungamentiSosta.size()) {
            DatiTipoAllungamento dta = listaAllungamentiSosta.get(col - 13);
            return MessageFormat.format(testi.getString("EditorOrario.TDSextraC"), dta.descrizione);
        } else if (col == 13 + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.TDPC");
        } else if (col == 14 + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.TPtecC");
        } else if (interfacciaOrario.getFamiglie().isAllungamentiPercentualiAdd(idFamiglia)) {
            if (col == 15 + listaAllungamentiSosta.size()) {
                return testi.getString("EditorOrario.TPaddPerc1C");
            } else if (col == 16 + listaAllungamentiSosta.size()) {
                return testi.getString("EditorOrario.TPaddPerc2C");
            }
        } else {
            if (col == 15 + listaAllungamentiSosta.size()) {
                return testi.getString("EditorOrario.TPaddC");
            }
            col++;
        }
        if (interfacciaOrario.getFamiglie().isAllungamentiPercentualiSupp(idFamiglia)) {
            if (col == 17 + listaAllungamentiSosta.size()) {
                return testi.getString("EditorOrario.TPsuppPerc1C");
            } else if (col == 18 + listaAllungamentiSosta.size()) {
                return testi.getString("EditorOrario.TPsuppPerc2C");
            }
        } else {
            if (col == 17 + listaAllungamentiSosta.size()) {
                return testi.getString("EditorOrario.TPsuppC");
            }
            col++;
        }
        // Extra running allowance headers, built the same way from the running list.
        if (col > 18 + listaAllungamentiSosta.size()
                && col < 19 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
            DatiTipoAllungamento dta = listaAllungamentiPercorrenza.get(
                    col - 19 - listaAllungamentiSosta.size());
            return MessageFormat.format(testi.getString("EditorOrario.TDPextraC"), dta.descrizione);
        } else if (col == 19 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.TPultC");
        } else if (col == 20 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.assimmetriaArrivoC");
        } else if (col == 21 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.assimmetriaPartenzaC");
        } else if (col == 22 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.arrivoPubblicatoC");
        } else if (col == 23 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.partenzaPubblicataC");
        } else if (col == 24 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.velocitaImpostazioneC");
        } else if (col == 25 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.velocitaImpostazioneInversaC");
        } else if (col == 26 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.velocitaMassimaC");
        } else if (col == 27 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.velocitaMassimaInversaC");
        } else if (col == 28 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.serviceCodeC");
        } else if (col == 29 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.serviceCodeInversoC");
        } else if (col == 30 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.velocitaMedia");
        } else {
            return "error";
        }
    }

    /**
     * View indices of the additional and supplementary running-time columns, whose negative values
     * are painted red. The line view with both percentage flags gives {14, 15, 16, 17}; the arc
     * view with neither gives {15, 16}. Allowance list sizes do not enter the count.
     */
    private Set<Integer> getIndiciColonneMargini() {
        Set<Integer> setCol = new HashSet<>();
        int c = 14 + (visualizzaArchi ? 1 : 0);
        setCol.add(c);
        if (interfacciaOrario.getFamiglie().isAllungamentiPercentualiAdd(idFamiglia)) {
            c++;
            setCol.add(c);
        }
        c++;
        setCol.add(c);
        if (interfacciaOrario.getFamiglie().isAllungamentiPercentualiSupp(idFamiglia)) {
            c++;
            setCol.add(c);
        }
        return setCol;
    }

    /**
     * Tool tips use the same column mapping as the headers; the track columns add a shared
     * explanation of the track markers on a second HTML line.
     */
    @Override
    public String getColumnToolTip(int col) {
        if (col == 0) {
            return testi.getString("EditorOrario.posizioneL");
        } else if (col == 1) {
            return testi.getString("EditorOrario.localitaL");
        } else if (col == 2 && visualizzaArchi) {
            return testi.getString("EditorOrario.arcoL");
        } else if (col == 3 && visualizzaArchi) {
            return testi.getString("EditorOrario.arcoInversoL");
        } else if (col == 2 && !visualizzaArchi) {
            return testi.getString("EditorOrario.lineaL");
        }
        if (!visualizzaArchi) {
            col++;
        }

        if (col == 4) {
            return testi.getString("EditorOrario.tipoPassaggioL");
        } else if (col == 5) {
            return testi.getString("EditorOrario.oraArrivoL");
        } else if (col == 6) {
            return testi.getString("EditorOrario.oraPartenzaL");
        } else if (col == 7) {
            return MessageFormat.format("<html>{0}<br/>{1}</html>", testi.getString("EditorOrario.piazzamento1L"), testi.getString("EditorOrario.spiegazionePiazzamenti"));
        } else if (col == 8) {
            return MessageFormat.format("<html>{0}<br/>{1}</html>", testi.getString("EditorOrario.piazzamento2L"), testi.getString("EditorOrario.spiegazionePiazzamenti"));
        } else if (col == 9) {
            return testi.getString("EditorOrario.TDSL");
        } else if (col == 10) {
            return testi.getString("EditorOrario.TFminL");
        } else if (col == 11) {
            return testi.getString("EditorOrario.TFaddL");
        } else if (col == 12) {
            return testi.getString("EditorOrario.TFsuppL");
        } else if (col > 12 && col < 13 + listaAllungamentiSosta.size()) {
            DatiTipoAllungamento dta = listaAllungamentiSosta.get(col - 13);
            return MessageFormat.format(testi.getString("EditorOrario.TDSextraL"), dta.descrizione);
        } else if (col == 13 + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.TDPL");
        } else if (col == 14 + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.TPtecL");
        } else if (interfacciaOrario.getFamiglie().isAllungamentiPercentualiAdd(idFamiglia)) {
            if (col == 15 + listaAllungamentiSosta.size()) {
                return testi.getString("EditorOrario.TPaddPerc1L");
            } else if (col == 16 + listaAllungamentiSosta.size()) {
                return testi.getString("EditorOrario.TPaddPerc2L");
            }
        } else {
            if (col == 15 + listaAllungamentiSosta.size()) {
                return testi.getString("EditorOrario.TPaddL");
            }
            col++;
        }
        if (interfacciaOrario.getFamiglie().isAllungamentiPercentualiSupp(idFamiglia)) {
            if (col == 17 + listaAllungamentiSosta.size()) {
                return testi.getString("EditorOrario.TPsuppPerc1L");
            } else if (col == 18 + listaAllungamentiSosta.size()) {
                return testi.getString("EditorOrario.TPsuppPerc2L");
            }
        } else {
            if (col == 17 + listaAllungamentiSosta.size()) {
                return testi.getString("EditorOrario.TPsuppL");
            }
            col++;
        }
        if (col > 18 + listaAllungamentiSosta.size()
                && col < 19 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
            DatiTipoAllungamento dta = listaAllungamentiPercorrenza.get(
                    col - 19 - listaAllungamentiSosta.size());
            return MessageFormat.format(testi.getString("EditorOrario.TDPextraL"), dta.descrizione);
        } else if (col == 19 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.TPultL");
        } else if (col == 20 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.assimmetriaArrivoL");
        } else if (col == 21 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.assimmetriaPartenzaL");
        } else if (col == 22 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.arrivoPubblicatoL");
        } else if (col == 23 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.partenzaPubblicataL");
        } else if (col == 24 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.velocitaImpostazioneL");
        } else if (col == 25 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.velocitaImpostazioneInversaL");
        } else if (col == 26 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.velocitaMassimaL");
        } else if (col == 27 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.velocitaMassimaInversaL");
        } else if (col == 28 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.serviceCodeL");
        } else if (col == 29 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.serviceCodeInversoL");
        } else if (col == 30 + listaAllungamentiPercorrenza.size() + listaAllungamentiSosta.size()) {
            return testi.getString("EditorOrario.velocitaMediaL");
        } else {
            return "error";
        }
    }

    /**
     * Stores the combo editor that getValueAt fills with the per-cell suggestion lists.
     */
    public void modelli(AutoComboBoxCellEditor acbce) {
        this.acbce = acbce;
    }

    /**
     * Walks the path once, pairing each entry with the previous one, then writes distance, minimum
     * and total times, commercial speed and allowance figures into the editor. Any exception, such
     * as an unset time, resets the fields to placeholders.
     */
    public void ricalcolaStatistiche() {

        try  {
            if (this.percorso == null) {
                return;
            }
            
            int distanzaTotale = 0,
                    tdpMinimo = 0,
                    tdsMinimo = 0,
                    tdpTotale = 0,
                    tdsTotale = 0,
                    totaleAllungamentiS = 0, // allungamenti di sosta totali
                    totaleAllungamentiP = 0, // allungamenti di percorrenza totali
                    allungamentiSAdd = 0, // allungamenti additivi di sosta alle fermate
                    allungamentiPAdd = 0; // allungamenti additivi di percorrenza sugli archi;
            DatiFamigliaPercorsoLocalita dfplPrec = null;

            Iterator<DatiFamigliaPercorsoLocalita> iDFPL = this.percorso.iterator();
            while (iDFPL.hasNext()) {

                DatiFamigliaPercorsoLocalita dfpl = iDFPL.next();
                if (dfpl.datiFamigliaPercorsoArco != null) {
                    // Distance sums the lengths of the stored arcs; an unknown arc id only prints
                    // a message and adds nothing.
                    DatiArco da = mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco);
                    if (da == null) {
                        System.out.println("Arco " + dfpl.datiFamigliaPercorsoArco.idArco + " inesistente?");
                    } else {
                        distanzaTotale += da.lunghezza;
                    }
                }
                if (dfplPrec != null) {
                    // Differences wrap by a day so a segment crossing midnight counts positive:
                    // departure 86000 and arrival 400 give 800.
                    tdpTotale += (dfpl.oraArrivo - dfplPrec.oraPartenza + 86400) % 86400;
                    if (dfplPrec.datiFamigliaPercorsoArco != null) {
                        // Minimum running time takes the arc's minimum when set, otherwise the
                        // actual running time.
                        if (dfplPrec.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo != null) {
                            tdpMinimo += dfplPrec.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo;
                        } else {
                            tdpMinimo += (dfpl.oraArrivo - dfplPrec.oraPartenza + 86400) % 86400;
                        }
                        if (dfplPrec.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale != null) {
                            allungamentiPAdd += dfplPrec.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale;
                        }

                    }
                    // Minimum dwell of the previous entry takes its stored minimum, otherwise its
                    // actual dwell when both times exist.
                    if (dfplPrec.tempoDiSostaMinimo != null) {
                        tdsMinimo += dfplPrec.tempoDiSostaMinimo;
                    } else if (dfplPrec.oraPartenza != null && dfplPrec.oraArrivo != null) {
                        tdsMinimo += (dfplPrec.oraPartenza - dfplPrec.oraArrivo + 86400) % 86400; // Stiamo ipotizzando soste sempre minori di un giorno...
                    }
                    if (dfpl.tempoDiSostaAddizionale != null) {
                        allungamentiSAdd += dfpl.tempoDiSostaAddizionale;
                    }
                }
                if (dfpl.oraPartenza != null && dfpl.oraArrivo != null) {
                    tdsTotale += (dfpl.oraPartenza - dfpl.oraArrivo + 86400) % 86400; // Stiamo ipotizzando soste sempre minori di un giorno...
                }
                // Dwell allowance is the actual dwell minus the minimum, without day wrap.
                if (dfpl.oraPartenza != null && dfpl.oraArrivo != null && dfpl.tempoDiSostaMinimo != null) {
                    totaleAllungamentiS += (dfpl.oraPartenza - dfpl.oraArrivo - dfpl.tempoDiSostaMinimo);
                }
                // Running allowance is the actual running time minus the arc minimum, counted only
                // when both times and the minimum exist.
                if (dfplPrec != null && dfplPrec.oraPartenza != null && dfpl.oraArrivo != null
                        && dfplPrec.datiFamigliaPercorsoArco != null && dfplPrec.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo != null) {
                    totaleAllungamentiP += (dfpl.oraArrivo - dfplPrec.oraPartenza - dfplPrec.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo);
                }

                dfplPrec = dfpl;
            }
            DecimalFormat df = new DecimalFormat("#.##");

            editorOrario.jTextTDPMinimo.setText(editorOrario.oraParser.format(tdpMinimo));
            // Commercial speed is distance over total run plus dwell time, times 3.6: 120000 over
            // 6000 gives 72.
            editorOrario.jTextVCommerciale.setText(df.format((double) distanzaTotale / (tdpTotale + tdsTotale) * 3.6));
            editorOrario.jTextFieldMST.setText(editorOrario.oraParser.format(tdsMinimo));
            editorOrario.jTextFieldTotTravelTime.setText(editorOrario.oraParser.format(tdpTotale + tdsTotale));
            editorOrario.jTextTotaleAllungamenti.setText(editorOrario.oraParser.format(totaleAllungamentiS + totaleAllungamentiP));
            editorOrario.jTextTotaleAllungamentiS.setText(editorOrario.oraParser.format(totaleAllungamentiS));
            editorOrario.jTextTotaleAllungamentiP.setText(editorOrario.oraParser.format(totaleAllungamentiP));

            // The radio button chooses whether percentages are relative to the actual total times
            // or to the minimum times.
            if (editorOrario.jRadioButtonAllungamentoSuTotale.isSelected()) {
                editorOrario.jTextAllungamentoPercentuale.setText(df.format((totaleAllungamentiS + totaleAllungamentiP) * 100.0 / (tdpTotale + tdsTotale)));
                if (tdsTotale != 0) {
                    editorOrario.jTextAllungamentoPercentualeS.setText(df.format((totaleAllungamentiS) * 100.0 / tdsTotale));
                } else {
                    editorOrario.jTextAllungamentoPercentualeS.setText("0");
                }
                editorOrario.jTextAllungamentoPercentualeP.setText(df.format((totaleAllungamentiP) * 100.0 / tdpTotale));
            } else {
                editorOrario.jTextAllungamentoPercentuale.setText(df.format((totaleAllungamentiS + totaleAllungamentiP) * 100.0 / (tdpMinimo + tdsMinimo)));
                if (tdsTotale != 0) {
                    editorOrario.jTextAllungamentoPercentualeS.setText(df.format((totaleAllungamentiS) * 100.0 / tdsMinimo));
                } else {
                    editorOrario.jTextAllungamentoPercentualeS.setText("0");
                }
                editorOrario.jTextAllungamentoPercentualeP.setText(df.format((totaleAllungamentiP) * 100.0 / tdpMinimo));
            }

        } catch (Exception ex) {
            editorOrario.jTextTDPMinimo.setText("hh:mm:ss");
            editorOrario.jTextVCommerciale.setText("");
            editorOrario.jTextTotaleAllungamenti.setText("");
            editorOrario.jTextAllungamentoPercentuale.setText("");
            editorOrario.jTextTotaleAllungamentiS.setText("");
            editorOrario.jTextAllungamentoPercentualeS.setText("");
            editorOrario.jTextTotaleAllungamentiP.setText("");
            editorOrario.jTextAllungamentoPercentualeP.setText("");
        }
    }

    /**
     * Dwell of a stop in seconds, wrapped past midnight: arrival 86300 and departure 100 give 200.
     * Non-stops give "#" and a missing time gives empty text. The parameter hides the field of the
     * same name.
     */
    private String calcolaSosta(int row, LinkedList<DatiFamigliaPercorsoLocalita> percorso) {
        DatiFamigliaPercorsoLocalita dp = percorso.get(row);
        if (!dp.tipoPassaggio.isFermata()) {
            return "#";
        } else if (dp.oraPartenza != null && dp.oraArrivo != null) {
            long i = ((dp.oraPartenza - dp.oraArrivo) + 86400) % 86400;
            return Long.toString(i);
        } else {
            return "";
        }
    }

    /**
     * Builds both default-track lists in family order, one entry per passage, from the station
     * matrices. An arc stored on a passage leads to the next one, so the previous passage's arc
     * enters the station and the passage's own arc leaves it.
     */
    private void calcolaPiazzamentiDefault() {
        listaPiazzamentiDefault1 = new LinkedList<>();
        listaPiazzamentiDefault2 = new LinkedList<>();

        Integer idArco1Prec = null;
        Integer idArco2Prec = null;
        for (DatiFamigliaPercorsoLocalita dfpl : percorso) {
            Integer idArco1 = null, idArco2 = null;
            if (dfpl.datiFamigliaPercorsoArco != null) {
                idArco1 = dfpl.datiFamigliaPercorsoArco.idArco;
                idArco2 = dfpl.datiFamigliaPercorsoArco.idArcoInverso;
            }
            MatriciStazione ms = interfacciaOrario.getInfrastruttura().getMatriciStazione(dfpl.idLocalita);
            // Forward: entering arc, leaving arc and the passage type.
            Integer idBinario1 = ms.leggiSceltaDefaultBinario(idArco1Prec, idArco1, dfpl.tipoPassaggio, false);
            // With no default but both arcs known, a matching straight or branch itinerary stores
            // 0, which the track columns treat as having no track.
            if (idBinario1 == null && idArco1Prec != null && idArco1 != null) {
                for (DatiItinerarioDrittaBivio didb : interfacciaOrario.getInfrastruttura().getItinerariDrittaBivio(dfpl.idLocalita)) {
                    if (didb.idArcoIngresso == idArco1Prec && didb.idArcoUscita == idArco1) {
                        idBinario1 = 0;
                    }
                }
            }
            // Reverse: the own inverse arc enters and the previous inverse arc leaves, with the
            // passage type inverted, since a symmetric train travels the other way.
            Integer idBinario2 = ms.leggiSceltaDefaultBinario(idArco2, idArco2Prec, TipoPassaggio.inverti(dfpl.tipoPassaggio), false);
            if (idBinario2 == null && idArco2 != null && idArco2Prec != null) {
                for (DatiItinerarioDrittaBivio didb : interfacciaOrario.getInfrastruttura().getItinerariDrittaBivio(dfpl.idLocalita)) {
                    if (didb.idArcoIngresso == idArco2 && didb.idArcoUscita == idArco2Prec) {
                        idBinario2 = 0;
                    }
                }
            }

            listaPiazzamentiDefault1.addLast(idBinario1);
            listaPiazzamentiDefault2.addLast(idBinario2);
            // These arcs become the entering arcs of the next passage.
            idArco1Prec = idArco1;
            idArco2Prec = idArco2;
        }

    }

    protected IDTreno getTrenoVisualizzato() {
        return this.idOrarioTrenoVisualizzato;

    }

    /**
     * The overridden fireTableDataChanged reloads the path before listeners repaint for the new
     * train.
     */
    protected void setTrenoVisualizzato(IDTreno idTreno) {
        this.idOrarioTrenoVisualizzato = idTreno;
        fireTableDataChanged();
    }

    /**
     * View row to list index and back, as the map is its own inverse. Only a symmetric train
     * reverses: with five rows, row 0 is index 4 and row 4 is index 0.
     */
    private int getRow(int row) {
        if (idOrarioTrenoVisualizzato == null) {
            return row;
        } else if (idOrarioTrenoVisualizzato.getProgressivaTrenoFamiglia() != null) {
            return row;
        } else {
            return percorso.size() - row - 1;
        }
    }

    /**
     * Converte un orario della famiglia nell'orario del treno indicato.
     */
    public int traslaDaFamigliaATreno(IDTreno idTreno, int idFamiglia, int passaggio, int ora, boolean partenza) {
        // Forward trains add the first train's departure and cadence times progressive: first
        // departure 21600, cadence 3600, progressive 2 and family time 600 give 29400. Symmetric
        // trains mirror the time against the arrival at the last passage, add their own start and
        // cadence and remove the asymmetry: 25200 + 3000 - 600 + 3600 - 0 gives 31200.
        if (idTreno == null) {
            return ora;
        }
        // A train of another family is refused with an exception.
        if (idTreno.getIDFamiglia() != idFamiglia) {
            throw new UnsupportedOperationException("Il treno non appartiene alla famiglia corrente");
        }
        int cadenza = interfacciaOrario.getFamiglie().getCadenzaFamiglia(idFamiglia);
        final Integer progressiva = idTreno.getProgressivaTrenoFamiglia();
        if (progressiva != null) {
            int oraPartenza = interfacciaOrario.getFamiglie().getPartenzaPrimoTreno(idFamiglia);
            return ora + oraPartenza + cadenza * progressiva;
        }
        final Integer progressivaSimm = idTreno.getProgressivaTrenoFamigliaSimmetrico();
        int partenzaPrimoTrenoSimm = interfacciaOrario.getFamiglie().getPartenzaPrimoTrenoSimmetrico(idFamiglia);
        // Arrival at the last passage is the family's total running time, the axis of the mirror.
        int tdp = percorso.getLast().oraArrivo;
        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
        if (partenza) {
            return partenzaPrimoTrenoSimm + tdp - ora + cadenza * progressivaSimm - dfpl.assimmetriaPartenza;
        } else {
            return partenzaPrimoTrenoSimm + tdp - ora + cadenza * progressivaSimm - dfpl.assimmetriaArrivo;
        }
    }

    /**
     * Converte un orario del treno indicato nell'orario della famiglia.
     */
    public int traslaDaTrenoAFamiglia(IDTreno idTreno, int idFamiglia, int passaggio, int ora, boolean partenza) {
        // Inverse of traslaDaFamigliaATreno. The mirror formula is its own inverse, so train time
        // 31200 with the same figures gives back 25200 + 3000 - 31200 + 3600 = 600.
        if (idTreno == null) {
            return ora;
        }
        if (idTreno.getIDFamiglia() != idFamiglia) {
            throw new UnsupportedOperationException("Il treno non appartiene alla famiglia corrente");
        }
        int cadenza = interfacciaOrario.getFamiglie().getCadenzaFamiglia(idFamiglia);
        final Integer progressiva = idTreno.getProgressivaTrenoFamiglia();
        if (progressiva != null) {
            int oraPartenza = interfacciaOrario.getFamiglie().getPartenzaPrimoTreno(idFamiglia);
            return ora - oraPartenza - cadenza * progressiva;
        }
        final Integer progressivaSimm = idTreno.getProgressivaTrenoFamigliaSimmetrico();
        int partenzaPrimoTrenoSimm = interfacciaOrario.getFamiglie().getPartenzaPrimoTrenoSimmetrico(idFamiglia);
        int tdp = percorso.getLast().oraArrivo;
        DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
        if (partenza) {
            return tdp + partenzaPrimoTrenoSimm - ora + cadenza * progressivaSimm - dfpl.assimmetriaPartenza;
        } else {
            return tdp + partenzaPrimoTrenoSimm - ora + cadenza * progressivaSimm - dfpl.assimmetriaArrivo;
        }
    }

    /**
     * Restituisce il testo invariato.
     */
    private String formatta(String s, boolean interpolato) {
        return s;
    }

    /**
     * The row is used as a list index without getRow, so in the symmetric view it refers to the
     * passage in family order.
     */
    @Override
    public boolean isRigaValoreInterpolato(int row) {
        if (row >= 0 && percorso != null && row < percorso.size()) {
            return percorso.get(row).orarioInterpolato;
        } else {
            return false;
        }
    }

    /**
     * True only for additional or supplementary running-time columns whose displayed text parses
     * as a negative integer, such as "-30"; totals, "#" and empty cells never qualify. Calling
     * getValueAt also refreshes the combo suggestions of the cell.
     */
    private boolean hasCustomColor(int row, int col) {
        Set<Integer> setCol = getIndiciColonneMargini();
        if (!setCol.contains(col)) {
            return false;
        }
        String str = (String) getValueAt(row, col);
        if (str == null) {
            return false;
        }
        Integer val = null;
        try {
            val = Integer.parseInt(str);
        } catch (Exception e) {}
        if (val == null) {
            return false;
        }
        if (val < 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Priority: calculation state of the minimum running-time column, then rows outside the viewed
     * train's run, then negative margins.
     */
    @Override
    public Color getCustomBackgroundColor(int row, int col) {
        // View index of the minimum technical running-time column in both layouts; the last row
        // has no segment.
        if (col == 13 + listaAllungamentiSosta.size() + (visualizzaArchi ? 1 : 0) && row < percorso.size() - 1) {
            // The state is asked for the stations around the segment, the previous one when
            // present, the current and the next, together with the family's time and folder;
            // outdated segments turn orange and uncalculated ones darker yellow.
            Set<String> stationUUID = new HashSet<>();
            // Fetched fresh from the families service, hiding the cached field, and indexed by the
            // view row directly.
            List<DatiFamigliaPercorsoLocalita> percorso = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia);
            if (row > 0) {
                stationUUID.add(interfacciaOrario.getInfrastruttura().mapLocalita().get(percorso.get(row - 1).idLocalita).uuid);
            }
            stationUUID.add(interfacciaOrario.getInfrastruttura().mapLocalita().get(percorso.get(row).idLocalita).uuid);
            stationUUID.add(interfacciaOrario.getInfrastruttura().mapLocalita().get(percorso.get(row + 1).idLocalita).uuid);
            RTCState state = TrilogyManager.getRTCState(stationUUID, interfacciaOrario.getFamiglie().getRTCTime(idFamiglia), interfacciaOrario.getFamiglie().getRTCFolder(idFamiglia));
            if (state == RTCState.OUTDATED) {
                return new Color(255, 102, 0);
            } else if(state == RTCState.UNCALCULATED) {
                return Color.YELLOW.darker();
            }
        }
        if (idOrarioTrenoVisualizzato != null && isShorterCoursesRow(row)) {
            return Color.red.darker().darker();
        }
        return hasCustomColor(row, col) ? Color.RED : null;
    }

    /**
     * Rows outside the viewed train's run get grey text; negative margins get white text over the
     * red background.
     */
    @Override
    public Color getCustomForegroundColor(int row, int col) {
        if (idOrarioTrenoVisualizzato != null && isShorterCoursesRow(row)) {
            return Color.gray.darker();
        }
        return hasCustomColor(row, col) ? Color.WHITE : null;
    }

    /**
     * Rows the viewed train does not run. A forward train uses row + 1 as the passage; a symmetric
     * train reverses rows. With ten rows, from passage 3 and to passage 8, rows 0, 1, 8 and 9 are
     * shaded either way.
     */
    private boolean isShorterCoursesRow(int row) {
        if (idOrarioTrenoVisualizzato.getProgressivaTrenoFamigliaSimmetrico() == null) {
            return interfacciaOrario.getTreni().getDaPassaggioFamiglia(idOrarioTrenoVisualizzato) > row + 1
                    || interfacciaOrario.getTreni().getAPassaggioFamiglia(idOrarioTrenoVisualizzato) < row + 1;
        } else {
            return percorso.size() - interfacciaOrario.getTreni().getAPassaggioFamiglia(idOrarioTrenoVisualizzato) > row
                    || percorso.size() - interfacciaOrario.getTreni().getDaPassaggioFamiglia(idOrarioTrenoVisualizzato) < row;
        }
    }

    /**
     * @return the percorso
     */
    protected LinkedList<DatiFamigliaPercorsoLocalita> getPercorso() {
        // Returns the cached list itself, so any change made through it shows in the table.
        return percorso;
    }

    /**
     * @param percorso the percorso to set
     */
    protected void setPercorso(LinkedList<DatiFamigliaPercorsoLocalita> percorso) {
        // A null path is refused. The default-track caches are dropped only when the row count
        // changes; a path of the same size keeps them until setValueAt clears them or a read finds
        // them too short.
        Preconditions.checkNotNull(percorso);
        if (this.percorso != null && this.percorso.size() != percorso.size()) {
            listaPiazzamentiDefault1 = null;
            listaPiazzamentiDefault2 = null;
        }
        this.percorso = percorso;
    }

}
