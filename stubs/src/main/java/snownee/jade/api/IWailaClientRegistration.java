/* Stand-in for Jade's IWailaClientRegistration: client-side registrations of a plugin. */
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import snownee.jade.api.callback.JadeTooltipCollectedCallback;
import snownee.jade.api.view.EnergyView;
import snownee.jade.api.view.FluidView;
import snownee.jade.api.view.IClientExtensionProvider;

/**
 * Declares only four of the client registration methods; Jade's own interface has many more, such
 * as those for entity components.
 */
public interface IWailaClientRegistration {
    void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass);

    void registerEnergyStorageClient(IClientExtensionProvider<CompoundTag, EnergyView> provider);

    void registerFluidStorageClient(IClientExtensionProvider<CompoundTag, FluidView> provider);

    void addTooltipCollectedCallback(JadeTooltipCollectedCallback callback);
}
