/* Stand-in for Blood Magic's BloodOrb: an orb tier, as the most life essence its soul network may hold. */
package wayoftime.bloodmagic.orb;

public class BloodOrb {
    private final int capacity;

    public BloodOrb(int capacity) {
        this.capacity = capacity;
    }

    public int getCapacity() {
        return capacity;
    }
}
