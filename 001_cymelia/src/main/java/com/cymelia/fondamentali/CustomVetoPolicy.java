/*
 * Date-picker veto policy that allows only dates between the two given bounds and always refuses a
 * null date. The bounds are fixed, so listener registration does nothing.
 */
package com.cymelia.fondamentali;

import com.michaelbaranov.microba.calendar.VetoPolicy;
import com.michaelbaranov.microba.common.PolicyListener;

import java.util.Calendar;
import java.util.Date;

public class CustomVetoPolicy implements VetoPolicy
{
    java.util.Date inizio, fine;
    
    public CustomVetoPolicy(Date dataInizio, Date dataFine)
    {
        this.inizio = dataInizio;
        this.fine = dataFine;
    }
    
    @Override
    public boolean isRestricted(Object context, Calendar calendar) {
        // before and after are strict, so a date equal to either bound is allowed. Full timestamps
        // are compared, including the time of day.
        return calendar.getTime().before(inizio) || calendar.getTime().after(fine);
    }

    @Override
    public boolean isRestrictNull(Object context) {
        return true;
    }

    @Override
    public void addVetoPolicyListener(PolicyListener listener) {}

    @Override
    public void removeVetoPolicyListener(PolicyListener listener) {}
}
