/* Stand-in for Minecraft's Fluid: a fluid type with its states and bucket item. */
package net.minecraft.world.level.material;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraftforge.registries.ForgeRegistries;

public class Fluid {
    /** stateDefinition. */
    protected final StateDefinition<Fluid, FluidState> f_76146_;
    private final FluidState defaultState;
    @Nullable
    private final ResourceLocation bucketId;
    @Nullable
    private Holder.Reference<Fluid> holder;

    /** A fluid whose bucket is the item with this id (null: no bucket). */
    public Fluid(@Nullable ResourceLocation bucketId) {
        this.bucketId = bucketId;
        StateDefinition.Builder<Fluid, FluidState> builder = new StateDefinition.Builder<>(this);
        m_7180_(builder);
        this.f_76146_ = builder.m_61101_(Fluid::m_76145_, FluidState::new);
        this.defaultState = f_76146_.m_61090_();
    }

    public Fluid() {
        this(null);
    }

    /** createFluidStateDefinition. */
    protected void m_7180_(StateDefinition.Builder<Fluid, FluidState> builder) {
    }

    /** defaultFluidState. */
    public final FluidState m_76145_() {
        return defaultState;
    }

    /** getStateDefinition. */
    public StateDefinition<Fluid, FluidState> m_76144_() {
        return f_76146_;
    }

    /** getBucket: the filled bucket, or air. */
    public Item m_6859_() {
        // Here the bucket is looked up in ForgeRegistries.ITEMS by id, and an unregistered id
        // gives air; Minecraft's water and lava return their bucket items directly.
        Item item = bucketId == null ? null : ForgeRegistries.ITEMS.getValue(bucketId);
        return item == null ? Items.f_41852_ : item;
    }

    /** isSame. */
    public boolean m_6212_(Fluid other) {
        return other == this;
    }

    /** builtInRegistryHolder: this fluid's registry entry. */
    public Holder.Reference<Fluid> m_205069_() {
        if (holder == null) {
            holder = new Holder.Reference<>(() -> {
                ResourceLocation id = ForgeRegistries.FLUIDS.getKey(this);
                return id == null ? null : ResourceKey.m_135785_(ForgeRegistries.FLUIDS.getRegistryKey(), id);
            }, this);
        }
        return holder;
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.FLUIDS.getKey(this);
        return "Fluid{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
