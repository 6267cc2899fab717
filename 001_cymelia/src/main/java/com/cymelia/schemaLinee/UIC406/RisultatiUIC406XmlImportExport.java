/*
 * Saves compression results to an XML file and reads them back. toXml wraps the configuration,
 * time interval, peak-hour flag and results in a ResultsBundle, where each Tratta is flattened
 * into locality, line and arc IDs plus readable descriptions, and writes the XML produced by the
 * shared MASTER. fromXml parses a file back into a bundle whose entries stay in serialized form
 * until getRisultatiCompressioneTratte resolves their IDs against the caller's arc, locality and
 * line maps.
 */
package com.cymelia.schemaLinee.UIC406;

import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiLinea;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TimeInterval;
import com.cyrilia.microaggr.UIC406.LineSectionResults;
import com.cyrilia.microaggr.UIC406.UIC406Configuration;
import com.cyrilia.microaggr.UIC406.UIC406ResultsXmlImportExport;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class RisultatiUIC406XmlImportExport {
    /**
     * One configured instance used by both toXml and fromXml, so reading relies on the same
     * aliases as writing.
     */
    private static RisultatiUIC406XStreamMaster MASTER = new RisultatiUIC406XStreamMaster();

    public static class RisultatiUIC406XStreamMaster extends UIC406ResultsXmlImportExport.UIC406XResultsStreamMaster {

        public RisultatiUIC406XStreamMaster() {
            super();
            // Permits reading back types in this package and its subpackages, where the bundle and
            // its nested serialized classes live.
            allowTypesByWildcard(new String[]{
                    "com.cymelia.schemaLinee.UIC406.**",
            });
            // Aliases fix the XML element names, so renaming a Java class does not change the
            // files, while changing an alias breaks files written with the previous name.
            alias("RisultatiUIC406", ResultsBundle.class);
            alias("RisultatiCompressioneTratta", SerializedRisultatiCompressioneTratta.class);
            alias("Tratta", SerializedTratta.class);
            alias("UIC406Configuration", UIC406Configuration.class);
            alias("TimeInterval", TimeInterval.class);
            alias("Date", Date.class);

            //UIC406Configuration
            aliasAttribute(UIC406Configuration.class, "fixDwellTimes", "fixDwellTimes");
            // Together with the call above, writes these configuration fields as attributes under
            // their own names instead of child elements.
            aliasAttribute(UIC406Configuration.class, "compressionStart", "compressionStart");
            aliasAttribute(UIC406Configuration.class, "compressionEnd", "compressionEnd");
            aliasAttribute(UIC406Configuration.class, "additionalTimeRate", "additionalTimeRate");

            aliasAttribute(SerializedTratta.class, "IDlocalita1", "IDlocalita1");
            aliasAttribute(SerializedTratta.class, "IDlocalita2", "IDlocalita2");
            aliasAttribute(SerializedTratta.class, "IDlinea", "IDlinea");
            // Bundle entries are written directly under the root element, without a wrapping list
            // element.
            addImplicitCollection(ResultsBundle.class, "risultatiCompressioneTratte");
        }
    }

    /**
     * Flat copy of a Tratta: the IDs are what deserialize resolves, while the description strings
     * are only for readers of the file.
     */
    private static class SerializedTratta {
        private final String localita1;
        private final String localita2;
        private final String linea;
        private final int IDlocalita1;
        private final int IDlocalita2;
        private final int IDlinea;
        private final List<Integer> idsArchiDritti;
        private final List<Integer> idsArchiInversi;

        private SerializedTratta(Tratta tratta, IDatiTipoCodice tipoCodice) {
            localita1 = tratta.getLocalita1().getDescrizione(tipoCodice);
            localita2 = tratta.getLocalita2().getDescrizione(tipoCodice);
            linea = tratta.getLinea().getDescrizione(tipoCodice);
            // Arc order is kept, so deserialize rebuilds both lists in the same order.
            idsArchiDritti = tratta.getArchiDritti().stream().map(datiArco-> datiArco.getID()).collect(Collectors.toList());
            idsArchiInversi = tratta.getArchiInversi().stream().map(datiArco-> datiArco.getID()).collect(Collectors.toList());
            IDlocalita1 = tratta.getLocalita1().getID();
            IDlocalita2 = tratta.getLocalita2().getID();
            IDlinea = tratta.getLinea().getID();
        }

        public static SerializedTratta serialize(Tratta tratta, IDatiTipoCodice tipoCodice) {
            return new SerializedTratta(tratta, tipoCodice);
        }

        /**
         * Resolves every stored ID through the maps and returns null if either locality, the line
         * or any arc is missing, so one unknown arc drops the whole tratta.
         */
        public Tratta deserialize(Map<Integer, DatiArco> mapArchi, Map<Integer, DatiLocalita> mapLocalita, Map<Integer, DatiLinea> mapLinee) {
            IDatiLocalita localita1 = mapLocalita.get(this.IDlocalita1);
            if (Objects.isNull(localita1)) {
                return null;
            }
            IDatiLocalita localita2 = mapLocalita.get(this.IDlocalita2);
            if (Objects.isNull(localita2)) {
                return null;
            }
            IDatiLinea linea = mapLinee.get(this.IDlinea);
            if (Objects.isNull(linea)) {
                return null;
            }
            LinkedList<IDatiArco> archiDritti = new LinkedList<>();
            for (int idArco : this.idsArchiDritti) {
                DatiArco datiArco = mapArchi.get(idArco);
                if (Objects.isNull(datiArco)) {
                    return null; // One of the arcos was not found
                }
                archiDritti.add(datiArco);
            }

            LinkedList<IDatiArco> archiInversi = new LinkedList<>();
            for (int idArco : this.idsArchiInversi) {
                DatiArco datiArco = mapArchi.get(idArco);
                if (Objects.isNull(datiArco)) {
                    return null;
                }
                archiInversi.add(datiArco);
            }

            return new Tratta(localita1, localita2, linea, archiDritti, archiInversi);
        }
    }


    /**
     * Keeps the LineSectionResults objects unchanged and flattens only the tratta.
     */
    private static class SerializedRisultatiCompressioneTratta {
        private final SerializedTratta tratta;
        private final LineSectionResults resultsDritti;
        private final LineSectionResults resultsInversi;

        private SerializedRisultatiCompressioneTratta(RisultatiCompressioneTratta risultatiCompressioneTratta, IDatiTipoCodice tipoCodice) {
            this.tratta = SerializedTratta.serialize(risultatiCompressioneTratta.getTratta(), tipoCodice);
            this.resultsDritti = risultatiCompressioneTratta.getResultsDritti();
            this.resultsInversi = risultatiCompressioneTratta.getResultsInversi();
        }

        public static SerializedRisultatiCompressioneTratta serialize(RisultatiCompressioneTratta risultatiCompressioneTratta, IDatiTipoCodice tipoCodice) {
            return new SerializedRisultatiCompressioneTratta(risultatiCompressioneTratta, tipoCodice);
        }

        /**
         * Returns null when the tratta cannot be resolved, so its results are dropped as well.
         */
        public RisultatiCompressioneTratta deserialize(Map<Integer, DatiArco> mapArchi, Map<Integer, DatiLocalita> mapLocalita, Map<Integer, DatiLinea> mapLinee) {
            Tratta tratta = this.tratta.deserialize(mapArchi, mapLocalita, mapLinee);
            if (Objects.nonNull(tratta)) {
                return new RisultatiCompressioneTratta(tratta, resultsDritti, resultsInversi);
            }
            return null;
        }
    }


    public static class ResultsBundle {
        private final TimeInterval timeInterval;
        private final UIC406Configuration configuration;
        private final boolean peakHour;
        /**
         * Filled at construction in the order of the given collection, with descriptions taken in
         * the given tipoCodice.
         */
        private final List<SerializedRisultatiCompressioneTratta> risultatiCompressioneTratte;


        public ResultsBundle(UIC406Configuration configuration, TimeInterval timeInterval, boolean peakHour, Collection<RisultatiCompressioneTratta> risultatiCompressioneTratte, IDatiTipoCodice tipoCodice) {
            this.timeInterval = timeInterval;
            this.configuration = configuration;
            this.peakHour = peakHour;
            this.risultatiCompressioneTratte = risultatiCompressioneTratte.stream().map(res -> SerializedRisultatiCompressioneTratta.serialize(res, tipoCodice)).collect(Collectors.toList());
        }

        public UIC406Configuration getConfiguration() {
            return configuration;
        }

        public TimeInterval getTimeInterval() {
            return timeInterval;
        }

        public boolean isPeakHour() {
            return peakHour;
        }

        public List<RisultatiCompressioneTratta> getRisultatiCompressioneTratte(Map<Integer, DatiArco> mapArchi, Map<Integer, DatiLocalita> mapLocalita, Map<Integer, DatiLinea> mapLinee) {
            // Builds a new list on each call; an entry that cannot be resolved appears as null, so
            // the list keeps the stored size and order.
            return this.risultatiCompressioneTratte.stream().map(serRes -> serRes.deserialize(mapArchi, mapLocalita, mapLinee)).collect(Collectors.toList());
        }
    }





    /**
     * Overwrites fileName with the whole XML string; an IOException is printed and not rethrown,
     * so the method returns normally either way.
     */
    public static void toXml(String fileName, UIC406Configuration config, TimeInterval timeInterval, boolean peakHour, Collection<RisultatiCompressioneTratta> results, IDatiTipoCodice tipoCodice) {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileName))) {
            writer.write(MASTER.toXML(new ResultsBundle(config, timeInterval, peakHour, results, tipoCodice)));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null if the file cannot be opened or read; the cast throws ClassCastException when
     * the parsed root is not a ResultsBundle.
     */
    public static ResultsBundle fromXml(String fileName, Map<Integer, DatiArco> mapArchi, Map<Integer, DatiLocalita> mapLocalita, Map<Integer, DatiLinea> mapLinee) {
        try (FileInputStream fis = new FileInputStream(new File(fileName))) {
            return (ResultsBundle) MASTER.fromXML(fis);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }


}
