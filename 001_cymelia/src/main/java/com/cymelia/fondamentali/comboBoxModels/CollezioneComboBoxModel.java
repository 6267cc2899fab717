/*
 * Combo-box model that lists DatiCollezione values wrapped in DatiCollezione4Rendering, with an
 * optional placeholder entry. aggiornaDati rewraps datiGrezzi into datiOrdinati and hands the list
 * to the base model, and setCollezioni swaps in new data and then rebuilds. Selection can be set
 * by idCollezione, where -1 picks the placeholder, or by descrizione. It is read back unwrapped
 * through getSelectedObject and getSelectedItemId.
 */
package com.cymelia.fondamentali.comboBoxModels;

import com.cymelia.strutture.DatiCollezione;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class CollezioneComboBoxModel extends TrenoComboBoxModel<DatiCollezione4Rendering>
{
   /**
    * Unwrapped collections as last supplied; setCollezioni replaces this collection.
    */
   private Collection<DatiCollezione> datiGrezzi;
   /**
    * Wrappers rebuilt on each refresh; the same list object is cleared and refilled.
    */
   private List<DatiCollezione4Rendering> datiOrdinati;
   /**
    * Label of the placeholder entry; null means the model has no placeholder.
    */
   private String noSelectionString;
   /**
    * Comparator handed to the base class at construction: placeholder first, then collection id 0,
    * then descrizione ignoring case.
    */
   private final Comparator<DatiCollezione4Rendering> comparator;

   private CollezioneComboBoxModel(Collection<DatiCollezione> v, Comparator<DatiCollezione4Rendering> comparator
           , String noSelectionString)
   {
       super(comparator);
       this.datiGrezzi = v;
       this.comparator = comparator;
       this.noSelectionString = noSelectionString;
       datiOrdinati = new ArrayList<>();
       // Runs only after the fields are set, because aggiornaDati reads datiGrezzi and
       // noSelectionString.
       aggiornaDati();
   }

   public static CollezioneComboBoxModel creaNuovo(Collection<DatiCollezione> v)
   {
       DatiCollezione4RenderingComparator comparator = new DatiCollezione4RenderingComparator();
       return new CollezioneComboBoxModel(v, comparator, null);
   }

   public static CollezioneComboBoxModel creaNuovo(Collection<DatiCollezione> v, String noSelectionString)
   {
       DatiCollezione4RenderingComparator comparator = new DatiCollezione4RenderingComparator();
       return new CollezioneComboBoxModel(v, comparator, noSelectionString);
   }

   private void aggiornaDati()
   {
       // Cleared first, so repeated refreshes do not pile up old wrappers.
       datiOrdinati.clear();

       for (DatiCollezione dc : datiGrezzi)
       {
           datiOrdinati.add(new DatiCollezione4Rendering(dc));
       }

       // The placeholder is appended after every collection wrapper.
       if (noSelectionString != null)
           datiOrdinati.add(new DatiCollezione4Rendering(noSelectionString));

       super.setCollection(datiOrdinati);
   }

   public void setCollezioni(Collection<DatiCollezione> v)
   {
       // Read before aggiornaDati fills the list with newly created wrappers.
       DatiCollezione4Rendering dc4r = super.getSelectedItem();

       datiGrezzi = v;
       aggiornaDati();

       if (datiOrdinati.contains(dc4r))
           setSelectedItem(dc4r);
   }

   public void setSelectedItemById(int idCollezione)
   {
       DatiCollezione4Rendering dc4r;

       for(int index = 0; index < getSize(); index++)
       {
           dc4r = getElementAt(index);
           // For example, -1 selects the placeholder, while 7 selects the collection whose
           // idCollezione is 7. The first match wins, and an unmatched id leaves the selection
           // untouched.
           if ((!dc4r.isNoSelection() && dc4r.getDatiCollezione().idCollezione == idCollezione)
                   || (idCollezione == -1 && dc4r.isNoSelection()))
           {
               setSelectedItem(dc4r);
               return;
           }
       }
   }

   public void setSelectedItemByName(String nomeCollezione)
   {
       DatiCollezione4Rendering dc4r;

       for(int index = 0; index < getSize(); index++)
       {
           dc4r = getElementAt(index);
           // Exact, case-sensitive match on descrizione; the placeholder is skipped, and the first
           // match wins.
           if (!dc4r.isNoSelection() && dc4r.getDatiCollezione().descrizione.equals(nomeCollezione))
           {
               setSelectedItem(dc4r);
               return;
           }
       }
   }

   /**
    * Selects index 0 if the model has any entries; otherwise nothing happens.
    */
   public void setDefaultItem()
   {
       if (getSize() > 0)
           setSelectedItem(getElementAt(0));
   }

   public int getSelectedItemId()
   {
       // Returns -1 when nothing is selected or the placeholder is selected, matching the -1 that
       // setSelectedItemById treats as the placeholder.
       return getSelectedObject() == null ? -1 : getSelectedObject().idCollezione;
   }

   @Override
   @Deprecated
   public DatiCollezione4Rendering getSelectedItem()
   {
       return super.getSelectedItem();
   }

   /**
    * Unwraps the selection; the result is null for no selection and for the placeholder.
    */
   public DatiCollezione getSelectedObject()
   {
       DatiCollezione4Rendering dc4r = super.getSelectedItem();
       if (dc4r == null)
           return null;

       return dc4r.getDatiCollezione();
   }
}
