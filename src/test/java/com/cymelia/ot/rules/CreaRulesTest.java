/*
 * Writes a trafIT file with three paths over four routes. It points the CreaRules window at that
 * file and at an empty output file through the window's two browse buttons, presses Create, and
 * checks the message. It then parses the output with DOM and checks that each route has a rule set
 * and what each rule set excludes. esclusi gathers the routeID of every routeExclusionCondition
 * inside the routeRuleSet with a given id.
 */
package com.cymelia.ot.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.importazioni.SceltaFile;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The OT rules, through their window: from the paths of a trafIT file, each route gets a rule set
 * that excludes every route sharing no path with it.
 */
class CreaRulesTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri();
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void eachRouteExcludesTheRoutesThatShareNoPathWithIt() throws Exception {
        File trafit = File.createTempFile("trafit", ".xml");
        // P1 holds R1 and R2, P2 holds R2 and R3, and P3 holds R4. So R1 excludes R3 and R4, R2
        // excludes only R4, and R4 excludes all three others.
        Files.write(trafit.toPath(), List.of("<?xml version=\"1.0\"?>", "<trafIT><paths>",
                "<path name=\"P1\" id=\"1\"><route id=\"R1\"/><route id=\"R2\"/></path>",
                "<path name=\"P2\" id=\"2\"><route id=\"R2\"/><route id=\"R3\"/></path>",
                "<path name=\"P3\" id=\"3\"><route id=\"R4\"/></path>",
                "</paths></trafIT>"));
        // An empty temp file that the window writes the rules into.
        File rules = File.createTempFile("rules", ".xml");

        CreaRules finestra = ScenarioDiProva.chiama(() -> new CreaRules(s.trenoBase));
        // The buttons are taken in container order: the first picks the trafIT input and the
        // second the rules output.
        List<JButton> sfoglia = ScenarioDiProva.componenti(finestra.getContentPane(), JButton.class);
        SceltaFile.conFile(() -> sfoglia.get(0).doClick(), trafit);
        SceltaFile.conFile(() -> sfoglia.get(1).doClick(), rules);
        // conMessaggio returns the text of the message that Create shows and disposes its dialog.
        String messaggio = ScenarioDiProva.conMessaggio(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Create"), JDialog::dispose);
        // Four distinct routes give four rule sets.
        assertEquals("4 rule sets created.", messaggio);

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(rules);
        assertEquals(Set.of("R3", "R4"), esclusi(doc, "RS_R1"));
        assertEquals(Set.of("R4"), esclusi(doc, "RS_R2"));
        assertEquals(Set.of("R1", "R2", "R3"), esclusi(doc, "RS_R4"));
        // Only the first "routes" element is read, and it must list each route once.
        NodeList routes = ((Element) doc.getElementsByTagName("routes").item(0)).getElementsByTagName("route");
        assertEquals(4, routes.getLength());
        for (int i = 0; i < routes.getLength(); i++) {
            Element r = (Element) routes.item(i);
            // Each route points at the rule set named "RS_" plus its own id.
            assertEquals("RS_" + r.getAttribute("id"), r.getAttribute("routeRuleSetID"));
        }
        ScenarioDiProva.esegui(finestra::dispose);
    }

    private static Set<String> esclusi(Document doc, String ruleSet) {
        // A sorted set, so a route listed twice counts once.
        Set<String> ret = new TreeSet<>();
        NodeList sets = doc.getElementsByTagName("routeRuleSet");
        for (int i = 0; i < sets.getLength(); i++) {
            Element rs = (Element) sets.item(i);
            // Conditions of every rule set with this id are merged.
            if (rs.getAttribute("id").equals(ruleSet)) {
                NodeList c = rs.getElementsByTagName("routeExclusionCondition");
                for (int j = 0; j < c.getLength(); j++) {
                    ret.add(((Element) c.item(j)).getAttribute("routeID"));
                }
            }
        }
        return ret;
    }
}
