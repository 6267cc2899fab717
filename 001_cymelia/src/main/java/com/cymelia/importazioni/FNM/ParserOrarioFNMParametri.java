/*
 * Holds the settings for the FNM timetable parser: which localities to keep, verbose logging and
 * strict mode flags, and five code-type descriptors. The object starts empty and is filled through
 * setters. Both flags default to false, and every descriptor and the locality set start as null.
 */
package com.cymelia.importazioni.FNM;

import com.cymelia.strutture.IDatiTipoCodice;

import java.util.Set;

public class ParserOrarioFNMParametri {
    /**
     * When null, no filter applies and every locality counts as interesting.
     */
    private Set<Integer> idLocalitaInteressanti;
    private boolean verboseLog;
    private boolean modoRigoroso;

    private IDatiTipoCodice tipoCodiceLocalita;
    private IDatiTipoCodice tipoCodiceBinario;
    private IDatiTipoCodice tipoCodiceLinea;
    private IDatiTipoCodice tipoCodiceCategoria;
    private IDatiTipoCodice tipoCodiceDesc;
    
    

    public ParserOrarioFNMParametri() {
    }

    public IDatiTipoCodice getTipoCodiceLocalita() {
        return tipoCodiceLocalita;
    }

    /**
     * Reads the id from the descriptor, so setTipoCodiceLocalita must be called first or this
     * throws NullPointerException. The other getIdTipoCodice methods follow the same rule for
     * their own descriptors.
     */
    public int getIdTipoCodiceLocalita() {
        return tipoCodiceLocalita.getID();
    }
    
    public void setTipoCodiceLocalita(IDatiTipoCodice tipoCodiceLocalita) {
        this.tipoCodiceLocalita = tipoCodiceLocalita;
    }

    public IDatiTipoCodice getTipoCodiceBinario() {
        return tipoCodiceBinario;
    }

    public int getIdTipoCodiceBinario() {
        return tipoCodiceBinario.getID();
    }
    
    public void setTipoCodiceBinario(IDatiTipoCodice tipoCodiceBinario) {
        this.tipoCodiceBinario = tipoCodiceBinario;
    }

    public IDatiTipoCodice getTipoCodiceLinea() {
        return tipoCodiceLinea;
    }

    public int getIdTipoCodiceLinea() {
        return tipoCodiceLinea.getID();
    }
    
    public void setTipoCodiceLinea(IDatiTipoCodice tipoCodiceLinea) {
        this.tipoCodiceLinea = tipoCodiceLinea;
    }

    public IDatiTipoCodice getTipoCodiceCategoria() {
        return tipoCodiceCategoria;
    }

    public int getIdTipoCodiceCategoria() {
        return tipoCodiceCategoria.getID();
    }
    
    public void setTipoCodiceCategoria(IDatiTipoCodice tipoCodiceCategoria) {
        this.tipoCodiceCategoria = tipoCodiceCategoria;
    }

    public IDatiTipoCodice getTipoCodiceDesc() {
        return tipoCodiceDesc;
    }

    public int getIdTipoCodiceDesc() {
        return tipoCodiceDesc.getID();
    }
    
    public void setTipoCodiceDesc(IDatiTipoCodice tipoCodiceDesc) {
        this.tipoCodiceDesc = tipoCodiceDesc;
    }

    /**
     * Example: with the set {5, 7}, locality 5 passes and 6 does not. With a null set, both pass.
     */
    public boolean isLocalitaInteressante(int idLocalita) {
        return idLocalitaInteressanti == null || idLocalitaInteressanti.contains(idLocalita);
    }

    public Set<Integer> getIdLocalitaInteressanti() {
        return idLocalitaInteressanti;
    }

    /**
     * The given set is stored as is, so later changes the caller makes to it affect
     * isLocalitaInteressante.
     */
    public void setIdLocalitaInteressanti(Set<Integer> idLocalitaInteressanti) {
        this.idLocalitaInteressanti = idLocalitaInteressanti;
    }

    public boolean isVerboseLog() {
        return verboseLog;
    }

    public void setVerboseLog(boolean verboseLog) {
        this.verboseLog = verboseLog;
    }

    public boolean isModoRigoroso() {
        return modoRigoroso;
    }

    public void setModoRigoroso(boolean modoRigoroso) {
        this.modoRigoroso = modoRigoroso;
    }

    
}
