/* Stand-in for AE2's IGrid: a set of connected nodes and the services they share. */
package appeng.api.networking;

import java.util.Collection;

import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.storage.IStorageService;

public interface IGrid {
    IStorageService getStorageService();

    IEnergyService getEnergyService();

    ICraftingService getCraftingService();

    Collection<IGridNode> getNodes();

    default int size() {
        return getNodes().size();
    }
}
