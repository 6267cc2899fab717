package com.cymelia.importazioni.RFI;

public interface IImportaTreniDaTNaz {
    
    void bloccaEditing();
    
    void setLabelPasso(String testo);
    
    void fineImport();
    
    /**
     *
     * @return percorso del file di log
     */
    String getLogFile();
    
    /**
     *
     * @return percorso del file clienti
     */
    String getFileClienti();
    
    /**
     *
     * @return percorso del file TNaz
     */
    String getFileTNaz();
    
    /**
     *
     * @return percorso del file dei codici impostazione
     */
    String getFileCodiciImpostazione();
    
    /**
     * Tells whether existing trains are deleted before the import.
     */
    boolean isCancellaTreni();
    
    /**
     * Indica se inserire la velocità di rango nel nome della composizione.
     */
    boolean isVelocitaRangoInNomeComposizione();
    
}
