package com.cymelia.workingTimeTable.gbtt;

import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang3.text.WordUtils;

/** TableModel per la tabella di visualizzazione delle manovre
 */
public class NotesTableModel extends AbstractTableModel 
{
	/** Lista delle manovre ordinate per identificativo */
	private List<DatiTrenoCorrispondente> dtcOrderedList;
	/** Mappa contenente le manovre e i relativi identificativi */
	private Map<DatiTrenoCorrispondente, String> identificativiManovre;
	/** Lista delle note/manovre per la visualizzazione HTML */
	private List<String> note;
	
	/** Resource Bundle per il supporto mulitlingua */
	private ResourceBundle testi;
	/** Interfaccia verso il motore orario */
	private InterfacciaOrario io;
	/** Tipo di codice attuale */
	private IDatiTipoCodice tipoCodice;
	/** Mappa di tutte le localita' valide caricate */
	private Map<Integer, DatiLocalita> mapLocalita;
	/** Specifica se usare l'orario di Working in caso in cui quello di Pubblicato sia mancante */
	private boolean usaWorkingSePubblicatoMancante;
	/** Specifica se sono abilitate le note */
	private boolean noteAbilitate;
	
	/** Costruttore
	 * @param interfacciaOrario Interfaccia verso il motore orario
	 * @param noteAbilitate Specifica se sono abilitate le note
	 */
	public NotesTableModel(InterfacciaOrario interfacciaOrario, boolean noteAbilitate)
	{
		// Working time is used when published is missing until definisciManovre sets the flag.
		usaWorkingSePubblicatoMancante = true;
		io = interfacciaOrario;
		this.noteAbilitate = noteAbilitate;
		identificativiManovre = new HashMap<DatiTrenoCorrispondente, String>();
		dtcOrderedList = new LinkedList<DatiTrenoCorrispondente>();
		note = new LinkedList<String>();
		// Texts follow the language in TrenoMain.lingua at construction; a later change of
		// language is not picked up.
		testi = ResourceBundle.getBundle("com.cymelia.workingTimeTable.testi", TrenoMain.lingua);
	}

	// Metodi obbligatori
	@Override
	public int getColumnCount() 
	{
		return 3;
	}
	
	@Override
	public int getRowCount()
	{
		return dtcOrderedList.size();
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) 
	{
		if (rowIndex >= getRowCount())
			return null;
		
		switch (columnIndex)
		{
		case 0: // Identificativo manovra
			// The row order comes from dtcOrderedList, which stays empty while notes are disabled,
			// so the table then has no rows.
			return identificativiManovre.get(dtcOrderedList.get(rowIndex));
		case 1: // Tipo manovra
			return testi.getString("GBTT.connessione"); 
		case 2: // Descrizione
			return getDescrizioneManovraSemplice(dtcOrderedList.get(rowIndex));
		default:
			return null;
		}
	}
	
	public String getColumnName(int col)
	{
		switch (col)
		{
		case 0:
			return testi.getString("GBTT.progressivoNota");
		case 1:
			return testi.getString("GBTT.tipoNota");
		case 2:
			return testi.getString("GBTT.testoNota");
		default:
			return null;
		}    
	}

	/** Ridefinisce le manovre
	 * @param identificativiManovre La mappa delle manovre assegnate con i relativi identificativi
	 * @param tipoCodice Il tipo di codice attuale
	 * @param mapLocalita La mappa di tutte le localita' valide caricate
	 * @param usaWorkingSePubblicatoMancante Specifica se usare l'orario di working se il dato di Pubblicato 
	 * non è disponibile
	 */
	void definisciManovre(Map<DatiTrenoCorrispondente, String> identificativiManovre, IDatiTipoCodice tipoCodice, Map<Integer, DatiLocalita> mapLocalita,
			boolean usaWorkingSePubblicatoMancante)
	{
		this.tipoCodice = tipoCodice;
		this.mapLocalita = mapLocalita;
		// Both lists are rebuilt on every call, so earlier manoeuvres never remain.
		dtcOrderedList = new LinkedList<DatiTrenoCorrispondente>();
		this.identificativiManovre = identificativiManovre;
		note = new LinkedList<String>();
		this.usaWorkingSePubblicatoMancante = usaWorkingSePubblicatoMancante;
		
		if (noteAbilitate)
		{
			// Ordino lista
			for (DatiTrenoCorrispondente dtc : identificativiManovre.keySet())
			{
				String id = identificativiManovre.get(dtc);

				// Insertion sort: each identifier goes before the first one it precedes, e.g. "2",
				// "10", "A" gives "2", "A", "10" because shorter identifiers come first.
				int insert = 0;
				for (int i = 0; i < dtcOrderedList.size(); i++)
				{
					if (identificativoPrecedente(id, identificativiManovre.get(dtcOrderedList.get(i))))
						break;
					insert = i+1;
				}
				dtcOrderedList.add(insert, dtc);
			}

			// Estraggo le note/manovre
			for (DatiTrenoCorrispondente dtc : dtcOrderedList)
			{
				note.add("(" + identificativiManovre.get(dtc) + ") " + getDescrizioneManovraCompleta(dtc));
			}
		}
		
		// Listeners are notified even when notes are disabled, so the table shows it is empty.
		fireTableDataChanged();
	}

	/** Stabilisce se l'id2 viene dopo l'id1
	 * @param id1 Il primo identificativo
	 * @param id2 Il secondo identificativo
	 * @return true se id1 precede id2, false altrimenti
	 */
	private boolean identificativoPrecedente(String id1, String id2)
	{
		// Se due stringhe hanno lunghezza diversa quella piu' corta viene prima
		if (id1.length() < id2.length())
			return true;
		if (id2.length() < id1.length())
			return false;
		
		for (int i = 0; i < id1.length(); i++)
		{
			String id1Char = id1.substring(i,i+1);
			String id2Char = id2.substring(i,i+1);
			if (!id1Char.equals(id2Char))
			{
				// With equal lengths this is plain lexical order; equal identifiers return false,
				// so a duplicate goes after the ones already present.
				if (id1.compareTo(id2) < 0)
					return true;
				else
					return false;
			}
		}
		return false;
	}

	/** Ritorna la descrizione della manovra (treni in arrivo e in partenza) 
	 * @param dtc La manovra da descrivere
	 * @return La descrizione sintetica della manovra
	 */
	private String getDescrizioneManovraSemplice(DatiTrenoCorrispondente dtc) 
	{
		String desc = testi.getString("GBTT.noteTreniInArrivo");

		for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo)
		{
			desc += io.getTreni().getNumeroTreno(tp.getIDTreno());
			// Every arriving train is followed by a separator, including the last one, before the
			// departing trains.
			desc += ", ";
		}

		desc += testi.getString("GBTT.noteTreniInPartenza");

		int i = 0;
		for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza)
		{
			if (i > 0)
				desc += ", ";

			desc += io.getTreni().getNumeroTreno(tp.getIDTreno());
			i++;
		}

		return desc;
	}

	/** Ritorna la descrizione della manovra (partenza, origine, destinazione, arrivo dei treni)
	 * @param dtc La manovra da descrivere
	 * @return La descrizione completa della manovra
	 */
	private String getDescrizioneManovraCompleta(DatiTrenoCorrispondente dtc)
	{
		String desc = testi.getString("GBTT.noteTreniInArrivo");
		int i = 0;
		for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo)
		{
			if (i > 0)
				desc += ", ";

			desc += getDescrizionePassaggioTreno(tp, false);
			i++;
		}

		desc += " - " + testi.getString("GBTT.noteTreniInPartenza");

		i = 0;
		for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza)
		{
			if (i > 0)
				desc += ", ";

			desc += getDescrizionePassaggioTreno(tp, true);
			i++;
		}

		return desc;
	}

	/** Ritorna la descrizione del passaggio di un treno (partenza, origine, destinazione, arrivo dei treni)
	 * @param tp Passaggio treno da descrivere
	 * @param partenza true se e' un treno in partenza, false altrimenti
	 * @return La descrizione del passaggio del treno
	 */
	private String getDescrizionePassaggioTreno(TrenoPassaggioCorrispondenza tp, boolean partenza) 
	{
		LinkedList<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(tp.getIDTreno());

		// getFirst and getLast throw on an empty route, and a location missing from mapLocalita
		// makes dl null.
		DatiPercorsoLocalita dpl = percorso.getFirst();
		DatiLocalita dl = mapLocalita.get(dpl.idLocalita);
		String nomeStazionePartenza = dl.getDescrizione(tipoCodice);
		String orarioPartenza = formattaOrario(ColonneManager.getOrarioPubblicato(dpl, true, usaWorkingSePubblicatoMancante));

		dpl = percorso.getLast();
		dl = mapLocalita.get(dpl.idLocalita);
		String nomeStazioneArrivo = dl.getDescrizione(tipoCodice);
		String orarioArrivo = formattaOrario(ColonneManager.getOrarioPubblicato(dpl, false, usaWorkingSePubblicatoMancante));

		return formattaOrario(getOrarioPubblicatoPassaggioTreno(tp.getIDTreno(), tp.getPassaggio(), partenza)) + " " +
		io.getTreni().getNumeroTreno(tp.getIDTreno()) + " (" + orarioPartenza + " " + WordUtils.capitalizeFully(nomeStazionePartenza) + " - " + orarioArrivo + " " +
				WordUtils.capitalizeFully(nomeStazioneArrivo) + ")";
	}

	public List<String> getNote() 
	{
		return note;	
	}

	private Integer getOrarioPubblicatoPassaggioTreno(IDTreno idTreno, int passaggio, boolean partenza) 	{
		LinkedList<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idTreno);

		// Tries the position passaggio minus one first, so passage numbers must start from 1; a
		// value out of range throws before the scan below.
		DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);
		if (dpl.passaggio != passaggio)
		{
			for (DatiPercorsoLocalita d : percorso)
			{
				if (d.passaggio == passaggio)
				{
					dpl = d;
					break;
				}
			}
		}
		// Null when no stop has this passage number.
		if (dpl.passaggio != passaggio)
		{
			return null;
		}

		return ColonneManager.getOrarioPubblicato(dpl, partenza, usaWorkingSePubblicatoMancante);
	}

	public boolean isNoteAbilitate()
	{
		return noteAbilitate;
	}

	public void setNoteAbilitate(boolean noteAbilitate) 
	{
		this.noteAbilitate = noteAbilitate;
	}
	
	private String formattaOrario(Integer time)
	{
		if (time == null)
			return "";
		
		// Example: 30600 seconds gives h 8, m 30, shown as "08:30"; hours past 24 are not wrapped,
		// so 93600 shows "26:00".
		int h = time / 3600;
		int m = (time - h*3600) / 60;
		
		return (h<10?"0":"")+h+":"+(m<10?"0":"")+m;
	}
}
