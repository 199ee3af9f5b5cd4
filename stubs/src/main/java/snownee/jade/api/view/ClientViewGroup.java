/* Stand-in for Jade's ClientViewGroup: a client-side group of views built from a server ViewGroup. */
package snownee.jade.api.view;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

public class ClientViewGroup<T> {
    public final List<T> views;
    @Nullable
    public Component title;

    public ClientViewGroup(List<T> views) {
        this.views = views;
    }

    /** Converts every view of every group; views the factory turns into null are dropped. */
    public static <IN, OUT> List<ClientViewGroup<OUT>> map(List<ViewGroup<IN>> groups, Function<IN, OUT> itemFactory,
            @Nullable BiConsumer<ViewGroup<IN>, ClientViewGroup<OUT>> clientGroupDecorator) {
        List<ClientViewGroup<OUT>> out = new ArrayList<>(groups.size());
        for (ViewGroup<IN> group : groups) {
            List<OUT> views = new ArrayList<>(group.views.size());
            for (IN view : group.views) {
                OUT converted = itemFactory.apply(view);
                if (converted != null) {
                    views.add(converted);
                }
            }
            ClientViewGroup<OUT> clientGroup = new ClientViewGroup<>(views);
            if (clientGroupDecorator != null) {
                clientGroupDecorator.accept(group, clientGroup);
            }
            out.add(clientGroup);
        }
        out.removeIf(g -> g.views.stream().allMatch(Objects::isNull));
        return out;
    }
}
