/*
 * A station for bulk rerouting, identified only by its locality id.
 */
package com.cymelia.base.orario.bulkbulkreroute;

public interface IBulkBulkRerouteStation
{

    int getIdLocalita();

}
