/*
 * Collects exclusion rules and route assignments per ruleset ID, then writes them as an XML file
 * through a SAX TransformerHandler. Callers add data with addRuleConditions and addRuleRoute, then
 * call scrivi once. The output has an otd root holding routeRuleSets and then routes; ruleset IDs
 * are sorted case-insensitively in both sections. Each inner condition set becomes one
 * routeExclusionRule.
 */
package com.cymelia.ot.rules;

import com.cymelia.main.TrenoMain;

import java.awt.Component;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class RulesWriter {
	//Variable	declaration
	private String nomeFile;
	
	/**
	 * Inner sets that are equal by content are stored once; conditions compare by identity, since
	 * RuleExclusionCondition defines no equals.
	 */
	private Map<String,Set<Set<RuleExclusionCondition>>>mapRuleSetConditions;
	private Map<String,Set<String>> mapConditionRoute; 
	/**
	 * Private, so every instance has an output file name.
	 */
	private RulesWriter()
	{
		//disable Default constructor
	}
	protected RulesWriter(String nomeFile) {
		this.nomeFile = nomeFile;
		mapRuleSetConditions=new HashMap<String,Set<Set<RuleExclusionCondition>>>();
		mapConditionRoute=new HashMap<String,Set<String>>();
	}
	
	/**
	 * Creates the ruleset's outer set on first use.
	 */
	protected void addRuleConditions(String rulesetID,Set<RuleExclusionCondition>conditions)
	{
		Set<Set<RuleExclusionCondition>> ssREC=mapRuleSetConditions.get(rulesetID);
		if (ssREC==null){
			ssREC=new HashSet<Set<RuleExclusionCondition>>();
			mapRuleSetConditions.put(rulesetID, ssREC);
		}
		ssREC.add(conditions);
	}
	/**
	 * Each route ID is kept once per ruleset.
	 */
	protected void addRuleRoute(String rulesetID,String route)
	{
		Set<String> routes=mapConditionRoute.get(rulesetID);
		if (routes==null){
			routes=new HashSet<String>();
			mapConditionRoute.put(rulesetID, routes);
		}
		routes.add(route);
	}
	protected void scrivi(Component component) {
		try {		
			// The writer charset is chosen by platform, and the XML declaration states the same one.
			String formatoOutput="ISO-8859-1";
			if (System.getProperty("os.name").equals("Mac OS X"))
				formatoOutput="x-MacRoman";
			
			FileOutputStream fos=new FileOutputStream(nomeFile);
			StreamResult streamResult=new StreamResult(new BufferedWriter(new OutputStreamWriter(fos, formatoOutput)));		
			SAXTransformerFactory tf=(SAXTransformerFactory) SAXTransformerFactory.newInstance();
			TransformerHandler th=tf.newTransformerHandler();
								
			Transformer serializer=th.getTransformer();
			serializer.setOutputProperty(OutputKeys.ENCODING,formatoOutput);
			serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"no");
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Apache serializer extension property that sets four spaces per indentation level.
			serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount","4");
	        th.setResult(streamResult);			
	        th.startDocument();
	        AttributesImpl atts=new AttributesImpl();
	        // The header is written as an XML comment before the root element.
	        String header=TrenoMain.trenoNaming.getExtendedXMLCopyrights();
	        th.comment(header.toCharArray(), 0, header.length());
	        // The single AttributesImpl is reused, so it is cleared before each startElement to
	        // avoid carrying attributes over.
	        atts.clear();			
	        th.startElement("", "", "otd", atts);
	        //start routeRuleSets
	        th.startElement("", "", "routeRuleSets", atts);
	        LinkedList<String> nomi=new LinkedList<String>(mapRuleSetConditions.keySet());
	        // Sorting gives a stable ruleset order; rules and conditions inside follow hash
	        // iteration order.
	        Collections.sort(nomi,String.CASE_INSENSITIVE_ORDER);
	        for (String rulesetID:nomi)
	        {
	        	Set<Set<RuleExclusionCondition>> exclusionRuleS = mapRuleSetConditions.get(rulesetID);
	        	//create ruleset	       		
        		atts.clear();
        		atts.addAttribute("", "", "id", "CDATA", rulesetID);
        		th.startElement("", "", "routeRuleSet", atts);
        		for (Set<RuleExclusionCondition> sREC:exclusionRuleS){
	        		//create routeExclusionRule
        			atts.clear();
        			th.startElement("", "", "routeExclusionRule", atts);;
        			for (RuleExclusionCondition rec:sREC)
        			{
        				//add rule Exclusion Condition
        				atts.clear();		        				
        				atts.addAttribute("", "", "routeID", "CDATA", rec.routeID);
	        			// minimalLength is written only when set; routeID is always written.
	        			if (rec.minimalLength!=null)
	        				atts.addAttribute("", "", "minimalLength", "CDATA", rec.minimalLength.toString());        			
	        			th.startElement("", "", "routeExclusionCondition", atts);
	        			th.endElement("", "", "routeExclusionCondition");		        			
        			}
        			th.endElement("", "", "routeExclusionRule");
        		}
	        	th.endElement("", "", "routeRuleSet");
	        }
	        //start routes
	        th.endElement("", "", "routeRuleSets");
	        atts.clear();
	        th.startElement("", "", "routes", atts);
	        nomi=new LinkedList<String>(mapConditionRoute.keySet());
	        Collections.sort(nomi,String.CASE_INSENSITIVE_ORDER);	        
	        for (String rulesetID:nomi)
	        {
	        	Set<String> routeIDs= mapConditionRoute.get(rulesetID);;
	        		for (String id:routeIDs)
	        		{
	        	       		//a route
	        				atts.clear();
	        				atts.addAttribute("", "", "id", "CDATA", id);
	        				// routeRuleSetID links each route to the routeRuleSet with that id.
	        				atts.addAttribute("", "", "routeRuleSetID", "CDATA",rulesetID);
	        				th.startElement("", "", "route", atts);
	    	        		th.endElement("", "", "route");
	        		}
	        }
	        th.endElement("", "", "routes");
	        th.endElement("", "", "otd");
	        th.endDocument();
	        fos.close();		
		} catch (TransformerConfigurationException e) {
			// Errors are only printed; scrivi returns normally either way.
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
