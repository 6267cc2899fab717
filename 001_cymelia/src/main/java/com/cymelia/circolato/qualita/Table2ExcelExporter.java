/*
 * Writes one worksheet with a row per scenario and a column per combination of train list,
 * station, statistic and value name. Only the train lists of values whose train number is null are
 * used. Three header rows nest those levels with merged cells, and a frozen pane keeps the
 * scenario column and the headers visible. Each data cell is found by scanning the value list.
 * getRowCount and getColumnCount size the sheet from the same distinct scenarios, statistics and
 * train lists.
 */
package com.cymelia.circolato.qualita;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

public class Table2ExcelExporter implements ExcelExporter.ExcelWorksheetExporter {
   @Override
   public String getName() {
      return "Table 2";
   }

   @Override
   public int getRowCount(List<StatisticsValue> values) {
      // Scenarios come from every value, per-train values included, so a scenario with no
      // null-train-number values still gets a row of empty cells.
      List<AnalisiRitardiScenario> scenarios = values.stream()
            .map(StatisticsValue::getScenario)
            .distinct()
            .collect(Collectors.toList());

      // Three header rows plus one data row per scenario; for example, 4 scenarios give 7 rows.
      return 3 + scenarios.size();
   }

   @Override
   public int getColumnCount(List<StatisticsValue> values) {
      List<AnalisiRitardiStatistic> statistics = values.stream().map(StatisticsValue::getStatistic).distinct().collect(Collectors.toList());

      List<ITrainList> trainLists = values.stream()
            .filter(v -> v.getTrainNumber() == null)
            .map(StatisticsValue::getTrainList)
            .distinct()
            .collect(Collectors.toList());

      // Each station of each listed train list adds one column per descriptor of each statistic,
      // on a base of 2. For example, one list with 2 stations and statistics with 1 and 3
      // descriptors gives 2 + 2 × 4 = 10.
      int columnsCount = 2;
      for (ITrainList trainList : trainLists) {
         for (String stationName : trainList.getStationNames()) {
            for (AnalisiRitardiStatistic statistic : statistics) {
               columnsCount += statistic.getDescriptors().size();
            }
         }
      }

      return columnsCount;
   }

   @Override
   public void export(List<StatisticsValue> values, Sheet sheet, CellStyle headerStyle) {
      List<AnalisiRitardiStatistic> statistics = values.stream().map(StatisticsValue::getStatistic).distinct().collect(Collectors.toList());
      List<AnalisiRitardiScenario> scenarios = values.stream().map(StatisticsValue::getScenario).distinct().collect(Collectors.toList());
      List<ITrainList> trainLists = values.stream()
            .filter(v -> v.getTrainNumber() == null)
            .map(StatisticsValue::getTrainList)
            .distinct()
            .collect(Collectors.toList());

      // Rows and columns are indexed with shorts. Column 0 is kept for scenario names, so the
      // station headers start at column 1.
      short rowIndex = 0;
      short colIndex = 1;
      Row firstHeaderRow = sheet.createRow(rowIndex);
      for (ITrainList trainList : trainLists) {
         for (String stationName : trainList.getStationNames()) {
            Cell headerCell = firstHeaderRow.createCell(colIndex);
            headerCell.setCellValue(trainList.getName() + " - " + stationName);
            headerCell.setCellStyle(headerStyle);

            // A station's header spans the descriptor columns of all statistics. With statistics
            // of 1 and 3 descriptors it covers 4 columns: 1 to 4, then 5 to 8 for the next
            // station.
            int cellColSpan = 0;
            for (AnalisiRitardiStatistic statistic : statistics) {
               cellColSpan += statistic.getDescriptors().size();
            }

            // A one-column span needs no merged region, so none is added.
            if (cellColSpan > 1) {
               CellRangeAddress headerRange = new CellRangeAddress(rowIndex, rowIndex, colIndex, colIndex + cellColSpan - 1);
               sheet.addMergedRegion(headerRange);
            }

            colIndex += cellColSpan;
         }
      }

      rowIndex += 1;
      colIndex = 1;
      Row secondHeaderRow = sheet.createRow(rowIndex);
      for (ITrainList trainList : trainLists) {
         for (String stationName : trainList.getStationNames()) {
            for (AnalisiRitardiStatistic statistic : statistics) {
               Cell headerCell = secondHeaderRow.createCell(colIndex);
               headerCell.setCellStyle(headerStyle);
               // This row repeats the statistic group headers under every station, each merged
               // across that statistic's descriptors.
               headerCell.setCellValue(statistic.columnGroupHeader());

               int cellColSpan = statistic.getDescriptors().size();
               if (cellColSpan > 1) {
                  CellRangeAddress headerRange = new CellRangeAddress(rowIndex, rowIndex, colIndex, colIndex + cellColSpan - 1);
                  sheet.addMergedRegion(headerRange);
               }

               colIndex += cellColSpan;
            }
         }
      }

      rowIndex += 1;
      colIndex = 0;
      Row thirdHeaderRow = sheet.createRow(rowIndex);

      short scenarioColIndex = colIndex;
      colIndex++;

      Cell headerCell = thirdHeaderRow.createCell(scenarioColIndex);
      headerCell.setCellValue("Scenario");
      headerCell.setCellStyle(headerStyle);

      for (ITrainList trainList : trainLists) {
         for (String stationName : trainList.getStationNames()) {
            for (AnalisiRitardiStatistic statistic : statistics) {
               for (StatisticsDescriptor descriptor : statistic.getDescriptors()) {
                  short descriptorColIndex = colIndex;
                  colIndex++;

                  headerCell = thirdHeaderRow.createCell(descriptorColIndex);
                  headerCell.setCellValue(descriptor.getValueName());
                  headerCell.setCellStyle(headerStyle);
               }
            }
         }
      }

      // Freezes column 0 and the three header rows.
      sheet.createFreezePane(1, 3);

      // Data rows follow the headers in scenario order and walk the same nested loops as the
      // headers, so each value lands under its own descriptor.
      for (AnalisiRitardiScenario scenario : scenarios) {
         rowIndex++;
         colIndex = 0;
         Row dataRow = sheet.createRow(rowIndex);

         short scenarioNameColIndex = colIndex;
         colIndex++;
         dataRow.createCell(scenarioNameColIndex).setCellValue(scenario.getName());

         for (ITrainList trainList : trainLists) {
            for (String stationName : trainList.getStationNames()) {
               for (AnalisiRitardiStatistic statistic : statistics) {
                  for (StatisticsDescriptor descriptor : statistic.getDescriptors()) {
                     // Each cell is a linear scan. Scenario, train list and statistic are compared
                     // by reference, station and value name with equals, and if several values
                     // match, findAny may return any of them.
                     Optional<Float> maybeValue = values.stream()
                           .filter(v -> v.getTrainNumber() == null && v.getScenario() == scenario && v.getTrainList() == trainList && v.getStationName().equals(stationName) && v.getStatistic() == statistic && v.getValuename().equals(descriptor.getValueName()))
                           .map(StatisticsValue::getValue)
                           .findAny();

                     if (maybeValue.isPresent()) {
                        Float value = maybeValue.get();
                        // NaN, as returned when a statistic has too few trains, is written as an
                        // empty string, so the cell exists but shows nothing.
                        if (!value.isNaN()) {
                           short valueColIndex = colIndex;
                           colIndex++;
                           dataRow.createCell(valueColIndex).setCellValue(value);
                        } else {
                           short valueColIndex = colIndex;
                           colIndex++;
                           dataRow.createCell(valueColIndex).setCellValue("");
                        }
                     } else {
                        // With no matching value, the column is skipped without creating a cell,
                        // which keeps later values aligned with their headers.
                        colIndex++;
                     }
                  }
               }
            }
         }


      }
   }
}
