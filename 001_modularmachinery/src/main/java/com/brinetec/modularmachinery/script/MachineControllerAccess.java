/*
 * Gives server-side scripts a handle on a machine controller. Getters read the wrapped block
 * entity when called. Every mutator, and every getter that hands out script data for editing,
 * first calls write, which throws off the server thread and otherwise marks the block entity
 * changed. Pattern reads go through readableWorld, which requires the controller to be the loaded,
 * non-removed block entity at its own position before any block is read. UpgradeAccess and
 * ThreadAccess are inner classes, so their writes run the same check against the owning
 * controller.
 */
package com.brinetec.modularmachinery.script;

import com.google.gson.JsonObject;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.block.UpgradeBusBlockEntity;
import com.brinetec.modularmachinery.factory.FactoryThread;
import com.brinetec.modularmachinery.machine.DynamicPattern;
import com.brinetec.modularmachinery.machine.HatchCollection;
import com.brinetec.modularmachinery.machine.MachineModifier;
import com.brinetec.modularmachinery.machine.MachineMultiBlockModifier;
import com.brinetec.modularmachinery.recipe.RecipeModifier;
import com.brinetec.modularmachinery.upgrade.UpgradeBusUtility;
import com.brinetec.modularmachinery.upgrade.UpgradeStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class MachineControllerAccess {
    private final MachineControllerBlockEntity controller;

    public MachineControllerAccess(MachineControllerBlockEntity controller) {
        this.controller = controller;
    }

    /**
     * Null when the collection's smart-interface holder is not a controller block entity.
     */
    public static MachineControllerAccess from(HatchCollection ports) {
        return ports.smartInterfaces() instanceof MachineControllerBlockEntity be ? new MachineControllerAccess(be) : null;
    }

    /**
     * A controller with no world passes and is only marked changed; a client world, or a server
     * world called from another thread, throws before anything is touched, which is why every
     * mutator calls this first.
     */
    private void write() {
        Level world = controller.m_58904_();
        if (world != null && (world.f_46443_ || !world.m_7654_().m_18695_())) {
            throw new IllegalStateException("Machine state may only be changed on the server thread");
        }
        controller.m_6596_();
    }

    public BlockPos getPos() {
        return controller.m_58899_();
    }

    public Level getWorld() {
        return controller.m_58904_();
    }

    public BlockState getBlockState() {
        return controller.m_58900_();
    }

    public ResourceLocation getMachine() {
        return controller.machineId();
    }

    /**
     * An empty string rather than null when the controller has no machine id.
     */
    public String getFormedMachineName() {
        return getMachine() == null ? "" : getMachine().toString();
    }

    public boolean isFormed() {
        return controller.isFormed();
    }

    public boolean isWorking() {
        return controller.isWorking();
    }

    public UUID getOwnerUUID() {
        return controller.getOwner();
    }

    /**
     * Null when the world or the owner is missing; otherwise whatever the world's player lookup
     * returns for that UUID.
     */
    public Player getOwnerPlayer() {
        return getWorld() == null || getOwnerUUID() == null ? null : getWorld().m_46003_(getOwnerUUID());
    }

    /**
     * Empty when no owner player is found; otherwise the name from that player's profile.
     */
    public String getOwnerName() {
        return getOwnerPlayer() == null ? "" : getOwnerPlayer().m_36316_().getName();
    }

    public int getProgress() {
        return controller.progress();
    }

    public void setProgress(int ticks) {
        write();
        controller.setScriptProgress(ticks);
    }

    public int getDuration() {
        return controller.maxProgress();
    }

    public int getParallelism() {
        return controller.activeParallelism();
    }

    public ResourceLocation getActiveRecipe() {
        return controller.scriptActiveRecipeId();
    }

    public int getExtraThreadCount() {
        return controller.extraThreadCount();
    }

    public void setExtraThreadCount(int count) {
        write();
        // Values above 32767 are lowered to it before reaching the controller; e.g. 40000 becomes
        // 32767.
        controller.setExtraThreadCount(Math.min(32767, count));
    }

    /**
     * Calls write although it only reads, because it returns the script state's tag without
     * copying it, and the caller may then edit it.
     */
    public CompoundTag getCustomData() {
        write();
        return controller.scriptState().data();
    }

    public void setCustomData(CompoundTag data) {
        write();
        controller.scriptState().data(data);
    }

    public String getStatusMessage() {
        return controller.scriptState().status();
    }

    public void setStatusMessage(String message) {
        write();
        controller.scriptState().status(message);
        // Status text is also pushed through syncScriptState, which setCustomData does not do.
        controller.syncScriptState();
    }

    public Float getSmartInterfaceData(String type) {
        return controller.valueOf(type);
    }

    public Float setSmartInterfaceData(String type, float value) {
        write();
        return controller.setSmartInterfaceValue(type, value);
    }

    public List<DynamicPattern.Status> getDynamicPatterns() {
        return controller.dynamicPatterns();
    }

    public List<MachineModifier> getFoundModifiers() {
        return controller.activeModifiers();
    }

    public List<MachineMultiBlockModifier> getFoundMultiBlockModifiers() {
        return controller.activeMultiBlockModifiers();
    }

    public List<BlockPos> getBlockPosInPattern() {
        return controller.scriptPatternPositions();
    }

    /** Reads the block states of the pattern, only from the controller's own loaded server world. */
    public List<BlockState> getBlocksInPattern() {
        // Check the whole pattern before the first read.
        List<BlockPos> positions = getBlockPosInPattern();
        // Throws before any read if the controller is not the current loaded server block entity,
        // or if any pattern position is unavailable.
        Level world = readableWorld(positions);
        ArrayList<BlockState> states = new ArrayList<>(positions.size());
        for (BlockPos pos : positions) {
            // Recheck each position immediately before its state is read.
            if (world != getWorld() || readableWorld(List.of(pos)) != world) {
                throw new IllegalStateException("Machine structure became unavailable");
            }
            states.add(world.m_8055_(pos));
        }
        // Immutable result, in the same order as the pattern positions.
        return List.copyOf(states);
    }

    /**
     * Throws unless the world is server-side, the controller is not removed, its own position is
     * loaded, and the block entity there is this controller; it returns that world so the caller
     * reads from the same instance.
     */
    private Level readableWorld(List<BlockPos> positions) {
        Level world = getWorld();
        BlockPos own = getPos();
        if (world == null || world.f_46443_ || controller.m_58901_() || !world.m_46749_(own)
                || world.m_7702_(own) != controller) {
            throw new IllegalStateException("Machine structure query requires the current loaded server controller");
        }
        for (BlockPos pos : positions) {
            // Rejects positions outside the build height or in unloaded chunks.
            if (world.m_151570_(pos) || !world.m_46749_(pos)) {
                throw new IllegalStateException("Machine structure position is unavailable: " + pos);
            }
        }
        return world;
    }

    public BlockPos rotateWithControllerFacing(BlockPos offset) {
        // Each step maps (x, y, z) to (z, y, -x), a quarter turn about the vertical axis; e.g.
        // (1,0,0) becomes (0,0,-1) after one step and (-1,0,0) after two; zero steps return the
        // offset unchanged.
        for (int i = 0; i < controller.rotationSteps(); i++) {
            offset = new BlockPos(offset.m_123343_(), offset.m_123342_(), -offset.m_123341_());
        }
        return offset;
    }

    public void addModifier(String name, String target, String io, int operation, float value, boolean chance) {
        add(name, target, io, operation, value, chance, false);
    }

    public void addPermanentModifier(String name, String target, String io, int operation, float value, boolean chance) {
        add(name, target, io, operation, value, chance, true);
    }

    private void add(String name, String target, String io, int operation, float value, boolean chance, boolean permanent) {
        write();
        controller.scriptState().add(name, modifier(target, io, operation, value, chance), permanent);
    }

    /**
     * NaN and infinite values are rejected before anything is built; the other arguments become
     * JSON properties, with value stored as multiplier, and are handed to RecipeModifier.parse.
     */
    public static RecipeModifier modifier(String target, String io, int operation, float value, boolean chance) {
        if (!Float.isFinite(value)) throw new IllegalArgumentException("Modifier value must be finite");
        JsonObject json = new JsonObject();
        json.addProperty("target", target);
        json.addProperty("io", io);
        json.addProperty("operation", operation);
        json.addProperty("multiplier", value);
        json.addProperty("affectChance", chance);
        return RecipeModifier.parse(json, "runtime script modifier");
    }

    public void removeModifier(String name) {
        write();
        controller.scriptState().remove(name);
    }

    /**
     * Goes through the same removal as removeModifier; whether the modifier was added as permanent
     * plays no part here.
     */
    public void removePermanentModifier(String name) {
        removeModifier(name);
    }

    public boolean hasModifier(String name) {
        return controller.scriptState().has(name);
    }

    public List<UpgradeAccess> getMachineUpgrades() {
        ArrayList<UpgradeAccess> found = new ArrayList<>();
        for (UpgradeBusUtility bus : controller.upgradeBuses()) {
            // Only stacks compatible with this machine id are listed, each paired with the bus
            // that holds it; the returned list is immutable.
            for (UpgradeStack stack : bus.upgrades().compatibleWith(getMachine())) {
                found.add(new UpgradeAccess(bus, stack));
            }
        }
        return List.copyOf(found);
    }

    public UpgradeAccess getMachineUpgrade(String name) {
        // The name is converted with ScriptUpgradeDefinitions.id, and the first matching upgrade
        // across all buses is returned, or null.
        ResourceLocation id = ScriptUpgradeDefinitions.id(name);
        return getMachineUpgrades().stream().filter(u -> u.getId().equals(id)).findFirst().orElse(null);
    }

    public boolean hasMachineUpgrade(String name) {
        return getMachineUpgrade(name) != null;
    }

    public boolean hasModifierReplacement(String name) {
        // Matches by exact description text.
        return controller.activeMultiBlockModifiers().stream().anyMatch(m -> m.description().equals(name));
    }

    /**
     * As an inner class it uses the enclosing controller's write, so setCustomData runs the
     * controller's thread check and marks the controller changed.
     */
    public final class UpgradeAccess {
        private final UpgradeBusUtility bus;
        private final UpgradeStack stack;

        UpgradeAccess(UpgradeBusUtility bus, UpgradeStack stack) {
            this.bus = bus;
            this.stack = stack;
        }

        public ResourceLocation getId() {
            return stack.type().id();
        }

        public int getCount() {
            return stack.count();
        }

        public CompoundTag getItemData() {
            return stack.customDataCopy();
        }

        public CompoundTag getCustomData() {
            // A bus that is not an UpgradeBusBlockEntity has no stored data, so a new empty tag is
            // returned; otherwise a copy of the data stored under this upgrade's id.
            return bus instanceof UpgradeBusBlockEntity be ? be.upgradeCustomData(getId()).m_6426_() : new CompoundTag();
        }

        public void setCustomData(CompoundTag data) {
            write();
            if (bus instanceof UpgradeBusBlockEntity be) {
                // Stores a copy of data; on other bus kinds nothing is stored after the thread
                // check.
                be.setUpgradeCustomData(getId(), data.m_6426_());
            }
        }
    }

    public List<ThreadAccess> getRecipeThreadList() {
        // A new wrapper list is built on every call, so each ordinal or name lookup below scans
        // all threads again.
        return controller.factoryEngine().allThreads().stream().map(ThreadAccess::new).toList();
    }

    public ThreadAccess getRecipeThread(int ordinal) {
        return getRecipeThreadList().stream().filter(t -> t.getOrdinal() == ordinal).findFirst().orElse(null);
    }

    public ThreadAccess getCoreThread(String name) {
        // Calling equals on the argument lets threads whose name is null be skipped, while a null
        // argument throws.
        return getRecipeThreadList().stream().filter(t -> name.equals(t.getName())).findFirst().orElse(null);
    }

    public void createCoreThread(String name, String... recipes) {
        write();
        // Every recipe name is converted with ScriptUpgradeDefinitions.id before the core thread
        // is defined under name.
        controller.scriptState().coreThread(name, Arrays.stream(recipes).map(ScriptUpgradeDefinitions::id).toList());
    }

    public void removeCoreThread(String name) {
        write();
        ThreadAccess current = getCoreThread(name);
        // A working core thread is refused, while a name with no thread goes straight to removal.
        if (current != null && current.isWorking()) {
            throw new IllegalStateException("Wait for the core thread to become idle before removing it");
        }
        controller.scriptState().removeCoreThread(name);
    }

    public DynamicPattern.Status getDynamicPattern(String name) {
        return getDynamicPatterns().stream().filter(p -> p.patternName().equals(name)).findFirst().orElse(null);
    }

    public long getTicksExisted() {
        return controller.scriptTicksExisted();
    }

    public Direction getFacing() {
        // Reads the horizontal facing property, so the controller's block state must have it.
        return getBlockState().m_61143_(HorizontalDirectionalBlock.f_54117_);
    }

    public List<BlockPos> findBlocks(Predicate<BlockState> predicate) {
        // Validate the complete pattern before the first state access, then
        // recheck each position right before it is read.
        List<BlockPos> positions = getBlockPosInPattern();
        Level world = readableWorld(positions);
        ArrayList<BlockPos> found = new ArrayList<>();
        for (BlockPos pos : positions) {
            // The predicate is caller code that runs between reads, so the world and the
            // controller are checked again before each position.
            if (world != getWorld() || readableWorld(List.of(pos)) != world) {
                throw new IllegalStateException("Machine structure became unavailable");
            }
            if (predicate.test(world.m_8055_(pos))) found.add(pos);
        }
        return List.copyOf(found);
    }

    /**
     * Wraps one factory thread; its writes go through the enclosing controller's write, and its
     * status changes are synced through that controller.
     */
    public final class ThreadAccess {
        private final FactoryThread thread;

        private ThreadAccess(FactoryThread thread) {
            this.thread = thread;
        }

        public int getOrdinal() { return thread.ordinal(); }
        public String getName() { return thread.threadName(); }
        public boolean isCoreThread() { return thread.isCoreThread(); }
        public boolean isWorking() { return thread.isWorking(); }
        public ResourceLocation getRecipe() { return thread.recipeId(); }
        public int getProgress() { return thread.progress(); }
        public int getDuration() { return thread.duration(); }
        public int getParallelism() { return thread.parallelism(); }

        public void setProgress(int ticks) {
            write();
            thread.setScriptProgress(ticks);
        }

        public CompoundTag getCustomData() {
            // Runs write for the same reason as the controller's getter: it hands out the thread's
            // data tag itself.
            write();
            return thread.scriptState().data();
        }

        public String getStatusMessage() { return thread.scriptState().status(); }

        public void setStatusMessage(String text) {
            write();
            thread.scriptState().status(text);
            controller.syncScriptState();
        }

        public void addModifier(String name, String target, String io, int operation, float value, boolean chance) {
            write();
            thread.scriptState().add(name, MachineControllerAccess.modifier(target, io, operation, value, chance), false);
        }

        public void addPermanentModifier(String name, String target, String io, int operation, float value, boolean chance) {
            write();
            thread.scriptState().add(name, MachineControllerAccess.modifier(target, io, operation, value, chance), true);
        }

        public void removeModifier(String name) {
            write();
            thread.scriptState().remove(name);
        }

        public boolean hasModifier(String name) { return thread.scriptState().has(name); }
        /**
         * An immutable copy of the thread's recipe set as it is at call time.
         */
        public List<ResourceLocation> getRecipes() { return List.copyOf(thread.recipeSet()); }

        public void setRecipes(List<ResourceLocation> recipes) {
            write();
            thread.setScriptRecipes(recipes);
        }
    }
}
