/*
 * Writes one worksheet with a row per train list, station, scenario and train number, and a column
 * per value name of each statistic. Two header rows put statistic group headers over their value
 * names, next to the fixed label columns. Data cells are read from values grouped once by
 * StatisticsValue.Key. Unlike the other tables, train lists come from every value, not only from
 * those with a null train number.
 */
package com.cymelia.circolato.qualita;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

public class TableExcelExporter implements ExcelExporter.ExcelWorksheetExporter {
   @Override
   public String getName() {
      return "Table 1";
   }

   @Override
   public int getRowCount(List<StatisticsValue> values) {
      int rowCount = 2;

      List<AnalisiRitardiScenario> scenarios = values.stream()
            .map(StatisticsValue::getScenario)
            .distinct()
            .collect(Collectors.toList());

      List<ITrainList> trainLists = values.stream().map(StatisticsValue::getTrainList).distinct().collect(Collectors.toList());
      for (ITrainList trainList : trainLists) {
         for (AnalisiRitardiScenario scenario : scenarios) {
            // Each train list and scenario add their distinct train numbers times the list's
            // stations; for example, numbers null, "101" and "102" over 3 stations add 9 rows to
            // the 2 header rows.
            rowCount += values.stream()
                  .filter(v -> v.getTrainList() == trainList && v.getScenario() == scenario)
                  .map(StatisticsValue::getTrainNumber)
                  .distinct()
                  .count() * trainList.getStationNames().size();

         }
      }

      return rowCount;
   }

   @Override
   public int getColumnCount(List<StatisticsValue> values) {
      // There are three label columns (train list, station, scenario), one more for train numbers
      // when any list is detailed, then one per descriptor of each distinct statistic.
      int columnCount = 3;

      boolean anyTrainListDetailed = values.stream().map(StatisticsValue::getTrainList).anyMatch(ITrainList::isDetailed);
      if (anyTrainListDetailed) {
         columnCount++;
      }

      List<AnalisiRitardiStatistic> statistics = values.stream().map(StatisticsValue::getStatistic).distinct().collect(Collectors.toList());
      for (AnalisiRitardiStatistic statistic: statistics) {
         columnCount += statistic.getDescriptors().size();
      }

      return columnCount;
   }

   @Override
   public void export(List<StatisticsValue> values, Sheet sheet, CellStyle headerStyle) {
      // Statistics, scenarios and train lists keep the order in which they first appear in values,
      // and that order fixes the column and row order.
      List<AnalisiRitardiStatistic> statistics = values.stream().map(StatisticsValue::getStatistic).distinct().collect(Collectors.toList());
      List<AnalisiRitardiScenario> scenarios = values.stream().map(StatisticsValue::getScenario).distinct().collect(Collectors.toList());
      List<ITrainList> trainLists = values.stream().map(StatisticsValue::getTrainList).distinct().collect(Collectors.toList());

      boolean anyTrainListDetailed = trainLists.stream().anyMatch(ITrainList::isDetailed);

      int rowIndex = 0;
      // Group headers start after the label columns: at 4 with the train-number column, otherwise
      // at 3. For example, statistics with 1 and 3 descriptors take column 3 and a merged span of
      // 4 to 6.
      int colIndex = anyTrainListDetailed ? 4 : 3;
      Row firstHeaderRow = sheet.createRow(rowIndex);
      for (AnalisiRitardiStatistic statistic : statistics) {
         Cell headerCell = firstHeaderRow.createCell(colIndex);
         headerCell.setCellStyle(headerStyle);
         headerCell.setCellValue(statistic.columnGroupHeader());

         int cellColSpan = statistic.getDescriptors().size();
         if (cellColSpan > 1) {
            CellRangeAddress headerRange = new CellRangeAddress(rowIndex, rowIndex, colIndex, colIndex + cellColSpan - 1);
            sheet.addMergedRegion(headerRange);
         }

         colIndex += cellColSpan;
      }

      rowIndex++;
      colIndex = 0;
      // The second row holds the label headers and then each value name, in the same statistic and
      // descriptor order as the group headers above.
      Row secondHeaderRow = sheet.createRow(rowIndex);

      Cell trainListHeaderCell = secondHeaderRow.createCell(colIndex++);
      trainListHeaderCell.setCellValue("Train list");
      trainListHeaderCell.setCellStyle(headerStyle);

      Cell stationNameCell = secondHeaderRow.createCell(colIndex++);
      stationNameCell.setCellValue("Station");
      stationNameCell.setCellStyle(headerStyle);

      Cell scenarioHeaderCell = secondHeaderRow.createCell(colIndex++);
      scenarioHeaderCell.setCellValue("Scenario");
      scenarioHeaderCell.setCellStyle(headerStyle);

      if (anyTrainListDetailed) {
         Cell trainNumberHeaderCell = secondHeaderRow.createCell(colIndex++);
         trainNumberHeaderCell.setCellValue("Train number");
         trainNumberHeaderCell.setCellStyle(headerStyle);
      }

      for (AnalisiRitardiStatistic statistic : statistics) {
         for (StatisticsDescriptor descriptor : statistic.getDescriptors()) {
            Cell headerCell = secondHeaderRow.createCell(colIndex++);
            headerCell.setCellValue(descriptor.getValueName());
            headerCell.setCellStyle(headerStyle);
         }
      }

      // Freezes every label column, including the train-number column when present, and both
      // header rows.
      sheet.createFreezePane(anyTrainListDetailed ? 4 : 3, 2);

      // Values are grouped by key once so that each cell is a map lookup; the keys include the
      // train number, which may be null.
      Map<StatisticsValue.Key, List<StatisticsValue>> valuesByKey = values.stream().collect(Collectors.groupingBy(StatisticsValue::getKey));

      for (ITrainList trainList : trainLists) {
         for (String stationName : trainList.getStationNames()) {
            for (AnalisiRitardiScenario scenario : scenarios) {
               // Train numbers come from all values of this list and scenario, null included, and
               // are recomputed for each station, so every station gets the same set of rows.
               Collection<String> trainNumbers = values.stream()
                     .filter(v -> v.getTrainList() == trainList && v.getScenario() == scenario)
                     .map(StatisticsValue::getTrainNumber)
                     .distinct()
                     .collect(Collectors.toList());

               for (String trainNumber : trainNumbers) {
                  // rowIndex is incremented before each row is created, so the first data row is
                  // row 2, just below the headers.
                  rowIndex++;
                  colIndex = 0;
                  Row singleTrainDataRow = sheet.createRow(rowIndex);
                  singleTrainDataRow.createCell(colIndex++).setCellValue(trainList.getName());
                  singleTrainDataRow.createCell(colIndex++).setCellValue(stationName);
                  singleTrainDataRow.createCell(colIndex++).setCellValue(scenario.getName());

                  if (anyTrainListDetailed) {
                     singleTrainDataRow.createCell(colIndex++).setCellValue(trainNumber);
                  }

                  for (AnalisiRitardiStatistic statistic : statistics) {
                     for (StatisticsDescriptor descriptor : statistic.getDescriptors()) {
                        // The key uses the row's own station, so a value computed for another
                        // station never shows up in this row.
                        StatisticsValue.Key key = new StatisticsValue.Key(scenario, trainList, trainNumber, stationName, statistic, descriptor.getValueName());

                        // The column index advances once for each value found under the key, or
                        // once when no value is found, leaving that cell empty.
                        List<StatisticsValue> keyValues = valuesByKey.getOrDefault(key, Collections.emptyList());
                        if (keyValues.isEmpty()) {
                           colIndex++;
                        }
                        for (StatisticsValue statisticValue : keyValues) {
                           float value = statisticValue.getValue();
                           // NaN is written as an empty string; the cell is still created and the
                           // column still advances.
                           if (Float.isNaN(value)) {
                              singleTrainDataRow.createCell(colIndex++).setCellValue("");
                           } else {
                              singleTrainDataRow.createCell(colIndex++).setCellValue(value);
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }
}
