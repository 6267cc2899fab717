package com.cymelia.base.eventi;

/** interfaccia generica per la gestione degli eventi
 */
public interface GenericTrenoEvent {
	/**
	 *
	 * @param oggetto:
	 *            la classe che identifica l'oggetto che ha generato l'evento
	 * @param obj:
	 *            l'oggetto
	 */
	public void genericTrenoEvent(Class<?> oggetto, Object obj);
}
