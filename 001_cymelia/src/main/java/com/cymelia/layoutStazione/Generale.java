package com.cymelia.layoutStazione;

import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/*
 * Costanti correlate all'editor delle stazioni, agli oggetti contenuti e
 * quelle relative al grafo dei sistemi di segnalamento
 */
public class Generale {
	/**
	 * Colours that reuse another constant share the same Color instance, so changing the source
	 * colour (e.g. COLORE_OGGETTO_SELEZIONATO or COLORE_BINARIO) also changes every alias defined
	 * from it.
	 */
	public final static Color
		COLORE_SFONDO_STAZIONE = new Color (225, 225, 225),
		COLORE_BORDO_STAZIONE = new Color (165, 165, 165),
		COLORE_SFONDO = new Color (240, 240, 240),
		COLORE_LINEA_CENTRO_STAZIONE = new Color (255, 30, 30),
		COLORE_OGGETTO_SELEZIONATO = new Color (150, 150, 255),
		COLORE_OGGETTO_DRAGGED= COLORE_OGGETTO_SELEZIONATO,
		COLORE_BINARIO= new Color (80,80,80),
		COLORE_BORDO_MARCIAPIEDE= COLORE_BINARIO,
		COLORE_MARCIAPIEDE= new Color(180, 180, 180),
		COLORE_BINARIO_FUORI_STAZIONE = new Color (255, 0, 0),
		COLORE_MARCIAPIEDE_FUORI_STAZIONE = new Color (255, 0, 0),
		COLORE_ARCO = COLORE_BINARIO,
		COLORE_ARCO_INDETERMINATO = new Color(232, 126, 17),
		COLORE_ITINERARIO = new Color (110, 110, 110),
		COLORE_ITINERARIO_SELEZIONATO = COLORE_OGGETTO_SELEZIONATO,
		COLORE_BORDO_ITINERARIO_BASE = new Color (255, 80, 80),
		COLORE_ITINERARIO_COMPATIBILITA = new Color (255, 50, 50),
		COLORE_ITINERARIO_PREDEFINITO = new Color (180, 180, 180),
		COLORE_OMBRE = new Color (90, 90, 90),
		COLORE_ARCO_GRAFO_SEGNALI = new Color(60, 60, 60),
		COLORE_LOCALITA_GRAFO_SEGNALI = new Color(60, 60, 60),
		COLORE_RIEMPIMENTO_LOCALITA_GRAFO_SEGNALI = new Color (255, 255, 255),
		COLORE_LOCALITA_GRAFO_SEGNALI_CON_ERRORE = new Color(255, 60, 60),
		COLORE_RIEMPIMENTO_LOCALITA_GRAFO_SEGNALI_CON_ERRORE = new Color (255, 170, 170),
		COLORE_SFONDO_GRAFO_SEGNALI = new Color (240, 240, 240),
		COLORE_OGGETTO_SELEZIONATO_GRAFO_SEGNALI =  Generale.COLORE_OGGETTO_SELEZIONATO,
		COLORE_RIEMPIMENTO_OGGETTO_SELEZIONATO_GRAFO_SEGNALI = new Color (220, 220, 255);
	
	// Scarto per il calcolo del colore dell'ombra nelle tabelle
	public final static int DIFFERENZA_COLORE_OMBRE_TABELLE = 75;
	
	// Colori degli archi in juntions / bivii
	public final static Color
		COLORI_ARCHI_SINISTRI [] =
			{
				new Color (206, 0, 69),
				new Color (124, 255, 168),
				new Color (209, 91, 216),
				new Color (93, 168, 19),
				new Color (142, 101, 232),
				new Color (207, 236, 78),
				new Color (131,130,255),
				new Color (255, 188, 53),
				new Color (1, 138, 246),
				new Color (165, 178, 74),
				new Color (121, 158, 255),
				new Color (202, 141, 53),
				new Color (31, 193, 255),
				new Color (255, 114, 79),
				new Color (90, 255, 224),
				new Color (189, 65, 150),
				new Color (75, 137, 65),
				new Color (112, 86, 157),
				new Color (255, 231, 137),
				new Color (150, 190, 255),
				new Color (179, 61, 50),
				new Color (2, 192, 204),
				new Color (197, 78, 117),
				new Color (0, 173, 145),
				new Color (255, 142, 133),
				new Color (89, 123, 107),
				new Color (255, 170, 121),
				new Color (99, 121, 153),
				new Color (160, 92, 52),
				new Color (209, 243, 255),
				new Color (126, 114, 59),
				new Color (206, 141, 203),
				new Color (183, 206, 162),
				new Color (150, 102, 108),
				new Color (255, 220, 249),
				new Color (255, 198, 196),
			},
	
			COLORI_ARCHI_DESTRI [] =
			{
				new Color (1, 91, 165),
				new Color (125, 255, 144),
				new Color (223, 0, 194),
				new Color (221, 216, 0),
				new Color (209, 164, 196),
				new Color (197, 96, 255),
				new Color (217, 0, 91),
				new Color (62, 73, 137),
				new Color (0, 161, 185),
				new Color (0, 153, 4),
				new Color (168, 110, 0),
				new Color (139, 175, 255),
				new Color (152, 28, 23),
				new Color (255, 147, 252),
				new Color (255, 203, 80),
				new Color (255, 83, 56),
				new Color (255, 218, 39),
				new Color (123, 62, 22),
				new Color (135, 130, 0),
				new Color (122, 255, 80),
				new Color (255, 167, 216),
				new Color (52, 90, 125),
				new Color (0, 143, 247),
				new Color (198, 233, 0),
				new Color (0, 95, 27),
				new Color (204, 152, 255),
				new Color (255, 160, 63),
				new Color (144, 140, 255),
				new Color (0, 213, 160),
				new Color (0, 160, 70),
				new Color (216, 255, 107),
				new Color (0, 105, 76),
				new Color (220, 255, 182),
				new Color (74, 112, 255),
				new Color (148, 0, 119),
				new Color (210, 0, 159),
			};
	
	// Dimensione dei vari oggetti e offset
	protected final static double
		SPESSORE_BINARIO = 5, // Spessore di tutti i binari
		SPESSORE_ARCO = 5,
		RAGGIO_CERCHIO_ARCO = 8, // Raggio dei cerchi che definiscono un arco
		LUNGHEZZA_ARCO = 60,
		DIMENSIONI_FRECCIA = 10, // Altezza e base delle frecce direzionali componenti un arco
		DISTANZIAMENTO_FRECCIA_DOPPIA = 5, // Distanza tra le due punte di una freccia componete un bivio a piu' direzioni
		DISTANZA_FRECCE_DA_INIZIO_ARCO = 30, // Distanza del primo e dell'ultimo pallino di un arco rispettivamente dal punto di inizio e dal punto di fine
		DISTANZA_ARCHI_DA_BORDO_LATERALE = 100, // Distanza delle freccie di inizio e di fine di tutti gli archi dai due bordi laterali della stazione
		DISTANZA_ETICHETTE_LOCALITA_CONNESSE_DA_BORDO_LATERALE = 24, // Distanza delle etichette di localita' connesse da ambedue i bordi laterali rispettivamente da sinistra a destra e da destra a sinistra
		DISTANZA_BINARI_DA_BORDO_SUPERIORE = 50, // Distanza dal bordo superiore dei binari piu' alti della stazione
		DISTANZA_BINARI_DA_BORDO_INFERIORE = 50, // Distanza dal bordo inferiore dei binari piu' bassi della stazione
		DISTANZA_SFONDO_STAZIONE_DA_BORDO_SUPERIORE = 20,
		DISTANZA_SFONDO_STAZIONE_DA_BORDO_INFERIORE = 20,
		DISTANZA_BINARI_ARCHI = 50, // Distanza in orizzontale tra due binari e due archi consecutivi
		DISTANZA_ETICHETTA_BINARIO_DA_BINARIO = 8, // Distanza dell'etichetta del binario da tenere nel disegnarla
		DISTANZA_ETICHETTA_SEGNALE_BINARIO_DA_BINARIO = 5, // Distanza racchetta dalla quale collegare l'etichetta del segnale al binario
		TOLLERANZA_SELEZIONE = 5, 
		LARGHEZZA_PREDEFINITA_STAZIONE = 1000,
		LARGHEZZA_MINIMA_STAZIONE = 100,
		SOVRAELONGAZIONE_ITINERARIO_DA_ARCO = 10, // Sovraelongazione dell'itinerario a partire da un arco
		SOVRAELONGAZIONE_ITINERARIO_DA_BINARIO = 10, // Sovraelongazione dell'itinerario a partire da un binario
		
		SPESSORE_ARCO_GRAFO_SEGNALI = 3,
		SPESSORE_LOCALITA_GRAFO_SEGNALI = 1.5;
	
	/**
	 * These lengths and axis positions are ints, unlike the drawing sizes above; the default axis
	 * position 25 is half the default length 50, so a changed default length needs a matching axis
	 * value.
	 */
	protected final static int
		LUNGHEZZA_PREDEFINITA_BINARIO = 50, // Lunghezza di un binario per default
		POSIZIONE_ASSE_STAZIONE_PREDEFINITO_BINARIO = 25, // Posizione dell'asse della stazione nel binario per default se non viene esplicitato nulla da fuori (es. durante il lancio del dialogo)
		LUNGHEZZA_PREDEFINITA_MARCIAPIEDE = 50, // Lunghezza di un marciapiede per default
		POSIZIONE_ASSE_STAZIONE_PREDEFINITO_MARCIAPIEDE = 25, // Posizione dell'asse della stazione nel marciapiede per default se non viene esplicitato nulla da fuori (es. durante il lancio del dialogo)
		MASSIMA_DISTANZA_SEGNALI_PREDEFINITA = 5000;
	
	// Spessori dei contorni
	protected final static double
		SPESSORE_LINEA_CENTRO_STAZIONE = 1,
		SPESSORE_LINEA_CENTRO_BIVIO = 1,
		SPESSORE_BORDO_MARCIAPIEDE = 1,
		SPESSORE_ITINERARIO_DEFAULT = 2,
		SPESSORE_SFONDO_ETICHETTE = 4, //Spessore del contorno / sfondo degli spessore di etichette che possono sovrapporsi ad oggetti			
		SPESSORE_BORDO_ETICHETTE_TABELLE = 3,
		SPESSORE_ITINERARIO = 3,
		SPESSORE_BORDO_ITINERARIO_BASE = 1;
	
	/**
	 * The platform shape is built from two polylines of this height each, which is what lets the
	 * inner and outer sides be told apart near junctions.
	 */
	protected final static double ALTEZZA_SHAPE_MARCIAPIEDE = 14; // Altezza delle 2 spezzate componenti lo shape che definisce il marciapiede (utile per distinguere in prossimita dei bivii i lati interni da quelli esterni del marciapiede)
	
	// Valori del grafo dei segnali
	protected final static double RIENTRO_ORIZZONTALE_SEGNALE_GRAFO_SEGNALI_IN_STAZIONE  = 5, // Rientro in orizzontale della freccia direzionale in alto a destra o in basso a sinistra dei segnali dal bordo laterale interno della stazione quando sono collegati alla stazione
		SCARTO_AGGIUNTIVO_ZOOM_INIZIALE_GRAFO_SEGNALI = 200, // Scarto aggiuntivo da tenere in fondo nel calcolo automatico dello zoom iniziale nella visualizzazione del grafo dei segnali, rispetto al calcolo auutomatico dello zoom in cui la stazione occupa il 100% dello spazio disegnabile in altezza o in larghezza (questo valore serve per ottenere un po' di spazio per i segnali su cui la stazione cade)
		MASSIMA_INTERQUOTA_BINARI = 50 ,
		RAGGIO_PALLINA_DESCRIZIONE_SEGNALE = 4 ; // Raggio della pallina in alto a destra del simbolo per il disegno dei segnali sul grafo (la pallina si vede solo con zoom > 1)
	
	/**
	 * Shared by every subclass through this static field, so any state it holds is common to all
	 * editors and graphs.
	 */
	protected final static Shapes shapes = new Shapes (); // Oggetto responsabile del disegno degli shapes dei segnali
	
	// Stili dei contorni
	protected final static Stroke
		STROKE_BORDO_MARCIAPIEDE_TRATTEGGIATO = new BasicStroke (1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10, new float[] {5}, 0),
		STROKE_BORDO_MARCIAPIEDE_CONTINUO = new BasicStroke (1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND),
		STROKE_ITINERARIO = new BasicStroke ((float) SPESSORE_ITINERARIO, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND),
		STROKE_BORDO_ITINERARIO_BASE = new BasicStroke ((float) SPESSORE_BORDO_ITINERARIO_BASE, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND),
		STROKE_CONTORNO_ETICHETTE = new BasicStroke ((float) SPESSORE_SFONDO_ETICHETTE, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND),
		STROKE_CONTORNO_BINARI_PREDEFINITI = new BasicStroke (3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND),
		STROKE_ARCO_GRAFO_SEGNALI = new BasicStroke(((float) Generale.SPESSORE_ARCO_GRAFO_SEGNALI), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND),
		STROKE_STA_GRAFO_SEGNALI = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND),
		STROKE_JUN_GRAFO_SEGNALI = STROKE_STA_GRAFO_SEGNALI,
		STROKE_NO_STA_JUN_GRAFO_SEGNALI = new BasicStroke (1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10, new float[] {5}, 0),
		STROKE_ITINERARIO_DEFAULT = new BasicStroke ((float) SPESSORE_ITINERARIO_DEFAULT, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10, new float[] {5}, 0);
	
	// Fonts predefiniti
	protected final static Font FONT_PREDEFINITO = new Font ("Arial", Font.PLAIN, 14);
	/**
	 * Same Font instance as FONT_PREDEFINITO; changing the default font changes the signal graph
	 * labels too.
	 */
	protected final static Font FONT_PREDEFINITO_GRAFO_SEGNALI = FONT_PREDEFINITO;
	
	// Offsets del testo riguardante oggetti mischiato al disegno della stazione
	protected final static Point2D.Double
		OFFSET_ETICHETTE_NOME_ARCO = new Point2D.Double (5, 15),
		OFFSET_ETICHETTE_NOME_LINEA = new Point2D.Double (5, -15),
		OFFSET_ETICHETTE_LOCALITA_CONNESSA = new Point2D.Double (15, -4),
		OFFSET_OMBRE = new Point2D. Double (-2, 2);
	
	/**
	 * Offset applied to locality labels on the signal graph, 10 units down on the y axis with no
	 * horizontal shift.
	 */
	protected final static Point2D.Double
		OFFSET_ETICHETTE_LOCALITA_GRAFO_SEGNALI = new Point2D.Double (0, 10);
	
	/**
	 * Width 14 and height 100 are in zoom 1 units; the drawn size scales with the zoom.
	 */
	protected final static Dimension
		DIMENSIONI_LOCALITA_GRAFO_SEGNALI = new Dimension (14, 100); // Dimensioni di disegno in ZOOM = 1 delle localita sul grafo dei segnali
	
	// Distanza minima tra segnali e localita sul grafo dei segnali
	protected final static Point2D.Double INTERDISTANZA_LOCALITA_GRAFO_SEGNALI = new Point2D.Double (300, 80);
	
	// Codici di errore e di avviso
	protected final static int
		NESSUN_ERRORE = -1, // Nessun messaggio da visualizzare
		INFORMAZIONI_DIMENSIONI_LOCALITA_INCOMPLETE = 1,
		INFORMAZIONI_DIMENSIONI_BINARI_INCOMPLETE = 2,
		INFORMAZIONI_DIMENSIONI_MARCIAPIEDI_INCOMPLETE = 3,
		SEGNALE_CON_STESSA_PROGRESSIVA_ESISTENTE = 4,
		SEGNALE_FUORI_DAI_LIMITI = 5,
		VELOCITA_ITINERARI_NON_CORRETTE = 6,
		LAYOUT_NON_COPIABILE = 7,
		SEGNALI_NON_COPIATI = 8,
		SEGNALI_FUORI_LIMITI_ARCO = 9,
		SEGNALI_GIA_PRESENTI_SU_ARCO = 10,
		CONFLITTI_ITINERARIO_MANCANTI = 11,
		INFORMAZIONI_DIMENSIONI_BINARI_ERRATE = 12,
		INFORMAZIONI_DIMENSIONI_MARCIAPIEDI_ERRATE = 13,
		INFORMAZIONI_DIMENSIONI_LOCALITA_ERRATE = 14,
		AREA_DI_STAZIONE_SOVRAPPOSTA = 15,
		AREA_DI_BIVIO_SOVRAPPOSTA = 16;
	
		
	// Nomi associati alle tabelle di supporto disponibili nella stazione
	protected final static String
		NOME_TAB_BINARI = "binari",
		NOME_TAB_MARCIAPIEDI = "marciapiedi",
		NOME_TAB_BINARI_DEFAULT = "binariDefault";
		
	/*
	 * Visualizza un messaggio (con icona e titolo specifici) relativo al tipo specificato
	 * in 'codiceErrore'
	 */
	void messaggio (Component c, DatiLocalita dl, int codiceErrore, ResourceBundle testi, IDatiTipoCodice tipoCodice) {
		// NESSUN_ERRORE (-1) is the only code that shows nothing; every other value, including
		// unknown ones, opens a dialog.
		if (codiceErrore == Generale.NESSUN_ERRORE)
			return;
		
		// Both strings are assigned in every branch, including default, so the dialog call below
		// never sees them unset.
		String
			messaggio,
			titolo;
		
		// Tipo di messaggio passato alla finestra di dialogo (2 per gli errori, 4 per gli avvisi)
		int errType = 2;
		
		// Read before the switch even for codes whose text does not use it, so dl must be non-null
		// for every code except NESSUN_ERRORE.
		String nomeLocalita = dl.getDescrizione(tipoCodice);
		
		// Each code picks a message and title key from the bundle; a key missing from 'testi'
		// makes getString throw MissingResourceException instead of showing a dialog.
		switch (codiceErrore) {
			// Both overlap cases share one title key and differ only in the message.
			case Generale.AREA_DI_BIVIO_SOVRAPPOSTA :
				// The locality description fills placeholder {0} of the bundle text; MessageFormat
				// treats single quotes in that text as escapes, so a literal apostrophe must be
				// written as two.
				messaggio = MessageFormat.format(testi.getString("Errori.areaBivioSovrapposta"), nomeLocalita);
				titolo = testi.getString ("Errori.areaSovrappostaTitolo");
				break;
				
			case Generale.AREA_DI_STAZIONE_SOVRAPPOSTA :
				messaggio = MessageFormat.format(testi.getString("Errori.areaStazioneSovrapposta"), nomeLocalita);
				titolo = testi.getString ("Errori.areaSovrappostaTitolo");
				break;
				
			case Generale.INFORMAZIONI_DIMENSIONI_LOCALITA_INCOMPLETE :
				messaggio = MessageFormat.format(testi.getString("Errori.informazioniDimensioniLocalitaIncomplete"), nomeLocalita);
				titolo = testi.getString ("Errori.informazioniDimensioniLocalitaIncompleteTitolo");
				break;
				
			case Generale.INFORMAZIONI_DIMENSIONI_BINARI_INCOMPLETE :
				messaggio = MessageFormat.format(testi.getString("Errori.informazioniDimensioniBinarioIncomplete"), nomeLocalita);
				titolo = testi.getString ("Errori.informazioniDimensioniBinarioIncompleteTitolo");
				break;
				
			case Generale.INFORMAZIONI_DIMENSIONI_MARCIAPIEDI_INCOMPLETE :
				messaggio = MessageFormat.format(testi.getString("Errori.informazioniDimensioniMarciapiedeIncomplete"), nomeLocalita);
				titolo = testi.getString ("Errori.informazioniDimensioniMarciapiedeIncompleteTitolo");
				break;
				
			case Generale.INFORMAZIONI_DIMENSIONI_LOCALITA_ERRATE :
				messaggio = MessageFormat.format(testi.getString("Errori.informazioniDimensioniLocalitaErrate"), nomeLocalita);
				titolo = testi.getString("Errori.informazioniDimensioniLocalitaErrateTitolo");
				break;
				
			case Generale.INFORMAZIONI_DIMENSIONI_BINARI_ERRATE :
				messaggio = MessageFormat.format(testi.getString("Errori.informazioniDimensioniBinarioErrate"), nomeLocalita);
				titolo = testi.getString("Errori.informazioniDimensioniBinarioErrateTitolo");
				break;
				
			case Generale.INFORMAZIONI_DIMENSIONI_MARCIAPIEDI_ERRATE :
				messaggio = MessageFormat.format(testi.getString("Errori.informazioniDimensioniMarciapiedeErrate"), nomeLocalita);
				titolo = testi.getString("Errori.informazioniDimensioniMarciapiedeErrateTitolo");
				break;
				
			case Generale.CONFLITTI_ITINERARIO_MANCANTI :
				messaggio = MessageFormat.format(testi.getString("Errori.conflittiItinerarioMancanti"), nomeLocalita);
				titolo = testi.getString("Errori.conflittiItinerarioMancantiTitolo");
				break;
				
			// The layout copy messages take no locality name, so they are read as plain strings
			// without MessageFormat.
			case Generale.LAYOUT_NON_COPIABILE :
				messaggio = testi.getString("Errori.layoutNonCopiabile");
				titolo = testi.getString("Errori.layoutNonCopiabileTitolo");
				break;
				
			// Signal copy notices are warnings, so they switch the dialog type to 4; all other
			// codes keep type 2.
			case Generale.SEGNALI_NON_COPIATI :
				messaggio = testi.getString("Avvisi.segnaliNonCopiati");
				titolo = testi.getString("Avvisi.segnaliNonCopiatiTitolo");
				errType = 4;
				break;
				
			case Generale.SEGNALI_FUORI_LIMITI_ARCO :
				messaggio = testi.getString("Avvisi.segnaliNonCopiatiArchiTroppoCorti");
				titolo = testi.getString("Avvisi.segnaliNonCopiatiArchiTroppoCortiTitolo");
				errType = 4;
				break;
				
			case Generale.SEGNALI_GIA_PRESENTI_SU_ARCO :
				messaggio = testi.getString("Avvisi.segnaliNonCopiatiSegnaliGiaPresenti");
				titolo = testi.getString("Avvisi.segnaliNonCopiatiSegnaliGiaPresentiTitolo");
				errType = 4;
				break;
			
			case Generale.VELOCITA_ITINERARI_NON_CORRETTE :
				messaggio = MessageFormat.format(testi.getString("Errori.velocitaItinerariNonCorrette"), nomeLocalita);
				titolo = testi.getString("Errori.velocitaItinerariNonCorretteTitolo");
				break;
				
			// Any code without its own case, including 4 and 5 (same progressive, signal out of
			// bounds), falls back to the generic save error text.
			default :
				messaggio = testi.getString ("Errori.erroreGenericoDiSalvataggio");
				titolo = testi.getString ("Errori.erroreGenericoDiSalvataggioTitolo");
		}
	
		// errType is passed as is to the dialog: 2 for errors, 4 for warnings.
		TrenoOptionPane.showMessageDialog (c, messaggio, titolo, errType);
	}
}
