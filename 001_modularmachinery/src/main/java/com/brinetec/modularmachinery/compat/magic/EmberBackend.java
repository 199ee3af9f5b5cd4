/*
 * Keeps one double ember amount for a hatch and shows it two ways: to Embers through a dynamic
 * proxy of IEmberCapability, and to recipe ports through a MagicPort.Access. Every proxy call goes
 * to invoke, which dispatches on the method name and works on the shared stored field. Writes go
 * through the private stored(double) setter, which clamps the value to [0, capacity()] and
 * notifies the hatch only when the value really changes. Writes are refused unless active() holds:
 * the backend is not invalidated, the hatch is not m_58901_, and a level is present without
 * f_46443_. invalidate and revive toggle that flag and replace the LazyOptional that capability
 * hands out.
 */
package com.brinetec.modularmachinery.compat.magic;

import com.brinetec.modularmachinery.magic.MagicBackend;
import com.brinetec.modularmachinery.magic.MagicConfig;
import com.brinetec.modularmachinery.magic.MagicFamily;
import com.brinetec.modularmachinery.magic.MagicHatchBlockEntity;
import com.brinetec.modularmachinery.magic.MagicPort;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Embers compatibility: exposes the hatch's ember storage through a reflective proxy of
 * Embers' {@code IEmberCapability}.
 */
public final class EmberBackend implements MagicBackend {
    private final MagicHatchBlockEntity hatch;
    /**
     * This capability token is looked up once per instance. capability() and the proxy's
     * getCapability compare against it by identity, so any other capability gets null or an empty
     * optional.
     */
    private final Capability<?> capability = (Capability<?>) ApiReflection.field(
            ApiReflection.type("com.rekindled.embers.api.capabilities.EmbersCapabilities"), "EMBER_CAPABILITY");
    private final Object ember;
    private LazyOptional<Object> view;
    private double stored;
    /**
     * The server uses the configured capacity; clients use the capacity received in synced data.
     */
    private final double serverCapacity = MagicConfig.emberCapacity();
    /**
     * Starts equal to the configured value. Only read replaces it, and only when f_46443_ is set
     * and the synced value is finite and within [0, 1,000,000,000].
     */
    private double clientCapacity = serverCapacity;
    private boolean valid = true;

    public EmberBackend(final MagicHatchBlockEntity hatch) {
        this.hatch = hatch;

        final Class<?> api = ApiReflection.type("com.rekindled.embers.api.power.IEmberCapability");
        // The handler is this::invoke, so every interface call is routed by name through the
        // switch below, including equals, hashCode and toString.
        ember = Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] {api}, this::invoke);
        view = LazyOptional.of(() -> ember);
    }

    @Override
    public MagicFamily family() {
        return MagicFamily.EMBER;
    }

    @Override
    public boolean input() {
        return hatch.input();
    }

    public double capacity() {
        // Uses clientCapacity only when a level exists and its f_46443_ flag is set. With no level
        // yet, the configured serverCapacity applies.
        return hatch.m_58904_() != null && hatch.m_58904_().f_46443_ ? clientCapacity : serverCapacity;
    }

    public double stored() {
        return stored;
    }

    private boolean active() {
        return valid && !hatch.m_58901_() && hatch.m_58904_() != null && !hatch.m_58904_().f_46443_;
    }

    private void stored(final double amount) {
        // NaN or infinite input is dropped silently and stored stays as it was. Example: with
        // capacity 1000, an amount of 1500 gives next 1000, and an amount of -5 gives 0.
        if (!Double.isFinite(amount)) return;
        final double next = Math.max(0, Math.min(capacity(), amount));
        // The exact comparison avoids marking the hatch changed when a clamp or a repeated write
        // leaves the value the same.
        if (next != stored) { stored = next; hatch.changed(); }
    }

    @Override
    public LazyOptional<?> capability(final Capability<?> queried) {
        // Returning null, not an empty optional, means this backend does not handle the queried
        // capability.
        return queried == capability ? view : null;
    }

    /** Handles calls made on the reflective {@code IEmberCapability} proxy. */
    private Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        return switch (method.getName()) {
            // Identity equality and the identity hash agree, so the proxy behaves consistently as
            // a map key.
            case "equals" -> proxy == args[0];
            case "hashCode" -> System.identityHashCode(proxy);
            case "toString" -> "MMR Ember capability";
            case "getEmber" -> stored;
            case "getEmberCapacity" -> capacity();
            case "setEmber" -> { if (active()) stored((Double) args[0]); yield null; }
            // Capacity comes only from configuration or sync, so calls to set it are ignored.
            case "setEmberCapacity" -> null;
            case "addAmount", "removeAmount" -> {
                final double wanted = (Double) args[0];
                final boolean execute = (Boolean) args[1];
                final boolean adding = method.getName().equals("addAmount");
                // The amount moved is the request capped by free space when adding, or by stored
                // when removing. Non-finite or negative requests, or an inactive backend, give 0.
                // Example: capacity 1000 and stored 900 make addAmount(250) yield 100 and
                // removeAmount(250) yield 250. With execute false nothing changes, but the same
                // figure is returned.
                double moved = active() && Double.isFinite(wanted) && wanted >= 0
                        ? Math.min(wanted, Math.max(0, adding ? capacity() - stored : stored)) : 0;
                if (execute && moved > 0) stored(stored + (adding ? moved : -moved));
                yield moved;
            }
            // The answer depends only on whether capacity reaches 3200.
            case "acceptsVolatile" -> capacity() >= 3200;
            case "serializeNBT" -> data();
            // Merges the ember keys into the caller's tag instead of returning a new one.
            case "writeToNBT" -> { ((CompoundTag) args[0]).m_128391_(data()); yield null; }
            // Loading NBT through the proxy is refused while inactive, whereas read below has no
            // such check.
            case "deserializeNBT" -> { if (active()) read((CompoundTag) args[0]); yield null; }
            case "onContentsChanged" -> { hatch.changed(); yield null; }
            case "invalidate" -> { invalidate(); yield null; }
            case "getCapability" -> args[0] == capability ? view : LazyOptional.empty();
            default -> {
                // Default interface methods run their own bodies against the proxy. Any other
                // method not named above throws.
                if (method.isDefault()) yield InvocationHandler.invokeDefault(proxy, method, args);
                throw new UnsupportedOperationException(method.toString());
            }
        };
    }

    private CompoundTag data() {
        final CompoundTag tag = new CompoundTag();
        tag.m_128347_("embers:ember", stored);
        tag.m_128347_("embers:ember_capacity", capacity());
        return tag;
    }

    @Override
    public void save(final CompoundTag tag) {
        tag.m_128365_("emberStorage", data());
    }

    @Override
    public void read(final CompoundTag tag) {
        // Accepts either a tag written by save, with its nested "emberStorage" compound, or a bare
        // data tag like the one the proxy produces.
        final CompoundTag data = tag.m_128441_("emberStorage") ? tag.m_128469_("emberStorage") : tag;
        if (hatch.m_58904_() != null && hatch.m_58904_().f_46443_ && data.m_128441_("embers:ember_capacity")) {
            final double capacity = data.m_128459_("embers:ember_capacity");
            if (Double.isFinite(capacity) && capacity >= 0 && capacity <= 1_000_000_000)
                clientCapacity = capacity;
        }
        final double amount = data.m_128459_("embers:ember");
        // Capacity is taken from the tag before this line, so the clamp in stored(double) uses the
        // newly synced capacity.
        stored(Double.isFinite(amount) ? amount : 0);
    }

    @Override
    public void invalidate() { valid = false; view.invalidate(); }
    @Override
    public void revive() { valid = true; view = LazyOptional.of(() -> ember); }

    /**
     * Recipe port access to the single ember storage; only the default variant is supported.
     */
    @Override
    public MagicPort.Access access(final String variant) {
        // Any non-empty variant name is unsupported and yields null.
        if (!variant.isEmpty()) return null;
        return new MagicPort.Access() {
            @Override
            public Object identity() { return EmberBackend.this; }
            @Override
            public double amount() { return stored; }
            @Override
            public double minimum() { return 0; }
            @Override
            public double maximum() { return capacity(); }
            @Override
            public boolean linearParallelPlanning() { return true; }
            /** The finest step is one ULP of a positive amount; NaN otherwise. */
            @Override
            public double parallelQuantum(final double amount, final double alpha) {
                // Example: an amount of 1.0 gives 2^-52, the spacing of doubles at 1.0.
                return amount > 0 && Double.isFinite(alpha) ? Math.ulp(amount) : Double.NaN;
            }
            @Override
            public boolean valid() { return active(); }
            @Override
            public double move(final double requested, final boolean simulate) {
                if (!valid() || !Double.isFinite(requested)) return 0;
                // Positive requests fill up to the free space and negative ones drain up to
                // stored, keeping the sign. Example: capacity 1000 and stored 100 make move(-250)
                // return -100.
                final double moved = requested >= 0
                        ? Math.min(requested, Math.max(0, capacity() - stored))
                        : -Math.min(-requested, Math.max(0, stored));
                if (!simulate) stored(stored + moved);
                return moved;
            }
            @Override
            public void restore(final Object snapshot) { stored(((Double) snapshot).doubleValue()); }
        };
    }
}
