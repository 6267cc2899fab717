/*
 * Holds a train bundle's id, colour, name and folder. Equality and hashing depend only on the id,
 * while ordering depends on folder and then name.
 */
package com.cymelia.micro.distribuzioni;

import java.awt.Color;

/**
 * Dati di un bundle di treni 
 */
public class DatiTrainBundle implements Comparable<DatiTrainBundle> {

	private final int bundleId;
	public Color colore;
	public String nome;
	public String folder;
	
	public DatiTrainBundle(int bundleId) {
		this.bundleId = bundleId;				
	}

	public int getBundleId() {
		return bundleId;
	}

	/**
	 * Bundles with a folder sort first, ordered by folder ignoring case. Within a folder, bundles
	 * with a name sort first, ordered by name ignoring case. For example, folder "a" sorts before
	 * "B", and two bundles with neither folder nor name compare as 0 whatever their ids.
	 */
	@Override
	public int compareTo(DatiTrainBundle o) {
		// no folder or folder+no nome > w. folder+nome
		if (o.folder == null && folder != null) {
			return -1;
		}
		
		if (folder == null && o.folder != null) {
			return 1;
		}
		
		int compFolder = folder == null ? 0 : folder.compareToIgnoreCase(o.folder);
		if (compFolder != 0) {
			return compFolder;
		}
		
		if (o.nome == null && nome != null) {
			return -1;
		}
		
		if (nome == null) {
			return o.nome == null ? 0 : 1;
		}
		
		return nome.compareToIgnoreCase(o.nome);
	}
	
	@Override
	public int hashCode() {
		int hash = 3;
		hash = 41 * hash + this.bundleId;
		return hash;
	}

	/**
	 * Equal only when the runtime class and bundleId match; colour, name and folder are ignored,
	 * which is consistent with hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		final DatiTrainBundle other = (DatiTrainBundle) obj;
		if (this.bundleId != other.bundleId) {
			return false;
		}
		return true;
	}
	
	
}
