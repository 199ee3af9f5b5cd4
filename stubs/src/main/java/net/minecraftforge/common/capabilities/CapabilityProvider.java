/* Stand-in for Forge's CapabilityProvider: the base of block entities and item stacks; offers no capability by itself. */
package net.minecraftforge.common.capabilities;

import net.minecraft.core.Direction;
import net.minecraftforge.common.util.LazyOptional;

public abstract class CapabilityProvider<B extends ICapabilityProvider> implements ICapabilityProvider {
    private boolean valid = true;

    protected CapabilityProvider(Class<B> baseClass) {
    }

    protected CapabilityProvider() {
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        return LazyOptional.empty();
    }

    /** Subclasses drop the LazyOptionals they handed out, e.g. when the block entity is removed. */
    public void invalidateCaps() {
        valid = false;
    }

    /** Subclasses hand out fresh LazyOptionals again, e.g. after a block entity is put back. */
    public void reviveCaps() {
        valid = true;
    }

    protected boolean areCapsCompatible(CapabilityProvider<B> other) {
        return true;
    }

    protected final boolean isCapsValid() {
        return valid;
    }
}
