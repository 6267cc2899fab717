package com.cymelia.importazioni.backup;
import com.cymelia.fondamentali.DatiMatriceStazione;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.importazioni.backup.struct.DatiCategoriaTrenoImport;
import com.cymelia.importazioni.backup.struct.DatiComposizioneImport;
import com.cymelia.importazioni.backup.struct.DatiGestoreImport;
import com.cymelia.importazioni.backup.struct.DatiParteComposizioneImport;
import com.cymelia.importazioni.backup.struct.DatiRangoImport;
import com.cymelia.importazioni.backup.struct.DatiSistemaTrazioneImport;
import com.cymelia.importazioni.backup.struct.DatiTipoDiArcoImport;
import com.cymelia.importazioni.backup.struct.DatiTipoDiLocalitaImport;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.motoreOrario.infrastruttura.Infrastruttura;
import com.cymelia.motoreOrario.manovre.ConflittoCorrispondenzeException;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.motoreOrario.treni.IllegalTrainNumberException;
import com.cymelia.ot.Posizione;
import com.cymelia.strutture.DatiAllungamentoPercorso;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.DatiCorrezioneCircolatoLocalita;
import com.cymelia.strutture.DatiCorridoio;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiItinerarioDrittaBivio;
import com.cymelia.strutture.DatiItinerarioDrittaStazione;
import com.cymelia.strutture.DatiLineaProgressive;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiManovra;
import com.cymelia.strutture.DatiMarciapiede;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiPeriodicitaServizio;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiStationLoadFactor;
import com.cymelia.strutture.DatiTipoAllungamento;
import com.cymelia.strutture.DatiTipoCodice;
import com.cymelia.strutture.DatiTipoDiArco;
import com.cymelia.strutture.DatiTipoDiLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.DatiVincoliFamiglie;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.IDatiLinea;
import com.cymelia.strutture.IDatiParteComposizione;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.IDatiSistemaTrazione;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiLocalita;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class ImportaScenario32 implements ImportaScenario {
    private DBConnector con;
    private InterfacciaOrario interfacciaOrario;
    private boolean isRanghi;
    private boolean isLinee;
    private boolean isDepositi;
    private boolean isCapacitaDepositi;
    private boolean isCorridoi;
    private boolean isLayoutStazione;
    private boolean isZoneSim;
    private boolean isSetSim;
    private boolean isTipiDiCarico;
    private boolean isPartiComposizione;
    private boolean isRotabili;
    private boolean isCollezioni;
    private boolean isGruppiCollezioni;
    private boolean isOreDiPunta;
    private boolean isTDSMinimi;
    private boolean isModelliManovra;
    private boolean isTipiAllungamento;
    private boolean isFamiglie;
    private boolean isTreni;
    private boolean isTreniCorrispondenti;
    private Set<DatiTipoCodice> setTipiCodice;
    private IDatiTipoCodice tipoCodiceObbligatorio = null;
    private DatiRangoImport datiRango;
    private DatiSistemaTrazioneImport datiSistemaTrazione;
    private DatiGestoreImport datiGestore;
    private IDatiGestori datiGestori;
    private DatiParteComposizioneImport datiParteComposizione;
    private Set<DatiTipoDiLocalita> tipiDiLocalita;
    private DatiTipoDiLocalitaImport datiTipoDiLocalita;
    private Set<DatiStationLoadFactor> setDatiStationLoadFactor;
    private Set<DatiLocalita> setLocalitaDaAggiungere;
    private Map<DatiLocalita, DatiCorrezioneCircolatoLocalita> mapCorrezioniCircolatoLoc;
    private DatiLocalita datiLocalita;
    private DatiCorrezioneCircolatoLocalita datiCorrezioneCircolatoLocalita;
    private Set<DatiTipoDiArco> tipiDiArco;
    private DatiTipoDiArcoImport datiTipoDiArco;
    private Set<DatiArco> setArchiDaAggiungere;
    private DatiArco datiArco;
    private IDatiLinea datiLinea;
    private LinkedList<DatiArcoLineaBackup> datiArchiLinea;
    private LinkedList<DatiLineaProgressive> datiProgressiveLinea;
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
    private Integer idFileSimulazione;
    private Integer idAreaSimulazione;
    private LinkedList<Posizione> poligonoFileSim;
    private LinkedList<Posizione> poligonoAreaSim;
    private DatiComposizioneImport datiComposizione;
    private DatiPeriodicitaServizio datiPeriodicitaServizio;
    private Set<DatiCategoriaTreno> setClassificaTreni;
    private DatiCategoriaTrenoImport datiCategoriaTreno;
    private DatiTipoAllungamento datiTipoAllungamento;
    private DatiAllungamentoPercorso datiAllungamentoPercorso;
    private Integer idFamigliaTreni;
    private LinkedList<DatiPeriodicitaFamiglia> listaDatiPeriodicitaFamiglia;
    private LinkedList<DatiFamigliaPercorsoLocalita> percorsoFamiglia;
    private List<IDatiCambioComposizioneFamiglia> cambiComposizioneFamiglia;
    private List<Integer> progressiveSimmetriaFamiglia;
    private LinkedList<DatiPercorsoLocalita> percorsoTreno;
    private LinkedList<DatiPeriodicitaTreno> cambiPeriodicitaTreno;
    private LinkedList<IDatiCambioComposizioneTreno> cambiComposizioneTreno;
    private LinkedList<DatiCambioNumero> cambiNumeroTreno;
    private HashSet<DatiVincoliFamiglie> vincoliFamiglie;
    private IDTreno idTreno;
    private DatiTrenoCorrispondente datiTrenoCorrispondente;
    private Set<DatiManovra> setManovre;
    private Map<Integer, IDatiRango> conversioneRanghi;
    private Map<Integer, IDatiGestore> conversioneGestori;
    private Map<Integer, IDatiTipoDiLocalita> conversioneTipiDiLocalita;
    private Map<Integer, IDatiStationLoadFactor> conversioneStationLoadFactor;
    private Map<Integer, DatiLocalita> conversioneLocalita;
    private Map<Integer, IDatiTipoDiArco> conversioneTipiDiArco;
    private Map<Integer, Integer> conversioneArchi;
    private Map<Integer, Integer> conversioneBinari;
    private Map<Integer, Integer> conversioneMarciapiedi;

    /**
     * Handles the closing tag of one backup element. Each buffered object is finished here, and
     * the id it had in the backup is recorded in a conversione map for the elements that come
     * later. A field that is not null, or a flag that is true, means "inside that element". Each
     * is reset to null or false after use, so the same tag name is ignored outside its context.
     */
    @Override
    public void endElement(String qName) {
               
        // DatiComuni
        if(setTipiCodice!=null && qName.equals("tipiCodice")){
            setTipiCodice=null;
        }
        if(isRanghi && qName.equals("ranghi")){
            isRanghi=false;
        }

        if(datiRango!=null && qName.equals("rango")){
            // An id of 0 means the backup entry has no usable id. The rank is then skipped and
            // gets no entry in conversioneRanghi.
            if(datiRango.idRango!=0) {
                IDatiRango drNew = null;
                // The loop has no break, so when several existing ranks match, the last one in
                // getRanghiOrdinati() is used. A match is either the same UUID or a default
                // description equal to the backup's description for the mandatory code type.
                for (IDatiRango dr : interfacciaOrario.getDatiComuni().getRanghi().getRanghiOrdinati()) {
                    if (Objects.equals(dr.getUUID(), datiRango.uuid)||Objects.equals(dr.getDescrizioneDefault(),datiRango.mappaDescrizioni.get(tipoCodiceObbligatorio)))
                        drNew = dr;
                }
                if (drNew == null) {
                    // The rank is created with its mandatory description first. The loop below
                    // then copies every other code type, and rewrites the mandatory one with the
                    // same value.
                    drNew = interfacciaOrario.getDatiComuni().getRanghi().nuovoRango(tipoCodiceObbligatorio, datiRango.mappaDescrizioni.get(tipoCodiceObbligatorio));
                    drNew.setUUID(datiRango.uuid);

                    for (Map.Entry<IDatiTipoCodice, String> eis : datiRango.mappaDescrizioni.entrySet()) {
                        drNew.setDescrizione(eis.getKey(), eis.getValue());
                    }
                }
                conversioneRanghi.put(datiRango.idRango,drNew);
            }
            datiRango=null;
        }

        if(isRanghi && qName.equals("sistemiTrazione")){
            isRanghi=false;
        }

        if(datiSistemaTrazione!=null && qName.equals("sistemaTrazione")){
            if(datiSistemaTrazione.idSistemaTrazione!=0) {
                IDatiSistemaTrazione dstNew = null;
                for (IDatiSistemaTrazione dst : interfacciaOrario.getDatiComuni().getSistemiTrazione().getSistemiTrazioneOrdinati()) {
                    if (Objects.equals(dst.getUUID(), datiSistemaTrazione.uuid)||Objects.equals(dst.getDescrizioneDefault(),datiSistemaTrazione.mappaDescrizioni.get(tipoCodiceObbligatorio)))
                        dstNew = dst;
                }
                if (dstNew == null) {
                    dstNew = interfacciaOrario.getDatiComuni().getSistemiTrazione().nuovoSistemaTrazione(tipoCodiceObbligatorio, datiSistemaTrazione.mappaDescrizioni.get(tipoCodiceObbligatorio));
                    dstNew.setUUID(datiSistemaTrazione.uuid);

                    for (Map.Entry<IDatiTipoCodice, String> eis : datiSistemaTrazione.mappaDescrizioni.entrySet()) {
                        dstNew.setDescrizione(eis.getKey(), eis.getValue());
                    }
                }

            }
            datiSistemaTrazione=null;
        }

        if(datiGestori!=null && qName.equals("gestori")){
            datiGestori=null;
        }
        if(datiGestore!=null && qName.equals("gestore")){
            if(datiGestore.idGestore!=0) {
                IDatiGestore dgNew = null;
                // Only mandatory code types are searched. The first one whose description finds an
                // existing operator wins, so the result depends on the iteration order of
                // mappaDescrizioni.
                for (Map.Entry<IDatiTipoCodice, String> eis : datiGestore.mappaDescrizioni.entrySet()) {
                  if(eis.getKey().isObbligatorio() && dgNew==null)
                    dgNew = interfacciaOrario.getDatiComuni().getGestori().cercaGestore(eis.getKey(), eis.getValue());
                }
                if (dgNew == null) {
                    // No existing operator matched, so a new one is created from the backup flags
                    // and colour, and every description is copied onto it.
                    dgNew = interfacciaOrario.getDatiComuni().getGestori().aggiungiGestore(datiGestore.isIM, datiGestore.isTOC, datiGestore.colore);
                    for (Map.Entry<IDatiTipoCodice, String> eis : datiGestore.mappaDescrizioni.entrySet()) {
                        dgNew.setDescrizione(eis.getKey(), eis.getValue());
                    }
                }

                conversioneGestori.put(datiGestore.idGestore,dgNew);
            }
            datiGestore = null;
        }
        
        
        // Infrastruttura
        
        if(tipiDiLocalita!=null && qName.equals("tipiLocalita")){
            tipiDiLocalita=null;
        }
        if(datiTipoDiLocalita!=null && qName.equals("tipolocalita")){
            if(datiTipoDiLocalita.idTipo!=0) {
                IDatiTipoDiLocalita dtdlNew = null;
                for (IDatiTipoDiLocalita dtdl : interfacciaOrario.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati()) {
                    // An existing station type is reused when its description equals the backup's
                    // for any mandatory code type. Once dtdlNew is set, the later types are not
                    // checked.
                    for (Map.Entry<IDatiTipoCodice, String> eis : datiTipoDiLocalita.mappaDescrizioni.entrySet()) {
                        if(eis.getKey().isObbligatorio() && dtdlNew==null) {
                            if (eis.getValue().equals(dtdl.getDescrizione(eis.getKey()))) {
                                dtdlNew = dtdl;
                            }
                        }
                    }
                }
                if (dtdlNew == null) {
                    // "newDTDL" is only a placeholder. If mappaDescrizioni holds the mandatory
                    // code type, the loop below overwrites it.
                    dtdlNew = interfacciaOrario.getDatiComuni().getTipiDiLocalita().nuovoTipoDiLocalita(tipoCodiceObbligatorio, "newDTDL");
                    dtdlNew.setFont(datiTipoDiLocalita.carattere);
                    // valueOf throws IllegalArgumentException when the backup's tipo is not a
                    // constant name of TipoDiLocalita.
                    dtdlNew.setTipo(DatiTipoDiLocalita.TipoDiLocalita.valueOf(datiTipoDiLocalita.tipo));
                    for (Map.Entry<IDatiTipoCodice, String> eis : datiTipoDiLocalita.mappaDescrizioni.entrySet()) {
                        dtdlNew.setDescrizione(eis.getKey(), eis.getValue());
                    }
                }
                conversioneTipiDiLocalita.put(datiTipoDiLocalita.idTipo,dtdlNew);
            }

            datiTipoDiLocalita=null;

        }
        
        if(setDatiStationLoadFactor!=null && qName.equals("listaStationLoadFactor")){
            setDatiStationLoadFactor=null;
        }

        // Stations not found by name are only queued while the loc elements are read. They are
        // created here, at the end of the whole list, and aggiungiLocalita gives each one its new
        // idLocalita. idOld is read before that call so the backup id can still be mapped.
        if(setLocalitaDaAggiungere!=null && qName.equals("localita")) {
            for (DatiLocalita dl : setLocalitaDaAggiungere) {
                int idOld = dl.idLocalita;
                Infrastruttura.ErroreCreazioneElementoInfra errore=interfacciaOrario.getInfrastruttura().aggiungiLocalita(dl);
                if(errore != Infrastruttura.ErroreCreazioneElementoInfra.OK) {
                    // The error message tries to give a precise cause first. It looks for a
                    // mandatory code type whose name already exists among the current stations. If
                    // none is found, it falls back to the generic error below.
                    for (IDatiTipoCodice dtc:interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                        if(dtc.isObbligatorio()) {
                            Set<String> descrizioniEsistenti = interfacciaOrario.getInfrastruttura().mapLocalita().values().stream().map(dl2 -> dl2.getDescrizione(dtc)).collect(Collectors.toSet());
                            if(descrizioniEsistenti.contains(dl.getDescrizione(dtc))) {
                                throw new RuntimeException(MessageFormat.format("Import failed: station #{0} has duplicate name {1} for type name {2}, which is mandatory for the current database", idOld, dl.getDescrizione(dtc),dtc.getDescrizione()));
                            }
                        }
                    }
                    throw new RuntimeException(MessageFormat.format("Import failed: unable create station {0} (original id #{1})", dl.getDescrizioneDefault(), idOld));
                }
                // The key is the backup id. The value is the station object, which now carries its
                // new id.
                conversioneLocalita.put(idOld,dl);
                localitaNuove.add(dl.idLocalita);

                // Corrections whose station did not exist yet were parked in
                // mapCorrezioniCircolatoLoc, keyed by the backup station object. They are stored
                // now, once the new idLocalita is known.
                DatiCorrezioneCircolatoLocalita dccl=mapCorrezioniCircolatoLoc.get(dl);
                if(dccl!=null){
                    dccl.idLocalita=dl.idLocalita;
                    con.aggiungiDatiCorrezioneCircolatoLocalita(dccl);
                }
            }
            setLocalitaDaAggiungere=null;
            mapCorrezioniCircolatoLoc=null;
        }

        // Station type ids must already be translated before the load factor lookup below, so the
        // load factor conversion is consolidated first.
        if(datiLocalita!=null && qName.equals("loc")) {
            consolidaConversioneStationLoadFactor();
            Integer idLoc = null;
            // In a base-infrastructure import, a station is matched by its mandatory name to an
            // existing one. An unmatched station is queued for creation at the end of "localita".
            // idLoc stays null on this path, so any correction is parked rather than written.
            if (infrastrutturaBase) {
                // Per importazioni che richiedono solo l'Infrastruttura di Base

                if (datiLocalita.idGestore != 0 && datiLocalita.getTipo() != null) { // Per poter importare i dati i dati non devono essere corrotti

                    // A station with no load factor of its own takes the one mapped from its
                    // station type id.
                    if (datiLocalita.getStationLoadFactor() == null) {
                        IDatiStationLoadFactor dslf=conversioneStationLoadFactor.get(datiLocalita.getTipo().getID());
                        datiLocalita.setStationLoadFactor(dslf);
                    }
                    boolean trovato = false;
                    String nomeObbligatorio = datiLocalita.getDescrizione(tipoCodiceObbligatorio);
                    for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
                        String s = dl.getDescrizione(tipoCodiceObbligatorio);
                        if((!trovato)&&s.equals(nomeObbligatorio)){
                            conversioneLocalita.put(datiLocalita.idLocalita, dl);
                            trovato=true;
                        }
                    }

                    if(!trovato) {
                        setLocalitaDaAggiungere.add(datiLocalita);
                    }


                }

            } else {

                // Otherwise only existing stations are mapped, looked up by mandatory name. Any
                // exception from the lookup is swallowed, and that station is left unmapped.
                try {
                    String nomeObbligatorio=datiLocalita.getDescrizione(tipoCodiceObbligatorio);
                    idLoc= interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodiceObbligatorio.getID()).get(nomeObbligatorio);
                    DatiLocalita dl = interfacciaOrario.getInfrastruttura().mapLocalita().get(idLoc);
                    conversioneLocalita.put(datiLocalita.idLocalita, dl);
                } catch (Exception ex) {
                }
            }
            // A correction can only be written once the station id in the current database is
            // known. Without it, the correction waits for the batch creation in "localita".
            if(datiCorrezioneCircolatoLocalita!=null){
                if(idLoc == null){
                    mapCorrezioniCircolatoLoc.put(datiLocalita,datiCorrezioneCircolatoLocalita);
                }else{
                    datiCorrezioneCircolatoLocalita.idLocalita=idLoc;
                    con.aggiungiDatiCorrezioneCircolatoLocalita(datiCorrezioneCircolatoLocalita);
                }

            }
            datiCorrezioneCircolatoLocalita=null;
            datiLocalita=null;
        }
        
        if(tipiDiArco!=null && qName.equals("tipiArco")){
            tipiDiArco=null;
        }
        
        if(datiTipoDiArco!=null && qName.equals("tipoarco")){
            if(datiTipoDiArco.idTipo!=0) {
                IDatiTipoDiArco dtdaNew = null;
                for (IDatiTipoDiArco dtda : interfacciaOrario.getDatiComuni().getTipiDiArco().getTipiDiArcoOrdinati()) {
                    for (Map.Entry<IDatiTipoCodice, String> eis : datiTipoDiArco.mappaDescrizioni.entrySet()) {
                        // Same matching rule as station types: any equal description for a
                        // mandatory code type reuses the existing edge type.
                        if (eis.getKey().isObbligatorio() && dtdaNew == null) {
                            if (eis.getValue().equals(dtda.getDescrizione(eis.getKey()))) {
                                dtdaNew = dtda;
                            }
                        }
                    }
                }
                if (dtdaNew == null) {
                    dtdaNew = interfacciaOrario.getDatiComuni().getTipiDiArco().nuovoTipoDiArco(tipoCodiceObbligatorio, "newDTDA");
                    dtdaNew.setColore(datiTipoDiArco.colore);
                    dtdaNew.setTipo(datiTipoDiArco.tipo);
                    for (Map.Entry<IDatiTipoCodice, String> eis : datiTipoDiArco.mappaDescrizioni.entrySet()) {
                        dtdaNew.setDescrizione(eis.getKey(), eis.getValue());
                    }
                }
                conversioneTipiDiArco.put(datiTipoDiArco.idTipo,dtdaNew);
            }

            datiTipoDiArco=null;
        }
        
        // Edges are created in one batch when the "archi" list closes. An edge that fails to be
        // added is only reported on the console and gets no entry in conversioneArchi.
        if(setArchiDaAggiungere!=null && qName.equals("archi")){
            for(DatiArco da: setArchiDaAggiungere){
                int oldId=da.idArco;
                switch (interfacciaOrario.getInfrastruttura().aggiungiArco(da)) {
                    case OK:
                        // aggiungiArco has replaced da.idArco with the new id, which is why oldId
                        // was read before the call.
                        conversioneArchi.put(oldId,da.idArco);
                        break;
                    case NOME_OBBLIGATORIO_DUPLICATO:
                        {
                            System.out.print("ERROR: could not add edge with id="+oldId+", it's already present in DB with these type names: ");
                            interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().stream().filter(c->c.isObbligatorio()).forEach(c -> System.out.print(c.getDescrizione()+"=\""+da.getDescrizione(c)+"\""));
                            System.out.println("");
                        }
                        break;
                    case NOME_OBBLIGATORIO_VUOTO:
                        System.out.print("ERROR: mandatory field missing for edge: ");
                        interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().stream().forEach(c -> System.out.print(c.getDescrizione()+(c.isObbligatorio()?"*":"")+"=\""+da.getDescrizione(c)+"\""));
                        System.out.println("");
                        break;
                    default:
                        System.out.print("ERROR: generic error while adding edge: ");
                        interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().stream().forEach(c -> System.out.print(c.getDescrizione()+(c.isObbligatorio()?"*":"")+"=\""+da.getDescrizione(c)+"\""));
                        System.out.println("");
                        break;
                }

            }
            // This runs after the whole batch, so da.idArco is already the new id for every edge
            // that was added.
            for(DatiArco da: setArchiDaAggiungere) {
               if(da.idLinea!=null){
                   archiUsatiDaLinee.add(da.idArco);
               }
            }
            setArchiDaAggiungere=null;
        }
        
        if(datiArco!=null && qName.equals("arco")){

            if(infrastrutturaBase){
            // Edges without a type or without both end stations are dropped and get no mapping.
            if(datiArco.getTipo() != null && datiArco.idLocalitaProvenienza != 0 && datiArco.idLocalitaDestinazione != 0) {
                // A missing mandatory name is synthesised from the backup id so the edge can still
                // be matched and inserted. For example, edge 17 gets the name "(17)".
                if (datiArco.getDescrizione(tipoCodiceObbligatorio) == null) {
                    System.out.println("Creato nome obbligatorio arco mancante. Problemi nel database di origine?");
                    datiArco.setDescrizione(tipoCodiceObbligatorio, "(" + datiArco.idArco + ")");
                }
                boolean trovato=false;
                String nomeObbligatorio=datiArco.getDescrizione(tipoCodiceObbligatorio);
                for(DatiArco da: interfacciaOrario.getInfrastruttura().mapArchi().values()){
                    String s=da.getDescrizione(tipoCodiceObbligatorio);
                    if((!trovato)&&s.equals(nomeObbligatorio)){
                        conversioneArchi.put(datiArco.idArco,da.idArco);
                        trovato=true;
                    }
                }

                if(!trovato){
                    setArchiDaAggiungere.add(datiArco);
                }

            }

            }else{

                // Outside a base import, edges are only mapped to existing edges with the same
                // mandatory name. New ones are never queued here.
                try{
                    String nomeObbligatorio=datiArco.getDescrizione(tipoCodiceObbligatorio);
                    boolean trovato=false;
                    for(DatiArco da: interfacciaOrario.getInfrastruttura().mapArchi().values()){
                        String s=da.getDescrizione(tipoCodiceObbligatorio);
                        if((!trovato)&&s.equals(nomeObbligatorio)){
                            conversioneArchi.put(datiArco.idArco,da.idArco);
                            trovato=true;
                        }
                    }
                }catch(Exception ex) {
                }

                }
            datiArco=null;
        }

        if(isLinee && qName.equals("linee")){
            isLinee=false;
        }
        if(datiLinea!=null && qName.equals("linea")){
            // Line mileposts are written, and the line buffers cleared, only in a
            // base-infrastructure import.
            if(infrastrutturaBase){
            interfacciaOrario.getInfrastruttura().setProgressiveLinea(datiLinea.getID(), datiProgressiveLinea);
            datiProgressiveLinea=null;
            datiLinea=null;
            datiArchiLinea=null;
            }

        }
        
        if(isDepositi && qName.equals("depositi")){
            isDepositi=false;
        }
        
        if(qName.equals("capacitaDepositi")){
            isCapacitaDepositi=false;
        }
        
        if(isCorridoi && qName.equals("corridoi")){
            isCorridoi=false;
        }
        
        if(datiCorridoio!=null && qName.equals("corridoio")){
            IDatiCorridoio dcNew=interfacciaOrario.getInfrastruttura().creaNuovoCorridoio(datiCorridoio.nomeCorridoio,datiCorridoio.getUUID());
            // A null result means the corridor was not created. The message tells an empty name
            // apart from a probable duplicate name.
            if(dcNew == null){
                System.out.println("Unable to import corridor: "+datiCorridoio.nomeCorridoio+", "+(datiCorridoio.nomeCorridoio==null||datiCorridoio.nomeCorridoio.isEmpty()?"name cannot be empty":"check for possible duplicate corridor names in original scenario"));
            }else{
                interfacciaOrario.getInfrastruttura().setPercorsoCorridoio(dcNew, datiCorridoio.datiCorridoioArchi);
            }
            datiCorridoio=null;
        }
        
        if(isLayoutStazione && qName.equals("layoutstazione")){
            isLayoutStazione=false;
        }
        
        // Both this block and the next react to "datiloc". This one only clears the marker for a
        // layout that already exists.
        if(layoutStazioneEsistente!=null && qName.equals("datiloc")){
            layoutStazioneEsistente=null;
        }
        
        if(layoutStazioneLoc!=null && qName.equals("datiloc")){
            // Platforms must be added before tracks. Each track's idMarciapiede is rewritten
            // through conversioneMarciapiedi, which is filled by this loop.
            for(DatiMarciapiede dm:marciapiediStazione){
                int oldIDMarciapiede=dm.idMarciapiede;
                DatiMarciapiede dmNew=interfacciaOrario.getInfrastruttura().aggiungiMarciapiede(dm,false);
                conversioneMarciapiedi.put(oldIDMarciapiede, dmNew.idMarciapiede);
            }
            for(DatiBinario db:binariStazione){
                int oldId=db.idBinario;
                // A track with no platform keeps null. Any other value is translated to the new
                // platform id.
                db.idMarciapiede=db.idMarciapiede==null?null:conversioneMarciapiedi.get(db.idMarciapiede);
                DatiBinario dbNew=interfacciaOrario.getInfrastruttura().aggiungiBinario(db,false);
                conversioneBinari.put(oldId, dbNew.idBinario);
            }
            binariStazione=null;
            marciapiediStazione=null;

            // Edges used by junction routes must sit on side S of the station. Insertion order is
            // kept so new positions are handed out in a stable order.
            LinkedHashSet<Integer> dalDaModificare = new LinkedHashSet<>();
            // Archi usati dagli itinerari di bivio: candidati a essere spostati sul lato S
            for (DatiItinerarioDrittaBivio didb : itinerariBivio) {
                dalDaModificare.add(didb.idArcoIngresso);
                dalDaModificare.add(didb.idArcoUscita);
            }
            int maxPosSx = -1;

            // Calcola la massima posizione sul lato S e scarta gli archi che hanno gia' un lato diverso da X
            for (DatiArcoLocalita dal : setDatiArcoLocalita) {
                if (dal.lato == DatiArcoLocalita.LatoStazione.S) {
                    maxPosSx = Math.max(maxPosSx, dal.posizione);
                }
                if (dal.lato != DatiArcoLocalita.LatoStazione.X) {
                    dalDaModificare.remove(dal.idArco);
                }
            }
            int maxPosSx2 = -1;

            // Sposta sul lato S, dopo le posizioni gia' occupate, gli archi da modificare che sono sul lato X
            for (DatiArcoLocalita dal : setDatiArcoLocalita) {
                if (dal.lato == DatiArcoLocalita.LatoStazione.X && dalDaModificare.contains(dal.idArco)) {
                    dal.lato = DatiArcoLocalita.LatoStazione.S;
                    // Moved edges are placed after the existing S positions. For example, with S
                    // positions 0 to 2, maxPosSx is 2, so an X edge at position 1 becomes S
                    // position 4.
                    dal.posizione += maxPosSx + 1;
                    maxPosSx2 = Math.max(maxPosSx2, dal.posizione);
                    dalDaModificare.remove(dal.idArco);
                }
            }
            // Junction edges with no station-edge record at all get consecutive S positions after
            // the highest moved position.
            for (Integer idArco : dalDaModificare) {
                DatiArcoLocalita dal = new DatiArcoLocalita();
                dal.idArco = idArco;
                dal.lato = DatiArcoLocalita.LatoStazione.S;
                dal.posizione = maxPosSx2 + 1;
                dal.idLocalita = layoutStazioneLoc.idLocalita;
                maxPosSx2++;
            }

            interfacciaOrario.getInfrastruttura().modificaDatiArcoLocalita(layoutStazioneLoc.idLocalita,setDatiArcoLocalita);
            setDatiArcoLocalita=null;

            // Straight-through routes are translated to the new track ids before being added, each
            // with a single edge.
            for(DatiItinerarioDrittaStazione dids:itinerariStazione){
                dids.idBinarioStazione=conversioneBinari.get(dids.idBinarioStazione);
                interfacciaOrario.getInfrastruttura().aggiungiItinerarioDrittaStazione(layoutStazioneLoc.idLocalita,
                        Collections.singleton(dids.idArco),
                        dids.idBinarioStazione);
            }
            for(DatiItinerarioDrittaBivio didb:itinerariBivio){
                interfacciaOrario.getInfrastruttura().aggiungiItinerarioDrittaBivio(layoutStazioneLoc.idLocalita,
                        Collections.singleton(didb.idArcoIngresso),
                        Collections.singleton(didb.idArcoUscita));
            }
            MatriciStazione ms = interfacciaOrario.getInfrastruttura().getMatriciStazione(layoutStazioneLoc.idLocalita);
            int inserite = 0;
            int priorita = 1;
            // Track choices are inserted in ascending priority, starting at 1. The loop ends only
            // when every entry has been inserted, so every priority must be 1 or more. For
            // example, priorities {2, 1, 1} insert two entries on the first pass and one on the
            // second.
            while (inserite<listaMatriceStazione.size()) {
              for (DatiMatriceStazione dms : listaMatriceStazione) {
                  if (dms.priorita == priorita) {
                      // dms is changed in place to the new track id before it is passed to
                      // aggiungiSceltaBinario.
                      dms.idBinarioStazione = conversioneBinari.get(dms.idBinarioStazione);
                      ms.aggiungiSceltaBinario(dms.idArcoIngresso, dms.idArcoUscita, dms.tipoPassaggio, dms.priorita, dms.idBinarioStazione);
                      inserite++;
                  }
              }
              priorita++;
            }
            itinerariStazione=null;
            itinerariBivio=null;
            listaMatriceStazione = null;
            layoutStazioneLoc=null;
            layoutStazioneEsistente=null;
        }
        
        // A track is only buffered here. It is created when its "datiloc" closes, after that
        // station's platforms.
        if(datiBinario!=null && qName.equals("datibinario")){
            binariStazione.add(datiBinario);
            datiBinario=null;
        }
        
        if(idBinarioEsistente!=null && qName.equals("datibinario")){
            idBinarioEsistente=null;
        }
        
        
       if(isSetSim && qName.equals("setssim")){
            isSetSim=false;
        }
        
        if(idAreaSimulazione!=null && qName.equals("setsim")){
            idAreaSimulazione=null;
            poligonoAreaSim=null;
        }
        
        if(isZoneSim && qName.equals("zonesim")){
            isZoneSim=false;
        }
        
        if(idFileSimulazione!=null && qName.equals("zonasim")){
            idFileSimulazione=null;
            poligonoFileSim=null;
        }
        if (isRotabili && qName.equals("rotabili")) {
            isRotabili = false;
        }
        if (isTipiDiCarico && qName.equals("tipiDiCarico")) {
            isTipiDiCarico = false;
        }
        if (isPartiComposizione && qName.equals("partiDiComposizione")) {
            isPartiComposizione = false;
        }
        // The break only leaves the inner loop, so the last existing part with an equal mandatory
        // description is the one reused.
        if (isPartiComposizione && qName.equals("parteDiComposizione") && datiParteComposizione!=null) {
            IDatiParteComposizione dpc=null;
            for(IDatiParteComposizione dpcOld:interfacciaOrario.getDatiComuni().getPartiComposizione().getPartiComposizioneOrdinate()) {
                for(IDatiTipoCodice dtc:interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                    if(dtc.isObbligatorio() && Objects.equals(datiParteComposizione.mappaDescrizioni.get(dtc),dpcOld.getDescrizione(dtc))) {
                        dpc=dpcOld;
                       break;
                    }
                }
            }
            if(dpc==null) {
                dpc = interfacciaOrario.getDatiComuni().getPartiComposizione().nuovaParteComposizione(datiParteComposizione.mappaDescrizioni);
            }
            // nuovaParteComposizione may return null. The import is then aborted instead of
            // mapping a null part.
            if(dpc == null) {
                throw new RuntimeException("Exception importing trainset parts");
            }
            // The vehicle category is set on a reused part as well, not only on a new one.
            dpc.setVehicleCategory(datiParteComposizione.vehicleCategory);
            conversionePartiComposizione.put(datiParteComposizione.id,dpc);
            datiParteComposizione = null;
        }
        if (datiComposizione != null && qName.equals("composizione")) {
            if(datiComposizione.idComposizione!=0) {
                IDatiComposizione dcNew = null;
                for (IDatiComposizione dc : interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale()) {
                    for (Map.Entry<IDatiTipoCodice, String> eis : datiComposizione.mappaDescrizioni.entrySet()) {
                        if (eis.getKey().isObbligatorio() && dcNew == null) {
                            if (eis.getValue().equals(dc.getDescrizione(eis.getKey()))) {
                                dcNew = dc;
                            }
                        }
                    }
                }
                if (dcNew == null) {
                    // "newDC" is a placeholder that the description loop replaces when the
                    // mandatory code type is present.
                    dcNew = interfacciaOrario.getDatiComuni().getComposizioni().nuovaComposizione(tipoCodiceObbligatorio, "newDC");
                    dcNew.setGestore(datiComposizione.gestore);
                    dcNew.setLunghezza(datiComposizione.lunghezza);
                    dcNew.setPesoFrenatoPercentuale(datiComposizione.bwp);
                    dcNew.setTara(datiComposizione.tara);
                    dcNew.setPesoLordo(datiComposizione.pesoLordo);
                    dcNew.setPesoRimorchiato(datiComposizione.pesoRimorchiato);
                    dcNew.setRango(datiComposizione.rango);
                    dcNew.setTempoMinimoDiInversione(datiComposizione.tempoMinimoDiInversione);
                    dcNew.setUUID(datiComposizione.uuid);
                    dcNew.setVelocitaMassima(datiComposizione.velocitaMassima);
                    dcNew.setPostiASedere(datiComposizione.postiASedere);
                    dcNew.setPostiInPiedi(datiComposizione.postiInPiedi);
                    for (Map.Entry<IDatiTipoCodice, String> eis : datiComposizione.mappaDescrizioni.entrySet()) {
                        dcNew.setDescrizione(eis.getKey(), eis.getValue());
                    }
                    // Parts are stored by position, in the order they appear in the backup.
                    int i=0;
                    for(IDatiParteComposizione dpc:datiComposizione.partiComposizione){
                        dcNew.setParteComposizione(i++, dpc);
                    }
                }
                conversioneComposizione.put(datiComposizione.idComposizione,dcNew);
            }
            datiComposizione = null;
        }
        if (datiPeriodicitaServizio != null && qName.equals("datoperiodicitaservizio")) {
            datiPeriodicitaServizio = null;
        }
        if (isCollezioni && qName.equals("collezioni")) {
            isCollezioni = false;
        }
        if (isGruppiCollezioni && qName.equals("gruppiCollezioni")) {
            isGruppiCollezioni = false;
        }
        if (qName.equals("categorietreni")) {
            setClassificaTreni = null;
        }
        if (datiCategoriaTreno != null && qName.equals("categoriatreni")) {
            if(datiCategoriaTreno.idCategoriaTreno!=0) {
                IDatiCategoriaTreno dctNew = null;
                for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
                    for (Map.Entry<IDatiTipoCodice, String> eis : datiCategoriaTreno.mappaDescrizioni.entrySet()) {
                        if (eis.getKey().isObbligatorio() && dctNew == null) {
                            if (eis.getValue().equals(dct.getDescrizione(eis.getKey()))) {
                                dctNew = dct;
                            }
                        }
                    }
                }
                if (dctNew == null) {
                    dctNew = interfacciaOrario.getDatiComuni().getCategorieTreni().nuovaCategoriaTreno(tipoCodiceObbligatorio, "newCT");
                    dctNew.setColore(datiCategoriaTreno.colore);
                    dctNew.setMerci(datiCategoriaTreno.isMerci);
                    dctNew.setVuoto(datiCategoriaTreno.isVuoto);
                    for (Map.Entry<IDatiTipoCodice, String> eis : datiCategoriaTreno.mappaDescrizioni.entrySet()) {
                        dctNew.setDescrizione(eis.getKey(), eis.getValue());
                    }
                }
                conversioneCategoriaTreno.put(datiCategoriaTreno.idCategoriaTreno,dctNew);
            }
            datiCategoriaTreno=null;
        }
        if (qName.equals("oreDiPunta")) {
            isOreDiPunta = false;
        }
        if (qName.equals("tipiallungamento")) {
            isTipiAllungamento = false;
        }
        if (datiTipoAllungamento != null && qName.equals("tipoallungamento")) {
            int oldTipoAllungamento=datiTipoAllungamento.idTipoAllungamento;
            int idTipoAllungamento=con.aggiungiTipoAllungamento(datiTipoAllungamento);
            // Only a positive id from the database counts as created. Other results leave the type
            // unmapped.
            if(idTipoAllungamento>0) {
                conversioneTipiAllungamento.put(oldTipoAllungamento, idTipoAllungamento);
            }
            datiTipoAllungamento = null;
        }
        if (qName.equals("TDSMinimi")) {
            isTDSMinimi = false;
        }
        if (qName.equals("ModelliManovra")) {
            isModelliManovra = false;
        }

        // The family, train and connection steps share this try. A VincoloOrarioException or
        // PermessiException is printed, and the rest of this closing tag is skipped.
        try {

            if(isFamiglie && qName.equals("famiglie")) {
                isFamiglie=false;
            }
            
            if(idFamigliaTreni!=null && qName.equals("famiglia")) {
                
                // A family needs at least two stops in its path. Otherwise the family already
                // created is deleted.
                if(percorsoFamiglia.size()>1){
                    
                   interfacciaOrario.getFamiglie().setPercorsoFamiglia(idFamigliaTreni, percorsoFamiglia);
                   interfacciaOrario.getFamiglie().setPeriodicitaFamiglia(listaDatiPeriodicitaFamiglia);
                   interfacciaOrario.getFamiglie().setComposizioneFamiglia(idFamigliaTreni,cambiComposizioneFamiglia);
                   for(Integer p:progressiveSimmetriaFamiglia){
                      interfacciaOrario.getFamiglie().setProgressiveSimmetria(idFamigliaTreni,p);
                   }

                }else{
                    HashSet<Integer> set=new HashSet<Integer>();
                    set.add(idFamigliaTreni);
                    interfacciaOrario.getFamiglie().eliminaFamiglie(set);
                }
                idFamigliaTreni=null;
                percorsoFamiglia=null;
                listaDatiPeriodicitaFamiglia=null;
                cambiComposizioneFamiglia=null;
            }
            
            if(datiAllungamentoPercorso!=null && idFamigliaTreni!=null && qName.equals("allungamentiPercorso")) {
                datiAllungamentoPercorso=null;

            }
            
            if(qName.equals("vincoliFamiglie") && vincoliFamiglie!=null) {
                vincoliFamiglie=null;
            }
            
            if(isTreni && qName.equals("treni")) {
                isTreni=false;
                // Symmetric shifts are applied only when the whole train list closes, after every
                // train exists. A duplicate train number skips just that family.
                for(Map.Entry<Integer,Integer> e: shiftSimmetricoFamiglie.entrySet()){
                    try{
                    interfacciaOrario.getFamiglie().setShiftSimmetrico(e.getKey(), e.getValue());
                    }catch(NumeroTrenoDuplicatoException ex){
                        ex.printStackTrace();
                    }
                }
                shiftSimmetricoFamiglie=null;
            }
            
            if(idTreno!=null && qName.equals("datitreno")) {
                // For a single train with fewer than two stops, the train is deleted and its
                // composition changes are dropped. They are cleared to null so the loop below does
                // not apply them.
                if(idTreno.isTrenoSingolo()){
                    if(percorsoTreno.size()>1){

                        interfacciaOrario.getTreni().setPercorsoTreno(idTreno, percorsoTreno);

                        for(DatiCambioNumero dcn:cambiNumeroTreno){
                            String numeroBase=dcn.numero;
                            int contatore=1;
                            // A number already used by another train gets "#1", "#2" and so on
                            // appended until it is free. For example, if "1234" is taken, the
                            // train becomes "1234#1". The result then goes through fixTrainNumber.
                            while(interfacciaOrario.getTreni().getIDTrenoDaNumero(dcn.numero)!=null && !interfacciaOrario.getTreni().getIDTrenoDaNumero(dcn.numero).equals(idTreno)){
                                dcn.numero=numeroBase+"#"+contatore;
                                contatore++;
                            }
                            dcn.numero=interfacciaOrario.getNumeriTrenoHelper().fixTrainNumber(dcn.numero);
                            try {
                            interfacciaOrario.getTreni().setCambioNumero(idTreno, dcn.daPassaggio, dcn.numero);
                            } catch (IllegalTrainNumberException ex) {

                            }
                        }
                        interfacciaOrario.getTreni().setPeriodicitaTreno(idTreno, cambiPeriodicitaTreno);

                    }else{
                        interfacciaOrario.getTreni().eliminaTreno(idTreno);
                        cambiComposizioneTreno=null;
                    }

                        cambiPeriodicitaTreno=null;
                        cambiNumeroTreno=null;
                        percorsoTreno=null;

                }

                // Composition changes apply to any train still present, single or not. Each
                // attribute takes effect from the change's stop.
                if(cambiComposizioneTreno!=null) {
                    for (IDatiCambioComposizioneTreno dcc : cambiComposizioneTreno) {
                        interfacciaOrario.getTreni().setComposizioneTreno(idTreno,dcc.getComposizioneModel(), dcc.getDaPassaggio() );
                        interfacciaOrario.getTreni().setRangoTreno(idTreno, dcc.getRango(), dcc.getDaPassaggio());
                        interfacciaOrario.getTreni().setPesoTrailerTreno(idTreno, dcc.getPesoTrailer(), dcc.getDaPassaggio());
                        interfacciaOrario.getTreni().setLunghezzaTrailerTreno(idTreno, dcc.getLunghezzaTrailer(), dcc.getDaPassaggio());
                        interfacciaOrario.getTreni().setPesoTotaleTreno(idTreno, dcc.getPesoTotale(), dcc.getDaPassaggio());
                        interfacciaOrario.getTreni().setLunghezzaTotaleTreno(idTreno, dcc.getLunghezzaTotale(), dcc.getDaPassaggio());
                        interfacciaOrario.getTreni().setVelocitaMassimaTreno(idTreno, dcc.getVelocitaMassima(), dcc.getDaPassaggio());
                    }

                    cambiComposizioneTreno=null;
                }

                idTreno=null;

            }
            
            if(datiAllungamentoPercorso!=null && idTreno!=null && qName.equals("allungamentiPercorso")) {
                datiAllungamentoPercorso=null;

            }
            
            if(datiTrenoCorrispondente!=null && qName.equals("trenocorrispondente")) {
                try {
                    interfacciaOrario.getManovre().setGiroTreni(datiTrenoCorrispondente, false);
                } catch (IllegalArgumentException | ConflittoCorrispondenzeException ex) {
                    StringBuilder sb = new StringBuilder("Errore connection tra ");
                    for (TrenoPassaggioCorrispondenza trenoPassaggio : datiTrenoCorrispondente.idTreniInArrivo) {
                        sb.append(interfacciaOrario.getTreni().getNumeroTreno(trenoPassaggio.getIDTreno())).append(", ");
                    }
                    for (TrenoPassaggioCorrispondenza trenoPassaggio : datiTrenoCorrispondente.idTreniInPartenza) {
                        sb.append(interfacciaOrario.getTreni().getNumeroTreno(trenoPassaggio.getIDTreno())).append(", ");
                    }
                    sb.append(ex.getMessage());
                    System.out.println(sb.toString());
                    // Connection errors with these known messages are only printed. Any other
                    // error also gets a stack trace.
                    if(!(Objects.equals(ex.getMessage(), "Binario non noto")||ex.getMessage().startsWith("Trains within connection")||ex.getMessage().startsWith("Unable to determine track"))){
                        ex.printStackTrace();
                    }
                }
                datiTrenoCorrispondente=null;
            }
            
            if(isTreniCorrispondenti && qName.equals("trenicorrispondenti")){

                // Manoeuvres are kept until all connections are read, so their connection ids can
                // be translated. A manoeuvre whose connection was not mapped is not added.
                for(DatiManovra dm:setManovre){
                    Integer idC= conversioneCorrispondenze.get(dm.idCorrispondenza);
                    if(idC!=null){
                        dm.idCorrispondenza= idC;
                        interfacciaOrario.getManovre().setManovra(dm);
                    }
                }
                isTreniCorrispondenti=false;
                setManovre =null;
            }

    }catch(VincoloOrarioException | PermessiException ex ){
           ex.printStackTrace();
    }
    }
}
