/*
 * Holds a sequence value with an ordered list of reference strings.
 */
package com.cymelia.railml.struttureRailML22;

import java.util.LinkedList;

public class TrainPartSequence {
    public String sequence = null;
    public LinkedList<String> refs = new LinkedList<>();
}
