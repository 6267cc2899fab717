/*
 * Serializable record of one arc crossed by a famiglia at a given passaggio, with its inverse arc.
 * It holds four nullable travel-time components, plus speeds and service codes for both
 * directions. The first four identifying fields and the travel times are public; the speeds and
 * codes are private behind accessors that only read or assign, with no checks. The copy
 * constructor copies all fourteen fields. The Integer and String values it shares are immutable,
 * so editing the copy never changes the original.
 */
package com.cymelia.strutture;

import java.io.Serializable;

public class DatiFamigliaPercorsoArco implements Serializable {

    public int             idFamiglia;
    public int             passaggio;
    public int             idArco;
    public int             idArcoInverso;
    /**
     * These travel times are boxed and may be null.
     */
    public Integer         tempoPercorrenzaMinimo;
    public Integer         tempoPercorrenzaAddizionale;
    public Integer         tempoPercorrenzaSupplementare;
    public Integer         tempoPercorrenzaUlteriore;
    /**
     * Each value below comes in a pair, one for the arc and one for the inverse arc.
     */
    private Integer         velocitaImpostazione;
    private Integer         velocitaImpostazioneInversa;
    private Integer         velocitaMassima;
    private Integer         velocitaMassimaInversa;
    private String         serviceCode;
    private String         serviceCodeInverso;

    public DatiFamigliaPercorsoArco() {
    }

    /**
     * Field-by-field copy used by DatiFamigliaPercorsoLocalita's copy constructor to give each
     * copied stop its own arc object.
     */
    public DatiFamigliaPercorsoArco(DatiFamigliaPercorsoArco o) {
        idFamiglia = o.idFamiglia;
        passaggio = o.passaggio;
        idArco = o.idArco;
        idArcoInverso = o.idArcoInverso;
        tempoPercorrenzaMinimo = o.tempoPercorrenzaMinimo;
        tempoPercorrenzaAddizionale = o.tempoPercorrenzaAddizionale;
        tempoPercorrenzaSupplementare = o.tempoPercorrenzaSupplementare;
        tempoPercorrenzaUlteriore = o.tempoPercorrenzaUlteriore;
        velocitaImpostazione = o.velocitaImpostazione;
        velocitaImpostazioneInversa = o.velocitaImpostazioneInversa;
        velocitaMassima = o.velocitaMassima;
        velocitaMassimaInversa = o.velocitaMassimaInversa;
        serviceCode = o.serviceCode;
        serviceCodeInverso = o.serviceCodeInverso;
    }

    public int getIDArco() {
        return idArco;
    }

    public int getIDArcoInverso() {
        return idArcoInverso;
    }

    public Integer getVelocitaImpostazione() {
        return velocitaImpostazione;
    }

    public void setVelocitaImpostazione(Integer velocitaImpostazione) {
        this.velocitaImpostazione = velocitaImpostazione;
    }

    public Integer getVelocitaImpostazioneInversa() {
        return velocitaImpostazioneInversa;
    }

    public void setVelocitaImpostazioneInversa(Integer velocitaImpostazioneInversa) {
        this.velocitaImpostazioneInversa = velocitaImpostazioneInversa;
    }

    public Integer getVelocitaMassima() {
        return velocitaMassima;
    }

    public void setVelocitaMassima(Integer velocitaMassima) {
        this.velocitaMassima = velocitaMassima;
    }

    public Integer getVelocitaMassimaInversa() {
        return velocitaMassimaInversa;
    }

    public void setVelocitaMassimaInversa(Integer velocitaMassimaInversa) {
        this.velocitaMassimaInversa = velocitaMassimaInversa;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getServiceCodeInverso() {
        return serviceCodeInverso;
    }

    public void setServiceCodeInverso(String serviceCodeInverso) {
        this.serviceCodeInverso = serviceCodeInverso;
    }
}
