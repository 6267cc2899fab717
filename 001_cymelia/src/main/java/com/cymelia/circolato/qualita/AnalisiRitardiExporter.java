package com.cymelia.circolato.qualita;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Format specific exporters implement this interface.
 */
public interface AnalisiRitardiExporter {

	/** Exports the statistics to the provided destination. */
	void export(List<StatisticsValue> values, File destination) throws IOException;

}
