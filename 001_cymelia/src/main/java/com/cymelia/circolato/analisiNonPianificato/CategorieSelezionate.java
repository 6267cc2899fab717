package com.cymelia.circolato.analisiNonPianificato;

import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The train categories chosen for a train set; none chosen means every category.
 */
public class CategorieSelezionate {

    private final List<IDatiCategoriaTreno> categorie;

    public CategorieSelezionate(Collection<IDatiCategoriaTreno> categorie) {
        // The collection is copied, so later changes to the caller's collection do not apply here.
        // Null gives an empty list, which means every category.
        this.categorie = categorie == null ? new ArrayList<>() : new ArrayList<>(categorie);
    }

    public boolean isEmpty() {
        return categorie.isEmpty();
    }

    public List<IDatiCategoriaTreno> getCategorie() {
        // A read-only view; changes can only come through the constructor.
        return Collections.unmodifiableList(categorie);
    }

    public List<Integer> getIds() {
        return categorie.stream().map(IDatiCategoriaTreno::getID).collect(Collectors.toList());
    }

    /**
     * The names of the categories in the given code type, separated by commas.
     */
    public String toString(IDatiTipoCodice tipoCodice) {
        return categorie.stream().map(c -> c.getDescrizione(tipoCodice)).collect(Collectors.joining(", "));
    }

    @Override
    public String toString() {
        // Gives the ids, e.g. "[3, 7]".
        return getIds().toString();
    }
}
