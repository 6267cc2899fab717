package com.cymelia.base.orario.bulkbulkreroute;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

/**
 * Rappresenta il collegamento ad una stazione in un reroute, utilizzato sia 
 * nel collegamento tra via e via sia nel collegamento tra via e to.
 * Esempi:
 * By ROMA to MILANO:
 *  ==> ROMA è la stazione From
 *  ==> MILANO è la stazione To
 *  ==> con l'edge la stazione di partenza (ROMA) viene collegata ad una "prossima stazione" selezionata dall'utente
 * By ROMA via FIRENZE via MILANO to GENOVA: 
 *  ==> FIRENZE e MILANO sono le stazioni via
 *  ==> GENOVA è la stazione To
 *  ==> FIRENZE con l'edge fa il link alla prossima stazione via che è MILANO
 *  ==> MILANO con l'edge fa il link alla prossima stazione che è proprio quella destinazione GENOVA
 * 
 * 
 * Se vuoi rerouting automatico allora la prossima stazione è null.
 * Altrimenti si specifica quale stazione successiva dell'arco il treno deve prendere.
 * 
 * Se l'infrastruttura non è particolare non c'è scelta.
 * Quindi l'uscita non la specifiamo, si prende quella 'di default'.
 */
public class BulkBulkRerouteEdge {
   /**
    * The arc id is fixed at construction; only the next station can change afterwards.
    */
   private final int idArco;
   private BulkBulkRerouteStation prossimaStazioneReroute;

   public BulkBulkRerouteEdge(int idArco) {
      this.idArco = idArco;
   }
   
   /**
    * Copy constructor: the next station is shared by reference, not deep-copied, so changes to
    * that station show in both edges.
    */
   public BulkBulkRerouteEdge(BulkBulkRerouteEdge edgeOriginale) {
      this.idArco = edgeOriginale.idArco;
      this.prossimaStazioneReroute = edgeOriginale.prossimaStazioneReroute;
   }

   public int getIdArco() {
      return idArco;
   }

   /**
    * @return la prossima stazione nella rotta del reroute
    *    null indica rerouting automatico, la prima stazione di default del nodo stazione
    */
   public BulkBulkRerouteStation getProssimaStazioneReroute() {
      return prossimaStazioneReroute;
   }

   public void setProssimaStazioneReroute(BulkBulkRerouteStation prossimaStazioneReroute) {
      this.prossimaStazioneReroute = prossimaStazioneReroute;
   }

   /**
    * Builds "destination (via line)" text from the infrastructure maps, using the arc's
    * destination locality and line descriptions.
    */
   public String getDescrizione(InterfacciaOrario io, IDatiTipoCodice tipoCodice) {
      // The arc id must exist in mapArchi, and its destination in mapLocalita; a missing entry
      // fails on the dereferences that follow.
      DatiArco da = io.getInfrastruttura().mapArchi().get(getIdArco());
	  String str = (io.getInfrastruttura().mapLocalita().get(da.idLocalitaDestinazione)).getDescrizione(tipoCodice) + " (via ";
      // An arc with no line still gets a description, with the literal NULL in place of the line
      // name.
      if(da.idLinea == null) {
         str += "NULL";
      } else {
    	 str += io.getInfrastruttura().mapLinee().get(da.idLinea).getDescrizione(tipoCodice);
      }
      str += ")";
      return str;
   }
   
}
