/* Stand-in for Forge's FMLDedicatedServerSetupEvent, posted on the mod bus by the loader. */
package net.minecraftforge.fml.event.lifecycle;

public class FMLDedicatedServerSetupEvent extends ParallelDispatchEvent {
}
