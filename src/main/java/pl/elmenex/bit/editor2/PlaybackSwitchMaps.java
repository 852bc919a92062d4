package pl.elmenex.bit.editor2;

import pl.elmenex.bit.recorder.TransportState;

/**
 * Switch maps translating player states and screen modes to case indices.
 */
public final class PlaybackSwitchMaps {

    /**
     * Indexed by TransportState ordinal; the values 1 to 3 are case numbers, and a constant left
     * unset reads 0.
     */
    public static final int[] $SwitchMap$pl$elmenex$bit$player$PlayerState = new int[TransportState.values().length];

    public static final int[] $SwitchMap$pl$elmenex$bit$ui$screen$ScreenState$Mode;

    static {
        $SwitchMap$pl$elmenex$bit$player$PlayerState[TransportState.STOPPED.ordinal()] = 1;
        $SwitchMap$pl$elmenex$bit$player$PlayerState[TransportState.PLAY.ordinal()] = 2;
        $SwitchMap$pl$elmenex$bit$player$PlayerState[TransportState.REC.ordinal()] = 3;
        // The final field gets its only assignment here, before the stores that fill it.
        $SwitchMap$pl$elmenex$bit$ui$screen$ScreenState$Mode = new int[EditorViewModel.EditorMode.values().length];
        $SwitchMap$pl$elmenex$bit$ui$screen$ScreenState$Mode[EditorViewModel.EditorMode.NORMAL.ordinal()] = 1;
        $SwitchMap$pl$elmenex$bit$ui$screen$ScreenState$Mode[EditorViewModel.EditorMode.EDIT.ordinal()] = 2;
        $SwitchMap$pl$elmenex$bit$ui$screen$ScreenState$Mode[EditorViewModel.EditorMode.MIDI.ordinal()] = 3;
    }

}
