/*
 * Swing list model over a private list of reroute edges. setEdges replaces the contents and reset
 * empties them, and each one notifies the listeners.
 */
package com.cymelia.base.orario.bulkbulkreroute;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

public class BulkBulkEdgeListModel extends AbstractListModel<BulkBulkRerouteEdge> {

   private final List<BulkBulkRerouteEdge> edges;

   public BulkBulkEdgeListModel() {
      edges = new ArrayList<>();
   }

   /**
    * The elements are copied, so later changes to the caller's list are not seen here.
    */
   void setEdges(List<BulkBulkRerouteEdge> edges) {
      this.edges.clear();
      this.edges.addAll(edges);
      fireContentsChanged(this, 0, getSize());
   }

   @Override
   public int getSize() {
      return edges.size();
   }

   @Override
   public BulkBulkRerouteEdge getElementAt(int index) {
      // An out-of-range index gives null instead of throwing.
      if (index < 0 || index >= edges.size()) {
         return null;
      }
      return edges.get(index);
   }

   void reset() {
      edges.clear();
      fireContentsChanged(this, 0, getSize());
   }
}
