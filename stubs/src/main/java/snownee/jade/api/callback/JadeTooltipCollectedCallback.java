/* Stand-in for Jade's JadeTooltipCollectedCallback: sees the tooltip after every provider has added to it. */
package snownee.jade.api.callback;

import snownee.jade.api.Accessor;
import snownee.jade.api.ITooltip;

@FunctionalInterface
public interface JadeTooltipCollectedCallback {
    void onTooltipCollected(ITooltip tooltip, Accessor<?> accessor);
}
