/* Stand-in for Blood Magic's SoulNetwork: the life essence (LP) one player's bound items draw from and fill. */
package wayoftime.bloodmagic.core.data;

public class SoulNetwork {
    private int currentEssence;

    public int getCurrentEssence() {
        return currentEssence;
    }

    public void setCurrentEssence(int currentEssence) {
        this.currentEssence = currentEssence;
    }

    /** Takes the ticket's amount when the network holds that much; returns what was taken. */
    public int syphon(SoulTicket ticket) {
        if (ticket.getAmount() <= 0 || currentEssence < ticket.getAmount()) return 0;
        currentEssence -= ticket.getAmount();
        return ticket.getAmount();
    }

    /** Adds the ticket's amount up to maximum; returns what was added. */
    public int add(SoulTicket ticket, int maximum) {
        int added = Math.max(0, Math.min(ticket.getAmount(), maximum - currentEssence));
        currentEssence += added;
        return added;
    }
}
