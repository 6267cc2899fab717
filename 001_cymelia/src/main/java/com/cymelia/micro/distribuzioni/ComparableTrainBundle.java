package com.cymelia.micro.distribuzioni;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Train bundle di un file di sim setup, nella sua cartella. L'id e' quello del file; equals e
 * hashCode usano solo la cartella (per nome) e il nome, cosi' i bundle di due file diversi si
 * confrontano fra loro.
 */
public class ComparableTrainBundle {
  private final ComparableTrainFolder folder;
  private final String name;
  /**
   * Not part of equals or hashCode: the same bundle in two files may carry different ids.
   */
  private final int id;
  /**
   * Train numbers in the order they were added; a number added twice appears twice.
   */
  private final List<String> trainNumbers = new ArrayList<>();

  public ComparableTrainBundle(ComparableTrainFolder folder, String name, int id) {
    this.folder = folder;
    this.name = name;
    this.id = id;
  }

  public ComparableTrainFolder getFolder() {
    return folder;
  }

  public String getName() {
    return name;
  }

  public int getId() {
    return id;
  }

  public void addTrainNumber(String trainNumber) {
    trainNumbers.add(trainNumber);
  }

  /**
   * Returns the live list.
   */
  public List<String> getTrainNumbers() {
    return trainNumbers;
  }

  @Override
  public String toString() {
    // Folder name and bundle name joined by a slash, e.g. folder "A" and bundle "B" give "A/B".
    return folder.getName() + "/" + name;
  }

  @Override
  public int hashCode() {
    // Only folder and name are hashed, so adding train numbers does not move the bundle inside a
    // HashMap.
    int hash = 7;
    hash = 29 * hash + Objects.hashCode(this.folder);
    hash = 29 * hash + Objects.hashCode(this.name);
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
    final ComparableTrainBundle other = (ComparableTrainBundle) obj;
    return Objects.equals(this.folder, other.folder) && Objects.equals(this.name, other.name);
  }

}
