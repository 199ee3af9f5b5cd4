/* Stand-in for KubeJS's EventJS: the object a script's event listener receives. */
package dev.latvian.mods.kubejs.event;

import javax.annotation.Nullable;

public class EventJS {
    public Object cancel() throws EventExit {
        throw EventResult.Type.INTERRUPT_FALSE.exit(null);
    }

    public Object cancel(@Nullable Object value) throws EventExit {
        throw EventResult.Type.INTERRUPT_FALSE.exit(value);
    }

    public Object success() throws EventExit {
        throw EventResult.Type.INTERRUPT_TRUE.exit(null);
    }

    public Object exit() throws EventExit {
        throw EventResult.Type.INTERRUPT_DEFAULT.exit(null);
    }

    protected void afterPosted(EventResult result) {
    }
}
