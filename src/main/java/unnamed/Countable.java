/*
 * Contract for widgets that report, toggle, advance and pace their own scrolling.
 */
package unnamed;

public interface Countable {
    boolean canScroll();
    void setScrolling(boolean value);
    void scroll();
    void setScrollSpeed(int value);
}
