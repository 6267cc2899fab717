/*
 * Moves headway, MRT and station-track penalisation data between semicolon-separated CSV files and
 * in-memory lists, turning the names in the files into infrastructure and common-data objects
 * through the InterfacciaOrario and the chosen code type. The headway and MRT readers skip the
 * header row and resolve each cell by its column index. A row that does not resolve, or that
 * equals an earlier row, is logged and dropped. The writers turn ids back into descriptions in the
 * same code type, so their files can be read back here. Penalisations use a grid of stations by
 * rows and categories by columns. Read errors go to standard error and write errors to the event
 * log.
 */
package com.cymelia.automaticTimetabling;

import com.cymelia.fondamentali.ParserLog;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.TreeMap;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class AutoTTDataImportExport
{
   private static final char CSV_SEPARATOR = ';';
   /**
    * newFormat sets only the delimiter, with no quote character and no header handling. The first
    * row therefore comes back as an ordinary record, and each reader skips it by record number.
    */
   private static final CSVFormat CSV_FORMAT = CSVFormat.newFormat(CSV_SEPARATOR);

   /**
    * Source of infrastructure (stations, lines, edges, tracks) and common data (compositions,
    * categories) for all lookups and for writing.
    */
   private InterfacciaOrario io;
   /**
    * Selects the code variant in which descriptions and track names are matched on read and
    * produced on write.
    */
   private IDatiTipoCodice tipoCodice;
   /**
    * Receives skipped-row, duplicate and unknown-name messages on import and exception messages on
    * export.
    */
   private final ParserLog log;

   /**
    * Supplies the message patterns filled with the offending row or name before they are logged.
    */
   private ResourceBundle testi;


   public AutoTTDataImportExport(InterfacciaOrario io, IDatiTipoCodice tipoCodice, ResourceBundle testi, ParserLog log)
   {
      this.io = io;
      this.tipoCodice = tipoCodice;
      this.testi = testi;
      this.log = log;
   }

   /**
    * Loads headway relationships from an external CSV file
    * 
    * @param file
    *           file with headways
    */
   public List<Headway> readHeadways(File file)
   {
      // Stays empty when the file is null or missing, so callers get an empty list rather than
      // null.
      List<Headway> headways = new ArrayList<Headway>();
      if (file != null && file.exists())
      {
         // Read as UTF-8, the charset that writeHeadways writes.
         try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8"))
         {
            // getRecords loads every row into memory before the loop starts.
            CSVParser parser = new CSVParser(reader, CSV_FORMAT);

            for (CSVRecord record: parser.getRecords())
            {
               // Record numbers start at 1, so this drops the header line that writeHeadways
               // prints.
               if (record.getRecordNumber() == 1)
               {
                  continue;
               }

               DatiLocalita localitaFrom = null;
               DatiLocalita localitaTo = null;
               DatiArco arco = null;
               IDatiComposizione composizione1 = null;
               IDatiComposizione composizione2 = null;
               TipoPassaggio daTipoPassaggio1 = null;
               TipoPassaggio aTipoPassaggio1 = null;
               TipoPassaggio daTipoPassaggio2 = null;
               TipoPassaggio aTipoPassaggio2 = null;
               Integer idBinarioProvenienza1 = null;
               Integer idBinarioProvenienza2 = null;
               Integer idBinarioDestinazione1 = null;
               Integer idBinarioDestinazione2 = null;
               Integer headway = null;
               // Keeps the raw cells so a skipped or duplicate row can be logged as it appeared in
               // the file.
               List<String> valuesList = new ArrayList<String>();

               for (int i = 0; i < record.size(); i++)
               {
                  String value = record.get(i);

                  valuesList.add(value);

                  // Column 3, the track type that writeHeadways prints, has no case and is
                  // ignored; the edge is identified by its stations and line alone.
                  switch (i)
                  {
                     case 0:
                        localitaFrom = getDatiLocalita(value);
                        break;
                     case 1:
                        localitaTo = getDatiLocalita(value);
                        break;
                     case 2:
                        // Cells are visited in index order, so both stations from columns 0 and 1
                        // are already resolved here. An unknown line name gives a null line and
                        // therefore a null edge.
                        arco = getArcoTraLocalitaSuLinea(localitaFrom, localitaTo, getDatiLinea(value));
                        break;
                     case 4:
                        composizione1 = getComposizione(value);
                        break;
                     case 5:
                        composizione2 = getComposizione(value);
                        break;
                     case 6:
                        daTipoPassaggio1 = getTipoPassaggio(value);
                        break;
                     case 7:
                        aTipoPassaggio1 = getTipoPassaggio(value);
                        break;
                     case 8:
                        daTipoPassaggio2 = getTipoPassaggio(value);
                        break;
                     case 9:
                        aTipoPassaggio2 = getTipoPassaggio(value);
                        break;
                     case 10:
                        // Track names are only unique within a station, so each one is looked up
                        // in the station from column 0 (provenance) or column 1 (destination).
                        idBinarioProvenienza1 = getIdBinario(localitaFrom, value);
                        break;
                     case 11:
                        idBinarioDestinazione1 = getIdBinario(localitaTo, value);
                        break;
                     case 12:
                        idBinarioProvenienza2 = getIdBinario(localitaFrom, value);
                        break;
                     case 13:
                        idBinarioDestinazione2 = getIdBinario(localitaTo, value);
                        break;
                     case 14:
                        // Column 14 is the last one read. A short row leaves headway null, and the
                        // skip test then short-circuits before it calls record.get on columns 10
                        // to 13, so those calls never go out of range.
                        headway = getInteger(value);
                        break;
                  }
               }

               // A row with fewer than 15 columns leaves some fields null, so it is logged and
               // skipped rather than failing. An empty track cell, written for a null track id,
               // is read back as null; a track name that is not found skips the row.
               if (localitaFrom == null || localitaTo == null || arco == null || composizione1 == null || composizione2 == null || daTipoPassaggio1 == null || aTipoPassaggio1 == null
                     || daTipoPassaggio2 == null || aTipoPassaggio2 == null || headway == null || idBinarioProvenienza1 == null && !record.get(10).isEmpty()
                     || idBinarioProvenienza2 == null && !record.get(12).isEmpty() || idBinarioDestinazione1 == null && !record.get(11).isEmpty()
                     || idBinarioDestinazione2 == null && !record.get(13).isEmpty())
               {
                  // The raw cells are joined again with the separator, so the logged text looks
                  // like the row in the file.
                  log.addEvent(MessageFormat.format(testi.getString("AutoTTDataImport.skippingRow"), String.join(CSV_SEPARATOR + "", valuesList)));
                  continue;
               }

               // The constructor takes both "from" stop types and then both "to" stop types. The
               // file interleaves them as from 1, to 1, from 2, to 2 in columns 6 to 9.
               Headway hdwy = new Headway(arco.idArco, composizione1.getID(), composizione2.getID(), daTipoPassaggio1, daTipoPassaggio2, aTipoPassaggio1, aTipoPassaggio2, idBinarioProvenienza1,
                     idBinarioProvenienza2, idBinarioDestinazione1, idBinarioDestinazione2, headway);

               // contains depends on Headway.equals, and the first occurrence wins. The whole list
               // is scanned for each row, so the cost grows with the square of the row count.
               if (headways.contains(hdwy))
               {
                  log.addEvent(MessageFormat.format(testi.getString("AutoTTDataImport.duplicateHeadway"), String.join(CSV_SEPARATOR + "", valuesList)));
                  continue;
               }

               headways.add(hdwy);
            }
         }
         catch (Exception e)
         {
            // Any exception, such as an I/O error, ends the whole read. Headways collected before
            // it are still returned.
            System.err.println("I will continue despite this exception: " + e.getMessage());
         }
      }
      return headways;

   }

   /**
    * Loads the station object from the infrastructure given its description
    * 
    * @return the station, null if not found
    */
   private DatiLocalita getDatiLocalita(String desc)
   {
      // Linear search over all stations on every call. It needs an exact, case-sensitive match of
      // the description in the selected code type, and if names repeat, whichever the stream meets
      // first is returned.
      return io.getInfrastruttura()
            .mapLocalita()
            .values()
            .stream()
            .filter(dl -> dl.getDescrizione(tipoCodice).equals(desc))
            .findFirst()
            .orElse(null);
   }

   /**
    * Loads the line object from the infrastructure given its description
    * 
    * @return the line, null if not found
    */
   private DatiLinea getDatiLinea(String desc)
   {
      // Same exact-description search as for stations, applied to lines.
      return io.getInfrastruttura()
            .mapLinee()
            .values()
            .stream()
            .filter(dl -> dl.getDescrizione(tipoCodice).equals(desc))
            .findFirst()
            .orElse(null);
   }

   /**
    * Loads the edge object from the infrastructure given the two stations and
    * the line
    * 
    * @return the edge, null if not found
    */
   private DatiArco getArcoTraLocalitaSuLinea(DatiLocalita localitaFrom, DatiLocalita localitaTo, DatiLinea linea)
   {
      // Unresolved stations or line fall through as a null edge, which the caller treats as a
      // reason to skip the row.
      if (localitaFrom == null || localitaTo == null || linea == null)
      {
         return null;
      }

      // The edge must run from the first station to the second, so a reversed pair does not match.
      // The line id is boxed and compared with equals, so an edge whose idLinea is null never
      // matches; a row for such an edge, written with an empty line cell, does not resolve here.
      return io.getInfrastruttura()
            .mapArchi()
            .values()
            .stream()
            .filter(da -> Integer.valueOf(linea.getID()).equals(da.idLinea)
                  && da.idLocalitaProvenienza == localitaFrom.idLocalita
                  && da.idLocalitaDestinazione == localitaTo.idLocalita)
            .findFirst()
            .orElse(null);
   }

   /**
    * Loads the composition object from the ctc given its description
    * 
    * @return the composition, null if not found
    */
   private IDatiComposizione getComposizione(String desc)
   {
      // The lookup by name in the selected code type is delegated to the composition registry.
      return io.getDatiComuni().getComposizioni().getComposizioneDaNome(desc, tipoCodice);
   }

   /**
    * Loads the id of a station's track given its description, as writeHeadways
    * and writeMRTs write it
    * 
    * @return the track id, null if not found
    */
   private Integer getIdBinario(DatiLocalita localita, String desc)
   {
      // Without a resolved station there is no track list to search. The row is skipped anyway
      // because the station is null.
      if (localita == null)
      {
         return null;
      }

      // Track names are produced with the same getNomeBinarioStazione call and code type id that
      // the writers use, so a written name matches its own track on read.
      return io.getInfrastruttura()
            .getBinariStazione(localita.idLocalita)
            .keySet()
            .stream()
            .filter(idBinario -> desc.equals(io.getInfrastruttura().getNomeBinarioStazione(localita.idLocalita, idBinario, tipoCodice.getID())))
            .findFirst()
            .orElse(null);
   }

   /**
    * Returns the stop type object given a string
    * 
    * @return the stop type, null on exception
    */
   private TipoPassaggio getTipoPassaggio(String desc)
   {
      try
      {
         // Any failure to parse the stop-type text becomes null, which makes the caller skip the
         // row instead of aborting the file.
         return TipoPassaggio.fromCSV(desc);
      }
      catch (Exception e)
      {
         return null;
      }
   }

   /**
    * Returns an integer value given a string
    * 
    * @return an integer value, null if parsing error
    */
   private Integer getInteger(String val)
   {
      try
      {
         // parseInt rejects blanks, decimals, surrounding spaces and values outside the int range.
         // For example "120" gives 120, while "120.5" gives null and the row is skipped.
         return Integer.parseInt(val);
      }
      catch (NumberFormatException nfe)
      {
         return null;
      }
   }

   /**
    * Loads MRTs from an external CSV file
    * 
    * @param file
    *           file with MRT
    */
   public List<MRT> readMRTs(File file)
   {
      // Empty, never null, when the file is null or missing.
      List<MRT> mrts = new ArrayList<MRT>();

      if (file != null && file.exists())
      {
         try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8"))
         {
            CSVParser parser = new CSVParser(reader, CSV_FORMAT);

            for (CSVRecord record: parser.getRecords())
            {
               // Drops the header line that writeMRTs prints.
               if (record.getRecordNumber() == 1)
               {
                  continue;
               }

               DatiLocalita localitaFrom = null;
               DatiLocalita localitaTo = null;
               DatiArco arco = null;
               IDatiComposizione composizione = null;
               TipoPassaggio daTipoPassaggio = null;
               TipoPassaggio aTipoPassaggio = null;
               Integer idBinarioProvenienza = null;
               Integer idBinarioDestinazione = null;
               Integer mrtTime = null;
               List<String> valuesList = new ArrayList<String>();

               for (int i = 0; i < record.size(); i++)
               {
                  String value = record.get(i);
                  valuesList.add(value);

                  // Column 3 (track type) and column 10 (edge length), both printed by writeMRTs,
                  // have no case and are ignored on read.
                  switch (i)
                  {
                     case 0:
                        localitaFrom = getDatiLocalita(value);
                        break;
                     case 1:
                        localitaTo = getDatiLocalita(value);
                        break;
                     case 2:
                        // Columns 0 and 1 have already been visited, so both stations are known
                        // when the edge is looked up.
                        arco = getArcoTraLocalitaSuLinea(localitaFrom, localitaTo, getDatiLinea(value));
                        break;
                     case 4:
                        composizione = getComposizione(value);
                        break;
                     case 5:
                        daTipoPassaggio = getTipoPassaggio(value);
                        break;
                     case 6:
                        aTipoPassaggio = getTipoPassaggio(value);
                        break;
                     case 7:
                        // Track names are resolved in the edge's origin station (column 7) and
                        // destination station (column 8).
                        idBinarioProvenienza = getIdBinario(localitaFrom, value);
                        break;
                     case 8:
                        idBinarioDestinazione = getIdBinario(localitaTo, value);
                        break;
                     case 9:
                        // A row without column 9 leaves mrtTime null. The skip test then stops
                        // before it calls record.get on columns 7 and 8, so a short row cannot
                        // index past its end.
                        mrtTime = getInteger(value);
                        break;
                  }
               }

               // Missing or unparsable fields, unknown track names included, cause the row to be
               // logged and skipped; an empty track cell is a null track id.
               if (localitaFrom == null || localitaTo == null || arco == null || composizione == null || daTipoPassaggio == null || aTipoPassaggio == null || mrtTime == null
                     || idBinarioProvenienza == null && !record.get(7).isEmpty() || idBinarioDestinazione == null && !record.get(8).isEmpty())
               {
                  log.addEvent(MessageFormat.format(testi.getString("AutoTTDataImport.skippingRow"), String.join(CSV_SEPARATOR + "", valuesList)));
                  continue;
               }

               // Arguments follow the file's column order: composition, from/to stop types,
               // from/to tracks, time.
               MRT mrt = new MRT(arco.idArco, composizione.getID(), daTipoPassaggio, aTipoPassaggio, idBinarioProvenienza, idBinarioDestinazione, mrtTime);

               // Uses MRT.equals; a later row equal to an earlier one is logged and dropped, and
               // the first one is kept.
               if (mrts.contains(mrt))
               {
                  log.addEvent(MessageFormat.format(testi.getString("AutoTTDataImport.duplicateMRT"), String.join(CSV_SEPARATOR + "", valuesList)));
                  continue;
               }

               mrts.add(mrt);
            }
         }
         catch (Exception e)
         {
            // Stops the whole read on any exception and returns the MRTs gathered up to that row.
            System.err.println("I will continue despite this exception: " + e.getMessage());
         }
      }
      return mrts;
   }

   /**
    * Saves headways on an external CSV file.
    * 
    * @param file
    *           destination file
    */
   public void writeHeadways(File file, List<Headway> headways)
   {
      // Adds ".csv" when it is missing, so the path written may differ from the one passed in.
      File csvFile = getFileWithCSVExtension(file);

      // Creates any missing parent directories before the writer opens the file.
      if (!csvFile.getParentFile().exists())
      {
         csvFile.getParentFile().mkdirs();
      }

      // PrintWriter creates the file or truncates it. Closing it at the end of the block flushes
      // the rows.
      try (PrintWriter pw = new PrintWriter(csvFile, "UTF-8"))
      {
         csvFile.createNewFile();

         // Fifteen columns, in the same order as the indices 0 to 14 that readHeadways reads.
         pw.println(
               "From;To;Line name;Track type;Trainset 1;Trainset 2;Stop type from 1;Stop type to 1;Stop type from 2;Stop type to 2;From track 1;To track 1;From track 2;To track 2;Time [s]");

         for (Headway hdwy: headways)
         {
            // Each headway must refer to an edge present in the infrastructure, because its
            // stations and line are read from that edge.
            DatiArco da = io.getInfrastruttura()
                  .mapArchi()
                  .get(hdwy.getIdArco());

            // The composition is found by scanning the ordered compositions, and get() throws if
            // the id is absent. That exception is caught below, so rows already printed stay in
            // the file. A null track id becomes an empty cell, which the readers turn back into
            // null.
            pw.println(io.getInfrastruttura().mapLocalita().get(da.idLocalitaProvenienza).getDescrizione(tipoCodice)
                  + CSV_SEPARATOR + io.getInfrastruttura().mapLocalita().get(da.idLocalitaDestinazione).getDescrizione(tipoCodice)
                  + CSV_SEPARATOR + (da.idLinea == null ? "" : io.getInfrastruttura().mapLinee().get(da.idLinea).getDescrizione(tipoCodice))
                  + CSV_SEPARATOR + da.getTipo().getTipo().getDescrizioneExport()
                  + CSV_SEPARATOR + (io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale().stream().filter(dc -> dc.getID() == hdwy.getIdComposizione1()).findFirst().get()).getDescrizione(tipoCodice)
                  + CSV_SEPARATOR + (io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale().stream().filter(dc -> dc.getID() == hdwy.getIdComposizione2()).findFirst().get()).getDescrizione(tipoCodice)
                  + CSV_SEPARATOR + hdwy.getDaTipoPassaggio1().toCSV()
                  + CSV_SEPARATOR + hdwy.getATipoPassaggio1().toCSV()
                  + CSV_SEPARATOR + hdwy.getDaTipoPassaggio2().toCSV()
                  + CSV_SEPARATOR + hdwy.getATipoPassaggio2().toCSV()
                  + CSV_SEPARATOR + (hdwy.getIdBinarioProvenienza1() == null ? "" : io.getInfrastruttura().getNomeBinarioStazione(da.idLocalitaProvenienza, hdwy.getIdBinarioProvenienza1(), tipoCodice.getID()))
                  + CSV_SEPARATOR + (hdwy.getIdBinarioDestinazione1() == null ? "" : io.getInfrastruttura().getNomeBinarioStazione(da.idLocalitaDestinazione, hdwy.getIdBinarioDestinazione1(), tipoCodice.getID()))
                  + CSV_SEPARATOR + (hdwy.getIdBinarioProvenienza2() == null ? "" : io.getInfrastruttura().getNomeBinarioStazione(da.idLocalitaProvenienza, hdwy.getIdBinarioProvenienza2(), tipoCodice.getID()))
                  + CSV_SEPARATOR + (hdwy.getIdBinarioDestinazione2() == null ? "" : io.getInfrastruttura().getNomeBinarioStazione(da.idLocalitaDestinazione, hdwy.getIdBinarioDestinazione2(), tipoCodice.getID()))
                  + CSV_SEPARATOR + hdwy.getDistanziamento());
         }
      }
      catch (Exception e)
      {
         // Write failures go to the event log, unlike read failures, which go to standard error.
         log.addEvent("An exception has occurred: " + e.getMessage());
      }
   }

   /**
    * Saves MRTs on an external CSV file.
    * 
    * @param file
    *           destination file
    */
   public void writeMRTs(File file, List<MRT> mrts)
   {
      // Same path rule as writeHeadways: ".csv" is added when missing and parent folders are
      // created.
      File csvFile = getFileWithCSVExtension(file);

      if (!csvFile.getParentFile().exists())
      {
         csvFile.getParentFile().mkdirs();
      }

      try (PrintWriter pw = new PrintWriter(csvFile, "UTF-8"))
      {
         csvFile.createNewFile();

         // Eleven columns. The last one, edge length, is only informative; readMRTs stops at
         // column 9.
         pw.println(
               "From;To;Line name;Track type;Trainset;Stop type from;Stop type to;From track;To track;Time [s];Edge length [m]");

         for (MRT mrt: mrts)
         {
            DatiArco da = io.getInfrastruttura()
                  .mapArchi()
                  .get(mrt.getIdArco());

            // Column order matches readMRTs. The edge length comes from the edge itself and not
            // from the MRT.
            pw.println(io.getInfrastruttura().mapLocalita().get(da.idLocalitaProvenienza).getDescrizione(tipoCodice)
                  + CSV_SEPARATOR + io.getInfrastruttura().mapLocalita().get(da.idLocalitaDestinazione).getDescrizione(tipoCodice)
                  + CSV_SEPARATOR + (da.idLinea == null ? "" : io.getInfrastruttura().mapLinee().get(da.idLinea).getDescrizione(tipoCodice))
                  + CSV_SEPARATOR + da.getTipo().getTipo().getDescrizioneExport()
                  + CSV_SEPARATOR + (io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale().stream().filter(dc -> dc.getID() == mrt.getIdComposizione()).findFirst().get()).getDescrizione(tipoCodice)
                  + CSV_SEPARATOR + mrt.getDaTipoPassaggio().toCSV()
                  + CSV_SEPARATOR + mrt.getATipoPassaggio().toCSV()
                  + CSV_SEPARATOR + (mrt.getIdBinarioProvenienza() == null ? "" : io.getInfrastruttura().getNomeBinarioStazione(da.idLocalitaProvenienza, mrt.getIdBinarioProvenienza(), tipoCodice.getID()))
                  + CSV_SEPARATOR + (mrt.getIdBinarioDestinazione() == null ? "" : io.getInfrastruttura().getNomeBinarioStazione(da.idLocalitaDestinazione, mrt.getIdBinarioDestinazione(), tipoCodice.getID()))
                  + CSV_SEPARATOR + mrt.getMrt()
                  + CSV_SEPARATOR + da.lunghezza);
         }
      }
      catch (Exception e)
      {
         // The exception message is logged, and rows printed before the failure are kept when the
         // writer closes.
         log.addEvent("An exception has occurred: " + e.getMessage());
      }
   }

   /**
    * Returns a new file with CSV extension
    * 
    * @param baseFile
    *           base file
    * @return a new file with CSV extension
    */
   private File getFileWithCSVExtension(File baseFile)
   {
      // The check is case-sensitive: "data.csv" is returned as is, while "data.CSV" becomes
      // "data.CSV.csv".
      if (baseFile.getName().endsWith(".csv"))
      {
         return baseFile;
      }
      // Builds the new file from the absolute path, so a relative name is resolved against the
      // working directory.
      return new File(baseFile.getAbsolutePath() + ".csv");
   }

   /**
    * Saves station track penalisations to an external CSV file.
    * 
    * 
    * @param file
    *           destination file
    * @param penalisations
    *           penalisations to save
    */
   void writePenalisations(File file, InterfacciaOrario io, List<StationTrackPenalisations> penalisations)
   {
      // Here the io parameter shadows the field, but getCategorieOrdinate and getLocalitaOrdinate
      // still read the field.
      File csvFile = getFileWithCSVExtension(file);

      if (!csvFile.getParentFile().exists())
      {
         csvFile.getParentFile().mkdirs();
      }

      try (PrintWriter pw = new PrintWriter(csvFile, "UTF-8"))
      {
         csvFile.createNewFile();

         // The same sorted category list fixes both the header cells and the order of the cells in
         // every station row.
         List<IDatiCategoriaTreno> categorieOrdinate = getCategorieOrdinate();

         // Each header cell, the last included, is followed by the separator.
         pw.print("Station/Category" + CSV_SEPARATOR);
         categorieOrdinate.stream()
               .forEach(dct ->
               {
                  pw.print(dct.getDescrizione(tipoCodice) + CSV_SEPARATOR);
               });

         // Only stations that have station matrices are listed, in case-insensitive alphabetical
         // order. Each one starts a new line, so the file ends without a trailing newline.
         for (DatiLocalita dl: getLocalitaOrdinate())
         {
            pw.println("");
            pw.print(dl.getDescrizione(tipoCodice));
            // Matches the station with equals and takes the first matching entry if the list holds
            // several.
            Optional<StationTrackPenalisations> stp = penalisations.stream()
                  .filter(p -> p.getDatiLocalita()
                        .equals(dl))
                  .findFirst();

            for (IDatiCategoriaTreno dct: categorieOrdinate)
            {
               // A category with no value, or a station with no entry at all, still prints its
               // separator, leaving that cell empty.
               if (stp.isPresent())
               {
                  Integer penalisation = stp.get()
                        .getPenalisationByCategory(dct.getID());
                  if (penalisation != null)
                  {
                     pw.print(penalisation);
                  }
               }
               pw.print(CSV_SEPARATOR);
            }
         }
      }
      catch (Exception e)
      {
         log.addEvent("An exception has occurred: " + e.getMessage());
      }
   }

   /**
    * Returns categories from the CTC, ordered and without duplicates
    */
   private List<IDatiCategoriaTreno> getCategorieOrdinate()
   {
      // Case-insensitive keys sort categories alphabetically regardless of case. Descriptions that
      // differ only in case, or are equal, collapse into one entry, and the category put last
      // wins.
      TreeMap<String, IDatiCategoriaTreno> sortedCategoriesMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      io.getDatiComuni()
      .getCategorieTreni()
      .getCategorieOrdinate()
      .stream()
      .forEach(dct -> 
      {
         sortedCategoriesMap.put(dct.getDescrizione(tipoCodice), dct);
      });
      
      // Copies the values in key order, so callers get a list independent of the map.
      return new ArrayList<IDatiCategoriaTreno>(sortedCategoriesMap.values());
   }

   /**
    * Returns stations from the infrastructure, ordered and without duplicates
    */
   private List<DatiLocalita> getLocalitaOrdinate()
   {
      // Same case-insensitive sorting and collapsing as for categories, applied to station
      // descriptions.
      TreeMap<String, DatiLocalita> localitaMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      io.getInfrastruttura()
      .mapLocalita()
      .values()
      .stream()
      .filter(dl -> io.getInfrastruttura().getMatriciStazione(dl.idLocalita) != null)
      .forEach(dl -> 
      {
         localitaMap.put(dl.getDescrizione(tipoCodice), dl);
      });
      return new ArrayList<DatiLocalita>(localitaMap.values());
   }

   /**
    * Loads penalisations from a file
    * 
    * @return list of StationTrackPenalisations
    */
   List<StationTrackPenalisations> readPenalisations(File file, InterfacciaOrario io)
   {
      // Only stations with at least one accepted value end up here.
      List<StationTrackPenalisations> penalisations = new ArrayList<StationTrackPenalisations>();
      // Entry i-1 holds the category of column i. An unknown name still adds null so that
      // positions keep matching columns.
      List<IDatiCategoriaTreno> listCategorieColonne = new ArrayList<IDatiCategoriaTreno>();

      if (file != null && file.exists())
      {
         try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8"))
         {
            CSVParser parser = new CSVParser(reader, CSV_FORMAT);

            for (CSVRecord record: parser.getRecords())
            {
               /*
                * Matches stations by name from the first column, matches categories for all other columns (category names in the first row)
                */

               if (record.getRecordNumber() == 1)
               {
                  // Column 0 is the station label. A trailing empty cell, left by the separator
                  // after the last header name in writePenalisations, adds nothing.
                  for (int i = 1; i < record.size(); i++)
                  {
                     if (record.get(i) != null && !record.get(i).isEmpty())
                     {
                        IDatiCategoriaTreno dct = io.getDatiComuni().getCategorieTreni().getCategoriaDaNome(tipoCodice, record.get(i));

                        if (dct == null)
                        {
                           log.addEvent(MessageFormat.format(testi.getString("AutoTTDataImport.unknownCategory"), record.get(i)));
                        }

                        listCategorieColonne.add(dct);
                     }
                  }
                  continue;
               }

               // Exact, case-sensitive match of column 0 against station descriptions in the
               // selected code type.
               Optional<DatiLocalita> station = io.getInfrastruttura().mapLocalita().values().stream().filter(dl -> dl.getDescrizione(tipoCodice).equals(record.get(0))).findFirst();

               if (!station.isPresent())
               {
                  log.addEvent(MessageFormat.format(testi.getString("AutoTTDataImport.unknownStation"), record.get(0)));
                  continue;
               }

               StationTrackPenalisations stp = new StationTrackPenalisations(station.get());
               // Tracks whether any cell matched a known category, so that stations with no usable
               // values are left out.
               boolean anyValueAdded = false;

               for (int i = 1; i < record.size(); i++)
               {
                  if (record.get(i) == null || record.get(i).isEmpty())
                  {
                     continue;
                  }

                  // parseInt sits outside the inner try. A non-integer cell therefore ends the
                  // whole read at the outer catch, and the stations added before it are kept.
                  int penalisation = Integer.parseInt(record.get(i));

                  try
                  {
                     // Cells past the last header category are ignored. For example, with 3 header
                     // categories, column 4 gives size 3 < 4 and is skipped.
                     if (listCategorieColonne.size() >= i)
                     {
                        IDatiCategoriaTreno dct = listCategorieColonne.get(i - 1);

                        if (dct != null)
                        {
                           // A null entry, from an unknown header name, is passed over, so that
                           // column's values are dropped.
                           stp.setCategoryPenalisation(dct.getID(), penalisation);
                           anyValueAdded = true;
                        }
                     }
                  }
                  catch (Exception e)
                  {
                     /*
                      * do nothing
                      */
                  }
               }

               if (anyValueAdded)
               {
                  penalisations.add(stp);
               }
            }
         }
         catch (Exception e)
         {
            // Any other failure ends the read, and the penalisations collected so far are
            // returned.
            System.err.println("I will continue despite this exception: " + e.getMessage());
         }
      }
      return penalisations;
   }
}
