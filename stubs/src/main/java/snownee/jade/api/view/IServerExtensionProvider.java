/* Stand-in for Jade's IServerExtensionProvider: builds the view groups for a target on the server. */
package snownee.jade.api.view;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import snownee.jade.api.IJadeProvider;

public interface IServerExtensionProvider<IN, OUT> extends IJadeProvider {
    @Nullable
    List<ViewGroup<OUT>> getGroups(ServerPlayer player, ServerLevel level, IN target, boolean showDetails);
}
