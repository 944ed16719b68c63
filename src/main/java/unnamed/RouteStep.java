package unnamed;

/**
 * A route step starts with an empty entries array, not null.
 */
final class RouteStep {

    int count;
    ItemData[] entries = new ItemData[0];
}
