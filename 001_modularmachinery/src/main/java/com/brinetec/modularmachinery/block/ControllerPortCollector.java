/*
 * Builds a HatchCollection from the block entities found at a machine pattern's positions around a
 * controller. It first records every pattern position as a dependency, then adds ports for magic
 * hatches and machine hatches. Next it reserves every group number that hatches use or providers
 * declare, and only after that do providers append inputs. They do so through an allocator that
 * hands out free addresses at 65536 and above. Positions where level.m_46805_ is false are
 * skipped, but they still count as dependencies.
 */
package com.brinetec.modularmachinery.block;

import com.brinetec.modularmachinery.machine.HatchCollection;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachineInputProvider;
import com.brinetec.modularmachinery.machine.MachinePattern;
import com.brinetec.modularmachinery.magic.MagicHatchBlockEntity;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.fluids.capability.IFluidHandler;

/** Effective-pattern port collection plus input-group allocation outside the long-lived controller BE. */
final class ControllerPortCollector {
    private ControllerPortCollector() {
    }

    static HatchCollection collect(
            MachineControllerBlockEntity controller,
            Level level,
            BlockPos pos,
            @Nullable MachineDefinition definition,
            @Nullable MachinePattern pattern,
            Set<BlockPos> dependencies) {
        // Without a definition or a pattern, nothing is collected and dependencies is left
        // untouched.
        if (definition == null || pattern == null) return HatchCollection.EMPTY;
        // All positions are added before any are skipped, so the set covers the whole pattern.
        for (BlockPos relative : pattern.positions().keySet()) dependencies.add(pos.m_121955_(relative));
        HatchCollection.Builder builder = HatchCollection.builder();
        for (BlockPos relative : pattern.positions().keySet()) {
            if (!level.m_46805_(pos.m_121955_(relative))) continue;
            if (level.m_7702_(pos.m_121955_(relative)) instanceof MagicHatchBlockEntity hatch) {
                builder.addMagicPort(hatch.backend(), pattern.tag(relative));
            }
            if (level.m_7702_(pos.m_121955_(relative)) instanceof MachineHatchBlockEntity hatch) {
                builder.add(hatch.kind(), hatch.itemHandler(), hatch.fluidTank(), hatch.energyStorage(),
                        pattern.tag(relative), hatch.effectiveGroup());
                IFluidHandler extraFluid = hatch.extraFluidPort();
                if (extraFluid != null) {
                    // The extra fluid port and the gas ports carry a group only when the kind
                    // allows grouped input. Otherwise they get -1, which is outside the
                    // non-negative range reserved below.
                    builder.addFluidPort(extraFluid, hatch.kind().isInput(), pattern.tag(relative),
                            hatch.kind().canGroupInput() ? hatch.effectiveGroup() : -1);
                }
                builder.gasPorts(hatch, hatch.kind().isInput(), pattern.tag(relative),
                        hatch.kind().canGroupInput() ? hatch.effectiveGroup() : -1);
            }
        }
        // Reserve every explicitly declared group before allocating provider groups.
        Set<Integer> usedGroups = new HashSet<>();
        for (BlockPos relative : pattern.positions().keySet()) {
            if (!level.m_46805_(pos.m_121955_(relative))) continue;
            BlockEntity entity = level.m_7702_(pos.m_121955_(relative));
            // Negative groups are unassigned and are not reserved.
            if (entity instanceof MachineHatchBlockEntity hatch && hatch.effectiveGroup() >= 0) {
                usedGroups.add(hatch.effectiveGroup());
            }
            if (entity instanceof MachineInputProvider provider && provider.declaredInputGroup() >= 0) {
                usedGroups.add(provider.declaredInputGroup());
            }
        }
        IdentityHashMap<Object, Integer> allocated = new IdentityHashMap<>();
        // Owners are matched by identity, so the same owner object always gets its first address
        // back. When no address is free, -1 is returned and nothing is recorded.
        MachineInputProvider.GroupAllocator groups = (owner, preferred) -> {
            Integer existing = allocated.get(owner);
            if (existing != null) return existing;
            int address = isolatedAddress(usedGroups, preferred);
            if (address < 0) return -1;
            usedGroups.add(address);
            allocated.put(owner, address);
            return address;
        };
        for (BlockPos relative : pattern.positions().keySet()) {
            if (!level.m_46805_(pos.m_121955_(relative))) continue;
            if (level.m_7702_(pos.m_121955_(relative)) instanceof MachineInputProvider provider) {
                // Provider dependencies can reach beyond the pattern positions.
                dependencies.addAll(provider.inputDependencies());
                provider.appendInputs(builder, pattern.tag(relative), groups);
            }
        }
        builder.smartInterfaces(controller);
        builder.machine(definition);
        return builder.build();
    }

    /**
     * Provider-generated helper groups can overlap exposed hatch addresses. Move only that
     * generated value to the first unused helper address so hatch isolation stays intact.
     */
    private static int isolatedAddress(Set<Integer> used, int preferred) {
        // A preferred value is kept only when it is already 65536 or above and unused. For
        // example, an unused 70000 is returned as is, while a preferred 3 is always moved.
        if (preferred >= 65536 && !used.contains(preferred)) return preferred;
        // At most used.size() values can be taken, so among used.size()+1 candidates at least one
        // is free. Example: used {5, 65536, 65537} gives 4 tries; 65536 and 65537 are taken, so
        // 65538 is returned.
        for (long value = 65536L, remaining = used.size() + 1L; remaining > 0 && value <= Integer.MAX_VALUE; value++) {
            if (!used.contains((int) value)) return (int) value;
            remaining--;
        }
        return -1; // all representable isolated groups are claimed
    }
}
