/* Stand-in for AE2's KeyCounter: an ordered map from keys to long amounts, iterable as fastutil entries. */
package appeng.api.stacks;

import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nullable;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;

/**
 * Keys iterate in the order they were first added here, because the map is linked, so getFirstKey
 * gives the earliest key; AE2's KeyCounter promises no such ordering.
 */
public final class KeyCounter implements Iterable<Object2LongMap.Entry<AEKey>> {
    private final Object2LongLinkedOpenHashMap<AEKey> amounts = new Object2LongLinkedOpenHashMap<>();

    public void add(AEKey key, long amount) {
        amounts.addTo(key, amount);
    }

    public void remove(AEKey key, long amount) {
        amounts.addTo(key, -amount);
    }

    public void set(AEKey key, long amount) {
        amounts.put(key, amount);
    }

    public long get(AEKey key) {
        return amounts.getLong(key);
    }

    public void addAll(KeyCounter other) {
        for (Object2LongMap.Entry<AEKey> entry : other) {
            add(entry.getKey(), entry.getLongValue());
        }
    }

    public void removeAll(KeyCounter other) {
        for (Object2LongMap.Entry<AEKey> entry : other) {
            remove(entry.getKey(), entry.getLongValue());
        }
    }

    public void removeZeros() {
        amounts.object2LongEntrySet().removeIf(e -> e.getLongValue() == 0L);
    }

    public Set<AEKey> keySet() {
        return amounts.keySet();
    }

    @Nullable
    public AEKey getFirstKey() {
        return amounts.isEmpty() ? null : amounts.firstKey();
    }

    public boolean isEmpty() {
        return amounts.isEmpty();
    }

    public int size() {
        return amounts.size();
    }

    public void clear() {
        amounts.clear();
    }

    @Override
    public Iterator<Object2LongMap.Entry<AEKey>> iterator() {
        return amounts.object2LongEntrySet().iterator();
    }

    @Override
    public String toString() {
        return amounts.toString();
    }
}
