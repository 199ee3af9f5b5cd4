/* Stand-in for AE2's IGridNodeListener: callbacks from a node to its owner. */
package appeng.api.networking;

public interface IGridNodeListener<T> {
    void onSaveChanges(T nodeOwner, IGridNode node);

    default void onStateChanged(T nodeOwner, IGridNode node, State state) {
    }

    default void onGridChanged(T nodeOwner, IGridNode node) {
    }

    default void onOwnerChanged(T nodeOwner, IGridNode node) {
    }

    enum State {
        POWER,
        CHANNEL,
        GRID_BOOT
    }
}
