/*
 * A block entity inside a machine's structure that offers recipe inputs without being a machine
 * hatch (an ME pattern provider, its mirror, a wireless flux hatch). While the controller collects
 * its ports it asks each provider to append its handlers to the collection. Providers that keep
 * isolated input groups ask the allocator for a group address per buffer; the allocator hands out
 * free addresses at 65536 and above, the same owner always getting its address back.
 */
package com.brinetec.modularmachinery.machine;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;

public interface MachineInputProvider {

    /** Hands out input-group addresses to a provider's buffers during one port collection. */
    @FunctionalInterface
    interface GroupAllocator {
        /**
         * The group address for this owner: its earlier address, the preferred one when free and
         * at 65536 or above, else the first free one from 65536; -1 when none is left.
         */
        int reserve(Object owner, int preferred);
    }

    /** Adds this provider's input ports, under the structure position's selector tag. */
    void appendInputs(HatchCollection.Builder ports, String tag, GroupAllocator groups);

    /** The input group this provider's shared inputs declare, or -1 for none. */
    default int declaredInputGroup() {
        return -1;
    }

    /** Further positions (outside the structure) whose changes should make the machine collect again. */
    default Collection<BlockPos> inputDependencies() {
        return List.of();
    }

    /** Who the inputs really belong to; two providers with the same identity offer the same inputs. */
    default Object inputIdentity() {
        return this;
    }
}
