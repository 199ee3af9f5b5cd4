/*
 * Stores a provider position and dimension string and forwards MachineInputProvider calls to that
 * provider while it resolves. Otherwise the mirror is its own identity, with no inputs and group
 * -1. The link is set by bind and saved under position and dimension keys. Loading, removal,
 * unloading and binding each call inputProviderChanged so controllers rebuild their inputs.
 */
package com.brinetec.modularmachinery.compat.ae2;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.block.ModBlocks;
import com.brinetec.modularmachinery.machine.HatchCollection;
import com.brinetec.modularmachinery.machine.MachineInputProvider;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stands in for a linked ME pattern provider as a machine input provider. While the provider
 * resolves, it is used as the input identity, so it is shared rather than duplicated.
 */
public final class MePatternMirrorBlockEntity extends BlockEntity implements MachineInputProvider {

    /**
     * Null until bound; dimension is compared as a string with the level's dimension id.
     */
    private BlockPos providerPos;
    private String dimension = "";
    /**
     * Set in onChunkUnloaded and cleared in onLoad; while set, provider() returns null.
     */
    private boolean unloaded;

    public MePatternMirrorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.ME_PATTERN_MIRROR_ENTITY.get(), pos, state);
    }

    /** The linked provider, or null if unbound, in another dimension, not loaded or removed. */
    public MePatternProviderBlockEntity provider() {
        // Both this position and the provider's must pass m_46805_ before m_7702_ is called on
        // providerPos.
        if (unloaded || m_58901_() || f_58857_ == null || !f_58857_.m_46805_(f_58858_)
                || providerPos == null || !dimension.equals(f_58857_.m_46472_().m_135782_().toString())
                || !f_58857_.m_46805_(providerPos)) {
            return null;
        }
        // Also rejects a provider entity for which m_58901_ holds.
        return f_58857_.m_7702_(providerPos) instanceof MePatternProviderBlockEntity p
                && !p.m_58901_() ? p : null;
    }

    // Tells controllers using this mirror to rebuild their inputs.
    private void refreshHosts() {
        if (f_58857_ != null && !f_58857_.f_46443_) {
            // Only the server triggers rebuilds.
            MachineControllerBlockEntity.inputProviderChanged(f_58857_, f_58858_);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Cleared before refreshHosts so a rebuild can resolve the provider.
        unloaded = false;
        refreshHosts();
    }

    @Override
    public void m_7651_() {
        // super runs first, so m_58901_ already holds and provider() yields null during the
        // rebuild.
        super.m_7651_();
        refreshHosts();
    }

    @Override
    public void onChunkUnloaded() {
        // Set before refreshHosts so the rebuild already sees no provider.
        unloaded = true;
        super.onChunkUnloaded();
        refreshHosts();
    }

    /** Links to the provider stored in a memory card; fails without a position or for another dimension. */
    public boolean bind(CompoundTag supplierData) {
        // A card from another dimension or without a position fails and leaves the current link
        // unchanged.
        if (f_58857_ == null || !supplierData.m_128441_("position")
                || !f_58857_.m_46472_().m_135782_().toString().equals(supplierData.m_128461_("dimension"))) {
            return false;
        }
        // The position is stored as a packed long.
        providerPos = BlockPos.m_122022_(supplierData.m_128454_("position"));
        dimension = supplierData.m_128461_("dimension");
        m_6596_();
        refreshHosts();
        return true;
    }

    /** Text describing the current link. */
    public String linkDescription() {
        return providerPos == null ? "\u2014" : dimension + " " + providerPos.m_123344_();
    }

    @Override
    public Object inputIdentity() {
        MePatternProviderBlockEntity provider = provider();
        // An unresolved mirror is its own identity; while resolved, it shares the provider's
        // identity, so the provider is not counted twice.
        return provider == null ? this : provider;
    }

    @Override
    public int declaredInputGroup() {
        MePatternProviderBlockEntity provider = provider();
        return provider == null ? -1 : provider.declaredInputGroup();
    }

    @Override
    public Collection<BlockPos> inputDependencies() {
        // Unlike provider(), this does not require the provider to be loaded, so a controller
        // still depends on that position while it is unloaded.
        return providerPos == null || f_58857_ == null
                || !dimension.equals(f_58857_.m_46472_().m_135782_().toString())
                ? List.of() : List.of(providerPos);
    }

    @Override
    public void appendInputs(HatchCollection.Builder builder, String tag,
            MachineInputProvider.GroupAllocator groups) {
        MePatternProviderBlockEntity provider = provider();
        if (provider != null) {
            provider.appendInputs(builder, tag, groups);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // An unbound mirror writes neither key.
        if (providerPos != null) {
            tag.m_128356_("position", providerPos.m_121878_());
            tag.m_128359_("dimension", dimension);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A tag with no position loads as unbound.
        providerPos = tag.m_128441_("position") ? BlockPos.m_122022_(tag.m_128454_("position")) : null;
        dimension = tag.m_128461_("dimension");
    }
}
