package com.cymelia.motoreOrario.treni;

import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import java.util.List;

/**
 * Resolves the platform (track) assignment for a train at one stop, looking first at the train,
 * then at its family, then at the station's default track choices.
 */
public class TreniImpl implements Treni {

	private final InterfacciaOrarioImpl io;

	@Override
	public Integer getIdBinarioPiazzamentoCalcolato(IDTreno idTreno, int passaggio) {
		DatiPercorsoLocalita dpl=null;
		List<DatiPercorsoLocalita> percorso = getPercorso(idTreno);
		if ((percorso==null) ||
			(passaggio<1) || (passaggio>percorso.size()))
			   return null;

		dpl=percorso.get(passaggio-1);

		if (dpl.idBinarioPiazzamento!=null) {

			// Se è stato impostato un piazzamento, ritorna questo
			return dpl.idBinarioPiazzamento;
        }
		else {

			//Se non è stato impostato il piazzamento sul treno, ricalcola
			if (dpl.idTreno.getIDFamiglia()!=null) {
				// è un treno di una famiglia
				int passaggioFamiglia=io.getTreni().getPassaggioFamigliaDaPassaggioTreno(dpl.idTreno, dpl.passaggio);
				// A non-positive family stop means the train's stop has no matching family stop,
				// so the method falls through and returns null.
				if (passaggioFamiglia>0) {
					DatiFamigliaPercorsoLocalita dfpl=(DatiFamigliaPercorsoLocalita) io.getFamiglie().getPercorsoFamiglia(dpl.idTreno.getIDFamiglia()).get(passaggioFamiglia-1);

					// Se è un treno di andata ed è stato specificato un piazzamento non di default, ritorna il piazzamento
					if (dpl.idTreno.isTrenoAndata() && !dfpl.isPiazzamentoDefault1() && dfpl.getPiazzamento1()!=null)
						return dfpl.getPiazzamento1();
					// Se è un treno di ritorno ed è stato specificato un piazzamento non di default, ritorna il piazzamento
					else if (dpl.idTreno.isTrenoRitorno() && !dfpl.isPiazzamentoDefault2() && dfpl.getPiazzamento2()!=null)
						return dfpl.getPiazzamento2();

					// se non riesce a ritornarlo prima, prova con il piazzamento di default 
					MatriciStazione ms = io.getInfrastruttura().getMatriciStazione(dfpl.idLocalita);
					if (ms==null)
						return null;
					// The incoming arc is the outgoing arc of the previous stop (passaggio-2 in
					// the 0-based list); the first stop has none, so null is passed. For stop 3
					// the arc comes from list index 1.
					Integer init = dfpl.passaggio>1 ? Integer.valueOf(((DatiFamigliaPercorsoLocalita)io.getFamiglie().getPercorsoFamiglia(dfpl.idFamiglia).get(dfpl.passaggio-2)).datiFamigliaPercorsoArco.idArco) : null;
					// The last stop has no outgoing arc, so end is null there.
					Integer end = dfpl.datiFamigliaPercorsoArco!=null ? Integer.valueOf(dfpl.datiFamigliaPercorsoArco.idArco) : null;
					List<Integer> defTrackChoices = ms.leggiSceltaDefaultBinari(init, end, dfpl.tipoPassaggio, false);
					if (defTrackChoices==null || defTrackChoices.isEmpty())
						return null;
					// Only the first default choice is used; an empty or null list gives null.
					return defTrackChoices.get(0);
				}
			}
			else {
				// non è un treno di una famiglia
				MatriciStazione ms = io.getInfrastruttura().getMatriciStazione(dpl.idLocalita);
				if (ms==null)
					return null;
				// Same arc derivation as the family case, but on the train's own route.
				Integer init = dpl.passaggio>1 ? Integer.valueOf(((DatiPercorsoLocalita)io.getTreni().getPercorso(dpl.idTreno).get(dpl.passaggio-2)).datiPercorsoArco.idArco) : null;
				Integer end = dpl.datiPercorsoArco!=null ? Integer.valueOf(dpl.datiPercorsoArco.idArco) : null;
				List<Integer> defTrackChoices = ms.leggiSceltaDefaultBinari(init, end, dpl.tipoPassaggio, false);
				if (defTrackChoices==null || defTrackChoices.isEmpty())
					return null;
				return defTrackChoices.get(0);
			}
		}
		return null;
	}

	/**
	 * Returns true when the assignment is not set explicitly on the train or family, meaning it
	 * would come from the station defaults; invalid input also yields true.
	 */
	@Override
	public boolean isPiazzamentoCalcolato(IDTreno idTreno, int passaggio) {
		DatiPercorsoLocalita dpl = null;
		int passaggioFamiglia = -1;
		List<DatiPercorsoLocalita> percorso = getPercorso(idTreno);
		if ((percorso==null) ||
			(passaggio<1) || (passaggio>percorso.size()))
			   return true;

		dpl=percorso.get(passaggio-1);

		//Se è stato impostato il piazzamento del treno, ritorna false
		if (dpl.idBinarioPiazzamento!=null)
			return false;
		else {
			// Se non è stato impostato il piazzamento sul treno, controlla il piazzamento sulla famiglia
			if (dpl.idTreno.getIDFamiglia()!=null) {
				// è un treno di una famiglia
				passaggioFamiglia=io.getTreni().getPassaggioFamigliaDaPassaggioTreno(dpl.idTreno, dpl.passaggio);
				if (passaggioFamiglia>0) {
					DatiFamigliaPercorsoLocalita dfpl=(DatiFamigliaPercorsoLocalita) io.getFamiglie().getPercorsoFamiglia(dpl.idTreno.getIDFamiglia()).get(passaggioFamiglia-1);

					// Se è un treno di andata ed è stato specificato un piazzamento non di default, ritorna false
					if (dpl.idTreno.isTrenoAndata() && !dfpl.isPiazzamentoDefault1() && dfpl.getPiazzamento1()!=null)
						return false;
					// Se è un treno di ritorno ed è stato specificato un piazzamento non di default, ritorna false
					else if (dpl.idTreno.isTrenoRitorno() && !dfpl.isPiazzamentoDefault2() && dfpl.getPiazzamento2()!=null)
						return false;
				}
			}
		}
		return true;
	}
}
