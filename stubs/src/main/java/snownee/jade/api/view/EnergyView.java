/* Stand-in for Jade's EnergyView: an energy bar read from a {Cur, Capacity} tag. */
package snownee.jade.api.view;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import snownee.jade.api.ui.IDisplayHelper;

public class EnergyView {
    public String current;
    public String max;
    public float ratio;
    @Nullable
    public Component overrideText;

    public static CompoundTag of(long current, long capacity) {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Capacity", capacity);
        tag.m_128356_("Cur", current);
        return tag;
    }

    @Nullable
    public static EnergyView read(CompoundTag tag, String unit) {
        long capacity = tag.m_128454_("Capacity");
        if (capacity <= 0) {
            return null;
        }
        long cur = tag.m_128454_("Cur");
        EnergyView view = new EnergyView();
        view.current = IDisplayHelper.get().humanReadableNumber(cur, unit, false);
        view.max = IDisplayHelper.get().humanReadableNumber(capacity, unit, false);
        view.ratio = (float) cur / capacity;
        return view;
    }
}
