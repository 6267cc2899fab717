/*
 * Writes a ReportOutputModel as comma-separated text. A header has four fixed columns plus one
 * column per statistic name, and each row and measure pair gives one line with that measure's
 * statistic values. Progress runs as one stage of rows times measures, advanced once per line.
 * close must be called to flush and release the file.
 */
package com.cymelia.circolato.analisiNonPianificato;

import com.cymelia.fondamentali.worker.ProgressUpdater;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.stream.Collectors;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class ReportOutputWriter implements AutoCloseable
{
    private final PrintWriter writer;
    private final ProgressUpdater progressUpdater;
    private final IDatiTipoCodice tipoCodice;

    public ReportOutputWriter(File outputFile, IDatiTipoCodice tipoCodice, 
            ProgressUpdater progressUpdater) throws FileNotFoundException
    {
        // PrintWriter(File) creates or truncates the file at once and throws FileNotFoundException
        // if it cannot be opened; later write errors throw nothing and show only through
        // checkError.
        this.writer = new PrintWriter(outputFile);
        this.tipoCodice = tipoCodice;
        this.progressUpdater = progressUpdater;
    }
    
    @Override
    public void close()
    {
        writer.close();
    }

    /**
     * Header and body iterate the same statistics list, so each value falls under its own column
     * name; with no statistics the last field of every line is empty.
     */
    public void writeReport(ReportOutputModel reportOutputModel)
    {
        // Header
        this.writer.printf("%s,%s,%s,%s,%s\n", 
                "Name", "Origin", "Destination", "Measure", 
                reportOutputModel.getStatistics().stream()
                        .map(ReportStatistic::getName)
                        .collect(Collectors.joining(",")));
        
        // The total is rows times measures, because the loop below writes exactly that many lines,
        // for example 3 rows and 2 measures give 6.
        progressUpdater.beginStage("Write output file", 
                reportOutputModel.getItems().size() * reportOutputModel.getMeasures().size());
        
        // Body
        for (ReportOutputRow reportOutputRow: reportOutputModel.getItems())
            for (ReportMeasure reportMeasure: reportOutputModel.getMeasures())
            {
                // A row filled through ReportOutputModel.addData has an entry for every measure
                // passed there.
                DescriptiveStatistics descriptiveStatistics = reportOutputRow.getStatistics(reportMeasure);

                writer.printf("%s,%s,%s,%s,%s\n", 
                        reportOutputRow.getTrainSetName(),
                        reportOutputRow.getOriginStation().getDescrizione(tipoCodice),
                        reportOutputRow.getDestinationStation().getDescrizione(tipoCodice),
                        reportMeasure.getName(),
                        reportOutputModel.getStatistics().stream()
                                .mapToDouble((ReportStatistic statistic) -> statistic.getValue(descriptiveStatistics))
                                .mapToObj(Double::toString)
                                .collect(Collectors.joining(",")));
                
                // The label formats like the line just written: train set, origin - destination,
                // measure.
                progressUpdater.incrementStageProgress("%s / %s - %s / %s", 
                        reportOutputRow.getTrainSetName(),
                        reportOutputRow.getOriginStation().getDescrizione(tipoCodice),
                        reportOutputRow.getDestinationStation().getDescrizione(tipoCodice),
                        reportMeasure.getName());
            }
    }
}
