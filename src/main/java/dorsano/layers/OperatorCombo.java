/*
 * Lets the user pick a comparison operator for a filter field and lays the operator box out
 * between the field's label or button and its text field. The combo shows the short symbols, and
 * the tooltip shows the long label at the same index, so the two arrays must stay aligned. Picking
 * the between operator splits the text field into two boxes. Picking any other operator removes
 * the second box and restores the saved width.
 */
package dorsano.layers;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import javax.swing.JComboBox;

public final class OperatorCombo extends JComboBox implements ActionListener
{
    private FilterField filterField = null;
    /**
     * Indexes 0 to 7 here match operatorLabels one to one, and actionPerformed treats index 3 as
     * between.
     */
    public static String[] operators = {"=", ">", "<", "><", ">=", "<=", "!=", "~"};
    private static String[] operatorLabels = {"Equal", "Greater", "Less", "Between(inclusive)",
    "Equal or greater", "Equal or less", "Not equal", "Like"};
    
    private FontRenderContext fontContext = null;
    private Rectangle2D stringBounds = null;
    
    public int selectedIndex = 0;
    
    public OperatorCombo(FilterField filterField)
    {
        super(operators);
        this.filterField = filterField;
        
        // Layout needs the filter layer's graphics, so it is skipped while no filter layer is
        // attached; updateLayout can be called again later.
        if (filterField.filterLayer != null) updateLayout();
        setForeground(filterField.label.getForeground());
        setBackground(filterField.label.getBackground());
        setFont(filterField.label.getFont());
        setToolTipText(operatorLabels[selectedIndex]);
        
        addActionListener(this);
    }
    
    public final void updateLayout()
    {
        Graphics2D g2d = (Graphics2D)filterField.filterLayer.getGraphics();
        if (g2d == null) return;
        
        fontContext = g2d.getFontRenderContext();
        Font labelFont = filterField.filterLayer.font;
        int maxOpLength = 0;

        for (int i = 0; i < operators.length; i++)
        {
            stringBounds = labelFont.getStringBounds(operators[i], fontContext);
            // The box is three times as wide as the widest symbol, so a symbol 14 pixels wide
            // gives a 42-pixel box.
            int lng = 3 * (int)stringBounds.getWidth();
            if (lng > maxOpLength)
            {
                maxOpLength = lng;
            }
        }

        // The last filter field is anchored to its button and every other one to its label. Either
        // way the combo starts 5 pixels right of the anchor and the text field starts 15 plus the
        // box width past it, which leaves a 10-pixel gap.
        if (filterField.filterLayer.docsLayer.filterFields.size() > 0 &&
                filterField == filterField.filterLayer.docsLayer.filterFields.lastElement())
        {
            setBounds(filterField.button.getX() + filterField.button.getWidth() + 5,//x
                    filterField.button.getY(),//y
                    maxOpLength, //width
                    filterField.textField.getHeight()); //height

            filterField.textField.setLocation(filterField.button.getX() + filterField.button.getWidth() + 15 + maxOpLength,
                    filterField.textField.getY());
        }
        else
        {
            setBounds(filterField.label.getX() + filterField.label.getWidth() + 5, //x
                    filterField.label.getY() - 1, //y
                    maxOpLength, //width
                    filterField.textField.getHeight()); //height

            filterField.textField.setLocation(filterField.label.getX() + filterField.label.getWidth() + 15 + maxOpLength,
                    filterField.textField.getY());
      
            stringBounds = labelFont.getStringBounds(filterField.name, fontContext);
        }
    } 
    
    public final void actionPerformed(ActionEvent e)
    {
        selectedIndex = getSelectedIndex();
        setToolTipText(operatorLabels[selectedIndex]);
        
        if (selectedIndex == 3) //between
        {
           // Chosen again while selected: the second box is already there.
           if (filterField.filterTextField != null) return;
           // textFieldWidth saves the full width so it can be restored later. The field is then halved
           // minus 2 to make room for the second box, so a width of 200 becomes 98.
           filterField.textFieldWidth = filterField.textField.getWidth();
           filterField.textField.setSize(filterField.textField.getWidth()/2 - 2, filterField.textField.getHeight());
           filterField.createFilterTextField();
        }
        else
        {
            // Only acts if a second box exists, and restores the width saved when between was
            // chosen.
            if (filterField.filterTextField != null) 
            {
                filterField.textField.setSize(filterField.textFieldWidth, filterField.textField.getHeight());
                filterField.removeFilterTextField();
            }
        }
    }
}
