/*
 * Tests that DefaultData round-trips through a file in a JUnit temporary folder: carica reads the
 * file or falls back to defaults, and salvaDati writes the settings and the nested salvataggi map
 * back. The first test reloads connection settings, language, look, licence server and the saved
 * values of two modules. The second shows one value that can't be saved being dropped while its
 * neighbour survives. The third shows that a file holding other text gives the defaults.
 */
package com.cymelia.main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultDataTest {

    /**
     * A fresh folder per test, so each test starts without a saved file even though all of them
     * use the same file name.
     */
    @TempDir
    Path cartella;

    @Test
    void settingsAndSavedValuesSurviveARestart() {
        File file = cartella.resolve("defaultData.ser").toFile();
        // No file exists yet at this point, so carica gives a default instance that the setters
        // below fill in.
        DefaultData primo = DefaultData.carica(file);
        primo.setDBHost("localhost:5432");
        primo.setDBName("treno_test");
        primo.setUsername("treno");
        primo.setPassword("segreta".toCharArray());
        primo.setLingua("it");
        primo.setAspetto("Scuro");
        primo.setServerLicenze("http://localhost:9999");
        primo.setSalvaAllUscita(false);
        // the layout TrenoBase.getValoriSalvati uses: module -> database -> scenario -> values
        Map<Integer, Object> perDatabase = new HashMap<>();
        // Scenario 3 under database treno_test holds two window values; after reloading, the whole
        // nested map is compared with equals.
        perDatabase.put(3, new HashMap<>(Map.of("Width", 640, "Massimizzato", true)));
        primo.salvataggi.computeIfAbsent("Orario", k -> new HashMap<>()).put("treno_test", perDatabase);
        // The plugin list sits directly under its module and key, without the database and
        // scenario levels of the Orario entry.
        primo.salvataggi.computeIfAbsent("Plugins", k -> new HashMap<>()).put("Lista", new LinkedList<>(List.of("/opt/a.jar")));
        primo.salvaDati();

        DefaultData riletto = DefaultData.carica(file);
        assertEquals("localhost:5432", riletto.getDBHost());
        assertEquals("treno_test", riletto.getDBName());
        assertEquals("treno", riletto.getUsername());
        // The password is compared element by element, since it is kept and returned as a char
        // array.
        assertArrayEquals("segreta".toCharArray(), riletto.getPassword());
        assertEquals("it", riletto.getLingua());
        assertEquals("Scuro", riletto.getAspetto());
        assertEquals("http://localhost:9999", riletto.getServerLicenze());
        assertFalse(riletto.isSalvaAllUscita());
        assertEquals(perDatabase, riletto.salvataggi.get("Orario").get("treno_test"));
        assertEquals(List.of("/opt/a.jar"), riletto.salvataggi.get("Plugins").get("Lista"));
    }

    @Test
    void aValueThatCannotBeSavedIsDroppedAlone() {
        File file = cartella.resolve("defaultData.ser").toFile();
        DefaultData primo = DefaultData.carica(file);
        Map<String, Object> valori = primo.salvataggi.computeIfAbsent("Modulo", k -> new HashMap<>());
        valori.put("Cartella", "/home/anna");
        // A plain Object is not Serializable, so it can't be written; only this entry is expected
        // to be lost.
        valori.put("Finestra", new Object());
        primo.salvaDati();

        Map<String, Object> riletti = DefaultData.carica(file).salvataggi.get("Modulo");
        assertEquals("/home/anna", riletti.get("Cartella"));
        assertFalse(riletti.containsKey("Finestra"));
    }

    @Test
    void aMissingOrBrokenFileGivesTheDefaults() throws Exception {
        File file = cartella.resolve("defaultData.ser").toFile();
        // Any content that can't be read as saved settings; carica must still return an instance
        // instead of failing.
        java.nio.file.Files.writeString(file.toPath(), "not a settings file");
        DefaultData dati = DefaultData.carica(file);
        // An empty string is the default host, while the licence server falls back to the class
        // constant, not to an empty value.
        assertEquals("", dati.getDBHost());
        assertEquals(DefaultData.SERVER_LICENZE_PREDEFINITO, dati.getServerLicenze());
        assertTrue(dati.isSalvaAllUscita());
        assertTrue(dati.salvataggi.isEmpty());
    }
}
