package com.cymelia.micro.distribuzioni;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Distribuzione loglogistica.
 */
public class Loglogistica implements InterfacciaDistribuzione {
	
	/**
	 * Parametri della distribuzione loglogistica
	 */
	private double alpha, beta, gamma;

	@Override
	public double f(double x) {
		return (beta / alpha)
				* Math.pow(((x - gamma) / alpha), (beta - 1))
				* Math.pow((1 + Math.pow(((x - gamma) / alpha), beta)), -2);
	}

	/**
	 * Calcoliamo dinamicamente alpha e beta con una tecnica
	 * di bipartizione
	 */
	@Override
	public void setMediaVarianza(double media, double varianza) {
		// This runs 20 bisection steps on tan(x) = m·x, starting at π/4 with increment π/8. The
		// final precision is about π/2^23.
		double x = Math.PI / 4;
		double incremento = Math.PI / 8;
		
		// m is the variance over the squared mean plus one, which is the second moment divided by
		// the squared mean. A mean of 0 gives an infinite or NaN m.
		double m = ((varianza / (media * media)) + 1);
		
		for (int t = 0; t < 20; t++) {
			double y1 = Math.tan(x);
			double y2 = m * x;
			if (y1 < y2) {
				x += incremento;
			} else {
				x -= incremento;
			}
			incremento = incremento / 2;
		}
		// Setting b = x gives beta = π/b, and alpha is chosen so that getMedia returns media.
		double b = x;
		alpha = media * Math.sin(b) / b;
		beta = (Math.PI / b);
		gamma = 0;
	}

	@Override
	public void setMediaVarianzaTraslazione(double media, double varianza, double traslazione) {
		setMediaVarianza(media, varianza);
		gamma = traslazione;
	}

	@Override
	public double minimo() {
		return gamma;
	}

	@Override
	public List<String> getListaParametri() {
		LinkedList<String> params = new LinkedList<String>();
		params.add("α");
		params.add("β");
		params.add("γ");
		return params;
	}

	@Override
	public void setParametri(double alpha, double beta, double gamma) {
		this.alpha = alpha;
		this.beta = beta;
		this.gamma = gamma;
	}

	@Override
	public boolean setMediaVarianzaTraslazioneDisponibile() {
		return true;
	}

	@Override
	public boolean setParametriDisponibile() {
		return true;
	}

	@Override
	public double getMedia() {
		return (alpha * Math.PI) / (beta * Math.sin(Math.PI / beta));
	}

	@Override
	public boolean minimoIncluso() {
		return true;
	}

	@Override
	public double getTraslazione() {
		return gamma;
	}

	/**
	 * La varianza viene calcolata con un approccio numerico. Partendo da un punto di
	 * riferimento vicino alla media si cercano, a passi di 0.01, il punto iniziale e
	 * quello finale oltre i quali la funzione di probabilità scende sotto 1e-8.
	 * 
	 * Tra questi due punti si calcola l'area sotto al grafico per ogni passo (regola dei
	 * trapezi), ottenendo un istogramma di cui si calcola la varianza rispetto alla media.
	 */
	@Override
	public double getVarianza() {
		
		double fx = 1;
		double step = 0.01;

		double refPoint = Math.max(
				minimo() + (minimoIncluso() ? 0 : step),
				((int) Math.ceil((getMedia() + getTraslazione()) / step)) * step);

		// Floating-point remainders are rarely exactly 0, so this nearly always re-rounds refPoint
		// to the nearest multiple of step.
		if ((refPoint % step) != 0) {
			refPoint = (Math.round(refPoint / step)) * step;
		}
		double startVal = refPoint;

		// This walks left until the density falls to 1e-8 or below. On NaN it steps back right and
		// stops.
		while (fx > 1e-8) {
			fx = f(startVal);
			if (Double.isNaN(fx)) {
				startVal += step;
				break;
			}

			if (fx > 1e-8 || f(startVal) > 1e-8)
				startVal -= step;
		}

		fx = 1;
		double stop = refPoint + step;
		while (fx > 1e-8) {
			fx = f(stop);
			if (Double.isNaN(fx)) {
				stop -= step;
				break;
			}

			if (fx > 1e-8)
				stop += step;
		}
		
		if (startVal >= stop - step)
			return 0;
		
		double somme = 0;
		double valorePrecedente = -1;
		
		double x, valore, ultimaAggiunta = 0;
		boolean primoMaggioreZeroTrovato = false;
		
		HashMap<Double, Double> percentualiRitardo = new HashMap<>();
		
		for (x = startVal; x <= stop; x += step) {
			valore = f(x);
			
			if (valorePrecedente >= 0) {
				if (valore > 0 && !primoMaggioreZeroTrovato) {
					// At the first positive value, this uses f one whole unit earlier (x - 1), not
					// one step earlier, as the left edge of the trapezoid.
					valorePrecedente = f(x - 1);
					primoMaggioreZeroTrovato = true;
				}
				ultimaAggiunta = ((valorePrecedente + valore) / 2) * step;
				somme += ultimaAggiunta;
			}
			valorePrecedente = valore;
			
			somme -= ultimaAggiunta;
			// Each bar is stored under its left edge, x - step. Only the current trapezoid area
			// remains after this subtraction.
			percentualiRitardo.put(x - step, somme);
			somme = ultimaAggiunta;
		}
		
		double varianza = 0;
		double media = getMedia() + getTraslazione();
		double s = 0;
		
		for (double d : percentualiRitardo.keySet()) {
			if (!percentualiRitardo.get(d).isNaN()) {
				varianza += Math.pow(d - media, 2) * percentualiRitardo.get(d);
				s += percentualiRitardo.get(d);
			}
		}
		// The result is not divided by s, so it is unnormalized and is accurate only when the
		// areas sum to about 1.
		return varianza;
	}

}
