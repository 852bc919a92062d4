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
    public static final int[] $SwitchMap$pl$elmenex$bit$recorder$TransportState = new int[TransportState.values().length];

    public static final int[] $SwitchMap$pl$elmenex$bit$editor2$EditorViewModel$EditorMode;

    static {
        $SwitchMap$pl$elmenex$bit$recorder$TransportState[TransportState.STOPPED.ordinal()] = 1;
        $SwitchMap$pl$elmenex$bit$recorder$TransportState[TransportState.PLAY.ordinal()] = 2;
        $SwitchMap$pl$elmenex$bit$recorder$TransportState[TransportState.REC.ordinal()] = 3;
        // The final field gets its only assignment here, before the stores that fill it.
        $SwitchMap$pl$elmenex$bit$editor2$EditorViewModel$EditorMode = new int[EditorViewModel.EditorMode.values().length];
        $SwitchMap$pl$elmenex$bit$editor2$EditorViewModel$EditorMode[EditorViewModel.EditorMode.NORMAL.ordinal()] = 1;
        $SwitchMap$pl$elmenex$bit$editor2$EditorViewModel$EditorMode[EditorViewModel.EditorMode.EDIT.ordinal()] = 2;
        $SwitchMap$pl$elmenex$bit$editor2$EditorViewModel$EditorMode[EditorViewModel.EditorMode.MIDI.ordinal()] = 3;
    }

}
