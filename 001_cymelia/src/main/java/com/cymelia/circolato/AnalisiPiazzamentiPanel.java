/*
 * Draws a horizontal bar chart with one row per track in DatiBinario natural order. Each row has a
 * short line with the track's description for idTipoCodice beneath it, and a filled bar with a
 * percentage label when the track has a value in mapPercentuali. Data arrives through
 * setDatiBinari, setPiazzamenti and setPiazzamentoDefault, none of which repaint, while clear
 * empties everything and repaints. The track matching piazzamentoDefault is drawn in red.
 */
package com.cymelia.circolato;

import com.cymelia.strutture.DatiBinario;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

public class AnalisiPiazzamentiPanel extends JPanel {

	private LinkedList<DatiBinario> listaDatiBinari;
	private Map<Integer, Double> mapPercentuali;

	private Integer piazzamentoDefault;

	protected int idTipoCodice;

    public AnalisiPiazzamentiPanel() {
        initComponents();
    }

    public AnalisiPiazzamentiPanel(int idTipoCodice) {
        initComponents();
        this.idTipoCodice = idTipoCodice;
    }

    private void initComponents() {
        setBackground(new Color(255, 255, 255));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
        );
    }

    @Override
    public void paint(Graphics g) {
    	super.paint(g);

        Graphics2D    g2d = (Graphics2D)g;
        // Delegates with the panel's own size; the two-argument form can draw into any Graphics2D
        // at a given size.
        paint(g2d, this.getWidth(), this.getHeight());
    }

    public void paint(Graphics2D g2d, int width, int height) {
    	if (listaDatiBinari == null)
    		return;
    	if (listaDatiBinari.isEmpty())
    		return;

    	FontMetrics fontMetrics = g2d.getFontMetrics();
    	DecimalFormat decimalFormat = new DecimalFormat("0.00");

    	int numeroBinari = listaDatiBinari.size();
    	// Pixels per percent after reserving 100 pixels for labels. For example, width 600 gives
    	// 5.0, so a 40% bar is 200 pixels long, starting at x=70.
    	double larghezza1p = (width-100)/100.0;

    	int conta = 1;
		Iterator<DatiBinario> iDB = listaDatiBinari.iterator();
		while (iDB.hasNext()) {
			DatiBinario db = iDB.next();

			if (piazzamentoDefault != null && db.idBinario == piazzamentoDefault)
				g2d.setColor(Color.red);
			else
				g2d.setColor(Color.black);

			// Spreads rows over numeroBinari+1 equal gaps. For example, height 300 with 2 tracks
			// puts lines at y=100 and y=200.
			float quota = height/(numeroBinari+1f)*conta;

			g2d.draw(new Line2D.Float(10, quota, 60, quota));

			String nomeBinario = db.mappaDescrizioniBinario.get(idTipoCodice);
			if (nomeBinario != null)
				g2d.drawString(nomeBinario, 35-fontMetrics.stringWidth(nomeBinario)/2f, quota + fontMetrics.getHeight());

			if (mapPercentuali != null) {
				Double percentuale = mapPercentuali.get(db.idBinario);
				if (percentuale != null) {
					double d = larghezza1p*percentuale;

					g2d.fill(new Rectangle2D.Double(70, quota-5, d, 10));

					// The label starts 5 pixels past the bar's end at x=70+d.
					g2d.drawString(decimalFormat.format(percentuale) + "%", (float)d + 75, quota + fontMetrics.getDescent());
				}
			}

			conta++;
		}
    }

    /**
     * Empties the panel's own list and resets the percentages and the red marker, then repaints,
     * so the next paint draws nothing.
     */
    protected void clear() {
        if (listaDatiBinari != null)
        	listaDatiBinari.clear();

        mapPercentuali = null;

        piazzamentoDefault = null;

        repaint();
    }

    /**
     * Works on a sorted copy of the map's values; it does not repaint.
     */
    protected void setDatiBinari(Map<Integer, DatiBinario> datiBinari) {
    	listaDatiBinari = new LinkedList<>(datiBinari.values());
    	Collections.sort(listaDatiBinari);
    }

    protected void setPiazzamenti(Map<Integer, Double> mapPercentuali) {
    	this.mapPercentuali = mapPercentuali;
    }

    protected void setPiazzamentoDefault(Integer idBinario) {
    	piazzamentoDefault = idBinario;
    }
}
