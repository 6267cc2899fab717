/*
 * Imports a semicolon-separated CSV of train stops into the timetable engine, one family per train
 * number, through an InterfacciaOrario taken from the factory for this window. The constructor
 * restores saved settings from the shared salvataggi map under NOME_MODULO. "Apri" picks the file
 * and remembers its folder. "Carica" starts a ThreadImportazione that runs carica off the event
 * thread and then calls sblocca. carica groups consecutive rows with the same train number into a
 * route, extends it stop by stop with UtilitaModificaPercorsoTreno, and passes each finished route
 * to creaFamiglia. It persists common data and timetable once the whole file is read. close
 * releases the interface back to the factory and disposes the window.
 */
package com.cymelia.importazioni.prorail;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.StandardOraParser;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.helper.UtilitaModificaPercorsoTreno;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.LayoutStyle;

public class ImportaPianificatoProrail extends TrenoFrame implements TimetableRefreshable, AcceleratedWindow{


    /**
     * Key of this window's entry in TrenoMain.defaultData.salvataggi, holding "TipoCodice" and
     * "Directory"; the main constructor creates the entry, and jButtonApriActionPerformed reads it
     * without a presence check.
     */
    private static final String NOME_MODULO="ImportaPianificatoProRail";

    // <editor-fold desc="attributi" defaultstate="collapsed">
    private TrenoBase trenoBase;
    /**
     * Obtained from the factory with this window as owner; close hands it back with the same key.
     */
    private InterfacciaOrario interfacciaOrario;

    /**
     * Non-null while an import is running; jButtonImportaActionPerformed ignores clicks until the
     * thread resets it to null.
     */
    private ThreadImportazione threadImportazione;

    /**
     * Code type that turns file names of stations, lines, platforms, categories and compositions
     * into IDs; carica re-reads it from the combo box before using it.
     */
    private IDatiTipoCodice tipoCodice;

    // <editor-fold desc="attributi interfaccia grafica" defaultstate="collapsed">
    private JButton jButtonAnnulla;
    private JButton jButtonApri;
    private JButton jButtonImporta;
    private JComboBox<String> jComboBoxTipoCodice;
    private PlaceHolderTextField placeHolderNomeFile;
    // </editor-fold>

    // </editor-fold>

    public ImportaPianificatoProrail() {
        // Builds only the widgets: no timetable interface, code types or saved values are set up
        // by this constructor.
        initComponents();
    }


    public ImportaPianificatoProrail(TrenoBase tb){
        this.trenoBase=tb;

        // Must precede aggiornaTipiCodice, which reads the code types through this interface.
        this.interfacciaOrario= InterfacciaOrarioFactory.getInterfacciaOrario(tb,this);



        initComponents();
        aggiornaTipiCodice();


        // Guarantees the module map exists, so every later get(NOME_MODULO) returns a map rather
        // than null.
        if(!TrenoMain.defaultData.salvataggi.containsKey(NOME_MODULO)) TrenoMain.defaultData.salvataggi.put(NOME_MODULO,new HashMap<>());
        Map<String,Object> valoriSalvati=TrenoMain.defaultData.salvataggi.get(NOME_MODULO);

        SalvataggiFrame.carica(this, valoriSalvati);

        // cerco di caricare valore tipocodice selezionato


        // default
        tipoCodice=interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();

        // proviamo a caricare idtc salvato
        Integer idtc=(Integer)valoriSalvati.getOrDefault("TipoCodice", null);
        // The default set just above stays in place unless a saved ID is found; selecting its
        // description fires the combo's action listener, which replaces tipoCodice with the
        // matching type.
        if(idtc!=null){

            for(IDatiTipoCodice dtc:interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()){
                // Every type is scanned, so if several share the saved ID the last one ends up
                // selected.
                if(dtc.getID()==idtc) jComboBoxTipoCodice.setSelectedItem(dtc.getDescrizione());
            }

        }
    }

    // <editor-fold desc="Codice interfaccia grafica" defaultstate="collapsed">
    @SuppressWarnings("unchecked")

    private void initComponents() {

        jComboBoxTipoCodice = new JComboBox<String>();
        placeHolderNomeFile = new com.cymelia.fondamentali.PlaceHolderTextField();
        jButtonApri = new JButton();
        jButtonImporta = new JButton();
        jButtonAnnulla = new JButton();

        // Closing from the title bar is routed through formWindowClosing to close, so the
        // timetable interface is released there too.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jComboBoxTipoCodice.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxTipoCodiceActionPerformed(evt);
            }
        });

        jButtonApri.setText("Apri");
        jButtonApri.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonApriActionPerformed(evt);
            }
        });

        jButtonImporta.setText("Carica");
        jButtonImporta.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonImportaActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("Annulla");
        jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(placeHolderNomeFile, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jButtonApri))
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jButtonImporta)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 229, Short.MAX_VALUE)
                                                .addComponent(jButtonAnnulla))
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE)
                                                .addGap(0, 0, Short.MAX_VALUE)))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(placeHolderNomeFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jButtonApri))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jButtonImporta)
                                        .addComponent(jButtonAnnulla))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }


    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        this.close();
    }

    private void jComboBoxTipoCodiceActionPerformed(java.awt.event.ActionEvent evt) {
        // A null selection has no description to look up, so tipoCodice keeps its previous value.
        if(jComboBoxTipoCodice.getSelectedItem()==null) return; // succede al caricamento
        tipoCodice=interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome((String) jComboBoxTipoCodice.getSelectedItem());

    }

    private void jButtonApriActionPerformed(java.awt.event.ActionEvent evt) {
        JFileChooser jfc= new JFileChooser();
        // Only single .csv files can be chosen, because the accept-all filter is disabled and
        // SimpleFilter is the sole filter.
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.setDialogType(JFileChooser.OPEN_DIALOG);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setFileFilter(new SimpleFilter("csv"));

        // directory di default
        if(TrenoMain.defaultData.salvataggi.get(NOME_MODULO).get("Directory")!=null)jfc.setCurrentDirectory((File)TrenoMain.defaultData.salvataggi.get(NOME_MODULO).get("Directory"));
        // A result of 0 is JFileChooser.APPROVE_OPTION; cancelling leaves both the text field and
        // the saved folder unchanged.
        int response=jfc.showOpenDialog(this);

        if(response==0) {
            placeHolderNomeFile.setText(jfc.getSelectedFile().getPath());
            // The parent folder is stored as a File, so the next dialog opens there through the
            // cast above.
            TrenoMain.defaultData.salvataggi.get(NOME_MODULO).put("Directory", jfc.getSelectedFile().getParentFile());
        }
    }

    private void jButtonImportaActionPerformed(ActionEvent evt) {
        // A second click during an import does nothing, so two threads never run carica at once.
        if(threadImportazione!=null) return;

        threadImportazione=new ThreadImportazione(this);
        // The import runs on this thread, keeping the Swing event thread free while the file is
        // read.
        threadImportazione.start();
    }

    private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {
        this.close();
    }
    // </editor-fold>

    // aggiorna la combobox dei tipi codice
    private void aggiornaTipiCodice(){
        // Clearing first keeps repeated calls from duplicating entries.
        jComboBoxTipoCodice.removeAllItems();
        for(IDatiTipoCodice dtc:interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice())
            jComboBoxTipoCodice.addItem(dtc.getDescrizione());
    }


    /**
     * These overrides have empty bodies, so refresh, save-button, print and save requests do
     * nothing in this window.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {

    }

    @Override
    public void aggiornaBottoneSalva() {

    }

    @Override
    public void print() {

    }

    @Override
    public void save() {

    }

    @Override
    public void close() {

        // Released before dispose, with this window as the same key that was passed to
        // getInterfacciaOrario.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);


        this.dispose();
    }


    private void carica(){
        try{
            // The progress state set here is cleared by sblocca in ThreadImportazione.run, which
            // runs after every return from this method, including the early ones below.
            setInCaricamento("Loading");
            setIndeterminate(true);

            // Each early return below ends the import with no family created and nothing saved.
            if(jComboBoxTipoCodice.getSelectedItem()==null) return;

            // The current combo selection decides the code type, whatever tipoCodice held before.
            tipoCodice=interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(jComboBoxTipoCodice.getSelectedItem().toString());


            String fileName=placeHolderNomeFile.getText().trim();
            if(fileName.isEmpty()) return;

            // A blank path or a missing file ends the import silently.
            if(!(new File(fileName)).exists()) return;
            BufferedReader br=new BufferedReader(new FileReader(fileName));

            // numerotreno;locationlabel;platform;line;category;arrival;departure;rollingstocks
            //    0         1             2    3    4         5       6         7
            String line=br.readLine();
            // State of the train being built: its number, category ID and composition, kept until
            // the next train number arrives and they are passed to creaFamiglia.
            String ultimoNumeroTreno=null;
            int classificaPrec=0;
            IDatiComposizione composizionePrec=null;

            // Extends a route to a given locality, filling in the intermediate stops.
            UtilitaModificaPercorsoTreno umpt=new UtilitaModificaPercorsoTreno(interfacciaOrario);


            // da nomi stazione a idLocalita (percorso su tipoCodice corrente)
            Map<String,Integer> mapNomiLocalita=interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID());

            // da nomi linea a idLinea
            Map<String,Integer> mapNomiArchiLinea=new HashMap<>();
            // Maps each arc description to its line ID; when two arcs share a description, the one
            // visited last wins.
            for(DatiArco da: interfacciaOrario.getInfrastruttura().mapArchi().values()){
                String s=da.getDescrizione(tipoCodice);
                // Arcs with no description in this code type, or with no line, cannot be matched
                // and are left out.
                if((s!=null)&&(da.idLinea!=null)) mapNomiArchiLinea.put(s, da.idLinea);
            }

            // parser ora
            StandardOraParser oraParser=new StandardOraParser();

            // Null until the first accepted row; creaFamiglia ignores a null route, so the first
            // flush does nothing.
            LinkedList<DatiFamigliaPercorsoLocalita> percorso=null;

            // Each train's family is created when the next train number begins; the last train's
            // family is created after the loop.
            while(line!=null){

                //           0         1             2    3    4         5       6         7
                // linea ora> 14779865;SOLMJA018-516;KRK;3043;9900;1545;1545;E6-UENI-100
                String[] lineSplit=line.split(";");
                // The next line is read before any check, so every continue below still moves
                // forward.
                line=br.readLine();
                // String.split drops trailing empty fields, so a row whose composition field is
                // empty has seven fields and is skipped, as are short or blank rows.
                if(lineSplit.length<8) continue;

                String numeroTreno=lineSplit[0];
                String staz=lineSplit[1];
                Integer idLocalita=mapNomiLocalita.get(staz);
                String binario=lineSplit[2];
                // Null when the line label is unknown; the null is passed on to the route
                // extension as it is.
                Integer idLinea=mapNomiArchiLinea.get(lineSplit[3]);
                String categoria=lineSplit[4];
                String composizione=lineSplit[7];
                int oraA=-1;
                // An unparsable time stays at -1 instead of aborting the import.
                try{oraA=oraParser.parsaOra(lineSplit[5]);}catch(Exception e){}
                int oraP=-1;
                try{oraP=oraParser.parsaOra(lineSplit[6]);}catch(Exception e){}

                // A missing time copies the other one: an arrival of "" and a departure of "1545"
                // give both times the value parsed from 1545.
                if(oraP<0) oraP=oraA;
                if(oraA<0) oraA=oraP;

                // Rows with no usable time or an unknown station are dropped before they can start
                // or extend a train, so a train begins at its first accepted row.
                if((oraA<0)||(oraP<0)) continue;
                if(idLocalita==null) continue;

                // cerco di individuare un binario nella stazione (in quella di arrivo)
                Integer idBinario=null;
                // Platforms are matched case-insensitively against the station's platforms; the
                // last match wins, and idBinario stays null when none matches.
                Map<Integer,DatiBinario> mapBinariStazione=interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalita);
                if(mapBinariStazione!=null){
                    for(DatiBinario db:mapBinariStazione.values()){
                        String s=db.getDescrizione(tipoCodice);
                        if((s!=null)&&(s.equalsIgnoreCase(binario))) idBinario=db.idBinario;
                    }
                }

                // Grouping relies on a train's rows being consecutive; a number that reappears
                // after another train starts a second family with the same description.
                if(numeroTreno.equals(ultimoNumeroTreno)){

                    // il numero treno è uguale a quello precedente => continuiamo a costruire il percorso

                    UtilitaModificaPercorsoTreno.Risultato r=umpt.prolungaPercorsoFamigliaFinoALocalita(percorso, idLocalita, UtilitaModificaPercorsoTreno.TipoPesi.NUMERO_ARCHI_ATTRAVERSATI,idLinea);

                    // On success the new stop is taken to be the route's last element, and the
                    // file's times and platform are written onto it.
                    if(r== UtilitaModificaPercorsoTreno.Risultato.OK){
                        DatiFamigliaPercorsoLocalita dfpl=percorso.getLast();
                        dfpl.oraArrivo=oraA;
                        dfpl.oraPartenza=oraP;
                        // Equal times mean a pass-through, and different times mean a stop:
                        // 1545/1545 gives TRANSITO, 1545/1547 gives FERMATA.
                        dfpl.tipoPassaggio=(oraA==oraP)?TipoPassaggio.TRANSITO:TipoPassaggio.FERMATA;
                        dfpl.setPiazzamento1(idBinario);
                        // The file gives this stop its times: it is no longer one to interpolate.
                        dfpl.orarioInterpolato=false;
                    }else{
                        // When the route cannot be extended, the partial route is discarded and
                        // replaced by an empty list. The flush then sees fewer than two stops
                        // and does not create the family.
                        System.out.println("Famiglia "+ultimoNumeroTreno+" importata tagliata");
                        percorso=new LinkedList<>();
                    }
                }

                // This runs when a new train number begins: the pending family is created and a
                // new route is started from this row.
                if(!numeroTreno.equals(ultimoNumeroTreno)) {
                    // il numero treno è diverso da quello precedente => creiamo la famiglia con il percorso costruito
                    creaFamiglia(percorso, ultimoNumeroTreno, classificaPrec, composizionePrec);

                    //crea un nuovo percorso
                    percorso=new LinkedList<>();
                    // The first stop of a train is always a PARTENZA carrying both times from its
                    // row.
                    DatiFamigliaPercorsoLocalita dfpl=new DatiFamigliaPercorsoLocalita();
                    dfpl.oraArrivo= oraA;
                    dfpl.oraPartenza=oraP;
                    dfpl.tipoPassaggio=TipoPassaggio.PARTENZA;
                    dfpl.idLocalita=idLocalita;
                    dfpl.setPiazzamento1(idBinario);
                    percorso.add(dfpl);

                    // aggiorno lo stato e processo la classificaPrec
                    ultimoNumeroTreno=numeroTreno;
                    // Reset so that a category or composition that is not found gives 0 or null,
                    // not the previous train's value.
                    classificaPrec=0;
                    composizionePrec=null;


                    // recupero l'id classifica
                    for(IDatiCategoriaTreno dct:interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()){
                        String s=dct.getDescrizione(tipoCodice);
                        if(Objects.equals(categoria, s)) classificaPrec=dct.getID();
                    }

                    // recupero la composizione
                    for(IDatiComposizione dc:interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale()){
                        String s=dc.getDescrizione(tipoCodice);
                        if(Objects.equals(composizione, s)) composizionePrec=dc;

                    }
                }
            }

            // il file è finito => creiamo la famiglia dell'ultimo treno
            creaFamiglia(percorso, ultimoNumeroTreno, classificaPrec, composizionePrec);

            br.close();


            // Reached only when the whole file is read without an exception, and it saves the
            // families created in one call.
            PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);

        }catch (Exception ex){
            // Any exception ends the import; families already created stay in the interface, but
            // this call does not save them.
            ex.printStackTrace();
        }






    }

    /**
     * Creates the family of one train from its route when the route has at least two stops; a
     * shorter route is reported as not imported.
     */
    private void creaFamiglia(LinkedList<DatiFamigliaPercorsoLocalita> percorso, String ultimoNumeroTreno,
            int classificaPrec, IDatiComposizione composizionePrec) throws Exception {
        // A one-stop route, or one emptied after a failed extension, creates no family.
        if ((percorso != null) && (percorso.size() > 1)) {
            // The first stop's departure becomes the departure of the family's first run.
            int oraPartenza=percorso.getFirst().oraPartenza;

            //creo la famiglia
            int idFamiglia=interfacciaOrario.getFamiglie().creaNuovaFamiglia();
            // The raw train number from the file is used as the family description.
            interfacciaOrario.getFamiglie().setDescrizioneFamiglia(idFamiglia,ultimoNumeroTreno);

            // applico l'interpolazione dell'orario
            UtilitaInterpolazioneOrario.applicaInterpolazioniOrarioFamiglia(interfacciaOrario, percorso, true, false,false,false);

            // The route is stored after interpolation, so it already carries the interpolated
            // times.
            interfacciaOrario.getFamiglie().setPercorsoFamiglia(idFamiglia, percorso);
            interfacciaOrario.getFamiglie().setCategoriaFamiglia(idFamiglia, classificaPrec);
            interfacciaOrario.getFamiglie().setComposizioneFamiglia(idFamiglia, composizionePrec);



            // assegno primo treno
            interfacciaOrario.getFamiglie().setPartenzaPrimoTreno(idFamiglia, oraPartenza);

            // imposto 10 corse
            final int NUMEROCORSE=10;
            // The family gets 10 runs spaced CADENZA (3600) apart, and each run's number is 4
            // above the previous one.
            final int DELTANUMERO=4;
            final int CADENZA=60*60;


            // imposto la cadenza
            interfacciaOrario.getFamiglie().setCadenzaFamiglia(idFamiglia, CADENZA);

            // imposto il numero di corse
            interfacciaOrario.getFamiglie().setNumeroCorse(idFamiglia, NUMEROCORSE);



            // aumento di DELTANUMERO ciascun numero di corsa
            try{
                // Renumbering example: "AB-100" gives separator 3, counter 100 and prefix "AB-",
                // so the runs become AB-100, AB-104, …, AB-136. "14779865" has no "-", so the
                // prefix is empty and the runs become 14779865, 14779869, and so on.
                int separatore=ultimoNumeroTreno.lastIndexOf("-");
                int contatoreTreno=Integer.parseInt(ultimoNumeroTreno.substring(separatore+1));
                String partefissa=ultimoNumeroTreno.substring(0,separatore+1);
                for(int p=0;p<NUMEROCORSE;p++){
                    IDTreno idT=interfacciaOrario.getFamiglie().getTrenoFamigliaDaProgressivaTrenoFamiglia(idFamiglia,p);
                    interfacciaOrario.getTreni().setNumeroTreno(idT,partefissa.concat(Integer.toString(contatoreTreno + DELTANUMERO*p)));
                }

            }catch(Exception e){/* in questo caso non farò questa modifica =>ignoro questa eccezione!*/}


        }

        // Reports one- or zero-stop routes; a null route, as at the first flush, prints nothing.
        if ((percorso!=null)&&(percorso.size()<2)) System.out.println("Famiglia " + ultimoNumeroTreno + " non importata");
    }

    // thread che lancia l'importazione
    private class ThreadImportazione extends Thread{
        /**
         * Window whose carica this thread runs.
         */
        ImportaPianificatoProrail importaDaProrail;

        public ThreadImportazione(ImportaPianificatoProrail importaDaProrail){
            this.importaDaProrail=importaDaProrail;
        }

        public void run(){
            importaDaProrail.carica();
            // carica catches its own exceptions, so this unlock runs after every import, whether
            // it succeeded or not.
            ImportaPianificatoProrail.this.sblocca();

            // Clearing the field lets the "Carica" button start a new import.
            ImportaPianificatoProrail.this.threadImportazione=null;
        }
    }

}
