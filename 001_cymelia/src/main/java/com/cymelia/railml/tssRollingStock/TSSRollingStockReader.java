package com.cymelia.railml.tssRollingStock;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the rolling stock file of the simulator (rollingstock.dist), an XML file:
 * <pre>
 * &lt;rollingStock&gt;
 *   &lt;engine id="1" uuid="..." name="E464" code="E464" length="15.75" grossWeight="72" tareWeight="72" adhesiveWeight="72"&gt;
 *     &lt;tractiveEffort name="Electric"&gt;&lt;point speed="0" tractiveEffort="200000"/&gt;...&lt;/tractiveEffort&gt;
 *   &lt;/engine&gt;
 *   &lt;passengerWagon id="2" name="Vivalto" length="26.7" grossWeight="60" tareWeight="52" exportable="true"/&gt;
 *   &lt;freightWagon id="3" .../&gt;
 *   &lt;trainset id="10" uuid="..." name="E464+5V" maximumSpeed="160" speedType="..."&gt;
 *     &lt;part ref="1" count="1"/&gt;&lt;part ref="2" count="5"/&gt;
 *     &lt;uicBrakes bwp="120"/&gt;
 *   &lt;/trainset&gt;
 * &lt;/rollingStock&gt;
 * </pre>
 * Lengths are in metres, weights in tonnes, speeds in km/h, tractive efforts in N. A part refers
 * to a vehicle by its id, and the vehicles must come before the trainsets that use them.
 */
public class TSSRollingStockReader {

    /**
     * Vehicles by id, in file order.
     */
    public Map<String, Engine> engines = new LinkedHashMap<>();
    public Map<String, PassengerWagon> passengerWagons = new LinkedHashMap<>();
    public Map<String, FreightWagon> freightWagons = new LinkedHashMap<>();
    /**
     * Trainsets by UUID, the key that matches them to the trainsets of the scenario.
     */
    public HashMap<String, Trainset> trainsets = new HashMap<>();

    /**
     * Reads the file into the maps. It returns false when the file cannot be read or parsed; what
     * was read up to the error stays in the maps.
     */
    public boolean importa(File file) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser saxParser = factory.newSAXParser();
            saxParser.parse(file, new Handler());
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private Vehicle getVehicle(String id) {
        if (engines.containsKey(id))
            return engines.get(id);
        if (passengerWagons.containsKey(id))
            return passengerWagons.get(id);
        return freightWagons.get(id);
    }

    private static double leggiDouble(Attributes attr, String nome) {
        String s = attr.getValue(nome);
        return s == null || s.trim().isEmpty() ? 0 : Double.parseDouble(s.trim());
    }

    private static void leggiVehicle(Vehicle v, Attributes attr) {
        v.id = attr.getValue("id");
        v.uuid = attr.getValue("uuid");
        v.name = attr.getValue("name");
        v.code = attr.getValue("code");
        v.length = leggiDouble(attr, "length");
        v.grossWeight = leggiDouble(attr, "grossWeight");
        v.tareWeight = leggiDouble(attr, "tareWeight");
        v.exportable = !"false".equalsIgnoreCase(attr.getValue("exportable"));
    }

    private class Handler extends DefaultHandler {

        private Engine engine;
        private TractiveEffort tractiveEffort;
        private Trainset trainset;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
            switch (qName) {
                case "engine":
                    engine = new Engine();
                    leggiVehicle(engine, attr);
                    engine.adhesiveWeight = attr.getValue("adhesiveWeight") == null ? engine.grossWeight : leggiDouble(attr, "adhesiveWeight");
                    engines.put(engine.id, engine);
                    break;
                case "tractiveEffort":
                    tractiveEffort = new TractiveEffort();
                    tractiveEffort.name = attr.getValue("name");
                    if (engine != null)
                        engine.tractiveEfforts.add(tractiveEffort);
                    break;
                case "point":
                    if (tractiveEffort != null)
                        tractiveEffort.points.add(new TEPoint(leggiDouble(attr, "speed"), leggiDouble(attr, "tractiveEffort")));
                    break;
                case "passengerWagon": {
                    PassengerWagon w = new PassengerWagon();
                    leggiVehicle(w, attr);
                    passengerWagons.put(w.id, w);
                    break;
                }
                case "freightWagon": {
                    FreightWagon w = new FreightWagon();
                    leggiVehicle(w, attr);
                    freightWagons.put(w.id, w);
                    break;
                }
                case "trainset":
                    trainset = new Trainset();
                    trainset.id = attr.getValue("id");
                    trainset.uuid = attr.getValue("uuid");
                    trainset.name = attr.getValue("name");
                    trainset.maximumSpeed = leggiDouble(attr, "maximumSpeed");
                    trainset.speedTypeUUID = attr.getValue("speedType");
                    trainsets.put(trainset.uuid, trainset);
                    break;
                case "part":
                    if (trainset != null) {
                        Vehicle v = getVehicle(attr.getValue("ref"));
                        if (v == null)
                            throw new SAXException("Unknown vehicle " + attr.getValue("ref") + " in trainset " + trainset.name);
                        String count = attr.getValue("count");
                        trainset.parts.add(new Parts(v, count == null ? 1 : Integer.parseInt(count.trim())));
                    }
                    break;
                case "uicBrakes":
                    if (trainset != null)
                        trainset.brakes = new UICBrakes(leggiDouble(attr, "bwp"));
                    break;
                default:
                    break;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            switch (qName) {
                case "engine":
                    engine = null;
                    break;
                case "tractiveEffort":
                    tractiveEffort = null;
                    break;
                case "trainset":
                    trainset = null;
                    break;
                default:
                    break;
            }
        }
    }
}
