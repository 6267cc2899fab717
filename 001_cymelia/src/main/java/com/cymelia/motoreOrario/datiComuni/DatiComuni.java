/*
 * Declares the access point to the shared reference data. Each kind of data (`ITipiCodice`,
 * `ITipiDiLocalita`, `IStationLoadFactor`, `ITipiDiArco`, `IDatiGestori`, `ICategorieTreni`,
 * `IPartiComposizione`, `IComposizioni`, `IRanghi`, `ISistemiTrazione`) comes back as its own
 * model object. Deprecated getters return raw maps, and one method runs a check before saving.
 */
package com.cymelia.motoreOrario.datiComuni;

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

public interface DatiComuni {

    public ITipiCodice getDatiTipiCodice();

    public ITipiDiLocalita getTipiDiLocalita();

    public IStationLoadFactor getStationLoadFactor();

    public ITipiDiArco getTipiDiArco();

    /**
     * These deprecated methods return plain maps instead of going through the model objects above.
     */
    @Deprecated
    public TreeMap<String, Integer> getNomiTipiCodice();

    @Deprecated
    public Map<Integer, DatiTipoCodice> getTipiCodice();

    @Deprecated
    public Map<Integer, DatiTipoDiArco> mapTipiDiArco();

    public IDatiGestori getGestori();

    public ICategorieTreni getCategorieTreni();

    public IPartiComposizione getPartiComposizione();

    public IComposizioni getComposizioni();

    public IRanghi getRanghi();

    public ISistemiTrazione getSistemiTrazione();

    /**
     * Returns false if the data must not be saved; callers should test it before persisting.
     */
    public boolean verificaPreSalvataggio();
}
