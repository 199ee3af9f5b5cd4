/* Stand-in for JEI's IJeiKeyMapping: one of JEI's key bindings. */
package mezz.jei.api.runtime;

import com.mojang.blaze3d.platform.InputConstants;

public interface IJeiKeyMapping {
    boolean isActiveAndMatches(InputConstants.Key key);
}
