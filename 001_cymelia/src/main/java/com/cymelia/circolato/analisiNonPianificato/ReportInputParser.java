package com.cymelia.circolato.analisiNonPianificato;

import com.cymelia.circolato.DatiCircolatoTrenoArco;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.BufferedReader;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class ReportInputParser {

  /**
   * Any one of comma, semicolon or tab ends a field. Consecutive separators give empty fields, and
   * a split without a limit drops trailing empty fields.
   */
  private static final String FIELD_SEPARATOR_REGEX = "[,;\\t]";
  private final InterfacciaOrario interfacciaOrario;
  private final IDatiTipoCodice tipoCodice;
  private final DateTimeFormatter dateFormatter;
  private final DateTimeFormatter durationFormatter;
  /**
   * Keyed by each station's description in the chosen code type. If two stations share a
   * description, the one visited later in the map's iteration replaces the earlier one.
   */
  private final Map<String, DatiLocalita> localitaByName;
  /**
   * Built from the ordered category list and keyed the same way, so a later category with a
   * duplicate description wins.
   */
  private final Map<String, IDatiCategoriaTreno> categoriaByName;
  /**
   * Receives one message for each rejected line. The constructors without a sink use
   * NOOP_ERROR_SINK, which discards every message.
   */
  private final Consumer<String> errorSink;
  private static final Consumer<String> NOOP_ERROR_SINK = text -> {};
  /**
   * Accepts full or short English weekday names such as "Tuesday" or "Tue". The builder parses
   * case-sensitively by default, so parseDayOfWeek capitalises its input first.
   */
  private static final DateTimeFormatter DAY_OF_WEEK_FORMATTER = new DateTimeFormatterBuilder()
      .appendOptional(DateTimeFormatter.ofPattern("EEEE")) // Tuesday
      .appendOptional(DateTimeFormatter.ofPattern("E")) // Tue
      .toFormatter(Locale.ENGLISH);

  /**
   * Both patterns are compiled with DateTimeFormatter.ofPattern, so an invalid pattern string
   * throws IllegalArgumentException here, before any input is read.
   */
  public ReportInputParser(InterfacciaOrario interfacciaOrario, IDatiTipoCodice tipoCodice,
      String dateFormat, String durationFormat) {
    this(interfacciaOrario, tipoCodice, DateTimeFormatter.ofPattern(dateFormat),
        DateTimeFormatter.ofPattern(durationFormat), NOOP_ERROR_SINK);
  }

  public ReportInputParser(InterfacciaOrario interfacciaOrario, IDatiTipoCodice tipoCodice,
      String dateFormat, String durationFormat, Consumer<String> errorSink) {
    this(interfacciaOrario, tipoCodice, DateTimeFormatter.ofPattern(dateFormat),
        DateTimeFormatter.ofPattern(durationFormat), errorSink);
  }

  public ReportInputParser(InterfacciaOrario interfacciaOrario, IDatiTipoCodice tipoCodice,
      DateTimeFormatter dateFormatter, DateTimeFormatter durationFormatter) {
    this(interfacciaOrario, tipoCodice, dateFormatter, durationFormatter, NOOP_ERROR_SINK);
  }

  /**
   * Station and category lookups are filled once, here, from the timetable as it is at
   * construction time. Later lookups by name never consult the timetable again.
   */
  public ReportInputParser(InterfacciaOrario interfacciaOrario, IDatiTipoCodice tipoCodice,
      DateTimeFormatter dateFormatter, DateTimeFormatter durationFormatter,
      Consumer<String> errorSink) {
    this.interfacciaOrario = interfacciaOrario;
    this.tipoCodice = tipoCodice;
    this.dateFormatter = dateFormatter;
    this.durationFormatter = durationFormatter;
    this.localitaByName = new HashMap<>();
    for (DatiLocalita datiLocalita : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
      localitaByName.put(datiLocalita.getDescrizione(tipoCodice), datiLocalita);
    }
    this.categoriaByName = new HashMap<>();
    for (IDatiCategoriaTreno datiCategoriaTreno : interfacciaOrario.getDatiComuni()
        .getCategorieTreni().getCategorieOrdinate()) {
      categoriaByName.put(datiCategoriaTreno.getDescrizione(tipoCodice), datiCategoriaTreno);
    }
    this.errorSink = errorSink;
  }

  /**
   * Reads until the reader returns null. Empty lines and lines starting with "#" are skipped. The
   * split limit of 2 keeps the rest of the line intact as the payload: "S;P;95" gives type "S" and
   * payload "P;95". The type field is not trimmed, so " M" does not match "M".
   */
  public ReportInputModel parse(BufferedReader bufferedReader) throws IOException {
    ReportInputModel reportInputModel = new ReportInputModel();
    String line = bufferedReader.readLine();
    while (line != null) {

      if (!line.isEmpty() && !line.startsWith("#")) {
        String[] fields = line.split(FIELD_SEPARATOR_REGEX, 2);
        // A line with no separator, such as "W", has no payload and is reported as invalid.
        if (fields.length < 2) {
          errorSink.accept("Invalid line: " + line);
        } else {
          try {
            String fieldType = fields[0];
            // The switch has no default branch, so a line whose type letter matches no case adds
            // nothing and reports nothing.
            switch (fieldType) {
              case "W":
                DayOfWeek dayOfWeek = parseDayOfWeek(fields[1]);
                reportInputModel.addDayOfWeek(dayOfWeek);
                break;
              case "E":
                LocalDate excludedDate = parseLocalDate(fields[1]);
                reportInputModel.addExcludedDate(excludedDate);
                break;
              case "I":
                LocalDate includedDate = parseLocalDate(fields[1]);
                reportInputModel.addIncludedDate(includedDate);
                break;
              case "R":
                ReportInputTrainSet trainSet = parseTrainSet(fields[1]);
                reportInputModel.addTrainSet(trainSet);
                break;
              case "M":
                ReportMeasure measure = parseMeasure(fields[1]);
                reportInputModel.addMeasure(measure);
                break;
              case "S":
                ReportStatistic statistic = parseStatistic(fields[1]);
                reportInputModel.addStatistic(statistic);
                break;
            }
          } catch (RuntimeException ex) {
            // Any runtime exception from a sub-parser drops only this line and reports its
            // message; this covers a bad date, an unknown name or too few fields. An IOException
            // from the reader is not caught and ends the whole parse.
            errorSink.accept(ex.getMessage());
          }
        }
      }

      line = bufferedReader.readLine();
    }
    return reportInputModel;
  }

  /**
   * Only the payload's first field is read. The first letter is upper-cased and the rest
   * lower-cased, so "TUESDAY" and "tue" both parse. An empty first field makes substring(0, 1)
   * throw, and parse reports that.
   */
  public DayOfWeek parseDayOfWeek(String line) {
    String dayOfWeekStr = line.split(FIELD_SEPARATOR_REGEX)[0];
    String normalizedDayOfWeekStr =
        dayOfWeekStr.substring(0, 1).toUpperCase() + dayOfWeekStr.substring(1).toLowerCase();
    // The optional sections are tried in order: the full name first, then the short form.
    // DayOfWeek.from reads the resolved day-of-week field.
    return DayOfWeek.from(DAY_OF_WEEK_FORMATTER.parse(normalizedDayOfWeekStr));
  }

  /**
   * Fields after the first are ignored. A text that does not match dateFormatter throws
   * DateTimeParseException, which parse reports.
   */
  public LocalDate parseLocalDate(String line) {
    String dateStr = line.split(FIELD_SEPARATOR_REGEX)[0];
    return LocalDate.parse(dateStr, dateFormatter);
  }

  /**
   * The statistic name is trimmed, and everything after the first separator becomes the parameter
   * list. Only the percentile uses parameters; the other statistics ignore any extras.
   */
  public ReportStatistic parseStatistic(String line) {
    String[] fields = line.split(FIELD_SEPARATOR_REGEX, 2);

    String statisticName = fields[0].trim();
    String[] statisticParams =
        fields.length == 1 ? new String[0] : fields[1] == null ? new String[0] : fields[1].split(FIELD_SEPARATOR_REGEX);

    // Each case returns a display label paired with a DescriptiveStatistics getter to apply later.
    // M, V, N and P are one-letter aliases, and names are matched case-sensitively, so "mean"
    // falls to the default branch.
    switch (statisticName) {
      case "MEAN":
      case "M":
        return new ReportStatistic.ReportStatisticImpl("Mean", DescriptiveStatistics::getMean);
      case "GEOMETRIC_MEAN":
        return new ReportStatistic.ReportStatisticImpl("Geometric Mean", DescriptiveStatistics::getGeometricMean);
      case "VARIANCE":
      case "V":
        return new ReportStatistic.ReportStatisticImpl("Variance", DescriptiveStatistics::getVariance);
      case "STANDARD_DEVIATION":
        return new ReportStatistic.ReportStatisticImpl("Standard Deviation", DescriptiveStatistics::getStandardDeviation);
      case "QUADRATIC_MEAN":
        return new ReportStatistic.ReportStatisticImpl("Quadratic Mean", DescriptiveStatistics::getQuadraticMean);
      case "SKEWNESS":
        return new ReportStatistic.ReportStatisticImpl("Skewness", DescriptiveStatistics::getSkewness);
      case "KURTOSIS":
        return new ReportStatistic.ReportStatisticImpl("Kurtosis", DescriptiveStatistics::getKurtosis);
      case "MAX":
        return new ReportStatistic.ReportStatisticImpl("Max", DescriptiveStatistics::getMax);
      case "MIN":
        return new ReportStatistic.ReportStatisticImpl("Min", DescriptiveStatistics::getMin);
      case "COUNT":
      case "N":
        return new ReportStatistic.ReportStatisticImpl("Count", DescriptiveStatistics::getN);
      case "SUM":
        return new ReportStatistic.ReportStatisticImpl("Sum", DescriptiveStatistics::getSum);
      case "SUM_SQUARE":
        return new ReportStatistic.ReportStatisticImpl("Sum Square", DescriptiveStatistics::getSumsq);
      case "PERCENTILE":
      case "P":
        if (statisticParams.length < 1) {
          throw new IllegalArgumentException("Missing mandatory parameter");
        }
        // For the line "S;P;95" the parameters are ["95"], which gives the label "95th percentile"
        // and the value 95. A non-integer such as "95.5" throws NumberFormatException here.
        int value = Integer.parseInt(statisticParams[0]);
        return new ReportStatistic.ParamReportStatisticImpl(value + "th percentile", value,
            DescriptiveStatistics::getPercentile);
      default:
        throw new IllegalArgumentException(
            "Unknown statistic: '" + statisticName + "'");
    }
  }

  /**
   * Only the trimmed first field selects the measure. Each case returns an anonymous
   * ReportMeasure, and each call to its addMeasures may push zero or more values into the
   * consumer.
   */
  public ReportMeasure parseMeasure(String line) {
    String[] fields = line.split(FIELD_SEPARATOR_REGEX, 2);
    String measureName = fields[0].trim();
    switch (measureName) {
      case "TRAINS_PER_DAY":
        return new ReportMeasure() {
          @Override
          public String getName() {
            return "Trains per day";
          }

          @Override
          public void addMeasures(Collection<DatiCircolatoTrenoArco> data,
              DoubleConsumer consumer) {
            // One value per call: the size of the collection, so 12 records push 12.0.
            consumer.accept(data.size());
          }
        };
      case "STOP_TIME_ORIGIN":
      case "STOP_TIME_ORIG":
        return new ReportMeasure() {
          @Override
          public String getName() {
            return "Stop time at origin";
          }

          @Override
          public void addMeasures(Collection<DatiCircolatoTrenoArco> data,
              DoubleConsumer consumer) {
            for (DatiCircolatoTrenoArco dato : data) {
              // Records whose origin arrival and departure are equal are skipped, so zero dwells
              // do not pull the statistics down. Arrival 100 and departure 160 push 60.
              if (dato.oraPartenzaOrigine != dato.oraArrivoOrigine) {
                consumer.accept(dato.oraPartenzaOrigine - dato.oraArrivoOrigine);
              }
            }
          }
        };
      case "STOP_TIME_DESTINATION":
      case "STOP_TIME_DEST":
        return new ReportMeasure() {
          @Override
          public String getName() {
            return "Stop time at destination";
          }

          @Override
          public void addMeasures(Collection<DatiCircolatoTrenoArco> data,
              DoubleConsumer consumer) {
            for (DatiCircolatoTrenoArco dato : data) {
              // The same rule applied at the destination: equal times are skipped, and otherwise
              // departure minus arrival is pushed.
              if (dato.oraPartenzaDestinazione != dato.oraArrivoDestinazione) {
                consumer.accept(dato.oraPartenzaDestinazione - dato.oraArrivoDestinazione);
              }
            }
          }
        };
      case "RUNNING_TIME":
        return new ReportMeasure() {
          @Override
          public String getName() {
            return "Running time";
          }

          @Override
          public void addMeasures(Collection<DatiCircolatoTrenoArco> data,
              DoubleConsumer consumer) {
            for (DatiCircolatoTrenoArco dato : data) {
              // Every record pushes exactly one value, arrival at destination minus departure from
              // origin. The sign is not checked.
              consumer.accept(dato.oraArrivoDestinazione - dato.oraPartenzaOrigine);
            }
          }
        };
      case "HEADWAY_AT_ORIGIN":
        return new ReportMeasure() {
          @Override
          public String getName() {
            return "Headway at origin";
          }

          @Override
          public void addMeasures(Collection<DatiCircolatoTrenoArco> data,
              DoubleConsumer consumer) {
            // Sorts by origin departure, then uses reduce as a pairwise walk: each step sees two
            // consecutive records, may push their gap, and returns the later record as the next
            // left element. Zero gaps and gaps of 3600 or more are skipped, so departures 100,
            // 400, 400, 5000 push only 300. The reduce result itself is discarded.
            data.stream().sorted(Comparator.comparing(DatiCircolatoTrenoArco::getOraPartenzaOrigine)).sequential().reduce((t, u) -> {
              int intertempo = u.oraPartenzaOrigine - t.oraPartenzaOrigine;
              if (intertempo != 0 && intertempo < 3600) {
                consumer.accept(intertempo);
              }
              return u;
            });
          }
        };
      case "HEADWAY_AT_DESTINATION":
        return new ReportMeasure() {
          @Override
          public String getName() {
            return "Headway at destination";
          }

          @Override
          public void addMeasures(Collection<DatiCircolatoTrenoArco> data,
              DoubleConsumer consumer) {
            // Same pairwise walk as for the origin, but sorted and measured on arrival at the
            // destination. Equal arrivals and gaps of 3600 or more are skipped.
            data.stream().sorted(Comparator.comparingInt((DatiCircolatoTrenoArco dato) -> dato.oraArrivoDestinazione)).sequential().reduce((t, u) -> {
              int intertempo = u.oraArrivoDestinazione - t.oraArrivoDestinazione;
              if (intertempo != 0 && intertempo < 3600) {
                consumer.accept(intertempo);
              }
              return u;
            });
          }
        };
      case "TRAINS_PER_HOUR":
        return new ReportMeasure() {
          @Override
          public String getName() {
            return "Trains per hour";
          }

          @Override
          public void addMeasures(Collection<DatiCircolatoTrenoArco> data,
              DoubleConsumer consumer) {
            // With fewer than two records there is no span between a first and a last departure.
            if (data.size() < 2) {
              return;
            }
            // Sorting a copy leaves the caller's collection unchanged and gives indexed access to
            // the first and last departures.
            List<DatiCircolatoTrenoArco> dataAsList = new ArrayList<>(data);
            dataAsList.sort(Comparator.comparing(DatiCircolatoTrenoArco::getOraPartenzaOrigine));
            final int trainsCount = data.size();
            final int firstDeparture = dataAsList.get(0).getOraPartenzaOrigine();
            final int lastDeparture = dataAsList.get(data.size() - 1).getOraPartenzaOrigine();
            // Integer arithmetic, so the result is truncated: 4 trains departing over 5400 s give
            // 3 * 3600 / 5400 = 2. If all departures are equal there is no time span and nothing
            // is recorded.
            if (lastDeparture == firstDeparture) {
              return;
            }
            consumer.accept((trainsCount - 1) * 3600 / (lastDeparture - firstDeparture));
          }
        };
      default:
        // Unknown or differently cased measure names end up here, and parse reports the message.
        throw new IllegalArgumentException(
            "Unknown measure: '" + measureName + "'");
    }
  }

  /**
   * Resolves the number to a train ID, then builds a TrenoPianificato holding the train's stored
   * number, its category and the route points where it does not merely pass through. Those points
   * keep route order, each with its arrival and departure times.
   */
  public TrenoPianificato getTrenoPianificato(String numeroTreno) {
    IDTreno idTreno = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno);
    // The parameter is replaced by the number stored in the timetable, so the result carries that
    // form rather than the text typed in the input.
    numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
    int idCategoria = interfacciaOrario.getTreni().getCategoriaTreno(idTreno);
    IDatiCategoriaTreno categoria = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idCategoria);
    TrenoPianificato trenoPianificato = new TrenoPianificato(idTreno, numeroTreno, categoria);
    for (DatiPercorsoLocalita datiPercorsoLocalita : interfacciaOrario.getTreni().getPercorso(idTreno)) {
      // Transit points are left out, so only points where the train stops become passages.
      if (!datiPercorsoLocalita.tipoPassaggio.isTransito()) {
        int idLocalita = datiPercorsoLocalita.idLocalita;
        DatiLocalita datiLocalita = interfacciaOrario.getInfrastruttura().mapLocalita().get(idLocalita);
        trenoPianificato.add(
            new TrenoPianificatoPassaggio(
                datiLocalita,
                datiPercorsoLocalita.passaggio,
                datiPercorsoLocalita.oraArrivo,
                datiPercorsoLocalita.oraPartenza));
      }
    }
    return trenoPianificato;
  }

  /**
   * Expects eight fields: name, start date, end date, from station, to station, reference train
   * number, duration or last train number, and categories. The limit of 8 keeps every remaining
   * category in the last field. With fewer fields, indexing throws ArrayIndexOutOfBoundsException,
   * and parse reports it.
   */
  public ReportInputTrainSet parseTrainSet(String line) {
    String[] fields = line.split(FIELD_SEPARATOR_REGEX, 8);
    String itemName = fields[0];
    String startDateStr = fields[1];
    String endDateStr = fields[2];
    String startStationName = fields[3];
    String endStationName = fields[4];
    String referenceTrainNumber = fields[5];
    String durationStr = fields[6];
    String categoriesStr = fields[7];
    // The reference train is resolved before the dates and stations are checked.
    TrenoPianificato trenoInizioFascia = getTrenoPianificato(referenceTrainNumber);
    LocalDate startDate = LocalDate.parse(startDateStr, dateFormatter);
    LocalDate endDate = LocalDate.parse(endDateStr, dateFormatter);
    // Station names must equal a description exactly; nothing is trimmed or case-folded.
    DatiLocalita startStation = localitaByName.get(startStationName);
    if (startStation == null) {
      throw new RuntimeException(
          "Station not found for '" + startStationName + "'");
    }
    DatiLocalita endStation = localitaByName.get(endStationName);
    if (endStation == null) {
      throw new RuntimeException(
          "Station not found for '" + endStationName + "'");
    }
    Duration duration = null;
    // The seventh field is first read as a time of day and measured from midnight, so "01:30" with
    // pattern HH:mm gives 90 minutes. If it does not parse as a time, it is taken as the number of
    // the train that ends the window.
    try {
      duration = Duration.between(LocalTime.MIDNIGHT, LocalTime.parse(durationStr, durationFormatter));
    } catch (DateTimeParseException ex) {
      TrenoPianificato trenoFineFascia = getTrenoPianificato(durationStr);
      // The window runs from the reference train's arrival at the end station to the closing
      // train's arrival there. An arrival at 28800 and another at 36000 give 7200 seconds.
      int oraInizioFascia = trenoInizioFascia.getPassaggioAt(endStation).getArrivalTime();
      int oraFineFascia = trenoFineFascia.getPassaggioAt(endStation).getArrivalTime();
      int durataFascia = oraFineFascia - oraInizioFascia;
      // A window of zero is accepted; only a closing train that arrives earlier than the reference
      // train is rejected.
      if (durataFascia < 0) {
        throw new RuntimeException(
            "Last train '" + durationStr + "' before first train '" + referenceTrainNumber + "'");
      }
      duration = Duration.of(durataFascia, ChronoUnit.SECONDS);
    }
    Set<IDatiCategoriaTreno> categories = new HashSet<>();
    // Category names must match exactly, and repeated names collapse into a single set entry.
    for (String categoryStr : categoriesStr.split(FIELD_SEPARATOR_REGEX)) {
      if (!categoriaByName.containsKey(categoryStr)) {
        throw new RuntimeException(
            "Category not found for '" + categoryStr + "'");
      }
      categories.add(categoriaByName.get(categoryStr));
    }
    return new ReportInputTrainSet(itemName, startDate, endDate, startStation, endStation,
        trenoInizioFascia, duration, categories);
  }
}
