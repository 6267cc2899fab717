/*
 * Runs report generation as a background worker in two stages sharing one progress updater.
 * stageOne reads the scenario data into a ReportOutputModel, and stageTwo writes that model to the
 * output file. doInBackground then returns the filled model as the worker's result.
 */
package com.cymelia.circolato.analisiNonPianificato;

import com.cymelia.fondamentali.worker.BetterSwingWorker;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.File;
import java.sql.Connection;
import java.time.LocalDate;

public abstract class ReportOutputCreatorWorker extends BetterSwingWorker<ReportOutputModel>
{
    private final File outputFile;
    private final Connection connection;
    private final int idScenario;
    private final LocalDate scenarioStartDate;
    private final IDatiTipoCodice tipoCodice;
    private final ReportInputModel reportInputModel;
    
    public ReportOutputCreatorWorker(File outputFile, Connection connection, int idScenario, 
            LocalDate scenarioStartDate, IDatiTipoCodice tipoCodice, 
            ReportInputModel reportInputModel)
    {
        super(2, 10, 1);
        
        this.outputFile = outputFile;
        this.idScenario = idScenario;
        this.scenarioStartDate = scenarioStartDate;
        this.tipoCodice = tipoCodice;
        this.reportInputModel = reportInputModel;
        this.connection = connection;
    }
    
    @Override
    protected ReportOutputModel doInBackground() throws Exception
    {
        // Writing must follow loading, because stageTwo only prints what stageOne has put into the
        // model.
        ReportOutputModel reportOutputModel = stageOne();
        
        stageTwo(reportOutputModel);
        
        return reportOutputModel;
    }

    private ReportOutputModel stageOne() throws Exception
    {
        // try-with-resources closes the database connector as soon as loading ends, even if
        // createReport throws, and before any file is opened.
        try (DBConnectorAnalisiCircolatoNonPianificato dbConnector = 
                new DBConnectorAnalisiCircolatoNonPianificato(connection, idScenario))
        {
            ReportOutputCreator reportOutputCreator = 
                    new ReportOutputCreator(dbConnector, scenarioStartDate, getProgressUpdater());
            
            return reportOutputCreator.createReport(reportInputModel);
        }
    }
    
    private void stageTwo(ReportOutputModel reportOutputModel) throws Exception
    {
        // The file is only opened here, so a failure in stage one leaves the output file
        // untouched; closing the writer flushes the report to disk.
        try (ReportOutputWriter reportOutputWiter = new ReportOutputWriter(
                outputFile, tipoCodice, getProgressUpdater()))
        {
            reportOutputWiter.writeReport(reportOutputModel);
        }
    }
}
