/*
 * Table model whose rows are the ReportInputTrainSet objects from a ReportInputModel's train sets,
 * displayed by DisplayableObjectTableModel.
 */
package com.cymelia.circolato.analisiNonPianificato;

import com.cymelia.fondamentali.tabelle.DisplayableObjectTableModel;

public class ReportInputTrainSetTableModel extends DisplayableObjectTableModel<ReportInputTrainSet> {


  public ReportInputTrainSetTableModel(ReportInputModel reportInputModel) {
    super(ReportInputTrainSet.class, reportInputModel.getTrainSets());
  }
}
