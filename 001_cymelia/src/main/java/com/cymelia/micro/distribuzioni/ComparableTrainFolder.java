/*
 * Holds a named group of train bundles and keeps one bundle per name. addTrainBundle returns an
 * existing bundle whose name matches, ignoring the id passed; otherwise it creates a bundle that
 * refers back to this folder. Lookups scan the set linearly by name. Equality and hash use only
 * the folder name, so a HashSet treats two folders with the same name as one.
 */
package com.cymelia.micro.distribuzioni;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class ComparableTrainFolder {
  private final String name;
  private Set<ComparableTrainBundle> trainBundles;

  public ComparableTrainFolder(String name) {
    this.name = name;
    trainBundles = new HashSet<>();
  }

  public ComparableTrainBundle addTrainBundle(String name, int id) {
    for (ComparableTrainBundle b: trainBundles) {
      if (b.getName().equals(name)) {
        return b;
      }
    }
    ComparableTrainBundle bundle = new ComparableTrainBundle(this, name, id);
    trainBundles.add(bundle);
    return bundle;
  }

  public String getName() {
    return name;
  }

  /**
   * Returns the live set itself, so changes made by callers change this folder's contents.
   */
  public Set<ComparableTrainBundle> getTrainBundles() {
    return trainBundles;
  }

  public boolean containsBundle(String name) {
    for (ComparableTrainBundle b: trainBundles) {
      if (b.getName().equals(name)) {
        return true;
      }
    }
    return false;
  }

  public ComparableTrainBundle getTrainBundleByName(String name) {
    for (ComparableTrainBundle b: trainBundles) {
      if (b.getName().equals(name)) {
        return b;
      }
    }
    return null;
  }

  @Override
  public int hashCode() {
    int hash = 5;
    hash = 23 * hash + Objects.hashCode(this.name);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final ComparableTrainFolder other = (ComparableTrainFolder) obj;
    if (!Objects.equals(this.name, other.name)) {
      return false;
    }
    return true;
  }

}
