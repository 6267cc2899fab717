/*
 * Holds the parameters for importing a tabular timetable from CSV: formats, the separator, the
 * charset, the rows to skip, and which column holds each piece of train data. The class has no
 * logic, and any field that is never assigned keeps the Java default: null for objects and
 * Integer, 0 for int, false for boolean.
 */
package com.cymelia.importazioni.csv;

import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.strutture.IDatiComposizione;

import java.text.SimpleDateFormat;
import java.util.Set;

/**
 * Classe per definire i parametri per l'import di un pianificato tabellare da csv
 */
class ParametriPianificatoCSV{

  SimpleDateFormat formatoDate;
  MyTimeFormat formatoOre;
  String separatore;
  Integer larghezzaCelle;
  int skipRighe;
  Integer idTipoCodice;
  String charset;

  /**
   * These two flags are independent fields; nothing in this class keeps them from both being true.
   */
  boolean oraArrivoOraPartenza;
  boolean oraArrivoSosta;
  Integer colonnaOraArrivo;
  Integer colonnaOraPartenza;
  Integer colonnaTransito;
  Integer colonnaSosta;
  boolean sostaFormattata;
  boolean sostaInSecondi;
  boolean righeInOrdineTemporale;
  /**
   * Unlike most other column fields, this one is an int, so it always has a value, and 0 when
   * unset.
   */
  int colonnaLocalita;
  String numeroTrenoFisso;
  Integer colonnaNumeroTreno;
  Integer colonnaCambioNumeroTreno;
  Integer colonnaMinRunningTime;
  boolean minRunningTimeInSecondi;
  Integer colonnaAddRunningTime;
  boolean addRunningTimeInSecondi;
  Integer colonnaPerfRunningTime;
  boolean perfRunningTimeInSecondi;
  Integer colonnaSuppRunningTime;
  boolean suppRunningTimeInSecondi;
  Integer colonnaVelocitaImpostazione;
  Integer colonnaVelocitaMassima;

  /**
   * The fixed id and the column are separate fields; this class does not decide which of the two
   * takes priority.
   */
  Integer idCollezioneFissa;
  Integer colonnaCollezione;
  int idCategoriaPredefinita;
  Integer colonnaCategoria;
  IDatiComposizione composizioneFissa;
  Integer colonnaComposizione;
  Integer idPeriodicitaFissa;
  Integer colonnaPeriodicita;
  Integer colonnaPiazzamenti;
  Integer idLineaFissa;
  Integer colonnaLinea;
  boolean matchLineaParziale;
  Integer colonnaArco;
  Integer colonnaCommento;
  Integer colonnaOraArrivoPub;
  Integer colonnaOraPartenzaPub;
  Integer colonnaInterpolazione;
  Integer colonnaStopType;
  Integer colonnaMinStopTime;
  boolean minStopTimeInSecondi;
  Integer colonnaRecStopTime;
  boolean recStopTimeInSecondi;
  Integer colonnaSuppStopTime;
  boolean suppStopTimeInSecondi;
  Integer colonnaServiceCode;
  Integer colonnaColore;
  int idTOCPredefinito;
  Integer colonnaTOC;

  /**
   * Stays null until it is assigned.
   */
  Set<Integer> localitaComprese;


  public ParametriPianificatoCSV(){
  }

}
