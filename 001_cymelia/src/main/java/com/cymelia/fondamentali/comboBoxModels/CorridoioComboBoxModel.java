/*
 * Combo-box model that lists IDatiCorridoio values wrapped in DatiCorridoio4Rendering, with an
 * optional placeholder entry. aggiornaDati rewraps datiGrezzi into datiOrdinati and hands the list
 * to the base model, and setCorridoi swaps in new data and then rebuilds. Selection can be set by
 * getID, where -1 picks the placeholder, or by getNomeCorridoio. It is read back unwrapped through
 * getSelectedObject and getSelectedItemId.
 */
package com.cymelia.fondamentali.comboBoxModels;

import com.cymelia.strutture.IDatiCorridoio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class CorridoioComboBoxModel extends TrenoComboBoxModel<DatiCorridoio4Rendering>
{
   /**
    * Unwrapped entries as last supplied; setCorridoi replaces this collection.
    */
   private Collection<IDatiCorridoio> datiGrezzi;
   /**
    * Wrappers rebuilt on each refresh; the same list object is cleared and refilled.
    */
   private List<DatiCorridoio4Rendering> datiOrdinati;
   /**
    * Label of the placeholder entry; null means the model has no placeholder.
    */
   private String noSelectionString;
   /**
    * Comparator handed to the base class: placeholder first, then getNomeCorridoio ignoring case.
    */
   private final Comparator<DatiCorridoio4Rendering> comparator;

   private CorridoioComboBoxModel(Collection<IDatiCorridoio> v, Comparator<DatiCorridoio4Rendering> comparator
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

   public static CorridoioComboBoxModel creaNuovo(Collection<IDatiCorridoio> v)
   {
       DatiCorridoio4RenderingComparator comparator = new DatiCorridoio4RenderingComparator();
       return new CorridoioComboBoxModel(v, comparator, null);
   }

   public static CorridoioComboBoxModel creaNuovo(Collection<IDatiCorridoio> v, String noSelectionString)
   {
       DatiCorridoio4RenderingComparator comparator = new DatiCorridoio4RenderingComparator();
       return new CorridoioComboBoxModel(v, comparator, noSelectionString);
   }

   private void aggiornaDati()
   {
       // Cleared first, so repeated refreshes do not pile up old wrappers.
       datiOrdinati.clear();

       for (IDatiCorridoio dc : datiGrezzi)
       {
           datiOrdinati.add(new DatiCorridoio4Rendering(dc));
       }

       // The placeholder is appended after every entry wrapper.
       if (noSelectionString != null)
           datiOrdinati.add(new DatiCorridoio4Rendering(noSelectionString));

       super.setCollection(datiOrdinati);
   }

   public void setCorridoi(Collection<IDatiCorridoio> v)
   {
       // Read before aggiornaDati fills the list with newly created wrappers.
       DatiCorridoio4Rendering dc4r = super.getSelectedItem();

       datiGrezzi = v;
       aggiornaDati();

       if (datiOrdinati.contains(dc4r))
           setSelectedItem(dc4r);
   }

   public void setSelectedItemById(int idCorridoio)
   {
       DatiCorridoio4Rendering dc4r;

       for(int index = 0; index < getSize(); index++)
       {
           dc4r = getElementAt(index);
           // For example, -1 selects the placeholder, while 12 selects the entry whose getID is
           // 12. The first match wins, and an unmatched id leaves the selection untouched.
           if ((!dc4r.isNoSelection() && dc4r.getDatiCorridoio().getID() == idCorridoio)
                   || (idCorridoio == -1 && dc4r.isNoSelection()))
           {
               setSelectedItem(dc4r);
               return;
           }
       }
   }

   public void setSelectedItemByName(String nomeCorridoio)
   {
       DatiCorridoio4Rendering dc4r;

       for(int index = 0; index < getSize(); index++)
       {
           dc4r = getElementAt(index);
           // Exact, case-sensitive match on getNomeCorridoio; the placeholder is skipped, and the
           // first match wins.
           if (!dc4r.isNoSelection() && dc4r.getDatiCorridoio().getNomeCorridoio().equals(nomeCorridoio))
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
       // Returns -1 when nothing is selected or the placeholder is selected, the same value
       // setSelectedItemById maps to the placeholder.
       return getSelectedObject() == null ? -1 : getSelectedObject().getID();
   }

   @Override
   @Deprecated
   public DatiCorridoio4Rendering getSelectedItem()
   {
       return super.getSelectedItem();
   }

   /**
    * Unwraps the selection; the result is null for no selection and for the placeholder.
    */
   public IDatiCorridoio getSelectedObject()
   {
       DatiCorridoio4Rendering dc4r = super.getSelectedItem();
       if (dc4r == null)
           return null;

       return dc4r.getDatiCorridoio();
   }
}
