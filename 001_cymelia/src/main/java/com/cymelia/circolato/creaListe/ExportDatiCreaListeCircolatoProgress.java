/*
 * Immutable snapshot of an export's progress. It records whether real data is being exported,
 * trains processed against the train total, and a file counter against a file total. Every value
 * is fixed in the constructor and only read back through getters.
 */
package com.cymelia.circolato.creaListe;

class ExportDatiCreaListeCircolatoProgress {

    private final boolean isExportingActualData;
    private final int nTreniProcessati;
    private final int nTreniTotale;
    private final int nFile;
    private final int nFileTotale;

    /**
     * For progress without file counts: nFile and nFileTotale are both set to 0. A reader cannot
     * tell this from a five-argument call that passes zero files.
     */
    public ExportDatiCreaListeCircolatoProgress(boolean isExportingActualData, int nTreniProcessati, int nTreniTotale) {
        this.isExportingActualData = isExportingActualData;
        this.nTreniProcessati = nTreniProcessati;
        this.nTreniTotale = nTreniTotale;
        this.nFile = 0;
        this.nFileTotale = 0;
    }

    public ExportDatiCreaListeCircolatoProgress(boolean isExportingActualData, int nTreniProcessati, int nTreniTotale, int nFile, int nFileTotale) {
        this.isExportingActualData = isExportingActualData;
        this.nTreniProcessati = nTreniProcessati;
        this.nTreniTotale = nTreniTotale;
        this.nFile = nFile;
        this.nFileTotale = nFileTotale;
    }

    public boolean isExportingActualData() {
        return isExportingActualData;
    }

    public int getNTreniProcessati() {
        return nTreniProcessati;
    }

    public int getNTreniTotale() {
        return nTreniTotale;
    }

    public int getNFile() {
        return nFile;
    }

    public int getNFileTotale() {
        return nFileTotale;
    }
}
