package com.cymelia.base.orario.srt;

/**
 * Columns of the SRT preview table. Declaration order sets the default column order: the train
 * path first, then the SRT material, the original timings and the updated timings.
 */
enum SRTPreviewColumn {
	POSITION, STATION, PASS_TYPE, LINE, SRT_LINE_CODE, TRACTION_TYPE, LOAD, SPEED, GAUGE,
	/**
	 * Each ORIGINAL_ column pairs with the column of the same suffix below it: the timing before
	 * and after the update.
	 */
	ORIGINAL_ARRIVAL, ORIGINAL_DEPARTURE, ORIGINAL_MRT, ORIGINAL_ADDITIONAL_RM, ORIGINAL_SUPPLEMENTARY_RM,
	ARRIVAL, DEPARTURE, MRT, ADDITIONAL_RM, SUPPLEMENTARY_RM;
}
