/* Stand-in for AE2's MemoryCardMessages: the feedback a memory card gives its user. */
package appeng.api.implementations.items;

public enum MemoryCardMessages {
    INVALID_MACHINE,
    SETTINGS_LOADED,
    SETTINGS_SAVED,
    SETTINGS_CLEARED,
    SETTINGS_RESET;

    public String translationKey() {
        return "chat.ae2." + switch (this) {
            case INVALID_MACHINE -> "InvalidMachine";
            case SETTINGS_LOADED -> "SettingsLoaded";
            case SETTINGS_SAVED -> "SettingsSaved";
            case SETTINGS_CLEARED -> "SettingsCleared";
            case SETTINGS_RESET -> "ResetSettings";
        };
    }
}
