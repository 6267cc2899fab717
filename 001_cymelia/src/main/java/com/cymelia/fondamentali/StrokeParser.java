/*
 * Converts a BasicStroke to and from a one-line text form, "width, CAP_x, JOIN_y, miterLimit, d1;
 * d2, phase", and can rewrite the width in such text. toString writes this form and parse reads it
 * back. Dash values are separated by semicolons so that the six comma-separated fields stay
 * distinct.
 */
package com.cymelia.fondamentali;

import java.awt.BasicStroke;

public class StrokeParser {
    /**
     * Splits on commas into six fields, for example "2.0, CAP_ROUND, JOIN_MITER, 10.0, 4.0; 2.0,
     * 0.0". Unrecognised cap or join names fall back to butt and bevel. A missing field, a bad
     * number or values that BasicStroke rejects give null instead of an exception.
     */
    public static BasicStroke parse(String textStroke) {        
        if(textStroke==null) return null;
        BasicStroke stroke;
        try {
            String[] parts=textStroke.split(",");
            float width=Float.parseFloat(parts[0].trim());
            int capType=BasicStroke.CAP_BUTT;
            String capTypeS=parts[1].trim();
            if(capTypeS.equalsIgnoreCase("CAP_ROUND")) capType=BasicStroke.CAP_ROUND;
            if(capTypeS.equalsIgnoreCase("CAP_SQUARE")) capType=BasicStroke.CAP_SQUARE;
            int joinType=BasicStroke.JOIN_BEVEL;
            String joinTypeS=parts[2].trim();
            if(joinTypeS.equalsIgnoreCase("JOIN_MITER")) joinType=BasicStroke.JOIN_MITER;
            if(joinTypeS.equalsIgnoreCase("JOIN_ROUND")) joinType=BasicStroke.JOIN_ROUND;
            float miterlimit=Float.parseFloat(parts[3].trim());
            float dash[]=null;
            // A blank fifth field, which toString writes for a stroke without dashes, means a
            // solid line.
            if(!parts[4].trim().isEmpty()) {
                String[] s=parts[4].split(";");
                dash=new float[s.length];
                for(int x=0;x<s.length;x++) dash[x]=Float.parseFloat(s[x].trim());
            }
            float phase=Float.parseFloat(parts[5].trim());
            stroke=new BasicStroke(width,capType,joinType,miterlimit,dash,phase);
        }
        catch(Exception e) {
            return null;
        }
        return stroke;
    }
    
    /**
     * Reads only the first comma field. Unlike parse, it throws on null or unparsable text.
     */
    public static float getStrokeWidth(String textStroke) {
        return Float.parseFloat(textStroke.split(",")[0].trim());    
    }
    
    public static String setStrokeWidth(String textStroke,float width) {
        StringBuilder sb=new StringBuilder();
        // Limit -1 keeps trailing empty fields, so only the width changes. For example, width 3
        // turns "2.0, CAP_ROUND, ..." into "3.0, CAP_ROUND, ..." and the other fields keep their
        // spacing.
        String[] split=textStroke.split(",",-1);
        sb.append(width);
        for(int i=1;i<split.length;i++) {
            sb.append(",").append(split[i]);
        }
        return sb.toString();
    }
    
    public static String toString(BasicStroke stroke) {
        if(stroke==null) return null;
        String capType;
        switch(stroke.getEndCap()) {
            case BasicStroke.CAP_BUTT: capType="CAP_BUTT"; break;
            case BasicStroke.CAP_ROUND: capType="CAP_ROUND"; break;
            case BasicStroke.CAP_SQUARE: capType="CAP_SQUARE"; break;
            default: capType="CAP_BUTT"; break;
        }
        String joinType;
        switch(stroke.getLineJoin()) {
            case BasicStroke.JOIN_MITER: joinType="JOIN_MITER"; break;                
            case BasicStroke.JOIN_ROUND: joinType="JOIN_ROUND"; break;                
            case BasicStroke.JOIN_BEVEL: joinType="JOIN_BEVEL"; break;                
            default: joinType="JOIN_BEVEL"; break;
        }
        // Dash entries are joined with "; " and the last separator is removed, so {4, 2} gives
        // "4.0; 2.0". A stroke with no dash leaves this field empty.
        float dash[]=stroke.getDashArray();
        String dashS="";
        if(dash!=null) {            
            for(int x=0;x<dash.length;x++) {                
                dashS+=dash[x]+"; ";
            }
            dashS=dashS.substring(0,dashS.length()-2);
        }
        
        return stroke.getLineWidth()+", "+capType+", "+joinType+", "+stroke.getMiterLimit()+", "+dashS+", "+stroke.getDashPhase();
    }
}
