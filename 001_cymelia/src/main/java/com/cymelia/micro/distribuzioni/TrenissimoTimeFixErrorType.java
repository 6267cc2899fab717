/*
 * Reasons recorded when a fix line or a train's route check fails.
 */
package com.cymelia.micro.distribuzioni;

enum TrenissimoTimeFixErrorType {
	PARSE, TIPO_FIX, NUMERO_TRENO, TRENO_FUORI_LISTA_EXPORT, TRENO_NON_ATTIVO, NOME_STAZIONE, STAZIONE_TRENO, PARSE_TIPO, VALORE_TIPO, PARSE_ORARIO, ORARI_PERCORSO, PARSE_SEED, STAZIONE_TRENO_RIPETUTA
}
