/*
 * Saves and reloads the geographic drawing of an infrastructure layer as XML: each locality's
 * angle and label style, the intermediate vertices of each arc as latitude/longitude, and the side
 * and position where each arc attaches to a locality. As a SAX handler, startElement fills private
 * holder objects in document order, and each nested element attaches to the most recently added
 * parent. carica parses a file and passes the handler to elaboraDatiCaricati. That method matches
 * the holders to the layer's localities, lines and arcs by shared descriptions, applies the
 * matches and returns messages for arcs it could not place. scansiona parses only to compare the
 * stored scenario hash, and salva writes the same element structure that startElement reads.
 */
package com.cymelia.graforete2;

import com.cymelia.main.TrenoMain;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiTipoCodice;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class GestoreXML extends DefaultHandler 
{
  /**
   * Converts the stored latitude/longitude vertices into layer vertices through the arc's layer.
   * The boolean argument is true for the first and last index only, so four vertices give
   * true,false,false,true. A single vertex gets true because index 0 is also the last. Empty input
   * gives an empty list.
   */
  private static LinkedList<VerticeArcoInfrastruttura> getListaVerticiArco(ArcoInfrastruttura ai, LinkedList<VerticeArco> vertici) 
  {
    LinkedList<VerticeArcoInfrastruttura> res = new LinkedList<VerticeArcoInfrastruttura>();
    
    for (int i=0; i<vertici.size(); i++) 
    {
      VerticeArco v = vertici.get(i);
      
      res.addLast(new VerticeArcoInfrastruttura(ai, (i == 0) || (i == (vertici.size() - 1)), ai.layerInfrastruttura.getEastNorthing(v.latitudine, v.longitudine)));
    }
    
    return res;
  }
  
  /**
   * Set from the Scenario element's hashcode attribute. It stays null when the file has none, and
   * scansiona then returns false.
   */
  private String hashCodeScenario = null;
  /**
   * These collections are filled in document order. Child elements always update the last entry,
   * so in the file every child must follow its own parent.
   */
  private LinkedList<TipoCodice> listaTipiCodice = new LinkedList<TipoCodice>();
  /**
   * Keyed by the file's id attribute. LinkedHashMap keeps insertion order, so getLast finds the
   * locality currently being read.
   */
  private CustomLinkedMap<String, Localita> mapLocalita = new CustomLinkedMap<String, Localita>();
  private LinkedList<Arco> listaArchi = new LinkedList<Arco>();
  private CustomLinkedMap<String, Linea> mapLinee = new CustomLinkedMap<String, Linea>();
  
  private class CustomLinkedMap<K, V> extends LinkedHashMap<K, V> 
  {
    /**
     * Walks every value to reach the last one, so each call costs time proportional to the map
     * size. Returns null on an empty map. It is called once per nested element.
     */
    private V getLast() 
    {
      V ultimo = null;
      
      for (V elemento : values()) 
      {
        ultimo = elemento;
      }
      
      return ultimo;
    }
    
    /**
     * Returns the value of the first inserted entry, or null when the map is empty.
     */
    private V getFirst() 
    {
      return isEmpty() ? null : entrySet().iterator().next().getValue();
    }
  }
  
  /**
   * All data sits in attributes, so only start tags are handled. No other SAX callback is
   * overridden, so text content is ignored.
   */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
  {
    switch (qName) 
    {
      case "Scenario":
        hashCodeScenario = attributes.getValue("hashcode");
        break;
      
      case "TipoCodice":
        listaTipiCodice.addLast(new TipoCodice());
        
        listaTipiCodice.getLast().id = attributes.getValue("id");
        listaTipiCodice.getLast().nome = attributes.getValue("nome");
        break;
      
      case "Linea":
      {
        // put followed by getLast relies on the new id being appended at the end. These ids are
        // the file's own ids, not the layer's.
        mapLinee.put(attributes.getValue("id"), new Linea());
        mapLinee.getLast().id = attributes.getValue("id");
        break;
      }
      
      case "Localita":
      {
        mapLocalita.put(attributes.getValue("id"), new Localita());
        // A missing attribute makes parseDouble throw NullPointerException. That aborts the parse
        // and propagates out of carica.
        mapLocalita.getLast().angolo = Double.parseDouble(attributes.getValue("angolo"));
        mapLocalita.getLast().id = attributes.getValue("id");
        break;
      }
      
      case "EtichettaLocalita":
      {
        // Applies to the locality opened last. An EtichettaLocalita before any Localita makes
        // getLast return null, and these assignments throw.
        mapLocalita.getLast().etichettaLocalita.background = getColore(attributes.getValue("br"), attributes.getValue("bg"), attributes.getValue("bb"), attributes.getValue("ba"));
        mapLocalita.getLast().etichettaLocalita.foreground = getColore(attributes.getValue("fr"), attributes.getValue("fg"), attributes.getValue("fb"), attributes.getValue("fa"));
        mapLocalita.getLast().etichettaLocalita.border = getColore(attributes.getValue("bordr"), attributes.getValue("bordg"), attributes.getValue("bordb"), attributes.getValue("borda"));
        
        int size = Integer.parseInt(attributes.getValue("fontSize"));
        boolean bold = Boolean.parseBoolean(attributes.getValue("fontBold"));
        boolean italic = Boolean.parseBoolean(attributes.getValue("fontItalic"));
        String fontName = attributes.getValue("fontName");
        
        // Bold adds 1, which equals Font.BOLD, and italic adds Font.ITALIC (2). So bold and italic
        // together give 3, which is BOLD|ITALIC.
        int style = Font.PLAIN;
        
        if (bold) style++;
        if (italic) style += Font.ITALIC;
        
        // The label offset relative to the locality, later applied through posiziona.
        mapLocalita.getLast().etichettaLocalita.coordinateRelative = new Point2D.Double(Double.parseDouble(attributes.getValue("x")), Double.parseDouble(attributes.getValue("y")));
        mapLocalita.getLast().etichettaLocalita.font = new Font(fontName, style, size);
        mapLocalita.getLast().etichettaLocalita.isMostraOmbra = Boolean.parseBoolean(attributes.getValue("mostraOmbra"));
        mapLocalita.getLast().etichettaLocalita.isMostraSfondo = Boolean.parseBoolean(attributes.getValue("mostraSfondo"));
        mapLocalita.getLast().etichettaLocalita.angolo = Double.parseDouble(attributes.getValue("angolo"));
        break;
      }
            
      case "Arco":
        listaArchi.addLast(new Arco());
        listaArchi.getLast().id = attributes.getValue("id");
        listaArchi.getLast().progressivo = Integer.parseInt(attributes.getValue("progressivo"));
        listaArchi.getLast().refLinea = attributes.getValue("refLinea");
        listaArchi.getLast().refLocSrc = attributes.getValue("refLocSrc");
        listaArchi.getLast().refLocDst = attributes.getValue("refLocDst");
        break;
      
      case "VerticeArco":
        // Vertices are appended to the last Arco, so file order becomes the polyline order. A
        // VerticeArco before any Arco makes getLast throw NoSuchElementException.
        listaArchi.getLast().vertici.addLast(new VerticeArco());
        listaArchi.getLast().vertici.getLast().latitudine = Double.parseDouble(attributes.getValue("latitudine"));
        listaArchi.getLast().vertici.getLast().longitudine = Double.parseDouble(attributes.getValue("longitudine"));
        break;
      
      case "VerticeArcoLocalita":
      {
        VerticeArcoLocalita v = new VerticeArcoLocalita();
        
        // valueOf throws IllegalArgumentException for a name that is not a LatoStazione constant.
        // The map is keyed by refArco, so a second entry for the same arc replaces the first.
        v.lato = DatiArcoLocalita.LatoStazione.valueOf(attributes.getValue("lato"));
        v.refArco = attributes.getValue("refArco");
        v.posizione = Integer.parseInt(attributes.getValue("posizione"));
        
        mapLocalita.getLast().mapVerticiArcoLocalita.put(v.refArco, v);
        break;
      }
      case "NomeLinea":
      {
        // Keyed by the refTipoCodice attribute string. These descriptions are the only thing later
        // used to match a file line to a layer line.
        mapLinee.getLast().mappaDescrizioni.put(attributes.getValue("refTipoCodice"), attributes.getValue("descrizione"));
        break;
      }
            
      case "NomeLocalita":
      {
        mapLocalita.getLast().mappaDescrizioni.put(attributes.getValue("refTipoCodice"), attributes.getValue("descrizione"));
        break;
      }
            
      // Container elements carry no data of their own.
      case "InfrastrutturaGeografica":
      case "Treno":
      case "TipiCodice":
      default:
        break;
    }
  }
  
  /**
   * Each component is parsed as an int. Color throws IllegalArgumentException for a value outside
   * 0..255.
   */
  private Color getColore(String r, String g, String b, String a) 
  {
    return new Color(Integer.parseInt(r), Integer.parseInt(g), Integer.parseInt(b), Integer.parseInt(a));
  }
  
  private class TipoCodice 
  {
    String id;
    String nome;
  }

  
  /**
   * Holder for one Localita element and its children, before it is matched to the layer.
   */
  private class Localita 
  {
    String id;
    double angolo;
    Map<String, String> mappaDescrizioni = new HashMap<String, String>();
    EtichettaLocalita etichettaLocalita = new EtichettaLocalita();
    /**
     * Keyed by the file's arc id. elaboraDatiCaricati translates that id into a layer arc id
     * through mapRefIdArco.
     */
    Map<String, VerticeArcoLocalita> mapVerticiArcoLocalita = new HashMap<String, VerticeArcoLocalita>();
  }
  
  private class EtichettaLocalita 
  {
    Point2D.Double coordinateRelative;
    Font font;
    boolean isMostraSfondo;
    boolean isMostraOmbra;
    Color background;
    Color foreground;
    Color border;
    double angolo;
  }
  
  /**
   * refLinea, refLocSrc and refLocDst hold ids as written in the file. progressivo is compared
   * with the matching layer arc's progressivo.
   */
  private class Arco 
  {
    String id;
    String refLinea;
    String refLocSrc;
    String refLocDst;
    int progressivo;
    LinkedList<VerticeArco> vertici = new LinkedList<VerticeArco>();
  }
  
  private class VerticeArco 
  {
    double latitudine;
    double longitudine;
  }
  
  /**
   * Inside GestoreXML this simple name shadows com.cymelia.graforete2.VerticeArcoLocalita, so
   * salva must use the fully qualified name.
   */
  private class VerticeArcoLocalita 
  {
    int posizione;
    DatiArcoLocalita.LatoStazione lato;
    String refArco;
  }
  
  private class Linea 
  {
    String id;
    Map<String, String> mappaDescrizioni = new HashMap<String, String>();
  }
  
  /**
   * The text bundle for the current language is loaded first. If it is missing, or its
   * VersioneProgramma differs from the running program's version, System.exit(0) ends the process
   * before any parsing. Parse and processing exceptions propagate to the caller.
   */
  static LinkedList<String> carica(File file, LayerInfrastruttura li) throws Exception 
  {
    ResourceBundle testi = null;
    
    try
    {
      testi = ResourceBundle.getBundle("com.cymelia.graforete2.testi", TrenoMain.lingua);
      
      if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
        System.exit(0);
    }
    catch (MissingResourceException e)
    {
      System.exit(0);
    }

    GestoreXML gestore = new GestoreXML();
    SAXParserFactory spfac = SAXParserFactory.newInstance();
    // Documents containing a DOCTYPE declaration are rejected, so no DTD is processed. setFeature
    // throws if the parser does not recognise this feature.
    spfac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    SAXParser sp = spfac.newSAXParser();
    
    sp.parse(file.getCanonicalPath(), gestore);
    
    // The handler now holds everything read from the file; from here on only the static processing
    // uses it.
    return elaboraDatiCaricati(gestore, li, testi);
  }
  
  /**
   * Parses the whole file into a throwaway handler, but only the scenario hash is used. Any
   * exception, including a parse error or a null hash from the layer, yields false.
   */
  static boolean scansiona(File file, LayerInfrastruttura li)
  {
    GestoreXML handler = new GestoreXML();
    
    try
    {    
      SAXParserFactory spfac = SAXParserFactory.newInstance();
      spfac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      SAXParser sp = spfac.newSAXParser();
      
      sp.parse(file.getCanonicalPath(), handler);
      
      return li.con.hashCodeScenario().equals(handler.hashCodeScenario);
    }
    catch (Exception ex)
    {
      return false;
    }
  }

  /**
   * Applies the parsed data to the layer in this order: localities and lines are matched, locality
   * styles are set, arc vertices are replaced, arc ids are mapped, and finally arc attachment
   * positions are restored. Returns one or more messages for each file arc, on a matched line,
   * that is missing or whose progressivo changed.
   */
  private static LinkedList<String> elaboraDatiCaricati(GestoreXML gestore, LayerInfrastruttura layerInfrastruttura, ResourceBundle testi) 
  {
    // refTipoCodice becomes the descrizione of the layer's active code type, but only if some
    // TipoCodice read from the file has an id equal to it. Otherwise it stays null, and the line
    // name is then left out of the missing-arc messages.
    String refTipoCodice = null;
    
    for (IDatiTipoCodice dtc : layerInfrastruttura.interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice())
    {
      if (dtc == layerInfrastruttura.getTipoCodice())
      {
        for (TipoCodice t : gestore.listaTipiCodice)
        {
          if (t.id.equals(dtc.getDescrizione()))
            refTipoCodice = dtc.getDescrizione();
        }
      }
    }
    
    // Collects the user-facing messages returned to the caller.
    LinkedList<String> res = new LinkedList<String>();
    
    // Crea le varie strutture dati di supporto
    Map<String, LocalitaInfrastruttura> mapRefLocalitaInfrastruttura = new HashMap<String, LocalitaInfrastruttura>();
    // Reverse of mapRefLocalitaInfrastruttura: layer locality id to file locality id. If two file
    // localities match the same layer locality, the later one wins.
    Map<Integer, String> mapIdLocalitaRefLocalita = new HashMap<Integer, String>();
    // File line id to layer line id.
    Map<String, Integer> mapRefIdLinea = new HashMap<String, Integer>();
    // File arc id to layer arc id. Filled only when the endpoints and progressivo all agree.
    Map<String, Integer> mapRefIdArco = new HashMap<String, Integer>();
    
    // A file locality matches the first layer locality, in map iteration order, whose descriptions
    // contain any of its descriptions, whatever the code type. For example, file {"1":"Roma"}
    // matches a layer locality holding "Roma" under any key. Unmatched localities are ignored.
    for (Localita l : gestore.mapLocalita.values()) 
    {
      boolean trovata = false;
      
      for (LocalitaInfrastruttura li : layerInfrastruttura.mapLocalitaInfrastruttura.values())
      {
        for (String s : l.mappaDescrizioni.values())
        {
          if (li.dl.mappaDescrizioni.containsValue(s))
          {
            mapRefLocalitaInfrastruttura.put(l.id, li);
            mapIdLocalitaRefLocalita.put(li.dl.idLocalita, l.id);
            
            trovata = true;
            
            // The inner break leaves the description loop, and the trovata check then leaves the
            // layer loop, so only the first match is kept.
            break;
          }
        }
        
        if (trovata) break;
      }
    }
    
    // Lines are matched the same way, and the layer id comes from getID.
    for (Linea l : gestore.mapLinee.values()) 
    {
      boolean trovata = false;
      
      for (DatiLinea dl : layerInfrastruttura.mapLinee.values())
      {
        for (String s : l.mappaDescrizioni.values())
        {
          if (dl.mappaDescrizioni.containsValue(s))
          {
            mapRefIdLinea.put(l.id, dl.getID());
            
            trovata = true;
            
            break;
          }
        }
        
        if (trovata) break;
      }
    }
    
    // Copies the angle and label style onto each matched locality.
    for (Localita l : gestore.mapLocalita.values()) 
    {
      if (mapRefLocalitaInfrastruttura.containsKey(l.id))
      {
        LocalitaInfrastruttura li = mapRefLocalitaInfrastruttura.get(l.id);
        
        li.setAngolo(l.angolo);
        li.eli.setFont(l.etichettaLocalita.font);
        li.eli.setAngolo(l.etichettaLocalita.angolo);
        li.eli.mostraOmbra = l.etichettaLocalita.isMostraOmbra;
        li.eli.mostraSfondo = l.etichettaLocalita.isMostraSfondo;
        li.eli.backgroundColor = l.etichettaLocalita.background;
        li.eli.foregroundColor = l.etichettaLocalita.foreground;
        li.eli.borderColor = l.etichettaLocalita.border;
        // Every matched Localita element needs an EtichettaLocalita child. Without one,
        // coordinateRelative is null here and this line throws NullPointerException.
        li.eli.posiziona(l.etichettaLocalita.coordinateRelative.x, l.etichettaLocalita.coordinateRelative.y);
      }
    }
    
    // First pass over file arcs on matched lines. Each layer arc on the same line is checked, and
    // it counts only when its endpoints map back to the file's source and destination ids in the
    // same direction. So a file arc A→B never matches a layer arc B→A. File arcs on unmatched
    // lines produce no message.
    for (Arco a : gestore.listaArchi)
    {
      if (mapRefIdLinea.containsKey(a.refLinea))
      {
        int idLinea = mapRefIdLinea.get(a.refLinea);
        boolean trovato = false;
        
        for (DatiArco dal : layerInfrastruttura.interfacciaOrario.getInfrastruttura().mapArchi().values())
        {
          // idLinea is compared by equals with the autoboxed int.
          if ((dal.idLinea != null) && dal.idLinea.equals(idLinea))
          {
            DatiArco da = layerInfrastruttura.interfacciaOrario.getInfrastruttura().mapArchi().get(dal.idArco);
            
            if (mapIdLocalitaRefLocalita.containsKey(da.idLocalitaProvenienza) && mapIdLocalitaRefLocalita.containsKey(da.idLocalitaDestinazione))
            {
              String refLocSrc = mapIdLocalitaRefLocalita.get(da.idLocalitaProvenienza);
              String refLocDst = mapIdLocalitaRefLocalita.get(da.idLocalitaDestinazione);
              
              if (a.refLocSrc.equals(refLocSrc) && a.refLocDst.equals(refLocDst))
              {
                trovato = true;
                
                // Each matching layer arc with a different progressivo adds its own message, so a
                // single file arc can produce several.
                if (a.progressivo != dal.progressivo)
                {
                  String descrizioneLinea = layerInfrastruttura.mapLinee.get(dal.idLinea).getDescrizione(layerInfrastruttura.getTipoCodice());
                                    
                  res.addLast(MessageFormat.format(testi.getString("GestoreXML.lineaCambiata"), descrizioneLinea));
                }                
                else
                {
                  if (layerInfrastruttura.mapArchiInfrastruttura.containsKey(dal.idArco))
                  {
                    ArcoInfrastruttura ai = layerInfrastruttura.mapArchiInfrastruttura.get(dal.idArco);
                    
                    // The arc's intermediate vertices are replaced by a new list built from the
                    // file.
                    ai.verticiIntermedi = getListaVerticiArco(ai, a.vertici);
                  }
                }
              }
            }
          }
        }
        
        // Builds the names used in the missing-arc message. With refTipoCodice set, the line name
        // comes from the file's NomeLinea. Endpoint names come first from the layer locality, then
        // from the file's NomeLocalita, and finally "#" followed by the layer id.
        if (!trovato)
        {
          String descrizioneLinea = null;
          String descrizioneLocSrc = null;
          String descrizioneLocDst = null;
          
          if (refTipoCodice != null)
          {
            // get cannot return null here, because mapRefIdLinea keys are ids taken from mapLinee.
            descrizioneLinea = gestore.mapLinee.get(a.refLinea).mappaDescrizioni.getOrDefault(refTipoCodice, null);
            
            LocalitaInfrastruttura locSrc = mapRefLocalitaInfrastruttura.getOrDefault(a.refLocSrc, null); 
            LocalitaInfrastruttura locDst = mapRefLocalitaInfrastruttura.getOrDefault(a.refLocDst, null);           
            
            descrizioneLocSrc = (locSrc == null) ? null : locSrc.dl.getDescrizione(layerInfrastruttura.getTipoCodice());
            descrizioneLocDst = (locDst == null) ? null : locDst.dl.getDescrizione(layerInfrastruttura.getTipoCodice());

            if (descrizioneLocSrc == null)
              descrizioneLocSrc = gestore.mapLocalita.get(a.refLocSrc).mappaDescrizioni.getOrDefault(refTipoCodice, null);
            
            if (descrizioneLocDst == null)
              descrizioneLocDst = gestore.mapLocalita.get(a.refLocDst).mappaDescrizioni.getOrDefault(refTipoCodice, null);
            
            // The "#" fallback applies only when the locality was matched in the layer.
            if ((descrizioneLocSrc == null) && (locSrc != null))
              descrizioneLocSrc = "#" + locSrc.dl.idLocalita;
            
            if ((descrizioneLocDst == null) && (locDst != null))
              descrizioneLocDst = "#" + locDst.dl.idLocalita;
          }
          else
          {
            LocalitaInfrastruttura locSrc = mapRefLocalitaInfrastruttura.getOrDefault(a.refLocSrc, null); 
            LocalitaInfrastruttura locDst = mapRefLocalitaInfrastruttura.getOrDefault(a.refLocDst, null);           
            
            descrizioneLocSrc = (locSrc == null) ? null : locSrc.dl.getDescrizione(layerInfrastruttura.getTipoCodice());
            descrizioneLocDst = (locDst == null) ? null : locDst.dl.getDescrizione(layerInfrastruttura.getTipoCodice());

            if ((descrizioneLocSrc == null) && (locSrc != null))
              descrizioneLocSrc = "#" + locSrc.dl.idLocalita;
            
            if ((descrizioneLocDst == null) && (locDst != null))
              descrizioneLocDst = "#" + locDst.dl.idLocalita;
          }
          
          // No line name and a missing endpoint give arcoNonTrovato1. A line name and a missing
          // endpoint give arcoNonTrovato2. Everything else gives arcoNonTrovato3, including a null
          // line name with both endpoints known, which MessageFormat prints as "null".
          if ((descrizioneLinea == null) && ((descrizioneLocSrc == null) || (descrizioneLocDst == null)))
            res.addLast(testi.getString("GestoreXML.arcoNonTrovato1"));
          else if ((descrizioneLinea != null) && ((descrizioneLocSrc == null) || (descrizioneLocDst == null)))
            res.addLast(MessageFormat.format(testi.getString("GestoreXML.arcoNonTrovato2"), descrizioneLinea));
          else
            res.addLast(MessageFormat.format(testi.getString("GestoreXML.arcoNonTrovato3"), descrizioneLinea, descrizioneLocSrc, descrizioneLocDst));
        }
      }
    }
    
    // Second pass with the same matching, but progressivo must also be equal. Arcs reported as
    // changed therefore get no mapping, and their attachment positions are not restored below.
    for (Arco a : gestore.listaArchi)
    {
      if (mapRefIdLinea.containsKey(a.refLinea))
      {
        int idLinea = mapRefIdLinea.get(a.refLinea);
        
        for (DatiArco dal : layerInfrastruttura.interfacciaOrario.getInfrastruttura().mapArchi().values())
        {
          if ((dal.idLinea != null) && dal.idLinea.equals(idLinea))
          {
            DatiArco da = layerInfrastruttura.interfacciaOrario.getInfrastruttura().mapArchi().get(dal.idArco);
            
            if (mapIdLocalitaRefLocalita.containsKey(da.idLocalitaProvenienza) && mapIdLocalitaRefLocalita.containsKey(da.idLocalitaDestinazione))
            {
              String refLocSrc = mapIdLocalitaRefLocalita.get(da.idLocalitaProvenienza);
              String refLocDst = mapIdLocalitaRefLocalita.get(da.idLocalitaDestinazione);
              
              if (a.refLocSrc.equals(refLocSrc) && a.refLocDst.equals(refLocDst) && (a.progressivo == dal.progressivo))
                mapRefIdArco.put(a.id, dal.idArco);
            }
          }
        }
      }
    }
    
    for (Localita l : gestore.mapLocalita.values())
    {
      LocalitaInfrastruttura li = mapRefLocalitaInfrastruttura.getOrDefault(l.id, null);      
      
      // Positions are restored for every locality matched in the infrastructure.
      if (li != null)
      {
        for (VerticeArcoLocalita v : l.mapVerticiArcoLocalita.values())
        {
          // v.refArco is a file arc id. Arcs without a layer mapping are skipped.
          Integer idArco = mapRefIdArco.getOrDefault(v.refArco, null);
          
          if (idArco != null)
          {
            // Keyed by layer arc id. The locality may have no entry for that arc.
            DatiArcoLocalita dal = li.mapArchiLocalita.getOrDefault(idArco, null);
            
            if (dal != null)
            {
              dal.lato = v.lato;
              dal.posizione = v.posizione;
            }
          }
        }
        
        // Called once per matched locality after its side and position values are written, even
        // when none were applied.
        li.sistemaPosizioniVerticiArcoLocalita();
      }
    }

    return res;
  }

  /**
   * Writes the XML through a SAX TransformerHandler in the element order that startElement reads.
   * Returns true on success. Any exception prints a stack trace and returns false, and the file
   * may be left partly written.
   */
  public static boolean salva(File file, LayerInfrastruttura layerInfrastruttura) 
  {
    TransformerHandler th = null;
    
    try 
    {
      StreamResult streamResult = new StreamResult(new FileOutputStream(file));
      
      SAXTransformerFactory tf = (SAXTransformerFactory)SAXTransformerFactory.newInstance();

      th = tf.newTransformerHandler();
      
      Transformer serializer = th.getTransformer();
      
      serializer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
      serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
      serializer.setOutputProperty(OutputKeys.INDENT, "yes");
      // The indent-amount key is a Xalan-specific output property, set to indent by 4 spaces.
      serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            
      th.setResult(streamResult);

      th.startDocument();
      
      AttributesImpl atts = new AttributesImpl();
            
      // The header is written as an XML comment before the root element. SAX comments never reach
      // startElement, so loading ignores it.
      String header = TrenoMain.trenoNaming.getExtendedXMLCopyrights();
      
      th.comment(header.toCharArray(), 0, header.length());
      
      atts.clear();
            
      th.startElement("", "", "InfrastrutturaGeografica", atts);
        
      // The version is written on Treno, but loading ignores Treno. carica checks the version only
      // against the text bundle.
      atts.addAttribute("", "", "version", "CDATA", TrenoMain.versioneProgramma);

      th.startElement("", "", "Treno", atts);
      th.endElement("", "", "Treno");

      atts.clear();
      
      // This hash is what scansiona later compares with the scenario.
      atts.addAttribute("", "", "hashcode", "CDATA", layerInfrastruttura.con.hashCodeScenario());
                
      th.startElement("", "", "Scenario", atts);
      th.endElement("", "", "Scenario");
      
      atts.clear();
      
      th.startElement("", "", "TipiCodice", atts);
      
      for (DatiTipoCodice dtc : layerInfrastruttura.interfacciaOrario.getDatiComuni().getTipiCodice().values())
      {
        atts.clear();
        
        // The numeric idTipoCodice is written as a string.
        atts.addAttribute("", "", "id", "CDATA", String.valueOf(dtc.idTipoCodice));
        atts.addAttribute("", "", "descrizione", "CDATA", dtc.descrizioneCodice);
        
        th.startElement("", "", "TipoCodice", atts);
        th.endElement("", "", "TipoCodice");
      }
      
      th.endElement("", "", "TipiCodice");
            
      for (DatiLinea dl : layerInfrastruttura.mapLinee.values())
      {
        atts.clear();
        
        // Line ids are the layer's own ids. On load they are used only as keys, while matching
        // relies on the NomeLinea descriptions.
        atts.addAttribute("", "", "id", "CDATA", String.valueOf(dl.getID()));
        
        th.startElement("", "", "Linea", atts);
        
        for (Entry<Integer, String> e : dl.mappaDescrizioni.entrySet())
        {
          // Code types with no description are not written.
          if (e.getValue() == null) continue;
          
          atts.clear();
          
          atts.addAttribute("", "", "refTipoCodice", "CDATA", String.valueOf(e.getKey()));
          atts.addAttribute("", "", "descrizione", "CDATA", e.getValue());
                    
          th.startElement("", "", "NomeLinea", atts);
          th.endElement("", "", "NomeLinea");
        }
        
        th.endElement("", "", "Linea");
      }
      
      atts.clear();
            
      for (LocalitaInfrastruttura li : layerInfrastruttura.mapLocalitaInfrastruttura.values())
      {
        // A locality is skipped when en is null or isCoordinateCalcolate() is true. On load, such
        // a locality finds no entry and keeps its current settings.
        if ((li.en == null) || li.isCoordinateCalcolate()) continue;
        
        atts.clear();
        
        // This id is the layer locality id, the same value written as refLocSrc/refLocDst on Arco
        // below. That shared id lets the loader match saved arcs back to their endpoints.
        atts.addAttribute("", "", "id", "CDATA", String.valueOf(li.dl.idLocalita));
        atts.addAttribute("", "", "angolo", "CDATA", String.valueOf(li.getAngolo()));
        
        th.startElement("", "", "Localita", atts);
                
        atts.clear();
        
        atts.addAttribute("", "", "angolo", "CDATA", String.valueOf(li.eli.getAngolo()));
        atts.addAttribute("", "", "mostraOmbra", "CDATA", String.valueOf(li.eli.mostraOmbra));
        atts.addAttribute("", "", "mostraSfondo", "CDATA", String.valueOf(li.eli.mostraSfondo));
        // Each colour is written as four 0..255 integers, which getColore reads back.
        atts.addAttribute("", "", "br", "CDATA", String.valueOf(li.eli.backgroundColor.getRed()));
        atts.addAttribute("", "", "bg", "CDATA", String.valueOf(li.eli.backgroundColor.getGreen()));
        atts.addAttribute("", "", "bb", "CDATA", String.valueOf(li.eli.backgroundColor.getBlue()));
        atts.addAttribute("", "", "ba", "CDATA", String.valueOf(li.eli.backgroundColor.getAlpha()));
        atts.addAttribute("", "", "fr", "CDATA", String.valueOf(li.eli.foregroundColor.getRed()));
        atts.addAttribute("", "", "fg", "CDATA", String.valueOf(li.eli.foregroundColor.getGreen()));
        atts.addAttribute("", "", "fb", "CDATA", String.valueOf(li.eli.foregroundColor.getBlue()));
        atts.addAttribute("", "", "fa", "CDATA", String.valueOf(li.eli.foregroundColor.getAlpha()));
        atts.addAttribute("", "", "bordr", "CDATA", String.valueOf(li.eli.borderColor.getRed()));
        atts.addAttribute("", "", "bordg", "CDATA", String.valueOf(li.eli.borderColor.getGreen()));
        atts.addAttribute("", "", "bordb", "CDATA", String.valueOf(li.eli.borderColor.getBlue()));
        atts.addAttribute("", "", "borda", "CDATA", String.valueOf(li.eli.borderColor.getAlpha()));
        // The label offsets are read back as coordinateRelative.x and coordinateRelative.y.
        atts.addAttribute("", "", "x", "CDATA", String.valueOf(li.eli.getOffsetX()));
        atts.addAttribute("", "", "y", "CDATA", String.valueOf(li.eli.getOffsetY()));
        // Only fontSize, fontBold, fontItalic and fontName are used to rebuild the Font on load.
        atts.addAttribute("", "", "fontSize", "CDATA", String.valueOf(li.eli.getFont().getSize()));
        atts.addAttribute("", "", "fontFamily", "CDATA", String.valueOf(li.eli.getFont().getFamily()));
        atts.addAttribute("", "", "fontBold", "CDATA", String.valueOf(li.eli.getFont().isBold()));
        atts.addAttribute("", "", "fontItalic", "CDATA", String.valueOf(li.eli.getFont().isItalic()));
        atts.addAttribute("", "", "fontName", "CDATA", String.valueOf(li.eli.getFont().getFontName()));
                  
        th.startElement("", "", "EtichettaLocalita", atts);
        
        atts.clear();
        
        th.endElement("", "", "EtichettaLocalita");
        
        for (Entry<Integer, String> e : li.dl.mappaDescrizioni.entrySet())
        {
          if (e.getValue() == null) continue;
          
          atts.clear();
          
          atts.addAttribute("", "", "refTipoCodice", "CDATA", String.valueOf(e.getKey()));
          atts.addAttribute("", "", "descrizione", "CDATA", e.getValue());
                    
          th.startElement("", "", "NomeLocalita", atts);
          th.endElement("", "", "NomeLocalita");
        }
        
        // Writes one entry per attached arc, using the DatiArcoLocalita found through the arc's
        // layer id.
        for (com.cymelia.graforete2.VerticeArcoLocalita v : li.mapVerticiArchi.values())
        {
          atts.clear();
        
          DatiArcoLocalita dal = li.mapArchiLocalita.get(v.ai.da.idArco);
          
          // String.valueOf calls the enum's toString, and the loader parses that text back with
          // LatoStazione.valueOf.
          atts.addAttribute("", "", "lato", "CDATA", String.valueOf(dal.lato));
          atts.addAttribute("", "", "posizione", "CDATA", String.valueOf(dal.posizione));
          // refArco is the layer arc id, equal to the Arco id written below. On load it is
          // translated through mapRefIdArco.
          atts.addAttribute("", "", "refArco", "CDATA", String.valueOf(dal.idArco));
                    
          th.startElement("", "", "VerticeArcoLocalita", atts);
          th.endElement("", "", "VerticeArcoLocalita");
        }
        
        th.endElement("", "", "Localita");
      }

      for (ArcoInfrastruttura ai : layerInfrastruttura.mapArchiInfrastruttura.values())
      {
        // Arcs without a line are not written, because loading can match arcs only through their
        // line.
        if (ai.da.idLinea == null) continue;
                
        atts.clear();
        
        atts.addAttribute("", "", "id", "CDATA", String.valueOf(ai.da.idArco));
        atts.addAttribute("", "", "progressivo", "CDATA", String.valueOf(ai.da.progressivo));
        atts.addAttribute("", "", "refLinea", "CDATA", String.valueOf(ai.da.idLinea));
        // The endpoints are written as layer locality ids, the same ids as the Localita elements
        // above.
        atts.addAttribute("", "", "refLocSrc", "CDATA", String.valueOf(ai.da.idLocalitaProvenienza));
        atts.addAttribute("", "", "refLocDst", "CDATA", String.valueOf(ai.da.idLocalitaDestinazione));
        
        th.startElement("", "", "Arco", atts);
        
        for (VerticeArcoInfrastruttura v : ai.verticiIntermedi)
        {
          atts.clear();
          
          // Each vertex's en value is converted back to latitude/longitude through the layer, the
          // inverse of getEastNorthing in getListaVerticiArco.
          atts.addAttribute("", "", "latitudine", "CDATA", String.valueOf(layerInfrastruttura.getLatitudine(v.en)));
          atts.addAttribute("", "", "longitudine", "CDATA", String.valueOf(layerInfrastruttura.getLongitudine(v.en)));
          
          th.startElement("", "", "VerticeArco", atts);    
          th.endElement("", "", "VerticeArco");
        }
        
        th.endElement("", "", "Arco");
      }
      
      th.endElement("", "", "InfrastrutturaGeografica");

      // endDocument completes the output. An exception before this point goes to the catch block.
      th.endDocument();
          
      return true;
    } 
    catch (Exception ex) 
    {
      ex.printStackTrace();
      
      return false;
    }
  }
}
