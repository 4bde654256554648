/*
 * Mutable record linking to a parent node and carrying cost, heuristic, x and y, depth, parent
 * direction, flags and a long hash, all public.
 */
package app.model;

public final class SearchNode {
    public SearchNode parent;
    public int cost,
            heuristic,
            x,
            y,
            depth,
            parentDir,
            flags;

    public long hash;

    /**
     * Every field stays zero or null.
     */
    public SearchNode() {
        this.cost = 0;
    }

    public SearchNode(int cost, int heuristic, int x, int y, int depth, int parentDir, int flags) {
        this.cost = cost;
        this.heuristic = heuristic;
        this.x = x;
        this.y = y;
        this.depth = depth;
        this.parentDir = parentDir;
        this.flags = flags;
    }
}
