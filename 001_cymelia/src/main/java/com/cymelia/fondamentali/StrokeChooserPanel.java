/*
 * Lets the user edit a java.awt.BasicStroke in a Swing panel with a width field, a miter-limit
 * field, a comma-separated dash field and two radio groups, one for the end cap and one for the
 * line join. The constructor that takes a stroke loads the localized labels and copies the given
 * stroke, or a width-1 default. It then writes that stroke's values into the controls. Later,
 * getSelectedStroke reads the controls back, parses them, builds a new stroke and stores it in the
 * shared stroke field. Between these two steps the text fields are the only state, so typed input
 * is checked only when getSelectedStroke runs.
 */
package com.cymelia.fondamentali;

import com.cymelia.main.TrenoMain;

import java.awt.BasicStroke;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class StrokeChooserPanel extends JPanel{
    
    private JComboBox selector;
    /**
     * Holds the last stroke shown or built. getSelectedStroke returns it unchanged when the width
     * or miter-limit text fails to parse. The no-argument constructor leaves it null.
     */
    private BasicStroke stroke;
    
    /**
     * Localized strings. Only the stroke-taking constructor assigns this, so after the no-argument
     * constructor it stays null and the controls keep the placeholder texts from initComponents.
     */
    private ResourceBundle testi;
    
    /**
     * Builds the controls with placeholder labels, empty text fields and the default selections
     * (butt cap, bevel join), and sets no stroke.
     */
    public StrokeChooserPanel(){
        this.initComponents();        
    }
    
    public StrokeChooserPanel(BasicStroke current){      
        
        // The bundle must exist and its VersioneProgramma entry must equal
        // TrenoMain.versioneProgramma. Otherwise the whole JVM exits with status 0 before any
        // control is built.
        try{
            testi=ResourceBundle.getBundle("com.cymelia.fondamentali.charteditor.testi",TrenoMain.lingua);
            if(!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))System.exit(0);
        }
        catch(MissingResourceException mre){
            System.exit(0);
        } 
               
        // Has to run before the label texts below are set, because it creates every label and
        // radio button they refer to.
        this.initComponents();
        
        jLabelWidth.setText(testi.getString("StrokeChooser.spessore"));
        jRadioCapButt.setText(testi.getString("StrokeChooser.tratteggioSmussato"));
        jRadioCapRound.setText(testi.getString("StrokeChooser.tratteggioArrotondato"));
        jRadioCapSquare.setText(testi.getString("StrokeChooser.tratteggioSquadrato"));
        jRadioJoinBevel.setText(testi.getString("StrokeChooser.unioneSmussato"));
        jRadioJoinMiter.setText(testi.getString("StrokeChooser.unioneAngolo"));
        jRadioJoinRound.setText(testi.getString("StrokeChooser.unioneArrotondato"));
        jLabelMiterLimit.setText(testi.getString("StrokeChooser.limiteAngolo"));
        jLabelDash.setText(testi.getString("StrokeChooser.dash"));
        
        // A null input gives a width-1 stroke with BasicStroke's defaults. Otherwise a new stroke
        // is built from every property of current, phase included, so the panel never holds the
        // caller's own instance.
        if(current==null) {
            stroke=new BasicStroke(1);
        }
        else {            
            stroke=new BasicStroke(current.getLineWidth(), current.getEndCap(), current.getLineJoin(), current.getMiterLimit(), current.getDashArray(), current.getDashPhase());            
        }                
        
        // Numbers are shown through Float.toString, so a width of 1 appears as 1.0.
        this.jTextWidth.setText(Float.toString(stroke.getLineWidth()));
        this.jTextMeterLimit.setText(Float.toString(stroke.getMiterLimit()));
        // Dash values are joined with ", " and the trailing separator is cut off. For example, {4,
        // 2} first gives "4.0, 2.0, " and then "4.0, 2.0". This is the same comma format that
        // getSelectedStroke splits on.
        if(stroke.getDashArray()!=null) {
            float[] dash=stroke.getDashArray();
            String dashText="";
            for (int x=0;x<dash.length;x++) {
                dashText+=Float.toString(stroke.getDashArray()[x])+", ";
            }            
            dashText=dashText.substring(0,dashText.length()-2);
            this.jTextDash.setText(dashText);
        }
        else {
            this.jTextDash.setText("");
        }
        // Selects the radio button for the stroke's cap. A value outside the three constants
        // leaves the butt selection set by initComponents.
        switch (stroke.getEndCap() ) {
            case BasicStroke.CAP_BUTT:
                this.jRadioCapButt.setSelected(true);
                break;
            case BasicStroke.CAP_ROUND:
                this.jRadioCapRound.setSelected(true);
                break;
            case BasicStroke.CAP_SQUARE:
                this.jRadioCapSquare.setSelected(true);
                break;
            default:
        }            
        // Selects the join radio the same way. An unmatched value leaves bevel selected.
        switch (stroke.getLineJoin() ) {
            case BasicStroke.JOIN_MITER:
                this.jRadioJoinMiter.setSelected(true);
                break;
            case BasicStroke.JOIN_ROUND:
                this.jRadioJoinRound.setSelected(true);
                break;
            case BasicStroke.JOIN_BEVEL:
                this.jRadioJoinBevel.setSelected(true);
                break;
            default:
        }            
        
    }
    
    protected final JComboBox getSelector() {
        return this.selector;
    }
    
    /**
     * Parses the controls into a new BasicStroke, stores it in stroke and returns it. Width and
     * miter limit are trimmed before parsing. If either fails to parse, or BasicStroke rejects the
     * values (for example a negative width), the exception is swallowed and the previous stroke is
     * returned. That previous stroke is null after the no-argument constructor.
     */
    @SuppressWarnings("empty-statement")
    public BasicStroke getSelectedStroke() {
        try {
            float width=Float.parseFloat(this.jTextWidth.getText().trim());
            // The ButtonGroup keeps at most one cap radio selected, so at most one of the two
            // checks below changes the value, and butt is the fallback.
            int capType=BasicStroke.CAP_BUTT;
            if(jRadioCapRound.isSelected()) capType = BasicStroke.CAP_ROUND;
            if(jRadioCapSquare.isSelected()) capType = BasicStroke.CAP_SQUARE;
            
            // Joins follow the same scheme, with bevel as the fallback.
            int joinType=BasicStroke.JOIN_BEVEL;
            if(jRadioJoinMiter.isSelected()) joinType = BasicStroke.JOIN_MITER;
            if(jRadioJoinRound.isSelected()) joinType = BasicStroke.JOIN_ROUND;

            float miterLimit=Float.parseFloat(this.jTextMeterLimit.getText().trim());
            // The dash field is parsed on its own: an unparsable entry drops the whole dash array
            // rather than failing the stroke. An empty field splits into one empty string, whose
            // parse throws, so it also gives a solid line with a null dash.
            float dash[]=null;
            try {
                String dashText=jTextDash.getText();
                String[] s=dashText.split(",");
                dash=new float[s.length];
                for (int x=0;x<s.length;x++) {
                    dash[x]=Float.parseFloat(s[x].trim());
                }
            }
            catch (NumberFormatException nfe) {
                dash=null;
            }            
            // Phase 0 is always passed here, so a phase copied from the constructor's stroke does
            // not reach the result.
            stroke=new BasicStroke(width,capType, joinType, miterLimit, dash, 0);
        }
        catch (Exception e) {};
        return stroke;
    }
    
    // <editor-fold defaultstate="collapsed" desc="Dinamicamente generato">                          
    private void initComponents() {

        // The two ButtonGroups make the three cap radios and the three join radios each mutually
        // exclusive.
        buttonGroupCAP = new javax.swing.ButtonGroup();
        buttonGroupJOIN = new javax.swing.ButtonGroup();
        jLabelWidth = new javax.swing.JLabel();
        jTextWidth = new javax.swing.JTextField();
        jRadioCapButt = new javax.swing.JRadioButton();
        jRadioCapRound = new javax.swing.JRadioButton();
        jRadioCapSquare = new javax.swing.JRadioButton();
        jRadioJoinBevel = new javax.swing.JRadioButton();
        jRadioJoinMiter = new javax.swing.JRadioButton();
        jRadioJoinRound = new javax.swing.JRadioButton();
        jLabelMiterLimit = new javax.swing.JLabel();
        jTextMeterLimit = new javax.swing.JTextField();
        jLabelDash = new javax.swing.JLabel();
        jTextDash = new javax.swing.JTextField();

        // Placeholder texts, which the stroke-taking constructor replaces with strings from the
        // resource bundle.
        jLabelWidth.setText("jLabel1");

        buttonGroupCAP.add(jRadioCapButt);
        // Butt here and bevel below start selected. This matches the fallbacks in
        // getSelectedStroke, so each group always has a selection.
        jRadioCapButt.setSelected(true);
        jRadioCapButt.setText("jRadioButton1");

        buttonGroupCAP.add(jRadioCapRound);
        jRadioCapRound.setText("jRadioButton2");

        buttonGroupCAP.add(jRadioCapSquare);
        jRadioCapSquare.setText("jRadioButton3");

        buttonGroupJOIN.add(jRadioJoinBevel);
        jRadioJoinBevel.setSelected(true);
        jRadioJoinBevel.setText("jRadioButton4");

        buttonGroupJOIN.add(jRadioJoinMiter);
        jRadioJoinMiter.setText("jRadioButton5");

        buttonGroupJOIN.add(jRadioJoinRound);
        jRadioJoinRound.setText("jRadioButton6");

        jLabelMiterLimit.setText("jLabel2");

        jLabelDash.setText("jLabel1");

        // Horizontally, each cap radio sits in the same row as a join radio, with a stretchable
        // gap between them. The width and miter-limit fields have a fixed preferred width of 100.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jRadioCapButt)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 194, Short.MAX_VALUE)
                        .addComponent(jRadioJoinBevel))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jRadioCapRound)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jRadioJoinMiter))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jRadioCapSquare)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jRadioJoinRound))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabelWidth)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jTextWidth, javax.swing.GroupLayout.PREFERRED_SIZE, 100, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabelMiterLimit)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jTextMeterLimit, javax.swing.GroupLayout.PREFERRED_SIZE, 100, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabelDash)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jTextDash)))
                        .addGap(0, 0, Short.MAX_VALUE))))
        );
        // Vertically, the rows run width, then the three cap/join rows, then miter limit, then
        // dash, each row aligned on its baseline.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelWidth)
                    .addComponent(jTextWidth, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioCapButt)
                    .addComponent(jRadioJoinBevel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioCapRound)
                    .addComponent(jRadioJoinMiter))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioCapSquare)
                    .addComponent(jRadioJoinRound))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelMiterLimit)
                    .addComponent(jTextMeterLimit, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelDash)
                    .addComponent(jTextDash, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>                        

    // Variables declaration - do not modify                     
    private javax.swing.ButtonGroup buttonGroupCAP;
    private javax.swing.ButtonGroup buttonGroupJOIN;
    private javax.swing.JLabel jLabelDash;
    private javax.swing.JLabel jLabelMiterLimit;
    private javax.swing.JLabel jLabelWidth;
    /**
     * The three cap radios are set by the constructor's switch and read by getSelectedStroke.
     */
    private javax.swing.JRadioButton jRadioCapButt;
    private javax.swing.JRadioButton jRadioCapRound;
    private javax.swing.JRadioButton jRadioCapSquare;
    /**
     * The join radios follow the same pattern as the cap radios above.
     */
    private javax.swing.JRadioButton jRadioJoinBevel;
    private javax.swing.JRadioButton jRadioJoinMiter;
    private javax.swing.JRadioButton jRadioJoinRound;
    /**
     * Holds comma-separated dash lengths such as "4.0, 2.0"; an empty field means no dash.
     */
    private javax.swing.JTextField jTextDash;
    /**
     * Holds the miter-limit text, which is trimmed and parsed with Float.parseFloat.
     */
    private javax.swing.JTextField jTextMeterLimit;
    /**
     * Holds the width text. If it fails to parse, getSelectedStroke returns the previous stroke.
     */
    private javax.swing.JTextField jTextWidth;
    // End of variables declaration                                                          
}
