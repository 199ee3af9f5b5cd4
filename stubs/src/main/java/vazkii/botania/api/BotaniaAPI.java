/* Stand-in for Botania's BotaniaAPI: the entry point other mods reach Botania's mana network through. */
package vazkii.botania.api;

import vazkii.botania.api.internal.ManaNetwork;
import vazkii.botania.common.handler.ManaNetworkHandler;

public interface BotaniaAPI {
    BotaniaAPI INSTANCE = () -> ManaNetworkHandler.instance;

    static BotaniaAPI instance() {
        return INSTANCE;
    }

    ManaNetwork getManaNetworkInstance();
}
