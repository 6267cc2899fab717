/*
 * Value key made of a line name, a track and a direction, with the direction defaulting to "N".
 * equals and hashCode both compare all three fields with null-safe checks, so instances with equal
 * fields match as hash keys, and toString joins the fields with hyphens, e.g. A-1-N. The fields
 * are public and mutable, so none of them must change while the object is a key in a hash
 * collection.
 */
package com.cymelia.importazioni;

class IDLinea
{
    public String nomeLinea;
    public String binario;
    public String direzione = "N";

    public IDLinea()
    {
    }

    @Override
    public String toString()
    {
        return nomeLinea + "-" + binario + "-" + direzione;
    }

    @Override
    public int hashCode()
    {
        int hash = 5;
        hash = 89 * hash + (this.nomeLinea != null ? this.nomeLinea.hashCode() : 0);
        hash = 89 * hash + (this.binario != null ? this.binario.hashCode() : 0);
        hash = 89 * hash + (this.direzione != null ? this.direzione.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final IDLinea other = (IDLinea) obj;
        if ((this.nomeLinea == null) ? (other.nomeLinea != null) : !this.nomeLinea.equals(other.nomeLinea))
        {
            return false;
        }
        if ((this.binario == null) ? (other.binario != null) : !this.binario.equals(other.binario))
        {
            return false;
        }
        if ((this.direzione == null) ? (other.direzione != null) : !this.direzione.equals(other.direzione))
        {
            return false;
        }
        return true;
    }
}
