/* Stand-in for Forge's RegisterCapabilitiesEvent: mod-bus event where capability interfaces are registered. */
package net.minecraftforge.common.capabilities;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    public <T> void register(Class<T> type) {
        CapabilityManager.INSTANCE.register(type);
    }
}
