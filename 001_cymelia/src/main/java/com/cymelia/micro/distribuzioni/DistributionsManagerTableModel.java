package com.cymelia.micro.distribuzioni;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for the named distributions shown in the manager. Names are expected to be unique,
 * and the lookups by name return the first match.
 */
public class DistributionsManagerTableModel extends AbstractTableModel {

	private List<Distribution> distributions = new LinkedList<>();
	private ResourceBundle bundle;
	private Distribuzioni parent;
	
	public DistributionsManagerTableModel(ResourceBundle bundle, Distribuzioni parent) {
		super();
		this.bundle = bundle;
		this.parent = parent;
	}
	
	/**
	 * Builds a fresh set on every call, so it reflects the current list.
	 */
	Set<String> getUsedNames() {
		Set<String> names = new HashSet<>();
		for (Distribution distr : distributions)
			names.add(distr.getName());
		return names;
	}
	
	/**
	 * Adds a Distribution to the table. If the parameter overwrite is true and there is already a Distribution with
	 * the same name, it overwrites it; otherwise, if there is already a Distribution with the same name or the name
	 * is empty, it renames it appending an integer number. 
	 * It returns the name of the added Distribution. 
	 */
	public String addDistribution(Distribution d, boolean overwrite) {
		Set<String> names = getUsedNames();
		String name = "";
		if (d.getName() == null || d.getName().equals("")) 
			;
		else
			name = d.getName();

		if (! overwrite) {
			// If the distribution is an EMPTY one, then give it the same name (overwrite it)
			if (name.equals("") || names.contains(name) && d.type != DistributionType.EMPTY) {
				String base = name;
				if (base.length() == 0) base = "Distr ";
				else base = name + " ";
				int i = 1;
				do {
					// Trailing digits are stripped before numbering, so a clash on "Distr 2" tries
					// "Distr 1", "Distr 2" and so on, never "Distr 2 1".
					name = getNameWithoutTrailingNumbers(base) + " " + i;
					i ++;
				} while (names.contains(name));
				d.setName(name);
			}
		} else {
			// Overwrite mode updates the first distribution with the same name in place instead of
			// appending a second entry.
			if (getUsedNames().contains(d.getName())) {
				for (Distribution d2 : distributions) {
					if (d2.getName().equals(d.getName())) {
						d2.update(d);
						fireTableDataChanged();
						// In this branch the returned name is "" when d has no name, even though
						// nothing was renamed.
						return name;
					}
				}
			}
		}
		distributions.add(d);
		fireTableDataChanged();
		return name;
	}
	
	/**
	 * Returns the string s without the trailing numbers (also the space separator between the string and the numbers
	 * is removed).
	 */
	private String getNameWithoutTrailingNumbers(String s) {
		if (s == null || s.isEmpty())
			return s;
		
		s = s.trim();
		// Stop as soon as the last character is not a digit
		try {
			// Parsing only the last character tests whether it is a digit, and any failure ends
			// the recursion.
			Integer.parseInt(s.substring(s.length() - 1, s.length()));
		} catch (Exception e) {
			return s;
		}
		return getNameWithoutTrailingNumbers(s.substring(0, s.length() - 1));
	}

	/**
	 * Removes the i-th Distribution from the table and returns it.
	 */
	public Distribution remove(int index) {
		Distribution d = null;
		// An index at or past the end returns null, but listeners are still notified. A negative
		// index is not checked here.
		if (distributions.size() > index) {
			d = distributions.get(index);
			distributions.remove(index);
		}
		fireTableDataChanged();
		return d;
	}
	
	@Override
	public int getRowCount() {
		return distributions.size();
	}

	@Override
	public int getColumnCount() {
		// The columns are name, type and parameters, matching getColumnName.
		return 3;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (rowIndex >= distributions.size()) return "";
		if (columnIndex >= getColumnCount()) return "";
		switch (columnIndex){
		case 0: 
			if (distributions.size() > rowIndex)
				return distributions.get(rowIndex).getName();
			else return "";
		case 1:
			if (distributions.size() > rowIndex)
				return distributions.get(rowIndex).getTypeDescriptor(bundle);
			else return "";
		case 2:
			if (distributions.size() > rowIndex) {
				return distributions.get(rowIndex).getParametersDescriptor();
			}
			else return "";
		}
		
		return "";
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		if (rowIndex < distributions.size())
			switch (columnIndex){
			case 0:
				// Set the Distribution's name
				String newName = aValue.toString();
				Set<String> names = getUsedNames();
				// Reusing the row's own current name also counts as in use, so that edit is
				// ignored too.
				if (names.contains(newName) ) // The name is already in use: do not rename
					return;
				// These two names are refused so that no distribution can be renamed to one of
				// them.
				if (newName.equals("AUTO") || newName.equals("EMPTY")) // Special names reserved for AUTO and EMPTY distributions 
					return;
				distributions.get(rowIndex).setName(newName);
				// The parent combo box lists distribution names, so it has to be rebuilt after a
				// rename.
				parent.redefineDistributionsComboBox();
				fireTableDataChanged();
				break;
			}	
	}

	@Override
	public String getColumnName(int column) {
		switch(column){
		case 0: return bundle.getString("ManagerDistribuzioni.Nome");
		case 1: return bundle.getString("ManagerDistribuzioni.Tipo");
		case 2: return bundle.getString("ManagerDistribuzioni.Parametri");
		}
		return "";
	}
	
	@Override
	public boolean isCellEditable(int row, int col) { 
		// Only the name column can be edited; setValueAt handles only column 0.
		return col == 0;
	}

	Distribution getIthDistribution(int i) {
		if (distributions.size() > i && i >= 0)
			return distributions.get(i);
		else return null;
	}
	
	String getIthName(int i) {
		if (distributions.size() > i && i >= 0)
			return distributions.get(i).getName();
		else return null;
	}
	
	void changeDistribution(int i, Distribution distribution) {
		if (distributions.size() > i && i >= 0) {
			distributions.set(i, distribution);
			fireTableDataChanged();
		}
	}

	Integer getIndexForName(String name) {
		for (int i = 0; i < distributions.size(); ++ i) 
			if (distributions.get(i).getName().equals(name)) 
				return i;
		return null;
	}
	
	/**
	 * Adds all Distribution objects in the list dToAdd to this table's distributions and returns the ones
	 * that were not added.
	 */
	List<Distribution> addDistributions(List<Distribution> dToAdd, boolean replace) {
		List<Distribution> nonAdded = new LinkedList<>();
		for (Distribution d : dToAdd) {
			Integer index = getIndexForName(d.getName());
			// Existing names are kept unless replace is set. An EMPTY distribution never replaces
			// one and is reported back as not added.
			if (index != null)  // There already is a Distribution with that name
				if (replace && d.type != DistributionType.EMPTY)
					distributions.get(index).update(d);
				else // Distribution d is not added
					nonAdded.add(d);
			else // There is no Distribution with that name
				addDistribution(d, true);
		}
		fireTableDataChanged();
		return nonAdded;
	}

	List<Distribution> getDistributions() {
		// Returns the live internal list, so changes made by callers skip the table events.
		return distributions;
	}

	void clear() {
		// Assigns a new list instead of clearing, so a list obtained earlier from getDistributions
		// no longer tracks the table.
		distributions = new LinkedList<>();
		fireTableDataChanged();
	}

	Integer getDistributionPositionByName(String distrName) {
		for (int i = 0; i < distributions.size(); ++ i) {
			Distribution d = distributions.get(i);
			if (d.getName().equals(distrName))
				return i;
		}
		return null;
	}
	
	void updateDistributionHistogram(String name, Map<Integer, Integer> roundHistogram) {
		for (Distribution d : distributions) 
			if (d.getName().equals(name)) {
				d.histogram = roundHistogram;
				return;
			}
	}
	
	/**
	 * Keeps only the distributions in the set received as a parameter.
	 */
	void keepDistributions(Set<Distribution> customDistributionsToKeep) {
		Set<Distribution> unusedDistributions = new HashSet<>();
		for (Distribution d : distributions) 
			if (! customDistributionsToKeep.contains(d))
				unusedDistributions.add(d);
		// Collecting first and then removing avoids changing the list while iterating over it.
		distributions.removeAll(unusedDistributions);
		fireTableDataChanged();
	}

}
