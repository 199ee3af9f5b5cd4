/* Stand-in for AE2's ManagedGridNode: holds a node's settings and creates/destroys the node for its owner. */
package appeng.me;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import appeng.api.networking.GridFlags;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IManagedGridNode;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public final class ManagedGridNode<T> implements IManagedGridNode {
    final T owner;
    final IGridNodeListener<? super T> listener;
    final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private final Set<GridFlags> flags = EnumSet.noneOf(GridFlags.class);
    private final Set<Direction> exposedOnSides = EnumSet.noneOf(Direction.class);
    private double idlePowerUsage;
    private boolean inWorldNode;
    private String tagName = "gridNode";
    private Object visual;
    @Nullable
    UUID owningPlayer;
    @Nullable
    private GridNode<T> node;
    @Nullable
    private Level level;
    @Nullable
    private BlockPos pos;

    public ManagedGridNode(T owner, IGridNodeListener<? super T> listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public IManagedGridNode setFlags(GridFlags... requested) {
        // The flags are only stored and read back. Nothing here acts on them, unlike AE2, where
        // flags such as a channel requirement change how the node connects and whether it is
        // active.
        flags.clear();
        flags.addAll(java.util.List.of(requested));
        return this;
    }

    public Set<GridFlags> getFlags() {
        return flags;
    }

    @Override
    public IManagedGridNode setIdlePowerUsage(double usagePerTick) {
        // The usage is only stored. Nothing here draws it from the grid's power, unlike AE2, which
        // charges a node's idle usage to its grid every tick.
        idlePowerUsage = usagePerTick;
        return this;
    }

    public double getIdlePowerUsage() {
        return idlePowerUsage;
    }

    @Override
    public IManagedGridNode setInWorldNode(boolean value) {
        inWorldNode = value;
        return this;
    }

    public boolean isInWorldNode() {
        return inWorldNode;
    }

    @Override
    public IManagedGridNode setTagName(String name) {
        tagName = name;
        return this;
    }

    @Override
    public IManagedGridNode setExposedOnSides(Set<Direction> directions) {
        // The sides are only stored. Connections here are made through GridNode.connect without
        // checking them, unlike AE2, where exposed sides limit which neighbours a node links to in
        // the world.
        exposedOnSides.clear();
        exposedOnSides.addAll(directions);
        return this;
    }

    public Set<Direction> getExposedOnSides() {
        return exposedOnSides;
    }

    @Override
    public IManagedGridNode setVisualRepresentation(ItemLike visualItem) {
        visual = visualItem;
        return this;
    }

    @Override
    public IManagedGridNode setVisualRepresentation(ItemStack visualStack) {
        visual = visualStack;
        return this;
    }

    @Override
    public <S> IManagedGridNode addService(Class<S> serviceClass, S service) {
        if (node != null) {
            throw new IllegalStateException("Services must be added before the node is created");
        }
        services.put(serviceClass, service);
        return this;
    }

    @Override
    public void create(Level createLevel, @Nullable BlockPos createPos) {
        if (node != null) {
            return;
        }
        level = createLevel;
        pos = createPos;
        node = new GridNode<>(this);
        listener.onGridChanged(owner, node);
    }

    @Override
    public void destroy() {
        if (node != null) {
            GridNode<T> old = node;
            node = null;
            old.leave();
        }
    }

    @Nullable
    @Override
    public IGrid getGrid() {
        return node == null ? null : node.getGrid();
    }

    @Nullable
    @Override
    public IGridNode getNode() {
        return node;
    }

    @Override
    public boolean isReady() {
        return node != null;
    }

    @Override
    public boolean isActive() {
        return node != null && node.isActive();
    }

    @Override
    public boolean isOnline() {
        return node != null && node.isOnline();
    }

    @Override
    public boolean isPowered() {
        return node != null && node.isPowered();
    }

    @Nullable
    public Level getLevel() {
        return level;
    }

    @Nullable
    public BlockPos getPos() {
        return pos;
    }

    @Override
    public void loadFromNBT(CompoundTag tag) {
        if (tag.m_128441_(tagName)) {
            CompoundTag data = tag.m_128469_(tagName);
            owningPlayer = data.m_128403_("owner") ? data.m_128342_("owner") : null;
        }
    }

    @Override
    public void saveToNBT(CompoundTag tag) {
        CompoundTag data = new CompoundTag();
        if (owningPlayer != null) {
            data.m_128362_("owner", owningPlayer);
        }
        tag.m_128365_(tagName, data);
    }

    @Override
    public void setOwningPlayer(Player player) {
        UUID id = player.m_20148_();
        if (!id.equals(owningPlayer)) {
            owningPlayer = id;
            if (node != null) {
                listener.onOwnerChanged(owner, node);
            }
            listener.onSaveChanges(owner, node);
        }
    }
}
