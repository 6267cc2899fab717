/*
 * A measure has a display name and addMeasures, which turns train-arc records into zero or more
 * values pushed into a DoubleConsumer.
 */
package com.cymelia.circolato.analisiNonPianificato;

import com.cymelia.circolato.DatiCircolatoTrenoArco;

import java.util.Collection;
import java.util.function.DoubleConsumer;

public interface ReportMeasure {

  String getName();

  void addMeasures(Collection<DatiCircolatoTrenoArco> data, DoubleConsumer consumer);
}
