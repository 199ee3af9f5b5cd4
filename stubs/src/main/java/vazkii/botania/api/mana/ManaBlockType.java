/* Stand-in for Botania's ManaBlockType: the kinds of block the mana network tracks. */
package vazkii.botania.api.mana;

public enum ManaBlockType {
    POOL, COLLECTOR
}
