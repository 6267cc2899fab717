/*
 * Exports fixed, movable and optional train groups of a timetable to an XML file, after checking
 * that the movable groups' planned running times do not fall below the matching minimum running
 * times. export first checks each movable group segment by segment against the MRT list. It then
 * builds one XSAutoTTFamigliaTreni per group id, tagged with its scheduling kind. These are
 * wrapped with the period, code type and reoccupation time in XSAutoTTDatiFamiglie and written
 * through FamiglieAutoTTXStream. Only a failed MRT check and the success path reach the listener;
 * other failures come back only as the returned object.
 */
package com.cymelia.automaticTimetabling;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TimeInterval;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class ExportFamiglieAutoTTThread {
    
    /**
     * Passed to XSAutoTTDatiFamiglie as the single-track reoccupation time for every exported
     * group.
     */
    private static final int SINGLE_TRACK_REOCCUPATION_TIME = 60;
    
    private InterfacciaOrario io;
    private IDatiTipoCodice tipoCodice;
    private Collection<Integer> collectionIdFamiglieFixed;
    private Collection<TrainGroupsAggregation> aggregazioniFamiglieMovable;
    private Collection<TrainGroupsAggregation> aggregazioniFamiglieOptional;
    private String exportFile;
    private TimeInterval interval;
    
    private AutoTTExportListener exportListener;
    
    /**
     * Searched in list order by cercaMRT, so when several rows match, the earliest one decides the
     * check.
     */
    private List<MRT> mrts;

    public ExportFamiglieAutoTTThread(InterfacciaOrario io, AutoTTExportListener exportListener, String exportFilePath, IDatiTipoCodice tipoCodice,
            TimeInterval interval, Collection<Integer> collectionIdFamiglieFixed,
            Collection<TrainGroupsAggregation> aggregazioniFamiglieMovable,
            Collection<TrainGroupsAggregation> aggregazioniFamiglieOptional,
            List<MRT> mrts) {
        this.io = io;
        this.tipoCodice = tipoCodice;
        this.collectionIdFamiglieFixed = collectionIdFamiglieFixed;
        this.aggregazioniFamiglieMovable = aggregazioniFamiglieMovable;
        this.aggregazioniFamiglieOptional = aggregazioniFamiglieOptional;
        this.exportFile = exportFilePath;
        this.interval = interval;
        this.exportListener = exportListener;
        this.mrts = mrts;
    }

    /**
     * Returns null on success and when the MRT check fails, the listener having been told in that
     * case; otherwise it returns the Exception. Movable and optional collections are not
     * null-checked, so a null one surfaces as a caught NullPointerException that is returned.
     */
    protected Object export() {
        if (io == null || tipoCodice == null || collectionIdFamiglieFixed == null) {
            return new Exception("Invalid input data");
        }

        try {
            //per le movable faccio le verifiche sulla MRTs
            for(TrainGroupsAggregation tga : aggregazioniFamiglieMovable) {
                for(int idFamiglia : io.getFamiglie().getIDFamigliaDaNumeroGlobMultiplo(tga.getTrainGroupsString())){
                    XSAutoTTFamigliaTreni xsf = new XSAutoTTFamigliaTreni(io, idFamiglia, interval, tga, tipoCodice, AutoTTTipoScheduling.MOVABLE);
                    
                    // The group's first composition change, at index 0, supplies the composition
                    // id used to look up MRTs for all of its segments.
                    IDatiCambioComposizioneFamiglia dccf = io.getFamiglie().getComposizioneFamiglia(idFamiglia).get(0);
                    
                    XSAutoTTFamigliaPercorsoLocalita xsdplPrec = null;
                    for(XSAutoTTFamigliaPercorsoLocalita xsdpl : xsf.getListFamigliaPercorsoLocalita()) {
                        if(xsdplPrec != null) {
                            // Planned running time is arrival at this location minus departure
                            // from the previous one. For example, departure 36000 and arrival
                            // 36300 give 300, which fails against a matching MRT of 360.
                            int plannedTDP = xsdpl.getArrivo() - xsdplPrec.getPartenza();
                            
                            //trova mrt e confrontala
                            MRT mrt = getMatchingMRT(dccf.getComposizione().getID(), xsdplPrec.getIdArcoUscente(), xsdplPrec.getTipoPassaggio(),
                                    xsdpl.getTipoPassaggio(), xsdplPrec.getIdBinario1(), xsdpl.getIdBinario1());
                            
                            // A segment with no matching MRT passes. The first incoherent segment
                            // stops the whole export before any file is opened.
                            if(mrt != null && mrt.getMrt() > plannedTDP) {
                                exportListener.esportazioneFallitaTreni(new RuntimeException(MessageFormat.format("MRTs not coherent: train group #{0}, plannedTDP {1}, mrt {2}", idFamiglia, plannedTDP, mrt.getMrt())));
                                return null;
                            }
                        }
                        
                        xsdplPrec = xsdpl;
                    }
                }
            }
            
            // Fixed groups carry no aggregation and come first, then movable, then optional, each
            // in its collection's order.
            List<XSAutoTTFamigliaTreni> listFamiglie = new ArrayList<>();

            for (int idFamiglia : collectionIdFamiglieFixed) {
                XSAutoTTFamigliaTreni xsf = new XSAutoTTFamigliaTreni(io, idFamiglia, interval, null, tipoCodice, AutoTTTipoScheduling.FIXED);
                listFamiglie.add(xsf);
            }

            for (TrainGroupsAggregation tga : aggregazioniFamiglieMovable) {
                for (int idFamiglia : io.getFamiglie().getIDFamigliaDaNumeroGlobMultiplo(tga.getTrainGroupsString())) {
                    XSAutoTTFamigliaTreni xsf = new XSAutoTTFamigliaTreni(io, idFamiglia, interval, tga, tipoCodice, AutoTTTipoScheduling.MOVABLE);
                    listFamiglie.add(xsf);
                }
            }

            for (TrainGroupsAggregation tga : aggregazioniFamiglieOptional) {
                for (int idFamiglia : io.getFamiglie().getIDFamigliaDaNumeroGlobMultiplo(tga.getTrainGroupsString())) {
                    XSAutoTTFamigliaTreni xsf = new XSAutoTTFamigliaTreni(io, idFamiglia, interval, tga, tipoCodice, AutoTTTipoScheduling.OPTIONAL);
                    listFamiglie.add(xsf);
                }
            }

            SimpleDateFormat dtf = new SimpleDateFormat("dd/MM/yyyy");

            // The day count is inclusive of both ends, so days 1 to 7 give 7; the start date is
            // formatted as dd/MM/yyyy.
            XSAutoTTDatiFamiglie xsf = new XSAutoTTDatiFamiglie(listFamiglie, SINGLE_TRACK_REOCCUPATION_TIME, tipoCodice.getDescrizione(), interval.getGiornataFine() - interval.getGiornataInizio() + 1, dtf.format(interval.getDataInizio()));

            FamiglieAutoTTXStream fxs = new FamiglieAutoTTXStream();
            FileOutputStream fos;
            try {
                // An IOException here is returned without calling done, so the listener hears
                // nothing of a file-write failure.
                fos = new FileOutputStream(exportFile);
                fxs.toXML(xsf, fos);
                fos.close();
            } catch (IOException e) {
                return e;
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            return e;
        }

        done();

        return null;
    }

    /**
     * Reports completion; if the listener's completion handler throws, the same listener receives
     * that exception through esportazioneFallitaFile instead.
     */
    protected void done() {
        try {
            exportListener.esportazioneCompletata();
        } catch (Exception e) {
            exportListener.esportazioneFallitaFile(e);
        }
    }

    /**
     * Prefers an MRT tied to the exact origin and destination tracks, and otherwise falls back to
     * one stored with both tracks null. For example, tracks 3 and 4 with no row for that pair use
     * the track-less row with the same arc, composition and passage categories.
     */
    private MRT getMatchingMRT(int idComposizione, Integer idArco, AutoTTTipoPassaggio passaggioProvenienza,
            AutoTTTipoPassaggio passaggioDestinazione, Integer idBinarioProvenienza, Integer idBinarioDestinazione) {
        MRT mrt = cercaMRT(idComposizione, idArco, passaggioProvenienza, passaggioDestinazione, idBinarioProvenienza, idBinarioDestinazione);
        return mrt != null ? mrt : cercaMRT(idComposizione, idArco, passaggioProvenienza, passaggioDestinazione, null, null);
    }

    /**
     * The first MRT in list order on the given tracks, arc and composition whose origin and
     * destination passage types agree with the given ones.
     */
    private MRT cercaMRT(int idComposizione, Integer idArco, AutoTTTipoPassaggio passaggioProvenienza,
            AutoTTTipoPassaggio passaggioDestinazione, Integer idBinarioProvenienza, Integer idBinarioDestinazione) {
        for (MRT mrt : mrts) {
            // Passage types match only by category: each negated XOR is true when both sides agree
            // on being a pass (isTransito against PASS or DESIRED_PASS). So any
            // AutoTTTipoPassaggio other than those two matches any non-transit TipoPassaggio.
            if (Objects.equals(mrt.getIdBinarioProvenienza(), idBinarioProvenienza)
                    && Objects.equals(mrt.getIdBinarioDestinazione(), idBinarioDestinazione)
                    && !(mrt.getDaTipoPassaggio().isTransito() ^ (passaggioProvenienza == AutoTTTipoPassaggio.PASS
                    | passaggioProvenienza == AutoTTTipoPassaggio.DESIRED_PASS))
                    && !(mrt.getATipoPassaggio().isTransito() ^ (passaggioDestinazione == AutoTTTipoPassaggio.PASS
                    | passaggioDestinazione == AutoTTTipoPassaggio.DESIRED_PASS))
                    && Objects.equals(mrt.getIdArco(), idArco)
                    && mrt.getIdComposizione() == idComposizione) {
                return mrt;
            }
        }

        return null;
    }
}
