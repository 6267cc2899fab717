/*
 * Describes one track clash found at a station. It holds a message pattern that is filled with the
 * station's description, a value text, the trains involved, the day of the clash, and the earlier
 * occupation. The station text is resolved on each call with the given code type, so the same
 * error can be shown under different station naming. Equality and hash use the message, station,
 * value and day, but not the train list or the occupation.
 */
package com.cymelia.timetableChecker;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;

class PlatFormClashesStationError
{
    private final String keyMessage;
    private final IDatiLocalita keyDatiLocalita;
    private final String value;
    private final List<IDTreno> trains;
    protected final int clashDay;
    protected final OccupazioneBinario earlierOb;

    public PlatFormClashesStationError(String keyMessage,
                                       IDatiLocalita keyDatiLocalita,
                                       String value,
                                       List<IDTreno> trains,
                                       int clashDay,
                                       OccupazioneBinario earlierOb)
    {
        this.keyMessage = keyMessage;
        this.keyDatiLocalita = keyDatiLocalita;
        this.value = value;
        this.trains = trains;
        this.clashDay = clashDay;
        this.earlierOb = earlierOb;
    }

    /**
     * keyMessage is a MessageFormat pattern whose {0} receives the station description in the
     * requested code type.
     */
    public String getKey(IDatiTipoCodice tipoCodice)
    {
        return MessageFormat.format(keyMessage, keyDatiLocalita.getDescrizione(tipoCodice));
    }

    public String getValue(IDatiTipoCodice tipoCodice)
    {
        return value;
    }

    public String getDescription(IDatiTipoCodice tipoCodice)
    {
        return keyDatiLocalita.getDescrizione(tipoCodice);
    }

    public List<IDTreno> getTrains()
    {
        return trains;
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        hash = 37 * hash + Objects.hashCode(this.keyMessage);
        hash = 37 * hash + Objects.hashCode(this.keyDatiLocalita);
        hash = 37 * hash + Objects.hashCode(this.value);
        hash = 37 * hash + this.clashDay;
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final PlatFormClashesStationError other = (PlatFormClashesStationError) obj;
        // The day is compared first, so the same clash text at the same station on two different
        // days stays two separate errors.
        if (this.clashDay != other.clashDay)
        {
            return false;
        }
        if (!Objects.equals(this.keyMessage, other.keyMessage))
        {
            return false;
        }
        if (!Objects.equals(this.value, other.value))
        {
            return false;
        }
        if (!Objects.equals(this.keyDatiLocalita, other.keyDatiLocalita))
        {
            return false;
        }

        return true;
    }
}
