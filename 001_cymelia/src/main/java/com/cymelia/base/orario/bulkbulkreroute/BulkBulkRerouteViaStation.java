/*
 * Describes one intermediate-station filter of a reroute rule and tests train or family route
 * points against it. It stores a station id plus four filters: stop type, track, exit line and
 * interpolation. Each filter has an "any" form: an ANY value, an any track, or a null exit line.
 * Each package-private isMatching method checks one filter. The track checks use the placement
 * track stored on the route point, or otherwise the first default track from the station matrices.
 * The constructor and setter both reject a null interpolation value.
 */
package com.cymelia.base.orario.bulkbulkreroute;

import com.google.common.base.Preconditions;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.TipoPassaggio;

import java.util.List;
import java.util.Objects;

public class BulkBulkRerouteViaStation implements IBulkBulkRerouteStation {

    /**
     * None of the isMatching methods compares this id against the route point they receive.
     */
    private int idLocalita;
    //stop type
    private BulkBulkRerouteStopType stopType;
    //binario station
    private BulkBulkRerouteDatiBinarioStazione datiBinario;
    //exit line
    private DatiLinea lineaUscente;
    //interpolato
    private BulkBulkRerouteInterpolationEnum interpolato;

    public BulkBulkRerouteViaStation(int idLocalita, BulkBulkRerouteStopType stopType, BulkBulkRerouteDatiBinarioStazione datiBinario, DatiLinea datiLineaUscente, BulkBulkRerouteInterpolationEnum interpolato) {
        // Guava throws NullPointerException here, so isMatchingInterpolato can rely on a non-null
        // value; the other arguments are stored without checks.
        Preconditions.checkNotNull(interpolato);
        this.idLocalita = idLocalita;
        this.stopType = stopType;
        this.datiBinario = datiBinario;
        this.lineaUscente = datiLineaUscente;
        this.interpolato = interpolato;
    }

    @Override
    public int getIdLocalita() {
        return idLocalita;
    }

    public BulkBulkRerouteStopType getStopType() {
        return stopType;
    }

    public BulkBulkRerouteDatiBinarioStazione getDatiBinario() {
        return datiBinario;
    }

    public DatiLinea getLineaUscente() {
        return lineaUscente;
    }

    public BulkBulkRerouteInterpolationEnum getInterpolato() {
        return interpolato;
    }

    //----------------------------------------------------------------------------------------------------------------------
    void setIdLocalita(int idLocalita) {
        this.idLocalita = idLocalita;
    }

    public void setStopType(BulkBulkRerouteStopType stopType) {
        this.stopType = stopType;
    }

    public void setDatiBinario(BulkBulkRerouteDatiBinarioStazione datiBinario) {
        this.datiBinario = datiBinario;
    }

    public void setLineaUscente(DatiLinea lineaUscente) {
        this.lineaUscente = lineaUscente;
    }

    public void setInterpolato(BulkBulkRerouteInterpolationEnum interpolato) {
        // The same non-null rule as the constructor holds after any change.
        Preconditions.checkNotNull(interpolato);
        this.interpolato = interpolato;
    }

    //----------------------------------------------------------------------------------------------------------------------
    boolean isMatchingStopType(TipoPassaggio tipoPassaggio) {
        // PASS accepts only TRANSITO points, and STOP accepts every passage type except TRANSITO.
        switch (this.stopType) {
            case ANY:
                return true;
            case PASS:
                return tipoPassaggio == TipoPassaggio.TRANSITO;
            case STOP:
                return tipoPassaggio != TipoPassaggio.TRANSITO;
            default:
                return false;
        }
    }

    boolean isMatchingTrack(InterfacciaOrario io, DatiPercorsoLocalita dpl) {
        if (io == null || dpl == null) {
            return false;
        }

        // This stays null when there is neither a fixed track nor a default choice. The final
        // comparison then matches only an "any" filter or a filter whose own track id is null.
        Integer idBinarioPiazzamento = null;
        //fixed
        if (dpl.idBinarioPiazzamento != null) {
            idBinarioPiazzamento = dpl.idBinarioPiazzamento;
        } else //default
         {
            // With no fixed placement, the station matrices are asked for the default tracks,
            // given the arcs entering and leaving this point.
            MatriciStazione ms = io.getInfrastruttura().getMatriciStazione(dpl.idLocalita);
            if (ms != null) {
                // passaggio is 1-based, so the first point has no incoming arc. For passaggio 3,
                // the incoming arc is the outgoing arc of the route entry at index 1, which is the
                // point just before this one.
                final Integer idArcoIn = (dpl.passaggio == 1) ? null : io.getTreni().getPercorso(dpl.idTreno).get(dpl.passaggio - 2).datiPercorsoArco.idArco;
                // A point without an outgoing arc passes null for that side.
                final Integer idArcoOut = (dpl.datiPercorsoArco == null) ? null : dpl.datiPercorsoArco.idArco;
                List<Integer> listBinari = ms.leggiSceltaDefaultBinari(idArcoIn, idArcoOut, dpl.tipoPassaggio, false);
                if (listBinari != null && !listBinari.isEmpty()) {
                    //prendo il primo
                    idBinarioPiazzamento = listBinari.get(0);
                }
            }
        }

        // datiBinario is dereferenced here without a check, so it must be set before any track
        // matching.
        return datiBinario.isAny() || (datiBinario.getDatiBinario() != null && Objects.equals(datiBinario.getDatiBinario().idBinario, idBinarioPiazzamento));
    }

    boolean isMatchingTrack(InterfacciaOrario io, DatiFamigliaPercorsoLocalita dpfl) {
        if (io == null || dpfl == null) {
            return false;
        }

        // A family point can carry two placement tracks. The default lookup runs only when both
        // are null, and its result fills the first.
        Integer idBinarioPiazzamento1 = dpfl.getPiazzamento1();
        Integer idBinarioPiazzamento2 = dpfl.getPiazzamento2();

        //fixed
        if (idBinarioPiazzamento1 == null && idBinarioPiazzamento2 == null) //default
         {
            MatriciStazione ms = io.getInfrastruttura().getMatriciStazione(dpfl.idLocalita);
            if (ms != null) {
                // This uses the same 1-based indexing as the train version, read from the family
                // route instead.
                final Integer idArcoIn = (dpfl.passaggio == 1) ? null : io.getFamiglie().getPercorsoFamiglia(dpfl.idFamiglia).get(dpfl.passaggio - 2).datiFamigliaPercorsoArco.idArco;
                final Integer idArcoOut = (dpfl.datiFamigliaPercorsoArco == null) ? null : dpfl.datiFamigliaPercorsoArco.idArco;
                List<Integer> listBinari = ms.leggiSceltaDefaultBinari(idArcoIn, idArcoOut, dpfl.tipoPassaggio, false);
                if (listBinari != null && !listBinari.isEmpty()) {
                    //prendo il primo
                    idBinarioPiazzamento1 = listBinari.get(0);
                }
            }
        }

        // The filter matches when its track equals either placement; for example, placements 4 and
        // 7 both satisfy a filter on track 4 or on track 7.
        return datiBinario.isAny() || (datiBinario.getDatiBinario() != null && (Objects.equals(datiBinario.getDatiBinario().idBinario, idBinarioPiazzamento1) || Objects.equals(datiBinario.getDatiBinario().idBinario, idBinarioPiazzamento2)));
    }

    boolean isMatchingLineaUscente(Integer idLineaUscente) {
        // A null exit line accepts every line; otherwise the line ids must be equal.
        return this.lineaUscente == null || (Objects.equals(lineaUscente.getID(), idLineaUscente));
    }

    boolean isMatchingInterpolato(boolean interpolato) {
        if (this.interpolato == BulkBulkRerouteInterpolationEnum.ANY) {
            return true;
        }
        // INTERPOLATO requires true; any other non-ANY value, such as NON_INTERPOLATO, requires
        // false.
        return (this.interpolato == BulkBulkRerouteInterpolationEnum.INTERPOLATO) ? interpolato : !interpolato;
    }
}
