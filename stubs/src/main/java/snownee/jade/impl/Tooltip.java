/* Stand-in for Jade's Tooltip: rows, each with a left and a right list of elements. */
package snownee.jade.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import snownee.jade.api.ITooltip;
import snownee.jade.api.ui.IElement;
import snownee.jade.api.ui.IElementHelper;

public class Tooltip implements ITooltip {
    public final List<Line> lines = new ArrayList<>();

    @Override
    public void clear() {
        lines.clear();
    }

    @Override
    public int size() {
        return lines.size();
    }

    @Override
    public void add(int index, IElement element) {
        Line line = new Line();
        line.side(element.getAlignment()).add(element);
        lines.add(Math.max(0, Math.min(index, lines.size())), line);
    }

    @Override
    public void append(IElement element) {
        if (lines.isEmpty()) {
            add(element);
        } else {
            lines.get(lines.size() - 1).side(element.getAlignment()).add(element);
        }
    }

    @Override
    public List<IElement> get(int index, IElement.Align align) {
        if (index < 0 || index >= lines.size()) {
            return new ArrayList<>();
        }
        return lines.get(index).side(align);
    }

    @Override
    public List<IElement> get(ResourceLocation tag) {
        List<IElement> out = new ArrayList<>();
        for (Line line : lines) {
            for (IElement element : line.all()) {
                if (Objects.equals(tag, element.getTag())) {
                    out.add(element);
                }
            }
        }
        return out;
    }

    @Override
    public boolean remove(ResourceLocation tag) {
        boolean removed = false;
        for (Iterator<Line> it = lines.iterator(); it.hasNext(); ) {
            Line line = it.next();
            removed |= line.left.removeIf(e -> Objects.equals(tag, e.getTag()));
            removed |= line.right.removeIf(e -> Objects.equals(tag, e.getTag()));
            if (line.left.isEmpty() && line.right.isEmpty()) {
                it.remove();
            }
        }
        return removed;
    }

    @Override
    public IElementHelper getElementHelper() {
        return IElementHelper.get();
    }

    @Override
    public String getMessage() {
        List<String> rows = new ArrayList<>();
        for (Line line : lines) {
            StringBuilder row = new StringBuilder();
            for (IElement element : line.all()) {
                String message = element.getMessage();
                if (message != null && !message.isEmpty()) {
                    if (row.length() > 0) {
                        row.append(' ');
                    }
                    row.append(message);
                }
            }
            rows.add(row.toString());
        }
        return String.join("\n", rows);
    }

    public static final class Line {
        public final List<IElement> left = new ArrayList<>();
        public final List<IElement> right = new ArrayList<>();

        public List<IElement> side(IElement.Align align) {
            return align == IElement.Align.RIGHT ? right : left;
        }

        public List<IElement> all() {
            List<IElement> all = new ArrayList<>(left);
            all.addAll(right);
            return all;
        }
    }
}
