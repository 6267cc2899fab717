/*
 * SAX handler that picks one coordinate from a place-search XML reply, preferring station, then
 * city, then town, then village. Each place of a ranked type replaces the point unless a better
 * type has already been seen. After the first station, all later elements are ignored. Coordinates
 * come from the lat and lon attributes, with x as latitude and y as longitude.
 */
package com.cymelia.graforete2;

import java.awt.geom.Point2D;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class HandlerOSM extends DefaultHandler{
    
    boolean tipoStationTrovato = false;
    boolean tipoCityTrovato = false;
    boolean tipoTownTrovato = false;
    boolean tipoVillageTrovato = false;
    
    Point2D.Double p = null;
    
    
    // priority: station, then city, then town, then village
    @Override
    public void startElement(String uri, String localName, String qName,
        Attributes attributes) throws SAXException {
        // The first station found is final.
        if(tipoStationTrovato)
            return;
        if("place".equals(qName)){
            if("station".equals(attributes.getValue("type")))
                tipoStationTrovato=true;
            if("city".equals(attributes.getValue("type")))
                tipoCityTrovato=true;
            if("town".equals(attributes.getValue("type"))){
                tipoTownTrovato=true;
                // A town does not replace a city already found, and a village does not replace a
                // city or a town.
                if(tipoCityTrovato)
                    return;
            }
            if("village".equals(attributes.getValue("type"))){
                tipoVillageTrovato=true;
                if(tipoCityTrovato || tipoTownTrovato)
                    return;
            }

            // Other place types are ignored; only a ranked type
            // updates p, so a later unranked place cannot overwrite.
            String tipo = attributes.getValue("type");
            if(!("station".equals(tipo) || "city".equals(tipo) || "town".equals(tipo) || "village".equals(tipo)))
                return;
            
            try{
                // Missing or unparsable lat or lon attributes leave the previous point unchanged.
                p = new Point2D.Double(Double.parseDouble(attributes.getValue("lat")), Double.parseDouble(attributes.getValue("lon")));
            }
            catch(Exception ex){
            }
            
        }
    }
    
    /**
     * The result is null when no ranked place had readable coordinates.
     */
    protected Point2D.Double getCoordinate(){
        return p;
    }
        

}
