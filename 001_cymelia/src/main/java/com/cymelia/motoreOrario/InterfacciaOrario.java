package com.cymelia.motoreOrario;

import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.motoreOrario.datiComuni.DatiComuni;
import com.cymelia.motoreOrario.famiglie.Famiglie;
import com.cymelia.motoreOrario.helper.NumeriTrenoHelper;
import com.cymelia.motoreOrario.infrastruttura.Infrastruttura;
import com.cymelia.motoreOrario.manovre.Manovre;
import com.cymelia.motoreOrario.permessi.Permessi;
import com.cymelia.motoreOrario.rotabili.Rotabili;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.treni.Treni;
import com.cymelia.motoreOrario.undo.AzioniManager;
import com.cymelia.motoreOrario.viste.Viste;
import com.cymelia.strutture.DatiScenario;

import java.io.File;
import java.util.Set;

/**
 * Access point to one scenario's timetable data, its sections and its persistence.
 */
public interface InterfacciaOrario {


    DatiComuni getDatiComuni();
    DatiScenario getDatiScenario();
    Infrastruttura getInfrastruttura();
    Treni getTreni();
    Famiglie getFamiglie();
    Periodicita getPeriodicita();
    Viste getViste();
    Rotabili getRotabili();
    Manovre getManovre();
    Versioni getVersioni();
    Perditempi getPerditempi();
    Permessi getPermessi();

    
    NumeriTrenoHelper getNumeriTrenoHelper();

    AzioniManager getAzioniManager();
    
    String hashCodeScenario();
    /**
     * Returns true if the connection is ok and the scenario is available
     */
    boolean isEditabile();
        
    /**
     * Notifies that the timetable was changed from another thread.
     */
    void orarioModificatoAltroThread();
    /**
     * Returns the current scenario's ID
     * @return Returns the current scenario's ID
     */
    int getIDScenario();

    /**
     * Trains and families currently being edited by other connections, as received through
     * database notifications.
     */
    Set<IDTreno> getTreniInModificaRemota();
    Set<Integer> getFamiglieInModificaRemota();
    
    boolean isDatiComuniModificati();
    boolean isInfrastrutturaModificata();

    /**
     * @return true if the current scenario has been modified, no matter when
     */
    boolean isOrarioModificato();

    /**
     * locks this scenario    
     * throws an exception if the lock state in the database is not consistent
     */
    void bloccaScenario();
    /**
     * unlocks this scenario    
     */
    void sbloccaScenario();

    boolean salvaCorridoi();

    PersistenzaHelper.ErroreSalvataggioDatiComuniEnum salvaDatiComuniEOrario();

    
    boolean isTrenoEsistente( IDTreno idTrenoLogico);
    IDTreno getTrenoEsistente( int idTreno);
    boolean isFamigliaEsistente( final Integer idFamiglia);
    
    String getAutore();

    int getVersioneOrarioCorrente();
    
    /**
     * The precarica methods reserve a number of identifiers in advance for later allocation.
     */
    void precaricaIDComposizioni(int numero);
    void precaricaIDPartiComposizione(int numero);
    void precaricaIDRotabili(int numero);
    
    void precaricaIDLinee(int numero);
    void precaricaIDArchi(int numero);
    void precaricaIDBinari(int numero);
    void precaricaIDLocalita(int numero);
    void precaricaIDTreni(int numero);
    
    void precaricaIDCorrispondenze(int numero);
    
    
    // file utilities
    /**
     * 
     * @param file          the file to read
     * @param readOnly      true if read only access needed (check for locks)
     * @return             InterfacciaFile, if file can be created, null otherwise, 
     */
    InterfacciaFile getInterfacciaFile( File file, boolean readOnly);
    
    
}
