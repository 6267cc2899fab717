package com.cymelia.micro.distribuzioni;

import java.util.HashSet;
import java.util.Set;

/**
 * Modella l'aggregazione di tutti i trainBundle univoci
 *
 */
public class ComparableTrainGroups {
  /**
   * At most one folder per name, kept by addFolder's scan.
   */
  private Set<ComparableTrainFolder> folders = new HashSet<>();

  public ComparableTrainGroups() {
  }

  /**
   * Returns the existing folder if the name is already there, otherwise creates and stores a new
   * one.
   */
  public ComparableTrainFolder addFolder(String name) {
    for (ComparableTrainFolder f: folders) {
      if (f.getName().equals(name)) {
        return f;
      }
    }
    ComparableTrainFolder folder = new ComparableTrainFolder(name);
    folders.add(folder);
    return folder;
  }

  public Set<ComparableTrainFolder> getFolders() {
    return folders;
  }

  /**
   * Ricerca il trainBundle con l'id passato fra quelli conosciuti
   * (cioè fra quelli in cui è stato fatto addFolder)
   * 
   */
  public ComparableTrainBundle getBundleById(int id) {
    // When several bundles share an id, the first in HashSet iteration order wins, and that order
    // is not fixed.
    for (ComparableTrainFolder f: getFolders()) {
      for (ComparableTrainBundle b: f.getTrainBundles()) {
        if (b.getId() == id) {
          return b;
        }
      }
    }
    return null;
  }

  /**
   * Aggiorna la lista dei treni (viene fatto il check perchè il metodo può
   * essere chiamato molte volte per lo stesso treno-bundle-folder)
   * 
   */
  public void addValue(String folderName, String bundleName,
      int bundleId, String trainNumber) {
    // Safe to repeat: folder and bundle are looked up or created, so calling again with the same
    // names adds no duplicates.
    ComparableTrainFolder folder = addFolder(folderName);
    ComparableTrainBundle bundle = folder.addTrainBundle(
        bundleName, bundleId);
    bundle.addTrainNumber(trainNumber);
  }

  public boolean containsFolder(String name) {
    for (ComparableTrainFolder f: folders) {
      if (f.getName().equals(name)) {
        return true;
      }
    }
    return false;
  }

  public ComparableTrainFolder getFolderByName(String name) {
    for (ComparableTrainFolder f: folders) {
      if (f.getName().equals(name)) {
        return f;
      }
    }
    return null;
  }

  public ComparableTrainBundle getBundleByFolderAndBundleName(
      String folderName, String bundleName) {
    // Null if either the folder or the bundle is absent.
    ComparableTrainFolder folder = getFolderByName(folderName);
    if (folder == null) {
      return null;
    }
    return folder.getTrainBundleByName(bundleName);
  }

}
