/*
 * Invisible graphic object marking a train's delay at arrival or departure for one passage and
 * day. It draws nothing, but exposes rettangoloRitardo as its containing shape and collects
 * secondary delays, each with its own rectangle. getSetIdTreno reports the main train together
 * with the train of each secondary delay. Equality depends only on train, passage, day and the
 * arrival flag.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.fondamentali.grafica.Defaults;
import com.cymelia.fondamentali.grafica.LayerGrafico;
import com.cymelia.fondamentali.grafica.OggettoGrafico;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.ritardisecondari.RitardoSecondario;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ElementoRitardoSecondario extends OggettoGrafico implements ElementoGraficoTreniMultipli {

	private IDTreno idTreno;
	private int passaggio;
	private int giornata;
	private boolean isArrivo;
	private Rectangle2D.Double rettangoloRitardo;
	/**
	 * Keyed by RitardoSecondario, so adding the same delay again replaces its rectangle. The
	 * getter returns this map itself, so changes made through it are seen here.
	 */
	private Map<RitardoSecondario, Rectangle2D.Double> rettangoliRitardiSecondari;


	public ElementoRitardoSecondario(LayerGrafico layerGrafico, IDTreno idTreno, int passaggio,
			int giornata, boolean isArrivo, Rectangle2D.Double rettangoloRitardo) {
		super(layerGrafico);
		this.idTreno = idTreno;
		this.passaggio = passaggio;
		this.giornata = giornata;
		this.isArrivo = isArrivo;
		this.rettangoloRitardo = rettangoloRitardo;
		this.rettangoliRitardiSecondari = new HashMap<>();
	}


	public Rectangle2D.Double getRettangoloRitardo() {
		return rettangoloRitardo;
	}

	
	public void aggiungiRitardoSecondario(RitardoSecondario rs, Rectangle2D.Double rettangolo) {
		rettangoliRitardiSecondari.put(rs, rettangolo);
	}
	
	
	public Map<RitardoSecondario, Rectangle2D.Double> getRettangoliRitardiSecondari() {
		return rettangoliRitardiSecondari;
	}


	public IDTreno getIdTreno() {
		return idTreno;
	}


	public int getPassaggio() {
		return passaggio;
	}


	public int getGiornata() {
		return giornata;
	}


	public boolean isArrivo() {
		return isArrivo;
	}


	@Override
	public int hashCode() {
		// Rectangles and secondary delays are left out of hashCode and equals, so two objects with
		// the same train, passage, day and flag are equal even if their shapes differ.
		int hash = 7;
		hash = 97 * hash + Objects.hashCode(this.idTreno);
		hash = 97 * hash + this.passaggio;
		hash = 97 * hash + this.giornata;
		hash = 97 * hash + (this.isArrivo ? 1 : 0);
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
		final ElementoRitardoSecondario other = (ElementoRitardoSecondario) obj;
		if (this.passaggio != other.passaggio) {
			return false;
		}
		if (this.giornata != other.giornata) {
			return false;
		}
		if (this.isArrivo != other.isArrivo) {
			return false;
		}
		if (!Objects.equals(this.idTreno, other.idTreno)) {
			return false;
		}
		return true;
	}


	@Override
	public void disegna(Graphics2D g2d, Defaults.TipoRappresentazione tipoRappresentazione) {
		// non disegna nulla
	}


	@Override
	public Collection<Shape> getShapeContenitrici() {
		// Only the main rectangle is returned; the secondary rectangles do not count as containing
		// shapes.
		Set<Shape> shape = new HashSet<>();
		shape.add(rettangoloRitardo);
		return shape;
	}


	@Override
	public boolean isRotabile() {
		return false;
	}


	@Override
	public boolean isTraslabile() {
		return false;
	}


	@Override
	public boolean isZoomabile() {
		return false;
	}


	@Override
	public Set<IDTreno> getSetIdTreno() {
		// A new set is built on each call, so duplicate train ids among the secondaries appear
		// once and callers may modify the result freely.
		Set<IDTreno> idtSet = new HashSet<>();
		idtSet.add(idTreno);
		for (RitardoSecondario rs : rettangoliRitardiSecondari.keySet()) {
			idtSet.add(rs.getIDTrenoSecondario());
		}
		return idtSet;
	}

}
