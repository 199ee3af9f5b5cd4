/* Stand-in for Blood Magic's SoulTicket: an amount of life essence moved to or from a soul network. */
package wayoftime.bloodmagic.core.data;

public class SoulTicket {
    private final int amount;

    public SoulTicket(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }
}
