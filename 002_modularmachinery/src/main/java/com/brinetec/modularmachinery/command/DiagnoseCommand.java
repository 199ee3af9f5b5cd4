/*
 * Implements the mm-diagnose command, which prints a diagnostic report about the machine
 * controller closest to the command source. run finds a controller with findController, then
 * prints in order: formation state, machine id, tags and dynamic patterns, hatch ports and groups,
 * and tagged and plain structure positions. It continues with five separate cube scans of the
 * world around the controller (hatches, colors, fluid tanks twice, and gas ports), then compat
 * counters and a per-recipe check of start, tick and requirement results. Structure data comes
 * from runtimeStructure, which every tag and position lookup goes through. The report stops early
 * if there is no controller, the structure is not formed, or the machine id does not resolve to a
 * definition.
 */
package com.brinetec.modularmachinery.command;

import com.brinetec.modularmachinery.block.HatchKind;
import com.brinetec.modularmachinery.block.MachineCasingBlockEntity;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;
import com.brinetec.modularmachinery.compat.ModCompat;
import com.brinetec.modularmachinery.compat.mekanism.MekanismModule;
import com.brinetec.modularmachinery.integration.jade.FluidStorageSuppressor;
import com.brinetec.modularmachinery.integration.jade.HatchFluidStorageProvider;
import com.brinetec.modularmachinery.machine.HatchCollection;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachinePattern;
import com.brinetec.modularmachinery.machine.MachineRegistry;
import com.brinetec.modularmachinery.machine.MachineStructures;
import com.brinetec.modularmachinery.recipe.MachineRecipe;
import com.brinetec.modularmachinery.recipe.ModRecipeTypes;
import com.brinetec.modularmachinery.recipe.RecipeOrder;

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
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

/**
 * /mm-diagnose — structural + capability dump for the nearest machine controller.
 * Shows: formation state, distributed tags, hatch groups/ports, recipes and their
 * requirement evaluations, and Mekanism compat state (mapper count, gas port probe).
 */
public final class DiagnoseCommand {
    /**
     * Private constructor: the class only holds static members and is never instantiated.
     */
    private DiagnoseCommand() {}

    /**
     * Registers the mm-diagnose literal without arguments; the requires predicate passes 2 to the
     * source check, so any source failing that check cannot run the command, and the command's
     * result is run's return value.
     */
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        var dispatcher = event.getDispatcher();
        dispatcher.register(Commands.m_82127_("mm-diagnose")
                .requires(source -> source.m_6761_(2))
                .executes(ctx -> run(ctx.getSource())));
    }

    /**
     * Builds the whole report and returns 0 only when no controller is found; every other path,
     * including the early stops for an unformed structure or an unknown machine, returns 1.
     */
    private static int run(CommandSourceStack source) {
        // Every message below is a translation key made by appending a suffix to this prefix, so
        // renaming a suffix requires the matching language entry to change too.
        var prefix = "command.modular_machinery_reborn.diagnose.";
        Level level = source.m_81372_();
        // Controller lookup is limited to the cube around the source handled by findController;
        // null means nothing was found there.
        MachineControllerBlockEntity controller = findController(source, level);
        if (controller == null) {
            source.m_81352_(Component.m_237115_(prefix + "no_controller"));
            return 0;
        }
        BlockPos ctrlPos = controller.m_58899_();
        // Each message is passed as a supplier together with false, so the text is only built when
        // the source actually takes it.
        source.m_288197_(() -> Component.m_237110_(prefix + "header",
                ctrlPos.m_123344_()), false);
        source.m_288197_(() -> Component.m_237110_(prefix + "formed_status",
                controller.isFormed(), controller.status().name(),
                controller.status().translationKey()), false);
        // An unformed controller has no resolved structure, so only the header and formed status
        // are printed before returning.
        if (!controller.isFormed()) {
            source.m_288197_(() -> Component.m_237115_(prefix + "not_formed_note"), false);
            return 1;
        }
        ResourceLocation machineId = controller.machineId();
        // Both a null id and an id missing from MachineRegistry produce a null definition; the
        // line is still printed with an unknown suffix before stopping at the next check.
        MachineDefinition machine = machineId == null ? null
                : MachineRegistry.byId(machineId).orElse(null);
        source.m_288197_(() -> Component.m_237110_(prefix + "machine_line",
                machineId, machine == null
                        ? Component.m_237115_(prefix + "machine_unknown_suffix")
                        : Component.m_237119_()), false);
        if (machine == null) return 1;

        source.m_288197_(() -> Component.m_237115_(prefix + "section_tags"), false);
        MachinePattern pattern = machine.pattern();
        // Dynamic pattern lines are printed from the controller's own list, one line per entry
        // with its name, size and face.
        if (!machine.hasDynamicPatterns()) {
            source.m_288197_(() -> Component.m_237115_(prefix + "no_dynamic"), false);
        } else {
            var dyn = controller.dynamicPatterns();
            source.m_288197_(() -> Component.m_237110_(prefix + "dynamic_count", dyn.size()), false);
            for (var d : dyn) {
                source.m_288197_(() -> Component.m_237110_(prefix + "dynamic_pattern",
                        d.patternName(), d.size(), d.face().m_122433_()), false);
            }
        }
        // The no_tags note appears only when the static pattern has no tags and the machine also
        // has no dynamic patterns, because dynamic patterns can add tags at runtime.
        if (!pattern.hasTags() && !machine.hasDynamicPatterns()) {
            source.m_288197_(() -> Component.m_237115_(prefix + "no_tags"), false);
        }
        // Tags come from the runtime structure, not the static pattern. Keys are offsets relative
        // to the controller.
        Map<BlockPos, String> runtimeTags = runtimeTags(controller, machine);
        // Copying into a TreeMap orders the lines by BlockPos's natural ordering, so repeated runs
        // print the same order.
        for (var entry : new TreeMap<>(runtimeTags).entrySet()) {
            source.m_288197_(() -> Component.m_237113_("  "
                    + entry.getKey().m_123344_() + " -> " + entry.getValue()), false);
        }

        HatchCollection hatches = controller.hatches();
        source.m_288197_(() -> Component.m_237110_(prefix + "section_ports",
                hatches.hatchCount()), false);
        // Port descriptions are printed as given by the collection, each indented by two spaces.
        for (String line : hatches.describePorts()) {
            source.m_288197_(() -> Component.m_237113_("  " + line), false);
        }

        source.m_288197_(() -> Component.m_237115_(prefix + "section_groups"), false);
        // An active group id of null is shown as "-" next to the full list of group ids.
        Component groupSummary = Component.m_237110_(prefix + "group_summary",
                hatches.groupIds(), controller.activeGroupId() == null
                        ? "-" : controller.activeGroupId());
        source.m_288197_(() -> groupSummary, false);

        // This is a second lookup of the same runtime tags; together with the positions map it
        // drives the tagged, plain and in-structure checks below.
        Map<BlockPos, String> tags = runtimeTags(controller, machine);
        Map<BlockPos, ?> runtimePositions = runtimePositions(controller, machine);
        source.m_288197_(() -> Component.m_237115_(prefix + "section_tagged_positions"), false);
        for (var entry : new TreeMap<>(tags).entrySet()) {
            // Turns a relative key into a world position by adding the controller position, e.g.
            // controller (10,64,10) plus key (1,0,-2) gives (11,64,8).
            BlockPos actual = ctrlPos.m_121955_(entry.getKey());
            String blockId = String.valueOf(BuiltInRegistries.f_256975_.m_7981_(
                    level.m_8055_(actual).m_60734_()));
            // A hatch marker is added when the block entity found at that spot is a
            // MachineHatchBlockEntity, which helps tell whether a tagged slot holds a hatch.
            boolean isHatch = level.m_7702_(actual) instanceof MachineHatchBlockEntity;
            source.m_288197_(() -> Component.m_237110_(prefix + "tagged_position",
                    entry.getKey().m_123344_(), actual.m_123344_(), entry.getValue(),
                    blockId, isHatch ? Component.m_237115_(prefix + "hatch_marker") : Component.m_237119_()), false);
        }
        if (tags.isEmpty()) source.m_288197_(() -> Component.m_237115_(prefix + "no_tagged_positions"), false);

        source.m_288197_(() -> Component.m_237115_(prefix + "section_plain_positions"), false);
        // Caps the plain-position listing so large structures do not flood the output.
        int plainLimit = 24;
        int plainShown = 0;
        for (var pos : new TreeMap<>(runtimePositions).keySet()) {
            // Tagged positions were listed already, so they are skipped before the counter is
            // checked and do not count toward the limit.
            if (tags.containsKey(pos)) continue;
            // The post-increment tests the old value: positions 1 to 24 print, and the 25th
            // untagged position sees 24 and stops the loop.
            if (plainShown++ >= plainLimit) break;
            BlockPos actual = ctrlPos.m_121955_(pos);
            String blockId = String.valueOf(BuiltInRegistries.f_256975_.m_7981_(
                    level.m_8055_(actual).m_60734_()));
            source.m_288197_(() -> Component.m_237110_(prefix + "plain_position",
                    pos.m_123344_(), actual.m_123344_(), blockId), false);
        }

        source.m_288197_(() -> Component.m_237115_(prefix + "section_world_hatches"), false);
        int foundHatches = 0;
        // The scans below visit a cube of 33×33×33 = 35,937 positions, and this radius is reused
        // by every scan in the method.
        int scanRadius = 16;
        for (int x = -scanRadius; x <= scanRadius; x++) {
            for (int y = -scanRadius; y <= scanRadius; y++) {
                for (int z = -scanRadius; z <= scanRadius; z++) {
                    BlockPos actual = ctrlPos.m_7918_(x, y, z);
                    if (level.m_7702_(actual) instanceof MachineHatchBlockEntity hatch) {
                        foundHatches++;
                        // Reverses the offset of the tagged listing, so rel can be looked up in
                        // the same relative-key maps; e.g. actual (12,65,9) with controller
                        // (10,64,10) gives (2,1,-1).
                        BlockPos rel = actual.m_121996_(ctrlPos);
                        String tag = tags.get(rel);
                        // A hatch counts as part of the structure if its offset is tagged or
                        // appears among the runtime positions; otherwise the not_in_structure
                        // marker is shown.
                        boolean inStructure = tag != null || runtimePositions.containsKey(rel);
                        source.m_288197_(() -> Component.m_237110_(prefix + "world_hatch",
                                rel.m_123344_(), actual.m_123344_(), hatch.kind(),
                                tag == null ? "-" : tag, hatch.groupDescription(),
                                inStructure ? Component.m_237119_() : Component.m_237115_(prefix + "not_in_structure"),
                                hatch.autoIoDescription()), false);
                    }
                }
            }
        }
        // Copied into a final local because the supplier lambda cannot capture the counter that
        // the loop changed.
        int totalFound = foundHatches;
        source.m_288197_(() -> Component.m_237110_(prefix + "hatch_scan_summary",
                totalFound, hatches.hatchCount()), false);
        // Warns when hatches exist nearby but the controller's collection holds none, which points
        // to hatches that were never collected.
        if (totalFound > 0 && hatches.hatchCount() == 0) {
            source.m_288197_(() -> Component.m_237115_(prefix + "hatch_scan_warning"), false);
        }

        // 机械颜色（染料着色）诊断：定义颜色与控制器已分发的颜色
        source.m_288197_(() -> Component.m_237115_(prefix + "section_color"), false);
        // The definition is looked up again by the controller's id. A present color is printed as
        // six uppercase hex digits, e.g. 0xFF8800 gives "#FF8800" and 255 gives "#0000FF".
        Component defColor = controller.machineId() == null ? Component.m_237115_(prefix + "color_missing")
                : MachineRegistry.byId(controller.machineId())
                        .map(def -> (Component) Component.m_237113_(String.format("#%06X", def.color())))
                        .orElseGet(() -> Component.m_237115_(prefix + "color_missing"));
        source.m_288197_(() -> Component.m_237110_(prefix + "color_definition", defColor), false);
        // A null controller color means no color has been given to the controller; otherwise it
        // uses the same hex format as the definition color.
        Component ctrlColor = controller.machineColor() == null ? Component.m_237115_(prefix + "color_not_distributed")
                : Component.m_237113_(String.format("#%06X", controller.machineColor()));
        source.m_288197_(() -> Component.m_237110_(prefix + "color_controller", ctrlColor), false);
        // 周围hatch/外壳的颜色分发情况（同样的扫描范围）
        int colHatch = 0, colHatchTotal = 0, colCasing = 0, colCasingTotal = 0;
        for (int x = -scanRadius; x <= scanRadius; x++) {
            for (int y = -scanRadius; y <= scanRadius; y++) {
                for (int z = -scanRadius; z <= scanRadius; z++) {
                    // Hatches and casings are counted separately. Each total counts every block
                    // entity of that type in the cube, and the first number counts those with a
                    // non-null color.
                    var be = level.m_7702_(ctrlPos.m_7918_(x, y, z));
                    if (be instanceof MachineHatchBlockEntity hatchBe) {
                        colHatchTotal++;
                        if (hatchBe.machineColor() != null) colHatch++;
                    } else if (be instanceof MachineCasingBlockEntity casingBe) {
                        colCasingTotal++;
                        if (casingBe.machineColor() != null) colCasing++;
                    }
                }
            }
        }
        // Final copies are made for capture by the lambdas below.
        int fHatch = colHatch, fHatchT = colHatchTotal, fCasing = colCasing, fCasingT = colCasingTotal;
        source.m_288197_(() -> Component.m_237110_(prefix + "color_hatches", fHatch, fHatchT), false);
        source.m_288197_(() -> Component.m_237110_(prefix + "color_casings", fCasing, fCasingT), false);

        source.m_288197_(() -> Component.m_237115_(prefix + "section_compat"), false);
        // These lines only print global counters from the compat modules; they are not tied to
        // this controller.
        source.m_288197_(() -> Component.m_237110_(prefix + "mapper_count",
                ModCompat.portMapperCount()), false);
        source.m_288197_(() -> Component.m_237110_(prefix + "gas_ready",
                MekanismModule.gasPortReady()), false);

        // 流体仓诊断：入口/出口闸门拦截计数
        source.m_288197_(() -> Component.m_237115_(prefix + "section_fluid"), false);
        // gateCounters is static, so the fluid gate counts printed here are global across all
        // hatches and not limited to this machine.
        source.m_288197_(() -> Component.m_237113_("  " + MachineHatchBlockEntity.gateCounters()), false);
        // Jade整合：流体渲染替换与自有流体条的计数
        source.m_288197_(() -> Component.m_237110_(prefix + "jade_replacer",
                FluidStorageSuppressor.counters()), false);
        source.m_288197_(() -> Component.m_237110_(prefix + "jade_own_bar",
                HatchFluidStorageProvider.diagnostics()), false);
        source.m_288197_(() -> Component.m_237110_(prefix + "gas_restore",
                MekanismModule.gasRestoreCounters()), false);
        // Jade弹窗模拟：逐个流体仓读取流体能力所见的储罐内容
        source.m_288197_(() -> Component.m_237115_(prefix + "jade_sim_title"), false);
        // Third pass over the same cube; only hatches whose kind belongs to the FLUID family are
        // reported.
        for (int x = -scanRadius; x <= scanRadius; x++) {
            for (int y = -scanRadius; y <= scanRadius; y++) {
                for (int z = -scanRadius; z <= scanRadius; z++) {
                    BlockPos actual = ctrlPos.m_7918_(x, y, z);
                    if (level.m_7702_(actual) instanceof MachineHatchBlockEntity hatch
                            && hatch.kind().family() == HatchKind.Family.FLUID) {
                        Component cell;
                        var simHandler = hatch.getCapability(ForgeCapabilities.FLUID_HANDLER);
                        // Without a fluid handler the entry shows no_handler; otherwise only tank
                        // 0 is read, along with the handler's tank count and the capacity of tank
                        // 0.
                        if (!simHandler.isPresent()) {
                            cell = Component.m_237115_(prefix + "jade_sim_no_handler");
                        } else {
                            IFluidHandler handler = simHandler.orElse(null);
                            FluidStack tankFluid = handler.getFluidInTank(0);
                            // A non-empty fluid is shown by its registry key location plus its
                            // amount, e.g. a stack of 1000 reads "... x1000 mB".
                            Component fluidName = tankFluid.isEmpty() ? Component.m_237115_(prefix + "jade_sim_empty")
                                    : Component.m_237113_(tankFluid.getFluid().m_205069_().m_205785_().m_135782_()
                                            + " x" + tankFluid.getAmount() + " mB");
                            cell = Component.m_237110_(prefix + "jade_sim_tank",
                                    handler.getTanks(), handler.getTankCapacity(0), fluidName);
                        }
                        Component line = cell;
                        source.m_288197_(() -> Component.m_237110_(prefix + "jade_sim_entry",
                                actual.m_123344_(), line), false);
                    }
                }
            }
        }
        // 流体仓：逐个对照原始储罐、流体能力与父类能力的读数
        for (int x = -scanRadius; x <= scanRadius; x++) {
            for (int y = -scanRadius; y <= scanRadius; y++) {
                for (int z = -scanRadius; z <= scanRadius; z++) {
                    BlockPos actual = ctrlPos.m_7918_(x, y, z);
                    if (level.m_7702_(actual) instanceof MachineHatchBlockEntity hatch
                            && hatch.kind().family() == HatchKind.Family.FLUID) {
                        // Here the capability is requested with an explicit null side. resolverCap
                        // starts at -1 and gets tank 0's capacity only when a handler exists.
                        var capOpt = hatch.getCapability(ForgeCapabilities.FLUID_HANDLER, null);
                        Component what = Component.m_237115_(prefix + "no_capability");
                        int resolverCap = -1;
                        if (capOpt.isPresent()) {
                            IFluidHandler h = capOpt.orElse(null);
                            resolverCap = h.getTankCapacity(0);
                            FluidStack fs = h.getFluidInTank(0);
                            what = fs.isEmpty() ? Component.m_237115_(prefix + "empty_tank")
                                    : Component.m_237113_(fs.getFluid().m_205069_().m_205785_().m_135782_()
                                            + " x" + fs.getAmount() + " mB");
                        }
                        // A null fluidTank counts as an empty stack, so the raw text then reads as
                        // an empty tank.
                        FluidStack raw = hatch.fluidTank() == null
                                ? FluidStack.EMPTY : hatch.fluidTank().getFluid();
                        Component rawText = raw.isEmpty() ? Component.m_237115_(prefix + "empty_tank")
                                : Component.m_237113_(raw.getFluid().m_205069_().m_205785_().m_135782_()
                                        + " x" + raw.getAmount() + " mB");
                        Component wrapper = Component.m_237115_(prefix + "super_no_handler");
                        var viaSuper = hatch.fluidCapabilityViaSuper();
                        if (viaSuper.isPresent()) {
                            IFluidHandler superHandler = viaSuper.orElse(null);
                            FluidStack fs = superHandler.getFluidInTank(0);
                            Component superText = fs.isEmpty() ? Component.m_237115_(prefix + "empty_tank")
                                    : Component.m_237113_(fs.getFluid().m_205069_().m_205785_().m_135782_()
                                            + " x" + fs.getAmount() + " mB");
                            // The last argument is true only when both handlers exist and are the
                            // same object (reference equality), showing whether the capability
                            // path simply returns the super-class handler.
                            wrapper = Component.m_237110_(prefix + "super_tank",
                                    superHandler.getTanks(), superHandler.getTankCapacity(0), superText,
                                    capOpt.isPresent() && superHandler == capOpt.orElse(null));
                        }
                        Component resolverWhat = what;
                        Component wrapperWhat = wrapper;
                        source.m_288197_(() -> Component.m_237110_(prefix + "tank_compare",
                                actual.m_123344_(), hatch.kind(), rawText,
                                resolverWhat, wrapperWhat), false);
                    }
                }
            }
        }
        // Gas input and output counts come from the controller's collected hatches, not from the
        // world scan.
        source.m_288197_(() -> Component.m_237110_(prefix + "gas_ports_collected",
                hatches.gasInputs().size(), hatches.gasOutputs().size()), false);
        source.m_288197_(() -> Component.m_237115_(prefix + "queried_caps_title"), false);
        // Lists the capability names recorded by ModCompat, or an empty note when there are none.
        List<String> queriedCapabilities = ModCompat.queriedCapabilitiesNamed();
        if (queriedCapabilities.isEmpty()) {
            source.m_288197_(() -> Component.m_237115_(prefix + "queried_caps_empty"), false);
        } else {
            for (String name : queriedCapabilities) {
                source.m_288197_(() -> Component.m_237113_("    " + name), false);
            }
        }

        // Mekanism gas port probe: look for any hatch that reports a gas tank.
        source.m_288197_(() -> Component.m_237115_(prefix + "gas_half_title"), false);
        // Fifth pass: any hatch for which describeGasPort returns non-null is counted and listed,
        // whatever its kind, and its insert tally follows when one is available.
        int gasTanks = 0;
        for (int x = -scanRadius; x <= scanRadius; x++) {
            for (int y = -scanRadius; y <= scanRadius; y++) {
                for (int z = -scanRadius; z <= scanRadius; z++) {
                    BlockPos actual = ctrlPos.m_7918_(x, y, z);
                    if (level.m_7702_(actual) instanceof MachineHatchBlockEntity hatch) {
                        String gasInfo = MekanismModule.describeGasPort(hatch);
                        if (gasInfo != null) {
                            gasTanks++;
                            source.m_288197_(() -> Component.m_237110_(prefix + "gas_half_entry",
                                    actual.m_123344_(), hatch.kind(), gasInfo), false);
                            String tally = MekanismModule.describeGasInserts(hatch);
                            if (tally != null) {
                                source.m_288197_(() -> Component.m_237110_(prefix + "insert_tally", tally), false);
                            }
                        }
                    }
                }
            }
        }
        int fGasTanks = gasTanks;
        // Prints either gas_none or the total, never both.
        if (fGasTanks == 0) {
            source.m_288197_(() -> Component.m_237115_(prefix + "gas_none"), false);
        } else {
            source.m_288197_(() -> Component.m_237110_(prefix + "gas_total", fGasTanks), false);
        }

        source.m_288197_(() -> Component.m_237115_(prefix + "section_recipes"), false);
        // recipeCount counts every recipe checked, and runnableCount counts those that both start
        // and tick on some group.
        int recipeCount = 0;
        int runnableCount = 0;
        // Recipes of the MACHINE type are taken from the level's recipe manager and passed with
        // the machine id through RecipeOrder.forMachine, and they are checked in the order it
        // returns.
        for (MachineRecipe recipe : RecipeOrder.forMachine(
                level.m_7465_().m_44013_(ModRecipeTypes.MACHINE.get()), machine.id())) {
            recipeCount++;
            HatchCollection matching = null;
            int matchingGroup = -1;
            boolean canTickAny = false;
            String fail = null;
            // With no groups the loop never runs, so reqCtx falls back to the full collection and
            // fail stays null, which prints the no_reason text.
            HatchCollection lastCandidate = hatches;
            // Groups are tried in the order groupIds returns them, and the first group on which
            // canStart succeeds is locked in, with canTick checked only on that group. fail holds
            // the failure text of the last group that did not start.
            for (int group : hatches.groupIds()) {
                HatchCollection candidate = hatches.withGroup(group);
                lastCandidate = candidate;
                if (recipe.canStart(candidate, controller.modifiers())) {
                    matching = candidate;
                    matchingGroup = group;
                    canTickAny = recipe.canTick(candidate, controller.modifiers());
                    break;
                }
                fail = recipe.startFailure(candidate, controller.modifiers());
            }
            // A recipe is runnable only when some group starts it and that same group also lets it
            // tick.
            boolean ok = matching != null && canTickAny;
            if (ok) runnableCount++;
            // Final copies are made for the message lambda below.
            boolean hasMatchFinal = matching != null;
            boolean canTickFinal = canTickAny;
            int matchingGroupFinal = matchingGroup;
            String failFinal = fail;
            // Requirements are checked against the locked group if there is one, otherwise against
            // the last group tried (or the full collection when there are no groups).
            HatchCollection reqCtx = matching != null ? matching : lastCandidate;
            // The locked group number is shown only on a match, and the failure detail only when
            // the recipe is not runnable.
            source.m_288197_(() -> Component.m_237110_(prefix + "recipe_line",
                    recipe.m_6423_(), ok,
                    hasMatchFinal ? Component.m_237110_(prefix + "recipe_locked_group",
                            matchingGroupFinal) : Component.m_237119_(),
                    ok ? Component.m_237119_()
                            : Component.m_237110_(prefix + "recipe_fail_detail",
                                    hasMatchFinal, canTickFinal, failFinal == null
                                            ? Component.m_237115_(prefix + "recipe_no_reason")
                                            : Component.m_237113_(failFinal))), false);
            for (var req : recipe.requirements()) {
                String sel = req.selectorTag();
                // canSatisfy sees only the ports that the requirement's visiblePorts returns for
                // reqCtx, so the result can differ between groups.
                String satOk = String.valueOf(req.canSatisfy(req.visiblePorts(reqCtx)));
                source.m_288197_(() -> Component.m_237110_(prefix + "requirement_line",
                        req.getClass().getSimpleName(), req.ioType(),
                        sel == null ? Component.m_237115_(prefix + "no_tag") : Component.m_237113_(sel), satOk), false);
            }
        }
        // The summary appears only if at least one recipe was checked; otherwise no_recipes is
        // shown.
        if (recipeCount == 0) {
            source.m_288197_(() -> Component.m_237115_(prefix + "no_recipes"), false);
        } else {
            int rc = recipeCount; int runnable = runnableCount;
            source.m_288197_(() -> Component.m_237110_(prefix + "recipe_summary", rc, runnable), false);
        }
        return 1;
    }

    /**
     * Returns the tag map of the runtime structure, with keys relative to the controller.
     */
    private static Map<BlockPos, String> runtimeTags(MachineControllerBlockEntity controller, MachineDefinition machine) {
        return runtimeStructure(controller, machine).tags();
    }

    /**
     * Returns the position map of the runtime structure; only its keys are used here.
     */
    private static Map<BlockPos, ?> runtimePositions(MachineControllerBlockEntity controller, MachineDefinition machine) {
        return runtimeStructure(controller, machine).positions();
    }

    /**
     * The only route to structure data: each call goes through MachineStructures.runtimeStructure
     * again, so the two helpers above each make their own lookup.
     */
    private static MachinePattern runtimeStructure(
            MachineControllerBlockEntity controller, MachineDefinition machine) {
        return MachineStructures.runtimeStructure(controller, machine);
    }

    /**
     * Returns null when no controller block entity lies within the search cube.
     */
    @Nullable
    private static MachineControllerBlockEntity findController(CommandSourceStack source, Level level) {
        // Searches around the block position made from the source's position, not from any block
        // the source is looking at.
        BlockPos center = BlockPos.m_274446_(source.m_81371_());
        // A radius of 8 checks 17×17×17 = 4,913 positions.
        int radius = 8;
        MachineControllerBlockEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    BlockPos pos = center.m_7918_(x, y, z);
                    BlockEntity be = level.m_7702_(pos);
                    if (be instanceof MachineControllerBlockEntity controller) {
                        double d = pos.m_123331_(center);
                        // A strict less-than means ties keep the controller found first in x, then
                        // y, then z order, starting from the lowest offsets.
                        if (d < bestDist) {
                            bestDist = d;
                            best = controller;
                        }
                    }
                }
            }
        }
        return best;
    }
}
