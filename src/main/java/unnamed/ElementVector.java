package unnamed;

import java.util.Vector;

/**
 * A Vector that can hand out its elements as a new array.
 */
public final class ElementVector extends Vector
{
    public final Object[] toObjectArray()
    {
        // Sized to the current count; an empty vector gives a zero-length array.
        Object[] array = new Object[size()];
        copyInto(array);
        return array;
    }
}
