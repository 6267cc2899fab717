/*
 * Lists the browser table's possible columns; declaration order sets their left-to-right display
 * order.
 */
package com.cymelia.base.orario.srt;

enum SRTGraphBrowserColumn {
	TRACTION_TYPE, LOAD, SPEED, GAUGE, SRT_LINE_CODE, DESTINATION, MRT;
}
