/*
 * Holds one immutable passage of a path through a location: the location id, the passage type, an
 * optional arc id and an optional track id. It can be built from raw values or copied from a
 * DatiPercorsoLocalita or a DatiFamigliaPercorsoLocalita, so code handling either kind of path
 * record reads them through the same four getters.
 */
package com.cymelia.strutture;

/**
 * Classe per rappresentare un passaggio in corrispondenza di una localita' generico all'interno di un percorso.
 * Possono rappresentare anche DatiPercorsoLocalita o DatiFamigliaPercorsoLocalita
 */
public class PathLocation {

    private final int idLocalita;
    private final TipoPassaggio tipoPassaggio;
    private final Integer idArco;
    private final Integer idBinario;

    public PathLocation(int idLocalita, TipoPassaggio tipoPassaggio, Integer idArco,
            Integer idBinario) {
        this.idLocalita = idLocalita;
        this.tipoPassaggio = tipoPassaggio;
        this.idArco = idArco;
        this.idBinario = idBinario;
    }
    
    public PathLocation(final DatiPercorsoLocalita dpl) {
        this.idLocalita = dpl.idLocalita;
        this.tipoPassaggio = dpl.tipoPassaggio;
        // When the source record has no arc object the arc id stays null instead of failing on the
        // missing reference.
        this.idArco = dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.idArco;
        this.idBinario = dpl.idBinarioPiazzamento;
    }
    
    public PathLocation(final DatiFamigliaPercorsoLocalita dfpl) {
        this.idLocalita = dfpl.idLocalita;
        this.tipoPassaggio = dfpl.tipoPassaggio;
        this.idArco = dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.idArco;
        // Family records give their track through getPiazzamento1, while single records use
        // idBinarioPiazzamento directly.
        this.idBinario = dfpl.getPiazzamento1();
    }

    public int getIdLocalita() {
        return idLocalita;
    }

    public TipoPassaggio getTipoPassaggio() {
        return tipoPassaggio;
    }

    public Integer getIdArco() {
        return idArco;
    }

    public Integer getIdBinario() {
        return idBinario;
    }
}
