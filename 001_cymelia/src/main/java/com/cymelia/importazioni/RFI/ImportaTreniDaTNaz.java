package com.cymelia.importazioni.RFI;

import com.cymelia.base.TrenoBase;

/**
 * Window of the plain import of trains from TNaz: the trains file and the customers file only.
 * It is the window with the additional files without the spreadsheet of the setting codes, so
 * train lengths are not read from it.
 */
public class ImportaTreniDaTNaz extends ImportaTreniDaTNazFilesAggiuntivi {

    public ImportaTreniDaTNaz(TrenoBase tb) {
        super(tb);
        // No setting codes spreadsheet can be chosen in this window.
        jButtonApriCodiciImpostazione.setEnabled(false);
    }

    @Override
    public String getFileCodiciImpostazione() {
        // Empty name: no setting codes file, so no train lengths.
        return "";
    }
}
