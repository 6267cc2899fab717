/*
 * Value key for one cell of the station matrix, made of an entry arc id, an exit arc id and a
 * passage type. equals, hashCode and compareTo all read the same three fields, so the class
 * behaves the same in hash maps and in sorted maps. A null passage type is stored as an empty
 * string. Instances are never changed after construction.
 */
package com.cymelia.fondamentali;

import java.util.Objects;

/*
Implementa la struttura dati per le coordinate della matrice di stazione
 */
public class CoordinateMatrice implements Comparable<CoordinateMatrice> 
{
    private Integer idArcoIngresso;
    private Integer idArcoUscita;
    private String tipoPassaggio;
    
    public CoordinateMatrice(Integer idArcoIngresso, Integer idArcoUscita, String tipoPassaggio)
    {
        this.idArcoIngresso = idArcoIngresso;
        this.idArcoUscita = idArcoUscita;
        // Storing an empty string instead of null means compareTo can call String.compareTo on
        // this field without a null check on either side.
        if (tipoPassaggio == null)
            this.tipoPassaggio = "";
        else
            this.tipoPassaggio = tipoPassaggio;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof CoordinateMatrice)
        {
            CoordinateMatrice cm = (CoordinateMatrice)o;
            return Objects.equals(cm.idArcoIngresso, idArcoIngresso) && Objects.equals(cm.idArcoUscita, idArcoUscita) &&  Objects.equals(cm.tipoPassaggio, tipoPassaggio);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // The hash mixes the same three fields that equals compares, so equal coordinates always
        // hash equally, which hash-based maps and sets rely on.
        int hash = 7;
        hash = 89 * hash + (this.idArcoIngresso != null ? this.idArcoIngresso.hashCode() : 0);
        hash = 89 * hash + (this.idArcoUscita != null ? this.idArcoUscita.hashCode() : 0);
        hash = 89 * hash + (this.tipoPassaggio != null ? this.tipoPassaggio.hashCode() : 0);
        return hash;
    }
       
    @Override
    public String toString()
    {
        return idArcoIngresso + "-" + idArcoUscita + "-" + tipoPassaggio;
    }

    @Override
    public int compareTo(CoordinateMatrice cm)
    {
        IntegerComparator ic = new IntegerComparator();
        // Ordering is by entry arc, then exit arc, then passage type, so 3-5-A sorts before 3-7-A,
        // which sorts before 4-1-A.
        int ret = ic.compare(idArcoIngresso, cm.idArcoIngresso);
        
        if (ret == 0)
        {
            ret = ic.compare(idArcoUscita, cm.idArcoUscita);
            if (ret == 0)
                return tipoPassaggio.compareTo(cm.tipoPassaggio);
        }
        
        return ret;
    }

    public Integer getIdArcoIngresso()
    {
        return idArcoIngresso;
    }

    public Integer getIdArcoUscita()
    {
        return idArcoUscita;
    }

    public String getTipoPassaggio()
    {
        return tipoPassaggio;
    }
}
