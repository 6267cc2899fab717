/*
 * Duplicates families of trains from a CSV file: the user picks a file and a code type, and each
 * row names a family, a direction, a reference station and departure times at that station. On OK,
 * jButtonOKActionPerformed loads lookup tables from the timetable interface and passes every line
 * to processaLinea. processaLinea turns the times into offsets from the family's own reference
 * time and collects them per family and direction in datiDaScrivere. scriviDati then creates one
 * train per offset inside a single action group, copying the family's route shifted by that
 * offset. Window settings and the last directory are kept in TrenoMain.defaultData.salvataggi
 * under the key "DuplicaFamiglieDaCSV", loaded in the constructor and saved on close.
 */
package com.cymelia.importazioni.csv;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.base.periodicita.IDatiPeriodicitaServizio;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.treni.IllegalTrainNumberException;
import com.cymelia.motoreOrario.treni.NoTrainSetDefinedException;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * Duplica le famiglie leggendo da un file CSV.
 * 
 * Formato file CSV:
 * Riga per famiglia da duplicare
 * Nell'ordine: nome famiglia, direzione (A o R), stazione di riferimento, orari
 * di partenza (riferimento e successivi)
 */
public class DuplicaFamiglieDaCSV extends TrenoFrame implements
    TimetableRefreshable {

  /**
   * Obtained from the factory for this frame in the constructor, and released in
   * formWindowClosing.
   */
  private InterfacciaOrario interfacciaOrario;
  private TrenoBase trenoBase;
  private ResourceBundle testi;
  private TipoCodiceComboBoxModel tipoCodiceModel;
  /**
   * Filled again on each OK press; processaLinea scans it to find a family by its description.
   */
  private Set<Integer> setIdFamiglie;
  /**
   * Maps station names to location ids for the code type chosen when OK was pressed, so the
   * reference station column must be written in that code type.
   */
  private Map<String, Integer> mapNomiLocalita;
  /**
   * Keyed by service id and built from the values of getNomiCompletiServizi; scriviDati looks up
   * the family's first periodicity here.
   */
  private Map<Integer, IDatiPeriodicitaServizio> periodicitaServizio;
  /**
   * Filled lazily by processaLinea, once per family, and read again by scriviDati, which relies on
   * every family in datiDaScrivere already having an entry.
   */
  private Map<Integer, LinkedList<DatiFamigliaPercorsoLocalita>> cachePercorsiFamiglia;
  /**
   * Offsets in seconds per family and direction; the set collapses equal offsets, so a repeated
   * time in the CSV yields only one train.
   */
  private Map<FamigliaDirezione, HashSet<Integer>> datiDaScrivere;

  // Variabili di classe

  private JButton jButtonAnnulla;
  private JButton jButtonApri;
  private JButton jButtonOK;
  private JComboBox<IDatiTipoCodice> jComboBoxTipiCodice;
  private JLabel jLabelFile;
  private JLabel jLabelTipoCodice;
  private JTextField jTextFile;


  /** costruttore di default, inizializza solo gli elementi della finestra */
  public DuplicaFamiglieDaCSV(){
    this.initComponents();
  }

  public DuplicaFamiglieDaCSV(TrenoBase tb){
    // The interface is fetched before tipoCodiceModel is built, and both must exist before
    // initComponents, which installs tipoCodiceModel as the combo box model.
    interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb,
        this);
    trenoBase = tb;
    tipoCodiceModel = new TipoCodiceComboBoxModel(interfacciaOrario
        .getDatiComuni().getDatiTipiCodice().getTipiCodice());
    initComponents(); // inizializza gli elementi della finestra
    try{
      testi = ResourceBundle.getBundle("com.cymelia.importazioni.csv.testi",
          TrenoMain.lingua);

      // The program terminates if the bundle is missing or its VersioneProgramma entry differs
      // from TrenoMain.versioneProgramma, so the labels below are only set once the texts are
      // known to match.
      if(!testi.getString("VersioneProgramma").equals(
          TrenoMain.versioneProgramma)){
        // se la versione del file stringhe è diversa dalla versione del
        // programma ne deve essere stato modificato almeno uno
        System.exit(0); // esce dal programma
      }
    } catch(MissingResourceException e){
      System.exit(0); // esce dal programma
    }
    setTitle(testi.getString("DuplicaFamiglieDaCSV.titolo"));

    jButtonOK.setText(testi.getString("Generic.OK"));
    // Quando si preme OK si chiama la funzione jButtonOKActionPerformed
    jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
    // Quando si preme Annulla si chiama la funzione jButtonAnnullaActionPerformed
    jLabelTipoCodice.setText(testi.getString("Generic.tipoCodice"));
    jLabelFile.setText(testi.getString("DuplicaFamiglieDaCSV.file"));
    jButtonApri.setText(testi.getString("DuplicaFamiglieDaCSV.apri"));

    // Carico i valori precedenti
    if(TrenoMain.defaultData.salvataggi.get("DuplicaFamiglieDaCSV") == null){
      // Creates the settings map on first use so that carica, the file chooser and
      // formWindowClosing can all read it without a null check.
      TrenoMain.defaultData.salvataggi.put("DuplicaFamiglieDaCSV",
          new HashMap<String, Object>());
    }
    Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi
        .get("DuplicaFamiglieDaCSV");
    SalvataggiFrame.carica(this, valoriSalvati);
    // Assegno manualmente il valore del tipo codice
    if(valoriSalvati.containsKey("TipoCodice")){
      try{
        // The code type is restored by id separately from SalvataggiFrame.carica; a stored value
        // that is missing from the model or is not an Integer throws here and is ignored.
        tipoCodiceModel.setSelectedItemId((Integer) valoriSalvati
            .get("TipoCodice"));
      } catch(Exception e){
        // Si ignora il valore salvato
      }
    }

  }


  /**
   * It is called from the constructor to initialize the form.
   */
  private void initComponents(){

    jLabelFile = new javax.swing.JLabel();
    jTextFile = new javax.swing.JTextField();
    jButtonApri = new javax.swing.JButton();
    jButtonOK = new javax.swing.JButton();
    jButtonAnnulla = new javax.swing.JButton();
    jComboBoxTipiCodice = new javax.swing.JComboBox<IDatiTipoCodice>();
    jLabelTipoCodice = new javax.swing.JLabel();

    // Closing does nothing by default, so the listener below handles it and saves settings,
    // releases the interface and disposes the window in one place.
    setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener(new java.awt.event.WindowAdapter(){

      @Override
      public void windowClosing(java.awt.event.WindowEvent evt){
        formWindowClosing(evt);
      }
    });

    jLabelFile.setText("jLabel1");

    jButtonApri.setText("jButtonApri");
    jButtonApri.addActionListener(new java.awt.event.ActionListener(){

      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt){
        jButtonApriActionPerformed(evt);
      }
    });

    jButtonOK.setText("jButtonOK");
    jButtonOK.addActionListener(new java.awt.event.ActionListener(){

      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt){
        jButtonOKActionPerformed(evt);
      }
    });

    jButtonAnnulla.setText("jButtonAnnulla");
    jButtonAnnulla.addActionListener(new java.awt.event.ActionListener(){

      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt){
        jButtonAnnullaActionPerformed(evt);
      }
    });

    // At this point tipoCodiceModel holds whatever the constructor assigned beforehand; the
    // constructor that takes no arguments leaves it unset.
    jComboBoxTipiCodice.setModel(tipoCodiceModel);

    jLabelTipoCodice.setText("jLabel1");

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(
        getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(layout.createParallelGroup(
        javax.swing.GroupLayout.Alignment.LEADING).addGroup(
        layout.createSequentialGroup().addContainerGap().addGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(
                    layout.createSequentialGroup()
                        .addComponent(jLabelFile)
                        .addPreferredGap(
                            javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextFile)
                        .addPreferredGap(
                            javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonApri))
                .addGroup(
                    layout.createSequentialGroup().addComponent(jButtonOK)
                        .addPreferredGap(
                            javax.swing.LayoutStyle.ComponentPlacement.RELATED,
                            206, Short.MAX_VALUE).addComponent(jButtonAnnulla))
                .addGroup(
                    javax.swing.GroupLayout.Alignment.TRAILING,
                    layout.createSequentialGroup().addGap(0, 0,
                        Short.MAX_VALUE).addComponent(jLabelTipoCodice)
                        .addPreferredGap(
                            javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboBoxTipiCodice,
                            javax.swing.GroupLayout.PREFERRED_SIZE, -1,
                            javax.swing.GroupLayout.PREFERRED_SIZE))).addContainerGap()));
    layout
        .setVerticalGroup(layout
            .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(
                layout.createSequentialGroup().addContainerGap().addGroup(
                    layout.createParallelGroup(
                        javax.swing.GroupLayout.Alignment.BASELINE).addComponent(
                        jLabelFile).addComponent(jTextFile,
                        javax.swing.GroupLayout.PREFERRED_SIZE,
                        javax.swing.GroupLayout.DEFAULT_SIZE,
                        javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(
                        jButtonApri)).addPreferredGap(
                    javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(
                    layout.createParallelGroup(
                        javax.swing.GroupLayout.Alignment.BASELINE).addComponent(
                        jComboBoxTipiCodice,
                        javax.swing.GroupLayout.PREFERRED_SIZE, -1,
                        javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(
                        jLabelTipoCodice)).addPreferredGap(
                    javax.swing.LayoutStyle.ComponentPlacement.RELATED, -1,
                    Short.MAX_VALUE).addGroup(
                    layout.createParallelGroup(
                        javax.swing.GroupLayout.Alignment.BASELINE).addComponent(
                        jButtonOK).addComponent(jButtonAnnulla)).addContainerGap()));

    pack();
  }


  /**
   * Quando si chiude la finestra
   * 
   * @param evt
   */
  private void formWindowClosing(java.awt.event.WindowEvent evt){

    // Salvataggio parametri iniziali
    Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi
        .get("DuplicaFamiglieDaCSV");
    // Runs the same save path for the window close button and for Annulla, which passes a null
    // event that is never read.
    SalvataggiFrame.salva(this, valoriSalvati);
    // The selected code type id is stored under "TipoCodice", where the constructor reads it back
    // on the next opening.
    valoriSalvati.put("TipoCodice", tipoCodiceModel.getSelectedItemId());

    // rilascia l'interfaccia orario
    InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
    this.dispose();
  }


  private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt){
    formWindowClosing(null);
  }


  private void jButtonApriActionPerformed(java.awt.event.ActionEvent evt){
    JFileChooser jfc = new JFileChooser();
    // Only the "csv" filter is offered, and only one file can be selected.
    jfc.setAcceptAllFileFilterUsed(false);
    jfc.setDialogType(JFileChooser.OPEN_DIALOG);
    jfc.setMultiSelectionEnabled(false);
    jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    FileFilter filter = new SimpleFilter("csv");
    jfc.setFileFilter(filter);
    // Se esiste la cartella di salvataggio cerca il file nella
    // cartella
    if(TrenoMain.defaultData.salvataggi.get("DuplicaFamiglieDaCSV").get(
        "Directory") != null){
      jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get(
          "DuplicaFamiglieDaCSV").get("Directory"));
    }
    // Apre la finestra
    int response = jfc.showOpenDialog(this);
    // Se ha premuto OK imposta il nome del file altrimenti non fa
    // nulla
    if(response == JFileChooser.APPROVE_OPTION){
      jTextFile.setText(jfc.getSelectedFile().getPath());
      // The folder of the chosen file is stored under "Directory" and used as the starting folder
      // the next time the chooser opens.
      TrenoMain.defaultData.salvataggi.get("DuplicaFamiglieDaCSV").put(
          "Directory", jfc.getSelectedFile().getParentFile());
    }
  }


  private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt){
    try{
      // The file is opened with the platform default charset; if it cannot be opened or read, the
      // catch below shows a warning and nothing is written.
      BufferedReader br = new BufferedReader(new InputStreamReader(
          new FileInputStream(jTextFile.getText())));

      // qua comincia realmente il lavoro
      int idTipoCodice = tipoCodiceModel.getSelectedItemId();
      setIdFamiglie = interfacciaOrario.getFamiglie().getListaIDFamiglie();
      mapNomiLocalita = interfacciaOrario.getInfrastruttura()
          .getMapNomiLocalita(idTipoCodice);
      // Every lookup table and the output map are rebuilt on each press, so rows from an earlier
      // press are never carried over.
      periodicitaServizio = new HashMap<Integer, IDatiPeriodicitaServizio>();
      for(Integer idServizio : interfacciaOrario.getPeriodicita().getNomiCompletiServizi().values()){
        periodicitaServizio.put(idServizio,
            interfacciaOrario.getPeriodicita().getPeriodicitaServizio(
                idServizio));
      }
      datiDaScrivere = new HashMap<FamigliaDirezione, HashSet<Integer>>();
      cachePercorsiFamiglia = new HashMap<Integer, LinkedList<DatiFamigliaPercorsoLocalita>>();
      String line = br.readLine();
      while(line != null){
        processaLinea(line);
        line = br.readLine();
      }

      br.close();

      // Writing starts only after the whole file has been read, so all rows for the same family
      // and direction are gathered into one sorted set of offsets first.
      scriviDati();
    } catch(IOException ex){
      // Stampa un messaggio di errore
      TrenoOptionPane.showMessageDialog(this, "Errore lettura file", "",
          javax.swing.JOptionPane.WARNING_MESSAGE);
    }
  }


  private void processaLinea(String line){
    // Fields are separated by semicolons; a row with fewer than four fields, meaning no time after
    // the station, is silently skipped.
    String[] lineaDivisa = line.split(";");
    if(lineaDivisa.length < 4){
      return;
    }
    String nomeFamiglia = lineaDivisa[0].trim();
    // Only "A", in any letter case, selects the normal direction; any other value selects the
    // return direction.
    boolean andata = lineaDivisa[1].trim().equalsIgnoreCase("A");
    String stazioneRiferimento = lineaDivisa[2].trim();
    MyTimeFormat stf = new MyTimeFormat("HH:mm:ss");

    // Determina l'ID famiglia
    Integer idFamiglia = null;
    // The loop does not stop at the first match, so if several families share the same
    // description, the last one visited in the set wins.
    for(int idFamigliaCorrente : setIdFamiglie){
      if(interfacciaOrario.getFamiglie().getDescrizioneFamiglia(
          idFamigliaCorrente).equals(nomeFamiglia)){
        idFamiglia = idFamigliaCorrente;
      }
    }
    // A row naming an unknown family, an unknown station, or a station outside the family route is
    // reported on standard output and skipped without touching datiDaScrivere.
    if(idFamiglia == null){
      System.out.println("Errore: famiglia " + nomeFamiglia + " non trovata");
      return;
    }
    // Determina l'ID della località
    Integer idLocRef = mapNomiLocalita.get(stazioneRiferimento);
    if(idLocRef == null){
      System.out.println("Errore: stazione " + stazioneRiferimento
          + " non trovata");
      return;
    }

    // Carica il percorso
    LinkedList<DatiFamigliaPercorsoLocalita> percorsoFamiglia = cachePercorsiFamiglia
        .get(idFamiglia);
    // The route is fetched from the interface once per family; later rows for the same family
    // reuse the cached list.
    if(percorsoFamiglia == null){
      percorsoFamiglia = interfacciaOrario.getFamiglie().getPercorsoFamiglia(
          idFamiglia);
      cachePercorsiFamiglia.put(idFamiglia, percorsoFamiglia);
    }

    // Determina il passaggio di riferimento
    int indice = 0;
    int passaggioDiRiferimento = -1;
    // The index of the last stop whose location equals the reference station is kept, so a route
    // that passes the station twice takes its later passage as the reference.
    for(DatiFamigliaPercorsoLocalita dfpl : percorsoFamiglia){
      if(idLocRef.intValue() == dfpl.idLocalita){
        passaggioDiRiferimento = indice;
      }
      indice++;
    }
    if(passaggioDiRiferimento < 0){
      System.out.println("Errore: stazione " + stazioneRiferimento
          + " non presente nel percorso della famiglia " + nomeFamiglia);
      return;
    }

    // Carica l'orario di riferimento
    DatiFamigliaPercorsoLocalita riferimento = percorsoFamiglia
        .get(passaggioDiRiferimento);
    // Offsets are taken from the reference stop's departure (its arrival at the final stop); e.g.
    // reference 08:00:00 and a CSV time 08:30:00 give 1800 seconds.
    int oraRiferimento = riferimento.oraPartenza != null ? riferimento.oraPartenza
        : riferimento.oraArrivo;

    // Struttura per la famiglia/direzione
    FamigliaDirezione fd = new FamigliaDirezione();
    // equals and hashCode look only at idFamiglia and direzioneNormale, so this new key matches
    // any earlier key for the same family and direction.
    fd.idFamiglia = idFamiglia;
    fd.idClassifica = interfacciaOrario.getFamiglie().getCategoriaFamiglia(
        idFamiglia);
    // Only the first composition returned for the family is copied, and it is applied to every
    // generated train.
    fd.composizione = interfacciaOrario
        .getFamiglie().getComposizioneFamiglia(idFamiglia.intValue())
        .iterator().next().getComposizione();
    fd.idCollezione = interfacciaOrario.getFamiglie().getCollezioneFamiglia(
        idFamiglia);
    fd.descrizione = interfacciaOrario.getFamiglie().getDescrizioneFamiglia(
        idFamiglia);
    fd.direzioneNormale = andata;
    // Struttura in cui salvare gli orari di partenza
    HashSet<Integer> orariPartenzaDaInizio = datiDaScrivere.get(fd);
    if(orariPartenzaDaInizio == null){
      orariPartenzaDaInizio = new HashSet<Integer>();
      // The key is inserted only when absent, so the category, collection and description of the
      // first row for a family and direction are the ones scriviDati uses.
      datiDaScrivere.put(fd, orariPartenzaDaInizio);
    }
    for(int x = 3; x < lineaDivisa.length; x++){
      try{
        // Each time from the fourth field onward becomes an offset from the reference; a field
        // that fails to parse is reported and skipped while the rest of the row is still used.
        int tempo = stf.parse(lineaDivisa[x].trim()) - oraRiferimento;
        orariPartenzaDaInizio.add(tempo);
      } catch(ParseException ex){
        System.out.println("Campo ora di formato errato");
      }
    }
  }
  private void scriviDati() {
    try{
      // All trains are created inside one action group; every exit path below commits it, so
      // trains made before an error stay in that group.
      interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
      FamigliaDirezione fd;
      LinkedList<Integer> orariPartenzaDaInizio;
      LinkedList<DatiFamigliaPercorsoLocalita> percorsoFamiglia;
      LinkedList<DatiPeriodicitaFamiglia> ldpf;
      IDatiPeriodicitaServizio dps;
      for(Map.Entry<FamigliaDirezione, HashSet<Integer>> entry : datiDaScrivere.entrySet()){
        fd = entry.getKey();
        orariPartenzaDaInizio = new LinkedList<Integer>(entry.getValue());
        // Offsets are sorted in ascending order so that train suffixes follow departure order.
        Collections.sort(orariPartenzaDaInizio);
        percorsoFamiglia = cachePercorsiFamiglia.get(fd.idFamiglia);
        ldpf = interfacciaOrario.getFamiglie().getPeriodicitaFamiglia(
            fd.idFamiglia);
        // A family with no periodicity is skipped entirely, and no trains are created for it.
        if(ldpf.isEmpty()){
          continue;
        }
        // Only the service of the family's first periodicity entry is used, and it is applied from
        // passage 1 of each train.
        dps = periodicitaServizio.get(ldpf.getFirst().idServizio);
        if(fd.direzioneNormale){
          LinkedList<DatiPercorsoLocalita> percorsoTreno;
          // The suffix counter restarts at 1 for each family and direction, so offsets {0, 1800}
          // for a family named IC produce the numbers IC.A1 and IC.A2.
          int x = 1;
          IDTreno idT;
          for(int shift : orariPartenzaDaInizio){
            idT = interfacciaOrario.getTreni().creaNuovoTreno();
            interfacciaOrario.getTreni().setCategoriaTreno(idT,
                fd.idClassifica);
            interfacciaOrario.getTreni().setCollezioneTreno(idT,
                fd.idCollezione);
            interfacciaOrario.getTreni().setCambioNumero(idT, 1,
                fd.descrizione + ".A" + x);
            // Setta il percorso
            percorsoTreno = new LinkedList<DatiPercorsoLocalita>();
            DatiPercorsoLocalita dpl;
            for(DatiFamigliaPercorsoLocalita dfpl : percorsoFamiglia){
              dpl = new DatiPercorsoLocalita();
              dpl.idBinarioPiazzamento = dfpl.getPiazzamento1();
              dpl.idLocalita = dfpl.idLocalita;
              dpl.oraArrivo = dfpl.oraArrivo == null ? null
                  : ((dfpl.oraArrivo + shift + 60 * 60 * 24) % (60 * 60 * 24));
              dpl.oraPartenza = dfpl.oraPartenza == null ? null
                  : ((dfpl.oraPartenza + shift + 60 * 60 * 24) % (60 * 60 * 24));
              dpl.passaggio = dfpl.passaggio;
              dpl.tipoPassaggio = dfpl.tipoPassaggio;
              // An arc is copied only when the family stop has one, and it carries the same
              // passage number as the stop.
              if(dfpl.datiFamigliaPercorsoArco != null){
                dpl.datiPercorsoArco = new DatiPercorsoArco();
                dpl.datiPercorsoArco.idArco = dfpl.datiFamigliaPercorsoArco.idArco;
                dpl.datiPercorsoArco.passaggio = dfpl.passaggio;
              }

              percorsoTreno.add(dpl);
            }
            interfacciaOrario.getTreni().setPercorsoTreno(idT,
                percorsoTreno);
            // Periodicità
            DatiPeriodicitaTreno dpt = new DatiPeriodicitaTreno();
            dpt.daPassaggio = 1;
            dpt.idTreno = idT;
            dpt.idServizio = dps.getId();
            LinkedList<DatiPeriodicitaTreno> ldpt = new LinkedList<DatiPeriodicitaTreno>();
            ldpt.add(dpt);
            interfacciaOrario.getTreni().setPeriodicitaTreno(idT, ldpt);
            // Composizione
            interfacciaOrario.getTreni().setComposizioneTreno(idT,
                fd.composizione);
            x++;
          }
        } else{
          // Direzione di ritorno non gestita
          interfacciaOrario.getAzioniManager().commitGruppoAzioni();
          throw new RuntimeException("Not supported yet");
        }
      }
      interfacciaOrario.getAzioniManager().commitGruppoAzioni();
    } catch(PermessiException | IllegalTrainNumberException | NoTrainSetDefinedException ex){
      // A permission, train number or train set error ends the loop, and after the commit the
      // exception message is shown to the user.
      interfacciaOrario.getAzioniManager().commitGruppoAzioni();
      TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "",
          javax.swing.JOptionPane.WARNING_MESSAGE);
    }
  }

  /**
   * Refresh notifications from the timetable are ignored by this window.
   */
  @Override
  public void dataRefreshed(DataRefreshedList dataRefreshedList){
  }


  @Override
  public void aggiornaBottoneSalva(){
  }

}
