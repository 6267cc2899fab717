/*
 * Swing file chooser that approves a folder only when its nbproject/project.xml names a
 * /project/type equal to one of the types given at construction. approveSelection parses that
 * descriptor with external entities turned off, reads the type by XPath and compares it with each
 * allowed value. A missing descriptor, an XML or XPath failure, or no match leaves the dialog
 * open.
 */
package com.cymelia.micro;

import java.io.File;

import javax.swing.JFileChooser;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class AntProjectChooser extends JFileChooser 
{
private final String[] projectTypes;
	
	public AntProjectChooser(String... projectTypes)
	{
		this.projectTypes=projectTypes;
	}

		@Override
		public void approveSelection() 
		{
			File projectDirectory = getSelectedFile();
			
			// Plain files are ignored, so the dialog stays open.
			if(!projectDirectory.isDirectory())
				return;
			
			File nbProjectDir=new File(projectDirectory, "nbproject");
			
			// Without the descriptor the dialog moves into the chosen folder. The parse below then
			// throws and nothing is approved.
			if(!nbProjectDir.exists() || !nbProjectDir.isDirectory())
				super.setCurrentDirectory(projectDirectory);
			
			File projectXmlFile=new File(nbProjectDir,"project.xml");
		
			if(!projectXmlFile.exists() || !projectXmlFile.isFile())
				super.setCurrentDirectory(projectDirectory);
		
			try 
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder=factory.newDocumentBuilder();
				Document doc=builder.parse(projectXmlFile);

				XPathFactory xPathfactory = XPathFactory.newInstance();
				XPath xpath = xPathfactory.newXPath();
				XPathExpression expr = xpath.compile("/project/type");
				String projectype=expr.evaluate(doc);
				
				// Matching is exact and case-sensitive, and the first match approves and returns.
				for(String projectType:projectTypes)
				{
					if(projectype.equals(projectType))
					{
						super.approveSelection();
						return;
					}
				}

			}
			catch (Exception e) 
			{
				// not a readable project: the selection is not approved
			}
		}
}
