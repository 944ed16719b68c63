package unnamed;

/**
 * A group of element templates; it starts with an empty templates array, not null.
 */
final class RouteStep {

    int id;
    ItemData[] templates = new ItemData[0];
}
