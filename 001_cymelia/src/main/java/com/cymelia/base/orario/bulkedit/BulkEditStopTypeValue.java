/*
 * Models the stop type for a bulk-edit row: an unchanged flag, an optional new TipoPassaggio and a
 * range of the types already present. getFeasibleValues builds the choice list for the editor, and
 * setValue copies a choice into a row's value. toString renders either the existing types or the
 * new one.
 */
package com.cymelia.base.orario.bulkedit;

import com.cymelia.strutture.TipoPassaggio;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public class BulkEditStopTypeValue {

  /**
   * True for the placeholder meaning no edit; concrete choices are created with false.
   */
  private boolean isUnchanged;
  private TipoPassaggio value;
  private ExistingStopTypeTrainDataRange existingData;
  private final ResourceBundle testi;

  BulkEditStopTypeValue(ResourceBundle testi) {
    this.isUnchanged = true;
    this.value = null;
    this.existingData = new ExistingStopTypeTrainDataRange();
    this.testi = testi;
  }

  private BulkEditStopTypeValue(TipoPassaggio value, ResourceBundle testi) {
    this.isUnchanged = false;
    this.value = value;
    this.existingData = new ExistingStopTypeTrainDataRange();
    this.testi = testi;
  }

  /**
   * Copies only the type and flag, so existing data stays with the receiver; null leaves it
   * unchanged.
   */
  void setValue(BulkEditStopTypeValue val) throws IllegalArgumentException {
    if (val == null) {
      return;
    }

    this.value = val.value;
    this.isUnchanged = val.isUnchanged;
  }

  boolean isUnchanged() {
    return this.isUnchanged;
  }

  TipoPassaggio getValue() {
    return this.value;
  }

  void setExistingData(ExistingStopTypeTrainDataRange existingData) {
    // Copies the given range into the owned one instead of keeping the argument.
    this.existingData.setData(existingData);
  }

  /**
   * Returns the placeholder first, then every TipoPassaggio in declaration order except PARTENZA
   * and ARRIVO, with new instances on each call.
   */
  static List<BulkEditStopTypeValue> getFeasibleValues(ResourceBundle testi) {
    List<BulkEditStopTypeValue> valuesList = new ArrayList<>();

    valuesList.add(new BulkEditStopTypeValue(testi));
    for (TipoPassaggio tp : TipoPassaggio.values()) {
      if(tp==TipoPassaggio.PARTENZA || tp==TipoPassaggio.ARRIVO){
        continue;
      }
      valuesList.add(new BulkEditStopTypeValue(tp, testi));
    }

    return valuesList;
  }

  @Override
  public String toString() {
    // Checked before the flag, so even an edited value prints "x" when no existing type is
    // defined.
    if (this.existingData == null || !this.existingData.isAnyValueDefined()) {
      return "x";
    }

    // Labels are joined with "/" and wrapped in parentheses. Existing FERMATA and TRANSITO give
    // "(" + fermata label + "/" + transito label + ")", in the order getDefinedStopTypes returns
    // them.
    if (this.isUnchanged) {
      String retStr = "";

      for (TipoPassaggio tp : this.existingData.getDefinedStopTypes()) {
        if (!retStr.isEmpty()) {
          retStr = retStr + "/";
        }
        switch (tp) {
            case PARTENZA:
              retStr = retStr + testi.getString("BulkEditStopTypeValue.partenza");
              break;
            case FERMATA_SALITA:
              retStr = retStr + testi.getString("BulkEditStopTypeValue.fermataSalita");
              break;
            case FERMATA:
              retStr = retStr + testi.getString("BulkEditStopTypeValue.fermata");
              break;
            case TRANSITO:
              retStr = retStr + testi.getString("BulkEditStopTypeValue.transito");
              break;
            case FERMATA_DISCESA:
              retStr = retStr + testi.getString("BulkEditStopTypeValue.fermataDiscesa");
              break;
            case FERMATA_SERVIZIO:
              retStr = retStr + testi.getString("BulkEditStopTypeValue.fermataServizio");
              break;
            case FERMATA_SENZA_ORARIO:
              retStr = retStr + testi.getString("BulkEditStopTypeValue.fermataSenzaOrario");
              break;
            case ARRIVO:
              retStr = retStr + testi.getString("BulkEditStopTypeValue.arrivo");
              break;
            default:
              break;
        }
      }

      return "(" + retStr + ")";
    }
    else {
      if (this.value == null) {
        return "";
      }
      // Edited values print the enum's own toString, not the localized label.
      return this.value.toString();
    }
  }
}
