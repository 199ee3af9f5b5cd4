/* Stand-in for Jade's IWailaPlugin: a plugin Jade calls to register its providers. */
package snownee.jade.api;

public interface IWailaPlugin {
    default void register(IWailaCommonRegistration registration) {
    }

    default void registerClient(IWailaClientRegistration registration) {
    }
}
