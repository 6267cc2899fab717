/*
 * Computes the sample standard deviation of a delay histogram (delay mapped to the number of
 * trains with that delay) and reports it to the sink as "SD", the value name of its single
 * descriptor.
 */
package com.cymelia.circolato.qualita;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class StdDevDelayStatistic extends BaseAnalisiRitardiStatistic {

   @Override
   public String getDisplayName() {
      return "Standard Deviation";
   }

   @Override
   public String getDetails() {
      return "";
   }

   @Override
   public void calculateValues(Map<Integer, Integer> delayDistribution, int daysCount,
         ValueSink sink) {
      double sd = calculateSd(delayDistribution);
      sink.add("SD", (float) sd);
   }

   double calculateSd(Map<Integer, Integer> delayDistribution) {
      double trainsCount = 0;
      double totalDelay = 0;

      for (Map.Entry<Integer, Integer> entry : delayDistribution.entrySet()) {
         final int delay = entry.getKey();
         final int repetitions = entry.getValue();

         trainsCount += repetitions;
         totalDelay += delay * repetitions;
      }

      // With fewer than two trains the n - 1 divisor is not positive, so NaN is returned instead;
      // the exporters write NaN as an empty cell.
      if (trainsCount < 2) {
         return Double.NaN;
      }

      final double mean = totalDelay / trainsCount;
      double sumSquares = 0;

      for (Map.Entry<Integer, Integer> entry : delayDistribution.entrySet()) {
         final int x = entry.getKey();
         final int repetitions = entry.getValue();

         sumSquares += (x - mean) * (x - mean) * repetitions;
      }

      // This is the sample variance: {2:1, 4:1} gives n 2, mean 3, sumSquares 2, variance 2 and an
      // SD of about 1.414 after float rounding.
      final double variance = sumSquares / (trainsCount - 1);
      final float sd = (float)Math.sqrt(variance);
      return sd;
   }

   @Override
   public List<StatisticsDescriptor> getDescriptors() {
      return Collections.singletonList(new StatisticsDescriptor("", "SD"));
   }
}
