/* Stand-in for Minecraft's Options: the client settings the code reads. */
package net.minecraft.client;

public class Options {
    /** renderDebug: the F3 debug overlay is shown. */
    public boolean f_92063_;
}
