package com.cymelia.micro.distribuzioni;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Set;

/**
 * Trascinamento di treni nell'albero dei train bundle: porta l'insieme dei treni selezionati e
 * delle foglie da cui vengono. Il set dei treni e' restituito per qualunque flavor richiesto, anche null.
 */
class TrainBundlesTreeTransferable implements Transferable {

    private final Set<IDTreno> setTreni;
    private final Set<TrainBundlesTreeMutableTreeNode> nodi;

    /**
     * Both sets are stored as given, not copied, so later changes by the caller show through.
     */
    TrainBundlesTreeTransferable(Set<IDTreno> setTreni, Set<TrainBundlesTreeMutableTreeNode> nodi) {
        this.setTreni = setTreni;
        this.nodi = nodi;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{DataFlavor.stringFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.stringFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) {
        // The same set object is handed out on every call; receivers get a Set of IDTreno, never a
        // String.
        return setTreni;
    }
}
