/*
 * A background thread that copies every train and family of one collection into a newly created
 * collection. It then reports success or failure to the Collezioni window on the Swing event
 * thread. All changes are grouped in a single action group that is begun first and committed at
 * the end. Single trains are copied one by one, and families are copied once each.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCollezione;

import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

public class DuplicaCollezioniThread extends Thread {

    private InterfacciaOrario io;
    private Collezioni parent;
    private int idCollezioneDaDuplicare;
    private String nomeNuovaCollezione;

    public DuplicaCollezioniThread(InterfacciaOrario io, Collezioni parent, int idCollezioneDaDuplicare, String nomeNuovaCollezione) {
        this.io = io;
        this.parent = parent;
        this.idCollezioneDaDuplicare = idCollezioneDaDuplicare;
        this.nomeNuovaCollezione = nomeNuovaCollezione;
    }

    @Override
    public void run() {
        boolean success = duplica();
        // The result is passed back via invokeLater because Collezioni is a Swing component and
        // must be updated on the event thread.
        SwingUtilities.invokeLater(()->parent.duplicazioneCompletata(success));
        
    }

    private boolean duplica() {
        try {
            // Opening the group first puts the new collection and every copy in one action group.
            // If an exception occurs, the commit below is never reached.
            io.getAzioniManager().iniziaGruppoAzioni();
            
            // Several trains can belong to the same family, so this set ensures each family is
            // copied once even though the loop visits every one of its trains.
            Set<Integer> setFamiglieDuplicate=new HashSet<>();
            int idNuovaColl = io.getRotabili().creaNuovaCollezione(nomeNuovaCollezione);
            DatiCollezione dc = io.getRotabili().mapCollezioni().get(idNuovaColl);
            for (IDTreno idt : io.getTreni().getListaIDTreni()) {
                if (io.getTreni().getCollezioneTreno(idt) == idCollezioneDaDuplicare) {
                    if (idt.isTrenoSingolo()){
                        // nuovo treno
                        String numeroTreno=io.getTreni().getNumeroTreno(idt);
                        // The suffix starts at 2 and rises until no existing number matches,
                        // ignoring case and surrounding spaces. Example: copying "R12" when
                        // "r12_2" exists gives i=3 and the new train "R12_3". Each match breaks
                        // out and rescans the whole list.
                        int i=2;
                        boolean exists=true;
                        do{
                            exists=false;
                            for (IDTreno idt2 : io.getTreni().getListaIDTreni()){
                                if (io.getTreni().getNumeroTreno(idt2).trim().toLowerCase().equals(numeroTreno.toLowerCase()+"_"+i)){
                                    exists=true;
                                    i++;
                                    break;
                                }
                            }
                        }while (exists);
                        IDTreno newIDTreno=io.getTreni().duplicaTreno(idt, numeroTreno+"_"+i, 0);
                        io.getTreni().setCollezioneTreno(newIDTreno, idNuovaColl);
                        
                    }else{
                        // nuova famiglia
                        if (!setFamiglieDuplicate.contains(idt.getIDFamiglia())){
                            setFamiglieDuplicate.add(idt.getIDFamiglia());
                            
                            String nuovoNomeFamiglia = (io.getFamiglie().getDescrizioneFamiglia(idt.getIDFamiglia()));
                            boolean exists;
                            int i=2;
                            // This is the same suffix search for families, but the copy is made
                            // inside the loop once a free suffix is found, and the break then
                            // leaves the endless do-while.
                            do{
                                exists=false;
                                for (Integer idFam : io.getFamiglie().getListaIDFamiglie()){
                                    if (io.getFamiglie().getDescrizioneFamiglia(idFam).trim().toLowerCase().equals((nuovoNomeFamiglia).toLowerCase()+"_"+i)){
                                        i++;
                                        exists=true;
                                        break;
                                    }
                                }
                                
                                if (!exists){
                                    // possiamo inserire veramente la famiglia
                                    int idFamigliaNew =io.getFamiglie().duplicaFamiglia(idt.getIDFamiglia(), nuovoNomeFamiglia+"_"+i);
                                    io.getFamiglie().setCollezioneFamiglia(idFamigliaNew, idNuovaColl);
                                    break;
                                }
                            }while(true);
                        }
                    }
                }
            }
            io.getAzioniManager().commitGruppoAzioni();
            return true;
        } catch (Exception ex) {
            // Any exception stops the copying, shows its message over parent and reports failure,
            // leaving the action group uncommitted.
            TrenoOptionPane.showMessageDialog(parent, ex.getMessage(), "", 2);
            return false;
        }
    }

}
