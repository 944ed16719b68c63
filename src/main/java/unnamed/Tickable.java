/*
 * Declares a single no-argument tick method for implementers to supply.
 */
package unnamed;

public interface Tickable { void tick(); }
