package com.cymelia.occupazioneBinari;
import com.cymelia.base.DuplicaTreni;
import com.cymelia.base.TrenoBase;
import com.cymelia.base.eventi.SelezioneTrenoEvent;
import com.cymelia.base.orario.EditorOrarioFamiglia;
import com.cymelia.base.orario.EditorOrarioTreno;
import com.cymelia.fondamentali.Exportable;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.PiazzamentoException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.orarioGrafico.AreaNumeroTreno;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiManovra;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TrenoPassaggio;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class OccupazioneBinariPanel extends JPanel implements Exportable
{
private IDatiLocalita localita;
private IDatiTipoCodice tipoCodice;
private Set<Integer> setCollezioni;
private Collection<IDTreno> treniFiltrati;
private ResourceBundle testi;
private OccupazioneBinariForm obf;
private InterfacciaOrario interfacciaOrario;
private TrenoBase trenoBase;
private boolean scenarioEditabile;
private Set<Integer> setDepositi;
protected List<DatiOccupazioneBinario> listaOccupazioniBinario;
private Point pIniziale = null;
private double offsetX = 0.0;
private float zoomX = 1.0f;
private HashSet<AreaNumeroTreno> areeNumeriTreni;
private TrenoPassaggio trenoSelezionato;
private DatiManovra manovraSelezionata;
private TrenoPassaggio idTrenoDaSpostare;
protected Set<Integer> binariSelezionati;
private boolean wasReleased = false;
private Point startRettangoloSelezione = null;
private Point endRettangoloSelezione = null;
private Set<IDTreno> setTreniSelezionati = null;
private Set<TrenoPassaggio> setTrenoPassaggioSelezionati = null;
private boolean isSelectMode = false;


private void formMouseReleased(MouseEvent evt)
{
   wasReleased = true;

   // Selection corners are converted to content coordinates by removing the horizontal pan offset,
   // matching what isTrainToBeMoved receives.
   Point p1 = startRettangoloSelezione == null ? null : new Point((int)(startRettangoloSelezione.x - offsetX), startRettangoloSelezione.y);
   Point p2 = endRettangoloSelezione == null ? null : new Point((int)(endRettangoloSelezione.x - offsetX), endRettangoloSelezione.y);

   Rectangle2D r2d = getOffsetSelectionRectangle();

   // The selection sets are rebuilt on every release, so an empty rectangle clears any earlier
   // selection.
   setTreniSelezionati = new HashSet<IDTreno> ();
   setTrenoPassaggioSelezionati = new HashSet<TrenoPassaggio>();

   if (r2d != null)
   {

      for (AreaNumeroTreno ant : areeNumeriTreni)
      {

         if (ant.isPartOfArea(r2d))
         {
            setTreniSelezionati.add(ant.idTreno);
            setTrenoPassaggioSelezionati.add(new TrenoPassaggio(ant.idTreno, ant.passaggio));

         }
      }
   }

   repaint();

   // Listeners are notified only when at least one train was selected; an empty selection sends no
   // event.
   if (!setTreniSelezionati.isEmpty())
   {
      trenoBase.trenoMain.callEvent(SelezioneTrenoEvent.class, setTreniSelezionati);
   }

   // Ends the pan drag so the next drag starts without a jump.
   pIniziale = null;

   if (idTrenoDaSpostare == null)
   {
      return;
   }

   // In a read-only scenario a pending move is dropped without touching any track.
   if (!scenarioEditabile)
   {
      idTrenoDaSpostare = null;
      return;
   }

   if(isTrainToBeMoved(p1, p2))
   {
      // Tracks share the height left after a 50-pixel top margin and a 20-pixel bottom margin;
      // e.g. height 470 with 4 selected tracks gives deltaH = 100.
      float deltaH = (this.getHeight() - 50 - 20)/((float)this.binariSelezionati.size());

      // The first row centre sits half a row below the top margin; with deltaH = 100 that is y =
      // 100, then 200, 300, 400.
      float d = 50 + deltaH/2f;

      DatiBinario dbSel = null;
      float distanza = Float.MAX_VALUE;

      Map<Integer, DatiBinario> mapDatiBinario =
      interfacciaOrario.getInfrastruttura().getBinariStazione(localita.getID());

      // Rows are drawn in order of the track's posizione, so the drop target is searched in that
      // same order for d to line up with the painted rows.
      TreeMap<Integer, DatiBinario> tmBinari = new TreeMap<Integer, DatiBinario>();

      for (DatiBinario db : mapDatiBinario.values())
      {
         tmBinari.put(db.posizione, db);
      }

      // Picks the selected track whose row centre is nearest the release point; on equal distance
      // the earlier row wins because the test is strict.
      for (DatiBinario db : tmBinari.values())
      {

         if (this.binariSelezionati.contains(db.idBinario))
         {
            float delta = Math.abs(d - evt.getY());

            if (delta < distanza)
            {
               distanza = delta;
               dbSel = db;
            }
            // d only advances for selected tracks, because unselected tracks take no row on
            // screen.
            d += deltaH;
         }
      }

      if (dbSel != null)
      {

         DatiOccupazioneBinario dobInteressato = null;

         for (DatiOccupazioneBinario dob : listaOccupazioniBinario)
         {

            for (DescrittoreTreno dt : dob.descrittoreArrivo)
            {
               if (dt.trenoPassaggio == null)
               {
                  continue;
               }

               if (dt.trenoPassaggio.equals(idTrenoDaSpostare))
               {
                  dobInteressato = dob;
               }
            }

            for (DescrittoreTreno dt : dob.descrittorePartenza)
            {
               if (dt.trenoPassaggio == null)
               {
                  continue;
               }

               if (dt.trenoPassaggio.equals(idTrenoDaSpostare))
               {
                  dobInteressato = dob;
               }
            }
         }

         if (dobInteressato != null)
         {
            // idBinarioPiazzamento is a boxed Integer, so the null test must come first to avoid
            // unboxing null; a drop on the current track makes no change.
            if (dobInteressato.idBinarioPiazzamento == null || dobInteressato.idBinarioPiazzamento != dbSel.idBinario)
            {
               // The local occupancy is updated before the timetable call, so it keeps the new
               // track even if setPiazzamento throws.
               dobInteressato.idBinarioPiazzamento = dbSel.idBinario;

               try
               {
                  interfacciaOrario.getTreni().setPiazzamento(idTrenoDaSpostare.getIDTreno(),
                      idTrenoDaSpostare.getPassaggio(), dbSel.idBinario);

               }
               catch (PermessiException | PiazzamentoException ex)
               {
                  TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
               }
            }
         }

         // Conflicts are recomputed after every drop onto a track, including when nothing changed
         // or placement failed.
         CercaConflitti.rilevaConflitti(listaOccupazioniBinario,
            interfacciaOrario.getInfrastruttura().getBinariStazione(localita.getID()), true);
      }
   }

   // The pending move is cleared on every path that reaches here, so a later release cannot reuse
   // it.
   idTrenoDaSpostare = null;
   repaint();
}

private void jMenuItemCollegaSuccessivoActionPerformed(ActionEvent evt)
{
   this.collegaTreni(trenoSelezionato, true);
   // Reloads the view so the new link is shown.
   this.setIDLocalitaCollezioniTreni(localita, setCollezioni, treniFiltrati);
}

private void jMenuItemScollegaGiroMaterialeActionPerformed(ActionEvent evt)
{

   rimuoviGiroCollegatoATrenoPassaggio(trenoSelezionato);
   // Reloads the view so the removed rotation no longer appears.
   this.setIDLocalitaCollezioniTreni(localita, setCollezioni, treniFiltrati);
}

private void jMenuItemAggiungiManovraCActionPerformed(ActionEvent evt)
{

   // The manoeuvre dialog opens only for the first occupancy holding the selected train; any
   // existing manoeuvre there is edited instead of creating a new one.
   for (DatiOccupazioneBinario dob : listaOccupazioniBinario)
   {
      boolean trenoCorrispondenteArrivoTrovato = false;
      boolean trenoCorrispondentePartenzaTrovato = false;
      DatiManovra dm = null;

      for (DescrittoreTreno dta : dob.descrittoreArrivo)
      {
         if (dta.trenoPassaggio != null && dta.trenoPassaggio.equals(trenoSelezionato))
         {
            trenoCorrispondenteArrivoTrovato = true;
         }

         // If several descriptors carry a manoeuvre, the last one seen wins.
         if (dta.datiManovra != null)
         {
            dm = dta.datiManovra;
         }
      }

      for (DescrittoreTreno dtp : dob.descrittorePartenza)
      {
         if (dtp.trenoPassaggio != null && dtp.trenoPassaggio.equals(trenoSelezionato))
         {
            trenoCorrispondentePartenzaTrovato = true;
         }

         if (dtp.datiManovra != null)
         {
            dm = dtp.datiManovra;
         }
      }

      if (!trenoCorrispondenteArrivoTrovato && !trenoCorrispondentePartenzaTrovato)
      {
         continue;
      }

      if (dm == null)
      {
         dm = new DatiManovra();
         // A new manoeuvre comes from the depot when the selected train was found among arrivals.
         dm.arrivoDaDeposito = trenoCorrispondenteArrivoTrovato;
         dm.idCorrispondenza = dob.idCorrispondenza;
      }

      EditorManovraDialog nmd = new EditorManovraDialog(this.obf,
      interfacciaOrario, testi, dm, trenoSelezionato, dob.idBinarioPiazzamento,
      trenoCorrispondenteArrivoTrovato, tipoCodice, setDepositi);
      nmd.setVisible(true);
      break;
   }
}

private void jMenuItemRimuoviManovraCActionPerformed(ActionEvent evt)
{

   // Only the first occupancy containing the selected train is handled; with no manoeuvre there
   // nothing is removed.
   for (DatiOccupazioneBinario dob : listaOccupazioniBinario)
   {
      boolean trenoCorrispondenteArrivoTrovato = false;
      boolean trenoCorrispondentePartenzaTrovato = false;
      DatiManovra dm = null;

      for (DescrittoreTreno dta : dob.descrittoreArrivo)
      {
         if (dta.trenoPassaggio != null && dta.trenoPassaggio.equals(trenoSelezionato))
         {
            trenoCorrispondenteArrivoTrovato = true;
         }

         if (dta.datiManovra != null)
         {
            dm = dta.datiManovra;
         }
      }

      for (DescrittoreTreno dtp : dob.descrittorePartenza)
      {
         if (dtp.trenoPassaggio != null && dtp.trenoPassaggio.equals(trenoSelezionato))
         {
            trenoCorrispondentePartenzaTrovato = true;
         }

         if (dtp.datiManovra != null)
         {
            dm = dtp.datiManovra;
         }
      }

      if (!trenoCorrispondenteArrivoTrovato && !trenoCorrispondentePartenzaTrovato)
      {
         continue;
      }

      if (dm != null)
      {

         try
         {
            interfacciaOrario.getManovre().eliminaManovra(dob.idCorrispondenza, dm.arrivoDaDeposito);
         }
         catch (PermessiException ex)
         {
            TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
         }
      }
      break;
   }
}

private void jMenuItemSpostaBinarioFamigliaActionPerformed(ActionEvent evt)
{

   if (!scenarioEditabile)
   {
      return;
   }

   LinkedList<String> temp = new LinkedList<String>();
   String binarioSelezionato = null;
   DatiOccupazioneBinario dobInteressato = null;
   Iterator<DatiOccupazioneBinario> iDOB = listaOccupazioniBinario.iterator();

   // The search stops after the first occupancy that holds the selected train; descriptors with a
   // manoeuvre are skipped because they carry no train passage to compare.
   while (iDOB.hasNext() && dobInteressato == null)
   {
      DatiOccupazioneBinario dob = iDOB.next();

      for (DescrittoreTreno dt : dob.descrittoreArrivo)
      {
         if (dt.datiManovra != null)
         {
            continue;
         }

         if (dt.trenoPassaggio.equals(this.trenoSelezionato))
         {
            dobInteressato = dob;
         }
      }

      for (DescrittoreTreno dt : dob.descrittorePartenza)
      {
         if (dt.datiManovra != null)
         {
            continue;
         }

         if (dt.trenoPassaggio.equals(this.trenoSelezionato))
         {
            dobInteressato = dob;
         }
      }
   }

   Map<Integer, DatiBinario> mapDatiBinario =
   interfacciaOrario.getInfrastruttura().getBinariStazione(localita.getID());

   if (dobInteressato != null)
   {
      for (DatiBinario db : mapDatiBinario.values())
      {
         String s = db.getDescrizione(this.tipoCodice);
         temp.addLast(s);

         if (db.idBinario == dobInteressato.idBinarioPiazzamento)
         {
            binarioSelezionato = s;
         }
      }

      Object o = TrenoOptionPane.showInputDialog(this.obf,
          testi.getString("OccupazioneBinari.binarioDestinazione"), "", 5,
          null, temp.toArray(), binarioSelezionato);

      if (o != null)
      {
         try
         {
            // All family placements are grouped into one action, which is committed only if every
            // call succeeds.
            interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();

            for (DatiBinario db : mapDatiBinario.values())
            {
               String s = db.getDescrizione(this.tipoCodice);

               // The chosen track is found again by its description, so tracks with the same
               // description would all receive the placement.
               if (s.equals(o.toString()))
               {

                  Set<DescrittoreTreno> descrittori = new HashSet<DescrittoreTreno>();

                  for (DescrittoreTreno dt : dobInteressato.descrittoreArrivo)
                  {
                     if (dt.datiManovra != null)
                     {
                        continue;
                     }

                     // Only trains that belong to a family are moved; single trains in the same
                     // occupancy keep their track.
                     if (!dt.trenoPassaggio.idTreno.isTrenoSingolo())
                     {
                        descrittori.add(dt);
                     }
                  }

                  for (DescrittoreTreno dt : dobInteressato.descrittorePartenza)
                  {
                     if (dt.datiManovra != null)
                     {
                        continue;
                     }

                     if (!dt.trenoPassaggio.idTreno.isTrenoSingolo())
                     {
                        descrittori.add(dt);
                     }
                  }

                  for (DescrittoreTreno dt : descrittori)
                  {
                     int passaggio = interfacciaOrario.getTreni().
                     getPassaggioFamigliaDaPassaggioTreno(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio);

                     // Direction is outbound exactly when the train has a progressive number
                     // within its family.
                     boolean andata = dt.trenoPassaggio.idTreno.getProgressivaTrenoFamiglia() != null;

                     interfacciaOrario.getFamiglie().setPiazzamentoFamiglia(dt.trenoPassaggio.idTreno.getIDFamiglia(),
                     passaggio, db.idBinario, andata);
                  }
               }
            }

            interfacciaOrario.getAzioniManager().commitGruppoAzioni();
         }
         catch (PermessiException | VincoloOrarioException ex)
         {
            TrenoOptionPane.showMessageDialog(this.obf, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
         }
      }
   }

   // Conflicts are recomputed even when the user cancels or no occupancy was found.
   CercaConflitti.rilevaConflitti(this.listaOccupazioniBinario, mapDatiBinario, true);
}

private void jMenuItemCollegaSuccessivoFamigliaActionPerformed(ActionEvent evt)
{

   // Family operations need a train that belongs to a family; single trains get a warning.
   if (trenoSelezionato.getIDTreno().isTrenoSingolo())
   {
      TrenoOptionPane.showMessageDialog(this.obf, testi.getString("OccupazioneBinari.trenoFuoriFamiglia"), "", JOptionPane.WARNING_MESSAGE);
      return;
   }

   collegaTreniFamiglia(trenoSelezionato);
}

private void jMenuItemScollegaGiroMaterialeFamigliaActionPerformed(ActionEvent evt)
{

   if (trenoSelezionato.getIDTreno().isTrenoSingolo())
   {
      TrenoOptionPane.showMessageDialog(this.obf, testi.getString("OccupazioneBinari.trenoFuoriFamiglia"), "", JOptionPane.WARNING_MESSAGE);
      return;
   }

   rimuoviGiriDaTrenoPassaggioFamiglia(trenoSelezionato);
}

private void jMenuItemSchedaTrenoCActionPerformed(ActionEvent evt)
{

   if (trenoSelezionato.getIDTreno().isTrenoSingolo())
   {
      EditorOrarioTreno eo = new EditorOrarioTreno(trenoSelezionato.getIDTreno(), trenoBase, tipoCodice);
      eo.setVisible(true);
      trenoBase.aggiungiFinestraOrarioTreno(trenoSelezionato.getIDTreno(), eo);
   }
   else
   {
      // Opens the family editor on the selected train.
      EditorOrarioFamiglia eo = new EditorOrarioFamiglia(trenoSelezionato.getIDTreno().getIDFamiglia(),
          null, trenoBase, tipoCodice);

      eo.setTrenoVisualizzato(trenoSelezionato.getIDTreno());

      eo.setVisible(true);

      trenoBase.aggiungiFinestraOrarioFamiglia(trenoSelezionato.getIDTreno().getIDFamiglia(), eo);
   }
}

private void jMenuItemSchedaTrenoRActionPerformed(ActionEvent evt)
{

   // The R variant opens the same schedule as the C variant.
   this.jMenuItemSchedaTrenoCActionPerformed(null);
}

private void formMouseDragged(MouseEvent evt)
{
   // The first drag after a release starts a new gesture, so the old rectangle and selection are
   // discarded.
   if (wasReleased)
   {
      startRettangoloSelezione = null;
      endRettangoloSelezione = null;
      wasReleased = false;
      setTreniSelezionati = null;
      setTrenoPassaggioSelezionati = null;
   }

   if (startRettangoloSelezione == null)
   {
      startRettangoloSelezione = evt.getPoint();
      // Shift at the start of the drag sets the mode; pressing Shift later also switches to
      // selection, but releasing it does not switch back.
      isSelectMode = evt.isShiftDown();
   }

   endRettangoloSelezione = evt.getPoint();

   // While selecting, the view does not pan.
   if (evt.isShiftDown())
   {
      isSelectMode = true;
      repaint();
      return;
   }

   if (pIniziale != null)
   {
      // Pans by the horizontal movement since the last drag event; the first event only records
      // the anchor point.
      offsetX += (evt.getPoint().x - pIniziale.x);
   }

   controllaLimitiOffset();

   pIniziale = evt.getPoint();
   repaint();
}

private void formMouseWheelMoved(MouseWheelEvent evt)
{

   int notches = evt.getWheelRotation();

   if (notches == 0)
   {
      return;
   }

   // Each notch changes zoom by about 10% of the current value; e.g. zoom 2 with notches = -1
   // gives 2.2 and with 1 gives 1.8. Several notches in one event make a smaller step, not a
   // larger one.
   float zoomX2 = zoomX - ((zoomX * 0.1f) / notches);

   // Zoom stays between 1x and 45x.
   zoomX2 = Math.max(zoomX2, 1f);
   zoomX2 = Math.min(zoomX2, 45f);

   // keep the point under the cursor fixed while zooming
   double deltaX = evt.getPoint().x - 40 - offsetX;
   // Scales the distance from the cursor to the content origin, 40 pixels from the left edge, so
   // the time under the cursor stays put; e.g. deltaX 100 and a zoom from 1 to 1.1 shift offsetX
   // by -10.
   offsetX += deltaX * (1f - zoomX2 / zoomX);

   zoomX = zoomX2;

   // The selection rectangle is in screen coordinates and is invalid after a zoom, so it is
   // discarded.
   this.startRettangoloSelezione = null;
   this.endRettangoloSelezione = null;

   controllaLimitiOffset();

   this.repaint();
}

private void jMenuItemEditManovraActionPerformed(ActionEvent evt)
{

   EditorManovraDialog nmd = new EditorManovraDialog(this.obf,
   interfacciaOrario, testi, manovraSelezionata, null, 0, true, tipoCodice, setDepositi);

   nmd.setVisible(true);

   // The manoeuvre is stored only if it has a connection; an id of 0 means it is not tied to one.
   if (manovraSelezionata.idCorrispondenza != 0)
   {
      try
      {
         interfacciaOrario.getManovre().setManovra(manovraSelezionata);
      }
      catch (PermessiException ex)
      {
         TrenoOptionPane.showMessageDialog(this.obf, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
      }
   }
}

private void jMenuItemDuplicaTrenoCActionPerformed(ActionEvent evt)
{

   if (!scenarioEditabile)
   {
      return;
   }

   // A single train is duplicated alone; otherwise the whole family is duplicated.
   if (trenoSelezionato.getIDTreno().isTrenoSingolo())
   {
      DuplicaTreni duplicaTreni = new DuplicaTreni(trenoSelezionato.getIDTreno(),
          trenoBase);
      duplicaTreni.setVisible(true);
   }
   else
   {
      DuplicaTreni duplicaTreni = new DuplicaTreni(trenoSelezionato.getIDTreno().getIDFamiglia().intValue(),
          trenoBase);
      duplicaTreni.setVisible(true);
   }
}

private void jMenuItemRimuoviRosteringActionPerformed(ActionEvent evt)
{

   interfacciaOrario.getRotabili().resetRotabili();
}
}
