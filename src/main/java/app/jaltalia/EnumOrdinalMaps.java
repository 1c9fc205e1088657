/*
 * Each table turns an enum constant's ordinal into a case number counting from 1, one table each
 * for PlaybackOrder, PlaylistStatus, PlaybackState and RepeatMode. Each table is sized to its
 * enum's values() length and filled in the static initializer. A constant that is not listed keeps
 * the default 0. For example, the slot at PlaybackOrder.SHUFFLE.ordinal() holds 2, and
 * PlaybackState.Paused maps to 4.
 */
package app.jaltalia;

// Ordinal lookup tables used by switch statements over the app's enums
final class EnumOrdinalMaps {

    /**
     * Only this table is sized at its declaration; the other three are created inside the static
     * block just before they are filled.
     */
    static final int[] $SwitchMap$xq55$jaltalia$PlayOrder = new int[PlaybackOrder.values().length];
    static final int[] $SwitchMap$xq55$jaltalia$PlaylistError;
    static final int[] $SwitchMap$xq55$jaltalia$PlaybackState;
    static final int[] $SwitchMap$xq55$jaltalia$RepeatMode;

    static {
        try {
            // Each store sits in its own try, so a constant missing at run time raises
            // NoSuchFieldError, skips only that entry and leaves its slot at 0.
            $SwitchMap$xq55$jaltalia$PlayOrder[PlaybackOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$xq55$jaltalia$PlayOrder[PlaybackOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$xq55$jaltalia$PlaylistError = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$xq55$jaltalia$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$xq55$jaltalia$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$xq55$jaltalia$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$xq55$jaltalia$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$xq55$jaltalia$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$xq55$jaltalia$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$xq55$jaltalia$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$xq55$jaltalia$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$xq55$jaltalia$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$xq55$jaltalia$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$xq55$jaltalia$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$xq55$jaltalia$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
