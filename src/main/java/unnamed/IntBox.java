/*
 * Holds one mutable int in a package-private field for sharing by reference.
 */
package unnamed;

final class IntBox
{
    int value;
}
