/*
 * Geocodes a free-text place description to a single point by querying one of two web services and
 * parsing the XML reply with a SAX handler. Each public method builds the query URL and, when a
 * bounding box is given, limits the search to it. It then opens the connection with fixed timeouts
 * and streams the reply into a handler, and returns the point that handler collected. Both methods
 * switch off external entity resolution on the parser factory before creating the parser. Any I/O,
 * parser-setup or parse error yields null, and so does a reply in which the handler found no
 * usable point.
 */
package com.cymelia.graforete2;

import com.cymelia.fondamentali.URLBuilder;
import com.cymelia.fondamentali.grafica.layers.geo.BoundingBox;

import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CoordinatesDownloader {


    /**
     * The returned point carries latitude in x and longitude in y, as the handler fills it.
     */
    public static Point2D.Double getCoordinateLocalitaOSM(String descrizione, BoundingBox bb){
        try {
            String query = INDIRIZZO_OSM+ URLEncoder.encode(descrizione, "utf-8");
            if(bb != null)
                query = query + "&bounded=1&viewbox="+bb.west+","+bb.north+","+bb.east+","+bb.south;
            URLConnection yc = URLBuilder.create(query);
            yc.setConnectTimeout(CONNECT_TIMEOUT_MS);
            yc.setReadTimeout(READ_TIMEOUT_MS);
            BufferedReader in = new BufferedReader(new InputStreamReader(yc.getInputStream()));
            InputSource inputSource = new InputSource(in);
            SAXParserFactory spfac = SAXParserFactory.newInstance();
            // This must run before newSAXParser, because the parser takes its features from the
            // factory when it is created.
            disabilitaEntitaEsterne(spfac);
            SAXParser sp = spfac.newSAXParser();
            HandlerOSM gestore = new HandlerOSM();
            sp.parse(inputSource, gestore);
            in.close();
            if(gestore.getCoordinate() != null){
                System.out.println("coordinate di " + descrizione + ": lat " + gestore.getCoordinate().x + ", lon " + gestore.getCoordinate().y);
            }
            // The result is null when the reply held no place of a ranked type with readable
            // coordinates.
            return gestore.getCoordinate();
        } catch (IOException | ParserConfigurationException | SAXException ex) {
            return null;
        }
    }


    public static Point2D.Double getCoordinateLocalitaGMaps(String descrizione, BoundingBox bb){
        try {
            String query = INDIRIZZO_GMAPS + URLEncoder.encode(descrizione, "utf-8");
            if(bb != null)
                query = query + "&bounds=" + bb.south + "," + bb.west + "|" + bb.north + "," + bb.east;
            URLConnection yc = URLBuilder.create(query);
            yc.setConnectTimeout(CONNECT_TIMEOUT_MS);
            yc.setReadTimeout(READ_TIMEOUT_MS);
            BufferedReader in = new BufferedReader(new InputStreamReader(yc.getInputStream()));
            InputSource inputSource = new InputSource(in);
            SAXParserFactory spfac = SAXParserFactory.newInstance();
            disabilitaEntitaEsterne(spfac);
            SAXParser sp = spfac.newSAXParser();
            // This handler reads the lat and lng children of a location element instead of
            // attributes.
            HandlerGMaps gestore = new HandlerGMaps();
            sp.parse(inputSource, gestore);
            in.close();
            if(gestore.getCoordinate() != null){
                System.out.println("coordinate di " + descrizione + ": lat " + gestore.getCoordinate().x + ", lon " + gestore.getCoordinate().y);
            }
            return gestore.getCoordinate();
        } catch (IOException | ParserConfigurationException | SAXException ex) {
            return null;
        }
    }

    // Remote XML must not resolve external entities; unsupported features are ignored
    private static void disabilitaEntitaEsterne(SAXParserFactory spfac){
        try {
            spfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException | SAXException ex) {
        }
    }


    /**
     * Query prefix; the description is appended URL-encoded in UTF-8, so "Roma Termini" becomes
     * "Roma+Termini".
     */
    private static String INDIRIZZO_OSM = "http://nominatim.openstreetmap.org/search?format=xml&q=";

    private static String INDIRIZZO_GMAPS = "http://maps.googleapis.com/maps/api/geocode/xml?address=";

    /**
     * Both timeouts are 10 s in milliseconds, one applied to connecting and the other to each
     * read.
     */
    private static int CONNECT_TIMEOUT_MS = 10000;

    private static int READ_TIMEOUT_MS = 10000;

}
