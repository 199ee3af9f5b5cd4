/* Stand-in for Forge's ServerLifecycleHooks: the server that is running, if any. */
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Set by the stand-in server as it starts (null once stopped). */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
