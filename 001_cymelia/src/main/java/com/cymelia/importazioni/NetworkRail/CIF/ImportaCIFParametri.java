/*
 * Holds the options of one import run as a mutable bean: flags for what to import and write,
 * code-type objects, default code-type names, and filters on location ids and TOC values. Callers
 * set values through setters and the import reads them back. Nothing here validates or defaults
 * the code-type objects. The two filters treat null as accepting every value.
 */
package com.cymelia.importazioni.NetworkRail.CIF;

import com.google.common.collect.ImmutableSet;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.Collections;
import java.util.Set;

public class ImportaCIFParametri
{
	private boolean importaComposizioni;
	/**
	 * Boxed, so it can stay null, which is its starting value.
	 */
	private Integer giornataSelezionata;
	private boolean importaPiazzamenti;
	private boolean unisciTreniSimili;
	private boolean scriviStanox;
	private boolean scriviCRS;
	private boolean scriviDesc;
	private boolean importaConnections;
	private boolean importaSoloPassengerConnections;
	/**
	 * A plain int, so it reads 0 until set.
	 */
	private int runsAsRequiredCollectionId;
	/**
	 * Null means no location filter; see isLocalitaInteressante.
	 */
	private Set<Integer> idLocalitaInteressanti;
	private boolean verboseLog;
	private boolean modoRigoroso;
	/**
	 * Null means no TOC filter. Only the two TOC setters fill it, with a one-element set or an
	 * immutable copy.
	 */
	private Set<String> tocSelezionati;
	private boolean importaSoloPermanent;
	
	private IDatiTipoCodice tipoCodiceLocalita;
	private IDatiTipoCodice tipoCodiceCategoria;
	private IDatiTipoCodice tipoCodiceStanox;
	private IDatiTipoCodice tipoCodiceCRS;
	private IDatiTipoCodice tipoCodiceDesc;
	private IDatiTipoCodice tipoCodicePlatform;
	private IDatiTipoCodice tipoCodiceLinea;
	
	/**
	 * Default names for the three code types, kept until the matching setter replaces them.
	 */
	private String nomeTipoCodiceStanox = "STANOX";
	private String nomeTipoCodiceCrs = "CRS";
	private String nomeTipoCodiceDesc = "NLCDESC";
	
	private String tipoDescrizioneLoc = "TIPLOC code";

	public IDatiTipoCodice getTipoCodiceLocalita()
	{
		return tipoCodiceLocalita;
	}
	
	/**
	 * Reads the ID through the stored object, so it throws NullPointerException if
	 * setTipoCodiceLocalita was never called; each getIdTipoCodice accessor below behaves the same
	 * way with its own field.
	 */
	public int getIdTipoCodiceLocalita()
	{
		return tipoCodiceLocalita.getID();
	}
	
	public void setTipoCodiceLocalita(IDatiTipoCodice tipoCodiceLocalita)
	{
		this.tipoCodiceLocalita = tipoCodiceLocalita;
	}

	public IDatiTipoCodice getTipoCodiceCategoria()
	{
		return tipoCodiceCategoria;
	}
	
	public int getIdTipoCodiceCategoria()
	{
		return tipoCodiceCategoria.getID();
	}
	
	public void setTipoCodiceCategoria(IDatiTipoCodice tipoCodiceCategoria)
	{
		this.tipoCodiceCategoria = tipoCodiceCategoria;
	}

	public IDatiTipoCodice getTipoCodiceStanox()
	{
		return tipoCodiceStanox;
	}
	
	public int getIdTipoCodiceStanox()
	{
		return tipoCodiceStanox.getID();
	}
	
	public void setTipoCodiceStanox(IDatiTipoCodice tipoCodiceStanox)
	{
		this.tipoCodiceStanox = tipoCodiceStanox;
	}

	public IDatiTipoCodice getTipoCodiceCRS()
	{
		return tipoCodiceCRS;
	}
	
	public int getIdTipoCodiceCRS()
	{
		return tipoCodiceCRS.getID();
	}
	
	public void setTipoCodiceCRS(IDatiTipoCodice tipoCodiceCRS)
	{
		this.tipoCodiceCRS = tipoCodiceCRS;
	}

	public IDatiTipoCodice getTipoCodiceDesc()
	{
		return tipoCodiceDesc;
	}
	
	public int getIdTipoCodiceDesc()
	{
		return tipoCodiceDesc.getID();
	}
	
	public void setTipoCodiceDesc(IDatiTipoCodice tipoCodiceDesc)
	{
		this.tipoCodiceDesc = tipoCodiceDesc;
	}

	public IDatiTipoCodice getTipoCodicePlatform()
	{
		return tipoCodicePlatform;
	}
	
	public int getIdTipoCodicePlatform()
	{
		return tipoCodicePlatform.getID();
	}
	
	public void setTipoCodicePlatform(IDatiTipoCodice tipoCodicePlatform)
	{
		this.tipoCodicePlatform = tipoCodicePlatform;
	}

	public IDatiTipoCodice getTipoCodiceLinea()
	{
		return tipoCodiceLinea;
	}
	
	public int getIdTipoCodiceLinea()
	{
		return tipoCodiceLinea.getID();
	}
	
	public void setTipoCodiceLinea(IDatiTipoCodice tipoCodiceLinea)
	{
		this.tipoCodiceLinea = tipoCodiceLinea;
	}

	public String getNomeTipoCodiceStanox()
	{
		return nomeTipoCodiceStanox;
	}

	public void setNomeTipoCodiceStanox(String nomeTipoCodiceStanox)
	{
		this.nomeTipoCodiceStanox = nomeTipoCodiceStanox;
	}

	public String getNomeTipoCodiceCrs()
	{
		return nomeTipoCodiceCrs;
	}

	public void setNomeTipoCodiceCrs(String nomeTipoCodiceCrs)
	{
		this.nomeTipoCodiceCrs = nomeTipoCodiceCrs;
	}

	public String getNomeTipoCodiceDesc()
	{
		return nomeTipoCodiceDesc;
	}

	public void setNomeTipoCodiceDesc(String nomeTipoCodiceDesc)
	{
		this.nomeTipoCodiceDesc = nomeTipoCodiceDesc;
	}

	public boolean isImportaComposizioni()
	{
		return importaComposizioni;
	}

	public void setImportaComposizioni(boolean importaComposizioni)
	{
		this.importaComposizioni = importaComposizioni;
	}

	public Integer getGiornataSelezionata()
	{
		return giornataSelezionata;
	}

	public void setGiornataSelezionata(Integer giornataSelezionata)
	{
		this.giornataSelezionata = giornataSelezionata;
	}

	public String getTipoDescrizioneLoc()
	{
		return tipoDescrizioneLoc;
	}

	public void setTipoDescrizioneLoc(String tipoDescrizioneLoc)
	{
		this.tipoDescrizioneLoc = tipoDescrizioneLoc;
	}

	public boolean isImportaPiazzamenti() {
		return importaPiazzamenti;
	}

	public void setImportaPiazzamenti(boolean importaPiazzamenti) {
		this.importaPiazzamenti = importaPiazzamenti;
	}
	
	public boolean isUnisciTreniSimili()
	{
		return unisciTreniSimili;
	}
	
	public void setUnisciTreniSimili(boolean unisciTreniSimili)
	{
		this.unisciTreniSimili = unisciTreniSimili;
	}
	
	public boolean isScriviStanox()
	{
		return scriviStanox;
	}
	
	public void setScriviStanox(boolean scriviStanox)
	{
		this.scriviStanox = scriviStanox;
	}
	
	public boolean isScriviCRS()
	{
		return scriviCRS;
	}
	
	public void setScriviCRS(boolean scriviCRS)
	{
		this.scriviCRS = scriviCRS;
	}
	
	public boolean isScriviDesc()
	{
		return scriviDesc;
	}
	
	public void setScriviDesc(boolean scriviDesc)
	{
		this.scriviDesc = scriviDesc;
	}
	
	public boolean isImportaConnections()
	{
		return importaConnections;
	}
	
	public void setImportaConnections(boolean importaConnections)
	{
		this.importaConnections = importaConnections;
	}
	
	public boolean isImportaSoloPassengerConnections()
	{
		return importaSoloPassengerConnections;
	}
	
	public void setImportaSoloPassengerConnections(boolean importaSoloPassengerConnections)
	{
		this.importaSoloPassengerConnections = importaSoloPassengerConnections;
	}
	
	public int getRunsAsRequiredCollectionId()
	{
		return runsAsRequiredCollectionId;
	}
	
	public void setRunsAsRequiredCollectionId(int runsAsRequiredCollectionId)
	{
		this.runsAsRequiredCollectionId = runsAsRequiredCollectionId;
	}
	
	/**
	 * A null set admits every id, while an empty set admits none. The int is boxed to Integer for
	 * the lookup.
	 */
	public boolean isLocalitaInteressante(int idLocalita)
	{
		return idLocalitaInteressanti == null || idLocalitaInteressanti.contains(idLocalita);
	}
	
	public Set<Integer> getIdLocalitaInteressanti()
	{
		return idLocalitaInteressanti;
	}
	
	/**
	 * Keeps the caller's set itself rather than a copy, so later changes to that set change the
	 * filter.
	 */
	public void setIdLocalitaInteressanti(Set<Integer> idLocalitaInteressanti)
	{
		this.idLocalitaInteressanti = idLocalitaInteressanti;
	}
	
	public boolean isVerboseLog()
	{
		return verboseLog;
	}
	
	public void setVerboseLog(boolean verboseLog)
	{
		this.verboseLog = verboseLog;
	}

	public boolean isModoRigoroso()
	{
		return modoRigoroso;
	}
	
	public void setModoRigoroso(boolean modoRigoroso)
	{
		this.modoRigoroso = modoRigoroso;
	}
	
	/**
	 * Despite the singular name, returns the whole set, or null when no TOC filter was set.
	 */
	public Set<String> getTocSelezionato()
	{
		return tocSelezionati;
	}

	/**
	 * Replaces any earlier selection with an immutable one-element set. Collections.singleton
	 * accepts null, giving a set whose only member is null.
	 */
	public void setTocSelezionato(String tocSelezionato) {
		this.tocSelezionati = Collections.singleton(tocSelezionato);
	}

	/**
	 * ImmutableSet.copyOf takes a snapshot, so later changes to the source do not reach the
	 * filter. It throws NullPointerException on a null source or a null element.
	 */
	public void setTocSelezionati(Iterable<String> tocSelezionati) {
		this.tocSelezionati = ImmutableSet.copyOf(tocSelezionati);
	}

	/**
	 * For example, after setTocSelezionato with one code, only that exact string returns true;
	 * with no selection, every value is accepted.
	 */
	public boolean isTocInteressante(String toc) {
		return tocSelezionati == null || tocSelezionati.contains(toc);
	}

	public boolean isImportaSoloPermanent() {
		return importaSoloPermanent;
	}

	public void setImportaSoloPermanent(boolean importaSoloPermanent) {
		this.importaSoloPermanent = importaSoloPermanent;
	}
}
