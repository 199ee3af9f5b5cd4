/* Stand-in for Forge's ServerStartingEvent: posted on the game bus once data and commands are loaded. */
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
