/*
 * Cycles keyboard focus through a fixed copy of a component list, wrapping from last to first and
 * back, and ignores the container argument.
 */
package dorsano.layers;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.Vector;

public final class VectorFocusPolicy extends FocusTraversalPolicy
{
    private Vector components = null;

    public VectorFocusPolicy(Vector components)
    {
        super();
        this.components = new Vector(components.size());
        this.components.addAll(components);
    }
    
    public final Component getDefaultComponent(Container aContainer)
    {
        return (Component)components.get(0);
    }
    
    public final Component getLastComponent(Container aContainer)
    {
        return (Component)components.lastElement();
    }
    
    public final Component getFirstComponent(Container aContainer)
    {
        return (Component)components.get(0);
    }
    
    public final Component getComponentAfter(Container aContainer,
    Component aComponent)
    {
        // A component not in the list gives index -1, so focus moves to the first component; an
        // empty list makes the modulo throw.
        int index = components.indexOf(aComponent);
        index = (index + 1) % components.size();
        return (Component)components.get(index);
    }
    
    public final Component getComponentBefore(Container aContainer,
    Component aComponent)
    {
        // An unknown component gives index -1, which becomes -2 and wraps to the last component.
        int index = components.indexOf(aComponent);
        index = index - 1;
        if (index < 0) index = components.size() - 1;
        return (Component)components.get(index);
    }
}
