/*
 * Swing list model over a ReportInputModel's measures. getSize and getElementAt both read
 * getMeasures() on every call instead of keeping a copy.
 */
package com.cymelia.circolato.analisiNonPianificato;

import javax.swing.AbstractListModel;

public class ReportMeasuresListModel extends AbstractListModel<ReportMeasure> {

  private final ReportInputModel reportInputModel;

  public ReportMeasuresListModel(ReportInputModel reportInputModel) {
    this.reportInputModel = reportInputModel;
  }

  @Override
  public int getSize() {
    return reportInputModel.getMeasures().size();
  }

  @Override
  public ReportMeasure getElementAt(int index) {
    return reportInputModel.getMeasures().get(index);
  }
}
