package com.cymelia.funzioniInterne;

import com.cymelia.motoreOrario.InterfacciaOrario;

import java.util.Comparator;
import java.util.Objects;

/**
 * Orders pairs by station description, then arrival time at the last stop, then arriving train
 * number, then departing train number.
 */
class DatoCorrispondenzaMultiplaComparator
        implements Comparator<DatoCorrispondenzaMultipla> {

    /**
     * Interfaccia dell'orario.
     */
    private InterfacciaOrario io;

    /**
     * ID intero del tipo di codice usato per individuare le
     * località nella lista dati del tableModel.
     */
    private int idTipoCodice;

    /**
     * Costruttore che necessita di un'interfaccia
     * e dell'id del tipo codice.
     *
     * @param io interfaccia dell'orario.
     * @param idTipoCodice id intero del tipo codice da usare.
     */
    public DatoCorrispondenzaMultiplaComparator(
            InterfacciaOrario io,
            int idTipoCodice) {
        // The code type must match the one the table displays, so rows appear sorted by the
        // descriptions shown.
        this.io = io;
        this.idTipoCodice = idTipoCodice;
    }

    @Override
    public int compare(
            DatoCorrispondenzaMultipla dcm1,
            DatoCorrispondenzaMultipla dcm2) {
        /*
         * Valuta in primo luogo la stazione:
         */
        String loc1 = io.getInfrastruttura().mapLocalita().get(dcm1.getIdLocalita()).mappaDescrizioni.get(idTipoCodice);
        String loc2 = io.getInfrastruttura().mapLocalita().get(dcm2.getIdLocalita()).mappaDescrizioni.get(idTipoCodice);
        // Objects.compare with naturalOrder throws on one null and one non-null description; two
        // nulls are equal and fall through.
        if (!Objects.equals(loc1, loc2)) {
            return Objects.compare(
                    loc1,
                    loc2,
                    Comparator.naturalOrder());
        }
        /*
         * Continua a valutare l'orario di arrivo del treno
         * in arrivo:
         */
        Integer hArr1 = io.getTreni().getPercorso(dcm1.getIdTrenoArrivo()).getLast().oraArrivo;
        Integer hArr2 = io.getTreni().getPercorso(dcm2.getIdTrenoArrivo()).getLast().oraArrivo;
        // The time compared is the arrival at the last route stop of the arriving train, the same
        // value shown in the table.
        if (!Objects.equals(hArr1, hArr2)) {
            return Objects.compare(
                    hArr1,
                    hArr2,
                    Comparator.naturalOrder());
        }
        /*
         * Continua a valutare il numero del treno in arrivo:
         */
        String ntArr1 = io.getTreni().getNumeroTreno(dcm1.getIdTrenoArrivo());
        String ntArr2 = io.getTreni().getNumeroTreno(dcm2.getIdTrenoArrivo());
        if (!Objects.equals(ntArr1, ntArr2)) {
            return Objects.compare(
                    ntArr1,
                    ntArr2,
                    Comparator.naturalOrder());
        }
        /*
         * Valuta l'ultimo parametro, ovvero il numero del treno in partenza
         */
        String ntDep1 = io.getTreni().getNumeroTreno(dcm1.getIdTrenoPartenza());
        String ntDep2 = io.getTreni().getNumeroTreno(dcm2.getIdTrenoPartenza());
        // The final key compares train numbers as text, so "10" sorts before "9".
        return Objects.compare(
                ntDep1,
                ntDep2,
                       Comparator.naturalOrder());
    }

}
