/*
 * Writes one worksheet with a row per train list, scenario and train number, and a column per
 * statistic, value name and station. The stations are the union over the train lists that have
 * values with a null train number. Three header rows nest statistic, value name and station with
 * merged cells. Data cells are found through a map from StatisticsValue.Key to values, built once.
 * A train-number column appears only when some train list is detailed.
 */
package com.cymelia.circolato.qualita;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

public class Table3ExcelExporter implements ExcelExporter.ExcelWorksheetExporter {
   @Override
   public String getName() {
      return "Table 3";
   }

   @Override
   public int getRowCount(List<StatisticsValue> values) {
      // The count starts with the three header rows.
      int rowCount = 3;

      // Only train lists with at least one value whose train number is null are listed.
      List<ITrainList> trainLists = values.stream()
            .filter(v -> v.getTrainNumber() == null)
            .map(StatisticsValue::getTrainList)
            .distinct()
            .collect(Collectors.toList());

      List<AnalisiRitardiScenario> scenarios = values.stream()
            .map(StatisticsValue::getScenario)
            .distinct()
            .collect(Collectors.toList());

      for (ITrainList trainList : trainLists) {
         for (AnalisiRitardiScenario scenario : scenarios) {
            // Train numbers are collected from all values of the list and scenario, so the null
            // number counts as a row beside each individual train; for example, null, "101" and
            // "102" add 3 rows.
            Collection<String> trainNumbers = values.stream()
                  .filter(v -> v.getTrainList() == trainList && v.getScenario() == scenario)
                  .map(StatisticsValue::getTrainNumber)
                  .distinct()
                  .collect(Collectors.toList());
            rowCount += trainNumbers.size();
         }
      }

      return rowCount;
   }

   @Override
   public int getColumnCount(List<StatisticsValue> values) {
      List<ITrainList> trainLists = values.stream()
            .filter(v -> v.getTrainNumber() == null)
            .map(StatisticsValue::getTrainList)
            .distinct()
            .collect(Collectors.toList());

      // A station shared by several train lists is counted once.
      Set<String> stationNames = new LinkedHashSet<>();
      for (ITrainList trainList : trainLists) {
         stationNames.addAll(trainList.getStationNames());
      }

      int columnsCount = 2;
      List<AnalisiRitardiStatistic> statistics = values.stream().map(StatisticsValue::getStatistic).distinct().collect(Collectors.toList());
      for (AnalisiRitardiStatistic statistic : statistics) {
         // Each statistic adds descriptors × stations columns, on top of a base of 2.
         columnsCount += statistic.getDescriptors().size() * stationNames.size();
      }

      return columnsCount;
   }

   @Override
   public void export(List<StatisticsValue> values, Sheet sheet, CellStyle headerStyle) {
      List<ITrainList> trainLists = values.stream()
            .filter(v -> v.getTrainNumber() == null)
            .map(StatisticsValue::getTrainList)
            .distinct()
            .collect(Collectors.toList());

      // A LinkedHashSet keeps first-seen order and drops repeats, so lists with stations [A, B]
      // and [B, C] give the columns A, B, C.
      Set<String> stationNames = new LinkedHashSet<>();
      for (ITrainList trainList : trainLists) {
         stationNames.addAll(trainList.getStationNames());
      }

      // One detailed train list is enough to add the train-number column to every row, which
      // shifts the data columns from 2 to 3.
      boolean anyTrainListDetailed = trainLists.stream().anyMatch(ITrainList::isDetailed);

      List<AnalisiRitardiStatistic> statistics = values.stream().map(StatisticsValue::getStatistic).distinct().collect(Collectors.toList());
      List<AnalisiRitardiScenario> scenarios = values.stream().map(StatisticsValue::getScenario).distinct().collect(Collectors.toList());

      int rowIndex = 0;
      // Header rows 0 and 1 start after the label columns: at 3 when there is a train-number
      // column, otherwise at 2.
      int colIndex = anyTrainListDetailed ? 3 : 2;
      Row firstHeaderRow = sheet.createRow(rowIndex);
      for (AnalisiRitardiStatistic statistic : statistics) {
         Cell headerCell = firstHeaderRow.createCell(colIndex);
         headerCell.setCellStyle(headerStyle);
         headerCell.setCellValue(statistic.columnGroupHeader());

         // A statistic's group header spans its descriptors times the stations; for example, 2
         // descriptors over A, B and C span 6 columns.
         int cellColSpan = statistic.getDescriptors().size() * stationNames.size();

         if (cellColSpan > 1) {
            CellRangeAddress headerRange = new CellRangeAddress(rowIndex, rowIndex, colIndex, colIndex + cellColSpan - 1);
            sheet.addMergedRegion(headerRange);
         }

         colIndex += cellColSpan;
      }

      rowIndex++;
      colIndex = anyTrainListDetailed ? 3 : 2;

      Row secondHeaderRow = sheet.createRow(rowIndex);
      for (AnalisiRitardiStatistic statistic : statistics) {
         for (StatisticsDescriptor descriptor : statistic.getDescriptors()) {
            Cell headerCell = secondHeaderRow.createCell(colIndex);
            headerCell.setCellValue(descriptor.getValueName());
            headerCell.setCellStyle(headerStyle);

            // Each value name spans one column per station.
            int cellColSpan = stationNames.size();
            if (cellColSpan > 1) {
               CellRangeAddress headerRange = new CellRangeAddress(rowIndex, rowIndex, colIndex, colIndex + cellColSpan - 1);
               sheet.addMergedRegion(headerRange);
            }

            colIndex += cellColSpan;
         }
      }

      rowIndex++;
      colIndex = 0;
      Row thirdHeaderRow = sheet.createRow(rowIndex);

      Cell trainListHeaderCell = thirdHeaderRow.createCell(colIndex++);
      trainListHeaderCell.setCellValue("Train list");
      trainListHeaderCell.setCellStyle(headerStyle);

      Cell scenarioHeaderCell = thirdHeaderRow.createCell(colIndex++);
      scenarioHeaderCell.setCellValue("Scenario");
      scenarioHeaderCell.setCellStyle(headerStyle);

      if (anyTrainListDetailed) {
         Cell trainNumberHeaderCell = thirdHeaderRow.createCell(colIndex++);
         trainNumberHeaderCell.setCellValue("Train number");
         trainNumberHeaderCell.setCellStyle(headerStyle);
      }

      for (AnalisiRitardiStatistic statistic : statistics) {
         for (StatisticsDescriptor descriptor : statistic.getDescriptors()) {
            for (String stationName : stationNames) {
               Cell headerCell = thirdHeaderRow.createCell(colIndex++);
               headerCell.setCellValue(stationName);
               headerCell.setCellStyle(headerStyle);
            }
         }
      }

      // Freezes the train list and scenario columns and the three header rows; the train-number
      // column, when present, still scrolls.
      sheet.createFreezePane(2, 3);

      rowIndex++;
      colIndex = 0;
      // Grouping by key once replaces a scan of all values for every cell; the keys carry the
      // train number, which is null for the listed train lists' own values.
      Map<StatisticsValue.Key, List<StatisticsValue>> valuesByKey = values.stream().collect(Collectors.groupingBy(StatisticsValue::getKey));

      for (ITrainList trainList : trainLists) {
         for (AnalisiRitardiScenario scenario : scenarios) {
            Collection<String> trainNumbers = values.stream()
                  .filter(v -> v.getTrainList() == trainList && v.getScenario() == scenario)
                  .map(StatisticsValue::getTrainNumber)
                  .distinct()
                  .collect(Collectors.toList());

            // rowIndex is post-incremented, so the first data row lands at row 3, just below the
            // headers.
            for (String trainNumber : trainNumbers) {
               colIndex = 0;
               Row dataRow = sheet.createRow(rowIndex++);
               dataRow.createCell(colIndex++).setCellValue(trainList.getName());
               dataRow.createCell(colIndex++).setCellValue(scenario.getName());

               if (anyTrainListDetailed) {
                  dataRow.createCell(colIndex++).setCellValue(trainNumber);
               }

               for (AnalisiRitardiStatistic statistic : statistics) {
                  for (StatisticsDescriptor descriptor : statistic.getDescriptors()) {
                     for (String stationName : stationNames) {
                        // A station that this train list does not have gets no entry in the map,
                        // so its cell is never created.
                        StatisticsValue.Key key = new StatisticsValue.Key(scenario, trainList, trainNumber, stationName, statistic, descriptor.getValueName());

                        // If several values share the key, each one writes the same cell and the
                        // last one stays; NaN becomes an empty string.
                        for (StatisticsValue statisticValue : valuesByKey.getOrDefault(key, Collections.emptyList())) {
                           float value = statisticValue.getValue();
                           if (Float.isNaN(value)) {
                              dataRow.createCell(colIndex).setCellValue("");
                           } else {
                              dataRow.createCell(colIndex).setCellValue(value);
                           }
                        }

                        // The column moves on once per station whatever was found, keeping cells
                        // under their headers.
                        colIndex++;
                     }
                  }
               }
            }
         }
      }
   }
}
