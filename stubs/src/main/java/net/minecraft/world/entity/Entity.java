/* Stand-in for Minecraft's Entity: something in a level with an id, a UUID and a position. */
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Nameable;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Entity implements Nameable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final int id = NEXT_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private double x;
    private double y;
    private double z;
    private boolean shiftKeyDown;
    private boolean removed;
    private float yRot;

    protected Entity(Level level) {
        this.level = level;
    }

    /** level. */
    public Level m_9236_() {
        return level;
    }

    /** setLevel. */
    public void m_284535_(Level level) {
        this.level = level;
    }

    /** getId. */
    public int m_19879_() {
        return id;
    }

    /** getUUID. */
    public UUID m_20148_() {
        return uuid;
    }

    /** setUUID. */
    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    /** setPos. */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getX. */
    public double m_20185_() {
        return x;
    }

    /** getY. */
    public double m_20186_() {
        return y;
    }

    /** getZ. */
    public double m_20189_() {
        return z;
    }

    /** position. */
    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    /** blockPosition. */
    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** distanceToSqr of a point. */
    public double m_20275_(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distanceToSqr of a vector. */
    public double m_20238_(Vec3 pos) {
        return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    /** isShiftKeyDown. */
    public boolean m_6144_() {
        return shiftKeyDown;
    }

    /** setShiftKeyDown. */
    public void m_20260_(boolean down) {
        this.shiftKeyDown = down;
    }

    /** isSpectator. */
    public boolean m_5833_() {
        return false;
    }

    /** hasPermissions. */
    public boolean m_20310_(int level) {
        return false;
    }

    /** getName. */
    @Override
    public Component m_7755_() {
        // In this stub this is the Java class's simple name. Minecraft's Entity.getName returns
        // the custom name when one is set, and otherwise the entity type's description.
        return Component.m_237113_(getClass().getSimpleName());
    }

    /** tick. */
    public void m_8119_() {
    }

    /** discard. */
    public void m_146870_() {
        removed = true;
    }

    /** isRemoved. */
    public boolean m_213877_() {
        return removed;
    }

    /** isAlive. */
    public boolean m_6084_() {
        return !removed;
    }

    /** getYRot: facing in degrees (0 south, 90 west). */
    public float m_146908_() {
        return yRot;
    }

    /** setYRot. */
    public void m_146922_(float value) {
        yRot = value;
    }

    /** getDirection: the horizontal direction faced. */
    public Direction m_6350_() {
        return Direction.m_122364_(yRot);
    }
}
