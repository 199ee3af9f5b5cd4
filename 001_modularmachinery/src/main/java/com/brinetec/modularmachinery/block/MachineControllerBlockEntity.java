/*
 * The block entity of a machine controller. On the server it checks, on the StructureCheckScheduler
 * cadence, whether the blocks around it match a machine definition's pattern (turned to the
 * controller's facing, with dynamic patterns measured and block/multiblock modifiers found). Once
 * formed it collects the ports of the hatches and input providers in the structure, hands the
 * machine colour to casings and hatches, and runs recipes: it picks the first recipe (in the
 * index's order, or the locked one) whose requirements hold in some input group, takes its inputs
 * in one transaction, moves its per-tick requirements every tick and, once the time is up, puts the
 * outputs into the output hatches. When something is missing it consumes nothing and says why in
 * its status, failure key and cause. Every step posts its event through MachineEvents, runs the
 * recipe's console commands and keeps the script state. Clients get the state through the block
 * entity update tag.
 */
package com.brinetec.modularmachinery.block;

import com.brinetec.modularmachinery.ModularMachineryReborn;
import com.brinetec.modularmachinery.api.event.MachineEvents;
import com.brinetec.modularmachinery.api.event.MachineStructureFormedEvent;
import com.brinetec.modularmachinery.api.event.MachineStructureUpdateEvent;
import com.brinetec.modularmachinery.api.event.MachineTickEvent;
import com.brinetec.modularmachinery.api.event.Phase;
import com.brinetec.modularmachinery.api.event.RecipeCheckEvent;
import com.brinetec.modularmachinery.api.event.RecipeFailureEvent;
import com.brinetec.modularmachinery.api.event.RecipeFinishEvent;
import com.brinetec.modularmachinery.api.event.RecipeStartEvent;
import com.brinetec.modularmachinery.api.event.RecipeTickEvent;
import com.brinetec.modularmachinery.api.event.ResultChanceCreateEvent;
import com.brinetec.modularmachinery.api.event.SmartInterfaceUpdateEvent;
import com.brinetec.modularmachinery.config.ModConfig;
import com.brinetec.modularmachinery.factory.FactoryThreadModel;
import com.brinetec.modularmachinery.item.BlueprintItem;
import com.brinetec.modularmachinery.machine.ControllerStatus;
import com.brinetec.modularmachinery.machine.DynamicPattern;
import com.brinetec.modularmachinery.machine.HatchCollection;
import com.brinetec.modularmachinery.machine.InputDependencyIndex;
import com.brinetec.modularmachinery.machine.InputGroupBinding;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachineModifier;
import com.brinetec.modularmachinery.machine.MachineMultiBlockModifier;
import com.brinetec.modularmachinery.machine.MachinePattern;
import com.brinetec.modularmachinery.machine.MachineRegistry;
import com.brinetec.modularmachinery.machine.MachineStructures;
import com.brinetec.modularmachinery.machine.PaidInputScope;
import com.brinetec.modularmachinery.machine.ParallelController;
import com.brinetec.modularmachinery.machine.SmartInterfaceValueSource;
import com.brinetec.modularmachinery.machine.StructureChangeTracker;
import com.brinetec.modularmachinery.machine.StructureCheckScheduler;
import com.brinetec.modularmachinery.magic.MagicHatchBlockEntity;
import com.brinetec.modularmachinery.menu.FactoryControllerMenu;
import com.brinetec.modularmachinery.menu.MachineControllerMenu;
import com.brinetec.modularmachinery.recipe.EnergyRequirement;
import com.brinetec.modularmachinery.recipe.IOType;
import com.brinetec.modularmachinery.recipe.MachineRecipe;
import com.brinetec.modularmachinery.recipe.MachineRecipeIndex;
import com.brinetec.modularmachinery.recipe.MachineRequirement;
import com.brinetec.modularmachinery.recipe.RecipeModifier;
import com.brinetec.modularmachinery.recipe.RecipeModifiers;
import com.brinetec.modularmachinery.script.MachineScriptState;
import com.brinetec.modularmachinery.upgrade.UpgradeBusUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.network.NetworkHooks;

public class MachineControllerBlockEntity extends BlockEntity implements SmartInterfaceValueSource {
    /** Failure key while the isolated input group a running recipe took its inputs from is gone. */
    public static final String FAILURE_GROUP_UNAVAILABLE = "craftcheck.failure.input_group";
    /** Failure key when a listener or script cancelled the recipe check without a reason. */
    public static final String FAILURE_CHECK_CANCELLED = "craftcheck.failure.cancelled";
    /** Failure key while the locked recipe is not one of this machine's recipes. */
    public static final String FAILURE_LOCKED_UNAVAILABLE = "gui.modular_machinery_reborn.recipe_lock.unavailable";
    /** Failure key when the machine has no recipe at all. */
    public static final String FAILURE_NO_RECIPE = "craftcheck.failure.no_recipe";

    /** Positions (and their chunks) each formed controller collects inputs from. */
    private static final InputDependencyIndex<MachineControllerBlockEntity> INPUTS = new InputDependencyIndex<>();
    /** Server controllers that are loaded now, weakly held. */
    private static final Set<MachineControllerBlockEntity> LOADED = Collections.newSetFromMap(new WeakHashMap<>());

    // --- persistent state -----------------------------------------------------------------------

    /** The machine this controller is (or last was) formed as; the block's bound machine before that. */
    @Nullable private ResourceLocation machineId;
    private boolean formed;
    private ControllerStatus status = ControllerStatus.NOT_FORMED;
    @Nullable private String failureKey;
    @Nullable private String failureCause;
    @Nullable private UUID owner;
    @Nullable private ResourceLocation lockedRecipe;
    private UUID paidInputIdentity = UUID.randomUUID();
    private final MachineScriptState scriptState = new MachineScriptState();
    private final Map<String, Float> smartInterfaceValues = new LinkedHashMap<>();
    private int extraThreadCount;
    private List<DynamicPattern.Status> dynamicPatterns = List.of();
    /** Offsets of the formed structure's positions, kept as one object while they do not change. */
    @Nullable private Set<BlockPos> formedParts;
    /** Absolute positions the machine colour was handed to. */
    private final Set<BlockPos> coloured = new LinkedHashSet<>();
    @Nullable private Integer machineColor;

    // The running recipe: its id (resolved lazily after loading), progress, parallelism and group.
    @Nullable private ResourceLocation activeRecipeId;
    @Nullable private MachineRecipe activeRecipe;
    private int progress;
    private int maxProgress;
    private int activeParallelism = 1;
    private int activeGroup = -1;
    /** The modifiers of the catalysts held when the running recipe started (it may have consumed them). */
    private RecipeModifiers catalystModifiers = RecipeModifiers.EMPTY;
    private InputGroupBinding binding = InputGroupBinding.manual();
    /** True while the running recipe's per-tick step fails, so its failure event is posted once. */
    private boolean stalled;

    /** The blueprint slot. */
    private final ItemStackHandler items = new ItemStackHandler(1) {
        @Override
        protected void onContentsChanged(int slot) {
            // Another blueprint may name another machine: look again at once, and let clients
            // know the preview machine.
            lastStructureCheckTick = -1;
            m_6596_();
            sync();
        }
    };

    // --- runtime state (server) -----------------------------------------------------------------

    private HatchCollection hatches = HatchCollection.EMPTY;
    private List<MachineModifier> activeModifiers = List.of();
    private List<MachineMultiBlockModifier> activeMultiBlockModifiers = List.of();
    private RecipeModifiers structureModifiers = RecipeModifiers.EMPTY;
    private List<BlockPos> parallelControllers = List.of();
    private List<BlockPos> upgradeBusPositions = List.of();
    @Nullable private BlockPos structureMin;
    @Nullable private BlockPos structureMax;
    private long ticksExisted;
    private int lastStructureCheckTick = -1;
    private int structureFailures;
    private int recipeSearchFailures;
    private long nextRecipeSearch;
    private final Timing timing = new Timing();
    /** The recipe threads of a factory controller (none unless the block is a factory). */
    private final FactoryThreadModel factory = new FactoryThreadModel(this);

    public MachineControllerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.MACHINE_CONTROLLER_ENTITY.get(), pos, state);
        this.machineId = state.m_60734_() instanceof MachineControllerBlock block ? block.boundMachine() : null;
    }

    // --- ticking --------------------------------------------------------------------------------

    public static void tick(Level level, BlockPos pos, BlockState state, MachineControllerBlockEntity controller) {
        if (level.f_46443_) {
            controller.ticksExisted++;
            return;
        }
        controller.serverTick(level);
    }

    private void serverTick(Level level) {
        long started = System.nanoTime();
        long searchNanos = 0L;
        ticksExisted++;
        if (formed) MachineEvents.post(new MachineTickEvent(this, machineId(), Phase.START));
        if (structureCheckDue(level)) checkStructure(level);
        if (formed) {
            if (INPUTS.takeDirty(level, this)) {
                collectPorts(level, MachineRegistry.byId(machineId).orElse(null));
                nextRecipeSearch = ticksExisted;
            }
            if (isFactory()) {
                factory.tick(level, ticksExisted >= nextRecipeSearch);
            } else if (activeRecipeId != null) {
                tickActiveRecipe(level);
            }
            if (!isFactory() && activeRecipeId == null && ticksExisted >= nextRecipeSearch) {
                long searchStarted = System.nanoTime();
                searchAndStart(level);
                searchNanos = System.nanoTime() - searchStarted;
            }
            MachineEvents.post(new MachineTickEvent(this, machineId(), Phase.END));
        }
        timing.record(System.nanoTime() - started, searchNanos);
    }

    private boolean structureCheckDue(Level level) {
        boolean areaChanged = formed && structureMin != null && structureMax != null
                && StructureChangeTracker.isAreaChanged(level.m_46472_(),
                        f_58858_.m_121955_(structureMin), f_58858_.m_121955_(structureMax));
        return StructureCheckScheduler.shouldCheck(ticksExisted, lastStructureCheckTick, formed, areaChanged,
                formed ? recipeSearchFailures : structureFailures, ModConfig.structureCheckSettings());
    }

    // --- structure ------------------------------------------------------------------------------

    /** The match of one definition: its dynamic pattern sizes and the structure they give. */
    private record Match(MachineDefinition definition, List<DynamicPattern.Status> dynamic, MachinePattern structure) {}

    private void checkStructure(Level level) {
        lastStructureCheckTick = (int) Math.min(Integer.MAX_VALUE, ticksExisted);
        boolean unloaded = false;
        for (MachineDefinition definition : candidates()) {
            MachinePattern.Inspection[] inspection = new MachinePattern.Inspection[1];
            Match match = match(level, definition, inspection);
            if (match != null) {
                form(level, match);
                return;
            }
            // An unloaded position keeps the current machine as it is: loading it may complete it.
            if (inspection[0] != null && inspection[0].unloaded()
                    && formed && definition.id().equals(machineId)) {
                unloaded = true;
            }
        }
        if (unloaded) return;
        structureFailures++;
        if (formed) unform(level);
        else setStatus(ControllerStatus.NOT_FORMED, null, null);
    }

    /**
     * The machines this controller may form as: its block's bound machine; else the blueprint's;
     * else the machine it last formed as first, then every machine that needs no blueprint.
     */
    private List<MachineDefinition> candidates() {
        ResourceLocation bound = boundMachine();
        if (bound != null) return MachineRegistry.byId(bound).map(List::of).orElse(List.of());
        ResourceLocation blueprint = blueprintMachineId();
        if (blueprint != null) return MachineRegistry.byId(blueprint).map(List::of).orElse(List.of());
        List<MachineDefinition> out = new ArrayList<>();
        MachineDefinition current = machineId == null ? null : MachineRegistry.byId(machineId).orElse(null);
        if (current != null && !current.requiresBlueprint()) out.add(current);
        for (MachineDefinition definition : MachineRegistry.all()) {
            if (definition != current && !definition.requiresBlueprint()) out.add(definition);
        }
        return out;
    }

    @Nullable
    private Match match(Level level, MachineDefinition definition, MachinePattern.Inspection[] inspection) {
        int steps = rotationSteps();
        List<DynamicPattern.Status> statuses = new ArrayList<>();
        for (DynamicPattern dynamic : definition.dynamicPatterns()) {
            DynamicPattern.Inspection found = dynamic.inspect(level, f_58858_, steps);
            if (!found.match().isMatched()) {
                inspection[0] = new MachinePattern.Inspection(false, found.unloaded());
                return null;
            }
            statuses.add(new DynamicPattern.Status(dynamic.name(), found.match().size(), found.match().face()));
        }
        // MachineStructures reads the sizes from this controller, so they are set while it builds
        // the structure and put back when the structure does not match.
        List<DynamicPattern.Status> previous = dynamicPatterns;
        dynamicPatterns = sameOr(previous, statuses);
        MachinePattern structure = MachineStructures.runtimeStructure(this, definition);
        inspection[0] = structure.inspect(level, f_58858_);
        if (!inspection[0].matched()) {
            dynamicPatterns = previous;
            return null;
        }
        return new Match(definition, dynamicPatterns, structure);
    }

    private void form(Level level, Match match) {
        MachineDefinition definition = match.definition();
        boolean sameMachine = formed && definition.id().equals(machineId);
        if (!sameMachine && activeRecipeId != null && !definition.id().equals(machineId)) {
            // Work of another machine cannot continue in this one.
            clearActive();
        }
        if (!sameMachine && machineId != null && !definition.id().equals(machineId)) factory.clearWork();
        machineId = definition.id();
        boolean wasFormed = formed;
        formed = true;
        structureFailures = 0;
        dynamicPatterns = sameOr(dynamicPatterns, match.dynamic());
        Set<BlockPos> parts = Set.copyOf(match.structure().positions().keySet());
        boolean partsChanged = !Objects.equals(formedParts, parts);
        if (partsChanged) formedParts = parts;
        structureMin = match.structure().min();
        structureMax = match.structure().max();

        int steps = rotationSteps();
        List<MachineModifier> modifiers = new ArrayList<>();
        for (MachineModifier modifier : definition.modifiers()) {
            BlockPos offset = modifier.rotatedOffset(steps);
            BlockPos at = f_58858_.m_121955_(offset);
            if (level.m_46749_(at) && modifier.matches(level, offset, level.m_8055_(at))) modifiers.add(modifier);
        }
        activeModifiers = List.copyOf(modifiers);
        activeMultiBlockModifiers = MachineMultiBlockModifier.active(definition.multiBlockModifiers(), f_58858_, steps,
                (at, matchers) -> level.m_46749_(at)
                        && matchers.stream().anyMatch(matcher -> matcher.matches(level.m_8055_(at))));
        List<RecipeModifier> structural = new ArrayList<>();
        for (MachineModifier modifier : activeModifiers) structural.addAll(modifier.modifiers());
        for (MachineMultiBlockModifier modifier : activeMultiBlockModifiers) structural.addAll(modifier.modifiers());
        structureModifiers = RecipeModifiers.of(structural);

        List<BlockPos> parallel = new ArrayList<>();
        List<BlockPos> buses = new ArrayList<>();
        for (BlockPos offset : parts) {
            BlockPos at = f_58858_.m_121955_(offset);
            if (!level.m_46749_(at)) continue;
            BlockEntity entity = level.m_7702_(at);
            if (entity instanceof ParallelController) parallel.add(at);
            if (entity instanceof UpgradeBusUtility) buses.add(at);
        }
        parallelControllers = List.copyOf(parallel);
        upgradeBusPositions = List.copyOf(buses);

        collectPorts(level, definition, match.structure());
        boolean colourChanged = distributeColor(level, definition.color(), parts);

        if (!wasFormed || !sameMachine) {
            recipeSearchFailures = 0;
            nextRecipeSearch = ticksExisted;
            setStatus(activeRecipeId != null ? ControllerStatus.CRAFTING : ControllerStatus.IDLE, null, null);
            m_6596_();
            sync();
            MachineEvents.post(new MachineStructureFormedEvent(this, machineId));
        } else {
            if (partsChanged || colourChanged) {
                m_6596_();
                sync();
            }
            MachineEvents.post(new MachineStructureUpdateEvent(this, machineId));
        }
    }

    private void unform(Level level) {
        formed = false;
        hatches = HatchCollection.EMPTY;
        activeModifiers = List.of();
        activeMultiBlockModifiers = List.of();
        structureModifiers = RecipeModifiers.EMPTY;
        parallelControllers = List.of();
        upgradeBusPositions = List.of();
        formedParts = null;
        structureMin = null;
        structureMax = null;
        dynamicPatterns = List.of();
        INPUTS.forget(level, this);
        clearColor(level);
        machineColor = null;
        // A running recipe keeps its paid inputs and progress and goes on once the machine forms again.
        setStatus(ControllerStatus.NOT_FORMED, null, null);
        m_6596_();
        sync();
        MachineEvents.post(new MachineStructureUpdateEvent(this, machineId()));
    }

    private void collectPorts(Level level, @Nullable MachineDefinition definition) {
        if (definition == null) return;
        collectPorts(level, definition, MachineStructures.runtimeStructure(this, definition));
    }

    private void collectPorts(Level level, MachineDefinition definition, MachinePattern structure) {
        Set<BlockPos> dependencies = new HashSet<>();
        hatches = ControllerPortCollector.collect(this, level, f_58858_, definition, structure, dependencies);
        INPUTS.watch(level, this, dependencies);
    }

    /** Hands the colour to every part that shows one; returns whether the controller's own colour changed. */
    private boolean distributeColor(Level level, int color, Set<BlockPos> parts) {
        Set<BlockPos> now = new LinkedHashSet<>();
        for (BlockPos offset : parts) {
            BlockPos at = f_58858_.m_121955_(offset);
            if (level.m_46749_(at) && paint(level.m_7702_(at), color)) now.add(at.m_7949_());
        }
        for (BlockPos old : coloured) {
            if (!now.contains(old) && level.m_46749_(old)) paint(level.m_7702_(old), null);
        }
        coloured.clear();
        coloured.addAll(now);
        boolean changed = !Objects.equals(machineColor, color);
        machineColor = color;
        return changed;
    }

    private static boolean paint(@Nullable BlockEntity entity, @Nullable Integer color) {
        if (entity instanceof MachineCasingBlockEntity casing) {
            casing.setMachineColor(color);
        } else if (entity instanceof MachineHatchBlockEntity hatch) {
            hatch.setMachineColor(color);
        } else if (entity instanceof MagicHatchBlockEntity magic) {
            magic.setMachineColor(color);
        } else if (entity instanceof WirelessEnergyHatch wireless) {
            wireless.setMachineColor(color);
        } else {
            return false;
        }
        return true;
    }

    private void clearColor(Level level) {
        for (BlockPos at : coloured) {
            if (level.m_46749_(at)) paint(level.m_7702_(at), null);
        }
        coloured.clear();
    }

    /**
     * Takes the machine colour back from the parts it was handed to. Safe to run more than once.
     * Without a record of those parts (an old save) the structure turned to {@code facing} is used.
     */
    public void clearDistributedMachineColor(Direction facing) {
        Level level = f_58857_;
        if (level == null || level.f_46443_) return;
        if (coloured.isEmpty() && formed && machineId != null) {
            MachineDefinition definition = MachineRegistry.byId(machineId).orElse(null);
            if (definition != null) {
                MachinePattern structure = MachineStructures.runtimeStructure(this, definition)
                        .rotated(stepsFor(facing) - rotationSteps());
                for (BlockPos offset : structure.positions().keySet()) coloured.add(f_58858_.m_121955_(offset));
            }
        }
        clearColor(level);
        if (machineColor != null) {
            machineColor = null;
            m_6596_();
        }
    }

    // --- recipes --------------------------------------------------------------------------------

    /** The recipes this machine may start now: the locked one when a lock is set, else all of its recipes. */
    public List<MachineRecipe> dispatchRecipes(Level level) {
        ResourceLocation machine = machineId();
        if (level == null || machine == null) return List.of();
        List<MachineRecipe> out = new ArrayList<>();
        for (MachineRecipe recipe : MachineRecipeIndex.forMachine(level.m_7465_(), machine)) {
            if (recipe.isAdapterDeclaration()) continue;
            if (lockedRecipe == null || lockedRecipe.equals(recipe.m_6423_())) out.add(recipe);
        }
        return out;
    }

    private void searchAndStart(Level level) {
        List<MachineRecipe> candidates = dispatchRecipes(level);
        if (candidates.isEmpty()) {
            failedSearch(ControllerStatus.NO_RECIPE, lockedRecipe != null ? FAILURE_LOCKED_UNAVAILABLE : FAILURE_NO_RECIPE, null);
            return;
        }
        RecipeModifiers base = modifiers();
        int ceiling = parallelCeiling();
        String failure = null;
        String cause = null;
        for (MachineRecipe recipe : candidates) {
            for (int group : hatches.groupIds()) {
                HatchCollection scope = hatches.withGroup(group);
                RecipeModifiers catalysts = recipe.catalystModifiers(scope);
                RecipeModifiers modifiers = base.andThen(catalysts);
                String missing = withParallelism(recipe, 1, () -> recipe.startFailure(scope, modifiers));
                if (missing != null) {
                    if (failure == null) failure = missing;
                    continue;
                }
                int time = recipe.modifiedRecipeTime(modifiers);
                RecipeCheckEvent check = MachineEvents.post(new RecipeCheckEvent(this, machineId(), Phase.START,
                        recipe, 0, time, ceiling));
                if (check.isCanceled()) {
                    if (cause == null) cause = check.failureReason() == null ? FAILURE_CHECK_CANCELLED : check.failureReason();
                    continue;
                }
                int limit = withParallelism(recipe, 1, () -> recipe.parallelLimit(scope, modifiers, ceiling));
                int parallelism = check.resolvedParallelism(Math.max(1, limit));
                if (start(level, recipe, group, scope, modifiers, catalysts, parallelism)) return;
                if (failure == null) failure = withParallelism(recipe, parallelism, () -> recipe.startFailure(scope, modifiers));
            }
        }
        failedSearch(ControllerStatus.MISSING_REQUIREMENTS, failure, cause);
    }

    private void failedSearch(ControllerStatus next, @Nullable String failure, @Nullable String cause) {
        recipeSearchFailures++;
        nextRecipeSearch = ticksExisted + StructureCheckScheduler.recipeSearchDelay(recipeSearchFailures);
        setStatus(next, failure, cause);
    }

    private boolean start(Level level, MachineRecipe recipe, int group, HatchCollection scope,
                          RecipeModifiers modifiers, RecipeModifiers catalysts, int parallelism) {
        int time = recipe.modifiedRecipeTime(modifiers);
        RecipeModifiers running = runningModifiers(recipe, modifiers);
        RandomSource random = level.m_213780_();
        boolean consumed = PaidInputScope.run(this,
                () -> withParallelism(recipe, parallelism, () -> recipe.consumeInputs(scope, random, running)),
                Boolean::booleanValue);
        if (!consumed) return false;
        activeRecipe = recipe;
        activeRecipeId = recipe.m_6423_();
        progress = 0;
        maxProgress = time;
        activeParallelism = parallelism;
        activeGroup = group;
        catalystModifiers = catalysts;
        binding = InputGroupBinding.capture(hatches, group);
        stalled = false;
        recipeSearchFailures = 0;
        setStatus(ControllerStatus.CRAFTING, null, null);
        m_6596_();
        MachineEvents.post(new RecipeStartEvent(this, machineId(), recipe, progress, maxProgress, parallelism));
        recipe.commands().runStart(this::runCommand);
        if (ModConfig.enableFullDataSync()) sync();
        return true;
    }

    private void tickActiveRecipe(Level level) {
        MachineRecipe recipe = activeRecipe(level);
        if (recipe == null) {
            // The recipe is gone (a data pack reload dropped it): its work cannot go on.
            clearActive();
            setStatus(ControllerStatus.IDLE, null, null);
            return;
        }
        RecipeModifiers modifiers = runningModifiers(recipe, modifiers());
        if (!binding.available(hatches)) {
            setStatus(ControllerStatus.MISSING_REQUIREMENTS, FAILURE_GROUP_UNAVAILABLE, null);
            return;
        }
        HatchCollection scope = binding.scope(hatches, activeGroup);
        int parallelism = activeParallelism;
        if (progress < maxProgress) {
            RecipeTickEvent before = MachineEvents.post(new RecipeTickEvent(this, machineId(), Phase.START, recipe,
                    progress, maxProgress, parallelism));
            if (before.isPreventProgressing()) {
                setStatus(ControllerStatus.PAUSED, null, before.preventReason());
                return;
            }
            RandomSource random = level.m_213780_();
            boolean ticked = PaidInputScope.run(this,
                    () -> withParallelism(recipe, parallelism, () -> recipe.tickRequirements(scope, random, modifiers)),
                    Boolean::booleanValue);
            if (!ticked) {
                String failure = withParallelism(recipe, parallelism, () -> tickFailure(recipe, scope, modifiers));
                if (!stalled) {
                    stalled = true;
                    RecipeFailureEvent failed = MachineEvents.post(new RecipeFailureEvent(this, machineId(), recipe,
                            progress, maxProgress, parallelism, failure, recipe.cancelIfPerTickFails()));
                    if (failed.destructRecipe()) {
                        clearActive();
                        recipeSearchFailures++;
                        nextRecipeSearch = ticksExisted + StructureCheckScheduler.recipeSearchDelay(recipeSearchFailures);
                    }
                }
                setStatus(ControllerStatus.MISSING_REQUIREMENTS, failure, null);
                return;
            }
            stalled = false;
            progress++;
            m_6596_();
            recipe.commands().runProcessing(progress, this::runCommand);
            MachineEvents.post(new RecipeTickEvent(this, machineId(), Phase.END, recipe, progress, maxProgress, parallelism));
            setStatus(ControllerStatus.CRAFTING, null, null);
        }
        if (progress >= maxProgress) finish(level, recipe, scope, modifiers, parallelism);
    }

    private void finish(Level level, MachineRecipe recipe, HatchCollection scope, RecipeModifiers modifiers, int parallelism) {
        ResultChanceCreateEvent chance = MachineEvents.post(new ResultChanceCreateEvent(this, machineId(), recipe,
                progress, maxProgress, parallelism, level.m_213780_()));
        boolean produced = withParallelism(recipe, parallelism,
                () -> recipe.produceOutputs(scope, chance.random(), modifiers));
        if (!produced) {
            // The outputs wait in the machine until the output hatches have room.
            String failure = withParallelism(recipe, parallelism, () -> outputFailure(recipe, scope, modifiers));
            setStatus(ControllerStatus.MISSING_REQUIREMENTS, failure, null);
            return;
        }
        int finishedProgress = progress;
        int finishedMax = maxProgress;
        // The work is over before the event, so listeners see a controller without paid work.
        clearActive();
        scriptState.clearCraft();
        recipeSearchFailures = 0;
        nextRecipeSearch = ticksExisted + 1;
        setStatus(ControllerStatus.IDLE, null, null);
        m_6596_();
        MachineEvents.post(new RecipeFinishEvent(this, machineId(), recipe, finishedProgress, finishedMax, parallelism));
        recipe.commands().runFinish(this::runCommand);
        if (ModConfig.enableFullDataSync()) sync();
    }

    private void clearActive() {
        activeRecipe = null;
        activeRecipeId = null;
        progress = 0;
        maxProgress = 0;
        activeParallelism = 1;
        activeGroup = -1;
        catalystModifiers = RecipeModifiers.EMPTY;
        binding = InputGroupBinding.manual();
        stalled = false;
    }

    @Nullable
    private MachineRecipe activeRecipe(Level level) {
        if (activeRecipe == null && activeRecipeId != null) {
            activeRecipe = level.m_7465_().m_44043_(activeRecipeId)
                    .filter(MachineRecipe.class::isInstance).map(MachineRecipe.class::cast).orElse(null);
        }
        return activeRecipe;
    }

    /** The failure key of the first per-tick requirement that cannot move now. */
    @Nullable
    public static String tickFailure(MachineRecipe recipe, HatchCollection scope, RecipeModifiers modifiers) {
        for (MachineRequirement requirement : recipe.requirements()) {
            if (!requirement.perTick()) continue;
            HatchCollection visible = requirement.visiblePorts(scope);
            if (!requirement.canSatisfy(visible, modifiers)) return requirement.startFailure(visible);
        }
        return "craftcheck.failure.tick";
    }

    /** The failure key of the first output that has no room now. */
    @Nullable
    public static String outputFailure(MachineRecipe recipe, HatchCollection scope, RecipeModifiers modifiers) {
        for (MachineRequirement requirement : recipe.requirements()) {
            if (requirement.perTick() || requirement.ioType() != IOType.OUTPUT) continue;
            HatchCollection visible = requirement.visiblePorts(scope);
            if (!requirement.canSatisfy(visible, modifiers)) return requirement.startFailure(visible);
        }
        return "craftcheck.failure.output";
    }

    /** Runs body with every requirement of the recipe set to move this many copies, then back to one. */
    public static <T> T withParallelism(MachineRecipe recipe, int parallelism, Supplier<T> body) {
        for (MachineRequirement requirement : recipe.requirements()) requirement.setParallelism(parallelism);
        try {
            return body.get();
        } finally {
            for (MachineRequirement requirement : recipe.requirements()) requirement.setParallelism(1);
        }
    }

    /**
     * The modifiers a running recipe moves with: the machine's, plus (with enable-duration-multiplier)
     * energy scaled by recipe time over modified time, so a shorter craft draws more per tick.
     */
    public static RecipeModifiers runningModifiers(MachineRecipe recipe, RecipeModifiers modifiers) {
        if (!ModConfig.enableDurationMultiplier()) return modifiers;
        int time = recipe.modifiedRecipeTime(modifiers);
        if (time == recipe.recipeTime() || time <= 0) return modifiers;
        float factor = (float) recipe.recipeTime() / time;
        return modifiers.andThen(RecipeModifiers.of(List.of(
                new RecipeModifier(RecipeModifier.Target.ENERGY, IOType.INPUT, factor, RecipeModifier.Operation.MULTIPLY, false),
                new RecipeModifier(RecipeModifier.Target.ENERGY, IOType.OUTPUT, factor, RecipeModifier.Operation.MULTIPLY, false))));
    }

    /** Runs a recipe's console command as the server, at the controller, with permission level 2. */
    public void runCommand(String command) {
        if (!(f_58857_ instanceof ServerLevel level) || command == null || command.isBlank()) return;
        MinecraftServer server = level.m_7654_();
        if (server == null) return;
        try {
            CommandSourceStack source = server.m_129893_().m_81327_(level).m_81348_(Vec3.m_82512_(f_58858_))
                    .m_81325_(2).m_81324_();
            server.m_129892_().m_230957_(source, command);
        } catch (RuntimeException exception) {
            ModularMachineryReborn.LOGGER.warn("Recipe command '{}' of the machine at {} failed", command, f_58858_, exception);
        }
    }

    private void setStatus(ControllerStatus next, @Nullable String failure, @Nullable String cause) {
        boolean changed = status != next || !Objects.equals(failureKey, failure) || !Objects.equals(failureCause, cause);
        boolean comparator = isWorking() != (next == ControllerStatus.CRAFTING && activeRecipeId != null);
        status = next;
        failureKey = failure;
        failureCause = cause;
        if (changed) {
            m_6596_();
            sync();
        } else if (comparator) {
            m_6596_();
        }
    }

    /** Sends the whole state to clients watching this controller. */
    private void sync() {
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    // --- what callers read ----------------------------------------------------------------------

    /** The machine this controller is formed as (or last was), else the machine its block is bound to. */
    @Nullable
    public ResourceLocation machineId() {
        return machineId != null ? machineId : boundMachine();
    }

    @Nullable
    private ResourceLocation boundMachine() {
        return m_58900_().m_60734_() instanceof MachineControllerBlock block ? block.boundMachine() : null;
    }

    /** The machine named by the blueprint in the blueprint slot, or null. */
    @Nullable
    public ResourceLocation blueprintMachineId() {
        return items.getStackInSlot(0).m_41619_() ? null : BlueprintItem.machineOf(items.getStackInSlot(0));
    }

    /** The machine a preview, a projector or an assembly builds here: bound, else blueprint, else formed. */
    @Nullable
    public ResourceLocation previewMachineId() {
        ResourceLocation bound = boundMachine();
        if (bound != null) return bound;
        ResourceLocation blueprint = blueprintMachineId();
        return blueprint != null ? blueprint : machineId;
    }

    public boolean isFormed() {
        return formed;
    }

    public boolean isWorking() {
        return status == ControllerStatus.CRAFTING && (activeRecipeId != null || factory.hasWork());
    }

    public boolean isFactory() {
        return m_58900_().m_60734_() instanceof MachineControllerBlock block && block.factory();
    }

    public ControllerStatus status() {
        return status;
    }

    /** The translation key of the requirement (or lock) that stops the machine, or null. */
    @Nullable
    public String startFailureKey() {
        return failureKey;
    }

    /** Free text (or a translation key) a listener or script gave for stopping the machine, or null. */
    @Nullable
    public String failureCauseText() {
        return failureCause;
    }

    public int progress() {
        return activeRecipeId == null ? 0 : progress;
    }

    public int maxProgress() {
        return activeRecipeId == null ? 0 : maxProgress;
    }

    /** The copies the running recipe makes at once; 1 while idle. */
    public int activeParallelism() {
        return activeRecipeId == null ? 1 : activeParallelism;
    }

    /**
     * The most copies a recipe may run at once here: the parallel controllers' values added up (1
     * without any), capped by the machine's max-parallelism (1 when it may not run in parallel).
     */
    public int parallelCeiling() {
        MachineDefinition definition = machineId == null ? null : MachineRegistry.byId(machineId).orElse(null);
        if (definition == null) return 1;
        long sum = 0;
        Level level = f_58857_;
        if (level != null) {
            for (BlockPos at : parallelControllers) {
                if (level.m_46749_(at) && level.m_7702_(at) instanceof ParallelController parallel) {
                    sum += Math.max(0, parallel.parallelism());
                }
            }
        }
        int found = (int) Math.max(1L, Math.min(Integer.MAX_VALUE, sum));
        return Math.max(1, Math.min(found, definition.maxParallelism()));
    }

    /** The input group the running recipe reads, or null while idle or ungrouped. */
    @Nullable
    public Integer activeGroupId() {
        return activeRecipeId == null || activeGroup < 0 ? null : activeGroup;
    }

    public HatchCollection hatches() {
        return hatches;
    }

    /** Every modifier the machine applies now: its structure's, upgrades', script's, then its running recipe's catalysts'. */
    public RecipeModifiers modifiers() {
        RecipeModifiers all = structureModifiers;
        ResourceLocation machine = machineId();
        for (UpgradeBusUtility bus : upgradeBuses()) all = all.andThen(bus.modifiers(machine));
        return all.andThen(scriptState.modifiers()).andThen(catalystModifiers);
    }

    /** The upgrade buses in the formed structure that are loaded now. */
    public List<UpgradeBusUtility> upgradeBuses() {
        Level level = f_58857_;
        if (level == null || upgradeBusPositions.isEmpty()) return List.of();
        List<UpgradeBusUtility> out = new ArrayList<>(upgradeBusPositions.size());
        for (BlockPos at : upgradeBusPositions) {
            if (level.m_46749_(at) && level.m_7702_(at) instanceof UpgradeBusUtility bus) out.add(bus);
        }
        return out;
    }

    public List<MachineModifier> activeModifiers() {
        return activeModifiers;
    }

    public List<MachineMultiBlockModifier> activeMultiBlockModifiers() {
        return activeMultiBlockModifiers;
    }

    public List<DynamicPattern.Status> dynamicPatterns() {
        return dynamicPatterns;
    }

    /**
     * Quarter turns (each (x, y, z) to (z, y, -x)) from a controller facing north to this one's
     * facing: north 0, west 1, south 2, east 3.
     */
    public int rotationSteps() {
        BlockState state = m_58900_();
        return state.m_61138_(MachineControllerBlock.FACING) ? stepsFor(state.m_61143_(MachineControllerBlock.FACING)) : 0;
    }

    private static int stepsFor(Direction facing) {
        return switch (facing) {
            case WEST -> 1;
            case SOUTH -> 2;
            case EAST -> 3;
            default -> 0;
        };
    }

    /** Offsets of the formed structure's positions; the same object until they change. */
    public Set<BlockPos> formedPartOffsets() {
        return formedParts == null ? Set.of() : formedParts;
    }

    public boolean hasFormedPartSnapshot() {
        return formed && formedParts != null;
    }

    /** The colour handed to the parts while formed, or null. */
    @Nullable
    public Integer machineColor() {
        return machineColor;
    }

    /** Energy per tick the running recipe takes in [0] and gives out [1]; zeros while idle. */
    public long[] energySnapshot(Level level) {
        long[] out = new long[2];
        MachineRecipe recipe = level == null ? activeRecipe : activeRecipe(level);
        if (recipe == null || activeRecipeId == null) return out;
        RecipeModifiers modifiers = runningModifiers(recipe, modifiers());
        for (MachineRequirement requirement : recipe.requirements()) {
            if (!(requirement instanceof EnergyRequirement energy)) continue;
            long copies = energy.isParallelizeUnaffected() ? 1 : activeParallelism;
            long perTick = Math.max(0L, energy.bakedEnergyPerTick(modifiers));
            long total = perTick > Long.MAX_VALUE / Math.max(1, copies) ? Long.MAX_VALUE : perTick * copies;
            int index = energy.ioType() == IOType.INPUT ? 0 : 1;
            out[index] = out[index] > Long.MAX_VALUE - total ? Long.MAX_VALUE : out[index] + total;
        }
        return out;
    }

    public ItemStackHandler items() {
        return items;
    }

    @Nullable
    public UUID getOwner() {
        return owner;
    }

    /** Records the owning player (the placer, or the owner carried by the placed item). */
    public void setOwner(@Nullable UUID owner) {
        if (Objects.equals(this.owner, owner)) return;
        this.owner = owner;
        m_6596_();
        sync();
    }

    @Nullable
    public ResourceLocation lockedRecipe() {
        return lockedRecipe;
    }

    /**
     * Locks the machine to one of its recipes (null unlocks). Refused for an id that is not one
     * of this machine's recipes. A running recipe finishes first.
     */
    public boolean setLockedRecipe(@Nullable ResourceLocation recipe) {
        if (recipe != null) {
            ResourceLocation machine = machineId();
            if (f_58857_ == null || machine == null) return false;
            boolean known = false;
            for (MachineRecipe candidate : MachineRecipeIndex.forMachine(f_58857_.m_7465_(), machine)) {
                if (candidate.m_6423_().equals(recipe) && !candidate.isAdapterDeclaration()) {
                    known = true;
                    break;
                }
            }
            if (!known) return false;
        }
        if (Objects.equals(lockedRecipe, recipe)) return true;
        lockedRecipe = recipe;
        recipeSearchFailures = 0;
        nextRecipeSearch = ticksExisted;
        m_6596_();
        sync();
        return true;
    }

    /** Who a pattern provider records as having paid for locked inputs. */
    public UUID paidInputIdentity() {
        return paidInputIdentity;
    }

    /** Whether the machine holds work whose inputs it already took. */
    public boolean hasPaidInputWork() {
        return activeRecipeId != null || factory.hasWork();
    }

    // --- smart interface ------------------------------------------------------------------------

    @Override
    @Nullable
    public Float valueOf(String type) {
        return type == null ? null : smartInterfaceValues.get(type);
    }

    /** Sets a smart-interface value, posts the update event and returns the value it replaced (or null). */
    @Nullable
    public Float setSmartInterfaceValue(String type, float value) {
        Float previous = smartInterfaceValues.put(type, value);
        if (!Objects.equals(previous, value)) {
            m_6596_();
            sync();
            nextRecipeSearch = ticksExisted;
            MachineEvents.post(new SmartInterfaceUpdateEvent(this, machineId(), type, value));
        }
        return previous;
    }

    // --- scripts --------------------------------------------------------------------------------

    public MachineScriptState scriptState() {
        return scriptState;
    }

    /** Sends the script status and data to clients. */
    public void syncScriptState() {
        m_6596_();
        sync();
    }

    @Nullable
    public ResourceLocation scriptActiveRecipeId() {
        return activeRecipeId;
    }

    /** Sets the running recipe's progress, kept within 0 and its time. */
    public void setScriptProgress(int ticks) {
        if (activeRecipeId == null) return;
        progress = Math.max(0, Math.min(maxProgress, ticks));
        m_6596_();
    }

    public long scriptTicksExisted() {
        return ticksExisted;
    }

    /** Absolute positions of the formed structure, or of the structure this machine would form as. */
    public List<BlockPos> scriptPatternPositions() {
        Collection<BlockPos> offsets = formedParts;
        if (offsets == null) {
            ResourceLocation machine = machineId();
            MachineDefinition definition = machine == null ? null : MachineRegistry.byId(machine).orElse(null);
            if (definition == null) return List.of();
            offsets = MachineStructures.runtimeStructure(this, definition).positions().keySet();
        }
        List<BlockPos> out = new ArrayList<>(offsets.size());
        for (BlockPos offset : offsets) out.add(f_58858_.m_121955_(offset));
        return List.copyOf(out);
    }

    public int extraThreadCount() {
        return extraThreadCount;
    }

    public void setExtraThreadCount(int count) {
        int value = Math.max(0, count);
        if (value == extraThreadCount) return;
        extraThreadCount = value;
        m_6596_();
        sync();
    }

    // --- menus ----------------------------------------------------------------------------------

    /**
     * Opens the controller screen for the player (server side): a MachineControllerMenu over this
     * controller, titled with the machine's name (the block's without a known machine); the
     * position goes along so the client finds the controller.
     */
    public void open(Player player) {
        if (!(player instanceof ServerPlayer server) || f_58857_ == null || f_58857_.f_46443_) return;
        ResourceLocation machine = machineId();
        Component title = (machine == null ? Optional.<MachineDefinition>empty() : MachineRegistry.byId(machine))
                .map(MachineDefinition::displayName)
                .orElseGet(() -> m_58900_().m_60734_().m_49954_());
        NetworkHooks.openScreen(server, new SimpleMenuProvider(
                (id, inventory, p) -> new MachineControllerMenu(id, inventory, this), title), f_58858_);
    }

    /**
     * Opens the factory screen for the player (server side): a FactoryControllerMenu over this
     * controller's recipe threads.
     */
    public void openFactory(ServerPlayer player) {
        FactoryControllerMenu.open(player, this);
    }

    /** The recipe threads of this factory controller (their list is empty unless it is a factory). */
    public FactoryThreadModel factoryEngine() {
        return factory;
    }

    /**
     * The factory engine's report after a tick: the controller's status, and either a wake-up (a
     * thread started or finished, so idle threads search again next tick) or a failed search, which
     * backs the next search off as a machine's does.
     */
    public void factoryTicked(ControllerStatus next, @Nullable String failure, @Nullable String cause,
                              boolean searchFailed, boolean wake) {
        if (wake) {
            recipeSearchFailures = 0;
            nextRecipeSearch = ticksExisted + 1;
        }
        if (searchFailed) {
            failedSearch(next, failure, cause);
        } else {
            setStatus(next, failure, cause);
        }
    }

    // --- timing ---------------------------------------------------------------------------------

    public Timing timing() {
        return timing;
    }

    /** Server time this controller used, averaged over its last SAMPLES ticks, in microseconds. */
    public static final class Timing {
        public static final int SAMPLES = 20;
        private final long[] used = new long[SAMPLES];
        private final long[] search = new long[SAMPLES];
        private int next;
        private int count;

        void record(long usedNanos, long searchNanos) {
            used[next] = usedNanos;
            search[next] = searchNanos;
            next = (next + 1) % SAMPLES;
            count = Math.min(SAMPLES, count + 1);
        }

        /** Average time a tick took, in microseconds. */
        public int usedTimeAvg() {
            return average(used);
        }

        /** Average time the recipe search took per tick, in microseconds. */
        public int searchUsedTimeAvg() {
            return average(search);
        }

        private int average(long[] values) {
            if (count == 0) return 0;
            long sum = 0;
            for (int i = 0; i < count; i++) sum += values[i];
            return (int) Math.min(Integer.MAX_VALUE, sum / count / 1000L);
        }

        public void reset() {
            java.util.Arrays.fill(used, 0L);
            java.util.Arrays.fill(search, 0L);
            next = 0;
            count = 0;
        }
    }

    // --- the loaded controllers and their inputs ------------------------------------------------

    /** The server controllers loaded now. */
    public static List<MachineControllerBlockEntity> loadedControllers() {
        synchronized (LOADED) {
            return List.copyOf(LOADED);
        }
    }

    /** A provider at this position changed its inputs: controllers collecting from it collect again. */
    public static void inputProviderChanged(Level level, BlockPos pos) {
        if (level == null || level.f_46443_ || pos == null) return;
        INPUTS.changed(level, pos.m_7949_());
    }

    /** A chunk was loaded or unloaded: controllers collecting from it collect again. */
    public static void inputChunkChanged(ServerLevel level, ChunkPos chunk) {
        if (level == null || chunk == null) return;
        INPUTS.changedChunk(level, chunk.f_45578_, chunk.f_45579_);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            synchronized (LOADED) {
                LOADED.add(this);
            }
            lastStructureCheckTick = -1;
        }
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        leave();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        leave();
    }

    private void leave() {
        synchronized (LOADED) {
            LOADED.remove(this);
        }
        if (f_58857_ != null && !f_58857_.f_46443_) INPUTS.forget(f_58857_, this);
    }

    // --- saving and syncing ---------------------------------------------------------------------

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (machineId != null) tag.m_128359_("machine", machineId.toString());
        tag.m_128379_("formed", formed);
        tag.m_128405_("status", status.ordinal());
        if (failureKey != null) tag.m_128359_("failure", failureKey);
        if (failureCause != null) tag.m_128359_("failureCause", failureCause);
        ControllerSecurity.putOwner(tag, owner);
        if (lockedRecipe != null) tag.m_128359_("lockedRecipe", lockedRecipe.toString());
        tag.m_128362_("paidInput", paidInputIdentity);
        tag.m_128365_("items", items.serializeNBT());
        tag.m_128365_("script", scriptState.save());
        CompoundTag smart = new CompoundTag();
        smartInterfaceValues.forEach(smart::m_128350_);
        tag.m_128365_("smartInterface", smart);
        tag.m_128405_("extraThreads", extraThreadCount);
        if (!factory.threads().isEmpty()) tag.m_128365_("factoryThreads", factory.save());
        ListTag dynamic = new ListTag();
        for (DynamicPattern.Status entry : dynamicPatterns) {
            CompoundTag one = new CompoundTag();
            one.m_128359_("name", entry.patternName());
            one.m_128405_("size", entry.size());
            if (entry.face() != null) one.m_128359_("face", entry.face().m_122433_());
            dynamic.add(one);
        }
        tag.m_128365_("dynamicPatterns", dynamic);
        if (formedParts != null) tag.m_128388_("formedParts", pack(formedParts));
        tag.m_128388_("coloured", pack(coloured));
        if (machineColor != null) tag.m_128405_("machineColor", machineColor);
        if (activeRecipeId != null) {
            tag.m_128359_("activeRecipe", activeRecipeId.toString());
            tag.m_128405_("progress", progress);
            tag.m_128405_("maxProgress", maxProgress);
            tag.m_128405_("parallelism", activeParallelism);
            tag.m_128405_("group", activeGroup);
            tag.m_128365_("catalystModifiers", catalystModifiers.save());
            binding.save(tag);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        ResourceLocation machine = tag.m_128441_("machine") ? ResourceLocation.m_135820_(tag.m_128461_("machine")) : null;
        machineId = machine != null ? machine : boundMachine();
        formed = tag.m_128471_("formed");
        status = tag.m_128441_("status") ? ControllerStatus.byOrdinal(tag.m_128451_("status"))
                : formed ? ControllerStatus.IDLE : ControllerStatus.NOT_FORMED;
        failureKey = tag.m_128441_("failure") ? tag.m_128461_("failure") : null;
        failureCause = tag.m_128441_("failureCause") ? tag.m_128461_("failureCause") : null;
        owner = ControllerSecurity.ownerOf(tag);
        lockedRecipe = tag.m_128441_("lockedRecipe") ? ResourceLocation.m_135820_(tag.m_128461_("lockedRecipe")) : null;
        if (tag.m_128403_("paidInput")) paidInputIdentity = tag.m_128342_("paidInput");
        if (tag.m_128441_("items")) items.deserializeNBT(tag.m_128469_("items"));
        if (tag.m_128441_("script")) scriptState.load(tag.m_128469_("script"));
        smartInterfaceValues.clear();
        CompoundTag smart = tag.m_128469_("smartInterface");
        for (String key : smart.m_128431_()) smartInterfaceValues.put(key, smart.m_128457_(key));
        extraThreadCount = Math.max(0, tag.m_128451_("extraThreads"));
        factory.load(tag.m_128437_("factoryThreads", 10));
        List<DynamicPattern.Status> dynamic = new ArrayList<>();
        ListTag list = tag.m_128437_("dynamicPatterns", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag one = list.m_128728_(i);
            Direction face = one.m_128441_("face") ? Direction.m_122402_(one.m_128461_("face")) : null;
            dynamic.add(new DynamicPattern.Status(one.m_128461_("name"), one.m_128451_("size"), face));
        }
        dynamicPatterns = sameOr(dynamicPatterns, dynamic);
        Set<BlockPos> parts = tag.m_128441_("formedParts") ? Set.copyOf(unpack(tag.m_128467_("formedParts"))) : null;
        if (!Objects.equals(formedParts, parts)) formedParts = parts;
        coloured.clear();
        coloured.addAll(unpack(tag.m_128467_("coloured")));
        machineColor = tag.m_128441_("machineColor") ? tag.m_128451_("machineColor") : null;
        ResourceLocation active = tag.m_128441_("activeRecipe") ? ResourceLocation.m_135820_(tag.m_128461_("activeRecipe")) : null;
        if (!Objects.equals(active, activeRecipeId)) activeRecipe = null;
        activeRecipeId = active;
        if (active != null) {
            progress = tag.m_128451_("progress");
            maxProgress = tag.m_128451_("maxProgress");
            activeParallelism = Math.max(1, tag.m_128451_("parallelism"));
            activeGroup = tag.m_128441_("group") ? tag.m_128451_("group") : -1;
            catalystModifiers = RecipeModifiers.load(tag.m_128437_("catalystModifiers", 10));
            binding = InputGroupBinding.load(tag, activeGroup);
        } else {
            progress = 0;
            maxProgress = 0;
            activeParallelism = 1;
            activeGroup = -1;
            catalystModifiers = RecipeModifiers.EMPTY;
            binding = InputGroupBinding.manual();
        }
    }

    @Override
    public CompoundTag m_5995_() {
        return m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    private static long[] pack(Collection<BlockPos> positions) {
        long[] out = new long[positions.size()];
        int i = 0;
        for (BlockPos pos : positions) out[i++] = pos.m_121878_();
        return out;
    }

    private static List<BlockPos> unpack(long[] packed) {
        List<BlockPos> out = new ArrayList<>(packed.length);
        for (long value : packed) out.add(BlockPos.m_122022_(value));
        return out;
    }

    /** The earlier list when it holds the same statuses, so readers comparing by identity see no change. */
    private static List<DynamicPattern.Status> sameOr(List<DynamicPattern.Status> earlier, List<DynamicPattern.Status> now) {
        return earlier.equals(now) ? earlier : List.copyOf(now);
    }
}
