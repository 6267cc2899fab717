package com.cymelia.micro;

class MicroReservationRow {

    /**
     * Plain field holder; toString lists the fields in a fixed order for logging.
     */
    int time;
    int absStart;
    int absEnd;
    int partStart;
    int partEnd;
    String startEdgeUUID;
    String endEdgeUUID;

    @Override
    public String toString() {
        return "t=" + time + ", pStart=" + partStart + ", pEnd=" + partEnd + ", aStart=" + absStart + ", aEnd=" + absEnd + ", startEdgeUUID=" + startEdgeUUID + ", endEdgeUUID=" + endEdgeUUID;
    }
}
