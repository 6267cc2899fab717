package com.cymelia.layoutStazione;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiLocalita;

import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;

/**
 * Tab of the station layout that shows the comment of the station on display, an HTML text kept
 * as bytes with the locality and edited in the locality editor.
 */
public class LayoutStazioneCommentPanel extends JPanel
{
	private final JEditorPane editorPane = new JEditorPane("text/html", "");

	public LayoutStazioneCommentPanel(InterfacciaOrario interfacciaOrario)
	{
		// The panel is read-only; the comment is edited in the locality editor.
		editorPane.setEditable(false);
		setLayout(new BorderLayout());
		add(new JScrollPane(editorPane), BorderLayout.CENTER);
	}

	/** Shows the comment of the station; a station without comment, or none, shows an empty page. */
	public void setStation(DatiLocalita dl)
	{
		// A fresh document on every call, so a previous station's comment never carries over.
		Document doc = new HTMLDocument();
		byte[] commento = dl == null ? null : dl.getCommento();
		if (commento != null)
		{
			try (ByteArrayInputStream is = new ByteArrayInputStream(commento))
			{
				// The bytes are read as HTML into the empty document, starting at offset 0.
				editorPane.getEditorKit().read(is, doc, 0);
			}
			catch (IOException | BadLocationException e)
			{
				// An unreadable comment shows an empty page rather than a partly read one.
				doc = new HTMLDocument();
			}
		}
		editorPane.setDocument(doc);
	}
}
