/*
 * Imports a railML timetable file into the timetable model. A SAX handler turns each element path
 * into objects kept in a RailMLStructure, linking each child to its parent. At document end it
 * drops trains of timetable periods that were not chosen, adds holidays, and saves plain trains
 * through salvaTrenoSingolo and train groups through salvaFamigliaTreni. Both saving paths build
 * routes one ocpTT at a time against the infrastructure. The lookup maps built in the constructor
 * and the per-group maps filled during family import are state shared by these steps.
 */
package com.cymelia.railml;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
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
import com.cymelia.motoreOrario.helper.UtilitaModificaPercorsoTreno.Risultato;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.treni.IllegalTrainNumberException;
import com.cymelia.motoreOrario.treni.NoTrainSetDefinedException;
import com.cymelia.railml.RailMLImport.InformazioniImportazione22;
import com.cymelia.railml.struttureRailML22.Category;
import com.cymelia.railml.struttureRailML22.Formation;
import com.cymelia.railml.struttureRailML22.FormationTT;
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

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One instance serves one parse. All maps, counters and the path stack are filled during that
 * parse and its endDocument and are never cleared, so importa builds a new reader for each file.
 */
public class RailMLReader22 extends DefaultHandler
{
    private final IDatiGestori gestori;

    private enum DirezioneTreno
    {
        Diretto, Inverso;
    }

    /**
     * Next sequence number for a trainRef that has no sequence attribute. It is reset to 1 at each
     * trainGroup, so such refs are numbered 1, 2, 3 within their group in document order.
     */
    private int sequence;

    /**
     * For each code type, maps the lower-cased category description to the category id. Lookups
     * lower-case their key too, so matching ignores case. When two categories share a description
     * in a code type, the one put last wins.
     */
    private Map<IDatiTipoCodice, Map<String, Integer>> mapDescrizioneCategorie;
    /**
     * Same kind of per-code-type index for locations, lines and arcs: lower-cased description to
     * id. Entries whose description is null in a code type are left out, so they can never be
     * matched by name in that code type.
     */
    private Map<IDatiTipoCodice, Map<String, Integer>> mapDescrizioneLocalita;
    private Map<IDatiTipoCodice, Map<String, Integer>> mapDescrizioneLinee;
    private Map<IDatiTipoCodice, Map<String, Integer>> mapDescrizioneArchi;
    private InterfacciaOrario interfacciaOrario;
    private InformazioniImportazione22 ii;

    /**
     * Dotted path of the elements currently open, for example ".railml.timetable.trains.train"
     * while inside a train element. It starts empty, so the root element becomes ".railml".
     */
    private String descrittoreCorrente = "";
    private RailMLStructure railMLStructure;

    /**
     * Stack that runs in step with descrittoreCorrente. startElement pushes one entry for every
     * element, null when the element builds no object, and endElement pops it. Inside
     * startElement, before the push, getLast() is the parent's object and get(size() - 2) is the
     * grandparent's.
     */
    private LinkedList<Object> elementiParentObject;

    /**
     * First timetablePeriod read from the file. getDatiPeriodicitaServizioDaOperatingPeriod uses
     * its dates for an operating period that refers to it and has no dates of its own.
     */
    private TimetablePeriod timetablePeriodSelezionato = null;

    /**
     * Dates in the file are parsed as year-month-day. The single-letter M and d patterns accept
     * both one- and two-digit months and days.
     */
    protected static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
    protected static MyTimeFormat stf = new MyTimeFormat("H:m:s");

    /**
     * Parses xs:duration strings such as "PT2M30S" for run times and stop times. It stays null
     * when the factory cannot be created.
     */
    private DatatypeFactory datatypeFactory;

    private UtilitaModificaPercorsoTreno umpt;

    private ResourceBundle testi;

    /**
     * Infrastructure lines keyed by id, taken from interfacciaOrario when the reader is built.
     */
    private Map<Integer, DatiLinea> mapLinee;

    /**
     * Maps a location id to the arcs that leave it. It is used to find the arc between two
     * consecutive locations of a route and to pair each arc with its reverse.
     */
    private Map<Integer, Set<DatiArco>> mapArchiUscenti;

    /**
     * Maps an arc id to the arc running the opposite way between the same two locations. Each pair
     * is stored in both directions. A family route is refused when one of its arcs has no entry
     * here.
     */
    private Map<Integer, Integer> mapArchiAntiparalleli;

    /**
     * Count of trains handled so far, which drives the progress bar. success and skipped split it
     * into imported and not imported.
     */
    private int progresso;

    private int success;

    private int skipped;

    /**
     * Maps a train id to the id of the trainGroup whose trainRef names it. salva uses it to leave
     * these trains to the family pass, and filtraTimetablePeriod uses it to drop the group along
     * with the train.
     */
    private Map<String, String> mapTrainTrainGroup;

    /**
     * For each trainGroup id, maps the 1-based position of an ocpTT in the reference list to the
     * route passage it ended on. aggiornaPercorsoFamiglia fills it.
     */
    private Map<String, Map<Integer, Integer>> mapFamigliaProgressivaOcpPassaggio;

    /**
     * For each trainGroup id, holds every member train's ocpTT list, which is the concatenation of
     * its train parts. calcolaListaOcpTTFamiglia fills it once per group.
     */
    private Map<String, Map<TrainRef, LinkedList<OcpTT>>> mapFamigliaTreniListaOcpTT;

    /**
     * For each trainGroup id, maps a subgroup id to the subgroup's reference ocpTT list, with
     * times shifted so that its first departure is zero.
     */
    private Map<String, Map<Integer, LinkedList<OcpTT>>> mapFamigliaListaOcpTT;

    /**
     * For each trainGroup id and subgroup id, holds the smallest offset between a member's first
     * departure and the reference departure. The value is null when no offset could be computed.
     */
    private Map<String, Map<Integer, Integer>> mapFamigliaPartenzaPrimoTreno;

    private Map<String, Map<Integer, Integer>> mapFamigliaPartenzaPrimoTrenoSimmetrico;

    /**
     * For each trainGroup id and subgroup id, holds the cadence derived from the members' offsets.
     * It is used only when the group has no time-interval attribute.
     */
    private Map<String, Map<Integer, Integer>> mapFamigliaCadenza;

    /**
     * For each trainGroup id and subgroup id, holds the computed run count. It is used only when
     * the group has no number-of-courses attribute.
     */
    private Map<String, Map<Integer, Integer>> mapFamigliaNumeroCorse;

    /**
     * Maps a train id to its run index within its family, computed as (offset - first offset) /
     * cadence. salvaSubgroupFamigliaTreni uses it to pair trains from the file with the trains the
     * family holds.
     */
    private Map<String, Integer> mapTrenoProgressivaFamiglia;

    /**
     * Maps an operating period id to the service chosen or created for it, so each period is
     * resolved once. The cached value may be null, and a null is returned from the cache as well.
     */
    private Map<String, IDatiPeriodicitaServizio> mapNomiServizi;

    private Map<Integer, DatiCollezione> mapCollezioni;

    /**
     * Maps a collection description to its id, used to resolve treno:collection attributes. When
     * two collections share a description, the last one put wins.
     */
    private Map<String, Integer> mapDescrizioneCollezioni;

    /**
     * Maps a stationTrack id to its name, so that an ocpTT trackRef can be turned into a track
     * name.
     */
    private Map<String, String> mapTrackReferenceConversion;

    private Component parentComponent;

    /**
     * Loads the text bundle and ends the JVM if the bundle is missing or its VersioneProgramma
     * differs from TrenoMain.versioneProgramma. It then builds the case-insensitive lookup maps,
     * the outgoing-arc index and the antiparallel arc pairs that every later step relies on.
     */
    public RailMLReader22(InterfacciaOrario interfacciaOrario, InformazioniImportazione22 ii, int maxNPassInterpolati, Component parentComponent)
    {
        this.interfacciaOrario = interfacciaOrario;
        this.ii = ii;
        try
        {
            testi = ResourceBundle.getBundle("com.cymelia.railml.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) System.exit(0);
        }
        catch (MissingResourceException e)
        {
            System.exit(0);
        }
        this.railMLStructure = new RailMLStructure();
        this.elementiParentObject = new LinkedList<>();
        this.umpt = new UtilitaModificaPercorsoTreno(interfacciaOrario, maxNPassInterpolati);
        this.parentComponent = parentComponent;

        this.mapDescrizioneCategorie = new HashMap<>();
        this.mapDescrizioneLocalita = new HashMap<>();
        this.mapDescrizioneLinee = new HashMap<>();
        this.mapDescrizioneArchi = new HashMap<>();
        this.mapTrainTrainGroup = new HashMap<>();
        this.mapArchiAntiparalleli = new HashMap<>();
        this.mapLinee = interfacciaOrario.getInfrastruttura().mapLinee();
        this.mapArchiUscenti = new HashMap<>();
        this.mapFamigliaProgressivaOcpPassaggio = new HashMap<>();
        this.mapFamigliaTreniListaOcpTT = new HashMap<>();
        this.mapFamigliaListaOcpTT = new HashMap<>();
        this.mapFamigliaPartenzaPrimoTreno = new HashMap<>();
        this.mapFamigliaPartenzaPrimoTrenoSimmetrico = new HashMap<>();
        this.mapFamigliaCadenza = new HashMap<>();
        this.mapFamigliaNumeroCorse = new HashMap<>();
        this.mapTrenoProgressivaFamiglia = new HashMap<>();
        this.mapTrackReferenceConversion = new HashMap<>();
        // For every code type, indexes categories, locations, lines and arcs by lower-cased
        // description. The outgoing-arc sets are recreated on each code-type pass and refilled
        // from the arcs later in the same pass, so after the loop each set holds each outgoing arc
        // once.
        for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice())
        {
            mapDescrizioneCategorie.put(dtc, new HashMap<>());
            mapDescrizioneLocalita.put(dtc, new HashMap<>());
            mapDescrizioneLinee.put(dtc, new HashMap<>());
            mapDescrizioneArchi.put(dtc, new HashMap<>());
            for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate())
            {
                String desc = dct.getDescrizione(dtc);
                if (desc != null) mapDescrizioneCategorie.get(dtc).put(desc.toLowerCase(), dct.getID());
            }
            for (Integer idLocalita : interfacciaOrario.getInfrastruttura().mapLocalita().keySet())
            {
                String descr = interfacciaOrario.getInfrastruttura().getNomeLocalita(idLocalita, dtc.getID());
                if (descr != null) mapDescrizioneLocalita.get(dtc).put(descr.toLowerCase(), idLocalita);
                mapArchiUscenti.put(idLocalita, new HashSet<>());
            }
            for (DatiLinea dl : mapLinee.values())
            {
                String desc = dl.getDescrizione(dtc);
                if (desc != null) mapDescrizioneLinee.get(dtc).put(desc.toLowerCase(), dl.getID());
            }
            for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values())
            {
                String desc = da.getDescrizione(dtc);
                if (desc != null) mapDescrizioneArchi.get(dtc).put(desc.toLowerCase(), da.idArco);
                mapArchiUscenti.get(da.idLocalitaProvenienza).add(da);
            }
        }
        for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values())
            if (!mapArchiAntiparalleli.containsKey(da.idArco))
            {
                Set<DatiArco> archiAntiparalleliCandidati = mapArchiUscenti.get(da.idLocalitaDestinazione);
                if (da.idLinea != null)
                {
                    for (DatiArco da2 : archiAntiparalleliCandidati)
                    {
                        if ((da2.idLocalitaDestinazione == da.idLocalitaProvenienza) && da.idLinea.equals(da2.idLinea))
                        {
                            mapArchiAntiparalleli.put(da.idArco, da2.idArco);
                            mapArchiAntiparalleli.put(da2.idArco, da.idArco);
                            break;
                        }
                    }
                }
                else
                    for (DatiArco da2 : archiAntiparalleliCandidati)
                        if ((da2.idLocalitaDestinazione == da.idLocalitaProvenienza) && da.lunghezza == da2.lunghezza)
                        {
                            mapArchiAntiparalleli.put(da.idArco, da2.idArco);
                            mapArchiAntiparalleli.put(da2.idArco, da.idArco);
                            break;
                        }
            }

        this.mapNomiServizi = new HashMap<>();
        gestori = interfacciaOrario.getDatiComuni().getGestori();
        this.mapCollezioni = interfacciaOrario.getRotabili().mapCollezioni();
        this.mapDescrizioneCollezioni = new HashMap<>();
        // Builds the collection-description index from the rolling-stock collections.
        for (DatiCollezione dc : mapCollezioni.values())
            mapDescrizioneCollezioni.put(dc.descrizione, dc.idCollezione);
        try
        {
            // A failure here leaves datatypeFactory null, and every duration parsed later goes
            // through it.
            this.datatypeFactory = DatatypeFactory.newInstance();
        }
        catch (DatatypeConfigurationException e)
        {
        }
    }

    /**
     * Entry point for one import. Everything, including saving, happens inside the parse through
     * endDocument, so a true result only means that no exception escaped the parse. Any exception
     * is printed and gives false.
     */
    static boolean importa(InterfacciaOrario interfacciaOrario, InformazioniImportazione22 ii, int maxNPassaggiInterpolati, Component parentComponent)
    {
        try
        {
            RailMLReader22 rs = new RailMLReader22(interfacciaOrario, ii, maxNPassaggiInterpolati, parentComponent);
            // The default factory is not namespace aware, so element names reach startElement with
            // their prefixes, such as "treno:" or "dc:". The path cases below are written with
            // those prefixes.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser saxParser = factory.newSAXParser();
            saxParser.parse(ii.file, rs);
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Extends the path, builds the object for each known path, links it to its parent object, and
     * always pushes one stack entry so that endElement can pop symmetrically. Unknown paths push
     * null, and their descendants then find nothing to attach to.
     */
    @Override
    public void startElement(String uri, String localName, String name, Attributes attr) throws SAXException
    {
        aggiungiChildADescrittore(name);
        String descrittoreChild = descrittoreCorrente;
        Object parsedElement = null;
        // Each case matches the full qualified path. An element at any other depth, or with
        // another prefix, falls through and builds nothing.
        switch (descrittoreChild)
        {
            case ".railml":
                // informazioni sulla versione del railML? serve?
                break;

            case ".railml.metadata":
                // scartiamo le informazioni inutili
                break;

            case ".railml.metadata.organizationalUnits.operationalUndertaking":
            {
                // unità operativa cioè il gestore del treno
                OperationalUndertaking ou = new OperationalUndertaking();
                ou.id = attr.getValue("id");
                ou.name = attr.getValue("name");
                ou.description = attr.getValue("description");
                ou.code = attr.getValue("code");
                // An undertaking without an id is not stored in the structure, but it is still
                // pushed as the current object.
                if (ou.id != null)
                {
                    ou.id = ou.id.trim();
                    railMLStructure.operationalUndertakings.put(ou.id, ou);
                }
                parsedElement = ou;
                break;
            }
            case ".railml.metadata.dc:creator":
                // scartiamo le informazioni inutili
                break;

            case ".railml.infrastructure":
                // infrastruttura
                break;

            case ".railml.infrastructure.operationControlPoints":
                // non serve conservare il tag padre
                break;

            // Only tracks of type stationTrack that have both an id and a name are recorded.
            case ".railml.infrastructure.tracks.track":
                // stationtrack treno:code treno:description
                if ("stationTrack".equals(attr.getValue("type")))
                {
                    String id = attr.getValue("id");
                    String n = attr.getValue("name");
                    if (id != null && n != null)
                    {
                        mapTrackReferenceConversion.put(id, n);
                    }
                }
                break;

            case ".railml.infrastructure.tracks":
                // non serve conservare il tag padre
                break;

            case ".railml.infrastructure.operationControlPoints.ocp":
            {
                OperationControlPoint o = new OperationControlPoint();
                o.id = attr.getValue("id");
                o.description = attr.getValue("description");
                String nm = attr.getValue("name");
                String code;
                // When the code attribute is absent, the abbrevation attribute is used in its
                // place. setName also receives the location index and the code types, so that the
                // point can be tied to a location.
                if (attr.getValue("code") == null) code = attr.getValue("abbrevation");
                else
                    code = attr.getValue("code");
                o.setName(nm, code, mapDescrizioneLocalita, ii.tipoCodiceOCP, ii.tipoCodiceCode);
                // Points are keyed by trimmed id, while ocpTT elements later look them up with
                // ocpRef as written.
                railMLStructure.operationControlPoints.put(o.id.trim(), o);
                parsedElement = o;
                break;
            }
            case ".railml.rollingstock":
                // non serve conservare il tag padre
                break;

            case ".railml.rollingstock.formations":
                // non serve conservare il tag padre
                break;

            case ".railml.rollingstock.formations.formation":
            {
                // composizione del treno
                Formation f = new Formation();
                f.id = attr.getValue("id");
                f.name = attr.getValue("name");
                f.description = attr.getValue("description");
                f.pesoLordo = attr.getValue("bruttoWeight");
                f.tara = attr.getValue("tareWeight");
                f.pesoNetto = attr.getValue("nettoWeight");
                f.velocitaMassima = attr.getValue("speed");
                f.lunghezza = attr.getValue("length");
                if (f.id != null)
                {
                    f.id = f.id.trim();
                    railMLStructure.formations.put(f.id, f);
                }
                parsedElement = f;
                break;
            }
            case ".railml.rollingstock.vehicles":
                // non serve conservare il tag padre - le vetture non vengono importate
                break;

            case ".railml.rollingstock.vehicles.vehicle":
            {
                // vettura - al momento non usata
                Vehicle v = new Vehicle();
                v.id = attr.getValue("id");
                railMLStructure.vehicles.put(v.id.trim(), v);
                parsedElement = v;
                break;
            }
            case ".railml.timetable":
                // tag padre - non serve conservarlo
                break;

            case ".railml.timetable.categories":
                // tag padre - non serve conservarlo
                break;

            case ".railml.timetable.categories.category":
            {
                // categoria del treno
                Category c = new Category();
                c.id = attr.getValue("id");
                c.name = attr.getValue("name");
                c.description = attr.getValue("description");
                c.trainUsage = attr.getValue("trainUsage");
                // An empty id is used as is; any other id is trimmed before it becomes the key.
                railMLStructure.categories.put(c.id.equals("") ? c.id : c.id.trim(), c);
                parsedElement = c;
                break;
            }
            case ".railml.timetable.operatingPeriods":
                // tag padre - non serve conservarlo
                break;

            case ".railml.timetable.operatingPeriods.operatingPeriod":
                // periodicita del treno
                if (ii.importaPeriodicita)
                {
                    OperatingPeriod o = new OperatingPeriod();
                    o.setId(attr.getValue("id"));
                    o.setDescription(attr.getValue("description"));
                    o.setStartDate(attr.getValue("startDate"));
                    o.setEndDate(attr.getValue("endDate"));
                    o.setBitmask(attr.getValue("bitMask"));
                    o.setTimetablePeriodRef(attr.getValue("timetablePeriodRef"));
                    railMLStructure.operatingPeriods.put(o.getId(), o);
                    parsedElement = o;
                }
                break;

            case ".railml.timetable.operatingPeriods.operatingPeriod.operatingDay":
            {
                // giorno della periodicita
                if (ii.importaPeriodicita)
                {
                    // The enclosing operatingPeriod pushed its OperatingPeriod, so that object is
                    // the top of the stack here.
                    OperatingPeriod op = (OperatingPeriod) elementiParentObject.getLast();
                    OperatingDay od = new OperatingDay();
                    od.operatingCode = attr.getValue("operatingCode");
                    op.operatingDays.add(od);
                    parsedElement = od;
                }
                break;
            }
            case ".railml.timetable.operatingPeriods.operatingPeriod.specialService":
                // servizio speciale della periodicita
                if (ii.importaPeriodicita)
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
            {
                // offset della giornata in occasione del verificarsi di un holiday
                if (ii.importaPeriodicita)
                {
                    OperatingDay od = (OperatingDay) elementiParentObject.getLast();
                    OperatingDayDeviance odd = new OperatingDayDeviance();
                    odd.dayType = attr.getValue("holidayOffset");
                    odd.operatingCode = attr.getValue("operatingCode");
                    odd.holidayOffset = attr.getValue("holidayOffset");
                    od.operatingDayDeviances.add(odd);
                }
                break;
            }
            case ".railml.timetable.timetablePeriods":
                // tag padre - non serve conservarlo
                break;

            case ".railml.timetable.timetablePeriods.timetablePeriod":
            {
                // periodi dell'anno per cui si ripetono le periodicita dei treni
                if (ii.importaPeriodicita)
                {
                    TimetablePeriod t = new TimetablePeriod();
                    t.id = attr.getValue("id");
                    t.description = attr.getValue("description");
                    t.startDate = attr.getValue("startDate");
                    t.endDate = attr.getValue("endDate");
                    railMLStructure.timetablePeriods.put(t.id.trim(), t);
                    // The first timetablePeriod in document order becomes the selected one; later
                    // ones never replace it.
                    if (timetablePeriodSelezionato == null) timetablePeriodSelezionato = t;
                    parsedElement = t;
                }
                break;
            }
            case ".railml.timetable.timetablePeriods.timetablePeriod.holidays":
                // tag padre - non serve conservarlo
                break;

            case ".railml.timetable.timetablePeriods.timetablePeriod.holidays.holiday":
            {
                // holiday del diagramma orario
                Holiday h = new Holiday();
                h.holidayDate = attr.getValue("holidayDate");
                h.description = attr.getValue("description");
                // The holidays element pushes null, so the owning period is two entries down the
                // stack.
                if (elementiParentObject.get(elementiParentObject.size() - 2) instanceof TimetablePeriod)
                {
                    TimetablePeriod t = (TimetablePeriod) elementiParentObject.get(elementiParentObject.size() - 2);
                    t.holidays.put(h.holidayDate, h);
                }
                break;
            }
            case ".railml.timetable.trainGroups":
                // tag padre - non serve conservarlo
                break;

            case ".railml.timetable.trainGroups.trainGroup":
            {
                // Rappresenta una famiglia di treni con la stessa periodicita..
                // se contiene più di un treno con la stessa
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
                // Restarts automatic numbering for the trainRefs of this group that have no
                // sequence attribute.
                sequence = 1;
                break;
            }
            case ".railml.timetable.trainGroups.trainGroup.treno:backward-skipped-courses":
                // tag padre - non serve conservarlo
                break;

            case ".railml.timetable.trainGroups.trainGroup.treno:backward-skipped-courses.treno:backward-skipped-course":
            {
                // corse simmetriche cancellate (numero della corsa simmetrica, equivale al numero della corsa corrispondente nella serie inversa)
                TrainGroup tr = (TrainGroup) elementiParentObject.get(elementiParentObject.size() - 2);
                tr.backwardSkippedCourses.add(attr.getValue("value"));
                break;
            }
            case ".railml.timetable.trainGroups.trainGroup.treno:skipped-courses":
                // tag padre - non serve conservarlo
                break;

            case ".railml.timetable.trainGroups.trainGroup.treno:skipped-courses.treno:skipped-course":
            {
                // corse cancellate
                TrainGroup tr = (TrainGroup) elementiParentObject.get(elementiParentObject.size() - 2);
                tr.skippedCourses.add(attr.getValue("value"));
                break;
            }
            case ".railml.timetable.trainGroups.trainGroup.trainRef":
            {
                // segnala che questo trainGroup si riferisce al train..
                int sequence;
                // A ref without a sequence attribute takes the running counter, so the first three
                // such refs in a group get 1, 2 and 3. An explicit sequence is parsed as an
                // integer and does not advance the counter.
                if (attr.getValue("sequence") == null) sequence = this.sequence++;
                else
                    sequence = Integer.parseInt(attr.getValue("sequence"));
                int tSequence = sequence;
                String ref = attr.getValue("ref");
                TrainRef t = new TrainRef(tSequence, ref);
                if (elementiParentObject.getLast() instanceof TrainGroup)
                {
                    TrainGroup tg = (TrainGroup) elementiParentObject.getLast();
                    tg.addTrainRef(t);
                    // A train named by several groups keeps only the group put last.
                    mapTrainTrainGroup.put(t.getRef(), tg.id);
                }
                break;
            }
            case ".railml.timetable.trainParts":
                // tag padre - non serve conservarlo
                break;

            case ".railml.timetable.trainParts.trainPart":
            {
                // rappresenta la tratta del treno - i trainPart vengono uniti in train oppure direttamente in treni
                TrainPart t = new TrainPart();
                t.id = attr.getValue("id");
                t.trainNumber = attr.getValue("trainNumber");
                t.processStatus = attr.getValue("processStatus");
                t.timetablePeriodRef = attr.getValue("timetablePeriodRef");
                t.categoryRef = attr.getValue("categoryRef");
                t.operator = attr.getValue("operator");
                t.collection = attr.getValue("treno:collection");
                // Parts are keyed by trimmed id, while trainPartRef values are looked up as
                // written.
                railMLStructure.trainParts.put(t.id.trim(), t);
                parsedElement = t;
                break;
            }
            case ".railml.timetable.trainParts.trainPart.formationTT":
            {
                // composizione del treno
                TrainPart tp = (TrainPart) elementiParentObject.getLast();
                tp.formationTT.formationRef = attr.getValue("formationRef");
                tp.formationTT.weight = attr.getValue("weight");
                tp.formationTT.load = attr.getValue("load");
                tp.formationTT.length = attr.getValue("length");
                tp.formationTT.speed = attr.getValue("speed");
                tp.formationTT.timetableLoad = attr.getValue("timetableLoad");
                break;
            }
            case ".railml.timetable.trainParts.trainPart.operatingPeriodRef":
            {
                // periodicitaRef della categoria superiore del treno
                TrainPart tp = (TrainPart) elementiParentObject.getLast();
                tp.operatingPeriodRef.ref = attr.getValue("ref");
                break;
            }
            case ".railml.timetable.trainParts.trainPart.ocpsTT":
                // tag padre - non serve conservarlo
                break;

            case ".railml.timetable.trainParts.trainPart.ocpsTT.ocpTT":
            {
                // stazione da attraversare (lista ordinata dB)
                OcpTT o = new OcpTT();
                o.ocpRef = attr.getValue("ocpRef");
                o.ocpType = attr.getValue("ocpType");
                o.trackInfo = attr.getValue("trackInfo");
                // tps:trackPublicName overrides trackInfo. A trackRef is used only when neither of
                // the two is present.
                if (attr.getValue("tps:trackPublicName") != null) o.trackInfo = attr.getValue("tps:trackPublicName");
                if (o.trackInfo == null && attr.getValue("trackRef") != null)
                {
                    // ci riferiamo a stationTrack
                    // la lettura dei tracks deve avvenire prima delle ocpTT, questo è una referenza codificata e non un'informazione testuale semplice, ci potrebbe essere un problema non trascurabile!
                    o.trackInfo = mapTrackReferenceConversion.get(attr.getValue("trackRef"));
                }
                parsedElement = o;
                // The ocpsTT wrapper pushes null, so the owning TrainPart is two entries down the
                // stack. Appending keeps the ocpTT elements in document order within the part.
                if (elementiParentObject.get(elementiParentObject.size() - 2) instanceof TrainPart)
                {
                    TrainPart tp = (TrainPart) elementiParentObject.get(elementiParentObject.size() - 2);
                    tp.ocpTTs.addLast(o);
                }
                break;
            }
            case ".railml.timetable.trainParts.trainPart.ocpsTT.ocpTT.sectionTT":
            {
                // collegamento fra locations..
                SectionTT s = new SectionTT();
                s.section = attr.getValue("section");
                s.distance = attr.getValue("distance");
                if (elementiParentObject.getLast() instanceof OcpTT)
                {
                    OcpTT o = (OcpTT) elementiParentObject.getLast();
                    o.section = s;
                }
                parsedElement = s;
                break;
            }
            case ".railml.timetable.trainParts.trainPart.ocpsTT.ocpTT.sectionTT.runTimes":
            {
                // tempo di percorrenza del collegamento fra locations
                RunTimes r = new RunTimes();
                r.minimalTime = attr.getValue("minimalTime");
                r.operationalReserve = attr.getValue("operationalReserve");
                r.additionalReserve = attr.getValue("additionalReserve");
                if (elementiParentObject.getLast() instanceof SectionTT)
                {
                    SectionTT s = (SectionTT) elementiParentObject.getLast();
                    s.runTimes = r;
                }
                break;
            }
            case ".railml.timetable.trainParts.trainPart.ocpsTT.ocpTT.stopDescription":
            {
                // Permette di far sapere se il treno fa fermata e se i passeggeri possono salire e/o scendere
                StopDescription s = new StopDescription();
                // A missing commercial attribute counts as commercial; any value other than "true"
                // counts as not commercial.
                s.commercial = attr.getValue("commercial") == null || Boolean.parseBoolean(attr.getValue("commercial"));
                s.onOff = attr.getValue("onOff");
                if (elementiParentObject.getLast() instanceof OcpTT)
                {
                    OcpTT o = (OcpTT) elementiParentObject.getLast();
                    o.stopDescription = s;
                }
                parsedElement = s;
                break;
            }
            case ".railml.timetable.trainParts.trainPart.ocpsTT.ocpTT.stopDescription.stopTimes":
            {
                // informazioni sul tempo al binario del treno..
                StopTimes s = new StopTimes();
                s.minimalTime = attr.getValue("minimalTime");
                s.operationalReserve = attr.getValue("operationalReserve");
                s.additionalReserve = attr.getValue("additionalReserve");
                if (elementiParentObject.getLast() instanceof StopDescription)
                {
                    StopDescription sd = (StopDescription) elementiParentObject.getLast();
                    sd.stopTimes = s;
                }
                break;
            }
            case ".railml.timetable.trainParts.trainPart.ocpsTT.ocpTT.times":
            {
                // orario di partenza e arrivo al binario del treno
                Times t = new Times(stf);
                t.setScope(attr.getValue("scope"));
                t.setArrival(attr.getValue("arrival"));
                t.setDeparture(attr.getValue("departure"));
                // A missing or non-numeric day offset is ignored, so Times keeps whatever value it
                // held for that field.
                try
                {
                    t.setArrivalDay(Integer.parseInt(attr.getValue("arrivalDay")));
                }
                catch (Exception ex)
                {
                }
                try
                {
                    t.setDepartureDay(Integer.parseInt(attr.getValue("departureDay")));
                }
                catch (Exception ex)
                {
                }
                if (elementiParentObject.getLast() instanceof OcpTT)
                {
                    OcpTT o = (OcpTT) elementiParentObject.getLast();
                    o.times.add(t);
                }
                break;
            }
            case ".railml.timetable.trainParts.trainPart.organizationalUnitBinding":
                // non serve conservare il tag padre
                break;

            case ".railml.timetable.trainParts.trainPart.organizationalUnitBinding.customer":
            {
                // serve catturare il riferimento al customer (non usato per ora)
                TrainPart tp = (TrainPart) getParentElementOfClass(elementiParentObject, TrainPart.class);
                if (tp != null) tp.organizationalUnitBinding.customerRef = attr.getValue("ref");
                break;
            }
            case ".railml.timetable.trainParts.trainPart.organizationalUnitBinding.operationalUndertaking":
            {
                // serve catturare il riferimento al operational undertaking
                TrainPart tp = (TrainPart) getParentElementOfClass(elementiParentObject, TrainPart.class);
                if (tp != null) tp.organizationalUnitBinding.operationalUndertakingRef = attr.getValue("ref");
                break;
            }
            case ".railml.timetable.trains":
                // tag padre - non serve conservarlo
                break;

            case ".railml.timetable.trains.train":
            {
                // Rappresenta l'insieme dei trainPart, un trainPart da solo non è un treno
                // serve a definire la periodicità e il gestore del treno.
                // Ci possono essere più train con lo stesso trainNumber
                Train t = new Train();
                t.id = attr.getValue("id");
                t.trainNumber = attr.getValue("trainNumber");
                t.additionalTrainNumber = attr.getValue("additionalTrainNumber");
                t.description = attr.getValue("description");
                t.scope = attr.getValue("scope");
                t.type = attr.getValue("type");
                t.progressivaTrenoFamiglia = attr.getValue("treno:direct-sequence");
                t.progressivaTrenoFamigliaSimmetrico = attr.getValue("treno:reverse-sequence");
                // Several train elements may share a trainNumber; they stay separate entries
                // because the key is the trimmed id.
                railMLStructure.trains.put(t.id.trim(), t);
                parsedElement = t;
                break;
            }
            case ".railml.timetable.trains.train.trainPartSequence":
            {
                // sequenza dei TrainPart (da non confondere con la sequence del tag all'interno del trainGroup)
                TrainPartSequence t = new TrainPartSequence();
                t.sequence = attr.getValue("sequence"); // deve essere intero
                try
                {
                    if (elementiParentObject.getLast() instanceof Train)
                    {
                        Train tr = (Train) elementiParentObject.getLast();
                        // The sequence text becomes the integer key of the train's sequence map. A
                        // non-integer value is reported, the sequence is not stored, and null is
                        // pushed in its place.
                        tr.trainPartSequences.put(Integer.parseInt(t.sequence.trim()), t);
                    }
                    parsedElement = t;
                }
                catch (NumberFormatException ex)
                {
                    ii.rmi.addEvent(
                            testi.getString("RailMLImport.errore"),
                            MessageFormat.format(testi.getString("RailMLImport.trainPartSequence"), t.sequence.trim()));
                }
                break;
            }
            case ".railml.timetable.trains.train.trainPartSequence.trainPartRef":
            {
                // rappresenta i trainpart inclusi nell'oggetto train
                TrainPartSequence t = (TrainPartSequence) elementiParentObject.getLast();
                t.refs.addLast(attr.getValue("ref"));
                break;
            }
        }
        // This push happens for every element, matched or not, which keeps the stack the same
        // depth as the path.
        elementiParentObject.addLast(parsedElement);
    }

    /**
     * Walks the stack from the innermost element outwards and returns the nearest object that is
     * an instance of c, or null when there is none.
     */
    private Object getParentElementOfClass(List<Object> elements, Class c)
    {
        for (int i = elements.size() - 1; i >= 0; i--)
            if (c.isInstance(elements.get(i))) return (elements.get(i));
        return null;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // Undoes exactly what the matching startElement added: one path segment and one stack
        // entry.
        rimuoviChildDaDescrittore();
        elementiParentObject.removeLast();
    }

    @Override
    public void endDocument() throws SAXException
    {
        // Runs once the whole file has been read, so references between sections can be resolved
        // here. Trains of timetable periods that were not chosen are removed first, then holidays
        // are added, and then everything is saved.
        filtraTimetablePeriod();
        if (ii.importaPeriodicita)
        {
            for (TimetablePeriod timetablePeriod : railMLStructure.timetablePeriods.values())
                for (Holiday holiday : timetablePeriod.holidays.values())
                {
                    try
                    {
                        boolean trovata = false;
                        Collection<DatiFestivitaNazionali> setFestivita = interfacciaOrario.getPeriodicita().getFestivitaNazionali();
                        // The holiday date becomes the offset that CalcoliDate.differenzaDate
                        // gives from the scenario start. A national holiday with the same offset
                        // and description is not added again. A holiday without a description gets
                        // the default name from the bundle. A date that fails to parse is reported
                        // and skipped.
                        int giorno = CalcoliDate.differenzaDate(ii.trenoBase.datiScenario.dataInizio, sdf.parse(holiday.holidayDate));
                        for (DatiFestivitaNazionali dfn : setFestivita)
                            if (dfn.data == giorno && dfn.descrizione.equals(holiday.description))
                            {
                                trovata = true;
                                break;
                            }
                        if (!trovata)
                        {
                            DatiFestivitaNazionali dfn = new DatiFestivitaNazionali();
                            dfn.data = giorno;
                            dfn.descrizione = (holiday.description == null) ? testi.getString("RailMLImport.nomePredefinitoHoliday") : holiday.description;
                            interfacciaOrario.getPeriodicita().aggiungiFestivitaNazionale(dfn);
                        }
                    }
                    catch (Exception ex)
                    {
                        ii.rmi.addEvent(
                                testi.getString("RailMLImport.attenzione"),
                                MessageFormat.format(testi.getString("RailMLImport.holidayNonImportato"), holiday.holidayDate));
                    }
                }
        }
        salva();
    }

    private void aggiungiChildADescrittore(String child)
    {
        // For example, ".railml" plus "timetable" gives ".railml.timetable".
        descrittoreCorrente = descrittoreCorrente + "." + child;
    }

    private void rimuoviChildDaDescrittore()
    {
        // Cuts the path at its last dot; applied to ".railml", this gives the empty string again.
        descrittoreCorrente = (descrittoreCorrente.lastIndexOf(".") < 0) ? "" : descrittoreCorrente.substring(0, descrittoreCorrente.lastIndexOf("."));
    }

    private void aggiornaProgresso(boolean fatto)
    {
        aggiornaProgresso(fatto, 1);
    }

    /**
     * Adds n to success or skipped and to the overall progress, then refreshes the message and the
     * bar. n may be 0, which only refreshes the display.
     */
    private void aggiornaProgresso(boolean fatto, int n)
    {
        if (fatto) success += n;
        else
            skipped += n;
        progresso += n;
        ii.rmi.setMessaggio(
                MessageFormat.format(testi.getString("RailMLImport.progresso"), Integer.valueOf(success), Integer.valueOf(skipped)));
        ii.rmi.setProgresso(progresso);
    }

    /**
     * Saves in two passes and then persists the data. The first pass handles trains outside any
     * group, or every train when families are not imported. The second turns each trainGroup into
     * families. A cancel returns before persistence, but the finally block still records
     * importati, and nonImportati as the train count minus successes.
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
            ii.rmi.setProgressoMassimo(railMLStructure.trains.size());
            // prima salvo i treni
            for (Train train : railMLStructure.trains.values())
            {
                if (ii.isAnnullato) return;
                // Group members are left to the family pass, so no train is saved both alone and
                // inside a family.
                if (ii.importaFamiglia && mapTrainTrainGroup.containsKey(train.id)) continue; // le famiglie li salviamo dopo..
                boolean fatto = salvaTrenoSingolo(train);
                aggiornaProgresso(fatto);
            }
            // poi salvo le famiglie
            if (ii.importaFamiglia)
            {
                for (TrainGroup group : railMLStructure.trainGroups.values())
                {
                    int treniSalvatiCorrettamente = salvaFamigliaTreni(group);
                    // The group advances progress by its member count, split into saved and not
                    // saved. For example, 6 members with 4 saved give 4 successes and 2 skips.
                    aggiornaProgresso(true, treniSalvatiCorrettamente);
                    aggiornaProgresso(false, group.getAllTrainRefs().size() - treniSalvatiCorrettamente);
                }
            }
            ii.rmi.setAnnullabile(false);
            ii.rmi.setIndeterminate(true);
            ii.rmi.setMessaggio(testi.getString("RailMLImport.salvataggio"));
            PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, parentComponent);
        }
        finally
        {
            ii.out.importati = success;
            ii.out.nonImportati = railMLStructure.trains.size() - success;
        }
    }

    /**
     * Returns a map from subgroup id to family route for a train group, or null when the member
     * lists could not be read. A subgroup whose route is refused, or has fewer than two passages,
     * is reported and left out of the map, so no family is saved for it.
     */
    private Map<Integer, LinkedList<DatiFamigliaPercorsoLocalita>> getPercorsiFamiglia(TrainGroup trainGroup)
    {
        Map<Integer, LinkedList<DatiFamigliaPercorsoLocalita>> percorsi = new HashMap<>();
        int subgroupID;
        Map<Integer, LinkedList<OcpTT>> listaOcpTT = calcolaListaOcpTTFamiglia(trainGroup);
        if (listaOcpTT == null) return (null);
        mapFamigliaListaOcpTT.put(trainGroup.id, listaOcpTT);
        for (Iterator<Integer> iterator = trainGroup.getGroupSubgroups().iterator(); iterator.hasNext();)
        {
            subgroupID = iterator.next();
            LinkedList<DatiFamigliaPercorsoLocalita> percorso = cicloPercorsoFamiglia(trainGroup, subgroupID, listaOcpTT);
            // se il percorso è nullo o lungo meno di due elementi è perchè c'è stato qualche errore...
            if (percorso == null || percorso.size() <= 1)
            {
                String d = (trainGroup.description == null || trainGroup.description.trim().isEmpty()) ? trainGroup.id.trim() : trainGroup.description;
                ii.rmi.addEvent(
                        testi.getString("RailMLImport.errore"),
                        MessageFormat.format(testi.getString("RailMLImport.percorsoImpossibileFamiglia"), d));
            }
            else
            {
                // The route passes through UtilitaInterpolazioneOrario before it is kept, so the
                // routes that get saved are the interpolated ones.
                UtilitaInterpolazioneOrario.applicaInterpolazioniOrarioFamiglia(interfacciaOrario, percorso, true, false, false, false);
                percorsi.put(subgroupID, percorso);
            }
        }
        return (percorsi);
    }

    /**
     * Feeds each ocpTT of the subgroup's reference list to aggiornaPercorsoFamiglia in order, and
     * any refusal drops the whole route as null. Leading passages with interpolated times are then
     * removed, so the route begins at the first passage that has a time from the file.
     */
    private LinkedList<DatiFamigliaPercorsoLocalita> cicloPercorsoFamiglia(TrainGroup trainGroup, int subgroupID, Map<Integer, LinkedList<OcpTT>> listaOcpTT)
    {
        LinkedList<DatiFamigliaPercorsoLocalita> percorso = new LinkedList<>();
        for (int indiceOcpTT = 0; indiceOcpTT < listaOcpTT.get(subgroupID).size(); indiceOcpTT++)
        {
            if (!mapFamigliaProgressivaOcpPassaggio.containsKey(trainGroup.id)) mapFamigliaProgressivaOcpPassaggio.put(trainGroup.id,
                    new HashMap<>());
            boolean fatto = aggiornaPercorsoFamiglia(listaOcpTT, subgroupID, indiceOcpTT, percorso, trainGroup);
            if (!fatto) return (null); // il percorso è stato scartato del tutto..
        }
        // Tratto di trenoPercorso dal punto di partenza del machinista
        while (percorso.size() > 0 && percorso.getFirst().orarioInterpolato)
            percorso.removeFirst();
        return (percorso);
    }

    /**
     * Reads each member's ocpTT list once per group and caches it, then merges the lists into
     * subgroups. A member whose first part is missing, or whose processStatus differs from
     * ii.source when ii.source is set, makes the method return null for the whole group.
     */
    private Map<Integer, LinkedList<OcpTT>> calcolaListaOcpTTFamiglia(TrainGroup group)
    {
        if (!mapFamigliaTreniListaOcpTT.containsKey(group.id))
        {
            mapFamigliaTreniListaOcpTT.put(group.id, new HashMap<>());
            Train train;
            for (TrainRef trainRef : group.getAllTrainRefs())
            {
                train = railMLStructure.trains.get(trainRef.getRef());
                LinkedList<TrainPart> trainParts = new LinkedList<>();
                for (Map.Entry<Integer, TrainPartSequence> e : train.trainPartSequences.entrySet())
                {
                    TrainPartSequence tps = e.getValue();
                    for (String refTrainParts : tps.refs)
                    {
                        // Every ref of every sequence is appended, so alternative parts named in
                        // one sequence all contribute their ocpTT elements.
                        trainParts.add(railMLStructure.trainParts.get(refTrainParts));
                    }
                }
                TrainPart trainPartPrincipale = trainParts.getFirst();
                if (trainPartPrincipale != null)
                {
                    // Only the first part's processStatus is compared with ii.source.
                    if(ii.source == null || ii.source.toString().equals(trainPartPrincipale.processStatus)){
                        mapFamigliaTreniListaOcpTT.get(group.id).put(trainRef, getListaOcpTT(trainParts));
                    }
                    else
                    {
                        return (null);
                    }
                }
                else
                {
                    return (null);
                }
            }
        }
        // The merge runs on every call and reassigns subgroup ids to the TrainRef objects each
        // time.
        return (fondiListeOcpTT(group));
    }

    private LinkedList<OcpTT> getListaOcpTT(LinkedList<TrainPart> trainParts)
    {
        LinkedList<OcpTT> listaOcpTT = new LinkedList<>();
        for (TrainPart tp : trainParts)
        {
            listaOcpTT.addAll(tp.ocpTTs);
        }
        return (listaOcpTT);
    }

    /**
     * Derives a subgroup's first-departure offset, cadence and run count from its members, then
     * gives every member its run index. An offset is a member's first departure at a recognised
     * location minus the reference's first departure, which fondiListeOcpTT shifted to zero. For
     * example, offsets {0, 1800, 3600, 7200} with a cadence of 1800 give a first offset of 0 and 1
     * + 7200/1800 = 5 runs.
     */
    private void calcolaDatiAggiuntiviFamiglia(TrainGroup trainGroup, int subgroupID)
    {
        Map<Integer, LinkedList<OcpTT>> percorsiFamiglia = mapFamigliaListaOcpTT.get(trainGroup.id);
        Integer partenzaPrimoTreno = null;
        Integer partenzaPrimoTrenoSimmetrico = null;
        TreeSet<Integer> setDelta = new TreeSet<>();
        TreeSet<Integer> setDeltaSimmetrico = new TreeSet<>();
        for (TrainRef trainRef : trainGroup.getFilteredTrainRefs(subgroupID))
        {
            LinkedList<OcpTT> listaOcpTreno;
            listaOcpTreno = filtraListaOcpTT(mapFamigliaTreniListaOcpTT.get(trainGroup.id).get(trainRef));
            // A member with fewer than two recognised locations contributes no offset.
            if (listaOcpTreno.size() <= 1) continue;
            Times timesFamiglia = getTimesOcpTT(percorsiFamiglia.get(subgroupID).get(0));
            Times timesTreno = getTimesOcpTT(listaOcpTreno.get(0));
            Integer delta = null;
            if ((timesTreno.getDeparture() != null) && (timesFamiglia.getDeparture() != null)) delta = timesTreno.getDeparture() - timesFamiglia.getDeparture();
            if (delta != null)
            {
                partenzaPrimoTreno = (partenzaPrimoTreno == null) ? delta : Math.min(partenzaPrimoTreno, delta);
                // The TreeSet keeps distinct offsets in sorted order, so first() and last() bound
                // the range and equal offsets count once.
                setDelta.add(delta);
            }
        }
        Map<Integer, Integer> m = mapFamigliaPartenzaPrimoTreno.get(trainGroup.id);
        if (m == null)
        {
            m = new HashMap<>();
            mapFamigliaPartenzaPrimoTreno.put(trainGroup.id, m);
        }
        m.put(subgroupID, partenzaPrimoTreno);
        m = mapFamigliaPartenzaPrimoTrenoSimmetrico.get(trainGroup.id);
        if (m == null)
        {
            m = new HashMap<>();
            mapFamigliaPartenzaPrimoTrenoSimmetrico.put(trainGroup.id, m);
        }
        m.put(subgroupID, partenzaPrimoTrenoSimmetrico);
        // The cadence is the smaller of the two values that RailMLUtils.getCadenzaDaRitardi gives
        // for the direct and the reverse offsets.
        int cadenza = Math.min(RailMLUtils.getCadenzaDaRitardi(setDelta, partenzaPrimoTreno).intValue(),
                RailMLUtils.getCadenzaDaRitardi(setDeltaSimmetrico, partenzaPrimoTrenoSimmetrico).intValue());
        m = mapFamigliaCadenza.get(trainGroup.id);
        if (m == null)
        {
            m = new HashMap<>();
            mapFamigliaCadenza.put(trainGroup.id, m);
        }
        m.put(subgroupID, cadenza);
        int numeroCorse;
        // No offsets give 0 runs and one offset gives 1. Otherwise the runs span first to last in
        // cadence steps, and integer division drops any remainder.
        if (setDelta.isEmpty()) numeroCorse = 0;
        else if (setDelta.size() == 1) numeroCorse = 1;
        else
            numeroCorse = 1 + ((setDelta.last() - setDelta.first()) / cadenza);
        int numeroCorseSimmetrico;
        if (setDeltaSimmetrico.isEmpty()) numeroCorseSimmetrico = 0;
        else if (setDeltaSimmetrico.size() == 1) numeroCorseSimmetrico = 1;
        else
            numeroCorseSimmetrico = 1 + ((setDeltaSimmetrico.last() - setDeltaSimmetrico.first()) / cadenza);
        // The run count is stored only when a first offset exists, so the map may have no entry
        // for this subgroup.
        if (partenzaPrimoTreno != null)
        {
            m = mapFamigliaNumeroCorse.get(trainGroup.id);
            if (m == null)
            {
                m = new HashMap<>();
                mapFamigliaNumeroCorse.put(trainGroup.id, m);
            }
            m.put(subgroupID, numeroCorse);
        }
        for (TrainRef trainRef : trainGroup.getAllTrainRefs())
        {
            LinkedList<OcpTT> listaOcpTreno;
            listaOcpTreno = filtraListaOcpTT(mapFamigliaTreniListaOcpTT.get(trainGroup.id).get(trainRef));
            if (listaOcpTreno.size() <= 1) continue;
            Times timesFamiglia = getTimesOcpTT(percorsiFamiglia.get(trainRef.getTrainSubGroup()).get(0));
            Times timesTreno = getTimesOcpTT(listaOcpTreno.get(0));
            Integer delta = timesTreno.getDeparture() - timesFamiglia.getDeparture();
            // The run index is the number of cadence steps after the first run. For example,
            // offset 3600 with first offset 0 and cadence 1800 gives index 2. Each member is
            // measured against the reference list of its own subgroup.
            if (partenzaPrimoTreno != null) mapTrenoProgressivaFamiglia.put(trainRef.getRef(), (delta - partenzaPrimoTreno) / cadenza);
        }
    }

    /**
     * Groups the members of a train group by their sequence of ocpRef values. Each distinct
     * sequence becomes a subgroup, numbered from 1 in the iteration order of the cached map, and
     * each TrainRef is tagged with its subgroup id. A subgroup's reference list is built from
     * OcpTT copies of the first member seen with that sequence.
     */
    private Map<Integer, LinkedList<OcpTT>> fondiListeOcpTT(TrainGroup trainGroup)
    {
        Map<Integer, LinkedList<OcpTT>> percorsiGruppo = new HashMap<>();

        int idPercorsoSottogruppo = 0;
        for (Iterator<Entry<TrainRef, LinkedList<OcpTT>>> ittp = mapFamigliaTreniListaOcpTT.get(trainGroup.id).entrySet().iterator(); ittp
                .hasNext();)
        {
            Entry<TrainRef, LinkedList<OcpTT>> percorsoTreno = ittp.next();
            boolean matchato = false;
            // Members are matched on the order of ocpRef values only; their times may differ, and
            // those differences are what produce the offsets.
            for (Entry<Integer, LinkedList<OcpTT>> percorsoGruppo : percorsiGruppo.entrySet())
                if (isPercorsoUguale(percorsoTreno.getValue(), percorsoGruppo.getValue()))
                {
                    percorsoTreno.getKey().setTrainSubGroup(percorsoGruppo.getKey());
                    matchato = true;
                }
            if (!matchato)
            {
                idPercorsoSottogruppo++;
                LinkedList<OcpTT> percorsoTrenoCopia = new LinkedList<>();
                for (OcpTT ocpTT : percorsoTreno.getValue())
                    percorsoTrenoCopia.add(new OcpTT(ocpTT));
                percorsiGruppo.put(idPercorsoSottogruppo, percorsoTrenoCopia);
                percorsoTreno.getKey().setTrainSubGroup(idPercorsoSottogruppo);
            }
        }
        // Subtracts the reference's first scheduled departure from every scheduled arrival and
        // departure. For example, a departure of 100 at the first ocpTT and an arrival of 160 at
        // the next become 0 and 60.
        for (LinkedList<OcpTT> percorsoGruppo : percorsiGruppo.values())
        {
            Times times = getTimesOcpTT(percorsoGruppo.getFirst());
            Integer primaPartenza = times.getDeparture();
            for (OcpTT ocpTT : percorsoGruppo)
            {
                times = getTimesOcpTT(ocpTT);
                if (times.getArrival() != null) times.setArrival(times.getArrival() - primaPartenza);
                if (times.getDeparture() != null) times.setDeparture(times.getDeparture() - primaPartenza);
            }
        }
        return (percorsiGruppo);
    }

    /**
     * Keeps, in order, the ocpTT elements whose point was matched to an infrastructure location. A
     * null input gives null.
     */
    private LinkedList<OcpTT> filtraListaOcpTT(LinkedList<OcpTT> originale)
    {
        if (originale == null) return (null);
        LinkedList<OcpTT> ret = new LinkedList<>();
        for (OcpTT ocpTT : originale)
        {
            if (railMLStructure.operationControlPoints.get(ocpTT.ocpRef).getIdLoc() != null) ret.add(ocpTT);
        }
        return (ret);
    }

    /**
     * Two lists count as the same route when they have equal length and the same ocpRef at each
     * position; times are not compared.
     */
    private boolean isPercorsoUguale(LinkedList<OcpTT> precedente, LinkedList<OcpTT> successivo)
    {
        if (precedente.size() != successivo.size()) return (false);
        for (int i = 0; i < precedente.size(); i++)
        {
            OcpTT o1 = precedente.get(i);
            OcpTT o2 = successivo.get(i);
            if (!o1.ocpRef.equals(o2.ocpRef)) return (false);
        }
        return (true);
    }

    /**
     * Saves each subgroup of the group as its own family and returns the total number of member
     * trains counted as saved. The result is 0 when the group's routes cannot be built.
     */
    private int salvaFamigliaTreni(TrainGroup trainGroup)
    {
        Map<Integer, LinkedList<DatiFamigliaPercorsoLocalita>> percorsi = getPercorsiFamiglia(trainGroup);
        if (percorsi == null) return (0);

        int treniImportatiCorrettamente = 0;

        for (Entry<Integer, LinkedList<DatiFamigliaPercorsoLocalita>> e : percorsi.entrySet())
        {
            treniImportatiCorrettamente += salvaSubgroupFamigliaTreni(trainGroup, e.getKey(), e.getValue());
        }
        return (treniImportatiCorrettamente);
    }

    /**
     * Creates one family for a subgroup and sets its route, cadence, run counts, trains, operator,
     * composition, category, periodicity and collection. Missing mandatory data deletes the family
     * and returns 0. That data is the cadence, the category unless forced, and the periodicity
     * unless forced or replaced by a default. Any exception has the same effect. On success it
     * returns the number of members in the subgroup.
     */
    private int salvaSubgroupFamigliaTreni(TrainGroup trainGroup, int subgroupID, LinkedList<DatiFamigliaPercorsoLocalita> percorso)
    {
        Integer idFamiglia = null;
        try
        {
            if (percorso == null || percorso.size() < 2) return (0);

            String nomeFamiglia = getTrainGroupDescription(trainGroup, subgroupID);

            // A family name that is already in use is refused rather than merged with the existing
            // family.
            if (interfacciaOrario.getFamiglie().getFamigliaDaDescrizione(nomeFamiglia) != null)
            {
                ii.rmi.addEvent(
                        testi.getString("RailMLImport.errore"),
                        MessageFormat.format(testi.getString("RailMLImport.famigliaGiaPresente"), nomeFamiglia));
                return (0);
            }

            idFamiglia = interfacciaOrario.getFamiglie().creaNuovaFamiglia();
            interfacciaOrario.getFamiglie().setPercorsoFamiglia(idFamiglia, percorso);
            // Must come after setPercorsoFamiglia and after getPercorsiFamiglia. It reads the
            // reference list stored by getPercorsiFamiglia and fills the cadence, run-count and
            // offset maps read below.
            calcolaDatiAggiuntiviFamiglia(trainGroup, subgroupID);

            Integer cadenza = null;
            // An explicit time-interval attribute wins over the computed cadence. A non-numeric
            // value leaves the cadence null, and the family is then deleted.
            if (trainGroup.cadence != null)
                try
                {
                    cadenza = Integer.parseInt(trainGroup.cadence);
                }
                catch (Exception ex)
                {
                }
            else
                cadenza = mapFamigliaCadenza.get(trainGroup.id).get(subgroupID);
            if (cadenza == null)
            {
                ii.rmi.addEvent(
                        testi.getString("RailMLImport.errore"),
                        MessageFormat.format(testi.getString("RailMLImport.cadenzaNonTrovataONonValida"), nomeFamiglia));
                interfacciaOrario.getFamiglie().eliminaFamiglie(new HashSet<>(Arrays.asList(idFamiglia)));
                return (0);
            }
            else
                interfacciaOrario.getFamiglie().setCadenzaFamiglia(idFamiglia, cadenza);

            Integer numeroCorse = null;
            // The number-of-courses attribute wins over the computed run count. A value that fails
            // to parse sets no run count at all.
            if (trainGroup.numberOfCourses != null)
            {
                try
                {
                    numeroCorse = Integer.parseInt(trainGroup.numberOfCourses);
                }
                catch (Exception ex)
                {
                }
                if (numeroCorse != null) interfacciaOrario.getFamiglie().setNumeroCorse(idFamiglia, numeroCorse);
            }
            else
            {
                numeroCorse = mapFamigliaNumeroCorse.get(trainGroup.id).get(subgroupID);
                if (numeroCorse != null) interfacciaOrario.getFamiglie().setNumeroCorse(idFamiglia, numeroCorse);
            }

            Integer numeroCorseSimmetrico = null;
            // Reverse runs come only from the attribute; there is no computed fallback for them.
            if (trainGroup.numberOfBackwardCourses != null)
            {
                try
                {
                    numeroCorseSimmetrico = Integer.parseInt(trainGroup.numberOfBackwardCourses);
                }
                catch (Exception ex)
                {
                }
                if (numeroCorseSimmetrico != null) interfacciaOrario.getFamiglie().setNumeroCorseSimmetrico(idFamiglia, numeroCorseSimmetrico);
            }

            try
            {
                // A family number rejected by fixTrainNumber leaves the description unset without
                // stopping the import.
                interfacciaOrario.getFamiglie().setDescrizioneFamiglia(
                        idFamiglia,
                        interfacciaOrario.getNumeriTrenoHelper().fixTrainNumber(nomeFamiglia));
            }
            catch (IllegalTrainNumberException ex)
            {

            }

            // Indexes the family's trains by run index: direct runs by
            // getProgressivaTrenoFamiglia, the others by their reverse index.
            Set<IDTreno> treniFamiglia = interfacciaOrario.getFamiglie().getTreniFamiglia(idFamiglia);
            Map<Integer, IDTreno> mapTreniFamiglia = new HashMap<>();
            Map<Integer, IDTreno> mapTreniFamigliaSimmetrico = new HashMap<>();

            for (IDTreno idTreno : treniFamiglia)
            {
                if (idTreno.getProgressivaTrenoFamiglia() != null)
                    mapTreniFamiglia.put(idTreno.getProgressivaTrenoFamiglia(), idTreno);
                else
                    mapTreniFamigliaSimmetrico.put(idTreno.getProgressivaTrenoFamigliaSimmetrico(), idTreno);
            }
            Integer partenzaPrimoTreno = mapFamigliaPartenzaPrimoTreno.get(trainGroup.id).get(subgroupID);
            Integer partenzaPrimoTrenoSimmetrico = mapFamigliaPartenzaPrimoTrenoSimmetrico.get(trainGroup.id).get(subgroupID);
            if (partenzaPrimoTreno != null) interfacciaOrario.getFamiglie().setPartenzaPrimoTreno(idFamiglia, partenzaPrimoTreno);
            if (partenzaPrimoTrenoSimmetrico != null)
                interfacciaOrario.getFamiglie().setPartenzaPrimoTrenoSimmetrico(idFamiglia, partenzaPrimoTrenoSimmetrico);

            // Every family train first gets -1 as its start passage; only the trains matched to a
            // file train below are set to 1.
            for (IDTreno idTreno : treniFamiglia)
                interfacciaOrario.getTreni().setDaPassaggioFamiglia(idTreno, -1);

            // Run indexes 0 to numeroCorse-1 start as unmatched. Those matched to a file train are
            // removed, and the trains left over are deactivated. For example, 5 runs with file
            // trains at indexes 0, 1, 2 and 4 leave index 3, and that train is set inactive.
            HashSet<Integer> numeroCorseTrovate = new HashSet<>();
            if (numeroCorse != null) for (int i = 0; i < numeroCorse; i++)
                numeroCorseTrovate.add(i);
            HashSet<Integer> numeroCorseSimmetricoTrovate = new HashSet<>();
            if (numeroCorseSimmetrico != null) for (int i = 0; i < numeroCorseSimmetrico; i++)
                numeroCorseSimmetricoTrovate.add(i);
            for (TrainRef trainRef : trainGroup.getFilteredTrainRefs(subgroupID))
            {
                Integer progressivaTrenoFamiglia = mapTrenoProgressivaFamiglia.getOrDefault(trainRef.getRef(), null);
                IDTreno idTreno = mapTreniFamiglia.get(progressivaTrenoFamiglia);
                if (idTreno != null)
                {
                    // A matched train covers the whole family route, passages 1 to its size, and
                    // takes the file train's number as both its name and its number.
                    interfacciaOrario.getTreni().setDaPassaggioFamiglia(idTreno, 1);
                    interfacciaOrario.getTreni().setAPassaggioFamiglia(idTreno, percorso.size());
                    // special nome treno famiglia
                    String numeroTreno = getNumeroTreno(trainRef.getRef(), false);
                    interfacciaOrario.getTreni().setNomeTreno(idTreno, numeroTreno);
                    try
                    {
                        interfacciaOrario.getTreni().setNumeroTreno(
                                idTreno,
                                interfacciaOrario.getNumeriTrenoHelper().fixTrainNumber(numeroTreno));
                    }
                    catch (IllegalTrainNumberException ex)
                    {

                    }
                    // A matched index is removed from both sets, so neither the direct nor the
                    // reverse loop deactivates that train.
                    numeroCorseTrovate.remove(idTreno.getProgressivaTrenoFamiglia());
                    numeroCorseSimmetricoTrovate.remove(idTreno.getProgressivaTrenoFamigliaSimmetrico());
                }
            }
            for (int progressivaTrenoFamiglia : numeroCorseTrovate)
            {
                IDTreno idTreno = mapTreniFamiglia.get(progressivaTrenoFamiglia);
                interfacciaOrario.getTreni().setTrenoAttivo(idTreno, false);
            }
            for (int progressivaTrenoFamigliaSimmetrico : numeroCorseSimmetricoTrovate)
            {
                IDTreno idTreno = mapTreniFamigliaSimmetrico.get(progressivaTrenoFamigliaSimmetrico);
                interfacciaOrario.getTreni().setTrenoAttivo(idTreno, false);
            }

            String operator = null;
            Integer idGestore = null;
            boolean warningGestore = false; // messo al di fuori perchè se lo metto dentro i cicli e si inizializza giù può capitare che gli altri treni non aggiungano errore... e che l'errore dell'omogeneità non comunque si ripeta per ogni treno

            // A part's operator is its operator attribute or, failing that, the name or
            // description of its operational undertaking. The first disagreement between parts is
            // reported once and then prevents any operator from being set on the family.
            for (TrainRef trainRef : trainGroup.getFilteredTrainRefs(subgroupID))
            {
                Train train = railMLStructure.trains.get(trainRef.getRef());

                for (TrainPartSequence tps : train.trainPartSequences.values())
                {
                    for (String ref : tps.refs)
                    {
                        String currRefOperator = null;
                        TrainPart trainPart = railMLStructure.trainParts.get(ref);
                        if (trainPart.operator != null) currRefOperator = trainPart.operator;
                        else // ricerca operationalUndertaking
                        {
                            OperationalUndertaking ou = railMLStructure.operationalUndertakings.get(trainPart.organizationalUnitBinding.operationalUndertakingRef);
                            if (ou != null) currRefOperator = ou.getNameOrDescription();
                        }

                        // controllo se sono omogenei
                        if (operator != null && !operator.equals(currRefOperator) && !warningGestore)
                        {
                            ii.rmi.addEvent(
                                    testi.getString("RailMLImport.attenzione"),
                                    MessageFormat.format(testi.getString("RailMLImport.gestoreTreniFamigliaNonOmogeneo"), nomeFamiglia));
                            warningGestore = true;
                        }

                        if (currRefOperator != null) operator = currRefOperator;
                    }
                }
            }

            if (!warningGestore)
            {
                if (operator == null)
                {
                    // non ci sta il tag operator
                    ii.rmi.addEvent(
                            testi.getString("RailMLImport.attenzione"),
                            MessageFormat.format(testi.getString("RailMLImport.famigliaSenzaGestore"), nomeFamiglia));
                }
                else
                {
                    // The operator is looked up by name in the point code type; an unknown name is
                    // reported and the family keeps no operator.
                    idGestore = gestori.cercaIDGestore(ii.tipoCodiceOCP.getID(), operator);
                    if (idGestore == null)
                    {
                        ii.rmi.addEvent(
                                testi.getString("RailMLImport.attenzione"),
                                MessageFormat.format(
                                        testi.getString("RailMLImport.gestoreFamigliaNonTrovato"),
                                        nomeFamiglia,
                                        operator));
                    }
                    else
                    {
                        interfacciaOrario.getFamiglie().setGestoreFamiglia(idFamiglia, idGestore);
                    }
                }
            }

            // importazione composizione famiglia
            if (trainGroup.formationRef == null)
            {
                // Without a group formationRef, the parts' formationRef values are scanned. The
                // first one found becomes the candidate, and scanning stops at the first different
                // one after it is reported.
                String formationRef = null;
                boolean saltaComposizione = false;
                for (TrainRef trainRef : trainGroup.getFilteredTrainRefs(subgroupID))
                {
                    if (saltaComposizione) break;
                    Train train = railMLStructure.trains.get(trainRef.getRef());
                    for (TrainPartSequence tps : train.trainPartSequences.values())
                    {
                        for (String ref : tps.refs)
                        {
                            TrainPart trainPart = railMLStructure.trainParts.get(ref);
                            if (trainPart.formationTT != null && trainPart.formationTT.formationRef != null)
                            {
                                if (formationRef == null) formationRef = trainPart.formationTT.formationRef;

                                if (!trainPart.formationTT.formationRef.equals(formationRef))
                                {
                                    ii.rmi.addEvent(
                                            testi.getString("RailMLImport.attenzione"),
                                            MessageFormat.format(
                                                    testi.getString("RailMLImport.composizioneTreniFamigliaNonOmogenea"),
                                                    nomeFamiglia));
                                    saltaComposizione = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (formationRef != null)
                {
                    Formation formation = railMLStructure.formations.get(formationRef);
                    // The formation's name, or its description when it has no name, is compared
                    // with composition descriptions in the point code type. The first equal
                    // composition in serial order is used.
                    String formationName = formation == null ? null : (formation.name != null ? formation.name : formation.description);
                    if (formationName == null)
                    {
                        ii.rmi.addEvent(
                                testi.getString("RailMLImport.attenzione"),
                                MessageFormat.format(
                                        testi.getString("RailMLImport.composizioneFamigliaSenzaDescrizione"),
                                        nomeFamiglia));
                    }
                    else
                    {

                        IDatiComposizione composizione = null;
                        for (IDatiComposizione dc : interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale())
                        {
                            if (formationName.equals(dc.getDescrizione(ii.tipoCodiceOCP)))
                            {
                                composizione = dc;
                                break;
                            }
                        }

                        if (composizione != null)
                        {
                            interfacciaOrario.getFamiglie().setComposizioneFamiglia(idFamiglia, composizione);
                        }
                        else
                        {
                            ii.rmi.addEvent(
                                    testi.getString("RailMLImport.attenzione"),
                                    MessageFormat.format(
                                            testi.getString("RailMLImport.composizioneFamigliaNonValida"),
                                            nomeFamiglia,
                                            formationName));
                        }
                    }
                }
            }
            else
            {
                IDatiComposizione composizione = null;
                // A group formationRef that names no formation is reported with the bundle's
                // unknown label.
                Formation formation = railMLStructure.formations.get(trainGroup.formationRef);
                if (formation != null)
                {
                    String formationName = (formation.name != null) ? formation.name : formation.description;
                    if (formationName == null)
                    {
                        ii.rmi.addEvent(
                                testi.getString("RailMLImport.attenzione"),
                                MessageFormat.format(
                                        testi.getString("RailMLImport.composizioneFamigliaSenzaDescrizione"),
                                        nomeFamiglia));
                    }
                    else
                    {
                        for (IDatiComposizione dc : interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale())
                        {
                            if (formationName.equals(dc.getDescrizione(ii.tipoCodiceOCP)))
                            {
                                composizione = dc;
                                break;
                            }
                        }

                        if (composizione != null)
                        {
                            interfacciaOrario.getFamiglie().setComposizioneFamiglia(idFamiglia, composizione);
                        }
                        else
                        {
                            ii.rmi.addEvent(
                                    testi.getString("RailMLImport.attenzione"),
                                    MessageFormat.format(
                                            testi.getString("RailMLImport.composizioneFamigliaNonValida"),
                                            nomeFamiglia,
                                            formationName));
                        }
                    }
                }
                else
                {
                    ii.rmi.addEvent(
                            testi.getString("RailMLImport.attenzione"),
                            MessageFormat.format(
                                    testi.getString("RailMLImport.composizioneFamigliaNonValida"),
                                    nomeFamiglia,
                                    testi.getString("RailMLImport.sconosciuto")));
                }
            }

            // salvataggio category trainGroup
            if (trainGroup.categoryRef != null)
            {
                // The category is resolved by trying its name, then its description, then its id,
                // each lower-cased, in the category code type. The first one found is used.
                Category category = railMLStructure.categories.get(trainGroup.categoryRef);
                Integer idCategoria = null;
                if (category.name != null) idCategoria = mapDescrizioneCategorie.get(ii.tipoCodiceCategoria).get(category.name.toLowerCase());
                if (idCategoria == null && category.description != null) idCategoria = mapDescrizioneCategorie.get(ii.tipoCodiceCategoria)
                        .get(category.description.toLowerCase());
                if (idCategoria == null && category.id != null) idCategoria = mapDescrizioneCategorie.get(ii.tipoCodiceCategoria).get(category.id.toLowerCase());
                if (idCategoria == null)
                {
                    ii.rmi.addEvent(
                            testi.getString("RailMLImport.attenzione"),
                            MessageFormat.format(
                                    testi.getString("RailMLImport.categoriaFamigliaNonValida"),
                                    nomeFamiglia,
                                    getDescrizioneCategoria(category)));
                }
                else
                {
                    interfacciaOrario.getFamiglie().setCategoriaFamiglia(idFamiglia, idCategoria);
                }
            }
            else
            {
                // Without a group categoryRef, the first categoryRef found among the parts is
                // used. Each part with a different category adds one warning.
                String categoryRef = null;
                for (TrainRef trainRef : trainGroup.getFilteredTrainRefs(subgroupID))
                {
                    Train train = railMLStructure.trains.get(trainRef.getRef());
                    for (TrainPartSequence tps : train.trainPartSequences.values())
                    {
                        for (String ref : tps.refs)
                        {
                            TrainPart trainPart = railMLStructure.trainParts.get(ref);
                            if (trainPart.categoryRef != null)
                            {
                                if (categoryRef == null) categoryRef = trainPart.categoryRef;

                                if (!trainPart.categoryRef.equals(categoryRef)) ii.rmi.addEvent(
                                        testi.getString("RailMLImport.attenzione"),
                                        MessageFormat.format(
                                                testi.getString("RailMLImport.categoriaTreniFamigliaNonOmogenea"),
                                                nomeFamiglia));
                            }
                        }
                    }
                }
                if (categoryRef != null)
                {
                    Category category = railMLStructure.categories.get(categoryRef);
                    Integer idCategoria = null;
                    if (category.name != null) idCategoria = mapDescrizioneCategorie.get(ii.tipoCodiceCategoria).get(category.name.toLowerCase());
                    if (idCategoria == null && category.description != null) idCategoria = mapDescrizioneCategorie.get(ii.tipoCodiceCategoria)
                            .get(category.description.toLowerCase());
                    if (idCategoria == null && category.id != null) idCategoria = mapDescrizioneCategorie.get(ii.tipoCodiceCategoria).get(category.id.toLowerCase());
                    if (idCategoria == null)
                        ii.rmi.addEvent(
                                testi.getString("RailMLImport.attenzione"),
                                MessageFormat.format(
                                        testi.getString("RailMLImport.categoriaFamigliaNonValida"),
                                        nomeFamiglia,
                                        getDescrizioneCategoria(category)));
                    else
                        interfacciaOrario.getFamiglie().setCategoriaFamiglia(idFamiglia, idCategoria);
                }
                else
                {
                    // With no category anywhere, the family is deleted unless
                    // ii.forzaImportazioneTreniSenzaCategoria is set, in which case
                    // ii.idCategoriaPredefinita is used.
                    if (!ii.forzaImportazioneTreniSenzaCategoria)
                    {
                        ii.rmi.addEvent(
                                testi.getString("RailMLImport.errore"),
                                MessageFormat.format(testi.getString("RailMLImport.categoriaFamigliaNonTrovataErr"), nomeFamiglia));
                        interfacciaOrario.getFamiglie().eliminaFamiglie(new HashSet<>(Arrays.asList(idFamiglia)));
                        return (0);
                    }
                    else
                    {
                        ii.rmi.addEvent(
                                testi.getString("RailMLImport.attenzione"),
                                MessageFormat.format(testi.getString("RailMLImport.categoriaFamigliaNonTrovata"), nomeFamiglia));
                        interfacciaOrario.getFamiglie().setCategoriaFamiglia(idFamiglia, ii.idCategoriaPredefinita);
                    }
                }
            }

            // salvataggio operating period ref

            OperatingPeriodRef operatingPeriodRef = null;
            // All parts of the subgroup are expected to share one operatingPeriodRef; a part with
            // a different ref is reported and clears the current one.
            for (TrainRef trainRef : trainGroup.getFilteredTrainRefs(subgroupID))
            {
                Train train = railMLStructure.trains.get(trainRef.getRef());
                for (TrainPartSequence tps : train.trainPartSequences.values())
                {
                    for (String ref : tps.refs)
                    {
                        TrainPart trainPart = railMLStructure.trainParts.get(ref);
                        if (operatingPeriodRef == null)
                        {
                            operatingPeriodRef = trainPart.operatingPeriodRef;
                        }
                        if (trainPart.operatingPeriodRef.ref != null && !trainPart.operatingPeriodRef.ref.equals(operatingPeriodRef.ref))
                        {
                            ii.rmi.addEvent(
                                    testi.getString("RailMLImport.attenzione"),
                                    MessageFormat.format(
                                            testi.getString("RailMLImport.periodicitaFamigliaNonOmogenea"),
                                            nomeFamiglia));
                            operatingPeriodRef = null;
                        }
                    }
                }
            }
            if (operatingPeriodRef == null || operatingPeriodRef.ref == null) // ho errori nei tpTT, non hanno operatingperiod ref diverse oppure null
            {
                // Without a usable period the family is deleted, unless
                // ii.forzaImportazioneFamiglieSenzaPeriodicita allows the default service to be
                // applied from passage 1.
                if (!ii.forzaImportazioneFamiglieSenzaPeriodicita)
                {
                    ii.rmi.addEvent(
                            testi.getString("RailMLImport.errore"),
                            MessageFormat.format(testi.getString("RailMLImport.famigliaSenzaPeriodicitaErr"), nomeFamiglia));
                    interfacciaOrario.getFamiglie().eliminaFamiglie(new HashSet<>(Arrays.asList(idFamiglia)));
                    return (0);
                }
                else
                {
                    ii.rmi.addEvent(
                            testi.getString("RailMLImport.attenzione"),
                            MessageFormat.format(testi.getString("RailMLImport.famigliaSenzaPeriodicita"), nomeFamiglia));
                    DatiPeriodicitaFamiglia dpf = new DatiPeriodicitaFamiglia();
                    dpf.idFamiglia = idFamiglia;
                    dpf.daPassaggio = 1;
                    dpf.idServizio = ii.idServizioFamigliaPredefinita;
                    interfacciaOrario.getFamiglie().setPeriodicitaFamiglia(new LinkedList<>(Arrays.asList(dpf)));
                    // applico la famiglia prefedinita
                }
            }
            else
            {
                OperatingPeriod operatingPeriod = railMLStructure.operatingPeriods.get(operatingPeriodRef.ref);
                // The period is turned into an existing or newly created service. When none
                // results, the default service is used if one is set; otherwise the family is
                // deleted.
                IDatiPeriodicitaServizio dps = getDatiPeriodicitaServizio(operatingPeriod);
                DatiPeriodicitaFamiglia dpf = new DatiPeriodicitaFamiglia();
                dpf.idFamiglia = idFamiglia;
                dpf.daPassaggio = 1;
                if (dps == null)
                {
                    if (ii.idServizioFamigliaPredefinita == null)
                    {
                        ii.rmi.addEvent(
                                testi.getString("RailMLImport.errore"),
                                MessageFormat.format(testi.getString("RailMLImport.famigliaSenzaPeriodicitaErr"), nomeFamiglia));
                        interfacciaOrario.getFamiglie().eliminaFamiglie(new HashSet<>(Arrays.asList(idFamiglia)));
                        return (0);
                    }
                    dpf.idServizio = ii.idServizioFamigliaPredefinita;
                }
                else
                    dpf.idServizio = dps.getId();
                interfacciaOrario.getFamiglie().setPeriodicitaFamiglia(new LinkedList<>(Arrays.asList(dpf)));

            }

            // importa collezione
            if (ii.datiCollezione == null)
            {
                // With no preset collection, the group's collection description is mapped to an
                // id, and an unknown or absent value only adds a warning. A preset
                // ii.datiCollezione applies to every family regardless of the file.
                if (trainGroup.collection != null)
                {
                    if (mapDescrizioneCollezioni.containsKey(trainGroup.collection))
                    {
                        interfacciaOrario.getFamiglie().setCollezioneFamiglia(idFamiglia, mapDescrizioneCollezioni.get(trainGroup.collection));
                    }
                    else
                    {
                        ii.rmi.addEvent(
                                testi.getString("RailMLImport.attenzione"),
                                MessageFormat.format(testi.getString("RailMLImport.collezioneFamigliaNonTrovata"), nomeFamiglia, trainGroup.collection));
                    }
                }
                else
                {
                    ii.rmi.addEvent(
                            testi.getString("RailMLImport.attenzione"),
                            MessageFormat.format(testi.getString("RailMLImport.collezioneFamigliaNonTrovata"), nomeFamiglia, trainGroup.collection));
                }
            }
            else
            {
                interfacciaOrario.getFamiglie().setCollezioneFamiglia(idFamiglia, ii.datiCollezione.idCollezione);
            }

        }
        catch (Exception ex)
        {
            // Any exception removes the family created so far and counts the subgroup as 0 saved.
            // A permission error during removal is ignored.
            ex.printStackTrace();
            // rollback per evitare problemi di coerenza
            if (idFamiglia != null) try
            {
                interfacciaOrario.getFamiglie().eliminaFamiglie(new HashSet<>(Arrays.asList(idFamiglia)));
            }
            catch (PermessiException e)
            {

            }
            return (0);
        }
        // Success counts every member of the subgroup, including members that matched no family
        // train.
        return (Iterables.size(trainGroup.getFilteredTrainRefs(subgroupID)));
    }

    /**
     * Maps an operating period's bitMask onto the scenario days. Scenario day i takes the
     * character at i minus the period's start offset, and '1' means the train runs. Dates come
     * from the period or, when it lacks them, from the timetable period, which is possible only
     * when exactly one exists. Otherwise, and on any exception, the result is null. For example,
     * in a 10-day scenario a period starting 3 days earlier and ending on day 4 fills days 0–4
     * from characters 3–7, leaving days 5–9 false.
     */
    private boolean[] getBitmaskCorretta(OperatingPeriod operatingPeriod)
    {
        if (operatingPeriod == null) return (null);
        try
        {
            if (operatingPeriod.getBitmask() == null) return (null);
            Date startDate;
            Date endDate;
            if ((operatingPeriod.getStartDate() == null) || (operatingPeriod.getEndDate() == null))
            {
                if (railMLStructure.timetablePeriods.size() != 1) return (null);
                else
                {
                    TimetablePeriod ttp = railMLStructure.timetablePeriods.values().iterator().next();
                    startDate = sdf.parse(ttp.startDate);
                    endDate = sdf.parse(ttp.endDate);
                }
            }
            else
            {
                startDate = sdf.parse(operatingPeriod.getStartDate());
                endDate = sdf.parse(operatingPeriod.getEndDate());
            }
            int primaGiornata = CalcoliDate.differenzaDate(ii.trenoBase.datiScenario.dataInizio, startDate);
            int ultimaGiornata = CalcoliDate.differenzaDate(ii.trenoBase.datiScenario.dataInizio, endDate);
            boolean[] res = new boolean[ii.trenoBase.datiScenario.durata];
            // A period lying wholly before or after the scenario gives an array that is all false,
            // not null.
            if (ultimaGiornata < 0 || primaGiornata >= ii.trenoBase.datiScenario.durata) return (res);
            for (int i = Math.max(0, primaGiornata); i < Math.min(ultimaGiornata + 1, ii.trenoBase.datiScenario.durata); i++)
            {
                res[i] = '1' == operatingPeriod.getBitmask().charAt(i - primaGiornata);
            }
            return (res);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return (null);
        }
    }

    /**
     * Finds or creates the service for an operating period and caches it by period id. An existing
     * service whose short name or description equals the period description is reused only when
     * its computed bitmask equals the file's. Otherwise a new service is created under the first
     * free description, for example "Weekdays", then "Weekdays_2", then "Weekdays_3".
     */
    private IDatiPeriodicitaServizio getDatiPeriodicitaServizio(OperatingPeriod op)
    {
        if (op == null) return (null);
        if (mapNomiServizi.containsKey(op.getId())) return (mapNomiServizi.get(op.getId()));
        Integer idServizioCandidato;
        idServizioCandidato = interfacciaOrario.getPeriodicita().getNomiBreviServizi().get(op.getDescription());
        if (idServizioCandidato == null) idServizioCandidato = interfacciaOrario.getPeriodicita().getDescrizioniServizi().get(op.getDescription());
        if (idServizioCandidato == null)
        {
            IDatiPeriodicitaServizio dpsRet = getDatiPeriodicitaServizioDaOperatingPeriod(op, null);
            mapNomiServizi.put(op.getId(), dpsRet);
            return (dpsRet);
        }
        IDatiPeriodicitaServizio dpsRet = interfacciaOrario.getPeriodicita().getPeriodicitaServizio(idServizioCandidato);
        // Without a bitMask there is nothing to compare, so an existing service with that name is
        // not reused and a free name is chosen below.
        if (op.getBitmask() != null)
        {
            boolean[] bFile = getBitmaskCorretta(op);
            boolean[] bDPS = CalcolatorePeriodicita.calcolaBitmaskDaServizio(
                    dpsRet,
                    ii.trenoBase.datiScenario,
                    interfacciaOrario.getPeriodicita().getFestivitaNazionali());
            if (Arrays.equals(bFile, bDPS))
            {
                mapNomiServizi.put(op.getId(), dpsRet);
                return (dpsRet);
            }
        }
        String descrizione = op.getDescription();
        dpsRet = null;
        int nDescr = 2;
        // Suffixes count up from 2 until getDescrizioniServizi has no entry for the candidate
        // description.
        while (dpsRet == null)
        {
            if (interfacciaOrario.getPeriodicita().getDescrizioniServizi().get(descrizione) == null)
            {
                dpsRet = getDatiPeriodicitaServizioDaOperatingPeriod(op, descrizione);
                mapNomiServizi.put(op.getId(), dpsRet);
                return (dpsRet);
            }
            descrizione = op.getDescription() + "_" + nDescr++;
        }
        return (null);
    }

    /**
     * Returns the service already using the given description, or creates one for the period. The
     * day range is the period's own dates, else those of the selected timetable period when the
     * period refers to it, else the whole scenario. The end is clamped to the last scenario day. A
     * period starting after the scenario gives null, and a date that fails to parse leaves both
     * range ends null.
     */
    private IDatiPeriodicitaServizio getDatiPeriodicitaServizioDaOperatingPeriod(OperatingPeriod op, String description)
    {
        if (description == null) description = op.getDescription();
        if (op == null) return (null);
        if (interfacciaOrario.getPeriodicita().getDescrizioniServizi().get(description) != null)
        {
            return (interfacciaOrario.getPeriodicita().getPeriodicitaServizio(
                    interfacciaOrario.getPeriodicita().getDescrizioniServizi().get(description)));
        }
        Integer daGiorno = null;
        Integer aGiorno = null;
        try
        {
            int giornataInizio;
            int giornataFine;
            if ((op.getStartDate() != null) && (op.getEndDate() != null))
            {
                giornataInizio = CalcoliDate.differenzaDate(ii.trenoBase.datiScenario.dataInizio, sdf.parse(op.getStartDate()));
                giornataFine = CalcoliDate.differenzaDate(ii.trenoBase.datiScenario.dataInizio, sdf.parse(op.getEndDate()));
            }
            else if (timetablePeriodSelezionato != null && timetablePeriodSelezionato.id.equals(op.getTimetablePeriodRef()))
            {
                giornataInizio = CalcoliDate.differenzaDate(ii.trenoBase.datiScenario.dataInizio, sdf.parse(timetablePeriodSelezionato.startDate));
                giornataFine = CalcoliDate.differenzaDate(ii.trenoBase.datiScenario.dataInizio, sdf.parse(timetablePeriodSelezionato.endDate));
            }
            else
            {
                giornataInizio = 0;
                giornataFine = ii.trenoBase.datiScenario.durata - 1;
            }
            daGiorno = giornataInizio;
            aGiorno = Math.min(giornataFine, ii.trenoBase.datiScenario.durata - 1);
            if (daGiorno >= ii.trenoBase.datiScenario.durata) return (null);
        }
        catch (ParseException e)
        {

        }
        // servizio non trovato, lo creo
        IDatiPeriodicitaServizio dps = interfacciaOrario.getPeriodicita().creaPeriodicitaServizio(
                description,
                description,
                daGiorno,
                aGiorno);
        if (dps == null) return (null);
        // faccio un confronto sulla bitmask per vedere se dobbiamo aggiungere i dati.. se non esiste la bitmask non c'è niente da verificare e posso andare avanti
        if ((op.getBitmask() != null) && (op.operatingDays.isEmpty()) && (op.specialServices.isEmpty()))
        {
            RailMLUtils.impostaPeriodicitaServizioDaBitmask(dps, op.getBitmask());
            return (dps);
        }
        // prima cerco di importare i codici di periodicità
        Integer dayType = null;
        // Each operating day with an operatingCode becomes periodicity codes. A day with deviances
        // adds one code per deviance, offset by its holidayOffset. A day without deviances gets
        // the last dayType read, which is null if no deviance has been seen yet.
        for (OperatingDay od : op.operatingDays)
        {

            if (!od.operatingDayDeviances.isEmpty())
            {
                for (OperatingDayDeviance odd : od.operatingDayDeviances)
                {
                    dayType = Integer.parseInt(odd.dayType);
                    DatiPeriodicitaCodice dpc = new DatiPeriodicitaCodice(null);
                    dpc.offsetPeriodicita = dayType;
                    if (od.operatingCode != null)
                    {
                        dpc.codice = RailMLUtils.getCodicePeriodicita(od.operatingCode);
                        dpc.offsetPeriodicita = Integer.parseInt(odd.holidayOffset);
                        dps.addPeriodicitaCodici(dpc);
                    }
                }
            }
            else
            {
                DatiPeriodicitaCodice dpc = new DatiPeriodicitaCodice(null);
                dpc.offsetPeriodicita = dayType;
                if (od.operatingCode != null)
                {
                    dpc.codice = RailMLUtils.getCodicePeriodicita(od.operatingCode);
                    dps.addPeriodicitaCodici(dpc);
                }
            }
        }
        // servizi speciali
        int i = 1;
        // Special services become include or exclude ranges, numbered from 1 in file order. Only
        // ranges strictly after the scenario start and before its end are added and numbered, and
        // a single date is a one-day range. A date that fails to parse returns null.
        for (SpecialService ss : op.specialServices)
        {
            try
            {
                DatiPeriodicitaSpeciale dpsp = new DatiPeriodicitaSpeciale(null);
                dpsp.includi = "include".equals(ss.type);
                dpsp.sequenza = i;
                Date startDate;
                Date endDate;
                if (ss.singleDate == null)
                {
                    startDate = sdf.parse(ss.startDate);
                    endDate = sdf.parse(ss.endDate);
                }
                else
                {
                    startDate = sdf.parse(ss.singleDate);
                    endDate = startDate;
                }
                if (startDate.after(ii.trenoBase.datiScenario.dataInizio) && endDate.before(ii.trenoBase.datiScenario.dataFine))
                {
                    dpsp.daGiorno = CalcoliDate.differenzaDate(ii.trenoBase.datiScenario.dataInizio, startDate);
                    dpsp.aGiorno = CalcoliDate.differenzaDate(ii.trenoBase.datiScenario.dataInizio, endDate);
                    dps.addPeriodicitaSpeciale(dpsp);
                    i++;
                }
            }
            catch (ParseException ex)
            {
                // errore nel parsing del file xml..
                return (null);
            }
        }
        return (dps);
    }

    /**
     * Label used in messages: the name, else the description, else the id.
     */
    private String getDescrizioneCategoria(Category category)
    {
        return (category.name == null ? (category.description == null ? category.id : category.description) : category.name);
    }

    /**
     * Imports one train element, possibly as several trains: consecutive part sequences with the
     * same category form one train each. Each train gets route, number, name, operator,
     * composition, category, periodicity and collection. The method returns false at the first
     * chunk that fails, and trains already saved for earlier chunks are kept.
     */
    private boolean salvaTrenoSingolo(Train train)
    {
        IDTreno idTreno = null;
        try
        {
            String numeroTreno = getNumeroTreno(train, true);
            // Sequence numbering must include 1; a train without sequence 1 is refused before
            // anything is created.
            if (!train.trainPartSequences.containsKey(1))
            {
                // Il primo elemento deve avere un sequence uguale a 1...
                ii.rmi.addEvent(
                        testi.getString("RailMLImport.errore"),
                        MessageFormat.format(testi.getString("RailMLImport.trainPartSequence1Mancante"), numeroTreno));
                return (false);
            }
            // salvo, dividendo se serve
            boolean splitByCategory = false;
            LinkedList<TrainPartSequence> allTrainPartSequences = new LinkedList<>(train.trainPartSequences.values());
            while (!allTrainPartSequences.isEmpty())
            {
                String categoryRef = getCategoryRef(allTrainPartSequences.getFirst(), numeroTreno);
                LinkedList<TrainPartSequence> trainPartSequencesList = new LinkedList<>();
                trainPartSequencesList.addLast(allTrainPartSequences.removeFirst());
                // For example, sequences with categories A, A, B give a first train made of the
                // two A sequences and a second train made of the B sequence.
                while (!allTrainPartSequences.isEmpty() && Objects.equals(categoryRef, getCategoryRef(allTrainPartSequences.getFirst(), numeroTreno)))
                    trainPartSequencesList.addLast(allTrainPartSequences.removeFirst());
                // trainPartSequencesList contiene tutte le partecipazioni con la stessa categoria, o tutto il treno
                splitByCategory = splitByCategory || !allTrainPartSequences.isEmpty();
                // importo i treni duplicando i dati se necessario
                Map<Integer, TrainPartSequence> trainPartSequences = new TreeMap<>();
                // The chunk's sequences are renumbered from 1, so each train is built as though it
                // started there.
                int index = 1;
                for (TrainPartSequence trainPartSequence : trainPartSequencesList)
                    trainPartSequences.put(index++, trainPartSequence);
                // il treno corrente deve essere composto da trainPartSequences
                String suffix = null;
                // Once more than one chunk exists, every chunk of that train gets its category as
                // suffix, including the first. For example, number 123 gives 123_A and 123_B,
                // using the category's name, else its description, else its id.
                if (categoryRef != null && splitByCategory)
                {
                    Category category = railMLStructure.categories.get(categoryRef);
                    if (category.name != null) suffix = category.name;
                    else if (category.description != null) suffix = category.description;
                    else
                        suffix = category.id;
                }
                // The number is rebuilt with the suffix. Fixing mode also replaces a missing or
                // invalid number and makes the result unique among existing trains.
                numeroTreno = getNumeroTreno(train, suffix, true);
                if (train.type != null && train.type.equals("commercial"))
                {
                    ii.rmi.addEvent(
                            testi.getString("RailMLImport.attenzione"),
                            MessageFormat.format(testi.getString("RailMLImport.typeNotCommercial"), numeroTreno, train.type));
                    return (false);
                }
                TreeMap<Integer, TrainPart> trainParts = new TreeMap<>();
                TreeMap<Integer, Integer> trainPartProgressivoStart = new TreeMap<>();
                TreeMap<Integer, Integer> trainPartProgressivoEnd = new TreeMap<>();
                for (Entry<Integer, TrainPartSequence> eitps : trainPartSequences.entrySet())
                {
                    TrainPart trainPartRef = null;
                    // Several refs in one sequence are alternatives that must match on operating
                    // period, points and times. The first ref is used, and any mismatch refuses
                    // the train.
                    for (String ref : eitps.getValue().refs)
                        if (trainPartRef == null) trainPartRef = railMLStructure.trainParts.get(ref);
                        else
                        {
                            boolean uguali = comparaPercorsoTrainPart(trainPartRef, railMLStructure.trainParts.get(ref));
                            if (!uguali)
                            {
                                ii.rmi.addEvent(
                                        testi.getString("RailMLImport.errore"),
                                        MessageFormat.format(
                                                testi.getString("RailMLImport.trainPartSequenceMismatch"),
                                                numeroTreno));
                                return (false);
                            }
                        }
                    if (trainPartRef != null)
                        trainParts.put(eitps.getKey(), trainPartRef);
                }
                // getPercorso also fills the start and end passage of each sequence, which place
                // composition and periodicity below.
                LinkedList<DatiPercorsoLocalita> percorso = getPercorso(trainParts, trainPartProgressivoStart, trainPartProgressivoEnd, numeroTreno);
                if (percorso == null || percorso.size() < 2)
                {
                    ii.rmi.addEvent(
                            testi.getString("RailMLImport.errore"),
                            MessageFormat.format(testi.getString("RailMLImport.percorsoImpossibile"), numeroTreno));
                    return (false);
                }
                idTreno = interfacciaOrario.getTreni().creaNuovoTreno();
                interfacciaOrario.getTreni().setPercorsoTreno(idTreno, percorso);

                // The number is stored as a number change at passage 1.
                interfacciaOrario.getTreni().setCambioNumero(idTreno, 1, interfacciaOrario.getNumeriTrenoHelper().fixTrainNumber(numeroTreno));

                if (train.description == null) interfacciaOrario.getTreni().setNomeTreno(idTreno, numeroTreno);
                else
                    interfacciaOrario.getTreni().setNomeTreno(idTreno, train.description);

                // Same operator rule as for families: the attribute or the undertaking's name,
                // where one disagreement leaves the train without an operator.
                String operator = null;
                Integer idGestore = null;
                boolean warningGestore = false;

                for (TrainPartSequence tps : trainPartSequences.values())
                {
                    for (String ref : tps.refs)
                    {
                        String currRefOperator = null;
                        TrainPart trainPart = railMLStructure.trainParts.get(ref);

                        if (trainPart.operator != null)
                        {
                            currRefOperator = trainPart.operator;
                        }
                        else
                        { // ricerca operationalUndertaking
                            OperationalUndertaking ou = railMLStructure.operationalUndertakings.get(trainPart.organizationalUnitBinding.operationalUndertakingRef);
                            if (ou != null) currRefOperator = ou.getNameOrDescription();
                        }

                        // controllo se sono omogenei
                        if (operator != null && !operator.equals(currRefOperator) && !warningGestore)
                        {
                            ii.rmi.addEvent(
                                    testi.getString("RailMLImport.attenzione"),
                                    MessageFormat.format(testi.getString("RailMLImport.gestoreTreniNonOmogeneo"), numeroTreno));
                            warningGestore = true;
                        }

                        if (currRefOperator != null) operator = currRefOperator;
                    }
                }

                if (!warningGestore)
                {
                    if (operator == null)
                    {
                        // non ci sta il tag operator
                        ii.rmi.addEvent(
                                testi.getString("RailMLImport.attenzione"),
                                MessageFormat.format(testi.getString("RailMLImport.trenoSenzaGestore"), numeroTreno));
                    }
                    else
                    {
                        idGestore = gestori.cercaIDGestore(ii.tipoCodiceOCP.getID(), operator);
                        if (idGestore == null)
                        {
                            ii.rmi.addEvent(
                                    testi.getString("RailMLImport.attenzione"),
                                    MessageFormat.format(
                                            testi.getString("RailMLImport.gestoreTrenoNonTrovato"),
                                            numeroTreno,
                                            operator));
                        }
                        else
                        {
                            interfacciaOrario.getTreni().setGestoreTreno(idTreno, idGestore);
                        }
                    }
                }

                // formation Ref

                boolean hasFormationRef = false;
                // Each part's formationTT places a composition from the passage where its sequence
                // starts, so the composition can change along the route. Weight, load, length and
                // speed are set from the same passage. timetableLoad is written after load through
                // the same setter, so it takes the last word.
                for (Entry<Integer, TrainPartSequence> eitps : trainPartSequences.entrySet())
                {
                    for (String ref : eitps.getValue().refs)
                    {
                        TrainPart trainPart = railMLStructure.trainParts.get(ref);
                        if (trainPart.formationTT != null)
                        {
                            FormationTT formationTT = trainPart.formationTT;
                            Formation formation = railMLStructure.formations.get(formationTT.formationRef);

                            String formationName = formation == null ? null : (formation.name != null ? formation.name : formation.description);
                            if (formationName == null) ii.rmi.addEvent(
                                    testi.getString("RailMLImport.attenzione"),
                                    MessageFormat.format(testi.getString("RailMLImport.composizioneTrenoNonIndicata"), numeroTreno));
                            else
                            {
                                IDatiComposizione composizione = null;
                                for (IDatiComposizione dc : interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale())
                                {
                                    if (formationName.equals(dc.getDescrizione(ii.tipoCodiceOCP)))
                                    {
                                        composizione = dc;
                                        break;
                                    }
                                }

                                if (composizione != null)
                                {
                                    int daPassaggio = trainPartProgressivoStart.get(eitps.getKey());

                                    interfacciaOrario.getTreni().setComposizioneTreno(idTreno, composizione, daPassaggio);

                                    hasFormationRef = true;
                                    if (formationTT.weight != null)
                                        interfacciaOrario.getTreni().setPesoTotaleTreno(idTreno, Double.parseDouble(formationTT.weight), daPassaggio);
                                    if (formationTT.load != null)
                                        interfacciaOrario.getTreni().setPesoTrailerTreno(idTreno, Double.parseDouble(formationTT.load), daPassaggio);
                                    if (formationTT.length != null)
                                        interfacciaOrario.getTreni().setLunghezzaTotaleTreno(idTreno, Double.parseDouble(formationTT.length), daPassaggio);
                                    if (formationTT.speed != null)
                                    {
                                        // With per-arc speed, every passage from the start to the
                                        // end of the sequence gets the speed parsed as an integer.
                                        // Otherwise the speed is set once for the train from the
                                        // start passage.
                                        if (ii.importaVelocitaMassimaArco)
                                        {
                                            int aPassaggio = trainPartProgressivoEnd.get(eitps.getKey());
                                            for (int passaggio = daPassaggio; passaggio <= aPassaggio; passaggio++)
                                                interfacciaOrario.getTreni().setVelocitaMassima(idTreno, passaggio, Integer.parseInt(formationTT.speed));
                                        }
                                        else
                                            interfacciaOrario.getTreni().setVelocitaMassimaTreno(idTreno, Double.parseDouble(formationTT.speed), daPassaggio);
                                    }
                                    if (formationTT.timetableLoad != null)
                                        interfacciaOrario.getTreni().setPesoTrailerTreno(idTreno, Double.parseDouble(formationTT.timetableLoad), daPassaggio);
                                }
                                else
                                {
                                    ii.rmi.addEvent(
                                            testi.getString("RailMLImport.attenzione"),
                                            MessageFormat.format(
                                                    testi.getString("RailMLImport.composizioneTrenoNonValida"),
                                                    numeroTreno,
                                                    formationName));
                                }
                            }
                        }
                    }
                }

                // When no composition matched, the default composition from the rolling stock is
                // applied.
                if (!hasFormationRef)
                {
                    ii.rmi.addEvent(
                            testi.getString("RailMLImport.attenzione"),
                            MessageFormat.format(testi.getString("RailMLImport.composizioneTrenoSenzaDescrizione"), numeroTreno));
                    interfacciaOrario.getTreni().setComposizioneTreno(idTreno, interfacciaOrario.getRotabili().getComposizioneDefault());
                }

                // salvataggio category
                if (categoryRef != null)
                {
                    // Same name, description, id lookup as for families.
                    Category category = railMLStructure.categories.get(categoryRef);
                    Integer idCategoria = null;
                    if (category.name != null) idCategoria = mapDescrizioneCategorie.get(ii.tipoCodiceCategoria).get(category.name.toLowerCase());
                    if (idCategoria == null && category.description != null) idCategoria = mapDescrizioneCategorie.get(ii.tipoCodiceCategoria).get(category.description
                            .toLowerCase());
                    if (idCategoria == null && category.id != null) idCategoria = mapDescrizioneCategorie.get(ii.tipoCodiceCategoria).get(category.id.toLowerCase());
                    if (idCategoria == null)
                    {
                        ii.rmi.addEvent(
                                testi.getString("RailMLImport.attenzione"),
                                MessageFormat.format(
                                        testi.getString("RailMLImport.categoriaTrenoNonValida"),
                                        numeroTreno,
                                        getDescrizioneCategoria(category)));
                    }
                    else
                    {
                        interfacciaOrario.getTreni().setCategoriaTreno(idTreno, idCategoria);
                    }
                }
                else
                {
                    // With no category anywhere, the train is deleted unless
                    // ii.forzaImportazioneTreniSenzaCategoria is set, in which case the default
                    // category is used.
                    if (!ii.forzaImportazioneTreniSenzaCategoria)
                    {
                        ii.rmi.addEvent(
                                testi.getString("RailMLImport.errore"),
                                MessageFormat.format(testi.getString("RailMLImport.categoriaTrenoNonTrovataErr"), numeroTreno));
                        interfacciaOrario.getTreni().eliminaTreni(new HashSet<>(Arrays.asList(idTreno)));
                        return (false);
                    }
                    else
                    {
                        ii.rmi.addEvent(
                                testi.getString("RailMLImport.attenzione"),
                                MessageFormat.format(testi.getString("RailMLImport.categoriaTrenoNonTrovata"), numeroTreno));
                        interfacciaOrario.getTreni().setCategoriaTreno(idTreno, ii.idCategoriaPredefinita);
                    }
                }

                // salvataggio operating period ref

                if (ii.importaPeriodicita)
                {
                    // Keeps one operatingPeriodRef per sequence number. When several parts of a
                    // sequence carry one, the last part wins.
                    Map<Integer, OperatingPeriodRef> operatingPeriodRefs = new TreeMap<>();
                    for (Entry<Integer, TrainPartSequence> eitps : trainPartSequences.entrySet())
                        for (String ref : eitps.getValue().refs)
                        {
                            TrainPart trainPart = railMLStructure.trainParts.get(ref);
                            if (trainPart.operatingPeriodRef.ref != null)
                                operatingPeriodRefs.put(eitps.getKey(), trainPart.operatingPeriodRef);
                        }
                    if (operatingPeriodRefs.isEmpty())
                    {
                        ii.rmi.addEvent(
                                testi.getString("RailMLImport.attenzione"),
                                MessageFormat.format(testi.getString("RailMLImport.trenoSenzaPeriodicita"), numeroTreno));
                        interfacciaOrario.getTreni().setPeriodicitaTrenoDefault(idTreno);
                    }
                    else
                    { // selezione servizio periodicita
                        boolean circolaAlmenoUnGiorno = false;
                        LinkedList<DatiPeriodicitaTreno> ldpt = new LinkedList<>();
                        for (Entry<Integer, OperatingPeriodRef> eiopr : operatingPeriodRefs.entrySet())
                        {
                            OperatingPeriod operatingPeriod = railMLStructure.operatingPeriods.get(eiopr.getValue().ref);
                            IDatiPeriodicitaServizio dps = getDatiPeriodicitaServizio(operatingPeriod);
                            boolean[] bitmask = getBitmaskCorretta(operatingPeriod);
                            // Periodicity applies from the passage before the sequence start,
                            // except at passage 1. For example, a sequence starting at passage 5
                            // applies from passage 4.
                            int passaggio = trainPartProgressivoStart.get(eiopr.getKey());
                            passaggio = (passaggio > 1) ? passaggio - 1 : passaggio;
                            // A service is preferred and the raw bitmask is the fallback. In both
                            // cases the train is checked for running on at least one scenario day.
                            if (dps != null)
                            {
                                DatiPeriodicitaTreno dpt = new DatiPeriodicitaTreno(idTreno, passaggio, Integer.valueOf(dps.getId()));
                                ldpt.addLast(dpt);
                                // devo prendere circolaAlmenoUnGiorno con il periodo di validità presente nel  dps di partenza
                                circolaAlmenoUnGiorno |= RailMLUtils.circolaAlmenoUnGiorno(
                                        dps,
                                        ii.trenoBase.datiScenario,
                                        interfacciaOrario.getPeriodicita().getFestivitaNazionali());
                            }
                            else if (bitmask != null)
                            {
                                DatiPeriodicitaTreno dpt = new DatiPeriodicitaTreno(idTreno, passaggio, bitmask);
                                ldpt.addLast(dpt);
                                circolaAlmenoUnGiorno |= RailMLUtils.circolaAlmenoUnGiorno(bitmask);
                            }
                        }
                        // With ii.skipTreniInattivi, a train that runs on no scenario day is
                        // deleted and counted as not imported.
                        if (!circolaAlmenoUnGiorno && ii.skipTreniInattivi)
                        {
                            ii.rmi.addEvent(
                                    testi.getString("RailMLImport.attenzione"),
                                    MessageFormat.format(testi.getString("RailMLImport.trenoSaltatoInattivo"), numeroTreno));
                            interfacciaOrario.getTreni().eliminaTreno(idTreno);
                            return (false);
                        }
                        else
                            interfacciaOrario.getTreni().setPeriodicitaTreno(idTreno, ldpt);
                    }
                }
                else
                    interfacciaOrario.getTreni().setPeriodicitaTrenoDefault(idTreno);

                // importa collezione
                if (ii.datiCollezione == null)
                {
                    // Within each sequence, the first part that carries a collection decides: it
                    // either sets the collection or warns when the description is unknown.
                    for (TrainPartSequence tps : trainPartSequences.values())
                    {
                        for (String ref : tps.refs)
                        {
                            TrainPart trainPart = railMLStructure.trainParts.get(ref);
                            if (trainPart.collection != null)
                            {
                                if (mapDescrizioneCollezioni.containsKey(trainPart.collection))
                                {
                                    interfacciaOrario.getTreni().setCollezioneTreno(idTreno, mapDescrizioneCollezioni.get(trainPart.collection));
                                    break;
                                }
                                else
                                {
                                    ii.rmi.addEvent(
                                            testi.getString("RailMLImport.attenzione"),
                                            MessageFormat.format(testi.getString("RailMLImport.collezioneTrenoNonTrovata"), numeroTreno, trainPart.collection));
                                    break;
                                }
                            }
                        }
                    }
                }
                else
                {
                    interfacciaOrario.getTreni().setCollezioneTreno(idTreno, ii.datiCollezione.idCollezione);
                }
            }
            return (true);
        }
        catch (NoTrainSetDefinedException ex)
        {
            // A missing train set is shown in a dialog rather than printed.
            TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", 2);
            return (false);
        }
        catch (Exception ex)
        {
            // Other exceptions delete the train currently being built, ignoring permission errors
            // during deletion.
            ex.printStackTrace();
            // rollback per evitare problemi di coerenza
            if (idTreno != null) try
            {
                interfacciaOrario.getTreni().eliminaTreno(idTreno);
            }
            catch (PermessiException e)
            {

            }
            return (false);
        }
    }

    /**
     * Returns the first categoryRef among a sequence's parts, or null. Every part with a different
     * category adds a warning.
     */
    protected String getCategoryRef(TrainPartSequence tps, String numeroTreno)
    {
        String categoryRef = null;
        for (String ref : tps.refs)
        {
            TrainPart trainPart = railMLStructure.trainParts.get(ref);
            if (trainPart.categoryRef == null) continue;
            if (categoryRef == null) categoryRef = trainPart.categoryRef;
            if (!trainPart.categoryRef.equals(categoryRef)) ii.rmi.addEvent(
                    testi.getString("RailMLImport.attenzione"),
                    MessageFormat.format(testi.getString("RailMLImport.categoriaTrenoNonOmogenea"), numeroTreno));
        }
        return (categoryRef);
    }

    /**
     * Adds one ocpTT to a train route and returns false only when the route must be dropped. An
     * unknown point is reported and skipped. A point not matched to a location is reported, and
     * its run times go onto the last arc. A located point is joined through the infrastructure,
     * then gets passage type, stop and scheduled times, track, outgoing arc and run times.
     */
    private boolean aggiornaPercorso(LinkedList<OcpTT> ocpTTs, int indiceOcpTT, LinkedList<DatiPercorsoLocalita> percorso, String descrizione)
    {
        // il percorso restituito sarà una lista di localita con informazioni sull'arrivo, la partenza e il tempo di svolta
        // e un eventuale lista di arrivi, partenze e svolte sulle sue relazione uscenti..
        // Se gli orari vengono inidicati in relazione ai binari di piazzamento, dobbiamo portare prima queste informazioni sulle relazioni uscenti..
        // Per far questo abbiamo bisogno di sapere dato un binario di piazzamento, in che relazione si trova..
        // tutto ciò che viene aggiunto deve essere reso compatibile con l'infrastruttura
        OcpTT o = ocpTTs.get(indiceOcpTT);
        OperationControlPoint ocp = railMLStructure.operationControlPoints.get(o.ocpRef);
        DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
        Integer idLocalita = null;
        if (ocp == null)
            // ocp senza referenza è un errore grave, tutta la tratta deve essere scartata
            ii.rmi.addEvent(
                    testi.getString("RailMLImport.attenzione"),
                    MessageFormat.format(testi.getString("RailMLImport.localitaSenzaRiferimento"), o.ocpRef));
        else
        {
            idLocalita = ocp.getIdLoc();
            if (idLocalita == null)
            {
                if (ocp.getCode() != null && !ocp.getCode().isEmpty() || ocp.getName() != null && !ocp.getName().isEmpty())
                {
                    if (o.ocpType.equals("pass")) ii.rmi.addEvent(
                            testi.getString("RailMLImport.attenzione"),
                            MessageFormat.format(
                                    testi.getString("RailMLImport.localitaNonRiconosciute"),
                                    getNameOCP(ocp),
                                    getCodeOCP(ocp),
                                    descrizione));
                    else
                        ii.rmi.addEvent(
                                testi.getString("RailMLImport.attenzione"),
                                MessageFormat.format(
                                        testi.getString("RailMLImport.localitaNonRiconosciuteStop"),
                                        getNameOCP(ocp),
                                        getCodeOCP(ocp),
                                        descrizione));
                }
                else
                    // inesistente code e name, allora non c'era nulla altrimenti lo avrei saputo..
                    ii.rmi.addEvent(
                            testi.getString("RailMLImport.attenzione"),
                            MessageFormat.format(testi.getString("RailMLImport.trenoSenzaLocalita"), descrizione));
                // sommo comunque i tempi di percorrenza e basta..
                if (o.section.runTimes != null && !percorso.isEmpty())
                {
                    // Run times of unmatched points accumulate on the last arc, so PT2M and then
                    // PT3M add up to 300 seconds.
                    DatiPercorsoArco dpa = percorso.getLast().datiPercorsoArco;
                    if (o.section.runTimes.additionalReserve != null)
                        try
                        {
                            // An xs:duration becomes whole seconds by measuring it from the epoch,
                            // so PT1M30S gives 90.
                            Duration d = datatypeFactory.newDuration(o.section.runTimes.additionalReserve);
                            if (dpa.tempoPercorrenzaAddizionale == null) dpa.tempoPercorrenzaAddizionale = (int) (d.getTimeInMillis(new Date(0)) / 1000);
                            else
                                dpa.tempoPercorrenzaAddizionale += (int) (d.getTimeInMillis(new Date(0)) / 1000);
                        }
                        catch (IllegalArgumentException ex)
                        {
                        }
                    if (o.section.runTimes.minimalTime != null)
                        try
                        {
                            Duration d = datatypeFactory.newDuration(o.section.runTimes.minimalTime);
                            if (dpa.tempoPercorrenzaMinimo == null) dpa.tempoPercorrenzaMinimo = (int) (d.getTimeInMillis(new Date(0)) / 1000);
                            else
                                dpa.tempoPercorrenzaMinimo += (int) (d.getTimeInMillis(new Date(0)) / 1000);
                        }
                        catch (IllegalArgumentException ex)
                        {
                        }
                    if (o.section.runTimes.operationalReserve != null)
                        try
                        {
                            Duration d = datatypeFactory.newDuration(o.section.runTimes.operationalReserve);
                            if (dpa.tempoPercorrenzaSupplementare == null) dpa.tempoPercorrenzaSupplementare = (int) (d.getTimeInMillis(new Date(0)) / 1000);
                            else
                                dpa.tempoPercorrenzaSupplementare += (int) (d.getTimeInMillis(new Date(0)) / 1000);
                        }
                        catch (IllegalArgumentException ex)
                        {
                        }
                }
            }
            else
            {
                // Route size before the extension. An arrival time is taken only when this ocpTT
                // added a passage.
                int oldLunghezzaPercorso = percorso.size();
                // prima verifichiamo se questa localita è collegata effettivamente a precedente e in che arco.. 
                if (percorso.isEmpty())
                {
                    dpl.idLocalita = idLocalita;
                    percorso.add(dpl);
                }
                else
                {
                    // altrimenti collego con L-nodo
                    Integer idLinea = null;
                    // The last arc's line is passed to the extension as the preferred line. index
                    // holds the size only when that arc already carries run times.
                    int index = -1;
                    DatiPercorsoArco dpa = percorso.getLast().datiPercorsoArco;
                    if (dpa != null)
                    {
                        int ultimoIDArco = dpa.idArco;
                        DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(ultimoIDArco);
                        if (da != null) idLinea = da.idLinea;
                        if (dpa.tempoPercorrenzaAddizionale != null || dpa.tempoPercorrenzaMinimo != null || dpa.tempoPercorrenzaSupplementare != null) index = percorso
                                .size();
                    }
                    // The extension may insert intermediate locations, choosing by fewest arcs
                    // crossed. Any result other than OK drops the route.
                    Risultato risultato = umpt.prolungaPercorsoFinoALocalita(
                            percorso,
                            idLocalita,
                            UtilitaModificaPercorsoTreno.TipoPesi.NUMERO_ARCHI_ATTRAVERSATI,
                            idLinea);
                    if ((risultato != Risultato.OK))
                    {
                        String loc1 = interfacciaOrario.getInfrastruttura().getNomeLocalita(percorso.getLast().idLocalita, ii.tipoCodiceOCP.getID());
                        String loc2 = interfacciaOrario.getInfrastruttura().getNomeLocalita(idLocalita, ii.tipoCodiceOCP.getID());
                        ii.rmi.addEvent(
                                testi.getString("RailMLImport.errore"),
                                MessageFormat.format(testi.getString("RailMLImport.percorsoImpossibileTraLocalita"), descrizione, loc1, loc2));
                        return (false);
                    }
                    // True only when exactly one passage was added. The run times read for the
                    // last arc are then copied onto the arc data now held by the former last
                    // passage. After a longer extension they are not copied.
                    if ((index + 1) == percorso.size())
                    {
                        // tempi aggiuntivi sull'ultima lista
                        DatiPercorsoArco dpa2 = percorso.get(index - 1).datiPercorsoArco;
                        dpa2.tempoPercorrenzaMinimo = dpa.tempoPercorrenzaMinimo;
                        dpa2.tempoPercorrenzaAddizionale = dpa.tempoPercorrenzaAddizionale;
                        dpa2.tempoPercorrenzaSupplementare = dpa.tempoPercorrenzaSupplementare;
                    }
                    // The current location is now the last passage. When no passage was added,
                    // this is the existing last one, which this ocpTT then updates.
                    dpl = percorso.getLast();
                }
                // il tipo di passaggio
                if (o.ocpType.equals("pass")) dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
                else if (o.stopDescription.commercial)
                {
                    // onOff "on" means boarding only and "off" means alighting only; any other
                    // value, or none, gives a normal stop. A non-commercial stop becomes a service
                    // stop.
                    if (o.stopDescription.onOff != null)
                        switch (o.stopDescription.onOff)
                        {
                            case "on":
                                dpl.tipoPassaggio = TipoPassaggio.FERMATA_SALITA;
                                break;
                            case "off":
                                dpl.tipoPassaggio = TipoPassaggio.FERMATA_DISCESA;
                                break;
                            default:
                                dpl.tipoPassaggio = TipoPassaggio.FERMATA;
                                break;
                        }
                    else
                    {
                        dpl.tipoPassaggio = TipoPassaggio.FERMATA;
                    }
                }
                else
                    dpl.tipoPassaggio = TipoPassaggio.FERMATA_SERVIZIO;
                // orari di arrivo e partenza
                boolean interpola = true;
                // Stop times are xs:duration values converted to seconds. A bad value is reported
                // and leaves the field unchanged.
                if (o.stopDescription != null && o.stopDescription.stopTimes != null)
                {
                    if (o.stopDescription.stopTimes.minimalTime != null)
                        try
                        {
                            Duration d = datatypeFactory.newDuration(o.stopDescription.stopTimes.minimalTime);
                            dpl.tempoDiSostaMinimo = (int) (d.getTimeInMillis(new Date(0)) / 1000);
                        }
                        catch (IllegalArgumentException ex)
                        {
                            ii.rmi.addEvent(
                                    testi.getString("RailMLImport.attenzione"),
                                    MessageFormat.format(
                                            testi.getString("RailMLImport.tempoSostaMinimoErrato"),
                                            getNameOCP(ocp),
                                            getCodeOCP(ocp),
                                            descrizione));
                        }
                    if (o.stopDescription.stopTimes.additionalReserve != null)
                        try
                        {
                            Duration d = datatypeFactory.newDuration(o.stopDescription.stopTimes.additionalReserve);
                            dpl.tempoDiSostaAddizionale = (int) (d.getTimeInMillis(new Date(0)) / 1000);
                        }
                        catch (IllegalArgumentException ex)
                        {
                            ii.rmi.addEvent(
                                    testi.getString("RailMLImport.attenzione"),
                                    MessageFormat.format(
                                            testi.getString("RailMLImport.tempoSostaAddizionaleErrato"),
                                            getNameOCP(ocp),
                                            getCodeOCP(ocp),
                                            descrizione));
                        }
                    if (o.stopDescription.stopTimes.operationalReserve != null)
                        try
                        {
                            Duration d = datatypeFactory.newDuration(o.stopDescription.stopTimes.operationalReserve);
                            dpl.tempoDiSostaSupplementare = (int) (d.getTimeInMillis(new Date(0)) / 1000);
                        }
                        catch (IllegalArgumentException ex)
                        {
                            ii.rmi.addEvent(
                                    testi.getString("RailMLImport.attenzione"),
                                    MessageFormat.format(
                                            testi.getString("RailMLImport.tempoSostaSupplementareErrato"),
                                            getNameOCP(ocp),
                                            getCodeOCP(ocp),
                                            descrizione));
                        }
                }
                // Only the scheduled scope sets timetable times and marks them as not
                // interpolated. A pass or stop with a single time uses it for both arrival and
                // departure. The published scope fills only the published times.
                for (Times t : o.times)
                {
                    if (t.getScope() != null && (t.getScope().equals("scheduled")))
                    {
                        interpola = false;
                        if (t.getArrival() != null && oldLunghezzaPercorso < percorso.size())
                        {
                            dpl.oraArrivo = t.getArrival();
                            dpl.orarioInterpolato = interpola;
                        }
                        if (t.getDeparture() != null)
                        {
                            dpl.oraPartenza = t.getDeparture();
                            dpl.orarioInterpolato = interpola;
                        }
                        if (dpl.oraArrivo == null && (dpl.tipoPassaggio.isTransito() || dpl.tipoPassaggio.isFermata())) dpl.oraArrivo = dpl.oraPartenza;
                        if (dpl.oraPartenza == null && (dpl.tipoPassaggio.isTransito() || dpl.tipoPassaggio.isFermata())) dpl.oraPartenza = dpl.oraArrivo;
                        if (dpl.oraArrivo == null && (dpl.oraPartenza == null) && dpl.tipoPassaggio.isTransito()) interpola = true;
                    }
                    else if (t.getScope() != null && t.getScope().equals("published"))
                    {
                        if (t.getArrival() != null && oldLunghezzaPercorso < percorso.size()) dpl.arrivoPubblicato = t.getArrival();
                        if (t.getDeparture() != null) dpl.partenzaPubblicata = t.getDeparture();
                    }
                }
                // A non-pass passage needs at least one scheduled time. A pass without times is
                // left for interpolation.
                if (dpl.oraArrivo == null && dpl.oraPartenza == null && !dpl.tipoPassaggio.isTransito())
                {
                    ii.rmi.addEvent(
                            testi.getString("RailMLImport.errore"),
                            MessageFormat.format(testi.getString("RailMLImport.mancanzaOrari"), descrizione, ocp.getCode()));
                    return (false);
                }
                {
                    // Times must increase along the route. When the previous fixed departure is at
                    // or after this arrival, for example 600 and 600, a pass on either side loses
                    // its times and is interpolated. Two stops drop the route.
                    int indexPrec = percorso.indexOf(dpl) - 1;
                    if (indexPrec >= 0)
                    {
                        DatiPercorsoLocalita dplPrec = percorso.get(indexPrec);
                        if (!dplPrec.orarioInterpolato && dpl.oraArrivo != null && dplPrec.oraPartenza >= dpl.oraArrivo)
                        {
                            if (dplPrec.tipoPassaggio.isTransito())
                            {
                                dplPrec.orarioInterpolato = true;
                                dplPrec.oraArrivo = null;
                                dplPrec.oraPartenza = null;
                            }
                            else if (dpl.tipoPassaggio.isTransito())
                            {
                                dpl.orarioInterpolato = true;
                                dpl.oraArrivo = null;
                                dpl.oraPartenza = null;
                            }
                            else
                            {
                                ii.rmi.addEvent(
                                        testi.getString("RailMLImport.errore"),
                                        MessageFormat.format(testi.getString("RailMLImport.trenoVaIndietroNelTempo"), descrizione));
                                return (false);
                            }
                        }
                    }
                }
                if (o.trackInfo != null)
                { // cerco di inserire il binario in input come tag <TracksInfo>
                    // The track is matched case-insensitively against the station's track names in
                    // the track code type.
                    Map<Integer, DatiBinario> binariStazione = interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalita);
                    if ((binariStazione != null) && (!binariStazione.isEmpty()))
                    {
                        for (Integer idBinario : binariStazione.keySet())
                        {
                            String descr = interfacciaOrario.getInfrastruttura().getNomeBinarioStazione(idLocalita, idBinario, ii.tipoCodiceBinari.getID());
                            if (o.trackInfo.equalsIgnoreCase(descr))
                            {
                                dpl.idBinarioPiazzamento = idBinario;
                                break;
                            }
                        }
                        if (dpl.idBinarioPiazzamento == null) ii.rmi.addEvent(
                                testi.getString("RailMLImport.attenzione"),
                                MessageFormat.format(
                                        testi.getString("RailMLImport.binarioNonRiconosciuto"),
                                        o.trackInfo,
                                        getNameOCP(ocp),
                                        getCodeOCP(ocp),
                                        descrizione));
                    }
                }
                // se prima con il nuovo algoritmo ho fatto il collegamento valutando il tempo di percorrenza...
                if (o.section.section != null && indiceOcpTT < ocpTTs.size() - 1)
                {
                    // With a following ocpTT, the section is first read as a line description,
                    // giving the arc from here to the next location on that line, unless
                    // ii.nomeArcoDaSection is set. Failing that, it is read as an arc description
                    // and kept only if that arc joins the two locations.
                    String descrizioneSezione = o.section.section.trim();
                    Integer idArco = null;
                    OcpTT o2 = ocpTTs.get(indiceOcpTT + 1);
                    OperationControlPoint ocp2 = railMLStructure.operationControlPoints.get(o2.ocpRef);
                    Integer idLocalita2 = ocp2.getIdLoc();
                    if (!ii.nomeArcoDaSection)
                    {
                        Integer idLinea = mapDescrizioneLinee.get(ii.tipoCodiceOCP).get(descrizioneSezione.toLowerCase());
                        if (idLinea == null)
                        {
                            ii.rmi.addEvent(
                                    testi.getString("RailMLImport.attenzione"),
                                    MessageFormat.format(testi.getString("RailMLImport.lineaNonRiconosciuta"), descrizioneSezione, descrizione));
                        }
                        else if (idLocalita2 != null)
                        {
                            for (DatiArco da : mapArchiUscenti.get(idLocalita))
                            {
                                if ((da.idLocalitaDestinazione == idLocalita2) && (idLinea.equals(da.idLinea)))
                                {
                                    idArco = da.idArco;
                                    break;
                                }
                            }
                            if (idArco == null) ii.rmi.addEvent(
                                    testi.getString("RailMLImport.attenzione"),
                                    MessageFormat.format(
                                            testi.getString("RailMLImport.localitaDestinazioneLineaSconosciuta"),
                                            descrizioneSezione,
                                            getNameOCP(ocp),
                                            getCodeOCP(ocp),
                                            descrizione));
                        }
                        else
                            ii.rmi.addEvent(
                                    testi.getString("RailMLImport.attenzione"),
                                    MessageFormat.format(
                                            testi.getString("RailMLImport.localitaDestinazioneLineaSconosciuta"),
                                            descrizioneSezione,
                                            getNameOCP(ocp),
                                            getCodeOCP(ocp),
                                            descrizione));
                    }
                    if (idArco == null)
                    {
                        idArco = mapDescrizioneArchi.get(ii.tipoCodiceOCP).get(descrizioneSezione.toLowerCase());
                        if (idArco != null && idLocalita2 != null)
                        {
                            boolean trovato = false;
                            for (DatiArco da : mapArchiUscenti.get(idLocalita))
                            {
                                if ((da.idLocalitaDestinazione == idLocalita2) && (idArco.equals(da.idArco)))
                                {
                                    trovato = true;
                                    break;
                                }
                            }
                            if (!trovato) idArco = null;
                        }
                        if (idArco == null && ii.nomeArcoDaSection)
                            ii.rmi.addEvent(
                                    testi.getString("RailMLImport.attenzione"),
                                    MessageFormat.format(
                                            testi.getString("RailMLImport.arcoNonTrovato"),
                                            descrizioneSezione,
                                            getNameOCP(ocp),
                                            getCodeOCP(ocp),
                                            descrizione));
                    }
                    if (idArco != null)
                    {
                        dpl.datiPercorsoArco = new DatiPercorsoArco();
                        dpl.datiPercorsoArco.idArco = idArco;
                    }
                }
                // Run times are stored on this passage's arc data, which is created without an arc
                // id when no section was resolved.
                if (o.section.runTimes != null)
                {
                    if (dpl.datiPercorsoArco == null) dpl.datiPercorsoArco = new DatiPercorsoArco();
                    DatiPercorsoArco dpa = dpl.datiPercorsoArco;
                    String descrizioneSezione = interfacciaOrario.getInfrastruttura().getNomeLocalita(dpl.idLocalita, ii.tipoCodiceOCP.getID());
                    if (o.section.runTimes.additionalReserve != null)
                        try
                        {
                            Duration d = datatypeFactory.newDuration(o.section.runTimes.additionalReserve);
                            dpa.tempoPercorrenzaAddizionale = (int) (d.getTimeInMillis(new Date(0)) / 1000);
                        }
                        catch (IllegalArgumentException ex)
                        {
                            ii.rmi.addEvent(
                                    testi.getString("RailMLImport.attenzione"),
                                    MessageFormat.format(
                                            testi.getString("RailMLImport.tempoPercorrenzaAggiuntoErrato"),
                                            descrizioneSezione,
                                            getNameOCP(ocp),
                                            getCodeOCP(ocp),
                                            descrizione));
                        }
                    if (o.section.runTimes.minimalTime != null)
                        try
                        {
                            Duration d = datatypeFactory.newDuration(o.section.runTimes.minimalTime);
                            dpa.tempoPercorrenzaMinimo = (int) (d.getTimeInMillis(new Date(0)) / 1000);
                        }
                        catch (IllegalArgumentException ex)
                        {
                            ii.rmi.addEvent(
                                    testi.getString("RailMLImport.attenzione"),
                                    MessageFormat.format(
                                            testi.getString("RailMLImport.tempoPercorrenzaTecnicoErrato"),
                                            descrizioneSezione,
                                            getNameOCP(ocp),
                                            getCodeOCP(ocp),
                                            descrizione));
                        }
                    if (o.section.runTimes.operationalReserve != null)
                        try
                        {
                            Duration d = datatypeFactory.newDuration(o.section.runTimes.operationalReserve);
                            dpa.tempoPercorrenzaSupplementare = (int) (d.getTimeInMillis(new Date(0)) / 1000);
                        }
                        catch (IllegalArgumentException ex)
                        {
                            ii.rmi.addEvent(
                                    testi.getString("RailMLImport.attenzione"),
                                    MessageFormat.format(
                                            testi.getString("RailMLImport.tempoPercorrenzaSupplementareErrato"),
                                            descrizioneSezione,
                                            getNameOCP(ocp),
                                            getCodeOCP(ocp),
                                            descrizione));
                        }
                }
            }
        }
        return (true);
    }

    /**
     * Family counterpart of aggiornaPercorso for one ocpTT of a subgroup's reference list. It also
     * records in mapFamigliaProgressivaOcpPassaggio the passage each ocpTT ended on, sets the
     * begin and end types, and reads the reverse track. It refuses any arc without a reverse
     * partner. A point without a location only produces a warning.
     */
    private boolean aggiornaPercorsoFamiglia(Map<Integer, LinkedList<OcpTT>> mocpTTs, int subgroupID, int indiceOcpTT,
            LinkedList<DatiFamigliaPercorsoLocalita> percorso, TrainGroup trainGroup)
    {
        // il percorso restituito sarà una lista di localita con informazioni sull'arrivo, la partenza e il tempo di svolta
        // e un eventuale lista di arrivi, partenze e svolte sulle sue relazione uscenti..
        // Se gli orari vengono inidicati in relazione ai binari di piazzamento, dobbiamo portare prima queste informazioni sulle relazioni uscenti..
        // Per far questo abbiamo bisogno di sapere dato un binario di piazzamento, in che relazione si trova..
        // tutto ciò che viene aggiunto deve essere reso compatibile con l'infrastruttura
        LinkedList<OcpTT> ocpTTs = mocpTTs.get(subgroupID);
        OcpTT o = ocpTTs.get(indiceOcpTT);
        OperationControlPoint ocp = railMLStructure.operationControlPoints.get(o.ocpRef);
        DatiFamigliaPercorsoLocalita dpl = new DatiFamigliaPercorsoLocalita();
        Integer idLocalita = ocp.getIdLoc();
        String trainGroupDescription = getTrainGroupDescription(trainGroup, subgroupID);
        if (idLocalita == null)
        {
            if (ocp.getCode() != null && !ocp.getCode().isEmpty() || ocp.getName() != null && !ocp.getName().isEmpty()) ii.rmi.addEvent(
                    testi.getString("RailMLImport.attenzione"),
                    MessageFormat.format(
                            testi.getString("RailMLImport.localitaNonRiconosciuteFamiglia"),
                            getNameOCP(ocp),
                            getCodeOCP(ocp),
                            trainGroupDescription));
            else
                // inesistente code e name, allora non c'era nulla altrimenti lo avrei saputo..
                ii.rmi.addEvent(
                        testi.getString("RailMLImport.attenzione"),
                        MessageFormat.format(testi.getString("RailMLImport.trenoSenzaLocalitaFamiglia"), trainGroupDescription));
        }
        else
        {
            if (percorso.isEmpty())
            {
                dpl.idLocalita = idLocalita;
                percorso.add(dpl);
                // The first located ocpTT becomes passage 1.
                mapFamigliaProgressivaOcpPassaggio.get(trainGroup.id).put(1, 1);
            }
            else
            {
                // altrimenti collego con L-nodo
                Integer idLinea = null;
                int index = -1;
                DatiFamigliaPercorsoArco dfpa = percorso.getLast().datiFamigliaPercorsoArco;
                if (dfpa != null)
                {
                    int ultimoIDArco = dfpa.idArco;
                    DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(ultimoIDArco);
                    if (da != null) idLinea = da.idLinea;
                    if (dfpa.tempoPercorrenzaAddizionale != null || dfpa.tempoPercorrenzaMinimo != null || dfpa.tempoPercorrenzaSupplementare != null) index = percorso
                            .size();
                }
                Risultato risultato = umpt.prolungaPercorsoFamigliaFinoALocalita(
                        percorso,
                        idLocalita,
                        UtilitaModificaPercorsoTreno.TipoPesi.NUMERO_ARCHI_ATTRAVERSATI,
                        idLinea);
                if (risultato != Risultato.OK)
                {
                    ii.rmi.addEvent(
                            testi.getString("RailMLImport.errore"),
                            MessageFormat.format(testi.getString("RailMLImport.percorsoImpossibileFamiglia"), trainGroupDescription));
                    return (false);
                }
                if ((index + 1) == percorso.size())
                {
                    // tempi aggiuntivi sull'ultima lista
                    DatiFamigliaPercorsoArco dfpa2 = percorso.get(index - 1).datiFamigliaPercorsoArco;
                    dfpa2.tempoPercorrenzaMinimo = dfpa.tempoPercorrenzaMinimo;
                    dfpa2.tempoPercorrenzaAddizionale = dfpa.tempoPercorrenzaAddizionale;
                    dfpa2.tempoPercorrenzaSupplementare = dfpa.tempoPercorrenzaSupplementare;
                }
                dpl = percorso.getLast();
                // For example, ocpTT index 3 that extends the route to 6 passages records 4 → 6.
                mapFamigliaProgressivaOcpPassaggio.get(trainGroup.id).put(indiceOcpTT + 1, percorso.size());
            }
            // il tipo di passaggio
            switch (o.ocpType)
            {
                case "stop":
                    // A non-commercial stop becomes a service stop, and begin and end mark the
                    // origin and the terminus. Any other type leaves the passage type unset.
                    dpl.tipoPassaggio = o.stopDescription.commercial ? TipoPassaggio.FERMATA : TipoPassaggio.FERMATA_SERVIZIO;
                    break;
                case "pass":
                    dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
                    break;
                case "begin":
                    dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
                    break;
                case "end":
                    dpl.tipoPassaggio = TipoPassaggio.ARRIVO;
                    break;
            }
            // orari di arrivo e partenza
            if (o.stopDescription != null && o.stopDescription.stopTimes != null)
            {
                if (o.stopDescription.stopTimes.minimalTime != null) try
                {
                    Duration d = datatypeFactory.newDuration(o.stopDescription.stopTimes.minimalTime);
                    dpl.tempoDiSostaMinimo = (int) (d.getTimeInMillis(new Date(0)) / 1000);
                }
                catch (IllegalArgumentException ex)
                {
                    ii.rmi.addEvent(
                            testi.getString("RailMLImport.attenzione"),
                            MessageFormat.format(
                                    testi.getString("RailMLImport.tempoSostaMinimoErratoFamiglia"),
                                    getNameOCP(ocp),
                                    getCodeOCP(ocp),
                                    trainGroupDescription));
                }
                if (o.stopDescription.stopTimes.additionalReserve != null) try
                {
                    Duration d = datatypeFactory.newDuration(o.stopDescription.stopTimes.additionalReserve);
                    dpl.tempoDiSostaAddizionale = (int) (d.getTimeInMillis(new Date(0)) / 1000);
                }
                catch (IllegalArgumentException ex)
                {
                    ii.rmi.addEvent(
                            testi.getString("RailMLImport.attenzione"),
                            MessageFormat.format(
                                    testi.getString("RailMLImport.tempoSostaAddizionaleErratoFamiglia"),
                                    getNameOCP(ocp),
                                    getCodeOCP(ocp),
                                    trainGroupDescription));
                }
                if (o.stopDescription.stopTimes.operationalReserve != null) try
                {
                    Duration d = datatypeFactory.newDuration(o.stopDescription.stopTimes.operationalReserve);
                    dpl.tempoDiSostaSupplementare = (int) (d.getTimeInMillis(new Date(0)) / 1000);
                }
                catch (IllegalArgumentException ex)
                {
                    ii.rmi.addEvent(
                            testi.getString("RailMLImport.attenzione"),
                            MessageFormat.format(
                                    testi.getString("RailMLImport.tempoSostaSupplementareErratoFamiglia"),
                                    getNameOCP(ocp),
                                    getCodeOCP(ocp),
                                    trainGroupDescription));
                }
            }
            for (Times t : o.times)
            {
                if (t.getScope() != null && t.getScope().equals("scheduled"))
                {
                    // Every scheduled arrival is taken here, and only a missing arrival is filled
                    // from the departure.
                    if (t.getArrival() != null) dpl.oraArrivo = t.getArrival();
                    if (t.getDeparture() != null) dpl.oraPartenza = t.getDeparture();
                    if (dpl.oraArrivo == null && (dpl.tipoPassaggio.isTransito() || dpl.tipoPassaggio.isFermata())) dpl.oraArrivo = dpl.oraPartenza;
                }
                else if (t.getScope() != null && t.getScope().equals("published"))
                {
                    if (t.getArrival() != null) dpl.arrivoPubblicato = t.getArrival();
                    if (t.getDeparture() != null) dpl.partenzaPubblicata = t.getDeparture();
                }
            }
            // A passage is interpolated exactly when it has neither a scheduled arrival nor a
            // scheduled departure.
            dpl.orarioInterpolato = dpl.oraArrivo == null && dpl.oraPartenza == null;
            {
                int indexPrec = percorso.indexOf(dpl) - 1;
                if (indexPrec >= 0)
                {
                    DatiFamigliaPercorsoLocalita dplPrec = percorso.get(indexPrec);
                    if (!dplPrec.orarioInterpolato && dpl.oraArrivo != null && dplPrec.oraPartenza >= dpl.oraArrivo)
                    {
                        if (dplPrec.tipoPassaggio.isTransito())
                        {
                            dplPrec.orarioInterpolato = true;
                            dplPrec.oraArrivo = null;
                            dplPrec.oraPartenza = null;
                        }
                        else if (dpl.tipoPassaggio.isTransito())
                        {
                            dpl.orarioInterpolato = true;
                            dpl.oraArrivo = null;
                            dpl.oraPartenza = null;
                        }
                        else
                        {
                            ii.rmi.addEvent(testi.getString("RailMLImport.errore"),
                                    MessageFormat.format(testi.getString("RailMLImport.trenoVaIndietroNelTempo"), trainGroupDescription));
                            return (false);
                        }
                    }
                }
            }
            if (o.trackInfo != null)
            { // cerco di inserire il binario in input come tag <TracksInfo>
                Map<Integer, DatiBinario> binariStazione = interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalita);
                if ((binariStazione != null) && (!binariStazione.isEmpty()))
                {
                    for (Integer idBinario : binariStazione.keySet())
                    {
                        String descr = interfacciaOrario.getInfrastruttura().getNomeBinarioStazione(idLocalita, idBinario, ii.tipoCodiceBinari.getID());
                        if (o.trackInfo.equalsIgnoreCase(descr))
                        {
                            dpl.setPiazzamento1(idBinario);
                            break;
                        }
                    }
                    if (dpl.getPiazzamento1() == null) ii.rmi.addEvent(
                            testi.getString("RailMLImport.attenzione"),
                            MessageFormat.format(
                                    testi.getString("RailMLImport.binarioNonRiconosciutoFamiglia"),
                                    o.trackInfo,
                                    getNameOCP(ocp),
                                    getCodeOCP(ocp),
                                    trainGroupDescription));
                }
            }
            // reverseTrackInfo sets the second placement track, matched the same way as the first.
            if (o.reverseTrackInfo != null)
            { // cerco di inserire il binario in input come tag <TracksInfo>
                Map<Integer, DatiBinario> binariStazione = interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalita);
                if ((binariStazione != null) && (!binariStazione.isEmpty()))
                {
                    for (Integer idBinario : binariStazione.keySet())
                    {
                        String descr = interfacciaOrario.getInfrastruttura().getNomeBinarioStazione(idLocalita, idBinario, ii.tipoCodiceBinari.getID());
                        if (o.reverseTrackInfo.equalsIgnoreCase(descr))
                        {
                            dpl.setPiazzamento2(idBinario);
                            break;
                        }
                    }
                    if (dpl.getPiazzamento2() == null) ii.rmi.addEvent(
                            testi.getString("RailMLImport.attenzione"),
                            MessageFormat.format(
                                    testi.getString("RailMLImport.binarioNonRiconosciutoFamiglia"),
                                    o.reverseTrackInfo,
                                    getNameOCP(ocp),
                                    getCodeOCP(ocp),
                                    trainGroupDescription));
                }
            }
            if (o.section.section != null && indiceOcpTT < ocpTTs.size() - 1)
            {
                String descrizioneSezione = o.section.section.trim();
                Integer idArco = null;
                OcpTT o2 = ocpTTs.get(indiceOcpTT + 1);
                OperationControlPoint ocp2 = railMLStructure.operationControlPoints.get(o2.ocpRef);
                Integer idLocalita2 = ocp2.getIdLoc();
                if (!ii.nomeArcoDaSection)
                {
                    Integer idLinea = mapDescrizioneLinee.get(ii.tipoCodiceOCP).get(descrizioneSezione.toLowerCase());
                    if (idLinea == null) ii.rmi.addEvent(
                            testi.getString("RailMLImport.attenzione"),
                            MessageFormat.format(testi.getString("RailMLImport.lineaNonRiconosciutaFamiglia"), descrizioneSezione, trainGroupDescription));
                    else if (idLocalita2 != null)
                    {
                        for (DatiArco da : mapArchiUscenti.get(idLocalita))
                        {
                            if ((da.idLocalitaDestinazione == idLocalita2) && (idLinea.equals(da.idLinea)))
                            {
                                idArco = da.idArco;
                                break;
                            }
                        }
                        if (idArco == null) ii.rmi.addEvent(
                                testi.getString("RailMLImport.attenzione"),
                                MessageFormat.format(
                                        testi.getString("RailMLImport.localitaDestinazioneLineaSconosciutaFamiglia"),
                                        descrizioneSezione,
                                        getNameOCP(ocp),
                                        getCodeOCP(ocp),
                                        trainGroupDescription));
                    }
                    else
                        ii.rmi.addEvent(
                                testi.getString("RailMLImport.attenzione"),
                                MessageFormat.format(
                                        testi.getString("RailMLImport.localitaDestinazioneLineaSconosciutaFamiglia"),
                                        descrizioneSezione,
                                        getNameOCP(ocp),
                                        getCodeOCP(ocp),
                                        trainGroupDescription));
                }
                if (idArco == null)
                {
                    idArco = mapDescrizioneArchi.get(ii.tipoCodiceOCP).get(descrizioneSezione.toLowerCase());
                    if (idArco != null && idLocalita2 != null)
                    {
                        boolean trovato = false;
                        for (DatiArco da : mapArchiUscenti.get(idLocalita))
                        {
                            if ((da.idLocalitaDestinazione == idLocalita2) && (idArco.equals(da.idArco)))
                            {
                                trovato = true;
                                break;
                            }
                        }
                        if (!trovato) idArco = null;
                    }
                    if (idArco == null && ii.nomeArcoDaSection)
                        ii.rmi.addEvent(
                                testi.getString("RailMLImport.attenzione"),
                                MessageFormat.format(
                                        testi.getString("RailMLImport.arcoNonTrovatoFamiglia"),
                                        descrizioneSezione,
                                        getNameOCP(ocp),
                                        getCodeOCP(ocp),
                                        trainGroupDescription));
                }
                // Every resolved arc needs a reverse partner in mapArchiAntiparalleli, or the
                // route is dropped. A section that resolves to no arc still gets empty arc data.
                DatiFamigliaPercorsoArco dpa = new DatiFamigliaPercorsoArco();
                if (idArco != null)
                {
                    dpa.idArco = idArco;
                    if (!mapArchiAntiparalleli.containsKey(idArco)) return (false);
                    dpa.idArcoInverso = mapArchiAntiparalleli.get(idArco);
                }
                dpl.datiFamigliaPercorsoArco = dpa;
            }
            if (o.section.runTimes != null)
            {
                if (dpl.datiFamigliaPercorsoArco == null) dpl.datiFamigliaPercorsoArco = new DatiFamigliaPercorsoArco();
                DatiFamigliaPercorsoArco dpa = dpl.datiFamigliaPercorsoArco;
                String descrizioneSezione = interfacciaOrario.getInfrastruttura().getNomeLocalita(dpl.idLocalita, ii.tipoCodiceOCP.getID());
                if (o.section.runTimes.additionalReserve != null)
                    try
                    {
                        Duration d = datatypeFactory.newDuration(o.section.runTimes.additionalReserve);
                        dpa.tempoPercorrenzaAddizionale = (int) (d.getTimeInMillis(new Date(0)) / 1000);
                    }
                    catch (IllegalArgumentException ex)
                    {
                        ii.rmi.addEvent(
                                testi.getString("RailMLImport.attenzione"),
                                MessageFormat.format(
                                        testi.getString("RailMLImport.tempoPercorrenzaAggiuntoErratoFamiglia"),
                                        descrizioneSezione,
                                        getNameOCP(ocp),
                                        getCodeOCP(ocp),
                                        trainGroupDescription));
                    }
                if (o.section.runTimes.minimalTime != null)
                    try
                    {
                        Duration d = datatypeFactory.newDuration(o.section.runTimes.minimalTime);
                        dpa.tempoPercorrenzaMinimo = (int) (d.getTimeInMillis(new Date(0)) / 1000);
                    }
                    catch (IllegalArgumentException ex)
                    {
                        ii.rmi.addEvent(
                                testi.getString("RailMLImport.attenzione"),
                                MessageFormat.format(
                                        testi.getString("RailMLImport.tempoPercorrenzaTecnicoErratoFamiglia"),
                                        descrizioneSezione,
                                        getNameOCP(ocp),
                                        getCodeOCP(ocp),
                                        trainGroupDescription));
                    }
                if (o.section.runTimes.operationalReserve != null)
                    try
                    {
                        Duration d = datatypeFactory.newDuration(o.section.runTimes.operationalReserve);
                        dpa.tempoPercorrenzaSupplementare = (int) (d.getTimeInMillis(new Date(0)) / 1000);
                    }
                    catch (IllegalArgumentException ex)
                    {
                        ii.rmi.addEvent(
                                testi.getString("RailMLImport.attenzione"),
                                MessageFormat.format(
                                        testi.getString("RailMLImport.tempoPercorrenzaSupplementareErratoFamiglia"),
                                        descrizioneSezione,
                                        getNameOCP(ocp),
                                        getCodeOCP(ocp),
                                        trainGroupDescription));
                    }
            }
        }
        return (true);
    }

    /**
     * Builds a train route from its parts in ascending sequence key and records each sequence's
     * start and end passage. A part starts on the last passage so far, because its first location
     * usually repeats the previous part's last. The first part starts at 1. For example, a first
     * part of 5 locations ends at 5 and the next starts at 5. Any exception gives a generic error
     * and null.
     */
    private LinkedList<DatiPercorsoLocalita> getPercorso(TreeMap<Integer, TrainPart> trainParts, TreeMap<Integer, Integer> trainPartProgressivoStart,
            TreeMap<Integer, Integer> trainPartProgressivoEnd, String numeroTreno)
    {
        try
        {
            LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
            for (Entry<Integer, TrainPart> eitp : trainParts.entrySet())
            {
                trainPartProgressivoStart.put(eitp.getKey(), Math.max(1, percorso.size()));
                for (int indiceOcpTT = 0; indiceOcpTT < eitp.getValue().ocpTTs.size(); indiceOcpTT++)
                {
                    boolean fatto = aggiornaPercorso(eitp.getValue().ocpTTs, indiceOcpTT, percorso, numeroTreno);
                    if (!fatto) return (null); // il percorso è stato scartato del tutto..
                }
                trainPartProgressivoEnd.put(eitp.getKey(), Math.max(1, percorso.size()));
            }
            UtilitaInterpolazioneOrario.applicaInterpolazioniOrario(interfacciaOrario, percorso, true);
            return (percorso);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ii.rmi.addEvent(
                    testi.getString("RailMLImport.errore"),
                    MessageFormat.format(testi.getString("RailMLImport.erroreImportazioneTrenoGenerico"), numeroTreno));
            return (null);
        }
    }

    /**
     * Overloads that resolve a train by id or leave the suffix out, then delegate to the full
     * version.
     */
    private String getNumeroTreno(String trainRef, boolean fixTrainNumber)
    {
        Train train = railMLStructure.trains.get(trainRef);
        return (getNumeroTreno(train, fixTrainNumber));
    }

    private String getNumeroTreno(String trainRef, String suffix, boolean fixTrainNumber)
    {
        Train train = railMLStructure.trains.get(trainRef);
        return (getNumeroTreno(train, suffix, fixTrainNumber));
    }

    private String getNumeroTreno(Train train, boolean fixTrainNumber)
    {
        return (getNumeroTreno(train, null, fixTrainNumber));
    }

    /**
     * Starts from getNumeroTreno(Train). When ii.usaNumeroTrenoAggiuntivo is set, it appends the
     * scope and the additional number, then the suffix, each after an underscore. With
     * fixTrainNumber, a missing, invalid or already used number is replaced by a free one and
     * reported. Without it, any of these cases returns null.
     */
    private String getNumeroTreno(Train train, String suffix, boolean fixTrainNumber)
    {
        String numeroTreno = getNumeroTreno(train);
        if (ii.usaNumeroTrenoAggiuntivo && train.scope != null) numeroTreno += "_" + train.scope;
        if (ii.usaNumeroTrenoAggiuntivo && train.additionalTrainNumber != null) numeroTreno += "_" + train.additionalTrainNumber;
        if (!Strings.isNullOrEmpty(suffix)) numeroTreno += ("_" + suffix);
        if (fixTrainNumber)
        {
            // A missing number becomes the first free name among emptyNumber1, emptyNumber2 and so
            // on.
            if (numeroTreno == null)
            {
                ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), testi.getString("RailMLImport.trenoSenzaNumero"));
                numeroTreno = "emptyNumber1";
                int x = 2;
                while (interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno) != null)
                {
                    numeroTreno = "emptyNumber" + x;
                    x++;
                }
            }
            // A number containing a comma, slash, backslash, colon, asterisk, question mark,
            // double quote, angle bracket or pipe is replaced by the first free
            // invalidTrainNumberN.
            if (StringUtils.containsAny(numeroTreno, ",\\/:*?\"<>|"))
            {
                String oldNumeroTreno = numeroTreno;
                numeroTreno = "invalidTrainNumber1";
                int x = 2;
                while (interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno) != null)
                {
                    numeroTreno = "invalidTrainNumber" + x;
                    x++;
                }
                ii.rmi.addEvent(
                        testi.getString("RailMLImport.attenzione"),
                        MessageFormat.format(
                                testi.getString("RailMLImport.trenoConNumeroNonValido"),
                                oldNumeroTreno,
                                numeroTreno));
            }
            // A number already in use gets the first free suffix from 2, so 123 becomes 123_2,
            // then 123_3.
            if (interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno) != null)
            {
                ii.rmi.addEvent(
                        testi.getString("RailMLImport.attenzione"),
                        MessageFormat.format(testi.getString("RailMLImport.trenoGiaPresente"), numeroTreno));
                String baseNTreno = numeroTreno;
                int x = 2;
                while (interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno) != null)
                {
                    numeroTreno = baseNTreno + "_" + x;
                    x++;
                }
            }
        }
        else
        {
            if (numeroTreno == null)
            {
                ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"), testi.getString("RailMLImport.trenoSenzaNumero"));
                return (null);
            }
            if (StringUtils.containsAny(numeroTreno, ",\\/:*?\"<>|"))
            {
                ii.rmi.addEvent(
                        testi.getString("RailMLImport.attenzione"),
                        MessageFormat.format(
                                testi.getString("RailMLImport.trenoConNumeroNonValido"),
                                numeroTreno,
                                ""));
                return (null);
            }
            if (interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno) != null)
            {
                ii.rmi.addEvent(
                        testi.getString("RailMLImport.attenzione"),
                        MessageFormat.format(testi.getString("RailMLImport.trenoGiaPresente"), numeroTreno));
                return (null);
            }
        }
        return (numeroTreno);
    }

    /**
     * The base number is the train id when ii.numeroTrenoDaID is set. Otherwise it is the first
     * part's trainNumber when that option is set and the number is present, else the train's own
     * trainNumber. The first part is that of the first sequence in the map's iteration order.
     */
    private String getNumeroTreno(Train train)
    {
        if (ii.numeroTrenoDaID) return (train.id);
        if (ii.numeroTrenoDaTrainPart && !train.trainPartSequences.isEmpty())
        {
            TrainPartSequence firstTrainPartSequence = train.trainPartSequences.values().iterator().next();
            if (!firstTrainPartSequence.refs.isEmpty())
            {
                String firstTrainPartRef = firstTrainPartSequence.refs.getFirst();
                TrainPart firstTrainPart = railMLStructure.trainParts.get(firstTrainPartRef);
                if (firstTrainPart.trainNumber != null) return (firstTrainPart.trainNumber);
            }
        }
        return (train.trainNumber);
    }

    /**
     * Name used in messages, or the bundle's "none" label when the name is absent or empty.
     */
    private String getNameOCP(OperationControlPoint ocp)
    {
        return ((ocp.getName() != null && !ocp.getName().isEmpty()) ? ocp.getName() : testi.getString("RailMLImport.nessuno"));
    }

    /**
     * Code used in messages, or the bundle's "none" label when the code is absent or empty.
     */
    private String getCodeOCP(OperationControlPoint ocp)
    {
        return ((ocp.getCode() != null && !ocp.getCode().isEmpty()) ? ocp.getCode() : testi.getString("RailMLImport.nessuno"));
    }

    /**
     * Family name: the description, or the trimmed id when the description is blank. When the
     * group has several subgroups, "-" and the subgroup id are appended, so G1 becomes G1-2.
     */
    private String getTrainGroupDescription(TrainGroup trainGroup, int trainSubgroup)
    {
        String d = (trainGroup.description == null || trainGroup.description.trim().isEmpty()) ? trainGroup.id.trim() : trainGroup.description;
        if (trainGroup.getGroupSubgroups().size() > 1) return (d + "-" + trainSubgroup);
        return (d);
    }

    /**
     * Drops anything from the first dot onwards, so "08:15:30.5" becomes "08:15:30", then parses
     * with stf. Any failure, null input included, gives null.
     */
    private Integer parsaOra(String ora)
    {
        try
        {
            if (ora.contains(".")) ora = ora.substring(0, ora.indexOf("."));
            return (stf.parse(ora));
        }
        catch (Exception ex)
        {
        }
        return (null);
    }

    /**
     * Wraps to one day and prints hours, minutes and seconds without padding. For example, 90061
     * wraps to 3661, which prints as "1:1:1".
     */
    private String formatOra(int secondi)
    {
        secondi = secondi % (24 * 3600);
        return ((secondi / 3600) + ":" + (secondi % 3600) / 60 + ":" + (secondi % 60));
    }

    /**
     * Two alternative parts match when their operating period refs are equal, they visit the same
     * ocpRef values in order, and every pair of Times with the same scope agrees on arrival and
     * departure.
     */
    private boolean comparaPercorsoTrainPart(TrainPart first, TrainPart second)
    {
        if (!Objects.equals(first.operatingPeriodRef, second.operatingPeriodRef)) return (false);
        if (first.ocpTTs.size() != second.ocpTTs.size()) return (false);
        for (int i = 0; i < first.ocpTTs.size(); i++)
        {
            OcpTT fOCPtt = first.ocpTTs.get(i);
            OcpTT sOCPtt = second.ocpTTs.get(i);
            if (!fOCPtt.ocpRef.equals(sOCPtt.ocpRef)) return (false);
            for (Times ft : fOCPtt.times)
                for (Times st : sOCPtt.times)
                    if (ft.getScope().equals(st.getScope()))
                    {
                        if (!Objects.equals(ft.getArrival(), st.getArrival())) return (false);
                        if (!Objects.equals(ft.getDeparture(), st.getDeparture())) return (false);
                    }
        }
        return (true);
    }

    /**
     * With several timetable periods, removes the parts of every period other than
     * ii.timetablePeriodRef, each train that uses such a part, and the train group of each removed
     * train. With exactly one period, nothing is removed.
     */
    private void filtraTimetablePeriod()
    {
        if (railMLStructure.timetablePeriods.size() == 1) return;

        for (TimetablePeriod timetablePeriod : railMLStructure.timetablePeriods.values())
        {
            if (!ii.timetablePeriodRef.equals(timetablePeriod.id))
            {
                for (Iterator<Entry<String, TrainPart>> itTrainPart = railMLStructure.trainParts.entrySet().iterator(); itTrainPart.hasNext();)
                {
                    Entry<String, TrainPart> e = itTrainPart.next();
                    TrainPart trainPart = e.getValue();
                    if (timetablePeriod.id.equals(trainPart.timetablePeriodRef))
                    {
                        itTrainPart.remove();

                        for (Iterator<Entry<String, Train>> itTrain = railMLStructure.trains.entrySet().iterator(); itTrain.hasNext();)
                        {

                            Entry<String, Train> e2 = itTrain.next();
                            Train train = e2.getValue();
                            boolean rimuoviTrain = false;
                            for (TrainPartSequence tps : train.trainPartSequences.values())
                            {
                                for (String ref : tps.refs)
                                {
                                    if (trainPart.id.equals(ref))
                                    {
                                        rimuoviTrain = true;
                                        break;
                                    }
                                }
                                if (rimuoviTrain) break;
                            }
                            if (rimuoviTrain)
                            {
                                itTrain.remove();

                                if (mapTrainTrainGroup.containsKey(train.id))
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
     * Returns the first Times of an ocpTT whose scope is "scheduled", or null when there is none.
     */
    private Times getTimesOcpTT(OcpTT ocp)
    {
        for (Times t : ocp.times)
        {
            if ("scheduled".equals(t.getScope())) return (t);
        }
        return (null);
    }
}
