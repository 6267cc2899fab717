package com.cyrilia.microaggr.tdsViewSnapshot.tdsGanttViewer;

import com.cyrilia.microaggr.tdsViewSnapshot.TdsView;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * A panel showing a TDS view as a Gantt chart: one row per tds of the corridor of the selected
 * train, time on the x axis. A bar on top chooses the train, the zoom, the highlighting of the
 * selected train and opens the list of conflicts.
 */
public class TdsGanttPanel extends JPanel {

	private final TdsGanttCanvas canvas = new TdsGanttCanvas();
	private final JComboBox<String> trainCombo = new JComboBox<>();
	private final JCheckBox highlightCB = new JCheckBox("highlight train");
	/**
	 * Both zooms range from 0.1 to 20 in steps of 0.1, starting at 1.
	 */
	private final JSpinner xZoomSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.1, 20.0, 0.1));
	private final JSpinner yZoomSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.1, 20.0, 0.1));
	private final JButton conflictsButton = new JButton("conflicts...");
	private final JScrollPane scrollPane = new JScrollPane();

	private TdsView view = null;
	private ConflictsFrame conflictsFrame = null;
	/** true while the train list is refilled, so that its selection events are ignored */
	private boolean fillingTrains = false;

	public TdsGanttPanel() {
		initComponents();
	}

	private void initComponents() {
		setLayout(new BorderLayout());

		JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEADING));
		bar.add(new JLabel("train"));
		bar.add(trainCombo);
		bar.add(highlightCB);
		bar.add(new JLabel("x zoom"));
		bar.add(xZoomSpinner);
		bar.add(new JLabel("y zoom"));
		bar.add(yZoomSpinner);
		bar.add(conflictsButton);
		add(bar, BorderLayout.NORTH);

		// The headers must exist before the canvas is first updated.
		scrollPane.setViewportView(canvas);
		scrollPane.setColumnHeaderView(canvas.getXHeader());
		scrollPane.setRowHeaderView(canvas.getYHeader());
		scrollPane.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, canvas.getCorner());
		// Scroll steps in pixels.
		scrollPane.getHorizontalScrollBar().setUnitIncrement(20);
		scrollPane.getVerticalScrollBar().setUnitIncrement(10);
		add(scrollPane, BorderLayout.CENTER);

		// The canvas works out its size while painting: relayout the scroll pane when it changes.
		canvas.addPropertyChangeListener("preferredSize",
				evt -> SwingUtilities.invokeLater(() -> scrollPane.revalidate()));

		// A null item only occurs when the list is empty, and it leaves the canvas as it is.
		trainCombo.addActionListener(evt -> {
			if (!fillingTrains && Objects.nonNull(trainCombo.getSelectedItem()))
				canvas.focusOnTrain((String) trainCombo.getSelectedItem());
		});
		highlightCB.addActionListener(evt -> canvas.setHighlightSelectedTrain(highlightCB.isSelected()));
		xZoomSpinner.addChangeListener(evt -> canvas.setxZoomFactor((Double) xZoomSpinner.getValue()));
		yZoomSpinner.addChangeListener(evt -> canvas.setyZoomFactor((Double) yZoomSpinner.getValue()));
		conflictsButton.addActionListener(evt -> showConflicts());
		conflictsButton.setEnabled(false);
	}

	/**
	 * Shows a new view, focused on the corridor of its first train (by id).
	 */
	public void update(TdsView view) {
		this.view = view;
		// The open conflicts list belongs to the previous view, and its conflicts may no longer
		// hold.
		closeConflictsFrame();
		canvas.update(view);

		List<String> trainIds = new ArrayList<>(view.getViewPerTrain().keySet());
		// A null comparator means natural String order, so the first train is the lowest id.
		trainIds.sort(null);
		// Replacing the model can change the selection and fire the combo's action. The flag stops
		// that from focusing the canvas mid-refill. The single focus comes after.
		fillingTrains = true;
		trainCombo.setModel(new DefaultComboBoxModel<>(trainIds.toArray(new String[0])));
		fillingTrains = false;
		// An empty view leaves the list empty and the selection null.
		if (!trainIds.isEmpty())
			focusOnTrain(trainIds.get(0));
		// Disabled until a first view exists, since showConflicts reads the view.
		conflictsButton.setEnabled(true);
		scrollPane.revalidate();
		repaint();
	}

	/**
	 * Shows the corridor of a train of the current view; an unknown id changes nothing.
	 */
	public void focusOnTrain(String trainId) {
		// the selection fires the combo's action, which focuses the canvas
		trainCombo.setSelectedItem(trainId);
	}

	/**
	 * @return the id of the train whose corridor is shown, or null
	 */
	String getSelectedTrainId() {
		// Null when the current view has no trains.
		return (String) trainCombo.getSelectedItem();
	}

	public void addCustomRenderers(CustomRenderer... crs) {
		canvas.addCustomRenderers(crs);
		canvas.repaint();
	}

	/**
	 * To be called when the window holding this panel closes: closes the list of conflicts.
	 */
	public void onPanelClosing() {
		closeConflictsFrame();
	}

	private void showConflicts() {
		closeConflictsFrame();
		// Conflicts are searched again on the current view each time. The previous window is
		// closed first, so at most one is open.
		conflictsFrame = new ConflictsFrame(canvas, view.searchConflicts());
		conflictsFrame.setLocationRelativeTo(this);
		conflictsFrame.setVisible(true);
	}

	private void closeConflictsFrame() {
		if (Objects.nonNull(conflictsFrame)) {
			conflictsFrame.dispose();
			conflictsFrame = null;
		}
	}
}
