package com.cymelia.railml;

import com.cymelia.base.periodicita.IDatiPeriodicitaServizio;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.railml.struttureRailML10.EntryService;
import com.cymelia.railml.struttureRailML10.OperatingDay;
import com.cymelia.railml.struttureRailML10.Service;
import com.cymelia.railml.struttureRailML10.Special;
import com.cymelia.railml.struttureRailML10.Train;
import com.cymelia.strutture.DatiPeriodicitaCodice;
import com.cymelia.strutture.DatiPeriodicitaSpeciale;

import java.awt.Component;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * SAX handler that reads a RailML 1.0 document and imports its data. A 1.0 file has the structure
 * that RailMLReader11QR reads; what differs is taken here: the category of a train is its kind
 * (else that of its railsys entry), its service is the one its serviceID names in the
 * operatingPeriods of the file, and the trains go into the collection chosen on the form. A new
 * handler instance is used for every import.
 */
public class RailMLReader10 extends RailMLReader11QR {

    private final RailMLImport.InformazioniImportazione10 ii;

    private final Map<String, IDatiPeriodicitaServizio> mapServizi = new HashMap<>(); // serviceID -> servizio

    public RailMLReader10(InterfacciaOrario interfacciaOrario, RailMLImport.InformazioniImportazione10 ii, Component parentComponent) {
        super(interfacciaOrario, ii, parentComponent);
        this.ii = ii;
    }

    static boolean importa(InterfacciaOrario interfacciaOrario, RailMLImport.InformazioniImportazione10 ii, Component parentComponent) {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            spf.newSAXParser().parse(ii.file, new RailMLReader10(interfacciaOrario, ii, parentComponent));
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    protected String getCategoria(Train train) {
        return train.kind != null ? train.kind : super.getCategoria(train);
    }

    @Override
    protected String getNomeServizio(EntryService es) {
        return es.serviceID;
    }

    /**
     * The services of a 1.0 file are looked up by their serviceID, never by a day mask.
     */
    @Override
    protected void creaMapBitmaksStringServizio() {
    }

    @Override
    protected void salvaCollezione(IDTreno idTreno) throws PermessiException {
        if (ii.datiCollezione != null) {
            interfacciaOrario.getTreni().setCollezioneTreno(idTreno, ii.datiCollezione.idCollezione);
        }
    }

    /**
     * The service of the scenario for a service of the file. A service already made in this
     * import is reused; then one of the scenario with the same description. Otherwise it is
     * created from the file: over its start and end dates (the whole scenario without them),
     * from its bitMask when it has no operating days or specials, else from its operating days
     * (the day type giving the offset from holidays) and its specials. Null for an unknown
     * service, or one that starts after the scenario.
     */
    @Override
    protected IDatiPeriodicitaServizio getServizio(String serviceID) {
        if (serviceID == null) {
            return null;
        }
        if (mapServizi.containsKey(serviceID)) {
            return mapServizi.get(serviceID);
        }
        Service service = railMLStructure.timetable.operatingPeriods.services.get(serviceID);
        if (service == null) {
            return null;
        }
        String descrizione = service.description == null ? service.serviceID : service.description;
        IDatiPeriodicitaServizio dps;
        if (mapNomiServizi.containsKey(descrizione)) {
            dps = interfacciaOrario.getPeriodicita().getPeriodicitaServizio(mapNomiServizi.get(descrizione));
        } else {
            Integer daGiorno = 0;
            Integer aGiorno = ii.trenoBase.datiScenario.durata - 1;
            try {
                if (service.startDate != null && service.endDate != null) {
                    daGiorno = Math.max(0, CalcoliDate.differenzaDate(ii.trenoBase.datiScenario.dataInizio, sdf.parse(service.startDate)));
                    aGiorno = Math.min(aGiorno, CalcoliDate.differenzaDate(ii.trenoBase.datiScenario.dataInizio, sdf.parse(service.endDate)));
                }
            } catch (ParseException e) {
            }
            if (daGiorno >= ii.trenoBase.datiScenario.durata) {
                return null;
            }
            dps = interfacciaOrario.getPeriodicita().creaPeriodicitaServizio(descrizione, descrizione, daGiorno, aGiorno);
            if (dps == null) {
                return null;
            }
            if (service.bitMask != null && service.operatingDays.isEmpty() && service.specials.isEmpty()) {
                RailMLUtils.impostaPeriodicitaServizioDaBitmask(dps, service.bitMask);
            } else {
                for (OperatingDay od : service.operatingDays) {
                    if (od.operatingCode == null) {
                        continue;
                    }
                    DatiPeriodicitaCodice dpc = new DatiPeriodicitaCodice(null);
                    dpc.codice = RailMLUtils.getCodicePeriodicita(od.operatingCode);
                    if ("beforeholiday".equals(od.dayType)) {
                        dpc.offsetPeriodicita = -1;
                    } else if ("holiday".equals(od.dayType)) {
                        dpc.offsetPeriodicita = 0;
                    } else if ("afterholiday".equals(od.dayType)) {
                        dpc.offsetPeriodicita = 1;
                    } else if ("afterafterholiday".equals(od.dayType)) {
                        dpc.offsetPeriodicita = 2;
                    }
                    dps.addPeriodicitaCodici(dpc);
                }
                int sequenza = 1;
                for (Special sp : service.specials) {
                    try {
                        Date inizio = sdf.parse(sp.from != null ? sp.from : sp.date);
                        Date fine = sdf.parse(sp.until != null ? sp.until : sp.date);
                        DatiPeriodicitaSpeciale dpsp = new DatiPeriodicitaSpeciale(null);
                        dpsp.includi = "include".equals(sp.type);
                        dpsp.sequenza = sequenza++;
                        dpsp.daGiorno = CalcoliDate.differenzaDate(ii.trenoBase.datiScenario.dataInizio, inizio);
                        dpsp.aGiorno = CalcoliDate.differenzaDate(ii.trenoBase.datiScenario.dataInizio, fine);
                        dps.addPeriodicitaSpeciale(dpsp);
                    } catch (ParseException | NullPointerException e) {
                        ii.rmi.addEvent(testi.getString("RailMLImport.attenzione"),
                                MessageFormat.format(testi.getString("RailMLImport.specialNonImportato10"), descrizione));
                    }
                }
            }
        }
        mapServizi.put(serviceID, dps);
        return dps;
    }
}
