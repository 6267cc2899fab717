/*
 * Time interval identified by its index, with bounds computed from a start time and a fixed width;
 * equality, hashing and ordering use only the index. MyTimeFormat lets a SimpleDateFormat pattern
 * read and write times given in seconds.
 */
package com.cymelia.diagrammaUtilizzo;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class Intervallo implements Comparable<Intervallo>
{
    private final int indiceIntervallo;
    private final int ampiezzaIntervallo;
    private final int tempoInizio;
    
    private MyTimeFormat dateFormatEnd;
    
    public Intervallo(int indiceIntervallo, int ampiezzaIntervallo, int tempoInizio, MyTimeFormat dateFormatEnd)
    {
        this.indiceIntervallo = indiceIntervallo;
        this.ampiezzaIntervallo = ampiezzaIntervallo;
        this.tempoInizio = tempoInizio;
        this.dateFormatEnd = dateFormatEnd;
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        hash = 41 * hash + this.indiceIntervallo;
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }
        if(obj == null)
        {
            return false;
        }
        if(getClass() != obj.getClass())
        {
            return false;
        }
        final Intervallo other = (Intervallo) obj;
        if(this.indiceIntervallo != other.indiceIntervallo)
        {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(Intervallo o)
    {
        // Subtracting the indexes orders intervals ascending by index.
        return indiceIntervallo-o.indiceIntervallo;
    }

    @Override
    public String toString()
    {
        // Example: start 21600, width 1800 and index 2 give k=25200 and an end of 27000, shown as
        // 07:00 - 07:30 with a pattern such as HH:mm.
        int k=tempoInizio+ampiezzaIntervallo*indiceIntervallo;
        return dateFormatEnd.format(k)+" - "+dateFormatEnd.format(k+ampiezzaIntervallo);
    }
    
    // ad hoc: SimpleDateFormat lavora su timestamp java in millisecondi, qui si usano secondi senza scostamento del fuso orario
    public static class MyTimeFormat
    {
        private final SimpleDateFormat timeFormatter;
        
    	public MyTimeFormat(String pattern)
    	{
    		timeFormatter=new SimpleDateFormat(pattern);
    	}
    	
    	public int parse(String s) throws ParseException
    	{
    		// Seconds are the parsed millisecond timestamp divided by 1000, plus the formatter's
    		// zone offset at the epoch, which undoes the local-time reading.
    		return (int)(timeFormatter.parse(s).getTime()/1000+timeFormatter.getTimeZone().getOffset(0L)/1000);
    	}
    	
    	public String format(long time)
    	{
    		// The reverse step: seconds become milliseconds minus the same offset, so the
    		// formatter's local time shows the original value.
    		return timeFormatter.format(time*1000L - timeFormatter.getTimeZone().getOffset(0L));
    	}
    }
}
