/*
 * One row of the precedence table: two trains, a locality, a pass and a track id.
 */
package com.cymelia.ot;

import com.cymelia.motoreOrario.strutture.IDTreno;

public class LocalizzazionePrecedenzeReport
{
	public IDTreno idTreno1;
	public IDTreno idTreno2;
	public int idLocalita;
	public int passaggio1;
	public int piazzamentoStimato;
}
