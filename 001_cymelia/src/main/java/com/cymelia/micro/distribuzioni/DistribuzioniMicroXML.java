/*
 * Reads and writes the XML project file whose root element is "treno", either plain or
 * GZIP-compressed depending on a ".gz" suffix. The constructor parses an existing file into the
 * shared DOM field doc and keeps it only when the root is "treno" with version 2 or 3. Given no
 * file, it builds a fresh empty "treno" document instead. The read methods then walk that DOM:
 * scalar settings come from "param" children of "environment", while train groups, distributions,
 * assignments and driver performance data come from their own sections under the root.
 * scriviSalvataggioXML finds or creates each section, empties it, refills it from the caller's
 * data and serializes doc to disk, with parentDirectory anchoring the relative paths stored in the
 * file.
 */
package com.cymelia.micro.distribuzioni;

import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.UtilitaArrotondamento;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DistribuzioniMicroXML
{
	/**
	 * Absolute directory of the loaded or saved file. toRelative and toAbsolute resolve stored
	 * paths against it. It is set by the constructor for an existing file and at the start of
	 * scriviSalvataggioXML, and is not set for a document built from nothing until the first save.
	 */
	private String parentDirectory;
	/**
	 * The parsed or freshly built DOM that every read and write method works on. It is null when
	 * the constructor rejected or failed to load the file, and several readers test for that and
	 * return null at once.
	 */
	private Document doc;
	/**
	 * Value of the root element's version attribute, parsed as a decimal integer; the constructor
	 * keeps the document only when it is 2 or 3.
	 */
	private int versioneFile;
	/**
	 * Localized texts, used for the warning dialog about unknown train numbers and handed to
	 * ColumnDescriptor to obtain the peak, off-peak and driver-performance descriptors.
	 */
	private ResourceBundle testi;
	
	public DistribuzioniMicroXML(File file, ResourceBundle testi)
	{
		this.testi = testi;
		if (file != null)
		{
			try
			{
				if (!file.exists())
					return;
				// The parent directory is recorded before parsing so that the relative paths read
				// later from the environment section can be resolved against it.
				parentDirectory = file.getParentFile().getAbsolutePath();
				// createInputStream(File) picks GZIP decompression from the file name suffix, so a
				// compressed project must keep its ".gz" name to be parsed.
				InputStream fis = createInputStream(file);
				DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance(); 
				//niente entità esterne nel file letto
				fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
				fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// Besides the two entity features above, this stops the parser from loading an
				// external DTD that the file may name.
				fact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder builder = fact.newDocumentBuilder();
				doc = builder.parse(fis);
				Node node = doc.getDocumentElement();
				String root = node.getNodeName();
				// A file whose root element is not "treno" is rejected: the stream is closed and
				// doc is set back to null, so the readers see no document.
				if (!root.equals("treno"))
				{
					fis.close();
					doc = null;
					return;
				}
				
				versioneFile = Integer.parseInt(node.getAttributes().getNamedItem("version").getNodeValue());
				// Only versions 2 and 3 are accepted. For any other number, such as 1 or 4, the
				// stream is closed and the document is discarded by setting doc to null.
				if (versioneFile == 2 || versioneFile == 3)
				{
					fis.close();
				}
				else
				{
					fis.close();
					doc = null;
				}
			}
			catch (FileNotFoundException ex)
			{
				// Each caught failure is logged to the "mainLogger" logger and leaves doc null, so
				// callers learn of a failed load only through the null results of the readers that
				// check doc.
				Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
				doc = null;
			}
			catch (DOMException ex)
			{
				Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
				doc = null;
			}
			catch (IOException ex)
			{
				Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
				doc = null;
			}
			catch (ParserConfigurationException ex)
			{
				Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
				doc = null;
			}
			catch (SAXException ex)
			{
				Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
				doc = null;
			}
		}
		else
		{
			//nuovo documento
			try
			{
				DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance(); 
				DocumentBuilder builder = fact.newDocumentBuilder();
				doc = builder.newDocument();
				Comment comment = doc.createComment(TrenoMain.trenoNaming.getExtendedXMLCopyrights());
				doc.appendChild(comment);
				Element root = doc.createElement("treno");
				// New documents are stamped version 3, the higher of the two versions the
				// constructor accepts on load.
				root.setAttribute("version","3");
				doc.appendChild(root);
			}
			catch (ParserConfigurationException ex)
			{
				Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
				doc = null;
			}
		}
	}
	
	/**
	 * Same choice as the File overload, but decided on the whole path string: a name ending in
	 * ".gz" is read through GZIPInputStream, any other name as plain bytes.
	 */
	private static InputStream createInputStream(String fileName) throws IOException
	{
		File f = new File(fileName);
		if (fileName.endsWith(".gz"))
			return new GZIPInputStream(new FileInputStream(f));
		else
			return new FileInputStream(f);
	}
	
	
	/* Creates an output stream for a file of which a path is given.
	Automatically applies a GZIP filter if the file path ends in .gz */
	protected static OutputStream createOutputStream(String fileName) throws IOException
	{
		File f = new File(fileName);
		// The suffix test is case-sensitive, so a name ending in ".GZ" is written uncompressed.
		if (fileName.endsWith(".gz"))
			return new GZIPOutputStream(new FileOutputStream(new File(fileName)));
		else
			return new FileOutputStream(f);
	}
	
	/**
	 * Used by the constructor. A name ending in ".gz" is wrapped in GZIPInputStream, any other is
	 * read directly from disk.
	 */
	private static InputStream createInputStream(File f) throws IOException
	{
		if (f.getName().endsWith(".gz"))
			return new GZIPInputStream(new FileInputStream(f));
		else
			return new FileInputStream(f);
	}
	
	/**
	 * Output counterpart of the File overload. A ".gz" name gets a GZIPOutputStream, and the
	 * caller must close the returned stream so the GZIP trailer is written.
	 */
	protected static OutputStream createOutputStream(File f) throws IOException
	{
		if (f.getName().endsWith(".gz"))
			return new GZIPOutputStream(new FileOutputStream(f));
		else
			return new FileOutputStream(f);
	}
	
	/**
	 * Finds the "distribution" element whose name attribute equals distribuzioneScelta and copies
	 * its "step" children into a DatiDistribuzione, keyed by each step's rounded from value.
	 * Returns null when doc is null or no distribution has that name. If several distributions
	 * share the name, the last one in document order is used.
	 */
	public DatiDistribuzione leggiDistribuzioneLineareATratti(String distribuzioneScelta)
	{
		if (doc == null)
			return null;
		Node distribuzioneSel = null;
		Node distributions = null;
		NodeList nl1 = doc.getChildNodes();
		for (int x = 0; x < nl1.getLength(); x++)
		{
			Node root = nl1.item(x);
			if (root.getNodeName().equals("treno"))
			{
				NodeList nl2 = root.getChildNodes();
				for (int y = 0; y < nl2.getLength(); y++)
				{
					Node n2 = nl2.item(y);
					if (n2.getNodeName().equals("distributions"))
						distributions = n2;
				}
				// A root without a "distributions" section gets an empty one created and appended,
				// so even this read can add an element to doc.
				if (distributions == null)
				{
					distributions = doc.createElement("distributions");
					root.appendChild(distributions);
				}
			}
		}
		NodeList nl2 = distributions.getChildNodes();
		for (int x = 0; x < nl2.getLength(); x++)
		{
			Node distribution = nl2.item(x);
			if (distribution.getNodeName().equals("distribution"))
			{
				NamedNodeMap attrib = distribution.getAttributes();
				try
				{
					// A distribution without a name attribute makes getNamedItem return null and
					// the resulting NullPointerException is swallowed, so that element is simply
					// skipped.
					if (attrib.getNamedItem("name").getNodeValue().equals(distribuzioneScelta))
						distribuzioneSel = distribution;
				}
				catch (NullPointerException e)
				{
				}
			}
		}
		if (distribuzioneSel != null)
		{
			int arrotondamento = Integer.MAX_VALUE;
			DatiDistribuzione distr = new DatiDistribuzione();
			NodeList nl3 = distribuzioneSel.getChildNodes();
			for (int x = 0; x < nl3.getLength(); x++)
			{
				Node step = nl3.item(x);
				if (step.getNodeName().equals("step"))
				{
					NamedNodeMap attrib = step.getAttributes();
					try
					{
						// from and to are parsed as floats and rounded to the nearest int, so
						// "2.5" becomes 3 and "10.0" becomes 10; the step's value, by contrast,
						// must be an integer string.
						int from = Math.round(Float.parseFloat(attrib.getNamedItem("from").getNodeValue()));
						int to = Math.round(Float.parseFloat(attrib.getNamedItem("to").getNodeValue()));
						arrotondamento = Math.min(arrotondamento, to - from);
						int value = Integer.parseInt(attrib.getNamedItem("value").getNodeValue());
						
						// Each step is stored under its from key. Any exception while reading a
						// step, such as a missing attribute or a non-numeric value, drops only
						// that step and the loop continues.
						distr.percentualiDistribuzione.put(from, value);
					}
					catch (Exception e)
					{
					}
				}
			}
			return distr;
		}
		return null;
	}

	/**
	 * True only when the environment has a param named "simType" whose value is exactly
	 * "stochastic"; a missing param or any other value, such as "deterministic", gives false. The
	 * first simType param met decides the result.
	 */
	public boolean leggiIsStochastic()
	{
		Node root = doc.getDocumentElement();
		NodeList nl1 = root.getChildNodes();
		for (int x=0; x<nl1.getLength(); x++)
		{
			Node n1 = nl1.item(x);
			if (n1.getNodeName().equals("environment"))
			{
				NodeList nl2 = n1.getChildNodes();
				for (int y=0; y<nl2.getLength(); y++)
				{
					Node n2 = nl2.item(y);
					if (n2.getNodeName().equals("param"))
					{
						NamedNodeMap nnm = n2.getAttributes();
						String name = nnm.getNamedItem("name").getNodeValue();
						String val = nnm.getNamedItem("value").getNodeValue();
						if (name.equals("simType"))
						{
							try
							{
								return val.equals("stochastic");
							}
							catch (Exception e)
							{
								return false;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the value of the first "setSim" environment param, or the empty string when there is
	 * none.
	 */
	public String leggiSetSimulazione()
	{
		Node root = doc.getDocumentElement();
		NodeList nl1 = root.getChildNodes();
		for (int x = 0; x < nl1.getLength(); x++)
		{
			Node n1 = nl1.item(x);
			if (n1.getNodeName().equals("environment"))
			{
				NodeList nl2 = n1.getChildNodes();
				for (int y = 0; y < nl2.getLength(); y++)
				{
					Node n2 = nl2.item(y);
					if (n2.getNodeName().equals("param"))
					{
						NamedNodeMap nnm = n2.getAttributes();
						String name = nnm.getNamedItem("name").getNodeValue();
						String val = nnm.getNamedItem("value").getNodeValue();
						if (name.equals("setSim"))
							return val;
					}
				}
			}
		}
		return "";
	}

	/**
	 * Returns the "typeName" param, which scriviSalvataggioXML fills with the code type's
	 * description; the empty string when absent.
	 */
	public String leggiTipoCodice()
	{
		Node root = doc.getDocumentElement();
		NodeList nl1 = root.getChildNodes();
		for (int x = 0; x < nl1.getLength(); x++)
		{
			Node n1 = nl1.item(x);
			if (n1.getNodeName().equals("environment"))
			{
				NodeList nl2 = n1.getChildNodes();
				for (int y = 0; y < nl2.getLength(); y++)
				{
					Node n2 = nl2.item(y);
					if (n2.getNodeName().equals("param"))
					{
						NamedNodeMap nnm = n2.getAttributes();
						String name = nnm.getNamedItem("name").getNodeValue();
						String val = nnm.getNamedItem("value").getNodeValue();
						if (name.equals("typeName"))
							return val;
					}
				}
			}	
		}
		return "";
	}
	
	/**
	 * The date is stored as epoch milliseconds, as scriviEnvironmentVariables writes
	 * date.getTime(). A value that does not parse as a long, or a missing param, yields null; "0",
	 * for example, reads back as the epoch instant.
	 */
	public Date leggiData()
	{
		Node root = doc.getDocumentElement();
		NodeList nl1 = root.getChildNodes();
		for (int x = 0; x < nl1.getLength(); x++)
		{
			Node n1 = nl1.item(x);
			if (n1.getNodeName().equals("environment"))
			{
				NodeList nl2 = n1.getChildNodes();
				for (int y = 0; y < nl2.getLength(); y++)
				{
					Node n2 = nl2.item(y);
					if (n2.getNodeName().equals("param"))
					{
						NamedNodeMap nnm = n2.getAttributes();
						String name = nnm.getNamedItem("name").getNodeValue();
						String val = nnm.getNamedItem("value").getNodeValue();
						if (name.equals("date"))
						{
							try
							{
								return new Date(Long.parseLong(val));
							}
							catch (Exception e)
							{
								return null;
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * These wrappers each read one named environment param through the typed helpers below, which
	 * return null when the param is missing or cannot be parsed.
	 */
	public Integer leggiOraInizio()
	{
		return leggiValoreIntero("startTime");
	}
	
	public Integer leggiDurata()
	{
		return leggiValoreIntero("duration");
	}
	
	public Double leggiAdhesion()
	{
		return leggiValoreDouble("adhesion");
	}
	
	public Integer leggiDefaultTurnbackTime()
	{
		return leggiValoreIntero("defaultTurnbackTime");
	}
	
	/**
	 * Boolean.parseBoolean maps any text other than a case-insensitive "true" to false, so for
	 * these Boolean getters only a missing param gives null.
	 */
	public Boolean leggiRequirePlatforms()
	{
		return leggiValoreBooleano("requirePlatforms");
	}
	
	public Boolean leggiIsTimetableExport()
	{
		return leggiValoreBooleano("isExportTimetable");
	}
	
	public Boolean leggiIsRollingStockExport()
	{
		return leggiValoreBooleano("isExportRollingStock");
	}
	
	/**
	 * Reads the "isExportDistributions" key, which scriviEnvironmentVariables writes from its
	 * isExportSimulation flag.
	 */
	public Boolean leggiIsSimulationExport()
	{
		return leggiValoreBooleano("isExportDistributions");
	}
	
	/**
	 * Turns an absolute path inside parentDirectory into one relative to it before storing. Paths
	 * outside it and already relative paths are kept as given, and null or empty pass through
	 * unchanged. Example: with parent /p, /p/data/t.xml becomes data/t.xml while /q/t.xml stays
	 * absolute.
	 */
	private String toRelative(String path)
	{
		if (path == null || path.isEmpty())
			return path;
		Path maybeAbsolute = Paths.get(path);
		if (maybeAbsolute.isAbsolute())
		{
			Path parent = Paths.get(parentDirectory);
			// Path.startsWith compares whole name elements, so /pdata/t.xml is not treated as
			// lying inside /p.
			if (maybeAbsolute.startsWith(parent))
				return parent.relativize(maybeAbsolute).toString();
			else
				return maybeAbsolute.toString();
		}
		else
			return maybeAbsolute.toString();
	}
	
	/**
	 * Inverse of toRelative, used on read. Relative stored paths are resolved against
	 * parentDirectory, absolute ones are returned as they are, and null or empty pass through.
	 * Example: with parent /p, data/t.xml gives /p/data/t.xml.
	 */
	private String toAbsolute(String path)
	{
		if (path == null || path.isEmpty())
			return path;
		Path maybeRelative = Paths.get(path);
		if (maybeRelative.isAbsolute())
			return maybeRelative.toString();
		else
			return Paths.get(parentDirectory).resolve(path).toString();
	}
	
	/**
	 * The four path getters return paths ready to open, because the file stores a path relative to
	 * its own directory whenever the path lies under it.
	 */
	public String leggiTimetablePath()
	{
		return toAbsolute(leggiValoreStringa("timetablePath"));
	}
	
	public String leggiRollingStockPath()
	{
		return toAbsolute(leggiValoreStringa("rollingStockPath"));
	}
	
	/**
	 * Reads the "simulationPath" key, written at save time from the simulationPath argument.
	 */
	public String leggiDistributionsPath()
	{
		return toAbsolute(leggiValoreStringa("simulationPath"));
	}
	
	public String leggiFixesFilePath()
	{
		return toAbsolute(leggiValoreStringa("timeFixesPath"));
	}
	
	public Boolean leggiIsDelaysFromWTT()
	{
		return leggiValoreBooleano("delaysFromWTT");
	}
	
	public Boolean leggiIsSeedingEnabled()
	{
		return leggiValoreBooleano("isSeedingEnabled");
	}

	/**
	 * Returns the value of the first environment param named nomeParametro, or "" when it is
	 * missing. Any exception during the walk, including a param lacking its name or value
	 * attribute or a null doc, is caught and also gives "", so callers cannot tell absence from an
	 * empty stored value.
	 */
	private String leggiValoreStringa(String nomeParametro)
	{
		try
		{
			Node root = doc.getDocumentElement();
			NodeList nl1 = root.getChildNodes();
			for (int x = 0; x < nl1.getLength(); x++)
			{
				Node n1 = nl1.item(x);
				if (n1.getNodeName().equals("environment"))
				{
					NodeList nl2 = n1.getChildNodes();
					for (int y = 0; y < nl2.getLength(); y++)
					{
						Node n2 = nl2.item(y);
						if (n2.getNodeName().equals("param"))
						{
							NamedNodeMap nnm = n2.getAttributes();
							String name = nnm.getNamedItem("name").getNodeValue();
							String val = nnm.getNamedItem("value").getNodeValue();
							if (name.equals(nomeParametro))
								return val;
						}
					}
				}
			}
			return "";
		}
		catch (Exception e)
		{
			return "";
		}
	}
	
	/**
	 * Like leggiValoreStringa but parses the value with Integer.parseInt. A missing param,
	 * non-integer text such as "12.5", or any exception during the walk yields null.
	 */
	private Integer leggiValoreIntero(String nomeParametro)
	{
		try
		{
			Node root = doc.getDocumentElement();
			NodeList nl1 = root.getChildNodes();
			for (int x = 0; x < nl1.getLength(); x++)
			{
				Node n1 = nl1.item(x);
				if (n1.getNodeName().equals("environment"))
				{
					NodeList nl2 = n1.getChildNodes();
					for (int y = 0; y < nl2.getLength(); y++)
					{
						Node n2 = nl2.item(y);
						if (n2.getNodeName().equals("param"))
						{
							NamedNodeMap nnm = n2.getAttributes();
							String name = nnm.getNamedItem("name").getNodeValue();
							String val = nnm.getNamedItem("value").getNodeValue();
							if (name.equals(nomeParametro))
							{
								Integer intVal = null;
								try
								{
									intVal = Integer.parseInt(val);
									return intVal;
								}
								catch (Exception e)
								{
									return null;
								}
							}
						}
					}
				}
			}
			return null;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Parses the first matching param with Double.parseDouble, so "0.3" gives 0.3 while "abc" or a
	 * missing param gives null.
	 */
	private Double leggiValoreDouble(String nomeParametro)
	{
		Node root = doc.getDocumentElement();
		NodeList nl1 = root.getChildNodes();
		for (int x = 0; x < nl1.getLength(); x++)
		{
			Node n1 = nl1.item(x);
			if (n1.getNodeName().equals("environment"))
			{
				NodeList nl2 = n1.getChildNodes();
				for (int y = 0; y < nl2.getLength(); y++)
				{
					Node n2 = nl2.item(y);
					if (n2.getNodeName().equals("param"))
					{
						NamedNodeMap nnm = n2.getAttributes();
						String name = nnm.getNamedItem("name").getNodeValue();
						String val = nnm.getNamedItem("value").getNodeValue();
						if (name.equals(nomeParametro))
						{
							Double dVal = null;
							try
							{
								dVal = Double.parseDouble(val);
								return dVal;
							}
							catch (Exception e)
							{
								return null;
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns null only when no matching param exists. Otherwise "true" in any letter case gives
	 * true and every other text, including an empty one, gives false.
	 */
	private Boolean leggiValoreBooleano(String nomeParametro)
	{
		Node root = doc.getDocumentElement();
		NodeList nl1 = root.getChildNodes();
		for (int x = 0; x < nl1.getLength(); x++)
		{
			Node n1 = nl1.item(x);
			if (n1.getNodeName().equals("environment"))
			{
				NodeList nl2 = n1.getChildNodes();
				for (int y = 0; y < nl2.getLength(); y++)
				{
					Node n2 = nl2.item(y);
					if (n2.getNodeName().equals("param"))
					{
						NamedNodeMap nnm = n2.getAttributes();
						String name = nnm.getNamedItem("name").getNodeValue();
						String val = nnm.getNamedItem("value").getNodeValue();
						if (name.equals(nomeParametro))
						{
							Boolean bVal = null;
							try
							{
								bVal = Boolean.parseBoolean(val);
								return bVal;
							}
							catch (Exception e)
							{
								return null;
							}
						}
					}
				}
			}
		}
		return null;
	}	

	/**
	 * Builds one DatiTrainBundle per "group" element under trainGroups/category, in document
	 * order, from its groupId, its name, the enclosing category's name as folder, and its color.
	 * Returns null when doc is null and an empty list when there is no trainGroups section.
	 */
	public LinkedList<DatiTrainBundle> leggiGruppi()
	{
		if (doc == null)
			return null;
		Node root = doc.getDocumentElement();
		
		LinkedList<DatiTrainBundle> listaDatiGruppo = new LinkedList<DatiTrainBundle>();
		NodeList nl1 = root.getChildNodes();
		for (int x = 0; x < nl1.getLength(); x++)
		{
			Node n1 = nl1.item(x);
			if (n1.getNodeName().equals("trainGroups"))
			{
				NodeList nl2 = n1.getChildNodes();
				for (int y = 0; y < nl2.getLength(); y++)
				{
					Node n2 = nl2.item(y);
					if (n2.getNodeName().equals("category"))
					{
						NodeList nl3 = n2.getChildNodes();
						NamedNodeMap nnm2 = n2.getAttributes();
						String nomeFolder = nnm2.getNamedItem("name").getNodeValue();
						for (int z = 0; z < nl3.getLength(); z++)
						{
							Node n3 = nl3.item(z);
							if (n3.getNodeName().equals("group"))
							{
								NamedNodeMap nnm3 = n3.getAttributes();
								String nome = nnm3.getNamedItem("name").getNodeValue();
								// Each group needs name, groupId and color attributes. These
								// lookups run before the try below, so they are not covered by its
								// catch.
								Integer idGruppo = Integer.parseInt(nnm3.getNamedItem("groupId").getNodeValue());
								String colore = nnm3.getNamedItem("color").getNodeValue();
								DatiTrainBundle dg = new DatiTrainBundle(idGruppo);
								try
								{
									dg.nome = nome;
									dg.folder = nomeFolder;
									// The color is stored as "r, g, b" and each part is trimmed,
									// so "255, 0, 128" gives Color(255, 0, 128). A non-numeric
									// part stops parsing and leaves the remaining components at
									// 255: "10, x, 5" yields (10, 255, 255), and an empty string
									// yields white.
									String[] s = colore.split(",");
									int r = 255, g = 255, b = 255;
									try
									{
										r = Integer.parseInt(s[0].trim());
										g = Integer.parseInt(s[1].trim());
										b = Integer.parseInt(s[2].trim());
									}
									catch (NumberFormatException e)
									{
									}
									// A color with fewer than three parts or a component outside 0
									// to 255 makes the indexing or the Color constructor throw,
									// and the outer catch then leaves that group out of the list.
									dg.colore = new Color(r, g, b);
									listaDatiGruppo.add(dg);
								}
								catch (Exception e)
								{
									
								}
							}
						}
					}
				}
			}
		}
		return listaDatiGruppo;
	}

	/**
	 * Rebuilds the train-group tree under dmtn in three levels (category, group, train) and
	 * returns each placed train's IDTreno mapped to its leaf node. Train numbers are resolved
	 * through the timetable behind interfacciaOrario. Numbers that do not resolve are left out of
	 * both the tree and the map, and cause one warning dialog after the walk.
	 */
	protected Map<IDTreno, TrainBundlesTreeMutableTreeNode> leggiListeTreni(
		TrainBundlesTreeMutableTreeNode dmtn, InterfacciaOrario interfacciaOrario)
	{
		boolean invalidTrainNumberFound = false;
		Map<IDTreno, TrainBundlesTreeMutableTreeNode> mapTreni = new HashMap<IDTreno, TrainBundlesTreeMutableTreeNode>();
		
		Node root = doc.getDocumentElement();
		// Existing children are removed first, so calling this again replaces the tree instead of
		// appending to it.
		dmtn.removeAllChildren();
		NodeList nl1 = root.getChildNodes();
		for (int x = 0; x < nl1.getLength(); x++)
		{
			Node n1 = nl1.item(x);
			if (n1.getNodeName().equals("trainGroups"))
			{
				NodeList nl2 = n1.getChildNodes();
				for (int y = 0; y < nl2.getLength(); y++)
				{
					Node n2 = nl2.item(y);
					if (n2.getNodeName().equals("category"))
					{
						NamedNodeMap nnm2 = n2.getAttributes();
						TrainBundlesTreeMutableTreeNode dmtn2 = new TrainBundlesTreeMutableTreeNode(nnm2.getNamedItem("name").getNodeValue());
						dmtn.add(dmtn2);
						NodeList nl3 = n2.getChildNodes();
						for (int z = 0; z < nl3.getLength(); z++)
						{
							Node n3 = nl3.item(z);
							if (n3.getNodeName().equals("group"))
							{
								NamedNodeMap nnm3 = n3.getAttributes();
								TrainBundlesTreeMutableTreeNode dmtn3 = new TrainBundlesTreeMutableTreeNode(nnm3.getNamedItem("name").getNodeValue());
								// groupId is optional here; without it the group's train leaves
								// carry a null group id.
								Integer idGruppo = null;
								if (nnm3.getNamedItem("groupId") != null)
									idGruppo = Integer.parseInt(nnm3.getNamedItem("groupId").getNodeValue());
								dmtn2.add(dmtn3);
								NodeList nl4 = n3.getChildNodes();
								for (int w = 0; w < nl4.getLength(); w++)
								{
									Node n4 = nl4.item(w);
									if (n4.getNodeName().equals("train"))
									{
										NamedNodeMap nnm4 = n4.getAttributes();
										String numero = nnm4.getNamedItem("number").getNodeValue();
										// A null IDTreno means the number is not in the current
										// timetable, which only sets the flag for the dialog
										// below.
										IDTreno idTreno = interfacciaOrario.getTreni().getIDTrenoDaNumero(numero);
										if (idTreno != null)
										{
											TrainBundlesTreeMutableTreeNode dmtn4 = new TrainBundlesTreeMutableTreeNode(numero);
											dmtn4.setTreno(idGruppo, idTreno);
											dmtn3.add(dmtn4);
											
											mapTreni.put(idTreno, dmtn4);
										}
										else
											invalidTrainNumberFound = true;
									}
								}
							}
						}
					}
				}
			}
		}
		// The dialog appears at most once, however many invalid numbers were met; its text comes
		// from testi, and 4 is passed to TrenoOptionPane as the message type.
		if (invalidTrainNumberFound)
			TrenoOptionPane.showMessageDialog(null, testi.getString("Distribuzioni.numeriTreniNonValidiTrovati"),
				"", 4);
		return mapTreni;
	}
	
	/**
	 * Collects the same category/group/train hierarchy as plain strings into
	 * ComparableTrainGroups, without resolving numbers against a timetable, so unknown train
	 * numbers are kept too. Every group here must carry a groupId that parses as an integer.
	 */
	protected ComparableTrainGroups leggiListeTreniTestuali()
	{
		ComparableTrainGroups trainGroups = new ComparableTrainGroups();
		
		Node root = doc.getDocumentElement();
		NodeList nl1 = root.getChildNodes();
		for (int x = 0; x < nl1.getLength(); x++)
		{
			Node n1 = nl1.item(x);
			if (n1.getNodeName().equals("trainGroups"))
			{
				NodeList nl2 = n1.getChildNodes();
				for (int y = 0; y < nl2.getLength(); y++)
				{
					Node n2 = nl2.item(y);
					if (n2.getNodeName().equals("category"))
					{
						NamedNodeMap nnm2 = n2.getAttributes();
						String nomeFolder = nnm2.getNamedItem("name").getNodeValue();
						NodeList nl3 = n2.getChildNodes();
						for (int z = 0; z < nl3.getLength(); z++)
						{
							Node n3 = nl3.item(z);
							if (n3.getNodeName().equals("group"))
							{
								NamedNodeMap nnm3 = n3.getAttributes();
								String nomeBundle = nnm3.getNamedItem("name").getNodeValue();
								int idBundle = Integer.parseInt(nnm3.getNamedItem("groupId").getNodeValue());
								NodeList nl4 = n3.getChildNodes();
								for (int w = 0; w < nl4.getLength(); w++)
								{
									Node n4 = nl4.item(w);
									if (n4.getNodeName().equals("train"))
									{
										NamedNodeMap nnm4 = n4.getAttributes();
										String numero = nnm4.getNamedItem("number").getNodeValue();
										
										trainGroups.addValue(nomeFolder, nomeBundle, idBundle, numero);
									}
								}
							}
						}
					}
				}
			}
		}
		return trainGroups;
	}
	
	/**
	 * Maps each train number to the groupId of the group that contains it. A number listed in
	 * several groups ends up with the id of the last one in document order, because each HashMap
	 * put replaces the earlier value.
	 */
	public Map<String, Integer> apriListeTreni()
	{
		Node root = doc.getDocumentElement();
		Map<String, Integer> mapTreni = new HashMap<String, Integer>();
		NodeList nl1 = root.getChildNodes();
		for (int x = 0; x < nl1.getLength(); x++)
		{
			Node n1 = nl1.item(x);
			if (n1.getNodeName().equals("trainGroups"))
			{
				NodeList nl2 = n1.getChildNodes();
				for (int y = 0; y < nl2.getLength(); y++)
				{
					Node n2 = nl2.item(y);
					if (n2.getNodeName().equals("category"))
					{
						NodeList nl3 = n2.getChildNodes();
						for (int z = 0; z < nl3.getLength(); z++)
						{
							Node n3 = nl3.item(z);
							if (n3.getNodeName().equals("group"))
							{
								NamedNodeMap nnm3 = n3.getAttributes();
								NodeList nl4 = n3.getChildNodes();
								for (int w = 0; w < nl4.getLength(); w++)
								{
									Node n4 = nl4.item(w);
									if (n4.getNodeName().equals("train"))
									{
										NamedNodeMap nnm4 = n4.getAttributes();
										String numero = nnm4.getNamedItem("number").getNodeValue();
										Integer idGruppo = null;
										// The group's id is parsed again for every train, and a
										// group without groupId maps all its trains to null.
										if (nnm3.getNamedItem("groupId") != null)
											idGruppo = Integer.parseInt(nnm3.getNamedItem("groupId").getNodeValue());
										mapTreni.put(numero, idGruppo);
									}
								}
							}
						}
					}
				}
			}
		}
		return mapTreni;
	}
	
	/**
	 * Reads the "selection" entries that scriviGruppiStazioni writes into a map from statGroup id
	 * to name. Returns null when doc is null. As with the other section readers, an absent
	 * stationGroups element is first created empty.
	 */
	public Map<Integer, String> leggiGruppiStazioniSelezionati()
	{
		if (doc == null)
			return null;
		Map<Integer, String> idGruppiStazioni = new HashMap<Integer, String>();
		
		Node stations = null;
		NodeList nl1 = doc.getChildNodes();
		for (int x = 0; x < nl1.getLength(); x++)
		{
			Node root = nl1.item(x);
			if (root.getNodeName().equals("treno"))
			{
				NodeList nl2 = root.getChildNodes();
				for (int y = 0; y < nl2.getLength(); y++)
				{
					Node n2 = nl2.item(y);
					if (n2.getNodeName().equals("stationGroups"))
						stations = n2;
				}
				// Creating the section when it is missing lets the loop below run on an empty
				// child list instead of a null node.
				if (stations == null)
				{
					stations = doc.createElement("stationGroups");
					root.appendChild(stations);
				}
			}
		}
		NodeList nl2 = stations.getChildNodes();
		for (int x = 0; x < nl2.getLength(); x++)
		{
			Node assignment = nl2.item(x);
			if (assignment.getNodeName().equals("selection"))
			{
				NamedNodeMap attrib = assignment.getAttributes();
				try
				{
					// A missing or non-integer statGroup skips the entry, while a missing name
					// stores null under a valid id.
					Integer stationGroupId = Integer.parseInt(attrib.getNamedItem("statGroup").getNodeValue());
					String nomeStationGroup = null;
					
					try
					{
						nomeStationGroup = attrib.getNamedItem("name").getNodeValue();
					}
					catch (Exception e)
					{
						
					}

					idGruppiStazioni.put(stationGroupId, nomeStationGroup);
				}
				catch (Exception e)
				{
				}
			}
		}
		return idGruppiStazioni;
	}
	
	/**
	 * Rebuilds the assignments grouped by type. Every DistributionAssignmentType gets an
	 * insertion-ordered map, and every distribution in dList gets an empty list under each type
	 * before the XML is read. Entries are kept only if their distribution attribute names one of
	 * those distributions. idMapping, when given, translates stored train-group ids to current
	 * ones, and cdMapping does the same for dwell-time and departure-inaccuracy column ids.
	 */
	public Map<DistributionAssignmentType, Map<Distribution, List<Assignment>>> leggiAssegnazioneDistribuzioni(Distribuzioni distr,
		List<Distribution> dList, Map<Integer, Integer> idMapping, Collection<ColumnDescriptor> cdColl, Map<Integer, Integer> cdMapping)
	{
		if (doc == null)
			return null;
		Map<DistributionAssignmentType, Map<Distribution, List<Assignment>>> dMap = 
			new HashMap<DistributionAssignmentType, Map<Distribution, List<Assignment>>>();
		for (DistributionAssignmentType dat : DistributionAssignmentType.values())
			dMap.put(dat, new LinkedHashMap<Distribution, List<Assignment>>());
		
		Node assignments = null;
		NodeList nl1 = doc.getChildNodes();
		for (int x = 0; x < nl1.getLength(); x++)
		{
			Node root = nl1.item(x);
			if (root.getNodeName().equals("treno"))
			{
				NodeList nl2 = root.getChildNodes();
				for (int y = 0; y < nl2.getLength(); y++)
				{
					Node n2 = nl2.item(y);
					if (n2.getNodeName().equals("assignments"))
						assignments = n2;
				}
				if (assignments == null)
				{
					assignments = doc.createElement("assignments");
					root.appendChild(assignments);
				}
			}
		}
		
		// Pre-filling means the result lists every known distribution under every type, even one
		// without assignments, and that entries naming any other distribution find no key and are
		// dropped.
		for (Distribution d : dList)
			for (DistributionAssignmentType dat : DistributionAssignmentType.values())
				dMap.get(dat).put(d, new LinkedList<Assignment>());
		
		NodeList nl2 = assignments.getChildNodes();
		boolean copyConnectionDelayFromInitialDelay = false;
		for (int x = 0; x < nl2.getLength(); x++)
		{
			Node assignment = nl2.item(x);
			if (assignment.getNodeName().equals("initialDelayAssignment"))
			{
				// Initial-delay entries use only the peak and off-peak descriptors: a columnId
				// equal to the peak descriptor's value is a peak assignment, and any other value
				// becomes off-peak.
				ColumnDescriptor cdPeak = ColumnDescriptor.getDescrittoreOnPeakAsList(testi).get(0);
				ColumnDescriptor cdOffPeak = ColumnDescriptor.getDescrittoreOffPeakAsList(testi).get(0);
				NamedNodeMap attrib = assignment.getAttributes();
				try
				{
					Integer columnId = Integer.parseInt(attrib.getNamedItem("columnId").getNodeValue());
					// A missing or non-numeric trainGroup leaves trainGroupId null, as does an id
					// absent from idMapping. Either case skips the entry at the null check below.
					Integer trainGroupId = null;
					try
					{
						trainGroupId = Integer.parseInt(attrib.getNamedItem("trainGroup").getNodeValue());
					}
					catch (Exception e)
					{
						
					}
					
					if (idMapping != null)
						trainGroupId = idMapping.get(trainGroupId);
					
					String distrStr = attrib.getNamedItem("distribution").getNodeValue();
					
					if (columnId != null && trainGroupId != null && distrStr != null)
					{
						for (Distribution d : dMap.get(DistributionAssignmentType.INITIAL_DELAY).keySet())
						{
							if (d.getName().equals(distrStr))
							{
								// Each distribution whose name matches gets one Assignment, and
								// its peak flag is true exactly when the peak descriptor was
								// chosen.
								dMap.get(DistributionAssignmentType.INITIAL_DELAY).get(d).add(
									new Assignment(columnId.equals(cdPeak.getValue()) ? cdPeak : cdOffPeak, 
									trainGroupId, columnId.equals(cdPeak.getValue())));
								
								if (copyConnectionDelayFromInitialDelay)
								{
									dMap.get(DistributionAssignmentType.CONNECTION_DELAY).get(d).add(
										new Assignment(columnId.equals(cdPeak.getValue()) ? cdPeak : cdOffPeak, 
										trainGroupId, columnId.equals(cdPeak.getValue())));
								}
							}
						}
					}
				}
				catch (NullPointerException e)
				{
				}
			}
			else if (assignment.getNodeName().equals("dwellTimeAssignment"))
			{
				NamedNodeMap attrib = assignment.getAttributes();
				try
				{
					Integer columnId = Integer.parseInt(attrib.getNamedItem("columnId").getNodeValue());
					Integer trainGroupId = null;
					try
					{
						trainGroupId = Integer.parseInt(attrib.getNamedItem("trainGroup").getNodeValue());
					}
					catch (Exception e)
					{
						
					}
					
					if (idMapping != null)
						trainGroupId = idMapping.get(trainGroupId);
					
					// Unlike initial delay, dwell-time column ids go through cdMapping, and an id
					// missing from it becomes null and drops the entry.
					if (cdMapping != null)
						columnId = cdMapping.get(columnId);
					
					String peakStr = attrib.getNamedItem("peak").getNodeValue();
					String distrStr = attrib.getNamedItem("distribution").getNodeValue();
					// The stored peak must be "1" or "0"; any other text gives null and the entry
					// is skipped.
					Boolean peak = peakStr.equals("1") ? true : (peakStr.equals("0") ? false : null);
					
					if (peak != null && columnId != null && trainGroupId != null && distrStr != null)
					{
						// The (possibly remapped) column id must also match a descriptor in
						// cdColl, or the entry is dropped.
						ColumnDescriptor cd = getColumnDescriptorById(columnId, cdColl);
						if (cd != null)
							for (Distribution d : dMap.get(DistributionAssignmentType.DWELL_TIME).keySet())
								if (d.getName().equals(distrStr))
									dMap.get(DistributionAssignmentType.DWELL_TIME).get(d).add(
										new Assignment(cd, trainGroupId, peak));
					}
				}
				catch (NullPointerException e)
				{
				}
			}
			else if (assignment.getNodeName().equals("departureInaccuracyAssignment"))
			{
				NamedNodeMap attrib = assignment.getAttributes();
				try
				{
					Integer columnId = Integer.parseInt(attrib.getNamedItem("columnId").getNodeValue());
					Integer trainGroupId = null;
					try
					{
						trainGroupId = Integer.parseInt(attrib.getNamedItem("trainGroup").getNodeValue());
					}
					catch (Exception e)
					{
						
					}
					
					if (idMapping != null)
						trainGroupId = idMapping.get(trainGroupId);
					
					if (cdMapping != null)
						columnId = cdMapping.get(columnId);
					
					String distrStr = attrib.getNamedItem("distribution").getNodeValue();
					
					if (columnId != null && trainGroupId != null && distrStr != null)
					{
						ColumnDescriptor cd = getColumnDescriptorById(columnId, cdColl);
						if (cd != null)
							for (Distribution d : dMap.get(DistributionAssignmentType.DEPARTURE_INACCURACY).keySet())
								if (d.getName().equals(distrStr))
									dMap.get(DistributionAssignmentType.DEPARTURE_INACCURACY).get(d).add(
										new Assignment(cd, trainGroupId, (Boolean)null));
					}
				}
				catch (NullPointerException e)
				{
				}
			}
			else if (assignment.getNodeName().equals("driverPerformancesAssignment"))
			{
				NamedNodeMap attrib = assignment.getAttributes();
				try
				{
					// columnId and trainGroupId are parsed in one try, so a bad columnId also
					// leaves trainGroupId null and the entry is skipped. No cdMapping is applied
					// to driver-performance columns.
					Integer trainGroupId = null;
					Integer columnId = null;
					try
					{
						columnId = Integer.parseInt(attrib.getNamedItem("columnId").getNodeValue());
						trainGroupId = Integer.parseInt(attrib.getNamedItem("trainGroup").getNodeValue());
						if (idMapping != null)
							trainGroupId = idMapping.get(trainGroupId);
					}
					catch (Exception e)
					{
						
					}

					String distrStr = attrib.getNamedItem("distribution").getNodeValue();
					
					if (trainGroupId != null && distrStr != null)
					{
						ColumnDescriptor cDesc = null;
						// The column must be one of the driver-performance descriptors from
						// ColumnDescriptor; when none has this value, cDesc stays null and nothing
						// is added.
						for (ColumnDescriptor cd : ColumnDescriptor.getListDescrittoriPrestazioniDriver(testi))
						{
							if (cd.getValue().equals(columnId))
							{
								cDesc = cd;
								break;
							}
						}
						
						if (cDesc != null)
						{
							for (Distribution d : dMap.get(DistributionAssignmentType.DRIVER_PERFORMANCES).keySet())
							{
								if (d.getName().equals(distrStr))
								{
									dMap.get(DistributionAssignmentType.DRIVER_PERFORMANCES).get(d).add(
										new Assignment(cDesc, trainGroupId, (Boolean)null));
								}
							}
						}
					}
				}
				catch (NullPointerException e)
				{
				}
			}
			else if (assignment.getNodeName().equals("connectionDelayAssignment"))
			{
				// Connection-delay entries use the same peak and off-peak split as initial delay,
				// with idMapping applied to the train group and no cdMapping.
				ColumnDescriptor cdPeak = ColumnDescriptor.getDescrittoreOnPeakAsList(testi).get(0);
				ColumnDescriptor cdOffPeak = ColumnDescriptor.getDescrittoreOffPeakAsList(testi).get(0);
				NamedNodeMap attrib = assignment.getAttributes();
				try
				{
					Integer columnId = Integer.parseInt(attrib.getNamedItem("columnId").getNodeValue());
					Integer trainGroupId = null;
					try
					{
						trainGroupId = Integer.parseInt(attrib.getNamedItem("trainGroup").getNodeValue());
					}
					catch (Exception e)
					{
						
					}
					
					if (idMapping != null)
						trainGroupId = idMapping.get(trainGroupId);
					
					String distrStr = attrib.getNamedItem("distribution").getNodeValue();
					
					if (columnId != null && trainGroupId != null && distrStr != null)
					{
						for (Distribution d : dMap.get(DistributionAssignmentType.CONNECTION_DELAY).keySet())
						{
							if (d.getName().equals(distrStr))
							{
								dMap.get(DistributionAssignmentType.CONNECTION_DELAY).get(d).add(
									new Assignment(columnId.equals(cdPeak.getValue()) ? cdPeak : cdOffPeak, 
									trainGroupId, columnId.equals(cdPeak.getValue())));
							}
						}
					}
				}
				catch (NullPointerException e)
				{
				}
			}
		}
		return dMap;
	}
	
	/**
	 * Text-level counterpart that works with ComparableTrainGroups. Each assignment is attached to
	 * the bundle found by its stored train-group id, with no remapping. Dwell-time and
	 * departure-inaccuracy columns are named through slf, a map from column id to station-group
	 * name. The stochastic driver performance values of each bundle are added too. A null doc
	 * gives an empty result rather than null.
	 */
	public ComparableDistributionAssignments leggiAssegnazioneDistribuzioniTestuale(ComparableTrainGroups ctg, Map<Integer, String> slf)
	{
		ComparableDistributionAssignments cda = new ComparableDistributionAssignments();
		
		if (doc == null)
			return cda;
		
		Node assignments = null;
		Node stochasticDriverPerformances = null;
		NodeList nl1 = doc.getChildNodes();
		for (int x = 0; x < nl1.getLength(); x++)
		{
			Node root = nl1.item(x);
			if (root.getNodeName().equals("treno"))
			{
				NodeList nl2 = root.getChildNodes();
				for (int y = 0; y < nl2.getLength(); y++)
				{
					Node n2 = nl2.item(y);
					if (n2.getNodeName().equals("assignments"))
						assignments = n2;
					else if (n2.getNodeName().equals("stochasticDriverPerformances"))
						stochasticDriverPerformances = n2;
				}
				// Missing assignments and stochasticDriverPerformances sections are created so
				// both loops below have a node to read.
				if (assignments == null)
				{
					assignments = doc.createElement("assignments");
					root.appendChild(assignments);
				}
				if (stochasticDriverPerformances == null)
				{
					stochasticDriverPerformances = doc.createElement("stochasticDriverPerformances");
					root.appendChild(stochasticDriverPerformances);
				}
			}
		}
		
		NodeList nl2 = assignments.getChildNodes();
		for (int x = 0; x < nl2.getLength(); x++)
		{
			Node assignment = nl2.item(x);
			if (assignment.getNodeName().equals("initialDelayAssignment"))
			{
				ColumnDescriptor cdPeak = ColumnDescriptor.getDescrittoreOnPeakAsList(testi).get(0);
				ColumnDescriptor cdOffPeak = ColumnDescriptor.getDescrittoreOffPeakAsList(testi).get(0);
				NamedNodeMap attrib = assignment.getAttributes();
				try
				{
					Integer columnId = Integer.parseInt(attrib.getNamedItem("columnId").getNodeValue());
					Integer trainGroupId = null;
					try
					{
						trainGroupId = Integer.parseInt(attrib.getNamedItem("trainGroup").getNodeValue());
					}
					catch (Exception e)
					{
						
					}
					
					String distrStr = attrib.getNamedItem("distribution").getNodeValue();
					
					// The entry is kept only when getBundleById returns a bundle for the stored id
					// and a distribution name is present.
					ComparableTrainBundle bundle = ctg.getBundleById(trainGroupId);
					if (bundle != null && distrStr != null)
					{
						if (columnId.equals(cdPeak.getValue()))
							cda.addInitialDelayOnPeakAssignment(bundle, distrStr);
						else
							cda.addInitialDelayOffPeakAssignment(bundle, distrStr);
					}
				}
				catch (NullPointerException e)
				{
				}
			}
			else if (assignment.getNodeName().equals("dwellTimeAssignment"))
			{
				NamedNodeMap attrib = assignment.getAttributes();
				try
				{
					Integer columnId = Integer.parseInt(attrib.getNamedItem("columnId").getNodeValue());
					// peak is parsed as an integer here: 1 means on-peak and any other number
					// counts as off-peak.
					Integer peak = Integer.parseInt(attrib.getNamedItem("peak").getNodeValue());
					Integer trainGroupId = null;
					try
					{
						trainGroupId = Integer.parseInt(attrib.getNamedItem("trainGroup").getNodeValue());
					}
					catch (Exception e)
					{
						
					}
					
					String distrStr = attrib.getNamedItem("distribution").getNodeValue();
					ComparableTrainBundle bundle = ctg.getBundleById(trainGroupId);
					
					// The column id is turned into a station-group name through slf; an id it does
					// not contain drops the entry.
					String slfName = slf.get(columnId);
					
					if (bundle != null && distrStr != null && slfName != null)
					{
						if (peak.equals(1))
							cda.addDwellTimeOnPeakAssignment(bundle, slfName, distrStr);
						else
							cda.addDwellTimeOffPeakAssignment(bundle, slfName, distrStr);
					}
				}
				catch (NullPointerException e)
				{
				}
			}
			else if (assignment.getNodeName().equals("departureInaccuracyAssignment"))
			{
				NamedNodeMap attrib = assignment.getAttributes();
				try
				{
					Integer columnId = Integer.parseInt(attrib.getNamedItem("columnId").getNodeValue());
					Integer trainGroupId = null;
					try
					{
						trainGroupId = Integer.parseInt(attrib.getNamedItem("trainGroup").getNodeValue());
					}
					catch (Exception e)
					{
						
					}
					
					String distrStr = attrib.getNamedItem("distribution").getNodeValue();
					
					ComparableTrainBundle bundle = ctg.getBundleById(trainGroupId);
					
					String slfName = slf.get(columnId);
					
					if (bundle != null && distrStr != null && slfName != null)
						cda.addDepartureInaccuracyAssignment(bundle, slfName, distrStr);
				}
				catch (NullPointerException e)
				{
				}
			}
			else if (assignment.getNodeName().equals("connectionDelayAssignment"))
			{
				ColumnDescriptor cdPeak = ColumnDescriptor.getDescrittoreOnPeakAsList(testi).get(0);
				ColumnDescriptor cdOffPeak = ColumnDescriptor.getDescrittoreOffPeakAsList(testi).get(0);
				NamedNodeMap attrib = assignment.getAttributes();
				try
				{
					Integer columnId = Integer.parseInt(attrib.getNamedItem("columnId").getNodeValue());
					Integer trainGroupId = null;
					try
					{
						trainGroupId = Integer.parseInt(attrib.getNamedItem("trainGroup").getNodeValue());
					}
					catch (Exception e)
					{
						
					}
					
					String distrStr = attrib.getNamedItem("distribution").getNodeValue();
					
					ComparableTrainBundle bundle = ctg.getBundleById(trainGroupId);
					if (bundle != null && distrStr != null)
					{
						if (columnId.equals(cdPeak.getValue()))
							cda.addConnectionDelayOnPeakAssignment(bundle, distrStr);
						else
							cda.addConnectionDelayOffPeakAssignment(bundle, distrStr);
					}
				}
				catch (NullPointerException e)
				{
				}
			}
		}

		// Each trainGroupPerformance adds one value per performanceData child to its bundle.
		// Groups whose id gives no bundle are skipped.
		NodeList nlDriverPerf = stochasticDriverPerformances.getChildNodes();
		for (int y = 0; y < nlDriverPerf.getLength(); y++)
		{
			Node n2 = nlDriverPerf.item(y);
			if (n2.getNodeName().equals("trainGroupPerformance"))
			{
				try
				{
					Integer tgId = Integer.parseInt(n2.getAttributes().getNamedItem("trainGroup").getNodeValue());
					ComparableTrainBundle bundle = ctg.getBundleById(tgId);
					
					if (bundle != null)
					{
						NodeList nl3 = n2.getChildNodes();
						for (int z = 0; z < nl3.getLength(); z++)
						{
							Node n3 = nl3.item(z);
							if (n3.getNodeName().equals("performanceData"))
							{
								String dataType = n3.getAttributes().getNamedItem("dataType").getNodeValue();
								String dataValueStr = n3.getAttributes().getNamedItem("dataValue").getNodeValue();
								Double dataValue = dataValueStr.equals("null") ? null : Double.parseDouble(dataValueStr);
								
								// The text "null" reads back as a null value. Any exception inside
								// one trainGroupPerformance ends reading of that group through the
								// catch, keeping the values already added.
								DriverPerformanceData dpd = DriverPerformanceData.valueOf(dataType);
								if (dpd != null)
									cda.addDriverPerformance(bundle, dpd, dataValue);
							}
						}
					}
				}
				catch (Exception e)
				{
					
				}
			}
		}
		
		return cda;
	}
	
	/**
	 * Returns the first descriptor in cdColl whose value equals id, or null if none does.
	 */
	private ColumnDescriptor getColumnDescriptorById(int id, Collection<ColumnDescriptor> cdColl)
	{
		for (ColumnDescriptor cd : cdColl)
			if (id == cd.getValue())
				return cd;
		return null;
	}
	
	/**
	 * Reads stochastic driver performances into a map from train bundle to descriptor-to-value
	 * entries. Stored train-group ids are translated through idMapping when it is given, then
	 * matched to a bundle in datiGruppoTreniList. Each dataType is matched to a descriptor in
	 * cdList through its index, and types with no descriptor are ignored. Returns null when doc is
	 * null.
	 */
	Map<DatiTrainBundle, Map<ColumnDescriptor, Double>> leggiParametriDriver(List<DatiTrainBundle> datiGruppoTreniList, Map<Integer, Integer> idMapping, List<ColumnDescriptor> cdList)
	{
		if (doc == null)
			return null;
		Map<DatiTrainBundle, Map<ColumnDescriptor, Double>> driverParamsMap = new HashMap<DatiTrainBundle, Map<ColumnDescriptor, Double>>();
		NodeList nl1 = doc.getChildNodes();
		for (int x = 0; x < nl1.getLength(); x++)
		{
			Node root = nl1.item(x);
			if (root.getNodeName().equals("treno"))
			{
				NodeList nlRoot = root.getChildNodes();
				for (int i = 0; i < nlRoot.getLength(); i++)
				{
					Node n1 = nlRoot.item(i);
					if (n1.getNodeName().equals("stochasticDriverPerformances"))
					{
						NodeList nl2 = n1.getChildNodes();
						for (int y = 0; y < nl2.getLength(); y++)
						{
							Node n2 = nl2.item(y);
							if (n2.getNodeName().equals("trainGroupPerformance"))
							{
								try
								{
									Integer tgId = Integer.parseInt(n2.getAttributes().getNamedItem("trainGroup").getNodeValue());
									// With idMapping given, an id missing from it becomes null;
									// getDatiGruppoTreniFromId then returns null and the whole
									// element is skipped.
									if (idMapping != null)
										tgId = idMapping.get(tgId);
									
									DatiTrainBundle dgt = getDatiGruppoTreniFromId(tgId, datiGruppoTreniList);
									if (dgt != null)
									{
										// A bundle listed twice gets a fresh inner map each time,
										// so only its last trainGroupPerformance element counts.
										driverParamsMap.put(dgt, new HashMap<ColumnDescriptor, Double>());
										NodeList nl3 = n2.getChildNodes();
										for (int z = 0; z < nl3.getLength(); z++)
										{
											Node n3 = nl3.item(z);
											if (n3.getNodeName().equals("performanceData"))
											{
												String dataType = n3.getAttributes().getNamedItem("dataType").getNodeValue();
												// The writer stores a null value as the text "null",
												// which reads back as null.
												String dataValueStr = n3.getAttributes().getNamedItem("dataValue").getNodeValue();
												Double dataValue = dataValueStr.equals("null") ? null : Double.parseDouble(dataValueStr);
												
												DriverPerformanceData dpd = DriverPerformanceData.valueOf(dataType);
												// Any exception inside this element, such as a
												// missing attribute or a bad number, ends its
												// reading early through the catch; values already
												// put stay in the map.
												ColumnDescriptor cd = getColumnDescriptorFromDriverPerformanceData(dpd, cdList);
												if (cd != null)
													driverParamsMap.get(dgt).put(cd, dataValue);
											}
										}
									}
								}
								catch(Exception e)
								{
									
								}
							}
						}
					}
				}
			}
		}
		return driverParamsMap;
	}
	
	/**
	 * The three lognormal getters read the variance attribute of the matching element that
	 * scriviDriverPerformancesStocastiche writes only when the variance is not null.
	 */
	public Double leggiAccelerazioneLognormale()
	{
		return leggiParametroDriverLognormale("lognormalAcceleration");
	}
	
	public Double leggiFrenaturaLognormale()
	{
		return leggiParametroDriverLognormale("lognormalBraking");
	}
	
	public Double leggiRegimeLognormale()
	{
		return leggiParametroDriverLognormale("lognormalCruising");
	}
	
	/**
	 * Returns the variance of the first child of stochasticDriverPerformances named nomeParametro,
	 * parsed as a double. Returns null when doc is null, the element is missing, or the attribute
	 * is missing or not a number.
	 */
	private Double leggiParametroDriverLognormale(String nomeParametro)
	{
		if (doc == null)
			return null;
		NodeList nl1 = doc.getChildNodes();
		for (int x = 0; x < nl1.getLength(); x++)
		{
			Node root = nl1.item(x);
			if (root.getNodeName().equals("treno"))
			{
				NodeList nlRoot = root.getChildNodes();
				for (int i = 0; i < nlRoot.getLength(); i++)
				{
					Node n1 = nlRoot.item(i);
					if (n1.getNodeName().equals("stochasticDriverPerformances"))
					{
						NodeList nl2 = n1.getChildNodes();
						for (int y = 0; y < nl2.getLength(); y++)
						{
							Node n2 = nl2.item(y);
							if (n2.getNodeName().equals(nomeParametro))
							{
								try
								{
									return Double.parseDouble(n2.getAttributes().getNamedItem("variance").getNodeValue());
								}
								catch (Exception e)
								{
									return null;
								}
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	@SuppressWarnings("unused")
	private boolean contieneParametroConnectionDelay()
	{
		Node root = doc.getDocumentElement();
		NodeList nl1 = root.getChildNodes();
		for (int x=0; x < nl1.getLength(); x++)
		{
			Node n1 = nl1.item(x);
			if (n1.getNodeName().equals("environment"))
			{
				NodeList nl2 = n1.getChildNodes();
				for (int y=0; y < nl2.getLength(); y++)
				{
					Node n2 = nl2.item(y);
					if (n2.getNodeName().equals("param"))
					{
						NamedNodeMap nnm = n2.getAttributes();
						if (nnm.getNamedItem("name").getNodeValue().equals("containsConnectionDelay"))
							return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Rebuilds Distribution objects from the "distribution" elements. Custom ("piecewise linear")
	 * ones come from their step histogram. The parametric types come from their p1, p2, p3 params
	 * plus optional cut and tail params. An element is left out when its type is unknown, its name
	 * or type attribute is missing, or, for a parametric type, when p1, p2, p3 or mvt is missing
	 * or its name is "EMPTY". Returns null when doc is null.
	 */
	public List<Distribution> leggiDistribuzioni()
	{
		if (doc == null)
			return null;
		List<Distribution> dList = new ArrayList<Distribution>();
		Node distributions = null;
		NodeList nl1 = doc.getChildNodes();
		for (int x = 0; x < nl1.getLength(); x++)
		{
			Node root = nl1.item(x);
			if (root.getNodeName().equals("treno"))
			{
				NodeList nl2 = root.getChildNodes();
				for (int y = 0; y < nl2.getLength(); y++)
				{
					Node n2 = nl2.item(y);
					if (n2.getNodeName().equals("distributions"))
						distributions = n2;
				}
				if (distributions == null)
				{
					distributions = doc.createElement("distributions");
					root.appendChild(distributions);
				}
			}
		}
		NodeList nl2 = distributions.getChildNodes();
		for (int x = 0; x < nl2.getLength(); x++)
		{
			Node distribution = nl2.item(x);
			if (distribution.getNodeName().equals("distribution"))
			{
				NamedNodeMap attrib = distribution.getAttributes();
				try
				{
					int arrotondamento = Integer.MAX_VALUE;
					String dName = attrib.getNamedItem("name").getNodeValue();

					String dTypeStr = attrib.getNamedItem("type").getNodeValue();
					// mvt and nMeasurements are optional; when absent or unparsable they stay
					// null.
					String mvtStr = null;
					try
					{
						mvtStr = attrib.getNamedItem("mvt").getNodeValue();
					}
					catch (Exception e)
					{
					}
					Integer nOccorrenze = null;
					try
					{
						nOccorrenze = Integer.parseInt(attrib.getNamedItem("nMeasurements").getNodeValue());
					}
					catch (Exception e)
					{
					}
					
					// getDistributionTypeFromString returns null for any type text it does not
					// list, and the whole element is then skipped.
					DistributionType dType = getDistributionTypeFromString(dTypeStr);
					
					if (dType != null)
					{
						Map<Double, Double> histogram = new HashMap<Double, Double>();
						Boolean mvt = null;
						if (mvtStr != null)
							mvt = mvtStr.equals("1") ? true : (mvtStr.equals("0") ? false : null);
						Double p1 = null;
						Double p2 = null;
						Double p3 = null;
						Integer startCut = null;
						Integer endCut = null;
						Integer tailStart = null;
						Double tailStartPct = null;
						Integer tailEnd = null;
						Boolean startCutToTail = null;
						NodeList nl3 = distribution.getChildNodes();
						for (int y = 0; y < nl3.getLength(); y++)
						{
							Node item = nl3.item(y);
							if (item.getNodeName().equals("step"))
							{
								NamedNodeMap stepAttrib = item.getAttributes();
								try
								{
									// The step's weight is spread evenly over each integer in
									// [from, to). Example: from 0, to 5 and value 10 put 2.0 at 0,
									// 1, 2, 3 and 4. A step whose to is not above from adds
									// nothing.
									int from = Math.round(Float.parseFloat(stepAttrib.getNamedItem("from").getNodeValue()));
									int to = Math.round(Float.parseFloat(stepAttrib.getNamedItem("to").getNodeValue()));
									arrotondamento = Math.min(arrotondamento, to - from);
									Double value = null;
									// A percentage attribute takes precedence over value when both
									// are present.
									if (stepAttrib.getNamedItem("percentage") != null)
										value = Double.parseDouble(stepAttrib.getNamedItem("percentage").getNodeValue());
									else
										value = Double.parseDouble(stepAttrib.getNamedItem("value").getNodeValue());
									
									// Overlapping steps overwrite each other's keys, so the step
									// read later in the document sets the value for shared
									// integers.
									if (value != null)
										for (int i = from; i < to; i++)
											histogram.put((double)i, value / (to - from));
								}
								catch (NullPointerException | NumberFormatException e)
								{
									
								}
							}
							else if (item.getNodeName().equals("param"))
							{
								NamedNodeMap stepAttrib = item.getAttributes();
								try
								{
									// Cut and tail params are read as doubles and then truncated
									// toward zero, so "12.9" gives 12. Unknown param names fall to
									// the default and are ignored, and a bad number skips only
									// that param.
									String name = stepAttrib.getNamedItem("name").getNodeValue();
									String value = stepAttrib.getNamedItem("value").getNodeValue();
									
									if (value != null)
									{
										switch (name)
										{
											default:
												break;
											case "p1":
												p1 = Double.parseDouble(value);
												break;
											case "p2":
												p2 = Double.parseDouble(value);
												break;
											case "p3":
												p3 = Double.parseDouble(value);
												break;
											case "startCut":
												startCut = (int)Double.parseDouble(value);
												break;
											case "endCut":
												endCut = (int)Double.parseDouble(value);
												break;
											case "tailStart":
												tailStart = (int)Double.parseDouble(value);
												break;
											case "tailStartPct":
												tailStartPct = Double.parseDouble(value);
												break;
											case "tailEnd":
												tailEnd = (int)Double.parseDouble(value);
												break;
											case "startCutToTail":
												// startCutToTail accepts only "1" or "0"; anything
												// else leaves null, which the constructor call below
												// turns into false.
												startCutToTail = value.equals("1") ? true : (value.equals("0") ? false : null);
												break;
										}
									}
								}
								catch (NullPointerException | NumberFormatException e)
								{
									
								}
							}
						}
						Distribution d = null;
						// Custom distributions pass their histogram through
						// UtilitaArrotondamento.arrotonda with Distribution.DIGITS and do not need
						// p1 to p3. Parametric ones are built from their params and then have
						// calculateHistogram(1) called.
						if (dType.equals(DistributionType.CUSTOM))
							d = new Distribution(dName, UtilitaArrotondamento.arrotonda(histogram, Distribution.DIGITS), nOccorrenze);
						else if (p1 != null && p2 != null && p3 != null && mvt != null && !dName.equals("EMPTY"))
						{
							d = new Distribution(dName, mvt, p1, p2, p3, dType, startCut, endCut, tailStart, tailStartPct, tailEnd, (startCutToTail == null ? false : startCutToTail));
							d.calculateHistogram(1);
						}
						if (d != null)
							dList.add(d);
					}
				}
				catch (NullPointerException e)
				{
				}
			}
		}
		return dList;
	}

	/**
	 * Maps the type text stored in the file to a DistributionType. Any other text, including a
	 * different letter case, gives null. The writer stores both AUTO and LOADEDAUTO as "loaded
	 * auto", so both read back as LOADEDAUTO.
	 */
	private DistributionType getDistributionTypeFromString(String str)
	{
		switch(str)
		{
			default:
				return null;
			case "loaded auto":
				return DistributionType.LOADEDAUTO;
			case "piecewise linear":
				return DistributionType.CUSTOM;
			case "normal":
				return DistributionType.NORMAL;
			case "lognormal":
				return DistributionType.LOGNORMAL;
			case "loglogistic":
				return DistributionType.LOGLOGISTIC;
			case "exponential":
				return DistributionType.EXPONENTIAL;
			case "weibull":
				return DistributionType.WEIBULL;
			case "gamma":
				return DistributionType.GAMMA;
		}
	}
	
	/**
	 * Appends one "distribution" element per list entry. Each holds its type text, mvt as "1" or
	 * "0", an optional nMeasurements, and one "step" per histogram key. For every type except
	 * piecewise linear it also holds the p1 to p3 params and whichever cut and tail params are
	 * set. A type outside the switch is skipped entirely through continue.
	 */
	private void scriviDistribuzioni(Node distributions, List<Distribution> distributionsList, int delta)
	{
		for (Distribution d : distributionsList)
		{
			Element distribution = doc.createElement("distribution");
			distribution.setAttribute("name", d.getName());
			String typeStr = null;
			switch (d.type)
			{
				case LOADEDAUTO:
				case AUTO:
					typeStr = "loaded auto";
					break;
				case CUSTOM:
					typeStr = "piecewise linear";
					break;
				case NORMAL:
					typeStr = "normal";
					break;
				case LOGNORMAL:
					typeStr = "lognormal";
					break;
				case LOGLOGISTIC:
					typeStr = "loglogistic";
					break;
				case EXPONENTIAL:
					typeStr = "exponential";
					break;
				case WEIBULL:
					typeStr = "weibull";
					break;
				case GAMMA:
					typeStr = "gamma";
					break;
				default:
					continue;
			}
			distribution.setAttribute("type", typeStr);
			distribution.setAttribute("mvt", d.mvtParams ? "1" : "0");
			if (d.getNumberOfMeasurements() != null)
				distribution.setAttribute("nMeasurements", "" + d.getNumberOfMeasurements());

			// The histogram keys are sorted first so that the steps appear in ascending order
			// whatever the map's iteration order.
			if (d.histogram != null)
			{
				LinkedList<Integer> tempList = new LinkedList<Integer>(d.histogram.keySet());
				Collections.sort(tempList);
				// Each step spans [r, r + delta), where r is a histogram key. With delta 5 and
				// keys 0 and 5, the steps are 0.0 to 5.0 and 5.0 to 10.0, each carrying its
				// integer value.
				for (Integer r : tempList)
					distribution.appendChild(creaStep(r, r + delta, d.histogram.get(r)));
			}
			// Piecewise linear distributions are described by their steps alone, so no param
			// children are written for them.
			if (!typeStr.equals("piecewise linear"))
			{
				distribution.appendChild(creaParam("p1", d.p1));
				distribution.appendChild(creaParam("p2", d.p2));
				distribution.appendChild(creaParam("p3", d.p3));
				if (d.startCut != null)
				{
					distribution.appendChild(creaParam("startCut", d.startCut));
					distribution.appendChild(creaParam("startCutToTail", d.startCutToTail ? 1 : 0));
				}
				if (d.endCut != null)
					distribution.appendChild(creaParam("endCut", d.endCut));
				if (d.tailStart != null)
					distribution.appendChild(creaParam("tailStart", d.tailStart));
				if (d.tailEnd != null)
					distribution.appendChild(creaParam("tailEnd", d.tailEnd));
				if (d.tailStartPct != null)
					distribution.appendChild(creaParam("tailStartPct", d.tailStartPct));
			}
			distributions.appendChild(distribution);
		}
	}
	
	/**
	 * Writes each assignment as an element whose name encodes its type, holding the train-group
	 * id, the column descriptor's value and the distribution name; only dwell-time entries also
	 * store a peak flag.
	 */
	private void scriviAssegnazioneDistribuzioni(Node assignments,
		Map<DistributionAssignmentType,Map<Distribution,List<Assignment>>> assignmentsMap)
	{
		for (DistributionAssignmentType dat : assignmentsMap.keySet())
		{
			switch (dat)
			{
				default:
					break;
				case INITIAL_DELAY:
					for (Distribution d : assignmentsMap.get(dat).keySet())
					{
						for (Assignment a : assignmentsMap.get(dat).get(d))
						{
							Element assignment = doc.createElement("initialDelayAssignment");
							assignment.setAttribute("trainGroup", a.trainBundleId.toString());
							assignment.setAttribute("columnId", "" + a.columnDescriptor.getValue());
							assignment.setAttribute("distribution", d.getName());
							assignments.appendChild(assignment);
						}
					}
					break;
				case DWELL_TIME:
					for (Distribution d : assignmentsMap.get(dat).keySet())
					{
						for (Assignment a : assignmentsMap.get(dat).get(d))
						{
							Element assignment = doc.createElement("dwellTimeAssignment");
							assignment.setAttribute("trainGroup", a.trainBundleId.toString());
							assignment.setAttribute("columnId", "" + a.columnDescriptor.getValue());
							// peak is unboxed here, so dwell-time assignments must carry a
							// non-null flag; it is written as "1" or "0", the two values
							// leggiAssegnazioneDistribuzioni accepts back.
							assignment.setAttribute("peak", a.peak ? "1" : "0");
							assignment.setAttribute("distribution", d.getName());
							assignments.appendChild(assignment);
						}
					}
					break;
				case DEPARTURE_INACCURACY:
					for (Distribution d : assignmentsMap.get(dat).keySet())
					{
						for (Assignment a : assignmentsMap.get(dat).get(d))
						{
							Element assignment = doc.createElement("departureInaccuracyAssignment");
							assignment.setAttribute("trainGroup", a.trainBundleId.toString());
							assignment.setAttribute("columnId", "" + a.columnDescriptor.getValue());
							assignment.setAttribute("distribution", d.getName());
							assignments.appendChild(assignment);
						}
					}
					break;
				case CONNECTION_DELAY:
					for (Distribution d : assignmentsMap.get(dat).keySet())
					{
						for (Assignment a : assignmentsMap.get(dat).get(d))
						{
							Element assignment = doc.createElement("connectionDelayAssignment");
							assignment.setAttribute("trainGroup", a.trainBundleId.toString());
							assignment.setAttribute("columnId", "" + a.columnDescriptor.getValue());
							assignment.setAttribute("distribution", d.getName());
							assignments.appendChild(assignment);
						}
					}
					break;
			}
		}
	}
	
	/**
	 * Writes one trainGroupPerformance per bundle, with a performanceData child per descriptor. It
	 * then appends one element for each lognormal variance that is not null.
	 */
	private void scriviDriverPerformancesStocastiche(Node driverPerformances, Map<DatiTrainBundle, Map<ColumnDescriptor, Double>> driverPerformancesMap, 
		Double lognormalAccelerationVariance, Double lognormalBrakingVariance, Double lognormalCruisingVariance)
	{
		for (DatiTrainBundle dgt : driverPerformancesMap.keySet())
		{
			Element trainGroupPerformance = doc.createElement("trainGroupPerformance");
			trainGroupPerformance.setAttribute("trainGroup", dgt.getBundleId() + "");
			for (ColumnDescriptor cd : driverPerformancesMap.get(dgt).keySet())
			{
				Element performanceData = doc.createElement("performanceData");
				// The data type is stored as DriverPerformanceData.getFromIndex(...).name() for
				// the descriptor's value, the text the readers later pass to
				// DriverPerformanceData.valueOf.
				performanceData.setAttribute("dataType", DriverPerformanceData.getFromIndex(cd.getValue()).name());
				// A null value is written as the text "null", which the readers turn back into
				// null instead of parsing it as a number.
				performanceData.setAttribute("dataValue", driverPerformancesMap.get(dgt).get(cd) == null ? "null" : driverPerformancesMap.get(dgt).get(cd) + "");
				trainGroupPerformance.appendChild(performanceData);
			}
			driverPerformances.appendChild(trainGroupPerformance);
		}
		if (lognormalAccelerationVariance != null)
		{
			Element performance = doc.createElement("lognormalAcceleration");
			performance.setAttribute("variance", lognormalAccelerationVariance + "");
			driverPerformances.appendChild(performance);
		}
		if (lognormalBrakingVariance != null)
		{
			Element performance = doc.createElement("lognormalBraking");
			performance.setAttribute("variance", lognormalBrakingVariance + "");
			driverPerformances.appendChild(performance);
		}
		if (lognormalCruisingVariance != null)
		{
			Element performance = doc.createElement("lognormalCruising");
			performance.setAttribute("variance", lognormalCruisingVariance + "");
			driverPerformances.appendChild(performance);
		}
	}
	
	/**
	 * Creates one "param" element per setting, each a name/value pair that the getters later find
	 * by name. Booleans become "true" or "false", the date its epoch milliseconds, and numbers
	 * their Java string form. The four paths pass through toRelative, so parentDirectory must
	 * already be set.
	 */
	private void scriviEnvironmentVariables(Node environment, boolean stochastic, String setSimulazione,
		String tipoCodice, Date date, int delta,
		int oraInizio, int durata, double adhesion, int defaultTurnbackTime, boolean requirePlatforms,
		boolean isExportTimetable, String timetablePath, boolean isExportRollingStock, String rollingStockPath,
		boolean isExportSimulation, String simulationPath, String timeFixesPath, boolean isDelaysFromWTT, 
		boolean isSeedingEnabled)
	{
		Element paramDetStoch = doc.createElement("param");
		paramDetStoch.setAttribute("name", "simType");
		paramDetStoch.setAttribute("value", (stochastic ? "stochastic" : "deterministic"));
		Element paramSetSim = doc.createElement("param");
		paramSetSim.setAttribute("name", "setSim");
		paramSetSim.setAttribute("value", setSimulazione);
		Element paramTipoCodice = doc.createElement("param");
		paramTipoCodice.setAttribute("name", "typeName");
		paramTipoCodice.setAttribute("value", tipoCodice);
		Element paramData = doc.createElement("param");
		paramData.setAttribute("name", "date");
		// date must not be null here; its getTime() value is what leggiData parses back with
		// Long.parseLong.
		paramData.setAttribute("value", date.getTime() + "");
		Element paramArr = doc.createElement("param");
		paramArr.setAttribute("name", "delta");
		paramArr.setAttribute("value", delta + "");
		Element paramOraInizio = doc.createElement("param");
		paramOraInizio.setAttribute("name", "startTime");
		paramOraInizio.setAttribute("value", oraInizio + "");
		Element paramDurata = doc.createElement("param");
		paramDurata.setAttribute("name", "duration");
		paramDurata.setAttribute("value", durata + "");
		Element paramAdhesion = doc.createElement("param");
		paramAdhesion.setAttribute("name", "adhesion");
		paramAdhesion.setAttribute("value", adhesion + "");
		Element paramDefaultTurnbackTime = doc.createElement("param");
		paramDefaultTurnbackTime.setAttribute("name", "defaultTurnbackTime");
		paramDefaultTurnbackTime.setAttribute("value", defaultTurnbackTime + "");
		Element paramRequirePlatforms = doc.createElement("param");
		paramRequirePlatforms.setAttribute("name", "requirePlatforms");
		paramRequirePlatforms.setAttribute("value", Boolean.toString(requirePlatforms));
		Element paramIsExportTimetable = doc.createElement("param");
		paramIsExportTimetable.setAttribute("name", "isExportTimetable");
		paramIsExportTimetable.setAttribute("value", isExportTimetable ? "true" : "false");
		Element paramTimetablePath = doc.createElement("param");
		paramTimetablePath.setAttribute("name", "timetablePath");
		// Paths under the save directory are stored relative to it, and toAbsolute resolves them
		// against the directory the file is later loaded from, so moving the folder together with
		// those files keeps them found.
		paramTimetablePath.setAttribute("value", toRelative(timetablePath));
		Element paramIsExportRollingStock = doc.createElement("param");
		paramIsExportRollingStock.setAttribute("name", "isExportRollingStock");
		paramIsExportRollingStock.setAttribute("value", isExportRollingStock ? "true" : "false");
		Element paramRollingStockPath = doc.createElement("param");
		paramRollingStockPath.setAttribute("name", "rollingStockPath");
		paramRollingStockPath.setAttribute("value", toRelative(rollingStockPath));
		Element paramIsExportDistributions = doc.createElement("param");
		paramIsExportDistributions.setAttribute("name", "isExportDistributions");
		paramIsExportDistributions.setAttribute("value", isExportSimulation ? "true" : "false");
		Element paramSimulationPath = doc.createElement("param");
		paramSimulationPath.setAttribute("name", "simulationPath");
		paramSimulationPath.setAttribute("value", toRelative(simulationPath));
		Element paramTimeFixesPath = doc.createElement("param");
		paramTimeFixesPath.setAttribute("name", "timeFixesPath");
		paramTimeFixesPath.setAttribute("value", toRelative(timeFixesPath));
		Element paramDelaysFromWTT = doc.createElement("param");
		paramDelaysFromWTT.setAttribute("name", "delaysFromWTT");
		paramDelaysFromWTT.setAttribute("value", isDelaysFromWTT ? "true" : "false");
		Element paramIsSeedingEnabled = doc.createElement("param");
		paramIsSeedingEnabled.setAttribute("name", "isSeedingEnabled");
		paramIsSeedingEnabled.setAttribute("value", isSeedingEnabled ? "true" : "false");
		
		// containsConnectionDelay is written with the fixed value "true" on every save.
		Element paramContainsConnectionDelay = doc.createElement("param");
		paramContainsConnectionDelay.setAttribute("name", "containsConnectionDelay");
		paramContainsConnectionDelay.setAttribute("value", "true");
		
		//le variabili di environment possono essere scritte in qualunque ordine
		environment.appendChild(paramDetStoch);
		environment.appendChild(paramSetSim);
		environment.appendChild(paramTipoCodice);
		environment.appendChild(paramData);
		environment.appendChild(paramArr);
		environment.appendChild(paramOraInizio);
		environment.appendChild(paramDurata);
		environment.appendChild(paramAdhesion);
		environment.appendChild(paramDefaultTurnbackTime);
		environment.appendChild(paramRequirePlatforms);
		environment.appendChild(paramIsExportTimetable);
		environment.appendChild(paramTimetablePath);
		environment.appendChild(paramIsExportRollingStock);
		environment.appendChild(paramRollingStockPath);
		environment.appendChild(paramIsExportDistributions);
		environment.appendChild(paramSimulationPath);
		environment.appendChild(paramTimeFixesPath);
		environment.appendChild(paramDelaysFromWTT);
		environment.appendChild(paramIsSeedingEnabled);
		environment.appendChild(paramContainsConnectionDelay);
	}
	
	/**
	 * Serializes the tree back into trainGroups in the category, group and train shape that
	 * leggiListeTreni reads. Group ids and colors are not in the tree, so they are looked up by
	 * name in listaDatiGruppo. Each train stores its number (the node's user object text) and its
	 * train id.
	 */
	private void scriviGruppiTreni(Node groups, TrainBundlesTreeMutableTreeNode tree, LinkedList<DatiTrainBundle> listaDatiGruppo)
	{
		// The tree's children are walked in their order, so the file keeps the categories, groups
		// and trains in the order shown in the tree.
		Enumeration e1 = tree.children();
		while (e1.hasMoreElements())
		{
			TrainBundlesTreeMutableTreeNode dmtn1 = (TrainBundlesTreeMutableTreeNode)e1.nextElement();
			Element ele2 = doc.createElement("category");
			String nomeFolder = dmtn1.getUserObject().toString();
			ele2.setAttribute("name", nomeFolder);
			Enumeration e2 = dmtn1.children();
			while (e2.hasMoreElements())
			{
				TrainBundlesTreeMutableTreeNode dmtn2 = (TrainBundlesTreeMutableTreeNode)e2.nextElement();
				Element ele3 = doc.createElement("group");
				ele2.appendChild(ele3);
				String nomeGruppo = dmtn2.getUserObject().toString();
				ele3.setAttribute("name", nomeGruppo);
				// getIdGruppo matches both name and folder and falls back to 0. getColoreGruppo
				// matches the name only and falls back to "", which leggiGruppi reads back as
				// white.
				ele3.setAttribute("groupId", "" + getIdGruppo(nomeGruppo, nomeFolder, listaDatiGruppo));
				ele3.setAttribute("color", getColoreGruppo(nomeGruppo, listaDatiGruppo));
				Enumeration e3 = dmtn2.children();
				while (e3.hasMoreElements())
				{
					TrainBundlesTreeMutableTreeNode dmtn3 = (TrainBundlesTreeMutableTreeNode)e3.nextElement();
					Element ele4 = doc.createElement("train");
					ele3.appendChild(ele4);
					ele4.setAttribute("number", dmtn3.getUserObject().toString());
					// trainId is written for each train, while the readers in this class identify
					// trains by number alone.
					ele4.setAttribute("trainId", dmtn3.getTrainID().toString());
				}
			}
			groups.appendChild(ele2);
		}
	}
	
	/**
	 * Writes one "selection" per column descriptor, with its value as statGroup and its
	 * description for the given code type as name, the pair that leggiGruppiStazioniSelezionati
	 * maps back.
	 */
	private void scriviGruppiStazioni(Node stations, List<ColumnDescriptor> listaDescrittoriColonne, IDatiTipoCodice tipoCodice)
	{
		for (ColumnDescriptor cd : listaDescrittoriColonne)
		{
			Element colDesc = doc.createElement("selection");
			colDesc.setAttribute("statGroup", cd.getValue() + "");
			colDesc.setAttribute("name", cd.getDescription(tipoCodice));
			stations.appendChild(colDesc);
		}
	}
	
	/**
	 * Writes one "performance" element per bundle with its four values;
	 * leggiDriverPerformanceDeterministiche reads the same attribute names and matches
	 * trainGroupId back to a bundle.
	 */
	private void scriviDriverPerformancesDeterministiche(Node deterministicDriverPerformances, Map<DatiTrainBundle, DeterministicTrainGroupPerformance> deterministicDriverPerformanceMap)
	{
		for (DatiTrainBundle dgt : deterministicDriverPerformanceMap.keySet())
		{
			DeterministicTrainGroupPerformance performance = deterministicDriverPerformanceMap.get(dgt);
			Element el = doc.createElement("performance");
			el.setAttribute("trainGroupId", "" + dgt.getBundleId());
			el.setAttribute("acceleration", "" + performance.getAcceleration());
			el.setAttribute("braking", "" + performance.getBraking());
			el.setAttribute("cruising", "" + performance.getCruising());
			el.setAttribute("maxTrainSpeed", "" + performance.getMaxTrainSpeed());
			deterministicDriverPerformances.appendChild(el);
		}
	}
	
	/**
	 * Writes each station/trainset pair as a "value" element with two children: a
	 * stationTrainsetPair holding the station name for the code type and the trainset description,
	 * and a stepUpValue holding time and threshold. Names are stored instead of ids, so
	 * leggiStepUpDriver has to look them up again.
	 */
	private void scriviStepUpDriver(Node stepUpDriver, InterfacciaOrario io, IDatiTipoCodice tipoCodice, LinkedHashMap<StationTrainsetPair, StepUpValue> stepUpValuesMap)
	{
		for (StationTrainsetPair stp : stepUpValuesMap.keySet())
		{
			StepUpValue value = stepUpValuesMap.get(stp);
			Node node = doc.createElement("value");
			Element keyEl = doc.createElement("stationTrainsetPair");
			keyEl.setAttribute("station", io.getInfrastruttura().getNomeLocalita(stp.getIdLocalita(), tipoCodice.getID()));
			keyEl.setAttribute("trainset", stp.getComposizione().getDescrizione(tipoCodice));
			node.appendChild(keyEl);
			Element valueEl = doc.createElement("stepUpValue");
			valueEl.setAttribute("time", "" + value.getTime());
			// A null threshold is written as an empty string, which the readers turn back into the
			// single-argument StepUpValue.
			valueEl.setAttribute("threshold", value.getThreshold() == null ? "" : value.getThreshold().toString());
			node.appendChild(valueEl);
			stepUpDriver.appendChild(node);
		}
	}

	/**
	 * Fills the DOM with the current project and writes it to file. The name must have a parent
	 * directory, and ".gz" compresses the output. Sections are found or created under the "treno"
	 * root before any writer runs. The stochastic sections are looked up and written only when
	 * stochastic is true. Returns false when the file cannot be written.
	 */
	public boolean scriviSalvataggioXML(String file, String formatoOutput,
		TrainBundlesTreeMutableTreeNode tree, boolean stochastic, List<Distribution> distributionsList,
		LinkedList<DatiTrainBundle> listaDatiGruppo, List<ColumnDescriptor> listaDescrittoriColonne,
		LinkedHashMap<DatiTrainBundle, DeterministicTrainGroupPerformance> deterministicDriverPerformanceMap, 
		LinkedHashMap<StationTrainsetPair, StepUpValue> stepUpValuesMap,
		String setSimulazione, Map<DistributionAssignmentType,
		Map<Distribution,List<Assignment>>> assignmentsMap, Map<DatiTrainBundle,Map<ColumnDescriptor,Double>> 
		driverPerformancesMap, InterfacciaOrario io, IDatiTipoCodice tipoCodice, Date date, int delta, int oraInizio, 
		int durata, double adhesion, int defaultTurnbackTime, boolean requirePlatforms, boolean isExportTimetable, 
		String timetablePath, boolean isExportRollingStock, String rollingStockPath, boolean isExportSimulation, 
		String simulationPath, String timeFixesPath, Double lognormalAccelerationVariance,
		Double lognormalBrakingVariance, Double lognormalCruisingVariance, boolean isDelaysFromWTT,
		boolean isSeedingEnabled)
	{
		//directory di riferimento per le path relative scritte nel file
		parentDirectory = new File(file).getParentFile().getAbsolutePath();
		
		// Section nodes under the root. The three stochastic ones stay null unless stochastic is
		// true.
		Node distributions = null;
		Node assignments = null;
		Node stochasticDriverPerformances = null;
		Node trainGroups = null;
		Node environment = null;
		Node stationGroups = null;
		Node deterministicDriverPerformances = null;
		Node deterministicStepUpDriver = null;
		NodeList nl1 = doc.getChildNodes();
		for (int x = 0; x < nl1.getLength(); x++)
		{
			Node root = nl1.item(x);
			if (root.getNodeName().equals("treno"))
			{
				NodeList nl2 = root.getChildNodes();
				for (int y = 0; y < nl2.getLength(); y++)
				{
					Node n2 = nl2.item(y);
					// Stochastic sections are matched only for a stochastic save. Otherwise they
					// are neither found nor emptied, so a deterministic save leaves any existing
					// distributions, assignments and stochastic driver data in doc unchanged.
					if (stochastic)
					{
						if (n2.getNodeName().equals("distributions"))
							distributions = n2;
						else if (n2.getNodeName().equals("assignments"))
							assignments = n2;
						else if (n2.getNodeName().equals("stochasticDriverPerformances"))
							stochasticDriverPerformances = n2;
					}
					if (n2.getNodeName().equals("trainGroups"))
						trainGroups = n2;
					else if (n2.getNodeName().equals("environment"))
						environment = n2;
					else if (n2.getNodeName().equals("stationGroups"))
						stationGroups = n2;
					else if (n2.getNodeName().equals("deterministicDriverPerformances"))
						deterministicDriverPerformances = n2;
					else if (n2.getNodeName().equals("deterministicStepUpDriver"))
						deterministicStepUpDriver = n2;
				}
				// Any section still missing after the scan is created and appended to the root, so
				// every writer below receives a non-null node.
				if (stochastic)
				{
					if (distributions == null)
					{
						distributions = doc.createElement("distributions");
						root.appendChild(distributions);
					}
					if (assignments == null)
					{
						assignments = doc.createElement("assignments");
						root.appendChild(assignments);
					}
					if (stochasticDriverPerformances == null)
					{
						stochasticDriverPerformances = doc.createElement("stochasticDriverPerformances");
						root.appendChild(stochasticDriverPerformances);
					}
				}
				if (trainGroups == null)
				{
					trainGroups = doc.createElement("trainGroups");
					root.appendChild(trainGroups);
				}
				if (environment == null)
				{
					environment = doc.createElement("environment");
					root.appendChild(environment);
				}
				if (stationGroups == null)
				{
					stationGroups = doc.createElement("stationGroups");
					root.appendChild(stationGroups);
				}
				if (deterministicDriverPerformances == null)
				{
					deterministicDriverPerformances = doc.createElement("deterministicDriverPerformances");
					root.appendChild(deterministicDriverPerformances);
				}
				if (deterministicStepUpDriver == null)
				{
					deterministicStepUpDriver = doc.createElement("deterministicStepUpDriver");
					root.appendChild(deterministicStepUpDriver);
				}
			}
		}
		
		// Each section is emptied before it is refilled, so saving twice with the same object does
		// not duplicate entries. The order of the sections in the file does not matter to the
		// readers, which look them up by name.
		svuotaNodo(environment);
		svuotaNodo(trainGroups);
		svuotaNodo(stationGroups);
		svuotaNodo(deterministicDriverPerformances);
		svuotaNodo(deterministicStepUpDriver);
		// The code type's description is stored as typeName, which leggiTipoCodice returns.
		scriviEnvironmentVariables(environment, stochastic, setSimulazione, tipoCodice.getDescrizione(), date, delta, oraInizio,
			durata, adhesion, defaultTurnbackTime, requirePlatforms, isExportTimetable, timetablePath, isExportRollingStock, 
			rollingStockPath, isExportSimulation, simulationPath, timeFixesPath, isDelaysFromWTT, isSeedingEnabled);
		scriviGruppiTreni(trainGroups, tree, listaDatiGruppo);
		scriviGruppiStazioni(stationGroups, listaDescrittoriColonne, tipoCodice);
		scriviDriverPerformancesDeterministiche(deterministicDriverPerformances, deterministicDriverPerformanceMap);
		scriviStepUpDriver(deterministicStepUpDriver, io, tipoCodice, stepUpValuesMap);
		// The stochastic sections are cleared and rewritten only here, matching the lookup done
		// above only for a stochastic save.
		if (stochastic)
		{
			svuotaNodo(distributions);
			svuotaNodo(assignments);
			svuotaNodo(stochasticDriverPerformances);
			scriviDistribuzioni(distributions, distributionsList, delta);
			scriviAssegnazioneDistribuzioni(assignments, assignmentsMap);
			scriviDriverPerformancesStocastiche(stochasticDriverPerformances, driverPerformancesMap,
				lognormalAccelerationVariance, lognormalBrakingVariance, lognormalCruisingVariance);
		}

		try 
		{
			TransformerFactory transfac = TransformerFactory.newInstance();
			Transformer trans = transfac.newTransformer();
			// formatoOutput names the character encoding written into the XML declaration and used
			// for the output bytes.
			trans.setOutputProperty(OutputKeys.ENCODING, formatoOutput);
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			// Sets four-space indentation through the Apache XSLT output property, alongside the
			// standard INDENT flag above.
			trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			
			// createOutputStream chooses GZIP for a ".gz" name, and closing the stream after the
			// transform also finishes the compressed data.
			OutputStream fos = createOutputStream(file);
			StreamResult result = new StreamResult(fos);

			DOMSource source = new DOMSource(doc);
			trans.transform(source, result);
			fos.close();
			
			System.out.println("Done!");
		} 
		catch (FileNotFoundException ex) 
		{
			// Any I/O or transformer failure is logged and reported as false; the DOM keeps the
			// refilled sections either way.
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
			return false;
		} 
		catch (IOException ex) 
		{
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
			return false;
		} 
		catch (TransformerConfigurationException ex) 
		{
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
			return false;
		} 
		catch (TransformerException ex) 
		{
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
			return false;
		}
		return true;
	}
	
	/**
	 * Id of the first bundle with this name in this folder, or 0 when none matches.
	 */
	private int getIdGruppo(String nomeGruppo, String nomeFolder, List<DatiTrainBundle> dgList)
	{
		for (DatiTrainBundle dg : dgList)
			if (dg.nome.equals(nomeGruppo) && dg.folder.equals(nomeFolder))
				return dg.getBundleId();
		return 0;
	}
	
	/**
	 * Formats the color of the first bundle with this name as "r, g, b", the form leggiGruppi
	 * splits on commas.
	 */
	private String getColoreGruppo(String nomeGruppo, List<DatiTrainBundle> dgList)
	{
		for (DatiTrainBundle dg : dgList)
			if (dg.nome.equals(nomeGruppo))
				return dg.colore.getRed() + ", " + dg.colore.getGreen() + ", " + dg.colore.getBlue();
		return "";
	}
	
	/**
	 * Removes children one at a time from the front until none remain, which also clears the text
	 * and whitespace nodes left by parsing an indented file.
	 */
	private void svuotaNodo(Node node)
	{
		while (node.getFirstChild() != null)
			node.removeChild(node.getFirstChild());
	}
	
	/**
	 * Values are written in Double.toString form, so an int such as startCut 12 is stored as
	 * "12.0"; leggiDistribuzioni reads it through Double.parseDouble and truncates it back to 12.
	 */
	private Element creaParam(String name, double value)
	{
		Element param = doc.createElement("param");
		param.setAttribute("name", name);
		param.setAttribute("value", Double.toString(value));
		return param;
	}
	
	/**
	 * from and to are written as doubles, for example "5.0", and value as an integer. The readers
	 * round the bounds back with Math.round.
	 */
	protected Element creaStep(double from, double to, int value)
	{
		Element step = doc.createElement("step");
		step.setAttribute("from", Double.toString(from));
		step.setAttribute("to", Double.toString(to));
		step.setAttribute("value", Integer.toString(value));
		return step;
	}

	/**
	 * Returns the bundle whose id equals tgId. Returns null for a null id, a null or empty list,
	 * or when no bundle matches.
	 */
	private DatiTrainBundle getDatiGruppoTreniFromId(Integer tgId, List<DatiTrainBundle> datiGruppoTreniList)
	{
		if (datiGruppoTreniList == null || datiGruppoTreniList.isEmpty() || tgId == null)
			return null;
		for (DatiTrainBundle dgt : datiGruppoTreniList)
			if (dgt.getBundleId() == tgId)
				return dgt;
		return null;
	}

	/**
	 * Finds the descriptor whose value equals the index that DriverPerformanceData.getIndex gives
	 * for dpd. Returns null for null inputs, an empty list, or no match.
	 */
	private ColumnDescriptor getColumnDescriptorFromDriverPerformanceData(DriverPerformanceData dpd,
		List<ColumnDescriptor> cdList)
	{
		if (dpd == null || cdList == null || cdList.isEmpty())
			return null;
		for (ColumnDescriptor cd : cdList)
			if (cd.getValue().equals(DriverPerformanceData.getIndex(dpd)))
				return cd;
		return null;
	}
	
	/**
	 * Reads each "performance" element into a DeterministicTrainGroupPerformance, keyed by the
	 * bundle whose id it names after translation through idMapping when one is given. An id
	 * missing from the mapping or from dgtColl, or any missing or non-numeric attribute, drops
	 * that element. The map keeps document order.
	 */
	LinkedHashMap<DatiTrainBundle, DeterministicTrainGroupPerformance> leggiDriverPerformanceDeterministiche(Collection<DatiTrainBundle> dgtColl, Map<Integer, Integer> idMapping)
	{
		LinkedHashMap<DatiTrainBundle, DeterministicTrainGroupPerformance> performanceMap = new LinkedHashMap<DatiTrainBundle, DeterministicTrainGroupPerformance>();
		Node root = doc.getDocumentElement();
		NodeList nl1 = root.getChildNodes();
		for (int x = 0; x < nl1.getLength(); x++)
		{
			Node n1 = nl1.item(x);
			if (n1.getNodeName().equals("deterministicDriverPerformances"))
			{
				NodeList nl2 = n1.getChildNodes();
				for (int y = 0; y < nl2.getLength(); y++)
				{
					Node n2 = nl2.item(y);
					if (n2.getNodeName().equals("performance"))
					{
						NamedNodeMap nnm = n2.getAttributes();
						try
						{
							double a = Double.parseDouble(nnm.getNamedItem("acceleration").getNodeValue());
							double b = Double.parseDouble(nnm.getNamedItem("braking").getNodeValue());
							double c = Double.parseDouble(nnm.getNamedItem("cruising").getNodeValue());
							double m = Double.parseDouble(nnm.getNamedItem("maxTrainSpeed").getNodeValue());
							int id = Integer.parseInt(nnm.getNamedItem("trainGroupId").getNodeValue());
							// With no mapping the stored id is used as it is. With a mapping, an
							// unmapped id gives null and the element is skipped.
							Integer mappedId = idMapping == null ? Integer.valueOf(id) : idMapping.get(id);
							
							if (mappedId != null)
							{
								DatiTrainBundle dgt = getDatiGruppoTreniFromId(mappedId, dgtColl);
								if (dgt != null)
									performanceMap.put(dgt, new DeterministicTrainGroupPerformance(a, b, c, m));
							}
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}
		return performanceMap;
	}
	
	/**
	 * Text-level variant: the stored trainGroupId goes straight to ctg.getBundleById with no
	 * remapping, and whatever that returns becomes the key. Elements with a missing or bad
	 * attribute are skipped by the catch.
	 */
	Map<ComparableTrainBundle, DeterministicTrainGroupPerformance> leggiDriverPerformanceDeterministicheTestuali(ComparableTrainGroups ctg)
	{
		Map<ComparableTrainBundle, DeterministicTrainGroupPerformance> performanceMap = new HashMap<ComparableTrainBundle, DeterministicTrainGroupPerformance>();
		Node root = doc.getDocumentElement();
		NodeList nl1 = root.getChildNodes();
		for (int x = 0; x < nl1.getLength(); x++)
		{
			Node n1 = nl1.item(x);
			if (n1.getNodeName().equals("deterministicDriverPerformances"))
			{
				NodeList nl2 = n1.getChildNodes();
				for (int y = 0; y < nl2.getLength(); y++)
				{
					Node n2 = nl2.item(y);
					if (n2.getNodeName().equals("performance"))
					{
						NamedNodeMap nnm = n2.getAttributes();
						try
						{
							double a = Double.parseDouble(nnm.getNamedItem("acceleration").getNodeValue());
							double b = Double.parseDouble(nnm.getNamedItem("braking").getNodeValue());
							double c = Double.parseDouble(nnm.getNamedItem("cruising").getNodeValue());
							double m = Double.parseDouble(nnm.getNamedItem("maxTrainSpeed").getNodeValue());
							int id = Integer.parseInt(nnm.getNamedItem("trainGroupId").getNodeValue());
							performanceMap.put(ctg.getBundleById(id), new DeterministicTrainGroupPerformance(a, b, c, m));
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}
		return performanceMap;
	}
	
	/**
	 * Rebuilds step-up values keyed by station/trainset pair, turning the stored names back into a
	 * location id and a trainset through the timetable and tipoCodice. A "value" element is kept
	 * only when both of its children resolve. Names that do not resolve are reported to log when
	 * one is given, and the map keeps document order.
	 */
	LinkedHashMap<StationTrainsetPair, StepUpValue> leggiStepUpDriver(InterfacciaOrario io, IDatiTipoCodice tipoCodice, ParserLog log)
	{
		LinkedHashMap<StationTrainsetPair, StepUpValue> stepUpMap = new LinkedHashMap<StationTrainsetPair, StepUpValue>();
		Node root = doc.getDocumentElement();
		NodeList nl1 = root.getChildNodes();
		for (int x = 0; x < nl1.getLength(); x++)
		{
			Node n1 = nl1.item(x);
			if (n1.getNodeName().equals("deterministicStepUpDriver"))
			{
				NodeList nl2 = n1.getChildNodes();
				for (int y = 0; y < nl2.getLength(); y++)
				{
					Node n2 = nl2.item(y);
					if (n2.getNodeName().equals("value"))
					{
						NodeList nl3 = n2.getChildNodes();
						StationTrainsetPair stp = null;
						StepUpValue val = null;
						for (int z = 0; z < nl3.getLength(); z++)
						{
							Node n3 = nl3.item(z);
							// getAttributes is called on every child, including text nodes, for
							// which DOM returns null. Those nodes match neither name, so nnm is
							// never used for them.
							NamedNodeMap nnm = n3.getAttributes();
							if (n3.getNodeName().equals("stationTrainsetPair"))
							{
								try
								{
									String station = nnm.getNamedItem("station").getNodeValue();
									String trainset = nnm.getNamedItem("trainset").getNodeValue();
									// The station name is mapped back to a location id through the
									// infrastructure's name map for this code type, and the
									// trainset is looked up by name. Either may come back null,
									// which leaves stp null.
									Integer idLoc = io.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID()).get(station);
									IDatiComposizione dc = io.getDatiComuni().getComposizioni().getComposizioneDaNome(trainset, tipoCodice);
									if (idLoc != null && dc != null)
										stp = new StationTrainsetPair(idLoc, dc);
									else if (log != null)
									{
										if (idLoc == null && dc == null)
											log.addEvent("Station " + station + " and trainset " + trainset + " specified in step-up driver data not found");
										else if (idLoc == null)
											log.addEvent("Station " + station + " specified in step-up driver data for trainset " + trainset + " not found");
										else if (dc == null)
											log.addEvent("Trainset " + trainset + " specified in step-up driver data for station " + station + " not found");
									}
								}
								catch (Exception e)
								{
								}
							}
							else if (n3.getNodeName().equals("stepUpValue"))
							{
								try
								{
									Integer time = Integer.parseInt(nnm.getNamedItem("time").getNodeValue());
									String thresholdStr = nnm.getNamedItem("threshold").getNodeValue();
									Integer threshold = null;
									// An empty threshold, as written for a null one, builds the
									// single-argument StepUpValue; otherwise both time and
									// threshold must be integers. A missing attribute leaves val
									// null through the catch.
									if (thresholdStr != null && !thresholdStr.isEmpty())
									{
										threshold = Integer.parseInt(thresholdStr);
										val = new StepUpValue(time, threshold);
									}
									else
										val = new StepUpValue(time);
									
									// This message depends on child order: it fires when the
									// stepUpValue comes after a pair that failed to resolve, or
									// before any pair.
									if (stp == null && log != null)
										log.addEvent("Step-up values for last unimported element: " + val);
								}
								catch (Exception e)
								{
								}
							}
						}
						// The pair and the value may appear in either order, since the entry is
						// stored only after all children have been seen.
						if (stp != null && val != null)
							stepUpMap.put(stp, val);
					}
				}
			}
		}
		return stepUpMap;
	}
	
	/**
	 * Same walk without any lookups. The key is "station/trainset" as stored, for example "A/B"
	 * for station A and trainset B, so entries are kept even when the names no longer resolve.
	 */
	Map<String, StepUpValue> leggiStepUpDriverTestuale()
	{
		Map<String, StepUpValue> stepUpMap = new HashMap<String, StepUpValue>();
		Node root = doc.getDocumentElement();
		NodeList nl1 = root.getChildNodes();
		for (int x = 0; x < nl1.getLength(); x++)
		{
			Node n1 = nl1.item(x);
			if (n1.getNodeName().equals("deterministicStepUpDriver"))
			{
				NodeList nl2 = n1.getChildNodes();
				for (int y = 0; y < nl2.getLength(); y++)
				{
					Node n2 = nl2.item(y);
					if (n2.getNodeName().equals("value"))
					{
						NodeList nl3 = n2.getChildNodes();
						String stpString = null;
						StepUpValue val = null;
						for (int z = 0; z < nl3.getLength(); z++)
						{
							Node n3 = nl3.item(z);
							NamedNodeMap nnm = n3.getAttributes();
							// A stationTrainsetPair missing either attribute is read outside any
							// try, so both attributes are required here.
							if (n3.getNodeName().equals("stationTrainsetPair"))
								stpString = nnm.getNamedItem("station").getNodeValue() + "/" + nnm.getNamedItem("trainset").getNodeValue();
							else if (n3.getNodeName().equals("stepUpValue"))
							{
								try
								{
									Integer time = Integer.parseInt(nnm.getNamedItem("time").getNodeValue());
									String thresholdStr = nnm.getNamedItem("threshold").getNodeValue();
									Integer threshold = null;
									if (thresholdStr != null && !thresholdStr.isEmpty())
									{
										threshold = Integer.parseInt(thresholdStr);
										val = new StepUpValue(time, threshold);
									}
									else
										val = new StepUpValue(time);
								}
								catch (Exception e)
								{
								}
							}
						}
						if (stpString != null && val != null)
							stepUpMap.put(stpString, val);
					}
				}
			}
		}
		return stepUpMap;
	}
	
	/**
	 * Overload taking an int id and any collection, used by leggiDriverPerformanceDeterministiche.
	 * It returns the first bundle with that id, or null.
	 */
	private DatiTrainBundle getDatiGruppoTreniFromId(int id, Collection<DatiTrainBundle> dgtColl)
	{
		for (DatiTrainBundle dgt : dgtColl)
			if (dgt.getBundleId() == id)
				return dgt;
		return null;
	}
}
