package com.cymelia.importazioni.backup;

import com.cymelia.strutture.DatiScenario;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * importa lo scenario da xml. L'importatore sceglie la versione di Treno da utilizzare in base
 * ai dati ricevuti nell'intestazione dell'xml
 */
public class ImportaScenarioXMLIntestazioneReader extends DefaultHandler{

	/**
	 * vero se il file xml e' un backup di treno
	 */
	private boolean isTrenoBackup;

	/**
	 * la classe che si occupa di importare la versione di xml scelta
	 */
	private ImportaScenario importaScenario;
	
	/**
	 * il nuovo scenario importato, recuperato dal parsing dell'intestazione
	 */
	public DatiScenario datiScenario;

    @Override
	public void startDocument() {
  	  // Reset at each document so state from a previous parse does not carry over.
  	  isTrenoBackup = false;
    }

    @Override
	public void startElement(String uri, 
    		String localName, String name,Attributes attr){
 		// Elements are forwarded only inside a treno element after a version importer has been
 		// chosen; the treno element itself is not forwarded, since the flag is set afterwards.
 		if(isTrenoBackup && importaScenario != null) {
 			DatiScenario ds = importaScenario.startElementScenario(name, attr);
 			if(ds != null) {
 				// Keeps the last non-null scenario returned; later null results do not clear it.
 				datiScenario = ds;
 			}
 		}
    	// se e' un file di treno
    	if(name.equals("treno")) {
    	  	isTrenoBackup = true;
    	  	String version = attr.getValue("version");
    	  	// A missing subVersion counts as 0; a non-numeric value throws NumberFormatException.
    	  	int subVersion = attr.getValue("subVersion") == null ? 0 : Integer.parseInt(attr.getValue("subVersion"));
    	  	// Without a version attribute no importer is chosen, and nested elements are silently
    	  	// ignored.
    	  	if(version != null) {
    	  		// scelta la versione da importare 
				if (version.equals("2.2")) {
					throw new RuntimeException("Versione non supportata");
				} else if (version.equals("3.0")) {
					throw new RuntimeException("Versione non supportata");
				} else if (version.equals("3.1")) {
					throw new RuntimeException("Versione non supportata");
				} else if ((version.compareTo("3.2") >= 0) && (subVersion <= ImportaScenario.SUBVERSION)) {
					importaScenario = new ImportaScenario32();
				} else {
					throw new RuntimeException("Versione non supportata");
				}
    	  	}
    	}
    }
    
    @Override
	public void endElement(String uri, String localName, String name){
     	// isTrenoBackup diventa false alla chiusura dell'elemento treno
       	if(name.equals("treno"))
          	isTrenoBackup = false;
    }
    
    @Override
	public void endDocument(){
    }
    
    @Override
	public void characters(char ch[], int start, int length){
    }
    
    @Override
	public void ignorableWhitespace(char ch[], int start, int length){
    }
 
    @Override
	public void startPrefixMapping(String prefix, String uri){
    }

    @Override
	public void endPrefixMapping(String prefix){
    }

    @Override
	public void warning(SAXParseException spe) {
   	    System.out.println("Warning at line " + spe.getLineNumber());
   	    System.out.println(spe.getMessage());
    }
    
    @Override
	public void fatalError(SAXParseException spe) throws SAXException {
   	    System.out.println("Fatal error at line " + spe.getLineNumber());
   	    System.out.println(spe.getMessage());
   	    // Rethrowing stops the parse, so the caller receives the error.
   	    throw spe;
    }

}
