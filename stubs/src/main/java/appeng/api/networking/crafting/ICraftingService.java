/* Stand-in for AE2's ICraftingService: the patterns the grid's providers offer. */
package appeng.api.networking.crafting;

import java.util.Collection;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGridNode;
import appeng.api.stacks.AEKey;

public interface ICraftingService {
    Collection<IPatternDetails> getCraftingFor(AEKey whatToCraft);

    boolean isCraftable(AEKey what);

    Collection<ICraftingProvider> getProviders(IPatternDetails pattern);

    void refreshNodeCraftingProvider(IGridNode node);
}
