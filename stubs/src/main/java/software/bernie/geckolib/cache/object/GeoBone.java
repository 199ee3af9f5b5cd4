/* Stand-in for GeckoLib's GeoBone: a named bone of a baked model, with its parent and children. */
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class GeoBone {
    @Nullable
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private boolean hidden;

    public GeoBone(@Nullable GeoBone parent, String name) {
        this.parent = parent;
        this.name = name;
        // Stub-only: GeckoLib's constructor leaves the parent's children alone, and its model
        // factory adds them.
        if (parent != null) {
            parent.children.add(this);
        }
    }

    @Nullable
    public GeoBone getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public List<GeoBone> getChildBones() {
        return children;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
