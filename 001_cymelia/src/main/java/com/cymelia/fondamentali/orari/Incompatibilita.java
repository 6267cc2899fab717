package com.cymelia.fondamentali.orari;

/**
 * Classe utilizzata per indicare le incompatibilitŕ del grafo associato ad un'elemento della circolazione, ossia 
 * i passaggi di un treno non eseguibili dopo un altro
 *
 */
public class Incompatibilita
{
	/** Numero di passaggio di un arco che non puň essere seguito dall'arco dopo */
	Integer incompatibilePrima;
	
	/** Numero di ambedue gli archi incompadibili */
	Integer incompatibileDopo;
	
	/**
	 * Crea la classe Incompatibilita
	 * @param incompatibilePrima numero di passaggio in un dato elemento di un arco che non puo essere seguito dall'arco dopo
	 * @param incompatibileDopo numero di ambedue gli archi incompadibili
	 */
	protected Incompatibilita(Integer incompatibilePrima, Integer incompatibileDopo)
	{
		this.incompatibilePrima = incompatibilePrima;
		this.incompatibileDopo = incompatibileDopo;
	}

	public Integer getIncompatibilePrima() {
		return incompatibilePrima;
	}

	public Integer getIncompatibileDopo() {
		return incompatibileDopo;
	}	
	
}
