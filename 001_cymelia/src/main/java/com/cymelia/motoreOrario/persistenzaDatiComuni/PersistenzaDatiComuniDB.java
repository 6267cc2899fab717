/*
 * Keeps the shared data lists stored on an InterfacciaOrarioImpl in step with the database,
 * through a DBConnector. caricaDatiComuni replaces ten fields of the interface with lists read
 * inside one read transaction, from tipiCodice through composizioni. salvaDatiComuni writes each
 * list's new, modified and to-delete entries inside one write transaction. It then calls
 * salvataggioTerminato on the lists it wrote and notifies controlloModificheThread. When the
 * interface is not editable, only stationLoadFactor and categorieTreni are written, and the save
 * is refused if any of the other eight lists has new or modified entries. Both methods empty the
 * azioniManager queue before opening their transaction.
 */
package com.cymelia.motoreOrario.persistenzaDatiComuni;

import com.cymelia.motoreOrario.DBConnector;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.PersistenzaHelper.ErroreSalvataggioDatiComuniEnum;
import com.cymelia.motoreOrario.datiComuni.datamodel.CategorieTreni;
import com.cymelia.motoreOrario.datiComuni.datamodel.Composizioni;
import com.cymelia.motoreOrario.datiComuni.datamodel.DatiGestore;
import com.cymelia.motoreOrario.datiComuni.datamodel.DatiGestoriImpl;
import com.cymelia.motoreOrario.datiComuni.datamodel.PartiComposizione;
import com.cymelia.motoreOrario.datiComuni.datamodel.Ranghi;
import com.cymelia.motoreOrario.datiComuni.datamodel.SistemiTrazione;
import com.cymelia.motoreOrario.datiComuni.datamodel.StationLoadFactor;
import com.cymelia.motoreOrario.datiComuni.datamodel.TipiCodice;
import com.cymelia.motoreOrario.datiComuni.datamodel.TipiDiArco;
import com.cymelia.motoreOrario.datiComuni.datamodel.TipiDiLocalita;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.DatiRango;
import com.cymelia.strutture.DatiSistemaTrazione;
import com.cymelia.strutture.DatiStationLoadFactor;
import com.cymelia.strutture.DatiTipoCodice;
import com.cymelia.strutture.DatiTipoDiArco;
import com.cymelia.strutture.DatiTipoDiLocalita;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no list state of its own: every list it reads or writes lives on interfacciaOrario, so
 * changes made here are seen by everything else that shares that object.
 */
public class PersistenzaDatiComuniDB implements PersistenzaDatiComuni{
    private InterfacciaOrarioImpl interfacciaOrario;
    private DBConnector con;
    /**
     * Both arguments must be non-null, since every method dereferences them directly.
     */
    public PersistenzaDatiComuniDB(InterfacciaOrarioImpl interfaccia,DBConnector con) {
        this.interfacciaOrario = interfaccia;
        this.con = con;
    }

    @Override
    public void caricaDatiComuni() {
        // Set before any read and cleared again after the commit and after the restore alike.
        interfacciaOrario.inCaricamento = true;
        // The same queue is emptied by salvaDatiComuni before it writes.
        interfacciaOrario.azioniManager.svuotaCoda();
        // Opens the read transaction that is closed below by either commitLetturaDatiComuni or
        // rollbackLettura.
        con.iniziaTransazioneLetturaDatiComuni();
        // The lists as they were, put back if a read fails.
        TipiCodice tipiCodice = interfacciaOrario.tipiCodice;
        TipiDiLocalita tipiDiLocalita = interfacciaOrario.tipiDiLocalita;
        StationLoadFactor stationLoadFactor = interfacciaOrario.stationLoadFactor;
        TipiDiArco tipiDiArco = interfacciaOrario.tipiDiArco;
        DatiGestoriImpl datiGestori = interfacciaOrario.datiGestori;
        CategorieTreni categorieTreni = interfacciaOrario.categorieTreni;
        Ranghi ranghi = interfacciaOrario.ranghi;
        SistemiTrazione sistemiTrazione = interfacciaOrario.sistemiTrazione;
        PartiComposizione partiComposizione = interfacciaOrario.partiComposizione;
        Composizioni composizioni = interfacciaOrario.composizioni;
        try {
            // tipiCodice must be read first, because every later reader except
            // leggiStationLoadFactor receives the newly assigned interfacciaOrario.tipiCodice.
            // Moving this line down would hand them the old list.
            interfacciaOrario.tipiCodice = con.leggiTipiCodice(interfacciaOrario.mapLocalita, interfacciaOrario.mapArchi);
            // The readers also receive interfacciaOrario itself. At each step, its fields above
            // this point already hold new lists, while those below still hold the old ones.
            interfacciaOrario.tipiDiLocalita = con.leggiTipiDiLocalita(interfacciaOrario.tipiCodice,interfacciaOrario);
            interfacciaOrario.stationLoadFactor = con.leggiStationLoadFactor(interfacciaOrario);
            interfacciaOrario.tipiDiArco = con.leggiTipiDiArco(interfacciaOrario.tipiCodice,interfacciaOrario);
            interfacciaOrario.datiGestori = con.leggiGestori(interfacciaOrario.tipiCodice, interfacciaOrario);
            interfacciaOrario.categorieTreni = con.leggiCategoriaTreni(interfacciaOrario.tipiCodice,interfacciaOrario);
            interfacciaOrario.ranghi = con.leggiRanghi(interfacciaOrario.tipiCodice,interfacciaOrario);
            interfacciaOrario.sistemiTrazione = con.leggiSistemiTrazione(interfacciaOrario.tipiCodice,interfacciaOrario);
            interfacciaOrario.partiComposizione = con.leggiPartiComposizione(interfacciaOrario.tipiCodice,interfacciaOrario);
            interfacciaOrario.composizioni = con.leggiComposizioni(interfacciaOrario.tipiCodice,interfacciaOrario);

            // Reached only when all ten reads returned without an SQLException.
            con.commitLetturaDatiComuni();
        } catch (SQLException ex) {
            ex.printStackTrace();
            // After a rollback, every field gets its previous value back, so none keeps a list
            // read before the failing read.
            con.rollbackLettura();
            // Example: if leggiRanghi throws, the fields from tipiCodice to categorieTreni hold
            // new lists at that point. These assignments set them back to the values captured
            // before the try.
            interfacciaOrario.tipiCodice = tipiCodice;
            interfacciaOrario.tipiDiLocalita = tipiDiLocalita;
            interfacciaOrario.stationLoadFactor = stationLoadFactor;
            interfacciaOrario.tipiDiArco = tipiDiArco;
            interfacciaOrario.datiGestori = datiGestori;
            interfacciaOrario.categorieTreni = categorieTreni;
            interfacciaOrario.ranghi = ranghi;
            interfacciaOrario.sistemiTrazione = sistemiTrazione;
            interfacciaOrario.partiComposizione = partiComposizione;
            interfacciaOrario.composizioni = composizioni;
        }
        // The method returns nothing, so a failed load shows to callers only as the previous lists
        // staying in place.
        interfacciaOrario.inCaricamento = false;
    }

    /**
     * Returns true when any of eight lists (all except stationLoadFactor and categorieTreni) has
     * at least one new or modified entry. Pending deletions are not looked at. Each hasNext()
     * inspects at most one element, and || stops at the first list found non-empty.
     */
    private boolean isModificaProibitaAScenarioBloccatoPendente() {
        //nelle liste che riguardano dati comuni editabili ma non lucchetti (quindi non localita e archi) non puoi avere dati nuovi
        return interfacciaOrario.tipiCodice.getListaNuovi().iterator().hasNext() ||
                interfacciaOrario.tipiCodice.getListaModificati().iterator().hasNext() ||
                interfacciaOrario.tipiDiLocalita.getListaNuovi().iterator().hasNext() ||
                interfacciaOrario.tipiDiLocalita.getListaModificati().iterator().hasNext() ||
                interfacciaOrario.tipiDiArco.getListaNuovi().iterator().hasNext() ||
                interfacciaOrario.tipiDiArco.getListaModificati().iterator().hasNext() ||
                interfacciaOrario.datiGestori.getListaNuovi().iterator().hasNext() ||
                interfacciaOrario.datiGestori.getListaModificati().iterator().hasNext() ||
                interfacciaOrario.partiComposizione.getListaNuovi().iterator().hasNext() ||
                interfacciaOrario.partiComposizione.getListaModificati().iterator().hasNext() ||
                interfacciaOrario.ranghi.getListaNuovi().iterator().hasNext() ||
                interfacciaOrario.ranghi.getListaModificati().iterator().hasNext() ||
                interfacciaOrario.sistemiTrazione.getListaNuovi().iterator().hasNext() ||
                interfacciaOrario.sistemiTrazione.getListaModificati().iterator().hasNext() ||
                interfacciaOrario.composizioni.getListaNuovi().iterator().hasNext() ||
                interfacciaOrario.composizioni.getListaModificati().iterator().hasNext();
    }

    /**
     * notificaAllaFine controls only the final interfacciaOrario.notificaDatiComuni(-1) call.
     * controlloModificheThread is notified after every successful commit whatever its value.
     */
    @Override
    public ErroreSalvataggioDatiComuniEnum salvaDatiComuni(boolean notificaAllaFine) {
        // Example: in a non-editable scenario, one new ranghi entry returns SCENARIO_BLOCCATO
        // before any queue or transaction is touched. If only stationLoadFactor or categorieTreni
        // have changes, the save goes on.
        if (!interfacciaOrario.isEditabile() && isModificaProibitaAScenarioBloccatoPendente()) {
            return ErroreSalvataggioDatiComuniEnum.SCENARIO_BLOCCATO;
        }
        interfacciaOrario.azioniManager.svuotaCoda();
        // A non-zero result means the write transaction was not started, and the outer else
        // returns ERRORE_SALVATAGGIO_GENERICO without touching any list.
        int errore = con.iniziaTransazioneScritturaDatiComuni();
        // Stays -1 unless a commit runs; a negative value returned by commitScritturaDatiComuni
        // marks a failed commit.
        long timestampModifica = -1;
        if (errore == 0) {
            // Becomes true when any eliminaCategoriaTreno call returns true. Such a save still
            // commits, but it reports ERRORE_DATI_IN_USO at the end instead of OK.
            boolean categorieInUso = false;
            try {
                // In the non-editable branch only two lists are written. salvataggioTerminato is
                // not called on the other lists, so any deletions pending in them are left as they
                // are.
                if (!interfacciaOrario.isEditabile()) {
                    for (DatiStationLoadFactor dslf: interfacciaOrario.stationLoadFactor.getListaNuovi()) {
                        con.aggiungiStationLoadFactor(dslf);
                    }
                    for (DatiStationLoadFactor dslf: interfacciaOrario.stationLoadFactor.getListaModificati()) {
                        con.modificaStationLoadFactor(dslf);
                    }
                    for (int i: interfacciaOrario.stationLoadFactor.getListaDaEliminare()) {
                        con.eliminaStationLoadFactor(i);
                    }
                    for (DatiCategoriaTreno dct: interfacciaOrario.categorieTreni.getListaNuovi()) {
                        con.aggiungiCategoriaTreno(dct);
                    }
                    for (DatiCategoriaTreno dct: interfacciaOrario.categorieTreni.getListaModificati()) {
                        con.modificaCategoriaTreno(dct);
                    }
                    for (int i: interfacciaOrario.categorieTreni.getListaDaEliminare()) {
                        // The |= keeps the flag true once any single deletion reports true,
                        // whatever the later calls return.
                        categorieInUso |= con.eliminaCategoriaTreno(i);
                    }
                    // On a negative timestamp the transaction is rolled back and
                    // salvataggioTerminato is skipped, so both lists keep their pending entries.
                    timestampModifica = con.commitScritturaDatiComuni();
                    if (timestampModifica < 0) {
                        con.rollbackScrittura();
                        return ErroreSalvataggioDatiComuniEnum.ERRORE_SALVATAGGIO_GENERICO;
                    }
                    // Called only after a successful commit, and only on the two lists this branch
                    // wrote.
                    interfacciaOrario.stationLoadFactor.salvataggioTerminato();
                    interfacciaOrario.categorieTreni.salvataggioTerminato();
                    // controlloModificheThread is told about the change only once the write is
                    // committed.
                    interfacciaOrario.controlloModificheThread.notificaDatiComuni();
                } else {
                    // In the editable branch, all inserts and updates for the ten lists run first,
                    // beginning with tipiCodice. The deletions follow, starting with composizioni
                    // and ending with tipiCodice.
                    for (DatiTipoCodice dtc: interfacciaOrario.tipiCodice.getListaNuovi()) {
                        con.aggiungiTipoCodice(dtc);
                    }
                    for (DatiTipoCodice dtc: interfacciaOrario.tipiCodice.getListaModificati()) {
                        con.modificaTipoCodice(dtc);
                    }
                    for (DatiTipoDiLocalita dtdl: interfacciaOrario.tipiDiLocalita.getListaNuovi()) {
                        con.aggiungiTipoDiLocalita(dtdl);
                    }
                    for (DatiTipoDiLocalita dtdl: interfacciaOrario.tipiDiLocalita.getListaModificati()) {
                        con.modificaTipoDiLocalita(dtdl);
                    }
                    for (DatiStationLoadFactor dslf: interfacciaOrario.stationLoadFactor.getListaNuovi()) {
                        con.aggiungiStationLoadFactor(dslf);
                    }
                    for (DatiStationLoadFactor dslf: interfacciaOrario.stationLoadFactor.getListaModificati()) {
                        con.modificaStationLoadFactor(dslf);
                    }
                    for (DatiTipoDiArco dtda: interfacciaOrario.tipiDiArco.getListaNuovi()) {
                        con.aggiungiTipoDiArco(dtda);
                    }
                    for (DatiTipoDiArco dtda: interfacciaOrario.tipiDiArco.getListaModificati()) {
                        con.modificaTipoDiArco(dtda);
                    }
                    for (DatiGestore dg: interfacciaOrario.datiGestori.getListaNuovi()) {
                        con.aggiungiGestore(dg);
                    }
                    for (DatiGestore dg: interfacciaOrario.datiGestori.getListaModificati()) {
                        con.modificaGestore(dg);
                    }
                    for (DatiCategoriaTreno dct: interfacciaOrario.categorieTreni.getListaNuovi()) {
                        con.aggiungiCategoriaTreno(dct);
                    }
                    for (DatiCategoriaTreno dct: interfacciaOrario.categorieTreni.getListaModificati()) {
                        con.modificaCategoriaTreno(dct);
                    }
                    // partiComposizione and composizioni go to the connector as whole lists, one
                    // call per list, while the other lists are sent entry by entry.
                    con.aggiungiPartiComposizione(interfacciaOrario.partiComposizione.getListaNuovi());
                    con.modificaPartiComposizione(interfacciaOrario.partiComposizione.getListaModificati());
                    for (DatiRango dr: interfacciaOrario.ranghi.getListaNuovi()) {
                        con.aggiungiRango(dr);
                    }
                    for (DatiRango dr: interfacciaOrario.ranghi.getListaModificati()) {
                        con.modificaRango(dr);
                    }
                    for (DatiSistemaTrazione dst: interfacciaOrario.sistemiTrazione.getListaNuovi()) {
                        con.aggiungiSistemaTrazione(dst);
                    }
                    for (DatiSistemaTrazione dst: interfacciaOrario.sistemiTrazione.getListaModificati()) {
                        con.modificaSistemaTrazione(dst);
                    }
                    con.aggiungiComposizioni(interfacciaOrario.composizioni.getListaNuovi());
                    con.modificaComposizioni(interfacciaOrario.composizioni.getListaModificati());

                    // No deletion starts until every insert and update above has been issued in
                    // this same transaction.
                    for (int i: interfacciaOrario.composizioni.getListaDaEliminare()) {
                        con.eliminaComposizione(i);
                    }
                    for (int i: interfacciaOrario.sistemiTrazione.getListaDaEliminare()) {
                        con.eliminaSistemaTrazione(i);
                    }
                    for (int i: interfacciaOrario.ranghi.getListaDaEliminare()) {
                        con.eliminaRango(i);
                    }
                    for (int i: interfacciaOrario.partiComposizione.getListaDaEliminare()) {
                        con.eliminaParteComposizione(i);
                    }
                    for (int i: interfacciaOrario.categorieTreni.getListaDaEliminare()) {
                        categorieInUso |= con.eliminaCategoriaTreno(i);
                    }
                    for (int i: interfacciaOrario.datiGestori.getListaDaEliminare()) {
                        con.eliminaGestore(i);
                    }
                    for (int i: interfacciaOrario.tipiDiArco.getListaDaEliminare()) {
                        con.eliminaTipoDiArco(i);
                    }
                    for (int i: interfacciaOrario.tipiDiLocalita.getListaDaEliminare()) {
                        con.eliminaTipoDiLocalita(i);
                    }
                    for (int i: interfacciaOrario.stationLoadFactor.getListaDaEliminare()) {
                        con.eliminaStationLoadFactor(i);
                    }
                    for (int i: interfacciaOrario.tipiCodice.getListaDaEliminare()) {
                        // tipiCodice entries are deleted last, through eliminaTipoCodiceCascata
                        // rather than a plain delete call.
                        con.eliminaTipoCodiceCascata(i);
                    }
                    // Same negative-timestamp check as in the non-editable branch; on failure,
                    // none of the ten lists is marked as saved.
                    timestampModifica = con.commitScritturaDatiComuni();
                    if (timestampModifica < 0) {
                        con.rollbackScrittura();
                        return ErroreSalvataggioDatiComuniEnum.ERRORE_SALVATAGGIO_GENERICO;
                    }
                    // All ten lists are marked as saved only after the commit has succeeded. An
                    // SQLException thrown anywhere earlier skips every one of these calls.
                    interfacciaOrario.tipiCodice.salvataggioTerminato();
                    interfacciaOrario.datiGestori.salvataggioTerminato();
                    interfacciaOrario.partiComposizione.salvataggioTerminato();
                    interfacciaOrario.tipiDiLocalita.salvataggioTerminato();
                    interfacciaOrario.stationLoadFactor.salvataggioTerminato();
                    interfacciaOrario.tipiDiArco.salvataggioTerminato();
                    interfacciaOrario.categorieTreni.salvataggioTerminato();
                    interfacciaOrario.ranghi.salvataggioTerminato();
                    interfacciaOrario.sistemiTrazione.salvataggioTerminato();
                    interfacciaOrario.composizioni.salvataggioTerminato();

                    interfacciaOrario.controlloModificheThread.notificaDatiComuni();
                }
            } catch (SQLException ex) {
                //23503 è il codice SQL per la mancanza di integrità referenziale in postgreSQL
                if ("23503".equals(ex.getSQLState())) {
                    // Any SQLException is followed by a rollback and leaves every list's pending
                    // entries untouched. Only SQLState 23503 is turned into ERRORE_DATI_IN_USO.
                    ex.printStackTrace();
                    con.rollbackScrittura();
                    return ErroreSalvataggioDatiComuniEnum.ERRORE_DATI_IN_USO;
                }
                // Every other SQLState is logged at SEVERE on the "mainLogger" logger and reported
                // as a generic save error.
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
                con.rollbackScrittura();
                return ErroreSalvataggioDatiComuniEnum.ERRORE_SALVATAGGIO_GENERICO;
            }
            // Reached only after a committed write. The notification is sent before the
            // categorieInUso check, so a save that returns ERRORE_DATI_IN_USO has still been
            // committed and notified.
            if (notificaAllaFine) {
                interfacciaOrario.notificaDatiComuni(-1);
            }
            // Example: deleting categories 3 and 7, where eliminaCategoriaTreno(7) returns true,
            // still commits the transaction and calls salvataggioTerminato. It then returns
            // ERRORE_DATI_IN_USO instead of OK.
            if (categorieInUso) {
                return ErroreSalvataggioDatiComuniEnum.ERRORE_DATI_IN_USO;
            }
            return ErroreSalvataggioDatiComuniEnum.OK;
        } else {
            // Reached when iniziaTransazioneScritturaDatiComuni returned a non-zero code; by then
            // the azioniManager queue has already been emptied.
            return ErroreSalvataggioDatiComuniEnum.ERRORE_SALVATAGGIO_GENERICO;
        }
    }
}
