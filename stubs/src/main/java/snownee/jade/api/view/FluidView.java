/* Stand-in for Jade's FluidView: a fluid bar read from a {fluid, amount, capacity} tag. */
package snownee.jade.api.view;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.registries.ForgeRegistries;
import snownee.jade.api.fluid.JadeFluidObject;
import snownee.jade.api.ui.IDisplayHelper;
import snownee.jade.api.ui.IElement;
import snownee.jade.api.ui.IElementHelper;

public class FluidView {
    public IElement overlay;
    public String current;
    public String max;
    public float ratio;
    @Nullable
    public Component fluidName;
    @Nullable
    public Component overrideText;

    public FluidView(IElement overlay) {
        this.overlay = overlay;
    }

    public static CompoundTag writeDefault(JadeFluidObject fluid, long capacity) {
        CompoundTag tag = new CompoundTag();
        ResourceLocation id = ForgeRegistries.FLUIDS.getKey(fluid.getType());
        tag.m_128359_("fluid", String.valueOf(id));
        tag.m_128356_("amount", fluid.getAmount());
        tag.m_128356_("capacity", capacity);
        if (fluid.getTag() != null) {
            tag.m_128365_("tag", fluid.getTag().m_6426_());
        }
        return tag;
    }

    @Nullable
    public static FluidView readDefault(CompoundTag tag) {
        long capacity = tag.m_128454_("capacity");
        if (capacity <= 0) {
            return null;
        }
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("fluid"));
        Fluid fluid = id == null ? null : ForgeRegistries.FLUIDS.getValue(id);
        if (fluid == null) {
            return null;
        }
        long amount = tag.m_128454_("amount");
        CompoundTag fluidTag = tag.m_128441_("tag") ? tag.m_128469_("tag") : null;
        JadeFluidObject object = JadeFluidObject.of(fluid, amount, fluidTag);
        FluidView view = new FluidView(IElementHelper.get().fluid(object));
        view.fluidName = new FluidStack(fluid, (int) Math.min(Integer.MAX_VALUE, Math.max(1, amount)), fluidTag).getDisplayName();
        view.current = IDisplayHelper.get().humanReadableNumber(amount, "B", true);
        view.max = IDisplayHelper.get().humanReadableNumber(capacity, "B", true);
        view.ratio = (float) ((double) amount / capacity);
        if (amount <= 0) {
            view.overrideText = Component.m_237115_("jade.fluid.empty");
        }
        return view;
    }
}
