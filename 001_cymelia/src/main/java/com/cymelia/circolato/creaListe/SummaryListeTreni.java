/*
 * Writes a semicolon-separated text summary of train lists, with one header and then one line per
 * list in the given order. Each line gives the count of non-null trains, then the earliest and
 * latest departure at the list's origin reference station. It then gives the earliest and latest
 * arrival at its destination reference station. Times are formatted HH:mm:ss, and "NONE" is
 * written where no matching stop was found. writeSummary returns true once the file is written and
 * closed. On any exception it prints the stack trace, closes the writer if it was opened and
 * returns false.
 */
package com.cymelia.circolato.creaListe;

import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.TipoPassaggio;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.List;

class SummaryListeTreni {
    private InterfacciaOrario io;
    private List<ListaTreni> listaTreni;
    private File file;

    SummaryListeTreni(InterfacciaOrario io, List<ListaTreni> listaTreni, File file) {
        this.io = io;
        this.listaTreni = listaTreni;
        this.file = file;
    }

    boolean writeSummary() {
        BufferedWriter bw = null;

        try {
            bw = new BufferedWriter(new FileWriter(file));

            bw.write("N courses;First dep.;Last dep.;First arr.;Last arr.\n");

            MyTimeFormat timeFormatter = new MyTimeFormat("HH:mm:ss");

            for (ListaTreni lt : listaTreni) {
                Integer idLocInizio = lt.getIDLocalitaRiferimentoOrigine();
                Integer idLocFine = lt.getIDLocalitaRiferimentoDestinazione();

                List<IDTreno> listTreni = lt.getTrainsList();

                // A list with no reference stations or no trains still gets an empty line, so line
                // N of the data keeps matching list N.
                if (idLocInizio == null || idLocFine == null || listTreni == null || listTreni.isEmpty()) {
                    bw.write("\n");
                    continue;
                }

                // Null means no matching time seen yet, which is printed as "NONE".
                Integer oraPrimaPartenza = null, oraUltimaPartenza = null, oraPrimoArrivo = null, oraUltimoArrivo = null;
                int nTreni = 0;

                for (IDTreno idt : listTreni) {
                    if (idt == null) {
                        System.err.println("Train number " + io.getTreni().getNumeroTreno(idt) + " was not found");
                        continue;
                    }

                    // Counts each non-null train even when it never stops at either reference
                    // station, so a line can show a count with NONE times.
                    nTreni++;

                    List<DatiPercorsoLocalita> dplList = io.getTreni().getPercorso(idt);

                    for (DatiPercorsoLocalita dpl : dplList) {
                        // Transit passages are skipped, so only actual stops contribute times.
                        if (dpl.tipoPassaggio == TipoPassaggio.TRANSITO) {
                            continue;
                        }

                        if (dpl.idLocalita == idLocInizio) {
                            if (dpl.oraPartenza != null) {
                                // Keeps a running minimum and maximum: departures 08:00 then 07:30
                                // leave first at 07:30 and last at 08:00.
                                if (oraPrimaPartenza == null || oraPrimaPartenza > dpl.oraPartenza) {
                                    oraPrimaPartenza = dpl.oraPartenza;
                                }
                                if (oraUltimaPartenza == null || oraUltimaPartenza < dpl.oraPartenza) {
                                    oraUltimaPartenza = dpl.oraPartenza;
                                }
                            }
                        }

                        if (dpl.idLocalita == idLocFine) {
                            if (dpl.oraArrivo != null) {
                                if (oraPrimoArrivo == null || oraPrimoArrivo > dpl.oraArrivo) {
                                    oraPrimoArrivo = dpl.oraArrivo;
                                }
                                if (oraUltimoArrivo == null || oraUltimoArrivo < dpl.oraArrivo) {
                                    oraUltimoArrivo = dpl.oraArrivo;
                                }
                            }
                        }
                    }
                }

                // Each time is converted to int before formatting.
                bw.write("" + nTreni + ";" + (oraPrimaPartenza == null ? "NONE" : timeFormatter.format(oraPrimaPartenza.intValue())) + ";" + (oraUltimaPartenza == null ? "NONE" : timeFormatter.format(oraUltimaPartenza.intValue())) + ";" + (oraPrimoArrivo == null ? "NONE" : timeFormatter.format(oraPrimoArrivo.intValue())) + ";" + (oraUltimoArrivo == null ? "NONE" : timeFormatter.format(oraUltimoArrivo.intValue())) + "\n");
            }

            // Closing flushes the buffered text, so true is returned only after everything has
            // reached the file.
            bw.close();
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();

            if (bw != null) {
                try {
                    bw.close();
                } catch (Exception ignored) {
                }
            }

            return false;
        }
    }
}
