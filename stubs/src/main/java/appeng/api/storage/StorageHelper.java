/* Stand-in for AE2's StorageHelper: storage moves that are paid for with grid power. */
package appeng.api.storage;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IEnergySource;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;

public final class StorageHelper {
    private StorageHelper() {
    }

    public static long poweredInsert(IEnergySource energy, MEStorage inv, AEKey what, long amount,
            IActionSource src, Actionable mode) {
        if (amount <= 0) {
            return 0;
        }
        long possible = inv.insert(what, amount, Actionable.SIMULATE, src);
        possible = affordable(energy, what, possible);
        if (possible <= 0 || mode == Actionable.SIMULATE) {
            return Math.max(0, possible);
        }
        long inserted = inv.insert(what, possible, Actionable.MODULATE, src);
        energy.extractAEPower(power(what, inserted), Actionable.MODULATE, PowerMultiplier.CONFIG);
        return inserted;
    }

    public static long poweredExtraction(IEnergySource energy, MEStorage inv, AEKey what, long amount,
            IActionSource src, Actionable mode) {
        if (amount <= 0) {
            return 0;
        }
        long possible = inv.extract(what, amount, Actionable.SIMULATE, src);
        possible = affordable(energy, what, possible);
        if (possible <= 0 || mode == Actionable.SIMULATE) {
            return Math.max(0, possible);
        }
        long extracted = inv.extract(what, possible, Actionable.MODULATE, src);
        energy.extractAEPower(power(what, extracted), Actionable.MODULATE, PowerMultiplier.CONFIG);
        return extracted;
    }

    private static double power(AEKey what, long amount) {
        return (double) amount / Math.max(1, what.getAmountPerOperation());
    }

    private static long affordable(IEnergySource energy, AEKey what, long amount) {
        if (amount <= 0) {
            return 0;
        }
        double needed = power(what, amount);
        double available = energy.extractAEPower(needed, Actionable.SIMULATE, PowerMultiplier.CONFIG);
        if (available >= needed - 0.0001) {
            return amount;
        }
        return (long) Math.floor(available * Math.max(1, what.getAmountPerOperation()));
    }
}
