/*
 * Exposes up to 36 encoded AE2 processing patterns to a grid as a crafting provider, and hands
 * each pushed pattern's inputs to ProviderState, which also offers them to machine controllers as
 * a MachineInputProvider. The managed grid node is created in onLoad and destroyed on removal or
 * chunk unload. serverTick returns pending resources to network storage and keeps ACTIVE_LOCKS in
 * step with the lock state. Under a crafting lock, recordConsumer notes which controllers took the
 * inputs, and reconcileLockConsumers, run on ticks and on recipe-finish events, releases the lock
 * once none of them still holds paid work. Patterns, mode and storage persist in NBT, while the
 * client keeps mirrored copies of the mode and summary fed by update packets.
 */
package com.brinetec.modularmachinery.compat.ae2;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.StorageHelper;
import appeng.api.util.AECableType;
import appeng.crafting.pattern.AEPatternDecoder;
import appeng.crafting.pattern.AEProcessingPattern;

import com.brinetec.modularmachinery.api.event.FactoryRecipeFinishEvent;
import com.brinetec.modularmachinery.api.event.RecipeFinishEvent;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.block.ModBlocks;
import com.brinetec.modularmachinery.machine.HatchCollection;
import com.brinetec.modularmachinery.machine.MachineInputProvider;
import com.brinetec.modularmachinery.machine.PaidInputScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

public final class MePatternProviderBlockEntity extends BlockEntity implements ICraftingProvider, IActionHost, IInWorldGridNodeHost, MachineInputProvider {
    /**
     * Fixed slot count: it sizes the pattern list and the item-handler view, and caps how many
     * saved entries are loaded.
     */
    public static final int PATTERNS = 36;

    private final IManagedGridNode mainNode;
    /**
     * The list always holds exactly PATTERNS entries, and an empty slot holds the empty stack, so
     * slot indices stay stable for storage.accept and storage.patternChanged.
     */
    private final List<ItemStack> patterns = new ArrayList<>(Collections.nCopies(PATTERNS, ItemStack.f_41583_));
    /**
     * Callbacks handed to ProviderState: the dirty marker, the controller refresh, the
     * availability check, and consumer recording for when a controller takes locked inputs.
     */
    private final ProviderState storage = new ProviderState(this::m_6596_, this::refreshHosts, this::available, this::recordConsumer);
    /**
     * Maps the paid-input identity of each controller that consumed during the current lock cycle
     * to that controller's position, kept in insertion order for saving.
     */
    private final Map<UUID, BlockPos> lockConsumers = new LinkedHashMap<>();
    /**
     * The lock cycle that lockConsumers belongs to, or null while unlocked.
     */
    private UUID observedLockCycle;
    /**
     * Becomes true only after a consumer is recorded or restored exactly for this cycle. Until
     * then reconciliation never unlocks, so a lock cannot be released before any machine has used
     * it.
     */
    private boolean lockConsumptionKnown;
    // Providers holding a crafting lock; rechecked whenever a machine finishes a recipe.
    private static final Set<MePatternProviderBlockEntity> ACTIVE_LOCKS = ConcurrentHashMap.newKeySet();
    /**
     * Static and shared by all instances, so the event listeners are registered once.
     */
    private static boolean listenerRegistered;
    /**
     * Set only from the saved lock_host value. Mode changes and unlocking clear it, and it is
     * written back only while the lock holds.
     */
    private BlockPos legacyLockHost;
    private MePatternProviderBlockEntity.WorkMode clientMode = MePatternProviderBlockEntity.WorkMode.DEFAULT;
    private CompoundTag clientSummary = new CompoundTag();
    /**
     * Rebuilt in reviveCaps because invalidateCaps invalidates the previous instance.
     */
    private LazyOptional<IItemHandler> patternCapability = LazyOptional.of(PatternInventory::new);

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        // Only the item handler is provided, and it is the same pattern view on every side.
        return capability == ForgeCapabilities.ITEM_HANDLER ? patternCapability.cast() : super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        patternCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        patternCapability = LazyOptional.of(PatternInventory::new);
    }

    public MePatternProviderBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.ME_PATTERN_PROVIDER_ENTITY.get(), pos, state);
        // Node callbacks: a save request marks the block entity dirty, and any state or grid
        // change asks the grid to re-read getAvailablePatterns.
        mainNode = GridHelper.createManagedNode(this, new IGridNodeListener<>() {
                    @Override
                    public void onSaveChanges(MePatternProviderBlockEntity host, IGridNode node) {
                        host.m_6596_();
                    }

                    @Override
                    public void onStateChanged(MePatternProviderBlockEntity host, IGridNode node, IGridNodeListener.State state) {
                        ICraftingProvider.requestUpdate(host.mainNode);
                    }

                    @Override
                    public void onGridChanged(MePatternProviderBlockEntity host, IGridNode node) {
                        ICraftingProvider.requestUpdate(host.mainNode);
                    }
                }).addService(ICraftingProvider.class, this)
                .setFlags(GridFlags.REQUIRE_CHANNEL).setIdlePowerUsage(1.0D)
                .setInWorldNode(true).setTagName("ae_node")
                .setExposedOnSides(EnumSet.allOf(Direction.class))
                .setVisualRepresentation(state.m_60734_());
    }

    private boolean available() {
        // Requires a server-side level, a block entity that has not been removed, a loaded chunk,
        // and that the block entity at this position is still this instance. This guards stale
        // references kept in ACTIVE_LOCKS or held by callbacks.
        return f_58857_ != null && !f_58857_.f_46443_ && !m_58901_() && f_58857_.m_46805_(f_58858_) && f_58857_.m_7702_(f_58858_) == this;
    }

    @Override public void onLoad() {
        super.onLoad();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            // Server only. The node is created and the grid is asked for patterns before a
            // provider that loaded locked rejoins ACTIVE_LOCKS, and controllers are notified last.
            storage.persistInputIdentity();
            mainNode.create(f_58857_, f_58858_);
            ICraftingProvider.requestUpdate(mainNode);
            registerListeners();
            if (storage.locked()) ACTIVE_LOCKS.add(this);
            refreshHosts();
        }
    }

    @Override public void m_7651_() {
        // Leaves the lock set and the grid before removal, then notifies controllers so they drop
        // this provider.
        ACTIVE_LOCKS.remove(this); mainNode.destroy(); super.m_7651_(); refreshHosts();
    }

    @Override public void onChunkUnloaded() { ACTIVE_LOCKS.remove(this); mainNode.destroy(); super.onChunkUnloaded(); refreshHosts(); }
    @Override public IGridNode getGridNode(Direction dir) { return mainNode.getNode(); }
    @Override public IGridNode getActionableNode() { return mainNode.getNode(); }
    @Override public AECableType getCableConnectionType(Direction dir) { return AECableType.SMART; }
    public ProviderState storage() { return storage; }
    public void setNetworkOwner(Player player) { mainNode.setOwningPlayer(player); }

    public void serverTick() {
        if (!available()) return;
        // Every 5 ticks, push pending returns back into the network storage.
        if (storage.pending() && f_58857_.m_46467_() % 5L == 0L) storage.tickReturn((key, count) -> { IGrid grid = mainNode.getGrid(); return grid == null || !mainNode.isActive() || !mainNode.isOnline() ? 0L : StorageHelper.poweredInsert(grid.getEnergyService(), grid.getStorageService().getInventory(), key, count, IActionSource.ofMachine(this), Actionable.MODULATE); });
        // Re-syncs set membership with the lock state on every tick.
        if (storage.locked()) ACTIVE_LOCKS.add(this); else ACTIVE_LOCKS.remove(this);
        reconcileLockConsumers();
    }

    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        List<IPatternDetails> result = new ArrayList<>();
        // Returns an empty list on the client or while the node is inactive. Decoded patterns of
        // any other kind are skipped, so only processing patterns are advertised.
        if (f_58857_ == null || f_58857_.f_46443_ || !mainNode.isActive()) return result;
        for (ItemStack stack : patterns) {
            if (stack.m_41619_()) continue;
            Object decoded = AEPatternDecoder.INSTANCE.decodePattern(stack, f_58857_, false);
            if (decoded instanceof AEProcessingPattern pattern) result.add(pattern);
        }
        return result;
    }

    @Override public boolean isBusy() { return storage.busy(); }
    @Override public boolean pushPattern(IPatternDetails details, KeyCounter[] inputs) {
        if (!available() || !mainNode.isActive() || !(details instanceof AEProcessingPattern)) return false;
        AEItemKey definition = details.getDefinition();
        // Slots are scanned in order. The first slot whose stack key equals the pattern definition
        // and whose storage accepts the inputs wins, so when a pattern is duplicated and one copy
        // refuses, the next copy is tried.
        for (int slot = 0; slot < patterns.size(); slot++) if (definition.equals(AEItemKey.of(patterns.get(slot))) && storage.accept(slot, definition, inputs)) {
            if (storage.locked()) ACTIVE_LOCKS.add(this);
            return true;
        }
        return false;
    }

    public void setWorkMode(MePatternProviderBlockEntity.WorkMode mode) {
        storage.setMode(mode);
        // A mode change clears the legacy lock host. The provider stays in ACTIVE_LOCKS only if
        // storage is still locked.
        legacyLockHost = null;
        if (!storage.locked()) ACTIVE_LOCKS.remove(this);
    }

    public MePatternProviderBlockEntity.WorkMode workMode() {
        return f_58857_ != null && f_58857_.f_46443_ ? clientMode : storage.mode();
    }

    public void setClientWorkModeMirror(int ordinal) {
        // An out-of-range ordinal falls back to DEFAULT, for example 7 with five modes; load
        // applies the same rule.
        if (f_58857_ != null && f_58857_.f_46443_) clientMode = ordinal >= 0 && ordinal < MePatternProviderBlockEntity.WorkMode.values().length ? MePatternProviderBlockEntity.WorkMode.values()[ordinal] : MePatternProviderBlockEntity.WorkMode.DEFAULT;
    }
    public CompoundTag summary() { return summary(0); }
    /**
     * The client returns a copy of its mirrored summary. The server builds the summary from
     * storage and adds an online flag that requires the node to be both active and online.
     */
    public CompoundTag summary(int generation) { if (f_58857_ != null && f_58857_.f_46443_) return clientSummary.m_6426_(); CompoundTag tag = storage.summary(generation); tag.m_128379_("online", mainNode.isActive() && mainNode.isOnline()); return tag; }
    public void setClientSummary(CompoundTag summary) { if (f_58857_ != null && f_58857_.f_46443_) clientSummary = summary.m_6426_(); }
    public void setClientPatternsMirror(List<ItemStack> newPatterns) { if (f_58857_ != null && f_58857_.f_46443_) readPatterns(newPatterns); }
    /**
     * Copies in the first PATTERNS entries and fills any missing slots with empty stacks. Extra
     * entries are ignored.
     */
    private void readPatterns(List<ItemStack> newPatterns) { for (int index = 0; index < patterns.size(); index++) patterns.set(index, index < newPatterns.size() ? newPatterns.get(index).m_41777_() : ItemStack.f_41583_); }
    /**
     * Returns copies, so callers cannot change stored stacks; an out-of-range slot yields empty.
     */
    public ItemStack getPatternAt(int slot) { return slot >= 0 && slot < patterns.size() ? patterns.get(slot).m_41777_() : ItemStack.f_41583_; }
    public List<ItemStack> patternsView() { return patterns.stream().map(ItemStack::m_41777_).toList(); }

    public void setPattern(int slot, ItemStack stack) {
        if (slot < 0 || slot >= patterns.size()) throw new IndexOutOfBoundsException(slot);
        // Null is treated as empty. Storage is told about the slot only when the new stack does
        // not match the old one, so re-setting the same pattern leaves its slot state alone.
        ItemStack copy = stack == null ? ItemStack.f_41583_ : stack.m_41777_();
        if (!ItemStack.m_41728_(patterns.get(slot), copy)) storage.patternChanged(slot);
        patterns.set(slot, copy);
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            // On the server, flag 3 pushes a block update to clients, and the grid is asked to
            // re-read the pattern list.
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
            ICraftingProvider.requestUpdate(mainNode);
        }
    }

    @Override public int declaredInputGroup() { return storage.group(); }
    @Override public Object inputIdentity() { return this; }
    /**
     * Inputs are scoped by dimension id and position. With no level, a fixed unscoped id is used.
     */
    @Override public void appendInputs(HatchCollection.Builder ports, String tag, MachineInputProvider.GroupAllocator groups) { storage.appendInputs(ports, tag, groups, f_58857_ == null ? new ResourceLocation("modular_machinery_reborn:unscoped") : f_58857_.m_46472_().m_135782_(), f_58858_); }

    private void refreshHosts() {
        if (f_58857_ == null || f_58857_.f_46443_) return;
        MachineControllerBlockEntity.inputProviderChanged(f_58857_, f_58858_);
    }

    private static void registerListeners() {
        if (listenerRegistered) return;
        listenerRegistered = true;
        MinecraftForge.EVENT_BUS.addListener((RecipeFinishEvent event) -> unlockByHost(event.controller()));
        MinecraftForge.EVENT_BUS.addListener((FactoryRecipeFinishEvent event) -> unlockByHost(event.controller()));
    }

    private static void unlockByHost(MachineControllerBlockEntity controller) {
        // Only providers in the same level as the finished controller reconcile.
        for (MePatternProviderBlockEntity provider : ACTIVE_LOCKS)
            if (provider.f_58857_ == controller.m_58904_()) provider.reconcileLockConsumers();
    }

    // Forget recorded consumers once the lock cycle changes.
    private void synchronizeLockCycle() {
        // Any change of cycle clears the recorded consumers and the known flag, including
        // unlocking, where the cycle becomes null.
        UUID current = storage.locked() ? storage.lockCycle() : null;
        if (Objects.equals(current, observedLockCycle)) return;
        observedLockCycle = current;
        lockConsumers.clear();
        lockConsumptionKnown = false;
        m_6596_();
    }

    private void recordConsumer(MachineControllerBlockEntity controller) {
        // Ignored while unlocked or for a controller in another level. Syncing first puts the
        // consumer into the current cycle's map.
        if (!storage.locked() || f_58857_ == null || controller.m_58904_() != f_58857_) return;
        synchronizeLockCycle(); lockConsumptionKnown = true;
        // The position is stored as an immutable copy. The provider is marked dirty only when this
        // identity is new or its position changed.
        if (!Objects.equals(lockConsumers.put(controller.paidInputIdentity(), controller.m_58899_().m_7949_()), controller.m_58899_())) m_6596_();
    }

    // Drops consumers that no longer hold paid work and releases the lock when none remain.
    private void reconcileLockConsumers() {
        // Skipped while PaidInputScope reports capturing.
        if (!available() || PaidInputScope.capturing()) return;
        synchronizeLockCycle();
        if (!storage.locked() || !lockConsumptionKnown) return;
        // Controllers in unloaded chunks are kept, so unloading a machine does not release the
        // lock. Entries go when the controller is gone or removed, its identity changed, or it has
        // no paid work left.
        boolean changed = lockConsumers.entrySet().removeIf(entry -> {
            BlockPos pos = entry.getValue();
            if (!f_58857_.m_46805_(pos)) return false;
            BlockEntity entity = f_58857_.m_7702_(pos);
            return !(entity instanceof MachineControllerBlockEntity controller)
                    || controller.m_58901_()
                    || !entry.getKey().equals(controller.paidInputIdentity())
                    || !controller.hasPaidInputWork();
        });
        if (changed) m_6596_();
        if (!lockConsumers.isEmpty()) return;
        // Example: A and B are recorded, A finishes and loses its paid work, so only A is dropped.
        // When B finishes, the map is empty and the lock is released. The final sync sees the
        // cycle become null and resets the bookkeeping.
        storage.unlock(); legacyLockHost = null; ACTIVE_LOCKS.remove(this); synchronizeLockCycle();
    }

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        saveContents(tag);
        mainNode.saveToNBT(tag);
    }

    private void saveContents(CompoundTag tag) {
        ListTag list = new ListTag();
        for (ItemStack stack : patterns) list.add(stack.m_41739_(new CompoundTag()));
        tag.m_128365_("patterns", list); tag.m_128405_("work_mode", storage.mode().ordinal()); tag.m_128365_("provider_storage", storage.save());
        // Consumer data is saved only when it belongs to the live lock cycle.
        if (storage.locked() && storage.lockCycle().equals(observedLockCycle)) {
            tag.m_128362_("lock_consumption_cycle", observedLockCycle); tag.m_128379_("lock_consumption_known", lockConsumptionKnown);
            ListTag listed = new ListTag(); lockConsumers.forEach((id, pos) -> { CompoundTag entry = new CompoundTag(); entry.m_128362_("owner", id); entry.m_128356_("position", pos.m_121878_()); listed.add(entry); }); tag.m_128365_("lock_consumers", listed);
        }
        if (legacyLockHost != null && storage.locked()) tag.m_128356_("lock_host", legacyLockHost.m_121878_());
    }

    /**
     * Strips the lock bookkeeping and input_incarnation so a placed copy starts fresh, and drops
     * the locked flag when shared storage is empty.
     */
    public CompoundTag dropContents() { CompoundTag tag = new CompoundTag(); saveContents(tag); tag.m_128473_("lock_host"); tag.m_128473_("lock_consumers"); tag.m_128473_("lock_consumption_cycle"); tag.m_128473_("lock_consumption_known"); CompoundTag storageTag = tag.m_128469_("provider_storage"); storageTag.m_128473_("input_incarnation"); if (storage.shared.isEmpty()) storageTag.m_128379_("locked", false); return tag; }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        ListTag list = tag.m_128437_("patterns", 10);
        List<ItemStack> values = new ArrayList<>();
        // Reads at most PATTERNS compound entries.
        for (int index = 0; index < Math.min(PATTERNS, list.size()); index++) values.add(ItemStack.m_41712_(list.m_128728_(index)));
        readPatterns(values);
        int ordinal = tag.m_128451_("work_mode");
        // Both sides set the mirrors, but a client returns right after, so storage and locks load
        // only on the server.
        clientMode = ordinal >= 0 && ordinal < MePatternProviderBlockEntity.WorkMode.values().length ? MePatternProviderBlockEntity.WorkMode.values()[ordinal] : MePatternProviderBlockEntity.WorkMode.DEFAULT;
        clientSummary = tag.m_128469_("summary").m_6426_();
        if (f_58857_ != null && f_58857_.f_46443_) return;
        storage.load(tag.m_128469_("provider_storage"), tag.m_128451_("work_mode"), tag.m_128471_("lock_active"));
        lockConsumers.clear(); observedLockCycle = storage.locked() ? storage.lockCycle() : null; lockConsumptionKnown = false;
        // Consumers are restored only when the saved cycle matches the loaded one. One entry
        // lacking an owner UUID or a long position discards the whole list. The known flag also
        // needs a non-empty list and the saved flag.
        if (storage.locked() && tag.m_128403_("lock_consumption_cycle") && storage.lockCycle().equals(tag.m_128342_("lock_consumption_cycle"))) {
            ListTag listed = tag.m_128437_("lock_consumers", 10); boolean exact = true;
            for (int index = 0; index < listed.size(); index++) { CompoundTag entry = listed.m_128728_(index); if (!entry.m_128403_("owner") || !entry.m_128425_("position", 4)) { exact = false; break; } lockConsumers.put(entry.m_128342_("owner"), BlockPos.m_122022_(entry.m_128454_("position"))); }
            lockConsumptionKnown = exact && !lockConsumers.isEmpty() && tag.m_128471_("lock_consumption_known"); if (!exact) lockConsumers.clear();
        }
        legacyLockHost = tag.m_128441_("lock_host") ? BlockPos.m_122022_(tag.m_128454_("lock_host")) : null;
        mainNode.loadFromNBT(tag);
    }

    /**
     * The update tag carries only patterns, mode and summary, and no stored resources or lock
     * data.
     */
    @Override public CompoundTag m_5995_() { CompoundTag tag = new CompoundTag(); ListTag list = new ListTag(); for (ItemStack stack : patterns) list.add(stack.m_41739_(new CompoundTag())); tag.m_128365_("patterns", list); tag.m_128405_("work_mode", storage.mode().ordinal()); tag.m_128365_("summary", summary()); return tag; }
    public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.m_195640_(this); }
    /**
     * Packets are applied through load, which on the client stops after the mirrors.
     */
    @Override public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) { if (packet.m_131708_() != null) m_142466_(packet.m_131708_()); }
    @Override public Packet m_58483_() { return getUpdatePacket(); }

    /**
     * Saved and synced by ordinal, so reordering the constants changes what existing data means.
     */
    public enum WorkMode { DEFAULT, CRAFTING_LOCK_MODE, ENHANCED_BLOCKING_MODE, BLOCKING_MODE, ISOLATION_INPUT }

    /**
     * Slots map one-to-one to patterns, and each slot holds a single stack.
     */
    private final class PatternInventory implements IItemHandler {
        @Override public int getSlots() { return PATTERNS; }
        @Override public ItemStack getStackInSlot(int slot) { return getPatternAt(slot); }
        @Override public int getSlotLimit(int slot) { return 1; }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return slot >= 0 && slot < PATTERNS && AEPatternDecoder.INSTANCE.isEncodedPattern(stack); }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Insertion only goes into an empty slot and takes one item. For example, a stack of 3
            // stores 1 and gives back 2.
            if (!isItemValid(slot, stack) || !getPatternAt(slot).m_41619_()) return stack;
            if (!simulate) setPattern(slot, stack.m_255036_(1));
            return stack.m_41613_() == 1 ? ItemStack.f_41583_ : stack.m_255036_(stack.m_41613_() - 1);
        }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack stored = getPatternAt(slot);
            // Any positive amount removes the whole stored pattern.
            if (amount <= 0 || stored.m_41619_()) return ItemStack.f_41583_;
            if (!simulate) setPattern(slot, ItemStack.f_41583_);
            return stored;
        }
    }
}
