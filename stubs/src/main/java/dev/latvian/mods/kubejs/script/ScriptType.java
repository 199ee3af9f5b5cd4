/* Stand-in for KubeJS's ScriptType: which script side (startup, server, client) a handler serves. */
package dev.latvian.mods.kubejs.script;

public enum ScriptType {
    STARTUP("startup"),
    SERVER("server"),
    CLIENT("client");

    public final String name;

    ScriptType(String name) {
        this.name = name;
    }

    public boolean isStartup() {
        return this == STARTUP;
    }

    public boolean isServer() {
        return this == SERVER;
    }

    public boolean isClient() {
        return this == CLIENT;
    }
}
