/*
 * Holds an operation control point and resolves its location id by looking up its trimmed name and
 * code in lookup maps chosen by code type.
 */
package com.cymelia.railml.struttureRailML22;

import com.cymelia.strutture.IDatiTipoCodice;

import java.util.Map;

public class OperationControlPoint {
    public String id = null;
    public String description = null;
    private String name = null;
    private String code = null;
    private Integer idLoc;

    /**
     * Trims and stores a non-null name and code. It then takes idLoc from the first match in this
     * order: exact name in the tipoCodiceOCP map, exact code in the tipoCodiceCode map,
     * lower-cased name, lower-cased code. If nothing matches, idLoc keeps its earlier value. Both
     * type keys must map to a non-null inner map. Example: " Nord " is stored as "Nord" and, with
     * no exact key, matches "nord".
     */
    public void setName(String name, String code, Map<IDatiTipoCodice, Map<String, Integer>> mapDescrizioneLocalita, IDatiTipoCodice tipoCodiceOCP, IDatiTipoCodice tipoCodiceCode) {
        if (name != null)
            this.name = name.trim();
        if (code != null)
            this.code = code.trim();

        if (mapDescrizioneLocalita.get(tipoCodiceOCP).containsKey(this.name))
            idLoc = mapDescrizioneLocalita.get(tipoCodiceOCP).get(this.name);
        else if (this.code != null && mapDescrizioneLocalita.get(tipoCodiceCode).containsKey(this.code))
            idLoc = mapDescrizioneLocalita.get(tipoCodiceCode).get(this.code);
        else if (mapDescrizioneLocalita.get(tipoCodiceOCP).containsKey(this.name.toLowerCase()))
            idLoc = mapDescrizioneLocalita.get(tipoCodiceOCP).get(this.name.toLowerCase());
        else if (this.code != null && mapDescrizioneLocalita.get(tipoCodiceCode).containsKey(this.code.toLowerCase()))
            idLoc = mapDescrizioneLocalita.get(tipoCodiceCode).get(this.code.toLowerCase());
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public Integer getIdLoc() { return idLoc;}
}
