package com.cymelia.circolato.qualita;

import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiScenario;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Scenario on the running data collected in the database: the days from fromDate to toDate, both
 * included (dd/MM/yyyy), whose day of the week is selected.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AnalisiRitardiScenarioDatabase extends BaseAnalisiRitardiScenario {

    /**
     * fromDate and toDate are kept as text in this pattern; text in any other form makes
     * LocalDate.parse throw.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private String fromDate;
    private String toDate;
    /**
     * Every day of the week is selected by default. The set itself is never replaced; the setter
     * only changes its content.
     */
    private final Set<DayOfWeek> daysOfWeek = EnumSet.allOf(DayOfWeek.class);

    @Override
    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    @Override
    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public Set<DayOfWeek> getDaysOfWeek() {
        // The live set is returned, so changes made through it apply to the scenario.
        return daysOfWeek;
    }

    public void setDaysOfWeek(Set<DayOfWeek> daysOfWeek) {
        this.daysOfWeek.clear();
        this.daysOfWeek.addAll(daysOfWeek);
    }

    /**
     * The selected days of the week, e.g. "Mon, Tue, Sat".
     */
    @Override
    public String getDetails() {
        // Enum order, Monday first, with English short names whatever the default locale.
        return daysOfWeek.stream().sorted()
                .map(d -> d.getDisplayName(TextStyle.SHORT, Locale.ENGLISH))
                .collect(Collectors.joining(", "));
    }

    /**
     * Days of the range whose day of the week is selected.
     */
    @Override
    public int getDaysCount() {
        int count = 0;
        // A toDate before fromDate gives 0.
        final LocalDate last = LocalDate.parse(toDate, DATE_FORMAT);
        for (LocalDate d = LocalDate.parse(fromDate, DATE_FORMAT); !d.isAfter(last); d = d.plusDays(1)) {
            if (daysOfWeek.contains(d.getDayOfWeek())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Deviations of the train at the given occurrence of the station: arrival, departure or extra
     * dwell (departure minus arrival deviation).
     */
    @Override
    public SortedMap<Integer, Integer> getOccorrenzeDeviazione(InterfacciaOrario io, DatiScenario ds, DBConnector db,
            String trainNumber, int idLocalita, int occorrenza, Event event, ErrorSink errorSink) {
        final IDTreno idTreno = io.getTreni().getIDTrenoDaNumero(trainNumber);
        if (idTreno == null) {
            errorSink.publishError("unknown train " + trainNumber);
            return new TreeMap<>();
        }
        final int passaggio = getPassaggio(io, idTreno, idLocalita, occorrenza);
        if (passaggio < 0) {
            errorSink.publishError("train " + trainNumber + " does not call");
            return new TreeMap<>();
        }
        // Any event other than DEPARTURE or ARRIVAL is queried with code 3.
        final int tipoQuery;
        switch (event) {
            case DEPARTURE:
                tipoQuery = 1;
                break;
            case ARRIVAL:
                tipoQuery = 2;
                break;
            default:
                tipoQuery = 3;
                break;
        }
        // Day indexes from the start of the scenario; dates before it give negative indexes.
        final int giornoInizio = getGiorno(ds, fromDate);
        final int giornoFine = getGiorno(ds, toDate);
        return db.leggiCircolato(idTreno, passaggio, tipoQuery, giornoInizio, giornoFine, getGiornateOK(ds, giornoInizio, giornoFine));
    }

    /**
     * Deviations of the running time of the train from its departure at the first station to its
     * arrival at the second.
     */
    @Override
    public SortedMap<Integer, Integer> getOccorrenzeDeviazione(InterfacciaOrario io, DatiScenario ds, DBConnector db,
            String trainNumber, int idLocalitaDa, int occorrenzaDa, int idLocalitaA, int occorrenzaA, ErrorSink errorSink) {
        final IDTreno idTreno = io.getTreni().getIDTrenoDaNumero(trainNumber);
        if (idTreno == null) {
            errorSink.publishError("unknown train " + trainNumber);
            return new TreeMap<>();
        }
        final int passaggioDa = getPassaggio(io, idTreno, idLocalitaDa, occorrenzaDa);
        final int passaggioA = getPassaggio(io, idTreno, idLocalitaA, occorrenzaA);
        if (passaggioDa < 0 || passaggioA < 0) {
            errorSink.publishError("train " + trainNumber + " does not call");
            return new TreeMap<>();
        }
        final int giornoInizio = getGiorno(ds, fromDate);
        final int giornoFine = getGiorno(ds, toDate);
        // The smaller passage is passed first, whatever order the two stations were given in.
        return db.leggiPercorrenza(idTreno, Math.min(passaggioDa, passaggioA), Math.max(passaggioDa, passaggioA),
                giornoInizio, giornoFine, getGiornateOK(ds, giornoInizio, giornoFine));
    }

    /**
     * Passage of the train at the occurrence-th call at the station, -1 when there is none.
     */
    private static int getPassaggio(InterfacciaOrario io, IDTreno idTreno, int idLocalita, int occorrenza) {
        final List<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idTreno);
        int trovate = 0;
        if (percorso != null) {
            for (DatiPercorsoLocalita dpl : percorso) {
                // occorrenza counts from 1, so 0 or a negative value never matches. Only calls at
                // the station advance the count.
                if (dpl.idLocalita == idLocalita && ++trovate == occorrenza) {
                    return dpl.passaggio;
                }
            }
        }
        return -1;
    }

    /**
     * Day index of the date from the start of the scenario.
     */
    private static int getGiorno(DatiScenario ds, String data) {
        // Midnight of the date in the JVM's default time zone.
        final Date date = Date.from(LocalDate.parse(data, DATE_FORMAT).atStartOfDay(ZoneId.systemDefault()).toInstant());
        return CalcoliDate.differenzaDate(ds.dataInizio, date);
    }

    private boolean[] getGiornateOK(DatiScenario ds, int giornoInizio, int giornoFine) {
        // One flag per day from giornoInizio; an end before the start gives an empty array.
        final boolean[] giornateOK = new boolean[Math.max(0, giornoFine - giornoInizio + 1)];
        // Day of the week of the scenario's first day, counted from 0 for Monday.
        final int primoGiorno = CalcoliDate.calcolaGiornoSettimanale(ds.dataInizio, 0);
        for (int i = 0; i < giornateOK.length; i++) {
            // Day i of the range falls on weekday (primoGiorno + giornoInizio + i) mod 7, plus 1
            // because DayOfWeek.of takes 1 to 7. floorMod keeps negative day indexes in range. A
            // start on Wednesday (2) with giornoInizio 5 and i 0 gives 7 mod 7 = 0, Monday.
            giornateOK[i] = daysOfWeek.contains(DayOfWeek.of(Math.floorMod(primoGiorno + giornoInizio + i, 7) + 1));
        }
        return giornateOK;
    }
}
