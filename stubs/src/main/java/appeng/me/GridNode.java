/* Stand-in for AE2's GridNode: a node in a grid, with its owner, services and listener. */
package appeng.me;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;

public final class GridNode<T> implements IGridNode {
    private final ManagedGridNode<T> managed;
    Grid grid;

    GridNode(ManagedGridNode<T> managed) {
        this.managed = managed;
        this.grid = new Grid();
        this.grid.nodes.add(this);
    }

    /** Joins this node's grid with the other node's grid. */
    public void connect(GridNode<?> other) {
        if (other.grid != grid) {
            grid.absorb(other.grid);
        }
    }

    void leave() {
        grid.nodes.remove(this);
        grid.notifyNodes(null);
        grid = new Grid();
    }

    @Override
    public IGrid getGrid() {
        return grid;
    }

    @Override
    public T getOwner() {
        return managed.owner;
    }

    @Override
    public boolean isActive() {
        // Activity depends only on the node existing and the grid holding power. AE2 also requires
        // the node to meet its channel requirements.
        return managed.isReady() && isPowered();
    }

    @Override
    public boolean isOnline() {
        return isActive();
    }

    @Override
    public boolean isPowered() {
        return grid.getEnergyService().isNetworkPowered();
    }

    @Nullable
    @Override
    public <S> S getService(Class<S> serviceClass) {
        Map<Class<?>, Object> services = managed.services;
        Object service = services.get(serviceClass);
        return serviceClass.isInstance(service) ? serviceClass.cast(service) : null;
    }

    @Nullable
    @Override
    public UUID getOwningPlayerProfileId() {
        return managed.owningPlayer;
    }

    void gridChanged() {
        managed.listener.onGridChanged(managed.owner, this);
    }

    void stateChanged(IGridNodeListener.State state) {
        managed.listener.onStateChanged(managed.owner, this, state);
    }
}
