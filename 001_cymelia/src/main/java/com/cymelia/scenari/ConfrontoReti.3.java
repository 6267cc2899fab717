package com.cymelia.scenari;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiLocalita;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TreeMap;

@SuppressWarnings ("serial") public class ConfrontoReti extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {
    public ResourceBundle testi = null;
    TreeMap<Integer, String> mapScenari = null;
    Integer idScenario1 = null;
    Integer idScenario2 = null;

    // Pairs line ids across the two scenarios, and it must be filled before confrontaLocalita
    // runs. When it is empty, kmPoints are not compared at all.
    Map<Integer, Integer> mapCorrispondenzeLinee = new HashMap<Integer, Integer>();
    // Priority levels passed to setColoreLocalita. Each check uses one of them, chosen by the kind
    // of difference: distances use MEDIUM, kmPoints and coincidenze use VERY_LOW, and names,
    // coordinates, idGestore and idTipo use OTHER_NA.
    static int MEDIUM_IMPACT_PRIORITY = 3;
    static int VERY_LOW_IMPACT_PRIORITY = 5;
    static int OTHER_NA_PRIORITY = 6;

    // confronta due località dei due scenari e restituisce i messaggi delle differenze trovate
    List<String> confrontaLocalita(DatiLocalita dl1, DatiLocalita dl2) {
        // Compares the same location as seen in scenario 1 and scenario 2. It returns one
        // formatted message per difference found, in check order. As side effects it colours both
        // locations and attaches a short comment to each. The result is empty when nothing
        // differs. Each message gets four arguments: the names of dl1, the name of scenario
        // idScenario1, the names of dl2, and the name of scenario idScenario2.
        List<String> result = new ArrayList<String>();

        boolean diversi = false;
        // confronta i kmPoint sulle linee corrispondenti

        for (Map.Entry<Integer, Integer> e : mapCorrispondenzeLinee.entrySet()) {
            // The map is keyed by the line id of scenario 2 and holds the matching line id of
            // scenario 1, so the key goes with dl2 and the value goes with dl1.
            int idLinea2 = e.getKey();
            int idLinea1 = e.getValue();
            Integer kmPoint1 = getKmPointSuLinea(dl1.idLocalita, idLinea1);
            Integer kmPoint2 = getKmPointSuLinea(dl2.idLocalita, idLinea2);
            // A location on neither of the matched lines is not a difference. Only a kmPoint on
            // one side alone, or two unequal kmPoints, counts as one. With several matched lines,
            // one message is added for each line that disagrees.
            if (kmPoint1 == null && kmPoint2 == null) {
            } else {
                // i kmpoints sono diversi oppure uno solo è nullo
                if (kmPoint1 == null || kmPoint2 == null || !kmPoint1.equals(kmPoint2)) {
                    // The names are passed as the values of mappaDescrizioni, formatted by
                    // toString, so the message shows every description, for example "[Roma]" or
                    // "[Roma, Rome]".
                    String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.kmPointNonCoincidenti"), dl1.mappaDescrizioni.values().toString(),
                            mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
                    String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.kmPointNonCoincidenti");
                    setColoreLocalita(dl1.idLocalita, VERY_LOW_IMPACT_PRIORITY);
                    setColoreLocalita(dl2.idLocalita, VERY_LOW_IMPACT_PRIORITY);
                    result.add(messaggio);
                    aggiungiCommentoLocalita(dl1, messaggio2);
                    aggiungiCommentoLocalita(dl2, messaggio2);
                    diversi = true;
                    System.out.println("nomi diversi");
                }
            }
        }

        // confronta nome fermata
        if (!dl1.mappaDescrizioni.equals(dl2.mappaDescrizioni)) {
            String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.nomiNonCoincidenti"), dl1.mappaDescrizioni.values().toString(),
                    mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
            String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.nomiNonCoincidenti");
            setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
            setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
            result.add(messaggio);
            aggiungiCommentoLocalita(dl1, messaggio2);
            aggiungiCommentoLocalita(dl2, messaggio2);
            diversi = true;
            System.out.println("nomi diversi");
        }
        // confronta latitudine
        if (dl1.latitudine == null) {
            if (dl2.latitudine != null) {
                String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.coordinateNonCoincidenti"), dl1.mappaDescrizioni.values().toString(),
                        mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
                String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.coordinateNonCoincidenti");
                setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
                setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
                result.add(messaggio);
                aggiungiCommentoLocalita(dl1, messaggio2);
                aggiungiCommentoLocalita(dl2, messaggio2);
                diversi = true;
                System.out.println("latitudine diversa");
            }
        } else if (dl2.latitudine == null) {
            String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.coordinateNonCoincidenti"), dl1.mappaDescrizioni.values().toString(),
                    mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
            String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.coordinateNonCoincidenti");
            setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
            setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
            result.add(messaggio);
            aggiungiCommentoLocalita(dl1, messaggio2);
            aggiungiCommentoLocalita(dl2, messaggio2);
            diversi = true;
            System.out.println("latitudine diversa");
        } else if (!dl1.latitudine.equals(dl2.latitudine)) {
            String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.coordinateNonCoincidenti"), dl1.mappaDescrizioni.values().toString(),
                    mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
            String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.coordinateNonCoincidenti");
            setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
            setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
            result.add(messaggio);
            aggiungiCommentoLocalita(dl1, messaggio2);
            aggiungiCommentoLocalita(dl2, messaggio2);
            diversi = true;
            System.out.println("latitudine diversa");
        }
        // confronta longitudine
        if (dl1.longitudine == null) {
            if (dl2.longitudine != null) {
                String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.coordinateNonCoincidenti"), dl1.mappaDescrizioni.values().toString(),
                        mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
                String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.coordinateNonCoincidenti");
                setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
                setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
                result.add(messaggio);
                aggiungiCommentoLocalita(dl1, messaggio2);
                aggiungiCommentoLocalita(dl2, messaggio2);
                diversi = true;
                System.out.println("longitudine diversa");
            }
        } else if (dl2.longitudine == null) {
            String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.coordinateNonCoincidenti"), dl1.mappaDescrizioni.values().toString(),
                    mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
            String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.coordinateNonCoincidenti");
            setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
            setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
            result.add(messaggio);
            aggiungiCommentoLocalita(dl1, messaggio2);
            aggiungiCommentoLocalita(dl2, messaggio2);
            diversi = true;
            System.out.println("longitudine diversa");
        } else if (!dl1.longitudine.equals(dl2.longitudine)) {
            String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.coordinateNonCoincidenti"), dl1.mappaDescrizioni.values().toString(),
                    mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
            String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.coordinateNonCoincidenti");
            setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
            setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
            result.add(messaggio);
            aggiungiCommentoLocalita(dl1, messaggio2);
            aggiungiCommentoLocalita(dl2, messaggio2);
            diversi = true;
            System.out.println("longitudine diversa");
        }
        // confronta coincidenzaAltroMarciapiede
        if (dl1.coincidenzaAltroMarciapiede == null) {
            if (dl2.coincidenzaAltroMarciapiede != null) {
                String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.coincidenzaAltroMarciapiede.nonCoincidente"),
                        dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
                String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.coincidenzaAltroMarciapiede.nonCoincidente");
                setColoreLocalita(dl1.idLocalita, VERY_LOW_IMPACT_PRIORITY);
                setColoreLocalita(dl2.idLocalita, VERY_LOW_IMPACT_PRIORITY);
                result.add(messaggio);
                aggiungiCommentoLocalita(dl1, messaggio2);
                aggiungiCommentoLocalita(dl2, messaggio2);
                diversi = true;
            }
        } else if (dl2.coincidenzaAltroMarciapiede == null) {
            String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.coincidenzaAltroMarciapiede.nonCoincidente"),
                    dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
            String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.coincidenzaAltroMarciapiede.nonCoincidente");
            setColoreLocalita(dl1.idLocalita, VERY_LOW_IMPACT_PRIORITY);
            setColoreLocalita(dl2.idLocalita, VERY_LOW_IMPACT_PRIORITY);
            result.add(messaggio);
            aggiungiCommentoLocalita(dl1, messaggio2);
            aggiungiCommentoLocalita(dl2, messaggio2);
            diversi = true;
        }
        // confronta coincidenzaStessoMarciapiede
        if (dl1.coincidenzaStessoMarciapiede == null) {
            if (dl2.coincidenzaStessoMarciapiede != null) {
                String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.coincidenzaStessoMarciapiede.nonCoincidente"),
                        dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
                String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.coincidenzaStessoMarciapiede.nonCoincidente");
                result.add(messaggio);
                setColoreLocalita(dl1.idLocalita, VERY_LOW_IMPACT_PRIORITY);
                setColoreLocalita(dl2.idLocalita, VERY_LOW_IMPACT_PRIORITY);
                aggiungiCommentoLocalita(dl1, messaggio2);
                aggiungiCommentoLocalita(dl2, messaggio2);
                diversi = true;
            }
        } else if (dl2.coincidenzaStessoMarciapiede == null) {
            String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.coincidenzaStessoMarciapiede.nonCoincidente"),
                    dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
            String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.coincidenzaStessoMarciapiede.nonCoincidente");
            result.add(messaggio);
            setColoreLocalita(dl1.idLocalita, VERY_LOW_IMPACT_PRIORITY);
            setColoreLocalita(dl2.idLocalita, VERY_LOW_IMPACT_PRIORITY);
            aggiungiCommentoLocalita(dl1, messaggio2);
            aggiungiCommentoLocalita(dl2, messaggio2);
            diversi = true;
        }

        // This block runs only when every earlier check found no difference, so the equality of
        // the two coincidenza values and the platform distances is compared only for locations
        // that already match on kmPoints, names, coordinates and which coincidenza fields are
        // present. Any difference above hides the differences this block would report.
        if (!diversi) {
            // confronta coincidenzaAltroMarciapiede
            if (dl1.coincidenzaAltroMarciapiede != null) {
                if (!dl1.coincidenzaAltroMarciapiede.equals(dl2.coincidenzaAltroMarciapiede)) {
                    String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.coincidenzaAltroMarciapiede.nonCoincidente"),
                            dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
                    String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.coincidenzaAltroMarciapiede.nonCoincidente");
                    result.add(messaggio);
                    setColoreLocalita(dl1.idLocalita, VERY_LOW_IMPACT_PRIORITY);
                    setColoreLocalita(dl2.idLocalita, VERY_LOW_IMPACT_PRIORITY);
                    aggiungiCommentoLocalita(dl1, messaggio2);
                    aggiungiCommentoLocalita(dl2, messaggio2);
                    diversi = true;
                }
            }
            // confronta coincidenzaStessoMarciapiede
            if (dl1.coincidenzaStessoMarciapiede != null) {
                if (!dl1.coincidenzaStessoMarciapiede.equals(dl2.coincidenzaStessoMarciapiede)) {
                    String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.coincidenzaStessoMarciapiede.nonCoincidente"),
                            dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
                    String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.coincidenzaStessoMarciapiede.nonCoincidente");
                    setColoreLocalita(dl1.idLocalita, VERY_LOW_IMPACT_PRIORITY);
                    setColoreLocalita(dl2.idLocalita, VERY_LOW_IMPACT_PRIORITY);
                    result.add(messaggio);
                    aggiungiCommentoLocalita(dl1, messaggio2);
                    aggiungiCommentoLocalita(dl2, messaggio2);
                    diversi = true;
                }
            }
            // confronta distanzaPSSx
            if (dl1.distanzaPSSx != null && !dl1.distanzaPSSx.equals(dl2.distanzaPSSx)) {
                String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.distanzaPSSx.nonCoincidente"), dl1.mappaDescrizioni.values().toString(),
                        mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
                String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.distanzaPSSx.nonCoincidente");
                setColoreLocalita(dl1.idLocalita, MEDIUM_IMPACT_PRIORITY);
                setColoreLocalita(dl2.idLocalita, MEDIUM_IMPACT_PRIORITY);
                result.add(messaggio);
                aggiungiCommentoLocalita(dl1, messaggio2);
                aggiungiCommentoLocalita(dl2, messaggio2);
                diversi = true;
            }
            // confronta distanzaPSDx
            if (dl1.distanzaPSDx != null && !dl1.distanzaPSDx.equals(dl2.distanzaPSDx)) {
                String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.distanzaPSDx.nonCoincidente"), dl1.mappaDescrizioni.values().toString(),
                        mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
                String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.distanzaPSDx.nonCoincidente");
                setColoreLocalita(dl1.idLocalita, MEDIUM_IMPACT_PRIORITY);
                setColoreLocalita(dl2.idLocalita, MEDIUM_IMPACT_PRIORITY);
                result.add(messaggio);
                aggiungiCommentoLocalita(dl1, messaggio2);
                aggiungiCommentoLocalita(dl2, messaggio2);
                diversi = true;
            }
        }
        // confronta idGestore
        if (dl1.idGestore != dl2.idGestore) {
            String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.idGestore.nonCoincidente"), dl1.mappaDescrizioni.values().toString(),
                    mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
            String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.idGestore.nonCoincidente");
            setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
            setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
            result.add(messaggio);
            aggiungiCommentoLocalita(dl1, messaggio2);
            aggiungiCommentoLocalita(dl2, messaggio2);
            diversi = true;
        }

        // confronta idTipo
        if (!Objects.equals(dl1.getTipo(), dl2.getTipo())) {
            String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.idTipo.nonCoincidente"), dl1.mappaDescrizioni.values().toString(),
                    mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2));
            String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.idTipo.nonCoincidente");
            setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
            setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
            result.add(messaggio);
            aggiungiCommentoLocalita(dl1, messaggio2);
            aggiungiCommentoLocalita(dl2, messaggio2);
        }

        return result;
    }

}
