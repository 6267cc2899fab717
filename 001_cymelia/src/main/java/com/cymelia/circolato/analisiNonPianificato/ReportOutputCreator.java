/*
 * Builds a ReportOutputModel by visiting every slice the input model produces. For each slice it
 * reads from the database the arcs between the slice's two stations within its time band, then
 * merges them into the model row for that train set and station pair. The work is reported as one
 * progress stage whose total is the slice count, and each onSlice call advances it by one.
 */
package com.cymelia.circolato.analisiNonPianificato;

import com.cymelia.fondamentali.worker.ProgressUpdater;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

public class ReportOutputCreator
{
    /**
     * Used only for reads here; the worker that creates it also closes it after createReport
     * returns.
     */
    private final DBConnectorAnalisiCircolatoNonPianificato dbConnector;
    private final ProgressUpdater progressUpdater;
    private final LocalDate scenarioStartDate;
    
    public ReportOutputCreator(DBConnectorAnalisiCircolatoNonPianificato dbConnector, 
            LocalDate scenarioStartDate, ProgressUpdater progressUpdater)
    {
        this.dbConnector = dbConnector;
        this.scenarioStartDate = scenarioStartDate;
        this.progressUpdater = progressUpdater;
    }
    
    public ReportOutputModel createReport(ReportInputModel reportInputModel)
    {
        // The stage total must equal the number of onSlice calls, because each call increments
        // progress exactly once.
        this.progressUpdater.beginStage("Load data", reportInputModel.getSlicesCount());
        
        ReportOutputModel reportOutputModel = new ReportOutputModel(reportInputModel.getMeasures(), 
                reportInputModel.getStatistics());

        reportInputModel.slice(new SliceCallback() {
            @Override
            public void onSlice(ReportInputTrainSet trainSet, 
                    MovingTimeBand originTimeBand, MovingTimeBand destinationTimeBand, LocalDate date)
            {
                // Time band bounds are seconds within a day, so the date is turned into a day
                // index from the scenario start to move them onto the scenario's continuous
                // timeline. For example, a date two days after the start gives giornata 2, and a
                // band start of 3600 becomes 3600 + 2 * 86400 = 176400.
                int giornata = (int) scenarioStartDate.until(date, ChronoUnit.DAYS);
                int idLocalitaOrigine = originTimeBand.getStation().idLocalita;
                int idLocalitaDestinazione = destinationTimeBand.getStation().idLocalita;

                int oraInizioLocalitaOrigine = originTimeBand.getStartTime() + giornata * 86400;
                int oraFineLocalitaDestinazione = destinationTimeBand.getEndTime() + giornata * 86400;

                // Read data from database
                CategorieSelezionate categories = trainSet.getCategories();
                
                // An empty category selection means no category filter, so the overload without
                // ids is used; otherwise only arcs of the selected category ids are read.
                if (categories.isEmpty())
                    reportOutputModel.addData(trainSet,  
                            originTimeBand.getStation(), 
                            destinationTimeBand.getStation(), 
                            originTimeBand.getIndex(), 
                            dbConnector.leggiArchi(oraInizioLocalitaOrigine, oraFineLocalitaDestinazione, idLocalitaOrigine, idLocalitaDestinazione),
                            reportInputModel.getMeasures());
                else
                    reportOutputModel.addData(trainSet, 
                            originTimeBand.getStation(), 
                            destinationTimeBand.getStation(), 
                            originTimeBand.getIndex(), 
                            dbConnector.leggiArchi(oraInizioLocalitaOrigine, oraFineLocalitaDestinazione, idLocalitaOrigine, idLocalitaDestinazione, categories.getIds()), 
                            reportInputModel.getMeasures());
                
                // Called after the data are added, so the progress label names the slice that has
                // just finished.
                progressUpdater.incrementStageProgress(
                        trainSet.getItemName() + " / " + date + " / " + 
                                originTimeBand.getStation().toString() + " - " + 
                                destinationTimeBand.getStation().toString());
            }
        });
        
        return reportOutputModel;
    }
}
