/*
 * Pairs one track occupation record with the geometric Area it covers, returning both references
 * as stored.
 */
package com.cymelia.occupazioneBinari;

import java.awt.geom.Area;

class AreaOccupazioneCircolato {
    private DatiOccupazioneBinario dob;
    private Area          area;

    public AreaOccupazioneCircolato(DatiOccupazioneBinario dob, Area area) {
        this.dob = dob;
        this.area = area;
    }

    public DatiOccupazioneBinario getDob() {
        return dob;
    }

    public Area getArea() {
        return area;
    }

}
