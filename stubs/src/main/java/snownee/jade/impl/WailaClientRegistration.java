/* Stand-in for Jade's WailaClientRegistration: records a plugin's client-side providers and callbacks. */
package snownee.jade.impl;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import snownee.jade.api.Accessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.callback.JadeTooltipCollectedCallback;
import snownee.jade.api.view.EnergyView;
import snownee.jade.api.view.FluidView;
import snownee.jade.api.view.IClientExtensionProvider;

public class WailaClientRegistration implements IWailaClientRegistration {
    /**
     * Providers stay in registration order and getDefaultPriority has no effect in this stub,
     * unlike Jade, which sorts each block's providers by priority.
     */
    public final List<WailaCommonRegistration.Entry<IBlockComponentProvider>> blockComponents = new ArrayList<>();
    public final List<IClientExtensionProvider<CompoundTag, EnergyView>> energyStorageClients = new ArrayList<>();
    public final List<IClientExtensionProvider<CompoundTag, FluidView>> fluidStorageClients = new ArrayList<>();
    public final List<JadeTooltipCollectedCallback> tooltipCollectedCallbacks = new ArrayList<>();

    @Override
    public void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass) {
        blockComponents.add(new WailaCommonRegistration.Entry<>(provider, blockClass));
    }

    @Override
    public void registerEnergyStorageClient(IClientExtensionProvider<CompoundTag, EnergyView> provider) {
        energyStorageClients.add(provider);
    }

    @Override
    public void registerFluidStorageClient(IClientExtensionProvider<CompoundTag, FluidView> provider) {
        fluidStorageClients.add(provider);
    }

    @Override
    public void addTooltipCollectedCallback(JadeTooltipCollectedCallback callback) {
        tooltipCollectedCallbacks.add(callback);
    }

    /** Runs every collected-tooltip callback, as Jade does after all providers have added their lines. */
    public void onTooltipCollected(ITooltip tooltip, Accessor<?> accessor) {
        for (JadeTooltipCollectedCallback callback : tooltipCollectedCallbacks) {
            callback.onTooltipCollected(tooltip, accessor);
        }
    }
}
