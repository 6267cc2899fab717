/*
 * Presents the collections held in the timetable interface's rolling-stock data as a Swing table
 * model, with one row per collection id in ascending order plus a trailing blank row for adding a
 * new collection. getValueAt looks up each collection by id and parses its stroke text with
 * StrokeParser to fill the sample, width and dash columns. Edits made through setValueAt and
 * setStroke are written back through the getRotabili() setters. The id list is a snapshot that
 * only the constructor and fireTableDataChanged rebuild, so the rows stay stale after additions or
 * deletions until that method runs.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.StrokeParser;
import com.cymelia.fondamentali.StrokeSample;
import com.cymelia.fondamentali.tabelle.AutoComboBox;
import com.cymelia.fondamentali.tabelle.AutoComboBoxCellEditor;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiCollezione;

import java.awt.BasicStroke;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

class CollezioniTM extends AbstractTableModel {

  private InterfacciaOrario interfacciaOrario;
  /**
   * Row index n maps to the id at position n of this sorted list; the row just past its end is the
   * blank insertion row.
   */
  private LinkedList<Integer> listIDCollezione;
  private ResourceBundle testi;
  /**
   * Caches one StrokeSample per collection id so the sample drawn in column 3 keeps its identity
   * across repaints; setStroke drops the entry of a stroke that does not parse, and entries of
   * deleted collections are kept.
   */
  private HashMap<Integer, StrokeSample> mapStrokes;
  /**
   * When false, only four columns are reported, which hides the width and dash columns 4 and 5.
   */
  private boolean showingStrokeEditor;
  private List<String> lineCapsList;
  private List<String> lineJoinsList;
  private AutoComboBoxCellEditor lineCapsACBCE;
  private AutoComboBoxCellEditor lineJoinsACBCE;

  public CollezioniTM(ResourceBundle testi,
          InterfacciaOrario interfacciaOrario,
          boolean showStrokeEditor) {
    this.interfacciaOrario = interfacciaOrario;
    // Snapshot of the current ids, sorted ascending so that the default collection, id 0, comes
    // first when present.
    listIDCollezione = new LinkedList<Integer>(interfacciaOrario.getRotabili().mapCollezioni().keySet());
    Collections.sort(listIDCollezione);
    this.testi = testi;
    this.mapStrokes = new HashMap<Integer, StrokeSample>();
    showingStrokeEditor = showStrokeEditor;

    this.lineCapsList = new ArrayList<String>();
    lineCapsList.add("");
    lineCapsList.add(testi.getString("Collezioni.bevel"));
    lineCapsList.add(testi.getString("Collezioni.round"));
    lineCapsList.add(testi.getString("Collezioni.square"));
    AutoComboBox lineCapsACB = new AutoComboBox(new ArrayList<Object>());
    this.lineCapsACBCE = new AutoComboBoxCellEditor(lineCapsACB);

    this.lineJoinsList = new ArrayList<String>();
    lineJoinsList.add("");
    lineJoinsList.add(testi.getString("Collezioni.bevel"));
    lineJoinsList.add(testi.getString("Collezioni.miter"));
    lineJoinsList.add(testi.getString("Collezioni.round"));
    AutoComboBox lineJoinsACB = new AutoComboBox(new ArrayList<Object>());
    this.lineJoinsACBCE = new AutoComboBoxCellEditor(lineJoinsACB);
  }

  public int getRowCount() {
    // The extra row is the blank row where typing a description creates a new collection.
    return listIDCollezione.size() + 1;
  } //int getRowCount()

  public int getColumnCount() {
    return showingStrokeEditor ? 6 : 4;
  } //int getColumnCount

  public Object getValueAt(int row, int col) {
    int idCollezione = -1;
    // The blank row, and any row outside the id list, shows empty cells.
    if (row < 0 || row >= listIDCollezione.size()) {
      return null;
    }
    idCollezione = listIDCollezione.get(row);
    if (col == 0) {
      return idCollezione;
    } else {
      DatiCollezione dc = interfacciaOrario.getRotabili().mapCollezioni().get(idCollezione);
      if (col == 1) {
        return dc.descrizione;
      } else if (col == 2) {
        return dc.attivo;
      } else {
        BasicStroke bs = StrokeParser.parse(dc.stroke);
        if (col == 3) {
          //STROKE sample
          StrokeSample ss = mapStrokes.get(dc.idCollezione);
          if (ss == null) {
            // A stroke text that is missing or does not parse gets a default StrokeSample.
            if (bs == null) {
              ss = new StrokeSample();
            } else {
              ss = new StrokeSample(bs);
            }
            mapStrokes.put(dc.idCollezione, ss);
          }
          return ss;
        } else if (col == 4) {
          //Line width
          return (bs == null) ? null : (Float) bs.getLineWidth();
        } else if (col == 5) {
          if (bs == null) {
            return null;
          } else if (bs.getDashArray() != null) {
            // Joins the dash lengths with ", " and then strips the trailing separator. For
            // example, dash {4.0, 2.0} builds "4.0, 2.0, " and returns "4.0, 2.0", the same comma
            // form that setValueAt splits.
            float[] dash = bs.getDashArray();
            String dashText = "";
            for (int x = 0; x < dash.length; x++) {
              dashText += Float.toString(bs.getDashArray()[x]) + ", ";
            }
            //Eliminiamo l'ultima virgola
            dashText = dashText.substring(0, dashText.length() - 2);
            return dashText;
          } else {
            return null;
          }
        }
      }
    }
    return "error";
  } //Object getValueAt(int, int)

  @Override
  public String getColumnName(int col) {
    switch (col) {
      case 0:
        return "#";
      case 1:
        return testi.getString("Collezioni.descrizione");
      case 2:
        return testi.getString("Collezioni.abilitato");
      case 3:
        return testi.getString("Collezioni.stileLinea");
      case 4:
        return testi.getString("Collezioni.lineWidth");
      case 5:
        return testi.getString("Collezioni.lineDashLength");
    }
    return "error";
  } //String getColumnName(int)

  @Override
  public Class getColumnClass(int col) {
    // The Boolean and Float classes let JTable use its default checkbox and number renderers and
    // editors for columns 2 and 4.
    switch (col) {
      case 0:
        return Integer.class;
      case 1:
        return String.class;
      case 2:
        return Boolean.class;
      case 3:
        return StrokeSample.class;
      case 4:
        return Float.class;
      case 5:
        return String.class;
    }
    return super.getColumnClass(col);
  }

  @Override
  public boolean isCellEditable(int row, int col) {
    // The row of collection id 0 is read-only, and the id and sample columns are never edited
    // directly.
    if (isRigaDefault(row)) {
      return false;
    }
    if (col == 0 || col == 3) {
      return false;
    } else {
      return true;
    }
  } //boolean isCellEditable(int, int)

  @Override
  public void setValueAt(Object o, int row, int col) {
    if (o == null) {
      return;
    }
    String s = o.toString().trim();

    // In the blank row, only a non-empty description has an effect: it creates a collection named
    // after the trimmed text. Edits to every other column of that row are dropped.
    if (row < 0 || row >= listIDCollezione.size()) {
      if (col == 1 && !s.isEmpty()) {
        interfacciaOrario.getRotabili().creaNuovaCollezione(s);
      }
      return;
    }
    int idCollezione = -1;
    idCollezione = listIDCollezione.get(row);

    DatiCollezione dc = interfacciaOrario.getRotabili().mapCollezioni().get(idCollezione);

    //A questo punto row è per forza valido

    if (col == 1) {
      //Descrizione
      if (s.isEmpty()) {
        // Clearing the description deletes the collection instead of leaving it unnamed.
        interfacciaOrario.getRotabili().eliminaCollezione(dc.idCollezione);
      } else {
        interfacciaOrario.getRotabili().setDescrizioneCollezione(dc.idCollezione, s);
      }
    } else if (col == 2) {
      //Abilitazione
      if (o instanceof Boolean) {
        // Only Boolean values change the enabled flag; other types are ignored.
        interfacciaOrario.getRotabili().setCollezioneAttiva(dc.idCollezione, (Boolean) o);
      }
    } else if (col == 4 && (o instanceof Float)) {
      Integer idc = listIDCollezione.get(row);
      StrokeSample ss = (idc == null) ? null : mapStrokes.get(idc);
      if (ss == null) {
        ss = new StrokeSample();
      }

      // The new stroke keeps the dash pattern of the cached sample. With no sample or no stroke
      // the pattern is empty, because a plain BasicStroke has no dash array.
      BasicStroke oldStroke = ss.getStroke();
      if (oldStroke == null) {
        oldStroke = new BasicStroke();
      }
      float fVal = (Float) o;
      // A negative width leaves everything unchanged, while zero is accepted.
      if (fVal < 0) {
        return;
      }

      // Every width or dash edit resets cap, join, miter limit and dash phase to these fixed
      // values, so any other settings in the stored text are replaced.
      BasicStroke stroke = new BasicStroke(((Float) o).floatValue(),
              BasicStroke.CAP_BUTT,
              BasicStroke.JOIN_BEVEL,
              1f,
              oldStroke.getDashArray(),
              1f);
      ss.setStroke(stroke);
      ss.repaint();
      // The text form of the new stroke is what gets stored; the sample only mirrors it on screen.
      interfacciaOrario.getRotabili().setStrokeCollezione(dc.idCollezione, StrokeParser.toString(stroke));
    } else if (col == 5) {
      Integer idc = listIDCollezione.get(row);
      StrokeSample ss = (idc == null) ? null : mapStrokes.get(idc);
      if (ss == null) {
        ss = new StrokeSample();
      }

      BasicStroke oldStroke = ss.getStroke();
      if (oldStroke == null) {
        oldStroke = new BasicStroke();
      }

      float[] dash = null;
      // For example, "4, 2" becomes {4.0, 2.0}, and any zero or negative entry aborts the edit
      // with nothing stored. Text that does not parse, including an empty string (which splits
      // into one empty part), leaves dash null, which gives a solid line.
      try {
        String dashText = (String) o;
        String[] sArr = dashText.split(",");
        dash = new float[sArr.length];
        for (int x = 0; x < sArr.length; x++) {
          dash[x] = Float.parseFloat(sArr[x].trim());
          if (dash[x] <= 0f) {
            return;
          }
        }
      } catch (NumberFormatException ex) {
        dash = null;
      }
      // The line width is carried over from the cached sample's stroke, or from a default
      // BasicStroke when there is none.
      BasicStroke stroke = new BasicStroke(oldStroke.getLineWidth(),
              BasicStroke.CAP_BUTT,
              BasicStroke.JOIN_BEVEL,
              1f,
              dash,
              1f);
      ss.setStroke(stroke);
      ss.repaint();
      interfacciaOrario.getRotabili().setStrokeCollezione(dc.idCollezione, StrokeParser.toString(stroke));
    }
  } //void setValueAt(Object, int, int)

  /**
   * Variante di setValue che consente di utilizzare direttamente la stringa
   * relativa allo stroke per ridefinire la collezione descritta.
   *
   * @param row
   * @param stroke
   */
  protected void setStroke(int row, String stroke) {
    // Stores the stroke text directly and brings any cached sample in line with it.
    if (row < 0 || row >= listIDCollezione.size()) {
      return;
    }
    int idCollezione = -1;
    idCollezione = listIDCollezione.get(row);

    //A questo punto row è per forza valido
    interfacciaOrario.getRotabili().setStrokeCollezione(idCollezione, stroke);
    // Only a sample that is already cached is touched; otherwise getValueAt builds one from the
    // newly stored text on its next read.
    StrokeSample ss = mapStrokes.get(idCollezione);
    if (ss != null) {
      BasicStroke bs = StrokeParser.parse(stroke);
      if (bs == null) {
        mapStrokes.remove(idCollezione);
      } else {
        ss.setStroke(bs);
        ss.repaint();
      }
    }
  }

  @Override
  public void fireTableDataChanged() {
    // The snapshot must be rebuilt before notifying listeners, so that row count and id lookups
    // already reflect added or deleted collections.
    listIDCollezione = new LinkedList<Integer>(interfacciaOrario.getRotabili().mapCollezioni().keySet());
    Collections.sort(listIDCollezione);
    super.fireTableDataChanged();
  }

  boolean isRigaDefault(int row) {
    // The blank row and rows past the end never count as the default row.
    return (row < listIDCollezione.size()) && listIDCollezione.get(row) == 0;
  }

  DatiCollezione getCollezioneARiga(int row) {
    // Returns null for the blank row and for any out-of-range row.
    if (row >= 0 && row < listIDCollezione.size()) {
      return interfacciaOrario.getRotabili().mapCollezioni().get(listIDCollezione.get(row));
    } else {
      return null;
    }
  }

  boolean isShowingStrokeEditor() {
    return this.showingStrokeEditor;
  }

  void setShowStrokeEditor(boolean showingStrokeEditor, JTable table) {
    // Returns early when the flag is unchanged, so no structure change is fired.
    if (this.showingStrokeEditor == showingStrokeEditor) {
      return;
    }

    // The renderer registered for StrokeSample is read before the structure change and set again
    // afterwards, so the sample column keeps it once the columns are rebuilt for the new count.
    TableCellRenderer defRenderer = table.getDefaultRenderer(StrokeSample.class);
    this.showingStrokeEditor = showingStrokeEditor;
    this.fireTableStructureChanged();
    table.setDefaultRenderer(StrokeSample.class, defRenderer);
  }
}
