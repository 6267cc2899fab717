/*
 * Wraps ReportInputParser in a BetterSwingWorker whose doInBackground opens the input file through
 * BOMBufferedReader, parses it and returns the ReportInputModel. The reader is closed whether
 * parsing succeeds or throws. Every per-line error from the parser is handed to the worker's
 * publish method. The class is abstract, so a subclass supplies the remaining worker behaviour.
 */
package com.cymelia.circolato.analisiNonPianificato;

import com.cymelia.base.BOMBufferedReader;
import com.cymelia.fondamentali.worker.BetterSwingWorker;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.File;
import java.io.IOException;
import java.time.format.DateTimeFormatter;

public abstract class ReportInputParserWorker extends BetterSwingWorker<ReportInputModel> {

  private final ReportInputParser reportInputParser;
  private final File inputFile;

  public ReportInputParserWorker(InterfacciaOrario interfacciaOrario, IDatiTipoCodice tipoCodice,
      String dateFormat, String durationFormat, File file) {
    // The error sink calls publish on this worker, so each line error is forwarded while parsing
    // runs inside doInBackground.
    this.reportInputParser = new ReportInputParser(interfacciaOrario, tipoCodice, dateFormat,
        durationFormat, text -> publish(text));
    this.inputFile = file;
  }

  public ReportInputParserWorker(InterfacciaOrario interfacciaOrario, IDatiTipoCodice tipoCodice,
      DateTimeFormatter dateFormatter, DateTimeFormatter durationFormatter, File file) {
    this.reportInputParser = new ReportInputParser(interfacciaOrario, tipoCodice, dateFormatter,
        durationFormatter, text -> publish(text));
    this.inputFile = file;
  }

  @Override
  protected final ReportInputModel doInBackground() throws IOException {
    try (BOMBufferedReader bufferedReader = BOMBufferedReader.create(inputFile)) {
      return reportInputParser.parse(bufferedReader);
    }
  }
}
