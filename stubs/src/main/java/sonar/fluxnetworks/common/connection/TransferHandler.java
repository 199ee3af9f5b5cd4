/* Stand-in for Flux Networks' TransferHandler: a device's buffer, priority and limit in its network's transfer cycle. */
package sonar.fluxnetworks.common.connection;

import net.minecraft.nbt.CompoundTag;
import sonar.fluxnetworks.api.FluxConstants;

public abstract class TransferHandler {
    public static final int PRI_USER_MIN = -9999;
    public static final int PRI_USER_MAX = 9999;

    protected long mBuffer;
    protected long mChange;
    private int mPriority;
    private boolean mSurgeMode;
    private long mLimit;
    private boolean mDisableLimit;

    protected TransferHandler(long limit) {
        setLimit(limit);
    }

    protected abstract void onCycleStart();

    protected abstract void onCycleEnd();

    protected void addToBuffer(long energy) {
        // Always throws in this stub, so no energy can be put into the buffer here, while the real
        // handler stores it in its buffer.
        throw new UnsupportedOperationException();
    }

    protected long removeFromBuffer(long energy) {
        // Always throws in this stub, so no energy can be taken from the buffer here, while the
        // real handler hands it out of its buffer.
        throw new UnsupportedOperationException();
    }

    public long getRequest() {
        return 0;
    }

    public final long getBuffer() {
        return mBuffer;
    }

    public final long getChange() {
        return mChange;
    }

    public void clearLocalStates() {
        mChange = 0;
    }

    /** Called when the device moves to another network. */
    public void onNetworkChanged() {
        clearLocalStates();
    }

    public int getPriority() {
        return mSurgeMode ? 100000 : mPriority;
    }

    public int getRawPriority() {
        return mPriority;
    }

    public boolean setPriority(int priority) {
        priority = Math.max(PRI_USER_MIN, Math.min(PRI_USER_MAX, priority));
        if (mPriority != priority) {
            mPriority = priority;
            return true;
        }
        return false;
    }

    public boolean getSurgeMode() {
        return mSurgeMode;
    }

    public boolean setSurgeMode(boolean surgeMode) {
        boolean changed = mSurgeMode != surgeMode;
        mSurgeMode = surgeMode;
        return changed;
    }

    public long getLimit() {
        return mDisableLimit ? Long.MAX_VALUE : mLimit;
    }

    public long getRawLimit() {
        return mLimit;
    }

    public void setLimit(long limit) {
        mLimit = Math.max(0, limit);
    }

    public boolean getDisableLimit() {
        return mDisableLimit;
    }

    public void setDisableLimit(boolean disableLimit) {
        mDisableLimit = disableLimit;
    }

    public void writeCustomTag(CompoundTag tag, byte type) {
        if (type == FluxConstants.NBT_SAVE_ALL || type == FluxConstants.NBT_TILE_DROP || type == FluxConstants.NBT_TILE_UPDATE) {
            if (type == FluxConstants.NBT_TILE_UPDATE) {
                tag.m_128356_(FluxConstants.CHANGE, mChange);
            }
            tag.m_128405_(FluxConstants.PRIORITY, mPriority);
            tag.m_128379_(FluxConstants.SURGE_MODE, mSurgeMode);
            tag.m_128356_(FluxConstants.LIMIT, mLimit);
            tag.m_128379_(FluxConstants.DISABLE_LIMIT, mDisableLimit);
        }
    }

    public void readCustomTag(CompoundTag tag, byte type) {
        if (type == FluxConstants.NBT_TILE_SETTINGS) {
            changeSettings(tag);
            return;
        }
        mBuffer = tag.m_128441_(FluxConstants.BUFFER) ? tag.m_128454_(FluxConstants.BUFFER) : tag.m_128454_(FluxConstants.ENERGY);
        if (type == FluxConstants.NBT_SAVE_ALL || type == FluxConstants.NBT_TILE_DROP || type == FluxConstants.NBT_TILE_UPDATE) {
            if (type == FluxConstants.NBT_TILE_UPDATE) {
                mChange = tag.m_128454_(FluxConstants.CHANGE);
            }
            mPriority = tag.m_128451_(FluxConstants.PRIORITY);
            mSurgeMode = tag.m_128471_(FluxConstants.SURGE_MODE);
            mLimit = tag.m_128454_(FluxConstants.LIMIT);
            mDisableLimit = tag.m_128471_(FluxConstants.DISABLE_LIMIT);
        }
    }

    public boolean changeSettings(CompoundTag tag) {
        boolean sort = false;
        if (tag.m_128441_(FluxConstants.SURGE_MODE)) {
            sort = setSurgeMode(tag.m_128471_(FluxConstants.SURGE_MODE));
        }
        if (tag.m_128441_(FluxConstants.PRIORITY)) {
            sort |= setPriority(tag.m_128451_(FluxConstants.PRIORITY));
        }
        if (tag.m_128441_(FluxConstants.DISABLE_LIMIT)) {
            setDisableLimit(tag.m_128471_(FluxConstants.DISABLE_LIMIT));
        }
        if (tag.m_128441_(FluxConstants.LIMIT)) {
            setLimit(tag.m_128454_(FluxConstants.LIMIT));
        }
        return sort;
    }
}
