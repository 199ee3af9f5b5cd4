/* Stand-in for Jade's ITooltip: rows of left- and right-aligned elements. */
package snownee.jade.api;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import snownee.jade.api.ui.IElement;
import snownee.jade.api.ui.IElementHelper;

public interface ITooltip {
    void clear();

    int size();

    default boolean isEmpty() {
        return size() == 0;
    }

    /** Inserts a new row at {@code index} holding the element. */
    void add(int index, IElement element);

    default void add(IElement element) {
        add(size(), element);
    }

    default void add(Component component) {
        add(size(), component);
    }

    default void add(int index, Component component) {
        add(index, getElementHelper().text(component));
    }

    default void add(Component component, ResourceLocation tag) {
        add(size(), component, tag);
    }

    default void add(int index, Component component, ResourceLocation tag) {
        add(index, getElementHelper().text(component).tag(tag));
    }

    /** Appends the element to the last row (a new row if there is none). */
    void append(IElement element);

    default void append(Component component) {
        append(getElementHelper().text(component));
    }

    /** The live list of the row's elements on one side, or an empty list past the last row. */
    List<IElement> get(int index, IElement.Align align);

    List<IElement> get(ResourceLocation tag);

    /** Removes every element with the tag; rows left empty go too. */
    boolean remove(ResourceLocation tag);

    IElementHelper getElementHelper();

    String getMessage();
}
