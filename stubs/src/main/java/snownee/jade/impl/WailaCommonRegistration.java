/* Stand-in for Jade's WailaCommonRegistration: records a plugin's server-side providers by target class. */
package snownee.jade.impl;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.view.IServerExtensionProvider;

/**
 * Providers are only appended in call order; unlike Jade, nothing here sorts them by priority or
 * looks them up by target class.
 */
public class WailaCommonRegistration implements IWailaCommonRegistration {
    public record Entry<P>(P provider, Class<?> target) {
    }

    public final List<Entry<IServerDataProvider<BlockAccessor>>> blockDataProviders = new ArrayList<>();
    public final List<Entry<IServerExtensionProvider<?, CompoundTag>>> energyStorageProviders = new ArrayList<>();
    public final List<Entry<IServerExtensionProvider<?, CompoundTag>>> fluidStorageProviders = new ArrayList<>();

    @Override
    public void registerBlockDataProvider(IServerDataProvider<BlockAccessor> dataProvider, Class<? extends BlockEntity> blockEntityClass) {
        blockDataProviders.add(new Entry<>(dataProvider, blockEntityClass));
    }

    @Override
    public <T> void registerEnergyStorage(IServerExtensionProvider<T, CompoundTag> provider, Class<? extends T> clazz) {
        energyStorageProviders.add(new Entry<>(provider, clazz));
    }

    @Override
    public <T> void registerFluidStorage(IServerExtensionProvider<T, CompoundTag> provider, Class<? extends T> clazz) {
        fluidStorageProviders.add(new Entry<>(provider, clazz));
    }
}
