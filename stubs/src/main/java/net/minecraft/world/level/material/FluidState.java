/* Stand-in for Minecraft's FluidState: one state of a fluid (here every fluid has just its source state). */
package net.minecraft.world.level.material;

import java.util.Map;

import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

public final class FluidState extends StateHolder<Fluid, FluidState> {
    public FluidState(Fluid owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    /** getType. */
    public Fluid m_76152_() {
        return f_61112_;
    }

    /** isEmpty. */
    public boolean m_76178_() {
        return f_61112_ == Fluids.f_76191_;
    }

    /** isSource. */
    public boolean m_76170_() {
        return !m_76178_();
    }

    /** getAmount: a full block is 8. */
    public int m_76186_() {
        return m_76178_() ? 0 : 8;
    }

    /** is(fluid). */
    public boolean m_192917_(Fluid fluid) {
        return f_61112_ == fluid;
    }
}
