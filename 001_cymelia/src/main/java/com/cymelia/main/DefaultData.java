package com.cymelia.main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Impostazioni del programma conservate tra un avvio e l'altro in un file: parametri di
 * connessione al DB, lingua, aspetto, indirizzo del server delle licenze, e i valori salvati dei
 * moduli (salvataggi: nome del modulo -> chiave -> valore).
 * Ogni valore dei salvataggi è scritto a sé: un valore che non si può serializzare, o che non si
 * può più leggere, va perso da solo senza togliere gli altri.
 */
public class DefaultData {

	/** Lingua predefinita. */
	public static final String LINGUA_PREDEFINITA = "en";
	/** Aspetto predefinito: quello chiaro del programma. */
	public static final String ASPETTO_PREDEFINITO = OpzioniDiVisualizzazione.ASPETTO_CHIARO;
	/** Server delle licenze predefinito: questa macchina. */
	public static final String SERVER_LICENZE_PREDEFINITO = "http://localhost:8089";

	/**
	 * Valori salvati dei moduli: nome del modulo -> chiave -> valore.
	 */
	public Map<String, Map<String, Object>> salvataggi = new HashMap<>();

	private final File file;
	private String dbHost = "";
	private String dbName = "";
	private String username = "";
	private char[] password = new char[0];
	private String lingua = LINGUA_PREDEFINITA;
	private String aspetto = ASPETTO_PREDEFINITO;
	private String serverLicenze = SERVER_LICENZE_PREDEFINITO;
	private boolean salvaAllUscita = true;

	private DefaultData(File file) {
		this.file = file;
	}

	/**
	 * Legge le impostazioni dal file; se il file manca o non è leggibile restituisce le
	 * impostazioni predefinite, che salvaDati() scriverà in quel file.
	 */
	@SuppressWarnings("unchecked")
	public static DefaultData carica(File file) {
		DefaultData dd = new DefaultData(file);
		// A missing file is not an error: the defaults are returned without a warning.
		if (!file.isFile())
			return dd;
		// The file holds two objects in this order: the settings map, then module -> key ->
		// serialized bytes. This order must match salvaDati.
		try (InputStream is = Files.newInputStream(file.toPath()); ObjectInputStream in = new ObjectInputStream(is)) {
			Map<String, Object> impostazioni = (Map<String, Object>) in.readObject();
			// A missing key keeps its default. A value of the wrong type stops reading here;
			// fields read so far keep what was read, and later ones keep their defaults.
			dd.dbHost = (String) impostazioni.getOrDefault("DBHost", dd.dbHost);
			dd.dbName = (String) impostazioni.getOrDefault("DBName", dd.dbName);
			dd.username = (String) impostazioni.getOrDefault("Username", dd.username);
			dd.password = (char[]) impostazioni.getOrDefault("Password", dd.password);
			dd.lingua = (String) impostazioni.getOrDefault("Lingua", dd.lingua);
			dd.aspetto = (String) impostazioni.getOrDefault("Aspetto", dd.aspetto);
			dd.serverLicenze = (String) impostazioni.getOrDefault("ServerLicenze", dd.serverLicenze);
			dd.salvaAllUscita = (Boolean) impostazioni.getOrDefault("SalvaAllUscita", dd.salvaAllUscita);
			Map<String, Map<String, byte[]>> serializzati = (Map<String, Map<String, byte[]>>) in.readObject();
			for (Map.Entry<String, Map<String, byte[]>> modulo : serializzati.entrySet()) {
				Map<String, Object> valori = new HashMap<>();
				for (Map.Entry<String, byte[]> valore : modulo.getValue().entrySet()) {
					// Each value has its own stream, so a corrupt value, or one of a class no
					// longer present, drops only itself.
					try (ObjectInputStream inValore = new ObjectInputStream(new ByteArrayInputStream(valore.getValue()))) {
						valori.put(valore.getKey(), inValore.readObject());
					} catch (IOException | ClassNotFoundException | ClassCastException ex) {
						Logger.getLogger("mainLogger").log(Level.WARNING, "Saved value {0}/{1} dropped: {2}",
								new Object[] { modulo.getKey(), valore.getKey(), ex });
					}
				}
				// A module is kept even if all its values were dropped, as an empty map.
				dd.salvataggi.put(modulo.getKey(), valori);
			}
		} catch (IOException | ClassNotFoundException | ClassCastException ex) {
			Logger.getLogger("mainLogger").log(Level.WARNING, "Settings file " + file + " not readable, defaults used", ex);
		}
		return dd;
	}

	/**
	 * Scrive le impostazioni nel file (leggibile solo dall'utente, dove il sistema lo consente).
	 * I valori dei salvataggi che non si possono serializzare non sono scritti.
	 */
	public synchronized void salvaDati() {
		Map<String, Object> impostazioni = new HashMap<>();
		impostazioni.put("DBHost", dbHost);
		impostazioni.put("DBName", dbName);
		impostazioni.put("Username", username);
		impostazioni.put("Password", password);
		impostazioni.put("Lingua", lingua);
		impostazioni.put("Aspetto", aspetto);
		impostazioni.put("ServerLicenze", serverLicenze);
		impostazioni.put("SalvaAllUscita", salvaAllUscita);
		HashMap<String, HashMap<String, byte[]>> serializzati = new HashMap<>();
		for (Map.Entry<String, Map<String, Object>> modulo : salvataggi.entrySet()) {
			// A module with a null map is left out of the file.
			if (modulo.getValue() == null)
				continue;
			HashMap<String, byte[]> valori = new HashMap<>();
			for (Map.Entry<String, Object> valore : modulo.getValue().entrySet()) {
				// Each value is serialized on its own, matching carica; a value that cannot be
				// serialized throws an IOException and is skipped alone.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (ObjectOutputStream outValore = new ObjectOutputStream(bytes)) {
					outValore.writeObject(valore.getValue());
				} catch (IOException ex) {
					Logger.getLogger("mainLogger").log(Level.WARNING, "Saved value {0}/{1} not written: {2}",
							new Object[] { modulo.getKey(), valore.getKey(), ex });
					// Skips the put, so partly written bytes are never stored.
					continue;
				}
				valori.put(valore.getKey(), bytes.toByteArray());
			}
			serializzati.put(modulo.getKey(), valori);
		}
		try {
			// The absolute path makes getParentFile non-null even for a bare file name.
			File cartella = file.getAbsoluteFile().getParentFile();
			cartella.mkdirs();
			// The temporary file goes in the same folder as the target; if writing fails, the
			// existing settings file is left as it was.
			File temporaneo = File.createTempFile("defaultData", ".tmp", cartella);
			try {
				// Permissions are set before any data is written, so the content is never in a
				// file with wider permissions.
				Files.setPosixFilePermissions(temporaneo.toPath(), PosixFilePermissions.fromString("rw-------"));
			} catch (UnsupportedOperationException ex) {
				// file system senza permessi POSIX
			}
			try (OutputStream os = Files.newOutputStream(temporaneo.toPath()); ObjectOutputStream out = new ObjectOutputStream(os)) {
				out.writeObject(impostazioni);
				out.writeObject(serializzati);
			}
			// Replaces the previous file only after the whole content has been written and the
			// stream closed.
			Files.move(temporaneo.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, "Settings file " + file + " not written", ex);
		}
	}

	public String getDBHost() {
		return dbHost;
	}

	public void setDBHost(String dbHost) {
		this.dbHost = dbHost;
	}

	public String getDBName() {
		return dbName;
	}

	public void setDBName(String dbName) {
		this.dbName = dbName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public char[] getPassword() {
		// Returns the stored array itself, not a copy; setPassword keeps the array it is given.
		return password;
	}

	public void setPassword(char[] password) {
		this.password = password;
	}

	public String getLingua() {
		return lingua;
	}

	public void setLingua(String lingua) {
		this.lingua = lingua;
	}

	public String getAspetto() {
		return aspetto;
	}

	public void setAspetto(String aspetto) {
		this.aspetto = aspetto;
	}

	public String getServerLicenze() {
		return serverLicenze;
	}

	public void setServerLicenze(String serverLicenze) {
		this.serverLicenze = serverLicenze;
	}

	public boolean isSalvaAllUscita() {
		return salvaAllUscita;
	}

	public void setSalvaAllUscita(boolean salvaAllUscita) {
		this.salvaAllUscita = salvaAllUscita;
	}
}
