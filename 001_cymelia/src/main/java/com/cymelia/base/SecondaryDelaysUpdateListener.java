/*
 * Callback that receives a set of trains together with one fixed delay value.
 */
package com.cymelia.base;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.Set;

public interface SecondaryDelaysUpdateListener {
    void updateSecondaryDelays(Set<IDTreno> trains, int fixedDelay);
}
