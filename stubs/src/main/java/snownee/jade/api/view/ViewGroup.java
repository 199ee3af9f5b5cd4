/* Stand-in for Jade's ViewGroup: a server-side group of views (e.g. one tag per tank) sent to the client. */
package snownee.jade.api.view;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

public class ViewGroup<T> {
    public List<T> views;
    @Nullable
    public String id;
    @Nullable
    protected CompoundTag extraData;

    public ViewGroup(List<T> views) {
        this.views = views;
    }

    public CompoundTag getExtraData() {
        if (extraData == null) {
            extraData = new CompoundTag();
        }
        return extraData;
    }

    public void setExtraData(CompoundTag tag) {
        extraData = tag;
    }
}
