package pl.elmenex.bit.editor2;

import pl.elmenex.bit.player.PlayerState;

/**
 * Switch maps translating player states and screen modes to case indices.
 */
public final class PlaybackSwitchMaps {

    /**
     * Indexed by PlayerState ordinal; the values 1 to 3 are case numbers, and a constant left
     * unset reads 0.
     */
    public static final int[] $SwitchMap$pl$elmenex$bit$player$PlayerState = new int[PlayerState.values().length];

    public static final int[] $SwitchMap$pl$elmenex$bit$ui$screen$ScreenState$Mode;

    static {
        $SwitchMap$pl$elmenex$bit$player$PlayerState[PlayerState.STOPPED.ordinal()] = 1;
        $SwitchMap$pl$elmenex$bit$player$PlayerState[PlayerState.PLAY.ordinal()] = 2;
        $SwitchMap$pl$elmenex$bit$player$PlayerState[PlayerState.REC.ordinal()] = 3;
        // The final field gets its only assignment here, before the stores that fill it.
        $SwitchMap$pl$elmenex$bit$ui$screen$ScreenState$Mode = new int[ScreenState.Mode.values().length];
        $SwitchMap$pl$elmenex$bit$ui$screen$ScreenState$Mode[ScreenState.Mode.NORMAL.ordinal()] = 1;
        $SwitchMap$pl$elmenex$bit$ui$screen$ScreenState$Mode[ScreenState.Mode.EDIT.ordinal()] = 2;
        $SwitchMap$pl$elmenex$bit$ui$screen$ScreenState$Mode[ScreenState.Mode.MIDI.ordinal()] = 3;
    }

}
