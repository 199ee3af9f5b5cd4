/* Stand-in for AE2's ICraftingProvider: a node service offering patterns to the grid's crafting service. */
package appeng.api.networking.crafting;

import java.util.List;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.IManagedGridNode;
import appeng.api.stacks.KeyCounter;

public interface ICraftingProvider {
    List<IPatternDetails> getAvailablePatterns();

    default int getPatternPriority() {
        return 0;
    }

    boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder);

    boolean isBusy();

    /** Asks the node's grid to re-read this provider's patterns. */
    static void requestUpdate(IManagedGridNode managedNode) {
        IGrid grid = managedNode.getGrid();
        if (grid != null && managedNode.getNode() != null) {
            grid.getCraftingService().refreshNodeCraftingProvider(managedNode.getNode());
        }
    }
}
