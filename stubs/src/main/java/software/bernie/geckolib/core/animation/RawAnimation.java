/* Stand-in for GeckoLib's RawAnimation: an ordered chain of named animation stages. */
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    private final List<Stage> animationList = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animationName) {
        return then(animationName, Animation.LoopType.PLAY_ONCE);
    }

    public RawAnimation thenLoop(String animationName) {
        return then(animationName, Animation.LoopType.LOOP);
    }

    public RawAnimation thenPlayAndHold(String animationName) {
        return then(animationName, Animation.LoopType.HOLD_ON_LAST_FRAME);
    }

    public RawAnimation then(String animationName, Animation.LoopType loopType) {
        animationList.add(new Stage(animationName, loopType));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return animationList;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RawAnimation other && other.animationList.equals(animationList);
    }

    @Override
    public int hashCode() {
        return animationList.hashCode();
    }

    /**
     * GeckoLib's stage also holds wait ticks; this one has just the name and loop type.
     */
    public record Stage(String animationName, Animation.LoopType loopType) {
    }
}
