/*
 * Builds the tooltip text for a point of a JFree XY chart of station statistics by looking up the
 * matching DatoStatisticaStazione in a list. The list index is either the point's series or its
 * item, depending on a flag fixed at construction, so the list order must match how the chart's
 * dataset was built. The train number, the formatted arrival and departure times and the mean
 * delay are filled into a localized template. The template is chosen from the pass type, or, when
 * that type is null, from which times are present.
 */
package com.cymelia.circolato;

import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.motoreOrario.InterfacciaOrario;

import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;

import org.jfree.chart.labels.CustomXYToolTipGenerator;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;

public class StatisticheStazioneTooltip extends CustomXYToolTipGenerator
{
    /**
     * Used to resolve the train number only when iFile is null.
     */
    private InterfacciaOrario io;
    /**
     * When non-null, this takes precedence over io for resolving the train number.
     */
    private InterfacciaFile iFile;
    private ResourceBundle testi;
    private XYSeriesCollection xySeriesCollection;
    /**
     * Indexed in parallel with the chart points, by series or by item according to isDataBySeries.
     */
    private List<DatoStatisticaStazione> listCircolato;
    private MyTimeFormat timeFormatter = new MyTimeFormat("HH:mm:ss");
    /**
     * True when each chart series is one list entry, false when each item of a series is one.
     */
    private boolean isDataBySeries;
    
    public StatisticheStazioneTooltip(InterfacciaOrario io, InterfacciaFile iFile, ResourceBundle testi, XYSeriesCollection xySeriesCollection, List<DatoStatisticaStazione> listCircolato, boolean isDataBySeries)
    {
        this.io = io;
        this.iFile = iFile;
        this.testi = testi;
        this.xySeriesCollection = xySeriesCollection;
        this.listCircolato = listCircolato;
        this.isDataBySeries = isDataBySeries;
    }
    
    @Override
    public String generateToolTip(XYDataset data, int series, int item)
    {
        /* Verifica la validità dell'indice richiesto */
        if ((isDataBySeries ? series : item) >= listCircolato.size())
            return null;

        DatoStatisticaStazione dss = listCircolato.get(isDataBySeries ? series : item);
        String numeroTreno = iFile != null ? iFile.getNumeroTreno(dss.getIdTreno()) : io.getTreni().getNumeroTreno(dss.getIdTreno());
        
        /* Estrai le informazioni di orario e ritardo */
        String strPartenza = dss.getDatiPercorsoLocalita().oraPartenza != null ? timeFormatter.format(dss.getDatiPercorsoLocalita().oraPartenza) : null;
        // Absent times stay null and are passed to the template as they are.
        String strArrivo = dss.getDatiPercorsoLocalita().oraArrivo != null ? timeFormatter.format(dss.getDatiPercorsoLocalita().oraArrivo) : null;
        double ritardoMedio = dss.getRitardoMedio();
        // NaN marks a train without circulated data, which is shown with a fixed text. Otherwise
        // the delay is rounded to one decimal in the default locale, so 2.36 becomes 2.4, before
        // it goes into the delay template.
        String strRitardo = Double.isNaN(ritardoMedio) ? testi.getString("StatisticheStazione.circolatoMancante") : MessageFormat.format(testi.getString("StatisticheStazione.valoreRitardo"), String.format("%.1f", ritardoMedio));
        
        /* Costruisci la descrizione */
        if (dss.getDatiPercorsoLocalita().tipoPassaggio != null)
        switch (dss.getDatiPercorsoLocalita().tipoPassaggio)
        {
            // Templates take the train number as {0}, then the times, then the delay. The
            // departure-only and arrival-only templates get one time, and the stop kinds get
            // arrival then departure.
            case PARTENZA:
                return MessageFormat.format(testi.getString("StatisticheStazione.descrizionePartenza"),     numeroTreno, strPartenza, strRitardo) ;
            case ARRIVO:
                return MessageFormat.format(testi.getString("StatisticheStazione.descrizioneArrivo"),       numeroTreno, strArrivo,   strRitardo) ;
            case FERMATA:
                return MessageFormat.format(testi.getString("StatisticheStazione.descrizioneFermata"),      numeroTreno, strArrivo,   strPartenza, strRitardo) ;
            case FERMATA_DISCESA:
                return MessageFormat.format(testi.getString("StatisticheStazione.descrizioneFermataDiscesa"), numeroTreno, strArrivo,   strPartenza, strRitardo);
            case FERMATA_SALITA:  
                return MessageFormat.format(testi.getString("StatisticheStazione.descrizioneFermataSalita"),  numeroTreno, strArrivo,   strPartenza, strRitardo) ;
            case FERMATA_SENZA_ORARIO:  
                return MessageFormat.format(testi.getString("StatisticheStazione.descrizioneFermataSenzaOrario"), numeroTreno, strArrivo,   strPartenza, strRitardo) ;
            case FERMATA_SERVIZIO:
                return MessageFormat.format(testi.getString("StatisticheStazione.descrizioneFermataServizio"), numeroTreno, strArrivo,   strPartenza, strRitardo) ;
            // A transit uses the arrival time as its single time.
            case TRANSITO:
                return MessageFormat.format(testi.getString("StatisticheStazione.descrizioneTransito"),       numeroTreno, strArrivo,  strRitardo) ;
            default:
                /* Gli altri tipi di passaggio non hanno descrizione */
                return null;
        }
        
        /* Costruisci la descrizione ad hoc */
        else
        {
            // Without a pass type, the kind is inferred from the times: no arrival means
            // departure, no departure means arrival, different times mean a stop, and equal times
            // mean a transit. For example, arrival 100 and departure 100 give the transit text. If
            // both times are null, the departure template is used with a null time.
            Integer oraArrivo = dss.getDatiPercorsoLocalita().oraArrivo;
            Integer oraPartenza = dss.getDatiPercorsoLocalita().oraPartenza;
            if (oraArrivo == null)
                return MessageFormat.format(testi.getString("StatisticheStazione.descrizionePartenza"), numeroTreno, strPartenza, strRitardo);
            else
            if (oraPartenza == null)
                return MessageFormat.format(testi.getString("StatisticheStazione.descrizioneArrivo"), numeroTreno, strArrivo, strRitardo);
            else
            if (!oraArrivo.equals(oraPartenza))
                return MessageFormat.format(testi.getString("StatisticheStazione.descrizioneFermata"), numeroTreno, strArrivo, strPartenza, strRitardo);
            else
                return MessageFormat.format(testi.getString("StatisticheStazione.descrizioneTransito"), numeroTreno, strArrivo, strRitardo);
        }
    }
}
