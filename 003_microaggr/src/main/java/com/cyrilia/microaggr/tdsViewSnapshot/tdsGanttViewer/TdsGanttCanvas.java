/*
 * Draws a Gantt-style chart where each row is one TDS id of the current corridor and the
 * horizontal axis is time in seconds. update(TdsView) stores the snapshot, builds a map from TDS
 * id to location ids and focuses on a train, which builds a CorridorView and sorts that train's
 * locations. The no-argument update() then rebuilds one renderer per movement on the corridor's
 * TDS ids, recomputes the padded time window and repaints the canvas and its three header panels.
 * getXHeader, getYHeader and getCorner must have been called before update() runs on a non-empty
 * corridor, because update() calls update on each of them.
 */
package com.cyrilia.microaggr.tdsViewSnapshot.tdsGanttViewer;

import com.cyrilia.microaggr.model.TimeConversion;
import com.cyrilia.microaggr.tdsViewSnapshot.Conflict;
import com.cyrilia.microaggr.tdsViewSnapshot.TdsMovement;
import com.cyrilia.microaggr.tdsViewSnapshot.TdsView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;

public class TdsGanttCanvas extends JPanel
{
    /**
     * Reset to Y_HEADER_WIDTH + 30 on every update(); YHeader and XYCorner take their width from
     * it.
     */
    public int yHeaderWidth = 100; // readjusted later
    
    public static final Color defaultTrainColor = Color.DARK_GRAY;
    public static final int defaultUtilizationTransparency = 70;
    public static final int defaultConflictTransparency = 70;
    public static final int defaultTimingPointTransparency = 230;
    public static final Color defaultHighlightedTrainColor = Color.yellow;
    
    public static final int Y_HEADER_WIDTH = 100;
    public static final int X_HEADER_HEIGHT = 30;
    public static final int LEFT_MARGIN = 2;
    public static final int RIGHT_MARGIN = 5;
    public static final int TOP_MARGIN = 8;
    public static final int BOTTOM_MARGIN = 5;
    public static final int PLANNED_ACTUAL_OFFSET = 5;
    public static final int CRITICALITY_OFFSET = -3;
    public static final int CRITICALITY_STEP = 1;
    public static final int ANNOTATION_OFFSET = -5;
    public static final int LOCATION_OFFSET = 12;
    public static final int LOCATION_OFFSET_ALT = 6;
    /**
     * Pixels per row before yZoom is applied, so at BASE_YZOOM each row is 15 px tall.
     */
    public static final int yStep = 100;
    
    private static final Color CANVAS_COLOR_DARK = Color.BLACK;
    private static final Color CANVAS_COLOR_LIGHT = Color.WHITE;
    private static final Color DEFAULT_STOP_COLOR = fromHexStringToColor("FFD700");
    private static final Color DEFAULT_PASS_COLOR = fromHexStringToColor("B0E0E6");
    private static final Color DEFAULT_TP_BACK_COLOR =	fromHexStringToColor("DCDCDC");
    private static final Color DEFAULT_CONFLICT_COLOR = Color.RED;
    private static final Color GRID_COLOR_DARK = Color.GRAY;
    private static final Color GRID_COLOR_LIGHT = Color.GRAY;
    private static final Color LABEL_COLOR_DARK = Color.GRAY.brighter().brighter();
    private static final Color LABEL_COLOR_LIGHT = Color.BLACK;
    
    private Color canvasColor = CANVAS_COLOR_LIGHT;
    private Color gridColor = GRID_COLOR_LIGHT;
    private Color labelColor = LABEL_COLOR_LIGHT;
    private Color highlightedTrainColor = defaultHighlightedTrainColor;
    private Color stopColor = DEFAULT_STOP_COLOR;
    private Color passColor = DEFAULT_PASS_COLOR;
    private Color conflictColor = DEFAULT_CONFLICT_COLOR;
    private Color tpBackgroundColor = DEFAULT_TP_BACK_COLOR;

    /**
     * Vertical grid lines are 600 s apart; XHeader labels every X_GRID_LABEL_FREQ-th line, i.e.
     * every 1200 s.
     */
    private int xGridStepInSeconds = 600;
    protected static final int X_GRID_LABEL_FREQ = 2;

    /**
     * Pixels per second at zoom factor 1, so one hour spans 3600 * 0.15 = 540 px.
     */
    static final double BASE_XZOOM = 0.15;
    static final double BASE_YZOOM = 0.15;
    private double xZoom = BASE_XZOOM;
    private double yZoom = BASE_YZOOM;
    private double lineZoom = 1.0;
    
    /**
     * Both bounds are overwritten by computeMinMaxTime on each non-empty update().
     */
    private int maxTime = 0;
    private int minTime = 3600;

    private YHeader yHeader;
    private XHeader xHeader;
    private XYCorner xyCorner;

    private TdsView snapshot = null;
    /**
     * Holds one renderer per movement on the corridor's TDS ids; it is used both for painting and
     * for tooltip hit tests.
     */
    private List<TdsMovementRenderer> movementRenderers = Collections.EMPTY_LIST;
    private CorridorView corridorView = CorridorView.empty();
    private String highlightedTrain = null;
    /**
     * Per-train colour overrides, consulted by getColorForTrain before a movement's own colour.
     */
    private Map<String, Color> trainColors = new HashMap<>();
    private int conflictTransparency = defaultConflictTransparency;
    private int utilizationTransparency = defaultUtilizationTransparency;
    private int timingPointTransparency = defaultTimingPointTransparency;
    private boolean highlightSelectedTrain = false;
    
    private List<ConflictRenderer> conflictRenderers = new ArrayList<>();
    private List<CustomRenderer> customRenderers = new ArrayList<>();
    /**
     * For each TDS id, its distinct location ids in first-seen order, later reordered by
     * updateTdsToLocMap for the focused train.
     */
    private Map<String, List<String>> tdsIdToLocationsMap = new HashMap<>();


    /**
     * Parses an RRGGBB hex string, optionally prefixed by '#'.
     * @param str the hex string
     * @return the color, or null if the string cannot be parsed
     */
    public static Color fromHexStringToColor(String str)
    {
        // Any failure, such as a string shorter than six characters, non-hex digits or a null
        // argument, is caught and gives null. Characters after the sixth are ignored, and
        // "#102030" gives r=16, g=32, b=48.
        try
        {
            if(str.startsWith("#"))
                str = str.substring(1);
            int r = Integer.parseInt(str.substring(0,2), 16);
            int g = Integer.parseInt(str.substring(2,4), 16);
            int b = Integer.parseInt(str.substring(4,6), 16);
            return new Color(r, g, b);
        }
        catch(Exception ex)
        {
            return null;
        }
    }
    
    public TdsGanttCanvas()
    {
        initComponents();
       
        // The shared ToolTipManager is global, so the 15 ms initial delay also affects other
        // components. The placeholder text only registers the canvas; the actual text comes from
        // getToolTipText(MouseEvent).
        ToolTipManager.sharedInstance().setEnabled(true);  //Enable tool tips
        ToolTipManager.sharedInstance().registerComponent(this);  //Register this canvas for tool tips
        ToolTipManager.sharedInstance().setInitialDelay(15);
        setToolTipText("NONE");
    }
    
    private void initComponents() {
        // A single stretchable gap gives a default size of 400 x 300 until paintGrid sets an
        // explicit preferred size.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
        );
    }
    
    private Map<String, List<String>> initTdsToLocMap(TdsView snapshot)
    {
        Map<String, List<String>> map = new HashMap<>();

        for(List<TdsMovement> movList : snapshot.getViewPerTds().values())
            for(TdsMovement mov : movList)
            {
            	// The first movement of a TDS seeds its list with a copy of its own locations;
            	// later movements add only the ids that are not already present.
            	map.putIfAbsent(mov.getTdsId(), new ArrayList<>(mov.getLocationIds()));
            	for(String locId : mov.getLocationIds())
            	{
            		if(!map.get(mov.getTdsId()).contains(locId))
            			map.get(mov.getTdsId()).add(locId);
            	}
            }        
        return map;
    }
    
    private void updateTdsToLocMap(String trainId)
    {
        // The train must be present in getViewPerTrain, which focusOnTrain checks before calling
        // this.
        List<TdsMovement> movList = snapshot.getViewPerTrain().get(trainId);
        
        // Concatenates the train's location ids in movement order; indexOf then ranks each id by
        // its first occurrence.
        List<String> sortedLocations = new ArrayList<>();
        movList.forEach(mov -> {
            sortedLocations.addAll(mov.getLocationIds());
        });
        
        for(TdsMovement mov : movList)
        {
            // Ids the train never visits get indexOf -1 and move to the front, and the sort is
            // stable. For example, if the train visits A, B and then C, a list [C, X, A] becomes
            // [X, A, C].
            tdsIdToLocationsMap.get(mov.getTdsId()).sort(Comparator.comparing(locId -> sortedLocations.indexOf(locId)));
        }
    }

    
    /**
     * Replaces the whole snapshot. The location map is rebuilt from scratch here, so orderings
     * made by earlier focus calls are lost.
     */
    void update(TdsView snapshot)
    {
        this.snapshot = snapshot;
        
        tdsIdToLocationsMap = initTdsToLocMap(snapshot);
        
        // A new snapshot focuses on whichever train the map iterates first. If the snapshot has
        // no trains, the corridor view and movement renderers are cleared.
        if(!snapshot.getViewPerTrain().isEmpty())
            focusOnTrain(snapshot.getViewPerTrain().keySet().iterator().next());
        else
        {
            corridorView = CorridorView.empty();
            highlightedTrain = null;
            movementRenderers = Collections.EMPTY_LIST;
            repaint();
        }
    }
    
    /**
     * An unknown train id is ignored and leaves the current view unchanged.
     */
    void focusOnTrain(String trainId)
    {
        Map<String, List<TdsMovement>> viewPerTrains = snapshot.getViewPerTrain();
        if(viewPerTrains.containsKey(trainId))
        {
            corridorView = CorridorView.fromTrainMovements(trainId, viewPerTrains.get(trainId));
            highlightedTrain = trainId;
            updateTdsToLocMap(trainId);
            update();
        }
    }
    
    /**
     * Clears the highlighted train but leaves the location orderings as they are.
     */
    void focusOnCorridor(CorridorView corridorView)
    {
        this.corridorView = corridorView;
        highlightedTrain = null;
        update();
    }
    
    int tds2i(String tdsId)
    {
        return corridorView.tds2i(tdsId);
    }
    
    int tds2y(String tdsId)
    {
        return i2y(tds2i(tdsId));
    }
    
    /**
     * Gives the top pixel of row i; for example, with yZoom 0.15 and i = 2 it returns round(0.15 *
     * 2 * 100) + 8 = 38.
     */
    int i2y(int i)
    {
        return (int) Math.round(yZoom * i * yStep) + TOP_MARGIN;
    }
    
    /**
     * Maps minTime to LEFT_MARGIN; for example, with minTime 25200 and xZoom 0.15, time 28800 maps
     * to 540 + 2 = 542.
     */
    public int time2x(int time)
    {
        return (int) Math.round(xZoom * (time - minTime)) + LEFT_MARGIN;
    }

    public double getxZoom()
    {
        return xZoom;
    }

    public double getyZoom()
    {
        return yZoom;
    }
    
    public double getLineZoom()
    {
    	return lineZoom;
    }
    
	/**
	 * The factor always multiplies the base value and never the current zoom, so factor 2 gives
	 * 0.3 no matter what was set before.
	 */
	public void setxZoomFactor(double factor)
    {
        this.xZoom = BASE_XZOOM * factor;
        update();
    }

    public void setyZoomFactor(double factor)
    {
        this.yZoom = BASE_YZOOM * factor;
        update();
    }
    
    /**
     * Unlike the axis zooms, the factor is stored as given, with no base value applied.
     */
    public void setLineZoomFactor(double factor) {
		this.lineZoom = factor;
		update();
	}
    
    public Color getStopColor()
    {
        return stopColor;
    }
    
    public Color getPassColor()
    {
        return passColor;
    }
    
    public Color getConflictColor()
    {
        return conflictColor;
    }
    
    public void setTrainColors(Map<String, Color> trainColors)
    {
        // The map is kept by reference, and nothing is repainted until the next update or paint.
        this.trainColors = trainColors;
    }
    
    void showConflicts(Collection<Conflict> conflicts)
    {
        // Conflicts on TDS ids outside the corridor at call time are dropped; a later focus change
        // keeps this filtered list.
        conflictRenderers = conflicts.stream()
                .filter(cfl -> corridorView.getTdsIds().contains(cfl.getTdsId()))
                .map(cfl -> new ConflictRenderer(this, cfl)).collect(Collectors.toList());
        update();
    }
    
    /**
     * The order matters: the renderers must exist before computeMinMaxTime reads their times, and
     * the headers repaint from the resulting minTime and maxTime. With an empty corridor, only the
     * header width and background are set, and the old renderers remain in place.
     */
    protected final void update()
    {
    	yHeaderWidth = Y_HEADER_WIDTH + 30;
    	this.setBackground(canvasColor); 
    	
        if(corridorView.isEmpty())
            return;
        
        movementRenderers = getMovementRenderers();
        
        computeMinMaxTime();
        
        repaint();
        
        xHeader.update();
        yHeader.update();
        xyCorner.update();
    }
    
    private List<TdsMovementRenderer> getMovementRenderers()
    {
        List<TdsMovementRenderer> renderers = new ArrayList<>();
        
        for(String tdsId : corridorView.getTdsIds())
        {
            // Every corridor TDS id needs an entry in getViewPerTds, otherwise the stream call
            // fails.
            renderers.addAll(snapshot.getViewPerTds().get(tdsId).stream().map(mov -> new TdsMovementRenderer(this, mov)).collect(Collectors.toList()));
        }
        
        return renderers;
    }
    
    Color getColorForTrain(String trainId, Color colorFromMovement)
    {
        // The highlight colour wins only while highlighting is switched on. Otherwise a
        // trainColors entry is used, then the movement's colour, then dark gray.
        if(trainId.equals(highlightedTrain) && isHighlightSelectedTrain())
            return highlightedTrainColor;
        
        return trainColors.getOrDefault(trainId, Objects.nonNull(colorFromMovement) ? colorFromMovement : defaultTrainColor);
    }

    private void computeMinMaxTime()
    {

        // Pads 1800 s on each side; for example, starts from 28800 and ends up to 36000 give
        // minTime 27000 and maxTime 37800. With no renderers the window is 0 to 3600, and getAsInt
        // is reached only when the list is non-empty.
        minTime = movementRenderers.isEmpty() ? 0 : (movementRenderers.stream().mapToInt(rend -> rend.getMovement().getUtilizationStart()).min().getAsInt() - 1800);
        maxTime = movementRenderers.isEmpty() ? 3600 : (movementRenderers.stream().mapToInt(rend -> rend.getMovement().getUtilizationEnd()).max().getAsInt() + 1800);
    }

    private void paintGrid(Graphics2D g, int width, int height)
    {
        Stroke baseStroke = g.getStroke();
        List<Integer> allYs = new ArrayList<>();
        for(String tdsId : corridorView.getTdsIds())
        {
            int y = tds2y(tdsId);
            allYs.add(y);
            
            // Rows that have at least one location get a full-width background band; every
            // corridor TDS id needs an entry in the map.
            if(!tdsIdToLocationsMap.get(tdsId).isEmpty())
            {
                int h = i2y(tds2i(tdsId) + 1) - y;
                int x = LEFT_MARGIN;
                int w = width - RIGHT_MARGIN - x;

                g.setColor(tpBackgroundColor);
                Rectangle2D timingPointRectangle = new Rectangle2D.Float(x, y, w, h);
                g.fill(timingPointRectangle);  
            }
        }
        // Adds the bottom edge of the last row, so n rows get n + 1 horizontal lines.
        allYs.add(i2y(corridorView.size()));
        
        g.setColor(gridColor);
        allYs.forEach(yy -> g.drawLine(LEFT_MARGIN, yy, width - RIGHT_MARGIN, yy));
        
        float[] f = new float[1];
        f[0] = 5f;
        // Draws dashed lines, 5 px on and 5 px off, for the time grid only; the base stroke is
        // restored afterwards.
        g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1f, f, 1f));
        
        // Rounds out to whole hours with extra margin. With minTime 27000, floorDiv gives 7, so
        // the grid starts at 6 * 3600 = 21600; with maxTime 37800, floorDiv gives 10, so it ends
        // at 12 * 3600 = 43200.
        int aMinTime = (Math.floorDiv(minTime, 3600) - 1) * 3600;
        int aMaxTime = (2 + Math.floorDiv(maxTime, 3600)) * 3600;
        
        for(int s = aMinTime; s <= aMaxTime; s += xGridStepInSeconds)
        {
            int x_zoomed = time2x(s);
            g.drawLine(x_zoomed, TOP_MARGIN, x_zoomed, height - BOTTOM_MARGIN);
        }
        g.setStroke(baseStroke);
        
        // width covers 26 hours
        setPreferredSize(new Dimension(LEFT_MARGIN + RIGHT_MARGIN + (int) (93600.0 * xZoom),
                TOP_MARGIN + (BOTTOM_MARGIN + i2y(corridorView.size()))));
    }
    
    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        
        //First paint the grid
        paintGrid(g2d, getWidth(), getHeight());
        // Movements are painted over the grid, custom renderers over the movements, and conflicts
        // on top of everything.
        movementRenderers.forEach(mr -> mr.paintComponent(g2d));
        customRenderers.forEach(cr -> cr.paintComponent(this, g2d));
        conflictRenderers.forEach(cr -> cr.paintComponent(g2d));
    }
    
    public int getUtilizationTransparency()
    {
        return utilizationTransparency;
    }
    
    public int getConflictTransparency()
    {
        return conflictTransparency;
    }

    public int getTimingPointTransparency()
    {
        return timingPointTransparency;
    }
    
    public boolean isHighlightSelectedTrain()
    {
        return highlightSelectedTrain;
    }

    public void setHighlightSelectedTrain(boolean highlightSelectedTrain)
    {
        this.highlightSelectedTrain = highlightSelectedTrain;
        update();
    }
    
    public void setHighlightedTrain(String highlightedTrain)
    {
        this.highlightedTrain = highlightedTrain;
        update();
    }
    
    void addCustomRenderers(CustomRenderer ... crs)
    {
        // Appends without repainting, and the same renderer can be added more than once.
        customRenderers.addAll(Arrays.asList(crs));
    }
    
    @Override
    public String getToolTipText(MouseEvent event)
    {
       // Returns the descriptor of the first renderer in list order that contains the point; null
       // shows no tooltip.
       for(TdsMovementRenderer movRend : movementRenderers)
       {
           if(movRend.contains(event.getPoint()))
               return movRend.getDescriptor();
       }
        
        return null;
    }
    
     class XHeader extends JPanel
    {
        public void update()
        {
            repaint();
        }

        @Override
        public Dimension getPreferredSize() {
            // Takes the canvas's preferred width so its labels line up with the grid lines drawn
            // by the same time2x mapping.
            return new Dimension((int) TdsGanttCanvas.this.getPreferredSize().getWidth(), TdsGanttCanvas.X_HEADER_HEIGHT);
        }

        @Override
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            setBackground(canvasColor);
            
            // Uses the same hour-aligned range as paintGrid, so there is one candidate label per
            // grid line.
            int aMinTime = (Math.floorDiv(minTime, 3600) - 1) * 3600;
            int aMaxTime = (2 + Math.floorDiv(maxTime, 3600)) * 3600;
            
            g.setColor(labelColor);
            for(int s = aMinTime; s <= aMaxTime; s += TdsGanttCanvas.this.xGridStepInSeconds)
            {
                int x_zoomed = time2x(s);
                String hhmmss = TimeConversion.secToHHMMSS(s);
                // Labels only multiples of 1200 s. For example, s = 22800 divides by 1200 exactly,
                // while s = 22200 leaves a remainder of 600 and gets no label; text is drawn with
                // its baseline at y = 15.
                if(Math.IEEEremainder(s, TdsGanttCanvas.this.xGridStepInSeconds * X_GRID_LABEL_FREQ) == 0)
                    g.drawString(hhmmss, x_zoomed, 15);
            }
        }
    }
    
    class YHeader extends JPanel
    {
        public void update()
        {
            repaint();
        }

        @Override
        public Dimension getMinimumSize() {
            return new Dimension(TdsGanttCanvas.this.yHeaderWidth, (int) TdsGanttCanvas.this.getPreferredSize().getHeight());
        }

        @Override
        public Dimension getPreferredSize()
        {
            return new Dimension(TdsGanttCanvas.this.yHeaderWidth, (int) TdsGanttCanvas.this.getPreferredSize().getHeight());
        }
        
        
        @Override
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            setBackground(canvasColor);
            
            g.setColor(labelColor);
            for(String tdsId : corridorView.getTdsIds())
            {
                int i = tds2i(tdsId);
                int xs = LEFT_MARGIN;
                // Gives the vertical centre of the row. For example, with yZoom 0.15 and i = 2,
                // floorDiv(38 + 53, 2) = 45.
                int ys = Math.floorDiv((i2y(i) + i2y(i + 1)), 2);
                String str = tdsId;
               // The label is the TDS id followed by its comma-joined location ids; an id missing
               // from the map gets an empty list.
               str += " " + String.join(",", tdsIdToLocationsMap.getOrDefault(tdsId, Collections.emptyList()));
                g.drawString(str, xs, ys);
            }
        }
    }
    
     /**
      * Fills the corner cell above the row labels with the canvas colour, sized to match both
      * headers.
      */
     class XYCorner extends JPanel
    {
        public void update()
        {
            repaint();
        }

        @Override
        public Dimension getMinimumSize() {
            return new Dimension(TdsGanttCanvas.this.yHeaderWidth, TdsGanttCanvas.X_HEADER_HEIGHT);
        }
        
        @Override
        public Dimension getPreferredSize() {
            return new Dimension(TdsGanttCanvas.this.yHeaderWidth, TdsGanttCanvas.X_HEADER_HEIGHT);
        }
        
        @Override
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            setBackground(canvasColor);
        }
    }

    YHeader getYHeader()
    {
        // Each call creates a new panel and replaces the field, so only the most recently returned
        // header is refreshed by update(); the same holds for getXHeader and getCorner.
        yHeader = new YHeader();
        return yHeader;
    }
    
    XHeader getXHeader()
    {   
        xHeader = new XHeader();
        return xHeader;
    }

    XYCorner getCorner()
    {
        xyCorner = new XYCorner();
        return xyCorner;
    }
}
