/*
 * Lists the ways a train label can be built, and maps each one to a resource key through
 * getResourceDescriptor. getNumeroTrenoFormattato chooses the label by the kind of
 * InterfacciaTreni it receives. A file-based interface gets the plain train number for every
 * format except NONE, a Treni instance gets the per-format rules below, and any other
 * implementation gets null.
 */
package com.cymelia.occupazioneBinari;

import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.treni.Treni;
import com.cymelia.orarioGrafico.InterfacciaTreni;

public enum TrainNumberFormat
{
    COMPLETE,
    TRAIN_NUMBER,
    TRAIN_GROUP,
    COURSE,
    NONE;
    
    public String getResourceDescriptor()
    {
        switch(this)
        {
            case COMPLETE:
                return "TrainNumberFormat.Complete";
                
            case TRAIN_NUMBER:
                return "TrainNumberFormat.TrainNumber";
                
            case TRAIN_GROUP:
                return "TrainNumberFormat.TrainGroup";
                
            case COURSE:
                return "TrainNumberFormat.Course";
                
            case NONE:
                return "TrainNumberFormat.None";
                
            default:
                return null;
        }
    }
    
    /**
     * @return il numero del treno formattato, oppure null se la stringa è vuota
     */
    public String getNumeroTrenoFormattato(final InterfacciaTreni interfacciaTreni,final IDTreno idTreno,final int passaggio,final String separatoreNumeroTreno)
    {
        // For InterfacciaFile, NONE gives an empty string rather than null.
        if(interfacciaTreni instanceof InterfacciaFile)
        {
            if(this!=NONE) return interfacciaTreni.getNumeroTreno(idTreno);
            else return "";
        }
        else if(interfacciaTreni instanceof Treni)
        {
            final Treni treni=(Treni)interfacciaTreni;
        
            switch(this)
            {
                case COMPLETE:
                    // COMPLETE returns the full number at the given passage.
                    return treni.getNumeroTreno(idTreno,passaggio);
                
                case TRAIN_NUMBER:
                case TRAIN_GROUP:
                    String retString=null;
                    
                    // For a family train, TRAIN_GROUP gives the family description cut before the
                    // first separator: description "IC 70-A" with separator "-" gives "IC 70".
                    // Single trains fall to the else branch and are treated like TRAIN_NUMBER.
                    if(this==TRAIN_GROUP&&!idTreno.isTrenoSingolo())
                    {
                        retString=treni.getDescrizioneFamiglia(idTreno);

                        if(separatoreNumeroTreno!=null&&!separatoreNumeroTreno.isEmpty())
                        {
                            int index=retString.indexOf(separatoreNumeroTreno);

                            if(index!=-1) retString=retString.substring(0,index);
                        }

                        return retString;
                    }
                    else
                    {
                        boolean individualNumber=false;
                        
                        // A single train, or a family train with a non-default number, uses its
                        // own number at the passage. Otherwise the family description is the base.
                        if(idTreno.isTrenoSingolo()||!treni.isNumeroTrenoDefault(idTreno))
                        {
                            retString=treni.getNumeroTreno(idTreno,passaggio);

                            individualNumber=true;
                        }
                        else
                            retString=treni.getDescrizioneFamiglia(idTreno);

                        if(retString!=null&&separatoreNumeroTreno!=null&&!separatoreNumeroTreno.isEmpty())
                        {
                            int index=retString.indexOf(separatoreNumeroTreno);

                            if(index!=-1) retString=retString.substring(0,index);
                        }

                        // append the part of the train number that follows the family description
                        if(!individualNumber)
                            try
                            {
                                // Example: description "R 12-x", number "R 12-x07", separator "-".
                                // The base is cut to "R 12", and the number's tail after the
                                // description's length, "07", is added, giving "R 1207". A number
                                // shorter than the description throws; the trace is printed and
                                // the base is kept.
                                retString+=treni.getNumeroTreno(idTreno).substring(treni.getDescrizioneFamiglia(idTreno).length());
                            }
                            catch(StringIndexOutOfBoundsException ex)
                            {
                                ex.printStackTrace();
                            }

                        // An empty result becomes null.
                        return retString!=null&&!retString.isEmpty()?retString:null;
                    }
                    
                case COURSE:
                    // COURSE gives single trains their number at the passage. Family trains get
                    // only the family suffix, or null when it is missing or empty.
                    if(idTreno.isTrenoSingolo())
                        return treni.getNumeroTreno(idTreno,passaggio);
                    else
                    {
                        String suffisso=treni.getSuffissoTrenoFamiglia(idTreno);
                        
                        if(suffisso!=null&&!suffisso.isEmpty()) return suffisso;
                        else return null;
                    }
                    
                case NONE:
                    return null;
                
                default:
                    return null;
            }
        }
        else return null;
    }
}
