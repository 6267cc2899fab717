/*
 * Orders tree nodes by their toString text with String.compareTo, so sorting is lexicographic and
 * case-sensitive.
 */
package com.cymelia.micro.distribuzioni;

import java.util.Comparator;

/**
 * Usata per il sort del vettore di TrainBundlesTreeMutableTreeNode
 */
class ComparatoreTrainBundlesTreeMutableTreeNode implements
        Comparator<TrainBundlesTreeMutableTreeNode> {

    @Override
    public int compare(TrainBundlesTreeMutableTreeNode o1,
            TrainBundlesTreeMutableTreeNode o2) {
        return o1.toString().compareTo(o2.toString());
    }
}
