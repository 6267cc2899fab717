/*
 * Table model for the precedence rows: train 1 number, train 2 number, locality description and
 * the estimated track name, which is the only editable column. Rows come in through setReport.
 * Each accepted track edit updates the row and is queued in listaModifiche, and salva applies the
 * queue as one group of timetable actions. The queue is cleared only when every placement
 * succeeded.
 */
package com.cymelia.ot;

import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.PiazzamentoException;
import com.cymelia.strutture.DatiBinario;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

public class LocalizzazionePrecedenzeTM extends AbstractTableModel
{
	private LinkedList<LocalizzazionePrecedenzeReport> listConflitti;
	private DBConnector con;
	private InterfacciaOrario interfacciaOrario;
	/**
	 * Localities keyed by id, used only for the description column; set with each report.
	 */
	private Map<Integer, DatiLocalitaFileSimulazione> mDLZS;
	private int idTipoCodice;
	
	/**
	 * Pending track edits, in the order they were made; each entry carries only the pass, the
	 * train and the track id.
	 */
	private List<LocalizzazionePrecedenzeReport> listaModifiche;
	
	public LocalizzazionePrecedenzeTM(DBConnector con, InterfacciaOrario interfacciaOrario)
	{
		this.con = con;
		this.interfacciaOrario = interfacciaOrario;
		listaModifiche = new LinkedList<LocalizzazionePrecedenzeReport>();
	}
	
	@Override
	public int getRowCount()
	{
		// There are no rows until the first setReport.
		if(listConflitti == null)
			return 0;
		return listConflitti.size();
	}

	@Override
	public int getColumnCount()
	{
		return 4;
	}

	@Override
	public Object getValueAt(int row, int col)
	{
		LocalizzazionePrecedenzeReport lpr = listConflitti.get(row);
		if(col == 0)
		{
			return interfacciaOrario.getTreni().getNumeroTreno(lpr.idTreno1);
		}else if(col == 1)
		{
			return interfacciaOrario.getTreni().getNumeroTreno(lpr.idTreno2);
		}else if(col == 2)
		{
			// Every locality of a row must be in mDLZS; the description is shown in the code type
			// the report was built with.
			return mDLZS.get(lpr.idLocalita).descrizione;
		}
		else
		{
			// The estimated placing, as the track's name in the chosen code type.
			Map<Integer, DatiBinario> binari = interfacciaOrario.getInfrastruttura().getBinariStazione(lpr.idLocalita);
			DatiBinario db = binari == null ? null : binari.get(lpr.piazzamentoStimato);
			return db == null ? null : db.mappaDescrizioniBinario.get(idTipoCodice);
		}
	}

	/**
	 * Copies the set into a list so rows have fixed indexes; the row order is the set's iteration
	 * order.
	 */
	protected void setReport(Set<LocalizzazionePrecedenzeReport> setConflitti, int idTipoCodice, Map<Integer, DatiLocalitaFileSimulazione> mDLZS)
	{
		this.mDLZS = mDLZS;
		listConflitti = new LinkedList<LocalizzazionePrecedenzeReport>(setConflitti);
		this.idTipoCodice = idTipoCodice;
		fireTableDataChanged();
	}
	
	public boolean isCellEditable(int row, int col)
	{
		if(col == 3)
			return true;
		else
			return false;
	}
	
	/**
	 * The value is the name of a track of the locality in the chosen code type; another name is
	 * ignored. Each edit is appended to listaModifiche, so the same row edited twice is recorded
	 * twice and the last one wins when saved.
	 */
	public void setValueAt(Object o, int row, int col)
	{
		// Looks for the track of the row's locality whose name in the current code type equals the
		// typed text, e.g. typing a track's name gives its idBinario. If nothing matches,
		// idPiazzamento stays 0 and the edit is dropped.
		LocalizzazionePrecedenzeReport lpr = listConflitti.get(row);
		int idLocalita = lpr.idLocalita;
		IDTreno idTreno = lpr.idTreno1;
		int idPiazzamento = 0;
		Map<Integer, DatiBinario> binari = interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalita);
		for (DatiBinario db : binari == null ? new LinkedList<DatiBinario>() : binari.values())
			if (o != null && o.toString().equals(db.mappaDescrizioniBinario.get(idTipoCodice)))
				idPiazzamento = db.idBinario;
		if (idPiazzamento == 0)
			return;
		lpr.piazzamentoStimato = idPiazzamento;
		// Only the pass, the first train and the track are copied, which is all salva needs for
		// setPiazzamento.
		LocalizzazionePrecedenzeReport lprMod = new LocalizzazionePrecedenzeReport();
		lprMod.passaggio1 = lpr.passaggio1;
		lprMod.idTreno1 = idTreno;
		lprMod.piazzamentoStimato = idPiazzamento;
		listaModifiche.add(lprMod);
		fireTableDataChanged();
	}
	
	/**
	 * Places the first train of each edited row on its estimated track, in one group of actions.
	 */
	protected void salva()
	{
		// The placements run in a single group of actions. The first permission or placement error
		// shows a dialog and stops the loop, and the group is committed in both cases.
		interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
		boolean errore = false;
		Iterator<LocalizzazionePrecedenzeReport> iLPR = listaModifiche.iterator();
		while(iLPR.hasNext())
		{
			LocalizzazionePrecedenzeReport report = iLPR.next();
			try {
				interfacciaOrario.getTreni().setPiazzamento(report.idTreno1, report.passaggio1, report.piazzamentoStimato);
			} catch (PermessiException | PiazzamentoException ex) {
				TrenoOptionPane.showMessageDialog(null, ex.getMessage(), 2);
				errore = true;
				break;
			}
		}
		interfacciaOrario.getAzioniManager().commitGruppoAzioni();
		// After an error the whole queue stays, including edits already applied before the
		// failure, so a later save runs them again.
		if(!errore)
			listaModifiche.clear();
	}
}
