/* Stand-in for AE2's AEKeyType: a kind of storable key (items, fluids, add-on kinds) with its tag id and reader. */
package appeng.api.stacks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public final class AEKeyType {
    private static final Map<ResourceLocation, AEKeyType> TYPES = new ConcurrentHashMap<>();
    private static final String[] KNOWN_KEY_CLASSES = {
            "appeng.api.stacks.AEItemKey", "appeng.api.stacks.AEFluidKey", "me.ramidzkh.mekae2.ae2.MekanismKey"};

    private final ResourceLocation id;
    private final Class<? extends AEKey> keyClass;
    private final int amountPerOperation;
    private final Function<CompoundTag, ? extends AEKey> reader;

    public AEKeyType(ResourceLocation id, Class<? extends AEKey> keyClass, int amountPerOperation,
            Function<CompoundTag, ? extends AEKey> reader) {
        this.id = id;
        this.keyClass = keyClass;
        this.amountPerOperation = amountPerOperation;
        this.reader = reader;
    }

    /** Registers a type so generic tags naming it can be read back. */
    public static AEKeyType register(AEKeyType type) {
        TYPES.putIfAbsent(type.id, type);
        return TYPES.get(type.id);
    }

    @Nullable
    public static AEKeyType fromId(ResourceLocation id) {
        // In this stub a type is found only after its key class has loaded and called register, so
        // an unknown id first force-loads each listed class, skipping any that are absent; AE2
        // instead looks key types up in its own key-type registry.
        if (!TYPES.containsKey(id)) {
            // key kinds register when their classes load
            for (String name : KNOWN_KEY_CLASSES) {
                try {
                    Class.forName(name, true, AEKeyType.class.getClassLoader());
                } catch (ClassNotFoundException | LinkageError ignored) {
                    // that add-on is absent
                }
            }
        }
        return TYPES.get(id);
    }

    public static AEKeyType items() {
        return AEItemKey.TYPE;
    }

    public static AEKeyType fluids() {
        return AEFluidKey.TYPE;
    }

    public ResourceLocation getId() {
        return id;
    }

    public Class<? extends AEKey> getKeyClass() {
        return keyClass;
    }

    public int getAmountPerOperation() {
        return amountPerOperation;
    }

    @Nullable
    public AEKey loadKeyFromTag(CompoundTag tag) {
        return reader.apply(tag);
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
