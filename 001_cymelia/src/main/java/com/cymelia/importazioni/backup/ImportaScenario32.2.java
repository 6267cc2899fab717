package com.cymelia.importazioni.backup;

import com.cymelia.fondamentali.DatiMatriceStazione;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.importazioni.backup.struct.DatiCategoriaTrenoImport;
import com.cymelia.importazioni.backup.struct.DatiComposizioneImport;
import com.cymelia.importazioni.backup.struct.DatiGestoreImport;
import com.cymelia.importazioni.backup.struct.DatiParteComposizioneImport;
import com.cymelia.importazioni.backup.struct.DatiRangoImport;
import com.cymelia.importazioni.backup.struct.DatiSistemaTrazioneImport;
import com.cymelia.importazioni.backup.struct.DatiTipoDiArcoImport;
import com.cymelia.importazioni.backup.struct.DatiTipoDiLocalitaImport;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.motoreOrario.datiComuni.datamodel.NomeUnivocoTipiCodiceEnforcer;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.PiazzamentoException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.motoreOrario.treni.IllegalTrainNumberException;
import com.cymelia.motoreOrario.treni.NoTrainSetDefinedException;
import com.cymelia.ot.Posizione;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCambioComposizioneFamiglia;
import com.cymelia.strutture.DatiCambioComposizioneTreno;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiCapacitaDeposito;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.DatiCorrezioneCircolatoBinario;
import com.cymelia.strutture.DatiCorrezioneCircolatoLocalita;
import com.cymelia.strutture.DatiCorridoio;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFestivitaNazionali;
import com.cymelia.strutture.DatiItinerarioDrittaBivio;
import com.cymelia.strutture.DatiItinerarioDrittaStazione;
import com.cymelia.strutture.DatiLineaProgressive;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiManovra;
import com.cymelia.strutture.DatiMarciapiede;
import com.cymelia.strutture.DatiModelloManovra;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaCodice;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiPeriodicitaServizio;
import com.cymelia.strutture.DatiPeriodicitaSpeciale;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiScenario;
import com.cymelia.strutture.DatiStationLoadFactor;
import com.cymelia.strutture.DatiTDSMinimo;
import com.cymelia.strutture.DatiTipiDiCarico;
import com.cymelia.strutture.DatiTipoAllungamento;
import com.cymelia.strutture.DatiTipoCodice;
import com.cymelia.strutture.DatiTipoDiArco;
import com.cymelia.strutture.DatiTipoDiLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiLinea;
import com.cymelia.strutture.IDatiParteComposizione;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.IDatiRotabile;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiLocalita;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.awt.Color;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;

public class ImportaScenario32 implements ImportaScenario {
    //connettore in scrittura
    private DBConnector con;
    private InterfacciaOrario interfacciaOrario;
    private DatiScenario datiScenarioCorrente;

    private boolean isRanghi;
    private boolean isSistemiTrazione;
    private boolean isLinee;
    private boolean isDepositi;
    private boolean isCapacitaDepositi;
    private boolean isCorridoi;
    private boolean isLayoutStazione;
    private boolean isZoneSim;
    private boolean isSetSim;
    private boolean isTipiDiCarico;
    private boolean isComposizioni;
    private boolean isPartiComposizione;
    private boolean isRotabili;
    private boolean isCollezioni;
    private boolean isGruppiCollezioni;
    private boolean isFestivitaNazionali;
    private boolean isDatiPeriodicitaServizio;
    private boolean isOreDiPunta;
    private boolean isTDSMinimi;
    private boolean isModelliManovra;
    private boolean isTipiAllungamento;
    private boolean isFamiglie;
    private boolean isTreni;
    private boolean isTreniCorrispondenti;


    // Dati scenario
    private DatiScenario datiScenario;

    // Set di DatiTipoCodice
    private Set<DatiTipoCodice> setTipiCodice;
    private IDatiTipoCodice tipoCodiceObbligatorio = null;

    // Dati rango
    private DatiRangoImport datiRango;

    // Dati sistemaTrazione
    private DatiSistemaTrazioneImport datiSistemaTrazione;

    // Dati gestore
    private DatiGestoreImport datiGestore;
    private IDatiGestori datiGestori;

    // Dati parte di composizione
    private DatiParteComposizioneImport datiParteComposizione;

    // Dati tipi di localita
    private Set<DatiTipoDiLocalita> tipiDiLocalita;
    private DatiTipoDiLocalitaImport datiTipoDiLocalita;
    private Set<DatiStationLoadFactor> setDatiStationLoadFactor;


    // Dati loc
    private Set<DatiLocalita> setLocalitaDaAggiungere;
    private Map<DatiLocalita, DatiCorrezioneCircolatoLocalita> mapCorrezioniCircolatoLoc;
    private DatiLocalita datiLocalita;
    private DatiCorrezioneCircolatoLocalita datiCorrezioneCircolatoLocalita;

    // Dati tipi di arco
    private Set<DatiTipoDiArco> tipiDiArco;
    private DatiTipoDiArcoImport datiTipoDiArco;


    // Dati archi
    private Set<DatiArco> setArchiDaAggiungere;
    private DatiArco datiArco;

    // Dati di una linea
    private IDatiLinea datiLinea;
    private LinkedList<DatiArcoLineaBackup> datiArchiLinea;
    private LinkedList<DatiLineaProgressive> datiProgressiveLinea;

    // Dati layout stazione
    private Integer localitaBaseDeposito;
    private DatiCorridoio datiCorridoio;
    private DatiLocalita layoutStazioneLoc;
    private Integer layoutStazioneEsistente;
    private Set<DatiBinario> binariStazione;
    private Set<DatiMarciapiede> marciapiediStazione;
    private Set<DatiItinerarioDrittaStazione> itinerariStazione;
    private Set<DatiItinerarioDrittaBivio> itinerariBivio;
    private Set<DatiArcoLocalita> setDatiArcoLocalita;
    private DatiBinario datiBinario;
    private Integer idBinarioEsistente;

    private LinkedList<DatiMatriceStazione> listaMatriceStazione;

    // Poligoni e zone simulazione
    private Integer idFileSimulazione;
    private Integer idAreaSimulazione;
    private LinkedList<Posizione> poligonoFileSim;
    private LinkedList<Posizione> poligonoAreaSim;


    private Integer idGruppoCollezioni;

    // Composizioni
    private DatiComposizioneImport datiComposizione;

    // Periodicita
    private DatiPeriodicitaServizio datiPeriodicitaServizio;

    // Categorie treni e tipi di allungamento
    private Set<DatiCategoriaTreno> setClassificaTreni;
    private DatiCategoriaTrenoImport datiCategoriaTreno;
    private DatiTipoAllungamento datiTipoAllungamento;

    // Famiglie e treni
    private Integer idFamigliaTreni;
    private LinkedList<DatiPeriodicitaFamiglia> listaDatiPeriodicitaFamiglia;
    private LinkedList<DatiFamigliaPercorsoLocalita> percorsoFamiglia;
    private List<IDatiCambioComposizioneFamiglia> cambiComposizioneFamiglia;
    private List<Integer> progressiveSimmetriaFamiglia;
    private LinkedList<DatiPercorsoLocalita> percorsoTreno;
    private LinkedList<DatiPeriodicitaTreno> cambiPeriodicitaTreno;
    private LinkedList<IDatiCambioComposizioneTreno> cambiComposizioneTreno;
    private LinkedList<DatiCambioNumero> cambiNumeroTreno;
    private IDTreno idTreno;

    // treni Corrispondenti
    private DatiTrenoCorrispondente datiTrenoCorrispondente;
    private Set<DatiManovra> setManovre;

    private Map<Integer,Map<Integer,DatiBinario>> cacheBinariStazioneEsistenti;

    // Mappe per conversione tra id dei file di backup e id database dello scenario
    private Map<Integer, IDatiTipoCodice> conversioneTipiCodice;
    private Map<Integer, IDatiRango> conversioneRanghi;
    private Map<Integer, IDatiGestore> conversioneGestori;
    private Map<Integer, IDatiTipoDiLocalita> conversioneTipiDiLocalita;
    private Map<Integer, Integer> conversioneArchi;

    /**
     * Every opening tag of the backup passes through here. Each phase flag (manovre, treni,
     * periodicita, tempiTreni, rotabili, areeSim, layoutStazione, corridoi, infrastrutturaBase)
     * enables a group of checks. Within a group, the container element (for example "treni" or
     * "famiglie") only switches on its own is* flag, and its children are handled only once that
     * flag or the current parent object is set. So the backup must list parents before children
     * and reference tables before the elements that use them. Otherwise the conversione* lookups
     * return null.
     */
    @Override
    public void startElement(String name, Attributes attr) {
        try {
            // Inizio FASE 4 (TRENI CORRISPONDENTI)
            if (manovre) {
                if (datiTrenoCorrispondente != null && name.equals("manovra")) {
                    // Import manovra
                    Integer oraPartenza = null;
                    Integer deltaInizio = null;
                    Integer idT = null;
                    Integer passaggio = null;
                    Boolean arrivo = null;
                    DatiManovra dm = new DatiManovra();
                    dm.idCorrispondenza = datiTrenoCorrispondente.getIDCorrispondenza();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idLocalitaDeposito")) {
                            dm.idLocalitaDeposito = conversioneLocalita.get(Integer.parseInt(attr.getValue(i))).idLocalita;
                        }
                        if (attr.getQName(i).equals("arrivoDaDeposito")) {
                            dm.arrivoDaDeposito = Boolean.parseBoolean(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("oraPartenza")) {
                            oraPartenza = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("deltaInizioRispettoTreno")) {
                            deltaInizio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idTreno")) {
                            idT = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("passaggio")) {
                            passaggio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("trenoPassaggioArrivo")) {
                            arrivo = Boolean.parseBoolean(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tdsMinimo")) {
                            dm.tdsMinimo = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("durataManovra")) {
                            dm.durataManovra = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idComposizione")) {
                            dm.idComposizione = conversioneComposizione.get(Integer.parseInt(attr.getValue(i))).getID();
                        }
                        if (attr.getQName(i).equals("idRotabili")) {
                            dm.idRotabili = new LinkedList<>();
                            for (String s : attr.getValue(i).split(",")) {
                                // Rolling stock ids are a comma-separated list. Each id is trimmed
                                // and converted, in order.
                                dm.idRotabili.add(conversioneRotabili.get(Integer.parseInt(s.trim())).getID());
                            }
                        }
                    }
                    // A shunting move uses either a fixed departure time or a delta from a train
                    // passage. The fixed time takes precedence when both are present.
                    if (oraPartenza != null) {
                        dm.setOrariFissi(oraPartenza);
                    } else {
                        dm.setDeltaInizio(deltaInizio, conversioneTreni.get(idT), passaggio, arrivo);
                    }
                    setManovre.add(dm);
                }
                if (datiTrenoCorrispondente != null && name.equals("idTreniInArrivo")) {
                    IDTreno idT = null;
                    int passaggio = 0;
                    boolean inArrivo = true;
                    boolean corrispondenzaPasseggeri = true;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idTreno")) {
                            idT = conversioneTreni.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("passaggio")) {
                            passaggio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("inArrivo")) {
                            inArrivo = Boolean.parseBoolean(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("corrispondenzaPasseggeri")) {
                            corrispondenzaPasseggeri = Boolean.parseBoolean(attr.getValue(i));
                        }
                    }
                    // The passage state follows inArrivo. Its default is true for idTreniInArrivo
                    // and false for idTreniInPartenza, so a missing attribute keeps the list's own
                    // direction.
                    TrenoPassaggioCorrispondenza.Stato stato = inArrivo ? TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO : TrenoPassaggioCorrispondenza.Stato.IN_PARTENZA;
                    datiTrenoCorrispondente.idTreniInArrivo.add(new TrenoPassaggioCorrispondenza(idT, passaggio, stato, corrispondenzaPasseggeri));
                }
                if (datiTrenoCorrispondente != null && name.equals("idTreniInPartenza")) {

                    IDTreno idT = null;
                    int passaggio = 0;
                    boolean inArrivo = false;
                    boolean corrispondenzaPasseggeri = true;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idTreno")) {
                            idT = conversioneTreni.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("passaggio")) {
                            passaggio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("inArrivo")) {
                            inArrivo = Boolean.parseBoolean(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("corrispondenzaPasseggeri")) {
                            corrispondenzaPasseggeri = Boolean.parseBoolean(attr.getValue(i));
                        }
                    }
                    TrenoPassaggioCorrispondenza.Stato stato = inArrivo ? TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO : TrenoPassaggioCorrispondenza.Stato.IN_PARTENZA;
                    datiTrenoCorrispondente.idTreniInPartenza.add(new TrenoPassaggioCorrispondenza(idT, passaggio, stato, corrispondenzaPasseggeri));
                }
                if (isTreniCorrispondenti && name.equals("trenocorrispondente")) {
                    datiTrenoCorrispondente = interfacciaOrario.getManovre().creaGiroTreni();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idCorrispondenza")) {
                            // The old correspondence id is mapped to the one just created, so
                            // other elements can refer to it by the backup id.
                            conversioneCorrispondenze.put(Integer.parseInt(attr.getValue(i)), datiTrenoCorrispondente.getIDCorrispondenza());
                        }
                        if (attr.getQName(i).equals("idLocalita")) {
                            datiTrenoCorrispondente.idLocalita = conversioneLocalita.get(Integer.parseInt(attr.getValue(i))).idLocalita;
                        }
                        if (attr.getQName(i).equals("tempoMinimoInversione")) {
                            datiTrenoCorrispondente.tempoMinimoInversione = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoMinimoProseguimento")) {
                            datiTrenoCorrispondente.tempoMinimoProseguimento = Integer.parseInt(attr.getValue(i));
                        }
                    }
                }
                if (name.equals("trenicorrispondenti")) {
                    isTreniCorrispondenti = true;
                    setManovre = new HashSet<>();
                    // Import Treni Corrispondenti
                    for (int i = 0; i < attr.getLength(); i++) {
                        // The declared count lets the timetable reserve ids before the elements
                        // arrive. The same pattern is used for trains, compositions, parts,
                        // rolling stock, tracks, lines, arcs and localities.
                        if (attr.getQName(i).equals("count")) {
                            int count = Integer.parseInt(attr.getValue("count"));
                            interfacciaOrario.precaricaIDCorrispondenze(count);
                        }
                    }
                }

            }
            // Fine FASE 4
            // Inizio FASE 3
            if (treni) {

                // Specific placements apply only to family trains. Placement errors are logged or
                // ignored, and the import continues.
                if (idTreno != null && !idTreno.isTrenoSingolo() && name.equals("piazzamentoSpecificoTreno")) {
                    Integer passaggioTreno = null;
                    Integer idBinario = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("passaggio")) {
                            passaggioTreno = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idBinario")) {
                            idBinario = conversioneBinari.get(Integer.parseInt(attr.getValue(i)));
                        }
                    }
                    if (passaggioTreno != null) {
                        try {
                            interfacciaOrario.getTreni().setPiazzamento(idTreno, passaggioTreno, idBinario);
                        } catch (IllegalArgumentException ex) {
                            String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
                            System.out.println(MessageFormat.format("Errore piazzamento treno {0} passaggio {1}, proseguo", numeroTreno, passaggioTreno));
                        } catch (PiazzamentoException e) {
                        }
                    }
                }

                if (idTreno != null && idTreno.isTrenoSingolo() && name.equals("periodicitatreno")) {
                    DatiPeriodicitaTreno dpt = new DatiPeriodicitaTreno();
                    dpt.idTreno = idTreno;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("daPassaggio")) {
                            dpt.daPassaggio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("bitmask")) {
                            String bitmask = attr.getValue(i);
                            // The array always has the current scenario's length, whatever the
                            // length of the imported bitmask. Days outside the imported range stay
                            // false.
                            dpt.occorrenze = new boolean[datiScenarioCorrente.durata];
                            //differenza tra data inizio scenario importato e data inizio scenario corrente
                            int differenzaDate = CalcoliDate.differenzaDate(datiScenario.dataInizio, datiScenarioCorrente.dataInizio);
                            // Day x of the current scenario reads character x + differenzaDate of
                            // the imported bitmask. For example, with differenzaDate = 2, a
                            // 10-character bitmask and durata 12, days 0..7 read characters 2..9
                            // and days 8..11 are false. With differenzaDate = -3, days 0..2 are
                            // false and day 3 reads character 0.
                            for (int x = 0; x < datiScenarioCorrente.durata; x++) {
                                if (x >= -differenzaDate && x < -differenzaDate + bitmask.length()) {
                                    //Caso generale
                                    dpt.occorrenze[x] = (bitmask.charAt(x + differenzaDate) == '1');
                                } else {
                                    dpt.occorrenze[x] = false;
                                }
                            }
                        }
                        if (attr.getQName(i).equals("idServizio")) {
                            dpt.idServizio = conversioneServizi.get(Integer.parseInt(attr.getValue(i)));
                        }
                    }
                    cambiPeriodicitaTreno.addLast(dpt);
                }

                if (idTreno != null && name.equals("cambiocomposizione")) {
                    int daPassaggio = -1;
                    IDatiComposizione dc = null;
                    IDatiRango dr = null;
                    Double pesoTrailer = null;
                    Double lunghezzaTrailer = null;
                    Double pesoTotale = null;
                    Double lunghezzaTotale = null;
                    Double velocitaMassima = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("daPassaggio")) {
                            daPassaggio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idComposizione")) {
                            dc = conversioneComposizione.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("idRango")) {
                            dr = conversioneRanghi.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("pesoTrailer")) {
                            pesoTrailer = Double.parseDouble(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("lunghezzaTrailer")) {
                            lunghezzaTrailer = Double.parseDouble(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("pesoTotale")) {
                            pesoTotale = Double.parseDouble(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("lunghezzaTotale")) {
                            lunghezzaTotale = Double.parseDouble(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("velocitaMassima")) {
                            velocitaMassima = Double.parseDouble(attr.getValue(i));
                        }
                    }
                    // Composition changes without a positive starting passage or a converted
                    // composition are dropped.
                    if (daPassaggio > 0 && dc != null) {

                        IDatiCambioComposizioneTreno dcc = new DatiCambioComposizioneTreno(daPassaggio, null, dc, null, dr, pesoTrailer, lunghezzaTrailer, pesoTotale, lunghezzaTotale, velocitaMassima);
                        cambiComposizioneTreno.addLast(dcc);
                    }
                }

                if (idTreno != null && idTreno.isTrenoSingolo() && name.equals("cambionumero")) {
                    DatiCambioNumero dcn = new DatiCambioNumero();
                    dcn.idTreno = idTreno;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("daPassaggio")) {
                            dcn.daPassaggio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("numero")) {
                            dcn.numero = attr.getValue(i);
                        }

                    }
                    cambiNumeroTreno.addLast(dcn);
                }

                if (idTreno != null && idTreno.isTrenoSingolo() && name.equals("percorsoarco")) {
                    DatiPercorsoArco dpa = new DatiPercorsoArco();
                    dpa.idTreno = idTreno;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("passaggio")) {
                            dpa.passaggio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idArco")) {
                            Integer idArco = conversioneArchi.get(Integer.parseInt(attr.getValue(i)));
                            if (idArco == null) {
                                System.out.println("Arco " + attr.getValue(i) + " inesistente");
                                throw new NullPointerException();
                            }
                            dpa.idArco = idArco;
                        }
                        if (attr.getQName(i).equals("tempoPercorrenzaMinimo")) {
                            dpa.tempoPercorrenzaMinimo = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoPercorrenzaAggiunto")) {
                            dpa.tempoPercorrenzaAddizionale = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoPercorrenzaSupplementare")) {
                            dpa.tempoPercorrenzaSupplementare = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoPercorrenzaUlteriore")) {
                            dpa.tempoPercorrenzaUlteriore = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("velocitaImpostazione")) {
                            dpa.setVelocitaImpostazione(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("velocitaMassima")) {
                            dpa.setVelocitaMassima(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("serviceCode")) {
                            dpa.setServiceCode(attr.getValue(i));
                        }
                    }
                    // An arc is attached to the last location read, and only when both carry the
                    // same passaggio. On a mismatch the whole route list is discarded (set to
                    // null), so later percorsolocalita of this train are no longer collected
                    // either.
                    if (percorsoTreno != null) {
                        DatiPercorsoLocalita dpl = percorsoTreno.getLast();
                        if (dpl.passaggio == dpa.passaggio) {
                            dpl.datiPercorsoArco = dpa;
                        } else {
                            percorsoTreno = null;

                        }
                    }
                }
                if (idTreno != null && idTreno.isTrenoSingolo() && name.equals("percorsolocalita")) {
                    DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
                    dpl.idTreno = idTreno;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("passaggio")) {
                            dpl.passaggio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tipoPassaggio")) {
                            dpl.tipoPassaggio = TipoPassaggio.valueOf(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idLocalita")) {
                            dpl.idLocalita = conversioneLocalita.get(Integer.parseInt(attr.getValue(i))).idLocalita;
                        }
                        if (attr.getQName(i).equals("idBinarioPiazzamento")) {
                            dpl.idBinarioPiazzamento = conversioneBinari.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("oraArrivo")) {
                            dpl.oraArrivo = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("oraPartenza")) {
                            dpl.oraPartenza = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("arrivoPubblicato")) {
                            dpl.arrivoPubblicato = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("partenzaPubblicata")) {
                            dpl.partenzaPubblicata = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoDiSostaMinimo")) {
                            dpl.tempoDiSostaMinimo = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoDiSostaAddizionale")) {
                            dpl.tempoDiSostaAddizionale = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoDiSostaSupplementare")) {
                            dpl.tempoDiSostaSupplementare = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("orarioInterpolato")) {
                            dpl.orarioInterpolato = Boolean.parseBoolean(attr.getValue(i));
                        }
                    }
                    dpl.datiPercorsoArco = null;
                    // When the route was discarded by a mismatched arc, further locations are
                    // ignored.
                    if (percorsoTreno != null) {
                        percorsoTreno.addLast(dpl);
                    }

                }

                if (isTreni && name.equals("datitreno")) {
                    // A missing trenoSingolo attribute parses as false, so the element is treated
                    // as a family train.
                    boolean isTrenoSingolo = Boolean.parseBoolean(attr.getValue("trenoSingolo"));
                    cambiComposizioneTreno = new LinkedList<IDatiCambioComposizioneTreno>();
                    if (isTrenoSingolo) {
                        idTreno = interfacciaOrario.getTreni().creaNuovoTreno();
                        percorsoTreno = new LinkedList<DatiPercorsoLocalita>();
                        cambiNumeroTreno = new LinkedList<DatiCambioNumero>();
                        cambiPeriodicitaTreno = new LinkedList<DatiPeriodicitaTreno>();
                        conversioneTreni.put(Integer.parseInt(attr.getValue("idTreno")), idTreno);
                        for (int i = 0; i < attr.getLength(); i++) {
                            if (attr.getQName(i).equals("attivo")) {
                                try {
                                    interfacciaOrario.getTreni().setTrenoAttivo(idTreno, Boolean.parseBoolean(attr.getValue(i)));
                                } catch (VincoloOrarioException e) {
                                }
                            }
                            if (attr.getQName(i).equals("nome")) {
                                interfacciaOrario.getTreni().setNomeTreno(idTreno, attr.getValue(i));
                            }
                            if (attr.getQName(i).equals("idClassifica")) {
                                int idClassificaOld = Integer.parseInt(attr.getValue(i));
                                interfacciaOrario.getTreni().setCategoriaTreno(idTreno, conversioneCategoriaTreno.get(idClassificaOld).getID());
                            }
                            if (attr.getQName(i).equals("idGestore")) {
                                int idGestoreOld = Integer.parseInt(attr.getValue(i));
                                interfacciaOrario.getTreni().setGestoreTreno(idTreno, conversioneGestori.get(idGestoreOld).getID());
                            }
                            if (attr.getQName(i).equals("bufferPrima")) {
                                interfacciaOrario.getTreni().setBufferPrima(idTreno, Integer.parseInt(attr.getValue(i)));
                            }
                            if (attr.getQName(i).equals("idCollezione")) {
                                int idCollezioneOld = Integer.parseInt(attr.getValue(i));
                                interfacciaOrario.getTreni().setCollezioneTreno(idTreno, conversioneCollezioni.get(idCollezioneOld));
                            }
                            if (attr.getQName(i).equals("colore")) {
                                interfacciaOrario.getTreni().setColoreTreno(idTreno, DatiCategoriaTreno.daStringaAColore(attr.getValue(i)));
                            }
                        }
                    } else {
                        Integer idFamiglia = conversioneFamiglie.get(Integer.parseInt(attr.getValue("idFamiglia")));
                        if (idFamiglia != null) {
                            Set<IDTreno> setTreni = interfacciaOrario.getFamiglie().getTreniFamiglia(idFamiglia);
                            idTreno = null;
                            // A family train is identified by its progressive number within the
                            // family. When the symmetric progressive is also present and matches,
                            // it takes precedence.
                            if (attr.getValue("progressivaTrenoFamiglia") != null) {
                                int progressivaTrenoFamiglia = Integer.parseInt(attr.getValue("progressivaTrenoFamiglia"));
                                for (IDTreno idT : setTreni) {
                                    if (idT.getProgressivaTrenoFamiglia() != null && idT.getProgressivaTrenoFamiglia() == progressivaTrenoFamiglia) {
                                        idTreno = idT;
                                    }
                                }
                            }
                            if (attr.getValue("progressivaTrenoFamigliaSimmetrico") != null) {
                                int progressivaTrenoFamigliaSimmetrico = Integer.parseInt(attr.getValue("progressivaTrenoFamigliaSimmetrico"));
                                for (IDTreno idT : setTreni) {
                                    if (idT.getProgressivaTrenoFamigliaSimmetrico() != null && idT.getProgressivaTrenoFamigliaSimmetrico() == progressivaTrenoFamigliaSimmetrico) {
                                        idTreno = idT;
                                    }
                                }

                            }
                            // The colour is set before the null check, so it is applied even when
                            // no family train matched.
                            if (attr.getValue("colore") != null) {
                                interfacciaOrario.getTreni().setColoreTreno(idTreno, DatiCategoriaTreno.daStringaAColore(attr.getValue("colore")));
                            }
                            // Family trains that could not be matched get no id conversion. Their
                            // children are then attached to the previous idTreno.
                            if (idTreno != null) {
                                conversioneTreni.put(Integer.parseInt(attr.getValue("idTreno")), idTreno);
                                try {
                                    for (int i = 0; i < attr.getLength(); i++) {
                                        if (attr.getQName(i).equals("attivo")) {
                                            interfacciaOrario.getTreni().setTrenoAttivo(idTreno, Boolean.parseBoolean(attr.getValue(i)));
                                        }
                                        if (attr.getQName(i).equals("numeroTreno")) {
                                            String numeroTreno = attr.getValue(i);
                                            // normalizza il numero treno importato
                                            numeroTreno = interfacciaOrario.getNumeriTrenoHelper().fixTrainNumber(numeroTreno);
                                            try {
                                                interfacciaOrario.getTreni().setNumeroTreno(idTreno, numeroTreno);
                                            } catch (IllegalTrainNumberException e) {
                                            }
                                        }
                                        if (attr.getQName(i).equals("daPassaggioFamiglia")) {
                                            interfacciaOrario.getTreni().setDaPassaggioFamiglia(idTreno, Integer.parseInt(attr.getValue(i)));
                                        }
                                        if (attr.getQName(i).equals("aPassaggioFamiglia")) {
                                            interfacciaOrario.getTreni().setAPassaggioFamiglia(idTreno, Integer.parseInt(attr.getValue(i)));
                                        }
                                    }
                                } catch (VincoloOrarioException e) {
                                }
                            }
                        }
                    }
                }
                if (name.equals("treni")) {
                    // Import Treni
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("count")) {
                            int count = Integer.parseInt(attr.getValue("count"));
                            interfacciaOrario.precaricaIDTreni(count);
                        }
                    }
                    isTreni = true;
                }
                // Fine FASE 3
                // Inizio FASE 2.5
                if (idFamigliaTreni != null && name.equals("cambiocomposizione")) {
                    int daPassaggio = -1;
                    IDatiComposizione dc = null;
                    IDatiRango dr = null;
                    Double pesoTrailer = null;
                    Double lunghezzaTrailer = null;
                    Double pesoTotale = null;
                    Double lunghezzaTotale = null;
                    Double velocitaMassima = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("daPassaggio")) {
                            daPassaggio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idComposizione")) {
                            dc = conversioneComposizione.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("idRango")) {
                            dr = conversioneRanghi.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("pesoTrailer")) {
                            pesoTrailer = Double.parseDouble(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("lunghezzaTrailer")) {
                            lunghezzaTrailer = Double.parseDouble(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("pesoTotale")) {
                            pesoTotale = Double.parseDouble(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("lunghezzaTotale")) {
                            lunghezzaTotale = Double.parseDouble(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("velocitaMassima")) {
                            velocitaMassima = Double.parseDouble(attr.getValue(i));
                        }
                    }
                    // Family composition changes follow the same rule as train changes: a positive
                    // passage and a converted composition.
                    if (daPassaggio > 0 && dc != null) {
                        DatiCambioComposizioneFamiglia dcc = new DatiCambioComposizioneFamiglia(daPassaggio, null, dc, dr, pesoTrailer, lunghezzaTrailer, pesoTotale, lunghezzaTotale, velocitaMassima);
                        cambiComposizioneFamiglia.add(dcc);
                    }
                }
                if (idFamigliaTreni != null && name.equals("percorsoarco")) {
                    DatiFamigliaPercorsoArco dfpa = new DatiFamigliaPercorsoArco();
                    dfpa.idFamiglia = idFamigliaTreni;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("passaggio")) {
                            dfpa.passaggio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idArco")) {
                            if (conversioneArchi.get(Integer.parseInt(attr.getValue(i))) == null) {
                                throw new RuntimeException("No edge found for id: " + attr.getValue(i));
                            } else {
                                dfpa.idArco = conversioneArchi.get(Integer.parseInt(attr.getValue(i)));
                            }
                        }
                        if (attr.getQName(i).equals("idArcoInverso")) {
                            if (conversioneArchi.get(Integer.parseInt(attr.getValue(i))) == null) {
                                throw new RuntimeException("No edge found for id: " + attr.getValue(i));
                            } else {
                                dfpa.idArcoInverso = conversioneArchi.get(Integer.parseInt(attr.getValue(i)));
                            }
                        }
                        if (attr.getQName(i).equals("tempoPercorrenzaMinimo")) {
                            dfpa.tempoPercorrenzaMinimo = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoPercorrenzaAggiunto")) {
                            dfpa.tempoPercorrenzaAddizionale = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoPercorrenzaSupplementare")) {
                            dfpa.tempoPercorrenzaSupplementare = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoPercorrenzaUlteriore")) {
                            dfpa.tempoPercorrenzaUlteriore = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("velocitaImpostazione")) {
                            dfpa.setVelocitaImpostazione(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("velocitaImpostazioneInversa")) {
                            dfpa.setVelocitaImpostazioneInversa(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("velocitaMassima")) {
                            dfpa.setVelocitaMassima(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("velocitaMassimaInversa")) {
                            dfpa.setVelocitaMassimaInversa(Integer.parseInt(attr.getValue(i)));
                        }

                        if (attr.getQName(i).equals("serviceCode")) {
                            dfpa.setServiceCode(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("serviceCodeInverso")) {
                            dfpa.setServiceCodeInverso(attr.getValue(i));
                        }
                    }
                    // This applies the same pairing rule as single trains. The arc belongs to the
                    // last family location with the same passaggio, and a mismatch discards the
                    // family route.
                    if (percorsoFamiglia != null) {
                        DatiFamigliaPercorsoLocalita dfpl = percorsoFamiglia.getLast();
                        if (dfpl.passaggio == dfpa.passaggio) {
                            dfpl.datiFamigliaPercorsoArco = dfpa;
                        } else {
                            percorsoFamiglia = null;
                        }
                    }
                }
                if (idFamigliaTreni != null && name.equals("percorsolocalita")) {
                    DatiFamigliaPercorsoLocalita dfpl = new DatiFamigliaPercorsoLocalita();
                    dfpl.idFamiglia = idFamigliaTreni;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("passaggio")) {
                            dfpl.passaggio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tipoPassaggio")) {
                            dfpl.tipoPassaggio = TipoPassaggio.valueOf(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idLocalita")) {
                            dfpl.idLocalita = conversioneLocalita.get(Integer.parseInt(attr.getValue(i))).idLocalita;
                        }
                        if (attr.getQName(i).equals("oraArrivo")) {
                            dfpl.oraArrivo = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("oraPartenza")) {
                            dfpl.oraPartenza = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoDiSostaMinimo")) {
                            dfpl.tempoDiSostaMinimo = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoDiSostaAddizionale")) {
                            dfpl.tempoDiSostaAddizionale = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoDiSostaSupplementare")) {
                            dfpl.tempoDiSostaSupplementare = Integer.parseInt(attr.getValue(i));
                        }

                        if (attr.getQName(i).equals("tipologiaPiazzamento1")) {
                            dfpl.setTipologiaPiazzamento1(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.valueOf(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("tipologiaPiazzamento2")) {
                            dfpl.setTipologiaPiazzamento2(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.valueOf(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("idBinarioStazione1")) {
                            dfpl.setPiazzamento1(conversioneBinari.get(Integer.parseInt(attr.getValue(i))));
                        }
                        if (attr.getQName(i).equals("idBinarioStazione2")) {
                            dfpl.setPiazzamento2(conversioneBinari.get(Integer.parseInt(attr.getValue(i))));
                        }
                        if (attr.getQName(i).equals("tempoDiSostaMassimo")) {
                            dfpl.tempoDiSostaMassimo = Integer.parseInt(attr.getValue(i));
                        }

                        if (attr.getQName(i).equals("arrivoPubblicato")) {
                            dfpl.arrivoPubblicato = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("partenzaPubblicata")) {
                            dfpl.partenzaPubblicata = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("orarioInterpolato")) {
                            dfpl.orarioInterpolato = Boolean.parseBoolean(attr.getValue(i));
                        }
                    }
                    dfpl.datiFamigliaPercorsoArco = null;
                    // Locations are collected only while the family route has not been discarded.
                    if (percorsoFamiglia != null) {
                        percorsoFamiglia.add(dfpl);
                    }

                }
                if (idFamigliaTreni != null && name.equals("datiperiodicitafamiglia")) {
                    DatiPeriodicitaFamiglia dpf = new DatiPeriodicitaFamiglia();
                    dpf.idFamiglia = idFamigliaTreni;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("daPassaggio")) {
                            dpf.daPassaggio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idServizio")) {
                            dpf.idServizio = conversioneServizi.get(Integer.parseInt(attr.getValue(i)));
                        }

                    }
                    listaDatiPeriodicitaFamiglia.add(dpf);
                }
                if (isFamiglie && name.equals("famiglia")) {
                    String s = attr.getValue("idFamiglia");
                    // A family without idFamiglia is not created, and its children attach to the
                    // previous family.
                    if (s != null) {
                        int idFamigliaOld = Integer.parseInt(s);
                        idFamigliaTreni = interfacciaOrario.getFamiglie().creaNuovaFamiglia();
                        conversioneFamiglie.put(idFamigliaOld, idFamigliaTreni);
                        listaDatiPeriodicitaFamiglia = new LinkedList<DatiPeriodicitaFamiglia>();
                        percorsoFamiglia = new LinkedList<DatiFamigliaPercorsoLocalita>();
                        cambiComposizioneFamiglia = new LinkedList<IDatiCambioComposizioneFamiglia>();
                        progressiveSimmetriaFamiglia = new LinkedList<Integer>();
                        for (int i = 0; i < attr.getLength(); i++) {
                            if (attr.getQName(i).equals("colore")) {
                                interfacciaOrario.getFamiglie().setColoreFamiglia(idFamigliaTreni, DatiCategoriaTreno.daStringaAColore(attr.getValue(i)));
                            }
                            if (attr.getQName(i).equals("cadenza")) {
                                interfacciaOrario.getFamiglie().setCadenzaFamiglia(idFamigliaTreni, Integer.parseInt(attr.getValue(i)));
                            }
                            if (attr.getQName(i).equals("idClassificaTreno")) {
                                interfacciaOrario.getFamiglie().setCategoriaFamiglia(idFamigliaTreni, conversioneCategoriaTreno.get(Integer.parseInt(attr.getValue(i))).getID());
                            }
                            if (attr.getQName(i).equals("idGestore")) {
                                interfacciaOrario.getFamiglie().setGestoreFamiglia(idFamigliaTreni, conversioneGestori.get(Integer.parseInt(attr.getValue(i))).getID());
                            }
                            if (attr.getQName(i).equals("descrizione")) {
                                String descrizioneF = attr.getValue(i);
                                // normalizza la descrizione importata come numero treno
                                descrizioneF = interfacciaOrario.getNumeriTrenoHelper().fixTrainNumber(descrizioneF);
                                try{
                                    interfacciaOrario.getFamiglie().setDescrizioneFamiglia(idFamigliaTreni, descrizioneF);
                                }catch(IllegalTrainNumberException e){}
                            }
                            if (attr.getQName(i).equals("datiCalcoloTDP")) {
                                interfacciaOrario.getFamiglie().setDatiCalcoloTDP(idFamigliaTreni, attr.getValue(i));
                            }
                            if (attr.getQName(i).equals("partenzaPrimoTreno")) {
                                try {
                                    interfacciaOrario.getFamiglie().setPartenzaPrimoTreno(idFamigliaTreni, Integer.parseInt(attr.getValue(i)));
                                } catch (VincoloOrarioException e) {
                                }
                            }
                            if (attr.getQName(i).equals("numeroCorse")) {
                                interfacciaOrario.getFamiglie().setNumeroCorse(idFamigliaTreni, Integer.parseInt(attr.getValue(i)));
                            }
                            if (attr.getQName(i).equals("partenzaPrimoTrenoSimmetrico")) {
                                try {
                                    interfacciaOrario.getFamiglie().setPartenzaPrimoTrenoSimmetrico(idFamigliaTreni, Integer.parseInt(attr.getValue(i)));
                                } catch (VincoloOrarioException e) {
                                }
                            }
                            if (attr.getQName(i).equals("numeroCorseSimmetrico")) {
                                interfacciaOrario.getFamiglie().setNumeroCorseSimmetrico(idFamigliaTreni, Integer.parseInt(attr.getValue(i)));
                            }
                            // Symmetry progressives are a comma-separated list of integers, and
                            // the spaces around each value are trimmed.
                            if (attr.getQName(i).equals("progressiveSimmetria")) {
                                String cs = attr.getValue(i);
                                String[] csa = cs.split(",");
                                for (String sa : csa) {
                                    progressiveSimmetriaFamiglia.add(Integer.valueOf(sa.trim()));
                                }
                            }
                            if (attr.getQName(i).equals("bufferPrima")) {
                                interfacciaOrario.getFamiglie().setBufferPrima(idFamigliaTreni, Integer.parseInt(attr.getValue(i)));
                            }
                            if (attr.getQName(i).equals("idCollezione")) {
                                int idCollezioneOld = Integer.parseInt(attr.getValue(i));
                                interfacciaOrario.getFamiglie().setCollezioneFamiglia(idFamigliaTreni, conversioneCollezioni.get(idCollezioneOld));
                            }
                            if (attr.getQName(i).equals("allungamentiObbigatori")) {
                                interfacciaOrario.getFamiglie().setAllungamentiObbligatori(idFamigliaTreni, Boolean.parseBoolean(attr.getValue(i)));
                            }
                            if (attr.getQName(i).equals("allungamentiCalcolati")) {
                                interfacciaOrario.getFamiglie().setAllungamentiCalcolati(idFamigliaTreni, Boolean.parseBoolean(attr.getValue(i)));
                            }
                            if (attr.getQName(i).equals("allungamentiPercentualiAdd")) {
                                interfacciaOrario.getFamiglie().setAllungamentiPercentualiAdd(idFamigliaTreni, Boolean.parseBoolean(attr.getValue(i)));
                            }
                            if (attr.getQName(i).equals("allungamentiPercentualiSupp")) {
                                interfacciaOrario.getFamiglie().setAllungamentiPercentualiSupp(idFamigliaTreni, Boolean.parseBoolean(attr.getValue(i)));
                            }
                            if (attr.getQName(i).equals("numeroPrimoTreno")) {
                                interfacciaOrario.getFamiglie().setNumeroPrimoTreno(idFamigliaTreni, Integer.parseInt(attr.getValue(i)));
                            }
                            if (attr.getQName(i).equals("shiftSimmetrico")) {
                                // The symmetric shift is only stored per family here, not applied.
                                shiftSimmetricoFamiglie.put(idFamigliaTreni, Integer.parseInt(attr.getValue(i)));
                            }
                            if (attr.getQName(i).equals("stepSomma")) {
                                interfacciaOrario.getFamiglie().setStepSomma(idFamigliaTreni, Integer.parseInt(attr.getValue(i)));

                            }
                            if (attr.getQName(i).equals("commento")) {
                                // Family comments are Base64-encoded in the same way as locality
                                // comments.
                                interfacciaOrario.getFamiglie().setCommentoFamiglia(idFamigliaTreni, Base64.getDecoder().decode(attr.getValue(i)));

                            }
                        }
                    }
                }
                if (name.equals("famiglie")) {
                    isFamiglie = true;
                    shiftSimmetricoFamiglie = new HashMap<>();
                }
            }
            // Fine FASE 2.5
            // Inzio FASE 2
            if (periodicita) {
                // Special periodicities and code periodicities attach to the service created by
                // the last datoperiodicitaservizio. When that service already existed,
                // datiPeriodicitaServizio is null and these children are skipped.
                if (datiPeriodicitaServizio != null && name.equals("datoperiodicitaspeciale")) {
                    DatiPeriodicitaSpeciale dps = new DatiPeriodicitaSpeciale(datiPeriodicitaServizio);
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("sequenza")) {
                            dps.sequenza = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("includi")) {
                            // Only the exact value "I" marks an inclusion. Any other value,
                            // including lowercase, is read as an exclusion.
                            dps.includi = attr.getValue(i).equals("I");
                        }
                        if (attr.getQName(i).equals("daGiorno")) {
                            dps.daGiorno = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("aGiorno")) {
                            dps.aGiorno = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    datiPeriodicitaServizio.periodicitaSpeciali.add(dps);
                }
                if (datiPeriodicitaServizio != null && name.equals("datoperiodicitacodice")) {
                    DatiPeriodicitaCodice dpc = new DatiPeriodicitaCodice(datiPeriodicitaServizio);
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("offsetPeriodicita")) {
                            dpc.offsetPeriodicita = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("progressivo")) {
                            dpc.progressivo = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("codice")) {
                            // The code is a weekly pattern of exactly seven characters, where '1'
                            // means active. A shorter string throws
                            // StringIndexOutOfBoundsException, and extra characters are ignored.
                            dpc.codice = new boolean[7];
                            String codice = attr.getValue(i);
                            for (int x = 0; x < 7; x++) {
                                dpc.codice[x] = (codice.charAt(x) == '1');
                            }
                        }
                    }
                    datiPeriodicitaServizio.addPeriodicitaCodici(dpc);
                }
                if (isDatiPeriodicitaServizio && name.equals("datoperiodicitaservizio")) {
                    String descrizione = null;
                    String nomeBreve = null;
                    Integer daGiorno = null;
                    Integer aGiorno = null;
                    int oldIdServizio = 0;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idServizio")) {
                            oldIdServizio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            descrizione = attr.getValue(i);
                        }
                        if (attr.getQName(i).equals("nomeBreve")) {
                            nomeBreve = attr.getValue(i);
                        }

                        if (attr.getQName(i).equals("daGiorno")) {
                            daGiorno = Integer.parseInt(attr.getValue(i));
                        }

                        if (attr.getQName(i).equals("aGiorno")) {
                            aGiorno = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    // A null result means a service with this description already exists. The
                    // existing id is then looked up by description, and the imported days, short
                    // name and codes are not applied.
                    datiPeriodicitaServizio = (DatiPeriodicitaServizio) interfacciaOrario.getPeriodicita().creaPeriodicitaServizio(descrizione, nomeBreve);
                    if (datiPeriodicitaServizio == null) {
                        //già presente, recupero l'id
                        Integer idDPS = (Integer) interfacciaOrario.getPeriodicita().getDescrizioniServizi().get(descrizione);
                        conversioneServizi.put(oldIdServizio, idDPS);
                    } else {
                        datiPeriodicitaServizio.daGiorno = daGiorno;
                        datiPeriodicitaServizio.aGiorno = aGiorno;
                        conversioneServizi.put(oldIdServizio, datiPeriodicitaServizio.idServizio);
                        // A missing short name falls back to the full description.
                        if (datiPeriodicitaServizio.nomeBreve == null) {
                            datiPeriodicitaServizio.nomeBreve = datiPeriodicitaServizio.descrizione;
                        }
                    }
                }
                if (name.equals("datiperiodicitaservizio")) {
                    isDatiPeriodicitaServizio = true;
                }
                if (isFestivitaNazionali && name.equals("festa")) {
                    DatiFestivitaNazionali dfn = new DatiFestivitaNazionali();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("data")) {
                            dfn.data = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("nome")) {
                            dfn.descrizione = attr.getValue(i);
                        }

                    }
                    // This is the same day shift as the train bitmask, in the opposite direction.
                    // Imported day d becomes current day d - differenzaDate, so with
                    // differenzaDate = 2, imported day 5 lands on day 3. Holidays that fall
                    // outside 0..durata-1 are dropped, not clamped.
                    int differenzaDate = CalcoliDate.differenzaDate(datiScenario.dataInizio, datiScenarioCorrente.dataInizio);
                    int data = dfn.data - differenzaDate;
                    if (data >= 0 && data < datiScenarioCorrente.durata) {
                        dfn.data = data;
                        interfacciaOrario.getPeriodicita().aggiungiFestivitaNazionale(dfn);
                    }
                }
                if (name.equals("festivitanazionali")) {
                    isFestivitaNazionali = true;
                }
            }
            if (treni) {
                // Inizio impostazioni allungamenti
                if (isTipiAllungamento && name.equals("tipoallungamento")) {
                    datiTipoAllungamento = new DatiTipoAllungamento();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idTipoAllungamento")) {
                            datiTipoAllungamento.idTipoAllungamento = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            datiTipoAllungamento.descrizione = attr.getValue(i);
                        }
                        if (attr.getQName(i).equals("isAllungamentoPercorrenza")) {
                            datiTipoAllungamento.isAllungamentoPercorrenza = Boolean.parseBoolean(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("isAllungamentoSoste")) {
                            datiTipoAllungamento.isAllungamentoSoste = Boolean.parseBoolean(attr.getValue(i));
                        }
                    }
                }
                if (name.equals("tipiallungamento")) {
                    isTipiAllungamento = true;
                }


                if (isModelliManovra && name.equals("ModelloManovra")) {
                    DatiModelloManovra dmm = new DatiModelloManovra();
                    for (int i = 0; i < attr.getLength(); i++) {

                        if (attr.getQName(i).equals("idLocalitaArrivo")) {
                            dmm.idLocalitaArrivo = conversioneLocalita.get(Integer.parseInt(attr.getValue(i))).idLocalita;
                        }
                        if (attr.getQName(i).equals("idLocalitaPartenza")) {
                            dmm.idLocalitaPartenza = conversioneLocalita.get(Integer.parseInt(attr.getValue(i))).idLocalita;
                        }
                        if (attr.getQName(i).equals("tempoMinimo")) {
                            dmm.tempoMinimo = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoMassimo")) {
                            dmm.tempoMassimo = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("costo")) {
                            dmm.costo = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idFamigliaModello")) {
                            dmm.idFamigliaModello = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    // The family model id is written as read, not converted.
                    con.aggiungiModelloManovra(dmm);
                }
                if (name.equals("ModelliManovra")) {
                    isModelliManovra = true;
                }
            }
            // fine impostazioni allungamenti

            // INIZIO FASE 2.6
            if (tempiTreni) {
                if (isTDSMinimi && name.equals("TDSMinimo")) {
                    DatiTDSMinimo dtds = new DatiTDSMinimo();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idClassificaTreno")) {
                            dtds.setCategoriaTreno(conversioneCategoriaTreno.get(Integer.parseInt(attr.getValue(i))));
                        }
                        if (attr.getQName(i).equals("idTipoLocalita")) {
                            dtds.setStationLoadFactor(conversioneStationLoadFactor.get(Integer.parseInt(attr.getValue(i))));
                        }

                        if (attr.getQName(i).equals("tdsMinimoPunta")) {
                            dtds.tdsMinimoPunta = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tdsMinimoMorbida")) {
                            dtds.tdsMinimoMorbida = Integer.parseInt(attr.getValue(i));
                        }

                        if (attr.getQName(i).equals("tdsPianificato")) {
                            dtds.tdsPianificato = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("deltaTDSGiro")) {
                            dtds.deltaTDSGiro = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    interfacciaOrario.getPerditempi().aggiungiTDSMinimo(dtds);
                }
                if (name.equals("TDSMinimi")) {
                    isTDSMinimi = true;
                }
                if (isOreDiPunta && name.equals("oraDiPunta")) {
                    Integer idArco = null;
                    Integer inizio = null;
                    Integer fine = null;
                    IDatiCategoriaTreno categoria = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idClassificaTreno")) {
                            categoria = conversioneCategoriaTreno.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("idArco")) {
                            idArco = conversioneArchi.get(Integer.parseInt(attr.getValue(i)));
                        }

                        if (attr.getQName(i).equals("inizio")) {
                            inizio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("fine")) {
                            fine = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    // Peak hours are added only when category, arc, start and end were all
                    // resolved.
                    if (categoria != null && idArco != null && inizio != null && fine != null) {
                        interfacciaOrario.getPerditempi().aggiungiOraDiPunta(categoria, idArco, inizio, fine);
                    }
                }
                if (name.equals("oreDiPunta")) {
                    isOreDiPunta = true;
                }
            }
            // FINE INIZIO FASE 2.6

            // INIZIO FASE 1
            if (treni) {
                if (isCollezioni && name.equals("collezione")) {
                    Integer idCollezioneOld = null;
                    Boolean collezioneAttiva = null;
                    String descrizione = null;
                    String stroke = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idCollezione")) {
                            idCollezioneOld = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("attivo")) {
                            collezioneAttiva = Boolean.parseBoolean(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            descrizione = attr.getValue(i);
                        }
                        if (attr.getQName(i).equals("stroke")) {
                            stroke = attr.getValue(i);
                        }
                    }
                    // Collection id 0 is mapped to 0 without creating anything, so references to
                    // collection 0 resolve to 0 in the current scenario.
                    if (idCollezioneOld == 0) {
                        conversioneCollezioni.put(0, 0);
                    } else {
                        int idCollezione = interfacciaOrario.getRotabili().creaNuovaCollezione(descrizione);
                        interfacciaOrario.getRotabili().setCollezioneAttiva(idCollezione, collezioneAttiva);
                        interfacciaOrario.getRotabili().setStrokeCollezione(idCollezione, stroke);
                        conversioneCollezioni.put(idCollezioneOld, idCollezione);
                    }

                }

                if (name.equals("collezioni")) {
                    isCollezioni = true;

                }
                if (isGruppiCollezioni && idGruppoCollezioni != null && name.equals("collezioneInGruppo")) {
                    Integer idCollezioneOld = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idCollezione")) {
                            idCollezioneOld = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    // Collections that were not converted are skipped silently instead of failing
                    // the group.
                    if (idCollezioneOld != null && conversioneCollezioni.containsKey(idCollezioneOld)) {
                        interfacciaOrario.getRotabili().addCollezioneAGruppoCollezioni(idGruppoCollezioni, conversioneCollezioni.get(idCollezioneOld));
                    }
                }
                if (isGruppiCollezioni && name.equals("gruppoCollezioni")) {
                    String descrizione = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("descrizione")) {
                            descrizione = attr.getValue(i);
                        }
                    }
                    idGruppoCollezioni = interfacciaOrario.getRotabili().creaNuovoGruppoCollezioni(descrizione, new HashSet<>());
                }
                if (name.equals("gruppiCollezioni")) {
                    isGruppiCollezioni = true;
                }
            }
            if (rotabili) {
                if (datiComposizione != null && name.equals("nomi")) {
                    IDatiTipoCodice idTC = null;
                    String descrizione = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idtipocodice")) {
                            idTC = conversioneTipiCodice.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            descrizione = attr.getValue(i);
                        }
                    }
                    datiComposizione.mappaDescrizioni.put(idTC, descrizione);
                }

                if (datiComposizione != null && name.equals("parteComposizione")) {
                    IDatiParteComposizione parteComposizione = null;
                    for (int i = 0; i < attr.getLength(); i++) {

                        if (attr.getQName(i).equals("idParteComposizione")) {
                            parteComposizione = conversionePartiComposizione.get(Integer.parseInt(attr.getValue(i)));
                        }
                    }
                    if (parteComposizione != null) {
                        datiComposizione.partiComposizione.addLast(parteComposizione);
                    }
                }

                if (isComposizioni && name.equals("composizione")) {
                    datiComposizione = new DatiComposizioneImport();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idComposizione")) {
                            datiComposizione.idComposizione = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("UUID")) {
                            datiComposizione.uuid = attr.getValue(i);
                        }
                        if (attr.getQName(i).equals("lunghezza")
                                || attr.getQName(i).equals("lunghezzaD")) {
                            datiComposizione.lunghezza = Double.parseDouble(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idGestore")) {
                            datiComposizione.gestore = conversioneGestori.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("tempoMinimoDiInversione")) {
                            datiComposizione.tempoMinimoDiInversione = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idRango")) {
                            datiComposizione.rango = conversioneRanghi.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("velocitaMassima") || attr.getQName(i).equals("velocitaMassimaD")) {
                            try {
                                datiComposizione.velocitaMassima = Double.parseDouble(attr.getValue(i));
                            } catch (NumberFormatException e) {
                            }
                        }
                        if (attr.getQName(i).equals("tara")
                                || attr
                                .getQName(i)
                                .equals("taraD")) {
                            try {
                                datiComposizione.tara = Double.parseDouble(attr.getValue(i));
                            } catch (NumberFormatException e) {
                            }
                        }
                        if (attr.getQName(i).equals("pesoLordo")
                                || attr
                                .getQName(i)
                                .equals("pesoLordoD")) {
                            try {
                                datiComposizione.pesoLordo = Double.parseDouble(attr.getValue(i));
                            } catch (NumberFormatException e) {
                            }
                        }
                        if (attr.getQName(i).equals("pesoRimorchiato")
                                || attr
                                .getQName(i)
                                .equals("pesoRimorchiatoD")) {
                            try {
                                datiComposizione.pesoRimorchiato = Double.parseDouble(attr.getValue(i));
                            } catch (NumberFormatException e) {
                            }
                        }
                        if (attr.getQName(i).equals("bwp") || attr.getQName(i).equals("bwpD")) {
                            try {
                                datiComposizione.bwp = Double.parseDouble(attr.getValue(i));
                            } catch (NumberFormatException e) {
                            }
                        }
                        if (attr.getQName(i).equals("postiASedere")) {
                            try {
                                datiComposizione.postiASedere = Integer.parseInt(attr.getValue(i));
                            } catch (NumberFormatException e) {
                            }
                        }
                        if (attr.getQName(i).equals("postiInPiedi")) {
                            try {
                                datiComposizione.postiInPiedi = Integer.parseInt(attr.getValue(i));
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                }
                if (name.equals("composizioni")) {
                    isComposizioni = true;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("count")) {
                            int count = Integer.parseInt(attr.getValue("count"));
                            interfacciaOrario.precaricaIDComposizioni(count);
                        }
                    }
                }
                if (datiParteComposizione != null && name.equals("nomi")) {
                    int idTipoCodice = -1;
                    String descrizione = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idtipocodice")) {
                            idTipoCodice = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            descrizione = attr.getValue(i);
                        }
                    }
                    datiParteComposizione.mappaDescrizioni.put(conversioneTipiCodice.get(idTipoCodice), descrizione);
                }

                if (isPartiComposizione && name.equals("parteDiComposizione")) {
                    int id = 0;
                    String descrizione = null;
                    String vehicleCategory = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idParteComposizione")) {
                            id = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            descrizione = attr.getValue(i);
                        }
                        if (attr.getQName(i).equals("vehicleCategory")) {
                            vehicleCategory = attr.getValue(i);
                        }
                    }
                    // A composition part is reused when one with the same name already exists
                    // under the default mandatory code type. Only a newly created part receives
                    // the vehicle category from the backup.
                    if (id != 0 && descrizione != null) {
                        IDatiTipoCodice tipoCodiceDefault = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
                        IDatiParteComposizione dpc = interfacciaOrario.getDatiComuni().getPartiComposizione().getParteComposizioneDaNome(tipoCodiceDefault, descrizione);
                        if (dpc == null) {
                            Map<IDatiTipoCodice, String> mapDescrizioni = new HashMap<IDatiTipoCodice, String>();
                            // A new part gets the same description under every converted code
                            // type, because the backup element carries a single name.
                            for (IDatiTipoCodice tc : conversioneTipiCodice.values()) {
                                mapDescrizioni.put(tc, descrizione);
                            }
                            dpc = interfacciaOrario.getDatiComuni().getPartiComposizione().nuovaParteComposizione(mapDescrizioni);
                            if (vehicleCategory != null) {
                                IDatiParteComposizione.VehicleCategory vc = IDatiParteComposizione.VehicleCategory.valueOf(vehicleCategory);
                                dpc.setVehicleCategory(vc);
                            } else {
                                dpc.setVehicleCategory(null);
                            }
                        }
                        conversionePartiComposizione.put(id, dpc);
                    }
                    // A part without a description is kept pending in datiParteComposizione, and
                    // its names come from the following "nomi" elements.
                    if (id != 0 && descrizione == null) {
                        // senza descrizione: i nomi arrivano dagli elementi "nomi" successivi
                        datiParteComposizione = new DatiParteComposizioneImport();
                        datiParteComposizione.id = id;
                        if (vehicleCategory != null) {
                            datiParteComposizione.vehicleCategory = IDatiParteComposizione.VehicleCategory.valueOf(vehicleCategory);
                        }
                    }
                }
                if (name.equals("partiDiComposizione")) {
                    isPartiComposizione = true;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("count")) {
                            int count = Integer.parseInt(attr.getValue("count"));
                            interfacciaOrario.precaricaIDPartiComposizione(count);
                        }
                    }
                }

                if (isRotabili && name.equals("rotabile")) {
                    int idRotabile = Integer.parseInt(attr.getValue("idRotabile"));
                    IDatiParteComposizione dpc = conversionePartiComposizione.get(Integer.parseInt(attr.getValue("idParteComposizione")));
                    String descrizione = attr.getValue("descrizione");
                    if (descrizione != null && dpc != null) {
                        // A rolling stock unit is matched by description, and a new one is created
                        // only when none exists. Units without a description or with an unknown
                        // part are not converted, so later references to their old id find
                        // nothing.
                        IDatiRotabile dr = interfacciaOrario.getRotabili().getRotabileDaDescrizione(descrizione);
                        if (dr == null) {
                            dr = interfacciaOrario.getRotabili().nuovoRotabile(descrizione, dpc);
                        }
                        if (dr != null) {
                            conversioneRotabili.put(idRotabile, dr);

                        }
                    }
                }
                if (name.equals("rotabili") && rotabili) {
                    isRotabili = true;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("count")) {
                            int count = Integer.parseInt(attr.getValue("count"));
                            interfacciaOrario.precaricaIDRotabili(count);
                        }
                    }
                }

                if (isTipiDiCarico && name.equals("tipoDiCarico")) {
                    DatiTipiDiCarico dtc = new DatiTipiDiCarico();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idTipoDiCarico")) {
                            dtc.idTipoDiCarico = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            dtc.descrizione = attr.getValue(i);
                        }
                        if (attr.getQName(i).equals("unitaDiMisura")) {
                            dtc.unitaDiMisura = attr.getValue(i);
                        }
                        if (attr.getQName(i).equals("idGrandezza")) {
                            dtc.setIDGrandezza(Integer.parseInt(attr.getValue(i)));
                        }
                    }
                    int oldTipoCarico = dtc.idTipoDiCarico;
                    int idTipoCarico = con.aggiungiTipoCarico(dtc);
                    // A return value of 0 means the load type was not added, and no conversion is
                    // recorded.
                    if (idTipoCarico != 0) {
                        conversioneTipiCarico.put(oldTipoCarico, idTipoCarico);
                    }
                }

                if (name.equals("tipiDiCarico")) {
                    isTipiDiCarico = true;
                }
            }

            if (areeSim) {
                if (idFileSimulazione != null && name.equals("poligono")) {
                    Posizione p = new Posizione();
                    for (int i = 0; i < attr.getLength(); i++) {

                        if (attr.getQName(i).equals("lat")) {
                            p.latitudine = Double.parseDouble(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("lon")) {
                            p.longitudine = Double.parseDouble(attr.getValue(i));
                        }
                    }
                    // Id 0 never collects points. Points are only added to an opened zone.
                    if (idFileSimulazione != 0) {
                        poligonoFileSim.addLast(p);
                    }
                }
                if (idFileSimulazione != null && name.equals("loc")) {
                    Integer idLoc = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idLoc")) {
                            idLoc = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    if (idLoc != null && idFileSimulazione != 0) {
                        // Locality ids are stored as they appear in the backup, not converted.
                        // They are grouped per temporary zone id.
                        Set<Integer> si = fileSimDaScrivere.get(idFileSimulazione);
                        if (si == null) {
                            si = new HashSet<Integer>();
                            fileSimDaScrivere.put(idFileSimulazione, si);
                        }
                        si.add(idLoc);
                    }
                }
                if (isZoneSim && name.equals("zonasim")) {
                    int idOldAreaSim = -1;
                    String descrizioneFileSim = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idZonaSim")) {
                            idOldAreaSim = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            descrizioneFileSim = attr.getValue(i);
                        }
                    }
                    // Zones and sets without a description, or with old id 0, are not opened.
                    // Their poligono and loc children then fall under the previous id, or are
                    // skipped while the id is still null.
                    if (descrizioneFileSim != null && !descrizioneFileSim.isEmpty() && idOldAreaSim != 0) {
                        // id temporaneo
                        idFileSimulazione = tempIndex--;
                        descrizioniFileSim.put(idFileSimulazione, descrizioneFileSim);
                        poligonoFileSim = new LinkedList<Posizione>();
                        poligoniFileSim.put(idFileSimulazione, poligonoFileSim);
                    }
                }
                // The guard keeps the flag from being reset by a repeated container, and it is set
                // only once.
                if (!isZoneSim && name.equals("zonesim")) {
                    isZoneSim = true;
                }
                if (idAreaSimulazione != null && name.equals("poligono")) {
                    Posizione p = new Posizione();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("lat")) {
                            p.latitudine = Double.parseDouble(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("lon")) {
                            p.longitudine = Double.parseDouble(attr.getValue(i));
                        }
                    }
                    if (idAreaSimulazione != 0) {
                        poligonoAreaSim.addLast(p);
                    }
                }
                if (idAreaSimulazione != null && name.equals("loc")) {
                    Integer idLoc = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idLoc")) {
                            idLoc = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    if (idLoc != null && idAreaSimulazione != 0) {
                        Set<Integer> si = areaSimDaScrivere.get(idAreaSimulazione);
                        if (si == null) {
                            si = new HashSet<Integer>();
                            areaSimDaScrivere.put(idAreaSimulazione, si);
                        }
                        si.add(idLoc);
                    }
                }
                if (isSetSim && name.equals("setsim")) {
                    int idOldSetSim = -1;
                    String descrizioneAreaSim = null;
                    String uuid = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idSetSim")) {
                            idOldSetSim = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("uuid")) {
                            uuid = attr.getValue(i);
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            descrizioneAreaSim = attr.getValue(i);
                        }
                    }
                    if (descrizioneAreaSim != null && !descrizioneAreaSim.isEmpty() && idOldSetSim != 0) {
                        idAreaSimulazione = tempIndex--;
                        descrizioniAreeSim.put(idAreaSimulazione, descrizioneAreaSim);
                        uuidAreeSim.put(idAreaSimulazione, uuid);
                        poligonoAreaSim = new LinkedList<Posizione>();
                        poligoniAreeSim.put(idAreaSimulazione, poligonoAreaSim);
                    }
                }
                if (!isSetSim && name.equals("setssim")) {
                    isSetSim = true;
                }
            }

            if (layoutStazione) {
                if (layoutStazioneLoc != null && name.equals("datiCorrezioneCircolatoBinario")) {
                    DatiCorrezioneCircolatoBinario dccb = new DatiCorrezioneCircolatoBinario();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idBinario")) {
                            dccb.idBinario = conversioneBinari.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("deltaArrivoSx")) {
                            dccb.deltaArrivoSx = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("deltaArrivoDx")) {
                            dccb.deltaArrivoDx = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("deltaPartenzaSx")) {
                            dccb.deltaPartenzaSx = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("deltaPartenzaDx")) {
                            dccb.deltaPartenzaDx = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    con.aggiungiDatiCorrezioneCircolatoBinario(dccb);
                }
                if (layoutStazioneLoc != null && name.equals("datiItinerarioDrittaBivio")) {
                    DatiItinerarioDrittaBivio didb = new DatiItinerarioDrittaBivio();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idArcoIngresso")) {
                            if (conversioneArchi.get(Integer.parseInt(attr.getValue(i))) == null) {
                                throw new RuntimeException("No edge found for id: " + attr.getValue(i));
                            } else {
                                didb.idArcoIngresso = conversioneArchi.get(Integer.parseInt(attr.getValue(i)));
                            }
                        }
                        if (attr.getQName(i).equals("idArcoUscita")) {
                            if (conversioneArchi.get(Integer.parseInt(attr.getValue(i))) == null) {
                                throw new RuntimeException("No edge found for id: " + attr.getValue(i));
                            } else {
                                didb.idArcoUscita = conversioneArchi.get(Integer.parseInt(attr.getValue(i)));
                            }
                        }
                    }
                    itinerariBivio.add(didb);
                }
                if (layoutStazioneLoc != null && name.equals("datiItinerarioDrittaStazione")) {
                    DatiItinerarioDrittaStazione dids = new DatiItinerarioDrittaStazione();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idArco")) {
                            if (conversioneArchi.get(Integer.parseInt(attr.getValue(i))) == null) {
                                throw new RuntimeException("No edge found for id: " + attr.getValue(i));
                            } else {
                                dids.idArco = conversioneArchi.get(Integer.parseInt(attr.getValue(i)));
                            }
                        }
                        if (attr.getQName(i).equals("idBinarioStazione")) {
                            dids.idBinarioStazione = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    itinerariStazione.add(dids);
                }

                if (layoutStazioneLoc != null && name.equals("matrice")) {
                    DatiMatriceStazione dms = new DatiMatriceStazione();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idArcoIngresso")) {
                            dms.idArcoIngresso = conversioneArchi.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("idArcoUscita")) {
                            dms.idArcoUscita = conversioneArchi.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("idBinarioStazione")) {
                            dms.idBinarioStazione = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tipoPassaggio")) {
                            dms.tipoPassaggio = attr.getValue(i);
                        }
                        if (attr.getQName(i).equals("priorita")) {
                            dms.priorita = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    // Matrix rows without a station track are ignored.
                    if (dms.idBinarioStazione != 0) {
                        listaMatriceStazione.add(dms);
                    }
                }
                // An imported track of an existing station only records its old id here. The
                // mapping happens when its nomiBinario arrives.
                if (layoutStazioneEsistente != null && name.equals("datibinario")) {
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idbinario")) {
                            idBinarioEsistente = Integer.parseInt(attr.getValue(i));
                        }
                    }
                }
                if (idBinarioEsistente != null && name.equals("nomiBinario")) {
                    int idTipoCodice = -1;
                    String descrizione = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idtipocodice")) {
                            idTipoCodice = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            descrizione = attr.getValue(i);
                        }
                    }
                    // The tracks of an existing station are read from the timetable once per
                    // locality and then served from the cache for each following nomiBinario.
                    Map<Integer, DatiBinario> mdb = cacheBinariStazioneEsistenti.get(layoutStazioneEsistente);
                    if (mdb == null) {
                        mdb = interfacciaOrario.getInfrastruttura().getBinariStazione(layoutStazioneEsistente);
                        cacheBinariStazioneEsistenti.put(layoutStazioneEsistente, mdb);
                    }
                    if (mdb != null) {
                        // The imported track id is mapped to the existing track whose name, under
                        // the converted code type, equals the imported one. If several tracks
                        // share that name, the last one iterated wins.
                        int idTipoCodiceNew = conversioneTipiCodice.get(idTipoCodice).getID();
                        for (DatiBinario db : mdb.values()) {
                            if (descrizione != null && descrizione.equals(db.mappaDescrizioniBinario.get(idTipoCodiceNew))) {
                                conversioneBinari.put(idBinarioEsistente, db.idBinario);
                            }
                        }
                    }
                }
                if (datiBinario != null && name.equals("nomiBinario")) {
                    int idTipoCodice = -1;
                    String descrizione = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idtipocodice")) {
                            idTipoCodice = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            descrizione = attr.getValue(i);
                        }
                    }
                    datiBinario.mappaDescrizioniBinario.put(conversioneTipiCodice.get(idTipoCodice).getID(), descrizione);
                }
                if (datiBinario != null && name.equals("nomiSegnaleSx")) {
                    int idTipoCodice = -1;
                    String descrizione = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idtipocodice")) {
                            idTipoCodice = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            descrizione = attr.getValue(i);
                        }
                    }
                    datiBinario.mappaDescrizioniSegnaleSx.put(conversioneTipiCodice.get(idTipoCodice).getID(), descrizione);
                }
                if (datiBinario != null && name.equals("nomiSegnaleDx")) {
                    int idTipoCodice = -1;
                    String descrizione = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idtipocodice")) {
                            idTipoCodice = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            descrizione = attr.getValue(i);
                        }
                    }
                    datiBinario.mappaDescrizioniSegnaleDx.put(conversioneTipiCodice.get(idTipoCodice).getID(), descrizione);
                }
                if (layoutStazioneLoc != null && name.equals("datibinario")) {
                    datiBinario = new DatiBinario(true);
                    datiBinario.idLocalita = layoutStazioneLoc.idLocalita;
                    datiBinario.setVirtuale(false);
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idbinario")) {
                            datiBinario.idBinario = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("UUID")) {
                            datiBinario.uuid = attr.getValue(i);
                        }
                        if (attr.getQName(i).equals("lunghezza")) {
                            datiBinario.lunghezza = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("posizione")) {
                            datiBinario.posizione = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("posizioneAsseStazione")) {
                            datiBinario.posizioneAsseStazione = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("ingressoSuOccupato")) {
                            datiBinario.ingressoSuOccupato = Boolean.parseBoolean(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idMarciapiede")) {
                            datiBinario.idMarciapiede = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("virtuale")) {
                            datiBinario.setVirtuale(Boolean.parseBoolean(attr.getValue(i)));
                        }
                    }
                }
                if (layoutStazioneLoc != null && name.equals("datiMarciapiede")) {
                    DatiMarciapiede dm = new DatiMarciapiede(true);
                    dm.idLocalita = layoutStazioneLoc.idLocalita;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idMarciapiede")) {
                            dm.idMarciapiede = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("posizione")) {
                            dm.posizione = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("lunghezza")) {
                            dm.lunghezza = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("posizioneAsseStazione")) {
                            dm.posizioneAsseStazione = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    // Platforms with id 0 are ignored.
                    if (dm.idMarciapiede != 0) {
                        marciapiediStazione.add(dm);
                    }
                }
                if (layoutStazioneLoc != null && name.equals("datiarcoloc")) {
                    DatiArcoLocalita dal = new DatiArcoLocalita();
                    dal.idLocalita = layoutStazioneLoc.idLocalita;
                    for (int i = 0; i < attr.getLength(); i++) {

                        if (attr.getQName(i).equals("lato")) {
                            try {
                                dal.lato = DatiArcoLocalita.LatoStazione.valueOf(attr.getValue(i));
                            } catch (IllegalArgumentException ex) {
                                // lato non valido: uso S
                                dal.lato = DatiArcoLocalita.LatoStazione.S;
                            }
                        }
                        if (attr.getQName(i).equals("idarco")) {
                            // Unknown arc ids throw here instead of storing a null, which would
                            // fail when unboxed into the int field.
                            if (conversioneArchi.get(Integer.parseInt(attr.getValue(i))) == null) {
                                throw new RuntimeException("No edge found for id: " + attr.getValue(i));
                            } else {
                                dal.idArco = conversioneArchi.get(Integer.parseInt(attr.getValue(i)));
                            }
                        }
                        if (attr.getQName(i).equals("posizione")) {
                            dal.posizione = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    // dal.idArco stays 0 only when no idarco attribute was present, because
                    // unknown ids have already thrown above.
                    if (dal.idArco != 0) {
                        setDatiArcoLocalita.add(dal);
                    }
                }
                // The sets for tracks, platforms, arc-locality links and matrix are recreated for
                // every datiloc, even for existing localities. Nothing from the previous station
                // carries over.
                if (isLayoutStazione && name.equals("datiloc")) {
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idloc")) {
                            layoutStazioneLoc = conversioneLocalita.get(Integer.parseInt(attr.getValue(i)));
                            itinerariStazione = new HashSet<>();
                            itinerariBivio = new HashSet<>();
                        }
                    }
                    // When the locality already existed before the import, its layout is not
                    // rebuilt. layoutStazioneLoc is cleared so every new-layout branch below is
                    // skipped, and only the existing tracks are matched by name through
                    // layoutStazioneEsistente.
                    if (layoutStazioneLoc != null && !localitaNuove.contains(layoutStazioneLoc.idLocalita)) {
                        layoutStazioneEsistente = layoutStazioneLoc.idLocalita;
                        layoutStazioneLoc = null;
                    }
                    binariStazione = new HashSet<DatiBinario>();
                    marciapiediStazione = new HashSet<DatiMarciapiede>();
                    setDatiArcoLocalita = new HashSet<DatiArcoLocalita>();
                    listaMatriceStazione = new LinkedList<DatiMatriceStazione>();
                }
                if (name.equals("layoutstazione")) {
                    isLayoutStazione = true;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("countBinari")) {
                            int count = Integer.parseInt(attr.getValue("countBinari"));
                            interfacciaOrario.precaricaIDBinari(count);
                        }
                    }
                }
            }

            if (corridoi) {
                if (datiCorridoio != null && name.equals("arco")) {
                    DatiCorridoioArco dca = new DatiCorridoioArco();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("progressivo")) {
                            dca.progressivo = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idarco")) {
                            if (conversioneArchi.get(Integer.parseInt(attr.getValue(i))) == null) {
                                throw new RuntimeException("No edge found for id: " + attr.getValue(i));
                            } else {
                                dca.idArco = conversioneArchi.get(Integer.parseInt(attr.getValue(i)));
                            }
                        }
                        if (attr.getQName(i).equals("idarcoinverso")) {
                            Integer idArcoInverso = conversioneArchi.get(Integer.parseInt(attr.getValue(i)));
                            // A missing inverse arc becomes 0, while a missing main arc aborts the
                            // element with a RuntimeException.
                            if (idArcoInverso == null) {
                                dca.idArcoInverso = 0;
                            } else {
                                dca.idArcoInverso = idArcoInverso;
                            }
                        }
                    }
                    datiCorridoio.datiCorridoioArchi.addLast(dca);
                }
                if (isCorridoi && name.equals("corridoio")) {
                    int idCorridoio = 0;
                    String nomeCorridoio = null;
                    String uuid = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idcorridoio")) {
                            idCorridoio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("nomecorridoio")) {
                            nomeCorridoio = attr.getValue(i);
                        }
                        if (attr.getQName(i).equals("UUID")) {
                            uuid = attr.getValue(i);
                        }
                    }
                    if (idCorridoio > 0 && nomeCorridoio != null && uuid != null) {
                        datiCorridoio = new DatiCorridoio(idCorridoio, uuid, false);
                        datiCorridoio.nomeCorridoio = nomeCorridoio;
                    }
                }
                if (name.equals("corridoi")) {
                    isCorridoi = true;
                }
            }

            if (infrastrutturaBase) {
                // Depot capacities are read only once at least one composition has been converted,
                // because each one references a composition.
                if (isCapacitaDepositi && name.equals("capacitaDeposito") && !conversioneComposizione.isEmpty()) {
                    DatiCapacitaDeposito dcd = new DatiCapacitaDeposito();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idDeposito")) {
                            dcd.idDeposito = conversioneLocalita.get(Integer.parseInt(attr.getValue(i))).idLocalita;
                        }
                        if (attr.getQName(i).equals("idComposizione")) {
                            dcd.idComposizione = conversioneComposizione.get(Integer.parseInt(attr.getValue(i))).getID();
                        }
                        if (attr.getQName(i).equals("capacitaMassima")) {
                            dcd.capacitaMassima = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("numeroTreniIniziali")) {
                            dcd.numeroTreniIniziali = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    con.aggiungiCapacitaDepositi(dcd);
                }
                if (name.equals("capacitaDepositi")) {
                    isCapacitaDepositi = true;
                }
                if (localitaBaseDeposito != null && name.equals("localitaDeposito")) {
                    int idDeposito = -1;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idLocalita")) {
                            idDeposito = conversioneLocalita.get(Integer.parseInt(attr.getValue(i))).idLocalita;
                        }
                    }
                    // A depot id of -1 (attribute absent) still passes this check. Only 0 is
                    // excluded.
                    if (idDeposito != 0) {
                        interfacciaOrario.getInfrastruttura().aggiungiDeposito(localitaBaseDeposito, idDeposito);
                    }
                }
                if (isDepositi && name.equals("deposito")) {
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idlocalita")) {
                            DatiLocalita dl = conversioneLocalita.get(Integer.parseInt(attr.getValue(i)));
                            // An unknown depot locality keeps the previous base locality.
                            if (dl != null) {
                                localitaBaseDeposito = dl.idLocalita;
                            }
                        }
                    }
                }
                if (name.equals("depositi")) {
                    isDepositi = true;
                }

                if (datiLinea != null && name.equals("nomi")) {
                    int idTipoCodice = -1;
                    String descrizione = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idtipocodice")) {
                            idTipoCodice = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            descrizione = attr.getValue(i);
                        }
                    }
                    IDatiTipoCodice dtc = conversioneTipiCodice.get(idTipoCodice);
                    if (dtc.isObbligatorio()) {
                        // A mandatory code type may not have a name that normalizes to null. In
                        // that case the line keeps the name it already has under the default
                        // mandatory code type.
                        if (NomeUnivocoTipiCodiceEnforcer.fixString(descrizione) == null) {
                            descrizione = datiLinea.getDescrizione(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault());
                        }
                    }
                    datiLinea.setDescrizione(dtc, descrizione);
                }

                if (datiArchiLinea != null && name.equals("arco")) {
                    DatiArcoLineaBackup dal = new DatiArcoLineaBackup();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("progressivo")) {
                            dal.progressivo = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idArco")) {
                            Integer idA = conversioneArchi.get(Integer.parseInt(attr.getValue(i)));
                            if (idA != null) {
                                dal.idArco = idA;
                            }
                        }
                        if (attr.getQName(i).equals("usoArco")) {
                            dal.usoArco = IDatiArco.UsoArco.valueOf(attr.getValue(i));
                        }
                    }
                    // Arcs whose id has no conversion keep idArco 0 and are left out of the line.
                    if (dal.idArco != 0) {
                        datiArchiLinea.addLast(dal);
                    }
                }
                if (datiLinea != null && name.equals("progressiva")) {
                    DatiLineaProgressive dlp = new DatiLineaProgressive();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("kmCrescente")) {
                            dlp.kmCrescente = Boolean.parseBoolean(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("nuovaProgressiva")) {
                            dlp.nuovaProgressiva = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("progressivaArco")) {
                            dlp.progressivaArco = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("puntoCambioProgressiva")) {
                            dlp.puntoCambioProgressiva = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    datiProgressiveLinea.addLast(dlp);
                }
                if (isLinee && name.equals("linea")) {
                    int idLinea = 0;
                    String uuid = null;
                    datiArchiLinea = new LinkedList<>();
                    datiProgressiveLinea = new LinkedList<>();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idlinea")) {
                            idLinea = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("UUID")) {
                            uuid = attr.getValue(i);
                        }
                    }
                    // Lines without an id or UUID are not created, so their arcs and progressives
                    // go to the previous line's lists.
                    if (idLinea != 0 && uuid != null) {
                        // The line is created under a placeholder name built from its old id, for
                        // example id 7 gives "temp_7". The real names arrive with the following
                        // "nomi" elements.
                        datiLinea = interfacciaOrario.getInfrastruttura().nuovaLinea(tipoCodiceObbligatorio, "temp_" + idLinea);
                        datiLinea.setUUID(uuid);
                        conversioneLinee.put(idLinea, datiLinea.getID());
                    }
                }

                if (name.equals("linee")) {
                    isLinee = true;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("count")) {
                            int count = Integer.parseInt(attr.getValue("count"));
                            interfacciaOrario.precaricaIDLinee(count);
                        }
                    }
                }
            }

            if (datiArco != null && name.equals("nomi")) {
                int idTipoCodice = -1;
                String descrizione = null;
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idtipocodice")) {
                        idTipoCodice = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("descrizione")) {
                        descrizione = attr.getValue(i);
                    }
                }
                datiArco.mappaDescrizioni.put(conversioneTipiCodice.get(idTipoCodice).getID(), descrizione);
            }

            if (setArchiDaAggiungere != null && name.equals("arco")) {
                datiArco = new DatiArco(true);
                boolean corretto = true;
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idarco")) {
                        datiArco.idArco = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("UUID")) {
                        datiArco.uuid = attr.getValue(i);
                    }
                    if (attr.getQName(i).equals("idtipo")) {
                        // The tipo, gestore and localita lookups must run after those sections
                        // have been read, otherwise every arc is discarded.
                        IDatiTipoDiArco tipo = conversioneTipiDiArco.get(Integer.parseInt(attr.getValue(i)));
                        if (tipo != null) {
                            datiArco.setTipo(tipo);
                        } else {
                            corretto = false;
                        }
                    }
                    if (attr.getQName(i).equals("idgestore")) {
                        IDatiGestore gestore = conversioneGestori.get(Integer.parseInt(attr.getValue(i)));
                        if (gestore != null) {
                            datiArco.idGestore = gestore.getID();
                        } else {
                            corretto = false;
                        }
                    }
                    if (attr.getQName(i).equals("idlocalitaprovenienza")) {
                        DatiLocalita localitaProvenienza = conversioneLocalita.get(Integer.parseInt(attr.getValue(i)));
                        if (localitaProvenienza != null) {
                            datiArco.idLocalitaProvenienza = localitaProvenienza.idLocalita;
                        } else {
                            corretto = false;
                        }
                    }
                    if (attr.getQName(i).equals("idlocalitadestinazione")) {
                        DatiLocalita localitaDestinazione = conversioneLocalita.get(Integer.parseInt(attr.getValue(i)));
                        if (localitaDestinazione != null) {
                            datiArco.idLocalitaDestinazione = localitaDestinazione.idLocalita;
                        } else {
                            corretto = false;
                        }
                    }
                    if (attr.getQName(i).equals("lunghezza")) {
                        datiArco.lunghezza = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("trattaDiStazione")) {
                        datiArco.trattaDiStazione = Boolean.parseBoolean(attr.getValue(i));
                    }

                    if (attr.getQName(i).equals("idLinea")) {
                        datiArco.idLinea = conversioneLinee.get(Integer.parseInt(attr.getValue(i)));
                    }
                    if (attr.getQName(i).equals("progressivo")) {
                        datiArco.progressivo = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("usoArco")) {
                        datiArco.usoArco = IDatiArco.UsoArco.valueOf(attr.getValue(i));
                    }
                }
                // An arc that references an unconverted type, manager or locality is dropped
                // whole. Its later "nomi" elements are then skipped because datiArco is null.
                if (!corretto) {
                    datiArco = null;
                }
            }
            if (name.equals("archi")) {
                setArchiDaAggiungere = new HashSet<DatiArco>();
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("count")) {
                        int count = Integer.parseInt(attr.getValue("count"));
                        interfacciaOrario.precaricaIDArchi(count);
                    }
                }
            }

            if (datiTipoDiArco != null && name.equals("nomi")) {
                int idTipoCodice = -1;
                String descrizione = null;
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idtipocodice")) {
                        idTipoCodice = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("descrizione")) {
                        descrizione = attr.getValue(i);
                    }
                }
                datiTipoDiArco.mappaDescrizioni.put(conversioneTipiCodice.get(idTipoCodice), descrizione);
            }

            if (tipiDiArco != null && name.equals("tipoarco")) {
                datiTipoDiArco = new DatiTipoDiArcoImport();
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idtipo")) {
                        datiTipoDiArco.idTipo = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("colore")) {
                        String colore = attr.getValue(i);
                        // Black is preset, so a malformed or short RGB string leaves the colour
                        // black instead of failing the element.
                        datiTipoDiArco.colore = Color.black;
                        try {
                            String[] rgb = colore.split(",");
                            int r = Integer.parseInt(rgb[0].trim());
                            int g = Integer.parseInt(rgb[1].trim());
                            int b = Integer.parseInt(rgb[2].trim());
                            datiTipoDiArco.colore = new Color(r, g, b);
                        } catch (Exception e) {
                        }

                    }
                    if (attr.getQName(i).equals("tipo")) {
                        datiTipoDiArco.tipo = DatiTipoDiArco.TipoDiArco.valueOf(attr.getValue(i));
                    }
                }
            }


            if (name.equals("listaStationLoadFactor")) {
                setDatiStationLoadFactor = new HashSet<DatiStationLoadFactor>();
            }

            if (name.equals("tipiLocalita")) {
                tipiDiArco = new HashSet<DatiTipoDiArco>();
            }

            if (datiLocalita != null && name.equals("datiCorrezioneCircolatoLocalita")) {
                datiCorrezioneCircolatoLocalita = new DatiCorrezioneCircolatoLocalita();
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("deltaArrivoDx")) {
                        datiCorrezioneCircolatoLocalita.deltaArrivoDx = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("deltaArrivoSx")) {
                        datiCorrezioneCircolatoLocalita.deltaArrivoSx = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("deltaPartenzaDx")) {
                        datiCorrezioneCircolatoLocalita.deltaPartenzaDx = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("deltaPartenzaSx")) {
                        datiCorrezioneCircolatoLocalita.deltaPartenzaSx = Integer.parseInt(attr.getValue(i));
                    }
                }
            }
            if (datiLocalita != null && name.equals("nomi")) {
                int idTipoCodice = -1;
                String descrizione = null;
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idtipocodice")) {
                        idTipoCodice = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("descrizione")) {
                        descrizione = attr.getValue(i);
                    }
                }
                datiLocalita.mappaDescrizioni.put(conversioneTipiCodice.get(idTipoCodice).getID(), descrizione);
            }
            if (setLocalitaDaAggiungere != null && name.equals("loc")) {
                datiLocalita = new DatiLocalita(true);
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idlocalita")) {
                        datiLocalita.idLocalita = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("UUID")) {
                        datiLocalita.uuid = attr.getValue(i);
                    }
                    if (attr.getQName(i).equals("idtipo")) {
                        IDatiTipoDiLocalita tipo = conversioneTipiDiLocalita.get(Integer.parseInt(attr.getValue(i)));
                        if (tipo != null) {
                            datiLocalita.setTipo(tipo);
                        }
                    }
                    if (attr.getQName(i).equals("idStationLoadFactor")) {
                        IDatiStationLoadFactor slf = conversioneStationLoadFactor.get(Integer.parseInt(attr.getValue(i)));
                        if (slf != null) {
                            datiLocalita.setStationLoadFactor(slf);
                        }
                    }

                    if (attr.getQName(i).equals("idgestore")) {
                        // An unknown manager id fails on getID() before the null check, so the
                        // check only guards a null id.
                        Integer idGestore = conversioneGestori.get(Integer.parseInt(attr.getValue(i))).getID();
                        if (idGestore != null) {
                            datiLocalita.idGestore = idGestore;
                        }
                    }
                    if (attr.getQName(i).equals("latitudine")) {
                        datiLocalita.latitudine = Double.parseDouble(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("longitudine")) {
                        datiLocalita.longitudine = Double.parseDouble(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("distanzaPSSx")) {
                        datiLocalita.distanzaPSSx = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("distanzaPSDx")) {
                        datiLocalita.distanzaPSDx = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("coincidenzaStessoMarciapiede")) {
                        datiLocalita.coincidenzaStessoMarciapiede = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("coincidenzaAltroMarciapiede")) {
                        datiLocalita.coincidenzaAltroMarciapiede = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("stazioneDiConfine")) {
                        datiLocalita.stazioneDiConfine = Boolean.parseBoolean(attr.getValue(i));
                    }

                    if (attr.getQName(i).equals("gradoImportanza")) {
                        datiLocalita.setGradoImportanza(Integer.parseInt(attr.getValue(i)));
                    }

                    if (attr.getQName(i).equals("dataUltimaModifica")) {
                        // The value is milliseconds since the epoch, as java.sql.Date expects.
                        datiLocalita.dataUltimaModifica = new Date((Long.parseLong(attr.getValue(i))));
                    }

                    if (attr.getQName(i).equals("commento")) {
                        // The comment travels Base64-encoded and is stored as the decoded bytes.
                        datiLocalita.setCommento(Base64.getDecoder().decode(attr.getValue(i)));
                    }
                }
            }
            if (name.equals("localita")) {
                setLocalitaDaAggiungere = new HashSet<>();
                mapCorrezioniCircolatoLoc = new HashMap<>();
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("count")) {
                        int count = Integer.parseInt(attr.getValue("count"));
                        interfacciaOrario.precaricaIDLocalita(count);
                    }
                }
            }

            if (datiCategoriaTreno != null && name.equals("nomi")) {
                int idTipoCodice = -1;
                String descrizione = null;
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idtipocodice")) {
                        idTipoCodice = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("descrizione")) {
                        descrizione = attr.getValue(i);
                    }
                }
                datiCategoriaTreno.mappaDescrizioni.put(conversioneTipiCodice.get(idTipoCodice), descrizione);
            }
            if (setClassificaTreni != null && name.equals("categoriatreni")) {
                datiCategoriaTreno = new DatiCategoriaTrenoImport();
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idClassificaTreno")) {
                        datiCategoriaTreno.idCategoriaTreno = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("colore")) {
                        String colore = attr.getValue(i);
                        // As with arc types, an unparsable "r,g,b" string leaves black.
                        datiCategoriaTreno.colore = Color.black;
                        try {
                            String[] rgb = colore.split(",");
                            int r = Integer.parseInt(rgb[0].trim());
                            int g = Integer.parseInt(rgb[1].trim());
                            int b = Integer.parseInt(rgb[2].trim());
                            datiCategoriaTreno.colore = new Color(r, g, b);
                        } catch (Exception e) {
                        }
                    }
                    if (attr.getQName(i).equals("merci")) {
                        datiCategoriaTreno.isMerci = Boolean.parseBoolean(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("vuoto")) {
                        datiCategoriaTreno.isVuoto = Boolean.parseBoolean(attr.getValue(i));
                    }
                }
            }
            if (name.equals("categorietreni")) {
                setClassificaTreni = new HashSet<DatiCategoriaTreno>();
            }
            if (datiTipoDiLocalita != null && name.equals("nomi")) {
                int idTipoCodice = -1;
                String descrizione = null;
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idtipocodice")) {
                        idTipoCodice = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("descrizione")) {
                        descrizione = attr.getValue(i);
                    }
                }
                datiTipoDiLocalita.mappaDescrizioni.put(conversioneTipiCodice.get(idTipoCodice), descrizione);
            }
            if (tipiDiLocalita != null && name.equals("tipolocalita")) {
                datiTipoDiLocalita = new DatiTipoDiLocalitaImport();
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idtipo")) {
                        datiTipoDiLocalita.idTipo = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("carattere")) {
                        datiTipoDiLocalita.carattere = DatiTipoDiLocalita.daStringaAFont(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("tipo")) {
                        datiTipoDiLocalita.tipo = attr.getValue(i);
                    }
                }
            }
            if (name.equals("tipiLocalita")) {
                tipiDiLocalita = new HashSet<DatiTipoDiLocalita>();
            }

            if (setDatiStationLoadFactor != null && name.equals("stationLoadFactor")) {
                Integer idStationLoadFactor=null;
                String desc=null;
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idStationLoadFactor")) {
                        idStationLoadFactor = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("descrizione")) {
                        desc = attr.getValue(i);
                    }
                }
                if (idStationLoadFactor != null && desc != null) {
                    IDatiStationLoadFactor dslf = interfacciaOrario.getDatiComuni().getStationLoadFactor().getStationLoadFactorDaNome(desc);
                    if (dslf == null) {
                        dslf = interfacciaOrario.getDatiComuni().getStationLoadFactor().nuovoStationLoadFactor(desc);

                    }
                    conversioneStationLoadFactor.put(idStationLoadFactor, dslf);
                }
            }


            // Gestori
            if (datiGestori != null && name.equals("nomi")) {
                int idTipoCodice = 0;
                String descrizione = null;
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idtipocodice")) {
                        idTipoCodice = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("descrizione")) {
                        descrizione = attr.getValue(i);
                    }
                }
                // Manager names are stored only for a manager with a non-zero id and a code type
                // id other than the default 0.
                if (idTipoCodice != 0 && datiGestore.idGestore != 0) {
                    datiGestore.mappaDescrizioni.put(conversioneTipiCodice.get(idTipoCodice), descrizione);
                }
            }
            if (datiGestori != null && name.equals("gestore")) {
                datiGestore = new DatiGestoreImport();
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idgestore")) {
                        datiGestore.idGestore = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("gestoreInfrastruttura")) {
                        datiGestore.isIM = Boolean.parseBoolean(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("operatoreFerroviario")) {
                        datiGestore.isTOC = Boolean.parseBoolean(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("colore")) {
                        datiGestore.colore = DatiCategoriaTreno.daStringaAColore(attr.getValue(i));
                    }
                }
            }
            if (name.equals("gestori")) {
                datiGestori = interfacciaOrario.getDatiComuni().getGestori();
            }

            // sistemi tecnologici trazione
            if (datiSistemaTrazione != null && name.equals("nomi")) {
                int idTipoCodice = -1;
                String descrizione = null;
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idtipocodice")) {
                        idTipoCodice = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("descrizione")) {
                        descrizione = attr.getValue(i);
                    }
                }
                datiSistemaTrazione.mappaDescrizioni.put(conversioneTipiCodice.get(idTipoCodice), descrizione);
            }
            if (isSistemiTrazione && name.equals("sistemaTrazione")) {
                datiSistemaTrazione = new DatiSistemaTrazioneImport();
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idSistemaTrazione")) {
                        datiSistemaTrazione.idSistemaTrazione = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("UUID")) {
                        datiSistemaTrazione.uuid = attr.getValue(i);
                    }
                    if (attr.getQName(i).equals("colore")) {
                        datiSistemaTrazione.colore = attr.getValue(i);
                    }
                }
            }
            if (name.equals("sistemiTrazione")) {
                isSistemiTrazione = true;
            }

            // Ranghi
            if (datiRango != null && name.equals("nomi")) {
                int idTipoCodice = -1;
                String descrizione = null;
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idtipocodice")) {
                        idTipoCodice = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("descrizione")) {
                        descrizione = attr.getValue(i);
                    }
                }
                datiRango.mappaDescrizioni.put(conversioneTipiCodice.get(idTipoCodice), descrizione);
            }
            if (isRanghi && name.equals("rango")) {
                datiRango = new DatiRangoImport();
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idrango")) {
                        datiRango.idRango = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("UUID")) {
                        datiRango.uuid = attr.getValue(i);
                    }
                }
            }
            if (name.equals("ranghi")) {
                isRanghi = true;
            }

            // setTipiCodice
            if (setTipiCodice != null && name.equals("tipoCodice")) {
                int idTipoCodice = 0;
                String desc = null;
                boolean isObbligatorio = false;
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idtipocodice")) {
                        idTipoCodice = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("descrizionecodice")) {
                        desc = attr.getValue(i);
                    }
                    if (attr.getQName(i).equals("obbligatorio")) {
                        isObbligatorio = Boolean.parseBoolean(attr.getValue(i));
                    }
                }
                if (idTipoCodice != 0 && desc != null) {
                    // Code types are matched by description, and a new one is created only when
                    // the name is unknown. An existing type keeps its own mandatory flag.
                    IDatiTipoCodice dtc = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(desc);
                    if (dtc == null) {
                        dtc = interfacciaOrario.getDatiComuni().getDatiTipiCodice().nuovoTipoCodice(desc, isObbligatorio);
                    }
                    // When several imported code types are mandatory, the last one read becomes
                    // the code type used to create lines.
                    if (dtc.isObbligatorio()) {
                        tipoCodiceObbligatorio = dtc;
                    }
                    conversioneTipiCodice.put(idTipoCodice, dtc);
                }
            }
            if (name.equals("tipiCodice")) {
                setTipiCodice = new HashSet<DatiTipoCodice>();
            }
            // Scenario
            if (name.equals("scenario")) {
                String descrizione = null;
                Date dataInizio = null;
                Date dataFine = null;
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("descrizione")) {
                        descrizione = attr.getValue(i);
                    }
                    if (attr.getQName(i).equals("datainizio")) {
                        dataInizio = new Date((Long.parseLong(attr.getValue(i))));
                    }
                    if (attr.getQName(i).equals("datafine")) {
                        dataFine = new Date((Long.parseLong(attr.getValue(i))));
                    }
                }
                // The imported scenario's start date is the reference for the day shifts in train
                // periodicities and national holidays, so this element must come before both.
                datiScenario = new DatiScenario(dataInizio, dataFine, descrizione);
            }
        } catch (PermessiException | VincoloOrarioException | NumeroTrenoDuplicatoException e) {
        } catch (NoTrainSetDefinedException ex) {
            // A missing train set is the only error shown to the user. Permission,
            // timetable-constraint and duplicate-number errors abandon the rest of this element
            // without any message.
            TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", 2);
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
    }
}
