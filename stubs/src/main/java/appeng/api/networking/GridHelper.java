/* Stand-in for AE2's GridHelper: creates managed nodes and joins nodes into one grid. */
package appeng.api.networking;

import appeng.me.GridNode;
import appeng.me.ManagedGridNode;

public final class GridHelper {
    private GridHelper() {
    }

    public static <T> IManagedGridNode createManagedNode(T owner, IGridNodeListener<? super T> listener) {
        return new ManagedGridNode<>(owner, listener);
    }

    /** Connects two created nodes; their grids merge into one. */
    public static void createGridConnection(IGridNode a, IGridNode b) {
        ((GridNode) a).connect((GridNode) b);
    }
}
