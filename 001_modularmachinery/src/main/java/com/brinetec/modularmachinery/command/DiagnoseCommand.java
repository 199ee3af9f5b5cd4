/*
 * Implements a server command that finds the nearest machine controller around the command source
 * and prints a long diagnostic report about it. `findController` picks the controller, and `run`
 * then emits sections in a fixed order: formed state, machine definition, dynamic patterns and
 * tags, ports, groups, tagged and plain structure positions, a world scan for hatches, colour
 * distribution, compat counters, fluid tank comparisons, gas tanks and recipe evaluation. Several
 * sections rescan the same cube of 33 by 33 by 33 positions centred on the controller, each
 * looking at block entities for a different purpose. Every message uses a translation key built
 * from one shared prefix.
 */
package com.brinetec.modularmachinery.command;

import com.mojang.brigadier.CommandDispatcher;
import com.brinetec.modularmachinery.block.HatchKind;
import com.brinetec.modularmachinery.block.MachineCasingBlockEntity;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;
import com.brinetec.modularmachinery.compat.ModCompat;
import com.brinetec.modularmachinery.compat.mekanism.MekanismModule;
import com.brinetec.modularmachinery.integration.jade.FluidStorageSuppressor;
import com.brinetec.modularmachinery.integration.jade.HatchFluidStorageProvider;
import com.brinetec.modularmachinery.machine.DynamicPattern;
import com.brinetec.modularmachinery.machine.HatchCollection;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachinePattern;
import com.brinetec.modularmachinery.machine.MachineRegistry;
import com.brinetec.modularmachinery.machine.MachineStructures;
import com.brinetec.modularmachinery.recipe.MachineRecipe;
import com.brinetec.modularmachinery.recipe.MachineRequirement;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * Static-only holder for the command registration and the report logic; it keeps no state between
 * runs.
 */
public final class DiagnoseCommand {
    /**
     * Private so the class is never instantiated.
     */
    private DiagnoseCommand() {
    }

    /**
     * Registers a command that takes no arguments and runs only for sources that pass the
     * `requires` check. The `executes` callback forwards to `run`, whose return value becomes the
     * command result: 0 when no controller was found, 1 otherwise.
     */
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.m_82127_("mm-diagnose")
                .requires(source -> source.m_6761_(2))
                .executes(context -> run(context.getSource())));
    }

    /**
     * Builds the whole report in one pass. It stops early with result 1 when the controller is not
     * formed or its machine id does not resolve, because every later section needs a formed
     * structure and a definition.
     */
    private static int run(CommandSourceStack source) {
        String prefix = "command.modular_machinery_reborn.diagnose.";
        Level level = source.m_81372_();
        // The search only runs when the level is a `ServerLevel`; on any other level the result is
        // null and the command fails here.
        MachineControllerBlockEntity controller = findController(source, level);
        if (controller == null) {
            source.m_81352_(Component.m_237115_(prefix + "no_controller"));
            return 0;
        }
        BlockPos pos = controller.m_58899_();
        // The message lambdas are built lazily, so every value they capture must be effectively
        // final; this is why copies such as `hatchTotal` and `okFinal` appear further down.
        source.m_288197_(() -> Component.m_237110_(prefix + "header", pos.m_123344_()), false);
        source.m_288197_(() -> Component.m_237110_(prefix + "formed_status", controller.isFormed(), controller.status().name(), controller.status().translationKey()), false);
        if (!controller.isFormed()) {
            source.m_288197_(() -> Component.m_237115_(prefix + "not_formed_note"), false);
            return 1;
        }
        ResourceLocation machineId = controller.machineId();
        // A null id and an id missing from the registry both leave `machine` null; the machine
        // line then carries the unknown suffix instead of an empty component.
        MachineDefinition machine = machineId == null ? null : MachineRegistry.byId(machineId).orElse(null);
        source.m_288197_(() -> Component.m_237110_(prefix + "machine_line", machineId, machine == null ? Component.m_237115_(prefix + "machine_unknown_suffix") : Component.m_237119_()), false);
        if (machine == null) {
            return 1;
        }
        source.m_288197_(() -> Component.m_237115_(prefix + "section_tags"), false);
        MachinePattern pattern = machine.pattern();
        if (!machine.hasDynamicPatterns()) {
            source.m_288197_(() -> Component.m_237115_(prefix + "no_dynamic"), false);
        } else {
            source.m_288197_(() -> Component.m_237110_(prefix + "dynamic_count", controller.dynamicPatterns().size()), false);
            // One line per dynamic pattern status, giving its name, size and facing.
            for (DynamicPattern.Status status : controller.dynamicPatterns()) {
                source.m_288197_(() -> Component.m_237110_(prefix + "dynamic_pattern", status.patternName(), status.size(), status.face().m_122433_()), false);
            }
        }
        // The "no tags" note appears only when the static pattern has no tags and there are no
        // dynamic patterns, since dynamic patterns can contribute tags at runtime.
        if (!pattern.hasTags() && !machine.hasDynamicPatterns()) {
            source.m_288197_(() -> Component.m_237115_(prefix + "no_tags"), false);
        }
        // Copying into a `TreeMap` sorts the entries by `BlockPos` natural ordering, so repeated
        // runs list positions in the same order.
        for (Map.Entry<BlockPos, String> entry : new TreeMap<>(runtimeTags(controller, machine)).entrySet()) {
            source.m_288197_(() -> Component.m_237113_("  " + entry.getKey().m_123344_() + " -> " + entry.getValue()), false);
        }
        HatchCollection hatches = controller.hatches();
        source.m_288197_(() -> Component.m_237110_(prefix + "section_ports", hatches.hatchCount()), false);
        // Each port description from the hatch collection becomes one indented raw-text line.
        for (String line : hatches.describePorts()) {
            source.m_288197_(() -> Component.m_237113_("  " + line), false);
        }
        source.m_288197_(() -> Component.m_237115_(prefix + "section_groups"), false);
        // An absent active group is shown as "-" rather than passing null into the message.
        Component groupSummary = Component.m_237110_(prefix + "group_summary", hatches.groupIds(), controller.activeGroupId() == null ? "-" : controller.activeGroupId());
        source.m_288197_(() -> groupSummary, false);
        // Tags and positions are fetched again through `runtimeStructure` and kept in locals. The
        // tagged, plain and world-hatch sections below all use them.
        Map<BlockPos, String> tags = runtimeTags(controller, machine);
        Map<BlockPos, ?> positions = runtimePositions(controller, machine);
        source.m_288197_(() -> Component.m_237115_(prefix + "section_tagged_positions"), false);
        for (Map.Entry<BlockPos, String> entry : new TreeMap<>(tags).entrySet()) {
            // Tag keys are offsets from the controller; adding them to the controller position
            // gives the world block, which is read from the level to show what actually stands
            // there.
            BlockPos at = pos.m_121955_(entry.getKey());
            String block = String.valueOf(BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(at).m_60734_()));
            boolean isHatch = level.m_7702_(at) instanceof MachineHatchBlockEntity;
            source.m_288197_(() -> Component.m_237110_(prefix + "tagged_position", entry.getKey().m_123344_(), at.m_123344_(), entry.getValue(), block, isHatch ? Component.m_237115_(prefix + "hatch_marker") : Component.m_237119_()), false);
        }
        if (tags.isEmpty()) {
            source.m_288197_(() -> Component.m_237115_(prefix + "no_tagged_positions"), false);
        }
        source.m_288197_(() -> Component.m_237115_(prefix + "section_plain_positions"), false);
        int plainShown = 0;
        // Lists structure positions that carry no tag. Tagged offsets are skipped before the
        // counter is checked, so they do not use up the limit. With `plainShown++ >= 24`, the
        // first 24 untagged positions print, and the 25th makes the check true and ends the loop.
        for (BlockPos relative : new TreeMap<>(runtimePositions(controller, machine)).keySet()) {
            if (tags.containsKey(relative)) {
                continue;
            }
            if (plainShown++ >= 24) {
                break;
            }
            BlockPos at = pos.m_121955_(relative);
            String block = String.valueOf(BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(at).m_60734_()));
            source.m_288197_(() -> Component.m_237110_(prefix + "plain_position", relative.m_123344_(), at.m_123344_(), block), false);
        }
        source.m_288197_(() -> Component.m_237115_(prefix + "section_world_hatches"), false);
        int foundHatches = 0;
        // Scans offsets from -16 to 16 on each axis, which is 33 values per axis and 35,937
        // positions in all. This finds every hatch block entity near the controller, whether or
        // not the controller collected it.
        for (int dx = -16; dx <= 16; dx++) {
            for (int dy = -16; dy <= 16; dy++) {
                for (int dz = -16; dz <= 16; dz++) {
                    BlockPos at = pos.m_7918_(dx, dy, dz);
                    if (!(level.m_7702_(at) instanceof MachineHatchBlockEntity hatch)) {
                        continue;
                    }
                    foundHatches++;
                    // Turns the world position back into an offset so it can be looked up in the
                    // tag and position maps, which use offsets as keys.
                    BlockPos relative = at.m_121996_(pos);
                    String tag = tags.get(relative);
                    // A hatch counts as part of the structure when its offset is either tagged or
                    // among the pattern positions. Otherwise the line is marked as not in the
                    // structure.
                    boolean inStructure = tag != null || positions.containsKey(relative);
                    source.m_288197_(() -> Component.m_237110_(prefix + "world_hatch", relative.m_123344_(), at.m_123344_(), hatch.kind(), tag == null ? "-" : tag, hatch.groupDescription(), inStructure ? Component.m_237119_() : Component.m_237115_(prefix + "not_in_structure"), hatch.autoIoDescription()), false);
                }
            }
        }
        int hatchTotal = foundHatches;
        source.m_288197_(() -> Component.m_237110_(prefix + "hatch_scan_summary", hatchTotal, hatches.hatchCount()), false);
        // Hatches were found in the world but the controller's collection is empty, which points
        // to hatches never being collected.
        if (foundHatches > 0 && hatches.hatchCount() == 0) {
            source.m_288197_(() -> Component.m_237115_(prefix + "hatch_scan_warning"), false);
        }
        source.m_288197_(() -> Component.m_237115_(prefix + "section_color"), false);
        // Formats the definition colour as six upper-case hex digits; for example, 255 becomes
        // "#0000FF" and 0x1A2B3C becomes "#1A2B3C". A missing id and an unregistered id both give
        // the missing text.
        Component definitionColor = controller.machineId() == null ? Component.m_237115_(prefix + "color_missing")
                : MachineRegistry.byId(controller.machineId())
                .map(definition -> Component.m_237113_(String.format("#%06X", definition.color())))
                .orElseGet(() -> Component.m_237115_(prefix + "color_missing"));
        source.m_288197_(() -> Component.m_237110_(prefix + "color_definition", definitionColor), false);
        // A null controller colour is reported as not distributed instead of being formatted.
        Component controllerColor = controller.machineColor() == null
                ? Component.m_237115_(prefix + "color_not_distributed")
                : Component.m_237113_(String.format("#%06X", controller.machineColor()));
        source.m_288197_(() -> Component.m_237110_(prefix + "color_controller", controllerColor), false);
        // Second scan of the same cube, counting hatches and casings and how many of each hold a
        // machine colour.
        int hatchesWithColor = 0, hatchesSeen = 0, casingsWithColor = 0, casingsSeen = 0;
        for (int dx = -16; dx <= 16; dx++) {
            for (int dy = -16; dy <= 16; dy++) {
                for (int dz = -16; dz <= 16; dz++) {
                    BlockEntity nearby = level.m_7702_(pos.m_7918_(dx, dy, dz));
                    // The else-if means a block entity is counted at most once, as a hatch first,
                    // then as a casing.
                    if (nearby instanceof MachineHatchBlockEntity hatch) {
                        hatchesSeen++;
                        if (hatch.machineColor() != null) {
                            hatchesWithColor++;
                        }
                    } else if (nearby instanceof MachineCasingBlockEntity casing) {
                        casingsSeen++;
                        if (casing.machineColor() != null) {
                            casingsWithColor++;
                        }
                    }
                }
            }
        }
        // Copies into new locals because the loop counters are reassigned and cannot be captured
        // by the lambdas.
        int seen = hatchesSeen;
        int colored = hatchesWithColor;
        source.m_288197_(() -> Component.m_237110_(prefix + "color_hatches", colored, seen), false);
        int coloredCasings = casingsWithColor;
        int seenCasings = casingsSeen;
        source.m_288197_(() -> Component.m_237110_(prefix + "color_casings", coloredCasings, seenCasings), false);

        source.m_288197_(() -> Component.m_237115_(prefix + "section_compat"), false);
        source.m_288197_(() -> Component.m_237110_(prefix + "mapper_count", ModCompat.portMapperCount()), false);
        source.m_288197_(() -> Component.m_237110_(prefix + "gas_ready", MekanismModule.gasPortReady()), false);

        // Fluid gate, Jade and gas-restore counters.
        source.m_288197_(() -> Component.m_237115_(prefix + "section_fluid"), false);
        // The gate counters are printed as a raw string indented by two spaces, not through a
        // translation key.
        source.m_288197_(() -> Component.m_237113_("  " + MachineHatchBlockEntity.gateCounters()), false);
        source.m_288197_(() -> Component.m_237110_(prefix + "jade_replacer", FluidStorageSuppressor.counters()), false);
        source.m_288197_(() -> Component.m_237110_(prefix + "jade_own_bar", HatchFluidStorageProvider.diagnostics()), false);
        source.m_288197_(() -> Component.m_237110_(prefix + "gas_restore", MekanismModule.gasRestoreCounters()), false);

        // What each fluid hatch's capability reports for its first tank.
        source.m_288197_(() -> Component.m_237115_(prefix + "jade_sim_title"), false);
        // Third cube scan, limited to hatches whose kind belongs to the fluid family; it reports
        // what the capability lookup returns for tank 0.
        for (int dx = -16; dx <= 16; dx++) {
            for (int dy = -16; dy <= 16; dy++) {
                for (int dz = -16; dz <= 16; dz++) {
                    BlockPos at = pos.m_7918_(dx, dy, dz);
                    if (!(level.m_7702_(at) instanceof MachineHatchBlockEntity hatch) || hatch.kind().family() != HatchKind.Family.FLUID) {
                        continue;
                    }
                    LazyOptional<net.minecraftforge.fluids.capability.IFluidHandler> viaProvider = hatch.getCapability(net.minecraftforge.common.capabilities.ForgeCapabilities.FLUID_HANDLER);
                    Component summary;
                    // Without a present handler, only the no-handler text is shown and no tank is
                    // read.
                    if (!viaProvider.isPresent()) {
                        summary = Component.m_237115_(prefix + "jade_sim_no_handler");
                    } else {
                        net.minecraftforge.fluids.capability.IFluidHandler handler = viaProvider.orElse(null);
                        net.minecraftforge.fluids.FluidStack stack = handler.getFluidInTank(0);
                        // Non-empty contents are written as the fluid's registry key followed by
                        // the amount in mB. An empty stack uses the empty-tank key.
                        Component contents = stack.isEmpty()
                                ? Component.m_237115_(prefix + "jade_sim_empty")
                                : Component.m_237113_(stack.getFluid().m_205069_().m_205785_().m_135782_() + " x" + stack.getAmount() + " mB");
                        summary = Component.m_237110_(prefix + "jade_sim_tank", handler.getTanks(), handler.getTankCapacity(0), contents);
                    }
                    source.m_288197_(() -> Component.m_237110_(prefix + "jade_sim_entry", at.m_123344_(), summary), false);
                }
            }
        }

        // Compare each fluid hatch's raw tank with what its capability and the parent
        // capability lookup expose.
        for (int dx = -16; dx <= 16; dx++) {
            for (int dy = -16; dy <= 16; dy++) {
                for (int dz = -16; dz <= 16; dz++) {
                    BlockPos at = pos.m_7918_(dx, dy, dz);
                    if (!(level.m_7702_(at) instanceof MachineHatchBlockEntity hatch) || hatch.kind().family() != HatchKind.Family.FLUID) {
                        continue;
                    }
                    LazyOptional<net.minecraftforge.fluids.capability.IFluidHandler> handler =
                            hatch.getCapability(net.minecraftforge.common.capabilities.ForgeCapabilities.FLUID_HANDLER, null);
                    Component contents = Component.m_237115_(prefix + "no_capability");
                    // Stays -1 unless a handler is present, in which case it takes tank 0's
                    // capacity.
                    int capacity = -1;
                    if (handler.isPresent()) {
                        net.minecraftforge.fluids.capability.IFluidHandler tank = handler.orElse(null);
                        capacity = tank.getTankCapacity(0);
                        net.minecraftforge.fluids.FluidStack inTank = tank.getFluidInTank(0);
                        contents = inTank.isEmpty()
                                ? Component.m_237115_(prefix + "empty_tank")
                                : Component.m_237113_(inTank.getFluid().m_205069_().m_205785_().m_135782_() + " x" + inTank.getAmount() + " mB");
                    }
                    // Reads the hatch's own tank directly, bypassing capabilities; with no tank
                    // the raw view shows the empty stack.
                    net.minecraftforge.fluids.FluidStack raw = hatch.fluidTank() == null ? net.minecraftforge.fluids.FluidStack.EMPTY
                            : hatch.fluidTank().getFluid();
                    Component rawText = raw.isEmpty() ? Component.m_237115_(prefix + "empty_tank")
                            : Component.m_237113_(raw.getFluid().m_205069_().m_205785_().m_135782_() + " x" + raw.getAmount() + " mB");
                    Component dispatcher = Component.m_237115_(prefix + "super_no_handler");
                    LazyOptional<net.minecraftforge.fluids.capability.IFluidHandler> viaSuper = hatch.fluidCapabilityViaSuper();
                    if (viaSuper.isPresent()) {
                        net.minecraftforge.fluids.capability.IFluidHandler other = viaSuper.orElse(null);
                        net.minecraftforge.fluids.FluidStack stack = other.getFluidInTank(0);
                        Component superContents = stack.isEmpty() ? Component.m_237115_(prefix + "empty_tank")
                                : Component.m_237113_(stack.getFluid().m_205069_().m_205785_().m_135782_() + " x" + stack.getAmount() + " mB");
                        // The last argument is true only when both lookups yield the very same
                        // handler object (reference equality), not just equal contents.
                        dispatcher = Component.m_237110_(prefix + "super_tank", other.getTanks(), other.getTankCapacity(0), superContents, handler.isPresent() && other == handler.orElse(null));
                    }
                    // Copied because `contents` and `dispatcher` are reassigned above and so
                    // cannot be captured by the lambda.
                    Component contentsFinal = contents;
                    Component dispatcherFinal = dispatcher;
                    source.m_288197_(() -> Component.m_237110_(prefix + "tank_compare", at.m_123344_(), hatch.kind(), rawText, contentsFinal, dispatcherFinal), false);
                }
            }
        }

        // Reports how many gas input and output ports the controller's hatch collection holds.
        source.m_288197_(() -> Component.m_237110_(prefix + "gas_ports_collected", hatches.gasInputs().size(), hatches.gasOutputs().size()), false);
        source.m_288197_(() -> Component.m_237115_(prefix + "queried_caps_title"), false);
        // Each queried capability name is listed indented, or a single empty note is shown when
        // the list is empty.
        List<String> queried = ModCompat.queriedCapabilitiesNamed();
        if (queried.isEmpty()) {
            source.m_288197_(() -> Component.m_237115_(prefix + "queried_caps_empty"), false);
        } else {
            for (String capability : queried) {
                source.m_288197_(() -> Component.m_237113_("    " + capability), false);
            }
        }
        source.m_288197_(() -> Component.m_237115_(prefix + "gas_half_title"), false);
        int gasTankTotal = 0;
        // Fifth cube scan, counting hatches whose gas description is not null. For each such hatch
        // it also prints the insert tally when one is available.
        for (int dx = -16; dx <= 16; dx++) {
            for (int dy = -16; dy <= 16; dy++) {
                for (int dz = -16; dz <= 16; dz++) {
                    BlockPos at = pos.m_7918_(dx, dy, dz);
                    if (!(level.m_7702_(at) instanceof MachineHatchBlockEntity hatch)) {
                        continue;
                    }
                    // Only hatches with a gas port produce a description.
                    String gasContents = MekanismModule.describeGasPort(hatch);
                    if (gasContents != null) {
                        gasTankTotal++;
                        source.m_288197_(() -> Component.m_237110_(prefix + "gas_half_entry", at.m_123344_(), hatch.kind(), gasContents), false);
                        String tally = MekanismModule.describeGasInserts(hatch);
                        if (tally != null) {
                            source.m_288197_(() -> Component.m_237110_(prefix + "insert_tally", tally), false);
                        }
                    }
                }
            }
        }
        int gasTankTotalFinal = gasTankTotal;
        if (gasTankTotal == 0) {
            source.m_288197_(() -> Component.m_237115_(prefix + "gas_none"), false);
        } else {
            source.m_288197_(() -> Component.m_237110_(prefix + "gas_total", gasTankTotalFinal), false);
        }
        source.m_288197_(() -> Component.m_237115_(prefix + "section_recipes"), false);
        // `total` counts candidate recipes; `runnable` counts those that can both start and tick
        // in some group.
        int total = 0;
        int runnable = 0;
        ResourceLocation lockedRecipe = controller.lockedRecipe();
        if (lockedRecipe != null) {
            source.m_288197_(() -> Component.m_237110_("gui.modular_machinery_reborn.recipe_lock.selected", lockedRecipe), false);
        }
        List<MachineRecipe> candidates = controller.dispatchRecipes(level);
        // A locked recipe with no candidates gets the unavailable message; the locked id itself is
        // printed just above.
        if (lockedRecipe != null && candidates.isEmpty()) {
            source.m_288197_(() -> Component.m_237115_("gui.modular_machinery_reborn.recipe_lock.unavailable"), false);
        }
        for (MachineRecipe recipe : candidates) {
            total++;
            HatchCollection lockedScope = null;
            int lockedGroup = -1;
            boolean lockedCanTick = false;
            String failure = null;
            HatchCollection lastScope = hatches;
            // Groups are tried in the order `groupIds` gives them, and the first group where the
            // recipe can start is locked. Tick ability is checked only for that group. For
            // example, with groups [0, 1, 2], failing on 0 and starting on 1 locks group 1, keeps
            // group 0's start failure and never tries group 2.
            for (int groupId : hatches.groupIds()) {
                HatchCollection scope = hatches.withGroup(groupId);
                lastScope = scope;
                if (recipe.canStart(scope, controller.modifiers())) {
                    lockedScope = scope;
                    lockedGroup = groupId;
                    lockedCanTick = recipe.canTick(scope, controller.modifiers());
                    break;
                }
                // Holds the start failure of the most recent group that could not start. With no
                // groups at all it stays null, and the report then shows the no-reason text.
                failure = recipe.startFailure(scope, controller.modifiers());
            }
            boolean ok = lockedScope != null && lockedCanTick;
            if (ok) {
                runnable++;
            }
            boolean okFinal = ok;
            boolean startFinal = lockedScope != null;
            boolean tickFinal = lockedCanTick;
            int lockedFinal = lockedGroup;
            String failureFinal = failure;
            // Requirements are evaluated against the locked group if there is one, else the last
            // group tried. When there are no group ids, this falls back to the full hatch
            // collection.
            HatchCollection requirementScope = lockedScope == null ? lastScope : lockedScope;
            source.m_288197_(() -> Component.m_237110_(prefix + "recipe_line", recipe.m_6423_(), okFinal, startFinal ? Component.m_237110_(prefix + "recipe_locked_group", lockedFinal) : Component.m_237119_(), okFinal ? Component.m_237119_() : Component.m_237110_(prefix + "recipe_fail_detail", startFinal, tickFinal, failureFinal == null ? Component.m_237115_(prefix + "recipe_no_reason") : Component.m_237113_(failureFinal))), false);
            for (MachineRequirement requirement : recipe.requirements()) {
                String tag = requirement.selectorTag();
                // Each requirement is checked only against the ports visible to it in the chosen
                // scope; the result is printed as "true" or "false".
                String satisfied = String.valueOf(requirement.canSatisfy(requirement.visiblePorts(requirementScope)));
                source.m_288197_(() -> Component.m_237110_(prefix + "requirement_line", requirement.getClass().getSimpleName(), requirement.ioType(), tag == null ? Component.m_237115_(prefix + "no_tag") : Component.m_237113_(tag), satisfied), false);
            }
        }
        // With no candidates, a single no-recipes line replaces the total and runnable summary.
        if (total == 0) {
            source.m_288197_(() -> Component.m_237115_(prefix + "no_recipes"), false);
        } else {
            int t = total;
            int r = runnable;
            source.m_288197_(() -> Component.m_237110_(prefix + "recipe_summary", t, r), false);
        }
        return 1;
    }

    /**
     * Returns the tag map (offset to tag name) of the runtime structure for this controller and
     * definition.
     */
    private static Map<BlockPos, String> runtimeTags(MachineControllerBlockEntity controller, MachineDefinition machine) {
        return runtimeStructure(controller, machine).tags();
    }

    /**
     * Returns the position map of the runtime structure. Only its keys, the offsets from the
     * controller, are used here.
     */
    private static Map<BlockPos, ?> runtimePositions(MachineControllerBlockEntity controller, MachineDefinition machine) {
        return runtimeStructure(controller, machine).positions();
    }

    /**
     * Both helpers above go through this, so each call asks `MachineStructures` for the runtime
     * structure again.
     */
    private static MachinePattern runtimeStructure(MachineControllerBlockEntity controller, MachineDefinition machine) {
        return MachineStructures.runtimeStructure(controller, machine);
    }

    @Nullable
    private static MachineControllerBlockEntity findController(CommandSourceStack source, Level level) {
        // Searches a cube reaching 8 blocks from the source position on each axis and returns the
        // closest controller, or null if none is found.
        BlockPos origin = BlockPos.m_274446_(source.m_81371_());
        MachineControllerBlockEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        if (level instanceof net.minecraft.server.level.ServerLevel server) {
            // Covers every chunk the cube can touch; the arithmetic shift floors negative
            // coordinates. For example, origin x = 5 gives (-3) >> 4 = -1 and 13 >> 4 = 0, so
            // chunk columns -1 and 0 are visited.
            for (int cx = (origin.m_123341_() - 8) >> 4; cx <= ((origin.m_123341_() + 8) >> 4); cx++) {
                for (int cz = (origin.m_123343_() - 8) >> 4; cz <= ((origin.m_123343_() + 8) >> 4); cz++) {
                    LevelChunk chunk = server.m_7726_().m_7131_(cx, cz);
                    // Chunk coordinates where the lookup yields no chunk are skipped.
                    if (chunk == null) continue;
                    for (BlockEntity entity : chunk.m_62954_().values()) {
                        BlockPos at = entity.m_58899_();
                        // Skips removed block entities and those whose level differs from the one
                        // being searched.
                        if (entity.m_58901_() || entity.m_58904_() != level) continue;
                        // The long casts keep the coordinate differences from overflowing int
                        // before the 8-block bound is checked on each axis.
                        if (Math.abs((long)at.m_123341_() - (long)origin.m_123341_()) > 8L
                                || Math.abs((long)at.m_123342_() - (long)origin.m_123342_()) > 8L
                                || Math.abs((long)at.m_123343_() - (long)origin.m_123343_()) > 8L
                                || !(entity instanceof MachineControllerBlockEntity controller)) continue;
                        double distance = at.m_123331_(origin);
                        // Nearest controller wins; ties go to the lowest x, then y, then z.
                        if (distance < bestDistance || distance == bestDistance && best != null && scanOrder(at, best.m_58899_()) < 0) {
                            bestDistance = distance;
                            best = controller;
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Comparator over positions: negative when `first` has the lower x, then the lower y, then the
     * lower z; zero only for equal positions.
     */
    private static int scanOrder(BlockPos first, BlockPos second) {
        int x = Integer.compare(first.m_123341_(), second.m_123341_());
        if (x != 0) {
            return x;
        }
        int y = Integer.compare(first.m_123342_(), second.m_123342_());
        return y != 0 ? y : Integer.compare(first.m_123343_(), second.m_123343_());
    }
}
