package com.cymelia.timetableChecker;

import com.cymelia.base.TrenoBase;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * Base for the panels that configure and run one kind of check.
 */
abstract class CheckerPanel extends JPanel {

    InterfacciaOrario io;
    TrenoBase tb;
    ResourceBundle testi;
    CheckData ttChecker;

    /**
     * Must be called before runChecks, onClose or updateTypeName, since the fields it sets are
     * otherwise null.
     */
    void initialize(InterfacciaOrario io, TrenoBase tb, ResourceBundle testi, CheckData ttChecker) {
        this.io = io;
        this.tb = tb;
        this.testi = testi;
        this.ttChecker = ttChecker;
    }


    /**
     * Run the checks according to this panel's configuration
     * 
     * @param ttChecker the check data the checks are run on
     */
    abstract void runChecks(CheckData ttChecker);

    /**
     * Called when the panel is about to change or be closed
     */
    abstract void onClose();

    /**
     * Called when the type code is changed
     */
    abstract void updateTypeName(IDatiTipoCodice tipoCodice);
}
