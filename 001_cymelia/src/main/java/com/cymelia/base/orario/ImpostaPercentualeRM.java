/*
 * Sets a percentage RM on a set of train groups and moves the difference in seconds between old
 * and new RM into SM for each stretch between non-interpolated points. applyRMPercentage checks
 * every group before touching any of them. Then, for each group, it folds U into SM, computes the
 * new SM values with calculateRMDifferenceOnPath, clears RM, switches on percentage RM and writes
 * rmPctValue, all inside one action group.
 */
package com.cymelia.base.orario;

import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

public class ImpostaPercentualeRM {

  private final InterfacciaOrario io;
  private final Component parent;

  public static ImpostaPercentualeRM instance(InterfacciaOrario io, Component parent) {
    return new ImpostaPercentualeRM(io, parent);
  }

  public ImpostaPercentualeRM(InterfacciaOrario io, Component parent) {
    this.io = io;
    this.parent = parent;
  }

  public void applyRMPercentage(Set<Integer> setFamiglie, int rmPctValue) {
    // if one or more train groups have at least one edge with minimum running time =0 stop all operations
    List<Integer> groupsWithZeroMRT = new ArrayList<>();
    outer:
    for (Integer idf : setFamiglie) {
      for (DatiFamigliaPercorsoLocalita dfpl : io.getFamiglie().getPercorsoFamiglia(idf)) {
        // One edge with a null or 0 minimum time is enough to list the group; because every group
        // is checked before any edit, one bad group blocks all of them.
        if (dfpl.datiFamigliaPercorsoArco != null && !isNonNullOrZero(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo)) {
          groupsWithZeroMRT.add(idf);
          continue outer;
        }
      }
    }
    if (!groupsWithZeroMRT.isEmpty()) {
      TrenoOptionPane.showMessageDialog(parent,
              "Cannot continue: the following train groups have at least one section with MRT either equal to 0 or empty:\n\n" +
                      String.join(", ", groupsWithZeroMRT.stream().map(idf -> io.getFamiglie().getDescrizioneFamiglia(idf)).collect(Collectors.toList())),
              "Train groups with MRT=0",
              JOptionPane.WARNING_MESSAGE);
      return;
    }
    Map<Integer, Integer> mapLunghezzeArchi = new HashMap<>();
    // Edge lengths by edge id, passed with each edge's minimum time to the percentage-to-seconds
    // conversion.
    io.getInfrastruttura().mapArchi().values().forEach(da -> mapLunghezzeArchi.put(da.idArco, da.lunghezza));

    // Opens the action group. Both the success path and the catch commit it, so after an error the
    // edits made up to that point are committed too.
    io.getAzioniManager().iniziaGruppoAzioni();

    try {
      for (Integer idf : setFamiglie) {
        Map<Integer, Integer> mapNewSM = new HashMap<>();
        // Read before any change, it tells calculateRMDifferenceOnPath whether existing RM values
        // are percentages or plain seconds.
        boolean isRMPct = io.getFamiglie().isAllungamentiPercentualiAdd(idf);
        boolean isMandatoryMargins = io.getFamiglie().isAllungamentiObbligatori(idf);
        // se SM e' percentuale, disattivare SM%
        if (io.getFamiglie().isAllungamentiPercentualiSupp(idf)) {
          io.getFamiglie().setAllungamentiPercentualiSupp(idf, false);
        }
        // se ci sono archi con U, allora sommare U+SM e cancellare U
        for (DatiFamigliaPercorsoLocalita dfpl : io.getFamiglie().getPercorsoFamiglia(idf)) {
          if (dfpl.datiFamigliaPercorsoArco != null && isNonNullOrZero(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore)) {
            io.getFamiglie().setTDPSupp(idf, dfpl.passaggio, sumIntegers(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore, dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare));
            // U becomes 0 with mandatory margins and null otherwise; nulls count as 0 in the sum,
            // so U=20 with SM=null gives SM=20.
            io.getFamiglie().setTDPUlt(idf, dfpl.passaggio, isMandatoryMargins ? 0 : null);
          }
        }
        // calcolare SM=SM+(RM% vecchio - RM%nuovo) per ogni tratta tra punti non interpolati
        List<DatiFamigliaPercorsoLocalita> subPath = new ArrayList<>();
        DatiFamigliaPercorsoLocalita prevDfpl = null;
        for (DatiFamigliaPercorsoLocalita dfpl : io.getFamiglie().getPercorsoFamiglia(idf)) {
          // A non-interpolated point closes the current stretch. Its new SM, the previous entry's
          // SM plus the stretch's RM difference, is stored under dfpl.passaggio - 1. The very
          // first entry only opens a stretch. Example: old RM 50 s, new RM 40 s and SM 15 give 25.
          if (!subPath.isEmpty() && !dfpl.orarioInterpolato && prevDfpl.datiFamigliaPercorsoArco != null) {
            mapNewSM.put(dfpl.passaggio - 1, sumIntegers(prevDfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare, calculateRMDifferenceOnPath(subPath, rmPctValue, isRMPct, mapLunghezzeArchi)));
            subPath.clear();
          }
          subPath.add(dfpl);
          prevDfpl = dfpl;
        }
        // con giri e corse tagliate si agisce sui singoli passaggi, altrimenti sul percorso della famiglia
        boolean haGiriECorseTagliate = hasGiri(idf) && hasCorseTagliate(idf);
        LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.getFamiglie().getPercorsoFamiglia(idf);
        if (haGiriECorseTagliate) {
          // azzerare RM sui singoli passaggi
          for (DatiFamigliaPercorsoLocalita dfpl : io.getFamiglie().getPercorsoFamiglia(idf)) {
            io.getFamiglie().setTDPAdd(idf, dfpl.passaggio, 0);
          }
        } else {
          // azzerare RM sul percorso della famiglia
          for (DatiFamigliaPercorsoLocalita dfpl : percorso) {
            if (dfpl.datiFamigliaPercorsoArco != null) {
              dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale = 0;
            }
          }
          io.getFamiglie().setPercorsoFamiglia(idf, percorso);
        }
        // RM is cleared before the group switches to percentage mode and is filled only
        // afterwards; a true return from this setter counts as failure and ends in the catch.
        if (io.getFamiglie().setAllungamentiPercentualiAdd(idf, true)) {
          throw new Exception("Unable to set percentage RM to train group" + io.getFamiglie().getDescrizioneFamiglia(idf));
        }
        if (haGiriECorseTagliate) {
          for (DatiFamigliaPercorsoLocalita dfpl : io.getFamiglie().getPercorsoFamiglia(idf)) {
            // Here only non-interpolated points with edge data receive rmPctValue, while the path
            // branch below sets it on every entry with edge data.
            if (!dfpl.orarioInterpolato && dfpl.datiFamigliaPercorsoArco != null) {
              io.getFamiglie().setTDPAdd(idf, dfpl.passaggio, rmPctValue);
            }
          }
          for (int pass : mapNewSM.keySet()) {
            io.getFamiglie().setTDPSupp(idf, pass, mapNewSM.get(pass));
          }
        } else {
          for (DatiFamigliaPercorsoLocalita dfpl : percorso) {
            if (dfpl.datiFamigliaPercorsoArco != null) {
              dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale = rmPctValue;
              if (mapNewSM.containsKey(dfpl.passaggio)) {
                dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare = mapNewSM.get(dfpl.passaggio);
              }
            }
          }
          io.getFamiglie().setPercorsoFamiglia(idf, percorso);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      TrenoOptionPane.showMessageDialog(parent, "An error has occurred: " + e.getMessage(), JOptionPane.WARNING_MESSAGE);
      io.getAzioniManager().commitGruppoAzioni();
      return;
    }
    io.getAzioniManager().commitGruppoAzioni();
    TrenoOptionPane.showMessageDialog(parent, "Operation completed!", JOptionPane.QUESTION_MESSAGE);

  }

  /**
   * True as soon as any train of the group has a non-empty list from getGiroTreni.
   */
  private boolean hasGiri(int idFamiglia) {
    for (IDTreno idt : io.getFamiglie().getTreniFamiglia(idFamiglia)) {
      List<DatiTrenoCorrispondente> dtc = io.getManovre().getGiroTreni(idt);
      if (dtc != null && !dtc.isEmpty()) {
        return true;
      }
    }
    return false;
  }

  /**
   * A train counts as cut when its own path has a different number of points from the group path.
   */
  private boolean hasCorseTagliate(int idFamiglia) {
    int lunghezzaPercorsoFamiglia = io.getFamiglie().getPercorsoFamiglia(idFamiglia).size();
    for (IDTreno idt : io.getFamiglie().getTreniFamiglia(idFamiglia)) {
      if (io.getTreni().getPercorso(idt).size() != lunghezzaPercorsoFamiglia) {
        return true;
      }
    }
    return false;
  }

  /**
   * True only for a non-null value other than 0.
   */
  boolean isNonNullOrZero(Integer val) {
    return val != null && val != 0;
  }

  /**
   * Returns current RM minus new RM in seconds over the stretch, counting only entries with edge
   * data, and 0 when the list is empty or its first entry has no edge. Current RM is converted
   * from a percentage only when isRMPct is set. Example: current 30+20=50 s and new 25+15=40 s
   * give 10.
   */
  int calculateRMDifferenceOnPath(List<DatiFamigliaPercorsoLocalita> path, int rmPct, boolean isRMPct, Map<Integer, Integer> mapEdgeLengths) throws Exception {
    if (path.isEmpty()) {
      return 0;
    }
    DatiFamigliaPercorsoLocalita firstDfpl = path.get(0);
    if (firstDfpl.datiFamigliaPercorsoArco == null) {
      return 0;
    }
    int currentRM = 0;
    int newRM = 0;
    for (DatiFamigliaPercorsoLocalita dfpl : path) {
      if (dfpl.datiFamigliaPercorsoArco != null) {
        if (isRMPct) {
          currentRM = sumIntegers(currentRM, UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale, dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo, mapEdgeLengths.get(dfpl.datiFamigliaPercorsoArco.idArco)));
        } else {
          currentRM = sumIntegers(currentRM, dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale);
        }
        newRM = sumIntegers(newRM, UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(rmPct, dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo, mapEdgeLengths.get(dfpl.datiFamigliaPercorsoArco.idArco)));
      }
    }
    return sumIntegers(currentRM, -newRM);
  }

  /**
   * Null counts as 0.
   */
  private int sumIntegers(Integer i1, Integer i2) {
    return (i1 == null ? 0 : i1) + (i2 == null ? 0 : i2);
  }
}
