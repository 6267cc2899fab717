package com.cymelia.fondamentali.grafica.tween;

/**
 * Accessori generici per le animazioni.
 *
 * @param <T> il tipo dell'oggetto da animare
 */
public interface TweenAccessor<T>
{
	/**
	 * Il metodo getValues permette di ottenere i valori di riferimento delle proprietà da animare di un oggetto.
	 * Dovrebbe restituire il numero di valori copiati.
	 * <p>
	 * Le proprietà da animare vanno selezionate mediante delle costanti numeriche.
	 * <p>
	 * Esempio:
     * <pre>
     * public int getValues(MiaClasse target, int proprietàLungo, float[] returnValues) {
     *    switch (proprietàLungo) {
     *      case POSX: returnValues[0] = target.getX(); return 1;
     *      case POSY: returnValues[0] = target.getY(); return 1;
     *      case CENTRO: returnValues[0] = target.getX(); returnValues[1] = target.getY(); return 2;
     *      default: assert false; return 0; //Non raggiungibile.
     *    }
     * }
	 * </pre>
	 * 
	 * @param target
	 *            l'oggetto in modifica
	 * @param proprietàLungo
	 *            la proprietà da estrarre
	 * @param destinazione
	 *            la destinazione dei valori
	 * @return il numero di valori estratti
	 */
    public int getValues(T target, int proprietàLungo, float[] destinazione);

    /**
     * Imposta il nuovo valore dell'oggetto da animare.
     * <p>
     * Esempio:
     * <pre>
     * public void setValues(MiaClasse target, int proprietàLungo, float[] newValues) {
     *    switch (proprietàLungo) {
     *      case POSX: target.setX(newValues[0]); break;
     *      case POSY: target.setY(newValues[0]); break;
     *      case CENTRO: target.setX(newValues[0]); target.setY(newValues[1]); break;
     *      default: assert false; break; //Ignora la gestione fuori dal campo.
     *    }
     * }
     * </pre>
     *
     * @param target
     *            l'oggetto in modifica
     * @param proprietàLungo
     *            identificativo della proprietà in modifica
     * @param nuoviValori
     *            i nuovi valori associati
     */
    public void setValues(T target, int proprietàLungo, float[] nuoviValori);
}
