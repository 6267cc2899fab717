package com.cymelia.motoreOrario.treni;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import java.util.LinkedList;

/**
 * Edits one train's running and dwell times and spreads the time difference along its route. Each
 * edit runs inside an action group that can be undone.
 */
public class TreniImpl implements Treni {
    // ************************* RISORSE INTERNE AL MOTORE *****************************
    private final InterfacciaOrarioImpl io;

    @Override
    public void setTDPMinimo(final IDTreno idTreno, final int passaggio, Integer newTDP, final boolean direzioneModificaGiu) throws PermessiException, VincoloOrarioException{
        if(idTreno==null)
            return;
        if(!idTreno.isTrenoSingolo())
            return;
        if(!io.isEditabile())
            return;
        LinkedList<DatiPercorsoLocalita> percorso=io.mapTreni.get(idTreno).getPercorsoTreno();
        if(percorso==null)
            return;
        // passaggio is 1-based and must leave a following location, because the arc leads from
        // this point to the next one. The last location has no arc to edit. Out-of-range values
        // return without doing anything.
        if(passaggio<1||passaggio>=percorso.size())
            return;
        DatiPercorsoLocalita dpl=percorso.get(passaggio-1);
        if(dpl.datiPercorsoArco==null)
            return;
        // Interpolated points take their times from a neighbouring arc, so they are edited only
        // through the non-interpolated point before them.
        if(dpl.orarioInterpolato)
            return;
        // Permissions are checked before any action group is opened. A PermessiException therefore
        // leaves no group open and no backup taken.
        io.permessi.checkPermessoTreno(idTreno);
        io.permessi.checkPermessoLocalita(dpl.idLocalita);
        // A group is opened and committed here only if none is already open. When a caller already
        // holds a group, this edit joins it, and that caller commits it.
        boolean gruppoAzioniAperto=io.azioniManager.isGruppoAzioniAperto();
        if(!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();
        // The snapshot must come before any field changes, so that the rollback below can restore
        // the train.
        io.azioniManager.backupTreno(idTreno);
        //modifica il TDP minimo su questo passaggio
        //espandi la modifica avanti e indietro
        int diff=(newTDP==null?0:newTDP)-(dpl.datiPercorsoArco!=null&&dpl.datiPercorsoArco.tempoPercorrenzaMinimo!=null?dpl.datiPercorsoArco.tempoPercorrenzaMinimo:0);
        dpl.datiPercorsoArco.tempoPercorrenzaMinimo=newTDP;
        int p=passaggio;
        // The interpolated points right after this one lose their own value, which is folded into
        // this arc. Their old amounts come off diff: if the next interpolated arc held 30, diff
        // goes from 60 to 30, because that time was already in the timetable.
        while(percorso.get(p).orarioInterpolato){
            DatiPercorsoArco dpa=percorso.get(p).datiPercorsoArco;
            diff-=(dpa.tempoPercorrenzaMinimo==null?0:dpa.tempoPercorrenzaMinimo);
            // A null new value clears the absorbed arcs; any other value sets them to 0, so the
            // total is held only on this arc.
            if(newTDP==null)
                dpa.tempoPercorrenzaMinimo=null;
            else
                dpa.tempoPercorrenzaMinimo=0;
            p++;
        }
        // Downward, every location after this one moves by +diff, and this location's own times
        // stay put. Upward, this location and every earlier one move by -diff, so the later part
        // of the run stays fixed.
        if(direzioneModificaGiu){
            for(int pass=passaggio+1;pass<=percorso.size();pass++){
                if(percorso.get(pass-1).oraArrivo!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraArrivo+=diff;
                }
                if(percorso.get(pass-1).oraPartenza!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraPartenza+=diff;
                }
            }
        }else{
            for(int pass=1;pass<=passaggio;pass++){
                if(percorso.get(pass-1).oraArrivo!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraArrivo-=diff;
                }
                if(percorso.get(pass-1).oraPartenza!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraPartenza-=diff;
                }
            }
        }
        // Locked supplements are realigned first, and then the route is checked against the new
        // times.
        fixSupplementiPercorrenza(idTreno, passaggio, true);
        controllaPercorsoTreno(idTreno, percorso);
        // The material-rotation check runs after the times have shifted. On failure the whole
        // current action group is rolled back, including one opened by a caller, and the exception
        // skips the commit.
        boolean erroreCorrispondenza=io.manovre.controllaGiriTrenoPriv(idTreno);
        if(erroreCorrispondenza){
            io.azioniManager.rollbackGruppoAzioni();
            throw new VincoloOrarioException(io.testi.getString("Treni.erroreVincoloGiroMateriale"));
        }
        // Only the minimum running-time variant resets this state.
        resetRTCTimeAndFolder(idTreno);
        // The train is marked as modified in both sets, and its cached routes and periodicity are
        // dropped so that later reads see the new times.
        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
        if(!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public void setTDPAdd(final IDTreno idTreno, final int passaggio, Integer newTDP, final boolean direzioneModificaGiu) throws PermessiException, VincoloOrarioException{
        if(idTreno==null)
            return;
        if(!idTreno.isTrenoSingolo())
            return;
        if(!io.isEditabile())
            return;
        LinkedList<DatiPercorsoLocalita> percorso=io.mapTreni.get(idTreno).getPercorsoTreno();
        if(percorso==null)
            return;
        if(passaggio<1||passaggio>=percorso.size())
            return;
        DatiPercorsoLocalita dpl=percorso.get(passaggio-1);
        if(dpl.datiPercorsoArco==null)
            return;
        if(dpl.orarioInterpolato)
            return;
        io.permessi.checkPermessoTreno(idTreno);
        io.permessi.checkPermessoLocalita(dpl.idLocalita);
        boolean gruppoAzioniAperto=io.azioniManager.isGruppoAzioniAperto();
        if(!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();
        io.azioniManager.backupTreno(idTreno);
        //modifica il TDP addizionale su questo passaggio
        //espandi la modifica avanti e indietro
        int diff=(newTDP==null?0:newTDP)-(dpl.datiPercorsoArco!=null&&dpl.datiPercorsoArco.tempoPercorrenzaAddizionale!=null?dpl.datiPercorsoArco.tempoPercorrenzaAddizionale:0);
        // The additional time is written on this arc. Any interpolated arcs that follow are
        // cleared or zeroed below.
        dpl.datiPercorsoArco.tempoPercorrenzaAddizionale=newTDP;
        int p=passaggio;
        while(percorso.get(p).orarioInterpolato){
            DatiPercorsoArco dpa=percorso.get(p).datiPercorsoArco;
            diff-=(dpa.tempoPercorrenzaAddizionale==null?0:dpa.tempoPercorrenzaAddizionale);
            if(newTDP==null)
                dpa.tempoPercorrenzaAddizionale=null;
            else
                dpa.tempoPercorrenzaAddizionale=0;
            p++;
        }
        if(direzioneModificaGiu){
            for(int pass=passaggio+1;pass<=percorso.size();pass++){
                if(percorso.get(pass-1).oraArrivo!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraArrivo+=diff;
                }
                if(percorso.get(pass-1).oraPartenza!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraPartenza+=diff;
                }
            }
        }else{
            for(int pass=1;pass<=passaggio;pass++){
                if(percorso.get(pass-1).oraArrivo!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraArrivo-=diff;
                }
                if(percorso.get(pass-1).oraPartenza!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraPartenza-=diff;
                }
            }
        }
        fixSupplementiPercorrenza(idTreno, passaggio, true);
        controllaPercorsoTreno(idTreno, percorso);
        boolean erroreCorrispondenza=io.manovre.controllaGiriTrenoPriv(idTreno);
        if(erroreCorrispondenza){
            io.azioniManager.rollbackGruppoAzioni();
            throw new VincoloOrarioException(io.testi.getString("Treni.erroreVincoloGiroMateriale"));
        }
        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
        if(!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public void setTDPSupp(final IDTreno idTreno, final int passaggio, Integer newTDP, final boolean direzioneModificaGiu) throws PermessiException, VincoloOrarioException{
        if(idTreno==null)
            return;
        if(!idTreno.isTrenoSingolo())
            return;
        if(!io.isEditabile())
            return;
        LinkedList<DatiPercorsoLocalita> percorso=io.mapTreni.get(idTreno).getPercorsoTreno();
        if(percorso==null)
            return;
        if(passaggio<1||passaggio>=percorso.size())
            return;
        DatiPercorsoLocalita dpl=percorso.get(passaggio-1);
        if(dpl.datiPercorsoArco==null)
            return;
        if(dpl.orarioInterpolato)
            return;
        io.permessi.checkPermessoTreno(idTreno);
        io.permessi.checkPermessoLocalita(dpl.idLocalita);
        boolean gruppoAzioniAperto=io.azioniManager.isGruppoAzioniAperto();
        if(!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();
        io.azioniManager.backupTreno(idTreno);
        //modifica il TDP supplementare su questo passaggio
        //espandi la modifica avanti e indietro
        int diff=(newTDP==null?0:newTDP)-(dpl.datiPercorsoArco!=null&&dpl.datiPercorsoArco.tempoPercorrenzaSupplementare!=null?dpl.datiPercorsoArco.tempoPercorrenzaSupplementare:0);
        dpl.datiPercorsoArco.tempoPercorrenzaSupplementare=newTDP;
        int p=passaggio;
        while(percorso.get(p).orarioInterpolato){
            DatiPercorsoArco dpa=percorso.get(p).datiPercorsoArco;
            diff-=(dpa.tempoPercorrenzaSupplementare==null?0:dpa.tempoPercorrenzaSupplementare);
            if(newTDP==null)
                dpa.tempoPercorrenzaSupplementare=null;
            else
                dpa.tempoPercorrenzaSupplementare=0;
            p++;
        }
        if(direzioneModificaGiu){
            for(int pass=passaggio+1;pass<=percorso.size();pass++){
                if(percorso.get(pass-1).oraArrivo!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraArrivo+=diff;
                }
                if(percorso.get(pass-1).oraPartenza!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraPartenza+=diff;
                }
            }
        }else{
            for(int pass=1;pass<=passaggio;pass++){
                if(percorso.get(pass-1).oraArrivo!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraArrivo-=diff;
                }
                if(percorso.get(pass-1).oraPartenza!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraPartenza-=diff;
                }
            }
        }
        fixSupplementiPercorrenza(idTreno, passaggio, true);
        controllaPercorsoTreno(idTreno, percorso);
        boolean erroreCorrispondenza=io.manovre.controllaGiriTrenoPriv(idTreno);
        if(erroreCorrispondenza){
            io.azioniManager.rollbackGruppoAzioni();
            throw new VincoloOrarioException(io.testi.getString("Treni.erroreVincoloGiroMateriale"));
        }
        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
        if(!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public void setTDPUlt(final IDTreno idTreno, final int passaggio, Integer newTDP, final boolean direzioneModificaGiu) throws PermessiException, VincoloOrarioException{
        if(idTreno==null)
            return;
        if(!idTreno.isTrenoSingolo())
            return;
        if(!io.isEditabile())
            return;
        LinkedList<DatiPercorsoLocalita> percorso=io.mapTreni.get(idTreno).getPercorsoTreno();
        if(percorso==null)
            return;
        if(passaggio<1||passaggio>=percorso.size())
            return;
        DatiPercorsoLocalita dpl=percorso.get(passaggio-1);
        if(dpl.datiPercorsoArco==null)
            return;
        if(dpl.orarioInterpolato)
            return;
        io.permessi.checkPermessoTreno(idTreno);
        io.permessi.checkPermessoLocalita(dpl.idLocalita);
        boolean gruppoAzioniAperto=io.azioniManager.isGruppoAzioniAperto();
        if(!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();
        io.azioniManager.backupTreno(idTreno);
        //modifica il TDP ulteriore su questo passaggio
        //espandi la modifica avanti e indietro
        int diff=(newTDP==null?0:newTDP)-(dpl.datiPercorsoArco!=null&&dpl.datiPercorsoArco.tempoPercorrenzaUlteriore!=null?dpl.datiPercorsoArco.tempoPercorrenzaUlteriore:0);
        dpl.datiPercorsoArco.tempoPercorrenzaUlteriore=newTDP;
        int p=passaggio;
        while(percorso.get(p).orarioInterpolato){
            DatiPercorsoArco dpa=percorso.get(p).datiPercorsoArco;
            diff-=(dpa.tempoPercorrenzaUlteriore==null?0:dpa.tempoPercorrenzaUlteriore);
            if(newTDP==null)
                dpa.tempoPercorrenzaUlteriore=null;
            else
                dpa.tempoPercorrenzaUlteriore=0;
            p++;
        }
        if(direzioneModificaGiu){
            for(int pass=passaggio+1;pass<=percorso.size();pass++){
                if(percorso.get(pass-1).oraArrivo!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraArrivo+=diff;
                }
                if(percorso.get(pass-1).oraPartenza!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraPartenza+=diff;
                }
            }
        }else{
            for(int pass=1;pass<=passaggio;pass++){
                if(percorso.get(pass-1).oraArrivo!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraArrivo-=diff;
                }
                if(percorso.get(pass-1).oraPartenza!=null){
                    DatiPercorsoLocalita localita=percorso.get(pass-1);
                    localita.oraPartenza-=diff;
                }
            }
        }
        fixSupplementiPercorrenza(idTreno, passaggio, true);
        controllaPercorsoTreno(idTreno, percorso);
        boolean erroreCorrispondenza=io.manovre.controllaGiriTrenoPriv(idTreno);
        if(erroreCorrispondenza){
            io.azioniManager.rollbackGruppoAzioni();
            throw new VincoloOrarioException(io.testi.getString("Treni.erroreVincoloGiroMateriale"));
        }
        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
        if(!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public void setTDSMinimo(final IDTreno idTreno, final int passaggio, Integer newTDS, final boolean direzioneModificaGiu) throws PermessiException{
        if(idTreno==null)
            return;
        if(!idTreno.isTrenoSingolo())
            return;
        if(!io.isEditabile())
            return;
        LinkedList<DatiPercorsoLocalita> percorso=io.mapTreni.get(idTreno).getPercorsoTreno();
        if(percorso==null)
            return;
        if(passaggio<1||passaggio>=percorso.size())
            return;
        DatiPercorsoLocalita dpl=percorso.get(passaggio-1);
        // Dwell times apply only where the train stops. Through points return unchanged.
        if(!dpl.tipoPassaggio.isFermata()) //è una di quelle dove il treno si ferma
            return;
        io.permessi.checkPermessoTreno(idTreno);
        io.permessi.checkPermessoLocalita(dpl.idLocalita);
        boolean gruppoAzioniAperto=io.azioniManager.isGruppoAzioniAperto();
        if(!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();
        io.azioniManager.backupTreno(idTreno);
        //modifica il TDS minimo su questo passaggio
        if (newTDS != null && dpl.tempoDiSostaMinimo != null) {
            int delta=newTDS-dpl.tempoDiSostaMinimo;
            // This call runs before the field is assigned below, so it sees the previous minimum.
            // direzioneModificaGiu picks whether the departure moves or the arrival does.
            setTempoDiSosta(idTreno, passaggio, (dpl.oraPartenza-dpl.oraArrivo)+delta, direzioneModificaGiu); //modifico partenza o arrivo in modo che rispetti il TDS
        }
        // The field is set even when the times were not touched, for example when it is cleared to
        // null.
        dpl.tempoDiSostaMinimo=newTDS;
        // Locked supplements are realigned after the new dwell value is stored, so they read the
        // updated field.
        fixSupplementiSosta(idTreno, passaggio, true); //riallineo i bloccati
        controllaPercorsoTreno(idTreno, percorso);
        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
        if(!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public void setTDSAdd(final IDTreno idTreno, final int passaggio, Integer newTDS, final boolean direzioneModificaGiu) throws PermessiException{
        if(idTreno==null)
            return;
        if(!idTreno.isTrenoSingolo())
            return;
        if(!io.isEditabile())
            return;
        LinkedList<DatiPercorsoLocalita> percorso=io.mapTreni.get(idTreno).getPercorsoTreno();
        if(percorso==null)
            return;
        if(passaggio<1||passaggio>=percorso.size())
            return;
        DatiPercorsoLocalita dpl=percorso.get(passaggio-1);
        if(!dpl.tipoPassaggio.isFermata()) //è una di quelle dove il treno si ferma
            return;
        io.permessi.checkPermessoTreno(idTreno);
        io.permessi.checkPermessoLocalita(dpl.idLocalita);
        boolean gruppoAzioniAperto=io.azioniManager.isGruppoAzioniAperto();
        if(!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();
        io.azioniManager.backupTreno(idTreno);
        //modifica il TDS addizionale su questo passaggio
        if (newTDS != null && dpl.tempoDiSostaAddizionale != null) {
            int delta=newTDS-dpl.tempoDiSostaAddizionale;
            // Runs before the assignment below, so delta is measured against the old additional
            // value.
            setTempoDiSosta(idTreno, passaggio, (dpl.oraPartenza-dpl.oraArrivo)+delta, direzioneModificaGiu); //modifico partenza o arrivo in modo che rispetti il TDS
        }
        dpl.tempoDiSostaAddizionale=newTDS;
        fixSupplementiSosta(idTreno, passaggio, true); //riallineo i bloccati
        controllaPercorsoTreno(idTreno, percorso);
        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
        if(!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

    @Override
    public void setTDSSupp(final IDTreno idTreno, final int passaggio, Integer newTDS, final boolean direzioneModificaGiu) throws PermessiException{
        if(idTreno==null)
            return;
        if(!idTreno.isTrenoSingolo())
            return;
        if(!io.isEditabile())
            return;
        LinkedList<DatiPercorsoLocalita> percorso=io.mapTreni.get(idTreno).getPercorsoTreno();
        if(percorso==null)
            return;
        if(passaggio<1||passaggio>=percorso.size())
            return;
        DatiPercorsoLocalita dpl=percorso.get(passaggio-1);
        if(!dpl.tipoPassaggio.isFermata()) //è una di quelle dove il treno si ferma
            return;
        io.permessi.checkPermessoTreno(idTreno);
        io.permessi.checkPermessoLocalita(dpl.idLocalita);
        boolean gruppoAzioniAperto=io.azioniManager.isGruppoAzioniAperto();
        if(!gruppoAzioniAperto)
            io.azioniManager.iniziaGruppoAzioni();
        io.azioniManager.backupTreno(idTreno);
        //modifica il TDS supplementare su questo passaggio
        if (newTDS != null && dpl.tempoDiSostaSupplementare != null) {
            int delta=newTDS-dpl.tempoDiSostaSupplementare;
            // Runs before the assignment below, so delta is measured against the old supplementary
            // value.
            setTempoDiSosta(idTreno, passaggio, (dpl.oraPartenza-dpl.oraArrivo)+delta, direzioneModificaGiu); //modifico partenza o arrivo in modo che rispetti il TDS
        }
        dpl.tempoDiSostaSupplementare=newTDS;
        fixSupplementiSosta(idTreno, passaggio, true); //riallineo i bloccati
        controllaPercorsoTreno(idTreno, percorso);
        io.treniModificati.add(idTreno);
        io.percorsiTreniModificati.add(idTreno);
        io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
        if(!gruppoAzioniAperto)
            io.azioniManager.commitGruppoAzioni();
    }

}
