/*
 * Upper-table row holding a composition whose length is unknown; Lombok equality makes equal
 * compositions a single row.
 */
package com.cymelia.timetableChecker;

import com.cymelia.strutture.IDatiComposizione;

@lombok.EqualsAndHashCode
@lombok.ToString
@lombok.Getter
class ShortTrackResult1 {

    private final IDatiComposizione composizione;

    public ShortTrackResult1(IDatiComposizione composizione) {
        this.composizione = composizione;
    }
}
