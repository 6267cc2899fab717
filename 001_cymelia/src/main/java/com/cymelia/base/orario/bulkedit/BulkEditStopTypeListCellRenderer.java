/*
 * Draws entries of the stop-type combo. It lets a DefaultListCellRenderer set colors and
 * selection, then replaces the text: "x" for the unchanged placeholder and the localized label
 * from the text bundle for each concrete type.
 */
package com.cymelia.base.orario.bulkedit;

import com.cymelia.strutture.TipoPassaggio;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class BulkEditStopTypeListCellRenderer implements ListCellRenderer {

  private DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();
  private final ResourceBundle testi;

  public BulkEditStopTypeListCellRenderer(ResourceBundle testi) {
    this.testi = testi;
  }

  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

    // The default renderer returns a JLabel, and reusing it keeps the standard list look before
    // the text is overridden.
    JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

    if (value instanceof BulkEditStopTypeValue) {
      BulkEditStopTypeValue stVal = (BulkEditStopTypeValue) value;
      // The placeholder has no type, so it is labelled here before the switch reads getValue.
      if (stVal.isUnchanged()) {
        renderer.setText("x");
        return renderer;
      }

      TipoPassaggio tp = ((BulkEditStopTypeValue) value).getValue();
      switch (tp) {
        case ARRIVO:
          renderer.setText(testi.getString("BulkEditStopTypeValue.arrivo"));
          break;
        case PARTENZA:
          renderer.setText(testi.getString("BulkEditStopTypeValue.partenza"));
          break;
        case FERMATA:
          renderer.setText(testi.getString("BulkEditStopTypeValue.fermata"));
          break;
        case FERMATA_SALITA:
          renderer.setText(testi.getString("BulkEditStopTypeValue.fermataSalita"));
          break;
        case FERMATA_DISCESA:
          renderer.setText(testi.getString("BulkEditStopTypeValue.fermataDiscesa"));
          break;
        case TRANSITO:
          renderer.setText(testi.getString("BulkEditStopTypeValue.transito"));
          break;
        case FERMATA_SERVIZIO:
          renderer.setText(testi.getString("BulkEditStopTypeValue.fermataServizio"));
          break;
        case FERMATA_SENZA_ORARIO:
          renderer.setText(testi.getString("BulkEditStopTypeValue.fermataSenzaOrario"));
          break;
        // Unknown types, and values that are not BulkEditStopTypeValue, keep the default
        // renderer's text.
        default:
          break;
      }
    }

    return renderer;
  }
}
