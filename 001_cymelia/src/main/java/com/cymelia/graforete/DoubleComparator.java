package com.cymelia.graforete;

import java.util.Comparator;

/**
 * Questo comparatore confronta come double i valori rappresentati come stringhe. Serve per poter ordinare double nelle
 * tabelle.
 * 
 */
public class DoubleComparator<E>
    implements
        Comparator<E>
{
    /**
     * When true, "." is read as the thousands separator and "," as the decimal mark; when false,
     * "," is the thousands separator.
     */
    private boolean italiano;

    public DoubleComparator( boolean italiano )
    {// indica che i double si rappresentano secondo i canoni italiani (separazione decimali con ",")
        this.italiano = italiano;
    }

    /**
     * @param o1
     * @param o2
     * @return l'intero risultante
     */
    @Override
    public int compare( Object o1, Object o2 )
    {
        String ns1 = null;
        String ns2 = null;

        if ( this.italiano ) // Italiano
        {
            // Example: "1.234,5" becomes "1234.5". Any dot is removed before the comma becomes a
            // dot, so the two steps must stay in this order.
            ns1 = o1.toString().replace( ".", "" ).replace( ",", "." );
            ns2 = o2.toString().replace( ".", "" ).replace( ",", "." );
        }
        else
        // Inglese
        {
            ns1 = o1.toString().replace( ",", "" );
            ns2 = o2.toString().replace( ",", "" );
        }

        // prova a parsare il primo
        try
        {
            // Values that do not parse sort after numbers; two non-numbers compare
            // case-insensitively.
            Double.parseDouble( ns1 );
        }
        catch ( NumberFormatException ex )
        { // se non ci riesce, prova a parsare il secondo
            try
            {
                Double.parseDouble( ns2 );
                // Se il secondo parsa, allora ritorno che shifta in basso il primo
                return 1;
            }
            catch ( NumberFormatException ex1 )
            { // se neanche il secondo parsa, comparo dunque i due stringhe
                return String.CASE_INSENSITIVE_ORDER.compare( ns1, ns2 );
            }
        }
        // Se arriva qui, il primo parsa

        // E se anche il secondo parsa, confrontali normalmente
        try
        {
            double i1 = Double.parseDouble( ns1 );
            double i2 = Double.parseDouble( ns2 );
            // Plain < and > checks; NaN on either side falls through to 0, i.e. equal.
            if ( i1 < i2 )
            {
                return -1;
            }
            else if ( i1 > i2 )
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }
        catch ( NumberFormatException ex1 )
        {
            return -1;// se il secondo non parsa, il primo (numero) va prima
        }
    }// FINE compare
}// FINE DoubleComparator
