package com.cyrilia.microaggr.tdsViewSnapshot.tdsGanttViewer;

import com.cyrilia.microaggr.model.MAModel;
import com.cyrilia.microaggr.model.ModelTdsView;
import com.cyrilia.microaggr.model.Train;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A window showing the TDS Gantt view of a model, where the selected train can be moved in time:
 * the view is rebuilt from the model after each move.
 */
public class TdsGanttEditorFrame extends javax.swing.JFrame {

	private final MAModel model;
	private final TdsGanttPanel ganttPanel = new TdsGanttPanel();
	/**
	 * Shift in seconds: 60 by default, up to one day either way, in steps of 10.
	 */
	private final JSpinner shiftSpinner = new JSpinner(new SpinnerNumberModel(60, -86400, 86400, 10));

	public TdsGanttEditorFrame(MAModel model) {
		this.model = model;
		initComponents();
		ganttPanel.update(ModelTdsView.fromModel(model));
	}

	private void initComponents() {
		setTitle("TDS Gantt");
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosed(java.awt.event.WindowEvent evt) {
				// With DISPOSE_ON_CLOSE this runs after the frame is disposed, and it closes the
				// conflicts list that would otherwise stay open.
				ganttPanel.onPanelClosing();
			}
		});

		JPanel editBar = new JPanel(new FlowLayout(FlowLayout.LEADING));
		editBar.add(new JLabel("shift selected train by [s]"));
		editBar.add(shiftSpinner);
		JButton shiftButton = new JButton("shift");
		shiftButton.addActionListener(evt -> shiftSelectedTrain());
		editBar.add(shiftButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(ganttPanel, BorderLayout.CENTER);
		getContentPane().add(editBar, BorderLayout.SOUTH);

		// The chart is as wide as a whole day: the window shows a part of it.
		setSize(1200, 700);
		setLocationRelativeTo(null);
	}

	private void shiftSelectedTrain() {
		String trainId = ganttPanel.getSelectedTrainId();
		// With no selection (an empty view) or an id the model lacks, nothing is shifted.
		Train train = Objects.isNull(trainId) ? null : model.getTrains().get(trainId);
		if (Objects.isNull(train))
			return;
		train.shift((Integer) shiftSpinner.getValue());
		// The view is a snapshot, so it is rebuilt after the shift. update then focuses the first
		// train by id, so the moved train is selected again.
		ganttPanel.update(ModelTdsView.fromModel(model));
		ganttPanel.focusOnTrain(trainId);
	}
}
