/*
 * Pairs a legend group title with its rows. LegendaGrafoRete draws the title in bold, then each
 * row in list order.
 */
package com.cymelia.graforete2;

import java.util.List;

class LegendLabelsGroup {
    private String title;
    private List<LegendRow> rowsList;

    LegendLabelsGroup(String title, List<LegendRow> rowsList) {
        this.title = title;
        this.rowsList = rowsList;
    }
    
    String getTitle() {
        return title;
    }

    List<LegendRow> getRowsList() {
        return rowsList;
    }
    
}
