/*
 * Implements `DatiComuni` by returning the component objects held in the shared
 * `InterfacciaOrarioImpl`. Callers therefore work on the same instances the engine uses, not on
 * copies. Two methods aggregate over the components. `verificaPreSalvataggio` requires eight
 * component checks to pass and stops at the first failure. `isDatiComuniModificati` reports a
 * change as soon as any of ten components says it was modified. The deprecated map getters
 * delegate to the components' own map views.
 */
package com.cymelia.motoreOrario.datiComuni;

import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.datiComuni.datamodel.ICategorieTreni;
import com.cymelia.motoreOrario.datiComuni.datamodel.IComposizioni;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.motoreOrario.datiComuni.datamodel.IPartiComposizione;
import com.cymelia.motoreOrario.datiComuni.datamodel.IRanghi;
import com.cymelia.motoreOrario.datiComuni.datamodel.ISistemiTrazione;
import com.cymelia.motoreOrario.datiComuni.datamodel.IStationLoadFactor;
import com.cymelia.motoreOrario.datiComuni.datamodel.ITipiCodice;
import com.cymelia.motoreOrario.datiComuni.datamodel.ITipiDiArco;
import com.cymelia.motoreOrario.datiComuni.datamodel.ITipiDiLocalita;
import com.cymelia.strutture.DatiTipoCodice;
import com.cymelia.strutture.DatiTipoDiArco;

import java.util.Map;
import java.util.TreeMap;

public class DatiComuniImpl implements DatiComuni {

    /**
     * Engine whose component fields are read on every call, so this class holds no data of its
     * own.
     */
    private InterfacciaOrarioImpl io;

    public DatiComuniImpl(InterfacciaOrarioImpl interfacciaOrario) {
        this.io = interfacciaOrario;
    }

    /**
     * Checks run in the order `tipiDiLocalita`, `tipiDiArco`, `categorieTreni`, `composizioni`,
     * `datiGestori`, `partiComposizione`, `ranghi`, `sistemiTrazione`. The first false stops the
     * rest from running. `tipiCodice` and `stationLoadFactor` are not checked here.
     */
    @Override
    public boolean verificaPreSalvataggio() {
        if (!io.tipiDiLocalita.verificaPreSalvataggio()) {
            return false;
        }

        if (!io.tipiDiArco.verificaPreSalvataggio()) {
            return false;
        }

        if (!io.categorieTreni.verificaPreSalvataggio()) {
            return false;
        }

        if (!io.composizioni.verificaPreSalvataggio()) {
            return false;
        }

        if (!io.datiGestori.verificaPreSalvataggio()) {
            return false;
        }

        if (!io.partiComposizione.verificaPreSalvataggio()) {
            return false;
        }

        if (!io.ranghi.verificaPreSalvataggio()) {
            return false;
        }

        if (!io.sistemiTrazione.verificaPreSalvataggio()) {
            return false;
        }

        return true;
    }

    /**
     * Legacy views come straight from the component's `getNomiTipiCodiceLegacy` and
     * `getTipiCodiceLegacy` methods.
     */
    @Override
    @Deprecated
    public TreeMap<String, Integer> getNomiTipiCodice() {
        return io.tipiCodice.getNomiTipiCodiceLegacy();
    }

    @Override
    @Deprecated
    public Map<Integer, DatiTipoCodice> getTipiCodice() {
        return io.tipiCodice.getTipiCodiceLegacy();
    }

    /**
     * Returns the engine's own instance, so changes made through it are seen by the whole engine.
     */
    @Override
    public ITipiCodice getDatiTipiCodice() {
        return io.tipiCodice;
    }

    @Override
    public ITipiDiLocalita getTipiDiLocalita() {
        return io.tipiDiLocalita;
    }

    @Override
    public IStationLoadFactor getStationLoadFactor() {
        return io.stationLoadFactor;
    }

    @Override
    public ITipiDiArco getTipiDiArco() {
        return io.tipiDiArco;
    }

    @Override
    @Deprecated
    public Map<Integer, DatiTipoDiArco> mapTipiDiArco() {
        return io.tipiDiArco.mapTipiDiArco();
    }

    @Override
    public IDatiGestori getGestori() {
        return io.datiGestori;
    }

    @Override
    public ICategorieTreni getCategorieTreni() {
        return io.categorieTreni;
    }

    @Override
    public IPartiComposizione getPartiComposizione() {
        return io.partiComposizione;
    }

    @Override
    public IComposizioni getComposizioni() {
        return io.composizioni;
    }

    @Override
    public IRanghi getRanghi() {
        return io.ranghi;
    }

    @Override
    public ISistemiTrazione getSistemiTrazione() {
        return io.sistemiTrazione;
    }

    /**
     * Not part of `DatiComuni`, so callers need a `DatiComuniImpl` reference to reach it. It
     * returns true at the first component that reports modified data and false only when all ten
     * report none.
     */
    public boolean isDatiComuniModificati() {
        if (io.tipiCodice.isDatiModificati()) {
            return true;
        }

        if (io.tipiDiLocalita.isDatiModificati()) {
            return true;
        }

        if (io.stationLoadFactor.isDatiModificati()) {
            return true;
        }

        if (io.tipiDiArco.isDatiModificati()) {
            return true;
        }

        if (io.datiGestori.isDatiModificati()) {
            return true;
        }

        if (io.categorieTreni.isDatiModificati()) {
            return true;
        }

        if (io.ranghi.isDatiModificati()) {
            return true;
        }

        if (io.sistemiTrazione.isDatiModificati()) {
            return true;
        }

        if (io.partiComposizione.isDatiModificati()) {
            return true;
        }

        if (io.composizioni.isDatiModificati()) {
            return true;
        }

        return false;
    }
}
