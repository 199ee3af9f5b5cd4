/* Stand-in for AE2's IGridNode: one node of a grid, owned by an in-world object. */
package appeng.api.networking;

import java.util.UUID;

import javax.annotation.Nullable;

public interface IGridNode {
    IGrid getGrid();

    Object getOwner();

    boolean isActive();

    boolean isOnline();

    boolean isPowered();

    @Nullable
    <T> T getService(Class<T> serviceClass);

    @Nullable
    UUID getOwningPlayerProfileId();
}
