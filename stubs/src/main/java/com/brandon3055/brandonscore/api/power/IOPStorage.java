/* Stand-in for Brandon's Core's IOPStorage (Draconic Evolution's library): an energy storage counted in long amounts (OP). */
package com.brandon3055.brandonscore.api.power;

public interface IOPStorage {
    long receiveOP(long maxReceive, boolean simulate);

    long extractOP(long maxExtract, boolean simulate);

    long getOPStored();

    long getMaxOPStored();

    boolean canExtract();

    boolean canReceive();
}
