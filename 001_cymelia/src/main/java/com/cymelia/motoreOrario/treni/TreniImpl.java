package com.cymelia.motoreOrario.treni;

import com.google.common.base.Preconditions;
import com.impossibl.postgres.utils.guava.Strings;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiFamigliaTreni;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiTreno;
import com.cymelia.strutture.DatiTrenoSingolo;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.Color;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Train management operations of the timetable engine: creating trains, and reading and
 * changing their state, category, manager, name, collection, buffers and composition.
 */
public class TreniImpl implements Treni {

    private final InterfacciaOrarioImpl io;
    private static final Color COLORE_TRENI_DEFAULT = Color.BLACK;

    public TreniImpl(InterfacciaOrarioImpl interfacciaOrario) {
        io = interfacciaOrario;
    }

    @Override
    public IDTreno creaNuovoTreno() throws NoTrainSetDefinedException {
        if (!io.isEditabile())
            throw new IllegalStateException("Scenario is not editable");

        if (io.composizioni.getComposizioneDefault() == null)
            throw new NoTrainSetDefinedException(io.testi.getString("Rotabili.erroreNessunTrainsetDefinito"));

        // Every mutator opens an action group only if none is open, and commits only what it
        // opened, so calls nested inside a caller's group join that group and are undone or
        // committed with it.
        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        DatiTrenoSingolo dts = new DatiTrenoSingolo();
        dts.idTreno = io.getNuovoIDTreno();
        IDTreno idTreno = new IDTreno(dts, true);
        // The backup is taken before any field is set, so rolling back the group restores the
        // state before the change.
        io.azioniManager.backupTreno(idTreno);

        dts.attivo = true;
        dts.idCategoria = io.categorieTreni.getCategoriaDefault().getID();
        String numero = "";
        DatiCambioNumero dcn = new DatiCambioNumero();
        dcn.idTreno = idTreno;
        dcn.daPassaggio = 1;
        dcn.numero = numero;
        dts.cambiNumero.add(dcn);
        io.mapTreni.put(idTreno, dts);

        // Initial path: a single departure from the first known location
        LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
        DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
        dpl.idTreno = idTreno;
        dpl.passaggio = 1;
        dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
        dpl.oraPartenza = 0;
        // Takes whichever location the map iterates first; this throws if no location exists.
        dpl.idLocalita = (Integer) io.mapLocalita.keySet().iterator().next();
        percorso.add(dpl);
        dts.setPercorso(percorso);
        // Always true here because a missing default composition was rejected above.
        if (io.composizioni.getComposizioneDefault() != null)
            dts.setComposizioneTreno(io.composizioni.getComposizioneDefault());

        LinkedList<DatiPeriodicitaTreno> ldpt = new LinkedList<>();
        io.mapPeriodicitaTreni.put(idTreno, ldpt);

        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);

        // The new train has an empty number; a duplicate found while refreshing the number cache
        // is undone here when this call owns the action group, returning null, but inside a
        // caller's group it cannot be rolled back locally and is raised instead.
        try {
            io.cache.invalidaCacheNumeriTreno(idTreno, null);
        } catch (NumeroTrenoDuplicatoException ex) {
            if (!gruppoAzioniAperto) {
                io.azioniManager.rollbackGruppoAzioni();
                return null;
            } else {
                throw new IllegalStateException("Numero treno duplicato");
            }
        }

        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();

        return idTreno;
    }

    @Override
    public IDTreno creaNuovoTreno(String numeroTreno, LinkedList<DatiPercorsoLocalita> percorso) throws NoTrainSetDefinedException {
        if (!io.isEditabile())
            throw new IllegalStateException("Scenario is not editable");

        if (io.composizioni.getComposizioneDefault() == null)
            throw new NoTrainSetDefinedException(io.testi.getString("Rotabili.erroreNessunTrainsetDefinito"));

        Preconditions.checkArgument(!Strings.isNullOrEmpty(numeroTreno), "numeroTreno is null or empty");
        // A number already in the number cache is refused before any action group is opened, so
        // nothing needs rolling back.
        Preconditions.checkArgument(!io.cacheMapNumeriTreno.containsKey(numeroTreno), "numeroTreno is duplicate");

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        DatiTrenoSingolo dts = new DatiTrenoSingolo();
        dts.idTreno = io.getNuovoIDTreno();
        IDTreno idTreno = new IDTreno(dts, true);
        io.azioniManager.backupTreno(idTreno);

        dts.attivo = true;
        dts.idCategoria = io.categorieTreni.getCategoriaDefault().getID();
        // The check above and this put are not atomic; a number appearing in between is reported
        // rather than silently overwritten.
        if (io.cacheMapNumeriTreno.put(numeroTreno, idTreno) != null)
            throw new IllegalStateException("Race condition while setting train numers!");
        DatiCambioNumero dcn = new DatiCambioNumero();
        dcn.idTreno = idTreno;
        dcn.daPassaggio = 1;
        dcn.numero = numeroTreno;
        dts.cambiNumero.add(dcn);
        io.mapTreni.put(idTreno, dts);

        // The path is checked before it is stored, so an invalid path leaves the train without a
        // path but already in the train map.
        controllaPercorsoTreno(idTreno, percorso);
        dts.setPercorso(percorso);
        dts.setComposizioneTreno(io.composizioni.getComposizioneDefault());

        LinkedList<DatiPeriodicitaTreno> ldpt = new LinkedList();
        // Registers the train under every location and every arc of its path, creating each set on
        // first use, so lookups by location or arc find it without a cache rebuild.
        for (DatiPercorsoLocalita dpl : percorso) {
            HashSet<IDTreno> hid = io.cacheMapPercorsoLocalita.get(dpl.idLocalita);
            if (hid == null) {
                hid = new HashSet();
                io.cacheMapPercorsoLocalita.put(dpl.idLocalita, hid);
            }
            hid.add(idTreno);
            if (dpl.datiPercorsoArco != null) {
                DatiPercorsoArco dpa = dpl.datiPercorsoArco;
                hid = io.cacheMapPercorsoArco.get(dpa.idArco);
                if (hid == null) {
                    hid = new HashSet();
                    io.cacheMapPercorsoArco.put(dpa.idArco, hid);
                }
                hid.add(idTreno);
            }
        }
        io.mapPeriodicitaTreni.put(idTreno, ldpt);

        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();

        return idTreno;
    }

    @Override
    public boolean isModificato(IDTreno idTreno) {
        if (idTreno.isTrenoSingolo())
            return io.treniModificati.contains(idTreno);
        return io.famiglieModificate.contains(idTreno.getIDFamiglia());
    }

    @Override
    public boolean isTrenoAttivo(IDTreno idTreno) {
        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt == null)
            return false;
        return dt.attivo;
    }

    @Override
    public void setTrenoAttivo(IDTreno idTreno, boolean attivo) throws VincoloOrarioException, PermessiException {
        if (!io.isEditabile())
            return;

        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt == null)
            return;
        if (dt.attivo == attivo)
            return;

        io.permessi.checkPermessoTrenoLocalita(idTreno);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        if (idTreno.isTrenoSingolo()) {
            io.azioniManager.backupTreno(idTreno);
            dt.attivo = attivo;
            // The state is changed first so the shunting check sees the new value; on failure the
            // whole group is rolled back, including a group opened by a caller.
            try {
                io.manovre.controllaManovre(idTreno);
            } catch (VincoloOrarioException ex) {
                io.azioniManager.rollbackGruppoAzioni();
                throw ex;
            }
            io.treniModificati.add(idTreno);
            // A single train only affects periodicity, while a family member also needs its paths
            // refreshed.
            io.cache.invalidaCachePeriodicita(idTreno, null);
        } else {
            // Members of a family are backed up and marked modified through their family, not
            // individually.
            io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
            dt.attivo = attivo;
            try {
                io.manovre.controllaManovre(idTreno);
            } catch (VincoloOrarioException ex) {
                io.azioniManager.rollbackGruppoAzioni();
                throw ex;
            }
            io.famiglieModificate.add(idTreno.getIDFamiglia());
            io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
        }

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public Integer getCategoriaTreno(IDTreno idTreno) {
        if (idTreno.isTrenoSingolo()) {
            DatiTrenoSingolo dt = (DatiTrenoSingolo)io.mapTreni.get(idTreno);
            if (dt == null) return null;
            return dt.idCategoria;
        }
        DatiFamigliaTreni dft = io.mapFamiglie.get(idTreno.getIDFamiglia());
        if (dft == null)
            return null;
        return dft.idCategoria;
    }

    @Override
    public void setCategoriaTreno(IDTreno idTreno, int idCategoriaTreno) throws PermessiException {
        // Category, manager, name, collection and buffer can be set only on single trains; family
        // members are silently ignored.
        if (!idTreno.isTrenoSingolo())
            return;

        DatiTrenoSingolo dt = (DatiTrenoSingolo)io.mapTreni.get(idTreno);
        if (dt == null) return;
        // Unchanged values return before the permission check, so a no-op never throws
        // PermessiException or records an action.
        if (dt.idCategoria == idCategoriaTreno) return;

        io.permessi.checkPermessoTrenoLocalita(idTreno);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupTreno(idTreno);
        dt.idCategoria = idCategoriaTreno;
        io.treniModificati.add(idTreno);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public Integer getGestoreTreno(IDTreno idTreno) {
        if (idTreno.isTrenoSingolo()) {
            DatiTrenoSingolo dt = (DatiTrenoSingolo)io.mapTreni.get(idTreno);
            return dt.idGestore;
        }
        DatiFamigliaTreni dft = io.mapFamiglie.get(idTreno.getIDFamiglia());
        return dft.idGestore;
    }

    @Override
    public void setGestoreTreno(IDTreno idTreno, Integer idGestore) throws PermessiException {
        if (!idTreno.isTrenoSingolo())
            return;

        DatiTrenoSingolo dt = (DatiTrenoSingolo)io.mapTreni.get(idTreno);
        if (dt == null) return;
        if (Objects.equals(dt.idGestore, idGestore)) return;

        io.permessi.checkPermessoTrenoLocalita(idTreno);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupTreno(idTreno);
        dt.idGestore = idGestore;
        io.treniModificati.add(idTreno);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public String getNomeTreno(IDTreno idTreno) {
        // Throws NullPointerException for an unknown train.
        return io.mapTreni.get(idTreno).nome;
    }

    @Override
    public void setNomeTreno(IDTreno idTreno, String nomeTreno) throws PermessiException {
        if ((idTreno == null) || (nomeTreno == null)) return;
        if (!idTreno.isTrenoSingolo()) return;

        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt == null) return;
        // Line breaks are folded into a single escaped marker after trimming, so the stored name
        // is one line; the comparison below uses the normalised value, so a name differing only in
        // surrounding spaces or break style is not a change.
        nomeTreno = nomeTreno.trim().replaceAll("[\\r\\n]+", "\\\\\\\\");
        if (Objects.equals(dt.nome, nomeTreno)) return;

        io.permessi.checkPermessoTrenoLocalita(idTreno);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupTreno(idTreno);
        dt.nome = nomeTreno;
        io.treniModificati.add(idTreno);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public int getCollezioneTreno(IDTreno idTreno) {
        DatiTreno dt = io.mapTreni.get(idTreno);
        if (dt == null)
            throw new IllegalArgumentException("Invalid train");

        if (idTreno.isTrenoSingolo())
            return dt.idCollezione;

        DatiFamigliaTreni dft = io.mapFamiglie.get(idTreno.getIDFamiglia());
        // A family collection of 0 means none is set, so the train's own collection is used.
        if (dft.idCollezione == 0)
            return dt.idCollezione;
        return dft.idCollezione;
    }

    @Override
    public void setCollezioneTreno(IDTreno idTreno, int idCollezione) throws PermessiException {
        if (!idTreno.isTrenoSingolo())
            return;
        // The collection is validated before the train lookup, so an unknown collection throws
        // even for an unknown train.
        if (!io.mapCollezioni.containsKey(idCollezione))
            throw new IllegalArgumentException("Non existant collection?");

        DatiTrenoSingolo dt = (DatiTrenoSingolo)io.mapTreni.get(idTreno);
        if (dt == null) return;
        if (dt.idCollezione == idCollezione) return;

        io.permessi.checkPermessoTrenoLocalita(idTreno);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupTreno(idTreno);
        dt.idCollezione = idCollezione;
        io.treniModificati.add(idTreno);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public Integer getBufferPrima(IDTreno idTreno) {
        if (idTreno.isTrenoSingolo()) {
            DatiTrenoSingolo dt = (DatiTrenoSingolo)io.mapTreni.get(idTreno);
            return dt.bufferPrima;
        }
        DatiFamigliaTreni dft = io.mapFamiglie.get(idTreno.getIDFamiglia());
        return dft.bufferPrima;
    }

    @Override
    public void setBufferPrima(IDTreno idTreno, Integer bufferPrima) throws PermessiException {
        // Unlike the other setters, a non-editable scenario is ignored silently here.
        if (!idTreno.isTrenoSingolo() || !io.isEditabile())
            return;

        DatiTrenoSingolo dt = (DatiTrenoSingolo)io.mapTreni.get(idTreno);
        if (dt == null) return;
        if (Objects.equals(dt.bufferPrima, bufferPrima)) return;

        io.permessi.checkPermessoTrenoLocalita(idTreno);

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        io.azioniManager.backupTreno(idTreno);
        dt.bufferPrima = bufferPrima;
        io.treniModificati.add(idTreno);

        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public Integer getVersioneTreno(IDTreno idTreno) {
        if (idTreno.isTrenoSingolo()) {
            DatiTrenoSingolo dt = (DatiTrenoSingolo)io.mapTreni.get(idTreno);
            return dt.idVersione;
        }
        DatiFamigliaTreni dft = io.mapFamiglie.get(idTreno.getIDFamiglia());
        return dft.idVersione;
    }

    @Override
    public List<IDatiCambioComposizioneTreno> getComposizioneTreno(IDTreno idTreno, boolean composizioneDellaFamiglia) {
        DatiTreno dt = io.mapTreni.get(idTreno);
        return dt.getComposizioneTreno(composizioneDellaFamiglia);
    }

    @Override
    public IDatiCambioComposizioneTreno getComposizioneTreno(IDTreno idTreno, int passaggio) {
        List<IDatiCambioComposizioneTreno> ldcc = getComposizioneTreno(idTreno, true);
        if ((ldcc == null) || ldcc.isEmpty())
            return null;

        // Starts from the first change so that a passage before every daPassaggio still gets a
        // composition; the loop then keeps the last change whose daPassaggio is not after the
        // passage. This relies on the list being ordered by daPassaggio. Example: changes from 1
        // and 4, passage 3 gives the one from 1, passage 6 the one from 4.
        IDatiCambioComposizioneTreno ret = ldcc.get(0);
        for (IDatiCambioComposizioneTreno dcc : ldcc) {
            if (dcc.getDaPassaggio() <= passaggio)
                ret = dcc;
        }
        return ret;
    }

    @Override
    public void setComposizioneTreno(IDTreno idTreno, IDatiComposizione composizione) throws PermessiException {
        if (!io.isEditabile())
            return;

        if (idTreno == null)
            return;

        // Uses the train permission check, not the train-location one used by the other setters.
        io.permessi.checkPermessoTreno(idTreno);

        // Only family members may have a null composition.
        if (idTreno.isTrenoSingolo() && (composizione == null))
            throw new IllegalArgumentException("null trainset for single train");

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        if (idTreno.isTrenoSingolo()) {
            io.azioniManager.backupTreno(idTreno);
        } else {
            io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
        }
        DatiTreno dt = io.mapTreni.get(idTreno);
        dt.setComposizioneTreno(composizione);
        // Any composition change resets the RTC time and folder of the train.
        resetRTCTimeAndFolder(idTreno);

        if (idTreno.isTrenoSingolo()) {
            io.treniModificati.add(idTreno);
        } else {
            io.famiglieModificate.add(idTreno.getIDFamiglia());
        }
        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }


    @Override
    public void setComposizioneTreno(IDTreno idTreno, IDatiComposizione composizione, int daPassaggio) throws PermessiException {
        if (idTreno == null)
            return;
        if (!io.isEditabile())
            return;

        io.permessi.checkPermessoTreno(idTreno);

        if (idTreno.isTrenoSingolo() && (composizione == null))
            throw new IllegalArgumentException("null trainset for single train");

        LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
        if (percorso == null)
            throw new IllegalArgumentException("null train path for single train");

        // A path may be empty only when the change starts at passage 1; otherwise the call is
        // ignored on an empty path or when daPassaggio is at or beyond the last passage, since a
        // composition change there would cover no stretch of the journey. Example: with passages 1
        // to 5, daPassaggio 5 is ignored and 4 is applied.
        if (!percorso.isEmpty() || (daPassaggio != 1)) {
            if (percorso.isEmpty())
                return;
            if (daPassaggio >= percorso.getLast().passaggio)
                return;
        }

        boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
        if (!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();

        if (idTreno.isTrenoSingolo()) {
            io.azioniManager.backupTreno(idTreno);
        } else {
            io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
        }
        DatiTreno dts = io.mapTreni.get(idTreno);
        dts.setComposizioneTreno(composizione, daPassaggio);
        resetRTCTimeAndFolder(idTreno);

        if (idTreno.isTrenoSingolo()) {
            io.treniModificati.add(idTreno);
        } else {
            io.famiglieModificate.add(idTreno.getIDFamiglia());
        }
        if (!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

}
