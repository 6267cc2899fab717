package com.cymelia.occupazioneBinari;

import com.cymelia.fondamentali.Exportable;
import com.cymelia.fondamentali.Pair;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.manovre.ConflittoCorrispondenzeException;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.PiazzamentoException;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TrenoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JCheckBoxMenuItem;

public class OccupazioneBinariPanel extends javax.swing.JPanel implements Exportable{

        private IDatiLocalita localita;
	private IDatiTipoCodice tipoCodice;
	private Set<Integer> setCollezioni;
	private Collection<IDTreno> treniFiltrati;
        private ResourceBundle testi;
        private OccupazioneBinariForm obf;
	private InterfacciaOrario interfacciaOrario;
	protected java.util.List<DatiOccupazioneBinario> listaOccupazioniBinario;
	private TrenoPassaggio trenoSelezionato;
	private Point startRettangoloSelezione = null, endRettangoloSelezione = null;
	private Set<IDTreno> setTreniSelezionati = null;
	private Set<TrenoPassaggio> setTrenoPassaggioSelezionati = null;
	private JCheckBoxMenuItem jMenuItemPasseggeri;

    /**
     * Handler per click del mouse sul menu contestuale
     * Attiva / disattiva la corrispondenza dei passeggeri per il treno
     * @param evt 
     */
    private void jMenuItemPasseggeriActionPerformed(java.awt.event.ActionEvent evt) {
	// This toggles passenger correspondence only on the connection entry that matches both the
	// selected train and its exact passage. The loop stops at the first match.
	if(trenoSelezionato == null)
	    return;
	for(DatiTrenoCorrispondente dtc : interfacciaOrario.getManovre().getGiroTreniLoc(localita.getID())){
	    TrenoPassaggioCorrispondenza trenoPassaggio = dtc.findTrenoPassaggioCorrispondenza(trenoSelezionato.getIDTreno());
	    if(trenoPassaggio != null && trenoPassaggio.getPassaggio() == trenoSelezionato.getPassaggio()){
		trenoPassaggio.corrispondenzaPasseggeri = jMenuItemPasseggeri.isSelected();
		try {
		    // The change is written to the entry object first and then saved back through
		    // setGiroTreni. If saving fails, it is only logged.
		    interfacciaOrario.getManovre().setGiroTreni(dtc);
		    interfacciaOrario.getAzioniManager().commitGruppoAzioni();
		} catch (PermessiException | ConflittoCorrispondenzeException ex) {
		    Logger.getLogger(OccupazioneBinariPanel.class.getName()).log(Level.SEVERE, null, ex);
		}

		break;
	    }
	}
    }

    private void jMenuItemPasseggeriItemStateChanged(java.awt.event.ItemEvent evt) {
    }

    /**
     * Restituisce l'orario più piccolo fra quelli forniti, opportunamente traslati
     * per tenere conto di un eventuale spostamento del treno a 24 ore in avanti
     * @param t1
     * @param t2
     * @param offsetGiornata2
     * @return 
     */
    private Integer getEarliest(Integer t1, Integer t2, Integer offsetGiornata2){
	// Only t2 gets the day offset; t1 is an accumulated result and is already shifted. If the
	// offset is null, t2 is returned unshifted when t1 is null, but it is ignored completely when
	// t1 is present.
	if(t1 == null){
	    if(t2 == null)
		return null;
	    else
		return t2+(offsetGiornata2 == null ? 0 : offsetGiornata2*86400);
	}
	else{
	    if(t2 == null || offsetGiornata2 == null)
		return t1;
	    else{
		//si sincronizzano gli orari
		t2 = t2 + offsetGiornata2*86400;
		return t1 < t2 ? t1 : t2;
	    }
	}
    }
    
    /**
     * Restituisce l'orario più grande fra quelli forniti, opportunamente traslati
     * per tenere conto di un eventuale spostamento del treno a 24 ore in avanti
     * @param t1
     * @param t2
     * @param offsetGiornata2
     * @return 
     */
    private Integer getLatest(Integer t1, Integer t2, Integer offsetGiornata2){
	if(t1 == null){
	    if(t2 == null)
		return null;
	    else
		return t2+(offsetGiornata2 == null ? 0 : offsetGiornata2*86400);
	}
	else{
	    if(t2 == null || offsetGiornata2 == null)
		return t1;
	    else{
				// The offset is in days and is converted to seconds, e.g. 3600 with offset 1
				// becomes 90000. Both getEarliest and getLatest must apply the same shift, or the
				// range checks in the connection handler compare different scales.
				t2 = t2 + offsetGiornata2*86400;
		return t1 > t2 ? t1 : t2;
	    }
	}
    }
    
    /**
     * Scorre le liste di occupazione dei binari per trovare i riferimenti ad un
     * certo trenoPassaggio e restituire un Pair<OffsetGiorni arrivo, OffsetGiorni partenza>
     * @param tp
     * @return 
     */
    private Pair<Integer, Integer> getOffsetGiornata(TrenoPassaggio tp){
	// These stay null if tp never appears in an arrival or departure list. In that case
	// getEarliest/getLatest leave the running value unshifted. If tp appears in several
	// occupations, the last match wins.
	Integer arrivalDay = null, departureDay = null;
	for(DatiOccupazioneBinario dob : listaOccupazioniBinario){
	    for(DescrittoreTreno dt : dob.descrittoreArrivo)
		if(Objects.equals(dt.trenoPassaggio.idTreno, tp.getIDTreno()) && dt.trenoPassaggio.passaggio == tp.getPassaggio()){
		    arrivalDay = dt.trenoPassaggio.giornata;
		    break;
		}
	    for(DescrittoreTreno dt : dob.descrittorePartenza)
		if(Objects.equals(dt.trenoPassaggio.idTreno, tp.getIDTreno()) && dt.trenoPassaggio.passaggio == tp.getPassaggio()){
		    departureDay = dt.trenoPassaggio.giornata;
		    break;
		}
	}
	return new Pair<>(arrivalDay, departureDay);
    }
    
    /**
     * Crea una connection fra tutti i treni selezionati, se possibile.
     * @param evt 
     */
    private void jMenuItemCreateConnectionSelectedAreaActionPerformed(java.awt.event.ActionEvent evt) {
	Set<TrenoPassaggio> tpSet = getSetTrenoPassaggioSelezionatiSenzaTransiti();
	Map<Integer, Set<TrenoPassaggio>> mapPerBinario = new HashMap<>();
	Integer orarioPrimoArrivo = null, orarioUltimoArrivo = null, orarioPrimaPartenza = null, orarioUltimaPartenza = null;
	for(TrenoPassaggio tp : tpSet){
	    Pair<Integer, Integer> offsetGiornata = getOffsetGiornata(tp);
	    // The route index is passaggio minus 1, so passaggio is 1-based. Each element is cast to
	    // DatiPercorsoLocalita and relies on the route holding only that type.
	    DatiPercorsoLocalita dpl = (DatiPercorsoLocalita)interfacciaOrario.getTreni().getPercorso(tp.getIDTreno()).get(tp.getPassaggio() - 1);
	    orarioPrimaPartenza = getEarliest(orarioPrimaPartenza, dpl.oraPartenza, offsetGiornata.getValue());
	    orarioPrimoArrivo = getEarliest(orarioPrimoArrivo, dpl.oraArrivo, offsetGiornata.getKey());
	    orarioUltimaPartenza = getLatest(orarioUltimaPartenza, dpl.oraPartenza, offsetGiornata.getValue());
	    orarioUltimoArrivo = getLatest(orarioUltimoArrivo, dpl.oraArrivo, offsetGiornata.getKey());
	    Integer idBinario = ((DatiPercorsoLocalita)interfacciaOrario.getTreni().getPercorso(tp.getIDTreno()).get(tp.getPassaggio() - 1)).idBinarioPiazzamento;
	    if(idBinario == null){
		// Passaggio 1 has no preceding element and so no incoming arc. For later passages the arc
		// stored on the previous locality is the one leading into this station.
		DatiPercorsoArco dpaIn = (tp.getPassaggio() == 1) ? null : ((DatiPercorsoLocalita)interfacciaOrario.getTreni().getPercorso(tp.getIDTreno()).get(tp.getPassaggio() - 2)).datiPercorsoArco;
		DatiPercorsoArco dpaOut = ((DatiPercorsoLocalita)interfacciaOrario.getTreni().getPercorso(tp.getIDTreno()).get(tp.getPassaggio() - 1)).datiPercorsoArco;
		Integer idArcoIn = dpaIn == null ? null : dpaIn.idArco;
		Integer idArcoOut = dpaOut == null ? null : dpaOut.idArco;
		List<Integer> binariDefault = interfacciaOrario.getInfrastruttura().getMatriciStazione(localita.getID()).leggiSceltaDefaultBinari(idArcoIn, idArcoOut, ((DatiPercorsoLocalita)interfacciaOrario.getTreni().getPercorso(tp.getIDTreno()).get(tp.getPassaggio() - 1)).tipoPassaggio, false);
		if(binariDefault == null || binariDefault.isEmpty()){
		    TrenoOptionPane.showMessageDialog(obf, testi.getString("OccupazioneBinari.defaultPlatformIgnoto"), "", 2);
		    return;
		}
		// When a passage has no explicit track placement, the first default track for its in/out
		// arcs decides which group it falls into.
		idBinario = binariDefault.get(0);
	    }
	    // Passages are grouped by track so that a connection spanning more than one track can be
	    // refused below.
	    if(!mapPerBinario.containsKey(idBinario))
		mapPerBinario.put(idBinario, new HashSet<>());
	    mapPerBinario.get(idBinario).add(tp);
	}
	// This is reached only when the selection holds no passages other than transits.
	if(mapPerBinario.isEmpty())
	    return;
	if(mapPerBinario.size() > 1){
	    TrenoOptionPane.showMessageDialog(obf, testi.getString("OccupazioneBinari.treniSuBinariDiversiSelezionati"), "", 2);
	    return;
	}
	// A connection needs at least one arriving and one departing train. These nulls mean no
	// selected passage had that time.
	if(orarioPrimoArrivo == null){
	    TrenoOptionPane.showMessageDialog(obf, testi.getString("OccupazioneBinari.trenoInArrivoMancante"), "", 2);
	    return;
	}
	if(orarioPrimaPartenza == null){
	    TrenoOptionPane.showMessageDialog(obf, testi.getString("OccupazioneBinari.trenoInPartenzaMancante"), "", 2);
	    return;
	}
	// Both times carry their day offset times 86400 seconds. A departure at 00:10 on the next day
	// (600 + 86400) is therefore later than an arrival at 23:50 (85800). Without the shift, that
	// pair would be rejected here.
	if(orarioPrimaPartenza < orarioPrimoArrivo){
	    TrenoOptionPane.showMessageDialog(obf, testi.getString("OccupazioneBinari.primoTrenoConnectionNonArrivo"), "", 2);
	    return;
	}
	if(orarioUltimaPartenza < orarioUltimoArrivo){
	    TrenoOptionPane.showMessageDialog(obf, testi.getString("OccupazioneBinari.ultimoTrenoConnectionNonArrivo"), "", 2);
	    return;
	}
	createConnection(tpSet);
	// The selection rectangle is cleared and the view rebuilt, so stale highlights do not remain
	// after the timetable has changed.
	startRettangoloSelezione = null;
	endRettangoloSelezione = null;
	setIDLocalitaCollezioniTreni (localita, setCollezioni, treniFiltrati);
    }

    /**
     * Sposta i treni selezionati sul binario specificato in una finestra di
     * dialogo
     * @param evt 
     */
    private void jMenuItemMoveToTrackActionPerformed(java.awt.event.ActionEvent evt) {
	Map<Integer, DatiBinario> mapDatiBinario = interfacciaOrario.getInfrastruttura().getBinariStazione(localita.getID());
	TreeMap<Integer, DatiBinario> tmBinari = new TreeMap<>();
	List<String> temp = new ArrayList<>();
	for(DatiBinario db : mapDatiBinario.values()){
	    tmBinari.put(db.posizione, db);
	}
	for(DatiBinario db : tmBinari.values()){
	    String s = db.getDescrizione(tipoCodice);
	    temp.add(s);
	}
	// temp.get(0) throws if the station has no tracks. The choices are listed in track position
	// order because of the TreeMap.
	Object o = TrenoOptionPane.showInputDialog(obf, testi.getString("OccupazioneBinari.binarioDestinazione"), "", 5, null, temp.toArray(), temp.get(0));
	if(o != null){
	    interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
	    // The chosen text is mapped back by comparing descriptions. If two tracks share a
	    // description, the trains are placed on each of them in turn, and the last one wins.
	    for(DatiBinario db : mapDatiBinario.values()){
		String s = db.getDescrizione(tipoCodice);
		if(s.equals(o.toString())){
		    for(TrenoPassaggio tp : setTrenoPassaggioSelezionati){
			try {
			    interfacciaOrario.getTreni().setPiazzamento(tp.getIDTreno(), tp.getPassaggio(), db.idBinario);
			} catch (PermessiException | PiazzamentoException ex) {
			    // Returning here skips the commit, so the action group opened above is left
			    // uncommitted. Placements already applied to earlier passages stay applied.
			    TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", 2);
			    return;
			}
		    }
		}
	    }
	    interfacciaOrario.getAzioniManager().commitGruppoAzioni();
	}
	startRettangoloSelezione = null;
	endRettangoloSelezione = null;
	setIDLocalitaCollezioniTreni (localita, setCollezioni, treniFiltrati);
    }

    /**
     * Rimuove la corrispondenza dai treni
     * @param evt 
     */
    private void jMenuItemRemoveConnectionsActionPerformed(java.awt.event.ActionEvent evt) {
	Set<DatiTrenoCorrispondente> dtcSet = getGiriSelezionati();
	if(!dtcSet.isEmpty()){
	    interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
	    for(DatiTrenoCorrispondente dtc : dtcSet){
		try {
		    interfacciaOrario.getManovre().eliminaGiroTreni(dtc.getIDCorrispondenza());
		} catch (PermessiException ex) {
		    // The group is committed before returning, so eliminations done before the failure are
		    // kept.
		    interfacciaOrario.getAzioniManager().commitGruppoAzioni();
		    TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", 2);
		    return;
		}
	    }
	    interfacciaOrario.getAzioniManager().commitGruppoAzioni();
	}
	startRettangoloSelezione = null;
	endRettangoloSelezione = null;
	setIDLocalitaCollezioniTreni (localita, setCollezioni, treniFiltrati);
    }

    private void jMenuItemRimuoviTrenoDaGiroActionPerformed(java.awt.event.ActionEvent evt) {
	scollegaTreni(trenoSelezionato);
	setIDLocalitaCollezioniTreni (localita, setCollezioni, treniFiltrati);
    }

    private void jMenuItemRimuoviFamigliaDaGiroActionPerformed(java.awt.event.ActionEvent evt) {
	// trenoSelezionato is not null-checked here, unlike the passengers handler.
	if(trenoSelezionato.getIDTreno().isTrenoSingolo()){
	    TrenoOptionPane.showMessageDialog(obf, testi.getString("OccupazioneBinari.trenoFuoriFamiglia"), "", 2);
	    return;
	}
	scollegaTreniFamiglia(trenoSelezionato);
    }

    private void jMenuItemTurnaroundsBlockedTracksActionPerformed (java.awt.event.ActionEvent evt) {
		obf.ob.giriAutomaticiBinariBloccati(getDatiOccupazioneBinarioAreaSelezione());
	}

	private void jMenuItemTurnaroundsFreeTracksActionPerformed (java.awt.event.ActionEvent evt) {
		obf.ob.giriAutomaticiFree(getDatiOccupazioneBinarioAreaSelezione());
	}

	/**
	 * A track occupation is included once if any selected non-transit passage arrives or departs
	 * on it. The added flag prevents it from being added twice.
	 */
	private List<DatiOccupazioneBinario> getDatiOccupazioneBinarioAreaSelezione () {
		List<DatiOccupazioneBinario> dobList = new ArrayList<>();
		Set<TrenoPassaggio> tpSet = getSetTrenoPassaggioSelezionatiSenzaTransiti();
		for (DatiOccupazioneBinario dob : listaOccupazioniBinario) {
			boolean added = false;
			for (DescrittoreTreno dt : dob.descrittoreArrivo) {
				if (tpSet.contains(dt.trenoPassaggio.toTrenoPassaggio())) {
					dobList.add(dob);
					added = true;
					break;
				}
			}
			if (!added) {
				for (DescrittoreTreno dt : dob.descrittorePartenza) {
					if (tpSet.contains(dt.trenoPassaggio.toTrenoPassaggio())) {
						dobList.add(dob);
						added = true;
						break;
					}
				}
			}
		}
		return dobList;
	}

    private void createConnection(Set<TrenoPassaggio> tpSet){
	interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
	for(TrenoPassaggio tp : tpSet){
	    // Any existing connection on a selected passage is removed first, so each passage ends up
	    // in only the new connection.
	    DatiTrenoCorrispondente dtc = interfacciaOrario.getManovre().getGiroTreni(tp.getIDTreno(), tp.getPassaggio());
	    if(dtc != null){
		try {
		    interfacciaOrario.getManovre().eliminaGiroTreni(dtc.getIDCorrispondenza());
		} catch (PermessiException e) {
		    // Committing on failure keeps whatever removals already succeeded, as one undoable
		    // group.
		    interfacciaOrario.getAzioniManager().commitGruppoAzioni();
		    TrenoOptionPane.showMessageDialog(obf, e.getMessage(), "", 2);
		    return;
		} catch (Exception e) {
		    interfacciaOrario.getAzioniManager().commitGruppoAzioni();
		    TrenoOptionPane.showMessageDialog(obf, testi.getString("OccupazioneBinari.erroreGenericoCreazioneConnection"), "", 2);
		    return;
		}
	    }
	}
	//A questo punto i treni non sono più in connection
	DatiTrenoCorrispondente newDtc = interfacciaOrario.getManovre().creaGiroTreni();
	newDtc.idLocalita = localita.getID();
	for(TrenoPassaggio tp : tpSet){
	    // A departure is added only if the route continues past this passage. An arrival is added
	    // only if this is not the first locality. A middle passage therefore appears in both
	    // lists.
	    if(interfacciaOrario.getTreni().getPercorso(tp.getIDTreno()).size() > tp.getPassaggio())
		newDtc.idTreniInPartenza.add(new TrenoPassaggioCorrispondenza(tp.getIDTreno(), tp.getPassaggio(), TrenoPassaggioCorrispondenza.Stato.IN_PARTENZA, false));
	    if(tp.getPassaggio() > 1)
		newDtc.idTreniInArrivo.add(new TrenoPassaggioCorrispondenza(tp.getIDTreno(), tp.getPassaggio(), TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO, false));
	}
	try {
	    if(interfacciaOrario.getManovre().isConnectionBilanciata(newDtc)){
		interfacciaOrario.getManovre().setGiroTreni(newDtc);
	    }
	    else{
		// For an unbalanced connection the user is asked to confirm. On any other response nothing
		// is set, but the removals above are still committed at the end.
		int response = TrenoOptionPane.showConfirmDialog(obf, testi.getString("OccupazioneBinari.warningNumeroTreniArrivoPartenzaDiverso"), "", 7, 4);
		if(response == 11)
		    interfacciaOrario.getManovre().setGiroTreni(newDtc, false);
	    }
	} catch (ConflittoCorrispondenzeException | PermessiException e) {
	    interfacciaOrario.getAzioniManager().commitGruppoAzioni();
	    TrenoOptionPane.showMessageDialog(obf, e.getMessage(), "", 2);
	    return;
	} catch (Exception e) {
	    interfacciaOrario.getAzioniManager().commitGruppoAzioni();
	    TrenoOptionPane.showMessageDialog(obf, testi.getString("OccupazioneBinari.erroreGenericoCreazioneConnection"), "", 2);
	    return;
	}
	interfacciaOrario.getAzioniManager().commitGruppoAzioni();
    }
    
    private String getListaTreniSelezionatiComeStringa(){
	// The result is null when nothing is selected, and Ctrl+C then copies an empty string.
	if(setTreniSelezionati == null || setTreniSelezionati.isEmpty())
	    return null;
	List<String> listTreni = new ArrayList<>();
	for(IDTreno idt : setTreniSelezionati)
	    listTreni.add(interfacciaOrario.getTreni().getNumeroTreno(idt));
	// Train numbers are sorted without regard to case and joined with ", ", e.g. "IC5, r12".
	Collections.sort(listTreni, String.CASE_INSENSITIVE_ORDER);
	String retStr = null;
	for(String nt : listTreni){
	    if(retStr == null)
		retStr = "";
	    else
		retStr = retStr + ", ";
	    retStr = retStr + nt;
	}
	return retStr;
    }
    
    void formKeyPressed(KeyEvent evt){
	if(evt.getKeyCode() == KeyEvent.VK_C && (evt.getModifiers() & KeyEvent.CTRL_MASK) != 0){
	    String treniSel = getListaTreniSelezionatiComeStringa();
	    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	    clipboard.setContents(new StringSelection(treniSel == null ? "" : treniSel), null);
	}
    }
    
}
