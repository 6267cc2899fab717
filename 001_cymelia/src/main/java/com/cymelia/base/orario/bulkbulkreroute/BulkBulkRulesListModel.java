/*
 * A Swing list model over a BulkBulkRerouteRules collection that exposes its rule set as list
 * rows. Each mutating call delegates to the collection or to the rule. It then fires a
 * contents-changed event over the whole new size so attached views redraw. Export changes nothing
 * and fires nothing, and row positions follow the set's iteration order.
 */
package com.cymelia.base.orario.bulkbulkreroute;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.File;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractListModel;

public class BulkBulkRulesListModel extends AbstractListModel<BulkBulkRule> {

    private final BulkBulkRerouteRules rules;

    public BulkBulkRulesListModel() {
        this.rules = new BulkBulkRerouteRules();
    }

    public Set<BulkBulkRule> getRules() {
        return rules.getRulesSet();
    }

    public List<BulkBulkRerouteError> parseRulesFromCsv(InterfacciaOrario io, IDatiTipoCodice tipoCodice, File csvFile) throws BulkBulkParseException {
        List<BulkBulkRerouteError> errors = rules.parseRulesFromCsv(io, tipoCodice, csvFile);
        // This fires after parsing so the list shows the loaded rules. The error list from the
        // rules collection is passed back unchanged.
        fireContentsChanged(this, 0, this.getSize());

        return errors;
    }

    //list model
    @Override
    public int getSize() {
        return rules.getRulesSet().size();
    }

    @Override
    public BulkBulkRule getElementAt(int index) {
        // The set is converted to an array on every call. Each lookup therefore costs time
        // proportional to the number of rules, and the index depends on the set's iteration order.
        return (BulkBulkRule) rules.getRulesSet().toArray()[index];
    }

    //----------------------------------------------------------------------------------------------------------------------
    void resetRules() {
        rules.resetRules();
        // The event uses the size after clearing.
        fireContentsChanged(this, 0, this.getSize());
    }

    void removeAt(List<BulkBulkRule> rulesToRemove) {
        rules.removeRules(rulesToRemove);
        fireContentsChanged(this, 0, this.getSize());
    }

    void createNewRule(String newName) {
        rules.createNewRule(newName);
        fireContentsChanged(this, 0, this.getSize());
    }

    void exportRulesToCsv(InterfacciaOrario io, IDatiTipoCodice tipoCodice, File csvFile) throws Exception {
        rules.exportRulesToCsv(io, tipoCodice, csvFile);
    }

    void renameRule(BulkBulkRule ruleToRename, String newName) {
        rules.renameRule(ruleToRename, newName);
        fireContentsChanged(this, 0, this.getSize());
    }

    void updateLocalitaProvenienza(BulkBulkRule rule, int idLocalita) {
        // The rule itself is changed; the event only makes the list redraw it.
        rule.updateLocalitaProvenienza(idLocalita);
        fireContentsChanged(this, 0, this.getSize());
    }

    void updateLocalitaDestinazione(BulkBulkRule rule, int idLocalita) {
        rule.updateLocalitaDestinazione(idLocalita);
        fireContentsChanged(this, 0, this.getSize());
    }

    void updateStopTypeProvenienza(BulkBulkRule rule, BulkBulkRerouteStopType stopType) {
        rule.updateStopTypeProvenienza(stopType);
        fireContentsChanged(this, 0, this.getSize());
    }

    void updateStopTypeDestinazione(BulkBulkRule rule, BulkBulkRerouteStopType stopType) {
        rule.updateStopTypeDestinazione(stopType);
        fireContentsChanged(this, 0, this.getSize());
    }
}
