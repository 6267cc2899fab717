/*
 * Public-field holder for an id, a description and two independent applicability flags.
 */
package com.cymelia.strutture;

public class DatiTipoAllungamento {

	public int idTipoAllungamento;
	public String descrizione;
	public boolean isAllungamentoSoste;
	public boolean isAllungamentoPercorrenza;
}
