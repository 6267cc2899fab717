/*
 * Repairs train connection records in the timetable obtained from the factory. One button walks
 * every train's list of connection records and checks only records with no manoeuvres attached. On
 * each, it first tries a check that deletes a different record claiming the same train passage,
 * then one that deletes a record whose arriving and departing trains are the same set. Each
 * successful deletion is counted and the total is shown in a dialog. The interface is released
 * when the window closes.
 */
package com.cymelia.funzioniInterne.aggiustaCorrispondenze;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class AggiustaCorrispondenze extends TrenoFrame implements TimetableRefreshable {
	private InterfacciaOrario io;

	/**
	 * Builds the window only, without acquiring a timetable interface.
	 */
	public AggiustaCorrispondenze() {
		initComponents();
	}

	public AggiustaCorrispondenze(TrenoBase tb) {
		this.io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
		initComponents();
	}

	@SuppressWarnings("unchecked")
	private void initComponents() {

		jButton1 = new JButton();

		// The window listener is the only closing path, so the factory registration is always
		// released before the frame is disposed.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		jButton1.setText("Verifica");
		jButton1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jButton1ActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addContainerGap()
						.addComponent(jButton1, GroupLayout.DEFAULT_SIZE, 409, Short.MAX_VALUE).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addContainerGap().addComponent(jButton1)
						.addContainerGap(170, Short.MAX_VALUE)));

		pack();
	}

	private void formWindowClosing(WindowEvent evt) {
		InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
		this.dispose();
	}

	/**
	 * Controlla i giri treni senza manovre, elimina le corrispondenze errate e
	 * mostra il numero di correzioni effettuate.
	 */

	@SuppressWarnings("unused")
	private void jButton1ActionPerformed(ActionEvent evt) {
		// Counts records deleted by either check. Deletions refused with a permission error return
		// false and are not counted.
		int contatoreErrori = 0;
		for (IDTreno idTreno : io.getTreni().getListaIDTreni()) {
			// i giri che hanno manovre associate vengono saltati
			List<DatiTrenoCorrispondente> ldtc = io.getManovre().getGiroTreni(idTreno);
			for (DatiTrenoCorrispondente dtc : ldtc) {
				if (io.getManovre().getManovre(dtc.getIDCorrispondenza()).isEmpty()) {
					// 1:@@@@@@@lo ID di treno è presente in jolly e nella corrispondenza di un altro
					// treno@@@@@@@
					if (controllaCaso1(dtc)) {
						// Skips case 2 for this record, since case 1 has already deleted a record
						// for it.
						contatoreErrori++;
						continue;
					}
					// 2:@@@@@@@entrambe le corrispondenze sono fatte col medesimo treno@@@@@@@
					if (controllaCaso2(dtc)) {
						contatoreErrori++;
						continue;
					}
				}
			}
		}
		TrenoOptionPane.showMessageDialog(this, "Sono stati corretti " + contatoreErrori + " errori", "",
				JOptionPane.QUESTION_MESSAGE);
	}

	/**
	 * Gathers every train passage named in dtc's arrivals or departures. For each one, it scans
	 * that train's own connection records, apart from dtc, for an arrival or departure naming the
	 * same train and passage. The first such record is deleted and the method returns true, so
	 * each call removes at most one record.
	 */
	private boolean controllaCaso1(DatiTrenoCorrispondente dtc) {
		// jolly di un treno nella corrispondenza di un altro @@@@@
		try {
			// tutti i treni di corrispondenza
			HashSet<TrenoPassaggioCorrispondenza> corrispondenzeDaTestare = new HashSet<TrenoPassaggioCorrispondenza>(
					dtc.idTreniInArrivo);
			corrispondenzeDaTestare.addAll(dtc.idTreniInPartenza);
			// ciclare tutti questi treni
			for (TrenoPassaggioCorrispondenza tp : corrispondenzeDaTestare) {
				// giri dello stesso treno che possono contenere lo stesso passaggio
				List<DatiTrenoCorrispondente> corrispondenzePotenzialmenteInConflitto = io.getManovre()
						.getGiroTreni(tp.getIDTreno());

				for (DatiTrenoCorrispondente dtcConflitto : corrispondenzePotenzialmenteInConflitto) {
					// salto la corrispondenza stessa (confronto per reference)
					if (dtcConflitto.getIDCorrispondenza() == dtc.getIDCorrispondenza()) {
						continue;
					}
					// cose da controllare in arrivo e partenza
					for (TrenoPassaggioCorrispondenza tp2 : dtcConflitto.idTreniInArrivo) {
						// A match needs both an equal train ID and the same passage. The deleted
						// record is the conflicting one, not dtc.
						if (tp2.getIDTreno().equals(tp.getIDTreno()) && tp2.getPassaggio() == tp.getPassaggio()) {
							io.getManovre().eliminaGiroTreni(dtcConflitto.getIDCorrispondenza());
							return true;
						}
					}
					for (TrenoPassaggioCorrispondenza tp2 : dtcConflitto.idTreniInPartenza) {
						if (tp2.getIDTreno().equals(tp.getIDTreno()) && tp2.getPassaggio() == tp.getPassaggio()) {
							io.getManovre().eliminaGiroTreni(dtcConflitto.getIDCorrispondenza());
							return true;
						}
					}
				}
			}
			return false;
		} catch (PermessiException e) {
			return false;
		}
	}

	/**
	 * Compares the distinct train IDs on each side and ignores passages. For example, arrivals {A,
	 * B} and departures {B, A} are equal, so dtc is deleted. Arrivals {A} and departures {A, C}
	 * are not equal, so dtc is kept. Two empty sides are also equal, so a record with no trains at
	 * all is deleted.
	 */
	private boolean controllaCaso2(DatiTrenoCorrispondente dtc) {
		try {
			// @@@@@@@@@@@@@@@@dati@@@@@@@@@@@@@@@@
			HashSet<IDTreno> treniInArrivoDaTestare = new HashSet<IDTreno>();
			HashSet<IDTreno> treniInPartenzaDaTestare = new HashSet<IDTreno>();
			for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
				treniInArrivoDaTestare.add(tp.getIDTreno());
			}

			for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
				treniInPartenzaDaTestare.add(tp.getIDTreno());
			}
			if (!treniInArrivoDaTestare.equals(treniInPartenzaDaTestare)) {
				return false;
			} else {
				// Unlike case 1, this deletes dtc itself.
				io.getManovre().eliminaGiroTreni(dtc.getIDCorrispondenza());
				return true;
			}
		} catch (PermessiException e) {
			return false;
		}
	}

	/**
	 * The check runs only on demand, so refresh notifications and save-button updates are ignored.
	 */
	@Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
	}

	@Override
	public void aggiornaBottoneSalva() {
	}

	// Variables declaration
	private JButton jButton1;
	// End of variables declaration

}
