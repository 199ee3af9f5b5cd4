/*
 * Presents a mana hatch to Botania through reflection and dynamic proxies. One proxy implements
 * ManaReceiver for input hatches or ManaPool for output hatches, and the other implements
 * SparkAttachable; both route calls by method name to the hatch's stored and capacity values. They
 * are handed out as Forge capabilities through LazyOptional views. Output hatches join Botania's
 * mana network with an ADD event on load or tick and leave it with REMOVE on unload or invalidate,
 * and the joined flag keeps those events paired. The valid flag, cleared by invalidate and set by
 * revive, gates burst reception, spark space and the machine-side access.
 */
package com.brinetec.modularmachinery.compat.magic;

import com.brinetec.modularmachinery.magic.MagicBackend;
import com.brinetec.modularmachinery.magic.MagicFamily;
import com.brinetec.modularmachinery.magic.MagicHatchBlockEntity;
import com.brinetec.modularmachinery.magic.MagicPort;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

/** Botania bindings for mana hatches: bursts, sparks and the mana network. */
public final class BotaniaBackend implements MagicBackend {
    private final MagicHatchBlockEntity hatch;
    private final Class<?> receiver = ApiReflection.type("vazkii.botania.api.mana.ManaReceiver");
    private final Class<?> network = ApiReflection.type("vazkii.botania.api.internal.ManaNetwork");
    private final Class<?> blockType = ApiReflection.type("vazkii.botania.api.mana.ManaBlockType");
    private final Class<?> action = ApiReflection.type("vazkii.botania.api.mana.ManaNetworkAction");
    private final Capability<?> manaCap;
    private final Capability<?> sparkCap;
    private final Object mana;
    private final Object spark;
    private LazyOptional<Object> manaView;
    private LazyOptional<Object> sparkView;
    /**
     * True between a fired ADD event and the matching REMOVE, so neither is sent twice.
     */
    private boolean joined;
    private boolean valid = true;

    public BotaniaBackend(MagicHatchBlockEntity hatch) {
        this.hatch = hatch;
        Class<?> caps = ApiReflection.type("vazkii.botania.api.BotaniaForgeCapabilities");
        manaCap = (Capability<?>) ApiReflection.field(caps, "MANA_RECEIVER");
        sparkCap = (Capability<?>) ApiReflection.field(caps, "SPARK_ATTACHABLE");
        // Input hatches only receive mana; output hatches present themselves as a pool that
        // Botania can draw from.
        Class<?> manaInterface = hatch.input() ? receiver : ApiReflection.type("vazkii.botania.api.mana.ManaPool");
        mana = Proxy.newProxyInstance(manaInterface.getClassLoader(), new Class<?>[] { manaInterface }, this::manaCall);
        Class<?> sparkInterface = ApiReflection.type("vazkii.botania.api.mana.spark.SparkAttachable");
        spark = Proxy.newProxyInstance(sparkInterface.getClassLoader(), new Class<?>[] { sparkInterface }, this::sparkCall);
        renew();
    }

    @Override
    public MagicFamily family() { return MagicFamily.MANA; }

    @Override
    public boolean input() { return hatch.input(); }

    private void renew() {
        // An invalidated LazyOptional stays invalid, so revive() needs fresh views around the same
        // proxies.
        manaView = LazyOptional.of(() -> mana);
        sparkView = LazyOptional.of(() -> spark);
    }

    @Override
    public LazyOptional<?> capability(Capability<?> cap) {
        if (cap == manaCap) return manaView;
        if (cap == sparkCap) return sparkView;
        // Any other capability gives null, leaving the caller to supply its own fallback.
        return null;
    }

    private Object objectCall(Object proxy, Method method, Object[] values) throws Throwable {
        return switch (method.getName()) {
            // Proxy routes Object methods through the handler too, so equality and hashing are by
            // proxy identity.
            case "equals" -> proxy == values[0];
            case "hashCode" -> System.identityHashCode(proxy);
            case "toString" -> "MMR " + method.getDeclaringClass().getSimpleName();
            default -> {
                // Interface default methods run their own bodies; any other method the switches do
                // not handle throws.
                if (method.isDefault()) yield InvocationHandler.invokeDefault(proxy, method, values);
                throw new UnsupportedOperationException(method.toString());
            }
        };
    }

    private Object manaCall(Object proxy, Method method, Object[] values) throws Throwable {
        return switch (method.getName()) {
            case "getManaReceiverLevel" -> hatch.m_58904_();
            case "getManaReceiverPos" -> hatch.m_58899_();
            case "getCurrentMana" -> hatch.stored();
            case "getMaxMana" -> hatch.manaCapacity();
            case "isFull" -> hatch.stored() >= hatch.manaCapacity();
            case "isOutputtingPower" -> !input();
            case "canReceiveManaFromBursts" -> input() && valid && !hatch.m_58901_();
            case "getColor" -> Optional.of(DyeColor.WHITE);
            case "setColor" -> null;
            case "receiveMana" -> {
                int amount = (Integer) values[0];
                if (valid && !hatch.m_58901_() && hatch.m_58904_() != null && !hatch.m_58904_().f_46443_)
                    hatch.stored((int) Math.max(0L, Math.min(hatch.manaCapacity(), (long) hatch.stored() + amount)));
                yield null;
            }
            default -> objectCall(proxy, method, values);
        };
    }

    private Object sparkCall(Object proxy, Method method, Object[] values) throws Throwable {
        return switch (method.getName()) {
            case "canAttachSpark" -> valid;
            case "attachSpark" -> null;
            // Output or invalid hatches report no room, so sparks send them nothing.
            case "getAvailableSpaceForMana" -> input() && valid ? Math.max(0, hatch.manaCapacity() - hatch.stored()) : 0;
            // Counts as done whenever the hatch cannot take more: it is an output hatch, invalid,
            // or full.
            case "areIncomingTranfersDone" -> !input() || !valid || hatch.stored() >= hatch.manaCapacity();
            case "getAttachedSpark" -> {
                Level level = hatch.m_58904_();
                if (level == null) yield null;
                Class sparkEntity = ApiReflection.type("vazkii.botania.common.entity.ManaSparkEntity");
                // Searches the box built from hatch.m_58899_().m_7494_(); a spark is returned only
                // when exactly one is found there.
                List<?> sparks = level.m_45976_(sparkEntity, new AABB(hatch.m_58899_().m_7494_()));
                yield sparks.size() == 1 ? sparks.get(0) : null;
            }
            default -> objectCall(proxy, method, values);
        };
    }

    /**
     * Looks up Botania's mana network through BotaniaAPI.instance() and fires the named action
     * with the mana proxy as a POOL block.
     */
    private void event(String name) {
        Class<?> api = ApiReflection.type("vazkii.botania.api.BotaniaAPI");
        Object facade = ApiReflection.call(api, null, "instance", new Class<?>[0]);
        Object manaNetwork = ApiReflection.call(api, facade, "getManaNetworkInstance", new Class<?>[0]);
        ApiReflection.call(network, manaNetwork, "fireManaNetworkEvent", new Class<?>[] { receiver, blockType, action },
                mana, ApiReflection.constant(blockType, "POOL"), ApiReflection.constant(action, name));
    }

    @Override
    public void load() {
        // Only output hatches join, and only once while joined is set.
        if (!input() && valid && !joined && hatch.m_58904_() != null && !hatch.m_58901_()) {
            event("ADD");
            joined = true;
        }
    }

    /**
     * Calling load() every tick retries the join until the hatch has a level.
     */
    @Override
    public void tick() { load(); }

    @Override
    public void unload() {
        if (joined) {
            event("REMOVE");
            joined = false;
        }
    }

    @Override
    public void invalidate() {
        // REMOVE is fired before valid is cleared and the views are invalidated, so capability
        // holders drop the proxies last.
        unload();
        valid = false;
        manaView.invalidate();
        sparkView.invalidate();
    }

    @Override
    public void revive() {
        // valid must be set before load(), which refuses to join an invalid hatch.
        valid = true;
        renew();
        load();
    }

    @Override
    public MagicPort.Access access(String variant) {
        if (!variant.isEmpty()) return null;
        return new MagicPort.Access() {
            public Object identity() { return hatch; }
            public double amount() { return hatch.stored(); }
            public double minimum() { return 0.0D; }
            public double maximum() { return hatch.manaCapacity(); }
            public boolean valid() { return BotaniaBackend.this.valid && !hatch.m_58901_() && hatch.m_58904_() != null && !hatch.m_58904_().f_46443_; }
            public double move(double delta, boolean simulate) {
                if (!valid() || !Double.isFinite(delta)) return 0.0D;
                // Only whole units move, within [0, capacity]. For example, delta 5.9 with
                // capacity 100 and amount 97 gives min(5, 3) = 3.
                double applied = delta >= 0.0D ? Math.min(Math.floor(delta), maximum() - amount())
                        : -Math.min(Math.floor(-delta), amount());
                if (!simulate) hatch.stored((int) (amount() + applied));
                return applied;
            }
            // The token must be a Double; its int part becomes the stored count.
            public void restore(Object token) { hatch.stored(((Double) token).intValue()); }
        };
    }
}
