/*
 * Holds the values of one imported timetable row as package-private, mutable fields with no
 * behaviour. The boxed Integer fields may stay null, while idCategoria and idToc are primitives
 * that default to 0 and interpolato starts as false.
 */
package com.cymelia.importazioni.csv;

import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.Color;
import java.util.Date;

class RigaCSVPianificato {
	Integer idArco;
	Date data;
	String numeroTreno;
	String nomeLocalita;
	Integer idLocalita;
	Integer oraArrivo;
	Integer oraPartenza;
	String cambioNumeroTreno;
	int idCategoria;
	int idToc;
	Integer idBinarioPiazzamento;
	String commento;
	IDatiComposizione composizione;
	Integer idLinea;
	Integer idPeriodicita;
	Integer idCollezione;
	Integer minRunningTime;
	Integer addRunningTime;
	Integer perfRunningTime;
	Integer suppRunningTime;
	Integer velocitaImpostazione;
	Integer velocitaMassima;
	
	Integer oraArrivoPub;
	Integer oraPartenzaPub;
	boolean interpolato = false;
	Integer minStopTime;
	Integer recStopTime;
	Integer suppStopTime;
	TipoPassaggio tipoPassaggio;
	String serviceCode;
	Color color;
}
