package com.cymelia.ot.distribuzioni.ot;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * Table of the defined distributions with columns name, type and parameters; only the name is
 * editable.
 */
public class DistributionsManagerTableModel extends AbstractTableModel {
    private List<Distribution> distributions;
    private ResourceBundle bundle;
    private Distribuzioni parent;
    
    
    public DistributionsManagerTableModel(ResourceBundle bundle, Distribuzioni parent) {
        this.distributions = new LinkedList<>();
        this.bundle = bundle;
        this.parent = parent;
    }
    private Set<String> getUsedNames(){
        Set<String> names = new HashSet<>();
        for(Distribution distr : distributions){
            names.add(distr.getName());
        }
        return names;
    }
    /**
     * Adds the distribution d to the list. If its name is empty, or it is
     * already used and the distribution type is not EMPTY, a new name made of
     * the prefix of d.name followed by " n°" (where n° is a number) is
     * automatically searched and used.
     * @param d
     * @return the added distribution name
     */
    public String addDistribution(Distribution d){
        Set<String> names = getUsedNames();
        // set the name in the distribution if not already set
        String name;
        
        name = "";
        if (d.getName() != null && !d.getName().equals("")){
            name = d.getName();
        }
        // An EMPTY distribution keeps a duplicate name; any other type with a duplicate or empty
        // name is renamed.
        if (name.equals("") || (names.contains(name) && d.type != DistributionType.EMPTY)) {
            String base = name;
            if (base.length() == 0) {
                base = "Distr ";
            } else {
                base = name + " ";
            }
            name = "";
            int i = 1;
            // Trailing digits are stripped from the base before the counter is added, so "Distr 2"
            // gives "Distr 1", "Distr 3" and so on, never "Distr 2 1".
            while (name.length() == 0 || names.contains(name)) {
                name = getNameWithoutTrailingNumbers(base) + " " + i;
                i++;
            }
        }
        d.setName(name);
        distributions.add(d);
        this.fireTableDataChanged();
        return name;
    }

    /**
     * Removes trailing digits and whitespace, e.g. "Net 12 " becomes "Net"; an all-digit name
     * becomes empty.
     */
    private String getNameWithoutTrailingNumbers(String s) {
        if (s!=null && !s.isEmpty()) {
            s = s.trim();
            try {
                Integer.parseInt(s.substring(s.length() - 1, s.length()));
            } catch (Exception e) {
                return s;
            }
            return getNameWithoutTrailingNumbers(s.substring(0, s.length() - 1));
        }
        return s;
    }
    
    public Distribution remove(int index){
        Distribution d = null;

        // An out-of-range index returns null, but a negative index throws from the list.
        if (distributions.size() > index) {
            d = distributions.get(index);
            distributions.remove(index);
        }
        
        
        this.fireTableDataChanged();
        return d;
    }

    @Override
    public int getRowCount() {
        return distributions.size();
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (rowIndex >= distributions.size()){
            return "";
        }
        if (columnIndex >= this.getColumnCount()){
            return "";
        }
        Distribution d;
        switch (columnIndex){
            case 0:
                if (distributions.size()>rowIndex){
                    return distributions.get(rowIndex).getName();
                }
                return "";
            case 1:
                if (distributions.size()>rowIndex){
                    d = distributions.get(rowIndex);
                    return d.getTypeDescriptor(bundle);
                }
                return "";
            case 2:
                if (distributions.size()>rowIndex){
                    d = distributions.get(rowIndex);
                    return d.getParametersDescriptor();
                }
                return "";
        }
        
        return "";
    }
    
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (rowIndex >= distributions.size()){
            return;
        }
        Distribution d;
        switch (columnIndex){
            case 0:
                String newName = aValue.toString();

                // check if the name is contained in the table
                Set<String> names = getUsedNames();
                // A name already in use, including the row's own current name, is ignored
                // silently, so names stay unique.
                if (names.contains(newName)){
                    return;
                }
                
                d = distributions.get(rowIndex);
                d.setName(newName);

                // Refreshes the parent's combo box, which lists distributions by name.
                parent.redefineDistributionsComboBox();
                this.fireTableDataChanged();
                break;
        }
    }
    
    @Override
    public String getColumnName(int column){
        switch(column){
            case 0:
                return bundle.getString("ManagerDistribuzioni.Nome");
            case 1:
                return bundle.getString("ManagerDistribuzioni.Tipo");
            case 2:
                return bundle.getString("ManagerDistribuzioni.Parametri");
        }
        return "";
    }
    
    @Override
    public boolean isCellEditable(int row, int col){
        if (col==0){
            return true;
        }
        return false;
    }

    Distribution getIthDistribution(int i) {
        if (distributions.size() > i && i>=0){
            return distributions.get(i);
        }
        return null;
    }
    String getIthName(int i){
        if (distributions.size() > i && i>=0){
            return distributions.get(i).getName();
        }
        return null;
    }
    /**
     * Changes the distribution in position i (0-based)
     * @param i
     * @param distribution 
     */
    void changeDistribution(int i, Distribution distribution) {
        if (distributions.size() > i && i>=0){
            distributions.set(i,distribution);
            this.fireTableDataChanged();
        }
        
    }
    /**
     * Add the given collection of Distributions possibly replacing the existing ones.
     * A distribution whose name is already defined replaces the existing one only if
     * replace is true and it is not empty; otherwise it is not added.
     * 
     * @param dToAdd The collection of distributions to add
     * @param replace set to true if one wants to replace the distributions
     * already defined
     * @return the list of distributions that were not added
     */
    List<Distribution> addDistributions(Set<Distribution> dToAdd, boolean replace) {
        List<Distribution> nonAdded = new LinkedList<>();
        
        for (Distribution d : dToAdd){
            // contains and indexOf rely on equals, which compares names only, so a match means the
            // same name.
            if (distributions.contains(d)){
                int index = distributions.indexOf(d);
                if (replace && d.type != DistributionType.EMPTY){
                    distributions.remove(index);
                    distributions.add(index, d);
                }
                else {
                    // non-added distribution since replace is false (or d is empty)
                    nonAdded.add(d);
                }
            }
            else {
                // add the distribution (and rename it)
                String n = this.addDistribution(d);
                // addDistribution has already set this name; addDistributions hands the same
                // objects over, so the caller's set items are renamed too.
                d.setName(n);
            }
        }
        this.fireTableDataChanged();
        return nonAdded;
    }

    /**
     * returns the list of defined distribution
     * @return the list of defined distribution backing the TableModel
     */
    List<Distribution> getDistributions() {
        // Returns the live backing list; changing it directly does not notify the table.
        return distributions;
    }

    void clear() {
        distributions = new LinkedList<>();
        this.fireTableDataChanged();
    }

    Integer getDistributionPositionByName(String distrName) {
        for (int i=0; i<distributions.size();i++) {
            Distribution d = distributions.get(i);
            if (d.getName().equals(distrName)){
                return i;
            }
        }
        return null;
    }

    void updateDistributionHistogram(String name, Map<Integer, Integer> roundHistogram) {
        for (Distribution d : distributions) {
            if (d.getName().equals(name)){
                d.setHistogram(roundHistogram);
                return;
            }
        }
    }

    void keepDistributions(Set<Distribution> customDistributionsToKeep) {
        Set<Distribution> unusedDistributions = new HashSet<>();
        for (Distribution d : distributions){
            // Membership is by name, since Distribution equality compares names only.
            if (!customDistributionsToKeep.contains(d)){
                unusedDistributions.add(d);
            }
        }
        distributions.removeAll(unusedDistributions);
        this.fireTableDataChanged();
    }
}
