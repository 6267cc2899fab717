/*
 * Builds the export data and writes the XML file on a SwingWorker background thread, then reports
 * back to the EsportaFamiglieFrame that started it. Each family ID becomes an XSFamigliaTreni, and
 * the list is wrapped with the code type description in an XSDatiFamiglie and written with
 * FamiglieXStream. Failures are returned as the worker's result rather than thrown; done() maps a
 * non-null result to esportazioneFallita and null to esportazioneCompletata.
 */
package com.cymelia.famiglieImportExport;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.SwingWorker;

public class ExportFamiglieThread extends SwingWorker {

    private InterfacciaOrario io;
    private IDatiTipoCodice tipoCodice;
    private Collection<Integer> collectionIdFamiglie;
    private String exportFile;
    private EsportaFamiglieFrame parentFrame;

    public ExportFamiglieThread(InterfacciaOrario io, EsportaFamiglieFrame parentFrame, String exportFilePath,
            IDatiTipoCodice tipoCodice, Collection<Integer> collIdFamiglie) {
        this.io = io;
        this.tipoCodice = tipoCodice;
        this.collectionIdFamiglie = collIdFamiglie;
        this.exportFile = exportFilePath;
        this.parentFrame = parentFrame;
    }

    @Override
    protected Object doInBackground() throws Exception {
        // The Exception is returned, not thrown, so done() reports it like any other failure.
        if (io == null || tipoCodice == null || collectionIdFamiglie == null) {
            return new Exception("Invalid input data");
        }
        List<XSFamigliaTreni> listFamiglie = new ArrayList<>();
        // The first family that cannot be converted ends the job, and no file is written.
        for (int idFamiglia : collectionIdFamiglie) {
            try {
                XSFamigliaTreni xsf = new XSFamigliaTreni(io, idFamiglia, tipoCodice);
                listFamiglie.add(xsf);
            } catch (Exception e) {
                return e;
            }
        }
        XSDatiFamiglie xsf = new XSDatiFamiglie(listFamiglie, tipoCodice.getDescrizione());
        FamiglieXStream fxs = new FamiglieXStream();
        try {
            // An existing file at this path is overwritten.
            FileOutputStream fos = new FileOutputStream(exportFile);
            fxs.toXML(xsf, fos);
            fos.close();
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    @Override
    protected void done() {
        try {
            // The cast holds because doInBackground only returns an Exception or null.
            Exception raisedException = (Exception) get();
            if (raisedException != null) {
                parentFrame.esportazioneFallita(raisedException);
            } else {
                parentFrame.esportazioneCompletata();
            }
        } catch (Exception e) {
            // get() throws when the work was interrupted or cancelled, or threw outside the caught
            // blocks; those count as failures too.
            parentFrame.esportazioneFallita(e);
        }
    }
}
