/*
 * SAX handler that pulls a latitude and a longitude out of a geocoding XML reply. It tracks
 * whether parsing is inside a location element and, within it, inside lat or lng. It buffers their
 * text and parses it into a double when each element closes. At the end of the document the two
 * values become a point with x as latitude and y as longitude. Later location elements overwrite
 * earlier values, so the last one read wins.
 */
package com.cymelia.graforete2;

import java.awt.geom.Point2D;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class HandlerGMaps extends DefaultHandler{
    
    
    boolean isLocation = false;
    boolean isLat = false;
    boolean isLon = false;
    
    Double lat = null;
    Double lon = null;
    Point2D.Double p = null;
    StringBuilder text = new StringBuilder();

    @Override
    public void startElement(String uri, String localName, String qName,
        Attributes attributes) throws SAXException {
        if("location".equals(qName))
            isLocation = true;
        if(isLocation){
            // The buffer is cleared when each lat or lng starts, so text from the previous element
            // is not mixed in.
            if("lat".equals(qName) || "lng".equals(qName))
                text.setLength(0);
            if("lat".equals(qName))
                isLat = true;
            if("lng".equals(qName))
                isLon = true;
        }
    }

    @Override
    public void characters(char ch[], int start, int length)
        throws SAXException {
        
        // Text may come in several chunks; they are collected here and parsed when the element ends.
        if(!(isLat || isLon))
            return;
        
        // The chunk is copied out of the parser's array before being appended.
        char[] chars = new char[length];
        for(int i=0; i<length; i++)
            chars[i] = ch[start+i];
        text.append(chars);
        
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    throws SAXException {
        if("location".equals(qName))
            isLocation = false;
        if(isLocation){
            try{
                if(isLat && "lat".equals(qName))
                    lat = Double.parseDouble(text.toString());
                if(isLon && "lng".equals(qName))
                    lon = Double.parseDouble(text.toString());
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
            if("lat".equals(qName))
                isLat = false;
            if("lng".equals(qName))
                isLon = false;
        }
    }
    
    @Override
    public void endDocument() throws SAXException {
        // missing lat or lon leaves the point null
        try{
            // Unboxing a null lat or lon throws, the exception is swallowed, and p stays null.
            p = new Point2D.Double(lat, lon);
        }catch(Exception ex){
        }
        super.endDocument();
    }
    
    /**
     * The point is only meaningful after parsing has finished.
     */
    protected Point2D.Double getCoordinate(){
        return p;
    }
            
            
}
