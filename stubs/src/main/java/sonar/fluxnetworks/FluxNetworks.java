/* Stand-in for Flux Networks' mod class: the mod "fluxnetworks", which moves its networks' energy at the end of each server tick. */
package sonar.fluxnetworks;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import sonar.fluxnetworks.common.connection.FluxNetwork;

@Mod(FluxNetworks.MODID)
@Mod.EventBusSubscriber(modid = FluxNetworks.MODID)
public class FluxNetworks {
    public static final String MODID = "fluxnetworks";

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            FluxNetwork.getAllNetworks().forEach(FluxNetwork::onEndServerTick);
        }
    }
}
