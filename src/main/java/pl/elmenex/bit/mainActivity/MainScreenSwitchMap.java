/*
 * Holds one table from a main screen mode's ordinal to a case number, filled once at class load:
 * NORMAL gives 1, SOUNDSETUP gives 2, MIDISETUP gives 3, and a constant left unset reads 0.
 */
package pl.elmenex.bit.mainActivity;

/**
 * Switch map translating main screen modes to case indices.
 */
public final class MainScreenSwitchMap {

    public static final int[] $SwitchMap$pl$elmenex$bit$mainActivity$MainActivityPresenter$Screen = new int[MainActivityPresenter.Screen.values().length];

    static {
        $SwitchMap$pl$elmenex$bit$mainActivity$MainActivityPresenter$Screen[MainActivityPresenter.Screen.NORMAL.ordinal()] = 1;
        $SwitchMap$pl$elmenex$bit$mainActivity$MainActivityPresenter$Screen[MainActivityPresenter.Screen.SOUNDSETUP.ordinal()] = 2;
        $SwitchMap$pl$elmenex$bit$mainActivity$MainActivityPresenter$Screen[MainActivityPresenter.Screen.MIDISETUP.ordinal()] = 3;
    }
}
