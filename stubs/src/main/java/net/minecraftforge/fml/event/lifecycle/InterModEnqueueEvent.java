/* Stand-in for Forge's InterModEnqueueEvent, posted on the mod bus by the loader. */
package net.minecraftforge.fml.event.lifecycle;

public class InterModEnqueueEvent extends ParallelDispatchEvent {
}
