/*
 * Declares string-keyed get, put and remove of arbitrary objects for implementers.
 */
package unnamed;

public interface KeyValueStore
{
    Object get(String key);
    
    void put(String key, Object value);
    
    void remove(String key);
}
