/* Stand-in for AE2's IPatternDetails: a decoded pattern with its defining item, inputs and outputs. */
package appeng.api.crafting;

import java.util.List;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

public interface IPatternDetails {
    AEItemKey getDefinition();

    IInput[] getInputs();

    List<GenericStack> getOutputs();

    default GenericStack getPrimaryOutput() {
        return getOutputs().get(0);
    }

    interface IInput {
        GenericStack[] getPossibleInputs();

        long getMultiplier();

        default boolean isValid(AEKey input) {
            for (GenericStack possible : getPossibleInputs()) {
                if (possible.what().equals(input)) {
                    return true;
                }
            }
            return false;
        }
    }
}
