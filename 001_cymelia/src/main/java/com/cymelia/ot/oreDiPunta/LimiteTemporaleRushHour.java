package com.cymelia.ot.oreDiPunta;

import com.cymelia.motoreOrario.strutture.IDTreno;

/**
 * Classe interna che definisce il limite temporale di un'ora di punta di un punto di attraversamento, come orario o treno del punto.
 * idTreno e orario sono mutuamente esclusivi.
 */
class LimiteTemporaleRushHour {
	private Integer orario; // null per segnalare che il tempo è tramite numero treno
	private IDTreno idTreno; // null per segnalare che il tempo è tramite orario

	public LimiteTemporaleRushHour(Integer orario) {
		this.orario = orario;
		this.idTreno = null;
	}

	public LimiteTemporaleRushHour(IDTreno idTreno) {
		this.orario = null;
		this.idTreno = idTreno;
	}

	public boolean isLimiteOrario() {
		return this.orario != null;
	}

	public Integer getOrario() {
		return orario;
	}

	public IDTreno getIdTreno() {
		return idTreno;
	}

	public void setIdTreno(IDTreno idTreno) {
		this.orario = null;
		this.idTreno = idTreno;
	}

	public void setOrario(Integer orario) {
		this.orario = orario;
		this.idTreno = null;
	}

	/**
	 * Converte l'orario in Integer dei secondi.
	 * @param strOrario "00:00:00"
	 * @return null in caso di errore, altrimenti **h * 3600 + **m * 60 + **s
	 */
	static Integer getOrarioDaStringa(String strOrario) {
		if ( strOrario == null)
			{return null;}
		// Exactly three colon-separated fields are required, so "08:30" yields null.
		String[] arrayOrario = strOrario.split(":");
		if ( arrayOrario.length != 3)
			{return null;}

		try {
			int h = Integer.parseInt(arrayOrario[0]);
			int m = Integer.parseInt(arrayOrario[1]);
			int s = Integer.parseInt(arrayOrario[2]);
			// Hour 24 is accepted, so "24:00:00" gives 86400, one day past midnight.
			if (h < 0 || h>24)
				{return null;}
			if (m < 0 || m>= 60)
				{return null;}
			if (s < 0 || s>= 60)
				{return null;}
			// Example: "07:15:30" gives 7*3600 + 15*60 + 30 = 26130 seconds.
			return h*3600 + m * 60 + s;
		} catch (NumberFormatException nfe){
			return null;
		}
	}

}
