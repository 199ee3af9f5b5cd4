/* Stand-in for Forge's FMLClientSetupEvent, posted on the mod bus by the loader. */
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
