package com.cymelia.graforete;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiLocalita;

import java.util.Map;

/**
 * Localities of the scenario as the network diagnostics and the punctuality graph show them: each
 * with its name in the chosen code type.
 */
public class DatiInfrastrutturaGR
{
	private final InterfacciaOrario interfacciaOrario;
	private final int idTipoCodice;

	public DatiInfrastrutturaGR(InterfacciaOrario interfacciaOrario, int idTipoCodice)
	{
		this.interfacciaOrario = interfacciaOrario;
		this.idTipoCodice = idTipoCodice;
	}

	/**
	 * Name of the locality in the code type of this object; a locality without a name there, or
	 * unknown, is shown as "(id)".
	 */
	public String getNomeLoc(int idLocalita)
	{
		String nome = null;
		// The name is asked only for localities in the map. Example: an unknown id 42 is shown as
		// "(42)", the same as a locality with no name in this code type.
		if (interfacciaOrario.getInfrastruttura().mapLocalita().containsKey(idLocalita))
			nome = interfacciaOrario.getInfrastruttura().getNomeLocalita(idLocalita, idTipoCodice);
		return nome == null ? "(" + idLocalita + ")" : nome;
	}

	/**
	 * This returns the interface's own map, with the same entries
	 * getInfrastruttura().mapLocalita() gives.
	 */
	public Map<Integer, DatiLocalita> getMapLocalita()
	{
		return interfacciaOrario.getInfrastruttura().mapLocalita();
	}

	public int getIdTipoCodice()
	{
		return idTipoCodice;
	}
}
