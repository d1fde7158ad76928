/*
 * Lays out a container's children left to right at their preferred sizes, wrapping to a new row
 * when the next child plus padding would pass the container's width. preferredLayoutSize replays
 * the same walk to report the space used, and the minimum size equals it.
 */
package torteza.ide.views;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

/**
 * Library layout. Wrap nodes.
 * 
 */
public class LibraryLayoutManager
    implements LayoutManager
{
    private int paddingX;
    private int paddingY;
    
    public LibraryLayoutManager(
        int paddingX, 
        int paddingY)
    {
        this.paddingX = paddingX;
        this.paddingY = paddingY;
    }

    public void addLayoutComponent(String name, Component comp) { }

    public void removeLayoutComponent(Component comp) { }

    public Dimension preferredLayoutSize(Container parent)
    {
        Component[] children = parent.getComponents();
        
        int x = paddingX;
        int y = paddingY;
        int maxY = 0;
        int maxX = parent.getWidth();
        
        for (int i = 0; i < children.length; i++)
        {
            Component child = children[i];
            
            // Width is at least the container's width, widened to fit the widest child with
            // padding on both sides.
            if (paddingX + child.getPreferredSize().width + paddingX > maxX)
            {
                maxX = paddingX + child.getPreferredSize().width + paddingX;
            }
            
            // Example with padding 5, width 100 and children 40 by 30: the first two go at x 5 and
            // 50, the third needs 95 + 40 + 5 = 140 and wraps to x 5, y 40.
            if (x + child.getPreferredSize().width + paddingX > parent.getWidth())
            {
                x = paddingX;
                y += child.getPreferredSize().height + paddingY;
            }
            
            if (y + child.getPreferredSize().height + paddingY > maxY)
            {
                // The height reaches the bottom of the lowest child plus one padding, e.g. 40 + 30
                // + 5 = 75 in the example above.
                maxY = y + child.getPreferredSize().height + paddingY;
            }
            
            x += child.getPreferredSize().width + paddingX;
        }
        
        return new Dimension(maxX, maxY);
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        return preferredLayoutSize(parent);
    }

    public void layoutContainer(Container parent)
    {
        Component[] children = parent.getComponents();
        
        int x = paddingX;
        int y = paddingY;
        
        for (int i = 0; i < children.length; i++)
        {
            Component child = children[i];
            
            // The row step uses the height of the child that wraps.
            if (x + child.getPreferredSize().width + paddingX > parent.getWidth())
            {
                x = paddingX;
                y += child.getPreferredSize().height + paddingY;
            }
            
            // Children always get their preferred size; the layout never shrinks or stretches
            // them.
            child.setSize(child.getPreferredSize());
            child.setLocation(x, y);
            x += child.getPreferredSize().width + paddingX;
        }
    }
}
