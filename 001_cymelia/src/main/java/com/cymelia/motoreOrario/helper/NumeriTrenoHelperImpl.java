/*
 * Validates train numbers, family descriptions, replacement strings and suffixes against ten
 * forbidden characters and, for all but replacements, a regular expression. Failures throw
 * IllegalTrainNumberException with localized messages from io.testi. fixTrainNumber replaces
 * forbidden characters and invalid first and last characters with underscores.
 * checkTrainNumberAlreadyInUse looks up that fixed form through io.getTreni().
 */
package com.cymelia.motoreOrario.helper;

import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.motoreOrario.treni.IllegalTrainNumberException;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class NumeriTrenoHelperImpl implements NumeriTrenoHelper {

	private final InterfacciaOrarioImpl io;

	/**
	 * Maps each forbidden character to its localized name, which is inserted into error messages.
	 */
	private final Map<String, String> invalidCharsMap = new HashMap<>();

	public NumeriTrenoHelperImpl(InterfacciaOrarioImpl io) {
		super();
		this.io = io;
		// The constructor reads io.testi, so io must already hold its texts.
		this.invalidCharsMap.put(",", io.testi.getString("InterfacciaOrario.carattereVirgola"));
		this.invalidCharsMap.put("\\", io.testi.getString("InterfacciaOrario.carattereBackslash"));
		this.invalidCharsMap.put("/", io.testi.getString("InterfacciaOrario.carattereSlash"));
		this.invalidCharsMap.put(":", io.testi.getString("InterfacciaOrario.carattereDuePunti"));
		this.invalidCharsMap.put("*", io.testi.getString("InterfacciaOrario.carattereAsterisco"));
		this.invalidCharsMap.put("?", io.testi.getString("InterfacciaOrario.caratterePuntoDomanda"));
		this.invalidCharsMap.put("\"", io.testi.getString("InterfacciaOrario.carattereVirgolette"));
		this.invalidCharsMap.put("<", io.testi.getString("InterfacciaOrario.carattereMinore"));
		this.invalidCharsMap.put(">", io.testi.getString("InterfacciaOrario.carattereMaggiore"));
		this.invalidCharsMap.put("|", io.testi.getString("InterfacciaOrario.carattereBarraVerticale"));
	}

	@Override
	public void checkInvalidCharsInTrainNumber(String numero) throws IllegalTrainNumberException {
		// HashMap order is unspecified, so when several forbidden characters are present, which
		// one is reported is not fixed.
		for(String ch : this.invalidCharsMap.keySet()) {
			if(numero.lastIndexOf(ch) >= 0)
				throw new IllegalTrainNumberException(MessageFormat.format(this.io.testi.getString("InterfacciaOrario.carattereNumeroTrenoVietato"), numero, this.invalidCharsMap.get(ch)));
		}
		// The forbidden-character check runs on the raw input. Line breaks are stripped and
		// whitespace trimmed only for the emptiness and pattern checks, on a local copy.
		numero = numero.replaceAll("[\\r\\n]+", "");
		numero = numero.trim();
		if(numero.isEmpty())
			throw new IllegalTrainNumberException(this.io.testi.getString("InterfacciaOrario.erroreNumeroTrenoVuoto"));
		if(!isTrainOrGroupNameValid(numero))
			throw new IllegalTrainNumberException(this.io.testi.getString("InterfacciaOrario.carattereNumeroTrenoVietatoGeneric"));
	}

	@Override
	public void checkInvalidCharsInReplacement(String sostituzione) throws IllegalTrainNumberException {
		for(String ch : this.invalidCharsMap.keySet()) {
			if(sostituzione.lastIndexOf(ch) >= 0)
				throw new IllegalTrainNumberException(MessageFormat.format(this.io.testi.getString("InterfacciaOrario.carattereSostituzioneVietato"), sostituzione, this.invalidCharsMap.get(ch)));
		}
	}

	@Override
	public void checkInvalidCharsInSuffix(String suffisso) throws IllegalTrainNumberException {
		for(String ch : this.invalidCharsMap.keySet()) {
			if(suffisso.lastIndexOf(ch) >= 0)
				throw new IllegalTrainNumberException(MessageFormat.format(this.io.testi.getString("InterfacciaOrario.carattereSuffissoVietato"), suffisso, this.invalidCharsMap.get(ch)));
		}
		// A suffix may start with punctuation or a space but must end with a letter, digit or
		// underscore, so an empty suffix fails.
		final Pattern pattern2=Pattern.compile("^[a-zA-Z0-9\\p{L}\\p{N}\\p{P}_#\\-+@. ]*[a-zA-Z0-9\\p{L}\\p{N}_]$");
		if(!pattern2.matcher(suffisso).matches())
			throw new IllegalTrainNumberException(this.io.testi.getString("InterfacciaOrario.carattereSuffissoVietatoGeneric"));
	}
	
	public static boolean isTrainOrGroupNameValid(String name) {
		// Example: "IC 1234" matches, "A" matches through the optional group, and "-12" fails
		// because its first character is punctuation.
		final Pattern pattern3=Pattern.compile("^[a-zA-Z0-9\\p{L}\\p{N}_]([a-zA-Z0-9\\p{L}\\p{N}\\p{P}_#\\-+@. ]*[a-zA-Z0-9\\p{L}\\p{N}_])?$");
		return pattern3.matcher(name).matches();
	}

	@Override
	public void checkInvalidCharsInTrainGroupDescription(String descrizione) throws IllegalTrainNumberException {
		for(String ch : this.invalidCharsMap.keySet()) {
			if(descrizione.lastIndexOf(ch) >= 0)
				throw new IllegalTrainNumberException(MessageFormat.format(this.io.testi.getString("InterfacciaOrario.carattereNumeroFamigliaVietato"), descrizione, this.invalidCharsMap.get(ch)));
		}
		// Same cleanup as for train numbers; a description that is only whitespace or line breaks
		// is reported as empty.
		descrizione = descrizione.replaceAll("[\\r\\n]+", "");
		descrizione = descrizione.trim();
		if(descrizione.isEmpty())
			throw new IllegalTrainNumberException(this.io.testi.getString("InterfacciaOrario.erroreDescrizioneFamigliaVuoto"));
		if(!isTrainOrGroupNameValid(descrizione))
			throw new IllegalTrainNumberException(this.io.testi.getString("InterfacciaOrario.carattereNumeroFamigliaVietatoGeneric"));
	}

	// Sostituisce i caratteri vietati con "_" e forza primo e ultimo carattere ad essere validi
	@Override
	public String fixTrainNumber(String nome) {
		if(nome == null) return null;
		nome = nome.replaceAll("[\\r\\n]+", "");
		nome = nome.trim();
		for(Map.Entry<String, String> e : this.invalidCharsMap.entrySet()) {
			// A single replace already swaps every occurrence, so the while loop finishes after
			// one pass.
			while(nome.contains(e.getKey()))
				nome = nome.replace(e.getKey(), "_");
		}
		// Example: " -12/" trims to "-12/", the slash becomes "_", and the leading "-" becomes
		// "_", giving "_12_".
		while(!nome.matches("^[a-zA-Z0-9\\p{L}\\p{N}_].*"))
			nome = "_" + nome.substring(1);
		while(!nome.matches("^.*[a-zA-Z0-9\\p{L}\\p{N}_]"))
			nome = nome.substring(0, nome.length() - 1) + "_";
		return nome;
	}

	@Override
	public void checkTrainNumberAlreadyInUse(IDTreno idTreno, String numero) throws NumeroTrenoDuplicatoException {
		// The lookup uses the fixed form, so "12/3" collides with a stored "12_3". The same train
		// holding the number is not a duplicate.
		IDTreno idTrenofromNumber = this.io.getTreni().getIDTrenoDaNumero(this.fixTrainNumber(numero));
		if(idTrenofromNumber != null && !idTreno.equals(idTrenofromNumber))
			throw new NumeroTrenoDuplicatoException(this.io.testi.getString("InterfacciaOrario.numeroTrenoDuplicato"));
	}

}
