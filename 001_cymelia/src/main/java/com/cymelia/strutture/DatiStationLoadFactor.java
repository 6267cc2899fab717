/*
 * Represents one station load factor entry: an id, a description and the new and modified flags
 * that track its saved state. creaNuovo builds an entry marked new and, when a StationLoadFactor
 * is given, rejects a description that is already taken. creaDaLetturaDb builds a saved entry with
 * no check. setDescrizione repeats the availability check, and setSalvato clears both flags.
 */
package com.cymelia.strutture;

import com.cymelia.motoreOrario.datiComuni.datamodel.IStationLoadFactor;
import com.cymelia.motoreOrario.datiComuni.datamodel.StationLoadFactor;

public class DatiStationLoadFactor implements IDatiStationLoadFactor {

    private final int id;
    private String descrizione;

    private boolean isNuovo;
    private boolean isModificato;

    private DatiStationLoadFactor(final int id, final String descrizione,
                                    final boolean isNuovo, final StationLoadFactor slf) {

        // A null slf skips the availability check; creaDaLetturaDb always passes null.
        if (slf != null && !slf.isDescrizioneDisponibile(descrizione)) {
            throw new IllegalArgumentException("Description not available");
        }

        this.id = id;
        this.descrizione = descrizione;
        this.isNuovo = isNuovo;
        this.isModificato = false;
    }

    private DatiStationLoadFactor(final int id, final String descrizione, final StationLoadFactor slf) {
        this(id, descrizione, false, slf);
    }

    public static final DatiStationLoadFactor creaNuovo(final int id, final String descrizione,
                                                            StationLoadFactor slf) {
        if (descrizione == null) {
            throw new IllegalArgumentException("Description cannot be null");
        }
        // Only null is rejected here, so an empty description can still reach the constructor.
        return new DatiStationLoadFactor(id, descrizione, true, slf);
    }

    public static final DatiStationLoadFactor creaDaLetturaDb(final int id, final String descrizione) {
        return new DatiStationLoadFactor(id, descrizione, null);
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public String getDescrizione() {
        return descrizione;
    }

    public boolean isNuovo() {
        return isNuovo;
    }

    public boolean isModificato() {
        return isModificato;
    }

    @Override
    public boolean setDescrizione(final IStationLoadFactor stationLoadFactor, final String descrizione) {
        // A null or empty description leaves the entry unchanged and returns false; otherwise
        // stationLoadFactor must not be null.
        if (descrizione != null && !descrizione.isEmpty()) {

            if (!stationLoadFactor.isDescrizioneDisponibile(descrizione)) {
                throw new IllegalArgumentException("Description already used by another station load factor");
            }

            this.descrizione = descrizione;

            // An entry that is still new keeps isModificato false.
            if (!isNuovo) {
                isModificato = true;
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public int compareTo(final IDatiStationLoadFactor o) {
        if (o == null) {
            return 1;
        } else {
            // Orders entries by the difference of their ids: id 3 against id 7 gives -4. A null
            // argument sorts before this entry.
            return this.id - o.getID();
        }
    }

    /**
     * Clears both flags, so the entry counts as neither new nor modified.
     */
    public void setSalvato() {
        isNuovo = false;
        isModificato = false;
    }

    @Override
    public String toString() {
        return this.descrizione;
    }

}
