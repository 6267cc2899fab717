package com.cymelia.motoreOrario.datiComuni.datamodel;

import com.cymelia.strutture.IDatiTipoCodice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps descriptions unique, per mandatory code type, across the registered items; registers
 * itself on the code types so a type becoming mandatory is checked against existing data.
 */
public class NomeUnivocoTipiCodiceEnforcer implements TipoCodiceEventListener {
    
    private final Set<INomeUnivocoTipiCodiceEnforcement> setDatiEnforcement;
    private final TipiCodice datiTipiCodice;
    
    public NomeUnivocoTipiCodiceEnforcer(TipiCodice datiTipiCodice) {
        setDatiEnforcement = new HashSet<>();
        this.datiTipiCodice = datiTipiCodice;
        datiTipiCodice.addTipoCodiceObbligatorioEventListener(this);
    }
    
    public boolean addDatoEnforcement(INomeUnivocoTipiCodiceEnforcement dato) {
        if(dato == null) throw new IllegalArgumentException("input cannot be null");
        // Registration is refused, returning false, when the item would duplicate another's
        // description on any mandatory code type.
        if(checkEnforcement(dato)) {
            setDatiEnforcement.add(dato);
            return true;
        } else return false;
    }

    public void removeDatoEnforcement(INomeUnivocoTipiCodice dato) {
        if(dato == null) throw new IllegalArgumentException("input cannot be null");
        setDatiEnforcement.remove(dato);
    }
    
    public boolean checkEnforcement(INomeUnivocoTipiCodice dato) {
        if(dato == null) throw new IllegalArgumentException("input cannot be null");
        for(IDatiTipoCodice dtc : datiTipiCodice.getNomiTipiCodiceSoloObbligatori().values()) {
            String s = dato.getDescrizione(dtc);
            if(s != null) {
                for(INomeUnivocoTipiCodice altroDato : setDatiEnforcement) {
                    // Identity comparison lets an item already in the set be rechecked without
                    // clashing with itself.
                    if(dato != altroDato && s.equals(altroDato.getDescrizione(dtc))) return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Null or a "~" prefix (a description borrowed from the default type) gives null; a single
     * space is kept as is, other blank strings give null. Example: "  Rango A " becomes "Rango A".
     */
    public static String fixString (String descrizione) {
        if(descrizione == null || descrizione.startsWith("~")) return null;
        if(descrizione.equals(" ")) return descrizione;
        if(descrizione.trim().isEmpty()) return null;
        return descrizione.trim();
    }

    /**
     * Stricter than checkEnforcement: before saving, every item needs a non-null, non-empty
     * description on every mandatory type, with no duplicates.
     */
    public boolean checkEnforcementSalvataggio() {
        for(IDatiTipoCodice dtc : datiTipiCodice.getNomiTipiCodiceSoloObbligatori().values()) {
            HashSet<String> temp = new HashSet<>();
            for(INomeUnivocoTipiCodice dato : setDatiEnforcement) {
                String s = dato.getDescrizione(dtc);
                if(s == null || s.isEmpty() || temp.contains(s)) return false;
                temp.add(s);
            }
        }
        return true;
    }
    
    @Override
    public boolean tipoCodiceObbligatorioChanged(IDatiTipoCodice tipoCodice) {
        if(tipoCodice.isObbligatorio()) {
        	HashSet<String> temp = new HashSet<>();
            // Seeding with "" makes an empty description count as a clash, so the change is
            // rejected.
            temp.add("");
            for(INomeUnivocoTipiCodiceEnforcement dato : setDatiEnforcement) {
                if(dato.isNomeAutogenerato(tipoCodice)) {
                    String s = dato.getDescrizioneDefault();
                    if(temp.contains(s)) return false;
                    dato.setDescrizioneEnforcer(tipoCodice, s);
                    temp.add(s);
                } else {
                    String s = dato.getDescrizione(tipoCodice);
                    if(s != null) {
                        if(temp.contains(s)) return false;
                        temp.add(s);
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean tipoCodiceRimosso(IDatiTipoCodice tipoCodice) {
        return true;
    }

    public IDatiTipoCodice getTipoCodiceDefault() {
        return datiTipiCodice.getTipoCodiceDefault();
    }

	/**Metodo per ottenere la descrizione del tipo di codice specificato dalla mappa mapDescrizioni. 
	 * Se è contenuta la descrizione associata al tipoCodice viene restituita; altrimenti, per un tipo
	 * obbligatorio si restituisce la stringa vuota, per gli altri la descrizione del tipo di codice
	 * default preceduta dal prefisso "~".
	 * @param mapDescrizioni mappa contenente le descrizioni (chiavi: tipi di codice).
	 * @param dtc il tipo di codice della descrizione richiesta.
	 * @return la descrizione per il tipo di codice indicato.
	 */
	public String getDescrizione(Map<IDatiTipoCodice, String> mapDescrizioni, IDatiTipoCodice dtc) {
		String s;
		// With nothing stored, mandatory types give "", optional types give "~" plus the
		// default-type description, e.g. "~Regionale", or just "~" when that is missing too.
		if ((s = mapDescrizioni.get(dtc)) == null) {
			if (dtc.isObbligatorio())
				return "";
			else {
				String nomeObbligatorio = mapDescrizioni.get(datiTipiCodice.getTipoCodiceDefault());
				if (nomeObbligatorio == null)
					nomeObbligatorio = ("");
				return "~" + nomeObbligatorio;
			}
		}
		return s;
	}
	
	/**Metodo per ottenere la mappa delle descrizioni (tutti i tipi di codice).
	 * 
	 * @param mappaDescrizioniPriv Mappa contente le descrizioni (chiavi: tipi di codice).
	 * @return mappa di descrizioni, per ID, di tutti i tipi di codice presenti
	 */
	public Map<Integer, String> getDescrizioniOld(Map<IDatiTipoCodice, String> mappaDescrizioniPriv){
		Map<Integer, String> ret = new HashMap<>();
		for (IDatiTipoCodice dtc : datiTipiCodice.getTipiCodice())
			ret.put(dtc.getID(), getDescrizione(mappaDescrizioniPriv, dtc));

		return ret;
	}
}
