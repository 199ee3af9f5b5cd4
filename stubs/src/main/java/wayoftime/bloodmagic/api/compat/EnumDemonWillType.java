/* Stand-in for Blood Magic's EnumDemonWillType: the five kinds of demon will. */
package wayoftime.bloodmagic.api.compat;

public enum EnumDemonWillType {
    DEFAULT, CORROSIVE, DESTRUCTIVE, VENGEFUL, STEADFAST
}
