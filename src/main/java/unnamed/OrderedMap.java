package unnamed;

import java.util.Hashtable;

/**
 * Insertion-ordered map: indexes holds each key's position in keyList and valueList, and the two
 * lists must stay the same length and order.
 */
public final class OrderedMap
{
    private Hashtable values = new Hashtable();
    public Hashtable indexes = new Hashtable();
    public ElementVector keyList = new ElementVector();
    private ElementVector valueList = new ElementVector();
    private Object[] keyArrayCache;
    private Object[] valueArrayCache;

    public final synchronized void clear()
    {
        values.clear();
        indexes.clear();
        keyList.removeAllElements();
        valueList.removeAllElements();
        keyArrayCache = null;
        valueArrayCache = null;
    }

    /**
     * Removing first moves a re-put key to the end instead of leaving it at its old position.
     */
    public final synchronized void put(Object key, Object value)
    {
        // Remove existing key first
        remove(key);

        // Add to key list
        keyList.addElement(key);

        // Add to value list
        valueList.addElement(value);

        // Store index for fast lookup
        indexes.put(key, new Integer(keyList.size() - 1));

        // Store in direct value map
        values.put(key, value);

        // Invalidate cached arrays
        keyArrayCache = null;
        valueArrayCache = null;
    }

    /**
     * The cached arrays are reset even when the key was absent.
     */
    public final synchronized void remove(Object key)
    {
        Integer index;
        if((index = (Integer)indexes.get(key)) != null)
        {
            // Remove from key list
            keyList.removeElementAt(index.intValue());

            // Remove from value list
            valueList.removeElementAt(index.intValue());

            // Remove from value map
            values.remove(key);

            // Remove from index map
            indexes.remove(key);

            // Shift remaining indexes
            for(int idx = index.intValue(); idx < keyList.size(); idx++)
            {
                Object k = keyList.elementAt(idx);
                indexes.put(k, new Integer(idx));
            }
        }

        // Invalidate cached arrays
        keyArrayCache = null;
        valueArrayCache = null;
    }

    /**
     * Reads the list directly without locking, unlike put and remove.
     */
    public final Object valueAt(int index)
    {
        return valueList.elementAt(index);
    }

    public final Object get(Object key)
    {
        return values.get(key);
    }

    /**
     * The cached array is returned as is, so a caller that writes into it changes what later
     * callers see, until the next put, remove or clear.
     */
    public final synchronized Object[] keyArray()
    {
        if(keyArrayCache == null)
        {
            keyArrayCache = keyList.toObjectArray();
        }
        return keyArrayCache;
    }

    public final synchronized Object[] valueArray()
    {
        if(valueArrayCache == null)
        {
            valueArrayCache = valueList.toObjectArray();
        }
        return valueArrayCache;
    }
}
