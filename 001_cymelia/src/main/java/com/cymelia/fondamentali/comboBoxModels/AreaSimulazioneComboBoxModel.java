/*
 * Combo-box model that lists AreaSimulazione values wrapped in AreaSimulazione4Rendering, with an
 * optional placeholder entry. The raw collection is kept in datiGrezzi and rewrapped into
 * datiOrdinati by aggiornaDati, which hands the list to the base model. setAreeSimulazione swaps
 * in new data and then tries to restore the earlier selection by idArea. Callers read the choice
 * through getSelectedObject or getSelectedItemId, which unwrap the entry.
 */
package com.cymelia.fondamentali.comboBoxModels;

import com.cymelia.ot.AreaSimulazione;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AreaSimulazioneComboBoxModel extends TrenoComboBoxModel<AreaSimulazione4Rendering> 
{
   /**
    * Unwrapped areas as last supplied; setAreeSimulazione replaces this collection.
    */
   private Collection<AreaSimulazione> datiGrezzi;
   /**
    * Wrappers rebuilt from datiGrezzi on each refresh; the same list object is cleared and
    * refilled rather than replaced.
    */
   private List<AreaSimulazione4Rendering> datiOrdinati;
   /**
    * Label of the placeholder entry; null means the model has no placeholder.
    */
   private String noSelectionString;

   private AreaSimulazioneComboBoxModel(Collection<AreaSimulazione> v, String noSelectionString)
   {
       // Comparator that puts the placeholder first and orders areas by label, ignoring case.
       super(new AreaSimulazione4RenderingComparator());
       this.datiGrezzi = v;
       this.noSelectionString = noSelectionString;
       datiOrdinati = new ArrayList<>();
       // Runs only after both fields are set, because aggiornaDati reads datiGrezzi and
       // noSelectionString.
       aggiornaDati();
   }
   
   /**
    * Without a placeholder, every entry wraps an area.
    */
   public static AreaSimulazioneComboBoxModel creaNuovo(Collection<AreaSimulazione> v)
   {
       return new AreaSimulazioneComboBoxModel(v, null);
   }
   
   public static AreaSimulazioneComboBoxModel creaNuovo(Collection<AreaSimulazione> v, String noSelectionString)
   {
       return new AreaSimulazioneComboBoxModel(v, noSelectionString);
   }

   private void aggiornaDati()
   {
       // Cleared first, so repeated refreshes do not pile up old wrappers.
       datiOrdinati.clear();
       
       for (AreaSimulazione aSim : datiGrezzi)
       {
           datiOrdinati.add(new AreaSimulazione4Rendering(aSim));
       }
       
       // The placeholder is appended after every area wrapper.
       if (noSelectionString != null)
           datiOrdinati.add(new AreaSimulazione4Rendering(noSelectionString));

       super.setCollection(datiOrdinati);
   }
   
   public void setAreeSimulazione(Collection<AreaSimulazione> v)
   {
       // Read before the rebuild, because aggiornaDati creates new wrapper objects, so the old
       // selection can only be matched again by id.
       AreaSimulazione4Rendering as4r = super.getSelectedItem();
       
       datiGrezzi = v;
       aggiornaDati();
       
       if (as4r != null)
       {
           // A former area selection is looked up by idArea; a former placeholder selection goes
           // through setDefaultItem instead.
           if (as4r.getAreaSimulazione() != null)
               setSelectedItemId(as4r.getAreaSimulazione().idArea);
           else if (noSelectionString != null)
               setDefaultItem();
       }
   }
   
   public void setSelectedItemId(int idAreaSimulazione)
   {
       AreaSimulazione4Rendering as4r;

       for(int index =0; index < getSize() ; index ++)
       {
           as4r = getElementAt(index);
           // Placeholder entries hold a null area and are skipped. The first match wins, and an
           // unmatched id leaves the selection untouched.
           if ((as4r.getAreaSimulazione() != null) && (as4r.getAreaSimulazione().idArea == idAreaSimulazione))
           {
               setSelectedItem(as4r);
               return;
           }
       }
   }

   public void setSelectedItemByName(String name)
   {
       AreaSimulazione4Rendering as4r;

       for(int index =0; index < getSize() ; index ++)
       {
           as4r = getElementAt(index);
           // Exact, case-sensitive match on descrizione; the first match wins.
           if ((as4r.getAreaSimulazione() != null) && (as4r.getAreaSimulazione().descrizione.equals(name)))
           {
               setSelectedItem(as4r);
               return;
           }
       }
   }

   /**
    * Selects whatever sits at index 0; an empty model is left as it is.
    */
   public void setDefaultItem()
   {
       if (getSize() > 0)
           setSelectedItem(getElementAt(0));
   }
   
   public int getSelectedItemId()
   {
       // Returns -1 both when nothing is selected and when the placeholder is selected, since both
       // give a null object.
       return getSelectedObject() == null ? -1 : getSelectedObject().idArea;
   }

   /**
    * Returns the wrapper; getSelectedObject and getSelectedItemId give the unwrapped area and its
    * id.
    */
   @Override
   @Deprecated
   public AreaSimulazione4Rendering getSelectedItem()
   {
       return super.getSelectedItem();
   }

   /**
    * Unwraps the selection; the result is null when nothing is selected and when the placeholder
    * is.
    */
   public AreaSimulazione getSelectedObject()
   {
       AreaSimulazione4Rendering as4r = super.getSelectedItem();       
       if (as4r == null)
           return null;
       
       return as4r.getAreaSimulazione();
   }
}
