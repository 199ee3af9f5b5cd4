/*
 * Holds 36 pattern stacks, joins an AE2 grid as a crafting provider, and feeds the inputs of
 * processing patterns to the one machine controller whose structure contains this block. A
 * crafting request goes through pushPattern, which checks acceptsPattern, locates the host with
 * findHost, hands the inputs to PatternInputTransfer.push, and only then records any lock in
 * handlePushAccepted. Locked providers sit in the static ACTIVE_LOCKS set. Forge recipe-finish
 * events run unlockByHost, which clears every provider locked to the finishing controller. The
 * grid node is created in onLoad and destroyed in m_7651_ and onChunkUnloaded, while m_183515_ and
 * m_142466_ carry patterns, mode and lock state through NBT.
 */
package com.brinetec.modularmachinery.compat.ae2;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.security.IActionHost;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.util.AECableType;
import appeng.crafting.pattern.AEPatternDecoder;
import appeng.crafting.pattern.AEProcessingPattern;

import com.brinetec.modularmachinery.ModularMachineryReborn;
import com.brinetec.modularmachinery.api.event.FactoryRecipeFinishEvent;
import com.brinetec.modularmachinery.api.event.RecipeFinishEvent;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.block.ModBlocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;

public final class MePatternProviderBlockEntity extends BlockEntity implements ICraftingProvider, IActionHost,
        IInWorldGridNodeHost {
    /**
     * Fixed slot count; the constructor, m_142466_ and setClientPatternsMirror all size the list
     * to exactly this many entries.
     */
    public static final int PATTERNS = 36;
    private static final String TAG_PATTERNS = "patterns";
    private static final String TAG_NODE = "ae_node";
    private static final String TAG_WORK_MODE = "work_mode";
    private static final String TAG_LOCK_ACTIVE = "lock_active";
    private static final String TAG_LOCK_HOST = "lock_host";
    private static final String TAG_ACTIVE_PATTERN = "active_pattern";

    private WorkMode workMode = WorkMode.DEFAULT;
    private boolean lockActive = false;
    @Nullable
    private AEItemKey activePattern;
    @Nullable
    private BlockPos lockHost;

    /**
     * Shared by all instances: a provider is added when it locks or when it loads already locked,
     * and removed on unlock, mode change, removal or chunk unload. A concurrent key set lets
     * unlockByHost remove entries while it iterates.
     */
    private static final Set<MePatternProviderBlockEntity> ACTIVE_LOCKS = ConcurrentHashMap.newKeySet();
    private static volatile boolean unlockListenerRegistered = false;

    private final IManagedGridNode mainNode;
    /**
     * Starts with 36 empty stacks so every slot index is valid before any data is loaded.
     */
    private final List<ItemStack> patterns = new ArrayList<>(Collections.nCopies(PATTERNS, ItemStack.f_41583_));

    public MePatternProviderBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.ME_PATTERN_PROVIDER_ENTITY.get(), pos, state);
        // The listener forwards the node's save requests to m_6596_ on the owner. The node needs a
        // channel, draws 1.0 idle power, is exposed on all six sides and keeps its own state under
        // TAG_NODE.
        this.mainNode = GridHelper.createManagedNode(this, new IGridNodeListener<MePatternProviderBlockEntity>() {
            @Override
            public void onSaveChanges(MePatternProviderBlockEntity nodeOwner, IGridNode node) {
                nodeOwner.m_6596_();
            }
        })
            .addService(ICraftingProvider.class, this)
            .setFlags(GridFlags.REQUIRE_CHANNEL)
            .setIdlePowerUsage(1.0D)
            .setInWorldNode(true)
            .setTagName(TAG_NODE)
            .setExposedOnSides(EnumSet.allOf(Direction.class))
            .setVisualRepresentation(state.m_60734_());
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Node creation and registration run only when f_58857_ is set and its f_46443_ flag is
        // false. A lock restored by m_142466_ is put back into ACTIVE_LOCKS so a later finish
        // event can still clear it.
        if (f_58857_ != null && !f_58857_.f_46443_) {
            mainNode.create(f_58857_, f_58858_);
            // Asks the grid to query getAvailablePatterns again now that the node exists.
            ICraftingProvider.requestUpdate(mainNode);
            registerUnlockListenerOnce();
            if (lockActive) {
                ACTIVE_LOCKS.add(this);
            }
        }
    }

    @Override
    public void m_7651_() {
        // Dropped from the static set first so the set does not keep a removed entity.
        ACTIVE_LOCKS.remove(this);
        mainNode.destroy();
        super.m_7651_();
    }

    @Override
    public void onChunkUnloaded() {
        ACTIVE_LOCKS.remove(this);
        mainNode.destroy();
        super.onChunkUnloaded();
    }

    @Override
    @Nullable
    public IGridNode getGridNode(Direction dir) {
        // Every direction gets the same single node.
        return mainNode.getNode();
    }

    @Override
    public AECableType getCableConnectionType(Direction dir) {
        return AECableType.SMART;
    }

    @Override
    public IGridNode getActionableNode() {
        return mainNode.getNode();
    }

    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        List<IPatternDetails> details = new ArrayList<>();
        // Returns an empty list until the node is on a grid that has a crafting service. Patterns
        // are decoded again on each call, and only processing patterns are offered, since only
        // their inputs can go to hatches.
        if (f_58857_ == null || f_58857_.f_46443_) {
            return details;
        }
        IGrid grid = mainNode.getGrid();
        ICraftingService craftingService = grid == null ? null : grid.getCraftingService();
        if (craftingService == null) {
            return details;
        }
        for (ItemStack stack : patterns) {
            if (stack.m_41619_()) {
                continue;
            }
            IPatternDetails detail = AEPatternDecoder.INSTANCE.decodePattern(stack, f_58857_, false);
            if (detail instanceof AEProcessingPattern) {
                details.add(detail);
            }
        }
        return details;
    }

    @Override
    public boolean isBusy() {
        // Only CRAFTING_LOCK_MODE reports busy. In ENHANCED_BLOCKING_MODE the provider stays
        // available and acceptsPattern filters per pattern instead.
        return workMode == WorkMode.CRAFTING_LOCK_MODE && lockActive;
    }

    private boolean acceptsPattern(IPatternDetails patternDetails) {
        if (!(patternDetails instanceof AEProcessingPattern) || isBusy()) {
            return false;
        }
        // Example: in ENHANCED_BLOCKING_MODE locked on pattern A, a push of A is accepted and a
        // push of B is refused. In DEFAULT every processing pattern is accepted.
        if (workMode != WorkMode.ENHANCED_BLOCKING_MODE) {
            return true;
        }
        return !lockActive || activePattern == null || activePattern.equals(patternDetails.getDefinition());
    }

    private void handlePushAccepted(IPatternDetails patternDetails, MachineControllerBlockEntity host) {
        // DEFAULT never locks. The other modes remember the host position, and only
        // ENHANCED_BLOCKING_MODE also remembers which pattern started the lock.
        if (workMode == WorkMode.DEFAULT) {
            return;
        }
        lockActive = true;
        lockHost = host.m_58899_();
        ACTIVE_LOCKS.add(this);
        if (workMode == WorkMode.ENHANCED_BLOCKING_MODE) {
            activePattern = patternDetails.getDefinition();
        }
        m_6596_();
    }

    private static void registerUnlockListenerOnce() {
        // One pair of static listeners serves every provider; later instances skip registration.
        if (unlockListenerRegistered) {
            return;
        }
        unlockListenerRegistered = true;
        MinecraftForge.EVENT_BUS.addListener(MePatternProviderBlockEntity::onRecipeFinish);
        MinecraftForge.EVENT_BUS.addListener(MePatternProviderBlockEntity::onFactoryRecipeFinish);
    }

    private static void onRecipeFinish(RecipeFinishEvent event) {
        unlockByHost(event.controller());
    }

    private static void onFactoryRecipeFinish(FactoryRecipeFinishEvent event) {
        unlockByHost(event.controller());
    }

    /**
     * A provider unlocks only when both the host position matches and its f_58857_ is the same
     * object as the controller's, so a controller at equal coordinates in another level leaves it
     * locked.
     */
    private static void unlockByHost(MachineControllerBlockEntity controller) {
        for (MePatternProviderBlockEntity provider : ACTIVE_LOCKS) {
            if (provider.lockHost != null
                    && provider.lockHost.equals(controller.m_58899_())
                    && provider.f_58857_ == controller.m_58904_()) {
                provider.lockActive = false;
                provider.activePattern = null;
                provider.lockHost = null;
                ACTIVE_LOCKS.remove(provider);
                provider.m_6596_();
            }
        }
    }

    public void setWorkMode(WorkMode mode) {
        // A mode change always drops any existing lock, so a lock from the previous mode cannot
        // block the new one.
        workMode = mode;
        lockActive = false;
        activePattern = null;
        lockHost = null;
        ACTIVE_LOCKS.remove(this);
        m_6596_();
    }

    public WorkMode workMode() {
        return workMode;
    }

    public void setClientWorkModeMirror(int ordinal) {
        // Applies only when f_58857_'s f_46443_ flag is true. An out-of-range ordinal falls back
        // to DEFAULT.
        if (f_58857_ == null || !f_58857_.f_46443_) {
            return;
        }
        WorkMode[] modes = WorkMode.values();
        workMode = ordinal >= 0 && ordinal < modes.length ? modes[ordinal] : WorkMode.DEFAULT;
    }

    @Override
    public boolean pushPattern(IPatternDetails details, KeyCounter[] inputs) {
        // Refuses when the node is inactive or the pattern is not accepted, before any controller
        // search.
        if (f_58857_ == null || f_58857_.f_46443_ || !mainNode.isActive() || !acceptsPattern(details)) {
            return false;
        }
        MachineControllerBlockEntity host = findHost();
        // The lock is set only after the transfer succeeds, so a failed insert leaves the provider
        // unlocked and its state unchanged.
        if (host == null || !PatternInputTransfer.push(host.hatches(), inputs)) {
            return false;
        }
        handlePushAccepted(details, host);
        return true;
    }

    // Only a single controller owning this block counts as host; ambiguity yields none.
    @Nullable
    private MachineControllerBlockEntity findHost() {
        if (f_58857_ == null) {
            return null;
        }
        MachineControllerBlockEntity result = null;
        // Scans every loaded controller on each push; a second match ends the search.
        for (MachineControllerBlockEntity controller : MachineControllerBlockEntity.loadedControllers()) {
            if (controller.m_58904_() == f_58857_ && controller.containsStructurePart(f_58858_)) {
                if (result != null) {
                    return null;
                }
                result = controller;
            }
        }
        return result;
    }

    public void setClientPatternsMirror(List<ItemStack> patterns) {
        if (f_58857_ == null || !f_58857_.f_46443_) {
            return;
        }
        // Copies the incoming stacks, padding or truncating to 36: a 10-entry list gives 26 empty
        // slots, and a 40-entry list keeps the first 36.
        this.patterns.clear();
        for (int i = 0; i < PATTERNS; i++) {
            this.patterns.add(i < patterns.size() ? patterns.get(i).m_41777_() : ItemStack.f_41583_);
        }
    }

    public ItemStack getPatternAt(int slot) {
        // Returns a copy, so callers cannot change the stored stack; out-of-range slots yield the
        // empty stack.
        return slot >= 0 && slot < patterns.size() ? patterns.get(slot).m_41777_() : ItemStack.f_41583_;
    }

    public List<ItemStack> patternsView() {
        // Copies each stack into an unmodifiable list.
        return patterns.stream().map(ItemStack::m_41777_).toList();
    }

    public void setPattern(int slot, ItemStack stack) {
        // Valid slots are 0 to 35. The loop below pads the list if it is shorter than the slot
        // index, and null is stored as the empty stack.
        if (slot < 0 || slot >= PATTERNS) {
            throw new IndexOutOfBoundsException("Pattern slot " + slot);
        }
        while (patterns.size() <= slot) {
            patterns.add(ItemStack.f_41583_);
        }
        patterns.set(slot, stack == null ? ItemStack.f_41583_ : stack.m_41777_());
        ModularMachineryReborn.LOGGER.info("[MM-PP] server setPattern slot={} stack={}", slot, stack);
        m_6596_();
        // When f_58857_'s f_46443_ flag is false, the block update with flag 3 and requestUpdate
        // make the new pattern set reach listeners and the grid.
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
            ICraftingProvider.requestUpdate(mainNode);
        }
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        ModularMachineryReborn.LOGGER.info("[MM-PP] server getUpdatePacket called (broadcast)");
        // Builds the packet from this entity.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    // The grid node state is server-only and not sent to clients.
    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = m_187482_();
        tag.m_128473_(TAG_NODE);
        return tag;
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        ModularMachineryReborn.LOGGER.info("[MM-PP] client onDataPacket received");
        // A packet without a tag changes nothing.
        if (packet.m_131708_() != null) {
            m_142466_(packet.m_131708_());
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // All 36 slots are written, empty ones included, so slot positions survive the round trip.
        ListTag list = new ListTag();
        for (ItemStack stack : patterns) {
            list.add(stack.m_41739_(new CompoundTag()));
        }
        tag.m_128365_(TAG_PATTERNS, list);
        // The mode is stored by ordinal, so reordering WorkMode changes the meaning of saved data.
        tag.m_128344_(TAG_WORK_MODE, (byte) workMode.ordinal());
        if (workMode != WorkMode.DEFAULT) {
            tag.m_128379_(TAG_LOCK_ACTIVE, lockActive);
        }
        if (workMode == WorkMode.ENHANCED_BLOCKING_MODE && activePattern != null) {
            tag.m_128365_(TAG_ACTIVE_PATTERN, activePattern.toStack().m_41739_(new CompoundTag()));
        }
        // The host is written as a packed long and only while a lock is active.
        if (lockActive && lockHost != null) {
            tag.m_128356_(TAG_LOCK_HOST, lockHost.m_121878_());
        }
        mainNode.saveToNBT(tag);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        patterns.clear();
        ListTag list = tag.m_128437_(TAG_PATTERNS, 10);
        // Always rebuilds exactly 36 slots, whatever length was saved.
        for (int i = 0; i < PATTERNS; i++) {
            patterns.add(i < list.size() ? ItemStack.m_41712_(list.m_128728_(i)) : ItemStack.f_41583_);
        }
        WorkMode[] modes = WorkMode.values();
        // A missing mode tag reads as ordinal 0, which is DEFAULT; unknown ordinals also become
        // DEFAULT.
        int ordinal = tag.m_128441_(TAG_WORK_MODE) ? tag.m_128445_(TAG_WORK_MODE) : 0;
        workMode = ordinal >= 0 && ordinal < modes.length ? modes[ordinal] : WorkMode.DEFAULT;
        // Lock fields are reset first so values from a previously loaded mode never carry over.
        lockActive = false;
        activePattern = null;
        lockHost = null;
        if (workMode == WorkMode.CRAFTING_LOCK_MODE) {
            lockActive = tag.m_128471_(TAG_LOCK_ACTIVE);
        } else if (workMode == WorkMode.ENHANCED_BLOCKING_MODE) {
            lockActive = tag.m_128471_(TAG_LOCK_ACTIVE);
            if (tag.m_128441_(TAG_ACTIVE_PATTERN)) {
                ItemStack patternStack = ItemStack.m_41712_(tag.m_128469_(TAG_ACTIVE_PATTERN));
                if (!patternStack.m_41619_()) {
                    activePattern = AEItemKey.of(patternStack);
                }
            }
        }
        if (lockActive && tag.m_128441_(TAG_LOCK_HOST)) {
            lockHost = BlockPos.m_122022_(tag.m_128454_(TAG_LOCK_HOST));
        }
        if (f_58857_ != null && f_58857_.f_46443_) {
            ModularMachineryReborn.LOGGER.info("[MM-PP] client load: {} pattern(s) mirrored", patterns.size());
        }
        // Node data is loaded only when f_58857_ is null or its f_46443_ flag is false; otherwise
        // the TAG_NODE entry is removed from the given tag.
        if (f_58857_ == null || !f_58857_.f_46443_) {
            mainNode.loadFromNBT(tag);
        } else {
            tag.m_128473_(TAG_NODE);
        }
    }

    @Nullable
    public Packet m_58483_() {
        // Delegates to getUpdatePacket.
        return getUpdatePacket();
    }

    /**
     * Order matters because m_183515_ stores ordinals.
     */
    public enum WorkMode {
        DEFAULT,
        CRAFTING_LOCK_MODE,
        ENHANCED_BLOCKING_MODE
    }
}
