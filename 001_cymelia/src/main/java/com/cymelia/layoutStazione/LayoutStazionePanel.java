/*
 * Draws one station's tracks, platforms and connecting arcs on a Swing panel and lets the user
 * drag them to reorder them or to create routes. The station's data sit in the per-station sets
 * and maps held as fields. aggiorna recomputes, in a fixed order, the vertical quotas, label
 * glyphs, centre abscissa, shapes and hit areas, and paintComponent later reads all of them. A
 * press picks an object through the hit-area maps; dragging rewrites positions or makes the object
 * follow the cursor, then calls aggiorna; release sends the new layout, track-platform links or
 * routes to the infrastructure reached through interfacciaOrario. Popup menus and dialogs edit
 * names and signal descriptions and delete the selected object.
 */
package com.cymelia.layoutStazione;

import com.google.common.collect.Sets;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiItinerarioDrittaBivio;
import com.cymelia.strutture.DatiItinerarioDrittaStazione;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiMarciapiede;
import com.cymelia.strutture.DatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.font.GlyphVector;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Keeps per-station copies of tracks, platforms and arcs, and caches everything derived from them
 * in the maps below, keyed by the data object. Track and platform shapes are built around the
 * origin and moved to (ascissaCentroStazione, quota) while painting. A quota change therefore
 * needs no shape rebuild, while a change of width, lengths or margin does.
 */
public class LayoutStazionePanel extends JPanel implements LayoutPanel {

    /**
     * When true and the parent's selected tab is named binariDefault, disegnaArco paints each arc
     * in the colour from decidiColoreArco, which is computed once and cached on the arc with
     * setColore.
     */
    public boolean mostraColoreArchi = false;
    /**
     * When true, disegnaEtichettaArco also draws the connected-locality label built by
     * aggiornaEtichetteArco; when false that label is still built but never painted.
     */
    public boolean mostraDestinazioneArchi = false;
    /**
     * Chooses which arc label is drawn and which name debugNomeArco returns: the arc's own
     * description when true, the description of its line when false.
     */
    public boolean mostraNomiArchi = false;
    /**
     * Station shown by the panel; while it is null, aggiorna and calcolaQuoteArchi return at once,
     * so no quota, shape or hit area is built.
     */
    protected DatiLocalita datiLocalitaCorrente = null;
    /**
     * posizione of the track or platform at the moment of the press; the platform branch of
     * formMouseReleased compares it with the current posizione to decide whether links have to be
     * rebuilt.
     */
    protected Integer posizioneOggettoSelezionato;
    /**
     * Ordinal of the pressed arc among the arcs of its side, from posizioneArco; it is set on
     * press and cleared after an arc drop.
     */
    protected Integer posizioneOriginariaArcoSelezionato = null;
    /**
     * Tracks of the current station. Being a TreeSet, it is iterated in DatiBinario's natural
     * order. The posizione of each member is rewritten in place by dragging and by the duplicate
     * removal in calcolaQuoteBinariMarciapiedi.
     */
    protected Set<DatiBinario> setDatiBinarioStazioneCorrente = new TreeSet<>();
    /**
     * Platforms of the current station; their posizione shares one numbering with the tracks,
     * because calcolaQuoteBinariMarciapiedi moves a platform off any slot held by a track.
     */
    protected Set<DatiMarciapiede> setDatiMarciapiedeStazioneCorrente = new HashSet<>();
    protected Map<String, IDatiTipoCodice> mapTipiCodice = new TreeMap<>();
    /**
     * Localities by id, used to name the locality at the far end of an arc in tooltips, labels and
     * direction texts.
     */
    protected Map<Integer, DatiLocalita> mapDatiLocalita = new HashMap<>();
    /**
     * Localised texts taken from the parent; without a parent it stays null and the menu items
     * keep their placeholder texts.
     */
    protected ResourceBundle testi;
    /**
     * Code type whose descriptions are shown; names, signal texts and labels are all looked up
     * with tipoCodice or tipoCodice.getID().
     */
    protected IDatiTipoCodice tipoCodice = null;
    /**
     * Code types that sistemaNomiBinario fills in for a track; it has to be assigned before that
     * method runs.
     */
    protected List<IDatiTipoCodice> tipiCodice = null;
    /**
     * Arcs and track of the default route picked in the parent's default-track table. While a row
     * is selected in the binariDefault tab, they are redrawn on top, highlighted and shadowed, and
     * disegnaArco gives the arcs entering or exiting shapes.
     */
    protected Arco arcoEntranteBinarioPredefinito = null;
    protected Arco arcoUscenteBinarioPredefinito = null;
    protected DatiBinario binarioBinarioPredefinito = null;
    /**
     * Arc data of the station by idArco, read by disegnaArco, ricalcolaDefaultPlatforms and
     * debugNomeArco; other methods look arcs up through the infrastructure's mapArchi instead.
     */
    Map<Integer, DatiArco> mapDatiArcoCorrente = new HashMap<>();
    /**
     * Arcs drawn at the station, each holding its DatiArcoLocalita entries in setDAL; sides,
     * positions, quotas and labels are all computed per Arco.
     */
    Set<Arco> setArcoCorrente = new HashSet<>();
    Map<Integer, DatiArcoLocalita> mapDatiArcoLocalitaCorrente = new HashMap<>();
    /**
     * Y pixel of the centre line of each track. The map is final because it also serves as the
     * lock taken while it is refilled and while hit areas are read from it.
     */
    final Map<DatiBinario, Double> mapDatiBinarioQuote = new HashMap<>();
    /**
     * Stroked outline of each track around the origin, rebuilt by aggiornaShapeBinari every time
     * aggiorna runs.
     */
    Map<DatiBinario, Shape> mapDatiBinarioShape = new HashMap<>();
    /**
     * Glyph areas of the track name and of its left and right signal texts, stored at the font
     * origin and moved by the offsets below when painted.
     */
    Map<DatiBinario, Shape> mapDatiBinarioEtichetta = new HashMap<>();
    Map<DatiBinario, Shape> mapDatiBinarioEtichettaSx = new HashMap<>();
    Map<DatiBinario, Shape> mapDatiBinarioEtichettaDx = new HashMap<>();
    /**
     * Offsets of those three labels relative to the point (ascissaCentroStazione, quota) where the
     * track is drawn.
     */
    Map<DatiBinario, Point2D.Double> mapDatiBinarioOffsetEtichetta = new HashMap<>();
    Map<DatiBinario, Point2D.Double> mapDatiBinarioOffsetEtichettaSx = new HashMap<>();
    Map<DatiBinario, Point2D.Double> mapDatiBinarioOffsetEtichettaDx = new HashMap<>();
    /**
     * Pixel size of each track name, used again for the clickable rectangle around the label.
     */
    Map<DatiBinario, Dimension> mapDatiBinarioDimensioniEtichetta = new HashMap<>();
    /**
     * Y pixel of the centre of each platform, filled together with the track quotas.
     */
    Map<DatiMarciapiede, Double> mapDatiMarciapiedeQuote = new HashMap<>();
    /**
     * Platform rectangle and border shape, both around the origin; the border's long edges are
     * solid or dashed according to the linked tracks.
     */
    Map<DatiMarciapiede, Shape> mapDatiMarciapiedeShape = new HashMap<>();
    Map<DatiMarciapiede, Shape> mapDatiMarciapiedeShapeBordo = new HashMap<>();
    Map<DatiMarciapiede, Point2D.Double> mapDatiMarciapiedeOffsetEtichetta = new HashMap<>();
    Map<DatiMarciapiede, Dimension> mapDatiMarciapiedeDimensioniEtichetta = new HashMap<>();
    /**
     * Route shapes in panel coordinates, rebuilt by aggiornaShapeItinerari; a value is null when
     * its arc or track is not on this panel, and painting skips it.
     */
    Map<DatiItinerarioDrittaStazione, Shape> mapDatiItinerariDrittaStazioneShape = new HashMap<>();
    Map<DatiItinerarioDrittaBivio, Shape> mapDatiItinerariDrittaBivioShape = new HashMap<>();
    /**
     * Y pixel of each arc symbol; filled by calcolaQuoteArchi and read by interpolaQuotaArco as
     * the set of arcs already placed.
     */
    final Map<Arco, Double> mapArcoQuote = new HashMap<>();
    /**
     * Glyph areas of the three arc labels; their offsets are relative to the arc symbol's
     * position, or to the cursor while the arc is dragged.
     */
    Map<Arco, Shape> mapArcoEtichettaNomeLinea = new HashMap<>();
    Map<Arco, Shape> mapArcoEtichettaNomeArco = new HashMap<>();
    Map<Arco, Shape> mapArcoEtichettaLocalitaConnessa = new HashMap<>();
    Map<Arco, Point2D.Double> mapArcoOffsetEtichettaNomeArco = new HashMap<>();
    Map<Arco, Point2D.Double> mapArcoOffsetEtichettaNomeLinea = new HashMap<>();
    Map<Arco, Point2D.Double> mapArcoOffsetEtichettaLocalitaConnessa = new HashMap<>();
    /* a sinistra le shape utilizzate per determinare l'area all'interno della quale l'oggetto dato dal suo valore può essere selezionato */
    Map<Shape, Object> mapShapeSelezioneOggetti = new HashMap<>();
    /* a sinistra le shape utilizzate per determinare l'area all'interno della quale il meccanismo dell'itinerario di default può essere selezionato */
    Map<Shape, ItinerarioStazioneTrascinato> mapShapeSelezioneItinerariDefault = new HashMap<>();
    /**
     * Object picked by the last press: a DatiBinario, DatiMarciapiede, Arco or
     * ItinerarioStazioneTrascinato, as returned by oggettoSelezionato(x, y), or null.
     */
    Object oggettoSelezionato = null;
    /**
     * Dashed vertical line at the centre abscissa, built by aggiornaShapeLineaCentroStazione;
     * painting skips it while it is null.
     */
    Shape shapeLineaCentroStazione;
    /**
     * Raised by every drag event and lowered at the end of every release; while it is up, the
     * selected object is drawn at the cursor and in the dragged colour.
     */
    boolean dragging = false;
    /**
     * Cursor position from the last press or drag, used to draw the dragged object and the routes
     * attached to it.
     */
    int mouseX = 0;
    int mouseY = 0;
    /**
     * Owning window. It is null after the no-arg constructor; most uses check for that, while
     * ricalcolaDefaultPlatforms and impostaDatiArcoLocalitaDaPosizione need it set.
     */
    LayoutStazione parent = null;
    /**
     * X pixel of the station centre, half the panel width. A cursor left of it sends a dropped arc
     * to side S and a dragged route to the left end of a track.
     */
    protected double ascissaCentroStazione;
    /**
     * Entry point to the infrastructure, trains, families and action groups; every change made in
     * the panel is forwarded through it.
     */
    private final InterfacciaOrario interfacciaOrario;
    /**
     * Pixel distance of the arc symbols from the left and right edges. aggiornaEtichetteArchi
     * resets it to 100 and aggiornaEtichetteArco widens it to fit the locality labels, which in
     * turn narrows calcolaLarghezzaStazioneInPixel.
     */
    private double distanzaArchiDaBordoLaterale = 100;
    private JMenuItem jMenuItemDescrizioneSegnaleDxBinario;
    private JMenuItem jMenuItemDescrizioneSegnaleSxBinario;
    private JMenuItem jMenuItemEliminaBinario;
    private JMenuItem jMenuItemEliminaItinerario;
    private JMenuItem jMenuItemEliminaMarciapiede;
    private JMenuItem jMenuItemRinominaBinario;
    private JPopupMenu jPopupMenuArco;
    private JPopupMenu jPopupMenuBinario;
    private JPopupMenu jPopupMenuMarciapiede;

    /**
     * Builds a panel with no parent and no InterfacciaOrario; texts stay null, so the menu items
     * keep their placeholders.
     */
    public LayoutStazionePanel() {
        this(null, null);
    }

    public LayoutStazionePanel(LayoutStazione parent, InterfacciaOrario io) {
        this.parent = parent;
        interfacciaOrario = io;

        // Texts are taken before initComponents, so the placeholder menu texts can be replaced
        // right after the items exist.
        if (parent != null) {
            testi = parent.testi;
        }

        initComponents();

        if (testi != null) {
            jMenuItemRinominaBinario.setText(testi.getString("LayoutStazione.rinominaBinario"));
            jMenuItemDescrizioneSegnaleSxBinario.setText(testi.getString("LayoutStazione.impostaDescrizioneSegnaleSinistro"));
            jMenuItemDescrizioneSegnaleDxBinario.setText(testi.getString("LayoutStazione.impostaDescrizioneSegnaleDestro"));
            jMenuItemEliminaBinario.setText(testi.getString("LayoutStazione.cancellaBinario"));
            jMenuItemEliminaMarciapiede.setText(testi.getString("LayoutStazione.cancellaMarciapiede"));
            jMenuItemEliminaItinerario.setText(testi.getString("LayoutStazione.cancellaItinerario"));
        }
    }

    /**
     * Forwards a changed track to the infrastructure; interfacciaOrario must be set.
     */
    void notificaBinarioModificato(DatiBinario db) {
        interfacciaOrario.getInfrastruttura().modificaBinario(db);
    }

    /**
     * Forwards a changed platform to the infrastructure; interfacciaOrario must be set.
     */
    void notificaMarciapiedeModificato(DatiMarciapiede dm) {
        interfacciaOrario.getInfrastruttura().modificaMarciapiede(dm);
    }

    /**
     * Reports whether arc names or line names are shown, for users of the LayoutPanel interface.
     */
    @Override
    public boolean isMostraNomiArchi() {
        return mostraNomiArchi;
    }

    /**
     * Restituisce la descrizione della direzione associata all'arco dato, in
     * relazione alla località selezionata.
     *
     * @param da l'arco per il quale si vuole sapere la direzione
     * @return la descrizione della direzione associata all'arco, cioè il nome
     * della località di provenienza o di destinazione, in relazione ai valori
     * <code>idLocalitaProvenienza</code> e <code>idLocalitaDestinazione</code>
     * dell'arco stesso
     */
    String getDescrizioneDirezioneArco(DatiArco da) {
        // The direction text names the locality at the far end of the arc: the destination when it
        // is not the current station, otherwise the provenance.
        String nomeLocalitaCollegata = null;

        if (datiLocalitaCorrente != null) {
            DatiLocalita dl = null;

            if (da.idLocalitaDestinazione != datiLocalitaCorrente.idLocalita) {
                dl = mapDatiLocalita.get(da.idLocalitaDestinazione);
            } else if (da.idLocalitaProvenienza != datiLocalitaCorrente.idLocalita) {
                dl = mapDatiLocalita.get(da.idLocalitaProvenienza);
            }

            // A locality without a description for the current code type is shown as its id in
            // brackets, e.g. (12).
            nomeLocalitaCollegata = dl.getDescrizione(tipoCodice);

            if (nomeLocalitaCollegata == null) {
                nomeLocalitaCollegata = "(" + dl.idLocalita + ")";
            }
        }

        // The outgoing pattern is used when the arc starts at the current station and the incoming
        // one otherwise; the locality name fills the first placeholder of the chosen pattern.
        return (datiLocalitaCorrente.idLocalita == da.idLocalitaProvenienza) ? MessageFormat.format(testi.getString("LayoutStazione.direzioneItinerarioUscente"), nomeLocalitaCollegata) : MessageFormat.format(testi.getString("LayoutStazione.direzioneItinerarioEntrante"), nomeLocalitaCollegata);
    }

    /**
     * Links or unlinks dm with the track one posizione above it, which is drawn just over the
     * platform because quotas grow with posizione. Each such track gets dm's id or null and is
     * sent to the infrastructure.
     */
    void connettiMarciapiedeSopra(DatiMarciapiede dm, boolean connetti) {
        for (DatiBinario db : setDatiBinarioStazioneCorrente) {
            if (db.posizione == dm.posizione - 1) {
                db.idMarciapiede = connetti ? dm.idMarciapiede : null;
                notificaBinarioModificato(db);
            }
        }

        // The border shape is rebuilt because its top and bottom edges turn solid or dashed
        // according to these links.
        mapDatiMarciapiedeShapeBordo.put(dm, creaShapeBordoMarciapiede(dm));

        // The parent's platform table is told its data changed, so it shows the new state.
        if (parent != null) {
            parent.datiMarciapiedeTableModel.fireTableDataChanged();
        }

        notificaMarciapiedeModificato(dm);

        repaint();
    }

    /**
     * Mirror of connettiMarciapiedeSopra for the track one posizione below the platform, which is
     * drawn just under it.
     */
    void connettiMarciapiedeSotto(DatiMarciapiede dm, boolean connetti) {
        for (DatiBinario db : setDatiBinarioStazioneCorrente) {
            if (db.posizione == dm.posizione + 1) {
                db.idMarciapiede = connetti ? dm.idMarciapiede : null;
                notificaBinarioModificato(db);
            }
        }

        mapDatiMarciapiedeShapeBordo.put(dm, creaShapeBordoMarciapiede(dm));

        if (parent != null) {
            parent.datiMarciapiedeTableModel.fireTableDataChanged();
        }

        notificaMarciapiedeModificato(dm);

        repaint();
    }

    /**
     * Builds the three popup menus and hooks the mouse, motion and resize listeners to the form
     * handlers below. Every setText here is a placeholder that the constructor replaces when texts
     * exist.
     */
    private void initComponents() {

        jPopupMenuBinario = new JPopupMenu();
        jMenuItemRinominaBinario = new JMenuItem();
        jMenuItemDescrizioneSegnaleSxBinario = new JMenuItem();
        jMenuItemDescrizioneSegnaleDxBinario = new JMenuItem();
        jMenuItemEliminaBinario = new JMenuItem();
        jPopupMenuMarciapiede = new JPopupMenu();
        jMenuItemEliminaMarciapiede = new JMenuItem();
        jPopupMenuArco = new JPopupMenu();
        jMenuItemEliminaItinerario = new JMenuItem();

        jMenuItemRinominaBinario.setText("jMenuItem2");
        jMenuItemRinominaBinario.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemRinominaBinarioActionPerformed(evt);
            }
        });
        jPopupMenuBinario.add(jMenuItemRinominaBinario);

        jMenuItemDescrizioneSegnaleSxBinario.setText("jMenuItem5");
        jMenuItemDescrizioneSegnaleSxBinario.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemDescrizioneSegnaleSxBinarioActionPerformed(evt);
            }
        });
        jPopupMenuBinario.add(jMenuItemDescrizioneSegnaleSxBinario);

        jMenuItemDescrizioneSegnaleDxBinario.setText("jMenuItem6");
        jMenuItemDescrizioneSegnaleDxBinario.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemDescrizioneSegnaleDxBinarioActionPerformed(evt);
            }
        });
        jPopupMenuBinario.add(jMenuItemDescrizioneSegnaleDxBinario);

        jMenuItemEliminaBinario.setText("jMenuItem2");
        jMenuItemEliminaBinario.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemEliminaBinarioActionPerformed(evt);
            }
        });
        jPopupMenuBinario.add(jMenuItemEliminaBinario);

        jMenuItemEliminaMarciapiede.setText("jMenuItem4");
        jMenuItemEliminaMarciapiede.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemEliminaMarciapiedeActionPerformed(evt);
            }
        });
        jPopupMenuMarciapiede.add(jMenuItemEliminaMarciapiede);

        jMenuItemEliminaItinerario.setText("jMenuItem1");
        jMenuItemEliminaItinerario.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemEliminaItinerarioActionPerformed(evt);
            }
        });
        jPopupMenuArco.add(jMenuItemEliminaItinerario);

        // Drag and move events go to formMouseDragged and formMouseMoved; press and release go to
        // formMousePressed and formMouseReleased, which together form the drag cycle.
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent evt) {
                formMouseDragged(evt);
            }

            @Override
            public void mouseMoved(MouseEvent evt) {
                formMouseMoved(evt);
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                formMousePressed(evt);
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
                formMouseReleased(evt);
            }
        });
        // Resizing relays everything, since quotas depend on the height and the centre on the
        // width.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent evt) {
                formComponentResized(evt);
            }
        });

        // A GroupLayout holding only gaps gives the panel a preferred size of 400 by 300 and lets
        // it grow without limit; no child is laid out.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 400, Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 300, Short.MAX_VALUE));
    }

    private void formMousePressed(MouseEvent evt) {
        // The press records the cursor, picks the object under it and remembers its original
        // position, which the release handler later compares with the new one.
        mouseX = evt.getX();
        mouseY = evt.getY();
        oggettoSelezionato = oggettoSelezionato(evt.getX(), evt.getY());

        if (oggettoSelezionato instanceof DatiBinario) {
            posizioneOggettoSelezionato = ((DatiBinario) oggettoSelezionato).posizione;
        } else if (oggettoSelezionato instanceof DatiMarciapiede) {
            posizioneOggettoSelezionato = ((DatiMarciapiede) oggettoSelezionato).posizione;
        } else if (oggettoSelezionato instanceof Arco) {
            Arco a = (Arco) oggettoSelezionato;
            // For an arc, the ordinal from posizioneArco is saved in its own field, and
            // posizioneOggettoSelezionato keeps whatever value it had.
            posizioneOriginariaArcoSelezionato = posizioneArco(a);
        } else {
            posizioneOggettoSelezionato = null;
        }

        // A picked track or platform is also selected in the parent's table; arcs and route
        // handles have no table row.
        if (parent != null && oggettoSelezionato != null) {
            if (oggettoSelezionato instanceof DatiBinario) {
                parent.setBinarioSelezionatoInTabella((DatiBinario) oggettoSelezionato);
            } else if (oggettoSelezionato instanceof DatiMarciapiede) {
                parent.setMarciapiedeSelezionatoInTabella((DatiMarciapiede) oggettoSelezionato);
            }
        }

        repaint();
    }

    /**
     * Aggiorna la geometria del disegno dei binari, dei marciapiedi, degli archi e degli itinerari,
     * quindi ridisegna il pannello.
     */
    void aggiorna() {
        // Recomputes all derived data in a fixed order, each step reading what the earlier ones
        // produced, then schedules a repaint.
        if (datiLocalitaCorrente == null) {
            return;
        }

        // Arc quotas come first; calcolaQuoteArchi also recomputes the track and platform quotas,
        // which all later steps read.
        calcolaQuoteArchi(setArcoCorrente, setDatiBinarioStazioneCorrente, mapArcoQuote, mapDatiBinarioQuote);
        // Arc labels run before any shape because they reset and widen
        // distanzaArchiDaBordoLaterale. That margin sets the station's pixel width, used by every
        // track, platform and route shape.
        aggiornaEtichetteArchi();
        // The centre abscissa must be current before routes and hit areas are built, because they
        // add it to their local x values.
        aggiornaAscissaCentroStazione();
        aggiornaShapeBinari();
        aggiornaEtichetteBinari();
        aggiornaShapeMarciapiedi();
        aggiornaShapeItinerari();
        // Hit areas come last, since they read the quotas, label sizes and centre built in the
        // steps above.
        aggiornaMapShapeSelezioneOggetti();
        repaint();
    }

    /**
     * Restituisce l'arco avente idArco pari a quello dato.
     * 
     * @param idArco l'ID dell'arco cercato all'interno del set degli archi
     * della stazione
     * @return l'arco avente l'ID di arco uguale a quello dato, oppure <code>null</code> se l'arco non è stato trovato
     */
    Arco getArcoDaIdArco(int idArco) {
        // Linear scan of setArcoCorrente; Arco.contieneIdArco decides whether an arc matches, and
        // the first match is returned.
        for (Arco a : setArcoCorrente) {

            if (a.contieneIdArco(idArco)) {
                return a;
            }
        }

        return null;
    }

    /**
     * Restituisce il binario avente idBinario pari a quello dato.
     *
     * @param idBinario l'ID del binario cercato all'interno del set dei binari della stazione
     * @return il binario avente l'ID di binario uguale a quello dato, oppure <code>null</code> se
     * il binario non è stato trovato
     */
    DatiBinario getBinarioDaIdBinario(int idBinario) {
        // Linear scan by idBinario; the first match in TreeSet order is returned.
        for (DatiBinario db : setDatiBinarioStazioneCorrente) {
            if (db.idBinario == idBinario) {
                return db;
            }
        }

        return null;
    }

    DatiMarciapiede getMarciapiedeDaIdMarciapiede(int idMarciapiede) {
        // Linear scan by idMarciapiede over the platform set.
        for (DatiMarciapiede dm : setDatiMarciapiedeStazioneCorrente) {
            if (dm.idMarciapiede == idMarciapiede) {
                return dm;
            }
        }

        return null;
    }

    private void formComponentResized(ComponentEvent evt) {
        // Quotas depend on getHeight and the centre on getWidth, so a resize has to rebuild the
        // whole layout.
        aggiorna();
    }

    /**
     * Ends the drag cycle: commits whatever the drag changed and lowers the drag flag. Then, on a
     * right click over a still-selected object, it opens the matching popup menu.
     */
    private void formMouseReleased(MouseEvent evt) {
        /*se l'utente ha trascinato un binario o un marciapiede, aggiorno le connessioni Marciapiede-binario */
        if (dragging && oggettoSelezionato != null) {
            // The track is unselected before the quotas are recomputed from the posizione values
            // the drag assigned, so it is drawn at its computed quota again. Its platform links
            // are then rebuilt from its new neighbours.
            if (oggettoSelezionato instanceof DatiBinario) {
                DatiBinario db = (DatiBinario) oggettoSelezionato;
                oggettoSelezionato = null;
                calcolaQuoteBinariMarciapiedi();
                aggiornaConnessioniBinariMarciapiedi(db);
            } else if (oggettoSelezionato instanceof DatiMarciapiede) {
                DatiMarciapiede dm = (DatiMarciapiede) oggettoSelezionato;
                oggettoSelezionato = null;
                calcolaQuoteBinariMarciapiedi();

                /* bisogna aggiornare il marciapiede nell'infrastruttura */
                if (posizioneOggettoSelezionato.intValue() != dm.posizione) {
                    // Links change only when the posizione saved on press differs from the current
                    // one; a platform dropped back into its own slot keeps its tracks.
                    aggiornaConnessioniBinariMarciapiedi(dm);
                    aggiornaShapeMarciapiedi();
                }

                // The table is refreshed and its list sorted, so the dropped platform appears in
                // its new order before it is selected again.
                if (parent != null) {
                    parent.aggiornaTabellaDatiMarciapiede();
                    Collections.sort(parent.datiMarciapiedeTableModel.listaDatiMarciapiede);
                    parent.setMarciapiedeSelezionatoInTabella(dm);
                }
            } else if (oggettoSelezionato instanceof Arco) {
                // Arc drop: the release point sets the arc's side and its order among the arcs of
                // that side, and the new DatiArcoLocalita values are sent to the infrastructure.
                Arco a = (Arco) oggettoSelezionato;

                impostaDatiArcoLocalitaDaPosizione(a, evt.getX(), evt.getY());

                oggettoSelezionato = null;
                // Quotas are recomputed from the new positions, then hit areas, routes and labels,
                // so all of them match the moved arc.
                calcolaQuoteArchi(setArcoCorrente, setDatiBinarioStazioneCorrente, mapArcoQuote, mapDatiBinarioQuote);
                isArcoSopra(a);

                aggiornaMapShapeSelezioneOggetti();
                aggiornaShapeItinerari();
                aggiornaEtichetteArchi();
                repaint();
                posizioneOriginariaArcoSelezionato = null;
            } else if (oggettoSelezionato instanceof ItinerarioStazioneTrascinato) {
                // Route handle drop: the target is found by hit-testing the release point. A
                // handle dropped on another handle counts as a drop on that handle's arc or track.
                ItinerarioStazioneTrascinato it = (ItinerarioStazioneTrascinato) oggettoSelezionato;
                oggettoSelezionato = null;

                Object oggettoSelezionatoTemp;
                oggettoSelezionatoTemp = oggettoSelezionato(evt.getX(), evt.getY());

                if (oggettoSelezionatoTemp != null && oggettoSelezionatoTemp instanceof ItinerarioStazioneTrascinato) {
                    ItinerarioStazioneTrascinato it2 = (ItinerarioStazioneTrascinato) oggettoSelezionatoTemp;

                    if (it2.a != null) {
                        oggettoSelezionatoTemp = it2.a;
                    } else if (it2.db != null) {
                        oggettoSelezionatoTemp = it2.db;
                    }
                }

                // A handle whose a member is set makes a station route when dropped on a track, or
                // a route between two arcs when dropped on an arc; a drop on nothing only
                // repaints.
                if (it.a != null) {
                    if (oggettoSelezionatoTemp == null) {
                        repaint();
                        return;
                    }

                    if (oggettoSelezionatoTemp instanceof DatiBinario) {
                        DatiBinario db = (DatiBinario) oggettoSelezionatoTemp;

                        interfacciaOrario.getInfrastruttura().aggiungiItinerarioDrittaStazione(datiLocalitaCorrente.idLocalita, it.a.getArchi(), db.idBinario);
                    }

                    if (oggettoSelezionatoTemp instanceof Arco) {
                        Arco a = (Arco) oggettoSelezionatoTemp;

                        Map<Integer, DatiArco> mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
                        HashSet<Integer> setArchiIn = new HashSet<>();
                        HashSet<Integer> setArchiOut = new HashSet<>();

                        // Entries of both arcs are split by direction: an arc whose destination is
                        // this station goes into setArchiIn, any other into setArchiOut, and both
                        // sets are passed together.
                        for (Object o : Sets.union(it.a.setDAL, a.setDAL)) {
                            DatiArcoLocalita dal = (DatiArcoLocalita) o;

                            if (mapArchi.get(dal.idArco).idLocalitaDestinazione == datiLocalitaCorrente.idLocalita) {
                                setArchiIn.add(dal.idArco);
                            } else {
                                setArchiOut.add(dal.idArco);
                            }
                        }

                        interfacciaOrario.getInfrastruttura().aggiungiItinerarioDrittaBivio(datiLocalitaCorrente.idLocalita, setArchiIn, setArchiOut);
                    }
                } else if (it.db != null) {
                    // When the handle's db member is set, only a drop on an arc has an effect: a
                    // station route joining that arc to the track with it.db's idBinario is added.
                    if (oggettoSelezionatoTemp == null || !(oggettoSelezionatoTemp instanceof Arco)) {
                        repaint();
                        return;
                    }

                    Arco a = (Arco) oggettoSelezionatoTemp;

                    interfacciaOrario.getInfrastruttura().aggiungiItinerarioDrittaStazione(datiLocalitaCorrente.idLocalita, a.getArchi(), it.db.idBinario);
                }
            }
        }


        // The flag is lowered only now, so the branches above still see it. Each drag branch has
        // also cleared oggettoSelezionato, so the popups below open only after a right click
        // without a drag.
        dragging = false;

        if (evt.getButton() == MouseEvent.BUTTON3 && oggettoSelezionato != null) {
            if (oggettoSelezionato instanceof DatiBinario) {
                jPopupMenuBinario.show(this, evt.getX(), evt.getY());
            } else if (oggettoSelezionato instanceof DatiMarciapiede) {
                jPopupMenuMarciapiede.show(this, evt.getX(), evt.getY());
            } else if (oggettoSelezionato instanceof Arco) {
                Arco a = (Arco) oggettoSelezionato;
                boolean trovato = false;

                // The arc popup, whose single item deletes routes, is offered only when some
                // station route or two-arc route uses one of the arc's idArco values.
                for (DatiItinerarioDrittaStazione dids : mapDatiItinerariDrittaStazioneShape.keySet()) {
                    for (DatiArcoLocalita dal : a.setDAL) {
                        if (dids.idArco == dal.idArco) {
                            trovato = true;
                        }
                    }
                }

                for (DatiItinerarioDrittaBivio didb : mapDatiItinerariDrittaBivioShape.keySet()) {
                    for (DatiArcoLocalita dal : a.setDAL) {
                        if (didb.idArcoIngresso == dal.idArco || didb.idArcoUscita == dal.idArco) {
                            trovato = true;
                        }
                    }
                }

                if (trovato) {
                    jPopupMenuArco.show(this, evt.getX(), evt.getY());
                }
            }
        }
    }

    private void formMouseDragged(MouseEvent evt) {
        // Each drag event updates the cursor copy. Tracks and platforms are reordered live by
        // renumbering positions, arcs only follow the cursor, and aggiorna rebuilds everything at
        // the end.
        dragging = true;

        mouseX = evt.getX();
        mouseY = evt.getY();

        if (oggettoSelezionato != null) {
            if (oggettoSelezionato instanceof DatiBinario) {
                DatiBinario db = (DatiBinario) oggettoSelezionato;
                aggiornaPosizioneBinariMarciapiedi(db, mouseX, mouseY);

                // The parent's track table is refreshed on every step, so it follows the
                // renumbered positions.
                if (parent != null) {
                    parent.aggiornaTabellaDatiBinario();
                }
            } else if (oggettoSelezionato instanceof DatiMarciapiede) {
                DatiMarciapiede dm = (DatiMarciapiede) oggettoSelezionato;
                aggiornaPosizioneBinariMarciapiedi(dm, mouseX, mouseY);

                if (parent != null) {
                    parent.aggiornaTabellaDatiMarciapiede();
                }
            } else if (oggettoSelezionato instanceof Arco) {
                Arco a = (Arco) oggettoSelezionato;

                // The side is judged against the centre abscissa, the same test the drop uses.
                DatiArcoLocalita.LatoStazione lato = (mouseX < ascissaCentroStazione) ? DatiArcoLocalita.LatoStazione.S : DatiArcoLocalita.LatoStazione.D;

                if (lato != a.getLato()) {
                    aggiornaEtichetteArco(a);
                }
            }
        }

        aggiorna();
    }

    private void jMenuItemRinominaBinarioActionPerformed(ActionEvent evt) {
        // Opens the modal rename dialog owned by the parent, only when a track is selected.
        if (oggettoSelezionato == null) {
            return;
        }

        if (!(oggettoSelezionato instanceof DatiBinario)) {
            return;
        }

        new JDialogRinominaBinario(parent, true, testi).setVisible(true);
    }

    void sistemaNomiBinario(DatiBinario db) {
        // Makes sure the track has a name for every code type in tipiCodice. If all are missing,
        // each gets the id in brackets; if some are missing, they get a copy of the first existing
        // name in tipiCodice order; if none are missing, nothing changes. E.g. id 7 with no names
        // gets (7) everywhere.
        boolean nessunoPresente = true;
        boolean tuttiPresenti = true;

        for (IDatiTipoCodice dtc : tipiCodice) {
            if (db.mappaDescrizioniBinario.get(dtc.getID()) == null) {
                tuttiPresenti = false;
            } else {
                nessunoPresente = false;
            }
        }

        if (nessunoPresente) {
            String nome = "(" + db.idBinario + ")";

            for (IDatiTipoCodice dtc : tipiCodice) {
                db.mappaDescrizioniBinario.put(dtc.getID(), nome);
            }

            return;
        }

        if (tuttiPresenti) {
            return;
        }

        // The loop stops at the first non-null description, which exists because the all-missing
        // case has already returned.
        String nome = null;

        for (IDatiTipoCodice dtc : tipiCodice) {
            nome = db.mappaDescrizioniBinario.get(dtc.getID());

            if (nome != null) {
                break;
            }
        }

        for (IDatiTipoCodice dtc : tipiCodice) {
            if (db.mappaDescrizioniBinario.get(dtc.getID()) == null) {
                db.mappaDescrizioniBinario.put(dtc.getID(), nome);
            }
        }
    }

    /**
     * Rinomina il binario correntemente selezionato assegnandogli la descrizione data, per la
     * tipologia di codice correntemente selezionata.
     *
     * @param nome la nuova descrizione per il binario
     */
    void rinominaBinario(String nome) {
        // Applies only to a selected track; the name is stored for the current code type only, and
        // the other code types keep theirs.
        if (oggettoSelezionato == null) {
            return;
        }

        if (!(oggettoSelezionato instanceof DatiBinario)) {
            return;
        }

        DatiBinario db = (DatiBinario) oggettoSelezionato;
        db.setDescrizione(tipoCodice, nome);
        // Passing true makes the label update also send the track to the infrastructure before the
        // glyphs are rebuilt.
        aggiornaEtichettaBinario(db, true);

        if (parent != null) {
            parent.aggiornaTabellaDatiBinario();
        }

        interfacciaOrario.getInfrastruttura().modificaBinario(db);
        repaint();
    }

    void ricalcolaDefaultPlatforms() {
        // Rebuilds the station's default track choices from its station routes; caricando is
        // raised for the whole pass, so a non-null parent is required.
        parent.caricando = true;

        MatriciStazione matriciStazione = interfacciaOrario.getInfrastruttura().getMatriciStazione(datiLocalitaCorrente.idLocalita);

        // Every non-X entry of an arc that ends here gets its choice under code AN replaced by the
        // route's track. Every non-X entry of an arc that starts here gets the same under code PN.
        // Both pass 1 as the fourth argument.
        for (DatiItinerarioDrittaStazione dids1 : mapDatiItinerariDrittaStazioneShape.keySet()) {
            for (DatiArcoLocalita dal1 : getArcoDaIdArco(dids1.idArco).setDAL) {
                DatiArco da1 = mapDatiArcoCorrente.get(dal1.idArco);

                if (da1.idLocalitaDestinazione == datiLocalitaCorrente.idLocalita) {
                    if (dal1.lato != DatiArcoLocalita.LatoStazione.X) {
                        matriciStazione.rimuoviSceltaBinario(da1.idArco, null, "AN");
                        matriciStazione.aggiungiSceltaBinario(da1.idArco, null, "AN", 1, dids1.idBinarioStazione);
                    }
                }

                if (da1.idLocalitaProvenienza == datiLocalitaCorrente.idLocalita) {
                    if (dal1.lato != DatiArcoLocalita.LatoStazione.X) {
                        matriciStazione.rimuoviSceltaBinario(null, da1.idArco, "PN");
                        matriciStazione.aggiungiSceltaBinario(null, da1.idArco, "PN", 1, dids1.idBinarioStazione);
                    }
                }

                // For an arc ending here, each route to the same track from an arc starting here
                // is checked. When both entries are non-X and on opposite sides, the choices under
                // the empty, TN and FN codes are removed and one empty-code choice to that track
                // is added.
                if (da1.idLocalitaDestinazione == datiLocalitaCorrente.idLocalita) {
                    for (DatiItinerarioDrittaStazione dids2 : mapDatiItinerariDrittaStazioneShape.keySet()) {
                        for (DatiArcoLocalita dal2 : getArcoDaIdArco(dids2.idArco).setDAL) {
                            DatiArco da2 = mapDatiArcoCorrente.get(dal2.idArco);

                            if (da2.idLocalitaProvenienza == datiLocalitaCorrente.idLocalita) {
                                if (dids1.idBinarioStazione == dids2.idBinarioStazione) {
                                    if (dal1.lato != DatiArcoLocalita.LatoStazione.X && dal2.lato != DatiArcoLocalita.LatoStazione.X) {
                                        if (dal1.lato != dal2.lato) {
                                            matriciStazione.rimuoviSceltaBinario(da1.idArco, da2.idArco, "");
                                            matriciStazione.rimuoviSceltaBinario(da1.idArco, da2.idArco, "TN");
                                            matriciStazione.rimuoviSceltaBinario(da1.idArco, da2.idArco, "FN");
                                            matriciStazione.aggiungiSceltaBinario(da1.idArco, da2.idArco, "", 1, dids1.idBinarioStazione);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        parent.caricando = false;
    }

    void impostaDescrizioneSegnaleSxBinario(String descrizione) {
        // Stores the left signal text for the current code type. A null or blank text removes the
        // entry instead, so an empty map means no left signal, and creaShapeBinario then draws no
        // end dot there.
        if (oggettoSelezionato == null) {
            return;
        }

        if (!(oggettoSelezionato instanceof DatiBinario)) {
            return;
        }

        DatiBinario db = (DatiBinario) oggettoSelezionato;
        db.mappaDescrizioniSegnaleSx.put(tipoCodice.getID(), descrizione);

        if ((descrizione == null) || descrizione.trim().isEmpty()) {
            db.mappaDescrizioniSegnaleSx.remove(tipoCodice.getID());
        }

        interfacciaOrario.getInfrastruttura().modificaBinario(db);
    }

    void impostaDescrizioneSegnaleDxBinario(String descrizione) {
        // Same as the left-signal setter, for the right end and mappaDescrizioniSegnaleDx.
        if (oggettoSelezionato == null) {
            return;
        }

        if (!(oggettoSelezionato instanceof DatiBinario)) {
            return;
        }

        DatiBinario db = (DatiBinario) oggettoSelezionato;
        db.mappaDescrizioniSegnaleDx.put(tipoCodice.getID(), descrizione);

        if ((descrizione == null) || descrizione.trim().isEmpty()) {
            db.mappaDescrizioniSegnaleDx.remove(tipoCodice.getID());
        }

        interfacciaOrario.getInfrastruttura().modificaBinario(db);
    }

    /**
     * @return la descrizione del binario correntemente selezionato per la tipologia di codice
     * correntemente selezionata, oppure <code>null</code> se non esiste alcuna descrizione nella
     * tipologia di codice correntemente selezionata.
     */
    String getNomeBinarioCorrente() {
        // Null when nothing is selected or the selection is not a track.
        if (oggettoSelezionato == null) {
            return null;
        }

        if (!(oggettoSelezionato instanceof DatiBinario)) {
            return null;
        }

        DatiBinario db = (DatiBinario) oggettoSelezionato;
        return db.getDescrizione(tipoCodice);
    }

    String getDescrizioneSegnaleSxBinarioCorrente() {
        // Left signal text of the selected track for the current code type, or null if it is
        // missing or no track is selected.
        if (oggettoSelezionato == null) {
            return null;
        }

        if (!(oggettoSelezionato instanceof DatiBinario)) {
            return null;
        }

        DatiBinario db = (DatiBinario) oggettoSelezionato;
        return db.mappaDescrizioniSegnaleSx.get(tipoCodice.getID());
    }

    String getDescrizioneSegnaleDxBinarioCorrente() {
        if (oggettoSelezionato == null) {
            return null;
        }

        if (!(oggettoSelezionato instanceof DatiBinario)) {
            return null;
        }

        DatiBinario db = (DatiBinario) oggettoSelezionato;
        return db.mappaDescrizioniSegnaleDx.get(tipoCodice.getID());
    }

    private void jMenuItemDescrizioneSegnaleSxBinarioActionPerformed(ActionEvent evt) {
        // Opens the modal left-signal dialog owned by the parent.
        new JDialogDescrizioneSegnaleSxBinario(parent, true, testi).setVisible(true);
    }

    private void jMenuItemDescrizioneSegnaleDxBinarioActionPerformed(ActionEvent evt) {
        new JDialogDescrizioneSegnaleDxBinario(parent, true, testi).setVisible(true);
    }

    private void jMenuItemEliminaBinarioActionPerformed(ActionEvent evt) {
        // Deletes the selected track through cancellaBinario; any other selection is ignored.
        if (oggettoSelezionato == null) {
            return;
        }

        if (oggettoSelezionato instanceof DatiBinario) {
            DatiBinario db = (DatiBinario) oggettoSelezionato;
            cancellaBinario(db);
        }
    }

    private void jMenuItemEliminaMarciapiedeActionPerformed(ActionEvent evt) {
        // Deletes the selected platform through cancellaMarciapiede; any other selection is
        // ignored.
        if (oggettoSelezionato == null) {
            return;
        }

        if (oggettoSelezionato instanceof DatiMarciapiede) {
            DatiMarciapiede dm = (DatiMarciapiede) oggettoSelezionato;
            cancellaMarciapiede(dm);
        }
    }

    private void formMouseMoved(MouseEvent evt) {
        // Hovering uses the same hit test as a press, so only arcs get a tooltip. It is HTML and
        // shows the arc's direction and the locality at the other end.
        Object oggettoHover = oggettoSelezionato(evt.getX(), evt.getY());

        if (oggettoHover == null) {
            setToolTipText(null);
        } else if (oggettoHover instanceof Arco) {
            Arco a = (Arco) oggettoHover;
            DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(a.getDatiArcoLocalita().idArco);

            String s = "<html><b>";
            s += testi.getString("LayoutStazione.direzione");
            s += "</b>: ";

            // FSB arcs are shown as two-way; other arcs as incoming when they end at the current
            // station, otherwise as outgoing.
            if (a.tipo != DatiTipoDiArco.TipoDiArco.FSB) {
                if (da.idLocalitaDestinazione == datiLocalitaCorrente.idLocalita) {
                    s += testi.getString("LayoutStazione.entrante");
                } else {
                    s += testi.getString("LayoutStazione.uscente");
                }
            } else {
                s += testi.getString("LayoutStazione.bidirezionale");
            }

            s += "<br><b>";

            if (datiLocalitaCorrente != null) {
                DatiLocalita dl = null;

                // The far locality is the destination unless that is this station, in which case
                // it is the provenance.
                if (da.idLocalitaDestinazione != datiLocalitaCorrente.idLocalita) {
                    dl = mapDatiLocalita.get(da.idLocalitaDestinazione);
                } else if (da.idLocalitaProvenienza != datiLocalitaCorrente.idLocalita) {
                    dl = mapDatiLocalita.get(da.idLocalitaProvenienza);
                }

                if (dl != null) {
                    String testoLocalitaConnessa = dl.getDescrizione(tipoCodice);

                    if (testoLocalitaConnessa == null) {
                        testoLocalitaConnessa = "";
                    }

                    // The label before the name matches the direction: provenance for incoming
                    // arcs, destination for outgoing ones, and a plain connection label for FSB
                    // arcs.
                    if (a.tipo != DatiTipoDiArco.TipoDiArco.FSB) {
                        if (da.idLocalitaDestinazione == datiLocalitaCorrente.idLocalita) {
                            s += testi.getString("LayoutStazione.localitaDiProvenienza");
                            s += "</b>: ";
                            s += testoLocalitaConnessa;
                        } else {
                            s += testi.getString("LayoutStazione.localitaDiDestinazione");
                            s += "</b>: ";
                            s += testoLocalitaConnessa;
                        }
                    } else {
                        s += testi.getString("LayoutStazione.localitaCollegata");
                        s += "</b>: ";
                        s += testoLocalitaConnessa;
                    }
                }
            }

            s += "</html>";

            setToolTipText(s);
        } else {
            setToolTipText(null);
        }
    }

    private void jMenuItemEliminaItinerarioActionPerformed(ActionEvent evt) {
        // Removes both the station routes and the two-arc routes that involve the selected arc's
        // idArco values.
        if (oggettoSelezionato != null && oggettoSelezionato instanceof Arco) {
            Arco a = (Arco) oggettoSelezionato;
            interfacciaOrario.getInfrastruttura().rimuoviItinerarioDrittaStazione(datiLocalitaCorrente.idLocalita, a.getArchi());
            interfacciaOrario.getInfrastruttura().rimuoviItinerarioDrittaBivio(datiLocalitaCorrente.idLocalita, a.getArchi());
        }
    }

    void cancellaBinario(DatiBinario db) {
        // The infrastructure is asked to delete the track and returns the trains (IDTreno) and
        // families (Integer ids) in conflict; when the set is not empty, a warning lists them.
        Set<Object> treniFamiglieInConflitto = interfacciaOrario.getInfrastruttura().eliminaBinario(datiLocalitaCorrente.idLocalita, db.idBinario);

        int nt = 0;
        int nf = 0;
        // Cap on the number of names listed per kind; the rest are summarised with the andNmore
        // text.
        final int max = 200;

        if (!treniFamiglieInConflitto.isEmpty()) {
            String tStr = null;
            String fStr = null;

            for (Object o : treniFamiglieInConflitto) {
                if (o instanceof IDTreno) {
                    String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno((IDTreno) o);

                    // Names are joined with commas in rows of ten. For the eleventh train nt is
                    // 10, so no comma is prefixed, because the previous step already appended a
                    // comma and a line break. E.g. trains 1 to 11 give 1, 2, … 10, line break, 11.
                    if (nt <= max) {
                        if (tStr == null) {
                            tStr = numeroTreno;
                        } else {
                            tStr += (nt % 10 == 0 ? "" : ", ") + numeroTreno;
                        }
                    }

                    nt++;

                    // After every tenth name, a comma and a line break are appended, except once
                    // the count has reached max.
                    if ((nt < max) && ((nt % 10) == 0)) {
                        tStr += ",\n";
                    }
                }

                // Family ids are listed the same way, with names from getDescrizioneFamiglia.
                if (o instanceof Integer) {
                    String nomeFamiglia = interfacciaOrario.getFamiglie().getDescrizioneFamiglia((Integer) o);

                    if (nf <= max) {
                        if (fStr == null) {
                            fStr = nomeFamiglia;
                        } else {
                            fStr += (nf % 10 == 0 ? "" : ", ") + nomeFamiglia;
                        }
                    }

                    nf++;

                    if ((nf < max) && (nf % 10 == 0)) {
                        fStr += ",\n";
                    }
                }
            }

            // The overflow count nt − max is filled into the andNmore pattern and appended to the
            // list.
            if (nt > max) {
                tStr += MessageFormat.format(testi.getString("LayoutStazione.andNmore"), nt - max);
            }

            if (nf > max) {
                fStr += MessageFormat.format(testi.getString("LayoutStazione.andNmore"), nf - max);
            }

            // Both lists fill the binarioInUso pattern, trains as the first argument and families
            // as the second, and are shown in a warning dialog.
            TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("LayoutStazione.binarioInUso"), tStr, fStr), "", JOptionPane.WARNING_MESSAGE);
        }
    }

    @Override
    public void fireLocalitaCorrenteModificata() {
    }

    void cancellaMarciapiede(DatiMarciapiede dm) {
        // Removes the platform locally, clears the selection if it pointed to this platform, then
        // asks the infrastructure to delete it by station and id.
        setDatiMarciapiedeStazioneCorrente.remove(dm);

        if (oggettoSelezionato == dm) {
            oggettoSelezionato = null;
        }

        interfacciaOrario.getInfrastruttura().eliminaMarciapiede(datiLocalitaCorrente.idLocalita, dm.idMarciapiede);
    }

    void aggiornaConnessioniBinariMarciapiedi(DatiBinario db) {
        // Relinks a moved track: its link is cleared, then set to the platform one posizione
        // above, and finally to the one below. All the station's data are then sent in one action
        // group.
        db.idMarciapiede = null;

        for (DatiMarciapiede dm : setDatiMarciapiedeStazioneCorrente) {
            if (dm.posizione == db.posizione - 1) {
                db.idMarciapiede = dm.idMarciapiede;

                for (DatiBinario db2 : setDatiBinarioStazioneCorrente) {
                    // Tracks on the far side of that platform, with a smaller posizione, lose
                    // their link to it, so the platform stays linked only on the side where this
                    // track lies.
                    if (db2.idMarciapiede != null && db2.idMarciapiede.intValue() == dm.idMarciapiede && db2.posizione < dm.posizione) {
                        db2.idMarciapiede = null;
                    }
                }
            }
        }

        // This loop runs after the upper one, so with platforms both above and below, the track
        // ends up linked to the lower one. E.g. a track at 3 between platforms at 2 and 4 gets
        // platform 4's id, and tracks below platform 4 lose their link to it.
        for (DatiMarciapiede dm : setDatiMarciapiedeStazioneCorrente) {
            if (dm.posizione == db.posizione + 1) {
                db.idMarciapiede = dm.idMarciapiede;

                for (DatiBinario db2 : setDatiBinarioStazioneCorrente) {
                    if (db2.idMarciapiede != null && db2.idMarciapiede.intValue() == dm.idMarciapiede && db2.posizione > dm.posizione) {
                        db2.idMarciapiede = null;
                    }
                }
            }
        }

        // Every track and platform of the station is sent, not only the changed ones, between
        // iniziaGruppoAzioni and commitGruppoAzioni.
        interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();

        for (DatiBinario db2 : setDatiBinarioStazioneCorrente) {
            interfacciaOrario.getInfrastruttura().modificaBinario(db2);
        }

        for (DatiMarciapiede dm2 : setDatiMarciapiedeStazioneCorrente) {
            interfacciaOrario.getInfrastruttura().modificaMarciapiede(dm2);
        }

        interfacciaOrario.getAzioniManager().commitGruppoAzioni();
    }

    void aggiornaConnessioniBinariMarciapiedi(DatiMarciapiede dm) {
        // Relinks a moved platform: every track pointing at it is unlinked, then the tracks
        // exactly one posizione above and below are linked. E.g. a platform now at 5 links the
        // tracks at 4 and 6.
        HashSet<DatiBinario> dbModificati = new HashSet<>();

        for (DatiBinario db : setDatiBinarioStazioneCorrente) {
            if (db.idMarciapiede != null && db.idMarciapiede.intValue() == dm.idMarciapiede) {
                db.idMarciapiede = null;
                dbModificati.add(db);
            }
        }

        for (DatiBinario db : setDatiBinarioStazioneCorrente) {
            if (db.posizione == dm.posizione - 1 || db.posizione == dm.posizione + 1) {
                db.idMarciapiede = dm.idMarciapiede;
                dbModificati.add(db);
            }
        }

        // As for tracks, all tracks and platforms are sent inside one action group.
        interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();

        for (DatiBinario db : setDatiBinarioStazioneCorrente) {
            interfacciaOrario.getInfrastruttura().modificaBinario(db);
        }

        for (DatiMarciapiede dm2 : setDatiMarciapiedeStazioneCorrente) {
            interfacciaOrario.getInfrastruttura().modificaMarciapiede(dm2);
        }

        interfacciaOrario.getAzioniManager().commitGruppoAzioni();
    }

    boolean isBinarioSemplice(DatiTipoDiArco dtdb) {
        // True only for arc type FSB. disegnaArco draws these arcs with the two-way shapes, and
        // the tooltip uses the bidirezionale text for them.
        return (dtdb.tipo == DatiTipoDiArco.TipoDiArco.FSB);
    }

    boolean isBinarioSemplice(DatiTipoDiArco.TipoDiArco s) {
        return (s == DatiTipoDiArco.TipoDiArco.FSB);
    }

    DatiBinario aggiungiBinario(String nome) {
        // New tracks go below all others: posizione is the current maximum plus one, or 1 in an
        // empty station. With no length, the track is drawn 50 units wide around the centre.
        int maxPos = 0;
        for (DatiBinario db2 : setDatiBinarioStazioneCorrente) {
            maxPos = Math.max(db2.posizione, maxPos);
        }
        DatiBinario db = interfacciaOrario.getInfrastruttura().aggiungiBinario(datiLocalitaCorrente.idLocalita, nome);
        db.lunghezza = null;
        db.posizione = maxPos + 1;
        interfacciaOrario.getInfrastruttura().modificaBinario(db); //notifica il binario aggiornato all'infrastruttura
        setDatiBinarioStazioneCorrente.add(db);
        // aggiorna runs after the track joins the local set, so quotas, shapes and hit areas
        // include it.
        aggiorna();
        return db;
    }

    DatiMarciapiede aggiungiMarciapiede() {
        // Creates a platform at posizione 1 and hands it to the infrastructure. If it is in the
        // platform set when quotas are computed, calcolaQuoteBinariMarciapiedi moves it past any
        // position already held.
        DatiMarciapiede dm = new DatiMarciapiede(true);
        dm.idLocalita = datiLocalitaCorrente.idLocalita;
        dm.posizione = 1;
        interfacciaOrario.getInfrastruttura().aggiungiMarciapiede(dm, true);

        return dm;
    }

    /**
     * Decide il colore con il quale dovrà essere disegnato l'arco dato, sulla base dell'hash MD5
     * del nome dell'arco e del lato della stazione.
     *
     * @param a l'arco del quale si vuole decidere il colore con il quale deve essere disegnato
     * @return il colore con il quale dovrà essere disegnato l'arco dato
     */
    Color decidiColoreArco(Arco a) {
        // The palette index comes from the Java hashCode of the upper-case MD5 hex of the arc
        // name, so the same name always gets the same colour. S and X arcs use the left palette, D
        // arcs the right one.
        int edgeHash = Math.abs(DigestUtils.md5Hex(getNomeArco(a)).toUpperCase().hashCode());
        Color c;

        if ((a.getLato() == DatiArcoLocalita.LatoStazione.S) || (a.getLato() == DatiArcoLocalita.LatoStazione.X)) {
            c = Generale.COLORI_ARCHI_SINISTRI[edgeHash % Generale.COLORI_ARCHI_SINISTRI.length];
        } else {
            c = Generale.COLORI_ARCHI_DESTRI[edgeHash % Generale.COLORI_ARCHI_DESTRI.length];
        }

        // Each channel is lowered by 75 and clamped at 0, e.g. (200, 60, 120) becomes (125, 0,
        // 45).
        int red = c.getRed() - 75;
        int green = c.getGreen() - 75;
        int blue = c.getBlue() - 75;
        red = (red < 0) ? 0 : red;
        green = (green < 0) ? 0 : green;
        blue = (blue < 0) ? 0 : blue;

        return new Color(red, green, blue);
    }

    /**
     * Restituisce il nome con il quale l'arco deve apparire all'interno dell'interfaccia utente.
     *
     * @param a l'arco del quale si desidera conoscere il nome
     * @return il nome con il quale l'arco deve apparire all'interno dell'interfaccia utente
     */
    public String getNomeArco(Arco a) {
        // The name comes from the infrastructure's data for the idArco of the arc's
        // getDatiArcoLocalita entry, in the current code type.
        DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(a.getDatiArcoLocalita().idArco);
        String nome = da.getDescrizione(tipoCodice);
        return (nome != null) ? nome : "";
    }

    void aggiornaAscissaCentroStazione() {
        // The width is divided as an integer before it is widened to double, so an 801 px panel
        // gives 400.
        ascissaCentroStazione = getWidth() / 2;
        aggiornaShapeLineaCentroStazione();
    }

    double distanzaSxDxStazioneCorrente() {
        // Half-width of the station in station units: the largest lunghezza/2 over the tracks,
        // counting 25 for a track without length. With no tracks the loop leaves 0 and 500 is
        // used. E.g. lengths 400 and null give max(200, 25) = 200.
        double sx = 0;

        if (datiLocalitaCorrente == null) {
            return 0;
        }

        for (DatiBinario db : setDatiBinarioStazioneCorrente) {
            if (db.lunghezza != null) {
                sx = Math.max(sx, db.lunghezza.intValue() / 2.0);
            } else {
                sx = Math.max(sx, 25.0);
            }
        }

        if (sx <= 0) {
            sx = 500;
        }

        return sx;
    }

    void aggiornaShapeBinari() {
        // Rebuilt from scratch, so deleted tracks lose their shape.
        mapDatiBinarioShape.clear();

        for (DatiBinario db : setDatiBinarioStazioneCorrente) {
            mapDatiBinarioShape.put(db, creaShapeBinario(db));
        }
    }

    void aggiornaShapeMarciapiedi() {
        // Both the body and the border are rebuilt for every platform.
        mapDatiMarciapiedeShape.clear();
        mapDatiMarciapiedeShapeBordo.clear();

        for (DatiMarciapiede dm : setDatiMarciapiedeStazioneCorrente) {
            mapDatiMarciapiedeShape.put(dm, creaShapeMarciapiede(dm));
            mapDatiMarciapiedeShapeBordo.put(dm, creaShapeBordoMarciapiede(dm));
        }
    }

    void aggiornaShapeItinerari() {
        // Rebuilds all route shapes from the infrastructure's current routes. Routes that use a
        // dragged arc or end on a dragged track are then rebuilt with the drag flag, so they
        // follow the cursor.
        Set<DatiItinerarioDrittaStazione> setDatiItinerarioDrittaStazione = interfacciaOrario.getInfrastruttura().getItinerariDrittaStazione(datiLocalitaCorrente.idLocalita);
        mapDatiItinerariDrittaStazioneShape.clear();

        for (DatiItinerarioDrittaStazione dids : setDatiItinerarioDrittaStazione) {
            // creaShapeItinerario returns null when the arc or track is not on this panel; the
            // null is stored and skipped by disegnaItinerarioPredefinito.
            mapDatiItinerariDrittaStazioneShape.put(dids, creaShapeItinerario(dids, false, Generale.STROKE_ITINERARIO_DEFAULT));
        }

        Set<DatiItinerarioDrittaBivio> setDatiItinerarioDrittaBivio = interfacciaOrario.getInfrastruttura().getItinerariDrittaBivio(datiLocalitaCorrente.idLocalita);
        mapDatiItinerariDrittaBivioShape.clear();

        for (DatiItinerarioDrittaBivio didb : setDatiItinerarioDrittaBivio) {
            mapDatiItinerariDrittaBivioShape.put(didb, creaShapeItinerario(didb, false, Generale.STROKE_ITINERARIO_DEFAULT));
        }

        // Only station routes are redrawn for a dragged arc here; two-arc routes switch to the
        // cursor through the selection check inside their own creaShapeItinerario.
        if (dragging && oggettoSelezionato != null && oggettoSelezionato instanceof Arco) {
            Arco a = (Arco) oggettoSelezionato;

            for (DatiArcoLocalita dal : a.setDAL) {
                for (DatiItinerarioDrittaStazione dids : setDatiItinerarioDrittaStazione) {
                    if (dids.idArco == dal.idArco) {
                        mapDatiItinerariDrittaStazioneShape.put(dids, creaShapeItinerario(dids, true, Generale.STROKE_ITINERARIO_DEFAULT));
                    }
                }
            }
        }

        if (dragging && oggettoSelezionato != null && oggettoSelezionato instanceof DatiBinario) {
            DatiBinario db = (DatiBinario) oggettoSelezionato;

            for (DatiItinerarioDrittaStazione dids : setDatiItinerarioDrittaStazione) {
                if (dids.idBinarioStazione == db.idBinario) {
                    mapDatiItinerariDrittaStazioneShape.put(dids, creaShapeItinerario(dids, true, Generale.STROKE_ITINERARIO_DEFAULT));
                }
            }
        }
    }

    void aggiornaMapShapeSelezioneOggetti() {
        // Rebuilds the hit areas from the current quotas. Arcs get a rectangle and a route handle
        // circle; tracks get a rectangle, a label rectangle and a handle at each end; platforms
        // get a strip.
        mapShapeSelezioneOggetti.clear();
        mapShapeSelezioneItinerariDefault.clear();

        double sx = distanzaSxDxStazioneCorrente();

        for (Map.Entry<Arco, Double> e : mapArcoQuote.entrySet()) {
            if ((e.getKey().getLato() == DatiArcoLocalita.LatoStazione.S) || (e.getKey().getLato() == DatiArcoLocalita.LatoStazione.X)) {
                // Left arcs get a 78 by 26 rectangle starting 13 px left of the symbol, e.g. x 87
                // to 165 with the default 100 px margin. Their 26 px handle circle starts 60 px
                // further right, at 147.
                Rectangle2D r2d = new Rectangle2D.Double(-5 + distanzaArchiDaBordoLaterale - 8, e.getValue() - 8 - 5, 78, 26);
                mapShapeSelezioneOggetti.put(r2d, e.getKey());

                Ellipse2D.Double e2d = new Ellipse2D.Double(-5 + distanzaArchiDaBordoLaterale - 8 + 60, e.getValue() - 8 - 5, 26, 26);
                mapShapeSelezioneItinerariDefault.put(e2d, new ItinerarioStazioneTrascinato(e.getKey()));
            } else {
                // For right arcs, the rectangle starts 73 px left of the symbol and is 86 px wide,
                // e.g. x 827 to 913 for a 1000 px panel and a 100 px margin. The handle circle
                // starts at the same x.
                Rectangle2D r2d = new Rectangle2D.Double(-5 + getWidth() - distanzaArchiDaBordoLaterale - 8 - 60, -5 + e.getValue() - 8, 86, 26);
                mapShapeSelezioneOggetti.put(r2d, e.getKey());

                Ellipse2D.Double e2d = new Ellipse2D.Double(-5 + getWidth() - distanzaArchiDaBordoLaterale - 8 - 60, e.getValue() - 8 - 5, 26, 26);
                mapShapeSelezioneItinerariDefault.put(e2d, new ItinerarioStazioneTrascinato(e.getKey()));
            }
        }

        // Held on mapDatiBinarioQuote, the lock that calcolaQuoteBinariMarciapiedi takes while
        // refilling it.
        synchronized (mapDatiBinarioQuote) {
            for (Map.Entry<DatiBinario, Double> e : mapDatiBinarioQuote.entrySet()) {
                double x1, x2;

                double larghezzaStazione = sx * 2;
                double larghezzaStazioneInPixel = calcolaLarghezzaStazioneInPixel();
                // Scale from station units to pixels; e.g. a 580 px station and a half-width of
                // 200 give 580 / 400 = 1.45.
                double rapportoDimensioni = larghezzaStazioneInPixel / larghezzaStazione;

                // At that scale, a track of length 400 ends 290 px on each side of the centre.
                // Each end gets a 10 px handle circle for route dragging, and the body gets a
                // rectangle padded by 5 px.
                if (e.getKey().lunghezza != null) {
                    x1 = ascissaCentroStazione + -e.getKey().lunghezza.intValue() / 2.0 * rapportoDimensioni;
                    x2 = ascissaCentroStazione + e.getKey().lunghezza.intValue() / 2.0 * rapportoDimensioni;

                    Ellipse2D.Double e2d1 = new Ellipse2D.Double(x1 - 5, e.getValue() - 5, 10, 10);
                    Ellipse2D.Double e2d2 = new Ellipse2D.Double(x2 - 5, e.getValue() - 5, 10, 10);

                    mapShapeSelezioneItinerariDefault.put(e2d1, new ItinerarioStazioneTrascinato(e.getKey()));
                    mapShapeSelezioneItinerariDefault.put(e2d2, new ItinerarioStazioneTrascinato(e.getKey()));
                } else {
                    x1 = ascissaCentroStazione + -25 * rapportoDimensioni;
                    x2 = ascissaCentroStazione + 25 * rapportoDimensioni;

                    Ellipse2D.Double e2d1 = new Ellipse2D.Double(x1 - 5, e.getValue() - 5, 10, 10);
                    Ellipse2D.Double e2d2 = new Ellipse2D.Double(x2 - 5, e.getValue() - 5, 10, 10);

                    mapShapeSelezioneItinerariDefault.put(e2d1, new ItinerarioStazioneTrascinato(e.getKey()));
                    mapShapeSelezioneItinerariDefault.put(e2d2, new ItinerarioStazioneTrascinato(e.getKey()));
                }

                Rectangle2D r2d = new Rectangle2D.Double(x1 - 5, e.getValue() - 5, x2 - x1 + 10, 10);
                mapShapeSelezioneOggetti.put(r2d, e.getKey());

                Dimension dimensioniEtichettaBinario = mapDatiBinarioDimensioniEtichetta.get(e.getKey());

                // The name label gets its own rectangle, centred on the station and starting 5 px
                // above the track line, so a click on the text picks the track.
                if (dimensioniEtichettaBinario != null) {
                    r2d = new Rectangle2D.Double(ascissaCentroStazione - dimensioniEtichettaBinario.width / 2 - 5, e.getValue() - 5, dimensioniEtichettaBinario.width + 10, dimensioniEtichettaBinario.height + 10);
                    mapShapeSelezioneOggetti.put(r2d, e.getKey());
                }
            }
        }

        for (Map.Entry<DatiMarciapiede, Double> e : mapDatiMarciapiedeQuote.entrySet()) {
            double x1, x2;

            double larghezzaStazione = sx * 2;
            double larghezzaStazioneInPixel = calcolaLarghezzaStazioneInPixel();
            double rapportoDimensioni = larghezzaStazioneInPixel / larghezzaStazione;

            // Platforms with both length and axis run from −axis to length − axis; others run 25
            // units each side. The hit strip spans quota − 12 to quota + 5, with x padded by 5 px.
            if (e.getKey().lunghezza != null && e.getKey().posizioneAsseStazione != null) {
                x1 = ascissaCentroStazione + -e.getKey().posizioneAsseStazione.intValue() * rapportoDimensioni;
                x2 = ascissaCentroStazione + (e.getKey().lunghezza.intValue() - e.getKey().posizioneAsseStazione.intValue()) * rapportoDimensioni;
            } else {
                x1 = ascissaCentroStazione - 25 * rapportoDimensioni;
                x2 = ascissaCentroStazione + 25 * rapportoDimensioni;
            }

            Rectangle2D r2d = new Rectangle2D.Double(x1 - 5, e.getValue() - 5 - 7, x2 - x1 + 10, 7 * 2 + 3);
            mapShapeSelezioneOggetti.put(r2d, e.getKey());
        }
    }

    Shape creaShapeBinario(DatiBinario db) {
        // Track shape around the origin: a 5 px round-capped line between the scaled ends, plus a
        // filled and outlined 8 px dot at each end whose signal map is not empty.
        Stroke stroke = new BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        GeneralPath gp = new GeneralPath();

        double sx = distanzaSxDxStazioneCorrente();
        double x1, x2;
        double larghezzaStazione = sx * 2;
        double larghezzaStazioneInPixel = calcolaLarghezzaStazioneInPixel();
        double rapportoDimensioni = larghezzaStazioneInPixel / larghezzaStazione;

        // E.g. length 300 at scale 2 gives ends at −300 and 300 px; a track without length spans
        // ±25 units.
        if (db.lunghezza != null) {
            x1 = -db.lunghezza.intValue() / 2.0 * rapportoDimensioni;
            x2 = db.lunghezza.intValue() / 2.0 * rapportoDimensioni;
        } else {
            x1 = -25 * rapportoDimensioni;
            x2 = 25 * rapportoDimensioni;
        }

        gp.moveTo(x1, 0);
        gp.lineTo(x2, 0);

        Shape s = stroke.createStrokedShape(gp);

        // The dot is merged into an Area with the line, so the track fills as one shape.
        if (!db.mappaDescrizioniSegnaleSx.isEmpty()) {
            Area a = new Area(s);

            Ellipse2D.Double e2d = new Ellipse2D.Double(x1 - 4, -4, 8, 8);
            Area a2 = new Area(e2d);
            a.add(a2);

            a2 = new Area(stroke.createStrokedShape(e2d));
            a.add(a2);

            s = a;
        }

        if (!db.mappaDescrizioniSegnaleDx.isEmpty()) {
            Area a = new Area(s);

            Ellipse2D.Double e2d = new Ellipse2D.Double(x2 - 4, -4, 8, 8);
            Area a2 = new Area(e2d);
            a.add(a2);

            a2 = new Area(stroke.createStrokedShape(e2d));
            a.add(a2);

            s = a;
        }

        return s;
    }

    Shape creaShapeMarciapiede(DatiMarciapiede dm) {
        // A 14 px high rectangle around the origin. With an axis it runs from −axis to length −
        // axis in scaled units, so the platform can sit off-centre; e.g. length 300, axis 100 and
        // scale 1 give −100 to 200.
        double sx = distanzaSxDxStazioneCorrente();

        double larghezzaStazione = sx * 2;
        double larghezzaStazioneInPixel = calcolaLarghezzaStazioneInPixel();
        double rapportoDimensioni = larghezzaStazioneInPixel / larghezzaStazione;

        double x1, x2;

        if (dm.posizioneAsseStazione != null && dm.lunghezza != null) {
            x1 = -dm.posizioneAsseStazione.intValue() * rapportoDimensioni;
            x2 = (dm.lunghezza.intValue() - dm.posizioneAsseStazione.intValue()) * rapportoDimensioni;
        } else if (dm.lunghezza != null) {
            x1 = -dm.lunghezza.intValue() / 2.0 * rapportoDimensioni;
            x2 = dm.lunghezza.intValue() / 2.0 * rapportoDimensioni;
        } else {
            x1 = -25 * rapportoDimensioni;
            x2 = 25 * rapportoDimensioni;
        }

        return new Rectangle2D.Double(x1, -7, x2 - x1, 14);
    }

    /**
     * Crea la Shape del bordo aggiuntivo (applicato al marciapiede stesso) da utilizzare per segnalare il fatto che il marciapiede è collegato a binari contigui.
     * 
     * @param dm il marciapiede al quale applicare il bordo speciale
     * @return la Shape del bordo speciale del marciapiede
     */
    Shape creaShapeBordoMarciapiede(DatiMarciapiede dm) {
        // Uses the same ends as creaShapeMarciapiede, so the border lines up with the platform
        // body.
        double sx = distanzaSxDxStazioneCorrente();
        double larghezzaStazione = sx * 2;
        double larghezzaStazioneInPixel = calcolaLarghezzaStazioneInPixel();
        double rapportoDimensioni = larghezzaStazioneInPixel / larghezzaStazione;

        double x1, x2;

        if (dm.posizioneAsseStazione != null && dm.lunghezza != null) {
            x1 = -dm.posizioneAsseStazione.intValue() * rapportoDimensioni;
            x2 = (dm.lunghezza.intValue() - dm.posizioneAsseStazione.intValue()) * rapportoDimensioni;
        } else if (dm.lunghezza != null) {
            x1 = -dm.lunghezza.intValue() / 2.0 * rapportoDimensioni;
            x2 = dm.lunghezza.intValue() / 2.0 * rapportoDimensioni;
        } else {
            x1 = -25 * rapportoDimensioni;
            x2 = 25 * rapportoDimensioni;
        }

        Point2D[] vertici = new Point2D[4];
        vertici[0] = new Point2D.Double(x1, -7);
        vertici[1] = new Point2D.Double(x2, -7);
        vertici[2] = new Point2D.Double(x2, 7);
        vertici[3] = new Point2D.Double(x1, 7);

        GeneralPath gp = new GeneralPath();

        /*
         * i lati laterali sono sempre continui, quello superiore e quello inferiore possono essere tratteggiati a seconda dei casi
         */
        boolean lineaContinuaSopra = false;
        boolean lineaContinuaSotto = false;

        // Both short sides are drawn first, as separate subpaths, so no line joins them.
        gp.moveTo(vertici[0].getX(), vertici[0].getY());
        gp.lineTo(vertici[3].getX(), vertici[3].getY());
        gp.moveTo(vertici[1].getX(), vertici[1].getY());
        gp.lineTo(vertici[2].getX(), vertici[2].getY());

        Area result = new Area(Generale.STROKE_BORDO_MARCIAPIEDE_CONTINUO.createStrokedShape(gp));
        Area area2 = null;

        // A linked track with a smaller posizione lies above the platform and makes the top edge
        // solid; any other linked track makes the bottom edge solid.
        for (DatiBinario db : setDatiBinarioStazioneCorrente) {
            if (db.idMarciapiede != null && db.idMarciapiede.intValue() == dm.idMarciapiede) {
                if (db.posizione < dm.posizione) {
                    lineaContinuaSopra = true;
                } else {
                    lineaContinuaSotto = true;
                }
            }
        }

        gp = new GeneralPath();
        gp.moveTo(vertici[0].getX(), vertici[0].getY());
        gp.lineTo(vertici[1].getX(), vertici[1].getY());

        /*
         * in questo caso si analizza il segmento v0 v1 (lato superiore della shape)
         */
        if (lineaContinuaSopra) {
            area2 = new Area(Generale.STROKE_BORDO_MARCIAPIEDE_CONTINUO.createStrokedShape(gp));
        } else {
            area2 = new Area(Generale.STROKE_BORDO_MARCIAPIEDE_TRATTEGGIATO.createStrokedShape(gp));
        }

        result.add(area2);

        gp = new GeneralPath();
        gp.moveTo(vertici[3].getX(), vertici[3].getY());
        gp.lineTo(vertici[2].getX(), vertici[2].getY());

        /*
         * in questo caso si analizza il segmento v3 v2 (lato inferiore della shape)
         */
        if (lineaContinuaSotto) {
            area2 = new Area(Generale.STROKE_BORDO_MARCIAPIEDE_CONTINUO.createStrokedShape(gp));
        } else {
            area2 = new Area(Generale.STROKE_BORDO_MARCIAPIEDE_TRATTEGGIATO.createStrokedShape(gp));
        }

        result.add(area2);

        return result;
    }

    /**
     * Crea la Shape di un itinerario di dritta ad un binario di stazione, anche se è ancora in
     * fase di trascinamento.
     *
     * @param dids l'itinerario di cui bisogna creare la Shape
     * @param itinerarioDrag <code>true</code> se l'itinerario dato è coinvolto nel trascinamento in corso
     * @param stroke lo stroke con il quale creare la Shape
     * @return la Shape dell'itinerario dato, oppure <code>null</code> se l'arco o il binario dell'itinerario non sono stati trovati
     */
    Shape creaShapeItinerario(DatiItinerarioDrittaStazione dids, boolean itinerarioDrag, Stroke stroke) {
        // Station route path: from the arc's route handle it goes 10 px toward the centre, then
        // across to a point 10 px outside the track end on the arc's side, then 10 px onto the
        // track.
        Arco a = null;
        DatiBinario db = null;

        // The first Arco holding an entry with the route's idArco is used; the track is matched by
        // idBinarioStazione.
        for (Arco a2 : setArcoCorrente) {
            for (DatiArcoLocalita dal : a2.setDAL) {
                if (dal.idArco == dids.idArco) {
                    a = a2;
                }
            }

            if (a != null) {
                break;
            }
        }

        for (DatiBinario db2 : setDatiBinarioStazioneCorrente) {
            if (db2.idBinario == dids.idBinarioStazione) {
                db = db2;
            }
        }

        if (a == null || db == null) {
            return null;
        }

        double x, y;

        // While an arc is dragged, its end of the route follows the cursor, kept 60 px inward as
        // the handle is. Otherwise it starts at the handle, e.g. at x 160 on the left with a 100
        // px margin.
        if (itinerarioDrag && oggettoSelezionato instanceof Arco) {
            x = (a.getLato() == DatiArcoLocalita.LatoStazione.S || a.getLato() == DatiArcoLocalita.LatoStazione.X) ? mouseX + 60 : mouseX - 60;
            y = mouseY;
        } else {
            x = (a.getLato() == DatiArcoLocalita.LatoStazione.S || a.getLato() == DatiArcoLocalita.LatoStazione.X) ? distanzaArchiDaBordoLaterale + 60 : getWidth() - distanzaArchiDaBordoLaterale - 60;
            y = mapArcoQuote.get(a).doubleValue();
        }

        GeneralPath gp = new GeneralPath();

        gp.moveTo(x, y);
        x += (a.getLato() == DatiArcoLocalita.LatoStazione.S || a.getLato() == DatiArcoLocalita.LatoStazione.X) ? 10 : -10;

        gp.lineTo(x, y);

        // While a track is dragged, the route ends at the cursor's y.
        if (itinerarioDrag && oggettoSelezionato instanceof DatiBinario) {
            y = mouseY;
        } else {
            try {
                y = mapDatiBinarioQuote.get(db).doubleValue();
            } catch (NullPointerException ex) {
                System.out.println("NPE");
            }
        }

        double tempX;
        double sx = distanzaSxDxStazioneCorrente();
        double larghezzaStazione = sx * 2;
        double larghezzaStazioneInPixel = calcolaLarghezzaStazioneInPixel();
        double rapportoDimensioni = larghezzaStazioneInPixel / larghezzaStazione;

        // The track end used is the one facing the arc's side, 10 px outside the track; e.g.
        // centre 500, length 400 and scale 1.45 give 500 − 290 − 10 = 200 on the left.
        if (db.lunghezza != null) {
            tempX = -db.lunghezza.intValue() / 2.0 * rapportoDimensioni + ascissaCentroStazione - 10;
            x = db.lunghezza.intValue() / 2.0 * rapportoDimensioni + ascissaCentroStazione + 10;
        } else {
            tempX = -25 * rapportoDimensioni + ascissaCentroStazione - 10;
            x = 25 * rapportoDimensioni + ascissaCentroStazione + 10;
        }

        x = ((a.getLato() == DatiArcoLocalita.LatoStazione.S || a.getLato() == DatiArcoLocalita.LatoStazione.X) ? tempX : x);

        gp.lineTo(x, y);

        x += (a.getLato() == DatiArcoLocalita.LatoStazione.S || a.getLato() == DatiArcoLocalita.LatoStazione.X) ? 10 : -10;

        gp.lineTo(x, y);

        return stroke.createStrokedShape(gp);
    }

    /**
     * Crea la Shape di un itinerario di dritta tra due archi, anche se è ancora in fase di
     * trascinamento.
     *
     * @param didb l'itinerario di cui bisogna creare la Shape
     * @param itinerarioDrag il valore <code>true</code> se l'itinerario dato è coinvolto nel trascinamento in corso
     * @param stroke lo stroke con il quale disegnare la Shape
     * @return la Shape dell'itinerario dato, oppure <code>null</code> se uno dei due archi non è stato trovato
     */
    Shape creaShapeItinerario(DatiItinerarioDrittaBivio didb, boolean itinerarioDrag, Stroke stroke) {
        // Two-arc route: a 10 px stub at each arc handle, joined by a straight segment. If the
        // selected object is one of the two arcs, or the drag flag is given while an arc is
        // selected, the first stub follows the cursor.
        Arco aIn = null;
        Arco aOut = null;

        for (Arco a2 : setArcoCorrente) {
            for (DatiArcoLocalita dal : a2.setDAL) {
                if (dal.idArco == didb.idArcoIngresso) {
                    aIn = a2;
                }

                if (dal.idArco == didb.idArcoUscita) {
                    aOut = a2;
                }
            }
        }

        if (aIn == null || aOut == null) {
            return null;
        }

        GeneralPath gp = new GeneralPath();

        if (oggettoSelezionato instanceof Arco && (itinerarioDrag || (oggettoSelezionato == aIn || oggettoSelezionato == aOut))) {
            Arco a1;
            Arco a2;

            double x, y;

            // The cursor end is the selected arc when that arc is the entry arc; otherwise the
            // exit arc is treated as the moving one.
            if (oggettoSelezionato == aIn) {
                a1 = aIn;
                a2 = aOut;
            } else {
                a1 = aOut;
                a2 = aIn;
            }

            x = (a1.getLato() == DatiArcoLocalita.LatoStazione.S || a1.getLato() == DatiArcoLocalita.LatoStazione.X) ? mouseX + 60 : mouseX - 60;
            y = mouseY;

            gp.moveTo(x, y);
            x += (a1.getLato() == DatiArcoLocalita.LatoStazione.S || a1.getLato() == DatiArcoLocalita.LatoStazione.X) ? 10 : -10;
            gp.lineTo(x, y);

            // The fixed end goes 10 px toward the centre from the handle and comes back, so it is
            // drawn as a short spur.
            x = (a2.getLato() == DatiArcoLocalita.LatoStazione.S || a2.getLato() == DatiArcoLocalita.LatoStazione.X) ? distanzaArchiDaBordoLaterale + 60 : getWidth() - distanzaArchiDaBordoLaterale - 60;
            y = mapArcoQuote.get(a2).doubleValue();

            x += (a2.getLato() == DatiArcoLocalita.LatoStazione.S || a2.getLato() == DatiArcoLocalita.LatoStazione.X) ? 10 : -10;
            gp.lineTo(x, y);

            x -= (a2.getLato() == DatiArcoLocalita.LatoStazione.S || a2.getLato() == DatiArcoLocalita.LatoStazione.X) ? 10 : -10;
            gp.lineTo(x, y);
        } else {
            double x, y;

            // Without a moving end, the path goes from the entry arc's handle 10 px inward, across
            // to 10 px inside the exit arc's handle, and back out to that handle.
            x = (aIn.getLato() == DatiArcoLocalita.LatoStazione.S || aIn.getLato() == DatiArcoLocalita.LatoStazione.X) ? distanzaArchiDaBordoLaterale + 60 : getWidth() - distanzaArchiDaBordoLaterale - 60;
            y = mapArcoQuote.get(aIn).doubleValue();

            gp.moveTo(x, y);
            x += (aIn.getLato() == DatiArcoLocalita.LatoStazione.S || aIn.getLato() == DatiArcoLocalita.LatoStazione.X) ? 10 : -10;
            gp.lineTo(x, y);

            x = (aOut.getLato() == DatiArcoLocalita.LatoStazione.S || aOut.getLato() == DatiArcoLocalita.LatoStazione.X) ? distanzaArchiDaBordoLaterale + 60 : getWidth() - distanzaArchiDaBordoLaterale - 60;
            y = mapArcoQuote.get(aOut).doubleValue();

            x += (aOut.getLato() == DatiArcoLocalita.LatoStazione.S || aOut.getLato() == DatiArcoLocalita.LatoStazione.X) ? 10 : -10;
            gp.lineTo(x, y);

            x -= (aOut.getLato() == DatiArcoLocalita.LatoStazione.S || aOut.getLato() == DatiArcoLocalita.LatoStazione.X) ? 10 : -10;
            gp.lineTo(x, y);
        }

        return stroke.createStrokedShape(gp);
    }

    /**
     * Indica se il marciapiede dato ha almeno un binario collegato sopra di questo. NON indica se è
     * possibile collegare un marciapiede o un binario a quello dato.
     *
     * @param dm il marciapiede dato
     * @return il valore <code>true</code> se ha almeno un binario collegato sopra di questo, il valore <code>false</code> altrimenti
     */
    boolean isMarciapiedeCollegatoSopra(DatiMarciapiede dm) {
        for (DatiBinario db : setDatiBinarioStazioneCorrente) {
            // posizione grows downward on screen, so a smaller value means the track is above the
            // platform.
            if (db.idMarciapiede != null && db.idMarciapiede.intValue() == dm.idMarciapiede && db.posizione < dm.posizione) {
                return true;
            }
        }

        return false;
    }

    /**
     * Indica se il marciapiede dato ha almeno un binario collegato sotto di questo. NON indica se è
     * possibile collegare un marciapiede o un binario a quello dato.
     *
     * @param dm il marciapiede dato
     * @return il valore <code>true</code> se ha almeno un binario collegato sotto di questo, il valore <code>false</code> altrimenti
     */
    boolean isMarciapiedeCollegatoSotto(DatiMarciapiede dm) {
        for (DatiBinario db : setDatiBinarioStazioneCorrente) {
            if (db.idMarciapiede != null && db.idMarciapiede.intValue() == dm.idMarciapiede && db.posizione > dm.posizione) {
                return true;
            }
        }

        return false;
    }

    /**
     * Indica se il marciapiede dato è collegabile sopra di un binario.
     *
     * @param dm il marciapiede dato
     * @return il valore <code>true</code> se il marciapiede dato è collegabile sopra di un binario, il valore <code>false</code> altrimenti
     */
    boolean isMarciapiedeCollegabileSopra(DatiMarciapiede dm) {
        for (DatiBinario db : setDatiBinarioStazioneCorrente) {
            // Only the slot right above counts: a track whose posizione is exactly one less,
            // whatever its current link.
            if (db.posizione == dm.posizione - 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Indica se il marciapiede dato è collegabile sotto di un binario.
     *
     * @param dm il marciapiede dato
     * @return il valore <code>true</code> se il marciapiede dato è collegabile sotto di un binario, il valore <code>false</code> altrimenti
     */
    boolean isMarciapiedeCollegabileSotto(DatiMarciapiede dm) {
        for (DatiBinario db : setDatiBinarioStazioneCorrente) {
            // Only a track whose posizione is exactly one more counts.
            if (db.posizione == dm.posizione + 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Aggiorna l'etichetta del binario con la descrizione associata alla tipologia di codice
     * correntemente selezionata.
     *
     * @param db il binario del quale aggiornare la descrizione nella corrente tipologia di codice
     * @param modificato indica se i dati del binario dato sono stati modificati
     */
    void aggiornaEtichettaBinario(DatiBinario db, boolean modificato) {
        // A missing name becomes an empty label.
        String testo = db.getDescrizione(tipoCodice);

        if (testo == null) {
            testo = "";
        }

        if (modificato) {
            interfacciaOrario.getInfrastruttura().modificaBinario(db);
        }

        // Glyph outlines use the FontRenderContext from getGraphics, so the panel must be
        // displayable when labels are built.
        GlyphVector gv = Generale.FONT_PREDEFINITO.createGlyphVector(((Graphics2D) getGraphics()).getFontRenderContext(), testo);
        Shape outline = gv.getOutline();

        Area a = new Area(outline);
        Area b = new Area(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(outline));
        b.subtract(a);

        FontMetrics metrics = getGraphics().getFontMetrics(Generale.FONT_PREDEFINITO);
        int altezzaEtichetta = metrics.getHeight();
        int larghezzaEtichetta = metrics.stringWidth(testo);

        mapDatiBinarioEtichetta.put(db, a);
        // The label is centred on the track centre, with its baseline half the text height plus 8
        // px below the track line. Integer division drops odd half pixels, e.g. width 31 gives
        // −15.
        mapDatiBinarioOffsetEtichetta.put(db, new Point2D.Double(-larghezzaEtichetta / 2, altezzaEtichetta / 2 + 8));
        mapDatiBinarioDimensioniEtichetta.put(db, new Dimension(larghezzaEtichetta, altezzaEtichetta));
    }

    /**
     * Aggiorna le etichette di tutti i binari della stazione per la tipologia di codice
     * correntemente selezionata.
     */
    void aggiornaEtichetteBinari() {
        // All six label maps and the size map are cleared first, so tracks that lost their signal
        // texts also lose their labels.
        mapDatiBinarioEtichetta.clear();
        mapDatiBinarioEtichettaSx.clear();
        mapDatiBinarioEtichettaDx.clear();

        mapDatiBinarioOffsetEtichetta.clear();
        mapDatiBinarioOffsetEtichettaSx.clear();
        mapDatiBinarioOffsetEtichettaDx.clear();

        mapDatiBinarioDimensioniEtichetta.clear();

        for (DatiBinario db : setDatiBinarioStazioneCorrente) {
            aggiornaEtichettaBinario(db, false);
            aggiornaEtichetteSegnaliBinario(db);
        }
    }

    void aggiornaEtichetteArchi() {
        mapArcoEtichettaNomeArco.clear();
        mapArcoEtichettaNomeLinea.clear();
        mapArcoEtichettaLocalitaConnessa.clear();
        mapArcoOffsetEtichettaNomeArco.clear();
        mapArcoOffsetEtichettaNomeLinea.clear();
        mapArcoOffsetEtichettaLocalitaConnessa.clear();

        // Reset to 100 before measuring, so the margin can shrink again when a long locality name
        // disappears.
        distanzaArchiDaBordoLaterale = 100;

        for (Arco a : setArcoCorrente) {
            aggiornaEtichetteArco(a);
        }
    }

    /**
     * Aggiorna l'etichetta del nome dell'arco, del nome della linea a cui appartiene l'arco e del
     * nome della località collegata dall'arco, per l'arco dato.
     *
     * @param a l'arco del quale si vuole aggiornare l'etichetta
     */
    void aggiornaEtichetteArco(Arco a) {
        DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(a.getDatiArcoLocalita().idArco);

        // Arcs unknown to the infrastructure get no labels, and disegnaEtichettaArco then skips
        // them.
        if (da == null) {
            return;
        }

        String testo = da.getDescrizione(tipoCodice);
        // The line name is looked up only when the arc has a line.
        String testoLinea = (da.idLinea != null) ? interfacciaOrario.getInfrastruttura().mapLinee().get(da.idLinea).getDescrizione(tipoCodice) : null;
        String testoLocalitaConnessa = null;

        if (datiLocalitaCorrente != null) {
            DatiLocalita dl = null;

            if (da.idLocalitaDestinazione != datiLocalitaCorrente.idLocalita) {
                dl = mapDatiLocalita.get(da.idLocalitaDestinazione);
                testoLocalitaConnessa = dl.getDescrizione(tipoCodice);
            } else if (da.idLocalitaProvenienza != datiLocalitaCorrente.idLocalita) {
                dl = mapDatiLocalita.get(da.idLocalitaProvenienza);
                testoLocalitaConnessa = dl.getDescrizione(tipoCodice);
            }
        }

        if (testoLocalitaConnessa == null) {
            testoLocalitaConnessa = "";
        }

        if (testo == null) {
            testo = "";
        }

        if (testoLinea == null) {
            testoLinea = "";
        }

        GlyphVector gv = null;
        Shape outline = null;
        Area a1 = null;
        FontMetrics metrics = null;

        gv = Generale.FONT_PREDEFINITO.createGlyphVector(((Graphics2D) getGraphics()).getFontRenderContext(),
                testo);

        outline = gv.getOutline();
        a1 = new Area(outline);
        metrics = getGraphics().getFontMetrics(Generale.FONT_PREDEFINITO);

        double altezzaEtichetta = metrics.getHeight();
        double larghezzaEtichetta = metrics.stringWidth(testo);

        mapArcoEtichettaNomeArco.put(a, a1);
        // Left and X arcs put the name at the offset to the right of the symbol; right arcs shift
        // it left by its own width, which mirrors it.
        double x = (a.getLato() == DatiArcoLocalita.LatoStazione.S || a.getLato() == DatiArcoLocalita.LatoStazione.X) ? Generale.OFFSET_ETICHETTE_NOME_ARCO.x : (-Generale.OFFSET_ETICHETTE_NOME_ARCO.x - larghezzaEtichetta);
        double y = Generale.OFFSET_ETICHETTE_NOME_ARCO.y + altezzaEtichetta;
        mapArcoOffsetEtichettaNomeArco.put(a, new Point2D.Double(x, y));

        gv = Generale.FONT_PREDEFINITO.createGlyphVector(((Graphics2D) getGraphics()).getFontRenderContext(), testoLinea);
        outline = gv.getOutline();
        a1 = new Area(outline);
        metrics = getGraphics().getFontMetrics(Generale.FONT_PREDEFINITO);

        double descent = metrics.getDescent();
        larghezzaEtichetta = metrics.stringWidth(testoLinea);

        mapArcoEtichettaNomeLinea.put(a, a1);
        x = (a.getLato() == DatiArcoLocalita.LatoStazione.S || a.getLato() == DatiArcoLocalita.LatoStazione.X) ? Generale.OFFSET_ETICHETTE_NOME_LINEA.x : (-Generale.OFFSET_ETICHETTE_NOME_LINEA.x - larghezzaEtichetta);
        // The line name's baseline is its offset minus the font descent, so the whole text stays
        // above that y.
        y = Generale.OFFSET_ETICHETTE_NOME_LINEA.y - descent;
        mapArcoOffsetEtichettaNomeLinea.put(a, new Point2D.Double(x, y));

        Font f = Generale.FONT_PREDEFINITO;
        metrics = getGraphics().getFontMetrics(f);

        altezzaEtichetta = metrics.getHeight();
        larghezzaEtichetta = metrics.stringWidth(testoLocalitaConnessa);

        // The locality label lies between the symbol and the panel edge, so the margin must hold
        // its width plus the offset plus 24 px. This step only grows the margin, which
        // aggiornaEtichetteArchi resets first.
        distanzaArchiDaBordoLaterale = Math.max(larghezzaEtichetta + Generale.OFFSET_ETICHETTE_LOCALITA_CONNESSA.x + 24, distanzaArchiDaBordoLaterale);

        gv = f.createGlyphVector(((Graphics2D) getGraphics()).getFontRenderContext(), testoLocalitaConnessa);
        outline = gv.getOutline();
        a1 = new Area(outline);

        mapArcoEtichettaLocalitaConnessa.put(a, a1);
        // The locality label is placed left of left symbols and right of right ones, vertically
        // centred on the symbol.
        x = (a.getLato() == DatiArcoLocalita.LatoStazione.S || a.getLato() == DatiArcoLocalita.LatoStazione.X) ? (-Generale.OFFSET_ETICHETTE_LOCALITA_CONNESSA.x - larghezzaEtichetta) : Generale.OFFSET_ETICHETTE_LOCALITA_CONNESSA.x;
        y = Generale.OFFSET_ETICHETTE_LOCALITA_CONNESSA.y + altezzaEtichetta / 2;
        mapArcoOffsetEtichettaLocalitaConnessa.put(a, new Point2D.Double(x, y));
    }

    /**
     * Restituisce l'oggetto (binario, marciapiede, arco o che altro) che deve essere selezionato
     * sulla base delle coordinate del cursore. Se in corrispondenza del cursore non esiste alcun
     * oggetto, viene restituito il valore <code>null</code>.
     *
     * @param x l'ascissa del cursore
     * @param y l'ordinata del cursore
     * @return l'oggetto (binario, marciapiede, arco o che altro) che deve essere selezionato
     * sulla base delle coordinate del cursore, oppure <code>null</code> se non esiste nessun oggetto in corrispondenza di quelle coordinate
     */
    Object oggettoSelezionato(double x, double y) {
        // In the binariDefault tab nothing can be picked, so presses, drags, popups and tooltips
        // do nothing there.
        if (parent != null) {
            if (parent.jTabbedPaneAvanzate.getSelectedComponent().getName().equals("binariDefault")) {
                return null;
            }
        }

        // Route handles are tested before objects, so a handle wins where it overlaps an arc or
        // track rectangle. Between overlapping areas of the same map, HashMap order decides.
        for (Map.Entry<Shape, ItinerarioStazioneTrascinato> e : mapShapeSelezioneItinerariDefault.entrySet()) {
            if (e.getKey().contains(new Point2D.Double(x, y))) {
                return e.getValue();
            }
        }

        for (Map.Entry<Shape, Object> e : mapShapeSelezioneOggetti.entrySet()) {
            if (e.getKey().contains(new Point2D.Double(x, y))) {
                return e.getValue();
            }
        }

        return null;
    }

    /**
     * Calcola le quote in Y dove disegnare i binari e i marciapiedi, a partire dalle posizioni
     * correnti di binari e marciapiedi, seppure non ordinati.
     */
    void calcolaQuoteBinariMarciapiedi() {
        // Uses the panel's own sets and quota maps, holding the lock on the track quota map.
        synchronized (mapDatiBinarioQuote) {
            calcolaQuoteBinariMarciapiedi(setDatiBinarioStazioneCorrente, setDatiMarciapiedeStazioneCorrente, mapDatiBinarioQuote, mapDatiMarciapiedeQuote);
        }
    }

    /**
     * Calcola le quote in Y dove disegnare gli archi, a partire dalle posizioni correnti di archi, binari e marciapiedi, seppure non ordinati.
     * 
     * @param sa set degli archi per i quali si vuole calcolare la quota in pixel a schermo
     * @param sdb set dei binari per i quali si vuole calcolare la quota in pixel a schermo
     * @param maq map degli archi e della quota in pixel alla quale è presente l'arco dato; viene svuotata all'inizio e riempita con dati effettivi
     * @param mdbq map dei binari e della quota in pixel alla quale è presente il binario dato
     */
    void calcolaQuoteArchi(Set<Arco> sa, Set<DatiBinario> sdb, Map<Arco, Double> maq, Map<DatiBinario, Double> mdbq) {
        // Without a station nothing is computed, and maq keeps its previous content.
        if (datiLocalitaCorrente == null) {
            return;
        }

        // Clearing first matters: when maq is mapArcoQuote, as in both calls here,
        // interpolaQuotaArco and getAltezzaInizialeBinari see only arcs already placed in this
        // pass.
        maq.clear();

        Set<DatiItinerarioDrittaStazione> setDatiItinerarioDrittaStazione = interfacciaOrario.getInfrastruttura().getItinerariDrittaStazione(datiLocalitaCorrente.idLocalita);

        // Track quotas are computed before arcs, since arcs tied to a track copy its y.
        calcolaQuoteBinariMarciapiedi();

        /* gli archi collegati ad un binario da un itinerario diritto di stazione prendono la quota del binario */
        for (Arco a : sa) {
            // An arc with any entry in a station route to a track of sdb takes that track's quota;
            // with several such routes, the last one visited wins.
            for (DatiArcoLocalita dal : a.setDAL) {
                for (DatiItinerarioDrittaStazione dids : setDatiItinerarioDrittaStazione) {
                    if (dids.idArco == dal.idArco) {
                        for (DatiBinario db : sdb) {
                            if (dids.idBinarioStazione == db.idBinario) {
                                maq.put(a, mdbq.get(db));
                            }
                        }
                    }
                }
            }
        }

        Map<Arco, Double> mapArcoQuoteTemp = new HashMap<>();

        for (Arco a : sa) {
            // The remaining arcs are interpolated. A quota already used by another interpolated
            // arc is moved 0.01 px up, or down when it lies within 1 px of 50.
            if (maq.get(a) == null) {
                double q = interpolaQuotaArco(a);

                while (mapArcoQuoteTemp.containsValue(q)) {
                    if (Math.abs(q - 50) < 1) {
                        q += 0.01;
                    } else {
                        q -= 0.01;
                    }
                }

                mapArcoQuoteTemp.put(a, q);
            }
        }

        // Interpolated arcs join maq only after the loop, so during the loop interpolation sees
        // the track-tied arcs as the only placed neighbours.
        maq.putAll(mapArcoQuoteTemp);
    }

    /**
     * Calcola le quote in Y dei binari e dei marciapiedi dati sulla base delle loro posizioni,
     * rendendo prima univoche le posizioni duplicate.
     *
     * @param sdb set dei binari
     * @param sdm set dei marciapiedi
     * @param mdbq map delle quote dei binari; viene svuotata e riempita
     * @param mdmq map delle quote dei marciapiedi; viene svuotata e riempita
     */
    void calcolaQuoteBinariMarciapiedi(Set<DatiBinario> sdb, Set<DatiMarciapiede> sdm, Map<DatiBinario, Double> mdbq, Map<DatiMarciapiede, Double> mdmq) {
        // Both maps are refilled from scratch, after duplicate posizione values have been removed
        // in place.
        mdbq.clear();
        mdmq.clear();

        //riordino le posizioni, rendendo univoche quelle duplicate
        TreeMap<Integer, DatiBinario> mappaPosizioneBinario = new TreeMap<>();
        TreeMap<Integer, DatiMarciapiede> mappaPosizioneMarciapiede = new TreeMap<>();

        // A track on a taken posizione is moved to the next free one, changing db.posizione
        // itself; e.g. tracks at 2, 2 and 3 visited in that order end at 2, 3 and 4.
        for (DatiBinario db : sdb){
            while (mappaPosizioneBinario.containsKey(db.posizione)) {
                db.posizione++;
                System.out.println("posizione Db gi\u00e0 presente");
            }
            mappaPosizioneBinario.put(db.posizione, db);
        }

        for (DatiMarciapiede dm: sdm){
            // A platform may not share a position with any track or with another platform. The
            // first loop skips past track positions and the second skips past earlier platforms
            // and any track position reached while doing so.
            // The platform's posizione field is changed in place.
            while (mappaPosizioneBinario.containsKey(dm.posizione)) {
                dm.posizione++;
                System.out.println("posizione Dm gi\u00e0 presente");
            }
            while(mappaPosizioneMarciapiede.containsKey(dm.posizione) || mappaPosizioneBinario.containsKey(dm.posizione)) {
                dm.posizione++;
                System.out.println("posizione Dm gi\u00e0 presente 2");
            }
            mappaPosizioneMarciapiede.put(dm.posizione, dm);
        }

        // Tracks and platforms share one vertical scale; n counts both.
        double numeroElementi = mappaPosizioneBinario.size() + mappaPosizioneMarciapiede.size();
        final double interquotaMin = 50;
        double quotaMin = interquotaMin;
        double quotaMax = getHeight() - interquotaMin;
        // Spacing is the height between the 50 px margins divided by n + 1, capped at 50 px; e.g.
        // height 600 and 4 elements give min(50, 500 / 5) = 50.
        double interquota = (quotaMax - quotaMin) / (Math.max(1.0, 1 + numeroElementi));
        interquota = Math.min(interquotaMin, interquota);
        // The block is centred on altezzaInizialeBinari, which depends on the arc quotas.
        double altezzaInizialeBinari = getAltezzaInizialeBinari();

        for (Map.Entry<Integer, DatiBinario> e : mappaPosizioneBinario.entrySet()) {
            double delta = 0;

            // y = start + spacing × (posizione + 0.5 − n / 2). With spacing 50, n 4 and start 300,
            // posizione 1 lands at 275 and posizione 4 at 425; equal results are nudged 0.01 px
            // apart.
            while (mdbq.containsValue(altezzaInizialeBinari + interquota * (e.getValue().posizione + 0.5 - numeroElementi * 0.5) + delta)) {
                delta += 0.01;
            }

            mdbq.put(e.getValue(), altezzaInizialeBinari + interquota * (e.getValue().posizione + 0.5 - numeroElementi * 0.5) + delta);
        }

        for (Map.Entry<Integer, DatiMarciapiede> e : mappaPosizioneMarciapiede.entrySet()) {
            double delta = 0;

            // Platforms use the same formula, so a platform at posizione 2 lies between the tracks
            // at 1 and 3.
            while (mdmq.containsValue(altezzaInizialeBinari + interquota * (e.getValue().posizione + 0.5 - numeroElementi * 0.5) + delta)) {
                delta += 0.01;
            }

            mdmq.put(e.getValue(), altezzaInizialeBinari + interquota * (e.getValue().posizione + 0.5 - numeroElementi * 0.5) + delta);
        }
    }

    private double getAltezzaInizialeBinari() {
        // Start y for the track block: the arcs' interpolated quotas are compared, and the
        // smallest among suitable arcs is used, capped at half the panel height.
        Map<Arco, Double> mapArcoQuoteTemp = new HashMap<>();
        final Set<DatiItinerarioDrittaStazione> setDatiItinerarioDrittaStazione = interfacciaOrario.getInfrastruttura().getItinerariDrittaStazione(datiLocalitaCorrente.idLocalita);

        //trovo migliore altezza iniziale per tutti
        for (Arco a : setArcoCorrente) {
            // Only arcs missing from mapArcoQuote are interpolated; during calcolaQuoteArchi that
            // map has just been cleared, so this covers every arc.
            if (mapArcoQuote.get(a) == null) {
                double q = interpolaQuotaArco(a);

                while (mapArcoQuoteTemp.containsValue(q)) {
                    if (Math.abs(q - 50) < 1) {
                        q += 0.01;
                    } else {
                        q -= 0.01;
                    }
                }

                mapArcoQuoteTemp.put(a, q);
            }
        }

        double min = Double.MAX_VALUE;
        double max = 0;
        Arco minArc = null;
        Arco maxArc = null;

        for (Arco arco : mapArcoQuoteTemp.keySet()) {
            /*
             * considero l'arco solo se:
             * - non c'è un itinerario diritto di stazione che collega l'arco ad un binario
             * - non è sopra gli archi collegati ai binari
             */
            boolean cond1 = setDatiItinerarioDrittaStazione.stream()
                    .anyMatch(dids -> arco.setDAL.stream()
                            .map(dal -> dal.idArco)
                            .anyMatch(a -> a == dids.idArco));

            // Arcs tied to a track by a station route, and arcs above all tied arcs of their side,
            // are left out of the minimum.
            if (cond1 || isArcoSopra(arco))
                continue;

            double q = mapArcoQuoteTemp.get(arco);

            if (q < min) {
                min = mapArcoQuoteTemp.get(arco);
                minArc = arco;
            }

            if (q > max) {
                max = q;
                maxArc = arco;
            }
        }

        // With no suitable arc, the minimum stays Double.MAX_VALUE and the result is getHeight() /
        // 2 in integer division, e.g. 300 for a 601 px panel.
        return Math.min(getHeight() / 2, min);
    }

    /**
     * Aggiorna la posizione (e in seguito anche la quota in Y) del binario o del marciapiede
     * spostato, ordinando tutti i binari e i marciapiedi secondo la loro quota e mettendo
     * l'oggetto trascinato alla quota del cursore.
     *
     * @param obj il binario o il marciapiede trascinato
     * @param x l'ascissa del cursore del mouse
     * @param y l'ordinata del cursore del mouse alla quale lasciare il binario o il marciapiede
     */
    void aggiornaPosizioneBinariMarciapiedi(Object obj, double x, double y) {
        // Reorders all tracks and platforms by y, with the dragged object at the cursor's y, then
        // renumbers them.
        TreeMap<Double, Object> quoteBinarioMarciapiede = new TreeMap<>();

        // The dragged object is keyed first. The others keep their current quota and are nudged
        // 0.1 px on a clash, so the dragged one sorts before an object at exactly the same y.
        quoteBinarioMarciapiede.put(y, obj);

        for (Map.Entry<DatiBinario, Double> e : mapDatiBinarioQuote.entrySet()) {
            if (e.getKey() == obj) {
                continue;
            }

            double delta = 0;

            while (quoteBinarioMarciapiede.containsKey(e.getValue() + delta)) {
                delta += 0.1;
            }

            quoteBinarioMarciapiede.put(e.getValue() + delta, e.getKey());
        }

        for (Map.Entry<DatiMarciapiede, Double> e : mapDatiMarciapiedeQuote.entrySet()) {
            if (e.getKey() == obj) {
                continue;
            }

            double delta = 0;

            while (quoteBinarioMarciapiede.containsKey(e.getValue() + delta)) {
                delta += 0.1;
            }

            quoteBinarioMarciapiede.put(e.getValue() + delta, e.getKey());
        }

        // Walking the TreeMap in ascending y numbers everything 1, 2, 3 … from the top; e.g.
        // tracks A at 100, B at 150 and C at 200, with C dragged to 120, give A 1, C 2, B 3.
        int p = 1;

        for (Map.Entry<Double, Object> e : quoteBinarioMarciapiede.entrySet()) {
            if (e.getValue() instanceof DatiBinario) {
                ((DatiBinario) e.getValue()).posizione = p;
            } else if (e.getValue() instanceof DatiMarciapiede) {
                ((DatiMarciapiede) e.getValue()).posizione = p;
            }

            p++;
        }

        aggiorna();
    }

    /**
     * Restituisce il nome dell'arco dato (o della sua linea, se non si mostrano i nomi degli
     * archi) da usare a scopo di debug.
     *
     * @param idArco l'ID dell'arco
     * @return il nome dell'arco o della sua linea
     */
    String debugNomeArco(int idArco) {
        try {
            // Returns the arc's description when arc names are shown, otherwise its line's
            // description. Either falls back to the id in brackets, and a missing arc or line ends
            // in the catch with a fixed placeholder.
            if (mostraNomiArchi) {
                String testo = mapDatiArcoCorrente.get(idArco).getDescrizione(tipoCodice);

                if (testo == null) {
                    testo = "(" + idArco + ")";
                }

                return testo;
            } else {
                DatiArco dal = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco);
                String testoLinea = (dal.idLinea != null) ? interfacciaOrario.getInfrastruttura().mapLinee().get(dal.idLinea).getDescrizione(tipoCodice) : null;

                if (testoLinea == null) {
                    testoLinea = "(" + idArco + ")";
                }

                return testoLinea;
            }
        } catch (NullPointerException ex) {
            return "<nome arco assente>";
        }
    }

    /**
     * Imposta il lato della stazione e la posizione dell'arco
     *
     * @param a l'arco trascinato
     * @param x l'ascissa del mouse
     * @param y l'ordinata del mouse
     * @return <code>true</code> se sono state effettuate modifiche
     */
    private boolean impostaDatiArcoLocalitaDaPosizione(Arco a, double x, double y) {
        // Repositions a dropped arc: the side follows the drop x, the order follows the drop y,
        // and every entry position on both sides is renumbered.
        HashSet<DatiArcoLocalita> dalModificati = new HashSet<>();
        boolean modificheEffettuate = false;

        // Other arcs are sorted by quota per side, X arcs with the left ones;
        // inserisciQuotaUnivoca keeps equal quotas apart.
        Map<Double, Arco> mapQuoteArchiSx = new TreeMap<>();
        Map<Double, Arco> mapQuoteArchiDx = new TreeMap<>();

        for (Map.Entry<Arco, Double> e : mapArcoQuote.entrySet()) {
            if (e.getKey().equals(a)) {
                continue;
            }

            if ((e.getKey().getLato() == DatiArcoLocalita.LatoStazione.S) || (e.getKey().getLato() == DatiArcoLocalita.LatoStazione.X)) {
                inserisciQuotaUnivoca(mapQuoteArchiSx, e.getValue(), e.getKey());
            } else {
                inserisciQuotaUnivoca(mapQuoteArchiDx, e.getValue(), e.getKey());
            }
        }

        // caricando is raised while entries change and lowered on both exits; parent must be set
        // here.
        parent.caricando = true;

        if (x < ascissaCentroStazione) {
            /* bisogna spostare verso sinistra l'arco selezionato */
            for (DatiArcoLocalita dal : a.setDAL) {
                // An entry that moves to the other side, including from X, counts as a change and
                // removes the arc's routes.
                if (dal.lato != DatiArcoLocalita.LatoStazione.S) {
                    modificheEffettuate = true;
                    
                    /* se l'arco era chiuso in un itinerario, lo rimuovo! */
                    interfacciaOrario.getInfrastruttura().rimuoviItinerarioDrittaStazione(datiLocalitaCorrente.idLocalita, a.getArchi());
                    interfacciaOrario.getInfrastruttura().rimuoviItinerarioDrittaBivio(datiLocalitaCorrente.idLocalita, a.getArchi());
                }

                dal.lato = DatiArcoLocalita.LatoStazione.S;
            }

            // The dropped arc joins the sorted side at the cursor's y.
            inserisciQuotaUnivoca(mapQuoteArchiSx, y, a);
        } else {
            /* bisogna spostare verso destra l'arco selezionato */
            for (DatiArcoLocalita dal : a.setDAL) {
                if (dal.lato != DatiArcoLocalita.LatoStazione.D) {
                    modificheEffettuate = true;
                    
                    /* se l'arco era chiuso in un itinerario, lo rimuovo! */
                    interfacciaOrario.getInfrastruttura().rimuoviItinerarioDrittaStazione(datiLocalitaCorrente.idLocalita, a.getArchi());
                    interfacciaOrario.getInfrastruttura().rimuoviItinerarioDrittaBivio(datiLocalitaCorrente.idLocalita, a.getArchi());
                }

                dal.lato = DatiArcoLocalita.LatoStazione.D;
            }

            inserisciQuotaUnivoca(mapQuoteArchiDx, y, a);
        }

        int posizioneSx = 0, posizioneDx = 0;

        // Numbers start at 0 on each side and follow ascending y, each entry of an arc taking the
        // next number. E.g. left arcs A (one entry) at 100 and B (two entries) at 200, with C
        // dropped at 150, give A 0, C 1, B 2 and 3.
        for (Map.Entry<Double, Arco> e : mapQuoteArchiSx.entrySet()) {
            for (DatiArcoLocalita dal : e.getValue().setDAL) {
                final int temp = posizioneSx++;

                if (temp != dal.posizione) {
                    modificheEffettuate = true;
                }

                dal.posizione = temp;
                dalModificati.add(dal);
            }
        }

        for (Map.Entry<Double, Arco> e : mapQuoteArchiDx.entrySet()) {
            for (DatiArcoLocalita dal : e.getValue().setDAL) {
                final int temp = posizioneDx++;

                if (temp != dal.posizione) {
                    modificheEffettuate = true;
                }

                dal.posizione = temp;
                dalModificati.add(dal);
            }
        }

        // All entries of both sides are sent together, but only when something changed.
        if (modificheEffettuate) {
            parent.caricando = false;

            /* notifico le modifiche ai DatiArcoLocalita */
            interfacciaOrario.getInfrastruttura().modificaDatiArcoLocalita(datiLocalitaCorrente.idLocalita, dalModificati);
            
            return true;
        } else {
            parent.caricando = false;
            
            return false;
        }
    }

    private void inserisciQuotaUnivoca(Map<Double, Arco> m, double q, Arco a) {
        // Bumps q by 0.01 until the key is free, so equal quotas keep their insertion order in the
        // TreeMap; e.g. 150 taken twice gives about 150.01 and then 150.02.
        while (m.containsKey(q)) {
            q += 0.01;
        }

        m.put(q, a);
    }

    private boolean latoStazioneEquivalente(DatiArcoLocalita.LatoStazione l1, DatiArcoLocalita.LatoStazione l2) {
        // S and X count as the same side; D matches only D.
        if (l1 == l2) {
            return true;
        }

        if (l1 == DatiArcoLocalita.LatoStazione.S && l2 == DatiArcoLocalita.LatoStazione.X) {
            return true;
        }

        if (l1 == DatiArcoLocalita.LatoStazione.X && l2 == DatiArcoLocalita.LatoStazione.S) {
            return true;
        }

        return false;
    }

    /**
     * Interpola la quota alla quale bisogna disegnare l'arco dato, tra quelle degli archi dello
     * stesso lato della stazione che ne hanno già una.
     *
     * @param a l'arco tra i cui quelli nello stesso lato della stazione andrà interpolato il valore alla dovuta posizione
     * @return la quota con la quale va disegnato l'arco dato
     */
    double interpolaQuotaArco(Arco a) {
        // Finds placed neighbours above and below the arc on its side and interpolates between
        // their quotas by position. Without a neighbour it uses the 50 px margins and stacks arcs
        // at most 50 px apart.
        double massimaPosizioneMinore = 0;
        double minimaPosizioneMaggiore = Double.MAX_VALUE;
        Arco aSopra = null;
        Arco aSotto = null;
        int posizioneArco = posizioneArco(a);

        for (Arco a2 : setArcoCorrente) {
            if (a != a2 && latoStazioneEquivalente(a.getLato(), a2.getLato())) {
                /* determina tra i due archi quello sopra e quello sotto */
                if (posizioneArco(a2) > posizioneArco && mapArcoQuote.get(a2) != null) {
                    minimaPosizioneMaggiore = Math.min(minimaPosizioneMaggiore, posizioneArco(a2));
                    aSotto = a2;
                } else if (posizioneArco(a2) < posizioneArco && mapArcoQuote.get(a2) != null) {
                    massimaPosizioneMinore = Math.max(massimaPosizioneMinore, posizioneArco(a2));
                    aSopra = a2;
                }
            }
        }

        // Defaults used when a neighbour is missing: 50 px from the top and 50 px from the bottom.
        double quotaSopra = 50;
        double quotaSotto = getHeight() - 50;

        if (aSopra != null) {
            quotaSopra = mapArcoQuote.get(aSopra).doubleValue();
        }

        if (aSotto != null) {
            quotaSotto = mapArcoQuote.get(aSotto).doubleValue();
        }

        // A missing upper neighbour gets virtual position 0, and a missing lower neighbour gets
        // the side's last index.
        int posizioneArcoSopra = (aSopra == null) ? 0 : posizioneArco(aSopra);
        int posizioneArcoSotto = (aSotto == null) ? numeroArchi(a.getLato()) - 1 : posizioneArco(aSotto);

        /* nel caso in cui aSopra e aSotto abbiano la stessa posizione (ad esempio, 0) */
        if (posizioneArcoSotto - posizioneArcoSopra == 0) {
            // Equal positions would divide by zero, so the upper one is lowered by one.
            posizioneArcoSopra--;
        }

        // Linear interpolation by position: aSopra at position 1 and y 100, aSotto at position 5
        // and y 300, and the arc at position 3 give 100 + 200 × 2 / 4 = 200.
        double risultato = quotaSopra + (quotaSotto - quotaSopra) * (posizioneArco - posizioneArcoSopra) / (posizioneArcoSotto - posizioneArcoSopra);

        if (Double.isNaN(risultato)) {
            risultato = 0;
        }

        // With only a neighbour above, arcs are stacked up from the bottom margin at most 50 px
        // apart, and the last index lands on the margin.
        if ((aSotto == null) && (aSopra != null)) {
            /* l'arco a è sotto ad aSopra */
            if (mapArcoQuote.containsKey(aSopra)) {
                double interquota = (quotaSotto - quotaSopra) / (numeroArchi(a.getLato()) - 1 - posizioneArcoSopra);
                interquota = Math.min(50, interquota);
                risultato = quotaSotto - interquota * (numeroArchi(a.getLato()) - 1 - posizioneArco);
            }
        } else if ((aSopra == null) && (aSotto != null)) {
            /* l'arco a è sopra ad aSotto */
            if (mapArcoQuote.containsKey(aSotto)) {
                // With only a neighbour below, at a position above 0, arcs are stacked down from
                // the top margin: y = 50 + spacing × position, with spacing at most 50.
                if (posizioneArcoSotto > 0) {
                    double interquota = (quotaSotto - quotaSopra) / posizioneArcoSotto;
                    interquota = Math.min(50, interquota);
                    risultato = quotaSopra + interquota * posizioneArco;
                }
            }
        } else if ((aSopra == null) && (aSotto == null)) {
            // No neighbours: e.g. height 600 and four arcs on the side give spacing min(50, 500 /
            // 3) = 50, so positions 0 to 3 land at 400, 450, 500 and 550.
            double interquota = (quotaSotto - quotaSopra) / (numeroArchi(a.getLato()) - 1);
            interquota = Math.min(50, interquota);
            risultato = quotaSotto - interquota * (numeroArchi(a.getLato()) - 1 - posizioneArco);
        }

        return risultato;
    }

    /**
     * Indica se l'arco dato si trova sopra tutti gli archi dello stesso lato della stazione che
     * sono collegati ad un binario da un itinerario diritto di stazione.
     *
     * @param a l'arco da verificare
     * @return <code>true</code> se la posizione dell'arco dato è minore di quella di tutti gli
     * archi dello stesso lato collegati ad un binario
     */
    boolean isArcoSopra(Arco a) {
        // Finds the smallest position among arcs of the same side tied to a track by a station
        // route; the arc is above when its own position is smaller.
        Set<DatiItinerarioDrittaStazione> setDatiItinerarioDrittaStazione = interfacciaOrario.getInfrastruttura().getItinerariDrittaStazione(datiLocalitaCorrente.idLocalita);
        int mminBinPos = Integer.MAX_VALUE;

        for (Arco arco : setArcoCorrente) {

            // Sides are compared exactly here, so S and X arcs are not mixed.
            if (a.getLato() != arco.getLato()) {
                continue;
            }

            if (setDatiItinerarioDrittaStazione.stream()
                    .anyMatch(dids -> arco.setDAL.stream()
                    .map(dal -> dal.idArco)
                    .anyMatch(a2 -> a2 == dids.idArco))) {

                if (mminBinPos > posizioneArco(arco)) {
                    mminBinPos = posizioneArco(arco);
                }

            }

        }

        // With no tied arc on the side, the minimum stays Integer.MAX_VALUE and every arc counts
        // as above.
        return (posizioneArco(a) < mminBinPos);
    }

    /**
     * Restituisce il numero di archi relativo al lato della stazione dato (sinistro o destro).
     *
     * @param lato il lato della stazione del quale si vuole conoscere il numero di archi
     * @return il numero di archi relativo al lato della stazione dato
     */
    int numeroArchi(DatiArcoLocalita.LatoStazione lato) {
        int n = 0;

        for (Arco a : setArcoCorrente) {
            // S and X arcs are counted together.
            if (latoStazioneEquivalente(a.getLato(), lato)) {
                n++;
            }
        }

        return n;
    }

    /**
     * Ritorna la posizione effettiva dell'arco dato, calcolata come il numero di archi dello
     * stesso lato con posizione minima inferiore; per gli archi di lato X si aggiunge il numero
     * di archi di lato S.
     *
     * @param a l'arco del quale si vuole conoscere la posizione
     * @return la posizione effettiva dell'arco dato
     */
    int posizioneArco(Arco a) {
        int posizioniS = 0;
        int posizione = 0;
        int minimaPosizioneDatiArcoLocalita = a.getMinimaPosizioneDatiArcoLocalita();

        /* conto gli archi che hanno lato S */
        for (Arco a2 : setArcoCorrente) {
            if (a2.getLato() == DatiArcoLocalita.LatoStazione.S) {
                posizioniS++;
            }
        }

        /* conto quanti archi dello stesso lato presentano un getMinimaPosizioneDatiArcoLocalita strettamente inferiore a quello dell'argomento */
        for (Arco a2 : setArcoCorrente) {
            // Sides are compared exactly, so X arcs never count toward the position of an S arc.
            if (a != a2 && a2.getLato() == a.getLato() && a2.getMinimaPosizioneDatiArcoLocalita() < minimaPosizioneDatiArcoLocalita) {
                posizione++;
            }
        }

        /* gli archi di lato X seguono quelli di lato S */
        if (a.getLato() == DatiArcoLocalita.LatoStazione.X) {
            // E.g. with three S arcs, an X arc preceded by one other X arc gets 1 + 3 = 4.
            return posizione + posizioniS;
        } else {
            return posizione;
        }
    }

    void aggiornaShapeLineaCentroStazione() {
        // 1 px dashed stroke, with 10 px dashes and 10 px gaps, over the full panel height at the
        // centre abscissa.
        Stroke s = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10, new float[]{10}, 0);
        GeneralPath gp = new GeneralPath();

        gp.moveTo(ascissaCentroStazione, 0);
        gp.lineTo(ascissaCentroStazione, getHeight());

        shapeLineaCentroStazione = s.createStrokedShape(gp);
    }

    boolean isBinarioFuoriStazione(DatiBinario db, DatiLocalita dl) {
        // A track counts as outside when there is no locality or it has no length; the length
        // value itself is not compared.
        if (dl == null) {
            return true;
        }

        if (db.lunghezza == null) {
            return true;
        }

        return false;
    }

    /**
     * A platform is inside only when both distances of the station are set and its axis and length are set.
     * The axis must lie between 1 and distanzaPSSx, exclusive, and the part right of the axis
     * between 1 and distanzaPSDx, also exclusive.
     */
    boolean isMarciapiedeFuoriStazione(DatiMarciapiede dm, DatiLocalita dl) {
        // E.g. distanzaPSSx 300, distanzaPSDx 200, axis 150 and length 300: 150 is below 300 and
        // the right part, 150, is below 200, so the platform is inside.
        if (dl == null) {
            return true;
        }

        if (dl.distanzaPSSx == null) {
            return true;
        }

        if (dl.distanzaPSDx == null) {
            return true;
        }

        if (dm.posizioneAsseStazione == null) {
            return true;
        }

        if (dm.posizioneAsseStazione >= dl.distanzaPSSx) {
            return true;
        }

        if (dm.posizioneAsseStazione < 1) {
            return true;
        }

        if (dm.lunghezza == null) {
            return true;
        }

        if (dm.lunghezza - dm.posizioneAsseStazione < 1) {
            return true;
        }

        if (dm.lunghezza - dm.posizioneAsseStazione >= dl.distanzaPSDx) {
            return true;
        }

        return false;
    }

    /**
     * Disegna la stazione sulla base dei dati correnti.
     *
     * @param g l'oggetto grafico da utilizzare per disegnare la stazione
     */
    @Override
    protected void paintComponent(Graphics g) {
        // Painting order sets the stacking: background, station box, centre line and routes first,
        // then platforms, tracks and arcs, then labels. Each later layer covers the earlier ones.
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        disegnaSfondo(g2d);
        disegnaSfondoStazione(g2d);

        disegnaLineaCentroStazione(g2d);
        disegnaItinerarioPredefinito(g2d);

        //disegno itinerario
        if (oggettoSelezionato != null && oggettoSelezionato instanceof ItinerarioStazioneTrascinato) {
            // The route being dragged from a handle is drawn as a line from the handle to the
            // cursor.
            ItinerarioStazioneTrascinato it = (ItinerarioStazioneTrascinato) oggettoSelezionato;
            disegnaItinerarioTrascinato(g2d, it);
        }

        for (DatiMarciapiede dm : setDatiMarciapiedeStazioneCorrente) {
            disegnaMarciapiede(g2d, dm);
        }

        for (DatiBinario db : setDatiBinarioStazioneCorrente) {
            disegnaBinario(g2d, db);
        }

        for (Arco a : setArcoCorrente) {
            disegnaArco(g2d, a);
        }

        //disegno gli oggetti selezionati sopra a tutti
        if (oggettoSelezionato != null) {
            // The selected arc or platform is drawn again so it covers anything it overlaps; the
            // selected track is redrawn later together with its labels.
            if (oggettoSelezionato instanceof Arco) {
                disegnaArco(g2d, (Arco) oggettoSelezionato);
            } else if (oggettoSelezionato instanceof DatiMarciapiede) {
                disegnaMarciapiede(g2d, (DatiMarciapiede) oggettoSelezionato);
            }
        }

        for (Arco a : setArcoCorrente) {
            disegnaEtichettaArco(g2d, a);
        }

        for (DatiBinario db : setDatiBinarioStazioneCorrente) {
            disegnaEtichettaBinario(g2d, db);
            disegnaEtichettaSxBinario(g2d, db);
            disegnaEtichettaDxBinario(g2d, db);
        }
        //ridisegno sopra a tutto l'oggetto selezionato (se ce n'è uno selezionato)
        if (oggettoSelezionato != null) {
            if (oggettoSelezionato instanceof DatiBinario) {
                DatiBinario db = (DatiBinario) oggettoSelezionato;
                disegnaBinario(g2d, db);
                disegnaEtichettaBinario(g2d, db);
                disegnaEtichettaSxBinario(g2d, db);
                disegnaEtichettaDxBinario(g2d, db);
            } else if (oggettoSelezionato instanceof DatiMarciapiede) {
                DatiMarciapiede dm = (DatiMarciapiede) oggettoSelezionato;
                disegnaMarciapiede(g2d, dm);
            } else if (oggettoSelezionato instanceof Arco) {
                Arco a = (Arco) oggettoSelezionato;
                disegnaArco(g2d, a);
                disegnaEtichettaArco(g2d, a);
            }
        }

        /* quando uno dei binari predefiniti è selezionato */
        if (parent != null) {
            // In the binariDefault tab with a table row selected, the default route's arcs and
            // track are drawn once more over everything.
            if (parent.jTabbedPaneAvanzate.getSelectedComponent().getName().equals("binariDefault") && parent.jTableBinariPredefiniti.getSelectedRow() >= 0) {
                if (arcoEntranteBinarioPredefinito != null) {
                    disegnaArco(g2d, arcoEntranteBinarioPredefinito);
                }

                if (arcoUscenteBinarioPredefinito != null) {
                    disegnaArco(g2d, arcoUscenteBinarioPredefinito);
                }

                if (binarioBinarioPredefinito != null) {
                    disegnaBinario(g2d, binarioBinarioPredefinito);
                }
            }
        }
    }

    void disegnaItinerarioPredefinito(Graphics2D g2d) {
        // Fills every station route and then every two-arc route in the default route colour,
        // skipping null shapes, and then restores the colour.
        Color vecchioColore = g2d.getColor();

        g2d.setColor(Generale.COLORE_ITINERARIO_PREDEFINITO);

        for (Shape s : mapDatiItinerariDrittaStazioneShape.values()) {
            if (s != null) {
                g2d.fill(s);
            }
        }

        g2d.setColor(Generale.COLORE_ITINERARIO_PREDEFINITO);

        for (Shape s : mapDatiItinerariDrittaBivioShape.values()) {
            if (s != null) {
                g2d.fill(s);
            }
        }

        g2d.setColor(vecchioColore);
    }

    void disegnaItinerarioTrascinato(Graphics2D g2d, ItinerarioStazioneTrascinato it) {
        // Draws a line to the cursor from the handle where the drag started: from an arc's handle,
        // or from the track end on the cursor's side of the centre.
        Color vecchioColore = g2d.getColor();
        g2d.setColor(Generale.COLORE_ITINERARIO_SELEZIONATO);

        GeneralPath gp = new GeneralPath();
        double x = 0, y = 0;
        double sx = distanzaSxDxStazioneCorrente();

        double larghezzaStazione = sx * 2;
        double larghezzaStazioneInPixel = calcolaLarghezzaStazioneInPixel();
        double rapportoDimensioni = larghezzaStazioneInPixel / larghezzaStazione;

        if (it.a != null) {
            x = (it.a.getLato() == DatiArcoLocalita.LatoStazione.S || it.a.getLato() == DatiArcoLocalita.LatoStazione.X) ? distanzaArchiDaBordoLaterale + 60 : getWidth() - distanzaArchiDaBordoLaterale - 60;

            // An arc that has no quota yet gives no line.
            if (mapArcoQuote.get(it.a) == null) {
                return;
            }

            y = mapArcoQuote.get(it.a).doubleValue();
        } else if (it.db != null) {
            double x1, x2;

            if (it.db.lunghezza != null) {
                x1 = ascissaCentroStazione + -it.db.lunghezza.intValue() / 2.0 * rapportoDimensioni;
                x2 = ascissaCentroStazione + it.db.lunghezza.intValue() / 2.0 * rapportoDimensioni;
            } else {
                x1 = ascissaCentroStazione + -25 * rapportoDimensioni;
                x2 = ascissaCentroStazione + 25 * rapportoDimensioni;
            }

            x = (mouseX < ascissaCentroStazione) ? x1 : x2;
            y = mapDatiBinarioQuote.get(it.db).doubleValue();
        }

        gp.moveTo(x, y);
        gp.lineTo(mouseX, mouseY);

        g2d.fill(Generale.STROKE_ITINERARIO.createStrokedShape(gp));
        g2d.setColor(vecchioColore);
    }

    private double calcolaLarghezzaStazioneInPixel() {
        // Width left for the station between the arc columns: panel width minus both margins, 120
        // px for the two route handles and 100 px more, never under 100; e.g. 1000 px and a 100 px
        // margin give 580.
        return Math.max(100, getWidth() - 2 * distanzaArchiDaBordoLaterale - 60 * 2 - 100);
    }

    void disegnaLineaCentroStazione(Graphics2D g2d) {
        if (shapeLineaCentroStazione == null) {
            return;
        }

        Color vecchioColore = g2d.getColor();
        g2d.setColor(Generale.COLORE_LINEA_CENTRO_STAZIONE);
        g2d.draw(shapeLineaCentroStazione);
        g2d.setColor(vecchioColore);
    }

    void disegnaSfondoStazione(Graphics2D g2d) {
        // The box uses the station's pixel width and the panel height minus 20 px at the top and
        // 20 px at the bottom.
        double larghezzaStazioneInPixel = calcolaLarghezzaStazioneInPixel();
        double altezzaStazioneInPixel = getHeight() - 20 - 20;

        Color vecchioColore = g2d.getColor();
        g2d.setColor(Generale.COLORE_SFONDO_STAZIONE);
        // Translating to the panel centre lets the rectangle be built around the origin; the
        // translation is undone before the text is drawn.
        g2d.translate(getWidth() / 2, getHeight() / 2);

        Rectangle2D.Double r2d = new Rectangle2D.Double(-larghezzaStazioneInPixel / 2, -altezzaStazioneInPixel / 2, larghezzaStazioneInPixel, altezzaStazioneInPixel);
        g2d.fill(r2d);
        g2d.setColor(Generale.COLORE_BORDO_STAZIONE);
        g2d.draw(r2d);
        g2d.translate(-getWidth() / 2, -getHeight() / 2);

        // The locality type is written at the top left, with its baseline one font height down.
        if (datiLocalitaCorrente != null) {
            String s;
            g2d.setColor(Color.black);
            s = MessageFormat.format(testi.getString("LayoutStazione.tipoLocalita"), datiLocalitaCorrente.getTipo().getDescrizione(tipoCodice));
            FontMetrics metrics = getGraphics().getFontMetrics(Generale.FONT_PREDEFINITO);
            g2d.drawString(s, 10, metrics.getHeight());
        }

        g2d.setColor(vecchioColore);
    }

    void disegnaBinario(Graphics2D g2d, DatiBinario db) {
        // Tracks without a quota are skipped; the translation to the drawing point is undone at
        // the end, so g2d comes back unchanged.
        if (!mapDatiBinarioQuote.containsKey(db)) {
            return;
        }

        double quota = mapDatiBinarioQuote.get(db).doubleValue();
        Color vecchioColore = g2d.getColor();

        // Colour: normal, then the selected or dragged colour when the track is the selection,
        // then the selected colour when it is the highlighted default track.
        Color c = Generale.COLORE_BINARIO;

        if (oggettoSelezionato == db) {
            if (dragging == false) {
                c = Generale.COLORE_OGGETTO_SELEZIONATO;
            } else {
                c = Generale.COLORE_OGGETTO_DRAGGED;
            }
        }

        /* quando un binario predefinito è selezionato */
        if (parent != null) {
            if (parent.jTabbedPaneAvanzate.getSelectedComponent().getName().equals("binariDefault") && parent.jTableBinariPredefiniti.getSelectedRow() >= 0) {
                if (db == binarioBinarioPredefinito) {
                    c = Generale.COLORE_OGGETTO_SELEZIONATO;
                }
            }
        }

        g2d.setColor(c);

        // A dragged track is drawn at the cursor's y, while its quota still holds the old value.
        if (dragging && (oggettoSelezionato == db)) {
            g2d.translate(ascissaCentroStazione, mouseY);
        } else {
            g2d.translate(ascissaCentroStazione, quota);
        }

        Shape s = mapDatiBinarioShape.get(db);

        // The shadow is painted before the track, so it lies beneath it.
        if (oggettoSelezionato == db) {
            disegnaOmbraShape(g2d, s, true);
        }

        /* quando un binario predefinito è selezionato */
        if (parent != null) {
            if (parent.jTabbedPaneAvanzate.getSelectedComponent().getName().equals("binariDefault") && parent.jTableBinariPredefiniti.getSelectedRow() >= 0) {
                if (db == binarioBinarioPredefinito) {
                    disegnaOmbraShape(g2d, s, true);
                }
            }
        }

        g2d.fill(mapDatiBinarioShape.get(db));

        if (dragging && (oggettoSelezionato == db)) {
            g2d.translate(-ascissaCentroStazione, -mouseY);
        } else {
            g2d.translate(-ascissaCentroStazione, -quota);
        }

        g2d.setColor(vecchioColore);
    }

    void disegnaMarciapiede(Graphics2D g2d, DatiMarciapiede dm) {
        // Same steps as disegnaBinario, with the border shape filled over the body in its own
        // colour.
        if (!mapDatiMarciapiedeQuote.containsKey(dm)) {
            return;
        }

        double quota = mapDatiMarciapiedeQuote.get(dm).doubleValue();
        Color vecchioColore = g2d.getColor();

        Color c = Generale.COLORE_MARCIAPIEDE;

        if (oggettoSelezionato == dm) {
            if (dragging == false) {
                c = Generale.COLORE_OGGETTO_SELEZIONATO;
            } else {
                c = Generale.COLORE_OGGETTO_DRAGGED;
            }
        }

        g2d.setColor(c);

        if (dragging && (oggettoSelezionato == dm)) {
            g2d.translate(ascissaCentroStazione, mouseY);
        } else {
            g2d.translate(ascissaCentroStazione, quota);
        }

        Shape s = mapDatiMarciapiedeShape.get(dm);

        if (oggettoSelezionato == dm) {
            disegnaOmbraShape(g2d, s, true);
        }

        g2d.fill(s);

        /* questa shape disegna esclusivamente il bordo speciale del marciapiede */
        g2d.setColor(Generale.COLORE_BORDO_MARCIAPIEDE);
        g2d.fill(mapDatiMarciapiedeShapeBordo.get(dm));

        g2d.setColor(c);

        if (dragging && (oggettoSelezionato == dm)) {
            g2d.translate(-ascissaCentroStazione, -mouseY);
        } else {
            g2d.translate(-ascissaCentroStazione, -quota);
        }

        g2d.setColor(vecchioColore);
    }

    void disegnaArco(Graphics2D g2d, Arco a) {
        // Draws an arc's symbol at its side's margin and quota, or at the cursor while it is
        // dragged; arcs without a quota are skipped.
        if (!mapArcoQuote.containsKey(a)) {
            return;
        }

        Shape s;

        // Left and X arcs: FSB arcs not in the default route get the two-way shape, as does an FSB
        // arc that is both default arcs. FSB default arcs get the entering or exiting shape. Other
        // arcs get the exiting shape when they start at this station, otherwise the entering one.
        if (a.getLato() == DatiArcoLocalita.LatoStazione.S || a.getLato() == DatiArcoLocalita.LatoStazione.X) {
            if (arcoEntranteBinarioPredefinito != a && arcoUscenteBinarioPredefinito != a && isBinarioSemplice(a.tipo)) {
                s = Generale.shapes.arcoSinistroFSB;
            } else if (arcoEntranteBinarioPredefinito == arcoUscenteBinarioPredefinito && isBinarioSemplice(a.tipo)) {
                s = Generale.shapes.arcoSinistroFSB;
            } else if (arcoEntranteBinarioPredefinito == a && isBinarioSemplice(a.tipo)) {
                s = Generale.shapes.arcoSinistroEntrante;
            } else if (arcoUscenteBinarioPredefinito == a && isBinarioSemplice(a.tipo)) {
                s = Generale.shapes.arcoSinistroUscente;
            } else {
                DatiArco da = mapDatiArcoCorrente.get(a.getDatiArcoLocalita().idArco);

                if (da.idLocalitaProvenienza == datiLocalitaCorrente.idLocalita) {
                    s = Generale.shapes.arcoSinistroUscente;
                } else {
                    s = Generale.shapes.arcoSinistroEntrante;
                }
            }
        } else {
            // Right arcs follow the same rules with the right-hand shapes.
            if (arcoEntranteBinarioPredefinito != a && arcoUscenteBinarioPredefinito != a && isBinarioSemplice(a.tipo)) {
                s = Generale.shapes.arcoDestroFSB;
            } else if (arcoEntranteBinarioPredefinito == arcoUscenteBinarioPredefinito && isBinarioSemplice(a.tipo)) {
                s = Generale.shapes.arcoDestroFSB;
            } else if (arcoEntranteBinarioPredefinito == a && isBinarioSemplice(a.tipo)) {
                s = Generale.shapes.arcoDestroEntrante;
            } else if (arcoUscenteBinarioPredefinito == a && isBinarioSemplice(a.tipo)) {
                s = Generale.shapes.arcoDestroUscente;
            } else {
                DatiArco da = mapDatiArcoCorrente.get(a.getDatiArcoLocalita().idArco);

                if (da.idLocalitaProvenienza == datiLocalitaCorrente.idLocalita) {
                    s = Generale.shapes.arcoDestroUscente;
                } else {
                    s = Generale.shapes.arcoDestroEntrante;
                }
            }
        }

        double x = (a.getLato() == DatiArcoLocalita.LatoStazione.S || a.getLato() == DatiArcoLocalita.LatoStazione.X) ? distanzaArchiDaBordoLaterale : getWidth() - distanzaArchiDaBordoLaterale;
        double y = mapArcoQuote.get(a).doubleValue();

        Color vecchioColore = g2d.getColor();
        // Colour precedence, lowest to highest: the normal colour, or the undetermined colour for
        // X; the per-arc colour in the binariDefault tab; the selected or dragged colour; the
        // default-route highlight.
        Color c = Generale.COLORE_ARCO;

        if (a.getLato() == DatiArcoLocalita.LatoStazione.X) {
            c = Generale.COLORE_ARCO_INDETERMINATO;
        }

        /* nella scheda dei binari predefiniti, se richiesto, ogni arco ha il proprio colore */
        if (parent != null) {
            if (parent.jTabbedPaneAvanzate.getSelectedComponent().getName().equals("binariDefault") && mostraColoreArchi) {
                if (a.getColore() == null) {
                    a.setColore(decidiColoreArco(a));
                }

                c = a.getColore();
            }
        }

        if (oggettoSelezionato == a) {
            if (dragging == false) {
                c = Generale.COLORE_OGGETTO_SELEZIONATO;
            } else {
                c = Generale.COLORE_OGGETTO_DRAGGED;
            }
        }

        /* quando un binario predefinito è selezionato */
        if (parent != null) {
            if (parent.jTabbedPaneAvanzate.getSelectedComponent().getName().equals("binariDefault") && parent.jTableBinariPredefiniti.getSelectedRow() >= 0) {
                if (a == arcoEntranteBinarioPredefinito || a == arcoUscenteBinarioPredefinito) {
                    c = Generale.COLORE_OGGETTO_SELEZIONATO;
                }
            }
        }

        g2d.setColor(c);

        // The symbol moves to the cursor while dragged; the translation is undone after filling.
        if (dragging && (oggettoSelezionato == a)) {
            g2d.translate(mouseX, mouseY);
        } else {
            g2d.translate(x, y);
        }

        if (oggettoSelezionato == a) {
            disegnaOmbraShape(g2d, s, true);
        }

        /* quando un binario predefinito è selezionato */
        if (parent != null) {
            if (parent.jTabbedPaneAvanzate.getSelectedComponent().getName().equals("binariDefault") && parent.jTableBinariPredefiniti.getSelectedRow() >= 0) {
                if (a == arcoEntranteBinarioPredefinito || a == arcoUscenteBinarioPredefinito) {
                    disegnaOmbraShape(g2d, s, true);
                }
            }
        }

        if (parent != null) {
            if (parent.jTabbedPaneAvanzate.getSelectedComponent().getName().equals("binariDefault") && mostraColoreArchi) {
                if (a != arcoEntranteBinarioPredefinito && a != arcoUscenteBinarioPredefinito) {
                    g2d.setColor(c);
                }
            }
        }

        g2d.fill(s);

        if (dragging && (oggettoSelezionato == a)) {
            g2d.translate(-mouseX, -mouseY);
        } else {
            g2d.translate(-x, -y);
        }

        g2d.setColor(vecchioColore);
    }

    /**
     * Paints s in the shadow colour, shifted by OFFSET_OMBRE, either filled or outlined, then
     * restores colour and translation; callers paint the real shape afterwards, so the shadow lies
     * below it.
     */
    void disegnaOmbraShape(Graphics2D g2d, Shape s, boolean fill) {
        /* se la shape è nulla non procedo */
        if (s == null) {
            return;
        }

        /* disegno l'ombra spostata di un offset predeterminato */
        g2d.translate(Generale.OFFSET_OMBRE.x, Generale.OFFSET_OMBRE.y);

        Color c = g2d.getColor();
        g2d.setColor(Generale.COLORE_OMBRE);

        if (fill) {
            g2d.fill(s);
        } else {
            g2d.draw(s);
        }

        g2d.setColor(c);
        g2d.translate(-Generale.OFFSET_OMBRE.x, -Generale.OFFSET_OMBRE.y);
    }

    void disegnaEtichettaArco(Graphics2D g2d, Arco a) {
        // Draws the chosen name label and, when enabled, the locality label, at offsets from the
        // arc symbol, or from the cursor while the arc is dragged.
        if (mostraNomiArchi) {
            if (!mapArcoEtichettaNomeArco.containsKey(a)) {
                return;
            }
        } else {
            if (!mapArcoEtichettaNomeLinea.containsKey(a)) {
                return;
            }
        }

        if (!mapArcoQuote.containsKey(a)) {
            return;
        }

        Shape s;
        s = (a.getLato() == DatiArcoLocalita.LatoStazione.S || a.getLato() == DatiArcoLocalita.LatoStazione.X) ? Generale.shapes.arcoSinistro : Generale.shapes.arcoDestro;

        double x = (a.getLato() == DatiArcoLocalita.LatoStazione.S || a.getLato() == DatiArcoLocalita.LatoStazione.X) ? distanzaArchiDaBordoLaterale : getWidth() - distanzaArchiDaBordoLaterale;
        double y = mapArcoQuote.get(a).doubleValue();

        Color vecchioColore = g2d.getColor();
        Color c = Generale.COLORE_ARCO;

        if (oggettoSelezionato == a) {
            if (dragging == false) {
                c = Generale.COLORE_OGGETTO_SELEZIONATO;
            } else {
                c = Generale.COLORE_OGGETTO_DRAGGED;
            }
        }

        g2d.setColor(c);

        if (dragging && (oggettoSelezionato == a)) {
            g2d.translate(mouseX, mouseY);
        } else {
            g2d.translate(x, y);
        }

        s = mostraNomiArchi ? mapArcoEtichettaNomeArco.get(a) : mapArcoEtichettaNomeLinea.get(a);

        if (s != null) {
            Point2D.Double offset = mostraNomiArchi ? mapArcoOffsetEtichettaNomeArco.get(a) : mapArcoOffsetEtichettaNomeLinea.get(a);
            g2d.translate(offset.x, offset.y);
            // Each label is first outlined in the background colour with the label stroke, then
            // filled in the arc colour, so it keeps a halo over any lines behind it.
            g2d.setColor(Generale.COLORE_SFONDO);

            Stroke oldStroke = g2d.getStroke();

            g2d.setStroke(Generale.STROKE_CONTORNO_ETICHETTE);

            /* disegnare l'ombra dell'etichetta, se l'arco è selezionato */
            if (oggettoSelezionato == a) {
                disegnaOmbraShape(g2d, s, false);
            }

            g2d.draw(s);
            g2d.setColor(c);
            g2d.setStroke(oldStroke);
            g2d.fill(s);
            g2d.translate(-offset.x, -offset.y);
        }

        // The locality label is drawn only when mostraDestinazioneArchi is set.
        s = mostraDestinazioneArchi ? mapArcoEtichettaLocalitaConnessa.get(a) : null;

        if (s != null) {
            Point2D.Double offset = mapArcoOffsetEtichettaLocalitaConnessa.get(a);
            g2d.translate(offset.x, offset.y);

            g2d.setColor(Generale.COLORE_SFONDO);

            Stroke oldStroke = g2d.getStroke();
            g2d.setStroke(Generale.STROKE_CONTORNO_ETICHETTE);

            /* disegnare l'ombra dell'etichetta, se l'arco è selezionato */
            if (oggettoSelezionato == a) {
                disegnaOmbraShape(g2d, s, false);
            }

            g2d.draw(s);
            g2d.setColor(c);
            g2d.setStroke(oldStroke);
            g2d.fill(s);
            g2d.translate(-offset.x, -offset.y);
        }

        if (dragging && (oggettoSelezionato == a)) {
            g2d.translate(-mouseX, -mouseY);
        } else {
            g2d.translate(-x, -y);
        }

        g2d.setColor(vecchioColore);
    }

    void disegnaEtichettaBinario(Graphics2D g2d, DatiBinario db) {
        // Draws the track name at its offset from the track's drawing point, outlined in the
        // background colour and filled in the track colour.
        if (!mapDatiBinarioQuote.containsKey(db)) {
            return;
        }

        if (!mapDatiBinarioOffsetEtichetta.containsKey(db)) {
            return;
        }

        double quota = mapDatiBinarioQuote.get(db).doubleValue();
        Color vecchioColore = g2d.getColor();

        Color c = Generale.COLORE_BINARIO;

        if (oggettoSelezionato == db) {
            if (dragging == false) {
                c = Generale.COLORE_OGGETTO_SELEZIONATO;
            } else {
                c = Generale.COLORE_OGGETTO_DRAGGED;
            }
        }

        g2d.setColor(c);

        if (dragging && (oggettoSelezionato == db)) {
            g2d.translate(ascissaCentroStazione, mouseY);
        } else {
            g2d.translate(ascissaCentroStazione, quota);
        }

        Point2D.Double offset = mapDatiBinarioOffsetEtichetta.get(db);
        g2d.translate(offset.x, offset.y);
        g2d.setColor(Generale.COLORE_SFONDO);

        Stroke oldStroke = g2d.getStroke();

        g2d.setStroke(Generale.STROKE_CONTORNO_ETICHETTE);

        Shape s = mapDatiBinarioEtichetta.get(db);

        /* disegnare l'ombra dell'etichetta, se il binario è selezionato */
        if (oggettoSelezionato == db) {
            disegnaOmbraShape(g2d, s, false);
        }

        g2d.draw(s);
        g2d.setStroke(oldStroke);
        g2d.setColor(c);
        g2d.fill(s);

        g2d.translate(-offset.x, -offset.y);

        if (dragging && (oggettoSelezionato == db)) {
            g2d.translate(-ascissaCentroStazione, -mouseY);
        } else {
            g2d.translate(-ascissaCentroStazione, -quota);
        }

        g2d.setColor(vecchioColore);
    }

    void disegnaEtichettaSxBinario(Graphics2D g2d, DatiBinario db) {
        // Drawn only when a left signal text exists for the current code type and its label has
        // been built.
        if (!mapDatiBinarioQuote.containsKey(db)) {
            return;
        }

        if (!mapDatiBinarioOffsetEtichettaSx.containsKey(db)) {
            return;
        }

        if (!db.mappaDescrizioniSegnaleSx.containsKey(tipoCodice.getID())) {
            return;
        }

        double quota = mapDatiBinarioQuote.get(db).doubleValue();
        Color vecchioColore = g2d.getColor();

        Color c = Generale.COLORE_BINARIO;

        if (oggettoSelezionato == db) {
            if (dragging == false) {
                c = Generale.COLORE_OGGETTO_SELEZIONATO;
            } else {
                c = Generale.COLORE_OGGETTO_DRAGGED;
            }
        }

        g2d.setColor(c);

        if (dragging && (oggettoSelezionato == db)) {
            g2d.translate(ascissaCentroStazione, mouseY);
        } else {
            g2d.translate(ascissaCentroStazione, quota);
        }

        Point2D.Double offset = mapDatiBinarioOffsetEtichettaSx.get(db);
        g2d.translate(offset.x, offset.y);
        g2d.setColor(Generale.COLORE_SFONDO);

        Stroke oldStroke = g2d.getStroke();

        g2d.setStroke(Generale.STROKE_CONTORNO_ETICHETTE);

        Shape s = mapDatiBinarioEtichettaSx.get(db);

        /* disegnare l'ombra dell'etichetta, se il binario è selezionato */
        if (oggettoSelezionato == db) {
            disegnaOmbraShape(g2d, s, false);
        }

        g2d.draw(s);
        g2d.setStroke(oldStroke);
        g2d.setColor(c);
        g2d.fill(s);

        g2d.translate(-offset.x, -offset.y);

        if (dragging && (oggettoSelezionato == db)) {
            g2d.translate(-ascissaCentroStazione, -mouseY);
        } else {
            g2d.translate(-ascissaCentroStazione, -quota);
        }

        g2d.setColor(vecchioColore);
    }

    void disegnaEtichettaDxBinario(Graphics2D g2d, DatiBinario db) {
        // Drawn only when a right signal text exists for the current code type and its label has
        // been built.
        if (!mapDatiBinarioQuote.containsKey(db)) {
            return;
        }

        if (!mapDatiBinarioOffsetEtichettaDx.containsKey(db)) {
            return;
        }

        if (!db.mappaDescrizioniSegnaleDx.containsKey(tipoCodice.getID())) {
            return;
        }

        double quota = mapDatiBinarioQuote.get(db).doubleValue();
        Color vecchioColore = g2d.getColor();

        Color c = Generale.COLORE_BINARIO;

        if (oggettoSelezionato == db) {
            if (dragging == false) {
                c = Generale.COLORE_OGGETTO_SELEZIONATO;
            } else {
                c = Generale.COLORE_OGGETTO_DRAGGED;
            }
        }

        g2d.setColor(c);

        if (dragging && (oggettoSelezionato == db)) {
            g2d.translate(ascissaCentroStazione, mouseY);
        } else {
            g2d.translate(ascissaCentroStazione, quota);
        }

        Point2D.Double offset = mapDatiBinarioOffsetEtichettaDx.get(db);
        g2d.translate(offset.x, offset.y);
        g2d.setColor(Generale.COLORE_SFONDO);

        Stroke oldStroke = g2d.getStroke();

        g2d.setStroke(Generale.STROKE_CONTORNO_ETICHETTE);

        Shape s = mapDatiBinarioEtichettaDx.get(db);

        /* disegnare l'ombra dell'etichetta, se il binario è selezionato */
        if (oggettoSelezionato == db) {
            disegnaOmbraShape(g2d, s, false);
        }

        g2d.draw(s);
        g2d.setStroke(oldStroke);
        g2d.setColor(c);
        g2d.fill(s);

        g2d.translate(-offset.x, -offset.y);

        if (dragging && (oggettoSelezionato == db)) {
            g2d.translate(-ascissaCentroStazione, -mouseY);
        } else {
            g2d.translate(-ascissaCentroStazione, -quota);
        }

        g2d.setColor(vecchioColore);
    }

    void disegnaSfondo(Graphics2D g2d) {
        // Fills the whole panel with the background colour before anything else is drawn.
        Color vecchioColore = g2d.getColor();

        g2d.setColor(Generale.COLORE_SFONDO);
        g2d.fillRect(0, 0, getWidth(), getHeight());
        g2d.setColor(vecchioColore);
    }

    @Override
    public Map<Integer, DatiArco> getMapDatiArcoCorrente() {
        // Returns the live map, not a copy.
        return mapDatiArcoCorrente;
    }

    @Override
    public LayoutStazioneBivio getLayoutPanelParent() {
        // The parent may be null after the no-arg constructor.
        return parent;
    }

    @Override
    public JFrame getLayoutPanelParentJFrame() {
        return parent;
    }

    @Override
    public ResourceBundle getTesti() {
        return testi;
    }

    @Override
    public Map<Integer, DatiLocalita> getMapDatiLocalita() {
        return mapDatiLocalita;
    }

    private void aggiornaEtichetteSegnaliBinario(DatiBinario db) {
        // Builds the signal labels for the current code type, centred over the track's left and
        // right ends, with the baseline 5 px above the track line; tracks without signal texts are
        // skipped.
        if (db.mappaDescrizioniSegnaleSx.isEmpty() && db.mappaDescrizioniSegnaleDx.isEmpty()) {
            return;
        }

        double sx = distanzaSxDxStazioneCorrente();
        double larghezzaStazione = sx * 2;
        double larghezzaStazioneInPixel = calcolaLarghezzaStazioneInPixel();
        double rapportoDimensioni = larghezzaStazioneInPixel / larghezzaStazione;
        double x1, x2;

        if (db.lunghezza != null) {
            x1 = -db.lunghezza.intValue() / 2.0 * rapportoDimensioni;
            x2 = db.lunghezza.intValue() / 2.0 * rapportoDimensioni;
        } else {
            x1 = -25 * rapportoDimensioni;
            x2 = 25 * rapportoDimensioni;
        }

        if (db.mappaDescrizioniSegnaleSx.containsKey(tipoCodice.getID())) {
            String testo = db.mappaDescrizioniSegnaleSx.get(tipoCodice.getID());

            if (testo == null) {
                testo = "";
            }

            GlyphVector gv = Generale.FONT_PREDEFINITO.createGlyphVector(((Graphics2D) getGraphics()).getFontRenderContext(), testo);
            Shape outline = gv.getOutline();

            Area a = new Area(outline);
            Area b = new Area(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(outline));
            b.subtract(a);

            FontMetrics metrics = getGraphics().getFontMetrics(Generale.FONT_PREDEFINITO);
            int larghezzaEtichetta = metrics.stringWidth(testo);

            mapDatiBinarioEtichettaSx.put(db, a);
            // x1 is the scaled left end, so the text is centred on the left end dot drawn by
            // creaShapeBinario.
            mapDatiBinarioOffsetEtichettaSx.put(db, new Point2D.Double(-larghezzaEtichetta / 2 + x1, -5));
        }

        if (db.mappaDescrizioniSegnaleDx.containsKey(tipoCodice.getID())) {
            String testo = db.mappaDescrizioniSegnaleDx.get(tipoCodice.getID());

            if (testo == null) {
                testo = "";
            }

            GlyphVector gv = Generale.FONT_PREDEFINITO.createGlyphVector(((Graphics2D) getGraphics()).getFontRenderContext(), testo);
            Shape outline = gv.getOutline();

            Area a = new Area(outline);
            Area b = new Area(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(outline));
            b.subtract(a);

            FontMetrics metrics = getGraphics().getFontMetrics(Generale.FONT_PREDEFINITO);
            int larghezzaEtichetta = metrics.stringWidth(testo);

            mapDatiBinarioEtichettaDx.put(db, a);
            // x2 is the scaled right end, so the text is centred on the right end dot.
            mapDatiBinarioOffsetEtichettaDx.put(db, new Point2D.Double(-larghezzaEtichetta / 2 + x2, -5));
        }
    }
}
