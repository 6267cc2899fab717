/*
 * A mutable pair of an int daPassaggio and a String nome, set by the constructor and changeable
 * through setters, with no validation or equality of its own.
 */
package com.cymelia.automaticTimetabling;

public class XSAutoTTComposizioneFamiglia {
    private int daPassaggio;
    private String nome;

    public XSAutoTTComposizioneFamiglia(int daPassaggio, String nome) {
        this.daPassaggio = daPassaggio;
        this.nome = nome;
    }

    public int getDaPassaggio() {
        return daPassaggio;
    }

    public void setDaPassaggio(int daPassaggio) {
        this.daPassaggio = daPassaggio;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

}
