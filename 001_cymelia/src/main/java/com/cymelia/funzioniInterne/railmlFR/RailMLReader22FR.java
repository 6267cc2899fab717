/*
 * Imports a railML 2.2 timetable into the timetable model in two phases. During SAX parsing,
 * startElement dispatches on the dotted path of open elements held in descrittoreCorrente and
 * fills a RailMLStructure with control points, formations, categories, operating periods, train
 * parts, trains and train groups. Alongside it, elementiParentObject keeps the object of each open
 * element so that children can attach to their parent. At document end, train data of other
 * timetable periods is dropped and holidays are added. salva then creates one timetable train per
 * Train, or one cadenced family per TrainGroup when family import is on, and persists the model.
 */
package com.cymelia.funzioniInterne.railmlFR;

import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.base.periodicita.IDatiPeriodicitaServizio;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.motoreOrario.helper.CalcolatorePeriodicita;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.helper.UtilitaModificaPercorsoTreno;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.treni.IllegalTrainNumberException;
import com.cymelia.motoreOrario.treni.NoTrainSetDefinedException;
import com.cymelia.railml.RailMLUtils;
import com.cymelia.railml.struttureRailML22.Category;
import com.cymelia.railml.struttureRailML22.Formation;
import com.cymelia.railml.struttureRailML22.Holiday;
import com.cymelia.railml.struttureRailML22.OcpTT;
import com.cymelia.railml.struttureRailML22.OperatingDay;
import com.cymelia.railml.struttureRailML22.OperatingDayDeviance;
import com.cymelia.railml.struttureRailML22.OperatingPeriod;
import com.cymelia.railml.struttureRailML22.OperatingPeriodRef;
import com.cymelia.railml.struttureRailML22.OperationControlPoint;
import com.cymelia.railml.struttureRailML22.OperationalUndertaking;
import com.cymelia.railml.struttureRailML22.RailMLStructure;
import com.cymelia.railml.struttureRailML22.RunTimes;
import com.cymelia.railml.struttureRailML22.SectionTT;
import com.cymelia.railml.struttureRailML22.SpecialService;
import com.cymelia.railml.struttureRailML22.StopDescription;
import com.cymelia.railml.struttureRailML22.StopTimes;
import com.cymelia.railml.struttureRailML22.Times;
import com.cymelia.railml.struttureRailML22.TimetablePeriod;
import com.cymelia.railml.struttureRailML22.Train;
import com.cymelia.railml.struttureRailML22.TrainGroup;
import com.cymelia.railml.struttureRailML22.TrainPart;
import com.cymelia.railml.struttureRailML22.TrainPartSequence;
import com.cymelia.railml.struttureRailML22.TrainRef;
import com.cymelia.railml.struttureRailML22.Vehicle;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFestivitaNazionali;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaCodice;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiPeriodicitaSpeciale;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.Component;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that also performs the import. All state lives in instance fields that are filled
 * during parsing and read during the save phase, so an instance serves a single document. importa
 * creates a new one for each file.
 */
public class RailMLReader22FR extends DefaultHandler
{
    /**
     * Operator registry used to turn an operator name into a manager id, always searched with the
     * OCP code type chosen for the import.
     */
    private final IDatiGestori gestori;
    /**
     * Fallback counter for trainRef elements that have no sequence attribute. It is reset to 1
     * when a trainGroup opens, so implicit sequences count 1, 2, 3 within each group.
     */
    private int                sequence;
    /**
     * For each code type, these map a lowercased description to the id of a category, locality,
     * line or arc. Lookups lowercase their key too, so matching ignores case. When two items share
     * a description under one code type, the one put last keeps the entry.
     */
    private Map<IDatiTipoCodice, Map<String, Integer>> mapDescrizioneCategorie, mapDescrizioneLocalita, mapDescrizioneLinee, mapDescrizioneArchi;
    private InterfacciaOrario  interfacciaOrario;
    /**
     * Import options and collaborators: the source file, flags, chosen code types, default ids,
     * the scenario of the base timetable, the progress monitor rmi and the out counters written at
     * the end of salva.
     */
    private RailMLImportFR.InformazioniImportazione22 ii;
    
    /**
     * Orientation of a train's stop list relative to the merged family list. Diretto means it runs
     * in the same order; Inverso means it matched only after being reversed with rovescia.
     */
    private enum DirezioneTreno
    {
        Diretto, Inverso
    }

    /**
     * Dotted path of the currently open elements, each name prefixed by a dot. With railml,
     * timetable and trains open it reads .railml.timetable.trains. It starts empty and is the key
     * of the switch in startElement.
     */
    private String              descrittoreCorrente = "";
    /**
     * Everything read from the document, mostly keyed by trimmed ids. The save phase reads only
     * from here, never from the XML again.
     */
    private RailMLStructure     railMLStructure;
    /**
     * Stack kept parallel to descrittoreCorrente, with exactly one entry per open element. Each
     * entry is the object built for that element, or null when the element builds nothing. The
     * last entry belongs to the element just opened and the one before it to its parent.
     */
    private LinkedList <Object> elementiParentObject;
    /**
     * First timetablePeriod met in the document, or null. Its dates give the validity of an
     * operatingPeriod that has no dates of its own but references it.
     */
    private TimetablePeriod     timetablePeriodSelezionato = null;
    /**
     * Parses the startDate, endDate, holidayDate and singleDate attributes. The single-letter
     * month and day fields also accept zero-padded values when parsing.
     */
    protected static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
    /**
     * Time format for hours, minutes and seconds. It is handed to each Times object and used by
     * parsaOra.
     */
    protected static MyTimeFormat stf = new MyTimeFormat("H:m:s");

    /**
     * Extends a path to a target locality over the infrastructure graph, limited by the number of
     * interpolated passages given to the constructor.
     */
    private UtilitaModificaPercorsoTreno umpt;
    private ResourceBundle testi;
    private Map<Integer, DatiLinea> mapLinee;
    /**
     * Outgoing arcs per locality id, built in the constructor. Used to find the arc between two
     * consecutive path points and to pair reverse arcs.
     */
    private Map<Integer, Set<DatiArco>> mapArchiUscenti;
    /**
     * Pairs each arc id with the id of its reverse arc, stored both ways. An arc with no reverse
     * has no key, and aggiornaPercorsoFamiglia then rejects any section that resolves to it.
     */
    private Map<Integer, Integer> mapArchiAntiparalleli;
    /**
     * Counters reset at the start of salva. success and skipped count trains, and progresso is
     * their sum and drives the progress bar.
     */
    private int progresso, success, skipped;
    private Map<String, String> mapTrainTrainGroup; //Ad ogni TrainRef associa la stringa del TrainGroup di appartenenza, usata per filtrare il timetablePeriod
    private Map<String, DirezioneTreno> mapDirezioneTreniFamiglia; //per ogni treno (ref) contiene la direzione rispetto alla famiglia
    /**
     * Key and value are both 1-based. Key k is the k-th ocpTT of the merged family list, and the
     * value is the path size right after that ocpTT was appended. Only ocpTTs with a recognised
     * locality get a key.
     */
    private Map<String, Map<Integer, Integer>> mapFamigliaProgressivaOcpPassaggio; //per ogni famiglia associa al progressivo dell'ocp il passaggio corrispondente nel percorso
    /**
     * Per train group, the ocpTT list of each member train, keyed by its trainRef sequence and
     * taken from the train's main TrainPartSequence. Two trainRefs with the same sequence share
     * one key, so the later list replaces the earlier one.
     */
    private Map<String, Map<Integer, LinkedList<OcpTT>>> mapFamigliaTreniListaOcpTT;
    /**
     * Per train group, the merged list of all member trains. Its scheduled times are shifted so
     * that the first departure is zero.
     */
    private Map<String, LinkedList<OcpTT>> mapFamigliaListaOcpTT;
    /**
     * Values derived per train group by calcolaDatiAggiuntiviFamiglia: offset of the first direct
     * and reverse run, cadence and number of runs. The two progressiva maps are keyed by train ref
     * and give the run index of each member train.
     */
    private Map<String, Integer> mapFamigliaPartenzaPrimoTreno, mapFamigliaPartenzaPrimoTrenoSimmetrico, mapFamigliaCadenza, 
                mapFamigliaNumeroCorse, mapFamigliaNumeroCorseSimmetrico, mapTrenoProgressivaFamiglia, mapTrenoProgressivaFamigliaSimmetrico;
    /**
     * A null result is cached too, so an operatingPeriod that produced no service is not tried
     * again.
     */
    private Map<String, IDatiPeriodicitaServizio> mapNomiServizi; //Mantiene traccia dei servizi già inseriti per operationPeriod
    private Map<Integer, DatiCollezione> mapCollezioni;
    /**
     * Collection description to id. Descriptions are matched exactly, without trimming or case
     * folding.
     */
    private Map<String, Integer> mapDescrizioneCollezioni;
    /**
     * Track id to name, recorded only for tracks of type stationTrack that carry both attributes.
     */
    private Map<String, String> mapTrackReferenceConversion;
    /**
     * Parent window handed to the persistence step at the end of salva.
     */
    private Component parentComponent;
    
    /**
     * Converts xs:duration strings such as PT1M30S. getTimeInMillis measured from the epoch,
     * divided by 1000, turns that into 90 seconds. Stays null if the factory cannot be created.
     */
    private DatatypeFactory datatypeFactory;

    /**
     * Builds every lookup table from the model held by interfacciaOrario before parsing starts.
     * Localities, lines, arcs, categories and collections added to the model afterwards are not
     * seen by the import.
     */
    public RailMLReader22FR(InterfacciaOrario interfacciaOrario, RailMLImportFR.InformazioniImportazione22 ii, int maxNPassInterpolati, Component parentComponent)
    {
        this.interfacciaOrario = interfacciaOrario;
        this.ii = ii;
        try
        {
            // Loads the text bundle for the program language. If the bundle is absent, or its
            // VersioneProgramma entry differs from the running version, the whole process
            // terminates with System.exit.
            testi = ResourceBundle.getBundle("com.cymelia.railml.testi", TrenoMain.lingua);
            if(!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
                System.exit(0);
        }
        catch(MissingResourceException e)
        {
            System.exit(0);
        }
        
        railMLStructure = new RailMLStructure();
        elementiParentObject = new LinkedList<Object>();
        umpt = new UtilitaModificaPercorsoTreno(interfacciaOrario, maxNPassInterpolati);
        this.parentComponent = parentComponent;
        
        mapDescrizioneCategorie = new HashMap<>();
        mapDescrizioneLocalita = new HashMap<>();
        mapDescrizioneLinee = new HashMap<>();
        mapDescrizioneArchi = new HashMap<>();
        mapTrainTrainGroup = new HashMap<>();
        mapArchiAntiparalleli = new HashMap<>();
        mapLinee = interfacciaOrario.getInfrastruttura().mapLinee();
        mapArchiUscenti = new HashMap<>();
        mapDirezioneTreniFamiglia = new HashMap<>();
        mapFamigliaProgressivaOcpPassaggio = new HashMap<>();
        mapFamigliaTreniListaOcpTT = new HashMap<>();
        mapFamigliaListaOcpTT = new HashMap<>();
        mapFamigliaPartenzaPrimoTreno = new HashMap<>();
        mapFamigliaPartenzaPrimoTrenoSimmetrico = new HashMap<>();
        mapFamigliaCadenza = new HashMap<>();
        mapFamigliaNumeroCorse = new HashMap<>();
        mapFamigliaNumeroCorseSimmetrico = new HashMap<>();
        mapTrenoProgressivaFamiglia = new HashMap<>();
        mapTrenoProgressivaFamigliaSimmetrico = new HashMap<>();
        mapTrackReferenceConversion = new HashMap<>();
        
        // Fills the description maps once per code type. The localities loop recreates the
        // outgoing-arc sets on every pass and the arcs loop refills them, so they end complete
        // after the last code type. Each arc's start locality must be a key of mapLocalita, or get
        // returns null when the arc is added.
        for(IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice())
        {
            mapDescrizioneCategorie.put(dtc, new HashMap<>());
            mapDescrizioneLocalita.put(dtc, new HashMap<>());
            mapDescrizioneLinee.put(dtc, new HashMap<>());
            mapDescrizioneArchi.put(dtc, new HashMap<>());
            
            for(IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate())
            {
                // Descriptions are stored lowercased. Items without a description for this code
                // type get no entry.
                String desc = dct.getDescrizione(dtc);
                if(desc != null)
                    mapDescrizioneCategorie.get(dtc).put(desc.toLowerCase(), dct.getID());
            }
            
            
            for(Integer idLocalita : interfacciaOrario.getInfrastruttura().mapLocalita().keySet())
            {
                String descr = interfacciaOrario.getInfrastruttura().getNomeLocalita(idLocalita, dtc.getID());
                if(descr != null)
                    mapDescrizioneLocalita.get(dtc).put(descr.toLowerCase(), idLocalita);
                mapArchiUscenti.put(idLocalita, new HashSet<>());
            }
            
            for(DatiLinea dl : mapLinee.values())
            {
                String desc = dl.getDescrizione(dtc);
                if(desc != null)
                    mapDescrizioneLinee.get(dtc).put(desc.toLowerCase(), dl.getID());
            }
            
            for(DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values())
            {
                String desc = da.getDescrizione(dtc);
                if(desc != null)
                    mapDescrizioneArchi.get(dtc).put(desc.toLowerCase(), da.idArco);
                mapArchiUscenti.get(da.idLocalitaProvenienza).add(da);
            }
        }
        // Pairs each arc with its reverse: the first arc leaving its destination that leads back
        // to its start, on the same line when the arc has one, otherwise of equal length. Both
        // directions are stored. For arc 10 from A to B and arc 11 from B to A on one line, the
        // map gets 10 to 11 and 11 to 10, and arc 11 is skipped when its turn comes.
        for(DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values())
        {
            if(mapArchiAntiparalleli.containsKey(da.idArco))
                continue;
            Set<DatiArco> archiAntiparalleliCandidati = mapArchiUscenti.get(da.idLocalitaDestinazione);
            if(da.idLinea != null)
            {
                for(DatiArco da2 : archiAntiparalleliCandidati)
                    if(da2.idLocalitaDestinazione == da.idLocalitaProvenienza && da.idLinea.equals(da2.idLinea))
                    {
                        mapArchiAntiparalleli.put(da.idArco, da2.idArco);
                        mapArchiAntiparalleli.put(da2.idArco, da.idArco);
                        break;
                    }
            }
            else
            {
                for(DatiArco da2 : archiAntiparalleliCandidati)
                    if(da2.idLocalitaDestinazione == da.idLocalitaProvenienza && da.lunghezza == da2.lunghezza)
                    {
                        mapArchiAntiparalleli.put(da.idArco, da2.idArco);
                        mapArchiAntiparalleli.put(da2.idArco, da.idArco);
                        break;
                    }
            }
                
        }
        
        // Services already matched to an operatingPeriod id. It starts empty and is filled by
        // getDatiPeriodicitaServizio.
        mapNomiServizi = new HashMap<>();
        gestori = interfacciaOrario.getDatiComuni().getGestori();
        mapCollezioni = interfacciaOrario.getRotabili().mapCollezioni();
        mapDescrizioneCollezioni = new HashMap<>();
        // When two collections share a description, the last one iterated keeps the entry.
        for(DatiCollezione dc : mapCollezioni.values())
            mapDescrizioneCollezioni.put(dc.descrizione, dc.idCollezione);
        try
        {
            // A failure here leaves datatypeFactory null. Every duration conversion later in the
            // import goes through this factory.
            datatypeFactory = DatatypeFactory.newInstance();
        }
        catch(DatatypeConfigurationException e)
        {
            //nulla da fare
        }
    }

    /**
     * Runs a full import. parse drives startElement and endElement, and endDocument performs the
     * save, so the model is already updated when parse returns. Any exception, from parsing or
     * from saving, is printed and turns into false.
     */
    static boolean importa(InterfacciaOrario io, RailMLImportFR.InformazioniImportazione22 ii, int maxNPassaggiInterpolati, Component parentComponent)
    {
        try
        {
            RailMLReader22FR rs = new RailMLReader22FR(io, ii, maxNPassaggiInterpolati, parentComponent);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser saxParser = factory.newSAXParser();
            saxParser.parse(ii.file, rs);
            return true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Appends the qualified name to the path and dispatches on the full path, so an element is
     * recognised only at its exact position. Prefixes such as treno:, tps: and dc: are part of the
     * names and must match literally. Every call pushes exactly one stack entry, null when the
     * branch builds nothing, which keeps the stack aligned with the single pop in endElement.
     */
    @Override
    public void startElement(String uri, String localName, String name, Attributes attr) throws SAXException
    {
        aggiungiChildADescrittore(name);

        String descrittoreChild = descrittoreCorrente;

        String id, n;
        Object parsedElement = null;
        OperationControlPoint o;
        switch(descrittoreChild)
        {
        case ".railml":
            break;
        case ".railml.infrastructure":
            break;
        case ".railml.infrastructure.tracks":
            break;
        case ".railml.infrastructure.tracks.track":
            // Only station tracks are recorded, under their id, and only when both id and name are
            // present.
            if("stationTrack".equals(attr.getValue("type")))
            {
                id = attr.getValue("id");
                n = attr.getValue("name");
                if(id != null && n != null)
                    mapTrackReferenceConversion.put(id, n);
            }
            break;
        case ".railml.infrastructure.operationControlPoints":
            break;
        // The model locality is resolved here: setName receives name and code together with the
        // locality maps and the two code types chosen for the import. The code attribute wins.
        // Otherwise the abbrevation attribute is used with every slash turned into a plus, so AB/C
        // becomes AB+C.
        case ".railml.infrastructure.operationControlPoints.ocp":
            String nm, code;
            o = new OperationControlPoint();
            o.id = attr.getValue("id");
            o.description = attr.getValue("description");
            nm = attr.getValue("name");
            if(attr.getValue("code") == null)
                code = attr.getValue("abbrevation") == null ? null : attr.getValue("abbrevation").replace("/", "+");
            else
                code = attr.getValue("code");
            o.setName(nm, code, mapDescrizioneLocalita, ii.tipoCodiceOCP, ii.tipoCodiceCode);
            // Stored under the trimmed id. ocpRef values in ocpTT elements are looked up against
            // these keys.
            railMLStructure.operationControlPoints.put(o.id.trim(), o);
            parsedElement = o;
            break;
        case ".railml.metadata":
            break;
        case ".railml.metadata.dc:creator":
            //dublin core
            break;
        case ".railml.rollingstock":
            break;
        case ".railml.rollingstock.formations":
            break;
        // A formation without an id is still pushed for its children but is not stored, so no
        // formationRef can reach it.
        case ".railml.rollingstock.formations.formation":
            Formation f = new Formation();
            f.id = attr.getValue("id");
            f.name = attr.getValue("name");
            f.description = attr.getValue("description");
            if(f.id != null)
            {
                f.id = f.id.trim();
                railMLStructure.formations.put(f.id, f);
            }
            parsedElement = f;
            break;
        case ".railml.rollingstock.vehicles":
            break;
        case ".railml.rollingstock.vehicles.vehicle":
            Vehicle v = new Vehicle();
            v.id = attr.getValue("id");
            railMLStructure.vehicles.put(v.id.trim(), v);
            parsedElement = v;
            break;
        case ".railml.timetable":
            break;
        case ".railml.timetable.categories":
            break;
        // Stored under its trimmed id. Category lookups later use the categoryRef text as found on
        // the trainPart or trainGroup.
        case ".railml.timetable.categories.category":
            Category c = new Category();
            c.id = attr.getValue("id");
            c.name = attr.getValue("name");
            c.description = attr.getValue("description");
            c.trainUsage = attr.getValue("trainUsage");
            railMLStructure.categories.put(c.id.equals("") ? c.id : c.id.trim(), c);
            parsedElement = c;
            break;
        case ".railml.timetable.operatingPeriods":
            break;
        case ".railml.timetable.operatingPeriods.operatingPeriod":
            // Operating periods and their children are read only when periodicity import is on.
            // Each child branch repeats the check because, with the flag off, the parent pushes
            // null while the casts there expect the parent object.
            if(ii.importaPeriodicita)
            {
                OperatingPeriod o1 = new OperatingPeriod();
                o1.setId(attr.getValue("id"));
                o1.setDescription(attr.getValue("description"));
                o1.setStartDate(attr.getValue("startDate"));
                o1.setEndDate(attr.getValue("endDate"));
                o1.setBitmask(attr.getValue("bitMask"));
                o1.setTimetablePeriodRef(attr.getValue("timetablePeriodRef"));
                railMLStructure.operatingPeriods.put(o1.getId(), o1);
                parsedElement = o1;
            }
            break;
        case ".railml.timetable.operatingPeriods.operatingPeriod.operatingDay":
            if(ii.importaPeriodicita)
            {
                // The operatingPeriod is the object of the parent element, the last one on the
                // stack.
                OperatingPeriod op = (OperatingPeriod) elementiParentObject.getLast();
                OperatingDay od = new OperatingDay();
                od.operatingCode = attr.getValue("operatingCode");
                op.operatingDays.add(od);
                parsedElement = od;
            }
            break;
        case ".railml.timetable.operatingPeriods.operatingPeriod.specialService":
            // Special services are kept in document order; their sequence numbers are assigned
            // later, when the service is built. The element pushes null since nothing nests under
            // it.
            if(ii.importaPeriodicita)
            {
                OperatingPeriod op = (OperatingPeriod) elementiParentObject.getLast();
                SpecialService ss = new SpecialService();
                ss.type = attr.getValue("type");
                ss.singleDate = attr.getValue("singleDate");
                ss.startDate = attr.getValue("startDate");
                ss.endDate = attr.getValue("endDate");
                op.specialServices.addLast(ss);
            }
            break;
        case ".railml.timetable.operatingPeriods.operatingPeriod.operatingDay.operatingDayDeviance":
            if(ii.importaPeriodicita)
            {
                // Attached to the enclosing operatingDay, the last entry on the stack.
                OperatingDay od = (OperatingDay) elementiParentObject.getLast();
                OperatingDayDeviance odd = new OperatingDayDeviance();
                odd.dayType = attr.getValue("holidayOffset");
                odd.operatingCode = attr.getValue("operatingCode");
                odd.holidayOffset = attr.getValue("holidayOffset");
                od.operatingDayDeviances.add(odd);
            }
            break;
        case ".railml.timetable.timetablePeriods":
            break;
        case ".railml.timetable.timetablePeriods.timetablePeriod":
            // Stored under the trimmed id. The first period in the document becomes
            // timetablePeriodSelezionato, and later ones do not replace it.
            if(ii.importaPeriodicita)
            {
                TimetablePeriod t = new TimetablePeriod();
                t.id = attr.getValue("id");
                t.description = attr.getValue("description");
                t.startDate = attr.getValue("startDate");
                t.endDate = attr.getValue("endDate");
                railMLStructure.timetablePeriods.put(t.id.trim(), t);
                if(timetablePeriodSelezionato == null)
                    timetablePeriodSelezionato = t;
                parsedElement = t;
            }
            break;
        case ".railml.timetable.timetablePeriods.timetablePeriod.holidays":
            break;
        case ".railml.timetable.timetablePeriods.timetablePeriod.holidays.holiday":
            // The holidays container pushes null, so the timetablePeriod sits two entries below
            // the top. Holidays are keyed by their date string, so two entries with the same date
            // keep the last. With periodicity import off, the period entry is null and the holiday
            // is dropped.
            Holiday h = new Holiday();
            h.holidayDate = attr.getValue("holidayDate");
            h.description = attr.getValue("description");
            if(elementiParentObject.get(elementiParentObject.size() - 2) instanceof TimetablePeriod)
            {
                TimetablePeriod t = (TimetablePeriod) elementiParentObject.get(elementiParentObject.size() - 2);
                t.holidays.put(h.holidayDate, h);
            }
            break;
        case ".railml.timetable.trainGroups":
            break;
        case ".railml.timetable.trainGroups.trainGroup":
            // Reads the family extension attributes as raw strings: first departures, cadence,
            // number of runs, collection, category and formation. They are parsed only when the
            // family is saved.
            TrainGroup t = new TrainGroup();
            t.id = attr.getValue("id");
            t.description = attr.getValue("description");
            t.departureStation = attr.getValue("treno:departure-station-ref");
            t.arrivalStation = attr.getValue("treno:arrival-station-ref");
            t.departureTime = attr.getValue("treno:first-train-departure");
            t.arrivalTime = attr.getValue("treno:first-train-arrival");
            t.cadence = attr.getValue("treno:time-interval");
            t.numberOfCourses = attr.getValue("treno:number-of-courses");
            t.numberOfBackwardCourses = attr.getValue("treno:number-of-backward-courses");
            t.collection = attr.getValue("treno:collection");
            t.categoryRef = attr.getValue("treno:categoryRef");
            t.formationRef = attr.getValue("treno:formationRef");
            
            railMLStructure.trainGroups.put(t.id.trim(), t);
            parsedElement = t;
            sequence = 1;
            break;
        case ".railml.timetable.trainGroups.trainGroup.treno:backward-skipped-courses":
            break;
        case ".railml.timetable.trainGroups.trainGroup.treno:backward-skipped-courses.treno:backward-skipped-course":
            // The skipped-courses container pushes null, so the trainGroup is two entries below
            // the top. The same holds for the forward skipped courses below.
            TrainGroup tr = (TrainGroup) elementiParentObject.get(elementiParentObject.size() - 2);
            tr.backwardSkippedCourses.add(attr.getValue("value"));
            break;
        case ".railml.timetable.trainGroups.trainGroup.treno:skipped-courses":
            break;
        case ".railml.timetable.trainGroups.trainGroup.treno:skipped-courses.treno:skipped-course":
            tr = (TrainGroup) elementiParentObject.get(elementiParentObject.size() - 2);
            tr.skippedCourses.add(attr.getValue("value"));
            break;
        case ".railml.timetable.trainGroups.trainGroup.trainRef":
            // An explicit sequence attribute is used as given; otherwise the group counter
            // supplies the next number. The sequence later keys each member train's ocpTT list.
            // mapTrainTrainGroup links the referenced train to this group, so salva can skip that
            // train as a single train.
            int sequence;
            if(attr.getValue("sequence") == null)
                sequence = this.sequence++;
            else
                sequence = Integer.parseInt(attr.getValue("sequence"));
            int tSequence = sequence;
            String ref = attr.getValue("ref");
            TrainRef trainRef = new TrainRef(tSequence, ref);
            if(elementiParentObject.getLast() instanceof TrainGroup)
            {
                TrainGroup tg = (TrainGroup) elementiParentObject.getLast();
                tg.addTrainRef(trainRef);
                mapTrainTrainGroup.put(trainRef.getRef(), tg.id);
            }
            break;
        case ".railml.timetable.trainParts":
            break;
        case ".railml.timetable.trainParts.trainPart":
            // Stored under its trimmed id; trainPartSequence elements refer to it by that id.
            TrainPart t1 = new TrainPart();
            t1.id = attr.getValue("id");
            t1.trainNumber = attr.getValue("trainNumber");
            t1.processStatus = attr.getValue("processStatus");
            t1.timetablePeriodRef = attr.getValue("timetablePeriodRef");
            t1.categoryRef = attr.getValue("categoryRef");
            t1.operator = attr.getValue("operator");
            t1.collection = attr.getValue("treno:collection");
            
            railMLStructure.trainParts.put(t1.id.trim(), t1);
            parsedElement = t1;
            break;
        case ".railml.timetable.trainParts.trainPart.formationTT":
            // Fills the formationTT object owned by the enclosing trainPart, which is the top of
            // the stack.
            TrainPart tp = (TrainPart) elementiParentObject.getLast();
            tp.formationTT.formationRef = attr.getValue("formationRef");
            break;
        case ".railml.timetable.trainParts.trainPart.ocpsTT":
            break;
        case ".railml.timetable.trainParts.trainPart.ocpsTT.ocpTT":
            // The tps: attributes give the track description, later matched against station
            // tracks, and the track public name. The section object is created here so the public
            // name takes precedence, because the sectionTT element below fills section only when
            // it is still null. The ocpsTT container pushes null, so the trainPart is two entries
            // down.
            OcpTT o1 = new OcpTT();
            o1.ocpRef = attr.getValue("ocpRef");
            o1.ocpType = attr.getValue("ocpType");
            o1.trackInfo = attr.getValue("tps:trackDescription");
            
            if(o1.section == null)
                o1.section = new SectionTT();

            o1.section.section = attr.getValue("tps:trackPublicName");

            parsedElement = o1;
            if(elementiParentObject.get(elementiParentObject.size() - 2) instanceof TrainPart)
            {
                TrainPart tparser = (TrainPart) elementiParentObject.get(elementiParentObject.size() - 2);
                tparser.ocpTTs.addLast(o1);
            }
            break;
        case ".railml.timetable.trainParts.trainPart.ocpsTT.ocpTT.sectionTT":
            // Reuses the section of the enclosing ocpTT. If the top of the stack is not an ocpTT,
            // a detached section is built that is pushed but attached to nothing.
            SectionTT s;
            if(elementiParentObject.getLast() instanceof OcpTT)
            {
                OcpTT ocpTP = (OcpTT) elementiParentObject.getLast();
                if(ocpTP.section == null)
                    ocpTP.section = new SectionTT();
                s = ocpTP.section;
            }
            else
                s = new SectionTT();
            if(s.section == null)
                s.section = attr.getValue("section");
            s.distance = attr.getValue("distance");
            parsedElement = s;
            break;
        case ".railml.timetable.trainParts.trainPart.ocpsTT.ocpTT.sectionTT.runTimes":
            // Run times stay strings here. They are converted through datatypeFactory while the
            // path is built.
            RunTimes r = new RunTimes();
            r.minimalTime = attr.getValue("minimalTime");
            r.operationalReserve = attr.getValue("operationalReserve");
            r.additionalReserve = attr.getValue("additionalReserve");
            if(elementiParentObject.getLast() instanceof SectionTT)
            {
                SectionTT s1 = (SectionTT) elementiParentObject.getLast();
                s1.runTimes = r;
            }
            break;
        case ".railml.timetable.trainParts.trainPart.ocpsTT.ocpTT.stopDescription":
            // Commercial stops become FERMATA and non-commercial ones FERMATA_SERVIZIO when the
            // path is built.
            StopDescription s2 = new StopDescription();
            s2.commercial = attr.getValue("commercial") == null || Boolean.parseBoolean(attr.getValue("commercial")); //Per sicurezza, commercial di default è vero
            if(elementiParentObject.getLast() instanceof OcpTT)
            {
                OcpTT ot = (OcpTT) elementiParentObject.getLast();
                ot.stopDescription = s2;
            }
            parsedElement = s2;
            break;
        case ".railml.timetable.trainParts.trainPart.ocpsTT.ocpTT.stopDescription.stopTimes":
            StopTimes s3 = new StopTimes();
            s3.minimalTime = attr.getValue("minimalTime");
            s3.operationalReserve = attr.getValue("operationalReserve");
            s3.additionalReserve = attr.getValue("additionalReserve");
            if(elementiParentObject.getLast() instanceof StopDescription)
            {
                StopDescription sd = (StopDescription) elementiParentObject.getLast();
                sd.stopTimes = s3;
            }
            break;
        case ".railml.timetable.trainParts.trainPart.ocpsTT.ocpTT.times":
            // Times converts arrival and departure through stf. arrivalDay and departureDay are
            // optional: a missing or non-numeric value makes parseInt throw, the exception is
            // swallowed and the default is kept.
            Times t2 = new Times(stf);
            t2.setScope(attr.getValue("scope"));
            t2.setArrival(attr.getValue("arrival"));
            t2.setDeparture(attr.getValue("departure"));
            try
            {
                t2.setArrivalDay(Integer.parseInt(attr.getValue("arrivalDay")));
            }
            catch(Exception ex)
            { }
            try
            {
                t2.setDepartureDay(Integer.parseInt(attr.getValue("departureDay")));
            }
            catch(Exception ex)
            { }

            if(elementiParentObject.getLast() instanceof OcpTT)
            {
                OcpTT ot = (OcpTT) elementiParentObject.getLast();
                ot.times.add(t2);
            }
            break;
        case ".railml.timetable.trainParts.trainPart.operatingPeriodRef":
            // Fills the operatingPeriodRef object owned by the enclosing trainPart. Periodicity
            // and trainPart comparison both read its ref.
            TrainPart tp1 = (TrainPart) elementiParentObject.getLast();
            tp1.operatingPeriodRef.ref = attr.getValue("ref");
            break;
        case ".railml.timetable.trainParts.trainPart.organizationalUnitBinding.customer":
            // organizationalUnitBinding pushes null, so the trainPart is found by scanning down
            // the stack rather than at a fixed depth.
            TrainPart tp2 = (TrainPart) getParentElementOfClass(elementiParentObject, TrainPart.class);
            if(tp2 != null)
                tp2.organizationalUnitBinding.customerRef = attr.getValue("ref");
            break;
        case ".railml.timetable.trainParts.trainPart.organizationalUnitBinding.operationalUndertaking":
            TrainPart tp3 = (TrainPart) getParentElementOfClass(elementiParentObject, TrainPart.class);
            if(tp3 != null)
                tp3.organizationalUnitBinding.operationalUndertakingRef = attr.getValue("ref");
            break;
        case ".railml.timetable.trains":
            break;
        case ".railml.timetable.trains.train":
            // treno:direct-sequence and treno:reverse-sequence are kept as strings on the train.
            Train t3 = new Train();
            t3.id = attr.getValue("id");
            t3.trainNumber = attr.getValue("trainNumber");
            t3.additionalTrainNumber = attr.getValue("additionalTrainNumber");
            t3.description = attr.getValue("description");
            t3.scope = attr.getValue("scope");
            t3.type = attr.getValue("type");
            t3.progressivaTrenoFamiglia = attr.getValue("treno:direct-sequence");
            t3.progressivaTrenoFamigliaSimmetrico = attr.getValue("treno:reverse-sequence");
            
            
            railMLStructure.trains.put(t3.id.trim(), t3);
            parsedElement = t3;
            break;
        case ".railml.timetable.trains.train.trainPartSequence":
            // The sequence number keys trainPartSequences, and sequence 1 is treated later as the
            // main one. A non-numeric value is reported, and that sequence is neither stored nor
            // pushed.
            TrainPartSequence t4 = new TrainPartSequence();
            t4.sequence = attr.getValue("sequence");
            try
            {
                if(elementiParentObject.getLast() instanceof Train)
                {
                    Train t5 = (Train) elementiParentObject.getLast();
                    t5.trainPartSequences.put(Integer.parseInt(t4.sequence.trim()), t4);
                }
                parsedElement = t4;
            }
            catch(NumberFormatException ex)
            {
                ii.rmi.addEvent(testi.getString("RailMLImport.errore"), MessageFormat.format(testi.getString("RailMLImport.trainPartSequence"), t4.sequence.trim()));
            }
            break;
        case ".railml.timetable.trains.train.trainPartSequence.trainPartRef":
            // Refs are appended in document order. Several refs in one sequence must describe the
            // same period, stops and times for salvaTrenoSingolo to accept the train, and only the
            // first one builds the path.
            TrainPartSequence t6 = (TrainPartSequence) elementiParentObject.getLast();
            t6.refs.addLast(attr.getValue("ref"));
            break;
        case ".railml.metadata.organizationalUnits":
            break;
        case ".railml.metadata.organizationalUnits.operationalUndertaking":
            // Stored only when it has an id. trainParts reach it through organizationalUnitBinding
            // when they carry no operator attribute.
            OperationalUndertaking ou = new OperationalUndertaking();
            ou.id = attr.getValue("id");
            ou.name = attr.getValue("name");
            ou.description = attr.getValue("description");
            ou.code = attr.getValue("code");
            if(ou.id != null)
            {
                ou.id = ou.id.trim();
                railMLStructure.operationalUndertakings.put(ou.id, ou);
            }
            parsedElement = ou;
            break;
        default:
            break;
        }
        
        // Pushed for every element, including null for unrecognised or container elements, to
        // match the single pop in endElement.
        elementiParentObject.addLast(parsedElement);
    }
    
    /**
     * Returns the nearest object of class c, scanning from the top of the stack down. Null entries
     * of container elements fail isInstance and are skipped. Returns null if there is none.
     */
    private Object getParentElementOfClass(final List<Object> elements, Class c)
    {
        for(int i = elements.size() - 1; i >= 0; i-- )
            if(c.isInstance(elements.get(i)))
                return elements.get(i);
        return null;
    }

    /**
     * Undoes startElement in reverse order: one path segment and one stack entry per closing tag.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        rimuoviChildDaDescrittore();
        elementiParentObject.removeLast();
    }
    
    

    /**
     * Runs after the last closing tag. Filtering comes first, so trains of other timetable periods
     * are never saved. Holidays are imported before salva, so the service bitmasks computed during
     * the save read them.
     */
    @Override
    public void endDocument() throws SAXException
    {
        filtraTimetablePeriod();
        
        //Importazione delle festività nazionali
        if(ii.importaPeriodicita)
            for(TimetablePeriod timetablePeriod : railMLStructure.timetablePeriods.values())
                for(Holiday holiday : timetablePeriod.holidays.values())
                {
                    try
                    {
                       boolean trovata = false;
                       Collection<DatiFestivitaNazionali> setFestivita = interfacciaOrario.getPeriodicita().getFestivitaNazionali();
                       // The holiday becomes a day index counted from the scenario start. A
                       // holiday with the same index and description already in the model is not
                       // added again. An unparsable date, or any other failure, only produces a
                       // warning.
                       int giorno = CalcoliDate.differenzaDate(ii.trenoBase.datiScenario.dataInizio, sdf.parse(holiday.holidayDate));
                       for(DatiFestivitaNazionali dfn : setFestivita)
                           if(dfn.data == giorno && dfn.descrizione.equals(holiday.description))
                           {
                               trovata = true;
                               break;
                           }
                       if(!trovata)
                       {
                           DatiFestivitaNazionali dfn = new DatiFestivitaNazionali();
                           dfn.data = giorno;
                           dfn.descrizione = holiday.description == null ? testi.getString("RailMLImport.nomePredefinitoHoliday") : holiday.description;
                           interfacciaOrario.getPeriodicita().aggiungiFestivitaNazionale(dfn);
                       }
                    }
                    catch(Exception ex)
                    {
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.holidayNonImportato"), holiday.holidayDate));
                    }
                }
        
        salva();
    }
    
    
    //Utility Methods
    
    /**
     * Aggiunge una String alla fine della stringa descrittoreCorrente.<br/>
     * Questa String e' il "percorso" dell'elemento che si sta leggendo:
     * consiste in tutti gli elementi sopra di esso.<br/>
     * Ogni String e' preceduta da "."
     * @param child <code>String</code> - stringa da aggiungere al descrittore
     */
    private void aggiungiChildADescrittore(String child)
    {
        descrittoreCorrente = descrittoreCorrente + "." + child;
    }
    
    /**
     * Rimuove la String successiva all'ultima occorrenza di "." nella stringa <b>descrittoreCorrente</b>.<br/>
     * In altre parole, rimuove l'ultimo elemento del percorso descrittoreCorrente
     */
    private void rimuoviChildDaDescrittore()
    {
        // For .railml.timetable.trains the result is .railml.timetable. A path without any dot
        // becomes empty.
        descrittoreCorrente = descrittoreCorrente.lastIndexOf(".") < 0 ? "" : descrittoreCorrente.substring(0, descrittoreCorrente.lastIndexOf("."));
    }
    

    private void aggiornaProgresso(boolean fatto)
    {
        // One processed train. The n-variant lets a family count all its member trains at once, so
        // the progress maximum, which is the number of trains, is still reached.
        aggiornaProgresso(fatto, 1);
    }
    
    private void aggiornaProgresso(boolean fatto, int n)
    {
        if(fatto)
            success += n;
        else
            skipped += n;
        progresso += n;
        // The success and skipped counts are shown after every step, not only at the end.
        ii.rmi.setMessaggio(MessageFormat.format(testi.getString("RailMLImport.progresso"), success, skipped));
        ii.rmi.setProgresso(progresso);
    }
    
    /**
     * Save phase, called from endDocument. Single trains are processed first, then, with family
     * import, the train groups. The model is persisted only when the loop was not cancelled.
     */
    private void salva()
    {
        try
        {
            skipped = 0;
            success = 0;
            progresso = 0;
            ii.rmi.setIndeterminate(false);
            ii.rmi.setAnnullabile(true);
            ii.rmi.setProgresso(progresso);
            // The maximum counts every remaining train. Trains skipped here as group members are
            // counted when their group is processed, through the group's trainRef count.
            ii.rmi.setProgressoMassimo(railMLStructure.trains.size());
            for(Train train : railMLStructure.trains.values())
            {
                // Cancellation returns at once. Nothing is persisted, but the finally block still
                // writes the counters.
                if(ii.isAnnullato)
                    return;
                
                // With family import on, a train referenced by a group is imported only as part of
                // that family.
                if(ii.importaFamiglia && mapTrainTrainGroup.containsKey(train.id))
                    continue;
                boolean fatto = salvaTrenoSingolo(train);
                aggiornaProgresso(fatto);
            }
            if(ii.importaFamiglia)
                for(TrainGroup group : railMLStructure.trainGroups.values())
                {
                    boolean fatto = salvaFamigliaTreni(group);
                    aggiornaProgresso(fatto, group.getAllTrainRefs().size());
                }
            ii.rmi.setAnnullabile(false);
            ii.rmi.setIndeterminate(true);
            ii.rmi.setMessaggio(testi.getString("RailMLImport.salvataggio"));
            PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, parentComponent);
        }
        finally
        {
            // nonImportati is every remaining train minus the successes, so trains not reached
            // because of cancellation count as not imported.
            ii.out.importati = success;
            ii.out.nonImportati = railMLStructure.trains.size() - success;
        }
    }

    /**
     * Builds the family path from the merged ocpTT list. Each ocpTT is appended in order through
     * aggiornaPercorsoFamiglia, which also records the ocp-to-passage map, and the first failure
     * discards the whole path. The merged list is stored because calcolaDatiAggiuntiviFamiglia and
     * salvaFamigliaTreni read it afterwards.
     */
    private LinkedList<DatiFamigliaPercorsoLocalita> getPercorsoFamiglia(TrainGroup trainGroup)
    {
        LinkedList<DatiFamigliaPercorsoLocalita> percorso = new LinkedList<>();
        LinkedList<OcpTT> listaOcpTT = getListaOcpTTFamiglia(trainGroup);
        
        if(listaOcpTT == null)
            return null;
        
        mapFamigliaListaOcpTT.put(trainGroup.id, listaOcpTT);
        
        for(int indiceOcpTT = 0; indiceOcpTT < listaOcpTT.size(); indiceOcpTT++)
        {
            // The per-group passage map is created on the first ocpTT and reused for the rest.
            if(!mapFamigliaProgressivaOcpPassaggio.containsKey(trainGroup.id))
                mapFamigliaProgressivaOcpPassaggio.put(trainGroup.id, new HashMap<Integer, Integer>());
            boolean fatto = aggiornaPercorsoFamiglia(listaOcpTT, indiceOcpTT, percorso, trainGroup);
            if(!fatto)
                return null;
        }
        
        // Applies the family time interpolation once, on the finished path.
        UtilitaInterpolazioneOrario.applicaInterpolazioniOrarioFamiglia(interfacciaOrario, percorso, true, false, false, false);
        return percorso;
    }

    /**
     * Per ogni TrainRef ottiene la lista degli ocpTT contenuti nei TrainPart definiti nella sequence principale dei diversi Train,
     * quindi procede a fonderli in un'unica lista.
     * <br/>Restituisce null se il processStatus del trainPart principale non corrisponde alla sorgente indicata
     * o se la fusione non riesce.
     * 
     * @param trainGroup ({@link com.cymelia.railml.struttureRailML22.TrainGroup}) Il treno famiglia da cui estrarre la lista fusa
     * di tutti gli ocpTT
     * @return ({@link java.util.LinkedList})&lt;{@link com.cymelia.railml.struttureRailML22.OcpTT}&gt; La lista fusa e ordinata degli ocp
     */
    private LinkedList<OcpTT> getListaOcpTTFamiglia(TrainGroup trainGroup)
    {
        // Member lists are built only on the first call for a group and reused afterwards. Each
        // list concatenates the ocpTTs of the trainParts in the train's sequence 1 and is keyed by
        // trainRef sequence. The merge itself runs again on every call.
        if(!mapFamigliaTreniListaOcpTT.containsKey(trainGroup.id))
        {
            mapFamigliaTreniListaOcpTT.put(trainGroup.id, new HashMap<Integer, LinkedList<OcpTT>>());

            
            for(TrainRef trainRef : trainGroup.getAllTrainRefs())
            {
                Train train = railMLStructure.trains.get(trainRef.getRef());
                TrainPartSequence tpsPrincipale = train.trainPartSequences.get(1);
                LinkedList<TrainPart> trainParts = new LinkedList<>();
                for(String refTrainParts : tpsPrincipale.refs)
                    trainParts.add(railMLStructure.trainParts.get(refTrainParts));
                
                //CONTROLLO PROCESS STATUS
                
                TrainPart trainPartPrincipale = trainParts.getFirst();
                
                // When a source is set, one train whose main trainPart has a different
                // processStatus makes the whole group unusable.
                if(ii.source != null && !ii.source.toString().equals(trainPartPrincipale.processStatus))
                    return null;
                
                mapFamigliaTreniListaOcpTT.get(trainGroup.id).put(trainRef.getSequence(), getListaOcpTT(trainParts));
            }
        }
        
        return fondiListeOcpTT(trainGroup);
    }

    /**
     * Concatenates the ocpTT lists in trainPart order. The same OcpTT objects are added, and a
     * stop shared at the boundary of two parts appears twice.
     */
    private LinkedList<OcpTT> getListaOcpTT(LinkedList<TrainPart> trainParts)
    {
        LinkedList<OcpTT> listaOcpTT = new LinkedList<>();
        for(TrainPart tp : trainParts)
            listaOcpTT.addAll(tp.ocpTTs);
        return listaOcpTT;
    }

    /**
     * Derives run offsets, cadence and run counts from the member trains. For each train, the
     * offset is its first scheduled departure minus the merged list's departure at its insertion
     * point. Direct and reverse offsets are collected separately, and the smallest of each is the
     * first run. With direct offsets 600, 2400 and 4200 and cadence 1800, the first run is 600 and
     * there are 1 + 3600 / 1800 = 3 runs.
     */
    private void calcolaDatiAggiuntiviFamiglia(TrainGroup trainGroup)
    {
        LinkedList<OcpTT> listaOcpFamiglia = mapFamigliaListaOcpTT.get(trainGroup.id);
        
        Integer partenzaPrimoTreno = null, partenzaPrimoTrenoSimmetrico = null;
        TreeSet<Integer> setDelta = new TreeSet<>(), setDeltaSimmetrico = new TreeSet<>();
        
        for(TrainRef trainRef : trainGroup.getAllTrainRefs())
        {
            LinkedList<OcpTT> listaOcpTreno = mapFamigliaTreniListaOcpTT.get(trainGroup.id).get(trainRef.getSequence());
            if(!mapDirezioneTreniFamiglia.containsKey(trainRef.getRef()))
                //Questo non dovrebbe accadere
                continue;
            // The direction was recorded by fondiListeOcpTT during the merge.
            DirezioneTreno direzioneTreno = mapDirezioneTreniFamiglia.get(trainRef.getRef());
            Integer indiceInserimento = null;
            // Reverse trains are matched through their reversed list, the same orientation used
            // when they were merged, so the insertion index points into the merged list.
            if(DirezioneTreno.Diretto.equals(direzioneTreno))
                indiceInserimento = getIndiceInserimento(listaOcpFamiglia, listaOcpTreno, trainRef.getRef(), direzioneTreno);
            else
                indiceInserimento = getIndiceInserimento(listaOcpFamiglia, rovescia(listaOcpTreno), trainRef.getRef(), direzioneTreno);

            Times timesFamiglia = getTimesOcpTT(listaOcpFamiglia.get(indiceInserimento));
            Times timesTreno = getTimesOcpTT(listaOcpTreno.get(0));
            Integer delta = null;
            // A train or a family point without a scheduled departure contributes no offset.
            if(timesTreno.getDeparture() != null && timesFamiglia.getDeparture() != null)
                delta = timesTreno.getDeparture() - timesFamiglia.getDeparture();
            if(delta != null)
            {
                if(DirezioneTreno.Diretto.equals(direzioneTreno))
                {
                    partenzaPrimoTreno = partenzaPrimoTreno == null ? delta : Math.min(partenzaPrimoTreno, delta);
                    setDelta.add(delta);
                }
                else
                {
                    partenzaPrimoTrenoSimmetrico = partenzaPrimoTrenoSimmetrico == null ? delta : Math.min(partenzaPrimoTrenoSimmetrico, delta);
                    setDeltaSimmetrico.add(delta);
                }
            }
        }
        mapFamigliaPartenzaPrimoTreno.put(trainGroup.id, partenzaPrimoTreno);
        mapFamigliaPartenzaPrimoTrenoSimmetrico.put(trainGroup.id, partenzaPrimoTrenoSimmetrico);
        // Both directions share one cadence: the smaller of the values RailMLUtils derives from
        // the direct offsets and from the reverse offsets.
        int cadenza = Math.min(RailMLUtils.getCadenzaDaRitardi(setDelta, partenzaPrimoTreno), RailMLUtils.getCadenzaDaRitardi(setDeltaSimmetrico, partenzaPrimoTrenoSimmetrico));
        mapFamigliaCadenza.put(trainGroup.id, cadenza);
        
        int numeroCorse, numeroCorseSimmetrico;
        // Runs are counted from the spread of the offsets, so a gap still counts. Offsets 600 and
        // 4200 with cadence 1800 give 3 runs even though no train is at 2400.
        if(setDelta.isEmpty())
            numeroCorse = 0;
        else
            if(setDelta.size() == 1)
                numeroCorse = 1;
            else
                numeroCorse = 1 + (setDelta.last() - setDelta.first()) / cadenza;
        if(setDeltaSimmetrico.isEmpty())
            numeroCorseSimmetrico = 0;
        else
            if(setDeltaSimmetrico.size() == 1)
                numeroCorseSimmetrico = 1;
            else
                numeroCorseSimmetrico = 1 + (setDeltaSimmetrico.last() - setDeltaSimmetrico.first()) / cadenza;
        
        // Run counts are stored only for directions that had at least one offset.
        if(partenzaPrimoTreno != null)
            mapFamigliaNumeroCorse.put(trainGroup.id, numeroCorse);
        if(partenzaPrimoTrenoSimmetrico != null)
            mapFamigliaNumeroCorseSimmetrico.put(trainGroup.id, numeroCorseSimmetrico);
        
        // Second pass, needed because each train's run index depends on the final first-run offset
        // and cadence. The index is (offset - first offset) / cadence in integer division, so
        // offsets 600, 2400 and 4200 give indices 0, 1 and 2.
        for(TrainRef trainRef : trainGroup.getAllTrainRefs())
        {
            LinkedList<OcpTT> listaOcpTreno = mapFamigliaTreniListaOcpTT.get(trainGroup.id).get(trainRef.getSequence());
            if(!mapDirezioneTreniFamiglia.containsKey(trainRef.getRef()))
                //Questo non dovrebbe accadere
                continue;
            DirezioneTreno direzioneTreno = mapDirezioneTreniFamiglia.get(trainRef.getRef());
            Integer indiceInserimento = null;
            if(DirezioneTreno.Diretto.equals(direzioneTreno))
                indiceInserimento = getIndiceInserimento(listaOcpFamiglia, listaOcpTreno, trainRef.getRef(), direzioneTreno);
            else
                indiceInserimento = getIndiceInserimento(listaOcpFamiglia, rovescia(listaOcpTreno), trainRef.getRef(), direzioneTreno);

            Times timesFamiglia = getTimesOcpTT(listaOcpFamiglia.get(indiceInserimento));
            Times timesTreno = getTimesOcpTT(listaOcpTreno.get(0));
            Integer delta = timesTreno.getDeparture() - timesFamiglia.getDeparture();
            if(DirezioneTreno.Diretto.equals(direzioneTreno))
            {
                if(partenzaPrimoTreno != null)
                    mapTrenoProgressivaFamiglia.put(trainRef.getRef(), (delta - partenzaPrimoTreno) / (cadenza));
            }
            else
            {
                if(partenzaPrimoTrenoSimmetrico != null)
                    mapTrenoProgressivaFamigliaSimmetrico.put(trainRef.getRef(), (delta - partenzaPrimoTrenoSimmetrico) / (cadenza));
            }
        }
    }
    
    /**
     * Merges the member lists into one ocpTT sequence covering every train. Each pass tries every
     * unmerged train. The first one seeds the result. Each other train is inserted into the
     * result, or has the result inserted into it, first in its own order and then reversed, and
     * the direction that worked is recorded. Passes repeat while some train merged, so map order
     * does not decide which trains fit. For example, merged A B C and train B C D give A B C D.
     */
    private LinkedList<OcpTT> fondiListeOcpTT(TrainGroup trainGroup)
    {
        LinkedList<OcpTT> fusione = new LinkedList<>();
        
        Set<Integer> inseriti = new HashSet<>();
        boolean fusi = true;
        
        while(fusi)
        {
            fusi = false;
            
            Iterator<Entry<Integer, LinkedList<OcpTT>>> itTreniListaOcpTT = mapFamigliaTreniListaOcpTT.get(trainGroup.id).entrySet().iterator();
            while(itTreniListaOcpTT.hasNext())
            {
                Entry<Integer, LinkedList<OcpTT>> entryTreniListaOcpTT = itTreniListaOcpTT.next();
                if(inseriti.contains(entryTreniListaOcpTT.getKey()))
                    continue;
                
                // The map is keyed by sequence, so the trainRef with that sequence is looked up to
                // learn which train the list belongs to.
                String trainRef = trainGroup.getAllTrainRefs().stream().filter(t -> t.getSequence() == entryTreniListaOcpTT.getKey()).findFirst().get().getRef();
                
                LinkedList<OcpTT> parziale = entryTreniListaOcpTT.getValue();
                
                if(fusione.isEmpty())
                {
                    // The seed is wrapped in new OcpTT objects. The normalisation at the end edits
                    // the times of the merged entries.
                    for(OcpTT ocp : parziale)
                        fusione.add(new OcpTT(ocp));
                    inseriti.add(entryTreniListaOcpTT.getKey());
                    mapDirezioneTreniFamiglia.put(trainRef, DirezioneTreno.Diretto);
                    fusi = true;
                    continue;
                }
                // Direct order, with the train continuing the merged list: the train's stops must
                // match a run of the merged list that does not start at its last element.
                Integer indiceInserimento = getIndiceInserimento(fusione, parziale, trainRef, DirezioneTreno.Diretto);
                if(indiceInserimento != null)
                {
                    mapDirezioneTreniFamiglia.put(trainRef, DirezioneTreno.Diretto);
                    fusione = fondi(fusione, parziale, indiceInserimento, trainRef);
                    inseriti.add(entryTreniListaOcpTT.getKey());
                    fusi = true;
                    continue;
                }
                // Direct order, with the merged list continuing the train. This covers a train
                // that starts before everything merged so far.
                indiceInserimento = getIndiceInserimento(parziale, fusione, trainRef, DirezioneTreno.Diretto);
                if(indiceInserimento != null)
                {
                    mapDirezioneTreniFamiglia.put(trainRef, DirezioneTreno.Diretto);
                    fusione = fondi(parziale, fusione, indiceInserimento, trainRef);
                    inseriti.add(entryTreniListaOcpTT.getKey());
                    fusi = true;
                    continue;
                }
                // The same two attempts with the train reversed. rovescia rebuilds its times from
                // zero, so only durations matter for the reversed copy.
                LinkedList<OcpTT> parzialeRovesciato = rovescia(parziale);
                indiceInserimento = getIndiceInserimento(fusione, parzialeRovesciato, trainRef, DirezioneTreno.Inverso);
                if(indiceInserimento != null)
                {
                    mapDirezioneTreniFamiglia.put(trainRef, DirezioneTreno.Inverso);
                    fusione = fondi(fusione, parzialeRovesciato, indiceInserimento, trainRef);
                    inseriti.add(entryTreniListaOcpTT.getKey());
                    fusi = true;
                    continue;
                }
                indiceInserimento = getIndiceInserimento(parzialeRovesciato, fusione, trainRef, DirezioneTreno.Inverso);
                if(indiceInserimento != null)
                {
                    mapDirezioneTreniFamiglia.put(trainRef, DirezioneTreno.Inverso);
                    fusione = fondi(parzialeRovesciato, fusione, indiceInserimento, trainRef);
                    inseriti.add(entryTreniListaOcpTT.getKey());
                    fusi = true;
                    continue;
                }
            }
        }
        
        LinkedList<LinkedList<OcpTT>> liste = new LinkedList<>(mapFamigliaTreniListaOcpTT.get(trainGroup.id).values());
        // Some train could not be placed in any orientation. The paths do not form a single line
        // and the group is rejected.
        if(inseriti.size() < liste.size())
        {
            ii.rmi.addEvent(testi.getString("RailMLImport.errore"), MessageFormat.format(testi.getString("RailMLImport.treniFamigliaConPercorsoIncompatibile"), getTrainGroupDescription(trainGroup)));
            return null;
        }
        
        // Every pair of member lists must have equal dwell and run times where they overlap, in
        // either orientation, and this is checked in both insertion orders.
        for(int i = 0; i < liste.size() - 1; i++)
            for(int j = i; j < liste.size(); j++)
            {
                if(!verificaCompatibilitaOrari(liste.get(i), liste.get(j)))
                {
                    ii.rmi.addEvent(testi.getString("RailMLImport.errore"), MessageFormat.format(testi.getString("RailMLImport.treniFamigliaConTempiPercorsoIncompatibile"), getTrainGroupDescription(trainGroup)));
                    return null;
                }
                if(!verificaCompatibilitaOrari(liste.get(j), liste.get(i)))
                {
                    ii.rmi.addEvent(testi.getString("RailMLImport.errore"), MessageFormat.format(testi.getString("RailMLImport.treniFamigliaConTempiPercorsoIncompatibile"), getTrainGroupDescription(trainGroup)));
                    return null;
                }
            }
        

        // Shifts every time so the first departure is zero. A merged list starting at 21600 with a
        // stop arriving at 22500 gives that stop 900.
        if(!fusione.isEmpty())
        {
            Times times = getTimesOcpTT(fusione.getFirst());
            Integer primaPartenza = times.getDeparture();
            for(OcpTT ocpTT : fusione)
            {
                times = getTimesOcpTT(ocpTT);
                if(times.getArrival() != null)
                    times.setArrival(times.getArrival() - primaPartenza);
                if(times.getDeparture() != null)
                    times.setDeparture(times.getDeparture() - primaPartenza);
            }
        }

        return fusione;
    }

    /**
     * Once a train's direction is recorded, an attempt in the other direction returns null without
     * comparing anything.
     */
    private Integer getIndiceInserimento(LinkedList<OcpTT> precedente, LinkedList<OcpTT> successivo, String trainRef, DirezioneTreno direzioneTreno)
    {
        if(mapDirezioneTreniFamiglia.containsKey(trainRef) && !direzioneTreno.equals(mapDirezioneTreniFamiglia.get(trainRef)))
            return null;
        
        return getIndiceInserimento(precedente, successivo);
    }
    
    /**
     * Finds where successivo continues inside precedente, comparing ocpRef only. It returns the
     * index in precedente where a run of consecutive matches starts, provided the run reaches the
     * end of either list. A match that starts at the last element of precedente is rejected, so
     * the lists must share at least two points. For A B C and B C D the answer is 1; for A B C and
     * C D it is null.
     */
    private Integer getIndiceInserimento(LinkedList<OcpTT> precedente, LinkedList<OcpTT> successivo)
    {
        Iterator<OcpTT> it1 = precedente.iterator();
        Iterator<OcpTT> it2 = successivo.iterator();

        Integer indicePrimoMatch = null;

        int i = -1;

        while(it1.hasNext())
        {
            OcpTT ocp1 = it1.next();
            i++;
            // Once successivo is fully matched, it2 stays exhausted. The outer loop then only runs
            // out precedente, and the first match index survives.
            while(it2.hasNext())
            {
                OcpTT ocp2 = it2.next();
                if(ocp1.ocpRef.equals(ocp2.ocpRef))
                {
                    //se match => inserisco in indicePrimoMatch l'indice in precedente
                    if(indicePrimoMatch == null)
                        indicePrimoMatch = i;
                    if(it1.hasNext())
                        ocp1 = it1.next();
                    else
                        break;
                    i++;
                }
                else
                {
                    //se non coincidono, resetto indicePrimoMatch, resetto anche it2, e passo alla prossima occorrenza di 1
                    it2 = successivo.iterator();
                    indicePrimoMatch = null;
                    break;
                }
            }
        }
        if(indicePrimoMatch != null && precedente.size() - 1 != indicePrimoMatch)
            return indicePrimoMatch;
        else
            return null;
    }
    
    /**
     * Creates one family from a train group and configures it. On any rejection or exception it
     * removes the family again and returns false. The family's trains are read only after the path
     * and cadence are set, and calcolaDatiAggiuntiviFamiglia relies on the merged list stored by
     * getPercorsoFamiglia.
     */
    private boolean salvaFamigliaTreni(TrainGroup trainGroup)
    {
        Integer idFamiglia = null;
        try
        {
            String nomeFamiglia = getTrainGroupDescription(trainGroup);
            
            // Families are identified by description, so an existing family with the same name
            // blocks the import.
            if(interfacciaOrario.getFamiglie().getFamigliaDaDescrizione(nomeFamiglia) != null)
            {
                ii.rmi.addEvent(testi.getString("RailMLImport.errore"), MessageFormat.format(testi.getString("RailMLImport.famigliaGiaPresente"), nomeFamiglia));
                return false;
            }

            LinkedList<DatiFamigliaPercorsoLocalita> percorso = getPercorsoFamiglia(trainGroup);
            // A failed merge or path build leaves nothing to remove, because the family is created
            // only afterwards.
            if(percorso == null || percorso.isEmpty())
                return false;
            
            idFamiglia = interfacciaOrario.getFamiglie().creaNuovaFamiglia();
            interfacciaOrario.getFamiglie().setPercorsoFamiglia(idFamiglia, percorso);     
            
            calcolaDatiAggiuntiviFamiglia(trainGroup);
            
            // The treno:time-interval attribute, when present, overrides the computed cadence. An
            // unparsable value leaves the cadence null, and the family is removed.
            Integer cadenza = null;
            if(trainGroup.cadence != null)
            {
                try
                {
                    cadenza = Integer.parseInt(trainGroup.cadence);
                }
                catch(Exception e)
                {   
                }
            }
            else
                cadenza = mapFamigliaCadenza.get(trainGroup.id);
            if(cadenza == null)
            {
                ii.rmi.addEvent(testi.getString("RailMLImport.errore"), MessageFormat.format(testi.getString("RailMLImport.cadenzaNonTrovataONonValida"), nomeFamiglia));
                interfacciaOrario.getFamiglie().eliminaFamiglie(new HashSet<Integer>(Arrays.asList(idFamiglia)));
                return false;
            }
            interfacciaOrario.getFamiglie().setCadenzaFamiglia(idFamiglia, cadenza);
            Integer numeroCorse = null;
            // The same rule applies to the number of runs, except that an unparsable attribute
            // only leaves the count unset instead of rejecting the family.
            if(trainGroup.numberOfCourses != null)
            {
                try
                {
                    numeroCorse = Integer.parseInt(trainGroup.numberOfCourses);
                }
                catch(Exception ex)
                {    
                }
                if(numeroCorse != null)
                    interfacciaOrario.getFamiglie().setNumeroCorse(idFamiglia, numeroCorse);
            }
            else
            {
                numeroCorse = mapFamigliaNumeroCorse.get(trainGroup.id);
                if(numeroCorse != null)
                    interfacciaOrario.getFamiglie().setNumeroCorse(idFamiglia, numeroCorse);
            }
            Integer numeroCorseSimmetrico = null;
            if(trainGroup.numberOfBackwardCourses != null)
            {
                try
                {
                    numeroCorseSimmetrico = Integer.parseInt(trainGroup.numberOfBackwardCourses);
                }
                catch(Exception ex)
                {    
                }
                if(numeroCorseSimmetrico != null)
                    interfacciaOrario.getFamiglie().setNumeroCorseSimmetrico(idFamiglia, numeroCorseSimmetrico);
            }
            else
            {
                numeroCorseSimmetrico = mapFamigliaNumeroCorseSimmetrico.get(trainGroup.id);
                if(numeroCorseSimmetrico != null)
                    interfacciaOrario.getFamiglie().setNumeroCorseSimmetrico(idFamiglia, numeroCorseSimmetrico);
            }
                    
            // The description goes through the train number normaliser. If the normaliser rejects
            // the name, the description is left unset.
            try
            {
                interfacciaOrario.getFamiglie().setDescrizioneFamiglia(idFamiglia, interfacciaOrario.getNumeriTrenoHelper().fixTrainNumber(nomeFamiglia));
            }
            catch(IllegalTrainNumberException ex)
            {}
            
            // Splits the family's trains by which progressive they carry. Direct runs are keyed by
            // getProgressivaTrenoFamiglia and the rest by the symmetric one.
            Set<IDTreno> treniFamiglia = interfacciaOrario.getFamiglie().getTreniFamiglia(idFamiglia);
            Map<Integer, IDTreno> mapTreniFamiglia = new HashMap<>(), mapTreniFamigliaSimmetrico = new HashMap<>();
            for(IDTreno idTreno : treniFamiglia)
                if(idTreno.getProgressivaTrenoFamiglia() != null)
                    mapTreniFamiglia.put(idTreno.getProgressivaTrenoFamiglia(), idTreno);
                else
                    mapTreniFamigliaSimmetrico.put(idTreno.getProgressivaTrenoFamigliaSimmetrico(), idTreno);
            Integer partenzaPrimoTreno = mapFamigliaPartenzaPrimoTreno.get(trainGroup.id);
            Integer partenzaPrimoTrenoSimmetrico = mapFamigliaPartenzaPrimoTrenoSimmetrico.get(trainGroup.id);
            
            if(partenzaPrimoTreno != null)
                interfacciaOrario.getFamiglie().setPartenzaPrimoTreno(idFamiglia, partenzaPrimoTreno);
            if(partenzaPrimoTrenoSimmetrico != null)
                interfacciaOrario.getFamiglie().setPartenzaPrimoTrenoSimmetrico(idFamiglia, partenzaPrimoTrenoSimmetrico);
            
            // Every train starts with start passage -1. Member trains matched below get real
            // passages, and the rest are deactivated.
            for(IDTreno idTreno : treniFamiglia)
                interfacciaOrario.getTreni().setDaPassaggioFamiglia(idTreno, -1);
                
            // Run indices 0 to count-1 that no member train has claimed yet. Matched trains remove
            // their index, and the leftovers are deactivated at the end.
            HashSet<Integer> numeroCorseTrovate = new HashSet<>();
            if(numeroCorse != null)
                for(int i = 0; i < numeroCorse.intValue(); i++)
                    numeroCorseTrovate.add(i);
            
            HashSet<Integer> numeroCorseSimmetricoTrovate = new HashSet<>();
            if(numeroCorseSimmetrico != null)
                for(int i = 0; i < numeroCorseSimmetrico.intValue(); i++)
                    numeroCorseSimmetricoTrovate.add(i);
            
            for(TrainRef trainRef : trainGroup.getAllTrainRefs())
            {
                // 1-based positions of the first and last ocpTT with a recognised locality,
                // scanning the train's own list.
                int primaLocalitaNota = Integer.MAX_VALUE;
                int ultimaLocalitaNota = 0;
                int indice = 1;
                LinkedList<OcpTT> percorsoT = mapFamigliaTreniListaOcpTT.get(trainGroup.id).get(trainRef.getSequence());
                for(OcpTT ocpTT : percorsoT)
                {
                    OperationControlPoint ocp = railMLStructure.operationControlPoints.get(ocpTT.ocpRef);
                    if(ocp.getIdLoc() != null)
                    {
                        primaLocalitaNota = Math.min(primaLocalitaNota, indice);
                        ultimaLocalitaNota = Math.max(ultimaLocalitaNota, indice);
                    }
                    indice++;
                }
                Integer indiceDa, indiceA;
                // Maps those positions into keys of the merged list. Direct: insertion index 2 and
                // positions 1 to 4 give keys 3 to 6. Reverse: the positions are mirrored, so with
                // 4 ocpTTs and insertion index 0, positions 1 and 4 give 4 and 1.
                if(DirezioneTreno.Diretto.equals(mapDirezioneTreniFamiglia.get(trainRef.getRef())))
                {
                    Integer indiceInserimento = getIndiceInserimento(mapFamigliaListaOcpTT.get(trainGroup.id), percorsoT, trainRef.getRef(), mapDirezioneTreniFamiglia.get(trainRef.getRef()));
                    indiceDa = indiceInserimento + primaLocalitaNota;
                    indiceA = indiceInserimento + ultimaLocalitaNota;
                }
                else
                {
                    Integer indiceInserimento = getIndiceInserimento(mapFamigliaListaOcpTT.get(trainGroup.id), rovescia(percorsoT), trainRef.getRef(), mapDirezioneTreniFamiglia.get(trainRef.getRef()));
                    indiceDa = percorsoT.size() - indiceInserimento - primaLocalitaNota + 1;
                    indiceA = percorsoT.size() - indiceInserimento - ultimaLocalitaNota + 1;
                }
                // Keys exist only for ocpTTs that were appended to the path. An unknown key leaves
                // the passage null, and the train is then deactivated.
                Integer daPassaggio = mapFamigliaProgressivaOcpPassaggio.get(trainGroup.id).containsKey(indiceDa) ? mapFamigliaProgressivaOcpPassaggio.get(trainGroup.id).get(indiceDa) : null;
                Integer aPassaggio  = mapFamigliaProgressivaOcpPassaggio.get(trainGroup.id).containsKey(indiceA) ? mapFamigliaProgressivaOcpPassaggio.get(trainGroup.id).get(indiceA) : null;
                Integer progressivaTrenoFamiglia = DirezioneTreno.Diretto.equals(mapDirezioneTreniFamiglia.get(trainRef.getRef())) ? mapTrenoProgressivaFamiglia.getOrDefault(trainRef.getRef(), null) : mapTrenoProgressivaFamigliaSimmetrico.getOrDefault(trainRef.getRef(), null);
                
                IDTreno idTreno;
                if(DirezioneTreno.Diretto.equals(mapDirezioneTreniFamiglia.get(trainRef.getRef())))
                    idTreno = mapTreniFamiglia.get(progressivaTrenoFamiglia);
                else
                    idTreno = mapTreniFamigliaSimmetrico.get(progressivaTrenoFamiglia);
                // A member train whose run index matches no family train is only reported on the
                // console and changes nothing.
                if(idTreno != null)
                {
                    numeroCorseTrovate.remove(idTreno.getProgressivaTrenoFamiglia());
                    numeroCorseSimmetricoTrovate.remove(idTreno.getProgressivaTrenoFamigliaSimmetrico());
                    if(daPassaggio != null && aPassaggio != null)
                    {
                        interfacciaOrario.getTreni().setDaPassaggioFamiglia(idTreno, daPassaggio);
                        interfacciaOrario.getTreni().setAPassaggioFamiglia(idTreno, aPassaggio);
                    }
                    else
                    {
                        interfacciaOrario.getTreni().setTrenoAttivo(idTreno, false);
                    }

                    // The train gets the raw number as its name and the normalised one as its
                    // number. A rejected number leaves the number as it was.
                    String numeroTreno = getNumeroTreno(trainRef.getRef());
                    interfacciaOrario.getTreni().setNomeTreno(idTreno, numeroTreno);

                    try
                    {
                        interfacciaOrario.getTreni().setNumeroTreno(idTreno, interfacciaOrario.getNumeriTrenoHelper().fixTrainNumber(numeroTreno));
                    }
                    catch(IllegalTrainNumberException e)
                    {}
                }
                else
                    System.out.println("idTreno non trovato (" + mapDirezioneTreniFamiglia.get(trainRef.getRef()) + ", " + progressivaTrenoFamiglia + ")");
            }
            
            // Runs with no matching member train stay in the family but are switched off.
            for(int progressivaTrenoFamiglia : numeroCorseTrovate)
            {
                IDTreno idTreno = mapTreniFamiglia.get(progressivaTrenoFamiglia);
                interfacciaOrario.getTreni().setTrenoAttivo(idTreno, false);
            }
            for(int progressivaTrenoFamigliaSimmetrico : numeroCorseSimmetricoTrovate)
            {
                IDTreno idTreno = mapTreniFamigliaSimmetrico.get(progressivaTrenoFamigliaSimmetrico);
                interfacciaOrario.getTreni().setTrenoAttivo(idTreno, false);
            }
            
            
            
            //INFORMAZIONI AGGIUNTIVE (GESTORE, COMPOSIZIONE, CATEGORIA, PERIODICITA', COLLEZIONE)
                   
            //GESTORE
                   
            String operator = null;
            Integer idGestore = null;
            boolean warningGestore = false;
            
            // The operator comes from each trainPart's operator attribute or, failing that, from
            // the name or description of its operationalUndertaking. The first disagreement warns
            // once, and then no operator is assigned.
            for(TrainRef trainRef : trainGroup.getAllTrainRefs())
            {
                Train train = railMLStructure.trains.get(trainRef.getRef());
                for(TrainPartSequence tps : train.trainPartSequences.values())
                    for(String ref : tps.refs)
                    {
                        String currRefOperator = null;
                        TrainPart trainPart = railMLStructure.trainParts.get(ref);
                        if(trainPart.operator != null)
                            currRefOperator = trainPart.operator;
                        else
                        {
                            OperationalUndertaking ou = railMLStructure.operationalUndertakings.get(trainPart.organizationalUnitBinding.operationalUndertakingRef);
                            if(ou != null)
                                currRefOperator = ou.getNameOrDescription();
                        }
                        if(operator != null && !operator.equals(currRefOperator) && !warningGestore)
                        {
                            ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.gestoreTreniFamigliaNonOmogeneo"), nomeFamiglia));
                            warningGestore = true;
                        }
                        if(currRefOperator != null)
                            operator = currRefOperator;
                    }
            }
            
            if(!warningGestore)
                if(operator == null)
                    ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.famigliaSenzaGestore"), nomeFamiglia));
                else
                {
                    idGestore = gestori.cercaIDGestore(ii.tipoCodiceOCP.getID(), operator);
                    if(idGestore == null)
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.gestoreFamigliaNonTrovato"), nomeFamiglia, operator));
                    else
                        interfacciaOrario.getFamiglie().setGestoreFamiglia(idFamiglia, idGestore);
                }
                   

            //COMPOSIZIONE
            
            if(trainGroup.formationRef == null)
            {
                String formationRef = null;
                boolean saltaComposizione = false;
                for(TrainRef trainRef : trainGroup.getAllTrainRefs())
                {
                    if(saltaComposizione)
                        break;
                    Train train = railMLStructure.trains.get(trainRef.getRef());
                    for(TrainPartSequence tps : train.trainPartSequences.values())
                        for(String ref : tps.refs)
                        {
                            TrainPart trainPart = railMLStructure.trainParts.get(ref);
                            if(trainPart.formationTT != null && trainPart.formationTT.formationRef != null)
                            {
                                if(formationRef == null)
                                    formationRef = trainPart.formationTT.formationRef;
                                if(!trainPart.formationTT.formationRef.equals(formationRef))
                                {
                                    ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.composizioneTreniFamigliaNonOmogenea"), nomeFamiglia));
                                    saltaComposizione = true;
                                    break;
                                }
                            }
                        }
                }
                if(formationRef != null)
                {
                    Formation formation = railMLStructure.formations.get(formationRef);
                    String formationName = formation == null ? null : (formation.name != null ? formation.name : formation.description);
                    if(formationName == null)
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.composizioneFamigliaSenzaDescrizione"), nomeFamiglia));
                    else
                    {
                        IDatiComposizione composizione = null;
                        // The formation name is matched exactly against composition descriptions
                        // for the OCP code type, in serial order, and the first equal one is used.
                        for(IDatiComposizione dc : interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale())
                            if(formationName.equals(dc.getDescrizione(ii.tipoCodiceOCP)))
                            {
                                composizione = dc;
                                break;
                            }
                        if(composizione != null)
                            interfacciaOrario.getFamiglie().setComposizioneFamiglia(idFamiglia.intValue(), composizione);
                        else
                            ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.composizioneFamigliaNonValida"), nomeFamiglia, formationName));
                    }
                }
            }
            else
            {
                IDatiComposizione composizione = null;
                Formation formation = railMLStructure.formations.get(trainGroup.formationRef);
                if(formation != null)
                {
                    String formationName = formation.name != null ? formation.name : formation.description;
                    if(formationName == null)
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.composizioneFamigliaSenzaDescrizione"), nomeFamiglia));
                    else
                    {
                        for(IDatiComposizione dc : interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale())
                            if(formationName.equals(dc.getDescrizione(ii.tipoCodiceOCP)))
                            {
                                composizione = dc;
                                break;
                            }
                        if(composizione != null)
                            interfacciaOrario.getFamiglie().setComposizioneFamiglia(idFamiglia, composizione);
                        else
                            ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.composizioneFamigliaNonValida"), nomeFamiglia, formationName));
                    }
                }
                else
                    ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.composizioneFamigliaNonValida"), nomeFamiglia, testi.getString("RailMLImport.sconosciuto")));
            }
            
            //CATEGORIA
            
            if(trainGroup.categoryRef != null)
            {
                Category category = railMLStructure.categories.get(trainGroup.categoryRef);
                Integer idCategoria = null;
                if(category.name != null)
                    idCategoria = mapDescrizioneCategorie.get(ii.tipoCodiceCategoria).get(category.name.toLowerCase());
                if(idCategoria == null && category.description != null)
                    idCategoria = mapDescrizioneCategorie.get(ii.tipoCodiceCategoria).get(category.description.toLowerCase());
                if(idCategoria == null && category.id != null)
                    idCategoria = mapDescrizioneCategorie.get(ii.tipoCodiceCategoria).get(category.id.toLowerCase());
                if(idCategoria == null)
                    ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.categoriaFamigliaNonValida"), nomeFamiglia, getDescrizioneCategoria(category)));
                else
                    interfacciaOrario.getFamiglie().setCategoriaFamiglia(idFamiglia, idCategoria);
            }
            else
            {
                String categoryRef = null;
                for(TrainRef trainRef : trainGroup.getAllTrainRefs())
                {
                    Train train = railMLStructure.trains.get(trainRef.getRef());
                    for(TrainPartSequence tps : train.trainPartSequences.values())
                        for(String ref : tps.refs)
                        {
                            TrainPart trainPart = railMLStructure.trainParts.get(ref);
                            if(trainPart.categoryRef == null)
                                continue;
                            if(categoryRef == null)
                                categoryRef = trainPart.categoryRef;
                            if(!trainPart.categoryRef.equals(categoryRef))
                                ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.categoriaTreniFamigliaNonOmogenea"), nomeFamiglia));
                        }
                }
                if(categoryRef != null)
                {
                    Category category = railMLStructure.categories.get(categoryRef);
                    Integer idCategoria = null;
                    if(category.name != null)
                        idCategoria = mapDescrizioneCategorie.get(ii.tipoCodiceCategoria).get(category.name.toLowerCase());
                    if(idCategoria == null && category.description != null)
                        idCategoria = mapDescrizioneCategorie.get(ii.tipoCodiceCategoria).get(category.description.toLowerCase());
                    if(idCategoria == null && category.id != null)
                        idCategoria = mapDescrizioneCategorie.get(ii.tipoCodiceCategoria).get(category.id.toLowerCase());
                    if(idCategoria == null)
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.categoriaFamigliaNonValida"), nomeFamiglia, getDescrizioneCategoria(category)));
                    else
                        interfacciaOrario.getFamiglie().setCategoriaFamiglia(idFamiglia, idCategoria);
                }
                else
                {
                    // Without any category the family is removed, unless the import is forced to
                    // use the default category.
                    if(!ii.forzaImportazioneTreniSenzaCategoria)
                    {
                        ii.rmi.addEvent(testi.getString("RailMLImport.errore"), MessageFormat.format(testi.getString("RailMLImport.categoriaFamigliaNonTrovataErr"), nomeFamiglia));
                        interfacciaOrario.getFamiglie().eliminaFamiglie(new HashSet<Integer>(Arrays.asList(idFamiglia)));
                        return false;
                    }
                    else
                    {
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.categoriaFamigliaNonTrovata"), nomeFamiglia));
                        interfacciaOrario.getFamiglie().setCategoriaFamiglia(idFamiglia, ii.idCategoriaPredefinita);
                    }
                }
            }
            
            //PERIODICITA'
            
            OperatingPeriodRef operatingPeriodRef = null;
            // Periodicity needs one operatingPeriodRef shared by the trainParts of the member
            // trains. A mismatch is reported and clears the reference.
            for(TrainRef trainRef : trainGroup .getAllTrainRefs())
            {
                Train train = railMLStructure.trains.get(trainRef.getRef());
                for(TrainPartSequence tps : train.trainPartSequences.values())
                    for(String ref : tps.refs)
                    {
                        TrainPart trainPart = railMLStructure.trainParts.get(ref);
                        if(operatingPeriodRef == null)
                            operatingPeriodRef = trainPart.operatingPeriodRef;
                        if(!trainPart.operatingPeriodRef.ref.equals(operatingPeriodRef.ref))
                        {
                            ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.periodicitaFamigliaNonOmogenea"), nomeFamiglia));
                            operatingPeriodRef = null;
                        }
                    }
            }
            
            if(operatingPeriodRef != null)
            {
                OperatingPeriod operatingPeriod = railMLStructure.operatingPeriods.get(operatingPeriodRef.ref);
                IDatiPeriodicitaServizio dps = operatingPeriod == null ? null : getDatiPeriodicitaServizio(operatingPeriod);

                // The family periodicity applies from passage 1.
                DatiPeriodicitaFamiglia dpf = new DatiPeriodicitaFamiglia();
                dpf.idFamiglia = idFamiglia;
                dpf.daPassaggio = 1;
                // When no service could be built, the configured default family service is used.
                // If there is none, the family is removed.
                if(dps == null)
                {
                    if(ii.idServizioFamigliaPredefinita == null)
                    {
                        ii.rmi.addEvent(testi.getString("RailMLImport.errore"), MessageFormat.format(testi.getString("RailMLImport.famigliaSenzaPeriodicitaErr"), nomeFamiglia));
                        interfacciaOrario.getFamiglie().eliminaFamiglie(new HashSet<Integer>(Arrays.asList(idFamiglia)));
                        return false;
                    }
                    dpf.idServizio = ii.idServizioFamigliaPredefinita;
                }
                else
                    dpf.idServizio = dps.getId();
                interfacciaOrario.getFamiglie().setPeriodicitaFamiglia(new LinkedList<DatiPeriodicitaFamiglia>(Arrays.asList(dpf)));
            }
            else
                if(!ii.forzaImportazioneFamiglieSenzaPeriodicita)
                {
                    ii.rmi.addEvent(testi.getString("RailMLImport.errore"), MessageFormat.format(testi.getString("RailMLImport.famigliaSenzaPeriodicitaErr"), nomeFamiglia));
                    interfacciaOrario.getFamiglie().eliminaFamiglie(new HashSet<Integer>(Arrays.asList(idFamiglia)));
                    return false;
                }
                else
                {
                    ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.famigliaSenzaPeriodicita"), nomeFamiglia));
                    DatiPeriodicitaFamiglia dpf = new DatiPeriodicitaFamiglia();
                    dpf.idFamiglia = idFamiglia;
                    dpf.daPassaggio = 1;
                    dpf.idServizio = ii.idServizioFamigliaPredefinita;
                    interfacciaOrario.getFamiglie().setPeriodicitaFamiglia(new LinkedList<DatiPeriodicitaFamiglia>(Arrays.asList(dpf)));
                }

            
            //COLLEZIONE
            
            if(ii.datiCollezione == null)
            {
                if(trainGroup.collection != null)
                    if(mapDescrizioneCollezioni.containsKey(trainGroup.collection))
                        interfacciaOrario.getFamiglie().setCollezioneFamiglia(idFamiglia, mapDescrizioneCollezioni.get(trainGroup.collection));
                    else
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.collezioneFamigliaNonTrovata"), nomeFamiglia, trainGroup.collection));
                else
                    ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.collezioneFamigliaNonTrovata"), nomeFamiglia, trainGroup.collection));
            }
            else
                interfacciaOrario.getFamiglie().setCollezioneFamiglia(idFamiglia, ii.datiCollezione.idCollezione);
            return true;
        }
        catch(Exception ex)
        {
            // Any exception after creation removes the family. A permission error during that
            // removal is ignored.
            ex.printStackTrace();
            if(idFamiglia != null)
                try
                {
                    interfacciaOrario.getFamiglie().eliminaFamiglie(new HashSet<Integer>(Arrays.asList(idFamiglia)));
                }
                catch(PermessiException ex1)
                {
                }
            return false;
        }
    }
    
    /**
     * Restituisce la bitmask facendo riferimento al file XML.<br/>
     * La bitmask va impostata partendo dalla data specificata in operatingPeriod startDate.
     * Se questa data non e' compresa nel periodo di simulazione la bitmask verrà riempita di valori 0;
     * in questo caso, o nel caso ci siano rilevanti problemi di formattazione della data restituisce null
     * @param operatingPeriod l'operatingPeriod da cui leggere la bitmask
     * @return  <code>boolean[]</code> - la bitmask da applicare al servizio
     */
    private boolean[] getBitmaskCorretta(OperatingPeriod operatingPeriod)
    {
        if(operatingPeriod == null)
            return null;
        try
        {
            if(operatingPeriod.getBitmask() == null)
                return null;
            
            Date startDate, endDate;
            
            if(operatingPeriod.getStartDate() != null && operatingPeriod.getEndDate() != null)
            {
                startDate = sdf.parse(operatingPeriod.getStartDate());
                endDate = sdf.parse(operatingPeriod.getEndDate());
            }
            else
            {
                //se non c'e' un unico timetable period, non posso risalire al periodo di efficacia della bitmask
                if(railMLStructure.timetablePeriods.size() !=1)
                    return null;
                TimetablePeriod ttp = railMLStructure.timetablePeriods.values().iterator().next();
                startDate = sdf.parse(ttp.startDate);
                endDate = sdf.parse(ttp.endDate);
            }
            
            // Both ends become day indices from the scenario start. The end may lie past the
            // scenario and the start before it.
            int primaGiornata = CalcoliDate.differenzaDate(ii.trenoBase.datiScenario.dataInizio, startDate);
            int ultimaGiornata = CalcoliDate.differenzaDate(ii.trenoBase.datiScenario.dataInizio, endDate);
            
            
            boolean[] res = new boolean[ii.trenoBase.datiScenario.durata];
            // A period wholly outside the scenario gives an all-false array rather than null.
            if(ultimaGiornata < 0 || primaGiornata >= ii.trenoBase.datiScenario.durata)
                return res;
            // Bitmask character k describes period day k. With a 10-day scenario and a period
            // starting on scenario day 3, res[3] takes the first character and res[9] the seventh,
            // and days before 3 stay false. A period starting two days before the scenario maps
            // res[0] to the third character. A bitmask shorter than the covered range throws in
            // charAt, and null is returned.
            for(int i = Math.max(0, primaGiornata); i < Math.min(ultimaGiornata + 1, ii.trenoBase.datiScenario.durata); i++)
                res[i] = '1' == operatingPeriod.getBitmask().charAt(i - primaGiornata);
            return res;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Finds or creates the service for an operatingPeriod, cached by its id. An existing service
     * whose short name or description equals the period's description is reused only when its
     * bitmask over the scenario equals the file's. Otherwise a new service is created under the
     * first free description among the original, then _2, _3 and so on. A taken Weekdays becomes
     * Weekdays_2, or Weekdays_3 if that is taken too.
     */
    private IDatiPeriodicitaServizio getDatiPeriodicitaServizio(OperatingPeriod op)
    {
        //Ho già associato quell'operatingPeriod ad un servizio
        if(mapNomiServizi.containsKey(op.getId()))
            return mapNomiServizi.get(op.getId());
        
        // Short names are searched before descriptions.
        Integer idServizioCandidato = interfacciaOrario.getPeriodicita().getNomiBreviServizi().get(op.getDescription());
        if(idServizioCandidato == null)
            idServizioCandidato = interfacciaOrario.getPeriodicita().getDescrizioniServizi().get(op.getDescription());
        
        if(idServizioCandidato == null)
        {
            //Il servizio non esiste come Nome Breve o come Descrizione di un servizio già presente nel database.
            IDatiPeriodicitaServizio dpsRet = getDatiPeriodicitaServizioDaOperatingPeriod(op, null);
            mapNomiServizi.put(op.getId(), dpsRet);
            return dpsRet;
        }
        else
        {
            IDatiPeriodicitaServizio dpsRet = interfacciaOrario.getPeriodicita().getPeriodicitaServizio(idServizioCandidato);
            
            // Without a bitmask there is nothing to compare, so a same-named service is never
            // reused and a new service is created instead.
            if(op.getBitmask() != null)
            {
                //Controllo se la bitmask dell'operatingPeriod e quella del servizio coincidono.
                boolean [] bFile = getBitmaskCorretta(op),
                           bDPS  = CalcolatorePeriodicita.calcolaBitmaskDaServizio(dpsRet, ii.trenoBase.datiScenario, interfacciaOrario.getPeriodicita().getFestivitaNazionali());
                if(Arrays.equals(bFile, bDPS))
                {
                    //Sono la stessa periodicità, ritorno il Servizio per riutilizzarlo
                    mapNomiServizi.put(op.getId(), dpsRet);
                    return dpsRet;
                }
            }
            
            //Le periodicità sono differenti: cerco una descrizione non ancora usata per il nuovo servizio
            
            String descrizione = op.getDescription();
            dpsRet = null;
            int nDescr = 2;
            while(dpsRet == null)
            {
                if(interfacciaOrario.getPeriodicita().getDescrizioniServizi().get(descrizione) == null)
                {
                    dpsRet = getDatiPeriodicitaServizioDaOperatingPeriod(op, descrizione);
                    mapNomiServizi.put(op.getId(), dpsRet); //Aggiungo questa versione del Servizio
                    return dpsRet;
                }
                else
                    descrizione = op.getDescription() + "_" + nDescr++;
            }
        }
        return null;
    }
    
    /**
     * Estrae dal file railML i dati di periodicità.<br/>
     * Se esiste già un servizio con la descrizione indicata restituisce quello, altrimenti ne crea uno nuovo
     * e inizializza il periodo di validità, impostando i codici di periodicità e applicando le specialService.
     * @param op - {@link com.cymelia.railml.struttureRailML22.OperatingPeriod} L'operatingPeriod di cui estrarre i dati di periodicità
     * @param description - la descrizione del servizio; se null si usa quella dell'operatingPeriod
     * @return DatiPeriodicitàServizio
     */
    private IDatiPeriodicitaServizio getDatiPeriodicitaServizioDaOperatingPeriod(OperatingPeriod op, String description)
    {
        if(description == null)
            description = op.getDescription();
        
        if(op == null)
            return null;
        // A service that already has this description is returned as it is, without applying the
        // period's days to it.
        if(interfacciaOrario.getPeriodicita().getDescrizioniServizi().get(description) != null)
            return interfacciaOrario.getPeriodicita().getPeriodicitaServizio(interfacciaOrario.getPeriodicita().getDescrizioniServizi().get(description));
        
        Integer daGiorno = null, aGiorno = null;
        try
        {   
            int giornataInizio, giornataFine;
            
            if(op.getStartDate() != null && op.getEndDate() != null)
            {
                giornataInizio = CalcoliDate.differenzaDate(ii.trenoBase.datiScenario.dataInizio, sdf.parse(op.getStartDate()));
                giornataFine   = CalcoliDate.differenzaDate(ii.trenoBase.datiScenario.dataInizio, sdf.parse(op.getEndDate()));
            }
            else
            {
                if(timetablePeriodSelezionato != null && timetablePeriodSelezionato.id.equals(op.getTimetablePeriodRef()) )
                {
                    giornataInizio = CalcoliDate.differenzaDate(ii.trenoBase.datiScenario.dataInizio, sdf.parse(timetablePeriodSelezionato.startDate));
                    giornataFine = CalcoliDate.differenzaDate(ii.trenoBase.datiScenario.dataInizio, sdf.parse(timetablePeriodSelezionato.endDate));
                }
                else
                {
                    giornataInizio = 0;
                    giornataFine   = ii.trenoBase.datiScenario.durata - 1;
                }
            }
            daGiorno = giornataInizio;
            aGiorno = Math.min(giornataFine, ii.trenoBase.datiScenario.durata-1);
            
            
            if(daGiorno >= ii.trenoBase.datiScenario.durata)
                //Il periodo non rientra nel periodo di simulazione
                return null;
    
        }
        catch(ParseException ex)
        {
            //daGiorno e aGiorno possono essere rimasti null, lascio che venga creato il servizio sul periodo di simulazione precaricato
        }
        
        IDatiPeriodicitaServizio dps = interfacciaOrario.getPeriodicita().creaPeriodicitaServizio(description, description, daGiorno, aGiorno);
        if(dps == null)
            return null;
        
        // A period defined only by a bitmask is applied directly. Periods with operating days or
        // special services take the code-based route below instead.
        if(op.getBitmask() != null && op.operatingDays.isEmpty() && op.specialServices.isEmpty())
        {
            RailMLUtils.impostaPeriodicitaServizioDaBitmask(dps, op.getBitmask());
            return dps;
        }
        
        Integer dayType = null;
        // Each operatingDay adds one operating code, or one per deviance, in which case
        // holidayOffset becomes that code's offset. A day without an operating code adds nothing.
        for(OperatingDay od : op.operatingDays)
        {
            DatiPeriodicitaCodice dpc;
            if(!od.operatingDayDeviances.isEmpty())
                for(OperatingDayDeviance odd : od.operatingDayDeviances)
                {
                    dayType = Integer.parseInt(odd.dayType);
                    dpc = new DatiPeriodicitaCodice(null);
                    dpc.offsetPeriodicita = dayType;
                    if(od.operatingCode != null)
                    {
                        dpc.codice = RailMLUtils.getCodicePeriodicita(od.operatingCode);
                        dpc.offsetPeriodicita = Integer.parseInt(odd.holidayOffset); //Al momento consideriamo solo le differenze di festività
                        dps.addPeriodicitaCodici(dpc);
                    }
                }
            else
            {
                //Non esiste il tag operatingDayDeviance per questo giorno di esercizio
                dpc = new DatiPeriodicitaCodice(null);
                dpc.offsetPeriodicita = dayType;
                if(od.operatingCode != null)
                {
                    dpc.codice = RailMLUtils.getCodicePeriodicita(od.operatingCode);
                    dps.addPeriodicitaCodici(dpc);
                }
            }
        }

        // Special services get sequence numbers 1, 2, and so on in document order, counting only
        // accepted ones. A service is accepted only if it starts after the scenario start and ends
        // before the scenario end, both strictly, so one on the first or last day is dropped. A
        // single date sets both ends, and an unparsable date makes the whole method return null.
        int i = 1;
        for(SpecialService ss :  op.specialServices)
            try
            {
                DatiPeriodicitaSpeciale dpsp = new DatiPeriodicitaSpeciale(null);
                dpsp.includi = "include".equals(ss.type);
                dpsp.sequenza = i;
                Date startDate, endDate;
                if(ss.singleDate == null)
                {
                    startDate = sdf.parse(ss.startDate);
                    endDate = sdf.parse(ss.endDate);
                }
                else
                    startDate = endDate = sdf.parse(ss.singleDate);
                
                //Controllo la validità della data
                if(startDate.after(ii.trenoBase.datiScenario.dataInizio) && endDate.before(ii.trenoBase.datiScenario.dataFine))
                {
                    dpsp.daGiorno = CalcoliDate.differenzaDate(ii.trenoBase.datiScenario.dataInizio, startDate);
                    dpsp.aGiorno = CalcoliDate.differenzaDate(ii.trenoBase.datiScenario.dataInizio, endDate);
                    dps.addPeriodicitaSpeciale(dpsp);
                    i++;
                }
            }
            catch(ParseException ex)
            {
                return null;
            }
        return dps;
    }
    
    /**
     * Label for messages: the name, else the description, else the id.
     */
    private String getDescrizioneCategoria(Category category)
    {
        return category.name == null ? (category.description == null ? category.id : category.description) : category.name;
    }
    
    /**
     * Salva i dati su un treno singolo nel file orario
     * @param train ({@link com.cymelia.railml.struttureRailML22.Train}) L'oggetto treno da cui estrarre i dati
     * @return <code>boolean</code> True <=> l'importazione del treno è avvenuta con successo.
     */
    private boolean salvaTrenoSingolo(Train train)
    {
        IDTreno idTreno = null;
        try
        {
            // The train number is the id or the trainNumber. With usaNumeroTrenoAggiuntivo, _scope
            // and _additionalTrainNumber are appended, so 123 with scope scheduled and additional
            // number A becomes 123_scheduled_A.
            String numeroTreno = ii.numeroTrenoDaID ? train.id : train.trainNumber;
            if(ii.usaNumeroTrenoAggiuntivo && train.scope != null)
                numeroTreno += "_" + train.scope;
            if(ii.usaNumeroTrenoAggiuntivo && train.additionalTrainNumber != null)
                numeroTreno += "_" + train.additionalTrainNumber;
            if(numeroTreno == null)
            {
                ii.rmi.addEvent(testi.getString("RailMLImport.errore"), testi.getString("RailMLImport.trenoSenzaNumero"));
                return false;
            }
            // A number already used in the model rejects the train before anything is created.
            if(interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno) != null)
            {
                ii.rmi.addEvent(testi.getString("RailMLImport.errore"), MessageFormat.format(testi.getString("RailMLImport.trenoGiaPresente"), numeroTreno));
                return false;
            }
            if(!train.trainPartSequences.containsKey(1))
            {
                //La TrainPartSequence principale non esiste
                ii.rmi.addEvent(testi.getString("RailMLImport.errore"), MessageFormat.format(testi.getString("RailMLImport.trainPartSequence1Mancante"), numeroTreno));
                return false;
            }
            if(train.type != null && train.type.equals("commercial"))
            {
                //I treni di tipo "commercial" non vengono importati
                ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.typeNotCommercial"), numeroTreno, train.type));
                return false;
            }
            
            // One trainPart per sequence, ordered by sequence number. All refs of a sequence must
            // agree on period, stops and times, and the first ref represents the sequence.
            TreeMap<Integer, TrainPart> trainParts = new TreeMap<>();
            TreeMap<Integer, Integer> trainPartProgressivoStart = new TreeMap<>();
            for(Entry<Integer, TrainPartSequence> eitps : train.trainPartSequences.entrySet())
            {
                TrainPart trainPartRef = null;
                for(String ref : eitps.getValue().refs)
                    if(trainPartRef == null)
                        trainPartRef = railMLStructure.trainParts.get(ref);
                    else
                    {
                        boolean uguali = comparaPercorsoTrainPart(trainPartRef, railMLStructure.trainParts.get(ref));
                        if(!uguali)
                        {
                            ii.rmi.addEvent(testi.getString("RailMLImport.errore"), MessageFormat.format(testi.getString("RailMLImport.trainPartSequenceMismatch"), numeroTreno));
                            return false;
                        }
                    }
                trainParts.put(eitps.getKey(), trainPartRef);
            }

            // Fills trainPartProgressivoStart with the first passage of each sequence while
            // building the path. A path with fewer than two points is rejected.
            LinkedList<DatiPercorsoLocalita> percorso = getPercorso(trainParts, trainPartProgressivoStart, numeroTreno);
            
            if(percorso == null || percorso.size() < 2)
            {
                ii.rmi.addEvent(testi.getString("RailMLImport.errore"), MessageFormat.format(testi.getString("RailMLImport.percorsoImpossibile"), numeroTreno));
                return false;
            }
            
            // From here on the train exists in the model. The category and inactivity rejections
            // below, and the general catch, remove it again.
            idTreno = interfacciaOrario.getTreni().creaNuovoTreno();

            interfacciaOrario.getTreni().setPercorsoTreno(idTreno, percorso);
            
            // The normalised number is set as a number change at passage 1. An
            // IllegalTrainNumberException falls to the general catch and removes the train.
            interfacciaOrario.getTreni().setCambioNumero(idTreno, 1, interfacciaOrario.getNumeriTrenoHelper().fixTrainNumber(numeroTreno));
            if(train.description == null)
                interfacciaOrario.getTreni().setNomeTreno(idTreno, numeroTreno);
            else
                interfacciaOrario.getTreni().setNomeTreno(idTreno, train.description);
            
            // The operator is chosen as for families: the attribute, else the
            // operationalUndertaking. Any disagreement among trainParts warns once and leaves the
            // train without an operator.
            String operator = null;
            Integer idGestore = null;
            boolean warningGestore = false;
            for(TrainPartSequence tps : train.trainPartSequences.values())
                for(String ref : tps.refs)
                {
                    String currRefOperator = null;
                    TrainPart trainPart = railMLStructure.trainParts.get(ref);
                    if(trainPart.operator != null)
                        currRefOperator = trainPart.operator;
                    else
                    {
                        OperationalUndertaking ou = railMLStructure.operationalUndertakings.get(trainPart.organizationalUnitBinding.operationalUndertakingRef);
                        if(ou != null)
                            currRefOperator = ou.getNameOrDescription();
                    }
                    if(operator != null && !operator.equals(currRefOperator) && !warningGestore)
                    {
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.gestoreTreniNonOmogeneo"), numeroTreno));
                        warningGestore = true;
                    }
                    if(currRefOperator != null)
                        operator = currRefOperator;
                }
            if(!warningGestore)
                if(operator == null)
                    ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.trenoSenzaGestore"), numeroTreno));
                else
                {
                    idGestore = gestori.cercaIDGestore(ii.tipoCodiceOCP.getID(), operator);
                    if(idGestore == null)
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.gestoreTrenoNonTrovato"), numeroTreno, operator));
                    else
                        interfacciaOrario.getTreni().setGestoreTreno(idTreno, idGestore);
                }


            // Each trainPart with a known formation sets the composition from the first passage of
            // its sequence. If no composition was set, the default one is used.
            boolean hasFormationRef = false;
            for(Entry<Integer, TrainPartSequence> eitps : train.trainPartSequences.entrySet())
                for(String ref : eitps.getValue().refs)
                {
                    TrainPart trainPart = railMLStructure.trainParts.get(ref);
                    if(trainPart.formationTT != null)
                    {
                        Formation formation = railMLStructure.formations.get(trainPart.formationTT.formationRef);
                        String formationName = formation == null ? null : (formation.name != null ? formation.name : formation.description);
                        if(formationName != null)
                        {
                            //Cerco l'abbinamento nome-IDDatiComposizione
                            IDatiComposizione composizione = null;
                            for(IDatiComposizione dc : interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale())
                                if(formationName.equals(dc.getDescrizione(ii.tipoCodiceOCP)))
                                {
                                    composizione = dc;
                                    break;
                                }
                            if(composizione != null)
                            {   
                                int passaggio = trainPartProgressivoStart.get(eitps.getKey());
                                interfacciaOrario.getTreni().setComposizioneTreno(idTreno, composizione, passaggio);
                                hasFormationRef = true;
                            }
                            else
                                ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.composizioneTrenoNonValida"), numeroTreno, formationName));
                        }
                        else
                            ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.composizioneTrenoNonIndicata"), numeroTreno));
                    }
                }

            if(!hasFormationRef)
            {
                ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.composizioneTrenoSenzaDescrizione"), numeroTreno));
                interfacciaOrario.getTreni().setComposizioneTreno(idTreno, interfacciaOrario.getRotabili().getComposizioneDefault());
            }
            
            // Category from the first trainPart that has one; disagreeing parts only warn. The
            // lookup tries name, description and id, all lowercased.
            String categoryRef = null;
            for(TrainPartSequence tps : train.trainPartSequences.values())
                for(String ref : tps.refs)
                {
                    TrainPart trainPart = railMLStructure.trainParts.get(ref);
                    if(trainPart.categoryRef == null)
                        continue;
                    if(categoryRef == null)
                        categoryRef = trainPart.categoryRef;
                    if(!trainPart.categoryRef.equals(categoryRef))
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.categoriaTrenoNonOmogenea"), numeroTreno));
                }
            if(categoryRef != null)
            {
                Category category = railMLStructure.categories.get(categoryRef);
                Integer idCategoria = null;
                if(category.name != null)
                    idCategoria = mapDescrizioneCategorie.get(ii.tipoCodiceCategoria).get(category.name.toLowerCase());
                if(idCategoria == null && category.description != null)
                    idCategoria = mapDescrizioneCategorie.get(ii.tipoCodiceCategoria).get(category.description.toLowerCase());
                if(idCategoria == null && category.id != null)
                    idCategoria = mapDescrizioneCategorie.get(ii.tipoCodiceCategoria).get(category.id.toLowerCase());
                if(idCategoria == null)
                    ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.categoriaTrenoNonValida"), numeroTreno, getDescrizioneCategoria(category)));
                else
                    interfacciaOrario.getTreni().setCategoriaTreno(idTreno, idCategoria);
            }
            else
            {
                if(!ii.forzaImportazioneTreniSenzaCategoria)
                {
                    ii.rmi.addEvent(testi.getString("RailMLImport.errore"), MessageFormat.format(testi.getString("RailMLImport.categoriaTrenoNonTrovataErr"), numeroTreno));
                    interfacciaOrario.getTreni().eliminaTreni(new HashSet<IDTreno>(Arrays.asList(idTreno)));
                    return false;
                }
                else
                {
                    ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.categoriaTrenoNonTrovata"), numeroTreno));
                    interfacciaOrario.getTreni().setCategoriaTreno(idTreno, ii.idCategoriaPredefinita);
                }
            }
            
            if(ii.importaPeriodicita)
            {
                // One operatingPeriodRef per sequence; within a sequence, the last trainPart with
                // a ref wins.
                Map<Integer, OperatingPeriodRef> operatingPeriodRefs = new TreeMap<>();
                for(Entry<Integer, TrainPartSequence> eitps : train.trainPartSequences.entrySet())
                    for(String ref: eitps.getValue().refs)
                    {
                        TrainPart trainPart = railMLStructure.trainParts.get(ref);
                        if(trainPart.operatingPeriodRef.ref != null)
                            operatingPeriodRefs.put(eitps.getKey(), trainPart.operatingPeriodRef);
                    }
                if(operatingPeriodRefs.isEmpty())
                {
                    //Nessuna periodicità indicata: uso la periodicità di default
                    ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.trenoSenzaPeriodicita"), numeroTreno));
                    interfacciaOrario.getTreni().setPeriodicitaTrenoDefault(idTreno);
                }
                else
                {
                    boolean circolaAlmenoUnGiorno = false;
                    LinkedList<DatiPeriodicitaTreno> ldpt = new LinkedList<>();
                    for(Entry<Integer, OperatingPeriodRef> eiopr : operatingPeriodRefs.entrySet())
                    {
                        OperatingPeriod operatingPeriod = railMLStructure.operatingPeriods.get(eiopr.getValue().ref);
                        IDatiPeriodicitaServizio dps = getDatiPeriodicitaServizio(operatingPeriod);
                        boolean [] bitmask = getBitmaskCorretta(operatingPeriod);
                        // Periodicity starts one passage before the sequence's first passage,
                        // except at passage 1. A sequence starting at passage 6 takes its
                        // periodicity from passage 5.
                        int passaggio = trainPartProgressivoStart.get(eiopr.getKey());
                        passaggio = passaggio > 1 ? passaggio - 1 : passaggio;
                        // A service is preferred, and a raw bitmask is used only when no service
                        // could be built. Sequences with neither are left out of the list.
                        if(dps != null)
                        {
                            DatiPeriodicitaTreno dpt = new DatiPeriodicitaTreno(idTreno, passaggio, Integer.valueOf(dps.getId()));
                            ldpt.addLast(dpt);
                            circolaAlmenoUnGiorno |= RailMLUtils.circolaAlmenoUnGiorno(dps, ii.trenoBase.datiScenario, interfacciaOrario.getPeriodicita().getFestivitaNazionali());
                        }
                        else
                            if(bitmask != null)
                            {
                                DatiPeriodicitaTreno dpt = new DatiPeriodicitaTreno(idTreno, passaggio, bitmask);
                                ldpt.addLast(dpt);
                                circolaAlmenoUnGiorno |= RailMLUtils.circolaAlmenoUnGiorno(bitmask); 
                            }
                    }
                    // With skipTreniInattivi set, a train that runs on no scenario day is removed.
                    if(!circolaAlmenoUnGiorno && ii.skipTreniInattivi)
                    {
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.trenoSaltatoInattivo"), numeroTreno));
                        interfacciaOrario.getTreni().eliminaTreno(idTreno);
                        return false;
                    }
                    interfacciaOrario.getTreni().setPeriodicitaTreno(idTreno, ldpt);
                }
            }
            else
                interfacciaOrario.getTreni().setPeriodicitaTrenoDefault(idTreno);
            
            // The first trainPart of each sequence that names a collection decides for that
            // sequence. break leaves only the inner loop, so a later sequence can set the
            // collection again.
            if(ii.datiCollezione == null)
            {
                for(TrainPartSequence tps : train.trainPartSequences.values())
                    for(String ref : tps.refs)
                    {
                        TrainPart trainPart = railMLStructure.trainParts.get(ref);
                        if(trainPart.collection != null)
                            if(mapDescrizioneCollezioni.containsKey(trainPart.collection))
                            {
                                interfacciaOrario.getTreni().setCollezioneTreno(idTreno, mapDescrizioneCollezioni.get(trainPart.collection));
                                break;
                            }
                            else
                            {
                                ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.collezioneTrenoNonTrovata"), numeroTreno, trainPart.collection));
                                break;
                            }
                    }
                return true;
            }

            interfacciaOrario.getTreni().setCollezioneTreno(idTreno, ii.datiCollezione.idCollezione);
            return true;
            
        }
        catch(NoTrainSetDefinedException ex)
        {
            TrenoOptionPane.showMessageDialog(null, ex.getMessage(), 2);
            return false;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            if(idTreno != null)
                try
                {
                    interfacciaOrario.getTreni().eliminaTreno(idTreno);
                }
                catch(PermessiException ex1)
                {
                }
            return false;
        }
    }
    
    /**
     * Aggiorna il percorso appendendo l'ocpTT di questo indice al percorso corrente in formato <code>LinkedList&lt;DatiPercorsoLocalita&gt;</code>
     * @param ocpTTs ({@link java.util.LinkedList}&lt;{@link com.cymelia.railml.struttureRailML22.OcpTT}&gt;) Lista degli ocp da cui estrarre il percorso (normalmente lista di un treno o di una famiglia)
     * @param indiceOcpTT (<code>int</code>) L'indice dell'ocpTT da appendere al percorso
     * @param percorso ({@link com.cymelia.strutture.DatiPercorsoLocalita}) La lista del percorso, popolata dal metodo
     * @param descrizione (<code>String</code>) Il numero del treno, solo per fini di output in caso di errore
     * @return <code>boolean</code> True <=> l'aggiornamento è avvenuto con successo
     */
    private boolean aggiornaPercorso(LinkedList<OcpTT> ocpTTs, int indiceOcpTT, LinkedList<DatiPercorsoLocalita> percorso, String descrizione)
    {
        OcpTT o = ocpTTs.get(indiceOcpTT);
        OperationControlPoint ocp = railMLStructure.operationControlPoints.get(o.ocpRef);
        DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
        
        Integer idLocalita = null;
        // A ref to an unknown ocp only raises a warning and adds no point.
        if(ocp == null)
        {
            ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.localitaSenzaRiferimento"), o.ocpRef));
        }
        else
        {
            idLocalita = ocp.getIdLoc();
            if(idLocalita == null) //Localita non riconosciuta
            {
                if( (ocp.getCode() != null && !ocp.getCode().isEmpty()) || 
                    (ocp.getName() != null && !ocp.getName().isEmpty()) )
                    ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.localitaNonRiconosciute"), this.getNameOCP(ocp), getCodeOCP(ocp), descrizione));
                else
                    ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.trenoSenzaLocalita"), descrizione));
                //Controllo se ha dei tempi di percorrenza
                if(o.section.runTimes == null || percorso.isEmpty())
                    return true;
                // The run times of an unrecognised point are added to the arc data of the last
                // path point, so the time spent through it is kept. An arc holding 120 s of
                // minimal time plus PT60S gives 180 s.
                DatiPercorsoArco dpa = percorso.getLast().datiPercorsoArco;
                
                //AdditionalReserve
                if(o.section.runTimes.additionalReserve != null)
                    try
                    {
                        Duration d = datatypeFactory.newDuration(o.section.runTimes.additionalReserve);
                        if(dpa.tempoPercorrenzaAddizionale == null)
                            dpa.tempoPercorrenzaAddizionale = (int)(d.getTimeInMillis(new Date(0)) / 1000);
                        else dpa.tempoPercorrenzaAddizionale += (int)(d.getTimeInMillis(new Date(0)) / 1000);
                    }
                    catch(IllegalArgumentException ex)
                    { } //errore, ignoro

                //MinimalTime
                if(o.section.runTimes.minimalTime != null)
                    try
                    {
                        Duration d = datatypeFactory.newDuration(o.section.runTimes.minimalTime);
                        if(dpa.tempoPercorrenzaMinimo == null)
                            dpa.tempoPercorrenzaMinimo = (int)(d.getTimeInMillis(new Date(0)) / 1000);
                        else dpa.tempoPercorrenzaMinimo += (int)(d.getTimeInMillis(new Date(0)) / 1000);
                     }
                    catch(IllegalArgumentException ex)
                    { } //errore, ignoro
                //OperationalReserve
                if(o.section.runTimes.operationalReserve != null)
                    try
                    {
                        Duration d = datatypeFactory.newDuration(o.section.runTimes.operationalReserve);
                        if(dpa.tempoPercorrenzaSupplementare == null)
                            dpa.tempoPercorrenzaSupplementare = (int)(d.getTimeInMillis(new Date(0)) / 1000);
                        else dpa.tempoPercorrenzaSupplementare += (int)(d.getTimeInMillis(new Date(0)) / 1000);
                    }
                    catch(IllegalArgumentException ex)
                    { } //errore, ignoro
            }
        }
        if(idLocalita != null)
        {
            DatiPercorsoLocalita penultimoDPL = null;
            // The first recognised point starts the path.
            if(percorso.isEmpty())
            {
                dpl.idLocalita = idLocalita;
                percorso.add(dpl);
            }
            else
            {
                Integer idLinea = null;
                int index = -1; //indice di dpl da cui far partire l'applicazione dei tempi di percorrenza
                penultimoDPL = percorso.getLast();
                DatiPercorsoArco dpa = penultimoDPL.datiPercorsoArco;
                if(dpa != null)
                {
                    int ultimoIDArco = dpa.idArco;
                    DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(ultimoIDArco);
                    if(da != null)
                        idLinea = da.idLinea;
                    
                    // index records the path size before extension, but only when the last arc
                    // data carries run times.
                    if(dpa.tempoPercorrenzaAddizionale != null || 
                       dpa.tempoPercorrenzaMinimo != null ||
                       dpa.tempoPercorrenzaSupplementare != null)
                        index = percorso.size();
                }
                // Extends the path to the new locality, preferring the line of the last arc and
                // weighting by the number of arcs crossed.
                UtilitaModificaPercorsoTreno.Risultato risultato = umpt.prolungaPercorsoFinoALocalita(percorso, idLocalita, UtilitaModificaPercorsoTreno.TipoPesi.NUMERO_ARCHI_ATTRAVERSATI, idLinea);
                if(risultato != UtilitaModificaPercorsoTreno.Risultato.OK)
                {
                    String loc1 = interfacciaOrario.getInfrastruttura().getNomeLocalita(percorso.getLast().idLocalita, ii.tipoCodiceOCP.getID());
                    String loc2 = interfacciaOrario.getInfrastruttura().getNomeLocalita(idLocalita, ii.tipoCodiceOCP.getID());
                    ii.rmi.addEvent(testi.getString("RailMLImport.errore"), MessageFormat.format(testi.getString("RailMLImport.percorsoImpossibileTraLocalita"), descrizione, loc1, loc2));
                    return false;
                }
                // If the extension appended exactly one point, the run times read before are
                // written onto the arc data the old last point holds after the extension. With
                // more than one new point, the times are not carried over.
                if(index + 1 == percorso.size()) //applico i tempi di percorrenza dell'OcpTT precedente al nuovo ultimo arco
                {
                    DatiPercorsoArco dpa2 = percorso.get(index-1).datiPercorsoArco;
                    dpa2.tempoPercorrenzaMinimo = dpa.tempoPercorrenzaMinimo;
                    dpa2.tempoPercorrenzaAddizionale = dpa.tempoPercorrenzaAddizionale;
                    dpa2.tempoPercorrenzaSupplementare = dpa.tempoPercorrenzaSupplementare;
                }
                // The point to fill is the one the extension appended.
                dpl = percorso.getLast();
            }
            // An unknown ocpType leaves the passage type unchanged. A stop reads commercial from
            // its stopDescription.
            switch(o.ocpType)
            {
            case "begin":
                dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
                break;
            case "end":
                dpl.tipoPassaggio = TipoPassaggio.ARRIVO;
                break;
            case "pass":
                dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
                break;
            case "stop":
                dpl.tipoPassaggio = o.stopDescription.commercial ? TipoPassaggio.FERMATA : TipoPassaggio.FERMATA_SERVIZIO;
                break;
            }
            boolean interpola = true; //il flag permette di discriminare gli orari interpolabili dagli altri; un orario scheduled non è interpolabile
            
            if(o.stopDescription != null && o.stopDescription.stopTimes != null )
            {
                if(o.stopDescription.stopTimes.minimalTime != null)
                    try
                    {
                        Duration d = datatypeFactory.newDuration(o.stopDescription.stopTimes.minimalTime);
                        dpl.tempoDiSostaMinimo = (int) (d.getTimeInMillis(new Date(0)) / 1000);
                    }
                    catch(IllegalArgumentException ex)
                    {
                        //errore, ignoro
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.tempoSostaMinimoErrato"), this.getNameOCP(ocp), getCodeOCP(ocp), descrizione));
                    }
                if(o.stopDescription.stopTimes.additionalReserve != null)
                    try
                    {
                        Duration d = datatypeFactory.newDuration(o.stopDescription.stopTimes.additionalReserve);
                        dpl.tempoDiSostaAddizionale = (int) (d.getTimeInMillis(new Date(0)) / 1000);
                    }
                    catch(IllegalArgumentException ex)
                    { 
                        //errore, ignoro
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.tempoSostaAddizionaleErrato"), this.getNameOCP(ocp), getCodeOCP(ocp), descrizione));
                    }
                if(o.stopDescription.stopTimes.operationalReserve != null)
                    try
                    {
                        Duration d = datatypeFactory.newDuration(o.stopDescription.stopTimes.operationalReserve);
                        dpl.tempoDiSostaSupplementare = (int) (d.getTimeInMillis(new Date(0)) / 1000);
                    }
                    catch(IllegalArgumentException ex)
                    {
                        //errore, ignoro
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.tempoSostaSupplementareErrato"), this.getNameOCP(ocp), getCodeOCP(ocp), descrizione));
                    }
            }
            
            // Scheduled times set arrival and departure and mark the point as not interpolated.
            // For a pass or a stop with only one of them, the other is copied, so a pass with
            // departure 30300 gets arrival 30300 too. Published times are kept in separate fields.
            for(Times t : o.times)
                if(t.getScope() != null && t.getScope().equals("scheduled"))
                {
                    interpola = false;
                    if(t.getArrival() != null)
                    {
                        dpl.oraArrivo = t.getArrival();
                        dpl.orarioInterpolato = interpola;
                    }
                    if(t.getDeparture() != null)
                    {
                        dpl.oraPartenza = t.getDeparture();
                        dpl.orarioInterpolato = interpola;
                    }
                    if(dpl.oraArrivo == null && (dpl.tipoPassaggio.isTransito() || dpl.tipoPassaggio.isFermata()))
                    {
                        //Se manca solo l'orario di arrivo uso quello di partenza
                        dpl.oraArrivo = dpl.oraPartenza;
                    }
                    if(dpl.oraPartenza == null && (dpl.tipoPassaggio.isTransito() || dpl.tipoPassaggio.isFermata()))
                    {
                        dpl.oraPartenza = dpl.oraArrivo;
                    }
                    if(dpl.oraArrivo == null && dpl.oraPartenza == null && dpl.tipoPassaggio.isTransito())
                        interpola = true;
                }
                else
                    if(t.getScope() != null && t.getScope().equals("published"))
                    {
                        if(t.getArrival() != null)
                            dpl.arrivoPubblicato = t.getArrival();
                        if(t.getDeparture() != null)
                            dpl.partenzaPubblicata = t.getDeparture();
                    }
            

            // Station track names lose their leading zeros before comparison, so 03 matches a
            // trackInfo of 3. A V prefix on the trackInfo is also accepted, so V3 matches 3 as
            // well. Matching ignores case.
            if(o.trackInfo != null)
            {
                Map<Integer, DatiBinario> binariStazione = interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalita);

                if(binariStazione != null && !binariStazione.isEmpty())
                {
                    for(Integer idBinario : binariStazione.keySet())
                    {
                        String descr = interfacciaOrario.getInfrastruttura().getNomeBinarioStazione(idLocalita, idBinario, ii.tipoCodiceBinari.getID());
                        //Elimino gli 0 iniziali dalla descrizione del binario
                        while(descr.startsWith("0"))descr = descr.substring(1);
                        if(o.trackInfo.equalsIgnoreCase(descr))
                        {
                            dpl.idBinarioPiazzamento = idBinario;
                            break;
                        }
                        else
                            if(o.trackInfo.startsWith("V") && o.trackInfo.substring(1).equalsIgnoreCase(descr))
                            {
                                //binario indicato con il prefisso V
                                dpl.idBinarioPiazzamento = idBinario;
                                break;
                            }
                    }
                    if(dpl.idBinarioPiazzamento == null)
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.binarioNonRiconosciuto"), o.trackInfo, this.getNameOCP(ocp), getCodeOCP(ocp), descrizione));
                }
            }
            
            // The previous ocpTT's section names the arcs leading here. Between the previous last
            // point and this one, each step takes the arc to the next point whose description ends
            // with that section. Without such an arc, the first connecting arc is used and a
            // warning is raised.
            if(o.section.section != null && indiceOcpTT > 0 && indiceOcpTT < ocpTTs.size())
            {
                OcpTT o1 = ocpTTs.get(indiceOcpTT-1);
                if(o1.section.section != null)
                //SE trovo un arco, avvaloro l'arco.
                {
                    String descrizioneSezionePrec = o1.section.section.trim();
                    if(penultimoDPL != null && descrizioneSezionePrec != null)
                        for(int indexOfDPL = percorso.indexOf(penultimoDPL); indexOfDPL < percorso.indexOf(dpl); indexOfDPL++)
                        {
                            Integer idArco = null;
                            DatiPercorsoLocalita refDPL = percorso.get(indexOfDPL);
                            int idLocalita2 = percorso.get(indexOfDPL + 1).idLocalita;
                            boolean trovato = false;
                            for(DatiArco da : mapArchiUscenti.get(refDPL.idLocalita))
                                if(da.idLocalitaDestinazione == idLocalita2)
                                    if(idArco == null)
                                    {
                                        idArco = da.idArco;
                                        if(da.getDescrizione(ii.tipoCodiceOCP).endsWith(descrizioneSezionePrec))
                                            trovato = true;
                                    }
                                    else
                                        if(da.getDescrizione(ii.tipoCodiceOCP).endsWith(descrizioneSezionePrec))
                                        {
                                            idArco = da.idArco;
                                            trovato = true;
                                        }
                            if(!trovato)
                                ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.arcoNonTrovato"), descrizioneSezionePrec, this.getNameOCP(ocp), getCodeOCP(ocp), descrizione));
                            
                            if(idArco != null)
                            {
                                refDPL.datiPercorsoArco = new DatiPercorsoArco();
                                refDPL.datiPercorsoArco.idArco = idArco;
                            }
                        }
                }
            }
            // This ocpTT's run times describe the arc leaving it and are stored on its own arc
            // data. Unparsable durations only raise warnings.
            if(o.section.runTimes != null)
            {
                if(dpl.datiPercorsoArco == null)
                    dpl.datiPercorsoArco = new DatiPercorsoArco();
                DatiPercorsoArco dpa = dpl.datiPercorsoArco;
                
                String descrizioneSezione = interfacciaOrario.getInfrastruttura().getNomeLocalita(dpl.idLocalita, ii.tipoCodiceOCP.getID());
                
                //AdditionalReserve:
                if(o.section.runTimes.additionalReserve != null)
                    try
                    {
                        Duration d = datatypeFactory.newDuration(o.section.runTimes.additionalReserve);
                        dpa.tempoPercorrenzaAddizionale = (int) (d.getTimeInMillis(new Date(0)) / 1000);
                    }
                    catch(IllegalArgumentException ex)
                    {
                        //errore, ignoro
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.tempoPercorrenzaAggiuntoErrato"), descrizioneSezione, getNameOCP(ocp), getCodeOCP(ocp), descrizione));
                    }
                if(o.section.runTimes.minimalTime != null)
                    try
                    {
                        Duration d = datatypeFactory.newDuration(o.section.runTimes.minimalTime);
                        dpa.tempoPercorrenzaMinimo = (int) (d.getTimeInMillis(new Date(0)) / 1000);
                    }
                    catch(IllegalArgumentException ex)
                    {
                        //errore, ignoro
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.tempoPercorrenzaTecnicoErrato"), descrizioneSezione, getNameOCP(ocp), getCodeOCP(ocp), descrizione));
                    }
                if(o.section.runTimes.operationalReserve != null)
                    try
                    {
                        Duration d = datatypeFactory.newDuration(o.section.runTimes.operationalReserve);
                        dpa.tempoPercorrenzaSupplementare = (int) (d.getTimeInMillis(new Date(0)) / 1000);
                    }
                    catch(IllegalArgumentException ex)
                    {
                        //errore, ignoro
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.tempoPercorrenzaSupplementareErrato"), descrizioneSezione, getNameOCP(ocp), getCodeOCP(ocp), descrizione));
                    }
            }
        }
        return true;
    }
    
    /**
     * Aggiorna il percorso della famiglia appendendo l'ocpTT di questo indice alla lista 
     * @param ocpTTs ({@link java.util.LinkedList}&lt;{@link com.cymelia.railml.struttureRailML22.OcpTT}&gt;) Lista degli ocp della famiglia (calcolata,non della main sequence del treno base)
     * @param indiceOcpTT (<code>int</code>) L'indice dell'ocpTT da appendere al percorso
     * @param percorso ({@link com.cymelia.strutture.DatiFamigliaPercorsoLocalita}) La lista del percorso della famiglia, popolata dal metodo
     * @param trainGroup ({@link com.cymelia.railml.struttureRailML22.TrainGroup}) Il treno famiglia
     * @return <code>boolean</code> True <=> l'aggiornamento è avvenuto con successo
     */
    private boolean aggiornaPercorsoFamiglia(LinkedList<OcpTT> ocpTTs, int indiceOcpTT, LinkedList<DatiFamigliaPercorsoLocalita> percorso, TrainGroup trainGroup)
    {
        OcpTT o = ocpTTs.get(indiceOcpTT);
        OperationControlPoint ocp = railMLStructure.operationControlPoints.get(o.ocpRef);
        DatiFamigliaPercorsoLocalita dpl = new DatiFamigliaPercorsoLocalita();
        
        // Unlike the single-train version, the ocp is not checked for null here. An unrecognised
        // locality only warns and adds no point.
        Integer idLocalita = ocp.getIdLoc();
        
        String trainGroupDescription = getTrainGroupDescription(trainGroup);
        
        if(idLocalita == null) //Localita non riconosciuta
            if( (ocp.getCode() != null && !ocp.getCode().isEmpty()) || 
                (ocp.getName() != null && !ocp.getName().isEmpty()) )
                ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.localitaNonRiconosciuteFamiglia"), this.getNameOCP(ocp), getCodeOCP(ocp), trainGroupDescription));
            else
                ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.trenoSenzaLocalitaFamiglia"), trainGroupDescription));
        else
        {
            if(percorso.isEmpty())
            {
                dpl.idLocalita = idLocalita;
                percorso.add(dpl);
                // Records that the first ocpTT is passage 1.
                mapFamigliaProgressivaOcpPassaggio.get(trainGroup.id).put(1, 1);
            }
            else
            {
                Integer idLinea = null;
                int index = -1; //indice di dpl da cui far partire l'applicazione dei tempi di percorrenza
                DatiFamigliaPercorsoArco dfpa = percorso.getLast().datiFamigliaPercorsoArco;
                
                if(dfpa != null)
                {
                    int ultimoIDArco = dfpa.idArco;
                    DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(ultimoIDArco);
                    if(da != null)
                        idLinea = da.idLinea;
                    
                    if(dfpa.tempoPercorrenzaAddizionale != null || 
                       dfpa.tempoPercorrenzaMinimo != null ||
                       dfpa.tempoPercorrenzaSupplementare != null)
                        index = percorso.size();
                }
                // Same extension as for single trains, applied to the family path.
                UtilitaModificaPercorsoTreno.Risultato risultato = umpt.prolungaPercorsoFamigliaFinoALocalita(percorso, idLocalita, UtilitaModificaPercorsoTreno.TipoPesi.NUMERO_ARCHI_ATTRAVERSATI, idLinea);
                if(risultato != UtilitaModificaPercorsoTreno.Risultato.OK)
                {
                    ii.rmi.addEvent(testi.getString("RailMLImport.errore"), MessageFormat.format(testi.getString("RailMLImport.percorsoImpossibileFamiglia"), trainGroupDescription));
                    return false;
                }
                
                
                if(index + 1 == percorso.size()) //applico i tempi di percorrenza dell'OcpTT precedente al nuovo ultimo arco
                {
                    DatiFamigliaPercorsoArco dfpa2 = percorso.get(index-1).datiFamigliaPercorsoArco;
                    dfpa2.tempoPercorrenzaMinimo = dfpa.tempoPercorrenzaMinimo;
                    dfpa2.tempoPercorrenzaAddizionale = dfpa.tempoPercorrenzaAddizionale;
                    dfpa2.tempoPercorrenzaSupplementare = dfpa.tempoPercorrenzaSupplementare;
                }
                dpl = percorso.getLast();
                // After extension, the ocpTT at 0-based index i is recorded under key i + 1, with
                // the new path size as its passage.
                mapFamigliaProgressivaOcpPassaggio.get(trainGroup.id).put(indiceOcpTT + 1, percorso.size());
            }
            switch(o.ocpType)
            {
            case "begin":
                dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
                break;
            case "end":
                dpl.tipoPassaggio = TipoPassaggio.ARRIVO;
                break;
            case "pass":
                dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
                break;
            case "stop":
                dpl.tipoPassaggio = o.stopDescription.commercial ? TipoPassaggio.FERMATA : TipoPassaggio.FERMATA_SERVIZIO;
                break;
            }
            if(o.stopDescription != null && o.stopDescription.stopTimes != null )
            {
                if(o.stopDescription.stopTimes.minimalTime != null)
                    try
                    {
                        Duration d = datatypeFactory.newDuration(o.stopDescription.stopTimes.minimalTime);
                        dpl.tempoDiSostaMinimo = (int) (d.getTimeInMillis(new Date(0)) / 1000);
                    }
                    catch(IllegalArgumentException ex)
                    {
                        //errore, ignoro
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.tempoSostaMinimoErratoFamiglia"), this.getNameOCP(ocp), getCodeOCP(ocp), trainGroupDescription));
                    }
                if(o.stopDescription.stopTimes.additionalReserve != null)
                    try
                    {
                        Duration d = datatypeFactory.newDuration(o.stopDescription.stopTimes.additionalReserve);
                        dpl.tempoDiSostaAddizionale = (int) (d.getTimeInMillis(new Date(0)) / 1000);
                    }
                    catch(IllegalArgumentException ex)
                    { 
                        //errore, ignoro
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.tempoSostaAddizionaleErratoFamiglia"), this.getNameOCP(ocp), getCodeOCP(ocp), trainGroupDescription));
                    }
                if(o.stopDescription.stopTimes.operationalReserve != null)
                    try
                    {
                        Duration d = datatypeFactory.newDuration(o.stopDescription.stopTimes.operationalReserve);
                        dpl.tempoDiSostaSupplementare = (int) (d.getTimeInMillis(new Date(0)) / 1000);
                    }
                    catch(IllegalArgumentException ex)
                    {
                        //errore, ignoro
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.tempoSostaSupplementareErratoFamiglia"), this.getNameOCP(ocp), getCodeOCP(ocp), trainGroupDescription));
                    }
            }
            
            for(Times t : o.times)
                if(t.getScope() != null && t.getScope().equals("scheduled"))
                {
                    if(t.getArrival() != null)
                        dpl.oraArrivo = t.getArrival();
                    if(t.getDeparture() != null)
                        dpl.oraPartenza = t.getDeparture();
                    if(dpl.oraArrivo == null && (dpl.tipoPassaggio.isTransito() || dpl.tipoPassaggio.isFermata()))
                        //Se manca solo l'orario di arrivo uso quello di partenza
                        dpl.oraArrivo = dpl.oraPartenza;
                }
                else
                    if(t.getScope() != null && t.getScope().equals("published"))
                    {
                        if(t.getArrival() != null)
                            dpl.arrivoPubblicato = t.getArrival();
                        if(t.getDeparture() != null)
                            dpl.partenzaPubblicata = t.getDeparture();
                    }
            
            // A family point counts as interpolated exactly when it has neither scheduled time.
            dpl.orarioInterpolato = dpl.oraArrivo == null && dpl.oraPartenza == null;
            
            // trackInfo fills the first placement and reverseTrackInfo the second. Names are
            // compared ignoring case, without stripping zeros. A track at a non-station locality
            // is reported but still looked up.
            if(o.trackInfo != null)
            {
                if(!interfacciaOrario.getInfrastruttura().isStazione(idLocalita))
                   ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.binarioInLocalitaNonSTAFamiglia"), o.trackInfo, this.getNameOCP(ocp), getCodeOCP(ocp), trainGroupDescription));
                Map<Integer, DatiBinario> binariStazione = interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalita);
                if(binariStazione != null && !binariStazione.isEmpty())
                {
                    for(Integer idBinario : binariStazione.keySet())
                    {
                        String descr = interfacciaOrario.getInfrastruttura().getNomeBinarioStazione(idLocalita, idBinario, ii.tipoCodiceBinari.getID());
                        if(o.trackInfo.equalsIgnoreCase(descr))
                        {
                            dpl.setPiazzamento1(idBinario);
                            break;
                        }
                    }
                    if(dpl.getPiazzamento1() == null)
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.binarioNonRiconosciutoFamiglia"), o.trackInfo, this.getNameOCP(ocp), getCodeOCP(ocp), trainGroupDescription));
                }
            }
            if(o.reverseTrackInfo != null)
            {
                DatiLocalita dl = interfacciaOrario.getInfrastruttura().mapLocalita().get(idLocalita);
                if(!dl.getTipo().isStazione())
                   ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.binarioInLocalitaNonSTAFamiglia"), o.reverseTrackInfo, this.getNameOCP(ocp), getCodeOCP(ocp), trainGroupDescription));
                Map<Integer, DatiBinario> binariStazione = interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalita);
                if(binariStazione != null && !binariStazione.isEmpty())
                {
                    for(Integer idBinario : binariStazione.keySet())
                    {
                        String descr = interfacciaOrario.getInfrastruttura().getNomeBinarioStazione(idLocalita, idBinario, ii.tipoCodiceBinari.getID());
                        if(o.reverseTrackInfo.equalsIgnoreCase(descr))
                        {
                            dpl.setPiazzamento2(idBinario);
                            break;
                        }
                    }
                    if(dpl.getPiazzamento2() == null)
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.binarioNonRiconosciutoFamiglia"), o.reverseTrackInfo, this.getNameOCP(ocp), getCodeOCP(ocp), trainGroupDescription));
                }
            }
            
            // This ocpTT's section names the arc to the next one. Unless nomeArcoDaSection is set,
            // it is first read as a line name, and the arc on that line to the next locality is
            // taken. Otherwise, or failing that, it is read as an arc name, kept only if the arc
            // leads to the next locality when that locality is known.
            if(o.section.section != null && indiceOcpTT < ocpTTs.size() - 1)
            {
                String descrizioneSezione = o.section.section.trim();
                
                Integer idArco = null;
                OcpTT o2 = ocpTTs.get(indiceOcpTT + 1);
                OperationControlPoint ocp2 = railMLStructure.operationControlPoints.get(o2.ocpRef);
                Integer idLocalita2 = ocp2.getIdLoc();
                if(!ii.nomeArcoDaSection)
                {
                    //Cerco TRA LE LINEE i campi descrizionali che combacino col valore presente in ocp.section
                    Integer idLinea = mapDescrizioneLinee.get(ii.tipoCodiceOCP).get(descrizioneSezione.toLowerCase());
                    if(idLinea == null)
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.lineaNonRiconosciutaFamiglia"), descrizioneSezione, trainGroupDescription));
                    else
                    {
                        if(idLocalita2 != null)
                        {
                            //Verifico se quella linea collega la località o meno; in caso positivo, prendo quell'arco
                            for(DatiArco da : mapArchiUscenti.get(idLocalita))
                            {
                                if(da.idLocalitaDestinazione == idLocalita2 && idLinea.equals(da.idLinea))
                                {
                                    idArco = da.idArco;
                                    break;
                                }
                            }
                            if(idArco == null)
                                ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.localitaDestinazioneLineaSconosciutaFamiglia"), descrizioneSezione, this.getNameOCP(ocp), getCodeOCP(ocp), trainGroupDescription));
                        }
                        else
                            ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.localitaDestinazioneLineaSconosciutaFamiglia"), descrizioneSezione, this.getNameOCP(ocp), getCodeOCP(ocp), trainGroupDescription));
                    }
                }
                
                
                if(idArco == null)
                {
                    //Cerco per nome dell'arco
                    idArco = mapDescrizioneArchi.get(ii.tipoCodiceOCP).get(descrizioneSezione.toLowerCase());
                    if(idArco != null  && idLocalita2 != null)
                    {
                        //Controllo se l'arco collega le due località richieste; in disaccordo metto null a idArco
                        boolean trovato = false;
                        for(DatiArco da : mapArchiUscenti.get(idLocalita))
                        {
                            if(da.idLocalitaDestinazione == idLocalita2 && idArco.equals(da.idArco))
                            {
                                trovato = true;
                                break;
                            }
                        }
                        if(!trovato)
                            idArco = null;
                    }
                    if(idArco == null && ii.nomeArcoDaSection)
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.arcoNonTrovatoFamiglia"), descrizioneSezione, this.getNameOCP(ocp), getCodeOCP(ocp), trainGroupDescription));
                }
                DatiFamigliaPercorsoArco dpa  = new DatiFamigliaPercorsoArco();
                if(idArco != null)
                {
                    dpa.idArco = idArco;
                    // An arc without a reverse arc aborts the whole family path.
                    if(!mapArchiAntiparalleli.containsKey(idArco))
                        return false;
                    dpa.idArcoInverso = mapArchiAntiparalleli.get(idArco);
                }
                dpl.datiFamigliaPercorsoArco = dpa;
            }
            // Run times go onto this point's arc data, which is created here if the section gave
            // none.
            if(o.section.runTimes != null)
            {
                if(dpl.datiFamigliaPercorsoArco == null)
                    dpl.datiFamigliaPercorsoArco = new DatiFamigliaPercorsoArco();
                DatiFamigliaPercorsoArco dpa = dpl.datiFamigliaPercorsoArco;
                
                String descrizioneSezione = interfacciaOrario.getInfrastruttura().getNomeLocalita(dpl.idLocalita, ii.tipoCodiceOCP.getID());
                
                //AdditionalReserve:
                if(o.section.runTimes.additionalReserve != null)
                    try
                    {
                        Duration d = datatypeFactory.newDuration(o.section.runTimes.additionalReserve);
                        dpa.tempoPercorrenzaAddizionale = (int) (d.getTimeInMillis(new Date(0)) / 1000);
                    }
                    catch(IllegalArgumentException ex)
                    {
                        //errore, ignoro
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.tempoPercorrenzaAggiuntoErratoFamiglia"), descrizioneSezione, getNameOCP(ocp), getCodeOCP(ocp), trainGroupDescription));
                    }
                if(o.section.runTimes.minimalTime != null)
                    try
                    {
                        Duration d = datatypeFactory.newDuration(o.section.runTimes.minimalTime);
                        dpa.tempoPercorrenzaMinimo = (int) (d.getTimeInMillis(new Date(0)) / 1000);
                    }
                    catch(IllegalArgumentException ex)
                    {
                        //errore, ignoro
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.tempoPercorrenzaTecnicoErratoFamiglia"), descrizioneSezione, getNameOCP(ocp), getCodeOCP(ocp), trainGroupDescription));
                    }
                if(o.section.runTimes.operationalReserve != null)
                    try
                    {
                        Duration d = datatypeFactory.newDuration(o.section.runTimes.operationalReserve);
                        dpa.tempoPercorrenzaSupplementare = (int) (d.getTimeInMillis(new Date(0)) / 1000);
                    }
                    catch(IllegalArgumentException ex)
                    { 
                        //errore, ignoro
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), MessageFormat.format(testi.getString("RailMLImport.tempoPercorrenzaSupplementareErratoFamiglia"), descrizioneSezione, getNameOCP(ocp), getCodeOCP(ocp), trainGroupDescription));
                    }
            }
        }
        return true;
    }
    
    /**
     * Returns a new list: copies of prec, with succ written over them from indiceInserimento and
     * appended past the end. succ's times are shifted by the difference of the two departures at
     * the junction. Example: prec A 0, B 600/660, C 1200 and succ B departing 7260, C 7800, D 8400
     * with insertion 1 give delta 6600, and the result is A 0, B 600/660, C 1200, D 1800.
     */
    private LinkedList<OcpTT> fondi(LinkedList<OcpTT> prec, LinkedList<OcpTT> succ, int indiceInserimento, String trainRef)
    {
        //restituisco una nuova lista con la fusione di prec e succ, con gli orari riportati a partire dalla partenza della prima località
        LinkedList<OcpTT> res = new LinkedList<>();
        for(OcpTT ocpTT : prec)
            res.add(new OcpTT(ocpTT));
        int i = 0;
        for(OcpTT ocp : succ)
            if(indiceInserimento + i < prec.size())
                res.set(indiceInserimento + i++, new OcpTT(ocp));
            else
            {
                res.addLast(new OcpTT(ocp));
                i++;
            }
        if(prec.isEmpty())
            return new LinkedList<>();
        
        //cerco gli orari di partenza della prima località, se esiste.
        Times timesPrec = getTimesOcpTT(prec.get(indiceInserimento));
        Times timesSucc = getTimesOcpTT(succ.get(0));
        Integer oraPartenzaPrec = timesPrec.getDeparture(), oraPartenzaSucc = timesSucc.getDeparture();
        int delta = oraPartenzaSucc - oraPartenzaPrec;
        OcpTT ocp = res.get(indiceInserimento);
        Times times = getTimesOcpTT(ocp);
        times.setDeparture(timesPrec.getDeparture());
        // The direction decides which track field receives the junction's track: trackInfo for
        // direct trains, reverseTrackInfo for reverse ones.
        DirezioneTreno direzioneTreno = mapDirezioneTreniFamiglia.getOrDefault(trainRef, DirezioneTreno.Diretto);
        if(direzioneTreno == DirezioneTreno.Diretto)
            ocp.trackInfo = succ.get(0).trackInfo;
        else
            ocp.reverseTrackInfo = succ.get(0).trackInfo;
        if(indiceInserimento > 0)
            times.setArrival(getTimesOcpTT(prec.get(indiceInserimento)).getArrival());
        for(i = indiceInserimento; i < res.size() && (i - indiceInserimento < succ.size()); i++)
        {
            OcpTT ocpSucc = succ.get(i - indiceInserimento);
            timesSucc = getTimesOcpTT(ocpSucc);
            ocp = res.get(i);
            ocp.trackInfo = ocpSucc.trackInfo;
            times = getTimesOcpTT(ocp);
            if(timesSucc.getDeparture() != null)
                times.setDeparture(timesSucc.getDeparture() - delta);
            if(timesSucc.getArrival() != null)
                times.setArrival(timesSucc.getArrival() - delta);
        }
        // Shifts the whole result so its first departure is zero when prec did not already start
        // there.
        int secondiPartenzaPrimaLocalita = getTimesOcpTT(res.getFirst()).getDeparture();
        if(secondiPartenzaPrimaLocalita != 0)
            for(OcpTT ocpTT : res)
            {
                Times t = getTimesOcpTT(ocpTT);
                if(t.getArrival() != null)
                    t.setArrival(t.getArrival() - secondiPartenzaPrimaLocalita);
                if(t.getDeparture() != null)
                    t.setDeparture(t.getDeparture() - secondiPartenzaPrimaLocalita);
            }
        return res;
    }
    
     /**
     * Estrae il percorso dalla lista trainParts.
     * @param trainParts ({@link com.cymelia.railml.struttureRailML22.TrainPart}) Lista delle parti di treno da cui estrarre il percorso
     * @param trainPartProgressivoStart ({@link java.util.TreeMap}) Mappa in contiene il progressivo del primo OcpTT partendo da 1
     * per ogni trainPart. Il progressivo del trainPart corrisponde all'indice della lista trainParts, partendo con indice 1. Questo
     * per mantenere traccia del progressivo di passaggio in caso ci siano particolarità differenti per trainPart
     * @return ({@link java.util.LinkedList}&lt;{@link com.cymelia.strutture.DatiPercorsoLocalita}&gt;) Lista dei DatiPercorsoLocalita estratti
     */
    private LinkedList<DatiPercorsoLocalita> getPercorso(TreeMap<Integer, TrainPart> trainParts, TreeMap<Integer, Integer> trainPartProgressivoStart, String numeroTreno)
    {
        try
        {
            LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();

            
            
            for(Entry<Integer, TrainPart> eitp : trainParts.entrySet())
            {
                // Records the 1-based passage where each sequence starts, which is the path size
                // plus one before its ocpTTs are added. A first part leaving 5 points makes the
                // next one start at 6.
                trainPartProgressivoStart.put(eitp.getKey(), percorso.size()+1);
                for(int indiceOcpTT = 0; indiceOcpTT < eitp.getValue().ocpTTs.size(); indiceOcpTT++ )
                {
                    boolean fatto = aggiornaPercorso(eitp.getValue().ocpTTs, indiceOcpTT, percorso, numeroTreno);
                    if(!fatto)
                        return null;
                }
            }
            // Interpolation runs once, on the complete path.
            UtilitaInterpolazioneOrario.applicaInterpolazioniOrario(interfacciaOrario, percorso, true);
            return percorso;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            ii.rmi.addEvent(testi.getString("RailMLImport.errore"), MessageFormat.format(testi.getString("RailMLImport.erroreImportazioneTrenoGenerico"), numeroTreno));
            return null;
        }
    }

    /**
     * Number used for family members: the id or the trainNumber, without the suffixes
     * salvaTrenoSingolo may add.
     */
    private String getNumeroTreno(String trainRef)
    {
        Train train = railMLStructure.trains.get(trainRef);
        return ii.numeroTrenoDaID ? train.id : train.trainNumber;
    }

    /**
     * Name for messages, or the localised text for none when the name is null or empty.
     */
    private String getNameOCP(OperationControlPoint ocp)
    {
        return ocp.getName() != null && !ocp.getName().isEmpty()  ? ocp.getName() : testi.getString("RailMLImport.nessuno");
    }

    /**
     * Code for messages, or the localised text for none when the code is null or empty.
     */
    private String getCodeOCP(OperationControlPoint ocp)
    {
        return ocp.getCode() != null && !ocp.getCode().isEmpty()  ? ocp.getCode() : testi.getString("RailMLImport.nessuno");
    }
    
    /**
     * The description, or the trimmed id when the description is null or blank.
     */
    private String getTrainGroupDescription(TrainGroup trainGroup)
    {
        return trainGroup.description == null || trainGroup.description.trim().isEmpty() ? trainGroup.id.trim() : trainGroup.description;
    }

    /**
     * Drops a fractional seconds part before parsing, so 8:5:30.5 is read as 8:5:30. Returns null
     * when parsing fails.
     */
    private Integer parsaOra(String ora) //formato h:m:s
    {
        try
        {
            if(ora.contains("."))
                ora = ora.substring(0, ora.indexOf("."));
            return stf.parse(ora);
        }
        catch(Exception ex)
        {
        }
        return null;
    }

    /**
     * Formats seconds as H:M:S without padding, wrapping at a day: 90061 becomes 3661 and then
     * 1:1:1.
     */
    private String formatOra(int secondi)
    {
        secondi %= 86400;
        return secondi / 3600 + ":" + (secondi % 3600) / 60 + ":" + (secondi % 60);
    }

    /**
     * Two trainParts match when their operatingPeriodRef objects are equal by Objects.equals, they
     * list the same ocpRefs in the same order, and every pair of Times with the same scope has
     * equal arrival and departure.
     */
    private boolean comparaPercorsoTrainPart(TrainPart first, TrainPart second)
    {
        if(!Objects.equals(first.operatingPeriodRef, second.operatingPeriodRef))
            return false;
        if(first.ocpTTs.size() != second.ocpTTs.size())
            return false;
        for(int i = 0; i < first.ocpTTs.size(); i++)
        {
            OcpTT fOCPtt = first.ocpTTs.get(i);
            OcpTT sOCPtt = second.ocpTTs.get(i);
            if(!fOCPtt.ocpRef.equals(sOCPtt.ocpRef))
                return false;
            for(Times ft : fOCPtt.times)
                for(Times st : sOCPtt.times)
                    if(ft.getScope().equals(st.getScope()))
                    {
                        if(!Objects.equals(ft.getArrival(), st.getArrival()))
                            return false;
                        if(!Objects.equals(ft.getDeparture(), st.getDeparture()))
                            return false;
                    }
        }
        return true;
    }
    
    /**
     * Compatible when any of the four orientations passes. A reversed list is null when it lacks
     * times, which makes that orientation fail.
     */
    private boolean verificaCompatibilitaOrari(LinkedList<OcpTT> precedente, LinkedList<OcpTT> successivo)
    {
        return verificaCompatibilitaOrariSingolaDirezione(precedente, successivo) || 
               verificaCompatibilitaOrariSingolaDirezione(precedente, rovescia(successivo)) ||
               verificaCompatibilitaOrariSingolaDirezione(rovescia(precedente), successivo) ||
               verificaCompatibilitaOrariSingolaDirezione(rovescia(precedente), rovescia(successivo));
    }
    
    /**
     * Builds a reversed copy that keeps run and dwell durations and restarts from zero. For A
     * departing 0, B 600/660 and C arriving 1200, the durations are 600, 60 and 540, and the
     * result is C departing 0, B 540/600 and A arriving 1200. Times past midnight wrap: a
     * departure at 86100 and an arrival at 300 give 600 seconds. Returns null when a needed
     * scheduled time is missing.
     */
    private LinkedList<OcpTT> rovescia(LinkedList<OcpTT> lista)
    {
        if(lista.isEmpty())
            return new LinkedList<>();
        LinkedList<Integer> listaDelta = new LinkedList<>();
        LinkedList<OcpTT> res = new LinkedList<>();
        
        Iterator<OcpTT> it = lista.iterator();
        OcpTT ocpPrec = it.next();
        
        while(it.hasNext())
        {
            OcpTT ocpSucc = it.next();
            Times timesSucc = getTimesOcpTT(ocpSucc);
            Times timesPrec = getTimesOcpTT(ocpPrec);
            if(timesPrec == null || timesSucc == null)
                //TODO gestire
                return null;
            Integer depPrec = timesPrec.getDeparture(),
                    arrSucc = timesSucc.getArrival(), 
                    depSucc = timesSucc.getDeparture();
            if(depPrec == null || arrSucc == null)
                //TODO gestire
                return null; 
            //Si verifica quando lo scheduled non è definito in uno dei 
            //due ocpTT
            if(arrSucc < depPrec)
                arrSucc += 86400;
            
            listaDelta.add(Math.abs(arrSucc - depPrec));
            if(depSucc != null)
            {
                if(depSucc < arrSucc)
                    depSucc += 86400;
                listaDelta.add(Math.abs(depSucc - arrSucc));
            }
            
            ocpPrec = ocpSucc;
            //Risultato: una lista che alterna delta di percorrenza (partenza-arrivo) e delta di sosta (arrivo-partenza)
        }
        // Walks the original backwards while consuming the durations from the last one.
        it = lista.descendingIterator();

        ocpPrec = new OcpTT(it.next());
        Iterator<Integer> itDeltaRovescio = listaDelta.descendingIterator();
        res.add(ocpPrec);
        
        int tempo = 0;
        while(itDeltaRovescio.hasNext())
        {
            int deltaArco = itDeltaRovescio.next();
            OcpTT ocpSucc = new OcpTT(it.next());
            
            Times tPrec = getTimesOcpTT(ocpPrec);
            if(tPrec != null)
                tPrec.setDeparture(tempo);
            
            tempo += deltaArco;

            Times tSucc = getTimesOcpTT(ocpSucc);
            if(tSucc != null)
                tSucc.setArrival(tempo);
            if(itDeltaRovescio.hasNext())
            {
                int deltaLocalita = itDeltaRovescio.next();
                tempo += deltaLocalita;
                if(tSucc != null)
                    tSucc.setDeparture(tempo);
            }
            res.add(ocpSucc);
            ocpPrec = ocpSucc;
        }
        //toglie orario di arrivo per la stazione iniziale e di partenza per quella finale
        if(!res.isEmpty())
        {
            getTimesOcpTT(res.getFirst()).setArrival(null);
            getTimesOcpTT(res.getLast()).setDeparture(null);
        }
        
        return res;
    }
    
    /** 
    * Verifica se due liste di OcpTT (considerate in questo ordine, con orari scheduled) sono compatibili a partire
    * dall'indice di inserimento di successivo in precedente: i tempi di sosta, quando presenti, devono coincidere,
    * i delta di arrivo e partenza devono restare costanti e i tempi di percorrenza tra ocp consecutivi devono coincidere.
    * @param precedente la lista in cui inserire successivo
    * @param successivo la lista da inserire
    * @return <code>true</code> se le due liste sono compatibili o non hanno un punto di inserimento,
    * <code>false</code> altrimenti o se una delle due liste è null
     */
    private boolean verificaCompatibilitaOrariSingolaDirezione(LinkedList<OcpTT> precedente, LinkedList<OcpTT> successivo)
    {
        if(precedente != null && successivo != null)
        {
            Integer indiceInserimento = getIndiceInserimento(precedente, successivo);
            if(indiceInserimento == null)
                return true;
            for(int i = 0; i < Math.min(precedente.size()-indiceInserimento, successivo.size()); i++)
            {
                OcpTT ocpPrecedente = precedente.get(indiceInserimento+i);
                OcpTT ocpSuccessivo = successivo.get(i);
                //cerco gli scheduled, e se esistono, faccio due controlli
                Times tPrecedente = null, tSuccessivo = null;
                for(Times t : ocpPrecedente.times)
                {
                    if("scheduled".equals(t.getScope()))
                        tPrecedente = t;
                }
                for(Times t : ocpSuccessivo.times)
                {
                    if("scheduled".equals(t.getScope()))
                        tSuccessivo = t;
                }
                // Where either side has scheduled times, both must have them. Stop times present
                // on precedente must parse on successivo to the same seconds, and any failure
                // there, including a missing stopDescription on successivo, yields false.
                if(tPrecedente != null || tSuccessivo != null)
                {
                    if(tPrecedente == null || tSuccessivo == null)
                        return false;
                    //verificare gli StopDescription!! - in particolare, minimal time, additional reserve e operational reserve
                    //quando sono presenti, devono necessariamente aver valore uguale
                    if(ocpPrecedente.stopDescription != null && ocpPrecedente.stopDescription.stopTimes != null)
                    {
                        if(ocpPrecedente.stopDescription.stopTimes.minimalTime != null )
                            try
                            {
                                Duration d = datatypeFactory.newDuration(ocpPrecedente.stopDescription.stopTimes.minimalTime);
                                Duration d2 = datatypeFactory.newDuration(ocpSuccessivo.stopDescription.stopTimes.minimalTime);
                                if(d.getTimeInMillis(new Date(0)) / 1000 != d2.getTimeInMillis(new Date(0)) / 1000)
                                    return false;
                            }
                            catch(Exception ex)
                            {
                                //Eccezione non gestita; semplicemente, non importiamo
                                return false;
                            }
                        if(ocpPrecedente.stopDescription.stopTimes.additionalReserve != null)
                            try
                            {
                                Duration d = datatypeFactory.newDuration(ocpPrecedente.stopDescription.stopTimes.additionalReserve);
                                Duration d2 = datatypeFactory.newDuration(ocpSuccessivo.stopDescription.stopTimes.additionalReserve);
                                if(d.getTimeInMillis(new Date(0)) / 1000 != d2.getTimeInMillis(new Date(0)) / 1000)
                                    return false;
                            }
                            catch(Exception ex)
                            {
                                //Eccezione non gestita; semplicemente, non importiamo
                                return false;
                            }
                        if(ocpPrecedente.stopDescription.stopTimes.operationalReserve != null)
                            try
                            {
                                Duration d = datatypeFactory.newDuration(ocpPrecedente.stopDescription.stopTimes.operationalReserve);
                                Duration d2 = datatypeFactory.newDuration(ocpSuccessivo.stopDescription.stopTimes.operationalReserve);
                                if(d.getTimeInMillis(new Date(0)) / 1000 != d2.getTimeInMillis(new Date(0)) / 1000)
                                    return false;
                            }
                            catch(Exception ex)
                            {
                                //Eccezione non gestita; semplicemente, non importiamo
                                return false;
                            }
                    }
                    

                    
                    //Continuo i controlli sul TimeDelta e DepartureDelta
                    if(tPrecedente.getArrival() != null 
                    && tSuccessivo.getArrival() != null 
                    && tPrecedente.getDeparture() != null
                    && tSuccessivo.getDeparture() != null)
                    {
                        Integer oraArrivo  = tPrecedente.getArrival(), oraArrivo2 = tSuccessivo.getArrival(),
                                oraPartenza = tPrecedente.getDeparture(), oraPartenza2 = tSuccessivo.getDeparture();

                        // Equal dwell: the arrival and departure differences must match, so
                        // 600/660 against 7200/7260 gives -6600 twice. A departure earlier than
                        // its arrival is moved to the next day.
                        if(oraPartenza < oraArrivo)
                            oraPartenza += 86400;
                        if(oraPartenza2 < oraArrivo2)
                            oraPartenza2 += 86400;

                        if(!(oraArrivo - oraArrivo2 == oraPartenza - oraPartenza2))
                            return false;

                    }
                }
            }
            
            if(successivo.size() < 2)
                //Con meno di due ocpTT non ci sono tempi di percorrenza da confrontare
                return true;
            
            //A questo punto, controllo la coerenza tra due coppie che non formano per forza un TimePiece
            for(int i = 0; i < Math.min(precedente.size() - indiceInserimento, successivo.size()) - 1; i++)
            {
                OcpTT ocpPrecedente1 = precedente.get(indiceInserimento + i); 
                OcpTT ocpSuccessivo1 = successivo.get(i);
                OcpTT ocpPrecedente2 = precedente.get(indiceInserimento + i + 1);
                OcpTT ocpSuccessivo2 = successivo.get(i + 1);
                Times tPrecedente1 = getTimesOcpTT(ocpPrecedente1);
                Times tSuccessivo1 = getTimesOcpTT(ocpSuccessivo1);
                Times tPrecedente2 = getTimesOcpTT(ocpPrecedente2);
                Times tSuccessivo2 = getTimesOcpTT(ocpSuccessivo2);
                
                if(tPrecedente1 != null || tSuccessivo1 != null || tPrecedente2 != null || tSuccessivo2 != null)
                {
                    if(tPrecedente1 == null
                    || tSuccessivo1 == null
                    || tPrecedente2 == null
                    || tSuccessivo2 == null)
                        return false;
                    
                    if(tPrecedente2.getArrival() != null
                    && tSuccessivo2.getArrival() != null 
                    && tPrecedente1.getDeparture() != null
                    && tSuccessivo1.getDeparture() != null)
                    {
                        Integer oraIngressoArco1 = tPrecedente1.getDeparture(), oraIngressoArco2 = tSuccessivo1.getDeparture(),
                                oraUscitaArco1 = tPrecedente2.getArrival(), oraUscitaArco2 = tSuccessivo2.getArrival();
                                
                        if(oraUscitaArco1 < oraIngressoArco1)
                            oraUscitaArco1 += 86400;
                        if(oraUscitaArco2 < oraIngressoArco2)
                            oraUscitaArco2 += 86400;
                            
                        
                        if(oraUscitaArco1 - oraIngressoArco1 != oraUscitaArco2 - oraIngressoArco2)
                            return false;
                    }
                }
            }
            
            return true;
        }
        return false;
        
    }
    
    /**
     * Runs only when there is more than one period. For each period other than
     * ii.timetablePeriodRef, trainParts referencing it are removed, together with every train that
     * uses one of them and that train's whole group. Parts without a timetablePeriodRef are kept,
     * and so are the periods themselves.
     */
    private void filtraTimetablePeriod()
    {
        if(railMLStructure.timetablePeriods.size() == 1)
            return;
        for(TimetablePeriod timetablePeriod : railMLStructure.timetablePeriods.values())
        {
            if(!ii.timetablePeriodRef.equals(timetablePeriod.id))
                //Il timetablePeriod scelto per l'importazione non viene filtrato
            {
                Iterator<Entry<String, TrainPart>> itTrainPart = railMLStructure.trainParts.entrySet().iterator();
                while(itTrainPart.hasNext())
                {
                    Entry<String, TrainPart> e = itTrainPart.next();
                    TrainPart trainPart = e.getValue();
                    if(timetablePeriod.id.equals(trainPart.timetablePeriodRef))
                    {
                        itTrainPart.remove();
                        Iterator<Entry<String, Train>> itTrain = railMLStructure.trains.entrySet().iterator();
                        
                        while(itTrain.hasNext())
                        {
                            boolean rimuoviTrain = false;
                            Entry<String, Train> e2 = itTrain.next();
                            Train train = e2.getValue();
                            for(TrainPartSequence tps : train.trainPartSequences.values())
                            {
                                for(String ref : tps.refs)
                                    if(trainPart.id.equals(ref))
                                    {
                                        rimuoviTrain = true;
                                        break;
                                    }  
                                if(rimuoviTrain)
                                    break;
                            }
                            if(rimuoviTrain)
                            {
                                itTrain.remove();
                                
                                if(mapTrainTrainGroup.containsKey(train.id))
                                {
                                    String trainGroupRef = mapTrainTrainGroup.remove(train.id);
                                    railMLStructure.trainGroups.remove(trainGroupRef);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * First Times with scope scheduled, or null.
     */
    private Times getTimesOcpTT(OcpTT ocp)
    {
        for(Times t : ocp.times)
            if("scheduled".equals(t.getScope()))
                return t;
        return null;
    }
}
