package com.cymelia.graforete;

import java.awt.Color;
import java.awt.Component;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Renderer of the two diagnostics tables: the ten alarm columns (5 to 14) of each row take the
 * colour the worker computed for them, row by row in the order of the model; alarms are shown
 * with two decimals.
 */
public class DiagnosticaReteCellRenderer extends DefaultTableCellRenderer
{
	/** First column holding an alarm: the five columns before it are train, occurrences, arc, line and end station. */
	static final int PRIMA_COLONNA_ALLARMI = 5;

	/**
	 * Colours are kept by model row, so every cell converts its view row before looking them up.
	 */
	private final RowSorter<? extends TableModel> rowSorter;
	private final boolean tabella1;
	private final boolean abilitatiColori;
	/**
	 * Entry n belongs to model row n, so aggiungiEntry must be called once per row added, in the
	 * same order. Index i of each array is alarm column 5 + i.
	 */
	private final List<Color[]> colori = new ArrayList<>();
	private final NumberFormat nf = NumberFormat.getInstance();

	public DiagnosticaReteCellRenderer(RowSorter<? extends TableModel> rowSorter, boolean tabella1, boolean abilitatiColori)
	{
		this.rowSorter = rowSorter;
		this.tabella1 = tabella1;
		this.abilitatiColori = abilitatiColori;
		nf.setMaximumFractionDigits(2);
	}

	boolean isTabella1()
	{
		return tabella1;
	}

	/**
	 * Colours of the row added last to the table model: the five of the first group (travel or
	 * station alarms) then the five of the second (arrival or departure alarms); null leaves the
	 * cell uncoloured.
	 */
	synchronized void aggiungiEntry(Color i1, Color m1, Color mnn1, Color f1, Color sum1,
			Color i2, Color m2, Color mnn2, Color f2, Color sum2)
	{
		colori.add(new Color[] { i1, m1, mnn1, f1, sum1, i2, m2, mnn2, f2, sum2 });
	}

	synchronized Color getColore(int rigaModello, int colonnaModello)
	{
		// A row with no colour entry yet is drawn uncoloured rather than failing.
		if (rigaModello < 0 || rigaModello >= colori.size())
			return null;
		int i = colonnaModello - PRIMA_COLONNA_ALLARMI;
		if (i < 0 || i >= 10)
			return null;
		return colori.get(rigaModello)[i];
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// Doubles show at most two decimals in the default locale, so 3.14159 becomes 3.14.
		Object testo = value instanceof Double ? nf.format(value) : value;
		Component c = super.getTableCellRendererComponent(table, testo, isSelected, hasFocus, row, column);
		Color colore = null;
		if (abilitatiColori && !isSelected)
		{
			// Without this conversion, sorting or filtering the view would move the colours onto
			// other rows.
			int rigaModello = rowSorter == null ? row : rowSorter.convertRowIndexToModel(row);
			colore = getColore(rigaModello, table.convertColumnIndexToModel(column));
		}
		// Selected cells keep the selection colours set by the superclass.
		if (!isSelected)
		{
			// The same component paints every cell, so the background is reset each time.
			// Otherwise one cell's colour would carry over to the next.
			c.setBackground(colore == null ? table.getBackground() : colore);
			c.setForeground(table.getForeground());
		}
		return c;
	}
}
