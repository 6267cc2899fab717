package com.cymelia.circolato.analisiHeadway;

import com.cymelia.circolato.DatiCircolatoPassaggioGiornata;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;

/**
 * Connector of the headway analysis on the recorded running data; it opens to this package the
 * reader of the base connector.
 */
class DBConnector extends com.cymelia.circolato.DBConnector {

	DBConnector(Connection c, int idScenario) {
		super(c, idScenario);
	}

	@Override
	protected List<DatiCircolatoPassaggioGiornata> leggiCircolatoPassaggi(int giornoInizioCircolato,
			int giornoFineCircolato, Collection<DatiPercorsoLocalita> datiPercorso) {
		return super.leggiCircolatoPassaggi(giornoInizioCircolato, giornoFineCircolato, datiPercorso);
	}
}
