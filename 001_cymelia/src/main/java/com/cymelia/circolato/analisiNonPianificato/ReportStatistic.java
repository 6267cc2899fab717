/*
 * Names one summary number taken from a DescriptiveStatistics and computes it. The name becomes a
 * column header, and getValue gives the cell for a row and measure. Both nested implementations
 * wrap a function. The second also binds a fixed double parameter at construction, such as the
 * level passed to DescriptiveStatistics::getPercentile.
 */
package com.cymelia.circolato.analisiNonPianificato;

import java.util.function.BiFunction;
import java.util.function.ToDoubleFunction;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public interface ReportStatistic
{
    public String getName();
    public double getValue(DescriptiveStatistics descriptiveStatistics);
    
    public class ReportStatisticImpl implements ReportStatistic
    {
        private final String name;
        private final ToDoubleFunction<DescriptiveStatistics> function;

        public ReportStatisticImpl(String name, ToDoubleFunction<DescriptiveStatistics> function)
        {
            this.name = name;
            this.function = function;
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public double getValue(DescriptiveStatistics descriptiveStatistics)
        {
            return function.applyAsDouble(descriptiveStatistics);
        }
    }
    
    public class ParamReportStatisticImpl implements ReportStatistic
    {
        private final String name;
        private final double param;
        private final BiFunction<DescriptiveStatistics, Double, Double> function;

        public ParamReportStatisticImpl(String name, double param, BiFunction<DescriptiveStatistics, Double, Double> function)
        {
            this.name = name;
            this.param = param;
            this.function = function;
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public double getValue(DescriptiveStatistics descriptiveStatistics)
        {
            // param is boxed to Double and the Double result is unboxed, so a function that
            // returns null makes this throw NullPointerException.
            return function.apply(descriptiveStatistics, param);
        }
    }
}
