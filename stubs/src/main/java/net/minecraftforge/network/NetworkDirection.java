/* Stand-in for Forge's NetworkDirection: which way a packet travels, and so which side receives it. */
package net.minecraftforge.network;

import net.minecraftforge.fml.LogicalSide;

public enum NetworkDirection {
    PLAY_TO_SERVER(LogicalSide.CLIENT),
    PLAY_TO_CLIENT(LogicalSide.SERVER),
    LOGIN_TO_SERVER(LogicalSide.CLIENT),
    LOGIN_TO_CLIENT(LogicalSide.SERVER);

    private final LogicalSide originationSide;

    NetworkDirection(LogicalSide originationSide) {
        this.originationSide = originationSide;
    }

    public LogicalSide getOriginationSide() {
        return originationSide;
    }

    public LogicalSide getReceptionSide() {
        return originationSide == LogicalSide.CLIENT ? LogicalSide.SERVER : LogicalSide.CLIENT;
    }
}
