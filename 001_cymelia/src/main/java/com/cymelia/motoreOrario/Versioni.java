/*
 * Reads metadata about stored timetable versions and restores an old version of a train or family
 * as a brand-new object, leaving the current one untouched. Each restore loads a snapshot from
 * `persistenzaOrario` and opens an action group on the actions manager. It then creates the new
 * train or family, copies every stored attribute onto it and commits. If a name is already taken,
 * it is made unique with a "_rec_<version>" suffix and a counter. On `VincoloOrarioException` or
 * `PermessiException`, the group is rolled back, a message dialog is shown and null is returned.
 */
package com.cymelia.motoreOrario;

import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.strutture.DatiVersioneOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.motoreOrario.treni.IllegalTrainNumberException;
import com.cymelia.motoreOrario.treni.NoTrainSetDefinedException;
import com.cymelia.motoreOrario.versioni.StoricoFamiglia;
import com.cymelia.motoreOrario.versioni.StoricoTreno;
import com.cymelia.strutture.DatiCambioComposizioneTreno;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiPercorsoPiazzamento;
import com.cymelia.strutture.DatiTrenoFamiglia;

import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

public class Versioni {

    /**
     * Shared timetable engine: every method reaches the version map, persistence, train and family
     * managers and the action group through this reference.
     */
    private InterfacciaOrarioImpl io;

    protected Versioni(InterfacciaOrarioImpl interfacciaOrario) {
        this.io = interfacciaOrario;
    }

    /**
     * Returns the user stored for the version, or null when `mapVersioni` has no entry for that
     * id.
     */
    public String getUtenteVersione(int idVersioneOrario) {
        DatiVersioneOrario dvo = io.mapVersioni.get(idVersioneOrario);

        if (dvo == null) {
            return null;
        }

        return dvo.utente;
    }

    /**
     * Like `getUtenteVersione`, it returns null for an unknown version id instead of throwing.
     */
    public Date getTimestampVersione(int idVersioneOrario) {
        DatiVersioneOrario dvo = io.mapVersioni.get(idVersioneOrario);

        if (dvo == null) {
            return null;
        }

        return dvo.timestamp;
    }

    public LinkedList<Integer> getVersioniTreno(IDTreno idTreno) {
        // A null id short-circuits to null without touching persistence.
        if (idTreno == null) {
            return null;
        }

        return io.persistenzaOrario.leggiVersioniTreno(idTreno);
    }

    public LinkedList<Integer> getVersioniFamiglia(int idFamiglia) {
        return io.persistenzaOrario.leggiVersioniFamiglia(idFamiglia);
    }

    /**
     * Recreates a train from its snapshot at `idVersione` and returns the number given by its
     * first number change. It returns null on a caught failure or when the snapshot has no number
     * changes.
     */
    public String ripristinaTreno(int idTreno, int idVersione) {
        StoricoTreno st = io.persistenzaOrario.caricaStoricoTreno(idTreno, idVersione);

        try {
            // The group is opened before the train is created, so creation and every setter below
            // are committed or rolled back as one unit.
            io.getAzioniManager().iniziaGruppoAzioni();

            IDTreno idNuovoTreno = io.treni.creaNuovoTreno();

            io.treni.setBufferPrima(idNuovoTreno, st.datiTreno.bufferPrima);
            io.treni.setCategoriaTreno(idNuovoTreno, st.datiTreno.idCategoria);
            io.treni.setCollezioneTreno(idNuovoTreno, st.datiTreno.idCollezione);
            io.treni.setGestoreTreno(idNuovoTreno, st.datiTreno.idGestore);
            io.treni.setTrenoAttivo(idNuovoTreno, st.datiTreno.attivo);
            io.treni.setNomeTreno(idNuovoTreno, st.datiTreno.nome);

            // Route and periodicity are applied before the number and composition changes, which
            // are keyed by a `daPassaggio` position.
            io.treni.setPercorsoTreno(idNuovoTreno, st.percorso);
            io.treni.setPeriodicitaTreno(idNuovoTreno, st.periodicita);

            String primaDesc = null;

            for (DatiCambioNumero dcn : st.datiTreno.cambiNumero) {
                String desc = dcn.numero;
                IDTreno idTrenoRef = io.treni.getIDTrenoDaNumero(desc);

                // A number held by another train gets a suffix instead. "<numero>_rec_<versione>"
                // is tried first, then "_1", "_2" and so on, until the name is free or already
                // belongs to the new train. Example: number "123", version 7, with "123" and
                // "123_rec_7" both taken, gives "123_rec_7_1".
                if (idTrenoRef != null && !idNuovoTreno.equals(idTrenoRef)) {
                    desc = dcn.numero + "_rec_" + idVersione;

                    int index = 1;
                    idTrenoRef = io.treni.getIDTrenoDaNumero(desc);

                    while (idTrenoRef != null && !idNuovoTreno.equals(idTrenoRef)) {
                        desc = dcn.numero + "_rec_" + idVersione + "_" + index;
                        index++;
                        idTrenoRef = io.treni.getIDTrenoDaNumero(desc);
                    }

                    // A rejected number is swallowed here, and `desc` can still become the value
                    // returned below.
                    try {
                        io.treni.setCambioNumero(idNuovoTreno, dcn.daPassaggio, desc);
                    } catch (IllegalTrainNumberException ex) {

                    }
                } else {
                    try {
                        io.treni.setCambioNumero(idNuovoTreno, dcn.daPassaggio, desc);
                    } catch (IllegalTrainNumberException ex) {

                    }
                }

                // Only the first number change sets the return value; later ones are applied but
                // not reported.
                if (primaDesc == null) {
                    primaDesc = desc;
                }
            }

            for (DatiCambioComposizioneTreno dcc : st.cambiComposizione) {
                io.treni.setComposizioneTreno(idNuovoTreno, dcc.getComposizioneModel(), dcc.getDaPassaggio());
            }

            io.getAzioniManager().commitGruppoAzioni();

            return primaDesc;
        } catch (NoTrainSetDefinedException ex) {
            TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", 2);
        } catch (VincoloOrarioException | PermessiException ex) {
            // Undoes the whole group, including the `creaNuovoTreno` call and all setters already
            // applied, before the message is shown.
            io.azioniManager.rollbackGruppoAzioni();
            TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", 2);
        }

        return null;
    }

    /**
     * Recreates a family from its snapshot at `idVersione` and returns the description assigned to
     * it, which may carry a suffix. It returns null when a caught exception rolls the group back.
     */
    public String ripristinaFamiglia(int idFamiglia, int idVersione) {
        StoricoFamiglia sf = io.persistenzaOrario.caricaStoricoFamiglia(idFamiglia, idVersione);

        try {
            io.getAzioniManager().iniziaGruppoAzioni();

            int idNuovaFamiglia = io.famiglie.creaNuovaFamiglia();

            io.famiglie.setAllungamentiObbligatori(idNuovaFamiglia, sf.df.allungamentiObbigatori);
            io.famiglie.setAllungamentiCalcolati(idNuovaFamiglia, sf.df.allungamentiCalcolati);
            io.famiglie.setAllungamentiPercentualiAdd(idNuovaFamiglia, sf.df.allungamentiPercentualiAdd);
            io.famiglie.setAllungamentiPercentualiSupp(idNuovaFamiglia, sf.df.allungamentiPercentualiSupp);
            io.famiglie.setPercorsoFamiglia(idNuovaFamiglia, sf.percorso);
            io.famiglie.setPeriodicitaFamiglia(sf.periodicita);

            io.famiglie.setCadenzaFamiglia(idNuovaFamiglia, sf.df.cadenza);
            io.famiglie.setCategoriaFamiglia(idNuovaFamiglia, sf.df.idCategoria);
            io.famiglie.setGestoreFamiglia(idNuovaFamiglia, sf.df.idGestore);
            io.famiglie.setCollezioneFamiglia(idNuovaFamiglia, sf.df.idCollezione);

            String desc = sf.df.descrizione;

            // A free description is used as is. Otherwise "<descrizione>_rec_<versione>" is tried,
            // then "_1", "_2"…, until `getFamigliaDaDescrizione` finds nothing. Example: "F" at
            // version 3, with "F" and "F_rec_3" taken, gives "F_rec_3_1".
            if (io.famiglie.getFamigliaDaDescrizione(desc) == null) {
                try {
                    io.famiglie.setDescrizioneFamiglia(idNuovaFamiglia, desc);
                } catch (IllegalTrainNumberException ex) {

                }
            } else {
                desc = sf.df.descrizione + "_rec_" + idVersione;

                int index = 1;

                while (io.famiglie.getFamigliaDaDescrizione(desc) != null) {
                    desc = sf.df.descrizione + "_rec_" + idVersione + "_" + index;

                    index++;
                }

                try {
                    io.famiglie.setDescrizioneFamiglia(idNuovaFamiglia, desc);
                } catch (IllegalTrainNumberException ex) {

                }
            }

            io.famiglie.setCommentoFamiglia(idNuovaFamiglia, sf.df.commento);
            io.famiglie.setDatiCalcoloTDP(idNuovaFamiglia, sf.df.datiCalcoloTDP);
            io.famiglie.setPartenzaPrimoTreno(idNuovaFamiglia, sf.df.partenzaPrimoTreno);
            io.famiglie.setPartenzaPrimoTrenoSimmetrico(idNuovaFamiglia, sf.df.partenzaPrimoTrenoSimmetrico);
            io.famiglie.setNumeroCorse(idNuovaFamiglia, sf.df.numeroCorse);
            io.famiglie.setNumeroCorseSimmetrico(idNuovaFamiglia, sf.df.numeroCorseSimmetrico);

            io.famiglie.setComposizioneFamiglia(idNuovaFamiglia, sf.cambiComposizione);

            // Each stored symmetric progressive is applied by its own setter call.
            for (int i : sf.df.progressiveSimmetria) {
                io.famiglie.setProgressiveSimmetria(idNuovaFamiglia, i);
            }

            io.famiglie.setBufferPrima(idNuovaFamiglia, sf.df.bufferPrima);

            // Each stored train is matched in the new family by its progressive, or by its
            // symmetric progressive when the plain one is null. Its passaggio range and platform
            // assignments are then restored from `piazzamentiDiversi`, looked up by the old train
            // id.
            for (DatiTrenoFamiglia dtf : sf.listaTreniFamiglia) {
                Map<Integer, DatiPercorsoPiazzamento> mapPP = sf.piazzamentiDiversi.get(dtf.idTreno);
                IDTreno idT;

                if (dtf.progressivaTrenoFamiglia != null) {
                    idT = io.famiglie.getTrenoFamigliaDaProgressivaTrenoFamiglia(idNuovaFamiglia, dtf.progressivaTrenoFamiglia);

                    io.treni.setDaPassaggioFamiglia(idT, dtf.daPassaggioFamiglia);
                    io.treni.setAPassaggioFamiglia(idT, dtf.aPassaggioFamiglia);

                    // `mapPP` is null when the old train had no entry in `piazzamentiDiversi`;
                    // then no `setPiazzamento` call is made. Only the map's values are used, not
                    // its keys.
                    if (mapPP != null) {
                        for (Map.Entry<Integer, DatiPercorsoPiazzamento> eidp : mapPP.entrySet()) {
                            io.treni.setPiazzamento(idT, eidp.getValue().passaggioFamiglia, eidp.getValue().idBinario);
                        }
                    }
                } else {
                    idT = io.famiglie.getTrenoFamigliaDaProgressivaTrenoFamigliaSimmetrico(idNuovaFamiglia, dtf.progressivaTrenoFamigliaSimmetrico);

                    io.treni.setDaPassaggioFamiglia(idT, dtf.daPassaggioFamiglia);
                    io.treni.setAPassaggioFamiglia(idT, dtf.aPassaggioFamiglia);

                    if (mapPP != null) {
                        for (Map.Entry<Integer, DatiPercorsoPiazzamento> eidp : mapPP.entrySet()) {
                            io.treni.setPiazzamento(idT, eidp.getValue().passaggioFamiglia, eidp.getValue().idBinario);
                        }
                    }
                }
            }

            io.getAzioniManager().commitGruppoAzioni();

            // Reached only after the commit; `desc` is the last name tried, even if
            // `setDescrizioneFamiglia` rejected it.
            return desc;
        } catch (VincoloOrarioException | PermessiException | NumeroTrenoDuplicatoException ex) {
            io.azioniManager.rollbackGruppoAzioni();
            TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", 2);
        }

        return null;
    }
}
