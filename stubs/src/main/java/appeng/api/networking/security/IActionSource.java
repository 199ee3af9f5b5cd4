/* Stand-in for AE2's IActionSource: who performs a storage operation (a player, a machine, or nobody). */
package appeng.api.networking.security;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;

public interface IActionSource {
    Optional<Player> player();

    Optional<IActionHost> machine();

    static IActionSource ofMachine(IActionHost machine) {
        return new Simple(null, machine);
    }

    static IActionSource ofPlayer(Player player) {
        return new Simple(player, null);
    }

    static IActionSource ofPlayer(Player player, IActionHost via) {
        return new Simple(player, via);
    }

    static IActionSource empty() {
        return new Simple(null, null);
    }

    record Simple(Player who, IActionHost via) implements IActionSource {
        @Override
        public Optional<Player> player() {
            return Optional.ofNullable(who);
        }

        @Override
        public Optional<IActionHost> machine() {
            return Optional.ofNullable(via);
        }
    }
}
