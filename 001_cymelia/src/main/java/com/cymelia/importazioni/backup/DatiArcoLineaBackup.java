package com.cymelia.importazioni.backup;

import com.cymelia.strutture.IDatiArco;

/**
 * struttura dati d'appoggio usata in importazione per importare le linee tradizionali,
 * cioe' i collegamenti tra le stazioni simulate
 * 
 */
class DatiArcoLineaBackup {
	/**
	 * Plain field holder with no behaviour; each instance keeps one arc's id, its progressive
	 * order and how the arc is used.
	 */
	int idArco;
	int progressivo;
	IDatiArco.UsoArco usoArco;
}
